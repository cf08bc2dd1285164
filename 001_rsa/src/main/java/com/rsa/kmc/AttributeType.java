package com.rsa.kmc;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * This object represents the type of a Key Attribute's value.
 */
public final class AttributeType implements Serializable {
	/**
	 * This must stay declared before the constants. Static fields initialize in order, and the
	 * constructor writes to this map.
	 */
	private final static Map registry = new HashMap();

	public final static AttributeType BINARY = new AttributeType("Binary");
	public final static AttributeType STRING = new AttributeType("String");

	private final String name;

	private AttributeType(String name) {
		this.name = name;
		registry.put(name, this);
	}

	public String toString() {
		return name;
	}

	//allows the singleton pattern to work
	private Object readResolve() throws ObjectStreamException {
		// Returns the registered instance so identity comparisons, as in Attribute.equals, still
		// hold after deserialization.
		return registry.get(name);
	}
}
