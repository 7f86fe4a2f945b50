// Stand-in runtime: the installed product versions, from system properties standin.version.<product>=<version> (optional .isv, .group, .caption); none when unset.
package standin.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

public final class Versions {
    private static final String PREFIX = "standin.version.";

    /** One configured product. */
    public static final class Product {
        public final String number;
        public final String version;
        public final String isv;
        public final String group;
        public final String caption;

        Product(String number, String version, String isv, String group, String caption) {
            this.number = number;
            this.version = version;
            this.isv = isv;
            this.group = group;
            this.caption = caption;
        }
    }

    private Versions() {
    }

    public static List<Product> products() {
        Properties p = System.getProperties();
        TreeSet<String> numbers = new TreeSet<>();
        for (String k : p.stringPropertyNames()) {
            if (k.startsWith(PREFIX)) {
                String rest = k.substring(PREFIX.length());
                if (!rest.endsWith(".isv") && !rest.endsWith(".group") && !rest.endsWith(".caption") && !rest.isEmpty()) {
                    numbers.add(rest);
                }
            }
        }
        List<Product> list = new ArrayList<>();
        for (String n : numbers) {
            list.add(new Product(n, p.getProperty(PREFIX + n), p.getProperty(PREFIX + n + ".isv"),
                    p.getProperty(PREFIX + n + ".group"), p.getProperty(PREFIX + n + ".caption")));
        }
        return list;
    }
}
