// Stand-in for the host platform's kd.bos.base.BaseShowParameter: parameter of a base data form.
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter { }
