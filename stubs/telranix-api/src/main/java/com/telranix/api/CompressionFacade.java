/*
 * Stand-in for com.telranix.api.CompressionFacade of the device-fingerprinting SDK's API library,
 * which can't be had. It deflates the payload's UTF-8 bytes with java.util.zip and returns them
 * as one line of Base64, so the result can be sent as a text value.
 */
package com.telranix.api;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.zip.Deflater;

public final class CompressionFacade {

    private CompressionFacade() {
    }

    /**
     * @param payload text to compress
     * @param level   deflate level, 0 (none) to 9 (best); 1 is the fastest
     * @return the compressed text, Base64 without line breaks
     * @throws CompressionException if the payload is null or the level is out of range
     */
    public static String compress(String payload, int level) throws CompressionException {
        Deflater deflater = null;
        try {
            deflater = new Deflater(level);
            deflater.setInput(payload.getBytes(Charset.forName("UTF-8")));
            deflater.finish();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            while (!deflater.finished()) {
                out.write(buffer, 0, deflater.deflate(buffer));
            }
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (RuntimeException ex) {
            throw new CompressionException("Cannot compress payload", ex);
        } finally {
            if (deflater != null) {
                deflater.end();
            }
        }
    }
}
