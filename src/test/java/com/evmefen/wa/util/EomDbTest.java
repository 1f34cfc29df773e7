/*
 * Covers the session wrapper and its object wrapper against the test repository. It tests login
 * and lookup by path, LOID or UUID, and creating, importing and copying files with formats and
 * history. It checks metadata, usage tickets, locks held across two sessions, and restoring a
 * version. A session is built from a resolver and an object is rebuilt from IOR strings. Further
 * tests set workflow status and use session and ORB pools. The last one covers entity resolution,
 * streaming a file in pieces, and list iterators. Each test logs in on its own.
 */
package com.evmefen.wa.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.omg.CORBA.ORB;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import com.evmefen.RepositoryTestBase;
import com.evmefen.eom.EomEntityResolver;
import com.evmefen.eom.EomInputStream;
import com.evmefen.eom.EomIterator;
import com.evmefen.eom.metadata.MetadataImpl;
import com.evmefen.wa.render.EomDbHelper;

import EOM.File;
import EOM.FileHelper;
import EOM.ObjectItem;
import EOM.ObjectItemIteratorHolder;
import EOM.ObjectItemsHolder;
import EOM.ObjectLocked;
import EOM.RepositoryPackage.InvalidLogin;
import EOM._Object;
import EOM._ObjectHelper;

public class EomDbTest extends RepositoryTestBase {

	static final String MATCH = "/Daily/Sport/match.xml";

	@Test
	public void loginReadsByPathLoidAndUuid() throws Exception {
		// A wrong password raises the repository's InvalidLogin exception.
		assertThrows(InvalidLogin.class, () -> login("ann", "wrong"));
		EomDb db = login("ann", "secret");
		assertEquals("ann", db.getUserName());
		assertTrue(new String(db.getContentByPath(MATCH), "UTF-8").contains("Derby day"));

		// One lookup method accepts a path, a LOID or a UUID. The wrappers found by each must name
		// the same object.
		EomDbObject byPath = db.getEomDbObjectByPathOrLoidOrUuid(MATCH);
		assertEquals("EOM::CompoundStory", byPath.getTypeName());
		EomDbObject byLoid = db.getEomDbObjectByPathOrLoidOrUuid(byPath.getLoid());
		EomDbObject byUuid = db.getEomDbObjectByPathOrLoidOrUuid(byPath.getUuid());
		assertEquals(MATCH, byLoid.getPath());
		assertEquals("match.xml", byUuid.getName());
		assertTrue(byPath.sameObject(byUuid));
		// The file-system lookup returns path segments without a leading slash, so they are joined
		// and prefixed before the compare.
		assertEquals(MATCH, "/" + String.join("/", db.getFileSystemObjectByLoid(byPath.getLoid()).get_path()));
		assertEquals("1", db.getDatabaseId());
	}

	@Test
	public void objectsAreCreatedImportedAndCopied() throws Exception {
		EomDb db = login("ann", "secret");
		// With the flag true and an object type given, the lookup creates the file at
		// Culture/new.xml under the Daily folder.
		EomDbObject created = db.getEomDbObjectByPath("Daily", "Culture/new.xml", true, db.getObjectTypeAdmin().get_object_type("EOM::Story"));
		assertEquals("EOM::Story", created.getTypeName());
		assertEquals("/Daily/Culture/new.xml", created.getPath());

		EomDbObject imported = db.importObject("Daily", "Culture", "imported.xml",
			new ByteArrayInputStream("<doc>imported</doc>".getBytes("UTF-8")), 0, false, false);
		assertEquals("<doc>imported</doc>", new String(imported.readContent(), "UTF-8"));
		// After the import the locker is an empty string, so the imported file is not left locked.
		assertEquals("", imported.getInfoFresh().locker);

		File in = imported.getFile();
		File out = db.importObject("Daily", "Culture", "copy.xml", new ByteArrayInputStream(new byte[0]), 0, false, false).getFile();
		// The source is locked only while the extra format is added. copyFile then carries the
		// content, that format and a single history entry to the target.
		in.lock();
		FileHelper.narrow(in).create_format("Xsmile::Preview").write_all("preview".getBytes());
		in.unlock();
		db.copyFile(in, out, false, true, false);
		assertEquals("<doc>imported</doc>", new String(out.read_all(), "UTF-8"));
		assertEquals("preview", new String(out.get_format("Xsmile::Preview").read_all()));
		assertEquals(1, out.history().length);

		// formats by pieces
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// readFormat streams the given byte count, here the whole format size, into the output
		// stream.
		EomDb.readFormat(in, in.get_format_size(), bos);
		assertEquals("<doc>imported</doc>", bos.toString("UTF-8"));
		out.lock();
		// The stream write sets the content to ten digits. The offset write then overwrites two
		// bytes starting at offset 2, giving 01ab456789. The file is locked around both writes.
		EomDb.write(out, new ByteArrayInputStream("0123456789".getBytes()));
		EomDb.write(out, 2, "ab".getBytes());
		out.unlock();
		assertEquals("01ab456789", new String(out.read_all()));
	}

	@Test
	public void objectMetadataTicketsLocksAndVersions() throws Exception {
		EomDb db = login("ann", "secret");
		EomDbObject o = db.importObject("Daily", null, "meta.xml", new ByteArrayInputStream("<doc>v1</doc>".getBytes()), 0, true, true);
		o.setAttributes("<ObjectMetadata><Title>T</Title></ObjectMetadata>");
		o.setSystemAttributes("<props><workFolder>/Daily</workFolder></props>");
		o.getFile().check_in("second", false);
		o.writeContent("<doc>v3</doc>".getBytes());
		// Attributes, system attributes, a check-in and a content write happen first.
		// clearObjectInfo is called before they are read back.
		o.clearObjectInfo();
		assertEquals("<ObjectMetadata><Title>T</Title></ObjectMetadata>", o.getAttributes());
		assertEquals("/Daily", o.getSystemMetadata().getWorkFolder());

		o.setPublished("web");
		// Publishing to the same channel twice still leaves one WebPub ticket, so repeated calls
		// add no duplicate.
		o.setPublished("web");
		o.clearObjectInfo();
		assertEquals(1, new com.evmefen.eom.tickets.UsageTicketsFactory().create(o.getUsageTickets("WebPub")).getAll().length);

		// The database metadata puts the name under /dbMetadata/sys and the system attributes
		// under sys/props. Object metadata goes under /dbMetadata/ObjectMetadata.
		Document dbm = o.getDbMetadata();
		assertEquals("meta.xml", Dom.evaluateXPathToString(dbm, "/dbMetadata/sys/name"));
		assertEquals("/Daily", Dom.evaluateXPathToString(dbm, "/dbMetadata/sys/props/workFolder"));
		assertEquals("T", Dom.evaluateXPathToString(dbm, "/dbMetadata/ObjectMetadata/Title"));

		// another user cannot change what ann has locked
		EomDb bob = login("bob", "pw2");
		_Object mine = o.getEomObject();
		mine.lock();
		// replaceSessionId gives the second session a reference to the same object, so the lock is
		// checked across users.
		_Object bobs = _ObjectHelper.narrow(bob.replaceSessionId(mine));
		assertThrows(ObjectLocked.class, () -> bobs.set_attributes(""));
		mine.unlock();
		// Once the first user unlocks, the second can lock, and fresh info names that user as
		// locker.
		bobs.lock();
		assertEquals("bob", o.getInfoFresh().locker);
		bobs.unlock();

		// version 1 holds the first content; the file is left as it was, unlocked
		assertTrue(o.restoreVersion(1));
		assertEquals("<doc>v1</doc>", new String(o.readContent()));
		assertEquals("", o.getInfoFresh().locker);
	}

	@Test
	public void resolverAndEngineHandTheRepositoryAndTheCurrentObject() throws Exception {
		// The resolver finds the naming service through this property, pointed at the base class's
		// IOR file. The finally block clears it so later tests don't see it.
		System.setProperty("ORBInitRef.NameService", "file:" + nameServiceIor);
		try {
			EOM.Resolver resolver = new EOM.Resolver();
			EomDb db = new EomDb(resolver, EomDb.login(resolver, "ann", "secret"), null);
			assertEquals("ann", db.getUserName());
			// a script run by the repository gets its session and object as arguments
			String obj = db.objectToString(db.getEomDbObjectByPathOrLoidOrUuid(MATCH).getEomObject());
			// The array holds the session IOR first, then the object string, and the wrapper
			// rebuilds both the object and its session from them.
			EomDbObject current = new EomDbObject(new String[] { db.getIOR(), obj });
			assertEquals("match.xml", current.getName());
			assertEquals("ann", current.getEomDb().getUserName());
		} finally {
			System.clearProperty("ORBInitRef.NameService");
		}
	}

	@Test
	public void statusIsSetThroughTheWorkflow() throws Exception {
		EomDb db = login("ann", "secret");
		EomDbObject o = db.getEomDbObjectByPathOrLoidOrUuid(MATCH);
		assertEquals("Sport/Draft", o.getInfoFresh().status_info.name);
		// setStatus returns true once the object moves from Sport/Draft to Sport/Ready, and fresh
		// info shows the new status.
		assertTrue(db.setStatus(o.getEomObject(), "Sport/Ready"));
		assertEquals("Sport/Ready", o.getInfoFresh().status_info.name);
	}

	@Test
	public void sessionPoolLoginContextAndOrbPool() throws Exception {
		// The pool is built from the naming IOR, a null, credentials and the list 1,2. destroy in
		// the finally block frees it even when an assertion fails.
		SessionPool pool = new SessionPool(new SessionPool.Params(nameServiceIor, null, "bob", "pw2", "1,2"));
		try {
			assertTrue(pool.isRepositoryActive());
			EomDbHelper dbh = pool.acquireEomDbHelper();
			assertEquals("bob", dbh.getEomDb().getUserName());
			// The acquired-session count goes to one on acquire and back to zero on release.
			assertEquals(1, pool.getAcquiredSessions().length);
			pool.releaseEomDbHelper(dbh);
			assertEquals(0, pool.getAcquiredSessions().length);

			LoginContext lc = new LoginContext();
			lc.addSessionPool(pool);
			assertEquals("bob", lc.getEomDbHelper("1").getEomDb().getUserName());
			// The login context returns a helper for 1 but null for 2, even though 2 is in the
			// pool's list.
			assertEquals(null, lc.getEomDbHelper("2"));
			lc.releaseSessions();

			OrbPool orbs = pool.getOrbPool();
			ORB orb = orbs.acquireORB();
			// A pooled ORB resolves the repository's naming path and is handed back to the pool
			// afterwards.
			assertTrue(new OrbHelper(orb).resolveNamingPath("EOM/Repositories/Repository") != null);
			orbs.releaseORB(orb);
		} finally {
			pool.destroy();
		}
	}

	@Test
	public void entitiesStreamsAndIterators() throws Exception {
		EomDb db = login("ann", "secret");
		db.importObject("Daily", null, "meta.dtd",
			new ByteArrayInputStream("<!ELEMENT m (#PCDATA)><!ATTLIST m type CDATA #FIXED 'string' title CDATA #FIXED 'Mt'>".getBytes()), 0, false, false);
		// EomEntityResolver loads the imported DTD through the repository path in the DOCTYPE. The
		// DTD's fixed title attribute becomes element m's metadata title.
		assertEquals("Mt", MetadataImpl.create(new InputSource(new StringReader("<!DOCTYPE m SYSTEM '/Daily/meta.dtd'><m>x</m>")),
			new EomEntityResolver(db)).getMetadataInfo().getTitle("m"));

		File f = db.getFileByPath(MATCH, null);
		EomInputStream is = new EomInputStream(f, f.get_size(), 7);
		// Reading through the stream, given the file size and a small third argument, must yield
		// the same bytes as reading the content whole.
		assertArrayEquals(db.getContentByPath(MATCH), is.readAllBytes());

		ObjectItemsHolder h = new ObjectItemsHolder();
		ObjectItemIteratorHolder ith = new ObjectItemIteratorHolder();
		// The count 1 puts only the first item in the holder, so EomIterator pulls the rest from
		// the iterator holder. The recursive listing yields each user folder followed by its notes
		// file.
		db.getSpecialFolder("Users").list_with_patterns(new String[] { "*" }, true, true, true, 1, h, ith);
		List<String> names = new ArrayList<String>();
		for (EomIterator it = new EomIterator(h, ith, 1); it.hasNext(); )
			names.add(((ObjectItem) it.next()).info.name);
		assertEquals(List.of("ann", "notes.txt", "bob", "notes.txt"), names);
		assertNotEquals(0, db.getSessionId());
		// A user folder is not a query.
		assertFalse(db.getEomDbObjectByPathOrLoidOrUuid("/Users/ann").getIsQuery());
	}
}
