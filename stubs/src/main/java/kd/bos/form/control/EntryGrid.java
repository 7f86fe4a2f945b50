// Stand-in for the host platform's kd.bos.form.control.EntryGrid: the grid of an entry: selected rows, focused row, row click, hyperlink and row packing listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import kd.bos.entity.datamodel.events.PackageDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private final List<PackageDataListener> packageDataListeners = new ArrayList<>();
    private int[] selectRows = new int[0];
    private int focusRow = -1;

    public void addRowClickListener(RowClickEventListener l) { rowClickListeners.add(l); }
    public void addHyperClickListener(HyperLinkClickListener l) { hyperListeners.add(l); }
    public void addPackageDataListener(PackageDataListener l) { packageDataListeners.add(l); }
    public List<PackageDataListener> getPackageDataListeners() { return packageDataListeners; }

    public int[] getSelectRows() { return selectRows.clone(); }
    public void selectRows(int[] rows, int focusRow) {
        this.selectRows = rows == null ? new int[0] : rows.clone();
        this.focusRow = focusRow;
    }
    public void selectRows(int row) { selectRows(new int[]{row}, row); }
    public int getFocusRow() { return focusRow; }

    /** A user's click on a row: it gets the focus and the row click listeners get the event. */
    public void rowClick(int row) {
        this.focusRow = row;
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) l.entryRowClick(new RowClickEvent(this, row));
    }

    /** A user's click on a hyperlink cell. */
    public void hyperLinkClick(String fieldName, int row) {
        this.focusRow = row;
        for (HyperLinkClickListener l : new ArrayList<>(hyperListeners)) l.hyperLinkClick(new HyperLinkClickEvent(this, fieldName, row));
    }
}
