/*
 * Defines the permission catalogue as enum constants arranged as modules, groups, optional
 * subgroups and leaf permissions. The levels are linked by code strings, not references: a leaf's
 * groupCode names its group or subgroup, a group's or subgroup's parentGroupCode names the module
 * or group above it, and dependantParentCode names another permission's code. Which constructor a
 * constant's arguments select decides which flags and links it gets, so the argument shape fixes
 * its level. Static helpers find constants by code and flatten them into string maps, lists or
 * code lists. The setters change these shared constants for every later caller.
 */
package com.bradevan.safe.enums;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum EnumPermission {
	/**
	 * Flat group through the (isGroup, code, title, narrative) constructor: no module above it,
	 * and parentGroupCode stays null.
	 */
	ALM(true,"alm","ALM (Jira / Azure DevOps Configurations)","Consists of user options regarding ALM accounts"),
	/**
	 * Leaf through the four-string constructor: groupCode "alm" equals ALM's code, which is the
	 * only tie between a leaf and its group.
	 */
	CREATE_ALM("alm","create-alm","Create New ALM Connection (Jira / Azure DevOps)","During board creation flow, able to create new connection to Jira / Azure DevOps"),

	SESSION(true,"session","Board Settings","Displays actions that are available on your Kendis Board "),
	CREATE_SESSION("session","create-session","Create Board","Can create new board and configure board"),
	EDIT_SESSION("session","edit-session","Edit Board","Can change the configuration of board"),
	STATE_UPDATE("session","state-update","Change State of Board","Can manage board state"),
	DELETE_SESSION("session","delete-session","Delete Board","Can delete board"),
	LOCK_SESSION("session","lock-session","Lock/unlock board","Can lock or unlock a board"),
	COPY_SESSION("session","copy-session","Copy Board","Can Copy a Board using existing settings"),
	EDIT_VELOCITY("session","edit-velocity","Sprint Capacity","Can change sprint capacity"),
	UPDATE_PROFILE_ALM_SETTING("session","update-profile-alm-setting","Enable/Disable edit access without Personal Profile ALM","Control whether to allow edit access on boards, in case users haven't configured their personal profile ALM"),
	MANAGE_QUICK_FILTER("session","manage-quick-filter","Manage Quick Filter","Can manage quick filters on board"),
	CALCULATION_SETTINGS("session","calculation-settings","Calculation Settings","Control the values which need to be included into analytics, objectives and smart reports"),
	ITEM(true,"item","Features & Stories","Allows you to perform actions exclusively on your Feature and Stories"),
	CREATE_ITEM("item","create-item","Create Feature","Can create feature."),
	EDIT_ITEM("item","edit-item","Edit Feature","Can edit any feature. This applies to adding flagged features in Scrum of Scrums as well."),
	DELETE_ITEM("item","delete-item","Delete Feature","can delete any feature"),
	CREATE_SUBITEM("item","create-subitem","Create Story","Can add story"),
	EDIT_SUBITEM("item","edit-subitem","Edit Story","Can edit any story. This applies to adding flagged stories in Scrum of Scrums as well."),
	DELETE_SUBITEM("item","delete-subitem","Delete Story","Can delete any story"),
	RESYNC(true,"resync","Resync & Add Remove Process","Displays options regarding Resync throughout the Kendis App"),
	RESYNC_ALM_DATA("resync","resync-alm-data","Resync Board","Applicable for Team, Filter and Board"),
	RESYNC_Feature("resync","resync-feature","Resync Feature","Applicable for Feature and Cell"),
	RESYNC_ADD_DATA("resync","resync-add-data","Add/Remove Features","Applicable for Board and Filter"),
	FETCH_DATA("resync","fetch-data","Add a new Filter/Query","Rights to add a new Filter/Query"),
	/**
	 * Group code "solution" is matched exactly by the leaves below, whose own codes use
	 * underscores rather than hyphens.
	 */
	SOLUTION_BOARD(true,"solution","Solution Board Settings",""),
	SB_CREATE_BOARD("solution","sb_create_board","Create Board","Can create a new board"),
	SB_ADD_REMOVE("solution","sb_add_remove","Add/Remove Content","Can add/remove content from board"),
	SB_MANAGE_BOARD("solution","sb_manage_board","Manage Board","Can change the settings and permissions"),
	SB_DELETE_BOARD("solution","sb_delete_board","Delete Board","Can delete the board"),
	
	AGENDA(true,"agenda","Planning Agenda & Related Views","Displays the various permissions and actions available in the PI Journey"),
	MANAGE_AGENDA("agenda","manage-agenda","Manage Agenda","The user will be able to create and edit all entries in the PI Agenda, Capacity and SoS"),
	MANAGE_CAPACITY("agenda","manage-capacity","Manage Capacity","The user will be able to add or remove users and edit their capacity"),
	MANAGE_SOS("agenda","manage-sos","Manage SoS(PI Session)","The user will be able to create or delete questions for the Scrum of Scrums session"),
	/**
	 * Five-string constructor: dependantParentCode "manage-sos" is MANAGE_SOS's code, so
	 * getEnumByCode("manage-sos") resolves the permission this one relies on.
	 */
	EDIT_SOS("agenda","edit-sos","Edit SoS(PI Session)","The user will be able to edit the answers for the Scrum of Scrums session","manage-sos"),
	MANAGE_ROLES("agenda","manage-roles","Manage Roles(PI Session)","The user will be able to edit, create and delete Program Roles"),
	ART(true,"art","Collections","Displays the various permissions and actions available in the Agile Release Train"),
	ART_MANAGE_BACKLOG("art","art-manage-backlog","Manage Backlog","The user will be able to create and edit items in backlog"),
	ART_MANAGE_TIMELINE("art","art-manage-timeline","Manage Timeline","The user will be able to create or delete"),
	ART_MANAGE_KANBAN("art","art-manage-kanban","Manage Kanban","The user will be able to create or delete"),
	ART_MANAGE_COLLECTION("art","art-manage-collection","Manage Collections","Edit, archive collections and manage users"),	
	
	//Strategic Themes Permission
	SRATEGIC_THEMES_MODULE(true, true, true, "strategic-themes-module", "Strategic Themes", "Consists of actions that can be done exclusively on Strategic Themes"),
	/**
	 * Six-argument (isGroup, hasSubGroup, parentModuleCode, ...) constructor:
	 * "strategic-themes-module" is stored as parentGroupCode, tying this group to the module
	 * declared just above.
	 */
	STRATEGIC_THEMES(true, true, "strategic-themes-module","strategic-themes", "Strategic Themes (Custom Views)",
			"Consists of actions that can be done exclusively on Strategic Themes"),	
	/**
	 * Leaves name the group code "strategic-themes", not the module code.
	 */
	STRATEGIC_THEMES_CREATE_EDIT("strategic-themes","strategic-themes-create-edit", "Create/Edit Strategic Themes", "Can create or edit Strategic Themes"),
	STRATEGIC_THEMES_DELETE("strategic-themes","strategic-themes-delete", "Delete Strategic Themes", "Can delete Strategic Themes"),
	
	//Global Objectives & OKR Permission
	GLOBAL_OBJECTIVE_AND_OKR_MODULE(true, true, true, "objectives-and-okr-module", "OKR's (Objectives)", "Consists of actions that can be done exclusively on Objectives and Key Results"),
	/**
	 * Group inside module "objectives-and-okr-module"; OBJECTIVE_AND_OKR further down names the
	 * same module, so that module holds two groups.
	 */
	GLOBAL_OBJECTIVE_AND_OKR(true, true, "objectives-and-okr-module","global-objectives-and-okr", "OKR's",
			"Consists of actions that can be done exclusively on Objectives and Key Results"),
	//Global Objective & Okr	
	GLOBAL_VIEW_OBJECTIVE_SETTINGS("global-objectives-and-okr","global-objective-settings", "View Settings For Objectives", "Permission For Viewing Objective Settings."),
	/**
	 * Subgroup through the (isSubGroup, parentGroupCode, ...) constructor: parentGroupCode is the
	 * group code "global-objectives-and-okr", and the leaves below use "global-objectives" as
	 * their groupCode. The settings permission above instead attaches straight to the group.
	 */
	GLOBAL_OBJECTIVES(true,"global-objectives-and-okr","global-objectives","Objectives","Consists of actions that can be done exclusively on Objectives"),
	GLOBAL_EDIT_OBJECTIVE_GROUP("global-objectives","global-edit-objective-group", "Manage Objective Groups", "Can add or edit Objectives  Groups"),
	GLOBAL_DELETE_OBJECTIVE_GROUP("global-objectives","global-delete-objective-group", "Delete Objective Groups", "Can delete Objectives  Groups"),
	GLOBAL_EDIT_OBJECTIVE("global-objectives","global-edit-objective", "Add/Edit Objectives", "Can add or edit Objectives"),
	GLOBAL_LINK_UNLINK_OBJECTIVE_ITEMS("global-objectives","global-link-unlink-objective", "Link Unlink Items For Objectives", ""),
	GLOBAL_DELETE_OBJECTIVE("global-objectives","global-delete-objective", "Delete Objectives", ""),
	/**
	 * Second subgroup of the same group; its leaves use groupCode "global-okr".
	 */
	GLOBAL_KR(true,"global-objectives-and-okr","global-okr","Key Result","Consists of actions that can be done exclusively on Key Results"),
	GLOBAL_EDIT_OKR("global-okr","global-edit-okr", "Add/edit Key Results", "Can add or edit Key Results"),
	GLOBAL_LINK_UNLINK_OKR_ITEMS("global-okr","global-link-unlink-okr", "Link Unlink Items For Key Results", ""),
	GLOBAL_DELETE_OKR("global-okr","global-delete-okr", "Delete Key Results", ""),	

	
	//Objectives & OKR Permission
	OBJECTIVE_AND_OKR(true, true, "objectives-and-okr-module","objectives-and-okr", "Program Board OKR's", "Consists of actions that can be done exclusively on Objectives and Key Results"),
	/**
	 * Attaches straight to group "objectives-and-okr"; its code "objective-settings" differs from
	 * the group-wide "global-objective-settings", so the two remain separate lookups.
	 */
	VIEW_OBJECTIVE_SETTINGS("objectives-and-okr","objective-settings", "View Settings For Objectives", "Permission For Viewing Objective Settings."),
	/**
	 * Subgroup of the program-board group, parallel to GLOBAL_OBJECTIVES but under different
	 * codes.
	 */
	OBJECTIVES(true, "objectives-and-okr","objectives", "Objectives", "Consists of actions that can be done exclusively on Objectives"),
	EDIT_OBJECTIVE_GROUP("objectives","edit-objective-group", "Add/Edit Objective Group", "Can add or edit Objective Groups"),
	DELETE_OBJECTIVE_GROUP("objectives","delete-objective-group", "Delete Objective Groups", "Can delete Objectives  Groups"),
	EDIT_OBJECTIVE("objectives","edit-objective", "Add/edit objectives", "Can add or edit objectives"),
	LINK_UNLINK_OBJECTIVE_ITEMS("objectives","link-unlink-objective", "Link Unlink Items For Objectives", ""),
	DELETE_OBJECTIVE("objectives","delete-objective", "Delete Objectives", ""),
	KR(true, "objectives-and-okr","okr", "Key Result", "Consists of actions that can be done exclusively on Key Results"),
	EDIT_OKR("okr","edit-okr", "Add/edit Key Results", "Can add or edit Key Results"),
	LINK_UNLINK_OKR_ITEMS("okr","link-unlink-okr", "Link Unlink Items For Key Results", ""),
	DELETE_OKR("okr","delete-okr", "Delete Key Results", ""),
	
	//Batches Permission
	BATCHES(true, "batches", "Batches", "Consists of actions that can be done exclusively on Batches"),
	/**
	 * The code "manage-batch-group" is the dependantParentCode of the next three batch
	 * permissions.
	 */
	MANAGE_BATCH_GROUP("batches","manage-batch-group", "Manage Batches", "can add/edit batch and sub-batch group & link/unlink items"),
	/**
	 * Five-string constructor, so this leaf depends on MANAGE_BATCH_GROUP through its code.
	 */
	LINK_UNLINK_ITEM_BATCH("batches","link-unlink-item-batch", "Link/Unlink Items to Batches", "can link/unlink items", "manage-batch-group"),
	DELETE_BATCH("batches","delete-batch", "Delete Batches", "Delete Batch and sub-batch group", "manage-batch-group"),
	ADD_EDIT_BATCH("batches","add-edit-batch", "Add/Edit Batches", "can add or edit sub-batch", "manage-batch-group"),
	
	//Scrum of Scrums
	SOS(true,"sos","Scrum of Scrums","Consists of permissions regarding Scrum of Scrums"),
	CONFIGURE_SOS("sos","configure-sos","Configure Scrum of Scrums","The user will be able to access settings for Scrum of Scrums"),
	MARK_COMPLETE("sos","mark-complete","Mark Complete","The user will be able to mark SoS as complete"),
	ADD_IMPEDIMENTS("sos","add-impediments","Add Impediments","The user will be able to add impediments"),
	EDIT_IMPEDIMENTS("sos","edit-impediments","Edit Impediments","The user will be able to edit impediments"),
	DELETE_IMPEDIMENTS("sos","delete-impediments","Delete Impediments","The user will be able to delete impediments"),
	ADD_ACTION_POINTS("sos","add-action-points","Add Action Points","The user will be able to add action points"),
	EDIT_ACTION_POINTS("sos","edit-action-points","Edit Action Points","The user will be able to edit action points"),
	DELETE_ACTION_POINTS("sos","delete-action-points","Delete Action Points","The user will be able to delete action points"),
	ADD_HIGHLIGHTS("sos","add-highlights","Add Highlights","The user will be able to add highlights"),
	EDIT_HIGHLIGHTS("sos","edit-highlights","Edit Highlights","The user will be able to edit highlights"),
	
	//Links
	COLLECTION_LINKS(true,"collection-links","Links","Can manage links"),
	CREATE_GROUP("collection-links","create-links-group","Create Links Group","Can create group"),
	SAHRE_GROUP("collection-links","share-links-group","Share Links Group","Can share group"),
	EDIT_GROUP("collection-links","edit-links-group","Edit Links Group","Can edit group"),
	DELETE_GROUP("collection-links","delete-links-group","Delete Links Group","Can delete group"),
	DUPLICATE_GROUP("collection-links","duplicate-links-group","Duplicate Links Group","Can duplicate group"),
	CREATE_LINKS("collection-links","create-links","Create Links","Can create link"),
	EDIT_LINKS("collection-links","edit-links","Edit Links","Can edit link"),
	DELETE_LINKS("collection-links","delete-links","Delete Links","Can delete link"),
	MOVE_COPY_LINKS("collection-links","move-copy-links","Move/Copy Links","Can move/copy link"),
	
	//Collab Board permissions
	COLLAB_BOARD(true,"collab-board","Collab Board","Can edit collaboration board"),
	EDIT_COLLAB_BOARD("collab-board","edit-collab-board","Edit Collab Board","Can edit collaboration board"),
	CREATE_COLLAB_BOARD("collab-board","create-collab-board","Create Collab Board","Can create collaboration board"),
	DELETE_COLLAB_BOARD("collab-board","delete-collab-board","Delete Collab Board","Can delete collaboration board"),
	ALLOW_ASSOCIATION_COLLAB_BOARD("collab-board","allow-assocoiation-collab-board","Allow Associations","Can associate collaboration board"),
	MOVE_COLLAB_BOARD_TO_OTHER_TYPE("collab-board","move-collab-board-to-other-type","Move Collab Board to Other Type","Can move collaboration board to other type"),
	
	//CSV Import/Export feature
	IMPORT_EXPORT(true,"import_export","Data Import & Export via CSV/Excel","Shows options to import or export Data as CSV or Excel file"),
	/**
	 * groupCode "import_export" matches IMPORT_EXPORT's underscore code, although leaf codes here
	 * use hyphens.
	 */
	EXPORT_DATA("import_export","export-data","Export Data",""),
	IMPORT_DATA("import_export","import-data","Import Data",""),
	
	//Weighted Shortest Job First
	WSJF(true,"wsjf","WSJF","Consists of permissions regarding WSJF"),
	EDIT_WSJF("wsjf","edit-wsjf","Edit WSJF","The user will be able to edit the WSJF score"),
	MANAGE_COMPARISON_CRITERIA("wsjf","manage-comparison-criteria","Manage Comparison Criteria","The user will be able to create, edit and delete the WSJF criteria"),
	
	//Health Check Permission
	HEALTH_CHECK(true,"healthchk","Health Check","Enable/Disable health check feature and allow read only access"),//parent
	HEALTH_CHECK_ENABLE("healthchk","healthchk-enable","Enable Health Check","Enable/Disable Health Check for this user"),//child 1
	HEALTHCHK_READ_ONLY("healthchk","healthchk-read-only","Read Only","Enabling this option will allow user to view health check in read only mode"),

		//Milestone and Phase
		MILESTONES(true,"milestones","Milestone and Phase","Consists of permissions regarding Milestones/Phases"),
		/**
		 * Leaf codes are singular ("add-milestone") while the group code is "milestones"; lookups
		 * need the exact strings.
		 */
		ADD_MILESTONES("milestones","add-milestone","Add Milestones/Phases","The user will be able to add milestones/phases"),
		EDIT_MILESTONES("milestones","edit-milestone","Edit Milestones/Phases","The user will be able to modify milestones/phases fields, create or remove relationships with a PI board, Collection, or Collection's timeline."),
		DELETE_MILESTONES("milestones","delete-milestone","Delete Milestones/Phases","The user will be able to delete or archive milestones/phases"),
		LINK_UNLINK_ITEMS_IN_MILESTONES("milestones","link-unlink-items-in-milestone","Link And Unlink Items In Milestones/Phases","The user will be able to link and unlink items milestones/phases"),
		
		
	/**
	 * The semicolon ends the constant list; fields, constructors and methods must follow it.
	 */
	;
			
	
		
	/**
	 * The flags start as false, and only the constructors that take them set them; e.g. a leaf
	 * built by the four-string constructor reports all four as false.
	 */
	private boolean isModule =false;
	private boolean isGroup = false;
	private boolean isSubGroup = false;
	private boolean hasSubGroup = false;
	/**
	 * For a group inside a module this holds the module code (e.g. "strategic-themes-module"); for
	 * a subgroup it holds the enclosing group code; flat groups and leaves leave it null.
	 */
	private String parentGroupCode;
	/**
	 * Set only by the leaf constructors; holds the code of the group or subgroup the leaf sits
	 * under.
	 */
	private String groupCode;
	/**
	 * String key for getEnumByCode and getNarrativeByCode; separate from name(), which
	 * getAllValuesMap uses as its key.
	 */
	private String code;
	private String title;
	private String narrative;
	//code of the permission this one depends on
	private String dependantParentCode;
	
	
	/**
	 * Sets only the code, so title and narrative stay null and toString prints them as "null".
	 */
	EnumPermission(String code){
		this.code = code;
	}
	
	/**
	 * Leaf that also records the code of the permission it depends on.
	 */
	EnumPermission(String groupCode, String code , String title, String narrative, String dependantParentCode){
		this.groupCode = groupCode;
		this.code = code;
		this.title = title;
		this.narrative = narrative;
		this.dependantParentCode = dependantParentCode;
	}
	
	/**
	 * Module constructor: the only one that sets isModule; it leaves parentGroupCode null because
	 * a module is the top level.
	 */
	EnumPermission(boolean isModule,boolean isGroup, boolean hasSubGroup , String code , String title, String narrative){
		this.isModule = isModule;
		this.isGroup = isGroup;
		this.hasSubGroup = hasSubGroup;
		this.code = code;
		this.title = title;
		this.narrative = narrative;
	}
	
	/**
	 * Group with the hasSubGroup flag but no parent module, so parentGroupCode stays null.
	 */
	EnumPermission(boolean isGroup, boolean hasSubGroup ,  String code , String title, String narrative){
		this.isGroup = isGroup;
		this.hasSubGroup = hasSubGroup;
		this.code = code;
		this.title = title;
		this.narrative = narrative;
	}
	
	/**
	 * parentModuleCode goes into parentGroupCode, so getMap reports a group's module under the key
	 * "parentGroupCode".
	 */
	EnumPermission(boolean isGroup, boolean hasSubGroup , String parentModuleCode,  String code , String title, String narrative){
		this.isGroup = isGroup;
		this.hasSubGroup = hasSubGroup;
		this.code = code;
		this.title = title;
		this.narrative = narrative;
		this.parentGroupCode = parentModuleCode;
	}
	
	/**
	 * Flat group: only isGroup is set, so groupCode and parentGroupCode stay null.
	 */
	EnumPermission(boolean isGroup, String code , String title, String narrative){
		this.isGroup = isGroup;
		this.code = code;
		this.title = title;
		this.narrative = narrative;
	}
	
	/**
	 * Subgroup: parentGroupCode names the enclosing group, and leaves point at this code through
	 * their groupCode.
	 */
	EnumPermission(boolean isSubGroup, String parentGroupCode,String code, String title, String narrative){
		this.isSubGroup = isSubGroup;
		this.parentGroupCode = parentGroupCode;
		this.code = code;
		this.title = title;
		this.narrative = narrative;
	}
	
	/**
	 * Plain leaf: groupCode ties it to its group or subgroup, and dependantParentCode stays null.
	 */
	EnumPermission(String groupCode, String code , String title, String narrative){
		this.groupCode = groupCode;
		this.code = code;
		this.title = title;
		this.narrative = narrative;
	}
	
	/**
	 * Sets no groupCode or parentGroupCode, so the constant is not placed in the tree.
	 */
	EnumPermission(String code , String title, String narrative){
		this.code = code;
		this.title = title;
		this.narrative = narrative;
	}
	
	/**
	 * Linear scan in declaration order that returns the first constant whose code equals the
	 * argument. For an unknown code it returns null, and for a null argument too, since
	 * equals(null) is false.
	 */
	public static EnumPermission getEnumByCode(String code) {
		for(EnumPermission enumItem : values()) {
			if(enumItem.getCode().equals(code)) {
				return enumItem;
			}
		}
		return null;
	}
	
	/**
	 * Same scan as getEnumByCode, but a null result cannot tell an unknown code from a constant
	 * whose narrative is null. Constants declared with "" return "".
	 */
	public static String getNarrativeByCode(String code) {
		for(EnumPermission enumItem : values()) {
			if(enumItem.getCode().equals(code)) {
				return enumItem.getNarrative();
			}
		}
		return null;
	}
	
	public String getCode() {
		return code;
	}

	public String getNarrative() {
		return narrative;
	}
	
	/**
	 * Enum constants are single shared instances, so this changes the narrative that every later
	 * getMap, toString and getNarrativeByCode call sees.
	 */
	public void setNarrative(String narrative) {
		this.narrative = narrative;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Changes which string getEnumByCode matches for this constant; with a null code, any later
	 * lookup that reaches this constant throws NullPointerException on getCode().equals.
	 */
	public void setCode(String code) {
		this.code = code;
	}
	
	public String getDependantParentCode() {
		return dependantParentCode;
	}
	/**
	 * Also shared across all callers; groupCode and dependantParentCode are plain strings and are
	 * not checked against existing codes.
	 */
	public void setDependantParentCode(String dependantParentCode) {
		this.dependantParentCode = dependantParentCode;
	}

	/**
	 * Flattens one constant into string values, with booleans as "true"/"false" and unset fields
	 * stored as null values. E.g. ALM gives module "false", group "true", isSubGroup "false",
	 * hasSubGroup "false", groupCode null, parentGroupCode null, code "alm". Note the mixed key
	 * names "module" and "group" beside "isSubGroup".
	 */
	public Map<String,String> getMap(){
		Map<String,String> map = new HashMap<String,String>();
		map.put("module",Boolean.toString(isModule()));
		map.put("group",Boolean.toString(isGroup()));
		map.put("isSubGroup",Boolean.toString(isSubGroup()));
		map.put("hasSubGroup",Boolean.toString(hasSubGroup()));
		map.put("groupCode",getGroupCode());
		map.put("parentGroupCode",getParentGroupCode());
		map.put("code",getCode());
		map.put("title",getTitle());
		map.put("narrative",getNarrative());
		map.put("dependantParentCode",getDependantParentCode());
		return map;
	}
	
	/**
	 * Keyed by constant name rather than code. The result is a HashMap, so its iteration order is
	 * not declaration order.
	 */
	public static Map<String,Object> getAllValuesMap() {
		Map<String,Object> map = new HashMap<String,Object>();
		for(EnumPermission enumItem : values()) {
			map.put(enumItem.name(),enumItem.getMap());
		}
		return map;
	}
	
	/**
	 * Same maps as getAllValuesMap, but kept in declaration order and without the constant names.
	 */
	public static List<Object> getAllValuesList() {
		List<Object> list = new ArrayList<Object>();
		for(EnumPermission enumItem : values()) {
			list.add(enumItem.getMap());
		}
		return list;
	}
	
	/**
	 * Codes in declaration order, one per constant.
	 */
	public static List<String> getAllCodesList() {
		List<String> list = new ArrayList<String>();
		for(EnumPermission enumItem : values()) {
			list.add(enumItem.getCode());
		}
		return list;
	}
	
	/**
	 * Builds a JSON-like string with single-quoted values, e.g. {CREATE_ALM : {code :
	 * 'create-alm', title : '...', narrative: '...'}}. Values are concatenated as they are, and
	 * the flags and link codes are left out.
	 */
	@Override
	public String toString(){
		String json = "{"+name()+" : {code : '"+getCode()+"', title : '"+getTitle()+"', narrative: '"+getNarrative()+"'}}";
		return json;
	}

	public boolean isGroup() {
		return isGroup;
	}

	/**
	 * Mutates the shared constant, so getMap reports the new "group" value from then on.
	 */
	public void setGroup(boolean isGroup) {
		this.isGroup = isGroup;
	}

	public boolean isSubGroup() {
		return isSubGroup;
	}

	/**
	 * True for the two modules and for the groups built by the six-argument group constructor.
	 */
	public boolean hasSubGroup() {
		return hasSubGroup;
	}

	public String getGroupCode() {
		return groupCode;
	}

	public void setGroupCode(String groupCode) {
		this.groupCode = groupCode;
	}

	/**
	 * Holds the module code for groups and the group code for subgroups; see the constructor at
	 * 202.
	 */
	public String getParentGroupCode() {
		return parentGroupCode;
	}

	/**
	 * Only the two constants built by the module constructor return true.
	 */
	public boolean isModule() {
		return isModule;
	}
}
