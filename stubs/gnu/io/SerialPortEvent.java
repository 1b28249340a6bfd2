// Stand-in for the port event of the RXTX serial-port library (gnu.io), which doesn't run here.
package gnu.io;

public final class SerialPortEvent {
    public static final int DATA_AVAILABLE = 1;

    private final int type;

    SerialPortEvent(int type) {
        this.type = type;
    }

    public int getEventType() {
        return type;
    }
}
