package com.rsa.kmc;

/**
 * During strict-mode auto-registration, KMConfig passes decrypted key material to
 * updateKeyStorePassword.
 */
public interface ClientKeyStorePasswordCallBack {
	/**
	 * Returns the password that unlocks the client key store.
	 * @return The client key store password.
	 */
	public String getKeyStorePassword();
	
	
	/**
	 * Invoked to notify the client application of a new client key store password.
	 * @param newPassword The new password that can be used to unlock the client key store
	 */
	public void updateKeyStorePassword(String newPassword);

}
