package com.velririo.driver;

import java.awt.image.BufferedImage;
import java.util.zip.Deflater;

/**
 * Packs an image into a <code>BitPlane</code> and sends it to the pad as a
 * single packet, compressed when the pad settings ask for it.
 */
public final class ImageEncoder
{


public
	ImageEncoder
	(
	PadConnection sink
	)
{
	this.sink = sink;
} // ImageEncoder()


/**
 * Packs the image, compresses it if configured and sends one packet, returning sendPacket's
 * result. A closed connection is opened here and closed afterwards.
 */
public final boolean
	encode
	(
	int history,
	int planeCount,
	int xOrigin,
	int yOrigin,
	int width,
	int height,
	BufferedImage image
	)
{
	//
	// ---- initialize local state
	//
	BitPlane frames;
	int h;
	int v;
	frames = new BitPlane();
	switch (planeCount)
		{
		//
		// ---- formats 0 and 1 send no bitmap data
		//
		case 0:
		case 1:
			frames.allocate
				(
				xOrigin,
				yOrigin,
				width,
				height
				);
			// Allocation still runs so alignedX and rowBytes reach the header; size 0 leaves the
			// packet without bitmap bytes.
			frames.size = 0;
			break;

		default:
			//
			// ---- a zero size means the whole image
			//
			if (width == 0)
				width = image.getWidth();
			if (height == 0)
				height = image.getHeight();
			frames.allocate
				(
				xOrigin,
				yOrigin,
				width,
				height
				);
			//
			// ---- copy rgb data to bitmap
			//
			for (h = 0; h < width; h++)
				{
				// h walks columns and v rows.
				for (v = 0; v < height; v++)
					{
					int code;
					// getRGB sets the alpha byte; the palettes below match the colour alone.
					code = image.getRGB(h, v) & 0xFFFFFF;
					switch (frames.mode)
						{
						//
						// ---- 2 bits per pixel
						//
						case 1:
							switch (code)
								{
								case 0x000000:
									code = 0;
									break;

								case 0xFF0000:
									code = 2;
									break;

								case 0xFFFF00:
									code = 1;
									break;

								case 0xFFFFFF:
									code = 3;
									break;

								default:
									code = 0;
									break;
								} // switch
							if
							(
								frames.data != null &&
								h < frames.width &&
								h >= 0 &&
								v < frames.height &&
								v >= 0
							)
								{
								int position;
								int alignment;
								//
								// ---- find position
								//
								position = (h + frames.pixelOffset)/4 +
									v*frames.columns;
								// Example: pixelOffset 1, h 2, v 3 and 2 columns give position 0 +
								// 6 = 6 and alignment 3, so the code lands in the low two bits.
								alignment = (h + frames.pixelOffset)%4;
								//
								// ---- add pixel
								//
								if (position < frames.size)
									{
									//
									// ---- the leftmost pixel takes the high bits
									//
									switch (alignment)
										{
										case 0:
											code = code << 6;
											break;
										
										case 1:
											code = code << 4;
											break;

										case 2:
											code = code << 2;
											break;
										
										default:
											break;
										} // switch
									// OR-ing works only because allocate() zeroed the buffer.
									frames.data[position] |= code;
									} // if
								} // if
							break;

						//
						// ---- 4 bits per pixel, 16-colour palette
						//
						case 2:
							switch (code)
								{
								case 0x000000:
									code = 0;
									break;

								case 0x000080:
									code = 4;
									break;

								case 0x0000FF:
									code = 12;
									break;

								case 0x008000:
									code = 2;
									break;

								case 0x008080:
									code = 6;
									break;

								case 0x00FF00:
									code = 10;
									break;

								case 0x00FFFF:
									code = 14;
									break;

								case 0x800000:
									code = 1;
									break;

								case 0x800080:
									code = 5;
									break;

								case 0x808000:
									code = 3;
									break;

								case 0x808080:
									code = 8;
									break;

								case 0xC0C0C0:
									code = 7;
									break;

								case 0xFF0000:
									code = 9;
									break;

								case 0xFF00FF:
									code = 13;
									break;

								case 0xFFFF00:
									code = 11;
									break;

								case 0xFFFFFF:
									code = 15;
									break;

								default:
									code = 0;
									break;
								} // switch
							if
							(
								frames.data != null &&
								h < frames.width &&
								h >= 0 &&
								v < frames.height &&
								v >= 0
							)
								{
								int position;
								int alignment;
								//
								// ---- find position
								//
								position = (h + frames.pixelOffset)/2 +
									v*frames.columns;
								alignment = (h + frames.pixelOffset)%2;
								//
								// ---- add pixel
								//
								if (position < frames.size)
									{
									//
									// ---- the left pixel takes the high nibble
									//
									if (alignment != 1)
										code = code << 4;
									frames.data[position] |= code;
									} // if
								} // if
							break;

						//
						// ---- 8 bits per pixel
						//
						case 3:
							if
							(
								frames.data != null &&
								h < frames.width &&
								h >= 0 &&
								v < frames.height &&
								v >= 0
							)
								{
								// Example: 0xFFFFFF gives 0x03 | 0x1C | 0xE0 = 0xFF; blue fills
								// bits 0-1, green 2-4, red 5-7.
								int position;
								//
								// ---- keep the top 3 red, 3 green and 2 blue bits
								//
								code = ((code & 0xC0) >> 6) |
									((code & 0xE000) >> 11) |
									((code & 0xE00000) >> 16);
								position = h + v*frames.columns;
								//
								// ---- add pixel
								//
								if (position < frames.size)
									frames.data[position] = (byte) code;
								} // if
							break;

						//
						// ---- 1 bit per pixel
						//
						default:
							//
							// ---- only near-black pixels set a bit
							//
							if
							(
								(code & 0xFF0000) <= 0x200000 &&
								(code & 0x00FF00) <= 0x002000 &&
								(code & 0x0000FF) <= 0x000020 &&
								frames.data != null &&
								h < frames.width &&
								h >= 0 &&
								v < frames.height &&
								v >= 0
							)
								{
								//
								// ---- find position
								//
								int position;
								int alignment;
								position = (h + frames.pixelOffset)/8 +
									v*frames.columns;
								// Example: pixelOffset 3 and h 10 give byte 13/8 = 1 of the row
								// and mask bitMasks[5] = 0x04.
								alignment = (h + frames.pixelOffset)%8;
								//
								// ---- add pixel
								//
								if (position < frames.size)
									frames.data[position] |=
										BitPlane.bitMasks[alignment];
								} // if
							break;
						} // switch
					} // for v
				} // for h
			break;
		} // switch
	//
	// ---- open the connection unless it is already open
	//
	boolean acquired;
	// acquired records whether the caller had the connection open, so only a connection opened
	// here is closed at the end.
	if (!this.sink.connected)
		{
		this.sink.connect();
		acquired = false;
		} // if
	else
		acquired = true;
	//
	// ---- compress the bitmap if the settings ask for it
	//
	byte[] payload;
	if (this.sink.config.compression != 0)
		{
		if (this.sink.config.deflate != 0)
			{
			byte[] packed;
			Deflater deflater;
			int index;
			// Data that does not shrink grows by at most about one byte in 3,000 plus 13 when
			// deflated, so one call always ends the stream in this buffer.
			packed = new byte[frames.size + frames.size/1000 + 64];
			deflater = new Deflater();
			deflater.setInput(frames.data);
			deflater.finish();
			this.sink.packetLength = deflater.deflate(packed);
			deflater.end();
			payload = new byte[this.sink.packetLength + 4];
			// packetLength now counts the four-byte length prefix as well as the deflated bytes.
			this.sink.packetLength += 4;
			for (index = 0; index < this.sink.packetLength - 4; index++)
				payload[index + 4] = packed[index];
			//
			// ---- prefix the total length, low byte first
			//
			payload[0] = (byte) this.sink.packetLength;
			payload[1] = (byte) (this.sink.packetLength >> 8);
			payload[2] = (byte) (this.sink.packetLength >> 16);
			payload[3] = (byte) (this.sink.packetLength >>> 24);
			} // if
		else
			{
			int level;
			// Only plane count 2 uses packMode; every other count falls back to defaultPackMode.
			if (planeCount == 2)
				level = this.sink.config.packMode;
			else
				level = this.sink.config.defaultPackMode;
			//
			// ---- measure the packed size, then pack
			//
			this.sink.packetLength = PadConnection.compressRle(level, frames.data, frames.size, new byte[1], false);
			payload = new byte[this.sink.packetLength];
			this.sink.packetLength = PadConnection.compressRle(level, frames.data, frames.size, payload, true);
			this.sink.packetLength = payload.length;
			} // else
		} // if
	else
		{
		payload = frames.data;
		this.sink.packetLength = frames.size;
		} // else
	//
	// ---- build the packet header
	//
	PacketHeader header;
	int modeBits;
	int offset;
	boolean sent;
	header = new PacketHeader(this.sink.packetLength);
	// Byte 0 picks the packet type: 7 or 23 plain, 8 or 24 packed, 26 or 25 deflated, the second
	// of each when history is non-zero.
	if (this.sink.config.compression != 0)
		{
		if (history == 0)
			header.bytes[0] = (byte) 8;
		else
			header.bytes[0] = (byte) 24;
		if (this.sink.config.deflate != 0)
			{
			if (history == 0)
				header.bytes[0] = (byte) 26;
			else
				header.bytes[0] = (byte) 25;
			} // if
		} // if
	else if (history == 0)
		header.bytes[0] = (byte) 7;
	else
		header.bytes[0] = (byte) 23;
	switch (frames.mode)
		{
		case 0:
			modeBits = 0;
			break;

		case 1:
			modeBits = 16;
			break;

		case 2:
			modeBits = 32;
			break;

		case 3:
			modeBits = 48;
			break;

		default:
			modeBits = 0;
			break;
		} // switch
	// Mode goes in bits 4-5 and plane count in the low bits; mode 1 with plane count 2 gives 0x12.
	header.setFormat(planeCount | modeBits);
	// Each field is two bytes, so values above 65535 keep only their low 16 bits.
	header.setX(frames.alignedX);
	header.setY(yOrigin);
	header.setWidth(frames.rowBytes);
	header.setHeight(height);
	//
	// ---- append the payload after the ten header bytes
	//
	if (payload.length <= header.payloadLength)
		{
		// payloadLength equals packetLength, so a payload longer than that is left out entirely
		// rather than cut.
		for (offset = 0; offset < payload.length; offset++)
			header.bytes[offset + 10] = payload[offset];
		} // if
	//
	// ---- send, then close the connection if it was opened here
	//
	sent = this.sink.sendCheckedPacket(header);
	// Reset runs after every send, whether or not it succeeded.
	this.sink.resetDevice();
	if (!acquired)
		this.sink.disconnect();
	return sent;
} // encode()


private PadConnection sink;


} // ImageEncoder
