/*
 * Operation type whose name is a multi-language resource, turned into text through loadKDString
 * each time getNameString is called.
 */
package kd.epm.epbs.common.bean;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * 操作类型：操作编码与多语言名称
 */
public class OperationTypeInfo implements IOperationTypeInfo {

    private final String opCode;

    private final MultiLangEnumBridge opName;

    public OperationTypeInfo(String opCode, MultiLangEnumBridge opName) {
        this.opCode = opCode;
        this.opName = opName;
    }

    @Override
    public String getNameString() {
        // Without a name resource, the operation code itself serves as the name.
        return opName == null ? opCode : opName.loadKDString();
    }
}
