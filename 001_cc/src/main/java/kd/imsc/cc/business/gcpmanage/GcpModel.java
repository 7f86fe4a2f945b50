/*
 * Holds the request bodies that GcpApiBuilder encodes to JSON for its two token calls.
 */
package kd.imsc.cc.business.gcpmanage;

public class GcpModel {

    /**
     * Body for the app token call: the app id and the secret, the secret stored under the property
     * appSecuret.
     */
    public static class AppTokenParam{
        private String appId;
        private String appSecuret;

        public String getAppId() {
            return appId;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public String getAppSecuret() {
            return appSecuret;
        }

        public void setAppSecuret(String appSecuret) {
            this.appSecuret = appSecuret;
        }
    }
    /**
     * Body for login: the user phone and the app token from the previous call.
     */
    public static class LoginParam{

        private String user;
        private String apptoken;

        public String getUser() {
            return user;
        }
        public void setUser(String user) {
            this.user = user;
        }
        public void setApptoken(String apptoken) {
            this.apptoken = apptoken;
        }

        public String getApptoken() {
            return apptoken;
        }
    }


}
