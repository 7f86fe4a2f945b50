/*
 * Answers permission and platform-version questions for the cc module from platform metadata and
 * permission services. Import permission comes from the entity's declared operations, and the
 * permission item named on its import operation is checked for the current user. A multi-item
 * check gathers the denied items and turns them into a localized message. Version, caption and ISV
 * lookups read industry version records and return null whenever a step finds nothing. Field
 * display names are read from the entity's main type. No state is shared between calls.
 */
package kd.imsc.cc.business.helper;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dbversion.IndustryVersionInfo;
import kd.bos.dbversion.VersionCaptionInfo;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityMetadataProvider;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.dbversion.IndustryVersionServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;

public class PermissionHelper {

    private static final Log logger = LogFactory.getLog(PermissionHelper.class);

    /**
     * PERMISSION is the key in an operation map that names its permission item. COSMIC with KD is
     * the product/vendor pair passed to getVersion by both getKdCosmicVersion and getIsv, and KD
     * with STARRY is passed to getCaption.
     */
    private static final String PERMISSION      = "permission";
    private static final String COSMIC      = "cosmic_bos";
    private static final String KD              = "kingdee";
    private static final String STARRY          = "starry";

    /**
     * 根据实体标识判断是否有数据导入权限
     *
     * @param entityNumber 实体标识
     * @return true: 有权限；false: 无权限；
     **/
    public static boolean hasImportPermission(String entityNumber) {
        // An entity with no operation list is treated as having no import permission.
        List<Map<String, Object>> ops = EntityMetadataCache.getDataEntityOperate(entityNumber);
        if (ops == null) {
            return false;
        }
        // Only the first operation whose type is importdata decides the result. An entity without
        // one returns false.
        for (Map<String, Object> op : ops) {
            Object type = op.get("type");
            if (type == null) {
                continue;
            }
            String opType = (String)type;
            if ("importdata".equals(opType)) {
                // An import operation with no permission item, or an empty one, is open to every
                // user and is not checked.
                if (!op.containsKey(PERMISSION)) {
                    return true;
                }
                String permission = (String)op.get(PERMISSION);
                if (StringUtils.isEmpty(permission)) {
                    return true;
                }
                return checkPagePermission(entityNumber, permission);
            }
        }
        return false;
    }

    private static boolean checkPagePermission(String pageNumber, String permissionItemId) {
        // Checks against the "bos_org" object type with organization id 0L for the current user.
        // Only a result of exactly 1 counts as granted.
        int flag = PermissionServiceHelper.checkPermission(UserServiceHelper.getCurrentUserId(),
                "bos_org", 0L, null, pageNumber, permissionItemId);
        return flag == 1 ;
    }

    /**
     * 多个权限点控制权限
     *
     * @param userId 用户id
     * @param appId app标识
     * @param entityNumber 页面标识
     * @param entityName 页面名称
     * @param permissionItems 权限项数组
     * @return 有无权限(Boolean)，没有权限时的提示文本(String)
     */
    public static Tuple<Boolean, String> checkPermissions(long userId, String appId, String entityNumber, String entityName,
        String... permissionItems) {
        // The items are collected into a set, so duplicates are checked once. Only entries that
        // map to Boolean.FALSE are treated as denied, so items missing from the returned map or
        // mapped to null do not block access.
        Map<String, Boolean> permMap = PermissionServiceHelper.checkMultiPermItemInfos(userId, appId, entityNumber, Arrays.stream(permissionItems).collect(Collectors.toSet()));
        Set<String> noPermissionItems = new HashSet<>(permissionItems.length);
        for (Map.Entry<String, Boolean> permEntry : permMap.entrySet()) {
            Boolean hasPermission = permEntry.getValue();
            if (Boolean.FALSE.equals(hasPermission)) {
                noPermissionItems.add(permEntry.getKey());
            }
        }
        if (!noPermissionItems.isEmpty()) {
            // Looks up the display names of the denied ids in perm_permitem and joins them with
            // commas. For example, denied items named A and B give "A,B", formatted after
            // entityName into the tip.
            QFilter qFilter = new QFilter("id", "in", noPermissionItems);
            DynamicObjectCollection permItems = QueryServiceHelper.query("perm_permitem", "name", qFilter.toArray());
            String permName = permItems.stream().map(p -> p.getString("name")).collect(Collectors.joining(","));
            String noPermTips = ResManager.loadKDString("没有“%1$s”的“%2$s”权限，请联系系统管理员。",
                    "PermissionHelper_0", "imsc-cc");
            return Tuple.create(false, String.format(noPermTips, entityName, permName));
        } else {
            // The message is null whenever every requested item is granted.
            return Tuple.create(true, null);
        }
    }

    /**
     * 获取cosmic版本号
     *
     * @return cosmic版本号
     */
    public static String getKdCosmicVersion(){
        IndustryVersionInfo versionInfo = IndustryVersionServiceHelper.getVersion(COSMIC, KD);
        if(versionInfo == null){
            return null;
        }
        return versionInfo.getVersion();
    }

    /**
     * 获取starry版本别名
     *
     * @return starry的别名
     */
    public static String getKdStarryVersion(){
        List<IndustryVersionInfo> captionList = IndustryVersionServiceHelper.getCaption(KD, STARRY);
        if(captionList == null || captionList.isEmpty()){
            return null;
        }
        // Keeps only captions whose product number starts with "galaxy", then takes the one with
        // the greatest version. Versions compare as strings, so "9.0" beats "10.0".
        List<IndustryVersionInfo> galaxyVersions = captionList.stream().filter(v -> StringUtils.isNotEmpty(v.getProductNumber())
                && v.getProductNumber().startsWith("galaxy")).collect(Collectors.toList());
        if(galaxyVersions == null || galaxyVersions.isEmpty()){
            return null;
        }
        // The filtered list is never empty at this point, so get() always finds a value.
        IndustryVersionInfo galaxyVersion = galaxyVersions.stream().max(Comparator.comparing(IndustryVersionInfo::getVersion)).get();
        List<VersionCaptionInfo> verCaption = galaxyVersion.getVerCaption();
        if(CollectionUtils.isEmpty(verCaption)){
            return null;
        }

        // Only the first caption of the chosen version is returned.
        return verCaption.get(0).getCaption();
    }

    /**
     * 获取cosmic的ISV标识
     *
     * @return ISV标识
     */
    public static String getIsv(){
        IndustryVersionInfo versionInfo = IndustryVersionServiceHelper.getVersion(COSMIC, KD);
        if(versionInfo == null){
            return null;
        }
        // Reads the ISV from the same version record that getKdCosmicVersion reads.
        return versionInfo.getIsv();
    }

    /**
     * 根据表单id和字段标识获取字段名称
     *
     * @param formId        表单id
     * @param fieldSet      字段标识集合,包含相关子实体中的字段标识
     * @return fieldNameMap 主表和子表的字段标识及其对应字段名称
     */
    public static final Map<String, String> getMetaDisplayName(String formId, Set<String> fieldSet) {
        // Empty or null input gives null rather than an empty map, so callers must check for null.
        if (StringUtils.isEmpty(formId) || fieldSet == null || fieldSet.isEmpty()) {
            return null;
        }
        MainEntityType dt = null;
        // The provider lookup only confirms that the form exists. A KDException is logged and
        // leaves dt null, so the method returns null. The names themselves come from
        // MetadataServiceHelper below.
        try {
            EntityMetadataProvider provider = new EntityMetadataProvider();
            dt = provider.getDataEntityType(formId);
        } catch (KDException e) {
            logger.error("PermissionHelper getMetaDisplayName error. formId : {}", formId);
        }
        if (ObjectUtils.isEmpty(dt)) {
            return null;
        }

        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(formId);
        if (dataEntityType == null) {
            return null;
        }
        Map<String, String> fieldNameMap = new HashMap<>();
        for (String field : fieldSet) {
            try {
                // Only the part before the first dot is looked up, while the full string stays the
                // key. For example, "entry.qty" is stored under "entry.qty" with the display name
                // of "entry".
                String newField = field.split("\\.")[0];
                // 获取标题LocalValue
                String localeValue = dataEntityType.getFields().get(newField).getDisplayName().getLocaleValue();
                fieldNameMap.put(field, localeValue);
            } catch (Exception e) {
                continue;
            }
        }
        return fieldNameMap;
    }

}
