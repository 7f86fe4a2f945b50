/*
 * Exercises the cloud content list against the server: paging, the local category base data
 * written when the list opens, the filter panel, the search box, the card buttons with no row
 * selected, and a server that refuses or cannot be reached. Rows come from the server each time
 * the list loads or searches. The inherited server records each request body, so tests can check
 * what was sent. openList opens the list the same way in every case, and billNos reduces the
 * loaded rows to their bill numbers for comparison.
 */
package kd.imsc.cc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import org.junit.jupiter.api.Test;
import standin.form.FormView;
import standin.form.Forms;

/** Cloud content list (cc_resourcenew list: NewResourceListPlugin + ResourceListDataProvider) against the content platform replacement. */
class ResourceListTest extends ContentPlatformTests {
    private static FormView openList() {
        return Forms.open("cc_resourcenew", "list", Collections.singletonMap("billFormId", "cc_resourcenew"));
    }

    private static List<String> billNos(FormView list) {
        List<String> out = new ArrayList<>();
        for (DynamicObject row : list.getRows()) {
            out.add(row.getString("billno"));
        }
        return out;
    }

    /**
     * Gives the local primary key of a base data row by its number; the column filters below take
     * these ids as their values.
     */
    private static Object id(String entity, String number) {
        return QueryServiceHelper.queryOne(entity, "id", new kd.bos.orm.query.QFilter("number", "=", number).toArray()).get("id");
    }

    @Test
    void listsPagesFiltersAndSearchesOnTheServer() {
        FormView list = openList();
        // getRowCount is the total the server reports and getRows is the loaded page; with the
        // default page size both are 3.
        assertEquals(3, list.getRowCount());
        assertEquals(3, list.getRows().size());
        assertEquals("通用", list.getRows().get(0).getString("industry"));
        // With three packages and a page size of 2, the requested page holds only the last
        // package, CP0003.
        list.setPage(2, 2);
        list.loadList();
        assertEquals(Collections.singletonList("CP0003"), billNos(list));

        // category sync on open filled the local base data; a second open keeps those rows and ids
        List<Object> countryIds = new ArrayList<>();
        // The ids are collected in query order and compared as lists, so the second open must keep
        // both the rows and their order.
        QueryServiceHelper.query("cc_res_country", "id", null).forEach(r -> countryIds.add(r.get("id")));
        // The server's category data yields 2 rtype rows and 6 ttype rows locally.
        assertEquals(2, QueryServiceHelper.query("cc_res_rtype", "id", null).size());
        assertEquals(6, QueryServiceHelper.query("cc_res_ttype", "id", null).size());
        Object manufacturing = id("cc_res_rtype", "HY02");
        // Opening again runs the category sync a second time. The HY02 id must not change, which
        // shows existing rows are kept rather than recreated.
        openList();
        assertEquals(manufacturing, id("cc_res_rtype", "HY02"));
        List<Object> again = new ArrayList<>();
        QueryServiceHelper.query("cc_res_country", "id", null).forEach(r -> again.add(r.get("id")));
        assertEquals(countryIds, again);

        // filter panel: each kind narrows the rows on the server (rows and count)
        String[][] panel = {{"rtype.id", "cc_res_rtype", "HY02", "[CP0002]"}, {"itype.id", "cc_res_itype", "LY03", "[CP0003]"},
                {"ttype.id", "cc_res_ttype", "ZT01", "[CP0001]"}, {"supportlangtype.id", "cc_res_supportlang", "en_US", "[CP0002]"},
                {"countrytype.id", "cc_res_country", "CN", "[CP0001, CP0002, CP0003]"}};
        // Each panel entry holds the filter field, the base data entity, the number, and the
        // expected bill numbers. A page of 20 covers all three packages, so the lists are
        // complete.
        list.setPage(0, 20);
        for (String[] p : panel) {
            list.clearColumnFilters();
            // Each pass clears the previous filter first, so only one kind narrows the rows at a
            // time. The countrytype CN entry matches all three, so a filter may also keep every
            // row.
            list.addColumnFilter(p[0], "in", Collections.singletonList(id(p[1], p[2])));
            list.search(null, null);
            assertEquals(p[3], billNos(list).toString(), p[0]);
            // The row count must equal the number of loaded rows, so the total the server reports
            // is filtered the same way as the page.
            assertEquals(billNos(list).size(), list.getRowCount(), p[0]);
        }

        // search box: the keyword reaches the server
        list.clearColumnFilters();
        // The search gets field keys and a keyword. The last getPkgList/v3 request must carry that
        // keyword in its search field.
        list.search("billno,name", "流程");
        assertEquals(Collections.singletonList("CP0003"), billNos(list));
        List<JSONObject> sent = server.received("getPkgList/v3");
        assertEquals("流程", sent.get(sent.size() - 1).getString("search"));
    }

    @Test
    void cardButtonsWithoutSelectedRowTipAndWriteNothing() {
        // The my-content list, opened on localtab, must meet the same expectations as the cloud
        // list.
        FormView myContent = Forms.open("cc_mycontent", "list", Collections.singletonMap("tabSelectType", "localtab"));
        for (FormView list : new FormView[]{openList(), myContent}) {
            Forms.drain();
            // With no row selected, collect and cancel collect must each give the tip, rather than
            // writing a cc_pack_record row or asking for confirmation.
            list.click("collect");
            list.click("cancelcollect");
            assertTrue(QueryServiceHelper.query("cc_pack_record", "id", null).isEmpty());
            assertNull(list.getConfirm());
            String tip = "[" + list.getFormId() + "] tip: 没有获取到云内容编码，请提交评价反馈或稍后再试。";
            // Exactly two tips are expected, one per click, for this form. The drain at the start
            // of each pass keeps the first form's tips out of the second count.
            assertEquals(2, Forms.drain().stream().filter(tip::equals).count(), list.getFormId());
        }
    }

    @Test
    void refusedOrUnreachableServerShowsNoDataPanel() {
        // Both configs come from the same environment text. One has a wrong publickey; the other
        // points at port 9 on localhost, where the test expects no answer.
        JSONObject wrongKey = JSONObject.parseObject(server.envConfig("cc", "standin"));
        wrongKey.put("publickey", "wrong-key");
        JSONObject closedPort = JSONObject.parseObject(server.envConfig("cc", "standin"));
        closedPort.put("url", "http://127.0.0.1:9");
        for (JSONObject config : new JSONObject[]{wrongKey, closedPort}) {
            System.setProperty("gcp.env.config", config.toJSONString());
            // Forms are reset for each config, so each pass opens a new list under that config.
            Forms.reset();
            FormView list = openList();
            assertEquals(0, list.getRows().size());
            // Both failures must show the same error, hide billlistap and show nodataflex.
            assertTrue(Forms.drain().contains("[cc_resourcenew] error: 服务升级中，请稍后再试。"), config.toJSONString());
            assertTrue(list.getVisible("nodataflex"));
            assertFalse(list.getVisible("billlistap"));
        }
        // The wrong-key request still carries a signature and reaches the server, where it is
        // refused. The closed-port case never reaches the server at all.
        assertTrue(server.received("getPkgList/v3").stream().anyMatch(r -> r.containsKey("signature")), "the wrong-key call reached the server");
    }
}
