/*
 * Collects the output channel names set in the system metadata of a user's teams, reading each
 * team's metadata through SystemMetadata and Dom.
 */
package com.evmefen.eom.principal;

import EOM.GroupItem;
import EOM.PermissionDenied;
import EOM.RepositoryError;
import EOM.User;

import com.evmefen.wa.util.Dom;
import com.evmefen.wa.util.SystemMetadata;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Principal {
	
	/**
	 * Metodo di lettura dei prodotti associati ai propri team
	 */
	public static Set<String> getTeamProducts(User user)
			throws RepositoryError, PermissionDenied {

		Set<String> set = new HashSet<String>();
		GroupItem[] gis = Principal.getUserTeams(user);
		for (GroupItem gi : gis) {
			// Teams without system attributes are skipped; only channel elements with a non-empty
			// name attribute count, and the set drops duplicates across teams.
			if (gi.info.system_attributes.length() > 0) {
				SystemMetadata sm = new SystemMetadata(
						gi.info.system_attributes);
				Node ocn = sm.getNode(null, "OutputChannels");
				if (ocn != null) {
					List<Node> occn = Dom.getNodes(ocn, "channel");
					for (Node n : occn) {
						if (n instanceof Element) {
							String s = ((Element) n).getAttribute("name");
							if (s.length() > 0) {
								set.add(s);
							}
						}
					}
				}
			}
		}
		return set;
	}

	public static GroupItem[] getUserTeams(User user)
			throws RepositoryError, PermissionDenied {

		// A null user yields an empty array, so getTeamProducts returns an empty set.
		if (user != null) {
			return user.list_groups_ex("EOM::Team");
		}
		else {
			return new GroupItem[0];
		}
	}

}
