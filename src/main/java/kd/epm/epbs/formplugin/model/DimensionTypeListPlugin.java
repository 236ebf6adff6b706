/*
 * Provides the list page for dimension type records (epbs_dimtype). Toolbar clicks first pass
 * beforeItemClick, which blocks most items when no row is selected, and then itemClick routes them
 * to add, edit, delete, enable or disable. Add and edit open epbs_dimtype as a modal form, and the
 * close-callback action id decides whether a success message is shown before the list is
 * refreshed. Delete goes through a Yes/No confirmation; its callback rechecks each selected row
 * and removes the rest in one delete call. After each operation, refrush clears the selection and
 * reloads the list.
 */
package kd.epm.epbs.formplugin.model;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.model.IMetaDataEntity;
import kd.epm.epbs.common.util.TXUtils;

/**
 * description: 维度类型列表插件
 *
 */
public class DimensionTypeListPlugin extends AbstractListPlugin implements ClickListener, IMetaDataEntity {

    /**
     * Links the confirmation box raised in bardelete to the matching branch in confirmCallBack.
     */
    public static final String CALLBACKID_DEL_CONFIRM = "callbackid_del_confirm";

    /**
     * Toolbar item key matched in itemClick; it calls setStatus(true), which writes status "1".
     */
    public final static String BTN_ENABLE = "btn_enable";

    /**
     * Toolbar item key matched in itemClick; it calls setStatus(false), which writes status "2".
     */
    public final static String BTN_DISABLE = "btn_disable";

    /**
     * Key of the bill list control whose selected rows every action here reads.
     */
    public static final String BILLLISTAP = "billlistap";

    /**
     * Runs before itemClick. Any item other than baradd, barrefresh or barclose is cancelled with
     * a tip when no row is selected. For example, clicking bardelete with nothing selected stops
     * here, so bardelete never runs.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String key = evt.getItemKey();
        BillList billList = (BillList) this.getControl(BILLLISTAP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // 点击新增、刷新、 关闭可以不选记录操作，其余必须选中一条记录操作
        if (!"baradd".equals(key) && !"barrefresh".equals(key) && !"barclose".equals(key) && selectedRows.size() < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "DimensionTypeListPlugin_1", "epm-epbs-formplugin",new Object[0]));
            evt.setCancel(true);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList billList = this.getView().getControl(BILLLISTAP);
    }

    /**
     * Runs after every form operation, whatever its result, so the list always reloads and drops
     * its selection.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        refrush();
    }

    /**
     * Dispatches on the item key. Keys with no case here, such as barrefresh, fall to default and
     * do nothing in this method.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String key = evt.getItemKey();
        switch (key) {
            case "baradd":
                baradd();
                break;
            case "barupdate":
                barupdate();
                break;
            case "bardelete":
                bardelete();
                break;
            case BTN_ENABLE:
                this.setStatus(true);
                break;
            case BTN_DISABLE:
                this.setStatus(false);
                break;
            default:
                break;
        }
    }

    /**
     * "typenew" comes from baradd and returns without refreshing when the form sent back nothing,
     * meaning no successful save. "modifierclose" comes from barupdate and the hyperlink; it
     * always refreshes but shows the message only when data came back. Other action ids are
     * ignored.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        switch (actionId) {
            case "typenew":
                if (ObjectUtils.isEmpty(e.getReturnData())) {
                    return;
                }
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "DimensionTypeListPlugin_2", "epm-epbs-formplugin",new Object[0]));
                refrush();
                break;

            case "modifierclose":

                if (!ObjectUtils.isEmpty(e.getReturnData())) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "DimensionTypeListPlugin_2", "epm-epbs-formplugin",new Object[0]));
                }
                refrush();
                break;
        }


    }

    /**
     * description: 超链接点击事件
     *
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {

        // Cancelling the default link handling lets the clicked row open in the modal edit form
        // built below.
        args.setCancel(true);
        BillListHyperLinkClickEvent hyperLinkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        ListSelectedRow currentRow = hyperLinkClickEvent.getCurrentRow();
        //单据ID
        Object primaryKeyValue = currentRow.getPrimaryKeyValue();

        // Shares the "modifierclose" action id with barupdate, so closing either form takes the
        // same branch in closedCallBack.
        CloseCallBack close = new CloseCallBack(this, "modifierclose");
        BaseShowParameter param = new BaseShowParameter();
        //1.设置显示样式
        param.getOpenStyle().setShowType(ShowType.Modal);
        //2.设置弹出模态窗口的表单标识
        param.setFormId("epbs_dimtype");
        //3.设置单据ID
        param.setPkId(primaryKeyValue);
        //4.表单状态
        param.setStatus(OperationStatus.EDIT);
        param.setCloseCallBack(close);
        this.getView().showForm(param);
    }


    /**
     * 确认回调事件
     *
     * @param evt
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Only the Yes button acts. Choosing No or closing the box leaves all data untouched.
        if (MessageBoxResult.Yes == evt.getResult()) {
            switch (evt.getCallBackId()) {
                // 删除
                case CALLBACKID_DEL_CONFIRM:
                    actionDeleteResult();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reloads each selected row by primary key before deleting. Rows no longer found get a tip
     * with the row name, and rows blocked by checkActionDelete get its message; both are skipped.
     * Example: with three rows selected and one of them enabled, the enabled one gets a tip and
     * the other two ids are deleted together, giving a count of 2 in the success message.
     */
    private void actionDeleteResult() {
        String msg = "";
        BillList billList = (BillList) this.getControl(BILLLISTAP);
        // The capacity of 2 only sets the starting size; the list grows to hold any number of ids.
        List<Long> ids = new ArrayList<>(2);
        for (ListSelectedRow row : billList.getSelectedRows()) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "epbs_dimtype");

            if (dynamicObject == null) {
                msg = String.format(ResManager.loadKDString("“%s”已删除，请刷新列表数据后再操作。", "DimensionTypeListPlugin_3", "epm-epbs-formplugin",new Object[0]), row.getName());
                this.getView().showTipNotification(msg);
                continue;
            }

            // 校验删除
            msg = this.checkActionDelete(dynamicObject.getLong("id"));
            // An empty message means the row may be deleted; anything else is the reason it is
            // blocked.
            if (!StringUtils.isEmpty(msg)) {
                this.getView().showTipNotification(msg);
                continue;
            }
            ids.add(dynamicObject.getLong("id"));
        }

        if (ids.size() > 0) {
            try {
                // All collected ids are deleted in a single call using an "in" filter, made inside
                // the lambda passed to TXUtils.required.
                TXUtils.required(txhandle -> {
                    QFilter filter = new QFilter("id", "in", ids);
                    DeleteServiceHelper.delete("epbs_dimtype", filter.toArray());
                });
                msg = String.format(ResManager.loadKDString("成功删除%s条数据。", "DimensionTypeListPlugin_4", "epm-epbs-formplugin",new Object[0]), ids.size());
                this.getView().showSuccessNotification(msg);
            } catch (Exception e) {
                throw e;
            } finally {
                // The finally block refreshes the list whether or not the delete throws.
                refrush();
            }
        }
    }

    /**
     * Returns an empty string when deletion is allowed, including when the record is not found. A
     * status of "1" (enabled) blocks deletion. Otherwise, if the form has a non-blank app id, the
     * dimension entity for that app is searched for rows whose dtypeid points at this record. When
     * the app id is blank, the reference check is skipped.
     */
    private String checkActionDelete(Long copyFromId) {
        String msg = "";
        DynamicObject copyFrom = QueryServiceHelper.queryOne("epbs_dimtype", "id,number,status,name", new QFilter("id", "=", copyFromId).toArray());
        if (copyFrom == null) {
            return msg;
        }

        String copyFromName = copyFrom.getString("name");
        String status = copyFrom.getString("status");
        //判断维度类型是否启用
        if ("1".equals(status)) {
            msg = String.format(ResManager.loadKDString("维度类型”%s”已启用，不可删除。", "DimensionTypeListPlugin_5", "epm-epbs-formplugin",new Object[0]), copyFromName);
            return msg;
        }

        //判断维度类型是否被引用
        String dimensionEntity = "epbs_dimension";
        String appId = getView().getFormShowParameter().getAppId();
        if (!StringUtils.isBlank(appId)) {

            // "epbs_dimension" splits into "epbs" and "dimension", so the first segment is
            // replaced by the app id. For example, an app id of "abc" gives "abc_dimension".
            String[] strings = dimensionEntity.split("_");
            if (strings.length != 0) {
                dimensionEntity = dimensionEntity.replaceFirst(strings[0], appId);
            }

            QFilter filter = new QFilter("dtypeid", "=", copyFromId);

            DynamicObjectCollection data = QueryServiceHelper.query(dimensionEntity, "id", new QFilter[]{filter});
            if (data != null && data.size() > 0) {
                msg = String.format(ResManager.loadKDString("维度类型”%s”被引用，不可删除。", "DimensionTypeListPlugin_6", "epm-epbs-formplugin",new Object[0]), copyFromName);
                return msg;
            }
        }
        return msg;
    }

    /**
     * 刷新
     *
     */
    public void refrush() {
        // 刷新界面
        IListView listView = (IListView) this.getView();
        // The selection is cleared before the reload so that rows deleted or changed by the
        // previous action do not stay selected.
        listView.clearSelection();
        listView.refresh();
    }

    /**
     * 新增维度类型
     *
     */
    public void baradd() {
        BaseShowParameter param = new BaseShowParameter();
        param.getOpenStyle().setShowType(ShowType.Modal);
        // 编辑窗口
        param.setFormId("epbs_dimtype");
        // 新增状态
        param.setStatus(OperationStatus.ADDNEW);

        // Uses the "typenew" action id, whose branch in closedCallBack ignores a close that sent
        // no data back.
        CloseCallBack closeCallBack = new CloseCallBack(this, "typenew");
        param.setCloseCallBack(closeCallBack);
        param.setCaption(ResManager.loadKDString("维度类型", "DimensionTypeListPlugin_7", "epm-epbs-formplugin",new Object[0]));
        this.getView().showForm(param);
    }

    /**
     * 修改维度类型
     *
     */
    public void barupdate() {
        BillList billList = (BillList) this.getControl(BILLLISTAP);
        // 选中的单据列表
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Exactly one row is required. A multi-row selection gets this tip, while an empty
        // selection has already been stopped in beforeItemClick.
        if (selectedRows.size() != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录进行修改。", "DimensionTypeListPlugin_8", "epm-epbs-formplugin",new Object[0]));
        } else {
            //获取列表中主键id
            ListSelectedRow listSelectedRow = selectedRows.get(0);
            Object pkValue = listSelectedRow.getPrimaryKeyValue();

            CloseCallBack close = new CloseCallBack(this, "modifierclose");
            BaseShowParameter param = new BaseShowParameter();
            // 1.设置显示样式
            param.getOpenStyle().setShowType(ShowType.Modal);
            // 2.设置弹出模态窗口的表单标识
            param.setFormId("epbs_dimtype");
            // 3.设置单据ID
            param.setPkId(pkValue);
            // 4.表单状态
            param.setStatus(OperationStatus.EDIT);
            param.setCloseCallBack(close);
            this.getView().showForm(param);
        }
    }

    /**
     * 删除维度类型
     *
     */
    public void bardelete() {
        BillList billList = (BillList) this.getControl(BILLLISTAP);
        // 选中的单据列表
        Object[] selectedIds = billList.getSelectedRows().getPrimaryKeyValues();
        // Only raises the confirmation, with the selected count in its text. The delete itself
        // happens in actionDeleteResult, and only after Yes.
        if (selectedIds != null && selectedIds.length != 0) {
            this.getView().showConfirm(
                    String.format(ResManager.loadKDString("删除选中的%s条记录后无法恢复，确定要删除该记录吗？", "DimensionTypeListPlugin_10", "epm-epbs-formplugin",new Object[0]),
                            selectedIds.length), MessageBoxOptions.YesNo, new ConfirmCallBackListener(CALLBACKID_DEL_CONFIRM, this));
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的数据。", "DimensionTypeListPlugin_9", "epm-epbs-formplugin",new Object[0]));
        }
    }

    /**
     * 设置状态
     *
     */
    private void setStatus(boolean status) {
        // Sets status to "1" for enable or "2" for disable on every selected record, then saves
        // them all in one call. A null result means nothing was selected, and only the tip is
        // shown. Records saved as "1" are later refused by checkActionDelete.
        DynamicObject[] tempObjs = this.getSelectedTempDynaObjs(ResManager.loadKDString("请选择具体行。", "DimensionTypeListPlugin_11", "epm-epbs-formplugin",new Object[0]));
        if (tempObjs != null) {
            for (DynamicObject tempObj : tempObjs) {
                tempObj.set("status", status ? "1" : "2");
            }
            try {
                SaveServiceHelper.save(tempObjs);
            } catch (Exception e) {
                throw e;
            }
            if (status) {
                this.getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "DimensionTypeListPlugin_12", "epm-epbs-formplugin",new Object[0]));
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "DimensionTypeListPlugin_13", "epm-epbs-formplugin",new Object[0]));
            }
            refrush();
        }
    }

    /**
     * With nothing selected, this shows the tip only when the message is non-empty and then
     * returns null. Otherwise it loads the full records for all selected primary keys, using the
     * list's own entity type.
     */
    public DynamicObject[] getSelectedTempDynaObjs(String noSelectedMsg) {
        BillList billList = this.getView().getControl(BILLLISTAP);
        if (billList.getSelectedRows().size() == 0) {
            if (StringUtils.isNotEmpty(noSelectedMsg)) {
                this.getView().showTipNotification(noSelectedMsg);
            }
            return null;
        } else {
            return BusinessDataServiceHelper.load(billList.getSelectedRows().getPrimaryKeyValues(), billList.getEntityType());
        }
    }


}
