package com.velririo.driver;

/**
 * The display that the driver redraws as ink arrives, reached without importing its package.
 */
public interface LcdDevice
{
	void redraw();
} // LcdDevice
