/*
 * Builds and refreshes the stored workflow of a TFS project from the item-type JSON the project
 * carries. Each entry of that JSON's "value" array becomes a saved WorkFlowItemType, and each of
 * the type's states becomes a Status linked to that type and, by id only, to one WorkFlow.
 * createWorkflowForProject saves a new WorkFlow first, so its id exists before any status refers
 * to it, and takes states from the type JSON or from tfsUtils. updateWorkflowForProject always
 * fetches states from tfsUtils, reuses matching old Status records and applies category overrides
 * from TFSPreferences, then deletes the statuses and item types it did not carry over.
 */
package com.bradevan.safe.service;

import com.mongodb.DBObject;
import com.mongodb.util.JSON;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.TFSPreferences;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.persistence.entity.WorkFlowItemType;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.TFSPreferencesRepository;
import com.bradevan.safe.persistence.repository.WorkFlowItemTypeRepository;
import com.bradevan.safe.persistence.repository.WorkFlowRepository;
import com.bradevan.safe.utils.PropertyValidator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("TfsProjectWorkflowService")
@Transactional
public class TfsProjectWorkflowServiceImpl implements TfsProjectWorkflowService {

    private static final Logger LOGGER = LoggerFactory.getLogger(TfsProjectWorkflowServiceImpl.class);

    @Autowired
    StatusRepository statusRepository;

    @Autowired
    WorkFlowRepository workFlowRepository;

    @Autowired
    AlmAccountRepository almAccountRepository;

    @Autowired
    WorkFlowItemTypeRepository workFlowItemTypeRepository;

    /**
     * Returns the states of one item type as a JSON string whose "value" array is read like the
     * states array of the type JSON.
     */
    @Autowired
    TFSUtils tfsUtils;

    /**
     * Per-project key/value entries that override status categories; only updateWorkflowForProject
     * reads them.
     */
    @Autowired
    TFSPreferencesRepository tfsPreferencesRepository;

    /**
     * Returns the saved WorkFlow with its statuses attached, the WorkFlow without statuses when
     * the project has no valid item-type JSON, or null when that JSON cannot be read; exceptions
     * other than JSONException, such as from saving or from tfsUtils, propagate to the caller.
     */
    @Override
    public WorkFlow createWorkflowForProject(TFSProject tfsProject, String almId) throws Exception {

        WorkFlow workFlow = new WorkFlow();
        workFlow.setTitle("workflow-" + tfsProject.getName());
        workFlow.setTfsProject(tfsProject.getName());
        workFlow.setTfsProjectId(tfsProject.getTfsId());
        workFlow.setAlmId(almId);
        // Saved before any parsing so that workFlow has the id each Status refers to; this is also
        // the object deleted again if the JSON turns out unreadable.
        workFlow = workFlowRepository.save(workFlow);

        final ArrayList<Status> statuses = new ArrayList<>();
        final ArrayList<WorkFlowItemType> itemTypes = new ArrayList<>();

        String itemTypeStr = tfsProject.getItemTypesJSON();
        if (PropertyValidator.isValid(itemTypeStr)) {

            try {

                final JSONObject typesObjectJSON = new JSONObject(itemTypeStr);
                // A missing "value" key throws JSONException, which aborts the whole workflow
                // rather than one type.
                final JSONArray typesArrayJSON = typesObjectJSON.getJSONArray("value");
                for (int j = 0; j < typesArrayJSON.length(); j++) {

                    JSONObject typeJSON = typesArrayJSON.getJSONObject(j);

                    JSONArray statesArrayJSON = null;
                    // A type that carries its own states uses them directly; when "states" is
                    // missing or null, the states are fetched from TFS by type name, and the
                    // account is reloaded for each such type.
                    if (!typeJSON.isNull("states")) {
                        statesArrayJSON = typeJSON.getJSONArray("states");
                    } else {

                        final AlmAccount almAccount = almAccountRepository.findById(almId);
                        String responseStatesStr = tfsUtils.getItemTypeStates(tfsProject.getTfsId(), typeJSON.getString("name"), almAccount);
                        JSONObject statesJSON = new JSONObject(responseStatesStr);
                        statesArrayJSON = statesJSON.getJSONArray("value");
                    }

                    JSONArray actualStatesArrayJSON = null;
                    HashMap<String, String> actualStatesMap = null;
                    // Here the filter is built from the same array as statesArrayJSON when states
                    // are present, so it drops nothing; when states were fetched, the map stays
                    // null and every fetched state is kept.
                    if (!typeJSON.isNull("states")) {

                        actualStatesArrayJSON = typeJSON.getJSONArray("states");
                        if (PropertyValidator.isValid(actualStatesArrayJSON)) {

                            actualStatesMap = new HashMap<>();
                            for (int k = 0; k < actualStatesArrayJSON.length(); k++) {
                                JSONObject stateJSON = actualStatesArrayJSON.getJSONObject(k);
                                actualStatesMap.put(stateJSON.getString("name"), stateJSON.getString("name"));
                            }
                        }
                    }

                    final JSONObject trasitionsJSON = typeJSON.getJSONObject("transitions");
                    // "transitions" is required, since getJSONObject throws otherwise; it is
                    // re-parsed from its string form into a Mongo DBObject so that the entity can
                    // hold it as a document.
                    final DBObject trasitionsDBObject = (DBObject) JSON.parse(trasitionsJSON.toString());

                    WorkFlowItemType itemType = new WorkFlowItemType(typeJSON.getString("name"), typeJSON.getString("referenceName"));
                    itemType.setTfsProject(tfsProject.getName());
                    itemType.setTfsProjectId(tfsProject.getTfsId());
                    itemType.setAlmId(almId);
                    // getBoolean throws JSONException when "isDisabled" is absent or not a
                    // boolean, and that failure aborts the whole workflow.
                    itemType.setIsDisabled(typeJSON.getBoolean("isDisabled"));
                    itemType.setTransitions(trasitionsDBObject);
                    try {
                        // Added to itemTypes only after a successful save, so the JSONException
                        // cleanup deletes only persisted types; a type that fails to save is
                        // skipped together with all its states.
                        itemType = workFlowItemTypeRepository.save(itemType);
                        itemTypes.add(itemType);
                    }catch (Exception ex) {
                        continue;
                    }
                    for (int k = 0; k < statesArrayJSON.length(); k++) {

                        final JSONObject stateJSON = statesArrayJSON.getJSONObject(k);

                        if (actualStatesMap == null || actualStatesMap.containsKey(stateJSON.getString("name"))) {
                            Status status = new Status();
                            status.setTfsProject(tfsProject.getName());
                            status.setTfsProjectId(tfsProject.getTfsId());
                            status.setAlmId(almId);
                            // The Status points at the saved item type and copies its title.
                            status.setWorkFlowItemType(itemType);
                            status.setItemType(itemType.getTitle());
                            status.setTitle(stateJSON.getString("name"));
                            status.setColor(stateJSON.getString("color"));

                            status.setCategory(tfsToKendisStatusCategory(stateJSON.getString("category")));

                            statuses.add(status);

                            // The WorkFlow reference carries only the saved id, not the workflow's
                            // fields or status list.
                            WorkFlow wf = new WorkFlow();
                            wf.setId(workFlow.getId());
                            status.setWorkFlow(wf);
                        }
                    }
                }
            } catch (JSONException e) {
                LOGGER.error("Could not read item types of project " + tfsProject.getName(), e);
                // Cleanup undoes only what this call persisted, namely the item types saved so far
                // and the workflow; no Status has been stored yet, because statuses are saved in
                // one batch after the loop.
                workFlowItemTypeRepository.delete(itemTypes);
                workFlowRepository.delete(workFlow);
                return null;
            }


            // Reached only when every type parsed; if the JSON was valid but yielded no states, an
            // empty list is saved and attached.
            statusRepository.save(statuses);
            workFlow.setStatuses(statuses);
        }

        return workFlow;
    }

    /**
     * Reconciles the stored workflow with the project's current item types and never creates a
     * WorkFlow. It returns the existing WorkFlow, with its statuses replaced only when at least
     * one status was built, or null when the item-type JSON cannot be read.
     */
    @Override
    public WorkFlow updateWorkflowForProject(TFSProject tfsProject, String almId) throws Exception {

        final AlmAccount almAccount = almAccountRepository.findById(almId);

        final WorkFlow workFlow = workFlowRepository.findByTfsProjectIdAndAlmId(tfsProject.getTfsId(), almId);

        final List<Status> olderStatuses = statusRepository.findStatusByTfsProjectIdAndAlmId(tfsProject.getTfsId(), almId);
        final List<WorkFlowItemType> olderWorkFlowItemTypes = workFlowItemTypeRepository.findByTfsProjectIdAndAlmId(tfsProject.getTfsId(), almId);

        final HashMap<String, String> olderWorkflowItemTypeMapById = new HashMap<>();

        // Maps each old item type's id to its TFS reference name, so that old statuses can be
        // matched by reference name; the item types saved below are new objects, not the loaded
        // ones.
        if (PropertyValidator.isValid(olderWorkFlowItemTypes)) {
            olderWorkFlowItemTypes.forEach(itemType -> {
                olderWorkflowItemTypeMapById.put(itemType.getId(), itemType.getTfsReferenceName());
            });
        }

        final HashMap<String, Status> olderStatusMapByItemTypeAndName = new HashMap<>();

        // Indexes old statuses by "referenceName:title"; for example, a status titled "Active"
        // under a type with reference name "Custom.Bug" gets the key "Custom.Bug:Active". Statuses
        // with no title, or whose type is not among the loaded item types, are left out, so they
        // are neither reused nor deleted below.
        if (PropertyValidator.isValid(olderStatuses)) {
            olderStatuses.forEach(status -> {
                WorkFlowItemType type = status.getWorkFlowItemType();
                String itemTypeId = type.getId();

                if (status.getTitle() != null && olderWorkflowItemTypeMapById.containsKey(itemTypeId)) {
                    olderStatusMapByItemTypeAndName.put(olderWorkflowItemTypeMapById.get(itemTypeId)
                            + ":" + status.getTitle(), status);
                }
            });

        }

        final ArrayList<Status> statuses = new ArrayList<>();
        final ArrayList<WorkFlowItemType> itemTypes = new ArrayList<>();

        String itemTypeStr = tfsProject.getItemTypesJSON();
        if (PropertyValidator.isValid(itemTypeStr)) {

            try {

                final JSONObject typesObjectJSON = new JSONObject(itemTypeStr);
                final JSONArray typesArrayJSON = typesObjectJSON.getJSONArray("value");

                // Uses the id of the loaded account, so almId must name an existing account for
                // this call to proceed.
                final List<TFSPreferences> tfsPreferences = tfsPreferencesRepository
                        .findByTfsProjectIdAndAlmId(tfsProject.getTfsId(), almAccount.getId());

                // Keys have the form itemTypeTitle_statusTitle, matching the key built in the
                // state loop below.
                final HashMap<String, String> tfsPreferencesMap = new HashMap<>();
                if (PropertyValidator.isValid(tfsPreferences)) {
                    tfsPreferences.forEach(preference -> {
                        tfsPreferencesMap.put(preference.getKey(), preference.getValue());
                    });

                    LOGGER.debug(tfsPreferencesMap.keySet().toString());
                }

                for (int j = 0; j < typesArrayJSON.length(); j++) {

                    JSONObject typeJSON = typesArrayJSON.getJSONObject(j);

                    //Reading actual-statuses from the workflow-type json
                    JSONArray actualStatesArrayJSON = null;
                    HashMap<String, String> actualStatesMap = null;
                    // Unlike creation, the states list always comes from TFS below, and the type's
                    // own states act as a filter: only fetched states whose names appear among
                    // them are kept.
                    if (!typeJSON.isNull("states")) {

                        actualStatesArrayJSON = typeJSON.getJSONArray("states");
                        if (PropertyValidator.isValid(actualStatesArrayJSON)) {

                            actualStatesMap = new HashMap<>();
                            for (int k = 0; k < actualStatesArrayJSON.length(); k++) {
                                JSONObject stateJSON = actualStatesArrayJSON.getJSONObject(k);
                                actualStatesMap.put(stateJSON.getString("name"), stateJSON.getString("name"));
                            }
                        }
                    }

                    JSONArray statesArrayJSON = null;
                    // One TFS request per item type; exceptions from it other than JSONException
                    // propagate out of the method.
                    String responseStatesStr = tfsUtils
                            .getItemTypeStates(tfsProject.getTfsId(), typeJSON.getString("name"), almAccount);
                    JSONObject statesJSON = new JSONObject(responseStatesStr);
                    statesArrayJSON = statesJSON.getJSONArray("value");

                    final JSONObject trasitionsJSON = typeJSON.getJSONObject("transitions");
                    final DBObject trasitionsDBObject = (DBObject) JSON.parse(trasitionsJSON.toString());

                    WorkFlowItemType itemType
                            = new WorkFlowItemType(typeJSON.getString("name"), typeJSON.getString("referenceName"));

                    itemType.setTfsProject(tfsProject.getName());
                    itemType.setTfsProjectId(tfsProject.getTfsId());
                    itemType.setAlmId(almId);
                    itemType.setIsDisabled(typeJSON.getBoolean("isDisabled"));
                    itemType.setTransitions(trasitionsDBObject);
                    try {
                        itemType = workFlowItemTypeRepository.save(itemType);
                        itemTypes.add(itemType);
                    }catch (Exception ex) {
                        LOGGER.error("Could not save item type " + itemType.getTitle(), ex);
                        // The old type and its statuses are kept when its new version is not saved.
                        final String failedReferenceName = itemType.getTfsReferenceName();
                        if (PropertyValidator.isValid(olderWorkFlowItemTypes)) {
                            olderWorkFlowItemTypes.removeIf(old -> failedReferenceName.equals(old.getTfsReferenceName()));
                        }
                        olderStatusMapByItemTypeAndName.keySet().removeIf(statusKey -> statusKey.startsWith(failedReferenceName + ":"));
                        continue;
                    }
                    // Skipped for a type that failed to save because of the continue above.
                    for (int k = 0; k < statesArrayJSON.length(); k++) {

                        final JSONObject stateJSON = statesArrayJSON.getJSONObject(k);

                        if (actualStatesMap == null || actualStatesMap.containsKey(stateJSON.getString("name"))) {

                            String statusId = stateJSON.getString("name");

                            Status status = null;
                            final String mapKey = itemType.getTfsReferenceName() + ":" + statusId;

                            // A matching old Status is reused and taken out of the map, so the
                            // batch save updates that record; whatever remains in the map after
                            // the loop counts as removed from TFS.
                            if (olderStatusMapByItemTypeAndName.containsKey(mapKey)) {
                                status = olderStatusMapByItemTypeAndName.get(mapKey);
                                olderStatusMapByItemTypeAndName.remove(mapKey);
                            } else {
                                status = new Status();
                            }

                            // Reused statuses are re-pointed at the newly saved item type, because
                            // the old type is deleted at the end.
                            status.setWorkFlowItemType(itemType);
                            status.setTfsProject(tfsProject.getName());
                            status.setTfsProjectId(tfsProject.getTfsId());
                            status.setAlmId(almId);
                            status.setItemType(itemType.getTitle());
                            status.setTitle(stateJSON.getString("name"));
                            status.setColor(stateJSON.getString("color"));

                            // The override key uses the type title, not the reference name: type
                            // "Bug" with state "Active" looks up "Bug_Active", and a match becomes
                            // the category verbatim, otherwise the TFS category is mapped.
                            final String key = itemType.getTitle() + "_" + status.getTitle();
                            if (tfsPreferencesMap.containsKey(key)) {
                                status.setCategory(tfsPreferencesMap.get(key));
                                LOGGER.debug(key + " :: " + tfsPreferencesMap.get(key));
                            } else {
                                status.setCategory(tfsToKendisStatusCategory(stateJSON.getString("category")));
                            }

                            statuses.add(status);

                            WorkFlow wf = new WorkFlow();
                            wf.setId(workFlow.getId());
                            status.setWorkFlow(wf);
                        }
                    }
                }
            } catch (JSONException e) {
                LOGGER.error("Could not read item types of project " + tfsProject.getName(), e);
                // Only newly saved item types are removed; the old item types, old statuses and
                // the pre-existing WorkFlow remain as they were.
                workFlowItemTypeRepository.delete(itemTypes);
                return null;
            }

            // With no statuses built, the workflow keeps the statuses it already had.
            if (!statuses.isEmpty()) {
                final List<Status> savedStatuses = statusRepository.save(statuses);
                workFlow.setStatuses(savedStatuses);
            }

            // Old statuses that no current state matched are flagged isDeletedFromAlm and then
            // deleted.
            final ArrayList<Status> deletedStatus = new ArrayList<>();
            for (String key : olderStatusMapByItemTypeAndName.keySet()) {
                Status status = olderStatusMapByItemTypeAndName.get(key);
                status.setIsDeletedFromAlm(true);
                deletedStatus.add(status);
            }

            statusRepository.delete(deletedStatus);
            // Removes the item types loaded at the start, including those whose states were
            // reused above, except those whose new version could not be saved.
            workFlowItemTypeRepository.delete(olderWorkFlowItemTypes);
        }

        return workFlow;
    }

    private String tfsToKendisStatusCategory(final String tfs) {

        if (tfs.equals("Proposed")) {
            return "ToDo";
        } else if (tfs.equals("In Progress") || tfs.equals("InProgress")) {
            return "InProgress";
        } else if (tfs.equals("Resolved")) {
            return "Done";
        } else if (tfs.equals("Completed")) {
            return "Done";
        } else {
            return "Misc";
        }

    }
}
