/*
 * Preset data models keyed by a fixed id and a table number. Lookups run by id, or by table name
 * limited to the EPM_BUSINESS catalog. T_BCM_MDDATA is the only model without an edit entity, so
 * getEntity can return null.
 */
package kd.epm.epdm.common.enums;

/**
 * 预置数据模型：集成服务中的表模型（预置 id），在模型集 EPM_BUSINESS 下；entity 为其预置字段的编辑界面
 */
public enum DataModelPresetEnum {

    T_EPM_VOUCHER(1800000000000001001L, "T_EPM_VOUCHER", "epdm_dm_preset"),

    T_EPM_BALANCE(1800000000000001002L, "T_EPM_BALANCE", "epdm_dm_preset"),

    T_EPM_CASHFLOW(1800000000000001003L, "T_EPM_CASHFLOW", "epdm_dm_preset"),

    T_BCM_MDDATA(1800000000000001004L, "T_BCM_MDDATA", null);

    private final Long id;

    private final String number;

    private final String entity;

    DataModelPresetEnum(Long id, String number, String entity) {
        this.id = id;
        this.number = number;
        this.entity = entity;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getEntity() {
        return entity;
    }

    public static DataModelPresetEnum getDataModelPreset(Long id) {
        for (DataModelPresetEnum preset : values()) {
            // Long.equals compares values, so any boxed id with the same number matches; a null id
            // matches nothing and yields null.
            if (preset.id.equals(id)) {
                return preset;
            }
        }
        return null;
    }

    /** 预置模型集下与表名相同的预置模型 */
    public static DataModelPresetEnum getDataModelPreset(String tableName, String catalogNumber) {
        // Any catalog other than exactly EPM_BUSINESS, null included, yields null before any table
        // name is checked.
        if (!CataLogPresetEnum.EPM_BUSINESS.getNumber().equals(catalogNumber)) {
            return null;
        }
        for (DataModelPresetEnum preset : values()) {
            // The table name ignores case, so "t_epm_balance" finds T_EPM_BALANCE.
            if (preset.number.equalsIgnoreCase(tableName)) {
                return preset;
            }
        }
        return null;
    }
}
