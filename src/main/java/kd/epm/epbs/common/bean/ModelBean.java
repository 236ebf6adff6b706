/*
 * Immutable snapshot of one model record, read from a DynamicObject at construction; later changes
 * to that object do not reach the bean.
 */
package kd.epm.epbs.common.bean;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 体系
 */
public class ModelBean implements Serializable {

    private final long id;

    private final String number;

    private final String name;

    private final String srcAppNum;

    private final String appNums;

    public ModelBean(DynamicObject model) {
        this.id = model.getLong("id");
        // The number shown to users comes from the shownumber field, not from a field called
        // number.
        this.number = model.getString("shownumber");
        this.name = model.getString("name");
        this.srcAppNum = model.getString("srcappnum");
        this.appNums = model.getString("appnums");
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getNameString() {
        return name;
    }

    /** 体系所属的应用 */
    public String getSrcAppNum() {
        return srcAppNum;
    }

    /** 使用体系的应用，逗号分隔 */
    public List<String> getAppNums() {
        // Splits on commas, trims each part and drops empty ones, so " eb, bg,," gives [eb, bg]; a
        // new list is built on every call.
        return Arrays.stream(appNums.split(",")).map(String::trim).filter(a -> !a.isEmpty()).collect(Collectors.toList());
    }
}
