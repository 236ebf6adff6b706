/*
 * Lists the days of a month as the string values "1" to "31", with localized labels and a reverse
 * lookup.
 */
package kd.epm.epbs.common.enums.model;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * 日：1 至 31
 */
public enum DayEnum {

    D1("1"), D2("2"), D3("3"), D4("4"), D5("5"), D6("6"), D7("7"), D8("8"), D9("9"), D10("10"),
    D11("11"), D12("12"), D13("13"), D14("14"), D15("15"), D16("16"), D17("17"), D18("18"), D19("19"), D20("20"),
    D21("21"), D22("22"), D23("23"), D24("24"), D25("25"), D26("26"), D27("27"), D28("28"), D29("29"), D30("30"),
    D31("31");

    private final String value;

    DayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public MultiLangEnumBridge getBridge() {
        // Builds a new bridge on every call that formats the value into the "%s日" pattern, so D5
        // yields the text for "5日".
        return new MultiLangEnumBridge("%s日", "DayEnum_0", "epm-epbs-common", new Object[]{value});
    }

    public static DayEnum get(String value) {
        // Matches the string exactly, so "05" or " 5" return null rather than D5.
        for (DayEnum day : values()) {
            if (day.value.equals(value)) {
                return day;
            }
        }
        return null;
    }
}
