package com.bradevan.safe.service;

import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.safe.persistence.entity.Conversation;
import com.bradevan.safe.persistence.entity.FieldEntity;
import com.bradevan.safe.persistence.entity.Fields;
import com.bradevan.safe.persistence.entity.FieldsLayout;
import com.bradevan.safe.persistence.entity.Risk;
import com.bradevan.safe.persistence.entity.RiskLevel;
import com.bradevan.safe.persistence.entity.RiskMatrix;
import com.bradevan.safe.persistence.entity.RiskRegister;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.Watcher;
import com.bradevan.safe.persistence.entity.dto.UserContextDTO;
import com.bradevan.safe.persistence.repository.ConversationRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.RiskRegisterRepository;
import com.bradevan.safe.persistence.repository.RiskRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.persistence.repository.WatcherRepository;
import com.bradevan.safe.utils.ApiV1CustomFieldFormatter;
import com.bradevan.safe.utils.HtmlToPlainTextUtil;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.TenantContextUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Servce to provide detailed information of Boards and Risk Registers by given filter criteria full or key-based
 *
 */
@Component("RiskAPIService")
@Transactional
public class RiskAPIServiceImpl implements RiskAPIService {

  private static final Logger LOGGER = LoggerFactory.getLogger(RiskAPIServiceImpl.class);

  @Autowired
  private MongoTemplate mongoTemplate;

  @Autowired
  private CustomRepositoryImpl<?> customRepositoryImpl;

  @Autowired
  private APIServiceImpl apiServiceImpl;

  @Autowired
  private RiskRegisterRepository riskRegisterRepository;

  @Autowired
  private RiskRepository riskRepository;

  @Autowired
  private StatusRepository statusRepository;

  @Autowired
  private WatcherRepository watcherRepository;

  @Autowired
  private UserRepository userRepository;

  @Autowired
  private ConversationRepository conversationRepository;

  @Autowired
  private SessionBoardRepository sessionBoardRepository;

  @Autowired
  private SessionRepository sessionRepository;

  //Transient request-scoped keys to pass parent RiskRegister data (registerKey, layout, risk matrix
  //and sorted bands) to the per-risk getDataBySelectedFieldsForRisk mapper without changing its signature.
  private static final String HINT_REGISTER_KEY = "__registerKey";
  private static final String HINT_LAYOUT = "__layout";
  private static final String HINT_RISK_MATRIX = "__riskMatrix";
  private static final String HINT_SORTED_BANDS = "__sortedBands";

  /**
   * Method to fetch a page of Risk Registers present in tenant database
   *
   * @return DBObject
  */
  private List<DBObject> getAllRiskRegister(int startAt, int pageLimit){
    // Only non-archived registers of the current tenant are paged. skip and limit are applied in
    // that order on the cursor.
    final Query query = new Query();
    query.addCriteria(Criteria.where("archive").is(false));
    query.addCriteria(Criteria.where("tenant").is(getCurrentTenant()));
    query.fields().include("_id");
    DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate()
            .getCollection("riskRegister").find(query.getQueryObject()).skip(startAt).limit(pageLimit);
    List<DBObject> listOfRiskRegister = dbCursorPrefix.toArray();
    return listOfRiskRegister;
  }

  /**
   * Method to fetch all Risk linked with risk register in tenant database by given page size
   *
   * @return DBObject
   */
  private List<DBObject> getAllRiskByRiskRegisterIdWithLimit(String riskRegisterId, int startAt, int pageLimit){
    final Query query = new Query();
    query.addCriteria(Criteria.where("archive").is(false));
    query.addCriteria(Criteria.where("tenant").is(getCurrentTenant()));
    // Matches risks through the riskRegister DBRef's $id, so riskRegisterId must be a valid
    // ObjectId hex string.
    query.addCriteria(Criteria.where("riskRegister.$id").is(new ObjectId(riskRegisterId)));
    DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate()
            .getCollection("risk").find(query.getQueryObject()).skip(startAt).limit(pageLimit);
    List<DBObject> listOfRiskWithLinkedRiskRegister = dbCursorPrefix.toArray();
    return listOfRiskWithLinkedRiskRegister;
  }

  /**
   * Method to fetch the Risk with the given id in tenant database
   *
   * @return DBObject
   */
  private List<DBObject> getRiskByRiskId(String id){
    final Query query = new Query();
    query.addCriteria(Criteria.where("archive").is(false));
    query.addCriteria(Criteria.where("tenant").is(getCurrentTenant()));
    query.addCriteria(Criteria.where("_id").is(new ObjectId(id)));
    DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate()
        .getCollection("risk").find(query.getQueryObject());
    List<DBObject> listOfRiskWithLinkedRiskRegister = dbCursorPrefix.toArray();
    return listOfRiskWithLinkedRiskRegister;
  }

  /**
   * Method to fetch all Sessions linked with the given Risk Register with page limit
   *
   * @return DBObject
   */
  private List<DBObject> getSessionLinkedWithRiskRegister(String riskRegisterId, int startAt, int pageLimit, boolean isLimitedData){
    final Query query = new Query();
    query.addCriteria(Criteria.where("archive").is(false));
    query.addCriteria(Criteria.where("tenant").is(getCurrentTenant()));
    query.fields().include("_id");
    query.fields().include("title");
    query.fields().include("prefix");
    query.fields().include("activeSessionBoard");
    // Sessions are matched by the $id of their riskRegister DBRef. The projection keeps only the
    // fields used to build board entries.
    query.addCriteria(Criteria.where("riskRegister.$id").is(new ObjectId(riskRegisterId)));
    DBCursor dbCursorPrefix = null;
    if (isLimitedData) {
      dbCursorPrefix = customRepositoryImpl.getMongoTemplate()
          .getCollection("session").find(query.getQueryObject()).skip(startAt).limit(pageLimit);
    }
    else {
      dbCursorPrefix = customRepositoryImpl.getMongoTemplate()
          .getCollection("session").find(query.getQueryObject());
    }

    List<DBObject> listOfSessionsLinkedToRiskRegister = dbCursorPrefix.toArray();
    return listOfSessionsLinkedToRiskRegister;
  }

  /**
   * Method to build risk register list as per provided sub-list of fields required for response object in json response
   * @param fields list of fields to be returned in json response
   * @param expand list to the sub-fields to be returned in json response
   * @param startAt default value
   * @param pageLimit default value
   * @return HashMap<String, Object>
   */
  @Override
  public HashMap<String, Object> getListOfRiskRegister(String fields, String expand, int startAt, int pageLimit)
      throws Exception {
    LinkedHashMap<String, Object> responseJson = new LinkedHashMap<>();
    List<DBObject> listOfRiskRegister = getAllRiskRegister(startAt, pageLimit);
    Map<String, Status> statusMapByIds = getAndBuildMapForStatus(listOfRiskRegister);
    // total is the count of all non-archived registers, not of the current page, so clients can
    // page with startAt and pageLimit.
    long totalRiskRegister = mongoTemplate.count(new Query(Criteria.where("archive").is(false)
        .and("tenant").is(getCurrentTenant())), RiskRegister.class);
    if(PropertyValidator.isValid(listOfRiskRegister)){
      Set<Object> riskRegisterList = Collections.newSetFromMap(new IdentityHashMap<>());
      HashMap<String, String> fieldsMap = apiServiceImpl.getfieldsMap(fields, expand);
      for (DBObject riskRegister : listOfRiskRegister ){
        LinkedHashMap<String, Object> riskRegisterData = getDataBySelectedFieldsForRiskRegister(riskRegister, fieldsMap, statusMapByIds);
        if (PropertyValidator.isValid(riskRegisterData)) {
          riskRegisterList.add(riskRegisterData);
        }
      }
      // Both branches return the same envelope, with data as an empty list when the page has no
      // registers.
      responseJson.put("startAt", startAt);
      responseJson.put("pageLimit", pageLimit);
      responseJson.put("total", totalRiskRegister);
      responseJson.put("data", riskRegisterList);
    }
    else{
      responseJson.put("startAt", startAt);
      responseJson.put("pageLimit", pageLimit);
      responseJson.put("total", totalRiskRegister);
      responseJson.put("data", new ArrayList<Object>());
    }

    return responseJson;
  }

  /**
   * Method to create & build map of status linked with Risk Register
   * @param listOfRiskRegister list of risk register
   * @return Map of status linked with Risk Register
   */
  private Map<String, Status> getAndBuildMapForStatus(List<DBObject> listOfRiskRegister) throws Exception{
    List<String> statusLinkToRiskRegister = new ArrayList<>();
    for (DBObject riskRegister : listOfRiskRegister ){
      DBRef statusRef = (DBRef) riskRegister.get("status");
      if(PropertyValidator.isValid(statusRef)){
        statusLinkToRiskRegister.add(String.valueOf(statusRef.getId()));
      }
    }
    // One batched status lookup for the whole page. Registers without a status ref add no id.
    List<Status> allStatuses = statusRepository.findByIdIn(statusLinkToRiskRegister);
    Map<String, Status> statusMapByIds = new HashMap<>();
    for(Status status : allStatuses){
      statusMapByIds.put(status.getId(), status);
    }
    return statusMapByIds;
  }

  /**
   * Method to build the risk register data by given field parameters which needs to be returned in response
   * @param riskRegister risk register
   * @param fieldsMap map of fields which needs to be included/excluded in response
   * @param statusMapByIds statuses by id
   * @return LinkedHashMap included & excluded data
   */
  private LinkedHashMap<String, Object> getDataBySelectedFieldsForRiskRegister(DBObject riskRegister, HashMap<String, String> fieldsMap, Map<String, Status> statusMapByIds){
    LinkedHashMap<String, Object> linkedRiskData = new LinkedHashMap<>();

    try{
      // Each key is emitted when it or "all" is present in fieldsMap. Any other keys in fieldsMap
      // are ignored here.
      if (PropertyValidator.isValid(fieldsMap.get("all")) || PropertyValidator.isValid(fieldsMap.get("key"))){
        linkedRiskData.put("key", riskRegister.get("registerKey"));
      }
      if (PropertyValidator.isValid(fieldsMap.get("all")) || PropertyValidator.isValid(fieldsMap.get("title"))){
        linkedRiskData.put("title", riskRegister.get("registerName"));
      }
      if (PropertyValidator.isValid(fieldsMap.get("all")) || PropertyValidator.isValid(fieldsMap.get("id"))){
        linkedRiskData.put("id", String.valueOf(riskRegister.get("_id")));
      }
      if (PropertyValidator.isValid(fieldsMap.get("all")) || PropertyValidator.isValid(fieldsMap.get("createdBy"))) {
        linkedRiskData.put("createdBy", riskRegister.get("createdBy"));
      }
      if (PropertyValidator.isValid(fieldsMap.get("all")) || PropertyValidator.isValid(fieldsMap.get("status"))) {
        if (PropertyValidator.isValid(riskRegister.get("status"))) {
          DBRef statusRef = (DBRef) riskRegister.get("status");
          // Status is emitted only when the ref resolves in the preloaded map. A status id missing
          // from the map leaves the key out.
          if (PropertyValidator.isValid(statusRef) && PropertyValidator.isValid(statusRef.getId()) && PropertyValidator.isValid(statusMapByIds.get(statusRef.getId().toString()))) {
            Status status = statusMapByIds.get(statusRef.getId().toString());
            HashMap<String, Object> statusData = new HashMap<>();
            statusData.put("status", status.getTitle());
            statusData.put("id", status.getId());
            linkedRiskData.put("status", statusData);
          }
        }
      }
      return linkedRiskData;
    }
    catch (Exception e){
      LOGGER.error("Error occurred while build objectice Data By fields by api key -> ", e);
    }
    return linkedRiskData;
  }

  /**
   * Method to build the list of risk linked with risk register as per fields provided in response
   * @param riskRegisterId risk register id
   * @param fields list of fields to be returned in json response
   * @param expand list to the sub-fields to be returned in json response
   * @param startAt default value
   * @param pageLimit default value
   * @return HashMap<String, Object>
   */
  @Override
  public HashMap<String, Object> getListOfRiskByRiskRegister(String riskRegisterId, String fields, String expand, int startAt, int pageLimit) throws Exception{
      getRiskRegisterLinkedBoards(riskRegisterId, startAt, pageLimit);
      LinkedHashMap<String, Object> responseJson = new LinkedHashMap<>();
      List<DBObject> listOfLinkedRisks = getAllRiskByRiskRegisterIdWithLimit(riskRegisterId, startAt, pageLimit);
      // total counts every risk linked to the register, not just this page.
      List<Risk> allRiskLinkToRiskRegister = riskRepository.findAllByRiskRegisterId(riskRegisterId);
      //Pre-load parent RiskRegister once per request so the per-risk mapper can compose
      //human-friendly IDs (<registerKey>-<riskNumber>) and resolve typed custom-field values
      //via the layout snapshot. Stamped as transient request-scoped hint keys on each
      //DBObject so the existing getDataBySelectedFieldsForRisk(DBObject, fieldsMap) signature
      //stays unchanged.
      String registerKeyPrefix = null;
      FieldsLayout registerLayout = null;
      RiskMatrix registerRiskMatrix = null;
      List<RiskLevel> sortedBands = null;
      if (PropertyValidator.isValid(riskRegisterId)) {
        // The register pre-load resolves the tenant through TenantContextUtil. The risk queries
        // themselves filter on the apiKeyTenant value from getCurrentTenant.
        String tenant = TenantContextUtil.resolveCurrentTenant();
        if (PropertyValidator.isValid(tenant)) {
          try {
            RiskRegister rr = riskRegisterRepository.findByIdAndTenant(riskRegisterId, tenant);
            if (PropertyValidator.isValid(rr)) {
              if (PropertyValidator.isValid(rr.getRegisterKey())) {
                registerKeyPrefix = rr.getRegisterKey();
              }
              registerLayout = rr.getLayout();
              registerRiskMatrix = rr.getRiskMatrix();
              //Sort risk-level bands DESC by lowerLimit once per request so computeRiskLevel
              //needs no per-risk re-sort.
              sortedBands = sortRiskLevelBandsDesc(registerRiskMatrix);
            }
          } catch (Exception e) {
            LOGGER.warn("Risk register pre-load failed for {}: {}", riskRegisterId, StringUtils.getTraceString(e));
          }
        }
      }
      if (PropertyValidator.isValid(listOfLinkedRisks)) {
        for (DBObject r : listOfLinkedRisks) {
          if (r == null) continue;
          // Hint keys are put only on the in-memory DBObjects from this page's cursor. This class
          // never writes them back to the risk collection. Each one is set only when its value is
          // non-null, so readers must treat a missing hint as "pre-load unavailable".
          if (registerKeyPrefix != null) r.put(HINT_REGISTER_KEY, registerKeyPrefix);
          if (registerLayout != null) r.put(HINT_LAYOUT, registerLayout);
          if (registerRiskMatrix != null) r.put(HINT_RISK_MATRIX, registerRiskMatrix);
          if (sortedBands != null) r.put(HINT_SORTED_BANDS, sortedBands);
        }
      }
      // data is a set of per-risk maps. An empty page returns an empty list with the same
      // envelope.
      if(PropertyValidator.isValid(listOfLinkedRisks)){
        Set<Object> riskList = Collections.newSetFromMap(new IdentityHashMap<>());
        HashMap<String, String> fieldsMap = apiServiceImpl.getfieldsMap(fields, expand);
        RiskDataMapping(riskList, listOfLinkedRisks, fieldsMap);
        responseJson.put("startAt", startAt);
        responseJson.put("pageLimit", pageLimit);
        responseJson.put("total", allRiskLinkToRiskRegister.size());
        responseJson.put("data", riskList);
      }
      else{
        responseJson.put("startAt", startAt);
        responseJson.put("pageLimit", pageLimit);
        responseJson.put("total", allRiskLinkToRiskRegister.size());
        responseJson.put("data", new ArrayList<Object>());
      }

    return responseJson;
  }

  /**
   * Method to prepare risk list as per the provided risk and filtering using fields maintained in fieldMaps
   * @param riskList
   * @param listOfLinkedRisks
   * @param fieldsMap
   * @throws Exception
   */
  private void RiskDataMapping(Set<Object> riskList,
      List<DBObject> listOfLinkedRisks, HashMap<String, String> fieldsMap)
      throws Exception {
    Set<String> statusLinkToRisk = new HashSet<>();
    List<String> riskRegisterLinkToRisk = new ArrayList<>();
    List<String> responsibleLinkToRisk = new ArrayList<>();
    List<String> watcherListLinkToRisk = new ArrayList<>();
    List<String> riskIdsForConversation = new ArrayList<>();

    //riskId, riskObject
    LinkedHashMap<String, Object> riskMapById = new LinkedHashMap<>();

    // First pass: build the base field map for each risk and collect every referenced status,
    // register, responsible, watcher and risk id. The related documents can then be loaded in one
    // batch per collection, instead of one query per risk.
    for (DBObject linkedRisk : listOfLinkedRisks) {
      DBRef statusRef = (DBRef) linkedRisk.get("status");
      if(PropertyValidator.isValid(statusRef)){
        statusLinkToRisk.add(String.valueOf(statusRef.getId()));
      }
      DBRef riskRegisterRef = (DBRef) linkedRisk.get("riskRegister");
      if(PropertyValidator.isValid(riskRegisterRef)){
        riskRegisterLinkToRisk.add(String.valueOf(riskRegisterRef.getId()));
      }
      DBRef responsibleRef = (DBRef) linkedRisk.get("responsible");
      if(PropertyValidator.isValid(responsibleRef)){
        responsibleLinkToRisk.add(String.valueOf(responsibleRef.getId()));
      }
      List<DBRef> watcherList = (List<DBRef>) linkedRisk.get("watcherList");
      if(PropertyValidator.isValid(watcherList)){
        for(int i = 0; i < watcherList.size(); i++){
          DBRef watcherRef = watcherList.get(i);
          if(PropertyValidator.isValid(watcherRef)){
            watcherListLinkToRisk.add(String.valueOf(watcherRef.getId()));
          }
        }
      }
      // Every risk's id is collected for the conversation lookup, whether or not its base data
      // came out empty.
      riskIdsForConversation.add(String.valueOf(linkedRisk.get("_id")));
      LinkedHashMap<String, Object> linkedRiskData = getDataBySelectedFieldsForRisk(linkedRisk, fieldsMap);

      // Only risks whose base data is non-empty are indexed by id. Risks not indexed here are
      // never given status, register, watcher or responsible data in the second pass.
      if (PropertyValidator.isValid(linkedRiskData)) {
        riskMapById.put(String.valueOf(linkedRisk.get("_id")), linkedRiskData);
        riskList.add(linkedRiskData);
      }
    }
    Map<String, Object> allExtraAdditionalDataMap = new HashMap<>();
    buildHashMapData(fieldsMap, statusLinkToRisk, riskRegisterLinkToRisk, responsibleLinkToRisk,
        watcherListLinkToRisk, riskIdsForConversation, allExtraAdditionalDataMap);

    // Second pass: add the batch-loaded related data to the same map objects that were built in
    // the first pass. This runs only if at least one related document was loaded.
    if (PropertyValidator.isValid(allExtraAdditionalDataMap)) {
      riskList = new HashSet<>();
      for (DBObject linkedRisk : listOfLinkedRisks) {
        if (PropertyValidator.isValid(riskMapById.get(String.valueOf(linkedRisk.get("_id"))))) {
          LinkedHashMap<String, Object> linkedRiskData = (LinkedHashMap<String, Object>) riskMapById.get(String.valueOf(linkedRisk.get("_id")));
          // Mutates linkedRiskData in place. It is the same instance already held in riskMapById
          // and in the caller's set.
          getExtraAdditionalDataBySelectedFieldsForRisk(linkedRisk, fieldsMap, linkedRiskData,
              allExtraAdditionalDataMap);
          riskList.add(linkedRiskData);
        }
      }
    }
  }

  /**
   *
   * Method to build the hash map for all the field which we need to put in risk data json response from different sources
   *
   * @param fieldsMap
   * @param statusLinkToRisk
   * @param riskRegisterLinkToRisk
   * @param responsibleLinkToRisk
   * @param watcherListLinkToRisk
   * @param riskIdsForConversation
   * @param allExtraAdditionalDataMap
   */
  private void buildHashMapData(HashMap<String, String> fieldsMap, Set<String> statusLinkToRisk, List<String> riskRegisterLinkToRisk, List<String> responsibleLinkToRisk, List<String> watcherListLinkToRisk, List<String> riskIdsForConversation, Map<String, Object> allExtraAdditionalDataMap){
    // All lookups share one map keyed by id string, across statuses, registers, watchers, users
    // and conversations. Readers cast by the field they came from, so this relies on ids not
    // colliding between collections.
    try {
      // Each collection is queried only when its field is requested, or when "all" is requested.
      // Unrequested data is never loaded.
      if (PropertyValidator.isValid(fieldsMap.get("all")) || PropertyValidator.isValid(fieldsMap.get("status"))) {
        List<Status> allStatuses = statusRepository.findByIdIn(statusLinkToRisk);
        for (Status status : allStatuses) {
          allExtraAdditionalDataMap.put(String.valueOf(status.getId()), status);
        }
      }
      if (PropertyValidator.isValid(fieldsMap.get("all")) || PropertyValidator.isValid(fieldsMap.get("riskRegister"))) {
        List<RiskRegister> allRiskRegister = riskRegisterRepository.findAllByIdIn(riskRegisterLinkToRisk);
        for (RiskRegister riskRegister : allRiskRegister) {
          allExtraAdditionalDataMap.put(String.valueOf(riskRegister.getId()), riskRegister);
        }
      }
      if (PropertyValidator.isValid(fieldsMap.get("all")) || PropertyValidator.isValid(fieldsMap.get("watcherList"))) {
        List<Watcher> allWatcher = watcherRepository.findByIdIn(watcherListLinkToRisk);
        for (Watcher watcher : allWatcher) {
          allExtraAdditionalDataMap.put(String.valueOf(watcher.getId()), watcher);
        }
      }
      if (PropertyValidator.isValid(fieldsMap.get("all")) || PropertyValidator.isValid(fieldsMap.get("responsible"))) {
        List<User> allResponsible = userRepository.findByIdIn(responsibleLinkToRisk);
        for (User user : allResponsible) {
          allExtraAdditionalDataMap.put(String.valueOf(user.getId()), user);
        }
      }
      if (PropertyValidator.isValid(fieldsMap.get("all")) || PropertyValidator.isValid(fieldsMap.get("conversation"))) {
        List<Conversation> allConversation = conversationRepository.findAllByIdIn(riskIdsForConversation);
        for (Conversation conversation : allConversation) {
          if (PropertyValidator.isValid(conversation.getRisk())) {
            // Conversations are keyed by the id of their risk, not their own id, and conversations
            // without a risk are skipped.
            allExtraAdditionalDataMap.put(String.valueOf(conversation.getRisk().getId()), conversation);
          }

        }
      }
    }
    catch (Exception e){
      LOGGER.error("Error occurred while build hashmap Data By fields by api key -> ", e);
    }
  }


  /**
   * Method to build the Risk data by given field parameters which needs to be returned in response
   * @param risk
   * @param fieldsMap map of fields which needs to be included/excluded in response
   * @return LinkedHashMap included & excluded data
   */
  private LinkedHashMap<String, Object> getDataBySelectedFieldsForRisk(DBObject risk, HashMap<String, String> fieldsMap) throws Exception{
    LinkedHashMap<String, Object> riskData = new LinkedHashMap<>();
    try {
      // Created per call because SimpleDateFormat keeps mutable state and cannot be shared across
      // threads. The pattern has no explicit locale, so the month abbreviation follows the JVM
      // default locale.
      SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy");
      if (PropertyValidator.isValid(fieldsMap.get("all")) || PropertyValidator.isValid(fieldsMap.get("title"))) {
        riskData.put("title", risk.get("riskTitle"));
      }
      if (PropertyValidator.isValid(fieldsMap.get("all")) || PropertyValidator.isValid(fieldsMap.get("id"))) {
        riskData.put("id", String.valueOf(risk.get("_id")));
      }
      if (PropertyValidator.isValid(fieldsMap.get("all")) || PropertyValidator.isValid(fieldsMap.get("key"))) {
        //Emit human-friendly `<registerKey>-<riskNumber>`. Falls back to `R-<riskNumber>`
        //only when the parent RiskRegister pre-load could not resolve a registerKey.
        Object registerKey = risk.get(HINT_REGISTER_KEY);
        Object riskNumber = risk.get("riskNumber");
        // Example: registerKey "RR" and riskNumber 7 give "RR-7". Without a resolved registerKey
        // the result is "R-7". Without a riskNumber no key is emitted at all.
        if (PropertyValidator.isValid(registerKey) && PropertyValidator.isValid(riskNumber)) {
          riskData.put("key", registerKey + "-" + riskNumber);
        } else if (PropertyValidator.isValid(riskNumber)) {
          riskData.put("key", "R-" + riskNumber);
        }
      }
      //riskDesc + mitigationActions are emitted as plain text with HTML stripped.
      //Requesting `description` also yields the `riskDesc` key.
      if (PropertyValidator.isValid(fieldsMap.get("all"))
          || PropertyValidator.isValid(fieldsMap.get("riskDesc"))
          || PropertyValidator.isValid(fieldsMap.get("description"))) {
        Object desc = risk.get("riskDesc");
        if (PropertyValidator.isValid(desc)) {
          riskData.put("riskDesc", HtmlToPlainTextUtil.stripHtml(String.valueOf(desc)));
        }
      }
      if (PropertyValidator.isValid(fieldsMap.get("all"))
          || PropertyValidator.isValid(fieldsMap.get("mitigationActions"))) {
        Object mit = risk.get("mitigationActions");
        if (PropertyValidator.isValid(mit)) {
          riskData.put("mitigationActions", HtmlToPlainTextUtil.stripHtml(String.valueOf(mit)));
        }
      }
      if (PropertyValidator.isValid(fieldsMap.get("all")) || PropertyValidator.isValid(fieldsMap.get("createdBy"))) {
        riskData.put("createdBy", risk.get("createdBy"));
      }
      if (PropertyValidator.isValid(fieldsMap.get("all")) || PropertyValidator.isValid(fieldsMap.get("linkedItems"))) {
        Set<Object> linkItemKeys = new HashSet<>();
        if (PropertyValidator.isValid(risk.get("linkedItemsById"))) {
          Map<String, Object> linkedItemsById = (Map<String, Object>) risk.get("linkedItemsById");
          if (PropertyValidator.isValid(risk.get("linkedItemsIds"))) {
            List<String> listOfLinkedItems = (List<String>) risk.get("linkedItemsIds");
            // linkedItemsIds sets the iteration order. Ids with no entry in linkedItemsById are
            // skipped silently. The emitted id is the list entry, and the key comes from the map
            // entry.
            for (String itemId : listOfLinkedItems) {
              Map<String, Object> itemMap = (Map<String, Object>) linkedItemsById.get(itemId);
              if (PropertyValidator.isValid(itemMap)) {
                HashMap<String, Object> itemData = new HashMap<>();
                itemData.put("key", itemMap.get("key"));
                itemData.put("id", itemId);
                linkItemKeys.add(itemData);
              }
            }
          }

        }
        riskData.put("linkedItems", linkItemKeys);
      }
      if (PropertyValidator.isValid(fieldsMap.get("all")) || PropertyValidator.isValid(fieldsMap.get("boardTeams"))) {
        Set<Object> linkTeamTitles = new HashSet<>();
        if (PropertyValidator.isValid(risk.get("boardTeams"))) {
          List<DBObject> listOfLinkedBoardTeams = (List<DBObject>) risk.get("boardTeams");
          for (DBObject boardTeam : listOfLinkedBoardTeams) {
            // A team entry is kept only when both teamId and teamTitle are present. Partial
            // entries are dropped.
            if (PropertyValidator.isValid(boardTeam.get("teamId")) && PropertyValidator.isValid(boardTeam.get("teamTitle"))) {
              HashMap<String, Object> teamData = new HashMap<>();
              teamData.put("teamTitle", boardTeam.get("teamTitle"));
              teamData.put("teamId", boardTeam.get("teamId"));
              linkTeamTitles.add(teamData);
            }
          }
        }
        riskData.put("boardTeams", linkTeamTitles);
      }
      if (PropertyValidator.isValid(fieldsMap.get("all")) || PropertyValidator.isValid(fieldsMap.get("boardSprints"))) {
        Set<Object> linkSprintTitles = new HashSet<>();
        if (PropertyValidator.isValid(risk.get("boardSprints"))) {
          List<DBObject> listOfLinkedBoardSprints = (List<DBObject>) risk.get("boardSprints");
          for (DBObject boardSprint : listOfLinkedBoardSprints) {
            // A sprint entry is kept only when both sprintId and sprintTitle are present.
            if (PropertyValidator.isValid(boardSprint.get("sprintId")) && PropertyValidator.isValid(boardSprint.get("sprintTitle"))) {
              HashMap<String, Object> sprintData = new HashMap<>();
              sprintData.put("sprintTitle", boardSprint.get("sprintTitle"));
              sprintData.put("sprintId", boardSprint.get("sprintId"));
              linkSprintTitles.add(sprintData);
            }
          }
        }
        riskData.put("boardSprints", linkSprintTitles);
      }
      //impact + probability emit the scale's `title` (e.g. "High").
      if (PropertyValidator.isValid(fieldsMap.get("all")) || PropertyValidator.isValid(fieldsMap.get("impact"))) {
        if (PropertyValidator.isValid(risk.get("impact"))) {
          DBObject impact = (DBObject) risk.get("impact");
          if (PropertyValidator.isValid(impact.get("title"))) {
            riskData.put("impact", impact.get("title"));
          }
        }
      }
      if (PropertyValidator.isValid(fieldsMap.get("all")) || PropertyValidator.isValid(fieldsMap.get("probability"))) {
        if (PropertyValidator.isValid(risk.get("probability"))) {
          DBObject probability = (DBObject) risk.get("probability");
          Object title = probability.get("title");
          if (PropertyValidator.isValid(title)) {
            riskData.put("probability", title);
          }
        }
      }
      //Emit riskLevel as a single object {title, color}, derived from impact × probability
      //against the sorted risk-level bands; skipped when impact/probability is missing OR the
      //matrix has no levels configured. The __sortedBands hint is stamped by the request-scoped
      //pre-loaders in getListOfRiskByRiskRegister and getRiskById.
      if (PropertyValidator.isValid(fieldsMap.get("all")) || PropertyValidator.isValid(fieldsMap.get("riskLevel"))) {
        HashMap<String, Object> riskLevelData = computeRiskLevel(risk);
        if (riskLevelData != null && !riskLevelData.isEmpty()) {
          riskData.put("riskLevel", riskLevelData);
        }
      }
      if (PropertyValidator.isValid(fieldsMap.get("all")) || PropertyValidator.isValid(fieldsMap.get("raisedDate"))) {
        if (PropertyValidator.isValid(risk.get("raisedDate"))) {
          riskData.put("raisedDate", formatter.format(risk.get("raisedDate")));
        }
      }
      if (PropertyValidator.isValid(fieldsMap.get("all")) || PropertyValidator.isValid(fieldsMap.get("resolutionDate"))) {
        if (PropertyValidator.isValid(risk.get("resolutionDate"))) {
          riskData.put("resolutionDate", formatter.format(risk.get("resolutionDate")));
        }
      }
      //Emit user-defined custom fields resolved via the request-scoped layout snapshot;
      //values are formatted by ApiV1CustomFieldFormatter.
      if (PropertyValidator.isValid(fieldsMap.get("all")) || PropertyValidator.isValid(fieldsMap.get("customFields"))) {
        List<HashMap<String, Object>> customFieldList = new ArrayList<>();
        Object layoutObj = risk.get(HINT_LAYOUT);
        Object riskFieldsObj = risk.get("fields");
        // Custom fields need both the layout hint and a stored "fields" map. If either is missing,
        // an empty customFields list is still emitted when the field is requested.
        if (layoutObj instanceof FieldsLayout && riskFieldsObj instanceof Map) {
          FieldsLayout layout = (FieldsLayout) layoutObj;
          Map<String, Object> riskFieldValues = (Map<String, Object>) riskFieldsObj;
          if (PropertyValidator.isValid(layout.getFields())) {
            for (FieldEntity fe : layout.getFields()) {
              if (fe == null || fe.getField() == null) {
                continue;
              }
              Fields field = fe.getField();
              // Only user-defined fields with a non-empty id are listed. A null isUserDefined
              // counts as false. Entries follow the layout's field order.
              if (field.getIsUserDefined() == null || !field.getIsUserDefined()) {
                continue;
              }
              String fieldId = field.getId();
              if (!PropertyValidator.isValid(fieldId)) {
                continue;
              }
              // A field defined in the layout but with no stored value on the risk is still
              // listed, and its null raw value is passed to the formatter.
              Object rawValue = riskFieldValues.get(fieldId);
              HashMap<String, Object> cfEntry = new java.util.LinkedHashMap<>();
              cfEntry.put("id", fieldId);
              // Title falls back to the field id when the layout field has no title, so "title" is
              // never null here.
              cfEntry.put("title", field.getTitle() != null ? field.getTitle() : fieldId);
              cfEntry.put("type", field.getType());
              cfEntry.put("value", ApiV1CustomFieldFormatter.format(rawValue, field.getType()));
              customFieldList.add(cfEntry);
            }
          }
        }
        riskData.put("customFields", customFieldList);
      }
    }
    catch (Exception e){
      LOGGER.error("Error occurred while build objectice Data By fields by api key -> ", e);
    }



    return riskData;
  }

  /**
   * Method to prepare data as per extra linked data located from separate collection.
   * @param risk
   * @param fieldsMap
   * @param linkedRiskData
   * @param allExtraAdditionalDataMap
   * @throws Exception
   */
  private void getExtraAdditionalDataBySelectedFieldsForRisk(DBObject risk,
      HashMap<String, String> fieldsMap, LinkedHashMap<String, Object> linkedRiskData,
      Map<String, Object> allExtraAdditionalDataMap) throws Exception {
   if (PropertyValidator.isValid(fieldsMap.get("all")) || PropertyValidator.isValid(fieldsMap.get("status"))) {
    if (PropertyValidator.isValid(risk.get("status"))) {
      DBRef statusRef = (DBRef) risk.get("status");
      // A status is emitted only when the ref, its id and a batch-loaded Status are all present. A
      // dangling ref leaves the key out instead of emitting null.
      if(PropertyValidator.isValid(statusRef) && PropertyValidator.isValid(statusRef.getId()) && PropertyValidator.isValid(allExtraAdditionalDataMap.get(statusRef.getId().toString()))){
        Status status = (Status) allExtraAdditionalDataMap.get(statusRef.getId().toString());
        HashMap<String, Object> statusData = new HashMap<>();
        statusData.put("status", status.getTitle());
        statusData.put("id", status.getId());
        linkedRiskData.put("status", statusData);
      }
    }
  }
  if (PropertyValidator.isValid(fieldsMap.get("all")) || PropertyValidator.isValid(fieldsMap.get("riskRegister"))) {
    if (PropertyValidator.isValid(risk.get("riskRegister"))) {
      DBRef riskRegisterRef = (DBRef) risk.get("riskRegister");
      if(PropertyValidator.isValid(riskRegisterRef) && PropertyValidator.isValid(riskRegisterRef.getId()) && PropertyValidator.isValid(allExtraAdditionalDataMap.get(riskRegisterRef.getId().toString()))){
        RiskRegister riskRegister = (RiskRegister) allExtraAdditionalDataMap.get(riskRegisterRef.getId().toString());
        HashMap<String, Object> riskRegisterData = new HashMap<>();
        riskRegisterData.put("riskRegister", riskRegister.getRegisterName());
        riskRegisterData.put("id", riskRegister.getId());
        linkedRiskData.put("riskRegister", riskRegisterData);
      }

    }
  }
  // watcherList is always emitted when requested, as an empty set if the risk has no watchers or
  // none were loaded. The payload carries the watcher's user name and user id, not the watcher id.
  if (PropertyValidator.isValid(fieldsMap.get("all")) || PropertyValidator.isValid(fieldsMap.get("watcherList"))) {
    Set<Object> linkWatcherList = new HashSet<>();
    List<DBRef> watcherList = (List<DBRef>) risk.get("watcherList");
    if(PropertyValidator.isValid(watcherList)){
      for(DBRef watcherRef : watcherList){
        if(PropertyValidator.isValid(watcherRef) && PropertyValidator.isValid(allExtraAdditionalDataMap.get(watcherRef.getId().toString()))) {
          Watcher watcher = (Watcher) allExtraAdditionalDataMap.get(watcherRef.getId().toString());
          HashMap<String, Object> watcherData = new HashMap<>();
          watcherData.put("Watcher", watcher.getUser().getFullName());
          watcherData.put("id", watcher.getUser().getId());
          linkWatcherList.add(watcherData);
        }
      }
    }
    linkedRiskData.put("watcherList", linkWatcherList);
  }
  if (PropertyValidator.isValid(fieldsMap.get("all")) || PropertyValidator.isValid(fieldsMap.get("responsible"))) {
    if (PropertyValidator.isValid(risk.get("responsible"))) {
      DBRef responsibleRef = (DBRef) risk.get("responsible");
      if (PropertyValidator.isValid(responsibleRef) && PropertyValidator.isValid(responsibleRef.getId()) && PropertyValidator.isValid(allExtraAdditionalDataMap.get(responsibleRef.getId().toString()))) {
        User responsible = (User) allExtraAdditionalDataMap.get(responsibleRef.getId().toString());
        HashMap<String, Object> userData = new HashMap<>();
        userData.put("user", responsible.getFullName());
        userData.put("id", responsible.getId());
        linkedRiskData.put("responsible", userData);
      }
    }
  }
  }

  /**
   * Method to build the risk register data associated with Board with provided board-Id and fields which needs to be returned in response
   *
   * @param activeSessionId board-Id
   * @param fields list of fields to be returned in json response
   * @param expand list to the sub-fields to be returned in json response
   * @return HashMap<String, Object>
   */
  @Override
  public HashMap<String, Object> getRiskRegisterLinkToTheBoard(String activeSessionId, String fields, String expand)
      throws Exception{
    LinkedHashMap<String, Object> responseJson = new LinkedHashMap<>();
    SessionBoard activeSessionBoard  = sessionBoardRepository.findOne(activeSessionId);
    // A board whose register is not found under the current tenant is treated exactly like a
    // missing board. It gets the same error message, so no data from another tenant's register is
    // returned.
    if(PropertyValidator.isValid(activeSessionBoard) && PropertyValidator.isValid(activeSessionBoard.getSession())
        && PropertyValidator.isValid(activeSessionBoard.getSession().getRiskRegister())
        && !PropertyValidator.isValid(riskRegisterRepository.findByIdAndTenant(
            activeSessionBoard.getSession().getRiskRegister().getId(), getCurrentTenant()))){
      activeSessionBoard = null;
    }
    // A board that exists but has no session or no linked register returns an empty data list, not
    // an error message.
    if(PropertyValidator.isValid(activeSessionBoard)){
      if(PropertyValidator.isValid(activeSessionBoard.getSession()) && PropertyValidator.isValid(activeSessionBoard.getSession().getRiskRegister())){
        RiskRegister linkedRiskRegister = activeSessionBoard.getSession().getRiskRegister();
        riskRepository.findAllByRiskRegisterId(linkedRiskRegister.getId());

        HashMap<String, String> fieldsMap = apiServiceImpl.getfieldsMap(fields, expand);
        LinkedHashMap<String, Object> linkedRiskData = new LinkedHashMap<>();
        if (PropertyValidator.isValid(fieldsMap.get("all")) || PropertyValidator.isValid(fieldsMap.get("key"))) {
          linkedRiskData.put("key",linkedRiskRegister.getRegisterKey());
        }
        if (PropertyValidator.isValid(fieldsMap.get("all")) || PropertyValidator.isValid(fieldsMap.get("title"))) {
          linkedRiskData.put("title",linkedRiskRegister.getRegisterName());
        }
        if (PropertyValidator.isValid(fieldsMap.get("all")) || PropertyValidator.isValid(fieldsMap.get("id"))) {
          linkedRiskData.put("id",String.valueOf(linkedRiskRegister.getId()));
        }
        if (PropertyValidator.isValid(fieldsMap.get("all")) || PropertyValidator.isValid(fieldsMap.get("createdBy"))) {
          linkedRiskData.put("createdBy", linkedRiskRegister.getCreatedBy());
        }
        if (PropertyValidator.isValid(fieldsMap.get("all")) || PropertyValidator.isValid(fieldsMap.get("status"))) {
          if(PropertyValidator.isValid(linkedRiskRegister.getStatus()) && PropertyValidator.isValid(linkedRiskRegister.getStatus().getTitle())) {
            HashMap<String, Object> statusData = new HashMap<>();
            statusData.put("status", linkedRiskRegister.getStatus().getTitle());
            statusData.put("id", linkedRiskRegister.getStatus().getId());
            linkedRiskData.put("status", statusData);
          }
        }
        // The "boardTitle" field emits a "board" object. It pairs the session title with the board
        // id, not the session id.
        if (PropertyValidator.isValid(fieldsMap.get("all")) || PropertyValidator.isValid(fieldsMap.get("boardTitle"))) {
          HashMap<String, Object> boardData = new HashMap<>();
          boardData.put("boardTitle", activeSessionBoard.getSession().getTitle());
          boardData.put("id", activeSessionBoard.getId());
          linkedRiskData.put("board", boardData);
        }
        ArrayList<Object> listOfRiskRegisterData = new ArrayList<>();
        listOfRiskRegisterData.add(linkedRiskData);
        responseJson.put("data", listOfRiskRegisterData);
      }
      else{
        responseJson.put("data", new ArrayList<Object>());
      }

    }
    else{
      responseJson.put("errorMessages", "Board does not exist or you do not have permission to see it.");
    }
    return responseJson;
  }

  /**
   * Method to fetch all boards linked with provided risk given
   * @param riskRegisterId risk register id
   * @param startAt default value
   * @param pageLimit default value
   * @return HashMap<String, Object>
   */
  @Override
  public HashMap<String, Object> getRiskRegisterLinkedBoards(String riskRegisterId, int startAt, int pageLimit) throws Exception {
    LinkedHashMap<String, Object> responseJson = new LinkedHashMap<>();
    List<DBObject> allSessionLinkedWithRiskRegister =  getSessionLinkedWithRiskRegister(riskRegisterId, startAt, pageLimit, false);
    List<DBObject> sessionLinkedWithRiskRegister =  getSessionLinkedWithRiskRegister(riskRegisterId, startAt, pageLimit, true);
    Set<Object> boardList = new HashSet<>();
    if(PropertyValidator.isValid(sessionLinkedWithRiskRegister)){
      for(DBObject session: sessionLinkedWithRiskRegister){
        LinkedHashMap<String,Object>  boardJson = new LinkedHashMap<>();
        // The board id is the session's activeSessionBoard value, while title and prefix come from
        // the session itself.
        boardJson.put("id", session.get("activeSessionBoard"));
        boardJson.put("title", session.get("title"));
        boardJson.put("prefix", session.get("prefix"));
        boardList.add(boardJson);
      }
    }
    responseJson.put("startAt", startAt);
    responseJson.put("pageLimit", pageLimit);
    responseJson.put("total", allSessionLinkedWithRiskRegister.size());
    responseJson.put("data", boardList);
    return responseJson;
  }

  /**
   * Method to the fetch data for provided risk id and then without page limit check filtered data according to fields parameters
   * @param id risk id
   * @param fields list of fields to be returned in json response
   * @param expand list to the sub-fields to be returned in json response
   * @return HashMap<String, Object>
   */
  @Override
  public HashMap<String, Object> getRiskById(String id, String fields, String expand) throws Exception{
    LinkedHashMap<String, Object> responseJson = new LinkedHashMap<>();
    // The id is turned into an ObjectId, so a value that is not a valid ObjectId hex string throws
    // before any query runs.
    List<DBObject> risk = getRiskByRiskId(id);
    // At most one document comes back because the query filters on _id. Only that first element is
    // given hint keys.
    if(PropertyValidator.isValid(risk) && !risk.isEmpty()){
      //Single-risk path: resolve registerKey + FieldsLayout from the parent riskRegister ref and
      //stamp transient hint keys onto the single DBObject so getDataBySelectedFieldsForRisk can
      //compose the human-friendly key + typed custom-field values, as in the bulk path in
      //getListOfRiskByRiskRegister.
      DBObject single = risk.get(0);
      DBRef rrRef = (DBRef) single.get("riskRegister");
      String rrId = rrRef != null && rrRef.getId() != null ? rrRef.getId().toString() : null;
      String tenant = TenantContextUtil.resolveCurrentTenant();
      if (PropertyValidator.isValid(rrId) && PropertyValidator.isValid(tenant)) {
        try {
          RiskRegister rr = riskRegisterRepository.findByIdAndTenant(rrId, tenant);
          if (PropertyValidator.isValid(rr)) {
            if (PropertyValidator.isValid(rr.getRegisterKey())) {
              single.put(HINT_REGISTER_KEY, rr.getRegisterKey());
            }
            // Unlike the bulk path, layout and matrix are checked directly for null here. Bands
            // are stamped only when the matrix sorts to a non-null list.
            if (rr.getLayout() != null) {
              single.put(HINT_LAYOUT, rr.getLayout());
            }
            //Also stamp riskMatrix + pre-sorted DESC bands so computeRiskLevel
            //emits riskLevel as in the bulk path.
            if (rr.getRiskMatrix() != null) {
              single.put(HINT_RISK_MATRIX, rr.getRiskMatrix());
              List<RiskLevel> sorted = sortRiskLevelBandsDesc(rr.getRiskMatrix());
              if (sorted != null) {
                single.put(HINT_SORTED_BANDS, sorted);
              }
            }
          }
        } catch (Exception e) {
          LOGGER.warn("Risk register pre-load failed for single-risk path (rrId={}): {}", rrId, StringUtils.getTraceString(e));
        }
      }
      Set<Object> riskList = new HashSet<>();
      HashMap<String, String> fieldsMap = apiServiceImpl.getfieldsMap(fields, expand);
      RiskDataMapping(riskList, risk, fieldsMap);
      responseJson.put("data", riskList);
    }
    else{
      responseJson.put("data", new ArrayList<Object>());
    }
    return responseJson;
  }

  /**
   * Tenant used to scope all collection queries in this class, read from the thread-local user
   * context under "apiKeyTenant".
   */
  private String getCurrentTenant() {
    return (String) UserContextDTO.getFromLocalThread().get("apiKeyTenant");
  }

  /**
   * Compute the per-risk riskLevel payload from impact × probability.
   *
   * <p>Reads the pre-sorted DESC bands stamped as a transient hint by the request-scoped
   * pre-loaders. Walks bands in order; emits the first band that matches the score
   * (impact×probability ≥ band.lowerLimit). Returns {@code null} when the risk lacks
   * impact/probability OR the matrix has no levels configured.</p>
   */
  private HashMap<String, Object> computeRiskLevel(DBObject risk) {
    // Returns null on any missing input. The caller treats null and an empty map alike and omits
    // riskLevel.
    if (risk == null) {
      return null;
    }
    // The bands come only from the transient hint set by the pre-loaders. If the register pre-load
    // failed or found no levels, no risk gets a riskLevel, even when impact and probability are
    // present.
    Object bandsObj = risk.get(HINT_SORTED_BANDS);
    if (!(bandsObj instanceof List)) {
      return null;
    }
    List<RiskLevel> sorted = (List<RiskLevel>) bandsObj;
    if (sorted.isEmpty()) {
      return null;
    }
    Integer impactValue = extractCoordValue(risk.get("impact"));
    Integer probValue = extractCoordValue(risk.get("probability"));
    if (impactValue == null || probValue == null) {
      return null;
    }
    // Score is the plain product of the two coordinate values. For example, impact 3 and
    // probability 4 give 12. With bands sorted to lower limits 15, 10, 1, the first band with 12
    // >= lowerLimit is the 10 band, and its title and colour are returned. A score below every
    // lower limit returns null, and riskLevel is left out of the response.
    int score = impactValue * probValue;
    for (RiskLevel level : sorted) {
      if (level == null || level.getLowerLimit() == null) continue;
      if (score >= level.getLowerLimit().intValue()) {
        HashMap<String, Object> out = new java.util.LinkedHashMap<>();
        if (PropertyValidator.isValid(level.getTitle())) {
          out.put("title", level.getTitle());
        }
        if (PropertyValidator.isValid(level.getColor())) {
          out.put("color", level.getColor());
        }
        // A matching band with neither title nor colour set returns an empty map, which the caller
        // also omits.
        return out;
      }
    }
    return null;
  }

  /**
   * Sorts risk-matrix bands by lowerLimit DESC. Returns null when no levels are configured.
   */
  private List<RiskLevel> sortRiskLevelBandsDesc(RiskMatrix matrix) {
    // Returns null rather than an empty list, so callers stamp no band hint at all when the matrix
    // is unusable.
    if (matrix == null) {
      return null;
    }
    List<RiskLevel> levels = matrix.getRiskLevelList();
    if (levels == null || levels.isEmpty()) {
      return null;
    }
    // Sorts a copy so the matrix's own riskLevelList keeps its stored order. The same sorted list
    // is then shared by every risk in the request.
    java.util.List<RiskLevel> sorted = new java.util.ArrayList<>(levels);
    // Bands with a null level or null lowerLimit sort as if their limit were 0, so they fall to
    // the end. computeRiskLevel skips them anyway, so they can never match.
    sorted.sort((a, b) -> {
      Integer al = a != null && a.getLowerLimit() != null ? a.getLowerLimit().intValue() : 0;
      Integer bl = b != null && b.getLowerLimit() != null ? b.getLowerLimit().intValue() : 0;
      return bl.compareTo(al);
    });
    return sorted;
  }

  /**
   * Extract the numeric 'value' field from a DBObject coordinate.
   */
  private Integer extractCoordValue(Object coordObj) {
    // Coordinates are stored as subdocuments with a "value" entry. Anything that is not a DBObject
    // yields null and suppresses riskLevel.
    if (!(coordObj instanceof DBObject)) {
      return null;
    }
    Object v = ((DBObject) coordObj).get("value");
    if (v == null) {
      return null;
    }
    if (v instanceof Integer) {
      return (Integer) v;
    }
    // Non-integer numbers are truncated, not rounded: a stored 2.7 counts as 2 in the score.
    if (v instanceof Number) {
      return ((Number) v).intValue();
    }
    // Values that are neither null nor a Number are parsed as text. "3" gives 3, but "2.5" or any
    // non-numeric text gives null, which drops riskLevel for that risk.
    try {
      return Integer.parseInt(String.valueOf(v));
    } catch (NumberFormatException nfe) {
      return null;
    }
  }
}
