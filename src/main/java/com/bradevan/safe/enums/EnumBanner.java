/*
 * Lists the known banners, each with a lookup key equal to its constant name and a human-readable
 * description.
 */
package com.bradevan.safe.enums;

public enum EnumBanner {

    HOLIDAY_GREETING("HOLIDAY_GREETING", "Holiday Greeting Banner"),
    AI_WEBINAR("AI_WEBINAR", "Planora AI Webinar"),
    END_OF_INCREMENT("END_OF_INCREMENT", "End of Increment Webinar");

    private String bannerKey;
    private String description;

    EnumBanner(String bannerKey, String description) {
        this.bannerKey = bannerKey;
        this.description = description;
    }

    public String getBannerKey() {
        return bannerKey;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Does a linear, case-sensitive scan over the constants and returns null for an unknown or
     * null key. For example, "ai_webinar" finds nothing.
     */
    public static EnumBanner getEnumByBannerKey(String bannerKey) {
        for (EnumBanner enumItem : EnumBanner.values()) {
            if (enumItem.getBannerKey().equals(bannerKey)) {
                return enumItem;
            }
        }

        return null;
    }

    /**
     * Returns true only when the key exactly matches one constant.
     */
    public static boolean isValidBannerKey(String bannerKey) {
        return getEnumByBannerKey(bannerKey) != null;
    }
}
