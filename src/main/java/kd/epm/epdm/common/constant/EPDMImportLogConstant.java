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
    }
}
