/*
 * Renders the type hierarchy held by a WebTypesImpl as a Graphviz dot digraph, returned as
 * ISO-8859-1 bytes. createDotGraph walks every value of webTypesMap and calls dump, which writes
 * each type once, tracked by name in the shared visited set, then recurses into its supertypes.
 * Types with zones become record nodes with one port per zone, joined by grey edges to each zone's
 * item type. Black edges run to supertypes, leaving out those to the "*" root.
 */
package com.evmefen.wa.render;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

public class WebTypesGraph {
	private final static boolean DUMP_TYPES = true;
	
	
	public static byte[] createDotGraph(WebTypes webTypes) {
		try {
			// Any failure, including a WebTypes that is not a WebTypesImpl, is caught below and
			// yields an empty array rather than a partial graph.
			WebTypesImpl webTypesImpl = (WebTypesImpl) webTypes;
			Collection coll = webTypesImpl.webTypesMap.values();
			Iterator it = coll.iterator();

			HashSet visited = new HashSet();

			StringBuffer dot = new StringBuffer();
			dot.append("digraph webypes {\n");
			dot.append("node[shape=Mrecord];\n");

			WebTypesImpl.WebTypeImpl rootType = (WebTypesImpl.WebTypeImpl) webTypes.getType("*");

			while (it.hasNext()) {
				WebTypesImpl.WebTypeImpl wt = (WebTypesImpl.WebTypeImpl) it.next();
				dump(wt, visited, rootType, dot);
			}

			dot.append("}\n");
			return dot.toString().getBytes("ISO-8859-1");
		}
		catch (Exception ex) {
			return new byte[0];
		}
	}

	private static void dump(WebTypesImpl.WebTypeImpl wt, HashSet visited, WebTypesImpl.WebTypeImpl rootType, StringBuffer dot) {
		if (!visited.contains(wt.name)) {
			visited.add(wt.name);

			if (wt.zones != null && wt.zones.length > 0) {
				dot.append('"');
				dot.append(wt.name);
				dot.append('"');
				// Example: type article with zones main and side produces
				// "article"[label="{<@h>article|{<main> main|<side> side}}"]; so edges can leave
				// from a zone port or from the @h header port.
				dot.append("[label=\"{<@h>");
				dot.append(wt.name);
				dot.append("|{");
				for (int j = 0; j < wt.zones.length; j++) {
					dot.append('<');
					dot.append(wt.zones[j].name);
					dot.append("> ");
					dot.append(wt.zones[j].name);
					if (j < wt.zones.length - 1)
						dot.append('|');
				}
				dot.append("}}\"];\n");

				dot.append("edge [color=lightgray];\n");
				for (int j = 0; j < wt.zones.length; j++) {
					if (wt.zones[j].itemType != null) {
						dot.append('"');
						dot.append(wt.name);
						dot.append('"');
						dot.append(':');
						dot.append('"');
						dot.append(wt.zones[j].name);
						dot.append('"');
						dot.append(" -> ");
						dot.append('"');
						dot.append(wt.zones[j].itemType.name);
						dot.append("\";\n");
					}
				}

				if (wt.supertypes != null) {
					dot.append("edge [color=black];\n");
					int n = wt.supertypes.length;
					for (int j = 0; j < n; j++) {
						if (wt.supertypes[j] == rootType)
							continue; // Skip the base "*" type.

						dot.append('"');
						dot.append(wt.name);
						dot.append("\":\"@h\"");
						dot.append(" -> ");
						dot.append('"');
						dot.append(wt.supertypes[j].name);
						dot.append('"');
						dot.append(';');
						dot.append('\n');
					}
				}
			}
			else {
				dot.append('"');
				dot.append(wt.name);
				dot.append('"');
				dot.append(";\n");

				if (wt.supertypes != null) {
					dot.append("edge [color=black];\n");
					int n = wt.supertypes.length;
					for (int j = 0; j < n; j++) {
						if (wt.supertypes[j] == rootType)
							continue; // Skip the base "*" type.

						dot.append('"');
						dot.append(wt.name);
						dot.append('"');
						dot.append(" -> ");
						dot.append('"');
						dot.append(wt.supertypes[j].name);
						dot.append('"');
						dot.append(';');
						dot.append('\n');
					}
				}
			}

			// Recursion runs for every supertype, the root included, so the root is still written
			// as a node when a type lists it; the visited check stops repeats and cycles.
			if (wt.supertypes != null) {
				int n = wt.supertypes.length;
				for (int j = 0; j < n; j++)
					dump(wt.supertypes[j], visited, rootType, dot);
			}
		}
	}
}
