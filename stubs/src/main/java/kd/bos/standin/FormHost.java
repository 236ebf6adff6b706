// Stand-in for the Kingdee Cosmic platform: the form host. It opens forms from their metadata, creates their plug-ins,
// fires the platform's events and hands them the user's actions, one command a line, printing what the user would see.
package kd.bos.standin;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.filter.FilterContainer;
import kd.bos.form.ShowType;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.list.BillList;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public class FormHost {
    private final List<String> output = new ArrayList<>();
    private final Deque<FormView> open = new ArrayDeque<>();
    private final Map<String, FormView> views = new HashMap<>();
    /** pages shown in a container of another form, with that form */
    private final Map<FormView, FormView> embedded = new java.util.LinkedHashMap<>();
    /** lookup lists opened by "f7": page id -> the field they fill */
    private final Map<String, String> lookups = new HashMap<>();
    private final Map<String, FormView> homes = new HashMap<>();
    private boolean echo;
    /** page ids are unique for the whole run: page caches are kept by page id */
    private static int pages;
    private Confirm confirm;
    /** client callbacks the plug-ins asked for, fired after the command that asked */
    private final List<Object[]> clientCallBacks = new ArrayList<>();
    /** the forms that the request being run has reached, with their plug-ins created afresh for it */
    private final java.util.Set<FormView> requested = new java.util.HashSet<>();
    /** the record a form's copy operation hands the new page */
    private DynamicObject copying;

    private static class Confirm {
        FormView view;
        MessageBoxOptions options;
        ConfirmCallBackListener listener;
        String customValue;
    }

    /** The custom value of the open confirmation, handed back with the answer. */
    public void setConfirmValue(String customValue) {
        if (confirm != null) {
            confirm.customValue = customValue;
        }
    }

    public static void main(String[] args) throws IOException {
        FormHost host = new FormHost();
        host.echo = true;
        BufferedReader in = args.length > 0 ? Files.newBufferedReader(Paths.get(args[0]), StandardCharsets.UTF_8)
                : new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.isBlank() && !line.trim().startsWith("#")) {
                System.out.println("> " + line.trim());
                host.run(line.trim());
            }
        }
    }

    public void print(String line) {
        output.add(line);
        if (echo) {
            System.out.println(line);
        }
    }

    public FormView current() {
        return open.peek();
    }

    /** An open form comes to the front and becomes current. */
    public void activate(FormView view) {
        if (open.remove(view)) {
            open.push(view);
            print("activated: " + view.getEntityId());
        }
    }

    public FormView view(String pageId) {
        return views.get(pageId);
    }

    /** Runs one command and returns the lines it printed. */
    public List<String> run(String line) {
        int from = output.size();
        String[] words = line.trim().split("\\s+");
        try {
            requested.clear();
            command(words, line.trim());
            while (!clientCallBacks.isEmpty()) {
                Object[] callBack = clientCallBacks.remove(0);
                requested.clear();
                request((FormView) callBack[0]);
                ((FormView) callBack[0]).fire(p -> p.clientCallBack(new ClientCallBackEvent(callBack[0], (String) callBack[1])));
            }
            pollProgress();
        } catch (RuntimeException e) {
            print("error: " + (e.getMessage() != null ? e.getMessage() : e.toString()));
        } finally {
            ThreadCache.clear();
        }
        return new ArrayList<>(output.subList(from, output.size()));
    }

    /**
     * The client polls the started progress bars of the open forms, every 100 ms, until they stop (at most two minutes):
     * each poll is a request to the form; the progress and the labels it changes are printed.
     */
    private void pollProgress() {
        long until = System.currentTimeMillis() + 120_000L;
        for (FormView view = polled(); view != null && System.currentTimeMillis() < until; view = polled()) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            requested.clear();
            request(view);
            Map<String, Map<String, Object>> before = new HashMap<>(view.getControlMetadata());
            for (kd.bos.form.control.ProgressBar bar : view.progressBars()) {
                String was = bar.shown();
                bar.poll();
                if (!bar.shown().equals(was)) {
                    print("progress: " + bar.getKey() + " " + bar.shown());
                }
            }
            view.getControlMetadata().forEach((k, v) -> {
                if (!v.equals(before.get(k))) {
                    print("  " + k + " " + v);
                }
            });
        }
    }

    private FormView polled() {
        return open.stream().filter(v -> !v.progressBars().isEmpty()).findFirst().orElse(null);
    }

    /** A request reaches a form: on the platform its plug-ins are created anew for each request (once per request). */
    private void request(FormView view) {
        if (view != null && requested.add(view)) {
            view.renewPlugIns();
        }
    }

    private void command(String[] w, String line) {
        FormView view = current();
        if (!List.of("data", "open", "list", "show", "task").contains(w[0])) {
            request(view);
        }
        if (List.of("click", "item", "tab", "select").contains(w[0]) && w.length > 1) {
            view = owner(view, w[1]);
        }
        switch (w[0]) {
            case "data":
                data(w[1], line.substring(line.indexOf(w[1]) + w[1].length()).trim());
                break;
            case "open": {
                Metadata.Form form = Metadata.form(w[1]);
                BillShowParameter p = form != null && "base".equals(form.kind) ? new BaseShowParameter() : new BillShowParameter();
                p.setFormId(w[1]);
                showForm(params(p, w), view);
                break;
            }
            case "list": {
                ListShowParameter p = new ListShowParameter();
                p.setBillFormId(w[1]);
                showForm(params(p, w), view);
                break;
            }
            case "set":
                set(view, w);
                break;
            case "click":
                click(view, w[1]);
                break;
            case "item":
                item(view, w[1], w[2]);
                break;
            case "op":
                operate(view, w[1]);
                break;
            case "select": {
                if (view.getControl(w[1]) instanceof EntryGrid) {
                    selectRows(view, control(view, w[1], EntryGrid.class), Arrays.asList(w).subList(2, w.length));
                    break;
                }
                BillList list = view instanceof ListView ? ((ListView) view).getBillList() : control(view, w[1], BillList.class);
                if (w.length == 2 || "*".equals(w[2])) {
                    list.selectAll(w.length > 2);
                } else {
                    list.select(Arrays.asList(w).subList(2, w.length));
                }
                break;
            }
            case "remove": {
                F7SelectedList selected = control(view, w[1], F7SelectedList.class);
                selected.remove(w.length > 2 ? w[2] : null);
                F7SelectedListRemoveEvent e = new F7SelectedListRemoveEvent(selected, w.length > 2 ? w[2] : null);
                new ArrayList<>(selected.getRemoveListeners(w.length == 2)).forEach(l -> l.RemoveClick(e));
                break;
            }
            case "check":
                control(view, w[1], TreeView.class).treeNodeCheck(w[2], w.length < 4 || !"off".equals(w[3]));
                break;
            case "expand":
                if (view.getControl(w[1]) instanceof TreeEntryGrid) {
                    control(view, w[1], TreeEntryGrid.class).expandByUser(Integer.parseInt(w[2]));
                    break;
                }
                control(view, w[1], TreeView.class).expandByUser(w[2]);
                break;
            case "link":
                if (view instanceof ListView) {
                    link((ListView) view, w[1], Integer.parseInt(w[2]));
                } else {
                    if (((FormModel) view.getModel()).entryOf(w[1]) != null) {
                        entryLink(view, w[1], Integer.parseInt(w[2]));
                    } else {
                        // a form holding several lists names the list: <list>.<field>
                        int dot = w[1].indexOf('.');
                        control(view, dot > 0 ? w[1].substring(0, dot) : "billlistap", BillList.class)
                                .hyperLinkClick(w[1].substring(dot + 1), Integer.parseInt(w[2]));
                    }
                }
                break;
            case "cell":
                control(view, ((FormModel) view.getModel()).entryOf(w[1]).getName(), EntryGrid.class).cellClick(w[1], Integer.parseInt(w[2]));
                break;
            case "page":
                control(view, w[1], AbstractGrid.class).changePage(Integer.parseInt(w[2]),
                        w.length > 3 ? Integer.parseInt(w[3]) : control(view, w[1], AbstractGrid.class).getPageRow());
                break;
            case "filter": {
                FilterGrid grid = control(view, w[1], FilterGrid.class);
                if (w.length < 5) {
                    grid.SetValue(new FilterCondition());
                } else {
                    grid.getFilterGridState().getFilterCondition().getFilterRow().add(new FilterCondition.SimpleFilterRow(w[2], w[3], value(w, 4)));
                }
                break;
            }
            case "f7":
                f7(view, w[1]);
                break;
            case "node": {
                control(view, w[1], TreeView.class).treeNodeClick(w.length > 3 ? w[3] : null, w[2]);
                break;
            }
            case "tab": {
                Tab tab = control(view, w[1], Tab.class);
                tab.setCurrentTab(w[2]);
                new ArrayList<>(tab.getListeners()).forEach(l -> l.tabSelected(new TabSelectEvent(tab, w[2])));
                break;
            }
            case "step":
                // the user clicks a wizard's step, numbered from 1 as the steps bar shows them
                control(view, w[1], kd.bos.form.container.Wizard.class).clickStep(Integer.parseInt(w[2]) - 1);
                break;
            case "search": {
                if (view.getControl(w[1]) instanceof FilterContainer) {
                    ((FilterContainer) view.getControl(w[1])).search(value(w, 2));
                    break;
                }
                Search search = control(view, w[1], Search.class);
                String text = value(w, 2);
                search.setSearchKey(text == null ? "" : text);
                new ArrayList<>(search.getListeners()).forEach(l -> l.search(new SearchEnterEvent(search, text == null ? "" : text)));
                break;
            }
            case "upload":
                upload(view, w[1], w[2]);
                break;
            case "confirm":
                answer("yes".equalsIgnoreCase(w[1]));
                break;
            case "close":
                if (w.length > 1) {
                    Object data = JSON.parse(line.substring(line.indexOf(w[1])));
                    // a whole number returned is an id, a long as the platform's ids
                    view.returnDataToParent(data instanceof Integer ? Long.valueOf((Integer) data) : data);
                }
                view.close();
                break;
            case "show":
                view.show();
                for (Map.Entry<FormView, FormView> page : embedded.entrySet()) {
                    if (page.getValue() == view && views.containsValue(page.getKey())) {
                        page.getKey().show();
                    }
                }
                break;
            case "task":
                Scheduler.run(w[1], new HashMap<>(params(new FormShowParameter(), w).getCustomParams()));
                print("task done: " + w[1]);
                break;
            default:
                throw new IllegalArgumentException("unknown command: " + w[0]);
        }
    }

    private static FormShowParameter params(FormShowParameter p, String[] w) {
        for (int i = 2; i < w.length; i++) {
            String[] kv = w[i].split("=", 2);
            if (kv.length > 1 && kv[1].startsWith("\"")) {
                // a quoted value holds spaces: key="a b c"
                StringBuilder value = new StringBuilder(kv[1].substring(1));
                while (!value.toString().endsWith("\"") && i + 1 < w.length) {
                    value.append(' ').append(w[++i]);
                }
                kv[1] = value.toString().replaceAll("\"$", "");
            }
            if ("status".equals(kv[0])) {
                p.setStatus(OperationStatus.valueOf(kv[1].toUpperCase()));
            } else if ("pkId".equals(kv[0])) {
                ((BillShowParameter) p).setPkId(kv[1].matches("-?\\d+") ? (Object) Long.valueOf(kv[1]) : kv[1]);
            } else if ("form".equals(kv[0]) && p instanceof ListShowParameter) {
                p.setFormId(kv[1]);
            } else if ("app".equals(kv[0])) {
                p.setAppId(kv[1]);
            } else {
                // "123L": a long, as the callers that pass an id put it
                p.setCustomParam(kv[0], kv.length < 2 ? "" : kv[1].matches("-?\\d+L") ? (Object) Long.valueOf(kv[1].substring(0, kv[1].length() - 1)) : kv[1]);
            }
        }
        return p;
    }

    /** Puts a record into the database: fields by name, entry rows as arrays, referenced records by id. */
    private void data(String entity, String json) {
        MainEntityType type = Query.type(entity);
        JSONObject values = JSON.parseObject(json);
        DynamicObject record = new DynamicObject(type);
        values.forEach((key, value) -> {
            DynamicProperty p = type.getProperty(key);
            if (p != null && "entry".equals(p.getFieldType())) {
                for (Object row : (JSONArray) value) {
                    DynamicObject entryRow = record.getDynamicObjectCollection(key).addNew();
                    ((JSONObject) row).forEach((k, v) -> entryRow.set(k, FormModel.convert(p.getItemType().getProperty(k), v)));
                }
            } else {
                record.set(key, p == null || "id".equals(key) ? value : FormModel.convert(p, value));
            }
        });
        print("data: " + entity + " " + Database.save(record));
    }

    /** Opens a form as the platform does: preOpenForm on its plug-ins, then the view and its events. */
    public FormView showForm(FormShowParameter parameter, FormView parent) {
        PreOpenFormEventArgs e = new PreOpenFormEventArgs(parameter);
        prepare(parameter);
        for (IFormPlugin plugin : plugins(parameter)) {
            plugin.preOpenForm(e);
        }
        if (e.isCancel()) {
            print("refused: " + (parameter instanceof ListShowParameter ? ((ListShowParameter) parameter).getBillFormId() : parameter.getFormId()) + ": " + e.getCancelMessage());
            if (e.getCancelFormShowParameter() != null) {
                showForm(e.getCancelFormShowParameter(), parent);
            }
            return null;
        }
        return createView(parameter, parent);
    }

    private Metadata.Form metadata(FormShowParameter parameter) {
        String id = parameter instanceof ListShowParameter ? ((ListShowParameter) parameter).getBillFormId() : parameter.getFormId();
        Metadata.Form form = Metadata.form(id);
        if (form == null && !id.matches("(bos|perm|iscx?)_.*")) {
            throw new IllegalArgumentException("no metadata for form " + id);
        }
        return form;
    }

    private void prepare(FormShowParameter parameter) {
        Metadata.Form form = metadata(parameter);
        if (parameter.getAppId() == null && form != null) {
            parameter.setAppId(form.app);
        }
        if (parameter.getPageId() == null) {
            parameter.setPageId(parameter.getFormId() + "-" + (++pages));
        }
        // the platform hands a form's parameters on as JSON: an enum arrives as its name
        parameter.getCustomParams().replaceAll((key, value) -> value instanceof Enum ? ((Enum<?>) value).name() : value);
    }

    private List<IFormPlugin> plugins(FormShowParameter parameter) {
        Metadata.Form form = metadata(parameter);
        Metadata.Form listForm = parameter instanceof ListShowParameter ? Metadata.form(parameter.getFormId()) : null;
        // a list form of its own (a lookup page) carries its plug-ins; otherwise the entity's list plug-ins
        List<String> names = new ArrayList<>(listForm != null ? listForm.plugins : form == null ? List.of() : parameter instanceof ListShowParameter ? form.listPlugins : form.plugins);
        names.addAll(parameter.getCustPlugins());
        List<IFormPlugin> plugins = new ArrayList<>();
        for (String name : names) {
            try {
                plugins.add((IFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("cannot create plug-in " + name, ex);
            }
        }
        return plugins;
    }

    /** The app's home page, from which the user opens forms: the parent of every form the user opens. */
    private FormView homePage(String appId) {
        return homes.computeIfAbsent(String.valueOf(appId), app -> {
            FormShowParameter p = new FormShowParameter();
            p.setFormId("bos_portal");
            p.setAppId(appId);
            p.setPageId("bos_portal-" + app);
            FormView home = new FormView(this, p, null, null, new ArrayList<>());
            home.setModel(new FormModel(new MainEntityType("bos_portal", "bos_portal"), home));
            return home;
        });
    }

    /** The platform's step after preOpenForm: creates the view, its plug-ins and model, and fires the opening events. */
    public FormView createView(FormShowParameter parameter, FormView parent) {
        prepare(parameter);
        if (parent == null) {
            parent = homePage(parameter.getAppId());
        }
        if (parameter.getOpenStyle().getShowType() == ShowType.InContainer) {
            // the page shown in a container replaces the page that container held
            for (Map.Entry<FormView, FormView> page : new ArrayList<>(embedded.entrySet())) {
                if (page.getValue() == parent && java.util.Objects.equals(parameter.getOpenStyle().getTargetKey(),
                        page.getKey().getFormShowParameter().getOpenStyle().getTargetKey())) {
                    close(page.getKey());
                }
            }
        }
        if (parameter.getParentFormId() == null) {
            parameter.setParentFormId(parent.getEntityId());
        }
        List<IFormPlugin> plugins = plugins(parameter);
        FormView view;
        MainEntityType type;
        if (parameter instanceof ListShowParameter) {
            Metadata.Form listForm = Metadata.form(parameter.getFormId());
            view = new ListView(this, (ListShowParameter) parameter, listForm != null ? listForm : metadata(parameter), parent, plugins);
            Metadata.Form billForm = Metadata.form(((ListShowParameter) parameter).getBillFormId());
            type = listForm != null ? Metadata.entityType(parameter.getFormId())
                    : billForm != null && billForm.entity != null ? Metadata.entityType(billForm.id)
                    : new MainEntityType(parameter.getFormId(), parameter.getFormId());
        } else {
            Metadata.Form form = metadata(parameter);
            view = form != null && "base".equals(form.kind) ? new BaseView(this, parameter, form, parent, plugins)
                    : form != null && "report".equals(form.kind) ? new kd.bos.mvc.report.ReportView(this, parameter, form, parent, plugins)
                    : new FormView(this, parameter, form, parent, plugins);
            type = form != null ? Metadata.entityType(parameter.getFormId()) : new MainEntityType(parameter.getFormId(), parameter.getFormId());
        }
        GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(type);
        plugins.forEach(p -> p.setView(view));
        view.fire(p -> p.loadCustomControlMetas(new LoadCustomControlMetasArgs(parameter)));
        view.fire(p -> p.getEntityType(typeArgs));
        view.setModel(new FormModel(typeArgs.getNewEntityType() != null ? typeArgs.getNewEntityType() : type, view));
        views.put(parameter.getPageId(), view);
        open.push(view);
        print("opened: " + (parameter instanceof ListShowParameter ? "list " + ((ListShowParameter) parameter).getBillFormId() : parameter.getFormId())
                + (parameter.getCustomParams().isEmpty() ? "" : " " + parameter.getCustomParams()));
        view.fire(IFormPlugin::initialize);
        view.fire(p -> p.registerListener(new EventObject(view)));
        // a record given by pkId opens, unless the caller chose to add a new one
        Object pkId = parameter instanceof BillShowParameter && (parameter.getStatus() != OperationStatus.ADDNEW || !parameter.isStatusSet())
                ? ((BillShowParameter) parameter).getPkId() : copying;
        copying = null;
        view.bind(pkId);
        if (parameter.getOpenStyle().getShowType() == ShowType.InContainer && open.remove(view)) {
            // a page shown in a container of its parent is part of the parent, which stays current
            embedded.put(view, parent);
        }
        return view;
    }

    /** Closes a form: the data it returned goes to the plug-in that opened it (closedCallBack). */
    public void close(FormView view) {
        if (!open.contains(view) && !embedded.containsKey(view)) {
            return;
        }
        BeforeClosedEvent before = new BeforeClosedEvent(view);
        view.fire(p -> p.beforeClosed(before));
        if (before.isCancel() || !open.remove(view) && embedded.remove(view) == null) {
            return;
        }
        views.remove(view.getPageId());
        // a closed page's cache goes with it
        kd.bos.mvc.cache.PageCache.release(view.getPageId());
        Object returnData = view.getReturnData();
        print("closed: " + view.getEntityId() + (returnData == null ? "" : " returned " + text(returnData)));
        FormView parent = (FormView) view.getParentView();
        request(parent);
        String field = lookups.remove(view.getPageId());
        if (parent != null && field != null && returnData instanceof ListSelectedRowCollection) {
            List<Object> ids = ((ListSelectedRowCollection) returnData).stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
            DynamicProperty p = parent.getModel().getDataEntityType().getProperty(field);
            parent.getModel().setValue(field, "mulbasedata".equals(p.getFieldType()) ? ids : ids.isEmpty() ? null : ids.get(0));
            Control edit = parent.getControl(field);
            if (edit instanceof BasedataEdit) {
                AfterF7SelectEvent after = new AfterF7SelectEvent(edit, (ListSelectedRowCollection) returnData);
                ((BasedataEdit) edit).getAfterF7SelectListeners().forEach(l -> l.afterF7Select(after));
            }
        }
        CloseCallBack callBack = view.getFormShowParameter().getCloseCallBack();
        if (parent != null && callBack != null) {
            parent.fireOn(callBack.getControllerClassName(), p -> p.closedCallBack(new ClosedCallBackEvent(parent, callBack.getActionId(), returnData)));
        }
    }

    /**
     * The page a control belongs to: the form's own, or the page embedded in its container (the last one shown there)
     * whose metadata holds the control, which the request then reaches.
     */
    private FormView owner(FormView view, String key) {
        if (view == null || holds(view, key)) {
            return view;
        }
        FormView found = view;
        for (Map.Entry<FormView, FormView> page : embedded.entrySet()) {
            if (page.getValue() == view && views.containsValue(page.getKey()) && holds(page.getKey(), key)) {
                found = page.getKey();
            }
        }
        if (found != view) {
            request(found);
        }
        return found;
    }

    private static boolean holds(FormView view, String key) {
        Metadata.Form form = view.getMetadata();
        return form == null || form.controls.containsKey(key) || form.fields.containsKey(key) || form.entries.containsKey(key);
    }

    public void clientCallBack(FormView view, String name) {
        clientCallBacks.add(new Object[]{view, name});
    }

    public void confirm(FormView view, String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirm(view, message, options, listener, null);
    }

    /** A confirmation; its custom value comes back with the answer. */
    public void confirm(FormView view, String message, MessageBoxOptions options, ConfirmCallBackListener listener, String customValue) {
        print("confirm: " + message + " [" + options + "]");
        confirm = new Confirm();
        confirm.view = view;
        confirm.options = options;
        confirm.listener = listener;
        confirm.customValue = customValue;
    }

    private void answer(boolean yes) {
        Confirm c = confirm;
        if (c == null) {
            throw new IllegalStateException("no confirmation is open");
        }
        confirm = null;
        boolean yesNo = c.options == MessageBoxOptions.YesNo || c.options == MessageBoxOptions.YesNoCancel;
        // as on the platform, the OK button of an OK/Cancel box answers Yes
        MessageBoxResult result = yes ? MessageBoxResult.Yes : (yesNo ? MessageBoxResult.No : MessageBoxResult.Cancel);
        if (c.listener != null) {
            request(c.view);
            c.view.fireOn(c.listener.getControllerClassName(), p -> p.confirmCallBack(new MessageBoxClosedEvent(c.view, c.listener.getCallBackId(), result, c.customValue)));
        }
    }

    private void set(FormView view, String[] w) {
        String field = w[1].contains(".") ? w[1].substring(0, w[1].indexOf('.')) : w[1];
        if (view.getModel().getDataEntityType().getProperty(field) == null) {
            // a field of a page embedded in this form's container (the last one shown there)
            for (Map.Entry<FormView, FormView> page : embedded.entrySet()) {
                if (page.getValue() == view && views.containsValue(page.getKey())
                        && page.getKey().getModel().getDataEntityType().getProperty(field) != null) {
                    view = page.getKey();
                }
            }
        }
        if (view.getFormShowParameter().getStatus() == OperationStatus.VIEW) {
            // a form shown to view has its fields locked
            print("locked: " + w[1]);
            return;
        }
        int dot = w[1].indexOf('.');
        if (dot > 0 && w.length > 3) {
            DynamicObjectCollection rows = view.getModel().getEntryEntity(w[1].substring(0, dot));
            if (rows != null && Integer.parseInt(w[2]) == rows.size()) {
                // typing into the blank row below the last one adds a row
                rows.addNew();
            }
            view.getModel().setValue(w[1].substring(dot + 1), typed(view, w[1], value(w, 3)), Integer.parseInt(w[2]));
        } else {
            view.getModel().setValue(w[1], typed(view, w[1], value(w, 2)));
        }
    }

    /** A basic-data field takes the id or, as the platform looks it up, the number the user types. */
    private static Object typed(FormView view, String field, String value) {
        DynamicProperty p = view.getModel().getDataEntityType().getProperty(field);
        if (value == null || p == null || !"basedata".equals(p.getFieldType()) || value.matches("-?\\d+")) {
            return value;
        }
        DynamicObject found = kd.bos.servicehelper.QueryServiceHelper.queryOne(p.getRefEntity(), "id",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("number", "=", value)});
        return found == null ? value : found.get("id");
    }

    private static String value(String[] w, int from) {
        return w.length > from ? String.join(" ", Arrays.asList(w).subList(from, w.length)) : null;
    }

    private static <T extends Control> T control(FormView view, String key, Class<T> type) {
        Control control = view.getControl(key);
        if (!type.isInstance(control)) {
            throw new IllegalArgumentException("no " + type.getSimpleName() + " " + key);
        }
        return type.cast(control);
    }

    /** A file uploaded through an attachment panel or image: upload, then afterUpload, with the file's url. */
    private void upload(FormView view, String key, String file) {
        Control control = view.getControl(key);
        List<UploadListener> listeners = control instanceof AttachmentPanel ? ((AttachmentPanel) control).getListeners()
                : control instanceof Image ? ((Image) control).getListeners() : null;
        DynamicProperty field = view.getModel().getDataEntityType().getProperty(key);
        if (listeners == null && field != null && "bd_attachment".equals(field.getRefEntity())) {
            // an attachment field: the file becomes an attachment record (name, url, type, size) added to the field's value
            java.nio.file.Path path = Paths.get(file).toAbsolutePath();
            DynamicObject attachment = new DynamicObject(Query.type("bd_attachment"));
            String name = path.getFileName().toString();
            attachment.set("name", name);
            attachment.set("url", path.toUri().toString());
            attachment.set("type", name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "");
            try {
                attachment.set("size", Files.size(path));
            } catch (IOException e) {
                throw new IllegalArgumentException("no file " + file);
            }
            attachment.set("createtime", new Date());
            List<Object> ids = new ArrayList<>();
            Object value = view.getModel().getValue(key);
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(row -> ids.add(row.getDynamicObject("fbasedataid").getPkValue()));
            }
            ids.add(Database.save(attachment));
            view.getModel().setValue(key, ids);
            return;
        }
        if (listeners == null) {
            throw new IllegalArgumentException("no upload control " + key);
        }
        String url = Paths.get(file).toAbsolutePath().toUri().toString();
        Object uploaded = url;
        if (control instanceof AttachmentPanel) {
            Map<String, Object> attachment = new HashMap<>();
            attachment.put("name", Paths.get(file).getFileName().toString());
            attachment.put("url", url);
            ((AttachmentPanel) control).getAttachmentData().add(attachment);
            // an attachment panel tells each file's attributes; an image its url
            uploaded = attachment;
        }
        UploadEvent e = new UploadEvent(control, new Object[]{uploaded});
        new ArrayList<>(listeners).forEach(l -> l.upload(e));
        new ArrayList<>(listeners).forEach(l -> l.afterUpload(e));
    }

    public void click(FormView view, String key) {
        Control control = view.getControl(key);
        if (!(control instanceof Button) && !(control instanceof kd.bos.form.field.TextEdit) && !(control instanceof kd.bos.form.control.Label)) {
            throw new IllegalArgumentException("no button " + key);
        }
        if (control instanceof Button) {
            // its listeners, then the operation the metadata binds to it
            ((Button) control).click();
            return;
        }
        List<ClickListener> listeners = new ArrayList<>(control instanceof kd.bos.form.control.Label ? ((kd.bos.form.control.Label) control).getClickListeners()
                : ((kd.bos.form.field.TextEdit) control).getClickListeners());
        BeforeClickEvent before = new BeforeClickEvent(control);
        listeners.forEach(l -> l.beforeClick(before));
        if (!before.isCancel()) {
            listeners.forEach(l -> l.click(new EventObject(control)));
        }
    }

    /** Selects rows of an entry grid by position "#n": the first becomes the focused row, and the row click follows. */
    /** A hyperlink in an entry grid's row: the grid's hyperlink listeners hear it. */
    private void entryLink(FormView view, String field, int row) {
        DynamicProperty entry = ((FormModel) view.getModel()).entryOf(field);
        Control grid = entry == null ? null : view.getControl(entry.getName());
        if (!(grid instanceof EntryGrid)) {
            throw new IllegalArgumentException("no entry grid holds " + field);
        }
        HyperLinkClickEvent e = new HyperLinkClickEvent(grid, field, row);
        new ArrayList<>(((EntryGrid) grid).getHyperLinkListeners()).forEach(l -> l.hyperLinkClick(e));
    }

    private void selectRows(FormView view, EntryGrid grid, List<String> keys) {
        int[] rows = keys.stream().mapToInt(k -> Integer.parseInt(k.replace("#", ""))).toArray();
        grid.selectRows(rows);
        if (rows.length > 0) {
            ((FormModel) view.getModel()).setEntryCurrentRowIndex(grid.getEntryKey(), rows[0]);
            RowClickEvent e = new RowClickEvent(grid, rows[0]);
            new ArrayList<>(grid.getRowClickListeners()).forEach(l -> l.entryRowClick(e));
        }
    }

    /** A toolbar item: beforeItemClick, itemClick, then the operation the metadata binds to it. */
    public void item(FormView view, String toolbarKey, String itemKey) {
        Control toolbar = view.getControl(toolbarKey);
        List<ItemClickListener> listeners = view instanceof ListView
                ? view.getPlugIns().stream().filter(p -> p instanceof ItemClickListener).map(p -> (ItemClickListener) p).collect(Collectors.toList())
                : toolbar instanceof Toolbar ? new ArrayList<>(((Toolbar) toolbar).getItemClickListeners())
                : toolbar instanceof Tab ? new ArrayList<>(((Tab) toolbar).getItemClickListeners()) : List.of();
        String operation = view.getMetadata() == null ? null : view.getMetadata().items.get(itemKey);
        BeforeItemClickEvent before = new BeforeItemClickEvent(toolbar, itemKey, operation);
        listeners.forEach(l -> l.beforeItemClick(before));
        if (before.isCancel()) {
            return;
        }
        listeners.forEach(l -> l.itemClick(new ItemClickEvent(toolbar, itemKey, operation)));
        if (operation != null) {
            operate(view, operation);
        }
    }

    /** An operation: beforeDoOperation, the platform's plain work, afterDoOperation. */
    public void operate(FormView view, String key) {
        String type = view.getMetadata() == null ? key : view.getMetadata().opTypes.getOrDefault(key, key);
        FormOperate operate = "save".equals(type) ? new Save(key) : "delete".equals(type) ? new Delete(key)
                : List.of("enable", "disable").contains(type) || type.startsWith("statusconvert:") ? new kd.bos.entity.operate.StatusConvert(key, type)
                : key.startsWith("newentry:") ? new NewEntry(key) : "refresh".equals(type) ? new Refresh(key)
                : type.startsWith("deleteentry:") ? new DeleteEntry(key, type.substring(type.indexOf(':') + 1)) : new FormOperate(key, type);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        view.fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return;
        }
        OperationResult result = new OperationResult();
        if (type.startsWith("statusconvert:") && !(view instanceof ListView)) {
            // "statusconvert:<field>=<value>": the record's status field takes the value and the record is saved
            String[] fieldValue = type.substring(type.indexOf(':') + 1).split("=", 2);
            view.getModel().getDataEntity().set(fieldValue[0], fieldValue[1]);
            result.getSuccessPkIds().add(Database.save(view.getModel().getDataEntity()));
            print("success: " + ("enable".equals(key) ? "启用" : "disable".equals(key) ? "禁用" : key) + "成功。");
        } else if (view instanceof ListView) {
            listOperation((ListView) view, type, result);
        } else {
            formOperation(view, type, result);
        }
        view.fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(operate, key, result)));
        if ("close".equals(key)) {
            view.close();
        }
    }

    private void formOperation(FormView view, String key, OperationResult result) {
        if (key.startsWith("newentry:")) {
            view.getModel().createNewEntryRow(key.substring(key.indexOf(':') + 1));
            return;
        }
        if (key.startsWith("exportentry:")) {
            exportEntry(view, key.substring(key.indexOf(':') + 1));
            return;
        }
        if (key.startsWith("deleteentry:")) {
            // the metadata names the entry: "deleteentry:<entry>"; its grid's selected rows go
            String entry = key.substring(key.indexOf(':') + 1);
            view.getModel().deleteEntryRows(entry, ((EntryGrid) view.getControl(entry)).getSelectRows());
            return;
        }
        switch (key) {
            case "save": {
                DynamicObject data = withOperationPlugins(view, key, view.getModel().getDataEntity(), result);
                Object pk = Database.save(data);
                view.getModel().getDataEntity().set("id", pk);
                result.getSuccessPkIds().add(pk);
                // what is saved is no change any more; a new record saved is edited from now on
                view.getModel().setDataChanged(false);
                if (view.getFormShowParameter().getStatus() == OperationStatus.ADDNEW) {
                    view.getFormShowParameter().setStatus(OperationStatus.EDIT);
                }
                print("success: 保存成功。");
                break;
            }
            case "delete":
                Database.delete(view.getModel().getDataEntityType(), List.of(view.getModel().getDataEntity().getPkValue()));
                result.getSuccessPkIds().add(view.getModel().getDataEntity().getPkValue());
                print("success: 删除成功。");
                break;
            case "new":
                view.getFormShowParameter().setStatus(OperationStatus.ADDNEW);
                ((FormModel) view.getModel()).createNewData();
                view.fire(p -> p.afterCreateNewData(new EventObject(view)));
                break;
            case "enable":
            case "disable":
                // the record's status field
                view.getModel().getDataEntity().set("enable", "enable".equals(key) ? "1" : "0");
                result.getSuccessPkIds().add(Database.save(view.getModel().getDataEntity()));
                print("success: " + ("enable".equals(key) ? "启用" : "禁用") + "成功。");
                break;
            case "newentry":
                break;
            case "copy": {
                // a new page of the form in ADDNEW holding a copy of the record (no ids), told it is a copy
                BillShowParameter p = view.getMetadata() != null && "base".equals(view.getMetadata().kind) ? new BaseShowParameter() : new BillShowParameter();
                p.setFormId(view.getEntityId());
                p.setStatus(OperationStatus.ADDNEW);
                p.setCustomParam("iscopy", true);
                // the copy's page names the record it copies
                p.setPkId(view.getModel().getDataEntity().getPkValue());
                copying = copyWithoutIds(view.getModel().getDataEntity());
                if (view.getMetadata() != null) {
                    view.getMetadata().noCopy.forEach(field -> copying.set(field, view.getMetadata().defaults.get(field)));
                }
                showForm(p, view);
                break;
            }
            case "refresh":
                ((FormModel) view.getModel()).loadData(view.getModel().getDataEntity().getPkValue());
                view.fire(p -> p.afterLoadData(new EventObject(view)));
                break;
            default:
                withOperationPlugins(view, key, view.getModel().getDataEntity(), result);
                entryOperation(view, key);
                break;
        }
    }

    /** A copy of a record whose own ids and its entry rows' ids are cleared: saved, it is a new record. */
    private static DynamicObject copyWithoutIds(DynamicObject data) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(data);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                DynamicObject copy = (DynamicObject) in.readObject();
                clearIds(copy);
                return copy;
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("copy", e);
        }
    }

    private static void clearIds(DynamicObject record) {
        record.set("id", null);
        record.getDynamicObjectType().getProperties().stream().map(p -> (DynamicProperty) p)
                .filter(p -> "entry".equals(p.getFieldType()))
                .forEach(p -> record.getDynamicObjectCollection(p.getName()).forEach(FormHost::clearIds));
    }

    /** The platform's export of an entry grid: its rows, one column a field, in an Excel file named as the entry, downloaded. */
    private void exportEntry(FormView view, String entry) {
        DynamicProperty entryProperty = view.getModel().getDataEntityType().getProperty(entry);
        List<DynamicProperty> fields = entryProperty.getItemType().getProperties().stream().map(p -> (DynamicProperty) p)
                .filter(p -> !"id".equals(p.getName()) && !"seq".equals(p.getName()) && !p.isCollection()).collect(Collectors.toList());
        try (org.apache.poi.xssf.usermodel.XSSFWorkbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook();
             java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream()) {
            org.apache.poi.ss.usermodel.Sheet sheet = book.createSheet(entryProperty.getDisplayName().toString());
            org.apache.poi.ss.usermodel.Row header = sheet.createRow(0);
            for (int c = 0; c < fields.size(); c++) {
                header.createCell(c).setCellValue(fields.get(c).getName());
            }
            int r = 0;
            for (DynamicObject row : view.getModel().getEntryEntity(entry)) {
                org.apache.poi.ss.usermodel.Row line = sheet.createRow(++r);
                for (int c = 0; c < fields.size(); c++) {
                    line.createCell(c).setCellValue(text(row.get(fields.get(c).getName())));
                }
            }
            book.write(out);
            print("download: " + kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(entryProperty.getDisplayName() + ".xlsx", new java.io.ByteArrayInputStream(out.toByteArray()), 3600));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The operation's plug-ins (metadata "opPlugins") work on a copy of the form's record: the record the operation writes. */
    private static DynamicObject withOperationPlugins(FormView view, String key, DynamicObject data, OperationResult result) {
        List<String> names = view.getMetadata() == null ? List.of() : view.getMetadata().opPlugins.getOrDefault(key, List.of());
        if (names.isEmpty()) {
            return data;
        }
        DynamicObject copy;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(data);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                copy = (DynamicObject) in.readObject();
            }
            BeforeOperationArgs args = new BeforeOperationArgs(new DynamicObject[]{copy});
            for (String name : names) {
                AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) Class.forName(name).getDeclaredConstructor().newInstance();
                plugin.setOperationResult(result);
                plugin.beforeExecuteOperationTransaction(args);
            }
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("operation " + key, e);
        }
        return copy;
    }

    /** The platform's work for an entry's new and delete operations; the new row becomes the selection and the current row. */
    private void entryOperation(FormView view, String key) {
        String entry = view.getMetadata() == null ? null : view.getMetadata().entryOps.get(key);
        if (entry == null) {
            return;
        }
        EntryGrid grid = control(view, entry, EntryGrid.class);
        if (key.startsWith("newentry")) {
            int row = view.getModel().createNewEntryRow(entry);
            grid.selectRows(row);
            ((FormModel) view.getModel()).setEntryCurrentRowIndex(entry, row);
        } else if (key.startsWith("deleteentry")) {
            view.getModel().deleteEntryRows(entry, grid.getSelectRows());
        }
    }

    private void listOperation(ListView view, String key, OperationResult result) {
        Object[] selected = view.getBillList().getSelectedRows().getPrimaryKeyValues();
        switch (key) {
            case "delete":
                for (Object pk : selected) {
                    Database.delete(Query.type(view.getBillFormId()), List.of(pk));
                    result.getSuccessPkIds().add(pk);
                }
                print("success: 成功删除" + selected.length + "条数据。");
                view.clearSelection();
                view.refresh();
                break;
            case "new":
            case "modify": {
                BillShowParameter p = new BillShowParameter();
                p.setFormId(view.getBillFormId());
                if ("modify".equals(key) && selected.length > 0) {
                    p.setStatus(OperationStatus.EDIT);
                    p.setPkId(selected[0]);
                }
                showForm(p, view);
                break;
            }
            case "refresh":
                view.refresh();
                break;
            case "returndata":
                view.returnLookupData();
                break;
            case "enable":
            case "disable":
                for (Object pk : selected) {
                    DynamicObject record = Database.load(Query.type(view.getBillFormId()), pk);
                    record.set("enable", "enable".equals(key) ? "1" : "0");
                    Database.save(record);
                    result.getSuccessPkIds().add(pk);
                }
                print("success: " + ("enable".equals(key) ? "启用" : "禁用") + "成功" + selected.length + "条数据。");
                view.refresh();
                break;
            case "copy":
                // a copy of each selected record, under its number with "_copy"
                for (Object pk : selected) {
                    DynamicObject record = Database.load(Query.type(view.getBillFormId()), pk);
                    record.set("id", null);
                    record.set("number", record.getString("number") + "_copy");
                    result.getSuccessPkIds().add(Database.save(record));
                }
                print("success: 复制成功" + selected.length + "条数据。");
                view.refresh();
                break;
            default:
                break;
        }
    }

    /** A hyperlink in a list row: the plug-ins first; unless they cancel, the record opens for edit. */
    private void link(ListView view, String field, int row) {
        Object pk = view.getBillList().getListModel().getQueryResult().getCollection().get(row).getPkValue();
        view.getBillList().setFocusRowPkId(pk);
        HyperLinkClickArgs args = new HyperLinkClickArgs(new BillListHyperLinkClickEvent(view.getBillList(), field, row, new ListSelectedRow(pk)));
        view.getPlugIns().stream().filter(p -> p instanceof AbstractListPlugin).forEach(p -> ((AbstractListPlugin) p).billListHyperLinkClick(args));
        if (!args.isCancel()) {
            BillShowParameter p = new BillShowParameter();
            p.setFormId(view.getBillFormId());
            p.setStatus(OperationStatus.EDIT);
            p.setPkId(pk);
            showForm(p, view);
        }
    }

    public void lookup(FormView view, String field) {
        f7(view, field);
    }

    /** A basic-data field's lookup: beforeF7Select, then the referenced entity's list as a lookup. */
    private void f7(FormView view, String field) {
        Control control = view.getControl(field);
        if (!(control instanceof BasedataEdit)) {
            throw new IllegalArgumentException("no basic-data field " + field);
        }
        DynamicProperty property = view.getModel().getDataEntityType().getProperty(field);
        ListShowParameter lookup = new ListShowParameter();
        lookup.setBillFormId(property.getRefEntity());
        lookup.setMultiSelect("mulbasedata".equals(property.getFieldType()));
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(control, property, lookup);
        ((BasedataEdit) control).getBeforeF7SelectListeners().forEach(l -> l.beforeF7Select(e));
        if (!e.isCancel()) {
            FormView list = showForm(lookup, view);
            if (list != null) {
                lookups.put(list.getPageId(), field);
            }
        }
    }

    /** The text a user sees for a value. */
    private static String named(Object v) {
        try {
            return v != null && !(v instanceof CharSequence) && !(v instanceof Collection) && !v.getClass().getName().startsWith("java.")
                    ? text(v.getClass().getMethod("getName").invoke(v)) : text(v);
        } catch (ReflectiveOperationException e) {
            return text(v);
        }
    }

    public static String text(Object v) {
        if (v == null) {
            return "";
        }
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            return o.containsProperty("name") ? text(o.get("name")) : o.containsProperty("number") ? o.getString("number") : String.valueOf(o.getPkValue());
        }
        if (v instanceof Map && !(v instanceof LocaleString)) {
            // a map of returned beans: each value by its name where it has one
            return ((Map<?, ?>) v).entrySet().stream().map(e -> e.getKey() + "=" + named(e.getValue())).collect(Collectors.joining(", ", "{", "}"));
        }
        if (v instanceof Collection) {
            return ((Collection<?>) v).stream().map(i -> i instanceof DynamicObject && ((DynamicObject) i).containsProperty("fbasedataid")
                    ? text(((DynamicObject) i).get("fbasedataid")) : text(i)).collect(Collectors.joining(",", "[", "]"));
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return v instanceof LocaleString ? v.toString() : String.valueOf(v);
    }
}
