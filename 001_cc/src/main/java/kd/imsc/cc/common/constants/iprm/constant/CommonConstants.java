/*
 * Holds shared form type, operation and field keys, plus two nested groups: keys that load form
 * attribute settings and the three bill status codes. Each of the three classes has a private
 * constructor that throws, so none can be instantiated, even when the constructor is reached by
 * reflection.
 */
package kd.imsc.cc.common.constants.iprm.constant;

public final class CommonConstants {
    private CommonConstants() {
        throw new IllegalStateException("Unitity");
    }

    // 基础字段
    public final static String FORM_TYPE_FORM = "bos_dynamicform";
    /**
     * IMPORT_OPKEY and ENTITY_TYPE repeat the values of CommonPermConstant.IMPORT_OPKEY and
     * ImportConstant.ENTITY_TYPE as separate constants.
     */
    public final static String IMPORT_OPKEY = "importdata";
    public final static String ENTITY_TYPE = "entityType";

    public final static String ID = "id";
    public final static String NAME = "name";
    public final static String NUMBER = "number";
    public final static String BILL_STATUS = "billstatus";
    public final static String BILL_NO = "billno";
    public final static String BILL_ENABLE = "enable";

    //用于载入表单属性界面配置的关键字（老界面配置的）
    public static final class FormFieldConstant {
        public final static String ID = "id";//主键
        public final static String LOAD_FORM_KEY_ATTACHMENT = "form_key_attachment";//附件数据
        public final static String LOAD_FORM_KEY_VERSION = "form_key_version";//资源版本
        public final static String LOAD_FORM_KEY_NAME = "form_key_name";//资源名称
        public final static String LOAD_FORM_KEY_BILLNO = "form_key_billno";//资源编码
        public final static String LOAD_FORM_KEY_ENTRYINFO = "form_key_entryinfo";//资源条目实体
        private FormFieldConstant() {
            throw new IllegalStateException("Unitity");
        }

    }

    /**
     * Bill status codes are the single upper-case letters A, B and C, matched as strings.
     */
    public static class FormStatusConstant {
        //单据状态
        public static final String BILLSTATUS_A = "A"; // 暂存
        public static final String BILLSTATUS_B = "B"; // 提交
        public static final String BILLSTATUS_C = "C"; // 审核
        private FormStatusConstant() {
            throw new IllegalStateException("Unitity");
        }
    }
}
