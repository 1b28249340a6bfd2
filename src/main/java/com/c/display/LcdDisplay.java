package com.c.display;

import com.velririo.driver.FrameBuffer;
import com.velririo.driver.ImageEncoder;
import com.velririo.driver.LcdDevice;
import com.velririo.driver.Lookup;
import com.velririo.driver.PadConfig;
import com.velririo.driver.PadConnection;
import com.velririo.driver.PadListener;
import com.velririo.driver.Painter;
import com.velririo.driver.Point;
import com.velririo.driver.RefreshTimer;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.BufferedImage;
import java.util.Vector;

/**
 * AWT component that shows the pad picture and passes image, window, model and connection-state
 * requests on to the pad connection.
 */
public final class LcdDisplay extends Component implements LcdDevice
{
/**
 * Draws the current picture onto a graphics context.
 */
private transient Painter painter;

private transient PadListener engine;

/**
 * The connection to the pad hardware.
 */
private transient PadConnection connection;

/**
 * The connection state: <code>0</code> while closed, <code>1</code> while
 * open.
 */
private volatile int state;

private PadConfig settings;

private FrameBuffer viewport;

private FrameBuffer backBuffer;

private boolean ready;


/**
 * Creates the helper objects and leaves the connection closed.
 */
	public
		LcdDisplay()
	{
		//
		// ---- create the settings and buffers
		//
		this.settings = new PadConfig();
		this.viewport = new FrameBuffer();
		this.backBuffer = new FrameBuffer();
		this.timer = new RefreshTimer();
		this.ready = false;
		//
		// ---- create the helpers that work on the settings
		//
		this.engine = new PadListener();
		this.engine.setOwner(this);
		// The engine and settings must exist before the painter and connection, which are built on
		// them.
		this.painter = new Painter(this.engine, this.settings);
		this.connection = new PadConnection(this.settings, this.engine);
		this.encoder = new ImageEncoder(this.connection);
		//
		// ---- start closed
		//
		this.state = 0;
		this.pending = 0;
		this.flags = 0;
	} // LcdDisplay()


/**
 * Draws the current picture onto the component's graphics context, if it
 * has one.
 */
public final void
	redraw
	(
	)
{
	//
	// ---- if the viewport is in mode 1, then ...
	//
	if (this.viewport.getMode() == 1)
		{
		//
		// ---- update the canvas bounds
		//
		this.viewport.setWidth(this.getSize().width);
		this.viewport.setHeight(this.getSize().height);
		} // if
	//
	// ---- if the component has a graphics context, then ...
	//
	Graphics target;
	// getGraphics() returns null while the component is not displayable; nothing is drawn then.
	if
	(
		(target = this.getGraphics())
		!= null
	)
		{
		//
		// ---- ... draw the current frame into it
		//
		this.painter.paintBuffer(target, this.viewport, this.state);
		target.dispose();
		} // if
} // redraw()


/**
 * Creates an event for this component and walks a copy of the registered
 * <code>DisplayListener</code> objects.
 */
public final void
	notifyListeners
	(
	)
{
	Vector observers;
	int index;
	new DisplayEvent(this);
	//
	// ---- copy the listener list while holding the lock
	//
	synchronized(this)
		{
		// Walking a clone lets listeners be added or removed while the copy is in use; only the
		// copy is taken under the lock.
		observers = (Vector) this.listeners.clone();
		index = 0;
		} // synchronized
	for (; index < observers.size(); index++)
		{
		DisplayListener observer = (DisplayListener) observers.elementAt(index);
		} // for
	} // notifyListeners()


public final boolean
	isOpaque
	(
	)
{
	return true;
} // isOpaque()


/**
 * Called by AWT. Unlike redraw(), the viewport is resized in every mode, not only mode 1.
 */
public final void
	paint
	(
	Graphics graphics
	)
{
	//
	// ---- size the viewport to the component and draw
	//
	this.viewport.setWidth(this.getSize().width);
	this.viewport.setHeight(this.getSize().height);
	this.painter.paint(graphics, this.viewport, this.state);
} // paint()


public final void
	reset
	(
	)
{
	this.engine.clear();
	this.connection.invalidCount = 0;
	this.repaint();
} // reset()


public final void
	sendRegion
	(
	int coords,
	int x,
	int y,
	int width,
	int height
	)
{
	this.engine.configure(this.settings, 1, 0, 0, width, height);
} // sendRegion()


public final void
	sendWindow
	(
	int id,
	int coords,
	int x,
	int y,
	int width,
	int height
	)
{
	this.engine.configure
		(
		this.settings,
		id,
		1,
		x,
		y,
		width,
		height
		);
} // sendWindow()


public final int
	readSignal
	(
	int id
	)
{
	return this.engine.signalAt(id);
} // readSignal()


public final void
	setPowerMode
	(
	int mode
	)
{
	this.settings.setRotation(2);
	//
	// ---- reset the connection if it is open
	//
	if (this.state != 0)
		this.connection.resetDevice();
} // setPowerMode()


public final boolean
	tryClear
	(
	int x,
	int y,
	int width,
	int height
	)
{
	return this.connection.sendWindow(0, 0, width, height);
} // tryClear()


/**
 * Copies the image into an RGB buffer and sends it to the pad.
 */
public final boolean
	sendImage
	(
	int mask,
	int planeCount,
	int xOrigin,
	int yOrigin,
	int planeWidth,
	int planeHeight,
	Image image
	)
{
	BufferedImage target;
	MediaTracker loading;
	int width;
	int height;
	//
	// ---- wait until the image has loaded
	//
	// Image.getWidth and getHeight return -1 until the image has loaded, a size that BufferedImage
	// rejects, so the tracker waits for the loading to end first.
	loading = new MediaTracker(this);
	loading.addImage(image, 0);
	try
	{
	loading.waitForID(0);
	} // try
	catch (InterruptedException exception)
	{
	Thread.currentThread().interrupt();
	} // catch
	width = image.getWidth(this);
	height = image.getHeight(this);
	target = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
	Graphics context = target.getGraphics();
	context.drawImage(image, 0, 0, this);
	context.dispose();
	// Plane count 2 takes the encoder's bitmap path with its packMode level.
	return this.encoder.encode(0, 2, xOrigin, yOrigin, planeWidth, planeHeight, target);
} // sendImage()


public final boolean
	checkRegion
	(
	int format,
	int x,
	int y,
	int width,
	int height
	)
{
	return this.connection.sendBitmap
		(
		0,
		0,
		0,
		width,
		height
		);
} // checkRegion()


public final int
	getState
	(
	)
{
	return this.state;
} // getState()


/**
 * Opens (<code>1</code>) or closes (<code>0</code>) the connection to the
 * pad, then pauses for 10 ms.
 *
 * @param state     the requested connection state
 */
public final void
	setState
	(
	int state
	)
{
	//
	// ---- if opening a closed connection, then ...
	//
	if (state == 1 && this.state == 0)
		{
		//
		// ---- ... give up if the timer cannot be armed
		//
		if (!this.timer.arm(this.engine))
			return;
		//
		// ---- create connection
		//
		if (this.connection.connect())
			{
			// State becomes 1 only after connect() succeeds; a failed connect, like a timer that
			// cannot be armed, leaves the connection closed without reporting it.
			this.repaint();
			this.state = 1;
			this.connection.resetDevice();
			} // if
		} // if
	//
	// ---- close an open connection
	//
	else if (state == 0 && this.state == 1)
		{
		this.connection.disconnect();
		this.repaint();
		this.state = 0;
		} // if
	try
	{
	// The pause runs on every call except a failed arm, including requests that change nothing.
	Thread.sleep(10);
	} // try
	catch (InterruptedException exception)
	{
	//
	// ---- an interrupted pause ends early and keeps the interrupt for the caller
	//
	Thread.currentThread().interrupt();
	} // catch
} // setState()


public final int
	getColumnCount
	(
	)
{
	return this.settings.getUsableWidth();
} // getColumnCount()


public final int
	getRowCount
	(
	)
{
	return this.settings.getUsableHeight();
} // getRowCount()


public final void
	setModelName
	(
	String name
	)
{
	this.settings.setPortName(name);
} // setModelName()


/**
 * Stores the model name. For "SignatureGemLCD4X3" the pad is queried to
 * pick between the old and the new variant of that model.
 */
public final void
	setModel
	(
	String model
	)
{
	if ("SignatureGemLCD4X3".equals(model))
		{
		//
		// ---- ask the pad, opening the connection briefly if needed
		//
		boolean oldVariant;
		// The pad is queried only over a connection, so a closed one is opened just for the query
		// and closed again; if it cannot be opened, the New variant is chosen.
		if (this.state == 0)
			{
			if (this.connection.connect())
				{
				oldVariant = this.connection.isReady();
				this.connection.disconnect();
				} // if
			else
				oldVariant = false;
			} // if
		else
			{
			oldVariant = this.connection.isReady();
			} // else
		if (oldVariant)
			this.settings.setModel("SignatureGemLCD4X3Old");
		else
			this.settings.setModel("SignatureGemLCD4X3New");
		} // if
	else
		this.settings.setModel(model);
} // setModel()


public final int
	getPixelWidth
	(
	)
{
	return this.settings.getDataWidth();
} // getPixelWidth()


public final int
	getPixelHeight
	(
	)
{
	return this.settings.getDataHeight();
} // getPixelHeight()


private Vector listeners = new Vector();
private transient int pending;
private transient RefreshTimer timer;
private ImageEncoder encoder;
private int flags;


public final int
	getStatus
	(
	)
{
	//
	// ---- initialize local references
	//
	int return_value = 0;
	Lookup indices = new Lookup();
	//
	// ---- determine length
	//
	this.engine.query(indices);
	return_value = indices.getCount();
	return return_value;
} // getStatus()


public final int
	getStatusAt
	(
	int index
	)
{
	//
	// ---- initialize local references
	//
	int return_value = 0;
	// Queries again on each call, so the list may change after getStatus(), and an index below an
	// earlier count may no longer be valid.
	Lookup indices = new Lookup();
	//
	// ---- determine value
	//
	this.engine.query(indices);
	return_value = indices.valueAt(index);
	return return_value;
} // getStatusAt()


public final int
	getPointX
	(
	int stroke,
	int point
	)
{
	//
	// ---- initialize local references
	//
	int return_value = 0;
	// Returns 0 both while the timer count is above one and when the stroke has no such point,
	// so 0 does not tell these apart.
	Lookup indices = new Lookup();
	Point location;
	//
	// ---- return 0 while the timer count is above one
	//
	if (this.timer.getCount() > 1)
		return 0;
	//
	// ---- determine value
	//
	this.engine.query(indices);
	location = indices.findPoint(stroke, point);
	if (location != null)
		return_value = location.x;
	return return_value;
} // getPointX()


public final int
	getPointY
	(
	int stroke,
	int point
	)
{
	//
	// ---- initialize local references
	//
	int return_value = 0;
	// Same rules as getPointX(): 0 also stands for a busy timer or no point found.
	Lookup indices = new Lookup();
	Point location;
	//
	// ---- return 0 while the timer count is above one
	//
	if (this.timer.getCount() > 1)
		return 0;
	//
	// ---- determine value
	//
	this.engine.query(indices);
	location = indices.findPoint(stroke, point);
	if (location != null)
		return_value = location.y;
	return return_value;
} // getPointY()


} // LcdDisplay
