/*
 * Holds one user's membership in a company: a reference to the company, role and state flags, a
 * last-login time and a per-package usage map. The flags start with fixed defaults on each new
 * instance. They are read and written through plain getters and setters, with no checks between
 * them.
 */
package com.bradevan.safe.persistence.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.DBRef;

public class UserCompany implements Serializable{

	@DBRef
	private Company company;
	
	/**
	 * The flags are Boolean objects, so a setter may store null and the getter then returns null;
	 * callers that unbox the value must check for it. Only isActive starts true.
	 */
	private Boolean isActive = true;
	
	private Boolean isOwner = false;

	private Boolean isAdmin = false;
	
	private Boolean isGuest = false;

	private Boolean isArchive = false;
	
	private Boolean isCompanyFounder  = false;
	
	private Boolean isPaymentResponsible = false;

	private Boolean syncDefaultData = false;

	private Date lastLogin;

	@Transient
	private Map<String, Long> packageUsageDetails;
	
	public UserCompany() {
		
	}
	
	/**
	 * Leaves every flag at its field default, so a new membership is active and all role flags are
	 * false.
	 */
	public UserCompany(Company company) {
		this.company = company;
	}

	/**
	 * @return the company
	 */
	public Company getCompany() {
		return company;
	}

	/**
	 * @param company the company to set
	 */
	public void setCompany(Company company) {
		this.company = company;
	}
	

	/**
	 * @return the isActive
	 */
	public Boolean getIsActive() {
		return isActive;
	}


	/**
	 * @param isActive the isActive to set
	 */
	public void setIsActive(Boolean isActive) {
		this.isActive = isActive;
	}


	/**
	 * @return the isOwner
	 */
	public Boolean getIsOwner() {
		return isOwner;
	}

	/**
	 * @param isOwner the isOwner to set
	 */
	public void setIsOwner(Boolean isOwner) {
		this.isOwner = isOwner;
	}

	/**
	 * @return the isAdmin
	 */
	public Boolean getIsAdmin() {
		return isAdmin;
	}

	/**
	 * @param isAdmin the isAdmin to set
	 */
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

	/**
	 * @return the isArchive
	 */
	public Boolean getIsArchive() {
		return isArchive;
	}

	/**
	 * @param isArchive the isArchive to set
	 */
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
}
