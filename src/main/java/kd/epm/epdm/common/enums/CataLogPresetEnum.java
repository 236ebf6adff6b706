/*
 * Preset catalog numbers: the EPM root, whose number comes from EPDMCatalogConstant, and the
 * EPM_BUSINESS catalog.
 */
package kd.epm.epdm.common.enums;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.epm.epdm.common.constant.EPDMCatalogConstant;

/**
 * 预置模型集
 */
public enum CataLogPresetEnum {

    EPM_ROOT(EPDMCatalogConstant.EPM_ROOT_CATALOG_NUMBER),

    /** 预置数据模型（凭证、余额、现金流等）所在的模型集 */
    EPM_BUSINESS("EPM_BUSINESS");

    private final String number;

    CataLogPresetEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Returns a new list in declaration order, with the root number first and then "EPM_BUSINESS".
     */
    public static List<String> allNumbers() {
        return Arrays.stream(values()).map(CataLogPresetEnum::getNumber).collect(Collectors.toList());
    }
}
