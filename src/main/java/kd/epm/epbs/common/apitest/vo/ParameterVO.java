/*
 * Describes one parameter or return value for an interface test as a mutable, serializable bean:
 * its name, short and full class name, an example value and a description. When model is true,
 * modelFields holds one nested ParameterVO per field of that model type, so these beans form a
 * tree that can describe nested models.
 */
package kd.epm.epbs.common.apitest.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 接口测试：参数或返回值（模型类型时带其字段）
 */
public class ParameterVO implements Serializable {

    private String name;

    private String className;

    private String fullClassName;

    private String example;

    private String description;

    private boolean model;

    /**
     * Starts as an empty list, so a bean built through setters can have fields appended without a
     * null check; setModelFields replaces the list object itself.
     */
    private List<ParameterVO> modelFields = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getFullClassName() {
        return fullClassName;
    }

    public void setFullClassName(String fullClassName) {
        this.fullClassName = fullClassName;
    }

    public String getExample() {
        return example;
    }

    public void setExample(String example) {
        this.example = example;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isModel() {
        return model;
    }

    public void setModel(boolean model) {
        this.model = model;
    }

    public List<ParameterVO> getModelFields() {
        return modelFields;
    }

    public void setModelFields(List<ParameterVO> modelFields) {
        this.modelFields = modelFields;
    }
}
