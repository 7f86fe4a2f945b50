// Stand-in for the host platform's kd.bos.metadata.entity.commonfield.DropdownItem: an item of a toolbar button's drop-down, bound to an operation.
package kd.bos.metadata.entity.commonfield;

public class DropdownItem {
    private String operationKey;
    public DropdownItem() { }
    public DropdownItem(String operationKey) { this.operationKey = operationKey; }
    public String getOperationKey() { return operationKey; }
    public void setOperationKey(String operationKey) { this.operationKey = operationKey; }
}
