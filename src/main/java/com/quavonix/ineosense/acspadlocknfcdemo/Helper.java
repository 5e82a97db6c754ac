package com.quavonix.ineosense.acspadlocknfcdemo;

import java.io.IOException;

public class Helper {

    /**
     * Two hex digits make one byte: "18FF" gives 0x18, 0xFF.
     */
    public static byte[] hexStringToByteArray(String hexa) {
        byte[] bytes = new byte[hexa.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hexa.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * Two upper case hex digits per byte.
     */
    public static String byteArrayToHexString(byte[] bytes) {
        StringBuilder hexa = new StringBuilder();
        for (byte b : bytes) {
            hexa.append(String.format("%02X", b & 0xFF));
        }
        return hexa.toString();
    }

    /**
     * CRC-16/CCITT in its XMODEM form (polynomial 0x1021, initial value 0) over the bytes the hex
     * string stands for, as 4 upper case hex digits.
     */
    public static String calculateCrcCcittXmodem(String hexa) {
        int crc = 0;
        for (byte b : hexStringToByteArray(hexa)) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return String.format("%04X", crc & 0xFFFF);
    }

    /**
     * Throws when an ISO 15693 response is empty or has the error flag (0x01) set.
     */
    public static void validateNfcVTransceived(byte[] response) throws IOException {
        if (response == null || response.length == 0) {
            throw new IOException("Empty NFC-V response");
        }
        if ((response[0] & 0x01) != 0) {
            throw new IOException("NFC-V error response: " + byteArrayToHexString(response));
        }
    }
}
