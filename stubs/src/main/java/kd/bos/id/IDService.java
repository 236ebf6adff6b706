// Stand-in for the Kingdee Cosmic platform: the id service, the same sequence as ID.
package kd.bos.id;

public class IDService {
    private static final IDService INSTANCE = new IDService();

    public static IDService get() {
        return INSTANCE;
    }

    public long genLongId() {
        return ID.genLongId();
    }
}
