/*
 * Makes sure a batch type and a batch-group type each have a full set of records: an ItemType, at
 * least one WorkFlow, a FieldTemplate, and an ItemTypeScheme that links the other three.
 * isBatchInfrastructureExists probes these in a fixed order and stops at the first gap.
 * initializeBatchInfrastructure creates or updates them in dependency order, so each scheme is
 * written only after its item type, workflow and template exist. getBatchModalTemplateData is
 * gated on the existence check. The item-type, field-template and scheme helpers write through
 * MongoTemplate, re-read through a repository, and save a new entity if the re-read comes back
 * empty.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.enums.EnumBaseItemTypes;
import com.bradevan.safe.exception.KendisException;
import com.bradevan.safe.persistence.entity.FieldTemplate;
import com.bradevan.safe.persistence.entity.Fields;
import com.bradevan.safe.persistence.entity.ItemType;
import com.bradevan.safe.persistence.entity.ItemTypeScheme;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.persistence.repository.FieldTemplateRepository;
import com.bradevan.safe.persistence.repository.FieldsRepository;
import com.bradevan.safe.persistence.repository.ItemTypeRepository;
import com.bradevan.safe.persistence.repository.ItemTypeSchemeRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.WorkFlowRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation of BatchInfrastructureService.
 * Handles creation and management of batch infrastructure components.
 */
@Service
public class BatchInfrastructureServiceImpl implements BatchInfrastructureService {

    private static final Logger LOGGER = LoggerFactory.getLogger(BatchInfrastructureServiceImpl.class);

    /**
     * The repositories serve lookups by title, type, workflow type and item type, plus plain
     * saves. They hold no state of their own in this class.
     */
    private final ItemTypeRepository itemTypeRepository;
    private final WorkFlowRepository workFlowRepository;
    private final FieldTemplateRepository fieldTemplateRepository;
    private final ItemTypeSchemeRepository itemTypeSchemeRepository;
    private final FieldsRepository fieldsRepository;
    private final StatusRepository statusRepository;
    /**
     * Supplies the default workflows and field lists used when a workflow or field template has to
     * be built.
     */
    private final BatchService batchService;
    /**
     * Used where a criteria-based upsert, findOne or updateFirst is needed instead of a repository
     * method.
     */
    private final MongoTemplate mongoTemplate;

    /**
     * Constructor injection keeps every collaborator final. No mutable state is kept between
     * calls.
     */
    @Autowired
    public BatchInfrastructureServiceImpl(ItemTypeRepository itemTypeRepository, WorkFlowRepository workFlowRepository,
                                          FieldTemplateRepository fieldTemplateRepository, ItemTypeSchemeRepository itemTypeSchemeRepository,
                                          FieldsRepository fieldsRepository,StatusRepository statusRepository,
                                          BatchService batchService,MongoTemplate mongoTemplate) {
        this.itemTypeRepository = itemTypeRepository;
        this.workFlowRepository = workFlowRepository;
        this.fieldTemplateRepository = fieldTemplateRepository;
        this.itemTypeSchemeRepository = itemTypeSchemeRepository;
        this.fieldsRepository = fieldsRepository;
        this.statusRepository = statusRepository;
        this.batchService = batchService;
        this.mongoTemplate = mongoTemplate;
    }

    /**
     * Returns true only when all eight pieces are found: two item types, two field templates, a
     * non-empty workflow list for each type, and two schemes. Each check short-circuits, so later
     * lookups are skipped once one piece is missing. The scheme lookups use the ItemType entities
     * loaded first, which is why the item types are checked before anything else.
     */
    @Override
    public Boolean isBatchInfrastructureExists() {
        LOGGER.debug("Checking if batch infrastructure exists");
        ItemType batchItemType = itemTypeRepository.findByTitle(EnumBaseItemTypes.BATCH.getName());
        ItemType batchGroupItemType = itemTypeRepository.findByTitle(EnumBaseItemTypes.BATCH_GROUP.getName());
        if (PropertyValidator.isValid(batchItemType) && PropertyValidator.isValid(batchGroupItemType)) {
            FieldTemplate batchFieldTemplate = fieldTemplateRepository.findByType(EnumBaseItemTypes.BATCH.getName());
            FieldTemplate batchGroupFieldTemplate = fieldTemplateRepository.findByType(EnumBaseItemTypes.BATCH_GROUP.getName());
            if (PropertyValidator.isValid(batchFieldTemplate) && PropertyValidator.isValid(batchGroupFieldTemplate)) {
                // Check WorkFlows - both batch and batch_group workflows must exist
                List<WorkFlow> batchWorkflows = workFlowRepository.findAllByWorkflowType(EnumBaseItemTypes.BATCH.getName());
                // An empty list, not a null, is what marks a missing workflow here. Several
                // workflows of one type still count as present.
                List<WorkFlow> batchGroupWorkflows = workFlowRepository.findAllByWorkflowType(EnumBaseItemTypes.BATCH_GROUP.getName());
                if (batchWorkflows.isEmpty()) {
                    LOGGER.debug("Batch infrastructure missing: WorkFlow not found for type {}", EnumBaseItemTypes.BATCH.getName());
                    return false;
                }
                if (batchGroupWorkflows.isEmpty()) {
                    LOGGER.debug("Batch infrastructure missing: WorkFlow not found for type {}", EnumBaseItemTypes.BATCH_GROUP.getName());
                    return false;
                }
                // Check ItemTypeSchemes
                ItemTypeScheme batchItemTypeScheme = itemTypeSchemeRepository.findByItemType(batchItemType);
                // Schemes are found by the item type entity, not by a title string.
                ItemTypeScheme batchGroupItemTypeScheme = itemTypeSchemeRepository.findByItemType(batchGroupItemType);
                if (PropertyValidator.isValid(batchItemTypeScheme) && PropertyValidator.isValid(batchGroupItemTypeScheme)) {
                    LOGGER.debug("Batch infrastructure exists and is complete");
                    return true;
                } else {
                    LOGGER.debug("Batch infrastructure missing: ItemTypeSchemes not found");
                    return false;
                }
            } else {
                LOGGER.debug("Batch infrastructure missing: FieldTemplates not found");
                return false;
            }
        } else {
            LOGGER.debug("Batch infrastructure missing: ItemTypes not found");
            return false;
        }
    }

    /**
     * The steps run in dependency order. Item types and workflows first, then field templates,
     * then schemes that reference all three. Moving step 4 earlier would write schemes pointing at
     * records that may not exist yet. Each step handles batch-group before batch. Running this
     * again updates existing records instead of duplicating them, apart from the field lists saved
     * on every call.
     */
    @Override
    @Transactional
    public Map<String, Object> initializeBatchInfrastructure() throws KendisException {
        LOGGER.info("Starting batch infrastructure initialization (upsert mode - will create or update)");
        Map<String, Object> result = new HashMap<>();
        List<String> processedComponents = new ArrayList<>();

        // Any exception from any step, checked or not, is rethrown as KendisException with code
        // INFRASTRUCTURE_CREATION_FAILED and the original message. The partly filled result map is
        // then discarded.
        try {
            // Step 1: Upsert ItemTypes (create or update)
            LOGGER.info("Upserting ItemTypes for batch and batch_group");
            ItemType batchGroupItemType = upsertItemType(EnumBaseItemTypes.BATCH_GROUP.getName());
            ItemType batchItemType = upsertItemType(EnumBaseItemTypes.BATCH.getName());
            processedComponents.add("ItemTypes");

            // Step 2: Upsert WorkFlows (create or reuse existing)
            LOGGER.info("Upserting WorkFlows for batch and batch_group");
            WorkFlow batchGroupWorkflow = upsertWorkflow(EnumBaseItemTypes.BATCH_GROUP.getName());
            WorkFlow batchWorkflow = upsertWorkflow(EnumBaseItemTypes.BATCH.getName());
            processedComponents.add("WorkFlows");

            // Step 3: Upsert FieldTemplates (create or update)
            LOGGER.info("Upserting FieldTemplates for batch and batch_group");
            FieldTemplate batchGroupFieldTemplate = upsertFieldTemplate("batch_group", batchGroupItemType);
            FieldTemplate batchFieldTemplate = upsertFieldTemplate("Batch", batchItemType);
            processedComponents.add("FieldTemplates");

            // Step 4: Upsert ItemTypeSchemes (create or update)
            LOGGER.info("Upserting ItemTypeSchemes for batch and batch_group");
            ItemTypeScheme batchGroupItemTypeScheme = upsertItemTypeScheme(batchGroupItemType, batchGroupWorkflow, batchGroupFieldTemplate);
            ItemTypeScheme batchItemTypeScheme = upsertItemTypeScheme(batchItemType, batchWorkflow, batchFieldTemplate);
            processedComponents.add("ItemTypeSchemes");

            // On success the map carries success=true, all four component names, and the ids of
            // the eight entities, keyed by role.
            result.put("success", true);
            result.put("processedComponents", processedComponents);
            result.put("batchGroupItemType", batchGroupItemType.getId());
            result.put("batchItemType", batchItemType.getId());
            result.put("batchGroupWorkflow", batchGroupWorkflow.getId());
            result.put("batchWorkflow", batchWorkflow.getId());
            result.put("batchGroupFieldTemplate", batchGroupFieldTemplate.getId());
            result.put("batchFieldTemplate", batchFieldTemplate.getId());
            result.put("batchGroupItemTypeScheme", batchGroupItemTypeScheme.getId());
            result.put("batchItemTypeScheme", batchItemTypeScheme.getId());
            LOGGER.info("Successfully initialized batch infrastructure with components: {}", processedComponents);

        } catch (Exception e) {
            LOGGER.error("Error initializing batch infrastructure: {}", StringUtils.getTraceString(e));
            throw new KendisException("INFRASTRUCTURE_CREATION_FAILED", "Failed to create batch infrastructure: " + e.getMessage());
        }

        return result;
    }

    /**
     * The existence guard runs before the try block. Its INFRASTRUCTURE_NOT_EXISTS error therefore
     * reaches the caller as-is rather than being rewrapped as TEMPLATE_FETCH_FAILED. It also
     * guarantees both workflow lists are non-empty before get(0) is called below.
     */
    @Override
    public Map<String, Object> getBatchModalTemplateData() throws KendisException {
        LOGGER.debug("Fetching batch modal template data");

        if (!isBatchInfrastructureExists()) {
            throw new KendisException("INFRASTRUCTURE_NOT_EXISTS", "Batch infrastructure does not exist");
        }
        try {
            List<String> whereInClause = new ArrayList<>();
            whereInClause.add(EnumBaseItemTypes.BATCH_GROUP.getName());
            whereInClause.add(EnumBaseItemTypes.BATCH.getName());

            // Both item types are loaded in one query and then sorted into their roles by exact
            // title match. A title matching neither is ignored.
            List<ItemType> itemTypes = itemTypeRepository.findByTitleIn(whereInClause);
            ItemType batchGroupItemType = null;
            ItemType batchItemType = null;
            for (ItemType it : itemTypes) {
                if (it.getTitle().equals(EnumBaseItemTypes.BATCH_GROUP.getName())) {
                    batchGroupItemType = it;
                } else if (it.getTitle().equals(EnumBaseItemTypes.BATCH.getName())) {
                    batchItemType = it;
                }
            }

            List<WorkFlow> batchGroupWorkFlowList = workFlowRepository.findAllByWorkflowType(EnumBaseItemTypes.BATCH_GROUP.getName());
            // Only the first workflow's statuses are used when more than one workflow shares the
            // type.
            List<Status> batchGroupStatuses = statusRepository.findByWorkFlow(batchGroupWorkFlowList.get(0));

            List<WorkFlow> batchWorkFlowList = workFlowRepository.findAllByWorkflowType(EnumBaseItemTypes.BATCH.getName());
            List<Status> batchStatuses = statusRepository.findByWorkFlow(batchWorkFlowList.get(0));

            List<ItemType> itemTypeList = new ArrayList<>();
            itemTypeList.add(batchGroupItemType);
            itemTypeList.add(batchItemType);
            // Both schemes come back from one query. Each is assigned by comparing its item type
            // with ItemType.equals. If no scheme matches, the "scheme" entry below is null.
            List<ItemTypeScheme> itemTypeSchemeList = itemTypeSchemeRepository.findByItemTypeIn(itemTypeList);

            ItemTypeScheme batchGroupItemTypeScheme = null;
            ItemTypeScheme batchItemTypeScheme = null;
            for (ItemTypeScheme itemTypeScheme : itemTypeSchemeList) {
                if (itemTypeScheme.getItemType().equals(batchGroupItemType)) {
                    batchGroupItemTypeScheme = itemTypeScheme;
                } else if (itemTypeScheme.getItemType().equals(batchItemType)) {
                    batchItemTypeScheme = itemTypeScheme;
                }
            }

            // Shape: {batchGroupTemplate: {statuses, scheme}, batchTemplate: {statuses, scheme}},
            // with statuses as lists of Status entities.
            Map<String, Object> jsonResponse = new HashMap<>();
            Map<String, Object> batchGroupResponse = new HashMap<>();
            Map<String, Object> batchResponse = new HashMap<>();
            batchGroupResponse.put("statuses", batchGroupStatuses);
            batchGroupResponse.put("scheme", batchGroupItemTypeScheme);
            batchResponse.put("statuses", batchStatuses);
            batchResponse.put("scheme", batchItemTypeScheme);

            jsonResponse.put("batchGroupTemplate", batchGroupResponse);
            jsonResponse.put("batchTemplate", batchResponse);

            LOGGER.info("Successfully fetched batch modal template data");
            return jsonResponse;
        } catch (Exception e) {
            LOGGER.error("Error fetching batch modal template data: {}", StringUtils.getTraceString(e));
            throw new KendisException("TEMPLATE_FETCH_FAILED", "Failed to fetch batch modal template data: " + e.getMessage());
        }
    }

    /**
     * Upserts an ItemType (creates if not exists, updates if exists).
     */
    private ItemType upsertItemType(String title) {
        // Matching on title means an upsert that finds nothing inserts a document with that title.
        // A match is updated in place, with isNested reset to false each time.
        Query query = new Query(Criteria.where("title").is(title));
        org.springframework.data.mongodb.core.query.Update update = new org.springframework.data.mongodb.core.query.Update();
        update.set("title", title);
        update.set("isNested", false);

        mongoTemplate.upsert(query, update, ItemType.class);

        // The upsert returns no entity, so the item type is read back by title to get its id. If
        // that read finds nothing or no id, a new ItemType is saved directly, so the caller always
        // gets a persisted entity.
        ItemType itemType = itemTypeRepository.findByTitle(title);
        if (PropertyValidator.isValid(itemType) && PropertyValidator.isValid(itemType.getId())) {
            LOGGER.debug("ItemType upserted successfully: {} with ID: {}", title, itemType.getId());
        } else {
            LOGGER.warn("ItemType upsert completed but entity not found: {}", title);
            itemType = new ItemType();
            itemType.setTitle(title);
            itemType.setNested(false);
            itemType = itemTypeRepository.save(itemType);
            LOGGER.info("Created ItemType manually: {} with ID: {}", title, itemType.getId());
        }

        return itemType;
    }

    /**
     * Upserts a WorkFlow (creates if not exists, reuses if exists).
     */
    private WorkFlow upsertWorkflow(String workflowType) {
        // Unlike the other helpers, this looks first and never rewrites an existing workflow's
        // content. A workflow that already exists keeps its statuses and configuration, and only
        // its type field may be rewritten.
        Query query = new Query(Criteria.where("workflowType").is(workflowType));
        WorkFlow existingWorkflow = mongoTemplate.findOne(query, WorkFlow.class);

        if (existingWorkflow != null && PropertyValidator.isValid(existingWorkflow.getId())) {
            // WorkFlow exists, reuse it
            LOGGER.debug("WorkFlow found, using existing: {} with ID: {}", workflowType, existingWorkflow.getId());

            // Verify workflowType is set correctly
            if (existingWorkflow.getWorkflowType() == null || !existingWorkflow.getWorkflowType().equals(workflowType)) {
                // Writes the type through the same query and mirrors it on the loaded object. The
                // returned workflow then matches what is stored.
                org.springframework.data.mongodb.core.query.Update update = new org.springframework.data.mongodb.core.query.Update();
                update.set("workflowType", workflowType);
                mongoTemplate.updateFirst(query, update, WorkFlow.class);
                existingWorkflow.setWorkflowType(workflowType);
                LOGGER.debug("Updated WorkFlow workflowType: {} with ID: {}", workflowType, existingWorkflow.getId());
            }

            return existingWorkflow;
        } else {
            // WorkFlow doesn't exist, create it
            LOGGER.debug("WorkFlow not found, creating: {}", workflowType);
            WorkFlow workflow;
            // Only the exact batch-group name gets the batch-group default. Every other value
            // falls through to the batch default.
            if (workflowType.equals(EnumBaseItemTypes.BATCH_GROUP.getName())) {
                workflow = batchService.createDefaultBatchGroupWorkflow();
            } else {
                workflow = batchService.createDefaultBatchWorkflow();
            }
            // The type is set before saving because isBatchInfrastructureExists and
            // getBatchModalTemplateData find workflows by this field.
            workflow.setWorkflowType(workflowType);
            workflow = workFlowRepository.save(workflow);
            LOGGER.info("Created WorkFlow: {} with ID: {}", workflowType, workflow.getId());
            return workflow;
        }
    }

    /**
     * Upserts a FieldTemplate (creates if not exists, updates if exists).
     */
    private FieldTemplate upsertFieldTemplate(String type, ItemType itemType) throws Exception {
        // The field list from batchService is saved through fieldsRepository on every call, before
        // the template is written. The template then refers to the saved Fields. Any type other
        // than the batch-group name gets the batch field list.
        List<Fields> fields;
        if (type.equals(EnumBaseItemTypes.BATCH_GROUP.getName())) {
            fields = fieldsRepository.save(batchService.fetchFieldsForBatchGroup());
        } else {
            fields = fieldsRepository.save(batchService.fetchFieldsForBatch());
        }

        // An existing template of this type has its configuredFields replaced wholesale by the
        // list just saved, not merged with it.
        Query query = new Query(Criteria.where("type").is(type));
        org.springframework.data.mongodb.core.query.Update update = new org.springframework.data.mongodb.core.query.Update();
        update.set("type", type);
        update.set("configuredFields", fields);

        mongoTemplate.upsert(query, update, FieldTemplate.class);

        // Read back by type to obtain the id. If nothing usable is found, a new template holding
        // the same fields is saved instead.
        FieldTemplate fieldTemplate = fieldTemplateRepository.findByType(type);
        if (PropertyValidator.isValid(fieldTemplate) && PropertyValidator.isValid(fieldTemplate.getId())) {
            LOGGER.debug("FieldTemplate upserted successfully: {} with ID: {}", type, fieldTemplate.getId());
        } else {
            LOGGER.warn("FieldTemplate upsert completed but entity not found: {}", type);
            fieldTemplate = new FieldTemplate();
            fieldTemplate.setType(type);
            fieldTemplate.setConfiguredFields(fields);
            fieldTemplate = fieldTemplateRepository.save(fieldTemplate);
            LOGGER.info("Created FieldTemplate manually: {} with ID: {}", type, fieldTemplate.getId());
        }

        return fieldTemplate;
    }

    /**
     * Upserts an ItemTypeScheme (creates if not exists, updates if exists).
     */
    private ItemTypeScheme upsertItemTypeScheme(ItemType itemType, WorkFlow workflow, FieldTemplate fieldTemplate) throws Exception {
        // Check if scheme exists to get the ID
        ItemTypeScheme existingScheme = itemTypeSchemeRepository.findByItemType(itemType);

        // An existing scheme is targeted by its _id so exactly that document is updated. Otherwise
        // the query matches on the whole itemType value, so the upsert inserts a scheme carrying
        // that item type.
        Query query;
        if (existingScheme != null && PropertyValidator.isValid(existingScheme.getId())) {
            // Update existing scheme by ID
            query = new Query(Criteria.where("_id").is(existingScheme.getId()));
            LOGGER.debug("ItemTypeScheme exists, will update by ID: {}", existingScheme.getId());
        } else {
            // Create new scheme using itemType criteria
            query = new Query(Criteria.where("itemType").is(itemType));
            LOGGER.debug("ItemTypeScheme not found, will create new for itemType: {}", itemType.getTitle());
        }

        // All three references are set on every call. A rerun repoints an existing scheme at the
        // workflow and field template passed in now.
        org.springframework.data.mongodb.core.query.Update update = new org.springframework.data.mongodb.core.query.Update();
        update.set("itemType", itemType);
        update.set("workflow", workflow);
        update.set("fieldsTemplate", fieldTemplate);

        mongoTemplate.upsert(query, update, ItemTypeScheme.class);

        // Re-read by item type to obtain the stored scheme. If none is found, a scheme with the
        // same three references is saved directly.
        ItemTypeScheme itemTypeScheme = itemTypeSchemeRepository.findByItemType(itemType);
        if (PropertyValidator.isValid(itemTypeScheme) && PropertyValidator.isValid(itemTypeScheme.getId())) {
            LOGGER.debug("ItemTypeScheme upserted successfully for: {} with ID: {}", itemType.getTitle(), itemTypeScheme.getId());
        } else {
            LOGGER.warn("ItemTypeScheme upsert completed but entity not found for: {}", itemType.getTitle());
            itemTypeScheme = new ItemTypeScheme();
            itemTypeScheme.setItemType(itemType);
            itemTypeScheme.setWorkflow(workflow);
            itemTypeScheme.setFieldsTemplate(fieldTemplate);
            itemTypeScheme = itemTypeSchemeRepository.save(itemTypeScheme);
            LOGGER.info("Created ItemTypeScheme manually for: {} with ID: {}", itemType.getTitle(), itemTypeScheme.getId());
        }

        return itemTypeScheme;
    }
}
