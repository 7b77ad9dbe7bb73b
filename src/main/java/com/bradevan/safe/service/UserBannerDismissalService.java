package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.UserBannerDismissal;

import java.util.Map;

/**
 * Service for managing user banner dismissal operations
 */
public interface UserBannerDismissalService {

    /**
     * Dismiss the holiday greeting banner for the currently logged in user
     * 
     * @return The saved dismissal record
     */
    UserBannerDismissal dismissHolidayBanner() throws Exception;

    /**
     * Check if the holiday greeting banner should be displayed for the currently logged in user
     * 
     * @return true if banner should be shown, false otherwise
     */
    boolean shouldShowHolidayGreetingBanner() throws Exception;

    /**
     * Dismiss a banner by its identifier
     * 
     * @param bannerIdentifier The banner identifier
     * @return The saved dismissal record
     */
    UserBannerDismissal dismissBanner(String bannerIdentifier) throws Exception;

    /**
     * Check if the AI Webinar banner should be displayed for the currently logged in user
     * 
     * @return Map containing banner visibility info
     */
    Map<String, Object> shouldShowAIWebinarBanner() throws Exception;

    /**
     * Check if the End-of-Increment banner should be displayed for the currently logged in user.
     *
     * @return Map containing banner visibility info
     */
    Map<String, Object> shouldShowEndOfIncrementBanner() throws Exception;
}
