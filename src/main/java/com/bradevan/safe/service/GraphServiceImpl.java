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
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.SolutionBoardRepository;
import com.bradevan.safe.persistence.repository.TeamRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceAccessRoleRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.util.StreamUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.persistence.entity.BaseEntity;
import com.bradevan.safe.persistence.entity.CollaborationType;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.WorkSpace;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.HashSet;
import java.util.Set;
import org.springframework.data.domain.Sort;
import static com.bradevan.safe.utils.PropertyValidator.isValid;
import static com.bradevan.safe.utils.StringUtils.getTraceString;
import static com.bradevan.safe.utils.UserContextUtil.getUserContext;
import com.bradevan.safe.persistence.entity.Notification;
import com.bradevan.safe.persistence.entity.ServerCache;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.UUID;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.utils.DBUtils;
import com.bradevan.safe.utils.S3Utils;
import com.bradevan.safe.vos.Attachment;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Optional;
import org.codehaus.jackson.map.ObjectMapper;
import com.bradevan.safe.enums.EnumShareBoard;
import com.bradevan.safe.persistence.entity.PublicLinks;
import com.bradevan.safe.persistence.entity.WorkSpaceAccessRole;
import com.mongodb.BasicDBObject;
import org.bson.Document;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.AggregationOperation;
import java.util.function.Consumer;

/**
 * Spring component whose collaborators are all field-injected; the class holds no mutable state of
 * its own beyond these injected beans and the static logger, so every call works only from its
 * arguments, the user context and the database.
 */
@Component
public class GraphServiceImpl implements GraphService {

	/**
	 * Reads, saves, updates and removes the node and link documents of boards; saveNode, saveLink,
	 * restoreItem and every copy routine in this class end here, and the methods that read items
	 * for copying call it with a null tenant.
	 */
	@Autowired
	GraphRepositoryImpl graphRepository; // Use the implementation class

	/**
	 * Main store of CanvasBoard documents, used for plain id lookups, saves and deletes; the
	 * context-sensitive listing queries go through mongoTemplate instead.
	 */
	@Autowired
	CanvasBoardRepository canvasBoardRepository;

	/**
	 * Per-user board preferences; the starred flag lives here, one document per user and board
	 * pair, rather than on the shared board.
	 */
	@Autowired
	CanvasBoardPreferencesRepository canvasBoardPreferencesRepository;

	@Autowired
	CanvasFolderRepository canvasFolderRepository;

	/**
	 * Holds one CanvasNote per board, located by boardId; saveBoard creates an empty one and
	 * saveNote updates or creates it.
	 */
	@Autowired
	CanvasNoteRepository canvasNoteRepository;

	@Autowired
	UserRepository userRepository;

	/**
	 * Notification documents saved here are the only trace left by addBoardPermission when a board
	 * is shared with an existing user.
	 */
	@Autowired
	private NotificationRepository notificationRepository;

	/**
	 * Supplies the atomic field increment used by incrementBoardVersion and the system-template
	 * lookup used by findSystemTemplatesByUserId.
	 */
	@Autowired
	private CustomRepository<Object> customRepository;

	/**
	 * Key-value store of generated tokens: external collaborator tokens map to a board id, public
	 * share tokens map to the caller's params string, each stamped with the creation time.
	 */
	@Autowired
	ServerCacheRepository serverCacheRepository;

	/**
	 * Used only by restoreItem, which deletes the audit entry of an item before the item is
	 * written back.
	 */
	@Autowired
	private GraphAuditLogService graphAuditLogService;

	@Autowired
	private WorkSpaceRepository workSpaceRepository;

	@Autowired
	private SessionRepository sessionRepository;
	
	@Autowired
	private SessionBoardRepository sessionBoardRepository;
	
	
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
	
	private static final Logger LOGGER = LoggerFactory.getLogger(GraphServiceImpl.class);
	
	@Autowired
	private BaseItemRepository baseItemRepository;
	
	@Autowired
	private ObjectiveCustomViewRepository objectiveCustomViewRepository;
	
	/**
	 * Used for every query that needs hand-built Criteria, counts, or aggregation pipelines,
	 * including the tenant-scoped lookups.
	 */
	@Autowired
	private MongoTemplate mongoTemplate;
	
	@Autowired
	private CollaborationTypeRepository collaborationTypeRepository;
	
	@Autowired
	private TeamRepository teamRepository;
	
	/**
	 * Supplies the collaboration types related to a context (getTypesRelatedToContext,
	 * getAllTypes), which the criteria builders turn into id lists for $in and $nin conditions.
	 */
	@Autowired
	private CollaborationTypeServiceImpl collaborationTypeService;
	
	/**
	 * Its getReleaseSolutionBoardsAndPiBoards returns a map whose "sessions" and "solutionBoards"
	 * entries drive the workspace counting and template helpers.
	 */
	@Autowired
	private ReleaseTrainServiceImpl releaseTrainServiceImpl;
	
	/**
	 * Turns base64 image data into a stored file and returns the id that saveBoard and
	 * saveTemplate keep as the board's thumbnailPath.
	 */
	@Autowired
	private AttachmentService attachmentService;
	
	/**
	 * Consulted at the start of findCollabBoardsById so that old-style session and solution boards
	 * are migrated before the listing query runs.
	 */
	@Autowired
	private CanvasBoardLegacyMigrationService legacyMigrationService;


	/**
	 * Loads a template JSON from classpath resources
	 * @param templateFileName The name of the template file (e.g., "safe5-portfolio.json")
	 * @return The template JSON as a string
	 */
	private String loadTemplateFromResource(String templateFileName) throws Exception {
		// Template files are resolved under templates/collab-board-templates/ on the classpath, so
		// the name passed in is a bare file name; a missing file makes getInputStream throw and
		// the exception reaches the caller.
		ClassPathResource resource =
				new ClassPathResource("templates/collab-board-templates/" + templateFileName);
		InputStream inputStream = resource.getInputStream();
		// Reads the whole resource into memory; the template files are small JSON arrays of nodes,
		// so no streaming is needed.
		byte[] bytes = StreamUtils.copyToByteArray(inputStream);
		inputStream.close();
		// Decoding explicitly as UTF-8 keeps non-ASCII characters in template text identical
		// whatever the platform's default charset is.
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/**
	 * Finds all templates that were created from a specific board ID
	 * @param createdFromBoard The board ID that the templates were created from
	 * @return List of matching template boards (empty list if none found or error)
	 */
	@Override
	public List<CanvasBoard> findTemplatesByCreatedFromBoard(String createdFromBoard) throws Exception {
		try {
			// Both conditions are combined in one criteria object, so only documents that are
			// templates and were saved from the given board match; saveTemplate is what writes
			// createdFromBoard.
			Query query = new Query();
			query.addCriteria(Criteria.where("type").is("template")
					.and("createdFromBoard").is(createdFromBoard));
			return mongoTemplate.find(query, CanvasBoard.class);
		} catch (Exception e) {
			// Any failure, including a bad query, is logged and turned into an empty list, so
			// callers cannot tell "no templates" apart from "lookup failed".
			LOGGER.error("Error fetching templates by createdFromBoard: {} {}", createdFromBoard,
					StringUtils.getTraceString(e));
			return new ArrayList<>();
		}
	}

	@Override
	public List<Map> findAllBoards() {
		return graphRepository.findAllBoards();
	}

	@Override
	public CanvasBoard findBoardById(String id,String tenant) {
		
		CanvasBoard board;
		
		// With a tenant the lookup is scoped to it, so a board from another tenant comes back as
		// null; new ObjectId(id) throws IllegalArgumentException when id is not a 24-character hex
		// string.
		if(PropertyValidator.isValid(tenant)) {
			Query query = new Query(Criteria.where("_id").is(new ObjectId(id)).and("tenant").is(tenant));
	        board = mongoTemplate.findOne(query, CanvasBoard.class);
		}else {
			 // Without a tenant the board is fetched by id alone, with no tenant scoping.
			 board = canvasBoardRepository.findOne(id);

		}
		
		// A missing board is returned as null rather than an exception, so callers must
		// null-check.
		if(PropertyValidator.isValid(board)) {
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
		// Starred state is per user and comes only from the preference document; with no such
		// document the result stays false.
		CanvasBoardPreferences board = canvasBoardPreferencesRepository.findByUserIdAndBoardId(uid, bid);
		Boolean starred = false;
		if (PropertyValidator.isValid(board)) {

			// The stored Boolean is passed through: true gives true and false gives false, so the
			// result mirrors the preference exactly.
			if (board.getStarred().equals(true)) {
				starred = true;
			} else if (board.getStarred().equals(false)) {
				starred = false;
			}
		}

		return starred;
	}

	@Override
	public List<CanvasBoard> findBoardByUserId(String userId) {
		
		// The lookup goes through the user entity because the repository matches on
		// collaborators.user, not on a raw id string.
		User user = userRepository.findById(userId);
		Collaborator collaborators = new Collaborator();
		collaborators.setUser(user);
		List<User> collaboratorsList = new ArrayList<>();
		collaboratorsList.add(user);
		// Derived query: returns every board with any collaborator whose user is in this
		// one-element list, with no filtering for type, archive state or rowStatus, so templates
		// and soft-deleted boards are included.
		List<CanvasBoard> board = canvasBoardRepository.findByCollaboratorsUserIn(collaboratorsList);

		return board;
	}
	
	@Override
	public List<User> getCompanyUsers(){
		
		
		// The company comes from the caller's context, not from an argument, so the result always
		// reflects the company the user is currently working in.
		String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
		
		if(PropertyValidator.isValid(cid)) {
		
		// Only memberships that are not archived count; a user archived in this company but active
		// elsewhere is left out.
		List<User> users = userRepository.findByUserCompanies_Company_IdAndUserCompanies_isArchive(cid, false);
		
			return users;
		}
		
		
        // Null, not an empty list, when the context has no current company id.
        return null;
		
	}
	
	

	@Override
	public List<CanvasBoard> findSharedBoardByUserId(String userId) {

		try {

			// The logged-in user decides what counts as "shared", while userId decides whose
			// boards are searched; they are usually the same person but need not be.
			User loggedInUser = UserContextUtil.getUserContext().getLoggedInUser();
			User user = userRepository.findById(userId);

			List<User> collaboratorsList = new ArrayList<>();

			collaboratorsList.add(user);

			// Every board on which the user appears as a collaborator, before any filtering.
			List<CanvasBoard> boardList = canvasBoardRepository.findByCollaboratorsUserIn(collaboratorsList);
			

			List<CanvasBoard> sharedBoardList = new ArrayList<>();

			List<CanvasBoard> sharedBoards = new ArrayList<>();

			if (PropertyValidator.isValid(boardList)) {

				for (CanvasBoard board : boardList) {

					// A board is treated as shared when someone other than the logged-in user
					// created it; createdBy holds a user name, so it is compared with getUserName,
					// not with an id.
					if (!board.getCreatedBy().equals(loggedInUser.getUserName())) {

						sharedBoardList.add(board);

					}

				}

			}

			if (PropertyValidator.isValid(sharedBoardList)) {

				for (CanvasBoard board : sharedBoardList) {

					// Boards whose type passes isValid are dropped, which removes templates (type
					// "template") from the shared list.
					if (!PropertyValidator.isValid(board.getType())) {

						sharedBoards.add(board);

					}

				}

			}

			return sharedBoards;

		} catch (Exception e) {
			// Errors are logged and the method falls through to return null, so callers see null
			// rather than an empty list on failure.
			LOGGER.error(StringUtils.getTraceString(e));

		}

		return null;

	}

	@Override
	public List<CanvasFolder> findFolderByUserId(String userId) {
		
		
		User user = userRepository.findById(userId);
		Collaborator collaborators = new Collaborator();
		collaborators.setUser(user);
		List<User> collaboratorsList = new ArrayList<>();
		collaboratorsList.add(user);

		CanvasFolder savedFolder = null;

		// Folders on which the user is a collaborator, through the same collaborators.user
		// matching used for boards.
		List<CanvasFolder> folders = canvasFolderRepository.findByCollaboratorsUserIn(collaboratorsList);
		List<CanvasBoard> boardList = new ArrayList<>();
		// Create a default folder when the user has none yet
		if (!PropertyValidator.isValid(folders)) {

			CanvasFolder newCanvasFolder = new CanvasFolder();
			newCanvasFolder.setTitle("My Documents");
			// The default folder belongs to the tenant of the caller's current company.
			newCanvasFolder.setTenant(UserContextUtil.getUserContext().getCurrentCompany().getTenant());

			Collaborator collaborator = new Collaborator();
			// The creator gets access "3" with the admin flag, the same grant every creation path
			// in this class gives its creator.
			collaborator.setAccess("3");
			collaborator.setAdmin(true);
			// Ownership goes to the logged-in user, not to the userId argument, so the default
			// folder belongs to whoever makes the call.
			collaborator.setUser(UserContextUtil.getUserContext().getLoggedInUser());

			List<Collaborator> folderCollaborators = new ArrayList<>();
			folderCollaborators.add(collaborator);

			newCanvasFolder.setCollaborators(folderCollaborators);

			savedFolder = canvasFolderRepository.save(newCanvasFolder);

			// The new folder is appended to the list just queried, so the caller sees its default
			// folder in the same response without a second query.
			folders.add(savedFolder);

			return folders;
		 }
		
		return folders;
	}
	
	

	@Override
	public ArrayList<CanvasBoard> findBoardPreferencesByUserId(String userId) {
		// Preferences are read first; only those with starred true will select boards below.
		List<CanvasBoardPreferences> boardPreferencesList = canvasBoardPreferencesRepository.findByUserId(userId);
		ArrayList<CanvasBoard> boards = new ArrayList<>();
		ArrayList<CanvasBoard> updatedBoards = new ArrayList<>();
		// Reuses findBoardByUserId, so only boards on which the user is a collaborator can appear
		// in the result.
		boards = (ArrayList) findBoardByUserId(userId);
		HashMap<String, Object> map = new HashMap<>();
		
		if(PropertyValidator.isValid(boards)) {
			for (CanvasBoard board : boards) {
				// Soft-deleted boards (rowStatus -1, as set by removeBoard) are left out of the
				// lookup map, so a starred but removed board is never returned.
				if (board.getRowStatus() != -1) {
					map.put(board.getId(), board);
				}
			}
		}

		if (PropertyValidator.isValid(boardPreferencesList)) {
			for (CanvasBoardPreferences boardPref : boardPreferencesList) {
				// A preference whose board is not in the map (deleted, or the user is no longer a
				// collaborator) is skipped silently.
				if (PropertyValidator.isValid(map.get(boardPref.getBoardId()))) {
					CanvasBoard updatedBoard = new CanvasBoard();
					updatedBoard = (CanvasBoard) map.get(boardPref.getBoardId());
					// Only starred preferences produce output, and favorite is set on the returned
					// object only. Example: boards A (rowStatus 0) and B (rowStatus -1),
					// preferences A starred, B starred, C starred: only A is returned, with
					// favorite true.
					if (boardPref.getStarred().equals(true)) {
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
		// Pass-through; the copy routines in this class call the repository directly with a null
		// tenant when reading a source board's items.
		return graphRepository.findNodesByBoradId(boardId, tenant);
	}

	@Override
	public List<Map> findLinksByBoradId(String boardId, String tenant) {
		return graphRepository.findLinksByBoardId(boardId, tenant);
	}

	@Override
	public Long incrementBoardVersion(String boardId, String tenant) {
		try {
			// Attempt the atomic increment
			customRepository.incrementValue(boardId, "version", 1, CanvasBoard.class);

			// Re-read the board to get the updated version
			CanvasBoard board = canvasBoardRepository.findVersionById(boardId);

			if (!PropertyValidator.isValid(board)) {
				// A board that does not exist yields null; failures in either step are also logged
				// and turned into null.
				return null;
			}

			return board.getVersion();
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return null;
		}
	}

	
	
	@Override
	public ResponseEntity<Object> saveBoard(Map board) {

		// Filled only at the end of the happy path, so the 500 response below carries an empty or
		// partial map.
		HashMap<String, Object> responseJson = new HashMap<>();

		try {

			List<CanvasBoard> boardsList = new ArrayList<>();
			List<CanvasBoard> allboards = new ArrayList<>();

			CanvasBoard canvasBoard = new CanvasBoard();

			// Title and description are required: a missing key makes toString throw, and the
			// catch answers 500 with nothing saved.
			canvasBoard.setTitle(board.get("title").toString());
			canvasBoard.setDescription(board.get("description").toString());
			canvasBoard.setContext((Map) board.get("context"));
			// The tenant always comes from the caller's current company, never from the request.
			canvasBoard.setTenant(UserContextUtil.getUserContext().getCurrentCompany().getTenant());

			// Boolean.TRUE.equals accepts only a real Boolean true, so a missing key, null or the
			// string "true" all mean "not a template".
			boolean isTemplate = Boolean.TRUE.equals(board.get("templateEnabled"));

			if (PropertyValidator.isValid(board.get("folderId"))) {
				canvasBoard.setFolderId((String) board.get("folderId"));
			}

			if (PropertyValidator.isValid(board.get("id"))) {
				// A client-supplied id makes the repository save overwrite the document with that
				// id instead of inserting a new one.
				canvasBoard.setId((String) board.get("id"));
			}
			canvasBoard.setFavorite(false);
			canvasBoard.setLocked(false);
			canvasBoard.setArchived(false);
			canvasBoard.setIsSystem(false);
			// Type "template" is what getBaseBoardCriteria excludes and the template queries
			// match, so this single field decides which lists the board shows up in.
			canvasBoard.setType(isTemplate ? "template" : "");


			if (PropertyValidator.isValid(board.get("backgroundColor"))) {
				canvasBoard.setBackgroundColor(board.get("backgroundColor").toString());
			}

			if (PropertyValidator.isValid(board.get("backgroundPattern"))) {
				canvasBoard.setBackgroundPattern(board.get("backgroundPattern").toString());
			}

			//-----Setup Collaborator-----//
			Collaborator collaborator = new Collaborator();
			// The creator is the only collaborator at first, with access "3" and the admin flag.
			collaborator.setAccess("3");
			collaborator.setAdmin(true);
			collaborator.setUser(UserContextUtil.getUserContext().getLoggedInUser());

			List<Collaborator> collaboratorsList = new ArrayList<>();
			collaboratorsList.add(collaborator);
			canvasBoard.setCollaborators(collaboratorsList);
			
			//------setup associations-----//
			setupBoardAssociations(canvasBoard,board);
			
			if(PropertyValidator.isValid(isTemplate) && isTemplate) {
				
				if(!PropertyValidator.isValid(canvasBoard.getId())) {
					
					// Templates need their id before the save because the thumbnail file name
					// below embeds it.
					canvasBoard.setId(ObjectId.get().toString());
				}
			}
			
			if(PropertyValidator.isValid(isTemplate) && isTemplate) {
				
				String boardImage = (String)board.get("image");
				
				if(PropertyValidator.isValid(boardImage)) {
					
					// Example: a template with id 65a1... gets the file name
					// thumbnail_65a1....png, the same naming addThumbnailPath uses.
					String thumbnailFileName = "thumbnail_" + canvasBoard.getId() + ".png";
					
					// The upload happens before the board is saved, so an upload failure ends in
					// the catch and no board is stored.
					String gridFsFileId = attachmentService.uploadImageFromBase64(boardImage, thumbnailFileName);
					
					
					canvasBoard.setThumbnailPath(gridFsFileId);
				}
				
			}

			// Save happens after associations and thumbnail so the stored document is complete in
			// one write.
			CanvasBoard savedBoard = canvasBoardRepository.save(canvasBoard);
			
			
			// Every board gets an empty note at creation, so getNote returns a document for new
			// boards and saveNote finds one to update.
			CanvasNote note = new CanvasNote();
			note.setBoardId(savedBoard.getId());
			note.setDescription("");
			CanvasNote savednote = canvasNoteRepository.save(note);

			if (PropertyValidator.isValid(board.get("folderId"))) {

				// The folder named in the request must exist; otherwise the call below throws and
				// the request ends as 500 after the board and note were already saved.
				CanvasFolder parentFolder = canvasFolderRepository.findOne((String) board.get("folderId"));

				if (!PropertyValidator.isValid(parentFolder.getCanvasBoard())) {
					boardsList.add(savedBoard);
				} else {

					// The folder's existing list is extended and then copied into a fresh list
					// before being set back, so the folder document is saved with all previous
					// boards plus this one.
					boardsList = parentFolder.getCanvasBoard();

					boardsList.add(savedBoard);

				}

				allboards.addAll(boardsList);

				parentFolder.setCanvasBoard(allboards);

				canvasFolderRepository.save(parentFolder);

				// parentFolder appears in the response only when the request named a folder.
				responseJson.put("parentFolder", parentFolder);

			}

			responseJson.put("board", savedBoard);

		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			// Errors are logged and answered with 500 and whatever had been put into the response
			// before the failure.
			return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}

		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);

	}
	
	
	@Override
	public ResponseEntity<Object> saveBoardUsingTemplate(Map board) {

		HashMap<String, Object> responseJson = new HashMap<>();

		try {

			List<CanvasBoard> boardsList = new ArrayList<>();
			List<CanvasBoard> allboards = new ArrayList<>();
			
			// The template is the board whose id is sent as templateId.
			CanvasBoard template = canvasBoardRepository.findOne((String) board.get("templateId"));
			// A template from another tenant is refused with 404 unless it is a system template,
			// which any tenant may use.
			if(template != null && !Boolean.TRUE.equals(template.getIsSystem()) && !Objects.equals(template.getTenant(),
					UserContextUtil.getUserContext().getCurrentCompany().getTenant())) {
				LOGGER.error("Template board not found for templateId: {}", board.get("templateId"));
				return new ResponseEntity<Object>(responseJson, HttpStatus.NOT_FOUND);
			}
				
			// Source items are read without a tenant filter, so system templates stored under any
			// tenant can be copied.
			List<Map> nodes = graphRepository.findNodesByBoradId(template.getId(), null);
				 
			List<Map> links = graphRepository.findLinksByBoardId(template.getId(), null);

			CanvasBoard canvasBoard = new CanvasBoard();

			canvasBoard.setTitle(board.get("title").toString());
			canvasBoard.setDescription(board.get("description").toString());
			canvasBoard.setContext((Map) board.get("context"));
			// The new board belongs to the caller's tenant, not to the template's.
			canvasBoard.setTenant(UserContextUtil.getUserContext().getCurrentCompany().getTenant());
			
			// Unlike saveBoard, the folder is mandatory here: it is used below without a validity
			// check.
			canvasBoard.setFolderId((String) board.get("folderId"));
			
			canvasBoard.setFavorite(false);
			canvasBoard.setLocked(false);
			canvasBoard.setArchived(false);
			canvasBoard.setIsSystem(false);
			canvasBoard.setType("");
			
			// Background colour falls back in order request, then template, then "#ffffff".
			// Example: no colour in the request and template colour "#FCFAA2" gives "#FCFAA2".
			if (PropertyValidator.isValid(board.get("backgroundColor"))) {
				canvasBoard.setBackgroundColor(board.get("backgroundColor").toString());
			}else if(PropertyValidator.isValid(template.getBackgroundColor())) {
				
				canvasBoard.setBackgroundColor(template.getBackgroundColor());
			}else {
				
				canvasBoard.setBackgroundColor("#ffffff");
			}

			// Same fallback order for the pattern, ending at "dotted".
			if (PropertyValidator.isValid(board.get("backgroundPattern"))) {
				canvasBoard.setBackgroundPattern(board.get("backgroundPattern").toString());
			}else if(PropertyValidator.isValid(template.getBackgroundPattern())) {
				canvasBoard.setBackgroundPattern(template.getBackgroundPattern());
			}
			else {
				
				canvasBoard.setBackgroundPattern("dotted");
			}

			Collaborator collaborator = new Collaborator();
			collaborator.setAccess("3");
			collaborator.setAdmin(true);
			collaborator.setUser(UserContextUtil.getUserContext().getLoggedInUser());

			List<Collaborator> collaboratorsList = new ArrayList<>();
			collaboratorsList.add(collaborator);

			canvasBoard.setCollaborators(collaboratorsList);
			
			// Saved before copying items so that the new board id exists for the items to point
			// at.
			CanvasBoard savedBoard = canvasBoardRepository.save(canvasBoard);
			
			// Copy the template's nodes onto the new board
			if(PropertyValidator.isValid(nodes)) {
				
				
				for(int i=0;i<nodes.size();i++) {
					
					// Each template node is pointed at the new board before saving; saveNode then
					// replaces _id and tenant, so the template's own items stay untouched in the
					// store.
					nodes.get(i).put("boardId", savedBoard.getId());
				}
				
			
				
				HashMap<String, Object> params = new HashMap<>();
				params.put("boardId", template.getId());
				params.put("items", nodes);

				// saveNode also rewrites the items in place, so after this call the node maps hold
				// their new ids.
				saveNode(params);
				
				
				
			}
			
			// Copy the template's links onto the new board
			if(PropertyValidator.isValid(links)) {
				
				
				for(int i=0;i<links.size();i++) {
					
					// Links are copied the same way as nodes; their new _id values come from
					// saveLink.
					links.get(i).put("boardId", savedBoard.getId());
				}
				
			
				
				HashMap<String, Object> params = new HashMap<>();
				params.put("boardId", template.getId());
				params.put("items", links);

				saveLink(params);
				
				
				
			}
			


			// The folder must exist; the new board is appended to its board list and the folder
			// saved.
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
			// Errors become 500; a failure after the board save leaves the board stored even
			// though the client gets an error.
			return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}

		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);

	}

	


	@Override
	public ResponseEntity<Object> createBoardUsingCollaborationLink(Map board){
		// Every branch below, including the error path, answers 200 OK; callers must inspect the
		// body to see whether "board" is present.
		HashMap<String,Object> responseJson = new HashMap<String, Object>();  
		CanvasBoard canvasBoard = null;
		try {
			List<Map> updatedSolutionBoards=new ArrayList<Map>();
			List<Session> sessions=new ArrayList<Session>();
			canvasBoard = new CanvasBoard();
			// All descriptive fields are optional here, unlike saveBoard, so a board can be
			// created with no title.
			if(PropertyValidator.isValid(board.get("title"))) {
				canvasBoard.setTitle(board.get("title").toString());
			}
			if(PropertyValidator.isValid(board.get("description"))) {
				canvasBoard.setDescription(board.get("description").toString());
			}
			if(PropertyValidator.isValid(board.get("context"))) {
				canvasBoard.setContext((Map) board.get("context"));
			}
			canvasBoard.setTenant(UserContextUtil.getUserContext().getCurrentCompany().getTenant());
			canvasBoard.setFavorite(false);
			canvasBoard.setLocked(false);
			canvasBoard.setArchived(false);
			canvasBoard.setIsSystem(false);
			canvasBoard.setType("");
			if(PropertyValidator.isValid(board.get("backgroundColor"))) {
				canvasBoard.setBackgroundColor(board.get("backgroundColor").toString());
			}
			if(PropertyValidator.isValid(board.get("backgroundPattern"))) {
				canvasBoard.setBackgroundPattern(board.get("backgroundPattern").toString());
			}
			// Associations are resolved before the save, in the same way as in saveBoard.
			setupBoardAssociations(canvasBoard, board);
			Collaborator collaborator = new Collaborator();
			collaborator.setAccess("3");
			collaborator.setAdmin(true);
			collaborator.setUser(UserContextUtil.getUserContext().getLoggedInUser());
			List<Collaborator> collaboratorsList = new ArrayList<Collaborator>();
			collaboratorsList.add(collaborator);
			canvasBoard.setCollaborators(collaboratorsList);
			
			// Saved first so the board id is available for the template items that follow.
			canvasBoard = canvasBoardRepository.save(canvasBoard);
			
			Gson gson = new Gson();
			// Gson needs this runtime type to produce mutable HashMaps, which the loop below
			// writes boardId into.
			Type T = new TypeToken<List<HashMap<String, Object>>>() {}.getType();
			
			String templateId = (String) board.get("templateId");
			// With no templateId the board is seeded from the bundled planning retro template file
			// instead of a stored template board.
			if(!PropertyValidator.isValid(templateId)) {
				String nodes = loadTemplateFromResource("planning-retro-template.json");
				if(!PropertyValidator.isValid(nodes)) {
					LOGGER.error("Failed to load planning retro template from resource file");
					responseJson.put("error", "Failed to load default template");
					// The board has already been saved at this point, so this error response
					// leaves an empty board behind.
					return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
				}
				List<HashMap<String, Object>> nodeList = gson.fromJson(nodes, T);
				if(PropertyValidator.isValid(nodeList)) {
					for(int i=0; i < nodeList.size(); i++) {
						Map node = nodeList.get(i);
						// Each bundled node is pointed at the new board; saveNode then assigns
						// fresh ids and the caller's tenant.
						node.put("boardId",canvasBoard.getId()); 
					}	
					HashMap<String,Object> params = new HashMap<String,Object>();
					params.put("boardId", canvasBoard.getId());
					params.put("items",nodeList);
					saveNode(params);
				}
				// In this branch "nodes" in the response is the raw JSON text of the file, while
				// in the other branch it is a list of maps.
				responseJson.put("nodes", nodes);
			}else {
				CanvasBoard template = canvasBoardRepository.findOne((String) board.get("templateId"));
				// A template of another tenant stops the copy but still answers 200 with an empty
				// body; the new board stays saved.
				if(template != null && !Objects.equals(template.getTenant(),
						UserContextUtil.getUserContext().getCurrentCompany().getTenant())) {
					LOGGER.error("Template board not found for templateId: {}", templateId);
					return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
				}
				List<Map> nodes = graphRepository.findNodesByBoradId(template.getId(),null);
				List<Map> links = graphRepository.findLinksByBoardId(template.getId(),null);
				if(PropertyValidator.isValid(nodes)) {
					for(int i=0; i < nodes.size(); i++) {
						Map node = nodes.get(i);
						node.put("boardId",canvasBoard.getId()); 
						// The source tenant is dropped; saveNode sets the caller's tenant on every
						// item anyway.
						node.remove("tenant");
					}
					HashMap<String,Object> params = new HashMap<String,Object>();
					params.put("boardId", canvasBoard.getId());
					params.put("items",nodes);
					saveNode(params);
				}if(PropertyValidator.isValid(links)) {
					for(int i=0; i < links.size(); i++) {
						links.get(i).put("boardId",canvasBoard.getId()); 
						links.get(i).remove("tenant");
					}
					HashMap<String,Object> params = new HashMap<String,Object>();
					params.put("boardId", canvasBoard.getId());
					params.put("items",links);
					saveLink(params);
				}
				responseJson.put("nodes", nodes);
			}	
			responseJson.put("board", canvasBoard);
		}catch (Exception e) {
			// Any exception is only logged; the 200 response then carries whatever was put before
			// the failure.
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	 @Override
	 public List<CanvasBoard> findCollabBoardsById(String id, Map payload) {
	        List<CanvasBoard> boards = new ArrayList<>();
	        try {
	            long totalCount = 0;
	            // Payload keys: subContext, context (a one-entry map such as {session: id}), page,
	            // pageSize, defaultTypeOrigin, collabType, idContext, filter, flag and sort.
	            String subContext = (String) payload.get("subContext");
	            Map<String, String> context = (Map<String, String>) payload.get("context");
	            Integer page = (Integer) payload.get("page");
	            Integer pageSize = (Integer) payload.get("pageSize");
	            String defaultTypeOrigin = (String) payload.get("defaultTypeOrigin");
	            String collabType = (String) payload.get("collabType");

	            // Negative or missing page becomes 0 and a pageSize below 1 becomes 10, so paging
	            // arithmetic never sees zero or negative values.
	            if (page == null || page < 0) {
	                page = 0;
	            }

	            if (pageSize == null || pageSize < 1) {
	                pageSize = 10;
	            }

	            Map<String, List<String>> filterMap = new HashMap<>();
	            String searchQuery = null;

	            // When the id is a session board id, it is swapped for the id of the session whose
	            // active board it is, and the context map is updated to match; a board with no
	            // session makes session null and the call ends in the catch.
	            if (PropertyValidator.isValid(payload.get("idContext"))
	                    && "sessionBoard".equals(payload.get("idContext").toString())) {
	                Session session = sessionRepository.findByActiveSessionBoard(id);
	                id = session.getId();
	                if (context != null && context.containsKey("session")) {
	                    context.put("session", id);
	                }
	            }

	            // Filter entries are maps; a "search" string becomes the text query and any list
	            // value becomes a filter. Example: [{search: "retro"}, {team: ["t1"]}] gives
	            // searchQuery "retro" and filterMap {team: [t1]}.
	            List<Map<String, Object>> filters = (List<Map<String, Object>>) payload.get("filter");
	            if (PropertyValidator.isValid(filters)) {
	                for (Map<String, Object> filter : filters) {
	                    for (Map.Entry<String, Object> entry : filter.entrySet()) {
	                        String key = entry.getKey();
	                        Object value = entry.getValue();
	                        if ("search".equals(key) && value instanceof String) {
	                            searchQuery = (String) value;
	                        } else if (value instanceof List) {
	                            filterMap.put(key, (List<String>) value);
	                        }
	                    }
	                }
	            }
	            int skip = page * pageSize;

	            // Only the first entry of context is used, in the map's iteration order; an empty
	            // or missing context makes this throw and the method return the empty list.
	            Map.Entry<String, String> entry = context.entrySet().iterator().next();
	            String contextKey = entry.getKey();
	            String contextValue = String.valueOf(entry.getValue());
	            String flag = (String) payload.get("flag");

	            // Legacy boards are migrated before querying so that migrated boards already show
	            // up in this page and in the total count.
	            if ("session".equals(flag)) {
	                if (legacyMigrationService.hasLegacySessionBoards(contextValue)) {
	                    LOGGER.info("Found legacy session boards for sessionId: {}. Starting migration...",
	                            contextValue);
	                    List<String> migratedBoardIds = legacyMigrationService.migrateLegacySessionBoards(contextValue);
	                    LOGGER.info("Successfully migrated {} legacy session boards", migratedBoardIds.size());
	                }
	            } else if ("solution".equals(flag)) {
	                if (legacyMigrationService.hasLegacySolutionBoards(contextValue)) {
	                    LOGGER.info("Found legacy solution boards for solutionBoardId: {}. Starting migration...",
	                            contextValue);
	                    List<String> migratedBoardIds = legacyMigrationService.migrateLegacySolutionBoards(contextValue);
	                    LOGGER.info("Successfully migrated {} legacy solution boards", migratedBoardIds.size());
	                }
	            }

	            // Starts from the shared exclusions: not soft-deleted, not archived, not a
	            // template.
	            List<Criteria> criteriaList = getBaseBoardCriteria();

	            if ("session".equals(flag)) {
	                // With a defaultTypeOrigin the built-in session rules apply; without it
	                // collabType must be a custom type id and boards of that type linked to the
	                // session are matched.
	                if (PropertyValidator.isValid(defaultTypeOrigin)) {
	                    addDefaultSessionBoardCriteria(id, collabType, contextKey, criteriaList, defaultTypeOrigin,
	                            contextValue);
	                } else {
	                    // new ObjectId(collabType) throws when collabType is not a 24-character
	                    // hex id, which ends the call with an empty list.
	                    criteriaList.add(new Criteria().andOperator(
	                    		Criteria.where("collaborationType.$id").is(new ObjectId(collabType)),
	                            Criteria.where("sessions").in(id)));
	                }
	            } else if ("solution".equals(flag)) {
	                if (PropertyValidator.isValid(defaultTypeOrigin)) {
	                    addDefaultSolutionBoardCriteria(id, collabType, contextKey, criteriaList, defaultTypeOrigin);
	                } else {
	                    criteriaList.add(new Criteria().andOperator(
	                    		Criteria.where("collaborationType.$id").is(new ObjectId(collabType)),
	                            Criteria.where("solutionBoards").in(id)));
	                }
	            } else if ("workspace".equals(flag)) {
	                // For workspaces the incoming id is the workspace key, not its document id; an
	                // unknown key returns an empty list at once.
	                WorkSpace workSpace = workSpaceRepository.findByKey(id);
	                if (!PropertyValidator.isValid(workSpace)) {
	                    LOGGER.error("Workspace is null for workspace key: {}", id);
	                    return new ArrayList<>();
	                }

	                if (PropertyValidator.isValid(defaultTypeOrigin)) {
	                    addDefaultCollectionsCriteria(id, collabType, contextKey, criteriaList, workSpace, contextValue,
	                            defaultTypeOrigin);
	                } else {
	                    criteriaList.add(new Criteria().andOperator(
	                    		Criteria.where("collaborationType.$id").is(new ObjectId(collabType)),
	                            Criteria.where("workSpaces").in(workSpace)));
	                }
	            }

	            // Search is case-insensitive and succeeds when either title or description
	            // contains the text; blank or whitespace-only text adds no condition.
	            if (PropertyValidator.isValid(searchQuery) && !searchQuery.trim().isEmpty()) {
	                // search text is matched literally, not as a regular expression
	                String quotedSearch = Pattern.quote(searchQuery.trim());
	                Criteria searchCriteria = new Criteria().orOperator(
	                		Criteria.where("title").regex(quotedSearch, "i"),
	                		Criteria.where("description").regex(quotedSearch, "i"));
	                criteriaList.add(searchCriteria);
	            }

	            // Filter conditions are appended to the same list, so they narrow the context
	            // match rather than widen it.
	            addFilterCriteriaToList(filterMap, criteriaList);
	            // The tenant here comes from the logged-in user record, and it is always the last
	            // condition added.
	            String tenant = UserContextUtil.getUserContext().getLoggedInUser().getTenant();
	            criteriaList.add(Criteria.where("tenant").is(tenant));

	            // All conditions are joined with $and, so a board must satisfy every base,
	            // context, search, filter and tenant condition.
	            Criteria combined = new Criteria().andOperator(criteriaList.toArray(new Criteria[0]));
	            Query query = new Query(combined);
	            Map<String, Object> sortParams = (Map<String, Object>) payload.get("sort");
	            // Default order is newest first by createdOn; the sort map can name another field
	            // and set ascending.
	            String sortField = "createdOn";
	            boolean ascending = false;

	            if (PropertyValidator.isValid(sortParams)) {
	                String field = (String) sortParams.get("field");
	                Boolean isAscending = (Boolean) sortParams.get("ascending");
	                if (PropertyValidator.isValid(field)) {
	                    sortField = field;
	                }
	                if (isAscending != null) {
	                    ascending = isAscending;
	                }
	            }

	            // Counting must happen before findContextBasedCollabBoards, because that method
	            // adds skip, limit and sort to this same Query object.
	            totalCount = mongoTemplate.count(query, CanvasBoard.class);

	            boards = findContextBasedCollabBoards(page, pageSize, query, sortField, ascending);

	            if (boards != null && !boards.isEmpty()) {
	                // This may remove archived workspaces from boards and save those boards, so a
	                // read request can write.
	                filterArchivedCollectionsFromBoards(boards);
	            }

	            if (boards != null) {
	                // Team details for every team id found in the page's piTeamArea maps, fetched
	                // in one query.
	                List<Team> teamsMeta = fetchTeamsForBoards(boards);
	                Map<String, Object> paginationInfo = new HashMap<>();
	                paginationInfo.put("totalItems", totalCount);
	                paginationInfo.put("currentPage", page);
	                paginationInfo.put("pageSize", pageSize);
	                // Example: 23 matching boards with pageSize 10 gives ceil(2.3) = 3 pages; zero
	                // boards gives 0 pages.
	                paginationInfo.put("totalPages", (int) Math.ceil((double) totalCount / pageSize));
	                paginationInfo.put("teamsMeta", teamsMeta);
	                // Paging data is returned by adding it to the caller's payload map, not in the
	                // return value.
	                payload.put("paginationInfo", paginationInfo);
	            }
	        } catch (Exception e) {
	            // Errors are logged and the list returned holds whatever was assigned before the
	            // failure, usually empty.
	            LOGGER.error("Error fetching boards related to particular context for id: {}, error: {}", id,
	                    e.getMessage(), e);
	        }
	        return boards;
	    }

	    private List<Criteria> getBaseBoardCriteria() throws Exception {
	        // A new list each call, so callers may append their own conditions without affecting
	        // other queries.
	        List<Criteria> criteriaList = new ArrayList<>();
	        // $ne also matches documents without the field, so boards that never had rowStatus set
	        // still count as live.
	        criteriaList.add(Criteria.where("rowStatus").ne(-1));
	        criteriaList.add(Criteria.where("archived").ne(true));
	        criteriaList.add(Criteria.where("type").ne("template"));
	        return criteriaList;
	    }

	    private void addDefaultSessionBoardCriteria(String id, String collabType, String contextKey,
	            List<Criteria> criteriaList, String defaultTypeOrigin, String contextValue) throws Exception {
	        // Team boards: collabType carries the team id and id the session id, so
	        // teams.<sessionId> and piTeamArea.<sessionId> are looked up under the session key.
	        if ("sessionTeam".equals(defaultTypeOrigin)) {
	            Query teamTypeQuery = new Query(
	                    new Criteria().andOperator(Criteria.where("defaultOrigin").is("sessionTeam"),
	                            Criteria.where("teams." + id).is(collabType)));
	            // Collaboration types created for this team within this session; boards of those
	            // types match as well as boards whose team area lists the team.
	            List<CollaborationType> teamTypes = mongoTemplate.find(teamTypeQuery, CollaborationType.class);
	            List<String> teamTypeIds = teamTypes.stream().map(BaseEntity::getId).collect(Collectors.toList());

	            // Matching an array field with is() succeeds when the array contains the value, so
	            // piTeamArea.<sessionId> = teamId means "this team is among the board's teams for
	            // this session".
	            criteriaList.add(new Criteria()
	            		.andOperator(
			            		new Criteria().orOperator(Criteria.where("piTeamArea." + id).is(collabType),
			                            Criteria.where("collaborationType").in(teamTypeIds)),
			            		Criteria.where("type").ne("template")));
	            
	            Criteria combined = new Criteria().andOperator(criteriaList.toArray(new Criteria[0]));
	            Query query = new Query(combined);
	        } else if ("general".equals(collabType)) {
	            // General session boards: collect the types linked to this context, the session
	            // "general" types, and the types that belong to inspect and team areas.
	            Map contextPayload = new HashMap<>();
	            contextPayload.put("context", contextKey);
	            List<CollaborationType> types = collaborationTypeService.getTypesRelatedToContext(id, contextPayload);
	            List<String> linkedTypeIds = types.stream().map(BaseEntity::getId).collect(Collectors.toList());

	            Query generalTypeQuery = new Query(new Criteria().andOperator(
	            		Criteria.where("defaultOrigin").is("session"),
	            		Criteria.where("title").is("general")));
	            List<CollaborationType> generalTypes = mongoTemplate.find(generalTypeQuery, CollaborationType.class);
	            List<String> generalTypeIds = generalTypes.stream().map(BaseEntity::getId).collect(Collectors.toList());

	            // Types with origin sessionInspect or sessionTeam are gathered so that they can be
	            // excluded from the third alternative below.
	            Query excludedTypeQuery = new Query(
	            		new Criteria().orOperator(Criteria.where("defaultOrigin").is("sessionInspect"),
	                        Criteria.where("defaultOrigin").is("sessionTeam")));

	            // Any type with a defaultOrigin that names this session; boards of those types are
	            // matched by the last alternative.
	            Query nonGeneralQuery = new Query(new Criteria().andOperator(
	            		Criteria.where("defaultOrigin").exists(true),
	                    Criteria.where("sessions").in(id)));

	            List<CollaborationType> excludedTypes = mongoTemplate.find(excludedTypeQuery, CollaborationType.class);
	            List<CollaborationType> nonGeneralTypes = mongoTemplate.find(nonGeneralQuery, CollaborationType.class);

	            List<String> excludedTypeIds = excludedTypes.stream().map(BaseEntity::getId)
	                    .collect(Collectors.toList());
				// Merging the inspect and team types into the linked ids makes the $nin in the
				// third alternative exclude all of them at once.
				linkedTypeIds.addAll(excludedTypeIds);

	            // Four alternatives joined by $or: plain general boards of this session; general
	            // boards tied to another session's inspect or team area; boards of unlinked types
	            // with no PI links, matched by context value or session; and boards of this
	            // session's own typed origins.
	            criteriaList.add(new Criteria().orOperator(
	                    new Criteria().andOperator(
	                            new Criteria().orOperator(
	                            		Criteria.where("piInspectAndAdapt").exists(false),
	                            		Criteria.where("piInspectAndAdapt").size(0)),
	                            new Criteria().orOperator(
	                            		Criteria.where("piTeamArea").exists(false), 
	                            		Criteria.where("piTeamArea").size(0),
	                            		Criteria.where("piTeamArea").is(Collections.emptyMap())),
	                            Criteria.where("collaborationType").in(generalTypeIds),
	                            Criteria.where("sessions").in(id)),

	                    new Criteria().andOperator(
	                            new Criteria().orOperator(
	                                    new Criteria().andOperator(
	                                    		Criteria.where("piInspectAndAdapt").exists(true),
	                                    		Criteria.where("piInspectAndAdapt").not().size(0),
	                                    		Criteria.where("piInspectAndAdapt").ne(id)),
	                                    new Criteria().andOperator(
	                                    		Criteria.where("piTeamArea").exists(true), 
	                                    		Criteria.where("piTeamArea").not().size(0),
	                                    		Criteria.where("piTeamArea").nin(Collections.emptyMap())
                                    	, new Criteria().norOperator(
	                                        Criteria.where("piTeamArea." + id).exists(true)))),
	                            new Criteria().orOperator(
	                                    		Criteria.where("collaborationType").in(generalTypeIds),
	                                    		Criteria.where("session").in(id))),

	                    new Criteria().andOperator(
	                    		Criteria.where("collaborationType").nin(linkedTypeIds),
	                    		Criteria.where("collaborationType").exists(true),
	                            new Criteria().orOperator(
	                            		Criteria.where("piInspectAndAdapt").exists(false),
	                            		Criteria.where("piInspectAndAdapt").size(0)),
	                            new Criteria().orOperator(
	                            		Criteria.where("piTeamArea").exists(false), 
	                            		Criteria.where("piTeamArea").size(0),
	                            		Criteria.where("piTeamArea").is(Collections.emptyMap())),
	                            new Criteria().orOperator(
	                                    new Criteria().andOperator(
	                                    		Criteria.where("collaborationType").in(generalTypeIds),
	                                    		Criteria.where("context." + contextKey).is(contextValue),
	                                    		Criteria.where("sessions").exists(false)),
	                                    new Criteria().andOperator(
	                                    		Criteria.where("collaborationType").nin(generalTypeIds),
	                                    		Criteria.where("sessions").in(id)))),

	                    Criteria.where("collaborationType")
	                            .in(nonGeneralTypes.stream().map(BaseEntity::getId).collect(Collectors.toList()))));

	        } else if ("inspect".equals(collabType)) {
	            // Inspect boards: boards of an inspect type whose context value matches, or boards
	            // whose piInspectAndAdapt list contains the session id.
	            Query collabTypeQuery = new Query(Criteria.where("defaultOrigin").is("sessionInspect"));
	            List<CollaborationType> inspectTypes = mongoTemplate.find(collabTypeQuery, CollaborationType.class);
	            List<String> inspectTypeIds = inspectTypes.stream().map(BaseEntity::getId)
	                    .collect(Collectors.toList());

	            // Other combinations of collabType and defaultTypeOrigin reach no branch and add
	            // no condition, leaving only base, filter and tenant conditions.
	            criteriaList.add(new Criteria().orOperator(
	                    new Criteria().andOperator(Criteria.where("collaborationType").in(inspectTypeIds),
	                            Criteria.where("context." + contextKey).is(contextValue)),
	                    Criteria.where("piInspectAndAdapt").in(id)));
	        }
	    }

	private void addDefaultSolutionBoardCriteria(
		    String id, 
		    String collabType, 
		    String contextKey, 
		    List<Criteria> criteriaList, 
		    String defaultTypeOrigin
		) throws Exception 
		{
		    // For PI boards inside a solution, collabType holds the session id that
		    // setUpSolutionAssociationType stored in the type's sessions list.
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
								
		        // A board matches when it references that session or has one of the matching PI
		        // board types.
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
								
				// Ids of the solution "general" types, used for the first alternative below.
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
								
				// PI board types already attached to this solution; their boards are shown under
				// the PI board entries, not under general.
				List<CollaborationType> nonGeneralTypes =
				    mongoTemplate.find(nonGeneralQuery, CollaborationType.class);
								
				Map ctqs = new HashMap<>();
				
				ctqs.put("context", contextKey);
				
				List<CollaborationType> types = collaborationTypeService.getTypesRelatedToContext(id, ctqs);
				
				// Custom types (no defaultOrigin) related to this context; their boards are shown
				// under their own type entries.
				List<String> piBoardTypeIds =
						types.stream()
					        .filter(type -> type.getDefaultOrigin() == null)
					        .map(BaseEntity::getId)
					        .collect(Collectors.toList());
				
				// Type IDs that should NOT be matched
				List<String> elementMatchCondition = new ArrayList<>();
				// Ids excluded from the general listing: this solution's PI board types plus its
				// custom types.
				elementMatchCondition.addAll(nonGeneralTypes.stream()
				        .map(BaseEntity::getId)
				        .collect(Collectors.toList()));
				elementMatchCondition.addAll(piBoardTypeIds);
				
				
				// General listing for a solution: boards of a general type on this solution, or
				// boards on this solution whose type is none of the excluded ones.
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
	    // The "general" check on collabType comes first and ignores defaultTypeOrigin; the id
	    // reaches only getTypesRelatedToContext.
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
			
			// Ids of the workspace "general" types, used in the first and third alternatives.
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
			
			// The exclusion list ends up holding the workspace PI board and solution board types
			// plus every type related to this workspace context.
			excludedTypeIds.addAll(linkedTypeIds);
			
			// Four alternatives: general boards in this workspace; untyped boards in this
			// workspace (setUpWorkspaceAssociationType leaves non-general workspace boards without
			// a type); general boards without workspaces whose context value matches and which
			// have another link; and typed boards in this workspace whose type is not excluded.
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
	    	
			// Types of origin workspacePiBoard for this session within this workspace, matched by
			// the workspace's document id.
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
			
	        // A board matches when it has one of those types or references the session directly.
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
	    	
			// Same pattern for solution boards inside a workspace, keyed on the solution board id.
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
			
	        // A board matches when it has one of those types or references the solution board
	        // directly.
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
        // This changes the Query the caller passed in, which is why the caller counts before
        // calling.
        query.skip(skip);
        query.limit(pageSize);
        
        // Apply sorting
        Sort.Direction direction = ascending ? Sort.Direction.ASC : Sort.Direction.DESC;
        // Sorting is on one field only, so ties keep the database's order and can shift between
        // pages.
        query.with(new Sort(direction, sortField));
        
        List<CanvasBoard> boards = mongoTemplate.find(query, CanvasBoard.class);
        
        return boards;
    } catch (Exception e) {
        // Errors are logged and answered with an immutable empty list.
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
        // piTeamArea maps a session id to a list of team ids; all lists of all boards are merged
        // into one set, so a team on several boards is fetched once.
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
    // One query for all teams, limited to the logged-in user's tenant so that ids pointing to
    // other tenants' teams are ignored.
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
            // Only the ids of referenced workspaces are collected; the boards are then checked
            // against one bulk query.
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
                
        // Only workspaces with rowStatus 0 stay; ids not found in the database are dropped as
        // well, since they never reach this set.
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
                
                // The in-memory board is always given the filtered list, so the caller returns
                // boards without archived workspaces even if the save below fails.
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
        // Errors are logged and swallowed; the listing still returns, possibly with only some
        // boards filtered.
        LOGGER.error("Error filtering archived collections from boards: {}", e.getMessage(), e);
    }
}

    // Add filter criteria to the list based on the filterMap
private void addFilterCriteriaToList(Map<String, List<String>> filterMap, List<Criteria> criteriaList)
{
	// Add workspace filter if present
    if (filterMap.containsKey("workspace")) 
    {
        // Each filter key adds its own condition, and conditions are joined with $and; inside one
        // key any listed id is enough. Example: workspace [a, b] plus team [t] needs (a or b) and
        // t.
        List<String> workspaceIds = filterMap.get("workspace");
        
        // A key with a null or empty list adds nothing, so an empty selection means "no filter"
        // rather than "match nothing".
        if (workspaceIds != null && !workspaceIds.isEmpty()) {
                      
            // Keep only valid IDs
            List<String> workspaceObjectIds = workspaceIds.stream()
                .filter(PropertyValidator::isValid)
                .collect(Collectors.toList());

            LOGGER.info("Filtering by workspace IDs: {}", workspaceObjectIds);
            
            // Filter boards that have at least one of the specified workspaces
            Criteria workspaceCriteria = Criteria.where("workSpaces").in(workspaceObjectIds);
            // If every id was rejected by isValid, $in receives an empty list and no board
            // matches.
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
            // Sessions are filtered the same way as workspaces.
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
            // Solution boards are filtered the same way.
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
            // Team ids are passed through without the isValid filtering the other keys get.
            criteriaList.add(teamCriteria);
        }
    }
}

    @Override
public ResponseEntity<Object> applyTemplate(Map template) throws Exception
{
	// Nothing is saved here: the method only returns nodes and links re-pointed at the target
	// board, for the client to persist.
	HashMap<String,Object> responseJson = new HashMap<>();
	
	// The target board must exist; its id is all that is used.
	CanvasBoard board = canvasBoardRepository.findOne((String)template.get("boardId"));
	
	Gson gson = new Gson();
			
	// Define a TypeToken for the list of maps of nodes(List<Map<String, Object>>)
	TypeToken<List<HashMap<String, Object>>> T = new TypeToken<List<HashMap<String, Object>>>(){};
	
	String templateId = (String)template.get("templateId");
	
	if(PropertyValidator.isValid(templateId))
	{
		CanvasBoard templateBoard = canvasBoardRepository.findOne(templateId);
		
		// Items keep the template's _id values; new ids are given only when the client later sends
		// them through saveNode.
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
		
		// System templates have no stored id (getSystemTemplates builds them in memory), so the
		// client names them by title and this one is matched against the title used there.
		if(template.get("templateTitle").equals("Planning Retro Template"))
		{
			nodes = loadTemplateFromResource("planning-retro-template.json");
		}

		// Deserialize JSON to List of Maps
		List<HashMap<String, Object>> nodeList = gson.fromJson(nodes, T.getType());
		
		for(int i = 0; i < nodeList.size() ; i++)
		{
			Map node = nodeList.get(i);
			
			node.put("boardId", board.getId());
		}
					
		// The bundled template has no links, so "links" is null in this branch.
		responseJson.put("nodes", nodeList);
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
		// foldersList and allFolders are used to rebuild the parent folder's child list after the
		// new folder is saved.
		List<CanvasFolder> foldersList = new ArrayList<>();
		List<CanvasFolder> allFolders = new ArrayList<>();
		
		// Create a new CanvasFolder object
		CanvasFolder canvasFolder = new CanvasFolder();
		// The title is required; a missing one throws and the method returns null.
		canvasFolder.setTitle(folder.get("title").toString());
		// Set the tenant information from the current user context
		canvasFolder.setTenant(UserContextUtil.getUserContext().getCurrentCompany().getTenant());
				
		// The request's "id" is the parent folder id: stored on the new folder here and used again
		// below to update the parent.
		canvasFolder.setParentFolder((String)folder.get("id"));
				
		// Check if the access type is specified and set the access type accordingly
		if (PropertyValidator.isValid(folder.get("folderAccessType"))) 
		{
			// The incoming string is compared with the enum constants' toString values; any other
			// value leaves the access type unset.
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
			// An unknown workspace id is ignored and the folder gets an empty workspace list.
			WorkSpace workSpace = workSpaceRepository.findOne(folder.get("selectedWorkspace").toString());
			
			if (PropertyValidator.isValid(workSpace))
			{
				savedWorkSpace.add(workSpace);
			}
		}
				
		// Associate the folder with the selected workspace
		canvasFolder.setWorkSpaces(savedWorkSpace);
							
		// Add the current user as an admin collaborator with access "3"
		Collaborator collaborator = new Collaborator();
		// The creator gets access "3" with the admin flag, as with boards.
		collaborator.setAccess("3");
		collaborator.setAdmin(true);
		collaborator.setUser(UserContextUtil.getUserContext().getLoggedInUser());
				
		List<Collaborator> collaboratorsList = new ArrayList<>();
		collaboratorsList.add(collaborator);

		// Associate collaborators with the folder
		canvasFolder.setCollaborators(collaboratorsList);
							
		// Save the new folder to the repository
		CanvasFolder savedFolder = canvasFolderRepository.save(canvasFolder);		
												
		// The parent folder must exist; its child list is extended with the saved folder and the
		// parent saved again.
		CanvasFolder parentFolder = canvasFolderRepository.findOne((String)folder.get("id"));
			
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
			
		// The children are copied into a fresh list before being set back on the parent.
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
		
		// Errors are logged and answered with null.
		return null;
	}
}

    @Override
    public CanvasBoard addBoardPermission(Map permission){
            List<String> emails = new ArrayList<>();
            // Emails are copied into a new list so the request's own list is left as it was.
            emails.addAll((List<String>)permission.get("emails"));
            CanvasBoard savedBoard = new CanvasBoard();
            // The label lets the duplicate check inside the collaborator loop skip straight to the
            // next email.
            emailLoop:
            for(String email:emails){
                User user = userRepository.findByEmail(email);
                if(isValid(user))
                {
                    // The board is re-read for each email, so each save starts from the state the
                    // previous iteration stored.
                    CanvasBoard canvasBoard = canvasBoardRepository.findOne(permission.get("boardId").toString());
                    List<Collaborator> collaboratorList = canvasBoard.getCollaborators();
                    for(Collaborator collaborator: collaboratorList){
                        // Only internal collaborators are compared; an email that already belongs
                        // to a collaborator continues to the next email without a save or
                        // notification.
                        if(!collaborator.isExternal()){
                            if(collaborator.getUser().getId().equals(user.getId())){
                                continue emailLoop;
                            }
                        }
                    }
                    Collaborator collaborator = new Collaborator();
                    collaborator.setUser(user);
                    // The "right" value is stored as given, as the collaborator's access level.
                    collaborator.setAccess(permission.get("right").toString());
                    collaborator.setExternal(false);
                    collaboratorList.add(collaborator);
                    canvasBoard.setCollaborators(collaboratorList);
                    savedBoard = canvasBoardRepository.save(canvasBoard);

                    HashMap<String,Object> emailsnusername = new HashMap<>();
                    emailsnusername.put("body",savedBoard.getTitle());

                    Notification emailNotification = new Notification("A collab board has been shared with you",Notification.ItemType.Item,
                    "share_board_template",email, emailsnusername);

                    // Saving the Notification document is the only notification step here; the
                    // subject, template name "share_board_template" and a body holding the board
                    // title go with it.
                    notificationRepository.save(emailNotification);
                }
                else if(!isValid(user)){
                    // An email with no user becomes an external collaborator identified by a
                    // random token.
                    CanvasBoard canvasBoard = canvasBoardRepository.findOne(permission.get("boardId").toString());
                    List<Collaborator> collaboratorList = canvasBoard.getCollaborators();
                    Collaborator collaborator = new Collaborator();
                    User externalUser = new User();
                    String accessToken = UUID.randomUUID().toString();
                    ServerCache serverCache = new ServerCache();
                    serverCache.setKey(accessToken);
                    // The token maps to the board id in the server cache, stamped with the time it
                    // was created.
                    serverCache.setValue(permission.get("boardId").toString());
                    serverCache.setTime(new Date());
                    serverCacheRepository.save(serverCache);
                    collaborator.setToken(accessToken);
                    collaborator.setExternal(true);
                    collaborator.setAccess(permission.get("right").toString());
                    externalUser.setEmail(email);
                    collaborator.setExternalUser(externalUser);
                    collaboratorList.add(collaborator);
                    canvasBoard.setCollaborators(collaboratorList);
                    savedBoard = canvasBoardRepository.save(canvasBoard);
                }

            }
        // The last board saved, or a blank CanvasBoard when no email led to a save.
        return savedBoard;
    }

    @Override
    public String saveAnonymousUser(Map user) {
        String token = (String) user.get("token");
        CanvasBoard board = canvasBoardRepository.findOne(user.get("boardId").toString());
        List<Collaborator> collaboratorList = board.getCollaborators();
        for(Collaborator collaborator: collaboratorList){
            // An external collaborator is found by its token; each match gets the supplied display
            // name and the current company id.
            if(collaborator.isExternal() && collaborator.getToken().equals(token)){
                User ext = collaborator.getExternalUser();
                ext.setFullName((String) user.get("userName"));
                collaborator.setExternalUser(ext);
                collaborator.setCompanyId(getUserContext().getCurrentCompany().getId());
            }
        }
        board.setCollaborators(collaboratorList);
        canvasBoardRepository.save(board);
        // "1" is returned whether or not any collaborator matched, and the board is saved either
        // way.
        return "1";
    }

    @Override
    public String removeExternalCollaborator(String boardId, String accessToken) {
        CanvasBoard canvasBoard = canvasBoardRepository.findOne(boardId);
        Collaborator removingCollaborator = new Collaborator();
        for(Collaborator collaborator: canvasBoard.getCollaborators()){
            // The last external collaborator with a matching token is the one chosen.
            if(collaborator.isExternal() && collaborator.getToken().equals(accessToken)){
                removingCollaborator = collaborator;
            }
        }
        // Removal depends on Collaborator equality with the chosen entry; the board is saved
        // either way and the token echoed back.
        canvasBoard.getCollaborators().remove(removingCollaborator);
        canvasBoardRepository.save(canvasBoard);
        return accessToken;
    }

    @Override
    public String removeCollaborator(String boardId, String userId) {
        CanvasBoard canvasBoard = canvasBoardRepository.findOne(boardId);
        Collaborator removingCollaborator = new Collaborator();
        for(Collaborator collaborator: canvasBoard.getCollaborators()){
            // External collaborators have no user and are skipped; ids are compared ignoring case.
            if(collaborator.getUser() != null && collaborator.getUser().getId().equalsIgnoreCase(userId)){
                removingCollaborator = collaborator;
            }
        }
        // The board is saved and its id returned whether or not a collaborator was removed.
        canvasBoard.getCollaborators().remove(removingCollaborator);
        canvasBoardRepository.save(canvasBoard);
        return canvasBoard.getId();
    }

    @Override
    public List<Map> saveNode(HashMap<String,Object> params) {
        // The items in params are changed in place, so callers holding the same maps see the new
        // ids afterwards.
        List<Map> nodeList = (List) params.get("items");
        String tenant = (String) params.get("tenant");
        if (tenant == null){
            // Without a tenant in params, the caller's current company tenant is used.
            tenant = getUserContext().getCurrentCompany().getTenant();
        }
        for (int i = 0; i < nodeList.size(); i++) {
            // Every item gets a new random _id, so copies never collide with their source items
            // and any _id sent by the client is replaced.
            String id = UUID.randomUUID().toString();
            nodeList.get(i).put("_id", id);
            nodeList.get(i).put("tenant", tenant);
            // __gohashid is a client-side key and is dropped before storage.
            if(nodeList.get(i).containsKey("__gohashid")){
                nodeList.get(i).remove("__gohashid");
            }
        }
        nodeList.forEach((node) -> {
            // handle reactions
            if(node.get("category").equals("NOTE")) {
                ArrayList <LinkedHashMap<String, Object>> reactions = (ArrayList) node.get("reactions");
                if(isValid(reactions)){
                    ArrayList <LinkedHashMap<String, Object>> _reactions = new ArrayList<>();
                    reactions.forEach((reaction)->{
                        ArrayList <LinkedHashMap<String, Object>> users = (ArrayList) reaction.get("users");
                        if(isValid(users)){
                            _reactions.add(reaction);
                            // Each reaction user is reduced to a reference. Example: {id: <24-hex
                            // id>, name: "A"} becomes {$ref: "user", $id: ObjectId(<that id>)}; an
                            // id that is not valid hex throws.
                            users.forEach((user)->{
                            String userid = (String) user.get("id");
                            user.clear();
                            user.put("$ref", "user");
                            user.put("$id", new ObjectId(userid));
                            });

                        }
                    });
                }
            }
        });
        params.put("items", nodeList);
        // The repository's result is returned unchanged.
        return graphRepository.saveNode(params);
    }

    @Override
    public List<Map> restoreItem(HashMap<String,Object> params){
        Map item = (Map) params.get("item");
        Map log = (Map) params.get("log");
        HashMap<String, String> newParam = new HashMap<String, String>();
        // The log id and the item's old _id are captured before the item gets a new _id below,
        // because the audit entry is found by the old one.
        newParam.put("logId", (String) log.get("_id"));
        newParam.put("itemId", (String) item.get("_id"));
        String tenant = (String) params.get("tenant");
        if (tenant == null){
            tenant = getUserContext().getCurrentCompany().getTenant();
        }
        // Restored items get a fresh id and the current tenant, as saveNode does for new items.
        String id = UUID.randomUUID().toString();
        item.put("_id", id);
        item.put("tenant", tenant);
        if(item.containsKey("__gohashid")){
            item.remove("__gohashid");
        }
            // handle reactions
        if(item.get("category").equals("NOTE")) {
            ArrayList <LinkedHashMap<String, Object>> reactions = (ArrayList) item.get("reactions");
            if(isValid(reactions)){
                ArrayList <LinkedHashMap<String, Object>> _reactions = new ArrayList<>();
                reactions.forEach((reaction)->{
                    ArrayList <LinkedHashMap<String, Object>> users = (ArrayList) reaction.get("users");
                    if(isValid(users)){
                        _reactions.add(reaction);
                        users.forEach((user)->{
                            String userid = (String) user.get("id");
                            user.clear();
                            user.put("$ref", "user");
                            user.put("$id", new ObjectId(userid));
                        });
                    }
                });
            }
        }
        List<Map> items = new ArrayList<>();
        items.add(item);
        params.put("items", items);
        // ignoreLog is passed to the repository so the restore is not logged again.
        params.put("ignoreLog", true);
        // The audit entry is removed before the item is written back.
        graphAuditLogService.removeItemFromAuditLog(newParam);
        // Arrow items are links; everything else is stored as a node.
        if(item.get("category").equals("Arrow")){
            return graphRepository.saveLink(params);
        }else{
            return graphRepository.saveNode(params);
        }

    }

    @Override
    public List<Map> saveLink(HashMap<String,Object> params) {
        // Links get the same id, tenant and __gohashid handling as nodes, but have no reactions to
        // rewrite.
        List<Map> linksList = (List) params.get("items");
        String tenant = (String) params.get("tenant");
        if (tenant == null){
            tenant = getUserContext().getCurrentCompany().getTenant();
        }
        for (int i = 0; i < linksList.size(); i++) {
            // A new random id for every link, so copied links never share ids with their source.
            String id = UUID.randomUUID().toString();
            linksList.get(i).put("_id", id);
            linksList.get(i).put("tenant", tenant);
            if(linksList.get(i).containsKey("__gohashid")){
                linksList.get(i).remove("__gohashid");
            }
        }
        params.put("items", linksList);
        return graphRepository.saveLink(params);
    }

    @Override
    public CanvasBoard saveTemplate(Map template) {
        try{
            if(!isValid(template.get("type").equals("template"))) {
                return null;
            }else{
                CanvasBoard canvasBoard = new CanvasBoard();
                Object piTeamAreaObj = template.get("piTeamArea");
                List<String> sessions = (List<String>) template.get("piSessions");
                List<String> solutionBoards = (List<String>) template.get("solutionBoards");

                // The id is made before the save so the thumbnail file name can include it.
                canvasBoard.setId(ObjectId.get().toString());
                canvasBoard.setTitle(template.get("title").toString());

                // Set description if provided
                if (template.containsKey("description")) {
                    canvasBoard.setDescription((String) template.get("description"));
                }

                // createdFromBoard records the source board; findTemplatesByCreatedFromBoard looks
                // templates up by it.
                canvasBoard.setCreatedFromBoard((String) template.get("createdFromBoard"));
                canvasBoard.setTenant(getUserContext().getCurrentCompany().getTenant());
                canvasBoard.setFavorite(false);
                canvasBoard.setLocked(false);
                canvasBoard.setArchived(false);
                canvasBoard.setType("template");
                // Templates all share the folder id "template" instead of a real folder.
                canvasBoard.setFolderId("template");
                canvasBoard.setIsSystem(false);
                canvasBoard.setBackgroundColor("#ffffff");
                canvasBoard.setBackgroundPattern("dotted");
                canvasBoard.setCreatedBy(getUserContext().getLoggedInUser().getUserName());
                canvasBoard.setCreatedOn(new Date());

                Collaborator collaborator = new Collaborator();
                collaborator.setAccess("3");
                collaborator.setAdmin(true);
                collaborator.setUser(getUserContext().getLoggedInUser());

                List<Collaborator> collaboratorsList = new ArrayList<>();
                collaboratorsList.add(collaborator);
                canvasBoard.setCollaborators(collaboratorsList);

                String defaultOrigin = (String) template.get("defaultOrigin");
                Map<String, String> context = (Map<String, String>) template.get("context");
                String typeId = (String) template.get("typeId");
                String collaborationType = (String) template.get("collaborationType");

                String collaborationTypeId = (String) template.get("collaborationType");
                // Only the first association present is applied, in this order: collaboration type
                // id, then piTeamArea, then piSessions, then solutionBoards.
                if(isValid(collaborationTypeId)){
                    CollaborationType collabType = new CollaborationType();
                    // Only the id is set; the template queries elsewhere match on
                    // collaborationType.$id.
                    collabType.setId(collaborationTypeId);
                    canvasBoard.setCollaborationType(collabType);
                }else if(isValid(piTeamAreaObj)){
                    // A non-map piTeamArea is ignored and the template is saved without any
                    // association.
                    if (piTeamAreaObj instanceof Map == true){
                        Map<String, List<String>> piTeamAreaMap = (Map<String, List<String>>) piTeamAreaObj;
                        canvasBoard.setPiTeamArea(piTeamAreaMap);
                    }
                }else if(isValid(sessions)){
                    List<Session> sessionList = sessionRepository.findSessionByIdIn(sessions);
                    canvasBoard.setSession(sessionList);
                }else if(isValid(solutionBoards)){
                    List<SolutionBoard> solutionList = solutionBoardRepository.findByIdIn(solutionBoards);
                    canvasBoard.setSolutionBoard(solutionList);
                }

                // If existing template ID is provided, delete the old template
                if (template.containsKey("existingTemplateId")) {
                    String existingTemplateId = (String) template.get("existingTemplateId");
                    // Only the old board document is removed; its nodes and links are deleted by
                    // removeTemplate, not here.
                    canvasBoardRepository.delete(existingTemplateId);
                }

                // Handle thumbnail upload to MongoDB GridFS
                String boardImage = (String) template.get("image");
                if (isValid(boardImage)) {
                    String thumbnailFileName = "thumbnail_" + canvasBoard.getId() + ".png";
                    // A thumbnail failure is caught here, so the template is still saved, without
                    // a thumbnail, unlike in saveBoard.
                    try {
                        String gridFsFileId = attachmentService.uploadImageFromBase64(boardImage, thumbnailFileName);
                        canvasBoard.setThumbnailPath(gridFsFileId);
                        LOGGER.info("Successfully uploaded thumbnail image for template: {} to MongoDB GridFS with ID: {}", 
                            canvasBoard.getId(), gridFsFileId);
                    } catch (Exception e) {
                        LOGGER.error("Error uploading thumbnail image to MongoDB GridFS for template {}: {}", 
                            canvasBoard.getId(), e.getMessage(), getTraceString(e));
                        canvasBoard.setThumbnailPath(null);
                    }
                }

                // Saved before items so they can point at its id.
                CanvasBoard savedBoard = canvasBoardRepository.save(canvasBoard);

                List<Map> nodes = new ArrayList<>();
                List<Map> links = new ArrayList<>();
                nodes = (List) template.get("nodes");
                links = (List) template.get("links");

                if(isValid(nodes)) {
                    for (int i = 0; i < nodes.size(); i++) {
                        // Request nodes are pointed at the new template; saveNode then gives them
                        // fresh ids and the caller's tenant.
                        nodes.get(i).put("boardId", savedBoard.getId());
                    }
                    HashMap<String,Object> params = new HashMap<>();
                    params.put("boardId", savedBoard.getId());
                    params.put("items",nodes);
                    saveNode(params);
                }

                if(isValid(links)) {
                    for (int i = 0; i < links.size(); i++) {
                        links.get(i).put("boardId", savedBoard.getId());
                    }
                    HashMap<String,Object> params = new HashMap<>();
                    params.put("boardId", savedBoard.getId());
                    params.put("items",links);
                    saveLink(params);
                }

                return savedBoard;
           
            }
        }catch(Exception e){
            LOGGER.error("Error saving template: {}", getTraceString(e));
            // Errors anywhere, including missing title or type, are logged and answered with null.
            return null;
        }
    }

    @Override
    public ResponseEntity<Object> updateTemplate(Map template){
      try {
        HashMap<String, Object> responseJson = new HashMap<>();
        // The board being updated is the template itself; its existing items are read next.
        CanvasBoard board = canvasBoardRepository.findOne((String) template.get("boardId"));

        Map currentNodes = (Map) template.get("currentNodes");
        Map currentLinks = (Map) template.get("currentLinks");

        // currentNodes and currentLinks map the _id of each item to keep; stored items not listed
        // there are removed before the new ones are saved.
        deleteNodesAndLinksOnTemplateSave(board,currentNodes,currentLinks);

        List<Map> nodes = new ArrayList<>();
        List<Map> links = new ArrayList<>();

        nodes = (List) template.get("nodes");
        links = (List) template.get("links");

        if(isValid(nodes)) {
            for (int i = 0; i < nodes.size(); i++) {
                // Items are pointed at the boardId from the request, the same board looked up
                // above.
                nodes.get(i).put("boardId", template.get("boardId"));
            }
            HashMap<String,Object> params = new HashMap<>();
            params.put("boardId", board.getId());
            params.put("items",nodes);
            // Items sent in "nodes" are stored as new documents with fresh ids.
            saveNode(params);
        }

        if(isValid(links)) {
            for (int i = 0; i < links.size(); i++) {
                links.get(i).put("boardId", template.get("boardId"));
            }
            HashMap<String,Object> params = new HashMap<>();
            params.put("boardId", board.getId());
            params.put("items",links);
            saveLink(params);
        }
        // The response holds the items after saveNode and saveLink rewrote them, so the client
        // sees their new ids.
        responseJson.put("nodes", nodes);
        responseJson.put("links", links);
        return new ResponseEntity<>(responseJson, HttpStatus.OK);
      }catch(Exception e){
        LOGGER.error(getTraceString(e));
        // On error the result is null, not a ResponseEntity.
        return null;
      }
    }

    private void deleteNodesAndLinksOnTemplateSave(CanvasBoard board, Map currentNodes, Map currentLinks) {
      List<Map> existingNodes = graphRepository.findNodesByBoradId(board.getId(), null);
      List<Map> existingLinks = graphRepository.findLinksByBoardId(board.getId(), null);
      if(isValid(existingNodes)){
        List<Map> filterNodes = new ArrayList<>();
        for(int i=0; i<existingNodes.size(); i++){
          Map node = existingNodes.get(i);
          // A stored node counts as kept only when its _id has a value in currentNodes that passes
          // isValid. Example: stored a, b, c with currentNodes {a: ..., c: ...} removes b.
          if(!isValid(currentNodes.get(node.get("_id")))){
            filterNodes.add(node);
          }
        }
        if(isValid(filterNodes)){
          HashMap<String,Object> params = new HashMap<>();
          params.put("boardId", board.getId());
          params.put("items",filterNodes);
          // All dropped nodes are removed in one repository call.
          graphRepository.removeNode(params);
        }
      }

      if(isValid(existingLinks)){
        List<Map> filterLinks = new ArrayList<>();
        for(int i=0; i<existingLinks.size(); i++){
          Map link = existingLinks.get(i);
          // Links are handled in the same way, against currentLinks.
          if(!isValid(currentLinks.get(link.get("_id")))){
            filterLinks.add(link);
          }
        }
        if(isValid(filterLinks)){
          HashMap<String,Object> params = new HashMap<>();
          params.put("boardId", board.getId());
          params.put("items",filterLinks);
          graphRepository.removeLink(params);
        }
      }
    }

    @Override
    public List<CanvasBoard> findTemplatesByUserId(String userId) {
        try{
            Query query = new Query();
            // Matches templates on which the user is a collaborator, through the user reference's
            // $id; a non-hex userId throws and the method returns null.
            query.addCriteria(Criteria.where("collaborators.user.$id").is(new ObjectId(userId)).and("type").is("template"));
            List<CanvasBoard> boards = mongoTemplate.find(query, CanvasBoard.class);

            List<CanvasBoard> templates = new ArrayList<>();
            
            templates.addAll(boards);
            
            return templates;
        }catch(Exception e){
            LOGGER.error("Error fetching Templates related to particular user for id: {}, error: {}", userId, e.getMessage(), e);
            return null;
        }
    }

    @Override
    public List<CanvasBoard> findTemplatesCollaborationType(String collabType) throws Exception{
        Query query = new Query();
        // collabType must be a 24-character hex id; the exception is not caught here and reaches
        // the caller.
        query.addCriteria(Criteria.where("collaborationType.$id").is(new ObjectId(collabType)));
        query.addCriteria(Criteria.where("type").is("template"));
        String tenant = getUserContext().getCurrentCompany().getTenant();
        // Only templates of the current company's tenant are returned.
        query.addCriteria(Criteria.where("tenant").is(tenant));
        List<CanvasBoard> boards = mongoTemplate.find(query, CanvasBoard.class);

        List<CanvasBoard> templates = new ArrayList<>();
        
        templates.addAll(boards);

        return templates;
    }

    @Override
    public Map<String, Object> findAllTemplatesRelatedToContext(String collabType, Map<String, Object> payload)
            throws Exception {
        Map<String, Object> result = new HashMap<>();
        String association = (String) payload.get("association");
        String contextId = (String) payload.get("contextId");
        String context = (String) payload.get("context");
        Map<String, Integer> templateCount = new HashMap<>();
        // Counts are computed first and returned under "templatesCount"; any context other than
        // session or solution is treated as workspace.
        if ("session".equals(context)) {
            templateCount = getTemplateCountsForSessionContext(contextId);
        } else if ("solution".equals(context)) {
            templateCount = getTemplateCountsForSolutionContext(contextId);
        } else {
            templateCount = getTemplateCountsForWorkspaceContext(contextId);
        }
        Query query = new Query();
        String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
        query.addCriteria(Criteria.where("tenant").is(tenant));
        List<CanvasBoard> boards = new ArrayList<>();
        if (PropertyValidator.isValid(association)) {
            if ("team".equals(association)) {
                // With an association, collabType names the thing to match: a team id in
                // piTeamArea.<contextId> for "team", a session id for "piBoard", a solution board
                // id for "solutionBoard".
                query.addCriteria(Criteria.where("piTeamArea." + contextId).is(collabType));
                query.addCriteria(Criteria.where("type").is("template"));
                boards = mongoTemplate.find(query, CanvasBoard.class);
            } else if ("piBoard".equals(association)) {
                query.addCriteria(Criteria.where("sessions.$id").is(new ObjectId(collabType)));
                query.addCriteria(Criteria.where("type").is("template"));
                boards = mongoTemplate.find(query, CanvasBoard.class);
            } else if ("solutionBoard".equals(association)) {
                query.addCriteria(Criteria.where("solutionBoards.$id").is(new ObjectId(collabType)));
                query.addCriteria(Criteria.where("type").is("template"));
                boards = mongoTemplate.find(query, CanvasBoard.class);
            }
        } else {
            String id = "";
            if (PropertyValidator.isValid(context) && "session".equals(context)) {
                // For sessions the contextId may be a session board id; it is then resolved to the
                // session whose active board it is.
                SessionBoard sessionBoard = sessionBoardRepository.findBoardById(contextId);
                if (!PropertyValidator.isValid(sessionBoard)) {
                    id = sessionRepository.findById(contextId).getId();
                } else {
                    id = sessionRepository.findByActiveSessionBoard(sessionBoard.getId()).getId();
                }
            } else if (PropertyValidator.isValid(context) && "solution".equals(context)) {
                id = solutionBoardRepository.findById(contextId).getId();
            } else {
                // Anything that is not session or solution is treated as a workspace key.
                id = workSpaceRepository.findByKey(contextId).getId();
            }
            // Templates linked to the resolved id through sessions, solution boards or workspaces.
            Criteria orRelatedCriteria = new Criteria()
                    .orOperator(new Criteria[]{Criteria.where("sessions.$id").is(new ObjectId(id)),
                    Criteria.where("solutionBoards.$id").is(new ObjectId(id)),
                    Criteria.where("workSpaces.$id").is(new ObjectId(id))});
            Criteria finalCriteria = null;
            // With a collabType only the type is used and the context link is not applied, so all
            // templates of that type are returned.
            if (PropertyValidator.isValid(collabType)) {
                Criteria orCriteria = new Criteria()
                        .orOperator(new Criteria[]{Criteria.where("collaborationType.$id").is(new ObjectId(collabType))});
                finalCriteria = new Criteria()
                        .andOperator(new Criteria[]{Criteria.where("type").is("template"), orCriteria});
            } else {
                finalCriteria = new Criteria()
                        .andOperator(new Criteria[]{Criteria.where("type").is("template"), orRelatedCriteria});
            }
            // The query is replaced here, which drops the tenant criterion added earlier, so it is
            // added again below.
            query = new Query(finalCriteria);
            query.addCriteria(Criteria.where("tenant").is(tenant));
            boards = mongoTemplate.find(query, CanvasBoard.class);
        }
        List<CanvasBoard> templates = new ArrayList<>();
        templates.addAll(boards);
        result.put("templates", templates);
        result.put("templatesCount", templateCount);
        return result;
    }

    @Override
    public List<CanvasBoard> getSystemTemplates() {
        // Built in memory on each call and never saved; it has no id, which is why applyTemplate
        // recognises it by title.
        List<CanvasBoard> systemTemplates = new ArrayList<>();
        CanvasBoard canvasBoard = new CanvasBoard();
        canvasBoard.setTitle("Planning Retro Template");
        canvasBoard.setFavorite(false);
        canvasBoard.setLocked(false);
        canvasBoard.setArchived(false);
        canvasBoard.setIsSystem(true);
        canvasBoard.setType("template");
        canvasBoard.setFolderId("template");
        canvasBoard.setBackgroundColor("#ffffff");
        canvasBoard.setBackgroundPattern("dotted");
        systemTemplates.add(canvasBoard);
        return systemTemplates;
    }

    @Override
    public List<CanvasBoard> findSystemTemplatesByUserId(String userId) {
        try {
        	User user = userRepository.findById(userId);
        	Collaborator collaborators = new Collaborator();
            collaborators.setUser(user);
        	List<User> collaboratorsList = new ArrayList<>();
    		 collaboratorsList.add(user);

            // Candidates come from the custom repository and are filtered again on type "template"
            // and isSystem true.
            List<CanvasBoard> boards = customRepository.getSystemTemplates(true);
            List<CanvasBoard> customTemplates = new ArrayList<>();
            for (CanvasBoard board : boards) {
            	if(PropertyValidator.isValid(board.getType()) && PropertyValidator.isValid(board.getIsSystem()) && board.getType().equals("template") && board.getIsSystem().equals(true)){
            		customTemplates.add(board);
            	}
            }
            // With no system template stored, one is created and seeded with a default layout, so
            // later calls can find it through the lookup above.
            if (!PropertyValidator.isValid(customTemplates)) {
                CanvasBoard canvasBoard = new CanvasBoard();
                canvasBoard.setTitle("Kanban Framework");
                canvasBoard.setFavorite(false);
                canvasBoard.setLocked(false);
                canvasBoard.setArchived(false);
                canvasBoard.setIsSystem(true);
                canvasBoard.setType("template");
                canvasBoard.setFolderId("template");
                canvasBoard.setBackgroundColor("#ffffff");
                canvasBoard.setBackgroundPattern("dotted");
                Collaborator collaborator = new Collaborator();
        		collaborator.setAccess("3");
        		collaborator.setAdmin(true);
        		collaborator.setUser(UserContextUtil.getUserContext().getLoggedInUser());
        		List<Collaborator> boardCollaborators = new ArrayList<>();
        		boardCollaborators.add(collaborator);
        		canvasBoard.setCollaborators(boardCollaborators);
                // Saved before seeding so the nodes can point at its id.
                CanvasBoard savedBoard = canvasBoardRepository.save(canvasBoard);
                customTemplates.add(savedBoard);
                Gson gson = new Gson();
                Type type = new TypeToken<List<HashMap<String, Object>>>() {}.getType();
                // default retro layout: four frames, each holding one empty note
                String nodes = "[{\"_id\":\"94cf9d10-e636-4a1d-ae96-b583c2b7b42f\",\"_class\":\"java.util.LinkedHashMap\",\"loc\":\"-442.8189875 -293.29999999999995\",\"underline\":false,\"link\":\"\",\"type\":\"ratio\",\"italic\":false,\"linkTo\":\"\",\"isEditable\":true,\"sizeRatio\":[0.0,0.0],\"angle\":0.0,\"lock\":false,\"text\":\"WhatWentWell\",\"notAllowedItems\":[],\"key\":-1,\"tenant\":\"ca07c250-1737-4987-996d-c13d814b4cee\",\"textSize\":24,\"showHeader\":true,\"textBg\":\"#64DD17\",\"bold\":false,\"fill\":\"#CCFF90\",\"textColor\":\"#ffffff\",\"lockBy\":\"\",\"size\":\"436 727\",\"textAlignment\":\"center\",\"boardId\":\"6253c87b1778d05040ceb7a6\",\"category\":\"FRAME\",\"isGroup\":true,\"group\":\"none\"},{\"_id\":\"0cd7f5ef-cefe-4212-8492-a8e30aad5e85\",\"_class\":\"java.util.LinkedHashMap\",\"loc\":\"51.14683749999983 -293.29999999999995\",\"underline\":false,\"link\":\"\",\"type\":\"ratio\",\"italic\":false,\"linkTo\":\"\",\"isEditable\":true,\"sizeRatio\":[0.0,0.0],\"angle\":0.0,\"lock\":false,\"text\":\"WhatDidn\u2019tGoWell\",\"notAllowedItems\":[],\"key\":-2,\"tenant\":\"ca07c250-1737-4987-996d-c13d814b4cee\",\"textSize\":24,\"showHeader\":true,\"textBg\":\"#FF1744\",\"bold\":false,\"fill\":\"#FF80AB\",\"textColor\":\"#ffffff\",\"lockBy\":\"\",\"size\":\"436 727\",\"textAlignment\":\"center\",\"boardId\":\"6253c87b1778d05040ceb7a6\",\"category\":\"FRAME\",\"isGroup\":true,\"group\":\"none\"},{\"_id\":\"ee299351-1843-468f-a5bf-c6609d2f1bb9\",\"_class\":\"java.util.LinkedHashMap\",\"loc\":\"551.1901937499999 -293.29999999999995\",\"underline\":false,\"link\":\"\",\"type\":\"ratio\",\"italic\":false,\"linkTo\":\"\",\"isEditable\":true,\"sizeRatio\":[0.0,0.0],\"angle\":0.0,\"lock\":false,\"text\":\"WhatToImproveNext?\",\"notAllowedItems\":[],\"key\":-3,\"tenant\":\"ca07c250-1737-4987-996d-c13d814b4cee\",\"textSize\":24,\"showHeader\":true,\"textBg\":\"#699bf7\",\"bold\":false,\"fill\":\"#82B1FF\",\"textColor\":\"#ffffff\",\"lockBy\":\"\",\"size\":\"436 727\",\"textAlignment\":\"center\",\"boardId\":\"6253c87b1778d05040ceb7a6\",\"category\":\"FRAME\",\"isGroup\":true,\"group\":\"none\"},{\"_id\":\"359dce6f-9981-4f39-8622-7be280f79358\",\"_class\":\"java.util.LinkedHashMap\",\"loc\":\"1046.3715250000002 -293.29999999999995\",\"underline\":false,\"link\":\"\",\"type\":\"ratio\",\"italic\":false,\"linkTo\":\"\",\"isEditable\":true,\"sizeRatio\":[0.0,0.0],\"angle\":0.0,\"lock\":false,\"text\":\"AThankYouTo...\",\"notAllowedItems\":[],\"key\":-4,\"tenant\":\"ca07c250-1737-4987-996d-c13d814b4cee\",\"textSize\":24,\"showHeader\":true,\"textBg\":\"#D500F9\",\"bold\":false,\"fill\":\"#B388FF\",\"textColor\":\"#ffffff\",\"lockBy\":\"\",\"size\":\"436 727\",\"textAlignment\":\"center\",\"boardId\":\"6253c87b1778d05040ceb7a6\",\"category\":\"FRAME\",\"isGroup\":true,\"group\":\"none\"},{\"_id\":\"fe6ecc03-829c-4b47-87b2-2848124745b2\",\"_class\":\"java.util.LinkedHashMap\",\"category\":\"NOTE\",\"linkable\":true,\"angle\":0,\"size\":\"200 200\",\"lock\":false,\"border\":\"black\",\"fill\":\"#FCFAA2\",\"text\":\"\",\"textPosition\":0,\"textSize\":\"Auto\",\"autoFont\":92,\"textColor\":\"#000\",\"showText\":false,\"isEditable\":true,\"reactions\":[],\"lockBy\":\"\",\"link\":\"\",\"linkTo\":\"\",\"bold\":false,\"italic\":false,\"underline\":false,\"scale\":0.528745218750001,\"emoji\":4,\"key\":-5,\"loc\":\"-426.6426937500003 -230.94618750000012\",\"boardId\":\"6253c87b1778d05040ceb7a6\",\"tenant\":\"ca07c250-1737-4987-996d-c13d814b4cee\",\"group\":-1},{\"_id\":\"59aff733-038a-4896-8607-6e4dcfe3730f\",\"_class\":\"java.util.LinkedHashMap\",\"category\":\"NOTE\",\"linkable\":true,\"angle\":0,\"size\":\"200 200\",\"lock\":false,\"border\":\"black\",\"fill\":\"#FCFAA2\",\"text\":\"\",\"textPosition\":0,\"textSize\":\"Auto\",\"autoFont\":92,\"textColor\":\"#000\",\"showText\":false,\"isEditable\":true,\"lockBy\":\"\",\"link\":\"\",\"linkTo\":\"\",\"bold\":false,\"italic\":false,\"underline\":false,\"scale\":0.528745218750001,\"emoji\":4,\"loc\":\"74.03417499999983 -234.5927062500001\",\"boardId\":\"6253c87b1778d05040ceb7a6\",\"group\":-2,\"key\":-6,\"tenant\":\"ca07c250-1737-4987-996d-c13d814b4cee\"},{\"_id\":\"5d8b0a27-ce99-4e30-8c33-450748f04c00\",\"_class\":\"java.util.LinkedHashMap\",\"category\":\"NOTE\",\"linkable\":true,\"angle\":0,\"size\":\"200 200\",\"lock\":false,\"border\":\"black\",\"fill\":\"#FCFAA2\",\"text\":\"\",\"textPosition\":0,\"textSize\":\"Auto\",\"autoFont\":92,\"textColor\":\"#000\",\"showText\":false,\"isEditable\":true,\"lockBy\":\"\",\"link\":\"\",\"linkTo\":\"\",\"bold\":false,\"italic\":false,\"underline\":false,\"scale\":0.528745218750001,\"emoji\":4,\"loc\":\"564.9869937500005 -238.2392250000001\",\"boardId\":\"6253c87b1778d05040ceb7a6\",\"group\":-3,\"key\":-7,\"tenant\":\"ca07c250-1737-4987-996d-c13d814b4cee\"},{\"_id\":\"96ba5316-dd66-4c6b-a342-249b8423bbad\",\"_class\":\"java.util.LinkedHashMap\",\"category\":\"NOTE\",\"linkable\":true,\"angle\":0,\"size\":\"200 200\",\"lock\":false,\"border\":\"black\",\"fill\":\"#FCFAA2\",\"text\":\"\",\"textPosition\":0,\"textSize\":\"Auto\",\"autoFont\":92,\"textColor\":\"#000\",\"showText\":false,\"isEditable\":true,\"lockBy\":\"\",\"link\":\"\",\"linkTo\":\"\",\"bold\":false,\"italic\":false,\"underline\":false,\"scale\":0.528745218750001,\"emoji\":4,\"loc\":\"1059.698037500001 -241.99745000000013\",\"boardId\":\"6253c87b1778d05040ceb7a6\",\"group\":-4,\"key\":-8,\"tenant\":\"ca07c250-1737-4987-996d-c13d814b4cee\"}]";
                List<HashMap<String, Object>> nodeList = gson.fromJson(nodes, type);
                for (int i = 0; i < nodeList.size(); i++) {
                	Map node = nodeList.get(i);
                	// The layout's own boardId is replaced, and its _id and tenant values are
                	// replaced by saveNode, so the values inside the JSON are never stored as they
                	// are.
                	node.put("boardId", savedBoard.getId());
                	node.remove("tenant");
                }
                HashMap<String, Object> params = new HashMap<>();
                params.put("boardId", savedBoard.getId());
                params.put("items", nodeList);
                saveNode(params);
            }
            return customTemplates;
        } catch (Exception e) {
        	LOGGER.error(StringUtils.getTraceString(e));
			// Errors are logged and answered with null.
			return null;
		}
    }

    @Override
    public Map findTemplateById(String id) {
    	try {
    		// Errors are logged and answered with null.
    		return graphRepository.findTemplateById(id);
    	} catch (Exception e) {
    		LOGGER.error(StringUtils.getTraceString(e));
			return null;
		}
    }

    @Override
    public void saveAllNodes(HashMap<String, Object> params) {
        // Unlike saveNode, no ids or tenant are assigned here; items are stored as the repository
        // receives them.
        graphRepository.saveAllNodes(params);
    }

    @Override
    public void saveAllLinks(HashMap<String, Object> params) {
    	graphRepository.saveAllLinks(params);
    }

    @Override
    public CanvasBoard updateBoard(Map board) {
    	try {
    		Boolean setupAssociations = (Boolean) board.get("setupAssociations");
    		// The board id and title are required; a missing one throws and the method returns
    		// null.
    		CanvasBoard canvasBoard = canvasBoardRepository.findOne(board.get("id").toString());
    		canvasBoard.setTitle(board.get("title").toString());
    		if (PropertyValidator.isValid(board.get("description"))) {
    			canvasBoard.setDescription(board.get("description").toString());
    		}
    		if (PropertyValidator.isValid(board.get("backgroundColor"))) {
    			canvasBoard.setBackgroundColor(board.get("backgroundColor").toString());
    		}
    		if (PropertyValidator.isValid(board.get("backgroundPattern"))) {
    			canvasBoard.setBackgroundPattern(board.get("backgroundPattern").toString());
    		}

    		CanvasBoard boardToBeMoved = new CanvasBoard();
    		// Moving needs both selectedFolderId and currentFolderId; the board entry is taken out
    		// of the current folder's list and added to the target's.
    		if (PropertyValidator.isValid(board.get("selectedFolderId"))) {
    			canvasBoard.setFolderId(board.get("selectedFolderId").toString());

    			CanvasFolder targetFolder = canvasFolderRepository.findOne(board.get("selectedFolderId").toString());   

    			CanvasFolder currentFolder = canvasFolderRepository.findOne(board.get("currentFolderId").toString());
    			if (PropertyValidator.isValid(currentFolder.getCanvasBoard())) {
    				for (CanvasBoard board1 : currentFolder.getCanvasBoard()) {
    					if (board1.getId().equals(board.get("id").toString())) {
    						boardToBeMoved = board1;
    					}
    				}
    			}

    			currentFolder.getCanvasBoard().remove(boardToBeMoved);
    			// A target folder with no board list gets an empty one first so that the add below
    			// works.
    			if (!PropertyValidator.isValid(targetFolder.getCanvasBoard())) {
    				List<CanvasBoard> boards = new ArrayList<>();
    				targetFolder.setCanvasBoard(boards);
    			}

    			targetFolder.getCanvasBoard().add(boardToBeMoved);

    			canvasFolderRepository.save(targetFolder);
    			canvasFolderRepository.save(currentFolder);
    		}


    		// Associations are rebuilt only when setupAssociations is absent; when rebuilt, every
    		// association whose key is missing from the request is cleared.
    		if (!PropertyValidator.isValid(setupAssociations)) {
    			setupBoardAssociations(canvasBoard, board);
    		}

    		if (PropertyValidator.isValid(canvasBoard.getCreatedOn())) {
    			canvasBoard.setCreatedOn(canvasBoard.getCreatedOn());
    		}

    		if (PropertyValidator.isValid(canvasBoard.getCreatedBy())) {
    			canvasBoard.setCreatedBy(canvasBoard.getCreatedBy());
    		}

    		// One save writes the title, style, folder and association changes together.
    		canvasBoardRepository.save(canvasBoard);

    		return canvasBoard;
    	} catch (Exception e) {
    		LOGGER.error(StringUtils.getTraceString(e));
			// Errors are logged and answered with null.
			return null;
		}
    }

	private void setupBoardAssociations(CanvasBoard canvasBoard, Map board) throws Exception {
		// Each association key accepts one id string or a list of ids; any other type, or no key,
		// clears that association.
		Object sessionIdObj = board.get("sessionId");
		List<String> sessionIds = new ArrayList<>();
		if (sessionIdObj instanceof List) {
			sessionIds = (List<String>) sessionIdObj;
		} else if (sessionIdObj instanceof String) {
			sessionIds.add((String) sessionIdObj);
		}

		if (!sessionIds.isEmpty()) {
			// Ids that match no session are dropped silently by the In query. Example: sessionId
			// "s1" gives one session; sessionId absent gives an empty list.
			List<Session> fetchedSessions = this.sessionRepository.findByIdIn(sessionIds);
			canvasBoard.setSession(fetchedSessions);
		} else {
			canvasBoard.setSession(Collections.emptyList());
		}

		Object solutionIdObj = board.get("solutionId");
		List<String> solutionIds = new ArrayList<>();
		if (solutionIdObj instanceof List) {
			solutionIds = (List<String>) solutionIdObj;
		} else if (solutionIdObj instanceof String) {
			solutionIds.add((String) solutionIdObj);
		}

		if (!solutionIds.isEmpty()) {
			// Solution boards are resolved in the same way as sessions.
			List<SolutionBoard> fetchedSolutionBoards = this.solutionBoardRepository.findByIdIn(solutionIds);
			canvasBoard.setSolutionBoard(fetchedSolutionBoards);
		} else {
			canvasBoard.setSolutionBoard(Collections.emptyList());
		}

		Object workSpaceIdObj = board.get("workSpaceId");
		List<String> workSpaceIds = new ArrayList<>();
		if (workSpaceIdObj instanceof List) {
			workSpaceIds = (List<String>) workSpaceIdObj;
		} else if (workSpaceIdObj instanceof String) {
			workSpaceIds.add((String) workSpaceIdObj);
		}

		if (!workSpaceIds.isEmpty()) {
			String tenant = null;
			// Workspaces are loaded only within the current tenant, so ids of other tenants are
			// dropped; with no tenant in context no workspace is kept.
			if (UserContextUtil.getUserContext() != null && UserContextUtil.getUserContext().getCurrentCompany() != null) {
				tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
			}
			if(PropertyValidator.isValid(tenant)) {
				List<WorkSpace> fetchedWorkSpaces = this.workSpaceRepository.findByIdInAndTenant(workSpaceIds, tenant);
			canvasBoard.setWorkSpaces(fetchedWorkSpaces);
		} else {
				canvasBoard.setWorkSpaces(Collections.emptyList());
			}
		} else {
			canvasBoard.setWorkSpaces(Collections.emptyList());
		}

		// PI inspect links are stored as raw ids; a single string becomes a one-element list.
		if (PropertyValidator.isValid(board.get("piInspectAndAdapt"))) {
			Object piInspectAndAdaptObj = board.get("piInspectAndAdapt");
			List<String> piInspectAndAdaptList = new ArrayList<>();
			if (piInspectAndAdaptObj instanceof List) {
				piInspectAndAdaptList = (List<String>) piInspectAndAdaptObj;
			} else if (piInspectAndAdaptObj instanceof String) {
				piInspectAndAdaptList.add((String) piInspectAndAdaptObj);
			}
			canvasBoard.setPiInspectAndAdapt(piInspectAndAdaptList);
		} else {
			canvasBoard.setPiInspectAndAdapt(Collections.emptyList());
		}

		if(PropertyValidator.isValid(board.get("piTeamArea"))) {
			Object piTeamAreaObj = board.get("piTeamArea");
			// A valid value that is not a map leaves the board's previous piTeamArea in place; an
			// absent value resets it to an empty map.
			if (piTeamAreaObj instanceof Map) {
				Map<String, List<String>> piTeamAreaMap = (Map<String, List<String>>) piTeamAreaObj;
				canvasBoard.setPiTeamArea(piTeamAreaMap);
			}
		}else{
			canvasBoard.setPiTeamArea(new HashMap<>());
		}


		Map<String,String> context = (Map<String,String>) board.get("context");
		// The "type" key holds either a keyword or a CollaborationType id; defaultOrigin decides
		// which resolver handles it.
		Object collaborationType = board.get("type");
		Object defaultOrigin = board.get("defaultOrigin");
		if (PropertyValidator.isValid(collaborationType)) {
			String typeId = collaborationType.toString();
			setupCollaborationType(defaultOrigin, context, typeId, canvasBoard, collaborationType);
		}
	}

	private void setupCollaborationType(Object defaultOrigin, Map<String, String> context, String typeId, CanvasBoard canvasBoard, Object collaborationType) throws Exception {
		// Resolvers are tried in a fixed order and the first that returns true decides the type.
		// Example: typeId "inspect" with defaultOrigin "solution" is claimed by the session
		// resolver, which checks for "inspect" whatever the origin.
		boolean typeSet = false;
		if(!typeSet)typeSet = setUpSessionAssociationType(defaultOrigin, context, typeId, canvasBoard,collaborationType);
		if(!typeSet)typeSet = setUpSolutionAssociationType(defaultOrigin, context, typeId, canvasBoard,collaborationType);
		if(!typeSet)typeSet = this.setUpWorkspaceAssociationType(defaultOrigin, context, typeId, canvasBoard,collaborationType);
		// The fallback treats the value as the id of an existing custom collaboration type.
		if(!typeSet)setUpCustomAssociationType(canvasBoard, collaborationType);

	}

	private boolean setUpSessionAssociationType(Object defaultOrigin, Map<String, String> context, String typeId, CanvasBoard canvasBoard, Object collaborationType) throws Exception {
		// Team boards get no collaboration type; they are recognised by piTeamArea instead.
		if (PropertyValidator.isValid(defaultOrigin) && "sessionTeam".equals(defaultOrigin.toString())) {
			canvasBoard.setCollaborationType(null);
			return true;
		} else if (PropertyValidator.isValid(defaultOrigin) && "session".equals(defaultOrigin.toString())) {
			// Session types are looked up by title ignoring case plus origin, and created on first
			// use, so "Retro" and "retro" resolve to the same type.
			String titleRegex = DBUtils.toCaseInsensitiveRegex(collaborationType.toString());
			Query query = new Query();
			query.addCriteria(Criteria.where("title").regex(titleRegex,"i").and("defaultOrigin").is(defaultOrigin.toString()));
			CollaborationType collabType = mongoTemplate.findOne(query, CollaborationType.class);
			if (!PropertyValidator.isValid(collabType)) {
				collabType = new CollaborationType();
				collabType.setTitle(collaborationType.toString());
				collabType.setDefaultOrigin(defaultOrigin.toString());
				collabType = collaborationTypeRepository.save(collabType);
			}
			canvasBoard.setCollaborationType(collabType);
			return true;
		} else if ("inspect".equals(typeId)) {
			Query query = new Query();
			query.addCriteria(Criteria.where("title").is("Inspect and Adapt").and("defaultOrigin").is("sessionInspect"));
			CollaborationType collabType = mongoTemplate.findOne(query, CollaborationType.class);
			if (!PropertyValidator.isValid(collabType)) {
				collabType = new CollaborationType();
				collabType.setTitle("Inspect and Adapt");
				collabType.setDefaultOrigin("sessionInspect");
				collabType= collaborationTypeRepository.save(collabType);
			}
			canvasBoard.setCollaborationType(collabType);
			return true;
		}
		// false passes the decision to the next resolver.
		return false;
	}

	private boolean setUpSolutionAssociationType(Object defaultOrigin, Map<String, String>  context, String typeId, CanvasBoard canvasBoard, Object collaborationType) {
		if(PropertyValidator.isValid(defaultOrigin) && "solution".equals(defaultOrigin.toString())){
			// Solution types use the same find-or-create by title and origin as session types.
			String titleRegex = DBUtils.toCaseInsensitiveRegex(collaborationType.toString());
			Query query = new Query();
			query.addCriteria(Criteria.where("title").regex(titleRegex,"i").and("defaultOrigin").is(defaultOrigin.toString()));
			CollaborationType collabType = mongoTemplate.findOne(query, CollaborationType.class);
			if(!PropertyValidator.isValid(collabType)){
				collabType = new CollaborationType();
				collabType.setTitle(collaborationType.toString());
				collabType.setDefaultOrigin(defaultOrigin.toString());
				collabType = collaborationTypeRepository.save(collabType);
			}
			canvasBoard.setCollaborationType(collabType);
			return true;
		}else if(PropertyValidator.isValid(defaultOrigin) && "solutionPiBoard".equals(defaultOrigin.toString())){
			// For PI boards in a solution, typeId is a session id and the solution id comes from
			// context; the lookup keys on the session alone.
			String solutionId = context.get("solution");
			String sessionId = typeId;
			Session session = sessionRepository.findById(sessionId);
			Query query = new Query();
			query.addCriteria(Criteria.where("defaultOrigin").is(defaultOrigin.toString()).and("sessions").in(sessionId));
			CollaborationType collabType = mongoTemplate.findOne(query, CollaborationType.class);
			if(!PropertyValidator.isValid(collabType)){
				collabType = new CollaborationType();
				// A new type is titled after the session and linked to that session and the
				// context's solution.
				collabType.setTitle(session.getTitle());
				collabType.setDefaultOrigin(defaultOrigin.toString());
				collabType.setSessions(Arrays.asList(session));
				List<SolutionBoard> solutionBoards = solutionBoardRepository.findByIdIn(Arrays.asList(solutionId));
				collabType.setSolutionBoards(solutionBoards);
				collabType = collaborationTypeRepository.save(collabType);
			}
			canvasBoard.setCollaborationType(collabType);
			return true;
		}
		return false;
	}

	private boolean setUpWorkspaceAssociationType(Object defaultOrigin, Map<String, String> context, String typeId, CanvasBoard canvasBoard, Object collaborationType) {
		if (PropertyValidator.isValid(defaultOrigin) && "workspace".equals(defaultOrigin.toString())) {
			String workspaceKey = context.get("workspace");
			CollaborationType collabType = null;
			// Only "general" gets a type here; any other value leaves the board untyped, which the
			// workspace listing matches through its collaborationType-missing alternative.
			if ("general".equals(collaborationType)) {
				String titleRegex = DBUtils.toCaseInsensitiveRegex(collaborationType.toString());
				Query query = new Query();
				query.addCriteria(Criteria.where("title").regex(titleRegex,"i").and("defaultOrigin").is("workspace"));
				collabType = mongoTemplate.findOne(query, CollaborationType.class);
				if (!PropertyValidator.isValid(collabType)) {
					collabType = new CollaborationType();
					collabType.setTitle("general");
					collabType.setDefaultOrigin("workspace");
					collabType= collaborationTypeRepository.save(collabType);
				}
			}
			canvasBoard.setCollaborationType(collabType);
			return true;
		} else if (PropertyValidator.isValid(defaultOrigin) && "workspacePiBoard".equals(defaultOrigin.toString())) {
			String collectionKey = context.get("workspace");
			// For PI boards in a workspace, typeId is a session id and the workspace key comes
			// from context.
			String sessionId = typeId;
			Session session = sessionRepository.findById(sessionId);
			Query query = new Query();
			query.addCriteria(Criteria.where("defaultOrigin").is(defaultOrigin.toString()).and("sessions").in(sessionId));
			CollaborationType collabType = mongoTemplate.findOne(query, CollaborationType.class);
			if (!PropertyValidator.isValid(collabType)) {
				collabType = new CollaborationType();
				// A new type is titled after the session and linked to it and to the workspace
				// found by key.
				collabType.setTitle(session.getTitle());
				collabType.setDefaultOrigin(defaultOrigin.toString());
				collabType.setSessions(Arrays.asList(session));
				WorkSpace workSpace = workSpaceRepository.findByKey(collectionKey);
				collabType.setWorkSpaces(Arrays.asList(workSpace));
				collabType= collaborationTypeRepository.save(collabType);
			}
			canvasBoard.setCollaborationType(collabType);
			return true;
		} else if (PropertyValidator.isValid(defaultOrigin) && "workspaceSolutionBoard".equals(defaultOrigin.toString())) {
			String collectionKey = context.get("workspace");
			// For solution boards in a workspace, typeId is a solution board id.
			String solutionId = typeId;
			SolutionBoard solutionBoard = solutionBoardRepository.findById(solutionId);
			Query query = new Query();
			query.addCriteria(Criteria.where("defaultOrigin").is(defaultOrigin.toString()).and("solutionBoards").in(solutionId));
			CollaborationType collabType = mongoTemplate.findOne(query, CollaborationType.class);
			if (!PropertyValidator.isValid(collabType)) {
				collabType = new CollaborationType();
				collabType.setTitle(solutionBoard.getTitle());
				collabType.setDefaultOrigin(defaultOrigin.toString());
				collabType.setSolutionBoards(Arrays.asList(solutionBoard));
				WorkSpace workSpace = workSpaceRepository.findByKey(collectionKey);
				collabType.setWorkSpaces(Arrays.asList(workSpace));
				collabType = collaborationTypeRepository.save(collabType);
			}
			canvasBoard.setCollaborationType(collabType);
			return true;
		}
		return false;
	}

	private void setUpCustomAssociationType(CanvasBoard canvasBoard, Object collaborationType) {
		Optional<CollaborationType> collaborationTypeOptional =  this.collaborationTypeRepository.findById((String)collaborationType);
		// A type id with no document makes get() throw NoSuchElementException, which leaves
		// setupBoardAssociations and reaches the caller's catch.
		CollaborationType collabType = collaborationTypeOptional.get();
		canvasBoard.setCollaborationType(collabType);
	}

	@Override
	public String addThumbnailPath(String bitmap,String boardId){
		CanvasBoard canvasBoard = canvasBoardRepository.findOne(boardId);
		// The file name follows the fixed pattern thumbnail_<boardId>.png, so repeated uploads for
		// one board use the same path.
		canvasBoard.setThumbnailPath("thumbnail_" + canvasBoard.getId() + ".png");
		Attachment attachmentVO = new Attachment();
		try {
			// Everything up to the first comma is dropped, which removes a data-URL prefix.
			// Example: "data:image/png;base64,AAAA" decodes "AAAA"; without a comma the whole
			// string is decoded.
			byte[] bytes = Base64.getDecoder().decode(new String(bitmap.substring(bitmap.indexOf(",") + 1)).getBytes("UTF-8"));
			attachmentVO.setAttachmentData(bytes);
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported by Java, so this handler does not run in practice.
			e.printStackTrace();
		}
		attachmentVO.setFilepath(canvasBoard.getThumbnailPath());
		S3Utils.uploadFile(attachmentVO);
		// The board is saved after the upload so the stored path refers to a file that was sent.
		canvasBoardRepository.save(canvasBoard);
		return canvasBoard.getId();
	}

	@Override
	public String uploadImageToS3(String data)
	{
		// A random name per image, so uploads never overwrite each other; the path is returned for
		// the client to reference.
		String path="graphNode"+ UUID.randomUUID().toString()+".png";
		Attachment attachmentVO = new Attachment();

		try {
			byte[] bytes = Base64.getDecoder().decode(new String(data.substring(data.indexOf(",") + 1)).getBytes("UTF-8"));
			attachmentVO.setAttachmentData(bytes);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		attachmentVO.setFilepath(path);
		S3Utils.uploadFile(attachmentVO);
		return path;
	}

	@Override
	public CanvasFolder updateFolder(Map folder){
		// Only the title changes; an unknown id or missing title throws.
		CanvasFolder canvasFolder = canvasFolderRepository.findOne(folder.get("id").toString());
		canvasFolder.setTitle(folder.get("title").toString());
		canvasFolderRepository.save(canvasFolder);
		return canvasFolder;
	}

	@Override
	public String updateBoardUrl(String id,String url){
		// Only the url field changes; an unknown id throws.
		CanvasBoard canvasBoard = canvasBoardRepository.findOne(id);
		canvasBoard.setUrl(url);
		canvasBoardRepository.save(canvasBoard);
		return canvasBoard.getId();
	}

	@Override
	public List updateNode(HashMap<String, Object> params){
		List<Map> updatedNode =new ArrayList<>();

		ObjectMapper mapper = new ObjectMapper();
		List<Map> items = (List<Map>) params.get("items");
		items.forEach((node)->{
			// Unlike saveNode, any node with reactions is rewritten, whatever its category, and no
			// ids or tenant are assigned.
			if(PropertyValidator.isValid(node.get("reactions")))
			{
				ArrayList<LinkedHashMap<String, Object>> reactions = (ArrayList<LinkedHashMap<String, Object>>)node.get("reactions") ;
				if(PropertyValidator.isValid(reactions)){
					ArrayList<LinkedHashMap<String, Object>> _reactions = new ArrayList<>();
					reactions.forEach((reaction) -> {
						ArrayList<LinkedHashMap<String, Object>> users =(ArrayList<LinkedHashMap<String, Object>>)reaction.get("users");
						if(PropertyValidator.isValid(users)){
							_reactions.add(reaction);
							// replace each user entry with a DBRef-style reference to the user collection
							users.forEach((user)->{
								String userid = (String)user.get("id");
								user.clear();
								// Each reaction user becomes a {$ref: "user", $id: ObjectId}
								// reference; an id that is not valid hex throws.
								user.put("$ref", "user");
								user.put("$id", new ObjectId(userid));
							});

						}
						reaction.put("users", users);
					});
				}
			}
			updatedNode.add(node);
		});
		params.put("items", items);
		// The repository's result is returned as is.
		return graphRepository.updateNode(params);
	}

	@Override
	public String updateExistingNodes(HashMap<String, Object> params){
		List<Map> updatedNode =new ArrayList<>();

		ObjectMapper mapper = new ObjectMapper();
		List<Map> items = (List<Map>) params.get("items");
		// Same reaction rewriting as updateNode; only the return value differs.
		items.forEach((node)->{
			if(PropertyValidator.isValid(node.get("reactions")))
			{
				ArrayList<LinkedHashMap<String, Object>> reactions = (ArrayList<LinkedHashMap<String, Object>>)node.get("reactions") ;
				if(PropertyValidator.isValid(reactions)){
					ArrayList<LinkedHashMap<String, Object>> _reactions = new ArrayList<>();
					reactions.forEach((reaction) -> {
						ArrayList<LinkedHashMap<String, Object>> users =(ArrayList<LinkedHashMap<String, Object>>)reaction.get("users");
						if(PropertyValidator.isValid(users)){
							_reactions.add(reaction);
							// replace each user entry with a DBRef-style reference to the user collection
							users.forEach((user)->{
								String userid = (String)user.get("id");
								user.clear();
								user.put("$ref", "user");
								user.put("$id", new ObjectId(userid));
							});

						}
						reaction.put("users", users);
					});
				}
			}
			updatedNode.add(node);
		});
		params.put("items", items);
		graphRepository.updateNode(params);
		// A fixed "success" is returned whatever the repository reported.
		return "success";
	}

	@Override
	public List updateLink(HashMap<String, Object> params){
		return graphRepository.updateLink(params);
	}

	@Override
	public String updateExistingLinks(HashMap<String, Object> params){
		// A fixed "success" is returned whatever the repository reported.
		graphRepository.updateLink(params);
		return "success";
	}

	@Override
	public int removeBoard(String id,String parentFolderId){
		// The parent folder must exist; the board entry with the given id is taken out of its
		// list.
		CanvasFolder parentCanvasFolder  = canvasFolderRepository.findOne(parentFolderId);
		CanvasBoard removingBoard = new CanvasBoard();
		if(PropertyValidator.isValid(parentCanvasFolder.getCanvasBoard())) {
			for (CanvasBoard board : parentCanvasFolder.getCanvasBoard()) {
				if (board.getId().equals(id))
						removingBoard = board;
			}
		}
		parentCanvasFolder.getCanvasBoard().remove(removingBoard);
		canvasFolderRepository.save(parentCanvasFolder);
		CanvasBoard boardToBeDeleted = canvasBoardRepository.findOne(id);
		// Removal is soft: rowStatus -1 hides the board from getBaseBoardCriteria and
		// findBoardPreferencesByUserId, and its nodes and links stay stored.
		boardToBeDeleted.setRowStatus(-1);
		canvasBoardRepository.save(boardToBeDeleted);
		// Always 1; failures show up as exceptions, not as a different return value.
		return 1;
	}

	@Override
	public int deleteSessionCollaborationBoard(String id){
		CanvasBoard boardToBeDeleted = canvasBoardRepository.findOne(id);
		// A missing board is ignored and still reported as 1.
		if(PropertyValidator.isValid(boardToBeDeleted)) {
			boardToBeDeleted.setRowStatus(-1);
			canvasBoardRepository.save(boardToBeDeleted);
		}
		return 1;
	}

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
		// The folder is taken out of its parent's child list and then soft-deleted with rowStatus
		// -1; the boards inside it are not touched.
		parentCanvasFolder.getCanvasFolder().remove(removingFolder);
		canvasFolderRepository.save(parentCanvasFolder);
		canvasFolder.setRowStatus(-1);
		canvasFolderRepository.save(canvasFolder);
		
		return 1;
	}

	@Override
	public int removeNode(HashMap<String, Object> params) {
		return graphRepository.removeNode(params);
	}

	@Override
	public int removeLink(HashMap<String, Object> params) {
		return graphRepository.removeLink(params);
	}

	@Override
	public CanvasBoard markBoardFavorite(Map data) {
		
		
		String uid = data.get("uid").toString();
		String boardId = data.get("boardId").toString();
		Boolean starred = (Boolean) data.get("starred");
		CanvasBoardPreferences savedBoardPreference = null;
		
		// Upsert by user and board: a new preference is created the first time, later calls update
		// the existing one.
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
			// favorite is set only on the loaded board object for the response and is not saved;
			// the stored starred state lives in the preference.
			board1.setFavorite(starred);
		}
		return board1;
		
	}

	@Override
	public CanvasBoard lockUnlockBoard(String boardId) {
		CanvasBoard board = canvasBoardRepository.findOne(boardId);
		if(board != null) {
			// Toggles the stored value: locked true becomes false and false becomes true.
			board.setLocked(board.getLocked()? false:true);
		}
		return canvasBoardRepository.save(board);
	}

	@Override
	public CanvasBoard archiveUnarchiveBoard(String boardId) {
		CanvasBoard board = canvasBoardRepository.findOne(boardId);
		if(board != null) {
			// Toggles archived; archived boards are excluded from the listing by
			// getBaseBoardCriteria.
			board.setArchived(board.getArchived()? false:true);
		}
		return canvasBoardRepository.save(board);
	}

	@Override
	public CanvasBoard duplicateBoard(Map board) {
        try {
        	// The board to copy, an optional target folder, a new title and at most one new
        	// context id (sessionId, solutionBoardId or workSpaceId) come from the request.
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
                newCopiedBoard.setTenant(UserContextUtil.getUserContext().getCurrentCompany().getTenant());
                
                if(PropertyValidator.isValid(folderId)) {
                	newCopiedBoard.setFolderId(folderId);
                }
                
                Query query = new Query();
                
                // Only the first context id present is used, in the order session, solution board,
                // workspace.
                if(PropertyValidator.isValid(sessionId)) {
                	Session session = sessionRepository.findOne(sessionId);
                	if(PropertyValidator.isValid(session)) {
                		// The copy keeps the original's sessions and adds the new one unless it is
                		// already there. Example: original [s1] with sessionId s2 gives [s1, s2].
                		List<Session> sessions = new ArrayList<>(existingCanvasBoard.getSession());
                		boolean alreadyExists = sessions.stream().anyMatch(s -> s.getId().equals(session.getId()));
                		 if (!alreadyExists) {
                		        sessions.add(session);
                		    }
                        newCopiedBoard.setSession(sessions);
                		newCopiedBoard.setWorkSpaces(existingCanvasBoard.getWorkSpaces());
                		newCopiedBoard.setSolutionBoard(existingCanvasBoard.getSolutionBoard());
                	}
                   // A copy made into a session context gets the session "general" type instead of
                   // the original's type.
                   query.addCriteria(Criteria.where("title").is("general").and("defaultOrigin").is("session"));
                } else if(PropertyValidator.isValid(solutionBoardId)) {
                	// Same rule for solution boards: add the new one once, keep the other
                	// associations.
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
                	// Same rule for workspaces.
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
                
               
                
                // With no context id the query is empty and the original's collaboration type is
                // kept; otherwise the matching "general" type is used.
                CollaborationType collaborationType = query.getQueryObject().keySet().isEmpty() ? existingCanvasBoard.getCollaborationType() : mongoTemplate.findOne(query, CollaborationType.class);
                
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
            
              // The copy is saved before its items so they can point at its id.
              canvasBoardRepository.save(newCopiedBoard);
             
              // Items are read without a tenant filter; saveNode and saveLink then give each copy
              // a fresh id and the caller's tenant.
              List<Map> nodes = graphRepository.findNodesByBoradId(existingCanvasBoard.getId(),null);
              List<Map> links = graphRepository.findLinksByBoardId(existingCanvasBoard.getId(), null);
              
              if(PropertyValidator.isValid(nodes)) {
            	  for(int i=0 ; i<nodes.size() ; i++) {
            			Map node = nodes.get(i);
            			node.put("boardId",newCopiedBoard.getId());	
            		}  
            	   HashMap<String, Object>params = new HashMap<>();
           		   params.put("boardId",newCopiedBoard.getId());
           		   params.put("items",nodes);
           		   saveNode(params);
              }
               
              if(PropertyValidator.isValid(links)) {
            	  for(int i=0 ; i<links.size() ; i++) {
            			Map link = links.get(i);
            			link.put("boardId",newCopiedBoard.getId());	
            		}  
      		       HashMap<String, Object>params = new HashMap<>();
        		   params.put("boardId",newCopiedBoard.getId());
        		   params.put("items",links);
        		   saveLink(params);
              }
            
              // The copy is appended to the target folder's list only when a folder was given.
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
            // Errors are logged and answered with null.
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
				 newCopiedTemplate.setTenant(UserContextUtil.getUserContext().getCurrentCompany().getTenant());
				 // The copy is always a non-system template in the shared "template" folder.
				 newCopiedTemplate.setType("template");
				 newCopiedTemplate.setIsSystem(false);
				 newCopiedTemplate.setFolderId("template");
				 // Styling and state flags are copied; associations, collaboration type,
				 // description and thumbnail are not.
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
			 	
			 	// The source's items are copied with fresh ids through saveNode and saveLink.
			 	List<Map> nodes = graphRepository.findNodesByBoradId(existingTemplate.getId(),null);
	              List<Map> links = graphRepository.findLinksByBoardId(existingTemplate.getId(), null);
	              
	              if(PropertyValidator.isValid(nodes)) {
	            	  for(int i=0 ; i<nodes.size() ; i++) {
	            			Map node = nodes.get(i);
	            			
	            			node.put("boardId",newCopiedTemplate.getId());
	            			
	            		}  
	            	   HashMap<String, Object>params = new HashMap<>();
	           		   params.put("boardId",newCopiedTemplate.getId());
	           		   params.put("items",nodes);
	           		   saveNode(params);
	              }
	               
	              if(PropertyValidator.isValid(links)) {
	            	  for(int i=0 ; i<links.size() ; i++) {
	            			Map link = links.get(i);
	            			link.put("boardId",newCopiedTemplate.getId());	
	            		}  
	      		       HashMap<String, Object>params = new HashMap<>();
	        		   params.put("boardId",newCopiedTemplate.getId());
	        		   params.put("items",links);
	        		   saveLink(params);
	              }
			 	
			 	return newCopiedTemplate;
		 } catch(Exception e) {
			 LOGGER.error(StringUtils.getTraceString(e));
	         // Errors are logged and answered with null.
	         return null;
		 }
	}

	@Override
	public User getLoggedInUser() {
		// Null when there is no user context.
		if(PropertyValidator.isValid(UserContextUtil.getUserContext())){
			return UserContextUtil.getUserContext().getLoggedInUser();
		}
		return null;
	}

	@Override
	public List<WorkSpaceAccessRole> getLoggedInUserAccessRoles() {
		if(PropertyValidator.isValid(UserContextUtil.getUserContext())){
			User user = UserContextUtil.getUserContext().getLoggedInUser();
			// Roles are looked up by the logged-in user; with no context the result is null.
			return workSpaceAccessRoleRepository.findByUser(user);
		}
		return null;
	}

	@Override
	public int removeTemplate(String id) {
		 // Deletion is hard: the template's nodes and links are removed first, then its board
		 // document.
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
         // The board document is removed outright, unlike boards, which are only marked rowStatus
         // -1.
         canvasBoardRepository.delete(id);
		return 1;
	}

	 @Override
	    public CanvasNote saveNote(Map data) {
	        // The "id" key is the board id; each board has at most one note, found by boardId.
	        String boardId = data.get("id").toString();
	        CanvasNote savedNote = null;
	        CanvasNote note = canvasNoteRepository.findByBoardId(boardId);
	        // Updates the existing note or creates one, so the call works for boards created
	        // before notes existed.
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
			// May return null for a board with no note.
			return canvasNoteRepository.findByBoardId(boardId);
		}

	 @Override
		public List<PublicLinks> generateShareBoardToken(String boardId, int code, String value, String params)
		{
			CanvasBoard board = canvasBoardRepository.findOne(boardId);
			// A token is made on every call even when no link is created.
			String token = UUID.randomUUID().toString();
			if(PropertyValidator.isValid(board))
			{
				// The first call for a board always creates a link for the given code, whatever
				// value says.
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
					// Any value other than "true" (case ignored) removes the first link with this
					// access level and its cache entry. Example: value "false" with code for view
					// removes the view link.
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
						// value "true" adds a new link for this level even if one with the same
						// level already exists.
						PublicLinks publicLink = new PublicLinks(token,EnumShareBoard.getEnumByCode(code).getCode());
						board.getPublicLinks().add(publicLink);
						createServerCache(token, params);
					}
				}
				canvasBoardRepository.save(board);
				// The board's full link list is returned after saving; null when the board does
				// not exist.
				return board.getPublicLinks();
			}
			return null;
		
		}

	void createServerCache(String token, String params)
	{
		ServerCache serverCache = new ServerCache();
		serverCache.setKey(token);
		// The cache maps the token to the caller's params string, stamped with the time it was
		// created.
		serverCache.setValue(params);
		serverCache.setTime(new Date());
		serverCacheRepository.save(serverCache);
	}

    @Override
    public Map<String, Integer> getBoardCountByContext(String id, Map payload) {
        // Keys are team, session, solution board or type ids plus the fixed "general" and
        // "inspect"; values are board counts, one query per key.
        Map<String, Integer> boardCounts = new HashMap<>();
        String context = (String) payload.get("context");

        try {
            // Determine if context is session or sessionBoard
            boolean isSessionBoard = "sessionBoard".equals(context);
            boolean isSession = "session".equals(context);

            if (isSession || isSessionBoard) {
                // A session board id is first turned into its session id; an unmatched one keeps
                // the original id.
                if (isSessionBoard) {
                    Session session = sessionRepository.findByActiveSessionBoard(id);
                    if(PropertyValidator.isValid(session)){
                        id = session.getId();
                    }
                }
                // Session context - get team count, general count, inspect count and custom
                // types count
                List<Team> teams = getTeamsForSession(id);

                // Count for each team
                if (teams != null && !teams.isEmpty()) {
                    for (Team team : teams) {
                        // One count query per team, using the same criteria as the team listing.
                        int count = countCollaborationBoardsForTeam(id, team.getId());
                        boardCounts.put(team.getId(), count);
                    }
                }

                // Count for general type
                int generalCount = countCollaborationBoardsForGeneral(id);
                // "general" and "inspect" are always present for session contexts, 0 when nothing
                // matches or the count fails.
                boardCounts.put("general", generalCount);

                // Count for inspect type
                int inspectCount = countCollaborationBoardsForInspect(id);
                boardCounts.put("inspect", inspectCount);

                // Count for custom types from sessions list
                Map<String, Integer> customTypeCounts = countCollaborationBoardsForCustomTypes(id);

                // Add custom type counts to response
                boardCounts.putAll(customTypeCounts);

            } else if ("solution".equals(context)) {
                // Solution context - get session counts related to this solution and include general count
                // Get sessions related to this solution id
                List<Session> sessions = getSessionsForSolutionBoard(id);

                // Count for each session
                if (sessions != null && !sessions.isEmpty()) {
                    for (Session session : sessions) {
                        // One count per session linked to the solution.
                        int count = countCollaborationBoardsForSession(session.getId(), id);
                        boardCounts.put(session.getId(), count);
                    }
                }

                // Count for general type in solution context
                int generalCount = countCollaborationBoardsForGeneralInSolution(id);
                boardCounts.put("general", generalCount);

                // Count for custom types from solutionBoards list
                Map<String, Integer> customTypeCounts = countCollaborationBoardsForCustomTypesInSolution(id);

                // Add custom type counts to response
                boardCounts.putAll(customTypeCounts);

            } else if ("workspace".equals(context)) {
                // Workspace context - get session counts related to the workspace and solution counts related to the workspace and include general count

                Query query = new Query();
                // For workspaces the id is the key; the workspace document is loaded to get its
                // document id.
                query.addCriteria(Criteria.where("key").is(id));
                WorkSpace workSpace = mongoTemplate.findOne(query, WorkSpace.class);

                // Get sessions and solution boards related to the workspace
                Map<String, Object> response = releaseTrainServiceImpl.getReleaseSolutionBoardsAndPiBoards(workSpace.getId());

                // Both lists come from the release train service; either may be null, which the
                // checks below allow.
                List<Session> programBoards = (List<Session>) response.get("sessions");
                List<SolutionBoard> solutionBoards = (List<SolutionBoard>) response.get("solutionBoards");

                // Count for each PI session
                if (programBoards != null && !programBoards.isEmpty()) {
                    for (Session session : programBoards) {
                        // One count per PI session within this workspace.
                        int count = countCollaborationBoardsForWorkspacePiBoard(session.getId(),workSpace);
                        boardCounts.put(session.getId(), count);
                    }
                }

                // Count for each solution board
                if (solutionBoards != null && !solutionBoards.isEmpty()) {
                    for (SolutionBoard solutionBoard : solutionBoards) {
                        // One count per solution board within this workspace.
                        int count = countCollaborationBoardsForWorkspaceSolutionBoard(solutionBoard.getId(),workSpace);
                        boardCounts.put(solutionBoard.getId(), count);
                    }
                }

                // Count for general type in workspace context
                int generalCount = countCollaborationBoardsForGeneralInWorkspace(workSpace);
                boardCounts.put("general", generalCount);

                // Count for custom types from workSpaces list
                Map<String, Integer> customTypeCounts = countCollaborationBoardsForCustomTypesInWorkspace(workSpace);

                // Add custom type counts to response
                boardCounts.putAll(customTypeCounts);
            }
        } catch (Exception e) {
            // Errors are logged and the map built so far is returned.
            LOGGER.error("Error getting board counts for context: {} and id: {}", context, id, e);
        }

        return boardCounts;
    }

    /**
     * Get all teams for a given session
     */
    private List<Team> getTeamsForSession(String sessionId) {
        try {
            // Query SessionBoard where session.$id equals sessionId ObjectId
            Query sessionBoardQuery = new Query(Criteria.where("session.$id").is(new ObjectId(sessionId)));
            SessionBoard sessionBoard = mongoTemplate.findOne(sessionBoardQuery, SessionBoard.class);

            if (sessionBoard != null && sessionBoard.getTeams() != null) {
                return sessionBoard.getTeams();
            }
        } catch (Exception e) {
            LOGGER.error("Error fetching teams for session: {}", sessionId, e);
        }
        return new ArrayList<>();
    }

    /**
     * Count collaboration boards for a specific team in a session
     */
    private int countCollaborationBoardsForTeam(String sessionId, String teamId) {
        try {
            List<Criteria> criteriaList = getBaseBoardCriteria();
            // Passing origin "sessionTeam" with the team id as collabType makes the team branch of
            // the session criteria build this count.
            addDefaultSessionBoardCriteria(sessionId, teamId, "session", criteriaList, "sessionTeam", sessionId);
            // Build complete criteria
            Criteria combined = new Criteria().andOperator(criteriaList.toArray(new Criteria[0]));
            Query query = new Query(combined);
            // The long count is narrowed to int.
            int count = (int) mongoTemplate.count(query, CanvasBoard.class);

            return count;
        } catch (Exception e) {
            LOGGER.error("Error counting collaboration boards for team: {} in session: {}", teamId, sessionId, e);
            return 0;
        }
    }

    /**
     * Get sessions for a solution board context
     */
    private List<Session> getSessionsForSolutionBoard(String solutionId) {
        try {
            SolutionBoard solutionBoard = solutionBoardRepository.findById(solutionId);
            // A solution with no PI sessions gives an empty list without a query.
            if (solutionBoard != null && solutionBoard.getPiSessions() != null && !solutionBoard.getPiSessions().isEmpty()) {
                // Convert session IDs to ObjectIds
                List<ObjectId> sessionObjectIds = solutionBoard.getPiSessions().stream()
                        .map(sessionId -> new ObjectId(sessionId)).collect(Collectors.toList());
                // Find all sessions
                Query sessionQuery = new Query(Criteria.where("_id").in(sessionObjectIds));
                // An id that is not valid hex makes the ObjectId conversion throw, and the catch
                // answers with an empty list.
                return mongoTemplate.find(sessionQuery, Session.class);
            }
        } catch (Exception e) {
            LOGGER.error("Error fetching sessions for solution board: {}", solutionId, e);
        }
        return new ArrayList<>();
    }

    /**
     * Count collaboration boards for a solution in a session
     */
    private int countCollaborationBoardsForSession(String sessionId, String solutionId) {
        try {
            List<Criteria> criteriaList = getBaseBoardCriteria();

            // First, get all CollaborationType documents with defaultOrigin "solutionPiBoard" for this solution and session
            Query solutionPiBoardTypeQuery = new Query(new Criteria().andOperator(Criteria.where("defaultOrigin").is("solutionPiBoard"),
                    Criteria.where("sessions").is(sessionId), Criteria.where("solutionBoards").is(solutionId)));
            List<CollaborationType> solutionPiBoardTypes = mongoTemplate.find(solutionPiBoardTypeQuery, CollaborationType.class);

            // Extract the IDs of these collaboration types
            List<String> solutionPiBoardTypeIds = solutionPiBoardTypes.stream()
                    .map(CollaborationType::getId)
                    .collect(Collectors.toList());

            // Build a custom OR condition for session filtering with exception for solutionPiBoard types
            List<Criteria> sessionCriteria = new ArrayList<>();

            // Add standard session criteria
            sessionCriteria.add(Criteria.where("sessions.$id").is(new ObjectId(sessionId)));

            // Add exception for solutionPiBoard collaboration types
            if (!solutionPiBoardTypeIds.isEmpty()) {
                // Boards of those PI board types are counted even when they do not reference the
                // session themselves.
                sessionCriteria.add(Criteria.where("collaborationType").in(solutionPiBoardTypeIds));
            }

            // Add the combined OR criteria
            criteriaList.add(new Criteria().orOperator(sessionCriteria.toArray(new Criteria[0])));

            // Build complete criteria
            Criteria combined = new Criteria().andOperator(criteriaList.toArray(new Criteria[0]));
            Query query = new Query(combined);
            int count = (int) mongoTemplate.count(query, CanvasBoard.class);

            return count;
        } catch (Exception e) {
            LOGGER.error("Error counting collaboration boards for session: {} and solution: {}", sessionId, solutionId, e);
            return 0;
        }
    }

    /**
     * Count collaboration boards for a PI board in a workspace
     */
    private int countCollaborationBoardsForWorkspacePiBoard(String sessionId, WorkSpace workSpace) {
        try {
            List<Criteria> criteriaList = getBaseBoardCriteria();

            // Get all CollaborationType documents with defaultOrigin "workspacePiBoard" for this workspace and session
            Query workspacePiBoardTypeQuery = new Query(new Criteria().andOperator(Criteria.where("defaultOrigin").is("workspacePiBoard"),
                    Criteria.where("sessions").in(sessionId), Criteria.where("workSpaces").in(workSpace.getId())));
            List<CollaborationType> workspacePiBoardTypes = mongoTemplate.find(workspacePiBoardTypeQuery, CollaborationType.class);

            // Extract the IDs of these collaboration types
            List<String> workspacePiBoardTypeIds = workspacePiBoardTypes.stream()
                    .map(CollaborationType::getId)
                    .collect(Collectors.toList());

            // Build a custom OR condition for session and workspace filtering with exception for workspacePiBoard types
            List<Criteria> sessionCriteria = new ArrayList<>();

            // Add standard session criteria - match both session ID and workspace ID
            sessionCriteria.add(new Criteria().andOperator(Criteria.where("sessions.$id").is(new ObjectId(sessionId)),
                    Criteria.where("workSpaces.$id").is(new ObjectId(workSpace.getId()))));
            // Add exception for workspacePiBoard collaboration types
            if (!workspacePiBoardTypeIds.isEmpty()) {
                // Boards of those workspace PI board types are counted even when they lack the
                // session-and-workspace pair.
                sessionCriteria.add(Criteria.where("collaborationType").in(workspacePiBoardTypeIds));
            }

            // Add the combined OR criteria
            criteriaList.add(new Criteria().orOperator(sessionCriteria.toArray(new Criteria[0])));

            // Build complete criteria
            Criteria combined = new Criteria().andOperator(criteriaList.toArray(new Criteria[0]));
            Query query = new Query(combined);
            int count = (int) mongoTemplate.count(query, CanvasBoard.class);

            return count;
        } catch (Exception e) {
            LOGGER.error("Error counting collaboration boards for workspace PI board: {} in workspace: {}", sessionId, workSpace.getId(), e);
            return 0;
        }
    }

    /**
     * Count collaboration boards for a solution board in a workspace
     */
    private int countCollaborationBoardsForWorkspaceSolutionBoard(String solutionBoardId, WorkSpace workSpace) {
        try {
            List<Criteria> criteriaList = getBaseBoardCriteria();

            // The workspaceSolutionBoard branch uses only collabType (here the solution board id)
            // and the workspace; the first and third arguments do not reach that branch.
            addDefaultCollectionsCriteria(workSpace.getId(), solutionBoardId, "workspace", criteriaList, workSpace, workSpace.getId(), "workspaceSolutionBoard");

            // Build complete criteria
            Criteria combined = new Criteria().andOperator(criteriaList.toArray(new Criteria[0]));
            Query query = new Query(combined);
            int count = (int) mongoTemplate.count(query, CanvasBoard.class);

            return count;
        } catch (Exception e) {
            LOGGER.error("Error counting collaboration boards for workspace solution board: {} in workspace: {}", solutionBoardId, workSpace.getId(), e);
            return 0;
        }
    }

    /**
     * Count collaboration boards for general type in a session
     */
    private int countCollaborationBoardsForGeneral(String sessionId) {
        try {
            List<Criteria> criteriaList = getBaseBoardCriteria();
            // collabType "general" with origin "session" selects the general branch, so the count
            // matches the general listing.
            addDefaultSessionBoardCriteria(sessionId, "general", "session", criteriaList, "session", sessionId);

            // Build complete criteria
            Criteria combined = new Criteria().andOperator(criteriaList.toArray(new Criteria[0]));
            Query query = new Query(combined);
            int count = (int) mongoTemplate.count(query, CanvasBoard.class);

            return count;
        } catch (Exception e) {
            LOGGER.error("Error counting collaboration boards for general type in session: {}", sessionId, e);
            return 0;
        }
    }

    /**
     * Count collaboration boards for inspect type in a session
     */
    private int countCollaborationBoardsForInspect(String sessionId) {
        try {
            List<Criteria> criteriaList = getBaseBoardCriteria();
            // Origin "sessionInspect" is neither "sessionTeam" nor does collabType equal
            // "general", so the inspect branch builds this count.
            addDefaultSessionBoardCriteria(sessionId, "inspect", "session", criteriaList, "sessionInspect", sessionId);

            // Build complete criteria
            Criteria combined = new Criteria().andOperator(criteriaList.toArray(new Criteria[0]));
            Query query = new Query(combined);
            int count = (int) mongoTemplate.count(query, CanvasBoard.class);

            return count;
        } catch (Exception e) {
            LOGGER.error("Error counting collaboration boards for inspect type in session: {}", sessionId, e);
            return 0;
        }
    }

    /**
     * Get custom types from collaborationType collection and count boards for each
     * (only those without defaultOrigin and with rowStatus 0)
     */
    private Map<String, Integer> countCollaborationBoardsForCustomTypes(String sessionId) {
        Map<String, Integer> customTypeCounts = new HashMap<>();
        try {
            // Query collaboration types where sessions array contains the sessionId
            // and does not have defaultOrigin field and rowStatus is 0
            Query customTypeQuery = new Query(new Criteria().andOperator(
                    Criteria.where("sessions").in(sessionId),
                    Criteria.where("defaultOrigin").is(null),
                    Criteria.where("rowStatus").is(0)
            ));

            // is(null) matches types with no defaultOrigin or a null one, which is how custom
            // types are told apart from built-in ones.
            List<CollaborationType> customTypes = mongoTemplate.find(customTypeQuery, CollaborationType.class);
            // Count boards for each custom type
            for (CollaborationType customType : customTypes) {
                try {
                    List<Criteria> criteriaList = getBaseBoardCriteria();
                    criteriaList.add(Criteria.where("collaborationType.$id").is(new ObjectId(customType.getId())));
                    criteriaList.add(Criteria.where("sessions").in(sessionId));
                    // Build criteria
                    Criteria combined = new Criteria().andOperator(criteriaList.toArray(new Criteria[0]));
                    Query query = new Query(combined);

                    int count = (int) mongoTemplate.count(query, CanvasBoard.class);
                    customTypeCounts.put(customType.getId(), count);
                } catch (Exception e) {
                    LOGGER.error("Error counting collaboration boards for custom type: {} in session: {}",
                            customType.getId(), sessionId, e);
                    // A failing count for one type is recorded as 0 so the other types are still
                    // reported.
                    customTypeCounts.put(customType.getId(), 0);
                }
            }

        } catch (Exception e) {
            LOGGER.error("Error fetching custom types for session: {}", sessionId, e);
        }
        return customTypeCounts;
    }

    /**
     * Count collaboration boards for general type in a solution
     */
    private int countCollaborationBoardsForGeneralInSolution(String solutionBoardId) {
        try {
            List<Criteria> criteriaList = getBaseBoardCriteria();
            // collabType "general" with origin "solution" selects the general branch of the
            // solution criteria.
            addDefaultSolutionBoardCriteria(solutionBoardId, "general", "solution", criteriaList, "solution");

            // Build complete criteria
            Criteria combined = new Criteria().andOperator(criteriaList.toArray(new Criteria[0]));
            Query query = new Query(combined);
            int count = (int) mongoTemplate.count(query, CanvasBoard.class);

            return count;
        } catch (Exception e) {
            LOGGER.error("Error counting collaboration boards for general type in solution: {}", solutionBoardId, e);
            return 0;
        }
    }

    /**
     * Get custom types from collaborationType collection and count boards for each
     * (only those without defaultOrigin and with rowStatus 0)
     */
    private Map<String, Integer> countCollaborationBoardsForCustomTypesInSolution(String solutionBoardId) {
        Map<String, Integer> customTypeCounts = new HashMap<>();
        try {
            // Query collaboration types where solutionBoards array contains the solutionBoardId
            // and does not have defaultOrigin field and rowStatus is 0
            Query customTypeQuery = new Query(new Criteria().andOperator(
                    Criteria.where("solutionBoards").in(solutionBoardId),
                    Criteria.where("defaultOrigin").is(null),
                    Criteria.where("rowStatus").is(0)
            ));

            // Custom types attached to this solution board, chosen in the same way as for
            // sessions.
            List<CollaborationType> customTypes = mongoTemplate.find(customTypeQuery, CollaborationType.class);
            // Count boards for each custom type
            for (CollaborationType customType : customTypes) {
                try {
                    List<Criteria> criteriaList = getBaseBoardCriteria();
                    criteriaList.add(Criteria.where("collaborationType.$id").is(new ObjectId(customType.getId())));
                    criteriaList.add(Criteria.where("solutionBoards").in(solutionBoardId));
                    // Build criteria
                    Criteria combined = new Criteria().andOperator(criteriaList.toArray(new Criteria[0]));
                    Query query = new Query(combined);

                    int count = (int) mongoTemplate.count(query, CanvasBoard.class);
                    customTypeCounts.put(customType.getId(), count);
                } catch (Exception e) {
                    LOGGER.error("Error counting collaboration boards for custom type: {} in solution: {}",
                            customType.getId(), solutionBoardId, e);
                    // A failing count for one type is recorded as 0.
                    customTypeCounts.put(customType.getId(), 0);
                }
            }

        } catch (Exception e) {
            LOGGER.error("Error fetching custom types for solution: {}", solutionBoardId, e);
        }
        return customTypeCounts;
    }

    /**
     * Count collaboration boards for general type in a workspace
     */
    private int countCollaborationBoardsForGeneralInWorkspace(WorkSpace workSpace) {
        try {
            List<Criteria> criteriaList = getBaseBoardCriteria();
            // The workspace key is passed as id because the general branch hands it to
            // getTypesRelatedToContext.
            addDefaultCollectionsCriteria(workSpace.getKey(), "general", "workspace", criteriaList, workSpace, workSpace.getId(),"workspace");

            // Build complete criteria
            Criteria combined = new Criteria().andOperator(criteriaList.toArray(new Criteria[0]));
            Query query = new Query(combined);
            int count = (int) mongoTemplate.count(query, CanvasBoard.class);

            return count;
        } catch (Exception e) {
            LOGGER.error("Error counting collaboration boards for general type in workspace: {}", workSpace.getId(), e);
            return 0;
        }
    }

    /**
     * Get custom types from collaborationType collection and count boards for each
     * (only those without defaultOrigin and with rowStatus 0)
     */
    private Map<String, Integer> countCollaborationBoardsForCustomTypesInWorkspace(WorkSpace workSpace) {
        Map<String, Integer> customTypeCounts = new HashMap<>();
        try {
            // Query collaboration types where workSpaces array contains the workspace id
            // and does not have defaultOrigin field and rowStatus is 0
            Query customTypeQuery = new Query(new Criteria().andOperator(
                    Criteria.where("workSpaces").in(workSpace.getId()),
                    Criteria.where("defaultOrigin").is(null),
                    Criteria.where("rowStatus").is(0)
            ));

            // Custom types attached to this workspace by its document id.
            List<CollaborationType> customTypes = mongoTemplate.find(customTypeQuery, CollaborationType.class);
            // Count boards for each custom type
            for (CollaborationType customType : customTypes) {
                try {
                    List<Criteria> criteriaList = getBaseBoardCriteria();
                    criteriaList.add(Criteria.where("collaborationType.$id").is(new ObjectId(customType.getId())));
                    criteriaList.add(Criteria.where("workSpaces").in(workSpace.getId()));
                    // Build criteria
                    Criteria combined = new Criteria().andOperator(criteriaList.toArray(new Criteria[0]));
                    Query query = new Query(combined);

                    int count = (int) mongoTemplate.count(query, CanvasBoard.class);
                    customTypeCounts.put(customType.getId(), count);
                } catch (Exception e) {
                    LOGGER.error("Error counting collaboration boards for custom type: {} in workspace: {}",
                            customType.getId(), workSpace.getId(), e);
                    // A failing count for one type is recorded as 0.
                    customTypeCounts.put(customType.getId(), 0);
                }
            }

        } catch (Exception e) {
            LOGGER.error("Error fetching custom types for workspace: {}", workSpace.getId(), e);
        }
        return customTypeCounts;
    }

    /**
     * Fetch all templates related to the given contextId and context
     * @param contextId The session, solution, or workspace ID
     * @param context "session", "solution", or "workspace"
     * @return Map with success flag, templates and template counts
     */
    @Override
    public Map<String, Object> getAllTemplatesForContext(String contextId, String context) throws Exception {
        Map<String, Object> response = new HashMap<>();
        List<CanvasBoard> allTemplates = new ArrayList<>();
        // Counts come first; any context other than session or solution is counted as a workspace.
        Map<String, Integer> templateCount = new HashMap<>();
        
        // First fetch template count specific to the context
        if ("session".equals(context)) {
            templateCount = getTemplateCountsForSessionContext(contextId);
        } else if ("solution".equals(context)) {
            templateCount = getTemplateCountsForSolutionContext(contextId);
        } else {
            templateCount = getTemplateCountsForWorkspaceContext(contextId);
        }
        // The in-memory system templates always come first in the list.
        allTemplates.addAll(getSystemTemplates());

        // Get templates for each collaboration type
        // First fetch collaboration types for this context
        Map<String, Object> payload = new HashMap<>();
        payload.put("context", context);
        // Types of this context; templates of any of these types are added at the end.
        List<CollaborationType> collaborationTypes = collaborationTypeService.getAllTypes(contextId, payload);

        // Base query for templates
        Query query = new Query();
        query.addCriteria(Criteria.where("type").is("template"));

        // Add context-specific templates
        if ("session".equals(context)) {
            // Each helper adds its own criteria to the shared base query, and only one of them
            // runs per call.
            getTemplatesRelatedToSessionContext(contextId, query, allTemplates);

        } else if ("solution".equals(context)) {
            getTemplatesRelatedToSolutionContext(contextId, query, allTemplates);
        } else if ("workspace".equals(context)) {
            getTemplatesRelatedToWorkspaceContext(contextId, query, allTemplates);
        }


        // Fetch templates for collaboration types
        if (!collaborationTypes.isEmpty()) {
            // Type ids are converted for matching against collaborationType.$id; a non-hex id
            // throws.
            List<ObjectId> collaborationTypeIds = collaborationTypes.stream()
                    .map(collabType -> new ObjectId(collabType.getId()))
                    .collect(Collectors.toList());
            Query collabTypeQuery = new Query();
            collabTypeQuery.addCriteria(Criteria.where("type").is("template"));
            
            // Add collaboration type by checking if collaborationType.$id is in the list of IDs
            collabTypeQuery.addCriteria(Criteria.where("collaborationType.$id").in(collaborationTypeIds));
            List<CanvasBoard> collabTypeTemplates = mongoTemplate.find(collabTypeQuery, CanvasBoard.class);
            allTemplates.addAll(collabTypeTemplates);
        }
        response.put("success", true);
        // A fresh list is put in the response, separate from the one used while collecting.
        response.put("templates", new ArrayList<>(allTemplates));
        response.put("templateCount", templateCount);
        return response;
    }

    /**
     * Helper method to get templates related to session context.
     * 
     * @param contextId     The ID of the session context.
     * @param query         The MongoDB query to be used for template retrieval.
     * @param allTemplates  The list to accumulate all templates.
     * @throws Exception    if an error occurs while retrieving templates.
     */
    private void getTemplatesRelatedToSessionContext(String contextId, Query query, List<CanvasBoard> allTemplates) throws Exception {
        // contextId must be a session id here; an unknown one throws when its id is read.
        Session session = sessionRepository.findById(contextId);
        
        // Fetch the associated session board and its teams
        SessionBoard sessionBoard = sessionBoardRepository.findOneBySessionId(session.getId());
        List<String> teamIds = new ArrayList<>();
        if (sessionBoard != null && sessionBoard.getTeams() != null) {
            teamIds = sessionBoard.getTeams().stream()
                    .map(BaseEntity::getId)
                    .collect(Collectors.toList());
        }
        
        // Add template retrieval via piTeamArea mapping involving teams of the session
        if (!teamIds.isEmpty()) {
            // One condition per team, joined with $or. Example: teams t1 and t2 give
            // piTeamArea.<sessionId> contains t1 or contains t2.
            List<Criteria> teamConditions = teamIds.stream()
                    .map(teamId -> Criteria.where("piTeamArea." + contextId).is(teamId))
                    .collect(Collectors.toList());
            
            Criteria teamCriteria = new Criteria().orOperator(teamConditions.toArray(new Criteria[0]));
            // The caller's query is extended in place before running.
            query.addCriteria(teamCriteria);
            List<CanvasBoard> directTemplates = mongoTemplate.find(query, CanvasBoard.class);
            allTemplates.addAll(directTemplates);
        }
    }

    /**
     * Returns template counts for a session context.
     *
     * @param contextId the ID of the session context
     * @return template counts map; includes "allTemplates"
     * @throws Exception if retrieval fails
     */
    public Map<String, Integer> getTemplateCountsForSessionContext(String contextId) throws Exception {
        Map<String, Integer> allCounts = new HashMap<>();
        SessionBoard sessionBoard = null;
        // The id may be a session id or a session board id; in the second case it is replaced by
        // the board's session id, and an unknown id throws.
        Session session = sessionRepository.findById(contextId);
        if (PropertyValidator.isValid(session)){
            sessionBoard = sessionBoardRepository.findOneBySessionId(session.getId());
        }else {
            // The context ID may refer to a session board instead of a session
            sessionBoard = sessionBoardRepository.findById(contextId);
            contextId = sessionBoard.getSession().getId();
        }

        
        // Get teams from the session board
        List<String> teamIds = new ArrayList<>();
        if (sessionBoard != null && sessionBoard.getTeams() != null) {
            teamIds = sessionBoard.getTeams().stream()
                    .map(BaseEntity::getId)
                    .collect(Collectors.toList());
        }
        
        Map<String, Object> payload = new HashMap<>();
        payload.put("context", "session");
        // Types of this session, counted below by countTemplatesForCollaborationTypes.
        List<CollaborationType> collaborationTypes = collaborationTypeService.getAllTypes(contextId, payload);
        
        // Count templates for each team mapping involving teams of the session
        if (!teamIds.isEmpty()) {
            // Match boards listing any session team, unwind the team array, group by team id and
            // count. Example: board A lists [t1, t2] and board B lists [t1], giving t1: 2 and t2:
            // 1.
            Aggregation aggregation = Aggregation.newAggregation(
                Aggregation.match(Criteria.where("piTeamArea." + contextId).in(teamIds)),
                Aggregation.unwind("piTeamArea." + contextId),
                Aggregation.group("piTeamArea." + contextId).count().as("count"),
                Aggregation.project("count").and("_id").as("teamId")
            );
            
            // The collection name "canvasBoard" is given by hand and must match where CanvasBoard
            // documents are stored.
            List<Map> teamCountResults = mongoTemplate.aggregate(aggregation, "canvasBoard", Map.class).getMappedResults();
            
            for (Map teamResult : teamCountResults) {
                String teamId = (String) teamResult.get("teamId");
                Integer count = (Integer) teamResult.get("count");
                // Group results with a missing team id are skipped.
                if (PropertyValidator.isValid(teamId)) {
                    allCounts.put(teamId, count);
                }
            }

        }

        
        // Count templates for collaboration types
        Map<String, Integer> typeCounts = countTemplatesForCollaborationTypes(collaborationTypes,"Session");
        // Type counts are merged into the same map, keyed by type id.
        allCounts.putAll(typeCounts);
        
        // Get count for all templates existing for this context
        int allTemplatesCount = getAllTemplatesCountForContext(contextId, "session");
        // "allTemplates" holds the overall total for this session.
        allCounts.put("allTemplates", allTemplatesCount);
        
        return allCounts;
    }

    /**
     * Returns template counts for a solution context.
     *
     * @param contextId the ID of the solution context
     * @return template counts map; includes "allTemplates"
     * @throws Exception if retrieval fails
     */
    public Map<String, Integer> getTemplateCountsForSolutionContext(String contextId) throws Exception {
        Map<String, Integer> allCounts = new HashMap<>();

        Map<String, Integer> typeCounts = new HashMap<>();
        Map<String, Integer> sessionCounts = new HashMap<>();
        
        SolutionBoard solutionBoard = solutionBoardRepository.findById(contextId);
        if (solutionBoard != null) {
            // Sessions are loaded from the solution's PI session ids; ids with no session are
            // dropped.
            List<Session> sessions = sessionRepository.findByIdIn((List) solutionBoard.getPiSessions());
            List<ObjectId> sessionObjectIds = sessions.stream()
                    .map(sessionItem -> new ObjectId(sessionItem.getId()))
                    .collect(Collectors.toList());
            
            Map<String, Object> payload = new HashMap<>();
            payload.put("context", "solution");
            List<CollaborationType> collaborationTypes = collaborationTypeService.getAllTypes(contextId, payload);
            
            if (!sessions.isEmpty()) {
                for (Session session : sessions) {
                    if (PropertyValidator.isValid(session.getId())) {
                        // One count per session, by session reference.
                        int count = countTemplatesForSolutionSession(session.getId(), contextId);
                        sessionCounts.put(session.getId(), count);
                    }
                }
            }

            // Count templates for collaboration types
            typeCounts = countTemplatesForCollaborationTypes(collaborationTypes,"Solution");
        }

        allCounts.putAll(typeCounts);
        allCounts.putAll(sessionCounts);

        // Get count for all templates existing for this context
        int allTemplatesCount = getAllTemplatesCountForContext(contextId, "solution");
        // "allTemplates" is always set, even when the solution does not exist.
        allCounts.put("allTemplates", allTemplatesCount);
        
        return allCounts;
    }

    /**
     * Helper method to get templates related to solution context.
     * 
     * @param contextId     The ID of the solution context.
     * @param query         The MongoDB query to be used for template retrieval.
     * @param allTemplates  The list to accumulate all templates.
     * @throws Exception    if an error occurs while retrieving templates.
     */
    private void getTemplatesRelatedToSolutionContext(String contextId, Query query, List<CanvasBoard> allTemplates) throws Exception {
        SolutionBoard solutionBoard = solutionBoardRepository.findById(contextId);
        
        // Add templates related to the solution's sessions
        if (solutionBoard != null) {
            // Templates are matched through any of the solution's sessions.
            List<Session> sessions = sessionRepository.findByIdIn((List) solutionBoard.getPiSessions());
            
            if (!sessions.isEmpty()) {
                List<ObjectId> sessionObjectIds = sessions.stream()
                        .map(session -> new ObjectId(session.getId()))
                        .collect(Collectors.toList());
                
                // The caller's query is extended in place before running.
                query.addCriteria(Criteria.where("sessions.$id").in(sessionObjectIds));
                List<CanvasBoard> directTemplates = mongoTemplate.find(query, CanvasBoard.class);
                allTemplates.addAll(directTemplates);
            }
        }
    }

    /**
     * Returns template counts for a workspace context.
     *
     * @param contextId the ID of the workspace context
     * @return template counts map; includes "allTemplates"
     * @throws Exception if retrieval fails
     */
    public Map<String, Integer> getTemplateCountsForWorkspaceContext(String contextId) throws Exception {
        Map<String, Integer> allCounts = new HashMap<>();
        Map<String, Integer> typeCounts = new HashMap<>();
        Map<String, Integer> sessionCounts = new HashMap<>();
        Map<String, Integer> solutionBoardCounts = new HashMap<>();
        
        // contextId is the workspace key; a missing workspace leaves only the "allTemplates"
        // total.
        WorkSpace workSpace = workSpaceRepository.findByKey(contextId);
        if (workSpace != null) {
            // The key itself is passed to the release train service here.
            Map<String, Object> workspaceData = releaseTrainServiceImpl.getReleaseSolutionBoardsAndPiBoards(contextId);
            List<ObjectId> sessionObjectIds = new ArrayList<>();
            List<ObjectId> solutionBoardObjectIds = new ArrayList<>();
            
            List<Session> sessions = (List<Session>) workspaceData.get("sessions");
            if (sessions != null) {
                sessionObjectIds = sessions.stream()
                        .map(sessionItem -> new ObjectId(sessionItem.getId()))
                        .collect(Collectors.toList());
            }
            
            List<SolutionBoard> solutionBoards = (List<SolutionBoard>) workspaceData.get("solutionBoards");
            if (solutionBoards != null) {
                solutionBoardObjectIds = solutionBoards.stream()
                        .map(boardItem -> new ObjectId(boardItem.getId()))
                        .collect(Collectors.toList());
            }
            
            Map<String, Object> payload = new HashMap<>();
            payload.put("context", "workspace");
            List<CollaborationType> collaborationTypes = collaborationTypeService.getAllTypes(contextId, payload);
            
            if (!sessionObjectIds.isEmpty() || !solutionBoardObjectIds.isEmpty()) {
                if (!sessions.isEmpty()) {
                    for (Session session : sessions) {
                        if (PropertyValidator.isValid(session.getId())) {
                            // One count per workspace session.
                            int count = countTemplatesForWorkspaceSession(session.getId());
                            sessionCounts.put(session.getId(), count);
                        }
                    }
                }
                
                // Count templates for each solution board
                if (!solutionBoards.isEmpty()) {
                    for (SolutionBoard solutionBoard : solutionBoards) {
                        if (PropertyValidator.isValid(solutionBoard.getId())) {
                            // One count per workspace solution board.
                            int count = countTemplatesForWorkspaceSolutionBoard(solutionBoard.getId());
                            solutionBoardCounts.put(solutionBoard.getId(), count);
                        }
                    }
                }
            }
            
            // Count templates for collaboration types
            typeCounts = countTemplatesForCollaborationTypes(collaborationTypes,"Workspace");
        }
        
        // Type, session and solution board counts share one map, keyed by their ids.
        allCounts.putAll(typeCounts);
        allCounts.putAll(sessionCounts);
        allCounts.putAll(solutionBoardCounts);

        
        // Get count for all templates existing for this context
        int allTemplatesCount = getAllTemplatesCountForContext(contextId, "workspace");
        // "allTemplates" holds the overall total for this workspace.
        allCounts.put("allTemplates", allTemplatesCount);
        
        return allCounts;
    }

    /**
     * Helper method to get templates related to workspace context.
     * 
     * @param contextId     The ID of the workspace context.
     * @param query         The MongoDB query to be used for template retrieval.
     * @param allTemplates  The list to accumulate all templates.
     * @throws Exception    if an error occurs while retrieving templates.
     */
    private void getTemplatesRelatedToWorkspaceContext(String contextId, Query query, List<CanvasBoard> allTemplates) throws Exception {
        WorkSpace workSpace = workSpaceRepository.findByKey(contextId);
        
        // Add templates from related entities
        if (workSpace != null) {
            Map<String, Object> workspaceData = null;
            // The release train service supplies the workspace's sessions and solution boards.
            workspaceData = releaseTrainServiceImpl.getReleaseSolutionBoardsAndPiBoards(contextId);
            List<ObjectId> sessionObjectIds = new ArrayList<>();
            List<ObjectId> solutionBoardObjectIds = new ArrayList<>();
            
            List<Session> sessions = (List<Session>) workspaceData.get("sessions");
            if (sessions != null) {
                sessionObjectIds = sessions.stream()
                        .map(session -> new ObjectId(session.getId()))
                        .collect(Collectors.toList());
            }
            
            List<SolutionBoard> solutionBoards = (List<SolutionBoard>) workspaceData.get("solutionBoards");
            if (solutionBoards != null) {
                solutionBoardObjectIds = solutionBoards.stream()
                        .map(solutionBoard -> new ObjectId(solutionBoard.getId()))
                        .collect(Collectors.toList());
            }
            
            if (!sessionObjectIds.isEmpty() || !solutionBoardObjectIds.isEmpty()) {
                // Templates linked to any of the workspace's sessions or solution boards.
                Criteria orCriteria = new Criteria().orOperator(
                    Criteria.where("sessions.$id").in(sessionObjectIds),
                    Criteria.where("solutionBoards.$id").in(solutionBoardObjectIds)
                );
                
                // The caller's query is extended in place before running.
                query.addCriteria(orCriteria);
                List<CanvasBoard> directTemplates = mongoTemplate.find(query, CanvasBoard.class);
                allTemplates.addAll(directTemplates);
            }
        }
    }

    /**
     * Returns count of all templates for a given context and type.
     *
     * @param contextId the ID of the context
     * @param context   the context type ("session", "solution", "workspace")
     * @return number of templates
     * @throws Exception if retrieval fails
     */
    public int getAllTemplatesCountForContext(String contextId, String context) throws Exception {
        int totalCount = 0;
        
        // 1. Count templates linked directly to the context
        Map<String, Object> payload = new HashMap<>();
        payload.put("context", context);
        // The context's types are fetched once and used for the second part of the total.
        List<CollaborationType> collaborationTypes = collaborationTypeService.getAllTypes(contextId, payload);
        
        if ("session".equals(context)) {
            // First part: templates linked directly to the context.
            totalCount += getTemplatesCountForSessionContext(contextId);
        } else if ("solution".equals(context)) {
            totalCount += getTemplatesCountForSolutionContext(contextId);
        } else if ("workspace".equals(context)) {
            totalCount += getTemplatesCountForWorkspaceContext(contextId);
        }

        // 2. Count templates by collaboration type
        if (!collaborationTypes.isEmpty()) {
            List<ObjectId> collaborationTypeIds = collaborationTypes.stream()
                    .map(collabType -> new ObjectId(collabType.getId()))
                    .collect(Collectors.toList());

            Query collabTypeQuery = new Query();
            collabTypeQuery.addCriteria(Criteria.where("type").is("template"));
            // Second part: templates whose type is one of the context's types; the two parts are
            // added together.
            collabTypeQuery.addCriteria(Criteria.where("collaborationType.$id").in(collaborationTypeIds));
            long collabTypeCount = mongoTemplate.count(collabTypeQuery, CanvasBoard.class);
            totalCount += (int) collabTypeCount;
        }
        
        return totalCount;
    }

    /**
     * Calculates the total count of templates for the teams of a session.
     *
     * @param contextId The unique identifier of the context for which templates are being counted.
     * @return total count of templates
     * @throws Exception if an error occurs during the process
     */
    private int getTemplatesCountForSessionContext(String contextId) throws Exception {
        int count = 0;
        // contextId must be a session id; an unknown one throws when its id is read.
        Session session = sessionRepository.findById(contextId);
        
        // Fetch the associated session board and its teams
        SessionBoard sessionBoard = sessionBoardRepository.findOneBySessionId(session.getId());
        List<String> teamIds = new ArrayList<>();
        if (sessionBoard != null && sessionBoard.getTeams() != null) {
            teamIds = sessionBoard.getTeams().stream()
                    .map(BaseEntity::getId)
                    .collect(Collectors.toList());
        }
        
        // Add count for templates via piTeamArea mapping involving teams of the session
        if (!teamIds.isEmpty()) {
            List<Criteria> teamConditions = teamIds.stream()
                    .map(teamId -> Criteria.where("piTeamArea." + contextId).is(teamId))
                    .collect(Collectors.toList());
            
            // One $or condition per team, as in getTemplatesRelatedToSessionContext, restricted
            // here to templates.
            Criteria teamCriteria = new Criteria().orOperator(teamConditions.toArray(new Criteria[0]));
            Query query = new Query(teamCriteria);
            query.addCriteria(Criteria.where("type").is("template"));
            // The long count is narrowed to int.
            count = (int) mongoTemplate.count(query, CanvasBoard.class);
        }
        
        return count;
    }

    /**
     * Calculates the total count of templates for a solution against all its sessions.
     *
     * @param contextId The unique identifier of the context for which templates are being counted.
     * @return total count of templates
     * @throws Exception if an error occurs during the process
     */
    private int getTemplatesCountForSolutionContext(String contextId) throws Exception {
        int count = 0;
        
        // Add count for templates related to solution sessions
        SolutionBoard solutionBoard = solutionBoardRepository.findById(contextId);
        if (solutionBoard != null) {
            // PI session ids with no session are dropped before counting.
            List<Session> sessions = sessionRepository.findByIdIn((List) solutionBoard.getPiSessions());
            
            if (!sessions.isEmpty()) {
                List<ObjectId> sessionObjectIds = sessions.stream()
                        .map(session -> new ObjectId(session.getId()))
                        .collect(Collectors.toList());
                
                Query query = new Query();
                query.addCriteria(Criteria.where("sessions.$id").in(sessionObjectIds));
                query.addCriteria(Criteria.where("type").is("template"));
                // Counts templates linked to any of the solution's sessions.
                count = (int) mongoTemplate.count(query, CanvasBoard.class);
            }
        }
        
        return count;
    }

    /**
     * Counts templates by collaboration types in a single aggregation call.
     *
     * @param collaborationTypes List of collaboration types to count templates for
     * @param context            the context label
     * @return Map with collaboration type IDs as keys and their counts as values
     * @throws Exception if database query fails
     */
    private Map<String,Integer> countTemplatesForCollaborationTypes(List<CollaborationType> collaborationTypes, String context) throws Exception {
        Map<String, Integer> typeCounts = new HashMap<>();
        // A null or empty type list gives an empty map without querying.
        if (collaborationTypes == null || collaborationTypes.isEmpty()) {
            return typeCounts;
        }

        // Types without a valid id are skipped; the others become ObjectIds for the DBRef $id
        // match.
        List<ObjectId> collabTypeIds = collaborationTypes.stream()
                .filter(ct -> PropertyValidator.isValid(ct.getId()))
                .map(ct -> new ObjectId(ct.getId()))
                .collect(Collectors.toList());
        // When no valid id is left, the empty map is returned without running the pipeline.
        if (collabTypeIds.isEmpty()) return typeCounts;

        // Match templates of the given collaborationType IDs
        AggregationOperation matchStage = Aggregation.match(
            Criteria.where("type").is("template")
                    .and("collaborationType.$id").in(collabTypeIds)
        );

        // Group by the collaborationType DBRef, count
        AggregationOperation groupStage = Aggregation.group("collaborationType").count().as("count");

        // Project the ObjectId of the grouped DBRef as collaborationTypeId
        AggregationOperation projectStage = operationContext -> {
            // Grouping on collaborationType makes the whole reference the group key, so $_id.$id
            // takes out its ObjectId; the stage is written as raw fields so that path goes to the
            // server unchanged.
            BasicDBObject fields = new BasicDBObject();
            fields.put("collaborationTypeId", "$_id.$id");
            fields.put("count", 1);
            return new BasicDBObject("$project", fields);
        };

        // Match templates of the listed types, group per type, project the type id and count.
        Aggregation aggregation = Aggregation.newAggregation(matchStage, groupStage, projectStage);

        List<Document> results = mongoTemplate.aggregate(aggregation, "canvasBoard", Document.class).getMappedResults();

        for (Document doc : results) {
            // Example: two templates of type X and one of type Y give {X: 2, Y: 1}; types with no
            // templates do not appear in the map.
            ObjectId idObj = doc.getObjectId("collaborationTypeId");
            if (idObj != null) {
                String id = idObj.toHexString();
                // Missing counts default to 0.
                int count = doc.getInteger("count", 0);
                typeCounts.put(id, count);
            }
        }
        return typeCounts;
    }

    /**
     * Counts templates related to a workspace session via MongoDB.
     *
     * @param sessionId the workspace session ID
     * @return count of templates
     * @throws Exception if count fails
     */
    private int countTemplatesForWorkspaceSession(String sessionId) throws Exception {
        Query query = new Query();
        long count = 0;
        // Add session filter using ObjectId conversion
        query.addCriteria(Criteria.where("sessions.$id").is(new ObjectId(sessionId)));
        query.addCriteria(Criteria.where("type").is("template"));
        
        // Get count using MongoTemplate
        count = mongoTemplate.count(query, CanvasBoard.class);
        
        return (int) count;
    }

    /**
     * Counts templates related to a solution board via MongoDB.
     *
     * @param solutionBoardId the solution board ID
     * @return count of templates
     * @throws Exception if count fails
     */
    private int countTemplatesForWorkspaceSolutionBoard(String solutionBoardId) throws Exception {
        Query query = new Query();
        long count = 0;
        
        // Add solution board filter using ObjectId conversion
        query.addCriteria(Criteria.where("solutionBoards.$id").is(new ObjectId(solutionBoardId)));
        query.addCriteria(Criteria.where("type").is("template"));
        
        // Get count using MongoTemplate
        count = mongoTemplate.count(query, CanvasBoard.class);
        
        return (int) count;
    }

    /**
     * Counts templates linked to a session of a solution via MongoDB.
     *
     * @param sessionId       the session ID
     * @param solutionBoardId the solution board ID
     * @return count of templates
     * @throws Exception if count fails
     */
    private int countTemplatesForSolutionSession(String sessionId, String solutionBoardId) throws Exception {
        Query query = new Query();
        long count = 0;
        
        // Add session filter using ObjectId conversion
        query.addCriteria(Criteria.where("sessions.$id").is(new ObjectId(sessionId)));
        query.addCriteria(Criteria.where("type").is("template"));
        
        // Get count using MongoTemplate
        count = mongoTemplate.count(query, CanvasBoard.class);
        
        return (int) count;
    }

    /**
     * Counts templates at the workspace level across linked sessions and solution boards.
     *
     * @param contextId the workspace ID
     * @return total count of templates
     * @throws Exception if count fails
     */
    private int getTemplatesCountForWorkspaceContext(String contextId) throws Exception {
        int count = 0;
        // contextId is the workspace key; a missing workspace gives 0.
        WorkSpace workSpace = workSpaceRepository.findByKey(contextId);
        
        if (workSpace != null) {
            Map<String, Object> workspaceData = releaseTrainServiceImpl.getReleaseSolutionBoardsAndPiBoards(contextId);
            List<ObjectId> sessionObjectIds = new ArrayList<>();
            List<ObjectId> solutionBoardObjectIds = new ArrayList<>();
            
            List<Session> sessions = (List<Session>) workspaceData.get("sessions");
            if (sessions != null) {
                sessionObjectIds = sessions.stream()
                        .map(session -> new ObjectId(session.getId()))
                        .collect(Collectors.toList());
            }
            
            List<SolutionBoard> solutionBoards = (List<SolutionBoard>) workspaceData.get("solutionBoards");
            if (solutionBoards != null) {
                solutionBoardObjectIds = solutionBoards.stream()
                        .map(solutionBoard -> new ObjectId(solutionBoard.getId()))
                        .collect(Collectors.toList());
            }
            
            // Add count for templates related to sessions
            if (!sessionObjectIds.isEmpty()) {
                Query sessionQuery = new Query();
                sessionQuery.addCriteria(Criteria.where("sessions.$id").in(sessionObjectIds));
                sessionQuery.addCriteria(Criteria.where("type").is("template"));
                // Templates linked to any of the workspace's sessions.
                count += (int) mongoTemplate.count(sessionQuery, CanvasBoard.class);
            }
            
            // Add count for templates related to solution boards
            if (!solutionBoardObjectIds.isEmpty()) {
                Query solutionQuery = new Query();
                solutionQuery.addCriteria(Criteria.where("solutionBoards.$id").in(solutionBoardObjectIds));
                solutionQuery.addCriteria(Criteria.where("type").is("template"));
                // Templates linked to any of its solution boards are added to the same total.
                count += (int) mongoTemplate.count(solutionQuery, CanvasBoard.class);
            }
        }
        
        return count;
    }
}
