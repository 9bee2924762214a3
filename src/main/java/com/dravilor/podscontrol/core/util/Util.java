package com.dravilor.podscontrol.core.util;

public class Util {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Беззнаковое значение байта: от 0 до 255
     */
    public static int toInt(byte b) {
        return b & 0xFF;
    }

    /**
     * Байты в виде шестнадцатеричной строки в верхнем регистре
     */
    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(HEX[toInt(b) >>> 4]);
            sb.append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }
}
