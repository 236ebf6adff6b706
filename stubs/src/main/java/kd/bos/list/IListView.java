// Stand-in for the Kingdee Cosmic platform: the view of a list form.
package kd.bos.list;

import kd.bos.entity.operate.result.OperationResult;

import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    String getBillFormId();

    void clearSelection();

    void refresh();

    void showOperationResult(OperationResult result);
}
