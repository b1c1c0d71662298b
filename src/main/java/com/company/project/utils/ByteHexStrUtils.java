package com.company.project.utils;

import java.nio.charset.StandardCharsets;

public class ByteHexStrUtils {

    /**
     * "2442420e" gives 0x24 0x42 0x42 0x0e; upper and lower case digits are both accepted.
     */
    public static byte[] hexStringToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * Reads the bytes as ASCII text: 0x42 0x37 gives "B7".
     */
    public static String getStringForBytes(byte[] bytes) {
        return new String(bytes, StandardCharsets.US_ASCII);
    }
}
