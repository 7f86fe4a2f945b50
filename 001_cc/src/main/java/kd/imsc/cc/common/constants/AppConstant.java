/*
 * Holds app and service identifiers plus the four key names an API result uses: success flag,
 * error code, error description and data.
 */
package kd.imsc.cc.common.constants;

/**
 * 应用相关常量
 */
public class AppConstant {

    public final static String BOS = "bos";

    /**开发者中心应用标识*/
    public final static String SERVICE_IMSC = "imsc";

    public final static String APP_CC = "cc";

    /*** API返回值*/
    public final static String SUCCESS="success";
    public final static String ERRORCODE="errorCode";
    public final static String ERRORDESC="errorDesc";
    public final static String DATA="data";
}
