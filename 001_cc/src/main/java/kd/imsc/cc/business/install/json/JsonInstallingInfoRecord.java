/*
 * Collects the outcome of one JSON import: error text gathered through a LogRecordBuilder, a
 * status flag, and a parameter map that JsonImportHelper fills with successCount, failCount and
 * totalSize.
 */
package kd.imsc.cc.business.install.json;

import java.util.HashMap;
import java.util.Map;

import kd.imsc.cc.common.log.LogRecordBuilder;

/**
 * json 导入结果信息包装
 */
public class JsonInstallingInfoRecord {
    /**
     * 0 means success and 1 failure; it starts at 1.
     */
    private int status = 1;

    private LogRecordBuilder error = new LogRecordBuilder();

    private Map<String,Object> param = new HashMap<>();

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public StringBuilder getError() {
        return error.getMessage();
    }

    public String getErrorStr() {
        return error.getMessageStr();
    }

    public void setError(StringBuilder error) {
        this.error.append(error);
    }

    public Map<String, Object> getParam() {
        return param;
    }

    public void setParam(Map<String, Object> param) {
        this.param = param;
    }

    public JsonInstallingInfoRecord append(String errorMsg){
        error.append(errorMsg);
        return this;
    }

    public JsonInstallingInfoRecord append(Object errorMsg){
        error.append(errorMsg);
        return this;
    }

    public JsonInstallingInfoRecord append(String errorMsg,Throwable exception){
        error.append(errorMsg,exception);
        return this;
    }

    public JsonInstallingInfoRecord append(String errorMsg,String devErrorMsg){
        error.append(errorMsg,devErrorMsg);
        return this;
    }

    /**
     * An empty error buffer always gives true and resets status to 0, even after
     * setSuccess(false); with error text present, the result follows the last setStatus or
     * setSuccess call, or false if neither was made.
     */
    public boolean isSuccess(){
        if(error.length() <= 0){
            status = 0;
        }
        return status == 0;
    }

    public JsonInstallingInfoRecord setSuccess(boolean success){
        status = ( success ? 0 : 1);
        return this;
    }
}
