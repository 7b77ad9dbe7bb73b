package com.bradevan.safe.service;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Builds dependency data for display. Every method catches Exception, logs the trace and returns
 * what it has built so far, an empty map or null, so callers never see an exception from here.
 */
@Component("StatsService")
@Transactional
public class StatsServiceImpl implements StatsService {

	private static final Logger LOGGER = LoggerFactory.getLogger(StatsServiceImpl.class);

	/**
	 * Maps "linkSourceItem" and "linkTargetItem" to items looked up by id. A null direction
	 * throws, is logged, and yields an empty map.
	 */
	private HashMap<String, DBObject> checkJiraDependencyDirection(ItemJiraDependency link,
		HashMap<String, DBObject> stateItemsMapById) {
		HashMap<String, DBObject> linkItems = new HashMap<String, DBObject>();
		try {
			// "OUT" swaps the stored ids: the stored target becomes the source and the stored
			// source the target. Any direction containing "OUT", such as "OUTWARD", takes this
			// branch.
			if (link.getDirection().contains("OUT")) {
				linkItems.put("linkSourceItem", stateItemsMapById.get(String.valueOf(link.getTargetItemId())));
				linkItems.put("linkTargetItem", stateItemsMapById.get(String.valueOf(link.getSourceItemId())));
			} else if (link.getDirection().contains("IN") || link.getDirection().contains("")) {
				// every direction contains "", so any non-OUT direction keeps the stored order
				linkItems.put("linkSourceItem", stateItemsMapById.get(String.valueOf(link.getSourceItemId())));
				linkItems.put("linkTargetItem", stateItemsMapById.get(String.valueOf(link.getTargetItemId())));
			}
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return linkItems;
	}

	/**
	 * Returns the team container whose container has the highest sequence, or null when the list
	 * is not valid. A ref missing from the map throws inside the loop, which is caught, so the
	 * maximum found before it is returned.
	 */
	private TeamContainer maxTeamContainerSequence(List<DBRef> teamContainerList,
		HashMap<String, Object> teamContainersMapById) {
		TeamContainer maxTeamContainer = null;
		try {
			if (PropertyValidator.isValid(teamContainerList)) {
				for (int i = 0; i < teamContainerList.size(); i++) {
					DBRef containerRef = teamContainerList.get(i);
					TeamContainer teamContainer = (TeamContainer) teamContainersMapById
						.get(String.valueOf(containerRef.getId()));
					if (maxTeamContainer == null) {
						maxTeamContainer = teamContainer;
					}
					Double maxSequence = maxTeamContainer.getContainer().getSequence();
					Double sequence = teamContainer.getContainer().getSequence();
					// Sequences are compared as whole numbers, so 2.3 and 2.7 both count as 2 and
					// the earlier entry is kept. Only a strictly larger whole part replaces the
					// current maximum.
					if (maxSequence.longValue() < sequence.longValue()) {
						maxTeamContainer = teamContainer;
					}
				}
			}
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return maxTeamContainer;
	}

	@SuppressWarnings("unchecked")
	private HashMap<String, Object> getTfsLinkTypeName(String referenceName, Object tfsOrjiraLinksTypes,
		HashMap<String, Object> linkTypes_SP_REP) {
		HashMap<String, Object> linkTypeName = new HashMap<String, Object>();
		try {
			@SuppressWarnings("serial")
			final TypeToken<Map<String, Object>> T = new TypeToken<Map<String, Object>>() {
			};

			Map<String, Object> reqbody = new HashMap<String, Object>();
			final Gson gson = new Gson();
			// The argument must be a JSON string whose "value" array holds objects with
			// "referenceName" and "name". The first entry whose referenceName matches wins.
			reqbody = gson.fromJson((String) tfsOrjiraLinksTypes, T.getType());
			List<Object> linkType = (List<Object>) reqbody.get("value");
			for (Object link : linkType) {
				String referenceNameTemp = (String) ((Map<String, Object>) link).get("referenceName");
				String TypeName = (String) ((Map<String, Object>) link).get("name");
				if (referenceNameTemp.equals(referenceName)) {
					linkTypeName.put("label", TypeName);
					linkTypeName.put("name", TypeName);
					linkTypeName.put("value", TypeName);
					linkTypeName.put("color", "#09c199");
					return linkTypeName;
				}
			}
			if (PropertyValidator.isValid(linkTypeName)) {
				for (String key : linkTypes_SP_REP.keySet()) {
					HashMap<String, Object> defaultLinkType = (HashMap<String, Object>) linkTypes_SP_REP.get(key);
					// The fallback matches a configured entry's "value" against the reference
					// name. It returns that entry's label as label, name and value.
					if (defaultLinkType.get("value").equals(referenceName)) {
						linkTypeName.put("label", String.valueOf(defaultLinkType.get("label")));
						linkTypeName.put("name", String.valueOf(defaultLinkType.get("label")));
						linkTypeName.put("value", String.valueOf(defaultLinkType.get("label")));
						linkTypeName.put("color", "#09c199");
						return linkTypeName;
					}
				}
			}
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return linkTypeName;
	}

	/**
	 * Returns the configured entry for the type, or an empty map when none is valid.
	 */
	@SuppressWarnings("unchecked")
	private HashMap<String, Object> getLinkType(String type, HashMap<String, Object> linkTypes_SP_REP) {
		HashMap<String, Object> responce = new HashMap<String, Object>();
		try {
			if (PropertyValidator.isValid(linkTypes_SP_REP.get(type))) {
				responce = (HashMap<String, Object>) linkTypes_SP_REP.get(type);
			}
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return responce;
	}

	@SuppressWarnings("unused")
	private HashMap<String, Object> byDefaultLinkTypes() {
		HashMap<String, Object> responce = new HashMap<String, Object>();
		try {
			HashMap<String, Object> linkData = new HashMap<String, Object>();
			linkData.put("label", "Depends on");
			linkData.put("name", "Depends on");
			linkData.put("value", "Depends on");
			responce.put("Dependent on", new HashMap<String, Object>(linkData));
			linkData = new HashMap<String, Object>();
			linkData.put("label", "Associated with");
			linkData.put("name", "Associated with");
			linkData.put("value", "Associated with");
			responce.put("Associated with", new HashMap<String, Object>(linkData));
			linkData = new HashMap<String, Object>();
			linkData.put("label", "Blocked By");
			linkData.put("name", "Blocked By");
			linkData.put("value", "Blocked By");
			responce.put("Blocked By", new HashMap<String, Object>(linkData));
			linkData = new HashMap<String, Object>();
			linkData.put("label", "Is blocking");
			linkData.put("name", "Is blocking");
			linkData.put("value", "Blocking");
			responce.put("Blocking", new HashMap<String, Object>(linkData));
			linkData = new HashMap<String, Object>();
			linkData.put("label", "Links to");
			linkData.put("name", "Links to");
			linkData.put("value", "Link");
			responce.put("Link", new HashMap<String, Object>(linkData));
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return responce;
	}

	/**
	 * Returns "linkDataByAttribute" plus source and target teams and containers. The sprint and
	 * team chosen for each side come from the item's team container with the highest sequence.
	 */
	@SuppressWarnings("unchecked")
	private HashMap<String, Object> processJiraOrTfsDependencies(ItemJiraDependency link,
		HashMap<String, Object> teamContainersMapById, HashMap<String, Container> containersMapById,
		HashMap<String, Team> teamMapById, HashMap<String, DBObject> stateItemsMapById,
		HashMap<String, DBObject> stateItemsMapByTeamContainerId, HashMap<String, Object> tfsOrjiraLinksTypes,
		HashMap<String, Object> linkTypes_SP_REP) {
		HashMap<String, Object> responce = new HashMap<String, Object>();
		try {
			// The link's status is replaced by a copy holding only id, title and category. This
			// changes the caller's link object, so everything read from it afterwards sees the
			// reduced status.
			if (PropertyValidator.isValid(link.getWfStatus())) {
				Status status = link.getWfStatus();
				Status cp_status = new Status();
				cp_status.setId(status.getId());
				cp_status.setTitle(status.getTitle());
				cp_status.setCategory(status.getCategory());
				link.setWfStatus(cp_status);
			}
			HashMap<String, Object> linkDataByAttribute = new HashMap<String, Object>();
			HashMap<String, DBObject> linkItems = new HashMap<String, DBObject>();
			if (link.getIsTFS()) {
				linkItems = checkTFSDependencyDirection(link, stateItemsMapById);
			} else {
				linkItems = checkJiraDependencyDirection(link, stateItemsMapById);
			}
			// These start in stored order. The direction-resolved items replace them when the
			// direction check returned entries.
			DBObject linkSourceItem = stateItemsMapById.get(String.valueOf(link.getSourceItemId()));
			DBObject linkTargetItem = stateItemsMapById.get(String.valueOf(link.getTargetItemId()));
			if (PropertyValidator.isValid(linkItems)) {
				linkSourceItem = linkItems.get("linkSourceItem");
				linkTargetItem = linkItems.get("linkTargetItem");
			}
			// Output is built only when both items are found and both carry team containers.
			// Otherwise the response stays empty.
			if (PropertyValidator.isValid(linkSourceItem) && PropertyValidator.isValid(linkTargetItem)
				&& PropertyValidator.isValid(linkSourceItem.get("teamContainers"))
				&& PropertyValidator.isValid(linkTargetItem.get("teamContainers"))) {
				TeamContainer maxSourceTeamContainer = maxTeamContainerSequence(
					(List<DBRef>) linkSourceItem.get("teamContainers"), teamContainersMapById);
				TeamContainer maxTargetTeamContainer = maxTeamContainerSequence(
					(List<DBRef>) linkTargetItem.get("teamContainers"), teamContainersMapById);
				if (PropertyValidator.isValid(maxSourceTeamContainer)
					&& PropertyValidator.isValid(maxTargetTeamContainer)) {
					Container sourceContainer = containersMapById
						.get(maxSourceTeamContainer.getContainer().getId());
					Container targetContainer = containersMapById
						.get(maxTargetTeamContainer.getContainer().getId());
					Team sourceTeam = teamMapById.get(maxSourceTeamContainer.getTeam().getId());
					Team targetTeam = teamMapById.get(maxTargetTeamContainer.getTeam().getId());
					linkDataByAttribute.put("createdBy", link.getCreatedBy());
					linkDataByAttribute.put("createdOn", link.getCreatedOn());
					linkDataByAttribute.put("description", link.getDescription());
					linkDataByAttribute.put("duplicateOfId", link.getDuplicateOfId());
					linkDataByAttribute.put("dueDate", link.getDueDate());
					linkDataByAttribute.put("eventType", link.getEventType());
					linkDataByAttribute.put("generatedId", link.getGeneratedId());
					linkDataByAttribute.put("id", link.getId());
					if (link.getOriginItemId() != null) {
						linkDataByAttribute.put("parentId", String.valueOf(link.getOriginItemId()));
					} else {
						linkDataByAttribute.put("parentId", String.valueOf(link.getId()));
					}
					if (PropertyValidator.isValid(link.getWfStatus())) {
						linkDataByAttribute.put("wfStatus", link.getWfStatus());
						linkDataByAttribute.put("status", link.getStatus());
					} else if (PropertyValidator.isValid(link.getStatus())) {
						linkDataByAttribute.put("status", link.getStatus());
					} else {
						linkDataByAttribute.put("status", "Open");
					}
					linkDataByAttribute.put("linkType", link.getType());
					linkDataByAttribute.put("oldSate", link.getOldSate());
					linkDataByAttribute.put("originItemId", link.getOriginItemId());
					linkDataByAttribute.put("raisedOn", link.getRaisedOn());
					linkDataByAttribute.put("resolvedOn", link.getResolvedOn());
					linkDataByAttribute.put("rowStatus", link.getRowStatus());
					linkDataByAttribute.put("sessionBoardId", link.getSessionBoardId());
					linkDataByAttribute.put("source", link.getSource());
					linkDataByAttribute.put("sourceItemId", link.getSourceItemId());
					linkDataByAttribute.put("sourceItem", linkSourceItem);
					linkDataByAttribute.put("sourceSprint", sourceContainer);
					linkDataByAttribute.put("sourceTeam", sourceTeam);
					HashMap<String, Object> sourceSprint = new HashMap<String, Object>();
					if (sourceContainer != null) {
						sourceSprint.put("id", sourceContainer.getId());
						sourceSprint.put("title", sourceContainer.getTitle());
						sourceSprint.put("label", sourceContainer.getLabel());
						sourceSprint.put("isIPSprint", sourceContainer.getIsIPSprint());
						sourceSprint.put("endDate", sourceContainer.getEndDate());
						sourceSprint.put("startDate", sourceContainer.getStartDate());
					}
					HashMap<String, Object> sourceTeamDetailsMap = new HashMap<String, Object>();
					if (sourceTeam != null) {
						sourceTeamDetailsMap.put("color", sourceTeam.getColor());
						sourceTeamDetailsMap.put("id", sourceTeam.getId());
						sourceTeamDetailsMap.put("label", sourceTeam.getLabel());
						sourceTeamDetailsMap.put("title", sourceTeam.getTitle());
					}
					HashMap<String, Object> sourceTCMap = new HashMap<String, Object>();
					sourceTCMap.put("container", sourceSprint);
					// The id stays "NA" unless a source team container is present.
					sourceTCMap.put("id", "NA");
					if (maxSourceTeamContainer != null) {
						sourceTCMap.put("id", maxSourceTeamContainer.getId());
					}
					sourceTCMap.put("team", sourceTeamDetailsMap);
					linkDataByAttribute.put("sourceTC", sourceTCMap);
					// Non-null here because of the check above.
					linkDataByAttribute.put("sourceTeamContainerId", maxSourceTeamContainer.getId());
					linkDataByAttribute.put("sourceTFSItem", link.getSourceTFSItem());
					linkDataByAttribute.put("targetItemId", link.getTargetItemId());
					linkDataByAttribute.put("targetItem", linkTargetItem);
					linkDataByAttribute.put("targetSprint", targetContainer);
					linkDataByAttribute.put("targetTeam", targetTeam);
					HashMap<String, Object> targeteSprint = new HashMap<String, Object>();
					if (targetContainer != null) {
						targeteSprint.put("id", targetContainer.getId());
						targeteSprint.put("title", targetContainer.getTitle());
						targeteSprint.put("label", targetContainer.getLabel());
						targeteSprint.put("isIPSprint", targetContainer.getIsIPSprint());
						targeteSprint.put("endDate", targetContainer.getEndDate());
						targeteSprint.put("startDate", targetContainer.getStartDate());
					}
					HashMap<String, Object> targetTeamDetailsMap = new HashMap<String, Object>();
					if (targetTeam != null) {
						targetTeamDetailsMap.put("color", targetTeam.getColor());
						targetTeamDetailsMap.put("id", targetTeam.getId());
						targetTeamDetailsMap.put("label", targetTeam.getLabel());
						targetTeamDetailsMap.put("title", targetTeam.getTitle());
					}
					HashMap<String, Object> targetTCMap = new HashMap<String, Object>();
					targetTCMap.put("container", targeteSprint);
					if (maxTargetTeamContainer != null) {
						targetTCMap.put("id", maxTargetTeamContainer.getId());
					}
					targetTCMap.put("team", targetTeamDetailsMap);
					linkDataByAttribute.put("targetTC", targetTCMap);
					linkDataByAttribute.put("targetTeamContainerId", maxTargetTeamContainer.getId());
					linkDataByAttribute.put("type", link.getType());
					linkDataByAttribute.put("updatedBy", link.getUpdatedBy());
					linkDataByAttribute.put("updatedOn", link.getUpdatedOn());
					linkDataByAttribute.put("targetTFSItem", link.getTargetTFSItem());
					linkDataByAttribute.put("conversations", link.getConversations());
					linkDataByAttribute.put("createdOn", link.getCreatedOn());
					linkDataByAttribute.put("isTFS", link.getIsTFS());
					linkDataByAttribute.put("raisedOn", link.getRaisedOn());
					linkDataByAttribute.put("link", link);
					linkDataByAttribute.put("updatedBy", link.getUpdatedBy());
					linkDataByAttribute.put("updatedOn", link.getUpdatedOn());
					linkDataByAttribute.put("watcherList", link.getWatcherList());
					linkDataByAttribute.put("lineDirection", link.getLineDirection());
					linkDataByAttribute.put("lineDirectionSaveAs", link.getLineDirectionSaveAs());
					HashMap<String, Object> linkType = new HashMap<String, Object>();
					// Precedence for the type fields: a TFS link type with a matching name comes
					// first. Next is the Jira link type, used when the stored type is null. Last
					// is the configured table keyed by the stored type.
					if (PropertyValidator.isValid(tfsOrjiraLinksTypes.get("tfsLinksTypes"))) {
						linkType = getTfsLinkTypeName(link.getTfsLinkType(), tfsOrjiraLinksTypes.get("tfsLinksTypes"),
							linkTypes_SP_REP);
					}
					if (PropertyValidator.isValid(link.getTfsLinkType()) && PropertyValidator.isValid(linkType)) {
						linkDataByAttribute.put("type", linkType.get("value"));
						linkDataByAttribute.put("linkType", linkType);
						linkDataByAttribute.put("tfsLinkType", link.getTfsLinkType());
						linkDataByAttribute.put("isTfsDep", true);
					} else if (link.getType() == null && PropertyValidator.isValid(link.getLinkType())) {
						linkDataByAttribute.put("type", String.valueOf(link.getLinkType().getInward()));
						// An empty direction shows the link type's name instead of its inward
						// text.
						if (link.getDirection().equals("")) {
							linkDataByAttribute.put("type", String.valueOf(link.getLinkType().getName()));
						}
						linkDataByAttribute.put("isJiraDep", true);
						// The label follows direction: "IN" uses the inward text, "OUT" the
						// outward text, and anything else the type's name.
						if (link.getDirection().equals("IN")) {
							linkType.put("label", String.valueOf(link.getLinkType().getInward()));
							linkType.put("name", String.valueOf(link.getLinkType().getInward()));
							linkType.put("value", String.valueOf(link.getLinkType().getInward()));
							linkType.put("color", "#09c199");
						} else if (link.getDirection().equals("OUT")) {
							linkType.put("label", String.valueOf(link.getLinkType().getOutward()));
							linkType.put("name", String.valueOf(link.getLinkType().getOutward()));
							linkType.put("value", String.valueOf(link.getLinkType().getOutward()));
							linkType.put("color", "#09c199");
						} else {
							linkType.put("label", String.valueOf(link.getLinkType().getName()));
							linkType.put("name", String.valueOf(link.getLinkType().getName()));
							linkType.put("value", String.valueOf(link.getLinkType().getName()));
							linkType.put("color", "#09c199");
						}
						linkDataByAttribute.put("linkType", linkType);
					} else {
						linkDataByAttribute.put("type", link.getType());
						// An unknown or null type gives an empty link type map.
						linkDataByAttribute.put("linkType", getLinkType(link.getType(), linkTypes_SP_REP));
					}
					linkDataByAttribute.put("direction", link.getDirection());
					responce.put("linkDataByAttribute", linkDataByAttribute);
					responce.put("sourceTeamId", sourceTeam);
					responce.put("targetTeamId", targetTeam);
					responce.put("targetContainer", targetContainer);
					responce.put("sourceContainer", sourceContainer);
				}
			}
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return responce;
	}
}
