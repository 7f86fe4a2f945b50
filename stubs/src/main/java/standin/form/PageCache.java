// Stand-in runtime: the page cache of one open form (a map of strings).
package standin.form;

import java.util.LinkedHashMap;
import java.util.Map;
import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {
    private final Map<String, String> values = new LinkedHashMap<>();
    @Override
    public synchronized String get(String key) { return values.get(key); }
    @Override
    public synchronized void put(String key, String value) { values.put(key, value); }
    @Override
    public synchronized void remove(String key) { values.remove(key); }
    public synchronized Map<String, String> all() { return new LinkedHashMap<>(values); }
}
