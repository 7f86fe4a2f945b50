// Stand-in for the host platform's kd.bos.form.control.RichTextEditor: a rich text editor with its text.
package kd.bos.form.control;

public class RichTextEditor extends Control {
    private String text;
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    @Override
    public String describe() {
        if (text == null) return null;
        String text = this.text.replace("\r", "").replace("\n", " ");
        return "text=" + (text.length() > 120 ? text.substring(0, 120) + "...(" + text.length() + " chars)" : text);
    }
}
