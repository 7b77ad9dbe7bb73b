/*
 * Builds a TLS context that trusts a CA PEM file and presents a client identity from a certificate
 * PEM file plus a PKCS#8 key file, plain or password-encrypted. getSSLContext loads the CA
 * certificates into a trust store and reads the certificate chain. It then asks readPrivateKey for
 * the key in the chain's algorithm and puts key and chain into an in-memory key store for the key
 * manager.
 */
package com.bradevan.safe.utils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Collection;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** Builds an SSL context for MongoDB connections from PEM files: CA certificate, client certificate and its PKCS#8 key. */
public class SSLUtil {

	public static SSLContext getSSLContext(String caCertFile, String certFile, String keyFile, String password) throws Exception {
		// A null password becomes an empty array, and that one array protects the in-memory key
		// entry, opens the key manager and decrypts an encrypted key file.
		char[] pass = password != null ? password.toCharArray() : new char[0];
		CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");

		KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
		// load(null, null) initializes an empty key store; entries can't be added before it.
		trustStore.load(null, null);
		try (InputStream in = new FileInputStream(caCertFile)) {
			int i = 0;
			for (Certificate ca : certificateFactory.generateCertificates(in)) {
				// Every certificate in the CA file gets its own alias (ca-0, ca-1, ...), so a
				// bundle of several CAs is trusted as a whole.
				trustStore.setCertificateEntry("ca-" + i++, ca);
			}
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trustStore);

		Collection<? extends Certificate> chain;
		try (InputStream in = new FileInputStream(certFile)) {
			chain = certificateFactory.generateCertificates(in);
		}
		// The key algorithm, such as RSA or EC, is read from the first certificate of the chain;
		// an empty certificate file fails here.
		PrivateKey privateKey = readPrivateKey(keyFile, pass, chain.iterator().next().getPublicKey().getAlgorithm());
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		keyStore.load(null, null);
		keyStore.setKeyEntry("client", privateKey, pass, chain.toArray(new Certificate[0]));
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, pass);

		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return sslContext;
	}

	private static PrivateKey readPrivateKey(String keyFile, char[] pass, String algorithm) throws Exception {
		String pem = new String(Files.readAllBytes(Paths.get(keyFile)), StandardCharsets.US_ASCII);
		// Only the PKCS#8 headers are looked for, so a PKCS#1 file (BEGIN RSA PRIVATE KEY) matches
		// neither marker and is rejected below.
		boolean encrypted = pem.contains("BEGIN ENCRYPTED PRIVATE KEY");
		String type = encrypted ? "ENCRYPTED PRIVATE KEY" : "PRIVATE KEY";
		int start = pem.indexOf("-----BEGIN " + type + "-----");
		int end = pem.indexOf("-----END " + type + "-----");
		if (start < 0 || end < 0) {
			throw new IllegalArgumentException("Key file must hold a PKCS#8 PEM private key: " + keyFile);
		}
		// Header, footer and line breaks are cut away because the basic Base64 decoder rejects
		// whitespace.
		String body = pem.substring(start + ("-----BEGIN " + type + "-----").length(), end).replaceAll("\\s", "");
		byte[] der = Base64.getDecoder().decode(body);
		PKCS8EncodedKeySpec keySpec;
		if (encrypted) {
			EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(der);
			SecretKeyFactory skf = SecretKeyFactory.getInstance(info.getAlgName());
			Cipher cipher = Cipher.getInstance(info.getAlgName());
			// The algorithm named in the encrypted key info picks both the key factory and the
			// cipher, and its stored parameters (salt, iteration count) drive the decryption.
			cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new PBEKeySpec(pass)), info.getAlgParameters());
			keySpec = info.getKeySpec(cipher);
		} else {
			keySpec = new PKCS8EncodedKeySpec(der);
		}
		return KeyFactory.getInstance(algorithm).generatePrivate(keySpec);
	}
}
