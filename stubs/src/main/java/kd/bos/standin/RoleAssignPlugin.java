// Stand-in for the Kingdee Cosmic platform: its own plug-in of the role-assignment forms. It loads the assignments
// (perm_userrole) of the user or role the form opens with into the entry (the records assigned with it) and subentry,
// fills a chosen record's id into the row, drops a row whose record is cleared, and on save writes the rows back.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;

public class RoleAssignPlugin extends AbstractFormPlugin implements RowClickEventListener {
    private static final String LOADED = "roleassign_loaded";

    /** One form: the record it opens with, its entry (the outer records) and subentry (the inner ones). */
    private static class Layout {
        String subject;          // field of the record the form opens with
        String subjectColumn;    // its perm_userrole field
        String subjectParam;     // custom parameter holding its id
        String outer;            // entry
        String outerId;          // entry field holding the outer record's id
        String outerRef;         // entry field holding the outer record
        String outerColumn;      // perm_userrole field of the outer record
        String inner;            // subentry
        String innerId;          // subentry field holding the inner record's id (null: the reference's id)
        String innerRef;         // subentry field holding the inner record
        String innerColumn;      // perm_userrole field of the inner record
        boolean lazy;            // the outer rows' subentries load when the row is clicked
        String saveItem;
    }

    private Layout layout() {
        Layout l = new Layout();
        switch (getView().getEntityId()) {
            case "epbs_perm_user_assignrole":
                set(l, "user", "user", "userId", "list_org", "dim_identity", "dim_number", "org", "list_role", "role_identity", "role_number", "role", false);
                l.saveItem = "baritem_save";
                break;
            case "epbs_perm_roleorguser":
                set(l, "role_number", "role", "roleId", "orglist", "org_id_temp", "org", "org", "userlist", null, "user", "user", true);
                l.saveItem = "bar_save";
                break;
            default:
                set(l, "role_number", "role", "roleId", "userlist", null, "user", "user", "orglist", "org_id_temp", "org", "org", true);
                l.saveItem = "bar_save";
                break;
        }
        return l;
    }

    private static void set(Layout l, String subject, String subjectColumn, String subjectParam, String outer, String outerId, String outerRef,
                            String outerColumn, String inner, String innerId, String innerRef, String innerColumn, boolean lazy) {
        l.subject = subject;
        l.subjectColumn = subjectColumn;
        l.subjectParam = subjectParam;
        l.outer = outer;
        l.outerId = outerId;
        l.outerRef = outerRef;
        l.outerColumn = outerColumn;
        l.inner = inner;
        l.innerId = innerId;
        l.innerRef = innerRef;
        l.innerColumn = innerColumn;
        l.lazy = lazy;
    }

    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("toolbarap");
        EntryGrid grid = getControl(layout().outer);
        grid.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Layout l = layout();
        // the new data holds the record the form opens with (no change event, as for a default value)
        DynamicObject data = getModel().getDataEntity();
        data.set(l.subject, FormModel.convert(data.getDynamicObjectType().getProperty(l.subject), getView().getFormShowParameter().getCustomParam(l.subjectParam)));
        load(l);
    }

    private void load(Layout l) {
        getPageCache().put(LOADED, "[]");
        DynamicObjectCollection outerRows = getModel().getEntryEntity(l.outer);
        outerRows.clear();
        DynamicObject subject = (DynamicObject) getModel().getValue(l.subject);
        if (subject == null) {
            return;
        }
        List<Object> outerIds = new ArrayList<>();
        assignments(l, null).stream().map(a -> a.getDynamicObject(l.outerColumn).getPkValue()).distinct().forEach(outerIds::add);
        for (Object outerId : outerIds) {
            DynamicObject row = outerRows.addNew();
            row.set(l.outerRef, FormModel.convert(row.getDynamicObjectType().getProperty(l.outerRef), outerId));
            if (l.outerId != null) {
                row.set(l.outerId, String.valueOf(outerId));
            }
            if (!l.lazy) {
                loadInner(l, row);
            }
        }
    }

    /** The perm_userrole rows of the subject (and of one outer record). */
    private List<DynamicObject> assignments(Layout l, Object outerId) {
        QFilter filter = new QFilter(l.subjectColumn + ".id", "=", ((DynamicObject) getModel().getValue(l.subject)).getPkValue());
        if (outerId != null) {
            filter.and(l.outerColumn + ".id", "=", outerId);
        }
        return Query.load("perm_userrole", filter.toArray(), null);
    }

    private void loadInner(Layout l, DynamicObject outerRow) {
        DynamicObjectCollection innerRows = outerRow.getDynamicObjectCollection(l.inner);
        innerRows.clear();
        for (DynamicObject a : assignments(l, outerRow.getDynamicObject(l.outerRef).getPkValue())) {
            DynamicObject row = innerRows.addNew();
            row.set(l.innerRef, a.getDynamicObject(l.innerColumn));
            if (l.innerId != null) {
                row.set(l.innerId, String.valueOf(a.getDynamicObject(l.innerColumn).getPkValue()));
            }
        }
        Set<String> loaded = loaded();
        loaded.add(String.valueOf(outerRow.getDynamicObject(l.outerRef).getPkValue()));
        getPageCache().put(LOADED, JSON.toJSONString(loaded));
    }

    private Set<String> loaded() {
        return new HashSet<>(JSON.parseArray(getPageCache().get(LOADED), String.class));
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        Layout l = layout();
        DynamicObject row = getModel().getEntryEntity(l.outer).get(evt.getRow());
        if (l.lazy && row.getDynamicObject(l.outerRef) != null && !loaded().contains(String.valueOf(row.getDynamicObject(l.outerRef).getPkValue()))) {
            loadInner(l, row);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        Layout l = layout();
        String field = e.getProperty().getName();
        ChangeData change = e.getChangeSet()[0];
        if (field.equals(l.subject)) {
            load(l);
        } else if (field.equals(l.outerRef)) {
            if (change.getNewValue() == null) {
                // the outer record taken off: its assignments go on save
                getModel().getEntryEntity(l.outer).remove(change.getDataEntity());
                return;
            }
            if (l.outerId != null) {
                change.getDataEntity().set(l.outerId, change.getNewValue() == null ? "" : String.valueOf(((DynamicObject) change.getNewValue()).getPkValue()));
            }
            if (change.getNewValue() != null) {
                Set<String> loaded = loaded();
                loaded.add(String.valueOf(((DynamicObject) change.getNewValue()).getPkValue()));
                getPageCache().put(LOADED, JSON.toJSONString(loaded));
            }
        } else if (field.equals(l.innerRef)) {
            if (change.getNewValue() == null) {
                getModel().getEntryEntity(l.inner).remove(change.getDataEntity());
            } else if (l.innerId != null) {
                change.getDataEntity().set(l.innerId, String.valueOf(((DynamicObject) change.getNewValue()).getPkValue()));
            }
        }
    }

    /** Save: the assignments of each loaded outer row become its subentry's rows. */
    @Override
    public void itemClick(ItemClickEvent evt) {
        Layout l = layout();
        if (!l.saveItem.equals(evt.getItemKey())) {
            return;
        }
        Set<String> loaded = loaded();
        DynamicObject subject = (DynamicObject) getModel().getValue(l.subject);
        Set<String> kept = getModel().getEntryEntity(l.outer).stream().filter(r -> r.getDynamicObject(l.outerRef) != null)
                .map(r -> String.valueOf(r.getDynamicObject(l.outerRef).getPkValue())).collect(Collectors.toSet());
        Database.delete(Query.type("perm_userrole"), assignments(l, null).stream()
                .filter(a -> !kept.contains(String.valueOf(a.getDynamicObject(l.outerColumn).getPkValue())))
                .map(DynamicObject::getPkValue).collect(Collectors.toList()));
        for (DynamicObject outerRow : getModel().getEntryEntity(l.outer)) {
            DynamicObject outer = outerRow.getDynamicObject(l.outerRef);
            if (outer == null || !loaded.contains(String.valueOf(outer.getPkValue()))) {
                continue;
            }
            Database.delete(Query.type("perm_userrole"), assignments(l, outer.getPkValue()).stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
            for (DynamicObject innerRow : outerRow.getDynamicObjectCollection(l.inner)) {
                DynamicObject a = new DynamicObject(Query.type("perm_userrole"));
                a.set(l.subjectColumn, subject);
                a.set(l.outerColumn, outer);
                a.set(l.innerColumn, innerRow.getDynamicObject(l.innerRef));
                a.set("dimtype", "DIM_EPBS_MODEL");
                Database.save(a);
            }
        }
        getView().showSuccessNotification("保存成功。");
    }
}
