/*
 * Holds two values in public final fields. It is serializable only as far as both values are.
 */
package kd.epm.epbs.common.util;

import java.io.Serializable;

/**
 * 一对值
 */
public class Pair<A, B> implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The field is final, so the reference cannot change, although the object it points to still
     * can.
     */
    public final A p1;

    public final B p2;

    public Pair(A p1, B p2) {
        this.p1 = p1;
        this.p2 = p2;
    }

    public static <A, B> Pair<A, B> onePair(A p1, B p2) {
        return new Pair<>(p1, p2);
    }
}
