/*
 * Records the message list, as string maps, for one theme, summary type and user.
 */
package com.bradevan.safe.persistence.entity;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ThemeAskHistory extends BaseEntity {

	private String themeId;

	private String summaryType;

	private String userId;

	private List<Map<String, String>> messages;
}
