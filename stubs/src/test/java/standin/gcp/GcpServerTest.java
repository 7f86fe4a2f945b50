// Stand-in for the remote content platform: test of the signature check and signed calls, signed as the project signs them.
package standin.gcp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipInputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GcpServerTest {
    private static final String KEY = "test-key";
    private static final String COC = "/kapi/v2/coc/coc_pkgresource/";
    private static GcpServer server;

    @BeforeAll
    static void start() throws Exception {
        server = GcpServer.start(0, Paths.get(GcpServerTest.class.getResource("/gcp/catalogue.json").toURI()).getParent(), KEY);
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void refusesMissingOrWrongSignature() throws Exception {
        JSONObject unsigned = JSON.parseObject(new String(call("POST", COC + "downloadFile", "{\"number\":\"CP0001\"}", null), StandardCharsets.UTF_8));
        assertEquals("401", unsigned.getString("errorCode"));
        assertTrue(unsigned.getString("message").contains("signature"));
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("pkgNum", "CP0001");
        JSONObject wrong = get(COC + "getDetail", p, "other-key");
        assertEquals("401", wrong.getString("errorCode"));
    }

    @Test
    void answersSignedCalls() throws Exception {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("pageIndex", 0);
        p.put("pageSize", 2);
        p.put("isCount", false);
        p.put("search", "模板");
        p.put("collectFilter", null);
        p.put("contentType", 15);
        JSONObject list = get(COC + "getPkgList/v3", p, KEY);
        assertEquals("0", list.getString("errorCode"), list.getString("message"));
        JSONObject page = list.getJSONArray("data").getJSONObject(0);
        assertEquals(1, page.getIntValue("totalCount"));
        assertEquals("CP0002", page.getJSONArray("data").getJSONObject(0).getString("pkgNumber"));

        JSONObject score = post(COC + "evaluation", "{\"number\":\"CP0002\",\"score\":1}");
        assertEquals("0", score.getString("errorCode"), score.getString("message"));
        assertEquals("3.0", server.pkg("CP0002").getString("grade"));

        JSONObject download = post(COC + "downloadFile", "{\"number\":\"CP0001\",\"base\":{\"lang\":\"zh_CN\"}}");
        String url = download.getJSONObject("data").getString("url");
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(call("GET", url.substring(server.url().length()), null, null)))) {
            assertEquals("cc_res_country.json", zip.getNextEntry().getName());
            assertEquals("datapackage_configure.json", zip.getNextEntry().getName());
        }
    }

    /** GET signed as GcpDigestApiBuilder.doGetDigest does. */
    private static JSONObject get(String path, Map<String, Object> params, String key) throws Exception {
        String ts = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        String nonce = UUID.randomUUID().toString();
        StringBuilder raw = new StringBuilder(), enc = new StringBuilder(), keys = new StringBuilder();
        for (Map.Entry<String, Object> e : params.entrySet()) {
            raw.append(raw.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
            enc.append('&').append(e.getKey()).append('=').append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
            keys.append(keys.length() == 0 ? "" : ",").append(e.getKey());
        }
        String q = "?appId=cc&user=u&signatureNonce=" + nonce + "&usertype=Mobile&accountId=&timestamp=" + URLEncoder.encode(ts, "UTF-8")
                + "&signature=" + GcpServer.hmacSha256(raw + ts + nonce, key) + enc + "&parameters=" + keys;
        return JSON.parseObject(new String(call("GET", path + q, null, null), StandardCharsets.UTF_8));
    }

    /** POST signed as GcpDigestApiBuilder.doPostDigest does. */
    private static JSONObject post(String path, String body) throws Exception {
        Map<String, String> h = new LinkedHashMap<>();
        h.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        h.put("signatureNonce", UUID.randomUUID().toString());
        h.put("signature", GcpServer.hmacSha256(body + h.get("timestamp") + h.get("signatureNonce"), KEY));
        return JSON.parseObject(new String(call("POST", path, body, h), StandardCharsets.UTF_8));
    }

    private static byte[] call(String method, String pathAndQuery, String body, Map<String, String> headers) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + pathAndQuery).openConnection();
        c.setRequestMethod(method);
        if (headers != null) {
            headers.forEach(c::setRequestProperty);
        }
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        return GcpServer.readAll(c.getInputStream());
    }
}
