/*
 * Runs repository queries as ann through QueryHelper, writing each query in the compact syntax and
 * turning it into serialised query text. Results are read as paths until the iterator returns
 * null. The tests cover ad hoc, permanent and temporary queries, resuming a result set at an
 * offset, sorting on the client by a key, matching non-ASCII values and repository sort keys,
 * including one the repository rejects with RepositoryError.
 */
package com.evmefen.eom.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.evmefen.RepositoryTestBase;
import com.evmefen.eom.metadata.Metadata;
import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.EomDbObject;

import EOM.RepositoryError;
import EOM.ResultSetItem;
import EOM.ResultSetItemsHolder;
import EOM.ResultSetHolder;
import EOM.Utils;

public class QueryHelperTest extends RepositoryTestBase {

	static String query(String compact) throws Exception {
		Query q = new Query();
		q.setQueryExpr(new CompactSyntaxParser(compact).parse());
		return q.serialise(null);
	}

	static List<String> paths(ResultsIterator it) throws Exception {
		List<String> l = new ArrayList<String>();
		// Stops at the first null, so an empty result gives an empty list.
		for (ResultSetItem i; (i = it.next()) != null; )
			l.add(Utils.pathToString(i.file_path));
		return l;
	}

	@Test
	public void queriesFindTheMatchingObjects() throws Exception {
		EomDb db = login("ann", "secret");
		QueryHelper qh = new QueryHelper(db);
		assertEquals(List.of("/Daily/Sport/match.xml"),
			paths(qh.doQuery(query("o/type = 'EOM::CompoundStory' and sa/props/workFolder = '/Daily/Sport'"))));
		assertEquals(List.of("/Daily/Sport/match.xml", "/Daily/Sport/preview.xml"),
			paths(qh.doQuery(query("o/path = '/Daily/Sport' and not o/name = '*.dwp'"))));
		ResultsIterator none = qh.doQuery(query("o/name = 'nothing.xml'"));
		assertEquals(0, none.size());
		assertNull(none.next());
		assertThrows(RepositoryError.class, () -> qh.doQuery(query("c/text = 'x'")));

		// a permanent query finds what is there when it runs
		EOM.Query permanent = qh.createPermanentQuery(db.getSpecialFolder("Daily"), "stories.qry", query("o/type = 'EOM::Story'"));
		// Counted first, so the check below holds whatever stories already exist.
		int before = paths(qh.doQuery(permanent)).size();
		// The true argument lets the call create Culture/review.xml as an EOM::Story, which the
		// permanent query must then pick up.
		db.getEomDbObjectByPath("Daily", "Culture/review.xml", true, db.getObjectTypeAdmin().get_object_type("EOM::Story"));
		// The query is fetched again from its stored path and narrowed, so it runs as stored, not
		// from the object returned when it was created.
		assertEquals(before + 1, paths(qh.doQuery(EOM.QueryHelper.narrow(db.getEomDbObjectByPathOrLoidOrUuid("/Daily/stories.qry").getEomObject()))).size());
		assertEquals(query("o/type = 'EOM::Story'"), permanent.get_query_string());
		// A temporary query that matches nothing yields an empty list.
		assertEquals(0, paths(qh.doQuery(qh.createTemporaryQuery(query("o/name = 'none'")))).size());
	}

	@Test
	public void resultsResumeAtAnOffsetAndSortByAKey() throws Exception {
		EomDb db = login("ann", "secret");
		QueryHelper qh = new QueryHelper(db);
		ResultSetItemsHolder items = new ResultSetItemsHolder();
		ResultSetHolder rs = new ResultSetHolder();
		// find fills both holders: the first items, and the result set that continues from them.
		qh.getSearchEngineAdmin().find(query("o/path = '/Daily/Sport'"), 0, items, rs);
		ResultsIteratorRestartable it = new ResultsIteratorRestartable(items, rs);
		assertEquals(2, it.size());
		// setCurrent moves the position, so next returns the item at that offset; the found order
		// is match.xml, then preview.xml.
		it.setCurrent(1);
		assertEquals("preview.xml", it.next().info.name);
		it.setCurrent(0);
		assertEquals("match.xml", it.next().info.name);

		// A fresh search refills the same holders; next_n then puts two items in items.value.
		qh.getSearchEngineAdmin().find(query("o/path = '/Daily/Sport'"), 0, items, rs);
		rs.value.next_n(2, items);
		ResultSetItem[] found = items.value;
		// Sorts the array in place by name through the resolver; with these arguments preview.xml
		// comes before match.xml, the reverse of the order found.
		Sorter.sort(found, new SortKey[] { new SortKey("/dbMetadata/sys/name", 's', false) }, new DefaultSortKeysResolver(db));
		assertEquals("preview.xml", found[0].info.name);
		assertEquals("match.xml", found[1].info.name);
	}

	@Test
	public void theRepositorySortsAndMatchesValuesBeyondAscii() throws Exception {
		EomDb db = login("ann", "secret");
		QueryHelper qh = new QueryHelper(db);
		EomDbObject o = db.getEomDbObjectByPathOrLoidOrUuid("/Daily/Sport/match.xml");
		Metadata m = o.getMetadata();
		// The title holds a non-ASCII character; setMetadata writes it back before the query runs.
		m.setValue("/ObjectMetadata", "Title", "Derby in Città");
		o.setMetadata(m);
		assertEquals(List.of("/Daily/Sport/match.xml"), paths(qh.doQuery(query("a/ObjectMetadata/Title = '*Città*'"))));

		Query q = new Query();
		q.setSyntaxVersion((byte) 1);
		q.setQueryExpr(new CompactSyntaxParser("o/path = '/Daily/Sport'").parse());
		q.addSearchEngineSortKey(new SeSortKey("name", "desc"));
		// Sorting by name in descending order puts preview.xml first.
		assertEquals(List.of("/Daily/Sport/preview.xml", "/Daily/Sport/match.xml"), paths(qh.doQuery(q.serialise(null))));
		q.addSearchEngineSortKey(new SeSortKey("rank", "asc"));
		// The same query object now has a second key, rank, and the repository refuses it.
		assertThrows(RepositoryError.class, () -> qh.doQuery(q.serialise(null)));
	}
}
