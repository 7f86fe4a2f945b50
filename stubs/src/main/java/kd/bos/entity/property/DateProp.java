// Stand-in for the host platform's kd.bos.entity.property.DateProp: a date/time field.
package kd.bos.entity.property;

public class DateProp extends FieldProp {
    public DateProp(String name) { super(name); }

    @Override
    public Object convert(Object value) { return toDate(value); }

    /** A date from a Number (millis) or a date text; other values are returned as given. */
    public static Object parse(Object value) { return toDate(value); }
}
