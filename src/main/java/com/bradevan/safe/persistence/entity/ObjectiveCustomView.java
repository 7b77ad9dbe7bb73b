/*
 * Holds the stored settings of one objective view as a MongoDB document mapped by Spring Data:
 * display strings, lists of strings, and references to a priority, a theme type, an owning
 * workspace and two field layouts. Plain fields and the @DBRef fields are saved, while accessRoles
 * and teams are @Transient, so callers fill them at run time and they are dropped on save. Each
 * getter returns the stored object itself and each setter keeps the given reference, so changing a
 * returned list changes this entity.
 */
package com.bradevan.safe.persistence.entity;

import com.bradevan.safe.annotations.GenerateLog;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.DBRef;

/**
 * Fields without an initializer start null on a new instance. Only teams gets a default value.
 */
@GenerateLog
public class ObjectiveCustomView extends BaseItem {

	/**
	 * Changing this value stops previously Java-serialized instances from deserializing.
	 */
	private static final long serialVersionUID = 6720975048602918968L;

	private String color;

	private String icon;

	private String textColor;
	
	private String backgroundPattern;

	/**
	 * Like the other List<String> fields here, this starts null rather than empty, so callers must
	 * check for null before iterating or adding.
	 */
	private List<String> linkedViews;

	private String releaseTrainId;

	private List<String> linkedCollections;

	private List<String> favouriteUserList;

	/**
	 * Boxed Double, so it can be null when no sequence was set. Compare it null-safely.
	 */
	private Double favouriteSequence;

	private List<String> columnSettings;

	private String shortSummary;

	/**
	 * Spring Data MongoDB saves this as a DBRef to a document in another collection and, because
	 * lazy is not set, resolves it eagerly when this view is loaded.
	 */
	@DBRef
	private StrategicThemePriority priority;

	@DBRef
	private StrategicThemesType themeType;
	
	/**
	 * Saving this view does not cascade through the reference. The WorkSpace must already have an
	 * id, or the reference cannot be written.
	 */
	@DBRef
	private WorkSpace ownerCollection;
	
	/**
	 * Not persisted. It is null after load until something sets it, unlike teams below.
	 */
	@Transient
	private List<WorkSpaceAccessRole> accessRoles;
	
	private List<String> strategicThemePortfolios;
	
	private List<String> associatedTeams;
	
	/**
	 * The objective and KR layouts are two independent references. They may point to the same
	 * FieldsLayout or to different ones.
	 */
	@DBRef
	private FieldsLayout objectiveLayout;
	
	@DBRef
	private FieldsLayout krLayout;
	
	/**
	 * Not persisted. It starts as an empty list on every new instance, but setTeams(null) can
	 * still make it null.
	 */
	@Transient
	private List<Team> teams = new ArrayList<>();
	
	private String shortName;

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	/**
	 * The caller gets the field's own list, not a copy. Adding an entry through it changes what
	 * the next save writes.
	 */
	public List<String> getLinkedViews() {
		return linkedViews;
	}

	public void setLinkedViews(List<String> linkedViews) {
		this.linkedViews = linkedViews;
	}

	public String getReleaseTrainId() {
		return releaseTrainId;
	}

	public void setReleaseTrainId(String releaseTrainId) {
		this.releaseTrainId = releaseTrainId;
	}


	public List<WorkSpaceAccessRole> getAccessRoles() {
		return accessRoles;
	}

	public void setAccessRoles(List<WorkSpaceAccessRole> accessRoles) {
		this.accessRoles = accessRoles;
	}

	public List<String> getLinkedCollections() {
		return linkedCollections;
	}

	public void setLinkedCollections(List<String> linkedCollections) {
		this.linkedCollections = linkedCollections;
	}

	public List<String> getFavouriteUserList() {
		return favouriteUserList;
	}

	public void setFavouriteUserList(List<String> favouriteUserList) {
		this.favouriteUserList = favouriteUserList;
	}

	/**
	 * May return null, for example on a view that has never had a sequence set.
	 */
	public Double getFavouriteSequence() {
		return favouriteSequence;
	}

	public void setFavouriteSequence(Double favouriteSequence) {
		this.favouriteSequence = favouriteSequence;
	}

	public List<String> getColumnSettings() {
		return columnSettings;
	}

	public void setColumnSettings(List<String> columnSettings) {
		this.columnSettings = columnSettings;
	}

	public String getShortSummary() {
		return shortSummary;
	}

	public void setShortSummary(String shortSummary) {
		this.shortSummary = shortSummary;
	}

	public StrategicThemePriority getPriority() {
		return priority;
	}

	public void setPriority(StrategicThemePriority priority) {
		this.priority = priority;
	}

	public StrategicThemesType getThemeType() {
		return themeType;
	}

	public void setThemeType(StrategicThemesType themeType) {
		this.themeType = themeType;
	}

	public String getTextColor() {
		return textColor;
	}

	public void setTextColor(String textColor) {
		this.textColor = textColor;
	}

	public WorkSpace getOwnerCollection() {
		return ownerCollection;
	}

	public void setOwnerCollection(WorkSpace ownerCollection) {
		this.ownerCollection = ownerCollection;
	}

	public String getBackgroundPattern() {
		return backgroundPattern;
	}

	public void setBackgroundPattern(String backgroundPattern) {
		this.backgroundPattern = backgroundPattern;
	}

	public List<String> getStrategicThemePortfolios() {
		return strategicThemePortfolios;
	}

	public void setStrategicThemePortfolios(List<String> strategicThemePortfolios) {
		this.strategicThemePortfolios = strategicThemePortfolios;
	}

	public List<String> getAssociatedTeams() {
		return associatedTeams;
	}

	public void setAssociatedTeams(List<String> associatedTeams) {
		this.associatedTeams = associatedTeams;
	}

	public FieldsLayout getObjectiveLayout() {
		return objectiveLayout;
	}

	public void setObjectiveLayout(FieldsLayout objectiveLayout) {
		this.objectiveLayout = objectiveLayout;
	}

	public FieldsLayout getKrLayout() {
		return krLayout;
	}

	public void setKrLayout(FieldsLayout krLayout) {
		this.krLayout = krLayout;
	}

	/**
	 * After a load, this is the empty list from the field initializer and not the teams used
	 * before the save, while getAccessRoles returns null in the same case. Adding to the returned
	 * list fills the transient field without calling setTeams.
	 */
	public List<Team> getTeams() {
		return teams;
	}

	/**
	 * The list passed in is stored as given, so later changes the caller makes to it show up here.
	 */
	public void setTeams(List<Team> teams) {
		this.teams = teams;
	}

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}
}
