package com.rsa.kmc.internal;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The class ServiceType defines the supported services
 * for the KMS Client library.
 *
 */
public final class ServiceType implements Serializable {

	/**
	 * Must be declared before MAC and CIPHER. Static fields initialise in source order, so moving
	 * it below them leaves it null when their constructors register.
	 */
	private static final Map BY_NAME = new HashMap();

	/** The MAC service. */
	public static final ServiceType MAC = new ServiceType("Mac");

	/** The Cipher service. */
	public static final ServiceType CIPHER = new ServiceType("Cipher");

	private final String name;

	/**
	 * Private ServiceType constructor.
	 * 
	 * @param str
	 *            A String containing a service name.
	 */
	private ServiceType(String str) {
		name = str;
		BY_NAME.put(name, this);
	}

	/**
	 * @return String
	 */
	public String toString() {
		return name;
	}

	/**
	 * returns the singleton object on deserialization.
	 * 
	 * @return Object An object of type ServiceType.
	 * @throws ObjectStreamException
	 *             Error reading stream.
	 */
	private Object readResolve() throws ObjectStreamException {
		// Swaps a deserialized copy for the registered constant so that == comparisons keep
		// working. A name that is not registered resolves to null.
		return BY_NAME.get(name);
	}

}
