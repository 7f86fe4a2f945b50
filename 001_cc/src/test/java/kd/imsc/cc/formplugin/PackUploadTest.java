/*
 * Tests uploading a local package. pkg builds the outer zip in memory from test resources, holding
 * the issue JSON and an inner data zip. upload saves that zip in the temp file cache, hands it to
 * the attachment panel and runs import. On success the form closes with return data "success", and
 * the content, its scene, the stored zip and the cover image exist. A repeated number is refused,
 * and so is a data zip without its configure file; the form then stays open.
 */
package kd.imsc.cc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imsc.cc.common.utils.PackUploadUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.files.FileStore;
import standin.form.FormView;
import standin.form.Forms;
import standin.store.Store;

/** Upload of a local content package (cc_packageupload): the zip becomes a saved cc_mycontent with its attachment. */
class PackUploadTest {

    /**
     * Where an accepted upload stores the inner data zip; checked to exist after success and to be
     * absent after a refusal.
     */
    private static final String UPLOADED_ZIP = PackUploadUtils.getUploadPrefixPath() + "/cc_mycontent/CP9001/CP9001.zip";

    @BeforeEach
    void reset() {
        Store.reset();
        Forms.reset();
    }

    /** The package: coc_resourceissue.json and the data zip CP9001.zip (datapackage_configure.json and a sub-package file). */
    private static byte[] pkg(boolean withAppVision, boolean withConfigure) throws Exception {
        // Resources come from the upload folder on the test classpath; the inner zip is built
        // first because its bytes become an entry of the outer one.
        Path dir = Paths.get(PackUploadTest.class.getResource("/upload").toURI());
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(data)) {
            // Without withConfigure only the sub-package file goes in, a package the upload
            // refuses.
            for (String f : withConfigure ? new String[]{"datapackage_configure.json", "cc_res_country.json"} : new String[]{"cc_res_country.json"}) add(z, f, Files.readAllBytes(dir.resolve("CP9001").resolve(f)));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            JSONObject issue = JSON.parseObject(new String(Files.readAllBytes(dir.resolve("coc_resourceissue.json")), StandardCharsets.UTF_8));
            // Dropping appvision checks that a missing key is stored as an empty string.
            if (!withAppVision) {
                issue.remove("appvision");
            }
            add(z, "coc_resourceissue.json", issue.toJSONString().getBytes(StandardCharsets.UTF_8));
            add(z, "CP9001.zip", data.toByteArray());
        }
        return out.toByteArray();
    }

    /**
     * Writes one whole entry; closeEntry must run before the next putNextEntry on the same stream.
     */
    private static void add(ZipOutputStream z, String name, byte[] bytes) throws IOException {
        z.putNextEntry(new ZipEntry(name));
        z.write(bytes);
        z.closeEntry();
    }

    private static FormView upload(boolean withAppVision) throws Exception {
        return upload(withAppVision, true);
    }

    private static FormView upload(boolean withAppVision, boolean withConfigure) throws Exception {
        FormView form = Forms.open("cc_packageupload", null, null);
        byte[] bytes = pkg(withAppVision, withConfigure);
        Map<String, Object> att = new HashMap<>();
        att.put("name", "本地包.zip");
        // The zip goes into the temp file cache with a timeout of 600, and the panel receives its
        // full URL, as for a browser upload.
        att.put("url", CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl("本地包.zip", new ByteArrayInputStream(bytes), 600));
        ((AttachmentPanel) form.getControl("attachmentpanelap")).upload(att);
        // import either closes the form with "success" or shows a message and leaves it open.
        form.invokeOperation("import");
        return form;
    }

    @Test
    void packageBecomesContentAndSameNumberIsRefused() throws Exception {
        FormView form = upload(true);
        assertTrue(form.isClosed());
        assertEquals("success", form.getReturnData());
        DynamicObject content = BusinessDataServiceHelper.loadSingle("cc_mycontent", new QFilter("billno", "=", "CP9001").toArray());
        // The content name is the attachment name without its .zip extension.
        assertEquals("本地包", content.getString("name"));
        assertEquals("localtab", content.getString("tabtype"));
        assertEquals("制造业", content.getString("rtype.name"));
        assertNotNull(content.getDynamicObjectCollection("resourcefile").get(0).getDynamicObject("fbasedataid").getString("url"));
        DynamicObject row = content.getDynamicObjectCollection("resource_entry").get(0);
        // The sub-package row's file, object type and entity are joined with "/" so one assertion
        // checks all three.
        assertEquals("cc_res_country.json/国家地区/cc_res_country",
                row.getString("sourcename") + "/" + row.getString("businessobjecttype") + "/" + row.getString("billname"));
        assertTrue(QueryServiceHelper.exists("cc_scene", new QFilter("number", "=", "CJ01").toArray()));
        assertTrue(FileStore.exists(FileStore.ATTACHMENT, UPLOADED_ZIP));
        String picture = content.getString("pict1");
        assertTrue(picture.endsWith("/cover.png") && FileStore.exists(FileStore.IMAGE, picture), picture);

        Forms.drain();
        // A second upload of the same CP9001 is refused: the form stays open and only one content
        // exists.
        form = upload(true);
        assertFalse(form.isClosed());
        assertTrue(Forms.drain().contains("[cc_packageupload] message: 上传时出现异常。目标环境已经存在已审核的相同编码的传输包，不允许修改。"));
        assertEquals(1, QueryServiceHelper.query("cc_mycontent", "id", null).size());
    }

    @Test
    void refusedUploadRemovesItsFiles() throws Exception {
        // Without the configure file the import is refused, and neither a content nor the stored
        // zip is left behind.
        assertFalse(upload(true, false).isClosed());
        assertTrue(QueryServiceHelper.query("cc_mycontent", "id", null).isEmpty());
        assertFalse(FileStore.exists(FileStore.ATTACHMENT, UPLOADED_ZIP));
    }

    @Test
    void packageWithoutAppVisionUploads() throws Exception {
        assertEquals("success", upload(false).getReturnData());
        assertEquals("", BusinessDataServiceHelper.loadSingle("cc_mycontent", new QFilter("billno", "=", "CP9001").toArray()).getString("appvision"));
    }
}
