package com.evmefen.eom.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class QueryTest {

	@Test
	public void queryParsesXmlOrCompactSyntaxByItsFirstCharacter() {
		Query compact = new Query("sa/Prio = 3 and o/name = 'x'");
		Query xml = new Query("\n <EOMSearch xmlns='http://EvmeFen.com/EOM/SearchEngine' xmlns:q='http://EvmeFen.com/EOM/SearchEngine/query'>"
			+ "<q:Query><q:Boolean><q:AND><SysAttributes xmlns=''><Prio>3</Prio></SysAttributes><ObjectInfo xmlns=''><name>x</name></ObjectInfo>"
			+ "</q:AND></q:Boolean></q:Query></EOMSearch>");
		assertTrue(compact.getQueryExpr() instanceof AndExpr);
		assertEquals(trace(compact), trace(xml));
	}

	static String trace(Query q) {
		StringBuffer sb = new StringBuffer();
		q.getQueryExpr().trace(0, 2, sb);
		return sb.toString();
	}
}
