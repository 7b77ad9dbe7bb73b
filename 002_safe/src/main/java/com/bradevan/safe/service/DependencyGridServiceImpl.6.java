package com.bradevan.safe.service;
import com.bradevan.safe.alm.jira.bo.JiraIssueFields;
import com.bradevan.safe.dto.DependencyExplorerRequestDTO;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemJiraFieldMap;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.utils.PropertyValidator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.springframework.stereotype.Component;

@Component("DependencyGridService")
public class DependencyGridServiceImpl implements DependencyGridService {

	/**
	 * Title lookups keyed by "sessions", "teams", "sprints", "solutionBoards" and "batches", each
	 * a map from id to display title.
	 */
	private Map<String, Object> metadataCache = new ConcurrentHashMap<>();

	/**
	 * Assigns additional metadata to the BacklogItem DTO like "Kendis Boards",
	 * "Solution Boards", "Teams", "Batches", "Sprints"
	 * 
	 * @param backlogItem The BacklogItem to extract metadata from
	 * @param dto         The DTO map to add metadata to
	 */
	private void assignAdditionalMetadataToBacklogItemDto(BacklogItem backlogItem, Map<String, Object> dto) {
		if (backlogItem == null || dto == null) {
			return;
		}

		// Get cached metadata maps
		Map<String, String> sessionsMap = (Map<String, String>) metadataCache.getOrDefault("sessions", new HashMap<>());
		// A cache entry that is not present yields an empty map, so every lookup misses and no
		// label is added. The casts are unchecked; a cached value that is not a Map throws
		// ClassCastException here.
		Map<String, String> teamsMap = (Map<String, String>) metadataCache.getOrDefault("teams", new HashMap<>());
		Map<String, String> sprintsMap = (Map<String, String>) metadataCache.getOrDefault("sprints", new HashMap<>());
		Map<String, String> solutionMap = (Map<String, String>) metadataCache.getOrDefault("solutionBoards", new HashMap<>());
		Map<String, String> batchesMap = (Map<String, String>) metadataCache.getOrDefault("batches", new HashMap<>());

		// Process Board Relations (Session Boards / Kendis Boards)
		if (PropertyValidator.isValid(backlogItem.getBoardRelations())) {
			if (!backlogItem.getBoardRelations().isEmpty()) {
				// A LinkedHashSet drops repeated titles and keeps the first-seen order, so links
				// resolving to "A", "B", "A" give "A, B".
				Set<String> sessionNames = new LinkedHashSet<>();
				for (BaseItemLink boardLink : backlogItem.getBoardRelations()) {
					if (PropertyValidator.isValid(boardLink.getSessionId())) {
						String sessionTitle = sessionsMap.get(boardLink.getSessionId());
						if (PropertyValidator.isValid(sessionTitle)) {
							sessionNames.add(sessionTitle);
						}
					}
				}
				// The key is set only when at least one title resolved, so consumers see no key
				// rather than an empty string.
				if (!sessionNames.isEmpty()) {
					dto.put("kendisBoards", String.join(", ", sessionNames));
				}
			}
		}

		// Process Solution Relations (Solution Boards)
		if (PropertyValidator.isValid(backlogItem.getSolutionRelations())) {
			if (!backlogItem.getSolutionRelations().isEmpty()) {
				Set<String> solutionNames = new LinkedHashSet<>();
				for (BaseItemLink boardLink : backlogItem.getSolutionRelations()) {
					if (PropertyValidator.isValid(boardLink.getSolutionId())) {
						String solutionTitle = solutionMap.get(boardLink.getSolutionId());
						if (PropertyValidator.isValid(solutionTitle)) {
							solutionNames.add(solutionTitle);
						}
					}
				}
				if (!solutionNames.isEmpty()) {
					dto.put("solutionBoards", String.join(", ", solutionNames));
				}
			}
		}

		// Process Batch Relations (Batches)
		if (PropertyValidator.isValid(backlogItem.getBatchRelations())) {
			if (!backlogItem.getBatchRelations().isEmpty()) {
				Set<String> batchNames = new LinkedHashSet<>();
				for (BaseItemLink boardLink : backlogItem.getBatchRelations()) {
					// Batch titles are looked up by the link's base item id.
					if (PropertyValidator.isValid(boardLink.getBaseItemId())) {
						String batchTitle = batchesMap.get(boardLink.getBaseItemId());
						if (PropertyValidator.isValid(batchTitle)) {
							batchNames.add(batchTitle);
						}
					}
				}
				if (!batchNames.isEmpty()) {
					dto.put("batches", String.join(", ", batchNames));
				}
			}
		}

		// Process Team Container Relations (Teams and Sprints)
		if (PropertyValidator.isValid(backlogItem.getTeamContainerRelations())) {
			if (!backlogItem.getTeamContainerRelations().isEmpty()) {
				Set<String> teamNames = new LinkedHashSet<>();
				Set<String> sprintNames = new LinkedHashSet<>();

				// One link can add both a team and a sprint, and each is resolved on its own, so a
				// sprint can be listed without its team.
				for (BaseItemLink teamContainerLink : backlogItem.getTeamContainerRelations()) {
					// Get team name
					if (PropertyValidator.isValid(teamContainerLink.getTeamId())) {
						String teamTitle = teamsMap.get(teamContainerLink.getTeamId());
						if (PropertyValidator.isValid(teamTitle)) {
							teamNames.add(teamTitle);
						}
					}

					// Get sprint name
					if (PropertyValidator.isValid(teamContainerLink.getSprintId())) {
						String sprintTitle = sprintsMap.get(teamContainerLink.getSprintId());
						if (PropertyValidator.isValid(sprintTitle)) {
							sprintNames.add(sprintTitle);
						}
					}
				}

				if (!teamNames.isEmpty()) {
					dto.put("teams", String.join(", ", teamNames));
				}
				if (!sprintNames.isEmpty()) {
					dto.put("sprintsKendis", String.join(", ", sprintNames));
				}
			}
		}
	}

	/**
	 * Converts a list of Items, together with their inward and outward dependencies,
	 * to a list of maps for display in the DataTable.
	 * 
	 * @param items                      List of Item objects to convert
	 * @param itemNamesMap               Items keyed by their TFS or Jira id and board id
	 * @param tfsLinkTypeMap             Display names of TFS link types
	 * @param mapSessionBoardsToSessions Session names keyed by session board id
	 * @param request                    Request holding the target filters, may be null
	 * @return List of maps with string keys and values for table display
	 */	
	private List<Map<String, Object>> convertItemsToDto(List<Item> items, Map<String, Item> itemNamesMap, Map<String, String> tfsLinkTypeMap,Map<String, String> mapSessionBoardsToSessions,
															DependencyExplorerRequestDTO request) {
		List<Map<String, Object>> dtoList = new ArrayList<>();
		
		// Check if any target filters are active
		boolean isTargetFilterApplied = false;
		if(request != null) {
			isTargetFilterApplied = hasActiveTargetFilters(request.getTargetFilters());
		}
		
		// With target filters active, an item appears only if it keeps at least one dependency, so
		// the output can be shorter than items. Otherwise there is one map per item, in input
		// order.
		for (Item item : items) {
			Map<String, Object> dto = new HashMap<>();
			
			// Basic fields
			dto.put("title", item.getTitle());
			dto.put("status", item.getStatus() != null ? item.getStatus().getTitle() : "-");
			dto.put("statusCategory", item.getStatus() != null && item.getStatus().getCategory() != null ? item.getStatus().getCategory() : "Misc");
			
			dto.put("type", item.getType());
			
			dto.put("item_ObjectId", item.getId());
			// Set URL - prefer Jira URL, fall back to TFS URL
			if (PropertyValidator.isValid(item.getJiraURL())) {
				dto.put("url", item.getJiraURL());
			} else {
				dto.put("url", item.getTfsURL());
			}
			
			String sessionBoardId = "";
			// Only the first session board is used. sessionBoardId is set even when no session
			// name is mapped for it.
			if(PropertyValidator.isValid(item.getSessionBoards()) && PropertyValidator.isValid(item.getSessionBoards().get(0))) {
				if(mapSessionBoardsToSessions.get(item.getSessionBoards().get(0).getId()) != null) {
					dto.put("programBoardName", mapSessionBoardsToSessions.get(item.getSessionBoards().get(0).getId()));
				}
				sessionBoardId = item.getSessionBoards().get(0).getId();
				dto.put("sessionBoardId",  sessionBoardId);
			}
			
			if(PropertyValidator.isValid(item.getSolutionBoard())) {
				dto.put("solutionBoardId",  item.getSolutionBoard().getId());
			}
			
			// Find PHOENIX team container
			TeamContainer phoenixTC = findPhoenixTeamContainer(item.getTeamContainers());
			
			// Set team and sprint from PHOENIX team container
			if (phoenixTC != null) {
				if (phoenixTC.getTeam() != null) {
					dto.put("team", phoenixTC.getTeam().getTitle());
				}
				if (phoenixTC.getContainer() != null) {					
					dto.put("sprint", phoenixTC.getContainer().getTitle());
				}
			}
			
			// Process dependencies
			List<Map<String, Object>> inwardDependencies = new ArrayList<>();
			List<Map<String, Object>> outwardDependencies = new ArrayList<>();
			
			if (PropertyValidator.isValid(item.getJiraDependencies())) {
				for (ItemJiraDependency dep : item.getJiraDependencies()) {
					if (!PropertyValidator.isValid(dep)) {
						continue;
					}
					Map<String, Object> depInfo = new HashMap<>();
					
					if(PropertyValidator.isValid(dep.getWfStatus())) {
						depInfo.put("status", dep.getWfStatus().getTitle());
					} else {
						// A dependency without a workflow status is shown as "To Do".
						depInfo.put("status", "To Do");
					}
					
					depInfo.put("summary", dep.getDescription());
					depInfo.put("description", dep.getRichDescription());
					
					if(PropertyValidator.isValid(dep.getResponsible())) {
						depInfo.put("responsible", dep.getResponsible().getFullName());
					} else {
						depInfo.put("responsible", "-");
					}
					
					if(PropertyValidator.isValid(dep.getDueDate())) {
						depInfo.put("dueDate", dep.getDueDate());
					} else {
						// dueDate is always present, as null when not set, so the key exists in
						// every dependency map.
						depInfo.put("dueDate", null);
					}
					
					Item boardItem = null;
					String boardId = "";
					if(PropertyValidator.isValid(dep.getSessionBoardId())) {
						boardId = dep.getSessionBoardId();
					} else if(PropertyValidator.isValid(dep.getSolutionId())) {
						boardId = dep.getSolutionId();
					}
					
					if(PropertyValidator.isValid(dep.getTargetTFSItem())) {
						// Targets are found by id plus "_" plus board id, for example "123_sb1".
						// The board id is the session board when present, else the solution id,
						// else empty, giving "123_".
						boardItem = itemNamesMap.get(dep.getTargetTFSItem().getTfsId() + "_" + boardId);
						// Falls back to the raw TFS link type when no display name is mapped.
						if(tfsLinkTypeMap.get(dep.getTfsLinkType()) != null) {
							depInfo.put("linkType", tfsLinkTypeMap.get(dep.getTfsLinkType()));
						} else {
							depInfo.put("linkType", dep.getTfsLinkType());
						}
						if(!PropertyValidator.isValid(boardItem)) {
							// Skip if target filters are applied but item not found
							if (isTargetFilterApplied) {
								// With target filters, a dependency whose target is not in
								// itemNamesMap is dropped. Without filters, a stub item is built
								// so the row still shows an id and link.
								continue;
							}
							
							// Create minimal item for display when not found in filtered list and no filters applied
							boardItem = new Item();
							boardItem.setTfsId(dep.getTargetTFSItem().getTfsId());
							boardItem.setTfsURL(dep.getTargetTFSItem().getUrl());
						} 	
					} else if(PropertyValidator.isValid(dep.getTargetJiraIssue())) {
						boardItem = itemNamesMap.get(dep.getTargetJiraIssue().getJiraId() + "_" + boardId);
						if(!PropertyValidator.isValid(boardItem)) {
							// Skip if target filters are applied but item not found
							if (isTargetFilterApplied) {
								continue;
							}
							
							// Create minimal item for display when not found in filtered list and no filters applied
							boardItem = new Item();
							boardItem.setJiraKey(dep.getTargetJiraIssue().getKey());
							JiraIssueFields fields = dep.getTargetJiraIssue().getFields();
							
							// Build full Jira URL
							String jiraSelf = dep.getTargetJiraIssue().getSelf();
							boardItem.setJiraURL(buildJiraBrowseUrlFromSelf(jiraSelf, dep.getTargetJiraIssue().getKey()));
							boardItem.setTitle(fields.getSummary());
						} 
						
						// Only "IN", in any case, picks the inward label. Any other direction,
						// including null, picks the outward one.
						if("IN".equalsIgnoreCase(dep.getDirection())) {
							depInfo.put("linkType", dep.getLinkType().getInward());
						} else {
							depInfo.put("linkType", dep.getLinkType().getOutward());
						}					
					}
					
					// Only display board item information if it exists
					if(PropertyValidator.isValid(boardItem)) {
						// Display name
						depInfo.put("itemName", boardItem.getTitle());
						
						// itemId is the TFS id, or the Jira key when there is none
						depInfo.put("itemId", boardItem.getTfsId() != null ? boardItem.getTfsId() : boardItem.getJiraKey());
						depInfo.put("item_ObjectId", boardItem.getId());
						// Set URL - prefer Jira URL, fall back to TFS URL
						if (PropertyValidator.isValid(boardItem.getJiraURL())) {
							depInfo.put("itemUrl", boardItem.getJiraURL());
						} else {
							depInfo.put("itemUrl", boardItem.getTfsURL());
						}
						
						if(PropertyValidator.isValid(boardItem.getSessionBoards()) && PropertyValidator.isValid(boardItem.getSessionBoards().get(0))) {
							depInfo.put("sessionBoardId", boardItem.getSessionBoards().get(0).getId());
						}
						if(PropertyValidator.isValid(boardItem.getSolutionBoard())) {
							depInfo.put("solutionId", boardItem.getSolutionBoard().getId());
						}
						
						// TFS item type
						depInfo.put("tfsItemType", boardItem.getTfsItemType() != null ? boardItem.getTfsItemType() : "-");					
						
						// Jira field keys are written after itemName, status, linkType and the
						// other fixed keys, so a field with the same name overwrites them.
						// objectId and depId are set later and always survive.
						if(PropertyValidator.isValid(boardItem.getJiraFieldByKey())) {
							Map<String, Object> jiraFields = boardItem.getJiraFieldByKey();
							
							// Process JIRA fields - store all valid keys with values
							for (Map.Entry<String, Object> entry : jiraFields.entrySet()) {
								String key = entry.getKey();
								Object value = entry.getValue();
								
								// Only add if key and value are valid
								if (PropertyValidator.isValid(key) && PropertyValidator.isValid(value)) {
									Object extractedValue = extractJiraFieldValue(value);
									// Values that extract to null are skipped, leaving the key
									// absent.
									if (extractedValue != null) {
										depInfo.put(key, extractedValue);
									}
								}
							}
						}
					} else {
						// Skip this dependency when target filters are applied and no board item was found
						if (isTargetFilterApplied) {
							// Reached when the dependency has neither a TFS nor a Jira target.
							// Such rows are kept without item details only when no target filter
							// is active.
							continue;
						}
					}
					// Dependency identifiers
					depInfo.put("objectId", dep.getId());
					// "DEP-" stands in when the dependency has no Kendis key.
					depInfo.put("depId", dep.getKendisKey() != null ? dep.getKendisKey() : "DEP-");
					
					if(dep.getIsTFS() != null && dep.getIsTFS()) {
						// TFS dependencies are sorted by link type: a type containing "-Forward"
						// goes outward, anything else, including a missing type, goes inward.
						// Other dependencies go outward only for direction "OUT", in any case.
						if(PropertyValidator.isValid(dep.getTfsLinkType()) && dep.getTfsLinkType().contains("-Forward")) {
							outwardDependencies.add(depInfo);
						} else {
							inwardDependencies.add(depInfo);
						}
						
					} else if("OUT".equalsIgnoreCase(dep.getDirection())) {
						outwardDependencies.add(depInfo);
					} else {
						inwardDependencies.add(depInfo);
					}
				}
			}
			
			// Skip the item entirely if target filters are applied but no dependencies match
			if (isTargetFilterApplied && inwardDependencies.isEmpty() && outwardDependencies.isEmpty()) {
				// Under target filters, an item whose dependencies were all dropped is excluded
				// rather than shown with empty lists.
				continue;
			}

			// Both lists are always set, possibly empty, for every item that reaches this point.
			dto.put("inwardDependencies", inwardDependencies);
			dto.put("outwardDependencies", outwardDependencies);

			// The displayed id prefers the TFS id, then the Jira key, then the Kendis key, and
			// falls back to "-".
			String id = (item.getTfsId() != null ? item.getTfsId() : 
					(item.getJiraKey() != null ? item.getJiraKey() : 
						 (item.getKendisKey() != null ? item.getKendisKey() : "-")));
			dto.put("item_id", id);
			dto.put("project", item.getTfsProject() != null ? item.getTfsProject() : 
					(item.getJiraProjectKey() != null ? item.getJiraProjectKey() : "-"));
			dto.put("areaPath", item.getTfsAreaPath() != null ? item.getTfsAreaPath() : "-");
			dto.put("iterationPath", item.getTfsIterationPath() != null ? item.getTfsIterationPath() : "-");
			dto.put("tfsItemType", item.getTfsItemType() != null ? item.getTfsItemType() : "-");
	
			// TFS fields are written after the fixed keys, and Jira fields after these, so on a
			// shared key the Jira value wins over both.
			if(PropertyValidator.isValid(item.getTfsFieldMap())) {
				for (ItemJiraFieldMap fieldMap : item.getTfsFieldMap()) {
					String key = fieldMap.getKey();
					String value = fieldMap.getValue();
					
					// Only add if key and value are valid
					if (PropertyValidator.isValid(key) && PropertyValidator.isValid(value)) {
						// Store TFS field keys directly
						dto.put(key , value);
					}
				}
			}
			if(PropertyValidator.isValid(item.getJiraFieldByKey())) {
				Map<String, Object> jiraFields = item.getJiraFieldByKey();
				
				// Process JIRA fields - store all valid keys with values
				for (Map.Entry<String, Object> entry : jiraFields.entrySet()) {
					String key = entry.getKey();
					Object value = entry.getValue();
					
					// Only add if key and value are valid
					if (PropertyValidator.isValid(key) && PropertyValidator.isValid(value)) {
						Object extractedValue = extractJiraFieldValue(value);
						if (extractedValue != null) {
							dto.put(key, extractedValue);
						}
					}
				}
			}
			
			dtoList.add(dto);
		}
		return dtoList;
	}	
}
