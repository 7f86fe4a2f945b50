/*
 * Exercises collecting and cancelling the collect of one local content package, first from the
 * list buttons and then from the bill's operations. Each step is checked by counting the
 * cc_pack_record rows of type collect for a user.
 */
package kd.imsc.cc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.form.FormView;
import standin.form.Forms;
import standin.perm.Permissions;
import standin.store.Store;

/** Collect / cancel collect of a local content: list cards (CollectHelper) and bill operations (CollectOp). */
class CollectTest {

    /**
     * Each test starts as user 1 with an empty store, no open forms and no permission denials,
     * plus one saved cc_mycontent numbered CP9001 for the list to show.
     */
    @BeforeEach
    void reset() {
        Store.reset();
        Forms.reset();
        Permissions.reset();
        RequestContext.get().setCurrUserId(1L);
        DynamicObject content = BusinessDataServiceHelper.newDynamicObject("cc_mycontent");
        content.set("billno", "CP9001");
        content.set("name", "本地包");
        SaveServiceHelper.save(new DynamicObject[]{content});
    }

    /**
     * Counts collect records linking CP9001 to the given user. Other record types and other users
     * are excluded by the filter.
     */
    private static int records(long user) {
        return QueryServiceHelper.query("cc_pack_record", "id",
                new QFilter("contentinfo", "=", "CP9001").and("user", "=", user).and("type", "=", "collect").toArray()).size();
    }

    /**
     * The tabSelectType parameter opens the list on its local tab, where the only content, CP9001,
     * is row 0.
     */
    private static FormView localList() {
        Map<String, Object> params = new HashMap<>();
        params.put("tabSelectType", "localtab");
        return Forms.open("cc_mycontent", "list", params);
    }

    @Test
    void collectAndCancelFromCardAndBill() {
        FormView list = localList();
        list.selectListRows(new int[]{0});
        list.click("collect");
        list.selectListRows(new int[]{0});
        // A second collect of the same row must not add a duplicate, so the count stays at 1.
        list.click("collect");
        assertEquals(1, records(1));
        list.selectListRows(new int[]{0});
        list.click("cancelcollect");
        // Cancel asks for confirmation, and answering No leaves the record in place.
        list.answer(false);
        assertEquals(1, records(1));
        list.selectListRows(new int[]{0});
        list.click("cancelcollect");
        list.answer(true);
        assertEquals(0, records(1));

        // Switching to user 2 shows that records are per user: user 2 starts at zero even though
        // the content stays the same.
        RequestContext.get().setCurrUserId(2L);
        list.selectListRows(new int[]{0});
        list.click("carddetail");
        FormView bill = Forms.top();
        assertEquals("cc_mycontent", bill.getFormId());
        bill.invokeOperation("collect");
        assertEquals(1, records(2));
        // The bill's uncollect also waits for its confirm, and the record stays until the answer
        // is Yes.
        bill.invokeOperation("uncollect");
        assertEquals(1, records(2));
        bill.answer(true);
        assertEquals(0, records(2));
    }

    @Test
    void deniedPermissionShowsTipAndWritesNothing() {
        Permissions.deny(1L, "4X54XSY+D3U/");
        FormView list = localList();
        // Drains messages left by opening the list, so the assertion below only sees what the
        // collect click produced.
        Forms.drain();
        list.selectListRows(new int[]{0});
        list.click("collect");
        assertEquals(0, records(1));
        assertTrue(Forms.drain().contains("[cc_mycontent] tip: 没有“收藏”权限，请联系管理员。"));

        // The bill's collect operation is refused by its permission item before CollectOp runs.
        list.selectListRows(new int[]{0});
        list.click("carddetail");
        Forms.top().invokeOperation("collect");
        assertEquals(0, records(1));
        assertTrue(Forms.drain().stream().anyMatch(l -> l.startsWith("[cc_mycontent] operation collect failed: no permission 4X54XSY+D3U/")));
    }
}
