/*
 * Links a page layout to a task in the repository fixture and checks that the task's story is
 * created at a dated path, with the product's name in its metadata. It also checks that the page
 * then links the story in place of the task, and that the task moves to in progress. A second task
 * linked on the same page is completed on an existing object, whose layout is then read back.
 */
package com.evmefen.print;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.evmefen.RepositoryTestBase;
import com.evmefen.siteconfig.SiteConfig;
import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.EomDbObject;
import com.evmefen.wa.util.SiteConfigCache;

import EOM.FormatRoleHelper;
import EOM.RelationshipRoleHelper;
import EOM.Task;
import EOM.TaskHelper;
import EOM.TaskStatus;
import EOM._Object;

public class PglTaskTest extends RepositoryTestBase {

	@Test
	public void taskMakesItsStoryOnThePageAndIsCompleted() throws Exception {
		EomDb db = login("ann", "secret");
		SiteConfig sc = new SiteConfigCache().getSiteConfig(null, db);
		EomDbObject taskObj = db.getEomDbObjectByPathOrLoidOrUuid("/Tasks/t1");
		Task task = TaskHelper.narrow(taskObj.getEomObject());
		_Object pgl = db.getEomDbObjectByPathOrLoidOrUuid("/Daily/Pages/p1.pgl").getEomObject();
		// The link name joins the content id with product and edition, c1 on Daily/Main, and the
		// created story's shape later refers to that id as sref.
		RelationshipRoleHelper.narrow(pgl.obtain_role(PglImpl.RT_PRINT_PAGE_LINKS, PglImpl.RN_XSMILE_LINK))
			.link(RelationshipRoleHelper.narrow(task.obtain_role(PglImpl.RT_PRINT_PAGE_LINKED, "c1@Daily/Main")));

		assertEquals("/Daily/Stories/20260105/p1-match.xml", PglTaskImpl.getTaskStoryPath(task, db, sc));
		// The story object comes back with the task data, and the two later lookups must find the
		// same path.
		PglTaskImpl.TaskData td = PglTaskImpl.getTaskDataAndStory(taskObj.getLoid(), db, sc, true);
		EomDbObject story = td.getStoryObject();
		assertEquals("/Daily/Stories/20260105/p1-match.xml", story.getPath());
		assertEquals("EOM::CompoundStory", story.getTypeName());
		assertEquals("Daily", story.getSystemMetadata().getStringValue(story.getSystemMetadata().getNode(null, "productInfo"), "name"));
		// the page now links the story, not the task
		assertEquals(story.getPath(), PglHelper.getPlacedObjects(db, pgl)[0].getPath());
		assertTrue(new String(FormatRoleHelper.narrow(story.getEomObject().get_role("EOM::Format", "Xsmile::Shape")).read_all(), "UTF-8").contains("sref=\"c1\""));
		assertEquals(TaskStatus.TASK_STATUS_IN_PROGRESS, task.get_task_info().status);
		assertEquals(story.getPath(), PglTaskImpl.getTaskStory(task, db).getPath());
		assertEquals(story.getPath(), PglTaskImpl.getTaskStory(task, db, sc, false).getPath());

		// a task whose story is already there is completed on it
		Task t2 = TaskHelper.narrow(db.getEomDbObjectByPathOrLoidOrUuid("/Tasks/t2").getEomObject());
		RelationshipRoleHelper.narrow(pgl.obtain_role(PglImpl.RT_PRINT_PAGE_LINKS, PglImpl.RN_XSMILE_LINK))
			.link(RelationshipRoleHelper.narrow(t2.obtain_role(PglImpl.RT_PRINT_PAGE_LINKED, "c2@Daily/Local")));
		EomDbObject preview = db.getEomDbObjectByPathOrLoidOrUuid("/Daily/Sport/preview.xml");
		// Completing records the logged-in user as the one who completed the task. The given
		// object's shape format then reads back as a pgx whose first layout has a story named
		// preview and two layers.
		PglTaskImpl.completeTask(t2, db, preview);
		assertEquals(TaskStatus.TASK_STATUS_COMPLETED, t2.get_task_info().status);
		assertEquals("ann", t2.get_task_info().completed_by);
		PglImpl pgx = new PglImpl();
		pgx.loadPgx(FormatRoleHelper.narrow(preview.getEomObject().get_role("EOM::Format", "Xsmile::Shape")).read_all());
		assertEquals("preview", pgx.getPgxPglArray()[0].getStories()[0].getName());
		assertEquals(2, pgx.getPgxPglArray()[0].getLayers().length);
	}
}
