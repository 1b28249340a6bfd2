// Stand-in for the port identifier of the RXTX serial-port library (gnu.io), which doesn't run
// here; it hands on to jSerialComm.
package gnu.io;

public final class CommPortIdentifier {
    private final com.fazecast.jSerialComm.SerialPort port;

    private CommPortIdentifier(com.fazecast.jSerialComm.SerialPort port) {
        this.port = port;
    }

    /**
     * Names the port; jSerialComm's SerialPortInvalidPortException says when it can't.
     */
    public static CommPortIdentifier getPortIdentifier(String portName) {
        return new CommPortIdentifier(com.fazecast.jSerialComm.SerialPort.getCommPort(portName));
    }

    /**
     * Opens the port. jSerialComm opens at once and keeps no owner, so both arguments go unused.
     */
    public CommPort open(String owner, int timeoutMs) throws PortInUseException {
        if (!port.openPort()) {
            throw new PortInUseException("cannot open " + port.getSystemPortPath());
        }
        return new SerialPort(port);
    }
}
