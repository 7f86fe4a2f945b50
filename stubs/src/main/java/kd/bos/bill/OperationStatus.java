// Stand-in for the host platform's kd.bos.bill.OperationStatus: status a bill form opens in.
package kd.bos.bill;

public enum OperationStatus { ADDNEW, EDIT, VIEW }
