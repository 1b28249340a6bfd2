// Stand-in for the signature pad, which can't be had here: a TCP server on 127.0.0.1 that sends a
// pen trace to each connection it accepts, in the encoding of one transport, and prints what the
// host sends as hex lines.
//
//   java -cp target/classes PadStandIn PORT MODE TRACE [RESOLUTION]
//
// MODE is bytes (the 5-byte packets of the serial and HID transports), usb (8-byte reports) or
// net (8-byte reports behind four zero bytes). TRACE has one "x y" point a line in the pad's raw
// units; a blank line lifts the pen. RESOLUTION is the model's, 0 (default) or 1, for bytes mode.
// In bytes mode the pad also answers the host: when the line goes quiet, it answers what came
// since its last answer with the low byte of its sum, and it drops probe bytes 17 ahead of it.

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

public final class PadStandIn extends Thread {
    private static final int SEND_DELAY_MS = 300;
    private static final int QUIET_MS = 5;
    private static final int PROBE = 17;

    private final OutputStream output;
    private final byte[] trace;

    private PadStandIn(OutputStream output, byte[] trace) {
        this.output = output;
        this.trace = trace;
        setDaemon(true);
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        int resolution = args.length > 3 ? Integer.parseInt(args[3]) : 0;
        byte[] trace = encodeTrace(args[2], args[1], resolution);
        ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        System.out.println("pad listening on 127.0.0.1:" + port);
        while (true) {
            Socket connection = server.accept();
            OutputStream output = connection.getOutputStream();
            new PadStandIn(output, trace).start();
            listen(connection, output, args[1].equals("bytes"));
        }
    }

    /**
     * Sends the trace a short delay after the connection was accepted.
     */
    public void run() {
        try {
            sleep(SEND_DELAY_MS);
            synchronized (output) {
                output.write(trace);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads until the host closes; each quiet gap ends a burst, which is printed and, in bytes
     * mode, answered.
     */
    private static void listen(Socket connection, OutputStream output, boolean answer) {
        ByteArrayOutputStream burst = new ByteArrayOutputStream();
        byte[] chunk = new byte[65536];
        try {
            InputStream input = connection.getInputStream();
            connection.setSoTimeout(QUIET_MS);
            while (true) {
                try {
                    int count = input.read(chunk);
                    if (count < 0) {
                        break;
                    }
                    burst.write(chunk, 0, count);
                } catch (SocketTimeoutException quiet) {
                    if (burst.size() > 0) {
                        byte[] received = burst.toByteArray();
                        burst.reset();
                        StringBuilder line = new StringBuilder();
                        for (int i = 0; i < received.length; i++) {
                            line.append(String.format("%02x ", received[i] & 0xFF));
                        }
                        System.out.println(line.toString().trim());
                        // probe bytes ahead of what came are dropped, not summed
                        int start = 0;
                        while (start < received.length && received[start] == PROBE) {
                            start++;
                        }
                        int sum = 0;
                        for (int i = start; i < received.length; i++) {
                            sum += received[i];
                        }
                        if (answer && start < received.length) {
                            synchronized (output) {
                                output.write(sum & 0xFF);
                            }
                        }
                    }
                }
            }
            connection.close();
        } catch (IOException e) {
        }
    }

    /**
     * Each stroke is sent as one point in range, its touching points, and one point in range where
     * the pen lifts; a point with no flags follows the last stroke.
     */
    private static byte[] encodeTrace(String path, String mode, int resolution) throws IOException {
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        BufferedReader reader = new BufferedReader(new FileReader(path));
        int[] last = null;
        int[] point = null;
        String line;
        do {
            line = reader.readLine();
            if (line != null && line.trim().length() > 0) {
                String[] fields = line.trim().split("\\s+");
                point = new int[] {Integer.parseInt(fields[0]), Integer.parseInt(fields[1])};
                if (last == null) {
                    encodePoint(encoded, point, true, false, mode, resolution);
                }
                encodePoint(encoded, point, true, true, mode, resolution);
                last = point;
            } else if (last != null) {
                encodePoint(encoded, last, true, false, mode, resolution);
                last = null;
            }
        } while (line != null);
        reader.close();
        if (point != null) {
            encodePoint(encoded, point, false, false, mode, resolution);
        }
        return encoded.toByteArray();
    }

    private static void encodePoint(ByteArrayOutputStream out, int[] point, boolean inRange,
            boolean touching, String mode, int resolution) {
        int x = point[0];
        int y = point[1];
        if (mode.equals("bytes") && resolution == 0) {
            out.write(0x80 | (inRange ? 0x40 : 0) | (touching ? 0x01 : 0));
            out.write(x & 0x7F);
            out.write(x >> 7 & 0x1F);
            out.write(y & 0x7F);
            out.write(y >> 7 & 0x1F);
        } else if (mode.equals("bytes")) {
            out.write((inRange ? 0x04 : 0) | (touching ? 0x01 : 0));
            out.write(0x40 | x & 0x3F);
            out.write(0x40 | x >> 6 & 0x3F);
            out.write(0x40 | y & 0x3F);
            out.write(0x40 | y >> 6 & 0x3F);
        } else {
            // usb: flags, then the three coordinate bytes; net: the same behind four zero bytes
            byte[] report = new byte[8];
            int at = mode.equals("net") ? 4 : 0;
            report[at] = (byte) ((touching ? 0x08 : 0) | (inRange ? 0x04 : 0));
            report[at + 1] = (byte) (x >> 4);
            report[at + 2] = (byte) ((x & 0x0F) << 4 | y >> 8 & 0x0F);
            report[at + 3] = (byte) y;
            out.write(report, 0, 8);
        }
    }
}
