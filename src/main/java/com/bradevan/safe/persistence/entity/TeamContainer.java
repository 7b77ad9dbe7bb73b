/*
 * Links one team to one container as a stored entity, with both ends held as lazy references and a
 * numeric sequence. Constructors either keep the given Team and Container objects or build reduced
 * copies that carry only the id or a few identity fields. Several fields are transient view or
 * control state that never reach the database. Equality is by id alone, and toSimpleObject turns
 * the pair into nested maps.
 */
package com.bradevan.safe.persistence.entity;

import com.bradevan.safe.annotations.GenerateFieldlog;
import com.bradevan.safe.annotations.PushField;

import java.util.HashMap;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.DBRef;

public class TeamContainer extends BaseEntity  {
	
	
	@PushField	
    @GenerateFieldlog
    @DBRef(lazy=true)
    private Team team;

    @PushField
    @GenerateFieldlog
    @DBRef(lazy=true)
    private Container container;
    
   
    /**
     * Defaults to System.nanoTime() integer-divided by 100000 before boxing, so instances created
     * later in the same JVM get equal or larger values; a nanoTime of 123,456,789,000 gives
     * 1,234,567.0.
     */
    private Double sequence = new Double((System.nanoTime() / 100000));


    /**
     * Transient, so isActive, reviewMode and fid are never written to the document; the two flags
     * start false.
     */
    @Transient
    private Boolean isActive = false;
    
    @Transient
    private Boolean reviewMode = false;
    
    @Transient
	private String fid;
    
    private String sessionBoardId;

    private String nextStateId;

    /** When true the entity interceptors log no activity for this save; not stored. */
    @Transient
    private boolean suspendActivity;

    
    
    public TeamContainer() {
		super();
    }
    
    public TeamContainer(String id) {
    	super(id);
    }
    
    public TeamContainer(String id, Team team, Container container) {
    	// Keeps only the ids of team and container by wrapping them in new id-only objects; both
    	// arguments must be non-null.
    	this.id = id;
    	Team minTeam = new Team(team.getId());
    	this.team = minTeam; 
    	Container minContainer = new Container(container.getId());
    	this.container = minContainer;
    }
    
    public TeamContainer(Team team, Container container) {
    	this.team = team; 
    	this.container = container;
    }
    
    /**
     * @param id
     * @param team
     * @param container
     * @param sequence
     * @param originItemId
     */
    public TeamContainer(String id, Team team, Container container, Double sequence, String originItemId, String duplicateOf) {
    	super(id);
    	// Builds fresh Team and Container objects from the arguments' id, title, origin id and
    	// duplicate id, plus the container's sequence.
    	this.team = new Team(team.getId(), team.getTitle(), team.getOriginItemId(), team.getDuplicateOfId());
    	this.container = new Container(container.getId(), container.getTitle(), container.getSequence(), container.getOriginItemId(), container.getDuplicateOfId());
    	this.sequence = sequence;
    	this.setOriginItemId(originItemId);
    	this.setDuplicateOfId(duplicateOf);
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

	public Double getSequence() {
		return sequence;
	}


	public void setSequence(Double sequence) {
		this.sequence = sequence;
	}

	
	public Boolean getIsActive() {
		return isActive;
	}
	
	
	public void setIsActive(Boolean isActive) {
		this.isActive = isActive;
	}


	/*
	 * Equality by id only; an entity without an id matches any other of this class.
	 * */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TeamContainer other = (TeamContainer) obj;
		if (getId() != null && other.getId() != null && !getId().equals(other.getId()))
			return false;
		return true;
	}
	
	public HashMap<String, ? super Object> toSimpleObject() {
		HashMap<String, ? super Object> rowData = new HashMap<String, Object>();
		rowData.put("id", this.id);
		// Calls toSimpleObject on both ends, so team and container must be set; with lazy
		// references this access loads them.
		rowData.put("team", this.team.toSimpleObject());
		rowData.put("container", this.container.toSimpleObject());
		return rowData;
    }

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public Boolean getReviewMode() {
		return reviewMode;
	}

	public void setReviewMode(Boolean reviewMode) {
		this.reviewMode = reviewMode;
	}

	public String getSessionBoardId() {
		return sessionBoardId;
	}

	public void setSessionBoardId(String sessionBoardId) {
		this.sessionBoardId = sessionBoardId;
	}

	public String getNextStateId() {
		return nextStateId;
	}

	public void setNextStateId(String nextStateId) {
		this.nextStateId = nextStateId;
	}

	public boolean isSuspendActivity() {
		return suspendActivity;
	}

	public void setSuspendActivity(boolean suspendActivity) {
		this.suspendActivity = suspendActivity;
	}
}
