/*
 * Serializable description of one annotated business class for the API test console: its name, its
 * ApiTestClass description and its annotated methods, filled by ApiInfoUtils.
 */
package kd.epm.epbs.common.apitest.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 接口测试：业务类及其可测试的方法
 */
public class ClassVO implements Serializable {

    private String name;

    private String description;

    /**
     * Starts as an empty list because ApiInfoUtils adds methods through getMethods without setting
     * the list.
     */
    private List<MethodVO> methods = new ArrayList<>();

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

    public List<MethodVO> getMethods() {
        return methods;
    }

    public void setMethods(List<MethodVO> methods) {
        this.methods = methods;
    }
}
