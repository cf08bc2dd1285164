/*
 * Keeps a client's registration data (client id, policy, client and originator info, signature,
 * server public key, passwords) in an in-memory map, and saves it at one path either as a
 * Java-serialized map or as items in a LockBox file. A companion ".state" properties file records
 * which of the two formats that path holds. initialize compares the recorded state with the
 * "client.lockbox" property, then creates, opens or converts the file and rewrites the state after
 * each conversion. put changes only the map; persist writes it out. For LockBox,
 * writeEntriesToLockBox flattens known keys into items and readEntriesFromLockBox rebuilds them,
 * parsing policy and client info through toObject.
 */
package com.rsa.kmc.core.client;

import com.emc.clb.LockBox;
import com.rsa.kmc.MUID;
import com.rsa.kmc.OriginatorInfo;
import com.rsa.kmc.TransportException;
import com.rsa.kmc.core.origin.OriginatorInfoImpl;
import com.rsa.kmc.core.policy.IdentityPolicy;
import com.rsa.kmc.core.policy.Policy;
import com.rsa.kmc.transport.Base64;
import com.rsa.kmc.transport.ClientException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Wrapper class that hides the low-level restrictions and access methods to the
 * registration store
 */
public final class Store {
    /**
     * Registration entries keyed by name
     */
    private Map entries;
    /**
     * Local reference to the store
     */
    private final String storePath;
    /**
     * Path of the companion state file, always the store path plus ".state"; it holds
     * LOCKBOX_STATE_KEY set to "true" or "false".
     */
    private final String statePath;
    /**
     * Lockbox reference
     */
    private LockBox lockBox;
    /**
     * LockBox enable flag (can be set from outside)
     */
    private Boolean lockBoxEnabled = false;
    /**
     * LockBox passphrase
     */
    private String lockBoxPassphrase;


    /**
     * Boolean.parseBoolean accepts "true" in any letter case; a missing property or any other text
     * gives false, so LockBox stays off unless asked for.
     */
    private boolean readLockBoxEnabled(Properties props) {
        return Boolean.parseBoolean(props.getProperty("client.lockbox",
                "false"));
    }

    /**
     * Creates a new store
     *
     * @param name name of the store
     */
    public Store(String name, Properties props) throws ClientException {
        // The serialized file and the LockBox file share this one path; only the state file tells
        // which format is there.
        storePath = name;
        statePath = name + ".state";

        lockBoxEnabled = readLockBoxEnabled(props);
        lockBoxPassphrase = props.getProperty("client.lockbox_admin_password");
        // Must be set before initialize, because createLockBox and openLockBoxWithPassword read
        // the admin password from this field, not from lockBoxPassphrase.
        properties = props;

        initialize();
    }

    /**
     * Generic put method that handles all registration parameters
     *
     * @param key key
     * @param value value
     */
    public void put(String key, Object value) {
        // Only the in-memory map changes until persist runs; in LockBox mode, keys that
        // writeEntriesToLockBox does not handle are not written.
        entries.put(key, value);
    }

    /**
     * Generic get method that handles all registration parameters
     *
     * @param key key
     *
     * @return the object representation of the successfully configured parameter
     */
    public Object get(String key) throws ClientException {
        // Presence is tested with containsKey, so a key stored with a null value returns null
        // instead of throwing.
        if (!exists(key)) {
            throw new ClientException("Key " + key + " is not present in this store");
        }
        return entries.get(key);
    }

    /**
     * Gets if the given key exists
     *
     * @param key key
     *
     * @return true if key exists; false otherwise
     */
    public boolean exists(String key) {
        return entries.containsKey(key);
    }

    /**
     * Persist the store to the local disk space
     */
    public synchronized void persist() throws ClientException {
        // The format is chosen by the flag at call time, not by the state file, so after
        // setLockBoxEnable the next write uses the new format directly; LockBox mode needs lockBox
        // already opened or created.
        if (lockBoxEnabled) {
            writeEntriesToLockBox(lockBox, entries);
        } else {
            FileOutputStream fileOut = null;
            try {
                fileOut = new FileOutputStream(storePath);
                ObjectOutputStream objectOut = new
                        ObjectOutputStream(fileOut);
                // The whole map is written as one object and replaces the file's contents, so
                // every value must be Serializable or the write fails as a ClientException.
                objectOut.writeObject(entries);
                objectOut.close();
                fileOut.close();
            } catch (Exception e) {
                throw new ClientException(e);
            } finally {
                // Closes the stream when an exception skipped the explicit close above.
                if (fileOut != null) {
                    try { fileOut.close(); } catch (Exception ignored) { }
                }
            }
        }
    }

    /* migrate from legacy format to LockBox format */
    @SuppressWarnings("unchecked")
    private void migrateToLockBox() throws ClientException {
        // The legacy map is read into memory before createLockBox is given the same path, then
        // persist writes it out as LockBox items because the flag is true here.
        Map props = readLegacyEntries();
        entries = props;
        lockBox = createLockBox();
        persist();
    }

    /* reload from already existing lockbox file */
    private void reloadFromLockBox(LockBox lb) throws ClientException {
        // Used when leaving LockBox mode: with the flag false, persist writes the items just read
        // as a serialized map at the store path, converting the file.
        Map props = readEntriesFromLockBox(lb);
        entries = props;
        persist();
    }

    /*
     * Read entries from the store.
     */
    @SuppressWarnings("unchecked")
    private Map readLegacyEntries() throws ClientException {
        // A missing file yields an empty map, so a first run starts with no entries; any other
        // read failure becomes a ClientException.
        Map props = new HashMap();
        FileInputStream fileIn = null;
        try {
            fileIn = new FileInputStream(storePath);
            ObjectInputStream objectIn = new ObjectInputStream(fileIn);
            // The file must hold a HashMap; any other serialized type fails the cast and is
            // reported as a corrupt file.
            props = (HashMap) objectIn.readObject();

            objectIn.close();
            fileIn.close();
        } catch (FileNotFoundException fe) {
            /* do nothing */
        } catch (Exception ex) {
            throw new ClientException("Not able to read from the Registration " +
                    "file. File is either corrupted or not in a valid format.", ex);
        } finally {
            if (fileIn != null) {
                try { fileIn.close(); } catch (Exception ignored) { }
            }
        }

        return props;
    }

    /*
     * Write lockBoxEnabled state to local disk
     */
    private void writeLockBoxState(boolean lockboxState) throws ClientException {
        try {
            Properties stateProps = new Properties();

            // Stored as the text "true" or "false", the only two values readLockBoxState accepts.
            stateProps.put(LOCKBOX_STATE_KEY, lockboxState + "");

            // The state file is rewritten whole on each call and holds only this one key.
            FileOutputStream outputStream = new FileOutputStream(statePath);

            stateProps.store(outputStream, "");

            outputStream.close();
        } catch (Exception e) {
            throw new ClientException("Unable to persist Registration state " +
                    "file. ", e);
        }
    }

    /* read lockBoxEnabled from certstore state file */
    private boolean readLockBoxState() throws ClientException {
        // A missing key or any value other than exactly "true" or "false" (for example "TRUE")
        // falls through to the corrupted-file exception; a read error gives the invalid-file
        // exception.
        try {
            Properties stateProps = new Properties();

            FileInputStream inputStream = new FileInputStream(statePath);

            stateProps.load(inputStream);
            inputStream.close();
            String stateVal = stateProps.getProperty(LOCKBOX_STATE_KEY);

            if ("true".equals(stateVal)) {
                return true;
            } else if ("false".equals(stateVal)) {
                return false;
            }
        } catch (Exception e) {
            throw new ClientException("Invalid Registration state file. ", e);
        }

        throw new ClientException("Registration state file is corrupted");
    }

    /**
     * Reloads the store with the given properties
     */
    public void reload(Properties props) throws ClientException {
        // When LockBox stays enabled and a handle is already open, only the items are re-read,
        // dropping any puts not yet persisted; otherwise the full initialize runs and may convert
        // formats.
        lockBoxEnabled = readLockBoxEnabled(props);
        lockBoxPassphrase = props.getProperty("client.lockbox_admin_password");
        properties = props;
        if (lockBoxEnabled && lockBox != null) { /* reload from existing lockbox file */
            entries = readEntriesFromLockBox(lockBox);
        } else {
            initialize();
        }
    }

    /* initialize the store based on already persisted lockboxEnabled state and
     * currently set lockBoxEnabled state */
    private void initialize() throws ClientException {
        // Six cases: enabled with no state file creates an empty LockBox; enabled with state false
        // migrates the serialized map; enabled with state true opens the LockBox; disabled with no
        // state file starts empty; disabled with state true converts the LockBox back to a
        // serialized map; disabled with state false reads the serialized map.
        File stateFile = new File(statePath);

        // migrate to lockbox
        if (lockBoxEnabled) {
            if (!stateFile.exists()) {
                lockBox = createLockBox();
                entries = new HashMap();
                // The state is written only after creation succeeds, so if creation throws (for
                // example on an empty password) no state file is left and the next start takes
                // this same branch.
                writeLockBoxState(true);
            } else {
                if (!readLockBoxState()) { // lockboxEnabled state is false
                    migrateToLockBox();
                    // Written after the migration has persisted, so a failed migration leaves the
                    // state at false.
                    writeLockBoxState(true);
                } else {
                    // An existing LockBox is opened here with an empty password, while the create
                    // and convert-back branches require the admin password.
                    lockBox = openLockBox();
                    entries = readEntriesFromLockBox(lockBox);
                }
            }
        } else { // if NOT lockbox enabled state transition from lockbox file to local certstore file
            if (!stateFile.exists()) {
                entries = new HashMap();
                writeLockBoxState(false);
            } else {
                if (readLockBoxState()) {
                    // Opening needs a non-empty admin password; the items are then saved as a
                    // serialized map before the state is switched to false.
                    lockBox = openLockBoxWithPassword(properties);
                    reloadFromLockBox(lockBox);
                    writeLockBoxState(false);
                } else {
                    entries = readLegacyEntries();
                }
            }
        }
    }

    /**
     * Deletes only the store file and empties the map; the state file is kept, so the next
     * initialize still reads the recorded format.
     */
    void clear() {
        File file = new File(storePath);
        if (file.exists()) {
            file.delete();
        }
        entries = new HashMap();
    }

    /* open LockBox file for read */
    private LockBox openLockBox() throws ClientException {
        try {
            // The LockBox is opened with an empty string as its password.
            return new LockBox(storePath, "");
        } catch (Exception e) {
            throw new ClientException(e);
        }
    }

    /* open Lockbox file with password */
    private LockBox openLockBoxWithPassword(Properties props) throws ClientException {
        try {
            String p = props.getProperty("client.lockbox_admin_password");
            // A null or zero-length password reaches the exception after the try block; unlike
            // createLockBox, no trim is applied, so a password of only spaces passes this check.
            if (p != null && p.length() > 0) {
                return new LockBox(storePath, p);
            }
        } catch (Exception e) {
            throw new ClientException(e);
        }
        throw new ClientException("Lockbox admin password is empty.");
    }

    /* create lockbox file */
    private LockBox createLockBox() throws ClientException {
        // The password comes from the properties field, not lockBoxPassphrase; a null, empty or
        // all-whitespace value is rejected before any file work.
        String p = properties.getProperty("client.lockbox_admin_password");
        if (p != null && p.trim().length() != 0) {
            try {
                return new LockBox(storePath, p, true, true);
            } catch (Exception e1) {
                throw new ClientException("Lokbox creation failed", e1);
            }
        } else {
            /* lockbox enabled but passphrase not set */
            throw new ClientException("Lockbox admin password is empty.");
        }
    }

    /**
     * Changes only the flag: no state file is written and nothing is converted. A null value makes
     * persist throw NullPointerException when the flag is unboxed.
     */
    public void setLockBoxEnable(Boolean lockBoxEnabled) {
        this.lockBoxEnabled = lockBoxEnabled;
    }

    public Boolean getLockBoxEnable() {
        return lockBoxEnabled;
    }

    public void setLockBoxPassphrase(String lockBoxPassphrase) {
        this.lockBoxPassphrase = lockBoxPassphrase;
    }

    public String getLockBoxPassphrase() {
        return lockBoxPassphrase;
    }

    /**
     * Only the listed keys are written, each as text or bytes by its type; a missing or null entry
     * is skipped, so an item already in the LockBox under that key keeps its old value. Originator
     * info is split into eight separate attribute items.
     */
    @SuppressWarnings("unchecked")
    private static void writeEntriesToLockBox(LockBox lockBox, Map entries) throws ClientException {
        try {
            if (entries.get(POLICY) != null) {
                // Stored in its toString form, which parseIdentityPolicy reads back; a change to
                // that form must be matched in the parser.
                putLockBoxText(lockBox, POLICY, (((IdentityPolicy) entries.get(POLICY)).toString()));
            }

            if (entries.get(CLIENT_INFO) != null) {
                putLockBoxText(lockBox, CLIENT_INFO, ((ClientInfo) entries.get(CLIENT_INFO)).toString());
            }

            if (entries.get(ORIGINATOR_INFO) != null) {
                OriginatorInfo originatorInfo = (OriginatorInfo) entries.get(ORIGINATOR_INFO);
                putLockBoxText(lockBox, ORIGINATOR_INFO_ORIGID_ATTR, originatorInfo.getOriginId().toString());
                putLockBoxText(lockBox, ORIGINATOR_INFO_APPNAME_ATTR, originatorInfo.getAppName());
                putLockBoxText(lockBox, ORIGINATOR_INFO_IP_ATTR, originatorInfo.getClientIp());
                putLockBoxText(lockBox, ORIGINATOR_INFO_HOSTNAME_ATTR, originatorInfo.getHostName());
                putLockBoxText(lockBox, ORIGINATOR_INFO_USERLOGIN_ATTR, originatorInfo.getUserLogin());
                // The registration date is kept as decimal epoch milliseconds; a date 1000 ms
                // after the epoch becomes "1000".
                putLockBoxText(lockBox, ORIGINATOR_INFO_REGDATE_ATTR, new Long(originatorInfo.getRegistrationDate()
                        .getTime()).toString());
                putLockBoxText(lockBox, ORIGINATOR_INFO_ISSUER_ATTR, originatorInfo.getIssuer());
                putLockBoxText(lockBox, ORIGINATOR_INFO_SERIAL_ATTR, originatorInfo.getSerialNumber().toString());
            }

            if (entries.get(ORIGINATOR_INFO_SIG) != null) {
                putLockBoxBytes(lockBox, ORIGINATOR_INFO_SIG, (byte[]) entries.get(ORIGINATOR_INFO_SIG));
            }

            if (entries.get(SERVER_PUBLIC_KEY) != null) {
                putLockBoxBytes(lockBox, SERVER_PUBLIC_KEY, (byte[]) entries.get(SERVER_PUBLIC_KEY));
            }

            if (entries.get(KEYSTORE_PASSWORD) != null) {
                putLockBoxText(lockBox, KEYSTORE_PASSWORD, (String) entries.get(KEYSTORE_PASSWORD));
            }

            if (entries.get(CACHE_PASSWORD) != null) {
                putLockBoxText(lockBox, CACHE_PASSWORD, (String) entries.get(CACHE_PASSWORD));
            }

            if (entries.get(CLIENT_ID) != null) {
                putLockBoxText(lockBox, CLIENT_ID, (String) entries.get(CLIENT_ID));
            }
        } catch (Exception e) {
            throw new ClientException(e);
        }
    }

    // if key exists we assume it's text and update
    private static void putLockBoxText(LockBox lockBox, String itemKey, String itemValue) throws Exception {
        // containsItem decides between update and create, so this works both for the first write
        // and for later ones; text and binary items share one key space.
        if (lockBox.containsItem(itemKey)) {
            lockBox.updateItem(itemKey, itemValue);
        } else {
            lockBox.createItem(itemKey, itemValue);
        }
    }

    // if key exists we assume it's binary and update
    private static void putLockBoxBytes(LockBox lockBox, String itemKey, byte[] itemValue) throws Exception {
        if (lockBox.containsItem(itemKey)) {
            lockBox.updateItem(itemKey, itemValue);
        } else {
            lockBox.createItem(itemKey, itemValue);
        }
    }

    /**
     * Builds a new map where an absent item leaves its key absent. Originator info is rebuilt only
     * when the origin-id item exists; its other seven items are then read with no presence check,
     * and a failure on any item aborts the whole read.
     */
    private static Map readEntriesFromLockBox(LockBox lockBox) throws ClientException {
        Map entries = new HashMap();
        try {
            if (lockBox.containsItem(CLIENT_ID)) {
                entries.put(CLIENT_ID, lockBox.retrieveItemAsText(CLIENT_ID));
            }

            if (lockBox.containsItem(POLICY)) {
                entries.put(POLICY, (IdentityPolicy) toObject(lockBox.retrieveItemAsText(POLICY), POLICY));
            }

            if (lockBox.containsItem(CLIENT_INFO)) {
                entries.put(CLIENT_INFO, (ClientInfo) toObject(lockBox.retrieveItemAsText(CLIENT_INFO), CLIENT_INFO));
            }

            if (lockBox.containsItem(ORIGINATOR_INFO_ORIGID_ATTR)) {
                // originator params
                MUID origId = new MUID(lockBox.retrieveItemAsText(ORIGINATOR_INFO_ORIGID_ATTR));
                String appName = lockBox.retrieveItemAsText(ORIGINATOR_INFO_APPNAME_ATTR);
                String clientIp = lockBox.retrieveItemAsText(ORIGINATOR_INFO_IP_ATTR);
                String hostName = lockBox.retrieveItemAsText(ORIGINATOR_INFO_HOSTNAME_ATTR);
                String userLogin = lockBox.retrieveItemAsText(ORIGINATOR_INFO_USERLOGIN_ATTR);
                String dateStr = lockBox.retrieveItemAsText(ORIGINATOR_INFO_REGDATE_ATTR);
                // Reverses the write side: "1000" becomes a Date 1000 ms after the epoch;
                // non-numeric text throws NumberFormatException, reported as a retrieval failure.
                Date registrationDate = new Date(new Long(dateStr).longValue());
                String issuer = lockBox.retrieveItemAsText(ORIGINATOR_INFO_ISSUER_ATTR);
                String serialNumberStr = lockBox.retrieveItemAsText(ORIGINATOR_INFO_SERIAL_ATTR);
                BigInteger serialNumber = new BigInteger(serialNumberStr);

                entries.put(ORIGINATOR_INFO, new OriginatorInfoImpl(origId, appName, clientIp, hostName, userLogin,
                        registrationDate, issuer, serialNumber));
            }

            if (lockBox.containsItem(ORIGINATOR_INFO_SIG)) {
                entries.put(ORIGINATOR_INFO_SIG, lockBox.retrieveItemAsBinary(ORIGINATOR_INFO_SIG));
            }

            if (lockBox.containsItem(SERVER_PUBLIC_KEY)) {
                entries.put(SERVER_PUBLIC_KEY, lockBox.retrieveItemAsBinary(SERVER_PUBLIC_KEY));
            }

            if (lockBox.containsItem(KEYSTORE_PASSWORD)) {
                entries.put(KEYSTORE_PASSWORD, lockBox.retrieveItemAsText(KEYSTORE_PASSWORD));
            }

            if (lockBox.containsItem(CACHE_PASSWORD)) {
                entries.put(CACHE_PASSWORD, lockBox.retrieveItemAsText(CACHE_PASSWORD));
            }
        } catch (Exception e) {
            throw new ClientException("Unable to retreive entries from LockBox", e);
        }
        return entries;
    }

    /*
     * Transforms data from string to object. Useful when reading values back
     * from LockBox.
     */
    public static Object toObject(String objString, String objTag) throws TransportException {
        // Dispatches on the tag; an unrecognized tag returns null, and callers cast the result to
        // the type they expect.
        if (objTag.equals(CLIENT_INFO)) {
            return parseClientInfo(objString);
        } else if (objTag.equals(ORIGINATOR_INFO)) {
            return parseOriginatorInfo(objString);
        } else if (objTag.equals(POLICY)) {
            return parseIdentityPolicy(objString);
        }

        return null;
    }

    /*
     * ClientInfo will be converted to strings in the format below [2 params],
     * [2 params], [2 params], [2 params], [1 param]
     */
    private static Object parseClientInfo(final String objString) {
        // Expects at least five comma-separated "name=value" fields in a fixed order; each value
        // is the text after the first '=', or the whole field if there is none. For
        // "t=A,i=B,v=1,n=E,a=true" the result has type "A", identifier "B", version "1", name "E"
        // and authenticated true. A comma inside a value would shift every later field.
        String[] params = objString.split(",", -1); // accepting empty strings
        // Reading values in the same order they were added
        String clientType = params[0].substring(params[0].indexOf("=") + 1);
        String clientIdentifier = params[1].substring(params[1].indexOf("=") + 1);
        String engineVersion = params[2].substring(params[2].indexOf("=") + 1);
        String engineName = params[3].substring(params[3].indexOf("=") + 1);
        Boolean authenticatedUser = Boolean.parseBoolean(params[4].substring(params[4].indexOf("=")+1));
        return new ClientInfo(clientType, clientIdentifier, engineVersion, engineName, authenticatedUser);
    }

    /*
     * Params [2 params], [2 params], [2 params], [2 params], [2 params], [2
     * params], [2 params], [2 params]
     */
    private static Object parseOriginatorInfo(final String objString) {
        // Same scheme with at least eight fields: origin id, app name, IP, host, login,
        // epoch-millisecond date, issuer and decimal serial number, each taken after its first
        // '='.
        String[] params = objString.split(",", -1); // accepting empty strings
        // Reading values in the same order they were added
        String str = params[0].substring(params[0].indexOf("=") + 1);
        MUID origId = new MUID(str);
        String appName = params[1].substring(params[1].indexOf("=") + 1);
        String clientIp = params[2].substring(params[2].indexOf("=") + 1);
        String hostName = params[3].substring(params[3].indexOf("=") + 1);
        String userLogin = params[4].substring(params[4].indexOf("=") + 1);
        String dateStr = params[5].substring(params[5].indexOf("=") + 1);
        Date registrationDate = new Date(new Long(dateStr).longValue());
        String issuer = params[6].substring(params[6].indexOf("=") + 1);
        String serialNumberStr = params[7].substring(params[7].indexOf("=") + 1);
        BigInteger serialNumber = new BigInteger(serialNumberStr);

        return new OriginatorInfoImpl(origId, appName, clientIp, hostName, userLogin, registrationDate, issuer,
                serialNumber);
    }

    /*
     * IdentityPolicy will be converted to strings in the format below [2
     * params], [2 params], [2 params]
     */
    private static Object parseIdentityPolicy(final String objString) throws TransportException {
        // Splits on ']' into at least three pieces: group name, policy names, Base64 signature. In
        // the second piece, text from just after '=' up to, but not including, its last character
        // is kept, so "p=A,B." yields "A,B".
        String[] params = objString.split("]");
        String groupName = params[0].substring(params[0].indexOf("=") + 1);
        int policyNameMaxIndex = params[1].length() - 1;
        String tempNames = params[1].substring(params[1].indexOf("=") + 1, policyNameMaxIndex);
        String[] policyNames = tempNames.split(",");
        Policy[] allPolicies = Policy.values();
        List validPolicies = new ArrayList();
        // A name is kept only when it equals a Policy constant's name exactly; unknown names are
        // silently dropped, and duplicates and string order are kept.
        for (String sPolicy : policyNames) {
            for (int iCount = 0; iCount < allPolicies.length; iCount++) {
                if (sPolicy.equals(allPolicies[iCount].name())) {
                    validPolicies.add(allPolicies[iCount]);
                }
            }
        }
        String sigStr = params[2].substring(params[2].indexOf("=") + 1);
        Policy[] policyList = (Policy[]) validPolicies.toArray(new Policy[] {});

        byte[] sig = Base64.decode(sigStr);

        return new IdentityPolicy(groupName, policyList, sig);
    }

    /**
     * Configuration last given to the constructor or to reload; the admin password for creating or
     * opening the LockBox is read from here.
     */
    Properties properties;
    /**
     * Key of the single property written in the state file.
     */
    public static final String LOCKBOX_STATE_KEY = "client.lockbox_state";

    /**
     * These names serve as both map keys and LockBox item names; the ORIGINATOR_INFO_*_ATTR names
     * exist only as LockBox items, holding the parts of the flattened originator info.
     */
    public static final String CLIENT_ID = "CLIENT_ID";
    public static final String POLICY = "POLICY";
    public static final String CLIENT_INFO = "CLIENT_INFO";
    public static final String ORIGINATOR_INFO = "ORIGINATOR_INFO";
    public static final String ORIGINATOR_INFO_ORIGID_ATTR = "ORIGINATOR_INFO_ORIGID_ATTR";
    public static final String ORIGINATOR_INFO_APPNAME_ATTR = "ORIGINATOR_INFO_APPNAME_ATTR";
    public static final String ORIGINATOR_INFO_IP_ATTR = "ORIGINATOR_INFO_IP_ATTR";
    public static final String ORIGINATOR_INFO_HOSTNAME_ATTR = "ORIGINATOR_INFO_HOSTNAME_ATTR";
    public static final String ORIGINATOR_INFO_USERLOGIN_ATTR = "ORIGINATOR_INFO_USERLOGIN_ATTR";
    public static final String ORIGINATOR_INFO_REGDATE_ATTR = "ORIGINATOR_INFO_REGDATE_ATTR";
    public static final String ORIGINATOR_INFO_ISSUER_ATTR = "ORIGINATOR_INFO_ISSUER_ATTR";
    public static final String ORIGINATOR_INFO_SERIAL_ATTR = "ORIGINATOR_INFO_SERIAL_ATTR";
    public static final String ORIGINATOR_INFO_SIG = "ORIGINATOR_INFO_SIG";
    public static final String KEYSTORE_PASSWORD = "KEYSTORE_PASSWORD";
    public static final String SERVER_PUBLIC_KEY = "SERVER_PUBLIC_KEY";
    public static final String CACHE_PASSWORD = "CACHE_PASSWORD";
}
