package kd.epm.epdm.common.constant;

/**
 * EPM 在集成服务中的模型集（目录）
 */
public class EPDMCatalogConstant {

    /** EPM 根模型集编码 */
    public static final String EPM_ROOT_CATALOG_NUMBER = "EPM";

    /** EPM 根模型集长编码，下级模型集的长编码以它开头 */
    public static final String EPM_ROOT_CATALOG_LONG_NUMBER = "EPM";
}
