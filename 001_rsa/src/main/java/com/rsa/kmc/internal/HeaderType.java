package com.rsa.kmc.internal;

import java.util.HashMap;
import java.util.Map;

/**
 * Metadata header type.
 */
public abstract class HeaderType extends NamedConstant {

	private static final Map BY_NAME = new HashMap();

	/**
	 * Header type for HTTPS.
	 */
	public static final HeaderType HTTPS = new HttpsHeaderType("HTTPS"); //$NON-NLS-1$

	/**
	 * Retrieve by name. Can return null if the name does not represent a known header type.
	 *
	 * @param name the name to retrieve
	 *
	 * @return a HeaderType or null
	 */
    public static HeaderType forName(String name) {
        return (HeaderType) BY_NAME.get(name);
    }

    HeaderType(String name) {
        super(name);
        BY_NAME.put(name, this);
    }

    abstract Strategy getStrategy();
}
