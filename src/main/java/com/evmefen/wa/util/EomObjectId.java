package com.evmefen.wa.util;

/**
 * The repository's object id as it stands inside an IIOP object key:
 * <pre>
 * offset  0: 8 bytes  the marker "EOMOBJID"
 * offset  8: 4 bytes  the session id, a big-endian int
 * offset 12: 8 bytes  the loid, whose first two bytes are the database id
 * </pre>
 */
public class EomObjectId {
	static final byte[] MARKER = { 'E', 'O', 'M', 'O', 'B', 'J', 'I', 'D' };
	static final int LENGTH = 20;

	public int sessionId;
	private byte[] loid = new byte[8];

	/** offset of the id in buf between from and end, or -1 when there is none */
	public static int index(byte[] buf, int from, int end) {
		for (int j = from; j + LENGTH <= end; j++) {
			int k = 0;
			while (k < MARKER.length && buf[j + k] == MARKER[k])
				k++;
			if (k == MARKER.length)
				return j;
		}
		return -1;
	}

	public EomObjectId(byte[] buf, int offset) {
		sessionId = (buf[offset + 8] & 0xff) << 24 | (buf[offset + 9] & 0xff) << 16 | (buf[offset + 10] & 0xff) << 8 | (buf[offset + 11] & 0xff);
		System.arraycopy(buf, offset + 12, loid, 0, 8);
	}

	public int getSessionId() {
		return sessionId;
	}

	public short getDatabaseId() {
		return (short)((loid[0] & 0xff) << 8 | (loid[1] & 0xff));
	}

	public byte[] getLoid() {
		return loid.clone();
	}

	public byte[] getDatabaseAndLoidArray() {
		byte[] b = new byte[10];
		b[0] = loid[0];
		b[1] = loid[1];
		System.arraycopy(loid, 0, b, 2, 8);
		return b;
	}

	/** 4 hex digits of database id, then 16 of loid */
	public String getDbLoidHex() {
		return Hex.tohexUC(getDatabaseAndLoidArray(), 0, 10, new StringBuffer()).toString();
	}

	public StringBuffer toString(StringBuffer sb) {
		sb.append("session: ");
		Hex.tohex(sessionId, sb);
		sb.append(", loid: ");
		return EomDb.serialiseLoid(loid, sb);
	}

	@Override
	public String toString() {
		return toString(new StringBuffer()).toString();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof EomObjectId && java.util.Arrays.equals(loid, ((EomObjectId)o).loid);
	}

	@Override
	public int hashCode() {
		return java.util.Arrays.hashCode(loid);
	}
}
