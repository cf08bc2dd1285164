package com.rsa.kmc;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * An enumeration of two attribute types: Binary, and String.
 */
public final class AttributeType implements Serializable
{
	private static final long serialVersionUID = 6830618350573431313L;

	/**
	 * Must stay above the constants: static fields initialize in order, and the constructor puts
	 * into this map.
	 */
	private static final Map instances = new HashMap();

	/**
	 * Attribute type for binary values.
	 */
	public static final AttributeType BINARY = new AttributeType("Binary");

	/**
	 * Attribute type for string values.
	 */
	public static final AttributeType STRING = new AttributeType("String");

	private final String name;

	private AttributeType(String name)
	{
		this.name = name;
		instances.put(name, this);
	}

	/**
	 * Returns a string representation of the AttributeType instance.
	 * @return String representing the attribute type.
	 */
	public String toString()
	{
		return name;
	}

	/**
	 * Maps a deserialized copy back to its shared constant, so == comparisons stay valid.
	 */
	private Object readResolve() throws ObjectStreamException
	{
		return instances.get(name);
	}
}
