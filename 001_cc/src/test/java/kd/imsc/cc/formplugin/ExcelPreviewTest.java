/*
 * Checks the previewfile operation of the load form for package CC5001: a refused file type, then
 * the grid and column visibility of an xlsx preview.
 */
package kd.imsc.cc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.EntryGrid;
import org.junit.jupiter.api.Test;
import standin.form.FormView;
import standin.form.Forms;

/** Job 2: preview of an Excel sub-package (previewfile -> cc_excelpreview). */
class ExcelPreviewTest extends InstallPackageTests {
    @Test
    void showsTheRowsAndColumnsOfTheSheet() {
        FormView load = InstallPackages.openLoadForm("CC5001");
        EntryGrid grid = load.getControl("entryentity");
        // Row 0 is a sub-package the preview refuses, because only xlsx files are shown. The error
        // goes to the message queue instead of opening a form.
        grid.rowClick(0);
        // Clears earlier messages, so the list read below holds only what previewfile produced.
        Forms.drain();
        load.invokeOperation("previewfile");
        List<String> seen = Forms.drain();
        assertTrue(seen.contains("[cc_loadpackage] error: 仅支持预览xlsx格式的Excel文件。"), seen.toString());

        // Row 1 is an xlsx file. The preview form lists one grid row per sheet row, six here, with
        // column n shown in textfieldn.
        grid.rowClick(1);
        load.invokeOperation("previewfile");
        FormView preview = Forms.top();
        assertEquals("cc_excelpreview", preview.getFormId());
        DynamicObjectCollection rows = preview.getModel().getEntryEntity("entryentity");
        assertEquals(6, rows.size());
        assertEquals("rtype.number", rows.get(2).getString("textfield2"));
        assertEquals("LY92", rows.get(5).getString("textfield0"));
        assertEquals("门店运营", rows.get(5).getString("textfield1"));
        // textfield2, a column the sheet fills, keeps its default visibility (null, never set),
        // while textfield3 is expected to be hidden explicitly.
        assertNull(preview.getVisible("textfield2"));
        assertFalse(preview.getVisible("textfield3"));
    }
}
