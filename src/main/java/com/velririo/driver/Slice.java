package com.velririo.driver;

import java.util.Vector;

/**
 * One stroke: its Points in the order they were captured.
 */
final class Slice
{
	Vector points = new Vector();


} // Slice
