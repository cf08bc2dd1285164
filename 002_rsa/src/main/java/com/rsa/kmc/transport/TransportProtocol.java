/*
 * Protocol tokens that register themselves by name when built; fromName returns the one registered
 * under a name, or null.
 */
package com.rsa.kmc.transport;

import java.util.HashMap;
import java.util.Map;

public abstract class TransportProtocol extends NamedToken {

	/**
	 * Declared before HTTPS, so the map exists when the HTTPS constructor registers it.
	 */
	private static final Map PROTOCOLS_BY_NAME = new HashMap();
	public static final TransportProtocol HTTPS = new BasicType("HTTPS");

	TransportProtocol(String name) {

		super(name);
		PROTOCOLS_BY_NAME.put(name, this);
	}

	public static TransportProtocol fromName(String name) {

		return (TransportProtocol) PROTOCOLS_BY_NAME.get(name);
	}

	abstract ProtocolFactory getFactory();
}
