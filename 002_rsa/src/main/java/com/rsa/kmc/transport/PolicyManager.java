/*
 * Holds the set of operations the client may perform and answers permission queries against it.
 * The set starts with every Policy allowed. matchesPolicies() replaces it with the policies of the
 * identity policy kept in the client store, after checking that policy's signature against the
 * stored server public key. The can* methods report membership and the check* methods throw
 * SecurityException when an operation is missing. The set lives in a volatile field that is
 * swapped whole, so readers without the lock see either the old or the new set.
 */
package com.rsa.kmc.transport;

import com.rsa.kmc.core.client.ClientInfo;
import com.rsa.kmc.core.client.Store;
import com.rsa.kmc.core.policy.IdentityPolicy;
import com.rsa.kmc.core.policy.Policy;

import java.security.SignatureException;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Set;

public final class PolicyManager {
     /**
      * Used as a set: only keys matter, and every value is Boolean.TRUE.
      */
     private volatile EnumMap allowedPolicies;

     private Store store;

     private ClientSettings clientInfo;

     /**
      * Allows all policies before the store is known, so permission checks pass until the first
      * refresh; info must not be null, since its store is read here.
      */
     public PolicyManager(ClientSettings info) {
          this.allowedPolicies = new EnumMap(Policy.class);
          this.store = null;
          this.clientInfo = null;
          allowAllPolicies();
          this.clientInfo = info;
          this.store = this.clientInfo.getClientStore();
     }

     /**
      * Builds the bytes the server signature covers: client ID, policy name, then each policy ID
      * in list order, joined with no separator and encoded with the platform default charset. For
      * example ID "c1", name "p" and IDs 3 and 5 give "c1p35".
      */
     byte[] buildSignedData(String clientID, IdentityPolicy identityPolicy) {
          StringBuilder signedData = new StringBuilder(100);
          signedData.append(clientID);
          signedData.append(identityPolicy.getName());
          Policy[] policies = identityPolicy.getPolicies();
          for (Policy policy : policies) {
               signedData.append(policy.getPolicyID() + "");
          }
          return signedData.toString().getBytes();
     }

     /**
      * Verification uses the key stored as SERVER_PUBLIC_KEY; a false result, a SignatureException
      * or a ClientException all end in EncodingException, so the method returns normally only for
      * a verified signature.
      */
     private void verifySignature(String clientID, IdentityPolicy rpcPolicy) throws EncodingException {
          Signer verifier = new Signer(this.clientInfo);
          byte[] signedData = buildSignedData(clientID, rpcPolicy);
          try {
               byte[] publicKeyBytes = (byte[]) this.store.get("SERVER_PUBLIC_KEY");
               boolean isVerified = verifier.verifyWithEncodedKey(rpcPolicy.getSignature(), signedData,
                 publicKeyBytes);
               if (isVerified) {
                    return;
               }
          } catch (SignatureException e) {
               throw new EncodingException(e);
          } catch (ClientException ex) {
               throw new EncodingException(ex);
          }
          throw new EncodingException(
            "Unable to verify IdentityPolicy Signature");
     }

     /**
      * Reads the managed flag from the ClientInfo kept under CLIENT_INFO.
      */
     private boolean isManaged() throws ClientException {
          ClientInfo info = (ClientInfo) this.store.get("CLIENT_INFO");
          return info.getManaged();
     }

     /**
      * The signature is checked before the set is replaced, so a failed check leaves the previous
      * set in place. Duplicate policies collapse in the EnumMap. An empty list allows nothing.
      */
     public void matchesPolicies() throws ClientException, EncodingException {
          // A null store means the constructor got no client store from the settings.
          if (this.store == null) {
               throw new IllegalStateException("Policy Management is not initialized with store");
          }
          // The lock serializes refreshes; readers of allowedPolicies do not take it and rely on
          // the volatile swap below.
          synchronized (this) {
               String clientID = (String) this.store.get("CLIENT_ID");
               IdentityPolicy rpcPolicy = (IdentityPolicy) this.store.get("POLICY");
               verifySignature(clientID, rpcPolicy);
               Policy[] policies = rpcPolicy.getPolicies();

               // A new map is filled and then published, so a reader never sees a half-built set.
               EnumMap refreshed = new EnumMap(Policy.class);
               for (int i = 0; i < policies.length; i++) {
                    refreshed.put(policies[i], Boolean.TRUE);
               }
               this.allowedPolicies = refreshed;
          }
     }

     /**
      * Empties the current set in place, so every check fails until the next successful refresh.
      */
     public void clear() {
          this.allowedPolicies.clear();
     }

     private void allowAllPolicies() {
          Policy[] allPolicies = Policy.values();
          for (Policy p : allPolicies) {
               this.allowedPolicies.put(p, Boolean.TRUE);
          }
     }

     /**
      * Each can* method reports whether its Policy is in the current set without throwing.
      */
     public boolean canEncrypt() {
          return this.allowedPolicies.containsKey(Policy.ENCRYPT);
     }

     public boolean canDecrypt() {
          return this.allowedPolicies.containsKey(Policy.DECRYPT);
     }

     public boolean canHmac() {
          return this.allowedPolicies.containsKey(Policy.HMAC);
     }

     public boolean canHmacVerify() {
          return this.allowedPolicies.containsKey(Policy.HMAC_VERIFY);
     }

     public boolean canGetKey() {
          return this.allowedPolicies.containsKey(Policy.GET_KEY);
     }

     public boolean canPutKey() {
          return this.allowedPolicies.containsKey(Policy.PUT_KEY);
     }

     public boolean canCreateKey() {
          return this.allowedPolicies.containsKey(Policy.CREATE_KEY);
     }

     public boolean canUpdateKey() {
          return this.allowedPolicies.containsKey(Policy.UPDATE_KEY);
     }

     public boolean canRollOver() {
          return this.allowedPolicies.containsKey(Policy.CERTIFICATE_ROLLOVER);
     }

     public boolean canGetCertRequest() {
          return this.allowedPolicies.containsKey(Policy.GET_CERTIFICATE_REQUEST);
     }

     public boolean canSign() {
          return this.allowedPolicies.containsKey(Policy.SIGN);
     }

     public boolean canVerify() {
          return this.allowedPolicies.containsKey(Policy.VERIFY);
     }

     /**
      * Each check* method throws SecurityException, an unchecked exception, when its Policy is
      * absent, and returns silently otherwise.
      */
     public void checkEncrypt() {
          if (!this.allowedPolicies.containsKey(Policy.ENCRYPT)) {
               throw new SecurityException("Client Policy does not allow encrypt operation");
          }
     }

     public void checkDecrypt() {
          if (!this.allowedPolicies.containsKey(Policy.DECRYPT)) {
               throw new SecurityException("Client Policy does not allow decrypt operation");
          }
     }

     public void checkHmac() {
          if (!this.allowedPolicies.containsKey(Policy.HMAC)) {
               throw new SecurityException("Client Policy does not allow HMAC operation");
          }
     }

     public void checkHmacVerify() {
          if (!this.allowedPolicies.containsKey(Policy.HMAC_VERIFY)) {
               throw new SecurityException("Client Policy does not allow HMAC Verify operation");
          }
     }

     public void checkGetKey() {
          if (!this.allowedPolicies.containsKey(Policy.GET_KEY)) {
               throw new SecurityException("Client Policy does not allow get key operation");
          }
     }

     public void checkPutKey() {
          if (!this.allowedPolicies.containsKey(Policy.PUT_KEY)) {
               throw new SecurityException("Client Policy does not allow put key operation");
          }
     }

     public void checkCreateKey() {
          if (!this.allowedPolicies.containsKey(Policy.CREATE_KEY)) {
               throw new SecurityException("Client Policy does not allow create key operation");
          }
     }

     public void checkUpdateKey() {
          if (!this.allowedPolicies.containsKey(Policy.UPDATE_KEY)) {
               throw new SecurityException("Client Policy does not allow update key operation");
          }
     }

     public void checkRollOver() {
          if (!this.allowedPolicies.containsKey(Policy.CERTIFICATE_ROLLOVER)) {
               throw new SecurityException("Client Policy does not allow certificate rollover operation");
          }
     }

     public void checkGetCertRequest() {
          if (!this.allowedPolicies.containsKey(Policy.GET_CERTIFICATE_REQUEST)) {
               throw new SecurityException("Client Policy does not allow 'get certificate request' operation");
          }
     }

     public void checkSign() {
          if (!this.allowedPolicies.containsKey(Policy.SIGN)) {
               throw new SecurityException("Client Policy does not allow signing operation");
          }
     }

     public void checkVerify() {
          if (!this.allowedPolicies.containsKey(Policy.VERIFY)) {
               throw new SecurityException("Client Policy does not allow verify operation");
          }
     }

     /**
      * True only when the input lists as many policies as the current set holds and every listed
      * policy is in the set; order does not matter. With ENCRYPT and DECRYPT allowed, the list
      * [DECRYPT, ENCRYPT] matches but [ENCRYPT] does not.
      */
     public boolean matchesPolicies(IdentityPolicy input) {
          List annotationList = Arrays.asList(input.getPolicies());
          Set allowedPolicySet = this.allowedPolicies.keySet();
          if (allowedPolicySet.size() != annotationList.size()) {
               return false;
          }
          return allowedPolicySet.containsAll(annotationList);
     }
}
