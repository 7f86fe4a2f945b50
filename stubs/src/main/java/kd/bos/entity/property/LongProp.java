// Stand-in for the host platform's kd.bos.entity.property.LongProp: a long integer field (ids too).
package kd.bos.entity.property;

public class LongProp extends FieldProp {
    public LongProp(String name) { super(name); }

    @Override
    public Object getDefaultValue() { return 0L; }

    @Override
    public Object convert(Object value) { return toLong(value); }
}
