/*
 * Checks the packets the display writes to a pad over the serial path. The pad process, in bytes
 * mode, prints each burst from the host as a hex line into received and answers it. packet picks
 * out the next line of a given type. sendsImage draws a test image, sends it, and rebuilds the bit
 * plane from the packet: type 7 is raw, type 8 is run-length packed and type 26 is deflated.
 * assertInk then compares that plane with the image's black pixels.
 */
package com.c.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.Inflater;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LcdWriteTest {
    private final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
    private final LcdDisplay display = new LcdDisplay();
    private Process pad;
    private Process socat;

    @Before
    public void start() throws Exception {
        // With /dev/null as the trace, the pad sends no points; it only prints what it gets and
        // answers it.
        pad = Pads.standIn(47291, "bytes", "/dev/null", 0, received);
        socat = Pads.socat(47291);
        display.setModelName(Pads.SERIAL);
    }

    @After
    public void stop() throws Exception {
        display.setState(0);
        socat.destroy();
        pad.destroy();
        pad.waitFor();
    }

    /**
     * The next line the pad got that is a packet of the type.
     */
    private byte[] packet(int type) throws Exception {
        // Each poll waits up to 5 s. Lines of other types are consumed and dropped, so packets
        // must be asked for in the order they were sent.
        for (String line; (line = received.poll(5, TimeUnit.SECONDS)) != null; ) {
            String[] hex = line.split(" ");
            if (Integer.parseInt(hex[0], 16) == type) {
                byte[] bytes = new byte[hex.length];
                for (int i = 0; i < hex.length; i++) {
                    bytes[i] = (byte) Integer.parseInt(hex[i], 16);
                }
                return bytes;
            }
        }
        throw new AssertionError("no packet of type " + type);
    }

    private void sendsImage(String model, int type, int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = image.getGraphics();
        graphics.setColor(Color.white);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(Color.black);
        // The rectangle and the diagonal together put ink in every row and in many columns.
        graphics.fillRect(10, 10, 50, 20);
        graphics.drawLine(0, height - 1, width - 1, 0);
        display.setModel(model);
        assertTrue(display.sendImage(0, 2, 0, 0, width, height, image));
        // The display stays closed: sending the image does not leave its state at 1.
        assertEquals(0, display.getState());

        byte[] packet = packet(type);
        // header: plane count 2 at 1 bit per pixel, the pixels a row, the rows
        assertEquals(2, packet[1]);
        // The width is big-endian in bytes 6 and 7, so 240 arrives as 0x00 0xF0; the height is the
        // single byte 9.
        assertEquals(width, (packet[6] & 0xFF) << 8 | packet[7] & 0xFF);
        assertEquals(height, packet[9]);
        ByteArrayOutputStream plane = new ByteArrayOutputStream();
        if (type == 8) {
            for (int i = 10; i < packet.length; ) {
                int count = packet[i++] & 0xFF;
                // A count of 0x80 or more repeats the next byte count & 0x7F times, so 0x83 5
                // gives 5 5 5. A smaller count is followed by that many literal bytes.
                if (count >= 0x80) {
                    for (int repeat = 0; repeat < (count & 0x7F); repeat++) {
                        plane.write(packet[i]);
                    }
                    i++;
                } else {
                    plane.write(packet, i, count);
                    i += count;
                }
            }
        } else if (type == 26) {
            // Bytes 10 and 11 hold, little-endian, the length of everything after byte 9. The
            // deflate stream starts at byte 14, and bytes 12 and 13 are not checked.
            assertEquals(packet.length - 10, packet[10] & 0xFF | (packet[11] & 0xFF) << 8);
            Inflater inflater = new Inflater();
            inflater.setInput(packet, 14, packet.length - 14);
            // One bit per pixel, so 240 by 64 inflates to 240 / 8 * 64 = 1920 bytes.
            byte[] inflated = new byte[width / 8 * height];
            assertEquals(inflated.length, inflater.inflate(inflated));
            plane.write(inflated);
        } else {
            plane.write(packet, 10, packet.length - 10);
        }
        assertInk(image, plane.toByteArray());
    }

    /**
     * The bit plane has ink where the image is black, and only there.
     */
    private static void assertInk(BufferedImage image, byte[] bits) {
        int columns = image.getWidth() / 8;
        assertEquals(columns * image.getHeight(), bits.length);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                // Each row is width / 8 bytes, with the leftmost pixel in the top bit. For x = 10
                // the bit is in byte 1 of the row, under mask 0x80 >> 2 = 0x20.
                boolean ink = (bits[columns * y + x / 8] & 0x80 >> x % 8) != 0;
                assertEquals(x + "," + y, image.getRGB(x, y) == Color.black.getRGB(), ink);
            }
        }
    }

    @Test
    public void sendsAPlainImage() throws Exception {
        // Each model name selects the packet type its test expects: 7, 8 or 26.
        sendsImage("SignatureGem1X5", 7, 240, 64);
    }

    @Test
    public void sendsAPackedImage() throws Exception {
        sendsImage("LCD1X5SE", 8, 240, 64);
    }

    @Test
    public void sendsADeflatedImage() throws Exception {
        sendsImage("LCD1X5SENew", 26, 240, 64);
    }

    @Test
    public void sendsADeflatedImageThatGrowsWhenDeflated() throws Exception {
        // A 16 by 2 image is only 4 bytes of plane, which deflating makes longer; the length field
        // must still match.
        sendsImage("LCD1X5SENew", 26, 16, 2);
    }

    @Test
    public void sendsAnImageThatIsStillLoading() throws Exception {
        // Toolkit images load in the background, so sendImage may get the image before its pixels
        // are ready. With no model set, a type 7 packet is expected.
        Image image = Toolkit.getDefaultToolkit().createImage("stubs/lcd.png");
        assertTrue(display.sendImage(0, 2, 0, 0, 240, 64, image));
        byte[] packet = packet(7);
        assertInk(ImageIO.read(new File("stubs/lcd.png")), Arrays.copyOfRange(packet, 10, packet.length));
    }

    @Test
    public void clearsChecksRegionAndSetsPowerMode() throws Exception {
        display.setState(1);
        // the pad answers with the byte sum 175, a byte of 128 or more
        assertTrue(display.tryClear(0, 0, 100, 64));
        assertEquals("[11, 0, 0, 0, 0, 0, 0, 100, 0, 64]", Arrays.toString(packet(11)));
        // The region's 61 asked for is sent as 64.
        assertTrue(display.checkRegion(0, 0, 0, 61, 5));
        assertEquals("[18, 0, 0, 0, 0, 0, 0, 64, 0, 5]", Arrays.toString(packet(18)));
        display.setPowerMode(1);
        // The power-mode packet is its type byte alone.
        assertEquals(1, packet(20).length);
    }
}
