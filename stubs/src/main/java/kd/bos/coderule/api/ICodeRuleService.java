// Stand-in for the host platform's kd.bos.coderule.api.ICodeRuleService: gives the next bill number of an entity.
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICodeRuleService {
    String getNumber(String entityNumber, DynamicObject dataEntity, String orgId);
}
