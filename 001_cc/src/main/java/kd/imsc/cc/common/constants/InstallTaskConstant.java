/*
 * Holds keys for install job info, job parameters and install feedback, the form id used to query
 * install progress, progress status names, and the key names of a data package modify result.
 */
package kd.imsc.cc.common.constants;

/**
 * 安装服务相关常量
 */
public class InstallTaskConstant {
    public final static String INSTALL_JOB_INFO = "install_job_info";
    public final static String JOB_PARAM_MODEL = "job_param_model";
    public final static String JOB_PARAM_REPLACE_DATA = "job_param_replaceData";
    public final static String INSTALL_FEEDBACK_RESULT = "installFeedbackResult";

    public static class InstallServiceProgress {
        public final static String FORM_ID = "cc_installprogress";//安装进度查询实体
    }

    /**
     * Status values are upper-case words, unlike the lower-case keys elsewhere in this class.
     */
    public static class InstallProgressStatus {
        public final static String BEGIN = "BEGIN";     // 开始
        public final static String FAILED = "FAILED";   // 失败
        public final static String COMPLETED = "COMPLETED"; // 完成
    }

    public static class DataPackageModifyResultConst {
        public final static String PK_ID = "pkId";
        public final static String ENTITY_NAME = "entityName";
    }
}
