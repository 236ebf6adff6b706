/*
 * Builds names for exported KSQL files.
 */
package kd.epm.epbs.business.paramsetting;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 导出 KSQL 的文件
 */
public class KsqlExportUtil {

    /** 文件名：应用_实体_时间.ksql */
    public static String genKsqlFileName(String appNum, String entityNumber) {
        // Gives appNum_entityNumber_yyyyMMddHHmmss.ksql from the current time; String.format
        // writes a null part as null.
        return String.format("%s_%s_%s.ksql", appNum, entityNumber, new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
    }
}
