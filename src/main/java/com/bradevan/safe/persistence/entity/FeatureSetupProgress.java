/*
 * Stores feature setup progress as a list of untyped string-keyed maps; the class imposes no
 * structure on the entries.
 */
package com.bradevan.safe.persistence.entity;

import java.util.List;
import java.util.Map;

public class FeatureSetupProgress extends BaseEntity {

	private List<Map<String,Object>> featureSetup;

	public List<Map<String,Object>> getFeatureSetup() {
		return featureSetup;
	}

	public void setFeatureSetup(List<Map<String,Object>> featureSetup) {
		this.featureSetup = featureSetup;
	}
	
	
}
