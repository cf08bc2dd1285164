package com.rsa.kmc;

/**
 * An enumeration of header formats.
 */
public final class HeaderFormat
{
	/**
	 * Represents no header information, so the encrypted
	 * data will not be prepended with a header.
	 */
	public final static HeaderFormat NONE = new HeaderFormat("None");

	/**
	 * Represents the default settings of the implementation.
	 */
	public final static HeaderFormat DEFAULT = new HeaderFormat("Default");

	/**
	 * Represents the Version 1.5 header format.
	 */
	public final static HeaderFormat VERSION_1_5 = new HeaderFormat("Version 1.5");

	/**
	 * Represents Version_1_5 header format but in base64 encoding.
	 */
	public final static HeaderFormat VERSION_1_5_BASE64 = new HeaderFormat("Version 1.5 Base64");

	/**
	 * Represents the Version 2.1 header format.
	 */
	public final static HeaderFormat VERSION_2_1 = new HeaderFormat("Version 2.1");


	/**
	 * Represents the Version 2.7 header format.
	 */
	public final static HeaderFormat VERSION_2_7 = new HeaderFormat("Version 2.7");

	/**
	 * The name is used only by toString. equals is not overridden, so formats compare by identity.
	 */
	private final String name;

	/**
	 * Private, so only the constants above exist. The class is not Serializable, so unlike
	 * AttributeType it needs no readResolve to keep identity comparisons valid.
	 */
	private HeaderFormat(String name)
	{
		this.name = name;
	}

	/**
	 * Returns a string representation of the HeaderFormat.
	 * @return	a string representation of the HeaderFormat.
	 */
	public String toString()
	{
		return name;
	}
}
