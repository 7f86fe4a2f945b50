/*
 * Calls the cc micro-services the way other apps do, through DispatchServiceHelper with cloud imsc
 * and app cc, with a JSON string parsed into the argument map. A server is started once on a free
 * port, over the folder holding catalogue.json, with the key test-key. Before each test the store,
 * forms and permissions are reset, and gcp.env.config is pointed at that server. data unwraps a
 * BizOperationResult, failing with its error text when it is unsuccessful, and turns its data into
 * fastjson objects.
 */
package kd.imsc.cc.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import kd.bos.exception.KDException;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.imsc.cc.business.iprm.IprmHelper;
import kd.imsc.cc.common.constants.iprm.model.BizOperationResult;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.form.Forms;
import standin.gcp.GcpServer;
import standin.perm.Permissions;
import standin.store.Store;

/** The imsc/cc micro-services other apps call (DispatchServiceHelper -> ServiceFactory), against the replacement server. */
class MicroServiceTest {
    private static GcpServer server;

    @BeforeAll
    static void start() throws Exception {
        server = GcpServer.start(0, Paths.get(MicroServiceTest.class.getResource("/gcp/catalogue.json").toURI()).getParent(), "test-key");
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @BeforeEach
    void reset() {
        Store.reset();
        Forms.reset();
        Permissions.reset();
        // Set in each test's setup, so every test starts with the environment config of this
        // server.
        System.setProperty("gcp.env.config", server.envConfig("cc", "standin"));
    }

    private static Object call(String service, String method, String jsonArg) {
        Map<String, Object> arg = JSON.parseObject(jsonArg);
        // The parsed JSONObject is copied into a HashMap before dispatch.
        return DispatchServiceHelper.invokeBizService("imsc", "cc", service, method, new HashMap<>(arg));
    }

    private static Object data(Object result) {
        BizOperationResult r = (BizOperationResult) result;
        assertTrue(r.getSuccess(), r.getErrorDesc());
        // JSON.toJSON turns lists into JSONArray and beans or maps into JSONObject, which the
        // tests then cast to.
        return JSON.toJSON(r.getData());
    }

    @Test
    void gcpServiceCalls() {
        // The search returns a list whose first element is a page. Even with isCount false, that
        // page is expected to report totalCount 1.
        JSONObject page = ((JSONArray) data(call("GcpService", "getList", "{\"pageIndex\":0,\"pageSize\":5,\"isCount\":false,\"search\":\"流程\"}"))).getJSONObject(0);
        assertEquals(1, page.getIntValue("totalCount"));
        assertEquals("CP0101", page.getJSONArray("data").getJSONObject(0).getString("pkgNumber"));
        assertEquals("CP0101", ((JSONObject) data(call("GcpService", "getResourceUseConfig", "{\"position\":\"home\"}")))
                .getJSONArray("resources").getJSONObject(0).getString("number"));
        assertEquals("CP0102", ((JSONArray) data(call("GcpService", "getOperContentList", "{}"))).getJSONObject(0).getString("pkgNumber"));
        // These calls are checked only for success through data. Their requests are then read back
        // from what the server recorded for the log and click endpoints.
        data(call("GcpService", "recordErrorLog", "{\"errorMsg\":\"加载失败\"}"));
        data(call("GcpService", "recordClickDetail", "{\"number\":\"CP0102\"}"));
        assertEquals("加载失败", server.received("/log/record").get(0).getString("errorMsg"));
        assertEquals("CP0102", server.received("/click/record").get(0).getString("number"));
    }

    @Test
    void functionSwitch() {
        // startLoading is expected to be switched off, so the check throws a KDException with the
        // maintenance text. startUpload is on and returns true.
        KDException off = assertThrows(KDException.class, () -> IprmHelper.checkFuncEnableUse("imsc", "cc", "startLoading"));
        assertTrue(off.getMessage().contains("内容加载功能维护中"), off.getMessage());
        assertTrue(IprmHelper.checkFuncEnableUse("imsc", "cc", "startUpload"));
        List<JSONObject> sent = server.received("client_func/obtain");
        // The switch request sends the cloud and app ids in upper case, IMSC and CC, although the
        // arguments were lower case.
        assertEquals("IMSC", sent.get(0).getString("cloudId"));
        assertEquals("CC", sent.get(0).getString("appId"));
    }

    @Test
    void featurePushInfoNeedsMd5() {
        CustomApiResult<?> ok = (CustomApiResult<?>) call("BasicPlatformService", "getFeaturePushInfo", "{\"md5\":\"5d41402abc4b2a76b9719d911017c592\"}");
        assertTrue(ok.isStatus());
        // With an md5 given, the call succeeds and the data map carries the version V6.0.0.
        assertEquals("V6.0.0", ((Map<?, ?>) ok.getData()).get("version"));
        CustomApiResult<?> noMd5 = (CustomApiResult<?>) call("BasicPlatformService", "getFeaturePushInfo", "{\"lang\":\"zh_CN\"}");
        assertFalse(noMd5.isStatus());
        // A missing md5 and an empty md5 both give error code 99; the empty case also has its own
        // message.
        assertEquals("99", noMd5.getErrorCode());
        CustomApiResult<?> emptyMd5 = (CustomApiResult<?>) call("BasicPlatformService", "getFeaturePushInfo", "{\"md5\":\"\",\"lang\":\"zh_CN\"}");
        assertEquals("99", emptyMd5.getErrorCode());
        assertEquals("md5参数为空，请勿传空字符串。", emptyMd5.getMessage());
        // Only the two failing calls passed lang zh_CN, so no getFeatureList request with that
        // lang shows that neither call reached the server.
        assertTrue(server.received("getFeatureList").stream().noneMatch(r -> "zh_CN".equals(r.getString("lang"))));
    }
}
