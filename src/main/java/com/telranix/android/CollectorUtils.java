package com.telranix.android;

import android.text.TextUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.Collection;

/**
 * Static helpers for the collectors. The private constructor prevents instances.
 */
class CollectorUtils {

  private CollectorUtils() {
  }

  /**
   * Find an executable inside directories.
   *
   * @param directories Directories to look into
   * @param fileName Name of the file to look for
   * @return The executable file or null if not found
   */
  public static File findExecutable(Collection<String> directories, String fileName) {
    // Directories are tried in iteration order and the first executable match wins. A directory
    // whose check throws SecurityException is skipped, and null means no directory matched.
    for (String dir : directories) {
      final File file = new File(new File(dir), fileName);
      try {
        if (file.canExecute()) {
          return file;
        }
      } catch (SecurityException ee) {
        // Ignore
      }
    }
    return null;
  }

  /**
   * Get the version of the native collector.
   */
  public static String getVersion() {
    return "7.3.1";
  }

  /**
   * Escape string with custom method.
   * <p>
   * Same as JavaScript's escape(): characters outside [0-9A-Za-z@*_+-./] become %XX or %uXXXX.
   *
   * @param string string to be escaped
   * @return escaped string
   **/
  public static String javascriptEscape(String string) {
    // Null and empty input are returned unchanged.
    if (TextUtils.isEmpty(string)) {
      return string;
    }

    StringBuilder ret = new StringBuilder();

    // Runs of characters that need no escaping are copied in one substring starting at pos. Only
    // an escaped character flushes the run.
    int pos = 0; /* location to copy from */
    for (int i = 0; i < string.length(); ++i) {
      char chr = string.charAt(i);
      if (!(('0' <= chr) && (chr <= '9') || ('A' <= chr) && (chr <= 'Z') || ('a' <= chr) && (chr <= 'z'))) {
        switch (chr) {
          case '@':
          case '*':
          case '_':
          case '+':
          case '-':
          case '.':
          case '/':
            break;
          default:
            ret.append(string.substring(pos, i));
            pos = i + 1;
            String fmt = "";
            // For example, 'é' (0xE9) becomes "%E9", a space becomes "%20", and '€' (0x20AC)
            // becomes "%u20AC". Hex digits are upper case and padded to 2 or 4 digits.
            if (chr < 256) {
              fmt = "%%%02X";
            } else {
              fmt = "%%u%04X";
            }
            ret.append(String.format(fmt, (int) chr));
        }
      }
    }
    // Copies the tail after the last escaped character, or the whole string if nothing was
    // escaped.
    ret.append(string.substring(pos));

    return ret.toString();
  }

  /**
   * Unescapes a string.
   * <p>
   * Reverses {@link #javascriptEscape(String)}: %XX and %uXXXX sequences are decoded.
   *
   * @param string string to be unescaped
   * @return unescaped string
   * @throws IllegalArgumentException if an escape sequence is invalid
   **/
  public static String javascriptUnescape(String string) {
    if (TextUtils.isEmpty(string)) {
      return string;
    }

    StringBuilder ret = new StringBuilder();
    int pos = 0; /* location to copy from */
    for (int i = 0; i < string.length(); ++i) {
      if (string.charAt(i) == '%') {
        int start, end, skip_chars;
        String hex = "0";
        // "%u" needs four hex digits after it, so i + 5 must be in range; otherwise the sequence
        // is read as two-digit hex. For example, "%u20AC" gives '€' and "%41" gives 'A'. A '%'
        // with fewer than two characters after it throws.
        if (i + 5 < string.length() && string.charAt(i + 1) == 'u') {
          /* unicode escape */
          start = i + 2;
          end = i + 6;
          skip_chars = 6;
        } else if (i + 2 < string.length()) {
          /* hex escape */
          start = i + 1;
          end = i + 3;
          skip_chars = 3;
        } else {
          throw new IllegalArgumentException("Invalid escape sequence");
        }
        try {
          hex = string.substring(start, end);
          char val = (char) Integer.parseInt(hex, 16);
          ret.append(string.substring(pos, i));
          ret.append(val);
          pos = i + skip_chars;
          // Skips the rest of the escape; the loop's ++i moves past its last character.
          i += (skip_chars - 1);

        } catch (NumberFormatException e) {
          throw new IllegalArgumentException("Invalid escape sequence");
        }
      }
    }
    ret.append(string.substring(pos));

    return ret.toString();
  }

  /**
   * Get the hexadecimal SHA1 digest of an UTF-8 string.
   *
   * @param string The input string
   *
   * @return A hexadecimal string
   */
  public static String sha1(final String string) {
    try {
      // Returns null only if UTF-8 is unavailable.
      return sha1(string.getBytes("UTF-8"));
    } catch (UnsupportedEncodingException e) {
      // Ignore
    }
    return null;
  }

  /**
   * Get the hexadecimal SHA1 digest of a byte string.
   *
   * @param data The input data
   *
   * @return A hexadecimal string
   */
  private static String sha1(final byte[] data) {
    try {
      final MessageDigest md = MessageDigest.getInstance("SHA-1");
      final byte[] digest = md.digest(data);

      // A 20-byte SHA-1 digest gives 40 lowercase hex characters. A byte such as 0x0A prints as
      // "a", so it is padded to "0a".
      final StringBuilder sb = new StringBuilder(40);
      for (byte b : digest) {
        String s = Integer.toHexString(b & 0xFF);
        if (s.length() == 1) {
          sb.append("0");
        }
        sb.append(s);
      }
      return sb.toString();
    } catch (Exception ex) {
      //ignore
    }

    // Null when no SHA-1 provider exists or the digest fails.
    return null;
  }
}
