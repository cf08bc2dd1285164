/*
 * Sends a request body to a key management server over HTTPS and returns the response bytes.
 * handle must run first: it stores the server URL, proxy, wrapped SSL socket factory, timeout and
 * retry settings in fields that transform reuses for each request, and it may start one daemon
 * keep-alive thread. transform opens a new POST connection per attempt, retries only after socket
 * timeouts with a doubling delay, and turns most other failures into TransportException; several
 * failure paths also stop the keep-alive thread.
 */
package com.rsa.kmc.transport;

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
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.log4j.Logger;

/**
 * HTTPSTransport is the Transport filter that interacts with the KMSServer
 * through HTTPS connection. This class sends the message to the server and
 * returns the response received by the server
 *
 *
 */
public final class HttpsTransport implements MessageFilter {

    private static Logger warnLogger = KmcLoggers.getDebugLogger();
    private static Logger infoLogger =
            KmcLoggers.getAuditLogger();

    /**
     * Makes the connection details log once; the failure paths that reset it let the next
     * successful connect log again.
     */
    private boolean connectionLogged = false;

    private static final String HTML_ERROR_PREFIX =
            "HTML status code received from server: "; //$NON-NLS-1$

    private static final String[] CIPHER_SUITES =
            {
                "TLS_DHE_RSA_WITH_AES_256_CBC_SHA", //$NON-NLS-1$
                "TLS_DHE_RSA_WITH_AES_128_CBC_SHA", //$NON-NLS-1$
                "TLS_RSA_WITH_AES_256_CBC_SHA", //$NON-NLS-1$
                "TLS_RSA_WITH_AES_128_CBC_SHA" //$NON-NLS-1$
                                              };

    /**
     * Retry delay cap of 120000 ms, two minutes.
     */
    private static final int MAX_RETRY_DELAY_MS = 1000 * 60 * 2;
    // delay between retries doubles with each retry (up to max)
    private static final int BACKOFF_MULTIPLIER = 2;

    private static final int ONE_DAY_MS = 1000 * 60 * 60 * 24;

    private SSLSocketFactory socketFactory;

    private URL serverUrl;

    /**
     * Copied from ClientSettings by handle; transform depends on them being set first.
     */
    private int maxAttempts;
    private long retryDelayMs;
    private int connectTimeoutMs;

    private Proxy proxy;

    ClientSettings settings;

    boolean validateHostname;
    private Thread keepAliveThread;

    @Override
    public void handle(final ClientSettings context) throws TransportException {
        settings = context;
        try {
            // The connection opened below is never connected; it only reveals which handler the
            // default https URL gets.
            serverUrl =
                    new URL("https", context.getServerHost(), //$NON-NLS-1$
                            context.getServerPort(), "/KMS/rpc/emu"); //$NON-NLS-1$
            proxy = createProxy(context);
            URLConnection conn = null;
            if (proxy != Proxy.NO_PROXY) {
                conn = serverUrl.openConnection(proxy);
            } else {
                conn = serverUrl.openConnection();
            }
            // Rebuilt with the JVM's own https handler because transform casts every connection to
            // HttpsURLConnection.
            if (!(conn instanceof HttpsURLConnection)) {
                serverUrl =
                        new URL("https", context.getServerHost(), //$NON-NLS-1$
                                context.getServerPort(), "/KMS/rpc/emu",
                                createStreamHandler());
            }
        } catch (final MalformedURLException e) {
            throw new TransportException(e);
        } catch (final IOException e) {
            throw new TransportException(e);
        }

        //
        // Create SSL/TLS Context
        //
        SSLContext sslContext;
        try {
            // IBM JVMs preferring the default provider take the protocol from the highest-priority
            // provider; all others require ClientSettings.jsseProvider, and an unknown protocol
            // ends handle with a TransportException.
            if (JvmInfo.isIbmJvm() &&
                    JvmInfo.isDefaultProviderPreferred()) {
                sslContext = SSLContext.getInstance(context.getSslProtocol());
            } else {
                sslContext = SSLContext.getInstance(context.getSslProtocol(), ClientSettings.jsseProvider);
            }

            infoLogger.info("1.1.1.2.3 1.13 Created SSL Context with Provider: "
                    + sslContext.getProvider().getName());
        } catch (final NoSuchAlgorithmException e) {
            throw new TransportException(e);
        }

        final TrustManagerFactory trustFactory = createTrustManagerFactory();
        final KeyManagerFactory kmFactory = createKeyManagerFactory();
        try {
            KeyManager[] keyManagers = null;
            TrustManager[] trustManagers = null;

            // Without a client key store keyManagers stays null, letting SSLContext.init fall back
            // to provider defaults.
            if (context.getClientKeyStore() != null) {
                kmFactory.init(context.getClientKeyStore(), context.getKeyStorePassword());
                keyManagers = kmFactory.getKeyManagers();
            }

            if (context.getServerKeyStore() != null) {
                trustFactory.init(context.getServerKeyStore());
                trustManagers = trustFactory.getTrustManagers();
            }
            else {
                // A null KeyStore makes the factory load the JVM's default trust material, so with
                // no server key store the default trust store decides which servers are accepted.
                trustFactory.init((KeyStore)null);
                trustManagers = trustFactory.getTrustManagers();
            }
            // Any init failure, such as a wrong key store password, is wrapped in
            // TransportException.
            sslContext.init(keyManagers, trustManagers, settings.getGeneralSecureRandom());
        } catch (final Exception e) {
            throw new TransportException(e);
        }

        // This local shadows the field; only the wrapper built below, with the fixed suites and
        // read timeout, is stored for transform.
        final SSLSocketFactory socketFactory = sslContext.getSocketFactory();

        this.socketFactory =
                new CipherSuiteSocketFactory(socketFactory, settings, CIPHER_SUITES,
                        context.getReadTimeout());

        connectTimeoutMs = context.getConnectTimeout();
        maxAttempts = context.getRequestRetries();
        retryDelayMs = context.getRetryDelay();

        // At most one keep-alive thread per instance, started only with certificate auto-update
        // on; as a daemon it does not hold the JVM open, and a start failure still lets handle
        // succeed.
        if ((keepAliveThread == null) && context.isAutoUpdateCertificate()) {
            try {
                keepAliveThread = new Thread(new ActivityPollTask(this));
                keepAliveThread.setDaemon(true);
                keepAliveThread.start();
            } catch (Exception e) {
                // ignore if not able to start keep alive service
            }
        }
        validateHostname = context.isValidateHostname();
    }

    private TrustManager createTrustManager() {
        return new TrustAllManager(this);
    }

    /**
     * An empty proxy host means a direct connection; otherwise an HTTP proxy is used by handle and
     * by each attempt in transform.
     */
    private Proxy createProxy(final ClientSettings context) {
        if (context.getProxyHost().equals("")) {
            return Proxy.NO_PROXY;
        } else {
            final InetSocketAddress address =
                    new InetSocketAddress(context.getProxyHost(), context.getProxyPort());
            return new Proxy(Proxy.Type.HTTP, address);
        }
    }

    /**
     * The loop ends only by return or throw; a SocketTimeoutException is the one case that leads
     * to another attempt.
     */
    @Override
    public byte[] transform(final byte[] message) throws TransportException {
        final ByteArrayOutputStream arrayStream = new ByteArrayOutputStream();

        // The give-up test runs before the increment, so maxAttempts = 2 allows three tries:
        // attempts 0, 1 and 2.
        int attemptNumber = 0;
        // this value will be doubled after the first failed attempt
        long delay = retryDelayMs;

        OutputStream oStream = null;
        InputStream iStream = null;

        do {
            try {
                // Drops bytes from an earlier failed attempt so the result holds a single
                // response.
                arrayStream.reset();
                HttpsURLConnection conn = null;

                if (proxy != Proxy.NO_PROXY) {
                    conn = (HttpsURLConnection)serverUrl.openConnection(proxy);
                } else {
                    conn = (HttpsURLConnection)serverUrl.openConnection();
                }

                // Verifier and socket factory are set per connection because each attempt opens a
                // new HttpsURLConnection.
                conn.setHostnameVerifier(new CertHostnameVerifier(this));

                conn.setRequestMethod("POST"); //$NON-NLS-1$
                conn.setSSLSocketFactory(socketFactory);
                conn.setRequestProperty("Content-Type", "application/data"); //$NON-NLS-1$
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setConnectTimeout(connectTimeoutMs);
                conn.connect();

                if (!connectionLogged && infoLogger.isInfoEnabled()) {
                    final StringBuilder builder =
                            new StringBuilder(
                                    "1.2.2.1.2 2.1: Connected to server: dev.net.name[0]="); //$NON-NLS-1$
                    builder.append(serverUrl.getHost());
                    builder.append(", dev.net.port[0]="); //$NON-NLS-1$
                    builder.append(serverUrl.getPort());
                    infoLogger.info(builder.toString());

                    if (proxy != Proxy.NO_PROXY) {
                        final StringBuilder proxyBuilder =
                                new StringBuilder(
                                        "1.2.2.1.2 2.3: Connected through proxy: dev.net.name[0]="); //$NON-NLS-1$
                        proxyBuilder.append(settings.getProxyHost());
                        proxyBuilder.append(", dev.net.port[0]="); //$NON-NLS-1$
                        proxyBuilder.append(settings.getProxyPort());
                        infoLogger.info(proxyBuilder.toString());
                    }

                    connectionLogged = true;
                }

                // The whole message is written, then the response is read to end of stream in
                // 2048-byte chunks before the status is examined.
                oStream = conn.getOutputStream();
                oStream.write(message);

                iStream = conn.getInputStream();

                final byte[] buffer = new byte[2048];
                int count;
                while ((count = iStream.read(buffer)) != -1) {
                    arrayStream.write(buffer, 0, count);
                }
                // For codes of 400 and above getInputStream normally throws an IOException first,
                // handled below.
                if (conn.getResponseCode() != 200) {
                    throw new TransportException(HTML_ERROR_PREFIX + conn.getResponseCode());
                } else {
                    return arrayStream.toByteArray();
                }
            } catch (final SocketTimeoutException e) {
                // On giving up, the keep-alive thread is stopped and the log flag reset before
                // throwing.
                if (attemptNumber == maxAttempts) {
                    stopKeepAlive();
                    connectionLogged = false;
                    throw new TransportException(
                            "Unable to establish stable server connection after " //$NON-NLS-1$
                                    + attemptNumber + " attempts.", e); //$NON-NLS-1$
                }
                warnLogger
                        .warn("Timeout exception caught while communicating with server, retrying after ms "
                                + delay);
                // Starting at 1000 ms the waits run 1000, 2000, 4000 up to 64000, then 120000 ms
                // for every later retry; a delay of 0 retries at once and never grows.
                if (delay > 0) {
                    try {
                        Thread.sleep(delay);
                    } catch (final InterruptedException ex) {
                        // Restores the interrupt flag for the caller and stops retrying.
                        Thread.currentThread().interrupt();
                        throw new TransportException(ex);
                    }
                    // increase retry delay for the next retry
                    if (delay < MAX_RETRY_DELAY_MS) {
                        delay *= BACKOFF_MULTIPLIER;
                        if (delay > MAX_RETRY_DELAY_MS) {
                            delay = MAX_RETRY_DELAY_MS;
                        }
                    }
                }
            } catch (final SSLException e) {
                // This one SSL message is taken as the end of a response and whatever was read is
                // returned; other SSL failures reset the log flag but leave the keep-alive thread
                // running. Both this catch and the timeout catch must precede the IOException
                // catch, as both are its subclasses.
                if (e.getLocalizedMessage().equals("Inbound closed before receiving peer's close_notify: " +
                        "possible truncation attack?")) {
                    // no need to throw the exception for this error.
                    warnLogger.warn("Server not ack with close_notify.");
                    return arrayStream.toByteArray();
                } else {
                    connectionLogged = false;
                    throw new TransportException(e);
                }
            } catch (final IOException e) {
                stopKeepAlive();
                connectionLogged = false;
                throw new TransportException(e);
            } catch (final Exception e) {
                stopKeepAlive();
                throw new TransportException(e);
            } finally {
                // Streams are closed and nulled after each attempt, so a retry starts with none
                // open and close errors never replace the real outcome.
                if (oStream != null) {
                    try {
                        oStream.close();
                    } catch (final IOException ie) {
                        //Ignore
                    }
                    oStream = null;
                }
                if (iStream != null) {
                    try {
                    iStream.close();
                    } catch (final IOException ie) {
                        //Ignore
                    }
                    iStream = null;
                }
            }
            // Reached only after a timeout that will be retried.
            attemptNumber++;
        } while (true);
    }

    /**
     * Blocks the caller for 10 seconds before interrupting the keep-alive thread; an interrupt
     * during that wait is swallowed. Clearing the field lets a later handle start a new thread.
     */
    private void stopKeepAlive() {
        if (keepAliveThread != null) {
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                // Ignore
            }
            keepAliveThread.interrupt();
            keepAliveThread = null;
        }
    }

    /**
     * Comes only from ClientSettings.jsseProvider, with no fallback names.
     */
    private TrustManagerFactory createTrustManagerFactory() throws TransportException {
        TrustManagerFactory factory;
        try {
            factory = TrustManagerFactory.getInstance("X.509", ClientSettings.jsseProvider); //$NON-NLS-1$
        } catch (final NoSuchAlgorithmException e) {
            throw new TransportException("Cannot create TrustManagerFactory instance"); //$NON-NLS-1$
        }
        return factory;
    }

    private KeyManagerFactory createKeyManagerFactory() throws TransportException {
        KeyManagerFactory factory = null;
        // Tried in order from the installed providers and the first available wins; a JVM lacking
        // X.509 but offering SunX509 gets SunX509, and only when all three are missing is an
        // exception thrown.
        final String[] aTypes = { "X.509", "SunX509", "IBMX509" }; //$NON-NLS-1$ //$NON-NLS-2$
        for (int index = 0; index < aTypes.length; index++) {
            try {
                factory = KeyManagerFactory.getInstance(aTypes[index]);
                break;
            } catch (final NoSuchAlgorithmException e) {
                continue;
            }
        }
        if (factory == null) {
            throw new TransportException("cannot create TrustManagerFactory instance"); //$NON-NLS-1$
        }

        return factory;
    }

    /**
     * Loads the JVM-specific https handler class by name and instantiates it reflectively; any
     * Throwable, linkage errors included, becomes the cause of the TransportException.
     */
    private URLStreamHandler createStreamHandler() throws TransportException {
        Throwable cause = null;
        try {
            Class clazz;
            if (JvmInfo.isIbmJvm()) {
                clazz = Class.forName("com.ibm.net.ssl.www2.protocol.https.Handler");
            } else {
                clazz = Class.forName("sun.net.www.protocol.https.Handler");
            }
            return (URLStreamHandler)clazz.newInstance();
        } catch (final Throwable t) {
            cause = t;
        }

        throw new TransportException("HTTPS Stream Handler not available", cause); //$NON-NLS-1$
    }
}
