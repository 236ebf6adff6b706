/*
 * Blocks saving the parameter settings when the opendatalog switch is on and either the search
 * service does not respond or the model's application type is EB or BG. In each case it shows a
 * tip and returns false; otherwise the base class result is returned unchanged.
 */
package kd.epm.epbs.formplugin.param;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.common.elasticsearch.ElasticSearchService;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.ModelUtil;
import kd.epm.epbs.formplugin.param.edit.ParamSetEditOperation;

public class DataLogParamShowPluginEpm001 extends ParamSetEditOperation{

    private static final String open_datalog="opendatalog";

    @Override
    protected boolean validateBeforeSave() {
        boolean beforeSave = super.validateBeforeSave();
        // The switch is read only after base validation passes, so base failures are reported
        // first and the service check is skipped.
        if(beforeSave && (Boolean) getModel().getValue(open_datalog)){
            if (!ElasticSearchService.getInstance().checkEsAlive()) {
                this.getView().showTipNotification(ElasticSearchService.getEsConfigError());
                return false;
            }
            AppTypeEnum appnum = ModelUtil.getAppType(getModelId());
            if(appnum==AppTypeEnum.EB || appnum==AppTypeEnum.BG){
                this.getView().showTipNotification(ResManager.loadKDString("费用预算暂不支持开启审计日志",
                        "DataLogParamShowPluginEpm001_1","epm-epbs-formplugin"));
                return false;
            }
        }
        return beforeSave;
    }
}
