/*
 * Every field is a wrapper or a string, so any value the client omits stays null rather than zero.
 */
package com.bradevan.safe.dto;

import lombok.Getter;
import lombok.Setter;

/** Paging, search and filter values of a company list request. */
@Getter
@Setter
public class CompanyMetaRequestDTO {
	private Integer startAt;
	private Integer pageLimit;
	private String status;
	private String hostingOptions;
	private String query;
	private String startDate;
	private String endDate;
}
