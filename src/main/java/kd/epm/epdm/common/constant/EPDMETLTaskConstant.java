/*
 * Holds the fixed field mappings for the preset target models, built once in a static block and
 * exposed read-only: the outer map and every inner map are unmodifiable views.
 */
package kd.epm.epdm.common.constant;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.epdm.common.enums.DataModelPresetEnum;

/**
 * 采集任务（epdm_etl_task）常量
 */
public class EPDMETLTaskConstant {

    /**
     * 预置目标模型的固定映射：模型 id -> (目标字段 -> 固定值)。这些字段不在向导中显示，保存时按固定值映射：
     * fcollecttask 为采集任务编码，fsourcesystem 为来源连接的编码
     */
    public static final Map<Long, Map<String, Object>> PRESET_DM_FIX_MAPPING;

    static {
        Map<String, Object> collect = new LinkedHashMap<>();
        collect.put("fcollecttask", "");
        collect.put("fsourcesystem", "");
        Map<Long, Map<String, Object>> map = new HashMap<>();
        // One inner map instance backs the voucher, balance and cash-flow entries. The three
        // preset models therefore share the same two fixed fields, kept in insertion order by the
        // LinkedHashMap.
        map.put(DataModelPresetEnum.T_EPM_VOUCHER.getId(), Collections.unmodifiableMap(collect));
        map.put(DataModelPresetEnum.T_EPM_BALANCE.getId(), Collections.unmodifiableMap(collect));
        map.put(DataModelPresetEnum.T_EPM_CASHFLOW.getId(), Collections.unmodifiableMap(collect));
        PRESET_DM_FIX_MAPPING = Collections.unmodifiableMap(map);
    }
}
