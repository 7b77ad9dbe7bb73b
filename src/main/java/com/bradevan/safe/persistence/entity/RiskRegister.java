/*
 * Groups risks under a named register that carries a key, a status, a workflow, a risk matrix,
 * impact and probability lists, watchers, linked sessions, ALM filters and a field layout.
 * Referenced entities are stored as @DBRef links to their own documents. ownerName, sessionBoard
 * and isFavoriteOfCurrentUser are @Transient, so they must be filled on each loaded instance and
 * are never saved. lastRiskIndex is stored here, but nothing in this class changes it; callers
 * read it and write it back through its getter and setter.
 */
package com.bradevan.safe.persistence.entity;

import com.bradevan.safe.alm.entity.ALMFilter;
import com.bradevan.safe.annotations.GenerateFieldlog;
import com.bradevan.safe.annotations.GenerateLog;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.DBRef;

@GenerateLog
public class RiskRegister extends BaseEntity {

    @GenerateFieldlog
    private String registerName;
    /**
     * Persisted flag, separate from the transient per-user isFavoriteOfCurrentUser and from the
     * favoriteOfUsers list; nothing here keeps the three consistent.
     */
    private boolean isFavorite = false; ;
    @GenerateFieldlog
    @DBRef
    private Status status;
    /**
     * Declared as the concrete ArrayList type and left null until set, so callers must check for
     * null before adding to it.
     */
    @GenerateFieldlog
    private ArrayList<String> favoriteOfUsers;
    @Transient
    private boolean isFavoriteOfCurrentUser = false;
    @Transient
    private String ownerName;
    @GenerateFieldlog
    private String registerKey;
    /**
     * Starts at 0 on a new register; it is a boxed Integer, so the setter can also make it null.
     */
    @GenerateFieldlog
    private Integer lastRiskIndex = 0;
    /**
     * Has no initializer, unlike the watcher, impact and probability lists below, so it is null
     * until set.
     */
    @DBRef
    @GenerateFieldlog
    private List<Session> linkedSessions;
    @DBRef
    @GenerateFieldlog
    private WorkFlow workflow;
    @DBRef
    @GenerateFieldlog
    private RiskMatrix riskMatrix;

    @DBRef
    @GenerateFieldlog
    private List<Watcher> watcherList = new ArrayList<>();
    @DBRef
    @GenerateFieldlog
    private List<RiskImpact> impactList = new ArrayList<RiskImpact>();
    @DBRef
    @GenerateFieldlog
    private List<RiskProbability> probabilityList = new ArrayList<RiskProbability>();
    @Transient
    private SessionBoard sessionBoard;
    private String configId;
    private List<ALMFilter> almFilters;

    @DBRef
    private FieldsLayout layout;

    public RiskRegister() {
    }

    /**
     * Sets only the id inherited from BaseEntity and leaves every other field at its default.
     */
    public RiskRegister(String id) {
        this.id = id;
    }

    public String getRegisterName() {
        return registerName;
    }

    public List<RiskImpact> getImpactList() {
        return impactList;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public void setFavorite(boolean favorite) {
        isFavorite = favorite;
    }

    /**
     * The fully qualified name refers to the same RiskMatrix class in this package; it behaves the
     * same as the short name.
     */
    public com.bradevan.safe.persistence.entity.RiskMatrix getRiskMatrix() {
        return riskMatrix;
    }

    public void setRiskMatrix(com.bradevan.safe.persistence.entity.RiskMatrix riskMatrix) {
        this.riskMatrix = riskMatrix;
    }

    public void setImpactList(List<RiskImpact> impactList) {
        this.impactList = impactList;
    }

    public List<RiskProbability> getProbabilityList() {
        return probabilityList;
    }

    public String getRegisterKey() {
        return registerKey;
    }

    public void setRegisterKey(String registerKey) {
        this.registerKey = registerKey;
    }

    public void setProbabilityList(List<RiskProbability> probabilityList) {
        this.probabilityList = probabilityList;
    }

    public void setRegisterName(String registerName) {
        this.registerName = registerName;
    }

    public Integer getLastRiskIndex() {
        return lastRiskIndex;
    }

    public WorkFlow getWorkflow() {
        return workflow;
    }

    public List<Watcher> getWatcherList() {
        return watcherList;
    }

    public void setWatcherList(List<Watcher> watcherList) {
        this.watcherList = watcherList;
    }

    public void setWorkflow(WorkFlow workflow) {
        this.workflow = workflow;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public void setLastRiskIndex(Integer lastRiskIndex) {
        this.lastRiskIndex = lastRiskIndex;
    }

    public List<Session> getLinkedSessions() {
        return linkedSessions;
    }

    public void setLinkedSessions(List<Session> linkedSessions) {
        this.linkedSessions = linkedSessions;
    }

    public ArrayList<String> getFavoriteOfUsers() {
        return favoriteOfUsers;
    }

    public void setFavoriteOfUsers(ArrayList<String> favoriteOfUsers) {
        this.favoriteOfUsers = favoriteOfUsers;
    }

    /**
     * The getter and setter use different bean names (isFavoriteOfCurrentUser and
     * favoriteOfCurrentUser), so a mapper that pairs accessors by name sees two separate
     * properties; renaming either one changes what those mappers see.
     */
    public boolean getIsFavoriteOfCurrentUser() {
        return isFavoriteOfCurrentUser;
    }

    public void setFavoriteOfCurrentUser(boolean favoriteOfCurrentUser) {
        isFavoriteOfCurrentUser = favoriteOfCurrentUser;
    }

    public SessionBoard getSessionBoard() {
        return sessionBoard;
    }

    public void setSessionBoard(SessionBoard sessionBoard) {
        this.sessionBoard = sessionBoard;
    }

    public String getConfigId() {
        return configId;
    }

    public void setConfigId(String configId) {
        this.configId = configId;
    }

    public List<ALMFilter> getAlmFilters() {
        return almFilters;
    }

    public void setAlmFilters(List<ALMFilter> almFilters) {
        this.almFilters = almFilters;
    }

    public FieldsLayout getLayout() {
        return layout;
    }

    public void setLayout(FieldsLayout layout) {
        this.layout = layout;
    }


}
