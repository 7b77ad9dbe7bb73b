/*
 * Holds the settings for a request that names a session board, a company meta record and a model
 * id, along with prompt text and type, style, count and option values for the objectives. The two
 * constructors cover different cases. The no-argument form suits a caller or deserializer that
 * fills fields through setters. The seven-argument form fills only the first seven fields, so
 * includeDescriptions, additionalGuidance and generateFromFeatures still need their setters. No
 * value is checked or derived here, and each getter returns exactly what was stored.
 */
package com.bradevan.safe.dto;

public class AIPrefrencesDTO extends BaseDTO{

	private String sessionBoardId;
	private String companyMetaId;
	private String modelId;
	private String objectivePrompt;
    private String objectiveType;
    private String objectiveStyle;
    /**
     * A boxed Integer, so null means no count was supplied; no range is enforced, and zero or
     * negative values are stored as given.
     */
    private Integer numberOfObjectives;
    /**
     * This field and generateFromFeatures are boxed Booleans, so null is distinct from false, and
     * unboxing a null getter result into a boolean throws NullPointerException.
     */
    private Boolean includeDescriptions;
    private String additionalGuidance;
    private Boolean generateFromFeatures;
    
    /**
     * Leaves every field null, which lets a deserializer or caller build an empty object and fill
     * it through the setters.
     */
    public AIPrefrencesDTO() {
	}

	/**
	 * Sets only the first seven fields, so includeDescriptions, additionalGuidance and
	 * generateFromFeatures stay null until their setters run.
	 */
	public AIPrefrencesDTO(String sessionBoardId, String companyMetaId, String modelId, String objectivePrompt,
			String objectiveType, String objectiveStyle, Integer numberOfObjectives) {
		super();
		this.sessionBoardId = sessionBoardId;
		this.companyMetaId = companyMetaId;
		this.modelId = modelId;
		this.objectivePrompt = objectivePrompt;
		this.objectiveType = objectiveType;
		this.objectiveStyle = objectiveStyle;
		this.numberOfObjectives = numberOfObjectives;
	}





	public String getSessionBoardId() {
		return sessionBoardId;
	}


	public void setSessionBoardId(String sessionBoardId) {
		this.sessionBoardId = sessionBoardId;
	}

	public String getCompanyMetaId() {
		return companyMetaId;
	}

	public void setCompanyMetaId(String companyMetaId) {
		this.companyMetaId = companyMetaId;
	}

	public String getModelId() {
		return modelId;
	}

	public void setModelId(String modelId) {
		this.modelId = modelId;
	}

	public String getObjectivePrompt() {
		return objectivePrompt;
	}


	public void setObjectivePrompt(String objectivePrompt) {
		this.objectivePrompt = objectivePrompt;
	}


	public String getObjectiveType() {
		return objectiveType;
	}


	public void setObjectiveType(String objectiveType) {
		this.objectiveType = objectiveType;
	}


	public String getObjectiveStyle() {
		return objectiveStyle;
	}


	public void setObjectiveStyle(String objectiveStyle) {
		this.objectiveStyle = objectiveStyle;
	}


	public Integer getNumberOfObjectives() {
		return numberOfObjectives;
	}


	public void setNumberOfObjectives(Integer numberOfObjectives) {
		this.numberOfObjectives = numberOfObjectives;
	}


	public Boolean getIncludeDescriptions() {
		return includeDescriptions;
	}


	public void setIncludeDescriptions(Boolean includeDescriptions) {
		this.includeDescriptions = includeDescriptions;
	}


	public String getAdditionalGuidance() {
		return additionalGuidance;
	}


	public void setAdditionalGuidance(String additionalGuidance) {
		this.additionalGuidance = additionalGuidance;
	}


	public Boolean getGenerateFromFeatures() {
		return generateFromFeatures;
	}


	public void setGenerateFromFeatures(Boolean generateFromFeatures) {
		this.generateFromFeatures = generateFromFeatures;
	}
	

   
}
