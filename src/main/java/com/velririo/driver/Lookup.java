package com.velririo.driver;

import java.util.Vector;

/**
 * A snapshot of the captured signature, filled by PadListener.query.
 */
public final class Lookup
{
	/**
	 * One Slice per stroke.
	 */
	Vector slices = new Vector();

	/**
	 * The number of strokes.
	 */
	public final int
		getCount
		(
		)
	{
		return this.slices.size();
	} // getCount()


	/**
	 * The number of points in a stroke, 0 for a stroke out of range.
	 */
	public final int
		valueAt
		(
		int stroke
		)
	{
		if (stroke < 0 || stroke >= this.slices.size())
			return 0;
		return ((Slice) this.slices.elementAt(stroke)).points.size();
	} // valueAt()


	/**
	 * A point of a stroke, or null when either index is out of range.
	 */
	public final Point
		findPoint
		(
		int stroke,
		int point
		)
	{
		if (point < 0 || point >= this.valueAt(stroke))
			return null;
		return (Point) ((Slice) this.slices.elementAt(stroke)).points.elementAt(point);
	} // findPoint()


} // Lookup
