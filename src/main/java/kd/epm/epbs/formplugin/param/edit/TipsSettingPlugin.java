/*
 * An edit form that configures a tooltip ("Tips") for a control and hands the result back to the
 * form that opened it. On creation it loads the caller's "value" setting, given as a map or a JSON
 * string, into model fields, in either text mode (showtype "1", with optional link rows) or
 * referenced-form mode (showtype "2"). Property changes and the mode helpers switch field
 * visibility, and the custom params "_Type_", "context", "isPC" and "modelType" decide the icon
 * options and the mobile layout. Clicking btnok validates the fields, builds a map with keys such
 * as Type, Content, Billno, TriggerType and LinkData, returns it together with itemId, metaType
 * and propertyName, then closes the form.
 */
package kd.epm.epbs.formplugin.param.edit;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.util.JSONUtils;

/**
 * 提示设置编辑页面
 */
public class TipsSettingPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	/**
	 * Control types for which the show-icon option is offered; showIconConfigVisiable reads it for
	 * visibility and lockBillTriggerByControlType reads it to lock the referenced-form trigger.
	 */
	private static final List<String> canModifyShowIconControl = Arrays.asList("ButtonAp", "LabelAp", "ImageAp", "VectorAp", "BarItemAp");

    @Override
    public void initialize() {
        // btnadd and btndelete are also handled in itemClick from the advcontoolbarap toolbar;
        // iconclassname is listed here so clicking it opens the icon picker.
        addClickListeners("btnok", "btnadd", "btndelete", "iconclassname");
        addItemClickListeners("advcontoolbarap");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The F7 filter in beforeF7Select is attached only when billno is a basedata field.
        Control ctl = this.getControl("billno");
        if (ctl instanceof BasedataEdit) {
            ((BasedataEdit) ctl).addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equalsIgnoreCase(key)) {
            returnDataToParentAndClose();
        } else if ("iconclassname".equals(key)) {
            // Opens the vector icon list as a modal dialog; its result comes back to
            // closedCallBack under the action id "choosefontclass".
            FormShowParameter para = new FormShowParameter();
            para.setFormId("ide_vectorlist");
            para.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack callBack = new CloseCallBack(this, "choosefontclass");
            para.setCloseCallBack(callBack);
            this.getView().showForm(para);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        // Return data is null when the dialog is closed without a choice, which the null check
        // below absorbs.
        Map<String, Object> data = (Map<String, Object>) event.getReturnData();
        if ("choosefontclass".equals(actionId) && data != null && data.size() > 0) {
            String value = (String) data.get("value");
            // A blank selection is ignored, so the previously chosen icon class is kept.
            if (StringUtils.isNotBlank(value)) {
                this.getModel().setValue("iconclassname", value);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if ("btnadd".equalsIgnoreCase(key)) {
            addComboItem();
        } else if ("btndelete".equalsIgnoreCase(key)) {
            deleteComboItem();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 调用方传入的提示配置
        Map<String, Object> tipsMap = null;
        // The caller may pass the setting either as a ready Map or as a JSON string; a blank or
        // absent value leaves tipsMap null and takes the default branch below.
        Object value = getView().getFormShowParameter().getCustomParams().get("value");
        if (StringUtils.isNotBlank(value)) {
            tipsMap = (value instanceof Map ? (Map<String, Object>) value : (Map<String, Object>) JSONUtils.parse((String) value, Map.class));
        }

        if (tipsMap != null) {
            String type = (String) tipsMap.get("Type");
            String place = (String) tipsMap.get("Place");
            // Place defaults to "0", and returnDataToParentAndClose omits Place when it is "0", so
            // an absent Place survives a round trip unchanged.
            getModel().setValue("place", place == null ? "0" : place);
            // ShowIcon defaults to true when the key is absent, matching the default written on
            // save.
            boolean showIcon = tipsMap.get("ShowIcon") != null ? (boolean) tipsMap.get("ShowIcon") : true;
            getModel().setValue("showicon", showIcon);
            getModel().setValue("isconfirm", tipsMap.get("IsConfirm"));
            if (showIcon) {
                // The icon class is loaded only when icons are shown; otherwise the field keeps
                // its default.
                getModel().setValue("iconclassname", tipsMap.get("IconClassName") != null ? (String) tipsMap.get("IconClassName") : "");
            }
            // 文字
            if ("text".equals(type)) {
                Object linkValue = tipsMap.get("Link");
                // A missing Link key means no link table.
                boolean link = linkValue == null ? false : (boolean) linkValue;
                getModel().setValue("title", tipsMap.get("Title"));
                getModel().setValue("content", tipsMap.get("Content"));
                getModel().setValue("showtype", "1");
                getModel().setValue("link", link);
                // Text tips default to the "hover" trigger, while referenced-form tips default to
                // "click".
                getModel().setValue("triggertypetext", tipsMap.get("TriggerType") != null ? tipsMap.get("TriggerType") : "hover");
                if (link) {
                    List<Map<String, Object>> linkData = (List<Map<String, Object>>) tipsMap.get("LinkData");
                    if (linkData != null && linkData.size() > 0) {
                        // Rows are created in one batch and rowIndexes is in the same order as
                        // linkData, so counter i pairs each map with its new row.
                        int[] rowIndexes = this.getModel().batchCreateNewEntryRow("entryentity", linkData.size());
                        int i = 0;
                        for (Map<String, Object> data : linkData) {
                            this.getModel().setValue("findex", data.get("index"), rowIndexes[i]);
                            // The name arrives as a language-to-text map and is turned into a
                            // LocaleString for the multilingual field; a null name stays null.
                            this.getModel().setValue("fname", data.get("name") == null ? null : LocaleString.fromMap((Map<String, String>) data.get("name")), rowIndexes[i]);
                            this.getModel().setValue("fcode", data.get("code"), rowIndexes[i]);
                            i++;
                        }
                    }
                }
                // textShow runs after the values are set because it reads showicon and link from
                // the model to decide visibility.
                this.textShow();
            } else { // 引用表单
                this.getModel().setValue("showtype", "2");
                this.getModel().setValue("billno", tipsMap.get("Billno"));
                this.getModel().setValue("triggertypebill", tipsMap.get("TriggerType") != null ? tipsMap.get("TriggerType") : "click");
                this.billShow();
            }
        } else {
            // Without a caller setting the form starts in text mode, with the referenced-form
            // fields and the link area hidden.
            this.getModel().setValue("showtype", "1");
            this.getView().setVisible(false, "billno");
        	this.getView().setVisible(false, "advconap");
        	this.getView().setVisible(false, "triggertypebill");
        }
        // The show-icon checkbox appears only for control types listed in
        // canModifyShowIconControl.
        this.getView().setVisible(showIconConfigVisiable(), "showicon");
        
        // Mobile adjustments run last so they override the visibility set by textShow or billShow.
        if(isFromMobile()) {
        	mobileChange();
        }
    }
    
    // 移动端隐藏部分配置，触发方式固定为点击
    private void mobileChange() {
    	// Mobile hides the link area, icon, confirm, trigger and place settings and forces both
    	// trigger types to "click".
    	this.getView().setVisible(false, "advconap","link","showicon","isconfirm","triggertypetext","triggertypebill","place");
    	getModel().setValue("triggertypetext", "click");
    	getModel().setValue("triggertypebill", "click");
	}

	private boolean isFromMobile() {
    	Object customParam = this.getView().getFormShowParameter().getCustomParam("isPC");
    	// isPC is true when the param is absent or blank, otherwise it is parsed; for example
    	// "false" gives false and "true" gives true.
    	boolean isPC = StringUtils.isBlank(customParam) || Boolean.parseBoolean(customParam.toString());
    	// Example: modelType "MobileFormModel" is mobile whatever isPC says, while "BillFormModel"
    	// is mobile only when isPC is "false" and stays PC when isPC is absent.
    	String modelType = (String) this.getView().getFormShowParameter().getCustomParam("modelType");
    	// 移动端表单的模型类型
    	return "MobileBillFormModel".equals(modelType) || "MobileFormModel".equals(modelType) 
    			// 模型类型为BillFormModel时，用isPC来判断
    			|| ("BillFormModel".equals(modelType) && !isPC); 
	}

	@Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        
        // Only the first entry of the change set is read.
        Object data = e.getChangeSet()[0].getNewValue();
        String propName = e.getProperty().getName();
        
        if ("showtype".equals(propName)) {
            String value = (String) data;
            if ("1".equals(value)) { // 文字
                this.textShow();
            } else if ("2".equals(value)) { // 引用表单
                this.billShow();
            }
            // The mode helpers make fields such as link and the trigger types visible again, so
            // the mobile hiding is applied once more after every mode switch.
            if(isFromMobile()) {
            	mobileChange();
            }
        } else if ("link".equals(propName)) {
            boolean value = (boolean) data;
            // The link configuration area follows the link checkbox.
            this.getView().setVisible(value, "advconap");
        } else if("showicon".equals(propName)) {
        	boolean value = (boolean) data;
        	this.getView().setVisible(value,"iconclassname");
        	// Turning the icon off can lock the referenced-form trigger, depending on the control
        	// type.
        	this.lockBillTriggerByControlType(value);
        } else if("isconfirm".equals(propName)) {
        	boolean value = (boolean) data;
        	// Requiring confirmation forces the text trigger to "click"; clearing the checkbox
        	// does not restore the earlier trigger.
        	if(value) {
        		this.getModel().setValue("triggertypetext", "click");
        	}
        }
    }

    private void lockBillTriggerByControlType(boolean showIocn) {
    	// Only the first element of the context array is examined, and an empty or missing context
    	// leaves the trigger field untouched. Example: type "ButtonAp" with the icon off disables
    	// the trigger and sets it to "hover"; with the icon on, or with a type outside the list,
    	// it stays editable.
    	JSONArray context = (JSONArray) getView().getFormShowParameter().getCustomParam("context");
        if (context != null && context.size() > 0) {
            // 取第一条数据
            JSONObject item = context.getJSONObject(0);
            String type = item.getString("_Type_");
            // 不可切换 触发方式
            if (canModifyShowIconControl.contains(type) && !showIocn){
                this.getView().setEnable(false, "triggertypebill");
                getModel().setValue("triggertypebill", "hover");
            }else {
                this.getView().setEnable(true, "triggertypebill");
            }
        }
	}

	// 展示引用表单
    private void billShow() {
        this.getView().setVisible(false, "title");
        this.getView().setVisible(false, "content");
        this.getView().setVisible(false, "advconap");
        this.getView().setVisible(false, "link");
        this.getView().setVisible(false, "triggertypetext");
        this.getView().setVisible(true, "billno");
        this.getView().setVisible(true, "triggertypebill");
        // The cast expects showicon to hold a non-null boolean, which afterCreateNewData sets in
        // every branch except when the caller's setting is absent.
        boolean showIcon = (boolean) this.getModel().getValue("showicon");
        this.getView().setVisible(showIcon,"iconclassname");
        this.lockBillTriggerByControlType(showIcon);
    }

    // 展示文字
    private void textShow() {
        this.getView().setVisible(true, "title");
        this.getView().setVisible(true, "content");
        this.getView().setVisible(true, "link");
        this.getView().setVisible(true, "triggertypetext");
        this.getView().setVisible(false, "billno");
        this.getView().setVisible(false, "triggertypebill");
        boolean showIcon = (boolean) this.getModel().getValue("showicon");
        this.getView().setVisible(showIcon,"iconclassname");
        // The link area shows only while the link checkbox is set.
        boolean hasLink = (boolean) this.getModel().getValue("link");
        this.getView().setVisible(hasLink, "advconap");
    }

    @SuppressWarnings("rawtypes")
	private List<Map<String, Object>> getComboItems() {
        // Collects the link rows as maps with index, name and code. If any row lacks an index, a
        // default-language name or a code, the scan stops and an empty list is returned, which the
        // caller reports as empty link data.
        List<Map<String, Object>> items = new ArrayList<>();
        IDataModel model = this.getModel();
        DynamicObjectCollection rowKeyobjs = model.getEntryEntity("entryentity");
        boolean needWaring = false;
        if (rowKeyobjs != null) {
            for(Iterator rowIterator = rowKeyobjs.iterator(); rowIterator.hasNext(); ) {
                DynamicObject rowKeyObj = (DynamicObject)rowIterator.next();
                String index = rowKeyObj.getString("findex");
                OrmLocaleValue name = (OrmLocaleValue)rowKeyObj.getLocaleString("fname");
                // A name whose default-language item is empty counts as missing.
                if (name == null || StringUtils.isEmpty(name.getDefaultItem())) {
                    name = null;
                }
                String code = rowKeyObj.getString("fcode");
                if (name == null || StringUtils.isBlank(index) || StringUtils.isBlank(name.toString()) || StringUtils.isBlank(code)) {
                	needWaring = true;
                    break;
                }
                Map<String, Object> map = new HashMap();
                // An all-digit index is stored as an Integer, for example "12" becomes 12, while
                // "a1" stays the string "a1" and is rejected later on save.
                if (Pattern.compile("[0-9]*").matcher(String.valueOf(index)).matches()) {
                    map.put("index", Integer.parseInt(index));
                } else {
                    map.put("index", index);
                }
                map.put("name", name);
                map.put("code", code);
                items.add(map);
            }
        }
        return needWaring?Collections.EMPTY_LIST:items;
    }

	private void returnDataToParentAndClose() {
        Map<String, Object> para = new HashMap<>();
        Map<String, Object> data = new HashMap<>();

        // The caller's identifying params are echoed back so the opener knows which item and
        // property the setting belongs to.
        para.put("itemId", getView().getFormShowParameter().getCustomParams().get("itemId"));
        para.put("metaType", getView().getFormShowParameter().getCustomParams().get("metaType"));
        para.put("propertyName", getView().getFormShowParameter().getCustomParams().get("propertyName"));

        String radioValue = (String) this.getModel().getValue("showtype");
        String fontClass = (String) this.getModel().getValue("iconclassname");
        Object showicon = this.getModel().getValue("showicon");
        Boolean isConfirm = (Boolean) this.getModel().getValue("isconfirm");
        String place = (String) this.getModel().getValue("place");
        // Place is written only when it is not "0", mirroring the default used on load.
        if(!"0".equals(place))
        	data.put("Place",place);
        data.put("_Type_", "Tips");
        if (StringUtils.isNotBlank(fontClass)) {
            data.put("IconClassName", fontClass);
        }
        // A null show-icon value is saved as true.
        data.put("ShowIcon", showicon == null ? true : (boolean) showicon);
        
        if ("1".equals(radioValue)) { // 文字
            ILocaleString title = (ILocaleString) this.getModel().getValue("title");
            ILocaleString billno = (ILocaleString) this.getModel().getValue("content");
            String triggerType = (String) this.getModel().getValue("triggertypetext");
            Object linkValue = this.getModel().getValue("link");
            boolean link = linkValue == null ? false : (boolean) linkValue;
            // Content is required in text mode; the title may be empty.
            if (billno == null || StringUtils.isBlank(billno.toString())) {
                this.getView().showTipNotification(ResManager.loadKDString("有内容未按要求填写。", "TipsSettingPlugin_1", "epm-epbs-formplugin", new Object[0]));
                return;
            }
            data.put("Title", title);
            data.put("Type", "text");
            data.put("Content", billno);
            data.put("TriggerType", StringUtils.isNotBlank(triggerType) ? triggerType : "hover");
            data.put("IsConfirm", isConfirm);
            if (link) {
                // Link and LinkData are written only when the link checkbox is set.
                data.put("Link", link);
                List<Map<String, Object>> items = this.getComboItems();
                String str = null;
                if (!items.isEmpty()) {
                    Iterator itemIterator = items.iterator();
                    Boolean flag = true;

                    while(itemIterator.hasNext()) {
                    	Map<String, Object> m = (Map)itemIterator.next();
                        str = m.get("index").toString();
                        // Indexes converted to Integer pass this check, so any non-numeric index
                        // string aborts the whole save with a notice and leaves the form open.
                        if (!Pattern.compile("[0-9]*").matcher(String.valueOf(str)).matches()) {
                        	flag = false;
                        	this.getView().showTipNotification(ResManager.loadKDString("“索引”只能是数字。", "TipsSettingPlugin_3", "epm-epbs-formplugin", new Object[0]));
                        	return;
                        }
                    }
                    if(flag) {
                    	data.put("LinkData", items);
                    }   
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("链接配置数据不能为空","TipsSettingPlugin_2", "epm-epbs-formplugin", new Object[0]));
                    return;
                }
            }

        } else {// 引用表单
            Object value = this.getModel().getValue("billno");
            String billno = "";
            // The billno field holds a basedata object, and its number is used as the referenced
            // form number.
            if(value instanceof DynamicObject) {
            	billno = ((DynamicObject) value).getString("number");
            }
            String triggerType = (String) this.getModel().getValue("triggertypebill");
            if (StringUtils.isBlank(billno)) {
                this.getView().showTipNotification(ResManager.loadKDString("表单号不能为空","TipsSettingPlugin_4", "epm-epbs-formplugin", new Object[0]));
                return;
            }

            // The number must exist in the metadata; an unknown number aborts the save with a
            // notice.
            if(!MetadataDao.checkNumber(billno)) {
            	this.getView().showTipNotification(ResManager.loadKDString("请填入存在的表单号。", "TipsSettingPlugin_5", "epm-epbs-formplugin", new Object[0]));
                return;
            }

            data.put("Type", "bill");
            data.put("Billno", billno);
            data.put("TriggerType", StringUtils.isNotBlank(triggerType) ? triggerType : "click");

        }
        // Every validation failure returns before this point, so data goes back to the parent only
        // when all checks passed.
        para.put("value", data);
        this.getView().returnDataToParent(para);
        this.getView().close();
    }

    private void deleteComboItem() {
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        IDataModel model = this.getView().getService(IDataModel.class);
        // Selection comes from the client entry state; an empty array or a first index of -1
        // counts as no selection.
        int[] rowIndexs = proxy.getEntryState("entryentity").getSelectedRows();
        if (rowIndexs.length > 0 && rowIndexs[0] != -1) {
            model.deleteEntryRows("entryentity", rowIndexs);
        } else {
            // The notice is shown for 3000 milliseconds.
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "TipsSettingPlugin_6", "epm-epbs-formplugin", new Object[0]), 3000);
        }
    }

    // 新增一行链接配置并选中
    private void addComboItem() {
        IDataModel model = this.getView().getService(IDataModel.class);
        AbstractGrid grid = this.getView().getControl("entryentity");
        model.getDataEntity(true);
        // The new row is selected at once and its name field set to null.
        int newRowKey = model.createNewEntryRow("entryentity");
        grid.selectRows(newRowKey, true);
        getModel().setValue("fname", null, newRowKey);
    }

    //是否显示图标相关的信息
    private boolean showIconConfigVisiable() {
        // An explicit "_Type_" param takes precedence; otherwise the first context element's type
        // decides, and with neither the icon option is hidden.
        String listType = (String) this.getView().getFormShowParameter().getCustomParam("_Type_");
        if (StringUtils.isNotBlank(listType)) {
            return canModifyShowIconControl.contains(listType);
        }else {
            JSONArray context = (JSONArray) getView().getFormShowParameter().getCustomParam("context");
            if (context != null && context.size() > 0) {
                // 取第一条数据
                JSONObject item = context.getJSONObject(0);
                String type = item.getString("_Type_");
                return canModifyShowIconControl.contains(type);
            }
        }
        return false;
    }

	@Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // On mobile the billno picker is limited to forms whose model type is one of the two
        // mobile types; on PC no filter is added.
        if(isFromMobile()) {
        	List<String> filterParm = new ArrayList<>(2);
        	filterParm.add("MobileBillFormModel");
        	filterParm.add("MobileFormModel");
        	QFilter qFilter = new QFilter("modeltype", "in", filterParm);
        	evt.addCustomQFilter(qFilter);
        }
    }
}
