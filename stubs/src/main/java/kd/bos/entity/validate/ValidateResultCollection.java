/* Stand-in for the host platform's ValidateResultCollection. */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

public class ValidateResultCollection {
    private final List<ValidateResult> errors = new ArrayList<>();

    public List<ValidateResult> getValidateErrors() {
        return errors;
    }

    public int getErrorCount() {
        return errors.stream().mapToInt(r -> r.getAllErrorInfo().size()).sum();
    }
}
