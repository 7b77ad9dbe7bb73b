package com.bradevan.safe.service;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.persistence.entity.BaseEntity;
import com.bradevan.safe.persistence.entity.CanvasBoard;
import com.bradevan.safe.persistence.entity.CanvasFolder;
import com.bradevan.safe.persistence.entity.CollaborationType;
import com.bradevan.safe.persistence.entity.Collaborator;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.repository.CanvasBoardRepository;
import com.bradevan.safe.persistence.repository.CanvasFolderRepository;
import com.bradevan.safe.persistence.repository.GraphRepositoryImpl;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

@Component
public class GraphServiceImpl implements GraphService {
	@Autowired
	GraphRepositoryImpl graphRepository;
	
	@Autowired
	CanvasBoardRepository canvasBoardRepository;

	@Autowired
	CanvasFolderRepository canvasFolderRepository;
	
	@Autowired
	private WorkSpaceRepository workSpaceRepository;
	
	private static final Logger LOGGER = LoggerFactory.getLogger(GraphServiceImpl.class);

	@Autowired
	private MongoTemplate mongoTemplate;
	
	@Autowired
	private CollaborationTypeServiceImpl collaborationTypeService;
	
	private void addDefaultSolutionBoardCriteria(
		    String id, 
		    String collabType, 
		    String contextKey, 
		    List<Criteria> criteriaList, 
		    String defaultTypeOrigin
		) throws Exception 
		{
		    if ("solutionPiBoard".equals(defaultTypeOrigin)) 
		    {
		        
		    	// Get collaboration types where defaultOrigin = solutionPiBoard AND sessions contains collabType
				Query piBoardTypeQuery =
				    new Query(
				        new Criteria().andOperator(
				            Criteria.where("defaultOrigin").is("solutionPiBoard"),
				            Criteria.where("sessions").in(collabType) // Where one of the "sessions" is "collabType"
				        )
				    );
								
				List<CollaborationType> piBoardTypes =
				    mongoTemplate.find(piBoardTypeQuery, CollaborationType.class);
								
				List<String> piBoardTypeIds =
				    piBoardTypes.stream()
				        .map(BaseEntity::getId)
				        .collect(Collectors.toList());
								
		        criteriaList.add(
		            new Criteria()
		                .orOperator(
		                		
	                		Criteria.where("sessions").in(collabType),
	                		Criteria.where("collaborationType").in(piBoardTypeIds)
	            		)
		        );
		    } 
		    else if ("general".equals(collabType) &&  "solution".equals(defaultTypeOrigin) ) 
		    {
		        
		        // Get collaboration types where title = "general" AND defaultOrigin = solution
				Query generalTypeQuery =
				    new Query(
				        new Criteria().andOperator(
				            Criteria.where("defaultOrigin").is("solution"),
				            Criteria.where("title").is("general")
				        )
				    );
								
				List<CollaborationType> generalTypes =
				    mongoTemplate.find(generalTypeQuery, CollaborationType.class);
								
				List<String> generalTypeIds =
				    generalTypes.stream()
				        .map(BaseEntity::getId)
				        .collect(Collectors.toList());
				
				// Get the solutionPiBoard collaboration types linked to this solution board
				Query nonGeneralQuery =
				    new Query(
				        new Criteria().andOperator(
				            Criteria.where("defaultOrigin").exists(true),
				            Criteria.where("defaultOrigin").is("solutionPiBoard"),
				            Criteria.where("solutionBoards").in(id) // Where one of the "solutionBoards" is id
				        )
				    );
								
				List<CollaborationType> nonGeneralTypes =
				    mongoTemplate.find(nonGeneralQuery, CollaborationType.class);
								
				Map ctqs = new HashMap<>();
				
				ctqs.put("context", contextKey);
				
				List<CollaborationType> types = collaborationTypeService.getTypesRelatedToContext(id, ctqs);
				
				List<String> piBoardTypeIds =
						types.stream()
					        .filter(type -> type.getDefaultOrigin() == null)
					        .map(BaseEntity::getId)
					        .collect(Collectors.toList());
				
				// Type IDs that should NOT be matched
				List<String> elementMatchCondition = new ArrayList<>();
				elementMatchCondition.addAll(nonGeneralTypes.stream()
				        .map(BaseEntity::getId)
				        .collect(Collectors.toList()));
				elementMatchCondition.addAll(piBoardTypeIds);
				
				
				criteriaList.add(
					    new Criteria().orOperator(
					    	
					        new Criteria().andOperator(
					            Criteria.where("collaborationType").in(generalTypeIds),
					            Criteria.where("solutionBoards").in(id)
					        ),
					        
					        new Criteria().andOperator(
						            Criteria.where("collaborationType").nin(elementMatchCondition),
						            Criteria.where("solutionBoards").in(id)
						        )
					    )
					);	        
	    } 
}

private void addDefaultCollectionsCriteria(
	    String id,
	    String collabType,
	    String contextKey,
	    List<Criteria> criteriaList,
	    WorkSpace workSpace,
	    String contextValue,
	    String defaultTypeOrigin
	) throws Exception
	{
	    if ("general".equals(collabType))
	    {
	    	// Get collaboration types where title = "general" AND defaultOrigin = workspace
			Query generalTypeQuery =
			    new Query(
			        new Criteria().andOperator(
			            Criteria.where("defaultOrigin").is("workspace"),
			            Criteria.where("title").is("general")
			        )
			    );
			
			List<CollaborationType> generalTypes =
			    mongoTemplate.find(generalTypeQuery, CollaborationType.class);
			
			List<String> generalTypeIds =
			    generalTypes.stream()
			        .map(BaseEntity::getId)
			        .collect(Collectors.toList());
			
			// Workspace solution board and PI board types are excluded
			Query excludedTypeQuery =
			    new Query(
			        new Criteria().orOperator(
			            Criteria.where("defaultOrigin").is("workspaceSolutionBoard"),
			            Criteria.where("defaultOrigin").is("workspacePiBoard")
			        )
			    );
			
			List<CollaborationType> excludedTypes =
			    mongoTemplate.find(excludedTypeQuery, CollaborationType.class);
			
			List<String> excludedTypeIds =
			    excludedTypes.stream()
			        .map(BaseEntity::getId)
			        .collect(Collectors.toList());
			
			Map ctqs = new HashMap<>();
			
			ctqs.put("context", contextKey);
			
			List<CollaborationType> types = collaborationTypeService.getTypesRelatedToContext(id, ctqs);
			
			List<String> linkedTypeIds =
					types.stream()
				        .map(BaseEntity::getId)
				        .collect(Collectors.toList());
			
			excludedTypeIds.addAll(linkedTypeIds);
			
			criteriaList.add(
				    new Criteria().orOperator(
				    	
				        new Criteria().andOperator(
				            Criteria.where("collaborationType").in(generalTypeIds),
				            Criteria.where("workSpaces").in(workSpace)
				        ),
				        
				        new Criteria().andOperator(
				            Criteria.where("collaborationType").exists(false),
				            Criteria.where("workSpaces").in(workSpace)
				        ),
				        
				        // General boards outside any workspace that belong to the given context
				        new Criteria().andOperator(
				            Criteria.where("collaborationType").in(generalTypeIds),
				            new Criteria().andOperator(
				                Criteria.where("workSpaces").exists(false)
				            ),
				            new Criteria().orOperator(
				                Criteria.where("sessions").exists(true),
				                Criteria.where("solutionBoards").exists(true),
				                Criteria.where("piInspectAndAdapt").exists(true),
				                Criteria.where("piTeamArea").exists(true)
				            ),
				            Criteria.where("context." + contextKey).is(contextValue)
				        ),
				        
				        new Criteria().andOperator(
				            Criteria.where("collaborationType").nin(excludedTypeIds),
				            Criteria.where("collaborationType").exists(true),
				            Criteria.where("workSpaces").in(workSpace)
				        )
				    )
				);
	    }
	    else if ("workspacePiBoard".equals(defaultTypeOrigin))
	    {
	    	// Here collabType holds the session id
	    	String sessionId = collabType;
	    	
			Query generalTypeQuery =
			    new Query(
			        new Criteria().andOperator(
			            Criteria.where("defaultOrigin").is("workspacePiBoard"),
			            Criteria.where("sessions").in(sessionId),
			            Criteria.where("workSpaces").in(workSpace.getId())
			        )
			    );
			
			List<CollaborationType> generalTypes =
			    mongoTemplate.find(generalTypeQuery, CollaborationType.class);
			
			List<String> generalTypeIds =
			    generalTypes.stream()
			        .map(BaseEntity::getId)
			        .collect(Collectors.toList());
			
	        criteriaList.add(
	            new Criteria()
	                .orOperator(
	                	Criteria.where("collaborationType").in(generalTypeIds),
	                	Criteria.where("sessions").in(sessionId)
	                )
	        );
	    }
	    else if ("workspaceSolutionBoard".equals(defaultTypeOrigin))
	    {
	    	// Here collabType holds the solution board id
	    	String solutionId = collabType;
	    	
			Query generalTypeQuery =
			    new Query(
			        new Criteria().andOperator(
			            Criteria.where("defaultOrigin").is("workspaceSolutionBoard"),
			            Criteria.where("solutionBoards").in(solutionId),
			            Criteria.where("workSpaces").in(workSpace.getId())
			        )
			    );
			
			List<CollaborationType> generalTypes =
			    mongoTemplate.find(generalTypeQuery, CollaborationType.class);
			
			List<String> generalTypeIds =
			    generalTypes.stream()
			        .map(BaseEntity::getId)
			        .collect(Collectors.toList());
			
	        criteriaList.add(
	            new Criteria()
	                .orOperator(
	                	Criteria.where("collaborationType").in(generalTypeIds),
	                	Criteria.where("solutionBoards").in(solutionId)
	                )
	        );
	    }
}

public List<CanvasBoard> findContextBasedCollabBoards(int page, int pageSize,
        Query query, String sortField, boolean ascending) {
    try {
        // Apply pagination and sorting to the provided query
        int skip = page * pageSize;
        query.skip(skip);
        query.limit(pageSize);
        
        // Apply sorting
        Sort.Direction direction = ascending ? Sort.Direction.ASC : Sort.Direction.DESC;
        query.with(new Sort(direction, sortField));
        
        List<CanvasBoard> boards = mongoTemplate.find(query, CanvasBoard.class);
        
        return boards;
    } catch (Exception e) {
        LOGGER.error("Error fetching context-based collaboration boards: {}", e.getMessage(), e);
        return Collections.emptyList();
    }
}

private List<Team> fetchTeamsForBoards(List<CanvasBoard> boards) throws Exception {
    List<Team> teams = new ArrayList<>();
    
    // Early exit if boards are null or empty
    if (boards == null || boards.isEmpty()) {
        return teams;
    }
    
    // Collect all team IDs from boards
    Set<String> teamIds = new HashSet<>();
    for (CanvasBoard board : boards) {
        if (PropertyValidator.isValid(board.getPiTeamArea())) {
            board.getPiTeamArea().values()
                .forEach(teamIds::addAll);
        }
    }
    
    // Early exit if no team IDs found
    if (teamIds.isEmpty()) {
        return teams;
    }
    
    // Get tenant from user context
    String tenant = UserContextUtil.getUserContext().getLoggedInUser().getTenant();
    
    // Create and execute query
    Query teamsQuery = new Query();
    teamsQuery.addCriteria(
        Criteria.where("_id").in(teamIds)
            .and("tenant").is(tenant)
    );
    
    teams = mongoTemplate.find(teamsQuery, Team.class);
    return teams;
}

private void filterArchivedCollectionsFromBoards(List<CanvasBoard> boards) {
    try {
        // Collect all unique collection IDs from boards
        Set<String> collectionIdsToCheck = new HashSet<>();
        for (CanvasBoard board : boards) {
            if (board.getWorkSpaces() != null && !board.getWorkSpaces().isEmpty()) {
                for (WorkSpace workspace : board.getWorkSpaces()) {
                    collectionIdsToCheck.add(workspace.getId());
                }
            }
        }
        
        if (collectionIdsToCheck.isEmpty()) {
            return;
        }
        
        // Fetch collections from database
        Query collectionsQuery = new Query();
        collectionsQuery.addCriteria(Criteria.where("_id").in(collectionIdsToCheck));
        List<WorkSpace> attachedCollections = mongoTemplate.find(collectionsQuery, WorkSpace.class);
                
        Set<String> activeCollectionIds = attachedCollections.stream()
            .filter(workspace -> workspace.getRowStatus() == 0) // Only keep non-archived (rowStatus = 0)
            .map(WorkSpace::getId)
            .collect(Collectors.toSet());
                
        // Update each board's workspaces list
        for (CanvasBoard board : boards) {
            if (board.getWorkSpaces() != null && !board.getWorkSpaces().isEmpty()) {
                List<WorkSpace> originalWorkSpaces = board.getWorkSpaces();
                List<WorkSpace> filteredWorkSpaces = originalWorkSpaces.stream()
                    .filter(workspace -> activeCollectionIds.contains(workspace.getId()))
                    .collect(Collectors.toList());
                
                board.setWorkSpaces(filteredWorkSpaces);
                
                // Save the updated board to DB
                if (filteredWorkSpaces.size() < originalWorkSpaces.size()) {
                    canvasBoardRepository.save(board);
                    
                    LOGGER.debug("Updated board {} - removed {} archived collections", 
                        board.getId(), originalWorkSpaces.size() - filteredWorkSpaces.size());
                }
            }
        }
        
        LOGGER.debug("Filtered archived collections from {} boards", boards.size());
        
    } catch (Exception e) {
        LOGGER.error("Error filtering archived collections from boards: {}", e.getMessage(), e);
    }
}

// Add filter criteria to the list based on the filterMap
private void addFilterCriteriaToList(Map<String, List<String>> filterMap, List<Criteria> criteriaList)
{
	// Add workspace filter if present
    if (filterMap.containsKey("workspace")) 
    {
        List<String> workspaceIds = filterMap.get("workspace");
        
        if (workspaceIds != null && !workspaceIds.isEmpty()) {
                      
            // Keep only valid IDs
            List<String> workspaceObjectIds = workspaceIds.stream()
                .filter(PropertyValidator::isValid)
                .collect(Collectors.toList());

            LOGGER.info("Filtering by workspace IDs: {}", workspaceObjectIds);
            
            // Filter boards that have at least one of the specified workspaces
            Criteria workspaceCriteria = Criteria.where("workSpaces").in(workspaceObjectIds);
            criteriaList.add(workspaceCriteria);
        }
    }
    
    // Add session filter if present
    if (filterMap.containsKey("session")) 
    {
        List<String> sessionIds = filterMap.get("session");
        
        if (sessionIds != null && !sessionIds.isEmpty()) 
        {
                    
            // Keep only valid IDs
            List<String> sessionObjectIds = sessionIds.stream()
                .filter(PropertyValidator::isValid)
                .collect(Collectors.toList());

            LOGGER.info("Filtering by session IDs: {}", sessionObjectIds);
            
            // Filter boards that have at least one of the specified sessions
            Criteria sessionCriteria = Criteria.where("sessions").in(sessionObjectIds);
            criteriaList.add(sessionCriteria);
        }
    }
    
    // Add solution filter if present
    if (filterMap.containsKey("solution")) 
    {
        List<String> solutionIds = filterMap.get("solution");
        
        if (solutionIds != null && !solutionIds.isEmpty()) 
        {
            
            // Keep only valid IDs
            List<String> solutionObjectIds = solutionIds.stream()
                .filter(PropertyValidator::isValid)
                .collect(Collectors.toList());

            LOGGER.info("Filtering by solution IDs: {}", solutionObjectIds);
            
            // Filter boards that have at least one of the specified solutions
            Criteria solutionCriteria = Criteria.where("solutionBoards").in(solutionObjectIds);
            criteriaList.add(solutionCriteria);
        }
    }
    
    // Add team filter if present
    if (filterMap.containsKey("team")) 
    {
        List<String> teamIds = filterMap.get("team");
        
        if (teamIds != null && !teamIds.isEmpty()) 
        {
            
            // Filter by String IDs directly - MongoDB will match arrays containing these IDs
            Criteria teamCriteria = Criteria.where("associatedTeams").in(teamIds);
            criteriaList.add(teamCriteria);
        }
    }
}

@Override
public ResponseEntity<Object> applyTemplate(Map template) throws Exception
{
	HashMap<String,Object> responseJson = new HashMap<>();
	
	CanvasBoard board = (CanvasBoard) canvasBoardRepository.findOne((String)template.get("boardId"));
	
	Gson gson = new Gson();
			
	// Define a TypeToken for the list of maps of nodes(List<Map<String, Object>>)
	TypeToken<List<HashMap<String, Object>>> T = new TypeToken<List<HashMap<String, Object>>>(){};
	
	String templateId = (String)template.get("templateId");
	
	if(PropertyValidator.isValid(templateId))
	{
		CanvasBoard templateBoard = (CanvasBoard) canvasBoardRepository.findOne(templateId);
		
		List<Map> nodes = graphRepository.findNodesByBoradId(templateBoard.getId(),null);
		
		List<Map> links = graphRepository.findLinksByBoardId(templateBoard.getId(),null);
		
		if(PropertyValidator.isValid(nodes))
		{
			for(int i = 0; i < nodes.size(); i++)
			{
				Map node = nodes.get(i);
				
				node.put("boardId", board.getId());
			}
		}
		
		if(PropertyValidator.isValid(links))
		{
			for(int i = 0; i < links.size(); i++)
			{
				links.get(i).put("boardId", board.getId());
			}
		}
				
		responseJson.put("nodes", nodes);
		responseJson.put("links", links);
	}
	else
	{
		String nodes = "";
		
		if(template.get("templateTitle").equals("Planning Retro Template"))
		{
			nodes = loadTemplateFromResource("planning-retro-template.json");
		}

		// Deserialize JSON to List of Maps
		List<HashMap<String, Object>> requestMap = gson.fromJson(nodes, T.getType());
		
		for(int i = 0; i < requestMap.size() ; i++)
		{
			Map node = requestMap.get(i);
			
			node.put("boardId", board.getId());
		}
					
		responseJson.put("nodes", requestMap);
		responseJson.put("links", null);
	}
	
	return new ResponseEntity<Object>(responseJson, HttpStatus.OK); // Return an HTTP response with status 200 (OK).
}

// Method to save folder information based on the provided JSON data
@Override
public CanvasFolder saveFolder(Map folder) 
{
	try 
	{			
		List<CanvasFolder> foldersList = new ArrayList<>();
		List<CanvasFolder> allFolders = new ArrayList<>();
		
		// Create a new CanvasFolder object
		CanvasFolder canvasFolder = new CanvasFolder();
		canvasFolder.setTitle(folder.get("title").toString());
		// Set the tenant information from the current user context
		canvasFolder.setTenant(UserContextUtil.getUserContext().getCurrentCompany().getTenant());
				
		canvasFolder.setParentFolder((String)folder.get("id"));
				
		// Check if the access type is specified and set the access type accordingly
		if (PropertyValidator.isValid(folder.get("folderAccessType"))) 
		{
			if (folder.get("folderAccessType").equals(CanvasFolder.AccessType.PrivateAccess.toString())) 	
			{
				// If the folder has private access, set the access type
				canvasFolder.setAccessType(CanvasFolder.AccessType.PrivateAccess);
			} 
			else if (folder.get("folderAccessType").equals(CanvasFolder.AccessType.Restricted.toString())) 
			{
				// If the folder is selected for sharing, set the access type to RESTRICTED
				canvasFolder.setAccessType(CanvasFolder.AccessType.Restricted);
			}
		}
		
		List<WorkSpace> savedWorkSpace = new  ArrayList<>();
		
		if (PropertyValidator.isValid(folder.get("selectedWorkspace"))) 
		{									
			WorkSpace workSpace = (WorkSpace) workSpaceRepository.findOne(folder.get("selectedWorkspace").toString());
			
			if (PropertyValidator.isValid(workSpace))
			{
				savedWorkSpace.add(workSpace);
			}
		}
				
		// Associate the folder with the selected workspace
		canvasFolder.setWorkSpaces(savedWorkSpace);
							
		// Add the current user as an admin collaborator with access "3"
		Collaborator collaborator = new Collaborator();
		collaborator.setAccess("3");
		collaborator.setAdmin(true);
		collaborator.setUser(UserContextUtil.getUserContext().getLoggedInUser());
				
		List<Collaborator> collaboratorsList = new ArrayList<>();
		collaboratorsList.add(collaborator);

		// Associate collaborators with the folder
		canvasFolder.setCollaborators(collaboratorsList);
							
		// Save the new folder to the repository
		CanvasFolder savedFolder = (CanvasFolder) canvasFolderRepository.save(canvasFolder);		
												
		CanvasFolder parentFolder = (CanvasFolder) canvasFolderRepository.findOne((String)folder.get("id"));
			
		if(!PropertyValidator.isValid(parentFolder.getCanvasFolder())) 
		{
			// If the parent folder has no subfolders yet, start a new list with the saved folder
			foldersList.add(savedFolder);
		}
		else
		{
			// If the parent folder already has subfolders, add the saved folder to them
			foldersList = parentFolder.getCanvasFolder();
			foldersList.add(savedFolder);
		}
			
		allFolders.addAll(foldersList);
			
		// Set the updated list of subfolders for the parent folder
		parentFolder.setCanvasFolder(allFolders);
			
		// Save the updated folder back to the repository
		canvasFolderRepository.save(parentFolder);			
		
		return savedFolder;		
				
	} 
	catch (Exception e) 
	{
		LOGGER.error(StringUtils.getTraceString(e));
		
		return null;
	}
}
}
