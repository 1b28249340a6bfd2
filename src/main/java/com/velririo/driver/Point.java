package com.velririo.driver;

/**
 * A captured point in the pad's logical coordinates.
 */
public final class Point
{
	public int x;
	public int y;

	public
		Point
		(
		int x,
		int y
		)
	{
		this.x = x;
		this.y = y;
	} // Point()


} // Point
