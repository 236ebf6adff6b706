/*
 * Builds a list column whose key, list field key and format expression are the same field key,
 * with a fixed caption.
 */
package kd.epm.epbs.common.util;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.list.DynamicTextListColumn;

/**
 * 列表列
 */
public class BillListUtil {

    /**
     * 文本由插件在 packageData 中给出的列
     */
    public static DynamicTextListColumn createDynamicTextListColumn(String fieldKey, String caption) {
        DynamicTextListColumn column = new DynamicTextListColumn();
        column.setKey(fieldKey);
        column.setListFieldKey(fieldKey);
        column.setFormatExpression(fieldKey);
        column.setCaption(new LocaleString(caption));
        return column;
    }
}
