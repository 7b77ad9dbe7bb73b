/*
 * Finds the tenant id for the current call, preferring the tenant entry in the signed-in user's
 * context map and falling back to apiKeyTenant in the thread-local map. A value is returned only
 * if it passes PropertyValidator.isValid; otherwise, or on any exception (logged at warn level),
 * the result is null.
 */
package com.bradevan.safe.utils;

import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.entity.dto.UserContextDTO;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TenantContextUtil {

	private static final Logger LOGGER = LoggerFactory.getLogger(TenantContextUtil.class);

	private TenantContextUtil() {
	}

	public static String resolveCurrentTenant() {
		try {
			SecureUser secureUser = UserContextUtil.getUserContext();
			if (secureUser != null && secureUser.getUserContextDTO() != null) {
				// A null context map throws here and lands in the catch, so the thread-local
				// fallback is not tried.
				Object tenantValue = secureUser.getUserContextDTO().getContextMap().get("tenant");
				if (tenantValue != null && PropertyValidator.isValid(String.valueOf(tenantValue))) {
					return String.valueOf(tenantValue);
				}
			}

			Map<Object, Object> localThreadMap = UserContextDTO.getFromLocalThread();
			if (!PropertyValidator.isValid(localThreadMap)) {
				return null;
			}
			Object apiTenantValue = localThreadMap.get("apiKeyTenant");
			if (apiTenantValue == null || !PropertyValidator.isValid(String.valueOf(apiTenantValue))) {
				return null;
			}
			return String.valueOf(apiTenantValue);
		} catch (Exception e) {
			LOGGER.warn("Tenant resolution failed: {}", StringUtils.getTraceString(e));
			return null;
		}
	}
}
