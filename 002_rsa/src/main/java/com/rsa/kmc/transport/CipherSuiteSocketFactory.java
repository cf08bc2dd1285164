package com.rsa.kmc.transport;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * This is a socket factory implementation that is used to limit the set
 * of supported cipher suites to those that have been resolved.
 *
 * <p>An array of cipher suites are provided to restrct the set. Any
 * cipher suites provided that the delegate does not support are
 * silently ignored.</p>
 */
class CipherSuiteSocketFactory extends SSLSocketFactory {
  /** Delegate SSLSocketFactory to create sockets with. */
  SSLSocketFactory delegate;

  /** A canditate list of cipher suites for this instance. */
  String[] cipherSuites;

  /**
   * Read timeout in milliseconds, applied to every socket created.
   */
  int soTimeout;

  /**
   * Supplies the one protocol to enable, and is written with local host details by two of the
   * overloads.
   */
  ClientSettings hostInfo;

  /**
   * Construct with a delegate socket factory and cipher suite list.
   *
   * <p>Returned sockets will have their cipher suite list set accordingly.</p>
   */
  public CipherSuiteSocketFactory(
          SSLSocketFactory delegate,
          ClientSettings clientSettings,
          String[] cipherSuites,
          int soTimeout) {
    this.delegate = delegate;
    // filter cipher suites
    this.cipherSuites = filterSupportedCipherSuites(cipherSuites);
    this.soTimeout = soTimeout;

    this.hostInfo = clientSettings;
  }

  /**
   * Returns a socket layered over an existing socket connected
   * to the named host, at the given port.
   */
  @Override
  public Socket createSocket(Socket socket,
          String host,
          int port,
          boolean autoClose)
          throws IOException {
    // Unlike the other overloads, this layered socket keeps the delegate's enabled protocols.
    SSLSocket ns = (SSLSocket) delegate.createSocket(socket, host, port, autoClose);

    // Each call resolves the local host and stores its canonical name and address in the shared
    // settings.
    hostInfo.setHostName(InetAddress.getLocalHost().getCanonicalHostName());
    hostInfo.setClientIp(InetAddress.getLocalHost().getHostAddress());

    // If none of the requested suites is supported, this array is empty and no handshake can
    // succeed.
    ns.setEnabledCipherSuites(cipherSuites);
    ns.setSoTimeout(soTimeout);

    return ns;
  }

  /**
   * Creates an unconnected socket.
   *
   * @see #createSocket(Socket,String,int,boolean)
   */
  @Override
  public Socket createSocket() throws IOException {
    SSLSocket ns = (SSLSocket) delegate.createSocket();

    hostInfo.setHostName(InetAddress.getLocalHost().getCanonicalHostName());
    hostInfo.setClientIp(InetAddress.getLocalHost().getHostAddress());

    ns.setEnabledCipherSuites(cipherSuites);
    ns.setSoTimeout(soTimeout);

    // Exactly one protocol is enabled. JSSE throws IllegalArgumentException if the delegate does
    // not support it.
    ns.setEnabledProtocols(new String[]{hostInfo.getSslProtocol()});

    return ns;
  }

  /**
   * Creates a socket connected to the given address and port.
   */
  @Override
  public Socket createSocket(InetAddress address, int port)
          throws IOException {
    SSLSocket ns = (SSLSocket) delegate.createSocket(address, port);
    ns.setEnabledCipherSuites(cipherSuites);
    ns.setSoTimeout(soTimeout);

    ns.setEnabledProtocols(new String[]{hostInfo.getSslProtocol()});

    return ns;
  }

  /**
   * @see javax.net.ssl.SSLSocketFactory#createSocket(InetAddress,int,InetAddress,int)
   */
  @Override
  public Socket createSocket(InetAddress address, int port,
          InetAddress localAddress, int localPort)
          throws IOException {
    SSLSocket ns = (SSLSocket) delegate.createSocket(address, port, localAddress, localPort);
    ns.setEnabledCipherSuites(cipherSuites);
    ns.setSoTimeout(soTimeout);

    ns.setEnabledProtocols(new String[]{hostInfo.getSslProtocol()});

    return ns;
  }

  /**
   * Creates a socket connected to the named host and port.
   *
   * @see #createSocket(InetAddress,int)
   */
  @Override
  public Socket createSocket(String host, int port)
          throws IOException {
    SSLSocket ns = (SSLSocket) delegate.createSocket(host, port);
    ns.setEnabledCipherSuites(cipherSuites);
    ns.setSoTimeout(soTimeout);

    ns.setEnabledProtocols(new String[]{hostInfo.getSslProtocol()});

    return ns;
  }

  /**
   * Creates a socket connected to the named host and port.
   *
   * @see #createSocket(InetAddress,int,InetAddress,int)
   */
  @Override
  public Socket createSocket(String host, int port,
          InetAddress localHost, int localPort)
          throws IOException {

    SSLSocket ns = (SSLSocket) delegate.createSocket(host, port, localHost, localPort);
    ns.setEnabledCipherSuites(cipherSuites);
    ns.setSoTimeout(soTimeout);

    ns.setEnabledProtocols(new String[]{hostInfo.getSslProtocol()});

    return ns;
  }

  /**
   * @see javax.net.ssl.SSLSocketFactory#getDefaultCipherSuites()
   */
  @Override
  public String[] getDefaultCipherSuites() {
    // Both methods return the filtered array itself.
    return cipherSuites;
  }

  /**
   * @see javax.net.ssl.SSLSocketFactory#getSupportedCipherSuites()
   */
  @Override
  public String[] getSupportedCipherSuites() {
    return cipherSuites;
  }

  /**
   * Compute the interesection of the 2 sets of cipher suites.
   */
  private String[] filterSupportedCipherSuites(String[] cipherSuites) {
    // Keeps requested suites in request order and in the caller's spelling, matching
    // case-insensitively. A request {"x", "Y"} against supported {"y"} gives {"Y"}; duplicates in
    // the request are kept.
    ArrayList all = new ArrayList();
    String[] supported = delegate.getSupportedCipherSuites();
    // keep the requested cipher suites that the delegate supports

    for (int i = 0; i < cipherSuites.length; i++) {
      String suite = cipherSuites[i];

      for (int j = 0; j < supported.length; j++) {
	      String test = supported[j];

	      if (suite.equalsIgnoreCase(test)) {
	        all.add(suite);
	      }

      }

    }

    // Empty array used only to fix the result type.
    String[] x = new String[]{};
    return (String[]) all.toArray(x);
  }
}
