// Stand-in for the host platform's kd.bos.entity.datamodel.events.PackageDataEvent: fired per row and column while a grid packs its data; a plugin may change the formatted value.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent extends EventObject {
    private final DynamicObject rowData;
    private Object formatValue;
    private final int rowIndex;
    public PackageDataEvent(Object source, DynamicObject rowData, int rowIndex, Object formatValue) {
        super(source);
        this.rowData = rowData;
        this.rowIndex = rowIndex;
        this.formatValue = formatValue;
    }
    public DynamicObject getRowData() { return rowData; }
    public int getRowIndex() { return rowIndex; }
    public Object getFormatValue() { return formatValue; }
    public void setFormatValue(Object formatValue) { this.formatValue = formatValue; }
}
