/*
 * Lists the voucher rows behind a balance and shows that balance's own fields on the same form. On
 * new data, the entry grid is cleared and EPDMVoucherSearchService is built from the "filter"
 * custom parameter and the default voucher and balance field sets. Through callbacks it sets grid
 * column visibility and captions, appends one grid row per voucher, writes balance values into
 * "bl"-prefixed fields, and shows or hides panel fields. A shared counter tracks the rows written
 * and feeds the total label. Hyperlinks in the grid open either the voucher form in view mode
 * (number column) or the topology view of the data flow trigger behind the clicked value.
 */
package kd.epm.epdm.formplugin.voucher;

import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epdm.business.etl.IscxService;
import kd.epm.epdm.business.voucher.EPDMVoucherSearchService;
import kd.epm.epdm.common.constant.EPMDVoucherConstant;

public class EPDMVoucherSearchPlugin extends AbstractBaseListPlugin {
    /**
     * These keys are entry grid field keys. NUMBER, SOURCE_SYS and SOURCE_TYPE also serve as
     * custom parameter names when a voucher is opened from a hyperlink.
     */
    private static final String SOURCE_SYS = "sourcesysrow";
    private static final String NUMBER = "numberrow";
    private static final String ORG = "orgrow";
    private static final String PERIOD = "periodrow";
    private static final String SOURCE_TYPE = "sourcestyperow";
    private static final String COLLECTION_TASK = "collectiontaskrow";
    private static final String COLLECTOR_DATE = "collectordaterow";
    private static final String BATCH_NO = "batchnorow";

    private static final String ACCOUNT = "account";

    private static final String DEBIT_LOCAL = "debitlocal";

    private static final String CREDIT_LOCAL = "creditlocal";

    /**
     * The voucher defaults mix the "row" grid keys with the plain account and amount keys. Both
     * sets go to EPDMVoucherSearchService together with the balance id.
     */
    private static final Set<String> DEFAULT_VOUCHER_FIELDS = Sets.newHashSet(
            NUMBER,ORG,PERIOD,
            SOURCE_TYPE,SOURCE_SYS,COLLECTION_TASK,COLLECTOR_DATE,BATCH_NO,
            ACCOUNT,DEBIT_LOCAL,CREDIT_LOCAL
    );

    private static final Set<String> DEFAULT_BALANCE_FIELDS = Sets.newHashSet(
            "entity","currencystr","currency","account","period",
            "bybalance_c","bybalance_d","bpbalance_c","bpbalance_d"
    );
    private static final String ENTRY_ENTITY ="entryentity";
    private static final String LABEL = "labelap";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        AbstractGrid control = this.getControl(ENTRY_ENTITY);
        IDataModel dataModel = this.getModel();
        control.addHyperClickListener(event -> {
            String fieldName = event.getFieldName();
            int rowIndex = event.getRowIndex();
            // This holds the clicked cell's value for whichever column was clicked. Only the else
            // branch treats it as a String trigger key.
            Object number = dataModel.getValue(fieldName, rowIndex);
            if(NUMBER.equals(fieldName)){
                Object sourceSys = dataModel.getValue(SOURCE_SYS, rowIndex);
                Object sourceType = dataModel.getValue(SOURCE_TYPE, rowIndex);
                // The consumer runs after the defaults in showAddNewVoucher, so the openType and
                // status set here replace the template and add-new values.
                this.showAddNewVoucher(
                        showParameter -> {
                            showParameter.setCustomParam("openType", EPMDVoucherConstant.OpenType.HYPER_LINK);
                            showParameter.setCustomParam(NUMBER, number);
                            showParameter.setCustomParam(SOURCE_SYS, sourceSys);
                            showParameter.setCustomParam(SOURCE_TYPE, sourceType);
                            showParameter.setStatus(OperationStatus.VIEW);
                        }
                );
            }
            else{

                // Any hyperlink column other than the number is treated as a trigger reference.
                // The cell value is cast to String, mapped by IscxService.getTrigger to a trigger
                // number, and then used to look up data_flow_id.
                QFilter[] filters = {new QFilter("number", QCP.equals, IscxService.getTrigger((String) number))};
                DynamicObjectCollection query = QueryServiceHelper.query("iscx_data_flow_trigger", "data_flow_id", filters);
                if(query.isEmpty()){
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("未找到启动方案。","EPDMVoucherSearchPlugin_1", "epm-epbs-formplugin",new Object[0])
                    );
                    return ;
                }
                // When several trigger rows match, the data flow id from the first row is used.
                long dataFlowId = query.get(0).getLong("data_flow_id");
                final Map<String, Object> params = new HashMap<>(2);
                params.put("type", "DataMapping.ScriptMapping");
                params.put("id",dataFlowId);

                final FormShowParameter p = new FormShowParameter();
                p.setFormId("iscx_topology_view");
                p.setCustomParams(params);
                // Unlike the voucher branch, this form gets no close callback.
                p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(p);
            }
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The grid is emptied first so that the rows written below start at index 0, matching the
        // counter.
        this.getModel().deleteEntryData(ENTRY_ENTITY);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Object balanceId = showParameter.getCustomParam("filter");
        EntryGrid entryEntity = this.getControl(ENTRY_ENTITY);
        // An AtomicInteger lets the lambda update the count. It is both the index of the next row
        // to fill and, once doAction returns, the total shown in the label.
        AtomicInteger maxRow= new AtomicInteger(0);
        new EPDMVoucherSearchService(balanceId, DEFAULT_VOUCHER_FIELDS, DEFAULT_BALANCE_FIELDS)
                .addVoucherFieldAndFieldNameConsumer(
                    propertyNameMap -> {
                        Set<String> selectFields = propertyNameMap.keySet();
                        List<FieldEdit> fieldEdits = entryEntity.getFieldEdits();
                        for (FieldEdit fieldEdit : fieldEdits) {
                            String fieldKey = fieldEdit.getFieldKey();
                            // A grid column stays visible only if its key is in the reported field
                            // map, and its caption changes only when the map has an entry for it.
                            fieldEdit.setVisible("s",selectFields.contains(fieldKey));

                            Tuple<Boolean, LocaleString> tuple = propertyNameMap.get(fieldKey);
                            if (tuple != null){
                                fieldEdit.setCaption(tuple.item2);
                            }
                        }
                    }
                ).addVoucherRowAndRowFieldConsumer(
                    (selectFields, dynamicObject) -> {
                        this.getModel().createNewEntryRow(ENTRY_ENTITY);
                        // createNewEntryRow appends a row, and the grid was cleared earlier, so
                        // the counter's value equals the new row's index. For example, the third
                        // voucher fills row 2 and leaves the counter at 3.
                        DynamicObject row = this.getModel().getEntryRowEntity(ENTRY_ENTITY,maxRow.getAndIncrement());
                        for (String selectField : selectFields) {
                            // Fields are copied key for key from the voucher object to the new
                            // grid row.
                            row.set(selectField, dynamicObject.get(selectField));
                        }
                    }
                ).addBalanceFieldAndValueConsumer(
                    (s, o) -> this.getModel().setValue("bl" + s,o)
                ).addBalanceFieldAndFieldNameConsumer(
                    nameMap ->{
                        Set<String> blSelectFields = nameMap.keySet();
                        Container flexPanel = this.getView().getControl("flexpanelap1");
                        List<Control> items = flexPanel.getItems();
                        for (Control item : items) {
                            String key = item.getKey();
                            // Each panel control key has its first two characters stripped to
                            // match balance field names, so blaccount becomes account. Keys
                            // shorter than two characters would make substring throw.
                            // Non-FieldEdit items are left untouched.
                            String field = key.substring(2);
                            if (item instanceof FieldEdit){
                                FieldEdit fieldEdit = (FieldEdit)item;
                                fieldEdit.setVisible("s",blSelectFields.contains(field));
                                Tuple<Boolean, LocaleString> tuple = nameMap.get(field);
                                if (tuple != null){
                                    fieldEdit.setCaption(tuple.item2);
                                }
                            }
                        }
                    }
                ).addBalanceErrorRunner(
                        () -> this.getView().showTipNotification(
                                ResManager.loadKDString("组织，科目，期间，币种等字段存在空值，无法查询凭证信息。","EPDMVoucherSearchPlugin_3", "epm-epbs-formplugin",new Object[0])
                        )
                ).doAction();
        // The label shows the counter's value as it stands once doAction has returned.
        Label label = this.getControl(LABEL);
        label.setText(
                String.format(ResManager.loadKDString("共%1$s条","EPDMVoucherSearchPlugin_2", "epm-epbs-formplugin",new Object[0]),maxRow.get())
        );
    }

    /**
     * Builds a voucher form parameter with defaults (new tab, add-new status, template open type)
     * and lets the caller override them. It then attaches an epdm_voucher close callback after the
     * consumer runs, so callers cannot replace it, and shows the form.
     */
    private void showAddNewVoucher(Consumer<BillShowParameter> consumer){

        BillShowParameter showParameter = new BillShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId("epdm_voucher");
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setCustomParam("openType",EPMDVoucherConstant.OpenType.TEMPLATE);
        consumer.accept(showParameter);

        showParameter.setCloseCallBack(
                new CloseCallBack(this, "epdm_voucher")
        );
        this.getView().showForm(
                showParameter
        );
    }
}
