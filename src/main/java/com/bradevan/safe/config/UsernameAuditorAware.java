/*
 * Gives Spring Data auditing the auditor name, read from the calling thread's security context on
 * every call.
 */
package com.bradevan.safe.config;

import org.springframework.data.domain.AuditorAware;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/** The name of the signed-in user, or null when nobody is signed in. */
public class UsernameAuditorAware implements AuditorAware<String> {

	@Override
	public String getCurrentAuditor() {
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		// A token that reports itself unauthenticated counts the same as no token.
		if (authentication == null || !authentication.isAuthenticated()) {
			return null;
		}
		return authentication.getName();
	}
}
