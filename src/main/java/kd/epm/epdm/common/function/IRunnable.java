/*
 * Functional interface for an action with no arguments, no result and no checked exceptions.
 */
package kd.epm.epdm.common.function;

/**
 * 无参数、无返回值的任务
 */
@FunctionalInterface
public interface IRunnable {

    void run();
}
