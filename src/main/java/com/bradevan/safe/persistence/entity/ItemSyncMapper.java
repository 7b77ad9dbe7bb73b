/*
 * A Spring Data MongoDB entity that ties a session board, team, container and sprint to a second
 * sprint and project id under the tfs names, plus a creation flag and a runtime-only action.
 * Equality rests on the id inherited from BaseEntity.
 */
package com.bradevan.safe.persistence.entity;

import java.io.Serializable;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.DBRef;

/**
 * Session board, team, container and sprint are stored as DBRefs, while tfsSprint is embedded.
 * createNewInJira defaults to FALSE, and action is never persisted.
 */
public class ItemSyncMapper extends BaseEntity implements Serializable {

	/**
	 * A fixed serialVersionUID keeps serialized instances readable after field changes that stay
	 * compatible.
	 */
	private static final long serialVersionUID = -4647126527190375805L;
	@DBRef
	private SessionBoard sessionBoard;
	@DBRef
	private Team team;
	@DBRef
	private Container container;
	@DBRef
	private Sprint sprint;

	private Sprint tfsSprint;
	private String tfsProjectId;

	private Boolean createNewInJira = Boolean.FALSE;

	@Transient
	private String action;

	/**
	 * Lists only non-null fields, in this fixed order. The tfs fields are never printed.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ItemSyncMapper [");
		// Each field except sessionBoard ends with a separator, so with only the default flag set
		// the output is "ItemSyncMapper [createNewInJira=false, ]".
		if (this.action != null) {
			builder.append("action=");
			builder.append(this.action);
			builder.append(", ");
		}
		// The setter can make this null, in which case the flag is left out.
		if (this.createNewInJira != null) {
			builder.append("createNewInJira=");
			builder.append(this.createNewInJira);
			builder.append(", ");
		}
		if (this.sprint != null) {
			builder.append("sprint=");
			builder.append(this.sprint);
			builder.append(", ");
		}
		if (this.team != null) {
			builder.append("team=");
			builder.append(this.team);
			builder.append(", ");
		}
		if (this.container != null) {
			builder.append("container=");
			builder.append(this.container);
			builder.append(",");
			builder.append(" ");
		}
		if (this.sessionBoard != null) {
			builder.append("sessionBoard=");
			// No separator here, since sessionBoard is always the last field printed.
			builder.append(this.sessionBoard);
		}
		builder.append("]");
		return builder.toString();
	}

	public SessionBoard getSessionBoard() {
		return sessionBoard;
	}

	public void setSessionBoard(SessionBoard sessionBoard) {
		this.sessionBoard = sessionBoard;
	}

	public Team getTeam() {
		return team;
	}

	public void setTeam(Team team) {
		this.team = team;
	}

	public Container getContainer() {
		return container;
	}

	public void setContainer(Container container) {
		this.container = container;
	}

	public Sprint getSprint() {
		return sprint;
	}

	public void setSprint(Sprint sprint) {
		this.sprint = sprint;
	}

	public Boolean getCreateNewInJira() {
		return createNewInJira;
	}

	/**
	 * A null is accepted and replaces the FALSE default.
	 */
	public void setCreateNewInJira(Boolean createNewInJira) {
		this.createNewInJira = createNewInJira;
	}

	public String getAction() {
		return action;
	}

	/**
	 * The value lives only on this instance; a copy loaded back from the store has a null action.
	 */
	public void setAction(String action) {
		this.action = action;
	}

	/**
	 * Requires the exact same class. Ids are compared only when both are set. If either id is
	 * null, two distinct instances are not equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// getClass rather than instanceof means a subclass instance never equals an
		// ItemSyncMapper, which keeps equals symmetric.
		if (getClass() != obj.getClass()) {
			return false;
		}

		ItemSyncMapper other = (ItemSyncMapper) obj;
		// An unsaved entity has no id yet, so it equals only itself through the identity check
		// above.
		if (this.getId() == null || other.getId() == null) {
			return false;
		}
		return this.getId().equals(other.getId());
	}

	public Sprint getTfsSprint() {
		return tfsSprint;
	}

	public void setTfsSprint(Sprint tfsSprint) {
		this.tfsSprint = tfsSprint;
	}

	public String getTfsProjectId() {
		return tfsProjectId;
	}

	public void setTfsProjectId(String tfsProjectId) {
		this.tfsProjectId = tfsProjectId;
	}

}
