package kd.epm.epdm.common.constant;

/**
 * 凭证（epdm_voucher）常量
 */
public class EPMDVoucherConstant {

    /** 凭证界面的打开方式（参数 openType） */
    public enum OpenType {
        /** 按模板新增（参数 tempId） */
        TEMPLATE,
        /** 复制凭证（参数 numberrow、sourcesysrow、sourcestyperow） */
        COPY,
        /** 列表超链接打开（同上） */
        HYPER_LINK,
        /** 新增 */
        NEW
    }
}
