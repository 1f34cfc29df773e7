/*
 * Works as ann on the derby bundle in the repository fixture: a compound story with two items, its
 * system metadata, and the version history of its items. It also finds the bundle from one of its
 * items, merges the bundle's channel copies and compares the result with what the web renderer
 * serves. Finally it converts a simple story into a compound one and checks that the content and
 * path carry over.
 */
package com.evmefen.eom.story;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

import com.evmefen.RepositoryTestBase;
import com.evmefen.wa.render.EomDbHelperFactory;
import com.evmefen.wa.render.WebObject;
import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.EomDbObject;
import com.evmefen.wa.util.PubChannel;
import com.evmefen.wa.util.Xml;

public class StoryTest extends RepositoryTestBase {

	static final String BUNDLE = "/Daily/Bundles/derby";

	@Test
	public void compoundStoryHasItsItemsAndTheirVersions() throws Exception {
		EomDb db = login("ann", "secret");
		EomDbObject bundle = db.getEomDbObjectByPathOrLoidOrUuid(BUNDLE);
		assertEquals(StoryType.ST_COMPOUND_STORY, StoryType.getStoryType(bundle));
		Story story = StoryImpl.create(bundle);
		assertTrue(story.isCompoundStory());
		// The product name is read from the productInfo node of the bundle's system metadata.
		assertEquals("Daily", story.getSystemMetadata().getStringValue(story.getSystemMetadata().getNode(null, "productInfo"), "name"));
		assertEquals(2, story.getChildrenCount());
		Story[] children = story.getChildren();
		assertEquals("derby.xml", children[0].getEomDbObject().getName());
		// The items come in order, derby.xml first, and it is a simple story.
		assertEquals(StoryType.ST_SIMPLE_STORY, StoryType.getStoryType(children[0].getEomDbObject()));
		assertEquals("Derby", children[0].getContentDocument().getElementsByTagName("headline").item(0).getTextContent());
		// Each item knows its parent story, here the bundle.
		assertEquals(BUNDLE, ((StoryImpl) children[1]).getParentStory().getEomDbObject().getPath());

		// a new version of an item: the history lists both
		EomDbObject item = children[0].getEomDbObject();
		// Each new version is a check-out, a write of the content and a check-in with a label.
		item.getFile().check_out();
		item.writeContent("<doc><headline>Derby 2</headline></doc>".getBytes());
		item.getFile().check_in("v2", false);
		item.getFile().check_out();
		item.writeContent("<doc><headline>Derby 3</headline></doc>".getBytes());
		item.getFile().check_in("v3", false);

		// The bundle is opened again, so the story reflects the new versions.
		StoryImpl again = (StoryImpl) StoryImpl.create(db.getEomDbObjectByPathOrLoidOrUuid(BUNDLE));
		// Without an argument, the count matches the bundle's two items.
		assertEquals(2, again.getDescendents().length);
		// Long.MAX_VALUE as the argument brings in the versions.
		Story[] history = again.getDescendents(Long.MAX_VALUE);
		// the versions of the versioned item, the latest first
		assertEquals(2, history.length);
		assertEquals("Derby 3", history[0].getContentDocument().getElementsByTagName("headline").item(0).getTextContent());
		assertEquals("Derby 2", history[1].getContentDocument().getElementsByTagName("headline").item(0).getTextContent());
		assertTrue(again.getLastModified(null).getTime() > 0);
	}

	@Test
	public void anItemOfABundleFindsItsBundle() throws Exception {
		EomDb db = login("ann", "secret");
		EomDbObject item = db.getEomDbObjectByPathOrLoidOrUuid(BUNDLE + "/derby.xml");
		// A story built directly from the item climbs to its root, the bundle.
		assertEquals(BUNDLE, new StoryImpl(item).getRootStory().getEomDbObject().getPath());
		// the bundle is the story of its own channel
		assertEquals(BUNDLE, StoryImpl.create(item, new PubChannel("Daily/Main")).getEomDbObject().getPath());
	}

	@Test
	public void aBundleMergesItsOwnStoryWithItsChannelCopies() throws Exception {
		EomDb db = login("ann", "secret");
		StoryMerger merger = new StoryMerger(StoryImpl.create(db.getEomDbObjectByPathOrLoidOrUuid(BUNDLE)));
		// The cast selects the String[] overload, with null for the channels.
		merger.mergeChannels((String[]) null);
		String merged = Xml.toString(merger.getMergedDocument(), false);
		// the bundle's own headline and text, and the caption of its photo
		assertTrue(merged.contains("<headline>Derby day</headline>") && merged.contains("one story for every edition") && merged.contains("The derby"), merged);

		WebObject wo = EomDbHelperFactory.create(db).getWebObjectByPath(BUNDLE);
		assertTrue(wo.isCompoundStory());
		// The web object at the same path serves exactly the merged document as UTF-8 bytes.
		assertEquals(merged, new String(wo.getContent(), "UTF-8"));
	}

	@Test
	public void aStoryConvertedToACompoundStoryHoldsItsChannelCopies() throws Exception {
		EomDb db = login("ann", "secret");
		EomDbObject story = db.getEomDbObjectByPathOrLoidOrUuid("/Daily/Sport/preview.xml");
		byte[] content = story.readContent();
		// Converting keeps the content bytes and returns the object, which is now a bundle.
		EomDbObject bundle = story.convertToCompoundStory();
		assertTrue(bundle.getIsBundle());
		assertEquals(StoryType.ST_COMPOUND_STORY, StoryType.getStoryType(bundle));
		assertArrayEquals(content, bundle.readContent());
		// A new file, copy.xml, created in the bundle's folder.
		EomDbObject copy = new EomDbObject(db, bundle.getFolder().create_file("copy.xml", null), null);
		// Its root story is the converted object, which keeps the path of the original story.
		assertEquals("/Daily/Sport/preview.xml", StoryImpl.create(copy).getRootStory().getEomDbObject().getPath());
	}
}
