/*
 * Carries one company's account and usage view. It holds the name, tenant, user and board counts,
 * a last-seen date, three token balances, an activity status with a display colour and a health
 * score. It also holds days since last activity, per-feature engagement entries, user trends, and
 * hosting, location and tier strings. The six-argument constructor fills only the identity and
 * count fields, and everything else is set afterwards through setters. No value is computed here;
 * each is stored as given.
 */
package com.bradevan.safe.dto;

import java.util.Date;
import java.util.List;

public class CompanyDTO extends BaseDTO {
	private String name;
	/**
	 * The boxed Long counts may be null when not supplied, while the token balances and
	 * healthScore below are primitive longs that default to 0.
	 */
	private Long userCount;
	/**
	 * A java.util.Date is mutable, and both the getter and the setter pass the same reference.
	 * Changing the returned Date therefore changes this object.
	 */
	private Date lastSeen;
	private String tenant;
	private Long programBoardCount;
	private Long activeUserCount;
	/**
	 * Because the token balances are primitive longs, an unset balance reads 0, so a zero balance
	 * cannot be told apart from one that was never supplied.
	 */
	private long availableComplimentaryTokens;
	private long usedComplimentaryTokens;
	private long purchasedAITokens;

	
	private String activityStatus;
	private String activityStatusColor;
	private long healthScore;

	private int daysSinceLastActivity;
	/**
	 * This list reference and userTrends are stored and returned as is, with no copy and no empty
	 * default, so either can be null.
	 */
	private List<FeatureUsageDTO> featureEngagement;
	private UserTrendsDTO userTrends;

	private String hostingOptions;
	private String location;
	private String customerTier;
	

	public CompanyDTO() {
	}

	/**
	 * Leaves the token balances, healthScore and daysSinceLastActivity at 0 and every other field
	 * null.
	 */
	public CompanyDTO(String name, Long userCount, Date lastSeen, String tenant, Long programBoardCount,
			Long activeUserCount) {
		this.name = name;
		this.userCount = userCount;
		this.lastSeen = lastSeen;
		this.tenant = tenant;
		this.programBoardCount = programBoardCount;
		this.activeUserCount = activeUserCount;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getUserCount() {
		return userCount;
	}

	public void setUserCount(Long userCount) {
		this.userCount = userCount;
	}

	public Date getLastSeen() {
		return lastSeen;
	}

	public void setLastSeen(Date lastSeen) {
		this.lastSeen = lastSeen;
	}

	public String getTenant() {
		return tenant;
	}

	public void setTenant(String tenant) {
		this.tenant = tenant;
	}

	public Long getProgramBoardCount() {
		return programBoardCount;
	}

	public void setProgramBoardCount(Long programBoardCount) {
		this.programBoardCount = programBoardCount;
	}

	public Long getActiveUserCount() {
		return activeUserCount;
	}

	public void setActiveUserCount(Long activeUserCount) {
		this.activeUserCount = activeUserCount;
	}

	public long getAvailableComplimentaryTokens() {
		return availableComplimentaryTokens;
	}

	public void setAvailableComplimentaryTokens(long availableComplimentaryTokens) {
		this.availableComplimentaryTokens = availableComplimentaryTokens;
	}

	public long getUsedComplimentaryTokens() {
		return usedComplimentaryTokens;
	}

	public void setUsedComplimentaryTokens(long usedComplimentaryTokens) {
		this.usedComplimentaryTokens = usedComplimentaryTokens;
	}

	public long getPurchasedAITokens() {
		return purchasedAITokens;
	}

	public void setPurchasedAITokens(long purchasedAITokens) {
		this.purchasedAITokens = purchasedAITokens;
	}

	/**
	 * healthScore is a long with no range enforced here.
	 */
	public long getHealthScore() {
		return healthScore;
	}

	public void setHealthScore(long healthScore) {
		this.healthScore = healthScore;
	}
	
	public String getActivityStatus() {
		return activityStatus;
	}

	public void setActivityStatus(String activityStatus) {
		this.activityStatus = activityStatus;
	}

	public String getActivityStatusColor() {
		return activityStatusColor;
	}

	public void setActivityStatusColor(String ActivityStatusColor) {
		this.activityStatusColor = ActivityStatusColor;
	}

	public int getDaysSinceLastActivity() {
		return daysSinceLastActivity;
	}

	public void setDaysSinceLastActivity(int daysSinceLastActivity) {
		this.daysSinceLastActivity = daysSinceLastActivity;
	}

	public List<FeatureUsageDTO> getFeatureEngagement() {
		return featureEngagement;
	}

	public void setFeatureEngagement(List<FeatureUsageDTO> featureEngagement) {
		this.featureEngagement = featureEngagement;
	}

	public UserTrendsDTO getUserTrends() {
		return userTrends;
	}

	public void setUserTrends(UserTrendsDTO userTrends) {
		this.userTrends = userTrends;
	}

	public String getHostingOptions() {
		return hostingOptions;
	}

	public void setHostingOptions(String hostingOptions) {
		this.hostingOptions = hostingOptions;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getCustomerTier() {
		return customerTier;
	}

	public void setCustomerTier(String customerTier) {
		this.customerTier = customerTier;
	}
	
}
