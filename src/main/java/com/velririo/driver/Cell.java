/*
 * Pairs an index with a Slice; both fields are package-private.
 */
package com.velririo.driver;

final class Cell
{
	int index;

	Slice slice;


} // Cell
