package com.bradevan.safe.service;
import com.mongodb.AggregationOptions;
import com.mongodb.BasicDBObject;
import com.mongodb.Cursor;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.bradevan.safe.persistence.entity.BaseEntity;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.ObjectiveCustomView;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.BaseItemRepository;
import com.bradevan.safe.persistence.repository.ObjectiveCustomViewRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.utils.PropertyValidator;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service
public class ObjectiveServiceImpl implements ObjectiveService {

	private static final Logger LOGGER = LoggerFactory.getLogger(ObjectiveServiceImpl.class);
	@Autowired
	private BaseItemRepository baseItemRepository;

	@Autowired
	private StatusRepository statusRepository;

	@Autowired
	private MongoTemplate mongoTemplate;

	@Autowired
	private UserRepository userRepository;

	@Autowired
	private ObjectiveCustomViewRepository objectiveCustomViewRepository;

	@SuppressWarnings("unchecked")
	@Override
	public BaseItem getPortfolioObjective(Map<String, Object> requestBody) throws Exception {
		if (requestBody == null) {
			throw new IllegalArgumentException("requestBody is required");
		}
		String objId = requestBody.get("objectiveId") != null ? requestBody.get("objectiveId").toString() : null;
		if (!PropertyValidator.isValid(objId)) {
			throw new IllegalArgumentException("objectiveId is required");
		}
		String idOfImmutableFieldDateOfAccomplishmentOfOBJ = requestBody.get("objectiveResponsibleFieldId") != null ? requestBody.get("objectiveResponsibleFieldId").toString() : "";

		String idOfImmutableFieldDateOfAccomplishmentOfKR = requestBody.get("KRResponsibleFieldId") != null ? requestBody.get("KRResponsibleFieldId").toString() : "";

		String timePeriodFieldId = requestBody.get("timePeriodFieldId") != null ? requestBody.get("timePeriodFieldId").toString() : "";
		String timePeriodKRFieldId = requestBody.get("timePeriodKRFieldId") != null ? requestBody.get("timePeriodKRFieldId").toString() : "";

		java.util.HashMap<String, Object> objectivesMap = new java.util.HashMap<>();
		objectivesMap.put("objectiveId", objId);
		objectivesMap.put("fetchPIs", "true");

		// Load the objective by its id
		Map<String, Object> loadObjectivesIdResponse = this.loadObjectivesId(objectivesMap);
		LOGGER.debug("Fetched objective with id: {}", objId);
		BaseItem portfolioObjective = (BaseItem) loadObjectivesIdResponse.get("objective");

		LinkedHashMap<String, List<String>> timeperiods = (LinkedHashMap<String, List<String>>) requestBody.get("timeperiods");

		String endTimePeriodFieldId = requestBody.get("endTimePeriodFieldId") != null ? requestBody.get("endTimePeriodFieldId").toString() : "";
		String endTimePeriodKRFieldId = requestBody.get("endTimePeriodKRFieldId") != null ? requestBody.get("endTimePeriodKRFieldId").toString() : "";
		Boolean byObjectives = requestBody.get("byObjectives") != null ? (Boolean) requestBody.get("byObjectives") : Boolean.TRUE;
		Boolean byKrs = requestBody.get("byKrs") != null ? (Boolean) requestBody.get("byKrs") : Boolean.TRUE;

		LinkedHashMap<String, List<String>> krTimeperiods = (LinkedHashMap<String, List<String>>) requestBody.get("krTimeperiods");

		if (PropertyValidator.isValid(portfolioObjective)) {
			// Apply the request's filters to the single objective.
			List<BaseItem> objectiveGroups = Arrays.asList(portfolioObjective);
			if (PropertyValidator.isValid(timeperiods) && !timeperiods.isEmpty()) {
				applyTimePeriodFilterOnObjectivesWithExistingChildren(objectiveGroups, timeperiods, timePeriodFieldId, timePeriodKRFieldId, endTimePeriodFieldId, endTimePeriodKRFieldId, byObjectives, byKrs, krTimeperiods);
			}

			List<String> themeAssociationFilterIds = (List<String>) requestBody.get("themeAssociationFilter");
			if (PropertyValidator.isValid(themeAssociationFilterIds) && !themeAssociationFilterIds.isEmpty()) {
				applyThemeAssociationFilterOnHierarchy(objectiveGroups, themeAssociationFilterIds);
			}
			List<String> collectionIds = (List<String>) requestBody.get("collections");
			if (PropertyValidator.isValid(collectionIds) && !collectionIds.isEmpty()) {
				applyCollectionAssociationFilterOnHierarchy(objectiveGroups, collectionIds);
			}
			if (requestUsesLeveledObjectiveFilters((HashMap<String, Object>) requestBody)) {
				pruneExpandedObjectiveDirectChildrenByL2((HashMap<String, Object>) requestBody, portfolioObjective);
			}
		}

		if (PropertyValidator.isValid(portfolioObjective)) { // if the objective exists

			if (PropertyValidator.isValid(portfolioObjective.getFields())) { // if there are fields
				Map<String, Object> objectFields = portfolioObjective.getFields();
				if (PropertyValidator.isValid(objectFields)) { // if the fields exist
					Map<String, Object> responsible = (Map<String, Object>) objectFields.get(idOfImmutableFieldDateOfAccomplishmentOfOBJ);
					if (PropertyValidator.isValid(responsible)) {
						objectFields.put("responsible", responsible.get("fullName")); // renaming responsible field
					}
					Map<String, Object> timePeriodField = (Map<String, Object>) objectFields.get(timePeriodFieldId);
					if (PropertyValidator.isValid(timePeriodField)) {
						String title = (String) timePeriodField.get("title");
						String selectedYear = String.valueOf(timePeriodField.get("selectedYear"));
						objectFields.put("timePeriod", title + '-' + selectedYear); // renaming time period field
					}
					objectFields.keySet().retainAll(Arrays.asList("responsible", "timePeriod")); // removing the rest of fields
				}

			}

			if (PropertyValidator.isValid(portfolioObjective.getBaseItemList())) { // if there are children
				for (BaseItem baseItem : portfolioObjective.getBaseItemList()) {
					Map<String, Object> baseItemFields = baseItem.getFields();
					if (PropertyValidator.isValid(baseItemFields)) { // if the fields exist
						if ("KR".equalsIgnoreCase(baseItem.getType())) {
							Map<String, Object> responsible = (Map<String, Object>) baseItemFields.get(idOfImmutableFieldDateOfAccomplishmentOfKR);
							if (PropertyValidator.isValid(responsible)) {
								baseItemFields.put("responsible", responsible.get("fullName")); // renaming responsible field
							}
							Map<String, Object> timePeriodField = (Map<String, Object>) baseItemFields.get(timePeriodKRFieldId);
							if (PropertyValidator.isValid(timePeriodField)) {
								String title = (String) timePeriodField.get("title");
								String selectedYear = String.valueOf(timePeriodField.get("selectedYear"));
								baseItemFields.put("timePeriod", title + '-' + selectedYear); // renaming time period field
							}
						} else {
							Map<String, Object> responsible = (Map<String, Object>) baseItemFields.get(idOfImmutableFieldDateOfAccomplishmentOfOBJ);
							if (PropertyValidator.isValid(responsible)) {
								baseItemFields.put("responsible", responsible.get("fullName")); // renaming responsible field
							}
							Map<String, Object> timePeriodField = (Map<String, Object>) baseItemFields.get(timePeriodFieldId);
							if (PropertyValidator.isValid(timePeriodField)) {
								String title = (String) timePeriodField.get("title");
								String selectedYear = String.valueOf(timePeriodField.get("selectedYear"));
								baseItemFields.put("timePeriod", title + '-' + selectedYear); // renaming time period field
							}
						}
						baseItemFields.keySet().retainAll(Arrays.asList("responsible", "timePeriod")); // removing the rest of fields

					}
				}
			}
		}

		return portfolioObjective;
	}

	@Override
	public Map<String, Object> editCustomView(Map<String, Object> requestBody) throws Exception {
		Map<String, Object> response = new HashMap<>();
		// check if the properties are valid
		if (!requestBody.containsKey("id")) {
			response.put("success", false);
			return response;
		}
		String objectiveCustomViewId = (String) requestBody.get("id");

		ObjectiveCustomView objectiveCustomView = objectiveCustomViewRepository.findOne(objectiveCustomViewId);

		if (PropertyValidator.isValid(objectiveCustomView)) { // if the view exists
			if (PropertyValidator.isValid(requestBody.get("title"))) { // if the title exists
				String title = (String) requestBody.get("title");
				objectiveCustomView.setTitle(title);
			}
			if (PropertyValidator.isValid(requestBody.get("status"))) { // if the status exists
				LinkedHashMap<String, String> status = (LinkedHashMap<String, String>) requestBody.get("status");
				if (PropertyValidator.isValid(status)) {
					String statusId = status.get("id");
					if (PropertyValidator.isValid(statusId)) {
						Status statusFetched = statusRepository.findById(statusId);
						if (PropertyValidator.isValid(statusFetched)) {
							objectiveCustomView.setStatus(statusFetched);
						}
					}
				}
			}
			Map<String, Object> fields = objectiveCustomView.getFields();

			if (PropertyValidator.isValid(requestBody.get("responsible"))) { // if the responsible exists
				LinkedHashMap<String, String> responsible = (LinkedHashMap<String, String>) requestBody.get("responsible");
				if (PropertyValidator.isValid(responsible)) {
					String responsibleId = responsible.get("id");
					if (PropertyValidator.isValid(responsibleId)) {
						User responsibleFetched = userRepository.findById(responsibleId);
						if (PropertyValidator.isValid(responsibleFetched)) {
							fields.put("responsible", responsibleFetched);
						}
					}
				}
			}
			if (PropertyValidator.isValid(requestBody.get("associatedTeams"))) { // if the teams exist
				List<String> listOfTeams = (List<String>) requestBody.get("associatedTeams");
				objectiveCustomView.setAssociatedTeams(listOfTeams);
			}
			objectiveCustomViewRepository.save(objectiveCustomView);
		} else {
			response.put("success", false);
			return response;
		}
		response.put("success", true);

		return response;
	}

	@Override
	public Map<String, Object> editBaseItem(Map<String, Object> requestBody) throws Exception {
		Map<String, Object> response = new HashMap<>();
		// check if the properties are valid
		if (!requestBody.containsKey("id")) {
			response.put("success", false);
			return response;
		}
		String baseItemId = (String) requestBody.get("id");
		BaseItem baseItem = baseItemRepository.findOne(baseItemId);

		if (PropertyValidator.isValid(baseItem)) { // if the base item exists
			if (PropertyValidator.isValid(requestBody.get("title"))) { // if the title exists
				String title = (String) requestBody.get("title");
				baseItem.setTitle(title);
			}
			if (PropertyValidator.isValid(requestBody.get("status"))) { // if the status exists
				LinkedHashMap<String, String> status = (LinkedHashMap<String, String>) requestBody.get("status");
				if (PropertyValidator.isValid(status)) {
					String statusId = status.get("id");
					if (PropertyValidator.isValid(statusId)) {
						Status statusFetched = statusRepository.findById(statusId);
						if (PropertyValidator.isValid(statusFetched)) {
							baseItem.setStatus(statusFetched);
						}
					}
				}
			}
			Map<String, Object> fields = baseItem.getFields();
			if (!PropertyValidator.isValid(fields)) {
				fields = new HashMap<>();
				baseItem.setFields(fields);
			}

			if (PropertyValidator.isValid(requestBody.get("responsible"))) {
				LinkedHashMap<String, String> responsible = (LinkedHashMap<String, String>) requestBody.get("responsible");
				String responsibleFieldId = (String) requestBody.get("responsibleFieldId");
				if (PropertyValidator.isValid(responsible)) {
					String responsibleId = responsible.get("id");
					if (PropertyValidator.isValid(responsibleId)) {
						User responsibleFetched = userRepository.findById(responsibleId);
						if (PropertyValidator.isValid(responsibleFetched) && PropertyValidator.isValid(responsibleFieldId)) {
							fields.put(responsibleFieldId, responsibleFetched);
						}
					}
				}
			}

			if (PropertyValidator.isValid(requestBody.get("associatedTeams"))) {
				List<String> listOfTeams = (List<String>) requestBody.get("associatedTeams");
				String teamsFieldId = (String) requestBody.get("teamsFieldId");
				fields.put(teamsFieldId, listOfTeams);
			}

			baseItemRepository.save(baseItem);
		} else {
			response.put("success", false);
			return response;
		}
		response.put("success", true);

		return response;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Map<String, Object> getWeeklyDoneKRs(Map<String, Object> requestBody) throws Exception {
		Map<String, Object> response = new HashMap<>();

		// check if the properties are valid
		if (!requestBody.containsKey("keyResultIds")) {
			response.put("success", false);
			return response;
		}
		List<String> keyResultIds = (List<String>) requestBody.get("keyResultIds");

		if (PropertyValidator.isValid(keyResultIds)) {

			List<BaseItem> krs = baseItemRepository.findIdAndStatusByIdIn(keyResultIds);
			if (PropertyValidator.isValid(krs)) {
				Set<String> doneKrsIds = krs.stream().filter(k -> k.getStatus() != null && "Done".equalsIgnoreCase(k.getStatus().getCategory())).map(BaseEntity::getId).collect(Collectors.toSet());
				SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
				String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));

				// Create the aggregation pipeline
				BasicDBObject matchCriteria = new BasicDBObject("meta.tenant", tenant).append("changes.status.category", "Done").append("itemId", new BasicDBObject("$in", doneKrsIds));

				DBObject match = new BasicDBObject("$match", matchCriteria);

				BasicDBObject sortCriteria = new BasicDBObject("eventTime", 1);
				DBObject sort = new BasicDBObject("$sort", sortCriteria);

				List<DBObject> pipeline = Arrays.asList(match, sort);

				DBCollection collection = mongoTemplate.getCollection("baseItemTimeSeries");
				AggregationOptions options = AggregationOptions.builder().allowDiskUse(false).build();

				Cursor cursor = collection.aggregate(pipeline, options);
				// Create a map to store the results
				Map<String, Object> map = new HashMap<>();

				// Iterate through the cursor and process each document
				while (cursor.hasNext()) {
					DBObject document = cursor.next();

					// Check if the 'document' is not null
					if (document != null) {
						// Access specific fields by key
						String itemId = (String) document.get("itemId");
						Date eventTime = (Date) document.get("eventTime");

						// Store the result in the map
						map.put(itemId, eventTime);
					}
				}
				response.put("success", true);
				response.put("keyResultDates", map);
			}
		}

		return response;
	}

}
