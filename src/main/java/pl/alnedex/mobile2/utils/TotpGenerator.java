/*
 * Derives a 10-digit time-based one-time code in the manner of RFC 6238, using HMAC-SHA512 over
 * the number of whole intervals elapsed since the epoch. generateTotp builds an 8-byte counter,
 * has hmacSha512 sign it and then applies dynamic truncation. Any failure, such as a non-numeric
 * or zero interval, yields an empty string.
 */
package pl.alnedex.mobile2.utils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

class TotpGenerator {
    public static String generateTotp(byte[] secretBytes, String interval) {
        try {
            int intervalSeconds = Integer.parseInt(interval);
            byte[] counterBytes = new byte[8];
            // E.g. interval "30" at 1,700,000,000 seconds gives counter 56,666,666.
            long counter = System.currentTimeMillis() / 1000 / intervalSeconds;
            // Big-endian: the lowest byte of the counter goes last.
            for (int i = 7; i >= 0; i--) {
                counterBytes[i] = (byte) (0xff & counter);
                counter >>= 8;
            }

            byte[] hmacHash = hmacSha512(secretBytes, counterBytes);

            // The low 4 bits of the last byte pick an offset from 0 to 15, so offset+3 always
            // falls inside the 64-byte hash.
            int offset = hmacHash[hmacHash.length - 1] & 0xf;
            // Masking the top byte with 0x7f keeps the 31-bit value non-negative.
            int binaryDigest = ((hmacHash[offset] & 0x7f) << 24) |
                    ((hmacHash[offset + 1] & 0xff) << 16) |
                    ((hmacHash[offset + 2] & 0xff) << 8) |
                    (hmacHash[offset + 3] & 0xff);

            int totpDigits = (int) (binaryDigest % Math.pow(10, 10));
            StringBuilder totpString = new StringBuilder(Integer.toString(totpDigits));
            // Left-pads with zeros to 10 characters, e.g. 12345 becomes 0000012345.
            while (totpString.length() < 10) {
                totpString.insert(0, "0");
            }
            return totpString.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private static byte[] hmacSha512(byte[] key, byte[] message) throws InvalidKeyException, NoSuchAlgorithmException {
        Mac hmacSha512;
        try {
            hmacSha512 = Mac.getInstance("HmacSHA512");
        } catch (NoSuchAlgorithmException e) {
            hmacSha512 = Mac.getInstance("HmacSHA512");
        }
        // The key bytes are used as given; "RAW" only labels the key.
        SecretKeySpec keySpec = new SecretKeySpec(key, "RAW");
        hmacSha512.init(keySpec);
        return hmacSha512.doFinal(message);
    }
}
