package com.evmefen.wa.util;

/**
 * Packs an aggregation id, a dbid and an id into a short URL-friendly string in base 62 or base
 * 64, and converts the dbid/id pair (the loid) to and from a long, an 8-byte array and a dotted
 * decimal string. The loid forms keep the dbid in 16 bits and the id in 48 bits.
 */
public class UrlId {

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
     * Indexed by a char masked with 0x7F, so every lookup stays inside the 128 entries; 64 marks a
     * char that is not in ENCODE_TABLE.
     */
    private final static byte[] DECODE_TABLE =
            { 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64,
                    64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 62, 64, 64, 64, 64, 52, 53, 54, 55, 56, 57,
                    58, 59, 60, 61, 64, 64, 64, 64, 64, 64, 64, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17,
                    18, 19, 20, 21, 22, 23, 24, 25, 64, 64, 64, 64, 63, 64, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38,
                    39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 64, 64, 64, 64, 64 };

    public static final String encode62( int aggregationId, long loid ) {
        return new UrlId( aggregationId, loid ).encode62();
    }

    public static final String encode62( int aggregationId, byte loid[] ) {
        return new UrlId( aggregationId, loid ).encode62();
    }

    public static String encode62( int aggregationId, String loid ) {
        return new UrlId( aggregationId, loid ).encode62();
    }

    public static String encode64( int aggregationId, long loid ) {
        return new UrlId( aggregationId, loid ).encode64();
    }

    public static String encode64( int aggregationId, byte[] loid ) {
        return new UrlId( aggregationId, loid ).encode64();
    }

    public static String encode64( int aggregationId, String loid ) {
        return new UrlId( aggregationId, loid ).encode64();
    }

    public static UrlId decode62( String urlid62 ) {
        return new UrlId( urlid62, true );
    }

    public static UrlId decode64( String urlid64 ) {
        return new UrlId( urlid64, false );
    }

    /**
     * Separates the three decimal fields of the string loid, "dbid.high16.low32".
     */
    private static final char LOID_SEP = '.';

    private int aggregationId;
    private int dbid;
    private long id;

    public UrlId() {
    }

    public UrlId( int aggregationId, int dbid, long id ) {
        super();
        this.aggregationId = aggregationId;
        this.dbid = dbid;
        this.id = id;
    }

    /**
     * @param aggregationId
     * @param loid
     */
    public UrlId( int aggregationId, long loid ) {
        this.aggregationId = aggregationId;
        // The mask drops the sign bits that >> copies in for a negative loid; e.g.
        // 0x0003000000000007L gives dbid 3 and id 7.
        this.dbid = (int) ( loid >> 48 & 0xFFFF );
        this.id = loid & 0xFFFFFFFFFFFFL;
    }

    /**
     * @param aggregationId
     * @param loid
     */
    public UrlId( int aggregationId, byte loid[] ) {
        this.aggregationId = aggregationId;
        // Big-endian: bytes 0-1 are the dbid, bytes 2-7 the id. A null array or any other length
        // leaves dbid and id at 0.
        if ( loid != null && loid.length == 8 ) {
            dbid = ( ( loid[0] & 0xFF ) << 8 ) | ( loid[1] & 0xFF );
            id = ( (long) ( loid[2] & 0xFF ) << 40 ) | ( (long) ( loid[3] & 0xFF ) << 32 ) | ( (long) ( loid[4] & 0xFF ) << 24 )
                    | ( (long) ( loid[5] & 0xFF ) << 16 ) | ( (long) ( loid[6] & 0xFF ) << 8 ) | ( loid[7] & 0xFF );
        }
    }

    /**
     * create a UrlId from a loid in string form. The loid is like "xx.xx.xxxxxx"
     * 
     * @param aggregationId
     * @param loid
     */
    public UrlId( int aggregationId, String loid ) {
        this.aggregationId = aggregationId;
        if ( loid != null ) {
            char[] ca = loid.toCharArray();
            int len = ca.length;
            int k, id16 = 0;
            char c;
            // Each field must hold at least one char, because its first digit is read before any
            // separator test. Chars are not checked to be digits.
            for ( k = 0, dbid = ca[k++] - '0'; k < len && ( c = ca[k++] ) != LOID_SEP; ) {
                dbid = ( dbid * 10 ) + c - '0';
            }
            for ( id16 = ca[k++] - '0'; k < len && ( c = ca[k++] ) != LOID_SEP; ) {
                id16 = ( id16 * 10 ) + c - '0';
            }
            for ( id = ca[k++] - '0'; k < len; ) {
                id = ( id * 10 ) + ca[k++] - '0';
            }
            // The middle field lands in bits 32..47, so "3.1.5" gives dbid 3 and id 4294967301.
            // The last field must stay below 2^32 or it overlaps those bits.
            id = ( ( (long) id16 ) << 32 ) | id;
        }
    }

    /**
     * Decodes an encoded UrlId.
     * <p>
     * The first char holds the aggregation id. If it is below 32 the dbid takes one char; otherwise the aggregation
     * id is marked with +32 and the dbid takes three chars, least significant first. The remaining chars hold the id,
     * least significant first, in base 62 or base 64.
     */
    public UrlId( String urlid, boolean encoded62 ) {

        // 13 chars is the longest base-62 form: 4 header chars plus 9 digits, since 62^8 is below
        // 2^48 and 62^9 is above it. Longer input is cut to 13 chars.
        if ( encoded62 ) {
            char[] ca = new char[13];
            int n, k0, agg;
            long l;

            // A null or empty string leaves all fields at 0.
            if ( urlid != null && ( n = urlid.length() ) > 0 ) {
                if ( n > ca.length ) {
                    n = ca.length;
                }
                urlid.getChars( 0, n, ca, 0 );
                agg = DECODE_TABLE[ca[0] & 0x007F];
                // The encoders add 32 to the aggregation id to mark the 3-char dbid form.
                if ( agg < 32 ) {
                    this.aggregationId = agg;
                    this.dbid = DECODE_TABLE[ca[1] & 0x007F];
                    k0 = 2;
                } else {
                    this.aggregationId = agg - 32;
                    // Digits are least significant first, e.g. dbid 100 is stored as 'm','B','A'
                    // and decodes as 0*3844 + 1*62 + 38 = 100.
                    this.dbid = ( ( ( DECODE_TABLE[ca[3] & 0x007F] ) * 62 + ( DECODE_TABLE[ca[2] & 0x007F] ) ) * 62 )
                            + ( DECODE_TABLE[ca[1] & 0x007F] );
                    k0 = 4;
                }
                // read the base-62 digits of the id from the last (most significant) char down to k0
                int k = n;
                id = DECODE_TABLE[ca[--k] & 0x007F];
                while ( k > k0 ) {
                    l = (long) DECODE_TABLE[ca[--k] & 0x007F];
                    // Horner step, e.g. id chars "BB" decode as 1*62 + 1 = 63.
                    id = ( ( id * 62 ) + l );
                }
            }

        } else {
            // 12 chars is the longest base-64 form: 4 header chars plus 8 six-bit digits for 48
            // bits.
            char[] ca = new char[12];
            int n, k0, agg;
            long l;

            if ( urlid != null && ( n = urlid.length() ) > 0 ) {
                if ( n > ca.length ) {
                    n = ca.length;
                }
                urlid.getChars( 0, n, ca, 0 );
                agg = DECODE_TABLE[ca[0] & 0x007F];
                if ( agg < 32 ) {

                    this.aggregationId = agg;
                    this.dbid = DECODE_TABLE[ca[1] & 0x007F];
                    k0 = 2;

                } else {
                    this.aggregationId = agg - 32;
                    // ca[1] holds dbid bits 0-5, ca[2] bits 6-11 and ca[3] bits 12-15.
                    this.dbid = ( ( ( DECODE_TABLE[ca[3] & 0x007F] ) << 12 ) | ( ( DECODE_TABLE[ca[2] & 0x007F] ) << 6 ) | ( ( DECODE_TABLE[ca[1] & 0x007F] ) ) );
                    k0 = 4;
                }
                // get the six-bit value of each char, from the last (most significant) down to k0,
                // building the id 6 bits at a time.
                int k = n;
                id = DECODE_TABLE[ca[--k] & 0x007F];
                while ( k > k0 ) {
                    l = (long) DECODE_TABLE[ca[--k] & 0x007F];
                    id = ( id << 6 ) | l;
                }
            }
        }
    }

    /**
     * Without a flag the string is read as base 62.
     */
    public UrlId( String urlid62encoded ) {
        this( urlid62encoded, true );
    }

    public int getAggregationId() {
        return aggregationId;
    }

    public int getDbId() {
        return dbid;
    }

    public long getId() {
        return this.id;
    }

    /**
     * get loid as a long, with the dbid in the upper 16 bits
     * 
     * @return
     */
    public long getLoidLong() {
        // Inverse of the long constructor. It expects an id below 2^48, since higher id bits would
        // OR into the dbid bits.
        long l = ( ( (long) dbid << 48 ) | id );
        return l;
    }

    /**
     * return loid in form of a byte array, with the msb zone in b[0] index.
     * 
     * @return
     */
    public byte[] getLoidArray() {
        // The bytes are ordered from msb to lsb.
        byte[] b = new byte[8];
        // Same layout as the byte[] constructor reads, so the two round-trip for a dbid below
        // 2^16.
        b[0] = (byte) ( ( dbid >> 8 ) & 0xFF );
        b[1] = (byte) ( dbid & 0xFF );
        b[2] = (byte) ( ( id >> 40 ) & 0xFF );
        b[3] = (byte) ( ( id >> 32 ) & 0xFF );
        b[4] = (byte) ( ( id >> 24 ) & 0xFF );
        b[5] = (byte) ( ( id >> 16 ) & 0xFF );
        b[6] = (byte) ( ( id >> 8 ) & 0xFF );
        b[7] = (byte) ( id & 0xFF );
        return b;
    }

    /**
     * Inverse of the String constructor: dbid 3 with id 4294967301 gives "3.1.5". Ten chars hold
     * any value up to 2^32-1, and digits are filled from the right end of ca.
     */
    public String getLoidString() {
        StringBuilder sb = new StringBuilder();
        char[] ca = new char[10];
        int n, end;

        end = ca.length;
        n = dbid;
        do {
            ca[--end] = (char) ( n % 10 + '0' );
        } while ( ( n /= 10 ) != 0 );
        sb.append( ca, end, ca.length - end );
        sb.append( '.' );
        end = ca.length;
        // Only bits 32..47 of the id go into the middle field.
        n = (int) ( ( id >>> 32 ) & 0xFFFFL );
        do {
            ca[--end] = (char) ( n % 10 + '0' );
        } while ( ( n /= 10 ) != 0 );
        sb.append( ca, end, ca.length - end );
        sb.append( '.' );

        end = ca.length;
        long l = id & 0xFFFFFFFFL;
        do {
            ca[--end] = (char) ( l % 10 + '0' );
        } while ( ( l /= 10 ) != 0 );
        sb.append( ca, end, ca.length - end );

        return sb.toString();
    }

    /**
     * Encodes the UrlId into a base-62 string: the aggregation id, the dbid and then the id, least significant
     * digit first.
     * 
     * @return
     * @throws RuntimeException
     */
    public String encode62() {

        // The limit keeps aggregationId + 32 at most 61, the last base-62 digit, so the marked
        // form still decodes.
        if ( aggregationId < 0 || aggregationId > 29 ) {
            throw new RuntimeException( "Aggregation id(" + aggregationId + ") < 0 or > 29" );
        }

        StringBuilder sb = new StringBuilder();

        // One base-62 digit holds a dbid below 62, and three digits hold a dbid up to 62^3 - 1 =
        // 238327.
        if ( dbid < 62 ) {
            // 1 char aggregation id, 1 char dbid
            sb.append( (char) ENCODE_TABLE[aggregationId] );
            sb.append( (char) ENCODE_TABLE[dbid] );
        } else {
            // When the dbid does not fit into 1 char, the aggregationid must be
            // marked with +32
            // And yes, 3 chars are used to make the dbid encoded in base62.
            int n = dbid;
            sb.append( (char) ( ENCODE_TABLE[aggregationId + 32] ) );
            sb.append( (char) ( ENCODE_TABLE[n % 62] ) );
            n /= 62;
            sb.append( (char) ( ENCODE_TABLE[n % 62] ) );
            n /= 62;
            sb.append( (char) ( ENCODE_TABLE[n % 62] ) );
        }

        // The id is written least significant digit first, with at least one digit even for 0;
        // e.g. 63 gives "BB".
        for ( long l = id;; ) {
            sb.append( (char) ( ENCODE_TABLE[(int) ( l % 62L )] ) );
            if ( ( l /= 62L ) == 0L ) {
                break;
            }
        }

        return sb.toString();
    }

    /**
     * Encodes the UrlId into a base-64 string: the aggregation id, the dbid and then the id, 6 bits per char,
     * least significant first.
     * 
     * @return
     * @throws RuntimeException
     */
    public final String encode64() {

        // The limit keeps aggregationId + 32 at most 63, the last entry of the table.
        if ( aggregationId < 0 || aggregationId > 31 ) {
            throw new RuntimeException( "Aggregation id(" + aggregationId + ") < 0 or > 31" );
        }

        StringBuilder sb = new StringBuilder();

        if ( dbid < 64 ) {

            // 1 char aggregation id, 1 char dbid
            sb.append( (char) ( ENCODE_TABLE[aggregationId] ) );
            sb.append( (char) ( ENCODE_TABLE[dbid] ) );
        } else {

            // When the dbid needs more than 6 bits (dbid >= 64), the aggregationid is marked with +32
            // and 3 chars hold the low 16 bits of the dbid (6 + 6 + 4 bits)

            sb.append( (char) ( ENCODE_TABLE[aggregationId + 32] ) );
            sb.append( (char) ( ENCODE_TABLE[(int) ( dbid & 0x3FL )] ) );
            sb.append( (char) ( ENCODE_TABLE[(int) ( ( dbid >> 6 ) & 0x3FL )] ) );
            sb.append( (char) ( ENCODE_TABLE[(int) ( ( dbid >> 12 ) & 0x0FL )] ) );
        }

        for ( long l = id;; ) {
            sb.append( (char) ( ENCODE_TABLE[(int) ( l & 0x3FL )] ) );
            // The unsigned shift ends the loop for any id, including negative ones. An id of 0
            // still gives one char.
            if ( ( l >>>= 6 ) == 0L ) {
                break;
            }
        }

        return sb.toString();
    }

}
