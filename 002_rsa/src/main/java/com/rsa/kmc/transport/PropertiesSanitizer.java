/*
 * Strips sensitive entries from a properties file and writes it back. The three client keys are
 * always removed. Each password property is removed only when the store already holds the value it
 * maps to (KEYSTORE_PASSWORD or CACHE_PASSWORD). Setting the system property
 * skipconfigmodification to true leaves the file untouched.
 */
package com.rsa.kmc.transport;

import com.rsa.kmc.KMException;
import com.rsa.kmc.core.client.Store;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class PropertiesSanitizer {
     private static final String[] STORE_PASSWORD_PROPERTY_KEYS = {
          "pki.client_keystore_password", "cache.password"
     };

     private static final String[] CLIENT_SENSITIVE_PROPERTY_KEYS = {
          "client.autoenroll_activation_code",
          "client.lockbox_admin_password",
          "client.autoenroll_enable"
     };

     /**
      * Pairs each password property with the store entry whose presence allows its removal.
      */
     private static Map PROPERTY_TO_STORE_KEY = new HashMap();

     static {
          PROPERTY_TO_STORE_KEY.put("pki.client_keystore_password", "KEYSTORE_PASSWORD");
          PROPERTY_TO_STORE_KEY.put("cache.password", "CACHE_PASSWORD");
     }

     public static void removeSensitiveProperties(Store store, String propertyFileName) throws KMException {
          FileInputStream fis = null;
          FileOutputStream fos = null;
          if (Boolean.getBoolean("skipconfigmodification")) {
               return;
          }
          try {
               Properties props = new Properties();
               fis = new FileInputStream(propertyFileName);
               props.load(fis);
               for (String element : CLIENT_SENSITIVE_PROPERTY_KEYS) {
                    props.remove(element);
               }

               // With a null store the password properties are kept.
               if (store != null) {
                    for (String passwordKey : STORE_PASSWORD_PROPERTY_KEYS) {
                         if (store.exists((String) PROPERTY_TO_STORE_KEY.get(passwordKey))) {
                              props.remove(passwordKey);
                         }
                    }
               }
               // The file is rewritten only after loading and edits succeed; Properties.store
               // drops the original comments and writes a timestamp comment line instead.
               fos = new FileOutputStream(propertyFileName);
               props.store(fos, null);
          } catch (Exception e) {
               // Any failure while reading, editing or writing is wrapped in a KMException.
               throw new KMException("Unable to remove sensitive information.", e);
          } finally {
               // A failure closing either stream also becomes a KMException thrown from finally,
               // which replaces any exception already in flight.
               if (fis != null) {
                    try {
                         fis.close();
                    } catch (IOException e2) {
                         throw new KMException("Invalid property filename.", e2);
                    }
               }
               if (fos != null) {
                    try {
                         fos.close();
                    } catch (IOException e3) {
                         throw new KMException("Invalid property filename.", e3);
                    }
               }
          }
     }
}
