// Stand-in for the Kingdee Cosmic platform: one validation error of an operation.
package kd.bos.entity.validate;

public class ValidateResult {
    private final String message;

    public ValidateResult(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
