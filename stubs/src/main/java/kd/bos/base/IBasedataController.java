// Stand-in for the Kingdee Cosmic platform: a basic-data field's custom controller (core filter, fuzzy-search fields of its lookup).
package kd.bos.base;

import java.io.Serializable;

import kd.bos.form.field.events.AddFuzzySearchEvent;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;

public interface IBasedataController extends Serializable {

    void buildBaseDataCoreFilter(BaseDataCustomControllerEvent event);

    default void addFuzzySearchField(AddFuzzySearchEvent event) {
    }
}
