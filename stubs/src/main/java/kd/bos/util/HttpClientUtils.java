// Stand-in for the host platform's kd.bos.util.HttpClientUtils: a plain JDK HTTP POST of a JSON body.
package kd.bos.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import org.apache.commons.io.IOUtils;

public final class HttpClientUtils {
    private HttpClientUtils() {
    }

    /** POSTs {@code body} as JSON and returns the response text; a non-2xx status throws IOException. */
    public static String postAppJson(String url, Map<String, String> header, Map<String, Object> body) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try {
            con.setRequestMethod("POST");
            con.setConnectTimeout(10000);
            con.setReadTimeout(60000);
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            if (header != null) {
                for (Map.Entry<String, String> e : header.entrySet()) {
                    con.setRequestProperty(e.getKey(), e.getValue());
                }
            }
            try (OutputStream out = con.getOutputStream()) {
                out.write(JSON.toJSONString(body).getBytes(StandardCharsets.UTF_8));
            }
            int code = con.getResponseCode();
            InputStream in = code >= 200 && code < 300 ? con.getInputStream() : con.getErrorStream();
            byte[] bytes = new byte[0];
            if (in != null) {
                try (InputStream is = in) {
                    bytes = IOUtils.toByteArray(is);
                }
            }
            String text = new String(bytes, StandardCharsets.UTF_8);
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " from " + url + ": " + text);
            }
            return text;
        } finally {
            con.disconnect();
        }
    }
}
