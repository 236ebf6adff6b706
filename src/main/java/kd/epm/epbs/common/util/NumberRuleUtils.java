package kd.epm.epbs.common.util;

import kd.bos.dataentity.resource.ResManager;

/**
 * 编码规则：由英文字母、数字和下划线组成，不超过50个字符
 */
public class NumberRuleUtils {

    private static final int MAX_LENGTH = 50;

    public static boolean checkNumber(String number) {
        return number != null && number.length() <= MAX_LENGTH && number.matches("[A-Za-z0-9_]+");
    }

    public static String getMessage() {
        return ResManager.loadKDString("编码只能由英文字母、数字和下划线组成，且不超过50个字符。", "NumberRuleUtils_1", "epm-epbs-common", new Object[0]);
    }
}
