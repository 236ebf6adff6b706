/*
 * Drives a form that imports exported resource records from uploaded files. The "parse" operation
 * reads every attachment URL, Base64-decodes and decompresses each content into a JSON array, and
 * splits the elements by their "$isref" flag between the main_resources and ref_resources entry
 * grids. initResources fills one row per record with its name, number, type, primary keys,
 * modification times and recompressed JSON, and looks up a local record by number. "btn_import" is
 * cancelled while main_resources is empty; after it runs, each error info sets its row's state and
 * setEntryGridColor colours the state cells. The diff operations open epbs_diff_comp with a row's
 * stored data.
 */
package kd.epm.epbs.formplugin.dataimport;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.report.CellStyle;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.epm.epbs.business.dataimport.FileResourceImportHelper;
import kd.epm.epbs.business.spi.IPluginProviderService;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.util.GZIPUtils;
import kd.epm.epbs.common.util.ImportUtil;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;

public class FileResourceImportFormPlugin extends AbstractFormPlugin implements RowClickEventListener, UploadListener, IPluginProviderService<Map<String, Object>, Map<String, Object>> {

    private static final Log log = LogFactory.getLog(FileResourceImportFormPlugin.class);

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Any failure, including a missing entityName from getMainEntityName, is rethrown as a
        // KDBizException that carries only the original message.
        try {
            String mainEntityName = this.getMainEntityName();
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(mainEntityName);
            // 设置页面标题
            getView().setFormTitle(new LocaleString(String.format(ResManager.loadKDString("%s导入", "FileResourceImportFormPlugin_1", "epm-epbs-formplugin", new Object[0]),
                    dataEntityType.getDisplayName().getLocaleValue())));
        } catch (Exception ex) {
            throw new KDBizException(ex.getMessage());
        }
    }

    /**
     * Reads the "entityName" custom parameter set by whoever opened the form and throws when it is
     * absent. It is called once for the title and again for every main row in initResources.
     */
    private String getMainEntityName() {
        String mainEntityName = (String) this.getView().getFormShowParameter().getCustomParam("entityName");
        if (mainEntityName == null) {
            throw new KDBizException(ResManager.loadKDString("未指定导入的资源类型。", "FileResourceImportFormPlugin_2", "epm-epbs-formplugin", new Object[0]));
        }
        return mainEntityName;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        if ("btn_import".equals(operateKey)) {
            //列表
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("main_resources");
            // Only the main grid is checked, so a file that produced reference rows alone still
            // cannot be imported.
            if (entryEntity.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先解析后再导入。", "FileResourceImportFormPlugin_3", "epm-epbs-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("parse".equals(operateKey)) {
            this.parse();
        } else if ("main_res_diff".equals(operateKey) || "ref_res_diff".equals(operateKey)) {
            Map<String, Object> params = new HashMap<>(16);
            // Removing "res_diff" from the key leaves the grid prefix, e.g. "main_res_diff"
            // becomes "main_" and the field read is "main_res_data", the compressed JSON stored by
            // initResources.
            params.put("data", getModel().getValue(operateKey.replace("res_diff", "") + "res_data"));
            FormOpener.showForm(this, "epbs_diff_comp", "", params, "");
        } else if ("btn_import".equals(operateKey)) {
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            List<OperateErrorInfo> allErrorInfo = operationResult.getAllErrorInfo();
            // The entity key is concatenated directly with "state" and "res_err", so for the field
            // names to match it must be a grid prefix such as "main_" or "ref_".
            for (OperateErrorInfo operateErrorInfo : allErrorInfo) {
                String errorCode = operateErrorInfo.getErrorCode();
                int rowIndex = operateErrorInfo.getRowIndex();
                String entityKey = operateErrorInfo.getEntityKey();
                if ("FAILED".equals(errorCode)) {
                    //失败，设置错误信息
                    getModel().setValue(entityKey + "state", errorCode, rowIndex);
                    getModel().setValue(entityKey + "res_err", operateErrorInfo.getMessage(), rowIndex);
                } else if ("SUCCESS".equals(errorCode)) {
                    // 成功，清除错误信息，设置状态
                    getModel().setValue(entityKey + "state", errorCode, rowIndex);
                    getModel().setValue(entityKey + "res_err", null, rowIndex);
                } else {
                    //未导入，设置状态
                    getModel().setValue(entityKey + "state", "OMITTED", rowIndex);
                }
            }
            // 设置行颜色
            setEntryGridColor("main_");
            setEntryGridColor("ref_");
            this.getView().showSuccessNotification(ResManager.loadKDString("导入完成，列表可查看状态。", "FileResourceImportFormPlugin_4", "epm-epbs-formplugin", new Object[0]));

            // The log entry is written with the success status whatever the individual row results
            // were.
            OperationLogUtil.writeLog(getView().getFormShowParameter().getAppId(), getView().getEntityId(), OperationTypeEnum.IMPORT, OperationMsgUtil.getSucStatus());
        }
    }

    /**
     * Builds one CellStyle per row on the "<type>state" column: SUCCESS green, FAILED red, OMITTED
     * orange; any other state gets a style with no colour. type must be a grid prefix, because it
     * also forms the control key "<type>resources".
     */
    public void setEntryGridColor(String type) {
        // 获取列表对象
        EntryGrid entryGrid = (EntryGrid) getControl(type + "resources");
        // 获取分录数据
        DynamicObjectCollection mainResources = getModel().getEntryEntity(type + "resources");
        List<CellStyle> cellStyles = new ArrayList<>(mainResources.size());
        for (int i = 0; i < mainResources.size(); i++) {
            // 获取当前行数据
            DynamicObject dynamicObject = mainResources.get(i);
            CellStyle cellStyle = new CellStyle();
            cellStyle.setRow(i);
            cellStyle.setFieldKey(type + "state");
            // The style is added before its colour is set; it is the same object, so the colour
            // still reaches the grid.
            cellStyles.add(cellStyle);
            String state = dynamicObject.getString(type + "state");
            if (Objects.equals("SUCCESS", state)) {
                cellStyle.setForeColor("#1BA854");
            } else if (Objects.equals("FAILED", state)) {
                cellStyle.setForeColor("#FB2323");
            } else if (Objects.equals("OMITTED", state)) {
                cellStyle.setForeColor("#F08705");
            }
        }
        entryGrid.setCellStyle(cellStyles);
    }

    private void parse() {
        try {
            // 获取上传的附件
            AttachmentPanel attachmentPanel = this.getView().getControl("attachmentpanel");
            List<Map<String, Object>> list = attachmentPanel.getAttachmentData();
            // Each attachment entry contributes its "url" value; an empty list means nothing was
            // uploaded.
            List<String> urls = list.stream().map(o -> (String) o.get("url")).collect(Collectors.toList());
            if (urls.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请上传导入文件。", "FileResourceImportFormPlugin_6", "epm-epbs-formplugin", new Object[0]));
                return;
            }
            // 获取导入文件内容，每个内容解压后是一个json数组
            List<String> importStringList = ImportUtil.getImportString(urls);
            // Both grids are cleared in the model before decoding starts, so a re-parse replaces
            // earlier rows, and a failure during decoding leaves the model empty.
            getModel().deleteEntryData("main_resources");
            getModel().deleteEntryData("ref_resources");
            List<Map<String, Object>> mainList = new ArrayList<>(10);
            List<Map<String, Object>> refList = new ArrayList<>(10);
            for (String str : importStringList) {
                // The content is trimmed before being Base64-decoded and decompressed into a JSON
                // array.
                JSONArray jsonArray = JSONUtils.parse(GZIPUtils.unZipAndBase64(str.trim()), JSONArray.class);
                // 根据 $isref 字段判断是否是引用资源
                for (Object object : jsonArray) {
                    // 每个元素为jsonObject格式
                    Map<String, Object> data = (Map<String, Object>) object;
                    // 获取是否是引用单据
                    Boolean isref = (Boolean) data.get("$isref");
                    // The flag is unboxed, so an element without "$isref" throws a
                    // NullPointerException, which the catch below reports as a parse failure.
                    if (isref) {
                        refList.add(data);
                    } else {
                        mainList.add(data);
                    }
                }
            }
            // 初始化页面
            this.initResources(mainList, false);
            this.initResources(refList, true);
        } catch (Exception e) {
            // Every exception, including the wrong-resource KDBizException from initResources, is
            // rewrapped with the file-parse failure prefix.
            throw new KDBizException(String.format(ResManager.loadKDString("文件解析失败，请上传正确的导入文件，失败原因：%s", "FileResourceImportFormPlugin_7", "epm-epbs-formplugin", new Object[0]), e.getMessage()));
        }
        // The grids are refreshed only when parsing finished without an exception.
        this.getView().updateView("main_resources");
        this.getView().updateView("ref_resources");
    }

    /**
     * Sorting by "$entityname" keeps records of the same type next to each other, and a record
     * without that key makes the comparator throw. An empty list returns before any row is
     * created.
     */
    private void initResources(List<Map<String, Object>> resources, boolean isref) {
        // 按照要导入的资源类型进行排序
        resources = resources.stream().sorted(Comparator.comparing(o -> (String) o.get("$entityname"))).collect(Collectors.toList());
        String type = isref ? "ref_" : "main_";
        if (resources.isEmpty()) {
            return;
        }
        // The returned array holds the new row indexes, so rows[i] is the row for sorted record i.
        int[] rows = getModel().batchCreateNewEntryRow(type + "resources", resources.size());
        for (int i = 0; i < resources.size(); i++) {
            // 获取导入资源
            Map<String, Object> data = resources.get(i);
            String jsonString = JSON.toJSONString(data);
            int row = rows[i];
            String entityName = (String) data.get("$entityname");
            // Every main record must belong to the form's entity; a mismatch throws after the rows
            // for this batch were already created.
            if (!isref && !this.getMainEntityName().equals(entityName)) {
                // 当导入引用资源时，不进行资源类型的校验。
                throw new KDBizException(ResManager.loadKDString("导入资源不正确。", "FileResourceImportFormPlugin_8", "epm-epbs-formplugin", new Object[0]));
            }
            DynamicObject importObj = (DynamicObject) ObjectSerialUtil.deSerializedToDynaObj(entityName, jsonString);
            // The cast requires the entity to be a basedata type, which supplies the name and
            // number property names.
            BasedataEntityType dataEntityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(entityName);
            String nameProperty = dataEntityType.getNameProperty();
            String numberProperty = dataEntityType.getNumberProperty();
            // 获取行数据实体
            DynamicObject entryRowEntity = getModel().getEntryRowEntity(type + "resources", row);
            Object name = importObj.get(nameProperty);
            // A multilingual name arrives as a map keyed by language, and only the value for the
            // current language string from Lang.get() is stored.
            if (name instanceof Map) {
                entryRowEntity.set(type + "res_name", ((Map) name).get(Lang.get().toString()));
            } else {
                entryRowEntity.set(type + "res_name", name);
            }
            Object number = importObj.get(numberProperty);
            entryRowEntity.set(type + "res_number", number);
            entryRowEntity.set(type + "res_type", dataEntityType.getName() + "(" + dataEntityType.getDisplayName().getLocaleValue() + ")");
            entryRowEntity.set(type + "res_pk", importObj.getPkValue());

            //压缩并进行Base64编码
            entryRowEntity.set(type + "res_data", GZIPUtils.zipAndBase64(jsonString));
            String modifyDatePropName = null;
            // Each ModifyDateProp found overwrites res_time and the remembered name, so with
            // several such properties the last one wins.
            for (IDataEntityProperty property : importObj.getDataEntityType().getProperties()) {
                //判断是否有修改时间字段，若有，则赋值导入资源的时间
                if (property instanceof ModifyDateProp) {
                    modifyDatePropName = property.getName();
                    entryRowEntity.set(type + "res_time", importObj.get(modifyDatePropName));
                }
            }

            // The local counterpart is looked up by entity name and number, with the imported
            // object also passed to the helper.
            DynamicObject localDynamicObject = FileResourceImportHelper.getLocalDynamicObject(entityName, numberProperty, number, importObj);
            if (localDynamicObject != null) {
                //查下最后修改时间
                if (modifyDatePropName != null) {
                    entryRowEntity.set(type + "local_time", localDynamicObject.get(modifyDatePropName));
                }
                entryRowEntity.set(type + "local_res_pk", localDynamicObject.getPkValue());
            } else {
                // When no local record is found, the row is marked "UPDATE"; rows with a local
                // match leave importing_operation unchanged.
                entryRowEntity.set(type + "importing_operation", "UPDATE");
            }

        }
    }

}
