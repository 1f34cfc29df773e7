/*
 * Parses a stringified CORBA IOR into its CDR encapsulation, finds the first IIOP profile (tag 0)
 * and records the byte offsets of its host, port and object key so they can be overwritten and the
 * IOR re-encoded by toString. init decodes the hex in place, CDREncap reads integers in the
 * flagged byte order with alignment relative to the encapsulation start, and IIOPProfile stores
 * the field positions. replaceHostPortSessionId copies these fields from another IOR, rebuilding
 * the profile buffer when host lengths differ and patching the profile size in the outer buffer.
 */
package com.evmefen.wa.util;

import org.apache.log4j.Logger;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.ObjectImpl;

public class IOR {

    public static final String STI_BUNDLE = "Bundle";
    public static final String STI_FOLDER = "Folder";
    public static final String STI_FILE = "File";
    public static final String STI_SHORTCUT = "Shortcut";
    public static final String STI_QUERY = "Query";
    public static final String STI_ALERT_QUERY = "AlertQuery";
    public static final String STI_MAIL = "Mail";
    public static final String STI_FILESYSTEM_PROXY = "FileSystemProxy";

    final static byte LL = '\0';
    final static boolean TRACE = false;
    final static boolean LOG = false;
    private static final Logger log = Logger.getLogger(IOR.class);

    /**
     * Cursor over a CDR encapsulation in buf from pos0 up to the exclusive posend; the Bele
     * classes are inner classes, so their getters read and advance this object's buf and pos,
     * while their setters write to the array given.
     */
    static class CDREncap {
        public byte[] buf;
        // default position
        public int pos0;
        // end+1 position
        public int posend;
        public int pos;

        // byte order
        interface Bele {
            int getint4();

            int getint2u();

            void setint4(int value, final byte[] buf, final int offset);

            void setint2(int value, final byte[] buf, final int offset);
        }

        // big endian
        class BeleBE implements Bele {
            public int getint4() {
			    return (((buf[pos++] & 0xFF) << 24) | ((buf[pos++] & 0xFF) << 16) |
					    ((buf[pos++] & 0xFF) <<  8) | ((buf[pos++] & 0xFF)      ));
            }
            public int getint2u() {
			    return (((buf[pos++] & 0xFF) <<  8) | ((buf[pos++] & 0xFF)      ));
            }
            public void setint2(int value, final byte[] buf, final int offset) {
                buf[offset+0] = (byte)(value >> 8);
                buf[offset+1] = (byte)(value);
            }
            public void setint4(int value, final byte[] buf, final int offset) {
                buf[offset+0] = (byte)(value >> 24);
                buf[offset+1] = (byte)(value >> 16);
                buf[offset+2] = (byte)(value >> 8);
                buf[offset+3] = (byte)(value);
            }
        };

        // little endian
        class BeleLE implements Bele {
            public int getint4() {
			    return (((buf[pos++] & 0xFF)      ) | ((buf[pos++] & 0xFF) <<  8) |
				         ((buf[pos++] & 0xFF) << 16) | ((buf[pos++] & 0xFF) << 24));
            }
            public int getint2u() {
			    return (((buf[pos++] & 0xFF)      ) | ((buf[pos++] & 0xFF) <<  8));
            }
            public void setint2(int value, final byte[] buf, final int offset) {
                buf[offset+1] = (byte)(value >> 8);
                buf[offset+0] = (byte)(value);
            }
            public void setint4(int value, final byte[] buf, final int offset) {
                buf[offset+3] = (byte)(value >> 24);
                buf[offset+2] = (byte)(value >> 16);
                buf[offset+1] = (byte)(value >> 8);
                buf[offset+0] = (byte)(value);
            }
        };

        public Bele bele;
        public boolean bigendian;


        /**
         * The byte at pos is the byte-order flag, where LL means big-endian; reading starts one
         * byte later, while pos0 stays on the flag as the base for alignment.
         */
        public CDREncap(final byte[] buf, int pos, final int posend) {
            this.pos0 = pos;
            this.bigendian = buf[pos++] == LL;
            this.buf = buf;
            this.posend = posend;
            this.pos = pos;
            if (bigendian)
                bele = new BeleBE();
            else
                bele = new BeleLE();
        }

        /**
         * Rounds pos up to a multiple of n, a power of two, counted from pos0 as CDR requires;
         * with pos0 12, pos 17 and n 4 the result is 12 + ((5 + 3) & ~3) = 20.
         */
        public void align(int n) {
            pos = pos0 + ((pos - pos0 + n - 1) & ~(n - 1));
        }

        public int getint1u() {
            return buf[pos++] & 0xFF;
        }
    }

    /**
     * Emits the bytes before the profile body, then the profile from its own buffer, then zero
     * padding so the suffix stays 4-aligned, then the suffix. Without a profile, prefixSize and
     * suffixPos are 0, so the whole encapsulation is emitted unchanged.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("IOR:");
        if (iorEncap != null) {
            Hex.tohexUC(iorEncap.buf, 0, prefixSize, sb);
            int pos = prefixSize;
            if (iiopProfile != null) {
                int n = iiopProfile.iiopEncap.posend - iiopProfile.iiopEncap.pos0;
                Hex.tohexUC(iiopProfile.iiopEncap.buf, iiopProfile.iiopEncap.pos0, n, sb);
                pos += n;
            }
            if (iorEncap.posend - suffixPos > 0) {
                // pos counts the bytes already emitted; a prefix of 40 and a profile of 70 give
                // 110, 110 % 4 = 2, so two zero bytes are added.
                switch ((4 - pos % 4) % 4) {
                  case 1: sb.append("00"); break;
                  case 2: sb.append("0000"); break;
                  case 3: sb.append("000000"); break;
                }
            }
            if (iorEncap.posend > suffixPos) {
              Hex.tohexUC(iorEncap.buf, suffixPos, iorEncap.posend - suffixPos, sb);
            }
        }
        return sb.toString();
    }

    /**
     * Gives only version, host and port, e.g. corbaloc:iiop:1.2@host:2809, with no object key;
     * throws when no IIOP profile or host was parsed.
     */
    public StringBuffer getCorbalocURL(StringBuffer sb) {
        if (iiopProfile != null && iiopProfile.host != null) {
            sb.append("corbaloc:iiop:");
            sb.append(iiopProfile.major);
            sb.append('.');
            sb.append(iiopProfile.minor);
            sb.append('@');
            sb.append(iiopProfile.host);
            sb.append(':');
            sb.append(iiopProfile.port);
            return sb;
        } else
            throw new RuntimeException("IIOP profile not found");
    }

    /**
     * Any failure, including a reference that is not an ObjectImpl, is logged and yields null.
     */
    public static String objectToString(org.omg.CORBA.Object objref) {
        try {
            return ((org.omg.CORBA.portable.ObjectImpl)objref)._orb().object_to_string(objref);
        } catch (Exception ex) {
            log.error("objectToString", ex);
            return null;
        }
    }

    public IOR(org.omg.CORBA.Object objref) {
        this(((ObjectImpl)objref)._orb().object_to_string(objref));
    }

    public IOR(org.omg.CORBA.Object objref, ORB orb) {
        this(orb.object_to_string(objref));
    }

    /**
     * Parse failures are swallowed and the fields keep whatever init had set, so accessors may
     * return null and toString may return only the prefix.
     */
    public IOR(String stringifiedIOR) {
        try {
            init(stringifiedIOR.getBytes("ISO-8859-1"));
        } catch (Exception ex) {
            // bypass
        }
    }

    /**
     * Works on a copy because init overwrites the array with the decoded bytes.
     */
    public IOR(byte[] buf) {
        byte[] b = new byte[buf.length];
        System.arraycopy(buf, 0, b, 0, buf.length);
        init(b);
    }

    private void init(final byte[] b) {
        int lens;

        // Drops trailing bytes of value 32 or less, such as spaces and line ends.
        for (lens = b.length; lens > 0; lens--) {
            if (b[lens-1] > 32)
                break;
        }

        // The letters are matched case-insensitively by setting the lowercase bit, and at least
        // two characters must follow the prefix.
        if (lens <= 5 ||
            (b[0] | 32) != 'i' ||
            (b[1] | 32) != 'o' ||
            (b[2] | 32) != 'r' ||
            (b[3]) != ':') {
            throw new RuntimeException("not a stringified IOR");
        }
        int i = 4;
        // Two hex digits per byte: the prefix followed by 6 digits gives lens 10 and len 3; since
        // the prefix is even, lens is odd exactly when the digit count is.
        int len = (lens-i) / 2;

        if (lens % 2 > 0) {
            throw new RuntimeException("odd numer of hex digits");
        }
        // Decodes into the start of the same array, so iorEncap indexes from 0.
        Hex.fromhex(b, i, b, 0, len);
        iorEncap = new CDREncap(b, 0, len);
        iorEncap.align(4);
        // The type id length counts a terminating NUL, hence typeidlen - 1 characters but a skip
        // of the full length.
        int typeidlen = iorEncap.bele.getint4();
        try {
            typeId = new String(iorEncap.buf, iorEncap.pos, typeidlen-1, "ISO-8859-1");
        } catch (java.io.UnsupportedEncodingException ex) {
            throw new RuntimeException(ex);
        }
        iorEncap.pos += typeidlen;
        iorEncap.align(4);
        // Non-IIOP profiles are skipped by their size; after the first IIOP profile the loop
        // stops, so any later profiles remain in the suffix.
        int tagged_profiles_count = iorEncap.bele.getint4();
        for (int j = 0; j < tagged_profiles_count; j++) {
            iorEncap.align(4);
            int profile_id = iorEncap.bele.getint4();
            int profile_size = iorEncap.bele.getint4();
            int nextpos = iorEncap.pos + profile_size;
            if (profile_id == 0) {
                // Start of the profile body, just after its size field, which
                // replaceHostPortSessionId rewrites at prefixSize - 4.
                prefixSize = iorEncap.pos;
                iiopProfile = new IIOPProfile(new CDREncap(iorEncap.buf, iorEncap.pos, nextpos));
                iorEncap.pos = nextpos;
                iorEncap.align(4);
                suffixPos = iorEncap.pos;
                break;
            } else {
                iorEncap.pos = nextpos;
            }
        }
    }

    /**
     * Both stay 0 when no IIOP profile is found.
     */
    int prefixSize;
    int suffixPos;

    public String getTypeId() {
        return typeId;
    }

    /**
     * Caches the text between the last '/' and the next ':', e.g. "IDL:a/b/C:1.0" gives "C", or ""
     * when that pattern is absent; a null typeId returns null and is re-checked on each call.
     */
    public String getShortTypeId() {
        if (shortTypeId == null) {
            if (typeId != null) {
                try {
                    int pos1, pos2;
                    if ((pos1 = typeId.lastIndexOf('/')) > 0 && (pos2 = typeId.indexOf(':', pos1+1)) > pos1) {
                        shortTypeId = typeId.substring(pos1+1, pos2);
                    } else {
                        shortTypeId = "";
                    }
                } catch (Exception ex) {
                    shortTypeId = "";
                }
            }
        }
        return shortTypeId;
    }

    public EomObjectId getEomObjectId() {
        return (this.iiopProfile != null) ? this.iiopProfile.eomObjectKey : null;
    }

    /**
     * Throws unless both IORs have an IIOP profile; the EOM session id is copied only when the
     * source has an EOM key.
     */
    public void replaceHostPortSessionId(IOR sourceIor) {
        // check the IIOP profiles - will it ever be multiple?
        if (this.iiopProfile != null && sourceIor != null && sourceIor.iiopProfile != null) {
            int hostLenAligned;
            int delta;
            // On a length change the body is rebuilt from 0 as flag, version, pad, host length at
            // 4, host at 8, then a 2-aligned port and a 4-aligned key length and key; a host
            // length of 10 puts the port at 18, the key length at 20 and the key at 24.
            if ((delta = sourceIor.iiopProfile.hostlen - this.iiopProfile.hostlen) != 0) {
                int newhostlen = this.iiopProfile.hostlen + delta;

                hostLenAligned = align0(newhostlen, 2);
                this.iiopProfile.portpos = 8 + hostLenAligned;
                int newobjectkeypos = align0(this.iiopProfile.portpos + 2, 4) + 4;
                int allocLen = newobjectkeypos + this.iiopProfile.objectKeyLen;
                int newSuffixPos;
                if (this.iiopProfile.suffixSize > 0) {
                    newSuffixPos = align0(allocLen, 4);
                } else {
                    // no align, no size
                    newSuffixPos = allocLen;
                }
                allocLen = newSuffixPos + this.iiopProfile.suffixSize;
                byte[] b = new byte[allocLen];

                // Keeps this profile's byte-order flag, since the lengths below are written with
                // its bele.
                b[0] = this.iiopProfile.iiopEncap.buf[this.iiopProfile.iiopEncap.pos0];
                b[1] = (byte) this.iiopProfile.major;
                b[2] = (byte) this.iiopProfile.minor;
                b[3] = 0; // alignment
                this.iiopProfile.iiopEncap.bele.setint4(newhostlen, b, 4);
                this.iiopProfile.iiopEncap.bele.setint4(this.iiopProfile.objectKeyLen, b, newobjectkeypos-4);
                // Patches the profile size in the outer buffer so the re-encoded IOR matches the
                // new body.
                this.iiopProfile.iiopEncap.bele.setint4(allocLen, this.iorEncap.buf, this.prefixSize - 4);
                System.arraycopy(this.iiopProfile.iiopEncap.buf, this.iiopProfile.objectKeyPos, b, newobjectkeypos, this.iiopProfile.objectKeyLen);
                if (this.iiopProfile.suffixSize > 0) {
                    System.arraycopy(this.iiopProfile.iiopEncap.buf, this.iiopProfile.suffixPos, b, newSuffixPos, this.iiopProfile.suffixSize);
                }
                this.iiopProfile.iiopEncap.buf = b;
                this.iiopProfile.iiopEncap.posend = allocLen;
                this.iiopProfile.iiopEncap.pos0 = 0;
                this.iiopProfile.hostpos = 8;
                this.iiopProfile.hostlen = newhostlen;
                this.iiopProfile.objectKeyPos = newobjectkeypos;
                this.iiopProfile.suffixPos = newSuffixPos;
            }
            // same size update
            System.arraycopy(sourceIor.iiopProfile.iiopEncap.buf, sourceIor.iiopProfile.hostpos, this.iiopProfile.iiopEncap.buf, this.iiopProfile.hostpos, this.iiopProfile.hostlen);
            this.iiopProfile.iiopEncap.bele.setint2(sourceIor.iiopProfile.port, this.iiopProfile.iiopEncap.buf, this.iiopProfile.portpos);
            if (sourceIor.iiopProfile.eomObjectKey != null) {
                replaceEomSessionId(sourceIor.iiopProfile.eomObjectKey.sessionId);
            }
            this.iiopProfile.host = sourceIor.iiopProfile.host;
            this.iiopProfile.port = sourceIor.iiopProfile.port;
        } else {
            throw new RuntimeException("source of destination not valid");
        }
    }

    /**
     * Same rounding as CDREncap.align but counted from 0: align0(11, 2) is 12.
     */
    static int align0(int pos, int n) {
        return (pos + n - 1) & ~(n - 1);
    }

    /**
     * Writes big-endian whatever the profile's byte order, 8 bytes past the EOM key found in the
     * object key, and updates the cached key; throws when no key was found.
     */
    public void replaceEomSessionId(int sessionId) {
        // check the IIOP profiles - will it ever be multiple?
        if (this.iiopProfile != null && this.iiopProfile.eomObjectKey != null) {
            setint4BE(sessionId, this.iiopProfile.iiopEncap.buf, this.iiopProfile.objectKeyPos + this.iiopProfile.deltaStart + 8);
            this.iiopProfile.eomObjectKey.sessionId = sessionId;
        } else {
            throw new RuntimeException("not a valid EOM IOR");
        }
    }

    private static void setint4BE(int value, final byte[] buf, final int offset) {
        buf[offset+0] = (byte)(value >> 24);
        buf[offset+1] = (byte)(value >> 16);
        buf[offset+2] = (byte)(value >> 8);
        buf[offset+3] = (byte)(value);
    }

    // end of methods

    CDREncap iorEncap;
    IIOPProfile iiopProfile;
    String typeId;
    String shortTypeId;


    /**
     * Records the offset of each field of an IIOP profile body: version bytes, host string,
     * 2-aligned unsigned port and 4-aligned object key.
     */
    static class IIOPProfile {
        CDREncap iiopEncap;
        int hostpos;
        int hostlen;
        int portpos;
        int objectKeyPos;
        int objectKeyLen;
        // suffix follows objectKey
        int suffixPos;
        // after 'objectkey', could be tagged components, or empty
        int suffixSize;

        int deltaStart;
        int major;
        int minor;
        String host;
        int port;
        EomObjectId eomObjectKey;

        IIOPProfile(CDREncap iiopEncap) {
            this.iiopEncap = iiopEncap;
            this.major = iiopEncap.getint1u();
            this.minor = iiopEncap.getint1u();
            // host
            iiopEncap.align(4);
            hostlen = iiopEncap.bele.getint4();
            hostpos = iiopEncap.pos;
            try {
                host = new String(iiopEncap.buf, iiopEncap.pos, hostlen-1, "ISO-8859-1");
            } catch (java.io.UnsupportedEncodingException ex) {
                // do nothing
            }
            iiopEncap.pos += hostlen;
            // port
            iiopEncap.align(2);
            portpos = iiopEncap.pos;
            port = iiopEncap.bele.getint2u();
            // objectkey
            iiopEncap.align(4);
            objectKeyLen = iiopEncap.bele.getint4();
            objectKeyPos = iiopEncap.pos;
            int pos;
            // The search runs from the key start to the end of the profile; a result before the
            // key start means not found and leaves eomObjectKey null.
            if ((pos = EomObjectId.index(iiopEncap.buf, iiopEncap.pos, iiopEncap.posend)) >= iiopEncap.pos) {
                deltaStart = pos - this.objectKeyPos;
                eomObjectKey = new EomObjectId(iiopEncap.buf, this.objectKeyPos + deltaStart);
            }
            iiopEncap.pos += objectKeyLen;
            // could be suffix (alignment and tagged components), or empty
            iiopEncap.align(4);
            suffixPos = iiopEncap.pos;
            suffixSize = iiopEncap.posend - suffixPos;
            if (suffixSize < 0) {
                suffixSize = 0;
            }
        }
    }
}
