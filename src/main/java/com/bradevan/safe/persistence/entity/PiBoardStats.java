/*
 * Holds cached stats and AI insights for one board, session and report type; each payload either
 * sits inline in its map or is found through its key, and memorySummary is kept as plain text.
 */
package com.bradevan.safe.persistence.entity;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * Cached stats and AI insights of a PI board for one report type. Large payloads are kept in
 * GridFS under statsKey and aiInsightsKey instead of inline.
 */
@Getter
@Setter
public class PiBoardStats extends BaseEntity {

	private String boardId;

	private String sessionId;

	private AIAnalyticsReport.ReportType reportType;

	private Map<String, Object> stats;

	private String statsKey;

	private Map<String, Object> aiInsights;

	private String aiInsightsKey;

	private String memorySummary;
}
