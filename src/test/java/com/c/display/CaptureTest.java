/*
 * Runs the display against a pad process on a loopback port and checks what it captures: one test
 * per transport name, plus regions, windows, reset, painting and writes to the pad. capture starts
 * the pad with the trace, opens the display by setting state 1, then polls the strokes for up to 5
 * s until they match. The @After step closes the display before ending the processes. Tests share
 * fixed ports, so no two of them can run at the same time.
 */
package com.c.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.management.OperatingSystemMXBean;

import java.awt.image.BufferedImage;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class CaptureTest {
    static final String TRACE = "stubs/trace.txt";
    /**
     * Each stroke ends with its last point twice, and the expected text is compared whole, " | "
     * separators included.
     */
    static final String STROKE_1 = "200,150 210,150 230,150 260,150 290,150 310,150 320,150 320,150";
    static final String STROKE_2 = "600,350 600,360 600,380 600,410 600,440 600,460 600,470 600,470";

    private final LcdDisplay display = new LcdDisplay();
    private Process pad;
    private Process socat;

    @After
    public void stop() throws Exception {
        display.setState(0);
        if (pad != null) {
            pad.destroy();
            // Waiting for the process to end frees its port before a later test starts a pad on
            // the same one.
            pad.waitFor();
        }
        if (socat != null) {
            socat.destroy();
        }
    }

    private void capture(String mode, int port, String portName, String expected) throws Exception {
        pad = Pads.standIn(port, mode, TRACE, 0, new LinkedBlockingQueue<String>());
        display.setModelName(portName);
        display.setState(1);
        assertEquals(1, display.getState());
        // Pads.strokes returns what it last read, so after a timeout the failure message shows the
        // strokes that were actually captured.
        assertEquals(expected, Pads.strokes(display, expected));
    }

    private void captureAndClose(String mode, int port, String portName) throws Exception {
        capture(mode, port, portName, STROKE_1 + " | " + STROKE_2);
        display.setState(0);
        assertEquals(0, display.getState());
    }

    @Test
    public void capturesOverNet() throws Exception {
        // The NET name gives only the host, while the pad listens on 47289.
        captureAndClose("net", 47289, "NET:localhost");
    }

    @Test
    public void capturesOverSerial() throws Exception {
        // With wait-slave, socat connects to the TCP port only once the display opens the pty, and
        // by then capture has started the pad.
        socat = Pads.socat(47291);
        captureAndClose("bytes", 47291, Pads.SERIAL);
    }

    @Test
    public void capturesOverUsb() throws Exception {
        captureAndClose("usb", 47290, "USB:47290");
    }

    @Test
    public void capturesOverHid() throws Exception {
        // HID reads the 5-byte packets of bytes mode, on the same port as the USB test.
        captureAndClose("bytes", 47290, "HID:47290");
    }

    @Test
    public void writesToThePadOverUsb() throws Exception {
        LinkedBlockingQueue<String> received = new LinkedBlockingQueue<String>();
        pad = Pads.standIn(47290, "usb", "/dev/null", 0, received);
        display.setModelName("USB:47290");
        display.setState(1);
        display.setPowerMode(1);
        // the probe byte, then the command for rotation 2, in one burst or two
        String got = received.poll(5, TimeUnit.SECONDS);
        if ("11".equals(got)) {
            got += " " + received.poll(5, TimeUnit.SECONDS);
        }
        assertEquals("11 14", got);
    }

    @Test
    public void aNetPadThatHangsUpLeavesTheReaderIdle() throws Exception {
        ServerSocket server = new ServerSocket(47289, 1, InetAddress.getLoopbackAddress());
        display.setModelName("NET:localhost");
        display.setState(1);
        // The server accepts one connection and closes it at once. Closing the server too means
        // any reconnect is refused.
        server.accept().close();
        server.close();
        OperatingSystemMXBean system = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        Thread.sleep(300);
        // CPU time is in nanoseconds and covers the whole process, so the test allows at most half
        // a second of CPU over one second of sleep. A reader retrying in a tight loop would exceed
        // that.
        long before = system.getProcessCpuTime();
        Thread.sleep(1000);
        assertTrue(system.getProcessCpuTime() - before < 500000000L);
    }

    @Test
    public void resetClearsTheSignature() throws Exception {
        capture("net", 47289, "NET:localhost", STROKE_1 + " | " + STROKE_2);
        display.reset();
        // getStatus is the stroke count that Pads.strokes loops over.
        assertEquals(0, display.getStatus());
    }

    @Test
    public void regionDropsPointsOutsideAndEndsStrokesThatLeave() throws Exception {
        // LCD pixels 0..120 by 0..21 are logical 200..1100 by 250..422 on this model
        display.sendRegion(0, 0, 0, 120, 21);
        // Stroke 1 lies at y 150, above logical 250, so none of it is expected; of stroke 2, only
        // the first two points are.
        capture("net", 47289, "NET:localhost", "600,350 600,360");
    }

    @Test
    public void windowCountsThePointsInside() throws Exception {
        // LCD pixels 50..60 across are logical 575..650: the second stroke only
        display.sendWindow(3, 0, 50, 0, 10, 128);
        capture("net", 47289, "NET:localhost", STROKE_1 + " | " + STROKE_2);
        // Eight is all of STROKE_2, every point at x 600 inside 575..650. Id 4 was never set.
        assertEquals(8, display.readSignal(3));
        assertEquals(0, display.readSignal(4));
    }

    @Test
    public void paintShowsInkWhereTheStrokesAre() throws Exception {
        capture("net", 47289, "NET:localhost", STROKE_1 + " | " + STROKE_2);
        BufferedImage image = new BufferedImage(200, 60, BufferedImage.TYPE_INT_RGB);
        display.setSize(200, 60);
        display.paint(image.getGraphics());
        // A new TYPE_INT_RGB image is all black, so only the white pixel at 100,30 shows the
        // background was filled.
        assertEquals(0x000000, image.getRGB(25, 15) & 0xFFFFFF);
        assertEquals(0x000000, image.getRGB(60, 40) & 0xFFFFFF);
        assertEquals(0xFFFFFF, image.getRGB(100, 30) & 0xFFFFFF);
    }
}
