// Stand-in for the Kingdee Cosmic platform: the base of operation plug-ins, which the metadata names under "opPlugins" per operation.
package kd.bos.entity.plugin;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

public abstract class AbstractOperationServicePlugIn {
    private OperationResult operationResult;

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void setOperationResult(OperationResult operationResult) {
        this.operationResult = operationResult;
    }

    /** Before the operation writes its records, on the records it writes. */
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }
}
