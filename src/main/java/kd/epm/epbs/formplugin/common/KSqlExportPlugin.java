/*
 * Exports KSQL scripts as downloads: the selected list rows, every row of the list's entity, or
 * one model with its related entities. The model export concatenates statements for the model row,
 * a fixed set of related entities, and the member entities of dimension types owned by the model's
 * source app, then downloads them as a single text.
 */
package kd.epm.epbs.formplugin.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.multilingual.MetadataKsqlBuilder;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.cache.DimTypeCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;

public class KSqlExportPlugin extends AbstractBaseListPlugin {

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "btn_exportksql":
                exportKsql(false);
                break;
            case "btn_exportallksql":
                exportKsql(true);
                break;
            case "btn_exportmodelksql":
                // The long argument selects the model overload; getModelId is inherited.
                exportKsql(getModelId());
                break;
        }
    }


    private void exportKsql(boolean isAll) {
        QFilter filter = null;
        BillList billlist = this.getControl("billlistap");
        // For a selection export, an empty selection shows a tip and stops. With isAll the filter
        // stays null, so the whole entity is exported.
        if (!isAll) {
            Object[] obj = billlist.getSelectedRows().getPrimaryKeyValues();
            if (obj == null || obj.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择需要导出的记录。", "KSqlExportPlugin_1", "epm-epbs-formplugin"));
                return;
            }
            filter = new QFilter("id", "in", obj);
        }
        String url = new MetadataKsqlBuilder(this.getView().getFormShowParameter().getAppId(), billlist.getEntityId())
                .setFilter(filter != null ? filter.toArray() : null)
                .genKsqlDownloadUrl();
        this.getView().download(url);
    }


    private void exportKsql(long modelId) {
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        // The model's dimension ids filter the member entities further down.
        Set<Long> dimensionIds = modelCache.getDimensionMap().keySet();

        String modelKsl = new MetadataKsqlBuilder(modelCache.getModel().getSrcAppNum(), "epbs_model")
                .setFilter(new QFilter("id", "=", modelId).toArray())
                .genKsql() + "\n";

        List<String> list = new ArrayList<>(50);
        list.addAll(Arrays.asList("epbs_dimension", "epbs_struct_view", "epbs_propertydefined", "epbs_membpropval"
                , "epbs_bizmodel", "epbs_dimmodelref", "epbs_businessdomain", "epbs_relationmodelentity"));

        Map<Long, DimTypeBean> dimTypeMap = DimTypeCacheHelper.get().getDimTypeMap();
        for (Map.Entry<Long, DimTypeBean> dimTypeBeanEntry : dimTypeMap.entrySet()) {
            DimTypeBean dimTypeBean = dimTypeBeanEntry.getValue();
            // Only dimension types whose app matches the model's source app add their member tree
            // and base member entities.
            if (dimTypeBean.getAppNumber().equals(modelCache.getModel().getSrcAppNum())) {
                list.add(dimTypeBean.getMemberTreemodel());
                list.add(dimTypeBean.getBaseMemberModel());
            }
        }


        // Each entity is filtered by model id, except names containing "memberof", which are
        // filtered by the model's dimension ids instead; the statements are joined with newlines.
        String entityKsl = list.stream().map(entity -> {
            QFilter qFilter = new QFilter("model", "=", modelId);
            if (entity.contains("memberof")) {
                qFilter = new QFilter("dimension", "in", dimensionIds);
            }
            return new MetadataKsqlBuilder(modelCache.getModel().getSrcAppNum(), modelCache.getMetaDataEntity(entity))
                    .setFilter(qFilter.toArray())
                    .genKsql();
        }).collect(Collectors.joining("\n"));

        modelKsl += entityKsl;

        // This builder is used only to turn the already assembled text into a download URL.
        this.getView().download(new MetadataKsqlBuilder(modelCache.getModel().getSrcAppNum(), "epbs_model").genKsqlDownloadUrl(modelKsl));
    }
}
