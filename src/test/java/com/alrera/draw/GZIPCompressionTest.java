/*
 * Checks that GZIPCompression turns a points string and multi-line text into bytes that
 * isCompressed recognizes and that decompress gives back unchanged. It also checks three edge
 * cases: plain UTF-8 bytes pass through decompress as the same text, compressing an empty string
 * gives null, and decompressing null gives an empty string.
 */
package com.alrera.draw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GZIPCompressionTest {

    private static final String POINTS = "[100000000000000000001,10,20,-16777216,5, cut:100000000000000000001,11,21,-16777216,5]";

    @Test
    public void postPointsSurviveCompression() throws Exception {
        byte[] compressed = GZIPCompression.compress(POINTS);
        assertTrue(GZIPCompression.isCompressed(compressed));
        assertEquals(POINTS, GZIPCompression.decompress(compressed));
    }

    @Test
    public void plainBytesAndEmptyInput() throws Exception {
        // These bytes were never compressed, yet decompress still returns the original text, so it
        // has to tell plain input from GZIP data.
        assertEquals(POINTS, GZIPCompression.decompress(POINTS.getBytes("UTF-8")));
        assertEquals("line one\nline two\n", GZIPCompression.decompress(GZIPCompression.compress("line one\nline two\n")));
        assertNull(GZIPCompression.compress(""));
        assertEquals("", GZIPCompression.decompress(null));
    }
}
