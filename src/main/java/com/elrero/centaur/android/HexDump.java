package com.elrero.centaur.android;

/**
 * Hex dumps of packets and messages for the log, and hex strings back to bytes.
 */
public final class HexDump {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private HexDump() {
    }

    /**
     * Dumps length bytes from offset as lines of 16 bytes, each led by its offset; with showText
     * the printable characters of the line follow it. The dump stops at the end of the array.
     */
    public static String dumpHexString(byte[] array, int offset, int length, boolean showText) {
        StringBuilder result = new StringBuilder();
        // The dump stops at the array's end even when length runs past it; an array of 10 bytes
        // with offset 4 and length 100 gives end 10.
        int end = Math.min(array.length, offset + length);
        for (int line = offset; line < end; line += 16) {
            // Line offsets count from the start offset, so the first line always reads 0x00000000.
            result.append(String.format("\n0x%08X ", line - offset));
            StringBuilder text = new StringBuilder();
            for (int i = line; i < line + 16; i++) {
                if (i < end) {
                    // The mask after the shift strips sign extension: (byte) 0xF0 >> 4 is -1, and
                    // & 0x0F makes it F.
                    result.append(HEX_DIGITS[(array[i] >> 4) & 0x0F]).append(HEX_DIGITS[array[i] & 0x0F]).append(' ');
                    text.append(array[i] >= 0x20 && array[i] < 0x7F ? (char) array[i] : '.');
                } else {
                    // Padding keeps the text column of a short last line under the text of full
                    // lines.
                    result.append("   ");
                }
            }
            if (showText) {
                result.append(' ').append(text);
            }
        }
        return result.toString();
    }

    public static byte[] hexStringToByteArray(String hexString) {
        // An odd-length string leaves its last digit unread, and a non-hex pair throws
        // NumberFormatException. A pair such as "FF" parses to 255 and is stored as the byte -1.
        byte[] bytes = new byte[hexString.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hexString.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
