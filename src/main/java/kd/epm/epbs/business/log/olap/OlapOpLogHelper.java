/*
 * Queries the multidimensional store behind a model's data source for two things: trace records of
 * transactions that wrote a member combination, and the command of one transaction.
 * queryTransactionTraceInfo turns the store's answer into an OlapTraceResult and records business
 * and parse errors in it instead of throwing them. queryTraceError then shows such an error on the
 * form. queryTransactionCommandInfo finds the model from the cube number's prefix before asking
 * for the command.
 */
package kd.epm.epbs.business.log.olap;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.ds.DataConnectCacheUtil;
import kd.epm.epbs.common.util.DateTimeUtils;
import kd.epm.epbs.common.util.OlapManagerHelper;

/**
 * 多维库操作日志：体系数据源上多维库的事务跟踪（写入某个成员组合的事务）与事务的多维指令
 */
public class OlapOpLogHelper {

    /**
     * 某成员组合自开始时间起的事务跟踪，一页 pageSize 条，从 nextToken 起（空为第一页）
     */
    public static OlapTraceResult queryTransactionTraceInfo(Long modelId, String cubeNumber, Map<String, String> members,
                                                          String startTime, int pageSize, String nextToken) {
        OlapTraceResult result = new OlapTraceResult();
        Map<String, Object> args = new HashMap<>(8);
        args.put("cube", cubeNumber);
        args.put("members", members);
        args.put("startTime", startTime);
        args.put("pageSize", pageSize);
        args.put("nextToken", nextToken);
        try {
            // Runs the trace command on the data source mapped to the model id; the answer is
            // expected to hold an infos array.
            JSONObject answer = (JSONObject) OlapManagerHelper.execute(DataConnectCacheUtil.getDataSourceByModel(modelId), "trace", args);
            JSONArray infos = answer.getJSONArray("infos");
            for (int i = 0; i < infos.size(); i++) {
                JSONObject info = infos.getJSONObject(i);
                TransactionTraceInfo trace = new TransactionTraceInfo();
                trace.setTransactionId(info.getString("transactionId"));
                // A new formatter is made per record; a time string that does not match
                // DateTimeUtils.DEFAULT_PATTERN throws ParseException, which ends the loop and
                // keeps the records already added.
                trace.setTime(new SimpleDateFormat(DateTimeUtils.DEFAULT_PATTERN).parse(info.getString("time")));
                trace.setTraceId(info.getLong("traceId"));
                trace.setValue(info.getString("value"));
                result.getInfoList().add(trace);
            }
        } catch (KDBizException | ParseException e) {
            result.setErrorMessage(e.getMessage());
        }
        return result;
    }

    /** 查询出错时提示用户，返回 true */
    public static boolean queryTraceError(OlapTraceResult result, IFormView view) {
        // A null message means success; an empty record list alone is not treated as an error.
        if (result.getErrorMessage() == null) {
            return false;
        }
        view.showErrorNotification(String.format(ResManager.loadKDString("查询多维库事务跟踪失败：%s", "OlapOpLogHelper_1",
                "epm-epbs-business"), result.getErrorMessage()));
        return true;
    }

    /**
     * 事务的多维指令（JSON）。立方体编码以其体系的 id 开头（体系 id + 业务模型编码），由此找到体系的数据源
     */
    public static String queryTransactionCommandInfo(String cubeNumber, String transactionId) {
        // Loads every model id and takes the first one found whose id is a prefix of the cube
        // number, for example model 12 for cube 12sales; a null cube number matches nothing and so
        // throws.
        DynamicObject model = QueryServiceHelper.query("epbs_model", "id", null).stream()
                .filter(m -> cubeNumber != null && cubeNumber.startsWith(m.getString("id"))).findFirst()
                .orElseThrow(() -> new KDBizException(String.format(ResManager.loadKDString("立方体%s不属于任何体系。",
                        "OlapOpLogHelper_2", "epm-epbs-business"), cubeNumber)));
        Map<String, Object> args = new HashMap<>(4);
        args.put("cube", cubeNumber);
        args.put("transactionId", transactionId);
        // The command result is returned as the store gives it, cast to String.
        return (String) OlapManagerHelper.execute(DataConnectCacheUtil.getDataSourceByModel(model.getLong("id")), "command", args);
    }
}
