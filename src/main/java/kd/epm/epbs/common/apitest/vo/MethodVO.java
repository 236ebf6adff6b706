/*
 * Serializable description of one annotated method for the API test console, filled by
 * ApiInfoUtils.toMethodVO: owning class, name, description, canTest flag, parameters and return
 * parameter. getFullMethodInfo combines class, name and parameter types into one text.
 */
package kd.epm.epbs.common.apitest.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 接口测试：方法（参数、返回值、能否测试）
 */
public class MethodVO implements Serializable {

    private String className;

    private String name;

    private String description;

    private boolean canTest;

    /**
     * Holds parameter descriptions, not names, and starts as an empty list because ApiInfoUtils
     * adds to it through the getter.
     */
    private List<ParameterVO> parameterNames = new ArrayList<>();

    private ParameterVO returnParameter;

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isCanTest() {
        return canTest;
    }

    public void setCanTest(boolean canTest) {
        this.canTest = canTest;
    }

    public List<ParameterVO> getParameterNames() {
        return parameterNames;
    }

    public void setParameterNames(List<ParameterVO> parameterNames) {
        this.parameterNames = parameterNames;
    }

    public ParameterVO getReturnParameter() {
        return returnParameter;
    }

    public void setReturnParameter(ParameterVO returnParameter) {
        this.returnParameter = returnParameter;
    }

    /** 类名.方法名(参数类型,...)：在整棵接口树中唯一 */
    public String getFullMethodInfo() {
        // Uses simple type names, so class a.B, method run, parameters String and long give
        // "a.B.run(String,long)", and no parameters give "a.B.run()".
        return className + "." + name + parameterNames.stream().map(ParameterVO::getClassName).collect(Collectors.joining(",", "(", ")"));
    }
}
