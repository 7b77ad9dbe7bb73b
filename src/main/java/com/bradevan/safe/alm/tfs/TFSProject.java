/*
 * Serializable entity for one project: its identifiers, state and revision, and raw string
 * payloads for areas, item types, teams, fields and classification nodes. It also holds item-level
 * and sub-item-level strings for estimation, due, start and end dates and WSJF, plus lists linking
 * it to solutions, workspaces and configs. Three related objects are held through @DBRef and two
 * through @Transient, so what MongoDB stores differs from what the object holds in memory. Every
 * accessor is a plain get or set with no checks, and getters hand back the stored collections
 * themselves.
 */
package com.bradevan.safe.alm.tfs;

import com.bradevan.safe.annotations.PushField;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.BaseEntity;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.persistence.entity.WorkFlowItemType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.DBRef;

public class TFSProject extends BaseEntity implements Serializable{

	private static final long serialVersionUID = 9107155790630311144L;

	private String tfsId;
	
	@PushField
	private String name;
	
	private String url;
	
	private String state;
	
	private String revision;
	
	/**
	 * areaStr, itemTypesStr, teamsStr, fieldsStr and itemTypesJSON hold their data as raw strings;
	 * this class neither parses nor validates them.
	 */
	private String areaStr;
	
	private String itemTypesStr;
	
	private String teamsStr;
	
	private String fieldsStr;
	
	private String itemTypesJSON;
	
	@PushField
	private String classificationNodes;
	
	/**
	 * tfsProcessId, tfsProcessName and tfsProcessItemTypes are stored apart from the tfsProcess
	 * reference below; setTfsProcess does not update them, so callers must keep them matching.
	 */
	private String tfsProcessId;
	
	private String tfsProcessName;
	
	private String tfsProcessItemTypes;
	
	private String itemEstimationField;
	
	private String subItemEstimationField;
	
	private String itemDueDateField;
	
	private String subItemDueDateField;
	
	private String wsjfAlmField;
	
	private String wsjfAlmFieldForUnplannedFeatures;
	
	private String itemStartDateField;
	
	private String itemEndDateField;
	
	private String subItemStartDateField;
	
	private String subItemEndDateField;
	
	private String sessionId;
	
	private String almId;
	
	/**
	 * solutionId and solutionIds are independent of each other; setting one leaves the other
	 * untouched.
	 */
	private String solutionId;
	
	private List<String> solutionIds;
	
	/**
	 * Starts true, and both constructors leave it true, so only an explicit
	 * setWebhookEnabled(false) turns it off.
	 */
	private boolean webhookEnabled = true;
	
	/**
	 * Unlike selectedFields, linkedWorkspaceKeys, iconByItemType, linkedConfigIds and
	 * hasMappingByCollectionId start null, so callers must check for null before reading them.
	 */
	private List<String> linkedWorkspaceKeys;
	
	private HashMap<String, String> iconByItemType;
	
	private List<String> linkedConfigIds;
	
	/**
	 * Starts as an empty list, so getSelectedFields returns non-null unless setSelectedFields was
	 * given null. Each entry is a string-to-string map.
	 */
	private List<HashMap<String, String>> selectedFields = new ArrayList<>();

	@Transient
	private WorkFlow workFlow;
	
	@Transient
	private List<WorkFlowItemType> itemTypes;
	
	@DBRef
	private User fetchedBy;
	
	@DBRef
	private AlmAccount almAccount;
	
	@DBRef
	private TFSProcess tfsProcess;
	
	/**
	 * A lookup for an absent collection id returns null rather than false, so callers that unbox
	 * the result must check for null first.
	 */
	private HashMap<String, Boolean> hasMappingByCollectionId;
	
	public TFSProject() {

	}

	/**
	 * Passes id to BaseEntity and sets only the four given values. Every other string stays null,
	 * selectedFields stays an empty list and webhookEnabled stays true.
	 */
	public TFSProject(String id, String tfsId, String name, String url, String state) {
		super(id);
		this.name = name;
		this.tfsId = tfsId;
		this.url = url;
		this.state = state;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getRevision() {
		return revision;
	}

	public void setRevision(String revision) {
		this.revision = revision;
	}

	public String getItemTypesStr() {
		return itemTypesStr;
	}

	public void setItemTypesStr(String itemTypesStr) {
		this.itemTypesStr = itemTypesStr;
	}

	public String getTeamsStr() {
		return teamsStr;
	}

	public void setTeamsStr(String teamsStr) {
		this.teamsStr = teamsStr;
	}

	public String getTfsId() {
		return tfsId;
	}

	public void setTfsId(String tfsId) {
		this.tfsId = tfsId;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public List<WorkFlowItemType> getItemTypes() {
		return itemTypes;
	}

	public void setItemTypes(List<WorkFlowItemType> itemTypes) {
		this.itemTypes = itemTypes;
	}

	public WorkFlow getWorkFlow() {
		return workFlow;
	}

	public void setWorkFlow(WorkFlow workFlow) {
		this.workFlow = workFlow;
	}

	public boolean isWebhookEnabled() {
		return webhookEnabled;
	}

	public void setWebhookEnabled(boolean webhookEnabled) {
		this.webhookEnabled = webhookEnabled;
	}

	public String getFieldsStr() {
		return fieldsStr;
	}

	public void setFieldsStr(String fieldsStr) {
		this.fieldsStr = fieldsStr;
	}

	public String getTfsProcessId() {
		return tfsProcessId;
	}

	public void setTfsProcessId(String tfsProcessId) {
		this.tfsProcessId = tfsProcessId;
	}

	public String getTfsProcessItemTypes() {
		return tfsProcessItemTypes;
	}

	public void setTfsProcessItemTypes(String tfsProcessItemTypes) {
		this.tfsProcessItemTypes = tfsProcessItemTypes;
	}

	public String getItemTypesJSON() {
		return itemTypesJSON;
	}

	public void setItemTypesJSON(String itemTypesJSON) {
		this.itemTypesJSON = itemTypesJSON;
	}

	public String getAreaStr() {
		return areaStr;
	}

	public void setAreaStr(String areaStr) {
		this.areaStr = areaStr;
	}

	public String getItemEstimationField() {
		return itemEstimationField;
	}

	public void setItemEstimationField(String itemEstimationField) {
		this.itemEstimationField = itemEstimationField;
	}

	public String getSubItemEstimationField() {
		return subItemEstimationField;
	}

	public void setSubItemEstimationField(String subItemEstimationField) {
		this.subItemEstimationField = subItemEstimationField;
	}
	
	public String getItemDueDateField() {
		return itemDueDateField;
	}

	public void setItemDueDateField(String itemDueDateField) {
		this.itemDueDateField = itemDueDateField;
	}

	public String getSubItemDueDateField() {
		return subItemDueDateField;
	}

	public void setSubItemDueDateField(String subItemDueDateField) {
		this.subItemDueDateField = subItemDueDateField;
	}

	public String getTfsProcessName() {
		return tfsProcessName;
	}

	public void setTfsProcessName(String tfsProcessName) {
		this.tfsProcessName = tfsProcessName;
	}

	public User getFetchedBy() {
		return fetchedBy;
	}

	public void setFetchedBy(User fetchedBy) {
		this.fetchedBy = fetchedBy;
	}

	public String getClassificationNodes() {
		return classificationNodes;
	}

	public void setClassificationNodes(String classificationNodes) {
		this.classificationNodes = classificationNodes;
	}

	public String getSolutionId() {
		return solutionId;
	}

	public void setSolutionId(String solutionId) {
		this.solutionId = solutionId;
	}

	public AlmAccount getAlmAccount() {
		return almAccount;
	}

	public void setAlmAccount(AlmAccount almAccount) {
		this.almAccount = almAccount;
	}

	public List<String> getSolutionIds() {
		return solutionIds;
	}

	public void setSolutionIds(List<String> solutionIds) {
		this.solutionIds = solutionIds;
	}

	public String getItemStartDateField() {
		return itemStartDateField;
	}

	public void setItemStartDateField(String itemStartDateField) {
		this.itemStartDateField = itemStartDateField;
	}

	public String getItemEndDateField() {
		return itemEndDateField;
	}

	public void setItemEndDateField(String itemEndDateField) {
		this.itemEndDateField = itemEndDateField;
	}

	public String getSubItemStartDateField() {
		return subItemStartDateField;
	}

	public void setSubItemStartDateField(String subItemStartDateField) {
		this.subItemStartDateField = subItemStartDateField;
	}

	public String getSubItemEndDateField() {
		return subItemEndDateField;
	}

	public void setSubItemEndDateField(String subItemEndDateField) {
		this.subItemEndDateField = subItemEndDateField;
	}

	/**
	 * Static accessor for the serialVersionUID constant; it needs no instance.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	public String getWsjfAlmField() {
		return wsjfAlmField;
	}

	public void setWsjfAlmField(String wsjfAlmField) {
		this.wsjfAlmField = wsjfAlmField;
	}

	public String getWsjfAlmFieldForUnplannedFeatures() {
		return wsjfAlmFieldForUnplannedFeatures;
	}

	public void setWsjfAlmFieldForUnplannedFeatures(
			String wsjfAlmFieldForUnplannedFeatures) {
		this.wsjfAlmFieldForUnplannedFeatures = wsjfAlmFieldForUnplannedFeatures;
	}

	public HashMap<String, String> getIconByItemType() {
		return iconByItemType;
	}

	public void setIconByItemType(HashMap<String, String> iconByItemType) {
		this.iconByItemType = iconByItemType;
	}

	public String getAlmId() {
		return almId;
	}

	public void setAlmId(String almId) {
		this.almId = almId;
	}

	public TFSProcess getTfsProcess() {
		return tfsProcess;
	}

	public void setTfsProcess(TFSProcess tfsProcess) {
		this.tfsProcess = tfsProcess;
	}

	public List<String> getLinkedWorkspaceKeys() {
		return linkedWorkspaceKeys;
	}

	public void setLinkedWorkspaceKeys(List<String> linkedWorkspaceKeys) {
		this.linkedWorkspaceKeys = linkedWorkspaceKeys;
	}

	/**
	 * Returns the stored list itself, so adding or removing entries changes this project's
	 * selected fields directly.
	 */
	public List<HashMap<String, String>> getSelectedFields() {
		return selectedFields;
	}

	public void setSelectedFields(List<HashMap<String, String>> selectedFields) {
		this.selectedFields = selectedFields;
	}

	public List<String> getLinkedConfigIds() {
		return linkedConfigIds;
	}

	public void setLinkedConfigIds(List<String> linkedConfigIds) {
		this.linkedConfigIds = linkedConfigIds;
	}

	public HashMap<String, Boolean> getHasMappingByCollectionId() {
		return hasMappingByCollectionId;
	}

	public void setHasMappingByCollectionId(
			HashMap<String, Boolean> hasMappingByCollectionId) {
		this.hasMappingByCollectionId = hasMappingByCollectionId;
	}

}
