package pl.alnedex.mobile2.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The request path of ApiClient is a TOTP of the decoded key. RFC 6238's SHA-512 vector for
 * time step 1 is 90693936 (eight digits); an interval of 10^9 s gives step 1 until 2033.
 */
public class TotpGeneratorTest {

    private static final byte[] RFC_SEED = "1234567890123456789012345678901234567890123456789012345678901234"
            .getBytes(StandardCharsets.US_ASCII);

    @Test
    public void codeIsTenDigitsEndingInTheRfcValue() {
        String code = TotpGenerator.generateTotp(RFC_SEED, "1000000000");
        assertEquals(10, code.length());
        assertTrue(code, code.endsWith("90693936"));
    }

    @Test
    public void badIntervalGivesEmptyCode() {
        assertEquals("", TotpGenerator.generateTotp(RFC_SEED, "x"));
        assertEquals("", TotpGenerator.generateTotp(RFC_SEED, "0"));
    }
}
