/*
 * Holds paired list and primitive-array fields of several element types, and prints each of them
 * on its own line in toString.
 */
package com.syvivo.mongo4j.test;

import java.util.Arrays;
import java.util.List;

class ArrayBean {

	List<Character> lc;
	char[] cs;

	List<Integer> li;
	float fs[];

	List<String> ls;
	short ss[];

	@Override
	public String toString() {
		// An unset array prints as "null", but an unset list throws NullPointerException from
		// toArray.
		return ("B {\n"
				+ "  lc: " + Arrays.toString(lc.toArray()) + "\n"
				+ "  cs: " + Arrays.toString(cs) + "\n"

				+ "  li: " + Arrays.toString(li.toArray()) + "\n"
				+ "  fs: " + Arrays.toString(fs) + "\n"

				+ "  ls: " + Arrays.toString(ls.toArray()) + "\n"
				+ "  ss: " + Arrays.toString(ss) + "\n"
				+ "}");
	}

}
