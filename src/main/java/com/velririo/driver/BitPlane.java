package com.velririo.driver;

/**
 * A zeroed byte buffer into which image pixels are packed at 1, 2, 4 or 8
 * bits per pixel, depending on the mode.
 */
final class BitPlane
{
	int columns;
	int mode;
	int alignedX;
	int width;
	int height;
	int rowBytes;
	int size;
	int pixelOffset;
	byte[] data;

	/**
	 * Indexed by a pixel's place within its byte; place 0 is the high bit.
	 */
	static final int[] bitMasks =
	{
	0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01
	};

	/**
	 * Computes the row layout for the given region and allocates a zeroed
	 * buffer for it.
	 */
	final boolean
		allocate
		(
		int xOrigin,
		int yOrigin,
		int width,
		int height
		)
	{
		// Mode 0 and any unknown mode use 1 bit per pixel.
		switch (this.mode)
			{
			//
			// ---- 2 bits per pixel, four pixels per byte
			//
			case 1:
				// Example: xOrigin 5, width 6 spans pixels 5-10, giving 10/4 - 5/4 + 1 = 2 bytes
				// per row, alignedX 4, pixelOffset 1 and a padded width of 8 pixels.
				this.columns = (xOrigin + width - 1)/4 - (xOrigin/4) + 1;
				this.rowBytes = 4*this.columns;
				this.alignedX = 4*(xOrigin/4);
				this.pixelOffset = xOrigin%4;
				this.width = this.rowBytes;
				this.height = height;
				break;

			//
			// ---- 4 bits per pixel, two pixels per byte
			//
			case 2:
				this.columns = (xOrigin + width - 1)/2 - (xOrigin/2) + 1;
				this.rowBytes = 2*this.columns;
				this.alignedX = 2*(xOrigin/2);
				this.pixelOffset = xOrigin%2;
				this.width = this.rowBytes;
				this.height = height;
				break;

			//
			// ---- 8 bits per pixel, one pixel per byte
			//
			case 3:
				this.columns = width;
				this.rowBytes = this.columns;
				this.alignedX = xOrigin;
				this.pixelOffset = 0;
				this.width = this.rowBytes;
				this.height = height;
				break;

			//
			// ---- 1 bit per pixel, eight pixels per byte
			//
			default:
				this.columns = (xOrigin + width - 1)/8 - (xOrigin/8) + 1;
				this.rowBytes = 8*this.columns;
				this.alignedX = 8*(xOrigin/8);
				this.pixelOffset = xOrigin%8;
				this.width = this.rowBytes;
				this.height = height;
				break;
			} // switch
		//
		// ---- allocate the block
		//
		this.size = this.columns*height;
		int index;
		this.data = new byte[this.size];
		if (this.data != null)
			{
			//
			// ---- erase buffer
			//
			for (index = 0; index < this.size; index ++)
				this.data[index] = 0;
			return true;
			} // if
		else
			return false;
	} // allocate()


	public
		BitPlane
		(
		)
	{
	} // BitPlane()


} // BitPlane
