package com.bradevan.safe.persistence.repository;

import com.mongodb.DBRef;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.BaseEntity;
import com.bradevan.safe.persistence.entity.BoardFilter;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.IssueType;
import com.bradevan.safe.persistence.entity.Risk;
import com.bradevan.safe.persistence.entity.RiskRegister;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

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

	private static final Logger LOGGER = LoggerFactory
			.getLogger(CustomRepositoryImpl.class);




	
	public void creatTeamMatrixBySession(String sourceSessionId,String targetSessionId,Map tableHash,Map teamsBySessionId){
		List<Map> sourceTeams=(List<Map>)teamsBySessionId.get(sourceSessionId);
		List<Map> targetTeams=(List<Map>)teamsBySessionId.get(targetSessionId);
	    Map teamMap=new HashMap<>();
	    for(int t1=0;t1<sourceTeams.size();t1++){
	    	String sTeamId=(String)sourceTeams.get(t1).get("id");
	    	for(int t2=0;t2<targetTeams.size();t2++){
	    		String tTeamId=(String)targetTeams.get(t2).get("id");
	    		if(PropertyValidator.isValid(sTeamId) && PropertyValidator.isValid(tTeamId)) {
	    			teamMap.put(sTeamId+"-"+tTeamId,0);
	    		}
	    	}
	    }
	    tableHash.put(sourceSessionId+"-"+targetSessionId,teamMap);
	}
	
	@Override
	public Map calculateDataForFeatureDependenciesByFeatureTab(ArrayList list,ArrayList boards) throws Exception {
		HashMap<String, Object> tableHash = new HashMap<String, Object>();
		HashMap<String, Object> tableHashByBoards = new HashMap<String, Object>();
		HashMap<String, Object> tableHashByBoardsByTeams = new HashMap<String, Object>();
		for (int i = 0; i < boards.size(); i++) {
			HashMap<String, Object> board = (HashMap<String, Object>) boards.get(i);
			String boardId = (String) board.get("sessionId");
			List<Map> teams = (List<Map>) board.get("teams");
			for (int j = 0; j < boards.size(); j++) {
				HashMap<String, Object> board2 = (HashMap<String, Object>) boards.get(j);
				String boardId2 = (String) board2.get("sessionId");
				List<Map> subTeams = (List<Map>) board2.get("teams");
				if (!PropertyValidator.isValid(tableHashByBoards.get(boardId + "-" + boardId2))) {
					tableHashByBoards.put(boardId + "-" + boardId2, 0);
				}
				if (!PropertyValidator.isValid(tableHashByBoardsByTeams.get(boardId + "-" + boardId2))) {
					Map teamMap = new HashMap<String, Object>();					
					for (int t1 = 0; t1 < teams.size(); t1++) {
						String sTeamId = (String) teams.get(t1).get("id");
						for (int t2 = 0; t2 < subTeams.size(); t2++) {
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

		for (int i = 0; i < list.size(); i++) {
			HashMap<String, Object> dep = (HashMap<String, Object>) list.get(i);
			HashMap<String, Object> sBoard = (HashMap<String, Object>) dep.get("sBoard");
			HashMap<String, Object> sTeam = (HashMap<String, Object>) dep.get("sTeam");
			String sourceSessionId = null;
			String sTeamId = null;
			if (PropertyValidator.isValid(sBoard)) {
				sourceSessionId = (String) sBoard.get("sessionId");
			}
			if (PropertyValidator.isValid(sTeam)) {
				sTeamId = (String) sTeam.get("id");
			}

			HashMap<String, Object> tBoard = (HashMap<String, Object>) dep.get("tBoard");
			HashMap<String, Object> tTeam = (HashMap<String, Object>) dep.get("tTeam");
			String targetSessionId = null;
			String tTeamId = null;
			
			if(PropertyValidator.isValid(tBoard)) {
				targetSessionId=(String) tBoard.get("sessionId");
			}
			if(PropertyValidator.isValid(tTeam)) {
				tTeamId=(String) tTeam.get("id");
			}

			if (PropertyValidator.isValid(sourceSessionId) && PropertyValidator.isValid(targetSessionId)) {
				if (!PropertyValidator.isValid(tableHashByBoards.get(sourceSessionId + "-" + targetSessionId))) {
					tableHashByBoards.put(sourceSessionId + "-" + targetSessionId, 0);
				}
				tableHashByBoards.put(sourceSessionId + "-" + targetSessionId,
						(int) tableHashByBoards.get(sourceSessionId + "-" + targetSessionId) + 1);

				if (PropertyValidator.isValid(sTeamId) && PropertyValidator.isValid(tTeamId)) {
					Map teamMatrix = (Map) tableHashByBoardsByTeams.get(sourceSessionId + "-" + targetSessionId);
					if(PropertyValidator.isValid(teamMatrix)) {
						if (!PropertyValidator.isValid(teamMatrix.get(sTeamId + "-" + tTeamId))) {
							teamMatrix.put(sTeamId + "-" + tTeamId, 0);
						}
						teamMatrix.put(sTeamId + "-" + tTeamId, (int) teamMatrix.get(sTeamId + "-" + tTeamId) + 1);
					}
					
				}
			}
		}		
		tableHash.put("data", tableHashByBoards);
		tableHash.put("dataByTeams", tableHashByBoardsByTeams);
		return tableHash;
	}
	
	public int countByStatusIdAndRegister(List<String> ids, String statusId,String riskRegisterId) {
		Integer riskCount=0;
		ArrayList<ObjectId> objectIds = new ArrayList<ObjectId>();
		for (String sid : ids) {
			objectIds.add(new ObjectId(sid));
		}
		Query query = new Query();
		query.addCriteria(
				Criteria.where("_id").in(objectIds).and("status.$id").is(new ObjectId(statusId)).and("riskRegister.$id").is(new ObjectId(riskRegisterId)));
		riskCount = (int) mongoTemplate.count(query, Risk.class);
		return riskCount;
	}

	@Autowired
	private IssueTypeRepository issueTypeRepository;

	@Override
	public void createDefaulBuckets() {
		List<IssueType> defaultList = new ArrayList<>();
		Query query = new Query();
		query.addCriteria(Criteria.where("archive").ne(true));
		query.addCriteria(Criteria.where("isBucket").is(true));
		query.addCriteria(Criteria.where("isDefault").is(true));
		if (PropertyValidator.isValid(UserContextUtil.getUserContext())) {
			query.addCriteria(Criteria.where("tenant").is(UserContextUtil.getUserContext().getCurrentCompany().getTenant()));
		}
		query.fields().include("_id");
		query.fields().include("title");

		Long count = mongoTemplate.count(query, IssueType.class);

		if (!PropertyValidator.isValid(count) || count < 1) {
			defaultList.add(new IssueType(ObjectId.get().toString(), "(Global) Unparented Stories",
					Boolean.valueOf(true), Boolean.valueOf(true), Boolean.valueOf(true)));
			defaultList.add(new IssueType(ObjectId.get().toString(), "(Global) Bugs", Boolean.valueOf(true),
					Boolean.valueOf(true), Boolean.valueOf(true)));
			issueTypeRepository.save(defaultList);
		}
	}

	

	public void inlineSaveRisk(Map map) {

		String riskId = (String) map.get("riskId");
		String fieldToUpdate = (String) map.get("fieldToUpdate");
		Query query = new Query(Criteria.where("_id").is(riskId));
		query.addCriteria(Criteria.where("tenant").is(UserContextUtil.getUserContext().getLoggedInUser().getTenant()));
		Update update;
		if(fieldToUpdate.equalsIgnoreCase("status")){
			Map newValue = (Map) map.get("value");
			DBRef statusRef = new DBRef("status",newValue.get("id"));
			update = new Update().set(fieldToUpdate, statusRef);
		}
		else if(fieldToUpdate.equalsIgnoreCase("responsible")){
            Map newValue = (Map) map.get("value");
            DBRef responsibleRef = new DBRef("user",newValue.get("id"));
            update = new Update().set(fieldToUpdate, responsibleRef);
        }
		else if(fieldToUpdate.equalsIgnoreCase("raisedDate")){
			String newValue = (String) map.get("value");
			Instant instant = Instant.parse(newValue);
			Date raisedDate = Date.from(instant);
			update = new Update().set(fieldToUpdate, raisedDate);

		}
		else if(fieldToUpdate.equalsIgnoreCase("resolutionDate")){
			String newValue = (String) map.get("value");
			Instant instant = Instant.parse(newValue);
			Date resolutionDate = Date.from(instant);
			update = new Update().set(fieldToUpdate, resolutionDate);
		}
		else{
			update = new Update().set(fieldToUpdate, map.get("value"));
		}

		
		mongoTemplate.updateFirst(query, update, Risk.class);

		}

	public void updateRiskRegisterLastUpdatedOnSavingRisk(String riskRegisterId,Date updatedOn){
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
			// Log the error for debugging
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
		query.addCriteria(
				Criteria.where("sessionId").is(sessionId).and("filterName").is(filterName));
		return mongoTemplate.exists(query, "boardFilter");
	}

	@Override
	public List<BoardFilter> findDependencyFiltersBySessionAndUser(String sessionId, String userId) {
		Query query = new Query();
		try {
			query.addCriteria(Criteria.where("type").is("dependency"));
			query.addCriteria(Criteria.where("tenant").is(UserContextUtil.getUserContext().getLoggedInUser().getTenant()));
			query.addCriteria(Criteria.where("sessionId").is(sessionId));
			Criteria userCriteria = new Criteria().orOperator(
					Criteria.where("userId").is(null),
					Criteria.where("userId").is(userId)
					);
			query.addCriteria(userCriteria);
			return mongoTemplate.find(query, BoardFilter.class);
		} catch (Exception e) {
			LOGGER.error("Error Finding Dependency Filters: {}", StringUtils.getTraceString(e));
		} 
		return null;
	}

	@Override
	public List<Company> findActiveCompaines() {
		Query query = new Query();
		query.addCriteria(Criteria.where("archive").ne(true));
		query.addCriteria(Criteria.where("rowStatus").ne(1));
Date now = new Date();
// Active while the expiry date lies ahead, or, without an expiry date, the next payment date does
Criteria expiryActive = new Criteria().andOperator(
    Criteria.where("expiryDate").ne(null),
    Criteria.where("expiryDate").gte(now)
);
Criteria nextPaymentActive = new Criteria().andOperator(
    Criteria.where("expiryDate").is(null),
    Criteria.where("nextPaymentDate").ne(null),
    Criteria.where("nextPaymentDate").gte(now)
);

query.addCriteria(new Criteria().orOperator(expiryActive, nextPaymentActive));

		query.fields().include("_id");
		query.fields().include("name");
		query.fields().include("expiryDate");
		query.fields().include("nextPaymentDate");
		query.fields().include("tenant");
		return mongoTemplate.find(query, Company.class);
	}

	@Override
	public List<String> getActiveAlmAccounts(List companies) {
		List<Company> companyList = (List<Company>) companies;
		List<String> tenantIds = companyList.stream().map(BaseEntity::getTenant).filter(Objects::nonNull).collect(Collectors.toList());
		Query query = new Query();
		query.addCriteria(Criteria.where("archive").is(false));
		query.addCriteria(Criteria.where("tenant").in(tenantIds));
		query.fields().include("_id"); 
		List<AlmAccount> accounts = mongoTemplate.find(query, AlmAccount.class);
		return accounts.stream().map(a -> a.getId().toString()).collect(Collectors.toList());
	}
}
