// Stand-in for the RXTX serial-port library's (gnu.io) exception for a line setting the port
// refuses.
package gnu.io;

public final class UnsupportedCommOperationException extends Exception {
    UnsupportedCommOperationException(String message) {
        super(message);
    }
}
