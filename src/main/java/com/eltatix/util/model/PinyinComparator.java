package com.eltatix.util.model;

import java.util.Comparator;

/**
 * Order of the sorted lists: the "*" group (chosen members, common companies) first, then "A" to
 * "Z", then "#" for everything else; within a letter, by pinyin.
 */
public class PinyinComparator implements Comparator<SortModel> {

	/**
	 * Null sorts with "#" at the end, never in the letter group.
	 */
	private static int rank(String letters) {
		if ("*".equals(letters)) {
			return 0;
		}
		if (letters == null || "#".equals(letters)) {
			return 2;
		}
		return 1;
	}

	@Override
	public int compare(SortModel o1, SortModel o2) {
		String l1 = o1.getSortLetters();
		String l2 = o2.getSortLetters();
		int r = rank(l1) - rank(l2);
		if (r != 0) {
			return r;
		}
		// Letters compare as strings, so "A" comes before "Z". Equal letters, and "#" against
		// null, fall through to the pinyin.
		if (l1 != null && l2 != null && !l1.equals(l2)) {
			return l1.compareTo(l2);
		}
		String p1 = o1.getPinyin();
		String p2 = o2.getPinyin();
		if (p1 == null || p2 == null) {
			// A null pinyin sorts before any non-null one, and two nulls are equal.
			return (p1 == null ? 0 : 1) - (p2 == null ? 0 : 1);
		}
		return p1.compareToIgnoreCase(p2);
	}
}
