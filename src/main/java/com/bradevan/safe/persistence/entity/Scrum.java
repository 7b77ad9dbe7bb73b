/*
 * Holds one team's entry in a scrum of scrums: free-text notes, the team, scrum master, product
 * owner and other participants, stored as MongoDB document references, plus a set of reminder
 * keys. initializeRemainderListFromEmailConfig rebuilds that set from an email-configuration map,
 * and getRemainderList creates an empty set when none exists, so it never returns null.
 */
package com.bradevan.safe.persistence.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.bradevan.safe.annotations.GenerateFieldlog;
import com.bradevan.safe.utils.PropertyValidator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.data.mongodb.core.mapping.DBRef;

/**
 * Unknown JSON properties are skipped when deserializing instead of causing a failure.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class Scrum extends BaseEntity{
	
	private static final long serialVersionUID = 7936961165246591856L;
	public static enum Type {Notes, Impediments, Comments};

	@GenerateFieldlog
	private String notes;
	
	@GenerateFieldlog 
	@DBRef
	private Team team;
	
	@DBRef
	private User scrumMaster;
	
	@DBRef
	private User productOwner;
	
	@DBRef
	private List<User> otherParticipants;
	
	private Set<String> remainderList;

	/**
	 * Replaces the reminder set rather than merging into it. A key is added only when its map
	 * value equals Boolean.TRUE, so the string "true" or a missing entry does not count. For
	 * example, {Highlights: true, Impediment: false} gives {"Highlights"}. If the map fails
	 * PropertyValidator.isValid, the set is empty, not null.
	 */
	public void initializeRemainderListFromEmailConfig(HashMap<String, Object> emailConfiguration) {
		
		Set<String> remainder=new HashSet<>();
		
		if (PropertyValidator.isValid(emailConfiguration)){
			if (Boolean.TRUE.equals(emailConfiguration.get("Highlights"))) remainder.add("Highlights");
			if (Boolean.TRUE.equals(emailConfiguration.get(WorkFlow.WorkFlowType.Impediment.name()))) remainder.add(WorkFlow.WorkFlowType.Impediment.name());
			if (Boolean.TRUE.equals(emailConfiguration.get(WorkFlow.WorkFlowType.ActionPoint.name()))) remainder.add(WorkFlow.WorkFlowType.ActionPoint.name());
		}
		this.remainderList = remainder;
	}

	public Scrum() {}

    public Scrum(String id) {
        super(id);
    }

    public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public Team getTeam() {
		return team;
	}

	public void setTeam(Team team) {
		this.team = team;
	}

	public User getScrumMaster() {
		return scrumMaster;
	}

	public void setScrumMaster(User scrumMaster) {
		this.scrumMaster = scrumMaster;
	}

	public User getProductOwner() {
		return productOwner;
	}

	public void setProductOwner(User productOwner) {
		this.productOwner = productOwner;
	}

	public List<User> getOtherParticipants() {
		return otherParticipants;
	}

	public void setOtherParticipants(List<User> otherParticipants) {
		this.otherParticipants = otherParticipants;
	}

	public Set<String> getRemainderList() {
		// Stores the new empty set, so later additions through the returned set are kept on this
		// entity.
		if (remainderList == null) remainderList=new HashSet<>();
		return remainderList;
	}

	public void setRemainderList(Set<String> remainderList) {
		this.remainderList = remainderList;
	}

}
