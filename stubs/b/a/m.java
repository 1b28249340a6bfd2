// Stand-in for the serial-port library's port event, which can't be had.
package b.a;

public final class m {
    private final int type;

    m(int type) {
        this.type = type;
    }

    /**
     * The event type: 1 = data available.
     */
    public int a() {
        return type;
    }
}
