/* Stand-in for the host platform's ValidateResult: the errors one validator reported. */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResult {
    private String validatorKey;
    private final List<OperateErrorInfo> errors = new ArrayList<>();

    public String getValidatorKey() {
        return validatorKey;
    }

    public void setValidatorKey(String validatorKey) {
        this.validatorKey = validatorKey;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return errors;
    }
}
