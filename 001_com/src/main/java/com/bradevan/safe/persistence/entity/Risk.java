/*
 * Holds one risk as a Spring Data MongoDB document: its title, description, mitigation actions,
 * impact and probability coordinates, status, dates and responsible user, plus links to items,
 * boards and collections, and its ALM sync state. Fields marked with Spring Data's @Transient,
 * such as appUrl, linkedItems, conversations and sendToAlm, live only on the in-memory object and
 * are never written to the store. Fields marked @DBRef are stored as references to other documents
 * rather than as embedded copies. toSimpleObject gives a small map view of the risk.
 * adjustLinkedItemIds folds the keys of linkedItemsById into linkedItemsIds.
 */
package com.bradevan.safe.persistence.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.bradevan.safe.annotations.GenerateFieldlog;
import com.bradevan.safe.annotations.GenerateLog;
import com.bradevan.safe.annotations.PushField;
import com.bradevan.safe.utils.PropertyValidator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.DBRef;

/**
 * @desc Class for creating risk
 */
@GenerateLog
@JsonIgnoreProperties(ignoreUnknown = true)
public class Risk extends BaseEntity {

    @Transient
    private String appUrl;

    @PushField
    private Integer riskNumber;

    @PushField
    @GenerateFieldlog
    private String riskTitle;

    @GenerateFieldlog
    private String riskDesc;

    @GenerateFieldlog
    private String mitigationActions;

    /**
     * Starts true, so a risk built in code, or read from JSON that lacks this property, keeps
     * watcher notification switched on.
     */
    private Boolean notifyWatchers = true;
    /**
     * Kept as a DBRef to the register's own document, so the register's data is not copied into
     * each risk.
     */
    @DBRef
    private RiskRegister riskRegister;
    /**
     * Not persisted, unlike linkedItemsIds below; it starts empty on every new instance and holds
     * whatever a caller places in it.
     */
    @PushField
    @Transient
    private List<Item> linkedItems = new ArrayList<Item>();
    @Transient
    private List<Conversation> conversations = new ArrayList<Conversation>();
    @PushField
    @GenerateFieldlog
    private List<String> linkedItemsIds;
    /**
     * Only its keys are read in this class, by adjustLinkedItemIds; its values are never inspected
     * here.
     */
    private Map<String, Object> linkedItemsById;
    /**
     * Starts as an empty list, so the getter returns a list rather than null until a setter
     * replaces it.
     */
    @DBRef
    private List<Watcher> watcherList = new ArrayList<>();
    private List<ExternalLink> externalLinks = new ArrayList<>();

    @PushField
    private List<BoardTeam> boardTeams;
    @PushField
    private List<BoardSprints> boardSprints;
    @PushField
    private List<Map> linkedPiBoards;
    @PushField
    private List<Map> linkedSolutionBoards;

    @PushField
    private List<Map> linkedOrgCollections;

    /**
     * Uses the same type as the entries of RiskMatrix's probabilities and impacts lists; nothing
     * in this class checks that it is one of those entries.
     */
    @GenerateFieldlog
    private RiskMatrixCoordinate impact;
    @GenerateFieldlog
    @PushField
    @DBRef
    private Status status;
    @GenerateFieldlog
    private RiskMatrixCoordinate probability;

    @GenerateFieldlog
    @PushField
    private Date raisedDate;

    @GenerateFieldlog
    @PushField
    private Date resolutionDate;

    @GenerateFieldlog
    @DBRef
    private User responsible;
    private Map<String, Object> fields;
    private Map<String, String> activeBoardIds;

    /**
     * Persisted separately from the transient conversations list, and nothing here keeps this
     * count in step with that list's size.
     */
    private Integer conversationCount = 0;

    @PushField
    TFSAttributes tfsAttributes;

    /**
     * almId, errorInAlmSync and almErrorMessage are independent fields; no code in this class sets
     * or clears them together.
     */
    @PushField
    private String almId;
    @PushField
    private Boolean errorInAlmSync = false;
    @PushField
    private String almErrorMessage;

    @PushField
    @DBRef
    private User fetchedBy;

    /**
     * Primitive and transient, so it is false on every new instance and is never stored.
     */
    @Transient
    private boolean sendToAlm = false;


    /**
     * Builds a new map each call with the keys id, riskNumber and riskTitle, plus status and
     * tfsAttributes when PropertyValidator.isValid accepts them, so callers can test for those two
     * keys being absent.
     */
    public Map<String, Object> toSimpleObject() {
        HashMap<String, Object> simpleObject = new HashMap<>();

        // Only the status id and title are copied into a nested map, so changes to the returned
        // map never reach the Status object.
        if (PropertyValidator.isValid(this.status)) {
            HashMap<String, String> status = new HashMap<>();
            status.put("id", this.status.getId());
            status.put("title", this.status.getTitle());
            simpleObject.put("status", status);
        }

        // id is the field inherited from BaseEntity; these three keys are always written, with
        // null values when the fields are unset, because HashMap accepts null values.
        simpleObject.put("id", id);
        simpleObject.put("riskNumber", riskNumber);
        simpleObject.put("riskTitle", riskTitle);

        // Copies only tfsId, tfsURL and tfsItemTypeIcon into a nested map under the key
        // tfsAttributes.
        if (PropertyValidator.isValid(tfsAttributes)) {
            HashMap<String, Object> tfsAttrib = new HashMap<>();
            tfsAttrib.put("tfsId", tfsAttributes.getTfsId());
            tfsAttrib.put("tfsURL", tfsAttributes.getTfsURL());
            tfsAttrib.put("tfsItemTypeIcon", tfsAttributes.getTfsItemTypeIcon());
            simpleObject.put("tfsAttributes", tfsAttrib);
        }

        return simpleObject;
    }

    public Integer getRiskNumber() {
        return riskNumber;
    }

    public void setRiskNumber(Integer riskNumber) {
        this.riskNumber = riskNumber;
    }

    public String getRiskDesc() {
        return riskDesc;
    }

    public void setRiskDesc(String riskDesc) {
        this.riskDesc = riskDesc;
    }

    public RiskRegister getRiskRegister() {
        return riskRegister;
    }

    /**
     * Returns the live list, so adding or removing watchers through it changes this risk directly.
     */
    public List<Watcher> getWatcherList() {
        return watcherList;
    }

    public void setWatcherList(List<Watcher> watcherList) {
        this.watcherList = watcherList;
    }

    public String getMitigationActions() {
        return mitigationActions;
    }

    public void setMitigationActions(String mitigationActions) {
        this.mitigationActions = mitigationActions;
    }

    public void setRiskRegister(RiskRegister riskRegister) {
        this.riskRegister = riskRegister;
    }

    public Integer getConversationCount() {
        return conversationCount;
    }

    public void setConversationCount(Integer conversationCount) {
        this.conversationCount = conversationCount;
    }

    public List<String> getLinkedItemsIds() {
        return linkedItemsIds;
    }

    public void setLinkedItemsIds(List<String> linkedItemsIds) {
        this.linkedItemsIds = linkedItemsIds;
    }

    public List<ExternalLink> getExternalLinks() {
        return externalLinks;
    }

    public void setExternalLinks(List<ExternalLink> externalLinks) {
        this.externalLinks = externalLinks;
    }

    public String getAppUrl() {
        return appUrl;
    }

    public void setAppUrl(String appUrl) {
        this.appUrl = appUrl;
    }

    public String getRiskTitle() {
        return riskTitle;
    }

    public void setRiskTitle(String riskTitle) {
        this.riskTitle = riskTitle;
    }

    /**
     * Returns the field itself, not a copy, so a caller's edits to the list change this transient
     * list on the entity.
     */
    public List<Item> getLinkedItems() {
        return linkedItems;
    }

    public void setLinkedItems(List<Item> linkedItems) {
        this.linkedItems = linkedItems;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public Date getRaisedDate() {
        return raisedDate;
    }

    public void setRaisedDate(Date raisedDate) {
        this.raisedDate = raisedDate;
    }

    public RiskMatrixCoordinate getImpact() {
        return impact;
    }

    public void setImpact(RiskMatrixCoordinate impact) {
        this.impact = impact;

    }

    public RiskMatrixCoordinate getProbability() {

        return probability;

    }

    public void setProbability(RiskMatrixCoordinate probability) {

        this.probability = probability;

    }

    public Date getResolutionDate() {
        return resolutionDate;

    }

    public void setResolutionDate(Date resolutionDate) {

        this.resolutionDate = resolutionDate;

    }

    public User getResponsible() {

        return responsible;
    }

    public List<Conversation> getConversations() {

        return conversations;
    }

    public void setConversations(List<Conversation> conversations) {

        this.conversations = conversations;
    }

    public void setResponsible(User responsible) {

        this.responsible = responsible;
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

    /**
     * Adds every key of linkedItemsById that is missing from linkedItemsIds to the end of that
     * list and removes nothing. For example, ids [a, b] with map keys {b, c} become [a, b, c]. The
     * list must accept add, because it is changed in place.
     */
    public void adjustLinkedItemIds() {

        // When the map fails validation, the method returns at once, so linkedItemsIds is left as
        // it is and may stay null.
        if (!PropertyValidator.isValid(linkedItemsById)) {
            return;
        }
        if (linkedItemsIds == null) {
            linkedItemsIds = new ArrayList<>();
        }
        // Built as a lookup set from the current ids, so each map key is checked in constant time
        // instead of scanning the list again for every key.
        Map<String, Boolean> map = new HashMap<>();
        for (int i = 0; i < linkedItemsIds.size(); i++) {
            map.put(linkedItemsIds.get(i), true);
        }

        // Map keys are unique, so this loop never appends the same id twice, but duplicates
        // already in linkedItemsIds are kept; the order of appended ids follows the map's own key
        // iteration order.
        Set<String> ids = linkedItemsById.keySet();
        for (String id : ids) {
            if (!map.containsKey(id)) {
                linkedItemsIds.add(id);
            }
        }
    }

    public Map<String, String> getActiveBoardIds() {
        return activeBoardIds;
    }

    public void setActiveBoardIds(Map<String, String> activeBoardIds) {
        this.activeBoardIds = activeBoardIds;
    }

    public String getAlmId() {
        return almId;
    }

    public void setAlmId(String almId) {
        this.almId = almId;
    }

    public Boolean getErrorInAlmSync() {
        return errorInAlmSync;
    }

    public void setErrorInAlmSync(Boolean errorInAlmSync) {
        this.errorInAlmSync = errorInAlmSync;
    }

    public String getAlmErrorMessage() {
        return almErrorMessage;
    }

    public void setAlmErrorMessage(String almErrorMessage) {
        this.almErrorMessage = almErrorMessage;
    }

    public User getFetchedBy() {
        return fetchedBy;
    }

    public void setFetchedBy(User fetchedBy) {
        this.fetchedBy = fetchedBy;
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

    public TFSAttributes getTfsAttributes() {
        return tfsAttributes;
    }

    public void setTfsAttributes(TFSAttributes tfsAttributes) {
        this.tfsAttributes = tfsAttributes;
    }

    public boolean isSendToAlm() {
        return sendToAlm;
    }

    public void setSendToAlm(boolean sendToAlm) {
        this.sendToAlm = sendToAlm;
    }
}
