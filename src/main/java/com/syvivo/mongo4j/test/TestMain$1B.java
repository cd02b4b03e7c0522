package com.syvivo.mongo4j.test;

class TestMain$1B {

	Integer i;


	TestMain$1B() {
	}

	TestMain$1B(int i) {
		this.i = i;
	}

	@Override
	public String toString() {
		return "(B: i = " + i + ")";
	}

}
