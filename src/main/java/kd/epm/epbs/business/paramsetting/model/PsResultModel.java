/*
 * Holds the result a parameter value form hands back: the value object, whether the value shows in
 * the parameter list, and the operation log lines. Its fields are final, and the two-argument
 * constructor sets show to true.
 */
package kd.epm.epbs.business.paramsetting.model;

import java.util.Collection;

/**
 * 参数值表单的结果：参数值、是否在列表显示、操作日志
 */
public class PsResultModel {

    private final Object params;

    private final boolean show;

    private final Collection<String> operationLogs;

    public PsResultModel(Object params, boolean show, Collection<String> operationLogs) {
        this.params = params;
        this.show = show;
        this.operationLogs = operationLogs;
    }

    public PsResultModel(Object params, Collection<String> operationLogs) {
        this(params, true, operationLogs);
    }

    public Object getParams() {
        return params;
    }

    public boolean isShow() {
        return show;
    }

    public Collection<String> getOperationLogs() {
        return operationLogs;
    }
}
