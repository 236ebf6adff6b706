/*
 * Builds or extends the relational table of a business model. It reads the model's number and
 * stored table name, chooses the table name, and checks that name and each field code against a
 * letter-first identifier pattern. It then creates the table with the preset columns of
 * ErTableColEnum and adds one column per field in dseq order. Finally the model row stores the
 * table name and is enabled, and the model's field rows are flagged isenable before both are
 * saved. Validation failures come back in the returned ModelErResponse instead of being thrown.
 */
package kd.epm.epbs.business.model.bizmodel.er;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.enums.AppDBRouteEnum;
import kd.epm.epbs.common.enums.BizModelErTypeEnum;
import kd.epm.epbs.common.enums.ErTableColEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/**
 * 关系模型启用：建立（或补全）模型的关系表，预置列之外每个字段一列；模型记下表名并启用
 */
public class BizModelErInitHelper {

    /**
     * Prefix for a derived table name when the model has no stored cubenumber; e.g. number
     * "Sales01" gives t_epbs_er_sales01.
     */
    private static final String TABLE_PREFIX = "t_epbs_er_";

    public static ModelErResponse initErBase(long bizModelId, long modelId, String relationEntity) {
        ModelErResponse response = new ModelErResponse();
        String bizModelEntity = EpbsModelCacheHelper.get(modelId).getMetaDataEntity("epbs_bizmodel");
        DynamicObject bizModel = QueryServiceHelper.queryOne(bizModelEntity,
                "number,cubenumber", new QFilter("id", "=", bizModelId).toArray());
        // An existing cubenumber wins, so running again on an enabled model extends the same
        // table. Only otherwise is the name derived from the lowercased number, with
        // Locale.ENGLISH so case mapping does not depend on the server locale.
        String tableName = StringUtils.isNotEmpty(bizModel.getString("cubenumber")) ? bizModel.getString("cubenumber")
                : TABLE_PREFIX + bizModel.getString("number").toLowerCase(Locale.ENGLISH);
        response.setTableName(tableName);

        // Fields come sorted by dseq, so columns are added in display order; the same list drives
        // both the name check and the ALTER statements.
        List<DynamicObject> fields = QueryServiceHelper.query(relationEntity, "number,datatye",
                new QFilter("bizmodel", "=", bizModelId).toArray(), "dseq");
        List<String> errorNumbers = new ArrayList<>();
        for (DynamicObject field : fields) {
            // Names are concatenated straight into DDL below, so each must start with a letter and
            // contain only letters, digits and underscores; all bad codes are collected before
            // reporting.
            if (!field.getString("number").matches("[A-Za-z][A-Za-z0-9_]*")) {
                errorNumbers.add(field.getString("number"));
            }
        }
        // The table name is checked first, so a bad table name is reported even when field codes
        // are also bad; no SQL has run yet at either return.
        if (!tableName.matches("[A-Za-z][A-Za-z0-9_]*")) {
            response.setError(new MultiLangEnumBridge("表名“%s”不能作为关系表的表名，请以字母开头，仅含字母、数字和下划线。", "BizModelErInitHelper_1", "epm-epbs-business"),
                    tableName);
            return response;
        }
        if (!errorNumbers.isEmpty()) {
            response.setError(new MultiLangEnumBridge("字段编码“%s”不能作为关系表的列名，请以字母开头。", "BizModelErInitHelper_0", "epm-epbs-business"),
                    String.join(",", errorNumbers));
            return response;
        }

        // IF NOT EXISTS turns the create into a no-op for an existing table, and ADD COLUMN IF NOT
        // EXISTS below lets repeated runs add only new fields; the first enum constant (ordinal 0)
        // gets no leading comma.
        StringBuilder create = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName).append(" (");
        for (ErTableColEnum col : ErTableColEnum.values()) {
            create.append(col.ordinal() == 0 ? "" : ", ").append(col.getCode()).append(' ').append(col.getSqlType());
        }
        DB.execute(AppDBRouteEnum.EPBS.getDbRoute(), create.append(')').toString(), new Object[0]);
        for (DynamicObject field : fields) {
            String number = field.getString("number");
            // Column type comes from the field's datatye code mapped through BizModelErTypeEnum;
            // every field number is added to refreshCols, even when its column already existed.
            DB.execute(AppDBRouteEnum.EPBS.getDbRoute(), "ALTER TABLE " + tableName + " ADD COLUMN IF NOT EXISTS " + number + ' '
                    + BizModelErTypeEnum.getByCode(field.getString("datatye")).getSqlType(), new Object[0]);
            response.getRefreshCols().add(number);
        }
        // 模型记下关系表并启用，已建列的字段标记为已建表
        DynamicObject enabled = BusinessDataServiceHelper.loadSingle(bizModelId, bizModelEntity);
        enabled.set("cubenumber", tableName);
        enabled.set("enable", "1");
        // Same filter as the field query above, so the same fields of the model are flagged
        // isenable.
        DynamicObject[] built = BusinessDataServiceHelper.load(relationEntity, "isenable", new QFilter("bizmodel", "=", bizModelId).toArray());
        for (DynamicObject field : built) {
            field.set("isenable", "true");
        }
        // Model and fields are saved in two separate calls, only after all DDL has run.
        SaveServiceHelper.save(new DynamicObject[]{enabled});
        SaveServiceHelper.save(built);
        return response;
    }
}
