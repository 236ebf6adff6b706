/*
 * Opens a modal list selector and rebuilds its context on the list side. createListShowParameter
 * serializes the context into a custom parameter and preselects records. openF7 then adds a close
 * callback and shows the form. On the opened list, getCtx deserializes that parameter back, and
 * genListQFilter turns the focused tree node into an "in" filter on the bill field that references
 * the context's base entity.
 */
package kd.epm.epbs.formplugin.treelist;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Optional;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class TreeListSelectedF7Helper {

    public final static String TREE_LIST_CACAHE = "treelistcacahe";

    public  final static String ENABLE_LIST_SELECTED = "enableListSelected";

    /**
     * Returns null when the custom parameter is missing or empty; otherwise the deserialized
     * context is kept in ThreadCache, so repeated calls within one thread reuse the same object.
     */
    public static TreeListF7Context getCtx(FormShowParameter formShowParameter) {
        return (TreeListF7Context) ThreadCache.get("", () -> {
            String vars_s = (String) formShowParameter.getCustomParam(TREE_LIST_CACAHE);
            if (StringUtils.isNotEmpty(vars_s)) {
                return (TreeListF7Context) ObjectSerialUtil.deSerializedBytes(vars_s);
            }
            return null;
        });
    }

    /**
     * The close callback sends the selector's result back to pluginProxy under closeCallBackId.
     */
    public static void openF7(String formId, TreeListF7Context context, AbstractFormPlugin pluginProxy, String closeCallBackId) {
        createListShowParameter(formId, context, listShowParameter -> {
            listShowParameter.setCloseCallBack(new CloseCallBack(pluginProxy, closeCallBackId));
            pluginProxy.getView().showForm(listShowParameter);
        });

    }

    /**
     * The consumer runs after every setting is applied, so it can override them; the same
     * parameter object is returned.
     */
    public static ListShowParameter createListShowParameter(String formId, TreeListF7Context context, Consumer<ListShowParameter> consumer) {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId(formId);
        listShowParameter.setBillFormId(context.getBillFormId());
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        listShowParameter.setShowTitle(Boolean.FALSE);
        // A null or empty selection leaves the list with no preselected rows.
        if (CollectionUtils.isNotEmpty(context.getSelectRecords())) {
            listShowParameter.setSelectedRows(context.getSelectRecords().toArray(new Object[0]));
        }
        // The whole context travels with the form so getCtx can restore it on the opened list.
        listShowParameter.setCustomParam(TREE_LIST_CACAHE, ObjectSerialUtil.toByteSerialized(context));
        consumer.accept(listShowParameter);
        return listShowParameter;
    }


    /**
     * Returns null when the bill has no basedata field whose base entity matches the context's
     * base entity id.
     */
    public static QFilter genListQFilter(TreeListF7Context context, TreeNode root, String focusNodeId) {
        String baseEntityId = context.getBaseEntityId();
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(context.getBillFormId());
        // Only the first matching property in the entity's property order is used.
        Optional<IDataEntityProperty> first = dataEntityType.getProperties().stream()
                .filter(property -> property instanceof BasedataProp
                        && baseEntityId.equals(((BasedataProp) property).getBaseEntityId())).findFirst();
        if (first.isPresent()) {
           Collection<Long> ids = new ArrayList<>(10);
           //只在 特殊配置中才起作用
           if(context.isRootQueryAllChilds()&& StringUtils.equals(root.getId(),focusNodeId)){
               root.iterate(100,e-> ids.add(IDUtils.toLong(e.getId())));
           }else {
               ids.add(IDUtils.toLong(focusNodeId));
           }
            return new QFilter(first.get().getName(), QCP.in, ids);
        }
        return null;
    }
}
