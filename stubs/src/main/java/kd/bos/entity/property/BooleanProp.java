// Stand-in for the host platform's kd.bos.entity.property.BooleanProp: a boolean field.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
    public BooleanProp(String name) { super(name); }

    @Override
    public Object getDefaultValue() { return Boolean.FALSE; }

    @Override
    public Object convert(Object value) { return toBoolean(value); }
}
