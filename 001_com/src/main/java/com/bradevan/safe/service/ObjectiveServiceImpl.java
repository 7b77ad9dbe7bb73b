/*
 * Builds, on demand, the setup data a client needs to create objectives, objective groups and key
 * results (OKRs), and returns it as a nested map. One method does all the work in a fixed order.
 * It finds or creates the three item types, finds each type's workflow (adding a default when none
 * exists) and loads that workflow's statuses. It then finds, creates or migrates the three field
 * templates and links each item type to its workflow and template through an item type scheme.
 * Last, it reads or creates the per-session menu configuration. Every missing record is saved as
 * it is built, so a first call seeds the data and later calls mostly read it back.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.FieldTemplate;
import com.bradevan.safe.persistence.entity.Fields;
import com.bradevan.safe.persistence.entity.ItemType;
import com.bradevan.safe.persistence.entity.ItemTypeScheme;
import com.bradevan.safe.persistence.entity.ModuleConfiguration;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.persistence.repository.FieldTemplateRepository;
import com.bradevan.safe.persistence.repository.FieldsRepository;
import com.bradevan.safe.persistence.repository.ItemTypeRepository;
import com.bradevan.safe.persistence.repository.ItemTypeSchemeRepository;
import com.bradevan.safe.persistence.repository.ModuleConfigurationRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.WorkFlowRepository;
import com.bradevan.safe.utils.PropertyValidator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service whose only state is the injected repositories, so one instance can serve every
 * request; all persistence goes through these repositories.
 */
@Service
public class ObjectiveServiceImpl implements ObjectiveService {

    @Autowired
    private ItemTypeRepository itemTypeRepository;

    /**
     * Used only to load the session whose presence decides the key-result option pruning and the
     * default menu flags further down.
     */
    @Autowired
    private SessionRepository sessionRepository;

    @Autowired
    private FieldTemplateRepository fieldTemplateRepository;

    /**
     * Saves lists of Fields in batches; child lists are saved before the parent fields that hold
     * them.
     */
    @Autowired
    private FieldsRepository fieldsRepository;

    @Autowired
    private ItemTypeSchemeRepository itemTypeSchemeRepository;

    @Autowired
    private WorkFlowRepository workFlowRepository;

    @Autowired
    private StatusRepository statusRepository;

    /**
     * Holds the per-session menu configuration; a row is created with defaults the first time a
     * session id has none.
     */
    @Autowired
    private ModuleConfigurationRepository moduleConfigurationRepository;

    /**
     * Method to get All required templates for creating New Objective From
     * frontEnd.
     * @param sessionId to get Particular Session Detail.
     * @return All Objective Requirements.
     * @throws Exception If problem occur anywhere in System.
     */
    @Override
    public HashMap<String, Object> getObjectiveEditModalTemplate(String sessionId) throws Exception {
        // The three type codes here are used to fetch both the item types and, below, the field
        // templates.
        List<String> whereInClause=new ArrayList<>();
        whereInClause.add(EnumKendis.GROUP_OBJECTIVE.getCode());
        whereInClause.add(EnumKendis.OBJECTIVE.getCode());
        whereInClause.add(EnumKendis.OBJECTIVE_KEY_RESULT.getCode());
        List<ItemType> itemTypes = itemTypeRepository.findByTitleIn(whereInClause);

        // The session may be absent; it is only tested for validity later, never dereferenced.
        Session session = sessionRepository.findById(sessionId);
        //former is Objective
        ItemType objectiveItemType = new ItemType();
        // Unsaved placeholders with no id: each is either replaced by a matching loaded item type
        // or filled in and saved below, so none is null afterwards.
        ItemType objectiveGroupItemType = new ItemType();

        ItemType okrItemType = new ItemType();

        /**
         * To fetch the Objective item type from ItemType schema.
         */
        if (itemTypes.size() > 0) {
            // If two loaded rows share a title, the later one in the list wins.
            for (ItemType it : itemTypes) {
                if (it.getTitle().equals(EnumKendis.OBJECTIVE.getCode())) {
                    objectiveItemType = it;
                } else if (it.getTitle().equals(EnumKendis.GROUP_OBJECTIVE.getCode())) {
                    objectiveGroupItemType = it;
                } else if (it.getTitle().equals(EnumKendis.OBJECTIVE_KEY_RESULT.getCode())) {
                    okrItemType = it;
                }
            }
        }

        /*
         * save objective group item type if it does not exist yet.
         */
        if (!PropertyValidator.isValid(objectiveGroupItemType.getId())) {
            // A missing type is created with nested set to false, and the instance returned by
            // save replaces the placeholder so later code uses the stored id.
            objectiveGroupItemType.setTitle(EnumKendis.GROUP_OBJECTIVE.getCode());
            objectiveGroupItemType.setNested(false);
            objectiveGroupItemType = itemTypeRepository.save(objectiveGroupItemType);
        }

        if (!PropertyValidator.isValid(objectiveItemType.getId())) {
            objectiveItemType.setTitle(EnumKendis.OBJECTIVE.getCode());
            objectiveItemType.setNested(false);
            objectiveItemType = itemTypeRepository.save(objectiveItemType);
        }

        if (!PropertyValidator.isValid(okrItemType.getId())) {
            okrItemType.setTitle(EnumKendis.OBJECTIVE_KEY_RESULT.getCode());
            okrItemType.setNested(false);
            okrItemType = itemTypeRepository.save(okrItemType);
        }

        /**
         * To fetch the KeyResult workFlow from WorkFlow Schema.
         */
        List<WorkFlow> okrWorkFlowList = workFlowRepository.findAllByWorkflowType(EnumKendis.OBJECTIVE_KEY_RESULT.getCode());
        // The empty list assigned here is replaced by the repository result two lines down.
        List<Status> okrStatuses = new ArrayList<>();
        // When no workflow of this type exists, the default workflow is appended so that get(0) on
        // the next line always has an element; with several workflows only the first one's
        // statuses are used.
        if (!PropertyValidator.isValid(okrWorkFlowList)) {
            okrWorkFlowList.add(createDefaultKeyResultsWorkflow());
        }
        okrStatuses = statusRepository.findByWorkFlow(okrWorkFlowList.get(0));

        /**
         * To fetch the Objective workFlow from WorkFlow Schema.
         */
        List<WorkFlow> objWorkFlowList = workFlowRepository.findAllByWorkflowType(EnumKendis.OBJECTIVE.getCode());
        List<Status> objStatuses = new ArrayList<>();
        if (!PropertyValidator.isValid(objWorkFlowList)) {
            objWorkFlowList.add(createDefaultObjectiveWorkflow());
        }
        // Same pattern as for key results: the first objective workflow, or a created default,
        // supplies the statuses.
        objStatuses = statusRepository.findByWorkFlow(objWorkFlowList.get(0));

        /**
         * To fetch the Objective Group workFlow from WorkFlow Schema.
         */
        List<WorkFlow> objGrpWorkFlowList = workFlowRepository
                .findAllByWorkflowType(EnumKendis.GROUP_OBJECTIVE.getCode());
        List<Status> objGrpStatuses = new ArrayList<>();
        if (!PropertyValidator.isValid(objGrpWorkFlowList)) {
            objGrpWorkFlowList.add(createDefaultObjectiveGroupWorkflow());
        }
        // Same pattern for objective groups.
        objGrpStatuses = statusRepository.findByWorkFlow(objGrpWorkFlowList.get(0));

        /**
         * To fetch the ITEM TEMPLATE from Schema.
         */
        List<FieldTemplate> fieldTemplates = fieldTemplateRepository.findByTypeIn(whereInClause);
        // Empty placeholders, as with the item types; a template counts as existing only once it
        // has a valid id.
        FieldTemplate objFT = new FieldTemplate();
        FieldTemplate objGroupFT = new FieldTemplate();

        FieldTemplate okrFT = new FieldTemplate();

        if (fieldTemplates.size() > 0) {
            for (FieldTemplate ft : fieldTemplates) {
                // Templates are matched against the literal strings that the creation blocks below
                // store through setType, not against the enum codes.
                if (ft.getType().equals("Objective")) {
                    objFT = ft;
                } else if (ft.getType().equals("group_objective")) {
                    objGroupFT = ft;
                } else if (ft.getType().equals("KR")) {
                    okrFT = ft;
                }
            }
        }
        /**
         * If TemplateField Is NOT Valid then creating new row of objFT
         * otherwise updating field Template.
         */
        if (PropertyValidator.isValid(objFT.getId())) {
            // Upgrades an existing objective template that lacks a Time Period sub-field. It
            // relies on the first configured field being the group that holds the Overview
            // sub-fields; an empty list here would make get(0) throw.
            List<Fields> existingFields = objFT.getConfiguredFields();
            List<Fields> existingSubFields =existingFields.get(0).getGroupFields();

            // Looks up Time Period by title only; if one is found, nothing in this block runs and
            // the template is left unchanged.
            Fields timePeriodField = existingSubFields.stream().filter(f -> f.getTitle().equals("Time Period"))
                    .findAny().orElse(null);

            if (!PropertyValidator.isValid(timePeriodField)) {

                // The index stays -1 if there is no Start Date, and then no field is inserted.
                int startDateIndex = -1;

                for (int i = 0; i < existingSubFields.size(); i++) {
                    if ("Start Date".equals(existingSubFields.get(i).getTitle())) {
                        startDateIndex = i;
                        break;
                    }
                }

                // Example: sub-fields Status 1, Type 2, Objective Groups 3, Start Date 4, End Date
                // 5, Responsible 6, Description 7. Start Date is at index 3, so Time Period with
                // code "4" is inserted there. The loop then shifts the later codes to 5, 6, 7 and
                // 8, which matches the layout the creation block builds.
                if (startDateIndex != -1) {
                    existingSubFields.add(startDateIndex, new Fields("4", "Time Period", "time-period",
                            new ArrayList<>(), false, false, false, false, null, null, 4, null));
                    for (int i = startDateIndex + 1; i < existingSubFields.size(); i++) {
                        Fields field = existingSubFields.get(i);
                        // Codes must be numeric strings; a non-numeric code throws
                        // NumberFormatException during the shift.
                        int currentCode = Integer.parseInt(field.getCode());
                        field.setCode(String.valueOf(currentCode + 1));
                    }
                }

                // This runs even when Start Date was missing. The lists are then saved unchanged,
                // and later calls will attempt the migration again because Time Period is still
                // absent.
                existingSubFields = fieldsRepository.save(existingSubFields);

                // The saved sub-fields are attached before the parent list is saved, so the parent
                // refers to the instances the repository returned.
                existingFields.get(0).setGroupFields(existingSubFields);

                existingFields = fieldsRepository.save(existingFields);

                objFT.setConfiguredFields(existingFields);
                objFT.setType("Objective");
                objFT = fieldTemplateRepository.save(objFT);
            }
        }
        // Creates the group template as a flat list of five fields with no sub-fields.
        if (!PropertyValidator.isValid(objGroupFT.getId())) {
            List<Fields> fields = new ArrayList<>();
            //group field1
            fields.add(new Fields("1", "", "colorpicker", null, false, false, false, false, null, null, null));
            //group field2
            fields.add(new Fields("2", "Title", "textfield", null, false, true, false, false, null, null, null));
            //group field3
            fields.add(new Fields("3", "Description", "textarea", null, false, false, false, false, null, null, null));
            //group field4
            fields.add(new Fields("4", "Status", "status", new ArrayList<>(), false, false, false, false, null, null,
                    4, null));
            //group field5
            fields.add(
                    new Fields("5", "Responsible", "userpicker", null, false, false, false, false, null, null, 4, null));

            fields = fieldsRepository.save(fields);
            objGroupFT.setConfiguredFields(fields);
            objGroupFT.setType("group_objective");
            objGroupFT = fieldTemplateRepository.save(objGroupFT);
        }
        // Runs only when no objective template was found. The migration above needs an existing
        // id, so on any call at most one of the two blocks changes the objective template.
        if (!PropertyValidator.isValid(objFT.getId())) {
            List<Fields> fields = new ArrayList<>();
            //group field1
            List<String> typeOptions = new ArrayList<>();
            // These choices feed only the Type single-select sub-field.
            typeOptions.add("Committed");
            typeOptions.add("Uncommitted");
            // The two top-level group fields carry codes "1" and "3", and they get their
            // sub-fields after being saved.
            fields.add(new Fields("1", "Overview", "", null, false, false, false, true, null, null, null));
            //group field3
            fields.add(new Fields("3", "Business Value", "", null, false, false, false, true, null, null, null));

            // The top-level fields are saved first, then each sub-field list, and then the parents
            // are saved again once they are linked.
            fields = fieldsRepository.save(fields);

            //Overview
            List<Fields> subFieldsForOverview = new ArrayList<>();
            //Overview sub field1
            subFieldsForOverview.add(new Fields("1", "Status", "status", new ArrayList<>(), false, false, false, false,
                    null, null, 4, null));
            //Overview sub field2
            subFieldsForOverview.add(new Fields("2", "Type", "singleselect", typeOptions, false, true, false, false, null,
                    null, 4, null));
            //Overview sub field3
            subFieldsForOverview.add(new Fields("3", "Objective Groups", "teams-and-groups", new ArrayList<>(), false,
                    false, false, false, null, null, 4, null));
            //Overview sub field4
            subFieldsForOverview.add(new Fields("4", "Time Period", "time-period", new ArrayList<>(), false, false, false, false,
                    null, null, 4, null));
            //Overview sub field5
            subFieldsForOverview
                    .add(new Fields("5", "Start Date", "datepicker", null, false, false, false, false, null, null, 3, null));
            subFieldsForOverview
                    .add(new Fields("6", "End Date", "datepicker", null, false, false, false, false, null, null, 3, null));
            //Overview sub field7
            subFieldsForOverview.add(
                    new Fields("7", "Responsible", "userpicker", null, false, false, false, false, null, null, 4, null));
            //Overview sub field8
            subFieldsForOverview.add(
                    new Fields("8", "Description", "textarea", null, false, false, false, false, null, null, 7, null));

            subFieldsForOverview = fieldsRepository.save(subFieldsForOverview);

            //BV
            List<Fields> subFieldsForBusinessValue = new ArrayList<>();

            //BV field2 sub1
            subFieldsForBusinessValue
                    .add(new Fields("1", "BV Plan", "numberfield", null, false, false, false, false, null, null, 1, null));
            //BV field2 sub2
            subFieldsForBusinessValue
                    .add(new Fields("2", "BV Actual", "numberfield", null, false, false, false, false, null, null, 1, null));

            subFieldsForBusinessValue = fieldsRepository.save(subFieldsForBusinessValue);

            // Position 0 is Overview and position 1 is Business Value, matching the order in which
            // they were added above.
            fields.get(0).setGroupFields(subFieldsForOverview);
            fields.get(1).setGroupFields(subFieldsForBusinessValue);

            fields = fieldsRepository.save(fields);
            objFT.setConfiguredFields(fields);
            objFT.setType("Objective");
            // The saved template is reassigned so the scheme step below links the stored record.
            objFT = fieldTemplateRepository.save(objFT);
        }
        /**
         * For OKR
         * If TemplateField Is NOT Valid then creating new row of okrFT otherwise updating field Template
         */
        if (PropertyValidator.isValid(okrFT.getId())) {
            // Same Time Period migration as for objectives, but key-result templates have no Type
            // or Objective Groups. Example: Status 1, Start Date 2, End Date 3, Responsible 4,
            // Description 5 becomes Status 1, Time Period 2, Start Date 3, End Date 4, Responsible
            // 5, Description 6.
            List<Fields> existingFields = okrFT.getConfiguredFields();
            List<Fields> existingSubFields = existingFields.get(0).getGroupFields();

            Fields timePeriodField =
                    existingSubFields.stream().filter(f -> f.getTitle()
                            .equals("Time Period")).findAny().orElse(null);

            if (!PropertyValidator.isValid(timePeriodField)) {
                int startDateIndex = -1;
                for (int i = 0; i < existingSubFields.size(); i++) {
                    if ("Start Date".equals(existingSubFields.get(i).getTitle())) {
                        startDateIndex = i;
                        break;
                    }
                }

                if (startDateIndex != -1) {
                    existingSubFields.add(startDateIndex, new Fields("2", "Time Period", "time-period",
                            new ArrayList<>(), false, false, false, false, null, null, 4, null));
                    for (int i = startDateIndex + 1; i < existingSubFields.size(); i++) {
                        Fields field = existingSubFields.get(i);
                        int currentCode = Integer.parseInt(field.getCode());
                        field.setCode(String.valueOf(currentCode + 1));
                    }
                }

                // Saved whether or not an insertion happened, as in the objective branch.
                existingSubFields = fieldsRepository.save(existingSubFields);

                existingFields.get(0).setGroupFields(existingSubFields);
                existingFields = fieldsRepository.save(existingFields);
                okrFT.setConfiguredFields(existingFields);
                okrFT.setType("KR");
                okrFT = fieldTemplateRepository.save(okrFT);
            }
        }

        /**
         * Check OkrFT is Valid or Not.
         */
        if (!PropertyValidator.isValid(okrFT.getId())) {
            // The third entry here is the option that the session-dependent branch near the end
            // removes from an existing key-result scheme.
            List<String> progressOptions = new ArrayList<>();
            progressOptions.add("Target");
            progressOptions.add("By Items");
            progressOptions.add("By Objectives");
            List<Fields> fields = new ArrayList<>();
            //group field1
            fields.add(new Fields("1", "Overview", "", null, false, false, false, true, null, null, null));
            //group field2
            fields.add(new Fields("2", "Progress Criteria", "", null, false, false, false, true, null, null, null));
            //group field3
            fields.add(new Fields("3", "Business Value", "", null, false, false, false, true, null, null, null));

            // Key results have three top-level groups, the extra one being Progress Criteria; they
            // are saved before their sub-fields are attached.
            fields = fieldsRepository.save(fields);
            //Overview
            List<Fields> subFieldsForOverview = new ArrayList<>();
            //Overview sub field1
            subFieldsForOverview.add(new Fields("1", "Status", "status", new ArrayList<>(), false, false, false, false,
                    null, null, 4, null));
            //Overview sub field2
            subFieldsForOverview.add(new Fields("2", "Time Period", "time-period", new ArrayList<>(), false, false, false, false,
                    null, null, 4, null));
            //Overview sub field3
            subFieldsForOverview
                    .add(new Fields("3", "Start Date", "datepicker", null, false, false, false, false, null, null, 3, null));
            subFieldsForOverview
                    .add(new Fields("4", "End Date", "datepicker", null, false, false, false, false, null, null, 3, null));
            //Overview sub field5
            subFieldsForOverview
                    .add(new Fields("5", "Responsible", "userpicker", null, false, false, false, false, null, null, 4, null));
            //Overview sub field6
            subFieldsForOverview
                    .add(new Fields("6", "Description", "textarea", null, false, false, false, false, null, null, 7, null));

            subFieldsForOverview = fieldsRepository.save(subFieldsForOverview);

            //Progress Criteria
            List<Fields> subFieldsForProgressCriteria = new ArrayList<>();
            //Progress Criteria sub field1
            subFieldsForProgressCriteria.add(
                    new Fields("1", "Progress Criteria", "singleselect", progressOptions, false, false, false, true,
                    null, null, 4, null));
            //Progress Criteria sub start
            subFieldsForProgressCriteria.add(
                    new Fields("5", "Start", "numberfield", null, false, false, false, false, null,
                            "Target", 4, null));
            //Progress Criteria sub field2
            subFieldsForProgressCriteria.add(
                    new Fields("2", "Target Value", "numberfield", null, false, false, false, false, null,
                            "Target", 4, null));
            //Progress Criteria sub field3
            subFieldsForProgressCriteria
                    .add(new Fields("3", "Unit", "textfield", null, false, false, false, false, null, "Target",
                            4, null));
            //Progress Criteria sub field4
            subFieldsForProgressCriteria.add(
                    new Fields("4", "Progress", "numberfield", null, false, false, false, false, null,
                            "Target", 4, null));

            subFieldsForProgressCriteria = fieldsRepository.save(subFieldsForProgressCriteria);

            List<Fields> subFieldsForBusinessValue = new ArrayList<>();
            subFieldsForBusinessValue
                    .add(new Fields("1", "BV Plan", "numberfield", null, false, false, false, false, null, null, 1, null));
            //BV field2 sub2
            subFieldsForBusinessValue
                    .add(new Fields("2", "BV Actual", "numberfield", null, false, false, false, false, null, null, 1, null));

            subFieldsForBusinessValue = fieldsRepository.save(subFieldsForBusinessValue);

            // Indexes 0, 1 and 2 follow the order of the top-level fields: Overview, Progress
            // Criteria, Business Value.
            fields.get(0).setGroupFields(subFieldsForOverview);
            fields.get(1).setGroupFields(subFieldsForProgressCriteria);
            fields.get(2).setGroupFields(subFieldsForBusinessValue);
            fields = fieldsRepository.save(fields);
            okrFT.setConfiguredFields(fields);
            okrFT.setType("KR");
            okrFT = fieldTemplateRepository.save(okrFT);
        }

        /**
         * Saving Objective Schema..
         */
        List<ItemType> itemTypeList = new ArrayList<>();
        // These are the saved or loaded instances from above, so schemes are found through their
        // stored item types.
        itemTypeList.add(objectiveItemType);
        itemTypeList.add(objectiveGroupItemType);
        itemTypeList.add(okrItemType);

        // Loaded schemes are paired with the three item types by getItemType().equals; a scheme
        // that matches none of them is ignored.
        List<ItemTypeScheme> itemTypeSchemeList = itemTypeSchemeRepository.findByItemTypeIn(itemTypeList);

        ItemTypeScheme objectiveItemTypeScheme = new ItemTypeScheme();
        ItemTypeScheme objectiveGroupItemTypeScheme = new ItemTypeScheme();
        ItemTypeScheme okrItemTypeScheme = new ItemTypeScheme();

        if (itemTypeSchemeList.size() > 0) {
            for (ItemTypeScheme itemTypeScheme : itemTypeSchemeList) {
                if (itemTypeScheme.getItemType().equals(objectiveItemType)) {
                    objectiveItemTypeScheme = itemTypeScheme;
                } else if (itemTypeScheme.getItemType().equals(objectiveGroupItemType)) {
                    objectiveGroupItemTypeScheme = itemTypeScheme;
                } else if (itemTypeScheme.getItemType().equals(okrItemType)) {
                    okrItemTypeScheme = itemTypeScheme;
                }
            }
        }
        // A missing scheme gets its item type, template and first workflow. The workflow list
        // always has at least one element by now, because a default was appended when none was
        // found.
        if (!PropertyValidator.isValid(objectiveItemTypeScheme.getId())) {
            objectiveItemTypeScheme.setItemType(objectiveItemType);
            objectiveItemTypeScheme.setFieldsTemplate(objFT);
            if (objWorkFlowList.size() > 0) {
                objectiveItemTypeScheme.setWorkflow(objWorkFlowList.get(0));
            }
            objectiveItemTypeScheme = itemTypeSchemeRepository.save(objectiveItemTypeScheme);
        }
        if (!PropertyValidator.isValid(objectiveGroupItemTypeScheme.getId())) {
            objectiveGroupItemTypeScheme.setItemType(objectiveGroupItemType);
            if (objGrpWorkFlowList.size() > 0) {
                objectiveGroupItemTypeScheme.setWorkflow(objGrpWorkFlowList.get(0));
            }
            objectiveGroupItemTypeScheme.setFieldsTemplate(objGroupFT);
            objectiveGroupItemTypeScheme = itemTypeSchemeRepository.save(objectiveGroupItemTypeScheme);
        }
        if (!PropertyValidator.isValid(okrItemTypeScheme.getId())) {
            okrItemTypeScheme.setItemType(okrItemType);
            if (okrWorkFlowList.size() > 0) {
                okrItemTypeScheme.setWorkflow(okrWorkFlowList.get(0));
            }
            okrItemTypeScheme.setFieldsTemplate(okrFT);
            okrItemTypeScheme = itemTypeSchemeRepository.save(okrItemTypeScheme);
        } else {
            if (PropertyValidator.isValid(session)) {
                if (PropertyValidator.isValid(okrItemTypeScheme.getFieldsTemplate())) {
                    // Searches the top-level fields for Progress Criteria, then its sub-fields for
                    // the selector that has the same title.
                    for (Fields field : okrItemTypeScheme.getFieldsTemplate().getConfiguredFields()) {
                        if (field.getTitle().equals("Progress Criteria")) {
                            for (Fields groupedField : field.getGroupFields()) {
                                if (groupedField.getTitle().equals("Progress Criteria")) {
                                    List<String> options = groupedField.getOptions();
                                    // Removes the entry at index 2, so a list of Target, By Items,
                                    // By Objectives becomes Target, By Items. A list shorter than
                                    // three entries throws IndexOutOfBoundsException, and within
                                    // this method no save follows the change.
                                    options.remove(2);
                                    groupedField.setOptions(options);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Response shape: objectiveTemplate, groupTemplate and okrTemplate each hold a statuses
        // list and a scheme, plus objectiveMenuOptions added after the menu step.
        HashMap<String, Object> jsonResponse = new HashMap<>();
        HashMap<String, Object> objResponse = new HashMap<>();
        HashMap<String, Object> objGroupResponse = new HashMap<>();
        HashMap<String, Object> okrResponse = new HashMap<>();

        objResponse.put("statuses", objStatuses);
        objResponse.put("scheme", objectiveItemTypeScheme);

        objGroupResponse.put("scheme", objectiveGroupItemTypeScheme);
        objGroupResponse.put("statuses", objGrpStatuses);

        okrResponse.put("statuses", okrStatuses);
        okrResponse.put("scheme", okrItemTypeScheme);

        jsonResponse.put("objectiveTemplate", objResponse);
        jsonResponse.put("groupTemplate", objGroupResponse);
        jsonResponse.put("okrTemplate", okrResponse);

        //Extracting ME MODULE Menu Options.
        ModuleConfiguration objectiveMenuPermission = moduleConfigurationRepository
                .findOneBySessionId(sessionId);
        // The lookup above uses the sessionId as passed. A configuration is built and saved only
        // when none was found, so an existing row is returned as stored, whatever the session
        // state is now.
        if (!PropertyValidator.isValid(objectiveMenuPermission)) {
            objectiveMenuPermission = new ModuleConfiguration();
            // A null or otherwise invalid id is replaced by "-1", which both picks the no-session
            // defaults and is stored as the configuration's session id.
            if (!PropertyValidator.isValid(sessionId)) {
                sessionId = "-1";
            }
            //Without a valid session enable okr, otherwise enable only the BV achievement options.
            if (sessionId.equals("-1") || !PropertyValidator.isValid(session)) {
                objectiveMenuPermission.setOkrEnabled(true);
                objectiveMenuPermission.setOkrBVAchievementEnabled(false);
                objectiveMenuPermission.setBVAchievementEnabled(false);

            } else {
                objectiveMenuPermission.setOkrEnabled(false);
                objectiveMenuPermission.setOkrBVAchievementEnabled(true);
                objectiveMenuPermission.setBVAchievementEnabled(true);
            }
            // These three flags are enabled whichever branch ran.
            objectiveMenuPermission.setStatusEnabled(true);
            objectiveMenuPermission.setProgressEnabled(true);
            objectiveMenuPermission.setUnCommittedEnabled(true);
            // Stores the possibly replaced id, for example "-1" when the caller passed null.
            objectiveMenuPermission.setSessionId(sessionId);
            moduleConfigurationRepository.save(objectiveMenuPermission);
        }
        // The configuration goes into the response whether it was loaded or freshly saved.
        jsonResponse.put("objectiveMenuOptions", objectiveMenuPermission);

        return jsonResponse;
    }

}
