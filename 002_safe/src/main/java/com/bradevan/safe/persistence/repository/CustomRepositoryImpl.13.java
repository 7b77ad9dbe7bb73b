package com.bradevan.safe.persistence.repository;
import com.mongodb.DBRef;
import com.bradevan.safe.persistence.entity.IssueType;
import com.bradevan.safe.persistence.entity.Risk;
import com.bradevan.safe.persistence.entity.RiskRegister;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.UserContextUtil;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;

@Component("customRepository")
public class CustomRepositoryImpl<T> implements CustomRepository {
	
	@Autowired                    
	private MongoTemplate mongoTemplate;
	
	private static final Logger LOGGER = LoggerFactory.getLogger(CustomRepositoryImpl.class);
	@Autowired
	private IssueTypeRepository issueTypeRepository;
	


	@Override
	public Map calculateDataForFeatureDependenciesByTeams(ArrayList boards) {
		HashMap<String, Object> tableHash = new HashMap<>();
		HashMap<String, Object> itemsMap = new HashMap<>();
		HashMap<String, Object> sessionIdsMapByItemId = new HashMap<>();
		HashMap<String, Object> duplicateJiraDependenciesMap = new HashMap<>();
		Map itemsTeamMapBySessionsIds = new HashMap<>();
		Map teamsBySessionId = new HashMap<>();
		
		for (int i= 0; i < boards.size() ; i++) {
			HashMap<String, Object> board = (HashMap) boards.get(i);
			
			String boardId = (String) board.get("sessionId");
			List<Map> items = (List<Map>) board.get("items");
			List<Map> teams = (List<Map>) board.get("teams");
			for (int subBoardIndex = 0; subBoardIndex < boards.size(); subBoardIndex++) {
				HashMap<String, Object> subBoard = (HashMap) boards.get(subBoardIndex);
				String boardId2 = (String) subBoard.get("sessionId");
				List<Map> subTeams = (List<Map>) subBoard.get("teams");
				teamsBySessionId.put(boardId2, subTeams);
				if(!PropertyValidator.isValid(tableHash.get(boardId + "-" + boardId2))) {
					Map teamMap = new HashMap();
					for (int t1 =0 ; t1 < teams.size() ; t1++) {
						String sTeamId = (String) teams.get(t1).get("id");
						for (int t2 =0 ; t2 < subTeams.size() ; t2++) {
							String tTeamId = (String) subTeams.get(t2).get("id");
							if(PropertyValidator.isValid(sTeamId) && PropertyValidator.isValid(tTeamId)) {
								teamMap.put(sTeamId + "-" + tTeamId, 0);
							}
						}					
					}
					tableHash.put(boardId + "-" + boardId2, teamMap);
				}
				if(i == 0) {
					List<Map> items2 = (List<Map>) subBoard.get("items");
					// For Each item get session Id's
					for (int itemIndex = 0; itemIndex < items2.size(); itemIndex++) {
						HashMap<String, Object> item2 = (HashMap) items2.get(itemIndex);
						itemsMap.put((String) item2.get("id"), item2);
						String almId = null ;
						if(PropertyValidator.isValid( item2.get("tfsId"))) {
							almId = (String) item2.get("tfsId");
						}else if(PropertyValidator.isValid( item2.get("jiraId"))) {
							almId =(String) item2.get("jiraId");
						}
						
						if(PropertyValidator.isValid(almId)) {
							if(!PropertyValidator.isValid(sessionIdsMapByItemId.get(almId))) {
								sessionIdsMapByItemId.put(almId, new ArrayList());	
							}
							List<String> sessionsIds = (List<String>) sessionIdsMapByItemId.get(almId);
							sessionsIds.add(boardId2);
							sessionIdsMapByItemId.put(almId, sessionsIds);
							
							
							if(!PropertyValidator.isValid(itemsTeamMapBySessionsIds.get(boardId2))) {
								itemsTeamMapBySessionsIds.put(boardId2, new HashMap());	
							}
							Map itemMap = (Map) itemsTeamMapBySessionsIds.get(boardId2);
							List<Map> tCs = (List<Map>) item2.get("teamContainers");
							if(PropertyValidator.isValid(tCs)) {
								Map team = (Map) tCs.get(0).get("team");
								itemMap.put(almId, team.get("id"));
							}		
						}
					}
				}
			}

			// For Each item get further dependent item and increment dependency count for
			// team matrix
			for (int j = 0; j < items.size(); j++) {
				HashMap<String, Object> item = (HashMap) items.get(j);
				List<Map> sourceTCs = (List<Map>) item.get("teamContainers");
				List<Map> itemLinks = (List<Map>) item.get("itemLinks");
				List<Map> jiraDependencies = (List<Map>) item.get("jiraDependencies");
				if (PropertyValidator.isValid(sourceTCs) && PropertyValidator.isValid(sourceTCs.get(0))) {
					Map sourceTeam = (Map) sourceTCs.get(0).get("team");
					if (PropertyValidator.isValid(itemLinks)) {
						// For Item Links get target session id and check from bundal and increment the
						// dependance count in team matrix
						for (int linkIndex = 0; linkIndex < itemLinks.size(); linkIndex++) {
							HashMap itemLink = (HashMap) itemLinks.get(linkIndex);				
							if(PropertyValidator.isValid(itemLink.get("almLinkId"))) {
								if(PropertyValidator.isValid(duplicateJiraDependenciesMap.get((String) itemLink.get("almLinkId")))) {
									continue;	
								}else {
									duplicateJiraDependenciesMap.put((String) itemLink.get("almLinkId"), true);
								}
									
							}
							String targetItemId = null;
							if(PropertyValidator.isValid(itemLink.get("targetFeatureId"))) {
								targetItemId = (String) itemLink.get("targetFeatureId");
							}else if(PropertyValidator.isValid(itemLink.get("targetItemId"))) {
								targetItemId =(String) itemLink.get("targetItemId");
							}
							Map targetItem = (Map) itemsMap.get(targetItemId);
							if(PropertyValidator.isValid(targetItem)) {
								List<Map> targetTCs = (List<Map>) targetItem.get("teamContainers");
								if (PropertyValidator.isValid(targetTCs) && PropertyValidator.isValid(targetTCs.get(0))) {
									Map targetTeam = (Map) targetTCs.get(0).get("team");

									Map teamMatrix = null;
									if (!PropertyValidator.isValid(itemLink.get("sourceSessionId"))) {
										teamMatrix = (Map) tableHash.get(boardId + "-" + boardId);
										if (!PropertyValidator.isValid(teamMatrix)) {
											creatTeamMatrixBySession(boardId, boardId, tableHash, teamsBySessionId);
											teamMatrix = (Map) tableHash.get(boardId + "-" + boardId);
										}
									} else if (PropertyValidator.isValid(itemLink.get("sourceSessionId"))
											&& PropertyValidator.isValid(itemLink.get("targetSessionId")) && PropertyValidator.isValid(itemsMap.get(itemLink.get("targetItemId")))) {
										String sourceSessionId = (String) itemLink.get("sourceSessionId");
										String targetSessionId = (String) itemLink.get("targetSessionId");
										teamMatrix = (Map) tableHash.get(sourceSessionId + "-" + targetSessionId);
										if (!PropertyValidator.isValid(teamMatrix)) {
											creatTeamMatrixBySession(sourceSessionId, targetSessionId, tableHash,
													teamsBySessionId);
											teamMatrix = (Map) tableHash.get(sourceSessionId + "-" + targetSessionId);
										}
									}

									if (PropertyValidator.isValid(teamMatrix) && PropertyValidator.isValid(sourceTeam) && PropertyValidator.isValid(targetTeam)
											&& PropertyValidator.isValid(teamMatrix.get(sourceTeam.get("id") + "-" + targetTeam.get("id")))) {

										teamMatrix.put(sourceTeam.get("id") + "-" + targetTeam.get("id"),
												(int) teamMatrix.get(sourceTeam.get("id") + "-" + targetTeam.get("id")) + 1);

									}
								}
							}
						}
					}
				}

				// JIRA dependencies

				if (PropertyValidator.isValid(jiraDependencies)) {
					for (int jiraIndex = 0; jiraIndex < jiraDependencies.size(); jiraIndex++) {
						HashMap jiraDependency = (HashMap) jiraDependencies.get(jiraIndex);
						String sourceAlmId = null;		
						String targetAlmId = null;
						String key = null;
						String key2 = null;
						if(PropertyValidator.isValid(jiraDependency.get("sourceTFSItem")) && PropertyValidator.isValid(jiraDependency.get("targetTFSItem"))) {
							Map sourceTFSItem = (Map) jiraDependency.get("sourceTFSItem");
							Map targetTFSItem = (Map) jiraDependency.get("targetTFSItem");
							sourceAlmId = (String) sourceTFSItem.get("tfsId");		
							targetAlmId = (String) targetTFSItem.get("tfsId");
							key = sourceAlmId + "-" +targetAlmId;
							key2 = targetAlmId + "-" +sourceAlmId;
						}else if(PropertyValidator.isValid(jiraDependency.get("targetJiraIssue"))){
							Map targetJiraIssue = (Map) jiraDependency.get("targetJiraIssue");
							sourceAlmId = (String) targetJiraIssue.get("jiraParentId");		
							targetAlmId = (String) targetJiraIssue.get("jiraId");
							key = (String)jiraDependency.get("jiraDependencyId");
							key2 = key;
						}
						
						if(PropertyValidator.isValid(duplicateJiraDependenciesMap.get(key)) || PropertyValidator.isValid(duplicateJiraDependenciesMap.get(key2))) {
							continue;	
						}
						
						List<String> sourceSessionIds = (List<String>) sessionIdsMapByItemId.get(sourceAlmId);
						List<String> targetSessionsIds =(List<String>) sessionIdsMapByItemId.get(targetAlmId);
						if(PropertyValidator.isValid(sourceSessionIds) && PropertyValidator.isValid(targetSessionsIds)) {
							for (String sourceSessionId : sourceSessionIds) {
								Map sourceSessionMap = (Map) itemsTeamMapBySessionsIds.get(sourceSessionId);
								if(PropertyValidator.isValid(sourceSessionMap)) {
									String sourceTeamId = (String) sourceSessionMap.get(sourceAlmId);
									if(PropertyValidator.isValid(sourceTeamId)) {
										for (String targetSessionId : targetSessionsIds) {
											Map targetSessionMap = (Map) itemsTeamMapBySessionsIds.get(targetSessionId);
											if(PropertyValidator.isValid(targetSessionMap)) {
												String targetTeamId = (String) targetSessionMap.get(targetAlmId);
												if(PropertyValidator.isValid(targetTeamId)) {
													Map teamMatrix = (Map) tableHash.get(sourceSessionId + "-" + targetSessionId);
													if (!PropertyValidator.isValid(teamMatrix)) {
														creatTeamMatrixBySession(sourceSessionId, targetSessionId, tableHash,
																teamsBySessionId);
														teamMatrix = (Map) tableHash.get(sourceSessionId + "-" + targetSessionId);
													}
													
													if(PropertyValidator.isValid(teamMatrix.get(sourceTeamId + "-" + targetTeamId))) {
														teamMatrix.put(sourceTeamId + "-" + targetTeamId,
																(int) teamMatrix.get(sourceTeamId + "-" + targetTeamId) + 1);
													}										
												}	
											}
										}
									}
								}
							}
						}
						duplicateJiraDependenciesMap.put(key, true);
						duplicateJiraDependenciesMap.put(key2, true);
					}
				}	
			}
		}
		return tableHash;
	}

	public void creatTeamMatrixBySession(String sourceSessionId, String targetSessionId, Map tableHash,
			Map teamsBySessionId) {
		List<Map> sourceTeams = (List<Map>) teamsBySessionId.get(sourceSessionId);
		List<Map> targetTeams = (List<Map>) teamsBySessionId.get(targetSessionId);
		Map teamMap = new HashMap();
		for (int t1 = 0; t1 < sourceTeams.size(); t1++) {
			String sTeamId = (String) sourceTeams.get(t1).get("id");
			for (int t2 = 0; t2 < targetTeams.size(); t2++) {
				String tTeamId = (String) targetTeams.get(t2).get("id");
				if (PropertyValidator.isValid(sTeamId) && PropertyValidator.isValid(tTeamId)) {
					teamMap.put(sTeamId + "-" + tTeamId, 0);
				}
			}
		}
		tableHash.put(sourceSessionId + "-" + targetSessionId, teamMap);
	}
	

	@Override
	public Map calculateDataForFeatureDependenciesByFeatureTab(ArrayList links, ArrayList boards) throws Exception {
		HashMap<String, Object> tableHash = new HashMap<>();
		HashMap<String, Object> tableHashByBoards = new HashMap<>();
		HashMap<String, Object> tableHashByBoardsByTeams = new HashMap<>();
		
		for (int i= 0; i < boards.size() ; i++) {
			HashMap<String, Object> board = (HashMap) boards.get(i);
			String boardId = (String) board.get("sessionId");
			List<Map> teams = (List<Map>) board.get("teams");
			for (int j = 0; j < boards.size(); j++) {
				HashMap<String, Object> board2 = (HashMap) boards.get(j);
				String boardId2 = (String) board2.get("sessionId");
				List<Map> subTeams = (List<Map>) board2.get("teams");
				if(!PropertyValidator.isValid(tableHashByBoards.get(boardId + "-" + boardId2))) {
					tableHashByBoards.put(boardId + "-" + boardId2, 0);
				}
				
				if(!PropertyValidator.isValid(tableHashByBoardsByTeams.get(boardId + "-" + boardId2))) {
					Map teamMap = new HashMap();
					for (int t1 =0 ; t1 < teams.size() ; t1++) {
						String sTeamId = (String) teams.get(t1).get("id");
						for (int t2 =0 ; t2 < subTeams.size() ; t2++) {
							String tTeamId = (String) subTeams.get(t2).get("id");
							if(PropertyValidator.isValid(sTeamId) && PropertyValidator.isValid(tTeamId)) {
								teamMap.put(sTeamId + "-" + tTeamId, 0);
							}
						}					
					}
					tableHashByBoardsByTeams.put(boardId + "-" + boardId2, teamMap);
				}
			}
		}
		
		
		for (int i= 0; i < links.size() ; i++) {
			HashMap<String, Object> dep = (HashMap) links.get(i);
			HashMap<String,Object> sBoard = (HashMap<String, Object>) dep.get("sBoard");
			HashMap<String,Object> sTeam = (HashMap<String, Object>) dep.get("sTeam");
			String sourceSessionId = null;
			String sTeamId = null;
			if(PropertyValidator.isValid(sBoard)) {
				sourceSessionId = (String) sBoard.get("sessionId");
			}
			if(PropertyValidator.isValid(sTeam)) {
				sTeamId = (String) sTeam.get("id");
			}
			
			HashMap<String,Object> tBoard = (HashMap<String, Object>) dep.get("tBoard");
			HashMap<String,Object> tTeam = (HashMap<String, Object>) dep.get("tTeam");
			String targetSessionId = null;
			String tTeamId = null;
			if(PropertyValidator.isValid(tBoard)) {
				targetSessionId = (String) tBoard.get("sessionId");
			}
			if(PropertyValidator.isValid(tTeam)) {
				tTeamId = (String) tTeam.get("id");
			}	
			
			
			if(PropertyValidator.isValid(sourceSessionId) && PropertyValidator.isValid(targetSessionId)) {
				
				if(!PropertyValidator.isValid(tableHashByBoards.get(sourceSessionId + "-" + targetSessionId))) {
					tableHashByBoards.put(sourceSessionId + "-" + targetSessionId, 0);
				}
				
				tableHashByBoards.put(sourceSessionId + "-" + targetSessionId, (Integer)tableHashByBoards.get(sourceSessionId + "-" + targetSessionId) + 1);
				
				if(PropertyValidator.isValid(sTeamId) && PropertyValidator.isValid(tTeamId)) {
					Map teamMatrix = (Map)tableHashByBoardsByTeams.get(sourceSessionId + "-" + targetSessionId);
					if(PropertyValidator.isValid(teamMatrix)) {
						if(!PropertyValidator.isValid(teamMatrix.get(sTeamId + "-" + tTeamId))) {
							teamMatrix.put(sTeamId + "-" + tTeamId, 0);
						}
						teamMatrix.put(sTeamId + "-" + tTeamId, (Integer)teamMatrix.get(sTeamId + "-" + tTeamId) + 1);	
					}
				}
			}			
		}
		
		tableHash.put("data", tableHashByBoards);
		tableHash.put("dataByTeams", tableHashByBoardsByTeams);
		
		return tableHash;		
	}
	
	public int countByStatusIdAndRegister(List<String> ids, String statusId,String riskRegisterId) {
		int riskCount = 0;
		
		ArrayList<ObjectId> objectIds = new ArrayList<ObjectId>();
	
		for(String sid : ids) {
			objectIds.add(new ObjectId(sid));
		}
		
		Query query = new Query();
		query.addCriteria(Criteria.where("_id").in(objectIds).and("status.$id").is(new ObjectId(statusId)).and("riskRegister.$id").is(new ObjectId(riskRegisterId)));
		
		riskCount = (int) mongoTemplate.count(query, Risk.class);
		
		
		return riskCount;
		
	}
	
	@Override
	public void createDefaulBuckets() {
		List<IssueType> defaultList=new ArrayList<>();
		Query query = new Query();
		query.addCriteria(Criteria.where("archive").ne(true));
		query.addCriteria(Criteria.where("isBucket").is(true));
		query.addCriteria(Criteria.where("isDefault").is(true));
		if (PropertyValidator.isValid(UserContextUtil.getUserContext()))
			query.addCriteria(Criteria.where("tenant")
					.is(UserContextUtil.getUserContext().getCurrentCompany().getTenant()));
		query.fields().include("_id");
		query.fields().include("title");

		Long count=mongoTemplate.count(query,IssueType.class);

		if(!PropertyValidator.isValid(count)|| count<1) {
			defaultList.add(new IssueType(ObjectId.get().toString(),"(Global) Unparented Stories",true,true,true));
			defaultList.add(new IssueType(ObjectId.get().toString(),"(Global) Bugs",true,true,true));
			issueTypeRepository.save(defaultList);
		}
		
	}

	public void inlineSaveRisk(Map map) {
		String riskId = (String) map.get("riskId");
		String fieldToUpdate = (String) map.get("fieldToUpdate");
		
		Query query = new Query(Criteria.where("_id").is(riskId));
		
        query.addCriteria(Criteria.where("tenant").is(UserContextUtil.getUserContext().getLoggedInUser().getTenant()));

		Update update;

	    if(fieldToUpdate.equalsIgnoreCase("status")) {
			Map newValue = (Map) map.get("value");
			DBRef statusRef = new DBRef("status", newValue.get("id"));
			update = new Update().set(fieldToUpdate, statusRef);    	
	    }else if(fieldToUpdate.equalsIgnoreCase("responsible")) {
			Map newValue = (Map) map.get("value");
			DBRef responsibleRef = new DBRef("user", newValue.get("id"));
			update = new Update().set(fieldToUpdate, responsibleRef);    	
	    }else if(fieldToUpdate.equalsIgnoreCase("raisedDate")) {
			String newValue = (String) map.get("value");
			Instant instant = Instant.parse(newValue);
			Date raisedDate   = Date.from( instant);
			update = new Update().set(fieldToUpdate, raisedDate);    	
	    }else if(fieldToUpdate.equalsIgnoreCase("resolutionDate")) {
			String newValue = (String) map.get("value");
			Instant instant = Instant.parse(newValue);
			Date resolutionDate   = Date.from( instant);
			update = new Update().set(fieldToUpdate, resolutionDate);    	
	    }else {
			 update = new Update().set(fieldToUpdate, map.get("value"));    	
	    } 
		mongoTemplate.updateFirst(query, update, Risk.class);
		
	}

	public void updateRiskRegisterLastUpdatedOnSavingRisk(String riskRegisterId, Date updatedOn ) {
		Query query = new Query(Criteria.where("_id").is(riskRegisterId));
        query.addCriteria(Criteria.where("tenant").is(UserContextUtil.getUserContext().getLoggedInUser().getTenant()));
		
        Update update = new Update().set("updatedOn", updatedOn);    	
  
		mongoTemplate.updateFirst(query, update, RiskRegister.class);
	}
	
	public boolean updateRiskRegisterTitle(String riskRegisterId, String registerName) {
		try {
			Query query = new Query(Criteria.where("_id").is(riskRegisterId));
			query.addCriteria(Criteria.where("tenant").is(UserContextUtil.getUserContext().getLoggedInUser().getTenant()));
			
			Update update = new Update().set("registerName", registerName).set("updatedOn", new Date());
			
			mongoTemplate.updateFirst(query, update, RiskRegister.class);
			return true;
		} catch (Exception e) {
			LOGGER.error("Error updating risk register title for ID: {}", riskRegisterId, e);
			return false;
		}
	}

	@Override
	public void updateSosReminderSent(String sosId) {
		Query query = new Query();
		query.addCriteria(Criteria.where("_id").is(sosId));
		
		Update update = new Update().set("reminderSent", true);
		mongoTemplate.updateFirst(query, update, "scrumOfScrums");
		
	}
	
	@Override
	public boolean checkFilterNameExists(String sessionId, String filterName) throws Exception {
	    Query query = new Query();
	    query.addCriteria(Criteria.where("sessionId").is(sessionId)
	        .and("filterName").is(filterName));
	    
	    return mongoTemplate.exists(query, "boardFilter");
	}

}
