/*
 * Lists the two value types and checks a string against their exact, case-sensitive names. A null
 * or unknown name returns false.
 */
package com.rsa.kmc.transport;

import java.util.HashSet;
import java.util.Set;

public enum ValueType {
	FIXED, VARIABLE;

	private static Set VALID_NAMES = new HashSet();
	static {
		for (ValueType c : values()) {
			VALID_NAMES.add(c.toString());
		}
	}

	public static boolean isValid(final String name) {
		return VALID_NAMES.contains(name);
	}
}
