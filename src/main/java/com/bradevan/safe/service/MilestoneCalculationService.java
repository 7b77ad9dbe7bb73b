/*
 * Declares the contract that computes milestone completion from a map of request parameters and
 * returns the completion data as a map.
 */
package com.bradevan.safe.service;

import java.util.HashMap;
import java.util.Map;

public interface MilestoneCalculationService {

    /**
     * Calculates milestone completion.
     *
     * @param params request parameters
     * @return map containing the milestone completion data
     * @throws Exception if the calculation fails
     */
    public Map<String, Object> calculateMilestoneCompletion(HashMap<String, Object> params) throws Exception;
}
