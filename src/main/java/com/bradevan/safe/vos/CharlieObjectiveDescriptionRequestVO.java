/*
 * Bundles a model id, a BusinessContextVO, a free-text instruction and a map from string keys to
 * string lists into one mutable request object, with a no-argument constructor for frameworks and
 * a full one for callers.
 */
package com.bradevan.safe.vos;

import java.util.List;
import java.util.Map;

/**
 * This class has no NON_NULL annotation, so under Jackson's defaults unset fields are written as
 * explicit nulls rather than left out.
 */
public class CharlieObjectiveDescriptionRequestVO {
    private String modelId;
    private BusinessContextVO business_context;
    private String user_instruction;
    private Map<String, List<String>> objectives_dict;

    public CharlieObjectiveDescriptionRequestVO() {
    }

    /**
     * The parameters come in a different order from the fields, with objectives_dict before
     * user_instruction. modelId and user_instruction are both String, so a call that swaps them
     * still compiles.
     */
    public CharlieObjectiveDescriptionRequestVO(String modelId, BusinessContextVO business_context, Map<String, List<String>> objectives_dict, String user_instruction) {
        this.modelId = modelId;
        this.business_context = business_context;
        this.objectives_dict = objectives_dict;
        this.user_instruction = user_instruction;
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

    public Map<String, List<String>> getObjectives_dict() {
        return objectives_dict;
    }

    public void setObjectives_dict(Map<String, List<String>> objectives_dict) {
        this.objectives_dict = objectives_dict;
    }

    public String getUser_instruction() {
        return user_instruction;
    }

    public void setUser_instruction(String user_instruction) {
        this.user_instruction = user_instruction;
    }

    @Override
    public String toString() {
        return "CharlieObjectiveDescriptionRequestVO{" +
                "modelId='" + modelId + '\'' +
                ", business_context=" + business_context +
                ", objectives_dict=" + objectives_dict +
                ", user_instruction='" + user_instruction + '\'' +
                '}';
    }
}
