/*
 * Holds one sequence value from a request; the boxed Double stays null when absent, so @NotNull
 * can reject it.
 */
package com.bradevan.safe.dto;

import javax.validation.constraints.NotNull;

public class PatchRiskSequenceRequest {
    @NotNull(message = "sequence is required")
    private Double sequence;

    public Double getSequence() {
        return sequence;
    }

    public void setSequence(Double sequence) {
        this.sequence = sequence;
    }
}
