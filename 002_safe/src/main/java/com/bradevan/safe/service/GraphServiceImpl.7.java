package com.bradevan.safe.service;
import com.bradevan.safe.enums.EnumShareBoard;
import com.bradevan.safe.persistence.entity.CanvasBoard;
import com.bradevan.safe.persistence.entity.CanvasBoardPreferences;
import com.bradevan.safe.persistence.entity.CanvasFolder;
import com.bradevan.safe.persistence.entity.CanvasNote;
import com.bradevan.safe.persistence.entity.CollaborationType;
import com.bradevan.safe.persistence.entity.Collaborator;
import com.bradevan.safe.persistence.entity.PublicLinks;
import com.bradevan.safe.persistence.entity.ServerCache;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.entity.WorkSpaceAccessRole;
import com.bradevan.safe.persistence.repository.CanvasBoardPreferencesRepository;
import com.bradevan.safe.persistence.repository.CanvasBoardRepository;
import com.bradevan.safe.persistence.repository.CanvasFolderRepository;
import com.bradevan.safe.persistence.repository.CanvasNoteRepository;
import com.bradevan.safe.persistence.repository.GraphRepositoryImpl;
import com.bradevan.safe.persistence.repository.ServerCacheRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.SolutionBoardRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceAccessRoleRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

@Component
public class GraphServiceImpl implements GraphService {

	@Autowired
	GraphRepositoryImpl graphRepository;

	
	@Autowired
	CanvasBoardRepository canvasBoardRepository;
	
	@Autowired
	CanvasBoardPreferencesRepository canvasBoardPreferencesRepository;
	
	@Autowired
	CanvasFolderRepository canvasFolderRepository;
	
	@Autowired
	CanvasNoteRepository canvasNoteRepository;
	
	@Autowired
	ServerCacheRepository serverCacheRepository;

	@Autowired
	private WorkSpaceRepository workSpaceRepository;

	@Autowired
	private SessionRepository sessionRepository;

	@Autowired
	private SolutionBoardRepository solutionBoardRepository;

	@Autowired
	private WorkSpaceAccessRoleRepository workSpaceAccessRoleRepository;

	private static final Logger LOGGER = LoggerFactory.getLogger(GraphServiceImpl.class);
	@Autowired
	private MongoTemplate mongoTemplate;

	

	@Override
	public int removeFolder(String id,String parentFolderId) {
	    
		CanvasFolder parentCanvasFolder = canvasFolderRepository.findOne(parentFolderId);
		CanvasFolder canvasFolder  = canvasFolderRepository.findOne(id);
		CanvasFolder removingFolder = new CanvasFolder();
		
		if(PropertyValidator.isValid(parentCanvasFolder.getCanvasFolder())) {
			for(CanvasFolder folder : parentCanvasFolder.getCanvasFolder()) {
				if(folder.getId().equals(id)) {
					removingFolder = folder;
				}
			}	
	    }
		parentCanvasFolder.getCanvasFolder().remove(removingFolder);
		canvasFolder.setRowStatus(-1);
		canvasFolderRepository.save(canvasFolder);
		
		return 1;
	}

	@Override
	public int removeNode(HashMap<String, Object> params) {
		int result = graphRepository.removeNode(params);
		return result;
	}
	
	@Override
	public int removeLink(HashMap<String, Object> params) {
		int result = graphRepository.removeLink(params);
		return result;
	}

	@Override
	public CanvasBoard markBoardFavorite(Map data) {
		
		
		String uid = data.get("uid").toString();
		String boardId = data.get("boardId").toString();
		Boolean starred = (Boolean) data.get("starred");
		CanvasBoardPreferences savedBoardPreference = null;
		
		CanvasBoardPreferences board = canvasBoardPreferencesRepository.findByUserIdAndBoardId(uid,boardId);
		if(!PropertyValidator.isValid(board)) {
			CanvasBoardPreferences newBoard = new CanvasBoardPreferences();
			newBoard.setBoardId(boardId);
			newBoard.setUserId(uid);
			newBoard.setStarred(starred);
			savedBoardPreference = canvasBoardPreferencesRepository.save(newBoard);
		}
		if(PropertyValidator.isValid(board)) {
			board.setStarred(starred);
			savedBoardPreference = canvasBoardPreferencesRepository.save(board);
		}
		CanvasBoard board1 = canvasBoardRepository.findOne(boardId);
		if(PropertyValidator.isValid(board1)) {
			board1.setFavorite(starred);
		}
		return board1;
		
	}

	@Override
	public CanvasBoard lockUnlockBoard(String boardId) {
		CanvasBoard board = canvasBoardRepository.findOne(boardId);
		if(board != null) {
			board.setLocked(board.getLocked()? false:true);
		}
		CanvasBoard savedBoard = canvasBoardRepository.save(board);
		return savedBoard;
	}

	@Override
	public CanvasBoard archiveUnarchiveBoard(String boardId) {
		CanvasBoard board = canvasBoardRepository.findOne(boardId);
		if(board != null) {
			board.setArchived(board.getArchived()? false:true);
		}
		CanvasBoard savedBoard = canvasBoardRepository.save(board);
		return savedBoard;
	}

	@Override
	public CanvasBoard duplicateBoard(Map board) {
        try {
        	String boardIdToBeCopied = (String)board.get("boardIdToBeCopied");
        	String folderId = (String)board.get("folderId");
        	CanvasBoard existingCanvasBoard = canvasBoardRepository.findOne(boardIdToBeCopied);
        	CanvasFolder canvasFolder = null;
        	if(PropertyValidator.isValid(folderId)) {
        		canvasFolder = canvasFolderRepository.findOne(folderId);
        	}
            String title = board.get("title").toString();
            String sessionId = (String)board.get("sessionId");
        	String solutionBoardId = (String)board.get("solutionBoardId");
        	String workSpaceId = (String)board.get("workSpaceId");
            CanvasBoard newCopiedBoard = null;
            List<CanvasBoard> boardsList = new ArrayList<CanvasBoard>();
        	List<CanvasBoard> allboards = new ArrayList<CanvasBoard>();
        	
        	if(PropertyValidator.isValid(existingCanvasBoard)) {
        		newCopiedBoard = new CanvasBoard();
                newCopiedBoard.setTitle(title);
                
                if(PropertyValidator.isValid(folderId)) {
                	newCopiedBoard.setFolderId(folderId);
                }
                
                Query query = new Query();
                
                if(PropertyValidator.isValid(sessionId)) {
                	Session session = sessionRepository.findOne(sessionId);
                	if(PropertyValidator.isValid(session)) {
                		List<Session> sessions = new ArrayList<>(existingCanvasBoard.getSession());
                		boolean alreadyExists = sessions.stream().anyMatch(s -> s.getId().equals(session.getId()));
                		 if (!alreadyExists) {
                		        sessions.add(session);
                		    }
                        newCopiedBoard.setSession(sessions);
                		newCopiedBoard.setWorkSpaces(existingCanvasBoard.getWorkSpaces());
                		newCopiedBoard.setSolutionBoard(existingCanvasBoard.getSolutionBoard());
                	}
                   query.addCriteria(Criteria.where("title").is("general").and("defaultOrigin").is("session"));
                } else if(PropertyValidator.isValid(solutionBoardId)) {
                	SolutionBoard solutionBoard  = solutionBoardRepository.findById(solutionBoardId);
                	if(PropertyValidator.isValid(solutionBoard)) {
                		 List<SolutionBoard> solutionBoards = new ArrayList<>(existingCanvasBoard.getSolutionBoard());
                		    boolean alreadyExists = solutionBoards.stream().anyMatch(sb -> sb.getId().equals(solutionBoard.getId()));
                		    if (!alreadyExists) {
                		        solutionBoards.add(solutionBoard);
                		    }
                		   newCopiedBoard.setSolutionBoard(solutionBoards);
                		   newCopiedBoard.setSession(existingCanvasBoard.getSession());
                		   newCopiedBoard.setWorkSpaces(existingCanvasBoard.getWorkSpaces());
                		}
                	query.addCriteria(Criteria.where("title").is("general").and("defaultOrigin").is("solution"));
                } else if(PropertyValidator.isValid(workSpaceId)) {
                	WorkSpace workSpace = workSpaceRepository.findById(workSpaceId);
                	if(PropertyValidator.isValid(workSpace)) {
                		 List<WorkSpace> workSpaces = new ArrayList<>(existingCanvasBoard.getWorkSpaces());
                		    boolean alreadyExists = workSpaces.stream().anyMatch(ws -> ws.getId().equals(workSpace.getId()));
                		    if (!alreadyExists) {
                		        workSpaces.add(workSpace);
                		    }
                		    newCopiedBoard.setSession(existingCanvasBoard.getSession());
                    		newCopiedBoard.setSolutionBoard(existingCanvasBoard.getSolutionBoard());
                    		newCopiedBoard.setWorkSpaces(workSpaces);
                		}
                	query.addCriteria(Criteria.where("title").is("general").and("defaultOrigin").is("workspace"));
                }
                
               
                
                CollaborationType collaborationType = mongoTemplate.findOne(query, CollaborationType.class);
                
                newCopiedBoard.setCollaborationType(collaborationType);
            
            	    	
            	newCopiedBoard.setFavorite(existingCanvasBoard.getFavorite());
            	newCopiedBoard.setArchived(existingCanvasBoard.getArchived());
            	newCopiedBoard.setLocked(existingCanvasBoard.getLocked());
            	newCopiedBoard.setBackgroundColor(existingCanvasBoard.getBackgroundColor());
            	newCopiedBoard.setBackgroundPattern(existingCanvasBoard.getBackgroundPattern());
            	newCopiedBoard.setPiInspectAndAdapt(existingCanvasBoard.getPiInspectAndAdapt());
            	newCopiedBoard.setPiTeamArea(existingCanvasBoard.getPiTeamArea());
            	newCopiedBoard.setDescription(existingCanvasBoard.getDescription());
            	newCopiedBoard.setContext(existingCanvasBoard.getContext());
        	}
        	
        	
        	 Collaborator collaborator = new Collaborator();
             collaborator.setAccess("3");
             collaborator.setAdmin(true);
             collaborator.setUser(UserContextUtil.getUserContext().getLoggedInUser());
             List<Collaborator> collaboratorsList = new ArrayList<Collaborator>();
             collaboratorsList.add(collaborator);
             newCopiedBoard.setCollaborators(collaboratorsList);
            
              canvasBoardRepository.save(newCopiedBoard);
             
              List<Map> nodes = graphRepository.findNodesByBoradId(existingCanvasBoard.getId(),null);
              List<Map> links = graphRepository.findLinksByBoardId(existingCanvasBoard.getId(), null);
              
              if(PropertyValidator.isValid(nodes)) {
            	  for(int i=0 ; i<nodes.size() ; i++) {
            			Map nodeSet = nodes.get(i);
            			nodeSet.put("boardId",newCopiedBoard.getId());	
            		}  
            	   HashMap<String, Object>params = new HashMap<>();
           		   params.put("boardId",newCopiedBoard.getId());
           		   params.put("items",nodes);
           		   saveNode(params);
              }
               
              if(PropertyValidator.isValid(links)) {
            	  for(int i=0 ; i<links.size() ; i++) {
            			Map linkSet = links.get(i);
            			linkSet.put("boardId",newCopiedBoard.getId());	
            		}  
      		       HashMap<String, Object>params = new HashMap<>();
        		   params.put("boardId",newCopiedBoard.getId());
        		   params.put("items",links);
        		   saveLink(params);
              }
            
              if(PropertyValidator.isValid(canvasFolder)) {
                  if(!PropertyValidator.isValid(canvasFolder.getCanvasBoard())) {
                     boardsList.add(newCopiedBoard);
      	          }else {
      	        	  boardsList = canvasFolder.getCanvasBoard();
      	        	  boardsList.add(newCopiedBoard);
      	          }
      		   allboards.addAll(boardsList);
      	       canvasFolder.setCanvasBoard(allboards);
      	       canvasFolderRepository.save(canvasFolder);
      	     } else {
      		   boardsList.add(newCopiedBoard);
      	     }
        	
        	return newCopiedBoard;
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return null; 
        }
	}

	@Override
	public CanvasBoard duplicateTemplate(Map template) {
		 try {
		 
			 CanvasBoard existingTemplate = canvasBoardRepository.findOne(template.get("boardIdToBeCopied").toString());
			 String title = template.get("title").toString();
			 CanvasBoard newCopiedTemplate = null;
			 
			 if(PropertyValidator.isValid(existingTemplate)) {
			     newCopiedTemplate = new CanvasBoard();
				 newCopiedTemplate.setTitle(title);
				 newCopiedTemplate.setType("template");
				 newCopiedTemplate.setIsSystem(false);
				 newCopiedTemplate.setFolderId("template");
				 newCopiedTemplate.setFavorite(existingTemplate.getFavorite());
				 newCopiedTemplate.setArchived(existingTemplate.getArchived());
			 	 newCopiedTemplate.setLocked(existingTemplate.getLocked());
				 newCopiedTemplate.setBackgroundColor(existingTemplate.getBackgroundColor());
				 newCopiedTemplate.setBackgroundPattern(existingTemplate.getBackgroundPattern());
			  }
			 	Collaborator collaborator = new Collaborator();
			 	collaborator.setAccess("3");
			 	collaborator.setAdmin(true);
			 	collaborator.setUser(UserContextUtil.getUserContext().getLoggedInUser());
			 	List<Collaborator> collaboratorsList = new ArrayList<Collaborator>();
			 	collaboratorsList.add(collaborator);
			 	newCopiedTemplate.setCollaborators(collaboratorsList);
			 	
			 	canvasBoardRepository.save(newCopiedTemplate);
			 	
			 	List<Map> nodes = graphRepository.findNodesByBoradId(existingTemplate.getId(),null);
	              List<Map> links = graphRepository.findLinksByBoardId(existingTemplate.getId(), null);
	              
	              if(PropertyValidator.isValid(nodes)) {
	            	  for(int i=0 ; i<nodes.size() ; i++) {
	            			Map nodeSet = nodes.get(i);
	            			
	            			nodeSet.put("boardId",newCopiedTemplate.getId());
	            			
	            		}  
	            	   HashMap<String, Object>params = new HashMap<>();
	           		   params.put("boardId",newCopiedTemplate.getId());
	           		   params.put("items",nodes);
	           		   saveNode(params);
	              }
	               
	              if(PropertyValidator.isValid(links)) {
	            	  for(int i=0 ; i<links.size() ; i++) {
	            			Map linkSet = links.get(i);
	            			linkSet.put("boardId",newCopiedTemplate.getId());	
	            		}  
	      		       HashMap<String, Object>params = new HashMap<>();
	        		   params.put("boardId",newCopiedTemplate.getId());
	        		   params.put("items",links);
	        		   saveLink(params);
	              }
			 	
			 	return newCopiedTemplate;
		 } catch(Exception e) {
			 LOGGER.error(StringUtils.getTraceString(e));
	         return null;
		 }
	}

	@Override
	public User getLoggedInUser() {
		if(PropertyValidator.isValid(UserContextUtil.getUserContext())){
			User user = UserContextUtil.getUserContext().getLoggedInUser();
			return user;
		}
		return null;
	}

	@Override
	public List<WorkSpaceAccessRole> getLoggedInUserAccessRoles() {
		if(PropertyValidator.isValid(UserContextUtil.getUserContext())){
			User user = UserContextUtil.getUserContext().getLoggedInUser();
			List<WorkSpaceAccessRole> workSpaceAccessRoles = workSpaceAccessRoleRepository.findByUser(user);
			return workSpaceAccessRoles;
		}
		return null;
	}

	@Override
	public int removeTemplate(String id) {
		 List<Map> nodes = graphRepository.findNodesByBoradId(id,null);
         List<Map> links = graphRepository.findLinksByBoardId(id, null);
         
         if(PropertyValidator.isValid(nodes)) {
        	   HashMap<String, Object>params = new HashMap<>();
      		   params.put("boardId",id);
      		   params.put("items",nodes);
        	  graphRepository.removeNode(params);
        }
         if(PropertyValidator.isValid(links)) {
        	 HashMap<String, Object>params = new HashMap<>();
      		   params.put("boardId",id);
      		   params.put("items",links);
        	graphRepository.removeLink(params);
        }
         canvasBoardRepository.delete(id);
		return 1;
	}

	 @Override
	    public CanvasNote saveNote(Map data) {
	        String boardId = data.get("id").toString();
	        CanvasNote savedNote = null;
	        CanvasNote note = canvasNoteRepository.findByBoardId(boardId);
	        if (PropertyValidator.isValid(note)) {
	            note.setDescription((String) data.get("description"));
	            savedNote = canvasNoteRepository.save(note);
	        } else {
	            CanvasNote canvasNote = new CanvasNote();
	            canvasNote.setBoardId(boardId);
	            canvasNote.setDescription((String) data.get("description"));
	            savedNote = canvasNoteRepository.save(canvasNote);
	        }

	        return savedNote;
	    }
	 
	 @Override
		public CanvasNote getNote(String boardId) {
			CanvasNote note = canvasNoteRepository.findByBoardId(boardId);
			return note;
		}
	 
	 @Override
		public List<PublicLinks> generateShareBoardToken(String boardId, int code, String value, String params)
		{
			CanvasBoard board = canvasBoardRepository.findOne(boardId);
			String token = UUID.randomUUID().toString();
			if(PropertyValidator.isValid(board))
			{
				if(!PropertyValidator.isValid(board.getPublicLinks())) //make public links array and register token
				{
					ArrayList<PublicLinks> list = new ArrayList<PublicLinks>();
					PublicLinks publicLink = new PublicLinks(token,EnumShareBoard.getEnumByCode(code).getCode());
					list.add(publicLink);		
					board.setPublicLinks(list);	
					createServerCache(token, params);
				}
				else	//check if present delete or create
				{
					if(!value.equalsIgnoreCase(Boolean.TRUE.toString()))
					{
						PublicLinks linkToRemove=null;
						for(PublicLinks publicLink:board.getPublicLinks())
						{
							if(publicLink.getAccessLevel() == EnumShareBoard.getEnumByCode(code).getCode())
							{
								linkToRemove = publicLink;
								break;
							}
						}
						if(PropertyValidator.isValid(linkToRemove))
						{
							ServerCache serverCache = serverCacheRepository.findByKey(linkToRemove.getToken());
							if(PropertyValidator.isValid(serverCache))serverCacheRepository.deleteByKey(linkToRemove.getToken());
							board.getPublicLinks().remove(linkToRemove);
						}
					}
					else
					{
						PublicLinks publicLink = new PublicLinks(token,EnumShareBoard.getEnumByCode(code).getCode());
						board.getPublicLinks().add(publicLink);
						createServerCache(token, params);
					}
				}
				canvasBoardRepository.save(board);
				return board.getPublicLinks();
			}
			return null;
		
		}
	
	void createServerCache(String token, String params)
	{
		ServerCache serverCache = new ServerCache();
		serverCache.setKey(token);
		serverCache.setValue(params);
		serverCache.setTime(new Date());
		serverCacheRepository.save(serverCache);
	}
	
}
