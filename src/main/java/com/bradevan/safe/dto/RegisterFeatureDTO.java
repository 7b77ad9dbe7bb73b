/*
 * Extends BaseDTO with the feature's names, release, tags and hosting options, and points at its
 * group through a GroupInfoDTO holding an id and name.
 */
package com.bradevan.safe.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** A registered product feature; enum values travel as lower-case names. */
@Getter
@Setter
public class RegisterFeatureDTO extends BaseDTO {
	private String name;
	private String displayName;
	private String releaseVersion;
	private boolean active;
	private String businessContext;
	private String userBenefit;
	private List<String> tags;
	private String category;
	private String complexity;
	private String marketingPriority;
	private List<String> hostingAccess;
	private GroupInfoDTO featureGroup;
}
