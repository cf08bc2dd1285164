/*
 * Stores a named value as a private byte array tagged with an AttributeType and a private flag,
 * and does not change after construction. The shorter constructors delegate to the two full ones,
 * which reject a null or empty name and a null value. The String form encodes the value through
 * AsciiCodec and tags it STRING; the byte form copies the array and uses the given type, BINARY by
 * default. Reading the value back copies or decodes the bytes according to the type.
 */
package com.rsa.kmc;

import com.rsa.kmc.internal.ArrayUtils;
import com.rsa.kmc.internal.AsciiCodec;

import java.io.Serializable;
import java.util.Arrays;

/**
 * This object can hold any type of attribute/value pair and can be 
 * associated with keys.
 */
public final class Attribute implements Serializable {
	private final String name;
	private final byte[] value;
	private final AttributeType type;
	private final boolean privateFlag;

	public Attribute(String name, byte[] value) {
		this(name, value, false);
	}

	public Attribute(String name, byte[] value, boolean isPrivate) {
		this(name, value, AttributeType.BINARY, isPrivate);
	}

	public Attribute(String name, String value) {
		this(name, value, false);
	}

	public Attribute(String name, String value, boolean isPrivate) {
		checkName(name);
		if(value == null) throw new IllegalArgumentException("The value parameter must not be null.");
		this.name = name;
		this.value = AsciiCodec.toBytes(value);
		this.type = AttributeType.STRING;
		this.privateFlag = isPrivate;
	}

	public Attribute(String name, byte[] value, AttributeType type, boolean isPrivate) {
		checkName(name);
		if(value == null) throw new IllegalArgumentException("The value parameter must not be null.");
		if(type == null) throw new IllegalArgumentException("The type parameter must not be null.");
		this.name = name;
		// Copying keeps later changes to the caller's array from reaching this attribute;
		// getValueAsBytes copies on the way out for the same reason.
		this.value = (byte[]) value.clone();
		this.type = type;
		this.privateFlag = isPrivate;
	}

	private static void checkName(String name) {
		if(name == null || name.length() == 0) 
			throw new IllegalArgumentException("The name parameter must not be null or the empty string.");
	} 

	public String getName() { return name; }
	public boolean isPrivate() { return privateFlag; }
	public AttributeType getType() { return type; }
	public byte[] getValueAsBytes() { return (byte[]) value.clone(); }
	public String getValueAsString() { 
		// Only STRING values are decoded back as text; any other type goes through
		// toDisplayString.
		return type == AttributeType.STRING ? AsciiCodec.fromBytes(value) : AsciiCodec.toDisplayString(value);
	}

	public String toString() {
		return name + ":" + getValueAsString();
	}

	public int hashCode() {
		return name.hashCode() + ArrayUtils.hash(value) + type.hashCode() + (privateFlag ? 1 : 0);
	}

	public boolean equals(Object obj) {
		if(this == obj) return true;
		if(!(obj instanceof Attribute)) return false;
		Attribute other = (Attribute) obj;
		// Values compare by content, while type can use == because AttributeType keeps one
		// instance per name.
		return name.equals(other.name) && Arrays.equals(value, other.value) &&
			type == other.type && privateFlag == other.privateFlag;
	}
}
