/*
 * Wraps a delegate SSL socket factory so that every socket it creates has the same enabled cipher
 * suites and read timeout. The constructor filters the requested suites down to those the delegate
 * supports, and each createSocket overload forwards to the matching delegate call and then applies
 * both settings. The default and supported suite lists both report that filtered list.
 */
package com.rsa.kmc.internal;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

class CipherSuiteSocketFactory extends SSLSocketFactory 
{
	SSLSocketFactory delegate;
	int soTimeout;
    String[] cipherSuites;
	private final SecurityConfig settings;

    public CipherSuiteSocketFactory(SecurityConfig config, SSLSocketFactory delegate, String[] cipherSuites, int soTimeout) {
        this.settings = config;
        this.delegate = delegate;
        // The delegate must be assigned before this call, since filtering asks it for its
        // supported suites.
        this.cipherSuites = filterCipherSuites(cipherSuites);
        this.soTimeout = soTimeout;
    }
    
    /** 
     * @throws IOException Error connecting socket.
     * @return Socket
     */
    public Socket createSocket(Socket socket, String host, int port, boolean tls) 
    throws IOException {
        SSLSocket ss = (SSLSocket) delegate.createSocket(socket,host,port,tls);
        ss.setEnabledCipherSuites(cipherSuites);
        // The timeout is in milliseconds, and per the Socket API a value of 0 means reads wait
        // without limit.
        ss.setSoTimeout(soTimeout);
        return ss;
    }

    /** 
     * @throws IOException Error connection socket.
     * @return Socket
     */
    public Socket createSocket() throws IOException {
        SSLSocket ss = (SSLSocket) delegate.createSocket();
        ss.setEnabledCipherSuites(cipherSuites);
        ss.setSoTimeout(soTimeout);
        return ss;
    }

    /** 
     * @throws IOException Error connecting socket.
     * @return Socket
     */
    public Socket createSocket(InetAddress addr, int port) throws IOException {
        SSLSocket ss = (SSLSocket) delegate.createSocket(addr, port);
        ss.setEnabledCipherSuites(cipherSuites);
        ss.setSoTimeout(soTimeout);
        return ss;
    }

    /** 
     * @throws IOException Error connecting socket.
     * @return Socket
     */
    public Socket createSocket(InetAddress addr, int port, InetAddress localAddr, int localPort) 
    throws IOException {
        SSLSocket ss = (SSLSocket) delegate.createSocket(addr, port, localAddr, localPort);
        ss.setEnabledCipherSuites(cipherSuites);
        ss.setSoTimeout(soTimeout);
        return ss;
    }

    /** 
     * @throws IOException Error connecting socket.
     * @return Socket
     */
    public Socket createSocket(String host, int port) throws IOException {
        SSLSocket ss = (SSLSocket) delegate.createSocket(host, port);
        ss.setEnabledCipherSuites(cipherSuites);
        ss.setSoTimeout(soTimeout);
        return ss;
    }

    /** 
     * @throws IOException Error connection socket. 
     * @return Socket
     */
    public Socket createSocket(String host, int port, InetAddress addr, int localPort)
    throws IOException {
        SSLSocket ss = (SSLSocket) delegate.createSocket(host, port, addr, localPort);
        ss.setEnabledCipherSuites(cipherSuites);
        ss.setSoTimeout(soTimeout);
        return ss;
    }

    /** 
     * @return String[]
     */
    public String[] getDefaultCipherSuites() {
        // Returns the filtered array itself, so callers see exactly the suites enabled on created
        // sockets.
        return cipherSuites;
    }

    /** 
     * @return String[]
     */
    public String[] getSupportedCipherSuites() {
        return cipherSuites;
    }
    
    private String[] filterCipherSuites(String[] suites) {
    	// remove those that aren't supported
    	
        ArrayList al = new ArrayList();
        // Requested suites keep their own order and spelling, and any name the delegate does not
        // report is dropped.
        String[] supportedCipherSuites = delegate.getSupportedCipherSuites();
        for (int i = 0; i < suites.length; i++) {
        	for (int j = 0; j < supportedCipherSuites.length; j++) {
        		// The match ignores case, so requesting "tls_a" against a supported "TLS_A" keeps
        		// "tls_a". A name repeated in the request, or matching more than one supported
        		// entry, is added once per match.
        		if (suites[i].equalsIgnoreCase(supportedCipherSuites[j])) {
        			al.add(suites[i]);
        		}
        	}
        }
        
        // If nothing matches, the result is an empty array, not null.
        return (String[]) al.toArray(new String[0]);
    }
}
