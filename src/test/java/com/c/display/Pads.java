package com.c.display;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Queue;

/**
 * Starts what the tests talk to: the pad stand-in, socat for a serial port, and a fake pad that
 * sends given bytes.
 */
final class Pads {
    static final String SERIAL = "target/padtty";

    /**
     * The pad stand-in; what it prints after its first line is queued.
     */
    static Process standIn(int port, String mode, String trace, int resolution, final Queue<String> lines)
            throws Exception {
        Process pad = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes",
                "PadStandIn", "" + port, mode, trace, "" + resolution).redirectErrorStream(true).start();
        final BufferedReader output = new BufferedReader(new InputStreamReader(pad.getInputStream()));
        output.readLine();
        Thread reader = new Thread() {
            public void run() {
                try {
                    for (String line; (line = output.readLine()) != null; ) {
                        lines.add(line);
                    }
                } catch (Exception e) {
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
        return pad;
    }

    /**
     * socat joining a pty at SERIAL to the TCP port; it lasts one open.
     */
    static Process socat(int port) throws Exception {
        new File(SERIAL).delete();
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + SERIAL + ",wait-slave,pty-interval=0.01",
                "tcp:127.0.0.1:" + port).start();
        while (!new File(SERIAL).exists()) {
            Thread.sleep(10);
        }
        return socat;
    }

    /**
     * A fake pad that sends the bytes to the one connection it accepts, a short delay after it.
     */
    static ServerSocket fake(int port, final byte[] bytes) throws Exception {
        final ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        Thread pad = new Thread() {
            public void run() {
                try {
                    Socket connection = server.accept();
                    Thread.sleep(300);
                    connection.getOutputStream().write(bytes);
                    while (connection.getInputStream().read() >= 0) {
                    }
                    connection.close();
                } catch (Exception e) {
                }
            }
        };
        pad.setDaemon(true);
        pad.start();
        return server;
    }

    /**
     * The display's strokes as "x,y x,y | x,y", read until they equal expected or 5 s have passed.
     */
    static String strokes(LcdDisplay display, String expected) throws Exception {
        String strokes = "";
        for (int wait = 0; wait < 100 && !strokes.equals(expected); wait++) {
            Thread.sleep(50);
            StringBuilder text = new StringBuilder();
            for (int stroke = 0; stroke < display.getStatus(); stroke++) {
                text.append(stroke > 0 ? " |" : "");
                for (int point = 0; point < display.getStatusAt(stroke); point++) {
                    text.append(" " + display.getPointX(stroke, point) + "," + display.getPointY(stroke, point));
                }
            }
            strokes = text.toString().trim();
        }
        return strokes;
    }
}
