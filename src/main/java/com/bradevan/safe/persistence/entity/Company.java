/*
 * Holds one company's persisted account state: plan and pricing numbers, expiry and payment dates,
 * token counters and feature switches. BaseEntity supplies the id and the creation date. Most
 * members are plain accessors, but several getters compute their result instead of reading their
 * own field. Manual payment comes from paymentDetails, the two timestamps come from dates, and
 * premium status comes from paymentPackageConfig. Their setters still store a value, but those
 * getters do not read it. artFeatureAccessible combines the enableArt switch with an artExpiryDate
 * window that is checked against the current clock on each call.
 */
package com.bradevan.safe.persistence.entity;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.bradevan.safe.utils.PropertyValidator;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.springframework.data.annotation.Transient;

public class Company extends BaseEntity {
    private String name;
   private boolean riskEnabled;
    private String urlPrefix;
    private String url;
    private Customize customization;
    private Date expiryDate;
    
    private Date artExpiryDate; 
   private boolean artTrialStarted = false;
    
    private Date nextPaymentDate;
    private long userCount;
    private long duration;
    private boolean guestEnabled;
    private long guestUserCount = 0;

    /**
     * Starts true for new instances, so a company counts as activated unless something sets this
     * to false.
     */
    private boolean activated = true;
    private long planPrice;
    private long totalPrice;
    private float vatPct;
    private boolean retry;
    private boolean enableArt = false;
    
    private boolean customerProvidedBedrockKey = true;
    
    private String paymentFormat = "old";
    private List<String> itemTypes;
    
    private long availableComplimentaryTokens;
    private long usedComplimentaryTokens;
    private long purchasedAITokens;
    private boolean aiFeaturesEnabled = false;
	private boolean learningHubEnabled = false;
   
	public boolean isActivated() {
		return activated;
	}

	public void setActivated(boolean activated) {
		this.activated = activated;
	}

    /**
     * Jackson leaves this property out when writing the entity as JSON and ignores it when reading
     * JSON.
     */
    @JsonIgnore
    private String paymentKey;
    private Boolean manualPayment;
    @Transient
    private Long signedUpTimeStamp;
    /**
     * Also not persisted, and its TRUE default is never returned, because getIsPremium computes
     * the answer from paymentPackageConfig.
     */
    @Transient
    private Boolean isPremium = TRUE;
    private Boolean prompForProfile = TRUE;
    private Long paymentDateTimeStamp;
    private String signupSource;
    private PaymentPackageConfig paymentPackageConfig;
    private SecurityPolicy securityPolicy;
    private HashMap<String, String> info;
    private PaymentDetails paymentDetails;

    public List<String> getItemTypes() {
		return itemTypes;
	}

	public void setItemTypes(List<String> itemTypes) {
		this.itemTypes = itemTypes;
	}

	private boolean localizationEnabled = false;

    /**
     * Only name is assigned; the tenant argument is not stored in any field of this class.
     */
    public Company(String tenant, String name) {
        this.name = name;
    }
    
    public Company() {
    }

    /**
     * Passes the id to BaseEntity, giving an object that carries an id while every field here
     * keeps its default.
     */
    public Company(String id) {
    	super(id);
    }

    /**
     * Derived rather than stored: returns true when PropertyValidator.isValid rejects
     * paymentDetails, and false once valid payment details are attached; the manualPayment field
     * is not consulted.
     */
    public Boolean getManualPayment() {
        if (!PropertyValidator.isValid(getPaymentDetails())) {
            return true;
        }
        return false;
    }

    /**
     * Converts nextPaymentDate to whole seconds since the epoch by integer division, dropping the
     * milliseconds: 1234567890999 ms becomes 1234567890. Returns null when no next payment date is
     * set.
     */
    public Long getPaymentDateTimeStamp() {
        if (getNextPaymentDate() != null) {
            return getNextPaymentDate().getTime() / 1000L;
        }
        return null;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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
     * Applies the same milliseconds-to-seconds conversion to the creation date from BaseEntity;
     * returns null until getCreatedOn has a value, and the signedUpTimeStamp field is ignored.
     */
    public Long getSignedUpTimeStamp() {
        if (getCreatedOn() != null) {
            return getCreatedOn().getTime() / 1000L;
        }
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

	/**
	 * The value is kept, but getManualPayment answers from paymentDetails, so setting this does
	 * not change what that getter returns.
	 */
	public void setManualPayment(Boolean manualPayment) {
		this.manualPayment = manualPayment;
	}

	/**
	 * Stored only; getPaymentDateTimeStamp always computes from nextPaymentDate.
	 */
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
     * Premium requires the package config to pass PropertyValidator.isValid, and at least one of
     * SAML, live chat, oAuth, security or solution board to pass validation and equal
     * Boolean.TRUE. The checks run in that order and stop at the first match. If the config is
     * invalid, or every option is unset or false, the result is false. For example, a config where
     * only liveChat is TRUE gives true.
     */
    public Boolean getIsPremium() {
        if (PropertyValidator.isValid(getPaymentPackageConfig())) {
            if ((PropertyValidator.isValid(getPaymentPackageConfig().getSAML())
                    && getPaymentPackageConfig().getSAML().equals(TRUE))
                    || (PropertyValidator.isValid(getPaymentPackageConfig().getLiveChat())
                    && getPaymentPackageConfig().getLiveChat().equals(TRUE))
                    || (PropertyValidator.isValid(getPaymentPackageConfig().getoAuth())
                    && getPaymentPackageConfig().getoAuth().equals(TRUE))
                    || (PropertyValidator.isValid(getPaymentPackageConfig().getSecurity())
                    && getPaymentPackageConfig().getSecurity().equals(TRUE))
                    || (PropertyValidator.isValid(getPaymentPackageConfig().getSolutionBoard())
                    && getPaymentPackageConfig().getSolutionBoard().equals(TRUE))) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Returns false only when a valid package config has a valid orgFlags map whose entry is
     * exactly Boolean.FALSE; a missing entry, null or any other value yields true. The key gains
     * an "org_" prefix unless it already has one, so "chat" and "org_chat" both look up
     * "org_chat". flag is read only after both validity checks pass, and a null flag then throws
     * NullPointerException.
     */
    public boolean checkFlagOnORG(String flag) {
        if (PropertyValidator.isValid(getPaymentPackageConfig()) && PropertyValidator.isValid(getPaymentPackageConfig().getOrgFlags())
                && FALSE.equals(getPaymentPackageConfig().getOrgFlags().get(flag.startsWith("org_") ? flag : "org_" + flag))) {
            return false;
        }
        return true;
    }

    /**
     * Stored only; getIsPremium does not read this field.
     */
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

	public Date getArtExpiryDate() {
		return artExpiryDate;
	}

	public void setArtExpiryDate(Date artExpiryDate) {
		this.artExpiryDate = artExpiryDate;
	}

	public boolean isLearningHubEnabled() {
		return learningHubEnabled;
	}

	public long getAvailableComplimentaryTokens() {
		return availableComplimentaryTokens;
	}

	public void setAvailableComplimentaryTokens(long availableComplimentaryTokens) {
		this.availableComplimentaryTokens = availableComplimentaryTokens;
	}

	public long getUsedComplimentaryTokens() {
		return usedComplimentaryTokens;
	}

	public void setUsedComplimentaryTokens(long usedComplimentaryTokens) {
		this.usedComplimentaryTokens = usedComplimentaryTokens;
	}

	public long getPurchasedAITokens() {
		return purchasedAITokens;
	}

	public void setPurchasedAITokens(long purchasedAITokens) {
		this.purchasedAITokens = purchasedAITokens;
	}

	public boolean isAiFeaturesEnabled() {
		return aiFeaturesEnabled;
	}

	public void setAiFeaturesEnabled(boolean aiFeaturesEnabled) {
		this.aiFeaturesEnabled = aiFeaturesEnabled;
	}

	public boolean isArtTrialStarted() {
		return artTrialStarted;
	}

	public void setArtTrialStarted(boolean artTrialStarted) {
		this.artTrialStarted = artTrialStarted;
	}

	public boolean isCustomerProvidedBedrockKey() {
		return customerProvidedBedrockKey;
	}

	public void setCustomerProvidedBedrockKey(boolean customerProvidedBedrockKey) {
		this.customerProvidedBedrockKey = customerProvidedBedrockKey;
	}

	/**
	 * True only while artExpiryDate passes PropertyValidator.isValid and lies strictly after the
	 * current time, so an expiry equal to now already counts as ended. The result can change
	 * between calls as the clock advances.
	 */
	public boolean artTrialActive() {
		return PropertyValidator.isValid(artExpiryDate) && artExpiryDate.after(new Date());
	}

	/**
	 * Access needs either the enableArt switch or a running trial; when enableArt is true, the
	 * expiry date is not checked. artTrialStarted plays no part in this result.
	 */
	public boolean artFeatureAccessible() {
		return isEnableArt() || artTrialActive();
	}

	public boolean isLocalizationEnabled() {
		return localizationEnabled;
	}

	public void setLocalizationEnabled(boolean localizationEnabled) {
		this.localizationEnabled = localizationEnabled;
	}

	
}
