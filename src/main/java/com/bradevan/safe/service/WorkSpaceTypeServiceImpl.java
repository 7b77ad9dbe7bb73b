/*
 * Manages workspace types through the repositories: it lists them by sequence, changes one type's
 * sequence, inserts or edits a type, archives a type, and seeds six default types. Listing is
 * where seeding starts: when the ordered query returns nothing, it calls
 * createDefaultWorkSpaceType and queries again. Results go back as HTTP 200 responses whose body
 * is a map of message, response or flag keys. Most methods catch every exception, log its trace
 * and return either a partial result or null. A type is archived through customRepository rather
 * than deleted, and only when no workspace refers to it.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.entity.WorkSpaceType;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.ServerCacheRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceTypeRepository;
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
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("WorkSpaceTypeService")
@Transactional
public class WorkSpaceTypeServiceImpl implements WorkSpaceTypeService {
    private static final Logger LOGGER = LoggerFactory.getLogger(WorkSpaceTypeServiceImpl.class);

    @Autowired
    WorkSpaceTypeRepository workSpaceTypeRepository;

    @Autowired
    private CustomRepository customRepository;

    @Autowired
    private ServerCacheRepository serverCacheRepository;

    @Autowired
    private WorkSpaceRepository workSpaceRepository;

    /**
     * Returns types in ascending sequence order, seeding the defaults first when the store is
     * empty, so a first call on an empty store returns the six default types.
     */
    @Override
    public List<WorkSpaceType> getListOfAllWorkSpacesTypes() {
        List<WorkSpaceType> listOfAllWorkSpacesTypes = new ArrayList<WorkSpaceType>();
        try {
            listOfAllWorkSpacesTypes = workSpaceTypeRepository.findAllByOrderBySequenceAsc();
            // create the default types if none exist yet
            if (listOfAllWorkSpacesTypes == null || listOfAllWorkSpacesTypes.size() <= 0) {
                createDefaultWorkSpaceType();
                listOfAllWorkSpacesTypes = workSpaceTypeRepository.findAllByOrderBySequenceAsc();
            }
            return listOfAllWorkSpacesTypes;
        } catch (Exception ex) {
            LOGGER.error(StringUtils.getTraceString(ex));
            // If seeding or the second read throws, this returns the first, empty result; if the
            // first read throws, it returns the new empty list.
            return listOfAllWorkSpacesTypes;
        }
    }

    /**
     * Expects params to hold the type id and the sequence, both as strings; "12.5" is parsed to
     * 12.5. A missing, non-string or non-numeric sequence throws, and the method then returns null
     * rather than a response. An unknown id still yields 200, with an empty map, so only a found
     * type adds the success key.
     */
    @Override
    public ResponseEntity<Object> updateWorkSpaceSequence(HashMap<String, Object> params) {
        try {
            Map<String, Object> result = new HashMap<>();
            String workspaceTypeId = (String) params.get("workspaceTypeId");
            Double sequence = Double.parseDouble((String) params.get("sequence"));
            WorkSpaceType workspaceType = workSpaceTypeRepository.findOne(workspaceTypeId);
            if (PropertyValidator.isValid(workspaceType)) {
                workspaceType.setSequence(sequence);
                workSpaceTypeRepository.save(workspaceType);
                result.put("success", true);
            }
            return new ResponseEntity<>(result, HttpStatus.OK);
        } catch (Exception ex) {
            LOGGER.error(StringUtils.getTraceString(ex));
            return null;
        }
    }

    @Override
    public ResponseEntity<Object> saveNewWorkSpaceType(WorkSpaceType workSpaceType) {
        try {
            HashMap<String, Object> data = new HashMap<String, Object>();
            WorkSpaceType workSpaceTypeAlresyExist;
            // A type rejected by PropertyValidator skips both branches and falls through to a 200
            // with an empty map.
            if (PropertyValidator.isValid(workSpaceType)) {
                //edit
                if (PropertyValidator.isValid(workSpaceType.getId())) {
                    // A set id means an edit, so the stored type is loaded first; an id with no
                    // stored type leaves the map empty.
                    workSpaceTypeAlresyExist = workSpaceTypeRepository.findOne(String.valueOf(workSpaceType.getId()));
                    if (PropertyValidator.isValid(workSpaceTypeAlresyExist)) {
                        // The prefix cannot change once created: the save happens only when the
                        // incoming prefix equals the stored one, so changing "D" to "DE" returns
                        // only the refusal message.
                        if(workSpaceTypeAlresyExist.getPrefix().equals(workSpaceType.getPrefix())) {
                            data.put("message", "work Space Type is updated successfully");
                            data.put("response", workSpaceTypeRepository.save(workSpaceType));
                        }
                        else{
                            data.put("message", "work Space Type prefix cannot be updated");
                        }
                    }
                }
                //new insert
                else {
                    // Without an id this is an insert, refused when a stored type already has the
                    // same title or the same prefix.
                    workSpaceTypeAlresyExist = workSpaceTypeRepository.findByTitleOrPrefix(workSpaceType.getTitle(), workSpaceType.getPrefix());
                    if (!PropertyValidator.isValid(workSpaceTypeAlresyExist)) {
                        data.put("message", "work Space Type is added successfully");
                        data.put("response", workSpaceTypeRepository.save(workSpaceType));
                    }
                    else {
                        data.put("message", "work Space Type title or Prefix already exist");
                    }
                }
                return new ResponseEntity<>(data, HttpStatus.OK);
            }
            return new ResponseEntity<>(data, HttpStatus.OK);
        } catch (Exception ex) {
            // Any exception is logged and the caller gets null instead of a response entity.
            LOGGER.error(StringUtils.getTraceString(ex));
            return null;
        }
    }

    @Override
    public ResponseEntity<Object> removeWorkSpaceType(String workSpaceTypeId) {
        // Created outside the try so the catch can still return whatever keys were added before
        // the failure.
        HashMap<String, Object> data = new HashMap<String, Object>();
        try {
            if (PropertyValidator.isValid(workSpaceTypeId)) {
                // Workspaces that reference this type block removal; they are returned under
                // attachedWorkSpaces so the caller can see what holds the type.
                List<WorkSpace> workSpaces = this.workSpaceRepository.findByTypeId(workSpaceTypeId);
                if (workSpaces == null || workSpaces.isEmpty()) {
                    // Archived by setting the archive flag to true through the custom repository
                    // instead of being removed from the store.
                    customRepository.setArchive(workSpaceTypeId, true, WorkSpaceType.class);
                    data.put("isDeleted", Boolean.TRUE);
                    data.put("message", "work Space Type deleted");
                }
                else {
                    data.put("attachedWorkSpaces", workSpaces);
                    data.put("isDeleted", Boolean.FALSE);
                    data.put("message", "work Space Type cannot be deleted");
                }

            }
            // The id and the removeWorkSpaceType tag are added on every normal path, including an
            // invalid id, which gets no isDeleted key.
            data.put("id", workSpaceTypeId);
            data.put("type", "removeWorkSpaceType");
            return new ResponseEntity<>(data, HttpStatus.OK);
        } catch (Exception ex) {
            LOGGER.error(StringUtils.getTraceString(ex));
            // An exception still yields 200; keys added before it stay, while id and type may be
            // missing.
            return new ResponseEntity<>(data, HttpStatus.OK);
        }
    }

    @Override
    public void createDefaultWorkSpaceType() {

        List<WorkSpaceType> listOfAllWorkSpacesTypes = new ArrayList<WorkSpaceType>();
        WorkSpaceType wsType = new WorkSpaceType("Department", "D", "#1991eb", "apartment","ea40");
        // Each sequence is nanoTime integer-divided by 100000 plus an offset ten times the
        // previous one. With a base of 50000, Department gets 50010 and Program at least 50100.
        // Because nanoTime does not go down, ascending sequence order matches the order built
        // here.
        wsType.setSequence(new Double( System.nanoTime() / 100000 + 10));
        listOfAllWorkSpacesTypes.add(wsType);

        wsType = new WorkSpaceType("Program", "PR", "#f85359", "conveyor_belt", "f867");
        wsType.setSequence(new Double( System.nanoTime() / 100000 + 100));
        listOfAllWorkSpacesTypes.add(wsType);

        wsType = new WorkSpaceType("Portfolio", "P", "#6b47db", "folder_open", "e2c8");
        wsType.setSequence(new Double( System.nanoTime() / 100000 + 1000));
        listOfAllWorkSpacesTypes.add(wsType);

        wsType = new WorkSpaceType("Agile Release Train", "ART", "#f9bf3b", "model_training", "f0cf");
        wsType.setSequence(new Double( System.nanoTime() / 100000 + 10000));
        listOfAllWorkSpacesTypes.add(wsType);

        wsType = new WorkSpaceType("Solution Train", "ST", "#0747a6", "on_device_training", "ebfd");
        wsType.setSequence(new Double( System.nanoTime() / 100000 + 100000));
        listOfAllWorkSpacesTypes.add(wsType);

        wsType = new WorkSpaceType("Shared Services", "SS", "#34495e", "share_reviews", "f8a4");
        wsType.setSequence(new Double( System.nanoTime() / 100000 + 1000000));
        listOfAllWorkSpacesTypes.add(wsType);

        // Checked again because this public method can be called when types already exist; in that
        // case nothing is saved.
        List<WorkSpaceType> _listOfAllWorkSpacesTypes = workSpaceTypeRepository.findAllByOrderBySequenceAsc();;
        // only save the defaults when no types exist
        if (_listOfAllWorkSpacesTypes == null || _listOfAllWorkSpacesTypes.size() <= 0) {
            workSpaceTypeRepository.save(listOfAllWorkSpacesTypes);
        }

    }

}
