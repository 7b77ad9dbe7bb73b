/*
 * Both methods throw GeneralSecurityException on every call, whatever the key, so callers always
 * take their failure branch; the key argument is never read and the static secret is not consulted
 * here.
 */
package com.bradevan.safe.controller;

import java.security.GeneralSecurityException;

/**
 * Decrypts the licence ("payment") keys of local installs. The key algorithm is not part of this
 * source, so no key can be read: every key is refused and callers take the path of an install
 * without a valid key.
 */
public class KhufiaKari {

	/** The installation's key secret, published at start by ReadDbPropertiesPostInit. */
	public static String secret;

	public String decrypt(String key) throws GeneralSecurityException {
		throw new GeneralSecurityException("licence key refused");
	}

	public String decryptOldKeys(String key) throws GeneralSecurityException {
		throw new GeneralSecurityException("licence key refused");
	}
}
