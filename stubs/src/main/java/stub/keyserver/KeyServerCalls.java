/*
 * Stand-in for the key-manager server, which cannot be had here: the functions behind
 * POST /KMS/rpc/emu. It parses the request's key=value lines (Base64 where the protocol has it),
 * keeps keys, clients, originators and pending jobs (saved to a state file after every call, and
 * reloaded when a call fails, so a failed call changes nothing), and writes the reply lines.
 */
package stub.keyserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * call maps each key=value line into a table, dropping any param. prefix. It refuses a null peer
 * certificate except for retrieveEmu* methods, moves pre-activated keys whose activateAt has
 * passed to state 2/3, then dispatches and saves. call, queueJob, setPolicy and setManaged are
 * synchronized, and save writes a .tmp file, then renames it over the state file. The enrolment
 * challenge is kept only in memory: retrieveEmuTrustStore sets it, and a later
 * retrieveEmuKeyStoreExt removes it and expects an HMAC-SHA1 over the CA certificate and the
 * challenge, keyed by the activation code hashed eleven times with SHA-1. Key ids run from 1000 to
 * 9999.
 */
final class KeyServerCalls {
    static final String PROFILE = "stub";
    private static final int HASH_ITERATIONS = 10;
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final long YEAR = 365L * 24 * 3600 * 1000;
    private static final String TWEAK = "com.rsa.dpm.Tweak";
    private static final String RULES = "com.rsa.dpm.FpeFormatRules";
    /** Digits, at least 6 of them: the FF1 behind the stand-in's AES/BPS needs a domain of 10^6 values. */
    private static final String RULES_XML = "<fpeFormat><tweakGenMethod>SERVER_PER_KEY</tweakGenMethod><input>"
            + "<type>VARIABLE</type><minLength>6</minLength><maxLength>32</maxLength><expectedChars><type>NUMBERS"
            + "</type></expectedChars></input><output><noOfFirstCharsToRetain>0</noOfFirstCharsToRetain>"
            + "<noOfLastCharsToRetain>0</noOfLastCharsToRetain></output></fpeFormat>";
    /** Letters and digits; dashes and spaces, the first 2 and the last 2 characters stay as they are. */
    private static final String KEEP_RULES_XML = "<fpeFormat><tweakGenMethod>SERVER_PER_KEY</tweakGenMethod><input>"
            + "<type>VARIABLE</type><minLength>8</minLength><maxLength>32</maxLength><expectedChars><type>ALPHABETS"
            + "</type><type>NUMBERS</type><type>SPECIAL_CHARS</type></expectedChars></input><output>"
            + "<noOfFirstCharsToRetain>2</noOfFirstCharsToRetain><noOfLastCharsToRetain>2</noOfLastCharsToRetain>"
            + "</output></fpeFormat>";

    /**
     * Key classes: name, cipher, mode, key size, key type (0 symmetric, 1 asymmetric), exportable, always new;
     * format-preserving (BPS) classes add their format rules.
     */
    private static final String[][] CLASSES = {
            { "AES_CBC_256", "AES", "CBC", "256", "0", "true", "false" },
            { "AES_CBC_NEW", "AES", "CBC", "128", "0", "true", "true" },
            { "HMAC_SHA256", "HmacSHA256", "", "256", "0", "true", "false" },
            { "RSA_2048", "RSA", "", "2048", "1", "true", "false" },
            { "AES_BPS", "AES", "BPS", "256", "0", "true", "false", RULES_XML },
            { "AES_BPS_KEEP", "AES", "BPS", "256", "0", "true", "false", KEEP_RULES_XML } };

    /** Valid state/substate pairs for created keys (PRE_ACTIVATED or ACTIVATED). */
    private static final int[][] CREATE_STATES = { { 1, 4 }, { 2, 1 }, { 2, 2 }, { 2, 3 } };

    static final class Attr implements Serializable {
        String name;
        boolean isPrivate;
        int type;
        byte[] value;
    }

    static final class Key implements Serializable {
        int id;
        byte[] uuid;
        byte[] muid;
        String cls;
        int state;
        int subState;
        String reason = "";
        long created;
        long notBefore;
        long notAfter;
        long activateAt;
        byte[] keyData = new byte[0];
        byte[] pubKeyData = new byte[0];
        byte[] certData = new byte[0];
        List aliases = new ArrayList();
        List attributes = new ArrayList();
    }

    static final class Client implements Serializable {
        String appName;
        String clientIP;
        String hostName;
        String version;
        boolean managed;
        String policyName = "all";
        int[] policies = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };
        List jobs = new ArrayList();
    }

    static final class State implements Serializable {
        List keys = new ArrayList();
        Map clients = new HashMap();
        Map originators = new HashMap();
        int nextKeyId = 1000;
        int nextJobId = 1;
        String activationCode = hex(StubKeyServer.random(8));
    }

    /** A refusal, sent as errortext. */
    static final class Fail extends RuntimeException {
        Fail(String text) {
            super(text);
        }
    }

    private final File stateFile;
    private final KeyStore pki;
    private final Map challenges = new HashMap();
    private State state;

    KeyServerCalls(File stateFile, KeyStore pki) throws IOException {
        this.stateFile = stateFile;
        this.pki = pki;
        this.state = load();
        save();
    }

    synchronized String activationCode() {
        return state.activationCode;
    }

    synchronized void queueJob(String clientId, int jobDefId, String jobData) throws IOException {
        for (Iterator i = clients(clientId).iterator(); i.hasNext();) {
            ((Client) i.next()).jobs.add(new Object[] { Integer.valueOf(state.nextJobId++), Integer.valueOf(jobDefId),
                    jobData == null ? "" : jobData });
        }
        save();
    }

    synchronized void setPolicy(String clientId, String name, int[] policyIds) throws IOException {
        for (Iterator i = clients(clientId).iterator(); i.hasNext();) {
            Client c = (Client) i.next();
            c.policyName = name;
            c.policies = (int[]) policyIds.clone();
        }
        save();
    }

    synchronized void setManaged(String clientId, boolean managed) throws IOException {
        for (Iterator i = clients(clientId).iterator(); i.hasNext();) {
            ((Client) i.next()).managed = managed;
        }
        save();
    }

    private List clients(String clientId) {
        if (clientId == null) {
            return new ArrayList(state.clients.values());
        }
        Client c = (Client) state.clients.get(clientId);
        if (c == null) {
            throw new IllegalArgumentException("unknown client " + clientId);
        }
        return Arrays.asList(new Object[] { c });
    }

    /** Handles one request body; the reply is always a body for HTTP 200. */
    synchronized byte[] call(byte[] body, X509Certificate peer) {
        Map in = new HashMap();
        String[] lines = new String(body, UTF8).split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
            int eq = lines[i].indexOf('=');
            if (eq > 0) {
                String k = lines[i].substring(0, eq);
                in.put(k.startsWith("param.") ? k.substring(6) : k, lines[i].substring(eq + 1));
            }
        }
        StringBuilder out = new StringBuilder();
        try {
            String method = str(in, "methodName");
            if (method == null) {
                throw new Fail("Fail: no methodName");
            }
            if (peer == null && !method.startsWith("retrieveEmu")) {
                throw new Fail("Access Denied");
            }
            long now = System.currentTimeMillis();
            for (Iterator i = state.keys.iterator(); i.hasNext();) {
                Key k = (Key) i.next();
                if (k.state == 1 && k.activateAt > 0 && k.activateAt <= now) {
                    k.state = 2;
                    k.subState = 3;
                }
            }
            dispatch(method, in, out, peer);
            save();
        } catch (Exception e) {
            if (!(e instanceof Fail)) {
                e.printStackTrace();
            }
            try {
                state = load();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
            out.setLength(0);
            put(out, "errortext", e instanceof Fail ? e.getMessage() : "Fail: " + e);
        }
        return out.toString().getBytes(UTF8);
    }

    private void dispatch(String m, Map in, StringBuilder out, X509Certificate peer) throws Exception {
        if (m.equals("emuPing")) {
            put(out, "return", Integer.valueOf(42));
        } else if (m.equals("getEmuKeyByIdFIPS")) {
            writeKey(out, find("id", Integer.valueOf(num(in, "keyId"))), null);
        } else if (m.equals("getEmuKeyByUuidFIPS")) {
            writeKey(out, find("uuid", bytes(in, "uuid")), null);
        } else if (m.equals("getEmuKeyByMuidFIPS")) {
            writeKey(out, find("muid", bytes(in, "muid")), null);
        } else if (m.equals("getEmuKeyByAliasFIPS")) {
            writeKey(out, find("alias", bytes(in, "alias.value")), null);
        } else if (m.equals("getEmuKeyByClassFIPS")) {
            writeKey(out, byClass(str(in, "className")), null);
        } else if (m.equals("createEmuKeyWithStartDateFIPS") || m.equals("createEmuKeyWithStateFIPS")) {
            writeKey(out, create(in, false), null);
        } else if (m.equals("putEmuKeyWithStartDateAndDataFIPS") || m.equals("putEmuKeyWithStateAndDataFIPS")) {
            writeKey(out, create(in, true), null);
        } else if (m.equals("updateEmuKeyAndDataFIPS")) {
            writeKey(out, update(in), null);
        } else if (m.equals("getEmuCertRequestFromExistingCertDataByUuid")) {
            rollOver(out, find("uuid", bytes(in, "existingUuid")));
        } else if (m.equals("getEmuCertRequestFromExistingCertDataByMuid")) {
            rollOver(out, find("muid", bytes(in, "existingMuid")));
        } else if (m.equals("emuRegister")) {
            String id = UUID.randomUUID().toString();
            state.clients.put(id, readInfo(in, new Client(), true));
            put(out, "return.clientID", id);
            put(out, "return.status", Integer.valueOf(200));
            put(out, "return.reason", "");
        } else if (m.equals("getEmuClientInfo")) {
            writeInfo(out, client(in));
        } else if (m.equals("updateEmuClientInfo")) {
            writeInfo(out, readInfo(in, client(in), false));
        } else if (m.equals("getEmuPendingJobs")) {
            List jobs = client(in).jobs;
            put(out, "return.length", Integer.valueOf(jobs.size()));
            for (int i = 0; i < jobs.size(); i++) {
                Object[] job = (Object[]) jobs.get(i);
                put(out, "return." + i + ".jobid", job[0]);
                put(out, "return." + i + ".jobdefid", job[1]);
                put(out, "return." + i + ".jobdata", job[2]);
            }
            jobs.clear();
        } else if (m.equals("getIdentityPolicy")) {
            String id = str(in, "clientid");
            Client c = client(in);
            StringBuilder signed = new StringBuilder(id).append(c.policyName);
            put(out, "return.name", c.policyName);
            put(out, "return.policies.length", Integer.valueOf(c.policies.length));
            for (int i = 0; i < c.policies.length; i++) {
                put(out, "return.policies." + i, Integer.valueOf(c.policies[i]));
                signed.append(c.policies[i]);
            }
            Signature s = Signature.getInstance("SHA1withRSA");
            s.initSign((PrivateKey) pki.getKey("signing", StubKeyServer.STORE_PASS));
            s.update(signed.toString().getBytes(UTF8));
            put(out, "return.signature", s.sign());
        } else if (m.equals("getServerPublicKey")) {
            put(out, "return", pki.getCertificate("signing").getPublicKey().getEncoded());
        } else if (m.equals("registerOriginator")) {
            byte[] originId = StubKeyServer.random(32);
            String[] o = { str(in, "appName"), str(in, "clientIP"), str(in, "hostName"), str(in, "userLogin"),
                    peer.getIssuerX500Principal().getName(), peer.getSerialNumber().toString(),
                    String.valueOf(System.currentTimeMillis()) };
            for (int i = 0; i < 4; i++) {
                if (o[i] == null) {
                    throw new Fail("Fail: missing originator field");
                }
            }
            state.originators.put(hex(originId), o);
            writeOriginator(out, originId);
        } else if (m.equals("getOriginator")) {
            writeOriginator(out, bytes(in, "originId"));
        } else if (m.equals("retrieveEmuTrustStore")) {
            checkProfile(in);
            byte[] challenge = StubKeyServer.random(20);
            challenges.put(PROFILE, challenge);
            put(out, "return.certData", pki.getCertificate("ca").getEncoded());
            put(out, "return.hashIterationCount", Integer.valueOf(HASH_ITERATIONS));
            put(out, "return.clientAuthChallenge", challenge);
        } else if (m.equals("retrieveEmuKeyStoreExt")) {
            enrol(in, out);
        } else if (m.equals("getEmuKeyStoreUpdate")) {
            client(in);
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                    new java.io.ByteArrayInputStream(bytes(in, "currentCertificate")));
            try {
                cert.verify(pki.getCertificate("ca").getPublicKey());
            } catch (Exception e) {
                throw new Fail("Fail: certificate not issued by this server");
            }
            String password = hex(StubKeyServer.random(16));
            put(out, "return.keyStoreBytes", StubKeyServer.clientKeyStore(pki,
                    X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()), password));
            put(out, "return.keyStorePass", password);
        } else {
            throw new Fail("Fail: unknown function " + m);
        }
    }

    // ---- keys

    private Key find(String by, Object value) {
        for (Iterator i = state.keys.iterator(); i.hasNext();) {
            Key k = (Key) i.next();
            if (by.equals("id") ? value.equals(Integer.valueOf(k.id))
                    : by.equals("uuid") ? Arrays.equals(k.uuid, (byte[]) value)
                    : by.equals("muid") ? Arrays.equals(k.muid, (byte[]) value)
                    : indexOf(k.aliases, (byte[]) value) >= 0) {
                return k;
            }
        }
        throw new Fail("Key not found");
    }

    private Key byClass(String name) throws Exception {
        String[] c = keyClass(name);
        Key found = null;
        if (!"true".equals(c[6])) {
            for (Iterator i = state.keys.iterator(); i.hasNext();) {
                Key k = (Key) i.next();
                if (k.cls.equals(name) && k.state == 2 && k.subState != 2) {
                    found = k;
                }
            }
        }
        return found != null ? found : newKey(name, 2, 3, System.currentTimeMillis(), true);
    }

    private static String[] keyClass(String name) {
        for (int i = 0; i < CLASSES.length; i++) {
            if (CLASSES[i][0].equals(name)) {
                return CLASSES[i];
            }
        }
        throw new Fail("Fail: unknown key class " + name);
    }

    private Key newKey(String cls, int st, int sub, long notBefore, boolean generate) throws Exception {
        String[] c = keyClass(cls);
        if (state.nextKeyId > 9999) {
            throw new Fail("Fail: no key ids left");
        }
        Key k = new Key();
        k.id = state.nextKeyId++;
        k.uuid = StubKeyServer.random(16);
        k.muid = StubKeyServer.random(32);
        k.cls = cls;
        k.state = st;
        k.subState = sub;
        k.created = System.currentTimeMillis();
        k.notBefore = notBefore;
        k.notAfter = notBefore + YEAR;
        int size = Integer.parseInt(c[3]);
        if (generate && c[4].equals("1")) {
            KeyPair kp = StubKeyServer.rsa(size);
            k.keyData = kp.getPrivate().getEncoded();
            k.pubKeyData = kp.getPublic().getEncoded();
        } else if (generate) {
            k.keyData = StubKeyServer.random(size / 8);
        }
        addClassAttributes(k);
        state.keys.add(k);
        return k;
    }

    private static void addClassAttributes(Key k) {
        if (keyClass(k.cls)[2].equals("BPS")) {
            String[][] defaults = { { TWEAK, Base64.getEncoder().encodeToString(StubKeyServer.random(8)) },
                    { RULES, keyClass(k.cls)[7] } };
            for (int i = 0; i < defaults.length; i++) {
                if (attrIndex(k, defaults[i][0]) < 0) {
                    Attr a = new Attr();
                    a.name = defaults[i][0];
                    a.type = 2;
                    a.value = defaults[i][1].getBytes(UTF8);
                    k.attributes.add(a);
                }
            }
        }
    }

    /** create (7/8) and put (9/10): state from notBefore or from state.*, material generated or sent. */
    private Key create(Map in, boolean withData) throws Exception {
        long now = System.currentTimeMillis();
        Key k;
        if (in.containsKey("notBefore")) {
            long notBefore = Long.parseLong((String) in.get("notBefore"));
            k = notBefore <= now ? newKey(str(in, "className"), 2, 3, notBefore, !withData)
                    : newKey(str(in, "className"), 1, 4, notBefore, !withData);
            k.activateAt = k.state == 1 ? notBefore : 0;
        } else {
            int st = num(in, "state.state");
            int sub = num(in, "state.subState");
            boolean valid = false;
            for (int i = 0; i < CREATE_STATES.length; i++) {
                valid |= CREATE_STATES[i][0] == st && CREATE_STATES[i][1] == sub;
            }
            if (!valid) {
                throw new Fail("Fail: a new key must be pre-activated or activated");
            }
            k = newKey(str(in, "className"), st, sub, now, !withData);
            k.reason = reason(str(in, "state.changeReason"));
        }
        if (withData) {
            k.keyData = bytes(in, "keyData");
            k.pubKeyData = bytes(in, "pubKeyData");
            k.certData = bytes(in, "certData");
            if (k.keyData.length + k.pubKeyData.length + k.certData.length == 0) {
                throw new Fail("Fail: no key data");
            }
            byte[] digest = k.keyData.length == 0 ? new byte[0] : sha256(k.keyData);
            if (!Arrays.equals(digest, bytes(in, "keyDigest"))) {
                throw new Fail("Fail: key digest does not match the key data");
            }
        }
        addAliases(k, in, "alias");
        for (int i = 0; i < len(in, "attributes"); i++) {
            setAttr(k, in, "attributes." + i);
        }
        return k;
    }

    /** update (11): aliases, attributes, data fields, then the state operations in order. */
    private Key update(Map in) throws Exception {
        Key k = find("muid", bytes(in, "muid"));
        for (int i = 0; i < len(in, "deleteAliases"); i++) {
            int at = indexOf(k.aliases, bytes(in, "deleteAliases." + i + ".value"));
            if (at >= 0) {
                k.aliases.remove(at);
            }
        }
        addAliases(k, in, "addAliases");
        for (int i = 0; i < len(in, "deleteAttributes"); i++) {
            int at = attrIndex(k, str(in, "deleteAttributes." + i));
            if (at >= 0) {
                k.attributes.remove(at);
            }
        }
        for (int i = 0; i < len(in, "addAttributes"); i++) {
            setAttr(k, in, "addAttributes." + i);
        }
        for (int i = 0; i < len(in, "replaceAttributes"); i++) {
            setAttr(k, in, "replaceAttributes." + i);
        }
        // Fill an empty part, ignore an equal one, refuse a different one (the digest is recomputed).
        if (k.state != 8 && k.state != 24) {
            k.keyData = merge(k.keyData, bytes(in, "keyData"));
        }
        k.pubKeyData = merge(k.pubKeyData, bytes(in, "pubKeyData"));
        k.certData = merge(k.certData, bytes(in, "certData"));
        for (int i = 0; i < len(in, "stateOperations"); i++) {
            String p = "stateOperations." + i;
            int[] next = transition(k.state, num(in, p + ".majorStateOperation"));
            if (next == null) {
                throw new Fail("Fail: invalid key state transition");
            }
            k.state = next[0];
            k.subState = next[1];
            k.reason = reason(str(in, p + ".changeReason"));
            k.activateAt = 0;
            if (k.state == 8 || k.state == 24) {
                k.keyData = new byte[0];
            }
        }
        return k;
    }

    /** The state/substate after an operation, or null if not allowed. */
    private static int[] transition(int st, int op) {
        switch (op) {
        case 2: // ACTIVATE
            return st == 1 ? new int[] { 2, 3 } : null;
        case 4: // DEACTIVATE
            return st == 2 ? new int[] { 4, 2 } : null;
        case 8: // DESTROY
            return st == 1 || st == 4 ? new int[] { 8, 4 } : st == 16 ? new int[] { 24, 4 } : null;
        case 16: // COMPROMISE
            return st == 1 || st == 2 || st == 4 ? new int[] { 16, 2 } : st == 8 ? new int[] { 24, 4 } : null;
        case 32: // SET_PROTECT_ONLY
            return st == 2 ? new int[] { 2, 1 } : null;
        case 64: // SET_PROCESS_ONLY
            return st == 2 ? new int[] { 2, 2 } : null;
        case 128: // SET_PROTECT_AND_PROCESS
            return st == 2 ? new int[] { 2, 3 } : null;
        default:
            return null;
        }
    }

    private static byte[] merge(byte[] stored, byte[] sent) {
        if (sent.length == 0 || Arrays.equals(stored, sent)) {
            return stored;
        }
        if (stored.length == 0) {
            return sent;
        }
        throw new Fail("Fail: key data differs from the stored key data");
    }

    /** Roll-over (17/18): a new key pair in the class of the existing asymmetric key, with a PKCS#10 request. */
    private void rollOver(StringBuilder out, Key old) throws Exception {
        if (!keyClass(old.cls)[4].equals("1")) {
            throw new Fail("Fail: not an asymmetric key");
        }
        Key k = newKey(old.cls, 1, 4, System.currentTimeMillis(), true);
        X500Name subject = old.certData.length > 0 ? new X509CertificateHolder(old.certData).getSubject()
                : new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, old.cls).build();
        KeyFactory rsa = KeyFactory.getInstance("RSA");
        byte[] request = new JcaPKCS10CertificationRequestBuilder(subject,
                rsa.generatePublic(new X509EncodedKeySpec(k.pubKeyData))).build(
                new JcaContentSignerBuilder("SHA256withRSA").build(
                        rsa.generatePrivate(new PKCS8EncodedKeySpec(k.keyData)))).getEncoded();
        writeKey(out, k, request);
    }

    private void addAliases(Key k, Map in, String list) {
        for (int i = 0; i < len(in, list); i++) {
            byte[] alias = bytes(in, list + "." + i + ".value");
            Key holder = null;
            try {
                holder = find("alias", alias);
            } catch (Fail notFound) {
                k.aliases.add(alias);
            }
            if (holder != null && holder != k) {
                throw new Fail("Fail: alias already in use by key " + holder.id);
            }
        }
    }

    private static int indexOf(List aliases, byte[] alias) {
        for (int i = 0; i < aliases.size(); i++) {
            if (Arrays.equals((byte[]) aliases.get(i), alias)) {
                return i;
            }
        }
        return -1;
    }

    /** Adds the attribute at path p, replacing one of the same name. */
    private static void setAttr(Key k, Map in, String p) {
        Attr a = new Attr();
        a.name = str(in, p + ".name");
        a.isPrivate = "true".equals(in.get(p + ".isPrivate"));
        a.type = num(in, p + ".type");
        a.value = bytes(in, p + ".value");
        if (a.name == null) {
            throw new Fail("Fail: attribute without a name");
        }
        int at = attrIndex(k, a.name);
        if (at >= 0) {
            k.attributes.set(at, a);
        } else {
            k.attributes.add(a);
        }
    }

    private static int attrIndex(Key k, String name) {
        for (int i = 0; i < k.attributes.size(); i++) {
            if (((Attr) k.attributes.get(i)).name.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private static String reason(String sent) {
        return sent == null || sent.equals(".") ? "" : sent;
    }

    /** Every KeyInfo field of the reply (the client fails on a missing one); certRequest only when given. */
    private static void writeKey(StringBuilder out, Key k, byte[] certRequest) throws Exception {
        String[] c = keyClass(k.cls);
        put(out, "return.algorithm.cipher", c[1]);
        put(out, "return.algorithm.mode", c[2]);
        put(out, "return.algorithm.keySize", Integer.valueOf(c[3]));
        put(out, "return.attributes.length", Integer.valueOf(k.attributes.size()));
        for (int i = 0; i < k.attributes.size(); i++) {
            Attr a = (Attr) k.attributes.get(i);
            put(out, "return.attributes." + i + ".name", a.name);
            put(out, "return.attributes." + i + ".isPrivate", Boolean.valueOf(a.isPrivate));
            put(out, "return.attributes." + i + ".type", Integer.valueOf(a.type));
            put(out, "return.attributes." + i + ".value", a.value);
        }
        put(out, "return.aliases.length", Integer.valueOf(k.aliases.size()));
        for (int i = 0; i < k.aliases.size(); i++) {
            put(out, "return.aliases." + i + ".value", k.aliases.get(i));
        }
        put(out, "return.isExportable", Boolean.valueOf(c[5]));
        put(out, "return.keyAlwaysDifferent", Boolean.valueOf(c[6]));
        put(out, "return.keyClassName", k.cls);
        put(out, "return.keyFormat", Integer.valueOf(1));
        put(out, "return.keyId", Integer.valueOf(k.id));
        put(out, "return.keyState.changeReason", k.reason.length() == 0 ? "NOSAER" : k.reason);
        put(out, "return.keyState.state", Integer.valueOf(k.state));
        put(out, "return.keyState.subState", Integer.valueOf(k.subState));
        put(out, "return.timePoints.create", Long.valueOf(k.created));
        put(out, "return.timePoints.notBefore", Long.valueOf(k.notBefore));
        put(out, "return.timePoints.notAfter", Long.valueOf(k.notAfter));
        put(out, "return.uuid", k.uuid);
        put(out, "return.muid", k.muid);
        put(out, "return.keyData", k.keyData);
        put(out, "return.keyDigest", k.keyData.length == 0 ? new byte[0] : sha256(k.keyData));
        put(out, "return.pubKeyData", k.pubKeyData);
        put(out, "return.certData", k.certData);
        put(out, "return.keyPolicy", new byte[0]);
        put(out, "return.keyType", Integer.valueOf(c[4]));
        put(out, "return.retFetchFlag", Integer.valueOf(0));
        if (certRequest != null) {
            put(out, "return.certRequest", certRequest);
        }
    }

    // ---- clients, originators, enrolment

    private Client client(Map in) {
        Client c = (Client) state.clients.get(str(in, "clientid"));
        if (c == null) {
            throw new Fail("Unknown client id");
        }
        return c;
    }

    /** Reads clientinfo.*; managed is the server's decision after registration. */
    private static Client readInfo(Map in, Client c, boolean withManaged) {
        c.appName = strOrEmpty(in, "clientinfo.appName");
        c.clientIP = strOrEmpty(in, "clientinfo.clientIP");
        c.hostName = strOrEmpty(in, "clientinfo.hostName");
        c.version = strOrEmpty(in, "clientinfo.version");
        if (withManaged) {
            c.managed = "true".equals(in.get("clientinfo.managed"));
        }
        return c;
    }

    private static void writeInfo(StringBuilder out, Client c) {
        put(out, "return.appName", c.appName);
        put(out, "return.clientIP", c.clientIP);
        put(out, "return.hostName", c.hostName);
        put(out, "return.version", c.version);
        put(out, "return.managed", Boolean.valueOf(c.managed));
    }

    private void writeOriginator(StringBuilder out, byte[] originId) {
        String[] o = (String[]) state.originators.get(hex(originId));
        if (o == null) {
            throw new Fail("Originator not found");
        }
        put(out, "return.originId", originId);
        put(out, "return.appName", o[0]);
        put(out, "return.clientIP", o[1]);
        put(out, "return.hostName", o[2]);
        put(out, "return.userLogin", o[3]);
        put(out, "return.registrationDate", Long.valueOf(o[6]));
        put(out, "return.issuer", o[4]);
        put(out, "return.serialNumber", new java.math.BigInteger(o[5]));
    }

    private static void checkProfile(Map in) {
        if (!PROFILE.equals(str(in, "profileName"))) {
            throw new Fail("Fail: unknown enrolment profile");
        }
    }

    /** retrieveEmuKeyStoreExt (28): checks the challenge response, then issues a client key store. */
    private void enrol(Map in, StringBuilder out) throws Exception {
        checkProfile(in);
        byte[] challenge = (byte[]) challenges.remove(PROFILE);
        if (challenge == null) {
            throw new Fail("Fail: no enrolment challenge outstanding");
        }
        byte[] h = state.activationCode.getBytes(UTF8);
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        for (int i = 0; i <= HASH_ITERATIONS; i++) {
            h = sha1.digest(h);
        }
        byte[] caDer = pki.getCertificate("ca").getEncoded();
        if (!MessageDigest.isEqual(hmac(h, caDer, challenge), bytes(in, "clientAuthResponse"))) {
            throw new Fail("Access Denied");
        }
        String identity = str(in, "identityName");
        String password = hex(StubKeyServer.random(16));
        byte[] salt = StubKeyServer.random(20);
        byte[] iv = StubKeyServer.random(16);
        SecretKeyFactory pbkdf2 = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        byte[] aesKey = pbkdf2.generateSecret(new PBEKeySpec(state.activationCode.toCharArray(), salt, 1024, 256))
                .getEncoded();
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));
        put(out, "return.serverAuthResponse", hmac(h, caDer, bytes(in, "serverAuthChallenge")));
        put(out, "return.keyStoreBytes", StubKeyServer.clientKeyStore(pki, new X500NameBuilder(BCStyle.INSTANCE)
                .addRDN(BCStyle.CN, identity == null || identity.length() == 0 ? "Stub Key Client" : identity)
                .build(), password));
        put(out, "return.keyStorePass", aes.doFinal(password.getBytes(UTF8)));
        put(out, "return.keySalt", salt);
        put(out, "return.keyIv", iv);
    }

    private static byte[] hmac(byte[] key, byte[] a, byte[] b) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        mac.update(a);
        return mac.doFinal(b);
    }

    // ---- wire format and helpers

    /** A Base64 string parameter, or null when absent. */
    private static String str(Map in, String key) {
        String v = (String) in.get(key);
        return v == null ? null : new String(Base64.getDecoder().decode(v.trim()), UTF8);
    }

    private static String strOrEmpty(Map in, String key) {
        String v = str(in, key);
        return v == null ? "" : v;
    }

    /** A Base64 byte parameter; absent counts as empty. */
    private static byte[] bytes(Map in, String key) {
        String v = (String) in.get(key);
        return v == null ? new byte[0] : Base64.getDecoder().decode(v.trim());
    }

    private static int num(Map in, String key) {
        String v = (String) in.get(key);
        if (v == null) {
            throw new Fail("Fail: missing parameter " + key);
        }
        return Integer.parseInt(v.trim());
    }

    private static int len(Map in, String list) {
        return in.containsKey(list + ".length") ? num(in, list + ".length") : 0;
    }

    /** One reply line: strings as Base64 of UTF-8, bytes as Base64, numbers and booleans as text. */
    private static void put(StringBuilder out, String key, Object value) {
        out.append(key).append('=');
        if (value instanceof byte[]) {
            out.append(Base64.getEncoder().encodeToString((byte[]) value));
        } else if (value instanceof String) {
            out.append(Base64.getEncoder().encodeToString(((String) value).getBytes(UTF8)));
        } else {
            out.append(value);
        }
        out.append('\n');
    }

    private static byte[] sha256(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            s.append(Integer.toHexString((b[i] & 0xff) | 0x100).substring(1));
        }
        return s.toString();
    }

    private State load() throws IOException {
        if (!stateFile.exists()) {
            return new State();
        }
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(stateFile));
        try {
            return (State) in.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        } finally {
            in.close();
        }
    }

    private void save() throws IOException {
        File tmp = new File(stateFile.getPath() + ".tmp");
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp));
        try {
            out.writeObject(state);
        } finally {
            out.close();
        }
        if (!tmp.renameTo(stateFile)) {
            throw new IOException("cannot write " + stateFile);
        }
    }
}
