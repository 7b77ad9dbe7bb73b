/*
 * Declares single-batch and bulk batch-completion calculations, each taking and returning a
 * string-keyed map.
 */
package com.bradevan.safe.service;

import java.util.Map;

public interface BatchesCalculationService {

    public Map<String,Object> calculateBatchCompletion(Map<String,Object> requestBody) throws Exception;

    public Map<String,Object> calculateBatchCompletionInBulk(Map<String,Object> requestBody) throws Exception;

}
