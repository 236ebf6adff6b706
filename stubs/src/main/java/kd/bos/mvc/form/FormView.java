// Stand-in for the Kingdee Cosmic platform: the view of an open form; it fires its plug-ins' events and tells the form host what the user sees.
package kd.bos.mvc.form;

import java.util.EventObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.filter.FilterContainer;
import kd.bos.form.container.Container;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.EntryState;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.F7SelectedList;
import kd.bos.mvc.cache.PageCache;
import kd.bos.standin.FormHost;
import kd.bos.standin.FormModel;
import kd.bos.standin.Metadata;

/**
 * Runs a form inside the host process. Plug-ins hear each event through fire, in list order. A
 * control is made on its first getControl and then cached by key: first from a plug-in's
 * onGetControl, then from the metadata type string, then from the model's property. Enable,
 * visible and control-metadata states sit in maps that show prints. What a browser would display
 * becomes FormHost.print text lines, and forms, confirmations, lookups and operations go to the
 * host. setModel must come before bind or show, since both use the model without a null check.
 */
public class FormView implements IFormView {
    /** control types that metadata files may name under "controls" */
    public static final Map<String, Supplier<Control>> CONTROL_TYPES = new HashMap<>();

    static {
        CONTROL_TYPES.put("Button", Button::new);
        CONTROL_TYPES.put("Vector", kd.bos.form.control.Vector::new);
        CONTROL_TYPES.put("Toolbar", Toolbar::new);
        CONTROL_TYPES.put("BillList", BillList::new);
        CONTROL_TYPES.put("TreeView", TreeView::new);
        CONTROL_TYPES.put("Tab", Tab::new);
        CONTROL_TYPES.put("Wizard", kd.bos.form.container.Wizard::new);
        CONTROL_TYPES.put("Search", Search::new);
        CONTROL_TYPES.put("AttachmentPanel", AttachmentPanel::new);
        CONTROL_TYPES.put("Image", Image::new);
        CONTROL_TYPES.put("ComboEdit", ComboEdit::new);
        CONTROL_TYPES.put("Container", Container::new);
        CONTROL_TYPES.put("EntryGrid", EntryGrid::new);
        CONTROL_TYPES.put("FilterGrid", FilterGrid::new);
        CONTROL_TYPES.put("Label", Label::new);
        CONTROL_TYPES.put("EntryGrid", EntryGrid::new);
        CONTROL_TYPES.put("ComboEdit", ComboEdit::new);
        CONTROL_TYPES.put("FilterContainer", FilterContainer::new);
        CONTROL_TYPES.put("Container", Container::new);
        CONTROL_TYPES.put("DateTimeEdit", DateTimeEdit::new);
        CONTROL_TYPES.put("F7SelectedList", F7SelectedList::new);
        CONTROL_TYPES.put("CodeEdit", CodeEdit::new);
        CONTROL_TYPES.put("TreeEntryGrid", TreeEntryGrid::new);
        CONTROL_TYPES.put("SplitContainer", SplitContainer::new);
        CONTROL_TYPES.put("MulComboEdit", kd.bos.form.field.MulComboEdit::new);
        CONTROL_TYPES.put("TextEdit", kd.bos.form.field.TextEdit::new);
        CONTROL_TYPES.put("ReportList", kd.bos.report.ReportList::new);
        CONTROL_TYPES.put("ProgressBar", kd.bos.form.control.ProgressBar::new);
    }

    protected final FormHost host;
    protected final FormShowParameter parameter;
    protected final Metadata.Form metadata;
    private final FormView parent;
    private final FormViewPluginProxy proxy;
    private FormModel model;
    private final IPageCache pageCache;
    private final Map<String, Control> controls = new HashMap<>();
    /** controls the plug-ins create in onGetControl each time they are asked for, as the platform does */
    private final Set<String> customControls = new java.util.HashSet<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> controlMetadata = new LinkedHashMap<>();
    private Object returnData;

    public FormView(FormHost host, FormShowParameter parameter, Metadata.Form metadata, FormView parent, List<IFormPlugin> plugins) {
        this.host = host;
        this.parameter = parameter;
        this.metadata = metadata;
        this.parent = parent;
        this.proxy = new FormViewPluginProxy(plugins);
        this.pageCache = new PageCache(parameter.getPageId());
    }

    public void setModel(FormModel model) {
        this.model = model;
    }

    public List<IFormPlugin> getPlugIns() {
        return proxy.getPlugIns();
    }

    /**
     * A new request to the form, as on the platform: its plug-ins are created afresh (they keep nothing between requests;
     * what they keep is in the page cache and the model) and hear initialize and registerListener again. The view, its
     * model, page cache and controls stay; the controls drop the listeners of the former plug-ins.
     */
    public void renewPlugIns() {
        List<IFormPlugin> plugins = proxy.getPlugIns();
        List<IFormPlugin> fresh = new ArrayList<>();
        for (IFormPlugin plugin : plugins) {
            try {
                // Each plug-in class needs an accessible no-argument constructor, or the renewal
                // stops with IllegalStateException.
                fresh.add(plugin.getClass().getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + plugin.getClass().getName(), e);
            }
        }
        // The old plug-ins' listeners are dropped before the list is swapped, so no control keeps
        // calling a discarded instance.
        controls.values().forEach(Control::clearListeners);
        plugins.clear();
        plugins.addAll(fresh);
        fresh.forEach(p -> p.setView(this));
        fire(IFormPlugin::initialize);
        fire(p -> p.registerListener(new EventObject(this)));
    }

    /** Fires an event on each plug-in, in the order the metadata names them. */
    public void fire(Consumer<IFormPlugin> event) {
        for (IFormPlugin plugin : proxy.getPlugIns()) {
            event.accept(plugin);
        }
    }

    /** Fires an event on the plug-in of the given class only (callbacks). */
    public void fireOn(String className, Consumer<IFormPlugin> event) {
        for (IFormPlugin plugin : proxy.getPlugIns()) {
            if (plugin.getClass().getName().equals(className)) {
                event.accept(plugin);
            }
        }
    }

    public void firePropertyChanged(PropertyChangedArgs e) {
        fire(p -> p.propertyChanged(e));
    }

    public Metadata.Form getMetadata() {
        return metadata;
    }

    public Object getReturnData() {
        return returnData;
    }

    public Map<String, Boolean> getEnabled() {
        return enabled;
    }

    public Map<String, Boolean> getVisible() {
        return visible;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return parameter.getFormId();
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return host.view(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return host.view(pageId);
    }

    /** The app's home page that the forms were opened from. */
    @Override
    public IFormView getMainView() {
        return parent == null ? this : parent.getMainView();
    }

    @Override
    public void activate() {
        host.activate(this);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceClass) {
        if (serviceClass == IClientViewProxy.class) {
            return (T) new IClientViewProxy() {
                @Override
                public void addAction(String action, Object param) {
                    if ("setFormStatus".equals(action)) {
                        // the client's form state follows: shown as the form's status
                        getFormShowParameter().setStatus(OperationStatus.values()[(Integer) param]);
                    }
                    // A download prints as "download: <param>"; any other action prints as
                    // "action: <name> <param>".
                    host.print(("download".equals(action) ? "download: " : "action: " + action + " ") + param);
                }

                @Override
                public EntryState getEntryState(String key) {
                    Control grid = getControl(key);
                    return new EntryState(grid instanceof AbstractGrid ? ((AbstractGrid) grid).getSelectRows() : new int[0]);
                }
            };
        }
        if (serviceClass == IDataModel.class) {
            return (T) model;
        }
        if (serviceClass == IPageCache.class) {
            return (T) pageCache;
        }
        return serviceClass == FormViewPluginProxy.class ? (T) proxy : null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        // Keys named by addCustomControls are rebuilt on every call, and a rebuilt grid takes over
        // the old grid's state through adoptState.
        if (control == null || customControls.contains(key)) {
            Control previous = control;
            control = createControl(key);
            if (control != null) {
                control.setKey(key);
                control.setView(this);
                if (previous instanceof AbstractGrid && control instanceof AbstractGrid) {
                    ((AbstractGrid) control).adoptState((AbstractGrid) previous);
                }
                controls.put(key, control);
            }
        }
        return (T) control;
    }

    private Control createControl(String key) {
        OnGetControlArgs args = new OnGetControlArgs(this, key);
        fire(p -> p.onGetControl(args));
        if (args.getControl() != null) {
            return args.getControl();
        }
        String type = metadata == null ? null : metadata.controls.get(key);
        if (type != null) {
            // The metadata value is "Type" or "Type:argument". For example, "Tab:p1,p2" gives a
            // Tab with pages p1 and p2, and "Container:a,b" gives a panel holding controls a and
            // b. An unknown type gives a plain Control.
            String[] typeAndEntity = type.split(":", 2);
            Supplier<Control> supplier = CONTROL_TYPES.get(typeAndEntity[0]);
            Control control = supplier != null ? supplier.get() : new Control();
            if (control instanceof BillList && typeAndEntity.length > 1) {
                ((BillList) control).setBillFormId(typeAndEntity[1]);
            }
            if (control instanceof Container && typeAndEntity.length > 1) {
                // a panel names the controls it holds
                control.setView(this);
                for (String item : typeAndEntity[1].split(",")) {
                    Control held = getControl(item);
                    if (held != null) {
                        ((Container) control).getItems().add(held);
                    }
                }
            }
            if (control instanceof Tab && typeAndEntity.length > 1) {
                ((Tab) control).setPages(typeAndEntity[1].split(","));
            }
            if (control instanceof kd.bos.form.container.Wizard && typeAndEntity.length > 1) {
                ((kd.bos.form.container.Wizard) control).setSteps(typeAndEntity[1].split(","));
            }
            return control;
        }
        DynamicProperty p = model == null ? null : model.property(key);
        if (p != null && p.getRefEntity() != null) {
            // A field whose type is mulbasedata gets a MulBasedataEdit, and any other referenced
            // field gets a BasedataEdit.
            return "mulbasedata".equals(p.getFieldType()) ? new kd.bos.form.field.MulBasedataEdit() : new BasedataEdit();
        }
        // A key that is neither a property nor an entry gives null, which is not cached, so the
        // next call tries again.
        return p != null || model != null && model.entryOf(key) != null ? new FieldEdit() : null;
    }

    /** the progress bars of the form that the client is polling */
    public List<kd.bos.form.control.ProgressBar> progressBars() {
        return controls.values().stream().filter(c -> c instanceof kd.bos.form.control.ProgressBar && ((kd.bos.form.control.ProgressBar) c).isStarted())
                .map(c -> (kd.bos.form.control.ProgressBar) c).collect(Collectors.toList());
    }

    public Map<String, Map<String, Object>> getControlMetadata() {
        return controlMetadata;
    }

    /** the user clicks a basic-data field's lookup button */
    public void lookup(String field) {
        host.lookup(this, field);
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        host.showForm(parameter, this);
    }

    @Override
    public void showTipNotification(String message) {
        host.print("tip: " + message);
    }

    @Override
    public void showTipNotification(String message, Integer duration) {
        showTipNotification(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        host.print("success: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        host.print("error: " + message);
    }

    @Override
    public void showMessage(String message) {
        host.print("message: " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options) {
        host.confirm(this, message, options, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        host.confirm(this, message, options, listener);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        host.confirm(this, message, options, listener);
    }



    /**
     * In this stub, the loading mask, both updateView methods and sendFormAction have empty
     * bodies, so nothing is printed for them.
     */
    @Override
    public void showLoading(kd.bos.dataentity.entity.LocaleString message) {
    }

    @Override
    public void hideLoading() {
    }

    /** controls the plug-ins create themselves in onGetControl */
    @Override
    public void addCustomControls(String... keys) {
        customControls.addAll(List.of(keys));
    }


    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String key : keys) {
            visible.put(key, show);
        }
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.put(key, metadata);
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    @Override
    public void close() {
        host.close(this);
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    /** A cell's state: shown as "<key>[row]". */
    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            // Cell states share the enabled map under keys such as "qty[2]" for row 2.
            enabled.put(key + "[" + row + "]", enable);
        }
    }

    @Override
    public void updateView() {
    }


    @Override
    public void invokeOperation(String operationKey) {
        host.operate(this, operationKey);
    }

    @Override
    public void setFormTitle(LocaleString title) {
        host.print("title: " + title);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        host.print("message: " + message + (detail == null || detail.isEmpty() ? "" : "\n" + detail));
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        host.confirm(this, message, options, listener);
    }

    /** A confirmation that hands its custom value back with the answer. */
    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener,
                            Map<Integer, String> buttonNames, String customValue) {
        host.confirm(this, message, options, listener);
        // The custom value is kept on the host, which returns it with the answer.
        host.setConfirmValue(customValue);
    }

    @Override
    public void openUrl(String url) {
        host.print("url: " + url);
    }

    /** The client calls back after the delay: the host fires clientCallBack once the current command is done. */
    @Override
    public void addClientCallBack(String name, int milliseconds) {
        // The delay in milliseconds is ignored here.
        host.clientCallBack(this, name);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmTypes,
                            ConfirmCallBackListener listener, Map<Integer, String> btnNames) {
        host.confirm(this, message, options, listener);
    }

    @Override
    public void createControlIndex(List<Control> items) {
        for (Control item : items) {
            if (item.getKey() != null) {
                item.setView(this);
                // putIfAbsent keeps a control already indexed under the same key; containers are
                // walked recursively.
                controls.putIfAbsent(item.getKey(), item);
            }
            if (item instanceof Container) {
                createControlIndex(((Container) item).getItems());
            }
        }
    }

    /** The browser downloads the file at the url. */
    @Override
    public void download(String url) {
        host.print("download: " + url);
    }

    /** What the user sees of the form: its values, entry rows and the states set on its controls. */
    public void show() {
        host.print("form: " + parameter.getFormId() + " [" + parameter.getStatus() + "]");
        // Fields print in key order. Entry columns whose key is "table", or that are set hidden,
        // are skipped.
        for (String key : new TreeSet<>(metadata == null ? Set.of() : metadata.fields.keySet())) {
            host.print("  " + key + " = " + FormHost.text(model.getValue(key)));
        }
        // fields a plug-in added to the entity type at run time
        model.getDataEntityType().getProperties().stream()
                .filter(p -> !"id".equals(p.getName()) && (metadata == null || !metadata.fields.containsKey(p.getName()) && !metadata.entries.containsKey(p.getName())))
                .forEach(p -> host.print("  " + p.getName() + " = " + FormHost.text(model.getValue(p.getName()))));
        if (metadata != null) {
            metadata.entries.keySet().forEach(entry -> {
                int i = 0;
                for (DynamicObject row : model.getEntryEntity(entry)) {
                    StringBuilder sb = new StringBuilder("  " + entry + "[" + i++ + "]:");
                    metadata.entries.get(entry).keySet().stream().filter(k -> !"table".equals(k) && !Boolean.FALSE.equals(visible.get(k)))
                            .forEach(k -> sb.append(' ').append(k).append('=').append(FormHost.text(row.get(k))));
                    // fields the plug-ins added to the rows at run time
                    row.getDynamicObjectType().getProperties().stream().map(IDataEntityProperty::getName)
                            .filter(k -> !metadata.entries.get(entry).containsKey(k) && !"id".equals(k) && !"seq".equals(k)
                                    && !row.getDynamicObjectType().getProperty(k).isCollection())
                            .forEach(k -> sb.append(' ').append(k).append('=').append(FormHost.text(row.get(k))));
                    host.print(sb.toString());
                    metadata.subentries.forEach((sub, fields) -> {
                        if (entry.equals(fields.get("parent"))) {
                            row.getDynamicObjectCollection(sub).forEach(subRow -> host.print("    " + sub + ":" + fields.keySet().stream()
                                    .filter(k -> !"parent".equals(k)).map(k -> " " + k + "=" + FormHost.text(subRow.get(k))).collect(Collectors.joining())));
                        }
                    });
                }
            });
        }
        enabled.forEach((k, v) -> host.print("  " + k + (v ? " enabled" : " disabled")));
        visible.forEach((k, v) -> host.print("  " + k + (v ? " visible" : " hidden")));
        controlMetadata.forEach((k, v) -> host.print("  " + k + " " + v));
        showControls();
    }

    /** What the user sees of the controls beside the values: trees, selected panels, lists placed on the form. */
    protected void showControls() {
        new java.util.TreeMap<>(controls).forEach((k, c) -> {
            if (c instanceof TreeView && !((TreeView) c).lines().isEmpty()) {
                host.print("  " + k + ":");
                ((TreeView) c).lines().forEach(line -> host.print("    " + line));
            }
            if (c instanceof BillList && !((BillList) c).lines().isEmpty()) {
                host.print("  " + k + ": " + ((BillList) c).lines().size() + " rows, selected " + ((BillList) c).getSelectedRows());
                ((BillList) c).lines().forEach(line -> host.print("    " + line));
            }
            String shown = c.shown();
            if (shown != null) {
                host.print("  " + k + ": " + shown);
            }
        });
    }

    /** Fires the platform's data events after the view is created: new data or loaded data, then binding. */
    public void bind(Object pkId) {
        // A DynamicObject is taken as it is, any other non-null value is a primary key to load,
        // and null creates new data.
        if (pkId instanceof DynamicObject) {
            // a copy of a record (the copy operation): the new page holds it as it is
            model.setDataEntity((DynamicObject) pkId);
        } else if (pkId != null) {
            model.loadData(pkId);
            fire(p -> p.afterLoadData(new EventObject(this)));
        } else {
            model.createNewData();
            BizDataEventArgs args = new BizDataEventArgs();
            fire(p -> p.createNewData(args));
            if (args.getDataEntity() != null) {
                model.setDataEntity(args.getDataEntity());
            }
            // values set while the new data is created change no property (the platform creates it in its init state)
            model.beginInit();
            fire(p -> p.afterCreateNewData(new EventObject(this)));
            model.endInit();
        }
        fire(p -> p.beforeBindData(new EventObject(this)));
        bindData();
        bindControls();
        fire(p -> p.afterBindData(new EventObject(this)));
        // the values the form opened with are no changes of the user's
        model.setDataChanged(false);
    }

    /** Lists placed on a form load their rows (those given an entity); entry grids bind their rows. */
    private void bindControls() {
        // A list view loads its rows in bindData instead.
        if (this instanceof IListView) {
            return;
        }
        for (Control c : new ArrayList<>(controls.values())) {
            // Only a BillList that has an entity and no rows loaded yet is refreshed, so rows
            // already loaded stay.
            if (c instanceof BillList && ((BillList) c).getEntityId() != null && ((BillList) c).getListModel().getQueryResult().getCollection() == null) {
                ((BillList) c).refresh();
            } else if (c instanceof EntryGrid) {
                ((EntryGrid) c).bindData();
            }
        }
    }

    /** What a kind of view binds beside the form's values; a list loads its rows here. */
    protected void bindData() {
    }
}
