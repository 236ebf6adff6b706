/*
 * Base for ETL task list pages, running one batch action on a single selected task. act loads the
 * selected row only if its status is in the allowed list, then hands it to an action hook. The
 * hook changes the row, calls the integration service and adds each changed row to a shared
 * updates list. act saves whatever the hook collected, refreshes the list and reports the result.
 * Subclasses supply the status lookup and the retry, disable and terminate hooks. enable, deploy
 * and start have default versions. Closing a child form with the refresh action id reloads the
 * list, and log entries get the business numbers of the affected records.
 */
package kd.epm.epdm.formplugin.etl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.bean.IOperationTypeInfo;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.UserUtils;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epdm.business.etl.IscxService;
import kd.epm.epdm.common.enums.ETLStatusEnum;
import kd.epm.epdm.formplugin.etl.util.DataQueryUtil;

/**
 * 数据流表单基类，主要用于批量处理
 *
 */
public abstract class AbstractEtlListPlugin extends AbstractBaseListPlugin {

    /**
     * Action id a child form can close with so that this list reloads in closedCallBack.
     */
    public static final String REFRESH="refresh_list";

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        // Only a close with exactly this action id triggers the reload; any other callback is
        // handled by the parent alone.
        if (REFRESH.equals(closedCallBackEvent.getActionId())) {
            ListView listView = (ListView)this.getView();
            listView.refresh();
        }
    }

    /**
     * 根据状态过滤
     */
    public abstract DynamicObject[] getRowsByStatus(List<ETLStatusEnum> lstState, Object[] primaryKeyValues);

    /**
     * 批量操作
     */
    public void act(Object[] primaryKeyValues, String actId, String actName, ETLStatusEnum[] currList, ETLStatusEnum tar) {

        // Selecting two or more rows is refused before anything is loaded; the message names the
        // action, for example "启用".
        if (primaryKeyValues.length > 1) {
            this.getView().showErrorNotification(
                    String.format(ResManager.loadKDString("系统不支持多任务%s，请选择一条数据进行操作。", "AbstractEtlListPlugin_1",
                                    "epm-epbs-formplugin"),
                            actName));
            return;
        }

        try {
            IscxService iscxService = new IscxService();
            // 根据状态和关键字获取任务
            DynamicObject[] objects = this.getRowsByStatus(Arrays.asList(currList), primaryKeyValues);
            List<DynamicObject> updates = new ArrayList<>();
            String succMsg = String.format(ResManager.loadKDString("%s成功。", "AbstractEtlListPlugin_2",
                    "epm-epbs-formplugin"), actName);
            // Each hook adds to updates only the rows it handled; if none were added, nothing is
            // saved and the "no matching task" error is shown instead.
            if (objects.length > 0) {
                // An unknown actId falls to the default case, leaves updates empty and so ends in
                // the "no matching task" error.
                switch (actId) {
                    case "enable":
                        enable(objects, tar, iscxService,updates);
                        break;
                    case "disable":
                        disable(objects, tar, iscxService,updates);
                        break;
                    case "deploy":
                        deploy(objects, tar, iscxService, updates);
                        break;
                    case "start":
                        start(objects, iscxService,updates);
                        break;
                    case "retry":
                        retry(objects, tar, iscxService,updates);
                        // Retry and terminate only send a command, so their success text asks the
                        // user to watch the status afterwards instead of reporting a finished
                        // change.
                        succMsg = String.format(ResManager.loadKDString("%s指令发送成功，请稍后观察任务状态。",
                                "AbstractEtlListPlugin_3", "epm-epbs-formplugin"), actName);
                        break;
                    case "terminate":
                        tryTerminate(objects, tar, iscxService,updates);
                        succMsg = String.format(ResManager.loadKDString("%s指令发送成功，请稍后观察任务状态。",
                                "AbstractEtlListPlugin_3", "epm-epbs-formplugin"), actName);
                        break;
                    default:
                        break;
                }

                if (!updates.isEmpty()) {
                    int i=0;
                    objects = new DynamicObject[updates.size()];
                    for (DynamicObject obj : updates) {
                        objects[i++] = obj;
                    }
                    // Rows are saved only after the hook returns, so an exception in any service
                    // call leaves every status unsaved, including rows already changed in memory.
                    SaveServiceHelper.save(objects);
                    ListView listView = (ListView)this.getView();
                    listView.refresh();
                    this.getView().showSuccessNotification(succMsg);
                } else {
                    this.getView().showErrorNotification(
                            String.format(ResManager.loadKDString("%s失败,没有符合条件的任务。", "AbstractEtlListPlugin_4",
                                    "epm-epbs-formplugin"), actName));
                }
            } else {
                this.getView().showErrorNotification(String
                        .format(ResManager.loadKDString("%s失败,任务状态不符合要求。", "AbstractEtlListPlugin_5", "epm-epbs-formplugin"), actName));
            }
        } catch (Exception e) {
            // 占位符增加说明，避免照成提示国际化编码位置不匹配
            this.getView().showErrorNotification(String.format(
                    ResManager.loadKDString("%1$s失败:%2$s", "AbstractEtlListPlugin_6", "epm-epbs-formplugin"),
                    actName, e.getMessage()));
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 启用
     */
    public void enable(DynamicObject[] objects, ETLStatusEnum tar, IscxService iscxService, List<DynamicObject> updates){
        // Null entries are skipped. Each remaining row gets the target status and is then enabled
        // through the service by its id.
        for (DynamicObject obj : objects) {
            if(null == obj){
                continue;
            }
            // The status is set before the service call, but it is only saved by act after every
            // row has been handled.
            obj.set("status", tar.getNumber());
            long id = obj.getLong("id");

            // 调用服务
            iscxService.enable(id);
            updates.add(obj);
        }
    }

    /**
     * 重试
     */
    public abstract void retry(DynamicObject[] objects, ETLStatusEnum tar, IscxService iscxService,
                               List<DynamicObject> updates);

    /**
     * 禁用
     */
    public abstract void disable(DynamicObject[] objects, ETLStatusEnum tar, IscxService iscxService,
                                 List<DynamicObject> updates);

    /**
     * 尝试停止
     */
    public abstract void tryTerminate(DynamicObject[] objects, ETLStatusEnum tar, IscxService iscxService,
                                      List<DynamicObject> updates);

    /**
     * 部署
     */
    public void deploy(DynamicObject[] objects, ETLStatusEnum tar, IscxService iscxService,
                       List<DynamicObject> updates){
        for (DynamicObject obj : objects) {
            // A row is collected only when the deploy helper returns a non-null result; a null
            // result leaves that row out of the save.
            if(null != DataQueryUtil.deployOneWithRetry(obj, tar, iscxService, 5)){
                updates.add(obj);
            }
        }
    }

    /**
     * 启动
     */
    public void start(DynamicObject[] objects, IscxService iscxService, List<DynamicObject> tasks) {

        List<DynamicObject> runningStates = new ArrayList<>();
        for (DynamicObject obj : objects) {
            if(null == obj){
                continue;
            }
            long id = obj.getLong("id");
            long deployId = iscxService.start(id); // 调用服务
            // The service returns a deploy id; only a positive id counts as a started task, and
            // any other value leaves the row out of both lists.
            if (deployId > 0) {
                tasks.add(obj);
                // 保存启动状态表
                DynamicObject oState = BusinessDataServiceHelper.newDynamicObject("epdm_etl_running_status");
                oState.set("task", id);
                oState.set("deployid", deployId);
                oState.set("status", ETLStatusEnum.Running.getNumber());
                oState.set("creater", UserUtils.getUserId());
                oState.set("modifier", UserUtils.getUserId());
                runningStates.add(oState);
            }
        }

        // All running status records are saved in one call, before act saves the task rows.
        if(!runningStates.isEmpty()){
            int i=0;
            DynamicObject[] rows = new DynamicObject[runningStates.size()];
            for (DynamicObject obj : runningStates) {
                rows[i++] = obj;
            }
            SaveServiceHelper.save(rows);
        }
    }

    /**
     * 写日志
     */
    @Override
    public void writeLog(String entityNumber, String baseEntity, IOperationTypeInfo opName, Object[] primaryKeyValues) {
        MultiLangEnumBridge opDescriotion = null;
        // The description is built only when keys are given and the entity is a base data type;
        // otherwise the log is written with a null description.
        if (primaryKeyValues != null) {
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(baseEntity);
            if (dataEntityType instanceof BasedataEntityType) {
                BasedataEntityType basedataEntityType = (BasedataEntityType) dataEntityType;
                // 获取基础资料的编码字段
                String numberProperty = basedataEntityType.getNumberProperty();
                // The number field of each listed record is read, and the values are joined with
                // commas, for example "A01,A02", into the "编码：%s" text.
                DynamicObjectCollection dynamicObjects =
                        QueryServiceHelper.query(baseEntity, numberProperty,
                                new QFilter[]{new QFilter("id", "in", primaryKeyValues)});
                List<String> numbers =
                        dynamicObjects.stream().map(o -> o.getString(numberProperty)).collect(Collectors.toList());
                opDescriotion =
                        new MultiLangEnumBridge("编码：%s",
                                "AbstractEtlListPlugin_7", "epm-epbs-formplugin", String.join(",", numbers));
            }
        }
        OperationLogUtil.writeLog(entityNumber, opName, opDescriotion);
    }
}
