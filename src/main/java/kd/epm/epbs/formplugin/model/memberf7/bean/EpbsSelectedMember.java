/*
 * Selected-member bean that adds show number, dimension, view and parent number to SelectedMember.
 * Its values come from a member record (type "1") or a custom property value (type "2").
 * loadMember(id, ...) reads the record from cache, using the parameter's entity for "1" and its
 * custom property value form for "2", and then passes the record to loadMember(DynamicObject,
 * type). of fills the same kind of fields from an object the caller already holds.
 */
package kd.epm.epbs.formplugin.model.memberf7.bean;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.formplugin.member.f7.SelectedMember;

import org.jetbrains.annotations.NotNull;

public class EpbsSelectedMember extends SelectedMember {
    private static final Log LOG = LogFactory.getLog(EpbsSelectedMember.class);

    private String showNumber;
    private String dimName;
    private long dimId;

    private long viewId;
    private String viewNumber;

    private String parentNumber;

    public String getShowNumber() {
        return showNumber;
    }

    public void setShowNumber(String showNumber) {
        this.showNumber = showNumber;
    }

    public String getDimName() {
        return dimName;
    }

    public void setDimName(String dimName) {
        this.dimName = dimName;
    }

    public long getDimId() {
        return dimId;
    }

    public long getViewId() {
        return viewId;
    }

    public void setViewId(long viewId) {
        this.viewId = viewId;
    }

    public void setDimId(long dimId) {
        this.dimId = dimId;
    }

    public String getViewNumber() {
        return viewNumber;
    }

    public void setViewNumber(String viewNumber) {
        this.viewNumber = viewNumber;
    }

    public String getParentNumber() {
        return parentNumber;
    }

    public void setParentNumber(String parentNumber) {
        this.parentNumber = parentNumber;
    }

    @Override
    public EpbsSelectedMember of(@NotNull DynamicObject object, @NotNull String type) {
        super.of(object, type);
        if ("1".equals(type)) {
            setShowNumber(object.getString("shownumber"));
            setDimName(object.getDynamicObject("dimension").getLocaleString("name").getLocaleValue());
            setDimId(object.getLong("dimension_id"));
            setViewId(object.getLong("view_id"));
            setViewNumber(object.getDynamicObject("view").getString("number"));
            if (object.getDynamicObject("parent") != null) {
                setParentNumber(object.getDynamicObject("parent").getString("number"));
            }
        } else if ("2".equals(type)) {
            DynamicObject dimension = object.getDynamicObject("property.dimension");
            setDimId(dimension.getLong("id"));
            setDimName(dimension.getLocaleString("name").getLocaleValue());
        }
        return this;
    }

    @Override
    public EpbsSelectedMember loadMember(Long id, String type, AbstractMemberF7Parameter f7Parameter) {
        DynamicObject member = null;
        // A type other than "1" or "2" leaves member null, so the method logs and returns null.
        if ("1".equals(type)) {
            // The field list must include every field loadMember(DynamicObject, type) reads for
            // type "1".
            member = BusinessDataServiceHelper.loadSingleFromCache(id,
                    f7Parameter.getEntityNumber(),
                    "id,name,number,longnumber,shownumber,dimension,view,parent");
        } else if ("2".equals(type)) {
            member = BusinessDataServiceHelper.loadSingleFromCache(id,
                    f7Parameter.getCustomPropertyValueForm(),
                    "id,name,number, property.number, property.dimension");
        }
        // Callers must handle null here; PeriodSelectedMember ignores it and returns itself.
        if (member == null) {
            LOG.error(String.format("%s中【id=%s】的成员未找到", f7Parameter.getEntityNumber(), id));
            return null;
        }
        EpbsSelectedMember epbsSelectedMember = loadMember(member, type);
        if ("2".equals(type)) {
            // For custom property values, the parameter's dimension replaces the one just read
            // from property.dimension.
            epbsSelectedMember.setDimId(f7Parameter.getDimensionId());
            epbsSelectedMember.setDimName(f7Parameter.getDimensionName());
        }
        return epbsSelectedMember;
    }


    @Override
    public EpbsSelectedMember loadMember(DynamicObject member, String type) {
        super.loadMember(member, type);
        if ("2".equals(type)) {
            // Property number "P" and member number "V1" give "P!V1"; getNumber is read after
            // super.loadMember, which fills it.
            setLongNumber(member.getString("property.number") + "!" + getNumber());
            DynamicObject dimension = member.getDynamicObject("property.dimension");
            setDimId(dimension.getLong("id"));
            setDimName(dimension.getLocaleString("name").getLocaleValue());

        } else if ("1".equals(type)) {
            setShowNumber(member.getString("shownumber"));
            setDimId(member.getLong("dimension_id"));
            setDimName(member.getDynamicObject("dimension").getLocaleString("name").getLocaleValue());
            setViewId(member.getLong("view_id"));
            setViewNumber(member.getDynamicObject("view").getString("number"));
            // Parent number is read through the "parent.number" path instead of the parent object
            // that of checks for null.
            setParentNumber(member.getString("parent.number"));
        }
        return this;
    }
}
