// Stand-in for the host platform's kd.bos.entity.operate.result.OperationResult: outcome of an operation (success, ids done, message, errors).
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> errors = new ArrayList<>();

    public boolean isSuccess() { return success; }

    public void setSuccess(boolean success) { this.success = success; }

    public String getMessage() { return message; }

    public void setMessage(String message) { this.message = message; }

    public List<Object> getSuccessPkIds() { return successPkIds; }

    public List<IOperateInfo> getAllErrorOrValidateInfo() { return errors; }

    public void addErrorInfo(IOperateInfo info) { errors.add(info); }

    @Override
    public String toString() { return "OperationResult[success=" + success + ", message=" + message + ", pks=" + successPkIds + ", errors=" + errors + "]"; }
}
