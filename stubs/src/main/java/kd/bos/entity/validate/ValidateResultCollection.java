// Stand-in for the Kingdee Cosmic platform: the validation errors of an operation.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Keeps messages only, so each ValidateResult from getValidateErrors wraps one message, and an
 * error without a pk adds no id.
 */
public class ValidateResultCollection {
    private final List<String> errors = new ArrayList<>();
    private final HashSet<Object> errorPkIds = new HashSet<>();

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    public void addError(Object pk, String message) {
        errors.add(message);
        if (pk != null) {
            errorPkIds.add(pk);
        }
    }

    public HashSet<Object> getErrorPkIds() {
        return errorPkIds;
    }

    public List<String> getErrorMessages() {
        return errors;
    }

    public List<ValidateResult> getValidateErrors() {
        List<ValidateResult> results = new ArrayList<>();
        errors.forEach(e -> results.add(new ValidateResult(e)));
        return results;
    }
}
