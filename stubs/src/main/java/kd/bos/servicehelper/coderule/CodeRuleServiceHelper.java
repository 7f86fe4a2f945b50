// Stand-in for the host platform's kd.bos.servicehelper.coderule.CodeRuleServiceHelper: the next bill number of an entity (standin.store.CodeRules).
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import standin.store.CodeRules;

public class CodeRuleServiceHelper {
    public static String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        return CodeRules.INSTANCE.getNumber(entityNumber, dataEntity, orgId);
    }
}
