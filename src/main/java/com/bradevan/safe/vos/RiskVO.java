/*
 * Holds a Risk as a serializable value object, built either empty for setter-driven use or from a
 * Risk entity through the copying constructor. The constructor turns status, responsible user,
 * risk register, linked items and conversations into their own VO types. It copies most
 * collections into new lists or maps, each guarded by PropertyValidator.isValid, so a rejected
 * value leaves the field null. appUrl and fields are never set by the constructor and are filled
 * only through setters.
 */
package com.bradevan.safe.vos;

import com.bradevan.safe.persistence.entity.BoardSprints;
import com.bradevan.safe.persistence.entity.BoardTeam;
import com.bradevan.safe.persistence.entity.Conversation;
import com.bradevan.safe.persistence.entity.ExternalLink;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.JiraAttributes;
import com.bradevan.safe.persistence.entity.Risk;
import com.bradevan.safe.persistence.entity.RiskMatrixCoordinate;
import com.bradevan.safe.persistence.entity.TFSAttributes;
import com.bradevan.safe.utils.PropertyValidator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RiskVO implements Serializable {

    private String id;
    private Integer riskNumber;
    private String riskTitle;
    private String riskDesc;
    private String mitigationActions;
    private RiskMatrixCoordinate impact;
    private StatusVO status;
    private RiskMatrixCoordinate probability;
    private Date raisedDate;
    private Date resolutionDate;
    private Integer conversationCount;
    private UserVO responsible;
    private List<BoardTeam> boardTeams;
    private List<BoardSprints> boardSprints;
    /**
     * The elements are raw Maps whose shape this class does not fix, and the constructor copies
     * these lists without inspecting the entries.
     */
    private List<Map> linkedPiBoards;
    private List<Map> linkedSolutionBoards;
    private List<Map> linkedOrgCollections;

    private List<String> linkedItemsIds;
    /**
     * Starts as an empty list, so a VO whose risk has no accepted linked items returns an empty
     * list from getLinkedItems instead of null, unlike the copied collections that fall back to
     * null.
     */
    private List<ItemVO> linkedItems = new ArrayList<>();
    private List<ExternalLink> externalLinks;
    private RiskRegisterVO riskRegister;
    /**
     * Also starts empty. The constructor appends to this same list instead of replacing it, so
     * converted conversations collect in the instance created here.
     */
    private List<ConversationVO> conversations = new ArrayList<>();
    private Boolean notifyWatchers;
    private Map<String, Object> linkedItemsById;
    private Map<String, String> activeBoardIds;
    private String appUrl;
    private Map<String, Object> fields;
    private TFSAttributes tfsAttributes;
    private JiraAttributes jiraAttributes;

    /**
     * Leaves every field null except linkedItems and conversations, which start as empty lists,
     * for building the VO field by field through setters.
     */
    public RiskVO() {
    }

    /**
     * Needs a non-null risk, since every step reads from it without a null check. Scalars and
     * Dates are assigned by reference. Validated collections are copied, so adding to or removing
     * from the VO's lists leaves the entity's lists alone, though the elements stay shared.
     */
    public RiskVO(Risk risk) {
        this.id = risk.getId();
        this.riskNumber = risk.getRiskNumber();
        this.riskTitle = risk.getRiskTitle();
        this.riskDesc = risk.getRiskDesc();
        this.mitigationActions = risk.getMitigationActions();
        this.impact = risk.getImpact();
        // Status, responsible and risk register each become their VO wrapper only when the
        // validator accepts the entity value. Otherwise the field stays null.
        this.status = PropertyValidator.isValid(risk.getStatus()) ? new StatusVO(risk.getStatus()) : null;
        this.probability = risk.getProbability();
        this.raisedDate = risk.getRaisedDate();
        this.resolutionDate = risk.getResolutionDate();
        this.conversationCount = risk.getConversationCount();
        this.responsible = PropertyValidator.isValid(risk.getResponsible()) ? new UserVO(risk.getResponsible()) : null;
        // A few steps later this reference is replaced by a copied list, or by null if the
        // validator rejects it.
        this.linkedItemsIds = risk.getLinkedItemsIds();
        // externalLinks and notifyWatchers are assigned directly, so the VO shares the entity's
        // list.
        this.externalLinks = risk.getExternalLinks();
        this.riskRegister = PropertyValidator.isValid(risk.getRiskRegister()) ? new RiskRegisterVO(risk.getRiskRegister()) : null;
        this.notifyWatchers = risk.getNotifyWatchers();
        // ArrayList's copy constructor makes a shallow copy: the list is new, but its BoardTeam,
        // BoardSprints and Map elements are the entity's own objects.
        this.boardTeams = PropertyValidator.isValid(risk.getBoardTeams()) ? new ArrayList<>(risk.getBoardTeams()) : null;
        this.boardSprints = PropertyValidator.isValid(risk.getBoardSprints()) ? new ArrayList<>(risk.getBoardSprints()) : null;
        this.linkedItemsIds = PropertyValidator.isValid(risk.getLinkedItemsIds()) ? new ArrayList<>(risk.getLinkedItemsIds()) : null;
        this.linkedPiBoards = PropertyValidator.isValid(risk.getLinkedPiBoards()) ? new ArrayList<>(risk.getLinkedPiBoards()) : null;
        this.linkedSolutionBoards = PropertyValidator.isValid(risk.getLinkedSolutionBoards()) ? new ArrayList<>(risk.getLinkedSolutionBoards()) : null;
        this.linkedOrgCollections = PropertyValidator.isValid(risk.getLinkedOrgCollections()) ? new ArrayList<>(risk.getLinkedOrgCollections()) : null;
        // On a newly constructed VO, tfsAttributes is still null here, so the inner check always
        // creates a new TFSAttributes. The thirteen values are then copied across one by one,
        // giving the VO its own holder object. The values themselves are passed exactly as the
        // entity's getters return them.
        if (risk.getTfsAttributes() != null) {
            if (this.getTfsAttributes() == null) {
                this.setTfsAttributes(new TFSAttributes());
            }

            this.getTfsAttributes().setTfsFilter(risk.getTfsAttributes().getTfsFilter());
            this.getTfsAttributes().setTfsLinkType(risk.getTfsAttributes().getTfsLinkType());
            this.getTfsAttributes().setTfsId(risk.getTfsAttributes().getTfsId());
            this.getTfsAttributes().setTfsURL(risk.getTfsAttributes().getTfsURL());
            this.getTfsAttributes().setTfsProjectId(risk.getTfsAttributes().getTfsProjectId());
            this.getTfsAttributes().setTfsProject(risk.getTfsAttributes().getTfsProject());
            this.getTfsAttributes().setTfsItemType(risk.getTfsAttributes().getTfsItemType());
            this.getTfsAttributes().setTfsIterationPath(risk.getTfsAttributes().getTfsIterationPath());
            this.getTfsAttributes().setTfsAreaPath(risk.getTfsAttributes().getTfsAreaPath());
            this.getTfsAttributes().setTfsItemTypeIcon(risk.getTfsAttributes().getTfsItemTypeIcon());
            this.getTfsAttributes().setTfsLinkedItems(risk.getTfsAttributes().getTfsLinkedItems());
            this.getTfsAttributes().setTfsFieldByKey(risk.getTfsAttributes().getTfsFieldByKey());
            this.getTfsAttributes().setTfsFieldMap(risk.getTfsAttributes().getTfsFieldMap());
        }
        // Unlike the TFS data, JiraAttributes is stored by reference, so the VO and the entity
        // point at the same object.
        if (risk.getJiraAttributes() != null) {
            setJiraAttributes(risk.getJiraAttributes());
        }
        // Rebuilds the list from scratch and wraps each Item in an ItemVO. If the validator
        // rejects the entity list, the empty default list stays in place.
        if (PropertyValidator.isValid(risk.getLinkedItems())) {
            this.linkedItems = new ArrayList<>();
            for (Item item : risk.getLinkedItems()) {
                this.linkedItems.add(new ItemVO(item));
            }
        }
        // Each Conversation becomes a ConversationVO, appended in the entity's order.
        // conversationCount is copied separately above and is not recomputed from this list.
        if (PropertyValidator.isValid(risk.getConversations())) {
            for (Conversation conversation : risk.getConversations()) {
                this.conversations.add(new ConversationVO(conversation));
            }
        }
        // Both maps are copied into new HashMaps, so keys and values are shared, but adding or
        // removing entries on the VO leaves the entity's maps unchanged.
        this.linkedItemsById = PropertyValidator.isValid(risk.getLinkedItemsById()) ? new HashMap<>(risk.getLinkedItemsById()) : null;
        this.activeBoardIds = PropertyValidator.isValid(risk.getActiveBoardIds()) ? new HashMap<>(risk.getActiveBoardIds()) : null;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getRiskNumber() {
        return riskNumber;
    }

    public void setRiskNumber(Integer riskNumber) {
        this.riskNumber = riskNumber;
    }

    public String getRiskTitle() {
        return riskTitle;
    }

    public void setRiskTitle(String riskTitle) {
        this.riskTitle = riskTitle;
    }

    public String getRiskDesc() {
        return riskDesc;
    }

    public void setRiskDesc(String riskDesc) {
        this.riskDesc = riskDesc;
    }

    public String getMitigationActions() {
        return mitigationActions;
    }

    public void setMitigationActions(String mitigationActions) {
        this.mitigationActions = mitigationActions;
    }

    public RiskMatrixCoordinate getImpact() {
        return impact;
    }

    public void setImpact(RiskMatrixCoordinate impact) {
        this.impact = impact;
    }

    public StatusVO getStatus() {
        return status;
    }

    public void setStatus(StatusVO status) {
        this.status = status;
    }

    /**
     * appUrl is not copied from the entity, so it stays null unless set through the setter.
     */
    public String getAppUrl() {
        return this.appUrl;
    }

    public void setAppUrl(String appUrl) {
        this.appUrl = appUrl;
    }

    public RiskMatrixCoordinate getProbability() {
        return probability;
    }

    public void setProbability(RiskMatrixCoordinate probability) {
        this.probability = probability;
    }

    public Date getRaisedDate() {
        return raisedDate;
    }

    public void setRaisedDate(Date raisedDate) {
        this.raisedDate = raisedDate;
    }

    public Date getResolutionDate() {
        return resolutionDate;
    }

    public void setResolutionDate(Date resolutionDate) {
        this.resolutionDate = resolutionDate;
    }

    public Integer getConversationCount() {
        return conversationCount;
    }

    public void setConversationCount(Integer conversationCount) {
        this.conversationCount = conversationCount;
    }

    public UserVO getResponsible() {
        return responsible;
    }

    public void setResponsible(UserVO responsible) {
        this.responsible = responsible;
    }

    public List<BoardTeam> getBoardTeams() {
        return boardTeams;
    }

    public void setBoardTeams(List<BoardTeam> boardTeams) {
        this.boardTeams = boardTeams;
    }

    public List<BoardSprints> getBoardSprints() {
        return boardSprints;
    }

    public void setBoardSprints(List<BoardSprints> boardSprints) {
        this.boardSprints = boardSprints;
    }

    public List<String> getLinkedItemsIds() {
        return linkedItemsIds;
    }

    public void setLinkedItemsIds(List<String> linkedItemsIds) {
        this.linkedItemsIds = linkedItemsIds;
    }

    public List<ItemVO> getLinkedItems() {
        return linkedItems;
    }

    /**
     * Replaces the default list, so passing null makes getLinkedItems return null.
     */
    public void setLinkedItems(List<ItemVO> linkedItems) {
        this.linkedItems = linkedItems;
    }

    public List<ExternalLink> getExternalLinks() {
        return externalLinks;
    }

    public void setExternalLinks(List<ExternalLink> externalLinks) {
        this.externalLinks = externalLinks;
    }

    public RiskRegisterVO getRiskRegister() {
        return riskRegister;
    }

    public void setRiskRegister(RiskRegisterVO riskRegister) {
        this.riskRegister = riskRegister;
    }

    public List<ConversationVO> getConversations() {
        return conversations;
    }

    /**
     * Replaces the list the constructor appended to, so passing null makes getConversations return
     * null.
     */
    public void setConversations(List<ConversationVO> conversations) {
        this.conversations = conversations;
    }

    public Boolean getNotifyWatchers() {
        return notifyWatchers;
    }

    public void setNotifyWatchers(Boolean notifyWatchers) {
        this.notifyWatchers = notifyWatchers;
    }

    public Map<String, Object> getLinkedItemsById() {
        return linkedItemsById;
    }

    public void setLinkedItemsById(Map<String, Object> linkedItemsById) {
        this.linkedItemsById = linkedItemsById;
    }

    public Map<String, String> getActiveBoardIds() {
        return activeBoardIds;
    }

    public void setActiveBoardIds(Map<String, String> activeBoardIds) {
        this.activeBoardIds = activeBoardIds;
    }
    
    /**
     * Never filled by the constructor, so it stays null until set.
     */
    public Map<String, Object> getFields() {
		return fields;
	}

	public void setFields(Map<String, Object> fields) {
		this.fields = fields;
	}

	public List<Map> getLinkedPiBoards() {
		return linkedPiBoards;
	}

	public void setLinkedPiBoards(List<Map> linkedPiBoards) {
		this.linkedPiBoards = linkedPiBoards;
	}

	public List<Map> getLinkedSolutionBoards() {
		return linkedSolutionBoards;
	}

	public void setLinkedSolutionBoards(List<Map> linkedSolutionBoards) {
		this.linkedSolutionBoards = linkedSolutionBoards;
	}

	public List<Map> getLinkedOrgCollections() {
		return linkedOrgCollections;
	}

	public void setLinkedOrgCollections(List<Map> linkedOrgCollections) {
		this.linkedOrgCollections = linkedOrgCollections;
	}

	public TFSAttributes getTfsAttributes() {
		return tfsAttributes;
	}

	/**
	 * Replaces the holder the constructor built, so later reads see the caller's object instead of
	 * the copy.
	 */
	public void setTfsAttributes(TFSAttributes tfsAttributes) {
		this.tfsAttributes = tfsAttributes;
	}

	public JiraAttributes getJiraAttributes() {
		return jiraAttributes;
	}

	public void setJiraAttributes(JiraAttributes jiraAttributes) {
		this.jiraAttributes = jiraAttributes;
	}
}
