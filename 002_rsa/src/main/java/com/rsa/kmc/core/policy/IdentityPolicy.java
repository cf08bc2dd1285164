package com.rsa.kmc.core.policy;

import com.rsa.kmc.Storable;
import com.rsa.kmc.transport.Base64;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Class defines role
 *
 */
public class IdentityPolicy implements Storable, Serializable {

	static final long serialVersionUID = -4568469432694679049L;
	
	/** name of Role */
	private final String name;
	
	/** the policy list associates to the Role */
	private final Policy[] policies;
	
	/** signature of the Role */
	private final byte[] signature;
	
	/**
	 * Creates an role for the given name, policy lists and the signature.
	 *
	 * @param 	String name of the Role 
	 * @param 	Policy[] policy list associates to the Role
	 * @param 	byte[]  signature of the Role
	 * 
	 */
	public IdentityPolicy(final String name, final Policy[] policies, final byte[] signature) {
		this.name = name;
		// Both arrays are copied so the caller's later changes do not leak in. A null policies or
		// signature array throws NullPointerException.
		this.policies = (Policy[]) policies.clone();
		this.signature = (byte[]) signature.clone();
	}
	
	/** 
	 * Returns the name
	 *
	 * @return	String object contains the name.
     */
	public String getName() {
		return name;
	}
	/** 
	 * Returns the policy
	 *
	 * @return	the role policy.
     */
	public Policy[] getPolicies() {
		// Returns a copy so the stored policies cannot be changed by the caller.
		return (Policy[]) policies.clone();
	}  
	/** 
	 * Returns the signature
	 *
	 * @return	signature byte array
     */ 
	public byte[] getSignature() {
		// Returns a copy so the stored signature cannot be changed by the caller.
		return (byte[]) signature.clone();
	}
	
	/** 
	 * Returns the string object of role
	 *
	 * @return	role string representation
     */
	public String toString() {
		StringBuilder s = new StringBuilder();
		s.append("[name=").append(name).append("] ");
		s.append("[policies=");
		for (int i=0;i<policies.length;i++) {
			// Every name is followed by a comma, including the last. An empty array prints
			// "[policies=] ".
			s.append(policies[i].name()).append(",");
		}
		s.append("] ");
		s.append("[signature=");
		s.append(Base64.encode(signature));
		s.append("] ");
		return s.toString();
	}
	
	/** 
	 * returns the integer value of hashcode for this object
	 * 
	 * @return	integer value of hashcode
     */
	public int hashCode() {
		// Arrays.hashCode and Arrays.equals compare contents, so instances holding equal but
		// distinct arrays are equal.
		return name.hashCode() + Arrays.hashCode(policies) + Arrays.hashCode(signature);
	}

	/** 
	 * return true if the two objects are equal else return false
	 * 
	 * @return		true if both ojects are same
     */
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof IdentityPolicy)) return false;
		final IdentityPolicy role = (IdentityPolicy) o;
		return (name.equals(role.name)) &&  
		(Arrays.equals(policies,role.policies)) &&
		(Arrays.equals(signature, role.signature));
	}
}
