package com.velririo.driver;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * A daemon timer that calls each armed engine's update() about every 50 ms.
 */
public final class RefreshTimer
{
	private Timer timer;
	private Vector engines = new Vector();

	/**
	 * Makes sure the engine is refreshed, once however often it is armed; returns whether it is
	 * (false for null).
	 */
	public final synchronized boolean
		arm
		(
		final PadListener engine
		)
	{
		if (engine == null)
			return false;
		if (!this.engines.contains(engine))
			{
			//
			// ---- start the timer on first use and schedule the engine
			//
			if (this.timer == null)
				this.timer = new Timer(true);
			this.engines.addElement(engine);
			this.timer.schedule(new TimerTask()
				{
				public void run()
				{
					engine.update();
				} // run()
				}, 50, 50);
			} // if
		return true;
	} // arm()


	/**
	 * How many engines the timer refreshes.
	 */
	public final synchronized int
		getCount
		(
		)
	{
		return this.engines.size();
	} // getCount()


} // RefreshTimer
