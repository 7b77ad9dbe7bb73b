/*
 * Holds a list of JiraIssueLinkType under issueLinkTypes, so the whole list can be passed or bound
 * as one object.
 */
package com.bradevan.safe.alm.jira.bo;

import java.io.Serializable;
import java.util.List;

public class JiraIssueLinkTypeArrayWrapper implements Serializable{

	private static final long serialVersionUID = 4132029947399053772L;
	
	private List<JiraIssueLinkType> issueLinkTypes;

	public List<JiraIssueLinkType> getIssueLinkTypes() {
		return issueLinkTypes;
	}

	public void setIssueLinkTypes(List<JiraIssueLinkType> issueLinkTypes) {
		this.issueLinkTypes = issueLinkTypes;
	}

}
