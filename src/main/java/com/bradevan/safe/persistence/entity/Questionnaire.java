/*
 * Models a questionnaire's voting session: visibility and result settings, the start, end and
 * resume flags with their dates, and the notification status for the start and end of the vote. It
 * can be mapped by Spring Data or built by hand from a raw BasicDBObject, which reads each field
 * by its key. The @Transient isSaved value is filled only by that constructor or its setter, not
 * by the mapper.
 */
package com.bradevan.safe.persistence.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.mongodb.BasicDBObject;
import com.bradevan.safe.utils.DBUtils;
import com.bradevan.safe.utils.PropertyValidator;

import java.util.Date;

import org.springframework.data.annotation.Transient;

/**
 * Unknown JSON properties are skipped rather than failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Questionnaire extends BaseEntity  {
	
	private String type;
	private int duration;
	private boolean hasPublicAccess;
	private boolean hasVisibleVoter;
	private boolean hasPublicResult;
	private String votingOn;
	private boolean hasVotingStarted;
	private boolean voteSaved;
	private boolean specificTeamVote;
	private Date votingStartDate;
	private boolean hasVotingEnded;
	private String urlToken;
	/**
	 * Null means no notification state has been recorded; otherwise it holds the stage reached,
	 * stored by enum name.
	 */
	private Notified voteStartNotified;
	private Notified voteEndNotified;
	private String companyId;
	private boolean hasResultEmail;
	private boolean hasVotingResumed;
	private boolean hasEmailForPublicUser;
	/**
	 * Both default to true only with the no-arg constructor; the BasicDBObject constructor
	 * overwrites them with false when the keys are absent.
	 */
	private boolean hasResultHidden = true;
	private boolean hasExportConfidenceVote=true; 
	/**
	 * Kept apart from votingStartDate and read from its own key; nothing here derives one from the
	 * other.
	 */
	private Date voteStartedDate;
	private Date voteEndedDate;
	
	@Transient
	private String isSaved;

	/**
	 * Names are stored as text and read back with valueOf in the document constructor, so renaming
	 * a constant stops older stored values from loading.
	 */
	public enum Notified{
		NOTIFIED,
		ACKNOWLEDGED
	}
	
	public Questionnaire() {
		
	}
	
	/**
	 * Expects a document of this entity's shape, and reads each key by its field name, so renaming
	 * a field means changing its key here too.
	 */
	public Questionnaire(BasicDBObject dbObject) {
		
		id = DBUtils.getIdFromDBObject(dbObject);
		type = dbObject.getString("type");
		// getInt has no default: a missing duration throws NullPointerException rather than
		// yielding 0.
		duration = dbObject.getInt("duration");
		// getBoolean returns false for any absent key, so missing flags load as false.
		hasPublicAccess = dbObject.getBoolean("hasPublicAccess");
		hasVisibleVoter = dbObject.getBoolean("hasVisibleVoter");
		hasPublicResult = dbObject.getBoolean("hasPublicResult");
		votingOn = dbObject.getString("votingOn");
		hasVotingStarted = dbObject.getBoolean("hasVotingStarted");
		voteSaved = dbObject.getBoolean("voteSaved");
		specificTeamVote = dbObject.getBoolean("specificTeamVote");
		// getDate returns null for an absent key, and a stored value of another type fails the
		// cast.
		votingStartDate = dbObject.getDate("votingStartDate");
		hasVotingEnded = dbObject.getBoolean("hasVotingEnded");
		urlToken = dbObject.getString("urlToken");
		// Converted only when PropertyValidator.isValid accepts the string, otherwise null; an
		// accepted string that is not exactly NOTIFIED or ACKNOWLEDGED makes valueOf throw
		// IllegalArgumentException.
		voteStartNotified = PropertyValidator.isValid(dbObject.getString("voteStartNotified")) ? Notified.valueOf(dbObject.getString("voteStartNotified")) : null;
		voteEndNotified = PropertyValidator.isValid(dbObject.getString("voteEndNotified")) ? Notified.valueOf(dbObject.getString("voteEndNotified")) : null;
		companyId = dbObject.getString("companyId");
		hasResultEmail = dbObject.getBoolean("hasResultEmail");
		hasVotingResumed = dbObject.getBoolean("hasVotingResumed");
		hasEmailForPublicUser = dbObject.getBoolean("hasEmailForPublicUser");
		hasResultHidden = dbObject.getBoolean("hasResultHidden");
		hasExportConfidenceVote = dbObject.getBoolean("hasExportConfidenceVote");
		voteStartedDate = dbObject.getDate("voteStartedDate");
		voteEndedDate = dbObject.getDate("voteEndedDate");
		isSaved = dbObject.getString("isSaved");
	}
	
	public Date getVoteEndedDate() {
		return voteEndedDate;
	}

	public void setVoteEndedDate(Date voteEndedDate) {
		this.voteEndedDate = voteEndedDate;
	}

	public String getIsSaved() {
		return isSaved;
	}

	public void setIsSaved(String isSaved) {
		this.isSaved = isSaved;
	}

	public Date getVoteStartedDate() {
		return voteStartedDate;
	}

	public void setVoteStartedDate(Date voteStartedDate) {
		this.voteStartedDate = voteStartedDate;
	}

	public boolean isHasVotingResumed() {
		return hasVotingResumed;
	}

	public void setHasVotingResumed(boolean hasVotingResumed) {
		this.hasVotingResumed = hasVotingResumed;
	}

	public boolean isHasResultEmail() {
		return hasResultEmail;
	}

	public void setHasResultEmail(boolean hasResultEmail) {
		this.hasResultEmail = hasResultEmail;
	}

	public Notified getVoteStartNotified() {
		return voteStartNotified;
	}

	public void setVoteStartNotified(Notified voteStartNotified) {
		this.voteStartNotified = voteStartNotified;
	}

	public Notified getVoteEndNotified() {
		return voteEndNotified;
	}

	public void setVoteEndNotified(Notified voteEndNotified) {
		this.voteEndNotified = voteEndNotified;
	}

	public String getCompanyId() {
		return companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	public String getUrlToken() {
		return urlToken;
	}

	public void setUrlToken(String urlToken) {
		this.urlToken = urlToken;
	}

	public boolean isHasVotingEnded() {
		return hasVotingEnded;
	}

	public void setHasVotingEnded(boolean hasVotingEnded) {
		this.hasVotingEnded = hasVotingEnded;
	}

	public Date getVotingStartDate() {
		return votingStartDate;
	}

	public void setVotingStartDate(Date votingStartDate) {
		this.votingStartDate = votingStartDate;
	}

	public boolean isSpecificTeamVote() {
		return specificTeamVote;
	}

	public void setSpecificTeamVote(boolean specificTeamVote) {
		this.specificTeamVote = specificTeamVote;
	}

	public boolean isVoteSaved() {
		return voteSaved;
	}

	public void setVoteSaved(boolean voteSaved) {
		this.voteSaved = voteSaved;
	}

	public String getVotingOn() {
		return votingOn;
	}

	public void setVotingOn(String votingOn) {
		this.votingOn = votingOn;
	}

	public boolean isHasPublicAccess() {
		return hasPublicAccess;
	}

	public void setHasPublicAccess(boolean hasPublicAccess) {
		this.hasPublicAccess = hasPublicAccess;
	}

	public boolean isHasVisibleVoter() {
		return hasVisibleVoter;
	}

	public void setHasVisibleVoter(boolean hasVisibleVoter) {
		this.hasVisibleVoter = hasVisibleVoter;
	}

	public boolean isHasPublicResult() {
		return hasPublicResult;
	}

	public void setHasPublicResult(boolean hasPublicResult) {
		this.hasPublicResult = hasPublicResult;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public boolean isHasVotingStarted() {
		return hasVotingStarted;
	}

	public void setHasVotingStarted(boolean hasVotingStarted) {
		this.hasVotingStarted = hasVotingStarted;
	}


	public boolean isHasEmailForPublicUser() {
		return hasEmailForPublicUser;
	}

	public void setHasEmailForPublicUser(boolean hasEmailForPublicUser) {
		this.hasEmailForPublicUser = hasEmailForPublicUser;
	}

	public boolean isHasResultHidden() {
		return hasResultHidden;
	}

	public boolean isHasExportConfidenceVote() {
		return hasExportConfidenceVote;
	}

	public void setHasExportConfidenceVote(boolean hasExportConfidenceVote) {
		this.hasExportConfidenceVote = hasExportConfidenceVote;
	}

	public void setHasResultHidden(boolean hasResultHidden) {
		this.hasResultHidden = hasResultHidden;
	}
	
}
