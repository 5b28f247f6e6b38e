package org.alvotec.basen;

import java.nio.charset.Charset;

import org.apache.commons.codec.Charsets;

public class StringUtils {

    public static String newStringUtf8(final byte[] bytes) {
        return newString(bytes, Charsets.UTF_8);
    }

    private static String newString(final byte[] bytes, final Charset charset) {
        // Null input gives null rather than an exception.
        return bytes == null ? null : new String(bytes, charset);
    }

    public static byte[] getBytesUtf8(final String string) {
        return getBytes(string, Charsets.UTF_8);
    }

    private static byte[] getBytes(final String string, final Charset charset) {
        // Null input gives null, matching newString.
        if (string == null) {
            return null;
        }
        return string.getBytes(charset);
    }
}
