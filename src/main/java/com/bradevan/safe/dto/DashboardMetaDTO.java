/*
 * Holds dashboard counts as boxed Longs: totals of solution boards, session boards and
 * collections, an adoption value for each of those three, and a company total. Instances come from
 * the no-argument constructor with setters or from the seven-argument constructor.
 */
package com.bradevan.safe.dto;

public class DashboardMetaDTO extends BaseDTO {
	/**
	 * Every field is a boxed Long, so any of them can be null, and unboxing a null one into a long
	 * for arithmetic throws NullPointerException.
	 */
	private Long totalSolutionBoard;
	private Long totalSessionBoard;
	private Long totalCollection;
	/**
	 * No code relates the adoption values to the totals, so their scale is not fixed here.
	 */
	private Long solutionBoardAdoption;
	private Long sessionBoardAdoption;
	private Long collectionAdoption;
	private Long totalCompany;

	public DashboardMetaDTO() {
	}

	/**
	 * All seven parameters share one type, so arguments in the wrong order still compile. Callers
	 * must pass the three totals, then the three adoption values, then totalCompany.
	 */
	public DashboardMetaDTO(Long totalSolutionBoard, Long totalSessionBoard, Long totalCollection,
			Long solutionBoardAdoption, Long sessionBoardAdoption, Long collectionAdoption, Long totalCompany) {
		this.totalSolutionBoard = totalSolutionBoard;
		this.totalSessionBoard = totalSessionBoard;
		this.totalCollection = totalCollection;
		this.solutionBoardAdoption = solutionBoardAdoption;
		this.sessionBoardAdoption = sessionBoardAdoption;
		this.collectionAdoption = collectionAdoption;
		this.totalCompany = totalCompany;
	}

	public Long getTotalSolutionBoard() {
		return totalSolutionBoard;
	}

	public void setTotalSolutionBoard(Long totalSolutionBoard) {
		this.totalSolutionBoard = totalSolutionBoard;
	}

	public Long getTotalSessionBoard() {
		return totalSessionBoard;
	}

	public void setTotalSessionBoard(Long totalSessionBoard) {
		this.totalSessionBoard = totalSessionBoard;
	}

	public Long getTotalCollection() {
		return totalCollection;
	}

	public void setTotalCollection(Long totalCollection) {
		this.totalCollection = totalCollection;
	}

	public Long getSolutionBoardAdoption() {
		return solutionBoardAdoption;
	}

	public void setSolutionBoardAdoption(Long solutionBoardAdoption) {
		this.solutionBoardAdoption = solutionBoardAdoption;
	}

	public Long getSessionBoardAdoption() {
		return sessionBoardAdoption;
	}

	public void setSessionBoardAdoption(Long sessionBoardAdoption) {
		this.sessionBoardAdoption = sessionBoardAdoption;
	}

	public Long getCollectionAdoption() {
		return collectionAdoption;
	}

	public void setCollectionAdoption(Long collectionAdoption) {
		this.collectionAdoption = collectionAdoption;
	}

	public Long getTotalCompany() {
		return totalCompany;
	}

	public void setTotalCompany(Long totalCompany) {
		this.totalCompany = totalCompany;
	}
	
	

}
