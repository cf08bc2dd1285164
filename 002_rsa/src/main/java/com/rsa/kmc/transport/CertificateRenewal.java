/*
 * Renews the client certificate once CertificateUtils.isExpiredWithin places it inside the renewal
 * window. It checks the auto-update setting, asks the key server for a new keystore, swaps that
 * keystore onto disk with a .bak backup, saves the new keystore password and reloads the
 * keystores. Any exception along the way is logged as a warning and returned as false rather than
 * thrown. True means the new keystore was written and reloadKeyStores returned.
 */
package com.rsa.kmc.transport;

import com.rsa.kmc.KMException;
import com.rsa.kmc.core.client.Store;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;

import org.apache.log4j.Logger;

public class CertificateRenewal {

	private static Logger log = KmcLoggers.getAuditLogger();

	/**
	 * Day count handed to the expiry check. It is public and mutable, so a change applies to every
	 * later renewal.
	 */
	public static Integer RENEWAL_WINDOW_DAYS = 14;

	private static X509Certificate loadCertificate(ClientSettings settings) throws KeyStoreException {

		KeyStore trustStore = settings.getClientKeyStore();

		if (trustStore != null)
			return CertificateUtils.getX509Certificate(trustStore);

		return null;
	}

	public static boolean renewCertificate(ClientSettings settings) throws KMException {

		try {

			// only if automatic certificate update is enabled
			if (!settings.isAutoUpdateCertificate())
				return false;

			X509Certificate certificate = loadCertificate(settings);

			if (certificate == null)
				return false;

			// is the certificate within the renewal window of days
			if (!CertificateUtils.isExpiredWithin(certificate, RENEWAL_WINDOW_DAYS.intValue()))
				return false;

			// The returned TaggedBytes carries the new keystore bytes, and its name is what gets
			// saved as the keystore password below.
			TaggedBytes newKey = settings.getKeyServerClient().getKeyStoreUpdate(settings.getClientId(), certificate.getEncoded());

			// back up the old file and write the rekeyed one
			File originalP12File = new File(settings.getClientKeyStoreFile());
			File backupP12File = new File(settings.getClientKeyStoreFile() + ".bak");
			// Any existing .bak is deleted first so the rename can take its place. If the rename
			// still fails, the IOException ends renewal before anything is written to the keystore
			// path.
			if (originalP12File.exists()) {
				if (backupP12File.exists())
					backupP12File.delete();
				if (!originalP12File.renameTo(backupP12File))
					throw new IOException("Unable to back up keystore " + settings.getClientKeyStoreFile());
			}

			try {
				FileOutputStream fos = new FileOutputStream(settings.getClientKeyStoreFile());
				try {
					fos.write(newKey.getBytes());
				} finally {
					fos.close();
				}

				// persist the new keystore password
				if (settings.getPasswordCallback() != null) {
					settings.getPasswordCallback().updateKeyStorePassword(newKey.getName());
				} else {
					Store store = settings.getClientStore();
					store.put("KEYSTORE_PASSWORD", newKey.getName());
					store.persist();
				}
			} catch (Exception e) {
				// put the old keystore back, so that it matches the stored password again
				originalP12File.delete();
				backupP12File.renameTo(originalP12File);
				throw e;
			}

			// shut down this client
			settings.reloadKeyStores();

		} catch (Exception e) {

			log.warn("Certificate renewal failed due to " + e.getMessage(), e);
			return false;
		}

		return true;
	}

}
