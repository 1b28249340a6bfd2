package com.velririo.driver;

import java.awt.Rectangle;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The signature store. The reader thread writes it while the AWT thread reads it, so every member
 * that touches the strokes or regions is synchronized.
 */
public final class PadListener
{
	private LcdDevice owner;

	/**
	 * One Slice per stroke; the last one is the current stroke.
	 */
	private Vector slices = new Vector();
	private boolean changed;

	/**
	 * The capture window in logical coordinates, null while none is set.
	 */
	private Rectangle window;

	/**
	 * The regions in logical coordinates, by id.
	 */
	private Hashtable regions = new Hashtable();

	public final void
		setOwner
		(
		LcdDevice owner
		)
	{
		this.owner = owner;
	} // setOwner()


	public final synchronized void
		startStroke
		(
		)
	{
		this.slices.addElement(new Slice());
		this.changed = true;
	} // startStroke()


	/**
	 * Appends the point to the current stroke, starting one if there is none.
	 */
	public final synchronized void
		addPoint
		(
		int x,
		int y,
		long pressure
		)
	{
		if (this.slices.isEmpty())
			this.startStroke();
		((Slice) this.slices.lastElement()).points.addElement(new Point(x, y));
		this.changed = true;
	} // addPoint()


	/**
	 * Redraws the owner, outside the lock, when the signature changed since the last call.
	 */
	public final void
		update
		(
		)
	{
		boolean redraw;
		synchronized (this)
			{
			redraw = this.changed;
			this.changed = false;
			} // synchronized
		if (redraw && this.owner != null)
			this.owner.redraw();
	} // update()


	public final synchronized void
		clear
		(
		)
	{
		this.slices.removeAllElements();
	} // clear()


	/**
	 * Fills the lookup with a copy of the strokes.
	 */
	public final synchronized void
		query
		(
		Lookup lookup
		)
	{
		int index;
		lookup.slices.removeAllElements();
		for (index = 0; index < this.slices.size(); index++)
			{
			Slice copy = new Slice();
			copy.points = (Vector) ((Slice) this.slices.elementAt(index)).points.clone();
			lookup.slices.addElement(copy);
			} // for
	} // query()


	/**
	 * Sets the capture window; see toLogical for coords.
	 */
	public final synchronized void
		configure
		(
		PadConfig config,
		int coords,
		int x,
		int y,
		int width,
		int height
		)
	{
		this.window = toLogical(config, coords, x, y, width, height);
	} // configure(PadConfig, int, int, int, int, int)


	/**
	 * Sets region id; see toLogical for coords.
	 */
	public final synchronized void
		configure
		(
		PadConfig config,
		int id,
		int coords,
		int x,
		int y,
		int width,
		int height
		)
	{
		this.regions.put(Integer.valueOf(id), toLogical(config, coords, x, y, width, height));
	} // configure(PadConfig, int, int, int, int, int, int)


	/**
	 * With coords 1 the rectangle is in LCD pixels, converted through the LCD's place in the logical
	 * area: dataBits to stopBits across dataWidth pixels, parity to handshake down dataHeight
	 * pixels. Otherwise it is in logical coordinates already.
	 */
	private static Rectangle
		toLogical
		(
		PadConfig config,
		int coords,
		int x,
		int y,
		int width,
		int height
		)
	{
		int spanX;
		int spanY;
		if (coords != 1)
			return new Rectangle(x, y, width, height);
		spanX = config.stopBits - config.dataBits;
		spanY = config.handshake - config.parity;
		return new Rectangle
			(
			config.dataBits + x*spanX/config.dataWidth,
			config.parity + y*spanY/config.dataHeight,
			width*spanX/config.dataWidth,
			height*spanY/config.dataHeight
			);
	} // toLogical()


	/**
	 * Whether a logical point lies inside the capture window; everywhere while none is set.
	 */
	public final synchronized boolean
		isInRegion
		(
		int x,
		int y
		)
	{
		return this.window == null || this.window.contains(x, y);
	} // isInRegion()


	/**
	 * True for a point outside the capture window.
	 */
	public final boolean
		isPointRejected
		(
		int x,
		int y,
		long pressure
		)
	{
		return !this.isInRegion(x, y);
	} // isPointRejected()


	/**
	 * How many captured points lie inside region id, 0 for an unknown id.
	 */
	public final synchronized int
		signalAt
		(
		int id
		)
	{
		Rectangle region;
		Lookup strokes;
		Point point;
		int stroke;
		int index;
		int count;
		region = (Rectangle) this.regions.get(Integer.valueOf(id));
		count = 0;
		if (region == null)
			return count;
		strokes = new Lookup();
		this.query(strokes);
		for (stroke = 0; stroke < strokes.getCount(); stroke++)
			for (index = 0; index < strokes.valueAt(stroke); index++)
				{
				point = strokes.findPoint(stroke, index);
				if (region.contains(point.x, point.y))
					count++;
				} // for
		return count;
	} // signalAt()


} // PadListener
