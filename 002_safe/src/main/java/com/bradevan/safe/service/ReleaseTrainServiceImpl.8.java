package com.bradevan.safe.service;
import com.bradevan.safe.alm.entity.ALMFilter;
import com.bradevan.safe.alm.jira.bo.JiraFilter;
import com.bradevan.safe.alm.tfs.TFSFilter;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BacklogSettings;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.CriteriaRule;
import com.bradevan.safe.persistence.entity.FilterCriteria;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.repository.BacklogItemRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.FilterCriteriaRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import com.bradevan.safe.vos.ResyncParamsVO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.bson.types.ObjectId;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;

@Component("ReleaseTrainService")
public class ReleaseTrainServiceImpl implements ReleaseTrainService {

	private static final Logger LOGGER = LoggerFactory.getLogger(ReleaseTrainServiceImpl.class);

	@Autowired
	private StatusRepository statusRepository;

	@Autowired
	private WorkSpaceRepository workSpaceRepository;

	@Autowired
	private MongoTemplate mongoTemplate;

	@Autowired
	private BacklogItemRepository backlogItemRepository;

	@Autowired
	private FilterCriteriaRepository filterCriteriaRepository;

	@Autowired
	private CustomRepositoryImpl<?> customRepositoryImpl;

	@Autowired
	private ItemRepository itemRepository;

	
	@Override
	public void savePiItemToBackLog(Item item, Map<String, Object> linkedARTs, Map<String, Object> unLinkedARTs) {

		try {
			String parentKendisId = null;
			String parentId = null;

			BacklogItem backlogItem = null;
			BacklogItem parentBacklogItem = null;
			List<String> ids = new ArrayList<String>();
			Map<String, Integer> backLogMapping = new HashMap<String, Integer>();
			Map<String, Boolean> skipBoards = new HashMap<>();
			List<BacklogItem> list = new ArrayList<BacklogItem>();
			String key = null;

			if (item.getFields() != null && item.getFields().containsKey("externalKey")) {
				key = (String) item.getFields().get("externalKey");
			}

			if (item.getKendisId() == null) {
				if (!PropertyValidator.isValid(key)) {
					key = item.getKendisKey();
				}
				if (!PropertyValidator.isValid(key)) {
					key = item.getJiraKey();
				}
			}

			if (Item.Type.UserStory.name().equals(item.getType())) {
				if (PropertyValidator.isValid(item.getParent())) {
					if (PropertyValidator.isValid(item.getParent().getKendisId())) {
						parentKendisId = item.getParent().getKendisId();
						parentId = item.getParent().getId();
					} else {
						Item prt = itemRepository.findItemFieldsById(item.getParent().getId());
						if (prt != null) {
							if (PropertyValidator.isValid(prt.getKendisId())) {
								parentKendisId = prt.getKendisId();
							}
							parentId = item.getParent().getId();
						}
					}

				}

				if (!PropertyValidator.isValid(parentKendisId)) {
					return;
				}
				ids.add(parentKendisId);
			}

			if (item.getKendisId() != null) {
				ids.add(item.getKendisId());
			}

			if (item.getKendisId() != null || (PropertyValidator.isValid(linkedARTs) && !linkedARTs.isEmpty()) || (PropertyValidator.isValid(unLinkedARTs)) && !unLinkedARTs.isEmpty()) {
				list = backlogItemRepository.findByAlmAccountIdIsNullAndIdIn(ids);

				for (int i = 0; i < list.size(); i++) {
					backLogMapping.put(list.get(i).getId(), i);
				}

				if (item.getKendisId() != null && backLogMapping.get(item.getKendisId()) != null) {
					backlogItem = (list.get(backLogMapping.get(item.getKendisId())));
				}

				if (parentKendisId != null && list.size() > 0) {
					parentBacklogItem = list.get(backLogMapping.get(parentKendisId));
				}

				backlogItem = this.convertPiToBacklogItem(key, backlogItem, item);
				
				boolean isNew = Boolean.TRUE.equals(backlogItem.getIsNew());
				boolean isKey = false;

				if (!PropertyValidator.isValid(key) || !backlogItem.getKendisKey().equals(key)) {
				    key = backlogItem.getKendisKey();
				    isKey = true;
				}
				
				
				if (isNew) {
					list.add(backlogItem);
					backLogMapping.put(backlogItem.getId(), list.size() - 1);
				}

				SessionBoard pi = null;
				if (PropertyValidator.isValid(item.getSessionBoards()) && PropertyValidator.isValid(item.getSessionBoards().get(0)) &&
						PropertyValidator.isValid(item.getSessionBoards().get(0).getSession())) {
					pi = item.getSessionBoards().get(0);
				}

				boolean isAnyLink = this.linkBacklogItemToArts(backlogItem, parentBacklogItem, item, pi, skipBoards, linkedARTs, "backlogLevel");
	            this.unsyncBacklogItem(backlogItem, linkedARTs, unLinkedARTs);
				
				Update val = new Update();
				
				
				if (isNew || isKey) {
					val.set("kendisId", backlogItem.getId());
					val.set("kendisKey", key);
					val.set("jiraKey", key);
				}
				
				if (isNew || isAnyLink || isKey) {
				    if (isNew || isAnyLink) {
				        val.set("fields", item.getFields());
				    }
					mongoTemplate.updateFirst(new Query(
							new Criteria().andOperator(Criteria.where("_id").is(item.getId()))), val, Item.class);

					if (UserContextUtil.getUserContext() != null) {
					    JSONObject data  = new JSONObject();
                        JSONObject pushJson = new JSONObject();
                        JSONObject metaMap  = new JSONObject();
                     
                        data.put("itemId", item.getId());
                        data.put("kendisKey", key);
                        data.put("kendisId", item.getKendisId());
                        data.put("jiraKey", key);
                        data.put("fields", item.getFields());
                        
                        if (parentId != null) {
                            data.put("parentId", parentId);
                        }
                        
                        
                        if (PropertyValidator.isValid(pi)) {
                            metaMap.put("boardId", pi.getId());
                        }
                        
                        metaMap.put("event", "NewKendisId");
                        
                        pushJson.put("type", item.getType());
						pushJson.put("push", "Self");
						pushJson.put("data", data);
						pushJson.put("metaMap", metaMap.toString());
						
						PushSender.sendMsg(UserContextUtil.getUserContext().getCurrentCompanyId(), pushJson.toString());
					}
				}
				
				try {
				    
				    if (parentBacklogItem == null && (isNew || isAnyLink)) {
				        List<Item> stories = itemRepository.findByParentAndJiraIdIsNullAndTfsIdIsNull(item);
				        for (Item us: stories) {
				        	us.setSuspendActivity(true);
				            String _key = null;
				        	if (us.getKendisId() == null) {
	                            if (us.getKendisKey() != null) {
	                               _key = us.getKendisKey();
	                            } else if (us.getJiraKey() != null) {
	                                _key = us.getJiraKey();
	                            }
				        	}
				        	
				        	if (us.getFields() == null) {
				        		us.setFields(new HashMap<>());
				        	}
				        	BacklogItem child = this.convertPiToBacklogItem(_key, null, us);
				        	
				        	boolean _isNew   = Boolean.TRUE.equals(child.getIsNew());
                            boolean _isKey   = false;
                            
                            if (!PropertyValidator.isValid(_key) || !child.getKendisKey().equals(_key)) {
                                _key = child.getKendisKey();
                                _isKey = true;
                            }
                            if (!Boolean.TRUE.equals(child.getIsNew()) && us.getKendisId() != null) {
                            	child.setId(us.getKendisId());
                            	child.setKendisKey(us.getKendisKey());
                            }
                            
                            if (_isKey || _isNew) {
                                us.setKendisId(child.getId());
                                us.setKendisKey(_key);
                                us.setJiraKey(_key);
                            }
				        	
				        	this.linkBacklogItemToArts(child, backlogItem, us, pi, skipBoards, linkedARTs, "nextLevel");
				        	list.add(child);
				        }
				        itemRepository.save(stories);
				    }
				} catch (Exception e ) {
				    LOGGER.error("DEV-10253 problem in converting pi stories backlog item child level");
	                LOGGER.error(StringUtils.getTraceString(e));
				}
				
				backlogItemRepository.save(list);
				if (parentBacklogItem != null && isNew) {
                    this.saveBacklogItemToPi(null, parentBacklogItem, null);
                } else {
                    this.saveBacklogItemToPi(null, backlogItem, skipBoards);
                }
			}
		} catch (Exception ex) {
			LOGGER.error("DEV-10253 " + "Backlog Item To Pi Board");
			LOGGER.error(StringUtils.getTraceString(ex));
		}
	}

	private BacklogItem convertPiToBacklogItem(String key, BacklogItem backlogItem, Item item) {
        if (backlogItem == null) {
            backlogItem = new BacklogItem(ObjectId.get().toString(), UserContextUtil.getUserContext().getLoggedInUser());
            if (item.getKendisId() == null) {
                backlogItem.setKendisKey(customRepositoryImpl.generateKey("K"));
                if (!PropertyValidator.isValid(key)) {
                }
                item.setKendisId(backlogItem.getId());
                item.setKendisKey(key);
                backlogItem.setIsNew(true);
            }
            backlogItem.setFields(new HashMap<>());
            backlogItem.setAlmFields(new HashMap<>());
            backlogItem.setArtRelationMap(new HashMap<>());
            backlogItem.setBoardRelations(new ArrayList<>());
        }

        if (!PropertyValidator.isValid(key)) {
        }

        backlogItem.setTitle(item.getTitle());
        backlogItem.setStatus(item.getStatus());
        backlogItem.setStoryPoints(
                item.getStoryPoints() == null ? (double) 0 : item.getStoryPoints().doubleValue());
        backlogItem.setDescription(item.getDescription());
        backlogItem.getFields().putAll(item.getFields());
        backlogItem.getFields().put("externalLink", item.getExternalReferenceURL());
        
        if (PropertyValidator.isValid(key)) {
            backlogItem.getFields().put("externalKey", key);
            item.getFields().put("externalKey",key);
        }

        SimpleDateFormat yyyy_MM_dd = new SimpleDateFormat("yyyy-MM-dd'T00:00:00.000Z'");
        yyyy_MM_dd.setTimeZone(TimeZone.getTimeZone("UTC"));

        if (item.getStartDate() != null) {
            backlogItem.getFields().put("StartDate", yyyy_MM_dd.format(item.getStartDate()));
        }
        if (item.getEndDate() != null) {
            backlogItem.getFields().put("EndDate", yyyy_MM_dd.format(item.getEndDate()));
        }

        if (item.getDueDate() != null) {
            backlogItem.getFields().put("DueDate", yyyy_MM_dd.format(item.getDueDate()));
        }

        backlogItem.getFields().remove("artRelationMap");
        backlogItem.getFields().remove("childRelationMap");
        backlogItem.getFields().remove("parentRelationMap");
        return backlogItem;
    }

    private boolean linkBacklogItemToArts(BacklogItem backlogItem, BacklogItem parentBacklogItem, Item item, SessionBoard pi, Map<String, Boolean> skipBoards, Map<String, Object> linkedARTs, String property)
            throws Exception {

        boolean isAnyLink   = false;
        Map<String, BaseItemLink> art = backlogItem.getArtRelationMap();
        ResyncParamsVO syncUtils = new ResyncParamsVO();
        syncUtils.backlogAlmIds = new HashMap<String, String>();
        BaseItemLink link = null;
        
        if (PropertyValidator.isValid(linkedARTs)) {

            Set<String> artIds = linkedARTs.keySet();
            for (String artId : artIds) {
                if (art.get(artId) == null) {
                    Map<String, Object> map = (Map<String, Object>) linkedARTs.get(artId);
                    if (map != null && map.containsKey(property)) {
                        if (parentBacklogItem == null) {
                            backlogItem.linkToRTE(artId, Integer.parseInt((String) map.get(property)));
                        } else {
                            backlogItem.linkToRTE(artId, Integer.parseInt((String) map.get(property)));
                        }
                        if (PropertyValidator.isValid(pi)) {
                            backlogItem.linkToBoard(artId, pi.getId(), pi.getSession().getId());
                        }
                        isAnyLink = true;
                    }
                } else if (parentBacklogItem != null) {
                    parentBacklogItem.getArtRelationMap().get(artId);
                    System.out.println("ss");
                }

                if (PropertyValidator.isValid(pi)) {
                    List<BaseItemLink> links = backlogItem.getTeamContainerRelations();
                    if (links != null) {
                        links.removeIf(o1 -> pi.getId().equals(o1.getSessionBoardId()));
                    }

                    if (PropertyValidator.isValid(item.getTeamContainers())) {
                        List<TeamContainer> tcs = item.getTeamContainers();
                        for (TeamContainer tc: tcs) {
                            if (tc != null && tc.getTeam() != null && tc.getContainer() != null) {
                                backlogItem.linkToTeamSprint(artId, pi.getId(), tc.getId(), tc.getTeam().getId(), tc.getContainer().getId());
                                if (Item.Type.UserStory.name().equals(item.getType())) {
                                    break;
                                }
                            }
                        }
                    }
                    skipBoards.put(pi.getId(), true);
                }


                if (parentBacklogItem != null) {
                    link = null;
                    if (backlogItem.getParentRelationMap() != null) {
                    	List<BaseItemLink> links = (List<BaseItemLink>) backlogItem.getParentRelationMap().remove(artId);
                    	if (PropertyValidator.isValid(links)) {
                    		link = links.get(0);
                    	}
                    }
                    
                    if (PropertyValidator.isValid(link)) {
                        String pid = String.valueOf(link.getBacklogItemId());
                        syncUtils.releaseTrainId = artId;
                        syncUtils.backlogParentId = new HashMap<String, Map<String, String>>();
                        syncUtils.backlogParentId.put(artId, new HashMap<String, String>());
                        // remove the old parent relation
                        syncUtils.backlogOldParent = new HashMap<String, Map<String, String>>();
                        syncUtils.backlogOldParent.put(artId, new HashMap<String, String>());
                        syncUtils.backlogOldParent.get(artId).put(backlogItem.getId(), pid);
                        syncUtils.backlogAlmIds.put(backlogItem.getId(), backlogItem.getId());
                        syncUtils.backlogAlmIds.put(pid, pid);
                        customRepositoryImpl.removePartialParentChildInBacklog(syncUtils);
                    }

                    parentBacklogItem.linkToChild(artId, backlogItem.getId());
                    parentBacklogItem.getArtRelationMap().get(art);
                    backlogItem.linkToParent(artId, parentBacklogItem.getId());
                    isAnyLink = true;
                }
            }
        }

        if (parentBacklogItem != null && parentBacklogItem.getBoardRelations() != null) {
            backlogItem.getBoardRelations().addAll(parentBacklogItem.getBoardRelations());
        }

        item.getFields().putAll(backlogItem.fields(parentBacklogItem));
        return isAnyLink;
    }
	
	
	@Override
	public Map<String, Object> saveFilterCriteria(FilterCriteria filterCriteria) {
		Map<String, Object> result = new HashMap<>();
		FilterCriteria savedFilterCriteria = filterCriteriaRepository.save(filterCriteria);
		result.put("filteredCriteria", savedFilterCriteria);
		return result;
	}

	@Override
	public List<FilterCriteria> getAllFilterCriteria(String releaseTrainId) {
		final String userId = UserContextUtil.getUserContext().getLoggedInUser().getId();
		final ArrayList<String> list = new ArrayList<String>();
		list.add(userId);
		list.add(null);
		final List<FilterCriteria> filterCriterias = new ArrayList<FilterCriteria>(filterCriteriaRepository.findByReleaseTrainIdAndUserIdIn(releaseTrainId, list));

		for (FilterCriteria fc : filterCriterias) {
			if (fc.getId() != null && fc.getId().startsWith("alm-jira-")) {
				fc.setFilterSource("jira");
			} else if (fc.getId() != null && fc.getId().startsWith("alm-tfs-")) {
				fc.setFilterSource("tfs");
			}
		}

		// Derive ALM filters (TFS & JIRA) configured on the workspace
		// and add them as FilterCriteria.
		try {
			Set<String> existingIds = new HashSet<>();
			for (FilterCriteria fc : filterCriterias) {
				if (fc.getId() != null)
					existingIds.add(fc.getId());
			}

			WorkSpace workspace = workSpaceRepository.findOne(releaseTrainId);
			if (workspace != null && workspace.getAlmFilters() != null) {
				for (ALMFilter almFilter : workspace.getAlmFilters()) {
					FilterCriteria syntheticFilter = buildSyntheticAlmFilter(almFilter, releaseTrainId);
					if (syntheticFilter != null && !existingIds.contains(syntheticFilter.getId())) {
						filterCriterias.add(syntheticFilter);
					}
				}
			}
		} catch (Exception e) {
			LOGGER.error("Error generating ALM filter criteria: " + StringUtils.getTraceString(e));
		}

		return filterCriterias;
	}

	/**
	 * Converts an ALMFilter (configured at the workspace level) into a
	 * FilterCriteria object.
	 */
	private FilterCriteria buildSyntheticAlmFilter(ALMFilter almFilter, String releaseTrainId) {
		FilterCriteria syntheticFilter = new FilterCriteria();
		syntheticFilter.setReleaseTrainId(releaseTrainId);

		com.bradevan.safe.persistence.entity.Criteria criteria = new com.bradevan.safe.persistence.entity.Criteria();
		criteria.setCondition("AND");
		List<CriteriaRule> rules = new ArrayList<>();
		CriteriaRule rule = new CriteriaRule();

		// Determine ALM type from the account
		String almType = null;
		if (almFilter.getAlmAccount() != null && PropertyValidator.isValid(almFilter.getAlmAccount().getType())) {
			almType = almFilter.getAlmAccount().getType().toLowerCase();
		}

		if ("tfs".equals(almType) && almFilter.getTfsFilter() != null) {
			TFSFilter tf = almFilter.getTfsFilter();
			syntheticFilter.setName(tf.getName());
			syntheticFilter.setFilterSource("tfs");
			syntheticFilter.setId("alm-tfs-" + tf.getTfsId());
			rule.setKey("filterIds");
			rule.setOperator("EQUALS");
			rule.setValue(new Object[] { tf.getTfsId() });
		} else if (almFilter.getJiraFilter() != null && almFilter.getJiraFilter().getId() != null) {
			JiraFilter jf = almFilter.getJiraFilter();
			syntheticFilter.setName(jf.getName());
			syntheticFilter.setFilterSource("jira");
			syntheticFilter.setId("alm-jira-" + jf.getId());
			rule.setKey("filterIds");
			rule.setOperator("EQUALS");
			rule.setValue(new Object[] { jf.getId() });
		} else if (almFilter.getTfsFilter() != null && almFilter.getTfsFilter().getTfsId() != null) {
			// Fallback: treat as TFS
			TFSFilter tf = almFilter.getTfsFilter();
			syntheticFilter.setName(tf.getName());
			syntheticFilter.setFilterSource("tfs");
			syntheticFilter.setId("alm-tfs-" + tf.getTfsId());
			rule.setKey("filterIds");
			rule.setOperator("EQUALS");
			rule.setValue(new Object[] { tf.getTfsId() });
		} else {
			return null; // Nothing usable
		}

		if (almFilter.getBacklogLevel() != null) {
			syntheticFilter.setLevel(almFilter.getBacklogLevel());
		}

		rules.add(rule);
		criteria.setRules(rules);
		syntheticFilter.setCriteria(criteria);

		return syntheticFilter;
	}

	@Override
	public Map<String, Object> getAllStatuses(String almAccountId) {

		Map<String, Object> result = new HashMap<String, Object>();

		List<Status> allStatuses = statusRepository.findByAlmId(almAccountId);

		result.put("statuses", allStatuses);

		return result;
	}

	@Override
	public Map<String, Object> deleteCriteria(HashMap<String, Object> requestBody) {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			String filterId = (String) requestBody.get("filterId");
			String workSpaceId = (String) requestBody.get("workSpaceId");
			if (PropertyValidator.isValid(filterId)) {
				filterCriteriaRepository.delete(filterId);
				result.put("success", true);
			}

			if (PropertyValidator.isValid(workSpaceId)) {
				WorkSpace workSpace = workSpaceRepository.findOne(workSpaceId);
				if (PropertyValidator.isValid(workSpace) && PropertyValidator.isValid(workSpace.getBacklogSettingsMap())) {
					Map<String, BacklogSettings> backlogSettingsMap = workSpace.getBacklogSettingsMap();
					for (BacklogSettings backlogSettings : backlogSettingsMap.values()) {
						if (PropertyValidator.isValid(backlogSettings.getDefaultFilterId())
								&& filterId.equals(backlogSettings.getDefaultFilterId())) {
							backlogSettings.setDefaultFilterId(null);
						}
					}
					workSpaceRepository.save(workSpace);
				}
			}

		} catch (Exception ex) {
			result.put("success", false);
		}
		return result;
	}

	@Override
	public Map<String, Object> getJiraStatuses(List<String> statuses) {
		Map<String, Object> result = null;
		return result;
	}

	/**
	 * Get all the work spaces allowed to a particular solution
	 */
	@Override
	public ArrayList<WorkSpace> getWorkSpacesForSolutionBoard(Map<String, Object> params) {
		try {
			Map<String, Object> result = getAllReleaseTrains(params);
			ArrayList<WorkSpace> allowedWorkspaces = (ArrayList<WorkSpace>) result.get("releaseTrains");
			ArrayList<WorkSpace> selectedAllowedWorkspaces = new ArrayList<WorkSpace>();
			for (WorkSpace workSpace : allowedWorkspaces) {
				selectedAllowedWorkspaces.add(workSpace);
			}

			return selectedAllowedWorkspaces;
		} catch (Exception e) {
			LOGGER.error("Error occurred while fetching work Spaces for solution board -> ", e);
		}

		return null;
	}


	@Override
	public Map<String, Object> getAllReleaseTrainsWithSameHierarchy(Map<String, Object> params) {
		Map<String, Object> result = new HashMap<String, Object>();

		return result;
	}

}
