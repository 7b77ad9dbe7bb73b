/*
 * Collects per-group metrics. Two HashSets gather distinct event and company names, and a long
 * adds up the total item count.
 */
package com.bradevan.safe.dto;

import java.util.HashSet;
import java.util.Set;

public class GroupMetricsDTO extends BaseDTO{

    /**
     * A HashSet drops duplicates, so size() gives the distinct count. Its iteration order is not
     * defined.
     */
    Set<String> distinctEvents = new HashSet<>();
    Set<String> distinctCompanies = new HashSet<>();
    long totalItems = 0;
    public Set<String> getDistinctEvents() {
        return distinctEvents;
    }
    public void setDistinctEvents(Set<String> distinctEvents) {
        this.distinctEvents = distinctEvents;
    }
    public Set<String> getDistinctCompanies() {
        return distinctCompanies;
    }
    public void setDistinctCompanies(Set<String> distinctCompanies) {
        this.distinctCompanies = distinctCompanies;
    }
    public long getTotalItems() {
        return totalItems;
    }
    public void setTotalItems(long totalItems) {
        this.totalItems = totalItems;
    }
    
}
