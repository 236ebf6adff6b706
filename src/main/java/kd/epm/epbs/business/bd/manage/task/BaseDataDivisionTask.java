/*
 * Runs as a scheduled background task that exports every row of one base-data object to an Excel
 * file. It parses the JSON under the "param" key into a ModelEntryGrid, builds one column per
 * field definition, and loads the rows in fixed-size pages through ManageHelper. It then passes
 * them to ManageImportHelper to write the file. Progress is reported at 10 and 60 along the way.
 * The outcome, either a download URL or an error message, is always posted with the final 100
 * progress report.
 */
package kd.epm.epbs.business.bd.manage.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.epm.epbs.business.bd.manage.ManageHelper;
import kd.epm.epbs.business.bd.manage.ManageImportHelper;
import kd.epm.epbs.business.bd.manage.ModelEntryGrid;
import kd.epm.epbs.business.bd.manage.task.dto.DivisionBaseDataInput;
import kd.epm.epbs.business.bd.manage.task.dto.DivisionBaseDataOutput;
import kd.epm.epbs.business.bd.manage.task.dto.DivisionBaseDataTaskInput;
import kd.epm.epbs.business.bd.manage.task.dto.DivisionBaseDataTaskResult;

/**
 * 基础资料后台导出：按表格模型取全部数据（含过滤），列头为字段名称，写成 Excel，结果为下载地址
 */
public class BaseDataDivisionTask extends AbstractTask {

    /**
     * Page size for loading rows.
     */
    private static final int BATCH = 10000;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        DivisionBaseDataTaskResult result = new DivisionBaseDataTaskResult();
        try {
            // Reads the task parameters from the JSON text stored under the "param" key.
            DivisionBaseDataInput input = JSON.parseObject((String) map.get("param"), DivisionBaseDataTaskInput.class).getInput();
            ModelEntryGrid model = input.getModelEntryGrid();
            feedbackProgress(10, ResManager.loadKDString("正在读取数据", "BaseDataDivisionTask_0", "epm-epbs-business", new Object[0]), null);
            DynamicObject object = BusinessDataServiceHelper.loadSingle(model.getObjectId(), "epbs_basedataobject");
            // A null or empty source entity marks the custom type. That choice also decides which
            // field list, name property and column prefix are used below.
            boolean custom = model.getEntityName() == null || model.getEntityName().isEmpty();
            DynamicObjectCollection fields = object.getDynamicObjectCollection(custom ? "centryentity" : "entryentity");
            List<String> columns = new ArrayList<>();
            List<String> heads = new ArrayList<>();
            List<String> widths = new ArrayList<>();
            for (int i = 0; i < fields.size(); i++) {
                // Column keys follow field order. For example, three custom fields give b0, b1 and
                // b2, and three source fields give a0, a1 and a2, matching the grid's column
                // naming.
                columns.add((custom ? "b" : "a") + i);
                heads.add(fields.get(i).getString(custom ? "cname" : "zname"));
                // Every column gets the same width, "20".
                widths.add("20");
            }
            // the rows as the management page's grid holds them, a batch at a time
            DynamicObjectCollection rows = new DynamicObjectCollection(
                    MetadataServiceHelper.getDataEntityType("epbs_basedatalist").getProperty("entryentity").getItemType(), null);
            List<DynamicObject> all = new ArrayList<>();
            int total = ManageHelper.setTotal(model);
            // The pages cover the reported total. For example, a total of 25000 with a batch size
            // of 10000 runs pages 0, 1 and 2, while a total of 0 loads nothing and exports an
            // empty sheet.
            for (int page = 0; page * BATCH < total; page++) {
                ManageHelper.createBasicData(model, rows, page, BATCH, null);
                all.addAll(rows);
            }
            feedbackProgress(60, ResManager.loadKDString("正在生成文件", "BaseDataDivisionTask_1", "epm-epbs-business", new Object[0]), null);
            String url = ManageImportHelper.handleExportData(all, columns, heads, widths, new HashMap<>(), input.getFileName());
            DivisionBaseDataOutput output = new DivisionBaseDataOutput();
            output.setUrl(url);
            result.setSuccess(true);
            result.setResult(output);
        } catch (RuntimeException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
        }
        Map<String, Object> data = new HashMap<>();
        // The result goes back as JSON text under the "result" key with the final progress update.
        data.put("result", JSON.toJSONString(result));
        feedbackProgress(100, ResManager.loadKDString("导出完成", "BaseDataDivisionTask_2", "epm-epbs-business", new Object[0]), data);
    }
}
