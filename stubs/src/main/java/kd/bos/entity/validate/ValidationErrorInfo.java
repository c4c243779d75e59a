/* Stand-in for the host platform's ValidationErrorInfo: an operation error with its bill, row, source and title. */
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidationErrorInfo extends OperateErrorInfo {
    private final String title;
    private final ErrorLevel level;
    private final int dataEntityIndex;

    /**
     * Unlike the platform class, this stub drops errorCode, rowIndex and validatorKey.
     */
    public ValidationErrorInfo(String errorCode, Object pkValue, int dataIndex, int rowIndex, String validatorKey, String title,
            String message, ErrorLevel level) {
        super(message, pkValue);
        this.title = title;
        this.level = level;
        this.dataEntityIndex = dataIndex;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public String getTitle() {
        return title;
    }

    public ErrorLevel getLevel() {
        return level;
    }
}
