package com.bradevan.safe.controller;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemLog;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.repository.ItemLogRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.service.PlanService;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/pi")
public class PIController {
	private final static Logger LOGGER = LoggerFactory.getLogger(PIController.class);

	@Autowired
	private UserRepository userRepository;	
	
	@Autowired
	private StatusRepository statusRepository;
	
	@Autowired
	private SessionRepository sessionRepository;
	
	@Autowired
	private PlanService planService;
	
	@Autowired
	private ItemLogRepository itemLogRepository;
	
	protected Item item = null;
	
	@RequestMapping(value = "/search/activities", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getActvities(HttpServletRequest request,@RequestBody String requestPayload) {
		Gson g = new Gson();
		TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>(){};
		HashMap<String,Object> reqbody = g.fromJson(requestPayload, T.getType());
		if(request.getParameter("page")!= null)
			reqbody.put("page", request.getParameter("page"));
		else
			reqbody.put("page",0);
		reqbody.put("activies",planService.getActivitiesByTeamAndSprint((String)reqbody.get("searchString"),(String)reqbody.get("boardId"),(String)reqbody.get("teamId"), (String)reqbody.get("sprintId"),(Boolean)reqbody.get("isWebhook"),(Boolean)reqbody.get("isFreshen"),request.getParameter("page")));
		return new ResponseEntity<Object>(reqbody,HttpStatus.OK);
	}
	
	@RequestMapping(value = "/get-itemlink-history/{itemlinkId}/{zoneOffset}", method=RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> getItemLinkHistory(@PathVariable("itemlinkId") String itemlinkId, @PathVariable String zoneOffset) {
		List<String> historyList = getItemLinkHistoryList(itemlinkId, zoneOffset, false);
		return new ResponseEntity<Object>(historyList, HttpStatus.OK);
	}

	public List<String> getItemLinkHistoryList(String itemlinkId, String zoneOffset, Boolean forEmail) {

		List<String> historyList = new ArrayList<String>();
		ObjectMapper mapper = new ObjectMapper();

		List<ItemLog> itemList = itemLogRepository.findByItemIdAndItemTypeOrderByCreatedOnAsc(itemlinkId, "ItemLink");

		HashMap<String, Boolean> validFieldsMap = new HashMap<String, Boolean>();
		validFieldsMap.put("type", true);
		validFieldsMap.put("title", true);
		validFieldsMap.put("status", true);
		validFieldsMap.put("wfStatus", true);
		validFieldsMap.put("responsible", true);
		validFieldsMap.put("dueDate", true);
		validFieldsMap.put("raisedOn", true);
		validFieldsMap.put("reporter", true);
		validFieldsMap.put("description", true);
		
		HashMap<String, String> nameForFeilds = new HashMap<String, String>();
		nameForFeilds.put("type","Type");
		nameForFeilds.put("title","Title");
		nameForFeilds.put("status","Status");
		nameForFeilds.put("wfStatus","Statue");
		nameForFeilds.put("responsible","Responsible");
		nameForFeilds.put("dueDate","Target Resolution Date");
		nameForFeilds.put("raisedOn","Raised On");
		nameForFeilds.put("reporter","Reporter");
		nameForFeilds.put("description","Description");
		
		HashMap<String, ArrayList<String>> previousValueMap= new HashMap<String, ArrayList<String>>();

		for (ItemLog item : itemList) {
			boolean anyActivity = false;
			String historyString = "";
			String jsonChanges = item.getChanges();
			if (jsonChanges !=null && !jsonChanges.equals("{}")) {				

				Calendar cal = Calendar.getInstance();
				cal.setTime(item.getCreatedOn());
				cal.add(Calendar.MINUTE, Integer.parseInt(zoneOffset));
				DateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd hh:mm a");
				dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				String strDate=dateFormat.format(cal.getTime());
				String eventType = item.getEventType().substring(0, 1).toUpperCase() + item.getEventType().substring(1).toLowerCase();
				if(!forEmail) {
					historyString+="<div class='nm-dt'> "+org.apache.commons.lang.StringEscapeUtils.escapeHtml(eventType)+" by <span class='by'>"+org.apache.commons.lang.StringEscapeUtils.escapeHtml(org.apache.commons.lang.StringUtils.capitalize(item.getActivityBy()))+"</span> on "+strDate+"</div>";
				}
				ArrayList<String> historyLogs = new ArrayList<String>();
				try {
					Map<String, String> map = mapper.readValue(jsonChanges, Map.class);
					System.err.println(map);					
					Iterator<Entry<String, String>> iterator = map.entrySet().iterator();
					boolean isFirstMapIter = true;
					ArrayList<Integer> statusLogIndex = new ArrayList<Integer>();
					while (iterator.hasNext()) {
						@SuppressWarnings("rawtypes")
						Entry pair = iterator.next();
						if(validFieldsMap.get(pair.getKey())==null)
							continue;
						anyActivity = true;
						String historyChange = " <div class='line prow '> ";	
						if(forEmail) {
							historyChange+="&#8226;    ";
						}
						historyChange+=nameForFeilds.get(pair.getKey());
						if(pair.getKey().equals("status") || pair.getKey().equals("wfStatus") || pair.getKey().equals("responsible") || pair.getKey().equals("reporter")) {
							String result = getLastHistory1(historyChange,pair,historyLogs, eventType,previousValueMap,statusLogIndex);
							if(result == null) {
								continue;
							} else {
								historyChange = result;
							}
						} else {
							String value=(String)pair.getValue();
							if(pair.getKey().equals("dueDate")) {
								String pattern = "MMM d, yyyy H:mm:ss a";
								SimpleDateFormat formatter = new SimpleDateFormat(pattern);
								Date parsedDate = null;
						        try {
						            parsedDate = formatter.parse(value);		            
						        }
						        catch (ParseException p) {
						        }	
						        String inputFormat = "d MMM yyyy";
						        formatter = new SimpleDateFormat(inputFormat);
						        value = formatter.format(parsedDate);
							} else if(pair.getKey().equals("raisedOn")) {
								String pattern = "MMM d, yyyy H:mm:ss a";
								SimpleDateFormat formatter = new SimpleDateFormat(pattern);
								Date parsedDate = null;
						        try {
						            parsedDate = formatter.parse(value);		            
						        }
						        catch (ParseException p) {
						        }	
						        String inputFormat = "d MMM yyyy";
						        formatter = new SimpleDateFormat(inputFormat);
						        value = formatter.format(parsedDate);
							}
							historyChange+="<span class='b'> changed to \""+org.apache.commons.lang.StringEscapeUtils.escapeHtml(value)+"\"</span>";
						}
						historyChange +=" </div> ";
						historyLogs.add(historyChange);										
					}
				} catch (IOException e) {
					
				}
					
				for (String log : historyLogs) {
					historyString+= log ; 
				}
				
				if(anyActivity) {
					historyList.add(historyString);
				}
				
				if(forEmail) {
					break;
				}
			}

		}// outer for loop
		return historyList;
	}

	// status and wfStatus share a single log line per change set; statusLogIndex holds its position
	private String getLastHistory1(String historyChange, Entry mapPair,ArrayList<String> historyLogs, String eventType,HashMap<String, ArrayList<String>> previousValueMap, ArrayList<Integer> statusLogIndex) {
		String key = (String)mapPair.getKey();
		String value = "";
		if(key.equals("status")) {
			value = (String) mapPair.getValue();
		} else {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			Map<Object, Object> objectMap = (Map<Object, Object>) mapPair.getValue();
			value = getObjectTitle(key, objectMap);
		}
		value = org.apache.commons.lang.StringEscapeUtils.escapeHtml(value);
		String finalString = " changed ";
		if(eventType.equals("Created")) {
			finalString += "to \""+ value +"\"";
			ArrayList<String> previousValues = previousValueMap.get(key);
			if(previousValues==null) {
				previousValues = new ArrayList<String>();
				previousValueMap.put(key, previousValues);
			}
			previousValues.add(value);
			if(key.equals("status") || key.equals("wfStatus")) {
				if(statusLogIndex.size() == 0) {
					historyChange+=finalString;
					statusLogIndex.add(historyLogs.size());
				} else if(key.equals("wfStatus")) {
					historyChange+=finalString;
					historyChange +=" </div> ";
					historyLogs.set(statusLogIndex.get(statusLogIndex.size() -1), historyChange);
					return null;
				}
			} else {
				
				historyChange+=finalString;
			}
		} else {
			if(key.equals("wfStatus")) {
				ArrayList<String> previousValues = previousValueMap.get(key);
				if(previousValues==null) {
					previousValues = new ArrayList<String>();
					previousValueMap.put(key, previousValues);
				}
				if(previousValues.size()>0) {
					finalString+="from \"" + previousValues.get(previousValues.size()-1)+"\"";
					finalString+=" to \""+value+"\"";
				} else {
					ArrayList<String> previousValuesStatus = previousValueMap.get("status");
	                if(previousValuesStatus != null && previousValuesStatus.size()>0) {
	                    finalString+="from \"" + previousValuesStatus.get(previousValuesStatus.size()-1)+"\"";
	                    finalString+=" to \""+value+"\"";
	                } else {
	                    finalString+="to \""+value+"\"";
	                }
				}
				previousValues.add(value);
			} else {
				ArrayList<String> previousValues = previousValueMap.get(key);
				if(previousValues==null) {
					previousValues = new ArrayList<String>();
					previousValueMap.put(key, previousValues);
				}
				if(previousValues.size()>0) {
					finalString+="from \"" + previousValues.get(previousValues.size()-1)+"\"";
					finalString+=" to \""+value+"\"";
				} else {
					finalString+="to \""+value+"\"";
				}
			}
			if(key.equals("status") || key.equals("wfStatus")) {
				if(statusLogIndex.size() == 0) {
					historyChange+=finalString;
					statusLogIndex.add(historyLogs.size());
				} else {
					return null;
				}
			} else {
				historyChange+=finalString;
			}
		}
		
        return historyChange;
	}
	
	private String getLastHistory(Entry mapPair, List<ItemLog> itemList, ItemLog item) {
		String oldId = "";
		String oldTitle = "";
		String history =" changed ";
		String lastStatus = "";
		String type = (String) mapPair.getKey();
		ObjectMapper mapper = new ObjectMapper();
		boolean startCheck = false;
		boolean breakLoop = false;
		for(ItemLog itemLog : itemList) {
			if(breakLoop) {
				break;
			}
			if (itemLog.getId().equals(item.getId())) {
				startCheck = true;
				continue;
			}
			if (startCheck) {
				String jsonChanges = itemLog.getChanges();
				if (jsonChanges != null) {
					try {
						Map<String, String> map = mapper.readValue(jsonChanges, Map.class);
						Iterator<Entry<String, String>> iterator = map.entrySet().iterator();
						while (iterator.hasNext()) {
							@SuppressWarnings("rawtypes")
							Entry pair = iterator.next();
							if (pair.getKey().equals(type)) {
								if (type.equals("responsible") || type.equals("reporter")) {
									@SuppressWarnings("unchecked")
									Map<Object, Object> map2 = (Map<Object, Object>) pair.getValue();
									history+="from \""+org.apache.commons.lang.StringEscapeUtils.escapeHtml(getObjectTitle(type,map2))+"\"";
									breakLoop = true;
									break;
								} else {
									String value = (String) pair.getValue();
									history += "from \"" + org.apache.commons.lang.StringEscapeUtils.escapeHtml(value) + "\"";
									breakLoop = true;
									break;
								}
								
							}					
								

						}
					} catch (IOException e) {
						LOGGER.error(StringUtils.getTraceString(e));
					}
				}
			}
		}
		
		if(type.equals("responsible") || type.equals("reporter") || type.equals("wfStatus")) {
			@SuppressWarnings("unchecked")
			Map<Object, Object> map2 = (Map<Object, Object>) mapPair.getValue();
			history+=" to \""+org.apache.commons.lang.StringEscapeUtils.escapeHtml(getObjectTitle(type,map2))+"\"";
		} else {
			String value = (String) mapPair.getValue();
			history += " to \"" + org.apache.commons.lang.StringEscapeUtils.escapeHtml(value) + "\"";	
		}
		
		return history;
	}

	
	private String getObjectTitle(String type,Map<Object, Object> map) {
		if(type.equals("responsible") || type.equals("reporter")) {
			String id = (String) map.get("id");
			User responsible = userRepository.findOne(id);
			if(responsible!=null) {
				return responsible.getFullName();
			}
		}
		if(type.equals("wfStatus")) {
			String id = (String) map.get("id");
			Status status = statusRepository.findOne(id);
			if(status!=null) {
				return status.getTitle();
			}
		}
		return null;
	}
	
	
	@RequestMapping("/update-autoUpdateEnabledStates")
	public ResponseEntity<Object> updateAutoUpdateEnabledStates(@RequestBody Session request){
		HashMap<String,Object> responseJson = new HashMap<String,Object>();
		Session session = sessionRepository.findOne(request.getId());
		if(PropertyValidator.isValid(session)) {
			session.setAutoUpdateEnabledStates(request.getAutoUpdateEnabledStates());
			sessionRepository.save(session);
			responseJson.put("success", true);
			responseJson.put("session", session);
		} else {
			responseJson.put("success", false);
		}
		return new ResponseEntity<Object>(responseJson,HttpStatus.OK);
	}
}
