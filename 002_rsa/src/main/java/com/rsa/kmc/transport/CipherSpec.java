/*
 * Derives a JCE name, a transformation string and a MAC-or-cipher category from an algorithm, a
 * mode and a size. All three are fixed at construction and exposed only to this package.
 */
package com.rsa.kmc.transport;

import com.rsa.kmc.Algorithm;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class CipherSpec extends Algorithm implements Serializable {
    private static final long serialVersionUID = -2261760214988195221L;

    /**
     * Computed from initial Algorithm and Mode inputs
     */
    private final String algorithmName;

    /**
     * Computed from initial Algorithm and Mode inputs
     */
    private final String transformation;

    /**
     * A symmetric key is either used for MAC or CIPHER
     */
    private AlgorithmCategory category;

    public CipherSpec(String algorithm, String mode, int size) {
       
        super(algorithm, mode, size);

        // Order matters: the transformation is built from the normalized name, and the category
        // from the transformation. Example: ("DES3", "CBC", n) gives "DESede/CBC/PKCS5Padding" and
        // CIPHER.
        algorithmName = normalizeName(algorithm);
        transformation = buildTransformation(algorithmName, mode);
        // The prefix test ignores case. "HmacSHA256" with an empty mode stays "HmacSHA256" and
        // becomes MAC; anything else is CIPHER.
        category = transformation.toUpperCase().startsWith("HMAC")
                ? AlgorithmCategory.MAC
                : AlgorithmCategory.CIPHER;
        
    }

    String getJceName() {
        return algorithmName;
    }

    String getTransformation() {
        return transformation;
    }

    boolean matchesTransformation(String transformation) {
        return this.transformation.equals(transformation);
    }

    AlgorithmCategory getCategory() {
        return category;
    }

    /**
     * Strips spaces from the name and treats DES3 as DESede.
     */
    private static String normalizeName(String name) {
        // Every space is removed first, so "DES 3" also becomes "DESede".
        String result = name.replaceAll(" ", "");
        if (result.equalsIgnoreCase("DES3")) {
            result = "DESede";
        }
        return result;
    }

    /**
     * Combine the algorithm and mode, supplying defaults as needed
     */
    private static String buildTransformation(String baseName, String mode) {
        // mode must be non-null, and an empty mode yields the bare name. CBC and ECB get
        // PKCS5Padding and any other mode gets NoPadding, so "AES" with "CTR" gives
        // "AES/CTR/NoPadding".
        if (mode.length() > 0) {
            if ((mode.equalsIgnoreCase("CBC")) || (mode.equalsIgnoreCase("ECB"))) {
                return baseName + "/" + mode + "/PKCS5Padding";
            } else {
                return baseName + "/" + mode + "/NoPadding";
            }
        } else {
            return baseName;
        }
    }
    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }
}
