/*
 * Gives each constant a string code and resolves a code back to its constant. The codes mix
 * lower-case keys, capitalised labels and full phrases, so they must be matched exactly as
 * written.
 */
package com.bradevan.safe.enums;

public enum EnumKendis {
	IMPEDIMENT("Impediment"),

	ACTION_POINT("Action Point"),

	MILESTONE("Milestone"),

	OBJECTIVE("Objective"),
	
	NEW_OBJECTIVES("New Objectives"),
	
	/**
	 * The code "KR" differs from the constant name, so stored text must go through getEnumByCode,
	 * not valueOf, to reach OBJECTIVE_KEY_RESULT.
	 */
	OBJECTIVE_KEY_RESULT("KR"),

	GROUP_OBJECTIVE("group_objective"),

	STRATEGIC_THEME("StrategicThemes"),

	PORTFOLIO("Portfolios"),
	
	PHASES("Phases"),

	EPIC("Epic"),

	TASK("TASK"),

	CHECK_IN("check-in"),

	KENDIS_ONLY_CARD("Kendis Only Card"),

	RISK("Risk"),

	DUPLICATE_ITEMS("duplicateItemCache"),

	/**
	 * These codes are whole phrases with spaces and parentheses, so a lookup must pass the exact
	 * text, for example "By Rollup (Status)" for ROLLUP_BY_STATUS.
	 */
	LINKED_ITEM_STATUS("By Linked Items Status"),

	CHILDREN_LINKED_ITEM_STATUS("By Children of Linked Items (Stories) - Status"),

	CHILDREN_LINKED_ITEM_ESTIMATE("By Children of Linked Items (Stories) - Estimate"),

	ROLLUP_BY_STATUS("By Rollup (Status)"),

	ROLLUP_BY_STORY_POINTS("By Rollup (Story Points)"),

	TEAM_STORY_STATUS("By Team Stories - Status"),

	TEAM_STORY_ESTIMATE("By Team Stories - Estimate"),

	OBJ_KR_WEIGHTS_FORMULA("Use value set at OKR level"),

	PARENT_GROUP_OBJECTIVE("parent_group_objective"),
	CHILD_GROUP_OBJECTIVE("child_group_objective"),
	PARENT_OBJECTIVE("parent_objective"),
	CHILD_OBJECTIVE("child_objective"),
	PARENT_OKR("parent_okr"),
	CHILD_OKR("child_okr"),

	SESSION_LINK_OBJECTIVE("session_link_objective"),

	ART_LINK_OBJECTIVE("art_link_objective"),

	BACKLOG_ITEM("backLogItem"),

	PI_BOARD_ITEM("piBoardItem"),

	LINKED_SESSION("linked_session"),

	LINKED_OBJECTIVE("linked_objective"),

	OBJ_THEME_LINK("obj_theme_link"),

	TIMELINE_RELATION("TIMELINE_RELATION"),

	ROADMAP_RELATION("ROADMAP_RELATION"),

	OKR_ROADMAP_RELATION("OKR_ROADMAP_RELATION"),
	
	ALANYTICS_EXCLUDEITEMS_VIEWTYPE("Analytics"),
	
	SMARTREPOR_EXCLUDEITEMS_VIEWTYPE("Smart Reports"),
	
	OBJECTIVES_EXCLUDEITEMS_VIEWTYPE("Objectives"),
	
	JIRA_FILTER("Jira Filter"),

	JQL_FILTER("Jql"),

	ADD_EXISTING("Add Existing"),

	ART_MAIN_LINK("ART"),

	ART_WORK_SPACE("WorkSpace"),

	ART_PARENT_LINK("Parent"),

	ART_CHILD_LINK("Child"),

	ART_BOARD_LINK("Board"),

	ART_SOLUTION_BOARD_LINK("SolutionBoard"),

	ART_TC_LINK("TeamContainer"),

	SPRINT_REPORT("SPRINT_REPORT"),

	KENDIS_AUTO_PROCESS("Kendis auto process"),

	OBJ_CUSTOM_VIEW_LINK("OBJ_CUSTOM_VIEW_LINK"),

	PI_BORAD("piboard"),

	COMPANY_LEVEL("companylevel"),

	COLLECTION("collection"),

	BATCHES("batches"),

	START_DATE("Start Date"),

	END_DATE("End Date"),

	DEPENDENCY("dependency");

	/**
	 * The field is package-private and not final, so both setCode and code in the same package can
	 * change a constant's code for every user of that constant.
	 */
	String code;

	private EnumKendis(String code) {
		this.code = code;
	}

	/*
	 * Will check passed code exist inside enum and return this enum object else
	 * return null
	 */
	public static EnumKendis getEnumByCode(String code) {
		// Scans in declaration order, compares case-sensitively and returns the first hit, or null
		// when nothing matches, including a null code. "objective" finds nothing because the code
		// is "Objective".
		for (EnumKendis enumItem : EnumKendis.values()) {
			if (enumItem.getCode().equals(code)) {
				return enumItem;
			}
		}
		return null;
	}

	/**
	 * @return the code
	 */
	public String getCode() {
		return code;
	}

	/**
	 * @param code the code to set
	 */
	public void setCode(String code) {
		this.code = code;
	}

}
