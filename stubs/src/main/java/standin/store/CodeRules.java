// Stand-in runtime: bill numbers per entity, prefix + counter (prefix: "codeRulePrefix" of the form's metadata, else the form id in upper case and "-").
package standin.store;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import standin.meta.FormMeta;
import standin.meta.Meta;

public class CodeRules implements ICodeRuleService {
    public static final CodeRules INSTANCE = new CodeRules();
    private static final Map<String, AtomicLong> COUNTERS = new ConcurrentHashMap<>();

    @Override
    public String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        FormMeta fm = Meta.form(entityNumber);
        String prefix = fm == null ? null : fm.getJson().getString("codeRulePrefix");
        if (prefix == null) {
            prefix = entityNumber.toUpperCase() + "-";
        }
        long n = COUNTERS.computeIfAbsent(entityNumber, k -> new AtomicLong()).incrementAndGet();
        return prefix + String.format("%06d", n);
    }

    /** Starts every entity's numbers again from 1. */
    public static void reset() { COUNTERS.clear(); }
}
