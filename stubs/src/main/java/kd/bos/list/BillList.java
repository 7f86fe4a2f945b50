// Stand-in for the host platform's kd.bos.list.BillList: the grid of a list form: selected rows, the current row, refresh.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import standin.form.FormView;

public class BillList extends Control {
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private ListSelectedRow currentRow;

    /** The row the user last clicked or selected; an empty row (no pk, no bill number) when there is none. */
    public ListSelectedRow getCurrentSelectedRowInfo() { return currentRow == null ? new ListSelectedRow() : currentRow; }
    public ListSelectedRowCollection getSelectedRows() { return selectedRows; }
    public void setSelectedRows(ListSelectedRowCollection rows) {
        this.selectedRows = rows;
        if (!rows.isEmpty()) currentRow = rows.get(rows.size() - 1);
    }
    public void setCurrentSelectedRowInfo(ListSelectedRow row) { this.currentRow = row; }
    public void clearSelection() { selectedRows = new ListSelectedRowCollection(); currentRow = null; }
    public void refresh() { if (view instanceof FormView) ((FormView) view).loadList(); }
    @Override
    public String describe() { return selectedRows.isEmpty() ? null : "selected=" + selectedRows; }
}
