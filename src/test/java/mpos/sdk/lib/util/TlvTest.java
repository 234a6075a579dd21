package mpos.sdk.lib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TlvTest {

    @Test
    public void decodesTemplateAndItsChildren() {
        String str = "70505F25031203015F24031703319F0702FF005A0854123456789012345F3401009F0D05F050FC88009F0E0500000000009F0F05F070FC88005F280201588E0E00000000000000005E0342031F039F4A0182";
        Tlv t = new Tlv();
        t.decodeTLV(str, str.length() / 2);
        assertTrue(t.getTlvMap().containsKey("70"));
        assertEquals("120301", t.getTlvMap().get("5F25"));
        assertEquals("5412345678901234", t.getTlvMap().get("5A"));
        assertTrue(Tlv.gettagEMVMessage("5A").length() > 0);
    }

    @Test
    public void constructedTagsWithTheLongLengthForm() {
        String str = "6F81055003414243" + "BF0C8103500141" + "5A021234";
        Tlv t = new Tlv();
        t.decodeTLV(str, str.length() / 2);
        assertEquals("5003414243", t.getTlvMap().get("6F"));
        assertEquals("500141", t.getTlvMap().get("BF0C"));
        assertEquals("41", t.getTlvMap().get("50"));
        assertEquals("1234", t.getTlvMap().get("5A"));
    }
}
