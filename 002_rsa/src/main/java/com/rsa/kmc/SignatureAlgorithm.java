package com.rsa.kmc;

/**
 * The algorithms for signing a certificate request. A closed set of constants with a private
 * constructor, so no other instances exist and identity comparison suffices.
 */
public final class SignatureAlgorithm {

	public final static SignatureAlgorithm RSA_WITH_SHA1 = new SignatureAlgorithm("SHA1withRSA");

	public final static SignatureAlgorithm RSA_WITH_SHA256 = new SignatureAlgorithm("SHA256withRSA");

	public final static SignatureAlgorithm RSA_WITH_SHA384 = new SignatureAlgorithm("SHA384withRSA");

	public final static SignatureAlgorithm RSA_WITH_SHA512 = new SignatureAlgorithm("SHA512withRSA");

	private final String name;

	private SignatureAlgorithm(String name) {
		this.name = name;
	}

	/**
	 * Returns the JCA signature algorithm name, for example "SHA256withRSA".
	 */
	public String getAlgorithmName() {
		return name;
	}
}
