package mpos.sdk.lib.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CryptoTest {

    @Test
    public void desAndTripleDesRoundTrip() {
        String enc = DESUtil.encryptionDes("133457799BBCDFF1", "0123456789ABCDEF");
        assertEquals("85E813540F0AB405", enc);
        assertEquals("0123456789ABCDEF", DESUtil.decryptionDes("133457799BBCDFF1", enc));
        String key16 = "0123456789ABCDEFFEDCBA9876543210";
        String enc16 = DESUtil.encryptionTriDes(key16, "1122334455667788");
        assertEquals("1122334455667788", DESUtil.decryptionTriDes(key16, enc16));
        String key24 = key16 + "89ABCDEF01234567";
        assertEquals("1122334455667788", DESUtil.decryptionTriDes(key24, DESUtil.encryptionTriDes(key24, "1122334455667788")));
    }

    @Test
    public void dukptIpekMatchesAnsiTestValue() {
        assertEquals("6AC292FAA1315B4D858AB3A3D7D5933A",
                DUKPTUtil.GenerateIPEK("0123456789ABCDEFFEDCBA9876543210", "FFFF9876543210E0"));
    }
}
