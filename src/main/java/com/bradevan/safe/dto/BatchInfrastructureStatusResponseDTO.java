/*
 * Reports three yes/no facts about batch infrastructure: whether it exists, whether the batch type
 * is enabled, and whether the batch type can be enabled. Instances come from one of three routes.
 * The no-argument constructor is followed by setters, or the three-argument constructor is called
 * directly, or the nested Builder gathers the same three values and passes them to that
 * constructor in build(). Implementing Serializable lets instances go through Java object
 * serialization.
 */
package com.bradevan.safe.dto;

import java.io.Serializable;

public class BatchInfrastructureStatusResponseDTO implements Serializable {
    
    /**
     * An explicit serial version, so compatible changes to the class do not break reading
     * instances that were serialized earlier.
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * All three flags are boxed Booleans, so each can be null as well as true or false, and code
     * that unboxes them must handle null.
     */
    private Boolean infrastructureExists;
    private Boolean batchTypeEnabled;
    private Boolean canEnableBatchType;
    
    /**
     * Default constructor
     */
    public BatchInfrastructureStatusResponseDTO() {
    }
    
    /**
     * Parameterized constructor
     */
    public BatchInfrastructureStatusResponseDTO(Boolean infrastructureExists, 
                                              Boolean batchTypeEnabled, 
                                              Boolean canEnableBatchType) {
        this.infrastructureExists = infrastructureExists;
        this.batchTypeEnabled = batchTypeEnabled;
        this.canEnableBatchType = canEnableBatchType;
    }
    
    // Getters and Setters
    public Boolean getInfrastructureExists() {
        return infrastructureExists;
    }
    
    public void setInfrastructureExists(Boolean infrastructureExists) {
        this.infrastructureExists = infrastructureExists;
    }
    
    public Boolean getBatchTypeEnabled() {
        return batchTypeEnabled;
    }
    
    public void setBatchTypeEnabled(Boolean batchTypeEnabled) {
        this.batchTypeEnabled = batchTypeEnabled;
    }
    
    public Boolean getCanEnableBatchType() {
        return canEnableBatchType;
    }
    
    public void setCanEnableBatchType(Boolean canEnableBatchType) {
        this.canEnableBatchType = canEnableBatchType;
    }
    
    /**
     * Builder pattern for easy object creation
     */
    public static Builder builder() {
        return new Builder();
    }
    
    /**
     * The Builder is mutable and separate from any DTO. Each build() call makes a new instance
     * from its current values, and any value that was never set stays null.
     */
    public static class Builder {
        private Boolean infrastructureExists;
        private Boolean batchTypeEnabled;
        private Boolean canEnableBatchType;
        
        public Builder infrastructureExists(Boolean infrastructureExists) {
            this.infrastructureExists = infrastructureExists;
            return this;
        }
        
        public Builder batchTypeEnabled(Boolean batchTypeEnabled) {
            this.batchTypeEnabled = batchTypeEnabled;
            return this;
        }
        
        public Builder canEnableBatchType(Boolean canEnableBatchType) {
            this.canEnableBatchType = canEnableBatchType;
            return this;
        }
        
        /**
         * The argument order must match the constructor's parameter order. All three arguments are
         * Boolean, so a swap would compile and silently mix up the flags.
         */
        public BatchInfrastructureStatusResponseDTO build() {
            return new BatchInfrastructureStatusResponseDTO(
                infrastructureExists, batchTypeEnabled, canEnableBatchType);
        }
    }
}
