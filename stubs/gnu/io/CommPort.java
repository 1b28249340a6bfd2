// Stand-in for the open port of the RXTX serial-port library (gnu.io), which doesn't run here; it
// hands on to jSerialComm.
package gnu.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CommPort {
    final com.fazecast.jSerialComm.SerialPort port;

    CommPort(com.fazecast.jSerialComm.SerialPort port) {
        this.port = port;
    }

    public final void close() {
        port.closePort();
    }

    public final InputStream getInputStream() throws IOException {
        return port.getInputStream();
    }

    public final OutputStream getOutputStream() throws IOException {
        return port.getOutputStream();
    }

    /**
     * jSerialComm can't set the input buffer size once a port is open, so this does nothing.
     */
    public final void setInputBufferSize(int size) {
    }
}
