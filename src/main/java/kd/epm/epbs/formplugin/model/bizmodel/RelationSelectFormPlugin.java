/*
 * Edits one relation-fetch dimension definition and hands it back to the calling form as a map.
 * registerListener routes the F7 lookups of four basedata fields and the member buttons to this
 * class. propertyChanged clears fields that depend on the one just changed. The addmember button
 * opens a member picker, and closedCallBack turns its result into rows of the member entry grid.
 * On "donothing" the number and member scope are checked; after a successful "btnok",
 * createRelationData builds the result from the data entity and those rows. The model, business
 * domain, cube number and existing numbers all come from custom parameters of the show parameter.
 */
package kd.epm.epbs.formplugin.model.bizmodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.business.model.bizmodel.BizModelServiceHelper;
import kd.epm.epbs.business.model.dimension.DimensionServiceHelper;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.common.model.IMetaDataEntity;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.bean.relation.RelationTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;

/**
* 关联取数维度多F7插件
*/
public abstract class RelationSelectFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, IMetaDataEntity {

    /**
     * Key of the member-scope entry grid. Its rows are cleared when the dimension changes or a new
     * picker result arrives, and createMemberMap reads them when building the result.
     */
    public static final String ENTRYENTITY = "entryentity";


    /**
     * The same listener, this, serves all four basedata fields, so beforeF7Select tells them apart
     * by property name. Of the two registered buttons, click below acts only on addmember.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit dimension = this.getControl("dimension");
        dimension.addBeforeF7SelectListener(this);

        BasedataEdit bizmodel = this.getControl("bizmodel");
        bizmodel.addBeforeF7SelectListener(this);

        BasedataEdit dimensionref = this.getControl("dimensionref");
        dimensionref.addBeforeF7SelectListener(this);

        BasedataEdit basedata = this.getControl("basedata");
        basedata.addBeforeF7SelectListener(this);
        this.addClickListeners(new String[]{"addmember", "delmember"});
    }




    /**
     * Hides fields that are only carried as data and resets the changed flag, so the defaults of a
     * new record do not count as user edits. When a cubeNumber parameter is present, ismustinput
     * is disabled.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //不显示的属性的值
        getView().setVisible(false,new String[]{"businessdomainid","bizmodel","dimensionref","basedata","datatye"});

        this.getModel().setDataChanged(false);


        String cubNumber = (String)this.getView().getFormShowParameter().getCustomParam("cubeNumber");
        if (StringUtils.isNotBlank(cubNumber)) {
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"ismustinput"});
        }
    }

    /**
     * Returns 0L when the "model" parameter is absent; a present value is cast to Long. The result
     * filters the F7 lookups and selects the model cache.
     */
    protected Long getModelId() {
        Object model = this.getView().getFormShowParameter().getCustomParam("model");
        if (model != null) {
            return (Long)model;
        }
        return 0L;
    }

    /**
     * Read as a boxed Long; createRelationData unboxes it to long.
     */
    private Long getDimensionId(){
        return  (Long)this.getModel().getValue("dimension_id");
    }

    private Long getMultiModelId(){
        return  (Long)this.getModel().getValue("bizmodel_id");
    }

    /**
     * The model cache is updated before any value is read. For "donothing" the checks run in
     * order: allowed characters, BizModelServiceHelper.checkNumber, duplicates, then the member
     * scope. The first failure shows a tip and cancels the operation.
     */
    @Override
    public void beforeDoOperation( BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        this.getView().getModel().updateCache();
        String opType = ((FormOperate)args.getSource()).getType();
        if ("donothing".equals(opType)) {

            String number = (String) getModel().getValue("number");
            String errorMsg = ResManager.loadKDString("编码长度应为3到50个字符，仅可包含数字、字母和下划线，编码不能以下划线开头。请避免使用保留字段：all、other、none。",
                    "RelationSelectFormPlugin_3", "epm-epbs-formplugin", new Object[0]);
            // A true result means the number has characters outside letters, digits and
            // underscore, e.g. "ab-c"; the same message is shown as for checkNumber.
            boolean check = checkRelNumberByDb();
            if(check){
                this.getView().showTipNotification(errorMsg);
                args.setCancel(true);
                return;
            }

            // Any further number rules come from BizModelServiceHelper.checkNumber; a false result
            // cancels with the same message.
            boolean b = BizModelServiceHelper.checkNumber(number);
            if (!b) {
                this.getView().showTipNotification(errorMsg);
                args.setCancel(true);
                return;
            }

            // number_cache is a comma-separated list of numbers already in use, compared
            // case-insensitively. For "Abc,def" and number "ABC" the set is {abc, def}, it
            // contains "abc", and the save is cancelled.
            Object numberCache = this.getView().getFormShowParameter().getCustomParam("number_cache");
            if (!ObjectUtils.isEmpty(numberCache)) {
                HashSet<String> set = new HashSet(Arrays.asList(numberCache.toString().toLowerCase(Locale.ENGLISH).split(",")));
                if (set.contains(number.toLowerCase(Locale.ENGLISH))) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("”%s“编码重复。", "ManageObjectPlugin_5", "epm-epbs-formplugin", new Object[0]), number));
                    args.setCancel(true);
                    return;
                }
            }

            //关联取数维度为已有维度时判断分录是否填写
            Object type = getModel().getValue("type");
            // Rows are required only when both type and sourcedim equal the DIMLIB type. The type
            // variable is reused to hold sourcedim.
            if (!ObjectUtils.isEmpty(type)) {
                if(RelationTypeEnum.DIMLIB.getType().equals(type)){
                    type = getModel().getValue("sourcedim");
                    if(RelationTypeEnum.DIMLIB.getType().equals(type)){
                        //检查维度成员可选范围是否已填写；
                        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRYENTITY);
                        if(entryEntity==null||entryEntity.size()==0){
                            this.getView().showTipNotification(ResManager.loadKDString("维度成员可选范围不能为空。","RelationSelectFormPlugin_2","epm-epbs-formplugin", new Object[0]));
                            args.setCancel(true);
                            return;
                        }
                    }
                }
            }

        }
    }

    /**
     * A null result is allowed to continue; only a result that reports failure stops here.
     */
    @Override
    public void afterDoOperation( AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if (operationResult != null) {
            if (!operationResult.isSuccess()) {
                return;
            }
        }

        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Only the "btnok" operation returns data. The parent receives the map under the key
        // "data".
        if ("btnok".equals(operateKey)) {
            Map<String, Object> returnData = new HashMap<>(16);
            Map<String, Object> relationData = createRelationData();
            returnData.put("data",createRelationData());
            this.getView().returnDataToParent(returnData);
        }
    }


    /**
     * 编码格式校验，不符合时返回true
     * @return
     */
    private boolean checkRelNumberByDb() {
        String number = (String) getModel().getValue("number");
        // The pattern needs at least one character, and each must be a letter, digit or
        // underscore. "a_1" passes and returns false; "" or "a b" return true.
        String regex = "^[a-zA-Z0-9_]+$";
        if (!number.matches(regex)) {
            return true;
        }
        return false;
    }

    /**
     * 创建更新的数据
     * @return
     */
    private Map<String, Object> createRelationData() {

        Map resultMap = new HashMap<>(16);

        DynamicObject modelobj = getModel().getDataEntity();

        String number = modelobj.getString("number");

        Object name = modelobj.get("name");

        Object description = modelobj.get("description");

        // If both ids are non-zero, dimensionref_id wins because it is written second. With
        // dimension 10 and dimensionref 20, "dimension" ends up as 20; with both 0 the key is not
        // written.
        long dimensionId = getDimensionId();
        long refdimensionId = modelobj.getLong("dimensionref_id");

        // A multilingual value comes as a map and becomes a LocaleString; any other value is
        // stored as its string form.
        if (name instanceof Map) {
            resultMap.put("dimname", LocaleString.fromMap((Map) name));
        } else {
            resultMap.put("dimname", name.toString());
        }


        if (description instanceof Map) {
            resultMap.put("dimdescription", LocaleString.fromMap((Map) description));
        } else {
            resultMap.put("dimdescription", description.toString());
        }

        resultMap.put("dimnumber", number);

        String type = modelobj.getString("type");
        if (dimensionId != 0) {
            resultMap.put("dimension", dimensionId);
        }

        if(refdimensionId != 0){
            resultMap.put("dimension", refdimensionId);
        }

        resultMap.put("bizmodel", modelobj.getLong("bizmodel_id"));
        resultMap.put("basedata", modelobj.getLong("basedata_id"));
        resultMap.put("isconnect",  modelobj.getString("isconnect"));

        resultMap.put("ismustinput", modelobj.getString("ismustinput"));

        resultMap.put("datatye",modelobj.getString("datatye"));


        // For DIMLIB the type is kept and the type variable is then replaced by sourcedim, so the
        // branch below follows sourcedim. With type DIMLIB and sourcedim MODEL, dimtable comes
        // from dimensionref.
        if (RelationTypeEnum.DIMLIB.getType().equals(type)) {
            resultMap.put("type", type);
            type = modelobj.getString("sourcedim");
            resultMap.put("sourcedim", type);
        } else {
            resultMap.put("type", type);
        }


        // dimtable is the number of the object the chosen source points to, and the member list is
        // added only for a dimension-library source. NOTHING gives an empty dimtable; any other
        // type leaves the key absent.
        if (RelationTypeEnum.DIMLIB.getType().equals(type)) {
            DynamicObject dimension = (DynamicObject) getModel().getValue("dimension");
            resultMap.put("dimtable", dimension.get("number"));
            resultMap.put("member", createMemberMap());
        } else if (RelationTypeEnum.MODEL.getType().equals(type)) {
            DynamicObject dimensionref = (DynamicObject)getModel().getValue("dimensionref");
            resultMap.put("dimtable", dimensionref.get("number"));

        } else if (RelationTypeEnum.BASICDATA.getType().equals(type)) {
            DynamicObject basedata = (DynamicObject) getModel().getValue("basedata");
            resultMap.put("dimtable", basedata.get("number"));
        } else if (RelationTypeEnum.NOTHING.getType().equals(type)) {
            resultMap.put("dimtable", "");
        }
        return resultMap;
    }

    /**
     * Each lookup is limited to the current model; bizmodel candidates also need type "1".
     */
    @Override
    public void beforeF7Select( BeforeF7SelectEvent beforeF7SelectEvent) {
        String propName = beforeF7SelectEvent.getProperty().getName();
        if ("dimension".equals(propName)) {
            beforeF7SelectEvent.getCustomQFilters().add(new QFilter("model", "=", getModelId()));
        } else if ("bizmodel".equals(propName)) {
            beforeF7SelectEvent.getCustomQFilters().add(new QFilter("model", "=", getModelId()).and(new QFilter("type", "=", "1")));

        }else if("dimensionref".equals(propName)){
            // dimensionref is offered only after a model is chosen. A value of 0 shows a tip and
            // cancels the lookup.
            Long multiModelId = getMultiModelId();
            if(multiModelId==0){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择模型","RelationSelectFormPlugin_4","epm-epbs-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            // Candidate dimension ids are the union of epbs_dimmodelref rows for the current
            // business domain and rows for the chosen model. An id found in both queries appears
            // twice, which does not change the "in" filter.
            List<Long> idList = new ArrayList<>();
            Arrays.stream(BusinessDataServiceHelper.load(getMetaDataEntity(this.getView(), "epbs_dimmodelref"), "dimension_id",
                            new QFilter("businessdomain", "=", getBusinessdomainid()).toArray()))
                    .forEach(c -> idList.add(c.getLong("dimension_id")));
            Arrays.stream(BusinessDataServiceHelper.load(getMetaDataEntity(this.getView(), "epbs_dimmodelref"), "dimension_id",
                            new QFilter("bizmodel", "=", multiModelId).toArray()))
                    .forEach(c -> idList.add(c.getLong("dimension_id")));
            beforeF7SelectEvent.getCustomQFilters().add(new QFilter("model", "=", getModelId()).and(new QFilter("id", "in", idList)));
        }
    }

    /**
     * Only delegates to the base class.
     */
    @Override
    public void beforeClosed( BeforeClosedEvent e) {
        super.beforeClosed(e);
    }


    /**
     * Changing type or sourcedim re-runs the helper's visibility toggling for that field.
     */
    @Override
    public void propertyChanged( PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if ("type".equals(name)||"sourcedim".equals(name)) {
            DimensionServiceHelper.setVisibleFlex(this,true,name);

        }
        // Member rows belong to the previous dimension, so they are cleared when the dimension
        // changes.
        if ("dimension".equals(name)) {
            this.getModel().deleteEntryData(ENTRYENTITY);
        }
        // dimensionref candidates depend on the chosen model, so its old value is cleared.
        if ("bizmodel".equals(name)){
            this.getModel().setValue("dimensionref",null);
        }
    }

    @Override
    public void click( EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        // The picker is opened through the helper with the subclass's parameter; its result
        // returns in closedCallBack with action id "addmember".
        if ( "addmember".equals(key)) {
            DimensionServiceHelper.addMember(this, getMemberF7Paramter());
        }
    }

    /**
     * 子类实现，添加成员参数设置
     * @return
     */
    protected abstract AbstractMemberF7Parameter getMemberF7Paramter();

    /**
     * A null return, as when the picker closes without a result, keeps the current rows. Otherwise
     * the grid is replaced, not merged, with the new selection.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("addmember".equals(actionId)) {
            MultiF7Result multiF7Result = (MultiF7Result)closedCallBackEvent.getReturnData();
            if (multiF7Result != null) {
                this.getModel().deleteEntryData(ENTRYENTITY);
                List<EpbsSelectedMember> list = multiF7Result.getSelectedMemberList();
                setMemberlistData(list);
            }
        }
    }

    /**
     * 设置分录表格数据
     * @param list
     */
    public void setMemberlistData(List<EpbsSelectedMember> list) {
        // A null or empty list adds no rows, but the grid view is still refreshed at the end.
        if(list!=null&&list.size()>0){
            List<Long> idList = new ArrayList<>();
            list.forEach(c-> idList.add(c.getId()));
            Map<String, DynamicObject> map = new HashMap<>();
            // The dimension id is parsed from its string form, and the model cache maps it to the
            // member tree entity whose records hold each member's view.
            Long dimensionId = Long.parseLong(this.getModel().getValue("dimension_id").toString());
            EpbsModelCache modelCache = EpbsModelCacheHelper.get(getModelId());
            DimTypeBean dimType = modelCache.getDimTypeByDimensionId(dimensionId);
            String memberTreemodel = dimType.getMemberTreemodel();
            // Loads id and view for all selected members in one query, keyed by id as a string, to
            // match selectedMember.getId().toString() below.
            Arrays.stream(BusinessDataServiceHelper.load(memberTreemodel, "id,view", new QFilter("id", "in", idList).toArray()))
                    .forEach(c-> map.put(c.getString("id"),c.getDynamicObject("view")));
            // The rows are created in one batch and then filled by index, so row i matches list
            // element i.
            this.getModel().batchCreateNewEntryRow(ENTRYENTITY,list.size());
            DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(ENTRYENTITY);
            for (int i = 0; i < list.size(); i++) {
                EpbsSelectedMember selectedMember = list.get(i);
                DynamicObject dynamicObject = map.get(selectedMember.getId().toString());
                DynamicObject entry = dynamicObjects.get(i);
                entry.set("memberid", selectedMember.getId());
                entry.set("membername", selectedMember.getName());
                entry.set("membernumber", selectedMember.getNumber());
                // The view id and name come from the view object loaded for this member, not from
                // the picker result.
                entry.set("viewid", dynamicObject.getLong("id"));
                entry.set("viewname", dynamicObject.getString("name"));
                entry.set("scope", selectedMember.getScope());
            }
        }
        this.getView().updateView(ENTRYENTITY);
    }

    /**
     * Returns 0L when the "businessdomainid" parameter is absent; the value is used in the
     * dimensionref filter.
     */
    protected Long getBusinessdomainid() {
        Object businessdomainid = getView().getFormShowParameter().getCustomParam("businessdomainid");
        if (businessdomainid != null) {
            return (Long)businessdomainid;
        }
        return 0L;
    }

    /**
     * 创建成员数据列表
     * @return
     */
    private List<Map<String, String>> createMemberMap() {
        // Builds one map of six string values per entry row, in row order. Numeric ids such as
        // memberid and viewid are returned in their string form.
        List<Map<String, String>> result = new ArrayList<>();
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRYENTITY);
        for (DynamicObject dim : entryEntity) {
            Map map = new HashMap<>();
            map.put("memberid", dim.getString("memberid"));
            map.put("membernumber", dim.getString("membernumber"));
            map.put("membername", dim.getString("membername"));
            map.put("viewid", dim.getString("viewid"));
            map.put("viewname", dim.getString("viewname"));
            map.put("scope", dim.getString("scope"));
            result.add(map);
        }
        return result;
    }

}
