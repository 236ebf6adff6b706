package kd.epm.epbs.common.util;

/**
 * 可压缩传递的对象（如F7 回传的结果）
 */
public interface ISupportGZip {
}
