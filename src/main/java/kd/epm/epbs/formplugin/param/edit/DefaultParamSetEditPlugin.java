/*
 * After new data is created, disables the "number" field when the parameter model is a system one
 * with a nonzero id.
 */
package kd.epm.epbs.formplugin.param.edit;

import java.util.EventObject;

public class DefaultParamSetEditPlugin extends ParamSetEditOperation {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        if(getParamSettingModel().isSys() && getParamSettingModel().getId() != 0L){
            getView().setEnable(false, "number");
        }
    }

}
