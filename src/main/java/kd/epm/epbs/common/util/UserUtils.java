/*
 * Returns the current request user's id.
 */
package kd.epm.epbs.common.util;

import kd.bos.context.RequestContext;

/**
 * 当前用户
 */
public class UserUtils {

    public static Long getUserId() {
        // The id is boxed into a Long.
        return RequestContext.get().getCurrUserId();
    }
}
