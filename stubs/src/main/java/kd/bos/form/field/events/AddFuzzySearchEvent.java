// Stand-in for the Kingdee Cosmic platform: the fields a lookup's fuzzy search looks in.
package kd.bos.form.field.events;

import java.util.LinkedHashMap;
import java.util.Map;

public class AddFuzzySearchEvent {
    private final Map<String, String> items = new LinkedHashMap<>();

    public void addItem(String field, String caption, float width) {
        items.put(field, caption);
    }

    public Map<String, String> getItems() {
        return items;
    }
}
