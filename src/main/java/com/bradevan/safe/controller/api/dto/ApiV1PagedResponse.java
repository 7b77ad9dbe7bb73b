/*
 * Holds one list page of the V1 API, with Lombok accessors and an empty constructor; the
 * four-argument constructor fills every field at once.
 */
package com.bradevan.safe.controller.api.dto;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** One page of a V1 API list: the items and the paging values they were read with. */
@Getter
@Setter
@NoArgsConstructor
public class ApiV1PagedResponse {
	/**
	 * Each item is a plain key-value map, so its shape is set by whoever builds the response.
	 */
	private List<Map<String, Object>> data;
	private int startAt;
	private int pageLimit;
	private int total;

	public ApiV1PagedResponse(List<Map<String, Object>> data, int startAt, int pageLimit, int total) {
		this.data = data;
		this.startAt = startAt;
		this.pageLimit = pageLimit;
		this.total = total;
	}
}
