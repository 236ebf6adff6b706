/*
 * Defines the member ranges a selection can use, keyed by the integer codes stored with
 * selections, each with a localized name.
 */
package kd.epm.epbs.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 成员范围：成员本身、下级、所有下级、级次
 */
public enum RangeEnum {

    ONLY(10, "成员"),
    CHILDREN(20, "直接下级"),
    CHILDREN_INCLUDE(30, "成员及直接下级"),
    DESCENDANTS(40, "所有下级"),
    DESCENDANTS_INCLUDE(50, "成员及所有下级"),
    LEVEL(170, "成员及指定级次下级"),
    LEVEL_EXCLUDE(180, "指定级次下级");

    private final int index;

    private final String name;

    RangeEnum(int index, String name) {
        this.index = index;
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        // Builds the resource id from the code, so LEVEL gives "RangeEnum_170". Codes must stay
        // stable for names to resolve.
        return ResManager.loadKDString(name, "RangeEnum_" + index, "epm-epbs-common");
    }

    /**
     * 范围值对应的范围；未知值为成员本身
     */
    public static RangeEnum getRangeByVal(int val) {
        // For example, 40 gives DESCENDANTS, while 60 matches nothing and falls back.
        for (RangeEnum range : values()) {
            if (range.index == val) {
                return range;
            }
        }
        return ONLY;
    }
}
