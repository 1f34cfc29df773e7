/*
 * Converts between bytes or integers and hexadecimal text. The tohex methods append two digits per
 * byte to a caller-supplied StringBuffer, in lowercase (uppercase in tohexUC), and return that
 * same buffer so calls can be chained. The fromhex methods turn digit pairs back into bytes
 * through the hval lookup table.
 */
package com.evmefen.wa.util;

public class Hex {

    static final byte[] hexuc = "0123456789ABCDEF".getBytes();
    static final byte[] hex = "0123456789abcdef".getBytes();

    public static StringBuffer tohexUC(byte[] buf, int off, int count, StringBuffer sb) {
        int end = off + count;
        while(off < end) {
            // Masking with 0xff keeps c in 0..255, so c >> 4 indexes 0..15; the byte 0xA5 gives
            // "A5" here and "a5" in tohex.
            int c = buf[off++] & 0xff;
            sb.append((char)hexuc[c >> 4]);
            sb.append((char)hexuc[c & 0x0f]);
        }
        return sb;
    }

    public static StringBuffer tohex(byte[] buf, int off, int count, StringBuffer sb) {
        int end = off + count;
        while(off < end) {
            int c = buf[off++] & 0xff;
            sb.append((char)hex[c >> 4]);
            sb.append((char)hex[c & 0x0f]);
        }
        return sb;
    }

    public static StringBuffer tohex(byte[] buf, StringBuffer sb) {
        return tohex(buf, 0, buf.length, sb);
    }

    public static String tohex(byte[] buf, int off, int count) {
        return tohex(buf, off, count, new StringBuffer()).toString();
    }

    public static StringBuffer tohex(byte b, StringBuffer sb) {
        // The & 0x0f after the shift drops sign-extension bits: (byte)0xA5 is -91, -91 >> 4 is -6,
        // and -6 & 0x0f is 10, so the output is "a5".
        sb.append((char)hex[(b >> 4) & 0x0f]);
        sb.append((char)hex[b & 0x0f]);
        return sb;
    }

    public static StringBuffer tohex(int v, StringBuffer sb) {
        // Always writes eight digits, most significant first and zero-padded, so 255 becomes
        // "000000ff".
        sb.append((char)hex[(v >> 28) & 0x0f]);
        sb.append((char)hex[(v >> 24) & 0x0f]);
        sb.append((char)hex[(v >> 20) & 0x0f]);
        sb.append((char)hex[(v >> 16) & 0x0f]);
        sb.append((char)hex[(v >> 12) & 0x0f]);
        sb.append((char)hex[(v >> 8) & 0x0f]);
        sb.append((char)hex[(v >> 4) & 0x0f]);
        sb.append((char)hex[v & 0x0f]);
        return sb;
    }

    public static StringBuffer tohex(long v, StringBuffer sb) {
        // Writes the high 32 bits first and then the low 32 bits, giving sixteen digits.
        tohex((int)(v >> 32), sb);
        return tohex((int)v, sb);
    }

    /**
     * Reads 2 * binCount characters from ibuf starting at ipos and writes binCount bytes starting
     * at opos; there is no range check, so every input byte must be a hex digit.
     */
    public static void fromhex(byte[] ibuf, int ipos, byte[] obuf, int opos, int binCount) {
        byte b1, b2;
        for(int i = opos, j = ipos; i < opos + binCount; i++, j += 2) {
            b1 = hval[ibuf[j] - 0x30];
            b2 = hval[ibuf[j + 1] - 0x30];
            obuf[i] = (byte)((b1 << 4) | b2);
        }
    }

    public static byte[] fromhex(String s) throws Exception {
        byte[] b = s.getBytes("ISO-8859-1");
        int len = b.length / 2;
        int odd = b.length & 1;
        // An odd length gets one extra byte whose high nibble is the last digit, so "abc" gives
        // {0xab, 0xc0}.
        byte[] ob = new byte[len + odd];
        int c1, c2, i, j;
        for(i = 0, j = 0; j < len; j++, i += 2) {
            c1 = fromhex(b[i]);
            if(c1 < 0) throw new Exception("invalid char at index: " + i);
            c2 = fromhex(b[i + 1]);
            if(c2 < 0) throw new Exception("invalid char at index: " + (i + 1));
            ob[j] = (byte) ((c1 << 4) | c2);
        }
        if(odd == 1) {
            c1 = fromhex(b[i]);
            if(c1 < 0) throw new Exception("invalid char at index: " + i);
            ob[j] = (byte) (c1 << 4);
        }
        return ob;
    }

    public static int fromhex(int chr) {
        // Any value outside '0'..'f' gives -1, including the negative values of bytes 0x80 and
        // above. Inside that range, hval maps both cases of a..f to 10..15 and maps the characters
        // between them to -1.
        return (chr >= 0x30 && chr <= 0x66) ? hval[chr - 0x30] : -1;
    }

    // nibble values indexed by (char - '0'), covering '0'..'f'
    final static byte[] hval = {
            0, 1, 2, 3, 4, 5, 6, 7, 8, 9, -1, -1, -1, -1, -1, -1,
            -1, 10, 11, 12, 13, 14, 15, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, 10, 11, 12, 13, 14, 15
    };
}
