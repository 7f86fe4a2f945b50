/*
 * Holds the key names "url", "appid", "secret" and "userphone" for the GCP parameter settings.
 */
package kd.imsc.cc.business.gcpmanage;

public class SysParamConstant {

    public static final class GCP_PARAM {
        public static final String GCP_URL = "url";

        public static final String GCP_APPID = "appid";

        public static final String GCP_SECRET = "secret";

        public static final String GCP_USERPHONE = "userphone";
    }


}
