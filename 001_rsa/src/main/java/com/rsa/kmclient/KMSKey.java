/*
 * Value holder for a key id and its raw bytes, as filled in by KMClient.getKey; the setters store
 * the given array reference without copying.
 */
package com.rsa.kmclient;

import com.rsa.kmc.internal.ArrayUtils;

import java.util.Arrays;

/**
 * KMSKey bean encapsulate all attributes of a Key ( Id and KeyData )
 */

public class KMSKey {

	private byte[] keyData;

	private String keyID;

	public KMSKey() {

	}

	public void setKeyData(byte[] keyData) {
		this.keyData = keyData;
	}

	public void setKeyID(String keyID) {
		this.keyID = keyID;
	}

	public byte[] getKeyData() {
		return keyData;
	}

	public String getKeyID() {
		return keyID;
	}

	/**
	 * Length in bits from the byte count: 32 bytes give 256, and a null array gives 0.
	 */
	public int getKeyLength() {
		if (keyData != null)
			return keyData.length * 8;
		else
			return 0;
	}

	/**
	 * Two keys match when their ids are both null or equal and their byte arrays have equal
	 * contents.
	 */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;

		if (!(obj instanceof KMSKey))
			return false;

		KMSKey anotherKey = (KMSKey) obj;

		if ((keyID == null && anotherKey.keyID == null || (keyID != null && keyID
				.equals(anotherKey.keyID)))
				&& Arrays.equals(keyData, anotherKey.keyData))
			return true;

		return false;
	}

	public int hashCode() {
		return ArrayUtils.hash(keyData)*3 + (keyID != null ? keyID.hashCode()*7 : 0);

	}
}
