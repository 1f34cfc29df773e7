/*
 * Checks that transform strings parse into a six-value affine matrix, and that path data strings
 * build a Path2D with the expected bounds, containment and current point.
 */
package com.evmefen.geom;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.junit.jupiter.api.Test;

public class GeomTest {

	@Test
	public void tmParserComposesATransformList() throws Exception {
		TM tm = new TMParser("translate(10,20) scale(2)").parse();
		// Translate then scale: a point (1,0) is scaled to (2,0) and then moved to (12,20), so the
		// matrix holds the scale entries followed by the translation pair.
		assertArrayEquals(new double[] { 2, 0, 0, 2, 10, 20 }, tm.getMatrix(), 1e-9);

		tm = new TMParser("matrix(1 2 3 4 5 6)").parse();
		assertArrayEquals(new double[] { 1, 2, 3, 4, 5, 6 }, tm.getMatrix(), 1e-9);

		tm = new TMParser("translate(5)").parse();
		// A single translate argument moves x only, leaving the y offset at 0.
		assertArrayEquals(new double[] { 1, 0, 0, 1, 5, 0 }, tm.getMatrix(), 1e-9);

		tm = new TMParser("rotate(90)").parse();
		// rotate(90) gives cos 0 and sin 1, so a=0, b=1, c=-1, d=0.
		assertArrayEquals(new double[] { 0, 1, -1, 0, 0, 0 }, tm.getMatrix(), 1e-9);
	}

	@Test
	public void pathParserBuildsThePath() {
		Path2D path = new PathParser().parsePath("M 10 10 L 110 10 l 0 50 H 10 z");
		Rectangle2D bounds = path.getBounds2D();
		// The path runs from (10,10) to (110,10), down 50 to (110,60), left to (10,60) and closes,
		// giving a 100 by 50 rectangle.
		assertEquals(new Rectangle2D.Double(10, 10, 100, 50), bounds);
		assertTrue(path.contains(60, 30));
		assertFalse(path.contains(5, 30));

		// each pair of a relative command is relative to the previous pair
		path = new PathParser().parsePath("M 0 0 l 10 0 10 0 v 10 10 h -10 -10 z");
		assertEquals(new Rectangle2D.Double(0, 0, 20, 20), path.getBounds2D());
		// Each string holds two segments of its command, each ending 10 below where it began, so
		// the point lands at (0,20).
		for (String curves : new String[] { "c10 0 10 10 0 10 10 0 10 10 0 10", "s10 10 0 10 10 10 0 10", "q10 5 0 10 10 5 0 10", "t0 10 0 10" })
			assertEquals(new Point2D.Double(0, 20), new PathParser().parsePath("M0 0 " + curves).getCurrentPoint(), curves);
		// after a close the current point is where the subpath began
		assertEquals(new Point2D.Double(15, 10), new PathParser().parsePath("M10 10 l10 0 l0 10 z l5 0").getCurrentPoint());
	}

	@Test
	public void pathParserMovesTheCurrentPointAfterEachRepeatedArc() {
		// Each arc moves the point 10 to the right, so after two arcs and a line of 10 it stands
		// at (30,0).
		assertEquals(new Point2D.Double(30, 0), new PathParser().parsePath("M0 0 a5 5 0 0 1 10 0 5 5 0 0 1 10 0 l10 0").getCurrentPoint());
	}
}
