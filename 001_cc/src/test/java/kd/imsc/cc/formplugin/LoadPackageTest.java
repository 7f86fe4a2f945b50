/*
 * Covers how the load form is opened and filled. It is opened either from a package's detail page
 * through the install operation, which downloads the package, or from a local attachment, which
 * does not. The tests check the rows built per sub-package and the default replace map. They also
 * check the language and system-version checks, which refuse a package at the detail page and
 * again on btninstall. The system version comes from a system property that each test clears in
 * finally, so later tests see the default again.
 */
package kd.imsc.cc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.EntryGrid;
import org.junit.jupiter.api.Test;
import standin.form.FormView;
import standin.form.Forms;

/** Job 1: the load form (cc_loadpackage) opened from a package's detail page and from my content. */
class LoadPackageTest extends InstallPackageTests {
    @Test
    void showsOneRowPerSubPackageOfTheDownloadedPackage() {
        FormView load = InstallPackages.openLoadForm("CC5001");
        // The last downloadFile request must name CC5001, so the form was filled from a fresh
        // download.
        List<JSONObject> downloads = server.received("downloadFile");
        assertEquals("CC5001", downloads.get(downloads.size() - 1).getString("number"));
        assertEquals("加载测试包", load.getModel().getValue("name"));
        DynamicObjectCollection rows = InstallPackages.rows(load);
        // There is one row per sub-package; row 1 is the Excel one, whose replace map names the
        // base data entity it refers to.
        assertEquals(9, rows.size());
        DynamicObject xlsx = rows.get(1);
        assertEquals("cc_res_itype.xlsx", xlsx.getString("sourcename"));
        assertEquals("内容领域", xlsx.getString("businessobjecttype"));
        assertEquals("cc_res_itype", xlsx.getString("billname"));
        assertEquals("该文件可加载。", xlsx.getString("checkresult"));
        assertTrue(xlsx.getString("replacemap").contains("\"target_formId\":\"cc_res_rtype\""));
        // the organization to replace defaults to the current one
        DynamicObject vch = rows.get(7);
        // The voucher row, index 7, defaults new_data to org 100000 and shows that org in
        // selecteddata.
        assertTrue(vch.getString("replacemap").contains("\"new_data\":100000"), vch.getString("replacemap"));
        assertTrue(vch.getString("selecteddata").contains("默认组织"));
        // All nine rows start selected, so an install with no further choice takes every
        // sub-package.
        assertEquals(9, ((EntryGrid) load.getControl("entryentity")).getSelectRows().length);
    }

    @Test
    void refusesAPackageThatDoesNotFitThisSystem() {
        // CC5003 does not fit the current language, so install shows an error and the detail page
        // stays on top with no load form.
        FormView detail = Forms.open("cc_resourcenew", null, java.util.Collections.singletonMap("billno", "CC5003"));
        Forms.drain();
        detail.invokeOperation("install");
        List<String> seen = Forms.drain();
        assertTrue(seen.contains("[cc_resourcenew] error: 当前内容包不支持“简体中文”"), seen.toString());
        assertEquals("cc_resourcenew", Forms.top().getFormId());
        // the load form asks again before it installs, and says why it refuses
        Map<String, Object> params = new HashMap<>();
        params.put("form_key_billno", "CC5003");
        params.put("form_key_name", "英文包");
        params.put("form_key_version", "1.0");
        params.put("form_key_entryinfo", new HashMap<>());
        FormView load = Forms.open("cc_loadpackage", null, params);
        Forms.drain();
        load.invokeOperation("btninstall");
        seen = Forms.drain();
        assertTrue(seen.contains("[cc_loadpackage] error: 当前内容包不支持“简体中文”"), seen.toString());
        assertEquals("cc_loadpackage", Forms.top().getFormId());

        System.setProperty("standin.version.constellation_base", "5.0.0.1");
        try {
            detail = Forms.open("cc_resourcenew", null, java.util.Collections.singletonMap("billno", "CC5001"));
            Forms.drain();
            detail.invokeOperation("install");
            seen = Forms.drain();
            assertTrue(seen.contains("[cc_resourcenew] error: 内容包不适用于当前系统版本。"), seen.toString());
            assertEquals("cc_resourcenew", Forms.top().getFormId());
        } finally {
            System.clearProperty("standin.version.constellation_base");
        }
    }

    @Test
    void aSystemVersionWithATwoDigitPartIsAboveTheListedOnes() {
        // CC5001 fits "V6.0.0 and above"
        System.setProperty("standin.version.constellation_base", "10.0.0.1");
        try {
            FormView detail = Forms.open("cc_resourcenew", null, java.util.Collections.singletonMap("billno", "CC5001"));
            Forms.drain();
            detail.invokeOperation("install");
            List<String> seen = Forms.drain();
            assertFalse(seen.contains("[cc_resourcenew] error: 内容包不适用于当前系统版本。"), seen.toString());
            FormView load = Forms.top();
            assertEquals("cc_loadpackage", load.getFormId());
            load.invokeOperation("btninstall");
            seen = Forms.drain();
            // btninstall is not cancelled, so the version check passes on the load form as well.
            assertFalse(seen.contains("[cc_loadpackage] operation btninstall cancelled"), seen.toString());
        } finally {
            System.clearProperty("standin.version.constellation_base");
        }
    }

    @Test
    void opensALocalPackageFromItsAttachment() throws Exception {
        // Counting downloads before and after shows that the local path reads the attachment
        // without calling downloadFile.
        int downloads = server.received("downloadFile").size();
        FormView load = InstallPackages.openLocalLoadForm("CC5001");
        assertEquals(downloads, server.received("downloadFile").size(), "a local package is not downloaded");
        assertEquals(9, InstallPackages.rows(load).size());
        assertEquals("适用行业", InstallPackages.rows(load).get(0).getString("businessobjecttype"));
        // The btnscore button is hidden when the package is local.
        assertFalse(load.getVisible("btnscore"));
    }
}
