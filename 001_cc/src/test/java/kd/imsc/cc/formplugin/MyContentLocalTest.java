/*
 * Follows the local tab of my content. A saved cc_mycontent is counted on the card, and clicking
 * the count opens the list on localtab. Closing the list stores the active tab per user in
 * cc_mycontent_record. Upload and delete are visible only on the local tab.
 */
package kd.imsc.cc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.form.FormView;
import standin.form.Forms;
import standin.store.Store;

/** My content, local tab: the card's local count opens the list on the local tab; the tab is remembered per user. */
class MyContentLocalTest {

    @BeforeEach
    void reset() {
        // The class has no shared base, so it clears the store and forms itself and makes user 1
        // current before each test.
        Store.reset();
        Forms.reset();
        RequestContext.get().setCurrUserId(1L);
    }

    @Test
    void localCountOpensLocalTabWhichIsRemembered() {
        DynamicObject content = BusinessDataServiceHelper.newDynamicObject("cc_mycontent");
        content.set("billno", "CP9001");
        SaveServiceHelper.save(new DynamicObject[]{content});

        FormView card = Forms.open("cc_mycontentcard", null, null);
        assertEquals("1", ((Label) card.getControl("local_count")).getText());
        card.click("local_count");
        FormView list = Forms.top();
        assertEquals("localtab", ((Tab) list.getControl("tabap")).getActiveKey());
        assertEquals(1, list.getRows().size());
        list.close();
        // Closing the list saved localtab as user 1's remembered tab.
        assertEquals("localtab", QueryServiceHelper.queryOne("cc_mycontent_record", "type",
                new QFilter("user", "=", 1L).toArray()).getString("type"));

        list = Forms.open("cc_mycontent", "list", null);
        assertEquals("localtab", ((Tab) list.getControl("tabap")).getActiveKey());
        assertTrue(list.getVisible("upload") && list.getVisible("delete"));
        ((Tab) list.getControl("tabap")).select("collecttab");
        assertFalse(list.getVisible("upload") || list.getVisible("delete"));
        list.close();

        // The buttons follow the tab the card opens, not the remembered collect tab.
        card.click("local_count");
        list = Forms.top();
        assertEquals("localtab", ((Tab) list.getControl("tabap")).getActiveKey());
        assertTrue(list.getVisible("upload") && list.getVisible("delete"));
    }
}
