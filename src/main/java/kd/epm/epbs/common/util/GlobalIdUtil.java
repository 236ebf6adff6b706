/*
 * Generates global long ids through the platform database service, and a shorter upper-case
 * base-36 text form: 35 becomes "Z" and 36 becomes "10".
 */
package kd.epm.epbs.common.util;

import kd.bos.servicehelper.DBServiceHelper;

/**
 * 全局唯一 id
 */
public class GlobalIdUtil {

    public static long genGlobalLongId() {
        return DBServiceHelper.genGlobalLongId();
    }

    public static String genStringId() {
        return Long.toString(genGlobalLongId(), 36).toUpperCase();
    }
}
