/*
 * Holds a token's plain text and its expiry time. The constructor's int is a number of hours added
 * to the current time, so 24 sets expiry one day after creation.
 */
package com.bradevan.safe.utils;

import java.util.Date;

public class EncryptedToken {
	private String plainText;
	private Date expiry;

	public EncryptedToken(String plainText, int expiry) {
		super();
		this.plainText = plainText;
		this.expiry = org.apache.commons.lang.time.DateUtils.addHours(new Date(), expiry);
	}

	public String getPlainText() {
		return plainText;
	}

	public void setPlainText(String plainText) {
		this.plainText = plainText;
	}

	public Date getExpiry() {
		return expiry;
	}

	public void setExpiry(Date expiry) {
		this.expiry = expiry;
	}

}
