/*
 * Drives the install job end to end: each test opens the load form for a numbered package, runs
 * the install, and then checks the result in three places. These are the progress form's labels,
 * each load-form row's installresult, and what reached the database or each receiving service
 * (workflows, filter schemes, BOTP rules, print and voucher templates, packet imports). Several
 * assertions assume that only this test's install has written there. Examples are queryOne on the
 * import log with no filter and get(0) on each received list.
 */
package kd.imsc.cc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.imsc.cc.formplugin.InstallPackages.label;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import org.junit.jupiter.api.Test;
import standin.form.FormView;
import standin.form.Forms;
import standin.service.BotpRules;
import standin.service.PacketImports;
import standin.service.PrintTemplates;
import standin.service.Services;
import standin.service.VchTemplates;
import standin.service.Workflows;
import standin.sql.Sql;

/** Job 4: the selected sub-packages installed by the background job, each by its way (JSON, Excel, plugins, micro-service). */
class InstallTest extends InstallPackageTests {
    /**
     * Loads one record of entity by an equality filter on a single field; callers pass numbers or
     * bill numbers that the package makes unique.
     */
    private static DynamicObject one(String entity, String field, String value) {
        return BusinessDataServiceHelper.loadSingle(entity, new QFilter(field, "=", value).toArray());
    }

    @Test
    void installsEachSubPackageByItsWay() throws Exception {
        FormView load = InstallPackages.openLocalLoadForm("CC5001");
        // install returns the progress form; its labels are read while it is open, and the rows'
        // results are checked only after btnclose.
        FormView progress = InstallPackages.install(load);
        // Nine successes and no failures match the nine sub-packages that CC5001 lists on the load
        // form.
        assertEquals("9", label(progress, "successcount"));
        assertEquals("0", label(progress, "failcount"));
        assertEquals("100%", label(progress, "progress"));
        progress.click("btnclose");
        // Every row must end with installresult 1; sourcename is the assertion message, so a
        // failing row names its own file.
        for (DynamicObject row : InstallPackages.rows(load)) {
            assertEquals(1, row.getInt("installresult"), row.getString("sourcename"));
            assertEquals("查看日志", row.getString("objectroad"));
        }
        // JSON: multi-language text kept; Excel: through the standard import, its base data resolved by number
        DynamicObject industry = one("cc_res_rtype", "number", "HY91");
        // The English text surviving shows the JSON install keeps each locale of the
        // multi-language name, not only the current one.
        assertEquals("Equipment", industry.getLocaleString("name").get("en_US"));
        // LY92's rtype resolves to HY91, a record created earlier in the same install, so the
        // industry sub-package has to go in before the Excel one.
        assertEquals("HY91", one("cc_res_itype", "number", "LY92").getDynamicObject("rtype").getString("number"));
        // A null filter on queryOne assumes the Excel import wrote the only import log;
        // importstatus "1" and total 2 describe that run.
        DynamicObject log = QueryServiceHelper.queryOne("bos_importlog", "importstatus, total, failed", null);
        assertEquals("1", log.getString("importstatus"));
        assertEquals(2, log.getInt("total"));
        // JSON with entries, base data and multi base data referring to the rows installed before it
        DynamicObject content = one("cc_mycontent", "billno", "MC9001");
        assertEquals(2, content.getDynamicObjectCollection("resource_entry").size());
        assertEquals("cc_res_itype", content.getDynamicObjectCollection("resource_entry").get(1).getString("billname"));
        // The header's rtype has the same primary key as HY91, so the reference links to the row
        // installed earlier in this run.
        assertEquals(industry.getPkValue(), content.getDynamicObject("rtype").getPkValue());
        assertEquals(2, content.getDynamicObjectCollection("domain2").size());
        // custom plugins and the micro-service: what each receiving service got
        assertEquals("cc_res_itype", one("wf_model", "key", "cc_res_itype_audit").getString("entrabill"));
        assertEquals(1, Workflows.deployed().size());
        // The filter scheme is read with plain SQL by its scheme id; try-with-resources closes the
        // result set and connection even when an assertion fails.
        try (Connection c = Sql.newConnection();
             ResultSet rs = c.createStatement().executeQuery("SELECT fschemename FROM t_bas_filterscheme WHERE fschemeid = '5001FS01'")) {
            assertTrue(rs.next());
            assertEquals("本月内容", rs.getString(1));
        }
        // The BOTP rule arrives as raw bytes, so it is decoded as UTF-8 before searching for the
        // rule key.
        assertTrue(new String(BotpRules.received().get(0).data, StandardCharsets.UTF_8).contains("cc_res_rtype_to_cc_mycontent"));
        assertEquals(1, PrintTemplates.received().size());
        // 100000 is the org the load form puts in the voucher row's replace map by default, as
        // LoadPackageTest checks.
        assertEquals(100000L, VchTemplates.received().get(0).orgId);
        // Two packets reach the packet import; the second keeps its file name, target entity and
        // params JSON text unchanged.
        List<Map<String, Object>> packets = PacketImports.received();
        assertEquals(2, packets.size());
        assertEquals("part2.csv", packets.get(1).get("file_name"));
        assertEquals("cc_mycontent", packets.get(1).get("entity_number"));
        assertEquals("{\"mode\":\"append\"}", packets.get(1).get("params"));
    }

    @Test
    void updatesByKeyFieldsAndReportsZippedAndSingleFileSubPackages() throws Exception {
        // A local HY91 with another name is saved first, so the install meets an existing record
        // with the same number but its own id.
        DynamicObject local = BusinessDataServiceHelper.newDynamicObject("cc_res_rtype");
        local.set("number", "HY91");
        local.set("name", "装备制造");
        Object localId = ((DynamicObject) SaveServiceHelper.save(new DynamicObject[]{local})[0]).getPkValue();
        FormView load = InstallPackages.openLocalLoadForm("CC5004");
        InstallPackages.install(load).click("btnclose");
        for (DynamicObject row : InstallPackages.rows(load)) {
            assertEquals(1, row.getInt("installresult"), row.getString("sourcename"));
        }
        // the record with the same number but another id is updated, not inserted again
        DynamicObjectCollection industries = QueryServiceHelper.query("cc_res_rtype", "id, name", new QFilter("number", "=", "HY91").toArray());
        assertEquals(1, industries.size());
        // Exactly one HY91 remains, with the local id and the package's name, which shows an
        // update keyed on number rather than a second insert.
        assertEquals(localId, industries.get(0).get("id"));
        assertEquals("装备制造业", industries.get(0).getString("name"));
        assertEquals("HY91", one("cc_res_itype", "number", "LY93").getDynamicObject("rtype").getString("number"));
        // CC5004's single CSV micro-service sub-package is sent as it is, as the first packet
        // received.
        assertEquals("micro_single.csv", PacketImports.received().get(0).get("file_name"));
    }

    @Test
    void aSubPackageWhoseMd5DoesNotMatchStopsTheInstall() throws Exception {
        // CC5002 holds a JSON file whose content does not match its recorded MD5.
        FormView load = InstallPackages.openLocalLoadForm("CC5002");
        FormView progress = InstallPackages.install(load);
        assertEquals("0", label(progress, "successcount"));
        // Draining before the close discards earlier messages, so seen holds only what closing the
        // progress form produced, where the tip appears.
        Forms.drain();
        progress.click("btnclose");
        List<String> seen = Forms.drain();
        assertTrue(seen.stream().anyMatch(s -> s.startsWith("[cc_loadpackage] tip: 检查到文件“cc_res_rtype.json”内容被修改，无法加载。")), seen.toString());
        assertEquals(0, InstallPackages.rows(load).get(0).getInt("installresult"));
        // Neither the industry nor an install log exists, so the check stopped the install before
        // anything was written.
        assertFalse(QueryServiceHelper.exists("cc_res_rtype", null));
        assertFalse(QueryServiceHelper.exists("cc_installlog", null));
    }

    @Test
    void negativeJsonAmountsKeepTheirSign() throws Exception {
        FormView load = InstallPackages.openLocalLoadForm("CC5201");
        InstallPackages.install(load).click("btnclose");
        assertEquals(1, InstallPackages.rows(load).get(0).getInt("installresult"));
        DynamicObject bill = one("test_amountbill", "billno", "TZ0001");
        // the packet gives negative amounts in the header, the entry and the sub-entry
        assertEquals(0, new BigDecimal("-1234.50").compareTo((BigDecimal) bill.get("amount")));
        DynamicObject entry = bill.getDynamicObjectCollection("entryentity").get(0);
        assertEquals(0, new BigDecimal("-12.5").compareTo((BigDecimal) entry.get("price")));
        assertEquals(0, new BigDecimal("-3").compareTo((BigDecimal) entry.getDynamicObjectCollection("subentryentity").get(0).get("qty")));
    }

    @Test
    void aFailedJsonBatchDoesNotFailTheBatchesAfterIt() throws Exception {
        // bd_accounttype is saved one record a batch; the first record has no value for the key field name
        FormView load = InstallPackages.openLocalLoadForm("CC5202");
        FormView progress = InstallPackages.install(load);
        // With AT01 failing and AT02 saved, the sub-package counts as a partial success, not a
        // failure.
        assertEquals("1", label(progress, "partsuccesscount"));
        assertFalse(QueryServiceHelper.exists("bd_accounttype", new QFilter("number", "=", "AT01").toArray()));
        assertEquals("现金", one("bd_accounttype", "number", "AT02").getString("name"));
    }

    /** Another app's importPacket service that answers its code as text, which the reply check accepts. */
    public static class TextCodePackets {
        /**
         * Answers code as the string "0" rather than a number, with an empty msg.
         */
        public Map<String, Object> importPacket(Map<String, Object> params) {
            Map<String, Object> r = new HashMap<>();
            r.put("code", "0");
            r.put("msg", "");
            return r;
        }
    }

    @Test
    void microServiceSubPackagesReportTheServiceReplyAndAZipCutShort() throws Exception {
        // Registers TextCodePackets as the service PacketTextCodeService of app bd, which CC5101's
        // micro_text.csv row calls.
        Services.register("bd", "bd", "PacketTextCodeService", new TextCodePackets());
        FormView load = InstallPackages.openLocalLoadForm("CC5101");
        FormView progress = InstallPackages.install(load);
        assertEquals("1", label(progress, "successcount"));
        assertEquals("1", label(progress, "partsuccesscount"));
        progress.click("btnclose");
        DynamicObjectCollection rows = InstallPackages.rows(load);
        // the reply code "0" is a success
        assertEquals("micro_text.csv", rows.get(0).getString("sourcename"));
        assertEquals(1, rows.get(0).getInt("installresult"));
        // the zip ends inside its second entry: the first entry is sent, the rest cannot be read, so not all went in
        assertEquals("micro_broken.zip", rows.get(1).getString("sourcename"));
        // installresult 3 marks the partly installed row, matching partsuccesscount 1, where the
        // other tests use 1 for success and 0 for failure.
        assertEquals(3, rows.get(1).getInt("installresult"));
        // Since micro_text.csv went to TextCodePackets, the first packet received is the broken
        // zip's readable entry.
        assertEquals("part1.csv", PacketImports.received().get(0).get("file_name"));
    }
}
