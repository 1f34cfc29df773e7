/*
 * Sorts an array of arbitrary objects in place by several keys. sort asks the SortKeysResolver
 * once per object for its key strings, turns them into Comparable values through each SortKey,
 * wraps object and values in a ComparableObject, sorts the wrappers with ObjectComparator, then
 * copies the objects back in their new order.
 */
package com.evmefen.eom.query;

import java.util.Arrays;
import java.util.Comparator;

public class Sorter
{
	public static void sort(Object[] objects, SortKey[] sortKeys, SortKeysResolver resolver) throws Exception
	{
		// With any null argument the array is left untouched.
		if (objects == null || sortKeys == null || resolver == null) return;
	
		// Key paths are collected once, so the resolver gets the same selector array for every
		// object.
		String[] sortKeysSet = new String[sortKeys.length];
		int m,j;
		for (j=0; j<sortKeys.length; j++) sortKeysSet[j] = sortKeys[j].metadataNode;
	
		ObjectComparator comparator = new ObjectComparator();
		// Each direction becomes a multiplier, 1 for ascending and -1 for descending, that compare
		// applies to the key's compareTo result; a descending key comparing 3 to 5 turns a
		// negative result positive, so 5 sorts first.
		comparator.ascending = new int[sortKeys.length];
		for (j=0; j<sortKeys.length; j++)
			if (sortKeys[j].ascending) comparator.ascending[j] = 1;
			else comparator.ascending[j] = -1;
		
		ComparableObject[] comparableObjects = new ComparableObject[objects.length];
		for (j=0; j<objects.length; j++)
		{
			comparableObjects[j] = new ComparableObject();
			comparableObjects[j].object = objects[j];
			comparableObjects[j].comparables = new Comparable[sortKeys.length];
			String[] keysValues = resolver.getSortKeysValues(objects[j],sortKeysSet);
			// A missing or wrongly sized answer sets every key of that object to the empty string
			// instead of converting values.
			if (keysValues == null || keysValues.length != sortKeys.length)
				for (m=0; m<sortKeys.length; m++)
					comparableObjects[j].comparables[m] = "";
			else
				for (m=0; m<sortKeys.length; m++)
					comparableObjects[j].comparables[m] = sortKeys[m].getComparable(keysValues[m]);
		}

		// Arrays.sort on objects is stable, so objects equal on all keys keep their input order.
		Arrays.sort(comparableObjects,comparator);
		for (j=0; j<objects.length; j++) objects[j] = comparableObjects[j].object;
	}
	
	static class ObjectComparator implements Comparator
	{
		int ascending[];
	  
		/**************************************************************
		* Compares two ComparableObject instances key by key, applying
		* each key's sort direction. Returns a negative integer, zero,
		* or a positive integer as the first object is less than, equal
		* to, or greater than the second.
		**************************************************************/
		public int compare(Object o, Object o1)
		{
			ComparableObject co1=(ComparableObject)o;
			ComparableObject co2=(ComparableObject)o1;
			if (co1.comparables == null && co2.comparables == null) return 0;
			if (co1.comparables == null && co2.comparables != null) return -ascending[0];
			if (co1.comparables != null && co2.comparables == null) return ascending[0];
			int j,k;
			int len = co1.comparables.length;
			if (len > co2.comparables.length) len = co2.comparables.length;
			// Keys are compared in order and the first non-zero signed result decides; k starts as
			// the direction, so it is returned as is when either value is null.
			for (j=0; j<len; j++)
			{
				k=1;
				if (j < ascending.length) k = ascending[j];
				if (co1.comparables[j] != null && co2.comparables[j] != null)
					k *= co1.comparables[j].compareTo(co2.comparables[j]);
				if (k != 0) return k;
			}
			// When all shared keys tie, the shorter key array sorts first, reversed if the next
			// key is descending.
			if (co1.comparables.length == co2.comparables.length) return 0;
			k=1;
			if (len < ascending.length) k = ascending[len];
			if (co1.comparables.length < co2.comparables.length) return -1*k;
			else return k;
		}
	 
		public boolean equals(Object o)
		{
			return super.equals(o);
		}
	}
	
	static class ComparableObject
	{
		Object object;
		Comparable comparables[];
	}

}
