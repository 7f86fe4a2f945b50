// Stand-in for the host platform's kd.bos.bill.BillShowParameter: parameter of a bill form: the primary key to load and the status.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;
    private OperationStatus billStatus = OperationStatus.ADDNEW;
    public Object getPkId() { return pkId; }
    public void setPkId(Object pkId) { this.pkId = pkId; }
    public OperationStatus getBillStatus() { return billStatus; }
    public void setBillStatus(OperationStatus billStatus) { this.billStatus = billStatus; }
}
