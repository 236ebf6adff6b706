package kd.epm.epdm.formplugin.datamodel;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epdm.common.enums.DataModelPresetEnum;

/**
 *
 * 主模型数据导出导入
 */
public class ExportAndImportForListPlugin extends AbstractBaseListPlugin {

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        AbstractOperate operate = (AbstractOperate) args.getSource();

        String operateKey = operate.getOperateKey();

        // Only the two export operations are checked here; every other operation passes through
        // unchanged.
        if("export".equals(operateKey) ||"export_batch".equals(operateKey)){

            ListSelectedRowCollection selectedRows = getSelectedRows();

            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            boolean hasPreset = false;
            // A single preset model among the selected rows blocks the whole export, so the loop
            // stops at the first match.
            for (Object pkId:primaryKeyValues) {
                DataModelPresetEnum dataModelPresetEnum = DataModelPresetEnum.getDataModelPreset((Long) pkId);
                if(dataModelPresetEnum == null){
                    continue;
                }
                hasPreset = true;
                break;
            }
            if(hasPreset){
                // Cancel so the export operation itself does not run after the tip is shown.
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("不允许导出预置模型。", "ExportAndImportForListPlugin_1", "epm-epbs-formplugin"));
                return;
            }

           byte[] bytes;
            try{

                // The export is produced by a remote service call that returns text, which is
                // written out as UTF-8 bytes.
                String exportStr = (String) DispatchServiceHelper.invokeBizService("isc", "iscb", "IscResourceService", "exportResourceByMultiId",
                        new Object[]{"iscx_resource", Arrays.asList(primaryKeyValues)});

                bytes = exportStr.getBytes(StandardCharsets.UTF_8);
            }catch (Exception e){
                throw new KDBizException(e.getMessage());
            }

            // The file is named after the first selected row's number, even for a batch export. If
            // that row is not found, the name falls back to "dataModel".
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("epdm_dm","number,name",new QFilter[]{new QFilter("id","=",primaryKeyValues[0])});

            try (InputStream input = new ByteArrayInputStream(bytes);) {

                // The cached file's lifetime is 30 * 60 = 1800.
                String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl((dynamicObject!=null?dynamicObject.getString("number"):"dataModel")+".dts", input, 30 * 60);
                // 下载文件
                this.getView().openUrl(urls);

                getView().showSuccessNotification(ResManager.loadKDString("导出成功。", "ExportAndImportForListPlugin_2", "epm-epbs-formplugin"));
            }catch (Exception e){
                throw new KDBizException(e.getMessage());

            }


        }


    }
}
