/*
 * Checks PadConnection.compressRle against the run-length layout that the packed-image test
 * decodes.
 */
package com.velririo.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CompressRleTest {
    private static byte[] compress(int limit, byte[] source) {
        // The first call, given false and a one-byte array, returns the packed length used to size
        // the array. The second call fills the array and must return the same length.
        byte[] packed = new byte[PadConnection.compressRle(limit, source, source.length, new byte[1], false)];
        assertEquals(packed.length, PadConnection.compressRle(limit, source, source.length, packed, true));
        return packed;
    }

    @Test
    public void packsRepeatsAndLiterals() {
        assertArrayEquals(new byte[] {(byte) 0x83, 5, 1, 7}, compress(6, new byte[] {5, 5, 5, 7}));
        assertArrayEquals(new byte[] {3, 1, 2, 3}, compress(6, new byte[] {1, 2, 3}));
    }

    @Test
    public void cutsRunsAtTheirLimits() {
        byte[] literal = new byte[200];
        for (int i = 0; i < literal.length; i++) {
            literal[i] = (byte) i;
        }
        byte[] packed = compress(6, literal);
        // 200 distinct bytes need two literal headers, 127 and then 200 - 127 = 73, so 202 bytes
        // in all. packed[129] is the data byte literal[127].
        assertEquals(202, packed.length);
        assertEquals(127, packed[0]);
        assertEquals(73, packed[128]);
        assertEquals(127, packed[129]);
        // With limit 6, fourteen zeros are cut into runs of 6, 6 and 2.
        assertArrayEquals(new byte[] {(byte) 0x86, 0, (byte) 0x86, 0, (byte) 0x82, 0}, compress(6, new byte[14]));
    }
}
