/*
 * Encrypts a string with an RSA public key that arrives as Base64 of an XML key document holding
 * Base64 Modulus and Exponent elements. encryptRsa decodes the outer Base64, has the two extract
 * methods pull each element's text with a pull parser, builds the key from those bytes and returns
 * the PKCS#1 v1.5 ciphertext as unwrapped Base64. No step throws to the caller: the extract
 * methods return from their own catch, and encryptRsa returns an empty string on any exception.
 */
package pl.alnedex.mobile2.utils;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class RsaEncryptor {

    private static String decodeBase64(String base64String) {
        byte[] utf8Data = base64String.getBytes(StandardCharsets.UTF_8);
        byte[] decodedBytes = Base64.decode(utf8Data, Base64.NO_WRAP);
        // The bytes become text in the platform default charset, which is UTF-8 on Android.
        return new String(decodedBytes);
    }

    public static String encryptRsa(String key, String secretPin) {
        try {
            // The outer Base64 is decoded once for each element, and each extract call parses the
            // whole XML again.
            byte[] exponent = Base64.decode(extractExponent(decodeBase64(key)), Base64.NO_WRAP);
            byte[] modulus  = Base64.decode(extractModulus(decodeBase64(key)), Base64.NO_WRAP);

            // Signum 1 reads the bytes as a positive big-endian magnitude, so a modulus whose
            // first byte is 0x80 or more stays positive; e.g. bytes 01 00 01 give 65537.
            BigInteger modulusBigInt = new BigInteger(1, modulus);
            BigInteger exponentBigInt = new BigInteger(1, exponent);

            RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(modulusBigInt, exponentBigInt);
            KeyFactory fact = KeyFactory.getInstance("RSA");
            PublicKey publ  = fact.generatePublic(rsaPublicKeySpec);

            // RSA encrypts a single block here, so the UTF-8 bytes of the input must fit the key
            // length minus the 11 bytes of PKCS#1 padding.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
            cipher.init(Cipher.ENCRYPT_MODE, publ);

            return Base64.encodeToString(cipher.doFinal(secretPin.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    private static String extractExponent(String xmlKey) {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            // getBytes with UTF_16 writes a byte-order mark, and the null encoding lets the parser
            // detect the encoding from those bytes.
            parser.setInput(new ByteArrayInputStream(xmlKey.getBytes(StandardCharsets.UTF_16)), null);

            int eventType = parser.getEventType();
            String result = "";

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String currentTag = parser.getName();
                    // If Exponent occurs more than once the last one wins; with none the result
                    // stays empty.
                    if (currentTag.equals("Exponent")) {
                        result = parser.nextText();
                    }
                }

                eventType = parser.next();
            }

            return result;
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    private static String extractModulus(String xmlKey) {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new ByteArrayInputStream(xmlKey.getBytes(StandardCharsets.UTF_16)), null);

            int eventType = parser.getEventType();
            String result = "";

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String currentTag = parser.getName();
                    // Same walk as extractExponent, matching Modulus instead.
                    if (currentTag.equals("Modulus")) {
                        result = parser.nextText();
                    }
                }

                eventType = parser.next();
            }

            return result;
        } catch (Exception e) {
            return e.getMessage();
        }
    }
}
