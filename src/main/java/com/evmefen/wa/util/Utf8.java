package com.evmefen.wa.util;

// Utf8 converter as null safe
public class Utf8 {

    /**
     * Raised for a byte sequence that is not valid UTF-8. The String decoder catches it
     * internally, while the byte[] decoder passes it to the caller.
     */
    public static class BadEncoding extends Exception {

        public BadEncoding() {
        }
    }

    /**
     * Returns a unicode string starting form a utf8 string
     * 
     * @param str
     * @return
     */
    public static String utf8ToUnicode( String str ) {
        // Each char of str is taken as one byte of UTF-8. If any sequence is invalid, the whole
        // input is returned unchanged rather than partly decoded.
        if ( str == null ) {
            return null;
        }

        int len = str.length();

        // A single char cannot start a valid multi-byte sequence, so it is returned as is.
        if ( len < 2 ) {
            return str;
        }

        char[] uca = null;
        char[] ca = str.toCharArray();
        int b, c, c1, c2;
        int k = 0;

        try {

            // decoding loop is always input confined
            // -> max decoded out length is input length
            // The process of checking the encoding should never alter the input.
            uca = new char[len];

            // chars above 0xFF cannot be utf8 bytes
            for ( int j = 0; j < len; j++ ) {
                if ( ca[j] > 0x00FF ) {
                    throw new BadEncoding();
                }
            }

            for ( int j = 0; j < len; ) {
                b = ca[j++];
                switch ( b >> 4 & 0x000F ) {

                    // 1B case:
                    /*
                     *  7 bit evaporated into the code point
                     */
                    case 0x0000:
                    case 0x0001:
                    case 0x0002:
                    case 0x0003:
                    case 0x0004:
                    case 0x0005:
                    case 0x0006:
                    case 0x0007:
                        uca[k++] = (char) b; // xx 7 bits
                        continue;

                    // 2B case:
                    /*
                     *  11 bit (from the 2 bytes) evaporated into the code point
                     */
                    case 0x000C:
                    case 0x000D:
                        c = ( b & 0x001F ) << 6; // bits from the FIRST byte 5 bits
                        if ( j < len && ( ( ( b = ca[j++] ) & 0x00C0 ) == 0x0080 ) ) {
                            c |= b & 0x003F; // bits from the SECOND byte 6 bits
                            // Rejects overlong forms, e.g. C0 80 would decode to 0.
                            if ( c > 0x007F ) { // check it's in the right range
                                uca[k++] = (char) c;
                                continue;
                            }
                        }
                        throw new BadEncoding();

                    // 3B case:
                    /*
                     *  16 bit (from the 3 bytes) evaporated into the code point
                     */
                    case 0x000E:
                        c = ( b & 0x000F ) << 12; // bits from the FIRST byte 4 bits
                        if ( j < len && ( ( ( b = ca[j++] ) & 0x00C0 ) == 0x0080 ) ) {
                            c |= ( b & 0x003F ) << 6; // bits from the SECOND byte 6 bits
                            if ( j < len && ( ( ( b = ca[j++] ) & 0x00C0 ) == 0x0080 ) ) {
                                c |= b & 0x003F; // bits from the THIRD byte 6 bits
                                // Rejects 3-byte forms of values that fit in 2 bytes.
                                if ( c > 0x07FF ) { // check it's in the right range
                                    uca[k++] = (char) c;
                                    continue;
                                }
                            }
                        }
                        throw new BadEncoding();

                    // 4B case:
                    /*
                     *  21 bit (from the 4 bytes) evaporated into the code point
                     */
                    case 0x000F:
                        // has to be b000!
                        if ( ( b & 0x0008 ) != 0 ) {
                            throw new BadEncoding();
                        }
                        c = ( b & 0x0007 ) << 18; // bits from the FIRST byte 3 bits
                        if ( j < len && ( ( ( b = ca[j++] ) & 0x00C0 ) == 0x0080 ) ) {
                            c |= ( b & 0x003F ) << 12; // bits from the SECOND byte 6 bits
                            if ( j < len && ( ( ( b = ca[j++] ) & 0x00C0 ) == 0x0080 ) ) {
                                c |= ( b & 0x003F ) << 6; // bits from the THIRD byte 6 bits
                                if ( j < len && ( ( ( b = ca[j++] ) & 0x00C0 ) == 0x0080 ) ) {
                                    c |= b & 0x003F; // bits from the FOURTH byte 6 bits
                                    // E.g. U+1F600 gives 0xF600 after the subtraction, so c1 =
                                    // 0xD83D and c2 = 0xDE00.
                                    if ( c >= 0x0010000 && c <= 0x010FFFF ) {
                                        // combine the surrogate pair
                                        c -= 0x10000;
                                        c1 = 0xD800 + ( c >> 10 );
                                        c2 = 0xDC00 + ( c & 0x03FF );
                                        // Four input chars give two output chars, so uca never
                                        // outgrows the input length.
                                        uca[k++] = (char) c1;
                                        uca[k++] = (char) c2;
                                        continue;
                                    }
                                }
                            }
                        }
                        throw new BadEncoding();

                    // default case sorts out 0x0008-0x000B - the ones with the
                    // MSB set but not starting a valid sequence
                    default:
                        throw new BadEncoding();
                }
            }

        } catch ( BadEncoding ex ) {
            // Any bad sequence discards the partial output and returns the input chars.
            uca = ca;
            k = len;
        }
        return new String( uca, 0, k );
    }

    /**
     * @param ustr
     * @return
     */
    public static String unicodeToUtf8( String ustr ) {

        // Inverse of utf8ToUnicode(String): each output char holds one UTF-8 byte, 0x00..0xFF.
        if ( ustr == null ) {
            return null;
        }

        int len = ustr.length();

        if ( len == 0 ) {
            return ustr;
        }

        char[] uca = ustr.toCharArray();
        // Four bytes per input char is an upper bound; a surrogate pair uses two chars for four
        // bytes.
        char[] ca = new char[len * 4];
        int k = 0, b, c1, c;

        for ( int j = 0; j < len; ) {
            b = uca[j++];
            if ( b < 0x0080 ) {
                ca[k++] = (char) b;
            } else {
                // With b already at least 0x80, a zero result means b < 0x800, which fits 2 bytes.
                // 0xD800 catches the whole surrogate block D800..DFFF.
                switch ( b & 0xF800 ) {
                    case 0x0000: // 2 bytes b110xxxxx b10xxxxxx
                        ca[k++] = (char) ( 0xC0 | b >> 6 & 0x1F );
                        ca[k++] = (char) ( 0x80 | b & 0x3F );
                        break;

                    case 0xD800: // surrogate range
                        // Handle potential (32bit) surrogate pair...
                        if ( j == len ) {
                            ca[k++] = '?';
                        } else {
                            c1 = (int) uca[j++];
                            if ( ( b & 0xFC00 ) == 0xD800 && ( c1 & 0xFC00 ) == 0xDC00 ) { // check that we really have a pair
                                // E.g. D83D DE00 gives 0xF600 + 0x10000 = 0x1F600, which is
                                // written as F0 9F 98 80.
                                c = ( b & 0x03FF ) << 10 | c1 & 0x03FF;
                                c += 0x10000;
                                ca[k++] = (char) ( 0xF0 | c >> 18 & 0x07 );
                                ca[k++] = (char) ( 0x80 | c >> 12 & 0x3F );
                                ca[k++] = (char) ( 0x80 | c >> 6 & 0x3F );
                                ca[k++] = (char) ( 0x80 | c & 0x3F );
                            } else {
                                ca[k++] = '?'; // surrogates pairs in the wrong order?
                            }
                        }
                        break;

                    default: // 3 bytes b1110xxxx b10xxxxxx b10xxxxxx
                        ca[k++] = (char) ( 0xE0 | b >> 12 & 0x0F );
                        ca[k++] = (char) ( 0x80 | b >> 6 & 0x3F );
                        ca[k++] = (char) ( 0x80 | b & 0x3F );
                        break;
                }
            }
        }
        return new String( ca, 0, k );
    }

    /**
     * @param ca
     * @return
     * @throws BadEncoding
     */
    public static char[] utf8ToUnicode( byte[] ca ) throws BadEncoding {
        // Unlike the String variant, an invalid sequence throws BadEncoding instead of returning
        // the input.
        if ( ca == null ) {
            return null;
        }

        int len = ca.length, b, c, c1, c2;
        char[] uca = new char[len];
        int j, k;

        for ( j = k = 0; j < len; ) {
            // The mask turns bytes 0x80..0xFF into 128..255, so the nibble switch sees 8..F for
            // them.
            b = ca[j++] & 0xFF;
            switch ( b >> 4 & 0x000F ) {
                case 0x0000: // 1B case
                case 0x0001:
                case 0x0002:
                case 0x0003:
                case 0x0004:
                case 0x0005:
                case 0x0006:
                case 0x0007: // 7 bit evaporated into the code point
                    uca[k++] = (char) b;
                    break;

                case 0x000C: // 2B case
                case 0x000D: // 11 bit (from the 2 bytes) evaporated into the code point
                    c = ( b & 0x001F ) << 6; // bits from the FIRST byte 5 bits
                    if ( j < len && ( ( ( b = ca[j++] & 0xFF ) & 0x00C0 ) == 0x0080 ) ) {
                        c |= b & 0x003F; // bits from the SECOND byte 6 bits
                        if ( c > 0x007F ) { // check it's in the right range
                            uca[k++] = (char) c;
                        } else {
                            throw new BadEncoding();
                        }
                    } else {
                        throw new BadEncoding();
                    }
                    break;

                case 0x000E: // 3B case
                    // 16 bit (from the 3 bytes) evaporated into the code point
                    c = ( b & 0x000F ) << 12; // bits from the FIRST byte 4 bits
                    if ( j < len && ( ( ( b = ca[j++] & 0xFF ) & 0x00C0 ) == 0x0080 ) ) {
                        c |= ( b & 0x003F ) << 6; // bits from the SECOND byte 6 bits
                        if ( j < len && ( ( ( b = ca[j++] & 0xFF ) & 0x00C0 ) == 0x0080 ) ) {
                            c |= b & 0x003F; // bits from the THIRD byte 6 bits
                            if ( c > 0x07FF ) { // check it's in the right range
                                uca[k++] = (char) c;
                            } else {
                                throw new BadEncoding();
                            }
                        } else {
                            throw new BadEncoding();
                        }
                    } else {
                        throw new BadEncoding();
                    }
                    break;

                case 0x000F: // 4B case
                    if ( ( b & 0x0008 ) != 0 ) { // has to be b000!
                        throw new BadEncoding();
                    }
                    // 21 bit (from the 4 bytes) evaporated into the code point
                    c = ( b & 0x0007 ) << 18; // bits from the FIRST byte 3 bits
                    if ( j < len && ( ( ( b = ca[j++] & 0xFF ) & 0x00C0 ) == 0x0080 ) ) {
                        c |= ( b & 0x003F ) << 12; // bits from the SECOND byte 6 bits
                        if ( j < len && ( ( ( b = ca[j++] & 0xFF ) & 0x00C0 ) == 0x0080 ) ) {
                            c |= ( b & 0x003F ) << 6; // bits from the THIRD byte 6 bits
                            if ( j < len && ( ( ( b = ca[j++] & 0xFF ) & 0x00C0 ) == 0x0080 ) ) {
                                c |= b & 0x003F; // bits from the FOURTH byte 6 bits
                                if ( c >= 0x0010000 && c <= 0x010FFFF ) {
                                    // combine the surrogate pair
                                    c -= 0x10000;
                                    c1 = 0xD800 + ( c >> 10 );
                                    c2 = 0xDC00 + ( c & 0x03FF );
                                    uca[k++] = (char) c1;
                                    uca[k++] = (char) c2;
                                } else {
                                    throw new BadEncoding();
                                }
                            } else {
                                throw new BadEncoding();
                            }
                        } else {
                            throw new BadEncoding();
                        }
                    } else {
                        throw new BadEncoding();
                    }
                    break;

                // default case sorts out 0x0008-0x000B - the ones with the
                // MSB set but not starting a valid sequence
                default:
                    throw new BadEncoding();
            }
        }
        // if not ascii lenght it doesn't match we have to cut the copied array
        if ( k < len ) {
            char[] nuca = new char[k];
            System.arraycopy( uca, 0, nuca, 0, k );
            uca = nuca;
        }
        return uca;
    }

    /**
     * Returns a iso8859-1 string, replacing each char above 0xFF with '?'
     * 
     * @param str
     * @return
     */
    public static String unicodeToIso88591( String str ) {
        if ( str == null ) {
            return null;
        }
        int len = str.length();
        if ( len == 0 ) {
            return str;
        }
        // toCharArray gives a fresh array, so str itself is left unchanged.
        char[] ca = str.toCharArray();

        for ( int j = 0; j < len; j++ ) {
            if ( ca[j] > 0x00FF ) {
                ca[j] = '?';
            }
        }

        return new String( ca, 0, len );
    }

    // ------ private -------

    // store the encoded bytes for the byte into a buffer
    // starting at pos
    // Returns the number of bytes added to the buffer.
    // the buffer must be at least pos+2 long
    private static int byteToUtf8( byte b, byte[] buf, int pos ) {
        // The byte is taken as a Latin-1 char and written as 2 bytes of UTF-8; e.g. 0xE9 becomes
        // C3 A9. The shift sign-extends the negative byte, and & 0x03 keeps bits 6-7, giving C2 or
        // C3.
        if ( b >= 0 ) {
            buf[pos] = b;
            return 1;
        }
        buf[pos + 0] = (byte) ( 0xC0 | b >> 6 & 0x03 );
        buf[pos + 1] = (byte) ( 0x80 | b & 0x3F );
        return 2;
    }

    /**
     * Copies valid UTF-8 sequences as they are and re-encodes every other byte as a Latin-1 char
     * in 2 bytes. Twice the input length covers the case where every byte is re-encoded.
     */
    public static byte[] repair( byte[] ca ) {
        if ( ca == null ) {
            return null;
        }

        int len = ca.length, c;
        byte b;
        byte[] uca = new byte[len * 2];
        int j, k;

        for ( j = k = 0; j < len; ) {
            b = ca[j++];
            switch ( b >> 4 & 0x000F ) {
                case 0x0000: // 1B case
                case 0x0001:
                case 0x0002:
                case 0x0003:
                case 0x0004:
                case 0x0005:
                case 0x0006:
                case 0x0007: // 7 bit evaporated into the code point
                    uca[k++] = b;
                    break;

                case 0x000C: // 2B case
                case 0x000D: // 11 bit (from the 2 bytes) evaporated into the code point
                    // Peeks at ca[j] and consumes it only when the pair is valid. Otherwise the
                    // follower byte is examined again as its own lead byte.
                    if ( j < len && ( ( ( ca[j] ) & 0x00C0 ) == 0x0080 )
                            && ( ( ( b & 0x001F ) << 6 ) | ( ca[j] & 0x003F ) ) > 0x007F ) {
                        // bits from the FIRST byte 5 bits
                        // bits from the SECOND byte 6 bits
                        uca[k + 0] = b;
                        uca[k + 1] = ca[j++];
                        k += 2;
                    } else {
                        k += byteToUtf8( b, uca, k );
                    }
                    break;

                case 0x000E: // 3B case
                    // 16 bit (from the 3 bytes) evaporated into the code point
                    c = ( b & 0x000F ) << 12; // bits from the FIRST byte 4 bits
                    // The following bytes are peeked, not consumed, until the whole 3-byte
                    // sequence is known to be valid.
                    if ( j < len && ( ( ( ca[j] ) & 0x00C0 ) == 0x0080 ) )
                    {
                        c |= ( ca[j] & 0x003F ) << 6; // bits from the SECOND byte 6 bits
                        if ( j + 1 < len && ( ( ( ca[j + 1] ) & 0x00C0 ) == 0x0080 ) ) {
                            c |= ca[j + 1] & 0x003F; // bits from the THIRD byte 6 bits
                            if ( c > 0x07FF ) { // check it's in the right range
                                uca[k + 0] = b;
                                uca[k + 1] = ca[j++];
                                uca[k + 2] = ca[j++];
                                k += 3;
                                continue;
                            }
                        }
                    }
                    k += byteToUtf8( b, uca, k );
                    break;

                case 0x000F: // 4B case
                    if ( ( b & 0x0008 ) != 0 ) { // has to be b000!
                        // prebyte error, wrong num of bits
                        k += byteToUtf8( b, uca, k );
                    } else {
                        // 21 bit (from the 4 bytes) evaporated into the code point
                        c = ( b & 0x0007 ) << 18; // bits from the FIRST byte 3 bits
                        // As in the 3-byte case, the bytes are consumed only after the full
                        // sequence and its range check pass.
                        if ( j < len && ( ( ( ca[j] ) & 0x00C0 ) == 0x0080 ) ) {
                            c |= ( ca[j] & 0x003F ) << 12; // bits from the SECOND byte 6 bits
                            if ( j + 1 < len && ( ( ( ca[j + 1] ) & 0x00C0 ) == 0x0080 ) ) {
                                c |= ( ca[j + 1] & 0x003F ) << 6; // bits from the THIRD byte 6 bits
                                if ( j + 2 < len && ( ( ( ca[j + 2] ) & 0x00C0 ) == 0x0080 ) ) {
                                    c |= ca[j + 2] & 0x003F; // bits from the FOURTH byte 6 bits
                                    if ( c >= 0x0010000 && c <= 0x010FFFF ) {
                                        // copy the valid 4 byte sequence
                                        uca[k + 0] = b;
                                        uca[k + 1] = ca[j++];
                                        uca[k + 2] = ca[j++];
                                        uca[k + 3] = ca[j++];
                                        k += 4;
                                        continue;
                                    }
                                }
                            }
                        }
                        k += byteToUtf8( b, uca, k );
                    }
                    break;

                // default case sorts out 0x0008-0x000B - the ones with the
                // MSB set but not starting a valid sequence
                default:
                    k += byteToUtf8( b, uca, k );
                    break;
            }
        }
        // if not ascii lenght it doesn't match we have to cut the copied array
        if ( k < uca.length ) {
            byte[] nuca = new byte[k];
            System.arraycopy( uca, 0, nuca, 0, k );
            uca = nuca;
        }
        return uca;
    }

}
