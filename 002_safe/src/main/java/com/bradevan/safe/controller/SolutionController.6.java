package com.bradevan.safe.controller;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.entity.ALMFilter;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.alm.tfs.TFSFilter;
import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.PushResponse;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.persistence.entity.WorkFlowItemType;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.ItemJiraDependencyRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.persistence.repository.SolutionBoardRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.TFSProjectRepository;
import com.bradevan.safe.persistence.repository.WorkFlowItemTypeRepository;
import com.bradevan.safe.persistence.repository.WorkFlowRepository;
import com.bradevan.safe.service.ALMSyncService;
import com.bradevan.safe.service.SolutionService;
import com.bradevan.safe.service.TFSservice;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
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

@RequestMapping("/solution")
@RestController
public class SolutionController {
    private static final Logger LOGGER = LoggerFactory.getLogger(SolutionController.class);

    @Autowired
    private SolutionService solutionService;
    @Autowired
    private ItemRepository itemRepository;
    @Autowired
    private StatusRepository statusRepository;
    @Autowired
    private WorkFlowRepository workFlowRepository;
    @Autowired
    private SolutionBoardRepository solutionBoardRepository;
    @Autowired
    private AlmAccountRepository almAccountRepository;
    @Autowired
    private TFSUtils tfsUtils;
    @Autowired
    private TFSservice tfSservice;
    @Autowired
    private ALMSyncService almSyncService;
    @Autowired
    private TFSProjectRepository tfsProjectRepository;
    @Autowired
    private WorkFlowItemTypeRepository workFlowItemTypeRepository;
    @Autowired
    private PushResponseRepository pushResponseRepository;
    @Autowired
    private ItemJiraDependencyRepository itemJiraDependencyRepository;

    @RequestMapping("/item/update/itemlinks")
    @ResponseBody
    public ResponseEntity<Object> updateItemLink(@RequestBody HashMap<String, Object> map) {
        try {
            @SuppressWarnings("unchecked")
            ArrayList<LinkedHashMap<Object, Object>> itemLinksMap = (ArrayList<LinkedHashMap<Object, Object>>) map
                    .get("itemLinks");
            String itemId = (String) map.get("itemId");
            String sessionBoardId = (String) map.get("sessionBoardId");
            String metaMap = (String) map.get("metaMap");
            ObjectMapper mapper = new ObjectMapper();
            ArrayList<ItemLink> itemLinks = mapper.convertValue(itemLinksMap,
                    mapper.getTypeFactory().constructCollectionType(ArrayList.class, ItemLink.class));
            HashMap<String, Object> responseJson = solutionService.updateItemLink(sessionBoardId, itemId, itemLinks, metaMap);
            return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            HashMap<String, Object> responseJson = new HashMap<String, Object>();
            responseJson.put("status", "failure");
            responseJson.put("statusCode", "0");
            responseJson.put("reason", "Invalid Input");
            return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
        }
    }

    @RequestMapping("/save/almlink")
    @ResponseBody
    public ResponseEntity<Object> saveJiraLink(@RequestBody ItemJiraDependency itemJiraDependency) {
        String metaMap = itemJiraDependency.getMetaMap();
        ArrayList<ItemJiraDependency> linksToSave = new ArrayList<>();
        ItemJiraDependency dependencyToSave = itemJiraDependencyRepository.findOne(itemJiraDependency.getId());
        if (PropertyValidator.isValid(dependencyToSave)) {
            almSyncService.setLinkMeta(dependencyToSave, itemJiraDependency);
            linksToSave.add(dependencyToSave);
        }
        if (PropertyValidator.isValid(dependencyToSave.getSourceItemId())
                && PropertyValidator.isValid(dependencyToSave.getTargetItemId())) {
            ItemJiraDependency targetDependencyToSave = itemJiraDependencyRepository
                    .findBySourceItemIdAndTargetItemId(dependencyToSave.getTargetItemId(),
                            dependencyToSave.getSourceItemId());
            if (PropertyValidator.isValid(targetDependencyToSave)) {
                almSyncService.setLinkMeta(targetDependencyToSave, itemJiraDependency);
                linksToSave.add(targetDependencyToSave);
            }
        }
        HashMap<String, Object> responseMap = new HashMap<>();
        almSyncService.syncKendisAndAlmLink(dependencyToSave);
        for (ItemJiraDependency dependency : linksToSave) {
            if (itemJiraDependency.getWfStatus().getCategory().equalsIgnoreCase("Done")) {
                dependency.setResolvedOn(new Date());
            }
        }
        itemJiraDependencyRepository.save(linksToSave);
        responseMap.put("linksToSave", linksToSave);
        JSONObject pushJson = new JSONObject();
        try {
            pushJson.put("type", "Links");
            pushJson.put("metaMap", metaMap);
            PushSender.sendMsg(pushJson.toString());
        } catch (JSONException e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
        return new ResponseEntity<Object>(responseMap, HttpStatus.OK);
    }

    @RequestMapping(value = "/items", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> getSolutionItems(@RequestBody Map reqbody) {
        HashMap<String, Object> responseJson = solutionService.getSolutionData((HashMap<String, Object>) reqbody);
        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }

    @RequestMapping(value = "/items/{solutionId}", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<Object> getSolutionItemsById(@PathVariable("solutionId") String solutionId) {
        HashMap<String, Object> searchCriteria = new HashMap<>();
        searchCriteria.put("solutionBoardId", solutionId);
        HashMap<String, Object> responseJson = solutionService.getSolutionData(searchCriteria);
        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }

    @RequestMapping(value = "/search-items", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> searchSolutionItems(@RequestBody Map<String, Object> searchCriteria) {
        try {
            HashMap<String, Object> responseJson = solutionService.searchSolutionItems(searchCriteria);
            return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
        return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
    }

    @RequestMapping(value = "/gettfsprojects", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> getTFSProjects(@RequestBody Map<String, String> requestBody) {

        String tfsProjectId = requestBody.get("tfsProjectId");
        String projectId = requestBody.get("projectId");
        String solutionId = requestBody.get("solutionId");
        TFSProject tfsProject = null;
        if (PropertyValidator.isValid(projectId)) {
            tfsProject = tfsProjectRepository.findBySolutionIdAndId(solutionId, projectId);
        } else if (PropertyValidator.isValid(tfsProjectId)) {
            tfsProject = tfsProjectRepository.findBySolutionIdAndTfsId(solutionId, tfsProjectId);
        }
        if (PropertyValidator.isValid(tfsProject)) {
            List<WorkFlowItemType> itemTypes = workFlowItemTypeRepository.findBySolutionIdAndTfsProjectId(solutionId,
                    tfsProject.getTfsId());
            tfsProject.setItemTypes(itemTypes);
            WorkFlow workflow = workFlowRepository.findBySolutionIdAndTfsProjectId(solutionId, tfsProject.getTfsId());
            tfsProject.setWorkFlow(workflow);
            List<Status> workflowStatuses = statusRepository.findByWorkFlow(workflow);

            if (PropertyValidator.isValid(workflowStatuses)) {
                workflowStatuses.forEach(st -> {
                    WorkFlowItemType itemType = new WorkFlowItemType();
                    itemType.setId(st.getWorkFlowItemType().getId());
                    itemType.setTitle(st.getWorkFlowItemType().getTitle());
                    st.setWorkFlowItemType(itemType);
                });
            }
            workflow.setStatuses(workflowStatuses);
            HashMap<String, Object> responseJson = new HashMap<>();
            responseJson.put("status", "success");
            responseJson.put("project", tfsProject);
            return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
        }
        HashMap<String, Object> responseJson = new HashMap<>();
        responseJson.put("status", "failure");
        responseJson.put("reason", "Project not found");

        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }

    @RequestMapping(value = "/resynctfsprojects", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> resyncTFSProjects(@RequestBody Map<String, String> requestMap) {
        HashMap<String, Object> responseJson = new HashMap<>();
        String projectId = requestMap.get("projectId");
        String solutionId = requestMap.get("solutionId");
        String requestId = requestMap.get("requestId");
        String metaMap = requestMap.get("metaMap");
        new Thread(new Runnable() {

            @Override
            public void run() {
                HashMap<String, Object> response = solutionService.resyncTFSProject(projectId, solutionId, metaMap,
                        requestId);
                response.put("metaMap", metaMap);
                Gson gson = new Gson();
                String responseContent = gson.toJson(response);
                PushResponse pushResponse = new PushResponse();
                pushResponse.setRequestId(requestId);
                pushResponse.setContent(responseContent);
                pushResponse.setCompletion(1f);
                pushResponse.setResponseCompleted(true);
                pushResponseRepository.save(pushResponse);
                if (PropertyValidator.isValid(metaMap)) {
                    JSONObject pushJson = new JSONObject();
                    try {
                        pushJson.put("type", "ALM");
                        pushJson.put("metaMap", metaMap);
                        PushSender.sendMsg(pushJson.toString());
                    } catch (JSONException e) {
                        LOGGER.error(StringUtils.getTraceString(e));
                    }
                }
            }
        }).start();

        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }

    @RequestMapping("/deletetfsprojects")
    @ResponseBody
    public ResponseEntity<Object> deleteTfsProject(@RequestBody Map<String, Object> requestBody) {

        String solutionId = (String) requestBody.get("solutionId");
        String projectId = (String) requestBody.get("projectId");
        Boolean checkOnly = (Boolean) requestBody.get("deleteCheck");

        TFSProject tfsProject = tfsProjectRepository.findOne(projectId);
        if (!PropertyValidator.isValid(tfsProject)) {
            HashMap<String, Object> responseJson = new HashMap<>();
            responseJson.put("status", "failure");
            responseJson.put("reason", "Project not found");
            return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
        }
        // Find the solution board
        SolutionBoard solutionBoard = solutionBoardRepository.findOne(solutionId);
        if (!PropertyValidator.isValid(solutionBoard)) {
            HashMap<String, Object> responseJson = new HashMap<>();
            responseJson.put("status", "failure");
            responseJson.put("reason", "Solution board not found");
            return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
        }

        long itemsCount = itemRepository.countByTfsProjectIdAndSolutionBoardId(tfsProject.getTfsId(), solutionId);
        long filterCount = 0;
        if (PropertyValidator.isValid(solutionBoard.getAlmFilters())) {
            for (ALMFilter almFilter : solutionBoard.getAlmFilters()) {
                if (almFilter.getTfsFilter() != null) {
                    if ((almFilter.getTfsFilter().getTfsProjectId() != null
                            && almFilter.getTfsFilter().getTfsProjectId().equals(tfsProject.getTfsId()))
                            || (almFilter.getTfsFilter().getTfsProject() != null
                            && almFilter.getTfsFilter().getTfsProject().equals(tfsProject.getName()))) {
                        filterCount++;
                    }
                }
            }
        }

        if (itemsCount > 0) {
            HashMap<String, Object> responseJson = new HashMap<>();
            responseJson.put("status", "failure");
            responseJson.put("reason", "Item(s) exist");
            return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
        } else if (filterCount > 0) {
            HashMap<String, Object> responseJson = new HashMap<>();
            responseJson.put("status", "failure");
            responseJson.put("reason", "Filter(s) exist");
            return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
        } else {
            if (PropertyValidator.isValid(checkOnly)) {
                HashMap<String, Object> responseJson = new HashMap<>();
                responseJson.put("status", "success");
                responseJson.put("removed", false);
                return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
            } else {
                workFlowRepository.deleteBySolutionIdAndTfsProjectId(solutionId, tfsProject.getTfsId());
                workFlowItemTypeRepository.deleteBySolutionIdAndTfsProjectId(solutionId, tfsProject.getTfsId());
                statusRepository.deleteBySolutionIdAndTfsProjectId(solutionId, tfsProject.getTfsId());
                tfsProjectRepository.deleteBySolutionIdAndTfsId(solutionId, tfsProject.getTfsId());
                HashMap<String, Object> responseJson = new HashMap<>();
                responseJson.put("status", "success");
                responseJson.put("projectId", projectId);
                responseJson.put("removed", true);
                String metaMap = (String) requestBody.get("metaMap");
                if (PropertyValidator.isValid(metaMap)) {
                    JSONObject pushJson = new JSONObject();
                    try {
                        pushJson.put("type", "ALM");
                        pushJson.put("metaMap", metaMap);
                        PushSender.sendMsg(pushJson.toString());
                    } catch (JSONException e) {
                        LOGGER.error(StringUtils.getTraceString(e));
                    }
                }
                return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
            }

        }
    }

    @RequestMapping("/linktfsprojects")
    @ResponseBody
    public ResponseEntity<Object> linkTfsProject(@RequestBody Map<String, String> requestBody) {
        HashMap<String, Object> responseJson = new HashMap<>();
        String solutionId = requestBody.get("solutionId");
        String tfsProjectId = requestBody.get("tfsProjectId");
        String almAccountId = requestBody.get("almAccountId");
        String metaMap = requestBody.get("metaMap");
        String requestId = requestBody.get("requestId");

        TFSProject tfsProject = tfsProjectRepository.findBySolutionIdAndTfsId(solutionId, tfsProjectId);
        if (PropertyValidator.isValid(tfsProject)) {
            responseJson.put("status", "fialure");
            responseJson.put("code", "0");
            responseJson.put("reason", "This project is already linked.");
        } else {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    HashMap<String, Object> response = solutionService.linkTFSProjectWithSolution(solutionId,
                            tfsProjectId, almAccountId, metaMap, requestId);
                    response.put("metaMap", metaMap);
                    Gson gson = new Gson();
                    String responseContent = gson.toJson(response);
                    PushResponse pushResponse = new PushResponse();
                    pushResponse.setRequestId(requestId);
                    pushResponse.setContent(responseContent);
                    pushResponse.setCompletion(1f);
                    pushResponse.setResponseCompleted(true);
                    pushResponseRepository.save(pushResponse);
                    if (PropertyValidator.isValid(metaMap)) {
                        JSONObject pushJson = new JSONObject();
                        try {
                            pushJson.put("type", "ALM");
                            pushJson.put("metaMap", metaMap);
                            PushSender.sendMsg(pushJson.toString());
                        } catch (JSONException e) {
                            LOGGER.error(StringUtils.getTraceString(e));
                        }
                    }
                }
            }).start();

            responseJson.put("status", "success");
        }
        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }

    @RequestMapping(value = "/tfssearch", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> getTFSSearchResults(@RequestBody String reqbody) {
        HashMap<String, Object> responseJson = new HashMap<>();
        try {
            String tfsIds = null;
            String almAccountId = null;
            Gson g = new Gson();
            TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {};
            HashMap<String, Object> mapReq = g.fromJson(reqbody, T.getType());
            tfsIds = (String) mapReq.get("ids");
            almAccountId = (String) mapReq.get("almAccountId");
            AlmAccount almAccount = almAccountRepository.findOne(almAccountId);
            responseJson.put("status", "success");
            responseJson.put("tfsitems", tfsUtils.getItems("1", tfsIds, almAccount));
        } catch (BradevanJiraException vJe) {
            responseJson.put("status", "failure");
            responseJson.put("reason", vJe.getAlmError());
            return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
        }
        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }

    @RequestMapping(value = "/savetfsitems", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> fetchTFSItems(@RequestBody HashMap<String, Object> reqbody) {
        HashMap<String, Object> responseJson = new HashMap<>();
        String itemIdsStr = (String) reqbody.get("itemIds");
        String solutionBoardId = (String) reqbody.get("solutionBoardId");
        String almAccountId = (String) reqbody.get("almAccountId");
        String filterString = null;
        TFSFilter filter = null;
        if (reqbody.get("filter") != null) {
            filterString = (String) reqbody.get("filter");
        }

        AlmAccount almAccount = almAccountRepository.findOne(almAccountId);
        String metaMap = (String) reqbody.get("metaMap");
        ObjectMapper mapper = new ObjectMapper();
        ArrayList<String> linkTypes = (ArrayList<String>) reqbody.get("linkTypes");
        try {
            try {
                if (filterString != null) {
                    filter = mapper.readValue(filterString, TFSFilter.class);
                }
            } catch (JsonParseException e) {
                LOGGER.error(StringUtils.getTraceString(e));
            } catch (JsonMappingException e) {
                LOGGER.error(StringUtils.getTraceString(e));
            } catch (IOException e) {
                LOGGER.error(StringUtils.getTraceString(e));
            }
        } catch (BradevanJiraException vJe) {
            responseJson.put("status", "failure");
            responseJson.put("reason", vJe.getAlmError());
            return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
        }
        SolutionBoard solutionBoard = solutionBoardRepository.findOne(solutionBoardId);
        if (PropertyValidator.isValid(itemIdsStr)) {
            if (PropertyValidator.isValid(filter)) {
                filter.setFilterFetchedBy(tfsUtils.getProfileAlmUser(almAccount));
                if (PropertyValidator.isValid(filter.getFilterFetchedBy())) {
                    // Step to check if we have a tagged almUserAccount to use
                    AlmAccount taggedAlmAccount = TFSUtils.getTaggedAlmUser(filter.getFilterFetchedBy(), almAccount);
                    if (PropertyValidator.isValid(taggedAlmAccount)) {
                        almAccount = taggedAlmAccount;
                    }
                }
            }
            List<String> itemIds = Arrays.asList(itemIdsStr.split("\\s*,\\s*"));
            List<Item> existingItems = itemRepository.findByTfsIdInAndSolutionBoard(itemIds, solutionBoard);
            if (PropertyValidator.isValid(existingItems)) {
                responseJson.put("status", "failure");
                responseJson.put("reason", "One or more item(s) already exist on solution board.");
                return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
            }

            HashMap<String, Object> result = tfSservice.fetchTFSEpicItems(itemIds, linkTypes, solutionBoard, null,
                    almAccount, null, false);
            return new ResponseEntity<Object>(result, HttpStatus.OK);
        }
        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }
}
