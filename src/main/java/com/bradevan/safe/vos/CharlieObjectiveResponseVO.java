/*
 * Holds the result of an objective request: a message, a success flag, a count, a token count, a
 * map from string keys to string lists, a list of unlinked features and a map of string
 * descriptions. It has only getters, setters and toString, and no logic ties the fields together,
 * so num_of_created_objectives is not kept in step with the size of response.
 */
package com.bradevan.safe.vos;

import java.util.List;
import java.util.Map;

/**
 * Charlie Objective Response VO for AI service responses
 */
public class CharlieObjectiveResponseVO {

    private String message;
    /**
     * The int and boolean fields cannot be null. When a source leaves them out they keep the Java
     * defaults of 0 and false, so a missing value reads the same as an explicit 0 or false.
     */
    private int num_of_created_objectives;
    /**
     * Keys map to lists of strings, and either the map or any list may be null, since nothing here
     * fills them in.
     */
    private Map<String, List<String>> response;
    private boolean success;
    private int tokens_used;
    private List<String> unlinked_features;
    private Map<String, String> descriptions;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getNum_of_created_objectives() {
        return num_of_created_objectives;
    }

    public void setNum_of_created_objectives(int num_of_created_objectives) {
        this.num_of_created_objectives = num_of_created_objectives;
    }

    public Map<String, List<String>> getResponse() {
        return response;
    }

    public void setResponse(Map<String, List<String>> response) {
        this.response = response;
    }

    /**
     * This boolean getter uses the is prefix, so Jackson names the property success.
     */
    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getTokens_used() {
        return tokens_used;
    }

    public void setTokens_used(int tokens_used) {
        this.tokens_used = tokens_used;
    }

    public List<String> getUnlinked_features() {
        return unlinked_features;
    }

    public void setUnlinked_features(List<String> unlinked_features) {
        this.unlinked_features = unlinked_features;
    }

    public Map<String, String> getDescriptions() {
        return descriptions;
    }

    public void setDescriptions(Map<String, String> descriptions) {
        this.descriptions = descriptions;
    }

    @Override
    public String toString() {
        return "CharlieObjectiveResponseVO{" +
                "message='" + message + '\'' +
                ", num_of_created_objectives=" + num_of_created_objectives +
                ", response=" + response +
                ", success=" + success +
                ", tokens_used=" + tokens_used +
                ", unlinked_features=" + unlinked_features +
                ", descriptions=" + descriptions +
                '}';
    }
}
