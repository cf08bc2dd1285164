/*
 * Stand-in for the key-manager server, which cannot be had here: an HTTPS server on 127.0.0.1 that
 * answers POST /KMS/rpc/emu with the key=value wire protocol the client library speaks
 * (com.rsa.kmc.transport.EmuRpcClient). This file holds the start-up, the TLS set-up and the
 * certificate work (its own CA, server certificate, policy-signing key and client key stores);
 * KeyServerCalls does the functions.
 */
package stub.keyserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class StubKeyServer {
    /** Password of the server's own key store (server.p12: entries ca, tls, signing). */
    static final char[] STORE_PASS = "stub-key-server".toCharArray();
    static final SecureRandom RANDOM = new SecureRandom();
    private static final long DAY = 24L * 3600 * 1000;

    private final HttpsServer http;
    private final KeyServerCalls calls;
    private final File propertiesFile;

    private StubKeyServer(HttpsServer http, KeyServerCalls calls, File propertiesFile) {
        this.http = http;
        this.calls = calls;
        this.propertiesFile = propertiesFile;
    }

    /**
     * Starts the server on 127.0.0.1:port (0 = any free port), keeping its files and state in dir.
     * On the first run in dir it creates its CA, server certificate, policy-signing key, a client
     * key store (client.p12), the trust file (trust.pem) and client.properties.
     */
    public static StubKeyServer start(File dir, int port) throws Exception {
        dir = dir.getAbsoluteFile();
        dir.mkdirs();
        File serverStore = new File(dir, "server.p12");
        if (!serverStore.exists()) {
            createFiles(dir, serverStore);
        }
        KeyStore pki = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(serverStore);
        try {
            pki.load(in, STORE_PASS);
        } finally {
            in.close();
        }
        KeyStore tls = KeyStore.getInstance("PKCS12");
        tls.load(null, null);
        tls.setKeyEntry("tls", pki.getKey("tls", STORE_PASS), STORE_PASS, pki.getCertificateChain("tls"));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(tls, STORE_PASS);
        final X509Certificate ca = (X509Certificate) pki.getCertificate("ca");
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), new TrustManager[] { new X509TrustManager() {
            // Empty issuer list, so JDK clients offer their certificate; it must come from our CA.
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }

            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                try {
                    chain[0].checkValidity();
                    chain[0].verify(ca.getPublicKey());
                } catch (Exception e) {
                    throw new CertificateException("client certificate not issued by this server", e);
                }
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                throw new CertificateException("not a client");
            }
        } }, null);

        final KeyServerCalls calls = new KeyServerCalls(new File(dir, "state.ser"), pki);
        HttpsServer http = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(ssl) {
            public void configure(HttpsParameters params) {
                SSLParameters p = getSSLContext().getDefaultSSLParameters();
                p.setProtocols(new String[] { "TLSv1.2" });
                p.setWantClientAuth(true);
                params.setSSLParameters(p);
            }
        });
        http.createContext("/KMS/rpc/emu", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                X509Certificate peer = null;
                try {
                    peer = (X509Certificate) ((HttpsExchange) exchange).getSSLSession().getPeerCertificates()[0];
                } catch (SSLPeerUnverifiedException e) {
                    // no client certificate: only auto-enrolment is served
                }
                byte[] reply = calls.call(readAll(exchange.getRequestBody()), peer);
                exchange.getResponseHeaders().set("Content-Type", "application/data");
                exchange.sendResponseHeaders(200, reply.length);
                OutputStream out = exchange.getResponseBody();
                out.write(reply);
                out.close();
            }
        });
        http.start();

        File propertiesFile = new File(dir, "client.properties");
        Properties props = new Properties();
        in = new FileInputStream(propertiesFile);
        try {
            props.load(in);
        } finally {
            in.close();
        }
        props.setProperty("server.port", String.valueOf(http.getAddress().getPort()));
        props.setProperty("client.autoenroll_profile_name", KeyServerCalls.PROFILE);
        props.setProperty("client.autoenroll_activation_code", calls.activationCode());
        OutputStream out = new FileOutputStream(propertiesFile);
        try {
            props.store(out, "Client settings for the stand-in key server");
        } finally {
            out.close();
        }
        return new StubKeyServer(http, calls, propertiesFile);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The generated client settings: server.*, pki.*, client.registration_file, cache.mode. */
    public File getClientPropertiesFile() {
        return propertiesFile;
    }

    /** Queues a job (jobdefid 1001/1006/1011/1016) for one client, or for every client if clientId is null. */
    public void queueJob(String clientId, int jobDefId, String jobData) throws IOException {
        calls.queueJob(clientId, jobDefId, jobData);
    }

    /** Sets the identity policy (ids 0-11) of one client, or of every client if clientId is null. */
    public void setPolicy(String clientId, String name, int[] policyIds) throws IOException {
        calls.setPolicy(clientId, name, policyIds);
    }

    /** Sets whether one client, or every client if clientId is null, is actively managed (jobs 1016). */
    public void setManaged(String clientId, boolean managed) throws IOException {
        calls.setManaged(clientId, managed);
    }

    /** Usage: StubKeyServer dir [port]; the port defaults to 8443. */
    public static void main(String[] args) throws Exception {
        if (args.length < 1 || args.length > 2) {
            System.err.println("usage: StubKeyServer <dir> [port]");
            System.exit(2);
        }
        StubKeyServer server = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8443);
        System.out.println("Stand-in key server listening on 127.0.0.1:" + server.getPort()
                + "; client settings: " + server.getClientPropertiesFile());
        Thread.currentThread().join();
    }

    private static void createFiles(File dir, File serverStore) throws Exception {
        KeyPair caKeys = rsa(2048);
        X500Name caName = new X500Name("CN=Stub Key Server CA");
        X509Certificate ca = issue(caName, caKeys.getPublic(), caName, caKeys.getPrivate(), 3650, true, false);
        KeyPair tlsKeys = rsa(2048);
        X509Certificate tls = issue(new X500Name("CN=localhost"), tlsKeys.getPublic(), caName,
                caKeys.getPrivate(), 3650, false, true);
        KeyPair signKeys = rsa(2048);
        X500Name signName = new X500Name("CN=Stub Key Server Policy Signing");
        X509Certificate sign = issue(signName, signKeys.getPublic(), signName, signKeys.getPrivate(), 3650,
                false, false);
        KeyStore pki = KeyStore.getInstance("PKCS12");
        pki.load(null, null);
        pki.setKeyEntry("ca", caKeys.getPrivate(), STORE_PASS, new X509Certificate[] { ca });
        pki.setKeyEntry("tls", tlsKeys.getPrivate(), STORE_PASS, new X509Certificate[] { tls, ca });
        pki.setKeyEntry("signing", signKeys.getPrivate(), STORE_PASS, new X509Certificate[] { sign });

        String password = KeyServerCalls.hex(random(12));
        File clientStore = new File(dir, "client.p12");
        write(clientStore, clientKeyStore(pki, new X500Name("CN=Stub Key Client"), password));
        File trust = new File(dir, "trust.pem");
        String pem = "-----BEGIN CERTIFICATE-----\n"
                + new String(java.util.Base64.getMimeEncoder(64, new byte[] { '\n' }).encode(ca.getEncoded()), "US-ASCII")
                + "\n-----END CERTIFICATE-----\n";
        write(trust, pem.getBytes("US-ASCII"));

        Properties props = new Properties();
        props.setProperty("server.host", "localhost");
        props.setProperty("server.port", "0");
        props.setProperty("server.tls_version", "TLSv1.2");
        props.setProperty("pki.client_keystore_file", clientStore.getPath());
        props.setProperty("pki.client_keystore_password", password);
        props.setProperty("pki.server_keystore_file", trust.getPath());
        props.setProperty("client.registration_file", new File(dir, "client.registration").getPath());
        props.setProperty("cache.mode", "Memory");
        props.setProperty("cache.max_time_to_live", "120");
        OutputStream out = new FileOutputStream(new File(dir, "client.properties"));
        try {
            props.store(out, "Client settings for the stand-in key server");
        } finally {
            out.close();
        }
        // written last: its presence marks a finished set-up
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        pki.store(bytes, STORE_PASS);
        write(serverStore, bytes.toByteArray());
    }

    /** A PKCS#12 store holding a new RSA key and its certificate from our CA (alias "client"). */
    static byte[] clientKeyStore(KeyStore pki, X500Name subject, String password) throws Exception {
        X509Certificate ca = (X509Certificate) pki.getCertificate("ca");
        KeyPair keys = rsa(2048);
        X509Certificate cert = issue(subject, keys.getPublic(), X500Name.getInstance(ca.getSubjectX500Principal()
                .getEncoded()), (PrivateKey) pki.getKey("ca", STORE_PASS), 365, false, false);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("client", keys.getPrivate(), password.toCharArray(), new X509Certificate[] { cert, ca });
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ks.store(out, password.toCharArray());
        return out.toByteArray();
    }

    static X509Certificate issue(X500Name subject, PublicKey key, X500Name issuer, PrivateKey signer, int days,
            boolean ca, boolean server) throws Exception {
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuer, new BigInteger(63, RANDOM),
                new Date(now - 3600000L), new Date(now + days * DAY), subject, key);
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        if (ca) {
            b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        }
        if (server) {
            b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
                    new GeneralName(GeneralName.dNSName, "localhost"),
                    new GeneralName(GeneralName.iPAddress, "127.0.0.1") }));
        }
        ContentSigner s = new JcaContentSignerBuilder("SHA256withRSA").build(signer);
        return new JcaX509CertificateConverter().getCertificate(b.build(s));
    }

    static KeyPair rsa(int bits) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(bits, RANDOM);
        return g.generateKeyPair();
    }

    static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static void write(File f, byte[] data) throws IOException {
        OutputStream out = new FileOutputStream(f);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }
}
