/*
 * Persisted tenant record holding identity (name, URL and prefix), branding, licence limits,
 * billing figures and feature package settings. Most members are plain accessors, but several
 * getters derive their value instead of returning their field. The manual payment flag comes from
 * whether payment details exist, the two timestamps come from dates converted to epoch seconds,
 * and the premium flag comes from the payment package switches. checkFlagOnORG reads
 * per-organisation flags from the same package config and treats anything not explicitly false as
 * enabled.
 */
package com.bradevan.safe.persistence.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.bradevan.safe.utils.PropertyValidator;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.springframework.data.annotation.Transient;

public class Company extends BaseEntity{
    private String name;
    private boolean riskEnabled;
    private String urlPrefix;
    private String url;
    private Customize customization;
    private Date expiryDate;
    private Date nextPaymentDate;
    private long userCount;
    private long duration;
    private boolean guestEnabled;
    private long guestUserCount=0;
    private long planPrice;
    private long totalPrice;
    private float vatPct;
    private boolean retry;
    private boolean enableArt = false;

    /**
     * New instances use the "old" payment format until a setter or a mapped value replaces it.
     */
    private String paymentFormat = "old";
    private List<String> itemTypes;

    public List<String> getItemTypes() {
        return itemTypes;
    }

    public void setItemTypes(List<String> itemTypes) {
        this.itemTypes = itemTypes;
    }


    /**
     * Jackson leaves this property out of JSON output and ignores it on input. It is still a
     * persisted field, because it carries no Transient mark.
     */
    @JsonIgnore
    private String paymentKey;
    /**
     * setManualPayment writes this field, but getManualPayment never reads it and computes its
     * answer from paymentDetails instead.
     */
    private Boolean manualPayment;

    /**
     * Returns true exactly when PropertyValidator rejects paymentDetails, so a company without
     * valid payment details counts as manual payment. The result is never null.
     */
    public Boolean getManualPayment() {
        if (PropertyValidator.isValid(getPaymentDetails()))
            return false;
        return true;
    }

    /**
     * Converts nextPaymentDate to whole epoch seconds by integer division, which drops the
     * milliseconds: a date at 1700000000750 ms gives 1700000000. Returns null when no date is set
     * and never consults the paymentDateTimeStamp field.
     */
    public Long getPaymentDateTimeStamp() {
        if(getNextPaymentDate() != null)
        return getNextPaymentDate().getTime() /  1000;
        return null;
    }

    /**
     * Spring Data does not persist this field, and getSignedUpTimeStamp derives its value from
     * createdOn instead of reading it.
     */
    @Transient
    private Long signedUpTimeStamp;
    /**
     * This field is not persisted either. Its true default is not what callers see, because
     * getIsPremium computes the answer from paymentPackageConfig.
     */
    @Transient
    private Boolean isPremium = true;

    private Boolean prompForProfile=true;

    private Long paymentDateTimeStamp;
    private String signupSource;
    private PaymentPackageConfig paymentPackageConfig;
    private SecurityPolicy securityPolicy;

    /**
     * Only the name is stored here: the tenant argument is not kept by this class, and no id is
     * passed to BaseEntity.
     */
    public Company(String tenant, String name) {
        this.name = name;
    }

    public Company() {
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    private HashMap<String,String> info;

    /**
     * Hands the id to BaseEntity, while name and every other field keep their defaults.
     */
    public Company(String id) {
        super(id);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrlPrefix() {
        return urlPrefix;
    }

    public void setUrlPrefix(String urlPrefix) {
        this.urlPrefix = urlPrefix;
    }

    public Customize getCustomization() {
        return customization;
    }

    public void setCustomization(Customize customization) {
        this.customization = customization;
    }


    public HashMap<String, String> getInfo() {
        return info;
    }

    public void setInfo(HashMap<String, String> info) {
        this.info = info;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(Date expiryDate) {
        this.expiryDate = expiryDate;
    }


    public long getUserCount() {
        return userCount;
    }

    public void setUserCount(long userCount) {
        this.userCount = userCount;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getPaymentKey() {
        return paymentKey;
    }

    public void setPaymentKey(String paymentKey) {
        this.paymentKey = paymentKey;
    }

    /**
     * Applies the same seconds conversion as getPaymentDateTimeStamp to the createdOn date
     * inherited from BaseEntity, and returns null until that date is set.
     */
    public Long getSignedUpTimeStamp() {
        if(getCreatedOn()!=null )
            return getCreatedOn().getTime() / 1000;
        return null;
    }

    public void setSignedUpTimeStamp(Long signedUpTimeStamp) {
        this.signedUpTimeStamp = signedUpTimeStamp;
    }

    public Date getNextPaymentDate() {
        return nextPaymentDate;
    }

    public void setNextPaymentDate(Date nextPaymentDate) {
        this.nextPaymentDate = nextPaymentDate;
    }

    private PaymentDetails paymentDetails;

    public PaymentDetails getPaymentDetails() {
        return paymentDetails;
    }

    public void setPaymentDetails(PaymentDetails paymentDetails) {
        this.paymentDetails = paymentDetails;
    }

    public long getPlanPrice() {
        return planPrice;
    }

    public void setPlanPrice(long planPrice) {
        this.planPrice = planPrice;
    }

    public long getTotalPrice() {
        return totalPrice;
    }

    public void setTotalPrice(long totalPrice) {
        this.totalPrice = totalPrice;
    }

    public float getVatPct() {
        return vatPct;
    }

    public void setVatPct(float vatPct) {
        this.vatPct = vatPct;
    }

    public boolean isRetry() {
        return retry;
    }

    public void setRetry(boolean retry) {
        this.retry = retry;
    }

    public boolean isRiskEnabled() {
        return riskEnabled;
    }

    public void setRiskEnabled(boolean riskEnabled) {
        this.riskEnabled = riskEnabled;
    }

    public void setManualPayment(Boolean manualPayment) {
        this.manualPayment = manualPayment;
    }

    public void setPaymentDateTimeStamp(Long paymentDateTimeStamp) {
        this.paymentDateTimeStamp = paymentDateTimeStamp;
    }

    public String getSignupSource() {
        return signupSource;
    }

    public void setSignupSource(String signupSource) {
        this.signupSource = signupSource;
    }

    public PaymentPackageConfig getPaymentPackageConfig() {
        return paymentPackageConfig;
    }

    public void setPaymentPackageConfig(PaymentPackageConfig paymentPackageConfig) {
        this.paymentPackageConfig = paymentPackageConfig;
    }

    public SecurityPolicy getSecurityPolicy() {
        return securityPolicy;
    }

    public void setSecurityPolicy(SecurityPolicy securityPolicy) {
        this.securityPolicy = securityPolicy;
    }

    public Boolean getPrompForProfile() {
        return prompForProfile;
    }

    public void setPrompForProfile(Boolean prompForProfile) {
        this.prompForProfile = prompForProfile;
    }

    /**
     * A company is premium when its package config is valid and at least one of SAML, LiveChat,
     * oAuth, Security or SolutionBoard both passes PropertyValidator and equals true. equals(true)
     * boxes the literal, so a false switch never qualifies. For example, LiveChat true alone gives
     * true, while all five false, or no config at all, gives false. The isPremium field plays no
     * part.
     */
    public Boolean getIsPremium() {
        if(PropertyValidator.isValid(getPaymentPackageConfig())) {
            if ((PropertyValidator.isValid(getPaymentPackageConfig().getSAML()) && getPaymentPackageConfig().getSAML().equals(true)) ||
                    (PropertyValidator.isValid(getPaymentPackageConfig().getLiveChat()) && getPaymentPackageConfig().getLiveChat().equals(true)) ||
                    (PropertyValidator.isValid(getPaymentPackageConfig().getoAuth()) && getPaymentPackageConfig().getoAuth().equals(true)) ||
                    (PropertyValidator.isValid(getPaymentPackageConfig().getSecurity()) && getPaymentPackageConfig().getSecurity().equals(true)) ||
                    (PropertyValidator.isValid(getPaymentPackageConfig().getSolutionBoard()) && getPaymentPackageConfig().getSolutionBoard().equals(true)))
                return true;
            return false;
        }
        return false;
    }

    /**
     * Returns false only when the package config and its orgFlags map both pass PropertyValidator
     * and the entry looked up is exactly Boolean.FALSE; a missing key or a null value still yields
     * true. The key gets an "org_" prefix unless it already has one, so "chat" and "org_chat" both
     * look up "org_chat". flag must be non-null whenever the org flag map is present, because
     * startsWith is called on it.
     */
    public boolean checkFlagOnORG(String flag) {
       if( PropertyValidator.isValid(getPaymentPackageConfig()) && PropertyValidator.isValid(getPaymentPackageConfig().getOrgFlags())
        && Boolean.FALSE.equals(getPaymentPackageConfig().getOrgFlags().get(flag.startsWith("org_")?flag:"org_"+flag)))
           return false;
return true;
    }

    public void setIsPremium(Boolean isPremium) {
        this.isPremium = isPremium;
    }

    public long getGuestUserCount() {
        return guestUserCount;
    }

    public void setGuestUserCount(long guestUserCount) {
        this.guestUserCount = guestUserCount;
    }

    public boolean isGuestEnabled() {
        return guestEnabled;
    }

    public void setGuestEnabled(boolean guestEnabled) {
        this.guestEnabled = guestEnabled;
    }

    public boolean isEnableArt() {
        return enableArt;
    }

    public void setEnableArt(boolean enableArt) {
        this.enableArt = enableArt;
    }

    public String getPaymentFormat() {
        return paymentFormat;
    }

    public void setPaymentFormat(String paymentFormat) {
        this.paymentFormat = paymentFormat;
    }
}
