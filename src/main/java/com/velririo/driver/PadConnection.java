/*
 * Connects to a pen pad over a serial port, a USB bridge in two read modes ("USB" and "HID"), or a
 * TCP socket, and turns what the pad sends into screen points for a PadListener. connect opens the
 * link chosen by the port name and starts a reader thread (run) that decodes packets, scales each
 * point with mapToScreen and passes it through the handleStroke state machine, which forwards
 * points, raw or smoothed by a moving average, to the listener. Serial and HID bytes pass through
 * a synchronized ring buffer, filled by serialEvent or by HID polling and drained by the reader
 * thread. Reply bytes found between packets are collected into ackBuffer, where sendCheckedPacket
 * and resetDevice, running on the caller's thread, wait for them, so those calls need a live
 * reader thread. disconnect raises stopRequested and waits until the reader thread clears it.
 */
package com.velririo.driver;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.TooManyListenersException;
import java.util.Vector;

public final class PadConnection implements SerialPortEventListener, Runnable {
    /**
     * waitForAck turns this into a poll count: 200 / 10 = 20 sleeps of 10 ms before giving up.
     */
    private static final int REPLY_TIMEOUT_MS = 200;
    /**
     * Size of both the ring buffer and the serialEvent scratch buffer; the ring keeps one slot
     * free to tell full from empty, so it holds at most 8191 bytes.
     */
    private static final int DEFAULT_BUFFER_SIZE = 8192;
    /**
     * Fixed TCP port used by openNetwork for every "NET" connection.
     */
    private static final int NET_PORT = 47289;
    /**
     * Stroke states for handleStroke: idle until a flagged point arrives, pending while
     * stroke-flag points are buffered, drawing while low-bit points are forwarded, and a fourth
     * state entered when drawing stops or the pen leaves the listener's region.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_PENDING = 1;
    private static final int STATE_DRAWING = 2;
    private static final int STATE_FINGER = 3;

    /**
     * Capacity of pointHistory; config.minPressure is the smoothing window, so it must lie in
     * 1..16 or smoothPoint divides by zero or indexes past the array.
     */
    private static final int POINT_HISTORY_SIZE = 16;

    /**
     * Static, so every instance overwrites the same identifier on each serial connect.
     */
    private static CommPortIdentifier portIdentifier;

    private SerialPort serialPort;
    private PadListener listener;
    public PadConfig config;
    /**
     * Handshake with the reader thread: disconnect sets it true and spins, and run sets it false
     * again as it exits.
     */
    private volatile boolean stopRequested;
    private Thread readerThread;

    // Ring buffer of bytes received from the pad
    private byte[] receiveBuffer;
    /**
     * Stays at DEFAULT_BUFFER_SIZE; it only marks where the two ring indices wrap to 0.
     */
    private int bufferSize;
    /**
     * Equal indices mean the ring is empty; both indices change only inside the synchronized ring
     * methods.
     */
    private int readIndex;
    private int writeIndex;
    /**
     * Set by the open methods and by connect; sendWindow and sendBitmap read it to decide whether
     * to open and close a link around their command.
     */
    boolean connected;
    private byte[] tempBuffer;

    /**
     * After a successful connect exactly one of the four mode flags is true; run and writeBytes
     * pick their path from them.
     */
    private boolean serialMode;

    private boolean usbMode;

    private boolean hidMode;

    private boolean netMode;

    private InputStream input;
    private OutputStream output;
    /**
     * Created on the first USB or HID connect and reused by later ones.
     */
    private SigUsbBridge hidDevice;
    private Socket socket;
    /**
     * Last value decoded from a pressure packet; it goes with every point sent to the listener and
     * into each rejection test.
     */
    private long pressure;
    /**
     * sampleValue and timestamp are written only by handleCommand for packet code 2.
     */
    private long sampleValue;
    private long timestamp;
    /**
     * Reply bytes seen by the reader thread, in arrival order; once 32 are held, further replies
     * are dropped until a sender resets ackCount.
     */
    private byte[] ackBuffer;
    /**
     * Volatile because the reader thread increments it while waitForAck polls it on the caller's
     * thread.
     */
    private volatile int ackCount;
    /**
     * Byte-framing state of the serial and HID loops (0 waiting, 1 one header held, 2 collecting);
     * resetAckState also writes it.
     */
    private int parseState;
    private int state;
    /**
     * Starts as an empty PackedPoint, so the first region test for the previous point uses its
     * default coordinates.
     */
    private PackedPoint lastPoint;
    /**
     * Stroke-flag points held in the pending state until a low-bit point starts drawing.
     */
    private Vector pendingPoints;
    /**
     * Ring of the last config.minPressure points that smoothPoint averages; historyIndex is the
     * next slot to overwrite.
     */
    private PackedPoint[] pointHistory;
    private int historyIndex;
    /**
     * Counts resolution-0 packets whose data bits are all ones, which isInvalidPacket rejects.
     */
    public int invalidCount;
    int packetLength;

    /**
     * Only allocates buffers and resets counters; no device is touched until connect.
     */
    public PadConnection(PadConfig config, PadListener listener) {
        this.config = config;
        this.listener = listener;
        this.state = STATE_IDLE;
        this.lastPoint = new PackedPoint();
        this.pendingPoints = new Vector();
        this.pointHistory = new PackedPoint[POINT_HISTORY_SIZE];
        this.historyIndex = 0;
        this.bufferSize = DEFAULT_BUFFER_SIZE;
        this.readIndex = 0;
        this.writeIndex = 0;
        this.receiveBuffer = new byte[bufferSize];
        this.tempBuffer = new byte[bufferSize];
        this.serialMode = false;
        this.usbMode = false;
        this.hidDevice = null;
        this.timestamp = 0L;
        this.sampleValue = 0L;
        this.ackBuffer = new byte[32];
        this.ackCount = 0;
        this.invalidCount = 0;
        this.pressure = 0L;
    }

    /**
     * The link type comes from the first three characters of config.portName ("USB", "HID", "NET",
     * or any other value for a serial port name), so a name shorter than three characters throws
     * StringIndexOutOfBoundsException.
     */
    public final boolean connect() {
        String port = config.portName.substring(0, 3);
        // Clearing every mode flag first keeps a mode left from an earlier connection from
        // steering run or writeBytes if this open fails.
        serialMode = false;
        usbMode = false;
        hidMode = false;
        netMode = false;
        sleepMillis(1);
        boolean success;

        // USB and HID open the same bridge; they differ only in how run reads: USB decodes whole
        // reports itself, HID feeds raw bytes through the ring and the byte framer.
        if (port.equals("USB")) {
            success = openUsbDevice();
            if (success) {
                usbMode = true;
            }

        } else if (port.equals("HID")) {
            success = openUsbDevice();
            if (success) {
                hidMode = true;
            }

        } else if (port.equals("NET")) {
            success = openNetwork();
            if (success) {
                netMode = true;
            }

        } else {
            success = openPadInterface();
            if (success) {
                serialMode = true;
            }
        }
        // The reader thread starts only on success, and stopRequested is cleared before start so
        // run does not exit at once; the priority is raised after start.
        if (success) {
            connected = true;
            stopRequested = false;
            readerThread = new Thread(this);
            readerThread.start();
            readerThread.setPriority(readerThread.getPriority() + 1);
            sleepMillis(1);
        }
        return success;
    }

    /**
     * Returns false when not connected or when no mode flag is set. Each branch closes the link
     * before raising stopRequested, so a reader blocked in a read wakes up and reaches the stop
     * check. Calling this from the reader thread would spin forever, because only that thread
     * clears the flag.
     */
    public final boolean disconnect() {
        if (!connected) {
            return false;
        }

        if (serialMode) {
            try {
                input.close();
                output.close();
            } catch (IOException e) {
            }
            serialPort.close();
            stopRequested = true;
            connected = false;
            // Waits until run has seen the stop request and cleared the flag, so the reader thread
            // is finished when this returns.
            while (stopRequested) {
                sleepMillis(1);
            }

            return true;
        } else if (usbMode || hidMode) {
            hidDevice.a();
            stopRequested = true;
            connected = false;
            while (stopRequested) {
                sleepMillis(1);
            }
            return true;

        } else if (netMode) {
            try {
                input.close();
                output.close();
                socket.close();
            } catch (IOException e) {
            }
            stopRequested = true;
            connected = false;
            while (stopRequested) {
                sleepMillis(1);
            }

            return true;
        }
        return false;
    }

    public final void run() {
        // The USB loop has no pause: it polls the bridge again at once whenever the result is 0,
        // which this loop treats as "no report".
        if (usbMode) {
            while (true) {

                if (stopRequested) {
                    break;
                } else {
                    long rawReport;

                    if ((rawReport = hidDevice.b()) != 0L) {
                        // The 12-bit x takes bits 8-15 as its high eight bits and bits 20-23 as
                        // its low four; y takes bits 16-19 high and bits 24-31 low. Example: bits
                        // 8-15 = 0x12 and bits 20-23 = 0x3 give x = 0x123 = 291.
                        int x = (int) ((rawReport >> 8 & 255L) << 4 | rawReport >> 20 & 15L);
                        int y = (int) ((rawReport >> 16 & 15L) << 8 | rawReport >> 24 & 255L);

                        // Report bit 3 becomes the low (pen) bit and report bit 2 the stroke flag,
                        // written through setStrokeFlag so hasStrokeFlag finds it at the bit
                        // position of the configured resolution.
                        int flags = (int) (rawReport & 255L);

                        int penFlags = 0;

                        if ((flags & 8) != 0) {
                            penFlags = 1;
                        }

                        if ((flags & 4) != 0) {
                            penFlags = setStrokeFlag(penFlags);
                        }

                        PackedPoint point = new PackedPoint(x, y, penFlags);
                        mapToScreen(point);
                        handleStroke(point);

                        if (listener != null) {
                            listener.update();
                        }
                    }
                }
            }
            // Lets disconnect() see that the reader thread has finished
            stopRequested = false;
        } else {
            // Serial and HID both parse 5-byte packets from the ring with the same framer; only
            // how the ring is filled and a few pauses differ.
            int pointCount;
            byte[] buffer;
            int currentState;
            int idleCounter;
            if (serialMode) {
                buffer = new byte[5];
                pointCount = 0;
                idleCounter = 0;
                currentState = 0;
                parseState = 0;
                while (true) {
                    if (stopRequested) {
                        stopRequested = false;
                        return;
                    }

                    // With nothing queued, the loop updates the listener and sleeps 20 ms; a
                    // header still alone after that gap is taken as a one-byte reply, not as the
                    // start of a packet.
                    if (availableBytes() == 0) {
                        if (listener != null) {
                            listener.update();
                        }
                        sleepMillis(20);
                        if (parseState == 1 && availableBytes() == 0) {
                            queueReply((byte) currentState);
                            parseState = 0;
                        }
                    } else {
                        byte b = readByte();

                        // Byte framing. State 0 waits for a header byte, state 1 holds one header,
                        // and state 2 collects a 5-byte packet: header, x low, x high, y low, y
                        // high. Bytes arriving outside a packet are stored as reply bytes through
                        // queueReply; this is how sendCheckedPacket and resetDevice see the pad's
                        // answers.
                        if (parseState == 0) {
                            if (!isHeaderByte(b)) {
                                queueReply(b);
                            } else {
                                currentState = b;
                                parseState = 1;
                            }
                        } else if (parseState == 1) {
                            // Two headers in a row: the first one could not begin a packet, so it
                            // becomes a reply byte and the second starts the packet.
                            if (isHeaderByte(b)) {
                                queueReply((byte) currentState);
                                buffer[0] = b;
                                pointCount = 1;
                                parseState = 2;
                            } else {
                                // A header followed by a data byte fills the first two packet
                                // slots at once.
                                buffer[0] = (byte) currentState;
                                buffer[1] = b;
                                pointCount = 2;
                                parseState = 2;
                            }
                        } else if (parseState == 2) {
                            if (pointCount >= 5) {
                                parseState = 0;
                            } else {
                                buffer[pointCount++] = b;

                                if (pointCount == 5) {
                                    parseState = 0;

                                    int pointX = decodeCoordinate(buffer[1], buffer[2]);
                                    int pointY = decodeCoordinate(buffer[3], buffer[4]);

                                    // The unsigned header byte becomes the point's flags;
                                    // hasLowBit and hasStrokeFlag test it later.
                                    int bufferFirst = buffer[0] & 255;

                                    if (!isInvalidPacket(buffer)) {
                                        // The packet code is header bits 2-4. Example: header 0x84
                                        // is the byte -124; -124 >> 2 = -31, and -31 & 7 = 1, a
                                        // position code. Codes 0, 1 and 4 are positions, 7 is
                                        // pressure, and the others go to dispatchPacket.
                                        if (isPositionCode((byte) (buffer[0] >> 2 & 7))) {
                                            PackedPoint packed = new PackedPoint(pointX, pointY, bufferFirst);
                                            mapToScreen(packed);
                                            handleStroke(packed);

                                            if (listener != null) {
                                                listener.update();
                                            }

                                            // After every 11 position points the loop pauses 10
                                            // ms.
                                            idleCounter++;

                                            if (idleCounter > 10) {
                                                sleepMillis(10);
                                                idleCounter = 0;
                                            }
                                        } else if (isPressureCode((byte) (buffer[0] >> 2 & 7))) {
                                            // Pressure uses only the y bytes (slots 3 and 4); the
                                            // x bytes of this packet are ignored.
                                            pressure = decodeSample(buffer[3], buffer[4]);
                                        } else {
                                            dispatchPacket(buffer[0], pointX, pointY);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (hidMode) {
                // In HID mode nothing feeds the ring except the poll in the idle branch below, so
                // new bytes arrive only after the ring has run empty.
                buffer = new byte[5];
                pointCount = 0;
                idleCounter = 0;
                currentState = 0;
                parseState = 0;
                while (true) {
                    if (stopRequested) {
                        stopRequested = false;
                        return;
                    }

                    if (availableBytes() == 0) {
                        if (listener != null) {
                            listener.update();
                        }

                        sleepMillis(20);
                        byte[] rawBytes;
                        // Bytes returned by the bridge poll are appended to the ring, where the
                        // same framer reads them.
                        if ((rawBytes = hidDevice.c()) != null
                                && rawBytes.length > 0) {
                            queueReceived(rawBytes, rawBytes.length);
                        }

                        // As in the serial loop, a header left alone through the quiet gap, with
                        // no HID data queued behind it, is handed over as a reply byte.
                        if (parseState == 1 && availableBytes() == 0) {
                            queueReply((byte) currentState);
                            parseState = 0;
                        }
                    } else if (availableBytes() != 0) {
                        byte b = readByte();

                        if (parseState == 0) {
                            if (!isHeaderByte(b)) {
                                queueReply(b);
                            } else {
                                currentState = b;
                                parseState = 1;
                            }
                        } else if (parseState == 1) {
                            if (isHeaderByte(b)) {
                                queueReply((byte) currentState);
                                buffer[0] = b;
                                pointCount = 1;
                                parseState = 2;
                            } else {
                                buffer[0] = (byte) currentState;
                                buffer[1] = b;
                                pointCount = 2;
                                parseState = 2;
                            }
                        } else if (pointCount >= 5) {
                            parseState = 0;
                        } else {
                            buffer[pointCount++] = b;

                            if (pointCount == 5) {
                                parseState = 0;

                                int pointX = decodeCoordinate(buffer[1], buffer[2]);
                                int pointY = decodeCoordinate(buffer[3], buffer[4]);

                                int bufferFirst = buffer[0] & 255;

                                if (!isInvalidPacket(buffer)) {
                                    if (isPositionCode((byte) (buffer[0] >> 2 & 7))) {

                                        PackedPoint packed = new PackedPoint(pointX, pointY, bufferFirst);
                                        mapToScreen(packed);
                                        handleStroke(packed);

                                        if (listener != null) {
                                            listener.update();
                                        }

                                        idleCounter++;
                                        if (idleCounter > 10) {
                                            // HID throttles with 20 ms where the serial loop uses
                                            // 10 ms.
                                            sleepMillis(20);
                                            idleCounter = 0;
                                        }
                                    } else {
                                        // Unlike the serial loop, pressure packets also reach
                                        // dispatchPacket; their code 7 matches no case in
                                        // handleCommand, so only pressure changes.
                                        if (isPressureCode((byte) (buffer[0] >> 2 & 7))) {
                                            pressure = decodeSample(buffer[3], buffer[4]);
                                        }

                                        dispatchPacket(buffer[0], pointX, pointY);
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (netMode) {
                // Network records are 8 bytes. Because sign extension only sets bits above a
                // byte's own position, the OR of bytes 0-3 is 0 only when all four are 0, so only
                // such records are decoded and all others are skipped.
                buffer = new byte[8];
                while (true) {
                    if (stopRequested) {
                        stopRequested = false;
                        return;
                    }
                    try {
                        // readFully blocks until all 8 bytes arrive or the stream fails, so a
                        // partial record is never decoded.
                        new DataInputStream(input).readFully(buffer);
                        if ((buffer[0] | buffer[1] << 8 | buffer[2] << 16 | buffer[3] << 24) == 0) {

                            // Same 12-bit packing as the USB report. Example: bytes 5-7 = 0x12
                            // 0x34 0x56 give x = 0x123 = 291 and y = 0x456 = 1110; the "& 15"
                            // masks drop the sign extension of byte 6.
                            int netX = (buffer[5] & 255) << 4 | buffer[6] >> 4 & 15;
                            int netY = (buffer[6] & 15) << 8 | buffer[7] & 255;
                            byte netFlags = buffer[4];
                            byte netVal = 0;

                            // Byte 4 holds the flags; its bits 3 and 2 map to the low bit and the
                            // stroke flag as in the USB loop.
                            if ((netFlags & 8) != 0) {
                                netVal = (byte) (netVal | 1);
                            }
                            if ((netFlags & 4) != 0) {
                                netVal = (byte) setStrokeFlag(netVal);
                            }
                            PackedPoint packed = new PackedPoint(netX, netY, netVal);
                            mapToScreen(packed);
                            handleStroke(packed);
                            if (listener != null) {
                                listener.update();
                            }
                        }
                    } catch (Exception e) {
                        // A pad that hung up ends each read at once; the pause keeps this loop
                        // from spinning until disconnect.
                        sleepMillis(20);
                    }
                }
            }
        }
    }

    /**
     * On a data-available event, drains everything the input stream reports as available into
     * the ring buffer. In serial mode this is the only path that feeds the ring.
     */
    public final void serialEvent(SerialPortEvent event) {
        try {
            switch (event.getEventType()) {
                case SerialPortEvent.DATA_AVAILABLE:
                    // Reads repeatedly while data is reported; a read returning -1 passes a
                    // negative length, which queueReceived treats as nothing to add.
                    while (input.available() > 0) {
                        int bytesRead = input.read(tempBuffer);
                        queueReceived(tempBuffer, bytesRead);
                    }
                    return;
            }
        } catch (IOException e) {
        }
    }

    /**
     * Appends bytes at writeIndex. When advancing would meet readIndex, the ring holds bufferSize
     * - 1 bytes, the index stays put, and later bytes overwrite that uncounted slot, so bytes that
     * arrive while the ring is full are lost.
     */
    private synchronized void queueReceived(byte[] buffer, int length) {
        for (int i = 0; i < length; i++) {
            receiveBuffer[writeIndex] = buffer[i];
            int next = writeIndex + 1;
            if (next == bufferSize) {
                next = 0;
            }
            if (next != readIndex) {
                writeIndex = next;
            }
        }
    }

    /**
     * Example of wrap-around: writeIndex 2 and readIndex 8190 give -8188, plus 8192 = 4 bytes
     * available.
     */
    private synchronized int availableBytes() {
        int n;
        if ((n = writeIndex - readIndex) < 0) {
            n += bufferSize;
        }
        return n;
    }

    /**
     * Returns 0 on an empty ring, which looks like a real byte, so callers check availableBytes
     * first.
     */
    private synchronized byte readByte() {
        if (readIndex == writeIndex) {
            return 0;
        }
        byte b = receiveBuffer[readIndex++];
        if (readIndex == bufferSize) {
            readIndex = 0;
        }
        return b;
    }

    /**
     * With resolution 0, data bytes use only 7 bits, so a set top bit marks a header. Otherwise
     * data bytes are 01xxxxxx, so any byte whose top two bits are not 01 counts as a header.
     */
    private boolean isHeaderByte(byte b) {
        if (config.resolution == 0) {
            return (b & 0x80) != 0;
        }
        return (b & 0xC0) != 0x40;

    }

    /**
     * Joins two data bytes into a 12-bit value: at resolution 0, 5 high bits and 7 low bits,
     * otherwise 6 and 6. Example at resolution 0: low 0x05 and high 0x02 give 2 * 128 + 5 = 261.
     */
    private int decodeCoordinate(byte lowByte, byte highByte) {
        if (config.resolution == 0) {
            return ((highByte & 0x1F) << 7) + (lowByte & 0x7F);
        }
        return ((highByte & 0x3F) << 6) + (lowByte & 0x3F);
    }

    /**
     * Bit 0 of the flags is the low bit that marks drawing in handleStroke.
     */
    private static boolean hasLowBit(int flags) {
        return (flags & 1) != 0;
    }

    /**
     * The stroke flag is 64 for resolution 0 and 4 otherwise; setStrokeFlag sets the same bit this
     * tests.
     */
    private boolean hasStrokeFlag(int flags) {
        if (config.resolution == 0) {
            return (flags & 64) != 0;
        }
        return (flags & 4) != 0;
    }

    private int setStrokeFlag(int flags) {
        if (config.resolution == 0) {
            return flags | 64;
        }
        return flags | 4;
    }

    /**
     * At resolution 0 a packet is rejected if any data byte has bits outside its coordinate field,
     * or if every data bit is 1 (that case is also counted). At other resolutions all four data
     * bytes must have the form 01xxxxxx.
     */
    private boolean isInvalidPacket(byte[] buffer) {
        if (config.resolution == 0) {
            if ((buffer[1] & 0x80) != 0 || (buffer[2] & 0xe0) != 0
                    || (buffer[3] & 0x80) != 0 || (buffer[4] & 0xe0) != 0) {
                return true;
            }
            if ((buffer[1] & 0x7F) == 0x7F && (buffer[2] & 0x1F) == 0x1F
                    && (buffer[3] & 0x7F) == 0x7F && (buffer[4] & 0x1F) == 0x1F) {
                invalidCount++;
                return true;
            }
            return false;
        }
        if ((buffer[1] & 0xC0) == 64 && (buffer[2] & 0xC0) == 64
                && (buffer[3] & 0xC0) == 64 && (buffer[4] & 0xC0) == 64) {
            return false;
        }
        return true;

    }

    /**
     * Maps raw pad coordinates linearly onto 0..usableWidthRaw and 0..usableHeightRaw using
     * integer math truncated toward zero. sampleIndex 90, 180 and 270 swap or reverse the axes;
     * any other value uses the direct mapping. Equal range bounds make a divisor 0 and throw
     * ArithmeticException.
     */
    private void mapToScreen(PackedPoint point) {
        switch (config.sampleIndex) {
            // At 90, raw x becomes screen y and raw y becomes screen x, reversed: raw y = maxY
            // maps to 0 and raw y = minY maps to usableWidthRaw.
            case 90: {
                int scaledY = (point.xCoord - config.usableWidth)
                        * config.usableHeightRaw
                        / (config.usableHeight - config.usableWidth);
                int scaledX = (point.yCoord - config.maxY)
                        * config.usableWidthRaw
                        / (config.minY - config.maxY);
                point.xCoord = scaledX;
                point.yCoord = scaledY;
                break;
            }

            // At 180 both axes are reversed: raw x = usableHeight maps to 0 and raw y = maxY maps
            // to 0.
            case 180: {
                int scaledX = (point.xCoord - config.usableHeight)
                        * config.usableWidthRaw
                        / (config.usableWidth - config.usableHeight);
                int scaledY = (point.yCoord - config.maxY)
                        * config.usableHeightRaw
                        / (config.minY - config.maxY);
                point.xCoord = scaledX;
                point.yCoord = scaledY;
                break;
            }

            // At 270 raw x becomes a reversed screen y and raw y becomes a direct screen x.
            case 270: {
                int scaledY = (point.xCoord - config.usableHeight)
                        * config.usableHeightRaw
                        / (config.usableWidth - config.usableHeight);
                int scaledX = (point.yCoord - config.minY)
                        * config.usableWidthRaw
                        / (config.maxY - config.minY);
                point.xCoord = scaledX;
                point.yCoord = scaledY;
                break;
            }

            // Example: usableWidth 500, usableHeight 3500, usableWidthRaw 640 and raw x 2000 give
            // (1500 * 640) / 3000 = 320.
            default: {
                int scaledX = (point.xCoord - config.usableWidth)
                        * config.usableWidthRaw
                        / (config.usableHeight - config.usableWidth);
                int scaledY = (point.yCoord - config.minY)
                        * config.usableHeightRaw
                        / (config.maxY - config.minY);
                point.xCoord = scaledX;
                point.yCoord = scaledY;
                break;
            }
        }

        // Clamping is needed because decoded values (up to 4095) can fall outside the configured
        // raw range and would otherwise scale below 0 or past the screen size.
        if (point.xCoord < 0) {
            point.xCoord = 0;
        }

        if (point.xCoord > config.usableWidthRaw) {
            point.xCoord = config.usableWidthRaw;
        }

        if (point.yCoord < 0) {
            point.yCoord = 0;
        }

        if (point.yCoord > config.usableHeightRaw) {
            point.yCoord = config.usableHeightRaw;
        }
    }

    /**
     * Moves the stroke state machine by one point and decides which points reach the listener;
     * listener is used here without a null check, so it must be set for the reader thread to run.
     */
    private void handleStroke(PackedPoint point) {
        boolean insideNow = listener.isInRegion(point.xCoord, point.yCoord);
        boolean insideLast = listener.isInRegion(lastPoint.xCoord, lastPoint.yCoord);

        switch (state) {

            // The point that leaves idle is not kept; buffering starts with the next one.
            case STATE_IDLE: {
                if (hasStrokeFlag(point.flags)
                        || hasLowBit(point.flags)) {
                    state = STATE_PENDING;
                }
                break;
            }

            case STATE_PENDING: {
                // A low-bit point starts drawing: the buffered points plus this one are taken in
                // order until commitPoint accepts one as the stroke start, and the remainder are
                // forwarded through smoothing.
                if (hasLowBit(point.flags)) {
                    state = STATE_DRAWING;
                    pendingPoints.addElement(point);

                    while (pendingPoints.size() > 0) {

                        PackedPoint pending = (PackedPoint) pendingPoints.elementAt(0);
                        pendingPoints.removeElementAt(0);

                        if (commitPoint(pending)) {
                            break;
                        }
                    }

                    while (pendingPoints.size() > 0) {
                        PackedPoint pending = (PackedPoint) pendingPoints.elementAt(0);
                        pendingPoints.removeElementAt(0);
                        emitPoint(pending);
                    }
                } else if (!hasStrokeFlag(point.flags)) {
                    state = STATE_IDLE;
                } else {
                    // Only the newest config.maxPressure points are kept; with maxPressure 3, the
                    // fourth point pushes out the first.
                    pendingPoints.addElement(point);
                    while (pendingPoints.size() > config.maxPressure) {
                        pendingPoints.removeElementAt(0);
                    }
                }

                break;
            }

            case STATE_DRAWING: {
                // Crossing the listener's region edge takes priority: entering starts a new stroke
                // at this point, and leaving flushes this point through smoothing and stops
                // drawing.
                if (insideLast || insideNow) {
                    if (insideNow && !insideLast) {
                        commitPoint(point);
                        break;
                    }
                    if (!insideNow && insideLast) {
                        state = STATE_FINGER;
                        emitSmoothed(point);
                        break;
                    }
                }

                // Losing the low bit ends drawing with a smoothing flush; otherwise the point is
                // forwarded as a normal smoothed point.
                if (!hasLowBit(point.flags)) {
                    state = STATE_FINGER;
                    emitSmoothed(point);
                } else {
                    emitPoint(point);
                    break;
                }
                break;
            }

            // A returning low bit starts a fresh stroke; the stroke flag alone keeps this state,
            // and no flags go back to idle.
            case STATE_FINGER: {
                if (hasLowBit(point.flags)) {
                    state = STATE_DRAWING;
                    commitPoint(point);
                } else if (!hasStrokeFlag(point.flags)) {
                    state = STATE_IDLE;
                }
                break;
            }
        }

        // Runs for every point in every state, so the region test on the next call compares
        // against this point.
        lastPoint = point;
    }

    /**
     * Pushes the point through smoothPoint minPressure times so the average reaches it: with
     * minPressure 4, four pushes fill all four history slots with the point, and the last average
     * equals the point exactly. A rejected point sends nothing.
     */
    private void emitSmoothed(PackedPoint point) {
        if (listener.isPointRejected(point.xCoord, point.yCoord, pressure)) {
            return;
        }
        for (int i = 0; i < config.minPressure; i++) {
            notifyPoint(smoothPoint(point));
        }
    }

    /**
     * The rejection test runs before smoothing, so rejected points never enter the history.
     */
    private void emitPoint(PackedPoint point) {
        if (listener.isPointRejected(point.xCoord, point.yCoord, pressure)) {
            return;
        }
        notifyPoint(smoothPoint(point));
    }

    /**
     * Fills every window slot with the stroke's start point so the first averages of a new stroke
     * are not pulled toward the previous stroke.
     */
    private void fillHistory(PackedPoint point) {
        for (int i = 0; i < config.minPressure; i++) {
            pointHistory[i] = point;
        }
        historyIndex = 0;
    }

    // Moving average over the last config.minPressure points
    private PackedPoint smoothPoint(PackedPoint point) {
        PackedPoint averaged = new PackedPoint();

        // Overwrites the oldest slot, then wraps the index at config.minPressure rather than at
        // the array size.
        pointHistory[historyIndex++] = point;

        if (historyIndex == config.minPressure) {
            historyIndex = 0;
        }

        int sumX = 0;
        int sumY = 0;

        for (int i = 0; i < config.minPressure; i++) {
            sumX += pointHistory[i].xCoord;
            sumY += pointHistory[i].yCoord;
        }

        // Integer division truncates. Example: with minPressure 4 and x values 100, 102, 104 and
        // 107, the result is 413 / 4 = 103.
        averaged.xCoord = sumX / config.minPressure;
        averaged.yCoord = sumY / config.minPressure;
        // The averaged point keeps the newest point's flags.
        averaged.flags = point.flags;

        return averaged;
    }

    private void notifyStrokeStart() {
        if (listener != null) {
            listener.startStroke();
        }
    }

    private void notifyPoint(PackedPoint point) {
        if (listener != null) {
            listener.addPoint(point.xCoord, point.yCoord, pressure);
        }
    }

    /**
     * Sends command 11 with format 0. When no link is open, one is opened for this call and closed
     * afterwards; if that open fails, no mode is set, writeBytes sends nothing and the reply wait
     * fails, so the result is false after about 200 ms.
     */
    public final boolean sendWindow(int x, int y, int width, int height) {
        PacketHeader packet = new PacketHeader();
        packet.bytes[0] = 11;
        packet.setFormat(0);
        packet.setX(x);
        packet.setY(y);
        packet.setWidth(width);
        packet.setHeight(height);

        boolean alreadyConnected = connected;
        if (!alreadyConnected) {
            connect();
        }

        boolean success = sendCheckedPacket(packet);

        if (!alreadyConnected) {
            disconnect();
        }

        return success;
    }

    public final boolean sendBitmap(int format, int x, int y, int width, int height) {
        PacketHeader packet = new PacketHeader();
        packet.bytes[0] = 18;
        packet.setFormat(format);
        packet.setX(x);
        packet.setY(y);
        // Width is rounded up to a multiple of 8: 13 becomes 16 and 16 stays 16.
        int alignedWidth = (width + 7) / 8 * 8;
        packet.setWidth(alignedWidth);
        packet.setHeight(height);

        boolean alreadyConnected = connected;
        if (!alreadyConnected) {
            connect();
        }

        boolean success = sendCheckedPacket(packet);
        // After the bitmap command, a 100 ms pause is followed by resetDevice before any temporary
        // link is closed.
        sleepMillis(100);
        resetDevice();

        if (!alreadyConnected) {
            disconnect();
        }

        return success;
    }

    /**
     * Sends nothing unless config.rotation is 1, 2 or 3, which select command bytes 4, 20 and 9.
     */
    public final void resetDevice() {
        byte[] command = new byte[1];

        int rotationCommand;

        switch (config.rotation) {
            case 1:
                rotationCommand = 4;
                break;
            case 2:
                rotationCommand = 20;
                break;
            case 3:
                rotationCommand = 9;
                break;
            default:
                return;
        }

        command[0] = 17;

        // Sends byte 17 at most twice, stopping as soon as the ring has not grown within 10 ms of
        // a send.
        for (int retry = 0; retry < 2; retry++) {
            int prevAvailable = availableBytes();
            writeBytes(command);
            sleepMillis(10);
            if (prevAvailable == availableBytes()) {
                break;
            }
        }

        // Resets the framer and ackCount before the command, so a half-read header cannot join the
        // reply and waitForAck sees only bytes that arrive after this point.
        resetAckState();
        ackCount = 0;
        command[0] = (byte) rotationCommand;
        writeBytes(command);
        if (waitForAck(REPLY_TIMEOUT_MS, 1) && ackBuffer[0] != command[0]) {
            return;
        }
    }

    /**
     * Sends a packet and accepts it only if the first reply byte equals the packet checksum.
     * Summing signed bytes and masking with 0xFF gives the unsigned sum mod 256: bytes 11 and 0xF0
     * (-16) give -5, and -5 & 0xFF = 251 = (11 + 240) mod 256. The checksum covers the first
     * totalLength bytes, while writeBytes sends the whole bytes array.
     */
    public final boolean sendCheckedPacket(PacketHeader packet) {
        byte[] checkCommand = new byte[1];

        int checksum = 0;
        for (int i = 0; i < packet.totalLength; i++) {
            checksum += packet.bytes[i];
        }
        checksum &= 0xFF;

        checkCommand[0] = 17;

        // Same two-try byte-17 probe as in resetDevice, done before the ack state is reset.
        for (int i = 0; i < 2; i++) {
            int before = availableBytes();
            writeBytes(checkCommand);
            sleepMillis(10);
            int after = availableBytes();

            if (before == after) {
                break;
            }
        }
        resetAckState();
        ackCount = 0;
        writeBytes(packet.bytes);

        if (!waitForAck(REPLY_TIMEOUT_MS, 1)) {
            return false;
        }

        if ((ackBuffer[0] & 0xFF) != checksum) {
            return false;
        }

        return true;
    }

    /**
     * Reads the DSR line; serialPort is set only by a serial connect, so before one this throws
     * NullPointerException.
     */
    public final boolean isReady() {
        return serialPort.isDSR();
    }

    /**
     * Fails only if the port lookup or the open (2000 ms timeout) fails. Stream, listener and
     * parameter errors are ignored, and the port still counts as connected. config.minSignal is
     * passed as the baud rate, with 8 data bits at resolution 0 and 7 otherwise, 1 stop bit and
     * parity constant 1 (odd).
     */
    private boolean openPadInterface() {
        connected = false;
        try {
            portIdentifier = CommPortIdentifier.getPortIdentifier(config.portName);
        } catch (Exception e) {
            return connected;
        }

        try {
            serialPort = (SerialPort) portIdentifier.open("SigPlustabletInterface", 2000);
        } catch (Exception e) {
            return connected;
        }

        if (serialPort == null) {
            return connected;
        }
        try {
            input = serialPort.getInputStream();
            output = serialPort.getOutputStream();
        } catch (IOException e) {
        }

        try {
            serialPort.addEventListener(this);
        } catch (TooManyListenersException e) {
        }

        // Without data-available notification serialEvent never runs, and in serial mode nothing
        // else fills the ring.
        serialPort.notifyOnDataAvailable(true);

        try {
            sleepMillis(10);
            if (config.resolution == 0) {
                serialPort.setSerialPortParams(config.minSignal, 8, 1, 1);
            } else {
                serialPort.setSerialPortParams(config.minSignal, 7, 1, 1);
            }

            sleepMillis(10);
            serialPort.setInputBufferSize(32768);
        } catch (UnsupportedCommOperationException e) {
        }

        connected = true;
        return connected;
    }

    /**
     * Creates the bridge only once; the connected flag follows the result of the bridge's open
     * call with the port name.
     */
    private boolean openUsbDevice() {
        if (hidDevice == null) {
            hidDevice = new SigUsbBridge();
        }
        if (!hidDevice.a(config.portName)) {
            connected = false;
        } else {
            connected = true;
        }
        return connected;
    }

    /**
     * Codes 0, 1 and 4 carry pen positions; every other code, including anything outside 0..7, is
     * not a position.
     */
    private static boolean isPositionCode(byte code) {
        switch (code) {
            case 0:
                return true;
            case 1:
                return true;
            case 2:
                return false;

            case 3:
                return false;

            case 4:
                return true;

            case 5:
                return false;
            case 6:
                return false;
            case 7:
                return false;
            default:
                return false;
        }
    }

    /**
     * Starts a stroke at this point. The history is seeded even if the listener then rejects the
     * point; an accepted point gets startStroke and is sent unsmoothed. The return value tells the
     * pending flush in handleStroke whether a start was found.
     */
    private boolean commitPoint(PackedPoint point) {
        fillHistory(point);

        if (listener.isPointRejected(point.xCoord, point.yCoord, pressure)) {
            return false;
        }

        notifyStrokeStart();
        notifyPoint(point);
        return true;
    }

    /**
     * The host is taken from index 4 of the port name onward, after the "NET" prefix and one more
     * character. The socket connect uses no explicit timeout, and the socket is closed if its
     * streams cannot be opened.
     */
    private boolean openNetwork() {
        String addressStr = config.portName.substring(4);
        InetAddress ipAddress;
        try {
            ipAddress = InetAddress.getByName(addressStr);
        } catch (Exception ex) {
            return false;
        }

        try {
            socket = new Socket(ipAddress, NET_PORT);
        } catch (Exception ex) {
            return false;
        }

        try {
            input = socket.getInputStream();
            output = socket.getOutputStream();
        } catch (Exception ex) {
            try {
                socket.close();
            } catch (Exception ex2) {
            }
            return false;
        }
        return true;
    }

    /**
     * Code 2 puts the top six bits of data[0] into sampleValue and combines the remaining bits of
     * data[0] with data[1] and data[2], masked to 18 bits, into timestamp. Code 3 appends data[2]
     * to ackBuffer. Other codes change nothing.
     */
    private void handleCommand(int command, byte[] data) {
        switch (command) {
            case 2:
                sampleValue = (data[0] & 0xFC) >> 2;
                timestamp = data[0] & 0x03;
                timestamp <<= 8;
                timestamp |= data[1];
                timestamp <<= 8;
                timestamp |= data[2];
                timestamp &= 0x3ffff;
                break;
            case 3:
                if (ackCount < ackBuffer.length) {
                    ackBuffer[ackCount++] = data[2];
                }
                break;
        }
    }

    /**
     * Wraps a stray byte as a code-3 packet so it lands in ackBuffer, where senders look for their
     * reply.
     */
    private void queueReply(byte currentByte) {
        byte[] queryPacket = new byte[3];
        queryPacket[0] = 1;
        queryPacket[1] = 17;
        queryPacket[2] = currentByte;
        handleCommand(3, queryPacket);
    }

    /**
     * Synchronized on this instance, like the ring methods, though the framer itself reads
     * parseState without that lock.
     */
    private synchronized void resetAckState() {
        parseState = 0;
    }

    /**
     * Packs the two 12-bit values into three bytes and routes them by header bits 2-4. Example: x
     * = 0x123 and y = 0x456 give 0x12, 0x34 and 0x56.
     */
    private void dispatchPacket(byte command, int x, int y) {
        byte[] packet = new byte[3];
        packet[0] = (byte) (x >> 4);
        packet[1] = (byte) ((x & 0x0F) << 4 | (y & 0x0F00) >> 8);
        packet[2] = (byte) y;
        handleCommand(command >> 2 & 7, packet);
    }

    private static void sleepMillis(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Returns true as soon as any reply byte has been stored. Otherwise it checks 21 times with a
     * 10 ms sleep between checks and returns false after about 200 ms.
     */
    private boolean waitForAck(long timeout, int expectedCount) {
        long waitTime = REPLY_TIMEOUT_MS / 10;

        while (ackCount <= 0) {
            if (waitTime-- <= 0L) {
                return false;
            }
            sleepMillis(10);
        }
        return true;
    }

    /**
     * I/O errors are swallowed, and with no mode flag set nothing is sent, so a failed write shows
     * up only as a missing reply.
     */
    private void writeBytes(byte[] data) {
        if (serialMode || netMode) {
            try {
                output.write(data);
                output.flush();
            } catch (IOException e) {
            }
        } else if (hidMode || usbMode) {
            hidDevice.a(data);
        }
    }

    // Run-length encodes source into dest; returns the encoded size and writes only when execute is set
    public static int compressRle(int minRunThreshold, byte[] source, int sourceLength, byte[] dest, boolean execute) {
        int totalSize = 0;
        int destIndex = 0;
        int sourceIndex = 0;
        byte lastByte = source[0];
        boolean inRepeat = false;
        int count = 1;

        for (int i = 1; i < sourceLength; i++) {
            if (!inRepeat) {
                if (source[i] == lastByte) {

                    // A repeat starts at the previous byte, so the literal block pending before it
                    // is flushed, one byte shorter, when it is not empty.
                    if (--count > 0) {
                        if (execute) {
                            dest[destIndex++] = (byte) count;
                            for (int j = 0; j < count; j++) {
                                dest[destIndex++] = source[sourceIndex + j];
                            }
                        }
                        totalSize++;
                        totalSize += count;
                    }

                    sourceIndex = i - 1;

                    // When the repeat is found at the last byte, the index is stepped back so the
                    // repeat branch counts that byte again. Example: {1, 2, 3, 3} flushes 02 01
                    // 02, then emits 82 03, for a total of 5.
                    if (i == sourceLength - 1) {
                        count = 1;
                        i--;
                    } else {
                        count = 2;
                    }
                    inRepeat = true;

                } else {
                    count++;
                    lastByte = source[i];

                    // A literal block closes at 127 bytes or at the end of the input; if the next
                    // byte repeats the current one, the current byte is held back to start the
                    // repeat block.
                    if (count == 127 || i == sourceLength - 1) {

                        if (i != sourceLength - 1 && lastByte == source[i + 1]) {
                            count--;
                        }

                        if (execute) {
                            dest[destIndex++] = (byte) count;
                            for (int j = 0; j < count; j++) {
                                dest[destIndex++] = source[sourceIndex + j];
                            }
                        }
                        totalSize++;
                        totalSize += count;

                        sourceIndex = i + 1;
                        count = 0;

                        if (i != sourceLength - 1 && lastByte == source[i + 1]) {
                            sourceIndex = i;
                            count = 1;
                        }
                    }
                }

            } else {
                // A repeat ends at a different byte, which starts a new literal block; at the last
                // index that byte is emitted at once as a one-byte literal.
                if (source[i] != lastByte) {
                    if (execute) {
                        dest[destIndex++] = (byte) (count | 0x80);
                        dest[destIndex++] = lastByte;
                    }
                    totalSize += 2;
                    count = 1;
                    sourceIndex = i;
                    lastByte = source[i];

                    if (i == sourceLength - 1) {
                        if (execute) {
                            dest[destIndex++] = 1;
                            dest[destIndex++] = lastByte;
                        }
                        totalSize += 2;
                    }
                    inRepeat = false;
                } else {

                    count++;
                    // A repeat is cut at minRunThreshold, and the repeat state stays on if the
                    // following byte is the same.
                    if (count == minRunThreshold || i == sourceLength - 1) {
                        if (execute) {
                            dest[destIndex++] = (byte) (count | 0x80);
                            dest[destIndex++] = lastByte;
                        }
                        totalSize += 2;
                        sourceIndex = i + 1;
                        count = 0;
                        inRepeat = false;

                        if (i != sourceLength - 1 && lastByte == source[i + 1]) {
                            inRepeat = true;
                        }
                    }
                }
            }
        }

        return totalSize;
    }

    /**
     * Joins 3 high bits and 7 low bits into a value from 0 to 1023. Example: high 2 and low 5 give
     * 2 * 128 + 5 = 261.
     */
    private static long decodeSample(byte lowByte, byte highByte) {
        return ((highByte & 7) << 7) + (lowByte & 127);
    }

    /**
     * Only code 7 carries pressure.
     */
    private static boolean isPressureCode(byte code) {
        switch (code) {
            case 0:
                return false;
            case 1:
                return false;
            case 2:
                return false;
            case 3:
                return false;
            case 4:
                return false;
            case 5:
                return false;
            case 6:
                return false;
            case 7:
                return true;
            default:
                return false;
        }
    }
}
