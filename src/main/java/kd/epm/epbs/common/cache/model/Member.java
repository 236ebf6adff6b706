/*
 * Immutable dimension member holding an id, a number and a name; the id is a boxed Long, so it may
 * be null.
 */
package kd.epm.epbs.common.cache.model;

/**
 * 维度成员：id、编码与名称
 */
public class Member {

    private final Long id;
    private final String number;
    private final String name;

    public Member(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
