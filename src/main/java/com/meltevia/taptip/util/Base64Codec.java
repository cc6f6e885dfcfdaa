/*
 * Encodes bytes into Base64 text and decodes it back using the standard alphabet (A–Z, a–z, 0–9,
 * '+', '/') with '=' padding. The static block fills ENCODE_TABLE, which maps 6-bit values to
 * characters, and DECODE_TABLE, which maps ASCII codes back to 6-bit values or -1. encode handles
 * full 3-byte groups and then a 1- or 2-byte tail with padding. decode strips whitespace, requires
 * a multiple of 4 characters and returns null on any malformed input.
 */
package com.meltevia.taptip.util;

public final class Base64Codec {
   private static final int ASCII_TABLE_SIZE = 128;
    private static final int BYTE_BITS = 8;
    private static final int ENCODE_ALPHABET_SIZE = 64;
    private static final int GROUP_BITS = 24;
    private static final int QUAD_CHARS = 4;
    private static final int SIGN_MASK = -128;
    private static final int SIXTEEN_BITS = 16;
    private static char PAD_CHAR = '=';
    private static byte[] DECODE_TABLE = new byte[ASCII_TABLE_SIZE];
    private static char[] ENCODE_TABLE = new char[ENCODE_ALPHABET_SIZE];

    static {
        int i;
        int j;
        // Marks every ASCII code as invalid first, so only the 64 alphabet characters get a value
        // and isData rejects everything else, including '='.
        for (i = 0; i < ASCII_TABLE_SIZE; i++) {
            DECODE_TABLE[i] = (byte) -1;
        }
        for (i = 'Z'; i >= 'A'; i--) {
            DECODE_TABLE[i] = (byte) (i - 65);
        }
        for (i = 'z'; i >= 'a'; i--) {
            DECODE_TABLE[i] = (byte) ((i - 97) + 26);
        }
        for (i = '9'; i >= '0'; i--) {
            DECODE_TABLE[i] = (byte) ((i - 48) + 52);
        }
        DECODE_TABLE['+'] = (byte) 62;
        DECODE_TABLE['/'] = (byte) 63;
        for (i = 0; i <= 25; i++) {
            ENCODE_TABLE[i] = (char) (i + 65);
        }
        i = 26;
        int k = 0;
        while (i <= 51) {
            ENCODE_TABLE[i] = (char) (k + 97);
            i++;
            k++;
        }
        i = 52;
        j = 0;
        while (i <= 61) {
            ENCODE_TABLE[i] = (char) (j + 48);
            i++;
            j++;
        }
        ENCODE_TABLE[62] = '+';
        ENCODE_TABLE[63] = '/';
    }

    private static boolean isWhiteSpace(char c) {
        return c == ' ' || c == '\r' || c == '\n' || c == '\t';
    }

    private static boolean isPad(char c) {
        return c == PAD_CHAR;
    }

    private static boolean isData(char c) {
        // The c < 128 check must come first, since a character at or above 128 would index past
        // the end of DECODE_TABLE.
        return c < ASCII_TABLE_SIZE && DECODE_TABLE[c] != (byte) -1;
    }

    public static String encode(byte[] data) {
        if (data == null) {
            return null;
        }
        int dataBits = data.length * 8;
        if (dataBits == 0) {
            return "";
        }
        // The remainder is always 0, 8 or 16 bits, i.e. 0, 1 or 2 leftover bytes; e.g. 5 bytes
        // give 40 bits, one full group and a 16-bit tail.
        int byteModulusThree = dataBits % 24;
        int byteGroups = dataBits / 24;
        // Output is 4 characters per started 3-byte group; the 5-byte example gives (1 + 1) * 4 =
        // 8 characters.
        char[] out = new char[(byteModulusThree != 0 ? byteGroups + 1 : byteGroups) * 4];
        int dataIndex = 0;
        int o = 0;
        for (int i = 0; i < byteGroups; i++) {
            byte byte1 = data[dataIndex++];
            byte byte2 = data[dataIndex++];
            byte byte3 = data[dataIndex++];
            byte low2 = (byte) (byte2 & 0xf);
            byte low1 = (byte) (byte1 & 3);
            // shift right and clear the sign-extended high bits of negative bytes
            byte high1 = (byte1 & ~0x7f) == 0 ? (byte) (byte1 >> 2) : (byte) (byte1 >> 2 ^ 0xc0);
            // Worked example: byte2 = (byte) 0xF0 is -16; -16 >> 4 is -1, and -1 ^ 0xf0 truncated
            // to a byte is 0x0F = 15, the correct top four bits.
            byte high2 = (byte2 & ~0x7f) == 0 ? (byte) (byte2 >> 4) : (byte) (byte2 >> 4 ^ 0xf0);
            byte high3 = (byte3 & ~0x7f) == 0 ? (byte) (byte3 >> 6) : (byte) (byte3 >> 6 ^ 0xfc);
            out[o++] = ENCODE_TABLE[high1];
            // Joins the top four bits of byte2 with the low two bits of byte1 shifted up into bits
            // 4 and 5, giving one 6-bit index.
            out[o++] = ENCODE_TABLE[high2 | low1 << 4];
            out[o++] = ENCODE_TABLE[high3 | low2 << 2];
            out[o++] = ENCODE_TABLE[byte3 & 0x3f];
        }
        // One leftover byte yields two characters and two pads; the second character holds only
        // its low two bits, so its low four bits are zero.
        if (byteModulusThree == 8) {
            byte byte1 = data[dataIndex];
            byte low1 = (byte) (byte1 & 3);
            byte high1 = (byte1 & ~0x7f) == 0 ? (byte) (byte1 >> 2) : (byte) (byte1 >> 2 ^ 0xc0);
            out[o++] = ENCODE_TABLE[high1];
            out[o++] = ENCODE_TABLE[low1 << 4];
            out[o++] = PAD_CHAR;
            out[o++] = PAD_CHAR;
        } else if (byteModulusThree == 16) {
            byte byte1 = data[dataIndex];
            byte byte2 = data[dataIndex + 1];
            byte low2 = (byte) (byte2 & 0xf);
            byte low1 = (byte) (byte1 & 3);
            byte high1 = (byte1 & ~0x7f) == 0 ? (byte) (byte1 >> 2) : (byte) (byte1 >> 2 ^ 0xc0);
            byte high2 = (byte2 & ~0x7f) == 0 ? (byte) (byte2 >> 4) : (byte) (byte2 >> 4 ^ 0xf0);
            out[o++] = ENCODE_TABLE[high1];
            out[o++] = ENCODE_TABLE[high2 | low1 << 4];
            out[o++] = ENCODE_TABLE[low2 << 2];
            out[o++] = PAD_CHAR;
        }
        return new String(out);
    }

    /**
     * Compacts non-whitespace characters to the front of the same array and returns their count;
     * characters beyond that count are stale and the caller must ignore them.
     */
    private static int strip(char[] chars) {
        if (chars == null) {
            return 0;
        }
        int i = 0;
        int offset = 0;
        int length = chars.length;
        while (i < length) {
            if (!isWhiteSpace(chars[i])) {
                chars[offset] = chars[i];
                offset++;
            }
            i++;
        }
        return offset;
    }

    public static byte[] decode(String encoded) {
        if (encoded == null) {
            return null;
        }
        char[] cursor = encoded.toCharArray();
        int endIndex = strip(cursor);
        // Whitespace is not counted, so "QQ\n==" is valid while "QQ=" returns null.
        if (endIndex % 4 != 0) {
            return null;
        }
        int cursorLength = endIndex / 4;
        // An empty or all-whitespace input decodes to an empty array rather than null.
        if (cursorLength == 0) {
            return new byte[0];
        }
        byte[] cursorOut = new byte[(cursorLength * 3)];
        int cursorIndex = 0;
        int cursorOutIndex = 0;
        int i;
        char d1;
        char d2;
        char d3;
        char d4;
        byte d5;
        byte d6;
        byte d7;
        byte d8;
        // Handles every quad except the last, which may contain padding; '=' in any earlier quad
        // fails isData and returns null.
        for (i = 0; i < cursorLength - 1; i++) {
            d1 = cursor[cursorIndex++];
            if (!isData(d1)) {
                return null;
            }
            d2 = cursor[cursorIndex++];
            if (!isData(d2)) {
                return null;
            }
            d3 = cursor[cursorIndex++];
            if (!isData(d3)) {
                return null;
            }
            d4 = cursor[cursorIndex++];
            if (!isData(d4)) {
                return null;
            }
            d5 = DECODE_TABLE[d1];
            d6 = DECODE_TABLE[d2];
            d7 = DECODE_TABLE[d3];
            d8 = DECODE_TABLE[d4];
            // Rebuilds three bytes from four 6-bit values: 6 bits of d5 with 2 of d6, 4 of d6 with
            // 4 of d7, and 2 of d7 with all 6 of d8.
            cursorOut[cursorOutIndex++] = (byte) (d5 << 2 | d6 >> 4);
            cursorOut[cursorOutIndex++] = (byte) ((d6 & 0xf) << 4 | d7 >> 2 & 0xf);
            cursorOut[cursorOutIndex++] = (byte) (d7 << 6 | d8);
        }
        d1 = cursor[cursorIndex++];
        if (!isData(d1)) {
            return null;
        }
        d2 = cursor[cursorIndex++];
        if (!isData(d2)) {
            return null;
        }
        d5 = DECODE_TABLE[d1];
        d6 = DECODE_TABLE[d2];
        d3 = cursor[cursorIndex++];
        d4 = cursor[cursorIndex++];
        // A last quad without padding decodes like the others, and the full buffer is returned
        // with no trimming.
        if (isData(d3) && isData(d4)) {
            d7 = DECODE_TABLE[d3];
            d8 = DECODE_TABLE[d4];
            cursorOut[cursorOutIndex++] = (byte) (d5 << 2 | d6 >> 4);
            cursorOut[cursorOutIndex++] = (byte) ((d6 & 0xf) << 4 | d7 >> 2 & 0xf);
            cursorOut[cursorOutIndex++] = (byte) (d7 << 6 | d8);
            return cursorOut;
        }
        // Example: "QQ==" gives d5 = d6 = 16; 16 & 0xf is 0, so the byte is 16 << 2 | 16 >> 4 =
        // 65. "QR==" gives 17 & 0xf = 1 and returns null.
        if (isPad(d3) && isPad(d4)) {
            // two padding chars: one byte left, the unused bits must be zero
            if ((d6 & 0xf) != 0) {
                return null;
            }
            // Trims the buffer to the full groups already decoded plus the one tail byte.
            byte[] result = new byte[i * 3 + 1];
            System.arraycopy(cursorOut, 0, result, 0, i * 3);
            result[cursorOutIndex] = (byte) (d5 << 2 | d6 >> 4);
            return result;
        }
        if (!isPad(d3) && isPad(d4)) {
            // one padding char: two bytes left, the unused bits must be zero
            d7 = DECODE_TABLE[d3];
            if ((d7 & 3) != 0) {
                return null;
            }
            byte[] result = new byte[i * 3 + 2];
            System.arraycopy(cursorOut, 0, result, 0, i * 3);
            result[cursorOutIndex] = (byte) (d5 << 2 | d6 >> 4);
            result[cursorOutIndex + 1] = (byte) ((d6 & 0xf) << 4 | d7 >> 2 & 0xf);
            return result;
        }
        // Reached when padding appears in the third position but not the fourth, e.g. "AB=C".
        return null;
    }
}
