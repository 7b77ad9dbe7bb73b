/*
 * Stores a titled link with a description, a URL, and a sequence map from string keys to string
 * values.
 */
package com.bradevan.safe.persistence.entity;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class WorkSpaceLink extends BaseEntity {

	private String title;

	private String description;

	private String url;

	private Map<String, String> sequence;
}
