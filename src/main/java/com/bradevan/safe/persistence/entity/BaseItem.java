/*
 * Base MongoDB entity that stores an item's title, type, status, sequence, business value figures
 * and a free-form fields map, alongside many @Transient working collections that are filled in
 * memory and never saved. Related objects such as status, item type, parent and links are saved as
 * DBRefs, and putValues can also write hand-built {$ref, $id} entries into the fields map. links
 * swaps link stubs for loaded instances matched by id, issuelinks and jiraFied read Jira-shaped
 * data back out of the fields map, and the copy constructor builds a new object that shares
 * referenced entities but holds its own shallow copies of most collections.
 */
package com.bradevan.safe.persistence.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.bradevan.safe.alm.jira.bo.JiraField;
import com.bradevan.safe.alm.jira.bo.JiraIssueLink;
import com.bradevan.safe.alm.jira.bo.TFSIssue;
import com.bradevan.safe.annotations.GenerateFieldlog;
import com.bradevan.safe.annotations.GenerateLog;
import com.bradevan.safe.annotations.PushField;
import com.bradevan.safe.annotations.RenameField;
import com.bradevan.safe.utils.Constants;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.vos.Attachment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.DBRef;

/**
 * ignoreUnknown lets Jackson drop JSON properties that have no matching field instead of failing
 * on them.
 */
@GenerateLog
@JsonIgnoreProperties(ignoreUnknown = true)
public class BaseItem extends BaseEntity {

	private static final long serialVersionUID = 4300223488459700134L;

	@PushField
	@GenerateFieldlog
	@RenameField("GroupType")
	private String title;

	@PushField
	@GenerateFieldlog
	private String type;
	@DBRef
	private FieldTemplate fieldsTemplate;
	
	@PushField
	@GenerateFieldlog
	private String description;

	@PushField
	@GenerateFieldlog
	@DBRef
	protected Status status;

	/**
	 * With lazy = true Spring Data resolves these references through a proxy on first access
	 * rather than while the item is loading.
	 */
	@PushField
	@DBRef(lazy = true)
	private List<BaseItemLink> baseItemLinks;

	/**
	 * Defaults to System.nanoTime() divided by 100000 using whole-number division, then turned
	 * into a Double: a nanoTime of 123,456,789,000 gives 1,234,567.0. nanoTime counts from an
	 * arbitrary origin, so values made in different JVM runs share no common base.
	 */
	@PushField
	private Double sequence = new Double(System.nanoTime() / 100000L);

	@PushField
	private String key;

	@PushField
	@GenerateFieldlog
	private Double bvPlan = 0d;

	@PushField
	@GenerateFieldlog
	private Double bvActual = 0d;

	@PushField
	@GenerateFieldlog
	private Map<String, Object> fields;
	
	@PushField
	private Map<String, Object> almFields;
	
	@PushField
	@GenerateFieldlog
	private Boolean starred;
	
	@PushField
	@GenerateFieldlog
	private Boolean isDefaultGroup=Boolean.FALSE;	

	@PushField
	private Boolean notifyWatchers = Boolean.TRUE;

	@Transient
	private List<String> mentionUsers;

	@PushField
	@DBRef
	private ItemType itemType;

	@PushField
	@DBRef
	private BaseItem parent;

	@Transient
	private SessionBoard sessionBoard;

	@Transient
	private List<BaseItem> baseItemList;

	@Transient
	private List<Item> linkedItems;

	@Transient
	private List<String> linkedItemsIds;

	@Transient
	private Map<String, Object> linkedItemsById;
	
	/**
	 * Starts at 1 rather than 0, and the copy constructor carries it over as is.
	 */
	@PushField
	private Double linkedCardWeights =1d;
	
	@Transient
	private List<BaseItem> selectedLinkedGroups;	
	
	@Transient
	private boolean includeInFilter;
	
	@PushField
	private String completionCriteria;
	
	@DBRef
	private Attachment imageIcon;
	
	private String headerColor;
	
	private String linkedCustomView;
	
	@DBRef
	private User fetchedBy;
	
	/**
	 * A ConcurrentHashMap on a new object, but the copy constructor replaces it with a plain
	 * HashMap whenever the source map is copied.
	 */
	@Transient
	private Map<String, List<BacklogItem>> backlogItemsMap =  new ConcurrentHashMap<>();
	
	public Map<String, Object> getFields() {
		return fields;
	}

	public void setFields(Map<String, Object> fields) {
		this.fields = fields;
	}

	/**
	 * Starts as an empty map and is not copied by the copy constructor, so a copy begins with a
	 * new empty relationMap.
	 */
	@PushField
	private Map<String, BaseItemLink> relationMap =  new HashMap<>();

	private TFSIssue tfsIssue;
	
	
	public Map<String, Object> getAlmFields() {
		return almFields;
	}

	public void setAlmFields(Map<String, Object> almFields) {
		this.almFields = almFields;
	}

	@Transient
	private Map<String, BaseItem> baseItemsMap = new HashMap<>();
	
	@Transient
	private Map<String, BaseItem> objectivesMap = new HashMap<>();
	
	/**
	 * Not saved, yet the copy constructor still carries it over along with the other working
	 * values.
	 */
	@Transient
	private double progress=0;
	@Transient
	private Collection<JiraIssueLink> issuelinks;
	

	public FieldTemplate getFieldsTemplate() {
		return fieldsTemplate;
	}

	public BaseItem() {
		super();
	}

	public BaseItem(String id) {
		super(id);
	}

	public BaseItem(String id, String key, String title, ItemType itemType, List<BaseItemLink> baseItemLinks,
			Status status) {
		super(id);
		this.key = key;
		this.title = title;
		this.itemType = itemType;
		this.baseItemLinks = baseItemLinks;
		this.status = status;
	}

	/**
	 * Replaces baseItemLinks with the instances from baseItemLinksMap that share each link's id,
	 * keeping the original order. Null entries and ids the map does not hold are dropped, so [a,
	 * null, b] with only b in the map becomes [b]. baseItemLinks must not be null when this is
	 * called.
	 */
	public void links(Map<String, BaseItemLink> baseItemLinksMap) {
		List<BaseItemLink> links = new ArrayList<>();
		for(BaseItemLink baseItemLink : baseItemLinks) {
			if(baseItemLink != null) {
				BaseItemLink l = baseItemLinksMap.get(baseItemLink.getId());
				if(l != null) {
					links.add(l);
				}
			}
		}
		baseItemLinks = links;
	}
	
	/**
	 * Returns the issue-link entry of fields cast to a collection of maps, or null when fields is
	 * null or has no such entry. The cast is unchecked, so a value of another shape fails only
	 * when a caller reads its elements.
	 */
	public Collection<Map<String, Object>> issuelinks() {
		if(fields != null){
			return (Collection<Map<String, Object>>) fields.get(JiraField.FIXED.issuelinks.name());
		}
		return null;
	}

	/**
	 * Returns "" when fields is null or has no entry named field. When the entry exists it must be
	 * a map and property's value is cast to String, so a missing property gives null, not "". For
	 * example a field {"name": "Bug"} with property "name" gives "Bug".
	 */
	public String jiraFied(String field, String property) {
		if(fields != null){
			Map<String, Object> map = (Map<String, Object>) fields.get(field);
			if(map != null) return (String) map.get(property);
			return "";
		}
		return "";
	}

	/**
	 * Creates fields before validating anything, so even a call PropertyValidator rejects leaves a
	 * non-null empty map behind. Only keys that the template configures and input contains are
	 * copied, and each one overwrites any existing value for that key.
	 */
	public void putValues(Map<String, Object> input, FieldTemplate template) {
		if(fields == null) fields = new HashMap();
		if(!PropertyValidator.isValid(input) || !PropertyValidator.isValid(template)) return;
		List<Fields> itemTemplateFields = template.getConfiguredFields();
		for (Fields itemField : itemTemplateFields) {
			if(input.containsKey(itemField.getId())){
				// For a field type listed in Constants.CLASS_BY_TYPE, the input value must be a
				// HashMap whose "id" is a valid ObjectId hex string, and it is stored as a {$ref,
				// $id} reference. Any other value type causes a ClassCastException, and an invalid
				// id makes ObjectId throw IllegalArgumentException.
				if(Constants.CLASS_BY_TYPE.containsKey(itemField.getType())){				
					HashMap obj = (HashMap)input.get(itemField.getId());
					Map<String, Object> ref = new HashMap<>();
					ref.put("$ref", Constants.CLASS_BY_TYPE.get(itemField.getType()));
					ref.put("$id", new ObjectId(obj.get("id").toString()));
					fields.put(itemField.getId(), ref);
				}
				else fields.put(itemField.getId(), input.get(itemField.getId()));
			}
		}
	}

	public void setFieldsTemplate(FieldTemplate fieldsTemplate) {
		this.fieldsTemplate = fieldsTemplate;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public Double getSequence() {
		return sequence;
	}

	public void setSequence(Double sequence) {
		this.sequence = sequence;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public List<BaseItemLink> getBaseItemLinks() {
		return baseItemLinks;
	}

	public void setBaseItemLinks(List<BaseItemLink> baseItemLinks) {
		this.baseItemLinks = baseItemLinks;
	}

	public Boolean getStarred() {
		return starred;
	}

	public void setStarred(Boolean starred) {
		this.starred = starred;
	}

	public Boolean getNotifyWatchers() {
		return notifyWatchers;
	}

	public void setNotifyWatchers(Boolean notifyWatchers) {
		this.notifyWatchers = notifyWatchers;
	}

	public List<String> getMentionUsers() {
		return mentionUsers;
	}

	public void setMentionUsers(List<String> mentionUsers) {
		this.mentionUsers = mentionUsers;
	}

	public ItemType getItemType() {
		return itemType;
	}

	public void setItemType(ItemType itemType) {
		this.itemType = itemType;
	}

	public BaseItem getParent() {
		return parent;
	}

	public void setParent(BaseItem parent) {
		this.parent = parent;
	}

	public SessionBoard getSessionBoard() {
		return sessionBoard;
	}

	public void setSessionBoard(SessionBoard sessionBoard) {
		this.sessionBoard = sessionBoard;
	}

	public Double getBvPlan() {
		return bvPlan;
	}

	public void setBvPlan(Double bvPlan) {
		this.bvPlan = bvPlan;
	}

	public Double getBvActual() {
		return bvActual;
	}

	public void setBvActual(Double bvActual) {
		this.bvActual = bvActual;
	}

	public List<BaseItem> getBaseItemList() {
		return baseItemList;
	}

	public void setBaseItemList(List<BaseItem> baseItemList) {
		this.baseItemList = baseItemList;
	}

	public List<Item> getLinkedItems() {
		return linkedItems;
	}

	public void setLinkedItems(List<Item> linkedItems) {
		this.linkedItems = linkedItems;
	}

	public List<String> getLinkedItemsIds() {
		return linkedItemsIds;
	}

	public void setLinkedItemsIds(List<String> linkedItemsIds) {
		this.linkedItemsIds = linkedItemsIds;
	}

	public Map<String, Object> getLinkedItemsById() {
		return linkedItemsById;
	}

	public void setLinkedItemsById(Map<String, Object> linkedItemsById) {
		this.linkedItemsById = linkedItemsById;
	}

	public Double getLinkedCardWeights() {
		return linkedCardWeights;
	}

	public void setLinkedCardWeights(Double linkedCardWeights) {
		this.linkedCardWeights = linkedCardWeights;
	}

	public List<BaseItem> getSelectedLinkedGroups() {
		return selectedLinkedGroups;
	}
	
	public void setSelectedLinkedGroups(List<BaseItem> selectedLinkedGroups) {
		this.selectedLinkedGroups = selectedLinkedGroups;
	}	


	public String getCompletionCriteria() {
		return completionCriteria;
	}

	public void setCompletionCriteria(String completionCriteria) {
		this.completionCriteria = completionCriteria;
	}

	public String getHeaderColor() {
		return headerColor;
	}

	public void setHeaderColor(String headerColor) {
		this.headerColor = headerColor;
	}

	public User getFetchedBy() {
		return fetchedBy;
	}

	public void setFetchedBy(User fetchedBy) {
		this.fetchedBy = fetchedBy;
	}	

	public Boolean getIsDefaultGroup() {
		return isDefaultGroup;
	}

	public void setIsDefaultGroup(Boolean isDefaultGroup) {
		this.isDefaultGroup = isDefaultGroup;
	}

	public Attachment getImageIcon() {
		return imageIcon;
	}

	public void setImageIcon(Attachment imageIcon) {
		this.imageIcon = imageIcon;
	}	
	
	public Map<String, BaseItemLink> getRelationMap() {
		return relationMap;
	}

	public void setRelationMap(Map<String, BaseItemLink> relationMap) {
		this.relationMap = relationMap;
	}

	/**
	 * Scalars and referenced entities are shared with other, not copied. Each collection is
	 * shallow-copied only when PropertyValidator accepts it, and otherwise keeps its default here:
	 * null, or the new empty map its initializer made. almFields, relationMap,
	 * selectedLinkedGroups, includeInFilter and linkedCustomView are not copied. The field
	 * initializers run first, so sequence briefly takes a fresh nanoTime value before other's
	 * value replaces it.
	 */
	public BaseItem(BaseItem other) {
		this.id =  other.id;
		this.title =  other.title;
		this.type =  other.type;
		this.fieldsTemplate =  other.fieldsTemplate;
		this.description =  other.description;
		this.status =  other.status;
		this.sequence =  other.sequence;
		this.key =  other.key;
		this.bvPlan =  other.bvPlan;
		this.bvActual =  other.bvActual;
		this.starred =  other.starred;
		this.isDefaultGroup =  other.isDefaultGroup;
		this.notifyWatchers =  other.notifyWatchers;
		this.itemType =  other.itemType;
		this.parent =  other.parent;
		this.sessionBoard =  other.sessionBoard;
		this.linkedCardWeights =  other.linkedCardWeights;
		this.completionCriteria =  other.completionCriteria;
		this.imageIcon =  other.imageIcon;
		this.headerColor =  other.headerColor;
		this.fetchedBy =  other.fetchedBy;
		this.tfsIssue =  other.tfsIssue;
		// Archive state goes through the accessors, while id, createdOn and lastUpdate are read
		// directly from the inherited fields.
		this.setArchive(other.isArchive());
		this.createdOn = other.createdOn;

		if(PropertyValidator.isValid(other.baseItemLinks)) this.baseItemLinks =  new ArrayList<>(other.baseItemLinks);
		if(PropertyValidator.isValid(other.fields)) this.fields =  new HashMap<>(other.fields);
		if(PropertyValidator.isValid(other.mentionUsers)) this.mentionUsers =  new ArrayList<>(other.mentionUsers);
		if(PropertyValidator.isValid(other.issuelinks)) this.issuelinks =  new ArrayList<>(other.issuelinks);
		if(PropertyValidator.isValid(other.baseItemList)) this.baseItemList =  new ArrayList<>(other.baseItemList);
		if(PropertyValidator.isValid(other.linkedItems)) this.linkedItems =  new ArrayList<>(other.linkedItems);
		if(PropertyValidator.isValid(other.linkedItemsIds)) this.linkedItemsIds =  new ArrayList<>(other.linkedItemsIds);
		if(PropertyValidator.isValid(other.linkedItemsById)) this.linkedItemsById =  new HashMap<>(other.linkedItemsById);
		if(PropertyValidator.isValid(other.lastUpdate)) this.lastUpdate =  new HashMap<>(other.lastUpdate);
		if(PropertyValidator.isValid(other.baseItemsMap)) this.baseItemsMap =  new HashMap<>(other.baseItemsMap);
		if(PropertyValidator.isValid(other.backlogItemsMap)) this.backlogItemsMap =  new HashMap<>(other.backlogItemsMap);
		if(PropertyValidator.isValid(other.objectivesMap)) this.objectivesMap =  new HashMap<>(other.objectivesMap);
		this.progress =  other.progress;
	}

	public Map<String, List<BacklogItem>> getBacklogItemsMap() {
		return backlogItemsMap;
	}

	public void setBacklogItemsMap(Map<String, List<BacklogItem>> backlogItemsMap) {
		this.backlogItemsMap = backlogItemsMap;
	}
	
	public Map<String, BaseItem> getBaseItemsMap() {
		return baseItemsMap;
	}

	public void setBaseItemsMap(Map<String, BaseItem> baseItemsMap) {
		this.baseItemsMap = baseItemsMap;
	}

	public double getProgress() {
		return progress;
	}

	public void setProgress(double progress) {
		this.progress = progress;
	}

	public boolean isIncludeInFilter() {
		return includeInFilter;
	}

	public void setIncludeInFilter(boolean includeInFilter) {
		this.includeInFilter = includeInFilter;
	}

	public String getLinkedCustomView() {
		return linkedCustomView;
	}

	public void setLinkedCustomView(String linkedCustomView) {
		this.linkedCustomView = linkedCustomView;
	}

	public Map<String, BaseItem> getObjectivesMap() {
		return objectivesMap;
	}

	public void setObjectivesMap(Map<String, BaseItem> objectivesMap) {
		this.objectivesMap = objectivesMap;
	}	
	
	
}
