// Stand-in runtime: the conversion-rule store: keeps every uploaded rule file with its rule type.
package standin.service;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.files.FileStore;

public final class BotpRules {

    /** One rule file received. */
    public static final class Rule {
        public final String type;
        public final String url;
        public final byte[] data;

        Rule(String type, String url, byte[] data) {
            this.type = type;
            this.url = url;
            this.data = data;
        }
    }

    private static final List<Rule> RECEIVED = Collections.synchronizedList(new ArrayList<Rule>());

    private BotpRules() {
    }

    public static List<Rule> received() {
        synchronized (RECEIVED) {
            return new ArrayList<>(RECEIVED);
        }
    }

    public static void reset() {
        RECEIVED.clear();
    }

    /** Keeps the file; answers null, or the reason it was not kept. */
    public static String upload(String type, String url) {
        byte[] data;
        try {
            data = FileStore.read(url);
        } catch (IOException | RuntimeException e) {
            return "cannot read the rule file: " + e.getMessage();
        }
        if (data.length == 0) {
            return "the rule file is empty";
        }
        RECEIVED.add(new Rule(type, url, data));
        return null;
    }
}
