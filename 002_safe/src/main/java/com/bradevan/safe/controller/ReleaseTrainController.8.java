package com.bradevan.safe.controller;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.GroupConfig;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.BacklogItemRepository;
import com.bradevan.safe.service.BatchesCalculationService;
import com.bradevan.safe.service.RTItemFetchService;
import com.bradevan.safe.service.RTItemOperationsService;
import com.bradevan.safe.service.ReleaseTrainService;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import com.bradevan.safe.vos.BacklogItemVO;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/*
 * REST endpoints for release trains: milestones, release train items, group
 * configs, batch completion calculations and search.
 */
@RestController
@RequestMapping("/releasetrain")
public class ReleaseTrainController {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReleaseTrainController.class);

    @Autowired
    private ReleaseTrainService releaseTrainService;

    @Autowired
    private RTItemOperationsService itemOperationsService;

    @Autowired
    private RTItemFetchService itemFetchService;

    @Autowired
    private BacklogItemRepository backlogItemRepository;

    @Autowired
    private BatchesCalculationService batchesCalculationService;

    @RequestMapping(value = "/milestones/save", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> saveMilestone( @RequestBody String payload) {
        try {
            Map<String, Object> responseJson = null;
            Gson g = new Gson();
            TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {};
            HashMap<String, Object> requestBody = g.fromJson(payload, T.getType());
            responseJson = itemOperationsService.saveMilestone(requestBody);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @RequestMapping(value = "/get-milestones-linked-with-pi/{boardId}", method = RequestMethod.GET)
    public @ResponseBody ResponseEntity<Object> getMilestonesLinkedWithPi(@PathVariable("boardId") String boardId) {
        Map<String, Object> responseJson = new HashMap<>();
        try {
            responseJson = releaseTrainService.getMilestonesLinkedToPiBoard(boardId);
        } catch (Exception e) {
            responseJson.put("kendisError", e);
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
        return new ResponseEntity<>(responseJson, HttpStatus.OK);
    }

    @RequestMapping(value = "/link-pi-items-with-milestones", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> linkPiItemsWithMilestones(
            @RequestBody  Map<String, Object> requestBody) {
        Map<String, Object> responseJson = new HashMap<>();

        try {
            responseJson = releaseTrainService.linkPiItemsWithMilestones(requestBody);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            responseJson.put("kendisError", e);
            return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @GetMapping("/getMilestonesStatuses")
    public @ResponseBody ResponseEntity<Object> getMilestonesStatuses() {
        Map<String, Object> responseJson = new HashMap<>();
        try {
            responseJson = releaseTrainService.getMilestonesStatuses();
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            responseJson.put("kendisError", e);
            return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @RequestMapping(value = "/fetch-pi-items-linked-with-milestone", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> fetchPiItemsLinkedWithMilestone(
            @RequestBody Map<String, Object> requestBody) {
        Map<String, Object> responseJson = new HashMap<>();
        try {
            responseJson = releaseTrainService.fetchPiItemsLinkedWithMilestone(requestBody);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            responseJson.put("kendisError", e);
            return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @RequestMapping(value = "/unlink-pi-items-linked-with-milestone", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> unlinkPiItemsLinkedWithMilestone(
            @RequestBody Map<String, Object> requestBody) {
        Map<String, Object> responseJson = new HashMap<>();
        try {
            responseJson = releaseTrainService.unlinkPiItemsLinkedWithMilestone(requestBody);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            responseJson.put("kendisError", e);
            return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @RequestMapping(value = "/delete-milestone-from-pi", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> deleteMilestoneFromPi(
            @RequestBody Map<String, Object> requestBody) {
        Map<String, Object> responseJson = new HashMap<>();
        try {
            responseJson = releaseTrainService.deleteMilestoneFromPi(requestBody);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            responseJson.put("kendisError", e);
            return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @RequestMapping(value = "/backlog-item/get-attached-release-trains", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> fetchAttachedReleaseTrains(
            @RequestBody String payload) {
        try {
            Map<String, Object> responseJson = null;
            Gson g = new Gson();
            TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {};
            HashMap<String, Object> requestBody = g.fromJson(payload, T.getType());
            responseJson = itemOperationsService.fetchAttachedReleaseTrains(requestBody);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @RequestMapping(value = "/searchFromALM", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> searchFromALM(
            @RequestBody String payload) {
        Map<String, Object> responseJson = null;
        try {
            Gson g = new Gson();
            TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {};
            HashMap<String, Object> requestBody = g.fromJson(payload, T.getType());
            responseJson = releaseTrainService.searchFromALM(requestBody);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }

    @RequestMapping(value = "/gc/save", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> saveGroupConfig(
            @RequestBody GroupConfig groupConfig) {
        Map<String, Object> responseJson = null;
        try {
            responseJson = releaseTrainService.saveGroupConfig(groupConfig);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }

    @RequestMapping(value = "/gc/delete", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> deleteGroupConfig(
            @RequestBody String payload) {
        Map<String, Object> responseJson = null;
        try {
            Gson g = new Gson();
            TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {};
            HashMap<String, Object> requestBody = g.fromJson(payload, T.getType());
            responseJson = releaseTrainService.deleteGroupConfig(requestBody);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }

    @RequestMapping(value = "/get/items-by-ids", method=RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> getItemsByIds(@RequestBody Map<String, Object> requestJson) {
        Map<String, Object> responseJson =  new HashMap<String, Object>();
        try {
            List<String> itemIds = (List<String>) requestJson.get("itemIds");
            responseJson.put("items", itemFetchService.fetchBacklogItemsByIds(itemIds));
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.INTERNAL_SERVER_ERROR);
        }
        return new ResponseEntity<>(responseJson, HttpStatus.OK);
    }

    @RequestMapping(value = "/unlink-item-from-timeline", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> unlinkItemFromTimeline(@RequestBody String payload) {
        Map<String, Object> responseJson = null;
        try {
            Gson g = new Gson();
            TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {};
            HashMap<String, Object> requestBody = g.fromJson(payload, T.getType());
            responseJson = releaseTrainService.unlinkBacklogItemFromTimeline(requestBody);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }

    @RequestMapping(value = "/save-milestone-date-history-tag", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> saveMilestoneDateHistoryTag(@RequestBody String payload) {
        Map<String, Object> responseJson = null;
        try {
            Gson g = new Gson();
            TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {};
            HashMap<String, Object> requestBody = g.fromJson(payload, T.getType());
            responseJson = releaseTrainService.saveMilestoneDateHistoryTags(requestBody);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }

    @RequestMapping(value = "/batches/calculate-completion", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> calculateBatchCompletion(@RequestBody String payload) {
        Map<String, Object> responseJson = null;
        try {
            Gson g = new Gson();
            TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {};
            HashMap<String, Object> requestBody = g.fromJson(payload, T.getType());

            // background the execution
            ExecutorService executorService = Executors.newSingleThreadExecutor();
            Callable<Void> task = () -> {
                try {
                    String syncId = (String) requestBody.get("syncId");
                    Map<String, Object> result = batchesCalculationService.calculateBatchCompletion(requestBody);
                    // Report the result once the task is completed
                    onBackgroundTaskCompleted(result, syncId, "CompletionCalculationCompleted");
                } catch (Exception e) {
                    LOGGER.error(StringUtils.getTraceString(e));
                }
                return null;
            };

            executorService.submit(task);
            executorService.shutdown();

            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }




    @RequestMapping(value = "/batches/calculate-bulk-completion", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> calculateBulkBatchCompletion(@RequestBody String payload) {
        Map<String, Object> responseJson = null;
        try {
            Gson g = new Gson();
            TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {};
            HashMap<String, Object> requestBody = g.fromJson(payload, T.getType());

            // background the execution
            ExecutorService executorService = Executors.newSingleThreadExecutor();
            Callable<Void> task = () -> {
                try {
                    String syncId = (String) requestBody.get("syncId");
                    Map<String, Object> result = batchesCalculationService.calculateBatchCompletionInBulk(requestBody);
                    // Report the result once the task is completed
                    onBackgroundTaskCompleted(result, syncId, "CompletionCalculationCompleted");
                } catch (Exception e) {
                    LOGGER.error(StringUtils.getTraceString(e));
                }
                return null;
            };

            executorService.submit(task);
            executorService.shutdown();

            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }


    @RequestMapping(value = "/searchCollections", method = RequestMethod.POST)
    public  @ResponseBody ResponseEntity<Object>  searchCollections(@RequestBody HashMap<String, Object> reqbody) {
        try {
            SecureUser secureUser = UserContextUtil.getUserContext();
            String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));
            String searchQuery = (String) reqbody.get("query"); // Get the search query from the request body
            Map<String, Object> result = releaseTrainService.searchCollections(searchQuery, tenant);
            if ((Boolean) result.get("success")) {
                return new ResponseEntity<>(result, HttpStatus.OK);
            } else {
                return new ResponseEntity<>(result, HttpStatus.INTERNAL_SERVER_ERROR);
            }
        } catch (Exception e)
        {
            LOGGER.error("Error in searchCollections controller: {}", StringUtils.getTraceString(e));
            HashMap<String, Object> errorResponse = new HashMap<>();
            errorResponse.put("success", false);
            errorResponse.put("error", "Internal server error");
            return new ResponseEntity<>(errorResponse, HttpStatus.INTERNAL_SERVER_ERROR);
        }



    }


    @RequestMapping(value = "/resolve-group-id-for-transition", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> resolveGroupIdForItemTransition(
            @RequestBody Map<String, String> request) {
        try {
            String itemId = request.get("itemId");
            String releaseTrainId = request.get("releaseTrainId");
            String targetState = request.get("targetState");
            String targetGroupBy = request.get("targetGroupBy");
            String boardId = request.get("boardId");

            // Validate required parameters (boardId is optional)
            if (itemId == null || releaseTrainId == null || targetState == null || targetGroupBy == null) {
                Map<String, Object> errorResponse = new HashMap<>();
                errorResponse.put("success", false);
                errorResponse.put("message", "Missing required parameters: itemId, releaseTrainId, targetState, targetGroupBy");
                return new ResponseEntity<>(errorResponse, HttpStatus.BAD_REQUEST);
            }

            // Call the service method
            Map<String, Object> result = itemFetchService.resolveGroupIdForItemTransition(
                itemId, releaseTrainId, targetState, targetGroupBy, boardId
            );

            if ((Boolean) result.get("success")) {
                return new ResponseEntity<>(result, HttpStatus.OK);
            } else {
                return new ResponseEntity<>(result, HttpStatus.BAD_REQUEST);
            }

        } catch (Exception e) {
            LOGGER.error("Error in resolveGroupIdForItemTransition controller: {}", StringUtils.getTraceString(e));
            Map<String, Object> errorResponse = new HashMap<>();
            errorResponse.put("success", false);
            errorResponse.put("message", "Internal server error: " + e.getMessage());
            return new ResponseEntity<>(errorResponse, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @RequestMapping(value = "/{id}/links/data", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> saveLinksMeta(@PathVariable("id") String id, @RequestBody String payload) {
        Map<String, Object> responseJson = null;
        boolean status = false;
        try {
            Gson g = new Gson();
            TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {};
            HashMap<String, Object> requestBody = g.fromJson(payload, T.getType());
            status = releaseTrainService.saveLinksMeta(id, requestBody);
            return new ResponseEntity<>(status, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(status, HttpStatus.BAD_REQUEST);
        }
    }

    @RequestMapping(value = "/startOrgTrail", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> startOrgTrail() {
        HashMap<String, Object> responseJson = new HashMap<>();

        try {
            responseJson = releaseTrainService.startOrgTrail();
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            StringUtils.getTraceString(e);
            responseJson.put("error", "An error occurred while starting the trial.");
            return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }

    }

    @RequestMapping(value = "/reset-child", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> resetChildCount(@RequestBody Map<String, Object> request) {
        Map<String, Object> responseJson = new HashMap<>();
        boolean status = false;
        try {
            String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
            List<String> itemIds = (List<String>) request.get("itemIds");
            String artId = (String) request.get("releaseTrainId");
            List<BacklogItemVO> children = releaseTrainService.findBacklogItemsByParentId(artId, itemIds, tenant);
            List<BacklogItem> list = backlogItemRepository.findByIdIn(itemIds);
            Map<String, BacklogItem> parents = new HashMap<>();
            for (BacklogItem backlogItem : list) {
                parents.put(backlogItem.getId(), backlogItem);
            }
            for (BacklogItemVO vo : children) {
                if (vo.getParentRelationMap() == null || vo.getParentRelationMap().get(artId) == null) continue;
                List<BaseItemLink> plinks = (List<BaseItemLink>) vo.getParentRelationMap().get(artId);
                if (plinks == null) continue;
                for (BaseItemLink plink : plinks) {
                    BacklogItem parent = parents.get(String.valueOf(plink.getBacklogItemId()));
                    if (parent == null) continue;
                    boolean found = false;
                    if (parent.getChildRelationMap() != null) {
                        Collection<BaseItemLink> links = (Collection<BaseItemLink>) parent.getChildRelationMap().get(artId);
                        if (links != null) {
                            for (BaseItemLink link : links) {
                                if (vo.getId().equals(String.valueOf(link.getBacklogItemId()))) {
                                    found = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (found) continue;
                    parent.linkToChild(artId, vo.getId());
                }
            }
            backlogItemRepository.save(list);
            responseJson.put("items", parents);
            responseJson.put("success", true);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(status, HttpStatus.BAD_REQUEST);
        }
    }

}
