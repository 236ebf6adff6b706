/*
 * Supplies the operation name that is written to logs for an operation type.
 */
package kd.epm.epbs.common.bean;

/**
 * 操作类型（日志中的操作名）
 */
public interface IOperationTypeInfo {

    String getNameString();
}
