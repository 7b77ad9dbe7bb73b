/*
 * Describes one product feature as a persisted entity. It holds the feature's names and
 * description, the group it belongs to, a category, complexity and marketing priority from the
 * nested enums, a release version, an active flag, free-text context and benefit, tags, and the
 * hosting tiers that grant access. There is no behaviour beyond two constructors and plain getters
 * and setters. The four-argument constructor fills only the name, display name, group id and
 * active flag, leaving everything else null until set.
 */
package com.bradevan.safe.persistence.entity;

import com.bradevan.safe.enums.EnumHostingTier;

import java.util.List;

public class RegisterFeature extends BaseEntity{

    private String name;
    private String displayName;
    private String description;
    private String featureGroupId;
    private FeatureCategory category;
    private FeatureComplexity complexity;
    private MarketingPriority marketingPriority;
    private String releaseVersion;
    /**
     * Primitive, so a feature built with the no-argument constructor is inactive until
     * setActive(true) is called.
     */
    private boolean isActive;
    private String businessContext;
    private String userBenefit;
    private List<String> tags;
    /**
     * The getter hands back this same list object, so adding a tier through it changes the entity
     * directly; the same holds for tags.
     */
    private List<EnumHostingTier> hostingAccess;
    private String attributeProperty;

    public RegisterFeature() {
    }

    public RegisterFeature(String name, String displayName, String featureGroupId, boolean isActive) {
        this.name = name;
        this.displayName = displayName;
        this.featureGroupId = featureGroupId;
        this.isActive = isActive;
    }

    // Categorization Enums
    public enum FeatureCategory {
        /**
         * Spring Data MongoDB stores enum values by constant name by default, so renaming a
         * constant in any of these enums would leave stored names that no longer match.
         */
        CORE,
        ADVANCED,
        UTILITY,
        INTEGRATION
    }

    public enum FeatureComplexity {
        SIMPLE,
        MODERATE,
        COMPLEX
    }

    public enum MarketingPriority {
        LOW,
        MEDIUM,
        HIGH
    }

    // Getters and Setters
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFeatureGroupId() {
        return featureGroupId;
    }

    public void setFeatureGroupId(String featureGroupId) {
        this.featureGroupId = featureGroupId;
    }

    public FeatureCategory getCategory() {
        return category;
    }

    public void setCategory(FeatureCategory category) {
        this.category = category;
    }

    public FeatureComplexity getComplexity() {
        return complexity;
    }

    public void setComplexity(FeatureComplexity complexity) {
        this.complexity = complexity;
    }

    public MarketingPriority getMarketingPriority() {
        return marketingPriority;
    }

    public void setMarketingPriority(MarketingPriority marketingPriority) {
        this.marketingPriority = marketingPriority;
    }

    public String getReleaseVersion() {
        return releaseVersion;
    }

    public void setReleaseVersion(String releaseVersion) {
        this.releaseVersion = releaseVersion;
    }

    /**
     * Follows the is/set pattern for a boolean bean property named active, while the field itself
     * is called isActive.
     */
    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public String getBusinessContext() {
        return businessContext;
    }

    public void setBusinessContext(String businessContext) {
        this.businessContext = businessContext;
    }

    public String getUserBenefit() {
        return userBenefit;
    }

    public void setUserBenefit(String userBenefit) {
        this.userBenefit = userBenefit;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public List<EnumHostingTier> getHostingAccess() {
        return hostingAccess;
    }

    public void setHostingAccess(List<EnumHostingTier> hostingAccess) {
        this.hostingAccess = hostingAccess;
    }

    public String getAttributeProperty() {
        return attributeProperty;
    }

    public void setAttributeProperty(String attributeProperty) {
        this.attributeProperty = attributeProperty;
    }
}
