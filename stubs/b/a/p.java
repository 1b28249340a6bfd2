// Stand-in for the serial-port library's checked port exception, which can't be had.
package b.a;

public final class p extends Exception {
    p(String message) {
        super(message);
    }
}
