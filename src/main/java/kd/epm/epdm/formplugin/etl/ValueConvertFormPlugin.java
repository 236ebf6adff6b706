/*
 * Backs the form for editing one value-conversion rule attached to an ETL task. When the form
 * opens, it finds the task named by the "number" custom parameter and writes the task id, the
 * input and output fields and the two data-model ids into the model. It then loads the rule named
 * by "vc_number", if there is one, and copies its stored fields in. Clicking the SQL or script
 * fields opens an editor form, and closedCallBack writes the editor's result back into the model.
 * After a successful "save" operation, the rule is validated and persisted, its number is returned
 * to the parent, and the form closes.
 */
package kd.epm.epdm.formplugin.etl;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.util.D;
import kd.epm.epdm.common.util.MetadataUtil;
import kd.epm.epdm.formplugin.etl.util.DataQueryUtil;
import kd.epm.epdm.formplugin.etl.util.EtlValidityUtil;

/**
 * 值转换
 */
public class ValueConvertFormPlugin extends AbstractFormPlugin implements CellClickListener {

    @Override
    public void registerListener(EventObject e) {
        // Registers clicks on the two editor-launching text fields and cell clicks on the
        // key-mapping grid; cellClick and cellDoubleClick are the handlers for the grid.
        super.registerListener(e);
        this.addClickListeners("sql_text","script_remark");
        EntryGrid fields = (EntryGrid) this.getControl("fields_mapping");
        fields.addCellClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // These three custom parameters come from the form that opened this one: the task number
        // and the source and target field names.
        String number = (String) this.getView().getFormShowParameter().getCustomParam("number");
        String input = (String) this.getView().getFormShowParameter().getCustomParam("input");
        String output = (String) this.getView().getFormShowParameter().getCustomParam("output");
        QFilter filter = new QFilter("number", "=", number);
        Map<String, String> propertyToAlias = MetadataUtil.getAllProperties("epdm_etl_task");
        // Loads every property that MetadataUtil lists for the task entity and takes the first
        // task whose number matches.
        DynamicObject[] load = BusinessDataServiceHelper.load("epdm_etl_task", String.join(",", propertyToAlias.keySet()), new QFilter[]{filter});
        DynamicObject update = load.length>0 ? load[0] : null;
        if(null != update){
            this.getModel().setValue("baseid",update.getPkValue());
            this.getModel().setValue("src_field",input);
            this.getModel().setValue("tar_field",output);

            DynamicObject srcMode = (DynamicObject)update.get("datamodesrc");
            if(null != srcMode){
                this.getModel().setValue("inputid",srcMode.getPkValue());
            }
            DynamicObject tarMode = (DynamicObject)update.get("datamodetar");
            if(null != tarMode){
                this.getModel().setValue("outputid",tarMode.getPkValue());
            }
            // Looks the rule up by the "vc_number" custom parameter, not by the task number, and
            // falls back to a blank rule object when none is stored.
            DynamicObject object = loadSingle();
            // Stored values are copied only when D.l of the rule's primary key is above zero. A
            // rule that already has a number gets its number field locked.
            if(D.l(object.getPkValue())>0 )
            {
                if(!StringUtils.isEmpty(object.getString("number"))){
                    this.getView().setEnable(Boolean.FALSE,"number");
                }
                this.getModel().setValue("number",object.get("number"));
                this.getModel().setValue("name",object.get("name"));
                this.getModel().setValue("info",object.get("info"));

                this.getModel().setValue("def_value", object.get("def_value"));
                this.getModel().setValue("type", object.get("type"));

                this.getModel().setValue("constant_entity",object.get("constant_entity"));

                // The SQL and script rule types share the stored columns script_tag, script and
                // script_remark. Both sets of form fields get the same values, so whichever type
                // is selected shows the stored body.
                this.getModel().setValue("sql_tag", object.get("script_tag"));
                this.getModel().setValue("sql", object.get("script"));
                this.getModel().setValue("sql_text", object.get("script_remark"));

                this.getModel().setValue("script_tag", object.get("script_tag"));
                this.getModel().setValue("script", object.get("script"));
                this.getModel().setValue("script_remark", object.get("script_remark"));

                this.getModel().setValue("fields_mapping",object.get("fields_mapping"));

                this.getModel().setValue("class_name",object.get("class_name"));

                this.getModel().setValue("sub_rules", object.get("sub_rules"));
            }
        }else{
            // With no matching task there is no base record to attach the rule to, so opening the
            // form fails with this error.
            throw new KDBizException(ResManager.loadKDString("未知的基础资料信息。","ValueConvertFormPlugin_1", "epm-epbs-formplugin"));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args){
        super.afterDoOperation(args);
        OperationResult result = args.getOperationResult();
        // A missing operation result is treated the same as a successful one.
        if(null == result || result.isSuccess()){
            if ("save".equals(args.getOperateKey())) {
                String type = (String) this.getModel().getValue("type");
                String id = "unknown";
                // Maps the rule type to the key of the field that holds that type's body, for the
                // validity check. An unmatched type leaves "unknown".
                switch (type) {
                    case "constant":
                        id = "constant_entity";
                        break;
                    case "SQL":
                        id = "sql_tag";
                        break;
                    case "script":
                        id = "script_tag";
                        break;
                    case "key":
                        id = "fields_mapping";
                        break;
                    case "java":
                        id = "class_name";
                        break;
                    case "comb":
                        id = "sub_rules";
                        break;
                }
                StringBuffer messageBuffer = new StringBuffer();
                // The rule counts as an insert when no stored rule matches "vc_number". This flag
                // goes to the validity check, which writes any failure text into messageBuffer.
                boolean insert = null == loadByNumberSingle();
                if (!EtlValidityUtil.valueConvertValidity(this.getModel(), id, messageBuffer, insert))
                {
                    throw new KDBizException(messageBuffer.toString());
                }
                // The parent gets data back and the form closes only if save returns true. The
                // parent receives the form's own custom parameters plus "name_number" holding the
                // rule number.
                if(save(type)) {
                    Map<String , Object> params =  this.getView().getFormShowParameter().getCustomParams();
                    params.put("name_number",this.getModel().getValue("number"));
                    this.getView().returnDataToParent(params);
                    this.getView().close();
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        if ("sql_text".equals(source.getKey()))
        {
            Map<String,Object> params = new HashMap<>(16);
            // The editor's "remark" carries the plain SQL and "script" carries the tagged form.
            // The "get_sql" callback maps them back the same way.
            params.put("remark", this.getModel().getValue("sql"));
            params.put("script", this.getModel().getValue("sql_tag"));
            params.put("plugin_name", this.getView().getEntityId() + "_sql");
            params.put("field", "sql");
            FormOpener.showForm(this, "isc_sql_editor", ResManager.loadKDString("SQL编辑","ValueConvertFormPlugin_2", "epm-epbs-formplugin"), params, "get_sql");
        }
        else if ("open_script_editor".equals(source.getKey())||"script_remark".equals(source.getKey()))
        {
            HashMap<String, Object> params = new HashMap<>(16);
            params.put("remark", this.getModel().getValue("script"));
            params.put("script", this.getModel().getValue("script_tag"));
            String formStatus = this.getView().getPageCache().get("form_status");
            // The script editor opens read-only when the page cache marks this form as "view", and
            // in add-new mode otherwise.
            params.put("billStatus", "view".equals(formStatus) ?OperationStatus.VIEW: OperationStatus.ADDNEW);
            params.put("env", "value_convert_script");
            // "param" is passed as the one context variable the script editor makes available.
            params.put("context_variables", Collections.singletonList("param"));
            FormOpener.showForm(this, "isc_script_editor_new",ResManager.loadKDString("脚本编辑","ValueConvertFormPlugin_3", "epm-epbs-formplugin"), params, "get_script");
        }
    }

    @Override
    public void cellClick(CellClickEvent cellClickEvent) {

    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent env) {
        super.closedCallBack(env);
        String action = env.getActionId();
        if ("get_sql".equals(action)) {
            String formStatus = this.getView().getPageCache().get("form_status");
            Map<String, Object> params = (Map) env.getReturnData();
            // Results from the SQL editor are dropped while the form is in view status. The script
            // branch below has no such check.
            if (params != null && !"view".equals(formStatus)) {
                this.getModel().setValue("sql_text", params.get("remark"));
                // The returned remark fills both sql_text and sql, so the shown text and the saved
                // SQL stay the same.
                this.getModel().setValue("sql", params.get("remark"));
                this.getModel().setValue("sql_tag", params.get("script"));
                this.getView().updateView("script_tag");
                // Only a warning is shown. The SQL is kept even when the returned tagged script is
                // null or lacks the text "as result".
                if (params.get("script") == null || !params.get("script").toString().contains("as result")) {
                    this.getView().showTipNotification(ResManager.loadKDString("警告：SQL脚本没有设置返回值as result.", "ValueConvertFormPlugin_4", "epm-epbs-formplugin"));
                }

            }
        } else if ("get_script".equals(action)) {
            Map<String, Object> params = (Map) env.getReturnData();
            if (params != null) {
                // The returned remark fills both script_remark and script.
                this.getModel().setValue("script_remark", params.get("remark"));
                this.getModel().setValue("script", params.get("remark"));
                this.getModel().setValue("script_tag", params.get("script"));
                this.getView().updateView("script_tag");
            }
        }
    }


    /**
     * Writes the form into the stored rule, or into a new one, and saves it. It returns false only
     * when the duplicate-number check stops the save.
     */
    private boolean save(String type)
    {
        DynamicObject update = loadSingle();
        //更新
        update.set("name", this.getModel().getValue("name"));
        // Blocks the save when the loaded rule has a non-empty number and an id not above zero,
        // and that number equals the number typed in the form.
        if(!StringUtils.isEmpty(update.getString("number")) && update.getLong("id")<=0 && update.getString("number").equals(D.s(this.getModel().getValue("number")))){
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("值转换规则编码[%s]重复","ValueConvertFormPlugin_5", "epm-epbs-formplugin"),update.getString("number")));
            return false;
        }
        update.set("number",this.getModel().getValue("number"));

        update.set("src_field",this.getModel().getValue("src_field"));
        update.set("tar_field",this.getModel().getValue("tar_field"));

        update.set("info", this.getModel().getValue("info"));
        update.set("def_value", this.getModel().getValue("def_value"));

        update.set("type", this.getModel().getValue("type"));

        update.set("baseid", this.getModel().getValue("baseid"));


        // Only the body fields of the selected type are copied. The other types' columns keep
        // whatever the loaded object already held.
        switch (type)
        {
            case "constant":
                // DataQueryUtil.setEntry copies the named entry's rows from the model into the
                // rule object; the "key" and "comb" types use it the same way.
                DataQueryUtil.setEntry(this.getModel(), "constant_entity", update);
                break;
            case "SQL":
                // SQL rules are stored in the same script columns as script rules, which is why
                // afterCreateNewData fills both field sets from them.
                update.set("script_remark", this.getModel().getValue("sql_text"));
                update.set("script", this.getModel().getValue("sql"));
                update.set("script_tag", this.getModel().getValue("sql_tag"));
                break;
            case "script":
                update.set("script_remark", this.getModel().getValue("script_remark"));
                update.set("script", this.getModel().getValue("script"));
                update.set("script_tag", this.getModel().getValue("script_tag"));
                break;
            case "key":
                DataQueryUtil.setEntry(this.getModel(), "fields_mapping", update);
                break;
            case "java":
                update.set("class_name", this.getModel().getValue("class_name"));
                break;
            case "comb":
                DataQueryUtil.setEntry(this.getModel(), "sub_rules", update);
                break;
        }
        SaveServiceHelper.save(new DynamicObject[]{update});
        return true;
    }

    /**
     * Never returns null: a blank "epdm_etl_vc_form" object stands in when no rule matches
     * "vc_number".
     */
    private DynamicObject loadSingle()
    {
        //FIND BY NUMBER
        DynamicObject obj = loadByNumberSingle();
        if (null == obj)
        {
            obj = BusinessDataServiceHelper.newDynamicObject("epdm_etl_vc_form");
        }
        return obj;
    }

    /**
     * Loads every property that MetadataUtil lists for the rule entity and returns the first rule
     * whose number equals "vc_number", or null when none match.
     */
    private DynamicObject loadByNumberSingle(){
        String number = (String) this.getView().getFormShowParameter().getCustomParam("vc_number");
        Map<String, String> propertyToAlias = MetadataUtil.getAllProperties("epdm_etl_vc_form");
        DynamicObject[] load = BusinessDataServiceHelper.load("epdm_etl_vc_form", String.join(",", propertyToAlias.keySet()), new QFilter[]{new QFilter("number", "=", number)});
        DynamicObject obj = load.length>0 ? load[0] : null;
        return obj;
    }
}
