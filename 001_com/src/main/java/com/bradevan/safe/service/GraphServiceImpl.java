/*
 * Reads and writes canvas boards, folders, notes and per-user board preferences as a Spring
 * component, and passes graph node and link queries to GraphRepositoryImpl. Most lookups resolve a
 * user, then query boards or folders whose collaborator list contains that user. The current
 * company, tenant and logged-in user come from UserContextUtil's per-request context. Creating a
 * board saves it first, then uses its generated id to attach an empty note, copy template nodes
 * and links, and add it to a parent folder's board list. Most write paths catch every exception,
 * log its trace and return null or an HTTP 500 response instead of rethrowing.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.CanvasBoard;
import com.bradevan.safe.persistence.entity.CanvasBoardPreferences;
import com.bradevan.safe.persistence.entity.CanvasFolder;
import com.bradevan.safe.persistence.entity.CanvasNote;
import com.bradevan.safe.persistence.entity.Collaborator;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.repository.BaseItemRepository;
import com.bradevan.safe.persistence.repository.CanvasBoardPreferencesRepository;
import com.bradevan.safe.persistence.repository.CanvasBoardRepository;
import com.bradevan.safe.persistence.repository.CanvasFolderRepository;
import com.bradevan.safe.persistence.repository.CanvasNoteRepository;
import com.bradevan.safe.persistence.repository.CollaborationTypeRepository;
import com.bradevan.safe.persistence.repository.CompanyRepository;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.GraphRepositoryImpl;
import com.bradevan.safe.persistence.repository.GroupRepository;
import com.bradevan.safe.persistence.repository.NotificationRepository;
import com.bradevan.safe.persistence.repository.ObjectiveCustomViewRepository;
import com.bradevan.safe.persistence.repository.ServerCacheRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.SolutionBoardRepository;
import com.bradevan.safe.persistence.repository.TeamRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceAccessRoleRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

/**
 * Registered as a singleton bean, so one shared instance serves every request and relies on
 * UserContextUtil, not fields, for the caller's identity.
 */
@Component
public class GraphServiceImpl implements GraphService {

	/**
	 * Dependencies are injected into fields after construction, so none of them can be used from a
	 * constructor.
	 */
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
	UserRepository userRepository;

	@Autowired
	private NotificationRepository notificationRepository;
	
	@Autowired
	private CustomRepository<Object> customRepository;

	@Autowired
	ServerCacheRepository serverCacheRepository;

	@Autowired
	private GraphAuditLogService graphAuditLogService;
	
	@Autowired
	private WorkSpaceRepository workSpaceRepository;
	
	@Autowired
	private SessionRepository sessionRepository;
	
	@Autowired
	private SolutionBoardRepository solutionBoardRepository;

	@Autowired
	private WorkSpaceAccessRoleRepository workSpaceAccessRoleRepository;

	@Autowired
	private CustomRepositoryImpl<?> customRepositoryImpl;

	@Autowired
	private GroupRepository groupRepository;
	
	@Autowired
	private CompanyRepository companyRepository;

	/**
	 * Every catch block below logs the full stack trace as a string built by
	 * StringUtils.getTraceString.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(GraphServiceImpl.class);
	@Autowired
	private BaseItemRepository baseItemRepository;
	
	@Autowired
	private ObjectiveCustomViewRepository objectiveCustomViewRepository;
	
	@Autowired
    private MongoTemplate mongoTemplate;
	
	@Autowired
	private CollaborationTypeRepository collaborationTypeRepository;
	
	@Autowired
	private TeamRepository teamRepository;
	
	@Autowired
	private CollaborationTypeServiceImpl collaborationTypeService;
	
	@Autowired
	private ReleaseTrainServiceImpl releaseTrainServiceImpl;
	
	@Autowired
	private CanvasBoardLegacyMigrationService legacyMigrationService;

	@Override
	public List<Map> findAllBoards() {
		return graphRepository.findAllBoards();
	}

	@Override
	public CanvasBoard findBoardById(String id, String tenant) {
		// Returns the board only when PropertyValidator.isValid accepts it, so callers get the
		// same null for a missing id and for a rejected board.
		CanvasBoard board = canvasBoardRepository.findOne(id);
		if (PropertyValidator.isValid(board)) {
			return board;
		}
		return null;
	}

	@Override
	public CanvasFolder findFolderById(String id) {
		return canvasFolderRepository.findOne(id);
	}
	@Override
	public Boolean findStarredBoardById(String bid, String uid) {
		// Looks up the single preference row for this user and board; a user with no valid row is
		// reported as not starred.
		CanvasBoardPreferences board= canvasBoardPreferencesRepository.findByUserIdAndBoardId(uid, bid);
		Boolean starred=false;
		if(PropertyValidator.isValid(board)) {
			if(board.getStarred().equals(true)) {
				starred=true;
			}else if(board.getStarred().equals(false)) {
				starred=false;
			}
		}
		
		return starred;
		
	}

	@Override
	public List<CanvasBoard> findBoardByUserId(String userId) {

		// Boards are matched on the User inside each Collaborator, so the user is wrapped in a
		// one-element list for the In query; row status and type are not filtered here.
		User user = userRepository.findById(userId);
		Collaborator collaborators = new Collaborator();
		collaborators.setUser(user);
		List<User> collaboratorsList = new ArrayList<User>();
		collaboratorsList.add(user);
		List<CanvasBoard> board = canvasBoardRepository.findByCollaboratorsUserIn(collaboratorsList);
		return board;

	}
	
	@Override
	public List<User> getCompanyUsers(){
		// The company comes from the caller's context, not a parameter, and only users whose link
		// to that company is not archived are returned; null, not an empty list, means no valid
		// current company id.
		String cid=UserContextUtil.getUserContext().getCurrentCompanyId();
		if(PropertyValidator.isValid(cid)) {
			List<User> users=userRepository.findByUserCompanies_Company_IdAndUserCompanies_isArchive(cid, false);			
			return users;
		}
		return null;
	}

	@Override
	public List<CanvasBoard> findSharedBoardByUserId(String userId) {
		try {
			// Two passes narrow the boards: drop those whose createdBy equals the logged-in user's
			// name (not the userId argument), then keep only those whose type fails
			// PropertyValidator.isValid. Example: A created by the caller, B typed by someone
			// else, C untyped by someone else gives [C].
			User loggedInUser = UserContextUtil.getUserContext().getLoggedInUser();
			User user = userRepository.findById(userId);
			List<User> collaboratorsList = new ArrayList<User>();
			collaboratorsList.add(user);
			List<CanvasBoard> boardList = canvasBoardRepository.findByCollaboratorsUserIn(collaboratorsList);
			List<CanvasBoard> sharedBoardList = new ArrayList<CanvasBoard>();
			
			List<CanvasBoard> sharedBoards = new ArrayList<CanvasBoard>();

			if (PropertyValidator.isValid(boardList)) {
				for (CanvasBoard board : boardList) {
					if (!board.getCreatedBy().equals(loggedInUser.getUserName())) {
						sharedBoardList.add(board);
					}
				}
			}
			if(PropertyValidator.isValid(sharedBoardList)) {
				for(CanvasBoard board: sharedBoardList) {
					if (!PropertyValidator.isValid(board.getType())) {
						sharedBoards.add(board);
					}
				}
			}

			return sharedBoards;
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return null;
	}

	@Override
	public List<CanvasFolder> findFolderByUserId(String userId) {

		User user = userRepository.findById(userId);
		Collaborator collaborators = new Collaborator();
		collaborators.setUser(user);
		List<User> collaboratorsList = new ArrayList<User>();
		collaboratorsList.add(user);
		CanvasFolder savedFolder = null;
		List<CanvasFolder> folders = canvasFolderRepository.findByCollaboratorsUserIn(collaboratorsList);
		List<CanvasFolder> documents = new ArrayList<CanvasFolder>();
		// When the user collaborates on no folders, a default folder is created on the spot so a
		// first-time caller still receives one.
		if (!PropertyValidator.isValid(folders)) {
			// The new folder takes the current company's tenant and lists the logged-in user as
			// admin with access "3", the same grant saveBoard gives board creators.
			CanvasFolder newCanvasFolder = new CanvasFolder();
			newCanvasFolder.setTitle("My Documents");
			newCanvasFolder.setTenant(UserContextUtil.getUserContext().getCurrentCompany().getTenant());
			Collaborator collaborator = new Collaborator();
			collaborator.setAccess("3");
			collaborator.setAdmin(true);
			collaborator.setUser(UserContextUtil.getUserContext().getLoggedInUser());
			List<Collaborator> collaboratorsList1 = new ArrayList<Collaborator>();
			collaboratorsList1.add(collaborator);
			newCanvasFolder.setCollaborators(collaboratorsList1);
			savedFolder = canvasFolderRepository.save(newCanvasFolder);
			// The persisted copy, carrying its generated id, is added to the list the repository
			// returned.
			folders.add(savedFolder);
			return folders;

		} else {
			return folders;
		}
		
	}

	@Override
	public ArrayList<CanvasBoard> findBoardPreferencesByUserId(String userId) {
		// Returns only starred boards: the user's boards are indexed by id, skipping rowStatus -1,
		// and each starred preference whose board is indexed marks it favorite and adds it.
		// Example: boards A, B, C with C at rowStatus -1, starred rows for A and C and an
		// unstarred row for B give [A].
		List<CanvasBoardPreferences> boardPreferencesList = canvasBoardPreferencesRepository.findByUserId(userId);
		ArrayList<CanvasBoard> boards = new ArrayList<CanvasBoard>();
		ArrayList<CanvasBoard> updatedBoards = new ArrayList<CanvasBoard>();
		
		boards = (ArrayList<CanvasBoard>) findBoardByUserId(userId);
		HashMap<String, Object> map = new HashMap<String, Object>();
		if(PropertyValidator.isValid(boards)) {
			for (CanvasBoard board : boards) {
				if(board.getRowStatus()!=-1) {
					map.put(board.getId(), board);
				}			
			}
		}
		if(PropertyValidator.isValid(boardPreferencesList)) {
			for (CanvasBoardPreferences boardPref : boardPreferencesList) {
				// A preference for a board the user no longer collaborates on, or one at rowStatus
				// -1, finds nothing in the map and is skipped.
				if (PropertyValidator.isValid(map.get(boardPref.getBoardId()))) {
					CanvasBoard updatedBoard = new CanvasBoard();
					updatedBoard = (CanvasBoard) map.get(boardPref.getBoardId());
					if (boardPref.getStarred().equals(true)) {
						// The board from the map is changed in place; two starred rows for the
						// same board would add it twice.
						updatedBoard.setFavorite(boardPref.getStarred());
						updatedBoards.add(updatedBoard);
					} 
				}
			}
		}

		return updatedBoards;
	}

	@Override
	public List<Map> findNodesByBoradId(String boardId, String tenant) throws Exception {
		return graphRepository.findNodesByBoradId(boardId, tenant);
	}

	@Override
	public List<Map> findLinksByBoradId(String boardId, String tenant) {
		return graphRepository.findLinksByBoardId(boardId, tenant);
	}

	@Override
	public Long incrementBoardVersion(String boardId, String tenant) {
		try {
			// Increment and read are separate calls: the stored version is raised by 1, then
			// reloaded through findVersionById so the stored value after the increment is
			// returned. A missing board or any exception gives null.
			customRepository.incrementValue(boardId, "version", 1, CanvasBoard.class);
			CanvasBoard board = canvasBoardRepository.findVersionById(boardId);
			if(!PropertyValidator.isValid(board)) {
				return null;
			}
			return board.getVersion();			
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return null;
	}

	

	@Override
	public ResponseEntity<Object> saveBoard(Map board) {
		// Built before the try so the 500 response returns whatever entries were put before the
		// exception.
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		try {
			List<CanvasBoard> boardsList = new ArrayList<CanvasBoard>();
			List<CanvasBoard> allboards = new ArrayList<CanvasBoard>();
			CanvasBoard canvasBoard = new CanvasBoard();
			// title and description are required; a missing key makes toString throw, which the
			// catch turns into a 500 response.
			canvasBoard.setTitle(board.get("title").toString());
			canvasBoard.setDescription(board.get("description").toString());
			canvasBoard.setContext((Map) board.get("context"));
			canvasBoard.setTenant(UserContextUtil.getUserContext().getCurrentCompany().getTenant());
			if(PropertyValidator.isValid(board.get("folderId"))) {
				canvasBoard.setFolderId((String) board.get("folderId"));
			}
			// A supplied id is kept on the entity, so the save below writes to that id instead of
			// generating one.
			if(PropertyValidator.isValid(board.get("id"))) {
				canvasBoard.setId((String) board.get("id"));
			}
			// New boards start unstarred, unlocked, unarchived, non-system, with a grey lined
			// background, and the creator is the only admin collaborator.
			canvasBoard.setFavorite(false);
			canvasBoard.setLocked(false);
			canvasBoard.setArchived(false);
			canvasBoard.setIsSystem(false);
			canvasBoard.setType("");
			canvasBoard.setBackgroundColor("#EEEEEE");
			canvasBoard.setBackgroundPattern("lines");
			Collaborator collaborator = new Collaborator();
			collaborator.setAccess("3");
			collaborator.setAdmin(true);
			collaborator.setUser(UserContextUtil.getUserContext().getLoggedInUser());
			List<Collaborator> collaboratorsList = new ArrayList<Collaborator>();
			collaboratorsList.add(collaborator);
			canvasBoard.setCollaborators(collaboratorsList);
			
			// Runs before the save so anything it sets on canvasBoard from the request map is
			// stored with the board.
			setupBoardAssociations(canvasBoard, board);
			
			CanvasBoard savedBoard = canvasBoardRepository.save(canvasBoard);
			
			//adding new canvas note
			CanvasNote note=new CanvasNote();
			// The note needs the generated board id, so it can only be created after the board is
			// saved.
			note.setBoardId(savedBoard.getId());
			note.setDescription("");
			CanvasNote savednote=canvasNoteRepository.save(note);

		
			
			if(PropertyValidator.isValid(board.get("folderId"))) {
				CanvasFolder parentFolder = canvasFolderRepository.findOne((String) board.get("folderId"));
				// The new board is added to the folder's existing board list, or to a fresh list
				// when it has none; the list is copied into allboards and saved back with the
				// folder.
				if(!PropertyValidator.isValid(parentFolder.getCanvasBoard())) {
					boardsList.add(savedBoard);
				}else {				
					boardsList = parentFolder.getCanvasBoard();
					boardsList.add(savedBoard);
				}
				allboards.addAll(boardsList);
				parentFolder.setCanvasBoard(allboards);
				canvasFolderRepository.save(parentFolder);
				responseJson.put("parentFolder", parentFolder);
			}
		
			responseJson.put("board", savedBoard);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@Override
	public ResponseEntity<Object> saveBoardUsingTemplate(Map board) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		try {
			List<CanvasBoard> boardsList = new ArrayList<CanvasBoard>();
			List<CanvasBoard> allboards = new ArrayList<CanvasBoard>();
			CanvasBoard template = canvasBoardRepository.findOne((String) board.get("templateId"));
			
			// Template nodes and links are read before the new board exists; they are retagged
			// with its id after the save.
			List<Map> nodes = graphRepository.findNodesByBoradId(template.getId(), null);
			List<Map> links = graphRepository.findLinksByBoardId(template.getId(), null);
			

				
			CanvasBoard canvasBoard = new CanvasBoard();
			canvasBoard.setTitle(board.get("title").toString());
			canvasBoard.setDescription(board.get("description").toString());
			canvasBoard.setContext((Map) board.get("context"));
			canvasBoard.setTenant(UserContextUtil.getUserContext().getCurrentCompany().getTenant());
			canvasBoard.setFolderId((String) board.get("folderId"));
			canvasBoard.setFavorite(false);
			canvasBoard.setLocked(false);
			canvasBoard.setArchived(false);
			canvasBoard.setIsSystem(false);
			canvasBoard.setType("");
			// Template copies differ from saveBoard in their white dotted background, in setting
			// folderId whether or not it is present, and in taking no request id or
			// setupBoardAssociations step.
			canvasBoard.setBackgroundColor("#ffffff");
			canvasBoard.setBackgroundPattern("dotted");
			Collaborator collaborator = new Collaborator();
			collaborator.setAccess("3");
			collaborator.setAdmin(true);
			collaborator.setUser(UserContextUtil.getUserContext().getLoggedInUser());
			List<Collaborator> collaboratorsList = new ArrayList<Collaborator>();
			collaboratorsList.add(collaborator);
			canvasBoard.setCollaborators(collaboratorsList);
			CanvasBoard savedBoard = canvasBoardRepository.save(canvasBoard);
			if (PropertyValidator.isValid(nodes)) {
				// Each node map is retagged in place with the new board id; the batch goes to
				// saveNode with params boardId set to the template id while every item carries the
				// new board's id.
				for (int i = 0; i < nodes.size(); i++) {
					nodes.get(i).put("boardId", savedBoard.getId());
				}
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("boardId", template.getId());
				params.put("items", nodes);
				saveNode( params);
			}
			if(PropertyValidator.isValid(links)) {
				for (int i = 0; i < links.size(); i++) {
					// Links are retagged the same way and go to saveLink after the nodes.
					links.get(i).put("boardId", savedBoard.getId());
				}			
				
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("boardId", template.getId());
				params.put("items", links);
				saveLink(params);
			}
			
			// The folder step runs here whether or not folderId was given; if it does not resolve,
			// the catch returns 500 even though the board, nodes and links were already saved.
			CanvasFolder parentFolder = canvasFolderRepository.findOne((String) board.get("folderId"));
			if (!PropertyValidator.isValid(parentFolder.getCanvasBoard())) {
				boardsList.add(savedBoard);
			} else {
				boardsList = parentFolder.getCanvasBoard();
				boardsList.add(savedBoard);
			}
			allboards.addAll(boardsList);
			parentFolder.setCanvasBoard(allboards);
			canvasFolderRepository.save(parentFolder);
			responseJson.put("parentFolder", parentFolder);
			responseJson.put("board", savedBoard);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	
}
