/*
 * Drives the content detail bill opened from the cloud content list, and checks what the form
 * shows, what it sends on, and what the server records. The first case walks three packages in
 * turn. Each time it closes the previous detail and clicks carddetail on the list again, so
 * Forms.top() then returns the newly opened detail. The second case shows the detail directly for
 * a bill number the server does not hold, and expects the form to close itself with an error.
 */
package kd.imsc.cc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.Rate;
import kd.bos.form.control.RichTextEditor;
import org.junit.jupiter.api.Test;
import standin.form.FormView;
import standin.form.Forms;

/** Content detail (cc_resourcenew bill, NewResourcePlugin) opened from the cloud content list, against the replacement server. */
class ResourceDetailTest extends ContentPlatformTests {
    /**
     * Casts the control to Label before reading its text, so the key must name a label control.
     */
    private static String label(FormView v, String key) {
        return ((Label) v.getControl(key)).getText();
    }

    @Test
    void showsThePackageFromTheServer() {
        FormView list = Forms.open("cc_resourcenew", "list", Collections.singletonMap("billFormId", "cc_resourcenew"));
        // Row 1 is expected to be CP0002, since the browse count checked below is for that number.
        list.selectListRows(new int[]{1});
        list.click("carddetail");
        FormView detail = Forms.top();
        assertEquals("cc_resourcenew", detail.getFormId());
        assertEquals("组织人员导入模板", label(detail, "labelaptitle"));
        assertEquals("2.1", label(detail, "versions"));
        assertEquals("制造业", label(detail, "industry_1"));
        assertEquals("供应链", label(detail, "domain_1"));
        assertEquals("采购", label(detail, "scene1"));
        assertEquals("V5.0.0,V6.0.0", label(detail, "appvisionstr"));
        assertTrue(((RichTextEditor) detail.getControl("richtexteditorap")).getText().contains("用户数据脱敏"));
        assertEquals(4.0, ((Rate) detail.getControl("rateap")).getRateScore());
        DynamicObjectCollection files = detail.getModel().getEntryEntity("entryentity");
        assertEquals(2, files.size());
        assertEquals("用户", files.get(1).getString("businessobjecttype"), "business object name from the metadata");
        // Opening the detail once should record exactly one browse of CP0002 on the server.
        assertEquals(1, server.browseCount("CP0002"));

        detail.close();
        list.selectListRows(new int[]{0});
        list.click("carddetail");
        detail = Forms.top();
        assertNotNull(((Image) detail.getControl("picture")).getUrl());
        // Draining before the click means seen.get(0) below is the first message this click
        // produced.
        Forms.drain();
        detail.click("picture");
        List<String> seen = Forms.drain();
        // Only the start and the final file name are compared, so the exact list of pictures
        // inside the brackets is not pinned.
        assertTrue(seen.get(0).startsWith("[cc_resourcenew] picture view at 0 of [") && seen.get(0).endsWith("cp0001_1.png"), seen.toString());

        detail.close();
        list.selectListRows(new int[]{2});
        list.click("carddetail");
        detail = Forms.top();
        assertEquals("费用报销审批流程", label(detail, "labelaptitle"), "a package with no system version still shows");
        // For a package with no system versions, appvisionstr holds only the suffix text, with no
        // version in front of it.
        assertEquals("及以上版本", label(detail, "appvisionstr"));
        // The property is set only around the install operation and is cleared in finally, so it
        // cannot carry over into other tests.
        System.setProperty("standin.version.constellation_base", "6.0.0.1");
        try {
            Forms.drain();
            detail.invokeOperation("install");
            seen = Forms.drain();
            // The first message after install must be cc_loadpackage opening from the detail form
            // rather than any other prompt.
            assertTrue(seen.get(0).startsWith("[cc_loadpackage] opened from cc_resourcenew"), "no listed system version asks for none: " + seen);
        } finally {
            System.clearProperty("standin.version.constellation_base");
        }
    }

    @Test
    void packageTheServerLacksClosesWithMessage() {
        FormView list = Forms.open("cc_resourcenew", "list", Collections.singletonMap("billFormId", "cc_resourcenew"));
        FormShowParameter p = Forms.parameter("cc_resourcenew", "bill");
        p.setCustomParam("billno", "CP0099");
        // The close callback names the list plugin class and its callback_billinfo_resource
        // action, and Forms.show gets the list as the parent view.
        p.setCloseCallBack(new kd.bos.form.CloseCallBack(NewResourceListPlugin.class.getName(), "callback_billinfo_resource"));
        FormView detail = Forms.show(p, list);
        // CP0099 is unknown to the server, so the detail closes while opening. A browse count of 0
        // shows that no browse was recorded for it.
        assertTrue(detail.isClosed());
        assertTrue(Forms.drain().contains("[cc_resourcenew] error: 内容包已下架，请刷新列表。"));
        assertEquals(0, server.browseCount("CP0099"));
    }
}
