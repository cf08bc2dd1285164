/*
 * Prepares an HTTPS client from a KeyCacheConfig and uses it to POST request bytes to a fixed
 * server path, returning the response body. writeTo must run before transform: it fills the URL,
 * the optional HTTP proxy, the TLS socket factory and the retry settings that transform reads.
 * transform opens a new connection for each attempt and retries only on socket timeouts, with a
 * doubling delay capped at two minutes. Other I/O failures and any status other than 200 become a
 * TransportException.
 */
package com.rsa.kmc.internal;

import com.rsa.kmc.TransportException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.log4j.Logger;

public final class SecurityConfig implements Transportable {

    private static final String SPEC_VERSION_PROPERTY =
            "java.specification.version";

    /**
     * Read once at class load; when true, the proxy branches and the reflective connect-timeout
     * call below are skipped.
     */
    private static final boolean isJava14 =
            System.getProperty(SPEC_VERSION_PROPERTY).startsWith("1.4");

	/**
	 * Milliseconds: the retry sleep doubles by RETRY_FACTOR per timeout but never exceeds this
	 * cap.
	 */
	private static final int MAX_RETRY_DELAY = 120000;
	private static final int RETRY_FACTOR = 2;

    private static Logger debugLogger = KmcLoggers.getDebugLogger();
    private static Logger auditLogger = KmcLoggers.getAuditLogger();

	/**
	 * Set after the first audit entry about the connection and cleared whenever transform throws,
	 * so the next successful connect is audited again.
	 */
	private boolean connectionLogged;

    public void writeTo(KeyCacheConfig config) throws TransportException {
        this.config = config;

        try {
            // The host comes from getServerUrl and the port from getTimeout; the path is fixed.
            serverUrl = new URL(
                    "https",
                    config.getServerUrl(),
                    config.getTimeout(),
                    "/KMS/rpc/crow");

            proxyHost = config.getUsername();

            URLConnection cn;
            // A proxy is used only when the host string is non-blank; this connection is opened
            // only to test which class the default handler returns.
            if (!isJava14 && (proxyHost != null)
                    && (proxyHost.trim().length() != 0)) {
                proxy = createProxy(config);
                cn = serverUrl.openConnection(proxy);
            } else {
                cn = serverUrl.openConnection();
            }

            // Rebuilding the URL with the platform https handler lets transform cast every opened
            // connection to HttpsURLConnection.
            if (!(cn instanceof HttpsURLConnection)) {
                serverUrl = new URL(
                        "https",
                        config.getServerUrl(),
                        config.getTimeout(),
                        "/KMS/rpc/crow", createHttpsHandler());
            }
        } catch (MalformedURLException e) {
            throw new TransportException(e);
        } catch (IOException e) {
            throw new TransportException(e);
        }

        SSLContext sslContext;

        try {
            sslContext = SSLContext.getInstance(PROTOCOL);
        } catch (NoSuchAlgorithmException e) {
            throw new TransportException(e);
        }

        TrustManagerFactory trustManagerFactory = createTrustManagerFactory();
        KeyManagerFactory keyManagerFactory = createKeyManagerFactory();

        try {
			// A failure in any of the three init calls, such as a wrong store password, is wrapped
			// in a TransportException.
			keyManagerFactory.init(
					config.getTrustStore(),
					config.getTrustStorePassword());

			trustManagerFactory.init(config.getKeyStore());
			sslContext.init(keyManagerFactory.getKeyManagers(),
                    trustManagerFactory.getTrustManagers(),
                    null);
        } catch (Exception e) {
            throw new TransportException(e);
        }

        SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

        // now we know the factory, create our own factory to configure the
        // cipher suites
        socketFactory = new CipherSuiteSocketFactory(this, sslSocketFactory, CIPHER_SUITES, config.getBufferSize());
		// transform reads these: the connect timeout, the number of extra attempts after timeouts,
		// and the first sleep in milliseconds.
		connectTimeout = config.getThreadCount();
		maxRetries = config.getRetryCount();
		retryDelay = config.getRetryDelay();
	}

    private Proxy createProxy(KeyCacheConfig config) {
        // An empty name gives NO_PROXY; writeTo only calls this for non-blank names, so the
        // address branch is the one taken there and proxyUsed enables the proxy audit line.
        if (config.getUsername().equals("")) {
            return Proxy.NO_PROXY;
        } else {
            InetSocketAddress address =
                    new InetSocketAddress(config.getUsername(), config.getPort());
            proxyUsed = true;
            return new Proxy(Proxy.Type.HTTP, address);
        }
    }

    /**
     * result collects the response across reads and is reset before each retry, so the returned
     * bytes come from one attempt only.
     */
    public byte[] transform(byte[] data) throws TransportException {
        byte[] buffer = new byte[2048];
        int bytesRead;
        HttpsURLConnection connection;

        ByteArrayOutputStream result = new ByteArrayOutputStream();
		int retryCount = 0;
		long delay = retryDelay;

        OutputStream out = null;
        InputStream in = null;

        try {
			// The loop ends only through the break after a complete 200 response or by throwing.
			while (true) {
				try {
					if (!isJava14 && (proxyHost != null) && (proxyHost.trim().length() != 0))
						connection = (HttpsURLConnection)serverUrl.openConnection(proxy);
					else
						connection = (HttpsURLConnection)serverUrl.openConnection();

					connection.setRequestMethod("POST");
					connection.setSSLSocketFactory(socketFactory);
					connection.setRequestProperty("Content-Type", "application/data");
					connection.setDoOutput(true);
					connection.setDoInput(true);

					// Called reflectively; if it fails, the error is logged and the connection
					// proceeds without a connect timeout.
					if (!isJava14) {
						try {
							connection.getClass().getMethod("setConnectTimeout",
									int.class).invoke(connection, new Integer(connectTimeout));
						} catch (Exception e) {
							debugLogger.error("Error invoking method HttpsURLConnection.setConnectTimeout().", e);
						}
					}

					// Connect and log it ..
					connection.connect();
					if (!connectionLogged && auditLogger.isInfoEnabled()) {
						StringBuffer sb = new StringBuffer("1.2.2.1.2 2.1: Connected to server: dev.net.name[0]=");
						sb.append(serverUrl.getHost());
						sb.append(", dev.net.port[0]=");
						sb.append(serverUrl.getPort());
						auditLogger.info(sb.toString());
						if (proxyUsed) {
							StringBuffer sbProxy = new StringBuffer("1.2.2.1.2 2.3: Connected through proxy: dev.net.name[0]=");
							sbProxy.append(config.getUsername());
							sbProxy.append(", dev.net.port[0]=");
							sbProxy.append(config.getPort());
							auditLogger.info(sbProxy.toString());
						}
						connectionLogged = true;
					}

					// write data
					out = connection.getOutputStream();
					out.write(data);
					out.close();
					// Cleared so the retry cleanup and the finally block do not close this stream
					// again.
					out = null;

					// read response
					in = connection.getInputStream();
					while ((bytesRead = in.read(buffer)) != -1) {
						result.write(buffer, 0, bytesRead);
					}
					in.close();

					// Checked after the body has been read, so the server's reply can be put into
					// the exception message.
					if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
						throw new TransportException(HTML_RESPONSE_PREFIX + result.toString());
					}

					in = null;
					break;
				} catch (SocketTimeoutException e) {
					retryCount++;
					// Total attempts are maxRetries + 1: with maxRetries 2, the third timeout
					// makes retryCount 3, which is greater than 2, so it throws.
					if (retryCount > maxRetries) {
						connectionLogged = false;
						throw new TransportException("Unable to establish stable server connection after " + retryCount + " attempts.", e);
					} else {
						debugLogger.warn("Timeout exception caught while communicating with server, retrying after ms " + delay);
						// A delay of zero or less means no sleep and no growth, so retries follow
						// each other immediately.
						if (delay > 0) {
							try {
								Thread.sleep(delay);
							} catch (InterruptedException ie) {
								Thread.currentThread().interrupt();
								connectionLogged = false;
								throw new TransportException(ie);
							}
							// With retryDelay 50000, the sleeps are 50000, then 100000, then
							// 120000 (200000 capped), then 120000 again.
							if (delay < MAX_RETRY_DELAY) {
								// Backing off each time with double the wait time between sleeps, up to MAX_RETRY_DELAY ms
								delay *= RETRY_FACTOR;
								if (delay > MAX_RETRY_DELAY) {
									delay = MAX_RETRY_DELAY;
								}

							}
						}
						// close the streams of the failed attempt before retrying
						if (out != null) {
							try {
								out.close();
							} catch (IOException ioe) {
							}
							out = null;
						}
						if (in != null) {
							try {
								in.close();
							} catch (IOException ioe) {
							}
							in = null;
						}
						// Drops any partial response read before the timeout.
						result.reset();
					}
				} catch (IOException e) {
					// Must stay after the SocketTimeoutException handler, since that is a
					// subclass; every other I/O error, including an error status raised by
					// getInputStream, ends without a retry.
					connectionLogged = false;
					throw new TransportException(e);
				}
			}
        } finally {
            // Closes a stream that was still open when an exception left the loop.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
                out = null;
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
                in = null;
            }
        }

        return result.toByteArray();
    }

    private TrustManagerFactory createTrustManagerFactory() throws TransportException {
		// The names are tried in order and the first one the platform supports is used; the
		// exception is thrown only if none is available.
		String[] algorithmNames = new String[] { "X.509", "SunX509", "IBMX509" };
		for (int i = 0; i < algorithmNames.length; i++) {
			try {
				return TrustManagerFactory.getInstance(algorithmNames[i]);
			} catch (NoSuchAlgorithmException e) {
				continue;
			}
		}
		throw new TransportException("cannot create TrustManagerFactory instance");
	}

    private KeyManagerFactory createKeyManagerFactory() throws TransportException {
		String[] algorithmNames = new String[] { "X.509", "SunX509", "IBMX509" };
		for (int i = 0; i < algorithmNames.length; i++) {
			try {
				return KeyManagerFactory.getInstance(algorithmNames[i]);
			} catch (NoSuchAlgorithmException e) {
				continue;
			}
		}
		throw new TransportException("cannot create TrustManagerFactory instance");
	}
	
    /**
     * Loads the platform's internal https handler by name; any Throwable, such as a missing class,
     * becomes a TransportException.
     */
    private URLStreamHandler createHttpsHandler() throws TransportException {
        try {
            return (URLStreamHandler)
                    Class.forName("sun.net.www.protocol.https.Handler").newInstance();
        } catch (Throwable t) {
			throw new TransportException("HTTPS Stream Handler not available", t);
		}
	}

	/**
	 * Passed to SSLContext.getInstance in writeTo; an unsupported name fails there with a
	 * TransportException.
	 */
	private static final String PROTOCOL = "TLSv1.2"; //$NON-NLS-1$

	private static final String[] CIPHER_SUITES = new String[] {
			// 256
			"TLS_DHE_RSA_WITH_AES_256_CBC_SHA",
			// 128
			"TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
			// 256
			"TLS_RSA_WITH_AES_256_CBC_SHA",
			// 128
			"TLS_RSA_WITH_AES_128_CBC_SHA",
	};

	private static final String HTML_RESPONSE_PREFIX = "HTML response received from server: ";

	private SSLSocketFactory socketFactory;
	private URL serverUrl;
	private int maxRetries;
	private long retryDelay;
	private int connectTimeout;
	private Proxy proxy;
	private boolean proxyUsed;
	private KeyCacheConfig config;
	private String proxyHost;

}
