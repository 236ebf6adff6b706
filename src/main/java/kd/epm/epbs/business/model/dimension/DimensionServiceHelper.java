/*
 * Form-side helpers for dimension maintenance. They open the member range picker, show or hide
 * relation field controls by data source type, validate a manually entered dimension, and save it
 * with its default views. saveData does not repeat the checks of checkAddData. It numbers the
 * dimension after the model's others, writes a view group and a default view under it, and
 * invalidates the model's cache.
 */
package kd.epm.epbs.business.model.dimension;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.model.f7.PeriodMemberF7Parameter;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.common.enums.model.ViewScopeEnum;
import kd.epm.epbs.common.model.bean.relation.RelationTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.NumberRuleUtils;

/**
 * 维度：手工新增维度的校验与保存
 */
public class DimensionServiceHelper {

    /**
     * Entity of dimension rows, used by the duplicate checks and the dseq lookup.
     */
    private static final String DIMENSION = "epbs_dimension";

    /**
     * 添加成员：以参数打开成员范围F7（期间参数打开期间范围F7），关闭时回调 addmember，返回 MultiF7Result
     */
    public static void addMember(AbstractFormPlugin plugin, AbstractMemberF7Parameter f7Parameter) {
        FormShowParameter parameter = new FormShowParameter();
        // A PeriodMemberF7Parameter gets the period range form; any other parameter type gets the
        // generic member range form.
        parameter.setFormId(f7Parameter instanceof PeriodMemberF7Parameter ? "epbs_periodmemberrangef7" : "epbs_dimmemberrangef7");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // Both the JSON and the concrete class name are passed, since plain JSON does not record
        // which subclass was serialized.
        parameter.setCustomParam("Member_F7_Param", JSON.toJSONString(f7Parameter));
        parameter.setCustomParam("Member_F7_Param_ClassName", f7Parameter.getClass().getName());
        parameter.setCloseCallBack(new CloseCallBack(plugin, "addmember"));
        plugin.getView().showForm(parameter);
    }

    /**
     * 关系模型字段的取数类型（type，维度库时再看来源 sourcedim）决定显示哪些字段：
     * 维度库为维度与成员范围，多维模型为模型与其维度，基础资料为基础资料，无为数据类型
     */
    public static void setVisibleFlex(AbstractFormPlugin plugin, boolean visible, String name) {
        IDataModel model = plugin.getView().getModel();
        // For DIMLIB the effective type becomes the sourcedim value when one is set, and that
        // value is then matched against the map keys below; an empty or null sourcedim keeps
        // DIMLIB.
        String type = (String) model.getValue("type");
        if (RelationTypeEnum.DIMLIB.getType().equals(type)) {
            Object sourceDim = model.getValue("sourcedim");
            type = sourceDim == null || StringUtils.isEmpty(sourceDim.toString()) ? RelationTypeEnum.DIMLIB.getType() : sourceDim.toString();
        }
        Map<String, String[]> fields = new LinkedHashMap<>(4);
        fields.put(RelationTypeEnum.DIMLIB.getType(), new String[]{"dimension", "entryentity", "addmember", "delmember"});
        fields.put(RelationTypeEnum.MODEL.getType(), new String[]{"bizmodel", "dimensionref"});
        fields.put(RelationTypeEnum.BASICDATA.getType(), new String[]{"basedata"});
        fields.put(RelationTypeEnum.NOTHING.getType(), new String[]{"datatye"});
        String finalType = type;
        // With visible true, only the group whose key equals the effective type is shown and the
        // others are hidden; with visible false the comparison flips, hiding the matching group
        // and showing the rest. A type matching no key puts every group on the opposite side.
        fields.forEach((t, keys) -> plugin.getView().setVisible(t.equals(finalType) == visible, keys));
        // sourcedim follows the raw type, not the effective one, so it stays tied to DIMLIB being
        // chosen.
        plugin.getView().setVisible(RelationTypeEnum.DIMLIB.getType().equals(model.getValue("type")) == visible, "sourcedim");
    }

    /**
     * 手工录入的维度（dimnumber、dimname、dimshortnumber）的校验，体系取自参数 model
     * @return 错误信息，通过时为空
     */
    public static String checkAddData(AbstractFormPlugin plugin) {
        IDataModel model = plugin.getView().getModel();
        String number = (String) model.getValue("dimnumber");
        Object name = model.getValue("dimname");
        String shortNumber = (String) model.getValue("dimshortnumber");
        // Name is read as an Object and tested through toString, so a non-string value is accepted
        // as long as it prints non-empty.
        if (StringUtils.isEmpty(number) || name == null || StringUtils.isEmpty(name.toString()) || StringUtils.isEmpty(shortNumber)) {
            return ResManager.loadKDString("请填写编码、名称和简码。", "DimensionServiceHelper_0", "epm-epbs-business");
        }
        // Format rules live in NumberRuleUtils, whose message getters supply the error text.
        if (!NumberRuleUtils.checkNumber(number)) {
            return NumberRuleUtils.getMessage();
        }
        if (!NumberRuleUtils.checkShortNumber(shortNumber)) {
            return NumberRuleUtils.getShrotNumberMessage();
        }
        // Example: number ABC with short number ABC fails here even after both pass their own
        // format checks.
        if (number.equals(shortNumber)) {
            return ResManager.loadKDString("编码和简码不能一致。", "DimensionServiceHelper_1", "epm-epbs-business");
        }
        // The model id comes from the form's custom parameter model; duplicates are checked only
        // within that model.
        long modelId = IDUtils.toLong(plugin.getView().getFormShowParameter().getCustomParam("model"));
        if (QueryServiceHelper.exists(DIMENSION, new QFilter("number", "=", number).and("model", "=", modelId).toArray())) {
            return String.format(ResManager.loadKDString("”%s“编码重复。", "DimensionServiceHelper_2", "epm-epbs-business"), number);
        }
        if (QueryServiceHelper.exists(DIMENSION, new QFilter("shortnumber", "=", shortNumber).and("model", "=", modelId).toArray())) {
            return String.format(ResManager.loadKDString("”%s“简码重复。", "DimensionServiceHelper_3", "epm-epbs-business"), shortNumber);
        }
        return "";
    }

    /**
     * 保存新维度：顺序号排在体系的维度之后，id 写回维度；并建立它的默认视图组及其下的默认公共视图
     * @return dimId：新维度的id，viewId：默认视图的id
     */
    public static JSONObject saveData(DynamicObject dimension) {
        long modelId = dimension.getLong("model");
        // Highest dseq among the model's dimensions plus one; a model with no dimensions gives 1.
        int maxDseq = QueryServiceHelper.query(DIMENSION, "dseq", new QFilter("model", "=", modelId).toArray())
                .stream().mapToInt(d -> d.getInt("dseq")).max().orElse(0);
        dimension.set("dseq", maxDseq + 1);
        dimension.set("enable", true);
        // Saved first; the views below and the returned result both read dimension.getLong("id").
        SaveServiceHelper.save(new DynamicObject[]{dimension});
        String number = dimension.getString("number");
        // The group comes first (groupId 0 makes it a group), then the default view under it named
        // number_Default; e.g. dimension Entity gives views Entity and Entity_Default.
        long groupId = saveView(dimension, modelId, number, ResManager.loadKDString("默认视图组", "DimensionServiceHelper_4", "epm-epbs-business"), 0L);
        long viewId = saveView(dimension, modelId, number + "_Default", ResManager.loadKDString("默认视图", "DimensionServiceHelper_5", "epm-epbs-business"), groupId);
        // Invalidated so later reads through the model cache include the new dimension.
        EpbsModelCacheHelper.invalidateModelKeyById(modelId);
        JSONObject result = new JSONObject();
        result.put("dimId", dimension.getLong("id"));
        result.put("viewId", viewId);
        return result;
    }

    /** 维度的公共视图，在视图组 groupId 下（为0时它本身是视图组） */
    private static long saveView(DynamicObject dimension, long modelId, String number, String name, long groupId) {
        DynamicObject view = BusinessDataServiceHelper.newDynamicObject(EpbsModelCacheHelper.get(modelId).getMetaDataEntity("epbs_struct_view"));
        view.set("number", number);
        view.set("name", name);
        view.set("dimension", dimension.getLong("id"));
        view.set("model", modelId);
        view.set("type", ViewScopeEnum.COMMOM.getValue());
        // groupId 0 yields a non-default group with parent 0; any other groupId yields a default,
        // non-group view under that group.
        view.set("isgroup", groupId == 0L);
        view.set("parent", groupId);
        view.set("isdefault", groupId != 0L);
        view.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{view});
        return view.getLong("id");
    }
}
