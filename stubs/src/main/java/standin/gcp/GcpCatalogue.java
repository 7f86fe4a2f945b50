// Stand-in for the remote content platform: the content catalogue (packages, classifications, package folders) and its queries.
package standin.gcp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static standin.gcp.GcpServer.text;

/** The data folder's catalogue.json and packages/ folder (format in {@link GcpServer}); mutations stay in memory. */
final class GcpCatalogue {
    static final String[] KINDS = {"adaindustry", "domain", "classification", "supportlang", "country"};
    private final Path packagesDir;
    private final List<JSONObject> packages = new ArrayList<>();
    private final JSONObject classifications;

    GcpCatalogue(Path dataDir) throws IOException {
        packagesDir = dataDir.resolve("packages");
        JSONObject cat = JSON.parseObject(new String(Files.readAllBytes(dataDir.resolve("catalogue.json")),
                StandardCharsets.UTF_8), Feature.OrderedField);
        JSONArray list = cat.getJSONArray("packages");
        for (int i = 0; list != null && i < list.size(); i++) {
            packages.add(list.getJSONObject(i));
        }
        JSONObject cls = cat.getJSONObject("classifications");
        classifications = new JSONObject(true);
        for (String kind : KINDS) {
            JSONArray a = cls == null ? null : cls.getJSONArray(kind);
            classifications.put(kind, a == null ? new JSONArray() : a);
        }
    }

    synchronized JSONObject find(String number) {
        for (JSONObject p : packages) {
            if (number != null && number.equals(p.getString("pkgNumber"))) {
                return p;
            }
        }
        return null;
    }

    private JSONObject require(String number) {
        JSONObject p = find(number);
        if (p == null) {
            throw new GcpServer.Refused("404", "content package " + number + " does not exist or was removed");
        }
        return p;
    }

    /** getPkgList/v3: [{totalCount}] when isCount, else [{totalCount, data: [rows of the page]}]; pageIndex counts from 0. */
    synchronized JSONArray list(JSONObject r) {
        List<JSONObject> hits = packages.stream().filter(p -> matches(p, r)).collect(Collectors.toList());
        JSONObject page = new JSONObject(true);
        page.put("totalCount", hits.size());
        if (!"true".equalsIgnoreCase(text(r, "isCount"))) {
            int size = Math.max(1, number(text(r, "pageSize"), 20));
            int from = Math.max(0, number(text(r, "pageIndex"), 0)) * size;
            JSONArray rows = new JSONArray();
            for (int i = from; i < Math.min(hits.size(), from + size); i++) {
                rows.add(row(hits.get(i)));
            }
            page.put("data", rows);
        }
        return new JSONArray(Collections.singletonList(page));
    }

    private boolean matches(JSONObject p, JSONObject r) {
        for (String kind : KINDS) {
            String wanted = text(r, kind);
            if (!wanted.isEmpty() && Collections.disjoint(parts(p.get(kind), "number"), Arrays.asList(wanted.split("[\\[\\],\\s\"]+")))) {
                return false;
            }
        }
        String search = text(r, "search").toLowerCase(Locale.ROOT);
        if (!search.isEmpty() && Stream.of("pkgName", "pkgNumber", "pkgSummery")
                .noneMatch(k -> p.getString(k) != null && p.getString(k).toLowerCase(Locale.ROOT).contains(search))) {
            return false;
        }
        String collect = text(r, "collectFilter");
        if (!collect.isEmpty() && !JSON.parseArray(collect).contains(p.getString("pkgNumber"))) {
            return false;
        }
        int mask = number(text(r, "contentType"), 0);
        if (mask != 0 && p.get("contentType") != null && (mask & p.getIntValue("contentType")) == 0) {
            return false;
        }
        return GcpSchemeFilter.matches(p, text(r, "schemeFilter"));
    }

    /** A list row in the shape the list page reads (ContentInfoModel). */
    private JSONObject row(JSONObject p) {
        JSONObject row = new JSONObject(true);
        row.put("contentId", p.containsKey("contentId") ? p.get("contentId") : packages.indexOf(p) + 1);
        for (String k : new String[]{"pkgName", "pkgNumber", "pkgSummery", "grade", "version", "contentType", "installCount", "createTeam"}) {
            row.put(k, p.get(k));
        }
        row.put("adaindustry", first(parts(p.get("adaindustry"), "name")));
        row.put("domain", parts(p.get("domain"), "name"));
        row.put("classification", first(parts(p.get("classification"), "name")));
        return row;
    }

    /** getDetail: the package as ContentDetailModel reads it; pictures left out when pics is false. */
    synchronized JSONObject detail(String number, boolean pics) {
        JSONObject d = (JSONObject) require(number).clone();
        JSONObject info = new JSONObject(true);
        JSONArray files = new JSONArray();
        for (Object f : d.containsKey("files") ? (List<?>) d.remove("files") : new JSONArray()) {
            JSONObject file = (JSONObject) ((JSONObject) f).clone();
            file.put("dataencrypt", String.valueOf(file.getBooleanValue("dataencrypt"))); // text, as the project reads it (Map<String,String>)
            files.add(file);
        }
        info.put("files", files);
        d.put("packageInfoContent", info.toJSONString());
        d.put("adaindustry", first(parts(d.get("adaindustry"), "name")));
        d.put("classification", first(parts(d.get("classification"), "name")));
        for (String kind : new String[]{"domain", "supportlang", "country"}) {
            d.put(kind, parts(d.get(kind), "name"));
        }
        if (!pics) {
            d.remove("picList");
        }
        return d;
    }

    JSONObject classifications() {
        return classifications;
    }

    /** getPkgListByClassification: {classification number: package count}, for one number when given. */
    synchronized Map<String, Integer> countByClassification(String only) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Object c : classifications.getJSONArray("classification")) {
            counts.put(((JSONObject) c).getString("number"), 0);
        }
        for (JSONObject p : packages) {
            for (String n : parts(p.get("classification"), "number")) {
                counts.merge(n, 1, Integer::sum);
            }
        }
        if (!only.isEmpty()) {
            return Collections.singletonMap(only, counts.getOrDefault(only, 0));
        }
        return counts;
    }

    /** getPkgListByNumber: the numbers of the JSON array text (or array) that exist. */
    synchronized List<String> existing(Object numbers) {
        JSONArray wanted = numbers instanceof JSONArray ? (JSONArray) numbers
                : numbers == null || String.valueOf(numbers).trim().isEmpty() ? new JSONArray() : JSON.parseArray(String.valueOf(numbers));
        List<String> out = new ArrayList<>();
        for (Object n : wanted) {
            if (find(String.valueOf(n)) != null && !out.contains(String.valueOf(n))) {
                out.add(String.valueOf(n));
            }
        }
        return out;
    }

    /** evaluation: score 1..5; the grade becomes the average over evaquantity earlier scores and this one. */
    synchronized void evaluate(String number, Object score) {
        int s;
        try {
            s = Integer.parseInt(String.valueOf(score).trim());
        } catch (NumberFormatException e) {
            throw new GcpServer.Refused("400", "score must be a whole number from 1 to 5, got " + score);
        }
        if (s < 1 || s > 5) {
            throw new GcpServer.Refused("400", "score must be from 1 to 5, got " + s);
        }
        JSONObject p = require(number);
        int n = number(p.getString("evaquantity"), 0);
        double grade = n == 0 || p.getString("grade") == null ? 0 : Double.parseDouble(p.getString("grade"));
        p.put("grade", String.format(Locale.ROOT, "%.1f", (grade * n + s) / (n + 1)));
        p.put("evaquantity", String.valueOf(n + 1));
    }

    /** savePkgLoadLog: one more install of a known package. */
    synchronized void installed(String number) {
        JSONObject p = find(number);
        if (p != null) {
            p.put("installCount", p.getIntValue("installCount") + 1);
        }
    }

    private Path folder(String number) {
        require(number);
        Path dir = packagesDir.resolve(number).normalize();
        if (!dir.startsWith(packagesDir.normalize()) || !Files.isDirectory(dir)) {
            throw new GcpServer.Refused("404", "content package " + number + " has no files");
        }
        return dir;
    }

    void requireFolder(String number) {
        folder(number);
    }

    /** The zip of packages/&lt;number&gt;/ (its files at the top level), or null for an unknown package. */
    byte[] zip(String number) throws IOException {
        Path dir;
        try {
            dir = folder(number);
        } catch (GcpServer.Refused e) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes, StandardCharsets.UTF_8);
             Stream<Path> files = Files.walk(dir)) {
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                zip.putNextEntry(new ZipEntry(dir.relativize(f).toString().replace('\\', '/')));
                zip.write(Files.readAllBytes(f));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** The numbers or names of a classification value: {number,name}, a list of them, or plain text. */
    static List<String> parts(Object v, String key) {
        List<String> out = new ArrayList<>();
        if (v instanceof JSONObject) {
            out.add(((JSONObject) v).getString(key));
        } else if (v instanceof List) {
            for (Object o : (List<?>) v) {
                out.addAll(parts(o, key));
            }
        } else if (v != null) {
            out.add(String.valueOf(v));
        }
        return out;
    }

    private static String first(List<String> l) {
        return l.isEmpty() ? "" : l.get(0);
    }

    private static int number(String s, int otherwise) {
        try {
            return s.isEmpty() ? otherwise : (int) Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }
}
