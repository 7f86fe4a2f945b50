package kd.imsc.cc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.files.FileStore;
import standin.form.FormView;
import standin.form.Forms;
import standin.gcp.GcpServer;

/** Job 1: the load form (cc_loadpackage) opened from a package's detail page and from my content. */
class LoadPackageTest {
    private static GcpServer server;

    @BeforeAll
    static void start() throws Exception {
        server = InstallPackages.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @BeforeEach
    void reset() {
        InstallPackages.reset(server);
    }

    @Test
    void showsOneRowPerSubPackageOfTheDownloadedPackage() {
        FormView load = InstallPackages.openLoadForm("CC5001");
        assertEquals("CC5001", server.received("downloadFile").get(0).getString("number"));
        assertEquals("加载测试包", load.getModel().getValue("name"));
        DynamicObjectCollection rows = InstallPackages.rows(load);
        assertEquals(9, rows.size());
        DynamicObject xlsx = rows.get(1);
        assertEquals("cc_res_itype.xlsx", xlsx.getString("sourcename"));
        assertEquals("内容领域", xlsx.getString("businessobjecttype"));
        assertEquals("cc_res_itype", xlsx.getString("billname"));
        assertEquals("该文件可加载。", xlsx.getString("checkresult"));
        assertTrue(xlsx.getString("replacemap").contains("\"target_formId\":\"cc_res_rtype\""));
        // the organization to replace defaults to the current one
        DynamicObject vch = rows.get(7);
        assertTrue(vch.getString("replacemap").contains("\"new_data\":100000"), vch.getString("replacemap"));
        assertTrue(vch.getString("selecteddata").contains("默认组织"));
        assertEquals(9, ((EntryGrid) load.getControl("entryentity")).getSelectRows().length);
    }

    @Test
    void refusesAPackageThatDoesNotFitThisSystem() {
        FormView detail = Forms.open("cc_resourcenew", null, java.util.Collections.singletonMap("billno", "CC5003"));
        Forms.drain();
        detail.invokeOperation("install");
        List<String> seen = Forms.drain();
        assertTrue(seen.contains("[cc_resourcenew] error: 当前内容包不支持“简体中文”"), seen.toString());
        assertEquals("cc_resourcenew", Forms.top().getFormId());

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
    void opensALocalPackageFromItsAttachment() throws Exception {
        FileStore.put("attachment", "/cc/local/CC5001.zip", zip(InstallPackages.dir().resolve("packages/CC5001")));
        DynamicObject att = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
        att.set("name", "CC5001.zip");
        att.set("url", "/cc/local/CC5001.zip");
        SaveServiceHelper.save(new DynamicObject[]{att});
        DynamicObject content = BusinessDataServiceHelper.newDynamicObject("cc_mycontent");
        content.set("billno", "CC5001");
        content.set("name", "本地加载测试包");
        content.set("version", "1.0");
        content.getDynamicObjectCollection("resourcefile").addNew().set("fbasedataid", att);
        DynamicObject file = content.getDynamicObjectCollection("resource_entry").addNew();
        file.set("sourcename", "cc_res_rtype.json");
        file.set("businessobjecttype", "适用行业");
        SaveServiceHelper.save(new DynamicObject[]{content});

        Map<String, Object> params = new HashMap<>();
        params.put("billno", "CC5001");
        params.put("tabSelectType", "localtab");
        Forms.open("cc_mycontent", "form", params).invokeOperation("install");
        FormView load = Forms.top();
        assertEquals("cc_loadpackage", load.getFormId());
        assertTrue(server.received("downloadFile").isEmpty(), "a local package is not downloaded");
        assertEquals(9, InstallPackages.rows(load).size());
        assertEquals("适用行业", InstallPackages.rows(load).get(0).getString("businessobjecttype"));
        assertFalse(load.getVisible("btnscore"));
    }

    private static byte[] zip(Path dir) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bytes); Stream<Path> files = Files.list(dir)) {
            for (Path f : (Iterable<Path>) files.sorted()::iterator) {
                z.putNextEntry(new ZipEntry(f.getFileName().toString()));
                z.write(Files.readAllBytes(f));
                z.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
