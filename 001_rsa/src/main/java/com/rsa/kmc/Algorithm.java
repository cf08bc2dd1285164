package com.rsa.kmc;

import java.io.Serializable;

/**
 * This class represents a type of algorithm, given by its name, its mode
 * and the key size.
 */
public abstract class Algorithm implements Serializable {
	/**
	 * Name and mode are never null, so hashCode, equals and toString need no null checks. keySize
	 * is not range-checked.
	 */
	private final String name;
	private final String mode;
	private final int keySize;

	/** Create an Algorithm. */
	protected Algorithm(String name, String mode, int keySize) {
		if(name == null || mode == null) throw new IllegalArgumentException("null parameter.");
		this.name = name;
		this.mode = mode;
		this.keySize = keySize;
	}

	/** Get the name of the algorithm. */
	public String getName() { return name; }
	/** Get the mode of the algorithm. */
	public String getMode() { return mode; }
	/** Get the key size of the algorithm. */
	public int getKeySize() { return keySize; }

	/** Get the hash code.*/
	public int hashCode() {
		// This sum agrees with equals. Different fields can still collide, e.g. swapping the name
		// and mode values gives the same hash.
		return name.hashCode() + mode.hashCode() + keySize;
	}

	/** Test for equality. */
	public boolean equals(Object obj) {
		if(this == obj) return true;
		if(!(obj instanceof Algorithm)) return false;
		Algorithm alg = (Algorithm) obj;
		return name.equals(alg.name) && mode.equals(alg.mode) && keySize == alg.keySize;
	}

	/** Get a display string for this algorithm. */
	public String toString() {
		return name + "/" + mode + "/" + keySize;
	}
}
