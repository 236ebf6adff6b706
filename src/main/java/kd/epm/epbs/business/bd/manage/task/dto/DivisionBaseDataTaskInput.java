/*
 * Wraps the task input so the "param" JSON parses into this shape.
 */
package kd.epm.epbs.business.bd.manage.task.dto;

/**
 * 后台任务参数：任务输入
 */
public class DivisionBaseDataTaskInput {

    private DivisionBaseDataInput input;

    public DivisionBaseDataInput getInput() {
        return input;
    }

    public void setInput(DivisionBaseDataInput input) {
        this.input = input;
    }
}
