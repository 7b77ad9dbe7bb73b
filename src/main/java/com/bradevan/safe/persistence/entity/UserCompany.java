/*
 * One user's standing in one company: a reference to the Company, role and state flags, the last
 * login, AI token allocation and use, and payment identifiers. It is Serializable and has no id of
 * its own. A new instance starts active with every other flag false and both token counts at zero.
 * packageUsageDetails is not persisted.
 */
package com.bradevan.safe.persistence.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.DBRef;

public class UserCompany implements Serializable {

	/**
	 * A non-lazy reference, so Spring Data loads the Company together with this object.
	 */
	@DBRef
	private Company company;
	
	/**
	 * The flags are boxed Booleans with defaults, but their setters accept null, so readers must
	 * allow for null as well as true and false.
	 */
	private Boolean isActive = Boolean.TRUE;
	
	private Boolean isOwner = Boolean.FALSE;
	
	private Boolean isAdmin = Boolean.FALSE;
	
	private Boolean isGuest = Boolean.FALSE;
	
	private Boolean isArchive = Boolean.FALSE;
	
	private Boolean isCompanyFounder = Boolean.FALSE;
	
	private Boolean isPaymentResponsible = Boolean.FALSE;
	
	private Boolean syncDefaultData = Boolean.FALSE;
	
	
	/**
	 * Last login of this User to this company.
	 */
	private Date lastLogin;
	
	/**
	 * Not persisted, so it is null after loading until code sets it.
	 */
	@Transient
	private Map<String, Long> packageUsageDetails;

	/**
	 * AI tokens allocated to this user.
	 */
	private long aiTokensAllocated = 0L;

	/**
	 * AI tokens consumed by this user.
	 */
	private long aiTokensUsed = 0L;

	/**
	 * Timestamp of the last AI token usage activity.
	 */
	private Date lastAiTokenActivity;

	/**
	 * Stripe customer ID.
	 */
	private String stripeCustomerId;

	/**
	 * Stripe default payment method ID.
	 */
	private String defaultPaymentMethodId;

	/**
	 * AI token billing information.
	 */
	private Map<String, Object> aiTokensBillingInfo;

	/**
	 * Leaves company null until setCompany is called.
	 */
	public UserCompany() {
		super();
	}

	public UserCompany(Company company) {
		super();
		this.company = company;
	}
	
	public Company getCompany() {
		return company;
	}

	public void setCompany(Company company) {
		this.company = company;
	}

	public Boolean getIsActive() {
		return isActive;
	}

	public void setIsActive(Boolean isActive) {
		this.isActive = isActive;
	}

	public Boolean getIsOwner() {
		return isOwner;
	}

	public void setIsOwner(Boolean isOwner) {
		this.isOwner = isOwner;
	}

	public Boolean getIsAdmin() {
		return isAdmin;
	}

	public void setIsAdmin(Boolean isAdmin) {
		this.isAdmin = isAdmin;
	}

	public Boolean getIsPaymentResponsible() {
		return isPaymentResponsible;
	}

	public void setIsPaymentResponsible(Boolean isPaymentResponsible) {
		this.isPaymentResponsible = isPaymentResponsible;
	}

	public Boolean getIsCompanyFounder() {
		return isCompanyFounder;
	}

	public void setIsCompanyFounder(Boolean isCompanyFounder) {
		this.isCompanyFounder = isCompanyFounder;
	}

	public Boolean getIsArchive() {
		return isArchive;
	}

	public void setIsArchive(Boolean isArchive) {
		this.isArchive = isArchive;
	}

	public Boolean getSyncDefaultData() {
		return syncDefaultData;
	}

	public void setSyncDefaultData(Boolean syncDefaultData) {
		this.syncDefaultData = syncDefaultData;
	}

	public Date getLastLogin() {
		return lastLogin;
	}

	public void setLastLogin(Date lastLogin) {
		this.lastLogin = lastLogin;
	}

	public Boolean getIsGuest() {
		return isGuest;
	}

	public void setIsGuest(Boolean isGuest) {
		this.isGuest = isGuest;
	}

	public Map<String, Long> getPackageUsageDetails() {
		return packageUsageDetails;
	}

	public void setPackageUsageDetails(Map<String, Long> packageUsageDetails) {
		this.packageUsageDetails = packageUsageDetails;
	}

	/**
	 * A primitive long, so it reads 0 when never set.
	 */
	public long getAiTokensAllocated() {
		return aiTokensAllocated;
	}

	public void setAiTokensAllocated(long aiTokensAllocated) {
		this.aiTokensAllocated = aiTokensAllocated;
	}

	public long getAiTokensUsed() {
		return aiTokensUsed;
	}

	/**
	 * Set independently of the allocation; nothing here keeps the used count at or below the
	 * allocated count.
	 */
	public void setAiTokensUsed(long aiTokensUsed) {
		this.aiTokensUsed = aiTokensUsed;
	}

	public Date getLastAiTokenActivity() {
		return lastAiTokenActivity;
	}

	public void setLastAiTokenActivity(Date lastAiTokenActivity) {
		this.lastAiTokenActivity = lastAiTokenActivity;
	}

	public String getStripeCustomerId() {
		return stripeCustomerId;
	}

	public void setStripeCustomerId(String stripeCustomerId) {
		this.stripeCustomerId = stripeCustomerId;
	}

	public String getDefaultPaymentMethodId() {
		return defaultPaymentMethodId;
	}

	public void setDefaultPaymentMethodId(String defaultPaymentMethodId) {
		this.defaultPaymentMethodId = defaultPaymentMethodId;
	}

	/**
	 * Returns the stored map itself, so changes through it alter this object's billing info.
	 */
	public Map<String, Object> getAiTokensBillingInfo() {
		return aiTokensBillingInfo;
	}

	public void setAiTokensBillingInfo(Map<String, Object> aiTokensBillingInfo) {
		this.aiTokensBillingInfo = aiTokensBillingInfo;
	}

}
