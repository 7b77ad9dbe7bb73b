/*
 * Holds free-form configuration maps for three outside services; each setter stores the given map
 * by reference, and its keys are whatever the caller put in.
 */
package com.bradevan.safe.persistence.entity;

import java.util.Map;

public class ThirdPartyAppConfig extends BaseEntity {

	private Map<String,Object> learnWorldsConfig;
	
	private Map<String, Object> langfuseConfig;

	private Map<String, Object> bedRockConfig;
	
	
	public Map<String, Object> getLearnWorldsConfig() {
		return learnWorldsConfig;
	}

	/**
	 * The setter is named setLearnsWorldsConfig, and callers must use that exact name.
	 */
	public void setLearnsWorldsConfig(Map<String, Object> learnWorldsConfig) {
		this.learnWorldsConfig = learnWorldsConfig;
	}

	public Map<String, Object> getLangfuseConfig() {
		return langfuseConfig;
	}

	public void setLangfuseConfig(Map<String, Object> langfuseConfig) {
		this.langfuseConfig = langfuseConfig;
	}

	public Map<String, Object> getBedRockConfig() {
		return bedRockConfig;
	}

	public void setBedRockConfig(Map<String, Object> bedRockConfig) {
		this.bedRockConfig = bedRockConfig;
	}

}
