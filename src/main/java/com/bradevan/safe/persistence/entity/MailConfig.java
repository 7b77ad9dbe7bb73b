/*
 * SMTP settings holder; the transport and auth flags default to smtp, true and true, all kept as
 * strings.
 */
package com.bradevan.safe.persistence.entity;

import com.bradevan.safe.utils.EncDecUtility;
import com.bradevan.safe.utils.PropertyValidator;

import lombok.Getter;
import lombok.Setter;

/**
 * SMTP settings of a local install. The password is stored encrypted.
 */
@Getter
@Setter
public class MailConfig {

	private String host;

	private int port;

	private String userName;

	private String password;

	private String from;

	private String mail_transport_protocol = "smtp";

	private String mail_smtp_auth = "true";

	private String mail_smtp_starttls_enable = "true";

	/** The password in clear text, whether it is stored encrypted or not. */
	public String getDecryptedPasswordIfEncrypt() throws Exception {
		if (PropertyValidator.isValid(password) && EncDecUtility.isEncrypted(password)) {
			return EncDecUtility.decrypt(password);
		}
		return password;
	}
}
