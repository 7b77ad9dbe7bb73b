/*
 * Maps HTTP requests under /customfield to CustomFieldService and BatchInfrastructureService for
 * custom fields, item-type modules, field layouts, system fields and the batch type field. The
 * class keeps no state of its own beyond its injected collaborators, so each handler is a single
 * pass: call one or more services, wrap the result, and turn any exception into an error response.
 * Older handlers return the service's map or list as the raw body with 200, or a null body with
 * 400 on failure. Newer handlers wrap results in ApiResponseDTO and answer failures with 500 plus
 * an error code. The field-list request runs the item-type script before it reads anything.
 */
package com.bradevan.safe.controller;

import com.bradevan.safe.dto.ApiResponseDTO;
import com.bradevan.safe.dto.BatchInfrastructureStatusResponseDTO;
import com.bradevan.safe.dto.BatchTypeStatusResponseDTO;
import com.bradevan.safe.dto.SystemFieldResponseDTO;
import com.bradevan.safe.dto.SystemFieldsListResponseDTO;
import com.bradevan.safe.exception.KendisException;
import com.bradevan.safe.mapper.SystemFieldMapper;
import com.bradevan.safe.persistence.entity.Fields;
import com.bradevan.safe.persistence.entity.FieldsLayout;
import com.bradevan.safe.service.BatchInfrastructureService;
import com.bradevan.safe.service.CustomFieldService;
import com.bradevan.safe.utils.StringUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Non rest controller for the Kendis custom fields related requests.
 *
 */
@RequestMapping(value = "/customfield")
@Controller
public class CustomFieldController {

    /**
     * Handlers log the full stack trace through StringUtils.getTraceString before returning an
     * error response, because clients get no exception details in the body.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(CustomFieldController.class);

    /**
     * Backs every endpoint except infrastructure initialization.
     */
    @Autowired
    private CustomFieldService customFieldService;

    /**
     * Used only by the batch infrastructure status and initialization endpoints.
     */
    @Autowired
    private BatchInfrastructureService batchInfrastructureService;

    /**
     * Converts Fields entities into response DTOs for the system-field and enable-batch-type
     * endpoints.
     */
    @Autowired
    private SystemFieldMapper systemFieldMapper;


    /**
     * API to fetch custom field list
     */
    @RequestMapping(value = "/fetch-list", method = RequestMethod.GET)
    public ResponseEntity<Object> getCustomFieldList() {

        // A failure in any of the three service calls gives 400 with a null body, and no partial
        // map is returned.
        try {
            Map<String, Object> responseJson = new HashMap<>();
            // Runs on every call before the two reads, so whatever it writes is already visible
            // when the list and modules are fetched.
            customFieldService.scriptToCreateItemTypes();
            // The body carries two keys, "list" for the custom fields and "modules" for the item
            // types.
            responseJson.put("list", customFieldService.fetchAllCustomFields());
            responseJson.put("modules", customFieldService.getItemTypeList());
            return new ResponseEntity<>(responseJson, HttpStatus.OK);

        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * API to fetch the list of modules
     */
    @RequestMapping(value = "/fetch-modules", method = RequestMethod.GET)
    public ResponseEntity<Object> getModulesList() {

        try {

            // The item type list is the whole body here, not wrapped in a map as it is in
            // fetch-list.
            return new ResponseEntity<>(customFieldService.getItemTypeList(), HttpStatus.OK);

        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * API to save the custom field
     *
     * @param field
     */
    @RequestMapping(value = "/save", method = RequestMethod.POST)
    public ResponseEntity<Object> saveCustomField(@RequestBody Fields field) {
        try {

            // The deserialized Fields body goes to the service unchanged, and the service's map
            // becomes the response as is.
            Map<String, Object> responseJson = customFieldService.saveCustomField(field);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);

        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * API to archive/un archive a custom field
     *
     * @param archive
     * @param fieldId
     */
    @RequestMapping(value = "/archive/{archiveFlag}/{fieldId}", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<Object> archiveWorspace(@PathVariable("archiveFlag") Boolean archive, @PathVariable("fieldId") String fieldId) {
        // Path order is flag then id, but the service takes id then flag; for example
        // /archive/true/abc calls archiveCustomField("abc", true).
        try {
            Map<String, Object> responseJson = customFieldService.archiveCustomField(fieldId, archive);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);

        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
        // Reached only after the catch block has run, since the try block always returns.
        return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
    }

    /**
     * API to fetch custom fields added under an item type
     *
     * @param itemType
     */
    @RequestMapping(value = "/fetch-fields/{itemType}", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<Object> getItemTypeFields(@PathVariable("itemType") String itemType) {

        try {
            // The item type comes straight from the path; the service's map is returned unchanged.
            Map<String, Object> responseJson = customFieldService.getKendisCustomFields(itemType);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }

    }

    /**
     * API to save the fields layout
     *
     * @param fieldsLayout
     */
    @RequestMapping(value = "/save-layout", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> saveLayout(@RequestBody FieldsLayout fieldsLayout) {
        try {
            // The whole layout object from the request body is handed to the service, which
            // decides between create and update.
            Map<String, Object> responseJson = customFieldService.saveFieldsLayout(fieldsLayout);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);

        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
        return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
    }

    /**
     * API to fetch all layouts
     */
    @RequestMapping(value = "/fetch-layouts", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> getFieldLayouts() {
        try {
            // The body has "layouts" for all layouts and "modules" for the item type list, read in
            // that order.
            Map<String, Object> responseJson = new HashMap<>();
            responseJson.put("layouts", customFieldService.fetchAllCustomFieldLayout());
            responseJson.put("modules", customFieldService.getItemTypeList());

            return new ResponseEntity<>(responseJson, HttpStatus.OK);

        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
        return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
    }

    /**
     * API to mark a layout as default
     *
     * @param id
     */
    @RequestMapping(value = "/layout-default/{id}", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> markLayoutDefault(@PathVariable("id") String id) {
        try {

            // The layout id comes from the path, and the service's map of results is returned as
            // the body.
            Map<String, Object> responseJson = customFieldService.markLayoutAsDefault(id);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);

        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
        return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
    }

    /**
     * API to fetch layout for an item type
     *
     * @param type
     */
    @RequestMapping(value = "/get/layout/{type}", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<Object> getLayoutByItemType(@PathVariable("type") String type) {
        try {

            // Returns whatever the service gives for the type, with no reshaping.
            return new ResponseEntity<>(customFieldService.getAllLayoutsByItemType(type), HttpStatus.OK);

        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
        return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
    }

    /**
     * Get layouts for multiple item types as map
     *
     * @param types comma-separated list of item types
     * @return Map of itemType to list of layouts
     */
    @RequestMapping(value = "/get/layouts", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<Object> getLayoutsByItemTypes(@RequestParam("types") String types) {
        try {
            // A blank or whitespace-only value answers 200 with an empty map without calling the
            // service.
            if (types == null || types.trim().isEmpty()) {
                return new ResponseEntity<>(new HashMap<>(), HttpStatus.OK);
            }
            // The value is split on commas, trimmed, and empty pieces are dropped; for example "
            // A, ,B," becomes ["A", "B"]. Duplicates are kept, so "A,A" passes ["A", "A"] to the
            // service.
            List<String> typeList = Arrays.stream(types.split(","))
                    .map(String::trim)
                    .filter(s -> !s.isEmpty())
                    .collect(Collectors.toList());

            // The service builds the item type to layouts map that becomes the response body.
            Map<String, List<FieldsLayout>> result = customFieldService.getLayoutsByItemTypes(typeList);
            return new ResponseEntity<>(result, HttpStatus.OK);

        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
        return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
    }

    /**
     * API to archive/un archive a Layout
     *
     * @param archive
     * @param id
     */
    @RequestMapping(value = "/layout-archive/{archiveFlag}/{id}", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<Object> archiveLayout(@PathVariable("archiveFlag") Boolean archive, @PathVariable("id") String id) {
        try {

            // As with field archiving, the path gives flag then id while the service takes id then
            // flag.
            Map<String, Object> responseJson = customFieldService.archiveLayout(id, archive);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);

        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
        return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
    }

    /**
     * API to delete a layout from the collection
     *
     * @param id
     */
    @RequestMapping(value = "/layout-delete/{id}", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> deleteLayout(@PathVariable("id") String id) {
        try {

            // The service's map, returned as is, reports the delete result.
            Map<String, Object> responseJson = customFieldService.deleteLayout(id);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);

        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
        return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
    }

    /**
     * API to get default layout for an item type
     *
     * @param type
     */
    @RequestMapping(value = "/get/default-layout/{type}", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<Object> getDefaultLayout(@PathVariable("type") String type) {
        try {

            // Returns the service's default layout for the type directly as the body.
            return new ResponseEntity<>(customFieldService.getDefaultLayoutFromItemType(type), HttpStatus.OK);

        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
        return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
    }

    /**
     * API to create the default layouts
     */
    @RequestMapping(value = "/create-default-layout", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<Object> createDefaultLayouts() {
        try {
            // The service's result is returned directly; any exception becomes 400 with a null
            // body.
            return new ResponseEntity<>(customFieldService.createDefaultLayouts(), HttpStatus.OK);

        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
        return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
    }

    /**
     * API to fetch customisable system fields
     *
     * @return ResponseEntity with list of system fields
     */
    @GetMapping("/fetch-system-fields")
    @ResponseBody
    public ResponseEntity<ApiResponseDTO<SystemFieldsListResponseDTO>> getSystemFields() {
        // From here on, handlers wrap data in ApiResponseDTO and report failures as 500 with a
        // fixed error code instead of a null body.
        try {

            LOGGER.debug("Fetching system fields request received");

            // Fetch customisable system fields from service
            List<Fields> systemFields = customFieldService.fetchCustomisableSystemFields();

            // A null list is logged as 0 but is still passed to the mapper as null.
            LOGGER.debug("Retrieved {} system fields from service", systemFields != null ? systemFields.size() : 0);

            // Convert to response DTO
            SystemFieldsListResponseDTO responseDTO = systemFieldMapper.toSystemFieldsListResponseDTO(systemFields);

            // Create success response
            ApiResponseDTO<SystemFieldsListResponseDTO> apiResponse = ApiResponseDTO.success(
                    responseDTO,
                    "System fields fetched successfully"
            );

            // The logged count comes from the DTO's total, not from the size of the entity list.
            LOGGER.info("Successfully fetched {} system fields", responseDTO.getTotalCount());
            return ResponseEntity.ok(apiResponse);

        } catch (Exception e) {
            // The client only sees the fixed message and the SYSTEM_FIELDS_FETCH_ERROR code, while
            // the trace goes to the log.
            LOGGER.error("System fields fetch error stack trace: {}", StringUtils.getTraceString(e));

            // Create error response
            ApiResponseDTO<SystemFieldsListResponseDTO> errorResponse = ApiResponseDTO.error(
                    "Failed to fetch system fields",
                    "SYSTEM_FIELDS_FETCH_ERROR"
            );

            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(errorResponse);
        }
    }

    /**
     * API to enable batch type field
     * Creates and enables the batch type field
     *
     * @return ResponseEntity with created batch type field or error response
     */
    @PostMapping("/enable-batch-type")
    @ResponseBody
    public ResponseEntity<ApiResponseDTO<SystemFieldResponseDTO>> enableBatchType() {
        // KendisException is caught before Exception, so business errors keep their own message
        // and code while anything else gets BATCH_TYPE_ENABLE_ERROR; both paths answer 500.
        try {
            LOGGER.info("Enable batch type field request received");

            // Create and enable batch type field
            Fields field = customFieldService.createAndEnableBatchTypeField();

            // If the service returns null, getId throws NullPointerException, which the generic
            // catch turns into BATCH_TYPE_ENABLE_ERROR.
            LOGGER.info("Batch type field enabled successfully with ID: {}", field.getId());

            // Convert to response DTO
            SystemFieldResponseDTO responseDTO = systemFieldMapper.toSystemFieldResponseDTO(field);

            // Create success response
            ApiResponseDTO<SystemFieldResponseDTO> apiResponse = ApiResponseDTO.success(
                    responseDTO,
                    "Batch type field enabled successfully"
            );

            return ResponseEntity.ok(apiResponse);

        } catch (KendisException e) {
            // Business errors log at warn with code and message only, with no stack trace.
            LOGGER.warn("Failed to enable batch type field: {} - {}", e.getCode(), e.getMessage());

            // Create error response for business logic errors
            ApiResponseDTO<SystemFieldResponseDTO> errorResponse = ApiResponseDTO.error(
                    e.getMessage(),
                    e.getCode()
            );

            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(errorResponse);

        } catch (Exception e) {
            LOGGER.error("Batch type enable error stack trace: {}", StringUtils.getTraceString(e));

            // Create error response for unexpected errors
            ApiResponseDTO<SystemFieldResponseDTO> errorResponse = ApiResponseDTO.error(
                    "Failed to enable batch type field",
                    "BATCH_TYPE_ENABLE_ERROR"
            );

            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(errorResponse);
        }
    }

    /**
     * API to get batch type field status
     * Returns whether batch type field is enabled
     *
     * @return ResponseEntity with batch type status
     */
    @GetMapping("/batch-type-status")
    @ResponseBody
    public ResponseEntity<ApiResponseDTO<BatchTypeStatusResponseDTO>> getBatchTypeStatus() {
        try {

            // Any failure, including in the service check, ends in a 500 with
            // BATCH_TYPE_STATUS_FETCH_ERROR.
            LOGGER.debug("Fetching batch type status request received");

            // Check if batch type field is enabled
            Boolean isEnabled = customFieldService.isBatchTypeFieldEnabled();

            LOGGER.debug("Batch type field enabled status: {}", isEnabled);

            // Create response DTO
            BatchTypeStatusResponseDTO responseDTO = new BatchTypeStatusResponseDTO(isEnabled);

            // Create success response
            ApiResponseDTO<BatchTypeStatusResponseDTO> apiResponse = ApiResponseDTO.success(
                    responseDTO,
                    "Batch type status fetched successfully"
            );

            // The same Boolean from the service is both logged and placed in the DTO.
            LOGGER.info("Successfully fetched batch type status: {}", isEnabled);
            return ResponseEntity.ok(apiResponse);

        } catch (Exception e) {
            LOGGER.error("Batch type status fetch error stack trace: {}", StringUtils.getTraceString(e));

            // Create error response
            ApiResponseDTO<BatchTypeStatusResponseDTO> errorResponse = ApiResponseDTO.error(
                    "Failed to fetch batch type status",
                    "BATCH_TYPE_STATUS_FETCH_ERROR"
            );

            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(errorResponse);
        }
    }

    /**
     * API to get batch infrastructure status
     * Returns whether infrastructure exists and if batch type can be enabled
     *
     * @return ResponseEntity with infrastructure and batch type status
     */
    @GetMapping("/batch-infrastructure-status")
    @ResponseBody
    public ResponseEntity<ApiResponseDTO<BatchInfrastructureStatusResponseDTO>> getBatchInfrastructureStatus() {
        // Two separate service checks are combined into one status object; a failure in either
        // returns 500 with BATCH_INFRASTRUCTURE_STATUS_FETCH_ERROR.
        try {
            LOGGER.debug("Fetching batch infrastructure status request received");

            // Check infrastructure existence
            Boolean infrastructureExists = batchInfrastructureService.isBatchInfrastructureExists();

            // Check batch type field status
            Boolean batchTypeEnabled = customFieldService.isBatchTypeFieldEnabled();

            // The builder after this sets canEnableBatchType to infrastructureExists &&
            // !batchTypeEnabled: exists=true and enabled=false gives true, while exists=true and
            // enabled=true or exists=false gives false. That expression unboxes both Booleans, so
            // a null from either service throws NullPointerException and ends in the 500 response.
            LOGGER.debug("Batch infrastructure exists: {}, Batch type enabled: {}", infrastructureExists, batchTypeEnabled);

            // Create response DTO
            BatchInfrastructureStatusResponseDTO response = BatchInfrastructureStatusResponseDTO.builder()
                    .infrastructureExists(infrastructureExists)
                    .batchTypeEnabled(batchTypeEnabled)
                    .canEnableBatchType(infrastructureExists && !batchTypeEnabled)
                    .build();

            // Create success response
            ApiResponseDTO<BatchInfrastructureStatusResponseDTO> apiResponse = ApiResponseDTO.success(
                    response,
                    "Batch infrastructure status fetched successfully"
            );

            LOGGER.info("Successfully fetched batch infrastructure status - exists: {}, enabled: {}", 
                    infrastructureExists, batchTypeEnabled);
            return ResponseEntity.ok(apiResponse);

        } catch (Exception e) {
            LOGGER.error("Batch infrastructure status fetch error stack trace: {}", StringUtils.getTraceString(e));

            // Create error response
            ApiResponseDTO<BatchInfrastructureStatusResponseDTO> errorResponse = ApiResponseDTO.error(
                    "Failed to fetch batch infrastructure status",
                    "BATCH_INFRASTRUCTURE_STATUS_FETCH_ERROR"
            );

            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(errorResponse);
        }
    }

    /**
     * API to initialize batch infrastructure
     * This endpoint is safe to call multiple times (uses upsert)
     *
     * @return ResponseEntity with creation status
     */
    @PostMapping("/initialize-batch-infrastructure")
    @ResponseBody
    public ResponseEntity<ApiResponseDTO<Map<String, Object>>> initializeBatchInfrastructure() {
        try {
            LOGGER.debug("Initialize batch infrastructure request received (using upsert - safe to call multiple times)");

            // The service's result map becomes the data of the success envelope unchanged.
            Map<String, Object> result = batchInfrastructureService.initializeBatchInfrastructure();

            ApiResponseDTO<Map<String, Object>> response = ApiResponseDTO.success(
                    result,
                    "Batch infrastructure initialized successfully"
            );

            LOGGER.info("Successfully initialized/updated batch infrastructure");
            return ResponseEntity.ok(response);

        } catch (KendisException e) {
            // Business errors keep their own message and code in the body, yet still return 500
            // like unexpected errors.
            LOGGER.warn("Business error initializing infrastructure: {} - {}", e.getCode(), e.getMessage());

            ApiResponseDTO<Map<String, Object>> errorResponse = ApiResponseDTO.error(
                    e.getMessage(),
                    e.getCode()
            );

            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(errorResponse);

        } catch (Exception e) {
            // Only the message is logged at error level; the full trace goes to debug level, so it
            // appears only when debug logging is on for this logger.
            LOGGER.error("Error initializing batch infrastructure: {}", e.getMessage());
            LOGGER.debug("Error stack trace: {}", StringUtils.getTraceString(e));

            ApiResponseDTO<Map<String, Object>> errorResponse = ApiResponseDTO.error(
                    "Failed to initialize batch infrastructure",
                    "INFRASTRUCTURE_INIT_ERROR"
            );

            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(errorResponse);
        }
    }

}
