// Stand-in for the host platform's kd.bos.bill.MobileBillShowParameter: parameter of a mobile bill form.
package kd.bos.bill;

public class MobileBillShowParameter extends BillShowParameter { }
