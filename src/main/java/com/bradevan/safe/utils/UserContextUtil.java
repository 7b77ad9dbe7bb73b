/*
 * Static helpers that read the Spring Security principal as a SecureUser, create random UUID
 * strings, and copy trial settings onto the principal's current company.
 */
package com.bradevan.safe.utils;

import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.dto.SecureUser;

import java.util.UUID;

import org.springframework.security.core.context.SecurityContextHolder;

public class UserContextUtil {

	public static SecureUser getUserContext() {
		// Returns null when there is no authentication, when the principal is the anonymous
		// marker, or when the principal is not a SecureUser.
		if ((SecurityContextHolder.getContext().getAuthentication() != null) && (!SecurityContextHolder.getContext().getAuthentication().getPrincipal().equals("anonymousUser"))
				&& (SecurityContextHolder.getContext().getAuthentication().getPrincipal() instanceof SecureUser)) {
			return (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		} else
			return null;
	}

	public static String getUUId() {
		UUID uuid = UUID.randomUUID();
		return uuid.toString();
	}

	public static void updateCompanyContext(Company sourceCompany) {
		// The principal is dereferenced directly, so this must run inside an authenticated
		// SecureUser context.
		Company contextCompany = getUserContext().getCurrentCompany();
		contextCompany.setEnableArt(sourceCompany.isEnableArt());
		contextCompany.setArtExpiryDate(sourceCompany.getArtExpiryDate());
		contextCompany.setArtTrialStarted(sourceCompany.isArtTrialStarted());
	}
}
