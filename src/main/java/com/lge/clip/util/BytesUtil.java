package com.lge.clip.util;

public class BytesUtil {

    private BytesUtil(){
        // utility class
    }

    /**
     * Read 4 unsigned bytes of data and interpret it as little-endian order.
     * @param bytes byte array
     * @param offset data ofsset
     * @return value in long
     */
    public static long uint32LeToLong(byte[] bytes, int offset){
        long value = 0x00L;

        // Masking with 0xFF undoes sign extension. Without it, byte -1 would set every bit of the
        // long. Example: {0x01, 0x02, 0x03, 0x04} gives 0x04030201.
        value = value | ((long) (bytes[offset]) & 0xFFL);
        value = value | ((long) (bytes[offset + 1]) & 0xFFL) << 8;
        value = value | ((long) (bytes[offset + 2]) & 0xFFL) << 16;
        value = value | ((long) (bytes[offset + 3]) & 0xFFL) << 24;

        return value;
    }


    /**
     * Convert long to little-endian byte array.
     * @param value long value
     * @return byte array
     */
    public static byte[] longToUint32Le(long value){
        byte[] bytes = new byte[4];

        bytes[0] = (byte) (value & 0xFFL);
        bytes[1] = (byte) ((value >> 8) & 0xFFL);
        bytes[2] = (byte) ((value >> 16) & 0xFFL);
        bytes[3] = (byte) ((value >> 24) & 0xFFL);

        return bytes;
    }


    /**
     * Read 4 unsigned bytes of data and interpret it as big-endian order.
     * @param bytes byte array
     * @param offset data ofsset
     * @return value in long
     */
    public static long uint32BeToLong(byte[] bytes, int offset){
        long value = 0;

        value = value | (((long) (bytes[offset]) & 0xFFL) << 24);
        value = value | (((long) (bytes[offset + 1]) & 0xFFL) << 16);
        value = value | (((long) (bytes[offset + 2]) & 0xFFL) << 8);
        value = value | ((long) (bytes[offset + 3]) & 0xFFL);

        return value;
    }


    /**
     * Convert long to big-endian byte array.
     * @param value long value
     * @return byte array
     */
    public static byte[] longToUint32Be(long value){
        byte[] bytes = new byte[4];

        bytes[3] = (byte) (value & 0xFFL);
        bytes[2] = (byte) ((value >> 8) & 0xFFL);
        bytes[1] = (byte) ((value >> 16) & 0xFFL);
        bytes[0] = (byte) ((value >> 24) & 0xFFL);

        return bytes;
    }


    /**
     * This function is the same as the String.indexOf function that works with strings.
     * @param bytes byte array
     * @param b byte value of interest
     * @return index value
     */
    public static int indexOf(byte[] bytes, byte b){
        for (int i = 0; i < bytes.length; i++){
            if (bytes[i] == b) {
                return i;
            }
        }
        return -1;
    }
}
