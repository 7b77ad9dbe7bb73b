/*
 * Manages user-defined and system fields, the per-item-type field templates they are attached to,
 * and the layouts that arrange them. Saving a field compares its module contexts with the item
 * type schemes, so that each affected template gains or loses the field; objective and key result
 * templates hold custom fields inside a "Custom Fields" group field instead of at top level.
 * Layout methods read fields through default or given layouts, move the default flag between
 * layouts of one item type, and refuse deletion while workspaces, sessions or risk registers refer
 * to a layout. Setup methods look up item types, templates, schemes, groups and default layouts
 * before creating them, and the create-default-layouts entry point runs item type setup before
 * layout setup. Archiving sets rowStatus to 1 and restoring sets it to 0, and the field readers
 * use that value to skip archived fields.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.enums.EnumBaseItemTypes;
import com.bradevan.safe.enums.EnumBatchTypeConstants;
import com.bradevan.safe.enums.EnumFieldIdentifier;
import com.bradevan.safe.enums.EnumFieldTypes;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.exception.KendisException;
import com.bradevan.safe.persistence.entity.Context;
import com.bradevan.safe.persistence.entity.FieldEntity;
import com.bradevan.safe.persistence.entity.FieldTemplate;
import com.bradevan.safe.persistence.entity.Fields;
import com.bradevan.safe.persistence.entity.FieldsLayout;
import com.bradevan.safe.persistence.entity.ItemType;
import com.bradevan.safe.persistence.entity.ItemTypeScheme;
import com.bradevan.safe.persistence.entity.RiskRegister;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.FieldTemplateRepository;
import com.bradevan.safe.persistence.repository.FieldsLayoutRepository;
import com.bradevan.safe.persistence.repository.FieldsRepository;
import com.bradevan.safe.persistence.repository.ItemTypeRepository;
import com.bradevan.safe.persistence.repository.ItemTypeSchemeRepository;
import com.bradevan.safe.persistence.repository.RiskRegisterRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring bean registered under the name "CustomFieldService". It holds no state of its own beyond
 * the injected repositories, the objective service and the logger, so every method reads from and
 * writes to the repositories directly.
 */
@Component("CustomFieldService")
public class CustomFieldServiceImpl implements CustomFieldService {

    @Autowired
    private FieldsRepository fieldsRepository;

    @Autowired
    private ItemTypeRepository itemTypeRepository;

    @Autowired
    private ItemTypeSchemeRepository itemTypeSchemeRepository;

    @Autowired
    private FieldTemplateRepository fieldTemplateRepository;

    @Autowired
    private WorkSpaceRepository workSpaceRepository;

    @Autowired
    private SessionRepository sessionRepository;

    @Autowired
    private RiskRegisterRepository riskRegisterRepository;

    /**
     * Generic repository used only for setRowStatus, which sets rowStatus to 1 (archived) or 0
     * (active) on the record with the given id, for the entity class passed in.
     */
    @Autowired
    private CustomRepository<?> customRepository;

    /**
     * Its getObjectiveEditModalTemplate(null) is called before field templates are looked up
     * again, both during setup and in verifyKRFieldTemplate; failures from it are logged and not
     * rethrown.
     */
    @Autowired
    private ObjectiveServiceImpl objectiveServiceImpl;

    @Autowired
    private FieldsLayoutRepository fieldsLayoutRepository;


    /**
     * Used in the two places where a failure of the objective template call is caught and logged
     * instead of propagated.
     */
    private static final Logger logger = LoggerFactory.getLogger(CustomFieldServiceImpl.class);

    @Override
    public List<Fields> fetchAllCustomFields() {
        // Filters only on the user-defined flag, so archived custom fields (rowStatus 1) are
        // returned as well.
        return fieldsRepository.findByIsUserDefined(true);
    }

    @Override
    public List<Map<String, Object>> getItemTypeList() {
        List<Map<String, Object>> modulesList = new ArrayList<Map<String, Object>>();
        // Only the item types with these four titles are offered for custom fields. A title with
        // no stored item type is simply missing from the result.
        List<String> whereInClause = new ArrayList<String>();
        whereInClause.add(EnumKendis.OBJECTIVE.getCode());
        whereInClause.add(EnumKendis.OBJECTIVE_KEY_RESULT.getCode());
        whereInClause.add(EnumKendis.KENDIS_ONLY_CARD.getCode());
        whereInClause.add(EnumKendis.RISK.getCode());
        List<ItemType> itemTypes = itemTypeRepository.findByTitleIn(whereInClause);
        for (ItemType itemType : itemTypes) {
            // Each row carries the id and title plus isLink, isVisible and isMandatory set to
            // false, which gives the caller a blank context for that item type to fill in.
            HashMap<String, Object> module = new HashMap<String, Object>();
            module.put("id", itemType.getId());
            module.put("title", itemType.getTitle());
            module.put("isLink", false);
            module.put("isVisible", false);
            module.put("isMandatory", false);
            modulesList.add(module);
        }
        return modulesList;
    }

    @Override
    public Map<String, Object> saveCustomField(Fields field) {
        // An id means update an existing field and reconcile its item types; no id means create
        // the field and attach it to every item type named in its contexts. In both branches
        // itemTypeList collects only the item types whose templates must change.
        HashMap<String, Object> result = new HashMap<String, Object>();
        List<ItemType> itemTypeList = new ArrayList<>();
        List<FieldTemplate> fieldTemplateList = new ArrayList<>();
        List<ItemTypeScheme> itemTypeSchemesToRemoveField = new ArrayList<>();
        List<ItemTypeScheme> itemTypeSchemesToAddField = new ArrayList<>();


        // Only title, description, options, maxValue, allowedObjects and, further down, the
        // contexts are copied onto the stored field. Other stored attributes, such as
        // isUserDefined and isRequired, are kept as they were.
        if (PropertyValidator.isValid(field.getId())) {
            HashMap<String, Object> oldItemTypeMapById = new HashMap<>();
            HashMap<String, Object> newItemTypeMapById = new HashMap<>();
            Fields oldField = fieldsRepository.findOne(field.getId());
            oldField.setTitle(field.getTitle());
            oldField.setDescription(field.getDescription());
            oldField.setOptions(field.getOptions());
            oldField.setMaxValue(field.getMaxValue());
            oldField.setAllowedObjects(field.getAllowedObjects());
            // Old and new contexts are indexed by item type id so the two sets can be compared in
            // both directions.
            for (Context cont : oldField.getModuleContexts()) {
                oldItemTypeMapById.put(cont.getItemTypeId(), cont);
            }
            // Worked example: old contexts for item types A and B, new contexts for B and C. This
            // loop queues C as added, and the next loop queues A as removed. B is in both sets and
            // is never queried, so its template is left alone.
            for (Context cont : field.getModuleContexts()) {
                if (!PropertyValidator.isValid(oldItemTypeMapById.get(cont.getItemTypeId()))) {
                    ItemType itemType = new ItemType();
                    itemType.setId(cont.getItemTypeId());
                    itemTypeList.add(itemType);
                }
                newItemTypeMapById.put(cont.getItemTypeId(), cont);
            }
            for (Context cont : oldField.getModuleContexts()) {
                if (!PropertyValidator.isValid(newItemTypeMapById.get(cont.getItemTypeId()))) {
                    ItemType itemType = new ItemType();
                    itemType.setId(cont.getItemTypeId());
                    itemTypeList.add(itemType);
                }
            }
            // Contexts are replaced only after both maps are built, because the comparison needs
            // the old list.
            oldField.setModuleContexts(field.getModuleContexts());
            oldField = fieldsRepository.save(oldField);
            // The ItemType objects here carry only an id and serve as query values, fetching the
            // schemes of just the added and removed item types.
            List<ItemTypeScheme> itemTypeSchemes = itemTypeSchemeRepository.findByItemTypeIn(itemTypeList);
            if (PropertyValidator.isValid(itemTypeSchemes)) {
                for (ItemTypeScheme itemTypeScheme : itemTypeSchemes) {
                    // The scheme may be repointed to the template whose type matches its item type
                    // title. This ensures the field is added to or removed from that template, not
                    // a mismatched one.
                    itemTypeScheme=verifyKRFieldTemplate(itemTypeScheme);
                    // Item types in the new contexts gain the field. Only added item types reach
                    // this branch, because unchanged ones were never queried.
                    if (PropertyValidator.isValid(newItemTypeMapById.get(itemTypeScheme.getItemType().getId()))) {
                        if (PropertyValidator.isValid(itemTypeScheme.getFieldsTemplate())) {
                            itemTypeSchemesToAddField.add(itemTypeScheme);
                            // A template with no configured fields gets an empty list, so the add
                            // below has a list to go into.
                            if (!PropertyValidator.isValid(itemTypeScheme.getFieldsTemplate().getConfiguredFields())) {
                                itemTypeScheme.getFieldsTemplate().setConfiguredFields(new ArrayList<Fields>());
                            }
                            // Objective and key result templates keep custom fields inside the
                            // group titled "Custom Fields" (case ignored). Only the first such
                            // group gets the field, and that group is saved on its own. If no such
                            // group exists, this template does not get the field.
                            if (itemTypeScheme.getFieldsTemplate().getType().equalsIgnoreCase(EnumKendis.OBJECTIVE.getCode()) || itemTypeScheme.getFieldsTemplate().getType().equalsIgnoreCase(EnumKendis.OBJECTIVE_KEY_RESULT.getCode())) {
                                for (Fields groupField : itemTypeScheme.getFieldsTemplate().getConfiguredFields()) {
                                    if (groupField.getTitle().equalsIgnoreCase("Custom Fields") && groupField.getIsGroup()) {
                                        // The incoming field object is added here, not the
                                        // reloaded oldField; both carry the same id.
                                        groupField.getGroupFields().add(field);
                                        fieldsRepository.save(groupField);
                                        break;
                                    }
                                }
                            } else {
                                // Other templates take the field at top level and are persisted by
                                // the batch save after the loop.
                                itemTypeScheme.getFieldsTemplate().getConfiguredFields().add(field);
                            }
                        }
                    } else if (PropertyValidator.isValid(oldItemTypeMapById.get(itemTypeScheme.getItemType().getId())) && PropertyValidator.isValid(itemTypeScheme.getFieldsTemplate()) && PropertyValidator.isValid(itemTypeScheme.getFieldsTemplate().getConfiguredFields())) {
                        // Item types only in the old contexts lose the field, but only when their
                        // template exists and already lists configured fields.
                        itemTypeSchemesToRemoveField.add(itemTypeScheme);
                        if (itemTypeScheme.getFieldsTemplate().getType().equalsIgnoreCase(EnumKendis.OBJECTIVE.getCode()) || itemTypeScheme.getFieldsTemplate().getType().equalsIgnoreCase(EnumKendis.OBJECTIVE_KEY_RESULT.getCode())) {
                            for (Fields groupField : itemTypeScheme.getFieldsTemplate().getConfiguredFields()) {
                                if (groupField.getTitle().equalsIgnoreCase("Custom Fields") && groupField.getIsGroup()) {
                                    // Removal uses List.remove, which matches entries through the
                                    // Fields class's equals.
                                    groupField.getGroupFields().remove(field);
                                    fieldsRepository.save(groupField);
                                    break;
                                }
                            }
                        } else {
                            itemTypeScheme.getFieldsTemplate().getConfiguredFields().remove(field);
                        }
                    }

                    // Every queried scheme's template is queued whether or not it changed, and all
                    // of them are saved in one batch call.
                    fieldTemplateList.add(itemTypeScheme.getFieldsTemplate());
                }

                fieldTemplateRepository.save(fieldTemplateList);
            }
            // The result holds the saved field under "field" in both branches.
            result.put("field", oldField);
        } else {
            // New fields are forced to be user-defined and optional, whatever the caller sent.
            field.setIsUserDefined(true);
            field.setIsRequired(false);
            // The field is saved before any template or group refers to it, so it already has an
            // id when it is added.
            field = fieldsRepository.save(field);
            // A new field with no contexts is stored but attached to no template.
            if (PropertyValidator.isValid(field.getModuleContexts())) {
                for (Context cont : field.getModuleContexts()) {
                    ItemType itemType = new ItemType();
                    itemType.setId(cont.getItemTypeId());
                    itemTypeList.add(itemType);
                }
                List<ItemTypeScheme> itemTypeSchemes = itemTypeSchemeRepository.findByItemTypeIn(itemTypeList);
                if (PropertyValidator.isValid(itemTypeSchemes)) {
                    for (ItemTypeScheme itemTypeScheme : itemTypeSchemes) {
                        // As in the update path, the scheme is first matched to the template of
                        // its own item type. The field then goes into the "Custom Fields" group
                        // for objective and key result templates, or at top level otherwise.
                        itemTypeScheme=verifyKRFieldTemplate(itemTypeScheme);
                        if (PropertyValidator.isValid(itemTypeScheme.getFieldsTemplate())) {
                            if (!PropertyValidator.isValid(itemTypeScheme.getFieldsTemplate().getConfiguredFields())) {
                                itemTypeScheme.getFieldsTemplate().setConfiguredFields(new ArrayList<Fields>());
                            }
                            if (itemTypeScheme.getFieldsTemplate().getType().equalsIgnoreCase(EnumKendis.OBJECTIVE.getCode()) || itemTypeScheme.getFieldsTemplate().getType().equalsIgnoreCase(EnumKendis.OBJECTIVE_KEY_RESULT.getCode())) {
                                for (Fields groupField : itemTypeScheme.getFieldsTemplate().getConfiguredFields()) {
                                    if (groupField.getTitle().equalsIgnoreCase("Custom Fields") && groupField.getIsGroup()) {
                                        groupField.getGroupFields().add(field);
                                        fieldsRepository.save(groupField);
                                        break;
                                    }
                                }
                            } else {
                                itemTypeScheme.getFieldsTemplate().getConfiguredFields().add(field);
                            }
                        }
                        fieldTemplateList.add(itemTypeScheme.getFieldsTemplate());
                    }
                    // All queued templates are saved together, so top-level additions become
                    // persistent only here.
                    fieldTemplateRepository.save(fieldTemplateList);
                }
            }
            result.put("field", field);
        }
        return result;
    }

    @Override
    public Map<String, Object> archiveCustomField(String customFieldId, Boolean archive) {
        // rowStatus 1 marks the field archived and 0 restores it; the field readers below skip
        // rowStatus 1. The archive flag is unboxed, so it must not be null.
        Map<String, Object> result = new HashMap<String, Object>();
        if (archive) {
            customRepository.setRowStatus(customFieldId, 1, Fields.class);
            result.put("isArchive", true);
        } else {
            customRepository.setRowStatus(customFieldId, 0, Fields.class);
            result.put("isArchive", false);
        }
        return result;
    }

    @Override
    public void scriptToCreateItemTypes() {
        // Each block looks up the item type by title and creates it only when it is absent, so
        // repeated runs add nothing for types that exist. For the card and risk types, a new item
        // type also gets its own empty template of the same type and a scheme linking the two.
        ItemType itemType = itemTypeRepository.findByTitle(EnumKendis.KENDIS_ONLY_CARD.getCode());
        if (!PropertyValidator.isValid(itemType)) {
            itemType = new ItemType();
            itemType.setTitle(EnumKendis.KENDIS_ONLY_CARD.getCode());
            // The item type is saved before the scheme so the scheme refers to a stored record.
            itemType = itemTypeRepository.save(itemType);
            FieldTemplate fieldTemplate = new FieldTemplate();
            fieldTemplate.setType(EnumKendis.KENDIS_ONLY_CARD.getCode());
            fieldTemplate.setConfiguredFields(new ArrayList<>());
            fieldTemplate = fieldTemplateRepository.save(fieldTemplate);
            ItemTypeScheme itemTypeScheme = new ItemTypeScheme();
            itemTypeScheme.setItemType(itemType);
            itemTypeScheme.setFieldsTemplate(fieldTemplate);
            itemTypeSchemeRepository.save(itemTypeScheme);
        }
        // Same creation as the card block, for the risk item type.
        itemType = itemTypeRepository.findByTitle(EnumKendis.RISK.getCode());
        if (!PropertyValidator.isValid(itemType)) {
            itemType = new ItemType();
            itemType.setTitle(EnumKendis.RISK.getCode());
            itemType = itemTypeRepository.save(itemType);
            FieldTemplate fieldTemplate = new FieldTemplate();
            fieldTemplate.setType(EnumKendis.RISK.getCode());
            fieldTemplate.setConfiguredFields(new ArrayList<>());
            fieldTemplate = fieldTemplateRepository.save(fieldTemplate);
            ItemTypeScheme itemTypeScheme = new ItemTypeScheme();
            itemTypeScheme.setItemType(itemType);
            itemTypeScheme.setFieldsTemplate(fieldTemplate);
            itemTypeSchemeRepository.save(itemTypeScheme);
        }
        // Impediment creation also builds a predefined template, or reuses an existing template of
        // that type.
        itemType = itemTypeRepository.findByTitle(EnumKendis.IMPEDIMENT.getCode());
        if (!PropertyValidator.isValid(itemType)) {
            createImpedimentItemType();
        }
        // The batch group item type is created with nested set to false and, unlike the types
        // above, gets no template or scheme here.
        itemType = itemTypeRepository.findByTitle(EnumBaseItemTypes.BATCH_GROUP.getName());
        if (!PropertyValidator.isValid(itemType)) {
            itemType = new ItemType();
            itemType.setTitle(EnumBaseItemTypes.BATCH_GROUP.getName());
            itemType.setNested(false);
            itemType = itemTypeRepository.save(itemType);
        }

        try {
            // Objective templates are built here. A failure is only logged, so the group creation
            // below still runs.
            objectiveServiceImpl.getObjectiveEditModalTemplate(null);
        } catch (Exception e) {
            logger.error("Error in getObjectiveEditModalTemplate", e);
        }
        // This runs last because it looks up the objective and key result templates that the
        // previous call may have produced.
        createCustomFieldGroup();
    }

    @Override
    public void createCustomFieldGroup() {
        // For each of the two templates, a group field titled "Custom Fields" (compared ignoring
        // case) is added only if none exists; a missing template is skipped. saveCustomField
        // relies on this group to place custom fields on objective and key result templates.
        FieldTemplate fieldTemplate = fieldTemplateRepository.findByType(EnumKendis.OBJECTIVE.getCode());
        if (PropertyValidator.isValid(fieldTemplate)) {
            Boolean exists = false;
            for (Fields field : fieldTemplate.getConfiguredFields()) {
                if (field.getTitle().equalsIgnoreCase("Custom Fields") && field.getIsGroup()) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                Fields field = new Fields();
                field.setTitle("Custom Fields");
                field.setIsGroup(true);
                field.setGroupFields(new ArrayList<>());
                // The group is saved before being listed, so the template refers to a stored
                // field.
                field = fieldsRepository.save(field);
                fieldTemplate.getConfiguredFields().add(field);
                fieldTemplateRepository.save(fieldTemplate);
            }
        }
        // Same check and creation for the key result template.
        fieldTemplate = fieldTemplateRepository.findByType(EnumKendis.OBJECTIVE_KEY_RESULT.getCode());
        if (PropertyValidator.isValid(fieldTemplate)) {
            Boolean exists = false;
            for (Fields field : fieldTemplate.getConfiguredFields()) {
                if (field.getTitle().equalsIgnoreCase("Custom Fields") && field.getIsGroup()) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                Fields field = new Fields();
                field.setTitle("Custom Fields");
                field.setIsGroup(true);
                field.setGroupFields(new ArrayList<>());
                field = fieldsRepository.save(field);
                fieldTemplate.getConfiguredFields().add(field);
                fieldTemplateRepository.save(fieldTemplate);
            }
        }
    }

    void createImpedimentItemType() {
        // Reached only from scriptToCreateItemTypes when no impediment item type exists. The
        // predefined template is created only if no template of that type exists. The item type
        // and scheme are always created and linked to whichever template results.
        FieldTemplate template = fieldTemplateRepository.findByType(EnumKendis.IMPEDIMENT.getCode());
        if (!PropertyValidator.isValid(template)) {
            template = new FieldTemplate();
            List<Fields> fields = new ArrayList<>();

            // The six predefined fields have ids "1" to "6". Status and Severity start with empty
            // lists.
            fields.add(new Fields("1", "Title", "simpleEditor", null, false, true, false, false, null, null, null));
            fields.add(new Fields("2", "Description", "textarea", null, false, false, false, false, null, null, null));

            fields.add(new Fields("3", "Status", "status", new ArrayList(), false, false, false, false, null, null, null));
            fields.add(new Fields("4", "Severity", "severity", new ArrayList(), false, false, false, false, null, null, null));
            fields.add(new Fields("5", "Responsible", "userpicker", null, false, false, false, false, null, null, null));
            fields.add(new Fields("6", "Resolution Date", "datepicker", null, false, false, false, false, null, null, null));


            // The fields are saved first so the template refers to stored records.
            fields = fieldsRepository.save(fields);
            template.setConfiguredFields(fields);
            template.setType(EnumKendis.IMPEDIMENT.getCode());
            template = fieldTemplateRepository.save(template);
        }

        ItemType itemType = new ItemType();
        itemType.setTitle(EnumKendis.IMPEDIMENT.getCode());
        itemType = itemTypeRepository.save(itemType);
        ItemTypeScheme itemTypeScheme = new ItemTypeScheme();
        itemTypeScheme.setItemType(itemType);
        itemTypeScheme.setFieldsTemplate(template);
        itemTypeSchemeRepository.save(itemTypeScheme);
    }

    /**
     * this method is used to get the Kendis custom fields of the item type from its default layout
     */
    @Override
    public Map<String, Object> getKendisCustomFieldsFromDefaultLayout(String itemTypeStr) {
        // Reads the default layout of the item type named by title and keeps the fields that are
        // active and have a context for that item type. Visible ones go to "fields". Mandatory
        // ones map field id to true in "mandatoryMap". With no default layout or no fields, the
        // result has no keys.
        Map<String, Object> result = new HashMap<String, Object>();
        List<Fields> customFields = new ArrayList<>();
        HashMap<String, Object> mandatoryMap = new HashMap<String, Object>();
        ItemType itemType = itemTypeRepository.findByTitle(itemTypeStr);
        FieldsLayout fieldsLayout = fieldsLayoutRepository.findByItemTypeAndIsDefaultIsTrue(itemType);
        if (PropertyValidator.isValid(fieldsLayout) && PropertyValidator.isValid(fieldsLayout.getFields())) {
            for (FieldEntity fieldEntity : fieldsLayout.getFields()) {
                Fields field = fieldEntity.getField();
                // Any rowStatus other than 0 leaves the field out.
                if (field.getRowStatus() == 0) {
                    for (Context context : field.getModuleContexts()) {
                        // A field listed in the layout but lacking a context for this item type is
                        // left out. For example, a field whose only context is item type A, read
                        // for item type B, is not returned.
                        if (context.getItemTypeId().equals(itemType.getId())) {
                            if (context.getIsVisible()) {
                                customFields.add(field);
                            }
                            // mandatoryMap is filled independently of visibility, so a hidden
                            // mandatory field still appears in it.
                            if (context.getIsMandatory()) {
                                mandatoryMap.put(field.getId(), context.getIsMandatory());
                            }
                        }
                    }
                }

            }
            result.put("fields", customFields);
            result.put("mandatoryMap", mandatoryMap);
        }

        return result;
    }

    @Override
    /**
     * this method is used to get the Kendis custom fields of the item type from the given layout
     */
    public Map<String, Object> getKendisCustomFieldsFromLayout(String itemTypeStr, FieldsLayout fieldsLayout) {
        // Applies the same filtering as the default-layout version, but to a layout chosen by the
        // caller. A null layout gives an empty map.
        Map<String, Object> result = new HashMap<String, Object>();
        List<Fields> customFields = new ArrayList<>();
        HashMap<String, Object> mandatoryMap = new HashMap<String, Object>();
        ItemType itemType = itemTypeRepository.findByTitle(itemTypeStr);
        if (PropertyValidator.isValid(fieldsLayout)) {
            if (!PropertyValidator.isValid(fieldsLayout.getFields())) {
                // A layout passed without fields is reloaded by id, so a caller may pass one that
                // holds just its id.
                fieldsLayout = fieldsLayoutRepository.findOne(fieldsLayout.getId());
            }
            if (PropertyValidator.isValid(fieldsLayout.getFields())) {
                for (FieldEntity fieldEntity : fieldsLayout.getFields()) {
                    Fields field = fieldEntity.getField();
                    if (field.getRowStatus() == 0) {
                        for (Context context : field.getModuleContexts()) {
                            if (context.getItemTypeId().equals(itemType.getId())) {
                                if (context.getIsVisible()) {
                                    customFields.add(field);
                                }
                                if (context.getIsMandatory()) {
                                    mandatoryMap.put(field.getId(), context.getIsMandatory());
                                }
                            }
                        }
                    }

                }
                // Both keys are present only when the layout, after any reload, has fields.
                result.put("fields", customFields);
                result.put("mandatoryMap", mandatoryMap);
            }
        }
        return result;
    }

    @Override
    /**
     * this method is used to save the fields layout 
     */
    public Map<String, Object> saveFieldsLayout(FieldsLayout fieldsLayout) {
        // A layout without an id is saved as new, with all its attributes as given.
        Map<String, Object> result = new HashMap<String, Object>();
        if (!PropertyValidator.isValid(fieldsLayout.getId())) {
            fieldsLayout = fieldsLayoutRepository.save(fieldsLayout);
        } else {
            // An update copies title, fields and systemFieldsToExclude onto the stored layout. Its
            // item type and default flag are not changed here; markLayoutAsDefault changes the
            // flag.
            FieldsLayout oldFieldLayout = fieldsLayoutRepository.findOne(fieldsLayout.getId());
            // An unknown id leaves nothing saved, and the input layout is returned as given.
            if (PropertyValidator.isValid(oldFieldLayout)) {
                oldFieldLayout.setTitle(fieldsLayout.getTitle());
                oldFieldLayout.setFields(fieldsLayout.getFields());
                oldFieldLayout.setSystemFieldsToExclude(fieldsLayout.getSystemFieldsToExclude());
                fieldsLayout = fieldsLayoutRepository.save(oldFieldLayout);
            }
        }
        result.put("fieldsLayout", fieldsLayout);
        return result;
    }

    @Override
    public List<FieldsLayout> fetchAllCustomFieldLayout() {
        // Returns every layout, archived ones included, with no filtering.
        return fieldsLayoutRepository.findAll();
    }

    /**
     * Adds the field to, or removes it from, the default layouts of the schemes' item types.
     * On "Add", item types without a default layout get a new one.
     */
    private void setFieldsInLayout(Fields field, List<ItemTypeScheme> itemTypeSchemes, String action) {

        // The item types come from the schemes, and their default layouts are fetched in one
        // query.
        ArrayList<ItemType> itemTypeList = new ArrayList<>();
        for (ItemTypeScheme itemTypeScheme : itemTypeSchemes) {
            itemTypeList.add(itemTypeScheme.getItemType());
        }
        List<FieldsLayout> fieldsLayouts = fieldsLayoutRepository.findByItemTypeInAndIsDefaultIsTrue(itemTypeList);
        HashMap<String, Object> existingLayoutIdsMap = new HashMap<>();
        if (PropertyValidator.isValid(fieldsLayouts)) {
            for (FieldsLayout fieldsLayout : fieldsLayouts) {
                // "Add" appends the field to the "left-container". Any other action removes every
                // entry whose field id equals this field's id.
                if (action == "Add") {
                    FieldEntity fieldEntity = new FieldEntity();
                    fieldEntity.setField(field);
                    fieldEntity.setContainer("left-container");
                    fieldsLayout.getFields().add(fieldEntity);
                } else {
                    fieldsLayout.getFields().removeIf(fieldEntity -> fieldEntity.getField().getId().equals(field.getId()));
                }

                // Records which item types already have a default layout, so the next loop creates
                // layouts only for the rest.
                existingLayoutIdsMap.put(fieldsLayout.getItemType().getId(), true);
            }
        }
        // Worked example: schemes for A and B, where only A has a default layout. On "Add", A's
        // layout gains the field and B gets a new default layout, titled after B, holding only
        // this field. On removal, B is left without a layout.
        for (ItemType itemType : itemTypeList) {
            if (!existingLayoutIdsMap.containsKey(itemType.getId())) {
                if (action == "Add") {
                    FieldsLayout fieldLayout = new FieldsLayout();
                    fieldLayout.setDefault(true);
                    fieldLayout.setItemType(itemType);
                    fieldLayout.setTitle(itemType.getTitle());
                    fieldLayout.setSystemFieldsToExclude(new ArrayList<String>());
                    List<FieldEntity> fieldEntities = new ArrayList<>();
                    FieldEntity fieldEntity = new FieldEntity();
                    fieldEntity.setField(field);
                    fieldEntity.setContainer("left-container");
                    fieldEntities.add(fieldEntity);
                    fieldLayout.setFields(fieldEntities);
                    fieldsLayouts.add(fieldLayout);
                }
            }
        }
        // Changed and newly created layouts are saved in one call.
        if (PropertyValidator.isValid(fieldsLayouts)) {
            fieldsLayoutRepository.save(fieldsLayouts);
        }
    }

    @Override
    public Map<String, Object> getKendisCustomFields(String itemTypeStr) {

        // Reads the item type's scheme template rather than a layout. The keys fields,
        // mandatoryMap and systemFields appear only when the item type, its scheme and configured
        // fields all exist; otherwise the map is empty.
        Map<String, Object> result = new HashMap<String, Object>();
        List<Fields> customFields = new ArrayList<>();
        List<Fields> systemFields = new ArrayList<>();
        HashMap<String, Object> mandatoryMap = new HashMap<String, Object>();
        ItemType itemType = itemTypeRepository.findByTitle(itemTypeStr);
        if (PropertyValidator.isValid(itemType)) {
            ItemTypeScheme itemTypeScheme = itemTypeSchemeRepository.findByItemType(itemType);
            if (PropertyValidator.isValid(itemTypeScheme)) {
                List<Fields> fields = itemTypeScheme.getFieldsTemplate().getConfiguredFields();
                if (PropertyValidator.isValid(fields)) {
                    // Objective and key result templates hold group fields at top level, so each
                    // group's members are processed and the group itself is reported as the system
                    // field. For example, group G with members f1 (user-defined) and f2 (system)
                    // may put f1 and f2 into "fields", and puts G into "systemFields" once, for
                    // f2.
                    if (itemType.getTitle().equals(EnumKendis.OBJECTIVE.getCode()) || itemType.getTitle().equals(EnumKendis.OBJECTIVE_KEY_RESULT.getCode())) {
                        for (Fields field : fields) {
                            processFieldsForItemType(field.getGroupFields(), customFields, mandatoryMap, systemFields, itemType, field);
                        }
                    } else {
                        // Other templates are processed directly, and each system field reports
                        // itself.
                        processFieldsForItemType(fields, customFields, mandatoryMap, systemFields, itemType, null);
                    }
                    result.put("fields", customFields);
                    result.put("mandatoryMap", mandatoryMap);
                    result.put("systemFields", systemFields);
                    return result;
                }
            }
        }

        return result;
    }

    /**
     * Appends into the caller's lists and map instead of returning a result, so several calls
     * accumulate into one result. A null list adds nothing.
     */
    private void processFieldsForItemType(List<Fields> fieldsToProcess, List<Fields> customFields, Map<String, Object> mandatoryMap, List<Fields> systemFields, ItemType itemType, Fields systemFieldSource) {
        if (fieldsToProcess == null) {
            return;
        }

        for (Fields field : fieldsToProcess) {
            if (field.getRowStatus() == 1) { // Skip archived fields
                continue;
            }

            // Fields without contexts skip only the visibility and mandatory checks. They can
            // still count as system fields below.
            if (PropertyValidator.isValid(field.getModuleContexts())) {
                for (Context context : field.getModuleContexts()) {
                    if (context.getItemTypeId().equals(itemType.getId())) {
                        if (context.getIsVisible()) {
                            customFields.add(field);
                        }
                        if (context.getIsMandatory()) {
                            mandatoryMap.put(field.getId(), context.getIsMandatory());
                        }
                    }
                }
            }

            // Applies to every active field, whether or not it is visible or has a context for
            // this item type.
            if (!field.getIsUserDefined()) {
                // When a group is given, it stands in for each system member, so the same group
                // can be added more than once.
                systemFields.add(systemFieldSource != null ? systemFieldSource : field);
            }
        }
    }

    /* this method will return the default layout from the item Type STring */
    @Override
    public FieldsLayout getDefaultLayoutFromItemType(String itemTypeStr) {
        // Returns null when no item type has this title or the item type has no default layout.
        ItemType itemType = itemTypeRepository.findByTitle(itemTypeStr);
        FieldsLayout layout = null;
        if (PropertyValidator.isValid(itemType)) {
            layout = fieldsLayoutRepository.findByItemTypeAndIsDefaultIsTrue(itemType);
        }
        return layout;
    }

    /* this method will mark the default layout from the layout Id*/
    @Override
    public Map<String, Object> markLayoutAsDefault(String id) {
        // The previous default of the same item type is cleared and the chosen layout is flagged.
        // Both are saved in one call, leaving this layout as the item type's default. An unknown
        // id returns success false and changes nothing.
        Map<String, Object> result = new HashMap<String, Object>();
        FieldsLayout layout = fieldsLayoutRepository.findOne(id);
        List<FieldsLayout> fieldsLayoutsToSave = new ArrayList<FieldsLayout>();
        if (PropertyValidator.isValid(layout)) {
            FieldsLayout oldDefaultLayout = fieldsLayoutRepository.findByItemTypeAndIsDefaultIsTrue(layout.getItemType());
            if (PropertyValidator.isValid(oldDefaultLayout)) {
                oldDefaultLayout.setDefault(false);
                fieldsLayoutsToSave.add(oldDefaultLayout);
            }
            layout.setDefault(true);
            fieldsLayoutsToSave.add(layout);
            fieldsLayoutsToSave = fieldsLayoutRepository.save(fieldsLayoutsToSave);
            result.put("success", true);
        } else {
            result.put("success", false);
        }
        return result;
    }

    @Override
    public List<FieldsLayout> getAllLayoutsByItemType(String itemTypeStr) {
        // Returns all layouts of the item type, including non-default and archived ones.
        ItemType itemType = itemTypeRepository.findByTitle(itemTypeStr);
        return fieldsLayoutRepository.findByItemType(itemType);
    }

    @Override
    public Map<String, List<FieldsLayout>> getLayoutsByItemTypes(List<String> itemTypeStrs) {
        // The result is keyed by item type title. Null or empty input, or titles that match no
        // item type, return an empty map.
        Map<String, List<FieldsLayout>> result = new HashMap<String, List<FieldsLayout>>();

        if (itemTypeStrs == null || itemTypeStrs.isEmpty()) {
            return result;
        }

        List<ItemType> itemTypes = itemTypeRepository.findByTitleIn(itemTypeStrs);

        if (itemTypes == null || itemTypes.isEmpty()) {
            return result;
        }

        // Batch fetch all layouts for all item types
        List<FieldsLayout> allLayouts = fieldsLayoutRepository.findByItemTypeIn(itemTypes);

        // Group layouts by item type
        Map<String, List<FieldsLayout>> layoutsByTypeId = new HashMap<String, List<FieldsLayout>>();

        // Layouts without an item type are dropped, and the rest are grouped by item type id.
        for (FieldsLayout layout : allLayouts) {
            if (layout.getItemType() != null) {
                String typeId = layout.getItemType().getId();
                if (!layoutsByTypeId.containsKey(typeId)) {
                    layoutsByTypeId.put(typeId, new ArrayList<FieldsLayout>());
                }
                layoutsByTypeId.get(typeId).add(layout);
            }
        }

        // Map layouts to item type titles, ensuring all requested types are in result
        for (ItemType itemType : itemTypes) {
            // Worked example: titles X and Y are requested and both exist, but only X has two
            // layouts. The result is {X: [two layouts], Y: []}; a requested title with no item
            // type does not appear.
            List<FieldsLayout> layoutsForType = layoutsByTypeId.get(itemType.getId());
            result.put(itemType.getTitle(), layoutsForType != null ? layoutsForType : new ArrayList<FieldsLayout>());
        }

        return result;
    }

    /*
    this method creates a default layout for each item Type that has none yet
     */
    @Override
    public void createDefaultLayoutForEachItemType() {
        // Loads the four item types in one query and sorts them into variables by title, ignoring
        // case. Any type that is missing is skipped, and an empty result does nothing.
        List<String> itemTypesStr = new ArrayList<>();
        ItemType KCardItemType = null;
        ItemType RiskItemType = null;
        ItemType objectiveItemType = null;
        ItemType objectiveKeyResultItemType = null;
        List<FieldsLayout> fieldsLayoutsToSave = new ArrayList<>();
        itemTypesStr.add(EnumKendis.KENDIS_ONLY_CARD.getCode());
        itemTypesStr.add(EnumKendis.RISK.getCode());
        itemTypesStr.add(EnumKendis.OBJECTIVE.getCode());
        itemTypesStr.add(EnumKendis.OBJECTIVE_KEY_RESULT.getCode());
        List<ItemType> itemTypes = itemTypeRepository.findByTitleIn(itemTypesStr);
        if (PropertyValidator.isValid(itemTypes)) {
            for (ItemType it : itemTypes) {
                if (it.getTitle().equalsIgnoreCase(EnumKendis.KENDIS_ONLY_CARD.getCode())) {
                    KCardItemType = it;
                } else if (it.getTitle().equalsIgnoreCase(EnumKendis.RISK.getCode())) {
                    RiskItemType = it;
                } else if (it.getTitle().equalsIgnoreCase(EnumKendis.OBJECTIVE.getCode())) {
                    objectiveItemType = it;
                } else if (it.getTitle().equalsIgnoreCase(EnumKendis.OBJECTIVE_KEY_RESULT.getCode())) {
                    objectiveKeyResultItemType = it;
                }
            }

            // An item type that already has a default layout is left untouched. Otherwise a
            // default layout with no fields, titled with the type code, is queued.
            if (PropertyValidator.isValid(KCardItemType)) {
                FieldsLayout layout = fieldsLayoutRepository.findByItemTypeAndIsDefaultIsTrue(KCardItemType);
                if (!PropertyValidator.isValid(layout)) {
                    layout = new FieldsLayout();
                    layout.setDefault(true);
                    layout.setItemType(KCardItemType);
                    layout.setTitle(EnumKendis.KENDIS_ONLY_CARD.getCode());
                    layout.setSystemFieldsToExclude(new ArrayList<String>());
                    layout.setFields(new ArrayList<>());
                    fieldsLayoutsToSave.add(layout);
                }
            }
            if (PropertyValidator.isValid(RiskItemType)) {
                FieldsLayout layout = fieldsLayoutRepository.findByItemTypeAndIsDefaultIsTrue(RiskItemType);
                if (!PropertyValidator.isValid(layout)) {
                    layout = new FieldsLayout();
                    layout.setDefault(true);
                    layout.setItemType(RiskItemType);
                    layout.setTitle(EnumKendis.RISK.getCode());
                    layout.setSystemFieldsToExclude(new ArrayList<String>());
                    layout.setFields(new ArrayList<>());
                    fieldsLayoutsToSave.add(layout);
                }
            }
            if (PropertyValidator.isValid(objectiveItemType)) {
                FieldsLayout layout = fieldsLayoutRepository.findByItemTypeAndIsDefaultIsTrue(objectiveItemType);
                if (!PropertyValidator.isValid(layout)) {
                    layout = new FieldsLayout();
                    layout.setDefault(true);
                    layout.setItemType(objectiveItemType);
                    layout.setTitle(EnumKendis.OBJECTIVE.getCode());
                    // Objective layouts exclude the system field "Business Value" from the start;
                    // the key result layout below does the same.
                    List<String> systemFieldsToExclude = new ArrayList<>();
                    systemFieldsToExclude.add("Business Value");
                    layout.setSystemFieldsToExclude(systemFieldsToExclude);
                    layout.setFields(new ArrayList<>());
                    fieldsLayoutsToSave.add(layout);
                }
            }
            if (PropertyValidator.isValid(objectiveKeyResultItemType)) {
                FieldsLayout layout = fieldsLayoutRepository.findByItemTypeAndIsDefaultIsTrue(objectiveKeyResultItemType);
                if (!PropertyValidator.isValid(layout)) {
                    layout = new FieldsLayout();
                    layout.setDefault(true);
                    layout.setItemType(objectiveKeyResultItemType);
                    layout.setTitle(EnumKendis.OBJECTIVE_KEY_RESULT.getCode());
                    List<String> systemFieldsToExclude = new ArrayList<>();
                    systemFieldsToExclude.add("Business Value");
                    layout.setSystemFieldsToExclude(systemFieldsToExclude);
                    layout.setFields(new ArrayList<>());
                    fieldsLayoutsToSave.add(layout);
                }
            }

            // One batch save, made only when something was queued.
            if (PropertyValidator.isValid(fieldsLayoutsToSave)) {
                fieldsLayoutRepository.save(fieldsLayoutsToSave);
            }
        }
    }

    @Override
    public Map<String, Object> archiveLayout(String id, Boolean archive) {
        // Same rowStatus convention as archiveCustomField, applied to layouts; the flag must not
        // be null.
        Map<String, Object> result = new HashMap<String, Object>();
        if (archive) {
            customRepository.setRowStatus(id, 1, FieldsLayout.class);
            result.put("isArchive", true);
        } else {
            customRepository.setRowStatus(id, 0, FieldsLayout.class);
            result.put("isArchive", false);
        }
        return result;
    }

    @Override
    public Map<String, Object> deleteLayout(String id) {
        Map<String, Object> result = new HashMap<String, Object>();
        // A FieldsLayout holding only the id serves both as the lookup value for references and as
        // the delete target.
        FieldsLayout layout = new FieldsLayout();
        layout.setId(id);
        List<WorkSpace> orgViews = workSpaceRepository.findByKendisOnlyLayout(layout);
        List<Session> sessions = sessionRepository.findByKendisOnlyLayout(layout);
        List<RiskRegister> registers = riskRegisterRepository.findByLayout(layout);
        // Deletion happens only when no workspace, session or risk register refers to the layout.
        // Otherwise the referencing records are returned: workspaces under "orgViews", sessions
        // under "programBoards", and registers under "registers".
        if (!PropertyValidator.isValid(orgViews) && !PropertyValidator.isValid(sessions) && !PropertyValidator.isValid(registers)) {
            fieldsLayoutRepository.delete(layout);
            result.put("success", true);
        } else {
            result.put("success", false);
            if (PropertyValidator.isValid(orgViews)) {
                result.put("orgViews", orgViews);
            }
            if (PropertyValidator.isValid(sessions)) {
                result.put("programBoards", sessions);
            }
            if (PropertyValidator.isValid(registers)) {
                result.put("registers", registers);
            }
        }
        return result;
    }

    @Override
    public Map<String, Object> createDefaultLayouts() {
        Map<String, Object> result = new HashMap<String, Object>();
        // Item types must exist before layouts can be created for them, hence this order. Any
        // exception turns into success false and is neither logged nor rethrown; steps finished
        // before it stay saved.
        try {
            scriptToCreateItemTypes();
            createDefaultLayoutForEachItemType();
            result.put("success", true);
        } catch (Exception e) {
            result.put("success", false);
        }
        return result;
    }

    @Override
    public Map<String, Object> addSystemFieldsToTemplates(List<Fields> systemFields, List<String> itemTypeIds) {
        // Validate input parameters
        if (!PropertyValidator.isValid(systemFields)) {
            // A missing or empty field list stops the call before anything is read or written.
            throw new KendisException("INVALID_SYSTEM_FIELDS", "systemFields is a mandatory parameter and cannot be null or empty");
        }

        HashMap<String, Object> result = new HashMap<>();
        List<ItemType> itemTypeList = new ArrayList<>();
        List<FieldTemplate> fieldTemplateList = new ArrayList<>();

        // Create ItemType objects for each itemTypeId
        for (String itemTypeId : itemTypeIds) {
            // ItemType objects carrying only ids are enough as query values for the scheme lookup.
            ItemType itemType = new ItemType();
            itemType.setId(itemTypeId);
            itemTypeList.add(itemType);
        }

        // Get all ItemTypeScheme objects for the specified item types
        List<ItemTypeScheme> itemTypeSchemes = itemTypeSchemeRepository.findByItemTypeIn(itemTypeList);
        // Finding no schemes for the given ids is an error, not a no-op.
        if (!PropertyValidator.isValid(itemTypeSchemes)) {
            throw new KendisException("ItemTypeSchemes data not found");
        }

        for (ItemTypeScheme itemTypeScheme : itemTypeSchemes) {
            // A scheme without a template aborts the whole call before any save, so the in-memory
            // additions made to earlier templates are not persisted.
            if (!PropertyValidator.isValid(itemTypeScheme.getFieldsTemplate())) {
                throw new KendisException("itemTypeScheme.getFieldsTemplate() data not found");
            }

            // Initialize fields list if null
            if (!PropertyValidator.isValid(itemTypeScheme.getFieldsTemplate().getConfiguredFields())) {
                itemTypeScheme.getFieldsTemplate().setConfiguredFields(new ArrayList<Fields>());
            }

            // Add system fields to the template
            // Set isUserDefined to false for system fields to differentiate them from user-defined fields
            for (Fields systemField : systemFields) {
                // The same field objects are appended to every template. isUserDefined false is
                // what processFieldsForItemType uses to report them as system fields.
                systemField.setIsUserDefined(false);
                itemTypeScheme.getFieldsTemplate().getConfiguredFields().add(systemField);
            }

            fieldTemplateList.add(itemTypeScheme.getFieldsTemplate());
        }

        // Save all changes
        fieldsRepository.save(systemFields);
        // Templates are saved after the fields they now list.
        fieldTemplateRepository.save(fieldTemplateList);

        result.put("success", true);
        result.put("fieldsAdded", systemFields.size());
        // Worked example: one field and schemes for two item types give fieldsAdded 1 and
        // templatesUpdated 2. The count is per scheme, so two schemes sharing a template count
        // twice.
        result.put("templatesUpdated", fieldTemplateList.size());

        return result;
    }

    @Override
    public List<Fields> fetchCustomisableSystemFields() {
        // Returns system fields that are flagged customisable.
        return fieldsRepository.findByIsCustomisableAndIsUserDefined(true, false);
    }

    @Override
    public Fields createAndEnableBatchTypeField() {
        // Check if Batch Type field already exists
        Fields existingField = fieldsRepository.findByIdentifier(EnumFieldIdentifier.BATCH_TYPE);
        // Only one field with the BATCH_TYPE identifier may exist; a second call throws before
        // creating anything.
        if (PropertyValidator.isValid(existingField)) {
            throw new KendisException("BATCH_TYPE_ALREADY_EXISTS", "Batch Type field already exists");
        }

        // 1. Create the Fields record with default global types
        Fields batchTypeField = createBatchTypeField();
        // The field is saved first so it has an id when the templates list it.
        batchTypeField = fieldsRepository.save(batchTypeField);

        // 2. Add to Batch and Batch Group ItemType templates
        try {
            // KendisException is unchecked here, since it is thrown without a throws clause, so
            // template failures reach this catch. The just-saved field is deleted before the
            // exception is rethrown.
            addBatchTypeToTemplates(batchTypeField);
        } catch (RuntimeException e) {
            fieldsRepository.delete(batchTypeField);
            throw e;
        }

        return batchTypeField;
    }

    /**
     * Create Batch Type field entity
     */
    private Fields createBatchTypeField() {
        // Built as an optional, customisable system field of the multiselect type, carrying the
        // BATCH_TYPE identifier. Its options and contexts come from the two helpers below.
        Fields batchTypeField = new Fields();
        batchTypeField.setCode(EnumBatchTypeConstants.BATCH_TYPE_FIELD_CODE.getValue());
        batchTypeField.setTitle(EnumBatchTypeConstants.BATCH_TYPE_FIELD_TITLE.getValue());
        batchTypeField.setIdentifier(EnumFieldIdentifier.BATCH_TYPE);
        batchTypeField.setType(EnumFieldTypes.MULTISELECT.getFieldType());
        batchTypeField.setDescription(EnumBatchTypeConstants.BATCH_TYPE_FIELD_DESCRIPTION.getValue());
        batchTypeField.setIsUserDefined(false);
        batchTypeField.setIsCustomisable(true);
        batchTypeField.setIsRequired(false);
        batchTypeField.setAllowedObjects(createDefaultBatchTypeOptions());
        batchTypeField.setModuleContexts(createBatchTypeModuleContexts());

        return batchTypeField;
    }

    /**
     * Create default Batch Type options (global types)
     */
    private List<HashMap<String, String>> createDefaultBatchTypeOptions() {
        List<HashMap<String, String>> allowedObjects = new ArrayList<>();

        // Add global batch types from constants
        for (String typeName : EnumBatchTypeConstants.getDefaultBatchTypes()) {
            HashMap<String, String> typeOption = new HashMap<>();
            // Each option gets a fresh random UUID, so option ids differ every time the field is
            // created.
            typeOption.put("id", UUID.randomUUID().toString());
            typeOption.put("title", typeName);
            allowedObjects.add(typeOption);
        }

        return allowedObjects;
    }

    /**
     * Create module contexts for Batch and Batch Group item types
     */
    private List<Context> createBatchTypeModuleContexts() {
        // A context is added only for item types that exist, each visible and not mandatory. With
        // neither type present, the list is empty.
        List<Context> moduleContexts = new ArrayList<>();

        // Find Batch item type
        ItemType batchItemType = itemTypeRepository.findByTitle(EnumBaseItemTypes.BATCH.getName());
        if (PropertyValidator.isValid(batchItemType)) {
            Context batchContext = new Context();
            batchContext.setItemTypeId(batchItemType.getId());
            batchContext.setIsVisible(true);
            batchContext.setIsMandatory(false);
            moduleContexts.add(batchContext);
        }

        // Find Batch Group item type
        ItemType batchGroupItemType = itemTypeRepository.findByTitle(EnumBaseItemTypes.BATCH_GROUP.getName());
        if (PropertyValidator.isValid(batchGroupItemType)) {
            Context batchGroupContext = new Context();
            batchGroupContext.setItemTypeId(batchGroupItemType.getId());
            batchGroupContext.setIsVisible(true);
            batchGroupContext.setIsMandatory(false);
            moduleContexts.add(batchGroupContext);
        }

        return moduleContexts;
    }

    /**
     * Add Batch Type field to both Batch and Batch Group ItemType templates
     * Throws if the addSystemFieldsToTemplates call does not report success
     */
    private void addBatchTypeToTemplates(Fields batchTypeField) {
        // Collect all target ItemType IDs
        List<String> itemTypeIds = new ArrayList<>();

        // Find Batch item type
        ItemType batchItemType = itemTypeRepository.findByTitle(EnumBaseItemTypes.BATCH.getName());
        // Item types that do not exist are skipped here; at least one must be found.
        if (PropertyValidator.isValid(batchItemType)) {
            itemTypeIds.add(batchItemType.getId());
        }

        // Find Batch Group item type
        ItemType batchGroupItemType = itemTypeRepository.findByTitle(EnumBaseItemTypes.BATCH_GROUP.getName());
        if (PropertyValidator.isValid(batchGroupItemType)) {
            itemTypeIds.add(batchGroupItemType.getId());
        }

        // With neither item type present, this throws before any template changes, and the caller
        // then deletes the field.
        if (itemTypeIds.isEmpty()) {
            throw new KendisException("NO_TARGET_ITEM_TYPES", "No target item types found for batch type field");
        }

        // Create list containing the Batch Type field
        List<Fields> systemFields = new ArrayList<>();
        systemFields.add(batchTypeField);

        // Call the generic addSystemFieldsToTemplates method
        Map<String, Object> addToTemplatesResult = addSystemFieldsToTemplates(systemFields, itemTypeIds);

        // Verify success
        Boolean success = (Boolean) addToTemplatesResult.get("success");
        // addSystemFieldsToTemplates signals its own failures by throwing, and those propagate
        // from the call above. This check handles a returned result whose "success" is absent or
        // false.
        if (success != null && success) {
            return;
        }

        String errorMessage = (String) addToTemplatesResult.get("error");
        throw new KendisException("TEMPLATE_ADDITION_FAILED",
                "Failed to add batch type field to templates: " + (errorMessage != null ? errorMessage : "Unknown error"));
    }

    /**
     * Check if batch type field is enabled in item type templates
     */
    @Override
    public Boolean isBatchTypeFieldEnabled() {
        // Enabled only when the field exists and its id is listed in both templates whose type
        // equals the Batch and Batch Group item type names. A missing field returns false without
        // querying templates.
        Fields field = fieldsRepository.findByIdentifier(EnumFieldIdentifier.BATCH_TYPE);
        if (!PropertyValidator.isValid(field)) {
            return false;
        }

        // Check if field exists in both Batch and Batch Group field templates
        return isFieldInTemplate(EnumBaseItemTypes.BATCH.getName(), field.getId())
                && isFieldInTemplate(EnumBaseItemTypes.BATCH_GROUP.getName(), field.getId());
    }

    /**
     * Helper method to check if a field is present in a template
     */
    private boolean isFieldInTemplate(String templateType, String fieldId) {
        // Looks up one template by type and compares ids at top level only, so a field nested
        // inside a group field is not found. Entries with null ids never match.
        FieldTemplate fieldTemplate = fieldTemplateRepository.findByType(templateType);
        if (PropertyValidator.isValid(fieldTemplate) && PropertyValidator.isValid(fieldTemplate.getConfiguredFields())) {
            return fieldTemplate.getConfiguredFields().stream()
                    .anyMatch(f -> f.getId() != null && f.getId().equals(fieldId));
        }
        return false;
    }

    /**
     * A scheme whose template type equals its item type title, ignoring case, is returned
     * unchanged and not saved. Otherwise the template of that type is looked up, building
     * objective templates once if it is absent, and swapped in when found with an id. The scheme
     * is then saved either way, and callers must use the returned copy. A scheme lacking an item
     * type or template is returned as is.
     */
    private ItemTypeScheme verifyKRFieldTemplate(ItemTypeScheme itemTypeScheme) {
        if (PropertyValidator.isValid(itemTypeScheme.getItemType()) && PropertyValidator.isValid(itemTypeScheme.getFieldsTemplate())) {

            String itemTypeTitle = itemTypeScheme.getItemType().getTitle();
            String fieldTemplateType = itemTypeScheme.getFieldsTemplate().getType();

            if (PropertyValidator.isValid(itemTypeTitle) && PropertyValidator.isValid(fieldTemplateType) && itemTypeTitle.equalsIgnoreCase(fieldTemplateType)) {
                return itemTypeScheme;
            } else {
                FieldTemplate correctFieldTemplate = fieldTemplateRepository.findByType(itemTypeTitle);

                if (!PropertyValidator.isValid(correctFieldTemplate)) {
                    try {
                        objectiveServiceImpl.getObjectiveEditModalTemplate(null);
                        correctFieldTemplate = fieldTemplateRepository.findByType(itemTypeTitle);
                    } catch (Exception e) {
                        // On failure the stack trace is logged and the scheme is still saved
                        // below, keeping its original template.
                        logger.error(StringUtils.getTraceString(e));
                    }
                }

                if (PropertyValidator.isValid(correctFieldTemplate) && PropertyValidator.isValid(correctFieldTemplate.getId())) {
                    itemTypeScheme.setFieldsTemplate(correctFieldTemplate);
                }
                // The save happens even when no matching template was found, so a mismatched
                // scheme is stored unchanged.
                itemTypeScheme = itemTypeSchemeRepository.save(itemTypeScheme);
                return itemTypeScheme;
            }
        }
        return itemTypeScheme;
    }

}
