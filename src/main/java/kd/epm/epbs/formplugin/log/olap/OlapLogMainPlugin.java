/*
 * Main page for the model log. On creation it opens a child page for the model id passed in its
 * KEY_MODEL_ID custom parameter, flagged with firstvisitPage 1. Each time a child page closes, it
 * either closes itself or opens a new child page from the data the child returned.
 */
package kd.epm.epbs.formplugin.log.olap;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.events.ClosedCallBackEvent;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epbs.formplugin.log.OlapLogHelper;

/**
 * @description: 多维日志运行态主页面插件
 */
public class OlapLogMainPlugin extends AbstractBaseListPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        Long modelId = IDUtils.toLong(getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        OlapLogHelper.openChildPage(this, IDUtils.toLong(modelId),
                                    x -> x.setCustomParam("firstvisitPage", 1));
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Action closePage with no return data closes this page too. Any other close casts the
        // return data to an EpbsOperationResult, takes the model id from its KEY_MODEL_ID entry,
        // and copies every map entry into the new child's custom parameters.
        if (closedCallBackEvent.getActionId().equals("closePage")
                && closedCallBackEvent.getReturnData() == null) {
            getView().close();
        } else {
            EpbsOperationResult<Map<String, Object>> returnData =
                    (EpbsOperationResult<Map<String, Object>>) closedCallBackEvent.getReturnData();
            OlapLogHelper.openChildPage(this, IDUtils.toLong(returnData.getData().get("KEY_MODEL_ID")),
                                        formShowParameter -> returnData.getData()
                                                .forEach(formShowParameter::setCustomParam));
        }
    }

}
