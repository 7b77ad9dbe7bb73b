package com.bradevan.safe.controller;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.FilterCriteria;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.PiSite;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.repository.BacklogItemRepository;
import com.bradevan.safe.service.RTItemFetchService;
import com.bradevan.safe.service.RTItemOperationsService;
import com.bradevan.safe.service.ReleaseTrainService;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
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

/**
 * REST controller for release trains and their workspaces.
 */
@RestController
@RequestMapping(value={"/releasetrain"})
public class ReleaseTrainController {
    private static final Logger LOGGER = LoggerFactory.getLogger(ReleaseTrainController.class);

    @Autowired
    private ReleaseTrainService releaseTrainService;

    @Autowired
    private RTItemOperationsService itemOperationsService;

    @Autowired
    private com.bradevan.safe.service.RTItemFetchService itemFetchService;

    @Autowired
    private BacklogItemRepository backlogItemRepository;
    
    /**
     * Remove parent link from item
     * Removes the parent link from the item
     */
    @RequestMapping(value = "/remove-parent-from-item", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> removeParentFromItem(@RequestBody Map<String, Object> requestBody) {
        HashMap<String, Object> responseJson = new HashMap<>();
        try {
            // A non-string JSON value for either id fails this cast. The ClassCastException is
            // caught below and answered as 500, not 400.
            String itemId = (String) requestBody.get("itemId");
            String releaseTrainId = (String) requestBody.get("releaseTrainId");
            
            // Validate input
            if (!PropertyValidator.isValid(itemId)) {
                responseJson.put("success", false);
                responseJson.put("message", "Item ID is required");
                return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
            }
            
            // Checks run in order and return on the first failure, so only one missing field is
            // reported per request.
            if (!PropertyValidator.isValid(releaseTrainId)) {
                responseJson.put("success", false);
                responseJson.put("message", "Release train ID is required");
                return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
            }
            
            // This id is optional and is not validated, so the service may receive null.
            String hierarchyLevelId = (String) requestBody.get("hierarchyLevelId");
            Map<String, Object> result = itemOperationsService.removeParentFromItem(itemId, releaseTrainId, hierarchyLevelId);
            
            // An "error" key that is present but null fails unboxing here and ends in the 500
            // branch below. An "error" of false falls through to the success answer.
            if (result.containsKey("error") && (Boolean) result.get("error")) {
                responseJson.put("success", false);
                responseJson.put("message", result.get("message"));
                return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
            }
            
            responseJson.put("success", true);
            responseJson.put("item", result.get("item"));
            responseJson.put("oldParent", result.get("oldParent"));
            responseJson.put("message", "Parent link removed successfully");
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error("Error removing parent from item: ", e);
            responseJson.put("success", false);
            responseJson.put("message", "Error occurred while removing parent link");
            return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    // Lists the collections the service considers compatible with the given release train. The
    // train id is required, and a missing id gives 400.
    @RequestMapping(value = "/compatible-collections", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> getCompatibleCollections(@RequestBody Map<String, Object> requestBody) {
        HashMap<String, Object> responseJson = new HashMap<>();
        try {
            String currentReleaseTrainId = (String) requestBody.get("currentReleaseTrainId");
            
            if (!PropertyValidator.isValid(currentReleaseTrainId)) {
                responseJson.put("success", false);
                responseJson.put("message", "Current release train ID is required");
                return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
            }
            
            // An empty list is still answered with success true.
            List<WorkSpace> collections = releaseTrainService.getCompatibleCollections(currentReleaseTrainId);
            
            responseJson.put("success", true);
            responseJson.put("collections", collections);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error("Error getting compatible collections: ", e);
            responseJson.put("success", false);
            responseJson.put("message", "Error occurred while loading compatible collections");
            return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Add item to collection
     * Adds the item to the target collection, optionally with its hierarchy
     */
    @RequestMapping(value = "/add-item-to-collection", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> addItemToCollection(@RequestBody Map<String, Object> requestBody) {
        HashMap<String, Object> responseJson = new HashMap<>();
        try {
            String itemId = (String) requestBody.get("itemId");
            String sourceReleaseTrainId = (String) requestBody.get("sourceReleaseTrainId");
            String targetReleaseTrainId = (String) requestBody.get("targetReleaseTrainId");
            // A missing flag is defaulted below. A value that is not a JSON boolean fails this
            // cast and ends in the 500 branch.
            Boolean addWithHierarchy = (Boolean) requestBody.get("addWithHierarchy");
            
            if (!PropertyValidator.isValid(itemId)) {
                // On this endpoint, validation failures are flagged with an "error" key, while the
                // exception branch below uses "success" instead.
                responseJson.put("error", true);
                responseJson.put("message", "Item ID is required");
                return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
            }
            
            if (!PropertyValidator.isValid(sourceReleaseTrainId)) {
                responseJson.put("error", true);
                responseJson.put("message", "Source release train ID is required");
                return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
            }
            
            if (!PropertyValidator.isValid(targetReleaseTrainId)) {
                responseJson.put("error", true);
                responseJson.put("message", "Target release train ID is required");
                return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
            }
            
            // An absent flag means the item is added without its hierarchy.
            if (addWithHierarchy == null) {
                addWithHierarchy = false;
            }
            
            Map<String, Object> result = releaseTrainService.addItemToCollection(itemId, sourceReleaseTrainId, targetReleaseTrainId, addWithHierarchy);
            // The service result is returned unchanged with 200, including any failure it reports
            // inside the map. Only validation and thrown exceptions produce other statuses here.
            return new ResponseEntity<>(result, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error("Error adding item to collection: ", e);
            responseJson.put("success", false);
            responseJson.put("message", "Error occurred while adding item");
            return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }
    
    @RequestMapping(value = "/criteria/filters/save", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> saveCriteriaFilter(@RequestBody FilterCriteria filterCriteria){
        try {
            Map<String, Object> responseJson = null;
            responseJson = releaseTrainService.saveFilterCriteria(filterCriteria);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch(Exception e) {
            // Every exception, including failures inside the service, is answered as 400 with no
            // body. The stack trace appears only in the log. The handlers below follow the same
            // rule.
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }

    @RequestMapping(value = "/delete/criteria", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> deleteCriteria(@RequestBody HashMap<String, Object> requestBody){
        try {
            Map<String, Object> responseJson = null;
            responseJson = releaseTrainService.deleteCriteria(requestBody);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch(Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }
    
    @RequestMapping(value = "/solution-board-workspaces", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> getWorkSpacesForSolutionBoard(@RequestBody String request){
        try {
            Gson gson = new Gson();
            TypeToken<HashMap<String, Object>> typeToken = new TypeToken<HashMap<String, Object>>() {};
            // The body is read as raw text and parsed with Gson rather than bound by Spring. Gson
            // maps JSON numbers in an Object-valued map to Double and nested objects to maps, so
            // the service sees those types, not Integer or String.
            HashMap<String, Object> requestBody = gson.fromJson(request, typeToken.getType());
            ArrayList<WorkSpace> responseJson = releaseTrainService.getWorkSpacesForSolutionBoard(requestBody);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch(Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }
    
    @RequestMapping(value = "/release-trains", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> getAllReleaseTrains(@RequestBody String request){
        try {
            Gson gson = new Gson();
            TypeToken<HashMap<String, Object>> typeToken = new TypeToken<HashMap<String, Object>>() {};
            HashMap<String, Object> requestBody = gson.fromJson(request, typeToken.getType());
            Map<String, Object> responseJson = null;
            responseJson = releaseTrainService.getAllReleaseTrains(requestBody);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch(Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }
    
    @RequestMapping(value = "/releaseTrainsWithSameHeirarchy", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> getreleaseTrainsWithSameHeirarchy(@RequestBody String request){
        try {
            Gson gson = new Gson();
            TypeToken<HashMap<String, Object>> typeToken = new TypeToken<HashMap<String, Object>>() {};
            HashMap<String, Object> requestBody = gson.fromJson(request, typeToken.getType());
            Map<String, Object> responseJson = null;
            // Calls the same service method with the same parsed body as /release-trains. The two
            // routes differ only in path, so any hierarchy filtering depends on what the client
            // puts in the body.
            responseJson = releaseTrainService.getAllReleaseTrains(requestBody);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch(Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }
    
    @RequestMapping(value = {"/ignorelist/add"}, method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> releaseTrainIgnoreListAdd(@RequestBody String payload) {
        // Parsing and the two casts run before the try. An empty body makes Gson return null, and
        // a malformed body or an id Gson read as a number throws, so any of these leaves this
        // method instead of reaching the 200 below. Only the service call is guarded: its failure
        // is logged and answered as 200 with an empty map.
        Gson gson = new Gson();
        TypeToken<HashMap<String, Object>> typeToken = new TypeToken<HashMap<String, Object>>() {};
        HashMap<String, Object> requestBody = gson.fromJson(payload, typeToken.getType());
        String releaseTrainId = (String)requestBody.get("releaseTrainId");
        String itemTfsId = (String)requestBody.get("itemTfsId");
        Map<String, Object> result = new HashMap<>();
        try {
            result = releaseTrainService.releaseTrainIgnoreListAdd(releaseTrainId, itemTfsId);
        }
        catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
        return new ResponseEntity<Object>(result, HttpStatus.OK);
    }
    
    @RequestMapping(value = "/ignorelist/remove", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> releaseTrainIgnoreListRemove(@RequestBody String payload) {
        // Same layout as the add handler: a bad or empty body or a non-string id throws before the
        // try, while a service failure still gives 200 with an empty map.
        Gson gson = new Gson();
        TypeToken<HashMap<String, Object>> typeToken = new TypeToken<HashMap<String, Object>>() {};
        HashMap<String, Object> requestBody = gson.fromJson(payload, typeToken.getType());
        String releaseTrainId = (String)requestBody.get("releaseTrainId");
        String itemTfsId = (String)requestBody.get("itemTfsId");
        Map<String, Object> result = new HashMap<>();
        try {
            result = releaseTrainService.releaseTrainIgnoreListRemove(releaseTrainId, itemTfsId);
        }
        catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
        return new ResponseEntity<Object>(result, HttpStatus.OK);
    }
    
    @RequestMapping(value = "/ignorelist/clear", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> releaseTrainIgnoreListClear(@RequestBody String payload) {
        // Same as add and remove, but with only the release train id. An empty body or a
        // non-string id throws before the try; a service failure gives 200 and an empty map.
        Gson gson = new Gson();
        TypeToken<HashMap<String, Object>> typeToken = new TypeToken<HashMap<String, Object>>() {};
        HashMap<String, Object> requestBody = gson.fromJson(payload, typeToken.getType());
        String releaseTrainId = (String)requestBody.get("releaseTrainId");
        Map<String, Object> result = new HashMap<>();
        try {
            result = releaseTrainService.releaseTrainIgnoreListClear(releaseTrainId);
        }
        catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
        return new ResponseEntity<Object>(result, HttpStatus.OK);
    }
    
    @RequestMapping(value = "/archive/workspace/{archive}/{workspaceId}", method = RequestMethod.GET)
    public @ResponseBody ResponseEntity<Object> archiveWorspace(@PathVariable("archive") Boolean archive, @PathVariable("workspaceId") String workspaceId) {
        try {
            Map<String, Object> responseJson = releaseTrainService.archiveWorkspace(workspaceId, archive);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        }
        catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }
    
    @RequestMapping(value = "/getAllBackLogItems", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> getItemsByBoardItem() {
        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        List<BacklogItem> backlogItems = backlogItemRepository.findAll();
        new ArrayList<>();
        List<Item> stories = new ArrayList<>();
        responseJson.put("stories", stories);
        responseJson.put("features", backlogItems);
        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }

    // Runs no query; always answers with an empty body.
    @RequestMapping(value = "/get-query-backlog-items/{queryText}", method = RequestMethod.GET)
    public @ResponseBody ResponseEntity<Object> getQueryBacklogItems(@PathVariable("queryText") String queryText) {
        try {
            Map<String, Object> responseJson = null;
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }

    @RequestMapping(value = "/get/workspace-meta/{id}", method = RequestMethod.GET)
    public @ResponseBody ResponseEntity<Object> getWorkSpaceMeta(@PathVariable("id") String workspaceId) {
        try {
            Map<String, Object> responseJson = null;
            responseJson = releaseTrainService.getWorkpaceMeta(workspaceId);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }

    @RequestMapping(value = "/get/roles-permissions", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> getRolesPermissions(@RequestBody String payload) {
        try {
            Gson gson = new Gson();
            TypeToken<HashMap<String, Object>> typeToken = new TypeToken<HashMap<String, Object>>() {};
            HashMap<String, Object> requestBody = gson.fromJson(payload, typeToken.getType());
            Map<String, Object> responseJson = null;
            responseJson = releaseTrainService.getRolesAndPermissionMeta(requestBody);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }

    @RequestMapping(value = "/get/workspace-module/{type}", method = RequestMethod.GET)
    public @ResponseBody ResponseEntity<Object> getWorkspaceModule(@PathVariable("type") String type) {
        try {
            Map<String, Object> responseJson = null;
            responseJson = releaseTrainService.getWorkspaceModule(type);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }

    @RequestMapping(value = "/sort/art", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> sortART(@RequestBody String payload) {
        try {
            Gson gson = new Gson();
            TypeToken<HashMap<String, Object>> typeToken = new TypeToken<HashMap<String, Object>>() {};
            HashMap<String, Object> requestBody = gson.fromJson(payload, typeToken.getType());
            Map<String, Object> responseJson = null;
            responseJson = releaseTrainService.sortArt(requestBody);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }

    @RequestMapping(value = "/filters/validate/linking", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> validateFilterLinking(@RequestBody FilterCriteria filterCriteria) {
        try {
            Map<String, Object> responseJson = null;
            responseJson = releaseTrainService.validateFiltersLinking(filterCriteria);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }

    @RequestMapping(value = "/getAllReleaseTrainsByWsType/{workspaceTypeId}", method = RequestMethod.GET)
    public @ResponseBody ResponseEntity<Object> getAllReleaseTrainsByWsType(@PathVariable("workspaceTypeId") String workspaceTypeId) {
        try {
            Map<String, Object> responseJson = null;
            responseJson = releaseTrainService.getAllReleaseTrainsByWsType(workspaceTypeId);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }

    @RequestMapping(value = "/getAllWorkSpaceTypes", method = RequestMethod.GET)
    public @ResponseBody ResponseEntity<Object> getAllWorkSpaceTypes() {
        try {
            Map<String, Object> responseJson = null;
            responseJson = releaseTrainService.getAllWorkSpaceTypes();
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }

    @RequestMapping(value = "/release-trains-without-pi", method = RequestMethod.GET)
    public @ResponseBody ResponseEntity<Object> getReleaseTrainsWithoutPIs() {
        try {
            Map<String, Object> responseJson = null;
            responseJson = releaseTrainService.getAllReleaseTrainsWithoutPIs();
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }

    @RequestMapping(value = "/workspace/add-site/{id}", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> addSiteInWorkspace(@PathVariable("id") String workspaceId, @RequestBody PiSite site) {
        try {
            Map<String, Object> responseJson = null;
            responseJson = releaseTrainService.addSiteInWorkspace(workspaceId, site);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }

    @RequestMapping(value = "/workspace/remove-site/{id}/{siteId}", method = RequestMethod.DELETE)
    public @ResponseBody ResponseEntity<Object> removeSiteFromWorkspace(@PathVariable("id") String workspaceId, @PathVariable("siteId") String siteId) {
        try {
            Map<String, Object> responseJson = null;
            responseJson = releaseTrainService.removeSiteFromWorkspace(workspaceId, siteId);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }

    @RequestMapping(value = "/get-items-statuses", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> getItemsStatuses(@RequestBody String payload) {
        Map<String, Object> responseJson = null;
        try {
            Gson gson = new Gson();
            TypeToken<HashMap<String, Object>> typeToken = new TypeToken<HashMap<String, Object>>() {};
            HashMap<String, Object> requestBody = gson.fromJson(payload, typeToken.getType());
            // The whole parsed map is passed to the item fetch service. Parsing here sits inside
            // the try, so a malformed body is logged and answered as 400.
            responseJson = itemFetchService.getBatchItemsCompletion(requestBody);
            return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
        }
        catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }

}
