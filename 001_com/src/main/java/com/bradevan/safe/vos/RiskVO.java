/*
 * Turns a persisted Risk entity into a serializable view object through its Risk constructor, or
 * starts empty through the no-arg constructor. The constructor wraps the status, the responsible
 * user and the risk register in their own VO types. It converts linked items and conversations
 * into ItemVO and ConversationVO, and copies the board, link and map collections into new
 * containers. Once built, the object keeps no tie to the Risk it came from, apart from the element
 * objects and references it shares.
 */
package com.bradevan.safe.vos;

import com.bradevan.safe.persistence.entity.BoardSprints;
import com.bradevan.safe.persistence.entity.BoardTeam;
import com.bradevan.safe.persistence.entity.Conversation;
import com.bradevan.safe.persistence.entity.ExternalLink;
import com.bradevan.safe.persistence.entity.Item;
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

	/**
	 * Leaves every field null except linkedItems and conversations, which start as empty lists
	 * from their initializers.
	 */
	public RiskVO() {
	}

	/**
	 * Expects a non-null risk. Each nested part is built only when PropertyValidator.isValid
	 * accepts the entity's value, and is left null otherwise.
	 */
	public RiskVO(Risk risk) {
		this.id = risk.getId();
		this.riskNumber = risk.getRiskNumber();
		this.riskTitle = risk.getRiskTitle();
		this.riskDesc = risk.getRiskDesc();
		this.mitigationActions = risk.getMitigationActions();
		this.impact = risk.getImpact();
		this.status = PropertyValidator.isValid(risk.getStatus()) ? new StatusVO(risk.getStatus()) : null;
		this.probability = risk.getProbability();
		this.raisedDate = risk.getRaisedDate();
		this.resolutionDate = risk.getResolutionDate();
		this.conversationCount = risk.getConversationCount();
		this.responsible = PropertyValidator.isValid(risk.getResponsible()) ? new UserVO(risk.getResponsible()) : null;
		this.linkedItemsIds = risk.getLinkedItemsIds();
		// Stores the entity's own list reference rather than a copy, so changes made through
		// either object show in the other.
		this.externalLinks = risk.getExternalLinks();
		this.riskRegister = PropertyValidator.isValid(risk.getRiskRegister()) ? new RiskRegisterVO(risk.getRiskRegister()) : null;
		this.notifyWatchers = risk.getNotifyWatchers();
		// new ArrayList copies only the references, so the BoardTeam elements are the same objects
		// the entity holds.
		this.boardTeams = PropertyValidator.isValid(risk.getBoardTeams()) ? new ArrayList<>(risk.getBoardTeams()) : null;
		this.boardSprints = PropertyValidator.isValid(risk.getBoardSprints()) ? new ArrayList<>(risk.getBoardSprints()): null; 
		// Replaces the reference stored a few steps above with a fresh list of the same ids. If
		// the entity's list fails the validity check, the field ends up null.
		this.linkedItemsIds = PropertyValidator.isValid(risk.getLinkedItemsIds()) ? new ArrayList<>(risk.getLinkedItemsIds()) : null; 
		this.linkedPiBoards = PropertyValidator.isValid(risk.getLinkedPiBoards()) ? new ArrayList<>(risk.getLinkedPiBoards()) : null;
		this.linkedSolutionBoards = PropertyValidator.isValid(risk.getLinkedSolutionBoards()) ? new ArrayList<>(risk.getLinkedSolutionBoards()) : null;
		this.linkedOrgCollections = PropertyValidator.isValid(risk.getLinkedOrgCollections()) ? new ArrayList<>(risk.getLinkedOrgCollections()) : null;
		// Copies the TFS fields one by one into a TFSAttributes owned by this VO instead of
		// sharing the entity's instance. The linked items, field-by-key and field-map values are
		// passed on exactly as their getters return them.
		if(risk.getTfsAttributes()!=null)
		{
			if(getTfsAttributes() == null)
				setTfsAttributes(new TFSAttributes());
			
			getTfsAttributes().setTfsFilter(risk.getTfsAttributes().getTfsFilter());
			getTfsAttributes().setTfsLinkType(risk.getTfsAttributes().getTfsLinkType());
			getTfsAttributes().setTfsId(risk.getTfsAttributes().getTfsId());
			getTfsAttributes().setTfsURL(risk.getTfsAttributes().getTfsURL());
			getTfsAttributes().setTfsProjectId(risk.getTfsAttributes().getTfsProjectId());
			getTfsAttributes().setTfsProject(risk.getTfsAttributes().getTfsProject());
			getTfsAttributes().setTfsItemType(risk.getTfsAttributes().getTfsItemType());
			getTfsAttributes().setTfsIterationPath(risk.getTfsAttributes().getTfsIterationPath());
			getTfsAttributes().setTfsAreaPath(risk.getTfsAttributes().getTfsAreaPath());
			getTfsAttributes().setTfsItemTypeIcon(risk.getTfsAttributes().getTfsItemTypeIcon());
			getTfsAttributes().setTfsLinkedItems(risk.getTfsAttributes().getTfsLinkedItems());
			getTfsAttributes().setTfsFieldByKey(risk.getTfsAttributes().getTfsFieldByKey());
			getTfsAttributes().setTfsFieldMap(risk.getTfsAttributes().getTfsFieldMap());
		}
		// Builds one ItemVO per entity Item, keeping their order. When the check fails, the field
		// keeps its initial empty list rather than becoming null.
		if (PropertyValidator.isValid(risk.getLinkedItems()))
		{
			this.linkedItems =  new ArrayList<ItemVO>();
			for (Item item : risk.getLinkedItems())
			{
				linkedItems.add(new ItemVO(item));
			}
		}
		// Appends to the list created by the field initializer, so a risk without valid
		// conversations yields an empty list, not null.
		if(PropertyValidator.isValid(risk.getConversations())) {
			for(Conversation conversation : risk.getConversations()) {
				this.conversations.add(new ConversationVO(conversation));
			}
		}
		// Copies keys and values into a new HashMap; the value objects themselves are shared with
		// the entity.
		this.linkedItemsById = PropertyValidator.isValid(risk.getLinkedItemsById()) ? new HashMap<>(risk.getLinkedItemsById()) : null; 
		this.activeBoardIds = PropertyValidator.isValid(risk.getActiveBoardIds()) ? new HashMap<>(risk.getActiveBoardIds()) : null;
	}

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
	private List<Map> linkedPiBoards;
	private List<Map> linkedSolutionBoards;
	private List<Map> linkedOrgCollections;
	private List<String> linkedItemsIds;
	/**
	 * Starts non-null so callers can iterate or append without a null check, unless setLinkedItems
	 * later stores null.
	 */
	private List<ItemVO> linkedItems = new ArrayList<>();
	private List<ExternalLink> externalLinks;
	private RiskRegisterVO riskRegister;
	private List<ConversationVO> conversations = new ArrayList<>();
	private Boolean notifyWatchers;
	private Map<String, Object> linkedItemsById;
	private Map<String, String> activeBoardIds;
	/**
	 * appUrl and fields are never filled by either constructor; they stay null until their setters
	 * are called.
	 */
	private String appUrl;
	private Map<String,Object> fields;
	private TFSAttributes tfsAttributes;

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

	public String getAppUrl() {
		return appUrl;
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

	/**
	 * Returns the live list, so adding to it changes this object's state directly.
	 */
	public List<ItemVO> getLinkedItems() {
		return linkedItems;
	}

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
	/**
	 * Null unless the source risk carried TFS attributes or a value was set through
	 * setTfsAttributes.
	 */
	public TFSAttributes getTfsAttributes() {
		return tfsAttributes;
	}

	public void setTfsAttributes(TFSAttributes tfsAttributes) {
		this.tfsAttributes = tfsAttributes;
	}
}
