/*
 * Lists EPM applications by application number with a localized description, and groups them: the
 * six constants in EB_APPS form the budget family, which getApps returns as one group.
 */
package kd.epm.epbs.common.enums;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/**
 * EPM应用
 */
public enum AppTypeEnum {

    EPBS("epbs", "EPM基础服务"),
    EPDM("epdm", "EPM数据集成"),
    EB("eb", "企业绩效管理"),
    BG("bg", "预算"),
    BGM("bgm", "预算管理"),
    BGMD("bgmd", "预算模型"),
    BGC("bgc", "预算控制"),
    BGRP("bgrp", "预算报表"),
    CM("bcm", "合并报表"),
    FAR("far", "财务分析报告"),
    RPT("rpt", "报表"),
    DI("di", "数据集成");

    /**
     * Fixed-size list handed to every caller of getApps; Arrays.asList rejects add and remove.
     */
    private static final List<AppTypeEnum> EB_APPS = Arrays.asList(EB, BG, BGM, BGMD, BGC, BGRP);

    private final String appNum;

    private final String desc;

    AppTypeEnum(String appNum, String desc) {
        this.appNum = appNum;
        this.desc = desc;
    }

    public String getDesc() {
        // The Chinese desc is the fallback text; the resource key is AppTypeEnum_ followed by the
        // constant name, e.g. AppTypeEnum_CM.
        return ResManager.loadKDString(desc, "AppTypeEnum_" + name(), "epm-epbs-common");
    }

    public kd.bos.dataentity.entity.LocaleString getDescWithLocale() {
        return new kd.bos.dataentity.entity.LocaleString(getDesc());
    }

    public static AppTypeEnum getEnumByAppnum(String appNum) {
        // Linear match on appNum that returns null for unknown numbers; CM is found by "bcm", not
        // by its constant name.
        return Arrays.stream(values()).filter(a -> a.appNum.equals(appNum)).findFirst().orElse(null);
    }

    public String getAppNum() {
        return appNum;
    }

    /** 应用id：应用以编码为id */
    public String getAppId() {
        return appNum;
    }

    /** 应用所属的一组应用：预算类应用为全部预算应用，其他为应用自身；EPBS（或未知应用）为全部应用 */
    public static List<AppTypeEnum> getApps(String appNum) {
        if (isEbApp(appNum)) {
            return EB_APPS;
        }
        AppTypeEnum app = getEnumByAppnum(appNum);
        // Example: "bg" gives the six budget apps, "far" gives [FAR], and "epbs" or an unknown
        // number gives every constant.
        return app == null || app == EPBS ? Arrays.asList(values()) : Collections.singletonList(app);
    }

    public static boolean isEbApp(String appNum) {
        return EB_APPS.stream().anyMatch(a -> a.appNum.equals(appNum));
    }

    public static boolean isFarApp(String appNum) {
        return FAR.appNum.equals(appNum);
    }

    public static boolean isCMApp(String appNum) {
        return CM.appNum.equals(appNum);
    }
}
