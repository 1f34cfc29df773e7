/*
 * Logs in as ann to the repository that RepositoryTestBase starts once for the class and works
 * through correlations, teams and topics. The first test links match.xml to two objects under the
 * outgoing name "related" and the ingoing name "relatedBy". It then reorders those links, saves
 * their positions, reads them back sorted and removes one. The second test gives the Sport group
 * output channels and checks ann's teams and products. It then builds plan, topic and task links
 * with link and reads them back through TopicPlan.
 */
package com.evmefen.correlation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;

import org.junit.jupiter.api.Test;

import com.evmefen.RepositoryTestBase;
import com.evmefen.eom.principal.Principal;
import com.evmefen.topic.Topic;
import com.evmefen.topic.TopicItem;
import com.evmefen.topic.TopicPlan;
import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.EomDbObject;

import EOM.GroupItem;
import EOM.RelationshipRoleHelper;
import EOM._Object;

public class CorrelationTest extends RepositoryTestBase {

	@Test
	public void correlationsAreListedSortedAndSavedInOrder() throws Exception {
		EomDb db = login("ann", "secret");
		// The configured correlations are read in their configured order; the first has the
		// ingoing name relatedBy.
		assertEquals("relatedBy", ConfiguredCorrelations.getConfiguredCorrelations(db)[0].getIngoingName());
		EomDbObject match = db.getEomDbObjectByPathOrLoidOrUuid("/Daily/Sport/match.xml");
		EomDbObject preview = db.getEomDbObjectByPathOrLoidOrUuid("/Daily/Sport/preview.xml");
		EomDbObject derby = db.getEomDbObjectByPathOrLoidOrUuid("/Daily/Bundles/derby/derby.xml");
		match.correlate(preview, "related", "relatedBy");
		match.correlate(derby, "related", "relatedBy");
		assertEquals("match.xml", preview.getIngoingCorrelations("relatedBy")[0].getRightObject().getName());

		Correlation[] out = match.getOutgoingCorrelations("related");
		assertEquals(2, out.length);
		// reorder takes correlation loids in the wanted order and rearranges out in place; giving
		// out[1] then out[0] swaps the two, and derby.xml moves to the front.
		Correlations.reorder(out, new String[] { out[1].getCorrelationLoid(), out[0].getCorrelationLoid() });
		assertEquals("derby.xml", out[0].getRightObject().getName());
		// Positions are saved here so that the fresh read below can be sorted back into the same
		// order.
		Correlations.savePositions(out);
		Correlation[] again = match.getOutgoingCorrelations("related");
		Correlations.sort(again, true);
		assertEquals("derby.xml", again[0].getRightObject().getName());
		// The second entry has position 2, so saved positions start at 1.
		assertEquals(2, again[1].getPosition());
		// No assertion follows; the call only has to complete without throwing when given null.
		Correlations.loadIndirectObjects(again, null);

		match.uncorrelate(derby, "related", "relatedBy");
		assertEquals(1, match.getOutgoingCorrelations("related").length);
		// append returns an array one longer than its input, here 1 + 1 = 2, using the derby
		// correlation read before it was removed.
		assertEquals(2, Correlations.append(match.getOutgoingCorrelations("related"), again[0]).length);
	}

	@Test
	public void usersTeamsAndTopics() throws Exception {
		EomDb db = login("ann", "secret");
		EOM.UserAdminHelper.narrow(db.resolve("UserAdmin")).get_group("Sport")
			.set_system_attributes("<props><OutputChannels><channel name='Daily'/><channel name='Weekly'/></OutputChannels></props>");
		GroupItem[] teams = Principal.getUserTeams(db.getUser());
		assertEquals(1, teams.length);
		assertEquals("Sport", teams[0].info.name);
		assertEquals(Set.of("Daily", "Weekly"), Principal.getTeamProducts(db.getUser()));

		_Object plan = db.getEomDbObjectByPathOrLoidOrUuid("/Topics/plan.xml").getEomObject();
		_Object topic = db.getEomDbObjectByPathOrLoidOrUuid("/Topics/derby.topic").getEomObject();
		_Object task = db.getEomDbObjectByPathOrLoidOrUuid("/Topics/report.task").getEomObject();
		// The chain plan -> topic -> task, plus the attachment below, is what TopicPlan reads
		// topics, items and attachments through.
		link(plan, topic, "tp1");
		link(topic, task, "k1");
		EOM.TaskHelper.narrow(task).attach(new _Object[] { db.getEomDbObjectByPathOrLoidOrUuid("/Daily/Sport/match.xml").getEomObject() });

		Topic[] topics = new TopicPlan(db.getEomDbObjectByPathOrLoidOrUuid("/Topics/plan.xml")).getTopics();
		assertEquals("Derby week", topics[0].getName());
		assertEquals("All about the derby", topics[0].getSummary());
		TopicItem item = topics[0].getTopicItems()[0];
		assertEquals("Match report", item.getName());
		assertEquals(2, item.getAssignments().length);
		assertEquals("match.xml", item.getAttachments()[0].getName());
		// The due date is compared as milliseconds, the value Date.getTime returns.
		assertEquals(1768068000000L, item.getDueDate().getTime());
	}

	/**
	 * Obtains the PrintPageLinks role (Xsmile::Link) on the source and the PrintPageLinked role
	 * under the given name on the target, narrows both to RelationshipRole and links the source
	 * role to the target role.
	 */
	static void link(_Object from, _Object to, String name) throws Exception {
		RelationshipRoleHelper.narrow(from.obtain_role("EOM::PrintPageLinks", "Xsmile::Link"))
			.link(RelationshipRoleHelper.narrow(to.obtain_role("EOM::PrintPageLinked", name)));
	}
}
