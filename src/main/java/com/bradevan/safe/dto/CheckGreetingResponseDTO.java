/*
 * Carries a reply with two flags, success and shouldShow, which are fixed at construction because
 * the class declares no setters.
 */
package com.bradevan.safe.dto;

public class CheckGreetingResponseDTO extends BaseDTO {

    private boolean success;
    private boolean shouldShow;

   

    /**
     * The only constructor, so both flags must be supplied when the object is created.
     */
    public CheckGreetingResponseDTO(boolean success, boolean shouldShow) {
        this.success = success;
        this.shouldShow = shouldShow;
    }

    // Getters
    public boolean isSuccess() {
        return success;
    }
    public boolean isShouldShow() {
        return shouldShow;
    }
    
}
