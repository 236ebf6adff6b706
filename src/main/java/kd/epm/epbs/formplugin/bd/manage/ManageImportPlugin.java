/*
 * A form plugin that imports base-data rows from an uploaded Excel file. upload stores the file's
 * temporary URL in the page cache, and clicking btnok runs importData. Each data row after the
 * header is read into a line of the epbs_basedatalist entry, with column i mapped to showField i.
 * checkRow then applies the required-field and primary-key rules, which checks existing base data
 * and keys already accepted from the same file. Accepted rows get new ids and are converted by
 * ManageHelper into objects to save. Refused rows are listed with their Excel row numbers.
 */
package kd.epm.epbs.formplugin.bd.manage;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.bd.manage.ManageHelper;
import kd.epm.epbs.business.bd.manage.ModelCustomSelectField;
import kd.epm.epbs.business.bd.manage.ModelEntryGrid;
import kd.epm.epbs.common.util.GlobalIdUtil;

/**
 * 描述：基础资料导入：上传表格导出格式的 Excel（首行列头，其后每行一条，列依次为自定义字段），按表格保存的规则导入
 * */
public class ManageImportPlugin extends AbstractFormPlugin implements UploadListener {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("btnok");
		AttachmentPanel attach = getControl("attachmentpanelap");
		// The panel's upload events come back to upload() in this plugin.
		attach.addUploadListener(this);
	}

	@Override
	public void upload(UploadEvent evt) {
		for (Object url : evt.getUrls()) {
			// Each upload overwrites file_url, so only the last URL of an event is kept for the
			// import.
			getPageCache().put("file_url", (String) ((Map) url).get("url"));
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		if ("btnok".equals(((Control) evt.getSource()).getKey())) {
			importData();
		}
	}

	/***
	 * 导入：合格的行存入基础资料，不合格的行列出原因
	 */
	private void importData() {
		// The URL comes from the page cache written by upload. Without an upload, the user gets a
		// tip and nothing is read.
		String url = getPageCache().get("file_url");
		if (StringUtils.isBlank(url)) {
			getView().showTipNotification(ResManager.loadKDString("请上传导入文件。", "ManageImportPlugin_0", "epm-epbs-formplugin", new Object[] {}));
			return;
		}
		// The grid description arrives as a JSON custom parameter of the form. It supplies the
		// object id, the catalog id and the lists of required and primary-key fields.
		ModelEntryGrid entryGridModel = SerializationUtils.fromJsonString((String) getView().getFormShowParameter().getCustomParam("entryGridModel"), ModelEntryGrid.class);
		ModelCustomSelectField customSelectFieldModel = ManageHelper.getCustomSelectFieldModel(String.valueOf(entryGridModel.getObjectId()), entryGridModel.getName());
		List<String> showField = customSelectFieldModel.getShowField();
		// showField and actualField are read in parallel by index. Index i names the same column
		// as displayed and as stored.
		List<String> actualField = customSelectFieldModel.getActualField();
		// Rows are built with the entry item type of epbs_basedatalist, so showField names must be
		// properties of that entry.
		DynamicObjectType rowType = MetadataServiceHelper.getDataEntityType("epbs_basedatalist").getProperty("entryentity").getItemType();
		List<DynamicObject> rows = new ArrayList<>();
		List<String> refused = new ArrayList<>();
		// The primary-key values accepted so far from this file. checkRow shares this set across
		// all rows.
		Set<String> pkSet = new HashSet<>();
		DataFormatter formatter = new DataFormatter();
		try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url); Workbook workbook = new XSSFWorkbook(in)) {
			Sheet sheet = workbook.getSheetAt(0);
			// Row 0 is the header, so reading starts at row 1. getLastRowNum is inclusive.
			for (int r = 1; r <= sheet.getLastRowNum(); r++) {
				Row excelRow = sheet.getRow(r);
				DynamicObject row = new DynamicObject(rowType);
				boolean blank = true;
				// A missing row leaves blank true, so it is skipped like a row of empty cells.
				for (int i = 0; excelRow != null && i < showField.size(); i++) {
					// DataFormatter returns the cell text as shown in Excel. Trimming makes
					// whitespace-only cells count as empty.
					String text = formatter.formatCellValue(excelRow.getCell(i)).trim();
					row.set(showField.get(i), text);
					blank = blank && text.isEmpty();
				}
				if (blank) {
					continue;
				}
				String reason = checkRow(row, entryGridModel, showField, actualField, pkSet);
				if (reason != null) {
					// r is zero-based, so r + 1 is the row number Excel shows. For example, r = 1
					// is reported as row 2.
					refused.add(String.format(ResManager.loadKDString("第%1$s行：%2$s", "ManageImportPlugin_1", "epm-epbs-formplugin", new Object[] {}), r + 1, reason));
					continue;
				}
				// A fresh global id is set on the row. It is also the id listed in changeStr.
				row.set("id", GlobalIdUtil.genGlobalLongId());
				row.set("objectid", entryGridModel.getObjectId());
				row.set("catalogid", entryGridModel.getCatalogId());
				rows.add(row);
			}
		} catch (IOException e) {
			throw new KDBizException(e.getMessage());
		}
		List<DynamicObject> dataSets = new ArrayList<>(rows.size());
		// This builds a JSON list of {"id": ...} entries, one for each accepted row, to hand to
		// createSaveBasicData.
		String changeStr = JSON.toJSONString(rows.stream().map(c -> Collections.singletonMap("id", c.getLong("id"))).collect(Collectors.toList()));
		// createSaveBasicData fills dataSets, and those objects are what gets saved.
		ManageHelper.createSaveBasicData(changeStr, rows, showField, actualField, dataSets);
		SaveServiceHelper.save(dataSets.toArray(new DynamicObject[0]));
		// The success count is the number of saved objects, dataSets.size().
		String imported = String.format(ResManager.loadKDString("成功导入%s条数据。", "ManageImportPlugin_2", "epm-epbs-formplugin", new Object[] {}), dataSets.size());
		if (refused.isEmpty()) {
			getView().showSuccessNotification(imported);
		} else {
			getView().showTipNotification(imported + String.format(ResManager.loadKDString("未导入：%s", "ManageImportPlugin_3", "epm-epbs-formplugin", new Object[] {}), String.join(" ", refused)));
		}
	}

	/***
	 * 表格保存的校验：必填列不可为空，主键列在文件与基础资料中不可重复；返回不合格的原因
	 */
	private String checkRow(DynamicObject row, ModelEntryGrid entryGridModel, List<String> showField, List<String> actualField, Set<String> pkSet) {
		List<String> keys = new ArrayList<>();
		for (int i = 0; i < showField.size(); i++) {
			String field = showField.get(i);
			String fieldData = row.getString(field);
			// A required column fails when it is null, empty or whitespace-only, and the first
			// failing rule ends the check.
			if (entryGridModel.getMustinputList().contains(field) && StringUtils.isBlank(fieldData)) {
				return ResManager.loadKDString("请填写必填项。", "ManageImportPlugin_4", "epm-epbs-formplugin", new Object[] {});
			}
			if (entryGridModel.getIsprimarykeyList().contains(field)) {
				// Existing base data is matched on the stored field name, within the same object
				// id only.
				QFilter filter = new QFilter(actualField.get(i), "=", fieldData).and(new QFilter("objectid", "=", entryGridModel.getObjectId()));
				// A repeat in an earlier accepted row of this file is caught by pkSet. A repeat in
				// saved data is caught by the query. For example, if rows 2 and 3 both hold key
				// "A", row 2 is accepted and row 3 is refused.
				if (pkSet.contains(fieldData) || QueryServiceHelper.exists("epbs_basedata", new QFilter[] { filter })) {
					return String.format(ResManager.loadKDString("主键字段值\"%s\"不能重复。", "ManageImportPlugin_5", "epm-epbs-formplugin", new Object[] {}), fieldData);
				}
				keys.add(fieldData);
			}
		}
		// Keys join pkSet only after the whole row passes, so the keys of a refused row do not
		// block later rows.
		pkSet.addAll(keys);
		return null;
	}
}
