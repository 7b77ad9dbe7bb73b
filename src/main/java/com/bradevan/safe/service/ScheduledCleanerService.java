/*
 * Contract for a periodic job that deletes stored push responses.
 */
package com.bradevan.safe.service;

public interface ScheduledCleanerService {

	void cleanPushResponse();

}
