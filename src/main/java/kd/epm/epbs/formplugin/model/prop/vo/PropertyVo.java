/*
 * Serializable value object for one property definition: its id, number, name, type, scope and
 * time type, plus optional Long ids that link it to an enum, base data, a referenced dimension, a
 * referenced view and a dimension range.
 */
package kd.epm.epbs.formplugin.model.prop.vo;

import java.io.Serializable;

/**
 * Setters store what they are given without checks, so an id that was never set stays null rather
 * than 0. Callers must test each link id for null before using it.
 */
public class PropertyVo implements Serializable{
    private Long id;
    private String number;
    private String name;
    private String type;
    private String scope;
    private Long enumId;
    private Long basedataId;
    private Long refdimensionId;
    private Long refviewId;
    private Long dimensionrangeId;
    private String timetype;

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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public Long getEnumId() {
        return enumId;
    }

    public void setEnumId(Long enumId) {
        this.enumId = enumId;
    }

    public Long getBasedataId() {
        return basedataId;
    }

    public void setBasedataId(Long basedataId) {
        this.basedataId = basedataId;
    }

    public Long getRefdimensionId() {
        return refdimensionId;
    }

    public void setRefdimensionId(Long refdimensionId) {
        this.refdimensionId = refdimensionId;
    }

    public Long getRefviewId() {
        return refviewId;
    }

    public void setRefviewId(Long refviewId) {
        this.refviewId = refviewId;
    }

    public Long getDimensionrangeId() {
        return dimensionrangeId;
    }

    public void setDimensionrangeId(Long dimensionrangeId) {
        this.dimensionrangeId = dimensionrangeId;
    }

    public String getTimetype() {
        return timetype;
    }

    public void setTimetype(String timetype) {
        this.timetype = timetype;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
