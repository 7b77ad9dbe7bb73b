/*
 * Wraps a list of system field responses together with a total count. It can be built through its
 * constructors or through a small fluent Builder. The Builder holds both references and passes
 * them to the two-argument constructor in build. Each build call therefore yields a new response
 * that shares the same list reference.
 */
package com.bradevan.safe.dto;

import java.io.Serializable;
import java.util.List;

/**
 * DTO for list of system fields
 */
public class SystemFieldsListResponseDTO implements Serializable {

	/**
	 * Fixed version id for Java serialization; serializing an instance also serializes the fields
	 * list and its elements.
	 */
	private static final long serialVersionUID = 1L;

	/**
     * List of system fields
     */
    private List<SystemFieldResponseDTO> fields;
    
    /**
     * Total count of fields
     */
    private Integer totalCount;
    
    /**
     * Default constructor
     */
    public SystemFieldsListResponseDTO() {}
    
    /**
     * Constructor with fields and total count
     */
    public SystemFieldsListResponseDTO(List<SystemFieldResponseDTO> fields, Integer totalCount) {
        this.fields = fields;
        // totalCount is stored as given and is never compared with the size of fields.
        this.totalCount = totalCount;
    }
    
    // Getters and Setters
    public List<SystemFieldResponseDTO> getFields() {
        return fields;
    }
    
    public void setFields(List<SystemFieldResponseDTO> fields) {
        this.fields = fields;
    }
    
    public Integer getTotalCount() {
        return totalCount;
    }
    
    public void setTotalCount(Integer totalCount) {
        this.totalCount = totalCount;
    }
    
    /**
     * Builder pattern for creating responses
     */
    public static Builder builder() {
        return new Builder();
    }
    
    /**
     * Fields left unset stay null in the built response, and the same builder can call build again
     * after further changes.
     */
    public static class Builder {
        private List<SystemFieldResponseDTO> fields;
        private Integer totalCount;
        
        public Builder fields(List<SystemFieldResponseDTO> fields) {
            this.fields = fields;
            return this;
        }
        
        public Builder totalCount(Integer totalCount) {
            this.totalCount = totalCount;
            return this;
        }
        
        public SystemFieldsListResponseDTO build() {
            return new SystemFieldsListResponseDTO(fields, totalCount);
        }
    }
}
