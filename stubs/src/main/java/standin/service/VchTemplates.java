// Stand-in runtime: the finance cloud's voucher-template service (fi/ai VchTemplateOperateService); records each imported template file with its org.
package standin.service;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import standin.files.FileStore;

public class VchTemplates {

    /** One import received. */
    public static final class Received {
        public final String url;
        public final Long orgId;
        public final byte[] data;

        Received(String url, Long orgId, byte[] data) {
            this.url = url;
            this.orgId = orgId;
            this.data = data;
        }
    }

    private static final List<Received> RECEIVED = Collections.synchronizedList(new ArrayList<Received>());

    /** Every template file received so far, in order. */
    public static List<Received> received() {
        synchronized (RECEIVED) {
            return new ArrayList<>(RECEIVED);
        }
    }

    public static void reset() {
        RECEIVED.clear();
    }

    /** Reads the file behind {@code url}; answers JSON {success, reason}. An unreadable or empty file fails. */
    public String importVchTemplate(String url, Long orgId) {
        JSONObject r = new JSONObject();
        if (orgId == null) {
            r.put("success", false);
            r.put("reason", "no accounting organization");
            return r.toJSONString();
        }
        byte[] data;
        try {
            data = FileStore.read(url);
        } catch (IOException | RuntimeException e) {
            r.put("success", false);
            r.put("reason", "cannot read the template file: " + e.getMessage());
            return r.toJSONString();
        }
        if (data.length == 0) {
            r.put("success", false);
            r.put("reason", "the template file is empty");
            return r.toJSONString();
        }
        RECEIVED.add(new Received(url, orgId, data));
        r.put("success", true);
        return r.toJSONString();
    }
}
