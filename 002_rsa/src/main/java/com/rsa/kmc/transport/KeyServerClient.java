package com.rsa.kmc.transport;

import com.rsa.kmc.Attribute;
import com.rsa.kmc.KMException;
import com.rsa.kmc.KMUUID;
import com.rsa.kmc.KeyAlias;
import com.rsa.kmc.KeyFormat;
import com.rsa.kmc.KeyState;
import com.rsa.kmc.MUID;
import com.rsa.kmc.OriginatorInfo;
import com.rsa.kmc.State;
import com.rsa.kmc.core.client.ClientID;
import com.rsa.kmc.core.client.ClientInfo;
import com.rsa.kmc.core.policy.IdentityPolicy;

/**
 * The <code>KeyServerClient</code> class is used to access the key manager server
 * interface.
 */
public class KeyServerClient {
    private static CryptoProviderRegistry factory = CryptoProviderRegistry
            .of(TypeConstant.SHAMPOO);

    private static MessageFilter callbackHandler;

    private CryptoHandler rpcClient;
    private final ClientSettings context;
    private static final int FETCH_NONE = 0;

    /**
     * Construct a new KeyServerClient for the specified client context.
     * 
     * @param cx
     *            the client context
     * @throws KMException on error
     */
    public KeyServerClient(ClientSettings cx) throws KMException {
        context = cx;
        if (callbackHandler == null) {
            rpcClient = factory.createHandler(cx);
        } else {
            rpcClient = factory.createHandler(cx, callbackHandler);
        }
    }

    /**
     * Set the callback handler to respond to callback requests received by the server
     * 
     * @param cbh the callback handler
     */
    public static void setCallbackHandler(MessageFilter cbh) {
        callbackHandler = cbh;
    }

    /**
     * Perform a no-op on the server.
     * 
     * @return the call result
     * @throws KMException on error
     */
    public Integer ping() throws KMException {
        return (Integer) rpcClient.invoke("ping", new String[] {}, new Object[] {});
    }

    /**
     * Get a key from the server by its server id.
     * 
     * @param keyId the key id
     * @return the key
     */
    public ManagedKey getKeyById(int keyId) throws KMException {
        return checkKeyIntegrity(rpcClient.invoke("getKeyById",
                new String[] { "keyId", "fetchFlag" },
                new Object[] { keyId, FETCH_NONE }));
    }

    /**
     * Register a new client.
     * 
     * @param clientInfo the client information
     * @return the client status
     */
    public ClientStatus register(ClientInfo clientInfo) throws KMException {
        return (ClientStatus) rpcClient.invoke("register", new String[] { "clientinfo" },
                new Object[] { clientInfo });
    }

    /**
     * Register an originator with the server.
     * 
     * @param clientIP the client IP address
     * @param appName the client application name
     * @param hostName the client host name
     * @param userLogin the client user login
     * @return the client originator information
     */
    public OriginatorInfo registerOriginator(String clientIP, String appName, String hostName,
            String userLogin) throws KMException {
        return (OriginatorInfo) rpcClient.invoke("registerOriginator", new String[] { "clientIP",
                "appName", "hostName", "userLogin" }, new Object[] { clientIP, appName, hostName,
                userLogin });
    }

    /**
     * Retrieve an originator identified by its muid.
     * 
     * @param originId the originator muid
     * @return the originator information
     */
    public OriginatorInfo getOriginator(MUID originId) throws KMException {
        return (OriginatorInfo) rpcClient.invoke("getOriginator", new String[] { "originId" },
                new Object[] { originId.toByteArray() });
    }

    /**
     * Retrieve the server trust store identified by the name of the profile.
     * 
     * @param profileName the name of the profile
     * @return the trust store
     */
    public TweakKey retrieveTrustStore(String profileName) throws KMException {
        return (TweakKey) rpcClient.invoke("retrieveTrustStore",
                new String[] { "profileName" }, new Object[] { profileName });
    }

    /**
     * Retrieve the client keystore identified by the dn and the profile.
     * 
     * @param dn the identity name (dn) of the client keystore
     * @param profileName the name of the profile
     * @param clientAuthResponse the client authentication response
     * @param serverAuthChallenge the server authentication challenge
     * @return the keystore
     */
    public KeyStoreBundle retrieveKeyStore(String dn, String profileName, byte[] clientAuthResponse,
            byte[] serverAuthChallenge) throws KMException {
        return (KeyStoreBundle) rpcClient.invoke("retrieveKeyStore", new String[] { "identityName",
                "profileName", "clientAuthResponse", "serverAuthChallenge" }, new Object[] { dn,
                profileName, clientAuthResponse, serverAuthChallenge });
    }

    /**
     * Get the pending jobs for the client.
     * 
     * @param clientId the client identifier
     * @return the array of jobs
     */
    public DataField[] getPendingJobs(ClientID clientId) throws KMException {
        String clientIdString = clientId.getID();
        return (DataField[]) rpcClient.invoke("getPendingJobs", new String[] { "clientid" },
                new Object[] { clientIdString });
    }

    /**
     * Get the identity policy identified by the client id.
     * 
     * @param clientId the client identifier
     * @return the client policy
     */
    public IdentityPolicy getIdentityPolicy(ClientID clientId) throws KMException {
        String clientIdString = clientId.getID();
        return (IdentityPolicy) rpcClient.invoke("getIdentityPolicy", new String[] { "clientid" },
                new Object[] { clientIdString });
    }

    /**
     * Get the server public key.
     * 
     * @return the server public key
     */
    public byte[] getServerPublicKey() throws KMException {
        return (byte[]) rpcClient.invoke("getServerPublicKey", new String[] {}, new Object[] {});
    }

    /**
     * Get the keystore update for the client
     * @param clientId the client ID
     * @param currentCert the current client certificate
     * @return the keystore update
     */
    public TaggedBytes getKeyStoreUpdate(ClientID clientId, byte[] currentCert) throws KMException {
        return (TaggedBytes) rpcClient.invoke("getKeyStoreUpdate", 
                new String[] { "clientid", "currentCertificate" }, 
                new Object[] { clientId.getID(), currentCert });
    }
    /**
     * Retrieve the clientinfo identified by the client id
     * 
     * @param clientId the client identifier
     * @return the clientinfo
     */
    public ClientInfo getClientInfo(ClientID clientId) throws KMException {
        String clientIdString = clientId.getID();
        return (ClientInfo) rpcClient.invoke("getClientInfo", new String[] { "clientid" },
                new Object[] { clientIdString });
    }

    /**
     * Updating the clientinfo identified by the client id with the new clientinfo provided
     * 
     * @param clientId the client identifier
     * @return the new clientinfo
     */
    public ClientInfo updateClientInfo(ClientID clientId, ClientInfo newClientInfo) throws KMException {
        return (ClientInfo) rpcClient.invoke("updateClientInfo", new String[] { "clientid", "clientinfo" },
                new Object[] { clientId.getID(), newClientInfo });
    }

    /**
     * Retrieve key from server using the key's unique UUID.
     * 
     * @param uuid the uuid of the key
     * @return the key
     */
    public ManagedKey getKeyByUuid(byte[] uuid) throws KMException {
        return checkKeyIntegrity(rpcClient.invoke("getKeyByUuid", new String[] { "uuid" },
                new Object[] { uuid }));
    }

    /**
     * Retrieve key from server using the key's unique muid.
     * 
     * @param muid the muid of the key
     * @return the key
     */
    public ManagedKey getKeyByMuid(byte[] muid) throws KMException {
        return checkKeyIntegrity(rpcClient.invoke("getKeyByMuid", new String[] { "muid",
                "fetchFlag" }, new Object[] { muid, FETCH_NONE }));
    }

    /**
     * Retrieve key from server using the class name.
     * 
     * @param className the key class
     * @return the key
     */
    public ManagedKey getKeyByClass(String className) throws KMException {
        return checkKeyIntegrity(rpcClient.invoke("getKeyByClass", new String[] { "className",
                "fetchFlag" }, new Object[] { className, FETCH_NONE }));
    }

    /**
     * Retrieve key from server using at least one of the key's aliases.
     * 
     * @param alias the alias of the key
     * @return the key
     */
    public ManagedKey getKeyByAlias(KeyAlias alias) throws KMException {
        return checkKeyIntegrity(rpcClient.invoke("getKeyByAlias", new String[] { "alias",
                "fetchFlag" }, new Object[] { alias, FETCH_NONE }));
    }

    /**
     * Retrieve key from server using the supplied certificate + the key's unique identier.
     * 
     * @param dn the certificate distinguised name
     * @param keyUsage the certifcate key usage
     * @param algorithm the certifcate signature algorithm
     * @param critical if the certificate key usage is critical
     * @param keyId the key id
     * @return the key
     */
    public ManagedKey getCertRequestById(String dn, int keyUsage, int algorithm, boolean critical,
            int keyId) throws KMException {
        return checkKeyIntegrity(rpcClient.invoke("getCertRequestById", new String[] { "DN",
                "keyUsage", "signatureAlgo", "keyUsageCriticality", "keyId", "fetchFlag" },
                new Object[] { dn, keyUsage, algorithm, critical, keyId, FETCH_NONE }));
    }

    /**
     * Retrieve key from server using the supplied certificate + the key's unique UUID.
     * 
     * @param dn the certificate distinguised name
     * @param keyUsage the certifcate key usage
     * @param algorithm the certifcate signature algorithm
     * @param critical if the certificate key usage is critical
     * @param uuid the uuid of the key
     * @return the key
     */
    public ManagedKey getCertRequestByUuid(String dn, int keyUsage, int algorithm, boolean critical,
            byte[] uuid) throws KMException {
        return checkKeyIntegrity(rpcClient.invoke("getCertRequestByUuid", new String[] { "DN",
                "keyUsage", "signatureAlgo", "keyUsageCriticality", "uuid", "fetchFlag" },
                new Object[] { dn, keyUsage, algorithm, critical, uuid, FETCH_NONE }));
    }

    /**
     * Retrieve key from server using the supplied certificate + the key's unique muid.
     * 
     * @param dn the certificate distinguised name
     * @param keyUsage the certifcate key usage
     * @param algorithm the certifcate signature algorithm
     * @param critical if the certificate key usage is critical
     * @param muid the muid of the key
     * @return the key
     */
    public ManagedKey getCertRequestByMuid(String dn, int keyUsage, int algorithm, boolean critical,
            byte[] muid) throws KMException {
        return checkKeyIntegrity(rpcClient.invoke("getCertRequestByMuid", new String[] { "DN",
                "keyUsage", "signatureAlgo", "keyUsageCriticality", "muid", "fetchFlag" },
                new Object[] { dn, keyUsage, algorithm, critical, muid, FETCH_NONE }));
    }


    /**
     * Retrieve key from server using the supplied certificate + the key's class name.
     * 
     * @param dn the certificate distinguised name
     * @param keyUsage the certifcate key usage
     * @param algorithm the certifcate signature algorithm
     * @param critical if the certificate key usage is critical
     * @param className the key class name
     * @return the key
     */
    public ManagedKey getCertRequestByClass(String dn, int keyUsage, int algorithm, boolean critical,
            String className) throws KMException {
        return checkKeyIntegrity(rpcClient.invoke("getCertRequestByClass", new String[] { "DN",
                "keyUsage", "signatureAlgo", "keyUsageCriticality", "className", "fetchFlag" },
                new Object[] { dn, keyUsage, algorithm, critical, className, FETCH_NONE }));
    }

    /**
     * Retrieve key from server using the supplied certificate + the key's alias.
     * 
     * @param dn the certificate distinguised name
     * @param keyUsage the certifcate key usage
     * @param algorithm the certifcate signature algorithm
     * @param critical if the certificate key usage is critical
     * @param alias the key alias
     * @return the key
     */
    public ManagedKey getCertRequestByAlias(String dn, int keyUsage, int algorithm,
            boolean critical, KeyAlias alias) throws KMException {
        return checkKeyIntegrity(rpcClient.invoke("getCertRequestByAlias", new String[] { "DN",
                "keyUsage", "signatureAlgo", "keyUsageCriticality", "alias" }, new Object[] { dn,
                keyUsage, algorithm, critical, alias }));
    }

    /**
     * Retrieve key by uuid of existing managed private key so that new certificate corresponding to
     * new public key can be created.
     * 
     * @param existingUuid the uuid of source key
     * @return the resulting key
     */
    public ManagedKey getCertRollOverRequestByUuid(KMUUID existingUuid) throws KMException {
        return checkKeyIntegrity(rpcClient.invoke("getCertRollOverRequestByUuid", new String[] {
                "existingUuid", "newUuid" }, new Object[] { existingUuid.toByteArray(),
                new byte[0] }));
    }

    /**
     * Retrieve key by muid of existing public or private key for which the complement needs to be
     * found and possibly created.
     * 
     * @param existingMuid muid of the existing key for which the complimentary key is being sought
     * @return the resulting key
     */
    public ManagedKey getCertRollOverRequestByMuid(MUID existingMuid) throws KMException {
        return checkKeyIntegrity(rpcClient.invoke("getCertRollOverRequestByMuid", new String[] {
                "existingMuid", "newMuid" }, new Object[] { existingMuid.toByteArray(),
                new byte[0] }));
    }

    /**
     * Create a key a the specified time.
     * 
     * @param notBefore the start date/time
     * @param className the class name of the key
     * @param aliases the key aliases
     * @param attributes the key attributes
     * @return the new key
     */
    public ManagedKey createKeyWithStartDate(long notBefore, String className, KeyAlias[] aliases,
            Attribute[] attributes) throws KMException {
        return checkKeyIntegrity(rpcClient.invoke("createKeyWithStartDate", new String[] { "alias",
                "attributes", "className", "notBefore" }, new Object[] { aliases, attributes,
                className, notBefore }));
    }

    /**
     * Create a key in the speficied state.
     * 
     * @param keystate the key state
     * @param className the class name of the key
     * @param aliases the key aliases
     * @param attributes the key attributes
     * @return the new key
     */
    public ManagedKey createKeyWithState(KeyState keystate, String className,
            KeyAlias[] aliases, Attribute[] attributes) throws KMException {
        return checkKeyIntegrity(rpcClient.invoke("createKeyWithState", new String[] { "alias",
                "attributes", "className", "state" }, new Object[] { aliases, attributes,
                className, keystate }));
    }

    /**
     * Add a key with a specified start date and key data to server.
     * 
     * @param notBefore the start date
     * @param className the class name of the key
     * @param aliases the key aliases
     * @param keyData the private/symmetric key
     * @param keyDigest the private/symmetic key digest
     * @param attributes the key attributes
     * @return the new key
     */
    public ManagedKey putKeyWithStartDate(long notBefore, String className,
            KeyAlias[] aliases, byte[] keyData, byte[] keyDigest, Attribute[] attributes)
            throws KMException {
        return checkKeyIntegrity(rpcClient.invoke("putKeyWithStartDate", new String[] { "alias",
                "attributes", "className", "keyData", "keyDigest", "notBefore" }, new Object[] {
                aliases, attributes, className, keyData, keyDigest, notBefore }));
    }

    /**
     * Add a key with a specified state and key data to server.
     * 
     * @param keyState the key state
     * @param className the key class name
     * @param aliases the key aliases
     * @param keyData the private/symmetric key bytes
     * @param keyDigest the private/symmetric key digest bytes
     * @param attributes the key attributes
     * @return the new key that was added to the server
     */
    public ManagedKey putKeyWithState(KeyState keyState, String className, KeyAlias[] aliases,
            byte[] keyData, byte[] keyDigest, Attribute[] attributes) throws KMException {
        return checkKeyIntegrity(rpcClient.invoke("putKeyWithState", new String[] { "alias",
                "attributes", "className", "keyData", "keyDigest", "state" }, new Object[] {
                aliases, attributes, className, keyData, keyDigest, keyState }));
    }

    /**
     * Add a dual key pair with a specified start date to the server.
     * 
     * @param notBefore the start date
     * @param className the class name of the key
     * @param aliases the key aliases
     * @param keyData the private/symmetric key bytes
     * @param keyDigest the private/symmetic key digest bytes
     * @param attributes the key attributes
     * @param pubKeyData the public key data bytes
     * @param certData the certificate data bytes
     * @return the new key that was added to the server
     */
    public ManagedKey putKeyWithStartDateAndData(long notBefore, String className,
            KeyAlias[] aliases, byte[] keyData, byte[] keyDigest, Attribute[] attributes,
            byte[] pubKeyData, byte[] certData) throws KMException {
        return checkKeyIntegrity(rpcClient.invoke("putKeyWithStartDate", new String[] { "alias",
                "attributes", "className", "keyData", "keyDigest", "notBefore", "pubKeyData",
                "certData" }, new Object[] { aliases, attributes, className, keyData, keyDigest,
                notBefore, pubKeyData, certData }));
    }

    /**
     * Add a dual key pair with a specified state to the server.
     * 
     * @param keyState the state of the key
     * @param className the class name of the key
     * @param aliases the key aliases
     * @param keyData the private/symmetric key bytes
     * @param keyDigest the private/symmetic key digest bytes
     * @param attributes the key attributes
     * @param pubKeyData the public key data bytes
     * @param certData the certificate data bytes
     * @return the new key that was added to the server
     */
    public ManagedKey putKeyWithStateAndData(KeyState keyState, String className,
            KeyAlias[] aliases, byte[] keyData, byte[] keyDigest, Attribute[] attributes,
            byte[] pubKeyData, byte[] certData) throws KMException {
        return checkKeyIntegrity(rpcClient.invoke("putKeyWithState", new String[] { "alias",
                "attributes", "className", "keyData", "keyDigest", "state", "pubKeyData",
                "certData" }, new Object[] { aliases, attributes, className, keyData, keyDigest,
                keyState, pubKeyData, certData }));
    }

    /**
     * Update metadata and state information for a key identified by the muid.
     * 
     * @param muid the key muid
     * @param stateOperations the operations to perform on the value of the state field
     * @param deleteAliases aliases to delete
     * @param addAliases aliases to add
     * @param deleteAttributes attributes to delete
     * @param addAttributes attributes to add
     * @param replaceAttributes attributes to replace
     * @return the updated key
     */
    public ManagedKey updateKey(byte[] muid, StateChange[] stateOperations,
            KeyAlias[] deleteAliases, KeyAlias[] addAliases, String[] deleteAttributes,
            Attribute[] addAttributes, Attribute[] replaceAttributes) throws KMException {
        return checkKeyIntegrity(rpcClient.invoke("updateKey", new String[] { "addAliases",
                "addAttributes", "deleteAliases", "deleteAttributes", "replaceAttributes",
                "stateOperations", "muid" }, new Object[] { addAliases, addAttributes,
                deleteAliases, deleteAttributes, replaceAttributes, stateOperations, muid }));
    }

    /**
     * Modify metadata and state information for a key identified by the muid.
     * 
     * @param muid the muid of the key to modify
     * @param stateOperations the operations to perform on the key state
     * @param deleteAliases the aliases to delete from the key
     * @param addAliases the aliases to add to the key
     * @param deleteAttributes the attributes to delete from the key
     * @param addAttributes the attributes to add to the key
     * @param replaceAttributes the attributes to replace from the key (add)
     * @param data the private/symmetric key bytes
     * @param keyDigest the private/symmetic key digest bytes
     * @param pubKeyData the public key data
     * @param certData the certificate data
     * @return the updated key
     */
    public ManagedKey updateKeyWithData(byte[] muid, StateChange[] stateOperations,
            KeyAlias[] deleteAliases, KeyAlias[] addAliases, String[] deleteAttributes,
            Attribute[] addAttributes, Attribute[] replaceAttributes, byte[] data,
            byte[] keyDigest, byte[] pubKeyData, byte[] certData) throws KMException {
        return checkKeyIntegrity(rpcClient.invoke("updateKey", new String[] { "addAliases",
                "addAttributes", "deleteAliases", "deleteAttributes", "replaceAttributes",
                "stateOperations", "muid", "keyData", "keyDigest", "pubKeyData", "certData" },
                new Object[] { addAliases, addAttributes, deleteAliases, deleteAttributes,
                        replaceAttributes, stateOperations, muid, data, keyDigest, pubKeyData,
                        certData }));
    }

    /**
     * Ensure that the key read from the server has not been compromised. Use the digest included
     * with the key data packet to verify integrity.
     * 
     * @param object the key from server
     * @return the key if the digest was valid
     * @throws KMException if the digest was not valid
     */
    private ManagedKey checkKeyIntegrity(Object object) throws KMException {
        ManagedKey retKey = (ManagedKey) object;
        retKey.setTtlMillis(context.getCacheTtl());
        retKey.bind(context);
        State keyState = retKey.getKeyState().getState();
        if (retKey.getKeyFormat() != KeyFormat.WRAPPED) {
            if ((keyState == State.DESTROYED) || (keyState == State.DESTROYED_COMPROMISED)) {
                if (retKey.getRawKeyData().length != 0) {
                    retKey.clearSensitiveData();
                    throw new KMException("Key retrieved from server in Destroyed state as "
                            + "non-zero length key data");
                }
            } else {
                byte[] keyData = retKey.getRawKeyData();
                if (keyData != null && keyData.length > 0) {
                    // Verify the integrity of the key data.
                    if (!CryptoUtil.verifyDigest(retKey)) {
                        retKey.clearSensitiveData();
                        throw new KMException("Key retrieved from server failed integrity check");
                    }
                }
            }

        }
        return retKey;
    }
}
