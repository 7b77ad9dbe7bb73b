/*
 * Pairs each module constant with a short code and a display label, and maps a code back to its
 * constant by linear search in getEnumByCode.
 */
package com.bradevan.safe.enums;

public enum EnumRTModules {
	
	BACKLOG_MANAGEMENT("backlog","Backlog"),
	ART_BOARDS("piboards","Program Boards"),
	TIMELINE_ROADMAP("timeline","Timeline"),
	KANBAN_BOARDS("kanban","Kanban Boards"),
	/**
	 * Codes need not match constant names (OKRs uses "objectives", ABOUT_ART uses
	 * "configuration"), and getEnumByCode matches on the code.
	 */
	OKRs("objectives","OKRs"),
	BATCHES("batches","Batches"),
	SOLUTION_BOARDS("solutionboards","Solution Boards"),
	ABOUT_ART("configuration","About"),
	ROADMAPS("roadmap","Roadmaps"),
	MILESTONES("milestones","Milestones"),
	RISK_REGISTER("riskregister","Risk Register"),
	DASHBOARDS("dashboards","Dashboards"),
	COLLAB_BOARD("collab","Collab Board"),
	RT_LINKS("links","Links")
	;
	
	/**
	 * Package-private and not final, so classes in this package can reassign these shared values
	 * directly.
	 */
	String code;
	String narrative;
	
	/**
	 * Leaves narrative null.
	 */
	EnumRTModules(String code){
		this.code = code;
	}
	
	EnumRTModules(String code , String narrative){
		this.code = code;
		this.narrative = narrative;
	}

	public String getCode() {
		return code;
	}

	public String getNarrative() {
		return narrative;
	}

	/**
	 * Changes the label for every caller, because each constant is a single shared instance.
	 */
	public void setNarrative(String narrative) {
		this.narrative = narrative;
	}
	
	/**
	 * Returns the first constant whose code equals the argument, or null for an unknown or null
	 * code.
	 */
	public static EnumRTModules getEnumByCode(String code) {
		for(EnumRTModules enumItem : values()) {
			if(enumItem.getCode().equals(code)) {
				return enumItem;
			}
		}
		return null;
	}
	
}
