// Stand-in for the Kingdee Cosmic platform: one row's outcome of an operation: a code, a message, the entry and row it concerns.
package kd.bos.entity.operate.result;

public class OperateErrorInfo {
    private final String errorCode;
    private final String message;
    private final String entityKey;
    private final int rowIndex;

    public OperateErrorInfo(String errorCode, String message, String entityKey, int rowIndex) {
        this.errorCode = errorCode;
        this.message = message;
        this.entityKey = entityKey;
        this.rowIndex = rowIndex;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
