/*
 * Holds the settings that link one backlog to a Jira source: a project key or several
 * comma-separated keys, a board, an issue type, a sprint and a version, plus the defaults and
 * flags used for its items. Every field is read and written through plain accessors with no
 * checks, so a field is null unless it has an initializer here or a setter has been called.
 * Identity rests only on boardId and projectKey: equals and hashCode both use that pair, so
 * mappings that differ only in name, item type or flags count as the same key in sets and maps.
 * getProjectKeys is the only derived view, splitting projectKey into a list.
 */
package com.bradevan.safe.persistence.entity;

import com.bradevan.safe.alm.jira.bo.JiraIssueType;
import com.bradevan.safe.alm.jira.bo.JiraSprint;
import com.bradevan.safe.alm.jira.bo.JiraVersion;
import com.bradevan.safe.utils.PropertyValidator;

import java.util.Arrays;
import java.util.List;

import org.springframework.data.annotation.Transient;

public class BacklogMapping {
	
		private String name;
		/**
		 * May hold several keys joined by commas. getProjectKeys splits them, while equals,
		 * hashCode and toString treat the whole string as one value.
		 */
		private String projectKey;
		private String boardName;
		private String boardId;
		private JiraIssueType itemType;
		private String itemTypeName;

		private String backlogId;
		/**
		 * A primitive filled from Boolean.FALSE by unboxing, so it can never be null, unlike the
		 * Boolean flags below, which a setter may set to null.
		 */
		private boolean syncedFlag = Boolean.FALSE;
		private JiraSprint jiraSprint ;

		private JiraVersion jiraVersion;

		private Boolean isMappedByBoard = Boolean.FALSE;
		private Boolean retainSubItemsWithNoSprint = Boolean.TRUE;
		
		private String boardType;
		private List<String> defaultLinkTypes;
		/**
		 * Starts as the string "-1" rather than null, so code that tests this field for null never
		 * sees a fresh mapping as having no status.
		 */
		private String defaultStatus="-1";
		private String teamId;
		private String defaultArea;
		
	 	private boolean hasSharedSprint=Boolean.FALSE;
	 	
	 	private List<ItemJiraFieldMap> jiraFieldMap;
	 	private String jiraFlaggedField;
	 	
		@Transient
		private String action;	
		
		private Boolean isNexus = Boolean.FALSE;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getProjectKey() {
			return projectKey;
		}

		public void setProjectKey(String projectKey) {
			this.projectKey = projectKey;
		}

		public String getBoardName() {
			return boardName;
		}

		public void setBoardName(String boardName) {
			this.boardName = boardName;
		}

		public JiraIssueType getItemType() {
			return itemType;
		}

		public void setItemType(JiraIssueType itemType) {
			this.itemType = itemType;
		}

		public String getBoardId() {
			return boardId;
		}

		public void setBoardId(String boardId) {
			this.boardId = boardId;
		}

		/**
		 * Mixes boardId and projectKey with the usual 31 multiplier and counts a null as 0. With
		 * both null the result is 31 * (31 * 1 + 0) + 0 = 961. It must keep using exactly the
		 * fields that equals compares.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((boardId == null) ? 0 : boardId.hashCode());
			result = prime * result + ((projectKey == null) ? 0 : projectKey.hashCode());
			return result;
		}

		/**
		 * Uses instanceof, so a subclass object with the same boardId and projectKey also compares
		 * equal. Each of the two fields matches when both sides are null or when they are equal
		 * strings.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (!(obj instanceof BacklogMapping))
				return false;
			BacklogMapping other = (BacklogMapping) obj;
			if (boardId == null) {
				if (other.boardId != null)
					return false;
			} else if (!boardId.equals(other.boardId))
				return false;
			if (projectKey == null) {
				if (other.projectKey != null)
					return false;
			} else if (!projectKey.equals(other.projectKey))
				return false;
			return true;
		}

		/**
		 * Appends only the non-null values among projectKey, boardId, name and boardName. A
		 * separator follows each of the first three, so with only projectKey "P" set the result is
		 * "BacklogMapping [projectKey=P, ]".
		 */
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("BacklogMapping [");
			if (projectKey != null) {
				builder.append("projectKey=");
				builder.append(projectKey);
				builder.append(", ");
			}
			if (boardId != null) {
				builder.append("boardId=");
				builder.append(boardId);
				builder.append(", ");
			}
			if (name != null) {
				builder.append("name=");
				builder.append(name);
				builder.append(", ");
			}
			if (boardName != null) {
				builder.append("boardName=");
				builder.append(boardName);
			}
			builder.append("]");
			return builder.toString();
		}

		public String getTeamId() {
			return teamId;
		}

		public void setTeamId(String teamId) {
			this.teamId = teamId;
		}

		public String getBacklogId() {
			return backlogId;
		}

		public void setBacklogId(String backlogId) {
			this.backlogId = backlogId;
		}

		public String getAction() {
			return action;
		}

		public void setAction(String action) {
			this.action = action;
		}

		public String getItemTypeName() {
			return itemTypeName;
		}

		public void setItemTypeName(String itemTypeName) {
			this.itemTypeName = itemTypeName;
		}

		public boolean isSyncedFlag() {
			return syncedFlag;
		}

		public void setSyncedFlag(boolean syncedFlag) {
			this.syncedFlag = syncedFlag;
		}

		public JiraSprint getJiraSprint() {
			return jiraSprint;
		}

		public void setJiraSprint(JiraSprint jiraSprint) {
			this.jiraSprint = jiraSprint;
		}

		public JiraVersion getJiraVersion() {
			return jiraVersion;
		}

		public void setJiraVersion(JiraVersion jiraVersion) {
			this.jiraVersion = jiraVersion;
		}

		public List<String> getDefaultLinkTypes() {
			return defaultLinkTypes;
		}

		public void setDefaultLinkTypes(List<String> defaultLinkTypes) {
			this.defaultLinkTypes = defaultLinkTypes;
		}

		public boolean isHasSharedSprint() {
			return hasSharedSprint;
		}

		public void setHasSharedSprint(boolean hasSharedSprint) {
			this.hasSharedSprint = hasSharedSprint;
		}

		public List<ItemJiraFieldMap> getJiraFieldMap() {
			return jiraFieldMap;
		}

		public void setJiraFieldMap(List<ItemJiraFieldMap> jiraFieldMap) {
			this.jiraFieldMap = jiraFieldMap;
		}

		public String getJiraFlaggedField() {
			return jiraFlaggedField;
		}

		public void setJiraFlaggedField(String jiraFlaggedField) {
			this.jiraFlaggedField = jiraFlaggedField;
		}

		public Boolean getIsNexus() {
			return isNexus;
		}

		public void setIsNexus(Boolean isNexus) {
			this.isNexus = isNexus;
		}

		public String getDefaultArea() {
			return defaultArea;
		}

		public void setDefaultArea(String defaultArea) {
			this.defaultArea = defaultArea;
		}

		/**
		 * Returns null, not an empty list, when PropertyValidator rejects projectKey. Otherwise
		 * the list from Arrays.asList is fixed-size and keeps any spaces, so "A, B" gives ["A", "
		 * B"].
		 */
		public List<String> getProjectKeys(){
			if (PropertyValidator.isValid(projectKey)) {
				return Arrays.asList(projectKey.split(","));
			}
			return null;
		}

		public String getBoardType() {
			return boardType;
		}

		public void setBoardType(String boardType) {
			this.boardType = boardType;
		}

		public Boolean getIsMappedByBoard() {
			return isMappedByBoard;
		}

		public void setIsMappedByBoard(Boolean isMappedByBoard) {
			this.isMappedByBoard = isMappedByBoard;
		}

		public Boolean getRetainSubItemsWithNoSprint() {
			return retainSubItemsWithNoSprint;
		}

		public void setRetainSubItemsWithNoSprint(Boolean retainSubItemsWithNoSprint) {
			this.retainSubItemsWithNoSprint = retainSubItemsWithNoSprint;
		}

		public String getDefaultStatus() {
			return defaultStatus;
		}

		public void setDefaultStatus(String defaultStatus) {
			this.defaultStatus = defaultStatus;
		}

}
