/*
 * Transport protocol type whose factory is always the secure protocol factory.
 */
package com.rsa.kmc.transport;

final class BasicType extends TransportProtocol {
  BasicType(final String name) {
    super(name);
  }


  @Override
  ProtocolFactory getFactory() {
    return ProtocolFactory.SECURE_FACTORY;
  }
}
