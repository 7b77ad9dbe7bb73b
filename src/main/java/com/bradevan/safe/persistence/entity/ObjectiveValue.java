/*
 * Holds one objective value (title, type, plan and actual numbers, linked item ids) and renders it
 * as text for a named column through valueByKey. The caller passes the owning Objective and one
 * lookup map in which team ids map to Team objects, item ids map to Item objects, and the key
 * "childmap" maps an item id to its child items. Each branch reads only from that map, the
 * Objective and this object's fields. Completion columns tally linked items and their children by
 * status category and return a done percentage.
 */
package com.bradevan.safe.persistence.entity;

import com.bradevan.safe.enums.EnumStatusCategory;
import com.bradevan.safe.utils.PropertyValidator;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObjectiveValue extends BaseEntity {

	private static final Logger LOGGER	= LoggerFactory.getLogger(ObjectiveValue.class);
	private String title;
	private String type;
	private Integer planValue;
	private Integer actualValue;
    private List<String> itemIds;
	/**
	 * Fallback link text per item id, used by the links column only when the mapped Item has
	 * neither a TFS id nor a Jira key.
	 */
	private Map<String, String> externalItemIds;
	
	public ObjectiveValue() {}
    public ObjectiveValue(String id) {super(id);}

	public ObjectiveValue(String title, String type, Integer planValue, Integer actualValue, List<String> itemIds, Map<String, String> externalItemIds) {
		super();
		this.title = title;
		this.type = type;
		this.planValue = planValue;
		this.actualValue = actualValue;
		this.itemIds = itemIds;
        this.externalItemIds = externalItemIds;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public Integer getPlanValue() {
		return planValue;
	}
	public void setPlanValue(Integer planValue) {
		this.planValue = planValue;
	}
	public Integer getActualValue() {
		return actualValue;
	}
	public void setActualValue(Integer actualValue) {
		this.actualValue = actualValue;
	}
	public List<String> getItemIds() {
		return itemIds;
	}
	public void setItemIds(List<String> itemIds) {
		this.itemIds = itemIds;
	}
    public Map<String, String> getExternalItemIds() {return externalItemIds;}
    public void setExternalItemIds(Map<String, String> externalItemIds) {this.externalItemIds = externalItemIds;}

    /**
     * Every path ends in ret.toString(), so numbers, the links builder and the percentage all come
     * back as strings; a key that fails PropertyValidator or matches no branch gives an empty
     * string.
     */
    public Object valueByKey(String key, Objective o, HashMap<String,Object> map) throws RuntimeException {

        Object ret = null;
		if ((PropertyValidator.isValid(key))) {
			if ("name".equals(key)) {
			    ret = o.getTitle();
                // Falls back to the team's title only when the objective has a team id and no
                // valid title, and the map holds an entry for that id; the entry is cast to Team.
                if (PropertyValidator.isValid(o.getTeamId()) && !PropertyValidator.isValid(o.getTitle())&& map.get(o.getTeamId())!= null){
                    ret =((Team)map.get(o.getTeamId())).getTitle();
                }
            }  else if ("title".equals(key)) {
                ret = title;
            } else if ("plan".equals(key)) {
			    ret = planValue;
            } else if ("actual".equals(key)) {
			    ret = actualValue;
            } else if ("type".equals(key)) {
			    // The match ignores case and accepts both spellings, so "Stretch" and "STRECH"
			    // both give "Uncommitted"; any other value gives "Normal".
			    if ("stretch".equals(type.toLowerCase()) || "strech".equals(type.toLowerCase())) {
                    ret = "Uncommitted";
                } else {
                    ret = "Normal";
                }
            } else if ("links".equals(key)) {
                StringBuilder links = new StringBuilder();
                if (PropertyValidator.isValid(itemIds)) {
                    for (int i = 0; i < itemIds.size(); i++) {
                        Item item = (Item)map.get(itemIds.get(i));
                        // For each id the first usable source wins: TFS id, then Jira key, then
                        // the externalItemIds entry; ids with none add nothing. Ids [a, b] where a
                        // has TFS id 12 and b only external id X-1 give "12, X-1".
                        if (PropertyValidator.isValid(item) && PropertyValidator.isValid(item.getTfsId())) {
                            if (links.length() > 0) links.append(", ");
                            links.append(item.getTfsId());
                        } else if (PropertyValidator.isValid(item) && PropertyValidator.isValid(item.getJiraKey())) {
                            if (links.length() > 0) links.append(", ");
                            links.append(item.getJiraKey());
                        } else if (externalItemIds != null && PropertyValidator.isValid(externalItemIds.get(itemIds.get(i)))) {
                            if (links.length() > 0) links.append(", ");
                            links.append(externalItemIds.get(itemIds.get(i)));
                        }
                    }
                }
                ret = links;
            } else {
                // Any other key is read as "completion_N", where N selects which tally the
                // percentage comes from.
                String[] keyParts = key.split("_");
                if("completion".equals(keyParts[0])) {
                    HashMap<String, Double> catMap = new HashMap<String, Double>();
                    List<HashMap<String, Double>> progMap = new ArrayList<HashMap<String, Double>>();
                    // Every tally starts with the four status category codes at zero, and the
                    // increments below read the existing entry, so an item's category is expected
                    // to be one of these codes.
                    catMap.put(EnumStatusCategory.OPEN.getCode(), 0.0);
                    catMap.put(EnumStatusCategory.INPROGRESS.getCode(), 0.0);
                    catMap.put(EnumStatusCategory.DONE.getCode(), 0.0);
					catMap.put(EnumStatusCategory.MISC.getCode(), 0.0);
                    // Each tally is a separate clone of the template, so adding to one never
                    // changes another.
                    progMap.add((HashMap<String, Double>) (catMap.clone()));
                    //linked item count
                    progMap.add((HashMap<String, Double>) (catMap.clone()));
                    //item count raw
                    progMap.add((HashMap<String, Double>) (catMap.clone()));
                    //item count weighted
                    progMap.add((HashMap<String, Double>) (catMap.clone()));
                    //item team count raw
                    progMap.add((HashMap<String, Double>) (catMap.clone()));
                    //item team count weighted
                    progMap.add((HashMap<String, Double>) (catMap.clone()));

                    if (PropertyValidator.isValid(itemIds)) {
                        // Children are looked up by parent item id; without a "childmap" entry an
                        // empty map is used and every linked item takes the no-children path.
                        HashMap<String, List<Item>> childmap = (HashMap<String, List<Item>>) map.get("childmap");
                        if(!PropertyValidator.isValid(childmap)) {
                            childmap = new HashMap<String, List<Item>>();
                        }
                        for (int i = 0; i < itemIds.size(); i++) {
                            if (PropertyValidator.isValid(itemIds.get(i))) {
                                Item item = (Item) map.get(itemIds.get(i));
                                if ((PropertyValidator.isValid(item)) &&
                                        (PropertyValidator.isValid(item.getStatus())) &&
										PropertyValidator.isValid(item.getStatus().getCategory())) {
                                    progMap.get(1).put(item.getStatus().getCategory(), progMap.get(1).get(item.getStatus().getCategory()) + 1);
                                    // A linked item's children feed indices 2 and 3 (count and
                                    // story points) unconditionally, and indices 4 and 5 only when
                                    // they pass the team check below.
                                    List<Item> userstories = childmap.get(item.getId());
                                    if (PropertyValidator.isValid(userstories)) {
                                        for (int j = 0; j < userstories.size(); j++) {
                                            Item us = userstories.get(j);
                                            if ((PropertyValidator.isValid(us)) &&
                                                    (PropertyValidator.isValid(us.getStatus())) &&
													PropertyValidator.isValid(us.getStatus().getCategory())) {
                                                progMap.get(2).put(us.getStatus().getCategory(), progMap.get(2).get(us.getStatus().getCategory()) + 1);
                                                progMap.get(3).put(us.getStatus().getCategory(), progMap.get(3).get(us.getStatus().getCategory()) + us.getStoryPoints());
                                                // An objective with no team id, or team id "0",
                                                // counts every child toward the team tallies.
                                                if (!PropertyValidator.isValid(o.getTeamId()) || "0".equals(o.getTeamId())) {
                                                    progMap.get(4).put(us.getStatus().getCategory(), progMap.get(4).get(us.getStatus().getCategory()) + 1);
                                                    progMap.get(5).put(us.getStatus().getCategory(), progMap.get(5).get(us.getStatus().getCategory()) + us.getStoryPoints());
                                                } else if (PropertyValidator.isValid(o.getTeamId()) && PropertyValidator.isValid(us.getTeamContainers()) && PropertyValidator.isValid(us.getTeamContainers().get(0)) && PropertyValidator.isValid(us.getTeamContainers().get(0).getTeam())) {
                                                    // Otherwise a child counts only when the team of its
                                                    // first team container has the objective's team id;
                                                    // children lacking that container are left out of
                                                    // indices 4 and 5.
                                                    if ((o.getTeamId()).equals((us.getTeamContainers().get(0).getTeam()).getId())) {
                                                        progMap.get(4).put(us.getStatus().getCategory(), progMap.get(4).get(us.getStatus().getCategory()) + 1);
                                                        progMap.get(5).put(us.getStatus().getCategory(), progMap.get(5).get(us.getStatus().getCategory()) + us.getStoryPoints());
                                                    }
                                                }
                                            }
                                        }
                                    } else if (Item.Type.UserStory.name().equals(item.getType())) {
                                        // A childless linked item that is itself a user story
                                        // counts as its own child in indices 2 to 5, with no team
                                        // check.
                                        progMap.get(2).put(item.getStatus().getCategory(), progMap.get(2).get(item.getStatus().getCategory()) + 1);
                                        progMap.get(3).put(item.getStatus().getCategory(), progMap.get(3).get(item.getStatus().getCategory()) + item.getStoryPoints());
                                        progMap.get(4).put(item.getStatus().getCategory(), progMap.get(4).get(item.getStatus().getCategory()) + 1);
                                        progMap.get(5).put(item.getStatus().getCategory(), progMap.get(5).get(item.getStatus().getCategory()) + item.getStoryPoints());
                                    }
                                }
                            }
                        }
                    }
                    // N is the text after the first underscore, so "completion_3" reads the
                    // story-point totals.
                    Integer i = new Integer(keyParts[1]);
                    Double sum = progMap.get(i).get("ToDo")+progMap.get(i).get("InProgress")+progMap.get(i).get("Done");
                    if(sum > 0.0) {
                        sum = 100.0 * (progMap.get(i).get("Done") / sum);
                    } else {
                        sum = 0.0;
                    }
					// At most two decimals with trailing zeros dropped: 1 done of 3 prints
					// "33.33", 75.0 prints "75", and an empty tally prints "0".
					DecimalFormat df = new DecimalFormat("##.##");
					ret = df.format(sum);
                }
            }
        }

        // Unset fields, such as a null planValue, end up as empty text, and the toString below
        // always has a value.
        if (ret == null) {
            ret = "";
        }

		return ret.toString();

	}

	

}
