/*
 * Carries a list of user interaction records together with total, active and archived counts and
 * an optional average engagement score.
 */
package com.bradevan.safe.dto;

import java.util.List;

public class UserInteractionResponseDTO extends BaseDTO {
    private List<UserInteractionDTO> data;
    /**
     * The counts are boxed Long values, so each may be null when not supplied, and callers that
     * unbox them must check first.
     */
    private Long totalCount;
    private Long activeCount;
    private Long archivedCount;
    private Double averageEngagementScore;

    public UserInteractionResponseDTO() {
    }

    /**
     * Fills only the list and the three counts, so averageEngagementScore stays null until
     * setAverageEngagementScore is called. For example, new UserInteractionResponseDTO(list, 10L,
     * 7L, 3L) gives a null score.
     */
    public UserInteractionResponseDTO(List<UserInteractionDTO> data,
                                      Long totalCount,
                                      Long activeCount,
                                      Long archivedCount) {
        this.data = data;
        this.totalCount = totalCount;
        this.activeCount = activeCount;
        this.archivedCount = archivedCount;
    }

    public List<UserInteractionDTO> getData() {
        return data;
    }

    public void setData(List<UserInteractionDTO> data) {
        this.data = data;
    }

    public Long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(Long totalCount) {
        this.totalCount = totalCount;
    }

    public Long getActiveCount() {
        return activeCount;
    }

    public void setActiveCount(Long activeCount) {
        this.activeCount = activeCount;
    }

    public Long getArchivedCount() {
        return archivedCount;
    }

    public void setArchivedCount(Long archivedCount) {
        this.archivedCount = archivedCount;
    }

    public Double getAverageEngagementScore() {
        return averageEngagementScore;
    }

    public void setAverageEngagementScore(Double averageEngagementScore) {
        this.averageEngagementScore = averageEngagementScore;
    }
}
