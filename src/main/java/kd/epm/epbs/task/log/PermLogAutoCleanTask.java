/*
 * Scheduled task that trims the function-permission log. It reads one id at offset 200000 in
 * descending id order and derives that row's creation time from the id itself. If that time is
 * earlier than two months ago, it deletes that row and every row with a lower id. A KDException is
 * logged rather than rethrown.
 */
package kd.epm.epbs.task.log;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.epbs.common.enums.AppDBRouteEnum;

public class PermLogAutoCleanTask extends AbstractTask {

    private static Log log = LogFactory.getLog(PermLogAutoCleanTask.class);
    private static final int LEAVE_FUNCTIONPERMLOG_COUNT = 200000;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        cleanFunctionPermLog();
    }

    /**
     * 清理功能权限控制操作日志：保留最新的200000条，若第200000条早于2个月前，则删除比它更早的数据
     */
    private void cleanFunctionPermLog() {
        try {
            // With fewer rows than the offset the dataset is empty, so nothing is deleted.
            DataSet ds = ORM.create().queryDataSet("PermLogAutoCleanTask.queryfunpermlog", "epbs_functionpermlog", "id",
                    null, "id DESC", LEAVE_FUNCTIONPERMLOG_COUNT, 1, null);
            if (ds.hasNext()){
                Long id = ds.next().getLong("id");
                // The creation time comes from the id, so no date column is read.
                Date use = ID.getCreateTime(id);
                // "Two months ago" is measured in the server's default time zone.
                LocalDateTime localDateTime = LocalDateTime.now().minusMonths(2);
                Date date = Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
                if (date.after(use)){
                    // The condition uses <=, so the fetched row itself is removed along with all
                    // smaller ids.
                    DB.execute(AppDBRouteEnum.EPBS.getDbRoute(), "DELETE FROM t_epbs_functionpermlog WHERE fid <= ?", new Object[]{id});
                }
            }
        } catch (KDException e) {
            log.error(e);
        }
    }

}
