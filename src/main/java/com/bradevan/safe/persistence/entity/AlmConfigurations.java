/*
 * Describes one ALM link configuration: its type and name, a stored reference to its account,
 * issue filters for features and enablers, and lists of feature, team and link mappings. It can be
 * built empty, from an id, from a type and name, from an account, or from a raw BasicDBObject that
 * fills only the head fields. addInFeatureMappings merges incoming per-project link settings into
 * featureMappings. It either extends the mapping with the same project key or creates a
 * placeholder one. The two filter-action lists are marked transient and are not stored.
 */
package com.bradevan.safe.persistence.entity;

import com.mongodb.BasicDBObject;
import com.bradevan.safe.alm.jira.bo.JiraFilter;
import com.bradevan.safe.alm.jira.bo.JiraIssueLinkType;
import com.bradevan.safe.alm.jira.bo.JiraIssueType;
import com.bradevan.safe.utils.DBUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.vos.FilterActionsVO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.DBRef;

public class AlmConfigurations extends BaseEntity implements Serializable {

	private static final long serialVersionUID = 7186059256268364799L;

	private String type;

	private String name;

	/**
	 * Saved as a reference to a separate account document rather than embedded; the BasicDBObject
	 * constructor reads both the reference and the embedded form.
	 */
	@DBRef
	private AlmAccount almAccount;

	private List<JiraFilter> featureFilter;

	private List<JiraFilter> enablerFilter;

	@Transient
	private List<FilterActionsVO> featureFilterActions;
	@Transient
	private List<FilterActionsVO> enablerFilterActions;

	/**
	 * useFeature starts TRUE while isForEnabler starts null, so toString prints useFeature unless
	 * it has been set to null.
	 */
	private Boolean useFeature = Boolean.TRUE;

	private Boolean isForEnabler;

	private List<BacklogMapping> featureMappings;

	private List<BacklogMapping> teamMappings;

	private List<BacklogMappingLinks> storyLinkMappings;

	private List<BacklogMappingLinks> featureLinkMappings;

	private List<JiraIssueLinkType> defaultLinkTypes;

	public AlmConfigurations() {

	}

	/**
	 * Reads only id, type, name and almAccount; all lists stay null. When almAccount is stored as
	 * a reference, the account is built holding only the referenced id.
	 */
	public AlmConfigurations(BasicDBObject input) {
		this.id = DBUtils.getIdFromDBObject(input);
		this.type = input.getString("type");
		this.name = input.getString("name");
		Object almAccountValue = input.get("almAccount");
		// A stored reference carries only the target id, so the account is built from a one-key
		// document holding _id. Any other non-null value that is not a BasicDBObject fails the
		// cast with ClassCastException.
		if (almAccountValue instanceof com.mongodb.DBRef) {
			this.almAccount = new AlmAccount(new BasicDBObject("_id", ((com.mongodb.DBRef) almAccountValue).getId()));
		} else {
			this.almAccount = new AlmAccount((BasicDBObject) almAccountValue);
		}
	}

	public AlmConfigurations(AlmAccount almAccount) {
		this.almAccount = almAccount;
	}

	/**
	 * Appends only non-null fields, in a fixed order, each followed by a comma and space except
	 * isForEnabler. With name A, type jira and the default useFeature it yields AlmConfigurations
	 * [name=A, useFeature=true, type=jira, ]. The filter-action lists and defaultLinkTypes are
	 * never printed.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("AlmConfigurations [");
		if (name != null) {
			builder.append("name=");
			builder.append(name);
			builder.append(", ");
		}
		if (almAccount != null) {
			builder.append("almAccount=");
			builder.append(almAccount);
			builder.append(", ");
		}
		if (enablerFilter != null) {
			builder.append("enablerFilter=");
			builder.append(enablerFilter);
			builder.append(", ");
		}
		if (featureFilter != null) {
			builder.append("featureFilter=");
			builder.append(featureFilter);
			builder.append(", ");
		}

		if (useFeature != null) {
			builder.append("useFeature=");
			builder.append(useFeature);
			builder.append(", ");
		}
		if (featureMappings != null) {
			builder.append("featureMappings=");
			builder.append(featureMappings);
			builder.append(", ");
		}
		if (teamMappings != null) {
			builder.append("teamMappings=");
			builder.append(teamMappings);
			builder.append(", ");
		}
		if (storyLinkMappings != null) {
			builder.append("storyLinkMappings=");
			builder.append(storyLinkMappings);
			builder.append(", ");
		}

		if (featureLinkMappings != null) {
			builder.append("featureLinkMappings=");
			builder.append(featureLinkMappings);
			builder.append(", ");
		}

		if (type != null) {
			builder.append("type=");
			builder.append(type);
			builder.append(", ");
		}
		if (id != null) {
			builder.append("id=");
			builder.append(id);
			builder.append(", ");
		}
		if (isForEnabler != null) {
			builder.append("isForEnabler=");
			builder.append(isForEnabler);
		}
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Sets only the id, leaving useFeature at its default and every other field null.
	 */
	public AlmConfigurations(String id) {
		this.id = id;
	}

	public AlmConfigurations(String type, String name) {
		this.type = type;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public AlmAccount getAlmAccount() {
		return almAccount;
	}

	public void setAlmAccount(AlmAccount almAccount) {
		this.almAccount = almAccount;
	}

	public Boolean getIsForEnabler() {
		return isForEnabler;
	}

	public void setIsForEnabler(Boolean isForEnabler) {
		this.isForEnabler = isForEnabler;
	}

	public List<BacklogMapping> getFeatureMappings() {
		return featureMappings;
	}

	public void setFeatureMappings(List<BacklogMapping> featureMappings) {
		this.featureMappings = featureMappings;
	}

	public List<BacklogMapping> getTeamMappings() {
		return teamMappings;
	}

	public void setTeamMappings(List<BacklogMapping> teamMappings) {
		this.teamMappings = teamMappings;
	}

	public List<BacklogMappingLinks> getStoryLinkMappings() {
		return storyLinkMappings;
	}

	public void setStoryLinkMappings(List<BacklogMappingLinks> storyLinkMappings) {
		this.storyLinkMappings = storyLinkMappings;
	}

	public Boolean getUseFeature() {
		return useFeature;
	}

	public void setUseFeature(Boolean useFeature) {
		this.useFeature = useFeature;
	}

	public List<JiraFilter> getFeatureFilter() {
		return featureFilter;
	}

	public void setFeatureFilter(List<JiraFilter> featureFilter) {
		this.featureFilter = featureFilter;
	}

	public List<JiraFilter> getEnablerFilter() {
		return enablerFilter;
	}

	public void setEnablerFilter(List<JiraFilter> enablerFilter) {
		this.enablerFilter = enablerFilter;
	}

	public List<FilterActionsVO> getFeatureFilterActions() {
		return featureFilterActions;
	}

	public void setFeatureFilterActions(List<FilterActionsVO> featureFilterActions) {
		this.featureFilterActions = featureFilterActions;
	}

	public List<FilterActionsVO> getEnablerFilterActions() {
		return enablerFilterActions;
	}

	public void setEnablerFilterActions(List<FilterActionsVO> enablerFilterActions) {
		this.enablerFilterActions = enablerFilterActions;
	}

	public List<BacklogMappingLinks> getFeatureLinkMappings() {
		return featureLinkMappings;
	}

	public void setFeatureLinkMappings(List<BacklogMappingLinks> featureLinkMappings) {
		this.featureLinkMappings = featureLinkMappings;
	}

	public List<JiraIssueLinkType> getDefaultLinkTypes() {
		return defaultLinkTypes;
	}

	public void setDefaultLinkTypes(List<JiraIssueLinkType> defaultLinkTypes) {
		this.defaultLinkTypes = defaultLinkTypes;
	}

	/**
	 * For each incoming link mapping, finds the first feature mapping with an equal project key
	 * and folds the incoming link types into its defaultLinkTypes as id-direction strings. Without
	 * a match it builds a placeholder mapping instead. Input that fails PropertyValidator.isValid
	 * is ignored as a whole. Nothing is de-duplicated, so calling twice with the same input adds
	 * the same strings twice.
	 */
	public void addInFeatureMappings(Collection<BacklogMappingLinks> linkMappings) {
		if (PropertyValidator.isValid(linkMappings)) {
			for (BacklogMappingLinks filterLinkMapping : linkMappings) {
				boolean mappingFoundFlag = false;
				BacklogMapping existingProjectLinkMapping = null;
				if (PropertyValidator.isValid(this.getFeatureMappings())) {
					for (BacklogMapping projectLinkMapping : this.getFeatureMappings()) {
						// An incoming mapping whose project key fails isValid never matches, so it
						// always yields a new placeholder.
						if (PropertyValidator.isValid(filterLinkMapping.getProjectKey())
								&& filterLinkMapping.getProjectKey().equals(projectLinkMapping.getProjectKey())) {
							existingProjectLinkMapping = projectLinkMapping;
							mappingFoundFlag = true;
							break;
						}
					}

					// Inserting at index 0 puts the incoming types in reverse order ahead of the
					// old entries. Existing [5-inward] plus types 1/outward then 2/inward gives
					// [2-inward, 1-outward, 5-inward].
					if (mappingFoundFlag && PropertyValidator.isValid(existingProjectLinkMapping.getDefaultLinkTypes())) {
						for (JiraIssueLinkType linkType : filterLinkMapping.getLinkTypes()) {
							existingProjectLinkMapping.getDefaultLinkTypes().add(0, linkType.getId() + "-" + linkType.getDirection());
						}
					} else if (mappingFoundFlag && !PropertyValidator.isValid(existingProjectLinkMapping.getDefaultLinkTypes())) {
						existingProjectLinkMapping.setDefaultLinkTypes(new ArrayList<String>());
						for (JiraIssueLinkType linkType : filterLinkMapping.getLinkTypes()) {
							existingProjectLinkMapping.getDefaultLinkTypes().add(linkType.getId() + "-" + linkType.getDirection());
						}
					} else if (!mappingFoundFlag) {
						// The placeholder uses one random UUID as both backlog id and team id, and
						// -1 ids with Select names for the board and the item type.
						existingProjectLinkMapping = new BacklogMapping();
						String id = UUID.randomUUID().toString();
						existingProjectLinkMapping.setBacklogId(id);
						existingProjectLinkMapping.setBoardId("-1");
						existingProjectLinkMapping.setBoardName("Select Board");
						JiraIssueType issueType = new JiraIssueType();
						issueType.setId("-1");
						issueType.setName("Select Type");
						issueType.setSubtask("false");
						existingProjectLinkMapping.setItemType(issueType);
						existingProjectLinkMapping.setBoardName("Select Board");
						existingProjectLinkMapping.setTeamId(id);
						existingProjectLinkMapping.setProjectKey(filterLinkMapping.getProjectKey());
						existingProjectLinkMapping.setDefaultLinkTypes(new ArrayList<String>());
						for (JiraIssueLinkType linkType : filterLinkMapping.getLinkTypes()) {
							existingProjectLinkMapping.getDefaultLinkTypes().add(linkType.getId() + "-" + linkType.getDirection());
						}
						// For a nexus mapping the placeholder is still built, but it is dropped
						// and never added.
						if (!filterLinkMapping.isNexus()) {
							this.getFeatureMappings().add(existingProjectLinkMapping);
						}
					}
				} else {
					// Reached when featureMappings fails isValid. Once the placeholder is added,
					// later items in the same call with the same key take the matching branch
					// above.
					existingProjectLinkMapping = new BacklogMapping();
					String id = UUID.randomUUID().toString();
					existingProjectLinkMapping.setBacklogId(id);
					existingProjectLinkMapping.setBoardId("-1");
					existingProjectLinkMapping.setBoardName("Select Board");
					JiraIssueType issueType = new JiraIssueType();
					issueType.setId("-1");
					issueType.setName("Select Type");
					issueType.setSubtask("false");
					existingProjectLinkMapping.setItemType(issueType);
					existingProjectLinkMapping.setBoardName("Select Board");
					existingProjectLinkMapping.setTeamId(id);
					existingProjectLinkMapping.setProjectKey(filterLinkMapping.getProjectKey());
					existingProjectLinkMapping.setDefaultLinkTypes(new ArrayList<String>());
					for (JiraIssueLinkType linkType : filterLinkMapping.getLinkTypes()) {
						existingProjectLinkMapping.getDefaultLinkTypes().add(linkType.getId() + "-" + linkType.getDirection());
					}
					if (!filterLinkMapping.isNexus()) {
						// featureMappings is created only here; the not-found branch above adds to
						// the list it already found.
						if (this.getFeatureMappings() == null) {
							this.setFeatureMappings(new ArrayList<BacklogMapping>());
						}
						this.getFeatureMappings().add(existingProjectLinkMapping);
					}
				}
			}
		}
	}
}
