package kd.epm.epdm.common.enums;

/**
 * 预置字段引用的对象类型及其实体
 */
public enum DataModelRefTypeEnum {

    /**
     * Each constant carries the entity that objects of its type are read from.
     */
    Entityobject("bos_entityobject"),

    Assistantdata("bos_assistantdata_detail"),

    Datamodel("epdm_dm"),

    Enum("epdm_dm_ref_enum");

    private final String entity;

    DataModelRefTypeEnum(String entity) {
        this.entity = entity;
    }

    public String getEntity() {
        return entity;
    }
}
