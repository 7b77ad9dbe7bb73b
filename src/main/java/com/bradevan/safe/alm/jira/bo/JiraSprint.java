/*
 * Holds a sprint as read from JSON and turns its close-date text into epoch milliseconds.
 */
package com.bradevan.safe.alm.jira.bo;

import com.bradevan.safe.alm.entity.BaseALMEntity;

import java.io.Serializable;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;

import lombok.Getter;
import lombok.Setter;

/**
 * A sprint as /rest/agile/1.0/sprint sends it; dates are ISO strings. closedOn holds the close time
 * in epoch milliseconds once applyCloseDate has run.
 */
@Getter
@Setter
public class JiraSprint extends BaseALMEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Fallback for offsets written without a colon, such as +0000, which the ISO parse rejects.
	 */
	private static final DateTimeFormatter JIRA_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

	private String self;
	private String state;
	private String name;
	private String startDate;
	private String endDate;
	private String completeDate;
	private String originBoardId;
	private String goal;
	private Long closedOn;
	private String almAccountId;
	private String sessionBoardId;
	private String jiraBoardId;

	/**
	 * Sets closedOn from completeDate, or from endDate when the sprint has no complete date.
	 */
	public void applyCloseDate() {
		// An empty completeDate counts as missing, the same as null.
		String date = (completeDate != null && !completeDate.isEmpty()) ? completeDate : endDate;
		closedOn = toMillis(date);
	}

	private static Long toMillis(String date) {
		if (date == null || date.isEmpty()) {
			return null;
		}
		try {
			// Reads ISO offsets with a colon, such as +02:00, or Z; any failure falls through to
			// JIRA_DATE.
			return OffsetDateTime.parse(date).toInstant().toEpochMilli();
		} catch (Exception e) {
			try {
				return OffsetDateTime.parse(date, JIRA_DATE).toInstant().toEpochMilli();
			} catch (Exception e2) {
				// A date neither format can read leaves closedOn null rather than throwing.
				return null;
			}
		}
	}

}
