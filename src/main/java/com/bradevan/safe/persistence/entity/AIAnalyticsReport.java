/*
 * Stores a saved AI report of a board and session, with its insights and stats kept as maps.
 * ReportType pairs each report kind with a display name.
 */
package com.bradevan.safe.persistence.entity;

import java.util.Date;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * A saved AI analysis of a PI board, with the stats it was made from.
 */
@Getter
@Setter
public class AIAnalyticsReport extends BaseEntity {

	/**
	 * Each constant carries its human-readable title, returned by getReportName.
	 */
	public enum ReportType {
		PI_PLANNING_REPORT("PI Planning Report"),
		END_OF_INCREMENT_REPORT("End of Increment Report");

		private final String reportName;

		ReportType(String reportName) {
			this.reportName = reportName;
		}

		public String getReportName() {
			return reportName;
		}
	}

	private String name;

	private String description;

	private String boardId;

	private String sessionId;

	private ReportType reportType;

	private String reportFormat;

	private Map<String, Object> aiInsights;

	private String aiInsightsKey;

	private Map<String, Object> statsSnapshot;

	private String statsSnapshotKey;

	private String memorySummary;

	/**
	 * Primitive, so it defaults to false and is never null.
	 */
	private boolean starred;

	/**
	 * Boxed, so a new report starts with null rather than zero views.
	 */
	private Integer viewCount;

	private Date lastAccessedAt;

}
