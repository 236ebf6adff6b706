/*
 * Holds the export outcome, which BaseDataDivisionTask serializes to JSON. On success it carries
 * the output with the URL; on failure it carries the exception message.
 */
package kd.epm.epbs.business.bd.manage.task.dto;

/**
 * 后台任务结果：是否成功、失败原因与产出
 */
public class DivisionBaseDataTaskResult {

    /**
     * A boxed value, so it stays null until the task sets it.
     */
    private Boolean success;

    private String message;

    private DivisionBaseDataOutput result;

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public DivisionBaseDataOutput getResult() {
        return result;
    }

    public void setResult(DivisionBaseDataOutput result) {
        this.result = result;
    }
}
