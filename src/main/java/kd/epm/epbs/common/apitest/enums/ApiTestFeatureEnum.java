/*
 * Feature groups that key the map of scanned API classes; each constant carries a multilingual
 * label bridge for its display text.
 */
package kd.epm.epbs.common.apitest.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * 接口测试的功能分类
 */
public enum ApiTestFeatureEnum {

    PARAM_SETTING(new MultiLangEnumBridge("参数设置", "ApiTestFeatureEnum_1", "epm-epbs-common"));

    private final MultiLangEnumBridge bridge;

    ApiTestFeatureEnum(MultiLangEnumBridge bridge) {
        this.bridge = bridge;
    }

    public MultiLangEnumBridge getBridge() {
        return bridge;
    }
}
