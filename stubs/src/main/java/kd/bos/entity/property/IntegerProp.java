// Stand-in for the host platform's kd.bos.entity.property.IntegerProp: an integer field.
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {
    public IntegerProp(String name) { super(name); }

    @Override
    public Object getDefaultValue() { return 0; }

    @Override
    public Object convert(Object value) { return toInteger(value); }
}
