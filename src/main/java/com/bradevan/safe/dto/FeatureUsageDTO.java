package com.bradevan.safe.dto;

/**
 * Bean for Feature Usage entity.
 * Represents usage statistics for platform features.
 */
public class FeatureUsageDTO extends BaseDTO {

    private String feature;
    private String groupName;
    /**
     * The counts are ints and default to 0, so a missing count reads as zero; nothing stops
     * negative values.
     */
    private int explorationClicks;
    private int itemsCreated;
    private int uniqueUsers;
    /**
     * Kept as a double with no range check; whether it is a fraction or a percent is up to the
     * producer.
     */
    private double topDecileShare;

    /**
     * Default constructor.
     */
    public FeatureUsageDTO() {
        super();
    }

    /**
     * Constructor with all fields.
     * 
     * @param feature The feature name
     * @param groupName The group name
     * @param explorationClicks Number of exploration clicks
     * @param itemsCreated Number of items created
     * @param uniqueUsers Number of unique users
     * @param topDecileShare Top decile share
     */
    public FeatureUsageDTO(String feature, String groupName, int explorationClicks, int itemsCreated, int uniqueUsers, double topDecileShare) {
        // Parameter order is feature, groupName, explorationClicks, itemsCreated, uniqueUsers,
        // topDecileShare. feature and groupName are both strings, so swapping them compiles but
        // mislabels the row.
        super();
        this.feature = feature;
        this.explorationClicks = explorationClicks;
        this.itemsCreated = itemsCreated;
        this.uniqueUsers = uniqueUsers;
        this.topDecileShare = topDecileShare;
        this.groupName = groupName;
    }

    // Getters and Setters

    public String getFeature() {
        return feature;
    }

    public void setFeature(String feature) {
        this.feature = feature;
    }

    public int getExplorationClicks() {
        return explorationClicks;
    }

    public void setExplorationClicks(int explorationClicks) {
        this.explorationClicks = explorationClicks;
    }

    public int getItemsCreated() {
        return itemsCreated;
    }

    public void setItemsCreated(int itemsCreated) {
        this.itemsCreated = itemsCreated;
    }

    public int getUniqueUsers() {
        return uniqueUsers;
    }

    public void setUniqueUsers(int uniqueUsers) {
        this.uniqueUsers = uniqueUsers;
    }

    public double getTopDecileShare() {
        return topDecileShare;
    }

    public void setTopDecileShare(double topDecileShare) {
        this.topDecileShare = topDecileShare;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }
}
