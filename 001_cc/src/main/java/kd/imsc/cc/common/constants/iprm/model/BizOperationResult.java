/*
 * Wraps either a success flag with optional data or an error code with a description by passing
 * each constructor's arguments straight to AbstractResult, and toString puts "OperationResult" in
 * front of the parent's text.
 */
package kd.imsc.cc.common.constants.iprm.model;

/**
 * 描述：业务操作类
 */
public class BizOperationResult extends AbstractResult<Object>
{
    public BizOperationResult(boolean success)
    {
        super(success);
    }

    public BizOperationResult(boolean success,Object data)
    {
        super(success,data);
    }

    public BizOperationResult(int errorCode, String errorDesc) {
        super(errorCode, errorDesc);
    }

    @Override
    public String toString() {
        return String.format("%s%s", "OperationResult", super.toString());
    }
}
