package com.bradevan.safe.controller;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.dto.BacklogItemChildrenCountsRequestDTO;
import com.bradevan.safe.dto.BacklogItemChildrenCountsResponseDTO;
import com.bradevan.safe.service.RTItemFetchService;
import com.bradevan.safe.service.ReleaseTrainService;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/releasetrain")
public class ReleaseTrainController {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReleaseTrainController.class);

    @Autowired
    private ReleaseTrainService releaseTrainService;

    @Autowired
    private RTItemFetchService itemFetchService;

    // Store cancellation flags per sync operation (requestId → boolean)
    private final ConcurrentHashMap<String, Boolean> exportCancelFlag = new ConcurrentHashMap<>();

    @RequestMapping(value = "/sync/backlogGroupItems", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> syncBacklogGroupItems(@RequestBody String requestBody) {
        // Gson reads every JSON number as a Double, which is why count is read through Number for
        // the total and cast to Double per group.
        Gson g = new Gson();
        TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>(){};
        HashMap<String, Object> request = g.fromJson(requestBody, T.getType());
        
        String syncId = (String) request.get("syncId");
        String requestId = (String) request.get("requestId");
        String releaseTrainId = (String) request.get("releaseTrainId");
        List<Map<String, Object>> groups = (List<Map<String, Object>>) request.get("groups");
        
        // Once the control keys are removed, the rest of the body is passed on as the query for
        // each group fetch.
        request.remove("syncId");
        request.remove("requestId");
        request.remove("releaseTrainId");
        request.remove("groups");
        
        // Calculate total items count from all groups
        int totalItemsCount = groups.stream()
            .mapToInt(group -> ((Number) group.get("count")).intValue())
            .sum();
        
        // Shared across all groups and read on every update to compute overall progress.
        AtomicInteger processedItemsCount = new AtomicInteger(0);
        
        // Run the group processing in the background
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        
        // The request returns as soon as the task is queued. The caller learns of progress,
        // completion and cancellation only through onBackgroundTaskCompleted, and exceptions in
        // the task are only logged.
        executorService.submit(() -> {
            try {
                int currentGroupIndex = 0;
                
                // Process each group sequentially
                for (Map<String, Object> group : groups) {
                    // Check for cancellation
                    if (Boolean.TRUE.equals(exportCancelFlag.get(requestId))) {
                        if (PropertyValidator.isValid(requestId)) {
                            exportCancelFlag.remove(requestId);
                        }
                        LOGGER.info("Export cancelled: " + requestId);
                        // Send cancellation confirmation to client
                        sendCancellationConfirmation(requestId, syncId,"onBulkGroupProgress");
                        return;
                    }
                    
                    // Group indexes sent to the client start at 1.
                    currentGroupIndex++;
                    Map<String, Object> idMap = (Map<String, Object>) group.get("_id");
                    Object idValue=idMap.get("id");
                    String groupId = String.valueOf(idValue);
                    Double groupCount = (Double) group.get("count");
                    Object idTitle=  idMap.get("title");
                    String groupTitle = String.valueOf(idTitle);
                    
                    // Modify request for this group
                    request.remove("groupId");
                    request.remove("excludeSubGroupIds");
                    request.remove("subGroupIds");
                    // The raw id value is stored, keeping the type Gson parsed, while the check
                    // uses its string form. A missing id reaches the check as the string "null".
                    if(PropertyValidator.isValid(groupId))
                        request.put("groupId", idValue);
                    List<Object> multiIds = (List<Object>) group.get("multiIds");
                    if (multiIds != null && !multiIds.isEmpty()) {
                        // Sub-group list starts with null, followed by the multiIds
                        List<Object> multipleGroups = new ArrayList<>();
                        multipleGroups.add(null);
                        multipleGroups.addAll(multiIds);
                        
                        request.put("subGroupIds", multipleGroups);
                    }
                    List<Object> excludeGroupIds = (List<Object>) group.get("excludeGroupIds");
                    if (excludeGroupIds != null && !excludeGroupIds.isEmpty()) {
                        request.put("excludeSubGroupIds", excludeGroupIds);
                    }
                    // Use pagination to get all items for this group
                    fetchItemsByIds(request,requestId, currentGroupIndex,
                    groupCount.intValue(), groupTitle, groupId, releaseTrainId,
                    totalItemsCount, processedItemsCount, syncId);
                }
                
                // The completed message with percentage 100 is sent only when the loop ends
                // without a group-level cancellation return or an exception.
                Map<String, Object> finalResult = new HashMap<>();
                finalResult.put("status", "completed");
                finalResult.put("percentage", 100);
                finalResult.put("syncId", syncId);
                finalResult.put("releaseTrainId", releaseTrainId);
                
                onBackgroundTaskCompleted(finalResult, syncId, "onBulkGroupProgress");
                
            } catch (Exception e) {
                LOGGER.error("Error in bulk group processing: " + StringUtils.getTraceString(e));
            } finally {
                executorService.shutdown();
            }
        });
        
        Map<String, Object> response = new HashMap<>();
        response.put("message", "Backlog sync started");
        response.put("syncId", syncId);
        return ResponseEntity.ok(response);
    }
    
    private void fetchItemsByIds(HashMap<String, Object> groupRequest, 
    String requestId,
    int currentGroup,
    int groupCount,
    String groupTitle,
    String groupId,
    String releaseTrainId,
    int totalItemsCount,
    AtomicInteger processedItemsCount,
    String syncId) {
        
        try {
            // An empty group is reported at 100% without calling the service.
            if (groupCount == 0) {
                sendGroupProgress(requestId, groupId, currentGroup, groupTitle, 
                                100, 0, 0, null, releaseTrainId, totalItemsCount, processedItemsCount);
                return;
            }
            
            // Groups above 500 items are fetched in pages of at most 500. For a count of 1200 the
            // pages are start 0 size 500, start 500 size 500, and start 1000 size 200. Start and
            // size are sent as strings.
            int chunkSize = 500;
            int totalProcessed = 0;
            
            // A group of 500 or fewer is fetched in one call with the shared request as it is,
            // without pageStart or pageSize.
            if (groupCount > chunkSize) {
                for (int i = 0; i < groupCount; i += chunkSize) {
                    // Check for cancellation
                    if (Boolean.TRUE.equals(exportCancelFlag.get(requestId))) {
                        if (PropertyValidator.isValid(requestId)) {
                            exportCancelFlag.remove(requestId);
                        }
                        sendCancellationConfirmation(requestId, syncId,"onBulkGroupProgress");
                        return;
                    }
                    
                    int currentChunkSize = Math.min(chunkSize, groupCount - i);
                    // Each chunk works on its own copy. This keeps pageStart and pageSize out of
                    // the shared request that later groups and the single-call path reuse.
                    HashMap<String, Object> chunkRequest = new HashMap<>(groupRequest);
                    chunkRequest.put("pageStart", String.valueOf(i));
                    chunkRequest.put("pageSize", String.valueOf(currentChunkSize));
                    
                    Map<String, Object> chunkResponse = itemFetchService.getBacklogGroupItems(
                        releaseTrainId, chunkRequest);
                    
                    // Extract items count from chunk response
                    int chunkItemsCount = 0;
                    if (chunkResponse != null && chunkResponse.containsKey("items")) {
                        List<Object> itemObjects = (List<Object>) chunkResponse.get("items");
                        if (itemObjects != null) {
                            chunkItemsCount = itemObjects.size();
                        }
                    }
                    
                    totalProcessed += chunkItemsCount;
                    processedItemsCount.addAndGet(chunkItemsCount);
                    
                    // Group progress counts the items actually returned, not the pages requested,
                    // so 1000 returned of 1200 gives 83. If the service returns fewer items than
                    // the count, this stays below 100 even after the last page.
                    int progressPercentage = (int)((totalProcessed * 100.0) / groupCount);
                    sendGroupProgress(requestId, groupId, currentGroup, groupTitle, 
                                    progressPercentage, totalProcessed, groupCount, chunkResponse, 
                                    releaseTrainId, totalItemsCount, processedItemsCount);
                }
            } else {
                // Check for cancellation before processing
                if (Boolean.TRUE.equals(exportCancelFlag.get(requestId))) {
                    if (PropertyValidator.isValid(requestId)) {
                        exportCancelFlag.remove(requestId);
                    }
                    LOGGER.info("Export cancelled: " + requestId);
                    // Send cancellation confirmation to client
                    sendCancellationConfirmation(requestId, syncId,"onBulkGroupProgress");
                    return;
                }
                
                Map<String, Object> response = itemFetchService.getBacklogGroupItems(
                    releaseTrainId, groupRequest);
                
                // Extract items count from response
                int itemsCount = 0;
                if (response != null && response.containsKey("items")) {
                    List<Object> itemObjects = (List<Object>) response.get("items");
                    if (itemObjects != null) {
                        itemsCount = itemObjects.size();
                    }
                }
                
                processedItemsCount.addAndGet(itemsCount);
                
                sendGroupProgress(requestId, groupId, currentGroup, groupTitle, 
                                100, itemsCount, groupCount, response, releaseTrainId, totalItemsCount, processedItemsCount);
            }
            
        } catch (Exception e) {
            LOGGER.error("Error fetching items for group " + groupTitle + ": " + StringUtils.getTraceString(e));
        }
    }
    
    private void sendGroupProgress(String requestId, String groupId, 
                                int currentGroup, String groupTitle,
                                int groupProgress, int processedItems, 
                                int totalItems, Object responseData, String releaseTrainId,
                                int totalItemsCount, AtomicInteger processedItemsCount) throws Exception {
        Map<String, Object> progressData = new HashMap<>();
        progressData.put("currentGroup", currentGroup);
        progressData.put("groupTitle", groupTitle);
        progressData.put("groupId", groupId);
        progressData.put("releaseTrainId", releaseTrainId);
        progressData.put("groupProgress", groupProgress);
        progressData.put("processedItems", processedItems);
        progressData.put("totalItems", totalItems);
        
        // Calculate overall progress
        int overallProgress = (int)((processedItemsCount.get() * 100.0) / totalItemsCount);
        progressData.put("overallProgress", overallProgress);
        
        // Response data that is neither a Map nor a List is left out of the update.
        if (responseData != null) {
            // Handle different response data types
            if (responseData instanceof Map) {
                // If responseData is a Map, use it directly
                progressData.put("results", responseData);
            } else if (responseData instanceof List) {
                // If responseData is a List, wrap it in a Map with "items" key
                Map<String, Object> results = new HashMap<>();
                results.put("items", responseData);
                progressData.put("results", results);
            }
        }
        
        // Send progress update for this group
        onBackgroundTaskCompleted(progressData, requestId, "onBulkGroupProgress");
        
        // Pause before the next update
        if (responseData != null && processedItems < 100) {
            Thread.sleep(1000);
        } else {
            Thread.sleep(2000);
        }
    }
    
    /**
     * The percentage truncates, so 3 of 8 gives 37.
     */
    private void sendProgressUpdate(String syncId, String releaseTrainId, int current, int total, 
                                   Map<String, Object> results, String event) {
        Map<String, Object> progressData = new HashMap<>();
        progressData.put("current", current);
        progressData.put("total", total);
        progressData.put("releaseTrainId", releaseTrainId);
        progressData.put("percentage", (int)((current * 100.0) / total));
        
        if (results != null) {
            progressData.put("results", results);
        }
        
        onBackgroundTaskCompleted(progressData, syncId, event);
    }

    @RequestMapping(value = "/cancel/export", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> cancelOperation(@RequestBody String requestBody) {
        try {
            Gson g = new Gson();
            TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>(){};
            HashMap<String, Object> request = g.fromJson(requestBody, T.getType());
            
            String requestId = (String) request.get("requestId");
            String syncId = (String) request.get("syncId");
            String event = (String) request.get("event");
            // The flag takes effect only at the worker's next check, so a group or page fetch
            // already in progress runs to the end.
            exportCancelFlag.put(requestId, true);
            LOGGER.info("Cancel request received for requestId: " + requestId);
            
            // Send immediate cancellation confirmation
            sendCancellationConfirmation(requestId, syncId, event);
            
            Map<String, Object> response = new HashMap<>();
            response.put("message", "Cancellation signal sent");
            return ResponseEntity.ok(response);
        } catch (Exception e) {
            LOGGER.error("Error processing cancellation request: " + StringUtils.getTraceString(e));
            // Any parse or cast failure answers 400 with an empty body.
            return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
        }
    }
    
    private void sendCancellationConfirmation(String requestId, String syncId, String event) {
        Map<String, Object> cancellationData = new HashMap<>();
        cancellationData.put("status", "cancelled");
        cancellationData.put("message", "Export operation was cancelled");
        cancellationData.put("requestId", requestId);
        
        onBackgroundTaskCompleted(cancellationData, syncId, event);
    }

    @RequestMapping(value = "/backlog/items", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> getReleaseTrainBacklogItemsWithId(@RequestBody String request) {
        try {
            Gson g = new Gson();
            TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>(){};
            HashMap<String, Object> requestBody = g.fromJson(request, T.getType());
            Map<String, Object> responseJson = null;
            responseJson = itemFetchService.getBacklogItems(requestBody);
            return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
        }
    }

    public void sendLazyBoards(@PathVariable("id") String id,String workFlowId, Map<String, Object> responseJson, @RequestBody Map<String, Object> request) {
        // Each call starts its own thread and returns without waiting for fetchMeta. Exceptions
        // thrown there never reach the caller.
        new Thread(new Runnable() {
            @Override
            public void run() {
                releaseTrainService.fetchMeta(responseJson, id, workFlowId, (String) request.get("requestId"));
            }
        }).start();
    }

    @RequestMapping(value = "/backlog/backlogItemSubtree", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> getBacklogItemSubtree(@RequestBody String request) {
        try {
            Gson g = new Gson();
            TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>(){};
            HashMap<String, Object> requestBody = g.fromJson(request, T.getType());
            // Gson parses JSON numbers into doubles; pass maxDepth on as an int.
            Object md = requestBody.get("maxDepth");
            if (md instanceof Double) {
                requestBody.put("maxDepth", ((Double) md).intValue());
            }
            Map<String, Object> responseJson = itemFetchService.getBacklogItemSubtree(requestBody);
            return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
        }
    }

    @RequestMapping(value = "/backlog/backlogItemChildren", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> getBacklogItemChildren(@RequestBody String request) {
        try {
            Gson g = new Gson();
            TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>(){};
            HashMap<String, Object> requestBody = g.fromJson(request, T.getType());
            String releaseTrainId = (String) requestBody.get("releaseTrainId");
            Map<String, Object> responseJson = null;
            responseJson = itemFetchService.getBacklogItemsChildren(releaseTrainId, requestBody);
            return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
        }
    }

    // Largest number of RT ids the filter endpoints accept.
    private static final int MAX_FILTER_COLLECTIONS = 50;

    // Returns the non-blank scalar elements of a list as trimmed strings;
    // anything that is not a list gives an empty list.
    private static List<String> safeStringList(Object raw) {
        if (!(raw instanceof List)) return new ArrayList<>();
        List<?> in = (List<?>) raw;
        List<String> out = new ArrayList<>(in.size());
        for (Object o : in) {
            // Nested maps and lists are skipped rather than turned into their text form.
            if (o == null || o instanceof Map || o instanceof Collection) continue;
            String s = String.valueOf(o).trim();
            if (!s.isEmpty()) out.add(s);
        }
        return out;
    }

    // Structured "too many collections" payload so the UI can show what was
    // selected vs what's allowed.
    private static Map<String, Object> tooManyCollectionsError(int requested) {
        Map<String, Object> err = new HashMap<>();
        err.put("error", "TOO_MANY_COLLECTIONS");
        err.put("limit", MAX_FILTER_COLLECTIONS);
        err.put("requested", requested);
        err.put("message", "Too many collections selected (" + requested + "). Filters can load for at most "
                + MAX_FILTER_COLLECTIONS + " collections at a time — please narrow your selection.");
        return err;
    }

    /**
     * Filter catalogue for the given RT ids.
     */
    @PostMapping("/okr-filter-catalog")
    @ResponseBody
    public ResponseEntity<Object> getOkrFilterCatalog(@RequestBody Map<String, Object> request) {
        try {
            List<String> rtIds = safeStringList(request.get("rtIds"));
            // An empty or missing selection gives an empty 200 response, not an error.
            if (rtIds.isEmpty()) return new ResponseEntity<Object>(new HashMap<String, Object>(), HttpStatus.OK);
            // The list is not deduplicated, so repeated ids count toward the cap of 50.
            if (rtIds.size() > MAX_FILTER_COLLECTIONS) {
                LOGGER.warn("okr-filter-catalog rejected: {} collections requested, cap is {}", rtIds.size(), MAX_FILTER_COLLECTIONS);
                return new ResponseEntity<Object>(tooManyCollectionsError(rtIds.size()), HttpStatus.BAD_REQUEST);
            }
            Map<String, Object> catalog = itemFetchService.getOkrFilterCatalog(rtIds);
            return new ResponseEntity<Object>(catalog, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            // Unexpected failures here answer 500; only the over-cap case answers 400.
            return new ResponseEntity<Object>(null, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Values of one filter field across the given RT ids.
     */
    @PostMapping("/okr-filter-field-values")
    @ResponseBody
    public ResponseEntity<Object> getOkrFilterFieldValues(@RequestBody Map<String, Object> request) {
        try {
            List<String> rtIds = safeStringList(request.get("rtIds"));
            // The key is not trimmed, so a fieldKey made only of spaces is passed on.
            String fieldKey = request.get("fieldKey") != null ? String.valueOf(request.get("fieldKey")) : null;
            if (rtIds.isEmpty() || fieldKey == null || fieldKey.isEmpty()) {
                Map<String, Object> empty = new HashMap<>();
                empty.put("values", new ArrayList<String>());
                empty.put("truncated", false);
                return new ResponseEntity<Object>(empty, HttpStatus.OK);
            }
            if (rtIds.size() > MAX_FILTER_COLLECTIONS) {
                LOGGER.warn("okr-filter-field-values rejected: {} collections requested, cap is {}", rtIds.size(), MAX_FILTER_COLLECTIONS);
                return new ResponseEntity<Object>(tooManyCollectionsError(rtIds.size()), HttpStatus.BAD_REQUEST);
            }
            Map<String, Object> res = itemFetchService.getOkrFilterFieldValues(rtIds, fieldKey);
            return new ResponseEntity<Object>(res, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(null, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @RequestMapping(value = "/backlog/backlogItemChildrenCounts", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<BacklogItemChildrenCountsResponseDTO> getBacklogItemChildrenCounts(@RequestBody BacklogItemChildrenCountsRequestDTO requestDTO) {
        try {
            Map<String, Object> countsMap = itemFetchService.getBacklogItemsChildrenCounts(
                    requestDTO.getReleaseTrainId(), 
                    requestDTO.getItemIds(),
                    requestDTO.getIterationPathDates(),
                    requestDTO.getDatePreference(),
                    requestDTO.getBoardId(),
                    requestDTO.getAlmAccountType(),
                    requestDTO.getTfsIterationMap());
            // A service result without a counts entry passes null to the DTO.
            BacklogItemChildrenCountsResponseDTO responseDTO = new BacklogItemChildrenCountsResponseDTO((Map) countsMap.get("counts"));
            return new ResponseEntity<BacklogItemChildrenCountsResponseDTO>(responseDTO, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<BacklogItemChildrenCountsResponseDTO>((BacklogItemChildrenCountsResponseDTO) null, HttpStatus.BAD_REQUEST);
        }
    }

    @RequestMapping(value = "/backlog/backlogGroupItems", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> backlogGroupItems(@RequestBody String request) {
        try {
            Gson g = new Gson();
            TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>(){};
            HashMap<String, Object> requestBody = g.fromJson(request, T.getType());
            String releaseTrainId = (String) requestBody.get("releaseTrainId");
            Map<String, Object> responseJson = null;
            responseJson = itemFetchService.getBacklogGroupItems(releaseTrainId, requestBody);
            return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
        }
    }

    @RequestMapping(value = "/{id}/teamConfiguration", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<Object> getReleaseTrainTeams(@PathVariable("id") String id) {
        try {
            Map<String, Object> responseJson = null;
            responseJson = releaseTrainService.getReleaseTrainTeams(id);
            return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
        }
    }

    @RequestMapping(value = "/kanban/save/fields/{id}", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> saveKanbanWidgetFields(@PathVariable("id") String id,
        @RequestBody List<Map<String, Object>> fields) {
        try {
            Map<String, Object> responseJson = null;
            responseJson = releaseTrainService.saveKanbanWidgetFields(id, fields);
            return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
        }
    }
}
