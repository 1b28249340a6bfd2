// Stand-in for the RXTX serial-port library's (gnu.io) exception for a port that can't be opened.
package gnu.io;

public final class PortInUseException extends Exception {
    PortInUseException(String message) {
        super(message);
    }
}
