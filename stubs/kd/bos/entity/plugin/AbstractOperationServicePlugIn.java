/*
 * Stand-in for the host platform's class: the base of an operation plug-in. The host calls these
 * events in turn; each does nothing unless a plug-in overrides it.
 */
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {

    /**
     * Before the rows are loaded: the plug-in adds the field keys it reads.
     */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    /**
     * Before the validators run: the plug-in adds its own.
     */
    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    /**
     * Inside the transaction, before the rows are written.
     */
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }
}
