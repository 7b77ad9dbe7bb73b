/*
 * Deletes stale push responses on a fixed schedule. Each run computes a cutoff thirty minutes in
 * the past, fetches the PushResponse records that findItemsOlderThan returns for it, and removes
 * them in one repository call, logging and swallowing any failure.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.PushResponse;
import com.bradevan.safe.persistence.repository.PushResponseRepository;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component("ScheduledCleanerService")
public class ScheduledCleanerServiceImpl implements ScheduledCleanerService {

	@Autowired
	private PushResponseRepository pushResponseRepository;

	private static final Logger LOGGER = LoggerFactory
			.getLogger(ScheduledCleanerServiceImpl.class);

	@Override
	@Scheduled(cron = "0 0 */3 * * *")
	public void cleanPushResponse() {
		try {
			LOGGER.info("***** Executing cleanPushResponse() *****");

			// Example: a run at 03:00 passes 02:30 as the cutoff to findItemsOlderThan.
			Instant thirtyMinutesAgo = Instant.now().minus(Duration.ofMinutes(30));
			LOGGER.info("Searching items older than: " + Date.from(thirtyMinutesAgo));
			List<PushResponse> itemsToClean = pushResponseRepository.findItemsOlderThan(Date.from(thirtyMinutesAgo));
			LOGGER.info("Total Push Responses Fetched: " + itemsToClean.size());
			pushResponseRepository.delete(itemsToClean);
		} catch (Exception ex) {
			// Caught so that a failed run only logs an error; the next scheduled run tries again.
			LOGGER.error("Exception occurred in cleanPushResponse: ", ex);
		}
	}

}
