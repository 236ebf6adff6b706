// Stand-in for the Kingdee Cosmic platform: a field-set panel in the designer's metadata; at run time a container of its items' controls.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

public class FieldsetPanelAp extends ControlAp {
    private final List<ControlAp> items = new ArrayList<>();
    private int grow;

    public List<ControlAp> getItems() {
        return items;
    }

    public void setGrow(int grow) {
        this.grow = grow;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        map.put("items", items.stream().map(ControlAp::createControl).collect(Collectors.toList()));
        return map;
    }

    @Override
    public Control buildRuntimeControl() {
        Container container = new Container();
        container.setKey(getKey());
        items.forEach(item -> container.getItems().add(item.buildRuntimeControl()));
        return container;
    }
}
