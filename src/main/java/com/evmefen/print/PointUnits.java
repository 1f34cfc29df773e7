/*
 * Converts typographic point units and grid units through millimetres, using two static lookup
 * tables with PostScript and pt entries as fallbacks. isValidUnit is stricter than the lookups,
 * which never fail on an unknown name.
 */
package com.evmefen.print;

import java.util.HashMap;
import java.util.Map;

public class PointUnits {
	
	public static final double DIDOT_POINTS_PER_MM = 2.659114780689509;
	public static final double NEW_DIDOT_POINTS_PER_MM = 8./3.; // ignoro i micro-punti.
	public static final double PS_POINTS_PER_MM = 2.834645669291339; 
	public static final double PICA_POINTS_PER_MM = 2.8452755905511813;

	/**
	 * Points per millimetre keyed by unit name; the null and empty keys both map to the PostScript
	 * value, and the getter uses the null key as its fallback.
	 */
	private static final Map<String,Double> UNIT_PER_MM = new HashMap<String,Double>();
	static {
		UNIT_PER_MM.put("pica", PICA_POINTS_PER_MM);
		UNIT_PER_MM.put("cicero", DIDOT_POINTS_PER_MM);
		UNIT_PER_MM.put("newcicero", NEW_DIDOT_POINTS_PER_MM);
		UNIT_PER_MM.put("postscript", PS_POINTS_PER_MM);
		UNIT_PER_MM.put(null, PS_POINTS_PER_MM);
		UNIT_PER_MM.put("", PS_POINTS_PER_MM);
	}

	/**
	 * Millimetres per grid unit; null and the empty string take the same value as "pt", which is
	 * also the fallback for unknown names.
	 */
	private static final Map<String, Double> MM_PER_GRID_UNIT = new HashMap<String, Double>();
	static {
		MM_PER_GRID_UNIT.put("mm", 1.0);
		MM_PER_GRID_UNIT.put("cm", 10.0);
		MM_PER_GRID_UNIT.put("in", 25.4);
		MM_PER_GRID_UNIT.put("pc", 0.351459803514598);
		MM_PER_GRID_UNIT.put("pt", 0.35277777777777775);
		MM_PER_GRID_UNIT.put(null, 0.35277777777777775);
		MM_PER_GRID_UNIT.put("", 0.35277777777777775);
	};
	
	/**
	 * An unknown name returns the null entry, so "foo" yields PS_POINTS_PER_MM rather than an
	 * error.
	 */
	public static double getPointsPerMillimeter(String ptUnit) {
		Double d = UNIT_PER_MM.get(ptUnit);
		if (d != null) {
			return d.doubleValue();
		}
		return UNIT_PER_MM.get(null).doubleValue();
	}
	
	public static double getMillimetersPerGridUnit(String gridUnit) {
		Double d = MM_PER_GRID_UNIT.get(gridUnit);
		if (d != null) {
			return d.doubleValue();
		}
		return MM_PER_GRID_UNIT.get(null).doubleValue();
	}
	/**
	 * Ratio to the PostScript point: "postscript" gives 1.0 and "newcicero" gives (8/3) / 2.8346,
	 * about 0.941.
	 */
	public static double getPointsPerPostScriptPoint(String ptUnit) {
		return getPointsPerMillimeter(ptUnit) / PS_POINTS_PER_MM;
	}
	
	
	/**
	 * Rejects null and the empty string even though both are map keys, and rejects unknown names
	 * instead of falling back.
	 */
	public static boolean isValidUnit(String unitName) {
		return unitName != null && unitName.length() > 0 && UNIT_PER_MM.containsKey(unitName);
	}
}
