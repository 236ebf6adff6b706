// Stand-in for the Kingdee Cosmic platform: three values together.
package kd.bos.dataentity;

public class ThreeTuple<A, B, C> {
    public final A item1;
    public final B item2;
    public final C item3;

    public ThreeTuple(A item1, B item2, C item3) {
        this.item1 = item1;
        this.item2 = item2;
        this.item3 = item3;
    }
}
