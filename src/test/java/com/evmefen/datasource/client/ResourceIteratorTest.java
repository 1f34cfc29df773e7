/*
 * Runs a ResourceIterator against a local data source stub that serves result set r1 with three
 * items. It reads them in a batch of two, then one by one, then past the end. After close, the
 * same result set can no longer be read, and the failure comes back as a DSException carrying its
 * fault code, subcode and the server's message.
 */
package com.evmefen.datasource.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import com.evmefen.wa.util.URI;

import dsstub.DataSourceServer;

public class ResourceIteratorTest {

	@Test
	public void iteratesTheResultSetToItsEnd() throws Exception {
		DataSourceServer server = new DataSourceServer(Map.of("r1", List.of("<item id='a'/>", "<item id='b'/>", "<item id='c'/>")));
		try {
			ResourceIterator it = new ResourceIterator(new URI(server.url()), "r1");
			assertEquals(3, it.getSize());
			// The items of a batch are the children of one document element, in order.
			ResourceArray two = it.next(2);
			assertEquals(2, two.size);
			Element first = (Element)two.doc.getDocumentElement().getFirstChild();
			assertEquals("a", first.getAttribute("id"));
			assertEquals("b", ((Element)first.getNextSibling()).getAttribute("id"));
			Resource third = it.getNext();
			assertEquals("c", ((Element)third.doc.getDocumentElement().getFirstChild()).getAttribute("id"));
			// Past the end, the batch is empty and has no document.
			ResourceArray end = it.next(2);
			assertEquals(0, end.size);
			assertNull(end.doc);

			it.close();
			assertEquals(0, it.getSize());
			DSException fault = assertThrows(DSException.class, () -> new ResourceIterator(new URI(server.url()), "r1").next(1));
			assertEquals("env:Sender", fault.code);
			assertEquals("ds:NotFound", fault.subcode);
			assertTrue(fault.getMessage().contains("DataSourceException: no such result set: r1"));
		}
		finally {
			// Stopped in finally so that a failed assertion does not leave the stub running.
			server.stop();
		}
	}
}
