package com.velririo.driver;

import java.awt.Color;
import java.awt.Graphics;

/**
 * Draws the captured strokes as black polylines, scaled from the pad's logical area to the frame.
 */
public final class Painter
{
	private PadListener engine;
	private PadConfig settings;

	public
		Painter
		(
		PadListener engine,
		PadConfig settings
		)
	{
		this.engine = engine;
		this.settings = settings;
	} // Painter()


	/**
	 * Fills the frame white, then draws the strokes.
	 */
	public final void
		paint
		(
		Graphics graphics,
		FrameBuffer frame,
		int state
		)
	{
		graphics.setColor(Color.white);
		graphics.fillRect(0, 0, frame.getWidth(), frame.getHeight());
		this.paintBuffer(graphics, frame, state);
	} // paint()


	/**
	 * Draws the strokes only.
	 */
	public final void
		paintBuffer
		(
		Graphics graphics,
		FrameBuffer frame,
		int state
		)
	{
		Lookup strokes;
		Point point;
		int[] xs;
		int[] ys;
		int stroke;
		int index;
		strokes = new Lookup();
		this.engine.query(strokes);
		graphics.setColor(Color.black);
		for (stroke = 0; stroke < strokes.getCount(); stroke++)
			{
			//
			// ---- scale the stroke's points to the frame
			//
			xs = new int[strokes.valueAt(stroke)];
			ys = new int[xs.length];
			for (index = 0; index < xs.length; index++)
				{
				point = strokes.findPoint(stroke, index);
				xs[index] = point.x*frame.getWidth()/this.settings.getUsableWidth();
				ys[index] = point.y*frame.getHeight()/this.settings.getUsableHeight();
				} // for
			graphics.drawPolyline(xs, ys, xs.length);
			} // for
	} // paintBuffer()


} // Painter
