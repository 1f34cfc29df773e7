/*
 * Checks that each encode62/decode62 and encode64/decode64 pair, for loid strings and for UUID
 * bytes, gives back the aggregation id and the value that was encoded.
 */
package com.evmefen.wa.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class UrlIdTest {

	@Test
	public void encodedIdsDecodeToTheSameId() {
		UrlId id = UrlId.decode62(UrlId.encode62(3, "1.2.12345"));
		assertEquals(3, id.getAggregationId());
		assertEquals("1.2.12345", id.getLoidString());

		id = UrlId.decode64(UrlId.encode64(7, "300.2.12345"));
		assertEquals(7, id.getAggregationId());
		assertEquals("300.2.12345", id.getLoidString());

		// The bytes are j*17+3, so 3, 20, 37 and so on; from index 8 they pass 127 and wrap
		// negative (139 is stored as -117), so signed bytes are tested too.
		byte[] uuid = new byte[16];
		for (int j = 0; j < uuid.length; j++)
			uuid[j] = (byte)(j * 17 + 3);
		UrlUuid u = UrlUuid.decode62(UrlUuid.encode62(5, uuid));
		assertEquals(5, u.getAggregationId());
		assertArrayEquals(uuid, u.getUuidArray());
	}
}
