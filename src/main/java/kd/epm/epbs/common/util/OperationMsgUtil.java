package kd.epm.epbs.common.util;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * 操作日志的操作描述
 */
public class OperationMsgUtil {

    public static MultiLangEnumBridge getSucStatus() {
        return new MultiLangEnumBridge("成功", "OperationMsgUtil_1", "epm-epbs-common");
    }

    public static MultiLangEnumBridge getSaveSucTipWithNumber(String number) {
        return new MultiLangEnumBridge("编码%s保存成功。", "OperationMsgUtil_2", "epm-epbs-common", new Object[]{number});
    }

    public static MultiLangEnumBridge getDeleteSucWithNumber(String number) {
        return new MultiLangEnumBridge("编码%s删除成功。", "OperationMsgUtil_3", "epm-epbs-common", new Object[]{number});
    }
}
