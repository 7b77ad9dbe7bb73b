/*
 * Has the same shape as the custom-modify request without user_instruction: model id, features,
 * business context, one objective and a description flag, all set through setters, with unset
 * fields left out by NON_NULL.
 */
package com.bradevan.safe.vos;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class CharlieObjectiveModifyToneRequestVO {
    private String modelId;
    private List<String> features;
    private BusinessContextVO business_context;
    private String objective;
    /**
     * Null means unset and is dropped from the JSON, so only an explicit true or false is sent.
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
        return "CharlieObjectiveModifyToneRequestVO{" +
                "modelId='" + modelId + '\'' +
                ", features=" + features +
                ", business_context=" + business_context +
                ", objective='" + objective + '\'' +
                ", includeDescriptions=" + includeDescriptions +
                '}';
    }
}
