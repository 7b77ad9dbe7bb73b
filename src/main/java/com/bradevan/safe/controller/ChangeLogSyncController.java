/*
 * Exposes one GET endpoint that starts a resync of OKR items through ChangeLogSyncService and
 * reports the outcome as plain text.
 */
package com.bradevan.safe.controller;

import com.bradevan.safe.service.ChangeLogSyncService;
import com.bradevan.safe.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/sync")
public class ChangeLogSyncController {

    private final ChangeLogSyncService changeLogSyncService;
    private static final Logger LOGGER = LoggerFactory.getLogger(ChangeLogSyncController.class);

    public ChangeLogSyncController(ChangeLogSyncService changeLogSyncService) {
        this.changeLogSyncService = changeLogSyncService;
    }

    @GetMapping("/globalOKRs")
    public String reSyncGlobalOKRs(@RequestParam boolean reSyncGlobalOKRs, @RequestParam String baseItemType) {
        boolean reSyncDone = false;
        try {
            // globalOKRs is fixed to true here, and baseItemType is forwarded as given.
            Map<String, Object> requestMap = new HashMap<>();
            requestMap.put("globalOKRs", true);
            requestMap.put("baseItemType", baseItemType);
            reSyncDone = changeLogSyncService.reSyncOKRItems(requestMap);
        } catch (Exception e) {
            LOGGER.error("Error in reSyncGlobalOKRs(): " + StringUtils.getTraceString(e));
        }
        // Any false outcome, whether returned by the service or left by an exception, yields the
        // already-done message; true yields the started message.
        if (!reSyncDone) {
            return "OKRs reSync already done";
        }
        return "OKRs sync process started";
    }

}
