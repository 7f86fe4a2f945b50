// Stand-in for the host platform's kd.bos.list.events.BeforeShowBillFormEvent: fired before a list opens the bill of a row; the parameter may be changed.
package kd.bos.list.events;

import java.util.EventObject;
import kd.bos.bill.BillShowParameter;

public class BeforeShowBillFormEvent extends EventObject {
    private final BillShowParameter parameter;
    public BeforeShowBillFormEvent(Object source, BillShowParameter parameter) { super(source); this.parameter = parameter; }
    public BillShowParameter getParameter() { return parameter; }
}
