// Stand-in for the remote content platform: applies the list's schemeFilter (the platform's serialized list filters) to a package.
package standin.gcp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * schemeFilter is a JSON array of serialized filters (the list plugin's QFilter.toSerializedString()). What is read: each
 * serialized filter that is a JSON object {"property", "cp", "value", "nests": [{"op": "and"|"or", "filter": {...}}]},
 * nests combined left to right. Properties read: adaindustry|domain|classification|supportlang|country .number/.name,
 * number, name, intro, businessobject.businessobjname (the files' businessObjectType/billName). Compare types: =, !=, &lt;&gt;,
 * in, not in, like, not like (% as wildcard), ftlike/match (contains). A filter that can't be read, or a property or compare
 * type not listed, is not applied (counts as true).
 */
final class GcpSchemeFilter {
    private GcpSchemeFilter() {
    }

    static boolean matches(JSONObject pkg, String schemeFilter) {
        if (schemeFilter == null || schemeFilter.trim().isEmpty()) {
            return true;
        }
        JSONArray filters;
        try {
            filters = JSON.parseArray(schemeFilter);
        } catch (RuntimeException e) {
            return true;
        }
        for (Object f : filters) {
            Object filter = f instanceof String ? parse((String) f) : f;
            if (filter instanceof JSONObject && !test(pkg, (JSONObject) filter)) {
                return false;
            }
        }
        return true;
    }

    private static Object parse(String s) {
        try {
            return JSON.parse(s);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static boolean test(JSONObject pkg, JSONObject f) {
        boolean result = condition(pkg, f);
        JSONArray nests = f.getJSONArray("nests");
        for (int i = 0; nests != null && i < nests.size(); i++) {
            JSONObject nest = nests.getJSONObject(i);
            JSONObject sub = nest.getJSONObject("filter") != null ? nest.getJSONObject("filter") : nest;
            boolean v = test(pkg, sub);
            result = "or".equalsIgnoreCase(nest.getString("op")) ? result || v : result && v;
        }
        return result;
    }

    private static boolean condition(JSONObject pkg, JSONObject f) {
        List<String> actual = values(pkg, f.getString("property"));
        String cp = f.getString("cp") == null ? "" : f.getString("cp").trim().toLowerCase(Locale.ROOT);
        if (actual == null) {
            return true;
        }
        actual = new ArrayList<>(actual);
        actual.removeIf(Objects::isNull);
        Object v = f.get("value");
        List<String> wanted = new ArrayList<>();
        if (v instanceof Collection) {
            for (Object o : (Collection<?>) v) {
                wanted.add(String.valueOf(o));
            }
        } else if (v != null) {
            wanted.add(String.valueOf(v));
        }
        switch (cp) {
            case "=":
            case "in":
                return !Collections.disjoint(actual, wanted);
            case "!=":
            case "<>":
            case "not in":
                return Collections.disjoint(actual, wanted);
            case "like":
            case "not like": {
                boolean any = false;
                for (String w : wanted) {
                    Pattern p = Pattern.compile("\\Q" + w.replace("%", "\\E.*\\Q") + "\\E", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
                    for (String a : actual) {
                        any |= p.matcher(a).matches();
                    }
                }
                return cp.equals("like") == any;
            }
            case "ftlike":
            case "match":
                for (String w : wanted) {
                    for (String a : actual) {
                        if (a.toLowerCase(Locale.ROOT).contains(w.toLowerCase(Locale.ROOT))) {
                            return true;
                        }
                    }
                }
                return false;
            default:
                return true;
        }
    }

    /** The package's values for a filter property, or null when the property is not one this server reads. */
    private static List<String> values(JSONObject pkg, String property) {
        if (property == null) {
            return null;
        }
        switch (property) {
            case "number":
                return Collections.singletonList(pkg.getString("pkgNumber"));
            case "name":
                return Collections.singletonList(pkg.getString("pkgName"));
            case "intro":
                return Collections.singletonList(pkg.getString("pkgSummery"));
            case "businessobject.businessobjname": {
                List<String> out = new ArrayList<>();
                JSONArray files = pkg.getJSONArray("files");
                for (int i = 0; files != null && i < files.size(); i++) {
                    out.add(files.getJSONObject(i).getString("businessObjectType"));
                    out.add(files.getJSONObject(i).getString("billName"));
                }
                return out;
            }
            default:
                int dot = property.indexOf('.');
                if (dot > 0 && Arrays.asList(GcpCatalogue.KINDS).contains(property.substring(0, dot))) {
                    String key = property.substring(dot + 1);
                    return "number".equals(key) || "name".equals(key) ? GcpCatalogue.parts(pkg.get(property.substring(0, dot)), key) : null;
                }
                return null;
        }
    }
}
