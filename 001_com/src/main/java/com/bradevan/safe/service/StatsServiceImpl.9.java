package com.bradevan.safe.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.IssueType;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.JiraAlmAccountMeta;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.persistence.repository.ItemJiraDependencyRepository;
import com.bradevan.safe.persistence.repository.ItemLinkRepository;
import com.bradevan.safe.persistence.repository.JiraAlmAccountMetaRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.TeamContainerRepository;
import com.bradevan.safe.persistence.repository.WorkFlowRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Builds dependency counts and inspect and adapt report data for sessions. Each public method runs
 * in its own transaction.
 */
@Component("StatsService")
@Transactional
public class StatsServiceImpl implements StatsService {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(StatsServiceImpl.class);
    
    @Autowired
    private StatusRepository statusRepository;

    @Autowired
    private ItemLinkRepository itemLinkRepository;

    @Autowired
    private SessionRepository sessionRepository;

    @Autowired
    private SessionBoardRepository sessionBoardRepository;

    @Autowired
    private TeamContainerRepository teamContainerRepository;
    
    @Autowired
    private Environment env;
    

    @Autowired
    private ALMSyncService almSyncService;
    @Autowired
    private ItemJiraDependencyRepository itemJiraDependencyRepository;
    @Autowired
    private WorkFlowRepository workFlowRepository;
	
	
	@Autowired
    private JiraAlmAccountMetaRepository jiraAlmAccountMetaRepository;
	
    /**
     * This function is used to get and process dependencies of all three types i.e. Sprint, Teams or Board
     * @param sessionBoard, This parameter will vary based on requirement. e.g. for Sprint dependencies, we will pass selected sprint. And for Team dependencies we need current Sprint
     * @param linksIds, list of manual links
     * @param jiraDependenciesLinksIds, list of Alm links
     * @param teamOrBoardDepndencyFlag, String value to differentiate between Sprint, Team or Board(Session) dependencies
     * @param stateItemsMapById, Map of sprint states having items id as key and states array as value
     * @param stateItemsMapByTeamContainerId,  Map of sprint states having team container id as key and array of containing items array as value
     * @return HashMap<String, Object>
     */
    private HashMap<String, Object> getTeamOrBoardDependencies(SessionBoard sessionBoard,ArrayList<String> linksIds,ArrayList<String> jiraDependenciesLinksIds, String teamOrBoardDepndencyFlag, HashMap<String, DBObject> stateItemsMapById, HashMap<String, DBObject> stateItemsMapByTeamContainerId){
        try {
            // A null board and any failure below both give null, never an empty map.
            if(sessionBoard==null)
                return null;

            //Retrieve link data
            List<ItemLink> allItemsLinksInCurrentState = this.itemLinkRepository.findByIdIn(linksIds);
            List<ItemJiraDependency> allItemsJiraLinksInCurrentState = this.itemJiraDependencyRepository.findByIdIn(jiraDependenciesLinksIds);

            List<Team> activeSessionTeams = sessionBoard.getTeams();
            HashMap<String, Team> teamMapById = new HashMap<>();
            HashMap<String, Object> currentLinksBySprintReceived = new HashMap<String, Object>();
            HashMap<String, Object> currentLinksBySprintCreater = new HashMap<String, Object>();

            // adding in hashmap with team id and 0 value
            HashMap<String, Object> currentStateLinksMapsByTeamId = new HashMap<String, Object>();
            HashMap<String, Object> boardDependency= new HashMap<String, Object>();
            // The flag picks the result layout. "teamDependencies" gets a created and a received
            // bucket per team id; any other flag gets one board bucket. Teams are indexed by id in
            // both cases.
            if(teamOrBoardDepndencyFlag=="teamDependencies"){
                
                activeSessionTeams.forEach(team -> {
                    teamMapById.put(team.getId(), team);
                    HashMap<String, Object> currentLinksByTeamCreated = new HashMap<String, Object>();
                        currentLinksByTeamCreated.put("open", new HashMap<String, DBObject>());
                        currentLinksByTeamCreated.put("resolved", new HashMap<String, DBObject>());
                        currentLinksByTeamCreated.put("currentTotal", 0);
                        currentLinksByTeamCreated.put("totalOpen", 0);
                        currentLinksByTeamCreated.put("totalResolved", 0);
                        
                    HashMap<String, Object> currentLinksByTeamReceived = new HashMap<String, Object>();
                    currentLinksByTeamReceived.put("open", new HashMap<String, DBObject>());
                    currentLinksByTeamReceived.put("resolved", new HashMap<String, DBObject>());
                    currentLinksByTeamReceived.put("currentTotal", 0);
                    currentLinksByTeamReceived.put("totalOpen", 0);
                    currentLinksByTeamReceived.put("totalResolved", 0);

                    HashMap<String, Object> currentLinksBySourceandTarget = new HashMap<String, Object>();
                    currentLinksBySourceandTarget.put("created", currentLinksByTeamCreated);
                    currentLinksBySourceandTarget.put("received", currentLinksByTeamReceived);

                    currentStateLinksMapsByTeamId.put(team.getId(), currentLinksBySourceandTarget);
                });
            }else{   
                
                activeSessionTeams.forEach(team -> {teamMapById.put(team.getId(), team);});
                boardDependency.put("open", new HashMap<String, DBObject>());
                boardDependency.put("resolved", new HashMap<String, DBObject>());
                boardDependency.put("currentTotal", 0);
                boardDependency.put("totalOpen", 0);
                boardDependency.put("totalResolved", 0);
            }            


            List<Container> activeSessionContainers = sessionBoard.getContainers();
            List<TeamContainer> activeSessionTeamContainers=this.teamContainerRepository.findByContainerIn(activeSessionContainers );

            HashMap<String, Container> containersMapById = new HashMap<>();
            // Maps are keyed by String.valueOf(id) so lookups work with string ids whatever the id
            // type is.
            activeSessionContainers.forEach(conatainer -> {containersMapById.put(String.valueOf(conatainer.getId()), conatainer);});

            HashMap<String, Object> teamContainersMapById = new HashMap<>();
            activeSessionTeamContainers.forEach(teamConatainer -> {teamContainersMapById.put(String.valueOf(teamConatainer.getId()), teamConatainer);});

            // Keys of links already counted, shared by both loops below; only the presence of a
            // key matters.
            HashMap<String, Object> checkDuplictaeDep=new HashMap<>();

            //Dependencies Process & Calculation starts here
            for (ItemLink link:allItemsLinksInCurrentState) {
                // Manual links are recorded under "sourceTfsId-targetTfsId" and under their ALM
                // link id, so the ALM loop below skips links already counted here.
                if(PropertyValidator.isValid(link.getSourceTfsId()) && PropertyValidator.isValid(link.getTargetTfsId())){
                    String buildId=link.getSourceTfsId()+"-"+link.getTargetTfsId() ;
                    checkDuplictaeDep.put(buildId, buildId);
                }
                if(PropertyValidator.isValid(link.getAlmLinkId())){
                    checkDuplictaeDep.put(String.valueOf(link.getAlmLinkId()), link.getAlmLinkId());
                }
                // Each manual link gets its own shallow copy of the state map, so keys added or
                // removed while processing one link do not carry over to the next. The ALM loop
                // below passes the map itself.
                HashMap<String, Object> processedDependencies = processKendisDependencies(link, teamContainersMapById, containersMapById, teamMapById, (HashMap<String, DBObject>) stateItemsMapById.clone(), stateItemsMapByTeamContainerId);
                if(PropertyValidator.isValid(processedDependencies) && PropertyValidator.isValid(processedDependencies.get("linkDataByAttribute"))){
                    // Every link is handed the same accumulator maps, so whatever
                    // putDependenciesData records ends up in one result for this call.
                    processedDependencies.put("teamOrBoardDepndencyFlag", teamOrBoardDepndencyFlag);
                    processedDependencies.put("currentStateLinksMapsByTeamId", currentStateLinksMapsByTeamId);
                    processedDependencies.put("currentLinksBySprintReceived", currentLinksBySprintReceived);
                    processedDependencies.put("currentLinksBySprintCreater", currentLinksBySprintCreater);
                    processedDependencies.put("boardDependency", boardDependency);

                    putDependenciesData(processedDependencies);
                }

            }
            HashMap<String, Object> tfsOrjiraLinksTypes=new HashMap<>();
            
            // Jira link types from the first ALM configuration's account take priority. TFS link
            // types are looked up only when no Jira configuration exists, and with neither the map
            // stays empty.
            if(sessionBoard.getSession().getAlmConfigurations() != null && sessionBoard.getSession().getAlmConfigurations().size()>0) {
                tfsOrjiraLinksTypes.put("jiraLinksTypes",this.almSyncService.retrieveJiraIssueLinkTypesList(((AlmConfigurations) sessionBoard.getSession().getAlmConfigurations().get(0)).getAlmAccount(),false));                 
            }else if( sessionBoard.getSession().getTfsAlmConfigurations() != null && sessionBoard.getSession().getTfsAlmConfigurations().getAlmAccount() !=null ){
            	JiraAlmAccountMeta accountMeta = this.jiraAlmAccountMetaRepository.findByAlmAccountId(sessionBoard.getSession().getTfsAlmConfigurations().getAlmAccount().getId());
            	tfsOrjiraLinksTypes.put("tfsLinksTypes", accountMeta.getIssueLinkTypes());
            }

            HashMap<String, Object> linkTypes_SP_REP=byDefaultLinkTypes();
            for (ItemJiraDependency link:allItemsJiraLinksInCurrentState) {
                String buildJiraDependencyIdOneSide="";
                String buildJiraDependencyIdOtherSide="";
                boolean checkDuplicateFlag=true;
                // Direction keys are built only for links without a jiraDependencyId that have
                // both TFS ids; otherwise both stay empty and the checks below do not match. Both
                // orders are tried: a manual link from 101 to 202 is stored as "101-202", so an
                // ALM link from 202 to 101 builds "202-101" and "101-202", and the second one
                // marks it as a duplicate.
                if(link.getJiraDependencyId()==null && PropertyValidator.isValid(link.getSourceTFSItem()) && PropertyValidator.isValid(link.getSourceTFSItem().getTfsId()) && PropertyValidator.isValid(link.getTargetTFSItem()) && PropertyValidator.isValid(link.getTargetTFSItem().getTfsId())){
                     buildJiraDependencyIdOneSide=link.getSourceTFSItem().getTfsId()+"-"+link.getTargetTFSItem().getTfsId();
                     buildJiraDependencyIdOtherSide=link.getTargetTFSItem().getTfsId()+"-"+link.getSourceTFSItem().getTfsId() ;
                    if(PropertyValidator.isValid(buildJiraDependencyIdOneSide) && PropertyValidator.isValid(checkDuplictaeDep.get(buildJiraDependencyIdOneSide))){
                        checkDuplicateFlag=false;
                    }
                    if(PropertyValidator.isValid(buildJiraDependencyIdOtherSide) && PropertyValidator.isValid(checkDuplictaeDep.get(buildJiraDependencyIdOtherSide))){
                        checkDuplicateFlag=false;
                    }
                }
                // An ALM link is processed when it has no jiraDependencyId and neither direction
                // key was seen, or when its jiraDependencyId is not recorded yet. Keys are
                // recorded only after a link yields data, so a link that yields nothing does not
                // hide a later one.
                if((link.getJiraDependencyId()==null &&  checkDuplicateFlag ) || (link.getJiraDependencyId()!=null && !PropertyValidator.isValid(checkDuplictaeDep.get(link.getJiraDependencyId())))){
                    HashMap<String, Object> processedDependencies = processJiraOrTfsDependencies(link, teamContainersMapById, containersMapById, teamMapById, stateItemsMapById, stateItemsMapByTeamContainerId,tfsOrjiraLinksTypes,linkTypes_SP_REP);
                    if(PropertyValidator.isValid(processedDependencies) && PropertyValidator.isValid(processedDependencies.get("linkDataByAttribute"))){
                        if(link.getJiraDependencyId()!=null){
                            checkDuplictaeDep.put(link.getJiraDependencyId().toString(), link.getJiraDependencyId()) ;
                        }
                        if(PropertyValidator.isValid(buildJiraDependencyIdOneSide) ){
                            checkDuplictaeDep.put(buildJiraDependencyIdOneSide, buildJiraDependencyIdOneSide) ;
                        }

                        if(PropertyValidator.isValid(buildJiraDependencyIdOtherSide) ){
                            checkDuplictaeDep.put(buildJiraDependencyIdOtherSide, buildJiraDependencyIdOtherSide) ;
                        }
                        
                        processedDependencies.put("teamOrBoardDepndencyFlag", teamOrBoardDepndencyFlag);
                        processedDependencies.put("currentStateLinksMapsByTeamId", currentStateLinksMapsByTeamId);
                        processedDependencies.put("currentLinksBySprintReceived", currentLinksBySprintReceived);
                        processedDependencies.put("currentLinksBySprintCreater", currentLinksBySprintCreater);
                        processedDependencies.put("boardDependency", boardDependency);
                        putDependenciesData(processedDependencies);
                    }
                }
            }
            //Dependencies Process & Calculation ends here
            if(teamOrBoardDepndencyFlag == "teamDependencies"){
                return currentStateLinksMapsByTeamId;
            }else if(teamOrBoardDepndencyFlag != "sprintDependencies"){
                return boardDependency;
            } else{
                HashMap<String, Object> sprintDependenciesResponceMap = new HashMap<>();
                sprintDependenciesResponceMap.put("currentLinksBySprintReceived", currentLinksBySprintReceived);
                sprintDependenciesResponceMap.put("currentLinksBySprintCreater", currentLinksBySprintCreater);
                return sprintDependenciesResponceMap;
            }
            
        } catch (Exception ex) {
             LOGGER.error(StringUtils.getTraceString(ex));
        }
        return null;
    }
    
    
    
    /**
     * This function stores the selected boards, cart types and inspect and adapt session date on the session,
     * then builds the scope change and dependency data and the planned/unplanned data for the selected boards
     * and caches the response in a temp file.
     * When no boards are sent, the cached response is returned if it exists.
     * @param requestStr, request string that is containing selectedBoards(board ids), inspectAndAdaptSessionDateTime, sessionId and selectedCartType
     * @return HashMap<String, Object>
     */
    @Override
    public HashMap<String, Object> getItems(String requestStr) {
        
        HashMap<String, Object> responseJson = new HashMap<>();
        try {
            Gson g = new Gson();
            TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {};
            HashMap<String, Object> reqbody = g.fromJson(requestStr, T.getType());
            String board = (String) reqbody.get("selectedBoards");
            String cartType = (String) reqbody.get("selectedCartType");
            String sessionId = (String) reqbody.get("sessionId");
            String inspectAndAdaptSession = (String) reqbody.get("inspectAndAdaptSessionDateTime");
            String filePath = null;
            // keep only safe characters so the session id cannot leave the temp folder
            filePath = "InspectAndAdaptData_"+String.valueOf(sessionId).replaceAll("[^A-Za-z0-9_-]", "")+".txt";
            // The property value is prefixed as is, so it must end with a path separator for the
            // file to land inside that folder.
            File tempFile = new File(env.getProperty("temp.file.location")+filePath);
            boolean exists = tempFile.exists();
            // When boards are sent, the report is rebuilt and the cache file overwritten. Without
            // boards the cached file is returned if it exists, otherwise the response is empty.
            if (board != null) {
            ObjectMapper map = new ObjectMapper();
            TypeToken<String> S = new TypeToken<String>() {};
            // Reading the id through Gson drops JSON quotes if the client sent them. The file name
            // above strips quotes too, so "abc" and "\"abc\"" use the same cache file.
            String sessionObject = g.fromJson(sessionId, S.getType());
            Session session = this.sessionRepository.findOne(sessionObject);
            TypeToken<List<Map<String, Object>>> inspectAndAdaptBoardsType = new TypeToken<List<Map<String, Object>>>(){};
            ArrayList<Map<String, Object>> selectedBoards = g.fromJson(board, inspectAndAdaptBoardsType.getType());
            session.setInspectAndAdaptBoards(selectedBoards);
            
            session.setInspectAndAdaptSessionDateTime(inspectAndAdaptSession);
            List<IssueType> selectedCartType= null;
     		try {
     			selectedCartType = map.readValue(cartType, map.getTypeFactory().constructCollectionType(List.class, IssueType.class));
     		} catch (IOException e) {
     			LOGGER.error(StringUtils.getTraceString(e));
     		}
     		ArrayList<String> cartTypeIds= new ArrayList<>();
     		for(IssueType cartTypeId: selectedCartType) {
     			cartTypeIds.add(cartTypeId.getId());
     		}
     		
            session.setCartTypeIds(cartTypeIds);
            // The selection is saved before the report is built, so it stays stored even if a
            // later step fails.
            this.sessionRepository.save(session);
            
            List<DBObject> allSessionBoards = getAllAccessableBoards();
            ArrayList<ObjectId> selectedSessionBoardsIds = new ArrayList<>();
            ArrayList<String> allActiveSessionBoardIds = new ArrayList<>();
            ArrayList<ObjectId> allActiveSessionBoardObjectIds = new ArrayList<>();
            ArrayList<String> allSessionBoardIds = new ArrayList<>();
            ArrayList<String> worflowsIds = new ArrayList<>();
            
            for(int i=0; i<selectedBoards.size(); i++) {
            	// Every selected board needs an "id" holding a valid ObjectId hex string;
            	// otherwise the constructor throws and the response stays empty.
            	ObjectId obj= new ObjectId(String.valueOf(selectedBoards.get(i).get("id")));
            	selectedSessionBoardsIds.add(obj);
            }
            List<DBObject> selectedSessionBoards = getSessionsByIds(selectedSessionBoardsIds);
            HashMap<String, String> allSessionidsMapBySessionBoardIds = new HashMap<>();
            for(int i=0;i<selectedSessionBoards.size();i++) {
            	// Results are keyed by the active session board id, and this map leads back to the
            	// session id.
            	allActiveSessionBoardIds.add(String.valueOf(selectedSessionBoards.get(i).get("activeSessionBoard")));
            	allSessionidsMapBySessionBoardIds.put(String.valueOf(selectedSessionBoards.get(i).get("activeSessionBoard")), String.valueOf(selectedSessionBoards.get(i).get("_id")));
            	ObjectId obj= new ObjectId(String.valueOf(selectedSessionBoards.get(i).get("activeSessionBoard")));
            	allActiveSessionBoardObjectIds.add(obj);
            	
            	
            }
            
            // Workflow ids come from every accessible session's itemWorkFlow and subItemWorkFlow
            // references, plus the workflows owned by those sessions, not only the selected ones.
            for (DBObject  piSession : allSessionBoards) {
                allSessionBoardIds.add(String.valueOf(piSession.get("_id")));
                DBRef itemWorkFlowId = (DBRef) piSession.get("itemWorkFlow");
                worflowsIds.add(String.valueOf(itemWorkFlowId.getId()));
                DBRef subItemWorkFlowId =(DBRef)  piSession.get("subItemWorkFlow");
                worflowsIds.add(String.valueOf(subItemWorkFlowId.getId()));
                
            }
            List<WorkFlow> sessionWorkflows = this.workFlowRepository.findBySessionIdIn(allSessionBoardIds);
            sessionWorkflows.forEach(wf -> worflowsIds.add(wf.getId()));
            
            HashMap<String, Status> statusMapById = new HashMap<>();
            List<Status> allStatuses = this.statusRepository.findBySessionIdIn(allSessionBoardIds);
            if(allStatuses != null) {
            	allStatuses.forEach(status -> {Status status1 = statusMapById.put(status.getId(), status);});
            }
            // Statuses found by session and by workflow share one map keyed by status id, so a
            // status found both ways is kept once.
            allStatuses = this.statusRepository.findByWorkFlowIdIn(worflowsIds);
            if(allStatuses != null) {
                allStatuses.forEach(status -> {Status status1 = statusMapById.put(status.getId(), status);});
            }
            
            List<SessionBoard> allActiveSessionBoards = this.sessionBoardRepository.findByIdIn(allActiveSessionBoardIds);
 
            List<DBObject> rawItems = getItemsForDIfferentBoards(allActiveSessionBoardObjectIds);
            
            
            responseJson.put("scopeChangeAndDependencyData", boardScopChangeData( allActiveSessionBoards, selectedCartType, allSessionidsMapBySessionBoardIds));
            responseJson.put("planedUnPlanedData", itemsDataByStatus(rawItems, statusMapById, allSessionidsMapBySessionBoardIds));
            

            // Stored with the cached data so a later read shows when the report was built.
            responseJson.put("reportTimeAndDate",new Date());
            ObjectMapper mapper = new ObjectMapper();
            FileOutputStream fileStream = new FileOutputStream(new File(env.getProperty("temp.file.location")+filePath));
            OutputStreamWriter writer = new OutputStreamWriter(fileStream, "UTF-8");
            writer.write(mapper.writeValueAsString(responseJson));
            writer.close();
            fileStream.close();
            } else if(exists){
                File myObj = new File(env.getProperty("temp.file.location")+filePath);
                Scanner myReader = new Scanner(myObj);
                // Each line replaces "stringData", so only the last line is kept. Jackson writes
                // the response as one line, so that line is the whole cached JSON, returned as a
                // string rather than a map.
                while (myReader.hasNextLine()) {
                  String data = myReader.nextLine();
                  responseJson.put("stringData", data);
                 
                }
                myReader.close();
            }
        } catch (Exception ex) {
        	
            // Errors are only logged; whatever was put into the response before the failure is
            // still returned.
            LOGGER.error(StringUtils.getTraceString(ex));
        }
        return responseJson;
    }
    
    
    /**
     * This function is used to get the inspect and adapt boards selected for a session,
     * together with the selected cart types, the current state title of each selected board
     * and the inspect and adapt session date ("-1" when not set).
     * @param requestStr : map containing the sessionId.
     * @return responseJson
     */
    @Override
    public HashMap<String, Object> getSelectedBoards(Map<String, String> requestStr) {
       
        HashMap<String, Object> responseJson = new HashMap<>();
        try {
            String sessionId = requestStr.get("sessionId");
            Session session = this.sessionRepository.findOne(sessionId);
            List<Map<String, Object>> inspectAndAdaptBoards= session.getInspectAndAdaptBoards();
            String inspectAndAdaptSessionDate=session.getInspectAndAdaptSessionDateTime();
            ArrayList <ObjectId> inspectAndAdaptSelectedBoardIds= new ArrayList<>();
            // With no stored boards the id list stays empty and no board states are returned.
            if(inspectAndAdaptBoards != null) {
	            for(int i=0; i<inspectAndAdaptBoards.size(); i++) {
	            	
	            	inspectAndAdaptSelectedBoardIds.add(new ObjectId(String.valueOf(inspectAndAdaptBoards.get(i).get("id"))));
	            }
            }
            
            List<DBObject> allSessionBoards = getSessionsByIds(inspectAndAdaptSelectedBoardIds);
            
            ArrayList<String> allActiveSessionBoardIds = new ArrayList<>();
            HashMap<String, String> allActiveSessionBoardsMapBySessionIds = new HashMap<>();
            for (DBObject  piSession : allSessionBoards) {
            	allActiveSessionBoardIds.add(String.valueOf(piSession.get("activeSessionBoard")));
            	// States are keyed by session id, the same id the selected boards carry, not by
            	// the active board id.
            	allActiveSessionBoardsMapBySessionIds.put(String.valueOf(piSession.get("activeSessionBoard")),String.valueOf(piSession.get("_id")));
            }
            List<SessionBoard> allActiveSessionBoards = this.sessionBoardRepository.findByIdIn(allActiveSessionBoardIds);
        
            
            HashMap<String, String> allActiveSessionBoardsCurrentStates= new HashMap<>();
            for(SessionBoard activeSessionBoard:allActiveSessionBoards) {
            	allActiveSessionBoardsCurrentStates.put(allActiveSessionBoardsMapBySessionIds.get(activeSessionBoard.getId()), activeSessionBoard.getState().getTitle());
            }
            
            responseJson.put("selectedCartTypes", session.getCartTypeIds());            
            responseJson.put("selectedBoards", inspectAndAdaptBoards);
            responseJson.put("selectedBoardsStateById", allActiveSessionBoardsCurrentStates);
            
            // "-1" marks a session with no inspect and adapt date set.
            if(PropertyValidator.isValid(inspectAndAdaptSessionDate)) {
            	responseJson.put("inspectAndAdaptSessionDate", inspectAndAdaptSessionDate);
            } else {
            	responseJson.put("inspectAndAdaptSessionDate", "-1");
            }
            
        } catch (Exception ex) {
            
            LOGGER.error(StringUtils.getTraceString(ex));
        }
        return responseJson;
    }
}
