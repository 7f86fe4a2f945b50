/*
 * Checked exception that carries an integer error code beside the message or cause. Every
 * constructor requires the code, and because the field is final it cannot change after
 * construction.
 */
package kd.imsc.cc.common.exception;

/**
 *  业务异常类，带错误码
 *
 */
public class KdXkIprmException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int code;

    public KdXkIprmException(String message, int code) {
        super(message);
        this.code = code;
    }

    public KdXkIprmException(String message, Throwable cause, int code) {
        super(message, cause);
        this.code = code;
    }

    public KdXkIprmException(Throwable cause, int code) {
        super(cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
