/*
 * Edits a cron expression in six separate fields (second, minute, hour, day, month, week) and
 * shows a preview of the next 20 run times. An expression passed in is split into those fields
 * when the form opens. Every property change rebuilds the expression and refreshes the preview.
 * After an operation, the rebuilt expression is checked with Quartz and returned to the parent
 * form in the "cron_expr" parameter.
 */
package kd.epm.epdm.formplugin.etl;

import java.sql.Timestamp;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epdm.formplugin.etl.util.DataFlowTriggerUtil;

import org.quartz.CronExpression;

/**
 * cron表达式
 * 
 */
public class CronExpressionFormPlugin extends AbstractFormPlugin {

  @Override
  public void beforeBindData(EventObject e) {
    super.beforeBindData(e);
    String cron = (String)this.getView().getFormShowParameter().getCustomParam("cron_expr");
    if (!StringUtils.isEmpty(cron)) {
      // An empty or invalid incoming expression leaves all six fields at their defaults.
      if (CronExpression.isValidExpression(cron)) {
        // Runs of spaces are reduced to one space so the split yields one token per field, for
        // example "0  30 8 * * ?" becomes second 0, minute 30, hour 8, day *, month *, week ?.
        cron = cron.replaceAll(" {2,}", " ");
        // Only the first six tokens are loaded into the form.
        String[] split = cron.split(" ");
        getModel().setValue("second", split[0]);
        getModel().setValue("minute", split[1]);
        getModel().setValue("hour", split[2]);
        getModel().setValue("day", split[3]);
        getModel().setValue("month", split[4]);
        getModel().setValue("week", split[5]);
      }
    }
    // The preview is drawn even when no expression was passed in, using whatever the fields hold.
    showRecent20Plans();
  }

  @Override
  public void afterDoOperation(AfterDoOperationEventArgs args) {
    super.afterDoOperation(args);
    Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
    // The parent receives all of its original custom parameters back, with "cron_expr" replaced by
    // the rebuilt expression.
    params.put("cron_expr", buildCron());
    this.getView().returnDataToParent(params);
  }

  private String buildCron() {
    String cronExpression = getExpression();
    // If Quartz rejects the rebuilt text, a business exception is thrown and nothing is returned
    // to the parent.
    if (CronExpression.isValidExpression(cronExpression)) {
      return cronExpression;
    } else {
      throw new KDBizException(
          ResManager.loadKDString("表格内填写内容解析的cron表达式非法，无法返回cron表达式。", "CronExpressionFormPlugin_1", "epm-epbs-formplugin"));
    }
  }

  private String getExpression() {
    // Field values are joined with single spaces; an empty field turns into the text "null"
    // through string concatenation, which fails validation.
    String cronExpression = getModel().getValue("second") + " " + getModel().getValue("minute") + " "
        + getModel().getValue("hour") + " " + getModel().getValue("day") + " "
        + getModel().getValue("month") + " " + getModel().getValue("week");
    return cronExpression;
  }

  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    showRecent20Plans();
  }

  /**
   * 显示前20次
   */
  private void showRecent20Plans() {
    String expression = getExpression();
    // The preview window comes from the caller's "start_time" and "end_time" parameters.
    Timestamp startTime = D.t(this.getView().getFormShowParameter().getCustomParam("start_time"));
    Timestamp endTime = D.t(this.getView().getFormShowParameter().getCustomParam("end_time"));
    CodeEdit codeEdit = this.getView().getControl("desc");
    // The helper gets the expression, the time window and a count of 20, and its text replaces the
    // contents of the "desc" control.
    codeEdit.setText(DataFlowTriggerUtil.getRecentTopPlansDesc(startTime, endTime, expression, 20));
  }
}
