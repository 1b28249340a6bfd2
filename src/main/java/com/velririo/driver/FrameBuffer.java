package com.velririo.driver;

/**
 * The viewport that strokes are drawn into.
 */
public final class FrameBuffer
{
	private int mode;
	private int width;
	private int height;

	public final int
		getMode
		(
		)
	{
		return this.mode;
	} // getMode()


	public final int
		getWidth
		(
		)
	{
		return this.width;
	} // getWidth()


	public final void
		setWidth
		(
		int width
		)
	{
		this.width = width;
	} // setWidth()


	public final int
		getHeight
		(
		)
	{
		return this.height;
	} // getHeight()


	public final void
		setHeight
		(
		int height
		)
	{
		this.height = height;
	} // setHeight()


} // FrameBuffer
