// Stand-in for the Kingdee Cosmic platform: the data of an open form: its record and entry rows.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    DynamicObjectCollection getEntryEntity(String entry);

    int createNewEntryRow(String entry);

    int[] batchCreateNewEntryRow(String entry, int count);

    int getEntryRowCount(String entry);

    void setDataChanged(boolean dataChanged);

    DynamicObject getEntryRowEntity(String entry, int row);

    void deleteEntryRows(String entry, int[] rows);

    void deleteEntryData(String entry);

    void deleteEntryRow(String entry, int row);

    void updateCache();

    int getEntryCurrentRowIndex(String entry);

    IDataEntityProperty getProperty(String key);

    void moveEntryRowsUp(String entry, int[] rows);

    void moveEntryRowsDown(String entry, int[] rows);

    boolean getDataChanged();

    /** values set between beginInit and endInit fire no propertyChanged */
    void beginInit();

    void endInit();

    int insertEntryRow(String entry, int parentRow);

    int[] getEntryNextRows(String entry, int parentRow, boolean allLevels);

}
