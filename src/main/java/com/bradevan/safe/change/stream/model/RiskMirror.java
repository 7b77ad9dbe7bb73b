package com.bradevan.safe.change.stream.model;

import com.bradevan.safe.persistence.entity.BoardSprints;
import com.bradevan.safe.persistence.entity.BoardTeam;
import com.bradevan.safe.persistence.entity.RiskMatrixCoordinate;
import com.bradevan.safe.persistence.entity.User;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Plain holder for a risk's fields. Every field starts as null, and the setters store whatever
 * they are given without checks.
 */
public class RiskMirror extends BaseEntityMirror {

	/**
	 * An Integer rather than an int, so an unset risk number reads as null. Unboxing it without a
	 * check throws NullPointerException.
	 */
	private Integer riskNumber;
	private String riskTitle;
	private RiskRegisterMirror riskRegister;
	private List<String> linkedItemsIds;
	/**
	 * Set independently of linkedItemsIds. Nothing here keeps the id list and this map in step, so
	 * one may hold ids the other lacks.
	 */
	private Map<String, Object> linkedItemsById;
	private List<BoardTeam> boardTeams;
	private List<BoardSprints> boardSprints;
	private StatusMirror status;
	/**
	 * Date objects are mutable and are stored and returned as the same instance. Changing a
	 * returned date changes this mirror.
	 */
	private Date raisedDate;
	private Date resolutionDate;
	private User responsible;
	/**
	 * Impact and probability share the RiskMatrixCoordinate type. Swapping the two setters
	 * compiles without error, so check the order at call sites.
	 */
	private RiskMatrixCoordinate impact;
	private RiskMatrixCoordinate probability;
	
	/**
	 * @return the riskNumber
	 */
	public Integer getRiskNumber() {
		return riskNumber;
	}
	/**
	 * @param riskNumber the riskNumber to set
	 */
	public void setRiskNumber(Integer riskNumber) {
		this.riskNumber = riskNumber;
	}
	/**
	 * @return the riskTitle
	 */
	public String getRiskTitle() {
		return riskTitle;
	}
	/**
	 * @param riskTitle the riskTitle to set
	 */
	public void setRiskTitle(String riskTitle) {
		this.riskTitle = riskTitle;
	}
	/**
	 * @return the riskRegister
	 */
	public RiskRegisterMirror getRiskRegister() {
		return riskRegister;
	}
	/**
	 * @param riskRegister the riskRegister to set
	 */
	public void setRiskRegister(RiskRegisterMirror riskRegister) {
		this.riskRegister = riskRegister;
	}
	/**
	 * @return the linkedItemsIds
	 */
	public List<String> getLinkedItemsIds() {
		return linkedItemsIds;
	}
	/**
	 * @param linkedItemsIds the linkedItemsIds to set
	 */
	public void setLinkedItemsIds(List<String> linkedItemsIds) {
		this.linkedItemsIds = linkedItemsIds;
	}
	/**
	 * @return the linkedItemsById
	 */
	public Map<String, Object> getLinkedItemsById() {
		return linkedItemsById;
	}
	/**
	 * @param linkedItemsById the linkedItemsById to set
	 */
	public void setLinkedItemsById(Map<String, Object> linkedItemsById) {
		this.linkedItemsById = linkedItemsById;
	}
	/**
	 * @return the boardTeams
	 */
	public List<BoardTeam> getBoardTeams() {
		return boardTeams;
	}
	/**
	 * @param boardTeams the boardTeams to set
	 */
	public void setBoardTeams(List<BoardTeam> boardTeams) {
		this.boardTeams = boardTeams;
	}
	/**
	 * @return the boardSprints
	 */
	public List<BoardSprints> getBoardSprints() {
		return boardSprints;
	}
	/**
	 * @param boardSprints the boardSprints to set
	 */
	public void setBoardSprints(List<BoardSprints> boardSprints) {
		this.boardSprints = boardSprints;
	}
	/**
	 * @return the status
	 */
	public StatusMirror getStatus() {
		return status;
	}
	/**
	 * @param status the status to set
	 */
	public void setStatus(StatusMirror status) {
		this.status = status;
	}
	/**
	 * @return the raisedDate
	 */
	public Date getRaisedDate() {
		return raisedDate;
	}
	/**
	 * @param raisedDate the raisedDate to set
	 */
	public void setRaisedDate(Date raisedDate) {
		this.raisedDate = raisedDate;
	}
	/**
	 * @return the resolutionDate
	 */
	public Date getResolutionDate() {
		return resolutionDate;
	}
	/**
	 * @param resolutionDate the resolutionDate to set
	 */
	public void setResolutionDate(Date resolutionDate) {
		this.resolutionDate = resolutionDate;
	}
	/**
	 * @return the responsible
	 */
	public User getResponsible() {
		return responsible;
	}
	/**
	 * @param responsible the responsible to set
	 */
	public void setResponsible(User responsible) {
		this.responsible = responsible;
	}
	/**
	 * @return the impact
	 */
	public RiskMatrixCoordinate getImpact() {
		return impact;
	}
	/**
	 * @param impact the impact to set
	 */
	public void setImpact(RiskMatrixCoordinate impact) {
		this.impact = impact;
	}
	/**
	 * @return the probability
	 */
	public RiskMatrixCoordinate getProbability() {
		return probability;
	}
	/**
	 * @param probability the probability to set
	 */
	public void setProbability(RiskMatrixCoordinate probability) {
		this.probability = probability;
	}
}
