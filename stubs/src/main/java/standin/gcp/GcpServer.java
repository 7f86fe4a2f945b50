// Stand-in for the remote content platform: the HTTP server (127.0.0.1) that checks the digest signature and answers each path.
package standin.gcp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.apache.commons.io.IOUtils;

/**
 * Replacement for the remote content platform. Every answer is the envelope {"errorCode":"0"|code, "message", "data"}.
 * Signed calls: GET with the query (appId, user, signatureNonce, usertype, accountId, timestamp, signature, k=v..., parameters=k1,k2)
 * signed as hex HMAC-SHA256(publicKey, "k1=v1&k2=v2" + timestamp + signatureNonce); POST with a JSON body and the headers
 * timestamp, signatureNonce, signature = hex HMAC-SHA256(publicKey, body + timestamp + signatureNonce). A missing or wrong
 * signature gets errorCode "401". GET /files/&lt;number&gt;.zip is unsigned and serves the package zip built from its folder.
 *
 * <pre>
 * Data folder:
 *   catalogue.json      {"packages": [package...], "classifications": {"adaindustry": [{"number","name"}], "domain": [...],
 *                        "classification": [...], "supportlang": [...], "country": [...]}}
 *     package:          {"contentId": 1001, "pkgNumber", "pkgName", "version", "pkgSummery",
 *                        "adaindustry": {"number","name"}, "domain": [{"number","name"}], "classification": {"number","name"},
 *                        "supportlang": [{"number","name"}], "country": [{"number","name"}],
 *                        "contentType": 1|2|4|8, "grade": "4.5", "evaquantity": "2", "installCount": 0,
 *                        "createTeam", "createorg", "authorName", "scene": [".."], "starryVersion": ["V6.0.0"], "backwards": true,
 *                        "supportlanguage": "zh_CN,en_US", "mappingVersion": false, "mappingLang": false,
 *                        "detailText": "&lt;p&gt;..&lt;/p&gt;", "lightDetail", "picList": [{"picurl","pic":"data:image/png;base64,.."}],
 *                        "releasedate": "2024-05-01", "createdate": "2024-04-20", "outLinkUrl",
 *                        "files": [{"fileName","businessObjectType","billName","dataencrypt"}]}
 *                       Any other key is passed through to getDetail. The detail shows adaindustry/classification as their name,
 *                       domain/supportlang/country as name lists, and files as packageInfoContent = "{\"files\":[...]}"
 *                       with dataencrypt as the text "true"/"false".
 *   packages/&lt;pkgNumber&gt;/   the package files (datapackage_configure.json and the sub-package files), zipped on download.
 *   funcs.json          optional {"&lt;funcId&gt;": {"enable": 0|1, "msg": ".."}}; a funcId not listed answers {"enable":1,"msg":""}.
 *   features.json       optional {"&lt;md5&gt;": {...}}; getFeatureList answers the object of the md5 sent, else {}.
 *   resource_config.json optional object answered by tmc config/resource (else {}).
 *   oper_content.json   optional array answered by cocopm operation/cloud/content (else []).
 * Changes (grades, install counts, browse counts, what was sent) live in memory only; the folder is not written.
 * </pre>
 */
public final class GcpServer {

    /** A refusal that becomes an error envelope. */
    static final class Refused extends RuntimeException {
        final String code;
        final int status;

        Refused(String code, String message) {
            this(code, message, 200);
        }

        Refused(String code, String message, int status) {
            super(message);
            this.code = code;
            this.status = status;
        }
    }

    private static final String COC = "/kapi/v2/coc/coc_pkgresource/";
    private final HttpServer http;
    private final ExecutorService pool;
    private final Path dataDir;
    private final String publicKey;
    private final GcpCatalogue catalogue;
    private final Map<String, List<JSONObject>> received = new ConcurrentHashMap<>();
    private final Map<String, Integer> browses = new ConcurrentHashMap<>();

    private GcpServer(int port, Path dataDir, String publicKey) throws IOException {
        this.dataDir = dataDir;
        this.publicKey = publicKey;
        this.catalogue = new GcpCatalogue(dataDir);
        this.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "gcp-standin");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    public static GcpServer start(int port, Path dataDir, String publicKey) {
        try {
            return new GcpServer(port, dataDir, publicKey);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Base url for the project's setting, e.g. http://127.0.0.1:8090 */
    public String url() {
        return "http://127.0.0.1:" + getPort();
    }

    /** The JSON the project reads from the system property gcp.env.config to reach this server. */
    public String envConfig(String appId, String userPhone) {
        JSONObject c = new JSONObject(true);
        c.put("url", url());
        c.put("appid", appId);
        c.put("publickey", publicKey);
        c.put("userphone", userPhone);
        return c.toJSONString();
    }

    /** What was sent to the paths ending with {@code path} (GET: the decoded query; POST: the body), in order. */
    public List<JSONObject> received(String path) {
        List<JSONObject> out = new ArrayList<>();
        for (Map.Entry<String, List<JSONObject>> e : received.entrySet()) {
            if (e.getKey().endsWith(path)) {
                synchronized (e.getValue()) {
                    out.addAll(e.getValue());
                }
            }
        }
        return out;
    }

    public int browseCount(String number) {
        return browses.getOrDefault(number, 0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            if ("GET".equals(ex.getRequestMethod()) && path.startsWith("/files/") && path.endsWith(".zip")) {
                String number = URLDecoder.decode(path.substring(7, path.length() - 4), "UTF-8");
                byte[] zip = catalogue.zip(number);
                keep("/files/", new JSONObject(Collections.singletonMap("number", number)));
                send(ex, zip == null ? 404 : 200, "application/zip", zip == null ? new byte[0] : zip);
                return;
            }
            JSONObject req;
            String refusal;
            if ("GET".equals(ex.getRequestMethod())) {
                Map<String, String> q = query(ex.getRequestURI().getRawQuery());
                refusal = checkGet(q);
                req = new JSONObject(new LinkedHashMap<String, Object>(q));
            } else {
                String body = new String(IOUtils.toByteArray(ex.getRequestBody()), StandardCharsets.UTF_8);
                refusal = checkPost(ex.getRequestHeaders(), body);
                Object parsed = body.trim().isEmpty() ? null : JSON.parse(body, Feature.OrderedField);
                req = parsed instanceof JSONObject ? (JSONObject) parsed : new JSONObject(true);
            }
            keep(path, req);
            if (refusal != null) {
                answer(ex, 200, envelope("401", refusal, null));
                return;
            }
            Object data;
            try {
                data = route(path, req);
            } catch (Refused r) {
                answer(ex, r.status, envelope(r.code, r.getMessage(), null));
                return;
            }
            answer(ex, 200, envelope("0", "success", data));
        } catch (Exception e) {
            answer(ex, 500, envelope("500", String.valueOf(e), null));
        }
    }

    private Object route(String path, JSONObject r) throws IOException {
        switch (path) {
            case COC + "getPkgList/v3":
                return catalogue.list(r);
            case COC + "getDetail":
                return catalogue.detail(text(r, "pkgNum"), !"0".equals(text(r, "need_pic")));
            case COC + "getContentClassifi":
                return catalogue.classifications();
            case COC + "getPkgListByClassification":
                return catalogue.countByClassification(text(r, "classification"));
            case COC + "getPkgListByNumber":
                return catalogue.existing(r.get("number"));
            case COC + "downloadFile":
                catalogue.requireFolder(text(r, "number"));
                return new JSONObject(Collections.singletonMap("url", url() + "/files/" + text(r, "number") + ".zip"));
            case COC + "evaluation":
                catalogue.evaluate(text(r, "number"), r.get("score"));
                return null;
            case "/kapi/v2/coc/coc_pkgauthor/browseFileLog": {
                String number = text(r, "number");
                if (number.isEmpty()) {
                    throw new Refused("400", "number is required");
                }
                browses.merge(number, 1, Integer::sum);
                return null;
            }
            case COC + "savePkgLoadLog":
                catalogue.installed(text(r, "number"));
                return null;
            case "/kapi/v2/coc/client_func/obtain": {
                JSONObject funcs = (JSONObject) file("funcs.json", new JSONObject());
                JSONObject f = funcs.getJSONObject(text(r, "funcId"));
                if (f == null) {
                    f = new JSONObject(true);
                    f.put("enable", 1);
                    f.put("msg", "");
                }
                return f;
            }
            case "/kapi/v2/ppct/ppct_newfeature/getFeatureList": {
                JSONObject features = (JSONObject) file("features.json", new JSONObject());
                JSONObject f = features.getJSONObject(text(r, "md5"));
                return f == null ? new JSONObject() : f;
            }
            case "/kapi/v2/tmc/tmc_config/config/resource":
                return file("resource_config.json", new JSONObject());
            case "/kapi/v2/tmc/tmc_config/log/record":
            case "/kapi/v2/tmc/tmc_config/click/record":
                return null;
            case "/kapi/v2/cocopm/coc_pkgresource/operation/cloud/content":
                return file("oper_content.json", new JSONArray());
            default:
                throw new Refused("404", "no such path: " + path, 404);
        }
    }

    /** Reads an optional JSON file of the data folder on each call (so it can be edited while running). */
    private Object file(String name, Object otherwise) throws IOException {
        Path f = dataDir.resolve(name);
        if (!Files.isRegularFile(f)) {
            return otherwise;
        }
        Object v = JSON.parse(new String(Files.readAllBytes(f), StandardCharsets.UTF_8), Feature.OrderedField);
        return v == null ? otherwise : v;
    }

    private String checkGet(Map<String, String> q) {
        String signature = q.get("signature");
        if (signature == null || signature.isEmpty()) {
            return "signature check failed: no signature sent";
        }
        StringBuilder content = new StringBuilder();
        String keys = q.get("parameters");
        if (keys != null && !keys.isEmpty()) {
            for (String k : keys.split(",")) {
                content.append(content.length() == 0 ? "" : "&").append(k).append('=').append(q.get(k));
            }
        }
        return verify(content.toString(), q.get("timestamp"), q.get("signatureNonce"), signature);
    }

    private String checkPost(Headers h, String body) {
        String signature = h.getFirst("signature");
        if (signature == null || signature.isEmpty()) {
            return "signature check failed: no signature sent";
        }
        return verify(body, h.getFirst("timestamp"), h.getFirst("signatureNonce"), signature);
    }

    private String verify(String content, String timestamp, String nonce, String signature) {
        if (timestamp == null || nonce == null) {
            return "signature check failed: timestamp or signatureNonce missing";
        }
        String expected = hmacSha256(content + timestamp + nonce, publicKey);
        return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), signature.getBytes(StandardCharsets.UTF_8))
                ? null : "signature check failed: wrong signature";
    }

    static String hmacSha256(String data, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder sb = new StringBuilder();
            for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) {
            return q;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return q;
    }

    /** A request value as text; absent, null and the text "null" read as "". */
    static String text(JSONObject r, String key) {
        Object v = r.get(key);
        return v == null || "null".equals(String.valueOf(v)) ? "" : String.valueOf(v).trim();
    }

    private void keep(String path, JSONObject req) {
        List<JSONObject> list = received.computeIfAbsent(path, k -> Collections.synchronizedList(new ArrayList<>()));
        list.add(req);
    }

    private static JSONObject envelope(String code, String message, Object data) {
        JSONObject e = new JSONObject(true);
        e.put("errorCode", code);
        e.put("message", message);
        e.put("data", data);
        return e;
    }

    private static void answer(HttpExchange ex, int status, JSONObject body) throws IOException {
        send(ex, status, "application/json;charset=UTF-8",
                JSON.toJSONString(body, SerializerFeature.WriteMapNullValue).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** {@code <dataDir> [port] [publicKey]}: runs the server alone and prints the setting the project needs. */
    public static void main(String[] args) {
        if (args.length < 1) {
            System.err.println("usage: GcpServer <dataDir> [port (0 = free)] [publicKey]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        String key = args.length > 2 ? args[2] : "standin-key";
        GcpServer s = start(port, Paths.get(args[0]), key);
        System.out.println("content platform stand-in on " + s.url());
        System.out.println("-Dgcp.env.config='" + s.envConfig("cc", "standin") + "'");
    }
}
