/*
 * Holds one payment record as a Spring Data MongoDB entity. It carries the charged amount and plan
 * price as whole-number longs, a percentage and code for tax, billing contact fields, plan size
 * values, an end date, and an error flag with a message. Every member is a plain field behind a
 * getter and setter with no checks, so any consistency between fields is left to callers.
 * Primitive fields start at 0 or false, while the boxed Long fields and all strings and dates stay
 * null until set.
 */
package com.bradevan.safe.persistence.entity;

import java.util.Date;

import org.springframework.data.mongodb.core.mapping.DBRef;

public class PaymentTransactions extends BaseEntity{
	@DBRef
	private Company company;
	private long chargedAmount; 
	
	/**
	 * A float, unlike the long amounts, so a fractional percentage keeps its decimals.
	 */
	private float vatPct;
    private long planPrice;
    /**
     * Boxed, so null means never set, which a primitive long could not tell apart from 0;
     * usersCount and tokens work the same way.
     */
    private Long duration;
    private Long usersCount;
    private Long tokens;
    private String vatCode;
	private String error;
	private String billingCompanyName;
	private String email;
	private String address;
	private String country;
	private String vatNo;
	private String packageType;
	
	private Date endDate;
	
	/**
	 * Read and written through getIsError and setIsError, and independent of the error message
	 * string, so setting one never changes the other.
	 */
	private boolean isError;
	
	/**
	 * Each new instance starts with "old" until setFormat replaces it.
	 */
	private String format = "old";

	private String generatedId;
	
	public boolean getIsError() {
		return isError;
	}
	public void setIsError(boolean error) {
		isError = error;
	}
	public Company getCompany() {
		return company;
	}
	public void setCompany(Company company) {
		this.company = company;
	}
	public long getChargedAmount() {
		return chargedAmount;
	}
	public void setChargedAmount(long chargedAmount) {
		this.chargedAmount = chargedAmount;
	}
	public float getVatPct() {
		return vatPct;
	}
	public void setVatPct(float vatPct) {
		this.vatPct = vatPct;
	}
	public long getPlanPrice() {
		return planPrice;
	}
	public void setPlanPrice(long planPrice) {
		this.planPrice = planPrice;
	}
	public Long getDuration() {
		return duration;
	}
	public void setDuration(Long duration) {
		this.duration = duration;
	}
	public Long getUsersCount() {
		return usersCount;
	}
	public void setUsersCount(Long usersCount) {
		this.usersCount = usersCount;
	}
	public Long getTokens() {
		return tokens;
	}
	public void setTokens(Long tokens) {
		this.tokens = tokens;
	}
	public String getVatCode() {
		return vatCode;
	}
	public void setVatCode(String vatCode) {
		this.vatCode = vatCode;
	}
	public String getError() {
		return error;
	}
	public void setError(String error) {
		this.error = error;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getBillingCompanyName() {
		return billingCompanyName;
	}
	public void setBillingCompanyName(String billingCompanyName) {
		this.billingCompanyName = billingCompanyName;
	}
	public String getCountry() {
		return country;
	}
	public void setCountry(String country) {
		this.country = country;
	}
	public String getVatNo() {
		return vatNo;
	}
	public void setVatNo(String vatNo) {
		this.vatNo = vatNo;
	}
	public String getPackageType() {
		return packageType;
	}
	public void setPackageType(String packageType) {
		this.packageType = packageType;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public Date getEndDate() {
		return endDate;
	}
	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}
	public String getFormat() {
		return format;
	}
	public void setFormat(String format) {
		this.format = format;
	}
	

	public String getGeneratedId() {
		return generatedId;
	}

	public void setGeneratedId(String generatedId) {
		this.generatedId = generatedId;
	}
}
