/*
 * Holds import mode and type values, keys such as new data, fields, target form id and entity
 * type, and the file name and url keys of a resource parsing result.
 */
package kd.imsc.cc.common.constants;

/**
 * 导入服务相关常量
 */
public class ImportConstant {

    /**
     * Same values as CommonPermConstant's IMPORT_MODEL_ constants, but the two sets are defined
     * separately.
     */
    public final static String NEW = "new";
    public final static String OVERRIDENEW = "overridenew";
    public final static String OVERRIDE = "override";

    public final static String STANDARD_IMPORT = "excel";       // 全量模板-标准导入
    public final static String CUSTOM_IMPORT = "custom";        // 自定义模板业务导入
    public final static String SERIALIZED_IMPORT = "json";      // 报文转化序列化导入
    public final static String MICRO_SERVICE = "microService";  // 接口报文转换导入,差量同步

    public final static String NEW_DATA = "new_data";
    public final static String NEW_DATA_CHN = "new_data_chn";
    public final static String NEW_DATA_NUMBER = "new_data_number";
    public final static String FIELD = "fields";
    public final static String TARGET_FORMID = "target_formId";
    public final static String DISPLAY_NAME = "display_name";
    public final static String ENTITY_TYPE = "entityType";
    /**
     * DATA has the same value as AppConstant.DATA.
     */
    public final static String BD = "bd";
    public final static String DATA = "data";

    // 资源解析返回字段
    public final static String FILE_NAME = "fileName";
    public final static String URL = "url";
}
