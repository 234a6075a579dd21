package mpos.sdk.lib.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommandsTest {

    @Test
    public void splitsMagneticTracks() {
        String data = "A1" + "4142" + "A2" + "F5" + "A3" + "F1";
        assertArrayEquals(new String[] { data, "AB", "T2 Empty", "T3 Error" }, Commands.splitMagneticCardData(data));
        assertNull(Commands.splitMagneticCardData("4142"));
    }

    @Test
    public void splitsCardInfo() {
        String data = "A1" + "4A4F484E" + "A2" + "31323334" + "A3" + "32363132";
        assertArrayEquals(new String[] { data, "JOHN", "1234", "26/12" }, Commands.splitCardInfodData(data));
    }

    @Test
    public void messageTablesLookUpCodes() {
        assertEquals("Low Battery", Commands.getResponseMessage("18"));
        assertEquals("Card inserted", Commands.getICCStatusResponseMessage("01"));
        assertEquals("Full", Commands.getBatteryStatusResponseMessage("03"));
        assertEquals("Not support command", Commands.getErrorCodeResponseMessage("02"));
        assertEquals("Online approved", Commands.getResultResponseMessage("02"));
        assertEquals("Please wait", Commands.getDisplayResponseMessage("05"));
        assertEquals("", Commands.getResponseMessage("99"));
    }
}
