/*
 * Builds a list of three tickets from XML with a factory. It then checks lookups by id, by type,
 * and by type plus a selector expression over each ticket's data. Next it builds a new web ticket
 * node by node, adds it and removes ticket 1, checking that the type count and selector results
 * follow each change.
 */
package com.evmefen.eom.tickets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

public class UsageTicketsTest {

	@Test
	public void ticketsParseSelectAddAndRemove() {
		UsageTicketsFactory f = new UsageTicketsFactory();
		UsageTickets ts = f.create("<tl><t><id>1</id><tp>web</tp><c>ann</c><cd>20260101120000</cd><dt><site name='a'>x</site></dt></t>"
			+ "<t><id>2</id><tp>web</tp><c>bob</c><dt><site name='b'>y</site></dt></t>"
			+ "<t><id>3</id><tp>print</tp><c>cy</c><dt><page>4</page></dt></t></tl>");
		assertEquals(3, ts.getAll().length);
		assertEquals("bob", ts.getById("2").getCreator());
		assertEquals(f.parseDate("20260101120000"), ts.getById("1").getCreated());
		assertEquals(2, ts.getByType("web").length);
		UsageTicket[] selected = ts.getByTypeAndSelector("web", "site/@name = 'b'");
		assertEquals(1, selected.length);
		assertEquals(2, selected[0].getId());
		assertEquals("4", ts.getById("3").stringValueOf("page", null));

		UsageTicket t = f.createTicket("web");
		Object site = t.obtainNode(null, "site");
		t.setNodeStringValue(site, "z");
		t.setAttribute(site, "name", "c&d");
		// The ampersand comes back escaped as &amp; in the attribute, and the data element is
		// written indented between newlines.
		assertEquals("\n<dt>\n  <site name=\"c&amp;d\">z</site>\n</dt>\n", t.getDataXMLString());
		ts.add(t);
		// Two web tickets were parsed, so the added one makes three.
		assertEquals(3, ts.getByType("web").length);

		ts.remove(ts.getById("1"));
		assertNull(ts.getById("1"));
		assertEquals(1, ts.getByTypeAndSelector("web", "site = 'z'").length);
	}
}
