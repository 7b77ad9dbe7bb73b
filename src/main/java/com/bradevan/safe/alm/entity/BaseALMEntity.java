/*
 * Base fields shared by ALM entities: a MongoDB id, a tenant and the Jira id. The tenant is
 * captured when the object is constructed, from the Spring Security context of the current thread,
 * through retCurrentTenant. Identity rests on jiraId alone in equals and hashCode, and getId
 * returns jiraId rather than the id field that setId writes. Gson maps the JSON name "id" to
 * jiraId and "tid" to id.
 */
package com.bradevan.safe.alm.entity;

import com.google.gson.annotations.SerializedName;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.entity.dto.UserContextDTO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.Transient;
import org.springframework.security.core.context.SecurityContextHolder;

public class BaseALMEntity {

	@Id
	protected String		mongoId;

	/**
	 * The initializer runs on every construction, so the tenant reflects whoever is authenticated
	 * on the building thread at that moment, or null if no one is.
	 */
	public String		tenant = retCurrentTenant();
	@SerializedName("id")
	protected String		jiraId;
	@SerializedName("tid")
	@Transient
	protected String		id;

	private static final Logger	LOGGER	= LoggerFactory.getLogger(BaseALMEntity.class);

	/**
	 * @return String
	 */
	public String getId() {
		// Returns jiraId, so a value given to setId is never returned here.
		return getJiraId();
	}

	/**
	 * @param id
	 *            void
	 */
	public void setId(String id) {
		this.id = id;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes jiraId only, matching equals so equal entities share a hash.
		result = prime * result + ((jiraId == null) ? 0 : jiraId.hashCode());
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// instanceof accepts subclasses, so a base entity and a subclass with the same jiraId
		// compare equal unless the subclass overrides equals.
		if (!(obj instanceof BaseALMEntity)) {
			return false;
		}
		BaseALMEntity other = (BaseALMEntity) obj;
		if (jiraId == null) {
			if (other.jiraId != null) {
				return false;
			}
		} else if (!jiraId.equals(other.jiraId)) {
			return false;
		}
		return true;
	}

	/**
	 * retrieves current tenant.
	 * 
	 * @return String return the current tenant.
	 */
	public String retCurrentTenant() {
		// Gets tenant from spring context
		if (SecurityContextHolder.getContext().getAuthentication() != null && !SecurityContextHolder.getContext().getAuthentication().getPrincipal().equals("anonymousUser")) {
			// A SecureUser principal supplies the tenant from its context map; String.valueOf
			// turns a missing "tenant" entry into the text "null", not null.
			if (SecurityContextHolder.getContext().getAuthentication().getPrincipal() instanceof SecureUser) {
				SecureUser secureUser = (SecureUser) (SecurityContextHolder.getContext().getAuthentication().getPrincipal());

				String tenant = null;
				if (secureUser.getUserContextDTO() != null) {
					tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));
				}

				return tenant;
			} else if (SecurityContextHolder.getContext().getAuthentication().getPrincipal().equals("apiUser")) {
				// The "apiUser" principal takes its tenant from the thread-local map under
				// "apiKeyTenant", which must hold a String or the cast fails.
				if (null != UserContextDTO.getFromLocalThread() && null != UserContextDTO.getFromLocalThread().get("apiKeyTenant")) {
					String tenant = (String) UserContextDTO.getFromLocalThread().get("apiKeyTenant");

					return tenant;
				}
			}
		}

		// Reached with no authentication, the anonymous user, an apiUser without a tenant, or any
		// other principal type.
		return null;
	}

	/**
	 * @return the tenant
	 */
	public String getTenant() {
		return tenant;
	}

	/**
	 * @param tenant
	 *            the tenant to set
	 */
	public void setTenant(String tenant) {
		this.tenant = tenant;
	}

	/**
	 * @return the jiraId
	 */
	public String getJiraId() {
		return jiraId;
	}

	/**
	 * @param jiraId
	 *            the jiraId to set
	 */
	public void setJiraId(String jiraId) {
		this.jiraId = jiraId;
	}

	/**
	 * @return the mongoId
	 */
	public String getMongoId() {
		return mongoId;
	}

	/**
	 * @param mongoId
	 *            the mongoId to set
	 */
	public void setMongoId(String mongoId) {
		this.mongoId = mongoId;
	}

}
