// Stand-in for the Kingdee Cosmic platform: takes one value.
package kd.bos.dataentity;

@FunctionalInterface
public interface Consumer<T> {
    void accept(T t);
}
