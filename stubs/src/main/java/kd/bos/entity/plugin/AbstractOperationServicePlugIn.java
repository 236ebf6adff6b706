// Stand-in for the Kingdee Cosmic platform: the base of operation plug-ins, which the metadata names under "opPlugins" per operation.
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.BeforeOperationArgs;

public abstract class AbstractOperationServicePlugIn {

    /** Before the operation writes its records, on the records it writes. */
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }
}
