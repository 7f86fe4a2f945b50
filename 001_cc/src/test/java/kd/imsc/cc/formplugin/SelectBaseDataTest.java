/*
 * Tests the base data chooser. The form takes a JSON replace map in form_key_replace_map and shows
 * one entry row per key. On OK it returns a map from each key to JSON holding new_data,
 * new_data_chn and new_data_number. A row's choice is made through the selectbasedata operation,
 * which opens an F7 list of that row's target_formId; the returned selection fills the row. Store
 * and Forms are reset before each test, so rows from earlier tests do not carry over.
 */
package kd.imsc.cc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;
import kd.bos.form.control.EntryGrid;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.form.FormView;
import standin.form.Forms;
import standin.store.Store;

/** Choosing the base data of a replacement (cc_selectbasedata) from the F7 list, and returning the map. */
class SelectBaseDataTest {

    @BeforeEach
    void reset() {
        Store.reset();
        Forms.reset();
    }

    /** Picks list row listRow in the F7 list of the entry row whose object_key is key. */
    private static void choose(FormView form, String key, int listRow) {
        // The key must be one of the map's keys; the scan walks entry rows from 0 until object_key
        // matches it.
        int row = 0;
        while (!key.equals(form.getModel().getValue("object_key", row))) row++;
        ((EntryGrid) form.getControl("entryentity")).selectRows(new int[]{row}, row);
        form.invokeOperation("selectbasedata");
        FormView f7 = Forms.top();
        // listRow indexes the F7 list rows, and returnSelection hands the picked row back to the
        // chooser.
        f7.selectListRows(new int[]{listRow});
        f7.returnSelection();
    }

    @Test
    @SuppressWarnings("unchecked")
    void chosenRowsGoBackInTheMap() {
        Map<String, Object> params = new HashMap<>();
        // creator arrives already filled with user 1, while org has only its display name and
        // target form.
        params.put("form_key_replace_map", "{\"creator\":{\"display_name\":\"创建人\",\"target_formId\":\"bos_user\",\"new_data\":\"1\","
                + "\"new_data_chn\":\"管理员\",\"new_data_number\":\"administrator\"},\"org\":{\"display_name\":\"组织\",\"target_formId\":\"bos_org\"}}");
        FormView form = Forms.open("cc_selectbasedata", null, params);
        // describe must show creator's preset id, name and number carried into its entry row.
        assertTrue(form.describe().contains("objectname=创建人(creator) objectformid=bos_user selectedid=1 selectedname=管理员 selectednumber=administrator (row op selectbasedata hidden)"));

        choose(form, "org", 0);
        // creator picks F7 row 2, so its preset user 1 is replaced with user 3.
        choose(form, "creator", 2);
        form.click("btnok");
        assertTrue(form.isClosed());
        Map<String, JSONObject> map = (Map<String, JSONObject>) form.getReturnData();
        // The returned fields are joined as id/name/number; F7 row 0 of bos_org gives id 100000.
        assertEquals("100000/默认组织/100000", map.get("org").getString("new_data") + "/" + map.get("org").getString("new_data_chn") + "/" + map.get("org").getString("new_data_number"));
        assertEquals("3/用户02/user02", map.get("creator").getString("new_data") + "/" + map.get("creator").getString("new_data_chn") + "/" + map.get("creator").getString("new_data_number"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void theTickedRowGetsTheChoiceWhileAnotherRowHasTheFocus() {
        Map<String, Object> params = new HashMap<>();
        params.put("form_key_replace_map", "{\"creator\":{\"display_name\":\"创建人\",\"target_formId\":\"bos_user\"},\"org\":{\"display_name\":\"组织\",\"target_formId\":\"bos_org\"}}");
        FormView form = Forms.open("cc_selectbasedata", null, params);
        // The map's key order is not relied on, so the org row index is found first and the other
        // row is 1 - org.
        int org = "org".equals(form.getModel().getValue("object_key", 0)) ? 0 : 1;
        ((EntryGrid) form.getControl("entryentity")).selectRows(new int[]{org}, 1 - org);
        form.invokeOperation("selectbasedata");
        FormView f7 = Forms.top();
        assertEquals("bos_org", f7.getFormId());
        f7.selectListRows(new int[]{0});
        f7.returnSelection();
        // The chosen number is written into the ticked org row of the model, not into the focused
        // one.
        assertEquals("100000", form.getModel().getValue("selectednumber", org));
        form.click("btnok");
        Map<String, JSONObject> map = (Map<String, JSONObject>) form.getReturnData();
        assertEquals("100000/默认组织/100000", map.get("org").getString("new_data") + "/" + map.get("org").getString("new_data_chn") + "/" + map.get("org").getString("new_data_number"));
        assertNull(map.get("creator").getString("new_data"), "the focused row keeps its value");
    }
}
