/*
 * Voucher bill-status and source-type codes, each paired with a Chinese caption and a resource id.
 * getDes turns the caption into text through ResManager under the epm-epdm-common resource group,
 * and only bill status offers a reverse lookup from a code.
 */
package kd.epm.epdm.common.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * 凭证描述（epdm_voucherdesc，表 T_EPM_VOUCHER）常量
 */
public class EPMDVoucherDescConstant {

    /** 单据状态（billstatus） */
    public enum BillStatus {
        /** 暂存 */
        A("A", "暂存", "EPMDVoucherDescConstant_1"),
        /** 已提交 */
        B("B", "已提交", "EPMDVoucherDescConstant_2"),
        /** 已驳回 */
        C("C", "已驳回", "EPMDVoucherDescConstant_3"),
        /** 已过账 */
        D("D", "已过账", "EPMDVoucherDescConstant_4"),
        /** 反过账 */
        E("E", "反过账", "EPMDVoucherDescConstant_5");

        private final String code;
        private final String des;
        private final String resourceId;

        BillStatus(String code, String des, String resourceId) {
            this.code = code;
            this.des = des;
            this.resourceId = resourceId;
        }

        public String getCode() {
            return code;
        }

        /**
         * Nothing is cached, so ResManager resolves the caption again on every call.
         */
        public String getDes() {
            return ResManager.loadKDString(des, resourceId, "epm-epdm-common");
        }

        /**
         * Takes Object and compares with String.equals, so only a String equal to the code
         * matches. "D" gives D, but a Character 'D' or null gives null.
         */
        public static BillStatus getBillStatusByCode(Object code) {
            for (BillStatus status : values()) {
                if (status.code.equals(code)) {
                    return status;
                }
            }
            return null;
        }
    }

    /** 来源类型（sourcestype） */
    public enum SourcesType {
        /** EPM凭证采集 */
        A("A", "凭证采集", "EPMDVoucherDescConstant_6"),
        /** 手工录入 */
        B("B", "手工录入", "EPMDVoucherDescConstant_7"),
        /** 引入 */
        C("C", "引入", "EPMDVoucherDescConstant_8");

        private final String code;
        private final String des;
        private final String resourceId;

        SourcesType(String code, String des, String resourceId) {
            this.code = code;
            this.des = des;
            this.resourceId = resourceId;
        }

        public String getCode() {
            return code;
        }

        /**
         * Uses the same resource path as BillStatus.getDes; there is no lookup from a code back to
         * a constant here.
         */
        public String getDes() {
            return ResManager.loadKDString(des, resourceId, "epm-epdm-common");
        }
    }
}
