/*
 * Defines a fixed set of shared constants, each wrapping one RSA signature algorithm name such as
 * "SHA256withRSA", which toString returns.
 */
package com.rsa.kmc;

public final class DigestAlgorithm {

	public final static DigestAlgorithm RSA_WITH_SHA1 	= new DigestAlgorithm("SHA1withRSA");

	public final static DigestAlgorithm RSA_WITH_MD2 = new DigestAlgorithm("MD2withRSA");

	public final static DigestAlgorithm RSA_WITH_MD5 = new DigestAlgorithm("MD5withRSA");

	public final static DigestAlgorithm RSA_WITH_NONE = new DigestAlgorithm("NONEwithRSA");
	
	public final static DigestAlgorithm RSA_WITH_SHA224 = new DigestAlgorithm("SHA224withRSA");

	public final static DigestAlgorithm RSA_WITH_SHA256 = new DigestAlgorithm("SHA256withRSA");

	public final static DigestAlgorithm RSA_WITH_SHA384 = new DigestAlgorithm("SHA384withRSA");

	public final static DigestAlgorithm RSA_WITH_SHA512 = new DigestAlgorithm("SHA512withRSA");

	private String name;

	/**
	 * Private, so the eight constants above are the only instances, and identity comparison works
	 * because equals is not overridden.
	 */
	private DigestAlgorithm(String name) {
		this.name = name;
	}

	/**
	 * The name's only accessor, returned as given.
	 */
	public String toString() {
		return name;
	}
}
