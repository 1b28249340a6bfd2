// Stand-in for the serial-port library's port identifier, which can't be had; it hands on to
// jSerialComm.
package b.a;

import com.fazecast.jSerialComm.SerialPort;

public final class c {
    private final SerialPort port;

    private c(SerialPort port) {
        this.port = port;
    }

    /**
     * Names the port; jSerialComm's SerialPortInvalidPortException says when it can't.
     */
    public static c a(String portName) {
        return new c(SerialPort.getCommPort(portName));
    }

    /**
     * Opens the port. jSerialComm opens at once and keeps no owner, so both arguments go unused.
     */
    public l a(String owner, int timeoutMs) throws p {
        if (!port.openPort()) {
            throw new p("cannot open " + port.getSystemPortPath());
        }
        return new l(port);
    }
}
