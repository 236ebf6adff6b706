/*
 * Encodes a year offset from the fiscal year as "-1", "0" or "1", each with a localized name, and
 * turns a stored offset back into a constant.
 */
package kd.epm.epbs.common.enums.model;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * 期间的年：相对于财年的偏移（上年、本年、次年）
 */
public enum PeriodYearEnum {

    LAST("-1", new MultiLangEnumBridge("上年", "PeriodYearEnum_0", "epm-epbs-common", null)),
    CURRENT("0", new MultiLangEnumBridge("本年", "PeriodYearEnum_1", "epm-epbs-common", null)),
    NEXT("1", new MultiLangEnumBridge("次年", "PeriodYearEnum_2", "epm-epbs-common", null));

    private final String value;

    private final MultiLangEnumBridge name;

    PeriodYearEnum(String value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public MultiLangEnumBridge getName() {
        return name;
    }

    /**
     * Matches on the string, so "+1" or "01" return null instead of NEXT.
     */
    public static PeriodYearEnum get(String value) {
        for (PeriodYearEnum year : values()) {
            if (year.value.equals(value)) {
                return year;
            }
        }
        return null;
    }
}
