package kd.epm.epbs.common.util;

import kd.bos.dataentity.resource.ResManager;

/**
 * 编码规则：由英文字母、数字和下划线组成，不超过50个字符；简码由英文字母和数字组成，不超过10个字符
 */
public class NumberRuleUtils {

    private static final int MAX_LENGTH = 50;

    private static final int SHORT_MAX_LENGTH = 10;

    public static boolean checkNumber(String number) {
        return number != null && number.length() <= MAX_LENGTH && number.matches("[A-Za-z0-9_]+");
    }

    public static String getMessage() {
        return ResManager.loadKDString("编码只能由英文字母、数字和下划线组成，且不超过50个字符。", "NumberRuleUtils_1", "epm-epbs-common", new Object[0]);
    }

    public static boolean checkShortNumber(String shortNumber) {
        return shortNumber != null && shortNumber.length() <= SHORT_MAX_LENGTH && shortNumber.matches("[A-Za-z0-9]+");
    }

    public static String getShrotNumberMessage() {
        return ResManager.loadKDString("简码只能由英文字母和数字组成，且不超过10个字符。", "NumberRuleUtils_2", "epm-epbs-common", new Object[0]);
    }
}
