/*
 * Builds a packet of ten header bytes followed by payloadLength payload bytes, which the caller
 * copies in from offset 10. Byte 1 holds the format, and bytes 2 to 9 hold x, y, width and height
 * as 16-bit values, high byte first.
 */
package com.velririo.driver;

/**
 * A packet of ten header bytes followed by the payload.
 */
final class PacketHeader
{
	/**
	 * Byte 0 stays zero here; the caller writes the packet type into it.
	 */
	byte[] bytes;
	int payloadLength;
	int totalLength;

	public
		PacketHeader
		(
		)
	{
		this.totalLength = 10;
		this.payloadLength = 0;
		this.bytes = new byte[this.totalLength];
	} // PacketHeader()


	public
		PacketHeader
		(
		int amount
		)
	{
		this.totalLength = amount + 10;
		this.payloadLength = amount;
		this.bytes = new byte[this.totalLength];
	} // PacketHeader(int)


	final void
		setFormat
		(
		int flags
		)
	{
		this.bytes[1] = ((byte) flags);
	} // setFormat(int)


	final void
		setX
		(
		int value
		)
	{
		this.bytes[2] = ((byte) (value >> 8));
		this.bytes[3] = (byte) value;
	} // setX(int)


	final void
		setY
		(
		int value
		)
	{
		this.bytes[4] = ((byte) (value >> 8));
		this.bytes[5] = (byte) value;
	} // setY(int)


	final void
		setWidth
		(
		int value
		)
	{
		this.bytes[6] = ((byte) (value >> 8));
		this.bytes[7] = (byte) value;
	} // setWidth(int)


	final void
		setHeight
		(
		int value
		)
	{
		this.bytes[8] = ((byte) (value >> 8));
		this.bytes[9] = (byte) value;
	} // setHeight(int)


} // PacketHeader
