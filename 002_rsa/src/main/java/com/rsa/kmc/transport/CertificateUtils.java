/*
 * Static helpers that read a KeyStore: they test X.509 certificate expiry at a chosen moment,
 * gather the trusted certificate entries, and fetch the certificate or private key of the first
 * key entry. Expiry tests rely on checkValidity throwing, so a certificate that is not yet valid
 * counts as not expired. hasExpiredCertificate joins both halves by checking the key entry's
 * certificate against the current time.
 */
package com.rsa.kmc.transport;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;

/**
 * Utilities class to retrieve key from a KeyStore
 *
 */
public class CertificateUtils {

    /**
     * Returns whether the certificate will have expired the given number of
     * days from now.
     *
     * @param cert certificate to check
     * @param days days from now
     * @return true if the certificate is expired at that date
     */
    public static boolean isExpiredWithin(final X509Certificate cert, final int days) {
        // The check date starts at the current time and moves by days, so a negative count looks
        // back. Example: days = 30 with notAfter ten days away puts the date past notAfter, and
        // the method returns true.
        final Calendar cal =
                new GregorianCalendar(); /* currenttime */
        cal.add(Calendar.DATE, days);
        try {
            cert.checkValidity(cal.getTime());
        } catch (final CertificateExpiredException e) {
            return true;
        } catch (final CertificateNotYetValidException e) {
            return false;
        }
        return false;
    }

    /**
     * Returns whether the certificate has expired.
     *
     * @param cert certificate to check
     * @return true if the certificate is expired now
     */
    public static boolean isExpired(final X509Certificate cert) {
        try {
            cert.checkValidity();
        } catch (final CertificateExpiredException e) {
            return true;
        } catch (final CertificateNotYetValidException e) {
            return false;
        }
        return false;
    }

    /**
     * A null store gives false; otherwise a store lacking a key entry with an X.509 certificate
     * throws KeyStoreException rather than returning.
     */
    public static boolean hasExpiredCertificate(final KeyStore keyStore) throws KeyStoreException {
        if (keyStore == null) {
            return false;
        }

        return CertificateUtils.isExpired(CertificateUtils.getX509Certificate(keyStore));
    }

    public static Certificate[]
            getTrustedCertificates(final KeyStore trustStore) throws KeyStoreException {

        // Only trusted-certificate entries are gathered, in alias order; key entries are skipped
        // and an empty store yields an empty array.
        final List certificates = new LinkedList();

        final Enumeration enumeration = trustStore.aliases();
        while (enumeration.hasMoreElements()) {
            final String alias = (String)enumeration.nextElement();
            if (trustStore.isCertificateEntry(alias)) {
                certificates.add(trustStore.getCertificate(alias));
            }
        }

        return (Certificate[])certificates.toArray(new Certificate[] {});
    }

    public static X509Certificate
            getX509Certificate(final KeyStore trustStore) throws KeyStoreException {

        // Returns the certificate of the first key entry whose certificate is X.509, passing over
        // other certificate types; store errors during the walk are rewrapped as
        // KeyStoreException.
        try {
            final Enumeration enumeration = trustStore.aliases();
            while (enumeration.hasMoreElements()) {
                final String alias = (String)enumeration.nextElement();
                if (trustStore.isKeyEntry(alias)) {
                    final Certificate cert = trustStore.getCertificate(alias);
                    if (cert instanceof X509Certificate) {
                        return (X509Certificate)cert;
                    }
                }
            }
        } catch (final Exception e) {
            throw new KeyStoreException("Unable to lookup Certificate", e); //$NON-NLS-1$
        }

        throw new KeyStoreException("KeyStore doesnot have a X509Certificate entry"); //$NON-NLS-1$
    }

    /**
     * Only the first key entry is used, unlocked with password; a wrong password, or a key that is
     * not a PrivateKey and fails the cast, becomes a KeyStoreException carrying the cause.
     */
    public static PrivateKey
            getPrivateKey(final KeyStore keyStore, final char[] password) throws KeyStoreException {

        final Enumeration enumeration = keyStore.aliases();
        while (enumeration.hasMoreElements()) {
            final String alias = (String)enumeration.nextElement();
            if (keyStore.isKeyEntry(alias)) {
                try {
                    return (PrivateKey)keyStore.getKey(alias, password);
                } catch (final Exception e) {
                    throw new KeyStoreException("Unable to get PrivateKey", e); //$NON-NLS-1$
                }
            }
        }

        throw new KeyStoreException("KeyStore doesnot have a PrivateKey entry"); //$NON-NLS-1$
    }

}
