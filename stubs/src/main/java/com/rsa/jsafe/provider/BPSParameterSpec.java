/*
 * Stand-in for the maker's format-preserving-encryption parameters: the radix of the symbols (10, 52 or 62)
 * and the 8-byte tweak, read by the AES/BPS/NoPadding cipher of the JsafeJCE stand-in.
 */
package com.rsa.jsafe.provider;

import java.security.spec.AlgorithmParameterSpec;

public class BPSParameterSpec implements AlgorithmParameterSpec {
    final int radix;
    final byte[] tweak;

    public BPSParameterSpec(int n, byte[] tweak) {
        this.radix = n;
        this.tweak = tweak == null ? null : (byte[]) tweak.clone();
    }
}
