/*
 * Imports dimension members from an uploaded Excel file, and also serves an empty import template.
 * Attachment upload and removal events keep a JSON list of file URLs in the page cache under
 * "file_url". The OK button reads that list, then BeforeDoCheck parses the first file into
 * column-indexed row maps and checks its header row against the template header. The rows then go
 * to MemberExcelImportHandler, and afterDo either reports success and refreshes member caches, or
 * builds an error workbook. The template download builds its workbook from the same
 * ImportTemplateHeader data the header check uses, so a downloaded template passes that check.
 */
package kd.epm.epbs.formplugin.model.importplugin;

import com.google.common.collect.Lists;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.model.bizmodel.BizModelInitHelper;
import kd.epm.epbs.business.model.view.context.MemberOperEnum;
import kd.epm.epbs.business.model.view.context.SaveMemberContext;
import kd.epm.epbs.business.model.view.handler.MemberExcelImportHandler;
import kd.epm.epbs.business.model.view.valid.ValidResult;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.enums.ImportEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.excelimport.POIUtils;
import kd.epm.epbs.common.fileImport.FileImportUtils;
import kd.epm.epbs.common.fileImport.entity.Header;
import kd.epm.epbs.common.fileImport.entity.ImportEntity;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.thread.EpbsThreadPools;
import kd.epm.epbs.common.util.CommonServiceHelper;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.ImportUtil;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;

import org.apache.poi.openxml4j.exceptions.NotOfficeXmlFileException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jetbrains.annotations.NotNull;

/**
 * 维度成员导入基类
 */
public class DimMemImportBasePlugin extends AbstractBaseListPlugin implements UploadListener {

    /**
     * Shared logger, also used by the nested BeforeDoCheck for header mismatches and read errors.
     */
    protected static Log log = LogFactory.getLog(DimMemImportBasePlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // These keys must match the ones click dispatches on.
        this.addClickListeners("btnok", "btndownload");

        AttachmentPanel attach = getControl("attachmentpanelap");
        // Upload and removal on this panel reach upload and afterRemove, which maintain the
        // "file_url" cache entry that beforeDo reads.
        attach.addUploadListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // Casts the source to Button, so every click routed here is assumed to come from a Button
        // control.
        String key = ((Button) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            // 导入
            this.doImport();
        } else if ("btndownload".equals(key)) {
            // 下载模板
            this.downImportTemplate();
        }
    }

    /**
     * 导入
     */
    protected void doImport() {
        log.info("begin-import.");
        // Only KDBizException becomes a tip notification and any other exception propagates;
        // failures inside the member handler are rethrown by $doImport as KDBizException, so they
        // reach the user here.
        try {
            $doImport();
        } catch (KDBizException e) {
            getView().showTipNotification(e.getMessage());
        } finally {
            log.info("end-import.");
        }
    }

    /**
     * Builds the save context, fills rows through beforeDo, runs the handler, then always runs
     * afterDo and writes the operation log.
     */
    private void $doImport() {

        EpbsModelCache modelCache = getModelCache();
        Long dimensionId = getDimensionId();
        DimensionBean dimension = modelCache.getDimensionById(dimensionId);

        // An unknown dimension id ends the import quietly, with no message and no log entry.
        if (dimension == null) {

            return;
        }

        DimTypeBean dimType = modelCache.getDimTypeById(dimension.getDimTypeId());

        SaveMemberContext saveCtx = new SaveMemberContext(modelCache, dimension.getNumber(), dimType.getMemberTreemodel(), dimType.getMemberTreemodel(), getViewId());
        // Only the "new" radio value gives ADD; any other value, including null, gives
        // ADD_AND_UPDATE.
        saveCtx.setOperationType(isAddNew() ? MemberOperEnum.ADD : MemberOperEnum.ADD_AND_UPDATE);

        List<Map<Integer, String>> rows = Lists.newArrayListWithExpectedSize(16);
        List<ImportEntity> importHeads = null;
        List<ValidResult<String>> workBookValid = new ArrayList<>();
        ValidResult<String> valid = new ValidResult<>();

        MemberExcelImportHandler handle = new MemberExcelImportHandler(saveCtx);
        // beforeDo sits outside the try, so if it throws (no file, bad format, too many rows)
        // neither afterDo nor writeLog runs and doImport shows its message.
        importHeads = this.beforeDo(new ImportContext(getPageCache(), modelCache, dimension.getNumber(), dimension.getNameString(),
                dimType.getMemberTreemodel()), rows);
        try {
            // The handler fills workBookValid with validation results, and downErrorFile later
            // reads element 0 of that list.
            handle.execute(rows, workBookValid);

        } catch (Throwable ex) {
            // Recording the exception text makes valid not OK, so afterDo takes the error-file
            // branch and writes this text into the sheet before the rethrown stack trace is shown.
            valid.setErrMsg(ex.toString());
            throw new KDBizException(CommonServiceHelper.getStackTraceStr(ex));
        } finally {
            // afterDo must run before rows is cleared, because the error workbook is copied from
            // rows.
            this.afterDo(saveCtx, rows, importHeads, valid, workBookValid);

            rows.clear();
            workBookValid.clear();

            // The log lists the member numbers the handler reports as saved, whether the import
            // succeeded or not.
            MultiLangEnumBridge opDescription = new MultiLangEnumBridge("导入成员编码：%s。", "DimMemImportBasePlugin_2", "epm-epbs-formplugin",
                    String.join(",", handle.getSaveMemberNumbers())
            );

            writeLog(new OperationTypeInfo("dimmemberimport", new MultiLangEnumBridge("维度成员批量导入", "DimMemImportBasePlugin_1", "epm-epbs-formplugin")),
                    opDescription);
        }
    }

    protected List<ImportEntity> beforeDo(ImportContext context, List<Map<Integer, String>> rows) {

        // Holds the JSON array of URLs that upload accumulated.
        String fileUrl = getPageCache().get("file_url");

        if (StringUtils.isEmpty(fileUrl)) {
            throw new KDBizException(ResManager.loadKDString("请上传导入文件。", "DimMemImportBasePlugin_10", "epm-epbs-formplugin"));
        }

        // Deserialized as a raw List and cast unchecked to List<String>.
        List<String> urls = (List<String>) SerializationUtils.fromJsonString(fileUrl, List.class);

        BeforeDoCheck check = new BeforeDoCheck(context);
        check.execute(urls);

        // rows is an output parameter, so the parsed rows are copied into the caller's list.
        rows.addAll(check.getRows());

        // BeforeDoCheck adds one template header, and afterDo passes element 0 to downErrorFile.
        return check.getImportHeads();
    }

    protected void afterDo(SaveMemberContext context, List<Map<Integer, String>> rows, List<ImportEntity> importHeads,
                           @NotNull ValidResult<String> valid, @NotNull List<ValidResult<String>> validResults) {
        // Success needs valid and every item to be OK; an empty list leaves the result equal to
        // valid.isOk().
        boolean result = valid.isOk();

        for (ValidResult<String> validItem : validResults) {
            result = result && validItem.isOk();
        }

        if (result) {
            getView().getParentView().showSuccessNotification(ResManager.loadKDString("导入成功。", "DimMemImportBasePlugin_3", "epm-epbs-formplugin"));
            getView().close();

            // 更新OLAP模型缓存
            Long dimensionId = this.getDimensionId();

            // Drops cached members for this dimension, then starts the OLAP base refresh on a pool
            // thread, so the closed form does not wait for it.
            EpbsMemberCacheHelper.invalidate(dimensionId);

            EpbsThreadPools.commonExecute(() -> BizModelInitHelper.updateOLAPBase(this.getModelId(), dimensionId));
        } else {
            // Passes the template header that checkWorkBookStyle matched against the file.
            downErrorFile(rows, importHeads.get(0), valid, validResults);
        }
    }

    /**
     * 下载导入模板
     */
    private void downImportTemplate() {
        EpbsModelCache modelCache = getModelCache();
        Long dimensionId = getDimensionId();
        DimensionBean dimension = modelCache.getDimensionById(dimensionId);
        if (dimension == null) {
            return;
        }
        DimTypeBean dimType = modelCache.getDimTypeById(dimension.getDimTypeId());

        ImportContext context = new ImportContext(getPageCache(), getModelCache(), dimension.getNumber(), dimension.getNameString(),
                dimType.getMemberTreemodel());
        // Uses the same template data as BeforeDoCheck.checkWorkBookStyle, so headers in the
        // downloaded file match what the import expects.
        ImportEntity importEntity = ImportTemplateHeader.get(context).getTemplateData(true);

        //构建Excel
        FileImportUtils instance = FileImportUtils.getInstance(importEntity);
        Workbook workbook = instance.createImportTemplate();
        String url = instance.saveFileAsUrl(workbook, importEntity.getTemplateName());
        // The download is offered only when saving returned a non-empty URL.
        if (StringUtils.isNotEmpty(url)) {
            POIUtils.downloadFile(getView(), url);
        }
    }

    /**
     * 下载错误文件
     *
     * @param rows         数据
     * @param importEntity 导入配置
     * @param valid        导入错误
     * @param validResults 校验结果集
     */
    protected void downErrorFile(List<Map<Integer, String>> rows, ImportEntity importEntity, ValidResult<String> valid, @NotNull List<ValidResult<String>> validResults) {

        try {

            // Needs at least one validation result; an empty list throws here and is rewrapped as
            // KDBizException by the catch below.
            ValidResult<String> firstValid = validResults.get(0);
            //行数过多时直接提示错误信息，不生成错误文件
            if (!firstValid.isOk() && rows.size() > 5000) {
                Map<String, String> validResultMap = firstValid.getValidResultMap();
                List<String> errMsg = new ArrayList<>(validResultMap.size());
                for (Map.Entry<String, String> entry : validResultMap.entrySet()) {
                    errMsg.add(String.format(ResManager.loadKDString("第%1$s行：%2$s",
                            "DimMemImportBasePlugin_11", "epm-epbs-formplugin"),
                            entry.getKey(), entry.getValue()));
                }
                getView().showMessage(String.join(" ", errMsg));
                return;
            }

            FileImportUtils fileImportUtils = FileImportUtils.getInstance(importEntity);
            Workbook errorBook = new XSSFWorkbook();
            // Creates the template sheet layout in a fresh workbook so that sheet 0 exists before
            // data is copied in.
            fileImportUtils.createImportSheetIndex(errorBook, 1);
            Sheet sheet = errorBook.getSheetAt(0);
            //写入数据
            for (int i = 3; i < rows.size(); i++) {
                Map<Integer, String> rowData = rows.get(i);
                Row row = fileImportUtils.getRow(sheet, i);
                for (Map.Entry<Integer, String> data : rowData.entrySet()) {
                    // Every column moves right by one, which leaves column 0 free for the error
                    // messages written below.
                    Cell cell = fileImportUtils.getCell(row, data.getKey() + 1);
                    fileImportUtils.setCellStringValue(cell, data.getValue());
                }
            }
            CellStyle errorStyle = POIUtils.getErrorStyle(errorBook);
            POIUtils.POIConfig config = new POIUtils.POIConfig();
            config.getSheetConfig(0).COPY_ColBeginIndex = 1;
            if (!firstValid.isOk()) {
                for (Map.Entry<String, String> entry : firstValid.getValidResultMap().entrySet()) {
                    // Map keys are row indexes as strings; for example, key "7" puts its message
                    // in column 0 of row index 7, and a null cell is skipped.
                    Cell errorCell = POIUtils.getCell(sheet, Integer.parseInt(entry.getKey()), 0);
                    if (errorCell != null) {
                        errorCell.setCellStyle(errorStyle);
                        errorCell.setCellValue(entry.getValue());
                    }
                }
            }

            if (StringUtils.isNotEmpty(valid.getErrMsg())) {
                // A general import error goes into column 0 of the header row (index 2).
                Cell errorCell = POIUtils.getCell(sheet, 2, 0);
                if (errorCell != null) {
                    errorCell.setCellStyle(errorStyle);
                    errorCell.setCellValue(valid.getErrMsg());
                }
            }
            getView().showTipNotification(ResManager.loadKDString("导入数据存在错误，请查看详情。", "DimMemImportBasePlugin_4", "epm-epbs-formplugin"));
            POIUtils.downloadFile(getView(), errorBook);
        } catch (Throwable ex) {
            // Any failure here is rethrown with its message only.
            throw new KDBizException(ex.getMessage());
        }
    }

    @Override
    public void upload(UploadEvent evt) {
        UploadListener.super.upload(evt);
        String fileUrl = this.getPageCache().get("file_url");
        List<String> urls = null;
        // The first upload starts a new list; later uploads append to it, so several URLs can
        // build up, although only the first file is read.
        if (fileUrl == null) {
            urls = new ArrayList<>(10);
        } else {
            urls = (List<String>) SerializationUtils.fromJsonString(fileUrl, List.class);
        }
        for (Object url : evt.getUrls()) {
            // Each uploaded entry is a map whose "url" value is the stored file address.
            urls.add((String) ((Map) url).get("url"));
        }
        // An upload that yields no URLs leaves the cache untouched.
        if (!urls.isEmpty()) {
            this.getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
        }
    }

    /**
     * Removes each deleted attachment's URL (first equal occurrence) and always writes the list
     * back; an empty list then fails checkInputStream on the next import.
     */
    public void afterRemove(UploadEvent evt) {
        String fileUrl = this.getPageCache().get("file_url");
        if (fileUrl == null) {
            return;
        }
        List<String> urls = (List<String>) SerializationUtils.fromJsonString(fileUrl, List.class);
        Object[] objects = evt.getUrls();
        for (Object object : objects) {
            String url = (String) ((Map) object).get("url");
            urls.remove(url);
        }
        this.getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
    }

    /**
     * 是否新增导入
     */
    protected boolean isAddNew() {
        // A null radio value gives false.
        return ImportEnum.IMPORTTYPE_NEW.getIndex().equals(getModel().getValue("radiogroupfield"));
    }

    /**
     * 是否新增并更新导入
     */
    protected boolean isAddAndUpdate() {
        return ImportEnum.IMPORTTYPE_ADDANDUPADTA.getIndex().equals(getModel().getValue("radiogroupfield"));
    }

    /**
     * 维度id
     */
    protected Long getDimensionId() {
        // The custom parameter must already be a Long, or the cast throws ClassCastException.
        return (Long) this.getView().getFormShowParameter().getCustomParam("dimensionId");
    }

    /**
     * 视图id
     */
    protected Long getViewId() {
        // Unlike the dimension id, viewId is converted through IDUtils.toLong rather than cast.
        return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("viewId"));
    }

    /**
     * Parses the uploaded workbook and checks its header; execute must run before getRows and
     * getImportHeads, since rows stays null until then.
     */
    static class BeforeDoCheck {
        private final ImportContext context;

        protected ImportContext getContext() {
            return this.context;
        }

        private List<Map<Integer, String>> rows = null;

        public List<Map<Integer, String>> getRows() {
            return rows;
        }

        public void setRows(List<Map<Integer, String>> rows) {
            this.rows = rows;
        }

        private List<ImportEntity> importHeads = new ArrayList<>();

        public List<ImportEntity> getImportHeads() {
            return importHeads;
        }

        public BeforeDoCheck(ImportContext context) {
            this.context = context;
        }

        /**
         * Validates the URL list, reads every row of the first file, enforces the row limit,
         * stores the rows, then checks the header row.
         */
        public void execute(List<String> urls) {
            this.checkInputStream(urls);

            ExcelReader reader = new ExcelReader();

            // Each row is a map from column index to cell text, and heading rows are kept, which
            // downErrorFile relies on.
            final List<Map<Integer, String>> rows = new ArrayList<>(10000);

            List<InputStream> inputStreams = ImportUtil.getImportStreams(urls);
            try {

                SheetHandler sheetHandler = new SheetHandler() {
                    @Override
                    public void handleRow(ParsedRow parsedRow) {
                        Map<Integer, String> data = parsedRow.getData();
                        rows.add(data);
                    }
                };
                sheetHandler.setReadOriginalNum(Boolean.TRUE);
                // Only the first stream is read; streams for any other uploaded files are still
                // closed in the finally block.
                reader.read(inputStreams.get(0), sheetHandler);
            } catch (Exception ex) {
                // A stream that POI cannot open as OOXML is reported as an expired file cache; any
                // other read failure gets the wrong-format message.
                if (ex instanceof NotOfficeXmlFileException) {
                    throw new KDBizException(ResManager.loadKDString("文件缓存已过期，请重新上传使用。", "DimMemImportBasePlugin_5",
                            "epm-epbs-formplugin"));
                }
                throw new KDBizException(ResManager.loadKDString("上传文件包含不正确的格式文件，请下载正确的格式模板。", "DimMemImportBasePlugin_6",
                        "epm-epbs-formplugin"));
            } finally {
                POIUtils.safeClose(inputStreams);
            }

            // Counted after the whole file is read and including heading rows, so 500,001 rows are
            // rejected and 500,000 pass.
            if (rows.size() > 500000) {
                throw new KDBizException(ResManager.loadKDString("最多可以导入500000行数据。", "DimMemImportBasePlugin_7",
                        "epm-epbs-formplugin"));
            }

            this.setRows(rows);

            this.checkWorkBookStyle(rows);
        }

        protected void checkInputStream(List<String> urls) {
            if (urls == null || urls.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("请上传要导入的数据文件。", "DimMemImportBasePlugin_8",
                        "epm-epbs-formplugin"));
            }
        }

        protected void checkWorkBookStyle(List<Map<Integer, String>> rows) {
            try {
                // Fewer than three rows throws IndexOutOfBoundsException, which ends in the
                // Throwable branch and the same format message.
                Map<Integer, String> headRow = rows.get(this.getDefaultRowIndex());
                if (headRow == null) {
                    throw new KDBizException(ResManager.loadKDString("上传的文件中缺少表头信息，请下载正确的格式模板。", "DimMemImportBasePlugin_9",
                            "epm-epbs-formplugin"));
                }

                ImportEntity importHead = ImportTemplateHeader.get(this.getContext()).getTemplateData(true);
                this.getImportHeads().add(importHead);

                Map<String, Header> sheetHeaderMap = importHead.getSheetHeaderMap();

                for (Map.Entry<String, Header> entry : sheetHeaderMap.entrySet()) {
                    // Header map keys are column indexes as strings, so "0" compares file column
                    // 0.
                    int colNum = Integer.parseInt(entry.getKey());
                    String headStr = entry.getValue().getHeader();
                    if (headStr != null) {
                        headStr = headStr.trim();
                    }

                    // Both sides are trimmed before comparing; a column missing from the file
                    // gives null here, and the resulting NullPointerException is handled by the
                    // Throwable branch.
                    String fileHead = headRow.get(colNum).trim();
                    if (!fileHead.equals(headStr)) {
                        log.info("head1=" + fileHead + ", head2=" + headStr);
                        throw new KDBizException(ResManager.loadKDString("上传文件包含不正确的格式文件，请下载正确的格式模板。", "DimMemImportBasePlugin_6",
                                "epm-epbs-formplugin"));
                    }
                }

            } catch (KDBizException ex) {
                throw new KDBizException(ResManager.loadKDString("上传文件包含不正确的格式文件，请下载正确的格式模板。", "DimMemImportBasePlugin_6",
                        "epm-epbs-formplugin"));
            } catch (Throwable ex) {
                log.error("checkWorkBookStyle-error", CommonServiceHelper.getStackTraceStr(ex));
                throw new KDBizException(ResManager.loadKDString("上传文件包含不正确的格式文件，请下载正确的格式模板。", "DimMemImportBasePlugin_6",
                        "epm-epbs-formplugin"));
            }
        }

        /**
         * Zero-based index of the header row, which is the third row of the sheet.
         */
        protected int getDefaultRowIndex() {
            return 2;
        }
    }
}
