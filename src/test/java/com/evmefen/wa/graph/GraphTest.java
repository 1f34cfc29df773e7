package com.evmefen.wa.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

public class GraphTest {

	@Test
	public void dfsSCCFindsTheStronglyConnectedComponents() {
		// A -> B -> C -> A is a cycle, C -> D, D alone, E -> E
		Graph graph = new Graph();
		// each add returns a vertex whose add draws an edge, so this builds A -> B -> C -> A
		graph.add("A", "A").add(graph.add("B", "B")).add(graph.add("C", "C")).add(graph.add("A", "A"));
		graph.add("C", "C").add(graph.add("D", "D"));
		graph.add("E", "E").add(graph.add("E", "E"));

		// the TreeSet sorts each component's members, so the assertion does not depend on visit
		// order within a component
		List<Set<Object>> components = new ArrayList<Set<Object>>();
		for (Ln scc = graph.dfsSCC().first; scc != null; scc = scc.next) {
			Set<Object> c = new TreeSet<Object>();
			for (Ln n = ((Ll)scc.obj).first; n != null; n = n.next)
				c.add(((Gv)n.obj).obj);
			components.add(c);
		}
		// components come out in reverse topological order
		assertEquals(List.of(Set.of("D"), Set.of("A", "B", "C"), Set.of("E")), components);
	}
}
