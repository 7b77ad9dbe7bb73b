package com.bradevan.safe.controller;
import com.google.gson.Gson;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Objective;
import com.bradevan.safe.persistence.entity.ObjectiveValue;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.service.ExportService;
import com.bradevan.safe.service.UserService;
import com.bradevan.safe.utils.AlmUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@org.springframework.web.bind.annotation.RestController
public class RestController {

	private static final Logger LOGGER = LoggerFactory.getLogger(RestController.class);

	@Autowired
	private MongoTemplate mongoTemplate;

	@Autowired
	private SessionBoardRepository sessionBoardRepository;

	@Autowired
	private ExportService exportService;

	@Autowired
	private ItemRepository itemRepository;

	@Autowired
	private UserService userService;

	@RequestMapping(value = "/objective/{boardId}/{action}", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> saveObjective(@PathVariable("boardId") String boardId,
			@PathVariable("action") String action, @RequestBody HashMap<String, Object> json) {

		Objective objective = new Objective((String) json.get("title"), (String) json.get("teamId"),
				(List<ObjectiveValue>) json.get("values"));
		try {
			
			SessionBoard sessionBoard = sessionBoardRepository.findOne(boardId);

			HashMap<String, Objective> oMap = sessionBoard.getObjectivesMap();

			if (!PropertyValidator.isValid(oMap)) {
				oMap = new HashMap<String, Objective>();
				sessionBoard.setObjectiveIds(new ArrayList<String>());
			}

			int found = -1;

			if (action.equals("create")) {
				
				if (PropertyValidator.isValid(objective.getTeamId()) && !"0".equals(objective.getTeamId())) {

					for (int i = 0; i < sessionBoard.getObjectiveIds().size(); i++) {
						Objective o = sessionBoard.getObjectivesMap().get(sessionBoard.getObjectiveIds().get(i));

						if (objective.getTeamId().equals(o.getTeamId())) {
							found = i;

							if (!PropertyValidator.isValid(o.getValues()))
								o.setValues(new ArrayList<ObjectiveValue>());
							if (PropertyValidator.isValid(objective.getValues()))
								o.getValues().addAll(objective.getValues());

							objective = o;
							break;
						}
					}
				}

				if (found < 0) {

					objective.setId(UUID.randomUUID().toString());
					oMap.put(objective.getId(), objective);
					sessionBoard.getObjectiveIds().add(0, objective.getId());
					found = sessionBoard.getObjectiveIds().size() - 1;
				}
			} else if (action.equals("sort")) {

				sessionBoard.setObjectiveIds((List<String>) json.get("ids"));
				found = 0;

			} else {
				objective.setId((String) json.get("id"));
				Objective o = (Objective) oMap.get(objective.getId());
				found = sessionBoard.getObjectiveIds().indexOf(objective.getId());
				if (found > -1) {

					if (action.equals("delete")) {
						oMap.remove(objective.getId());
						sessionBoard.getObjectiveIds().remove(found);
					} else if (action.equals("update")) {
						oMap.get(objective.getId()).copy(objective);
					}

				}
			}

			if (found > -1) {

				sessionBoard.setObjectivesMap(oMap);

				sessionBoard = sessionBoardRepository.save(sessionBoard);

				if (!action.equals("delete"))
					objective = sessionBoard.getObjectivesMap().get(objective.getId());

				if (action.equals("sort")) {
					return new ResponseEntity<Object>(sessionBoard.getObjectiveIds(), HttpStatus.OK);
				}
			}

		} catch (Exception e) {
			return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
		}

		return new ResponseEntity<Object>(objective, HttpStatus.OK);
	}

	@RequestMapping(value = "/objective-update/{boardId}/{action}", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> saveObjectiveOV(@PathVariable("boardId") String boardId,
			@PathVariable("action") String action, @RequestBody HashMap<String, Object> json) {

		Objective objective = new Objective((String) json.get("title"), (String) json.get("teamId"),
				(List<ObjectiveValue>) json.get("values"));
		try {
			SessionBoard sessionBoard = sessionBoardRepository.findOne(boardId);

			HashMap<String, Objective> oMap = sessionBoard.getObjectivesMap();

			if (!PropertyValidator.isValid(oMap)) {
				oMap = new HashMap<String, Objective>();
				sessionBoard.setObjectiveIds(new ArrayList<String>());
			}

			Objective savedObjective = oMap.get((String) json.get("id"));

			if (!PropertyValidator.isValid(savedObjective.getValues()))
				savedObjective.setValues(new ArrayList<ObjectiveValue>());

			if (action.equals("parent")) {

				savedObjective.setTitle(objective.getTitle());
				savedObjective.setTeamId(objective.getTeamId());

			} else if (action.equals("add-ov")) {
				if (PropertyValidator.isValid(objective.getValues()) && PropertyValidator.isValid(objective.getValues().get(0))) {
					savedObjective.getValues().add(objective.getValues().get(0));
				}
			} else {
				int index = -1;
				ObjectiveValue ovTobeUpdate = null;

				if (PropertyValidator.isValid(objective.getValues()) && PropertyValidator.isValid(objective.getValues().get(0))) {
					ovTobeUpdate = objective.getValues().get(0);
					index = savedObjective.getValues().indexOf(new ObjectiveValue(ovTobeUpdate.getId()));
				}				

				if (index > -1) {

					if (action.equals("delete-ov")) {

						savedObjective.getValues().remove(index);

					} else if (action.equals("edit-ov")) {
						if (PropertyValidator.isValid(ovTobeUpdate)) {
							savedObjective.getValues().get(index).setTitle(ovTobeUpdate.getTitle());
							savedObjective.getValues().get(index).setType(ovTobeUpdate.getType());
							savedObjective.getValues().get(index).setActualValue(ovTobeUpdate.getActualValue());
							savedObjective.getValues().get(index).setPlanValue(ovTobeUpdate.getPlanValue());
						}
					} else if (action.equals("link-unlink-ov")) {
						
						LOGGER.debug("inside -- link-unlink-ov");
						
						if (!PropertyValidator.isValid(savedObjective.getValues().get(index).getItemIds()))
							savedObjective.getValues().get(index).setItemIds(new ArrayList<String>());
						if (!PropertyValidator.isValid(savedObjective.getValues().get(index).getExternalItemIds()))
							savedObjective.getValues().get(index).setExternalItemIds(new HashMap<String, String>());
						
						List<String> ids = ( List<String>) json.get("linkOvItemIds");
						
						if(PropertyValidator.isValid(ids)) {
							
							for(String id : ids) {
								
								if (savedObjective.getValues().get(index).getItemIds().indexOf(id) < 0) {
									
									savedObjective.getValues().get(index).getItemIds().add(id);
									
									if(PropertyValidator.isValid(ovTobeUpdate) && PropertyValidator.isValid(ovTobeUpdate.getExternalItemIds())
											&& ovTobeUpdate.getExternalItemIds().containsKey(id))
										savedObjective.getValues().get(index).getExternalItemIds().put(id, ovTobeUpdate.getExternalItemIds().get(id));
									
								}
							}
						}
						
						ids = ( List<String>) json.get("unlinkOvItemIds");
						
						if(PropertyValidator.isValid(ids)) {
							List<String> keys = new ArrayList<String>();
							for(String id : ids) {
								
								if (!savedObjective.getValues().get(index).getItemIds().remove(id)) {
									LOGGER.debug("inside -- link-unlink-ov -- collecting jira Keys");
									keys.add(id);
								}
								
								if(PropertyValidator.isValid(savedObjective.getValues().get(index).getExternalItemIds()))
									savedObjective.getValues().get(index).getExternalItemIds().remove(id);
								
							}
							
							if(PropertyValidator.isValid(keys)) {
								LOGGER.debug("inside -- link-unlink-ov -- force deletion");
								removeItemIdFromObjectivLink(savedObjective.getValues().get(index).getItemIds(), keys, json);
							}

						}
						
					} else if (action.equals("link-ov")) {

						if (PropertyValidator.isValid(ovTobeUpdate)) {
							savedObjective.getValues().get(index).setExternalItemIds(ovTobeUpdate.getExternalItemIds());
							savedObjective.getValues().get(index).setItemIds(ovTobeUpdate.getItemIds());
						}

					} else if (action.equals("unlink-ov")) {

						if (PropertyValidator.isValid(ovTobeUpdate) && PropertyValidator.isValid(ovTobeUpdate.getItemIds())
								&& PropertyValidator.isValid(savedObjective.getValues().get(index).getItemIds())) {

							LOGGER.debug("inside -- unlink-ov");
							
							if (!savedObjective.getValues().get(index).getItemIds().remove(ovTobeUpdate.getItemIds().get(0))) {
								LOGGER.debug("inside -- unlink-ov -- force deletion");
								List<String> keys =  new ArrayList<String>();
								keys.add(ovTobeUpdate.getItemIds().get(0));
								removeItemIdFromObjectivLink(savedObjective.getValues().get(index).getItemIds(), keys, json);
							}
							
							if(PropertyValidator.isValid(savedObjective.getValues().get(index).getExternalItemIds()))
									savedObjective.getValues().get(index).getExternalItemIds().remove(ovTobeUpdate.getItemIds().get(0));

						}

					} else if (action.equals("sort-ov")) {
						String nextOVId = (String) json.get("nextOVId");
						if (PropertyValidator.isValid(ovTobeUpdate) && PropertyValidator.isValid(ovTobeUpdate.getType())) {
							if (index < savedObjective.getValues().size())
								savedObjective.getValues().get(index).setType(ovTobeUpdate.getType());
						}
						if (PropertyValidator.isValid(nextOVId))
							savedObjective.setValues(sortObjectiveData(index, savedObjective.getValues(), new ObjectiveValue(nextOVId)));
						else
							savedObjective.setValues(sortObjectiveData(index, savedObjective.getValues(), null));
					}

				}
			}
			sessionBoard.setObjectivesMap(oMap);

			sessionBoard = sessionBoardRepository.save(sessionBoard);
			
			userService.setOnboardingMeta("Manage_Objectives", true);
			
			pushObjectives(savedObjective, boardId, action, json);

			return new ResponseEntity<Object>(savedObjective, HttpStatus.OK);

		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
		}
	}

	private void removeItemIdFromObjectivLink(List<String> linkedItemIds, List<String> jiraKeys, String sessionBoardId) {
		Query query = new Query();
		query.addCriteria(Criteria.where("tenant").is(UserContextUtil.getUserContext().getCurrentCompany().getTenant()));
		query.addCriteria(Criteria.where("jiraKey").in(jiraKeys));
		query.addCriteria(Criteria.where("jiraId").exists(true));
		query.addCriteria(Criteria.where("sessionBoards.$id").is(new ObjectId(sessionBoardId)));
		DBCursor dbCursorPrefix = mongoTemplate.getCollection("item").find(query.getQueryObject());
		List<DBObject> items = dbCursorPrefix.toArray();
		if(PropertyValidator.isValid(items)) {
			for(DBObject _item : items) {
				linkedItemIds.remove(String.valueOf(_item.get("_id")));
			}
		}
	}

	private void removeItemIdFromObjectivLink(List<String> linkedItemIds, List<String> ids, HashMap<String, Object> json) {
		if(PropertyValidator.isValid(json.get("changedItemIds"))) {
			Map<String, String> map = (Map<String, String>) (json.get("changedItemIds"));
			for(String id : ids) {
				if(map.containsKey(id))
					linkedItemIds.remove(String.valueOf(map.get(id)));
			}
		}

	}
	
	@RequestMapping(value = "/objective-sort/{boardId}", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> sortObjective(@PathVariable("boardId") String boardId,
			@RequestBody HashMap<String, Object> json) {

		try {
			SessionBoard sessionBoard = sessionBoardRepository.findOne(boardId);

			String oid = (String) json.get("id");

			String nextObjectiveId = (String) json.get("nextObjectiveId");

			if (!PropertyValidator.isValid(sessionBoard.getObjectiveIds()))
				sessionBoard.setObjectiveIds(new ArrayList<String>());

			int index = sessionBoard.getObjectiveIds().indexOf(oid);

			if (PropertyValidator.isValid(nextObjectiveId))
				sessionBoard.setObjectiveIds(sortObjectiveData(index, sessionBoard.getObjectiveIds(), nextObjectiveId));
			else
				sessionBoard.setObjectiveIds(sortObjectiveData(index, sessionBoard.getObjectiveIds(), null));

			sessionBoard = sessionBoardRepository.save(sessionBoard);

			return new ResponseEntity<Object>(sessionBoard.getObjectiveIds(), HttpStatus.OK);

		} catch (Exception e) {
			return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
		}
	}

	private List sortObjectiveData(int index, List list, Object next) {
		Object ov = list.remove(index);
		if (PropertyValidator.isValid(next)) {
			int nextIndex = list.indexOf(next);
			if (nextIndex > -1) {
				List one = new ArrayList(list.subList(0, nextIndex));
				List two = new ArrayList(list.subList(nextIndex, list.size()));
				one.add(ov);
				one.addAll(two);
				list = one;
			} else
				list.add(ov);
		} else
			list.add(ov);
		return list;
	}

	@RequestMapping(value = { "/export/objective/{type}" })
	@ResponseBody
	public ResponseEntity<Object> exportReport(@PathVariable("type") String type,
			@RequestBody HashMap<String, Object> json) {

		try {

			String boardId = (String) json.get("boardId");
			List<HashMap<String, String>> columns = (List<HashMap<String, String>>) json.get("columns");
			SessionBoard sessionBoard = sessionBoardRepository.findOne(boardId);
			HashMap<String, Objective> oMap = sessionBoard.getObjectivesMap();
			List<String> oids = sessionBoard.getObjectiveIds();
			List<String> itemIds = new ArrayList<String>(), teamIds = new ArrayList<String>();
			List<Item> items = new ArrayList<Item>();;
			HashMap<String, Object> map = new HashMap<String, Object>();
			HashMap<String, List<Item>> childmap = new HashMap<String, List<Item>>();
			if (PropertyValidator.isValid(oids)) {

				for (int i = 0; i < oids.size(); i++) {

					List<ObjectiveValue> ovalues = oMap.get(oids.get(i)).getValues();

					if (PropertyValidator.isValid(ovalues)) {
						for (int j = 0; j < ovalues.size(); j++) {
							if (PropertyValidator.isValid(ovalues.get(j).getItemIds())
									&& PropertyValidator.isValid(ovalues.get(j).getItemIds())) {
								for (int ii = 0; ii < ovalues.get(j).getItemIds().size(); ii++) {
									if (PropertyValidator.isValid(ovalues.get(j).getItemIds().get(ii)))
										itemIds.add(ovalues.get(j).getItemIds().get(ii));
								}
							}
						}
					}

					if (PropertyValidator.isValid(oMap.get(oids.get(i)).getTeamId())
							&& !PropertyValidator.isValid(oMap.get(oids.get(i)).getTitle()))
						teamIds.add(oMap.get(oids.get(i)).getTeamId());
				}

				if (itemIds.size() > 0) {
					items = itemRepository.findByIdIn(itemIds);
					for (int i = 0; i < items.size(); i++)
						map.put(((Item) items.get(i)).getId(), items.get(i));

					items = itemRepository.findByParentIdIn(itemIds);
					for (int i = 0; i < items.size(); i++) {

						if (childmap.get(((Item) items.get(i)).getParent().getId()) == null)
							childmap.put(((Item) items.get(i)).getParent().getId(), new ArrayList<Item>());

						childmap.get(((Item) items.get(i)).getParent().getId()).add(items.get(i));
					}
					map.put("childmap", childmap);
				}

				if (teamIds.size() > 0)
					for (int i = 0; i < sessionBoard.getTeams().size(); i++)
						map.put(((Team) sessionBoard.getTeams().get(i)).getId(), sessionBoard.getTeams().get(i));

			}

			int exportType = 1;
			String extension = "xls";

			if (PropertyValidator.isValid(type) && "csv".equalsIgnoreCase(type)) {
				extension = "csv";
				exportType = 0;
			}

			Map<String, Object> rows = new HashMap<String, Object>();

			String filePath = exportService.exportObjectiveData(exportType, sessionBoard, map, columns);
			String downloadName = AlmUtils
					.cleanText(sessionBoard.getSession().getTitle() + "_" + AlmUtils.cleanText("objectives")) + "."
					+ extension;
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("srcPath", filePath);
			data.put("name", URLEncoder.encode(downloadName, "UTF-8"));

			return new ResponseEntity<Object>(data, HttpStatus.OK);

		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}

		return null;
	}

	private void pushObjectives(Object data, String boardId, String action, HashMap<String, Object> json) {
		try {
			if (PropertyValidator.isValid(json.get("syncId"))) {
				Gson gson = new Gson();
				String tenant = UserContextUtil.getUserContext().getCurrentCompany().getId();

				HashMap<String, Object> pushJson = new HashMap<String, Object>();

				HashMap<String, Object> meta = new HashMap<String, Object>();

				meta.put("event", "Objectives");
				meta.put("boardId", boardId);
				meta.put("syncId", json.get("syncId"));

				pushJson.put("type", "Objectives");

				pushJson.put("push", "Self");
				pushJson.put("metaMap", gson.toJson(meta));
				pushJson.put("ObjectiveData", data);
				PushSender.sendMsg(gson.toJson(pushJson));
			}
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}

	}
}
