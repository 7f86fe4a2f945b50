/*
 * Walks the replace-base-data path on the load form. The Excel row is picked, cc_selectbasedata
 * opens for the entity it refers to, a record is chosen in the F7 list and confirmed, and only
 * that row is installed. The chosen id and name land in the row's replacemap and selecteddata.
 * Each imported domain then points at the chosen industry.
 */
package kd.imsc.cc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import org.junit.jupiter.api.Test;
import standin.form.FormView;
import standin.form.Forms;

/** Job 3: base data replaced before install (selectbasedata -> cc_selectbasedata -> the row's replace map). */
class ReplaceBaseDataTest extends InstallPackageTests {
    /**
     * Saves an industry with a locale name and returns the id read back from the saved object.
     */
    private static long industry(String number, String name) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject("cc_res_rtype");
        o.set("number", number);
        o.set("name", new LocaleString(name));
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o.getLong("id");
    }

    @Test
    void theChosenBaseDataIsWrittenIntoTheImportedRows() throws Exception {
        // Both HY91 and HY92 exist, so the replacement has a real target other than the industry
        // the package names.
        industry("HY91", "装备制造");
        long retail = industry("HY92", "零售");
        FormView load = InstallPackages.openLocalLoadForm("CC5001");
        EntryGrid grid = load.getControl("entryentity");
        grid.rowClick(1);
        load.invokeOperation("selectbasedata");
        FormView select = Forms.top();
        assertEquals("cc_selectbasedata", select.getFormId());
        assertEquals("cc_res_rtype", select.getModel().getValue("objectformid", 0));
        ((EntryGrid) select.getControl("entryentity")).selectRows(0);
        select.invokeOperation("selectbasedata");
        FormView f7 = Forms.top();
        assertEquals("cc_res_rtype", f7.getFormId());
        // The F7 list's order is not assumed; the row whose id equals retail is selected.
        f7.selectListRows(new int[]{f7.getRows().get(0).getLong("id") == retail ? 0 : 1});
        f7.returnSelection();
        assertEquals("HY92", select.getModel().getValue("selectednumber", 0));
        select.click("btnok");

        // Here new_data holds the id as a quoted string, while the org default checked in
        // LoadPackageTest is a bare number.
        assertTrue(load.getModel().getValue("replacemap", 1).toString().contains("\"new_data\":\"" + retail + "\""));
        assertTrue(load.getModel().getValue("selecteddata", 1).toString().contains("零售"));
        // Only row 1 is selected, so a success count of 1 refers to the Excel row alone.
        grid.selectRows(1);
        Forms.drain();
        FormView progress = InstallPackages.install(load);
        // Installing the Excel row without the industry row it depends on raises a confirm that
        // names that dependency.
        assertTrue(Forms.drain().stream().anyMatch(s -> s.startsWith("[cc_loadpackage] confirm") && s.contains("依赖") && s.contains("适用行业")),
                "the dependency tip is confirmed before the load notice");
        assertEquals("1", ((kd.bos.form.control.Label) progress.getControl("successcount")).getText());
        // LY91 and LY92 both end up on HY92, the replacement, rather than HY91.
        for (String number : new String[]{"LY91", "LY92"}) {
            DynamicObject domain = BusinessDataServiceHelper.loadSingle("cc_res_itype", new QFilter("number", "=", number).toArray());
            assertEquals("HY92", domain.getDynamicObject("rtype").getString("number"));
        }
    }
}
