package mpos.sdk.lib.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UtilTest {

    @Test
    public void framesCarryXorCrcAndLength() {
        assertEquals("1C0001001D", Util.getCommandCRC("1C000100"));
        assertTrue(Util.isCRCCorrect("1C0001001D"));
        assertTrue(Util.isCRCCorrect("1C0001001D1C00"));
        assertFalse(Util.isCRCCorrect("1C0001011D"));
        assertFalse(Util.isCRCCorrect("1C00020012"));
        assertEquals("0004", Util.intToHexForLen("00A4"));
        assertTrue(Util.haveNextPackageToSend("1C00010A17"));
        assertFalse(Util.haveNextPackageToSend("1C0001001D"));
        assertTrue(Util.isPackageFinished("1C0001001D"));
        assertFalse(Util.isPackageFinished("1C0103003132"));
        assertEquals("00000064", Util.longToHex(100, 8));
        assertEquals("AB", Util.hexToASCII("4142"));
    }

    @Test
    public void longPayloadSplitsIntoFlaggedPackages() {
        String[] cmds = Util.splitCommandInLength("1BNDNN2538<DATA>", "0011223344", 4);
        assertArrayEquals(new String[] { "1B01042538" + "0011", "1B01042538" + "2233", "1B00032538" + "44" }, cmds);
        assertArrayEquals(new String[] { "1B00022538" }, Util.splitCommandInLength("1BNDNN2538<DATA>", "", 54));
    }

    @Test
    public void audioBitCodingRoundTripsInBothModes() {
        String aa = Util.manchesterEncodeToString(new byte[] { (byte) 0xAA });
        assertEquals("10" + "1001100110011001" + "01", aa);
        assertTrue(Util.addManchesterSyncCode(aa).contains("10100110011001100101111"));
        assertEquals("AA", Util.binaryToHex(Util.manchesterToBin(aa.substring(2, 18), "01")));
        String negative = aa.substring(2, 18).replace('1', 'x').replace('0', '1').replace('x', '0');
        assertEquals("10101010", Util.manchesterToBin(negative, "10"));
        String c3 = Util.manchesterEncodeToString(new byte[] { (byte) 0xC3 });
        assertEquals("C3", Util.binaryToHex(Util.manchesterToBin(c3.substring(2, 18), "01")));
        short[] wave = Util.wrapToShortSquareWave10("01", 100);
        assertEquals(70, wave.length);
        assertTrue(wave[0] > 1500 && wave[10] < -1500 && wave[20] == 0);
    }
}
