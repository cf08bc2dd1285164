/*
 * Keeps the client's local store in step with the key server for the client's registration, info,
 * identity policy and server public key. Each update fetches from the server through the manager's
 * key server client, puts the result under a fixed store key ("CLIENT_ID", "CLIENT_INFO", "POLICY"
 * or "SERVER_PUBLIC_KEY") and then persists the store, so a put is not written out until persist
 * runs. ensureStored fetches only the entries that cannot be read from the store and then checks
 * the policy. Local host address and name come from InetAddress for both registration and syncing.
 */
package com.rsa.kmc.transport;

import com.rsa.kmc.KMException;
import com.rsa.kmc.TransportException;
import com.rsa.kmc.core.client.ClientID;
import com.rsa.kmc.core.client.ClientInfo;
import com.rsa.kmc.core.client.Store;
import com.rsa.kmc.core.policy.IdentityPolicy;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class ClientRegistration {
    private String              appVersion;
    ClientManager                 context;

    public ClientRegistration(ClientManager context ){
        this.context = context;
        appVersion = "3.5.2.1";
        if(appVersion.length() > 3){
            appVersion = appVersion.substring(0,3);
        }
    }

    /**
     * Pushes new host details to the server only when the stored IP or host name differs from the
     * local one, ignoring case. Any exception, including a missing stored entry, ends the call
     * without a change.
     */
    public void syncClientInfo(){
        ClientInfo     info;
        ClientID       id;
        ClientInfo     serverInfo;

        try {
            Store store = this.context.getContext().getClientStore();

            info = (ClientInfo) store.get("CLIENT_INFO");
            serverInfo = buildClientInfo();
            if (!info.getClientIP().equalsIgnoreCase(serverInfo.getClientIP())
                    || !info.getHostName().equalsIgnoreCase(serverInfo.getHostName())) {

                id = context.getContext().getClientId();
                // The server's returned info, not the locally built one, is what gets stored.
                info = this.context.getKeyServerClient().updateClientInfo(id, serverInfo);
                store.put("CLIENT_INFO", info);
                store.persist();
            }
        } catch (Exception e){

        }
    }

    /**
     * Builds the info from the local host's address and canonical name plus the configured app
     * name and activity management flag; an unknown host is wrapped in KeyManagerException.
     */
    private ClientInfo buildClientInfo()throws KeyManagerException {
        ClientInfo   info;
        InetAddress  address;
        String       clientIP;
        String       clientName;
        String       appName;
        Boolean      managed;

        appName = this.context.getContext().getAppName();
        managed = this.context.getContext().isActMgmtEnabled();
        try {
            address = InetAddress.getLocalHost();
            clientIP = address.getHostAddress();
            clientName = address.getCanonicalHostName();
            // Falls back to the canonical host name when no app name is configured.
            if(null == appName){
                appName = clientName;
            }
            info = new ClientInfo(appName, clientIP, clientName, this.appVersion, managed);
        } catch (UnknownHostException e) {
            throw new KeyManagerException(e);
        }
        return info;
    }

    /**
     * Registers the local client and, when the server answers with status 200, stores the client
     * ID it returned. Any exception in the exchange is rethrown as a KeyManagerException with the
     * registration failure message.
     */
    public void register() throws KeyManagerException {
        ClientInfo     info = buildClientInfo();

        try {
            ClientStatus status = this.context.getKeyServerClient().register(info);

            if (200 == status.getStatus()) {
                String clientID = status.getClientId();
                Store store = this.context.getContext().getClientStore();
                store.put("CLIENT_ID", clientID);
                store.persist();
            } else {
                throw new KeyManagerException("Registration Failed. reason: " + status.getReason());
            }
        } catch (Exception e){
            throw new KeyManagerException("Client Registration Failed. reason: client.app_name specified in the properties parameter may already be in use or there is a SSL error: "+e.getMessage());
        }
    }

    /**
     * Fetches the identity policy for the current client ID and stores it unconditionally; any
     * failure becomes a ClientException.
     */
    public void updatePolicy()throws ClientException{
        IdentityPolicy policy;
        ClientID       id;

        try {
            Store store = this.context.getContext().getClientStore();
            id = this.context.getContext().getClientId();
            policy = this.context.getKeyServerClient().getIdentityPolicy(id);
            store.put("POLICY", policy);
            store.persist();
        } catch(Exception e){
            throw new ClientException("Unable to Update Client Identity Policy", e);
        }
    }

    private IdentityPolicy fetchPolicy() throws KmcStatusException, KMException {
        ClientID       id;

        id = this.context.getContext().getClientId();
        return this.context.getKeyServerClient().getIdentityPolicy(id);
    }

    private void storePolicy(IdentityPolicy policy) throws ClientException{
        try {
            Store store = this.context.getContext().getClientStore();
            store.put("POLICY", policy);
            store.persist();
        } catch (Exception e){
            throw new ClientException("Unable to Update Client Identity Policy", e);
        }
    }

    public void updateServerKey() throws ClientException{
        try {
            Store store = this.context.getContext().getClientStore();
            store.put("SERVER_PUBLIC_KEY", this.context.getKeyServerClient().getServerPublicKey());
            store.persist();
        } catch(Exception e){
            throw new ClientException("Unable to Update Server Public Key", e);
        }
    }

    /**
     * Stores the server's client info unless it matches the stored entry by toString. A missing or
     * unreadable stored entry leaves tmp null, which forces a store.
     */
    public void updateClientInfo() throws ClientException{
        ClientInfo info;
        ClientInfo tmp = null;
        boolean updateClientInfo = false;

        try {
            info = fetchClientInfo();
            Store store = this.context.getContext().getClientStore();
            try{
                tmp = (ClientInfo)store.get("CLIENT_INFO");
            } catch (Exception e) {
            }

            if(null != info && null != tmp){
                // The flag is true when both texts are equal, and only a false value leads to the
                // put below.
                updateClientInfo = info.toString().equals(tmp.toString());
            }

            if(!updateClientInfo) {
                store.put("CLIENT_INFO", info);
                store.persist();
            }
        } catch (Exception e) {
            // The class comparison is exact, so only TransportException itself is ignored; its
            // subclasses are still wrapped.
            if(!e.getClass().equals(TransportException.class)) // Ignore transport exception
                throw new ClientException("Unable to Update Client Information ", e);
        }
    }

    public ClientInfo fetchClientInfo() throws Exception {
        ClientID id = this.context.getContext().getClientId();
        return this.context.getKeyServerClient().getClientInfo(id);
    }

    /**
     * Treats any exception from get as the key being absent.
     */
    private boolean hasStoreKey(Store store, String key){
        try {
            store.get(key);
        } catch(Exception e){
            return false;
        }
        return true;
    }

    /**
     * Client info and server key are fetched only when missing, while the policy is always checked
     * against the server.
     */
    public void ensureStored() throws ClientException {
        Store store = this.context.getContext().getClientStore();

        if(!hasStoreKey(store,"CLIENT_INFO")) {
            updateClientInfo();
        }
        if(!hasStoreKey(store,"SERVER_PUBLIC_KEY")) {
            updateServerKey();
        }
        checkPolicy(store);
    }

    /**
     * With no stored policy, the update's errors propagate as ClientException. With a stored
     * policy, the server's policy is stored only when the policy manager does not match it, and
     * fetch or store failures are dropped.
     */
    public void checkPolicy(Store store)throws ClientException{
        IdentityPolicy policy;

        if(!hasStoreKey(store,"POLICY")) {
            this.updatePolicy();
        } else {
            try {
                policy = fetchPolicy();
                if(!policyAccepted(policy)) {
                    storePolicy(policy);
                }
            }catch (Exception e) {
                // Policy cannot be fetched or stored
            }
        }
    }

    private boolean policyAccepted(IdentityPolicy policy) throws ClientException, EncodingException {
        PolicyManager cache;

        cache = this.context.getContext().getPolicyManager();
        cache.matchesPolicies();
        return cache.matchesPolicies(policy);
    }

}
