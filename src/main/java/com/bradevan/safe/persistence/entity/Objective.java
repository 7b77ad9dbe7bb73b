package com.bradevan.safe.persistence.entity;

import com.bradevan.safe.utils.PropertyValidator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Objective extends BaseEntity {

	private String title;
	private String teamId;
	
	private List<ObjectiveValue> values;
	
	public Objective() {
		
	}
	
	public Objective(String id) {
		super(id);
	}
	
	/**
	 * Builds values from raw maps. planValue and actualValue must be Integer, and itemIds must be
	 * an ArrayList; any other type throws ClassCastException. When values fails
	 * PropertyValidator.isValid, this.values stays null.
	 */
	public Objective(String title, String teamId, List<HashMap<String, Object>> values){
		super();
		this.title = title;
		this.teamId = teamId;
		
		if (PropertyValidator.isValid(values)) {
			this.values = new ArrayList<ObjectiveValue>();
			for (HashMap<String, Object> o : values) {
				ObjectiveValue ov = new ObjectiveValue((String)  o.get("title"), (String) o.get("type"), (Integer) o.get("planValue"), (Integer) o.get("actualValue"), (ArrayList) o.get("itemIds"), (Map) o.get("externalItemIds"));
				ov.setId((String) o.get("id"));
				// An entry without a valid id gets a random UUID, so building twice from the same
				// id-less data yields different ids.
				if (!PropertyValidator.isValid(ov.getId())) {
					ov.setId(UUID.randomUUID().toString());
				}
				this.values.add(ov);
			}
		}
			
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @param title the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * @return the teamId
	 */
	public String getTeamId() {
		return teamId;
	}

	/**
	 * @param teamId the teamId to set
	 */
	public void setTeamId(String teamId) {
		this.teamId = teamId;
	}


	/**
	 * @return the values
	 */
	public List<ObjectiveValue> getValues() {
		return values;
	}

	/**
	 * @param values the values to set
	 */
	public void setValues(List<ObjectiveValue> values) {
		this.values = values;
	}



	/**
	 * Copies title, team and values of the given objective into this one.
	 *
	 * @param obj the objective to copy from
	 */
	public void copy(Objective obj) {
		this.title=obj.title;
		this.teamId=obj.teamId;
		// values is cleared first, so a source without valid values leaves this objective with
		// null values.
		this.values=null;
		if (PropertyValidator.isValid(obj.getValues())) {
			this.values = new ArrayList<ObjectiveValue>();
			for (ObjectiveValue o : obj.getValues()) {
				// Each value is a new object and keeps its id, but the itemIds and externalItemIds
				// references are passed through, so both objectives share them.
				ObjectiveValue ov = new ObjectiveValue (o.getTitle(), o.getType(), o.getPlanValue(), o.getActualValue(), o.getItemIds(), o.getExternalItemIds());
				ov.setId(o.getId());
				this.values.add(ov);
			}
			
		}
	}
	
	
	
}
