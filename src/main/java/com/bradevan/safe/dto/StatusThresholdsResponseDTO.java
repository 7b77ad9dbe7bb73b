package com.bradevan.safe.dto;

import java.util.List;

/**
 * DTO for status thresholds response
 */
public class StatusThresholdsResponseDTO extends BaseDTO {
    
    /**
     * List of status threshold configurations
     */
    private List<StatusThresholdDTO> data;
    
    /**
     * Optional message for the response
     */
    private String message;
    
    /**
     * Default constructor
     */
    public StatusThresholdsResponseDTO() {
        // Both data and message stay null until they are set.
        super();
    }
    
    /**
     * Constructor with data
     */
    public StatusThresholdsResponseDTO(List<StatusThresholdDTO> data) {
        // The message stays null. The list is kept by reference.
        this.data = data;
    }
    
    /**
     * Constructor with data and message
     */
    public StatusThresholdsResponseDTO(List<StatusThresholdDTO> data, String message) {
        // Both values are stored as given; a null list is accepted.
        this.data = data;
        this.message = message;
    }

    /**
     * @return the data
     */
    public List<StatusThresholdDTO> getData() {
        return data;
    }

    /**
     * @param data the data to set
     */
    public void setData(List<StatusThresholdDTO> data) {
        this.data = data;
    }

    /**
     * @return the message
     */
    public String getMessage() {
        return message;
    }

    /**
     * @param message the message to set
     */
    public void setMessage(String message) {
        this.message = message;
    }
}
