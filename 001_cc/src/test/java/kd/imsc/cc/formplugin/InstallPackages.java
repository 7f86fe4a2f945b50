/*
 * Prepares the package folder that the install tests serve and drives the install forms the way a
 * user would. start runs prepare on a new temp folder and keeps that folder in a static field,
 * which openLocalLoadForm reads, so start must run before it. reset clears the static runtime and
 * repoints gcp.env.config at the server. openLoadForm or openLocalLoadForm then reaches the load
 * form, and install carries the selection through confirms and the scheduled job. Each step
 * asserts which form is on top before returning it.
 */
package kd.imsc.cc.formplugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.files.FileStore;
import kd.bos.form.control.ProgressBar;
import standin.form.FormView;
import standin.form.Forms;
import standin.schedule.Scheduler;
import standin.gcp.GcpServer;
import standin.perm.Permissions;
import standin.store.Store;

/**
 * Test input for the install tests: copies src/test/resources/install/gcp to a folder, turning each folder "x.zip" into
 * a zip, each "x.xlsx.json" (rows of cells) into the workbook x.xlsx, and filling the empty md5 values of every
 * datapackage_configure.json with the files' real md5. main(dir) prepares a folder for the console's gcp command.
 */
public final class InstallPackages {
    /**
     * Set by start and read by dir and openLocalLoadForm. It is null until start has run.
     */
    private static Path dir;

    private InstallPackages() {
    }

    /**
     * Takes the target folder as the only argument and prints the prepared path.
     */
    public static void main(String[] args) throws Exception {
        System.out.println(prepare(Paths.get(args[0])));
    }

    public static Path prepare(Path target) throws IOException, URISyntaxException {
        Path source = Paths.get(InstallPackages.class.getResource("/install/gcp").toURI());
        // First pass: every regular file except those directly inside a folder named *.zip, which
        // the second pass packs.
        try (Stream<Path> all = Files.walk(source)) {
            for (Path f : all.filter(Files::isRegularFile).collect(Collectors.toList())) {
                Path rel = source.relativize(f);
                Path out = target.resolve(rel.toString());
                if (f.getParent().getFileName().toString().endsWith(".zip")) {
                    continue;
                }
                // Parent folders are created first, so the copy or the workbook write never meets
                // a missing directory.
                Files.createDirectories(out.getParent());
                // A spec a.xlsx.json becomes a.xlsx at the same relative place, and the .json
                // itself is not copied.
                if (f.toString().endsWith(".xlsx.json")) {
                    writeXlsx(f, target.resolve(rel.toString().replace(".xlsx.json", ".xlsx")));
                } else {
                    // REPLACE_EXISTING lets prepare run again over a folder it already filled.
                    Files.copy(f, out, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // Second pass: each folder whose name ends in .zip becomes a zip file with that same
        // relative name, e.g. the folder packages/x.zip becomes the file packages/x.zip.
        try (Stream<Path> dirs = Files.walk(source)) {
            for (Path d : dirs.filter(p -> Files.isDirectory(p) && p.getFileName().toString().endsWith(".zip")).collect(Collectors.toList())) {
                zip(d, target.resolve(source.relativize(d).toString()));
            }
        }
        // Third pass over the target, run after the xlsx and zip files exist, so each md5 covers
        // the generated bytes rather than the specs.
        try (Stream<Path> cfgs = Files.walk(target)) {
            for (Path cfg : cfgs.filter(p -> p.getFileName().toString().equals("datapackage_configure.json")).collect(Collectors.toList())) {
                // OrderedField keeps the key order, so the rewritten file lists its keys as the
                // source did.
                JSONObject c = JSON.parseObject(new String(Files.readAllBytes(cfg), StandardCharsets.UTF_8), Feature.OrderedField);
                for (String key : c.keySet()) {
                    // Only keys whose value is an empty string are filled. Each key names a file
                    // beside the config, and a missing file makes readAllBytes throw
                    // NoSuchFileException.
                    if ("".equals(c.get(key))) {
                        c.put(key, DigestUtils.md5Hex(Files.readAllBytes(cfg.getParent().resolve(key))));
                    }
                }
                // The file is rewritten pretty-printed even when no value changed.
                Files.write(cfg, JSON.toJSONString(c, SerializerFeature.PrettyFormat).getBytes(StandardCharsets.UTF_8));
            }
        }
        return target;
    }

    /** Starts the content platform replacement on a fresh copy of the test packages. */
    public static GcpServer start() throws Exception {
        // Each call prepares a fresh copy in a new temp folder and replaces the folder that dir
        // points at.
        dir = prepare(Files.createTempDirectory("cc-install-"));
        return GcpServer.start(0, dir, "test-key");
    }

    /** The data folder of the last server started. */
    public static Path dir() {
        return dir;
    }

    /** Resets the static runtime and points the code at the server. */
    public static void reset(GcpServer server) {
        // Resets each static registry in turn. gcp.env.config is set last, so the code under test
        // targets this server.
        standin.sql.Sql.reset();
        Store.reset();
        Forms.reset();
        Permissions.reset();
        standin.service.Workflows.reset();
        standin.service.BotpRules.reset();
        standin.service.PrintTemplates.reset();
        standin.service.VchTemplates.reset();
        standin.service.PacketImports.reset();
        System.setProperty("gcp.env.config", server.envConfig("cc", "standin"));
    }

    /** Opens the detail page of a package and runs its install operation; answers the load form. */
    public static FormView openLoadForm(String number) {
        // Opens the detail page with billno as a parameter and expects its install operation to
        // leave cc_loadpackage on top. Any other form fails the assertion.
        Forms.open("cc_resourcenew", null, Collections.singletonMap("billno", number)).invokeOperation("install");
        FormView load = Forms.top();
        assertEquals("cc_loadpackage", load.getFormId());
        return load;
    }

    /**
     * Opens the load form of a package kept locally: a cc_mycontent whose attachment is the package zip (my content, local
     * tab). Its install runs without the online checks and the function switch, which answers from the micro-service
     * module (002_cc) that this module's tests cannot reach.
     */
    public static FormView openLocalLoadForm(String number) throws IOException {
        // The folder packages/<number> is zipped flat, with its top-level files sorted by name and
        // each entry named by file name only.
        Path pkg = dir.resolve("packages").resolve(number);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bytes); Stream<Path> files = Files.list(pkg)) {
            for (Path f : files.sorted().collect(Collectors.toList())) {
                z.putNextEntry(new ZipEntry(f.getFileName().toString()));
                z.write(Files.readAllBytes(f));
                z.closeEntry();
            }
        }
        // The zip is put in the attachment file store under /cc/local/<number>.zip, and a
        // bd_attachment record points at that path.
        String path = "/cc/local/" + number + ".zip";
        FileStore.put("attachment", path, bytes.toByteArray());
        DynamicObject att = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
        att.set("name", number + ".zip");
        att.set("url", path);
        SaveServiceHelper.save(new DynamicObject[]{att});
        DynamicObject content = BusinessDataServiceHelper.newDynamicObject("cc_mycontent");
        content.set("billno", number);
        content.set("name", "本地" + number);
        content.set("version", "1.0");
        // The attachment goes into the resourcefile entry. resource_entry gets one row per
        // subdatapacket item of the package config, holding its file name and config item name.
        content.getDynamicObjectCollection("resourcefile").addNew().set("fbasedataid", att);
        JSONObject cfg = JSON.parseObject(new String(Files.readAllBytes(pkg.resolve("datapackage_configure.json")), StandardCharsets.UTF_8));
        for (Object o : cfg.getJSONArray("subdatapacket")) {
            DynamicObject file = content.getDynamicObjectCollection("resource_entry").addNew();
            file.set("sourcename", ((JSONObject) o).getString("filename"));
            file.set("businessobjecttype", ((JSONObject) o).getString("configitemname"));
        }
        SaveServiceHelper.save(new DynamicObject[]{content});
        Map<String, Object> params = new HashMap<>();
        params.put("billno", number);
        params.put("tabSelectType", "localtab");
        // billno and localtab make cc_mycontent open this package on its local tab before install
        // runs.
        Forms.open("cc_mycontent", "form", params).invokeOperation("install");
        FormView load = Forms.top();
        assertEquals("cc_loadpackage", load.getFormId());
        return load;
    }

    /** Installs the selected rows: btninstall, Yes to every confirm, the job run to its end; answers the progress form. */
    public static FormView install(FormView load) {
        load.invokeOperation("btninstall");
        // Answers Yes for as long as a confirm is pending, so any number of confirm dialogs is
        // handled.
        while (load.getConfirm() != null) {
            load.answer(true);
        }
        FormView progress = Forms.top();
        // On any other form, the failure message lists all queued messages to show why the install
        // stopped.
        assertEquals("cc_installprogress", progress.getFormId(), () -> String.join("\n", Forms.drain()));
        ProgressBar bar = progress.getControl("progressbar");
        // Ticks once, waits up to 60,000 ms for every scheduled job, then ticks again so the
        // progress form updates after the jobs end. A timeout fails the test.
        bar.tick();
        assertTrue(Scheduler.awaitAll(60_000));
        bar.tick();
        return progress;
    }

    /**
     * Returns the text of a Label control, looked up by key.
     */
    public static String label(FormView view, String key) {
        return ((kd.bos.form.control.Label) view.getControl(key)).getText();
    }

    /** The rows of the load form's grid. */
    public static DynamicObjectCollection rows(FormView load) {
        // Each row is one file of the package, carrying fields such as checkresult and
        // installlogid.
        return load.getModel().getEntryEntity("entryentity");
    }

    /**
     * Spec format: a JSON array of rows, each an array of cells. Every cell is written as its
     * String.valueOf text into Sheet1 at the same row and column index, so numbers become text
     * cells.
     */
    private static void writeXlsx(Path spec, Path out) throws IOException {
        JSONArray rows = JSON.parseArray(new String(Files.readAllBytes(spec), StandardCharsets.UTF_8));
        try (XSSFWorkbook wb = new XSSFWorkbook(); OutputStream os = Files.newOutputStream(out)) {
            XSSFSheet sheet = wb.createSheet("Sheet1");
            for (int r = 0; r < rows.size(); r++) {
                XSSFRow row = sheet.createRow(r);
                List<Object> cells = rows.getJSONArray(r);
                for (int c = 0; c < cells.size(); c++) {
                    row.createCell(c).setCellValue(String.valueOf(cells.get(c)));
                }
            }
            wb.write(os);
        }
    }

    /**
     * Builds the archive in memory with files sorted by name and writes it once complete. An
     * .xlsx.json entry is renamed to .xlsx and filled with a workbook generated through a temp
     * file.
     */
    private static void zip(Path dir, Path out) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bytes); Stream<Path> files = Files.list(dir)) {
            for (Path f : files.sorted().collect(Collectors.toList())) {
                String name = f.getFileName().toString();
                z.putNextEntry(new ZipEntry(name.replace(".xlsx.json", ".xlsx")));
                if (name.endsWith(".xlsx.json")) {
                    Path xlsx = Files.createTempFile("cc-", ".xlsx");
                    writeXlsx(f, xlsx);
                    z.write(Files.readAllBytes(xlsx));
                } else {
                    z.write(Files.readAllBytes(f));
                }
                z.closeEntry();
            }
        }
        // Parent folders are created because the first pass never made them for a folder that
        // holds only zip folders.
        Files.createDirectories(out.getParent());
        Files.write(out, bytes.toByteArray());
    }
}
