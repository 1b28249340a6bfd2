/*
 * Holds an integer x/y point and an 8-bit flags value.
 */
package com.velririo.driver;

final class PackedPoint {
	  int xCoord;
	  int yCoord;
	  int flags;

	  public PackedPoint(int xCoord, int yCoord, int flags) {
	    this.xCoord = xCoord;
	    this.yCoord = yCoord;
	    // Masking keeps only the low eight bits, so 300 becomes 44.
	    this.flags = flags & 255;
	  }

	  public PackedPoint() {
	    this.xCoord = 0;
	    this.yCoord = 0;
	    this.flags = 0;
	  }
}
