// Stand-in for the host platform's kd.bos.form.control.Image: an image with its url.
package kd.bos.form.control;

public class Image extends Control {
    private String url;
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    @Override
    public String describe() { return url == null ? null : "url=" + url; }
}
