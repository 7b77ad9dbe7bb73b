/*
 * Adapts Spring Security's persistent remember-me token store to Token documents, copying the four
 * token fields both ways through TokenRepository. Tokens are looked up by series, and all of a
 * user's tokens are removed together by username.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.Token;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.web.authentication.rememberme.PersistentRememberMeToken;
import org.springframework.security.web.authentication.rememberme.PersistentTokenRepository;
import org.springframework.stereotype.Component;

/**
 * Keeps the remember-me login tokens in the token collection.
 */
@Component
public class PersistentTokenRepositoryImpl implements PersistentTokenRepository {

	@Autowired
	private TokenRepository tokenRepository;

	@Override
	public void createNewToken(PersistentRememberMeToken rememberMeToken) {
		// A new Token has no id, so save inserts a fresh document for every series issued.
		Token token = new Token();
		token.setUsername(rememberMeToken.getUsername());
		token.setSeries(rememberMeToken.getSeries());
		token.setTokenValue(rememberMeToken.getTokenValue());
		token.setDate(rememberMeToken.getDate());
		tokenRepository.save(token);
	}

	@Override
	public void updateToken(String series, String tokenValue, Date lastUsed) {
		// An unknown series is skipped without error. Only the token value and last-used date
		// change; username and series stay as stored.
		Token token = tokenRepository.findBySeries(series);
		if (token != null) {
			token.setTokenValue(tokenValue);
			token.setDate(lastUsed);
			tokenRepository.save(token);
		}
	}

	@Override
	public PersistentRememberMeToken getTokenForSeries(String series) {
		Token token = tokenRepository.findBySeries(series);
		// Returns null for an unknown series; otherwise a framework token is built from the stored
		// fields.
		return token == null ? null
				: new PersistentRememberMeToken(token.getUsername(), token.getSeries(), token.getTokenValue(), token.getDate());
	}

	@Override
	public void removeUserTokens(String username) {
		// Removes every token stored for the username in one call, which signs the user out on all
		// remember-me devices.
		tokenRepository.deleteByUsername(username);
	}
}
