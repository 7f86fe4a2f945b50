// Stand-in runtime: another app's micro-service receiving a content sub-package (importPacket), as the install job calls it.
package standin.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.files.FileStore;

/** Keeps each packet it receives (params and file bytes); answers code 0, or code 1 with msg when no file came. */
public class PacketImports {
    private static final List<Map<String, Object>> RECEIVED = Collections.synchronizedList(new ArrayList<>());

    /** Every importPacket call so far: its params, with "data" = the file bytes received. */
    public static List<Map<String, Object>> received() {
        synchronized (RECEIVED) {
            return new ArrayList<>(RECEIVED);
        }
    }

    public static void reset() {
        RECEIVED.clear();
    }

    public Map<String, Object> importPacket(Map<String, Object> params) {
        Map<String, Object> r = new HashMap<>();
        byte[] data = null;
        try {
            if (params.get("byte_arr") instanceof byte[]) {
                data = (byte[]) params.get("byte_arr");
            } else if (params.get("import_url") != null) {
                data = FileStore.read(String.valueOf(params.get("import_url")));
            }
        } catch (Exception e) {
            r.put("code", 1);
            r.put("msg", "cannot read " + params.get("import_url") + ": " + e.getMessage());
            return r;
        }
        if (data == null || data.length == 0) {
            r.put("code", 1);
            r.put("msg", "no file received for " + params.get("file_name"));
            return r;
        }
        Map<String, Object> kept = new HashMap<>(params);
        kept.put("data", data);
        RECEIVED.add(kept);
        r.put("code", 0);
        r.put("msg", "");
        return r;
    }
}
