// Stand-in for the Kingdee Cosmic platform: the data model of a form, with batch initialisation of entry rows.
package kd.bos.entity.datamodel;

public interface AbstractFormDataModel extends IDataModel {
    void beginInit();

    void endInit();

    void batchCreateNewEntryRow(String entry, TableValueSetter values);
}
