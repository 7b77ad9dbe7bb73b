/*
 * Collects the inputs for an objective request: feature strings, a requested count, free-text
 * context, a model id, the business context and two optional flags. Every field can be changed
 * through a setter and nothing is checked, so a null, zero or negative count passes through as
 * given.
 */
package com.bradevan.safe.vos;

import java.util.List;

/**
 * Charlie Objective Request VO for API requests
 */
public class CharlieObjectiveRequestVO {

    /**
     * This class has no NON_NULL annotation, so under Jackson's defaults null fields are written
     * as explicit nulls. That includes the two flags left null by the five-argument constructor.
     */
    private List<String> features;
    /**
     * A boxed Integer, so it may be null as well as any int value.
     */
    private Integer num_of_objectives;
    private String context;
    private String modelId;
    private BusinessContextVO business_context;
    private Boolean includeDescriptions;
    private Boolean generateFromFeatures;

    public CharlieObjectiveRequestVO() {
    }

    /**
     * Sets five of the seven fields. includeDescriptions and generateFromFeatures stay null until
     * their setters are called.
     */
    public CharlieObjectiveRequestVO(List<String> features, Integer num_of_objectives, String context, String modelId, BusinessContextVO business_context) {
        this.features = features;
        this.num_of_objectives = num_of_objectives;
        this.context = context;
        this.modelId = modelId;
        this.business_context = business_context;
    }

    public List<String> getFeatures() {
        return features;
    }

    public void setFeatures(List<String> features) {
        this.features = features;
    }

    public Integer getNum_of_objectives() {
        return num_of_objectives;
    }

    public void setNum_of_objectives(Integer num_of_objectives) {
        this.num_of_objectives = num_of_objectives;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public BusinessContextVO getBusiness_context() {
        return business_context;
    }

    public void setBusiness_context(BusinessContextVO business_context) {
        this.business_context = business_context;
    }

    public Boolean getIncludeDescriptions() {
        return includeDescriptions;
    }

    public void setIncludeDescriptions(Boolean includeDescriptions) {
        this.includeDescriptions = includeDescriptions;
    }

    public Boolean getGenerateFromFeatures() {
        return generateFromFeatures;
    }

    public void setGenerateFromFeatures(Boolean generateFromFeatures) {
        this.generateFromFeatures = generateFromFeatures;
    }

    @Override
    public String toString() {
        return "CharlieObjectiveRequestVO{" +
                "features=" + features +
                ", num_of_objectives=" + num_of_objectives +
                ", context='" + context + '\'' +
                ", modelId='" + modelId + '\'' +
                ", business_context=" + business_context +
                ", includeDescriptions=" + includeDescriptions +
                ", generateFromFeatures=" + generateFromFeatures +
                '}';
    }
}
