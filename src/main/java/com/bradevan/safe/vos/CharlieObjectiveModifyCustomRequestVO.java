/*
 * Bundles a model id, a feature list, the business context, a user instruction, one objective
 * string and a description flag into a mutable request. Only a no-argument constructor exists, so
 * every value is set through setters, and NON_NULL keeps unset fields out of the JSON.
 */
package com.bradevan.safe.vos;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class CharlieObjectiveModifyCustomRequestVO {
    private String modelId;
    private List<String> features;

    private BusinessContextVO business_context;
    private String user_instruction;
    private String objective;
    /**
     * Boxed Boolean with three states: true, false or null. A null is left out of the JSON rather
     * than sent as false.
     */
    private Boolean includeDescriptions;

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public List<String> getFeatures() {
        return features;
    }

    public void setFeatures(List<String> features) {
        this.features = features;
    }

    public BusinessContextVO getBusiness_context() {
        return business_context;
    }

    public void setBusiness_context(BusinessContextVO business_context) {
        this.business_context = business_context;
    }

    public String getUser_instruction() {
        return user_instruction;
    }

    public void setUser_instruction(String user_instruction) {
        this.user_instruction = user_instruction;
    }

    public String getObjective() {
        return objective;
    }

    public void setObjective(String objective) {
        this.objective = objective;
    }

    public Boolean getIncludeDescriptions() {
        return includeDescriptions;
    }

    public void setIncludeDescriptions(Boolean includeDescriptions) {
        this.includeDescriptions = includeDescriptions;
    }

    @Override
    public String toString() {
        // Prints business_context through BusinessContextVO.toString, so the nested context
        // appears in full inside this string.
        return "CharlieObjectiveModifyCustomRequestVO{" +
                "modelId='" + modelId + '\'' +
                ", features=" + features +
                ", business_context=" + business_context +
                ", user_instruction='" + user_instruction + '\'' +
                ", objective='" + objective + '\'' +
                ", includeDescriptions=" + includeDescriptions +
                '}';
    }
}
