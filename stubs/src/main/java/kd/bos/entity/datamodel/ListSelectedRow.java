// Stand-in for the host platform's kd.bos.entity.datamodel.ListSelectedRow: one selected row of a list: primary key, bill number, name, number.
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private Object primaryKeyValue;
    private String billNo;
    private String name;
    private String number;
    private int rowKey;
    public ListSelectedRow() { }
    public ListSelectedRow(Object primaryKeyValue) { this.primaryKeyValue = primaryKeyValue; }
    public Object getPrimaryKeyValue() { return primaryKeyValue; }
    public void setPrimaryKeyValue(Object v) { this.primaryKeyValue = v; }
    public String getBillNo() { return billNo; }
    public void setBillNo(String billNo) { this.billNo = billNo; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public int getRowKey() { return rowKey; }
    public void setRowKey(int rowKey) { this.rowKey = rowKey; }
    @Override
    public String toString() { return "row " + rowKey + " pk=" + primaryKeyValue + " billno=" + billNo + " name=" + name + " number=" + number; }
}
