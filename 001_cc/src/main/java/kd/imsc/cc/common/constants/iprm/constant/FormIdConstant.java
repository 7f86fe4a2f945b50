/*
 * Holds form identifiers for the import log, cloud content and its category and preview forms,
 * plus nested groups: install log fields and status codes, resource fields and cache keys, my
 * resource configuration keys, category fields, parameter table keys and preview operation keys.
 * Most values are form or field keys matched by exact string; InstallStatusConstant alone holds
 * int codes. Several values repeat constants defined in other classes, such as the my content form
 * id and the parameter table keys, and are not linked to them.
 */
package kd.imsc.cc.common.constants.iprm.constant;

public class FormIdConstant {
    /**
     * Throwing in the private constructor stops creation even when the constructor is reached by
     * reflection.
     */
    private FormIdConstant() {
        throw new IllegalStateException("Utility class");
    }

    //日志表单
    public static final String BOS_IMPORTLOG = "bos_importlog";

    //新体验-云内容
    public static final String IPRM_RESOURCE_NEW = "cc_resourcenew";

    //新体验2.0-云内容
    public static final String IPRM_RESOURCE_NEW2_0 = "cc_resourcenew2_0";

    //迷你版云内容
    public static final String IPRM_RESOURCE_INSTALL_LIST = "cc_resourceinstalllist";
    
    //行业类型[应用范围:云内容]
    public static final String CC_RES_RTYPE = "cc_res_rtype";

    //领域类型[应用范围:云内容]
    public static final String CC_RES_ITYPE = "cc_res_itype";

    //主题类型[应用范围:云内容]
    public static final String CC_RES_TTYPE = "cc_res_ttype";

    //支持语言[支持语言:云内容]
    public static final String CC_RES_SUPPORTLANG = "cc_res_supportlang";

    //适用国家[适用国家:云内容]
    public static final String CC_RES_COUNTRY = "cc_res_country";

    // 许可数据预览
    public static final String IPRM_EXCELPREVIEW = "cc_excelpreview";

    // 我的内容
    public static final String CC_MY_CONTENT_FORM = "cc_mycontent";


    /**
     * 安装日志常量
     */
    public static final class InstallLogConstant {
        private InstallLogConstant() {
            throw new IllegalStateException("Utility class");
        }

        /**
         * Form id of the install log; most of the constants that follow in this class are its
         * field and entry keys.
         */
        public static final String INSTALL_LOG = "cc_installlog";//安装日志

        public static final String BILLNO = "logno";//单据编号

        public static final String PID = "pid";//请求ID

        public static final String PNAME = "pname";//项目名称

        public static final String STATUS = "status";//状态

        public static final String DURATION = "duration";//安装时长

        public static final String STARTTIME = "starttime";//开始时间

        public static final String ENDTIME = "endtime";//结束时间

        public static final String INSTALL_CREATOR = "logcreater";//创建人

        /**
         * Paired counters for sub resources that succeeded and that failed.
         */
        public static final String SUBSUCCESSSIZE = "subsuccesssize";//子资源成功数

        public static final String SUBFAILSIZE = "subfailsize";//子资源失败数

        //安装日志的消息实体建
        public static final String INSTALL_MSG = "installmsg_tag";//多行文本字段


        /**
         * Entry key for the sub resource install rows, which hold the business object, name and
         * status keys that follow.
         */
        public static final String SUB_INSTALL_ENTRY = "sub_install_entry";//子资源安装信息

        public static final String SUB_OBJ = "subobj";//业务对象

        public static final String SUB_NAME = "subname";//名称

        public static final String SUB_STATUS = "substatus";//状态

        //日志明细信息实体建
        public static final String SUB_TYPE = "subtype";//类型

        public static final String SUB_TITLE = "subtitle";//标题

        public static final String SUBINSTALLSTARTTIME = "subinstallstarttime";//安装开始时间

        public static final String SUBDURATION = "subduration";//安装时长

        /**
         * Separate from SUBSUCCESSSIZE and SUBFAILSIZE; each pair has its own field keys.
         */
        public static final String SUCCESS_COUNT = "successcount";// 成功数

        public static final String FAIL_COUNT = "failcount";//失败数

        public static final String SUB_INSTALL_MSG = "subinstallmsg_tag";//子资源安装消息

        /**
         * 安装状态常量类
         */
        public static final class InstallStatusConstant {
            private InstallStatusConstant() {
                throw new IllegalStateException("Utility class");
            }

            /**
             * Status codes are the ints 1 to 4, so a stored status outside that range matches none
             * of them.
             */
            public static final int SUCCESS = 1;

            public static final int FAIL = 2;
            //部分成功
            public static final int PART_SUCCESS = 3;
            //安装中
            public static final int INSTALLING = 4;
        }
    }

    /**
     * 资源常量
     */
    public static final class ResourceConstant {

        /**
         * Field keys of a cloud content resource follow, including category links, entry keys,
         * cache keys and author details.
         */
        public static final String VERSION = "version";//版本

        public static final String NAME = "name";//名称

        /**
         * Named NUMBER, but its value is billno, the same key as CommonConstants.BILL_NO.
         */
        public static final String NUMBER = "billno";//标识

        public static final String CREATE_DATE = "createdate";//时间

        public static final String MODIFYTIME = "modifytime";//修改时间

        public static final String BRIEF = "brief";//简介

        /**
         * RTYPE, ITYPE and TTYPE share their values with CcCloudContentConstant's INDUSTRY_TYPE,
         * DOMAIN_TYPE and THEME_TYPE.
         */
        public static final String RTYPE = "rtype";//行业

        public static final String ITYPE = "itype";//领域

        public static final String TTYPE = "ttype";//主题

        public static final String TYPE_NAME =  "typename";//类型

        public static final String PICTURE = "picture";//封面图片

        public static final String ATTACHMENT_URL = "attachmenturl";//附件url

        // 资源简介的多行文本字段
        public static final String INTRODUCTION_TAG = "introduction_tag";

        public static final String CREATOR = "creator";//创建人

        public static final String CONTENTTYPE = "contenttype";//内容类型

        public static final String SOURCE_NAME = "sourcename";//来源元数据名称

        public static final String BUSINESS_OBJECT_TYPE = "businessobjecttype";//单据标识

        public static final String BILLNAME = "billName";//单据名称

        public static final String DATA_ENCRYPT = "dataencrypt";//是否脱敏

        public static final String ENTRY_KEY = "entryentity";//关键字

        public static final String KEY_ADAINDUSTRY = "adaindustry";//适用行业

        public static final String KEY_INDUSTRY = "industry";//所属行业

        public static final String KEY_DOMAIN = "domain";//所属领域

        public static final String KEY_CLASSIFICATION = "classification";//单据分类

        public static final String CREATE_ORG = "create_org";//创建组织

        public static final String KEY_SUPPORTLANG = "supportlang";//支持语言

        public static final String KEY_COUNTRY = "country";//适用国家

        /**
         * LAB_TYPE and KEY_CLASSIFICATION carry the same label comment but map to different keys.
         */
        public static final String LAB_TYPE = "labtype"; //单据分类

        public static final String APP_OUT_SIDE_CHAIN = "applioutsidechain"; // 资源应用外链

        // 单据标识及单据名称的缓存键
        public static final String CACHE_KEY_BUSINESS_NUMBER = "cache_key_business_number";
        public static final String CACHE_KEY_BUSINESS_NAME = "cache_key_business_name";

        /**
         * Marker texts with a leading @ and a trailing colon; their exact case is part of the
         * value, so any text built or split on them must use the same spelling.
         */
        public static final String SPLIT_BILL_NO = "@BillNO:";
        public static final String SPLIT_CONTENT_TYPE = "@ContentType:";

        // 用户收藏列表缓存
        public static final String MY_RESOURCE_LIST_CACHE = "myresourcelistcache";

        //作者姓名
        public final static String AUTHOR_NAME = "authorName";

        //作者联系电话
        public final static String TEL_PHONE = "telphone";
    }

    /**
     * 我的资源常量
     */
    public static final class MyResourceConstant {

        public static final String CCAS_CISCONFIG = "ccas_cisconfig";//配置信息

        public static final String INTEGRATED_SERVICE_ID = "integratedserviceid";//集成业务主键

        /**
         * Uses the same enable key as CommonConstants.BILL_ENABLE.
         */
        public static final String CONFIG_ENABLE = "enable";//启用
    }

    /**
     * 历史云内容，资源类型常量(行业、领域、主题)
     */
    public static final class ResourceTypeConstant {

        /**
         * Category fields are name, number, enable and status, plus RTYPE and ITYPE values that
         * match ResourceConstant's.
         */
        public static final String NAME = "name";//类别名称

        public static final String NUMBER = "number";//类别编码

        public static final String ENABLE = "enable";//启用禁用

        public static final String STATUS = "status";//单据状态

        public static final String RTYPE = "rtype";//属性值

        public static final String ITYPE = "itype";

    }

    /**
     * iPRM系统商城参数表常量
     */
    public static final class IprmParameterConstant {

        private IprmParameterConstant() {
            throw new IllegalStateException("Utility class");
        }
        /**
         * The table id and key names equal GcpApiConstant's IPRM_PARAMETER, PARAM_KEY and
         * PARAM_VALUE, which are defined separately.
         */
        public static final String CC_PARAMETER = "cc_parameter";

        public static final String PARAM_KEY = "paramkey";

        public static final String PARAM_VALUE = "paramvalue";
    }

    /**
     * 预览备份附件实体常量
     */
    public static final class IprmPreviewFileConstant {

        /**
         * Operation key for preview, with two short keys that follow for the cloud content info
         * and the preview file name.
         */
        public final static String OPERATION_KEY_PREVIEWFILE = "previewfile";
        public final static  String CLOUD_CONTENT_INFO = "c_c_i";
        public final static  String PREVIEW_FILE_NAME = "p_f_n";
    }
}
