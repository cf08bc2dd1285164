package com.rsa.kmc.transport;

/**
 * Interface for key class resolution
 */
public interface KeyClassResolver 
{

	/**
	 * Resolves a format configuration for the given key class name.
	 * @param keyClassName key class name
     * @return format configuration instance
	 */
	FormatConfig resolve(String keyClassName);
}
