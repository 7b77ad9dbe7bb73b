package com.bradevan.safe.controller;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.TFSResponse;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.alm.tfs.TFSFilter;
import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmError;
import com.bradevan.safe.persistence.entity.AuditLog;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.AlmErrorRepository;
import com.bradevan.safe.persistence.repository.AuditLogRepository;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.TFSFilterRepository;
import com.bradevan.safe.persistence.repository.TFSProjectRepository;
import com.bradevan.safe.service.ReleaseTrainService;
import com.bradevan.safe.service.TFSservice;
import com.bradevan.safe.utils.AlmUtils;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/pi")
@RestController
public class PIController {

    private static final Logger LOGGER = LoggerFactory.getLogger(PIController.class);
    @Autowired
    private ItemRepository itemRepository;

    @Autowired
    private SessionBoardRepository sessionBoardRepository;

    @Autowired
    private PushResponseRepository pushResponseRepository;

    @Autowired
    private ReleaseTrainService releaseTrainService;

    @Autowired
    private CustomRepository<Object> customRepository;

    @Autowired
    private AuditLogRepository auditLogRepository;

    @Autowired
    private AlmErrorRepository almErrorRepository;

    @Autowired
    private AlmAccountRepository almAccountRepository;

 
    @Autowired
    private TFSUtils tfsUtils;

    @Autowired
    private TFSservice tfSservice;

    @Autowired
    private TFSProjectRepository tfsProjectRepository;

    @Autowired
    private TFSFilterRepository tfsFilterRepository;

    protected Item item = null;


    @RequestMapping(value = "/deleteItem", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> deleteItem(HttpServletRequest request, @RequestBody Item itemToRemove) {
        String metaMap = itemToRemove.getMetaMap();
        if (PropertyValidator.isValid(itemToRemove.getType()) && itemToRemove.getType().equals("Feature")) {
            customRepository.updateAlmErrorFlag(itemToRemove.getId(), false);
            almErrorRepository.deleteByItemId(itemToRemove.getId());
            SessionBoard board =  sessionBoardRepository.findById(itemToRemove.getSessionBoards().get(0).getId());
            itemToRemove.getSessionBoards().set(0, board);
            customRepository.setBulkArchiveUserStoriesByParent(itemToRemove, true);
        } else {

            itemToRemove = itemRepository.findById(itemToRemove.getId());
            itemToRemove.setErrorInAlmSync(Boolean.FALSE);
            almErrorRepository.deleteByItemId(itemToRemove.getId());
            this.item = itemToRemove;
            this.item.setMetaMap(metaMap);
            if (PropertyValidator.isValid(itemToRemove.getTfsId()) ) {
                // If item removed from PI then remove relation in TFS
                final AlmAccount almAccount = itemToRemove.getSessionBoards().get(0).getSession().getTfsAlmConfigurations().getAlmAccount();
                final String itemTFSId = itemToRemove.getTfsId();
                final String itemParentTFSId = itemToRemove.getParent().getTfsId();
                new Thread(
                        new Runnable() {
                            public void run() {
                                try {
                                    tfSservice.removeRelationInTFS(itemTFSId,itemParentTFSId, almAccount);
                                }catch (Exception e) {
                                    LOGGER.error(StringUtils.getTraceString(e));
                                }
                            }
                        }
                ).start();
            } else {
               updateJiraOnUnlink(itemToRemove);
            }
        }
        itemToRemove.setMetaMap(metaMap);
        itemToRemove.setArchive(true);
        if (PropertyValidator.isValid(itemToRemove.getKendisId())) {
            releaseTrainService.unlinkBacklogItemFromPi(itemToRemove, "delete".equals(request.getParameter("action")));
        }
        itemRepository.save(itemToRemove);
        if (!itemToRemove.getType().equals("Feature")) {
            if(PropertyValidator.isValid(itemToRemove.getParent().getId())){
                List<Item> childItems = itemRepository.findByParentId(itemToRemove.getParent().getId());
                Double totalEstimate = 0.0;
                for (Item childItem : childItems) {
                    totalEstimate += childItem.getStoryPoints();
                }
                customRepository.updateItemStoryPoints(itemToRemove.getParent().getId(),totalEstimate);
            }
        }
        HashMap<String, Object> responseJson = new HashMap<>();
        responseJson.put("success", true);
        responseJson.put("item", itemToRemove);
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }


    @RequestMapping("/tfsprojects/{sessionId}")
    @ResponseBody
    public ResponseEntity<Object> getTFSProjects(@PathVariable String sessionId) {
        HashMap<String, Object> responseJson = new HashMap<>();
        List<TFSProject> tfsProjects;
        if (PropertyValidator.isValid(sessionId)) {
            tfsProjects = tfsProjectRepository.findBySessionId(sessionId);
        } else {
            tfsProjects = tfsProjectRepository.findAll();
        }
        responseJson.put("tfsProjects", tfsProjects);

        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    @RequestMapping(value = "/tfsnestedqueries", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> getTFSNestedQueries(@RequestBody HashMap<String, Object> payload) {
        HashMap<String, Object> responseJson = new HashMap<>();
        try {
            String almId = (String) payload.get("almId");
            String projectId = (String) payload.get("pid");
            String url = (String) payload.get("url");
            AlmAccount almAccount = almAccountRepository.findOne(almId);
            List nestedQueries = this.tfsUtils.getNestedQueries(url.substring(url.indexOf(projectId)), almAccount);
            responseJson.put("queries", nestedQueries);
        } catch (BradevanJiraException vJe) {
            responseJson.put("success", false);
            responseJson.put("error", vJe.getAlmError());
            return new ResponseEntity(responseJson, HttpStatus.BAD_REQUEST);
        }
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    @RequestMapping("/tfsqueries/{almId}/{pid}")
    @ResponseBody
    public ResponseEntity<Object> getTFSQueries(@PathVariable String almId, @PathVariable String pid) {
        HashMap<String, Object> responseJson = new HashMap<>();
        try {
            AlmAccount almAccount = almAccountRepository.findOne(almId);
            responseJson.put("success", true);
            List nestedQueries = this.tfsUtils.getProjectQueries(pid, "all", "2", almAccount);
            responseJson.put("queries", nestedQueries);
        } catch (BradevanJiraException vJe) {
            responseJson.put("success", false);
            responseJson.put("almError", vJe);
            return new ResponseEntity(responseJson, HttpStatus.OK);
        }
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    @RequestMapping("/tfsqueriesWithFilter/{almId}/{pid}/{filter}")
    @ResponseBody
    public ResponseEntity<Object> getTFSQueriesWithFilter(@PathVariable String almId, @PathVariable String pid, @PathVariable String filter) {
        HashMap<String, Object> responseJson = new HashMap<>();
        try {
            AlmAccount almAccount = almAccountRepository.findOne(almId);
            responseJson.put("success", true);
            List nestedQueries = this.tfsUtils.getProjectQueriesWithFilter(pid, filter, "all", "2", almAccount);
            responseJson.put("queries", nestedQueries);
        } catch (BradevanJiraException vJe) {
            responseJson.put("success", false);
            responseJson.put("almError", vJe);
            return new ResponseEntity(responseJson, HttpStatus.OK);
        }
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    @RequestMapping(value = "/updateTfsFilter", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> updateTfsFilter(@RequestBody HashMap<String, Object> requestBody) {
        try {
            HashMap<String, Object> responseJson = new HashMap<>();

            // Extracting data from request body
            String filterId = (String) requestBody.get("id");
            String tfsId = (String) requestBody.get("tfsId");
            String name = (String) requestBody.get("name");
            Boolean isWiql = (Boolean) requestBody.get("isWiql");
            String htmlUrl = (String) requestBody.get("htmlUrl");
            String queryJSON = (String) requestBody.get("queryJSON");
            TFSFilter saveTfsFilter = tfsFilterRepository.findOne(filterId);
            if (PropertyValidator.isValid(saveTfsFilter)) {
                if(PropertyValidator.isValid(saveTfsFilter.getTfsId())) {
                    if (saveTfsFilter.getOldTfsIds()==null) {
                        saveTfsFilter.setOldTfsIds(new ArrayList<String>());
                    }
                    if (!saveTfsFilter.getOldTfsIds().contains(saveTfsFilter.getTfsId())) {
                        saveTfsFilter.getOldTfsIds().add(saveTfsFilter.getTfsId());
                    }
                }

                if (requestBody.containsKey("wiqlParams")&& Boolean.TRUE.equals(requestBody.get("wiqlParams"))) {
                    String workItemType= (String) requestBody.get("workItemType");
                    Object iterationPath= requestBody.get("iterationPath");
                    Object iterationPathId= requestBody.get("iterationPathId");
                    Object areaPath= requestBody.get("areaPath");
                    Object areaPathId= requestBody.get("areaPathId");
                    Object _state= requestBody.get("state");
                    String iterationPathOp= (String) requestBody.get("iterationPathOp");
                    String areaPathOp= (String) requestBody.get("areaPathOp");
                    String stateOp= (String) requestBody.get("stateOp");
                    queryJSON = AlmUtils.createWIQLQuery(requestBody);
                    isWiql = Boolean.valueOf(true);
                    saveTfsFilter.setMoreInfo(new HashMap<String, Object>());
                    saveTfsFilter.getMoreInfo().put("iterationPathOp", iterationPathOp);
                    saveTfsFilter.getMoreInfo().put("areaPathOp", areaPathOp);
                    saveTfsFilter.getMoreInfo().put("stateOp", stateOp);
                    saveTfsFilter.getMoreInfo().put("itemType",  workItemType);
                    saveTfsFilter.getMoreInfo().put("areaPath",  areaPath);
                    saveTfsFilter.getMoreInfo().put("iterationPath", iterationPath);
                    saveTfsFilter.getMoreInfo().put("iterationPathId", iterationPathId);
                    saveTfsFilter.getMoreInfo().put("areaPathId", areaPathId);
                    saveTfsFilter.getMoreInfo().put("state", _state);
                }
                // Update the saveTfsFilter entity with obtained values
                saveTfsFilter.setTfsId(tfsId);
                saveTfsFilter.setName(name);
                saveTfsFilter.setIsWiql(isWiql);
                saveTfsFilter.setHtmlUrl(htmlUrl);
                saveTfsFilter.setQueryJSON(queryJSON);

                // Saving the updated object to the database
                saveTfsFilter = tfsFilterRepository.save(saveTfsFilter);

                // Preparing response
                responseJson.put("success", true);
                responseJson.put("filter", saveTfsFilter);
            }
            return new ResponseEntity(responseJson, HttpStatus.OK);

        } catch (Exception e) {
            LOGGER.error("Error updating TFS filter: "+ StringUtils.getTraceString(e));
            AlmError almerr = new AlmError();
            almerr.setAlmErrorMessage("An unexpected error occurred while updating the TFS filter.");
            almerr.setHttpErrorCode(500); // Internal Server Error
            return new ResponseEntity(almerr, HttpStatus.INTERNAL_SERVER_ERROR);
        }

    }

    @RequestMapping("/createItemInTFS/{pid}")
    @ResponseBody
    public ResponseEntity<Object> createDummyItemInTFS(@PathVariable String pid) {
        HashMap<String, Object> responseJson = new HashMap<>();
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    @RequestMapping("/updateItemInTFS/{itemId}")
    @ResponseBody
    public ResponseEntity<Object> updateItemInTFS(@PathVariable String itemId) {
        HashMap<String, Object> responseJson = new HashMap<>();
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    @RequestMapping(value = "/preview-sprint", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> getWiqlLDataForSprint(@RequestBody HashMap<String, Object> payload) {
        HashMap<String, Object> responseJson = new HashMap<>();
        String almId = (String) payload.get("almAccId");
        String qid = (String) payload.get("wiql");
        String syncId = (String) payload.get("syncId");
        String piSessionId = (String) payload.get("piSessionId");
        String max = (String) payload.get("max");
        Gson gson = new Gson();
        try {
            AlmAccount almAccount = almAccountRepository.findOne(almId);
            TFSResponse tfsResponse = this.tfsUtils.getWorkItemsByTFSQueryString(qid, almAccount, false);
            if (PropertyValidator.isValid(tfsResponse)) {
                responseJson.put("data", tfsResponse.getContent());
                JSONObject responseObj = new JSONObject(tfsResponse.getContent());
                List<String> itemIds = new ArrayList<>();
                JSONArray workItemsArray = responseObj.getJSONArray("workItems");
                for(int i = 0; i < workItemsArray.length(); i++) {
                    JSONObject wiObject = workItemsArray.getJSONObject(i);
                    String itemId = wiObject.getString("id");
                    itemIds.add(itemId);
                    // when "max" is given only the first work item is taken
                    if(max!=null){
                        break;
                    }
                }
                List<List<String>> subSetIds = Lists.partition(new ArrayList<String>(itemIds), 100);
                for (List<String> subItemIds : subSetIds) {
                    String idsItemStr = String.join(",", subItemIds);
                    KendisUtils.pushProgressUpdates("JQL", syncId
                            , tfsUtils.getItems("1", idsItemStr, almAccount)
                            , pushResponseRepository, true);
                }
            } else {
                 responseJson.put("data", "{}");
            }
            //auditlog start
            AuditLog auditLogObject= new AuditLog(piSessionId, "SPRINT_COMPARED");
            auditLogRepository.save(auditLogObject);
            //auditlog end

        } catch (Exception e) {
            Map<String, Object> exp = new HashMap<>();
            exp.put("error", StringUtils.getTraceString(e));
            LOGGER.error("Exception while Wiql ::   : " + exp.get("error"));
            KendisUtils.pushProgressUpdates("JQL", syncId
                    , gson.toJson(exp)
                    , pushResponseRepository, false);
        }
        Map<String, Object> done = new HashMap<>();
        done.put("preview_done", true);
        KendisUtils.pushProgressUpdates("JQL", syncId,
                gson.toJson(done),
                pushResponseRepository, false);

        return new ResponseEntity(null, HttpStatus.OK);
    }

}
