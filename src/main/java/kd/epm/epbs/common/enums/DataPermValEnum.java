/*
 * Data permission flags, each a distinct power of two, so a permission value is the bitwise OR of
 * its flags.
 */
package kd.epm.epbs.common.enums;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 数据权限项：各占权限值的一位，分录上为同名（小写）的勾选列
 */
public enum DataPermValEnum {

    MANAGE(1),
    GIVE(2),
    READ(4),
    WRITE(8),
    NOT_PERM(16),
    EXCEPT(32);

    private final int val;

    DataPermValEnum(int val) {
        this.val = val;
    }

    public int getVal() {
        return val;
    }

    /** 权限值含有的权限项 */
    public static List<DataPermValEnum> hasPerm(int permVal) {
        // Example: 13 is 1+4+8 and gives [MANAGE, READ, WRITE] in declaration order; 0 gives an
        // empty list.
        return Arrays.stream(values()).filter(v -> (permVal & v.val) == v.val).collect(Collectors.toList());
    }
}
