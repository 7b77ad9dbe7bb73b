/*
 * Supplies the fields every stored document shares. Spring Data fills id and the audit stamps. The
 * public tenant field is initialised by calling retCurrentTenant before any constructor body runs,
 * so each constructor, including BaseEntity(String id), starts with the current thread's tenant,
 * or null when no user is authenticated. lastUpdate collects change values per key. equals and
 * hashCode both go by id. eventType and oldSate are transient and carry save context without being
 * persisted.
 */
package com.bradevan.safe.persistence.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.springframework.data.annotation.CreatedBy;
import org.springframework.data.annotation.CreatedDate;
import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.LastModifiedBy;
import org.springframework.data.annotation.LastModifiedDate;
import org.springframework.data.annotation.Transient;
import org.springframework.security.core.context.SecurityContextHolder;

import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.entity.dto.UserContextDTO;

/**
 * Fields every stored document shares: id, tenant, archive/rowStatus flags and audit stamps.
 */
public class BaseEntity implements Serializable {

	@Id
	protected String id;

	/**
	 * Set from the security context of the thread that constructs the object.
	 */
	public String tenant = retCurrentTenant();

	/**
	 * Primitive, so it defaults to false and is never null.
	 */
	protected boolean archive;

	/**
	 * Boxed, but starts at 0 rather than null.
	 */
	protected Integer rowStatus = 0;

	/**
	 * 0 when changed in the app, otherwise the sync source (e.g. webhook).
	 */
	protected int source;

	/**
	 * When auditing is enabled, Spring Data sets createdOn and createdBy on the first save and
	 * updatedOn and updatedBy on each save.
	 */
	@CreatedDate
	protected Date createdOn;

	@CreatedBy
	protected String createdBy;

	@LastModifiedDate
	protected Date updatedOn;

	@LastModifiedBy
	protected String updatedBy;

	/**
	 * Per-key change values. The map is created lazily by putLastUpdatedValue, so it may be null,
	 * and getLastUpdatedValue and removeChange handle that case.
	 */
	protected Map<String, Object> lastUpdate;

	/**
	 * JSON text of extra attributes.
	 */
	protected String metaMap;

	/**
	 * Copy tracking: ids of the original and of the related copies when entities are duplicated.
	 */
	protected String originItemId;

	/**
	 * Copy links: duplicateOfId points to the entity this one was copied from, and duplicateToId
	 * to its copy.
	 */
	protected String duplicateOfId;

	protected String duplicateToId;

	/**
	 * "save", "update" or "delete", set by the entity interceptor; not stored.
	 */
	@Transient
	protected String eventType;

	/**
	 * The stored state before this save (or a snapshot of values), for change logging.
	 */
	@Transient
	protected Object oldSate;

	public BaseEntity() {
	}

	public BaseEntity(String id) {
		this.id = id;
	}

	/**
	 * Returns the tenant of the signed-in user, or for API-key calls the thread's "apiKeyTenant", else null.
	 */
	public String retCurrentTenant() {
		// Reads the authenticated principal. A SecureUser gives its context map's "tenant" entry,
		// the "apiUser" principal gives the thread-local apiKeyTenant, and no authentication,
		// "anonymousUser" or any other principal gives null.
		if (SecurityContextHolder.getContext().getAuthentication() != null
				&& !SecurityContextHolder.getContext().getAuthentication().getPrincipal().equals("anonymousUser")) {
			Object principal = SecurityContextHolder.getContext().getAuthentication().getPrincipal();
			if (principal instanceof SecureUser) {
				SecureUser secureUser = (SecureUser) principal;
				String tenant = null;
				if (secureUser.getUserContextDTO() != null) {
					// String.valueOf turns a missing tenant entry into the text "null", not a null
					// reference. A SecureUser without a user context returns a real null.
					tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));
				}
				return tenant;
			} else if (principal.equals("apiUser")) {
				// Used only for the apiUser principal. A missing thread-local map or apiKeyTenant
				// entry falls through to null.
				if (null != UserContextDTO.getFromLocalThread() && null != UserContextDTO.getFromLocalThread().get("apiKeyTenant")) {
					return (String) UserContextDTO.getFromLocalThread().get("apiKeyTenant");
				}
			}
		}
		return null;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTenant() {
		return tenant;
	}

	public void setTenant(String tenant) {
		this.tenant = tenant;
	}

	public boolean isArchive() {
		return archive;
	}

	public void setArchive(boolean archive) {
		this.archive = archive;
	}

	public Integer getRowStatus() {
		return rowStatus;
	}

	public void setRowStatus(Integer rowStatus) {
		this.rowStatus = rowStatus;
	}

	public int getSource() {
		return source;
	}

	public void setSource(int source) {
		this.source = source;
	}

	public Date getCreatedOn() {
		return createdOn;
	}

	public void setCreatedOn(Date createdOn) {
		this.createdOn = createdOn;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	public Date getUpdatedOn() {
		return updatedOn;
	}

	public void setUpdatedOn(Date updatedOn) {
		this.updatedOn = updatedOn;
	}

	public String getUpdatedBy() {
		return updatedBy;
	}

	public void setUpdatedBy(String updatedBy) {
		this.updatedBy = updatedBy;
	}

	public Map<String, Object> getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(Map<String, Object> lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	/**
	 * Records a value in lastUpdate, creating the map when needed.
	 */
	public void putLastUpdatedValue(String key, Object value) {
		// Creates the map on first use so callers never need to initialise it.
		if (lastUpdate == null) {
			lastUpdate = new HashMap<>();
		}
		lastUpdate.put(key, value);
	}

	public Object getLastUpdatedValue(String key) {
		return lastUpdate != null ? lastUpdate.get(key) : null;
	}

	/**
	 * Drops the lastUpdate entry of key; with a value given, only when it holds that value.
	 */
	public void removeChange(String key, Object value) {
		// With no map, nothing was recorded, so there is nothing to remove.
		if (lastUpdate == null) {
			return;
		}
		// A null value removes the key unconditionally; otherwise Map.remove(key, value) is used.
		// For example, with {status=DONE}, removeChange("status", "OPEN") keeps the entry and
		// removeChange("status", "DONE") drops it.
		if (value == null) {
			lastUpdate.remove(key);
		} else {
			lastUpdate.remove(key, value);
		}
	}

	public String getMetaMap() {
		return metaMap;
	}

	public void setMetaMap(String metaMap) {
		this.metaMap = metaMap;
	}

	public String getOriginItemId() {
		return originItemId;
	}

	public void setOriginItemId(String originItemId) {
		this.originItemId = originItemId;
	}

	public String getDuplicateOfId() {
		return duplicateOfId;
	}

	public void setDuplicateOfId(String duplicateOfId) {
		this.duplicateOfId = duplicateOfId;
	}

	public String getDuplicateToId() {
		return duplicateToId;
	}

	public void setDuplicateToId(String duplicateToId) {
		this.duplicateToId = duplicateToId;
	}

	public String getEventType() {
		return eventType;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	public Object getOldSate() {
		return oldSate;
	}

	public void setOldSate(Object oldSate) {
		this.oldSate = oldSate;
	}

	/**
	 * Entities are equal when they have the same id; one without an id equals only itself.
	 */
	@Override
	public int hashCode() {
		// Matches equals: the same id gives the same hash, and an object without an id hashes by
		// identity. Assigning an id changes the hash, so give entities their ids before putting
		// them in hash-based collections.
		return id != null ? id.hashCode() : System.identityHashCode(this);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Only instanceof BaseEntity and the id are compared, so two entities of different
		// subclasses with the same id are equal. An object without an id equals only itself.
		if (!(obj instanceof BaseEntity) || id == null) {
			return false;
		}
		return id.equals(((BaseEntity) obj).getId());
	}

}
