package com.bradevan.safe.dto;

/**
 * Bean for Feature Adoption Data entity.
 * Represents adoption metrics for a specific feature across the platform.
 */
public class FeatureAdoptionDataDTO extends BaseDTO {

    private String featureName;
    /**
     * A primitive double, so an unset rate reads as 0.0 and cannot be told apart from a real zero.
     * Its scale, fraction or percent, is not fixed by this class.
     */
    private double adoptionRate;

    /**
     * Default constructor.
     */
    public FeatureAdoptionDataDTO() {
        super();
    }

    /**
     * Constructor with all fields.
     * 
     * @param featureName The name of the feature
     * @param adoptionRate The adoption rate
     */
    public FeatureAdoptionDataDTO(String featureName, double adoptionRate) {
        // Only the two adoption fields are set; id and other BaseDTO state are left at the
        // superclass defaults.
        super();
        this.featureName = featureName;
        this.adoptionRate = adoptionRate;
    }



    // Getters and Setters

    /**
     * Gets the feature name.
     * 
     * @return The feature name
     */
    public String getFeatureName() {
        return featureName;
    }

    /**
     * Sets the feature name.
     * 
     * @param featureName The feature name
     */
    public void setFeatureName(String featureName) {
        this.featureName = featureName;
    }

    /**
     * Gets the adoption rate.
     * 
     * @return The adoption rate
     */
    public double getAdoptionRate() {
        return adoptionRate;
    }

    /**
     * Sets the adoption rate.
     * 
     * @param adoptionRate The adoption rate
     */
    public void setAdoptionRate(double adoptionRate) {
        this.adoptionRate = adoptionRate;
    }
}
