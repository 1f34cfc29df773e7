/*
 * Packs an aggregation id and a UUID byte array into one short base-62 string and back. encode62
 * puts the id (plus one) in front of the array, reads the bytes as one big number and writes its
 * base-62 digits least significant first. The String constructor reverses this by rebuilding the
 * number and splitting off the leading byte.
 */
package com.evmefen.wa.util;

import java.math.BigInteger;

public class UrlUuid {

    // encoding table:
    // [A-Za-z0-9+_] means:
    // A-Z (0-25)
    // a-z (26-51)
    // 0-9 (52-61)
    // + (62)
    // _ (63)
    private final static byte[] ENCODE_TABLE =
            { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V',
                    'W', 'X', 'Y', 'Z', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q',
                    'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '+', '_' };

    /**
     * Indexed by a char code masked with 0x7F, so it needs its 128 entries; 64 marks chars outside
     * the alphabet.
     */
    private final static byte[] DECODE_TABLE =
            { 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64,
                    64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 62, 64, 64, 64, 64, 52, 53, 54, 55, 56, 57,
                    58, 59, 60, 61, 64, 64, 64, 64, 64, 64, 64, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17,
                    18, 19, 20, 21, 22, 23, 24, 25, 64, 64, 64, 64, 63, 64, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38,
                    39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 64, 64, 64, 64, 64 };

    public static final String encode62( int aggregationId, byte[] uuidArray ) {
        return new UrlUuid( aggregationId, uuidArray ).encode62();
    }

    public static UrlUuid decode62( String urlid62 ) {
        return new UrlUuid( urlid62, true );
    }

    private int aggregationId;
    /**
     * Shared with the caller, not copied; null when decoding found no bytes after the aggregation
     * byte.
     */
    private byte uuidArray[];

    /**
     * WARNING: the <em>uuidArray</em> will not be cloned, so do not change it externally, if you don't want mixed content.
     * 
     * @param aggregationId
     * @param uuidArray
     */
    public UrlUuid( int aggregationId, byte[] uuidArray ) {
        this.aggregationId = aggregationId;
        this.uuidArray = uuidArray;
    }

    /**
     * Only the base-62 form is decoded; with encoded62 false no field is set, leaving
     * aggregationId 0 and uuidArray null.
     */
    public UrlUuid( String urluuid, boolean encoded62 ) {

        if ( encoded62 ) {
            if ( urluuid != null && urluuid.length() > 0 ) {
                char[] ca = urluuid.toCharArray();
                BigInteger mult = BigInteger.valueOf( 62 );
                // The last char is the most significant digit, so the value is built from the end
                // down to index 0, multiplying by 62 each step.
                BigInteger bi = BigInteger.valueOf( DECODE_TABLE[ca[ca.length - 1] & 0x007F] );

                for ( int k = ca.length - 1; k > 0; ) {
                    bi = ( bi.multiply( mult ).add( BigInteger.valueOf( DECODE_TABLE[ca[--k] & 0x007F] ) ) );
                }
                // toByteArray() is big-endian: b[0] holds the aggregation id (+1), the rest is the uuid.
                byte[] b = bi.toByteArray();
                this.aggregationId = ( b[0] & 0x007F ) - 1; // remove the +1 bias
                // A single byte means no UUID bytes: "B" decodes to 1, giving aggregation id 0 and
                // a null array.
                if ( b.length > 1 ) {
                    this.uuidArray = new byte[b.length - 1];
                    System.arraycopy( b, 1, this.uuidArray, 0, b.length - 1 );
                }
            }
        }
    }

    public UrlUuid( String urluuid62encoded ) {
        this( urluuid62encoded, true );
    }

    public int getAggregationId() {
        return aggregationId;
    }

    /**
     * WARNING: the uuidArray is returned by reference, so do not change the content.
     * 
     * @return
     */
    public byte[] getUuidArray() {
        return uuidArray;
    }

    /**
     * Encodes the UrlUuid into a string.
     * 
     * @return
     * @throws RuntimeException
     */
    public String encode62() {

        // The limit keeps aggregationId + 1 within 1..127, so the leading byte is positive and
        // fits in a byte.
        if ( aggregationId < 0 || aggregationId > 126 ) {
            throw new RuntimeException( "Aggregation id(" + aggregationId + ") < 0 or > 126" );
        }

        StringBuilder sb = new StringBuilder();

        // A null array gives an empty string.
        if ( uuidArray != null ) {
            byte[] b = new byte[uuidArray.length + 1];
            // A non-zero leading byte keeps leading zero bytes of the UUID from vanishing in the
            // BigInteger and keeps the number positive.
            b[0] = (byte) ( aggregationId + 1 );

            System.arraycopy( uuidArray, 0, b, 1, uuidArray.length );

            BigInteger bi = new BigInteger( b );

            BigInteger[] dr;
            BigInteger n = BigInteger.valueOf( 62 );
            // The do-loop emits at least one digit: aggregation id 0 with an empty array gives b =
            // [1] and the string "B".
            do {
                dr = bi.divideAndRemainder( n ); // dr[0] -> quotient, dr[1] -> remainder
                sb.append( (char) ENCODE_TABLE[dr[1].intValue()] );
                bi = dr[0];
            } while ( bi.compareTo( BigInteger.ZERO ) != 0 );

        }
        return sb.toString();
    }

}
