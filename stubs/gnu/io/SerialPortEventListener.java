// Stand-in for the port event listener of the RXTX serial-port library (gnu.io), which doesn't run
// here.
package gnu.io;

public interface SerialPortEventListener {
    void serialEvent(SerialPortEvent event);
}
