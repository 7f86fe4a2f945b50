/*
 * Checks how install logs are shown. The cc_installlog list and bill turn stored millisecond
 * durations into readable text and map the sub-package name to its business object name.
 * cc_installlogshow displays the text passed in its parameters, depending on lock and parent.
 */
package kd.imsc.cc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.form.FormView;
import standin.form.Forms;
import standin.store.Store;

/** Install logs: the cc_installlog list and bill, and the cc_installlogshow text form. */
class InstallLogTest {

    /**
     * Only the store and forms are reset, since these tests use no server and no permissions.
     */
    @BeforeEach
    void reset() {
        Store.reset();
        Forms.reset();
    }

    /** A stored log as the install writes it: times, one sub-package row with a duration in ms. */
    private static void storeLog() {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("cc_installlog");
        log.set("pid", "CP9001");
        log.set("starttime", new Timestamp(1_000_000L));
        // End minus start is 3,723,004 ms. The bill shows this as 1 hour (3,600,000), 2 minutes
        // (120,000), 3 seconds (3,000) and 4 ms.
        log.set("endtime", new Timestamp(1_000_000L + 3_723_004L));
        DynamicObject row = log.getDynamicObjectCollection("sub_install_entry").addNew();
        row.set("subname", "cc_res_country");
        // The duration is stored as text: 61005 ms is 60,000 + 1,000 + 5, shown as 1分1秒5毫秒.
        row.set("subduration", "61005");
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    @Test
    void listShowsReadableDurationsAndObjectNames() {
        storeLog();
        FormView list = Forms.open("cc_installlog", "list", null);
        DynamicObject listRow = list.getRows().get(0);
        // Entry columns of a list row are read by their entity.field path.
        assertEquals("1分1秒5毫秒", listRow.getString("sub_install_entry.subduration"));
        assertEquals("支持国家和地区", listRow.getString("sub_install_entry.subobj"));
    }

    @Test
    void billShowsDurationAndEntry() {
        storeLog();
        FormView list = Forms.open("cc_installlog", "list", null);
        list.openRow(0);
        FormView bill = Forms.top();
        assertEquals("内容加载日志", bill.getFormShowParameter().getCaption());
        assertEquals("1小时2分3秒4毫秒", bill.getModel().getValue("duration"));
        assertEquals("1分1秒5毫秒", bill.getModel().getValue("subduration", 0));
        assertEquals("支持国家和地区", bill.getModel().getValue("subobj", 0));
    }

    @Test
    void showFormLocksTextAndNeedsAParent() {
        // The show form needs a parent view, and any open form serves.
        FormView parent = Forms.open("cc_mycontentcard", null, null);
        Map<String, Object> params = new HashMap<>();
        params.put("largeTextValue", "引入成功。");
        params.put("lock", true);
        FormView show = Forms.show(withParams(params), parent);
        assertEquals("引入成功。", show.getModel().getValue("textareafield"));
        // With lock set, the OK button is hidden.
        assertFalse(show.getVisible("btnok"));

        params.remove("lock");
        show = Forms.show(withParams(params), parent);
        // Without lock, OK closes the form and returns the text as its return data.
        show.click("btnok");
        assertTrue(show.isClosed());
        assertEquals("引入成功。", show.getReturnData());

        Forms.drain();
        // Shown with no parent, the form closes at once and queues an error.
        assertTrue(Forms.show(withParams(params)).isClosed());
        assertTrue(Forms.drain().contains("[cc_installlogshow] error: 本页面作为大文本编辑页面，不能单独打开。"));
    }

    private static kd.bos.form.FormShowParameter withParams(Map<String, Object> params) {
        kd.bos.form.FormShowParameter p = Forms.parameter("cc_installlogshow", null);
        p.getCustomParams().putAll(params);
        return p;
    }
}
