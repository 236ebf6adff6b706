/*
 * Holds one chosen member: id, name, number, type, scope, level, exclude flag and grid row index.
 * It is serializable and is filled from either a member record (type "1") or a custom property
 * value record (type "2"). Defaults are scope 10, type "1", level 0 and leaf true.
 */
package kd.epm.epbs.formplugin.member.f7;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;

import org.jetbrains.annotations.NotNull;

public class SelectedMember implements Serializable {

    private static final Log LOG = LogFactory.getLog(SelectedMember.class);

    private Long id = null;

    public void setId(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    private String name = null;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    private String number = null;

    public void setNumber(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    private boolean isLeaf = true;

    public void setLeaf(boolean leaf) {
        isLeaf = leaf;
    }

    public boolean isLeaf() {
        return isLeaf;
    }

    private int scope = 10;

    public void setScope(int scope) {
        this.scope = scope;
    }

    public int getScope() {
        return scope;
    }

    /**
     * Gives null for the default scope 10 and the number as a string for any other scope, e.g. 170
     * gives "170".
     */
    public String scope() {
        if (this.getScope() != 10) {
            return String.valueOf(this.getScope());
        }
        return null;
    }

    private String longNumber = null;

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public String getLongNumber() {
        return longNumber;
    }

    private String type = "1";  // 1 : PublicMember 2 : CustomPropertyValue

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    private int level = 0; //对于级次，表示级次值

    public void setLevel(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }

    private boolean exclude = false;//是否剔除

    private int rowIndex;

    public void setExclude(boolean exclude) {
        this.exclude = exclude;
    }

    public boolean isExclude() {
        return exclude;
    }


    /**
     * Fills this instance from a record already loaded and returns it for chaining. For type "2"
     * the long number joins the property number and the value number with "!", e.g. "P01" and
     * "V03" give "P01!V03".
     */
    public SelectedMember of(@NotNull DynamicObject object, @NotNull String type) {
        this.setId(object.getLong("id"));
        this.setName(object.getString("name"));
        this.setNumber(object.getString("number"));
        if ("2".equals(type)) {
            this.setLongNumber(object.getString("property.number") + "!" + this.getNumber());
        }
        this.setType(type);
        return this;
    }

    /**
     * Type "1" reads from the parameter's member entity and type "2" from its custom property
     * value form. Any other type, or an id with no record, logs an error and returns null, which
     * callers treat as not found.
     */
    public SelectedMember loadMember(Long id, String type, final AbstractMemberF7Parameter f7Parameter) {
        DynamicObject member = null;
        if ("1".equals(type)) {
            member = BusinessDataServiceHelper.loadSingleFromCache(id, f7Parameter.getEntityNumber(), "id,name,number,longnumber");
        } else if ("2".equals(type)) {
            member = BusinessDataServiceHelper.loadSingleFromCache(id, f7Parameter.getCustomPropertyValueForm(), "id,name,number, property.number");
        }

        if (member == null) {
            LOG.error(String.format("%s中【id=%s】的成员未找到", f7Parameter.getEntityNumber(), id));
            return null;
        }

        return loadMember(member, type);
    }

    /**
     * Gives the same result as of(), but sets the type before building the long number.
     */
    public SelectedMember loadMember(DynamicObject member, String type) {
        this.setId(member.getLong("id"));
        this.setName(member.getString("name"));
        this.setNumber(member.getString("number"));
        this.setType(type);
        if ("2".equals(type)) {
            this.setLongNumber(member.getString("property.number") + "!" + this.getNumber());
        }
        return this;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    /**
     * Set once the member's grid row is created, so that row can be found again.
     */
    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }
}
