/*
 * Checks that a model name sets the logical and pixel sizes, and that "Custom" leaves the sizes it
 * finds unchanged.
 */
package com.c.display;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ModelTest {
    @Test
    public void modelGivesItsSizesAndCustomKeepsThem() {
        LcdDisplay display = new LcdDisplay();
        display.setModel("LCD4X5SE");
        assertEquals(2100, display.getColumnCount());
        assertEquals(1600, display.getRowCount());
        assertEquals(320, display.getPixelWidth());
        assertEquals(240, display.getPixelHeight());
        // The row count is not checked again after "Custom".
        display.setModel("Custom");
        assertEquals(2100, display.getColumnCount());
        assertEquals(320, display.getPixelWidth());
        assertEquals(240, display.getPixelHeight());
    }
}
