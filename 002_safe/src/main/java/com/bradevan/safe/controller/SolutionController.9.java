package com.bradevan.safe.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.BacklogMappingLinks;
import com.bradevan.safe.persistence.entity.EpicFeature;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.EpicFeaturesRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.SolutionBoardRepository;
import com.bradevan.safe.persistence.repository.TFSProjectRepository;
import com.bradevan.safe.service.ALMSyncService;
import com.bradevan.safe.service.ExportService;
import com.bradevan.safe.service.SolutionService;
import com.bradevan.safe.service.TFSservice;
import com.bradevan.safe.utils.AlmUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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

/*
 * REST endpoints for solution boards: items, epic features, dependency exports
 * and WSJF field settings for ALM projects.
 */
@RequestMapping(value = { "/solution" })
@RestController
public class SolutionController {

    private static final Logger LOGGER = LoggerFactory.getLogger(SolutionController.class);

    @Autowired
    private ExportService exportService;

    @Autowired
    private SolutionService solutionService;

    @Autowired
    private ItemRepository itemRepository;

    @Autowired
    private SolutionBoardRepository solutionBoardRepository;

    @Autowired
    private AlmAccountRepository almAccountRepository;

    @Autowired
    private TFSservice tfSservice;

    @Autowired
    private ALMSyncService almSyncService;

    @Autowired
    private TFSProjectRepository tfsProjectRepository;

    @Autowired
    private EpicFeaturesRepository epicFeaturesRepository;

    @Autowired
    private CustomRepository customRepository;

    @Autowired
    private CustomRepositoryImpl customRepositoryImpl;

    public List<String> setWsjfFieldForSolutionBoardJiraProjects(SolutionBoard solutionBoard, String almId,
            String wsjfField, String wsjfFieldForUnplannedFeatures, Boolean applyToAllFlag,
            Boolean applyToAllFlagForUnplannedFeatures) {
        solutionBoard.getAlmFilters().forEach(obj -> {
            if (obj.getAlmAccount().getId().equals(almId)) {
                List<BacklogMappingLinks> featureLinkMappings = obj.getJiraFilter().getFeatureLinkMappings();

                featureLinkMappings.forEach(linkMap -> {
                    if (applyToAllFlag && applyToAllFlagForUnplannedFeatures) {
                        linkMap.setWsjfProjectField(wsjfField);
                        linkMap.setWsjfProjectFieldForUnplannedFeatures(wsjfFieldForUnplannedFeatures);
                    } else if (applyToAllFlag && !applyToAllFlagForUnplannedFeatures) {
                        linkMap.setWsjfProjectField(wsjfField);
                    } else if (!applyToAllFlag && applyToAllFlagForUnplannedFeatures) {
                        linkMap.setWsjfProjectFieldForUnplannedFeatures(wsjfFieldForUnplannedFeatures);
                    }
                });
            }
        });

        return null;
    }

    public List<String> setWsjfFieldForSolutionBoardTfsProjects(String solutionBoardId, String almId, String wsjfField,
            String wsjfFieldForUnplannedFeatures, Boolean applyToAllFlag,
            Boolean applyToAllFlagForUnplannedFeatures) {
        ArrayList<String> tfsProjectIds = new ArrayList<>();
        List<TFSProject> tfsProjects = tfsProjectRepository.findBySolutionIdAndAlmAccountId(solutionBoardId, almId);
        tfsProjects.forEach(project -> {
            if (applyToAllFlag && applyToAllFlagForUnplannedFeatures) {
                project.setWsjfAlmField(wsjfField);
                project.setWsjfAlmFieldForUnplannedFeatures(wsjfFieldForUnplannedFeatures);
            } else if (applyToAllFlag && !applyToAllFlagForUnplannedFeatures) {
                project.setWsjfAlmField(wsjfField);
            } else if (!applyToAllFlag && applyToAllFlagForUnplannedFeatures) {
                project.setWsjfAlmFieldForUnplannedFeatures(wsjfFieldForUnplannedFeatures);
            }
            tfsProjectIds.add(project.getId());
        });

        tfsProjectRepository.save(tfsProjects);

        return tfsProjectIds;
    }



    @RequestMapping(value = "/toggleWsjf")
    @ResponseBody
    public ResponseEntity<Object> toggleWsjf(@RequestBody HashMap<String, Object> payload) {
        String solutionBoardId = (String) payload.get("solutionBoardId");
        boolean enableWsjf = (Boolean) payload.get("wsjf");

        SolutionBoard solutionBoard = solutionBoardRepository.findByIdIn(solutionBoardId);
        if (!enableWsjf && PropertyValidator.isValid(solutionBoard.getSolutionBoardWsjFAlmConfiguration())) {
            solutionBoard.setSolutionBoardWsjFAlmConfiguration(null);
        }

        solutionBoard.setWsjfEnabled(enableWsjf);

        solutionBoardRepository.save(solutionBoard);
        return new ResponseEntity<Object>(enableWsjf, HttpStatus.OK);
    }

    @RequestMapping(value = "/getJiraFields")
    @ResponseBody
    public ResponseEntity<Object> getJiraFields(@RequestBody HashMap<String, Object> payload) {
        String almAccountIds = (String) payload.get("almAccountIds");
        String[] almAccountIdArr = null;
        HashMap<String, Object> response = new HashMap<>();
        almAccountIdArr = almAccountIds.split(",");
        HashMap<String, Object> jiraFieldsMappedById = new HashMap<>();
        for (String almId : almAccountIdArr) {
            AlmAccount almAccount = AlmUtils.getALMAcount(almId, almAccountRepository);
            if (PropertyValidator.isValid(almAccount)) {
                String jiraFields = almSyncService.retrieveJiraFieldsJSON(almAccount, false);
                jiraFieldsMappedById.put(almId, jiraFields);
            }
        }
        response.put("jiraFieldsMappedById", jiraFieldsMappedById);
        return new ResponseEntity<Object>(response, HttpStatus.OK);
    }

    @RequestMapping(value = "/save-item", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> saveEpic(@RequestBody Item item) {
        HashMap<String, Object> responseJson = new HashMap<>();
        try {
            Item savedItem = itemRepository.save(item);
            responseJson.put("item", savedItem);
            return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            System.out.print(e);
            responseJson.put("Error", true);
            return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
        }
    }

    @RequestMapping(value = "/link-features", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> linkFeatures(@RequestBody Map<String, Object> requestBody) {
        HashMap<String, Object> responseJson = new HashMap<>();
        try {

            String inputEpicFeatures = (String) requestBody.get("newEpicFeatures");
            ObjectMapper map = new ObjectMapper();
            List<EpicFeature> epicFeatures = null;
            try {
                if (PropertyValidator.isValid(inputEpicFeatures)) {
                    epicFeatures = map.readValue(inputEpicFeatures,
                            map.getTypeFactory().constructCollectionType(List.class, EpicFeature.class));
                }
            } catch (IOException e) {
                LOGGER.debug(e.getMessage());
            }

            List<String> toDeleteEpicFeatures = (List<String>) requestBody.get("toDeleteEpicFeatures");

            List<EpicFeature> savedEpicFeatures = epicFeaturesRepository.save(epicFeatures);
            epicFeaturesRepository.deleteByIdIn(toDeleteEpicFeatures);
            responseJson.put("item", savedEpicFeatures);
            return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            System.out.print(e);
            responseJson.put("Error", true);
            return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
        }
    }

    @RequestMapping(value = "/get-item-status", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> itemStatus(@RequestBody List<String> itemIds) {
        HashMap<String, Object> responseJson = new HashMap<>();
        if (PropertyValidator.isValid(itemIds)) {
            List<Item> items = itemRepository.findByIdIn(itemIds);

            HashMap<String, Status> itemStatusMap = new HashMap<>();

            for (Item item : items) {
                itemStatusMap.put(item.getId(), item.getStatus());
            }

            responseJson.put("itemStatuses", itemStatusMap);
            return new ResponseEntity<Object>(responseJson, HttpStatus.OK);

        } else {
            responseJson.put("error", true);
            responseJson.put("reason", "Invalid Item IDs");
            return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
        }
    }

    @RequestMapping(value = "/get-dependencies-export", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> exportFeatureDependencies(@RequestBody Map<String, Object> requestBody) {
        Map response = new HashMap<>();
        try {
            Map responseJson = new HashMap<>();

            ArrayList<HashMap> boards = (ArrayList) requestBody.get("boards");

            ArrayList<HashMap> depData = (ArrayList) requestBody.get("depData");

            responseJson = customRepository.calculateDataForFeatureDependenciesByFeatureTab(depData, boards);

            responseJson.put("boards", boards);

            responseJson.put("solutionBoardTitle", requestBody.get("solutionBoardTitle"));

            String filePath = exportService.exportSolutionFeatureDepExcel(responseJson);
            String cleanedSessionTitle = AlmUtils.cleanText("Feature Dependencies");

            String downloadName = AlmUtils.cleanText(cleanedSessionTitle) + ".xlsx";

            response.put("srcPath", filePath);
            response.put("name", URLEncoder.encode(downloadName, "UTF-8"));
        } catch (Exception e1) {
            LOGGER.error(StringUtils.getTraceString(e1));
        }
        return new ResponseEntity<Object>(response, HttpStatus.OK);
    }

    @RequestMapping(value = "/save-bulk/links", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> saveBulkLinks(@RequestBody Map map) {

        Map<String, Object> result = new HashMap<>();
        try {
            tfSservice.saveBulkLinks(map);
            result.put("message", "success");

        } catch (BradevanJiraException e) {
            LOGGER.error(StringUtils.getTraceString(e));
            result.put("message", e.getMessage());
            return new ResponseEntity<Object>(result, HttpStatus.BAD_REQUEST);

        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            result.put("message", e.getMessage());
            String solutionBoardId = (String) map.get("solutionBoardId");
            customRepositoryImpl.removeSolutionBoardLock(solutionBoardId, EnumKendis.DEPENDENCY.getCode());
            return new ResponseEntity<Object>(result, HttpStatus.BAD_REQUEST);
        }
        return new ResponseEntity<Object>(result, HttpStatus.OK);
    }

    @RequestMapping(value = "/get-board/meta", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> getBoardMeta(@RequestBody Map map) {

        Map<String, Object> result = new HashMap<>();
        try {
            result = solutionService.getBoardsMeta((HashMap) map);
            result.put("message", "success");
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(result, HttpStatus.BAD_REQUEST);
        }
        return new ResponseEntity<Object>(result, HttpStatus.OK);
    }

    @RequestMapping(value = "/solutionBoards/search", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> solutionBoardsSearch(@RequestBody HashMap<String, Object> reqbody) {
        try {
            SecureUser secureUser = UserContextUtil.getUserContext();
            String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));

            String searchQuery = (String) reqbody.get("query");

            Map<String, Object> result = solutionService.searchSolutionBoards(searchQuery, tenant);

            if ((Boolean) result.get("success")) {
                return new ResponseEntity<>(result, HttpStatus.OK);
            } else {
                return new ResponseEntity<>(result, HttpStatus.INTERNAL_SERVER_ERROR);
            }

        } catch (Exception e) {
            LOGGER.error("Error in solutionBoardsSearch controller: {}", StringUtils.getTraceString(e));
            HashMap<String, Object> errorResponse = new HashMap<>();
            errorResponse.put("success", false);
            errorResponse.put("error", "Internal server error");
            return new ResponseEntity<>(errorResponse, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @RequestMapping(value = "/sessions/{solutionId}", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<Object> getSolutionBoardSessions(@PathVariable String solutionId) {
        try {

            List<Session> sessions = solutionService.getSolutionBoardSessions(solutionId);

            Map<String, Object> result = new HashMap<>();
            result.put("success", true);
            result.put("sessions", sessions);

            return new ResponseEntity<>(result, HttpStatus.OK);

        } catch (Exception e) {
            LOGGER.error("Error in getSolutionBoardSessions: {}", StringUtils.getTraceString(e));

            Map<String, Object> errorResponse = new HashMap<>();
            errorResponse.put("success", false);
            errorResponse.put("error", "Internal server error");

            return new ResponseEntity<>(errorResponse, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

}
