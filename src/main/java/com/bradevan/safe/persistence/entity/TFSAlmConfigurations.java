/*
 * Persists a named, typed TFS configuration tied to an ALM account. Feature filters are held as
 * references to separate documents, while team mappings are embedded in the same document. The
 * BasicDBObject constructor restores only id, type and name, leaving account, filters and mappings
 * null until set.
 */
package com.bradevan.safe.persistence.entity;

import com.mongodb.BasicDBObject;
import com.bradevan.safe.alm.tfs.TFSFilter;
import com.bradevan.safe.alm.tfs.TFSTeamMapping;
import com.bradevan.safe.utils.DBUtils;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.mongodb.core.mapping.DBRef;

public class TFSAlmConfigurations extends BaseEntity implements Serializable {

	private static final long serialVersionUID = 7186059256268364799L;
	
	private String type;
	private String name;
	
	@DBRef
    private AlmAccount almAccount;
	
    /**
     * Without lazy, every listed filter reference is resolved as soon as the configuration is
     * loaded.
     */
    @DBRef
    private List<TFSFilter> featureFilters;
    
    private List<TFSTeamMapping> teamMappings;

    
	public TFSAlmConfigurations() {}



	public TFSAlmConfigurations(String id) {
		this.id = id;
	}

	/**
	 * getString gives null for an absent key, so a document without type or name yields null
	 * fields.
	 */
	public TFSAlmConfigurations(BasicDBObject object) {
		this.id = DBUtils.getIdFromDBObject(object);
		this.type =  object.getString("type");
		this.name =  object.getString("name");
	}
	
	
	public TFSAlmConfigurations(String type, String name) {
		this.type = type;
		this.name = name;
	}
	
	
	public String getName() {
		return this.name;
	}
	public void setName( String value) {
		this.name = (value);
	}
	public String getType() {
		return this.type;
	}
	public void setType(String value) {
		this.type = value;
	}
	public AlmAccount getAlmAccount() {
		return this.almAccount;
	}
	public void setAlmAccount(AlmAccount account) {
		this.almAccount = account;
	}
	
	public List<TFSFilter> getFeatureFilters() {
		return this.featureFilters;
	}
	public void setFeatureFilters(List<TFSFilter> filters) {
		this.featureFilters = filters;
	}

	public List<TFSTeamMapping> getTeamMappings() {
		return teamMappings;
	}



	public void setTeamMappings(List<TFSTeamMapping> teamMappings) {
		this.teamMappings = teamMappings;
	}


}
