/*
 * Copies a base data entity definition in three steps: openWindow shows the modal copy form
 * carrying the source id, copyData checks the number and name typed there and returns a
 * CopyFormResult with a new global id, and actionCopy saves the copy. The copy takes selected
 * header fields and every row of both entries without their row ids, and records the current user
 * and time as creator and modifier.
 */
package kd.epm.epbs.business.bd.manage;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.NumberRuleUtils;

/**
 * 基础资料实体的复制：复制实体及其选入字段、自定义字段
 */
public class ManageCopyHepler {

    private static final int MAX_LENGTH = 50;

    /**
     * 复制实体；编码、名称为空时取源实体的编码、名称加 "_copy"
     *
     * @return 复制出的实体 id
     */
    public static Long actionCopy(Object sourceId, String newName, String newNumber, Long newId) {
        // A missing source means it was deleted after the list was loaded, so the user is asked to
        // refresh.
        DynamicObject source = BusinessDataServiceHelper.loadSingle(sourceId, "epbs_basedataobject");
        if (source == null) {
            throw new KDBizException(ResManager.loadKDString("所选数据已删除，请刷新列表数据后再操作。", "ManageCopyHepler_0", "epm-epbs-business", new Object[0]));
        }
        DynamicObject copy = BusinessDataServiceHelper.newDynamicObject("epbs_basedataobject");
        // Only these header fields carry over; number, name, status and audit fields are set
        // separately below.
        for (String field : new String[]{"catalog", "type", "valuesource", "assistanttype", "filterrule", "strategy", "orgfield", "mtype"}) {
            copy.set(field, source.get(field));
        }
        copy.set("id", newId);
        // Empty values fall back to the source value plus "_copy", e.g. number "CUST" becomes
        // "CUST_copy"; no duplicate check happens here, only in copyData.
        copy.set("number", newNumber == null || newNumber.isEmpty() ? source.getString("number") + "_copy" : newNumber);
        copy.set("name", newName == null || newName.isEmpty() ? source.getString("name") + "_copy" : newName);
        // The copy is saved with enable set to "2" rather than taking the source's status.
        copy.set("enable", "2");
        long user = Long.parseLong(RequestContext.get().getUserId());
        copy.set("creator", user);
        copy.set("createtime", TimeServiceHelper.now());
        copy.set("modifier", user);
        copy.set("modifytime", TimeServiceHelper.now());
        for (String entry : new String[]{"entryentity", "centryentity"}) {
            DynamicObjectCollection rows = copy.getDynamicObjectCollection(entry);
            for (DynamicObject row : source.getDynamicObjectCollection(entry)) {
                DynamicObject newRow = rows.addNew();
                // Each row property except id is copied, so new rows never reuse the source row
                // ids.
                row.getDataEntityType().getProperties().forEach(p -> {
                    if (!"id".equals(p.getName())) {
                        newRow.set(p.getName(), row.get(p.getName()));
                    }
                });
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{copy});
        return newId;
    }

    /**
     * 复制对话框确认：校验新编码、新名称，返回复制参数
     */
    public static CopyFormResult copyData(IFormView view, long sourceId, String newNumber, Object newName) {
        // The name may arrive as a multilingual LocaleString; only its value for the current
        // locale is checked and kept.
        String name = newName instanceof LocaleString ? ((LocaleString) newName).getLocaleValue() : (newName == null ? null : String.valueOf(newName));
        if (newNumber == null || newNumber.trim().isEmpty() || name == null || name.trim().isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请填写编码和名称。", "ManageCopyHepler_1", "epm-epbs-business", new Object[0]));
        }
        // Number format first, then name length, then a database lookup for a duplicate number, so
        // the query runs only for well-formed input.
        if (!NumberRuleUtils.checkNumberV2(newNumber)) {
            throw new KDBizException(NumberRuleUtils.getMessageV2());
        }
        if (name.length() > MAX_LENGTH) {
            throw new KDBizException(ResManager.loadKDString("名称不能超过50个字符。", "ManageCopyHepler_2", "epm-epbs-business", new Object[0]));
        }
        if (QueryServiceHelper.exists("epbs_basedataobject", new QFilter("number", "=", newNumber).toArray())) {
            throw new KDBizException(String.format(ResManager.loadKDString("”%s“编码重复。", "ManageCopyHepler_3", "epm-epbs-business", new Object[0]), newNumber));
        }
        CopyFormResult result = new CopyFormResult();
        result.setSoucreId(sourceId);
        result.setNewNumber(newNumber);
        result.setNewName(name);
        // The id is generated at validation time and handed on to actionCopy, which saves the copy
        // under it.
        result.setNewId(GlobalIdUtil.genGlobalLongId());
        return result;
    }

    /**
     * 打开复制对话框，确认后回调 epbs_basedataobject_copy
     */
    public static void openWindow(IFormView view, AbstractFormPlugin plugin, Long sourceId, String title) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("epbs_basedataobject_copy");
        parameter.setCaption(title);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("sourceId", String.valueOf(sourceId));
        // The callback key equals the form id, so the plugin can match the close event to this
        // dialog by that key.
        parameter.setCloseCallBack(new CloseCallBack(plugin, "epbs_basedataobject_copy"));
        view.showForm(parameter);
    }
}
