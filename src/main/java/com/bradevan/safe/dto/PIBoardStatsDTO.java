/*
 * Mutable bean holding the statistics reported for one PI board: scalar counts, percentages and
 * totals for features, stories, points, capacity, dependencies, risks and scope, plus nested DTOs,
 * lists and string-keyed maps for the detailed sections. It has no logic of its own. Each private
 * field is reached through a plain getter and setter, so Jackson reads and writes it by those
 * accessor names. Values are set one at a time, and nothing checks that related fields agree, for
 * example that featuresToDo + featuresInProgress + featuresDone equals totalFeatures.
 */
package com.bradevan.safe.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * When JSON is read into this class, properties with no matching setter are skipped instead of
 * failing. Payloads with extra keys still load, but a misspelled key is also dropped without
 * notice and its field keeps its default.
 */
@JsonIgnoreProperties(ignoreUnknown = true)

public class PIBoardStatsDTO {
    // Basic PI info
    private String boardId;
    private String boardTitle;
    private String sessionId;
    private String boardState;
    /**
     * Dates are plain strings, not date types, so no format is enforced, and any comparison or day
     * count needs parsing by whoever reads them.
     */
    private String startDate;
    private String endDate;
    /**
     * Primitive int, so an unset value reads as 0, the same as a real zero days remaining; the
     * same holds for every int, double and boolean field below.
     */
    private int daysRemaining;
    private int totalSprints;
    private int activeSprints;

    // Feature stats
    private int totalFeatures;
    /**
     * The three status buckets are stored separately from totalFeatures and are not derived from
     * it, so setting only some of them leaves the others at 0.
     */
    private int featuresToDo;
    private int featuresInProgress;
    private int featuresDone;
    /**
     * Stored, not computed: the class never relates it to featuresDone or totalFeatures, and
     * whether it holds a fraction or a 0–100 value is fixed by the caller.
     */
    private double featureCompletionPercentage;
    private int unplannedFeatures;

    // Story stats
    private int totalStories;
    private int storiesToDo;
    private int storiesInProgress;
    private int storiesDone;
    private double storyCompletionPercentage;

    // Story point stats
    private double totalStoryPoints;
    private double storyPointsToDo;
    private double storyPointsInProgress;
    private double storyPointsDone;
    private double storyPointsCompletionPercentage;

    //Planning Game
    private double avgVote;

    // Team stats
    private int totalTeams;
    /**
     * Reference fields start as null, not as empty lists or maps, so readers must handle null when
     * the setter was never called.
     */
    private List<TeamStatsDTO> teamStats;

    // Sprint stats
    private List<SprintStatsDTO> sprintStats;

    // Capacity and Load
    private double totalCapacity;
    /**
     * Capacity, load and utilisation are independent stored numbers; capacityUtilization is not
     * recomputed when totalLoad or totalCapacity change.
     */
    private double totalLoad;
    private double totalCommittedLoad;
    private double capacityUtilization;

    // Velocity
    private double averageVelocity;
    private double projectedVelocity;

    // Risk assessment
    private int featuresAtRisk;
    private int storiesAtRisk;
    private double predictedCompletionPercentage;

    // Scope changes
    private int featuresAdded;
    private int featuresRemoved;
    private int storiesAdded;
    private int storiesRemoved;
    private double storyPointsAdded;
    private double storyPointsRemoved;
    private double scopeVolatility; // Percentage of initial scope changed

    private int deferredFeaturesCount; // Number of deferred features

    // Carry over stats
    private int carriedFeatures;
    private int carriedStories;
    /**
     * Each entry is an untyped map whose keys are chosen by the code that builds it; nothing here
     * checks which keys are present.
     */
    private List<Map<String,Object>> carriedFeatureDetails;

    // MVFs and Deliveries
    private int scopeStartFeatures; // Total features at start of PI
    private int scopeStartStories;  // Total stories at start of PI
    private double scopeStartStoryPoints; // Total story points planned at start
    private int scopeStartCapabilities; // Total capabilities at start of PI
    /**
     * A Set, so each feature id appears at most once; its iteration order depends on the Set
     * implementation passed to the setter.
     */
    private Set<String> planningUngroupedFeatureIdsForLlm;
    private int scopeEndFeatures; // Total features at end of PI
    private int scopeEndStories;  // Total stories at end of PI
    private double scopeEndStoryPoints; // Total story points at end of PI
    private int scopeEndCapabilities; // Total capabilities at end of PI

    private int featuresPlannedAtStart; // Features planned at the beginning
    private double originalPlannedScopeDeliveredPct; // Percentage of originally planned scope delivered
    // Capacity stats
    private int teamsOverCapacity; // Teams with load > capacity
    private int teamsAtSustainableCapacity; // Teams with healthy load
    private double avgDependencyResolutionDays;

    // Dependency stats
    private int totalDependencies;
    private int resolvedDependencies;
    private int blockedDependencies;
    private int atRiskDependencies;
    private int crossTeamDependencies;
    private int notVisibleAsLinesDependencies;
    private int acceptedDependencies;

    // Team Health Data
    private List<TeamsHealthDataDTO> teamsHealthData;
    private DependenciesNetworkDataDTO dependenciesNetworkData;

    // OKR or Objective Metrics
    private int totalObjectives;
    private double averageOkrProgress;
    private ObjectivesDataDTO objectivesData;
    /**
     * Each key maps to a set of string keys, so repeated entries under one key collapse to one. An
     * absent key and a key with an empty set are different states for a reader.
     */
    private Map<String, Set<String>> objToObjDependencies;

    // Risk Metrics
    private int totalRisks=0;
    private int highPriorityRisks;
    private int resolvedRisks;
    private RisksDataDTO risksData;

    // Average Metrics
    private double avgFeatureSizeInPoints;
    private double avgStoriesPerFeature;
    private MilestonesDataDTO milestonesData;
    private ImpedimentDTO impedimentData;
    private PlanningHealthScoreDataDTO planningHealthScoreData;
    private VelocityProjectionsDataDTO velocityProjectionsData;
    /**
     * A list of untyped maps; the two booleans after it are set independently, so the class does
     * not keep them consistent with the list contents.
     */
    private List<Map<String, Object>> capabilityOutcomesData;
    private boolean capabilityOutcomesGroupedByDescription;
    private boolean capabilityOutcomesRequireLLMGrouping;
    private List<Map<String, Object>> ungroupedFeatureDataList;
    private List<Map<String, Object>> valueAccelerationCapability;
    /**
     * Free-form maps whose keys and value types are decided by the code that fills them; readers
     * must cast values from Object.
     */
    private Map<String, Object> valueData;
    private Map<String, Object> teamState;
    /**
     * Two-level map whose inner values are boxed Double, so an inner entry can be null and must be
     * checked before unboxing to double.
     */
    private Map<String, Map<String, Double>> confidenceRetrospective;

    // Getters and Setters

    public String getBoardId() { return boardId; }
    public void setBoardId(String boardId) { this.boardId = boardId; }

    public String getBoardTitle() { return boardTitle; }
    public void setBoardTitle(String boardTitle) { this.boardTitle = boardTitle; }

    public String getSessionId() { return sessionId; }
    public void setSessionId(String sessionId) { this.sessionId = sessionId; }

    public String getBoardState() { return boardState; }
    public void setBoardState(String boardState) { this.boardState = boardState; }

    public String getStartDate() { return startDate; }
    public void setStartDate(String startDate) { this.startDate = startDate; }

    public String getEndDate() { return endDate; }
    public void setEndDate(String endDate) { this.endDate = endDate; }

    public int getDaysRemaining() { return daysRemaining; }
    public void setDaysRemaining(int daysRemaining) { this.daysRemaining = daysRemaining; }

    public int getTotalSprints() { return totalSprints; }
    public void setTotalSprints(int totalSprints) { this.totalSprints = totalSprints; }

    public int getActiveSprints() { return activeSprints; }
    public void setActiveSprints(int activeSprints) { this.activeSprints = activeSprints; }

    public int getTotalFeatures() { return totalFeatures; }
    public void setTotalFeatures(int totalFeatures) { this.totalFeatures = totalFeatures; }

    public int getFeaturesToDo() { return featuresToDo; }
    public void setFeaturesToDo(int featuresToDo) { this.featuresToDo = featuresToDo; }

    public int getFeaturesInProgress() { return featuresInProgress; }
    public void setFeaturesInProgress(int featuresInProgress) { this.featuresInProgress = featuresInProgress; }

    public int getFeaturesDone() { return featuresDone; }
    public void setFeaturesDone(int featuresDone) { this.featuresDone = featuresDone; }

    public double getFeatureCompletionPercentage() { return featureCompletionPercentage; }
    public void setFeatureCompletionPercentage(double featureCompletionPercentage) { this.featureCompletionPercentage = featureCompletionPercentage; }

    public int getUnplannedFeatures() { return unplannedFeatures; }
    public void setUnplannedFeatures(int unplannedFeatures) { this.unplannedFeatures = unplannedFeatures; }

    public int getTotalStories() { return totalStories; }
    public void setTotalStories(int totalStories) { this.totalStories = totalStories; }

    public int getStoriesToDo() { return storiesToDo; }
    public void setStoriesToDo(int storiesToDo) { this.storiesToDo = storiesToDo; }

    public int getStoriesInProgress() { return storiesInProgress; }
    public void setStoriesInProgress(int storiesInProgress) { this.storiesInProgress = storiesInProgress; }

    public int getStoriesDone() { return storiesDone; }
    public void setStoriesDone(int storiesDone) { this.storiesDone = storiesDone; }

    public double getStoryCompletionPercentage() { return storyCompletionPercentage; }
    public void setStoryCompletionPercentage(double storyCompletionPercentage) { this.storyCompletionPercentage = storyCompletionPercentage; }

    public double getTotalStoryPoints() { return totalStoryPoints; }
    public void setTotalStoryPoints(double totalStoryPoints) { this.totalStoryPoints = totalStoryPoints; }

    public double getStoryPointsToDo() { return storyPointsToDo; }
    public void setStoryPointsToDo(double storyPointsToDo) { this.storyPointsToDo = storyPointsToDo; }

    public double getStoryPointsInProgress() { return storyPointsInProgress; }
    public void setStoryPointsInProgress(double storyPointsInProgress) { this.storyPointsInProgress = storyPointsInProgress; }

    public double getStoryPointsDone() { return storyPointsDone; }
    public void setStoryPointsDone(double storyPointsDone) { this.storyPointsDone = storyPointsDone; }

    public double getStoryPointsCompletionPercentage() { return storyPointsCompletionPercentage; }
    public void setStoryPointsCompletionPercentage(double storyPointsCompletionPercentage) { this.storyPointsCompletionPercentage = storyPointsCompletionPercentage; }

    public double getAvgVote() { return avgVote; }
    public void setAvgVote(double avgVote) { this.avgVote = avgVote; }

    public int getTotalTeams() { return totalTeams; }
    public void setTotalTeams(int totalTeams) { this.totalTeams = totalTeams; }

    public List<TeamStatsDTO> getTeamStats() { return teamStats; }
    public void setTeamStats(List<TeamStatsDTO> teamStats) { this.teamStats = teamStats; }

    public List<SprintStatsDTO> getSprintStats() { return sprintStats; }
    public void setSprintStats(List<SprintStatsDTO> sprintStats) { this.sprintStats = sprintStats; }

    public double getTotalCapacity() { return totalCapacity; }
    public void setTotalCapacity(double totalCapacity) { this.totalCapacity = totalCapacity; }

    public double getTotalLoad() { return totalLoad; }
    public void setTotalLoad(double totalLoad) { this.totalLoad = totalLoad; }

    public double getTotalCommittedLoad() { return totalCommittedLoad; }
    public void setTotalCommittedLoad(double totalCommittedLoad) { this.totalCommittedLoad = totalCommittedLoad; }

    public double getCapacityUtilization() { return capacityUtilization; }
    public void setCapacityUtilization(double capacityUtilization) { this.capacityUtilization = capacityUtilization; }

    public double getAverageVelocity() { return averageVelocity; }
    public void setAverageVelocity(double averageVelocity) { this.averageVelocity = averageVelocity; }

    public double getProjectedVelocity() { return projectedVelocity; }
    public void setProjectedVelocity(double projectedVelocity) { this.projectedVelocity = projectedVelocity; }

    public int getFeaturesAtRisk() { return featuresAtRisk; }
    public void setFeaturesAtRisk(int featuresAtRisk) { this.featuresAtRisk = featuresAtRisk; }

    public int getStoriesAtRisk() { return storiesAtRisk; }
    public void setStoriesAtRisk(int storiesAtRisk) { this.storiesAtRisk = storiesAtRisk; }

    public double getPredictedCompletionPercentage() { return predictedCompletionPercentage; }
    public void setPredictedCompletionPercentage(double predictedCompletionPercentage) { this.predictedCompletionPercentage = predictedCompletionPercentage; }

    public int getFeaturesAdded() { return featuresAdded; }
    public void setFeaturesAdded(int featuresAdded) { this.featuresAdded = featuresAdded; }

    public int getFeaturesRemoved() { return featuresRemoved; }
    public void setFeaturesRemoved(int featuresRemoved) { this.featuresRemoved = featuresRemoved; }

    public int getStoriesAdded() { return storiesAdded; }
    public void setStoriesAdded(int storiesAdded) { this.storiesAdded = storiesAdded; }

    public int getStoriesRemoved() { return storiesRemoved; }
    public void setStoriesRemoved(int storiesRemoved) { this.storiesRemoved = storiesRemoved; }

    public double getStoryPointsAdded() { return storyPointsAdded; }
    public void setStoryPointsAdded(double storyPointsAdded) { this.storyPointsAdded = storyPointsAdded; }

    public double getStoryPointsRemoved() { return storyPointsRemoved; }
    public void setStoryPointsRemoved(double storyPointsRemoved) { this.storyPointsRemoved = storyPointsRemoved; }

    public double getScopeVolatility() { return scopeVolatility; }
    public void setScopeVolatility(double scopeVolatility) { this.scopeVolatility = scopeVolatility; }

    public int getDeferredFeaturesCount() { return deferredFeaturesCount; }
    public void setDeferredFeaturesCount(int deferredFeaturesCount) { this.deferredFeaturesCount = deferredFeaturesCount; }

    public int getCarriedFeatures() { return carriedFeatures; }
    public void setCarriedFeatures(int carriedFeatures) { this.carriedFeatures = carriedFeatures; }

    /**
     * Returns the same list instance that was set, so callers that sort or filter it in place
     * change what later readers of this DTO see.
     */
    public List<Map<String, Object>> getCarriedFeatureDetails() {
        return carriedFeatureDetails;
    }

    public void setCarriedFeatureDetails(List<Map<String, Object>> carriedFeatureDetails) {
        this.carriedFeatureDetails = carriedFeatureDetails;
    }

    public int getCarriedStories() { return carriedStories; }
    public void setCarriedStories(int carriedStories) { this.carriedStories = carriedStories; }

    public int getTotalDependencies() { return totalDependencies; }
    public void setTotalDependencies(int totalDependencies) { this.totalDependencies = totalDependencies; }

    /**
     * Kept apart from totalDependencies; the class does not say whether these are included in that
     * total.
     */
    public int getNotVisibleAsLinesDependencies() { return notVisibleAsLinesDependencies; }
    public void setNotVisibleAsLinesDependencies(int notVisibleAsLinesDependencies) { this.notVisibleAsLinesDependencies = notVisibleAsLinesDependencies; }

    public int getResolvedDependencies() { return resolvedDependencies; }
    public void setResolvedDependencies(int resolvedDependencies) { this.resolvedDependencies = resolvedDependencies; }

    public int getBlockedDependencies() { return blockedDependencies; }
    public void setBlockedDependencies(int blockedDependencies) { this.blockedDependencies = blockedDependencies; }

    public int getAtRiskDependencies() { return atRiskDependencies; }
    public void setAtRiskDependencies(int atRiskDependencies) { this.atRiskDependencies = atRiskDependencies; }

    public int getCrossTeamDependencies() { return crossTeamDependencies; }
    public void setCrossTeamDependencies(int crossTeamDependencies) { this.crossTeamDependencies = crossTeamDependencies; }

    public List<TeamsHealthDataDTO> getTeamsHealthData() { return teamsHealthData; }
    public void setTeamsHealthData(List<TeamsHealthDataDTO> teamsHealthData) { this.teamsHealthData = teamsHealthData; }

    public DependenciesNetworkDataDTO getDependenciesNetworkData() { return dependenciesNetworkData; }
    public void setDependenciesNetworkData(DependenciesNetworkDataDTO dependenciesNetworkData) { this.dependenciesNetworkData = dependenciesNetworkData; }

    public int getTotalObjectives() { return totalObjectives; }
    public void setTotalObjectives(int totalObjectives) { this.totalObjectives = totalObjectives; }

    /**
     * The returned map and its inner sets are the stored instances, so an insertion through them
     * appears in this DTO.
     */
    public Map<String, Set<String>> getObjToObjDependencies() {
        return objToObjDependencies;
    }

    public void setObjToObjDependencies(Map<String, Set<String>> objToObjDependencies) {
        this.objToObjDependencies = objToObjDependencies;
    }

    public double getAverageOkrProgress() { return averageOkrProgress; }
    public void setAverageOkrProgress(double averageOkrProgress) { this.averageOkrProgress = averageOkrProgress; }

    public ObjectivesDataDTO getObjectivesData() { return objectivesData; }
    public void setObjectivesData(ObjectivesDataDTO objectivesData) { this.objectivesData = objectivesData; }

    /**
     * Returns 0 both when the setter was never called and when it was called with 0.
     */
    public int getTotalRisks() { return totalRisks; }
    public void setTotalRisks(int totalRisks) { this.totalRisks = totalRisks; }

    public int getHighPriorityRisks() { return highPriorityRisks; }
    public void setHighPriorityRisks(int highPriorityRisks) { this.highPriorityRisks = highPriorityRisks; }

    public int getResolvedRisks() { return resolvedRisks; }
    public void setResolvedRisks(int resolvedRisks) { this.resolvedRisks = resolvedRisks; }

    public RisksDataDTO getRisksData() { return risksData; }
    public void setRisksData(RisksDataDTO risksData) { this.risksData = risksData; }

    public double getAvgFeatureSizeInPoints() { return avgFeatureSizeInPoints; }
    public void setAvgFeatureSizeInPoints(double avgFeatureSizeInPoints) { this.avgFeatureSizeInPoints = avgFeatureSizeInPoints; }

    public double getAvgStoriesPerFeature() { return avgStoriesPerFeature; }
    public void setAvgStoriesPerFeature(double avgStoriesPerFeature) { this.avgStoriesPerFeature = avgStoriesPerFeature; }

    public MilestonesDataDTO getMilestonesData() { return milestonesData; }
    public void setMilestonesData(MilestonesDataDTO milestonesData) { this.milestonesData = milestonesData; }

    public ImpedimentDTO getImpedimentData() {
        return impedimentData;
    }

    public void setImpedimentData(ImpedimentDTO impedimentData) {
        this.impedimentData = impedimentData;
    }


    /**
     * Nested DTOs are held by reference; a null here means the section was not set.
     */
    public PlanningHealthScoreDataDTO getPlanningHealthScoreData() { return planningHealthScoreData; }
    public void setPlanningHealthScoreData(PlanningHealthScoreDataDTO planningHealthScoreData) { this.planningHealthScoreData = planningHealthScoreData; }

    public VelocityProjectionsDataDTO getVelocityProjectionsData() { return velocityProjectionsData; }
    public void setVelocityProjectionsData(VelocityProjectionsDataDTO velocityProjectionsData) { this.velocityProjectionsData = velocityProjectionsData; }

    public List<Map<String, Object>> getCapabilityOutcomesData(){ return capabilityOutcomesData;}
    public void setCapabilityOutcomesData(List<Map<String, Object>> capabilityOutcomesData) { this.capabilityOutcomesData = capabilityOutcomesData; }

    /**
     * Boolean flags use is-prefixed getters, from which Jackson derives the property names; both
     * default to false when absent from input.
     */
    public boolean isCapabilityOutcomesGroupedByDescription() { return capabilityOutcomesGroupedByDescription; }
    public void setCapabilityOutcomesGroupedByDescription(boolean capabilityOutcomesGroupedByDescription) { this.capabilityOutcomesGroupedByDescription = capabilityOutcomesGroupedByDescription; }
    public boolean isCapabilityOutcomesRequireLLMGrouping() { return capabilityOutcomesRequireLLMGrouping; }
    public void setCapabilityOutcomesRequireLLMGrouping(boolean capabilityOutcomesRequireLLMGrouping) { this.capabilityOutcomesRequireLLMGrouping = capabilityOutcomesRequireLLMGrouping; }

    public List<Map<String, Object>> getUngroupedFeatureDataList() { return ungroupedFeatureDataList; }
    public void setUngroupedFeatureDataList(List<Map<String, Object>> ungroupedFeatureDataList) { this.ungroupedFeatureDataList = ungroupedFeatureDataList; }

    public List<Map<String, Object>> getValueAccelerationCapability() { return valueAccelerationCapability; }
    public void setValueAccelerationCapability(List<Map<String, Object>> valueAccelerationCapability) { this.valueAccelerationCapability = valueAccelerationCapability; }
    public Map<String, Object> getValueData() {
        return valueData;
    }

    public void setValueData(Map<String, Object> valueData) {
        this.valueData = valueData;
    }

    public Map<String, Object> getTeamState() {
        return teamState;
    }

    public void setTeamState(Map<String, Object> teamState) {
        this.teamState = teamState;
    }

    public Map<String, Map<String, Double>> getConfidenceRetrospective() {
        return confidenceRetrospective;
    }

    public void setConfidenceRetrospective(Map<String, Map<String, Double>> confidenceRetrospective) {
        this.confidenceRetrospective = confidenceRetrospective;
    }

    public int getFeaturesPlannedAtStart() { return featuresPlannedAtStart; }
    public void setFeaturesPlannedAtStart(int featuresPlannedAtStart) { this.featuresPlannedAtStart = featuresPlannedAtStart; }
    /**
     * Stored as supplied, not derived here from featuresPlannedAtStart or deliveredFeatures.
     */
    public double getOriginalPlannedScopeDeliveredPct() { return originalPlannedScopeDeliveredPct; }
    public void setOriginalPlannedScopeDeliveredPct(double originalPlannedScopeDeliveredPct) { this.originalPlannedScopeDeliveredPct = originalPlannedScopeDeliveredPct; }

    public int getTeamsOverCapacity() {
        return teamsOverCapacity;
    }

    public void setTeamsOverCapacity(int teamsOverCapacity) {
        this.teamsOverCapacity = teamsOverCapacity;
    }

    /**
     * Separate from resolvedDependencies; setting one never updates the other.
     */
    public int getAcceptedDependencies() {
        return acceptedDependencies;
    }

    public void setAcceptedDependencies(int acceptedDependencies) {
        this.acceptedDependencies = acceptedDependencies;
    }

    public int getTeamsAtSustainableCapacity() {
        return teamsAtSustainableCapacity;
    }

    public void setTeamsAtSustainableCapacity(int teamsAtSustainableCapacity) {
        this.teamsAtSustainableCapacity = teamsAtSustainableCapacity;
    }

    public double getAvgDependencyResolutionDays() {
        return avgDependencyResolutionDays;
    }

    public void setAvgDependencyResolutionDays(double avgDependencyResolutionDays) {
        this.avgDependencyResolutionDays = avgDependencyResolutionDays;
    }

    /**
     * Start and end scope are stored as given. With 40 start features and 46 end features, readers
     * compute the change themselves (46 - 40 = 6); nothing ties it to featuresAdded or
     * featuresRemoved.
     */
    public int getScopeStartFeatures() { return scopeStartFeatures; }
    public void setScopeStartFeatures(int scopeStartFeatures) { this.scopeStartFeatures = scopeStartFeatures; }

    public int getScopeStartStories() { return scopeStartStories; }
    public void setScopeStartStories(int scopeStartStories) { this.scopeStartStories = scopeStartStories; }

    public double getScopeStartStoryPoints() { return scopeStartStoryPoints; }
    public void setScopeStartStoryPoints(double scopeStartStoryPoints) { this.scopeStartStoryPoints = scopeStartStoryPoints; }

    public int getScopeStartCapabilities() { return scopeStartCapabilities; }
    public void setScopeStartCapabilities(int scopeStartCapabilities) { this.scopeStartCapabilities = scopeStartCapabilities; }

    /**
     * Returns the stored Set itself, so ids added through it become part of this DTO.
     */
    public Set<String> getPlanningUngroupedFeatureIdsForLlm() { return planningUngroupedFeatureIdsForLlm; }
    public void setPlanningUngroupedFeatureIdsForLlm(Set<String> planningUngroupedFeatureIdsForLlm) {
        this.planningUngroupedFeatureIdsForLlm = planningUngroupedFeatureIdsForLlm;
    }

    public int getScopeEndFeatures() { return scopeEndFeatures; }
    public void setScopeEndFeatures(int scopeEndFeatures) { this.scopeEndFeatures = scopeEndFeatures; }

    public int getScopeEndStories() { return scopeEndStories; }
    public void setScopeEndStories(int scopeEndStories) { this.scopeEndStories = scopeEndStories; }

    public double getScopeEndStoryPoints() { return scopeEndStoryPoints; }
    public void setScopeEndStoryPoints(double scopeEndStoryPoints) { this.scopeEndStoryPoints = scopeEndStoryPoints; }

    public int getScopeEndCapabilities() { return scopeEndCapabilities; }
    public void setScopeEndCapabilities(int scopeEndCapabilities) { this.scopeEndCapabilities = scopeEndCapabilities; }

    /**
     * An ordinary field like the others; its place among the methods has no effect on its default
     * of 0 or on its accessors.
     */
    private int deliveredFeatures; // Features delivered

    public int getDeliveredFeatures() { return deliveredFeatures; }
    public void setDeliveredFeatures(int deliveredFeatures) { this.deliveredFeatures = deliveredFeatures; }

}
