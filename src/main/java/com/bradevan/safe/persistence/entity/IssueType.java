/*
 * Stores an issue type as a serializable document keyed by a String id. It holds a title, a
 * background and text color, a time-derived sequence, archive and bucket/default/above flags, and
 * the Jira, TFS and generic ALM type mappings linked to it. The tenant is not passed in by most
 * constructors. Instead it is read from the Spring Security context of the thread that creates the
 * object, so where an instance is built decides which tenant it gets.
 */
package com.bradevan.safe.persistence.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.mongodb.BasicDBObject;
import com.bradevan.safe.annotations.GenerateFieldlog;
import com.bradevan.safe.annotations.PushField;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.entity.dto.UserContextDTO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.security.core.context.SecurityContextHolder;

public class IssueType implements Serializable {

	private static final long serialVersionUID = -7463455653944325796L;
		
	@PushField
	@Id
	@GenerateFieldlog
	private String id;

	/**
	 * Field initializers run before any constructor body, so every constructor, including the
	 * BasicDBObject one, first asks the current security context for the tenant. The result is
	 * null when no tenant can be found.
	 */
	@JsonIgnore
	private String tenant = retCurrentTenant();
	
	private boolean archive;	
	
	@PushField
	private String title;
	
	@PushField
	private String color;
	
	@PushField
	private String almAccountId;
	
	@PushField
	private List<String> jiraTypes;

	@PushField
	private List<String> tfsTypes;
	
	@PushField
	private String tfsProcessId;
	
	@PushField
	private List<Map<String, String>> almTypes;
	
	/**
	 * isBucket, isDefault and colorUpdated start as FALSE, but isAbove has no default and stays
	 * null unless a constructor or setter fills it.
	 */
	@PushField
	private Boolean isBucket = Boolean.FALSE;

	@PushField
	private Boolean isDefault = Boolean.FALSE;

	@PushField
	private Boolean isAbove;
	
	@PushField
	private Boolean colorUpdated = Boolean.FALSE;

	

	public Boolean getColorUpdated() {
		return colorUpdated;
	}

	public void setColorUpdated(Boolean colorUpdated) {
		this.colorUpdated = colorUpdated;
	}

	@PushField
	private String textColor = "#000000";
	
	/**
	 * nanoTime is divided as a long before boxing, so the fraction is dropped. Example:
	 * 1,234,567,890 / 100000 gives 12345, so the sequence is 12345.0. Instances created within the
	 * same 100-microsecond step get equal values, and values from different JVM runs don't compare
	 * in a meaningful way.
	 */
	private Double sequence = new Double(System.nanoTime() / 100000);

	public IssueType() {
	}
	
	/**
	 * This constructor and the plain, three- and four-argument ones leave jiraTypes, tfsTypes and
	 * almTypes null. Only the five-argument constructor creates empty lists.
	 */
	public IssueType(String id, String title) {
		this.setId(id);
		this.title = title;
	}
	
	/**
	 * _id must be an ObjectId and sequence a Double, or the casts throw ClassCastException. Keys
	 * not read here, such as the type lists, keep their defaults, and the tenant comes from the
	 * security context rather than the document.
	 */
	public IssueType(BasicDBObject basicDBObject) {
		ObjectId id = (ObjectId)basicDBObject.get("_id");
		this.id = id.toString();
		this.title = (String) basicDBObject.get("title");
		this.color = (String) basicDBObject.get("color");
		this.colorUpdated = (Boolean) basicDBObject.get("colorUpdated");
		// archive is unboxed into a primitive, so the document must contain a Boolean under that
		// key.
		this.archive =  (Boolean) basicDBObject.get("archive");
		this.textColor = (String) basicDBObject.get("textColor");
		this.sequence =  (Double) basicDBObject.get("sequence");
	}

	public IssueType(String id, String title, String color) {
		this.setId(id);
		this.title = title;
		this.color = color;
	}
	
	/**
	 * The explicit tenant replaces the value the field initializer already took from the security
	 * context.
	 */
	public IssueType(String id, String title, String color,String tenant) {
		this.setId(id);
		this.title = title;
		this.color = color;
		this.tenant = tenant;
	}
	
	
	public IssueType(String id, String title, Boolean isBucket, Boolean isDefault, Boolean isAbove) {
		this.setId(id);
		this.title = title;
		this.isBucket = isBucket;
		this.isDefault = isDefault;
		this.isAbove = isAbove;
		this.jiraTypes = new ArrayList<>();
		this.tfsTypes  = new ArrayList<>();
		this.almTypes =  new ArrayList<>();
		// This overwrites the sequence the field initializer set moments earlier with a new
		// nanoTime reading.
		this.sequence =  new Double(System.nanoTime() / 100000);
	}

	public String getTitle() {
		return title;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}
	
	public Double getSequence() {
		return sequence;
	}

	public void setSequence(Double sequence) {
		this.sequence = sequence;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Returns a tenant for two kinds of principal. A SecureUser yields the tenant entry of its
	 * user context map. The apiUser principal yields the apiKeyTenant value from UserContextDTO's
	 * thread-local map. Every other case returns null.
	 */
	public String retCurrentTenant() {

		// No authentication, or the anonymousUser principal, skips both branches and ends at
		// return null.
		if (null != SecurityContextHolder.getContext().getAuthentication() &&
				!SecurityContextHolder.getContext().getAuthentication().getPrincipal().equals("anonymousUser")) {
			if (SecurityContextHolder.getContext().getAuthentication().getPrincipal() instanceof SecureUser) {
				SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
				String tenant = null;
				if (null != secureUser.getUserContextDTO()) {
					// String.valueOf turns an absent tenant entry into the text "null" rather than
					// null. If the SecureUser has no context DTO, tenant stays null.
					tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));
				}
				return tenant;
			} else if (SecurityContextHolder.getContext().getAuthentication().getPrincipal().equals("apiUser") && 
					null != UserContextDTO.getFromLocalThread() && null != UserContextDTO.getFromLocalThread().get("apiKeyTenant")) {
				// This is reached only when the principal equals the string apiUser and the
				// thread-local map exists and holds apiKeyTenant.
				return (String) UserContextDTO.getFromLocalThread().get("apiKeyTenant");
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

	public String getTextColor() {
		return textColor;
	}

	public void setTextColor(String textColor) {
		this.textColor = textColor;
	}
	
	public List<String> getJiraTypes() {
		return jiraTypes;
	}

	public void setJiraTypes(List<String> jiraTypes) {
		this.jiraTypes = jiraTypes;
	}

	

	public List<String> getTfsTypes() {
		return tfsTypes;
	}

	public void setTfsTypes(List<String> tfsTypes) {
		this.tfsTypes = tfsTypes;
	}

	public String getTfsProcessId() {
		return tfsProcessId;
	}

	public void setTfsProcessId(String tfsProcessId) {
		this.tfsProcessId = tfsProcessId;
	}

	public List<Map<String, String>> getAlmTypes() {
		return almTypes;
	}

	public void setAlmTypes(List<Map<String, String>> almTypes) {
		this.almTypes = almTypes;
	}

	public String getAlmAccountId() {
		return almAccountId;
	}

	public void setAlmAccountId(String almAccountId) {
		this.almAccountId = almAccountId;
	}
	
	public Boolean getIsBucket() {
		return isBucket;
	}

	public void setIsBucket(Boolean isBucket) {
		this.isBucket = isBucket;
	}

	public Boolean getIsDefault() {
		return isDefault;
	}

	public void setIsDefault(Boolean isDefault) {
		this.isDefault = isDefault;
	}

	public Boolean getIsAbove() {
		return isAbove;
	}

	public void setIsAbove(Boolean isAbove) {
		this.isAbove = isAbove;
	}
	
}
