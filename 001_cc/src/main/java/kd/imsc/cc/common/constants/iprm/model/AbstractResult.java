/*
 * Base of typed operation results: a success flag, a payload of type T, and an error code with its
 * description. All four are mutable through setters, and the class is serializable.
 */
package kd.imsc.cc.common.constants.iprm.model;

import java.io.Serializable;

/**
 * 描述：操作结果基类
 */
public abstract class AbstractResult<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success;

    private T data;

    private int errorCode;

    private String errorDesc;

    protected AbstractResult(boolean success) {
        this.success = success;
    }

    protected AbstractResult(boolean success, T data) {
        this.success = success;
        this.data = data;
    }

    /**
     * Error form: success is forced to false and data stays null. The other two constructors leave
     * errorCode at 0 and errorDesc at null.
     */
    protected AbstractResult(int errorCode, String errorDesc) {
        this.success = false;
        this.errorCode = errorCode;
        this.errorDesc = errorDesc;
    }

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorDesc() {
        return errorDesc;
    }

    public void setErrorDesc(String errorDesc) {
        this.errorDesc = errorDesc;
    }

    /**
     * The payload is printed last, through its own toString.
     */
    @Override
    public String toString() {
        return "{success=" + success + ", errorCode=" + errorCode + ", errorDesc=" + errorDesc + ", data=" + data + "}";
    }
}
