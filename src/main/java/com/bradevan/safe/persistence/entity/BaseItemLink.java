/*
 * BaseItemLink is a persistence entity that ties a base item to targets through string ids for
 * session, team, sprint, risk, lane, kanban and more, with id-keyed maps and transient resolved
 * objects beside them. Constructors fill different subsets of fields, leaving the rest at declared
 * defaults. copy() builds a duplicate through the broad eighteen-argument constructor, gives it a
 * fresh ObjectId, and records duplicate and origin ids on both copy and source. Equality rests
 * only on the exact class and the entity id.
 */
package com.bradevan.safe.persistence.entity;

import com.bradevan.safe.annotations.GenerateFieldlog;
import com.bradevan.safe.annotations.GenerateLog;
import com.bradevan.safe.annotations.PushField;
import com.bradevan.safe.utils.PropertyValidator;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.DBRef;

/**
 * This class provides link between baseItem and item<br>
 *
 */

@GenerateLog
public class BaseItemLink extends BaseEntity implements Cloneable {

    private static final long serialVersionUID = 6007521251768393999L;
    private String customId;

    @GenerateFieldlog
    @PushField
    private String sessionId;

    @GenerateFieldlog
    @PushField
    private String sessionBoardId;

    @PushField
    private String solutionId;

    @PushField
    private String scrumOfScrumId;

    @PushField
    private String teamId;

    @PushField
    private String sprintId;

    @PushField
    private String teamContainerId;

    @GenerateFieldlog
    @PushField
    private String linkType;

    @GenerateFieldlog
    @PushField
    private String baseItemId;

    /**
     * Unlike the other references this is a BSON ObjectId rather than a string, so it is set and
     * read as an ObjectId, not as text.
     */
    @GenerateFieldlog
    @PushField
    private ObjectId backlogItemId;


    /**
     * Id-keyed map of linked base items that is persisted, whereas the single resolved
     * linkedBaseItem below is not.
     */
    @PushField
    private Map<String, Object> linkedBaseItemById;

    @PushField
    @Transient
    private BaseItem linkedBaseItem;

    @PushField
    private String itemId;

    @PushField
    private String almItemId;

    @PushField
    private String almType;

    @PushField
    private String type;

    @PushField
    private Map<String, Object> linkedItemById;
    
    @PushField
    private Set<String> workSpaceIds;

    @PushField
    @Transient
    private Item linkedItem;
    
    @PushField
    private String riskId;
    
    @GenerateFieldlog
    @PushField
    private String laneId;
    
    @GenerateFieldlog
    @PushField
    private String kanbanId;
    
    @PushField
    private String releaseTrainId;

    @PushField
    private String themeId;
    
    private Integer backlogLevel;
    
    @PushField
    private Map<String, Object> linkedRiskById;
    
    @Transient
    @PushField
    private Risk linkedRisk;

    /**
     * Default ordering value taken at construction: System.nanoTime() divided by 100000 with long
     * integer division, then boxed, so 1,234,567,890,000 ns gives 12345678.0; nanoTime has an
     * arbitrary origin, so this only orders links created within one JVM run.
     */
    @PushField
    private Double sequence = new Double(System.nanoTime()/100000l);

    @Transient
    @PushField
    private boolean deleted;
    
    @PushField
    private Boolean isSystemLink;
    
    @Transient
    private Object oldState;
    
    /**
     * Starts at 1.0 unless a constructor or setter replaces it.
     */
    @PushField
    private Double weightage =1.0;

    @PushField
    @DBRef
    private FieldsLayout layout;

    @PushField
    @DBRef
    private FieldsLayout childLayout;

    /****************************
     * Constructor
     ***************************/

    public BaseItemLink() {
    	super();
    }

    public BaseItemLink(final String id) {
        super(id);
    }

    /**
     * Sets only these five fields; sequence keeps its nanoTime-based default and weightage stays
     * 1.0.
     */
    public BaseItemLink(final String sessionId, final String linkType, final String teamId, final String baseItemId, final String type){
        this.sessionId = sessionId;
        this.linkType = linkType;
        this.teamId = teamId;
        this.baseItemId = baseItemId;
        this.type = type;
    }
    
    public BaseItemLink(final String sessionId, final String linkType, final String baseItemId){
    	this.sessionId = sessionId;
    	this.linkType = linkType;
    	this.baseItemId = baseItemId;
    }
    
    /**
     * In this two-string overload the first argument is a release train id, not a session id as in
     * the longer overloads.
     */
    public BaseItemLink(final String releaseTrainId, final String type) {
    	this.releaseTrainId = releaseTrainId;
    	this.type = type;
    }
    
    public BaseItemLink(final String sessionId, final String linkType, final String teamId, final String type){
    	this.sessionId = sessionId;
    	this.linkType = linkType;
    	this.teamId = teamId;
    	this.type = type;
    }
    
    

    /**
     * Keeps the given set itself, so later changes to that set show through this link.
     */
    public BaseItemLink(Set<String> workSpaceIds) {
		super();
		this.workSpaceIds = workSpaceIds;
	}

	/**
	 * Assigns the given sequence and weightage over the field initializers, so passing null leaves
	 * them null instead of the nanoTime-based value or 1.0.
	 */
	public BaseItemLink(final String sessionId, final String solutionId, final String scrumOfScrumId, final String teamId,
                        final String sprintId, final String baseItemId, final Map<String, Object> linkedBaseItemById, final BaseItem linkedBaseItem,
                        final String itemId, final Map<String, Object> linkedItemById, final Item linkedItem, final String riskId,final Map<String, Object> linkedRiskById, final Risk linkedRisk,
                        final Double sequence, final boolean isDeleted, final Boolean isSystemLink, final Double weightage) {
        this.sessionId = sessionId;
        this.solutionId = solutionId;
        this.scrumOfScrumId = scrumOfScrumId;
        this.teamId = teamId;
        this.sprintId = sprintId;
        this.baseItemId = baseItemId;
        this.linkedBaseItemById = linkedBaseItemById;
        this.linkedBaseItem = linkedBaseItem;
        this.itemId = itemId;
        this.linkedItemById = linkedItemById;
        this.linkedItem = linkedItem;
        this.riskId = riskId;
        this.linkedRiskById = linkedRiskById;
        this.linkedRisk = linkedRisk;
        this.sequence = sequence;
        this.deleted = isDeleted;
        this.isSystemLink = isSystemLink;
        this.weightage = weightage;
    }
    
    /**
     * Takes the same eighteen fields as the long constructor and shares the maps and resolved
     * objects with the source; id, linkType, sessionBoardId, laneId, kanbanId, workSpaceIds,
     * layouts and the other fields are not carried over.
     */
    public BaseItemLink(final BaseItemLink copyLink) {
        this.sessionId = copyLink.sessionId;
        this.solutionId = copyLink.solutionId;
        this.scrumOfScrumId = copyLink.scrumOfScrumId;
        this.teamId = copyLink.teamId;
        this.sprintId = copyLink.sprintId;
        this.baseItemId = copyLink.baseItemId;
        this.linkedBaseItemById = copyLink.linkedBaseItemById;
        this.linkedBaseItem = copyLink.linkedBaseItem;
        this.itemId = copyLink.itemId;
        this.linkedItemById = copyLink.linkedItemById;
        this.linkedItem = copyLink.linkedItem;
        this.riskId = copyLink.riskId;
        this.linkedRiskById = copyLink.linkedRiskById;
        this.linkedRisk = copyLink.linkedRisk;
        this.sequence = copyLink.sequence;
        this.deleted = copyLink.deleted;
        this.isSystemLink = copyLink.isSystemLink;
        this.weightage = copyLink.weightage;
    }

    /**
     * Only the eighteen constructor fields transfer, with maps and resolved objects shared. Origin
     * follows the chain: copying original A gives B with duplicateOfId A and originItemId A, and
     * copying B gives C with duplicateOfId B and originItemId still A.
     */
    public BaseItemLink copy() {
        BaseItemLink copyItem = new BaseItemLink(this.sessionId, this.solutionId, this.scrumOfScrumId, this.teamId, this.sprintId,
                this.baseItemId, this.linkedBaseItemById, this.linkedBaseItem, this.itemId, this.linkedItemById, this.linkedItem,
                this.riskId, this.linkedRiskById, this.linkedRisk, this.sequence, this.deleted, this.isSystemLink, this.weightage);
        copyItem.setId(ObjectId.get().toString());
        copyItem.setTenant(this.getTenant());
        copyItem.setDuplicateOfId(this.getId());
        copyItem.setOriginItemId(this.getOriginItemId() == null ? this.getId() : this.getOriginItemId());
        // The source is changed too, so a second copy() call overwrites duplicateToId with the
        // later copy's id.
        this.setDuplicateToId(copyItem.getId());
        return copyItem;

    }

    /*********************************************************************************
     * Exposed methods
     ********************************************************************************/

    @Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Comparing getClass() rather than using instanceof means an instance of a subclass never
		// equals a BaseItemLink, even when the ids match.
		if (getClass() != obj.getClass()) {
			return false;
		}
		BaseItemLink other = (BaseItemLink) obj;
		// Two distinct instances of this exact class are equal only when both have ids and those
		// ids match. A link with a null id equals only itself.
		if (getId() == null || !getId().equals(other.getId())) {
			return false;
		}
		
		return true;
	}


    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(final String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionBoardId() {
        return sessionBoardId;
    }

    public void setSessionBoardId(String sessionBoardId) {
        this.sessionBoardId = sessionBoardId;
    }

    public String getSolutionId() {
        return solutionId;
    }

    public void setSolutionId(final String solutionId) {
        this.solutionId = solutionId;
    }

    public String getScrumOfScrumId() {
        return scrumOfScrumId;
    }

    public void setScrumOfScrumId(final String scrumOfScrumId) {
        this.scrumOfScrumId = scrumOfScrumId;
    }

    public String getTeamId() {
        return teamId;
    }

    public void setTeamId(final String teamId) {
        this.teamId = teamId;
    }

    public String getSprintId() {
        return sprintId;
    }

    public void setSprintId(final String sprintId) {
        this.sprintId = sprintId;
    }

    public String getBaseItemId() {
        return baseItemId;
    }

    public void setBaseItemId(final String baseItemId) {
        this.baseItemId = baseItemId;
    }

    public Map<String, Object> getLinkedBaseItemById() {
        return linkedBaseItemById;
    }

    public void setLinkedBaseItemById(final Map<String, Object> linkedBaseItemById) {
        this.linkedBaseItemById = linkedBaseItemById;
    }

    public BaseItem getLinkedBaseItem() {
        return linkedBaseItem;
    }

    public void setLinkedBaseItem(final BaseItem linkedBaseItem) {
        this.linkedBaseItem = linkedBaseItem;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(final String itemId) {
        this.itemId = itemId;
    }
    
    public String getAlmItemId() {
		return almItemId;
	}

	public void setAlmItemId(String almItemId) {
		this.almItemId = almItemId;
	}

	public String getAlmType() {
		return almType;
	}

	public void setAlmType(String almType) {
		this.almType = almType;
	}

	public Map<String, Object> getLinkedItemById() {
        return linkedItemById;
    }

    public void setLinkedItemById(final Map<String, Object> linkedItemById) {
        this.linkedItemById = linkedItemById;
    }

    public Item getLinkedItem() {
        return linkedItem;
    }

    public void setLinkedItem(final Item linkedItem) {
        this.linkedItem = linkedItem;
    }

    public String getRiskId() {
        return riskId;
    }

    public void setRiskId(final String riskId) {
        this.riskId = riskId;
    }

    /**
	 * @return the linkedRiskById
	 */
	public Map<String, Object> getLinkedRiskById() {
		return linkedRiskById;
	}

	/**
	 * @param linkedRiskById the linkedRiskById to set
	 */
	public void setLinkedRiskById(Map<String, Object> linkedRiskById) {
		this.linkedRiskById = linkedRiskById;
	}

	/**
     * @return the linkedRisk
     */
    public Risk getLinkedRisk() {
        return linkedRisk;
    }

    /**
     * @param linkedRisk the linkedRisk to set
     */
    public void setLinkedRisk(Risk linkedRisk) {
        this.linkedRisk = linkedRisk;
    }

    public Double getSequence() {
        return sequence;
    }

    public void setSequence(final Double sequence) {
        this.sequence = sequence;
    }

    public boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(final boolean isDeleted) {
        this.deleted = isDeleted;
    }

    /**
     * Boxed, so it is null when never set; unboxing it without a check throws
     * NullPointerException.
     */
    public Boolean getIsSystemLink() {
        return isSystemLink;
    }

    public void setIsSystemLink(final Boolean isSystemLink) {
        this.isSystemLink = isSystemLink;
    }

    public String getType() {
        return type;
    }

    public void setType(final String type) {
        this.type = type;
    }

    public Double getWeightage() {
        return weightage;
    }

    public void setWeightage(final Double weightage) {
        this.weightage = weightage;
    }

    public String getLaneId() {
        return laneId;
    }

    public void setLaneId(String laneId) {
        this.laneId = laneId;
    }

    public String getKanbanId() {
        return kanbanId;
    }

    public void setKanbanId(String kanbanId) {
        this.kanbanId = kanbanId;
    }

    public String getReleaseTrainId() {
    	return releaseTrainId;
    }
    
    public void setReleaseTrainId(String releaseTrainId) {
    	this.releaseTrainId = releaseTrainId;
    }

    public String getThemeId() {
    	return themeId;
    }

    public void setThemeId(String themeId) {
    	this.themeId = themeId;
    }

    public String getLinkType() {
        return linkType;
    }

    public void setLinkType(final String linkType) {
        this.linkType = linkType;
    }

    public void adjustLinkedItemIds(){
        if(PropertyValidator.isValid(this.linkedItemById)){
            Map<String, Boolean> itemIdsMap = new HashMap<>();
            itemIdsMap.put(this.itemId, true);
        }
    }

    public Integer getBacklogLevel() {
        return backlogLevel;
    }

    public void setBacklogLevel(Integer backlogLevel) {
        this.backlogLevel = backlogLevel;
    }

	public ObjectId getBacklogItemId() {
		return backlogItemId;
	}

	public void setBacklogItemId(ObjectId backlogItemId) {
		this.backlogItemId = backlogItemId;
	}
    
	/**
	 * @return the workSpaceIds
	 */
	public Set<String> getWorkSpaceIds() {
		return workSpaceIds;
	}

	/**
	 * @param workSpaceIds the workSpaceIds to set
	 */
	public void setWorkSpaceIds(Set<String> workSpaceIds) {
		this.workSpaceIds = workSpaceIds;
	}

	/**
	 * @return the teamContainerId
	 */
	public String getTeamContainerId() {
		return teamContainerId;
	}

	/**
	 * @param teamContainerId the teamContainerId to set
	 */
	public void setTeamContainerId(String teamContainerId) {
		this.teamContainerId = teamContainerId;
	}

    public String getCustomId() {
        return customId;
    }

    public void setCustomId(String customId) {
        this.customId = customId;
    }

    public FieldsLayout getLayout() {
        return layout;
    }

    public void setLayout(FieldsLayout layout) {
        this.layout = layout;
    }

    public FieldsLayout getChildLayout() {
        return childLayout;
    }

    public void setChildLayout(FieldsLayout childLayout) {
        this.childLayout = childLayout;
    }

    /**
     * Unlike copy(), this assigns no new id and records no duplicate or origin links; it returns
     * whatever super.clone() produces, and implementing Cloneable lets Object.clone proceed.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
