// Stand-in for the Kingdee Cosmic platform: an open transaction; closing it commits unless it was marked for rollback.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    public void markRollback() {
        TX.markRollback();
    }

    @Override
    public void close() {
        TX.end();
    }
}
