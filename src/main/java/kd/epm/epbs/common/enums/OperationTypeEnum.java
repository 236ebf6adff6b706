/*
 * Names the operations written to operation logs. Each constant holds a bridge to resource
 * "OperationTypeEnum_n" in epm-epbs-common, and getNameString resolves that resource in the
 * current language to meet the IOperationTypeInfo contract.
 */
package kd.epm.epbs.common.enums;

import kd.epm.epbs.common.bean.IOperationTypeInfo;

/**
 * 操作类型：操作日志中的操作名
 */
public enum OperationTypeEnum implements IOperationTypeInfo {

    /**
     * Resource ids run from OperationTypeEnum_0 to OperationTypeEnum_14 in declaration order. A
     * new constant needs its own unused id so that its text does not collide with an existing
     * entry.
     */
    ADD(new MultiLangEnumBridge("新增", "OperationTypeEnum_0", "epm-epbs-common", null)),
    UPDATE(new MultiLangEnumBridge("修改", "OperationTypeEnum_1", "epm-epbs-common", null)),
    DELETE(new MultiLangEnumBridge("删除", "OperationTypeEnum_2", "epm-epbs-common", null)),
    SAVE(new MultiLangEnumBridge("保存", "OperationTypeEnum_3", "epm-epbs-common", null)),
    QUERY(new MultiLangEnumBridge("查询", "OperationTypeEnum_4", "epm-epbs-common", null)),
    LOOKUP(new MultiLangEnumBridge("查看", "OperationTypeEnum_5", "epm-epbs-common", null)),
    COPY(new MultiLangEnumBridge("复制", "OperationTypeEnum_6", "epm-epbs-common", null)),
    ENABLE(new MultiLangEnumBridge("启用", "OperationTypeEnum_7", "epm-epbs-common", null)),
    DISABLE(new MultiLangEnumBridge("禁用", "OperationTypeEnum_8", "epm-epbs-common", null)),
    IMPORT(new MultiLangEnumBridge("导入", "OperationTypeEnum_9", "epm-epbs-common", null)),
    EXPORT(new MultiLangEnumBridge("导出", "OperationTypeEnum_10", "epm-epbs-common", null)),
    VALIDATE(new MultiLangEnumBridge("验证", "OperationTypeEnum_11", "epm-epbs-common", null)),
    SHOWLOG(new MultiLangEnumBridge("查看日志", "OperationTypeEnum_12", "epm-epbs-common", null)),
    BACK_EDIT(new MultiLangEnumBridge("返回修改", "OperationTypeEnum_13", "epm-epbs-common", null)),
    EXIT(new MultiLangEnumBridge("退出", "OperationTypeEnum_14", "epm-epbs-common", null));

    private final MultiLangEnumBridge name;

    OperationTypeEnum(MultiLangEnumBridge name) {
        this.name = name;
    }

    /**
     * Returns the bridge rather than text, so callers can defer the lookup or read the resource
     * id.
     */
    public MultiLangEnumBridge getName() {
        return name;
    }

    @Override
    public String getNameString() {
        // Resolves the text on each call, so it reflects the caller's language at that moment.
        return name.loadKDString();
    }
}
