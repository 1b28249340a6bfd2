// Stand-in for the serial-port library's open port, which can't be had; it hands on to
// jSerialComm.
package b.a;

import com.fazecast.jSerialComm.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class b_2 {
    final SerialPort port;

    b_2(SerialPort port) {
        this.port = port;
    }

    public final void a() {
        port.closePort();
    }

    public final InputStream b() throws IOException {
        return port.getInputStream();
    }

    public final OutputStream c() throws IOException {
        return port.getOutputStream();
    }

    /**
     * The input buffer size: jSerialComm can't set it once a port is open, so this does nothing.
     */
    public final void a(int size) {
    }
}
