/*
 * Tracks what happens to ETL tasks across an import, in two steps. The "parse" operation records
 * the current status of each task listed in the main_resources entry into the page cache, keyed by
 * task id. The later "btn_import" operation reads those cached statuses back to choose each
 * imported task's new status, then saves the tasks. It also refreshes the table model of any
 * voucher or balance preset model that a task uses as its source or target. Parse must run on the
 * same page before import, or no statuses are cached and every imported task is set to Draft.
 */
package kd.epm.epdm.formplugin.etl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetFormHepler;
import kd.epm.epdm.common.enums.DataModelPresetEnum;
import kd.epm.epdm.common.enums.ETLStatusEnum;

public class EtlTaskImportFormPlugin extends AbstractFormPlugin{
    @Override
    public void initialize() {
        super.initialize();
        // Puts the task entity name into the form's show parameter, the same entity that both
        // operations below load from.
        this.getView().getFormShowParameter().setCustomParam("entityName","epdm_etl_task");
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if("btn_import".equals(operateKey)){
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            List<Object> successPkIds=operationResult.getSuccessPkIds();
            // List.remove(Object) removes only the first null, so at most one null id is dropped
            // before the "in" filter.
            successPkIds.remove(null);
            DynamicObject[] dys = BusinessDataServiceHelper.load("epdm_etl_task","id,status,datamodesrc,datamodetar",
                    new QFilter[]{new QFilter("id", "in", successPkIds)});
            Set<Long> modelIDs=new HashSet<>();
            for(DynamicObject dy:dys){
                //导入前已存在且非草稿状态的任务置为待部署，否则置为草稿
                String status = getPageCache().get(getCacheKey(dy.getLong("id")));
                // A task with a cached status that is a known number other than Draft becomes
                // ToBeDeployed. Every other case becomes Draft, including a cached Draft status
                // and an id the parse step never cached.
                status = ETLStatusEnum.numberExists(status) && !ETLStatusEnum.Draft.getNumber().equals(status) ? ETLStatusEnum.ToBeDeployed.getNumber() : ETLStatusEnum.Draft.getNumber();
                dy.set("status", status);
                DynamicObject model = dy.getDynamicObject("datamodesrc");
                // Only the voucher and balance preset models are collected. The Set keeps each
                // model id once, even when many tasks or both ends of one task point at it.
                if( null != model && (DataModelPresetEnum.T_EPM_VOUCHER.getId().equals(model.getLong("id"))||DataModelPresetEnum.T_EPM_BALANCE.getId().equals(model.getLong("id")))){
                    modelIDs.add(model.getLong("id"));
                }
                model = dy.getDynamicObject("datamodetar");
                if( null != model && (DataModelPresetEnum.T_EPM_VOUCHER.getId().equals(model.getLong("id"))||DataModelPresetEnum.T_EPM_BALANCE.getId().equals(model.getLong("id")))){
                    modelIDs.add(model.getLong("id"));
                }
            }
            // Task statuses are saved before the table models are refreshed.
            SaveServiceHelper.save(dys);

            for(Long id:modelIDs){
                DataModelPresetFormHepler.updateTableModel(id);
            }

        }else if("parse".equals(operateKey)){
            // Only the main_resources entries supply ids for the status lookup.
            this.getModel().getEntryEntity("ref_resources");
            DynamicObjectCollection mainEntries = this.getModel().getEntryEntity("main_resources");
            List<Object> mainResIDs=new ArrayList<>();
            for(DynamicObject dy:mainEntries){
                mainResIDs.add(dy.getLong("main_res_pk"));
            }
            // An empty entry list skips the query, so nothing is cached and the later import falls
            // back to Draft.
            if(!mainResIDs.isEmpty()){
                DynamicObject[] dys = BusinessDataServiceHelper.load("epdm_etl_task", "id, status",
                        new QFilter[]{new QFilter("id", "in", mainResIDs)});
                if(null != dys){
                    for(DynamicObject dy: dys){
                        // The writer and the reader of the cache share getCacheKey, so both must
                        // keep the same key format.
                        getPageCache().put(this.getCacheKey(dy.getLong("id")), dy.getString("status"));
                    }
                }
            }

        }
    }

    /**
     * Builds the per-task page-cache key, for example id 42 gives "IMPT_TASK_42".
     */
    private String getCacheKey(long id){
        return "IMPT_TASK_" + id;
    }


}
