/*
 * Holds two lists of group ids; either is null when the JSON omits it.
 */
package com.bradevan.safe.api.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** Group ids to include in and exclude from a backlog group's item query. */
@Getter
@Setter
public class BacklogGroupItemsInfoDTO {
	private List<String> groupIds;
	private List<String> excludeGroupIds;
}
