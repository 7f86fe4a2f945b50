/*
 * Checks the collect tab of my content. cc_pack_record rows of type collect mark which packages a
 * user collected, and the list shows only user 1's packages as fetched from the server. A detail
 * opened from a card shows one package and counts a browse on the server. Each test saves its own
 * collect records before opening the list with tabSelectType set to collecttab.
 */
package kd.imsc.cc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import org.junit.jupiter.api.Test;
import standin.form.FormView;
import standin.form.Forms;

/** My content, collect tab: MyContentListPlugin lists the collected packages from the server, MyContentPlugin shows one. */
class MyContentCollectTest extends ContentPlatformTests {
    /**
     * Saves one collect record tying a user id to a package number, which is what the list reads.
     */
    private static void collect(long user, String number) {
        DynamicObject r = BusinessDataServiceHelper.newDynamicObject("cc_pack_record");
        r.set("user", user);
        r.set("contentinfo", number);
        r.set("type", "collect");
        SaveServiceHelper.save(new DynamicObject[]{r});
    }

    private static FormView collectTab() {
        return Forms.open("cc_mycontent", "list", Collections.singletonMap("tabSelectType", "collecttab"));
    }

    @Test
    void listsCollectedPackagesAndShowsOne() {
        // User 1 collects CP0003 then CP0001, and user 2 collects CP0002; only user 1's two rows
        // show, with CP0001 first despite the save order.
        collect(1L, "CP0003");
        collect(1L, "CP0001");
        collect(2L, "CP0002");
        FormView list = collectTab();
        assertEquals(2, list.getRowCount());
        assertEquals("CP0001", list.getRows().get(0).getString("billno"));
        assertEquals("CP0003", list.getRows().get(1).getString("billno"));
        assertEquals("collect", list.getRows().get(1).getString("collectstatus"));
        assertEquals("collecttab", list.getRows().get(1).getString("tabtype"));

        // Row 1 is CP0003; opening its detail must count exactly one browse of it on the server.
        list.selectListRows(new int[]{1});
        list.click("carddetail");
        FormView detail = Forms.top();
        assertEquals("cc_mycontent", detail.getFormId());
        assertEquals("费用报销审批流程", ((Label) detail.getControl("labelaptitle")).getText());
        assertEquals("流程", ((Label) detail.getControl("theme")).getText());
        assertEquals("collect", detail.getModel().getValue("collectstatus"));
        DynamicObjectCollection files = detail.getModel().getEntryEntity("resource_entry");
        assertEquals("流程模型", files.get(0).getString("businessobjecttype"));
        assertEquals(1, server.browseCount("CP0003"));

        detail.close();
        list.selectListRows(new int[]{0});
        list.click("carddetail");
        Forms.drain();
        Forms.top().click("picture");
        List<String> seen = Forms.drain();
        // Clicking the picture reports a view at index 0, and the message ends with the first
        // image, cp0001_1.png.
        assertTrue(seen.get(0).startsWith("[cc_mycontent] picture view at 0 of [") && seen.get(0).endsWith("cp0001_1.png"), seen.toString());
    }

    @Test
    void previewWhenTheDetailCallFailsShowsTheErrorAndOpensNoPreview() {
        collect(1L, "CP0002");
        FormView list = collectTab();
        list.selectListRows(new int[]{0});
        list.click("carddetail");
        FormView detail = Forms.top();
        ((EntryGrid) detail.getControl("resource_entry")).rowClick(0);
        // Replacing test-key with wrong-key in gcp.env.config after the detail is open makes the
        // preview's server call fail.
        System.setProperty("gcp.env.config", server.envConfig("cc", "standin").replace("test-key", "wrong-key"));
        Forms.drain();
        detail.invokeOperation("previewfile");
        // No preview form opens: the detail stays on top and shows the error.
        assertEquals(detail, Forms.top());
        assertTrue(Forms.drain().contains("[cc_mycontent] error: 内容包已下架，请刷新列表。"));
    }

    @Test
    void nothingCollectedAsksNoServer() {
        collect(2L, "CP0002");
        // Only page requests with isCount false are counted; since user 1 collected nothing,
        // opening the list must not add one.
        long pageCalls = pageCalls();
        FormView list = collectTab();
        assertEquals(0, list.getRows().size());
        assertEquals(0, list.getRowCount());
        assertEquals(pageCalls, pageCalls());
    }

    private static long pageCalls() {
        return server.received("getPkgList/v3").stream().filter(r -> "false".equals(r.getString("isCount"))).count();
    }
}
