// Stand-in for the Kingdee Cosmic platform: how a query joins an entry.
package kd.bos.orm;

public class ORMHint {
    public enum JoinHint { INNER, LEFT }
}
