/*
 * Records one grant of AI tokens to a user: who received them, who granted them, the company, the
 * amount, the kind of grant, its reason and notes, when it was made and when it expires, and its
 * current status. The full constructor stamps the grant time and marks the grant ACTIVE.
 * Everything else, including expiry and the two transfer link ids, is filled in later through
 * setters. A transfer is modelled as two records, an OUT and an IN, that point at each other
 * through sourceTransactionId and parentAllocationId.
 */
package com.bradevan.safe.persistence.entity;

import java.util.Date;

public class AITokenAllocation extends BaseEntity {

    private String userId; // user id to whom tokens alloted
    private String allocatedByUserId; // user id of user who allocated tokens
    private String companyId;

    /**
     * Stored as an Integer with no sign or null check, so what a negative count means is left to
     * callers.
     */
    private Integer tokensAllocated;
    private AllocationType allocationType;
    private String reason;
    private String notes;

    private Date allocatedOn;
    /**
     * Neither constructor sets this, so it stays null until setExpiresOn is called.
     */
    private Date expiresOn;
    private Status status;

    private String sourceTransactionId; // For transfer IN -> link to original OUT
    private String parentAllocationId;  // For transfer OUT -> link to corresponding IN

    /**
     * Each type carries a display label read through getDisplayName; for example, TRANSFER_OUT
     * shows as "Transfer Out".
     */
    public enum AllocationType {
        MANUAL("Manual Allocation"),         // Individually allocated to a user
        BULK("Bulk Allocation"),             // Allocated in a batch
        AUTO("Automatic Allocation"),      // Allocated automatically
        PURCHASE("Purchase Allocation"),     // Tokens added after payment
        TRANSFER_IN("Transfer In"),          // Received from another user
        TRANSFER_OUT("Transfer Out"),        // Sent to another user
        ADJUSTMENT("Adjustment"),            // Admin correction or fix
        REFUND("Refund");                    // Tokens returned

        private final String displayName;
    
        AllocationType(String displayName) {
            this.displayName = displayName;
        }
    
        public String getDisplayName() {
            return displayName;
        }
    }
    /**
     * Lifecycle state of the grant, each with a display label. The full constructor starts every
     * record at ACTIVE, and only setStatus moves it to another value.
     */
    public enum Status {
        ACTIVE("Active"),
        REVOKED("Revoked"),
        EXPIRED("Expired"),
        TRANSFERRED("Transferred"),
        ADJUSTED("Adjusted");
        ;

        private final String displayName;
    
        Status(String displayName) {
            this.displayName = displayName;
        }
    
        public String getDisplayName() {
            return displayName;
        }
    }
    /**
     * Leaves every field null, including allocatedOn and status, unlike the full constructor.
     */
    public AITokenAllocation() {
    }
    
    /**
     * Copies the seven arguments as given, then fills the two fields they do not cover: the grant
     * time and the starting status.
     */
    public AITokenAllocation(String userId, String allocatedByUserId, String companyId,
                             Integer tokensAllocated, AllocationType allocationType,
                             String reason, String notes) {
        this.userId = userId;
        this.allocatedByUserId = allocatedByUserId;
        this.companyId = companyId;
        this.tokensAllocated = tokensAllocated;
        this.allocationType = allocationType;
        this.reason = reason;
        this.notes = notes;
        // Captured from the current system clock when the object is built.
        this.allocatedOn = new Date();
        this.status = Status.ACTIVE;
    }
    
    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAllocatedByUserId() {
        return allocatedByUserId;
    }

    public void setAllocatedByUserId(String allocatedByUserId) {
        this.allocatedByUserId = allocatedByUserId;
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public Integer getTokensAllocated() {
        return tokensAllocated;
    }

    public void setTokensAllocated(Integer tokensAllocated) {
        this.tokensAllocated = tokensAllocated;
    }

    public AllocationType getAllocationType() {
        return allocationType;
    }

    public void setAllocationType(AllocationType allocationType) {
        this.allocationType = allocationType;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public Date getAllocatedOn() {
        return allocatedOn;
    }

    public void setAllocatedOn(Date allocatedOn) {
        this.allocatedOn = allocatedOn;
    }

    public Date getExpiresOn() {
        return expiresOn;
    }

    public void setExpiresOn(Date expiresOn) {
        this.expiresOn = expiresOn;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getSourceTransactionId() {
        return sourceTransactionId;
    }

    public void setSourceTransactionId(String sourceTransactionId) {
        this.sourceTransactionId = sourceTransactionId;
    }
    public String getParentAllocationId() {
        return parentAllocationId;
    }

    public void setParentAllocationId(String parentAllocationId) {
        this.parentAllocationId = parentAllocationId;
    }


}
