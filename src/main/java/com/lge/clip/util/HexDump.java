/*
 * Formats a byte array as lines of 16. Each line holds a line break, an eight-digit hex offset,
 * each byte as two hex digits, then the printable text. A null array gives "null" and an empty
 * array gives an empty string.
 */
package com.lge.clip.util;

/**
 * Renders bytes for logs: 16 bytes a line, an offset, the hex values and the printable text.
 */
public class HexDump {
    private static final int BYTES_PER_LINE = 16;

    private HexDump() {
        // utility class
    }

    public static String dumpHexString(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        StringBuilder dump = new StringBuilder();
        for (int line = 0; line < bytes.length; line += BYTES_PER_LINE) {
            dump.append(String.format("%n%08X: ", line));
            StringBuilder text = new StringBuilder();
            for (int i = line; i < line + BYTES_PER_LINE; i++) {
                if (i < bytes.length) {
                    dump.append(String.format("%02X ", bytes[i]));
                    // Bytes are signed, so 0x80 and above are negative and print as '.' like
                    // control bytes.
                    text.append(bytes[i] >= 0x20 && bytes[i] < 0x7F ? (char) bytes[i] : '.');
                } else {
                    dump.append("   ");
                }
            }
            dump.append(' ').append(text);
        }
        return dump.toString();
    }
}
