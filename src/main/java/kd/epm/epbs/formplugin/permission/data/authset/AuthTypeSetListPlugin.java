/*
 * List plugin for authorization business-type records. Three toolbar buttons open the
 * authorization-set F7 for one selected record, marked as coming from the default screen, and pass
 * its app number. Another button asks how to export KSQL and downloads by app or by record. A
 * successful F7 close shows a message and refreshes the list. A custom data provider rebuilds the
 * "appnum" column's options from the "appnums" custom parameter, and formatAuthSetRecord turns
 * selected rows into AuthSetDetailBean objects.
 */
package kd.epm.epbs.formplugin.permission.data.authset;

import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.multilingual.MetadataKsqlBuilder;
import kd.epm.epbs.business.permission.data.AuthSetDetailBean;
import kd.epm.epbs.business.permission.util.AuthSetUtils;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.AuthTypeEnum;
import kd.epm.epbs.common.util.AppUtils;

/**
 * 权限集设置列表界面
 **/
public class AuthTypeSetListPlugin extends AbstractListPlugin implements IAuthSetF7Plugin {

    @Override
    public void initialize() {
        super.initialize();
        // Runs both the superclass setup and the IAuthSetF7Plugin default initialize.
        IAuthSetF7Plugin.super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        // The three set buttons share one path and need exactly one selected row.
        if ("btn_bizset".equals(evt.getItemKey()) || "btn_adminset".equals(evt.getItemKey()) || "btn_dimset".equals(evt.getItemKey())) {
            if (!validate()) {
                return;
            }
            // Picks the first enum constant, in declaration order, whose lower-cased name occurs
            // in the button key, e.g. "btn_adminset" contains "admin" and maps to ADMIN. DIM is
            // used when none matches.
            AuthTypeEnum authTypeEnum = Arrays.stream(AuthTypeEnum.values()).filter(e -> evt.getItemKey().contains(e.name().toLowerCase())).findFirst().orElseGet(() -> AuthTypeEnum.DIM);
            AuthSetUtils.openF7(getView(), new CloseCallBack(this, "authset"), authTypeEnum, e -> {
                e.setCustomParam("fromSource", "1"); //自定义参数setDefault
                e.setCustomParam("appnum", getSelectRow().getString("appnum"));
            });//获取权限集设置
        } else if ("btn_exportksql".equals(evt.getItemKey())) {
            if(!validate()){
                return;
            }
            // The three-way confirm maps Yes to export by app, No to export by the selected
            // record, and Cancel to nothing.
            getView().showConfirm(ResManager.loadKDString("是否全量导出(是：按应用导出；否：按勾选记录导出)","AuthTypeSetListPlugin_1","epm-epbs-formplugin"
                    ,new Object[0]), MessageBoxOptions.YesNoCancel, new ConfirmCallBackListener("exportksql", this));
        }
    }

    private boolean validate() {
        BillList billList = getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // More than one row, or none, shows a tip and returns false, so callers stop.
        if (selectedRows.size() > 1) {
            getView().showTipNotification(ResManager.loadKDString("不支持多选默认设置。", "AuthTypeSetListPlugin_2", "epm-epbs-formplugin", new Object[0]));
            return false;
        } else if (selectedRows.size() <= 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择记录。", "AuthTypeSetListPlugin_3", "epm-epbs-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    private DynamicObject getSelectRow() {
        BillList billList = getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Loads the full record for the first selected key only. Callers rely on validate having
        // already allowed exactly one row.
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(selectedRows.getPrimaryKeyValues()[0], "epbs_auth_bizset");
        return dy;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        if ("exportksql".equals(event.getCallBackId())) {
            MessageBoxResult res = event.getResult();
            if(MessageBoxResult.Cancel==res){
                return;
            }
            QFilter qf=null;
            // Yes starts two downloads: model-0 epbs_auth_set records for the app here, then the
            // app's epbs_auth_bizset records below.
            if(MessageBoxResult.Yes==res){//按应用导出
                qf = new QFilter("appnum","=",getSelectRow().getString("appnum"));
                getView().download(new MetadataKsqlBuilder("epbs_auth_set").setFilter(new QFilter[]{new QFilter("model","=",0L),qf}).genKsqlDownloadUrl());
            } else  if(MessageBoxResult.No==res) {//按记录导出
                // No exports only the selected record, filtered by its id.
                qf = new QFilter("id","=",getSelectRow().getLong("id"));
            }
            // Shared final download of epbs_auth_bizset, using whichever filter was built above.
            getView().download(new MetadataKsqlBuilder("epbs_auth_bizset").setFilter(qf==null?null:qf.toArray()).genKsqlDownloadUrl());
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // Only an "authset" close that returned data refreshes the list; a close with null return
        // data does nothing.
        if (event.getActionId().equals("authset") && event.getReturnData() != null) {
            getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AuthTypeSetListPlugin_4", "epm-epbs-formplugin", new Object[0]));
            BillList control = (BillList) getControl("billlistap");
            control.refresh();
        }
    }

    @Override
    public Collection<AuthSetDetailBean> formatAuthSetRecord(ListSelectedRowCollection cols) {
        // Queries the list's own bill form for the selected ids and builds one bean per row from
        // entitynumber, number and name, in query result order.
        return QueryServiceHelper.query(((ListView) getView()).getBillFormId(),
                "id,name,number,entitynumber", new QFilter[]{new QFilter("id", "in", cols.getPrimaryKeyValues())}).stream().map(
                e -> new AuthSetDetailBean(e.getString("entitynumber"), e.getString("number"), e.getString("name"))
        ).collect(Collectors.toList());
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        IFormView view = getView();
        // An anonymous provider overrides setListFields so the "appnum" column's options are
        // rebuilt before the base handling runs.
        args.setListDataProvider(new ListDataProvider() {

            @Override
            public void setListFields(List<ListField> listFields) {
                // "appnums" is comma-separated. Numbers with no matching AppTypeEnum are dropped,
                // and a missing parameter leaves the list null.
                String appnums = (String) view.getFormShowParameter().getCustomParam("appnums");
                List<AppTypeEnum> list =null;
                if(StringUtils.isNotEmpty(appnums)) {
                    list = Arrays.stream(appnums.split(",")).map(e -> AppTypeEnum.getEnumByAppnum(e)).filter(e -> e != null).collect(Collectors.toList());
                }
                // listField is null when the list has no "appnum" column and is passed on as is.
                ListField listField = listFields.stream().filter(e -> Objects.equals("appnum", e.getKey())).findFirst().orElseGet(() -> null);
                AppUtils.buildValueMapItems(listField, list);
                super.setListFields(listFields);
            }


        });
    }
}
