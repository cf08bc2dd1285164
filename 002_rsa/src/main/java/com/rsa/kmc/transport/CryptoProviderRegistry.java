/*
 * Picks a CryptoProviderRegistry for a type constant and lets callers replace the registry that
 * makes that choice. Concrete registries build CryptoHandler instances from client settings, with
 * or without a message filter.
 */
package com.rsa.kmc.transport;

import com.rsa.kmc.KMException;

import java.io.Serializable;

public abstract class CryptoProviderRegistry implements Serializable {

	static final CryptoProviderRegistry DEFAULT_IMPL = new NullStrategy();
	static final CryptoProviderRegistry ALTERNATE_IMPL = new SessionStrategy();

	/**
	 * Every caller shares this through of(). It starts as DEFAULT_IMPL, and setDefault replaces it
	 * for the whole process.
	 */
	private static CryptoProviderRegistry current = DEFAULT_IMPL;

	public static CryptoProviderRegistry of(TypeConstant typeCons) {
		// Selection is an instance call on current, so a registry installed with setDefault can
		// override selectImpl.
		return current.selectImpl(typeCons);
	}

	public static CryptoProviderRegistry ofName(String typeKind) {
		return of(TypeConstant.forName(typeKind));
	}

	public static void setDefault(CryptoProviderRegistry impl) {
		current = impl;
	}

	public CryptoProviderRegistry selectImpl(TypeConstant typeCons) {
		// A null constant falls back to DEFAULT_IMPL instead of failing.
		if (null == typeCons) {
			return DEFAULT_IMPL;
		} else {
			return typeCons.getKind();
		}
	}

	public abstract CryptoHandler createHandler(ClientSettings keys)
			throws KMException;

	public abstract CryptoHandler createHandler(ClientSettings keys,
			MessageFilter filter) throws KMException;
}
