/*
 * Manages user-defined custom fields, the item-type templates that list them, and the field
 * layouts shown for each item type. When a field is saved, each item type in its module contexts
 * is resolved to an ItemTypeScheme, and the field is added to or removed from that scheme's
 * FieldTemplate. Objective and key-result templates are the exception: there the field goes into
 * the nested "Custom Fields" group that createCustomFieldGroup creates. Seeding methods create the
 * item types, templates and default layouts these lookups depend on, and scriptToCreateItemTypes
 * must run before createDefaultLayoutForEachItemType. Read methods filter fields by row status and
 * by the per-item-type visible and mandatory flags in their contexts.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.enums.EnumBaseItemTypes;
import com.bradevan.safe.enums.EnumKendis;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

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
   * Used for archiving: it sets a numeric row status on an entity of the given class by id, where
   * 1 marks it archived and 0 active.
   */
  @Autowired
  private CustomRepository customRepository;

  /**
   * Called only during seeding, to build the objective edit template.
   */
  @Autowired
  private ObjectiveServiceImpl objectiveServiceImpl;

  @Autowired
  private FieldsLayoutRepository fieldsLayoutRepository;

  @Override
  public List<Fields> fetchAllCustomFields() {
    // Returns only fields flagged user-defined, archived ones included, because no row-status
    // filter is applied here.
    return fieldsRepository.findByIsUserDefined(true);
  }

  @Override
  public List<Map<String, Object>> getItemTypeList() {
    List<Map<String, Object>> modulesList = new ArrayList<>();
    List<String> whereInClause = new ArrayList<>();
    // Only the card and risk item types are offered, so any other item type never appears in this
    // list.
    whereInClause.add(EnumKendis.KENDIS_ONLY_CARD.getCode());
    whereInClause.add(EnumKendis.RISK.getCode());
    List<ItemType> itemTypes = itemTypeRepository.findByTitleIn(whereInClause);
    for (ItemType itemType : itemTypes) {
      // Each module entry starts with link, visibility and mandatory all set to false, and carries
      // only the item type's id and title.
      HashMap module = new HashMap<>();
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

    HashMap<String, Object> result = new HashMap<>();
    List<ItemType> itemTypeList = new ArrayList<>();
    List<FieldTemplate> fieldTemplateList = new ArrayList<>();
    List<ItemTypeScheme> itemTypeSchemesToRemoveField = new ArrayList<>();
    List<ItemTypeScheme> itemTypeSchemesToAddField = new ArrayList<>();
    // A valid id means an existing field is being edited; otherwise the field is created and then
    // attached to the templates of every module in its contexts.
    if (PropertyValidator.isValid(field.getId())) {
      //update
      /* Update field */
      HashMap<String, Object> oldItemTypeMapById = new HashMap<>();
      HashMap<String, Object> newItemTypeMapById = new HashMap<>();
      // Only title, description, options, max value, allowed objects and, further down, module
      // contexts are copied from the request; every other stored property of the field is kept.
      Fields oldField = fieldsRepository.findOne(field.getId());
      oldField.setTitle(field.getTitle());
      oldField.setDescription(field.getDescription());
      oldField.setOptions(field.getOptions());
      oldField.setMaxValue(field.getMaxValue());
      oldField.setAllowedObjects(field.getAllowedObjects());

      /* Get old attacted modules */
      for (Context cont : oldField.getModuleContexts()) {
        // Old contexts are keyed by item type id, so if two contexts share an item type, only the
        // later one remains in the map.
        oldItemTypeMapById.put(cont.getItemTypeId(), cont);
      }

      /* Get new attacted modules */
      for (Context cont : field.getModuleContexts()) {
        /* If not exists old map then Add to new item type list */
        if (!PropertyValidator.isValid(oldItemTypeMapById.get(cont.getItemTypeId()))) {
          // itemTypeList collects only the item types whose membership changed. Example: old
          // contexts {A, B} and new contexts {B, C} give C here and A in the loop below, while B
          // is never looked up because its templates already hold the field.
          ItemType itemType = new ItemType();
          itemType.setId(cont.getItemTypeId());
          itemTypeList.add(itemType);
        }
        /* Add into new list */
        newItemTypeMapById.put(cont.getItemTypeId(), cont);
      }

      /* Get from old item types list */
      for (Context cont : oldField.getModuleContexts()) {
        /* If not exists in new map then add to item type list so the field gets removed from it */
        if (!PropertyValidator.isValid(newItemTypeMapById.get(cont.getItemTypeId()))) {
          // Item types dropped from the contexts are queued as well, so their schemes are fetched
          // and the field can be taken out of their templates.
          ItemType itemType = new ItemType();
          itemType.setId(cont.getItemTypeId());
          itemTypeList.add(itemType);
        }
      }

      /* Set contexts */
      oldField.setModuleContexts(field.getModuleContexts());
      /* Save field */
      oldField = fieldsRepository.save(oldField);

      /* get ItemTypeSchemes */
      List<ItemTypeScheme> itemTypeSchemes = itemTypeSchemeRepository.findByItemTypeIn(itemTypeList);
      /* get Field template */
      if (PropertyValidator.isValid(itemTypeSchemes)) {
        /* Add or remove the field in the linked field templates */
        for (ItemTypeScheme itemTypeScheme : itemTypeSchemes) {
          /* If exists in new list */
          if (PropertyValidator.isValid(newItemTypeMapById.get(itemTypeScheme.getItemType().getId()))) {
            // A scheme without a template is skipped for adding, but its null template is still
            // appended to the save list below.
            if (PropertyValidator.isValid(itemTypeScheme.getFieldsTemplate())) {
              itemTypeSchemesToAddField.add(itemTypeScheme);
              // An absent configured-fields list is replaced with an empty one so that the add
              // below has a list to work on.
              if (!PropertyValidator.isValid(itemTypeScheme.getFieldsTemplate().getConfiguredFields())) {
                itemTypeScheme.getFieldsTemplate().setConfiguredFields(new ArrayList<>());
              }
              /* Check if Objective Module field */
              if (itemTypeScheme.getFieldsTemplate().getType().equalsIgnoreCase(EnumKendis.OBJECTIVE.getCode()) ||
                  itemTypeScheme.getFieldsTemplate().getType().equalsIgnoreCase(EnumKendis.OBJECTIVE_KEY_RESULT.getCode())) {
                // For objective and key-result templates, the field goes inside the group field
                // titled "Custom Fields" (matched case-insensitively and with isGroup set), not at
                // the top level of the template.
                for (Fields groupField : itemTypeScheme.getFieldsTemplate().getConfiguredFields()) {
                  if (groupField.getTitle().equalsIgnoreCase("Custom Fields") && groupField.getIsGroup()) {
                    groupField.getGroupFields().add(field);
                    // The group field is saved on its own, because its group list belongs to that
                    // field rather than to the template.
                    fieldsRepository.save(groupField);
                    // Only the first matching group receives the field. If no such group exists,
                    // the field is not added anywhere for this template.
                    break;
                  }
                }
              } else {
                // The incoming request object is added here, not the reloaded and saved oldField.
                itemTypeScheme.getFieldsTemplate().getConfiguredFields().add(field);
              }
            }
          } else {
            /* Remove from old list */
            if (PropertyValidator.isValid(oldItemTypeMapById.get(itemTypeScheme.getItemType().getId()))) {
              /* remove fields from template */
              if (PropertyValidator.isValid(itemTypeScheme.getFieldsTemplate()) &&
                  PropertyValidator.isValid(itemTypeScheme.getFieldsTemplate().getConfiguredFields())) {
                // The removal branch runs only for item types that were in the old contexts and
                // have a template with configured fields.
                itemTypeSchemesToRemoveField.add(itemTypeScheme);
                /* Check if Objective Module field */
                if (itemTypeScheme.getFieldsTemplate().getType().equalsIgnoreCase(EnumKendis.OBJECTIVE.getCode()) ||
                    itemTypeScheme.getFieldsTemplate().getType().equalsIgnoreCase(EnumKendis.OBJECTIVE_KEY_RESULT.getCode())) {
                  for (Fields groupField : itemTypeScheme.getFieldsTemplate().getConfiguredFields()) {
                    if (groupField.getTitle().equalsIgnoreCase("Custom Fields") && groupField.getIsGroup()) {
                      // Removal goes through List.remove with the incoming field object, so
                      // whether anything is removed depends on how Fields defines equality.
                      groupField.getGroupFields().remove(field);
                      fieldsRepository.save(groupField);
                      break;
                    }
                  }
                } else {
                  itemTypeScheme.getFieldsTemplate().getConfiguredFields().remove(field);
                }

              }
            }

          }
          // Every fetched scheme's template is queued, including those that were not changed, and
          // all of them are persisted in one batch save.
          fieldTemplateList.add(itemTypeScheme.getFieldsTemplate());
        }
        fieldTemplateRepository.save(fieldTemplateList);
      }
      /* Add old field into result */
      result.put("field", oldField);

    } else {
      //new
      field.setIsUserDefined(true);
      // New fields are always marked user-defined and not required, whatever the request says.
      field.setIsRequired(false);
      // The field is saved before it is attached so that the templates and groups reference a
      // persisted field.
      field = fieldsRepository.save(field);

      /* Attach the field to the templates of its modules */
      if (PropertyValidator.isValid(field.getModuleContexts())) {

        // Every context of a new field counts as an addition, so the schemes of all of its item
        // types are fetched.
        for (Context cont : field.getModuleContexts()) {
          ItemType itemType = new ItemType();
          itemType.setId(cont.getItemTypeId());
          itemTypeList.add(itemType);

        }

        /* get ItemTypeSchemes */
        List<ItemTypeScheme> itemTypeSchemes = itemTypeSchemeRepository.findByItemTypeIn(itemTypeList);
        /* get Field template */
        if (PropertyValidator.isValid(itemTypeSchemes)) {
          /* Add the field to the linked field templates */
          for (ItemTypeScheme itemTypeScheme : itemTypeSchemes) {
            /* Update fields */
            if (PropertyValidator.isValid(itemTypeScheme.getFieldsTemplate())) {

              // As in the update branch, a missing configured-fields list is initialised so the
              // add cannot fail on it.
              if (!PropertyValidator.isValid(itemTypeScheme.getFieldsTemplate().getConfiguredFields())) {
                itemTypeScheme.getFieldsTemplate().setConfiguredFields(new ArrayList<>());
              }
              /* Check if Objective Module field */
              if (itemTypeScheme.getFieldsTemplate().getType().equalsIgnoreCase(EnumKendis.OBJECTIVE.getCode()) ||
                  itemTypeScheme.getFieldsTemplate().getType().equalsIgnoreCase(EnumKendis.OBJECTIVE_KEY_RESULT.getCode())) {
                // Objective-type templates take the new field inside their "Custom Fields" group,
                // and the group is saved directly.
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
            // Each scheme's template is queued whether or not it was changed, and all of them are
            // saved together below.
            fieldTemplateList.add(itemTypeScheme.getFieldsTemplate());

          }

          fieldTemplateRepository.save(fieldTemplateList);

        }

      }
      /* Add new field into result */
      result.put("field", field);
    }
    // The map holds the saved field under "field": the reloaded field for an update, the newly
    // saved one for a create.
    return result;
  }

  @Override
  public Map<String, Object> archiveCustomField(String customFieldId, Boolean archive) {
    Map<String, Object> result = new HashMap<>();
    // Archiving sets row status 1 and restoring sets 0, and the returned map echoes the flag. A
    // null archive flag throws NullPointerException when it is unboxed.
    if (archive) {
      customRepository.setRowStatus(customFieldId, 1,
          Fields.class);
      result.put("isArchive", true);
    } else {
      customRepository.setRowStatus(customFieldId, 0,
          Fields.class);
      result.put("isArchive", false);
    }
    return result;
  }

  @Override
  public void scriptToCreateItemTypes() {
    // Each seeding block runs only when no item type with that title exists, so calling the method
    // again does not create duplicates.
    ItemType itemType = itemTypeRepository.findByTitle(EnumKendis.KENDIS_ONLY_CARD.getCode());
    if (!PropertyValidator.isValid(itemType)) {
      itemType = new ItemType();
      itemType.setTitle(EnumKendis.KENDIS_ONLY_CARD.getCode());
      // For each item type, the item type, an empty template of the same type name and a scheme
      // linking the two are saved in that order, because the scheme needs both persisted
      // references.
      itemType = itemTypeRepository.save(itemType);
      FieldTemplate fieldTemplate = new FieldTemplate();
      fieldTemplate.setType(EnumKendis.KENDIS_ONLY_CARD.getCode());
      fieldTemplate.setConfiguredFields(new ArrayList<Fields>());
      fieldTemplate = fieldTemplateRepository.save(fieldTemplate);
      ItemTypeScheme itemTypeScheme = new ItemTypeScheme();
      itemTypeScheme.setItemType(itemType);
      itemTypeScheme.setFieldsTemplate(fieldTemplate);
      itemTypeSchemeRepository.save(itemTypeScheme);
    }

    itemType = itemTypeRepository.findByTitle(EnumKendis.RISK.getCode());
    if (!PropertyValidator.isValid(itemType)) {
      itemType = new ItemType();
      itemType.setTitle(EnumKendis.RISK.getCode());
      itemType = itemTypeRepository.save(itemType);
      FieldTemplate fieldTemplate = new FieldTemplate();
      fieldTemplate.setType(EnumKendis.RISK.getCode());
      fieldTemplate.setConfiguredFields(new ArrayList<Fields>());
      fieldTemplate = fieldTemplateRepository.save(fieldTemplate);
      ItemTypeScheme itemTypeScheme = new ItemTypeScheme();
      itemTypeScheme.setItemType(itemType);
      itemTypeScheme.setFieldsTemplate(fieldTemplate);
      itemTypeSchemeRepository.save(itemTypeScheme);
    }

    // Batch titles come from EnumBaseItemTypes names, whereas card, risk and impediment titles
    // come from EnumKendis codes.
    itemType = itemTypeRepository.findByTitle(EnumBaseItemTypes.BATCH.getName());
    if (!PropertyValidator.isValid(itemType)) {
      itemType = new ItemType();
      itemType.setTitle(EnumBaseItemTypes.BATCH.getName());
      itemType = itemTypeRepository.save(itemType);
      FieldTemplate fieldTemplate = new FieldTemplate();
      fieldTemplate.setType(EnumBaseItemTypes.BATCH.getName());
      fieldTemplate.setConfiguredFields(new ArrayList<Fields>());
      fieldTemplate = fieldTemplateRepository.save(fieldTemplate);
      ItemTypeScheme itemTypeScheme = new ItemTypeScheme();
      itemTypeScheme.setItemType(itemType);
      itemTypeScheme.setFieldsTemplate(fieldTemplate);
      itemTypeSchemeRepository.save(itemTypeScheme);
    }

    itemType = itemTypeRepository.findByTitle(EnumKendis.IMPEDIMENT.getCode());
    if (!PropertyValidator.isValid(itemType)) {
      // Impediment creation is delegated because its template comes with predefined fields instead
      // of an empty list.
      createImpedimentItemType();
    }

    itemType = itemTypeRepository.findByTitle(EnumBaseItemTypes.BATCH_GROUP.getName());
    if (!PropertyValidator.isValid(itemType)) {
      // The batch group item type is saved with nested set to false and gets no template or
      // scheme.
      itemType = new ItemType();
      itemType.setTitle(EnumBaseItemTypes.BATCH_GROUP.getName());
      itemType.setNested(false);
      itemType = itemTypeRepository.save(itemType);
    }

    try {
      // Builds the objective edit template through the objective service. Any exception from it is
      // printed and swallowed, so the seeding above stays in place and callers never see that
      // failure.
      this.objectiveServiceImpl.getObjectiveEditModalTemplate(null);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Adds a "Custom Fields" group field to the objective and key-result templates when they exist
   * and do not already have one. saveCustomField depends on that group to place fields for these
   * types.
   */
  public void createCustomFieldGroup() {
    FieldTemplate fieldTemplate = fieldTemplateRepository.findByType(EnumKendis.OBJECTIVE.getCode());
    if (PropertyValidator.isValid(fieldTemplate)) {
      Boolean exists = false;
      // The existing group is recognised by a case-insensitive title match plus the isGroup flag,
      // the same test saveCustomField uses.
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
        // The group is saved first so that the template references a persisted field with an empty
        // group list.
        field = fieldsRepository.save(field);
        fieldTemplate.getConfiguredFields().add(field);
        fieldTemplateRepository.save(fieldTemplate);
      }
    }

    // The same check-and-create step is repeated for the key-result template, which is handled
    // independently of the objective template.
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

  /**
   * An existing impediment template is reused; otherwise one is built with six predefined fields.
   * A new item type and scheme are always created, so callers must check first that no impediment
   * item type exists, as scriptToCreateItemTypes does.
   */
  void createImpedimentItemType() {
    FieldTemplate template = fieldTemplateRepository.findByType(EnumKendis.IMPEDIMENT.getCode());
    if (!PropertyValidator.isValid(template)) {


      template = new FieldTemplate();
      List<Fields> fields = new ArrayList<>();
      fields.add(new Fields("1", "Title", "simpleEditor", null, false, true, false, false, null, null, null));
      fields.add(new Fields("2", "Description", "textarea", null, false, false, false, false, null, null, null));
      fields.add(new Fields("3", "Status", "status", new ArrayList(), false, false, false, false, null, null, null));
      fields.add(new Fields("4", "Severity", "severity", new ArrayList(), false, false, false, false, null, null, null));
      fields.add(new Fields("5", "Responsible", "userpicker", null, false, false, false, false, null, null, null));
      fields.add(new Fields("6", "Resolution Date", "datepicker", null, false, false, false, false, null, null, null));

      // The predefined fields are saved as a batch, and the returned list is the one the template
      // keeps.
      fields = fieldsRepository.save(fields);

      template.setConfiguredFields(fields);
      template.setType(EnumKendis.IMPEDIMENT.getCode());
      template = fieldTemplateRepository.save(template);
    }

    ItemType itemType = new ItemType();
    itemType.setTitle(EnumKendis.IMPEDIMENT.getCode());
    // The scheme links the new item type to the template, whether that template was reused or just
    // created.
    itemType = itemTypeRepository.save(itemType);
    ItemTypeScheme itemTypeScheme = new ItemTypeScheme();
    itemTypeScheme.setItemType(itemType);
    itemTypeScheme.setFieldsTemplate(template);
    itemTypeSchemeRepository.save(itemTypeScheme);
  }

  /**
   * Resolves the item type by title, then its default layout, and collects the layout's active
   * fields that have a context for this item type. The result is empty when there is no default
   * layout or it has no fields.
   */
  @Override
  public Map<String, Object> getKendisCustomFieldsFromDefaultLayout(String itemTypeStr) {
    Map<String, Object> result = new HashMap<>();
    List<Fields> customFields = new ArrayList<>();
    HashMap<String, Object> mandatoryMap = new HashMap<>();
    ItemType itemType = itemTypeRepository.findByTitle(itemTypeStr);
    FieldsLayout fieldsLayout = fieldsLayoutRepository.findByItemTypeAndIsDefaultIsTrue(itemType);

    if (PropertyValidator.isValid(fieldsLayout) && PropertyValidator.isValid(fieldsLayout.getFields())) {

      for (FieldEntity fieldEntity : fieldsLayout.getFields()) {
        Fields field = fieldEntity.getField();
        // Only row status 0 is treated as active, so archived fields (status 1) and any other
        // status are left out.
        if (field.getRowStatus() == 0) {
          {
            for (Context context : field.getModuleContexts()) {
              // A field counts only through the context whose item type id matches. Visible and
              // mandatory are separate flags, so a mandatory field can be left out of "fields" and
              // still appear in mandatoryMap.
              if (context.getItemTypeId().equals(itemType.getId())) {
                if (context.getIsVisible())
                  customFields.add(field);
                // mandatoryMap is keyed by field id and always holds true, because only mandatory
                // contexts are recorded.
                if (context.getIsMandatory())
                  mandatoryMap.put(field.getId(), context.getIsMandatory());
              }
            }
          }
        }
      }
      // Both keys are set only when the layout has fields; otherwise the caller gets an empty map.
      result.put("fields", customFields);
      result.put("mandatoryMap", mandatoryMap);

    }

    return result;
  }

  @Override
  public Map<String, Object> getKendisCustomFieldsFromLayout(String itemTypeStr, FieldsLayout fieldsLayout) {
    Map<String, Object> result = new HashMap<>();
    List<Fields> customFields = new ArrayList<>();
    HashMap<String, Object> mandatoryMap = new HashMap<>();
    ItemType itemType = itemTypeRepository.findByTitle(itemTypeStr);

    if (PropertyValidator.isValid(fieldsLayout)) {
      if (!PropertyValidator.isValid(fieldsLayout.getFields())) {
        // A layout that arrives without its fields is reloaded by id, so a caller may pass an
        // object holding just the id.
        fieldsLayout = fieldsLayoutRepository.findOne(fieldsLayout.getId());
      }
      if (PropertyValidator.isValid(fieldsLayout.getFields())) {

        for (FieldEntity fieldEntity : fieldsLayout.getFields()) {
          Fields field = fieldEntity.getField();
          if (field.getRowStatus() == 0) {
            {
              for (Context context : field.getModuleContexts()) {
                if (context.getItemTypeId().equals(itemType.getId())) {
                  if (context.getIsVisible())
                    customFields.add(field);
                  if (context.getIsMandatory())
                    mandatoryMap.put(field.getId(), context.getIsMandatory());
                }
              }
            }
          }
        }
        result.put("fields", customFields);
        result.put("mandatoryMap", mandatoryMap);

      }
    }

    return result;
  }

  @Override
  public Map<String, Object> saveFieldsLayout(FieldsLayout fieldsLayout) {
    Map<String, Object> result = new HashMap<>();
    // A layout without a valid id is saved as new. Otherwise only title, fields and excluded
    // system fields are copied onto the stored layout, and its default flag and item type are
    // kept.
    if (!PropertyValidator.isValid(fieldsLayout.getId())) {
      fieldsLayout = fieldsLayoutRepository.save(fieldsLayout);
    } else {
      FieldsLayout oldFieldLayout = fieldsLayoutRepository.findOne(fieldsLayout.getId());
      // If no stored layout has that id, nothing is saved and the incoming layout is returned
      // unchanged.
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
    // Returns every layout, archived ones included, because there is no row-status filter.
    return this.fieldsLayoutRepository.findAll();
  }

  private void setFieldsInLayout(Fields field, List<ItemTypeScheme> itemTypeSchemes, String action) {
    ArrayList<ItemType> itemTypeList = new ArrayList<>();
    for (ItemTypeScheme itemTypeScheme : itemTypeSchemes) {
      itemTypeList.add(itemTypeScheme.getItemType());
    }
    List<FieldsLayout> fieldsLayouts = fieldsLayoutRepository.findByItemTypeInAndIsDefaultIsTrue(itemTypeList);
    HashMap<String, Object> existingLayoutIdsMap = new HashMap<>();
    if (PropertyValidator.isValid(fieldsLayouts)) {
      for (FieldsLayout fieldsLayout : fieldsLayouts) {
        if (action == "Add") {
          FieldEntity fieldEntity = new FieldEntity();
          fieldEntity.setField(field);
          fieldEntity.setContainer("left-container");
          fieldsLayout.getFields().add(fieldEntity);
        } else {
          fieldsLayout.getFields().removeIf(fieldEntity -> fieldEntity.getField().getId().equals(field.getId()));
        }
        existingLayoutIdsMap.put(fieldsLayout.getItemType().getId(), true);
      }
    }

    for (ItemType itemType : itemTypeList) {
      if (!existingLayoutIdsMap.containsKey(itemType.getId()) && action == "Add") {
        FieldsLayout fieldLayout = new FieldsLayout();
        fieldLayout.setDefault(true);
        fieldLayout.setItemType(itemType);
        fieldLayout.setTitle(itemType.getTitle());
        fieldLayout.setSystemFieldsToExclude(new ArrayList<>());
        List<FieldEntity> fieldEntities = new ArrayList<>();
        FieldEntity fieldEntity = new FieldEntity();
        fieldEntity.setField(field);
        fieldEntity.setContainer("left-container");
        fieldEntities.add(fieldEntity);
        fieldLayout.setFields(fieldEntities);
        fieldsLayouts.add(fieldLayout);
      }
    }
    if (PropertyValidator.isValid(fieldsLayouts))
      fieldsLayoutRepository.save(fieldsLayouts);
  }

  @Override
  public Map<String, Object> getKendisCustomFields(String itemTypeStr) {
    Map<String, Object> result = new HashMap<>();
    List<Fields> customFields = new ArrayList<>();
    List<Fields> systemFields = new ArrayList<>();
    HashMap<String, Object> mandatoryMap = new HashMap<>();
    ItemType itemType = itemTypeRepository.findByTitle(itemTypeStr);
    if (PropertyValidator.isValid(itemType)) {
      ItemTypeScheme itemTypeScheme = itemTypeSchemeRepository.findByItemType(itemType);
      if (PropertyValidator.isValid(itemTypeScheme)) {
        List<Fields> fields = itemTypeScheme.getFieldsTemplate().getConfiguredFields();
        if (PropertyValidator.isValid(fields)) {
          for (Fields field : fields) {
            // Archived fields (row status 1) are skipped; any other status is processed.
            if (field.getRowStatus() == 1) {
              continue;
            } else {
              if (PropertyValidator.isValid(field.getModuleContexts())) {
                for (Context context : field.getModuleContexts()) {
                  // Visibility and mandatory flags come only from the context whose item type id
                  // matches this item type.
                  if (context.getItemTypeId().equals(itemType.getId())) {
                    if (context.getIsVisible())
                      customFields.add(field);
                    if (context.getIsMandatory())
                      mandatoryMap.put(field.getId(), context.getIsMandatory());
                  }
                }
              }
              // System fields are collected from every non-archived field that is not
              // user-defined, whether or not it has a matching context.
              if (!field.getIsUserDefined()) {
                systemFields.add(field);
              }
            }
          }
          result.put("fields", customFields);
          result.put("mandatoryMap", mandatoryMap);
          result.put("systemFields", systemFields);
        }
      }
    }
    return result;
  }

  @Override
  public FieldsLayout getDefaultLayoutFromItemType(String itemTypeStr) {
    ItemType itemType = itemTypeRepository.findByTitle(itemTypeStr);
    FieldsLayout layout = null;
    if (PropertyValidator.isValid(itemType)) {
      // Returns null when no item type has that title or it has no default layout.
      layout = fieldsLayoutRepository.findByItemTypeAndIsDefaultIsTrue(itemType);
    }
    return layout;
  }

  @Override
  public Map<String, Object> markLayoutAsDefault(String id) {
    Map<String, Object> result = new HashMap<>();
    FieldsLayout layout = fieldsLayoutRepository.findOne(id);
    List<FieldsLayout> fieldsLayoutsToSave = new ArrayList<>();
    if (PropertyValidator.isValid(layout)) {
      // The current default is looked up before the flag changes, so at most one layout per item
      // type is left marked as default by this method.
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
      // An unknown id leaves every layout unchanged and reports success as false.
      result.put("success", false);
    }
    return result;
  }

  @Override
  public List<FieldsLayout> getAllLayoutsByItemType(String itemTypeStr) {
    ItemType itemType = itemTypeRepository.findByTitle(itemTypeStr);
    // Returns every layout for the item type, both the default and the others.
    return fieldsLayoutRepository.findByItemType(itemType);
  }

  @Override
  public void createDefaultLayoutForEachItemType() {
    List<String> itemTypesStr = new ArrayList<>();
    ItemType kendisCardItemType = null;
    ItemType RiskItemType = null;
    List<FieldsLayout> fieldsLayoutsToSave = new ArrayList<>();
    itemTypesStr.add(EnumKendis.KENDIS_ONLY_CARD.getCode());
    itemTypesStr.add(EnumKendis.RISK.getCode());
    // Default layouts are created only for the card and risk item types, so the item types seeded
    // by scriptToCreateItemTypes must exist beforehand.
    List<ItemType> itemTypes = itemTypeRepository.findByTitleIn(itemTypesStr);
    if (PropertyValidator.isValid(itemTypes)) {
      /* Get kendis item types */
      for (ItemType it : itemTypes) {
        // The titles are matched case-insensitively to tell the two fetched item types apart.
        if (it.getTitle().equalsIgnoreCase(EnumKendis.KENDIS_ONLY_CARD.getCode())) {
          kendisCardItemType = it;
        } else if (it.getTitle().equalsIgnoreCase(EnumKendis.RISK.getCode())) {
          RiskItemType = it;
        }
      }

      /* Check if first layout exists for Kendis Card */
      if (PropertyValidator.isValid(kendisCardItemType)) {
        // A new layout is created only when the item type has no default layout, which lets this
        // method run more than once without duplicates.
        FieldsLayout layout = fieldsLayoutRepository.findByItemTypeAndIsDefaultIsTrue(kendisCardItemType);
        if (!PropertyValidator.isValid(layout)) {

          // The seeded layout is marked default, titled after the item type code, and starts with
          // empty field and exclusion lists.
          layout = new FieldsLayout();
          layout.setDefault(true);
          layout.setItemType(kendisCardItemType);
          layout.setTitle(EnumKendis.KENDIS_ONLY_CARD.getCode());
          layout.setSystemFieldsToExclude(new ArrayList<>());
          layout.setFields(new ArrayList<>());
          fieldsLayoutsToSave.add(layout);
        }
      }
      /* Check if first layout exists for risk */
      if (PropertyValidator.isValid(RiskItemType)) {
        FieldsLayout layout = fieldsLayoutRepository.findByItemTypeAndIsDefaultIsTrue(RiskItemType);
        if (!PropertyValidator.isValid(layout)) {

          layout = new FieldsLayout();
          layout.setDefault(true);
          layout.setItemType(RiskItemType);
          layout.setTitle(EnumKendis.RISK.getCode());
          layout.setSystemFieldsToExclude(new ArrayList<>());
          layout.setFields(new ArrayList<>());
          fieldsLayoutsToSave.add(layout);
        }
      }

      /* Save fields layouts */
      if (PropertyValidator.isValid(fieldsLayoutsToSave))
        fieldsLayoutRepository.save(fieldsLayoutsToSave);
    }

  }

  @Override
  public Map<String, Object> archiveLayout(String id, Boolean archive) {
    Map<String, Object> result = new HashMap<>();
    if (archive) {
      customRepository.setRowStatus(id, 1,
          FieldsLayout.class);
      result.put("isArchive", true);
    } else {
      customRepository.setRowStatus(id, 0,
          FieldsLayout.class);
      result.put("isArchive", false);
    }
    return result;
  }

  @Override
  public Map<String, Object> deleteLayout(String id) {
    Map<String, Object> result = new HashMap<>();
    // A layout holding only the id is enough for the reference queries and for the delete.
    FieldsLayout layout = new FieldsLayout();
    layout.setId(id);
    List<WorkSpace> orgViews = workSpaceRepository.findByKendisOnlyLayout(layout);
    List<Session> sessions = sessionRepository.findByKendisOnlyLayout(layout);
    List<RiskRegister> registers = riskRegisterRepository.findByLayout(layout);
    // The layout is deleted only when no workspace, session or risk register references it.
    if (!PropertyValidator.isValid(orgViews) && !PropertyValidator.isValid(sessions) && !PropertyValidator.isValid(registers)) {
      fieldsLayoutRepository.delete(layout);
      result.put("success", true);
    } else {
      // When the layout is still in use, success is false and each non-empty set of referencing
      // entities is returned so the caller can show where it is used. Sessions are returned under
      // "programBoards".
      result.put("success", false);
      if (PropertyValidator.isValid(orgViews))
        result.put("orgViews", orgViews);

      if (PropertyValidator.isValid(sessions))
        result.put("programBoards", sessions);

      if (PropertyValidator.isValid(registers))
        result.put("registers", registers);
    }

    return result;
  }

  @Override
  public Map<String, Object> createDefaultLayouts() {
    Map<String, Object> result = new HashMap<>();
    try {
      // The item types have to exist before their default layouts can be created, which is why the
      // two calls run in this order.
      this.scriptToCreateItemTypes();
      this.createDefaultLayoutForEachItemType();
      result.put("success", true);

    } catch (Exception e) {
      // Any exception from either seeding step is caught and reported only as success false. A
      // failure inside the objective template call is already swallowed by
      // scriptToCreateItemTypes.
      result.put("success", false);
    }
    return result;
  }
}
