/*
 * Describes the hosting tiers, each with a display name, a tier level and a short feature
 * description.
 */
package com.bradevan.safe.enums;

public enum EnumHostingTier {
    BASIC_CLOUD("Basic Cloud", "Entry Level", "Core program board features"),
    PREMIUM_CLOUD("Premium Cloud", "Professional", "Program board + solution board features"),
    ORG_VIEWS("Org Views", "Enterprise", "All features including global OKRs");

    private final String displayName;
    private final String tierLevel;
    private final String description;

    EnumHostingTier(String displayName, String tierLevel, String description) {
        this.displayName = displayName;
        this.tierLevel = tierLevel;
        this.description = description;
    }

    public String getDisplayName() { return displayName; }
    public String getTierLevel() { return tierLevel; }
    public String getDescription() { return description; }

    /**
     * Looks up by display name, ignoring case, so "premium cloud" returns PREMIUM_CLOUD. The
     * constant name "PREMIUM_CLOUD" and a null name both return null, because equalsIgnoreCase is
     * false for them.
     */
    public static EnumHostingTier getByDisplayName(String name) {
        for (EnumHostingTier tier : EnumHostingTier.values()) {
            if (tier.getDisplayName().equalsIgnoreCase(name)) {
                return tier;
            }
        }
        return null;
    }
}
