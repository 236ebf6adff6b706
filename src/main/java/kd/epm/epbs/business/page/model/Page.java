/*
 * Layout of a dynamic page as areas of elements, serialized whole into the page cache. Its methods
 * walk every element across areas in order, skipping null areas and elements. They use that walk
 * to find an element by sign, rebind existing controls to a view and store which signs are
 * main-entity properties.
 */
package kd.epm.epbs.business.page.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;

/**
 * 动态页面布局：若干区域，每个区域若干元素；整体序列化保存在页面缓存中.
 */
public class Page implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String MAIN_PROP_CACHE_KEY = "page_main_prop";

    private final List<Area> areaList = new ArrayList<>();

    // 是否还可以添加元素
    private boolean changeable = true;

    public List<Area> getAreaList() {
        return areaList;
    }

    public boolean isChangeable() {
        return changeable;
    }

    public void setChangeable(boolean changeable) {
        this.changeable = changeable;
    }

    public Element findElementBySign(String sign) {
        if (sign == null) {
            return null;
        }
        // Returns the first match in area order, so a duplicated sign resolves to its earliest
        // element.
        return elements().filter(e -> sign.equals(e.getSign())).findFirst().orElse(null);
    }

    public void bindCtrlMapping(IFormView view) {
        elements().forEach(e -> {
            Control control = view.getControl(e.getSign());
            // Signs with no control on the view are skipped.
            if (control != null) {
                control.setView(view);
            }
        });
    }

    public void cacheMainProp(IPageCache pageCache, DataEntityPropertyCollection properties) {
        // With elements a, b and a button btn, and properties a and b, the cached text is a,b.
        String signs = elements().map(Element::getSign)
                .filter(sign -> sign != null && properties.containsKey(sign))
                .collect(Collectors.joining(","));
        pageCache.put(MAIN_PROP_CACHE_KEY, signs);
    }

    private Stream<Element> elements() {
        return areaList.stream().filter(Objects::nonNull)
                .flatMap(a -> a.getElementListList().stream()).filter(Objects::nonNull);
    }
}
