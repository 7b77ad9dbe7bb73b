package com.bradevan.safe.service;
import com.mongodb.AggregationOptions;
import com.mongodb.BasicDBObject;
import com.mongodb.Cursor;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.bradevan.safe.enums.EnumBaseItemTypes;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.ItemType;
import com.bradevan.safe.persistence.entity.ItemTypeScheme;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.entity.WorkSpaceType;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.BaseItemLinkRepository;
import com.bradevan.safe.persistence.repository.BaseItemRepository;
import com.bradevan.safe.persistence.repository.ItemTypeRepository;
import com.bradevan.safe.persistence.repository.ItemTypeSchemeRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceTypeRepository;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service
public class ObjectiveServiceImpl implements ObjectiveService {
	@Autowired
	private ItemTypeRepository itemTypeRepository;

	@Autowired
	private BaseItemRepository baseItemRepository;
	@Autowired
	private BaseItemLinkRepository baseItemLinkRepository;
	@Autowired
	private SessionRepository sessionRepository;

	@Autowired
	private ItemTypeSchemeRepository itemTypeSchemeRepository;

	@Autowired
	private StatusRepository statusRepository;

	@Autowired
	private MongoTemplate mongoTemplate;

	@Autowired
	private WorkSpaceTypeRepository workSpaceTypeRepository;

	@Override
	public HashMap<String, Object> loadObjectiveRelationDetails(String objId) {
		HashMap<String, Object> response = new HashMap<String, Object>();
		BaseItem objective = baseItemRepository.findOne(objId);
		if (PropertyValidator.isValid(objective)) {
			List<ObjectId> workspaceIds = new ArrayList<>();
			List<String> linkedObjParentIds = new ArrayList<>();
			List<String> linkedSessionIds = new ArrayList<>();

			for (BaseItemLink link : objective.getBaseItemLinks()) {
				if (PropertyValidator.isValid(link)) {
					if (EnumKendis.ART_LINK_OBJECTIVE.getCode().equals(link.getLinkType())
							&& link.isArchive() == false && !"-1".equals(link.getSessionId())) {
						workspaceIds.add(new ObjectId(link.getSessionId()));
					} else if (EnumKendis.CHILD_OKR.getCode().equals(link.getLinkType())
							&& link.isArchive() == false && PropertyValidator.isValid(link.getBaseItemId())) {
						linkedObjParentIds.add(link.getBaseItemId());
					} else if (EnumKendis.LINKED_SESSION.getCode().equals(link.getLinkType())
							&& link.isArchive() == false && PropertyValidator.isValid(link.getSessionId())) {
						linkedSessionIds.add(link.getSessionId());
					}
				}
			}

			if (PropertyValidator.isValid(workspaceIds)) {
				DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(WorkSpace.class));
				AggregationOptions aggregationOptions = AggregationOptions.builder().allowDiskUse(true).build();
				SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication()
						.getPrincipal();
				String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));

				List<DBObject> pipeline = new ArrayList<>();
				pipeline.add(new BasicDBObject("$match", new BasicDBObject("_id", new BasicDBObject("$in", workspaceIds)).append("tenant", tenant)));
				pipeline.add(new BasicDBObject("$group", new BasicDBObject("_id", new BasicDBObject("$toString", "$type.$id")).append("data", new BasicDBObject("$push", "$$ROOT"))));
				Map<String, List<WorkSpace>> workSpaceMap = new HashMap<String, List<WorkSpace>>();
				Cursor dbCursor = collection.aggregate(pipeline, aggregationOptions);
				while (dbCursor.hasNext()) {
					DBObject dbObject = (DBObject) dbCursor.next();
					String workSpaceTypeId = (String) dbObject.get("_id");
					if (PropertyValidator.isValid(workSpaceTypeId)) {
						WorkSpaceType type = workSpaceTypeRepository.findById(workSpaceTypeId);
						if (PropertyValidator.isValid(type)) {
							List<DBObject> data = (List<DBObject>) dbObject.get("data");
							List<WorkSpace> workSpaces = new ArrayList<WorkSpace>();
							for (DBObject document : data) {
								WorkSpace workSpace = (WorkSpace) mongoTemplate.getConverter().read(WorkSpace.class,
										document);
								workSpaces.add(workSpace);
							}
							workSpaceMap.put(type.getTitle(), workSpaces);
						}

					}
				}

				Map<String, List<BaseItem>> linkedBatchesMap = new HashMap<>();
				List<BaseItem> linkedBatches = new ArrayList<>();

				collection = mongoTemplate.getCollection(KendisUtils.dbName(BaseItem.class));
				List<DBObject> batchPipeline = new ArrayList<>();
				batchPipeline.add(new BasicDBObject("$match",
						new BasicDBObject("_id", new BasicDBObject("$in", workspaceIds)).append("tenant", tenant)));
				dbCursor = collection.aggregate(batchPipeline, aggregationOptions);
				while (dbCursor.hasNext()) {
					DBObject dbObject = (DBObject) dbCursor.next();
					String baseItemType = (String) dbObject.get("type");
					if (PropertyValidator.isValid(baseItemType)
							&& (EnumBaseItemTypes.BATCH_GROUP.getName().equals(baseItemType)
									|| EnumBaseItemTypes.BATCH.getName().equals(baseItemType))) {
						BaseItem linkedBatch = (BaseItem) mongoTemplate.getConverter().read(BaseItem.class, dbObject);
						linkedBatches.add(linkedBatch);
						linkedBatchesMap.put("Batches", linkedBatches);
					}

				}
				response.put("linkedWorkSpaces", workSpaceMap);
				response.put("linkedBatches", linkedBatchesMap);
			}

			if (PropertyValidator.isValid(linkedObjParentIds)) {
				List<Map<String, BaseItem>> linkedOKRs = fetchLinkedOkrs(linkedObjParentIds);
				response.put("linkedOkrs", linkedOKRs);
			}

			if (PropertyValidator.isValid(linkedSessionIds)) {
				List<Session> linkedPIs = this.sessionRepository.findSessionsByIdIn(linkedSessionIds);
				response.put("linkedPIs", linkedPIs);
			}

		}

		return response;

	}

	private List<Map<String, BaseItem>> fetchLinkedOkrs(List<String> linkedObjParentIds) {
		List<BaseItem> keyResults = new ArrayList<>();
		List<BaseItem> parentObjs = new ArrayList<>();
		List<String> objIds = new ArrayList<>();
		Map<String, String> parentIdsByKrMap = new HashMap<>();
		keyResults = baseItemRepository.findByIdIn(linkedObjParentIds);
		for (BaseItem kr : keyResults) {
			if (PropertyValidator.isValid(kr.getBaseItemLinks())) {
				kr.getBaseItemLinks().forEach(link -> {
					if (link.isArchive() == false && EnumKendis.PARENT_OBJECTIVE.getCode().equals(link.getLinkType())
							&& PropertyValidator.isValid(link.getBaseItemId())) {
						objIds.add(link.getBaseItemId());
						parentIdsByKrMap.put(kr.getId(), link.getBaseItemId());
					}
				});
			}
		}

		parentObjs = baseItemRepository.findByIdIn(objIds);
		Map<String, BaseItem> objMapById = new HashMap<>();
		for (BaseItem obj : parentObjs) {
			objMapById.put(obj.getId(), obj);
		}

		List<Map<String, BaseItem>> linkedOKRs = new ArrayList<>();
		for (BaseItem kr : keyResults) {
			Map<String, BaseItem> okr = new HashMap<>();
			okr.put("child", kr);
			BaseItem parent = objMapById.get(parentIdsByKrMap.get(kr.getId()));
			okr.put("parent", parent);
			linkedOKRs.add(okr);
		}

		return linkedOKRs;
	}

	@Override
	public HashMap<String, Object> getLinkedOkrs(String objId) {
		HashMap<String, Object> response = new HashMap<String, Object>();
		BaseItem objective = baseItemRepository.findOne(objId);
		if (PropertyValidator.isValid(objective)) {
			List<ObjectId> workspaceIds = new ArrayList<>();
			List<String> linkedObjParentIds = new ArrayList<>();

			for (BaseItemLink link : objective.getBaseItemLinks()) {
				if (PropertyValidator.isValid(link)) {
					if (EnumKendis.ART_LINK_OBJECTIVE.getCode().equals(link.getLinkType())
							&& link.isArchive() == false && !"-1".equals(link.getSessionId())) {
						workspaceIds.add(new ObjectId(link.getSessionId()));
					} else if (EnumKendis.CHILD_OKR.getCode().equals(link.getLinkType())
							&& link.isArchive() == false && PropertyValidator.isValid(link.getBaseItemId())) {
						linkedObjParentIds.add(link.getBaseItemId());
					}
				}
			}

			if (PropertyValidator.isValid(linkedObjParentIds)) {
				List<Map<String, BaseItem>> linkedOKRs = fetchLinkedOkrs(linkedObjParentIds);
				response.put("linkedOkrs", linkedOKRs);
			}
		}

		return response;
	}

	@Override
	public HashMap<String, Object> saveRelationships(HashMap<String, Object> requestBody) {
		HashMap<String, Object> response = new HashMap<String, Object>();

		List<HashMap<String, String>> selectedGroups = (List<HashMap<String, String>>) requestBody.get("groups");
		List<String> selectedSessions = (List<String>) requestBody.get("sessions");
		String objId = (String) requestBody.get("objId");
		BaseItem objective = baseItemRepository.findOne(objId);

		if (PropertyValidator.isValid(objective)) {
			if (PropertyValidator.isValid(selectedSessions)) {
				List<BaseItemLink> objBaseItemLinks = objective.getBaseItemLinks();
				List<BaseItemLink> newLinkedSessions = new ArrayList<BaseItemLink>();
				for (String sessionId : selectedSessions) {
					BaseItemLink sessionLink = objBaseItemLinks.stream()
							.filter(link -> sessionId.equals(link.getSessionId())
									&& EnumKendis.LINKED_SESSION.getCode().equals(link.getLinkType()))
							.findAny().orElse(null);
					if (!PropertyValidator.isValid(sessionLink)) {
						BaseItemLink link = new BaseItemLink();
						link.setSessionId(sessionId);
						link.setLinkType(EnumKendis.LINKED_SESSION.getCode());
						newLinkedSessions.add(link);
					} else if (sessionLink.isArchive()) {
						sessionLink.setArchive(false);
						baseItemLinkRepository.save(sessionLink);
					}
				}

				List<Session> linkedSessions = this.sessionRepository.findByIdIn(selectedSessions);
				Map<String, Session> linkedSessionsMap = new HashMap<String, Session>();
				for (Session session : linkedSessions) {
					linkedSessionsMap.put(session.getId(), session);
				}

				// Saving the new session links
				newLinkedSessions = baseItemLinkRepository.save(newLinkedSessions);

				// Saving the links to session to the objective
				objBaseItemLinks.addAll(newLinkedSessions);
				objective.setBaseItemLinks(objBaseItemLinks);
				objective = baseItemRepository.save(objective);

				response.put("updatedObjective", objective);
				response.put("linkedSessionsMap", linkedSessionsMap);
			}

			if (PropertyValidator.isValid(selectedGroups)) {

				for (HashMap<String, String> grp : selectedGroups) {
					if (PropertyValidator.isValid(grp.get("id")) && grp.get("id").equals("-1")) {
						String sessionId = grp.get("parentId");
						BaseItem defaultGrp = baseItemRepository.findByIsDefaultGroup(true);

						if (!PropertyValidator.isValid(defaultGrp)) {
							defaultGrp = new BaseItem();
							defaultGrp.setTitle("Default Group");
							defaultGrp.setType("Objective-Group");
							defaultGrp.setIsDefaultGroup(true);

							ItemType itemType = this.itemTypeRepository.findByTitle("group_objective");
							defaultGrp.setItemType(itemType);

							ItemTypeScheme itemTypeScheme = itemTypeSchemeRepository.findByItemType(itemType);
							List<Status> objGrpStatuses = statusRepository.findByWorkFlow(itemTypeScheme.getWorkflow());
							Status firstNotDoneStatus = objGrpStatuses.stream()
									.filter(status -> "ToDo".equals(status.getCategory())).findAny().orElse(null);
							defaultGrp.setStatus(firstNotDoneStatus);

							List<BaseItemLink> objGrpLinks = new ArrayList<>();
							objGrpLinks.add(new BaseItemLink(sessionId, EnumKendis.ART_LINK_OBJECTIVE.getCode(), "0",
									"Objective-Group"));
							objGrpLinks = baseItemLinkRepository.save(objGrpLinks);
							defaultGrp.setBaseItemLinks(objGrpLinks);
							defaultGrp = baseItemRepository.save(defaultGrp);
						} else {
							List<BaseItemLink> objGrpBaseItemLinks = defaultGrp.getBaseItemLinks();
							BaseItemLink groupLink = objGrpBaseItemLinks.stream()
									.filter(link -> sessionId.equals(link.getSessionId())
											&& "Objective-Group".equals(link.getType()) && "0".equals(link.getTeamId()))
									.findAny().orElse(null);
							if (!PropertyValidator.isValid(groupLink)) {
								groupLink = new BaseItemLink(sessionId, EnumKendis.ART_LINK_OBJECTIVE.getCode(), "0",
										"Objective-Group");
								groupLink = baseItemLinkRepository.save(groupLink);
								objGrpBaseItemLinks.add(groupLink);
								defaultGrp.setBaseItemLinks(objGrpBaseItemLinks);
								defaultGrp = baseItemRepository.save(defaultGrp);
							} else if (groupLink.isArchive()) {
								groupLink.setArchive(false);
								baseItemLinkRepository.save(groupLink);
							}
						}

						if (PropertyValidator.isValid(defaultGrp.getBaseItemLinks())) {
							BaseItemLink objLink = defaultGrp.getBaseItemLinks().stream()
									.filter(link -> sessionId.equals(link.getSessionId())
											&& EnumKendis.CHILD_GROUP_OBJECTIVE.getCode().equals(link.getLinkType())
											&& "0".equals(link.getTeamId()) && objId.equals(link.getBaseItemId()))
									.findAny().orElse(null);
							if (!PropertyValidator.isValid(objLink)) {
								objLink = new BaseItemLink(sessionId, EnumKendis.CHILD_GROUP_OBJECTIVE.getCode(), "0",
										objId, null);
								objLink = baseItemLinkRepository.save(objLink);
								List<BaseItemLink> objGrpBaseItemLinks = defaultGrp.getBaseItemLinks();
								objGrpBaseItemLinks.add(objLink);
								defaultGrp.setBaseItemLinks(objGrpBaseItemLinks);
								defaultGrp = baseItemRepository.save(defaultGrp);
							} else if (objLink.isArchive()) {
								objLink.setArchive(false);
								baseItemLinkRepository.save(objLink);
							}
						}

						List<BaseItemLink> objLinks = objective.getBaseItemLinks();
						if (PropertyValidator.isValid(objLinks)) {

							String objGrpId = defaultGrp.getId();
							BaseItemLink defaultObjLink = null;
							BaseItemLink linkToGroup = null;

							for (BaseItemLink link : objective.getBaseItemLinks()) {
								if (sessionId.equals(link.getSessionId())
										&& EnumKendis.ART_LINK_OBJECTIVE.getCode().equals(link.getLinkType())
										&& "0".equals(link.getTeamId())
										&& EnumKendis.OBJECTIVE.getCode().equals(link.getType())) {
									defaultObjLink = link;
								} else if (sessionId.equals(link.getSessionId())
										&& EnumKendis.PARENT_GROUP_OBJECTIVE.getCode().equals(link.getLinkType())
										&& "0".equals(link.getTeamId()) && objGrpId.equals(link.getBaseItemId())) {
									linkToGroup = link;
								}
							}

							if (!PropertyValidator.isValid(linkToGroup)) {
								List<BaseItemLink> newLinks = new ArrayList<BaseItemLink>();
								newLinks.add(new BaseItemLink(sessionId, EnumKendis.PARENT_GROUP_OBJECTIVE.getCode(), "0",
										objGrpId, null));
								if (!PropertyValidator.isValid(defaultObjLink)) {
									newLinks.add(new BaseItemLink(sessionId, EnumKendis.ART_LINK_OBJECTIVE.getCode(),
											"0", EnumKendis.OBJECTIVE.getCode()));
								}
								newLinks = baseItemLinkRepository.save(newLinks);

								objLinks.addAll(newLinks);
								objective.setBaseItemLinks(objLinks);
								objective = baseItemRepository.save(objective);
							} else {
								List<BaseItemLink> filteredObjLinks = new ArrayList<>();
								BaseItemLink groupLink = defaultGrp.getBaseItemLinks().stream().filter(

										link -> sessionId.equals(link.getSessionId())
												&& EnumKendis.CHILD_GROUP_OBJECTIVE.getCode().equals(link.getLinkType())
												&& "0".equals(link.getTeamId()) && objId.equals(link.getBaseItemId()))
										.findAny().orElse(null);
								if (PropertyValidator.isValid(groupLink)) {
									filteredObjLinks.add(groupLink);
								}
								filteredObjLinks.add(defaultObjLink);
								filteredObjLinks.add(linkToGroup);

								for (BaseItemLink link : filteredObjLinks) {
									link.setArchive(false);
								}
								baseItemLinkRepository.save(filteredObjLinks);
							}
						}

					} else {
						String id = grp.get("id");
						String sessionId = grp.get("parentId");
						BaseItem objGrp = baseItemRepository.findOne(id);
						String objGrpId = objGrp.getId();
						List<BaseItemLink> objLinks = objective.getBaseItemLinks();

						if (PropertyValidator.isValid(objLinks)) {
							BaseItemLink defaultObjLink = null;
							BaseItemLink linkToGroup = null;

							for (BaseItemLink link : objective.getBaseItemLinks()) {
								if (sessionId.equals(link.getSessionId())
										&& EnumKendis.ART_LINK_OBJECTIVE.getCode().equals(link.getLinkType())
										&& "0".equals(link.getTeamId())
										&& EnumKendis.OBJECTIVE.getCode().equals(link.getType())) {
									defaultObjLink = link;
								} else if (sessionId.equals(link.getSessionId())
										&& EnumKendis.PARENT_GROUP_OBJECTIVE.getCode().equals(link.getLinkType())
										&& "0".equals(link.getTeamId()) && objGrpId.equals(link.getBaseItemId())) {
									linkToGroup = link;
								}
							}

							if (!PropertyValidator.isValid(linkToGroup)) {
								List<BaseItemLink> objGrpLinks = objGrp.getBaseItemLinks();
								List<BaseItemLink> links = new ArrayList<BaseItemLink>();
								links.add(new BaseItemLink(sessionId, EnumKendis.CHILD_GROUP_OBJECTIVE.getCode(), "0",
										objId, null));
								links.add(new BaseItemLink(sessionId, EnumKendis.PARENT_GROUP_OBJECTIVE.getCode(), "0",
										objGrpId, null));
								if (!PropertyValidator.isValid(defaultObjLink)) {
									links.add(new BaseItemLink(sessionId, EnumKendis.ART_LINK_OBJECTIVE.getCode(), "0",
											EnumKendis.OBJECTIVE.getCode()));
								}

								links = baseItemLinkRepository.save(links);
								if (PropertyValidator.isValid(objGrpLinks)) {
									objGrpLinks.add(links.get(0));
								}

								if (PropertyValidator.isValid(objLinks)) {
									objLinks.add(links.get(1));
									if (!PropertyValidator.isValid(defaultObjLink)) {
										objLinks.add(links.get(2));
									}
								}
								objGrp.setBaseItemLinks(objGrpLinks);
								objective.setBaseItemLinks(objLinks);
								objGrp = baseItemRepository.save(objGrp);
								objective = baseItemRepository.save(objective);
							} else {
								List<BaseItemLink> filteredObjLinks = new ArrayList<>();
								BaseItemLink groupLink = objGrp.getBaseItemLinks().stream().filter(

										link -> sessionId.equals(link.getSessionId())
												&& EnumKendis.CHILD_GROUP_OBJECTIVE.getCode().equals(link.getLinkType())
												&& "0".equals(link.getTeamId()) && objId.equals(link.getBaseItemId()))
										.findAny().orElse(null);
								if (PropertyValidator.isValid(groupLink)) {
									filteredObjLinks.add(groupLink);
								}
								filteredObjLinks.add(defaultObjLink);
								filteredObjLinks.add(linkToGroup);

								for (BaseItemLink link : filteredObjLinks) {
									link.setArchive(false);
								}
								baseItemLinkRepository.save(filteredObjLinks);
							}
						}
					}
				}
			}
		}

		return response;
	}

}
