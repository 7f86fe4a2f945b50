// Stand-in for the host platform's kd.bos.metadata.form.control.BarItemAp: a toolbar button of a form's design, bound to an operation.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;
import kd.bos.metadata.entity.commonfield.DropdownItem;

public class BarItemAp {
    private String key;
    private String operationKey;
    private boolean hidden;
    private final List<DropdownItem> dropdownItems = new ArrayList<>();
    public BarItemAp() { }
    public BarItemAp(String key, String operationKey) { this.key = key; this.operationKey = operationKey; }
    public String getKey() { return key; }
    public String getOperationKey() { return operationKey; }
    public boolean isHidden() { return hidden; }
    public void setHidden(boolean hidden) { this.hidden = hidden; }
    public List<DropdownItem> getDropdownItems() { return dropdownItems; }
}
