package com.bradevan.safe.controller;
import com.mongodb.AggregationOptions;
import com.mongodb.BasicDBObject;
import com.mongodb.Cursor;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.bradevan.safe.persistence.entity.Fields;
import com.bradevan.safe.persistence.entity.IssueType;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemLog;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.repository.FieldsRepository;
import com.bradevan.safe.persistence.repository.ItemLogRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.utils.DBUtils;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import org.bson.types.ObjectId;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/riskregister")
public class RiskRegistersController {
	private final static Logger LOGGER = LoggerFactory.getLogger(RiskRegistersController.class);
	
	@Autowired
	private MongoTemplate mongoTemplate;

	@Autowired
	private SessionRepository sessionRepository;

	@Autowired
	private SessionBoardRepository sessionBoardRepository;

	@Autowired
	private ItemLogRepository itemLogRepository;

	@Autowired
	private FieldsRepository fieldsRepository;

	/**
	 * Gives "Full Name <email>", leaves out either part when it is not valid, and returns "" for a
	 * null user.
	 */
	private String formatResponsibleDetails(User responsible) {
		if (responsible == null) {
			return "";
		}
		String fullName = PropertyValidator.isValid(responsible.getFullName()) ? responsible.getFullName() : "";
		String email = PropertyValidator.isValid(responsible.getEmail()) ? " <" + responsible.getEmail() + ">" : "";
		return fullName + email;
	}

	/**
	 * String.valueOf turns null into the text "null" before escaping.
	 */
	private String escapeHtml(Object value) {
		return org.apache.commons.lang.StringEscapeUtils.escapeHtml(String.valueOf(value));
	}

	/**
	 * zoneOffset is in minutes. The response lists HTML history fragments, oldest first.
	 */
	@RequestMapping(value = "/get-risk-history/{riskId}/{zoneOffset}", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> getRiskHistory(@PathVariable String riskId,
			@PathVariable String zoneOffset) {
		List<String> historyList = getRiskHistoryList(riskId, zoneOffset, false);
		return new ResponseEntity<Object>(historyList, HttpStatus.OK);
	}
	
	@RequestMapping(value = "/fetch-selected", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> fetchSelected(@RequestBody HashMap<String, Object> query) {
		HashMap<String, Object> response = new HashMap<String, Object>();
		String boardIds = (String) query.get("boardIds");
		List<String> selectedItems = (List<String>) query.get("selectedItems");
		List<String> boardIdsList = null;
		ArrayList<ObjectId> ids = new ArrayList<ObjectId>();
		// Entries of "-1" are skipped. new ObjectId throws on any other entry that is not a valid
		// id. If boardIds is absent, the session query gets an empty id list.
		if (PropertyValidator.isValid(boardIds)) {
			boardIdsList = Arrays.asList(boardIds.split(","));
			for (String sid : boardIdsList) {
				if (!sid.equalsIgnoreCase("-1")) {
					ids.add(new ObjectId(sid));
				}
			}
		}
		List<Session> sessions = sessionRepository.findSessionIdsByIdIn(ids);
		List<SessionBoard> sessionBoards = new ArrayList<SessionBoard>();
		List<SessionBoard> sessionBoardsUnfiltered = sessionBoardRepository.findBoardsBySessionIn(sessions);
		ArrayList<ObjectId> sessionBoardIds = new ArrayList<ObjectId>();
		for (SessionBoard sessionBoard : sessionBoardsUnfiltered) {
			// Only boards with no status or the status "Open" are kept, and their ids restrict the
			// item query.
			if (sessionBoard.getStatus() == null || sessionBoard.getStatus().equals("Open")) {
				sessionBoards.add(sessionBoard);
				sessionBoardIds.add(new ObjectId(sessionBoard.getId()));
			}
		}
		// Items are limited to the current user's company tenant.
		String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
		// Archived items are excluded.
		List<Item> items = findItemsForFetchSelected(KendisUtils.getListAsObjectIds2(selectedItems), sessionBoardIds, null, tenant, false);
		response.put("items", items);
		return new ResponseEntity<Object>(response, HttpStatus.OK);
	}
	
	/**
	 * Loads the selected items on the given boards, with status, board, session, parent and issue
	 * type joined in, and maps each row to a trimmed-down Item.
	 */
	private List<Item> findItemsForFetchSelected(List<Object> selectedItems, List<ObjectId> sessionBoardIds, String type, String tenant, boolean archive) {
		// All filters are applied first, so the lookups run only on items of this tenant that were
		// selected and sit on the given boards.
		BasicDBObject match = new BasicDBObject(
				"$match",
				new BasicDBObject()
				.append("archive", archive)
				.append("tenant", tenant)
				.append("sessionBoards.$id", new BasicDBObject("$in", sessionBoardIds))
				.append("_id", new BasicDBObject("$in", selectedItems)));
		// A null type means no type filter.
		if (type != null) {
			match.append("type", type);
		}
		BasicDBObject statusLookup = DBUtils.createLookup("status", "status.$id", "_id", "status");
		BasicDBObject sessionBoardLookup = DBUtils.createLookup("sessionBoard", "sessionBoards.$id", "_id", "sessionBoards");
		BasicDBObject statusUnWind = DBUtils.createUnWind("$status");
		// Unwinding gives one row per linked board, so an item on several boards comes out once
		// per board. This is why the loop below wraps a single SessionBoard in a list.
		BasicDBObject sessionBoardUnWind = DBUtils.createUnWind("$sessionBoards");
		BasicDBObject sessionLookup = DBUtils.createLookup("session", "sessionBoards.session.$id", "_id",
				"sessionBoards.session");
		BasicDBObject sessionUnWind = DBUtils.createUnWind("$sessionBoards.session");
		BasicDBObject parentLookup = DBUtils.createLookup("item", "parent.$id", "_id", "parent");
		// Parent and issue type are unwound with the flag set to true, and the loop treats both as
		// possibly empty.
		BasicDBObject parentUnWind = DBUtils.createUnWindWithPath("$parent", true);
		BasicDBObject issueTypeLookup = DBUtils.createLookup("issueType", "issueType.$id", "_id", "issueType");
		BasicDBObject issueTypeUnWind = DBUtils.createUnWindWithPath("$issueType", true);
		
		BasicDBObject projectionStage = new BasicDBObject("$project", new BasicDBObject().append("_id", 1)
				.append("parent._id", 1)
				.append("parent.title", 1)
				.append("parent.jiraId", 1)
				.append("parent.jiraKey", 1)
				.append("parent.kendisKey", 1)
				.append("parent.tfsId", 1)
				.append("parent.type", 1)
				.append("title", 1)
				.append("status._id", 1)
				.append("status.title", 1)
				.append("status.color", 1)
				.append("status.category", 1)
				.append("status.jiraProjKey", 1)
				.append("status.jiraIssueTypeId", 1)
				.append("status.jiraStatusId", 1)
				.append("status.jiraStatusCatId", 1)
				.append("status.jiraStatusOriginalCategory", 1)
				.append("status.tfsId", 1)
				.append("status.tfsProject", 1)
				.append("status.tfsProjectId", 1)
				.append("status.sessionId", 1)
				.append("status.solutionId", 1)
				.append("status.almId", 1)
				.append("status.rowStatus", 1)
				.append("jiraKey", 1)
				.append("jiraId", 1)
				.append("tfsId", 1)
				.append("tfsURL", 1)
				.append("sessionBoards", 1)
				.append("type", 1)
				.append("issueType", 1));
		
		List<DBObject> pipeline = Arrays.asList(match, statusLookup, statusUnWind, sessionBoardLookup, sessionBoardUnWind, sessionLookup, sessionUnWind, parentLookup, parentUnWind, issueTypeLookup, issueTypeUnWind, projectionStage);
		DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(Item.class));
		// allowDiskUse lets large lookup and unwind stages spill to disk instead of failing on the
		// memory limit.
		AggregationOptions aggregationOptions = AggregationOptions.builder().allowDiskUse(true).build();
		List<Item> items = new ArrayList<Item>();
		// The cursor is closed by try-with-resources. If any row fails, the error is logged and
		// the items read so far are returned.
		try (Cursor dbCursor = collection.aggregate(pipeline, aggregationOptions);) {
			while (dbCursor.hasNext()) {
				DBObject object = dbCursor.next();
				Item item = new Item();
				item.setId(DBUtils.getIdFromDBObject((BasicDBObject) object));
				item.setTitle((String) object.get("title"));
				item.setType((String) object.get("type"));
				item.setJiraId((String) object.get("jiraId"));
				item.setJiraKey((String) object.get("jiraKey"));
				item.setTfsId((String) object.get("tfsId"));
				item.setTfsURL((String) object.get("tfsURL"));
				item.setStatus(new Status((BasicDBObject) object.get("status")));
				if (!DBUtils.isEmptyObject(object.get("issueType"))) {
					item.setIssueType(new IssueType((BasicDBObject) object.get("issueType")));
				}
				if (!DBUtils.isEmptyObject(object.get("sessionBoards"))) {
					List<SessionBoard> sessionBoards = new ArrayList<SessionBoard>();
					sessionBoards.add(new SessionBoard((BasicDBObject) object.get("sessionBoards")));
					item.setSessionBoards(sessionBoards);
				}
				if (!DBUtils.isEmptyObject(object.get("parent"))) {
					BasicDBObject parent = (BasicDBObject) object.get("parent");
					Item parentItem = new Item();
					parentItem.setId(DBUtils.getIdFromDBObject(parent));
					parentItem.setTitle((String) parent.get("title"));
					parentItem.setJiraId((String) parent.get("jiraId"));
					parentItem.setJiraKey((String) parent.get("jiraKey"));
					parentItem.setKendisKey((String) parent.get("kendisKey"));
					parentItem.setTfsId((String) parent.get("tfsId"));
					parentItem.setType((String) parent.get("type"));
					item.setParent(parentItem);
				}
				items.add(item);
			}
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}
		return items;
	}

	/**
	 * Builds one HTML fragment per risk log that has displayable changes, with every logged value
	 * passed through escapeHtml. When forEmail is true, only the latest log with changes is used.
	 */
	public List<String> getRiskHistoryList(String riskId, String zoneOffset, Boolean forEmail) {
		List<String> historyList = new ArrayList<String>();
		ObjectMapper mapper = new ObjectMapper();

		List<ItemLog> itemList = itemLogRepository.findByItemIdAndItemTypeOrderByCreatedOnDesc(riskId, "Risk");

		for (ItemLog item : itemList) {
			boolean anyActivity = false;
			String historyString = "";
			String jsonChanges = item.getChanges();
			
			// Logs without a changes field add nothing and do not count toward the email break.
			if (jsonChanges == null) {
				continue;
			} else {
				Calendar cal = Calendar.getInstance();
				cal.setTime(item.getCreatedOn());
				// The offset is added in minutes and the result is then formatted as UTC, so the
				// printed clock time is UTC plus the offset. A log made at 14:00 UTC with
				// zoneOffset "330" prints 07:30 PM, and "-300" prints 09:00 AM. A value that is
				// not a whole number makes Integer.parseInt throw NumberFormatException.
				cal.add(Calendar.MINUTE, Integer.parseInt(zoneOffset));
				// "hh" with "a" gives a 12-hour clock with an AM/PM marker.
				DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm a");
				dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				String strDate = dateFormat.format(cal.getTime());

				// The first letter is upper-cased and the rest lower-cased, so "UPDATED" becomes
				// "Updated".
				String eventType = item.getEventType().substring(0, 1).toUpperCase()
						+ item.getEventType().substring(1).toLowerCase();
				// Only the web view gets the event/by/date header. Email lines start with a bullet
				// instead.
				if (!forEmail) {
					historyString = historyString + "<div class='nm-dt'> " + escapeHtml(eventType) + " by <span class='by'>"
							+ escapeHtml(org.apache.commons.lang.StringUtils.capitalize(item.getActivityBy())) + "</span> on "
							+ strDate + "</div>";
				}
				try {
					// If the JSON cannot be read, the entry keeps only the text built before the
					// failure. It is added only if a key had already counted as activity.
					Map<String, String> map = mapper.readValue(jsonChanges, Map.class);
					Iterator iterator = map.entrySet().iterator();
					boolean isFirstMapIter = true;
					while (iterator.hasNext()) {
						Map.Entry pair = (Map.Entry) iterator.next();

						// The id and archive keys never count as activity, so a log that changed
						// only these produces no entry.
						if (pair.getKey().equals("id") || pair.getKey().equals("archive")) {
							continue;
						}

						anyActivity = true;

						historyString = historyString + " <div class='line prow '> ";

						if (forEmail) {
							historyString = historyString + "&#8226;    ";
						}

						// The label comes from the camelCase key, so "raisedDate" becomes "Raised
						// Date". Linked items and custom fields write their own text instead.
						if ((!pair.getKey().equals("linkedItemsIds")) && (!pair.getKey().equals("fields"))) {
							historyString = historyString + escapeHtml(org.apache.commons.lang.StringUtils.capitalize(org.apache.commons.lang.StringUtils.join(
									org.apache.commons.lang.StringUtils.splitByCharacterTypeCamelCase(pair.getKey().toString()), ' ')));
						}
						
						// These four keys take their text from getLastHistory, which gets the
						// whole log list as well as the current log.
						if (pair.getKey().equals("status") || pair.getKey().equals("responsible") || pair.getKey().equals("probability") || pair.getKey().equals("impact")) {
							historyString += getLastHistory(pair, itemList, item);
						} else if (pair.getKey().equals("linkedItemsIds")) {
							// Only the size of the new id list is shown, not the ids.
							historyString += "<span class='a'>Linked Items count updated to " + ((List) pair.getValue()).size() + "</span>";
						} else if (pair.getKey().equals("fields")) {
							List<Fields> fieldsList = fieldsRepository.findAll();
							Map<String, Fields> fieldsIdMap = new HashMap<String, Fields>();
							// Changes under "fields" are keyed by field id, and this map turns
							// each id into its Fields record. An id with no record gets no label
							// or value.
							fieldsList.forEach(field -> fieldsIdMap.put(field.getId(), field));
							Map<String, Object> fieldsMap = (HashMap<String, Object>) pair.getValue();
							Iterator fieldsIterator = fieldsMap.entrySet().iterator();
							if (!fieldsMap.isEmpty()) {
								while (fieldsIterator.hasNext()) {
									Map.Entry fieldPair = (Map.Entry) fieldsIterator.next();
									String fieldKey = (String) fieldPair.getKey();
									Fields field = fieldsIdMap.get(fieldKey);
									String value = "";
			
									Object fieldValue = fieldPair.getValue();
			
									if (PropertyValidator.isValid(field)) {
										historyString = historyString + " <div class='line prow '> ";
										historyString = historyString + escapeHtml(org.apache.commons.lang.StringUtils.capitalize(org.apache.commons.lang.StringUtils.join(
												org.apache.commons.lang.StringUtils.splitByCharacterTypeCamelCase(field.getTitle()),
												' ')));
										if (field.getType().equals("userpicker")) {
											LinkedHashMap<String, Object> user = (LinkedHashMap<String, Object>) fieldValue;
			
											// A user change is stored either as a left/right pair,
											// shown as old and new full names, or as a single user
											// object.
											if (PropertyValidator.isValid(user.get("left")) && PropertyValidator.isValid(user.get("right"))) {
												Map left = (Map) user.get("left");
												Map right = (Map) user.get("right");
												historyString = historyString + "<span class='b'> changed from \"" + escapeHtml(left.get("fullName"))
														+ "\" to \"" + escapeHtml(right.get("fullName")) + "\"</span>";
											} else {
												historyString = historyString + "<span class='b'> changed to \""
														+ escapeHtml(user.get("fullName")) + "\"</span>";
											}
										} else if (field.getType().equals("multiselect")) {
											// The value is either a map of left and right title
											// lists or a plain list. For a plain list only the
											// first title is shown. An empty left list is shown as
											// "changed to" with no old value.
											if (fieldValue instanceof Map) {
												LinkedHashMap<String, Object> multiselect = (LinkedHashMap<String, Object>) fieldValue;
												List<Map> left = (List<Map>) multiselect.get("left");
												List<Map> right = (List<Map>) multiselect.get("right");
												String str1 = "";
												String str2 = "";
												for (int i = 0; i < right.size(); i++) {
													str2 = str2 + escapeHtml(right.get(i).get("title"));
													if (i != right.size() - 1)
														str2 = str2 + ", ";
												}
			
												if (left.size() != 0) {
													for (int i = 0; i < left.size(); i++) {
														str1 = str1 + escapeHtml(left.get(i).get("title"));
														if (i != left.size() - 1)
															str1 = str1 + ", ";
			
													}
													historyString = historyString + "<span class='b'> changed from \"" + str1 + "\" to \""
															+ str2 + "\"</span>";
												} else {
													historyString = historyString + "<span class='b'> changed to \"" + str2
															+ "\"</span>";
												}
											} else {
												List<Map> left = (List<Map>) fieldValue;
												String str1 = escapeHtml((String) left.get(0).get("title"));
												historyString = historyString + "<span class='b'> changed to \"" + str1
														+ "\"</span>";
											}
										} else if (field.getType().equals("singleselect")) {
											LinkedHashMap<String, Object> singleselect = (LinkedHashMap<String, Object>) fieldValue;
			
											if (PropertyValidator.isValid(singleselect.get("left"))
													&& PropertyValidator.isValid(singleselect.get("right"))) {
												Map left = (Map) singleselect.get("left");
												Map right = (Map) singleselect.get("right");
												historyString = historyString + "<span class='b'> changed from \"" + escapeHtml(left.get("title"))
														+ "\" to \"" + escapeHtml(right.get("title")) + "\"</span>";
											} else {
												historyString = historyString + "<span class='b'> changed to \""
														+ escapeHtml(singleselect.get("title")) + "\"</span>";
											}
			
										} else if (field.getType().equals("datepicker")) {
											// Only the text before "T" is kept, so an ISO
											// timestamp shows as its date part.
											if (fieldValue instanceof LinkedHashMap) {
												LinkedHashMap<String, Object> datepicker = (LinkedHashMap<String, Object>) fieldValue;
												String date2 = (String) datepicker.get("right");
												date2 = escapeHtml(date2.split("T")[0]);
			
												if (PropertyValidator.isValid(datepicker.get("left"))) {
													String date1 = (String) datepicker.get("left");
													date1 = escapeHtml(date1.split("T")[0]);
													historyString = historyString + "<span class='b'> changed from \"" + date1
															+ "\" to \"" + date2 + "\"</span>";
												} else {
													historyString = historyString + "<span class='b'> changed to \"" + date2 + "\"</span>";
												}
											} else {
												String date = (String) fieldValue;
												date = escapeHtml(date.split("T")[0]);
												historyString = historyString + "<span class='b'> changed to \"" + date + "\"</span>";
											}
										} else if (field.getType().equals("link")) {
											LinkedHashMap<String, Object> linkType = (LinkedHashMap<String, Object>) fieldValue;
			
											if (PropertyValidator.isValid(linkType.get("left"))
													&& PropertyValidator.isValid(linkType.get("right"))) {
												Map left = (Map) linkType.get("left");
												Map right = (Map) linkType.get("right");
												historyString = historyString + "<span class='b'> changed name: \"" + escapeHtml(left.get("name"))
														+ "\" with URL: \"" + escapeHtml(left.get("url")) + "\" to name: \"" + escapeHtml(right.get("name"))
														+ "\" with URL: \"" + escapeHtml(right.get("url")) + "\"</span>";
											} else {
												historyString = historyString + "<span class='b'> changed to name: \""
														+ escapeHtml(linkType.get("name")) + "\" with URL: \"" + escapeHtml(linkType.get("url")) + "\"</span>";
											}
			
										} else {
											// A map with both sides shows old and new values. A
											// map with only "right" shows the new value. A map
											// with neither adds no value text.
											if (fieldValue instanceof Map) {
			
												LinkedHashMap<String, Object> otherField = (LinkedHashMap<String, Object>) fieldValue;
			
												if (PropertyValidator.isValid(otherField.get("left"))
														&& PropertyValidator.isValid(otherField.get("right"))) {
													historyString = historyString + "<span class='b'> changed from \""
															+ escapeHtml(otherField.get("left")) + "\" to \"" + escapeHtml(otherField.get("right"))
															+ "\"</span>";
												} else if (PropertyValidator.isValid(otherField.get("right"))) {
													historyString = historyString + "<span class='b'> changed to \""
															+ escapeHtml(otherField.get("right")) + "\"</span>";
												}
											} else {
												historyString = historyString + "<span class='b'> changed to \"" + escapeHtml(fieldPair.getValue())
														+ "\"</span>";
											}
										}
									}
									historyString = historyString + " </div> ";
									anyActivity = true;
								}
							}
						} else {
							String value = String.valueOf(pair.getValue());
							// These two dates are stored as text in the "MMM d, yyyy H:mm:ss a"
							// pattern and are shown in the "d MMM yyyy" pattern.
							if (pair.getKey().equals("raisedDate") || pair.getKey().equals("resolutionDate")) {
								SimpleDateFormat formatter = new SimpleDateFormat("MMM d, yyyy H:mm:ss a");
								Date parsedDate = null;
								try {
									parsedDate = formatter.parse(value);
								} catch (ParseException e1) {
								}
								formatter = new SimpleDateFormat("d MMM yyyy");
								value = formatter.format(parsedDate);
							}
						
							historyString = historyString + "<span class='b'> changed to \"" + escapeHtml(value) + "\"</span>";
						}
						
						historyString = historyString + " </div> ";
					}
				} catch (IOException e1) {
				}
			}
			if (anyActivity) {
				historyList.add(historyString);
			}
			
			// Email needs only the latest change, so the loop stops after the first log with a
			// non-null changes field, even if that log added no entry.
			if (forEmail) {
				break;
			}
		}

		// Logs arrive newest first, so reversing makes the returned list run oldest first. For
		// email this holds at most one entry, since the loop stops after the first log that has
		// changes.
		Collections.reverse(historyList);

		return historyList;
	}

}
