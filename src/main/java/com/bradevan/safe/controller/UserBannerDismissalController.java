/*
 * Serves the /app/banner endpoints that ask UserBannerDismissalService whether the holiday
 * greeting, AI webinar and end-of-increment banners should be shown, and that record a dismissal
 * for the holiday banner or for any banner named in the request. Each handler makes one service
 * call and wraps its result in a response. Check handlers always answer 200; after any exception
 * they return a DTO whose first argument is false and whose other values are false or null, so the
 * client does not show the banner. Dismiss handlers log the stack trace and answer 500 with a
 * fixed error message.
 */
package com.bradevan.safe.controller;

import com.bradevan.safe.dto.CheckGreetingResponseDTO;
import com.bradevan.safe.dto.CheckWebinarResponseDTO;
import com.bradevan.safe.dto.DismissBannerResponseDTO;
import com.bradevan.safe.enums.EnumBanner;
import com.bradevan.safe.persistence.entity.UserBannerDismissal;
import com.bradevan.safe.service.UserBannerDismissalService;
import com.bradevan.safe.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/app/banner")
public class UserBannerDismissalController {

    @Autowired
    private UserBannerDismissalService userBannerDismissalService;

    private static final Logger LOGGER = LoggerFactory.getLogger(UserBannerDismissalController.class);

    /**
     * Check if holiday greeting banner should be displayed for user
     * GET /app/banner/check/greeting
     */
    @GetMapping("/check/greeting")
    public ResponseEntity<CheckGreetingResponseDTO> checkGreetingBanner() {
        try {
            boolean shouldShow = userBannerDismissalService.shouldShowHolidayGreetingBanner();
            // The first argument is true whenever the service call returned without throwing,
            // whatever shouldShow is.
            return ResponseEntity.ok(new CheckGreetingResponseDTO(true, shouldShow));
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            // Return false to avoid showing banner on error
            return ResponseEntity.ok(new CheckGreetingResponseDTO(false, false));
        }
    }

    /**
     * Dismiss holiday greeting banner for user
     * POST /app/banner/dismiss/holiday
     */
    @PostMapping("/dismiss/holiday")
    public ResponseEntity<Object> dismissHolidayBanner() {
        // Built by hand rather than as a DTO; it is serialized with the keys success, message and
        // bannerKey on success, or with success and error on failure.
        HashMap<String, Object> responseJson = new HashMap<>();

        try {
            UserBannerDismissal dismissal = userBannerDismissalService.dismissHolidayBanner();
            
            responseJson.put("success", true);
            responseJson.put("message", "Banner dismissed successfully");
            // If the saved dismissal carries no banner key, the HOLIDAY_GREETING key is reported
            // instead, so a successful response always names a key.
            responseJson.put("bannerKey", dismissal.getBannerKey() != null ? dismissal.getBannerKey().getBannerKey() : EnumBanner.HOLIDAY_GREETING.getBannerKey());

            return new ResponseEntity<Object>(responseJson, HttpStatus.OK);

        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            responseJson.put("success", false);
            responseJson.put("error", "An internal error occurred while dismissing banner.");
            return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Check if AI webinar banner should be displayed for user
     * GET /app/banner/check/webinar
     */
    @GetMapping("/check/webinar")
    public ResponseEntity<CheckWebinarResponseDTO> checkWebinarBanner() {
        try {
            Map<String, Object> bannerData = userBannerDismissalService.shouldShowAIWebinarBanner();
            // Both values are cast to String; a missing key yields null, while a value of another
            // type throws ClassCastException, which lands in the catch and returns (false, null,
            // null).
            String targetTime = (String) bannerData.get("targetTime");
            String webinarLink = (String) bannerData.get("webinarLink");

            return ResponseEntity.ok(new CheckWebinarResponseDTO(true, targetTime, webinarLink));
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            // Return false to avoid showing banner on error
            return ResponseEntity.ok(new CheckWebinarResponseDTO(false, null, null));
        }
    }

    /**
     * Dismiss banner for user
     * POST /app/banner/dismiss
     */
    @PostMapping("/dismiss")
    public ResponseEntity<DismissBannerResponseDTO> dismissBanner(@RequestBody Map<String, String> requestBody) {
        try {
            // A null body or a body without a bannerKey entry passes null to the service; the
            // outcome then depends on the service.
            String bannerKeyStr = requestBody != null ? requestBody.get("bannerKey") : null;
            
            UserBannerDismissal dismissal = userBannerDismissalService.dismissBanner(bannerKeyStr);
            
            // Prefers the key stored on the dismissal and falls back to the raw string from the
            // request, which may be null.
            String bannerKey = dismissal.getBannerKey() != null ? dismissal.getBannerKey().getBannerKey() : bannerKeyStr;
            DismissBannerResponseDTO response = new DismissBannerResponseDTO(true, "Banner dismissed successfully", bannerKey);
            return ResponseEntity.ok(response);

        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            // Uses the two-argument constructor, so the failure response carries no banner key.
            DismissBannerResponseDTO response = new DismissBannerResponseDTO(false, "An internal error occurred while dismissing banner.");
            return new ResponseEntity<>(response, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Check if end-of-increment banner should be displayed.
     * GET /app/banner/check/end-of-increment
     */
    @GetMapping("/check/end-of-increment")
    public ResponseEntity<CheckWebinarResponseDTO> checkEndOfIncrementBanner() {
        try {
            // Reuses the webinar DTO and reads the same targetTime and webinarLink keys from the
            // service's map, so a missing or non-String entry behaves as in checkWebinarBanner.
            Map<String, Object> bannerData = userBannerDismissalService.shouldShowEndOfIncrementBanner();
            String targetTime = (String) bannerData.get("targetTime");
            String webinarLink = (String) bannerData.get("webinarLink");

            return ResponseEntity.ok(new CheckWebinarResponseDTO(true, targetTime, webinarLink));
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return ResponseEntity.ok(new CheckWebinarResponseDTO(false, null, null));
        }
    }
}
