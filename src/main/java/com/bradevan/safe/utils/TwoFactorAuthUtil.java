/*
 * Generates random base32 secrets, turns a secret into the current six-digit time-based code, and
 * builds a QR image URL for enrolling a secret. The class keeps no state, so its methods can be
 * called in any order. A code is made by decoding the secret with decodeBase32, hashing the
 * time-step counter with HMAC-SHA1 and cutting the hash down to six digits.
 */
package com.bradevan.safe.utils;

import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Time-based one-time passwords (RFC 6238: HMAC-SHA1, 30 s steps, 6 digits) with base32 secrets. */
public class TwoFactorAuthUtil {

	private static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
	private static final int TIME_STEP_SECONDS = 30;

	/**
	 * Sixteen base32 characters carry 5 bits each, so a new secret decodes to an 80-bit (10-byte)
	 * key.
	 */
	public String generateBase32Secret() {
		SecureRandom random = new SecureRandom();
		StringBuilder sb = new StringBuilder(16);
		for (int i = 0; i < 16; i++) {
			sb.append(BASE32.charAt(random.nextInt(BASE32.length())));
		}
		return sb.toString();
	}

	/** The 6-digit code of the current time step for the given base32 secret. */
	public String generateCurrentNumber(String base32Secret) throws GeneralSecurityException {
		// Integer division puts every instant of a 30-second window into the same step; for
		// example, 59 s after the epoch gives step 1.
		long step = System.currentTimeMillis() / 1000 / TIME_STEP_SECONDS;
		byte[] key = decodeBase32(base32Secret);
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key, "RAW"));
		byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
		// The low four bits of the last byte give an offset of 0 to 15, so offset + 3 stays within
		// the 20-byte SHA-1 hash.
		int offset = hash[hash.length - 1] & 0xF;
		// Masking the top byte with 0x7F clears the sign bit, so binary is never negative before
		// the modulo.
		int binary = ((hash[offset] & 0x7F) << 24) | ((hash[offset + 1] & 0xFF) << 16) | ((hash[offset + 2] & 0xFF) << 8)
				| (hash[offset + 3] & 0xFF);
		// The modulo keeps the last six digits (for example, 1234567 gives 234567), and %06d pads
		// short values, so 42 becomes "000042".
		return String.format("%06d", binary % 1000000);
	}

	/** URL of a QR code image holding the otpauth URI of the given user and secret. */
	public String qrImageUrl(String keyId, String base32Secret) {
		try {
			String otpAuth = "otpauth://totp/" + keyId + "?secret=" + base32Secret;
			// The whole otpauth URI is encoded so that its own ? and = stay inside the chl
			// parameter; keyId and the secret are not encoded on their own before that.
			return "https://chart.googleapis.com/chart?chs=200x200&cht=qr&chld=M|0&chl="
					+ URLEncoder.encode(otpAuth, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] decodeBase32(String secret) {
		String s = secret.trim().replace("=", "").replace(" ", "").toUpperCase();
		// Each character gives 5 bits, so the output holds the whole bytes only; bits left over at
		// the end are dropped.
		ByteBuffer out = ByteBuffer.allocate(s.length() * 5 / 8);
		int buffer = 0;
		int bits = 0;
		for (char c : s.toCharArray()) {
			int val = BASE32.indexOf(c);
			if (val < 0) {
				throw new IllegalArgumentException("Invalid base32 character: " + c);
			}
			// After each shift, fewer than 13 low bits are still in use, so high bits lost when
			// the int overflows never reach an emitted byte.
			buffer = (buffer << 5) | val;
			bits += 5;
			if (bits >= 8) {
				out.put((byte) (buffer >> (bits - 8)));
				bits -= 8;
			}
		}
		return out.array();
	}
}
