package kd.epm.epbs.common.enums;

import java.util.Arrays;
import java.util.List;

/**
 * EPM应用
 */
public enum AppTypeEnum {

    EPBS("epbs"),
    EPDM("epdm"),
    EB("eb"),
    BG("bg"),
    BGM("bgm"),
    BGMD("bgmd"),
    BGC("bgc"),
    BGRP("bgrp"),
    CM("bcm"),
    FAR("far"),
    RPT("rpt"),
    DI("di");

    private static final List<AppTypeEnum> EB_APPS = Arrays.asList(EB, BG, BGM, BGMD, BGC, BGRP);

    private final String appNum;

    AppTypeEnum(String appNum) {
        this.appNum = appNum;
    }

    public String getAppNum() {
        return appNum;
    }

    public static boolean isEbApp(String appNum) {
        return EB_APPS.stream().anyMatch(a -> a.appNum.equals(appNum));
    }

    public static boolean isCMApp(String appNum) {
        return CM.appNum.equals(appNum);
    }
}
