/*
 * Seals text with AES-GCM under one key derived lazily from a setting, then wraps it in three
 * forms: "enc:" plus Base64, "kms:" plus Base64, or unprefixed URL-safe Base64. Every form stores
 * the 12-byte nonce first, then the ciphertext and tag, and open reverses that. Also offers bcrypt
 * hashing, hex HMAC-SHA256 and random alphanumeric passwords.
 */
package com.bradevan.safe.utils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.RandomStringUtils;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

/**
 * Encrypts the secrets the program stores (ALM, LDAP, mail and AI passwords) and the tokens it
 * puts in links, with AES-256-GCM under the key of the setting encryption.secret. The "KMS" form
 * is kept apart by its prefix; here it uses the same local key, as no key service is reached.
 */
public class EncDecUtility {

	public static boolean use265Bit = true;

	private static final String PREFIX = "enc:";
	private static final String KMS_PREFIX = "kms:";
	private static final SecureRandom RANDOM = new SecureRandom();
	/**
	 * Cached after first use, so this class never sees later changes to encryption.secret.
	 */
	private static SecretKeySpec key;

	private static SecretKeySpec key() throws GeneralSecurityException {
		if (key == null) {
			String secret = SystemUtil.getDefaultProperties().getProperty("encryption.secret");
			// SHA-256 yields 32 bytes, giving an AES-256 key. A missing setting makes secret null
			// and throws NullPointerException here.
			key = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8)), "AES");
		}
		return key;
	}

	private static byte[] seal(String plain) {
		try {
			return sealWithKey(plain);
		} catch (GeneralSecurityException ex) {
			throw new IllegalStateException(ex);
		}
	}

	private static byte[] sealWithKey(String plain) throws GeneralSecurityException {
		// A fresh random nonce on every call means the same text never encrypts to the same output
		// twice.
		byte[] iv = new byte[12];
		RANDOM.nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
		byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
		// Layout is nonce, then ciphertext, then the 16-byte tag. Five bytes of text give 12 + 5 +
		// 16 = 33 bytes.
		return ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array();
	}

	private static String open(byte[] data) {
		try {
			return openWithKey(data);
		} catch (GeneralSecurityException ex) {
			throw new IllegalStateException(ex);
		}
	}

	private static String openWithKey(byte[] data) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		// The first 12 bytes are the nonce. A wrong key or altered data fails the tag check in
		// doFinal.
		cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, data, 0, 12));
		return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
	}

	public static String encrypt(String plain) {
		// Null stays null. Any other value gets the "enc:" prefix that isEncrypted and decrypt
		// test for.
		return plain == null ? null : PREFIX + Base64.getEncoder().encodeToString(seal(plain));
	}

	/** Decrypts what encrypt made; a value that was never encrypted is given back as it is. */
	public static String decrypt(String value) {
		if (!isEncrypted(value)) {
			return value;
		}
		// Malformed Base64 after the prefix throws IllegalArgumentException.
		return open(Base64.getDecoder().decode(value.substring(PREFIX.length())));
	}

	public static boolean isEncrypted(String value) {
		return value != null && value.startsWith(PREFIX);
	}

	public static String encryptKMS(String plain) {
		return plain == null ? null : KMS_PREFIX + Base64.getEncoder().encodeToString(seal(plain));
	}

	public static String decryptKMS(String value) {
		// Expects a value starting with "kms:", which isKMSEncryption checks.
		return open(Base64.getDecoder().decode(value.substring(KMS_PREFIX.length())));
	}

	public static boolean isKMSEncryption(String value) {
		return value != null && value.startsWith(KMS_PREFIX);
	}

	/** A URL-safe token for links. */
	public static String encryptSimple(String plain) {
		// Uses the URL-safe alphabet without padding so the token can sit in a link. decryptSimple
		// decodes it the same way.
		return Base64.getUrlEncoder().withoutPadding().encodeToString(seal(plain));
	}

	public static String decryptSimple(String token) {
		return open(Base64.getUrlDecoder().decode(token));
	}

	public static String bCryptPasswordEncoder(String password) {
		// Each call salts randomly, so hashes of one password differ. They are checked with the
		// encoder's matches method, not by comparing strings.
		return new BCryptPasswordEncoder().encode(password);
	}

	/** HMAC-SHA256 of the message under the secret, in hex. */
	public static String getHash256(String secret, String message) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			StringBuilder hex = new StringBuilder();
			for (byte b : mac.doFinal(message.getBytes(StandardCharsets.UTF_8))) {
				// Two lowercase hex digits per byte, 64 characters in all.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (GeneralSecurityException ex) {
			throw new IllegalStateException(ex);
		}
	}

	public static String getRandomPassword(int length) {
		// With start and end both 0 and letters and numbers true, this draws only ASCII letters
		// and digits from the SecureRandom.
		return RandomStringUtils.random(length, 0, 0, true, true, null, RANDOM);
	}
}
