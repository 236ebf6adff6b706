/*
 * Operation type whose name is a plain string.
 */
package kd.epm.epbs.common.bean;

/**
 * 操作类型：操作编码与操作名称（无名称时用编码）
 */
public class OpCodeInfo implements IOperationTypeInfo {

    private final String opCode;

    private final String opName;

    public OpCodeInfo(String opCode, String opName) {
        this.opCode = opCode;
        this.opName = opName;
    }

    @Override
    public String getNameString() {
        // A null or empty name falls back to the code, e.g. ("save", "") yields "save".
        return opName == null || opName.isEmpty() ? opCode : opName;
    }
}
