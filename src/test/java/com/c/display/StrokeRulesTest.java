/*
 * Feeds the display hand-made pad bytes through Pads.fake and checks which points become strokes.
 * One test covers NET reports and the start and end of strokes; two cover bad-packet filtering in
 * the serial and HID parsers. Every good point in the parser tests is raw 1000,650, which the
 * expected text shows as 600,300.
 */
package com.c.display;

import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;

public class StrokeRulesTest {
    private static final int IN_RANGE = 0x04;
    /**
     * 0x0C is 0x08 for touching plus 0x04 for in range, the flag bits the pad's reports use.
     */
    private static final int TOUCHING = 0x0C;
    private static final String SIX_AT_P = "600,300 600,300 600,300 600,300 600,300 600,300";

    private final LcdDisplay display = new LcdDisplay();
    private ServerSocket pad;
    private Process socat;

    @After
    public void stop() throws Exception {
        display.setState(0);
        // Closing the fake pad's server socket releases the port for the next test.
        pad.close();
        if (socat != null) {
            socat.destroy();
        }
    }

    /**
     * NET reports of raw points {x, y, flags}.
     */
    private static byte[] reports(int[][] points) {
        // Bytes 0..3 stay zero. The 12-bit x fills byte 5 and the high nibble of byte 6, and y
        // fills the low nibble of byte 6 and byte 7. For 1000,650 that gives 62, 0x82, 0x8A.
        byte[] bytes = new byte[8 * points.length];
        for (int i = 0; i < points.length; i++) {
            int x = points[i][0];
            int y = points[i][1];
            bytes[8 * i + 4] = (byte) points[i][2];
            bytes[8 * i + 5] = (byte) (x >> 4);
            bytes[8 * i + 6] = (byte) ((x & 0x0F) << 4 | y >> 8);
            bytes[8 * i + 7] = (byte) y;
        }
        return bytes;
    }

    private String capture(String model, String portName, String expected) throws Exception {
        display.setModel(model);
        display.setModelName(portName);
        display.setState(1);
        return Pads.strokes(display, expected);
    }

    @Test
    public void strokeStartsOnContactWithTheLastPointsInRange() throws Exception {
        // a hover with no contact, then six points in range of which the last four are kept
        pad = Pads.fake(47289, reports(new int[][] {
            {1000, 650, IN_RANGE}, {1010, 650, IN_RANGE}, {1010, 650, 0},
            {1100, 650, IN_RANGE}, {1110, 650, IN_RANGE}, {1120, 650, IN_RANGE}, {1130, 650, IN_RANGE},
            {1140, 650, IN_RANGE}, {1150, 650, IN_RANGE},
            {1200, 650, TOUCHING}, {1200, 650, 0}, {1200, 650, 0}}));
        // a window of four: the lift fills it, so the stroke ends on the last point
        String expected = "720,300 722,300 727,300 735,300 755,300 772,300 787,300 800,300 800,300";
        assertEquals(expected, capture("SignatureGem1X5", "NET:localhost", expected));
    }

    @Test
    public void serialParserDropsBadPacketsAtResolution0() throws Exception {
        // At resolution 0, x is the low byte plus 128 times the next: 0x68 + 7 * 128 = 1000, and
        // 0x0A + 5 * 128 = 650. 0xC1 is in range and touching, 0xC0 in range only, 0x80 no flags.
        pad = Pads.fake(47291, new byte[] {
            (byte) 0xC0, 0x68, 0x07, 0x0A, 0x05, (byte) 0xC1, 0x68, 0x07, 0x0A, 0x05,
            // a coordinate past its 5-bit field, then every field at its maximum
            (byte) 0xC1, 0x68, 0x6A, 0x0A, 0x05, (byte) 0xC1, 0x7F, 0x1F, 0x7F, 0x1F,
            (byte) 0xC1, 0x68, 0x07, 0x0A, 0x05, (byte) 0x80, 0x68, 0x07, 0x0A, 0x05,
            (byte) 0x80, 0x68, 0x07, 0x0A, 0x05});
        socat = Pads.socat(47291);
        assertEquals(SIX_AT_P, capture("SignatureGem1X5", Pads.SERIAL, SIX_AT_P));
    }

    @Test
    public void hidParserDropsBadPacketsAtResolution1() throws Exception {
        // At resolution 1, each coordinate is two 6-bit halves: 0x68 & 0x3F = 40, plus 15 * 64
        // from 0x4F, gives 1000; 10 + 10 * 64 gives 650. 0x05 is in range and touching.
        pad = Pads.fake(47290, new byte[] {
            0x04, 0x68, 0x4F, 0x4A, 0x4A, 0x05, 0x68, 0x4F, 0x4A, 0x4A,
            // a data byte that is not 01xxxxxx
            0x05, 0x68, 0x1A, 0x4A, 0x4A,
            0x05, 0x68, 0x4F, 0x4A, 0x4A, 0x00, 0x68, 0x4F, 0x4A, 0x4A, 0x00, 0x68, 0x4F, 0x4A, 0x4A});
        assertEquals(SIX_AT_P, capture("SignatureGemLCD", "HID:47290", SIX_AT_P));
    }
}
