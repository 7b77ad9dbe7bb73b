/*
 * Holds summary totals for planned, actual and delivered amounts, two percentage figures and
 * bvAtRisk, all as doubles.
 */
package com.bradevan.safe.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Unknown JSON properties are ignored instead of failing the read, and missing ones leave the
 * primitive fields at 0.0.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BVSummaryDTO {

	private double totalPlanned;
	private double totalActual;
	private double totalDelivered;
	/**
	 * Nothing here derives the percentages from the totals, so whoever fills the object must keep
	 * them consistent.
	 */
	private double achievementPct;
	private double deliveryPct;
	private double bvAtRisk;

	public double getTotalPlanned() {
		return totalPlanned;
	}

	public void setTotalPlanned(double totalPlanned) {
		this.totalPlanned = totalPlanned;
	}

	public double getTotalActual() {
		return totalActual;
	}

	public void setTotalActual(double totalActual) {
		this.totalActual = totalActual;
	}

	public double getTotalDelivered() {
		return totalDelivered;
	}

	public void setTotalDelivered(double totalDelivered) {
		this.totalDelivered = totalDelivered;
	}

	public double getAchievementPct() {
		return achievementPct;
	}

	public void setAchievementPct(double achievementPct) {
		this.achievementPct = achievementPct;
	}

	public double getDeliveryPct() {
		return deliveryPct;
	}

	public void setDeliveryPct(double deliveryPct) {
		this.deliveryPct = deliveryPct;
	}

	public double getBvAtRisk() {
		return bvAtRisk;
	}

	public void setBvAtRisk(double bvAtRisk) {
		this.bvAtRisk = bvAtRisk;
	}

}
