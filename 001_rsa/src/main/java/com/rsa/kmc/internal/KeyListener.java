package com.rsa.kmc.internal;

/**
 * 
 * This interface allows a KeyListener to be notified with a CachedKey.
 */
public interface KeyListener {
	/**
	 * Called with the key that changed.
	 */
	public void keyChanged(CachedKey key);
}
