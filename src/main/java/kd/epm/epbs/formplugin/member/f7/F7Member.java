/*
 * A serializable holder for a member found by a member-tree search: its id, name, number and long
 * number.
 */
package kd.epm.epbs.formplugin.member.f7;

import java.io.Serializable;

/**
 * 成员树搜索定位到的成员：下次搜索（上一个、下一个）从它的长编码起
 */
public class F7Member implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String name;

    private String number;

    /**
     * The constructor does not set the long number, which only the setter fills in.
     */
    private String longNumber;

    public F7Member() {
    }

    public F7Member(Long id, String name, String number) {
        this.id = id;
        this.name = name;
        this.number = number;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }
}
