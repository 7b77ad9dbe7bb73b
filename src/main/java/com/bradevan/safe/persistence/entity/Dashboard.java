/*
 * Persisted dashboard holding a name, description and key, an owner and a widget list stored as
 * document references, colour settings, sharing state, and links to solution boards and
 * workspaces. Three sharing fields are transient and never saved. sharedWithAll and the favourites
 * map are stored. Everything else is plain accessors.
 */
package com.bradevan.safe.persistence.entity;

import com.bradevan.safe.annotations.GenerateLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.DBRef;

@GenerateLog
public class Dashboard extends BaseEntity
{
	/**
	 * Fixed Java serialisation version id for this class.
	 */
	private static final long serialVersionUID = 1L;
	
	private String name;
	private String description;
	private String key;
    private Map<String,Object> globalColorsMap;

	/**
	 * Spring Data MongoDB saves owner and widgets as references to their own documents, so saving
	 * a dashboard does not save the user or the widgets themselves.
	 */
	@DBRef
	private User owner;
	@DBRef
	private List<Widget> widgets;
	/**
	 * Starts as an empty map, so readers get a non-null map unless setFavoriteMapByUserId is given
	 * null.
	 */
	private Map<String,String> favoriteMapByUserId = new HashMap<String,String>();

    /**
     * Spring Data skips this field and the next two on save, so they read null after loading until
     * set; sharedWithAll instead defaults to FALSE.
     */
    @Transient
	private Boolean sharedWithMe;
    @Transient
	private Boolean shared;
    @Transient
	private String myRole;

	private List<String> solutionBoardIds;

	private List<String> workSpaceKeys;

	private PublicLinks publicLink;

	/** is app shared with all organisation users */
    private Boolean sharedWithAll = Boolean.FALSE;
	
	public Dashboard()
	{
	}
	/**
	 * Stores the given widget list as is, so later changes to that list show up in this dashboard.
	 */
	public Dashboard(String name, String description, User owner, List<Widget> widgets)
	{
		this.name = name;
		this.description = description;
		this.owner = owner;
		this.widgets = widgets;
	}
	public String getName()
	{
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}
	public String getDescription()
	{
		return description;
	}
	public void setDescription(String description)
	{
		this.description = description;
	}
	public User getOwner()
	{
		return owner;
	}
	public void setOwner(User owner)
	{
		this.owner = owner;
	}
	public List<Widget> getWidgets()
	{
		return widgets;
	}
	public void setWidgets(List<Widget> widgets)
	{
		this.widgets = widgets;
	}
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}

	public Map<String, String> getFavoriteMapByUserId() {
		return favoriteMapByUserId;
	}

	public void setFavoriteMapByUserId(Map<String, String> favoriteMapByUserId) {
		this.favoriteMapByUserId = favoriteMapByUserId;
	}

	public Boolean getSharedWithMe() {
		return sharedWithMe;
	}

	public void setSharedWithMe(Boolean sharedWithMe) {
		this.sharedWithMe = sharedWithMe;
	}

	public PublicLinks getPublicLink() {
		return publicLink;
	}

	public void setPublicLink(PublicLinks publicLink) {
		this.publicLink = publicLink;
	}

	public String getMyRole() {
		return myRole;
	}

	public void setMyRole(String myRole) {
		this.myRole = myRole;
	}

	public Boolean getShared() {
		return shared;
	}

	public void setShared(Boolean shared) {
		this.shared = shared;
	}

    public Map<String, Object> getGlobalColorsMap() {
        return globalColorsMap;
    }

    public void setGlobalColorsMap(Map<String, Object> globalColorsMap) {
        this.globalColorsMap = globalColorsMap;
    }

	public List<String> getSolutionBoardIds() {
		return solutionBoardIds;
	}

	public void setSolutionBoardIds(List<String> solutionBoardIds) {
		this.solutionBoardIds = solutionBoardIds;
	}

	public List<String> getWorkSpaceKeys() {
		return workSpaceKeys;
	}

	public void setWorkSpaceKeys(List<String> workSpaceKeys) {
		this.workSpaceKeys = workSpaceKeys;
	}

	public Boolean getSharedWithAll() {
		return sharedWithAll;
	}

	public void setSharedWithAll(Boolean sharedWithAll) {
		this.sharedWithAll = sharedWithAll;
	}
}
