package com.rsa.kmc;

import com.rsa.kmc.transport.ByteUtils;

import java.io.Serializable;
import java.util.Arrays;

/**
 * An immutable data structure that associates a name and a string or
 * binary value.
 */
public final class Attribute implements Serializable
{
	private static final long serialVersionUID = 3946048177531658294L;

	/**
	 * Name of attribute.
	 */
	private final String name;

	/**
	 * Value of attribute.
	 */
	private final byte[] value;

	/**
	 * Indicates if value is of type String or Binary.
	 */
	private final AttributeType type;

	/**
	 * Indicates if attribute is private.
	 */
	private final boolean isPrivate;

	/**
	 * Initializes a new <code>Attribute</code> with the specified name and
	 * binary value. The name must be a non-null and non-empty string;
	 * the value must be a non-null array.
	 *
	 * @param name		name of attribute.
	 * @param value		value of attribute.
	 */
	public Attribute(String name, byte[] value)
	{
		// Byte values default to a public BINARY attribute.
		this(name, value, false);
	}

	/**
	 * Initializes a new <code>Attribute</code> with the specified name, value,
	 * and private indicator. The name must be a non-null and non-empty string;
	 * the value must be a non-null array.
	 *
	 * @param name			the name of the attribute
	 * @param value			the binary value of the attribute
	 * @param isPrivate		whether the attribute is private
	 */
	public Attribute(String name, byte[] value, boolean isPrivate)
	{
		this(name, value, AttributeType.BINARY, isPrivate);
	}

	/**
	 * Initializes a new <code>Attribute</code> with the specified name and
	 * string value. The name must be non-null and non-empty; the value must
	 * be non-null.
	 *
	 * @param name	name of the attribute
	 * @param value	string value of the attribute
	 */
	public Attribute(String name, String value)
	{
		// String values default to a public STRING attribute.
		this(name, value, false);
	}

	/**
	 * Initializes a new <code>Attribute</code> with the specified name, string
	 * value, and private indicator. The name must be non-null and non-empty;
	 * the value must be non-null.
	 *
	 * @param name			the name of the attribute
	 * @param value			the string value of the attribute
	 * @param isPrivate		whether the attribute is private
	 */
	public Attribute(String name, String value, boolean isPrivate)
	{
		// The name is checked before the value, so a call with both invalid reports the name.
		validateName(name);

		if (value == null)
		{
			throw new IllegalArgumentException(
					"The value parameter must not be null.");
		}
		this.name = name;
		// Only the UTF-8 bytes are kept, and getValueAsString decodes them again. Equality is
		// therefore by encoded bytes, not by the String.
		this.value = ByteUtils.toUtf8Bytes(value);
		this.type = AttributeType.STRING;
		this.isPrivate = isPrivate;
	}

	/**
	 * Initializes a new <code>Attribute</code> with the specified name, value,
	 * type and private indicator. The name must be non-null and non-empty;
	 * the value and type must be non-null.
	 *
	 * @param name			the name of the attribute
	 * @param value			the binary value of the attribute
	 * @param type			the type of attribute (binary or string)
	 * @param isPrivate		whether the attribute is private
	 */
	public Attribute(String name, byte[] value, AttributeType type, boolean isPrivate)
	{
		validateName(name);

		if (value == null)
		{
			throw new IllegalArgumentException(
					"The value parameter must not be null.");
		}
		if (type == null)
		{
			throw new IllegalArgumentException(
					"The type parameter must not be null.");
		}

		this.name = name;
		// The copy keeps the attribute immutable: later writes to the caller's array do not reach
		// this instance. An empty array is accepted.
		this.value = (byte[]) value.clone();
		this.type = type;
		this.isPrivate = isPrivate;
	}

	/**
	 * Verifies that a name is non-null and non-empty.
	 * 
	 * @param name		the name of an attribute
	 */
	private static void validateName(String name)
	{
		// The empty string is rejected as well as null, so every stored name has at least one
		// character.
		if ((name == null) || (name.length() == 0))
		{
			throw new IllegalArgumentException(
					"The name parameter must not be null or the empty string.");
		}
	}

	/**
	 * Returns the name of the attribute
	 *
	 * @return	the name of the attribute 
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Returns whether the attribute is private
	 *
	 * @return	<code>true</code> if the attribute is private, otherwise
	 *          <code>false</code> 
	 */
	public boolean isPrivate()
	{
		return isPrivate;
	}

	/**
	 * Returns the type of this <code>Attribute</code>, that is, if the
	 * attribute is having binary data or utf8 encoded string.
	 *
	 * @return	"Binary" or "String" attribute type
	 */
	public AttributeType getType()
	{
		return type;
	}

	/**
	 * Returns a copy of the value of the attribute in binary format.
	 * For a <code>String</code> typed <code>Attribute</code> this is the
	 * UTF-8 encoded bytes of the string.
	 *
	 * @return	attribute value in binary format.
	 */
	public byte[] getValueAsBytes()
	{
		// Returns a copy for the same reason the constructor copies: callers cannot alter the
		// stored bytes.
		return (byte[]) value.clone();
	}

	/**
	 * Returns the value of the attribute in string format. For
	 * <code>Binary</code> typed am <code>Attribute</code> this is represented as
	 * a hex string. A <code>String</code> typed <code>Attribute</code>, is
	 * translated into a string using a UTF-8 decoding.
	 *
	 * @return	attribute value in string format.
	 */
	public String getValueAsString()
	{
		// The type, not the content, decides the form: a BINARY attribute holding text bytes still
		// renders as hex.
		if (type == AttributeType.STRING)
		{
			return ByteUtils.fromUtf8(value);
		}
		return ByteUtils.toHex(value);
	}

	/**
	 * Returns a string containing a concise case-sensitive human-readable
	 * description of the <code>Attribute</code>. 
	 *
	 * @return	a printable representation of this <code>Attribute</code>
	 */
	public String toString()
	{
		return name + ":" + getValueAsString();
	}

	/**
	 * Returns a hash code value for the <code>Attribute</code>.
	 *
	 * @return	hash code for this <code>Attribute</code>
	 */
	public int hashCode()
	{
		// Hashes the array contents to match Arrays.equals in equals. The private flag adds one,
		// so an otherwise identical private attribute usually hashes differently.
		int hash = name.hashCode() + Arrays.hashCode(value) + type.hashCode();
		if (isPrivate)
		{
			hash += 1;
		}
		return hash;
	}

	/**
	 * Compares this <code>Attribute</code> with another object for
	 * equality. Returns <code>true</code> if and only if <code>obj</code>
	 * is an <code>Attribute</code> instance that is equal to this
	 * <code>Attribute</code> instance. Two <code>Attribute</code>
	 * instances are equal if and only if they have the same name, value,
	 * attribute type and private indicator.
	 *
	 * @param	  obj the object to be compared with this
	 *				<code>Attribute</code>.
	 * @return	<code>true</code> if and only if the specified object is
	 *				is an <code>Attribute</code> instance and is equal to this
	 *				<code>Attribute</code> instance.
	 */
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (!(obj instanceof Attribute))
		{
			return false;
		}
		Attribute other = (Attribute) obj;
		// The type is compared by identity, which still holds after deserialization because
		// AttributeType resolves to its shared constants. The same text stored as STRING and as
		// BINARY is never equal.
		return name.equals(other.name) && Arrays.equals(value, other.value) &&
			type == other.type && isPrivate == other.isPrivate;
	}
}
