package com.bradevan.safe.service;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.FieldTemplate;
import com.bradevan.safe.persistence.entity.Fields;
import com.bradevan.safe.persistence.entity.ItemType;
import com.bradevan.safe.persistence.entity.ItemTypeScheme;
import com.bradevan.safe.persistence.entity.ObjectiveCustomView;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.utils.PropertyValidator;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ObjectiveServiceImpl implements ObjectiveService {

	@Autowired
	private StatusRepository statusRepository;

	/**
	 * Applies imported row values to the item's {@link Fields}: BV plan/actual,
	 * KR type, time period with start and end date, and responsible.
	 * Uses the template's overview/time-period fields when configured; otherwise
	 * sets root fields for backward compatibility.
	 */
	private void applyImportRowFields(BaseItem item, Map<String, Object> row, FieldTemplate template,
			Map<String, User> usersByEmail, boolean isSessionBased) throws Exception {
		// Ensure Time Period is present with default (current year) if missing
		// For session-based imports, do NOT set default values
		Object timePeriodValue = row.get("Time Period");
		boolean needsDefault = false;
		if (!row.containsKey("Time Period") || timePeriodValue == null) {
			needsDefault = true;
		} else {
			String timePeriodStr = String.valueOf(timePeriodValue).trim();
			// A value that prints as the text "null" counts as missing, the same as an absent key
			// or a real null.
			if (timePeriodStr.isEmpty() || timePeriodStr.equals("null")) {
				needsDefault = true;
			}
		}
		
		// Only set default time period for non-session-based imports
		if (needsDefault && !isSessionBased) {
			int currentYear = LocalDate.now().getYear();
			// This writes into the caller's row map, so the check further down finds a Time Period
			// for every non-session import and it is parsed like a supplied value. The value is
			// "Year - " followed by the current four-digit year.
			row.put("Time Period", "Year - " + currentYear);
		}

		// Try to apply to Template Fields if available
		if (template != null && PropertyValidator.isValid(template.getConfiguredFields())) {
			
			// Build a map of field labels (lower-cased title) to IDs
			Map<String, String> labelToId = new HashMap<>();
			for (Fields topField : template.getConfiguredFields()) {
				if (PropertyValidator.isValid(topField.getGroupFields())) {
					for (Fields subField : topField.getGroupFields()) {
						if (PropertyValidator.isValid(subField.getTitle()) && PropertyValidator.isValid(subField.getId())) {
							// Keys are lower-cased titles, so later lookups must use lower case. A
							// duplicate title keeps the last id seen, and a group's own title is
							// never mapped, only its sub-fields.
							labelToId.put(subField.getTitle().toLowerCase(), subField.getId());
						}
					}
				} else if (PropertyValidator.isValid(topField.getTitle()) && PropertyValidator.isValid(topField.getId())) {
					labelToId.put(topField.getTitle().toLowerCase(), topField.getId());
				}
			}

			Map<String, Object> fields = new HashMap<>();

			// BV Plan / Actual -> Numeric Fields
			// Support both "BV Plan"/"BV Actual" and "Plan Value"/"Actual Value" column names
			if (row.containsKey("BV Plan")) {
				// The key decides, not its value. If "BV Plan" is present but null, "Plan Value"
				// is never consulted and no plan field is written.
				putIfPresentByLabel(row, fields, labelToId, "BV Plan");
			} else {
				putIfPresentByLabel(row, fields, labelToId, "Plan Value");
			}
			
			if (row.containsKey("BV Actual")) {
				putIfPresentByLabel(row, fields, labelToId, "BV Actual");
			} else {
				putIfPresentByLabel(row, fields, labelToId, "Actual Value");
			}

			// KR Type -> Smart Fields of type dropdown/selector
			// Default to "Target" unless there are child items linked
			String krTypeValue = null;
			
			// Check if KR Type is explicitly provided
			Object krTypeObj = row.get("KR Type");
			if (krTypeObj != null) {
				String krTypeStr = String.valueOf(krTypeObj).trim();
				if (!krTypeStr.isEmpty() && !krTypeStr.equals("null")) {
					// Validate the value - must be "Target" or "By Items"
					if ("Target".equalsIgnoreCase(krTypeStr) || "By Items".equalsIgnoreCase(krTypeStr)) {
						// The original casing is kept (for example "target"). That is why the
						// Target check below compares case-insensitively.
						krTypeValue = krTypeStr;
					}
				}
			}
			
			// If KR Type is not set or invalid, check if child items are linked
			if (krTypeValue == null || krTypeValue.isEmpty()) {
				// Check if there are any child items linked in the row
				boolean hasLinkedItems = hasLinkedItemsInRow(row);
				krTypeValue = hasLinkedItems ? "By Items" : "Target";
			}

			// Check for KR Type field in labelToId
			String krTypeFieldId = labelToId.get("kr type");
			String progressCriteriaFieldId = labelToId.get("progress criteria");
			
			// Set KR Type and Progress Criteria fields
			if (krTypeFieldId != null && krTypeValue != null) {
				// KR Type and Progress Criteria receive the same string when both fields exist.
				fields.put(krTypeFieldId, krTypeValue);
			}
			if (progressCriteriaFieldId != null && krTypeValue != null) {
				fields.put(progressCriteriaFieldId, krTypeValue);
			}
			
			// Populate numeric fields based on KR Type
			if (krTypeValue != null && "Target".equalsIgnoreCase(krTypeValue)) {
				// When KR Type is "Target", populate target-related fields
				putKrNumericField(row, fields, labelToId, "KR Start Value", "start");
				putKrNumericField(row, fields, labelToId, "KR Target Value", "target value");
				putKrNumericField(row, fields, labelToId, "KR Progress", "progress");
			}

			String timePeriodFieldId = null;
			String endTimePeriodFieldId = null;
			String startDateFieldId = null;
			String endDateFieldId = null;
			String responsibleFieldId = null;

			if (PropertyValidator.isValid(template.getConfiguredFields())) {
				for (Fields f : template.getConfiguredFields()) {
					// Titles are matched case-sensitively here and only in the first "Overview"
					// group that has sub-fields. Ids not found this way fall back to the
					// lower-cased labelToId lookup.
					if ("Overview".equalsIgnoreCase(f.getTitle()) && PropertyValidator.isValid(f.getGroupFields())) {
						for (Fields sub : f.getGroupFields()) {
							if ("Time Period".equals(sub.getTitle())) {
								timePeriodFieldId = sub.getId();
							} else if ("End Time Period".equals(sub.getTitle())) {
								endTimePeriodFieldId = sub.getId();
							} else if ("Start Date".equals(sub.getTitle())) {
								startDateFieldId = sub.getId();
							} else if ("End Date".equals(sub.getTitle())) {
								endDateFieldId = sub.getId();
							} else if ("Responsible".equals(sub.getTitle())) {
								responsibleFieldId = sub.getId();
							}
						}
						break;
					}
				}
			}
			
			// Fallback if not found in template
			String timePeriodFieldIdToUse = timePeriodFieldId != null ? timePeriodFieldId
					: labelToId.get("time period");
			// For non-session imports this is always true because of the default put above, so
			// only session-based rows without a Time Period reach the else branch.
			if (row.containsKey("Time Period") && row.get("Time Period") != null) {
				if (PropertyValidator.isValid(timePeriodFieldIdToUse)) {
					Object val = buildTimePeriodFieldValue(row.get("Time Period"));
					if (val != null) {
						fields.put(timePeriodFieldIdToUse, val);
						
						// Handle End Time Period if present
						Object endVal = null;
						// End Time Period is read only after the start period parsed. An
						// unparseable start period also drops the end period.
						if (row.containsKey("End Time Period") && row.get("End Time Period") != null &&
							PropertyValidator.isValid(endTimePeriodFieldId)) {
							endVal = buildTimePeriodFieldValue(row.get("End Time Period"));
							if (endVal != null) {
								fields.put(endTimePeriodFieldId, endVal);
							}
						}
						
						if (val instanceof Map) {
							Map<String, Object> map = (Map<String, Object>) val;
							// buildTimePeriodFieldValue maps must hold "title" as a String and
							// "selectedYear" as an Integer. Any other type fails these casts with
							// ClassCastException.
							String pTitle = (String) map.get("title");
							Integer year = (Integer) map.get("selectedYear");
							if (pTitle != null && year != null) {
								Date[] dates;
								// If End Time Period is also present, use it for end date calculation
								if (endVal instanceof Map) {
									Map<String, Object> endMap = (Map<String, Object>) endVal;
									String endTitle = (String) endMap.get("title");
									Integer endYear = (Integer) endMap.get("selectedYear");
									if (endTitle != null && endYear != null) {
										dates = calculateDatesFromTimePeriodRange(pTitle, year, endTitle, endYear);
									} else {
										dates = calculateDatesFromTimePeriod(pTitle, year);
									}
								} else {
									dates = calculateDatesFromTimePeriod(pTitle, year);
								}
								if (dates != null) {
									String sId = startDateFieldId != null ? startDateFieldId
											: labelToId.get("start date");
									String eId = endDateFieldId != null ? endDateFieldId : labelToId.get("end date");
									// A new formatter is created per row because SimpleDateFormat
									// is not thread-safe. UTC plus the literal 'Z' gives ISO-8601
									// instants of the form yyyy-MM-ddTHH:mm:ss.SSSZ.
									SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
									sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
									// dates[0] is the start and dates[1] is the end. Either field
									// is skipped when the template has no matching id.
									if (sId != null)
										fields.put(sId, sdf.format(dates[0]));
									if (eId != null)
										fields.put(eId, sdf.format(dates[1]));
								}
							}
						}
					} else {
						// Invalid format provided - use default time period only for non-session-based
						// For session-based imports, leave empty
						if (PropertyValidator.isValid(timePeriodFieldIdToUse) && !isSessionBased) {
							setDefaultTimePeriod(fields, timePeriodFieldIdToUse, startDateFieldId, endDateFieldId, labelToId);
						}
					}
				}
			} else {
				// No time period value provided - use default only for non-session-based
				// For session-based imports, leave empty
				if (PropertyValidator.isValid(timePeriodFieldIdToUse) && !isSessionBased) {
					setDefaultTimePeriod(fields, timePeriodFieldIdToUse, startDateFieldId, endDateFieldId, labelToId);
				}
			}

			// Responsible
			if (row.containsKey("Responsible") && row.get("Responsible") != null) {
				String fieldId = responsibleFieldId != null ? responsibleFieldId : labelToId.get("responsible");
				if (PropertyValidator.isValid(fieldId)) {
					Object respVal = row.get("Responsible");
					String email = null;
					if (respVal instanceof String) {
						email = ((String) respVal).trim();
					} else if (respVal instanceof Map && ((Map) respVal).containsKey("email")) {
						email = String.valueOf(((Map) respVal).get("email")).trim();
					}
					// usersByEmail must be keyed by lower-cased email. An unknown or blank email
					// leaves the field unset without error.
					if (email != null && !email.isEmpty() && usersByEmail.containsKey(email.toLowerCase())) {
						fields.put(fieldId, usersByEmail.get(email.toLowerCase()));
					}
				}
			}

			// Existing item fields are replaced only when something was mapped. The legacy branch
			// below always replaces them, even with an empty map.
			if (!fields.isEmpty()) {
				item.setFields(fields);
			}
		} else {
			// Legacy/Root Fields (Backward Compatibility)
			Map<String, Object> fields = new HashMap<>();
			if (row.containsKey("Time Period") && row.get("Time Period") != null) {
				Object timePeriodVal = buildTimePeriodFieldValue(row.get("Time Period"));
				if (timePeriodVal != null) {
					fields.put("Time Period", timePeriodVal);
				} else if (!isSessionBased) {
					// Invalid format - use default time period only for non-session-based
					// For session-based imports, leave empty
					setDefaultTimePeriod(fields, "Time Period");
				}
			} else if (!isSessionBased) {
				// No time period provided - use default only for non-session-based
				// For session-based imports, leave empty
				setDefaultTimePeriod(fields, "Time Period");
			}
			if (row.containsKey("Responsible")) {
				fields.put("Responsible", row.get("Responsible"));
			}
			if (row.containsKey("KR Type")) {
				fields.put("KR Type", row.get("KR Type"));
			}
			item.setFields(fields);
		}
	}

	/**
	 * Resolves the status for an item from the row (ID or title), then from the
	 * hierarchy item type's workflow, then from a generic "To Do" status, and
	 * finally from the workflow's default ToDo status. Caches used for efficiency.
	 */
	private Status resolveStatusFromRow(Map<String, Object> row, ItemType itemType,
			FieldTemplate template,
			Map<String, ItemTypeScheme> itemTypeSchemeCache,
			Map<String, List<Status>> workflowStatusCache,
			Map<String, Status> statusByIdCache,
			Map<String, Status> statusByTitleCache) throws Exception {
		// 1. From row (ID preferred)
		Object val = row.get("Status");
		if (val != null) {
			if (val instanceof String && PropertyValidator.isValid((String) val)) {
				String s = ((String) val).trim();
				// An id match wins over a title match. Title keys are lower-cased, so "To Do" and
				// "to do" resolve alike.
				Status stat = statusByIdCache.get(s);
				if (stat == null) {
					stat = statusByTitleCache.get(s.toLowerCase());
				}
				if (stat != null)
					return stat;
			} else if (val instanceof Map && ((Map) val).containsKey("id")) {
				// A map value is resolved by its id only, never by title.
				Status stat = statusByIdCache.get(String.valueOf(((Map) val).get("id")));
				if (stat != null)
					return stat;
			}
		}
		if (itemType != null) {
			ItemTypeScheme scheme = itemTypeSchemeCache.get(itemType.getId());
			if (scheme != null && scheme.getWorkflow() != null) {
				List<Status> statuses = workflowStatusCache.get(scheme.getWorkflow().getId());
				if (PropertyValidator.isValid(statuses)) {
					// Default to first 'ToDo' status found
					for (Status s : statuses) {
						if ("ToDo".equals(s.getCategory()))
							return s;
					}
					// Reaching this point means the row's status did not resolve, so the generic
					// fallbacks below are skipped whenever the item type's workflow has statuses.
					return statuses.get(0);
				}
			}
		}
		// Generic fallback
		Status defaultStatus = statusByTitleCache.get("to do");
		if (defaultStatus == null)
			defaultStatus = statusByTitleCache.get("todo");
		if (defaultStatus == null) {
			// Try any ToDo category
			for (Status s : statusByIdCache.values()) {
				if ("ToDo".equals(s.getCategory())) {
					return s;
				}
			}
		}
		if (defaultStatus != null)
			return defaultStatus;

		// Legacy fallback
		ItemTypeScheme scheme = null;
		if (itemType != null)
			scheme = itemTypeSchemeCache.get(itemType.getId());
		// This is reached only when no cache holds a usable status. It queries the repository
		// instead of the caches.
		return getDefaultToDoStatus(scheme);
	}

	/**
	 * Returns a status of category "ToDo" from the scheme's workflow, or else the
	 * workflow's first status. Returns null if there is no workflow or it has no
	 * statuses.
	 */
	private Status getDefaultToDoStatus(ItemTypeScheme itemTypeScheme) throws Exception {

		if (itemTypeScheme != null && itemTypeScheme.getWorkflow() != null) {
			List<Status> objGrpStatuses = this.statusRepository.findByWorkFlow(itemTypeScheme.getWorkflow());
			Status firstNotDoneStatus = objGrpStatuses.stream()
					.filter(status -> "ToDo".equals(status.getCategory())).findAny().orElse(null);

			if (PropertyValidator.isValid(firstNotDoneStatus)) {
				return firstNotDoneStatus;
			} else if (PropertyValidator.isValid(objGrpStatuses)) {
				// Fallback: if no "To Do" status found, return the first status in the workflow
				return objGrpStatuses.get(0);
			}
		}

		return null;
	}

	/**
	 * Puts a row value into the target map under the field id for the given Excel
	 * label (lower-cased lookup in the label map). Skips null row values and labels
	 * with no field mapping. BV Plan/Actual and Plan/Actual Value are stored as
	 * numbers (minimum 0).
	 */
	private void putIfPresentByLabel(Map<String, Object> row, Map<String, Object> target, Map<String, String> map,
			String label) throws Exception {
		if (row.containsKey(label) && row.get(label) != null) {
			String fid = map.get(label.toLowerCase());
			if (fid != null) {
				Object value = row.get(label);
				// For BV Plan/Actual and Plan Value/Actual Value, ensure it's always a number (minimum 0)
				if (("BV Plan".equals(label) || "BV Actual".equals(label) || 
					 "Plan Value".equals(label) || "Actual Value".equals(label)) && value != null) {
					double numValue = 0.0;
					if (value instanceof Number) {
						numValue = ((Number) value).doubleValue();
					} else {
						// Try to parse as number (in case Excel returns it as string)
						String valueStr = String.valueOf(value).trim();
						if (!valueStr.isEmpty() && !valueStr.equals("null")) {
							try {
								// A non-numeric string becomes 0 here. putKrNumericField and
								// setPlanActualOnRoot instead let the NumberFormatException
								// propagate.
								numValue = Double.parseDouble(valueStr);
							} catch (NumberFormatException e) {
								// If parsing fails, default to 0
								numValue = 0.0;
							}
						}
					}
					// Ensure minimum value is 0
					numValue = numValue < 0 ? 0.0 : numValue;
					target.put(fid, numValue);
				} else {
					target.put(fid, value);
				}
			}
		}
	}

	/**
	 * Puts a numeric KR field (start, target, progress) from the row into
	 * the target map. Looks up the field by column name (e.g. "KR Start Value")
	 * and field title key (e.g. "start", "target value", "progress").
	 */
	private void putKrNumericField(Map<String, Object> row, Map<String, Object> target, 
			Map<String, String> labelToId, String columnName, String fieldTitleKey) throws Exception {
		// Case-insensitive lookup for column names
		String actualRowKey = null;
		// Column names match case-insensitively. If the row has keys that differ only by case, the
		// first one iterated is used.
		for (String key : row.keySet()) {
			if (key.equalsIgnoreCase(columnName)) {
				actualRowKey = key;
				break;
			}
		}
		
		if (actualRowKey != null && row.get(actualRowKey) != null) {
			String fid = labelToId.get(fieldTitleKey);
			// Try alternative field titles for "start"
			if (fid == null && "start".equals(fieldTitleKey)) {
				fid = labelToId.get("start value");
			}
			// Try alternative field titles for "target value"
			if (fid == null && "target value".equals(fieldTitleKey)) {
				fid = labelToId.get("target");
			}
			if (fid != null) {
				Object value = row.get(actualRowKey);
				Double finalValue = null;
				if (value instanceof Number) {
					finalValue = ((Number) value).doubleValue();
				} else {
					String valueStr = String.valueOf(value).trim();
					if (!valueStr.isEmpty() && !valueStr.equalsIgnoreCase("null")) {
						finalValue = Double.parseDouble(valueStr);
					}
				}
				if (finalValue != null) {
					// A blank or "null" cell writes nothing, and a negative number is stored as
					// 0.0.
					target.put(fid, finalValue < 0 ? 0.0 : finalValue);
				}
			}
		}
	}

	/**
	 * Sets bvPlan/bvActual on the item from the row. Supports both "BV Plan"/"BV
	 * Actual" and
	 * "Plan Value"/"Actual Value"
	 * column names. Values are parsed as numbers; defaults to 0.0 if blank;
	 * minimum 0.0. No-op if row is null or has no relevant keys.
	 */
	private void setPlanActualOnRoot(BaseItem item, Map<String, Object> row) throws Exception {
		if (row != null) {
			// Handle BV Plan / Plan Value
			String planKey = row.containsKey("BV Plan") ? "BV Plan"
					: row.containsKey("Plan Value") ? "Plan Value" : null;
			// A null cell leaves bvPlan untouched. A blank string sets it to 0.0.
			if (planKey != null && row.get(planKey) != null) {
				Object planValue = row.get(planKey);
				double planVal = 0.0;
				if (planValue instanceof Number) {
					planVal = ((Number) planValue).doubleValue();
				} else {
					// Try to parse as number (in case Excel returns it as string)
					String planStr = String.valueOf(planValue).trim();
					if (!planStr.isEmpty() && !planStr.equals("null")) {
						planVal = Double.parseDouble(planStr);
					}
				}
				// Ensure minimum value is 0
				item.setBvPlan(planVal < 0 ? 0.0 : planVal);
			}
			// Handle BV Actual / Actual Value
			String actualKey = row.containsKey("BV Actual") ? "BV Actual"
					: row.containsKey("Actual Value") ? "Actual Value" : null;
			// The same rules apply as for plan: null leaves bvActual unchanged, and blank gives
			// 0.0.
			if (actualKey != null && row.get(actualKey) != null) {
				Object actualValue = row.get(actualKey);
				double actualVal = 0.0;
				if (actualValue instanceof Number) {
					actualVal = ((Number) actualValue).doubleValue();
				} else {
					// Try to parse as number (in case Excel returns it as string)
					String actualStr = String.valueOf(actualValue).trim();
					if (!actualStr.isEmpty() && !actualStr.equals("null")) {
						actualVal = Double.parseDouble(actualStr);
					}
				}
				// Ensure minimum value is 0
				item.setBvActual(actualVal < 0 ? 0.0 : actualVal);
			}
		}
	}

	/**
	 * Creates a new BaseItemLink with a generated ObjectId, the given type and,
	 * when non-empty, the given linkType. baseItemId is set to toId; fromId is
	 * not stored.
	 */
	private BaseItemLink createLinkObj(String fromId, String toId, String linkType, String type) throws Exception {
		BaseItemLink link = new BaseItemLink();
		// Every call gets a fresh ObjectId, so repeated imports create new links instead of
		// updating existing ones.
		link.setId(ObjectId.get().toString());

		link.setBaseItemId(toId);
		if (PropertyValidator.isValid(linkType))
			link.setLinkType(linkType);
		link.setType(type);
		link.setWeightage(1.0);
		return link;
	}

	/**
	 * Creates a BaseItemLink for the objective–release-train (art) level:
	 * sessionId "-1", teamId "0", the art link type, the given type, weightage 1.0,
	 * baseItemId set only when contextId is a valid ObjectId.
	 */
	private BaseItemLink createArtLinkObj(String itemId, String type, String contextId) throws Exception {
		BaseItemLink link = new BaseItemLink();
		link.setId(ObjectId.get().toString());
		link.setSessionId("-1");
		link.setTeamId("0");
		link.setLinkType(EnumKendis.ART_LINK_OBJECTIVE.getCode());
		link.setType(type);
		link.setWeightage(1.0);
		// If contextId is not a valid ObjectId, baseItemId stays unset.
		if (ObjectId.isValid(contextId))
			link.setBaseItemId(contextId);
		return link;
	}

	/**
	 * Creates the Objective–Group link for the group (teamId "0") and adds it at
	 * the start of group.getBaseItemLinks(). When the custom view has an id, also
	 * creates a reverse link from the view to the group and a group→view link.
	 * All created links are added to linksToSave. Returns the reverse link, or
	 * null when there is no custom view id.
	 */
	private BaseItemLink createGroupBaseItemLinks(BaseItem group, ObjectiveCustomView customView, String sessionId,
			String sessionBoardId, boolean isSessionBased, List<BaseItemLink> linksToSave) throws Exception {

		// Ensure links list exists and add new link at the beginning (index 0)
		if (group.getBaseItemLinks() == null) {
			group.setBaseItemLinks(new ArrayList<>());
		}

		BaseItemLink linkViewReverse = null;
		// Link View -> Group (only if customView is valid)
		if (customView != null && PropertyValidator.isValid(customView.getId())) {
			// Reverse link: View -> Group
			linkViewReverse = createLinkObj(customView.getId(), group.getId(), "", "objective-group");
			linksToSave.add(linkViewReverse);
		}
		
		// Group Link: ART_LINK_OBJECTIVE for created groups
		BaseItemLink link;
		// A session-based import without a valid session board falls through to the ART link.
		if (isSessionBased && PropertyValidator.isValid(sessionBoardId)) {
			// For session-based, use SESSION_LINK_OBJECTIVE with session board
			link = createBaseItemLink("Objective-Group", "0", sessionId, EnumKendis.SESSION_LINK_OBJECTIVE.getCode(), 1.0);
			link.setSessionBoardId(sessionBoardId);
		} else {
			// For regular groups, use ART_LINK_OBJECTIVE
			link = createBaseItemLink("Objective-Group", "0", sessionId, EnumKendis.ART_LINK_OBJECTIVE.getCode(), 1.0);
			// Set releaseTrainId if sessionId is provided and valid (for non-session-based)
			if (!"-1".equals(sessionId) && ObjectId.isValid(sessionId)) {
				link.setReleaseTrainId(sessionId);
			}
		}
		// Default the team to "0" when the created link has none
		if (link.getTeamId() == null) {
			link.setTeamId("0");
		}
		// The group link goes first, ahead of any existing links. The view link is appended at the
		// end.
		group.getBaseItemLinks().add(0, link); // Index 0 = first position
		linksToSave.add(link); // Save to repository
		
		// Link Group -> view (only if customView is valid)
		if (customView != null && PropertyValidator.isValid(customView.getId())) {
			BaseItemLink linkGroupToView = new BaseItemLink();
			linkGroupToView.setId(ObjectId.get().toString());
			linkGroupToView.setBaseItemId(customView.getId());
			linkGroupToView.setType("custom-view");
			linkGroupToView.setWeightage(1.0);
			group.getBaseItemLinks().add(linkGroupToView);
			linksToSave.add(linkGroupToView); // Save to repository
		}
		
		return linkViewReverse;
	}

	/**
	 * Creates bidirectional links between an objective and a group (team "0",
	 * session or art org level). Objective gets a parent-group link (→ group),
	 * group gets a child-group link (→ objective), then ensures ObjectiveThemeLink
	 * exist for the group's theme. No-op if objective or group is null.
	 */
	private void linkObjectiveToGroup(BaseItem objective, BaseItem group, List<BaseItemLink> linksToSave,
			String sessionId, String sessionBoardId, boolean isSessionBased) throws Exception {
		if (objective == null || group == null) {
			return;
		}

		// Create link from Objective to Group
		BaseItemLink parentLink;
		// Session-board links are built by hand with an empty type and no team id. Non-session
		// links get type "Objective-Group" and team "0".
		if (isSessionBased && PropertyValidator.isValid(sessionBoardId)) {
			parentLink = new BaseItemLink();
			parentLink.setId(ObjectId.get().toString());

			parentLink.setType("");
			parentLink.setSessionId(sessionId);
			parentLink.setSessionBoardId(sessionBoardId);
			parentLink.setLinkType(EnumKendis.PARENT_GROUP_OBJECTIVE.getCode());
			parentLink.setBaseItemId(group.getId());
			parentLink.setWeightage(1.0);
		} else {
			parentLink = createBaseItemLink("Objective-Group", "0", sessionId, EnumKendis.PARENT_GROUP_OBJECTIVE.getCode(),
					1.0);
			parentLink.setBaseItemId(group.getId()); // Objective points to group
		}
		if (objective.getBaseItemLinks() == null) {
			objective.setBaseItemLinks(new ArrayList<>());
		}
		objective.getBaseItemLinks().add(parentLink);
		linksToSave.add(parentLink); // Save to repository

		// Create link from Group to Objective
		BaseItemLink childLink;
		if (isSessionBased && PropertyValidator.isValid(sessionBoardId)) {
			childLink = new BaseItemLink();
			childLink.setId(ObjectId.get().toString());

			childLink.setSessionId(sessionId);
			childLink.setSessionBoardId(sessionBoardId);
			childLink.setLinkType(EnumKendis.CHILD_GROUP_OBJECTIVE.getCode());
			childLink.setBaseItemId(objective.getId());
			childLink.setWeightage(1.0);
		} else {
			// The child link's type is "Objective", while the parent link's type is
			// "Objective-Group".
			childLink = createBaseItemLink("Objective", "0", sessionId, EnumKendis.CHILD_GROUP_OBJECTIVE.getCode(), 1.0);
			childLink.setBaseItemId(objective.getId()); // Group points to objective
		}
		if (group.getBaseItemLinks() == null) {
			group.setBaseItemLinks(new ArrayList<>());
		}
		group.getBaseItemLinks().add(childLink);
		linksToSave.add(childLink); // Save to repository

		// Ensure ObjectiveThemeLink is created for the group's theme
		ensureObjectiveThemeLinkForGroup(objective, group, linksToSave);
	}

}
