// Stand-in runtime: the print-template store: keeps every imported template (a zip holds one per entry, any other file is one template).
package standin.service;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.apache.commons.io.IOUtils;


public final class PrintTemplates {

    /** One template received. */
    public static final class Template {
        public final String name;
        public final byte[] data;

        Template(String name, byte[] data) {
            this.name = name;
            this.data = data;
        }
    }

    private static final List<Template> RECEIVED = Collections.synchronizedList(new ArrayList<Template>());

    private PrintTemplates() {
    }

    public static List<Template> received() {
        synchronized (RECEIVED) {
            return new ArrayList<>(RECEIVED);
        }
    }

    public static void reset() {
        RECEIVED.clear();
    }

    public static Map<String, Object> importFile(InputStream in) {
        Map<String, Object> r = new HashMap<>();
        List<String> messages = new ArrayList<>();
        int count = 0;
        int success = 0;
        byte[] all;
        try {
            all = IOUtils.toByteArray(in);
        } catch (IOException e) {
            messages.add("cannot read the file: " + e.getMessage());
            r.put("success", 0);
            r.put("count", 0);
            r.put("message", messages);
            return r;
        }
        List<Template> found = new ArrayList<>();
        if (all.length > 4 && all[0] == 'P' && all[1] == 'K') {
            try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(all))) {
                ZipEntry e;
                while ((e = zin.getNextEntry()) != null) {
                    if (!e.isDirectory()) {
                        found.add(new Template(e.getName(), IOUtils.toByteArray(zin)));
                    }
                }
            } catch (IOException e) {
                messages.add("cannot read the zip: " + e.getMessage());
            }
        } else if (all.length > 0) {
            found.add(new Template(null, all));
        }
        for (Template t : found) {
            count++;
            if (t.data.length == 0) {
                messages.add("empty template " + (t.name == null ? "" : t.name));
            } else {
                RECEIVED.add(t);
                success++;
            }
        }
        r.put("success", success);
        r.put("count", count);
        r.put("message", messages);
        return r;
    }
}
