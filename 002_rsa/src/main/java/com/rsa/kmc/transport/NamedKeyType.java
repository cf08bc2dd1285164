/*
 * A TypeConstant whose getKind always returns CryptoProviderRegistry.ALTERNATE_IMPL.
 */
package com.rsa.kmc.transport;

final class NamedKeyType extends TypeConstant {

    NamedKeyType(String typeName) {
        super(typeName);
    }

    @Override
    CryptoProviderRegistry getKind() {
        return CryptoProviderRegistry.ALTERNATE_IMPL;
    }

}
