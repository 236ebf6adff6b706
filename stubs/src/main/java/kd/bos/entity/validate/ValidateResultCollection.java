// Stand-in for the Kingdee Cosmic platform: the validation errors of an operation.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

public class ValidateResultCollection {
    private final List<String> errors = new ArrayList<>();

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    public void addError(Object pk, String message) {
        errors.add(message);
    }

    public List<String> getErrorMessages() {
        return errors;
    }
}
