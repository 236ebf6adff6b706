/*
 * Runs a callback inside a platform transaction. On a runtime exception it marks the transaction
 * for rollback and rethrows.
 */
package kd.epm.epbs.common.util;

import java.util.function.Consumer;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

/**
 * 事务：在事务中执行，异常时回滚并抛出
 */
public class TXUtils {

    public static void required(Consumer<TXHandle> action) {
        // This joins an existing transaction or starts one under the name "epbs".
        execute(TX.required("epbs"), action);
    }

    public static void requiresNew(String name, Consumer<TXHandle> action) {
        execute(TX.requiresNew(name), action);
    }

    private static void execute(TXHandle tx, Consumer<TXHandle> action) {
        // try-with-resources closes the handle after the action, whether it succeeded or failed.
        try (TXHandle handle = tx) {
            try {
                action.accept(handle);
            } catch (RuntimeException e) {
                // The rollback mark is set before the handle closes, so the closing step rolls
                // back instead of committing.
                handle.markRollback();
                throw e;
            }
        }
    }
}
