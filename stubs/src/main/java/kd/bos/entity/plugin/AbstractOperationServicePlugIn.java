// Stand-in for the host platform's kd.bos.entity.plugin.AbstractOperationServicePlugIn: base of the operation plugins that standin.store.Operations runs.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {
    private OperateOption option;
    private String operationKey;

    public OperateOption getOption() { return option; }

    public void setOption(OperateOption option) { this.option = option; }

    public String getOperationKey() { return operationKey; }

    public void setOperationKey(String operationKey) { this.operationKey = operationKey; }

    /** Runs inside the operation's transaction, before the built-in work (save, delete). */
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }
}
