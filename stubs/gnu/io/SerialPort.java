// Stand-in for the serial port of the RXTX serial-port library (gnu.io), which doesn't run here; it
// hands on to jSerialComm.
package gnu.io;

import com.fazecast.jSerialComm.SerialPortDataListener;

import java.util.TooManyListenersException;

public final class SerialPort extends CommPort {
    private SerialPortEventListener listener;
    private volatile boolean notifyData;

    SerialPort(com.fazecast.jSerialComm.SerialPort port) {
        super(port);
    }

    /**
     * Registers the one listener for jSerialComm's data-available events.
     */
    public void addEventListener(SerialPortEventListener listener) throws TooManyListenersException {
        if (this.listener != null) {
            throw new TooManyListenersException();
        }
        this.listener = listener;
        port.addDataListener(new SerialPortDataListener() {
            public int getListeningEvents() {
                return com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_DATA_AVAILABLE;
            }

            public void serialEvent(com.fazecast.jSerialComm.SerialPortEvent event) {
                if (notifyData) {
                    SerialPort.this.listener.serialEvent(new SerialPortEvent(SerialPortEvent.DATA_AVAILABLE));
                }
            }
        });
    }

    public void notifyOnDataAvailable(boolean enable) {
        notifyData = enable;
    }

    /**
     * Stop bits and parity are numbered as in jSerialComm (1 = one stop bit, 1 = odd parity).
     */
    public void setSerialPortParams(int baud, int dataBits, int stopBits, int parity)
            throws UnsupportedCommOperationException {
        if (!port.setComPortParameters(baud, dataBits, stopBits, parity)) {
            throw new UnsupportedCommOperationException("cannot set the line of " + port.getSystemPortPath());
        }
    }

    public boolean isDSR() {
        return port.getDSR();
    }
}
