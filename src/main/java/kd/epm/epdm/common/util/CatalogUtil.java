/*
 * Builds the catalog parameter for integration forms as a new map on each call. The map holds the
 * EPM root's long number followed by the % wildcard, which makes the value a prefix pattern.
 */
package kd.epm.epdm.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.epm.epdm.common.constant.EPDMCatalogConstant;

/**
 * 集成服务界面的模型集参数：只列 EPM 根模型集及其下级
 */
public class CatalogUtil {

    public static Map<String, Object> getCatalogParam() {
        Map<String, Object> params = new HashMap<>(2);
        params.put("long_number_filter", EPDMCatalogConstant.EPM_ROOT_CATALOG_LONG_NUMBER + "%");
        return params;
    }
}
