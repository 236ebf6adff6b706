/*
 * Builds the localized operation descriptions that OperationLogUtil stores. Every method returns a
 * new MultiLangEnumBridge that carries a Chinese default text, a resource key under
 * "epm-epbs-common" and, for most methods, the record number as a format argument. The
 * success/failure status messages carry no argument.
 */
package kd.epm.epbs.common.util;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * 操作日志的操作描述
 */
public class OperationMsgUtil {

    public static MultiLangEnumBridge getSucStatus() {
        // This has no format argument, unlike the numbered messages.
        return new MultiLangEnumBridge("成功", "OperationMsgUtil_1", "epm-epbs-common");
    }

    public static MultiLangEnumBridge getSaveSucTipWithNumber(String number) {
        // The number fills the %s in the text. For example, "A01" gives a message that code A01
        // was saved successfully.
        return new MultiLangEnumBridge("编码%s保存成功。", "OperationMsgUtil_2", "epm-epbs-common", new Object[]{number});
    }

    public static MultiLangEnumBridge getDeleteSucWithNumber(String number) {
        // Each resource key is distinct, so changing the text of one message leaves the others
        // untouched.
        return new MultiLangEnumBridge("编码%s删除成功。", "OperationMsgUtil_3", "epm-epbs-common", new Object[]{number});
    }

    public static MultiLangEnumBridge getSaveFialTipWithNumber(String number) {
        return new MultiLangEnumBridge("编码%s保存失败。", "OperationMsgUtil_4", "epm-epbs-common", new Object[]{number});
    }

    public static MultiLangEnumBridge getCopySucWithNumber(String number) {
        return new MultiLangEnumBridge("编码%s复制成功。", "OperationMsgUtil_5", "epm-epbs-common", new Object[]{number});
    }


    /**
     * This is the failure counterpart of getDeleteSucWithNumber, with the number placed the same
     * way.
     */
    public static MultiLangEnumBridge getDeleteFailWithNumber(String number) {
        return new MultiLangEnumBridge("编码%s删除失败。", "OperationMsgUtil_6", "epm-epbs-common", new Object[]{number});
    }

    public static MultiLangEnumBridge getEnableSucWithNumber(String number) {
        // Enable and disable each have a success and a failure variant, keyed separately.
        return new MultiLangEnumBridge("编码%s启用成功。", "OperationMsgUtil_7", "epm-epbs-common", new Object[]{number});
    }

    public static MultiLangEnumBridge getEnableFailWithNumber(String number) {
        return new MultiLangEnumBridge("编码%s启用失败。", "OperationMsgUtil_8", "epm-epbs-common", new Object[]{number});
    }

    public static MultiLangEnumBridge getDisableSucWithNumber(String number) {
        return new MultiLangEnumBridge("编码%s禁用成功。", "OperationMsgUtil_9", "epm-epbs-common", new Object[]{number});
    }

    public static MultiLangEnumBridge getDisableFailWithNumber(String number) {
        return new MultiLangEnumBridge("编码%s禁用失败。", "OperationMsgUtil_10", "epm-epbs-common", new Object[]{number});
    }

    public static MultiLangEnumBridge getFailStatus() {
        // This is paired with getSucStatus as a status label without a number.
        return new MultiLangEnumBridge("失败", "OperationMsgUtil_11", "epm-epbs-common");
    }

    public static MultiLangEnumBridge getExportSucWithNumber(String number) {
        // The export messages follow the same pattern with their own keys.
        return new MultiLangEnumBridge("编码%s导出成功。", "OperationMsgUtil_12", "epm-epbs-common", new Object[]{number});
    }

    public static MultiLangEnumBridge getExportFailWithNumber(String number) {
        return new MultiLangEnumBridge("编码%s导出失败。", "OperationMsgUtil_13", "epm-epbs-common", new Object[]{number});
    }
}
