package com.bradevan.safe.dto;

import java.util.List;

/**
 * DTO for updating status thresholds
 */
public class StatusThresholdsRequestDTO extends BaseDTO {
    
    /**
     * List of status threshold configurations to save
     */
    private List<StatusThresholdDTO> statusThresholds;
    
    /**
     * Default constructor
     */
    public StatusThresholdsRequestDTO() {
        // The one-argument constructor also runs the BaseDTO constructor, implicitly.
        super();
    }
    
    /**
     * Constructor with status thresholds
     */
    public StatusThresholdsRequestDTO(List<StatusThresholdDTO> statusThresholds) {
        // The list is stored as given, not copied, so later changes by the caller show through.
        this.statusThresholds = statusThresholds;
    }

    /**
     * @return the statusThresholds
     */
    public List<StatusThresholdDTO> getStatusThresholds() {
        return statusThresholds;
    }

    /**
     * @param statusThresholds the statusThresholds to set
     */
    public void setStatusThresholds(List<StatusThresholdDTO> statusThresholds) {
        this.statusThresholds = statusThresholds;
    }
}
