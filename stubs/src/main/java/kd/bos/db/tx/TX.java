// Stand-in for the Kingdee Cosmic platform: transactions on the stand-in's one database connection; an inner one joins the open one.
package kd.bos.db.tx;

import java.sql.SQLException;

import kd.bos.standin.Database;

public class TX {
    private static int depth;
    private static boolean rollback;

    public static TXHandle required() {
        return begin();
    }

    public static TXHandle required(String name) {
        return begin();
    }

    /**
     * This stub joins any open transaction and commits or rolls back only with the outermost one,
     * unlike Kingdee Cosmic, where requiresNew suspends the open transaction and runs its own
     * independent one.
     */
    public static TXHandle requiresNew(String name) {
        return begin();
    }

    private static synchronized TXHandle begin() {
        try {
            if (depth++ == 0) {
                rollback = false;
                Database.connection().setAutoCommit(false);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return new TXHandle();
    }

    static synchronized void markRollback() {
        rollback = true;
    }

    static synchronized void end() {
        if (--depth > 0) {
            return;
        }
        try {
            if (rollback) {
                Database.connection().rollback();
            } else {
                Database.connection().commit();
            }
            Database.connection().setAutoCommit(true);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
