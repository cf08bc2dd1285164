package com.rsa.kmc.core.policy;

import com.rsa.kmc.Storable;

public enum Policy implements Storable {
	
	/** The policy ID for permission to wrap a key using the encrypt method */
	ENCRYPT(0),
	/** The policy ID for permission to unwrap a key using the decrypt method */
	DECRYPT(1),
	/** The policy ID for permission to wrap a key using the hmac method */
	HMAC(2),
	/** The policy ID for permission to unwrap a key using the hmacVerify method */
	HMAC_VERIFY(3),
	/** The policy ID for permission to obtain a key from the key repository */
	GET_KEY(4),
	/** The policy ID for permission to store a key into an entry in the key repository */
	PUT_KEY(5),
	/** The policy ID for permission to create a key to store into the repository */
	CREATE_KEY(6),
	/** The policy ID for permission to update the contents of repository entry */
	UPDATE_KEY(7),
	/** The policy ID for certificate rollover. */
	CERTIFICATE_ROLLOVER(8),
	/** The policy ID for permission to generate a Certificate request. */
	GET_CERTIFICATE_REQUEST(9),
	/** The policy ID for permission to sign data. */
	SIGN(10),	
	/** The policy ID for permission to verify the signature of signed data. */
	VERIFY(11);

	/**
	 * The IDs happen to match declaration order, but getPolicy looks up by this field. Reordering
	 * the constants keeps each ID mapping.
	 */
	private final int policyId;
	
	private Policy(final int policyId) {
		this.policyId = policyId;
	}
	
	public int getPolicyID() {
		return policyId;
	}
	
	/**
	 * This is a linear search over all constants. For example, 10 returns SIGN. An ID with no
	 * constant, such as 12, throws IllegalArgumentException instead of returning null.
	 */
	public static Policy getPolicy(final int policyId) {
		final Policy[] policies = Policy.values();
		for(int i=0; i<policies.length; i++) {
			if(policies[i].getPolicyID() == policyId) {
				return policies[i];
			}
		}
		throw new IllegalArgumentException("Unknown Policy id");
	}
}
