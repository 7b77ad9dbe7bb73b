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
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.FieldTemplateRepository;
import com.bradevan.safe.persistence.repository.FieldsRepository;
import com.bradevan.safe.persistence.repository.ItemTypeRepository;
import com.bradevan.safe.persistence.repository.ItemTypeSchemeRepository;
import com.bradevan.safe.persistence.repository.ModuleConfigurationRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ObjectiveServiceImpl implements ObjectiveService {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(ObjectiveServiceImpl.class);

	/**
	 * Returns the edit-modal setup for objectives, objective groups and key results. It finds or
	 * creates the item types, field templates and item type schemes, brings older stored templates
	 * up to the current field layout, and attaches statuses and menu options. Repeated calls reuse
	 * what the first call saved.
	 */
	@Override
	public HashMap<String, Object> getObjectiveEditModalTemplate(String sessionId) throws Exception {
		// The same code list is reused for the field template lookup below.
		List<String> whereInClause = new ArrayList<String>();
		whereInClause.add(EnumKendis.GROUP_OBJECTIVE.getCode());
		whereInClause.add(EnumKendis.OBJECTIVE.getCode());
		whereInClause.add(EnumKendis.OBJECTIVE_KEY_RESULT.getCode());
		List<ItemType> itemTypes = itemTypeRepository.findByTitleIn(whereInClause);
		Session session = sessionRepository.findById(sessionId);
		ItemType objectiveItemType = new ItemType();
		ItemType objectiveGroupItemType = new ItemType();
		ItemType okrItemType = new ItemType();
		// Rows are matched by title. A type with no row keeps its blank instance, so its id stays
		// invalid and it is created next.
		if(itemTypes.size() > 0) {
			for (ItemType it : itemTypes) {
				if(it.getTitle().equals(EnumKendis.OBJECTIVE.getCode()))
					objectiveItemType = it;
				else if(it.getTitle().equals(EnumKendis.GROUP_OBJECTIVE.getCode()))
					objectiveGroupItemType = it;
				else if(it.getTitle().equals(EnumKendis.OBJECTIVE_KEY_RESULT.getCode()))
					okrItemType =  it;
			}
		}
		// Each save result replaces the local instance so that it carries a persisted id. The
		// schemes built further down link these instances.
		if(!PropertyValidator.isValid(objectiveGroupItemType.getId())) {
			objectiveGroupItemType.setTitle(EnumKendis.GROUP_OBJECTIVE.getCode());
			objectiveGroupItemType.setNested(false);
			objectiveGroupItemType = itemTypeRepository.save(objectiveGroupItemType);
		}
		if(!PropertyValidator.isValid(objectiveItemType.getId())) {
			objectiveItemType.setTitle(EnumKendis.OBJECTIVE.getCode());
			objectiveItemType.setNested(false);
			objectiveItemType = itemTypeRepository.save(objectiveItemType);
		}
		if(!PropertyValidator.isValid(okrItemType.getId())) {
			okrItemType.setTitle(EnumKendis.OBJECTIVE_KEY_RESULT.getCode());
			okrItemType.setNested(false);
			okrItemType = itemTypeRepository.save(okrItemType);
		}
		
		// Templates are matched by the literal type strings checked in the loop, not by the enum
		// codes used in the query.
		List<FieldTemplate> fieldTemplates = fieldTemplateRepository.findByTypeIn(whereInClause);
		FieldTemplate objFT = new FieldTemplate();
		FieldTemplate objGroupFT = new FieldTemplate();
		FieldTemplate okrFT = new FieldTemplate();
		if(fieldTemplates.size() > 0) {
			for (FieldTemplate ft : fieldTemplates) {
				if(ft.getType().equals("Objective"))
					objFT = ft;
				else if(ft.getType().equals("group_objective"))
					objGroupFT = ft;
				else if(ft.getType().equals("KR"))
					okrFT = ft;
			}
		}
		
		// Only a stored objective template is upgraded here. A missing one is built later with the
		// full layout, so these checks do not run on a fresh template.
		if(PropertyValidator.isValid(objFT.getId())) {
			List<Fields> existingFields = objFT.getConfiguredFields();
            // Assumes the first configured field is the group holding the sub fields. An empty
            // configured list throws here.
            List<Fields> existingSubFields = existingFields.get(0).getGroupFields();
            
            // Check if "Time Period" field exists
            Fields timePeriodField = existingSubFields.stream()
                .filter(f -> f.getTitle().equals("Time Period"))
                .findAny()
                .orElse(null);
            
            // Time Period goes into the Start Date slot with the fixed code "4", and Start Date
            // plus every later field shift up by one. The save below runs even when no Start Date
            // was found and nothing was inserted.
            if(!PropertyValidator.isValid(timePeriodField)) {
                // Find position of "Start Date"
                int startDateIndex = -1;
                for(int i = 0; i < existingSubFields.size(); i++) {
                    if("Start Date".equals(existingSubFields.get(i).getTitle())) {
                        startDateIndex = i;
                        break;
                    }
                }
                
                if(startDateIndex != -1) {
                    // Add "Time Period" field
                    existingSubFields.add(startDateIndex, new Fields("4", "Time Period", "time-period", 
                        new ArrayList<>(), false, false, false, false, null, null, 4, null));
                    
                    // Adjust the position of fields after insertion
                    for(int i = startDateIndex + 1; i < existingSubFields.size(); i++) {
                        Fields field = existingSubFields.get(i);
                        // A null or non-numeric code throws here. Nothing catches it, so the whole
                        // call fails.
                        int currentCode = Integer.parseInt(field.getCode());
                        field.setCode(String.valueOf(currentCode + 1));
                    }
                }
                
                // Save the updated field template
                existingSubFields = fieldsRepository.save(existingSubFields);
                // Sub fields are saved first and re-attached, then the parent list, then the
                // template. Each step stores what the previous save returned.
                existingFields.get(0).setGroupFields(existingSubFields);
                existingFields = fieldsRepository.save(existingFields);
                objFT.setConfiguredFields(existingFields);
                objFT.setType("Objective");
                objFT = fieldTemplateRepository.save(objFT);
            }

			// Sub fields are read again from the saved parent, so the next check works on the list
			// the save returned.
			if (existingFields != null && existingFields.size() > 0 && existingFields.get(0).getGroupFields() != null) {
				existingSubFields = existingFields.get(0).getGroupFields();
			}
			
			// Check if "Teams" field exists
            Fields teamsField = existingSubFields.stream()
                .filter(f -> f.getTitle().equals("Teams"))
                .findAny()
                .orElse(null);
            
            // Teams takes the Time Period slot and its code. Failing that, it goes right after
            // Objective Groups with that code plus one. Failing both, it goes to the top with the
            // first field's code. An empty list gets nothing. Example: Time Period at index 4 with
            // code "5" gives Teams at index 4 with code "5", and Time Period moves to index 5 with
            // code "6".
            if(!PropertyValidator.isValid(teamsField)) {
                // Find position of "Time Period" or "Objective Groups"
                int timePeriodIndex = -1;
                int objectiveGroupsIndex = -1;
                for(int i = 0; i < existingSubFields.size(); i++) {
                    if("Time Period".equals(existingSubFields.get(i).getTitle())) {
                        timePeriodIndex = i;
                    } else if("Objective Groups".equals(existingSubFields.get(i).getTitle())) {
                        objectiveGroupsIndex = i;
                    }
                }
                
                int insertIndex = -1;
                int teamsCode = 0;
                if(timePeriodIndex != -1) {
                    insertIndex = timePeriodIndex;
                    // Unguarded parse: a non-numeric code fails the whole call.
                    teamsCode = Integer.parseInt(existingSubFields.get(timePeriodIndex).getCode());
                } else if(objectiveGroupsIndex != -1) {
                    insertIndex = objectiveGroupsIndex + 1;
                    teamsCode = Integer.parseInt(existingSubFields.get(objectiveGroupsIndex).getCode()) + 1;
                } else if(existingSubFields.size() > 0) {
                    insertIndex = 0;
                    teamsCode = Integer.parseInt(existingSubFields.get(0).getCode());
                }
                
                if(insertIndex != -1) {
                    // Add "Teams" field
                    existingSubFields.add(insertIndex, new Fields(String.valueOf(teamsCode), "Teams", "multiselect", 
                        new ArrayList<>(), false, false, false, false, null, null, 4, null));
                    
                    // Adjust the position of fields after insertion
                    int startUpdateIndex = (timePeriodIndex != -1) ? timePeriodIndex + 1 : insertIndex + 1;
                    // The start index is insertIndex + 1 in every branch, so only the fields after
                    // Teams are renumbered.
                    for(int i = startUpdateIndex; i < existingSubFields.size(); i++) {
                        Fields field = existingSubFields.get(i);
                        int currentCode = Integer.parseInt(field.getCode());
                        field.setCode(String.valueOf(currentCode + 1));
                    }
                    
                    // Save the updated field template
                    existingSubFields = fieldsRepository.save(existingSubFields);
                    existingFields.get(0).setGroupFields(existingSubFields);
                    existingFields = fieldsRepository.save(existingFields);
                    objFT.setConfiguredFields(existingFields);
                    objFT = fieldTemplateRepository.save(objFT);
                }
            }

			if (existingFields != null && existingFields.size() > 0 && existingFields.get(0).getGroupFields() != null) {
				existingSubFields = existingFields.get(0).getGroupFields();
			}
			
			// Check if "End Time Period" field exists
            Fields endTimePeriodFieldObj = existingSubFields.stream()    
                .filter(f -> f.getTitle().equals("End Time Period"))
                .findAny()
                .orElse(null);
            
            // End Time Period goes directly after Time Period and takes its code plus one. Without
            // a Time Period nothing is added.
            if(!PropertyValidator.isValid(endTimePeriodFieldObj)) {
                // Find position right after "Time Period"
                int timePeriodIndexForEnd = -1;
                for(int i = 0; i < existingSubFields.size(); i++) {
                    if("Time Period".equals(existingSubFields.get(i).getTitle())) {
                        timePeriodIndexForEnd = i;
                        break;
                    }
                }
                
                if(timePeriodIndexForEnd != -1) {
                    int insertIndexEnd = timePeriodIndexForEnd + 1;
                    
                    // A parse failure is logged and skips the saves. Any insert or renumbering
                    // done before the failure stays in the in-memory list.
                    try {
                        int nextCodeEnd = Integer.parseInt(existingSubFields.get(timePeriodIndexForEnd).getCode()) + 1;
                        
                        // Add "End Time Period" field
                        existingSubFields.add(insertIndexEnd, new Fields(String.valueOf(nextCodeEnd), "End Time Period", "time-period", 
                            new ArrayList<>(), false, false, false, false, null, null, 4, null));
                        
                        // Adjust the position of fields after insertion
                        for(int i = insertIndexEnd + 1; i < existingSubFields.size(); i++) {
                            Fields field = existingSubFields.get(i);
                            int currentCode = Integer.parseInt(field.getCode());
                            field.setCode(String.valueOf(currentCode + 1));
                        }
                        
                        // Save the updated field template
                        existingSubFields = fieldsRepository.save(existingSubFields);
                        existingFields.get(0).setGroupFields(existingSubFields);
                        existingFields = fieldsRepository.save(existingFields);
                        objFT.setConfiguredFields(existingFields);
                        objFT.setType("Objective");
                        objFT = fieldTemplateRepository.save(objFT);
                    } catch (Exception e) {
                        LOGGER.error("Illegal format in getCode :{}", StringUtils.getTraceString(e));
                    }
                }
            }
		}
		
		// The group template is only ever created, never upgraded. Its first field, the color
		// picker, has an empty title.
		if (!PropertyValidator.isValid(objGroupFT.getId())) {
			List<Fields> fields = new ArrayList<>();
			
			fields.add(new Fields("1", "", "colorpicker", null, false, false, false, false, null, null, null));
			fields.add(new Fields("2", "Title", "textfield", null, false, true, false, false, null, null, null));
			fields.add(new Fields("3", "Description", "textarea", null, false, false, false, false, null, null, null));
			fields.add(new Fields("4", "Status", "status", new ArrayList<>(), false, false, false, false, null, null, 4, null));
			fields.add(new Fields("5", "Responsible", "userpicker", null, false, false, false, false, null, null, 4, null));
			
			fields = fieldsRepository.save(fields);
			objGroupFT.setConfiguredFields(fields);
			objGroupFT.setType("group_objective");
			objGroupFT = fieldTemplateRepository.save(objGroupFT);
		}

		// Overview must stay first because the upgrade path above reads the sub fields from
		// get(0). Its sub field codes run 1 to 10 in list order.
		if(!PropertyValidator.isValid(objFT.getId())) {
			List<Fields> fields = new ArrayList<>();
			List<String> typeOptions = new ArrayList<>();
			typeOptions.add("Committed");
			typeOptions.add("Uncommitted");
				
			fields.add(new Fields("1", "Overview", "", null, false, false, false, true, null, null, null));
			fields.add(new Fields("3", "Business Value", "", null, false, false, false, true, null, null, null));
		
			// Parents are saved before their sub lists exist and saved again once the sub lists
			// are linked.
			fields = fieldsRepository.save(fields);
				
			List<Fields> subFieldsForOverview = new ArrayList<>();
			subFieldsForOverview.add(new Fields("1", "Status", "status", new ArrayList<>(), false, false, false, false, null, null, 4, null));
			subFieldsForOverview.add(new Fields("2", "Type", "singleselect", typeOptions, false, true, false, false, null, null, 4, null));
			subFieldsForOverview.add(new Fields("3", "Objective Groups", "teams-and-groups", new ArrayList<>(), false, false, false, false, null, null, 4, null));
			subFieldsForOverview.add(new Fields("4", "Teams", "multiselect", new ArrayList<>(), false, false, false, false, null, null, 4, null));
			subFieldsForOverview.add(new Fields("5", "Time Period", "time-period", new ArrayList<>(), false, false, false, false, null, null, 4, null));
			subFieldsForOverview.add(new Fields("6", "End Time Period", "time-period", new ArrayList<>(), false, false, false, false, null, null, 4, null));
			subFieldsForOverview.add(new Fields("7", "Start Date", "datepicker", null, false, false, false, false, null, null, 3, null));
			subFieldsForOverview.add(new Fields("8", "End Date", "datepicker", null, false, false, false, false, null, null, 3, null));
			subFieldsForOverview.add(new Fields("9", "Responsible", "userpicker", null, false, false, false, false, null, null, 4, null));
			subFieldsForOverview.add(new Fields("10", "Description", "textarea", null, false, false, false, false, null, null, 7, null));
			
			subFieldsForOverview = fieldsRepository.save(subFieldsForOverview);
				
			List<Fields> subFieldsForBusinessValue = new ArrayList<>();
			subFieldsForBusinessValue.add(new Fields("1", "BV Plan", "numberfield", null, false, false, false, false, null, null, 1, null));
			subFieldsForBusinessValue.add(new Fields("2", "BV Actual", "numberfield", null, false, false, false, false, null, null, 1, null));
				
			subFieldsForBusinessValue = fieldsRepository.save(subFieldsForBusinessValue);
				
			// Index 0 is Overview and index 1 is Business Value, following the add order above.
			fields.get(0).setGroupFields(subFieldsForOverview);
			fields.get(1).setGroupFields(subFieldsForBusinessValue);
		
			fields = fieldsRepository.save(fields);
			objFT.setConfiguredFields(fields);
			objFT.setType("Objective");
			objFT = fieldTemplateRepository.save(objFT);
		}

		// The key result upgrade mirrors the objective one. Here Time Period gets the fixed code
		// "2" in the Start Date slot.
		if(PropertyValidator.isValid(okrFT.getId())) {
			List<Fields> existingFields = okrFT.getConfiguredFields();
            List<Fields> existingSubFields = existingFields.get(0).getGroupFields();
            
            // Check if "Time Period" field exists
            Fields timePeriodField = existingSubFields.stream()
                .filter(f -> f.getTitle().equals("Time Period"))
                .findAny()
                .orElse(null);
            
            if(!PropertyValidator.isValid(timePeriodField)) {
                // Find position of "Start Date"
                int startDateIndex = -1;
                for(int i = 0; i < existingSubFields.size(); i++) {
                    if("Start Date".equals(existingSubFields.get(i).getTitle())) {
                        startDateIndex = i;
                        break;
                    }
                }
                
                if(startDateIndex != -1) {
                    // Add "Time Period" field
                    existingSubFields.add(startDateIndex, new Fields("2", "Time Period", "time-period", 
                        new ArrayList<>(), false, false, false, false, null, null, 4, null));
                    
                    // Adjust the position of fields after insertion
                    for(int i = startDateIndex + 1; i < existingSubFields.size(); i++) {
                        Fields field = existingSubFields.get(i);
                        int currentCode = Integer.parseInt(field.getCode());
                        field.setCode(String.valueOf(currentCode + 1));
                    }
                }
                
                // Save the updated field template
                existingSubFields = fieldsRepository.save(existingSubFields);
				existingFields.get(0).setGroupFields(existingSubFields);
				existingFields = fieldsRepository.save(existingFields);
                okrFT.setConfiguredFields(existingFields);
                okrFT.setType(EnumKendis.OBJECTIVE_KEY_RESULT.getCode());
                okrFT = fieldTemplateRepository.save(okrFT);
            }

			// Check if "End Time Period" field exists
            Fields endTimePeriodFieldKr = existingSubFields.stream()    
                .filter(f -> f.getTitle().equals("End Time Period"))
                .findAny()
                .orElse(null);
            
            // Unlike the objective path, a missing or invalid Time Period code does not stop the
            // insert.
            if(!PropertyValidator.isValid(endTimePeriodFieldKr)) {
                // Find position right after "Time Period"
                int timePeriodIndexKr = -1;
                for(int i = 0; i < existingSubFields.size(); i++) {
                    if("Time Period".equals(existingSubFields.get(i).getTitle())) {
                        timePeriodIndexKr = i;
                        break;
                    }
                }
                
                if(timePeriodIndexKr != -1) {
                    int insertIndexKr = timePeriodIndexKr + 1;
                    
                    // Get the next available code
                    String timePeriodCode = existingSubFields.get(timePeriodIndexKr).getCode();
                    try {
                        // If the Time Period code is invalid, insertIndexKr + 1 is used. Example:
                        // Time Period at index 2 with code "3" puts End Time Period at index 3
                        // with code "4".
                        int nextCodeKr = PropertyValidator.isValid(timePeriodCode) ? 
                            Integer.parseInt(timePeriodCode) + 1 : insertIndexKr + 1;
                        
                        // Add "End Time Period" field
                        existingSubFields.add(insertIndexKr, new Fields(String.valueOf(nextCodeKr), "End Time Period", "time-period", 
                            new ArrayList<>(), false, false, false, false, null, null, 4, null));
                        
                        // Adjust the position of fields after insertion
                        for(int i = insertIndexKr + 1; i < existingSubFields.size(); i++) {
                            Fields field = existingSubFields.get(i);
                            String code = field.getCode();
                            // Fields with an invalid code keep it, and only the numeric ones
                            // shift.
                            if(PropertyValidator.isValid(code)) {
                                field.setCode(String.valueOf(Integer.parseInt(code) + 1));
                            }
                        }
                        
						existingSubFields = fieldsRepository.save(existingSubFields);
						existingFields.get(0).setGroupFields(existingSubFields);
						existingFields = fieldsRepository.save(existingFields);
                        okrFT.setConfiguredFields(existingFields);
                        okrFT.setType("KR");
                        okrFT = fieldTemplateRepository.save(okrFT);
                    } catch (Exception e) {
                        LOGGER.error("Illegal format in getCode :{}", StringUtils.getTraceString(e));
                    }
                }
            }

			// Check if "Teams" field exists
            Fields teamsFieldInKr = existingSubFields.stream()
                .filter(f -> f.getTitle().equals("Teams"))
                .findAny()
                .orElse(null);
            
            // Key result placement differs from objectives. Teams goes after Responsible, else at
            // the Description slot, else at the end. When appended, the renumber loop does not
            // run.
            if(!PropertyValidator.isValid(teamsFieldInKr)) {
                // Place after "Responsible", else before "Description", else at the end
                int responsibleIndex = -1;
                int descriptionIndex = -1;
                for(int i = 0; i < existingSubFields.size(); i++) {
                    if("Responsible".equals(existingSubFields.get(i).getTitle())) {
                        responsibleIndex = i;
                    } else if("Description".equals(existingSubFields.get(i).getTitle())) {
                        descriptionIndex = i;
                    }
                }
                
                // Example: Responsible at index 6 with code "7" puts Teams at index 7 with code
                // "8", and every later field gains one.
                int insertIndex = (responsibleIndex != -1) ? responsibleIndex + 1 : (descriptionIndex != -1 ? descriptionIndex : existingSubFields.size());
                int previousCode = 0;
                
                // When Teams lands at index 0, or the previous code is not numeric, previousCode
                // stays 0 and Teams gets "1".
                if(insertIndex - 1 >= 0 && insertIndex - 1 < existingSubFields.size()) {
                    try {
                        previousCode = Integer.parseInt(existingSubFields.get(insertIndex - 1).getCode());
                    } catch(Exception e) {
                        // a non-numeric code is ignored
                    }
                }
                
                // Add "Teams" field
                existingSubFields.add(insertIndex, new Fields(String.valueOf(previousCode + 1), "Teams", "multiselect", 
                    new ArrayList<>(), false, false, false, false, null, null, 4, null));
                
                // Adjust the position of fields after insertion
                for(int i = insertIndex + 1; i < existingSubFields.size(); i++) {
                    Fields field = existingSubFields.get(i);
                    try {
                        int currentCode = Integer.parseInt(field.getCode());
                        field.setCode(String.valueOf(currentCode + 1));
                    } catch(Exception e) {
                        // a non-numeric code is left unchanged
                    }
                }
                
                // Save the updated field template
                existingSubFields = fieldsRepository.save(existingSubFields);
				existingFields.get(0).setGroupFields(existingSubFields);
				existingFields = fieldsRepository.save(existingFields);
                okrFT.setConfiguredFields(existingFields);
                okrFT = fieldTemplateRepository.save(okrFT);
            }
		}
		
		
		// A missing key result template is built with three groups: Overview, Progress Criteria
		// and Business Value.
		if(!PropertyValidator.isValid(okrFT.getId())) {
			List<String> progressOptions = new ArrayList<>();
			
			// Option order matters: for an existing scheme, the branch below removes the option at
			// index 2, which is "By Objectives" in this list.
			progressOptions.add("Target");
			progressOptions.add("By Items");
			progressOptions.add("By Objectives");
			
			List<Fields> fields = new ArrayList<>();;
		
			fields.add(new Fields("1", "Overview", "", null, false, false, false, true, null, null, null));
			fields.add(new Fields("2", "Progress Criteria", "", null, false, false, false, true, null, null, null));
			fields.add(new Fields("3", "Business Value", "", null, false, false, false, true, null, null, null));
			
			fields = fieldsRepository.save(fields);
				
			List<Fields> subFieldsForOverview = new ArrayList<>();
			subFieldsForOverview.add(new Fields("1", "Status", "status", new ArrayList<>(), false, false, false, false, null, null, 4, null));
			subFieldsForOverview.add(new Fields("2", "Teams", "multiselect", new ArrayList<>(), false, false, false, false, null, null, 4, null));
			subFieldsForOverview.add(new Fields("3", "Time Period", "time-period", new ArrayList<>(), false, false, false, false, null, null, 4, null));
			subFieldsForOverview.add(new Fields("4", "End Time Period", "time-period", new ArrayList<>(), false, false, false, false, null, null, 4, null));
			subFieldsForOverview.add(new Fields("5", "Start Date", "datepicker", null, false, false, false, false, null, null, 3, null));
			subFieldsForOverview.add(new Fields("6", "End Date", "datepicker", null, false, false, false, false, null, null, 3, null));
			subFieldsForOverview.add(new Fields("7", "Responsible", "userpicker", null, false, false, false, false, null, null, 4, null));
			subFieldsForOverview.add(new Fields("8", "Description", "textarea", null, false, false, false, false, null, null, 7, null));
			
			subFieldsForOverview = fieldsRepository.save(subFieldsForOverview);
			
			List<Fields> subFieldsForProgressCriteria = new ArrayList<>();
			subFieldsForProgressCriteria.add(new Fields("1", "Progress Criteria", "singleselect", progressOptions, false, false, false, true, null, null, 4, null));
			subFieldsForProgressCriteria.add(new Fields("5", "Start", "numberfield", null, false, false, false, false, null, "Target", 4, null));
			subFieldsForProgressCriteria.add(new Fields("2", "Target Value", "numberfield", null, false, false, false, false, null, "Target", 4, null));
			subFieldsForProgressCriteria.add(new Fields("3", "Unit", "textfield", null, false, false, false, false, null, "Target", 4, null));
			subFieldsForProgressCriteria.add(new Fields("4", "Progress", "numberfield", null, false, false, false, false, null, "Target", 4, null));
			subFieldsForProgressCriteria = fieldsRepository.save(subFieldsForProgressCriteria);
		
			List<Fields> subFieldsForBusinessValue = new ArrayList<>();
			subFieldsForBusinessValue.add(new Fields("1", "BV Plan", "numberfield", null, false, false, false, false, null, null, 1, null));
			subFieldsForBusinessValue.add(new Fields("2", "BV Actual", "numberfield", null, false, false, false, false, null, null, 1, null));
			
			subFieldsForBusinessValue = fieldsRepository.save(subFieldsForBusinessValue);

			fields.get(0).setGroupFields(subFieldsForOverview);
			fields.get(1).setGroupFields(subFieldsForProgressCriteria);
			fields.get(2).setGroupFields(subFieldsForBusinessValue);
		
			fields = fieldsRepository.save(fields);
			okrFT.setConfiguredFields(fields);
			okrFT.setType("KR");
			okrFT = fieldTemplateRepository.save(okrFT);
		}
		
		List<ItemType> itemTypeList = new ArrayList<>();
		itemTypeList.add(objectiveItemType);
		itemTypeList.add(objectiveGroupItemType);
		itemTypeList.add(okrItemType);
		// Only one scheme per item type is expected. If several match, the last one in the list
		// wins.
		List<ItemTypeScheme> itemTypeSchemeList = itemTypeSchemeRepository.findByItemTypeIn(itemTypeList);
		
		ItemTypeScheme objectiveItemTypeScheme = new ItemTypeScheme();
		ItemTypeScheme objectiveGroupItemTypeScheme = new ItemTypeScheme();
		ItemTypeScheme okrItemTypeScheme = new ItemTypeScheme();
		
		// Without a session, null workflow ids are passed and only the workflow type narrows the
		// lookup.
		WorkFlow okr = customRepositoryImpl.findLinkedWorkFlow(session != null ? session.getObjectiveKrWorkFlowId() : null,	WorkFlow.WorkFlowType.KR.name(), null);
		WorkFlow ogr = customRepositoryImpl.findLinkedWorkFlow(session != null ? session.getObjectiveGroupWorkFlowId() : null, WorkFlow.WorkFlowType.group_objective.name(), null);
		WorkFlow obj = customRepositoryImpl.findLinkedWorkFlow(session != null ? session.getObjectiveWorkFlowId()      : null, WorkFlow.WorkFlowType.Objective.name(), null);
		
		if(itemTypeSchemeList.size() > 0) {
			for (ItemTypeScheme itemTypeScheme : itemTypeSchemeList) {
				// Schemes are matched with equals against the item types found or created above.
				if(itemTypeScheme.getItemType().equals(objectiveItemType))
					objectiveItemTypeScheme = itemTypeScheme;
				else if(itemTypeScheme.getItemType().equals(objectiveGroupItemType))
					objectiveGroupItemTypeScheme = itemTypeScheme;
				else if(itemTypeScheme.getItemType().equals(okrItemType))
					okrItemTypeScheme = itemTypeScheme;
			}
		}
		
		// Check if Teams field exists in objectiveItemTypeScheme's fieldsTemplate
		if(PropertyValidator.isValid(objectiveItemTypeScheme.getId())) {
			// The scheme holds its own template, which gets the same Teams and End Time Period
			// upgrades. Time Period is not added at this level.
			FieldTemplate schemeFieldsTemplate = objectiveItemTypeScheme.getFieldsTemplate();
			if(PropertyValidator.isValid(schemeFieldsTemplate) && PropertyValidator.isValid(schemeFieldsTemplate.getId())) {
				List<Fields> schemeFields = schemeFieldsTemplate.getConfiguredFields();
				if(schemeFields != null && schemeFields.size() > 0 && schemeFields.get(0).getGroupFields() != null) {
					List<Fields> schemeSubFields = schemeFields.get(0).getGroupFields();
					
					// Check if "Teams" field exists
					Fields teamsFieldInScheme = schemeSubFields.stream()
						.filter(f -> f.getTitle().equals("Teams"))
						.findAny()
						.orElse(null);
					
					if(!PropertyValidator.isValid(teamsFieldInScheme)) {
						// Find position of "Time Period" or "Objective Groups"
						int timePeriodIndex = -1;
						int objectiveGroupsIndex = -1;
						for(int i = 0; i < schemeSubFields.size(); i++) {
							if("Time Period".equals(schemeSubFields.get(i).getTitle())) {
								timePeriodIndex = i;
							} else if("Objective Groups".equals(schemeSubFields.get(i).getTitle())) {
								objectiveGroupsIndex = i;
							}
						}
						
						int insertIndex = -1;
						int teamsCode = 0;
						if(timePeriodIndex != -1) {
							insertIndex = timePeriodIndex;
							teamsCode = Integer.parseInt(schemeSubFields.get(timePeriodIndex).getCode());
						} else if(objectiveGroupsIndex != -1) {
							insertIndex = objectiveGroupsIndex + 1;
							teamsCode = Integer.parseInt(schemeSubFields.get(objectiveGroupsIndex).getCode()) + 1;
						} else if(schemeSubFields.size() > 0) {
							insertIndex = 0;
							teamsCode = Integer.parseInt(schemeSubFields.get(0).getCode());
						}
						
						if(insertIndex != -1) {
							// Add "Teams" field
							schemeSubFields.add(insertIndex, new Fields(String.valueOf(teamsCode), "Teams", "multiselect", 
								new ArrayList<>(), false, false, false, false, null, null, 4, null));
							
							// Adjust the position of fields after insertion
							int startUpdateIndex = (timePeriodIndex != -1) ? timePeriodIndex + 1 : insertIndex + 1;
							for(int i = startUpdateIndex; i < schemeSubFields.size(); i++) {
								Fields field = schemeSubFields.get(i);
								int currentCode = Integer.parseInt(field.getCode());
								field.setCode(String.valueOf(currentCode + 1));
							}
							
							// Save the updated field template
							schemeSubFields = fieldsRepository.save(schemeSubFields);
							schemeFields.get(0).setGroupFields(schemeSubFields);
							schemeFields = fieldsRepository.save(schemeFields);
							schemeFieldsTemplate.setConfiguredFields(schemeFields);
							schemeFieldsTemplate = fieldTemplateRepository.save(schemeFieldsTemplate);
							objectiveItemTypeScheme.setFieldsTemplate(schemeFieldsTemplate);
							objectiveItemTypeScheme = itemTypeSchemeRepository.save(objectiveItemTypeScheme);
						}
					}
					
					// Check if "End Time Period" field exists in objectiveItemTypeScheme
					Fields endTimePeriodFieldInScheme = schemeSubFields.stream()
						.filter(f -> f.getTitle().equals("End Time Period"))
						.findAny()
						.orElse(null);
					
					// The check runs on the list returned by the Teams save above, if one
					// happened.
					if(!PropertyValidator.isValid(endTimePeriodFieldInScheme)) {
						// Find position right after "Time Period"
						int timePeriodIndexForEnd = -1;
						for(int i = 0; i < schemeSubFields.size(); i++) {
							if("Time Period".equals(schemeSubFields.get(i).getTitle())) {
								timePeriodIndexForEnd = i;
								break;
							}
						}
						
						if(timePeriodIndexForEnd != -1) {
							int insertIndexEnd = timePeriodIndexForEnd + 1;
							
							try {
								int nextCodeEnd = Integer.parseInt(schemeSubFields.get(timePeriodIndexForEnd).getCode()) + 1;
								
								// Add "End Time Period" field
								schemeSubFields.add(insertIndexEnd, new Fields(String.valueOf(nextCodeEnd), "End Time Period", "time-period", 
									new ArrayList<>(), false, false, false, false, null, null, 4, null));
								
								// Adjust the position of fields after insertion
								for(int i = insertIndexEnd + 1; i < schemeSubFields.size(); i++) {
									Fields field = schemeSubFields.get(i);
									int currentCode = Integer.parseInt(field.getCode());
									field.setCode(String.valueOf(currentCode + 1));
								}
								
								// Save the updated field template
								schemeSubFields = fieldsRepository.save(schemeSubFields);
								schemeFields.get(0).setGroupFields(schemeSubFields);
								schemeFields = fieldsRepository.save(schemeFields);
								schemeFieldsTemplate.setConfiguredFields(schemeFields);
								schemeFieldsTemplate = fieldTemplateRepository.save(schemeFieldsTemplate);
								objectiveItemTypeScheme.setFieldsTemplate(schemeFieldsTemplate);
								objectiveItemTypeScheme = itemTypeSchemeRepository.save(objectiveItemTypeScheme);
							} catch (Exception e) {
								LOGGER.error("Illegal format in getCode when adding End Time Period to scheme: {}", StringUtils.getTraceString(e));
							}
						}
					}
				}
			}
		}

		// A scheme is created only when none was found. A workflow is attached only if the lookup
		// returned one; otherwise it is left unset.
		if(!PropertyValidator.isValid(objectiveItemTypeScheme.getId())) {
			objectiveItemTypeScheme.setItemType(objectiveItemType);
			objectiveItemTypeScheme.setFieldsTemplate(objFT);
			if(PropertyValidator.isValid(ogr))
				objectiveItemTypeScheme.setWorkflow(ogr);
			objectiveItemTypeScheme = itemTypeSchemeRepository.save(objectiveItemTypeScheme);
		}

		if(!PropertyValidator.isValid(objectiveGroupItemTypeScheme.getId())) {
			objectiveGroupItemTypeScheme.setItemType(objectiveGroupItemType);
			if(PropertyValidator.isValid(obj))
				objectiveGroupItemTypeScheme.setWorkflow(obj);
			objectiveGroupItemTypeScheme.setFieldsTemplate(objGroupFT);
			objectiveGroupItemTypeScheme = itemTypeSchemeRepository.save(objectiveGroupItemTypeScheme);
		}

		if(!PropertyValidator.isValid(okrItemTypeScheme.getId())) {
			okrItemTypeScheme.setItemType(okrItemType);
			if(PropertyValidator.isValid(okr))
				okrItemTypeScheme.setWorkflow(okr);
			okrItemTypeScheme.setFieldsTemplate(okrFT);
			okrItemTypeScheme = itemTypeSchemeRepository.save(okrItemTypeScheme);
		}else {
			// For an existing key result scheme with a session, the third option of the nested
			// Progress Criteria field is dropped from the returned data. remove(2) throws if fewer
			// than three options are stored. No repository save is called for this change in this
			// method.
			if(PropertyValidator.isValid(session) && PropertyValidator.isValid(okrItemTypeScheme.getFieldsTemplate())) {
				for (Fields field : okrItemTypeScheme.getFieldsTemplate().getConfiguredFields()) {
					if(field.getTitle().equals("Progress Criteria")) {
						for (Fields groupedField : field.getGroupFields()) {
							if(groupedField.getTitle().equals("Progress Criteria")) {
								List<String> options = groupedField.getOptions();
								options.remove(2);
								groupedField.setOptions(options);
							}
						}
					}
				}
			}
		}
		
		// Response keys: objectiveTemplate, groupTemplate and okrTemplate, each holding a scheme
		// and its statuses, plus objectiveMenuOptions.
		HashMap<String, Object> jsonResponse = new HashMap<>();
		HashMap<String, Object> objResponse = new HashMap<>();
		HashMap<String, Object> objGroupResponse = new HashMap<>();
		HashMap<String, Object> okrResponse = new HashMap<>();
		
		// Statuses are looked up per workflow found above, even if that lookup returned nothing.
		List<Status> okrStatuses = statusRepository.findByWorkFlow(okr);
		List<Status> objStatuses = statusRepository.findByWorkFlow(obj);
		List<Status> objGrpStatuses = statusRepository.findByWorkFlow(ogr);

		objResponse.put("statuses", objStatuses);
		objResponse.put("scheme", objectiveItemTypeScheme);
		objGroupResponse.put("scheme", objectiveGroupItemTypeScheme);
		objGroupResponse.put("statuses", objGrpStatuses);
		okrResponse.put("statuses", okrStatuses);
		okrResponse.put("scheme", okrItemTypeScheme);
		
		
		jsonResponse.put("objectiveTemplate", objResponse);
		jsonResponse.put("groupTemplate", objGroupResponse);
		jsonResponse.put("okrTemplate", okrResponse);
		
		// Menu options shown or hidden in the Objective/KR design
		
		ModuleConfiguration objectiveMenuPermission = moduleConfigurationRepository.findOneBySessionId(sessionId);
		// Menu options are created once per session id and saved, so later calls return the stored
		// record unchanged.
		if(!PropertyValidator.isValid(objectiveMenuPermission)) {
			objectiveMenuPermission = new ModuleConfiguration();
			// A missing session id is stored as "-1". This reassignment happens after every other
			// use of sessionId in this method.
			if(!PropertyValidator.isValid(sessionId)) {
				sessionId ="-1";
			}
			// With no usable session, the key result menu is on and both BV achievement menus are
			// off. With a session, the reverse applies.
			if(sessionId.equals("-1") || !PropertyValidator.isValid(session)) {
				objectiveMenuPermission.setOkrEnabled(true);
				objectiveMenuPermission.setOkrBVAchievementEnabled(false);
				objectiveMenuPermission.setBVAchievementEnabled(false);
			}else {
				objectiveMenuPermission.setOkrEnabled(false);
				objectiveMenuPermission.setOkrBVAchievementEnabled(true);
				objectiveMenuPermission.setBVAchievementEnabled(true);
			}
			objectiveMenuPermission.setStatusEnabled(true);
			objectiveMenuPermission.setProgressEnabled(true);
			objectiveMenuPermission.setUnCommittedEnabled(true);
			objectiveMenuPermission.setSessionId(sessionId);
			moduleConfigurationRepository.save(objectiveMenuPermission);
		}
		jsonResponse.put("objectiveMenuOptions", objectiveMenuPermission);
		return jsonResponse;
	}

	@Autowired
	private ItemTypeRepository itemTypeRepository;
	
	@Autowired
	private SessionRepository sessionRepository;
	
	@Autowired 
	private FieldTemplateRepository fieldTemplateRepository;
	
	@Autowired
	private FieldsRepository fieldsRepository;
	
	@Autowired
	private ItemTypeSchemeRepository itemTypeSchemeRepository;
	
	@Autowired
	private StatusRepository statusRepository;
	
	@Autowired 
	private ModuleConfigurationRepository moduleConfigurationRepository;
	
	@Autowired
	private CustomRepositoryImpl customRepositoryImpl;
}
