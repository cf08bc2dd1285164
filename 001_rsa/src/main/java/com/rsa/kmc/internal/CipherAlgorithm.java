package com.rsa.kmc.internal;

import com.rsa.kmc.Algorithm;

import java.io.Serializable;

/**
 * A representation of a Java security API cipher algorithm.
 */
public class CipherAlgorithm extends Algorithm implements Serializable {
    // Fields

    private final String baseName;    //Base name of the cipher algorithm. 
    private final String transformName;

   // Private Fields

    private ServiceType mode2; //Service type for the transform: Mac or Cipher.

    // Constructors

    /**
     * Construct a CipherAlgorithm with the proper mode.
     *
     * @param algorithm Name of algorithm.
     * @param mode Name of mode to use with algorithm, or the empty
     *     string if no mode is to be used.
     * @param keySize Desired key size of the key.
     */
    public CipherAlgorithm(String algorithm, String mode, int keySize) {
        super(algorithm, mode, keySize);

        // This must run first, because the transform is built from the normalized name.
        baseName = normalizeBaseName(algorithm);
        transformName = buildTransformName(baseName, mode);
        
        // The prefix check ignores case, so any name starting with HMAC selects MAC and all others
        // select CIPHER.
        if (transformName.toUpperCase().startsWith("HMAC")) {
            mode2 = ServiceType.MAC;
        } else {
            mode2 = ServiceType.CIPHER;
        }
    }
    
    /**
     * Get the base algorithm name without mode or padding.
     */
    String getBaseName() {
        return baseName;
    }
    
    /**
     * Get the Java API algorithm name.
     */
    String getTransformName() {
        return this.transformName;
    }
    
    /**
     * Get the service mode (<code>ServiceType</code>).
     */
    ServiceType getMode2() {
        return mode2;
    }
    
    
    // Private Methods
    
    /**
     * Normalize the base name of the algorithm.
     */
    private static String normalizeBaseName(String algorithm) {
        // Spaces are removed, so "DES 3" becomes "DES3" and then maps to "DESede".
        String baseName = algorithm.replaceAll(" ", "");

        // Map the DES3 alias to DESede.
        if (baseName.equalsIgnoreCase("DES3")) {
            baseName = "DESede";
        }

        return baseName;
    }

    /**
     * Build the Java transformation name: CBC and ECB use "PKCS5Padding",
     * other modes use "NoPadding".
     */
    private static String buildTransformName(String baseName, String mode) {
        String transform = baseName;
        
        // An empty mode leaves just the base name, for example "AES". "AES" with CBC gives
        // "AES/CBC/PKCS5Padding"; with CTR it gives "AES/CTR/NoPadding".
        if (mode.length() > 0) {
            if (mode.equalsIgnoreCase("CBC") || mode.equalsIgnoreCase("ECB")) {
               transform = transform + "/" + mode + "/PKCS5Padding";
            } else {
                transform = transform + "/" + mode + "/NoPadding"; 
            }
        }

        return transform;
    }
}
