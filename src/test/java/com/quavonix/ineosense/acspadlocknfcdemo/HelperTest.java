/*
 * Pins the helpers to fixed results: three CRCs, a hex round trip, and which NFC-V responses
 * throw.
 */
package com.quavonix.ineosense.acspadlocknfcdemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class HelperTest {

    @Test
    public void crcIsXmodemAsFourHexDigits() {
        assertEquals("31C3", Helper.calculateCrcCcittXmodem("313233343536373839"));
        // The default device address followed by the default key; block 0 in MainActivityTest
        // carries this same CRC.
        assertEquals("BDBB", Helper.calculateCrcCcittXmodem("0138ABCD00000000"));
        // With initial value 0, zero bytes never set bit 15, so the result stays 0000.
        assertEquals("0000", Helper.calculateCrcCcittXmodem("0000000000000000"));
    }

    @Test
    public void hexRoundTrip() {
        byte[] bytes = Helper.hexStringToByteArray("18FF1234");
        assertArrayEquals(new byte[]{0x18, (byte) 0xFF, 0x12, 0x34}, bytes);
        assertEquals("18FF1234", Helper.byteArrayToHexString(bytes));
    }

    @Test
    public void responseErrorFlagIsRejected() throws Exception {
        Helper.validateNfcVTransceived(new byte[]{0x00});
        // Only bit 0 of the first byte counts as the error flag.
        assertThrows(Exception.class, () -> Helper.validateNfcVTransceived(new byte[]{0x01, 0x10}));
        assertThrows(Exception.class, () -> Helper.validateNfcVTransceived(new byte[0]));
        assertThrows(Exception.class, () -> Helper.validateNfcVTransceived(null));
    }
}
