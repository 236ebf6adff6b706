/*
 * Renders a throwable's full stack trace, causes included, as text by printing it to an in-memory
 * writer.
 */
package kd.epm.epbs.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 公共服务
 */
public class CommonServiceHelper {

    /** 异常的堆栈文本 */
    public static String getStackTraceStr(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
