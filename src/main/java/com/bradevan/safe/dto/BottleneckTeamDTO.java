/*
 * Pairs a team name with its outbound count. Unknown JSON properties are ignored on read, and a
 * missing count stays 0.
 */
package com.bradevan.safe.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BottleneckTeamDTO {

	private String team;
	private int outboundCount;

	public String getTeam() {
		return team;
	}

	public void setTeam(String team) {
		this.team = team;
	}

	public int getOutboundCount() {
		return outboundCount;
	}

	public void setOutboundCount(int outboundCount) {
		this.outboundCount = outboundCount;
	}

}
