/*
 * Nothing in this class requires exactly one of the three fields to be set.
 */
package com.bradevan.safe.dto;

import com.bradevan.safe.persistence.entity.Status;

import lombok.Getter;
import lombok.Setter;

/** New status of a risk: a full status object, or its id or title. */
@Getter
@Setter
public class PatchRiskStatusRequest {
	private Status status;
	private String statusId;
	private String statusTitle;
}
