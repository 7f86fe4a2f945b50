/*
 * Synchronous HTTP GET and JSON POST calls over OkHttp that return the response body as a string.
 * Every call builds its own client with the given timeouts in seconds, sends the request, logs the
 * URL and status code, and throws IOException for any non-2xx status. The short overloads supply
 * defaults of 3 s to connect and 60 s to read and write.
 */
package kd.imsc.cc.common.utils;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import okhttp3.ConnectionPool;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpUtils {


    // 日志
    private final static Log logger = LogFactory.getLog(OkHttpUtils.class);

    /*默认的超时时间*/
    private static final int CONNECTION_TIMEOUT = 3;
    private static final int READ_TIMEOUT = 60;
    private static final int WRITE_TIMEOUT = 60;

    public static String getRequest(String url) throws IOException {
        return getRequest(url, CONNECTION_TIMEOUT, READ_TIMEOUT, WRITE_TIMEOUT);
    }

    public static String getRequest(String url, int connectTime, int readTime, int writeTime) throws IOException {
        OkHttpClient client = createOkHttpClient(connectTime, readTime, writeTime);
        Request request = new Request.Builder().get().url(url).build();
        // The response is closed by try-with-resources, so the body has to be read into a string
        // before the block ends.
        try (Response response = client.newCall(request).execute()) {
            logger.info("url {} response code {}", url, response.code());
            if (response.isSuccessful()) {
                return Objects.requireNonNull(response.body()).string();
            } else {
                // The status code is appended directly to the text, e.g. "response is
                // unSuccessful404".
                throw new IOException("response is unSuccessful" + response.code());
            }
        }
    }

    /**
     * post json方式请求数据
     *
     * @param url      url
     * @param header   header
     * @param jsonBody jsonBody
     * @return 响应
     * @throws IOException 异常
     */
    public static String postJsonRequest(String url, Map<String, String> header, String jsonBody) throws IOException {
        return postJsonRequest(url, header, jsonBody, CONNECTION_TIMEOUT, READ_TIMEOUT, WRITE_TIMEOUT);

    }

    /**
     * post json方式请求数据
     *
     * @param url url
     * @return 响应
     * @throws IOException 异常
     */
    public static String postJsonRequest(String url, Map<String, String> header, String jsonBody, int connectTime, int readTime, int writeTime) throws IOException {
        OkHttpClient client = createOkHttpClient(connectTime, readTime, writeTime);
        final MediaType json = null;
        // With no media type the body text is encoded as UTF-8; the JSON content type comes from
        // the explicit header added below instead.
        RequestBody body = RequestBody.create(jsonBody, json);
        Request.Builder builder = new Request.Builder();
        // Caller headers go in before Content-Type, and addHeader appends rather than replaces, so
        // a caller-supplied Content-Type would be sent alongside the JSON one.
        setHeaders(header, builder);
        Request request = builder.post(body).addHeader("Content-Type", "application/json").url(url).build();
        try (Response response = client.newCall(request).execute()) {
            if (response == null) {
                throw new IOException("response is null!");
            }
            logger.info("url {} response code {}", url, response.code());
            if (response.isSuccessful()) {
                return response.body().string();
            }
            throw new IOException("response is unSuccessful" + response.code());
        }
    }

    private static OkHttpClient createOkHttpClient(int connectTime, int readTime, int writeTime) {
        // A pool with zero idle connections and a one-nanosecond keep-alive keeps no connections
        // for later calls, and each call's client is discarded after use.
        return new OkHttpClient.Builder().connectTimeout(connectTime, TimeUnit.SECONDS)
                .readTimeout(readTime, TimeUnit.SECONDS)
                .writeTimeout(writeTime, TimeUnit.SECONDS)
                .connectionPool(new ConnectionPool(0, 1L, TimeUnit.NANOSECONDS))
                .build();
    }

    private static void setHeaders(Map<String, String> headerMap, Request.Builder builder) {
        // A null or empty map adds no headers.
        if (headerMap == null || headerMap.isEmpty()) {
            return;
        }
        for (Map.Entry<String, String> header : headerMap.entrySet()) {
            builder.addHeader(header.getKey(), header.getValue());
        }
    }

}
