/*
 * Wraps one nullable Integer; the no-arg constructor leaves it null, which toString prints as
 * "null".
 */
package com.syvivo.mongo4j.test;

class IntBean {

	Integer i;


	IntBean() {
	}

	IntBean(int i) {
		this.i = i;
	}

	@Override
	public String toString() {
		return "(B: i = " + i + ")";
	}

}
