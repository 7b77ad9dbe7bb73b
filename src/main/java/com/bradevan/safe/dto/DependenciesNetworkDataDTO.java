/*
 * Summarizes dependencies: a total, counts per status, bottleneck teams and the list of links that
 * form the network.
 */
package com.bradevan.safe.dto;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DependenciesNetworkDataDTO {
	private int totalCount;
	private Map<String, Integer> byStatus;
	private List<BottleneckTeamDTO> bottleneckTeams;
	private List<DependencyLinkDTO> network;
}
