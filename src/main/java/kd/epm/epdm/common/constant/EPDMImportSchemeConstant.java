package kd.epm.epdm.common.constant;

/**
 * 导入方案（epdm_importscheme）常量
 */
public class EPDMImportSchemeConstant {

    /** 方案状态（billstatus） */
    public enum BillStatus {
        /** 暂存：新建、复制的方案 */
        A,
        /** 已启用：引入时可选 */
        B,
        /** 已禁用 */
        C
    }
}
