/*
 * Factory whose createChannel hands out a new HttpsTransport on each call.
 */
package com.rsa.kmc.transport;

final class DefaultTransportFactory extends ProtocolFactory {
     @Override // com.rsa.kmc.transport.ProtocolFactory
     public MessageFilter createChannel() {
          return new HttpsTransport();
     }
}
