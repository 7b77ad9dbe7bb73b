package com.bradevan.safe.persistence.entity;

import com.bradevan.safe.enums.EnumFeature;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Feature switches of a payment package. Each Boolean stays null until set, so readers can see
 * true, false or unset.
 */
public class PaymentPackageConfig implements Serializable {

	private Boolean SAML;
	private Boolean LDAP;
	private Boolean liveChat;
	private Boolean MFA;
	private Boolean oAuth;
	private Boolean security;
	private Boolean solutionBoard;
	private Boolean confidenceVote;
	private Map<String, Boolean> orgFlags; 
	private Boolean privacyStatement;
	private Boolean planningAgenda;
	
	
	/**
	 * @return the solutionBoard
	 */
	public Boolean getSolutionBoard() {
		return solutionBoard;
	}

	/**
	 * @param solutionBoard the solutionBoard to set
	 */
	public void setSolutionBoard(Boolean solutionBoard) {
		this.solutionBoard = solutionBoard;
	}

	/**
	 * @return the security
	 */
	public Boolean getSecurity() {
		return security;
	}

	/**
	 * @param security the security to set
	 */
	public void setSecurity(Boolean security) {
		this.security = security;
	}

	/**
	 * @return the SAML
	 */
	public Boolean getSAML() {
		return SAML;
	}

	/**
	 * @param SAML the SAML to set
	 */
	public void setSAML(Boolean SAML) {
		this.SAML = SAML;
	}

	/**
	 * @return the LDAP
	 */
	public Boolean getLDAP() {
		return LDAP;
	}

	/**
	 * @param LDAP the LDAP to set
	 */
	public void setLDAP(Boolean LDAP) {
		this.LDAP = LDAP;
	}

	/**
	 * @return the oAuth
	 */
	public Boolean getoAuth() {
		return oAuth;
	}

	/**
	 * @param oAuth the oAuth to set
	 */
	public void setoAuth(Boolean oAuth) {
		this.oAuth = oAuth;
	}

	/**
	 * @return the liveChat
	 */
	public Boolean getLiveChat() {
		return liveChat;
	}

	/**
	 * @param liveChat the liveChat to set
	 */
	public void setLiveChat(Boolean liveChat) {
		this.liveChat = liveChat;
	}
	
	/**
	 * Turns on the seven switches below and replaces orgFlags with a new map holding only the OKR,
	 * BTC and SYNC feature codes. confidenceVote, privacyStatement and planningAgenda keep their
	 * current values.
	 */
	public void setAllTrue()
	{
		this.SAML = true;
		this.LDAP = true;
		this.liveChat = true;
		this.oAuth = true;
		this.solutionBoard = true;
		this.security = true;
		this.MFA = true;
		
		// This is a new map, so any other flag previously held in orgFlags is dropped.
		this.orgFlags = new HashMap<String, Boolean>();
		this.orgFlags.put(EnumFeature.COM_FLAG_OKR.getCode(), true);
		this.orgFlags.put(EnumFeature.COM_FLAG_BTC.getCode(), true);
		this.orgFlags.put(EnumFeature.COM_FLAG_SYNC.getCode(), true);
	}

	/**
	 * Same as setAllTrue but with false. The same three switches stay untouched, and orgFlags is
	 * replaced in the same way.
	 */
	public void setAllFalse()
	{
		this.SAML = false;
		this.LDAP = false;
		this.liveChat = false;
		this.oAuth = false;
		this.solutionBoard = false;
		this.security = false;
		this.MFA = false;
		
		this.orgFlags = new HashMap<String, Boolean>();
		this.orgFlags.put(EnumFeature.COM_FLAG_OKR.getCode(), false);
		this.orgFlags.put(EnumFeature.COM_FLAG_BTC.getCode(), false);
		this.orgFlags.put(EnumFeature.COM_FLAG_SYNC.getCode(), false);
	}

	/**
	 * @return the confidenceVote
	 */
	public Boolean getConfidenceVote() {
		return confidenceVote;
	}

	/**
	 * @param confidenceVote the confidenceVote to set
	 */
	public void setConfidenceVote(Boolean confidenceVote) {
		this.confidenceVote = confidenceVote;
	}

	/**
	 * @return the planningAgenda
	 */
	public Boolean getPlanningAgenda() {
		return planningAgenda;
	}

	/**
	 * @param planningAgenda the planningAgenda to set
	 */
	public void setPlanningAgenda(Boolean planningAgenda) {
		this.planningAgenda = planningAgenda;
	}

	/**
	 * @return the privacyStatement
	 */
	public Boolean getPrivacyStatement() {
		return privacyStatement;
	}

	/**
	 * @param privacyStatement the privacyStatement to set
	 */
	public void setPrivacyStatement(Boolean privacyStatement) {
		this.privacyStatement = privacyStatement;
	}

	/**
	 * @return the MFA
	 */
	public Boolean getMFA() {
		return MFA;
	}

	/**
	 * @param MFA the MFA to set
	 */
	public void setMFA(Boolean MFA) {
		this.MFA = MFA;
	}

	/**
	 * @return the orgFlags
	 */
	public Map<String, Boolean> getOrgFlags() {
		return orgFlags;
	}

	/**
	 * @param orgFlags the orgFlags to set
	 */
	public void setOrgFlags(Map<String, Boolean> orgFlags) {
		this.orgFlags = orgFlags;
	}
	

}
