// Stand-in for the host platform's kd.bos.entity.property.TextProp: a text field.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    public TextProp(String name) { super(name); }

    @Override
    public Object getDefaultValue() { return ""; }

    @Override
    public Object convert(Object value) { return toText(value); }
}
