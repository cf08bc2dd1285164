package com.rsa.kmc.transport;

import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class Signer {

	ClientSettings context;

	public Signer(ClientSettings ctx) {
		context = ctx;
	}

	/**
	 *
	 * @param data :
	 *            data to sign
	 * @return: Signature Bytes
	 * @throws: SignatureException
	 */
	public byte[] sign(byte[] data) throws SignatureException {
		try {
			KeyStore keyStore = context.getClientKeyStore();
			PrivateKey privKey = CertificateUtils.getPrivateKey(
					keyStore, context.getKeyStorePassword());
			return this.signWithKey(privKey, data);
		} catch (Exception ex) {
			throw new SignatureException(ex.getMessage(), ex);
		}
	}

	/**
	 *
	 * @param signature
	 *            : signature bytes
	 * @param data
	 *            : data bytes
	 * @throws: SignatureException
	 */
	public void verify(byte[] signature, byte[] data) throws SignatureException {
		boolean result = this.verifyWithCertificates(signature, data);
		if (!result) {
			throw new SignatureException("Signature Verification Failed");
		}
	}

	public boolean verifyWithEncodedKey(byte[] signature, byte[] data,
			byte[] encodedKey) throws SignatureException {

		try {
			PublicKey publicKey;
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			final X509EncodedKeySpec keySpec = new X509EncodedKeySpec(
					encodedKey);
			publicKey = keyFactory.generatePublic(keySpec);
			return this.verifyWithKey(publicKey, signature, data);
		} catch (NoSuchAlgorithmException e) {
			// should not come here
			throw new SignatureException(e);
		} catch (InvalidKeySpecException e) {
			// should not come here
			throw new SignatureException(e);
		}
	}

	/**
	 *
	 * @param signature
	 *            : Signature
	 * @param data
	 *            : data to verify
	 * @return : true if the signature verifies, false otherwise
	 * @throws: SignatureException
	 */

	public boolean verifyWithCertificates(byte[] signature, byte[] data)
			throws SignatureException {
		try {
			KeyStore keyStore = context.getServerKeyStore();
			Certificate[] certs = CertificateUtils
					.getTrustedCertificates(keyStore);
			for (Certificate cert : certs) {
				if (verifyWithKey(cert.getPublicKey(), signature, data)) {
					return true;
				}
			}
			return false;
		} catch (KeyStoreException ke) {
			throw new SignatureException(ke.getMessage(), ke);
		}
	}

	/**
	 *
	 * @param privKey
	 *            : private key
	 * @param data
	 *            : data to sign
	 * @return signature bytes
	 * @throws: SignatureException
	 */
	public byte[] signWithKey(PrivateKey privKey, byte[] data) throws SignatureException {
		String algoName = this.algorithmName(privKey);
		byte[] signBytes = null;
		Signature signer = null;
		try {
			signer = Signature.getInstance(algoName);
			signer.initSign(privKey);
			signer.update(data);
			signBytes = signer.sign();
		} catch (Exception e1) {
			throw new SignatureException("Unable to sign the data ", e1);
		}

		return signBytes;
	}

	/**
	 *
	 * @param pubKey
	 *            : public key
	 * @param signature
	 *            : signature bytes
	 * @param data
	 *            : data bytes
	 * @return true if the signature verified, false otherwise
	 * @throws: SignatureException
	 */
	public boolean verifyWithKey(PublicKey pubKey, byte[] signature, byte[] data)
			throws SignatureException {
		String algoName = this.algorithmName(pubKey);
		Signature verifier = null;

		boolean result = false;
		try {
			verifier = Signature.getInstance(algoName);
			verifier.initVerify(pubKey);
			verifier.update(data);
			result = verifier.verify(signature);
		} catch (Exception ex) {
			throw new SignatureException("Unable to verify the signature ", ex);
		}

		return result;
	}

	private String algorithmName(Key key) throws SignatureException {
		String algoName = null;

		if ("RSA".equalsIgnoreCase(key.getAlgorithm())) {
			algoName = "SHA1withRSA";
		} else if ("DSA".equalsIgnoreCase(key.getAlgorithm())) {
			algoName = "SHA1withDSA";
		} else {
			throw new SignatureException("Algorithm " + key.getAlgorithm()
					+ " is not supported");
		}
		return algoName;
	}
}
