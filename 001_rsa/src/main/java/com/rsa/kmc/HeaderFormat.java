package com.rsa.kmc;

/**
 * This class is used to specify the format of a header that accompanies 
 * encrypted data.
 */
public final class HeaderFormat {
	private final String s;
	/**
	 * The constructor is private, so only these five constants exist and formats can be compared
	 * by identity. The string is for display only.
	 */
	private HeaderFormat(String s) {
		this.s = s;
	}

	public final static HeaderFormat NONE = new HeaderFormat("None");

	public final static HeaderFormat DEFAULT = new HeaderFormat("Default");

	public final static HeaderFormat VERSION_1_5 = new HeaderFormat("Version 1.5");

	public final static HeaderFormat VERSION_1_5_BASE64 = new HeaderFormat("Version 1.5 Base64");

	public final static HeaderFormat VERSION_2_1 = new HeaderFormat("Version 2.1");


	public String toString() { return s; }
}
