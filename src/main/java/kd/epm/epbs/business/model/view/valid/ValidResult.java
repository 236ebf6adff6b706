/*
 * Collects keyed error messages plus one overall message; a result is ok only when no key has an
 * error and the overall message is null or empty.
 */
package kd.epm.epbs.business.model.view.valid;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 校验结果：各项（如行号）的错误信息与总的错误信息
 *
 * @param <T> 校验项的标识
 */
public class ValidResult<T> {

    private final Map<T, String> validResultMap = new LinkedHashMap<>();

    private String errMsg;

    public boolean isOk() {
        return validResultMap.isEmpty() && (errMsg == null || errMsg.isEmpty());
    }

    public void addError(T key, String message) {
        // A second error for the same key is appended after a space instead of replacing the
        // first.
        validResultMap.merge(key, message, (a, b) -> a + " " + b);
    }

    public Map<T, String> getValidResultMap() {
        return validResultMap;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }
}
