// Stand-in for the host platform's kd.bos.servicehelper.org.OrgUnitServiceHelper: properties of an organisation (bos_org row).
package kd.bos.servicehelper.org;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class OrgUnitServiceHelper {
    private OrgUnitServiceHelper() {
    }

    /** Property name -> value of the bos_org row; empty when the org does not exist. */
    public static Map<String, Object> getOrgProperty(long orgId, List<String> propertyNames) {
        Map<String, Object> m = new HashMap<>();
        if (propertyNames == null || propertyNames.isEmpty()) {
            return m;
        }
        DynamicObject org = BusinessDataServiceHelper.loadSingle("bos_org", String.join(",", propertyNames),
                new QFilter[]{new QFilter("id", "=", orgId)});
        if (org != null) {
            for (String p : propertyNames) {
                m.put(p, org.get(p));
            }
        }
        return m;
    }
}
