// Stand-in for the serial-port library's serial port, which can't be had; it hands on to
// jSerialComm.
package b.a;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;

import java.util.TooManyListenersException;

public final class l extends b_2 {
    private n listener;
    private volatile boolean notifyData;

    l(SerialPort port) {
        super(port);
    }

    /**
     * Registers the one listener for jSerialComm's data-available events.
     */
    public void a(n listener) throws TooManyListenersException {
        if (this.listener != null) {
            throw new TooManyListenersException();
        }
        this.listener = listener;
        port.addDataListener(new SerialPortDataListener() {
            public int getListeningEvents() {
                return SerialPort.LISTENING_EVENT_DATA_AVAILABLE;
            }

            public void serialEvent(SerialPortEvent event) {
                if (notifyData) {
                    l.this.listener.a(new m(1));
                }
            }
        });
    }

    /**
     * Says whether data-available events are passed on.
     */
    public void b(boolean enable) {
        notifyData = enable;
    }

    /**
     * Stop bits and parity use jSerialComm's numbering (1 = one stop bit, 1 = odd parity).
     */
    public void a(int baud, int dataBits, int stopBits, int parity) throws p {
        if (!port.setComPortParameters(baud, dataBits, stopBits, parity)) {
            throw new p("cannot set the line of " + port.getSystemPortPath());
        }
    }

    /**
     * The DSR line.
     */
    public boolean d() {
        return port.getDSR();
    }
}
