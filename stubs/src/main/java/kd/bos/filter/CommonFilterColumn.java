// Stand-in for the Kingdee Cosmic platform: a common (always shown) column of a list's filter container.
package kd.bos.filter;

public class CommonFilterColumn extends FilterColumn {

    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }
}
