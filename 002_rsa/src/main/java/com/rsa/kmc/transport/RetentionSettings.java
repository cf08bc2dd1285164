/*
 * Holds how many leading and trailing characters to retain, both 0 by default and set to any int
 * without checks, and prints them as noOfFirstCharsToRetain and noOfLastCharsToRetain in toString.
 */
package com.rsa.kmc.transport;

public class RetentionSettings {
	private int firstCharsToRetain = 0;
	private int lastCharsToRetain = 0;

	public int getFirstCharsToRetain() {
		return firstCharsToRetain;
	}

	public void setFirstCharsToRetain(int firstCharsToRetain) {
		this.firstCharsToRetain = firstCharsToRetain;
	}

	public int getLastCharsToRetain() {
		return lastCharsToRetain;
	}

	public void setLastCharsToRetain(int lastCharsToRetain) {
		this.lastCharsToRetain = lastCharsToRetain;
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append("{");

		buf.append("noOfFirstCharsToRetain="+firstCharsToRetain);
		buf.append(", noOfLastCharsToRetain="+lastCharsToRetain);

		buf.append("}");
		return buf.toString();
	}
}
