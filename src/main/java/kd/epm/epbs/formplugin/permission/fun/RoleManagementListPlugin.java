/*
 * Handles the role list page: before opening it runs validateModelAdmin and initFormShowParameter
 * and then sets custom show parameters for the role assignment forms. After list operations it
 * writes one operation log entry per selected role. Selected rows are resolved to role number and
 * name by a query on perm_role. For delete, that lookup runs in beforeDoOperation and is held in a
 * field; copy, enable, disable and export run it again after the operation. Success or failure per
 * role depends on whether its id is among the validation result's error primary keys, and enable
 * and disable also pass the roles that succeeded to RoleStatusChangeHandler.
 */
package kd.epm.epbs.formplugin.permission.fun;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.log.funperm.RoleStatusChangeHandler;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;

import org.apache.commons.lang3.tuple.Pair;

public class RoleManagementListPlugin extends AbstractBaseListPlugin implements CommonPermService {

    private static WatchLogger logger = EpbsLogFactory.getWatchLogInstance(RoleManagementListPlugin.class);

    /**
     * Keys for custom show parameters; preOpenForm sets them to the form ids used for the left and
     * right role assignment lists.
     */
    private static final String PERLEFTFORMID =  "formShowParm_RoleAssignFormName_left";
    private static final String PERRIGHTORMID = "formShowParm_RoleAssignFormName_right";

    /**
     * Keys for flag parameters; the flags that preOpenForm sets carry the string form of
     * Boolean.TRUE ("true"), not a boolean value.
     */
    private static final String FSP_HIDE_FIELDPERMTAB = "FormShowParam_Hide_FieldPermTab";
    private static final String FSP_HIDE_DATAPERMTAB = "FormShowParam_Hide_DataPermTab";
    private static final String FSP_ITEMNAME_DIM2USER = "FormShowParam_itemName_dim2user";
    private static final String FSP_ITEMNAME_USER2DIM = "FormShowParam_itemName_user2dim";
    private static final String FSP_HIDE_CHKINCLUDEALL = "FormShowParam_Hide_checkIncludeAll";
    private static final String FSP_HIDE_MUSTINPUT = "FormShowParam_roleType_mustInput";

    /**
     * 最先进入该列表的
     *
     * @param e 用于设置不同来源两个左右列表
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // Both calls run before any custom parameter is set, and super.preOpenForm runs only after
        // every parameter is in place.
        validateModelAdmin(e);
        initFormShowParameter(e);
        e.getFormShowParameter().setCustomParam(PERLEFTFORMID,"epbs_perm_roleorguser");
        e.getFormShowParameter().setCustomParam(PERRIGHTORMID,"epbs_perm_roleuserorg");
        e.getFormShowParameter().setCustomParam(FSP_HIDE_FIELDPERMTAB,Boolean.TRUE.toString());
        e.getFormShowParameter().setCustomParam(FSP_HIDE_DATAPERMTAB,Boolean.TRUE.toString());
        e.getFormShowParameter().setCustomParam(FSP_HIDE_CHKINCLUDEALL,Boolean.TRUE.toString());
        e.getFormShowParameter().setCustomParam(FSP_HIDE_MUSTINPUT,Boolean.TRUE.toString());
        super.preOpenForm(e);
    }

    /**
     * Role lookup captured before a delete runs, so the after-operation log can still use numbers
     * read while the roles were present; null until the first delete.
     */
    private Map<String,Pair<String,String>> logMessageMap = null;
    /**
     * Reads the primary keys of the rows selected in the billlistap list and maps each role id, as
     * a string, to a pair of (number, name).
     */
    private HashMap<String, Pair<String,String>> getlogMessageMap(){
        ArrayList<Object> selectIdList = new ArrayList<>();
        BillList billlistap = this.getView().getControl("billlistap");
        ListSelectedRowCollection cos = billlistap.getSelectedRows();
        cos.forEach(listSelectedRow -> {
            selectIdList.add(listSelectedRow.getPrimaryKeyValue());
        });
        // Only the selected ids are queried, so roles missing from perm_role at query time get no
        // entry in the map.
        DynamicObjectCollection dys = QueryServiceHelper.query("perm_role", "id,name,number", new QFilter[]{new QFilter("id", "in", selectIdList)});

        HashMap<String, Pair<String,String>> map = new HashMap<>();
        for(DynamicObject dynamicObject : dys){
            Pair<String,String> pair = Pair.of(dynamicObject.getString("number"),dynamicObject.getString("name"));
            // Keys are id strings, so callers must look up with selectId.toString() rather than
            // the raw key object.
            map.put(dynamicObject.getString("id"),pair);
        }
        return map;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();

        // Only Delete operations take the snapshot; other operations query the selection again in
        // afterDoOperation.
        if(source instanceof Delete){
            try {
                logMessageMap = getlogMessageMap();
            }catch (Exception e){
                // If the query fails, logMessageMap keeps whatever it held before, which is null
                // when no earlier delete set it.
                logger.error(e);
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Collects the (number, name) pairs of roles whose enable or disable passed validation;
        // these are handed to the status-change handler.
        Set<Pair<String, String>> successIds = Sets.newHashSetWithExpectedSize(16);
        // 复制角色成功
        if ("copy".equals(afterDoOperationEventArgs.getOperateKey())) {
            HashMap<String, Pair<String, String>> map = null;
            try {
                // The lookup is repeated after the copy, and a success entry is written for every
                // selected role; the validation result is not checked here.
                map = getlogMessageMap();
                for (Iterator<Map.Entry<String, Pair<String, String>>> iterator = map.entrySet().iterator(); iterator.hasNext(); ) {
                    Pair<String, String> value = iterator.next().getValue();
                    String number = value.getKey();
                    OperationLogUtil.writeLog(((ListView) getView()).getBillFormId(), OperationTypeEnum.COPY, OperationMsgUtil.getCopySucWithNumber(number));
                }
            }catch (Exception e){
                logger.error(e);
            }
        }
        if ("delete".equals(afterDoOperationEventArgs.getOperateKey())) {
            List<String> errIds = new ArrayList<>();
            List<Object> selectIds = new ArrayList<>();
            // Error ids are turned into strings so they can match the map keys; for example, a
            // Long 1001 becomes "1001".
            HashSet<Object> errorPkIds = afterDoOperationEventArgs.getOperationResult().getValidateResult().getErrorPkIds();
            Iterator<Object> iterator = errorPkIds.iterator();
            while (iterator.hasNext()) {
                Object next = iterator.next();
                errIds.add(next.toString());
            }
            // With no snapshot from beforeDoOperation, the delete writes no log entries.
            if(null!=logMessageMap){
                Iterator<Map.Entry<String, Pair<String, String>>> iterator2 = logMessageMap.entrySet().iterator();
                while (iterator2.hasNext()) {
                    selectIds.add(iterator2.next().getKey());
                }
                for (Object selectId : selectIds) {
                    String number = logMessageMap.get(selectId.toString()).getKey();
                    // A role whose id is among the error ids gets a failure entry and is skipped;
                    // each other snapshot role gets a success entry.
                    if (errIds.contains(selectId.toString())) {
                        OperationLogUtil.writeLog(((ListView) this.getView()).getBillFormId(), OperationTypeEnum.DELETE, OperationMsgUtil.getDeleteFailWithNumber(number));
                        continue;
                    }
                    OperationLogUtil.writeLog(((ListView) this.getView()).getBillFormId(), OperationTypeEnum.DELETE, OperationMsgUtil.getDeleteSucWithNumber(number));
                }
            }
        }
        // 启用角色成功
        if ("enable".equals(afterDoOperationEventArgs.getOperateKey())) {
            List<String> errIds = new ArrayList<>(16);
            List<Object> selectIds = new ArrayList<>(16);
            HashSet<Object> errorPkIds = afterDoOperationEventArgs.getOperationResult().getValidateResult().getErrorPkIds();
            Iterator<Object> iterator = errorPkIds.iterator();
            while (iterator.hasNext()) {
                Object next = iterator.next();
                errIds.add(next.toString());
            }
            // Enable resolves the current selection again, and this call is not wrapped in a
            // try/catch.
            HashMap<String, Pair<String, String>> map = getlogMessageMap();
            Iterator<Map.Entry<String, Pair<String, String>>> iterator2 = map.entrySet().iterator();
            while (iterator2.hasNext()) {
                selectIds.add(iterator2.next().getKey());
            }
            for (Object selectId : selectIds) {
                String number = map.get(selectId.toString()).getKey();
                String name = map.get(selectId.toString()).getValue();
                if (errIds.contains(selectId.toString())) {
                    OperationLogUtil.writeLog(((ListView) this.getView()).getBillFormId(), OperationTypeEnum.ENABLE, OperationMsgUtil.getEnableFailWithNumber(number));
                    continue;
                }
                // Only roles that passed are collected; afterwards the pairs go to
                // RoleStatusChangeHandler with true, meaning enabled.
                successIds.add(map.get(selectId.toString()));
                OperationLogUtil.writeLog(((ListView) this.getView()).getBillFormId(), OperationTypeEnum.ENABLE, OperationMsgUtil.getEnableSucWithNumber(number));
            }

            // 记录角色的启用信息
            RoleStatusChangeHandler.logHandler(this.getView().getFormShowParameter().getAppId(), successIds, Boolean.TRUE.booleanValue());

        }
        // 禁用成功
        if ("disable".equals(afterDoOperationEventArgs.getOperateKey())) {
            List<String> errIds = new ArrayList<>(16);
            List<Object> selectIds = new ArrayList<>(16);
            HashSet<Object> errorPkIds = afterDoOperationEventArgs.getOperationResult().getValidateResult().getErrorPkIds();
            Iterator<Object> iterator = errorPkIds.iterator();
            while (iterator.hasNext()) {
                Object next = iterator.next();
                errIds.add(next.toString());
            }
            //获取该角色的number
            HashMap<String, Pair<String, String>> map = getlogMessageMap();
            Iterator<Map.Entry<String, Pair<String, String>>> iterator2 = map.entrySet().iterator();
            while (iterator2.hasNext()) {
                selectIds.add(iterator2.next().getKey());
            }
            for (Object selectId : selectIds) {
                // Same error-id test as enable, written as if/else; roles that passed are later
                // passed to the handler with false.
                Object number = map.get(selectId.toString()).getKey();
                if (errIds.contains(selectId.toString())) {
                    OperationLogUtil.writeLog(((ListView)this.getView()).getBillFormId(), OperationTypeEnum.DISABLE, OperationMsgUtil.getDisableFailWithNumber(number.toString()));
                }else{
                    successIds.add(map.get(selectId.toString()));
                    OperationLogUtil.writeLog(((ListView)this.getView()).getBillFormId(), OperationTypeEnum.DISABLE, OperationMsgUtil.getDisableSucWithNumber(number.toString()));
                }
            }

            //记录角色禁用信息
            RoleStatusChangeHandler.logHandler(this.getView().getFormShowParameter().getAppId(), successIds, Boolean.FALSE.booleanValue());

        }
        // 导出数据成功
        if ("exportlist".equals(afterDoOperationEventArgs.getOperateKey())) {
            HashMap<String, Pair<String, String>> map = getlogMessageMap();
            for (Iterator<Map.Entry<String, Pair<String, String>>> iterator = map.entrySet().iterator(); iterator.hasNext(); ) {
                Pair<String, String> value = iterator.next().getValue();
                String number = value.getKey();
                String name = value.getValue();
                // The number fills the %s in the resource text RoleManagementListPlugin_9; one
                // export entry is written per selected role.
                OperationLogUtil.writeLog(((ListView) getView()).getBillFormId(), OperationTypeEnum.EXPORT, new MultiLangEnumBridge("%s引出数据成功。", "RoleManagementListPlugin_9", "epm-epbs-formplugin", new Object[]{number}));
            }
        }
        // 导入数据成功
        if ("importdata".equals(afterDoOperationEventArgs.getOperateKey())) {
            // Import writes a single success-status entry, not one per role.
            OperationLogUtil.writeLog(((ListView) getView()).getBillFormId(), OperationTypeEnum.IMPORT, OperationMsgUtil.getSucStatus());
        }

    }

}
