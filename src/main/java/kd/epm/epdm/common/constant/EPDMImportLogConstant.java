/*
 * Codes for the import log's import-type and status drop-downs, each constant carrying the code
 * that is stored. Only import types can be looked up from a code.
 */
package kd.epm.epdm.common.constant;

/**
 * 引入日志（epdm_importlog）常量
 */
public class EPDMImportLogConstant {

    /** 引入类型（importtype 下拉项） */
    public enum ImportTypeEnum {
        /** 新增 */
        NEW_ADD("1"),
        /** 覆盖 */
        OVERRIDE("2"),
        /** 覆盖并新增 */
        OVERRIDE_NEW("3");

        private final String number;

        ImportTypeEnum(String number) {
            this.number = number;
        }

        public String getNumber() {
            return number;
        }

        /**
         * Linear scan by exact, case-sensitive code. "2" gives OVERRIDE, while null or an unknown
         * code gives null rather than an exception, so the caller has to check the result.
         */
        public static ImportTypeEnum getImportTypeByNumber(String number) {
            for (ImportTypeEnum type : values()) {
                if (type.number.equals(number)) {
                    return type;
                }
            }
            return null;
        }
    }

    /** 引入状态（status 下拉项） */
    public enum StatusEnum {
        /** 引入中 */
        IMPORTING("A"),
        /** 全部成功 */
        SUCCESS("B"),
        /** 部分失败 */
        PART_FAIL("C"),
        /** 失败 */
        FAIL("D");

        private final String number;

        StatusEnum(String number) {
            this.number = number;
        }

        public String getNumber() {
            return number;
        }
    }
}
