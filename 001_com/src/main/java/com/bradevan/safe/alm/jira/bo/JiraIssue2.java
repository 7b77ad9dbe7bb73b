/*
 * Holds one Jira issue as its id, key, self link and a raw map of field values, and turns it into
 * the app's BacklogItem, Item or a typed JiraIssue. Values are read from the map either by Jira
 * field id or by JiraField.FIXED names such as summary, status, project and issuetype. Nested
 * objects are expected as maps, so the small accessors cast them and return empty strings when a
 * level is missing. generatedKendisId is shared with fillBackLogItem, which reads it to create a
 * new item or sets it from an existing one. Two issues are the same when their keys match.
 */
package com.bradevan.safe.alm.jira.bo;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraFieldMap;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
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
	 * Raw issue data keyed by Jira field id or FIXED name; the conversion methods below expect it
	 * to be non-null.
	 */
	private HashMap<String, Object> fields;
	private String jiraParentId;
	private String jiraFilterId;
	private String itemTypeTobeConvertedInto;
	
	/**
	 * Spring Data mapping skips this field. fillBackLogItem uses it as the id of a newly created
	 * BacklogItem, or copies the existing item's id into it.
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
	 * Hashes the key alone, matching equals, so issues with the same key get the same hash
	 * whatever their id or fields.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((key == null) ? 0 : key.hashCode());
		return result;
	}
	
	/**
	 * Equal when both keys are equal or both are null; id, self and fields play no part.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;

		if (obj == null)
			return false;

		if (!(obj instanceof JiraIssue2)) 
			return false;

		JiraIssue2 other = (JiraIssue2) obj;

		if (key == null)
		{
			if (other.key != null)
				return false;
		} 
		else if (!key.equals(other.key))
			return false;

		return true;
	}
	
	public JiraIssue2(String key) {
		super();
		this.key = key;
	}
	
	public JiraIssue2(String id, String key, String self) {
		super();
		this.id = id;
		this.key = key;
		this.self = self;
	}

	public JiraIssue2() {
		super();
	}

	/**
	 * Copies id, key, self and expand, and stores the issue's field map by reference; the cast
	 * needs that map to be a HashMap at runtime.
	 */
	public JiraIssue2(JiraIssue issue) {
		super();
		
		this.id = issue.getJiraId();
		this.key = issue.getKey();
		this.self = issue.getSelf();
		this.expand = issue.getExpand();
		
		HashMap<String, Object> fields = (HashMap<String, Object>) issue.getMapFields();
		this.fields = fields;
		
	}

	/**
	 * The id is stored under both id and jiraId, and the key under both key and jiraKey, so
	 * readers of either name find it; expand, parent, filter and target type are left out.
	 */
	public Map<String, Object> toMap() {
		
		HashMap<String, Object> issue = new HashMap<String, Object>();
		
		issue.put("id", id);
		issue.put("jiraId", id);
		
		issue.put("key", key);
		issue.put("jiraKey", key);
		
		issue.put("self", self);
		
		issue.put("fields", fields);
		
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
	 * Creates or updates a BacklogItem and returns the same object it filled. With a null baseItem
	 * it makes a new one under generatedKendisId for the user, with the account's tenant and an
	 * empty filter set. Otherwise it copies the item's id into generatedKendisId. The fields
	 * parameter is a list of field definitions that shadows the member map, so this.fields is
	 * always the issue data.
	 */
	public BacklogItem fillBackLogItem(String cid, BacklogItem baseItem, List<JiraField> fields, 
			AlmAccount alm, User user, CustomRepositoryImpl customRepositoryImpl) {
		
		if(baseItem == null) {
			
			baseItem = new BacklogItem(getGeneratedKendisId(), user);
			baseItem.setFetchedBy(user);
			baseItem.setTenant((alm.getTenant()));
			baseItem.setFilterIds(new HashSet<>());
			
		} else {
			
			setGeneratedKendisId(baseItem.getId());
		}
		
		baseItem.setAlmItemId(getId());
		baseItem.setAlmAccountId(alm.getId());
		baseItem.setTitle((String) this.getFields().get(JiraField.FIXED.summary.name()));
		baseItem.setKey(getKey());
		baseItem.setAlmKey(getKey());
		Double points = null;
		boolean est = false;
		
		if(baseItem.getFields() == null) {
			baseItem.setFields(new HashMap<String, Object>());
		}
		
		if(baseItem.getAlmFields() == null) {
			baseItem.setAlmFields(new HashMap<String, Object>());
		}
		
		// Each date is copied only when the account names a field with an id and the issue has
		// that id. The due date goes in as it is; start and end must also pass
		// PropertyValidator.isValid and are parsed with the yyyy-MM-dd pattern.
		if(alm.getDueDateField() != null && alm.getDueDateField().getId() != null && this.fields.containsKey(alm.getDueDateField().getId())) {
			
			baseItem.getFields().put("DueDate", this.fields.get(alm.getDueDateField().getId()));
		}
		if(alm.getStartDateField() != null && alm.getStartDateField().getId() != null && this.fields.containsKey(alm.getStartDateField().getId()) 
				&& PropertyValidator.isValid(this.fields.get(alm.getStartDateField().getId()))) {
			
			baseItem.getFields().put("StartDate",
					PropertyValidator.parseDate(this.fields.get(alm.getStartDateField().getId()).toString(), "yyyy-MM-dd"));
		}
		
		if(alm.getEndDateField() != null && alm.getEndDateField().getId() != null && this.fields.containsKey(alm.getEndDateField().getId())
				&& PropertyValidator.isValid(this.fields.get(alm.getEndDateField().getId()))) {
			
			baseItem.getFields().put("EndDate",
					PropertyValidator.parseDate(this.fields.get(alm.getEndDateField().getId()).toString(), "yyyy-MM-dd"));
		}
		
		// Fall back to the next-gen story point field when the classic one holds no value.
		if(alm.getStoryPointField() != null && alm.getStoryPointField().getId() != null && this.fields.containsKey(alm.getStoryPointField().getId())) {
			// The cast expects a Double. A key that is present but null leaves points null, so the
			// next-gen field below is still tried.
			points = (Double) this.fields.get(alm.getStoryPointField().getId());
			est = true;
		}
		if(points == null && alm.getNextGenStoryPointField() != null && alm.getNextGenStoryPointField().getId() != null && this.fields.containsKey(alm.getNextGenStoryPointField().getId())) {
			points = (Double) this.fields.get(alm.getNextGenStoryPointField().getId());
			est = true;
		}
		
		// The value is passed to StringUtils.round with 2; when neither field gives a value,
		// storyPoints keeps whatever the item already had.
		if(est && points != null) {
			baseItem.setStoryPoints(StringUtils.round(points, 2));
		}
		
		// Build the browse URL from the base of the REST self link.
		if(this.getSelf() != null) {
			// Example: self <base>/rest/api/2/issue/10001 with key ABC-1 gives
			// <base>/browse/ABC-1; a self with no /rest is used whole.
			baseItem.setUrl(this.getSelf().split("/rest")[0] + "/browse/" + this.getKey());
		}
		
		if(fields != null) {
			
			// Null entries and entries without an id are skipped. Each other value is stored in
			// almFields under getJiraId, and a Jira id the issue lacks stores a null value.
			for (JiraField field : fields) {
				
				if(field != null && field.getId() != null) {
					baseItem.getAlmFields().put(field.getJiraId(), this.fields.get(field.getJiraId()));
				}
			}
		}
		
		// Clear any previous sync error state.
		baseItem.getFields().remove("AlmSyncError");
		baseItem.getFields().remove("AlmErrorMessage");
		
		return baseItem;
	}

	/**
	 * Builds a new Item in three steps: first identity, target type and filter id, then values
	 * from the member map with the given fields parameter, which shadows it, and last custom
	 * values for extraFields if that set passes PropertyValidator.isValid.
	 */
	public Item getItemFromJiraIssue(Map<String, Object> fields, Set<ItemJiraFieldMap> extraFields, AlmAccount almAccount) {
		
		Item item = new Item();
		
		item.fillFromJira(id, key, self, itemTypeTobeConvertedInto, jiraFilterId, almAccount);
		item.fillFromJira(null, this.fields, fields);
		if(PropertyValidator.isValid(extraFields)) {
			item.putCustomeFieldValues(this.fields, extraFields, false);
		}
		return item;
	}
	
	/**
	 * Rebuilds a typed JiraIssue. Gson writes each nested value to JSON and parses it back into
	 * its bean class, which turns raw maps into JiraProject, JiraStatus and so on. A missing key
	 * writes as null and parses back as null.
	 */
	public JiraIssue getConvertedJiraIssue() {
		
		JiraIssue jiraIssue = new JiraIssue();
		jiraIssue.setKey(getKey());
		jiraIssue.setSelf(getSelf());
		jiraIssue.setMapFields(getFields());
		jiraIssue.setExpand(getExpand());
		jiraIssue.setJiraId(getId());
		
		Gson gson = new Gson();
		
		JiraProject project = gson.fromJson(gson.toJson(getFields().get(JiraField.FIXED.project.name())), JiraProject.class);
		
		JiraIssueFields jiraFields = new JiraIssueFields();
		jiraFields.setSummary((String) getFields().get(JiraField.FIXED.summary.name()));
		jiraFields.setProject(project);
		jiraFields.setStatus(gson.fromJson(gson.toJson(getFields().get(JiraField.FIXED.status.name())), JiraStatus.class));
		jiraFields.setIssuetype(gson.fromJson(gson.toJson(getFields().get(JiraField.FIXED.issuetype.name())), JiraIssueType.class));
		
		// The TypeToken keeps the element type, so Gson builds JiraIssueLink objects instead of
		// maps. Links and fix versions are set only if the parsed collection passes
		// PropertyValidator.isValid.
		TypeToken<Collection<JiraIssueLink>> issueLinksType = new TypeToken<Collection<JiraIssueLink>>(){};
		Collection<JiraIssueLink> issueLinks = gson.fromJson(gson.toJson(getFields().get(JiraField.FIXED.issuelinks.name())), (Type) issueLinksType.getType());
		if(PropertyValidator.isValid(issueLinks)) {
			jiraFields.setIssuelinks(new ArrayList<>(issueLinks));
		}
		
		TypeToken<Collection<JiraVersion>> versionsType = new TypeToken<Collection<JiraVersion>>(){};
		Collection<JiraVersion> versions = gson.fromJson(gson.toJson(getFields().get(JiraField.FIXED.fixVersions.name())), (Type) versionsType.getType());
		if(PropertyValidator.isValid(versions)) {
			jiraFields.setVersions(new ArrayList<>(versions));
		}
		
		jiraIssue.setFields(jiraFields);
		
		return jiraIssue;
	}
	
	/**
	 * Returns the raw issuelinks entry, with elements still as maps, or null when there is no
	 * field map.
	 */
	public Collection<Map<String, Object>> issuelinks() {
		
		if(fields != null) {
			return (Collection<Map<String, Object>>)fields.get(JiraField.FIXED.issuelinks.name());
		}
		return null;
	}
	
	/**
	 * Reads status.statusCategory[property] as text through String.valueOf. A missing level, or a
	 * value that fails PropertyValidator.isValid, gives an empty string instead of null.
	 */
	public String statusCategory(String property) {
		
		if(fields != null) {
			Map<String, Object> map = (Map<String, Object>)fields.get(JiraField.FIXED.status.name());
			if(map != null) {
				map = (Map<String, Object>)map.get("statusCategory");
				if(map != null && PropertyValidator.isValid(map.get(property))) {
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
	 * Gives an empty string when the field map or status object is missing. A status with no id
	 * gives null, and the cast needs the id to be a String.
	 */
	public String statusId() {
		if(fields != null) {
			Map<String, Object> map = (Map<String, Object>)fields.get(JiraField.FIXED.status.name());
			if(map != null) {
				return (String) map.get("id");
			} else {
				return "";
			}
		} else {
			return "";
		}
	}
	
	/**
	 * Same lookup as statusId, but it reads the status name.
	 */
	public String status() {
		if(fields != null) {
			Map<String, Object> map = (Map<String, Object>)fields.get(JiraField.FIXED.status.name());
			if(map != null) {
				return (String) map.get("name");
			} else {
				return "";
			}
		} else {
			return "";
		}
	}
	
	/**
	 * The key parameter shadows the issue key and names the entry read from the project object;
	 * projectKey() does the same lookup with key.
	 */
	public String project(String key) {
		if(fields != null) {
			Map<String, Object> map = (Map<String, Object>)fields.get(JiraField.FIXED.project.name());
			if(map != null) {
				return (String) map.get(key);
			} else {
				return "";
			}
		} else {
			return "";
		}
	}

	public String projectKey() {
		if(fields != null) {
			Map<String, Object> map = (Map<String, Object>)fields.get(JiraField.FIXED.project.name());
			if(map != null) {
				return (String) map.get("key");
			} else {
				return "";
			}
		} else {
			return "";
		}
	}
	
	/**
	 * Gives an empty string when the map or issuetype object is missing, and null when the id
	 * entry is absent.
	 */
	public String issueTypeId() {
		if(fields != null) {
			Map<String, Object> map = (Map<String, Object>)fields.get(JiraField.FIXED.issuetype.name());
			if(map != null) {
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
