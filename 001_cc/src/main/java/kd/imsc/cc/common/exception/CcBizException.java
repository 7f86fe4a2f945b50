/*
 * Unchecked business exception that can carry an error code and a data string besides the usual
 * message and cause. The code is set only by the code, message, cause constructor, so it stays
 * null for every other constructor. The data string is write-once through setData.
 */
package kd.imsc.cc.common.exception;

/**
 *  自定义业务异常类
 *
 */

public class CcBizException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private String code;

    private String data;



    public CcBizException() {

    }

    public CcBizException(String message) {
        super(message);
    }

    public CcBizException(String code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public CcBizException(String message, Throwable cause) {
        super(message, cause);
    }

    public CcBizException(Throwable cause) {
        super(cause);
    }

    /**
     * The check is on null, so a first call with null leaves data settable; once a non-null value
     * is stored, any further call throws UnsupportedOperationException.
     */
    public void setData(String data) {
        if (this.data==null) {
            this.data = data;
        }else {
            throw new UnsupportedOperationException("DATA IS NOT NULL.");
        }
    }


    public String getData() {
        return data;
    }



    public String getCode() {
        return code;
    }



}
