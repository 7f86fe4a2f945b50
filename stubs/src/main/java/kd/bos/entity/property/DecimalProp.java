// Stand-in for the host platform's kd.bos.entity.property.DecimalProp: a decimal field.
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {
    public DecimalProp(String name) { super(name); }

    @Override
    public Object getDefaultValue() { return java.math.BigDecimal.ZERO; }

    @Override
    public Object convert(Object value) { return toDecimal(value); }
}
