// Stand-in for the host platform's kd.bos.devportal.plugin.botp.BOTPFileUtil: imports a conversion-rule file from a url (kept by standin.service.BotpRules).
package kd.bos.devportal.plugin.botp;

import com.alibaba.fastjson.JSONObject;

import standin.service.BotpRules;

public class BOTPFileUtil {
    private final String ruleType;

    public BOTPFileUtil(String ruleType) {
        this.ruleType = ruleType;
    }

    /** Reads the rule file at {@code url}; on failure puts the reason under "ERROR" in {@code result} and answers false. */
    public boolean uploadRule(String url, JSONObject result) {
        String error = BotpRules.upload(ruleType, url);
        if (error != null) {
            result.put("ERROR", error);
            return false;
        }
        return true;
    }
}
