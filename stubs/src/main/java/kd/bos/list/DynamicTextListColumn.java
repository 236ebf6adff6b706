// Stand-in for the Kingdee Cosmic platform: a list column whose text the plug-ins give in packageData.
package kd.bos.list;

public class DynamicTextListColumn extends AbstractListColumn {

    public void setFormatExpression(String formatExpression) {
    }
}
