/*
 * Mixin for form plugins whose controls are built at runtime from a Page model. The Page is stored
 * serialized in the plugin page cache under "page", and a deserialized copy is kept in ThreadCache
 * under the page id plus "page" so repeated reads in one request skip deserialization. The
 * framework hooks below (init, entity type, control lookup, property change) forward into that
 * Page. Element values are read and written through getDynamicValue and setDynamicValue, and any
 * change to the Page must go back through setPage to survive past the current thread.
 */
package kd.epm.epbs.formplugin.pageinteraction;

import java.util.List;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.FieldAp;
import kd.epm.epbs.business.page.model.BaseEditElement;
import kd.epm.epbs.business.page.model.ButtonElement;
import kd.epm.epbs.business.page.model.CheckBox;
import kd.epm.epbs.business.page.model.ComboEditElement;
import kd.epm.epbs.business.page.model.DecimalEditElement;
import kd.epm.epbs.business.page.model.Element;
import kd.epm.epbs.business.page.model.LabelElement;
import kd.epm.epbs.business.page.model.MultiBaseEditElement;
import kd.epm.epbs.business.page.model.Page;
import kd.epm.epbs.business.page.model.TextEditElement;
import kd.epm.epbs.common.util.ObjectSerialUtil;

public interface DynamicPage {

    AbstractFormPlugin getPlugin();

    /**
     * Returns null when the view has no AbstractFormPlugin page cache or nothing is stored under
     * "page"; otherwise returns the thread-cached instance, or the deserialized one.
     */
    default Page getPage(IFormView curview) {
        return (Page) ThreadCache.get(curview.getPageId() + "page", () -> {
            if (getPageCache(curview) == null) {
                return null;
            }
            String cac = getPageCache(curview).get("page");
            if (cac != null) {
                return (Page) ObjectSerialUtil.deSerializedBytes(cac);
            }
            return null;
        });
    }


    default void setPage(IFormView curview, Page page) {
        setPage(curview, page, false);
    }

    /**
     * Each element is checked against the view before the Page is stored. Both caches are then
     * updated, so a getPage later in the same thread sees this instance rather than a stale copy.
     */
    default void setPage(IFormView curview, Page page, boolean isaddElement) {
        if (getPageCache(curview) == null) {
            return;
        }
        // When elements were added, the model's data entity is fetched with true before the checks
        // run.
        if (isaddElement) {
            curview.getModel().getDataEntity(true);
        }
        page.getAreaList().forEach(a -> a.getElementListList().forEach(e -> e.check(curview)));
        ThreadCache.put(curview.getPageId() + "page", page);
        getPageCache(curview).put("page", ObjectSerialUtil.toByteSerialized(page));
    }

    /**
     * Scans every plugin without stopping early, so when several extend AbstractFormPlugin the
     * page cache of the last one wins. Returns null when none do.
     */
    default IPageCache getPageCache(IFormView curview) {
        FormViewPluginProxy curproxy = curview.getService(FormViewPluginProxy.class);
        IPageCache pageCache = null;
        for (IFormPlugin pl : curproxy.getPlugIns()) {
            if (AbstractFormPlugin.class.isAssignableFrom(pl.getClass())) {
                pageCache = AbstractFormPlugin.class.cast(pl).getPageCache();
            }
        }
        if (pageCache == null) {
            return null;
        }
        return pageCache;
    }

    /**
     * Implementations that return false make getDynamicValue read straight from the model, and
     * make dynamicProChange and setDynamicValue do nothing.
     */
    default boolean needCache() {
        return true;
    }

    /**
     * For a changeable Page the data entity is fetched before the control mapping is bound. The
     * second getPage call is served from ThreadCache.
     */
    default void dynamicInit() {
        Page page = getPage(getPlugin().getView());
        if (page != null) {
            if (page.isChangeable()) {
                getPlugin().getView().getModel().getDataEntity();
            }
            this.getPage(getPlugin().getView()).bindCtrlMapping(getPlugin().getView());
        }
    }

    /**
     * The framework receives a clone of the original entity type, and the Page then caches its
     * main properties from that clone into the plugin page cache. A clone failure is rethrown
     * unchecked.
     */
    default void getDynamicEntityType(GetEntityTypeEventArgs e) {

        try {
            MainEntityType copy = (MainEntityType) e.getOriginalEntityType().clone();
            e.setNewEntityType(copy);
            Page page = getPage(getPlugin().getView());
            if (page != null) {
                page.cacheMainProp(getPlugin().getPageCache(), copy.getProperties());
            }
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * When no element has the control key as its sign, the event is left untouched and the
     * framework's default control is used.
     */
    default void getDynamicControl(OnGetControlArgs e) {
        Page page = getPage(getPlugin().getView());
        if (page != null) {
            Element ele = page.findElementBySign(e.getKey());
            if (ele != null) {
                e.setControl(ele.getControl(this.getPlugin().getView()));
            }
        }
    }

    /**
     * Only the first change-set entry's new value is copied into the element. The whole Page is
     * then re-serialized, so every property change on a dynamic element costs one full write to
     * the page cache.
     */
    default void dynamicProChange(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        if (needCache()) {
            Page page = getPage(getPlugin().getView());
            if (page != null) {
                Element ele = page.findElementBySign(propertyName);
                if (ele != null) {
                    ele.setValue(getPlugin().getPageCache(), e.getChangeSet()[0].getNewValue());
                    this.setPage(getPlugin().getView(), page);
                }
            }
        }
    }

    /**
     * Resolution order: a null Page gives null, not the model value; a matching element gives its
     * cached value; everything else falls back to the model. For multi-basedata fields the model's
     * own collection is cleared and rebuilt with one row per cached object in "fbasedataid". So if
     * two objects are cached, the model's collection ends up with exactly those two rows and is
     * returned mutated.
     */
    default Object getDynamicValue(String sign) {
        if (needCache()) {
            Page page = getPage(getPlugin().getView());
            if (null == page) {
                return null;
            }
            Element ele = page.findElementBySign(sign);
            if (ele != null) {
                Object ori = getPlugin().getView().getModel().getValue(sign);
                if (ori instanceof DynamicObjectCollection) {
                    List<DynamicObject> relist = (List<DynamicObject>) ele.getValue(getPlugin().getPageCache());
                    if (relist == null) {
                        return getPlugin().getView().getModel().getValue(sign);
                    }
                    // refill the multi-basedata collection from the cached element value
                    DynamicObjectCollection result = (DynamicObjectCollection) ori;
                    result.clear();
                    for (DynamicObject oo : relist) {
                        DynamicObject addnew = result.addNew();
                        addnew.set("fbasedataid", oo);
                    }
                    return result;
                } else {
                    return ele.getValue(getPlugin().getPageCache());
                }
            }
        }
        return getPlugin().getView().getModel().getValue(sign);
    }

    /**
     * With cachePage false the element is updated but the Page is not written back, so a caller
     * can make several updates and then persist once with setPage.
     */
    default void setDynamicValue(String sign, Object value, boolean cachePage) {
        if (needCache()) {
            Page page = getPage(getPlugin().getView());
            if (page == null) {
                return;
            }
            Element ele = page.findElementBySign(sign);
            if (ele != null) {
                ele.setValue(getPlugin().getPageCache(), value);
                if (cachePage) {
                    this.setPage(getPlugin().getView(), page);
                }
            }
        }
    }

    /**
     * Constructor arguments differ by type. The edit elements take (name, sign, entityNumber),
     * CheckBox takes (name, sign), and Combo, Label and Button take (sign, name), so entityNumber
     * is ignored for them. Any other class falls back to LabelElement, which makes the unchecked
     * cast to T fail at the caller unless T is a supertype of LabelElement.
     */
    default <T extends Element> T getDynamicElememt(String name, String elementSign, String entityNumber, Class<T> clazz) {
        Element element = null;
        if (clazz == BaseEditElement.class) {
            element = new BaseEditElement(name, elementSign, entityNumber);
        } else if (clazz == TextEditElement.class) {
            element = new TextEditElement(name, elementSign, entityNumber);
        } else if (clazz == MultiBaseEditElement.class) {
            element = new MultiBaseEditElement(name, elementSign, entityNumber);
        } else if (clazz == DecimalEditElement.class) {
            element = new DecimalEditElement(name, elementSign, entityNumber);
        } else if (clazz == ComboEditElement.class) {
            element = new ComboEditElement(elementSign, name, null);
        } else if (clazz == CheckBox.class) {
            element = new CheckBox(name, elementSign);
        } else if (clazz == LabelElement.class) {
            element = new LabelElement(elementSign, name);
        } else if (clazz == ButtonElement.class) {
            element = new ButtonElement(elementSign, name);
        } else {
            element = new LabelElement(elementSign, name);
        }
        // Each element gets defaultStyle as its style callback, applied to the ControlAp it
        // produces.
        element.setCustomStyle(ap -> defaultStyle(ap));
        return (T) element;
    }

    /**
     * Field controls also get quick-add off, update events on, centered field text and a
     * horizontal label. Every control gets left text, 40px height, font size 14, 14px padding on
     * the top, right and left, and margins of 1px top, 1px right, 10px bottom and 30px left.
     */
    default void defaultStyle(ControlAp ap) {
        if (ap instanceof FieldAp) {
            ((FieldAp) ap).setQuickAddNew(false);
            ((FieldAp) ap).setFireUpdEvt(true);
            ((FieldAp) ap).setFieldTextAlign("center");
            ((FieldAp) ap).setLabelDirection("h");
        }
        ap.setTextAlign("left");
        ap.setHeight(new LocaleString("40px"));
        ap.setFontSize(14);
        // A new Style is built for each call, which replaces any style the control already had
        // rather than merging with it.
        Style style = new Style();
        Margin margin = new Margin();
        Padding padding = new Padding();
        padding.setTop("14px");
        padding.setRight("14px");
        padding.setLeft("14px");
        margin.setTop("1px");
        margin.setBottom("10px");
        margin.setLeft("30px");
        margin.setRight("1px");
        style.setMargin(margin);
        style.setPadding(padding);
        ap.setStyle(style);
    }
}
