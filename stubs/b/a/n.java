// Stand-in for the serial-port library's port event listener, which can't be had.
package b.a;

public interface n {
    void a(m event);
}
