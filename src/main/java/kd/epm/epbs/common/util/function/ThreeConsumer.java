/*
 * A functional interface whose single method takes three arguments and returns nothing.
 */
package kd.epm.epbs.common.util.function;

/**
 * 接收三个参数的消费者
 */
@FunctionalInterface
public interface ThreeConsumer<A, B, C> {

    void accept(A a, B b, C c);
}
