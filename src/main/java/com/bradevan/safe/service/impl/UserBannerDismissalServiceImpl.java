/*
 * Records and checks whether the logged-in user has dismissed a banner, scoped by that user's id
 * and the tenant of their current company, both read from UserContextUtil. The two dismiss methods
 * look up a row by tenant, user and banner key, reuse it or create a new one, mark it dismissed
 * with the current time and save it. The shouldShow methods first read the banners map from
 * AppInitConfigService and then run the same lookup. When there is no row, the banner is shown.
 * The webinar variants return a map whose targetTime and webinarLink values are both null whenever
 * the banner must stay hidden.
 */
package com.bradevan.safe.service.impl;

import com.bradevan.safe.enums.EnumBanner;
import com.bradevan.safe.persistence.entity.AppInitConfig;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.UserBannerDismissal;
import com.bradevan.safe.persistence.repository.UserBannerDismissalRepository;
import com.bradevan.safe.service.AppInitConfigService;
import com.bradevan.safe.service.UserBannerDismissalService;
import com.bradevan.safe.utils.UserContextUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserBannerDismissalServiceImpl implements UserBannerDismissalService {
	private static final Logger LOGGER = LoggerFactory.getLogger(UserBannerDismissalServiceImpl.class);
	@Autowired
	private UserBannerDismissalRepository userBannerDismissalRepository;
	
	@Autowired
	private AppInitConfigService appInitConfigService;

	/**
	 * Always acts on the HOLIDAY_GREETING key. Because it updates the matched row instead of
	 * inserting one, repeated calls keep one record per tenant, user and key.
	 */
	@Override
	public UserBannerDismissal dismissHolidayBanner() throws Exception {
		EnumBanner bannerEnum = EnumBanner.HOLIDAY_GREETING;
		String bannerKey = bannerEnum.getBannerKey();
		User user = UserContextUtil.getUserContext().getLoggedInUser();
		String userId = user.getId();
		// The tenant is part of the lookup, so the same user in another company has a separate
		// dismissal record.
		String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
		
		// Check if dismissal already exists
		Optional<UserBannerDismissal> existingDismissal = userBannerDismissalRepository
		    .findByTenantAndUserIdAndBannerKey(tenant, userId, bannerKey);
		
		UserBannerDismissal dismissal;
		if (existingDismissal.isPresent()) {
		    // Update existing record
		    dismissal = existingDismissal.get();
		} else {
		    // Create new record with tenant
		    dismissal = new UserBannerDismissal(userId, bannerEnum);
		    // The tenant is set only on new records, because an existing row was already matched
		    // on this tenant.
		    dismissal.setTenant(tenant);
		}
		
		// Set dismissed status and timestamp
		dismissal.setDismissed(true);
		// The timestamp is refreshed on every call, so re-dismissing moves dismissedAt forward.
		dismissal.setDismissedAt(new Date());
		
		// Save the record
		return userBannerDismissalRepository.save(dismissal);
	}
	
	/**
	 * The global flag is a gate: when it is off, the dismissal table is never queried and the
	 * result is false.
	 */
	@Override
    public boolean shouldShowHolidayGreetingBanner() throws Exception {
        User user = UserContextUtil.getUserContext().getLoggedInUser();
        String userId = user.getId();
        String bannerKey = EnumBanner.HOLIDAY_GREETING.getBannerKey();
        
        // The check uses Boolean.TRUE.equals, so only a stored Boolean true under enableGreeting
        // turns the banner on. A missing key, a null config or banners map, or the string "true"
        // all keep it hidden.
        AppInitConfig appInitConfig = appInitConfigService.getAppInitConfig();
        
        // Check if the banner is enabled globally
        boolean enableGreeting = appInitConfig != null 
                && appInitConfig.getBannersConfig() != null
                && Boolean.TRUE.equals(appInitConfig.getBannersConfig().get("enableGreeting"));
        
        // If the banner is disabled globally, don't show it
        if (!enableGreeting) {
            return false;
        }
        
        // Check if the user has dismissed the banner
        String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
        // The tenant is fetched only after the global gate passes.
        Optional<UserBannerDismissal> dismissal = userBannerDismissalRepository
			    .findByTenantAndUserIdAndBannerKey(tenant, userId, bannerKey);

        
        // If there's no dismissal record, or it's not dismissed, show the banner
        if (dismissal.isPresent()) {
            // A row whose dismissed flag is false shows the banner again, just as a missing row
            // does.
            return !dismissal.get().isDismissed();
        }
        
        return true;
    }

   

    
	/**
	 * Validates the key before touching the user context. A null or empty key, or a key for which
	 * getEnumByBannerKey returns null, throws IllegalArgumentException and saves nothing.
	 */
	@Override
	public UserBannerDismissal dismissBanner(String bannerKey) throws Exception {
		EnumBanner bannerEnum = (bannerKey != null && !bannerKey.isEmpty()) 
				? EnumBanner.getEnumByBannerKey(bannerKey) : null;
		if (bannerEnum == null) {
			throw new IllegalArgumentException("Invalid banner key provided: " + bannerKey);
		}

		User user = UserContextUtil.getUserContext().getLoggedInUser();
		String userId = user.getId();
		// The lookup below matches on the caller's bannerKey string, while a new record is built
		// from the resolved enum.
		String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
		
		// Check if dismissal already exists
		Optional<UserBannerDismissal> existingDismissal = userBannerDismissalRepository
			    .findByTenantAndUserIdAndBannerKey(tenant, userId, bannerKey);

		
		UserBannerDismissal dismissal;
		if (existingDismissal.isPresent()) {
			// Update existing record
			dismissal = existingDismissal.get();
		} else {
			// Create new record with tenant
			dismissal = new UserBannerDismissal(userId, bannerEnum);
			// As in the holiday path, only new records need the tenant set.
			dismissal.setTenant(tenant);
		}
		
		// Set dismissed status and timestamp
		dismissal.setDismissed(true);
		// Marks the row dismissed and stamps the current time whether it was new or reused.
		dismissal.setDismissedAt(new Date());
		
		// Save the record
		return userBannerDismissalRepository.save(dismissal);
	}
	
	/**
	 * Both keys are always present in the returned map. A value of null means there is nothing to
	 * show, either because config is missing or because the user dismissed the banner.
	 */
	@Override
	public Map<String, Object> shouldShowAIWebinarBanner() throws Exception {
		User user = UserContextUtil.getUserContext().getLoggedInUser();
		String userId = user.getId();
		String bannerKey = EnumBanner.AI_WEBINAR.getBannerKey();
		String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
		
		AppInitConfig appInitConfig = appInitConfigService.getAppInitConfig();
		
		Map<String, Object> result = new HashMap<>();
		
		// Without config, the method returns early with both values null and skips the dismissal
		// lookup entirely.
		if (appInitConfig == null || appInitConfig.getBannersConfig() == null) {
			result.put("targetTime", null);
			result.put("webinarLink", null);
			return result;
		}
		
		Map<String, Object> bannerConfig = appInitConfig.getBannersConfig();
		
		// Extract targetTime from config
		String targetTime = null;
		Object targetTimeObj = bannerConfig.get("aiWebinarTime");
		if (targetTimeObj != null) {
			// A Date becomes an ISO-8601 UTC string through Instant.toString. Any other type uses
			// its own toString, so a stored string passes through unchanged.
			if (targetTimeObj instanceof Date) {
				targetTime = ((Date) targetTimeObj).toInstant().toString();
			} else {
				targetTime = targetTimeObj.toString();
			}
		}
		
		// Extract webinarLink from config
		String webinarLink = null;
		Object webinarLinkObj = bannerConfig.get("aiWebinarLink");
		if (webinarLinkObj != null) {
			webinarLink = webinarLinkObj.toString();
		}
		
		// Check if user has dismissed this banner (for the current tenant)
		Optional<UserBannerDismissal> dismissal = userBannerDismissalRepository
			    .findByTenantAndUserIdAndBannerKey(tenant, userId, bannerKey);
				
		
		// Defaults to showing the banner when no dismissal row exists.
		boolean shouldShow = true;
		if (dismissal.isPresent()) {
			shouldShow = !dismissal.get().isDismissed();
		}
		
		// Return map with both properties (null if not showing)
		if (shouldShow) {
			// No enable flag or non-empty time is required here. Both values may still be null
			// when the aiWebinarTime or aiWebinarLink keys are absent.
			result.put("targetTime", targetTime);
			result.put("webinarLink", webinarLink);
		} else {
			result.put("targetTime", null);
			result.put("webinarLink", null);
		}
		
		return result;
	}
	/**
	 * Returns the same targetTime and webinarLink keys as the AI webinar method, but fills them
	 * from the endOfIncrementWebinarTime and endOfIncrementWebinarRegisterLink config entries.
	 */
	@Override
	public Map<String, Object> 	shouldShowEndOfIncrementBanner() throws Exception {
	    User user = UserContextUtil.getUserContext().getLoggedInUser();
	    String userId = user.getId();
	    String bannerKey = EnumBanner.END_OF_INCREMENT.getBannerKey();
	    String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();

	    AppInitConfig appInitConfig = appInitConfigService.getAppInitConfig();

	    Map<String, Object> result = new HashMap<>();

	    if (appInitConfig == null || appInitConfig.getBannersConfig() == null) {
	        result.put("targetTime", null);
	        // The early return mirrors the AI webinar method: missing config gives both values
	        // null.
	        result.put("webinarLink", null);
	        return result;
	    }

	    Map<String, Object> bannerConfig = appInitConfig.getBannersConfig();

	    // Get end-of-increment webinar time
	    String targetTime = null;
	    Object targetTimeObj = bannerConfig.get("endOfIncrementWebinarTime");
	    if (targetTimeObj != null) {
	        if (targetTimeObj instanceof Date) {
	            // The Date-to-string conversion matches the AI webinar method, so clients receive
	            // the same time format from both.
	            targetTime = ((Date) targetTimeObj).toInstant().toString();
	        } else {
	            targetTime = targetTimeObj.toString();
	        }
	    }
	
	    // Get end-of-increment webinar registration link
	    String webinarLink = null;
	    Object webinarLinkObj = bannerConfig.get("endOfIncrementWebinarRegisterLink");
	    if (webinarLinkObj != null) {
	        webinarLink = webinarLinkObj.toString();
	    }

	    // Check if user has dismissed this banner (for the current tenant)
	    Optional<UserBannerDismissal> dismissal = userBannerDismissalRepository
			    .findByTenantAndUserIdAndBannerKey(tenant, userId, bannerKey);

	    // The banner is visible only when the user has not dismissed it and the time is non-empty.
	    // For example, a config with a link but no time returns both values null.
	    boolean shouldShow = true;
	    if (dismissal.isPresent()) {
	        shouldShow = !dismissal.get().isDismissed();
	    }

	    // Show banner if the target time is present and user hasn't dismissed it
	    if (shouldShow && targetTime != null && !targetTime.isEmpty() ) {
	        result.put("targetTime", targetTime);
	        result.put("webinarLink", webinarLink);
	    } else {
	        result.put("targetTime", null);
	        result.put("webinarLink", null);
	    }

	    return result;
	}
}
