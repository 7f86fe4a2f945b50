/*
 * Holds the parameter table keys and the key names of the GCP digest configuration: service url,
 * app id, public key and user phone.
 */
package kd.imsc.cc.common.constants.iprm.constant;

/**
 * gcp服务api相关常量
 *
 */
public class GcpApiConstant {

    /**
     * 参数常量
     */
    public final static String IPRM_PARAMETER = "cc_parameter";
    /**
     * These three values repeat FormIdConstant.IprmParameterConstant's table and key names.
     */
    public final static String PARAM_KEY = "paramkey";
    public final static String PARAM_VALUE = "paramvalue";

    public final static String GCP_DIGEST_CONFIG = "gcp_digest_config";


    public static final class GCP_DIGEST_PARAM{

        //云内容服务地址
        public final static String GCP_URL = "url";
        //开发者中心应用ID
        public final static String GCP_APPID = "appid";
        //开发者中心应用公钥
        public final static String GCP_PUBLIC_KEY = "publickey";
        //开发者中心用户手机号
        public final static String GCP_USERPHONE = "userphone";



    }

}
