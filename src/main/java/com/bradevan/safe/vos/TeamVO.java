/*
 * Copies a Team's id, title, label, color, and its board, project and issue-type ids.
 */
package com.bradevan.safe.vos;

import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.utils.PropertyValidator;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Display fields of a team. */
@Getter
@Setter
@NoArgsConstructor
public class TeamVO {
	private String id;
	private String title;
	private String label;
	private String color;
	private String boardId;
	private String projectId;
	private String issueTypeId;

	/** A rejected team leaves every field null. */
	public TeamVO(Team team) {
		// PropertyValidator decides whether the team is used; every field comes straight from its
		// getter.
		if (PropertyValidator.isValid(team)) {
			this.id = team.getId();
			this.title = team.getTitle();
			this.label = team.getLabel();
			this.color = team.getColor();
			this.boardId = team.getBoardId();
			this.projectId = team.getProjectId();
			this.issueTypeId = team.getIssueTypeId();
		}
	}
}
