/*
 * Serializable value object that ties one team id to a team, project, area paths, backlog
 * iteration and item type, with optional item sync mappers. It has no behaviour beyond accessors,
 * and each setter simply overwrites its field. It does not extend BaseEntity, so it gets no id
 * from it. Fields start null except the two area-path flags, which start false.
 */
package com.bradevan.safe.alm.tfs;

import com.bradevan.safe.persistence.entity.ItemSyncMapper;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.annotation.Transient;

/**
 * <ul>
 * <li>A wrapper class for project to team mappings.
 * </ul>
 */
public class TFSTeamMapping implements Serializable{

	private static final long serialVersionUID = -8881798858991370359L;

	private String kendisTeamId;

	//AzureDevOps TFS id of the teams
	private String tfsTeamId;
	
	private String tfsTeamName;
	
	//ID of TFSProject
	private String tfsProject;
	
	//Name of TFSProject ( Azure DevOps Project Name )
	private String tfsProjectName;
	
	//TFSIdentifier of TFSProject
	private String tfsProjectTfsId;
	
	//Area paths for the sync
	private String tfsAreaPath;
	
	//List of Area paths for the sync
	private List<String> tfsAreaPathsForTeam;
	
	//Name of the iteration
	private String tfsBacklogIteration;
	
	/**
	 * This boxed Boolean starts false, but setIncludeSubAreaPaths accepts null, so code that
	 * unboxes getIncludeSubAreaPaths must handle null.
	 */
	private Boolean includeSubAreaPaths = false;

	/**
	 * Primitive, so it defaults to false and can never be null, unlike includeSubAreaPaths.
	 */
	private boolean hasTeamProjectInAreaPath;
	
	//Item type selected for item
	private String itemTypeName;
	
	@Transient
	private List<ItemSyncMapper> itemSyncMappers;
	
	public List<ItemSyncMapper> getItemSyncMappers() {
		return itemSyncMappers;
	}

	public void setItemSyncMappers(List<ItemSyncMapper> itemSyncMappers) {
		this.itemSyncMappers = itemSyncMappers;
	}

	public String getKendisTeamId() {
		return kendisTeamId;
	}

	public void setKendisTeamId(String kendisTeamId) {
		this.kendisTeamId = kendisTeamId;
	}

	public String getTfsTeamId() {
		return tfsTeamId;
	}

	public void setTfsTeamId(String tfsTeamId) {
		this.tfsTeamId = tfsTeamId;
	}

	public String getTfsProjectTfsId() {
		return tfsProjectTfsId;
	}

	public void setTfsProjectTfsId(String tfsProjectTfsId) {
		this.tfsProjectTfsId = tfsProjectTfsId;
	}

	public String getItemTypeName() {
		return itemTypeName;
	}

	public void setItemTypeName(String itemTypeName) {
		this.itemTypeName = itemTypeName;
	}

	public String getTfsProject() {
		return tfsProject;
	}

	public void setTfsProject(String tfsProject) {
		this.tfsProject = tfsProject;
	}


	public String getTfsTeamName() {
		return tfsTeamName;
	}

	public void setTfsTeamName(String tfsTeamName) {
		this.tfsTeamName = tfsTeamName;
	}

	public String getTfsProjectName() {
		return tfsProjectName;
	}

	public void setTfsProjectName(String tfsProjectName) {
		this.tfsProjectName = tfsProjectName;
	}

	public boolean isHasTeamProjectInAreaPath() {
		return hasTeamProjectInAreaPath;
	}

	public void setHasTeamProjectInAreaPath(boolean hasTeamProjectInAreaPath) {
		this.hasTeamProjectInAreaPath = hasTeamProjectInAreaPath;
	}

	public String getTfsAreaPath() {
		return tfsAreaPath;
	}

	public void setTfsAreaPath(String tfsAreaPath) {
		this.tfsAreaPath = tfsAreaPath;
	}

	public String getTfsBacklogIteration() {
		return tfsBacklogIteration;
	}

	public void setTfsBacklogIteration(String tfsBacklogIteration) {
		this.tfsBacklogIteration = tfsBacklogIteration;
	}

	public List<String> getTfsAreaPathsForTeam() {
		return tfsAreaPathsForTeam;
	}

	public void setTfsAreaPathsForTeam(List<String> tfsAreaPathsForTeam) {
		this.tfsAreaPathsForTeam = tfsAreaPathsForTeam;
	}

	public Boolean getIncludeSubAreaPaths() {
		return includeSubAreaPaths;
	}

	public void setIncludeSubAreaPaths(Boolean includeSubAreaPaths) {
		this.includeSubAreaPaths = includeSubAreaPaths;
	}

}
