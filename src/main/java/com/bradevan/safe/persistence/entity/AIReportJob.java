/*
 * Tracks one background report run from queue to finish. status moves through the JobStatus
 * values, while progress and currentStage describe the work so far. isRunning and isDone split the
 * four statuses into two disjoint groups, and reportId points to the resulting report.
 */
package com.bradevan.safe.persistence.entity;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * A background AI report generation run for a board, polled by the user who started it.
 */
@Getter
@Setter
public class AIReportJob extends BaseEntity {

	/**
	 * Each status carries a display name, returned by getDisplayName.
	 */
	public enum JobStatus {
		QUEUED("Queued"),
		PROCESSING("Processing"),
		COMPLETED("Completed"),
		FAILED("Failed");

		private final String displayName;

		JobStatus(String displayName) {
			this.displayName = displayName;
		}

		public String getDisplayName() {
			return displayName;
		}
	}

	private String boardId;

	private String userId;

	private String pollingId;

	private String templateFormat;

	private String reportName;

	private String reportDescription;

	private AIAnalyticsReport.ReportType reportTypeEnum;

	private JobStatus status;

	private Integer progress;

	private String currentStage;

	private String errorMessage;

	/**
	 * Id of the AIAnalyticsReport the job produced.
	 */
	private String reportId;

	private String aiTraceId;

	private Date startedAt;

	private Date completedAt;

	/**
	 * acknowledged is primitive and defaults to false, while notified is boxed and may be null.
	 */
	private boolean acknowledged;

	private Boolean notified;

	/**
	 * True for QUEUED or PROCESSING. A null status counts as neither running nor done.
	 */
	public boolean isRunning() {
		return status == JobStatus.QUEUED || status == JobStatus.PROCESSING;
	}

	/**
	 * True for COMPLETED or FAILED, so a failed job also counts as done; read status to tell
	 * success from failure.
	 */
	public boolean isDone() {
		return status == JobStatus.COMPLETED || status == JobStatus.FAILED;
	}

}
