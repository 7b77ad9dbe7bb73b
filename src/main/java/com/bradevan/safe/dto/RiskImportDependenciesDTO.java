/*
 * Holds lookups for a risk import: maps keyed by email, status title, item key and risk level
 * title; lists of statuses and of risk matrix coordinates for probabilities and impacts; a status
 * cache; and the logged-in user. Every collection starts empty rather than null, so readers can
 * query or iterate before anything is loaded; only loggedInUser starts null. Getters hand out the
 * stored collections themselves, so entries put in through a getter are seen by every later reader
 * of this object.
 */
package com.bradevan.safe.dto;

import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.RiskLevel;
import com.bradevan.safe.persistence.entity.RiskMatrixCoordinate;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RiskImportDependenciesDTO {
    /**
     * HashMap keys match exactly, so a lookup succeeds only when the key has the same case and
     * spacing as the one used to fill the map.
     */
    private Map<String, User> usersByEmail = new HashMap<>();
    private Map<String, Status> statusesByTitle = new HashMap<>();
    /**
     * Kept apart from statusesByTitle; the class does no sorting itself, so the order is whatever
     * list the setter received.
     */
    private List<Status> sortedStatuses = new ArrayList<>();
    private List<Status> tfsStatuses = new ArrayList<>();
    private Map<String, Item> linkedItemsByKey = new HashMap<>();
    private List<RiskMatrixCoordinate> probabilities = new ArrayList<>();
    private List<RiskMatrixCoordinate> impacts = new ArrayList<>();
    private Map<String, RiskLevel> riskLevelsByTitle = new HashMap<>();
    
    // Cache of JIRA statuses
    private Map<String, Status> jiraStatusCache = new HashMap<>();
    /**
     * Starts null and stays null until setLoggedInUser is called.
     */
    private User loggedInUser;

    public Map<String, User> getUsersByEmail() { return usersByEmail; }
    public void setUsersByEmail(Map<String, User> usersByEmail) { this.usersByEmail = usersByEmail; }

    public Map<String, Status> getStatusesByTitle() { return statusesByTitle; }
    public void setStatusesByTitle(Map<String, Status> statusesByTitle) { this.statusesByTitle = statusesByTitle; }

    public List<Status> getSortedStatuses() { return sortedStatuses; }
    public void setSortedStatuses(List<Status> sortedStatuses) { this.sortedStatuses = sortedStatuses; }

    public List<Status> getTfsStatuses() { return tfsStatuses; }
    public void setTfsStatuses(List<Status> tfsStatuses) { this.tfsStatuses = tfsStatuses; }

    public Map<String, Item> getLinkedItemsByKey() { return linkedItemsByKey; }
    public void setLinkedItemsByKey(Map<String, Item> linkedItemsByKey) { this.linkedItemsByKey = linkedItemsByKey; }

    public List<RiskMatrixCoordinate> getProbabilities() { return probabilities; }
    public void setProbabilities(List<RiskMatrixCoordinate> probabilities) { this.probabilities = probabilities; }

    public List<RiskMatrixCoordinate> getImpacts() { return impacts; }
    public void setImpacts(List<RiskMatrixCoordinate> impacts) { this.impacts = impacts; }

    public Map<String, RiskLevel> getRiskLevelsByTitle() { return riskLevelsByTitle; }
    public void setRiskLevelsByTitle(Map<String, RiskLevel> riskLevelsByTitle) { this.riskLevelsByTitle = riskLevelsByTitle; }

    public User getLoggedInUser() { return loggedInUser; }
    public void setLoggedInUser(User loggedInUser) { this.loggedInUser = loggedInUser; }

    public Map<String, Status> getJiraStatusCache() { return jiraStatusCache; }
    public void setJiraStatusCache(Map<String, Status> jiraStatusCache) { this.jiraStatusCache = jiraStatusCache; }
}
