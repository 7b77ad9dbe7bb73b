/*
 * Persisted entity holding a single list of name-to-flag maps for feature configuration, passed
 * through its getter and setter unchanged.
 */
package com.bradevan.safe.persistence.entity;

import java.util.List;
import java.util.Map;

public class CompanyFeatureMetaConfig extends BaseEntity {
    private List<Map<String,Boolean>> featureConfigMeta;

    public List<Map<String, Boolean>> getFeatureConfigMeta() {
        return featureConfigMeta;
    }

    public void setFeatureConfigMeta(List<Map<String, Boolean>> featureConfigMeta) {
        this.featureConfigMeta = featureConfigMeta;
    }
}
