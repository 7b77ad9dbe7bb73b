/*
 * Holds a named group and the registered features in it. The group id lives in the inherited
 * BaseDTO id, not in a field of its own.
 */
package com.bradevan.safe.dto;

import java.util.List;

public class FeatureRegistryGroupDTO extends BaseDTO {

    private String name;
    private List<RegisterFeatureDTO> features;

    public FeatureRegistryGroupDTO() {
        super();
    }

    /**
     * The id is passed to super.setId, so getId from BaseDTO returns it. The features list is
     * stored as the same reference the caller passed.
     */
    public FeatureRegistryGroupDTO(String name, String id, List<RegisterFeatureDTO> features) {
        super();
        this.name = name;
        super.setId(id);
        this.features = features;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<RegisterFeatureDTO> getFeatures() {
        return features;
    }

    public void setFeatures(List<RegisterFeatureDTO> features) {
        this.features = features;
    }
}
