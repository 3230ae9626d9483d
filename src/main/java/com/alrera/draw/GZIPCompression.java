/*
 * Gzip-compresses strings as UTF-8 bytes and turns such bytes back into strings. decompress checks
 * the two gzip header bytes first, so plain UTF-8 bytes pass through unchanged.
 */
package com.alrera.draw;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GZIPCompression {

    /**
     * Null or empty input gives null, not an empty array.
     */
    public static byte[] compress(String str) throws IOException {
        if (str == null || str.length() == 0) {
            return null;
        }
        ByteArrayOutputStream obj = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(obj);
        gzip.write(str.getBytes("UTF-8"));
        gzip.flush();
        // close writes the gzip trailer, so it must come before toByteArray or the output is
        // incomplete.
        gzip.close();
        return obj.toByteArray();
    }

    public static String decompress(byte[] bytes) throws IOException {
        StringBuilder outStr = new StringBuilder();
        // Null or empty input gives an empty string.
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        if (isCompressed(bytes)) {
            final GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(bytes));
            final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(gis, "UTF-8"));

            char[] buffer = new char[4096];
            int read;

            // Reads characters rather than lines, so line breaks come back as they went in.
            while ((read = bufferedReader.read(buffer)) != -1) {
                outStr.append(buffer, 0, read);
            }
            bufferedReader.close();
        } else {
            outStr.append(new String(bytes, "UTF-8"));
        }
        return outStr.toString();
    }

    public static boolean isCompressed(final byte[] compressed) {
        // Gzip streams begin with 0x1f then 0x8b, the low and high bytes of GZIP_MAGIC; arrays
        // shorter than two bytes count as uncompressed.
        return compressed.length > 1 && (compressed[0] == (byte) (GZIPInputStream.GZIP_MAGIC)) && (compressed[1] == (byte) (GZIPInputStream.GZIP_MAGIC >> 8));
    }

}
