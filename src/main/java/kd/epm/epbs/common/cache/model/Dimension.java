/*
 * Serializable dimension of a model: its number identifies it and its name is shown. It can be
 * filled field by field through the no-argument constructor and setters, or set all at once
 * through the two-argument constructor.
 */
package kd.epm.epbs.common.cache.model;

import java.io.Serializable;

/**
 * 体系的维度：编码与名称
 */
public class Dimension implements Serializable {

    private String number;
    private String name;

    public Dimension() {
    }

    public Dimension(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
