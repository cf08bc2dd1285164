/*
 * Factory whose createChannel always returns null instead of a transport.
 */
package com.rsa.kmc.transport;

final class NullTransportFactory extends ProtocolFactory {
     @Override // com.rsa.kmc.transport.ProtocolFactory
     public MessageFilter createChannel() {
          return null;
     }
}
