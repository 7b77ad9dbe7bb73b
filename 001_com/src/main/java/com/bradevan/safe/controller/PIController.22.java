package com.bradevan.safe.controller;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.persistence.entity.AuditLog;
import com.bradevan.safe.persistence.entity.FieldMapping;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemLog;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.TeamSprintDependencyLimit;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.repository.AuditLogRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.ItemLogRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.TFSProjectRepository;
import com.bradevan.safe.persistence.repository.TeamSprintDependencyLimitRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.service.ALMSyncService;
import com.bradevan.safe.service.PlanService;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang.StringEscapeUtils;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONException;
import org.json.JSONObject;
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

@RequestMapping(value = "/pi")
@RestController
public class PIController {

	private static final Logger LOGGER = LoggerFactory.getLogger(PIController.class);

	@Autowired
	private UserRepository userRepository;

	@Autowired
	private StatusRepository statusRepository;

	@Autowired
	private SessionRepository sessionRepository;

	@Autowired
	private TeamSprintDependencyLimitRepository teamSprintDependencyLimitRepository;	

	@Autowired
	private PlanService planService;


	@Autowired
	private ItemLogRepository itemLogRepository;


	@Autowired
	ALMSyncService aLMSyncService;


	@Autowired
	private AuditLogRepository auditLogRepository;	

	@Autowired
	private CustomRepositoryImpl<?> customRepositoryImpl;


	@Autowired
	private TFSProjectRepository tfsProjectRepository;
	
	protected Item item = null;


	@RequestMapping(value = "/search/activities", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> getActvities(final HttpServletRequest request,
			@RequestBody final String requestPayload) {

		Gson g = new Gson();
		TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
		};
		HashMap<String, Object> reqbody = g.fromJson(requestPayload, T.getType());

		if (request.getParameter("page") != null) {
			reqbody.put("page", request.getParameter("page"));
		} else {
			reqbody.put("page", 0);
		}

		reqbody.put("activies",
				this.planService.getActivitiesByTeamAndSprint((String) reqbody.get("searchString"),
						(String) reqbody.get("boardId"),(String) reqbody.get("teamId"), (String) reqbody.get("sprintId"),
						(Boolean) reqbody.get("isWebhook"), request.getParameter("page")));

		return new ResponseEntity<Object>(reqbody, HttpStatus.OK);
	}

	@RequestMapping(value = "/get-itemlink-history/{itemlinkId}/{zoneOffset}", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> getItemLinkHistory(@PathVariable(value = "itemlinkId") final String itemlinkId,final @PathVariable String zoneOffset) {

		List<String> historyList=getItemLinkHistoryList(itemlinkId,zoneOffset,false);
		return new ResponseEntity<Object>(historyList, HttpStatus.OK);
	}

	public List<String> getItemLinkHistoryList(String itemlinkId,String zoneOffset,Boolean forEmail) {

		List<String> historyList=new ArrayList<>();

		ObjectMapper mapper = new ObjectMapper();
		List<ItemLog> itemList=itemLogRepository.findByItemIdAndItemTypeOrderByCreatedOnAsc(itemlinkId, "ItemLink");

		HashMap<String, Boolean> validFieldsMap=new HashMap<String, Boolean>();
		validFieldsMap.put("type", true);
		validFieldsMap.put("title", true);
		validFieldsMap.put("status", true);
		validFieldsMap.put("wfStatus", true);
		validFieldsMap.put("responsible", true);
		validFieldsMap.put("dueDate", true);
		validFieldsMap.put("raisedOn",true);
		validFieldsMap.put("reporter", true);
		validFieldsMap.put("description", true);
		HashMap<String, String> nameForFeilds=new HashMap<String, String>();
		nameForFeilds.put("type","Type");
		nameForFeilds.put("title","Title");
		nameForFeilds.put("status","Status");
		nameForFeilds.put("wfStatus","Statue");
		nameForFeilds.put("responsible","Responsible");
		nameForFeilds.put("dueDate","Target Resolution Date");
		nameForFeilds.put("raisedOn","Raised On");
		nameForFeilds.put("reporter","Reporter");
		nameForFeilds.put("description","Description");

		HashMap<String, ArrayList<String>> previousValueMap=new HashMap<String, ArrayList<String>>();

		for(ItemLog item:itemList){
			boolean anyActivity=false;
			String historyString="";
			String jsonChanges=item.getChanges();
			if(jsonChanges != null && !jsonChanges.equals("{}")) {
				// Shift the log time by the user's browser time zone offset (minutes)
				Calendar cal = Calendar.getInstance();
				cal.setTime(item.getCreatedOn());
				cal.add(Calendar.MINUTE,Integer.parseInt(zoneOffset));

				DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm a");
				// Set time zone
				dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				String strDate = dateFormat.format(cal.getTime());

				String eventType=item.getEventType().substring(0, 1).toUpperCase()+item.getEventType().substring(1).toLowerCase();
				if(!forEmail) {
					historyString+="<div class='nm-dt'> "+StringEscapeUtils.escapeHtml(eventType)+" by <span class='by'>"+StringEscapeUtils.escapeHtml(org.apache.commons.lang.StringUtils.capitalize(item.getActivityBy()))+"</span> on "+strDate+"</div>";
				}

				ArrayList<String> historyLogs=new ArrayList<String>();
				try {
					Map<String, String> map=mapper.readValue(jsonChanges, Map.class);
					System.err.println(map);
					Iterator iterator=map.entrySet().iterator();
					boolean isFirstMapIter=true;
					ArrayList<Integer> statusLogIndex=new ArrayList<Integer>();
					while (iterator.hasNext()) {
						Map.Entry pair = (Map.Entry)iterator.next();
						if(validFieldsMap.get(pair.getKey())==null) continue;
						anyActivity=true;

						String historyChange=" <div class='line prow '> ";
						// emails get a bullet dot in front of each change
						if(forEmail) {
							historyChange+="&#8226;    ";
						}
						historyChange+=nameForFeilds.get(pair.getKey());
						if(pair.getKey().equals("status") || pair.getKey().equals("wfStatus")|| pair.getKey().equals("responsible") || pair.getKey().equals("reporter")) {
							String result=getLastHistory1(historyChange,pair,historyLogs,eventType,previousValueMap,statusLogIndex);
							if(result==null) continue;
							else
								historyChange=result;
						}else {
							String value=(String)pair.getValue();
							if(pair.getKey().equals("dueDate")) {
								SimpleDateFormat formatter = new SimpleDateFormat("MMM d, yyyy H:mm:ss a");
								Date parsedDate=null;
								try {
									parsedDate = formatter.parse(value);
								} catch (ParseException e) {}
								formatter = new SimpleDateFormat("d MMM yyyy");
								value=formatter.format(parsedDate);
							}else if(pair.getKey().equals("raisedOn")){
									SimpleDateFormat formatter = new SimpleDateFormat("MMM d, yyyy H:mm:ss a");
									Date parsedDate=null;
									try {
										parsedDate = formatter.parse(value);
									} catch (ParseException e) {}
									formatter = new SimpleDateFormat("d MMM yyyy");
									value=formatter.format(parsedDate);
							}
							historyChange+="<span class='b'> changed to \""+StringEscapeUtils.escapeHtml(value)+"\"</span>";
						}
						historyChange+=" </div> ";
						historyLogs.add(historyChange);
					}
				} catch (IOException e) {}

				for(String log:historyLogs) {
					historyString+=log;
				}

				if(anyActivity)
					historyList.add(historyString);
				if(forEmail)
					break;
			}
		}

		return historyList;
	}

	private String getLastHistory1(String historyChange,Map.Entry pair,ArrayList<String> historyLogs,String eventType,HashMap<String, ArrayList<String>> previousValueMap,ArrayList<Integer> statusLogIndex) {
		
		String key=(String)pair.getKey();
		String value="";
		if(key.equals("status")) {
			value=(String)pair.getValue();
		}else {
			Map<Object, Object> objectMap =(Map) pair.getValue();
			value=getObjectTitle(key,objectMap);
		}
		value=StringEscapeUtils.escapeHtml(value);
		String finalString=" changed ";
		if(eventType.equals("Created")) {
			finalString+="to \""+value+"\"";
			ArrayList<String> previousValues=previousValueMap.get(key);
			if(previousValues==null) {
				previousValues=new ArrayList<String>();
				previousValueMap.put(key, previousValues);
			}
			previousValues.add(value);

			// on creation status and wfStatus come together: the first one gets a line, a later wfStatus replaces that line
			if(key.equals("status") || key.equals("wfStatus")) {
				if(statusLogIndex.size()==0) {
					historyChange+=finalString;
					statusLogIndex.add(historyLogs.size());
				}else if(key.equals("wfStatus")) {
					historyChange+=finalString;
					historyChange+=" </div> ";
					historyLogs.set(statusLogIndex.get(statusLogIndex.size()-1), historyChange);
					return null;
				}
			}else {
				historyChange+=finalString;
			}

		}else {
			if(key.equals("wfStatus")) {
				ArrayList<String> previousValues=previousValueMap.get(key);
				if(previousValues==null) {
					previousValues=new ArrayList<String>();
					previousValueMap.put(key, previousValues);
				}
				if(previousValues.size()>0) {
					finalString+="from \""+previousValues.get(previousValues.size()-1)+"\"";
					finalString+=" to \""+value+"\"";
				}else {
					ArrayList<String> previousValuesStatus=previousValueMap.get("status");
					if(previousValuesStatus!=null && previousValuesStatus.size()>0) {
						finalString+="from \""+previousValuesStatus.get(previousValuesStatus.size()-1)+"\"";
						finalString+=" to \""+value+"\"";
					}else{
						finalString+="to \""+value+"\"";
					}
				}
				previousValues.add(value);
			}else {
				ArrayList<String> previousValues=previousValueMap.get(key);
				if(previousValues==null) {
					previousValues=new ArrayList<String>();
					previousValueMap.put(key, previousValues);
				}
				if(previousValues.size()>0) {
					finalString+="from \""+previousValues.get(previousValues.size()-1)+"\"";
					finalString+=" to \""+value+"\"";
				}else {
					finalString+="to \""+value+"\"";
				}
			}
			// status and wfStatus are updated together, so only the first of them in a log entry is shown
			if(key.equals("status") || key.equals("wfStatus")) {
				if(statusLogIndex.size()==0) {
					historyChange+=finalString;
					statusLogIndex.add(historyLogs.size());
				}else {
					return null;
				}
			}
			else {
				historyChange+=finalString;
			}


		}

		return historyChange;
	}


	private String getLastHistory(Map.Entry mapPair, List<ItemLog> itemList, ItemLog item) {
		String oldId="";
		String oldTitle="";
		String history=" changed ";
		String lastStatus="";
		String type=(String)mapPair.getKey();
		ObjectMapper mapper = new ObjectMapper();
		boolean startCheck=false;
		boolean breakLoop=false;
		for(ItemLog itemLog:itemList) {
			if(breakLoop) break;
			if(itemLog.getId().equals(item.getId())) {
				startCheck=true;
				continue;
			}
			if(!startCheck) continue;
			String jsonChanges=itemLog.getChanges();
			if(jsonChanges==null) continue;
			try {
				Map<String, String> map=mapper.readValue(jsonChanges, Map.class);

				Iterator iterator=map.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry pair = (Map.Entry)iterator.next();
					if(pair.getKey().equals(type)) {
						if(type.equals("responsible") || type.equals("reporter")) {	
							Map<Object, Object> map2 =(Map) pair.getValue();
							history+="from \""+StringEscapeUtils.escapeHtml(getObjectTitle(type,map2))+"\"";
						}else {
							String value=(String)pair.getValue();
							history+="from \""+StringEscapeUtils.escapeHtml(value)+"\"";
						}
						breakLoop=true;
						break;
					}
				}
			} catch (IOException e) {
				LOGGER.error(StringUtils.getTraceString(e));
			}
		}
		if(type.equals("responsible") || type.equals("reporter") || type.equals("wfStatus")) {
			Map<Object, Object> map2 =(Map) mapPair.getValue();
			history+=" to \""+StringEscapeUtils.escapeHtml(getObjectTitle(type,map2))+"\"";
		}else {
			String value=(String)mapPair.getValue();
			history+=" to \""+StringEscapeUtils.escapeHtml(value)+"\"";
		}
		return history;
	}

	private String getObjectTitle(String type,Map<Object, Object> map) {
		if(type.equals("responsible") || type.equals("reporter")) {
			String id=(String)map.get("id");
			User responsible = this.userRepository.findOne(id);
			if(responsible!=null)
				return responsible.getFullName();

		}
		if(type.equals("wfStatus")) {
			String id=(String)map.get("id");
			Status status = this.statusRepository.findOne(id);
			if(status!=null)
				return status.getTitle();
		}
		return null;
	}




	@RequestMapping("/update-autoUpdateEnabledStates") 
	public ResponseEntity<Object> updateAutoUpdateEnabledStates(@RequestBody Session request) {
		HashMap<String, Object> responseJson= new HashMap<String, Object>();
		Session session = this.sessionRepository.findOne(request.getId()); 
		if(PropertyValidator.isValid(session)) {
			session.setAutoUpdateEnabledStates(request.getAutoUpdateEnabledStates());
			sessionRepository.save(session);
			responseJson.put("success", true);
			responseJson.put("session", session);
		}else {
			responseJson.put("success", false);
		}
		
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}
	@RequestMapping("/basic/save")
	public ResponseEntity<Object> saveBasicSettings(@RequestBody HashMap<String, Object> request) {

		String sessionStr = (String) request.get("session");
		String metaMap = (String) request.get("metaMap");
		String piSessionId = (String) request.get("piSessionId");
		String teamSprintDependencyLimitStr = (String) request.get("teamSprintDependencyLimit");
		String mappingsStr=null;
		List<FieldMapping> mappings=null;
		if(request.containsKey("mappings")) {
			mappingsStr=(String) request.get("mappings");
		}
		ObjectMapper mapper = new ObjectMapper();
		List<TeamSprintDependencyLimit> TeamSprintDependencyLimitList = null;
		try {
			Session session = mapper.readValue(sessionStr, Session.class);
			if(mappingsStr!=null){
				mappings= mapper.readValue(mappingsStr, new TypeReference<List<FieldMapping>>() {});
			}

			Session savedSession = this.sessionRepository.findOne(session.getId());
			savedSession.setTitle(session.getTitle());
			savedSession.setPrefix(session.getPrefix());
			savedSession.setPrefixColor(session.getPrefixColor());
			savedSession.setParentItem(session.getParentItem());
			savedSession.setChildItem(session.getChildItem());
			savedSession.setParentItems(session.getParentItems());
			savedSession.setChildItems(session.getChildItems());
			savedSession.setSprintLabel(session.getSprintLabel());
			savedSession.setSprintsLabel(session.getSprintsLabel());
			savedSession.setTeamLabel(session.getTeamLabel());                 
			savedSession.setTeamsLabel(session.getTeamsLabel());
			savedSession.setParentItemColor(session.getParentItemColor());
			savedSession.setChildItemColor(session.getChildItemColor());
			savedSession.setParentItemTextColor(session.getParentItemTextColor());
			savedSession.setChildItemTextColor(session.getChildItemTextColor());
			savedSession.setJiraBaseURL(session.getJiraBaseURL());
			savedSession.setStartDate(session.getStartDate());
			savedSession.setEndDate(session.getEndDate());
			savedSession.setPlanningStartDate(session.getPlanningStartDate());
			savedSession.setPlanningEndDate(session.getPlanningEndDate());
			savedSession.setStartDateAction(session.getStartDateAction());
			savedSession.setTeamFieldEnable(session.getTeamFieldEnable());
			savedSession.setTeamFieldTeamName(session.getTeamFieldTeamName());
			savedSession.setTeamFieldTeamRefrence(session.getTeamFieldTeamRefrence());
			savedSession.setItemParent(session.getItemParent());
			savedSession.setJiraDependencyEnabled(session.getJiraDependencyEnabled());
			savedSession.setJiraFeatureParentEnabled(session.getJiraFeatureParentEnabled());
			savedSession.setJiraFeatureParentIssueType(session.getJiraFeatureParentIssueType());
			savedSession.setJiraFeatureParentLinkType(session.getJiraFeatureParentLinkType());
			savedSession.setAreaPathDisabled(session.getAreaPathDisabled());
			savedSession.setJiraLinkTypes(session.getJiraLinkTypes());
			savedSession.setItemLinkStatusDependentOn(session.getItemLinkStatusDependentOn());
			savedSession.setReOpenDependencyIfItemReOpen(session.getReOpenDependencyIfItemReOpen());
			savedSession.setSubItemLinkStatusDependentOn(session.getSubItemLinkStatusDependentOn());
			savedSession.setReOpenDependencyIfSubItemReOpen(session.getReOpenDependencyIfSubItemReOpen());
			savedSession.setDependencyReceiveLimit(session.getDependencyReceiveLimit());
			savedSession.setReadOnlyWithOutALMProfile(session.getReadOnlyWithOutALMProfile());
			savedSession.setWsjfEnabled(session.getWsjfEnabled());
			savedSession.setHidePiJourney(session.getHidePiJourney());
			savedSession.setwsjfAlmEnabled(session.getwsjfAlmEnabled());
			savedSession.setWsjfKendisEnabled(session.getWsjfKendisEnabled());
			savedSession.setwsjfAlmFieldKey(session.getwsjfAlmFieldKey());
			savedSession.setSetWsjfAlmFieldForAllProjects(session.getSetWsjfAlmFieldForAllProjects());
			savedSession.setStartDateAction(session.getStartDateAction());
			savedSession.setLineArrowDirection(session.getLineArrowDirection());
			savedSession.setReverseDependencyDirection(session.getReverseDependencyDirection());
			savedSession.setWsjfWithMappingEnabled(session.getWsjfWithMappingEnabled());
			savedSession.setKendisOnlyLayout(session.getKendisOnlyLayout());
			savedSession.setBucketEnabled(session.getBucketEnabled());
			savedSession.setBuckets(session.getBuckets());
			savedSession.setKendisLinkTypeDisabled(session.getKendisLinkTypeDisabled());
			savedSession.setHideMilestonesBar(session.getHideMilestonesBar());
			savedSession.setMilestoneWidgetHeader(session.getMilestoneWidgetHeader());
			
			if(PropertyValidator.isValid(savedSession.getSetWsjfAlmFieldForAllProjects()) && savedSession.getSetWsjfAlmFieldForAllProjects()) {
				String tfsProjectIds = (String)request.get("tfsProjectIds");
				setWsjfFieldForTfsProjects(tfsProjectIds,savedSession);
			}

			this.aLMSyncService.createScoreCard(session,savedSession);

			if(mappings!=null){
				this.aLMSyncService.saveMappings(session,mappings);
			}

			this.sessionRepository.save(savedSession);
			
			this.customRepositoryImpl.addItemsAsBuckets(savedSession);

			if (teamSprintDependencyLimitStr != null) {		
				TeamSprintDependencyLimitList = mapper.readValue(teamSprintDependencyLimitStr,
						mapper.getTypeFactory().constructCollectionType(List.class, TeamSprintDependencyLimit.class));
				TeamSprintDependencyLimitList = this.teamSprintDependencyLimitRepository
						.save(TeamSprintDependencyLimitList);		


			}

			AuditLog auditLogObject = new AuditLog(piSessionId,"BOARD_ADD_DEL");			
			this.auditLogRepository.save(auditLogObject);

			JSONObject pushJson = new JSONObject();
			try {
				pushJson.put("isTFS", true);
				pushJson.put("metaMap", metaMap);
				PushSender.sendMsg(pushJson.toString());
			} catch (JSONException e) {
				LOGGER.error(StringUtils.getTraceString(e));
			}			

		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}
	
	public void setWsjfFieldForTfsProjects(String tfsProjectIds, Session savedSession) {
		ArrayList<String> tfsProjectIdsList = new ArrayList<>(Arrays.asList(tfsProjectIds.split(",")));
		List<TFSProject> tfsProject = (List<TFSProject>) this.tfsProjectRepository.findAll(tfsProjectIdsList);
		tfsProject.forEach(project->project.setWsjfAlmField(savedSession.getwsjfAlmFieldKey()));
		this.tfsProjectRepository.save(tfsProject);
	}

}
