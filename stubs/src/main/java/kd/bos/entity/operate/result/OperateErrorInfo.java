// Stand-in for the host platform's kd.bos.entity.operate.result.OperateErrorInfo: an error message of an operation.
package kd.bos.entity.operate.result;

public class OperateErrorInfo implements IOperateInfo {
    private final String message;

    public OperateErrorInfo(String message) { this.message = message; }

    @Override
    public String getMessage() { return message; }

    @Override
    public String toString() { return message; }
}
