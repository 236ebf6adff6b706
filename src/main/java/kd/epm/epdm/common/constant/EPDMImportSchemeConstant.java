package kd.epm.epdm.common.constant;

/**
 * 导入方案（epdm_importscheme）常量
 */
public class EPDMImportSchemeConstant {

    /** 方案状态（billstatus） */
    public enum BillStatus {
        /** 已启用：引入时可选 */
        B
    }
}
