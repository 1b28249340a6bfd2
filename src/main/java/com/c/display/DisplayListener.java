/*
 * Method-less marker interface; LcdDisplay casts its registered listeners to this type.
 */
package com.c.display;

import java.util.EventListener;

public interface DisplayListener extends EventListener
{
} // DisplayListener
