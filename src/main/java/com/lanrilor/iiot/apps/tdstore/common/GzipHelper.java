/*
 * Compresses a byte array to gzip format in memory.
 */
package com.lanrilor.iiot.apps.tdstore.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.zip.GZIPOutputStream;

public class GzipHelper {

    public static byte[] compressDataWithGzip(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The bytes are read only after the try block has closed the gzip stream, which writes the
        // remaining data and the gzip trailer; read earlier, they would be incomplete.
        return out.toByteArray();
    }
}
