package com.bradevan.safe.persistence.entity;

import org.springframework.data.annotation.Transient;

/**
 * PiSite Entity
 * 
 * 
 */
public class PiSite extends BaseEntity {

	private String piJourneyId;
	private String scrumOfScrumsId;
	private String countryCode;
	private String country;
	private String province;
	private String city;
	private String timeZone;
	/**
	 * Primitive ints, so an unset offset reads 0 rather than null.
	 */
	private int rawOffset;
	private int dstSavings;
	private Boolean defaultTime;

	/**
	 * Not persisted: useDst and deleted go back to false every time a site is loaded.
	 */
	@Transient
	private Boolean useDst = Boolean.FALSE;

	/**
	 * The integer division happens before the Double is made, so the value is whole: a nanoTime of
	 * 1,234,567,890 gives 12345.0. Sites created within the same 0.1 ms get the same sequence.
	 * nanoTime has an arbitrary origin in each JVM, so values from different runs don't order by
	 * creation time.
	 */
	private Double sequence = new Double(System.nanoTime() / 100000);
	private Boolean isDefault = Boolean.FALSE;
	@Transient
	private boolean deleted;

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	/**
	 * @return the piJourneyId
	 */
	public String getPiJourneyId() {
		return piJourneyId;
	}

	/**
	 * @param piJourneyId
	 *            the piJourneyId to set
	 */
	public void setPiJourneyId(String piJourneyId) {
		this.piJourneyId = piJourneyId;
	}

	/**
	 * @return the rawOffset
	 */
	public int getRawOffset() {
		return rawOffset;
	}

	/**
	 * @param rawOffset
	 *            the rawOffset to set
	 */
	public void setRawOffset(int rawOffset) {
		this.rawOffset = rawOffset;
	}

	/**
	 * @return the dstSavings
	 */
	public int getDstSavings() {
		return dstSavings;
	}

	/**
	 * @param dstSavings
	 *            the dstSavings to set
	 */
	public void setDstSavings(int dstSavings) {
		this.dstSavings = dstSavings;
	}

	/**
	 * @return the sequence
	 */
	public Double getSequence() {
		return sequence;
	}

	/**
	 * @param sequence
	 *            the sequence to set
	 */
	public void setSequence(Double sequence) {
		this.sequence = sequence;
	}

	/**
	 * @return the isDefault
	 */
	public Boolean getIsDefault() {
		return isDefault;
	}

	/**
	 * @param isDefault
	 *            the isDefault to set
	 */
	public void setIsDefault(Boolean isDefault) {
		this.isDefault = isDefault;
	}

	/**
	 * @return the countryCode
	 */
	public String getCountryCode() {
		return countryCode;
	}

	/**
	 * @param countryCode
	 *            the countryCode to set
	 */
	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	/**
	 * @return the useDst
	 */
	public Boolean getUseDst() {
		return useDst;
	}

	/**
	 * @param useDst
	 *            the useDst to set
	 */
	public void setUseDst(Boolean useDst) {
		this.useDst = useDst;
	}

	/**
	 * @return the scrumOfScrumsId
	 */
	public String getScrumOfScrumsId() {
		return scrumOfScrumsId;
	}

	/**
	 * @param scrumOfScrumsId
	 *            the scrumOfScrumsId to set
	 */
	public void setScrumOfScrumsId(String scrumOfScrumsId) {
		this.scrumOfScrumsId = scrumOfScrumsId;
	}

	public boolean getDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	/**
	 * @return the defaultTime
	 */
	public Boolean getDefaultTime() {
		return defaultTime;
	}

	/**
	 * @param defaultTime
	 *            the defaultTime to set
	 */
	public void setDefaultTime(Boolean defaultTime) {
		this.defaultTime = defaultTime;
	}

}
