/*
 * Holds the elements of one area of a dynamic page in display order; the getter hands out the live
 * list, so callers add elements through it.
 */
package kd.epm.epbs.business.page.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 动态页面的一个区域：按顺序排列的元素.
 */
public class Area implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<Element> elementListList = new ArrayList<>();

    public List<Element> getElementListList() {
        return elementListList;
    }
}
