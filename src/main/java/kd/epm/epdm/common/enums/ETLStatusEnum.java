/*
 * Collection-task status codes A to D with Chinese captions. The three lookups by code differ only
 * in what they give for an unknown code: false, the code itself, or null.
 */
package kd.epm.epdm.common.enums;

/**
 * 采集任务状态
 */
public enum ETLStatusEnum {

    Draft("A", "草稿"), ToBeDeployed("B", "待部署"), Deployed("C", "已部署"), Running("D", "运行中");

    private final String number;
    private final String name;

    ETLStatusEnum(String number, String name) {
        this.number = number;
        this.name = name;
    }

    /** 是否为任务状态的编码 */
    public static boolean numberExists(String number) {
        for (ETLStatusEnum status : values()) {
            if (status.number.equals(number)) {
                return true;
            }
        }
        return false;
    }

    /** 状态编码的名称，未知编码为编码本身 */
    public static String getName(String number) {
        // For "Z" this returns "Z", and for null it returns null.
        for (ETLStatusEnum status : values()) {
            if (status.number.equals(number)) {
                return status.name;
            }
        }
        return number;
    }

    /** 编码对应的状态，未知编码为 null */
    public static ETLStatusEnum getByNumber(String number) {
        for (ETLStatusEnum status : values()) {
            if (status.number.equals(number)) {
                return status;
            }
        }
        return null;
    }

    /**
     * Returns the Chinese caption, such as "草稿", not the constant name Draft that name() gives.
     */
    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }
}
