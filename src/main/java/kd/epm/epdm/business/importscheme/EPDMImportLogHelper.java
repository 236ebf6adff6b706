/*
 * Creates and completes the import log record. insertNewLog saves a new record in the importing
 * state with the scheme, its data model, the import type, the current user and the start time, and
 * returns its id. finishLog later loads that record by id and writes the counts, end time and a
 * status computed from the EPDMImportInfo. It then replaces the failed-row entries and saves the
 * record again.
 */
package kd.epm.epdm.business.importscheme;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epdm.common.constant.EPDMImportLogConstant;

/**
 * 引入日志（epdm_importlog）：开始引入时新建，引入结束时记下行数、结果和失败行的原因
 */
public class EPDMImportLogHelper {

    private static final String ENTITY = "epdm_importlog";

    public static long insertNewLog(long schemeId, EPDMImportLogConstant.ImportTypeEnum importType) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        // The scheme is read only for its data model; a missing scheme leaves datamodel null
        // instead of failing.
        DynamicObject scheme = QueryServiceHelper.queryOne("epdm_importscheme", "datamodel", new kd.bos.orm.query.QFilter("id", "=", schemeId).toArray());
        log.set("importscheme", schemeId);
        log.set("datamodel", scheme == null ? null : scheme.get("datamodel"));
        log.set("importtype", importType == null ? null : importType.getNumber());
        log.set("status", EPDMImportLogConstant.StatusEnum.IMPORTING.getNumber());
        log.set("creator", RequestContext.get().getCurrUserId());
        log.set("starttime", new Date());
        // save returns the primary keys of the saved objects; the first one is this log's new id.
        return (Long) SaveServiceHelper.save(new DynamicObject[]{log})[0];
    }

    /** 引入结束：总行数、成功数、失败数，失败行（行号、原因），中断时的原因 */
    public static void finishLog(long logId, String fileName, EPDMImportInfo info, List<Object[]> failRows) {
        DynamicObject log = BusinessDataServiceHelper.loadSingle(logId, ENTITY);
        // An unknown log id is ignored without error.
        if (log == null) {
            return;
        }
        log.set("filename", fileName);
        log.set("total", info.getTotal());
        log.set("failcount", info.getFail());
        log.set("successcount", info.getTotal() - info.getFail());
        log.set("errormsg", info.getErrorMsg());
        log.set("endtime", new Date());
        // && binds tighter than ||, so the status is FAIL on an exception or when every row failed
        // (total 10, fail 10). Total 10 with fail 3 is PART_FAIL. Total 0 without an exception is
        // SUCCESS.
        EPDMImportLogConstant.StatusEnum status = info.isHasException() || info.getFail() >= info.getTotal() && info.getTotal() > 0
                ? EPDMImportLogConstant.StatusEnum.FAIL
                : info.getFail() > 0 ? EPDMImportLogConstant.StatusEnum.PART_FAIL : EPDMImportLogConstant.StatusEnum.SUCCESS;
        log.set("status", status.getNumber());
        DynamicObjectCollection rows = log.getDynamicObjectCollection("entryentity");
        // Old entries are cleared, so calling finishLog again replaces the failed rows instead of
        // appending to them.
        rows.clear();
        for (Object[] failRow : failRows) {
            DynamicObject row = rows.addNew();
            // Each failRow holds the row number at index 0 and the message at index 1.
            row.set("rownum", failRow[0]);
            row.set("message", failRow[1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
