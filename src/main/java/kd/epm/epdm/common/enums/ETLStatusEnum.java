package kd.epm.epdm.common.enums;

/**
 * 采集任务状态
 */
public enum ETLStatusEnum {

    Draft("A"), ToBeDeployed("B"), Deployed("C"), Running("D");

    private final String number;

    ETLStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
