/*
 * Holds the working collections of objective-related lookups: base item links, objective and
 * key-result id lists, maps keyed by group, objective, external id or item id, plus session and
 * tenant identifiers. It has no behavior of its own. Each getter hands out the live collection, so
 * code that adds to a returned list or map changes this object's state. Fields from
 * keyResultMappedByObjective onward have package-private access, so classes in the same package
 * can read or replace them without the accessors.
 */
package com.bradevan.safe.vos;

import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Item;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;

public class ObjectiveServiceVO {
	private String sessionId;
	/**
	 * Collections start as empty LinkedLists or HashMaps, so they can be appended to without a
	 * null check. Indexed access on the lists costs linear time.
	 */
	private List<BaseItemLink> baseItemLinks = new LinkedList<>();
	private List<BaseItemLink> objectiveAndOkrBaseItemLinks = new LinkedList<>();
	private Map<String, BaseItemLink> groupBaseItemIds = new HashMap<>();
	private Map<String, List<BaseItem>> objectiveMappedByGroup = new HashMap<>();
	private List<ObjectId> objectiveIds = new LinkedList<>();
	/**
	 * Holds one BaseItem per key, so a second put under the same key replaces the earlier entry.
	 */
	Map<String,BaseItem> keyResultMappedByObjective = new HashMap<>();
	List<ObjectId> keyResultsIds = new LinkedList<>();
	Map<String,Object> externalIds = new HashMap<>();
	Map<String,Item> externalItemsMap = new HashMap<>();
	List<Item> linkedItems = new LinkedList<>();
	List<String> linkedItemsIds = new LinkedList<>();
	Map<String,Object> linkedItemsById = new HashMap<>();
	List<ObjectId> activeSessionBoardIds = new LinkedList<ObjectId>();
	/**
	 * Declared as HashMap rather than Map, so setIdByKey accepts only a HashMap or one of its
	 * subclasses.
	 */
	HashMap<String, String> idByKey = new HashMap<>();
	List<String> keys = new LinkedList<String>();
	
	/**
	 * sessionId and tenant have no initializer and stay null until set.
	 */
	String tenant;
	List<String> parentIds = new LinkedList<>();
	/**
	 * Unlike the other collections, this map has no initializer and is null until
	 * setParentChildItemsMap is called.
	 */
	Map<String, List<Item>> parentChildItemsMap;
	public String getSessionId() {
		return sessionId;
	}
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	public List<BaseItemLink> getBaseItemLinks() {
		return baseItemLinks;
	}
	public void setBaseItemLinks(List<BaseItemLink> baseItemLinks) {
		this.baseItemLinks = baseItemLinks;
	}
	public List<BaseItemLink> getObjectiveAndOkrBaseItemLinks() {
		return objectiveAndOkrBaseItemLinks;
	}
	public void setObjectiveAndOkrBaseItemLinks(List<BaseItemLink> objectiveAndOkrBaseItemLinks) {
		this.objectiveAndOkrBaseItemLinks = objectiveAndOkrBaseItemLinks;
	}
	public Map<String, BaseItemLink> getGroupBaseItemIds() {
		return groupBaseItemIds;
	}
	public void setGroupBaseItemIds(Map<String, BaseItemLink> groupBaseItemIds) {
		this.groupBaseItemIds = groupBaseItemIds;
	}
	public Map<String, List<BaseItem>> getObjectiveMappedByGroup() {
		return objectiveMappedByGroup;
	}
	public void setObjectiveMappedByGroup(Map<String, List<BaseItem>> objectiveMappedByGroup) {
		this.objectiveMappedByGroup = objectiveMappedByGroup;
	}
	public List<ObjectId> getObjectiveIds() {
		return objectiveIds;
	}
	public void setObjectiveIds(List<ObjectId> objectiveIds) {
		this.objectiveIds = objectiveIds;
	}
	public Map<String, BaseItem> getKeyResultMappedByObjective() {
		return keyResultMappedByObjective;
	}
	public void setKeyResultMappedByObjective(Map<String, BaseItem> keyResultMappedByObjective) {
		this.keyResultMappedByObjective = keyResultMappedByObjective;
	}
	
	public List<ObjectId> getKeyResultsIds() {
		return keyResultsIds;
	}
	public void setKeyResultsIds(List<ObjectId> keyResultsIds) {
		this.keyResultsIds = keyResultsIds;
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
	public List<ObjectId> getActiveSessionBoardIds() {
		return activeSessionBoardIds;
	}
	public void setActiveSessionBoardIds(List<ObjectId> activeSessionBoardIds) {
		this.activeSessionBoardIds = activeSessionBoardIds;
	}
	public String getTenant() {
		return tenant;
	}
	public void setTenant(String tenant) {
		this.tenant = tenant;
	}
	public Map<String, Object> getExternalIds() {
		return externalIds;
	}
	public void setExternalIds(Map<String, Object> externalIds) {
		this.externalIds = externalIds;
	}
	public Map<String, Item> getExternalItemsMap() {
		return externalItemsMap;
	}
	public void setExternalItemsMap(Map<String, Item> externalItemsMap) {
		this.externalItemsMap = externalItemsMap;
	}
	public List<String> getParentIds() {
		return parentIds;
	}
	public void setParentIds(List<String> parentIds) {
		this.parentIds = parentIds;
	}
	public Map<String, List<Item>> getParentChildItemsMap() {
		return parentChildItemsMap;
	}
	public void setParentChildItemsMap(Map<String, List<Item>> parentChildItemsMap) {
		this.parentChildItemsMap = parentChildItemsMap;
	}
	
	/**
	 * Returns the concrete HashMap type to match the field declaration.
	 */
	public HashMap<String, String> getIdByKey() {
		return idByKey;
	}
	public void setIdByKey(HashMap<String, String> idByKey) {
		this.idByKey = idByKey;
	}
	public List<String> getKeys() {
		return keys;
	}
	public void setKeys(List<String> keys) {
		this.keys = keys;
	}
	
}
