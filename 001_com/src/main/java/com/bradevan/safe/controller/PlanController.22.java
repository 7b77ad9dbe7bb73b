package com.bradevan.safe.controller;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.bo.JiraFilter;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.AuditLog;
import com.bradevan.safe.persistence.entity.BacklogMappingLinks;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.AlmConfigurationsRepository;
import com.bradevan.safe.persistence.repository.AuditLogRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.service.ALMSyncService;
import com.bradevan.safe.service.ExportService;
import com.bradevan.safe.utils.AlmUtils;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.vos.ResyncParamsVO;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/plan")
public class PlanController {
  private static final Logger LOGGER = LoggerFactory.getLogger(PlanController.class);

  
  @Autowired
  private ItemRepository itemRepository;
  
  @Autowired
  private AuditLogRepository auditLogRepository;
  
  @Autowired
  private SessionBoardRepository sessionBoardRepository;
  
  @Autowired 
  private PushResponseRepository pushResponseRepository;  
  
  @Autowired
  private ExportService exportService;
  
  /** To synchronize with the ALM.*/
  @Autowired
  private ALMSyncService almSyncService;
  
  @Autowired
  private AlmConfigurationsRepository almConfigurationsRepository;
  
  @Autowired
  private CustomRepositoryImpl<?> customRepositoryImpl;

  /**
   * <p>
   * To sync resources for each bucket like U/S, Epic etc. in planboard.
   * The sync runs on a background thread.
   * </p>
   * @param payload of json type like syncId, sessionBoardId, resyncParams, items or filters to sync.
   * @return always null; progress and results are reported through the push responses
   */
  @RequestMapping("/resync/feature")
  @ResponseBody
  public ResponseEntity<Object> resyncFeature(@RequestBody String payload) {
    Thread thread = new Thread(() -> { 
      Integer counter = 0;
      String syncId = null;
      String sessionId = null;
      String syncItems = null;
      String sessionBoardId = null;
      String almConfigId = null;
      ObjectMapper mapper = new ObjectMapper();
      List<String> itemIdsToSync = null;
      Set<String> filterIdsToSync = null;
      Boolean isReadOnly = false;
      String linkMappingsByFilters = null;
      String issueTypesByFilters = null;
      String auditLog = null;
      String eventType = null;
      Boolean removeEmptyCards=false;
      ResyncParamsVO resyncParams = null;
      AlmConfigurations almConfigurations = null;
      Map<String,Object> filterResult = new HashMap<String,Object>();
      Map<String, Object> syncFilters = new HashMap<>();
      Map<String, String> lastSyncDate = new HashMap<>();
      Gson gson = new Gson();
      boolean isLocked = false;
      try {
        TypeToken<HashMap<String,Object>> reqBodyType = new TypeToken<HashMap<String,Object>>() {};
        HashMap<String,Object> reqbody = gson.fromJson(payload, reqBodyType.getType());
        resyncParams = new ResyncParamsVO((Map<String,Object>)reqbody.get("resyncParams"));
        syncId = (String)reqbody.get("syncId");
        sessionBoardId = (String)reqbody.get("sessionBoardId");
        almConfigId = (String)reqbody.get("almConfigId");
        syncItems = (String)reqbody.get("syncItems");
        sessionId = (String)reqbody.get("sessionId");
        syncFilters = (Map<String, Object>) reqbody.get("syncFilters");
        lastSyncDate = (Map<String,String>) reqbody.get("lastSyncDate");
        isReadOnly = Boolean.parseBoolean(""+reqbody.get("isReadOnly"));
        linkMappingsByFilters = (String)reqbody.get("linkMappingsByFilters");
        issueTypesByFilters = (String)reqbody.get("issueTypesByFilters");
        auditLog = (String)reqbody.get("auditLog");
        eventType = (String)reqbody.get("eventType");

        if(PropertyValidator.isValid(reqbody.get("removeEmptyCards"))) {
          removeEmptyCards = (Boolean)reqbody.get("removeEmptyCards");
        }

        if(Boolean.TRUE.equals(isReadOnly))
          resynLogs(null, sessionBoardId, null);

        //save audit log
        if(PropertyValidator.isValid(auditLog)){
          AuditLog auditLogObject = new AuditLog(sessionBoardId, eventType, auditLog);
          auditLogRepository.save(auditLogObject);
        }

        if(PropertyValidator.isValid(syncItems)){
          itemIdsToSync = mapper.readValue(syncItems, 
              mapper.getTypeFactory().constructCollectionType(List.class, String.class));
        }
        if(PropertyValidator.isValid(syncFilters)){
          filterIdsToSync = syncFilters.keySet();
        }
        if(PropertyValidator.isValid(almConfigId)){
          almConfigurations = almConfigurationsRepository.findOne(almConfigId);
        }
      }catch(Exception e){
        String err = StringUtils.getTraceString(e);
        LOGGER.error(err);
        HashMap<String,Object> exp = new HashMap<>();
        exp.put("kendisError", err);
        KendisUtils.onResyncError(syncId, "/resync/feature", gson.toJson(exp), sessionBoardId,
            pushResponseRepository);
      }


      try {
        if(!isReadOnly)
          customRepositoryImpl.checkIfSessionLocked(sessionId, 
              (PropertyValidator.isValid(eventType)
                  && eventType.indexOf("_ADD_DEL")>-1) ? "Add/Remove" : "Resync");

        boolean bucketSync = false;
        if(resyncParams.bucketSync) {
          bucketSync = true;
        }
        resyncParams.bucketSync = false;

        boolean anySyncedDone = false;
        boolean validateFilter = true;
        boolean chunkedKeys = false;
        if(PropertyValidator.isValid(filterIdsToSync)) {

          if(PropertyValidator.isValid(linkMappingsByFilters)) {
            almConfigurations = this.saveLinkMappingOnResync(almConfigurations, linkMappingsByFilters, issueTypesByFilters);
          }

          if(resyncParams.isReferesh || resyncParams.isAutoSync ||
              (!resyncParams.isReferesh && !isReadOnly)) {
            validateFilter = false;
          }

          for(String filterId : filterIdsToSync) {

            try {
              if(PropertyValidator.isValid(almConfigurations.getFeatureFilter())) {
                for(JiraFilter filter : almConfigurations.getFeatureFilter()) {
                  if(filterId.equals(filter.getId())) {
                    boolean anyLastSync = ((lastSyncDate != null) && lastSyncDate.containsKey(filter.getId()));
                    if(!validateFilter || anyLastSync) {
                      if(syncFilters.get(filter.getId()) instanceof java.util.List) {
                        filter.setIssueKeys((List<String>)syncFilters.get(filter.getId()));
                      } else if(filter.getId().equals(syncFilters.get(filter.getId()))){

                        if(!chunkedKeys){
                          syncFilters = customRepositoryImpl
                              .findJiraItemsByFilter(sessionBoardId, filterIdsToSync, resyncParams.jiraIdsMap);
                          chunkedKeys = true;
                        }
                        filter.setIssueKeys((List<String>)syncFilters.get(filter.getId()));
                      }
                    }
                    filterResult = almSyncService.retrieveDataAgainstJiraFilter2(
                        filter,almConfigId,filter.getFeatureLinkMappings(),
                        sessionBoardId, syncId, sessionId, null, true,isReadOnly, validateFilter,
                        removeEmptyCards,resyncParams);

                    if((!isReadOnly && resyncParams.isReferesh) || anyLastSync) {
                      filter.setLastSyncDate(new Date());
                      anySyncedDone = true;
                    }

                    Object count = filterResult.get("count");
                    if(PropertyValidator.isValid(count) && (count instanceof Integer))
                      counter += (Integer)count;
                  }
                }
              }
            } catch (BradevanJiraException jiraException) {
              KendisUtils.onResyncError(syncId, "/resync/feature", StringUtils.getTraceString(jiraException), 
                  sessionBoardId, pushResponseRepository);
            }
            catch(Exception ex) {
              KendisUtils.onResyncError(syncId, "/resync/feature", StringUtils.getTraceString(ex), 
                  sessionBoardId, pushResponseRepository);
            }
          }
        }

        if(anySyncedDone && !isReadOnly) 
          almConfigurations = almConfigurationsRepository.save(almConfigurations);

        /**===========================
         * CELL SYNC sync starts here
         *============================*/
        if(PropertyValidator.isValid(itemIdsToSync)) {
          try {
            List<Item> itemsToSync = itemRepository.findByIdIn(itemIdsToSync);
            if(PropertyValidator.isValid(itemsToSync)) {

              Map<String, JiraFilter> featureChildLinkTypeMap = new HashMap<>();
              Map<String, List<String>> jiraKeysGroupByUser = new HashMap<>();
              Map<String, List<Item>> itemsGroupByUser = new HashMap<>();
              Map<String,User> usersMap = new HashMap<>();
              List<BacklogMappingLinks> featureChildMappingLinks = new ArrayList<>();
              List<String> jiraKeys = new ArrayList<>();

              for(Item itemToSync:itemsToSync) {
                if(PropertyValidator.isValid(itemToSync.getJiraId()) &&
                    PropertyValidator.isValid(itemToSync.getJiraKey())) {
                  jiraKeys.add(itemToSync.getJiraKey());

                  if(PropertyValidator.isValid(itemToSync.getFetchedBy())){
                    if(!jiraKeysGroupByUser.containsKey(itemToSync.getFetchedBy().getId())) {
                      jiraKeysGroupByUser.put(itemToSync.getFetchedBy().getId(), new ArrayList<>());
                      itemsGroupByUser.put(itemToSync.getFetchedBy().getId(), new ArrayList<>());
                      usersMap.put(itemToSync.getFetchedBy().getId(), itemToSync.getFetchedBy());
                    }
                    jiraKeysGroupByUser.get(itemToSync.getFetchedBy().getId()).add(itemToSync.getJiraKey());
                    itemsGroupByUser.get(itemToSync.getFetchedBy().getId()).add(itemToSync);
                  }
                  else {
                    if(!jiraKeysGroupByUser.containsKey(null)) {
                      jiraKeysGroupByUser.put(null, new ArrayList<>());
                      itemsGroupByUser.put(null, new ArrayList<>());
                      usersMap.put(null, null);
                    }
                    jiraKeysGroupByUser.get(null).add(itemToSync.getJiraKey());
                    itemsGroupByUser.get(null).add(itemToSync);
                  }
                }

                if(PropertyValidator.isValid(itemToSync.getJiraId())){

                  if(!PropertyValidator.isValid(itemToSync.getJiraFilter()) ||
                      (PropertyValidator.isValid(itemsToSync) && itemToSync.getJiraFilter().contains("AddExisting"))) {

                    BacklogMappingLinks bmlink = new BacklogMappingLinks();
                    bmlink.setLinkTypes(itemToSync.getLinkTypes());
                    bmlink.setProjectKey(itemToSync.getJiraProjectKey());

                    featureChildMappingLinks = new ArrayList<>();
                    featureChildMappingLinks.add(bmlink);

                    JiraFilter jfilter = new JiraFilter();
                    jfilter.setId(itemToSync.getJiraFilter());
                    jfilter.setFeatureLinkMappings(featureChildMappingLinks);
                    featureChildLinkTypeMap.put(itemToSync.getJiraId(), jfilter);
                  }
                  else{
                    String savedItemFilter = itemToSync.getJiraFilter();
                    JiraFilter jiraFilter = almConfigurations.getFeatureFilter().stream().filter(
                        jfilter -> jfilter.getId().equals(savedItemFilter)).findAny().orElse(null);
                    if(PropertyValidator.isValid(jiraFilter) && PropertyValidator.isValid(jiraFilter.getId()))
                      featureChildLinkTypeMap.put(itemToSync.getJiraId(), jiraFilter);
                  }
                }
              }

              for(String userId:jiraKeysGroupByUser.keySet()) {
                List<String> jiraKeys1 = jiraKeysGroupByUser.get(userId);
                resyncParams.items = itemsGroupByUser.get(userId);
                User filterUser = usersMap.get(userId);

                String jiraKeysStr = String.join(",", jiraKeys1);
                if(PropertyValidator.isValid(jiraKeysStr)) {

                  String jql = " key IN (" + jiraKeysStr +") ";
                  JiraFilter filter = new JiraFilter();
                  filter.setIndividualSync(true);
                  filter.setFilterFetchedBy(filterUser);
                  filter.setJql(jql);
                  filterResult = almSyncService.retrieveDataAgainstJiraFilter2(
                      filter, almConfigurations.getId(), null, 
                      itemsToSync.get(0).getSessionBoards().get(0).getId(), syncId, 
                      itemsToSync.get(0).getSessionBoards().get(0).getSession().getId(),
                      featureChildLinkTypeMap, true, isReadOnly, false,removeEmptyCards,resyncParams);
                }else{
                  LOGGER.error("Invalid jiraKeysStr for cell sync.");
                }
              }
            }
          } catch (BradevanJiraException jiraException) {
            KendisUtils.onResyncError(syncId, "/resync/feature", StringUtils.getTraceString(jiraException), 
                sessionBoardId, pushResponseRepository);
          }
        }


        /**===========================
         * Bucket sync starts here
         *============================*/
        if(bucketSync){
          try {
            resyncParams.bucketSync = true;
            JiraFilter filter = new JiraFilter("bucket");
            filterResult = almSyncService.retrieveDataAgainstJiraFilter2(
                filter, almConfigId,null, sessionBoardId, syncId, sessionId, 
                null, true,isReadOnly, false,removeEmptyCards,resyncParams);
          } catch (BradevanJiraException jiraException) {
            KendisUtils.onResyncError(syncId, "/resync/feature", StringUtils.getTraceString(jiraException), 
                sessionBoardId, pushResponseRepository);
          }
        }
      } catch (BradevanJiraException jiraException) {
        if (HttpStatus.LOCKED.toString().equals(String.valueOf(jiraException.getCode()))) {
          isLocked = true;
          KendisUtils.onResyncError(syncId, "/resync/feature", gson.toJson(jiraException), 
              sessionBoardId, pushResponseRepository);
        } else {
          KendisUtils.onResyncError(syncId, "/resync/feature", StringUtils.getTraceString(jiraException),
              sessionBoardId, pushResponseRepository);
        }
      } catch(Exception e) {
        String err = StringUtils.getTraceString(e);
        LOGGER.error(err);
        HashMap<String,Object> exp = new HashMap<>();
        exp.put("kendisError", err);
        KendisUtils.onResyncError(syncId, "/resync/feature", gson.toJson(exp), sessionBoardId,
            pushResponseRepository);
      }

      if(!isReadOnly) {
        customRepositoryImpl.removeSessionLock(sessionId);
        if(resyncParams.isNotification) {
          SessionBoard board = sessionBoardRepository.findById(sessionBoardId);
          if(board.getNoticationCounter()!=null && board.getNoticationCounter()>0){
            int diff = board.getNoticationCounter()-counter;
            if(diff > -1){
              customRepositoryImpl.updateNoticationCount(sessionBoardId, diff);
            }
          }
        }
      }
      if(!isLocked) {
        KendisUtils.onResyncComplete(syncId, "/resync/feature", payload, isReadOnly,(AlmAccount)filterResult.get("almAccount"), sessionBoardId,
            pushResponseRepository);
      }
    });
    thread.start();
    return null;
  }


  /**
   * <p>
   * Create resync logs excel file.
   * <p>
   * @param requestBody Logs in json format
   * @return return download file path
   */
  @RequestMapping("/logdata/{action}/{sessionBoardId}")
  @ResponseBody
  public ResponseEntity<Object> resynLogs(@PathVariable final String action, 
      @PathVariable final String sessionBoardId,
      @RequestBody final HashMap<String, String> requestBody) {
    try{
      if(action != null) {
        if("remove".equals(action)) {
          //nothing is exported on remove
        } else if ("download".equals(action) || "notify".equals(action)) {
          //To download the resync logs in excel format
          Gson gson = new Gson();
          String resync_logs = requestBody.get("data");

          String actionName = requestBody.get("actionName");
          if(!PropertyValidator.isValid(actionName)) {
            actionName = "items";
          }
          actionName = actionName.replaceAll(" ", "_");

          HashMap<String, LinkedHashSet<HashMap<String,? super Object>>> chunks = new HashMap<>();
          if(PropertyValidator.isValid(resync_logs)){
            TypeToken<HashMap<String, LinkedHashSet<HashMap<String,? super Object>>>> chunksType =
                new TypeToken<HashMap<String, LinkedHashSet<HashMap<String, ? super Object>>>>() {};
                chunks = gson.fromJson(resync_logs, chunksType.getType());  
          }
          SecureUser secureUser = (SecureUser) SecurityContextHolder
              .getContext().getAuthentication().getPrincipal();
          User loggedInUser = (User) secureUser.getUserContextDTO()
              .getContextMap().get("user");  
          SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);
          String filePath = exportService.exportLogData(sessionBoard, chunks, null, requestBody);

          SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy");

          String downloadName = AlmUtils.cleanText(sessionBoard.getSession().
              getTitle())+"_"+actionName+"_logs_"+formatter.format(new Date())+".xls";
          HashMap<String,Object> data = new HashMap<>();
          data.put("srcPath",URLEncoder.encode(filePath, "UTF-8"));
          data.put("name",URLEncoder.encode(downloadName, "UTF-8"));
          if ("download".equals(action)) {
            return new ResponseEntity<Object>(data, HttpStatus.OK);
          } else if ("notify".equals(action)) {
            return null;
          }
        }
      }
      return null;
    } catch(Exception e) {
      LOGGER.error(StringUtils.getTraceString(e));

      return new ResponseEntity<Object>(e, HttpStatus.BAD_REQUEST);
    }
  }


  /**
   * Save/update jira link mappings during resync.
   * 
   * @param almConfig almConfig object
   * @param linkMappingsByFilters , string object of JiraFilter mapping
   * @param issueTypesByFilters, selected types map 
   * @return AlmConfigurations updated object 
   */
  private AlmConfigurations saveLinkMappingOnResync(AlmConfigurations almConfig,String linkMappingsByFilters,
      String issueTypesByFilters){

    Gson gson = new Gson();
    TypeToken<Map<String, Collection<BacklogMappingLinks>>> linkMappingsType = 
        new TypeToken<Map<String, Collection<BacklogMappingLinks>>>() {};
        TypeToken<Map<String, Map<String,Boolean>>> issueTypesType = new TypeToken<Map<String, Map<String,Boolean>>>() {};
        Map<String, Collection<BacklogMappingLinks>> newLinkMappings = 
            gson.fromJson(linkMappingsByFilters, linkMappingsType.getType());
        Map<String,Map<String,Boolean>> newSelectedTypes = new HashMap<>(); 

        if(PropertyValidator.isValid(issueTypesByFilters)){
          newSelectedTypes = gson.fromJson(issueTypesByFilters, issueTypesType.getType());  
        }


        List<JiraFilter> featureFilters = almConfig.getFeatureFilter();
        if(!PropertyValidator.isValid(featureFilters))
          featureFilters = new ArrayList<>();

        if(!PropertyValidator.isValid(almConfig.getFeatureMappings()))
          almConfig.setFeatureMappings(new ArrayList<>());


        for(JiraFilter jiraFilter:featureFilters){
          if(newLinkMappings.get(jiraFilter.getId())!=null) {
            if(!PropertyValidator.isValid(jiraFilter.getFeatureLinkMappings()))
              jiraFilter.setFeatureLinkMappings(new ArrayList<>());

            jiraFilter.getFeatureLinkMappings().addAll(newLinkMappings.get(jiraFilter.getId()));
            almConfig.addInFeatureMappings(newLinkMappings.get(jiraFilter.getId()));
          }

          if(newSelectedTypes.get(jiraFilter.getId())!=null){
            if(PropertyValidator.isValid(jiraFilter.getChildIssueTypes())) {
              jiraFilter.getChildIssueTypes().putAll(newSelectedTypes.get(jiraFilter.getId()));
            }
            else
              jiraFilter.setChildIssueTypes(newSelectedTypes.get(jiraFilter.getId()));
          }	
        }
        almConfig = (AlmConfigurations)almConfigurationsRepository.save(almConfig);	  
        return almConfig;	
  }
}
