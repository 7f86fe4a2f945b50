// Stand-in for the host platform's kd.bos.list.ListShowParameter: parameter of a list form: the entity listed, lookup (F7) and selection options, filters.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private boolean multiSelect = true;
    private boolean lookUp;
    private boolean showApproved;
    private boolean showUsed;
    private boolean f7ClickByFilter;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();

    public String getBillFormId() { return billFormId; }
    public void setBillFormId(String billFormId) { this.billFormId = billFormId; }
    public boolean isMultiSelect() { return multiSelect; }
    public void setMultiSelect(boolean multiSelect) { this.multiSelect = multiSelect; }
    public boolean isLookUp() { return lookUp; }
    public void setLookUp(boolean lookUp) { this.lookUp = lookUp; }
    public boolean isShowApproved() { return showApproved; }
    public void setShowApproved(boolean showApproved) { this.showApproved = showApproved; }
    public boolean isShowUsed() { return showUsed; }
    public void setShowUsed(boolean showUsed) { this.showUsed = showUsed; }
    public boolean isF7ClickByFilter() { return f7ClickByFilter; }
    public void setF7ClickByFilter(boolean f7ClickByFilter) { this.f7ClickByFilter = f7ClickByFilter; }
    public ListFilterParameter getListFilterParameter() { return listFilterParameter; }
    public void setListFilterParameter(ListFilterParameter p) { this.listFilterParameter = p; }
}
