// Stand-in for the Kingdee Cosmic platform: a code rule of an entity (the numbers it gives: prefix, date part, serial).
package kd.bos.coderule.api;

public class CodeRuleInfo {
    private final Object id;
    private final String number;

    public CodeRuleInfo(Object id, String number) {
        this.id = id;
        this.number = number;
    }

    public Object getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }
}
