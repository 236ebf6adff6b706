/*
 * Helpers for form entries: copying a form entry into a data object, inserting a new row at a
 * given position, and reading an entry's current row.
 */
package kd.epm.epdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 表单数据模型的分录操作
 */
public class IDataModelUtils {

    /** 把表单分录 entryId 的行复制到数据对象 update 的同名分录 */
    public static void setEntry(IDataModel model, String entryId, DynamicObject update) {
        DynamicObjectCollection target = update.getDynamicObjectCollection(entryId);
        // Existing target rows are discarded first, so the result mirrors the form entry rather
        // than merging with it.
        target.clear();
        for (DynamicObject row : model.getEntryEntity(entryId)) {
            DynamicObject copy = target.addNew();
            for (kd.bos.dataentity.metadata.IDataEntityProperty p : copy.getDataEntityType().getProperties()) {
                // The id is skipped, so each copy keeps the id addNew gave it. Properties that the
                // source row's type lacks stay at their defaults.
                if (!"id".equals(p.getName()) && row.getDataEntityType().getProperties().containsKey(p.getName())) {
                    copy.set(p.getName(), row.get(p.getName()));
                }
            }
        }
    }

    /** 在第 row 行插入一行映射（row 超出时加在末尾），id 为新行 id */
    public static DynamicObject addNewMappingEntry(DynamicObjectCollection entries, long id, int row) {
        DynamicObject entry = insertEntries(row, entries);
        entry.set("id", id);
        return entry;
    }

    /** 在 index 处插入新行（超出时加在末尾） */
    public static DynamicObject insertEntries(int index, DynamicObjectCollection entries) {
        DynamicObject entry = entries.addNew();
        // addNew has already appended the row, so size-1 is the new row's own slot. With 3 rows,
        // addNew makes 4, and index 1 moves the new row to position 1. Index 3, anything larger,
        // or -1 leaves it at the end.
        if (index >= 0 && index < entries.size() - 1) {
            entries.remove(entries.size() - 1);
            entries.add(index, entry);
        }
        return entry;
    }

    /** 分录的当前行 */
    public static int getEntryRowIndex(AbstractFormPlugin form, String entryName) {
        return form.getModel().getEntryCurrentRowIndex(entryName);
    }
}
