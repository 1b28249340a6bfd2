/*
 * Event whose source is an LcdDisplay; the constructor is package-private.
 */
package com.c.display;

import java.util.EventObject;

public final class DisplayEvent extends EventObject
{

DisplayEvent
(
LcdDisplay display
)
{
	super(display);
} // DisplayEvent()


} // DisplayEvent
