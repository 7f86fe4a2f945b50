/*
 * Installs rows 0 and 3 of local package CC5001 and follows the result through four places. These
 * are the cc_installlog record, the log sent by savePkgLoadLog, the log text opened from a grid
 * row, and the check messages shown when the package is opened for install again.
 */
package kd.imsc.cc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import org.junit.jupiter.api.Test;
import standin.form.FormView;
import standin.form.Forms;

/** Job 5: the install log (cc_installlog) saved, sent to the content platform, shown per row, and counted on the next load. */
class InstallLogSaveTest extends InstallPackageTests {
    @Test
    void theInstallIsLoggedSentAndCountedOnTheNextLoad() throws Exception {
        FormView load = InstallPackages.openLocalLoadForm("CC5001");
        ((EntryGrid) load.getControl("entryentity")).selectRows(new int[]{0, 3}, 0);
        // install runs the whole job, and btnclose then closes the progress form.
        InstallPackages.install(load).click("btnclose");

        // Each installed row keeps the log id, and rows 0 and 3 share it because one install
        // writes one log.
        String logId = InstallPackages.rows(load).get(0).getString("installlogid");
        DynamicObject log = BusinessDataServiceHelper.loadSingle(logId, "cc_installlog");
        assertTrue(log.getString("logno").matches(".*\\d+"), log.getString("logno"));
        assertEquals("CC5001", log.getString("pid"));
        assertEquals(1, log.getInt("status"));
        // Two selected files, both installed: subsuccesssize 2, subfailsize 0, status 1.
        assertEquals(2, log.getInt("subsuccesssize"));
        assertEquals(0, log.getInt("subfailsize"));
        assertNotNull(log.getDate("endtime"));
        DynamicObjectCollection subs = log.getDynamicObjectCollection("sub_install_entry");
        assertEquals(2, subs.size());
        DynamicObject first = subs.get(0);
        // subtitle keeps the file name, while subname drops the .json extension.
        assertEquals("cc_res_rtype.json", first.getString("subtitle"));
        assertEquals("cc_res_rtype", first.getString("subname"));
        assertEquals(1, first.getInt("substatus"));
        assertEquals(2, first.getInt("successcount"));
        assertNotNull(first.getDate("subinstallstarttime"));
        assertEquals(logId, InstallPackages.rows(load).get(3).getString("installlogid"));

        List<JSONObject> sent = server.received("savePkgLoadLog");
        assertEquals(1, sent.size());
        // One request carries the log number under the key lognunber, the package number, and both
        // sub-package entries.
        assertEquals(log.getString("logno"), sent.get(0).getString("lognunber"));
        assertEquals("CC5001", sent.get(0).getString("number"));
        assertEquals(2, sent.get(0).getJSONArray("subPackage").size());

        ((EntryGrid) load.getControl("entryentity")).hyperLinkClick("objectroad", 0);
        // After the objectroad link of row 0 is clicked, cc_installlogshow is on top, showing that
        // row's install message.
        FormView show = Forms.top();
        assertEquals("cc_installlogshow", show.getFormId());
        assertEquals(first.getString("subinstallmsg_tag"), show.getModel().getValue("textareafield"));
        show.close();

        // Closing the load form leaves the cc_mycontent form on top, and its install reopens the
        // load form. Row 0 is now reported as installed once, and row 1, never installed, as
        // loadable.
        load.close();
        Forms.top().invokeOperation("install");
        DynamicObjectCollection again = InstallPackages.rows(Forms.top());
        assertEquals("该文件已成功安装1次。如仍需安装，可重新勾选安装。", again.get(0).getString("checkresult"));
        assertEquals("该文件可加载。", again.get(1).getString("checkresult"));
    }
}
