/*
 * Builds a team-container link mirror either from a loosely typed map or from a TeamContainer
 * entity. Both paths copy the link's id, tenant, archive flag and row status, plus reduced team
 * and container mirrors with the same four fields. Either nested mirror stays null when
 * PropertyValidator.isValid rejects its source value.
 */
package com.bradevan.safe.change.stream.model;

import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.utils.PropertyValidator;

import java.util.Map;

public class TeamContainerMirror extends BaseEntityMirror {

	private TeamMirror team;
	private ContainerMirror container;
	
	public TeamContainerMirror() {
		
	}
	
	public TeamContainerMirror(Map<String, Object> teamContainerMap) {
		// String.valueOf turns a missing id into the text "null" rather than a null reference.
		this.id = String.valueOf(teamContainerMap.get("id"));
		if(PropertyValidator.isValid(teamContainerMap.get("team"))) {
			// This cast assumes the nested value is a Map<String, Object>; any other type throws
			// ClassCastException.
			@SuppressWarnings("unchecked")
			Map<String, Object> teamMap = (Map<String, Object>)teamContainerMap.get("team");
			TeamMirror tcTeam = new TeamMirror();
			tcTeam.setId(String.valueOf(teamMap.get("id")));
			if(PropertyValidator.isValid(teamMap.get("archive"))) {
				// Parsed from text, so only "true" in any letter case gives true and any other
				// text gives false.
				tcTeam.setArchive(Boolean.parseBoolean(String.valueOf(teamMap.get("archive"))));
			}
			
			if(PropertyValidator.isValid(teamMap.get("rowStatus"))) {
				// The value is parsed as a double and then truncated, so a value stored as a
				// decimal still fits the int field: "2.0" becomes 2. Non-numeric text throws
				// NumberFormatException.
				double rowStatus = Double.parseDouble(String.valueOf(teamMap.get("rowStatus")));
				tcTeam.setRowStatus((int)rowStatus);
			}
			// Tenant is copied without a check, so an absent key becomes the text "null".
			tcTeam.setTenant(String.valueOf(teamMap.get("tenant")));

			this.team = tcTeam;
		}
		if(PropertyValidator.isValid(teamContainerMap.get("container"))) {
			ContainerMirror tcContainer = new ContainerMirror();
			@SuppressWarnings("unchecked")
			Map<String, Object> containerMap = (Map<String, Object>)teamContainerMap.get("container");
			tcContainer.setId(String.valueOf(containerMap.get("id")));
			if(PropertyValidator.isValid(containerMap.get("archive"))) {
				tcContainer.setArchive(Boolean.parseBoolean(String.valueOf(containerMap.get("archive"))));
			}
			
			if(PropertyValidator.isValid(containerMap.get("rowStatus"))) {
				double rowStatus = Double.parseDouble(String.valueOf(containerMap.get("rowStatus")));
				tcContainer.setRowStatus((int)rowStatus);
			}
			tcContainer.setTenant(String.valueOf(containerMap.get("tenant")));

			this.container = tcContainer;
		}
		
		// When archive or rowStatus is absent, the field keeps whatever value it already held.
		if(PropertyValidator.isValid(teamContainerMap.get("archive"))) {
			this.archive = Boolean.parseBoolean(String.valueOf(teamContainerMap.get("archive")));
		}
		
		if(PropertyValidator.isValid(teamContainerMap.get("rowStatus"))) {
			double rowStatus = Double.parseDouble(String.valueOf(teamContainerMap.get("rowStatus")));
			this.rowStatus = (int)rowStatus;
		}
		this.tenant = String.valueOf(teamContainerMap.get("tenant"));
		
	}
	
	/**
	 * The entity path copies typed values directly, with no parsing.
	 */
	public TeamContainerMirror(TeamContainer teamContainer) {
		this.id = teamContainer.getId();
		if(PropertyValidator.isValid(teamContainer.getTeam())) {
			TeamMirror tcTeam = new TeamMirror();
			tcTeam.setId(teamContainer.getTeam().getId());
			tcTeam.setArchive(teamContainer.getTeam().isArchive());
			tcTeam.setRowStatus(teamContainer.getTeam().getRowStatus());
			tcTeam.setTenant(teamContainer.getTeam().getTenant());
			this.team = tcTeam;
		}
		if(PropertyValidator.isValid(teamContainer.getContainer())) {
			ContainerMirror tcContainer = new ContainerMirror();
			tcContainer.setId(teamContainer.getContainer().getId());
			tcContainer.setArchive(teamContainer.getContainer().isArchive());
			tcContainer.setRowStatus(teamContainer.getContainer().getRowStatus());
			tcContainer.setTenant(teamContainer.getContainer().getTenant());
			this.container = tcContainer;
		}
		this.tenant = teamContainer.getTenant();
		this.rowStatus = teamContainer.getRowStatus();
		this.archive = teamContainer.isArchive();
	}

	/**
	 * @return the team
	 */
	public TeamMirror getTeam() {
		return team;
	}

	/**
	 * @param team the team to set
	 */
	public void setTeam(TeamMirror team) {
		this.team = team;
	}

	/**
	 * @return the container
	 */
	public ContainerMirror getContainer() {
		return container;
	}

	/**
	 * @param container the container to set
	 */
	public void setContainer(ContainerMirror container) {
		this.container = container;
	}
}
