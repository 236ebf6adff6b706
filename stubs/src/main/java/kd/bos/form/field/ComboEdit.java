// Stand-in for the Kingdee Cosmic platform: a drop-down field; the items set on it are what the user can pick.
package kd.bos.form.field;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ComboEdit extends FieldEdit {

    public void setComboItems(List<ComboItem> items) {
        Map<String, Object> metadata = new HashMap<>(1);
        metadata.put("items", items.stream().map(i -> i.getCaption().toString()).collect(Collectors.toList()));
        getView().updateControlMetadata(getKey(), metadata);
    }

    /** the field's property: the items the metadata lists for it */
    public kd.bos.entity.property.ComboProp getProperty() {
        return new kd.bos.entity.property.ComboProp(getView().getModel().getDataEntityType().getProperty(getKey()).getComboItems().entrySet().stream()
                .map(e -> new kd.bos.entity.ValueMapItem(e.getKey(), new kd.bos.dataentity.entity.LocaleString(e.getValue())))
                .collect(Collectors.toList()));
    }
}
