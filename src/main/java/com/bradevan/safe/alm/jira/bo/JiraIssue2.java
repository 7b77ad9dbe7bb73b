/*
 * Holds one Jira issue as its raw field map, keyed by Jira field id, together with its id, key and
 * REST self link. It copies those values into the application's BacklogItem, Risk and Item
 * entities, and into a typed JiraIssue. Small helpers read nested maps such as status, project and
 * issuetype, and return "" when a level is missing. The fill methods share generatedKendisId: with
 * an existing entity they copy its id into it, and without one they build a new entity from its
 * current value. fillBackLogItem, fillRisk and getConvertedJiraIssue read the field map directly,
 * so it must be set before they are called.
 */
package com.bradevan.safe.alm.jira.bo;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.ConfigAndMapping;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraFieldMap;
import com.bradevan.safe.persistence.entity.JiraAttributes;
import com.bradevan.safe.persistence.entity.Risk;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.data.annotation.Transient;

public class JiraIssue2 implements Serializable {
	private static final long serialVersionUID = -4018559456626863860L;
	private String expand;
	private String id;
	private String self;
	private String key;
	/**
	 * Raw issue fields keyed by Jira field id; nested objects such as status or project are
	 * expected to be maps, because the helpers below cast them unchecked.
	 */
	private HashMap<String, Object> fields;
	private String jiraParentId;
	private String jiraFilterId;
	private String itemTypeTobeConvertedInto;
	/**
	 * Excluded from Spring Data mapping; holds the id of the application entity this issue
	 * corresponds to.
	 */
	@Transient
	private String generatedKendisId;

	@Transient
	private Collection<JiraIssueLink> issuelinks;

	@Transient
	private JiraProject project;

	@Transient
	private JiraStatus status;

	/**
	 * Uses only key, matching equals, so two instances with the same key but different ids hash
	 * alike; a null key gives 31*1+0 = 31.
	 */
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((key == null) ? 0 : key.hashCode());
		return result;
	}

	/**
	 * Identity is the issue key alone; id, self and fields are ignored, and two instances with
	 * null keys are equal.
	 */
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof JiraIssue2)) {
			return false;
		}
		JiraIssue2 other = (JiraIssue2) obj;
		if (key == null) {
			if (other.key != null) {
				return false;
			}
		} else if (!key.equals(other.key)) {
			return false;
		}
		return true;
	}

	public JiraIssue2(String key) {
		this.key = key;
	}

	public JiraIssue2(String id, String key, String self) {
		this.id = id;
		this.key = key;
		this.self = self;
	}

	public JiraIssue2() {
	}

	public JiraIssue2(JiraIssue issue) {
		this.id = issue.getJiraId();
		this.key = issue.getKey();
		this.self = issue.getSelf();
		this.expand = issue.getExpand();
		this.fields = issue.getMapFields();
	}

	/**
	 * Writes id and key twice under different names, so readers expecting "id"/"jiraId" or
	 * "key"/"jiraKey" both find them.
	 */
	public Map<String, Object> toMap() {
		HashMap<String, Object> issue = new HashMap<>();
		issue.put("id", this.id);
		issue.put("jiraId", this.id);
		issue.put("key", this.key);
		issue.put("jiraKey", this.key);
		issue.put("self", this.self);
		issue.put("fields", this.fields);
		return issue;
	}

	public String getExpand() {
		return expand;
	}

	public void setExpand(String expand) {
		this.expand = expand;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSelf() {
		return self;
	}

	public void setSelf(String self) {
		this.self = self;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public HashMap<String, Object> getFields() {
		return fields;
	}

	public void setFields(HashMap<String, Object> fields) {
		this.fields = fields;
	}

	/**
	 * Creates or updates a BacklogItem from this issue; inside, `fields` is the list of configured
	 * JiraFields, while `this.fields` is the issue's own value map.
	 */
	public BacklogItem fillBackLogItem(String cid, BacklogItem baseItem,
			List<JiraField> fields, AlmAccount alm, User user,
			CustomRepositoryImpl customRepositoryImpl) {
		// A new item is built with the current generatedKendisId, which may still be null; for an
		// existing item, its id is stored back here so later callers see the link.
		if (baseItem == null) {
			baseItem = new BacklogItem(getGeneratedKendisId(), user);
			baseItem.setFetchedBy(user);
			baseItem.setTenant(alm.getTenant());
			baseItem.setFilterIds(new HashSet<>());
		} else {
			this.setGeneratedKendisId(baseItem.getId());
		}
		baseItem.setAlmItemId(this.getId());
		baseItem.setAlmAccountId(alm.getId());
		baseItem.setTitle((String) this.getFields().get(
				JiraField.FIXED.summary.name()));
		baseItem.setKey(getKey());
		baseItem.setAlmKey(this.getKey());

		// est records whether a story-points field was found at all, separately from whether its
		// value was null.
		Double points = 0.0;
		boolean est = false;

		if (baseItem.getFields() == null) {
			baseItem.setFields(new HashMap<>());
		}
		if (baseItem.getAlmFields() == null) {
			baseItem.setAlmFields(new HashMap<>());
		}
		// The due date is copied as the raw Jira value, unlike start and end dates, which are
		// parsed into Date objects.
		if (alm.getDueDateField() != null && alm.getDueDateField().getId() != null
				&& this.fields.containsKey(alm.getDueDateField().getId())) {
			baseItem.getFields().put("DueDate",
					this.fields.get(alm.getDueDateField().getId()));
		}

		// Parse Start Date from the configured field
		if (alm.getStartDateField() != null && alm.getStartDateField().getId() != null
				&& this.fields.containsKey(alm.getStartDateField().getId())) {
			// If parsing yields null, the existing StartDate entry is left in place rather than
			// cleared.
			Date startDate = safeParseDate(this.fields.get(alm
					.getStartDateField().getId()), "yyyy-MM-dd");
			if (startDate != null) {
				baseItem.getFields().put("StartDate", startDate);
			}
		}

		// Parse End Date from the configured field
		if (alm.getEndDateField() != null && alm.getEndDateField().getId() != null
				&& this.fields.containsKey(alm.getEndDateField().getId())) {
			Date endDate = safeParseDate(this.fields.get(alm.getEndDateField()
					.getId()), "yyyy-MM-dd");
			if (endDate != null) {
				baseItem.getFields().put("EndDate", endDate);
			}
		}

		if (alm.getStoryPointField() != null && alm.getStoryPointField().getId() != null
				&& this.fields.containsKey(alm.getStoryPointField().getId())) {
			// The cast requires the stored value to be a Double; a value of another type throws
			// ClassCastException here.
			points = (Double) this.fields.get(alm.getStoryPointField().getId());
			est = true;
		}

		// Fall back to the next-gen story points field
		if ((points == null || !est)
				&& alm.getNextGenStoryPointField() != null
				&& alm.getNextGenStoryPointField().getId() != null
				&& this.fields.containsKey(alm.getNextGenStoryPointField()
						.getId())) {
			// Also taken when the primary field exists but holds null: points becomes null while
			// est is true, so the points == null test lets the next-gen value replace it.
			points = (Double) this.fields.get(alm.getNextGenStoryPointField()
					.getId());
			est = true;
		}
		// Story points are only written when some field supplied a non-null value, so an existing
		// item keeps its previous points otherwise.
		if (est && (points != null)) {
			baseItem.setStoryPoints(StringUtils.round(points, 2));
		}

		if (this.getSelf() != null) {
			// Build Jira item URL: baseUrl + /browse/KEY
			String baseUrl = alm.URL(this.getSelf());
			// Without a self link the URL is left unchanged.
			baseItem.setUrl(baseUrl + "/browse/" + this.getKey());
		}

		// The presence check is on getId, but values are read and stored under getJiraId; a field
		// absent from the issue is stored with a null value.
		if (fields != null) {
			for (JiraField field : fields) {
				if (field != null && field.getId() != null) {
					baseItem.getAlmFields().put(field.getJiraId(),
							this.fields.get(field.getJiraId()));
				}

			}
		}
		// Remove sync error and error message from fields
		baseItem.getFields().remove("AlmSyncError");
		baseItem.getFields().remove("AlmErrorMessage");
		return baseItem;
	}

	/**
	 * The first fillFromJira call sets identity, target type, filter and account; the second
	 * passes this issue's field map and the caller's map; custom values are added only when
	 * extraFields passes PropertyValidator.isValid.
	 */
	public Item getItemFromJiraIssue(Map<String, Object> fields,
			Set<ItemJiraFieldMap> extraFields, AlmAccount almAccount) {
		Item item = new Item();
		item.fillFromJira(this.id, this.key, this.self,
				this.itemTypeTobeConvertedInto, this.jiraFilterId, almAccount);
		item.fillFromJira(null, this.fields, fields);
		if (PropertyValidator.isValid(extraFields)) {
			item.putCustomeFieldValues(this.fields, extraFields, false);
		}
		return item;
	}

	/**
	 * Builds a typed JiraIssue by serialising each nested map to JSON with Gson and parsing it
	 * back into the target class; a missing field serialises to "null", which Gson parses back to
	 * null.
	 */
	public JiraIssue getConvertedJiraIssue() {
		JiraIssue jiraIssue = new JiraIssue();
		jiraIssue.setKey(this.getKey());
		jiraIssue.setSelf(this.getSelf());
		jiraIssue.setMapFields(this.getFields());
		jiraIssue.setExpand(this.getExpand());
		jiraIssue.setJiraId(this.getId());
		Gson g = new Gson();

		JiraProject project = g.fromJson(g.toJson(this.getFields().get(
				JiraField.FIXED.project.name())), JiraProject.class);

		JiraIssueFields jiraFields = new JiraIssueFields();
		jiraFields.setSummary((String) this.getFields().get(
				JiraField.FIXED.summary.name()));
		jiraFields.setProject(project);
		jiraFields.setStatus(g.fromJson(g.toJson(this.getFields().get(
				JiraField.FIXED.status.name())), JiraStatus.class));
		jiraFields.setIssuetype(g.fromJson(g.toJson(this.getFields().get(
				JiraField.FIXED.issuetype.name())), JiraIssueType.class));
		// The anonymous TypeToken subclass preserves the generic Collection element type so Gson
		// can build JiraIssueLink objects.
		TypeToken<Collection<JiraIssueLink>> P = new TypeToken<Collection<JiraIssueLink>>() {
		};
		Collection<JiraIssueLink> issueLinks = g.fromJson(g.toJson(this
				.getFields().get(JiraField.FIXED.issuelinks.name())), P
				.getType());

		// Links and versions are set only when PropertyValidator accepts them; otherwise
		// JiraIssueFields keeps whatever defaults it has.
		if (PropertyValidator.isValid(issueLinks)) {
			jiraFields.setIssuelinks(new ArrayList<JiraIssueLink>(issueLinks));
		}

		TypeToken<Collection<JiraVersion>> V = new TypeToken<Collection<JiraVersion>>() {
		};

		Collection<JiraVersion> versions = g.fromJson(g.toJson(this.getFields()
				.get(JiraField.FIXED.fixVersions.name())), V.getType());

		if (PropertyValidator.isValid(versions)) {
			jiraFields.setVersions(new ArrayList<JiraVersion>(versions));
		}

		jiraIssue.setFields(jiraFields);

		return jiraIssue;
	}

	/**
	 * Safely parse a date value that can be String, Date, Number, or null.
	 * Handles null and empty string values gracefully.
	 * 
	 * @param dateValue The date value to parse (can be String, Date, Number,
	 *                  or null)
	 * @param dateFormat The expected date format pattern
	 * @return Parsed Date object or null if parsing fails or value is empty
	 */
	private Date safeParseDate(Object dateValue, String dateFormat) {
		if (dateValue == null) {
			return null;
		}
		if (dateValue instanceof Date) {
			return (Date) dateValue;
		}
		if (dateValue instanceof String) {
			String dateStr = (String) dateValue;
			// Handle empty or whitespace-only strings
			if (dateStr.trim().isEmpty()) {
				return null;
			}
			return PropertyValidator.parseDate((String) dateValue, dateFormat);
		}
		// Handle Number types (timestamps in milliseconds)
		if (dateValue instanceof Number) {
			long timestamp = ((Number) dateValue).longValue();
			return new Date(timestamp);
		}
		// For any other type, try to convert to string first
		try {
			String dateStr = String.valueOf(dateValue);
			if (dateStr == null || dateStr.trim().isEmpty() || "null".equals(dateStr)) {
				return null;
			}
			return PropertyValidator.parseDate(dateStr, dateFormat);
		} catch (Exception e) {
			// If parsing fails, return null rather than throwing exception
			return null;
		}
	}

	/**
	 * Creates or updates a Risk; a new risk gets identical created and updated timestamps, and
	 * user details only when a user is given.
	 */
	public Risk fillRisk(String cid, Risk risk, ConfigAndMapping config,
			AlmAccount alm, User user) {
		if (risk == null) {
			risk = new Risk(getGeneratedKendisId(), user);

			risk.setUpdatedOn(new Date());
			if (user != null) {
				risk.setUpdatedBy(user.getUserName());
				risk.setFetchedBy(user);
			}
			risk.setCreatedOn(risk.getUpdatedOn());

			risk.setTenant(alm.getTenant());
		} else {
			this.setGeneratedKendisId(risk.getId());
		}
		risk.setAlmId(alm.getId());
		risk.setRiskTitle((String) this.getFields().get(
				JiraField.FIXED.summary.name()));

		if (risk.getJiraAttributes() == null) {
			risk.setJiraAttributes(new JiraAttributes());
		}
		if (risk.getJiraAttributes().getJiraFieldByKey() == null) {
			risk.getJiraAttributes().setJiraFieldByKey(new HashMap<>());
		}
		risk.getJiraAttributes().setJiraId(this.getId());
		risk.getJiraAttributes().setJiraKey(this.getKey());
		// project and issueTypeId return "" when the nested map is absent, but null when the map
		// lacks the requested entry.
		risk.getJiraAttributes().setJiraProjectId(this.project("id"));
		risk.getJiraAttributes().setJiraProjectKey(this.project("key"));

		risk.getJiraAttributes().setJiraIssueTypeId(this.issueTypeId());

		if (this.getSelf() != null) {
			// Build Jira item URL: baseUrl + /browse/KEY
			String baseUrl = alm.URL(this.getSelf());
			risk.getJiraAttributes().setUrl(baseUrl + "/browse/" + this.getKey());
		}

		// Values are merged into the risk's existing map, so entries from an earlier sync that are
		// not rewritten below remain.
		Map<String, Object> itemFields = risk.getJiraAttributes()
				.getJiraFieldByKey();

		// Jira field ids to copy into jiraFieldByKey: these fixed ones, plus ids named by the
		// config mappings; this local set shadows this.fields.
		Set<String> fields = new HashSet<>();
		fields.add(JiraField.FIXED.status.name());
		fields.add(JiraField.FIXED.parent.name());
		fields.add(JiraField.FIXED.project.name());
		fields.add(JiraField.FIXED.reporter.name());
		fields.add(JiraField.FIXED.assignee.name());
		fields.add(JiraField.FIXED.updated.name());
		fields.add(JiraField.FIXED.created.name());

		fields.add(JiraField.FIXED.issuelinks.name());
		fields.add(JiraField.FIXED.issuetype.name());
		fields.add(JiraField.FIXED.description.name());

		List<Map<String, Object>> list = null;

		if (config != null) {
			list = config.getRiskCsutomFieldsMappings();
			if (list != null) {
				// Custom mappings contribute only their "id" as a Jira field key, and only when
				// both jiraType and id are present.
				for (Map<String, Object> field : list) {
					if ((field.get("jiraType") != null)
							&& (field.get("id") != null)) {
						fields.add(((String) field.get("id")));
					}
				}
			}
			list = config.getRiskFieldsMappings();
			if (list != null) {
				// In these mappings "value" is the Jira field id and "id" names the Risk property;
				// only raisedDate, resolutionDate, description/riskDesc and mitigationActions are
				// applied to Risk properties, and every other id is only copied into the map.
				for (Map<String, Object> field : list) {
					if ((field.get("jiraType") != null)
							&& (field.get("value") != null)) {
						String id = (String) field.get("id");
						String jiraId = (String) field.get("value");
						Object val = this.fields.get(jiraId);

						// Skip processing if value is null
						if (val == null) {
							// Recording the id still keeps the field in the copy set, although the
							// copy loop skips null values anyway.
							fields.add(jiraId);
							continue;
						}

						// Handle date fields with safe parsing
						if ("raisedDate".equals(id)) {
							Date raisedDate = safeParseDate(val, "yyyy-MM-dd");
							if (raisedDate != null) {
								risk.setRaisedDate(raisedDate);
							}
						} else if ("resolutionDate".equals(id)) {
							Date resolutionDate = safeParseDate(val, "yyyy-MM-dd");
							if (resolutionDate != null) {
								risk.setResolutionDate(resolutionDate);
							}
						} else if ("description".equals(id) || "riskDesc".equals(id)) {
							// Structured values such as rich-text maps or lists are stored as
							// their JSON text, and scalars as String.valueOf.
							if (val instanceof Map || val instanceof Collection) {
								risk.setRiskDesc(new Gson().toJson(val));
							} else {
								risk.setRiskDesc(String.valueOf(val));
							}
						} else if ("mitigationActions".equals(id)) {
							if (val instanceof Map || val instanceof Collection) {
								risk.setMitigationActions(new Gson().toJson(val));
							} else {
								risk.setMitigationActions(String.valueOf(val));
							}
						}

						fields.add(jiraId);

					}
				}
			}
			// Only ids in the set with non-null values are copied; with no config, every issue
			// field is copied unfiltered.
			for (String jiraId : fields) {
				if (this.fields.get(jiraId) != null) {
					itemFields.put(jiraId, this.fields.get(jiraId));
				}
			}
		} else {
			itemFields.putAll(this.fields);
		}
		// Remove sync error and error message from fields
		itemFields.remove("AlmSyncError");
		itemFields.remove("AlmErrorMessage");
		// HashMap permits a null key, so any entry stored under a null key is dropped here.
		itemFields.remove(null);
		return risk;
	}

	/**
	 * The unchecked cast only fails later, when elements are used, if issuelinks is not a
	 * collection of maps.
	 */
	public Collection<Map<String, Object>> issuelinks() {
		if (this.fields != null) {
			return (Collection<Map<String, Object>>) this.fields
					.get(JiraField.FIXED.issuelinks.name());
		}
		return null;
	}

	public Collection<Map<String, Object>> issuelinks(List issueTYpes) {
		if (this.fields != null) {
			return (Collection<Map<String, Object>>) this.fields
					.get(JiraField.FIXED.issuelinks.name());
		}
		return null;
	}

	/**
	 * Reads fields.status.statusCategory.<property>, for example property "key"; it returns ""
	 * when any level is missing or the value fails PropertyValidator.isValid.
	 */
	public String statusCategory(String property) {
		if (this.fields != null) {
			Map<String, Object> map = (Map<String, Object>) this.fields
					.get(JiraField.FIXED.status.name());

			if (map != null) {
				map = (Map<String, Object>) map.get("statusCategory");
				if ((map != null) && PropertyValidator.isValid(map.get(property))) {
					return String.valueOf(map.get(property));
				} else {
					return "";
				}
			} else {
				return "";
			}
		} else {
			return "";
		}
	}

	/**
	 * Returns "" when there are no fields or no status map, but null when the map has no "id"; a
	 * non-String id throws ClassCastException.
	 */
	public String statusId() {
		if (this.fields != null) {
			Map<String, Object> map = (Map<String, Object>) this.fields
					.get(JiraField.FIXED.status.name());

			if (map != null) {
				return (String) map.get("id");
			} else {
				return "";
			}
		} else {
			return "";
		}
	}

	public String status() {
		if (this.fields != null) {
			Map<String, Object> map = (Map<String, Object>) this.fields
					.get(JiraField.FIXED.status.name());

			if (map != null) {
				return (String) map.get("name");
			} else {
				return "";
			}
		} else {
			return "";
		}
	}

	public String project(String key) {
		if (this.fields != null) {
			Map<String, Object> map = (Map<String, Object>) this.fields
					.get(JiraField.FIXED.project.name());

			if (map != null) {
				return (String) map.get(key);
			} else {
				return "";
			}

		} else {
			return "";
		}
	}

	/**
	 * Same lookup as project("key").
	 */
	public String projectKey() {
		if (this.fields != null) {
			Map<String, Object> map = (Map<String, Object>) this.fields
					.get(JiraField.FIXED.project.name());
			if (map != null) {
				return (String) map.get("key");
			} else {
				return "";
			}

		} else {
			return "";
		}
	}

	public String issueTypeId() {
		if (this.fields != null) {
			Map<String, Object> map = (Map<String, Object>) this.fields
					.get(JiraField.FIXED.issuetype.name());

			if (map != null) {
				return (String) map.get("id");
			} else {
				return "";
			}
		} else {
			return "";
		}
	}

	public void setProject(JiraProject project) {
		this.project = project;

	}

	public void setIssuelinks(Collection<JiraIssueLink> issuelinks) {
		this.issuelinks = issuelinks;

	}

	public String getJiraParentId() {
		return jiraParentId;
	}

	public void setJiraParentId(String jiraParentId) {
		this.jiraParentId = jiraParentId;
	}

	public String getJiraFilterId() {
		return jiraFilterId;
	}

	public void setJiraFilterId(String jiraFilterId) {
		this.jiraFilterId = jiraFilterId;
	}

	public String getGeneratedKendisId() {
		return generatedKendisId;
	}

	public void setGeneratedKendisId(String generatedKendisId) {
		this.generatedKendisId = generatedKendisId;
	}

	public String getItemTypeTobeConvertedInto() {
		return itemTypeTobeConvertedInto;
	}

	public void setItemTypeTobeConvertedInto(String itemTypeTobeConvertedInto) {
		this.itemTypeTobeConvertedInto = itemTypeTobeConvertedInto;
	}

}
