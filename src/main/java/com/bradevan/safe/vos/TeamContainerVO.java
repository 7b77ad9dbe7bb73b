/*
 * Turns a TeamContainer into its id, a TeamVO and the Container entity.
 */
package com.bradevan.safe.vos;

import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.utils.PropertyValidator;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** A team container: its team as a VO and its container as stored. */
@Getter
@Setter
@NoArgsConstructor
public class TeamContainerVO {
	private String id;
	private TeamVO team;
	private Container container;

	/** A rejected team container leaves every field null. */
	public TeamContainerVO(TeamContainer teamContainer) {
		if (PropertyValidator.isValid(teamContainer)) {
			this.id = teamContainer.getId();
			// A team rejected by PropertyValidator gives null, not an empty TeamVO.
			this.team = PropertyValidator.isValid(teamContainer.getTeam()) ? new TeamVO(teamContainer.getTeam()) : null;
			// The Container entity is kept as the same reference, not turned into a ContainerVO.
			this.container = teamContainer.getContainer();
		}
	}
}
