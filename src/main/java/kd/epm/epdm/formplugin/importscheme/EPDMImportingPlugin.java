/*
 * Runs an import and tracks it on a progress-bar form. On creation it reuses a passed logId or
 * inserts a new import log for the scheme and type, keeps the id in the page cache and starts the
 * bar. The first progress tick builds the import service and calls doImport. Later ticks read an
 * EPDMImportInfo from the app cache under a key built from the scheme and log id, refresh the row
 * counters, and on completion show the success or failure panel, drop the cache entry and stop the
 * bar. Clicking a label opens that import log read-only.
 */
package kd.epm.epdm.formplugin.importscheme;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epdm.business.importscheme.EPDMAbstractImportService;
import kd.epm.epdm.business.importscheme.EPDMImportInfo;
import kd.epm.epdm.business.importscheme.EPDMImportLogHelper;
import kd.epm.epdm.business.importscheme.EPDMImportServiceFactory;
import kd.epm.epdm.common.constant.EPDMImportLogConstant;

/**
 * 正在导入插件
 */
public class EPDMImportingPlugin extends AbstractFormPlugin implements ProgresssListener {
    /**
     * Page-cache key holding the log id as a string; click, onProgress and getSuspendKey all read
     * it.
     */
    private static final String IMPORT_PROGRESS_ID = "IMPORT_PROGRESS_ID";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar progress = this.getControl("progressbarap");
        progress.addProgressListener(this);
        this.addClickListeners("btnresult");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Result panels and OK stay hidden until onProgress sees the import complete.
        this.getView().setVisible(Boolean.FALSE, new String[] {"failpanel", "successpanel", "btnok"});
        FormShowParameter params = this.getView().getFormShowParameter();
        Map<String, Object> customParams = params.getCustomParams();
        String logId = (String) customParams.get("logId");
        // A supplied logId skips log creation; otherwise the scheme id must be a Long, since the
        // cast unboxes it.
        if (StringUtils.isEmpty(logId)) {
            long schemeId = (long) customParams.get(EPDMImportStartPlugin.IMPORT_SCHEME);
            String importType = (String) customParams.get(EPDMImportStartPlugin.IMPORT_TYPE);
            EPDMImportLogConstant.ImportTypeEnum importTypeEnum = EPDMImportLogConstant.ImportTypeEnum.getImportTypeByNumber(importType);
            long logIdL = EPDMImportLogHelper.insertNewLog(schemeId, importTypeEnum);
            logId = String.valueOf(logIdL);
        }
        this.getPageCache().put(IMPORT_PROGRESS_ID, logId);
        ProgressBar progress = this.getControl("progressbarap");
        try {
            progress.setPercent(0);
            progress.start();
        } catch (Exception ex) {
            progress.setPercent(100, ResManager.loadKDString("异常中断", "EPDMImportingPlugin_1", "epm-epbs-formplugin"));
            String errMsg = ex instanceof KDBizException ? ex.getMessage() : ResManager.loadKDString("引入过程中失败，请查日志分析", "EPDMImportingPlugin_2", "epm-epbs-formplugin");
            this.getView().showErrorNotification(errMsg);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        // Any click whose source is a Label opens the log for the cached id in view mode.
        if (source instanceof Label) {
            //open import log
            String logId = this.getPageCache().get(IMPORT_PROGRESS_ID);
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setFormId("epdm_importlog");
            showParameter.setPkId(Long.parseLong(logId));
            showParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        ProgressBar progressBar = (ProgressBar) progressEvent.getSource();
        String logId = this.getPageCache().get(IMPORT_PROGRESS_ID);
        long logIdLong = Long.parseLong(logId);
        // isStart is read before setStart, so only the first tick of this page sees false.
        boolean isStart = isStart();
        setStart();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The import starts only on the first tick, with no state in the app cache yet and a file
        // path passed; a form opened with just a logId only polls.
        if (!isStart && getImportState() == null && customParams.get(EPDMImportStartPlugin.FILE_PATH) != null) {
            Object schemeId = customParams.get(EPDMImportStartPlugin.IMPORT_SCHEME);
            String filePath = (String) customParams.get(EPDMImportStartPlugin.FILE_PATH);
            EPDMAbstractImportService importService = EPDMImportServiceFactory.buildEPDMImportService(this.getAppCache(), schemeId, filePath, logIdLong);
            String importType = (String) customParams.get(EPDMImportStartPlugin.IMPORT_TYPE);
            importService.doImport(filePath, importType);
        }
        else {
            EPDMImportInfo info;
            int progress;
            // Missing state or negative progress counts as failure: the error is shown and a
            // completed record with zero counts is cached, so the next tick takes the completion
            // branch and ends polling.
            if ((info = this.getImportState()) == null || (progress = info.getProgress()) < 0) {
                String err = info != null && !StringUtils.isEmpty(info.getErrorMsg()) ? info.getErrorMsg() : ResManager.loadKDString("引入过程遇到未知错误。", "EPDMImportingPlugin_3", "epm-epbs-formplugin");
                this.getView().showErrorNotification(err);
                info = new EPDMImportInfo();
                info.setTotal(0);
                info.setFail(0);
                info.setResolveRow(0);
                info.setImportRow(0);
                info.setErrorMsg(err);
                info.setImportComplete(true);
                this.getAppCache().put(getSuspendKey(), info);
                return;
            }
            if (info.isImportComplete()) {
                this.getView().hideLoading();
                this.getView().setVisible(Boolean.FALSE, new String[] {"importpanel" , "btncancel", "btnsuspend", "suspendpanel"});
                this.getView().setVisible(Boolean.TRUE, new String[] {"buttonap"});
                // Any failed row or an exception flag selects the failure panel.
                if (info.getFail() > 0 || info.isHasException()) {
                    this.failEnd(info.getTotal(), info.getFail());
                }
                else {
                    this.successEnd(info.getTotal());
                }
                this.getView().setVisible(Boolean.TRUE, new String[]{"btnok"});
                // Removing the cache entry and stopping the bar end the ticks for this import.
                this.getAppCache().remove(getSuspendKey());
                progressBar.stop();
            }
            else {
                // Progress is capped at 99, e.g. 100 shows 99, so the bar never looks finished
                // before the completion branch runs.
                progressEvent.setProgress(progress >= 100 ? 99: progress);
                Label currRow = this.getControl("currentrow");
                Label handleRow = this.getControl("handlerow");
                currRow.setText("" + info.getResolveRow());
                // The shown value is one less than importRow, e.g. 11 shows 10.
                handleRow.setText("" + (info.getImportRow() - 1));
                Label rowCount = this.getControl("rowcount");
                Label handleCount = this.getControl("handlecount");
                rowCount.setText("" + info.getTotal());
                // Both count labels show the same total.
                handleCount.setText("" + info.getTotal());
            }
        }
    }

    private boolean isStart() {
        String start = this.getPageCache().get("isstart");
        // A missing, blank or non-"true" value counts as not started.
        return !StringUtils.isBlank(start) && Boolean.parseBoolean(start);
    }

    private void setStart() {
        this.getPageCache().put("isstart", String.valueOf(true));
    }

    private EPDMImportInfo getImportState() {
        IAppCache appCache = this.getAppCache();
        return appCache.get(getSuspendKey(), EPDMImportInfo.class);
    }

    private String getSuspendKey() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object schemeId = customParams.get(EPDMImportStartPlugin.IMPORT_SCHEME);
        String logId = this.getPageCache().get(IMPORT_PROGRESS_ID);
        // Both the scheme id and the cached log id go into the key, so this form and the import
        // service must see the same pair.
        return EPDMAbstractImportService.getSuspendKey(schemeId, logId);
    }

    private IAppCache getAppCache() {
        // The cache is scoped to the app of this form's entity.
        String appId = this.getModel().getDataEntityType().getAppId();
        return AppCache.get(appId);
    }

    private void successEnd(int total) {
        Label success = this.getControl("successall");
        success.setText("" + total);
        // With no rows the headline is replaced by a no-valid-data message.
        if (total == 0) {
            Label allSuccessLabel = this.getControl("labelap10");
            allSuccessLabel.setText(ResManager.loadKDString("无有效数据引入", "EPDMImportingPlugin_4", "epm-epbs-formplugin"));
        }
        this.getView().setVisible(Boolean.TRUE, new String[]{"successpanel"});
        Map<String, Object> notHidden = new HashMap<>();
        notHidden.put("gr", 1);
        this.getView().updateControlMetadata("successpanel", notHidden);
    }

    private void failEnd(int total, int fail) {
        Label success = this.getControl("success");
        Label allSuccessLabel = this.getControl("failed");
        // Successes are derived as total minus failures, e.g. total 50 and fail 3 show 47 and 3.
        success.setText("" + (total - fail));
        allSuccessLabel.setText("" + fail);
        this.getView().setVisible(Boolean.TRUE, new String[]{"failpanel"});
        Map<String, Object> notHidden = new HashMap<>();
        notHidden.put("gr", 1);
        this.getView().updateControlMetadata("failpanel", notHidden);
    }
}
