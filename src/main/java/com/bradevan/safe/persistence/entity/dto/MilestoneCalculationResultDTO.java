/*
 * Groups four milestone progress results, one for each calculation: roll-up status, roll-up
 * estimate, done children and linked items. The no-argument constructor leaves all four null, and
 * the four-argument constructor sets them in declaration order.
 */
package com.bradevan.safe.persistence.entity.dto;

public class MilestoneCalculationResultDTO {
	/**
	 * Boxed, so a null result and 0.0 stay distinct for each calculation.
	 */
	private Double calculationByRollupStatus;
	private Double calculationByRollupEstimate;
	private Double calculationByDoneChildren;
	private Double calculationByLinkedItems;

	public MilestoneCalculationResultDTO() {
	}

	/**
	 * All four parameters are Double, so passing them in the wrong order still compiles. Keep the
	 * order status, estimate, done children, linked items.
	 */
	public MilestoneCalculationResultDTO(Double calculationByRollupStatus,
			Double calculationByRollupEstimate,
			Double calculationByDoneChildren, Double calculationByLinkedItems) {
		this.calculationByRollupStatus = calculationByRollupStatus;
		this.calculationByRollupEstimate = calculationByRollupEstimate;
		this.calculationByDoneChildren = calculationByDoneChildren;
		this.calculationByLinkedItems = calculationByLinkedItems;
	}

	public Double getCalculationByRollupStatus() {
		return calculationByRollupStatus;
	}

	public void setCalculationByRollupStatus(Double calculationByRollupStatus) {
		this.calculationByRollupStatus = calculationByRollupStatus;
	}

	public Double getCalculationByRollupEstimate() {
		return calculationByRollupEstimate;
	}

	public void setCalculationByRollupEstimate(
			Double calculationByRollupEstimate) {
		this.calculationByRollupEstimate = calculationByRollupEstimate;
	}

	public Double getCalculationByDoneChildren() {
		return calculationByDoneChildren;
	}

	public void setCalculationByDoneChildren(Double calculationByDoneChildren) {
		this.calculationByDoneChildren = calculationByDoneChildren;
	}

	public Double getCalculationByLinkedItems() {
		return calculationByLinkedItems;
	}

	public void setCalculationByLinkedItems(Double calculationByLinkedItems) {
		this.calculationByLinkedItems = calculationByLinkedItems;
	}
}
