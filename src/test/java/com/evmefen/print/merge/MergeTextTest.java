/*
 * Merges the stories placed on one page into a single article, using a MergeText built on a fixed
 * context and an in-memory story stub. The longest story receives every other story's content
 * items, each copied with format and mergeId attributes. The shorter sources keep their bytes and
 * are only flagged as merged. The later tests check where a copied item lands relative to the
 * target's own elements.
 */
package com.evmefen.print.merge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import com.evmefen.print.Pgl;
import com.evmefen.wa.util.EmDtdExt;

public class MergeTextTest {

	/** a story of the page, as the caller of the merge hands it in */
	static class Story implements MergeableStoryItem {
		/**
		 * The loid also serves as the source name, and with a leading slash as its path.
		 */
		String loid;
		/**
		 * Source XML bytes, which the merge replaces through setSourceContentBuffer; that is how
		 * the tests read the article back.
		 */
		byte[] buf;
		/**
		 * Flags recorded by the merge: merged on a story whose content went elsewhere, changed on
		 * the one that received it.
		 */
		boolean merged, changed;

		Story(String loid, String xml) throws Exception {
			this.loid = loid;
			buf = xml.getBytes("UTF-8");
		}
		public boolean isMergeable() { return true; }
		public boolean hasDestinationObject() { return false; }
		public boolean getIsXml() { return true; }
		public String getSourceName() { return loid; }
		public String getSourceLoid() { return loid; }
		public String getSourceUuid() { return null; }
		public String getSourcePath() { return "/" + loid; }
		public byte[] readDestinationContent() { return new byte[0]; }
		public void bindSourceVersionAndFormat() { }
		public byte[] getSourceContentBuffer() { return buf; }
		public void setSourceContentBuffer(byte[] b) { buf = b; }
		public void setNeedsHyperlinksResolution(boolean b) { }
		public void setMerged(boolean b) { merged = b; }
		public void setContentChanged(boolean b) { changed = b; }
		public void setProcessed(boolean b) { }
		public Pgl[] getSourcePgxPglArray() { return null; }
	}

	/**
	 * Every content item sorts as 2 except those whose xpath ends in headline, which sort first as
	 * 1; format attributes are added to copied items.
	 */
	static MergeText merger() throws Exception {
		final EmDtdExt dtx = new EmDtdExt(new InputSource(new StringReader(
			"<dtx><contentItems><name>headline</name><name>text</name></contentItems></dtx>")), null);
		return new MergeText(new MergeTextContext() {
			public boolean getMergeImages() { return false; }
			public boolean getMergeFromScratch() { return false; }
			public boolean getLogMergedContent() { return false; }
			public boolean getAddFormat() { return true; }
			public int getXmlOrder(String xp) { return xp.endsWith("headline") ? 1 : 2; }
			public EmDtdExt getDtx(Document doc) { return dtx; }
			// a content node is { content item id, xpath, format }
			public String getContentItemId(Object n) { return ((String[]) n)[0]; }
			public String getContentItemXPath(Object n) { return ((String[]) n)[1]; }
			public String getFormatName(Object n) { return ((String[]) n)[2]; }
		});
	}

	/** the page's one story, of these contents */
	static List<Map<String, List<StoryContent>>> oneStory(StoryContent... contents) {
		// List.of gives an immutable list, so the contents are copied into an ArrayList.
		Map<String, List<StoryContent>> storyMap = new HashMap<String, List<StoryContent>>();
		storyMap.put("story", new ArrayList<StoryContent>(List.of(contents)));
		return List.of(storyMap);
	}

	@Test
	public void mergeJoinsTheStoriesOfAPageInOneArticle() throws Exception {
		MergeText merger = merger();
		Story s1 = new Story("1.1.1", "<doc><headline>Short</headline><text><p>x</p></text></doc>");
		Story s2 = new Story("1.1.2", "<doc><headline>Title two</headline><text><p>a much longer text</p></text></doc>");

		Map<MergeableStoryItem, MergeableStoryItem> merged = merger.merge(oneStory(
			new StoryContent(new String[] { "c1", "/doc/headline", "Head" }, s1, "p1"),
			new StoryContent(new String[] { "c2", "/doc/text", "Body" }, s2, "p1")), "web");
		// the longer story receives the other one's headline
		assertSame(s2, merged.get(s1));
		assertTrue(s1.merged && s2.changed);
		String article = new String(s2.buf, "UTF-8");
		// The target keeps its own headline and gets the short story's after it, while its own
		// text item is tagged in place with format Body and mergeId c2.
		assertTrue(article.endsWith("<doc><headline>Title two</headline><headline format=\"Head\" mergeId=\"c1\">Short</headline>"
			+ "<text format=\"Body\" mergeId=\"c2\"><p>a much longer text</p></text></doc>"), article);
		// The source story's bytes are left unchanged.
		assertEquals("<doc><headline>Short</headline><text><p>x</p></text></doc>", new String(s1.buf, "UTF-8"));
	}

	/** the article of two stories of a page, each of one content item { id, xpath, format }: the second story's, the longer */
	static String article(String xml1, String[] item1, String xml2, String[] item2) throws Exception {
		Story s1 = new Story("1.1.1", xml1), s2 = new Story("1.1.2", xml2);
		// The merge result map is dropped, and only the second story's bytes are read back.
		merger().merge(oneStory(new StoryContent(item1, s1, "p1"), new StoryContent(item2, s2, "p1")), "web");
		return new String(s2.buf, "UTF-8");
	}

	@Test
	public void anItemUnderTheDocumentElementGoesLastWhenNothingFollowsIt() throws Exception {
		String article = article("<doc><text><p>x</p></text></doc>", new String[] { "u1", "/doc/text", "Side" },
			"<doc><text><p>a much longer text</p></text></doc>", new String[] { "v1", "/doc/text", "Body" });
		// Both items are text at /doc/text with the same order and nothing follows them in the
		// target, so the copy goes after the target's own text.
		assertTrue(article.endsWith("<doc><text format=\"Body\" mergeId=\"v1\"><p>a much longer text</p></text>"
			+ "<text format=\"Side\" mergeId=\"u1\"><p>x</p></text></doc>"), article);
	}

	@Test
	public void anItemUnderTheDocumentElementGoesBeforeADeeperItemThatFollowsIt() throws Exception {
		String article = article("<doc><headline>Short</headline></doc>", new String[] { "c1", "/doc/headline", "Head" },
			"<doc><body><text><p>a much longer text than the other</p></text></body></doc>", new String[] { "c2", "/doc/body/text", "Body" });
		// The headline orders before the text at /doc/body/text, so it is inserted before the body
		// element that holds that text, not inside it.
		assertTrue(article.endsWith("<doc><headline format=\"Head\" mergeId=\"c1\">Short</headline><body><text format=\"Body\" mergeId=\"c2\">"
			+ "<p>a much longer text than the other</p></text></body></doc>"), article);
	}
}
