/*
 * Loads the import scheme, then picks the import service by the file's extension; only Excel files
 * get a service.
 */
package kd.epm.epdm.business.importscheme;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 按引入文件的类型取引入服务
 */
public class EPDMImportServiceFactory {

    public static EPDMAbstractImportService buildEPDMImportService(IAppCache appCache, Object schemeId, String filePath, long logId) {
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "epdm_importscheme");
        // A missing scheme stops the import before the file type is checked.
        if (scheme == null) {
            throw new KDBizException(ResManager.loadKDString("导入方案不存在。", "EPDMImportServiceFactory_1", "epm-epbs-business"));
        }
        // The text after the last dot is the type, so data.XLSX gives XLSX, which is accepted
        // because the check ignores case; a path without a dot is rejected.
        String type = filePath.contains(".") ? filePath.substring(filePath.lastIndexOf('.') + 1) : "";
        if (EPDMImportSchemeHelper.isExcel(type)) {
            return new EPDMExcelImportService(appCache, scheme, logId);
        }
        throw new KDBizException(ResManager.loadKDString("只能引入Excel文件（xls、xlsx）。", "EPDMImportServiceFactory_2", "epm-epbs-business"));
    }
}
