/*
 * Checks the two home cards. cc_contentcard shows how many packages the server has in each
 * classification and opens my content on the clicked tab. cc_mycontentcard counts the current
 * user's collected packages.
 */
package kd.imsc.cc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;


import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import org.junit.jupiter.api.Test;
import standin.form.FormView;
import standin.form.Forms;

/** Home cards: counts by classification (cc_contentcard) and the collected count (cc_mycontentcard) from the replacement server. */
class HomeCardTest extends ContentPlatformTests {
    /**
     * Reads the text of a Label control by key. A control that is not a Label fails with a
     * ClassCastException.
     */
    private static String label(FormView v, String key) {
        return ((Label) v.getControl(key)).getText();
    }

    /**
     * Saves one pack record linking a user to a package number, with a type such as collect or
     * subscribe.
     */
    private static void record(long user, String number, String type) {
        DynamicObject r = BusinessDataServiceHelper.newDynamicObject("cc_pack_record");
        r.set("user", user);
        r.set("contentinfo", number);
        r.set("type", type);
        SaveServiceHelper.save(new DynamicObject[]{r});
    }

    @Test
    void countsByClassification() {
        FormView card = Forms.open("cc_contentcard", "form", null);
        assertEquals("1", label(card, "data_count"));
        assertEquals("1", label(card, "template_count"));
        assertEquals("1", label(card, "process_count"));
        assertEquals("0", label(card, "schema_count"));
        // A count of zero is drawn in the grey font colour #bbbbbb, while a non-zero count gets no
        // font colour at all.
        assertTrue(card.describe().contains("schema_count={fc=#bbbbbb}"));
        assertFalse(card.describe().contains("data_count={fc"));
    }

    @Test
    void classificationCardOpensMyContentOnTheClickedTab() {
        FormView card = Forms.open("cc_contentcard", "form", null);
        // Each count label opens cc_mycontent with its own tab active. The second click puts
        // another list on top, which is then checked.
        card.click("collect_count");
        FormView list = Forms.top();
        assertEquals("cc_mycontent", list.getFormId());
        assertEquals("collecttab", ((Tab) list.getControl("tabap")).getActiveKey());
        card.click("local_count");
        assertEquals("localtab", ((Tab) Forms.top().getControl("tabap")).getActiveKey());
    }

    @Test
    void collectedCountIsWhatTheServerStillHas() {
        // User 1 collected CP0001 and CP0099 and only subscribed to CP0003. CP0002 belongs to user
        // 2.
        record(1L, "CP0001", "collect");
        record(1L, "CP0003", "subscribe");
        record(1L, "CP0099", "collect");
        record(2L, "CP0002", "collect");
        FormView card = Forms.open("cc_mycontentcard", "form", null);
        assertEquals("2", label(card, "collect_count"));
        // The numbers sent to getPkgListByNumber come from the stored records: they include CP0099
        // and leave out user 2's CP0002.
        String sent = server.received("getPkgListByNumber").get(0).getString("number");
        assertTrue(sent.contains("CP0099") && !sent.contains("CP0002"), sent);
    }
}
