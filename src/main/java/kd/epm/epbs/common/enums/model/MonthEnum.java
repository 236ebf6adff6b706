/*
 * Lists months as the string values "1" to "12", each with a localized "%s月" label and an
 * exact-match lookup.
 */
package kd.epm.epbs.common.enums.model;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * 月：1 至 12
 */
public enum MonthEnum {

    M1("1"), M2("2"), M3("3"), M4("4"), M5("5"), M6("6"), M7("7"), M8("8"), M9("9"), M10("10"), M11("11"), M12("12");

    private final String value;

    MonthEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public MultiLangEnumBridge getBridge() {
        // Creates a new bridge on each call, so M3 formats to the text for "3月".
        return new MultiLangEnumBridge("%s月", "MonthEnum_0", "epm-epbs-common", new Object[]{value});
    }

    public static MonthEnum get(String value) {
        // "03" does not match M3 and returns null.
        for (MonthEnum month : values()) {
            if (month.value.equals(value)) {
                return month;
            }
        }
        return null;
    }
}
