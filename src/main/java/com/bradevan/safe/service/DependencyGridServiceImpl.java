package com.bradevan.safe.service;

import com.google.common.collect.Sets;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.safe.config.AppConfig;
import com.bradevan.safe.enums.EnumRTModules;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.entity.WorkSpaceAccessRole;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.AlmConfigurationsRepository;
import com.bradevan.safe.persistence.repository.BacklogItemRepository;
import com.bradevan.safe.persistence.repository.ContainerRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.IssueTypeRepository;
import com.bradevan.safe.persistence.repository.ItemJiraDependencyRepository;
import com.bradevan.safe.persistence.repository.JiraProjectIssueTypesRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.TFSAlmConfigurationsRepository;
import com.bradevan.safe.persistence.repository.TeamRepository;
import com.bradevan.safe.persistence.repository.WorkFlowRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.alm.jira.bo.JiraIssueLinkType;
import com.bradevan.safe.dto.DependencyExplorerRequestDTO;
import com.bradevan.safe.dto.DependencyExplorerResponseDTO;
import com.bradevan.safe.persistence.entity.BacklogItem;
import java.util.Arrays;
import org.bson.Document;
import java.io.Serializable;
import com.mongodb.AggregationOutput;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.alm.jira.bo.JiraIssueFields;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.ItemJiraFieldMap;
import java.util.LinkedHashSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.DependencyExplorerFilter;
import org.springframework.data.mongodb.core.query.Update;
import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.enums.EnumBaseItemTypes;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.IssueType;
import com.bradevan.safe.persistence.entity.TFSAlmConfigurations;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.persistence.entity.BacklogMapping;
import com.bradevan.safe.persistence.entity.BaseEntity;
import com.bradevan.safe.persistence.entity.JiraProjectIssueTypes;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.utils.MongoSyncUtils;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import com.bradevan.safe.alm.jira.bo.TFSIssue;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.SolutionAlmSettings;
import com.bradevan.safe.alm.jira.JiraUtils;
import com.bradevan.safe.alm.jira.bo.JiraIssue;
import com.bradevan.safe.persistence.entity.ItemLink;
import org.json.JSONObject;

@Component( "DependencyGridService" )
public class DependencyGridServiceImpl implements DependencyGridService {

	private static final Logger LOGGER = LoggerFactory.getLogger( DependencyGridServiceImpl.class );
	/**
	 * Comma-joined, sorted ids of the collections whose relation titles were last fetched into
	 * metadataCache; it is cleared at the start of each backlog item fetch and set again after a
	 * title refresh.
	 */
	private String lastCacheKey = "";
	/**
	 * Cache shared by every request this component serves (a Spring component is a singleton
	 * unless scoped otherwise). Keys used in this class are "tfsLinkType",
	 * "tfsLinkTypeCachedAlmIds", "sessions", "teams", "sprints", "solutionBoards", "batches" and
	 * comma-joined collection id keys written by the collection popup metadata method. Entries are
	 * replaced whole with put or putAll; the stored values are plain maps and sets.
	 */
	private Map< String, Object > metadataCache = new ConcurrentHashMap<>();


	@Autowired
	private MongoTemplate mongoTemplate;
	
	@Autowired
	private CustomRepositoryImpl< ? > customRepositoryImpl;

	@Autowired
	private WorkSpaceRepository workSpaceRepository;
	
	@Autowired
	AlmAccountRepository almAccountRepository;

	@Autowired
	private TFSservice tfSservice;

	@Autowired
	private JiraProjectIssueTypesRepository jiraProjectIssueTypesRepository;
	
	@Autowired
	private AppConfig.MongoConfig mongoConfig;
	@Autowired
	private IssueTypeRepository issueTypeRepository;
	@Autowired
	private TFSAlmConfigurationsRepository tfsAlmConfigurationsRepository; 
	@Autowired
    private AlmConfigurationsRepository almConfigurationsRepository;
	@Autowired
	private ContainerRepository containerRepository;
	@Autowired
	private TeamRepository teamRepository;
	
	@Autowired
	private ItemJiraDependencyRepository itemJiraDependencyRepository;
	@Autowired
	private BacklogItemRepository backlogItemRepository;
	@Autowired
	private WorkFlowRepository workFlowRepository;
	@Autowired
	private StatusRepository statusRepository;
	
	@Autowired
	private TFSservice tfsService;
	@Autowired
	private ALMSyncService aLMSyncService;
	@Autowired
	private SessionBoardRepository sessionBoardRepository;

	
	
	// Regex safety limits
	private static final int MAX_REGEX_OR_TERMS = 30;

	/**
	 * Group label for records whose grouped field is null, missing or an empty array.
	 */
	private static final String NO_GROUP = "No Group";
	
	
	/**
	 * Returns the three option lists the filter panel starts from: sessions the user may open,
	 * unarchived solution boards tagged with their ALM type, and non-Jira collections the user may
	 * access. Each list is built for the tenant of the current user context.
	 */
	@Override
	public HashMap< String, Object > getInitialFilterData() throws Exception {
		HashMap< String, Object > responseJson = new HashMap<>();
		responseJson.put( "sessionList", this.getSessionsList() );
		responseJson.put( "solutionBoardList", this.getSolutionBoardList() );
		responseJson.put( "collection", this.getOrgCollectionList() );
		return responseJson;
	}

	/**
	 * Lists the tenant's non-module workspaces sorted by title, narrows them to the user's access
	 * roles unless the user is an admin, and keeps only those whose first linked ALM account is
	 * not of type jira. Each entry carries id, title, almId and almType, the last two taken from
	 * that first linked account.
	 */
	private List< Map< String, Object > > getOrgCollectionList() {
		String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
		Query query = new Query();
		query.addCriteria( Criteria.where( "tenant" ).is( tenant ) );
		// A workspace counts as a collection when isModule is false or null; a Criteria is(null)
		// in MongoDB also matches documents where the field is missing.
		query.addCriteria(
				new Criteria().orOperator( Criteria.where( "isModule" ).is( null ), Criteria.where( "isModule" ).is( false ) ) );
		// Only id, title and linkedAlmAccounts are read below, so the projection keeps the loaded
		// workspaces small.
		query.fields().include( "id" ).include( "title" ).include( "linkedAlmAccounts" );
		query.with( new Sort( Sort.Direction.ASC, "title" ) );
		List< WorkSpace > workSpaces = this.mongoTemplate.find( query, WorkSpace.class );
		User user = UserContextUtil.getUserContext().getLoggedInUser();
		List< WorkSpace > allowedWorkspaces = new ArrayList<>();
		// Admins get every workspace found; other users get only workspaces named by one of their
		// access roles.
		if ( user.getIsAdmin() ) {
			allowedWorkspaces.addAll( workSpaces );
		}else{
			// The access map is keyed by workspace id, so a workspace named by several roles is
			// still added once, and roles without a workspace are ignored.
			List< WorkSpaceAccessRole > accessRoles = this.customRepositoryImpl.findWorkspaceAccessRoles( user, null );
			Map< String, Boolean > accessMap = new HashMap<>();
			for ( WorkSpaceAccessRole role : accessRoles ) {
				if ( PropertyValidator.isValid( role.getWorkSpace() ) ) {
					accessMap.put( role.getWorkSpace().getId(), true );
				}
			}
			for ( WorkSpace ws : workSpaces ) {
				if ( accessMap.containsKey( ws.getId() ) ) {
					allowedWorkspaces.add( ws );
				}
			}
		}
		List< Map< String, Object > > orgCollectionList = new ArrayList<>();
		for ( WorkSpace wf : allowedWorkspaces ) {
			// Workspaces with no linked account, a null first account, or a first account of type
			// jira (in any letter case) are left out of the collection list.
			if ( PropertyValidator.isValid( wf.getLinkedAlmAccounts() ) && PropertyValidator.isValid( wf.getLinkedAlmAccounts().get( 0 ) ) && !( wf.getLinkedAlmAccounts().get( 0 ) ).getType().equalsIgnoreCase( "jira" ) ) {
				Map< String, Object > filterOption = new HashMap<>();
				filterOption.put( "id", wf.getId() );
				filterOption.put( "title", wf.getTitle() );
				filterOption.put( "almId", ( wf.getLinkedAlmAccounts().get( 0 ) ).getId() );
				filterOption.put( "almType", ( wf.getLinkedAlmAccounts().get( 0 ) ).getType() );
				orgCollectionList.add( filterOption );
			}
		}
		return orgCollectionList;
	}

	/**
	 * Lists the tenant's unarchived solution boards sorted by title and tags each with the ALM
	 * type of its first PI session. The sessions are loaded in one batched query rather than one
	 * query per board. The type is "jira" when that session has a non-empty almConfigurations
	 * list, "tfs" when it has tfsAlmConfigurations, and "unknown" otherwise.
	 */
	private List< Map< String, Object > > getSolutionBoardList() {
		String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
		Query solutionBoardQuery = new Query();
		solutionBoardQuery.addCriteria( Criteria.where( "tenant" ).is( tenant ) );
		solutionBoardQuery.addCriteria( Criteria.where( "archive" ).is( false ) );
		solutionBoardQuery.fields().include( "id" ).include( "title" ).include( "piSessions" );
		solutionBoardQuery.with( new Sort( Sort.Direction.ASC, "title" ) );
		
		// piSessions is projected because it supplies the session whose configuration decides each
		// board's type.
		List< SolutionBoard > solutionBoards = this.mongoTemplate.find( solutionBoardQuery, SolutionBoard.class );
		List< Map< String, Object > > solutionBoardList = new ArrayList<>();
		
		
		// Batch fetch all sessions at once
		// Step 1: Collect all session IDs from solution boards
		Map< String, String > solutionBoardIdToSessionId = new HashMap<>(); // solutionBoardId -> sessionId
		// A set, so a session shared by several solution boards is queried once.
		Set< ObjectId > sessionObjectIds = new HashSet<>();
		
		for ( SolutionBoard solutionBoard : solutionBoards ) {
			if ( PropertyValidator.isValid( solutionBoard.getPiSessions() ) && !solutionBoard.getPiSessions().isEmpty() ) {
				// Only the first PI session decides the board's type; a board whose first session
				// id is blank or not a valid ObjectId is not mapped and ends up "unknown".
				String sessionId = solutionBoard.getPiSessions().get( 0 );
				if ( PropertyValidator.isValid( sessionId ) && ObjectId.isValid( sessionId ) ) {
					solutionBoardIdToSessionId.put( solutionBoard.getId(), sessionId );
					sessionObjectIds.add( new ObjectId( sessionId ) );
				}
			}
		}
		
		// Step 2: Batch fetch all sessions using mongoTemplate.find() with $in
		Map< String, String > sessionIdToType = new HashMap<>(); // sessionId -> type (jira/tfs/unknown)
		if ( !sessionObjectIds.isEmpty() ) {
		    // The tenant criterion is added to the $in so that only sessions of the current tenant
		    // are read, even when ids are given.
		    Query sessionQuery = new Query( Criteria.where( "_id" ).in( new ArrayList< >( sessionObjectIds ) ) );
		    sessionQuery.addCriteria( Criteria.where( "tenant" ).is( tenant ) );
		    sessionQuery.fields().include( "almConfigurations" ).include( "tfsAlmConfigurations" );
		    
		    List< Session > sessions = this.mongoTemplate.find( sessionQuery, Session.class );
			for ( Session session : sessions ) {
				String type = "unknown";
				// Jira is tested first, so a session that has both Jira and TFS configurations is
				// reported as "jira".
				if ( PropertyValidator.isValid( session.getAlmConfigurations() ) && !session.getAlmConfigurations().isEmpty() ) {
					type = "jira";
				} else if ( PropertyValidator.isValid( session.getTfsAlmConfigurations() ) ) {
					type = "tfs";
				}
				sessionIdToType.put( session.getId(), type );
			}
		}
		
		// Step 3: Build solution board list without additional queries
		for ( SolutionBoard solutionBoard : solutionBoards ) {
			Map< String, Object > filterOption = new HashMap<>();
			filterOption.put( "id", solutionBoard.getId() );
			filterOption.put( "title", solutionBoard.getTitle() );
			filterOption.put( "piSessions", solutionBoard.getPiSessions() );
			
			// Lookup type from session map
			String sessionId = solutionBoardIdToSessionId.get( solutionBoard.getId() );
			String type = "unknown";
			// Boards whose first session id was invalid or whose session was not returned by the
			// query keep the "unknown" type.
			if ( sessionId != null && sessionIdToType.containsKey( sessionId ) ) {
				type = sessionIdToType.get( sessionId );
			}
			filterOption.put( "type", type );
			
			solutionBoardList.add( filterOption );
		}
		return solutionBoardList;
	}

	/**
	 * Builds the session options the user may pick. First it collects the visible workspace ids:
	 * all non-module workspaces for admins and super admins, otherwise the workspaces reached
	 * through access roles held by the user or by one of the user's groups. Workspaces with a type
	 * and modules are kept only when one module carries the ART boards code. Then it returns the
	 * tenant's unarchived sessions in those workspaces, sorted by title, each with id, title,
	 * active session board id and an ALM type tag.
	 */
	private List< Map< String, Object > > getSessionsList() {

		// The user is read from the authenticated principal's context map, while the tenant below
		// comes from UserContextUtil; both must be populated for this request.
		SecureUser secureUser = ( SecureUser ) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		User user = ( User ) secureUser.getUserContextDTO().getContextMap().get( "user" );

		Set< ObjectId > workspaceObjectIds = new HashSet<>();
		Set< WorkSpace > workSpaces = new HashSet<>();
		// Admins and super admins start from every non-module workspace; the module check below
		// still hides typed workspaces without the ART boards module.
		if ( PropertyValidator.isValid( user ) && ( user.getIsAdmin() || user.getIsSuperAdmin() ) ) {
			workSpaces = Sets.newHashSet( this.workSpaceRepository.findWorkSpacesByIsModuleIsFalseOrIsModuleIsNull() );
			
			for ( WorkSpace workSpace : workSpaces ) {
				Boolean showWorkspace = false;
				// A workspace without a type or without modules is shown as is; otherwise it is
				// shown only if one of its module maps has an id equal, ignoring case, to the ART
				// boards module code.
				if ( PropertyValidator.isValid( workSpace.getType() ) && PropertyValidator.isValid( workSpace.getModules() )) {
					for ( HashMap map : workSpace.getModules() ) {
						String id = ( String ) map.get( "id" );
						if ( id.equalsIgnoreCase( EnumRTModules.ART_BOARDS.getCode() ) ) {
							showWorkspace = true;
						}
					}
				} else {
					showWorkspace = true;
				}
				if ( showWorkspace ) {
					workspaceObjectIds.add( new ObjectId( workSpace.getId() ) );
				}
			}
		} else {
			String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
			Query query = new Query();
			query.addCriteria( Criteria.where( "tenant" ).is( tenant ) );

			// Group ids that are not valid ObjectId strings are dropped before they are used in
			// the $in criterion.
			List< ObjectId > groupIds = user.getGroups().stream().filter( s -> ObjectId.isValid( s ) ).map( ObjectId::new ).collect( Collectors.toList() );

			Criteria criteria = new Criteria();
			// A role matches when its user DBRef points to this user or its group DBRef points to
			// one of the user's groups; DBRef fields are matched on their $id.
			criteria.orOperator( Criteria.where( "user.$id" ).is( new ObjectId( user.getId() ) ), Criteria.where( "group.$id" ).in( groupIds ) );
			query.addCriteria( criteria );

			// The raw collection is read so the workSpace DBRef id can be taken from each role
			// without loading the referenced workspace.
			DBCursor dbCursorPrefix = this.customRepositoryImpl.getMongoTemplate().getCollection( "workSpaceAccessRole" ).find( query.getQueryObject() );

			List< String > workSpaceIds = new ArrayList<>();
			try {
				while ( dbCursorPrefix.hasNext() ) {
					DBObject workSpaceAccessRole = dbCursorPrefix.next();

					DBRef workSpaceRef = ( DBRef ) workSpaceAccessRole.get( "workSpace" );
					if ( PropertyValidator.isValid( workSpaceRef ) && PropertyValidator.isValid( workSpaceRef.getId() ) ) {
						workSpaceIds.add( String.valueOf( workSpaceRef.getId() ) );
					}
				}
			} finally {
				// Closing in finally releases the cursor even when reading a role fails.
				dbCursorPrefix.close();
			}

			// With no accessible workspaces the id set stays empty, and the session query below
			// then matches no session.
			if ( !workSpaceIds.isEmpty() ) {
				workSpaces = Sets.newHashSet( this.workSpaceRepository.findWorkSpaceByIdIn( workSpaceIds ) );
				if( PropertyValidator.isValid( workSpaces ) ) {
					for ( WorkSpace workSpace : workSpaces ) {
						Boolean showWorkspace = false;
						if ( PropertyValidator.isValid( workSpace.getType() ) && PropertyValidator.isValid( workSpace.getModules() ) ) {
							for ( HashMap map : workSpace.getModules() ) {
								String id = ( String ) map.get( "id" );
								// Comparing from the enum code side treats a module map without an
								// id as not matching instead of failing; the loop stops at the
								// first match.
								if ( EnumRTModules.ART_BOARDS.getCode().equalsIgnoreCase( id ) ) {
									showWorkspace = true;
									break;
								}
							}
						} else {
							showWorkspace = true;
						}
						if ( showWorkspace ) {
							workspaceObjectIds.add( new ObjectId( workSpace.getId() ) );
						}
					}
				}
			}
		}

		String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
		Query sessionQuery = new Query();
		sessionQuery.addCriteria( Criteria.where( "tenant" ).is( tenant ) );
		sessionQuery.addCriteria( Criteria.where( "archive" ).is( false ) );
		// An empty workspace id set gives $in with an empty list, which matches no document.
		sessionQuery.addCriteria( Criteria.where( "workSpace.$id" ).in( workspaceObjectIds ) );
		sessionQuery.fields().include( "_id" ).include( "title" ).include( "activeSessionBoard" );
		sessionQuery.with( new Sort( Sort.Direction.ASC, "title" ) );

		List< Map< String, Object > > sessionList = new ArrayList<>();
		// The raw session collection is read and each document is copied into a small map rather
		// than mapped onto the Session class.
		DBCursor dbCursor = this.customRepositoryImpl.getMongoTemplate().getCollection( "session" ).find( sessionQuery.getQueryObject() );
		while ( dbCursor.hasNext() ) {
			final DBObject dbo = dbCursor.next();
			Map< String, Object > filterOption = new HashMap<>();
			filterOption.put( "id", String.valueOf( dbo.get( "_id" ) ) );
			filterOption.put( "title", String.valueOf( dbo.get( "title" ) ) );
			// String.valueOf turns a missing activeSessionBoard into the text "null" rather than a
			// Java null, so callers receive a non-null string either way.
			filterOption.put( "sessionBoardId", String.valueOf( dbo.get( "activeSessionBoard" ) ) );
			
			// Determine session type from raw DB object
			String type = "unknown";
			if ( dbo.containsField( "almConfigurations" ) && dbo.get( "almConfigurations" ) != null ) {
				type = "jira";
			} else if ( dbo.containsField( "tfsAlmConfigurations" ) && dbo.get( "tfsAlmConfigurations" ) != null ) {
				type = "tfs";
			}
			filterOption.put( "type", type );
			sessionList.add( filterOption );
		}
		return sessionList;
	}
	
	/**
	 * Loads the items at the far end of item-path dependencies and returns them keyed by "<ALM
	 * id>_<board id>", the key convertItemsToDto uses to find the other end of each dependency.
	 * TFS dependencies contribute their source and target TFS ids; Jira dependencies contribute
	 * the target issue's id and its parent id. With target filters the id set is first narrowed by
	 * filterItemsUsingFilter, so items that fail those filters are simply absent from the returned
	 * map. Team containers are loaded in one batch and attached to the items afterwards.
	 */
	private Map< String, Item > batchFetchItemNames( List< ItemJiraDependency > dependencies, Map< String, Object > targetFilters ) {
		// Step 1: Extract all unique TFS and Jira item ids from dependencies
		Set< String > itemIds = new HashSet<>();
		String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();

		
		// Null dependencies are skipped; an isTFS of null counts as Jira here because only an
		// explicit true takes the TFS branch.
		for ( ItemJiraDependency dependency : dependencies ) {
			if ( PropertyValidator.isValid( dependency ) ) {
				if (dependency.getIsTFS() != null && dependency.getIsTFS()) {
					if (dependency.getSourceTFSItem() != null && dependency.getSourceTFSItem().getTfsId() != null) {
						itemIds.add(dependency.getSourceTFSItem().getTfsId());
					}
					if (dependency.getTargetTFSItem() != null && dependency.getTargetTFSItem().getTfsId() != null) {
						itemIds.add(dependency.getTargetTFSItem().getTfsId());
					}
				} else {
					if (dependency.getTargetJiraIssue() != null) {
						if (dependency.getTargetJiraIssue().getJiraParentId() != null) {
							itemIds.add(dependency.getTargetJiraIssue().getJiraParentId());
						}
						if (dependency.getTargetJiraIssue().getJiraId() != null) {
							itemIds.add(dependency.getTargetJiraIssue().getJiraId());
						}
					}
				}
			}
		}
		
		// Holds either the narrowed id set or the full set, so the query below is written once for
		// both cases.
		final Set< String > filteredItemIds;
		
		// Apply target filters if they exist
		if ( targetFilters != null && !targetFilters.isEmpty() && !itemIds.isEmpty() ) {
			// filterItemsUsingFilter returns the input set itself when it fails, so a filtering
			// error shows every referenced item rather than none.
			Set< String > filtered = filterItemsUsingFilter( itemIds, targetFilters, tenant );
			filteredItemIds = filtered;
		} else {
			filteredItemIds = itemIds;
		}
		
		// Step 2: Build key-Item map
		Map< String, Item > itemMap = new HashMap<>();
		
		// With no referenced ids the method returns an empty map without querying.
		if ( !filteredItemIds.isEmpty() ) {
		    Query query = new Query();
		    query.addCriteria( Criteria.where( "tenant" ).is( tenant ) );
		    // One query serves both systems: an item matches when its tfsId or its jiraId is among
		    // the collected ids, since dependency ids can come from either.
		    query.addCriteria( new Criteria().orOperator( Criteria.where( "tfsId" ).in( filteredItemIds ), Criteria.where( "jiraId" ).in( filteredItemIds ) ) );
		    query.fields().include( "title" ).include( "_id" ).include( "tfsId" ).include( "jiraId" ).include( "jiraKey" ).include( "jiraURL" )
		    .include( "tfsURL" ).include( "teamContainers" ).include( "jiraFieldByKey" ).include( "tfsItemType" ).include( "sessionBoards" );
		    
		    Set<String> allTeamContainerIds = new HashSet<>();
		    Map<String, List<String>> itemToTeamContainerIds = new HashMap<>();
		    
		    // The raw item collection is read so DBRef ids for session boards, solution board and
		    // team containers can be taken without resolving the referenced documents.
		    DBCursor dbCursorPrefix = this.customRepositoryImpl.getMongoTemplate().getCollection( "item" ).find( query.getQueryObject() );
			while ( dbCursorPrefix.hasNext() ) {
				final DBObject dbo = dbCursorPrefix.next();
				String almId = "";
				String sessionBoardId = "";
				String suffix = "";
				String itemId = String.valueOf( dbo.get( "_id" ) );
				Item item = new Item();
				item.setId( itemId );
				item.setTitle( String.valueOf( dbo.get( "title" ) ) );
				// An item with a tfsId is treated as a TFS item and keyed by that id; otherwise
				// its Jira fields are copied and it is keyed by jiraId.
				if ( PropertyValidator.isValid( dbo.get( "tfsId" ) ) ) {
					item.setTfsId( ( String ) dbo.get( "tfsId" ) );
					almId = item.getTfsId();
					if ( PropertyValidator.isValid( dbo.get( "tfsURL" ) ) ) {
						item.setTfsURL( ( String ) dbo.get( "tfsURL" ) );
					}
					// String.valueOf stores the text "null" when tfsItemType is missing, so
					// convertItemsToDto shows "null" rather than "-" for such items.
					item.setTfsItemType( String.valueOf( dbo.get( "tfsItemType" ) ) );
				}
				else {
					item.setJiraId( ( String ) dbo.get( "jiraId" ) );
					item.setJiraKey( ( String ) dbo.get( "jiraKey" ) );
					almId = item.getJiraId();
					if ( PropertyValidator.isValid( dbo.get( "jiraURL" ) ) ) {
						item.setJiraURL( ( String ) dbo.get( "jiraURL" ) );
					}
					item.setJiraFieldByKey( ( Map ) dbo.get( "jiraFieldByKey" ) );
				}
				
				List< DBRef > sessionBoards = ( List< DBRef > ) dbo.get( "sessionBoards" );
				if ( PropertyValidator.isValid( sessionBoards ) ) {
					// Only the first session board is kept, both on the rebuilt item and as the
					// key suffix.
					sessionBoardId = String.valueOf( sessionBoards.get( 0 ).getId() );
					SessionBoard sb = new SessionBoard();
					sb.setId( sessionBoardId );
					List<SessionBoard> boards = new ArrayList<>();
					boards.add( sb );
					item.setSessionBoards(boards);
					suffix = sessionBoardId;
				}
				DBRef solutionBoard = ( DBRef ) dbo.get( "solutionBoard" );
				if ( PropertyValidator.isValid( solutionBoard ) ) {
					String solutionBoardId = String.valueOf( solutionBoard.getId() );
					SolutionBoard sb = new SolutionBoard();
					sb.setId( solutionBoardId );
					item.setSolutionBoard( sb );
					// When the item has a solution board, its id overrides the session board id as
					// the key suffix.
					suffix = solutionBoardId;
				}
				
				// Collect team container IDs
				List< DBRef > teamContainerRefs = ( List< DBRef > ) dbo.get( "teamContainers" );
				if ( PropertyValidator.isValid( teamContainerRefs ) ) {
					List< String > tcIds = new ArrayList<>();
					for ( DBRef tcRef : teamContainerRefs ) {
						String tcId = String.valueOf( tcRef.getId() );
						allTeamContainerIds.add( tcId );
						tcIds.add( tcId );
					}
					itemToTeamContainerIds.put( itemId, tcIds );
				}
				
				// Example: tfsId "4521" on session board "b1" gives the key "4521_b1"; an item on
				// neither kind of board gives a key ending in "_".
				String key = almId + "_" + suffix;
				// A later document with the same key replaces an earlier one in the map.
				itemMap.put( key, item );
			}
			
			// Step 3: Batch fetch Team Containers
			Map< String, TeamContainer > teamContainersMap = batchFetchTeamContainers( allTeamContainerIds, tenant );
			
			// Link Team Containers to Items
			for ( Map.Entry< String, Item > entry : itemMap.entrySet() ) {
				// Entries are visited after the cursor is drained, because the team container map
				// needs every item's container ids first.
				Item item = entry.getValue();
				List< String > tcIds = itemToTeamContainerIds.get( item.getId() );
				// Items without team container refs keep whatever teamContainers the new Item
				// started with.
				if ( PropertyValidator.isValid( tcIds ) ) {
					List< TeamContainer > itemTeamContainers = new ArrayList<>();
					for ( String tcId : tcIds ) {
						TeamContainer tc = teamContainersMap.get( tcId );
						// Container ids not returned for the tenant are skipped, so an item may
						// get fewer team containers than it references.
						if ( tc != null ) {
							itemTeamContainers.add( tc );
						}
					}
					item.setTeamContainers( itemTeamContainers );
				}
			}
		}
		return itemMap;
	}

	

    /**
     * Batch fetch all backlog items referenced by the given dependencies in a
     * single query
     * 
     * @param dependencies  The list of ItemJiraDependency objects
     * @param targetFilters Optional filters applied to the referenced backlog items
     * @return Map of backlog item ID to a map of its field values
     */
    private Map<String, Map<String, String>> batchFetchBacklogItems(List<ItemJiraDependency> dependencies,
            Map<String, Object> targetFilters) {
        // The tenant scopes the item query and is passed to the target filter helper.
        String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();

        Map<String, Map<String, String>> backlogItemMapById = new HashMap<>();

        Set<ObjectId> allItemIds = new HashSet<>();
        for (ItemJiraDependency dependency : dependencies) {
            // Both ends of each dependency are collected; the stored ids must be valid ObjectId
            // hex strings because new ObjectId throws on any other text.
            if (PropertyValidator.isValid(dependency.getSourceBacklogItemId())) {
                allItemIds.add(new ObjectId(dependency.getSourceBacklogItemId()));
            }
            if (PropertyValidator.isValid(dependency.getTargetBacklogItemId())) {
                allItemIds.add(new ObjectId(dependency.getTargetBacklogItemId()));
            }
        }

        // Without target filters every referenced backlog item is loaded.
        Set<ObjectId> filteredItemIds = allItemIds;

        // Filter by targetFilters if provided
        if (targetFilters != null && !targetFilters.isEmpty() && !allItemIds.isEmpty()) {
            // filterBacklogItemsUsingFilter returns the input set unchanged when its aggregation
            // fails, so a filter error shows all ends instead of none.
            filteredItemIds = filterBacklogItemsUsingFilter(allItemIds, targetFilters, tenant);
        }

        if (!filteredItemIds.isEmpty()) {
            Map<String, String> itemMap = new HashMap<>();

            Query query = new Query();
            query.addCriteria(Criteria.where("tenant").is(tenant));
            query.addCriteria(Criteria.where("_id").in(new ArrayList<>(filteredItemIds)));
            // Only the columns shown for the far end of a dependency are projected.
            query.fields().include("title").include("almItemId").include("almType").include("storyPoints")
                    .include("kendisKey").include("_id").include("url");

            // Only the query object is passed to find
            DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("backlogItem")
                    .find(query.getQueryObject());

            // Each document gets its own map; the map built before the loop is replaced on every
            // iteration.
            while (dbCursorPrefix.hasNext()) {
                DBObject dbo = dbCursorPrefix.next();
                itemMap = new HashMap<String,String>();
                // All values are stored as strings: a missing title, almType or storyPoints
                // becomes the text "null" through String.valueOf, while almItemId, kendisKey and
                // url are only put when present so callers can test them for null.
                itemMap.put("id", String.valueOf(dbo.get("_id")));
                itemMap.put("title", String.valueOf(dbo.get("title")));
                if (dbo.get("almItemId") != null) {
                    itemMap.put("almItemId", String.valueOf(dbo.get("almItemId")));
                }
                if (dbo.get("kendisKey") != null) {
                    itemMap.put("kendisKey", String.valueOf(dbo.get("kendisKey")));
                }
                itemMap.put("almType",  String.valueOf(dbo.get("almType")));
                itemMap.put("storyPoints",  String.valueOf(dbo.get("storyPoints")));
                
                if (dbo.get("url") != null) {
                    itemMap.put("url", String.valueOf(dbo.get("url")));
                }
                
                // Keyed by the hex id string, which matches the sourceBacklogItemId and
                // targetBacklogItemId strings that convertBacklogItemsToDto looks up.
                backlogItemMapById.put(String.valueOf(dbo.get("_id")), itemMap);
            }
        }

        return backlogItemMapById;
    }

    /**
     * Batch fetch team containers from the TeamContainer collection
     * 
     * @param teamContainerIds Set of team container IDs to fetch
     * @param tenant           The tenant identifier
     * @return Map of team container ID to TeamContainer object
     */
    @Override
    public Map<String, TeamContainer> batchFetchTeamContainers(Set<String> teamContainerIds, String tenant) {
        // An empty id set returns this empty map without a query; a null set would fail on
        // isEmpty.
        Map<String, TeamContainer> teamContainersMap = new HashMap<>();

        if (!teamContainerIds.isEmpty()) {
            Query tcQuery = new Query();
            tcQuery.addCriteria(Criteria.where("tenant").is(tenant));
            // Spring Data maps the "id" property to the _id field of the stored document.
            tcQuery.addCriteria(Criteria.where("id").in(teamContainerIds));
            // Sequence, team and container are included so callers can read the container sequence
            // and the team and sprint titles.
            tcQuery.fields()
                    .include("id")
                    .include("sequence")
                    .include("team")
                    .include("container");

            List<TeamContainer> teamContainers = mongoTemplate.find(tcQuery, TeamContainer.class);

            // Keyed by team container id, so batchFetchItemNames can attach containers by the ids
            // it read from each item.
            for (TeamContainer tc : teamContainers) {
                teamContainersMap.put(tc.getId(), tc);
            }
        }

        return teamContainersMap;
    }

    /**
     * Helper method to check if a dependency record is unique and not already seen
     * 
     * @param dependency         The ItemJiraDependency record to check
     * @param seenJiraDependencyIds Set containing already processed record
     *                           identifiers
     * @return true if the record is unique (not seen before), false if it's a
     *         duplicate
     */
    @Override
    public boolean isUniqueRecord(ItemJiraDependency dependency, Set<String> seenJiraDependencyIds) {
        // if isTFS key is not present or it is true then it is treated as a
        // TFS dependency; only an explicit false is a regular jiraDependency object
        if (dependency.getIsTFS() == null || dependency.getIsTFS()) {
            // TFS key: the link type's second dash-separated token decides the order. Example:
            // source 10, target 20, "Dependency-Forward" gives "10-20"; the twin record stored
            // from item 20 (source 20, target 10, "Dependency-Reverse") gives "10-20" too, so both
            // records of one relation share a key.
            String[] type = dependency.getTfsLinkType().split("-");
            List<String> typeList = Arrays.asList(type);
            String jiraDependencyId = "";
            // A link type without a dash leaves the id part empty, so the key becomes "-<session
            // board id>".
            if (typeList.size() > 1) {
                if (typeList.get(1).equals("Reverse")) {
                    jiraDependencyId = dependency.getTargetTFSItem().getTfsId() + "-"
                            + dependency.getSourceTFSItem().getTfsId();
                } else {
                    jiraDependencyId = dependency.getSourceTFSItem().getTfsId() + "-"
                            + dependency.getTargetTFSItem().getTfsId();
                }
            }

            // The session board id is appended even when null, giving a suffix of "-null" in that
            // case.
            jiraDependencyId = jiraDependencyId + "-" + dependency.getSessionBoardId();
            // If the dependency id is empty, consider it unique (can't do meaningful
            // deduplication)
            if (jiraDependencyId == null || jiraDependencyId.trim().isEmpty()) {
                return true;
            }

            // Return true if this dependencyId hasn't been seen before (is unique)
            return !seenJiraDependencyIds.contains(jiraDependencyId);
        } else {
            // Jira key: the stored jiraDependencyId plus "-<session board id>"; a null stored id
            // becomes the text "null" in the key.
            String jiraDependencyId = dependency.getJiraDependencyId();
            // The board id in the key keeps the same relation on two boards apart, so each board
            // keeps one record of it.
            jiraDependencyId += "-"+dependency.getSessionBoardId();
            // If the dependency id is empty, consider it unique (can't do meaningful
            // deduplication)
            if (jiraDependencyId == null || jiraDependencyId.trim().isEmpty()) {
                return true;
            }

            // Return true if this dependencyId hasn't been seen before (is unique)
            return !seenJiraDependencyIds.contains(jiraDependencyId);
        }
    }

    /**
     * Helper method to mark a dependency record as seen/processed
     * 
     * @param dependency         The ItemJiraDependency record to mark as seen
     * @param seenJiraDependencyIds Set to add the record identifier to
     */
    @Override
    public void markRecordAsSeen(ItemJiraDependency dependency, Set<String> seenJiraDependencyIds) {
        // if isTFS key is present and false then it is a regular jiraDependency
        // object; otherwise it is treated as a TFS dependency
        if (dependency.getIsTFS() != null && !dependency.getIsTFS()) {
            // The branch test mirrors isUniqueRecord: only an explicit false is a Jira record,
            // while null or true builds the TFS key, so both methods always produce the same key
            // for one record.
            String jiraDependencyId = dependency.getJiraDependencyId();
            // Same key as isUniqueRecord builds; callers check with isUniqueRecord first and then
            // mark, so only the first record with a given key is kept.
            jiraDependencyId += "-"+dependency.getSessionBoardId();
            // Only add valid dependency IDs to the seen set
            if (jiraDependencyId != null && !jiraDependencyId.trim().isEmpty()) {
                // The key is added to the caller's set; the set is the only state, so the caller
                // decides its lifetime.
                seenJiraDependencyIds.add(jiraDependencyId);
            }
        } else {
            // TFS key built exactly as in isUniqueRecord, so a Forward record and its Reverse twin
            // mark the same entry.
            String[] type = dependency.getTfsLinkType().split("-");
            List<String> typeList = Arrays.asList(type);
            String jiraDependencyId = "";
            if (typeList.size() > 1) {
                if (typeList.get(1).equals("Reverse")) {
                    jiraDependencyId = dependency.getTargetTFSItem().getTfsId() + "-"
                            + dependency.getSourceTFSItem().getTfsId();
                } else {
                    jiraDependencyId = dependency.getSourceTFSItem().getTfsId() + "-"
                            + dependency.getTargetTFSItem().getTfsId();
                }
            }

            // As in isUniqueRecord, a null session board id is appended as the text "null".
            jiraDependencyId = jiraDependencyId + "-" + dependency.getSessionBoardId();
            // Only add valid dependency IDs to the seen set
            if (jiraDependencyId != null && !jiraDependencyId.trim().isEmpty()) {
                seenJiraDependencyIds.add(jiraDependencyId);
            }
        }
    }

    /**
     * Helper method to find the TeamContainer whose container has the highest
     * sequence number
     * 
     * @param teamContainers List of team containers
     * @return team container with the highest container sequence, or null
     */
    private TeamContainer findPhoenixTeamContainer(List<TeamContainer> teamContainers) {
        // A null or empty list has no container to choose from.
        if (!PropertyValidator.isValid(teamContainers)) {
            return null;
        }

        // Single-pass grouping by container sequence number
        Map<Double, List<TeamContainer>> containerTCMap = new HashMap<>();
        // Team containers are grouped by their container's sequence; those without a container or
        // without a sequence are ignored.
        for (TeamContainer tc : teamContainers) {
            if (tc.getContainer() != null && tc.getContainer().getSequence() != null) {
                Double sequence = tc.getContainer().getSequence();
                if (!containerTCMap.containsKey(sequence)) {
                    containerTCMap.put(sequence, new ArrayList<>());
                }
                containerTCMap.get(sequence).add(tc);
            }
        }

        // Example: sequences 3.0, 5.0 and 5.0 give a maximum of 5.0, and the first team container
        // added with 5.0, in list order, is returned.
        if (containerTCMap.isEmpty()) {
            return null;
        }

        // Find the sequence with max value from the map keys
        Double maxSequence = containerTCMap.keySet().stream()
                .max(Double::compareTo)
                .orElse(null);

        // The chosen group can only be empty if the map was built without entries, which the
        // previous check already rules out for the key set.
        if (maxSequence == null || containerTCMap.get(maxSequence).isEmpty()) {
            return null;
        }

        // Return the first TeamContainer with the highest sequence
        return containerTCMap.get(maxSequence).get(0);
    }

    /**
     * Helper method to collect session IDs and session board IDs from
     * request and find their corresponding sessions
     * 
     * @param request                  DependencyExplorerRequestDTO containing solution boards and team boards
     * @param sessionBoardToSession Output map to store SessionBoard ID -> Session ID (no type) or
     *                                 Session title (type "title") mapping
     * @param allSessionIds            All collected session IDs from solution boards (output parameter)
     * @param type                     Selects the mapped value
     */
    @SuppressWarnings("unchecked")
    private void mapSessionBoardsToSessions(DependencyExplorerRequestDTO request,
            Map<String, String> sessionBoardToSession, Set<String> allSessionIds, String type) {

        // Board ids picked directly in the request, kept apart from the PI session ids of selected
        // solution boards.
        Set<String> sessionBoardIds = new HashSet<>();

        // Collect all session IDs from solution boards
        if (request.getSelectedSolBoards() != null && !request.getSelectedSolBoards().isEmpty()) {
            for (Map<String, Object> solutionBoard : request.getSelectedSolBoards()) {
                // piSessions comes from each selected solution board map as sent by the client,
                // and is also added to the caller's allSessionIds set.
                List<String> piSessions = (List<String>) solutionBoard.get("piSessions");
                if (piSessions != null && !piSessions.isEmpty()) {
                    allSessionIds.addAll(piSessions);
                }
            }
        }

        if (request.getSelectedBoards() != null && !request.getSelectedBoards().isEmpty()) {
            sessionBoardIds.addAll(request.getSelectedBoards());
        }

        // With neither sessions nor boards selected, the output map stays empty and no query runs.
        if (allSessionIds.isEmpty() && sessionBoardIds.isEmpty()) {
            return;
        }

        // The tenant and archive criteria keep sessions of other tenants and archived sessions out
        // of the map.
        String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
        
        // Query sessions by _id (session IDs) OR by activeSessionBoard (session board IDs)
        Query sessionQuery = new Query();
        sessionQuery.addCriteria(Criteria.where("tenant").is(tenant));
        sessionQuery.addCriteria(Criteria.where("archive").is(false));
        
        // Match either session ID (_id) or session board ID (activeSessionBoard)
        List<Criteria> orCriteria = new ArrayList<>();
        // Sessions are matched by id when solution boards were selected and by active session
        // board when boards were selected; both lists may apply at once.
        if (!allSessionIds.isEmpty()) {
            orCriteria.add(Criteria.where("_id").in(allSessionIds));
        }
        if (!sessionBoardIds.isEmpty()) {
            orCriteria.add(Criteria.where("activeSessionBoard").in(sessionBoardIds));
        }
        
        // The early return above guarantees at least one criterion, so the or is never built from
        // an empty list.
        if (!orCriteria.isEmpty()) {
            sessionQuery.addCriteria(new Criteria().orOperator(orCriteria.toArray(new Criteria[0])));
        }
        
        sessionQuery.fields().include("_id").include("title").include("activeSessionBoard");
        // Only id, title and activeSessionBoard are projected because they are all this mapping
        // needs.
        List<Session> sessions = mongoTemplate.find(sessionQuery, Session.class);

        // Populate sessionBoardToSession map: activeSessionBoard -> session id or title
        for (Session session : sessions) {
            // Sessions without an active board cannot be keyed and are skipped.
            if (session.getActiveSessionBoard() != null) {
                // A blank type maps board id to session id; "title" maps board id to session
                // title; any other type adds nothing.
                if (!PropertyValidator.isValid(type)) {
                    sessionBoardToSession.put(session.getActiveSessionBoard(), session.getId());
                } else if (type.equalsIgnoreCase("title")) {
                    sessionBoardToSession.put(session.getActiveSessionBoard(), session.getTitle());
                }
            }
        }
    }

    /**
     * Get TFS link type map from cache or fetch from TFS/JIRA API
     * Only fetches for almAccountIds that are not in cache
     * 
     * @param request     DependencyExplorerRequestDTO containing almAccountId
     * @param linkTypeMap Output map of link type ID to link type name
     */
    @SuppressWarnings("unchecked")
    private void getTfsLinkTypeMap(DependencyExplorerRequestDTO request, Map<String, String> linkTypeMap) {
        // Account ids come first from the almAccountId of each selected org collection.
        List<String> almAccountIds = new ArrayList<>();
        if (request.getSelectedOrgCollections() != null && !request.getSelectedOrgCollections().isEmpty()) {
            for (Map<String, Object> orgCollection : request.getSelectedOrgCollections()) {
                String almAccountId = (String) orgCollection.get("almAccountId");
                if (almAccountId != null && !almAccountId.trim().isEmpty()) {
                    almAccountIds.add(almAccountId);
                }
            }
        }

        // The cross org collection adds its almId; a missing almId adds a null entry, which then
        // fails the account lookup quietly.
        if (request.getCrossOrgCollections() != null) {
            almAccountIds.add((String) request.getCrossOrgCollections().get("almId"));
        }

        // When boards or solution boards are present in the request, the ids gathered above are
        // replaced by the account ids found on those boards' sessions.
        if (request.getSelectedBoards() != null || request.getSelectedSolBoards() != null) {
            almAccountIds = collectAlmAccountIdsFromBoards(request);
        }

        // Check if metadata cache already has tfsLinkTypeMap
        Map<String, String> cachedLinkTypes = (Map<String, String>) metadataCache.get("tfsLinkType");
        
        // Names cached by earlier calls are copied into the output first, so the map returned
        // holds both old and newly fetched names.
        if (cachedLinkTypes != null) {
            // Add cached link types to the map
            linkTypeMap.putAll(cachedLinkTypes);
        }

        // Get set of almAccountIds already cached
        Set<String> cachedAlmIds = (Set<String>) metadataCache.getOrDefault("tfsLinkTypeCachedAlmIds",
                new HashSet<>());

        // Filter almAccountIds to only fetch from TFS/Jira if not cached
        List<String> uncachedAlmAccountIds = new ArrayList<>();
        // Accounts whose link types were fetched before are skipped; getOrDefault gives a fresh
        // set when none is cached, which is stored back at the end.
        for (String almId : almAccountIds) {
            if (!cachedAlmIds.contains(almId)) {
                uncachedAlmAccountIds.add(almId);
            }
        }

        // If all almAccountIds are cached, nothing more to fetch
        if (uncachedAlmAccountIds.isEmpty()) {
            // When every account was fetched before, no remote call is made and the output holds
            // only cached names.
            return;
        }

        // Fetch AlmAccount only for uncached almAccountIds
        List<AlmAccount> almAccounts = almAccountRepository.findByIdIn(uncachedAlmAccountIds);

        // Fetch link types from TFS/JIRA for new almAccountIds
        for (AlmAccount alm : almAccounts) {
            // Mark this almAccountId as cached
            cachedAlmIds.add(alm.getId());

            // An account is marked before its link types are read, so a failed read is not
            // repeated on later calls.
            if (alm.getType().equalsIgnoreCase("tfs")) {
                // The TFS service result holds the raw JSON text under "linkTypes"; its "value"
                // array lists link types, and each entry's referenceName becomes the key with its
                // name as the value.
                HashMap<String, Object> linkTypesResult = tfSservice.retrieveJiraIssueLinkTypesList(alm, false);
                if (PropertyValidator.isValid(linkTypesResult)) {
                    try {
                        Gson gson = new Gson();
                        Map<String, Object> linkTypes = gson.fromJson((String) linkTypesResult.get("linkTypes"),
                                new TypeToken<Map<String, Object>>() {
                                }.getType());
                        if (PropertyValidator.isValid(linkTypes)) {
                            // Working with a generic Map structure
                            List<Map<String, Object>> valueArray = (List<Map<String, Object>>) linkTypes.get("value");
                            if (PropertyValidator.isValid(valueArray)) {
                                for (Map<String, Object> linkType : valueArray) {
                                    String referenceName = (String) linkType.get("referenceName");
                                    String name = (String) linkType.get("name");
                                    if (referenceName != null && name != null) {
                                        linkTypeMap.put(referenceName, name);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // A parse failure is logged and that account contributes no names.
                        LOGGER.error("Error parsing linkTypes JSON: " + e.getMessage());
                    }
                }
            } else if (alm.getType().equalsIgnoreCase("jira")) {
                try {
                    // Jira link types are read through the ALM sync service; any failure is caught
                    // below, logged, and adds no names.
                    List<JiraIssueLinkType> jiraLinkTypes = aLMSyncService.retrieveJiraIssueLinkTypesList(alm, false);
                    if (PropertyValidator.isValid(jiraLinkTypes)) {
                        for (JiraIssueLinkType linkType : jiraLinkTypes) {
                            // Entries without an id cannot be keyed and are skipped.
                            if (linkType == null || !PropertyValidator.isValid(linkType.getJiraId())) {
                                continue;
                            }

                            String key = linkType.getJiraId();
                            // A direction, when set, is appended as "<id>-<direction>", so one
                            // link type id can hold a separate name per direction.
                            if (PropertyValidator.isValid(linkType.getDirection())) {
                                key = linkType.getJiraId() + "-" + linkType.getDirection();
                            }

                            String name = linkType.getName();
                            if (PropertyValidator.isValid(name)) {
                                linkTypeMap.put(key, name);
                            }
                        }
                    }
                } catch (Exception e) {
                    LOGGER.error("Error retrieving Jira link types: " + e.getMessage());
                }
            }
        }

        // Only the account id set is stored here; the caller puts the filled name map under
        // "tfsLinkType".
        metadataCache.put("tfsLinkTypeCachedAlmIds", cachedAlmIds);
    }

    /**
     * Main grid entry. A request with groupBy but no groupKey returns group counts only; with
     * both, the group becomes a filter and rows of that group are returned. Rows come from the
     * backlog item path when org collections are selected and from the item path otherwise: each
     * fills a total count, loads the records at the other end of each dependency, refreshes the
     * cached link type names and converts the page to row maps. The response carries the rows, a
     * lastRow value for the grid's paging, and the total count.
     */
    @SuppressWarnings("unchecked")
    @Override
    public DependencyExplorerResponseDTO getItemsWithDependencies(DependencyExplorerRequestDTO request)
            throws Exception {

        // Read once and passed to the helpers that query by tenant.
        String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();

        // Check if this is a group expansion request (groupBy present but groupKey
        // null)
        if (PropertyValidator.isValid(request.getGroupBy()) && !PropertyValidator.isValid(request.getGroupKey())) {

            // Determine if we need to fetch groups for backlog items
            boolean isBacklogItem = request.getSelectedOrgCollections() != null
                    && !request.getSelectedOrgCollections().isEmpty();

            // Org collections mean backlog items; their dependency list is loaded first because
            // the backlog group query needs it for the hasDependency and statsFilter matches.
            if (isBacklogItem) {
                // Fetch groups for backlog items
                // First get ItemJiraDependency list to find backlog items
                List<ItemJiraDependency> orgDependencies = fetchItemJiraDependenciesForOrgCollections(
                        request.getSelectedOrgCollections(), request.getFilters());
                return fetchGroupsForBacklogItems(request, tenant, orgDependencies);
            } else {
                // Fetch groups for items
                return fetchGroupsForItems(request, tenant);
            }
        }

        // If groupBy and groupKey are specified together → add condition filter
        if (PropertyValidator.isValid(request.getGroupBy()) && PropertyValidator.isValid(request.getGroupKey())) {
            // addGroupKeyFilter writes into request.getFilters(), so every later step of this call
            // sees the group as an ordinary filter.
            addGroupKeyFilter(request.getGroupBy(), request.getGroupKey(), request);
        }

        // When filters have real conditions, pagination is skipped and all records are fetched.
        // Considered filter categories:
        //   - request.filters.statsFilter
        //   - request.targetFilters (excluding the "meta" bucket)
        // "Real condition" means a non-blank string, a non-empty list, or any other value
        // accepted by PropertyValidator.isValid. Null values are ignored.
        boolean skipPagination = false;

        // A non-empty statsFilter skips pagination
        if (request.getFilters() != null) {
            // statsFilter holds dependency ids; a non-empty list disables paging because rows are
            // removed after the query when it applies.
            List<String> sf = (List<String>) request.getFilters().get("statsFilter");
            skipPagination = sf != null && !sf.isEmpty();
        }

        // Target filters are only examined when statsFilter has not already disabled paging.
        if (!skipPagination && request.getTargetFilters() != null) {
            skipPagination = request.getTargetFilters().entrySet().stream()
                    .anyMatch(e -> {
                        String k = e.getKey();
                        // "meta" bucket does not count as a filter condition
                        if ("meta".equals(k)) return false;
                        Object v = e.getValue();
                        if (v == null) return false;
                        if (v instanceof String) {
                            return !((String) v).trim().isEmpty();
                        }
                        if (v instanceof List) return !((List<?>) v).isEmpty();
                        return PropertyValidator.isValid(v); // handles maps/numbers/booleans etc.
                    });
        }

        // Example: startRow 100 and endRow 150 give a page size of 50 and page 2, so the pipeline
        // skips 100 rows; equal start and end rows divide by zero and throw ArithmeticException.
        int page = (skipPagination) ? 0 : request.getStartRow() / (request.getEndRow() - request.getStartRow());
        // Integer.MAX_VALUE as the limit returns every match, and page 0 keeps the skip at 0.
        int requestedSize = (skipPagination) ? Integer.MAX_VALUE : (request.getEndRow() - request.getStartRow());

        // Filled by getTfsLinkTypeMap and then stored as the shared "tfsLinkType" cache entry.
        Map<String, String> tfsLinkTypeMap = new HashMap<>();
        List<Map<String, Object>> itemDtos = new ArrayList<>();
        // One-element array used as an out parameter for the total counted by the aggregation
        // helpers.
        int[] outTotalCount = new int[] { 0 };

        // Selected org collections determine that BacklogItems are fetched
        if (request.getSelectedOrgCollections() != null && !request.getSelectedOrgCollections().isEmpty()) {
            // Loaded once and shared by the row query (for hasDependency), the name lookup and the
            // conversion below.
            List<ItemJiraDependency> orgDependencies = fetchItemJiraDependenciesForOrgCollections(
                    request.getSelectedOrgCollections(), request.getFilters());

            // The helper also refreshes the cached relation titles that the conversion step reads.
            List<BacklogItem> backlogItems = fetchBacklogItemsWithDependenciesAggregation(request, tenant, page,
                    requestedSize, orgDependencies, outTotalCount);

            // Batch fetch backlog items referenced by the dependencies
            Map<String, Map<String, String>> backlogItemNamesMap = batchFetchBacklogItems(orgDependencies, request.getTargetFilters());

            // Link type names are fetched after the rows, so accounts seen for the first time are
            // added to the cache before conversion.
            getTfsLinkTypeMap(request, tfsLinkTypeMap);
            // The filled map replaces the shared "tfsLinkType" entry that the tree and popup
            // methods read later.
            metadataCache.put("tfsLinkType", tfsLinkTypeMap);

            // Conversion may drop rows and dependencies when hasDependency, statsFilter or target
            // filters apply.
            itemDtos = convertBacklogItemsToDto(backlogItems, orgDependencies, backlogItemNamesMap, tfsLinkTypeMap, request);
        } else {
            // Solution/Team boards — fetch Items
            Map<String, String> mapSessionBoardsToSessions = new HashMap<>();
            // Filled by the item helper with the embedded dependencies of the returned items.
            List<ItemJiraDependency> jiraDependencies = new ArrayList<>();
            Set<String> allSessionIds = new HashSet<>();
            // Board id to session title map, used both to widen the solution board match and to
            // fill the programBoardName column.
            mapSessionBoardsToSessions(request, mapSessionBoardsToSessions, allSessionIds, "title");

            // The helper applies the request filters and the stats filter, and adds each returned
            // item's dependencies to jiraDependencies.
            List<Item> itemsWithDependencies = fetchItemsWithDependenciesAggregation(request, tenant,
                    page, requestedSize, jiraDependencies, mapSessionBoardsToSessions, outTotalCount);

            // Loads the far ends of those dependencies, narrowed by the target filters when any
            // are given.
            Map<String, Item> itemNamesMap = batchFetchItemNames(jiraDependencies, request.getTargetFilters());

            getTfsLinkTypeMap(request, tfsLinkTypeMap);
            metadataCache.put("tfsLinkType", tfsLinkTypeMap);

            // Items whose dependencies all fail the target filters are left out of the rows.
            itemDtos = convertItemsToDto(itemsWithDependencies, itemNamesMap, tfsLinkTypeMap, mapSessionBoardsToSessions, request);
        }

        // Copied into a List of Object because the response type takes that form.
        List<Object> dataList = new ArrayList<>(itemDtos);
        
        // Determine totalCount: when filters are applied, size of filtered data; otherwise use aggregated count
        int totalCount = skipPagination ? itemDtos.size() : outTotalCount[0];
        // lastRow is -1 when a full page was returned (more rows may follow), otherwise the index
        // after the last record, so the grid knows when there are no more records to load
        int lastRow = (itemDtos.size() < requestedSize) ? (request.getStartRow() + itemDtos.size()) : -1;
        
        
        // When paging is skipped the aggregation count includes rows later dropped in memory, so
        // the converted list size is used instead. Example for lastRow: asking rows 0 to 50 and
        // getting 30 rows gives lastRow 30, while getting 50 gives -1.
        return new DependencyExplorerResponseDTO(dataList, lastRow, totalCount);
    }

    /**
     * Returns either a String field-path (e.g. "$project.title") or a Document
     * expression
     */
    private Object getGroupByExpression(String groupBy, boolean isBacklogItem, Map<String, Map<String, Object>> metaById) {
        // Backlog item groups read the fields map, the type field and the relation arrays;
        // relation paths such as $teamContainerRelations.teamId give one value per element because
        // fetchGroupsForBacklogItems unwinds the array first.
        if (isBacklogItem) {
            // Backlog item specific grouping - use dot notation for nested fields
            switch (groupBy) {
                // Project, area path and iteration path are stored under the fields sub-document
                // of a backlog item.
                case "project":
                    return "$fields.tfsProject";
                case "areaPath":
                    return "$fields.tfsAreaPath";
                case "iterationPath":
                    return "$fields.tfsIterationPath";
                case "tfsItemType":
                    return "$type";
                // Teams and sprints both come from teamContainerRelations, the first by teamId and
                // the second by sprintId.
                case "teams":
                    return "$teamContainerRelations.teamId";
                case "sprintsKendis":
                    return "$teamContainerRelations.sprintId";
                case "kendisBoards":
                    return "$boardRelations.sessionId";
                case "solutionBoards":
                    return "$solutionRelations.solutionId";
                case "batches":
                    return "$batchRelations.baseItemId";
                // Any other key is treated as an ALM custom field and resolved through the
                // request's meta entries.
                default:
                    // Handle custom field groupBy
                    return resolveCustomFieldGroupExpression(groupBy, metaById, true);
            }
        } else { // item - using resolved title fields for team, sprint and status
            // Item groups use top-level TFS fields or fields that addItemDbRefLookupStages
            // resolves from references.
            switch (groupBy) {
                case "project":
                    // Fallback chain: TFS project → JIRA project key
                    return new Document("$ifNull", Arrays.asList("$tfsProject", "$jiraProjectKey"));
                case "areaPath":
                    return "$tfsAreaPath";
                case "iterationPath":
                    return "$tfsIterationPath";
                case "tfsItemType":
                    return "$tfsItemType";
                // Groups by the first session board's ObjectId as a string, which
                // resolveItemGroupDisplayNames later replaces with the session title.
                case "programBoardName":
                    // Extract the first session board ID from sessionBoards array
                    return new Document("$toString", new Document("$arrayElemAt", Arrays.asList("$sessionBoards.$id", 0)));
                // The _resolved* fields exist only after addItemDbRefLookupStages has added its
                // lookup stages for the same groupBy.
                case "team":
                    return "$_resolvedTeamTitle";
                case "sprint":
                    return "$_resolvedSprintTitle";
                case "status":
                    return "$_resolvedStatusTitle";
                // Custom item fields are resolved against jiraFieldByKey or tfsFieldMap depending
                // on the meta entry.
                default:
                    return resolveCustomFieldGroupExpression(groupBy, metaById, false);
            }
        }
    }

	/**
	 * Turns a custom field id into a group path using its meta entry. For backlog items the value
	 * lives in almFields, and the schema type picks the readable sub-field: value for options,
	 * displayName for users, name for versions, components, projects, priorities and statuses, the
	 * field itself for string arrays and scalars. For items, TFS fields read the unwound
	 * tfsFieldMap value and Jira fields read jiraFieldByKey with the same sub-field rules.
	 */
	private Object resolveCustomFieldGroupExpression(String groupBy, Map<String, Map<String, Object>> metaById, boolean isBacklogItem) {
    	// Without meta for the field, schemaType and dataType stay null and the plain field path
    	// is used.
    	Map<String, Object> fieldMeta = metaById != null ? metaById.get(groupBy) : null;
    	String schemaType = fieldMeta != null ? (String) fieldMeta.get("schemaType") : null;
    	String dataType = fieldMeta != null ? (String) fieldMeta.get("dataType") : null;
    	boolean isTfs = false;
    	if (fieldMeta != null) {
    	    Object tfsObj = fieldMeta.get("tfs");
    	    // The tfs flag may arrive as a Boolean or as the text "true"; anything else counts as
    	    // not TFS.
    	    if (tfsObj instanceof Boolean) {
    	        isTfs = (Boolean) tfsObj;
    	    } else if (tfsObj != null && "true".equalsIgnoreCase(String.valueOf(tfsObj))) {
    	        isTfs = true;
    	    }
    	}
    	// TFS keys store dots as underscores, so a TFS field "Custom.Risk" is read from
    	// almFields.Custom_Risk while a Jira field id is used unchanged.
    	String dbKey = isTfs ? groupBy.replace(".", "_") : groupBy;

    	if (isBacklogItem) {
    	    // Option fields hold objects, so their value sub-field gives the readable group value.
    	    if ("option".equalsIgnoreCase(schemaType) || "option-with-child".equalsIgnoreCase(schemaType)) {
    	        return "$almFields." + dbKey + ".value";
    	    } else if ("user".equalsIgnoreCase(schemaType)) {
    	        return "$almFields." + dbKey + ".displayName";
    	    } else if ("array".equalsIgnoreCase(schemaType)) {
				if ("string".equalsIgnoreCase(dataType)) {
					return "$almFields." + dbKey;
				} else if ("json".equalsIgnoreCase(dataType)) {
    	            return "$almFields." + dbKey + ".name";
				} else if ("version".equalsIgnoreCase(dataType) || "component".equalsIgnoreCase(dataType)) {
    	            return "$almFields." + dbKey + ".name";
				} else {
					return "$almFields." + dbKey + ".value";
				}
    	    } else if ("issuetype".equalsIgnoreCase(groupBy) || "project".equalsIgnoreCase(schemaType) || "priority".equalsIgnoreCase(schemaType) || "status".equalsIgnoreCase(schemaType)) {
    	        // The issuetype test compares the group id itself, while the other three compare
    	        // the schema type.
    	        return "$almFields." + dbKey + ".name";
    	    }
    	    return "$almFields." + dbKey;
    	} else {
    	    if (isTfs) {
    	        // TFS item fields live in the tfsFieldMap array of key/value pairs;
    	        // fetchGroupsForItems unwinds that array and keeps only the element for this
    	        // field, so its value path is enough.
    	        return "$tfsFieldMap.value"; 
    	    }
    	    String fieldId = fieldMeta != null ? (String) fieldMeta.get("id") : null;
    	    // Issue type is recognised by the meta id and grouped by its name.
    	    if ("issuetype".equalsIgnoreCase(fieldId)) return "$jiraFieldByKey." + dbKey + ".name";

    	    // Jira option fields are matched by schema type or by a data type of "option".
    	    if ("option".equalsIgnoreCase(schemaType) || "option-with-child".equalsIgnoreCase(schemaType) || "option".equalsIgnoreCase(dataType)) {
    	        return "$jiraFieldByKey." + dbKey + ".value";
    	    } else if ("user".equalsIgnoreCase(schemaType)) {
    	        return "$jiraFieldByKey." + dbKey + ".displayName";
    	    } else if ("priority".equalsIgnoreCase(schemaType)) {
    	        return "$jiraFieldByKey." + dbKey + ".name";
    	    }
    	    return "$jiraFieldByKey." + dbKey;
    	}
    }

    /**
     * Returns the $unwind path for a groupBy field, or null if no unwind needed.
     */
    private String getGroupByUnwindPath(String groupBy, boolean isBacklogItem, Map<String, Map<String, Object>> metaById) {
        // Backlog item relation groups unwind their relation array so each related id forms its
        // own group.
        if (isBacklogItem) {
            switch (groupBy) {
                // Teams and sprints share teamContainerRelations, so grouping by either unwinds
                // the same array.
                case "teams":
                case "sprintsKendis":
                    return "teamContainerRelations";
                case "kendisBoards":
                    return "boardRelations";
                case "solutionBoards":
                    return "solutionRelations";
                case "batches":
                    return "batchRelations";
                default:
            		// Array-typed custom fields are unwound so each element counts in its own
            		// group; other custom fields return null and are grouped as whole values.
            		Map<String, Object> colId = metaById != null ? metaById.get(groupBy) : null;
            		if(colId != null && "array".equalsIgnoreCase((String) colId.get("schemaType"))) {
                        boolean isTfs = false;
                        Object tfsObj = colId.get("tfs");
                        if (tfsObj instanceof Boolean) {
                            isTfs = (Boolean) tfsObj;
                        } else if (tfsObj != null && "true".equalsIgnoreCase(String.valueOf(tfsObj))) {
                            isTfs = true;
                        }
                        // The same dot-to-underscore rule as the group expression applies to TFS
                        // keys.
                        String dbKey = isTfs ? groupBy.replace(".", "_") : groupBy;
                		return "almFields."+dbKey;
            		}
                	return null;
            }
        }
        
    	// Only items reach this point, because every backlog item case above returns.
    	Map<String, Object> colId = metaById != null ? metaById.get(groupBy) : null;
    	if(colId!=null) {
            boolean isTfs = false;
            Object tfsObj = colId.get("tfs");
            if (tfsObj instanceof Boolean) {
                isTfs = (Boolean) tfsObj;
            } else if (tfsObj != null && "true".equalsIgnoreCase(String.valueOf(tfsObj))) {
                isTfs = true;
            }
            // TFS item fields other than the listed built-in ones live in tfsFieldMap, which must
            // be unwound so the group expression can read one element's value.
            if (isTfs && !isBacklogItem) {
                Set<String> directTfsFields = new HashSet<>(Arrays.asList("project", "areaPath", "iterationPath", "tfsItemType", "status", "team", "sprint"));
                if (!directTfsFields.contains(groupBy)) {
                    return "tfsFieldMap";
                }
            }
    	    // Array Jira fields are unwound at jiraFieldByKey.<id> so each element is grouped
    	    // separately.
    	    if ("array".equalsIgnoreCase((String) colId.get("schemaType"))) {
                if (isBacklogItem) {
                    String dbKey = isTfs ? groupBy.replace(".", "_") : groupBy;
                    return "almFields." + dbKey;
                } else {
                    return "jiraFieldByKey." + groupBy;
                }
    	    }
    	}
    	return null;
    }

    /**
     * For item queries, adds DBRef resolution lookup stages for status, team, and sprint
     * so that the groupBy expression can resolve these values from referenced collections.
     */
    private void addItemDbRefLookupStages(String groupBy, List<Document> pipeline) {
        // Status is a single reference: its $id is copied into _statusOid, joined against the
        // status collection, and the joined title is exposed as _resolvedStatusTitle.
        if ("status".equals(groupBy)) {
            // status is a DBRef { $ref: "status", $id: ObjectId }
            pipeline.add(new Document("$addFields",
                new Document("_statusOid", "$status.$id")));
            // The lookup joins on the status document's _id using the copied ObjectId.
            pipeline.add(new Document("$lookup", new Document()
                .append("from", "status").append("localField", "_statusOid")
                .append("foreignField", "_id").append("as", "_resolvedStatus")));
            // preserveNullAndEmptyArrays keeps items without a status, whose _resolvedStatusTitle
            // stays missing so they land in the null group.
            pipeline.add(new Document("$unwind",
                new Document("path", "$_resolvedStatus").append("preserveNullAndEmptyArrays", true)));
            // The title is copied to a top-level field so group, sort and match stages can name it
            // directly.
            pipeline.add(new Document("$addFields",
                new Document("_resolvedStatusTitle", "$_resolvedStatus.title")));

        } else if ("team".equals(groupBy) || "sprint".equals(groupBy)) {
            // teamContainers is an array of DBRefs; its ids are unwound one per element
            pipeline.add(new Document("$addFields",
                new Document("_tcOids", "$teamContainers.$id")));
            // Unwinding _tcOids gives one document per team container, so an item in two team
            // containers counts once in each of their team or sprint groups.
            pipeline.add(new Document("$unwind",
                new Document("path", "$_tcOids").append("preserveNullAndEmptyArrays", true)));
            // Each team container id is joined to its teamContainer document.
            pipeline.add(new Document("$lookup", new Document()
                .append("from", "teamContainer").append("localField", "_tcOids")
                .append("foreignField", "_id").append("as", "_resolvedTC")));
            // Items without team containers are kept with no resolved container.
            pipeline.add(new Document("$unwind",
                new Document("path", "$_resolvedTC").append("preserveNullAndEmptyArrays", true)));

            if ("team".equals(groupBy)) {
                // The team reference inside the joined team container is resolved the same way as
                // status.
                pipeline.add(new Document("$addFields",
                    new Document("_teamOid", "$_resolvedTC.team.$id")));
                // The team title becomes _resolvedTeamTitle for grouping, sorting and the team
                // filter.
                pipeline.add(new Document("$lookup", new Document()
                    .append("from", "team").append("localField", "_teamOid")
                    .append("foreignField", "_id").append("as", "_resolvedTeam")));
                pipeline.add(new Document("$unwind",
                    new Document("path", "$_resolvedTeam").append("preserveNullAndEmptyArrays", true)));
                pipeline.add(new Document("$addFields",
                    new Document("_resolvedTeamTitle", "$_resolvedTeam.title")));
            } else {
                // sprint = TeamContainer.container (DBRef to Container collection)
                pipeline.add(new Document("$addFields",
                    new Document("_sprintOid", "$_resolvedTC.container.$id")));
                // The sprint is the container referenced by the team container; its title becomes
                // _resolvedSprintTitle.
                pipeline.add(new Document("$lookup", new Document()
                    .append("from", "container").append("localField", "_sprintOid")
                    .append("foreignField", "_id").append("as", "_resolvedSprint")));
                pipeline.add(new Document("$unwind",
                    new Document("path", "$_resolvedSprint").append("preserveNullAndEmptyArrays", true)));
                pipeline.add(new Document("$addFields",
                    new Document("_resolvedSprintTitle", "$_resolvedSprint.title")));
            }
        }
    }

    /**
     * Resolves group display names using the in-memory metadata cache.
     */
    @SuppressWarnings("unchecked")
    private void resolveGroupDisplayNames(
            String groupBy,
            List<DependencyExplorerResponseDTO.GroupInfo> groups) {
        
        // Only relation groups have cached titles; other group fields return before any lookup.
        Map<String, String> nameMap = null;
        // Titles come from the maps stored by fetchAndCacheBacklogItemMetadata; if that has not
        // run, the map is missing and group keys stay as ids.
        switch (groupBy) {
            case "teams":
                nameMap = (Map<String, String>) metadataCache.getOrDefault("teams", null);
                break;
            case "sprintsKendis":
                nameMap = (Map<String, String>) metadataCache.getOrDefault("sprints", null);
                break;
            case "kendisBoards":
                nameMap = (Map<String, String>) metadataCache.getOrDefault("sessions", null);
                break;
            case "solutionBoards":
                nameMap = (Map<String, String>) metadataCache.getOrDefault("solutionBoards", null);
                break;
            case "batches":
                nameMap = (Map<String, String>) metadataCache.getOrDefault("batches", null);
                break;
            default:
                return; // no lookup needed for fields like priority, status, etc.
        }
        
        // Without cached titles the groups keep their raw ids as keys.
        if (nameMap == null) return;
        
        for (DependencyExplorerResponseDTO.GroupInfo group : groups) {
            String displayName = nameMap.get(group.getValue());
            // A blank or missing title leaves the raw id as the group key, while the group value
            // stays the id either way.
            if (PropertyValidator.isValid(displayName)) {
                group.setKey(displayName);
            }
        }
    }

    /**
     * Resolves group display names for item meta queries.
     * Looks up programBoardName → session board title from sessionBoards.
     */
    private void resolveItemGroupDisplayNames(
            String groupBy,
            List<DependencyExplorerResponseDTO.GroupInfo> groups,
            Map<String, String> mapSessionBoardsToSessions) {
        // Only programBoardName groups hold session board ids; the map comes from
        // mapSessionBoardsToSessions called with type "title".
        if ("programBoardName".equals(groupBy) && mapSessionBoardsToSessions != null) {
            for (DependencyExplorerResponseDTO.GroupInfo group : groups) {
                // Group values are board id strings produced by the $toString group expression,
                // matching the map's keys.
                String displayName = mapSessionBoardsToSessions.get(group.getValue());
                if (PropertyValidator.isValid(displayName)) {
                    group.setKey(displayName);
                }
            }
        }
    }

    /**
     * Maps a grid column id to the field the $sort stage uses. Several targets
     * (_resolvedStatusTitle, the _resolvedSort fields, _sortItemId, _sortProject and
     * _sortTfsValue) do not exist on stored documents; addSortStages adds them before sorting, so
     * the two methods must stay in step. Custom columns fall back to almFields for backlog items
     * and to jiraFieldByKey or the extracted TFS value for items.
     */
    private String resolveSortField(String colId, boolean isBacklogItem, Map<String, Map<String, Object>> metaById) {
        if (isBacklogItem) {
            switch (colId) {
                case "title": return "title";
                case "item_id": return "almItemId";
                case "project": return "fields.tfsProject";
                case "areaPath": return "fields.tfsAreaPath";
                case "iterationPath": return "fields.tfsIterationPath";
                case "tfsItemType": return "type";
                // Backlog items also sort status by the resolved title, which addSortStages adds
                // through the status lookup.
                case "status": return "_resolvedStatusTitle";
                // Relation columns sort by the title of the first related document, resolved by
                // addBacklogItemRelationSortLookup.
                case "teams": return "_resolvedSortTeam";
                case "sprintsKendis": return "_resolvedSortSprint";
                case "kendisBoards": return "_resolvedSortSession";
                case "solutionBoards": return "_resolvedSortSolution";
                case "batches": return "_resolvedSortBatch";
                case "createdOn": return "createdOn";
                default:
                    // Custom backlog item columns sort on almFields, with TFS keys converted as in
                    // the group expression.
                    Map<String, Object> fieldMeta = metaById != null ? metaById.get(colId) : null;
                    boolean isTfs = false;
                    if (fieldMeta != null) {
                        Object tfsObj = fieldMeta.get("tfs");
                        if (tfsObj instanceof Boolean) isTfs = (Boolean) tfsObj;
                        else if (tfsObj != null && "true".equalsIgnoreCase(String.valueOf(tfsObj))) isTfs = true;
                    }
                    // Example: a TFS column "Custom.Risk" sorts on almFields.Custom_Risk; a Jira
                    // column id is used unchanged.
                    String dbKey = isTfs ? colId.replace(".", "_") : colId;
                    return "almFields." + dbKey;
            }
        } else {
            switch (colId) {
                case "title": return "title";
                // Item id and project sort on combined fields that fall back from TFS to Jira
                // values.
                case "item_id": return "_sortItemId";
                case "project": return "_sortProject";
                case "areaPath": return "tfsAreaPath";
                case "iterationPath": return "tfsIterationPath";
                case "tfsItemType": return "tfsItemType";
                case "team": return "_resolvedTeamTitle";
                case "sprint": return "_resolvedSprintTitle";
                case "status": return "_resolvedStatusTitle";
                // Program board sorts on the sessionBoards array of references rather than a
                // resolved title.
                case "programBoardName": return "sessionBoards";
                case "createdOn": return "createdOn";
                case "issuetype": return "jiraFieldByKey.issuetype.name";
                default:
                    Map<String, Object> fieldMeta = metaById != null ? metaById.get(colId) : null;
                    boolean isTfs = false;
                    if (fieldMeta != null) {
                        Object tfsObj = fieldMeta.get("tfs");
                        if (tfsObj instanceof Boolean) isTfs = (Boolean) tfsObj;
                        else if (tfsObj != null && "true".equalsIgnoreCase(String.valueOf(tfsObj))) isTfs = true;
                    }
                    // TFS custom columns sort on the value addSortStages extracted from the
                    // matching tfsFieldMap element.
                    if (isTfs) return "_sortTfsValue";
                    return "jiraFieldByKey." + colId;
            }
        }
    }

    /**
     * For relation columns on backlog items, resolves the title of the first related document so
     * rows sort by name rather than id. It converts the first id in the relation array to an
     * ObjectId, joins the named collection and stores the first title in the column's output
     * field. Other columns return without adding stages.
     */
    private void addBacklogItemRelationSortLookup(String colId, List<Document> pipeline, Set<String> lookupsAdded) {
        String idField = null; String collName = null; String arrayPath = null; String outputField = null;
        switch (colId) {
            case "teams": idField="teamId"; arrayPath="teamContainerRelations"; collName="team"; outputField="_resolvedSortTeam"; break;
            case "sprintsKendis": idField="sprintId"; arrayPath="teamContainerRelations"; collName="container"; outputField="_resolvedSortSprint"; break;
            case "kendisBoards": idField="sessionId"; arrayPath="boardRelations"; collName="session"; outputField="_resolvedSortSession"; break;
            case "solutionBoards": idField="solutionId"; arrayPath="solutionRelations"; collName="solutionBoard"; outputField="_resolvedSortSolution"; break;
            case "batches": idField="baseItemId"; arrayPath="batchRelations"; collName="baseItem"; outputField="_resolvedSortBatch"; break;
            default: return;
        }
        // lookupsAdded prevents a second set of stages for the same output field when a column
        // appears twice in the sort model.
        if (lookupsAdded.contains(outputField)) return;
        // $toObjectId raises an aggregation error for a stored id that is not valid hex; a missing
        // or empty array yields null and the lookup finds nothing.
        pipeline.add(new Document("$addFields", new Document("_sortRelId", new Document("$toObjectId", new Document("$arrayElemAt", Arrays.<Serializable>asList("$"+arrayPath+"." + idField, 0))))));
        // The temporary _sortRelId and _sortRelDoc fields are shared by every relation column;
        // each set of stages copies its title to its own output field before the next set
        // overwrites them.
        pipeline.add(new Document("$lookup", new Document().append("from", collName).append("localField", "_sortRelId").append("foreignField", "_id").append("as", "_sortRelDoc")));
        // The first joined document's title is taken; no related document leaves the output field
        // missing, which $toLower later turns into an empty string.
        pipeline.add(new Document("$addFields", new Document(outputField, new Document("$arrayElemAt", Arrays.<Serializable>asList("$_sortRelDoc.title", 0)))));
        lookupsAdded.add(outputField);
    }

    /**
     * Appends the lookup stages the sort columns need, then one $sort. String columns sort on a
     * lowercased copy so "apple" comes before "Banana"; createdOn sorts on the stored value. _id
     * is appended as the last sort key so rows with equal values keep a stable order, which the
     * following skip and limit paging relies on. With no sort model, rows are ordered newest
     * createdOn first.
     */
    private void addSortStages(DependencyExplorerRequestDTO request, boolean isBacklogItem, List<Document> pipeline) {
        // Meta entries are needed to tell TFS custom columns from Jira ones.
        Map<String, Map<String, Object>> metaById = extractMetaMap(request.getFilters());
        List<DependencyExplorerRequestDTO.SortModel> sortModels = request.getSortModel();
        if (sortModels != null && !sortModels.isEmpty()) {
            // Markers of lookups already added, so a lookup needed by two columns is added once.
            Set<String> lookupsAdded = new HashSet<>(); 
            for (DependencyExplorerRequestDTO.SortModel sort : sortModels) {
                String colId = sort.getColId();
                // The status lookup is used by both paths and is added at most once.
                if ("status".equals(colId) && !lookupsAdded.contains("status")) { addItemDbRefLookupStages("status", pipeline); lookupsAdded.add("status"); }
                // Relation columns exist only on backlog items and get their title lookup here.
                if (isBacklogItem) addBacklogItemRelationSortLookup(colId, pipeline, lookupsAdded);
                if (!isBacklogItem) {
                    // The "teamContainers" marker records that a team or sprint lookup was added;
                    // the stages come from the same helper used for grouping.
                    if (("team".equals(colId) || "sprint".equals(colId)) && !lookupsAdded.contains("teamContainers")) { addItemDbRefLookupStages(colId, pipeline); lookupsAdded.add("teamContainers"); }
                    // _sortItemId takes tfsId, or jiraKey when tfsId is missing or null, matching
                    // how item_id is shown.
                    if ("item_id".equals(colId) && !lookupsAdded.contains("_sortItemId")) { pipeline.add(new Document("$addFields", new Document("_sortItemId", new Document("$ifNull", Arrays.asList("$tfsId", "$jiraKey"))))); lookupsAdded.add("_sortItemId"); }
                    if ("project".equals(colId) && !lookupsAdded.contains("_sortProject")) { pipeline.add(new Document("$addFields", new Document("_sortProject", new Document("$ifNull", Arrays.asList("$tfsProject", "$jiraProjectKey"))))); lookupsAdded.add("_sortProject"); }
                    // A TFS custom column's value is taken from the tfsFieldMap element whose key
                    // equals the column id: $filter finds it and $arrayElemAt takes the first
                    // match.
                    if (!lookupsAdded.contains("_sortTfsValue")) {
                        Map<String, Object> sortFieldMeta = metaById != null ? metaById.get(colId) : null;
                        if (sortFieldMeta != null) {
                            boolean isTfsField = false;
                            Object tfsObj = sortFieldMeta.get("tfs");
                            if (tfsObj instanceof Boolean) isTfsField = (Boolean) tfsObj;
                            else if (tfsObj != null && "true".equalsIgnoreCase(String.valueOf(tfsObj))) isTfsField = true;
                            if (isTfsField) {
                                pipeline.add(new Document("$addFields", new Document("_sortTfsField", new Document("$arrayElemAt", Arrays.<Serializable>asList(new Document("$filter", new Document("input", "$tfsFieldMap").append("as", "f").append("cond", new Document("$eq", Arrays.asList("$$f.key", colId)))), 0)))));
                                pipeline.add(new Document("$addFields", new Document("_sortTfsValue", "$_sortTfsField.value")));
                                lookupsAdded.add("_sortTfsValue");
                            }
                        }
                    }
                }
            }

            // Case-insensitive sort: string fields are sorted on a $toLower copy.
            Set<String> nonStringFields = new HashSet<>(Arrays.asList("createdOn"));
            Document addLowerFields = new Document();
            Document sortDoc = new Document();

            for (DependencyExplorerRequestDTO.SortModel sort : sortModels) {
                String dbField = resolveSortField(sort.getColId(), isBacklogItem, metaById);
                // Any sort value other than "desc", in any letter case, sorts ascending.
                int direction = "desc".equalsIgnoreCase(sort.getSort()) ? -1 : 1;
                
                // createdOn is compared as stored, so dates keep their natural order instead of
                // being lowercased.
                if (nonStringFields.contains(sort.getColId())) {
                    sortDoc.append(dbField, direction);
                } else {
                    // Example: sorting title descending adds _sortLower_title = $toLower of $title
                    // and sorts it -1; $toLower gives an empty string for null, so rows without a
                    // value sort first when ascending.
                    String lowerKey = "_sortLower_" + sort.getColId();
                    addLowerFields.append(lowerKey, new Document("$toLower", "$" + dbField));
                    sortDoc.append(lowerKey, direction);
                }
            }
            
            // One $addFields holds all lowercased copies and is placed before the $sort that uses
            // them.
            if (!addLowerFields.isEmpty()) {
                pipeline.add(new Document("$addFields", addLowerFields));
            }
            // _id is the final tie-breaker, so pages do not repeat or skip rows with equal sort
            // values.
            sortDoc.append("_id", 1);
            pipeline.add(new Document("$sort", sortDoc));
            
        } else {
            // Default order: newest created first.
            pipeline.add(new Document("$sort", new Document("createdOn", -1)));
        }
    }

    /**
     * Builds the match for the "No Group" bucket: records whose group field is missing, null or,
     * for arrays, empty, mirroring the paths that the group expressions read. Backlog item custom
     * fields test almFields; item custom fields test jiraFieldByKey, or for TFS fields the absence
     * of a tfsFieldMap element with that key.
     */
    private void addNoGroupMatch(String groupBy, boolean isBacklogItem, Map<String, Object> filters, List<Document> pipeline) {
        Map<String, Map<String, Object>> metaById = extractMetaMap(filters);
        Document matchDoc = null;

        // Backlog item built-in groups read the fields sub-document, the type field or a relation
        // array.
        if (isBacklogItem) {
            switch (groupBy) {
                case "project": matchDoc = buildNullMatch("fields.tfsProject"); break;
                case "areaPath": matchDoc = buildNullMatch("fields.tfsAreaPath"); break;
                case "iterationPath": matchDoc = buildNullMatch("fields.tfsIterationPath"); break;
                case "tfsItemType": matchDoc = buildNullMatch("type"); break;
                // Teams and sprints share teamContainerRelations, so either "No Group" means the
                // array is missing, null or empty.
                case "teams":
                case "sprintsKendis": matchDoc = buildEmptyArrayMatch("teamContainerRelations"); break;
                case "kendisBoards": matchDoc = buildEmptyArrayMatch("boardRelations"); break;
                case "solutionBoards": matchDoc = buildEmptyArrayMatch("solutionRelations"); break;
                case "batches": matchDoc = buildEmptyArrayMatch("batchRelations"); break;
                default:
                    // Custom backlog item fields use the same TFS flag and key conversion as the
                    // group expression.
                    Map<String, Object> fieldMeta = metaById != null ? metaById.get(groupBy) : null;
                    boolean isTfs = false;
                    if (fieldMeta != null) {
                        Object tfsObj = fieldMeta.get("tfs");
                        if (tfsObj instanceof Boolean) isTfs = (Boolean) tfsObj;
                        else if (tfsObj != null && "true".equalsIgnoreCase(String.valueOf(tfsObj))) isTfs = true;
                    }
                    String dbKey = isTfs ? groupBy.replace(".", "_") : groupBy;
                    matchDoc = buildNullMatch("almFields." + dbKey);
                    break;
            }
        } else {
            switch (groupBy) {
                // Items need both tfsProject and jiraProjectKey empty, because the project group
                // falls back from one to the other.
                case "project": matchDoc = new Document("$and", Arrays.asList(buildNullMatch("tfsProject"), buildNullMatch("jiraProjectKey"))); break;
                case "areaPath": matchDoc = buildNullMatch("tfsAreaPath"); break;
                case "iterationPath": matchDoc = buildNullMatch("tfsIterationPath"); break;
                case "tfsItemType": matchDoc = buildNullMatch("tfsItemType"); break;
                case "team":
                case "sprint": matchDoc = buildEmptyArrayMatch("teamContainers"); break;
                case "status": matchDoc = buildNullMatch("status"); break;
                // Items without any session board have no program board group.
                case "programBoardName": matchDoc = buildEmptyArrayMatch("sessionBoards"); break;
                case "issuetype": matchDoc = buildNullMatch("jiraFieldByKey.issuetype"); break;
                default:
                    Map<String, Object> fieldMeta = metaById != null ? metaById.get(groupBy) : null;
                    boolean isTfs = false;
                    if (fieldMeta != null) {
                        Object tfsObj = fieldMeta.get("tfs");
                        if (tfsObj instanceof Boolean) isTfs = (Boolean) tfsObj;
                        else if (tfsObj != null && "true".equalsIgnoreCase(String.valueOf(tfsObj))) isTfs = true;
                    }
                    // A TFS custom field has no value on an item when tfsFieldMap holds no element
                    // with that key, hence $not with $elemMatch.
                    if (isTfs) { matchDoc = new Document("tfsFieldMap", new Document("$not", new Document("$elemMatch", new Document("key", groupBy)))); } 
                    else { matchDoc = buildNullMatch("jiraFieldByKey." + groupBy); }
                    break;
            }
        }
        
        // Every branch above sets a match, so the test only guards against future groups without
        // one.
        if (matchDoc != null) pipeline.add(new Document("$match", matchDoc));
    }

    /**
     * Builds a null-safe $or match for a field.
     * Matches documents where the field is missing or null.
     *
     * @param fieldPath the field path to check
     * @return a MongoDB BSON Document representing the $or null-check
     */
    private Document buildNullMatch(String fieldPath) {
        return new Document("$or", Arrays.asList(
                new Document(fieldPath, new Document("$exists", false)),
                new Document(fieldPath, null)));
    }

    /**
     * Like buildNullMatch but also matching an empty array, for relation and reference arrays
     * where an empty list means no group.
     */
    private Document buildEmptyArrayMatch(String fieldPath) {
        return new Document("$or", Arrays.asList(
                new Document(fieldPath, new Document("$exists", false)),
                new Document(fieldPath, null),
                new Document(fieldPath, new Document("$size", 0))));
    }

    /**
     * Adds the group key as a filter on the request.
     * "No Group" is a sentinel meaning the group field is null/missing —
     * we use a dedicated _noGroupField filter key to signal a null-match.
     */
    private void addGroupKeyFilter(String groupBy, String groupKey,
                                   DependencyExplorerRequestDTO request) {
        // The filters map is created when absent so the group key can be added to it.
        if (request.getFilters() == null) {
            request.setFilters(new HashMap<>());
        }
        // "No Group" is sent back as the group key for the null bucket and becomes a
        // null-or-missing match through _noGroupField.
        if ("No Group".equals(groupKey)) {
            // Signal that we want items where this field is null/missing
            request.getFilters().put("_noGroupField", groupBy);
        } else if ("status".equals(groupBy)) {
            // Status groups are keyed by resolved title, not id, so a separate filter key makes
            // applyFilterOnItems match the looked-up title instead of status.$id.
            request.getFilters().put("_statusGroupKey", Arrays.asList(groupKey));
        } else if ("issuetype".equals(groupBy)) {
            // Issue type groups are keyed by name and matched on jiraFieldByKey.issuetype.name.
            request.getFilters().put("_issueTypeGroupKey", Arrays.asList(groupKey));
        } else {
            // Other groups reuse the ordinary filter of the same name; for example groupBy
            // "areaPath" with key "Proj\Team" sets filters.areaPath to ["Proj\Team"], replacing
            // any value already there.
            request.getFilters().put(groupBy, Arrays.asList(groupKey));
        }
    }

    /**
     * Returns the MongoDB collection name for BacklogItem group-by fields that hold ObjectId refs,
     * so we can $lookup the actual document title. Returns null if the field is not a ref type.
     */
    private String getBacklogItemGroupLookupCollection(String groupBy) {
        switch (groupBy) {
            case "teams":         return "team";
            case "sprintsKendis": return "container";
            case "kendisBoards":  return "session";      // BacklogItem.kendisBoards → Session
            case "solutionBoards":return "solutionBoard";
            case "batches":       return "baseItem";
            default:              return null;
        }
    }

    /**
     * Counts backlog items per group value for the org collection path. It applies the same
     * matches as the row query (tenant, not archived, selected accounts, active in a selected
     * collection, filters and statsFilter), then unwinds the group's array if needed, groups,
     * sorts by raw group value and, for relation groups, looks up titles. No rows are returned;
     * each GroupInfo carries a display key, the raw value the client sends back as groupKey, and
     * the count.
     */
    private DependencyExplorerResponseDTO fetchGroupsForBacklogItems(DependencyExplorerRequestDTO request,
                                                            String tenant,
                                                            List<ItemJiraDependency> orgDependencies) {
        // Stages are appended in order, and each $match narrows the previous result.
        List<Document> pipeline = new ArrayList<>();
        Document matchCriteria = new Document()
                .append("tenant", tenant)
                .append("archive", false);
        // Tenant and archive come first so later stages work only on live records of this tenant.
        pipeline.add(new Document("$match", matchCriteria));

        if (request.getSelectedOrgCollections() != null && !request.getSelectedOrgCollections().isEmpty()) {
            List<String> almAccountIds = new ArrayList<>();
            List<String> workspaceIds = new ArrayList<>();
            
            // Each selected collection supplies an account id and the collection (workspace) id.
            for (Map<String, Object> orgCollection : request.getSelectedOrgCollections()) {
                String almAccountId = (String) orgCollection.get("almAccountId");
                String workspaceId = (String) orgCollection.get("id");
                
                if (almAccountId != null && !almAccountId.trim().isEmpty()) {
                    almAccountIds.add(almAccountId);
                }
                if (workspaceId != null && !workspaceId.trim().isEmpty()) {
                    workspaceIds.add(workspaceId);
                }
            }
            
            if (!almAccountIds.isEmpty()) {
                // Backlog items without an almAccountId are kept alongside items of the selected
                // accounts.
                pipeline.add(new Document("$match", new Document("$or", Arrays.asList(
                    new Document("almAccountId", new Document("$in", almAccountIds)),
                    new Document("almAccountId", new Document("$exists", false)),
                    new Document("almAccountId", null)
                ))));
            }
            
            if (!workspaceIds.isEmpty()) {
                List<Document> orClauses = new ArrayList<>();
                for (String workspaceId : workspaceIds) {
                    // Example: for collection "c1" the clause is artRelationMap.c1.rowStatus = 0;
                    // an item matches when it is active in any selected collection.
                    orClauses.add(new Document("artRelationMap." + workspaceId + ".rowStatus", 0));
                }
                pipeline.add(new Document("$match", new Document("$or", orClauses)));
            }
        }

        // The dependency list lets hasDependency match backlog item ids at either end of a
        // dependency.
        applyFilterOnBacklogItems(request.getFilters(), pipeline, orgDependencies);

        List<String> statsFilterIds = request.getFilters() != null
                ? (List<String>) request.getFilters().get("statsFilter") : null;
        // statsFilter narrows the groups to backlog items at either end of the chosen
        // dependencies; if none of them is in the loaded list the result is an empty group list.
        if (statsFilterIds != null && !statsFilterIds.isEmpty() && orgDependencies != null) {
            Set<String> statsFilterIdSet = new HashSet<>(statsFilterIds);
            Set<String> matchingBacklogItemIds = new HashSet<>();
            
            for (ItemJiraDependency dep : orgDependencies) {
                if (statsFilterIdSet.contains(dep.getId())) {
                    if (PropertyValidator.isValid(dep.getSourceBacklogItemId())) {
                        matchingBacklogItemIds.add(dep.getSourceBacklogItemId());
                    }
                    if (PropertyValidator.isValid(dep.getTargetBacklogItemId())) {
                        matchingBacklogItemIds.add(dep.getTargetBacklogItemId());
                    }
                }
            }
            
            if (matchingBacklogItemIds.isEmpty()) {
                DependencyExplorerResponseDTO resp = new DependencyExplorerResponseDTO();
                resp.setGroups(new ArrayList<>()); return resp;
            }
            
            // Matched as ObjectIds because the ids collected from dependencies are strings.
            pipeline.add(new Document("$match", new Document("_id", new Document("$in", KendisUtils.getListAsObjectIds(new ArrayList<>(matchingBacklogItemIds))))));
        }

        // Meta entries decide how custom field groups are read and unwound.
        Map<String, Map<String, Object>> metaById = extractMetaMap(request.getFilters());

        Object groupExpr = getGroupByExpression(request.getGroupBy(), true, metaById);
        if (groupExpr == null) {
            DependencyExplorerResponseDTO resp = new DependencyExplorerResponseDTO();
            resp.setGroups(new ArrayList<>()); return resp;
        }

        // Unwinding must precede $group so array elements form separate groups.
        String unwindPath = getGroupByUnwindPath(request.getGroupBy(), true, metaById);
        if (unwindPath != null) {
            // preserveNullAndEmptyArrays keeps items with no relations so they land in the null
            // group.
            pipeline.add(new Document("$unwind", new Document("path", "$" + unwindPath).append("preserveNullAndEmptyArrays", true)));
        }

        // $sum of 1 counts documents per group value, after unwinding, so an item with two teams
        // counts once in each team group.
        pipeline.add(new Document("$group", new Document("_id", groupExpr).append("count", new Document("$sum", 1))));
        // Groups are sorted by raw value, so relation groups follow id order, not title order.
        pipeline.add(new Document("$sort", new Document("_id", 1)));

        String lookupCollection = getBacklogItemGroupLookupCollection(request.getGroupBy());
        if (lookupCollection != null) {
            // The lookup compares each document's _id as a string to the group value, because
            // relation ids are stored as strings.
            pipeline.add(new Document("$lookup", new Document()
                    .append("from", lookupCollection)
                    .append("let",  new Document("gid", "$_id"))
                    .append("pipeline", Arrays.asList(
                        new Document("$match", new Document("$expr",
                            new Document("$eq", Arrays.asList(new Document("$toString", "$_id"), "$$gid"))))))
                    .append("as", "_resolvedGroup")));
            // The first matching title is copied to _groupTitle; a deleted document leaves it
            // missing.
            pipeline.add(new Document("$addFields", new Document("_groupTitle",
                    new Document("$arrayElemAt", Arrays.<Object>asList("$_resolvedGroup.title", 0)))));
        }

        // The pipeline is built with org.bson.Document and converted to BasicDBObject because
        // DBCollection.aggregate takes DBObjects.
        List<DBObject> legacyPipeline = new ArrayList<>();
        for (Document doc : pipeline) legacyPipeline.add(new BasicDBObject(doc));

        DBCollection collection = customRepositoryImpl.getMongoTemplate().getCollection("backlogItem");
        AggregationOutput output = collection.aggregate(legacyPipeline);

        List<DependencyExplorerResponseDTO.GroupInfo> groups = new ArrayList<>();
        for (DBObject result : output.results()) {
            // A null group value stays null here so the branches below can give it the "No Group"
            // label.
            String rawId = result.get("_id") != null ? String.valueOf(result.get("_id")) : null;
            int count = ((Number) result.get("count")).intValue();
            // Relation groups show the looked-up title, falling back to the id when the document
            // is gone; the null group of a relation field goes to the else branch.
            if (lookupCollection != null && rawId != null) {
                String title = result.get("_groupTitle") != null
                        ? String.valueOf(result.get("_groupTitle")) : rawId;
                groups.add(new DependencyExplorerResponseDTO.GroupInfo(title, rawId, count));
            } else {
                // A null value is both shown and sent back as "No Group", which addGroupKeyFilter
                // turns into a null-or-missing match.
                String key = rawId != null ? rawId : "No Group";
                groups.add(new DependencyExplorerResponseDTO.GroupInfo(key, key, count));
            }
        }

        DependencyExplorerResponseDTO resp = new DependencyExplorerResponseDTO();
        resp.setGroups(groups); resp.setData(new ArrayList<>());
        return resp;
    }

    /**
     * Groups Items by the requested field value and returns group counts (no page data).
     */
    private DependencyExplorerResponseDTO fetchGroupsForItems(DependencyExplorerRequestDTO request,
                                                            String tenant) {
        // Stages are appended in the same order as the item row query so group counts match the
        // rows a group shows.
        List<Document> pipeline = new ArrayList<>();
        Document matchCriteria = new Document()
                .append("tenant", tenant)
                .append("archive", false);
        pipeline.add(new Document("$match", matchCriteria));

        if (request.getSelectedBoards() != null && !request.getSelectedBoards().isEmpty()) {
            List<ObjectId> sessionBoardObjectIds = new ArrayList<>();
            for (String boardId : request.getSelectedBoards()) {
                // Board ids must be valid ObjectId strings; new ObjectId throws on anything else.
                sessionBoardObjectIds.add(new ObjectId(boardId));
            }
            pipeline.add(new Document("$match", new Document("sessionBoards.$id", new Document("$in", sessionBoardObjectIds))));
        }

        Map<String, String> mapSessionBoardsToSessions = new HashMap<>();
        Set<String> allSessionIds = new HashSet<>();
        if (request.getSelectedSolBoards() != null && !request.getSelectedSolBoards().isEmpty()) {
            // Session titles per board are loaded first, so the solution match can include items
            // on the active boards of each solution's PI sessions, and programBoardName groups can
            // later show titles.
            mapSessionBoardsToSessions(request, mapSessionBoardsToSessions, allSessionIds, "title");
            Set<ObjectId> solutionBoardIds = new HashSet<>();
            // Selected solution boards without an id are skipped.
            for (Map<String, Object> sol : request.getSelectedSolBoards()) {
                String id = (String) sol.get("id");
                if (PropertyValidator.isValid(id)) solutionBoardIds.add(new ObjectId(id));
            }
            Set<ObjectId> sessionBoardObjectIds = new HashSet<>();
            for (String sessionBoardId : mapSessionBoardsToSessions.keySet()) {
                sessionBoardObjectIds.add(new ObjectId(sessionBoardId));
            }
            // Example: solution S with PI session P whose active board is B matches items on board
            // B or items whose solutionBoard is S.
            pipeline.add(new Document("$match", new Document("$or", Arrays.asList(
                new Document("sessionBoards.$id", new Document("$in", sessionBoardObjectIds)),
                new Document("solutionBoard.$id", new Document("$in", solutionBoardIds))))));
        }

        // The request filters add their matches, including any group key filter added by
        // addGroupKeyFilter.
        applyFilterOnItems(request, pipeline);

        List<String> statsFilterIds = request.getFilters() != null
                ? (List<String>) request.getFilters().get("statsFilter") : null;
        if (statsFilterIds != null && !statsFilterIds.isEmpty()) {
            // Unlike the backlog path, the dependencies named in statsFilter are loaded here by
            // id.
            List<ItemJiraDependency> statsDeps = itemJiraDependencyRepository.findByIdIn(statsFilterIds);
            Set<String> matchingItemIds = new HashSet<>();
            for (ItemJiraDependency dep : statsDeps) {
                if (PropertyValidator.isValid(dep.getSourceItemId())) matchingItemIds.add(dep.getSourceItemId());
                if (PropertyValidator.isValid(dep.getTargetItemId())) matchingItemIds.add(dep.getTargetItemId());
            }
            // No dependency ends means no item can match, so an empty group list is returned.
            if (matchingItemIds.isEmpty()) {
                DependencyExplorerResponseDTO resp = new DependencyExplorerResponseDTO();
                resp.setGroups(new ArrayList<>());
                return resp;
            }
            pipeline.add(new Document("$match", new Document("_id", new Document("$in", KendisUtils.getListAsObjectIds(new ArrayList<>(matchingItemIds))))));
        }

        Map<String, Map<String, Object>> metaById = extractMetaMap(request.getFilters());

        Object groupExpr = getGroupByExpression(request.getGroupBy(), false, metaById);
        if (groupExpr == null) {
            DependencyExplorerResponseDTO resp = new DependencyExplorerResponseDTO();
            resp.setGroups(new ArrayList<>());
            return resp;
        }

        // Adds lookups only for status, team and sprint; they must come before $group because the
        // group expression reads the resolved titles.
        addItemDbRefLookupStages(request.getGroupBy(), pipeline);

        String unwindPath = getGroupByUnwindPath(request.getGroupBy(), false, metaById);
        if (unwindPath != null) {
            pipeline.add(new Document("$unwind", new Document("path", "$" + unwindPath).append("preserveNullAndEmptyArrays", true)));
            if ("tfsFieldMap".equals(unwindPath)) {
                // After unwinding tfsFieldMap only the element for this field is kept, so other
                // TFS fields of the same item do not form groups.
                pipeline.add(new Document("$match", new Document("tfsFieldMap.key", request.getGroupBy())));
            }
        }

        // Counts items per group value; an unwound array counts an item once per element.
        pipeline.add(new Document("$group", new Document("_id", groupExpr).append("count", new Document("$sum", 1))));
        pipeline.add(new Document("$sort", new Document("_id", 1)));

        List<DBObject> legacyPipeline = new ArrayList<>();
        for (Document doc : pipeline) legacyPipeline.add(new BasicDBObject(doc));

        DBCollection collection = customRepositoryImpl.getMongoTemplate().getCollection("item");
        AggregationOutput output = collection.aggregate(legacyPipeline);

        List<DependencyExplorerResponseDTO.GroupInfo> groups = new ArrayList<>();
        for (DBObject result : output.results()) {
            // Item groups use the raw value as both key and value, with null shown as "No Group".
            String key = result.get("_id") != null ? String.valueOf(result.get("_id")) : "No Group";
            int count = ((Number) result.get("count")).intValue();
            groups.add(new DependencyExplorerResponseDTO.GroupInfo(key, key, count));
        }

        // When no solution boards were selected the title map is still empty and is filled now
        // from the selected boards, so program board groups can show session titles.
        if (mapSessionBoardsToSessions.isEmpty()) {
            mapSessionBoardsToSessions(request, mapSessionBoardsToSessions, allSessionIds, "title");
        }
        // Only programBoardName groups are renamed; others keep their raw values.
        resolveItemGroupDisplayNames(request.getGroupBy(), groups, mapSessionBoardsToSessions);

        DependencyExplorerResponseDTO resp = new DependencyExplorerResponseDTO();
        resp.setGroups(groups);
        resp.setData(new ArrayList<>());
        return resp;
    }

    /**
     * Indexes the request's "meta" list of field descriptors by id. A null filters map or a
     * missing list gives an empty map, entries without an id are skipped, and a later entry with
     * the same id replaces an earlier one.
     */
    private Map<String, Map<String, Object>> extractMetaMap(Map<String, Object> filters) {
        Map<String, Map<String, Object>> metaById = new HashMap<>();
        if (filters == null) return metaById;
        List<Map<String, Object>> metaList = (List<Map<String, Object>>) filters.get("meta");
        if (metaList != null) {
            for (Map<String, Object> metaItem : metaList) {
                Object idObj = metaItem.get("id");
                // The id is turned into a string so numeric and text ids look up the same way.
                if (idObj != null) metaById.put(String.valueOf(idObj), metaItem);
            }
        }
        return metaById;
    }

    /**
     * Fetches items using MongoDB aggregation pipeline
     */
    private List<Item> fetchItemsWithDependenciesAggregation(DependencyExplorerRequestDTO request, 
                                                           String tenant,
                                                           int page, 
                                                           int size,
                                                           List<ItemJiraDependency> jiraDependencies,
                                                           Map<String, String> mapSessionBoardsToSessions,
                                                           int[] outTotalCount) {
        
        // Stages: match tenant and boards, apply filters, project, count a copy, then sort, skip
        // and limit.
        List<Document> pipeline = new ArrayList<>();
        
        Document matchCriteria = new Document()
                .append("tenant", tenant)
                .append("archive", false);

        
        pipeline.add(new Document("$match", matchCriteria));

        // Build session boards and solution boards filter
        if (request.getSelectedBoards() != null && !request.getSelectedBoards().isEmpty()) {
            // Selected board ids must be valid ObjectId strings.
            List<ObjectId> sessionBoardObjectIds = new ArrayList<>();
            for (String boardId : request.getSelectedBoards()) {
                sessionBoardObjectIds.add(new ObjectId(boardId));
            }
            // Items match when any of their session boards is selected.
            pipeline.add(new Document("$match", new Document("sessionBoards.$id", new Document("$in", sessionBoardObjectIds))));
        }
        if (request.getSelectedSolBoards() != null && !request.getSelectedSolBoards().isEmpty()) {
            Set<ObjectId> solutionBoardObjectIds = new HashSet<>();
            for (Map<String, Object> sb : request.getSelectedSolBoards()) {
                // Every selected solution board must carry a valid id; a null or non-hex id makes
                // new ObjectId throw.
                solutionBoardObjectIds.add(new ObjectId((String) sb.get("id")));
            }
            Set<ObjectId> sessionBoardObjectIds = new HashSet<>();
            // Board ids come from the title map built by mapSessionBoardsToSessions, so items on
            // the active boards of the solution's sessions match too.
            for (String sessionBoardId : mapSessionBoardsToSessions.keySet()) {
                sessionBoardObjectIds.add(new ObjectId(sessionBoardId));
            }

            // Items match when they are on one of those boards or belong directly to a selected
            // solution board.
            pipeline.add(new Document("$match", new Document("$or", java.util.Arrays.asList(
                    new Document("sessionBoards.$id", new Document("$in", sessionBoardObjectIds)),
                    new Document("solutionBoard.$id", new Document("$in", solutionBoardObjectIds))
            ))));
        }

        // Filters run before the projection, so they may test any stored field.
        applyFilterOnItems(request, pipeline);

        // Project only the fields needed
        pipeline.add(new Document("$project", new Document()
                .append("_id", 1)
                .append("title", 1)
                .append("tfsId", 1)
                .append("jiraId", 1)
                .append("jiraKey", 1)
                .append("jiraURL", 1)
                .append("tfsURL", 1)
                .append("teamContainers", 1)
                .append("status", 1)
                .append("type", 1)
                .append("tfsProject", 1)
                .append("tfsAreaPath", 1)
                .append("tfsIterationPath", 1)
                .append("sessionBoardId", new Document("$arrayElemAt", java.util.Arrays.asList("$sessionBoards.$id", 0)))
                .append("jiraFieldByKey", 1)
                .append("jiraProjectKey", 1)
                .append("tfsItemType", 1)
                .append("tfsFieldMap", 1)
                .append("solutionBoard", 1)
                .append("jiraDependencies", 1)
        ));
        
        // The count pipeline copies the stages so far, before sort, skip and limit, so it counts
        // every match.
        List<Document> countPipeline = new ArrayList<>(pipeline);
        countPipeline.add(new Document("$count", "total"));
        
        // Converted to DBObjects for the DBCollection.aggregate call.
        List<DBObject> legacyCountPipeline = new ArrayList<>();
        for (Document doc : countPipeline) {
            legacyCountPipeline.add(new BasicDBObject(doc));
        }
        
        DBCollection countCollection = customRepositoryImpl.getMongoTemplate().getCollection("item");
        AggregationOutput countOutput = countCollection.aggregate(legacyCountPipeline);
        
        int totalCount = 0;
        // $count emits no document when nothing matches, leaving the total at 0.
        for (DBObject countResult : countOutput.results()) {
            totalCount = ((Number) countResult.get("total")).intValue();
        }

        // Sort stages may add lookup and lowercase fields; they are added after counting because
        // they do not change the number of rows.
        addSortStages(request, false, pipeline);

        // Example: page 2 with size 50 skips 100 rows and returns at most 50.
        pipeline.add(new Document("$skip", page * size));
        pipeline.add(new Document("$limit", size));
        
        List<DBObject> legacyPipeline = new ArrayList<>();
        for (Document doc : pipeline) {
            legacyPipeline.add(new BasicDBObject(doc));
        }

        DBCollection collection = customRepositoryImpl.getMongoTemplate().getCollection("item");
        AggregationOutput aggregationOutput = collection.aggregate(legacyPipeline);

        List<Item> items = new ArrayList<>();
        // Results are read in sorted order, so the returned list keeps the grid's sort.
        for (DBObject result : aggregationOutput.results()) {
            // The converter maps the projected document onto Item; sessionBoards was projected
            // away and is rebuilt below from sessionBoardId.
            Item item = mongoTemplate.getConverter().read(Item.class, result);
            // Restore sessionBoards from sessionBoardId projection field
            if (result.containsField("sessionBoardId")) {
                // Only the first session board id survives the projection, so the rebuilt list has
                // one board with just its id.
                String sessionBoardId = String.valueOf(result.get("sessionBoardId"));
                SessionBoard sb = new SessionBoard();
                sb.setId(sessionBoardId);
                item.setSessionBoards(new ArrayList<>());
                item.getSessionBoards().add(sb);
            }
            // Skip items left without dependencies when the stats filter applies
            boolean statsFilterApplied = applyStatsFilterToItem(request.getFilters(), item);
            // applyStatsFilterToItem removes dependencies not named in statsFilter; items left
            // with none are skipped, so a page may hold fewer rows than the limit.
            if (statsFilterApplied && (item.getJiraDependencies() == null || item.getJiraDependencies().isEmpty())) {
                continue;
            }
            items.add(item);

            // Kept dependencies feed batchFetchItemNames, which loads their far ends.
            if (PropertyValidator.isValid(item) && PropertyValidator.isValid(item.getJiraDependencies())) {
                jiraDependencies.addAll(item.getJiraDependencies());
            }
        }
        LOGGER.info("Fetched {} items with dependencies", items.size());
        // The total is reported even when items were skipped above.
        if (outTotalCount != null && outTotalCount.length > 0) {
            outTotalCount[0] = totalCount;
        }
        return items;
    }

    /**
     * Fetch backlog items using aggregation
     */
    private List<BacklogItem> fetchBacklogItemsWithDependenciesAggregation(DependencyExplorerRequestDTO request,
                                                                           String tenant, int page, int size,
                                                                           List<ItemJiraDependency> orgDependencies, int[] outTotalCount) {

        // Stages: match tenant and collections, apply filters, project, count a copy, then sort,
        // skip and limit, and finally refresh cached relation titles.
        List<Document> pipeline = new ArrayList<>();

        // Match stage 1: tenant and archive filter
        Document matchCriteria = new Document()
                .append("tenant", tenant)
                .append("archive", false);

        // Tenant and archive come first so later stages only see live records of this tenant.
        pipeline.add(new Document("$match", matchCriteria));

        // Match stage 2: almAccountId filter if selectedOrgCollections present
        if (request.getSelectedOrgCollections() != null && !request.getSelectedOrgCollections().isEmpty()) {
            // Account ids and collection ids are gathered from the same selected collection
            // entries.
            List<String> almAccountIds = new ArrayList<>();
            List<String> workspaceIds = new ArrayList<>(); // For artRelationMap filtering

            for (Map<String, Object> orgCollection : request.getSelectedOrgCollections()) {
                String almAccountId = (String) orgCollection.get("almAccountId");
                String workspaceId = (String) orgCollection.get("id"); // fromWS ID

                if (almAccountId != null && !almAccountId.trim().isEmpty()) {
                    almAccountIds.add(almAccountId);
                }

                if (workspaceId != null && !workspaceId.trim().isEmpty()) {
                    workspaceIds.add(workspaceId);
                }
            }

            // Backlog items without an almAccountId are kept together with those of the selected
            // accounts.
            if (!almAccountIds.isEmpty()) {
                // Keep items of the selected accounts and items without an almAccountId
                pipeline.add(new Document("$match", new Document("$or", Arrays.asList(
                        new Document("almAccountId", new Document("$in", almAccountIds)),
                        new Document("almAccountId", new Document("$exists", false)),
                        new Document("almAccountId", null)
                ))));
            }


            // Match stage 3: artRelationMap filter for the specific fromWS IDs with rowStatus = 0
            if (!workspaceIds.isEmpty()) {
                // Create OR conditions for each workspace ID
                List<Document> orClauses = new ArrayList<>();

                // One clause per selected collection; a backlog item matches when it is active in
                // any of them.
                for (String workspaceId : workspaceIds) {
                    String rowStatusKey = "artRelationMap." + workspaceId + ".rowStatus";

                    orClauses.add(new Document(rowStatusKey, 0));
                }

                pipeline.add(new Document("$match", new Document("$or", orClauses)));

            }
        }

        // Match stage 4: additional filters (apply AFTER artRelationMap filtering)
        applyFilterOnBacklogItems(request.getFilters(), pipeline, orgDependencies);

        // Project stage: include almAccountId, artRelationMap, and other fields
        pipeline.add(new Document("$project", new Document()
                .append("_id", 1)
                .append("title", 1)
                .append("almItemId", 1)
                .append("kendisKey", 1)
                .append("almType", 1)
                .append("storyPoints", 1)
                .append("almAccountId", 1)
                .append("status", 1)
                .append("type", 1)
                .append("fields", 1)
                .append("almFields", 1)
                .append("boardRelations", 1)
                .append("batchRelations", 1)
                .append("teamContainerRelations", 1)
                .append("solutionRelations", 1)
                .append("url", 1)
                .append("artRelationMap", 1)
        ));

        // Execute count pipeline
        List<Document> countPipeline = new ArrayList<>(pipeline);
        // Counted before sort, skip and limit, so the total covers every match.
        countPipeline.add(new Document("$count", "total"));

        List<DBObject> legacyCountPipeline = new ArrayList<>();
        for (Document doc : countPipeline) {
            legacyCountPipeline.add(new BasicDBObject(doc));
        }

        DBCollection countCollection = customRepositoryImpl.getMongoTemplate().getCollection("backlogItem");
        AggregationOutput countOutput = countCollection.aggregate(legacyCountPipeline);

        // $count gives no document when nothing matches, so the total stays 0.
        int totalCount = 0;
        for (DBObject countResult : countOutput.results()) {
            totalCount = ((Number) countResult.get("total")).intValue();
        }

        // Sort stages
        addSortStages(request, true, pipeline);

        // Pagination: skip and limit for page and size
        pipeline.add(new Document("$skip", page * size));
        pipeline.add(new Document("$limit", size));

        // Execute pipeline using legacy DBObject types
        List<DBObject> legacyPipeline = new ArrayList<>();
        for (Document doc : pipeline) {
            legacyPipeline.add(new BasicDBObject(doc));
        }

        DBCollection collection = customRepositoryImpl.getMongoTemplate().getCollection("backlogItem");
        AggregationOutput aggregationOutput = collection.aggregate(legacyPipeline);

        List<BacklogItem> backlogItems = new ArrayList<>();

        // Sets collecting the metadata ids to cache
        Set<String> sessionIds = new HashSet<>();
        // Id sets for each kind of relation title to cache; they stay empty unless a refresh is
        // needed.
        Set<String> batchIds = new HashSet<>();
        Set<String> teamIds = new HashSet<>();
        Set<String> sprintIds = new HashSet<>();
        Set<String> solutionBoardIds = new HashSet<>();

        // Cache key built from the selected collections
        String cacheKey = buildCacheKeyForCollections(request.getSelectedOrgCollections());
        // Set below when the selected collections call for fresh relation titles.
        boolean refreshCache = false;
        lastCacheKey = null;

        // shouldRefreshMetadataCache returns false for an empty key, so nothing is refetched when
        // no collection ids are selected.
        if (shouldRefreshMetadataCache(cacheKey)) {
            refreshCache = true;
        }

        for (DBObject result : aggregationOutput.results()) {
            // The converter maps each projected document onto BacklogItem, including its relation
            // arrays.
            BacklogItem backlogItem = mongoTemplate.getConverter().read(BacklogItem.class, result);
            backlogItems.add(backlogItem);

            // Collect IDs for batch fetch only if cache refresh needed
            if (refreshCache) {
                // Ids are gathered from the rows of this page so titles are fetched with one query
                // per relation kind.
                collectMetadataIdsFromBacklogItem(backlogItem, sessionIds, batchIds, teamIds, sprintIds, solutionBoardIds);
            }
        }

        // Batch fetch and cache metadata only if needed
        if (refreshCache) {
            // Stores id-to-title maps under "sessions", "batches", "teams", "sprints" and
            // "solutionBoards"; it runs before conversion because
            // assignAdditionalMetadataToBacklogItemDto reads those maps.
            fetchAndCacheBacklogItemMetadata(sessionIds, batchIds, teamIds, sprintIds, solutionBoardIds, tenant);
            // Records the collections whose titles were just fetched.
            lastCacheKey = cacheKey;

        }

        // Reported through the caller's one-element array.
        if (outTotalCount != null && outTotalCount.length > 0) {
            outTotalCount[0] = totalCount;
        }

        return backlogItems;
    }

    /**
     * Fetch ItemJiraDependency objects for organization collections when org collections are selected
     *
     * @param selectedOrgCollection - List of selected organization collections
     * @param filters               - Additional filters
     * @return List of ItemJiraDependency objects
     */
    @Override
    public List<ItemJiraDependency> fetchItemJiraDependenciesForOrgCollections(
            List<Map<String, Object>> selectedOrgCollection, Map<String, Object> filters) {

        // Dependencies are scoped to the tenant of the current user context.
        String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
        List<ItemJiraDependency> dependencies = new ArrayList<>();

        // Extract almAccountIds from selected org collections
        if (selectedOrgCollection == null || selectedOrgCollection.isEmpty()) {
            return dependencies;
        }

        // Only non-blank account ids are used; collections without one add nothing.
        List<String> almAccountIds = new ArrayList<>();
        for (Map<String, Object> orgCollection : selectedOrgCollection) {
            String almAccountId = (String) orgCollection.get("almAccountId");
            if (almAccountId != null && !almAccountId.trim().isEmpty()) {
                almAccountIds.add(almAccountId);
            }
        }

        // No account ids means no dependency can match, so an empty list is returned without a
        // query.
        if (almAccountIds.isEmpty()) {
            return dependencies;
        }

        // Build query for ItemJiraDependency
        Query query = new Query();
        query.addCriteria(Criteria.where("tenant").is(tenant));
        query.addCriteria(Criteria.where("archive").is(false));
        // isOrg marks collection-level dependencies, and almId ties each one to one of the
        // selected accounts.
        query.addCriteria(Criteria.where("isOrg").is(true));
        query.addCriteria(Criteria.where("almId").in(almAccountIds));

        // Handle statsFilter if present
        if (filters != null && filters.containsKey("statsFilter")) {
            List<String> dependencyIds = (List<String>) filters.get("statsFilter");
            // statsFilter narrows the result to the listed dependency ids; an empty list leaves it
            // unchanged, and a null value under the key throws on isEmpty.
            if (!dependencyIds.isEmpty()) {
                query.addCriteria(Criteria.where("_id").in(KendisUtils.getListAsObjectIds(dependencyIds)));

            }
        }

        // Fetch ItemJiraDependency objects
        dependencies = mongoTemplate.find(query, ItemJiraDependency.class);

        // The count logged is the number of dependencies matched for the selected accounts.
        LOGGER.info("Fetched {} ItemJiraDependencies for org collections", dependencies.size());

        return dependencies;
    }

    /**
     * Convert BacklogItem and ItemJiraDependency objects to dependency grid format
     * Uses in-memory maps for O(1) lookups
     */
    private List<Map<String, Object>> convertBacklogItemsToDto(List<BacklogItem> backlogItems,
                                                               List<ItemJiraDependency> allDependencies,
                                                               Map<String, Map<String, String>> backlogItemNamesMap,
                                                               Map<String, String> tfsLinkTypeMap,
                                                               DependencyExplorerRequestDTO request) {
        // Rows are added in the order of the backlog items, which is the sorted order of the page.
        List<Map<String, Object>> dtoList = new ArrayList<>();

        // Create dependency maps for efficient lookup: Key = backlogItemId, Value = List<ItemJiraDependency>
        Map<String, List<ItemJiraDependency>> sourceDepMap = new HashMap<>();
        // Dependencies are indexed by source and by target backlog item id, so each one shows as
        // outward on its source row and inward on its target row.
        Map<String, List<ItemJiraDependency>> targetDepMap = new HashMap<>();
        String hasDependencyFilter = "";
        boolean isStatsFilterApplied = false;
        // statsFilter and hasDependency are read from the request filters; a null request, as sent
        // by the tree view, applies neither.
        if(request!=null && request.getFilters()!=null && request.getFilters().containsKey("statsFilter")){
            List<String> dependencyIds = (List<String>) request.getFilters().get("statsFilter");
            if(dependencyIds!=null && !dependencyIds.isEmpty()){
                isStatsFilterApplied = true;
            }
            // hasDependency is read only when a statsFilter key is also present.
            if(request.getFilters().containsKey("hasDependency")){
                hasDependencyFilter = (String) request.getFilters().get("hasDependency");
            }

        }
        boolean isTargetFilterApplied = false;
        if(request!=null) {
             // With active target filters, dependencies whose far end is not in
             // backlogItemNamesMap are dropped, and rows left without dependencies are dropped
             // too.
             isTargetFilterApplied = hasActiveTargetFilters(request.getTargetFilters());
        }
        // Populate dependency maps for efficient lookup
        for (ItemJiraDependency dep : allDependencies) {
            // A dependency without a source or target id is only indexed on the side it has.
            if (PropertyValidator.isValid(dep.getSourceBacklogItemId())) {
                sourceDepMap.computeIfAbsent(dep.getSourceBacklogItemId(), k -> new ArrayList<>()).add(dep);
            }
            if (PropertyValidator.isValid(dep.getTargetBacklogItemId())) {
                targetDepMap.computeIfAbsent(dep.getTargetBacklogItemId(), k -> new ArrayList<>()).add(dep);
            }
        }

        // Process each backlog item
        for (BacklogItem backlogItem : backlogItems) {
            Map<String, Object> dto = new HashMap<>();
            String backlogItemId = backlogItem.getId();

            // Basic item properties
            dto.put("title", backlogItem.getTitle());
            dto.put("almType", backlogItem.getAlmType());
            dto.put("storyPoints", backlogItem.getStoryPoints());

            // item_id prefers the ALM item id and falls back to kendisKey.
            if (backlogItem.getAlmItemId() != null) {
                dto.put("item_id", backlogItem.getAlmItemId());
            } else {
                dto.put("item_id", backlogItem.getKendisKey());
            }

            dto.put("item_ObjectId", backlogItem.getId());
            //safe status
            dto.put("status", backlogItem.getStatus() != null ? backlogItem.getStatus().getTitle() : "-");
            // Rows without a status show "-" with category "Misc".
            dto.put("statusCategory", backlogItem.getStatus() != null && backlogItem.getStatus().getCategory() != null ? backlogItem.getStatus().getCategory() : "Misc");
            dto.put("type", backlogItem.getType());
            dto.put("url", backlogItem.getUrl());

            // Project, area path and iteration path come from the fields map when it is present.
            Map fields = backlogItem.getFields();
            if (PropertyValidator.isValid(fields)) {
                dto.put("project", fields.get("tfsProject"));
                dto.put("areaPath", fields.get("tfsAreaPath"));
                dto.put("iterationPath", fields.get("tfsIterationPath"));

            }

            // Add additional metadata (session, boards, teams, etc.)
            assignAdditionalMetadataToBacklogItemDto(backlogItem, dto);

            // Build outward dependencies (this item is source)
            List<Map<String, Object>> outwardDependencies = new ArrayList<>();
            // Outward list: dependencies whose source is this row.
            List<ItemJiraDependency> outwardDeps = sourceDepMap.get(backlogItemId);
            if (PropertyValidator.isValid(outwardDeps)) {
                for (ItemJiraDependency dep : outwardDeps) {
                    Map<String, Object> depInfo = new HashMap<>();

                    // Dependency details
                    if (PropertyValidator.isValid(dep.getWfStatus())) {
                        depInfo.put("status", dep.getWfStatus().getTitle());
                    } else {
                        // A dependency without a workflow status shows "To Do".
                        depInfo.put("status", "To Do");
                    }
                    // depId falls back to the literal "DEP-" when the dependency has no key.
                    depInfo.put("depId", dep.getKendisKey() != null ? dep.getKendisKey() : "DEP-");
                    depInfo.put("summary", dep.getDescription());
                    depInfo.put("description", dep.getRichDescription());
                    if (PropertyValidator.isValid(dep.getResponsible())) {
                        depInfo.put("responsible", dep.getResponsible().getFullName());
                    } else {
                        depInfo.put("responsible", "-");
                    }
                    if (PropertyValidator.isValid(dep.getDueDate())) {
                        depInfo.put("dueDate", dep.getDueDate());
                    } else {
                        depInfo.put("dueDate", null);
                    }

                    // Link type
                    if (dep.getIsTFS() != null && dep.getIsTFS()) {
                        // TFS links show the display name from tfsLinkTypeMap when known, or else
                        // the raw reference name.
                        if (tfsLinkTypeMap.get(dep.getTfsLinkType()) != null) {
                            depInfo.put("linkType", tfsLinkTypeMap.get(dep.getTfsLinkType()));
                        } else {
                            depInfo.put("linkType", dep.getTfsLinkType());
                        }
                    } else if (dep.getLinkType() != null) {
                        // Jira links show the name of their stored link type.
                        depInfo.put("linkType", dep.getLinkType().getName());
                    }

                    // Target item details
                    if (PropertyValidator.isValid(dep.getTargetBacklogItemId())) {
                        // The far end's details come from backlogItemNamesMap, which holds only
                        // items that passed the target filters.
                        Map<String, String> targetItem = backlogItemNamesMap.get(dep.getTargetBacklogItemId());
                        if (PropertyValidator.isValid(targetItem)) {
                            depInfo.put("almType", targetItem.get("almType"));
                            depInfo.put("storyPoints", targetItem.get("storyPoints"));
                            if (targetItem.get("almItemId") != null) {
                                depInfo.put("itemId", targetItem.get("almItemId"));
                            } else {
                                depInfo.put("itemId", targetItem.get("kendisKey"));
                            }

                            depInfo.put("itemName", targetItem.get("title"));
                            depInfo.put("item_ObjectId", targetItem.get("id"));
                            depInfo.put("itemUrl", targetItem.get("url"));
                        }else{
                            if(!isTargetFilterApplied) {
                                // If target item not found, still add minimal info
                            } else {
                                // With target filters, a dependency whose target item was filtered
                                // out is dropped from the row.
                                continue; // Skip adding this dependency if filter is applied and target item not found
                            }
                        }

                    } else if (PropertyValidator.isValid(dep.getTargetTFSItem())) {
                        // A far end known only as an embedded TFS snapshot cannot be tested
                        // against target filters, so it is shown only when no target filter is
                        // active.
                        if(!isTargetFilterApplied) {
                            depInfo.put("itemId", dep.getTargetTFSItem().getTfsId());
                            depInfo.put("itemUrl", dep.getTargetTFSItem().getUrl());
                        }else{
                            continue; // Skip TFS targets when a target filter is applied
                        }
                    }

                    // objectId is the dependency's own id, used to open it from the row.
                    depInfo.put("objectId", dep.getId());

                    outwardDependencies.add(depInfo);
                }
            }

            // Build inward dependencies (this item is target)
            List<Map<String, Object>> inwardDependencies = new ArrayList<>();
            // Inward list: dependencies whose target is this row.
            List<ItemJiraDependency> inwardDeps = targetDepMap.get(backlogItemId);
            if (PropertyValidator.isValid(inwardDeps)) {
                for (ItemJiraDependency dep : inwardDeps) {
                    Map<String, Object> depInfo = new HashMap<>();

                    // Dependency details
                    if (PropertyValidator.isValid(dep.getWfStatus())) {
                        depInfo.put("status", dep.getWfStatus().getTitle());
                    } else {
                        depInfo.put("status", "To Do");
                    }
                    depInfo.put("depId", dep.getKendisKey() != null ? dep.getKendisKey() : "DEP-");
                    depInfo.put("summary", dep.getDescription());
                    depInfo.put("description", dep.getRichDescription());
                    if (PropertyValidator.isValid(dep.getResponsible())) {
                        depInfo.put("responsible", dep.getResponsible().getFullName());
                    } else {
                        depInfo.put("responsible", "-");
                    }
                    if (PropertyValidator.isValid(dep.getDueDate())) {
                        depInfo.put("dueDate", dep.getDueDate());
                    } else {
                        depInfo.put("dueDate", null);
                    }
                    // Link type
                    if (dep.getIsTFS() != null && dep.getIsTFS()) {
                        // Inward rows name the link from the target's side: "Dependency-Forward"
                        // is looked up as "Dependency-Reverse".
                        String targetLinkType = dep.getTfsLinkType().replace("Forward", "Reverse");
                        if (tfsLinkTypeMap.get(targetLinkType) != null) {
                            depInfo.put("linkType", tfsLinkTypeMap.get(targetLinkType));
                        } else {
                            depInfo.put("linkType", targetLinkType);
                        }
                    } else if (dep.getLinkType() != null) {
                        depInfo.put("linkType", dep.getLinkType().getName());
                    }

                    // Source item details
                    if (PropertyValidator.isValid(dep.getSourceBacklogItemId())) {
                        // The far end of an inward dependency is its source item.
                        Map<String, String> sourceItem = backlogItemNamesMap.get(dep.getSourceBacklogItemId());
                        if (PropertyValidator.isValid(sourceItem)) {
                            depInfo.put("almType", sourceItem.get("almType"));
                            depInfo.put("storyPoints", sourceItem.get("storyPoints"));
                            if (sourceItem.get("almItemId") != null) {
                                depInfo.put("itemId", sourceItem.get("almItemId"));
                            } else {
                                depInfo.put("itemId", sourceItem.get("kendisKey"));
                            }

                            depInfo.put("itemName", sourceItem.get("title"));
                            depInfo.put("item_ObjectId", sourceItem.get("id"));
                            depInfo.put("itemUrl", sourceItem.get("url"));
                        }else{
                            // As for targets, a filtered-out source drops the dependency only when
                            // target filters are active.
                            if(!isTargetFilterApplied) {
                                // If source item not found, still add minimal info
                            } else {
                                continue; // Skip adding this dependency if filter is applied and source item not found
                            }
                        }

                    } else if (PropertyValidator.isValid(dep.getSourceTFSItem())) {
                        // Source snapshots are shown only without target filters.
                        if(!isTargetFilterApplied) {
                            depInfo.put("itemId", dep.getSourceTFSItem().getTfsId());
                            depInfo.put("itemUrl", dep.getSourceTFSItem().getUrl());
                        }else{
                            continue; // Skip TFS sources when a target filter is applied
                        }
                    }

                    depInfo.put("objectId", dep.getId());

                    inwardDependencies.add(depInfo);
                }
            }


            boolean includeItem;
            // Example: hasDependency "yes" or any active target filter keeps rows with at least
            // one dependency; any other non-blank hasDependency such as "no" keeps rows without
            // dependencies; with neither every row is kept.
            if(PropertyValidator.isValid(hasDependencyFilter) || isTargetFilterApplied){
                if(!hasDependencyFilter.equalsIgnoreCase("yes") && !isTargetFilterApplied){
                    // Only items without dependencies are kept
                    includeItem = inwardDependencies.isEmpty() && outwardDependencies.isEmpty();
                }else{
                    // Only items with dependencies are kept
                    includeItem = !inwardDependencies.isEmpty() || !outwardDependencies.isEmpty();
                }
            }else{
                includeItem = true;
            }
            if(!includeItem){
                continue;
            }

            // Dependency lists are attached only to rows that passed the checks above.
            dto.put("inwardDependencies", inwardDependencies);
            dto.put("outwardDependencies", outwardDependencies);


            // add work item (almFields) key values to dto; keys differ between work items so they are added dynamically

            Map<String, Object> almFields = backlogItem.getAlmFields();
            // almFields keys vary per work item, so each present field becomes its own column.
            if (PropertyValidator.isValid(almFields)) {
                for (Map.Entry<String, Object> entry : almFields.entrySet()) {
                    String key = entry.getKey();
                    Object value = entry.getValue();
                    if (PropertyValidator.isValid(key) && value != null) {
                        // Convert key to match dto key format
                        key = key.replace('_', '.');
                        // TFS keys store dots as underscores, so "Custom_Risk" is put back under
                        // the column id "Custom.Risk"; a value for an existing column key replaces
                        // it.
                        dto.put(key, value);
                    }
                }
            }

            // With statsFilter, rows whose dependencies were all dropped are left out.
            if(isStatsFilterApplied){
                if(inwardDependencies.isEmpty() && outwardDependencies.isEmpty()) {
                } else {
                    dtoList.add(dto);
                }
            }else {
                dtoList.add(dto);
            }


        }

        return dtoList;
    }

	/**
	 * Assigns additional metadata to the BacklogItem DTO like "Kendis Boards",
	 * "Solution Boards", "Teams", "Batches", "Sprints"
	 * 
	 * @param backlogItem The BacklogItem to extract metadata from
	 * @param dto         The DTO map to add metadata to
	 */
	private void assignAdditionalMetadataToBacklogItemDto(BacklogItem backlogItem, Map<String, Object> dto) {
		// Null input leaves the row unchanged.
		if (backlogItem == null || dto == null) {
			return;
		}

		// Get cached metadata maps
		Map<String, String> sessionsMap = (Map<String, String>) metadataCache.getOrDefault("sessions", new HashMap<>());
		// Titles come only from metadataCache; a relation kind with no cached map reads from an
		// empty map and adds no column.
		Map<String, String> teamsMap = (Map<String, String>) metadataCache.getOrDefault("teams", new HashMap<>());
		Map<String, String> sprintsMap = (Map<String, String>) metadataCache.getOrDefault("sprints", new HashMap<>());
		Map<String, String> solutionMap = (Map<String, String>) metadataCache.getOrDefault("solutionBoards", new HashMap<>());
		Map<String, String> batchesMap = (Map<String, String>) metadataCache.getOrDefault("batches", new HashMap<>());

		// Process Board Relations (Session Boards / Kendis Boards)
		if (PropertyValidator.isValid(backlogItem.getBoardRelations())) {
			// An empty relation list adds no column.
			if (!backlogItem.getBoardRelations().isEmpty()) {
				// LinkedHashSet keeps relation order and drops repeated titles before they are
				// joined with ", ".
				Set<String> sessionNames = new LinkedHashSet<>();
				for (BaseItemLink boardLink : backlogItem.getBoardRelations()) {
					if (PropertyValidator.isValid(boardLink.getSessionId())) {
						String sessionTitle = sessionsMap.get(boardLink.getSessionId());
						if (PropertyValidator.isValid(sessionTitle)) {
							sessionNames.add(sessionTitle);
						}
					}
				}
				// Ids without a cached title are skipped, and a row with none found gets no
				// kendisBoards column.
				if (!sessionNames.isEmpty()) {
					dto.put("kendisBoards", String.join(", ", sessionNames));
				}
			}
		}

		// Process Solution Relations (Solution Boards)
		if (PropertyValidator.isValid(backlogItem.getSolutionRelations())) {
			if (!backlogItem.getSolutionRelations().isEmpty()) {
				Set<String> solutionNames = new LinkedHashSet<>();
				for (BaseItemLink boardLink : backlogItem.getSolutionRelations()) {
					if (PropertyValidator.isValid(boardLink.getSolutionId())) {
						String solutionTitle = solutionMap.get(boardLink.getSolutionId());
						if (PropertyValidator.isValid(solutionTitle)) {
							solutionNames.add(solutionTitle);
						}
					}
				}
				if (!solutionNames.isEmpty()) {
					dto.put("solutionBoards", String.join(", ", solutionNames));
				}
			}
		}

		// Process Batch Relations (Batches)
		if (PropertyValidator.isValid(backlogItem.getBatchRelations())) {
			if (!backlogItem.getBatchRelations().isEmpty()) {
				Set<String> batchNames = new LinkedHashSet<>();
				for (BaseItemLink boardLink : backlogItem.getBatchRelations()) {
					if (PropertyValidator.isValid(boardLink.getBaseItemId())) {
						String batchTitle = batchesMap.get(boardLink.getBaseItemId());
						if (PropertyValidator.isValid(batchTitle)) {
							batchNames.add(batchTitle);
						}
					}
				}
				if (!batchNames.isEmpty()) {
					dto.put("batches", String.join(", ", batchNames));
				}
			}
		}

		// Process Team Container Relations (Teams and Sprints)
		if (PropertyValidator.isValid(backlogItem.getTeamContainerRelations())) {
			if (!backlogItem.getTeamContainerRelations().isEmpty()) {
				// Team and sprint names are collected together because one relation entry can
				// carry both ids.
				Set<String> teamNames = new LinkedHashSet<>();
				Set<String> sprintNames = new LinkedHashSet<>();

				// Each team container relation can supply a team title, a sprint title, or both.
				for (BaseItemLink teamContainerLink : backlogItem.getTeamContainerRelations()) {
					// Get team name
					if (PropertyValidator.isValid(teamContainerLink.getTeamId())) {
						String teamTitle = teamsMap.get(teamContainerLink.getTeamId());
						if (PropertyValidator.isValid(teamTitle)) {
							teamNames.add(teamTitle);
						}
					}

					// Get sprint name
					if (PropertyValidator.isValid(teamContainerLink.getSprintId())) {
						String sprintTitle = sprintsMap.get(teamContainerLink.getSprintId());
						if (PropertyValidator.isValid(sprintTitle)) {
							sprintNames.add(sprintTitle);
						}
					}
				}

				// Columns are set only when at least one title was found.
				if (!teamNames.isEmpty()) {
					dto.put("teams", String.join(", ", teamNames));
				}
				if (!sprintNames.isEmpty()) {
					dto.put("sprintsKendis", String.join(", ", sprintNames));
				}
			}
		}
	}

	/**
	 * Converts a list of Items, together with their inward and outward dependencies,
	 * to a list of maps for display in the DataTable.
	 * 
	 * @param items                      List of Item objects to convert
	 * @param itemNamesMap               Items keyed by their TFS or Jira id and board id
	 * @param tfsLinkTypeMap             Display names of TFS link types
	 * @param mapSessionBoardsToSessions Session names keyed by session board id
	 * @param request                    Request holding the target filters, may be null
	 * @return List of maps with string keys and values for table display
	 */	
	private List<Map<String, Object>> convertItemsToDto(List<Item> items, Map<String, Item> itemNamesMap, Map<String, String> tfsLinkTypeMap,Map<String, String> mapSessionBoardsToSessions,
															DependencyExplorerRequestDTO request) {
		// Rows are added in item order, which is the sorted order of the page.
		List<Map<String, Object>> dtoList = new ArrayList<>();
		
		// Check if any target filters are active
		boolean isTargetFilterApplied = false;
		// A null request, as sent by the tree view, means no target filtering.
		if(request != null) {
			isTargetFilterApplied = hasActiveTargetFilters(request.getTargetFilters());
		}
		
		for (Item item : items) {
			Map<String, Object> dto = new HashMap<>();
			
			// Basic fields
			dto.put("title", item.getTitle());
			// Items without a status show "-" with category "Misc".
			dto.put("status", item.getStatus() != null ? item.getStatus().getTitle() : "-");
			dto.put("statusCategory", item.getStatus() != null && item.getStatus().getCategory() != null ? item.getStatus().getCategory() : "Misc");
			
			dto.put("type", item.getType());
			
			// item_ObjectId is the stored item id, while item_id below is the ALM id.
			dto.put("item_ObjectId", item.getId());
			// Set URL - prefer Jira URL, fall back to TFS URL
			if (PropertyValidator.isValid(item.getJiraURL())) {
				dto.put("url", item.getJiraURL());
			} else {
				dto.put("url", item.getTfsURL());
			}
			
			String sessionBoardId = "";
			// Only the first session board supplies the board name and id.
			if(PropertyValidator.isValid(item.getSessionBoards()) && PropertyValidator.isValid(item.getSessionBoards().get(0))) {
				if(mapSessionBoardsToSessions.get(item.getSessionBoards().get(0).getId()) != null) {
					dto.put("programBoardName", mapSessionBoardsToSessions.get(item.getSessionBoards().get(0).getId()));
				}
				// sessionBoardId is added even when no session title was found for it.
				sessionBoardId = item.getSessionBoards().get(0).getId();
				dto.put("sessionBoardId",  sessionBoardId);
			}
			
			// solutionBoardId is added for items that belong to a solution board.
			if(PropertyValidator.isValid(item.getSolutionBoard())) {
				dto.put("solutionBoardId",  item.getSolutionBoard().getId());
			}
			
			// Find PHOENIX team container
			TeamContainer phoenixTC = findPhoenixTeamContainer(item.getTeamContainers());
			
			// Set team and sprint from PHOENIX team container
			if (phoenixTC != null) {
				// Team and sprint come from the team container whose sprint container has the
				// highest sequence.
				if (phoenixTC.getTeam() != null) {
					dto.put("team", phoenixTC.getTeam().getTitle());
				}
				if (phoenixTC.getContainer() != null) {					
					dto.put("sprint", phoenixTC.getContainer().getTitle());
				}
			}
			
			// Process dependencies
			List<Map<String, Object>> inwardDependencies = new ArrayList<>();
			// Dependencies are split into inward and outward lists as they are converted.
			List<Map<String, Object>> outwardDependencies = new ArrayList<>();
			
			if (PropertyValidator.isValid(item.getJiraDependencies())) {
				for (ItemJiraDependency dep : item.getJiraDependencies()) {
					// Null entries in the embedded dependency list are skipped.
					if (!PropertyValidator.isValid(dep)) {
						continue;
					}
					Map<String, Object> depInfo = new HashMap<>();
					
					if(PropertyValidator.isValid(dep.getWfStatus())) {
						depInfo.put("status", dep.getWfStatus().getTitle());
					} else {
						depInfo.put("status", "To Do");
					}
					
					depInfo.put("summary", dep.getDescription());
					depInfo.put("description", dep.getRichDescription());
					
					if(PropertyValidator.isValid(dep.getResponsible())) {
						depInfo.put("responsible", dep.getResponsible().getFullName());
					} else {
						depInfo.put("responsible", "-");
					}
					
					if(PropertyValidator.isValid(dep.getDueDate())) {
						depInfo.put("dueDate", dep.getDueDate());
					} else {
						depInfo.put("dueDate", null);
					}
					
					Item boardItem = null;
					String boardId = "";
					// The lookup key uses the dependency's session board id, or its solution id
					// when it has no session board, as the suffix built by batchFetchItemNames.
					if(PropertyValidator.isValid(dep.getSessionBoardId())) {
						boardId = dep.getSessionBoardId();
					} else if(PropertyValidator.isValid(dep.getSolutionId())) {
						boardId = dep.getSolutionId();
					}
					
					if(PropertyValidator.isValid(dep.getTargetTFSItem())) {
						// Example: a TFS target 4521 on board b1 is found under "4521_b1".
						boardItem = itemNamesMap.get(dep.getTargetTFSItem().getTfsId() + "_" + boardId);
						// TFS link types show their display name when cached, or else the raw
						// reference name.
						if(tfsLinkTypeMap.get(dep.getTfsLinkType()) != null) {
							depInfo.put("linkType", tfsLinkTypeMap.get(dep.getTfsLinkType()));
						} else {
							depInfo.put("linkType", dep.getTfsLinkType());
						}
						// A missing target under active target filters means it was filtered out,
						// so the dependency is dropped; without filters a stub with just the TFS
						// id and URL is shown.
						if(!PropertyValidator.isValid(boardItem)) {
							// Skip if target filters are applied but item not found
							if (isTargetFilterApplied) {
								continue;
							}
							
							// Create minimal item for display when not found in filtered list and no filters applied
							boardItem = new Item();
							boardItem.setTfsId(dep.getTargetTFSItem().getTfsId());
							boardItem.setTfsURL(dep.getTargetTFSItem().getUrl());
						} 	
					} else if(PropertyValidator.isValid(dep.getTargetJiraIssue())) {
						// Jira targets are looked up by issue id plus the same board suffix.
						boardItem = itemNamesMap.get(dep.getTargetJiraIssue().getJiraId() + "_" + boardId);
						if(!PropertyValidator.isValid(boardItem)) {
							// Skip if target filters are applied but item not found
							if (isTargetFilterApplied) {
								continue;
							}
							
							// Create minimal item for display when not found in filtered list and no filters applied
							boardItem = new Item();
							// The Jira stub is built from the embedded issue: its key, its summary
							// as title, and a browse URL derived from its REST self link.
							boardItem.setJiraKey(dep.getTargetJiraIssue().getKey());
							JiraIssueFields fields = dep.getTargetJiraIssue().getFields();
							
							// Build full Jira URL
							String jiraSelf = dep.getTargetJiraIssue().getSelf();
							boardItem.setJiraURL(buildJiraBrowseUrlFromSelf(jiraSelf, dep.getTargetJiraIssue().getKey()));
							if (fields != null) {
								boardItem.setTitle(fields.getSummary());
							}
						} 
						
						// Direction "IN", in any letter case, picks the link type's inward phrase
						// and any other direction its outward phrase.
						if("IN".equalsIgnoreCase(dep.getDirection())) {
							depInfo.put("linkType", dep.getLinkType().getInward());
						} else {
							depInfo.put("linkType", dep.getLinkType().getOutward());
						}					
					}
					
					// Only display board item information if it exists
					if(PropertyValidator.isValid(boardItem)) {
						// Display name
						depInfo.put("itemName", boardItem.getTitle());
						
						// itemId is the TFS id, or the Jira key when there is none
						depInfo.put("itemId", boardItem.getTfsId() != null ? boardItem.getTfsId() : boardItem.getJiraKey());
						// The far end's stored id; stubs have none, so it is null for them.
						depInfo.put("item_ObjectId", boardItem.getId());
						// Set URL - prefer Jira URL, fall back to TFS URL
						if (PropertyValidator.isValid(boardItem.getJiraURL())) {
							depInfo.put("itemUrl", boardItem.getJiraURL());
						} else {
							depInfo.put("itemUrl", boardItem.getTfsURL());
						}
						
						// Board ids of the far end let the client open it on its own board.
						if(PropertyValidator.isValid(boardItem.getSessionBoards()) && PropertyValidator.isValid(boardItem.getSessionBoards().get(0))) {
							depInfo.put("sessionBoardId", boardItem.getSessionBoards().get(0).getId());
						}
						if(PropertyValidator.isValid(boardItem.getSolutionBoard())) {
							depInfo.put("solutionId", boardItem.getSolutionBoard().getId());
						}
						
						// TFS item type
						depInfo.put("tfsItemType", boardItem.getTfsItemType() != null ? boardItem.getTfsItemType() : "-");					
						
						// The far end's Jira fields are flattened into readable values and added
						// under their field ids, so target columns can show them.
						if(PropertyValidator.isValid(boardItem.getJiraFieldByKey())) {
							Map<String, Object> jiraFields = boardItem.getJiraFieldByKey();
							
							// Process JIRA fields - store all valid keys with values
							for (Map.Entry<String, Object> entry : jiraFields.entrySet()) {
								String key = entry.getKey();
								Object value = entry.getValue();
								
								// Only add if key and value are valid
								if (PropertyValidator.isValid(key) && PropertyValidator.isValid(value)) {
									// extractJiraFieldValue returns null for values it cannot
									// render, and those are skipped.
									Object extractedValue = extractJiraFieldValue(value);
									if (extractedValue != null) {
										depInfo.put(key, extractedValue);
									}
								}
							}
						}
					} else {
						// Skip this dependency when target filters are applied and no board item was found
						if (isTargetFilterApplied) {
							continue;
						}
					}
					// Dependency identifiers
					depInfo.put("objectId", dep.getId());
					// depId falls back to the literal "DEP-" when the dependency has no key.
					depInfo.put("depId", dep.getKendisKey() != null ? dep.getKendisKey() : "DEP-");
					
					if(dep.getIsTFS() != null && dep.getIsTFS()) {
						// TFS dependencies are outward when their link type contains "-Forward"
						// and inward otherwise.
						if(PropertyValidator.isValid(dep.getTfsLinkType()) && dep.getTfsLinkType().contains("-Forward")) {
							outwardDependencies.add(depInfo);
						} else {
							inwardDependencies.add(depInfo);
						}
						
					} else if("OUT".equalsIgnoreCase(dep.getDirection())) {
						// Jira dependencies are outward only for direction "OUT"; any other or
						// missing direction is inward.
						outwardDependencies.add(depInfo);
					} else {
						inwardDependencies.add(depInfo);
					}
				}
			}
			
			// Skip the item entirely if target filters are applied but no dependencies match
			if (isTargetFilterApplied && inwardDependencies.isEmpty() && outwardDependencies.isEmpty()) {
				continue;
			}

			// Dependency lists are attached only to items that kept them.
			dto.put("inwardDependencies", inwardDependencies);
			dto.put("outwardDependencies", outwardDependencies);

			// item_id prefers tfsId, then jiraKey, then kendisKey, and finally "-".
			String id = (item.getTfsId() != null ? item.getTfsId() : 
					(item.getJiraKey() != null ? item.getJiraKey() : 
						 (item.getKendisKey() != null ? item.getKendisKey() : "-")));
			dto.put("item_id", id);
			// Project falls back from the TFS project to the Jira project key, then "-".
			dto.put("project", item.getTfsProject() != null ? item.getTfsProject() : 
					(item.getJiraProjectKey() != null ? item.getJiraProjectKey() : "-"));
			dto.put("areaPath", item.getTfsAreaPath() != null ? item.getTfsAreaPath() : "-");
			dto.put("iterationPath", item.getTfsIterationPath() != null ? item.getTfsIterationPath() : "-");
			dto.put("tfsItemType", item.getTfsItemType() != null ? item.getTfsItemType() : "-");
	
			// TFS custom fields become top-level columns by their key.
			if(PropertyValidator.isValid(item.getTfsFieldMap())) {
				for (ItemJiraFieldMap fieldMap : item.getTfsFieldMap()) {
					String key = fieldMap.getKey();
					String value = fieldMap.getValue();
					
					// Only add if key and value are valid
					if (PropertyValidator.isValid(key) && PropertyValidator.isValid(value)) {
						// Store TFS field keys directly
						dto.put(key , value);
					}
				}
			}
			// Jira fields follow TFS fields, so a Jira field with the same key replaces the TFS
			// value.
			if(PropertyValidator.isValid(item.getJiraFieldByKey())) {
				Map<String, Object> jiraFields = item.getJiraFieldByKey();
				
				// Process JIRA fields - store all valid keys with values
				for (Map.Entry<String, Object> entry : jiraFields.entrySet()) {
					String key = entry.getKey();
					Object value = entry.getValue();
					
					// Only add if key and value are valid
					if (PropertyValidator.isValid(key) && PropertyValidator.isValid(value)) {
						// Only values that render to something are added.
						Object extractedValue = extractJiraFieldValue(value);
						if (extractedValue != null) {
							dto.put(key, extractedValue);
						}
					}
				}
			}
			
			// Every item that was not skipped for target filters becomes a row.
			dtoList.add(dto);
		}
		return dtoList;
	}

    /**
     * Appends one $match per filter key for the item collection, in the filter map's iteration
     * order, so all matches must hold together. Known keys map to fixed item fields;
     * "_statusGroupKey", "_issueTypeGroupKey" and "_noGroupField" come from addGroupKeyFilter;
     * team, sprint and the status title filter add lookup stages before their match. Other keys
     * are treated as custom fields described by the "meta" list, and keys without meta (such as
     * statsFilter and meta itself) add nothing. Also used by filterItemsUsingFilter for target
     * filters.
     */
    public void applyFilterOnItems(DependencyExplorerRequestDTO request, List<Document> pipeline) {
        Map<String, Object> filters = request.getFilters();
        // No filters means the pipeline is left unchanged.
        if (filters == null) {
            return;
        }

        // Get metadata array from filters
        List<Map<String, Object>> metaList = (List<Map<String, Object>>) filters.get("meta");
        // Field metadata by id decides how custom keys are matched.
        Map<String, Map<String, Object>> metaById = new HashMap<>();
        if (metaList != null) {
            for (Map<String, Object> meta : metaList) {
                Object idObj = meta.get("id");
                if (idObj != null) {
                    metaById.put(String.valueOf(idObj), meta);
                }
            }
        }
        // Each key is handled on its own; filters of unknown keys without meta add no stage.
        filters.forEach((key, value) -> {
            switch (key) {
                case "dataType":
                    // The value is read again from the request by key; it equals the map value
                    // being visited.
                    String dataType = getFilterString(request.getFilters(), "dataType");
                    if (PropertyValidator.isValid(dataType)) {
                        if ("withDependencies".equals(dataType)) {
                            // withDependencies requires the embedded array to exist, be non-null
                            // and be non-empty.
                            pipeline.add(new Document("$match", new Document("jiraDependencies", new Document("$exists", true).append("$ne", null).append("$not", new Document("$size", 0)))));
                        } else if ("withoutDependencies".equals(dataType)) {
                            // withoutDependencies matches items whose array is missing, null or
                            // empty.
                            pipeline.add(new Document("$match", new Document("$or", Arrays.asList(
                                    new Document("jiraDependencies", new Document("$exists", false)),
                                    new Document("jiraDependencies", null),
                                    new Document("jiraDependencies", new Document("$size", 0))
                            ))));
                        }
                    }
                    break;

                case "search":
                    // Search - Title, TFS ID, or Jira Key
                    String search = getFilterString(request.getFilters(), "search");
                    if (PropertyValidator.isValid(search)) {
                        // Pattern.quote makes the text literal, so "a.b" matches only "a.b" and
                        // not "axb"; the "i" option makes the match case-insensitive.
                        Document searchMatch = new Document("$or", Arrays.asList(
                                new Document("title", new Document("$regex", Pattern.quote(search)).append("$options", "i")),
                                new Document("tfsId", new Document("$regex", Pattern.quote(search)).append("$options", "i")),
                                new Document("jiraKey", new Document("$regex", Pattern.quote(search)).append("$options", "i"))
                        ));
                        pipeline.add(new Document("$match", searchMatch));
                    }
                    break;

                // Title filters are exact values from a picked list.
                case "title":
                    // Title
                    List<String> title = getFilterList(request.getFilters(), "title");
                    if (PropertyValidator.isValid(title)) {
                        Document titleMatch = new Document("title", new Document("$in", title));
                        pipeline.add(new Document("$match", titleMatch));
                    }
                    break;

                case "item_id":
                    List<String> itemIds = getFilterList(request.getFilters(), "item_id");
                    // Item ids are matched against tfsId or jiraKey, as shown in the item_id
                    // column.
                    if (itemIds != null && !itemIds.isEmpty()) {
                        Document itemIdMatch = new Document("$or", Arrays.asList(
                                new Document("tfsId", new Document("$in", itemIds)),
                                new Document("jiraKey", new Document("$in", itemIds))
                        ));
                        pipeline.add(new Document("$match", itemIdMatch));
                    }
                    break;

                case "programBoardName":
                    // Program Board
                    List<String> teams = getFilterList(request.getFilters(), "programBoardName");
                    if (teams != null && !teams.isEmpty()) {
                        // Program board filter values are session board ids, matched against the
                        // board references.
                        pipeline.add(new Document("$match", new Document("sessionBoards.$id", new Document("$in", KendisUtils.getListAsObjectIds(teams)))));
                    }
                    break;

                case "project":
                    // Project - can match tfsProject or jiraProjectKey
                    List<String> projects = getFilterList(request.getFilters(), "project");
                    if (projects != null && !projects.isEmpty()) {
                        // A project value matches either a TFS project or a Jira project key.
                        pipeline.add(new Document("$match", new Document("$or", Arrays.asList(
                                new Document("tfsProject", new Document("$in", projects)),
                                new Document("jiraProjectKey", new Document("$in", projects))
                        ))));
                    }
                    break;

                case "areaPath":
                    // TFS Area Path
                    List<String> areaPaths = getFilterList(request.getFilters(), "areaPath");
                    if (areaPaths != null && !areaPaths.isEmpty()) {
                        pipeline.add(new Document("$match", new Document("tfsAreaPath", new Document("$in", areaPaths))));
                    }
                    break;

                case "iterationPath":
                    // TFS Iteration Path
                    List<String> iterationPaths = getFilterList(request.getFilters(), "iterationPath");
                    if (iterationPaths != null && !iterationPaths.isEmpty()) {
                        pipeline.add(new Document("$match", new Document("tfsIterationPath", new Document("$in", iterationPaths))));
                    }
                    break;

                case "status":
                    // Status (by status ID)
                    List<String> statusIds = getFilterList(request.getFilters(), "status");
                    if (statusIds != null && !statusIds.isEmpty()) {
                        // Status filter values are status ObjectId strings, matched on the
                        // reference id.
                        pipeline.add(new Document("$match", new Document("status.$id", new Document("$in", KendisUtils.getListAsObjectIds(statusIds)))));
                    }
                    break;

                case "issueType":
                    List<String> issueTypes = getFilterList(request.getFilters(), "issueType");
                    if (issueTypes != null && !issueTypes.isEmpty()) {
                        // Issue type filter values are compared with the stored jiraIssueTypeId.
                        pipeline.add(new Document("$match", new Document("jiraIssueTypeId", new Document("$in", issueTypes))));
                    }
                    break;


                case "tfsItemType":
                    List<String> tfsItemTypes = getFilterList(request.getFilters(), "tfsItemType");
                    if (tfsItemTypes != null && !tfsItemTypes.isEmpty()) {
                        pipeline.add(new Document("$match", new Document("tfsItemType", new Document("$in", tfsItemTypes))));
                    }
                    break;

                // Set by addGroupKeyFilter when the grid opens an issue type group.
                case "_issueTypeGroupKey":
                    // Issue Type (Group by view) - matches jiraFieldByKey.issuetype.name
                    List<String> issueTypeNames = getFilterList(request.getFilters(), "_issueTypeGroupKey");
                    if (issueTypeNames != null && !issueTypeNames.isEmpty()) {
                        pipeline.add(new Document("$match", new Document("jiraFieldByKey.issuetype.name", new Document("$in", issueTypeNames))));
                    }
                    break;

                case "_noGroupField":
                    // "No Group" mode
                    String noGroupField = (String) request.getFilters().get("_noGroupField");
                    // Set by addGroupKeyFilter for the "No Group" bucket; addNoGroupMatch builds
                    // the null-or-missing match for the named field.
                    if (PropertyValidator.isValid(noGroupField)) {
                        addNoGroupMatch(noGroupField, false, request.getFilters(), pipeline);
                    }
                    break;

                case "_statusGroupKey":
                    // Status (Group by view) - matches resolved status title
                    List<String> statusTitles = getFilterList(request.getFilters(), "_statusGroupKey");
                    if (statusTitles != null && !statusTitles.isEmpty()) {
                        // The status lookup stages must come before this match because they create
                        // _resolvedStatusTitle.
                        addItemDbRefLookupStages("status", pipeline);
                        pipeline.add(new Document("$match", new Document("_resolvedStatusTitle", new Document("$in", statusTitles))));
                    }
                    break;

                case "team":
                    List<String> teamNames = getFilterList(request.getFilters(), "team");
                    if (teamNames != null && !teamNames.isEmpty()) {
                        // Team filter values are team titles, matched after the team lookup; an
                        // item in several team containers is duplicated by the unwind stages.
                        addItemDbRefLookupStages("team", pipeline);
                        pipeline.add(new Document("$match", new Document("_resolvedTeamTitle", new Document("$in", teamNames))));
                    }
                    break;

                case "sprint":
                    List<String> sprintNames = getFilterList(request.getFilters(), "sprint");
                    if (sprintNames != null && !sprintNames.isEmpty()) {
                        // Sprint filter values are sprint titles matched after the sprint lookup.
                        addItemDbRefLookupStages("sprint", pipeline);
                        pipeline.add(new Document("$match", new Document("_resolvedSprintTitle", new Document("$in", sprintNames))));
                    }
                    break;

                case "hasDependency":
                    // Has Dependency filter
                    String hasDep = (String) request.getFilters().get("hasDependency");
                    if (PropertyValidator.isValid(hasDep)) {
                        // "yes" needs jiraDependencies present and not an empty array; "no"
                        // matches missing, null or empty.
                        if (hasDep.equalsIgnoreCase("yes")) {
                            pipeline.add(new Document("$match", new Document("jiraDependencies",
                                    new Document("$exists", true).append("$ne", new ArrayList<>()))));
                        } else if (hasDep.equalsIgnoreCase("no")) {
                            pipeline.add(new Document("$match", new Document("$or", Arrays.asList(
                                    new Document("jiraDependencies", new Document("$exists", false)),
                                    new Document("jiraDependencies", null),
                                    new Document("jiraDependencies", new ArrayList<>())
                            ))));
                        }
                    }
                    break;

                default:
                    // This is where custom Jira or TFS fields are handled
                    // Look up field metadata by id directly
                    Map<String, Object> fieldMeta = metaById.get(key);
                    // Keys with no meta entry, including statsFilter and meta itself, add nothing.
                    if (fieldMeta != null) {

                        // Determine if this is a TFS field
                        Object tfsObj = fieldMeta.get("tfs");
                        boolean isTfs = false;
                        // The tfs flag may be a Boolean or the text "true"; anything else means a
                        // Jira field.
                        if (tfsObj instanceof Boolean) {
                            isTfs = (Boolean) tfsObj;
                        } else if (tfsObj != null && "true".equalsIgnoreCase(String.valueOf(tfsObj))) {
                            isTfs = true;
                        }
                        Object filterValueObj = request.getFilters().get(key);
                        List<Object> filterValues = new ArrayList<>();
                        // Empty or invalid filter values add no stage.
                        if (PropertyValidator.isValid(filterValueObj)) {

                            // Handling list
                            if (filterValueObj instanceof List) {
                                filterValues.addAll((List<?>) filterValueObj);
                            } else {
                                filterValues.add(filterValueObj);
                            }
                            if (PropertyValidator.isValid(filterValues)) {
                                // Check if it is tfs field
                                if (isTfs) {
                                    // TFS Field -> tfsFieldMap array with key-value pairs
                                    Document elemMatch = null;

                                    // Exact Match for List
                                    if (filterValueObj instanceof List) {
                                        // A list means exact picked values; a single value is a
                                        // case-insensitive literal search in the field's value.
                                        elemMatch = new Document()
                                                .append("key", key)
                                                .append("value", new Document("$in", filterValues));
                                    }
                                    // Regex Search Text Search
                                    else {
                                        elemMatch = new Document()
                                                .append("key", key)
                                                .append("value", new Document("$regex", Pattern.quote(String.valueOf(filterValueObj))).append("$options", "i"));
                                    }

                                    // $elemMatch requires key and value to match on the same
                                    // tfsFieldMap element.
                                    pipeline.add(new Document("$match",
                                            new Document("tfsFieldMap", new Document("$elemMatch", elemMatch))
                                    ));

                                } else {
                                    String schemaType = (String) fieldMeta.get("schemaType");
                                    String dataTypeJira = (String) fieldMeta.get("dataType");
                                    // A missing data type becomes an empty string so later
                                    // comparisons need no null checks.
                                    if (!PropertyValidator.isValid(dataTypeJira)) {
                                        dataTypeJira = "";
                                    }

                                    // Jira custom fields are stored under jiraFieldByKey by field
                                    // id.
                                    String jiraFieldKey = "jiraFieldByKey." + key;
                                    Document match = null;

                                    if ("priority".equals(schemaType)) {
                                        // Priority filter values are priority ids.
                                        match = new Document(jiraFieldKey + ".id",
                                                new Document("$in", filterValues));
                                    } else if ("number".equals(schemaType)) {
                                        List<Object> numberValues = new ArrayList<>();
                                        for (Object val : filterValues) {
                                            try {
                                                // Example: "3" is matched as both 3 and 3.0, "2.5"
                                                // only as 2.5, and text such as "abc" is matched as
                                                // given.
                                                double d = Double.parseDouble(String.valueOf(val));
                                                if (d == Math.floor(d)) {
                                                    numberValues.add((int) d);
                                                }
                                                numberValues.add(d);
                                            } catch (NumberFormatException e) {
                                                numberValues.add(val);
                                            }
                                        }
                                        match = new Document(jiraFieldKey, new Document("$in", numberValues));
                                    }
                                    // Handling User Field
                                    else if ("user".equals(schemaType)) {
                                        // Only the first value of a user list is used, as a
                                        // case-insensitive match on the display name.
                                        Object userValue = filterValueObj instanceof List ?
                                                ((List<?>) filterValueObj).get(0) : filterValueObj;

                                        match = new Document(jiraFieldKey + ".displayName",
                                                new Document("$regex", Pattern.quote(String.valueOf(userValue))).append("$options", "i"));
                                    }
                                    // Date Range 
                                    else if ("date".equals(schemaType)) {
                                        Object from = null, to = null;
                                        // A date range comes as a map with value1 and value2 or as
                                        // a list [from, to]; Date values are formatted yyyy-MM-dd
                                        // and others used as text, so bounds are compared as
                                        // strings in that format.
                                        if (value instanceof Map) {
                                            Map<?, ?> rangeMap = (Map<?, ?>) value;
                                            from = rangeMap.get("value1");
                                            to = rangeMap.get("value2");
                                        } else if (filterValues != null) {
                                            if (filterValues.size() >= 2) {
                                                from = filterValues.get(0);
                                                to = filterValues.get(1);
                                            } else if (filterValues.size() == 1) {
                                                from = filterValues.get(0);
                                            }
                                        }
                                        // Simple format and convert to string for safe compare
                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                                        String fromStr = null, toStr = null;
                                        if (from != null) {
                                            fromStr = (from instanceof Date) ? sdf.format((Date) from) : String.valueOf(from);
                                        }
                                        if (to != null) {
                                            toStr = (to instanceof Date) ? sdf.format((Date) to) : String.valueOf(to);
                                        }
                                        // Either bound alone gives an open range; with neither, no
                                        // date match is added.
                                        if (PropertyValidator.isValid(fromStr) && PropertyValidator.isValid(toStr)) {
                                            match = new Document(jiraFieldKey, new Document("$gte", fromStr).append("$lte", toStr));
                                        } else if (PropertyValidator.isValid(fromStr)) {
                                            match = new Document(jiraFieldKey, new Document("$gte", fromStr));
                                        } else if (PropertyValidator.isValid(toStr)) {
                                            match = new Document(jiraFieldKey, new Document("$lte", toStr));
                                        }
                                    } else {
                                        Document values = null;
                                        if (filterValueObj instanceof List) {
                                            values = new Document("$in", filterValues);
                                        } else {
                                            values = new Document("$regex", Pattern.quote(String.valueOf(filterValueObj))).append("$options", "i");
                                        }
                                        // Other Jira fields match on id, on value or on the field
                                        // itself, covering option objects and plain values.
                                        match = new Document("$or", Arrays.asList(
                                                new Document(jiraFieldKey + ".id", values),
                                                new Document(jiraFieldKey + ".value", values),
                                                new Document(jiraFieldKey, values)
                                        ));
                                    }

                                    // A null match, such as an empty date range, adds no stage.
                                    if (match != null) {
                                        pipeline.add(new Document("$match", match));
                                    }
                                }
                            }
                        }
                    }
                    break;
            }

        });
    }

	/**
	 * Same pattern as applyFilterOnItems for the backlogItem collection: each recognised key adds
	 * one $match on backlog item fields (the fields sub-document, type and the relation arrays);
	 * hasDependency matches the ids at either end of the given org dependencies; other keys are
	 * matched as ALM custom fields in almFields. filterBacklogItemsUsingFilter passes an empty
	 * dependency list, in which case hasDependency adds nothing.
	 */
	public void applyFilterOnBacklogItems(Map<String, Object> filters, List<Document> pipeline, List<ItemJiraDependency> orgDependencies) {
		if (filters == null) {
			return;
		}
		// Meta entries are indexed by id; here they only supply the tfs flag for custom keys.
		List<Map<String, Object>> metaList = (List<Map<String, Object>>) filters.get("meta");
		Map<String, Map<String, Object>> metaById = new HashMap<>();

		if (metaList != null) {
			for (Map<String, Object> metaItem : metaList) {
				Object idObj = metaItem.get("id");
				if (idObj != null) {
					metaById.put(String.valueOf(idObj), metaItem);
				}
			}
		}

		 // Matches are appended in the filter map's iteration order and must all hold.
		 filters.forEach((key, value) -> {
	            switch (key) {

	            case "search":
					String searchText = getFilterString(filters, "search");
					if (PropertyValidator.isValid(searchText)) {
						// Search matches title, ALM item id or kendisKey as literal,
						// case-insensitive text.
						Document searchMatch = new Document("$or", Arrays.asList(
							new Document("title", new Document("$regex", java.util.regex.Pattern.quote(searchText)).append("$options", "i")),
							new Document("almItemId", new Document("$regex", java.util.regex.Pattern.quote(searchText)).append("$options", "i")),
							new Document("kendisKey", new Document("$regex", java.util.regex.Pattern.quote(searchText)).append("$options", "i"))
						));
						pipeline.add(new Document("$match", searchMatch));
					}
					break;
	                
	            case "title": {
	            	 List<String> titleTexts = getFilterList(filters, "title");
	            	 
	            	 if (titleTexts != null && !titleTexts.isEmpty()) {
	            		 pipeline.add(new Document("$match", new Document("title", new Document("$in", titleTexts))));
	            	 }
	                break;
	            }
	            
	            case "item_id": {
	            	 List<String> idTexts = getFilterList(filters, "item_id");
	            	 
	            	 if (idTexts != null && !idTexts.isEmpty()) {
	            		 // item_id is matched against almItemId only.
	            		 pipeline.add(new Document("$match", new Document("almItemId", new Document("$in", idTexts))));
	            	 }
	                 break;
	            }

	            case "project": {
	            	List<String> projects = getFilterList(filters, "project");
	            	 
	            	 if (projects != null && !projects.isEmpty()) {
	            		 // Project, area and iteration filters compare with the values stored in
	            		 // the fields sub-document.
	            		 pipeline.add(new Document("$match", new Document("fields.tfsProject", new Document("$in", projects))));
	            	 }
	                 break;
	            }
	            
	            case "areaPath": {
	            	List<String> tfsAreaPaths = getFilterList(filters, "areaPath");
	            	 
	            	 if (tfsAreaPaths != null && !tfsAreaPaths.isEmpty()) {
	            		 pipeline.add(new Document("$match", new Document("fields.tfsAreaPath", new Document("$in", tfsAreaPaths))));
	            	 }
	                 break;
	            }
	            
	            case "iterationPath": {
	            	List<String> tfsIterationPaths = getFilterList(filters, "iterationPath");
	            	 
	            	 if (tfsIterationPaths != null && !tfsIterationPaths.isEmpty()) {
	            		 pipeline.add(new Document("$match", new Document("fields.tfsIterationPath", new Document("$in", tfsIterationPaths))));
	            	 }
	                 break;
	            }
	            
	            case "status": {
	            	List<String> statusIds = getFilterList(filters, "status");
	            	 
	            	 if (statusIds != null && !statusIds.isEmpty()) {
	            		 // Status filter values are status ObjectId strings matched on the
	            		 // reference id.
	            		 pipeline.add(new Document("$match", new Document("status.$id", new Document("$in", KendisUtils.getListAsObjectIds(statusIds)))));
	            	 }
	                 break;
	            }
	            
	            case "tfsItemType": {
	            	List<String> tfsItemType = getFilterList(filters, "tfsItemType");
	            	 
	            	 if (tfsItemType != null && !tfsItemType.isEmpty()) {
	            		 // Item type filters compare with the backlog item's type field.
	            		 pipeline.add(new Document("$match", new Document("type", new Document("$in", tfsItemType))));
	            	 }
	                 break;
	            }
	            
	            case "teams": {
	            	List<String> teamIds = getFilterList(filters, "teams");
	            	 
	            	 if (teamIds != null && !teamIds.isEmpty()) {
	            		 // Relation filters take id strings, as stored in the relation entries.
	            		 pipeline.add(new Document("$match", new Document("teamContainerRelations.teamId", new Document("$in", teamIds))));
	            	 }
	                 break;
	            }
	            
	            case "sprintsKendis": {
	            	List<String> sprintIds = getFilterList(filters, "sprintsKendis");
	            	 
	            	 if (sprintIds != null && !sprintIds.isEmpty()) {
	            		 pipeline.add(new Document("$match", new Document("teamContainerRelations.sprintId", new Document("$in", sprintIds))));
	            	 }
	                 break;
	            }
	            
	            case "kendisBoards": {
	            	List<String> sessionIds = getFilterList(filters, "kendisBoards");
	            	 
	            	 if (sessionIds != null && !sessionIds.isEmpty()) {
	            		 pipeline.add(new Document("$match", new Document("boardRelations.sessionId", new Document("$in", sessionIds))));
	            	 }
	                 break;
	            }
	            
	            case "solutionBoards": {
	            	List<String> solutionBoardIds = getFilterList(filters, "solutionBoards");
	            	 
	            	 if (solutionBoardIds != null && !solutionBoardIds.isEmpty()) {
	            		 pipeline.add(new Document("$match", new Document("solutionRelations.solutionId", new Document("$in", solutionBoardIds))));
	            	 }
	                 break;
	            }

	            // Batch filters match the base item ids stored in batchRelations.
	            case "batches": {
	            	List<String> batchIds = getFilterList(filters, "batches");

	            	 if(batchIds!=null && !batchIds.isEmpty()) {
	            		 pipeline.add(new Document("$match", new Document("batchRelations.baseItemId", new Document("$in", batchIds))));
	            	 }
	            	
					break;
				}
	            
	            // The "No Group" bucket, set by addGroupKeyFilter, matches records without a value
	            // for the named field.
	            case "_noGroupField":{
	            	String noGroupFieldBl = (String) filters.get("_noGroupField");
	            	if (PropertyValidator.isValid(noGroupFieldBl)) {
	            		addNoGroupMatch(noGroupFieldBl, true, filters, pipeline);
	            	}
	            	break;
	            }
	            
	            case "hasDependency": {
	            	String hasDependencyVal = getFilterString(filters, "hasDependency");
	            	// With no dependencies loaded the filter is skipped, so "no" narrows nothing
	            	// in that case.
	            	if (PropertyValidator.isValid(hasDependencyVal) && orgDependencies != null && !orgDependencies.isEmpty()) {
	            		// Ids at either end of any loaded dependency count as having a dependency.
	            		java.util.Set<ObjectId> backlogItemIdsWithDeps = new java.util.HashSet<>();
	            		for (ItemJiraDependency dep : orgDependencies) {
	            			if (PropertyValidator.isValid(dep.getSourceBacklogItemId())) {
	            				backlogItemIdsWithDeps.add(new ObjectId(dep.getSourceBacklogItemId()));
	            			}
	            			if (PropertyValidator.isValid(dep.getTargetBacklogItemId())) {
	            				backlogItemIdsWithDeps.add(new ObjectId(dep.getTargetBacklogItemId()));
	            			}
	            		}
	            		
	            		// "yes" keeps items in the id list and "no" keeps the rest.
	            		if (hasDependencyVal.equalsIgnoreCase("yes")) {
	            			pipeline.add(new Document("$match", new Document("_id", new Document("$in", new ArrayList<>(backlogItemIdsWithDeps)))));
	            		} else if (hasDependencyVal.equalsIgnoreCase("no")) {
	            			pipeline.add(new Document("$match", new Document("_id", new Document("$nin", new ArrayList<>(backlogItemIdsWithDeps)))));
	            		}
	            	}
	            	break;
	            }

				default: {

					// Keys without a meta entry still reach this branch.
					Map field = metaById.get(key);

					// Check if it's a Tfs field
					Object tfsObj = null;
					if (field != null) {
						tfsObj = field.get("tfs");
					}
					// Fields without a "tfs" flag are treated as Tfs fields
					boolean isTfs = true;
					// Only a Boolean false turns the field off; a missing flag or any text keeps
					// it treated as a TFS field.
					if (tfsObj instanceof Boolean) {
						isTfs = (Boolean) tfsObj;
					} else if (tfsObj != null && "true".equalsIgnoreCase(String.valueOf(tfsObj))) {
						isTfs = true;
					}

					// Extract values from filters
					Object fieldValue = filters.get(key);
					// One filter value or a list of values is handled the same way.
					List<Object> values = new ArrayList<>();

					if (PropertyValidator.isValid(fieldValue)) {
						if (fieldValue instanceof List) {
							values.addAll((List<?>) fieldValue);
						} else {
							values.add(fieldValue);
						}

						// Apply LIKE queries for TFS fields only
						if (isTfs && !values.isEmpty() && !key.equalsIgnoreCase("statsFilter")
								&& !key.equalsIgnoreCase("meta")) {
							// Example: a key "Custom.Risk" matches almFields.Custom_Risk.
							String sanitizedKey = key.replace(".", "_");

							List<String> stringPatterns = new ArrayList<>();
							List<Integer> intValues = new ArrayList<>();
							List<Boolean> boolValues = new ArrayList<>();
							List<Double> doubleValues = new ArrayList<>();

							// Each value is tried as text, integer, boolean and double, and the
							// match is an $or of all readings, so "5" matches a stored 5, 5.0, or
							// text containing "5".
							for (Object val : values) {
								if (val != null) {
									stringPatterns.add(String.valueOf(val));
								}
								try {
									if (val instanceof String) {
										try {
											intValues.add(Integer.parseInt((String) val));
										} catch (NumberFormatException e) {
										}
										String strVal = ((String) val).toLowerCase().trim();
										if ("true".equals(strVal))
											boolValues.add(true);
										else if ("false".equals(strVal))
											boolValues.add(false);
										try {
											doubleValues.add(Double.parseDouble((String) val));
										} catch (NumberFormatException e) {
										}
									}
								} catch (Exception e) {
								}
							}

							List<org.bson.Document> orConditions = new ArrayList<>();

							// Text matches are literal, case-insensitive and may occur anywhere in
							// the stored text.
							if (!stringPatterns.isEmpty()) {
								int count = 0;
								for (String pattern : stringPatterns) {
									// At most MAX_REGEX_OR_TERMS (30) text terms are added; later
									// values take part only through the integer, boolean and
									// double lists.
									if (count >= MAX_REGEX_OR_TERMS)
										break;
									// Regex metacharacters are escaped so each value matches
									// literally.
									String escapedPattern = pattern.replaceAll("[.*+?^${}()|\\[\\]\\\\]", "\\\\$0");
									orConditions.add(new org.bson.Document("almFields." + sanitizedKey,
											new org.bson.Document("$regex", escapedPattern).append("$options", "i")));
									count++;
								}
							}
							if (!intValues.isEmpty()) {
								orConditions
										.add(new org.bson.Document("almFields." + sanitizedKey, new org.bson.Document("$in", intValues)));
							}
							if (!boolValues.isEmpty()) {
								orConditions
										.add(new org.bson.Document("almFields." + sanitizedKey, new org.bson.Document("$in", boolValues)));
							}
							if (!doubleValues.isEmpty()) {
								orConditions.add(
										new org.bson.Document("almFields." + sanitizedKey, new org.bson.Document("$in", doubleValues)));
							}

							// One $match holds every reading; a value list with no usable reading
							// adds no stage.
							if (!orConditions.isEmpty()) {
								pipeline.add(new org.bson.Document("$match", new org.bson.Document("$or", orConditions)));
							}
						}
					}
					break;
				}
                 
	            }

	        });
	}

	/**
	 * Collect almAccountIds from selected boards (or derive from solution board piSessions).
	 */
	private List<String> collectAlmAccountIdsFromBoards(DependencyExplorerRequestDTO request) {
		// Sessions are scoped to the tenant and must not be archived.
		String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
		List<String> almAccountIds = new ArrayList<>();
		Query sessionQuery = new Query();
		sessionQuery.addCriteria(Criteria.where("tenant").is(tenant));
		// Selected boards take priority; solution boards are used only when no board list is
		// present, and an empty board list then matches no session.
		if (request.getSelectedBoards() != null) {
			sessionQuery.addCriteria(Criteria.where("activeSessionBoard").in(request.getSelectedBoards()));
		} else if (request.getSelectedSolBoards() != null) {
			// Solution boards are resolved through their PI session ids.
			List<String> allSessionIds = new ArrayList<>();
			for (Map<String, Object> solutionBoard : request.getSelectedSolBoards()) {
				List<String> piSessions = (List<String>) solutionBoard.get("piSessions");
				if (piSessions != null && !piSessions.isEmpty()) {
					allSessionIds.addAll(piSessions);
				}
			}
			sessionQuery.addCriteria(Criteria.where("_id").in(allSessionIds));
		}
		sessionQuery.addCriteria(Criteria.where("archive").is(false));
		sessionQuery.fields().include("almConfigurations").include("tfsAlmConfigurations");
		List<Session> sessions = mongoTemplate.find(sessionQuery, Session.class);
		for (Session session : sessions) {
			// Jira sessions may list several configurations and each account is added; duplicates
			// are kept.
			if (PropertyValidator.isValid(session.getAlmConfigurations())) {
				for (AlmConfigurations almConfig : session.getAlmConfigurations()) {
					if (almConfig.getAlmAccount() != null && almConfig.getAlmAccount().getId() != null) {
						almAccountIds.add(almConfig.getAlmAccount().getId());
					}
				}
			}
			// A TFS session has one configuration whose account is added when present.
			if (session.getTfsAlmConfigurations() != null
					&& session.getTfsAlmConfigurations().getAlmAccount() != null
					&& session.getTfsAlmConfigurations().getAlmAccount().getId() != null) {
				almAccountIds.add(session.getTfsAlmConfigurations().getAlmAccount().getId());
			}
		}
		return almAccountIds;
	}

	/**
	 * Loads one item by tfsId or jiraKey, narrowed to a board or to the active boards of the given
	 * PI sessions, and returns its dependencies as a single converted row without target
	 * filtering. Link type names come from the cached "tfsLinkType" map, so they show as raw names
	 * until a grid request has filled it. The response always holds an "items" list, empty when no
	 * item is found.
	 */
	@Override
	public Map<String, Object> getItemDependenciesForTree(String itemId, String boardId, List<String> piSessions) throws Exception {
		String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
		Map<String, Object> response = new HashMap<>();
		
		// Build query for Item collection to get jiraDependencies
		Query itemQuery = new Query();
		itemQuery.addCriteria(Criteria.where("tenant").is(tenant));
		// The id may be a TFS id or a Jira key, so both fields are tried.
		itemQuery.addCriteria(new Criteria().orOperator(
			Criteria.where("tfsId").is(itemId),
			Criteria.where("jiraKey").is(itemId)
		));
		
		// Add board filter if provided
		if (PropertyValidator.isValid(boardId)) {
			// boardId takes priority over piSessions.
			itemQuery.addCriteria(Criteria.where("sessionBoards.$id").is(new ObjectId(boardId)));
		} else if (PropertyValidator.isValid(piSessions)) {
			Set<String> sessionBoardIds = getSessionBoardIdsFromSessions(piSessions, tenant);
			// When none of the sessions has an active board, the item is matched on any board.
			if (!sessionBoardIds.isEmpty()) {
				List<ObjectId> sessionBoardObjectIds = new ArrayList<>();
				for (String sbId : sessionBoardIds) {
					sessionBoardObjectIds.add(new ObjectId(sbId));
				}
				itemQuery.addCriteria(Criteria.where("sessionBoards.$id").in(sessionBoardObjectIds));
			}
		}
		
		// The projection leaves out status, type, boards and team containers, so those row columns
		// fall back to their defaults.
		itemQuery.fields()
			.include("jiraDependencies")
			.include("title")
			.include("tfsId")
			.include("jiraId")
			.include("jiraKey")
			.include("tfsProject")
			.include("tfsAreaPath")
			.include("jiraFieldByKey")
			.include("tfsItemType")
			.include("tfsIterationPath");
		
		// findOne returns the first match, so an id present on several boards gives just one of
		// them.
		Item item = mongoTemplate.findOne(itemQuery, Item.class);
		
		if (item == null) {
			response.put("items", new ArrayList<>());
			return response;
		}
		
		// Fetch the items referenced by the dependencies
		Map<String, Item> itemNamesMap = new HashMap<>();
		List<ItemJiraDependency> jiraDependencies = item.getJiraDependencies();
		if (PropertyValidator.isValid(jiraDependencies)) {
			// No target filters are passed, so every dependency end is loaded.
			itemNamesMap = batchFetchItemNames(jiraDependencies, null);
		}
		
		// Get cached tfsLinkType metadata
		Map<String, String> tfsLinkTypeMap = (Map<String, String>) metadataCache.getOrDefault("tfsLinkType", new HashMap<>());
		
		// Empty map for sessionBoardsToSessionsMap
		Map<String, String> mapSessionBoardsToSessions = new HashMap<>();
		
		// Use existing conversion method, passing null for targetFilters in tree view (no filtering)
		List<Map<String, Object>> dtoList = convertItemsToDto(
			Arrays.asList(item),
			itemNamesMap,
			tfsLinkTypeMap,
			mapSessionBoardsToSessions,
			null  // No filtering for tree view
		);
		
		// A single item always converts to one row without target filters, so this list is
		// normally non-empty.
		if (!dtoList.isEmpty()) {
			response.put("items", dtoList);
		} else {
			response.put("items", new ArrayList<>());
		}
		
		return response;
	}

	/**
	 * Looks up unarchived backlog items by ALM item id within one ALM account, loads the org
	 * dependencies touching them, and converts them to rows with both dependency directions. The
	 * response has no "items" key when nothing is found or when conversion yields no rows.
	 */
	@Override
	public Map<String, Object> getIBacklogItemDependenciesForTree(List<String> itemIds, String almAccountId) throws Exception {
		String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
		Map<String, Object> response = new HashMap<>();
		
		// Build query for BacklogItem collection
		Query backlogItemQuery = new Query();
		backlogItemQuery.addCriteria(Criteria.where("tenant").is(tenant));
		// Several ALM item ids may be passed; each found item becomes one row.
		backlogItemQuery.addCriteria(Criteria.where("almItemId").in(itemIds));
		backlogItemQuery.addCriteria(Criteria.where("almAccountId").is(almAccountId));
		backlogItemQuery.addCriteria(Criteria.where("archive").is(false));
		// Only a few fields are projected, so rows have no status, type, fields or relation
		// columns.
		backlogItemQuery.fields()
			.include("_id")
			.include("almItemId")
			.include("storyPoints")
			.include("almType");
		
		List<BacklogItem> backlogItems = mongoTemplate.find(backlogItemQuery, BacklogItem.class);
		
		if (PropertyValidator.isValid(backlogItems)) {
			// Extract backlog item IDs
			List<String> backlogItemIds = new ArrayList<>();
			// Stored id strings are compared with the dependency's source and target backlog item
			// ids below.
			for (BacklogItem bg : backlogItems) {
				backlogItemIds.add(bg.getId());
			}
			
			// Query ItemJiraDependency collection for backlog item IDs with isOrg: true
			Query dependencyQuery = new Query();
			dependencyQuery.addCriteria(Criteria.where("tenant").is(tenant));
			dependencyQuery.addCriteria(Criteria.where("archive").is(false));
			// Only collection-level dependencies of this account are read.
			dependencyQuery.addCriteria(Criteria.where("isOrg").is(true));
			dependencyQuery.addCriteria(Criteria.where("almId").is(almAccountId));
			// A dependency matches when any found item is its source or its target.
			dependencyQuery.addCriteria(new Criteria().orOperator(
				Criteria.where("sourceBacklogItemId").in(backlogItemIds),
				Criteria.where("targetBacklogItemId").in(backlogItemIds)
			));
			
			// Dependencies are loaded without statsFilter, so every dependency of these items is
			// shown.
			List<ItemJiraDependency> dependencies = mongoTemplate.find(dependencyQuery, ItemJiraDependency.class);
			
			// Collect all unique IDs and fetch backlog items
			Map<String, Map<String, String>> backlogItemNamesMap = batchFetchBacklogItems(dependencies, null);
			
			// Get cached tfsLinkType metadata
			Map<String, String> tfsLinkTypeMap = (Map<String, String>) metadataCache.getOrDefault("tfsLinkType", new HashMap<>());
			
			// Use existing conversion method, passing null for targetFilters in tree view (no filtering)
			List<Map<String, Object>> dtoList = convertBacklogItemsToDto(
				backlogItems,
				dependencies,
				backlogItemNamesMap,
				tfsLinkTypeMap,
				null  // No filtering for tree view
			);
			
			// Empty results leave the "items" key out.
			if (!dtoList.isEmpty()) {
				response.put("items", dtoList);
			}
		}
		
		return response;
	}

	/**
	 * Updates the filter named by payload id within the tenant when it exists; otherwise, or when
	 * no id is given, creates a new filter. Updates touch only fields present in the payload:
	 * title, filters and context only when non-blank; description, selectedColumns and groupBy
	 * whenever their key is present, even with a null value.
	 */
	@Override
	public DependencyExplorerFilter saveDependencyExplorerFilter(Map<String, Object> payload) throws Exception {
		String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
		DependencyExplorerFilter entity = null;
		// The id may arrive as any object; its text form is used.
		Object idObj = payload.get("id");

		// Update existing filter if ID is present
		if (idObj != null && PropertyValidator.isValid(idObj.toString())) {
			String id = idObj.toString();
			Query query = new Query();
			query.addCriteria(Criteria.where("tenant").is(tenant));
			query.addCriteria(Criteria.where("_id").is(new ObjectId(id)));

			Update update = new Update();
			// Title, filters and context are kept when the payload value is blank.
			if (PropertyValidator.isValid(payload.get("title"))) {
				update.set("title", payload.get("title"));
			}
			// Description is replaced whenever the key is present, so a null value clears it.
			if (payload.containsKey("description")) {
				update.set("description", payload.get("description"));
			}
			if (PropertyValidator.isValid(payload.get("filters"))) {
				update.set("filters", payload.get("filters"));
			}
			if (PropertyValidator.isValid(payload.get("context"))) {
				update.set("context", payload.get("context"));
			}
			if (payload.containsKey("selectedColumns")) {
				update.set("selectedColumns", payload.get("selectedColumns"));
			}
			if (payload.containsKey("groupBy")) {
				update.set("groupBy", payload.get("groupBy"));
			}
			if (payload.containsKey("isPrivate")) {
				// isPrivate must be a Boolean; a value of another type throws ClassCastException.
				Boolean isPrivate = (Boolean) payload.get("isPrivate");
				update.set("isPrivate", isPrivate);
				// If set to private, set userId to current user; otherwise null
				if (Boolean.TRUE.equals(isPrivate)) {
					// Making a filter private binds it to the current user; making it public
					// clears the owner.
					update.set("userId", UserContextUtil.getUserContext().getLoggedInUser().getId());
				} else {
					update.set("userId", null);
				}
			}

			mongoTemplate.findAndModify(query, update, DependencyExplorerFilter.class);
			// Read back so the caller gets the stored document; when the id matched nothing,
			// execution falls through and creates a new filter with a newly generated id.
			entity = mongoTemplate.findOne(query, DependencyExplorerFilter.class);
			if (entity != null) {
				return entity;
			}
		}

		// Create new filter
		entity = new DependencyExplorerFilter();
		entity.setTenant(tenant);
		// Defaults: empty title and description, "{}" for filters and context, isGlobal true,
		// isPrivate false; the casts expect strings and Booleans.
		entity.setTitle((String) payload.getOrDefault("title", ""));
		entity.setDescription((String) payload.getOrDefault("description", ""));
		entity.setFilters((String) payload.getOrDefault("filters",
				"{}"));
		entity.setContext((String) payload.getOrDefault("context",
				"{}"));
		entity.setIsGlobal((Boolean) payload.getOrDefault("isGlobal", true));
		entity.setContextId((String) payload.get("contextId"));
		entity.setContextType((String) payload.get("contextType"));
		entity.setSelectedColumns((String) payload.get("selectedColumns"));
		entity.setGroupBy((String) payload.get("groupBy"));
		Boolean isPrivate = (Boolean) payload.getOrDefault("isPrivate", false);
		entity.setIsPrivate(isPrivate);
		// Only private filters get an owner id.
		if (Boolean.TRUE.equals(isPrivate)) {
			User currentUser = UserContextUtil.getUserContext().getLoggedInUser();
			entity.setUserId(currentUser.getId());
		}

		// save inserts the new document, and the generated id is set on the returned entity.
		mongoTemplate.save(entity);
		return entity;
	}

    /**
     * Returns saved filters of the tenant: global ones when isGlobal is true, otherwise those for
     * the given context id and type. In both cases a filter is visible when it is not private
     * (false or missing) or private to the current user. With neither case met, only the tenant
     * criterion applies.
     */
    @Override
    public List<DependencyExplorerFilter> findDependencyExplorerFilters(Boolean isGlobal, String contextId, String contextType) throws Exception {
        String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();

        Query query = new Query();
        query.addCriteria(Criteria.where("tenant").is(tenant));

        if (isGlobal != null && isGlobal == true) {
            // For global filters, return global filters that are non-private or private to the current user
            query.addCriteria(Criteria.where("isGlobal").is(true));
            String currentUserId = UserContextUtil.getUserContext().getLoggedInUser().getId();
            // isPrivate null also matches filters where the field is missing.
            query.addCriteria(new Criteria().orOperator(
                new Criteria().orOperator(
                    Criteria.where("isPrivate").is(false),
                    Criteria.where("isPrivate").is(null)
                ),
                Criteria.where("isPrivate").is(true).and("userId").is(currentUserId)
            ));
        } else if (PropertyValidator.isValid(contextId) && PropertyValidator.isValid(contextType)) {
            // For context-specific filters
            query.addCriteria(Criteria.where("isGlobal").is(false));
            // Context filters must match both context id and context type.
            query.addCriteria(Criteria.where("contextId").is(contextId));
            query.addCriteria(Criteria.where("contextType").is(contextType));

            // Include only non-private filters OR private filters from current user
            String currentUserId = UserContextUtil.getUserContext().getLoggedInUser().getId();
            query.addCriteria(new Criteria().orOperator(
                new Criteria().orOperator(
                    Criteria.where("isPrivate").is(false),
                    Criteria.where("isPrivate").is(null)
                ),
                Criteria.where("isPrivate").is(true).and("userId").is(currentUserId)
            ));
        }

        return mongoTemplate.find(query, DependencyExplorerFilter.class);
    }

    /**
     * Removes the filter with the given id within the current tenant. A blank id throws
     * IllegalArgumentException, an id that is not a valid ObjectId makes the constructor throw,
     * and no error is raised when nothing matches.
     */
    @Override
    public void deleteDependencyExplorerFilter(String id) throws Exception {
        String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();

        if (!PropertyValidator.isValid(id)) {
            throw new IllegalArgumentException("Filter ID is required");
        }

        Query query = new Query();
        query.addCriteria(Criteria.where("tenant").is(tenant));
        query.addCriteria(Criteria.where("_id").is(new ObjectId(id)));

        mongoTemplate.remove(query, DependencyExplorerFilter.class);
    }

    /**
     * Returns id, title and the first linked ALM account's id and type for one non-module
     * workspace of the tenant, or null when none matches. The account id is put under
     * "almAccountId", the key that selected org collection entries are read with elsewhere in this
     * class.
     */
    @Override
    public Map<String, Object> getCollectionById(String collectionId) throws Exception {
        String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
        Query query = new Query();
        query.addCriteria(Criteria.where("tenant").is(tenant));
        // An id that is not a valid ObjectId makes the constructor throw.
        query.addCriteria(Criteria.where("_id").is(new ObjectId(collectionId)));
        // Only get actual collections, not modules
        query.addCriteria(
                new Criteria().orOperator(
                        Criteria.where("isModule").is(null),
                        Criteria.where("isModule").is(false)
                )
        );
        query.fields().include("id").include("title").include("linkedAlmAccounts");
        WorkSpace workSpace = mongoTemplate.findOne(query, WorkSpace.class);

        if (workSpace == null) {
            return null;
        }

        Map<String, Object> collection = new HashMap<>();
        collection.put("id", workSpace.getId());
        collection.put("title", workSpace.getTitle());
        // Workspaces without a linked account return only id and title.
        if (PropertyValidator.isValid(workSpace.getLinkedAlmAccounts()) &&
                PropertyValidator.isValid(workSpace.getLinkedAlmAccounts().get(0))) {
            collection.put("almAccountId", workSpace.getLinkedAlmAccounts().get(0).getId());
            collection.put("almType", workSpace.getLinkedAlmAccounts().get(0).getType());
        }

        return collection;
    }

    /**
     * Helper method to get unique SessionBoard IDs from a list of session IDs
     */
    private Set<String> getSessionBoardIdsFromSessions(List<String> sessionIds, String tenant) {
        // Returned as a set, so sessions sharing a board give one id.
        Set<String> sessionBoardIds = new HashSet<>();

        if (sessionIds == null || sessionIds.isEmpty()) {
            return sessionBoardIds;
        }

        Query sessionQuery = new Query();
        sessionQuery.addCriteria(Criteria.where("tenant").is(tenant));
        // Only unarchived sessions of the tenant contribute boards.
        sessionQuery.addCriteria(Criteria.where("_id").in(sessionIds));
        sessionQuery.addCriteria(Criteria.where("archive").is(false));
        sessionQuery.fields().include("activeSessionBoard");

        List<Session> sessions = mongoTemplate.find(sessionQuery, Session.class);
        for (Session session : sessions) {
            // Sessions without an active board add nothing.
            if (session.getActiveSessionBoard() != null) {
                sessionBoardIds.add(session.getActiveSessionBoard());
            }
        }

        return sessionBoardIds;
    }

    /**
     * Get further filter options (TFS fields like Projects, Area Paths, Iteration Paths)
     * for the given sessions.
     */
    @Override
    public Map<String, Object> getFurtherFilterOptions(Map<String, Object> request) {
        Map<String, Object> response = new HashMap<>();

        try {
            @SuppressWarnings("unchecked")
            List<String> sessionIds = (List<String>) request.get("sessionIds");

            // Returns success false with a message instead of throwing when no session ids are
            // sent.
            if (sessionIds == null || sessionIds.isEmpty()) {
                response.put("success", false);
                response.put("message", "No session IDs provided");
                return response;
            }

            String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();

            // Query TFSProjects for the given sessions
            Query tfsProjectQuery = new Query();
            tfsProjectQuery.addCriteria(Criteria.where("tenant").is(tenant));
            tfsProjectQuery.addCriteria(Criteria.where("archive").is(false));
            // Projects are found by the sessions they belong to.
            tfsProjectQuery.addCriteria(Criteria.where("sessionId").in(sessionIds));
            tfsProjectQuery.fields()
                    .include("name")
                    .include("classificationNodes")
                    .include("tfsId")
                    .include("id");

            List<TFSProject> allTfsProjects = mongoTemplate.find(tfsProjectQuery, TFSProject.class);

            List<Map<String, String>> projectOptions = new ArrayList<>();
            Set<String> uniqueProjects = new HashSet<>();

            List<Map<String, String>> areaPathOptions = new ArrayList<>();
            List<Map<String, String>> iterationPathOptions = new ArrayList<>();

            for (TFSProject project : allTfsProjects) {
                // Handle Projects
                if (project.getTfsId() != null && !uniqueProjects.contains(project.getTfsId())) {
                    // Projects are deduplicated by tfsId, and the project name is used as both
                    // value and label.
                    uniqueProjects.add(project.getTfsId());
                    Map<String, String> option = new HashMap<>();
                    option.put("value", project.getName()); // Using name as value
                    option.put("label", project.getName());
                    projectOptions.add(option);
                }

                // Handle nested Area Paths and Iteration Paths
                fillAreaPathIteration(project.getClassificationNodes(), areaPathOptions, iterationPathOptions);
            }

            // Area and iteration paths are appended per project without removing repeats.
            response.put("success", true);
            response.put("projects", projectOptions);
            response.put("areaPaths", areaPathOptions);
            response.put("iterationPaths", iterationPathOptions);

        } catch (Exception e) {
            // Any failure is reported as success false with its message instead of being thrown.
            LOGGER.error("Error fetching TFS filter options", e);
            response.put("success", false);
            response.put("message", e.getMessage());
        }

        return response;
    }

    /**
     * Builds filter metadata for the selected context: "program" takes session ids directly,
     * "solution" takes the PI sessions of the given boards, and "collection" fills the response
     * from workspace data. For program and solution contexts the sessions are split into TFS and
     * Jira sessions, each kind adds its projects, statuses and fields, and all non-bucket issue
     * types and the sessions themselves are added. A missing selectedContextType throws when
     * compared.
     */
    @SuppressWarnings({"unchecked"})
    @Override
    public Map<String, Object> getFiltersMeta(Map<String, Object> request) throws Exception {
        Map<String, Object> response = new HashMap<>();
        List<Session> tfsSessions = new ArrayList<>();
        List<Session> jiraSessions = new ArrayList<>();
        String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
        String contextType = (String) request.get("selectedContextType");
        List<String> sessionIds = new ArrayList<>();
        List<String> solutionBoardIds = new ArrayList<>();
        List<Session> sessions = new ArrayList<>();
        // Program context passes session ids directly under "ids".
        if (contextType.equalsIgnoreCase("program")) {
            sessionIds = (List<String>) request.get("ids");
        } else if (contextType.equalsIgnoreCase("solution")) {
            // Solution context passes board maps; their ids and PI session ids are both collected.
            List<Map<String, Object>> solutionBoards = (List<Map<String, Object>>) request.get("boards");
            if (PropertyValidator.isValid(solutionBoards)) {
                for (Map<String, Object> solutionBoard : solutionBoards) {
                    Object solutionId = solutionBoard.get("id");
                    if (solutionId != null) {
                        solutionBoardIds.add(String.valueOf(solutionId));
                    }
                    List<String> piSessions = (List<String>) solutionBoard.get("piSessions");
                    if (PropertyValidator.isValid(piSessions)) {
                        for (String sessionId : piSessions) {
                            if (PropertyValidator.isValid(sessionId)) {
                                sessionIds.add(sessionId);
                            }
                        }
                    }
                }
            }
        } else if (contextType.equalsIgnoreCase("collection")) {
            // Collection context fills the response itself; its session id list stays empty, so
            // the block below is skipped.
            getFiltersMetaForCollection(request, response);
        }
        if (PropertyValidator.isValid(sessionIds)) {
            // Session query
            Query sessionQuery = new Query();
            sessionQuery.addCriteria(Criteria.where("tenant").is(tenant));
            sessionQuery.addCriteria(Criteria.where("archive").is(false));
            // Sessions are loaded with their ALM configurations, workflow and active board for the
            // filter options.
            sessionQuery.addCriteria(Criteria.where("_id").in(sessionIds));
            sessionQuery.fields().include("_id").include("title").include("almConfigurations")
                    .include("tfsAlmConfigurations").include("additionalFieldsValuesFeature").include("itemWorkFlow").include("activeSessionBoard");
            sessions = mongoTemplate.find(sessionQuery, Session.class);
            for (Session board : sessions) {
                // A session with both configurations is counted as both Jira and TFS.
                if (PropertyValidator.isValid(board.getAlmConfigurations())) {
                    jiraSessions.add(board);
                }
                if (PropertyValidator.isValid(board.getTfsAlmConfigurations())) {
                    tfsSessions.add(board);
                }
            }
            // Each kind of metadata is added only when sessions of that kind exist.
            if (PropertyValidator.isValid(tfsSessions)) {
                getTfsFilterMeta(tfsSessions, response);
            }
            if (PropertyValidator.isValid(jiraSessions)) {
                getJiraFilterMeta(jiraSessions, response, solutionBoardIds);
            }
            // Fetch all issue types for filtering
            List<IssueType> allIssueTypes = issueTypeRepository.findAllByOrderBySequenceAsc().stream()
                    .filter(issueType -> !issueType.getIsBucket()).collect(Collectors.toList());
            // Bucket issue types are filtered out of the full ordered list.
            response.put("allIssueTypes", allIssueTypes);
            response.put("sessions", sessions);
        }
        return response;
    }

    /**
     * For collection context: loads the selected workspaces, then adds their TFS fields, their TFS
     * projects with workflows and statuses, and session, team, sprint, solution board and batch
     * options.
     */
    @SuppressWarnings("unchecked")
    private void getFiltersMetaForCollection(Map<String, Object> request, Map<String, Object> response) {
        String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
        // collections must be present in the request; a missing list throws on iteration.
        List<Map<String, Object>> collections = (List<Map<String, Object>>) request.get("collections");
        List<AlmAccount> almAccounts = new ArrayList<>();
        Set<String> workflowIds = new HashSet<>();
        List<String> collectionIds = new ArrayList<>();
        for (Map<String, Object> collection : collections) {
            String id = (String) collection.get("id");
            if (PropertyValidator.isValid(id)) {
                collectionIds.add(id);
            }
        }
        Query workSpaceQuery = new Query();
        workSpaceQuery.addCriteria(Criteria.where("tenant").is(tenant));
        workSpaceQuery.addCriteria(Criteria.where("_id").in(collectionIds));
        // Only the hierarchy, key and linked accounts are needed from each workspace.
        workSpaceQuery.fields().include("linkedAlmHierarchy").include("key").include("linkedAlmAccounts");
        List<WorkSpace> workSpaces = mongoTemplate.find(workSpaceQuery, WorkSpace.class);
        // TFS fields come from the workspaces' linked ALM hierarchies.
        List<Map<String, Object>> tfsFields = getTfsFieldsForCollections(workSpaces);
        response.put("collectionTfsFields", tfsFields);
        // Fills almAccounts and workflowIds for the lookup below
        List<TFSProject> tfsProjects = getTfsProjectsForCollections(workSpaces, almAccounts, workflowIds);
        response.put("tfsProjects", tfsProjects);
        getOtherFieldsMetaForCollections(almAccounts, workflowIds, response);

    }

    /**
     * Finds active sessions (rowStatus 0, not archived) linked to the given accounts through their
     * Jira or TFS configuration ids, or to the given workflows, and returns them with their active
     * boards' teams and sprint containers. It also adds all active solution boards and all batches
     * of the tenant. With no accounts, the account criterion is left out and every active session
     * of the tenant is returned.
     */
    private void getOtherFieldsMetaForCollections(List<AlmAccount> almAccounts, Set<String> workflowIds, Map<String, Object> response) {
        String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
        Query query = new Query();
        query.addCriteria(Criteria.where("archive").is(false));
        query.addCriteria(Criteria.where("tenant").is(tenant));
        query.addCriteria(Criteria.where("rowStatus").is(0));
        Criteria workflow = null;

        if (workflowIds != null && !workflowIds.isEmpty()) {
            // The workflow criterion needs both itemWorkFlow and subItemWorkFlow to be among the
            // given ids.
            workflow = new Criteria().andOperator(Criteria.where("itemWorkFlow.$id").in(KendisUtils.getListAsObjectIds(workflowIds)),
                    Criteria.where("subItemWorkFlow.$id").in(KendisUtils.getListAsObjectIds(workflowIds)));
        }
        // Without accounts no session criterion beyond tenant, archive and rowStatus is added.
        if (PropertyValidator.isValid(almAccounts)) {
            List<AlmConfigurations> jiraConfigs = almConfigurationsRepository.findByAlmAccountIn(almAccounts);
            List<TFSAlmConfigurations> tfsConfigs = tfsAlmConfigurationsRepository.findByAlmAccountIn(almAccounts);
            // TFS and Jira configuration ids share one list; each criterion tests its own field
            // against all of them.
            ArrayList<ObjectId> almConfigIds = new ArrayList<ObjectId>();
            if (PropertyValidator.isValid(tfsConfigs)) {
                for (TFSAlmConfigurations almConfig : tfsConfigs) {
                    almConfigIds.add(new ObjectId(almConfig.getId()));
                }
            }
            if (PropertyValidator.isValid(jiraConfigs)) {
                for (AlmConfigurations almConfig : jiraConfigs) {
                    almConfigIds.add(new ObjectId(almConfig.getId()));
                }
            }
            Criteria criteria;
            if (workflow == null) {
                criteria = new Criteria().orOperator(Criteria.where("almConfigurations.$id").in(almConfigIds),
                        Criteria.where("tfsAlmConfigurations.$id").in(almConfigIds));
            } else {
                // A session matches on the workflow criterion or on either configuration field.
                criteria = new Criteria().orOperator(workflow, Criteria.where("almConfigurations.$id").in(almConfigIds), Criteria.where("tfsAlmConfigurations.$id").in(almConfigIds));
            }

            query.addCriteria(criteria);
        }

        query.fields().include("id");
        query.fields().include("title");
        query.fields().include("prefix");
        query.fields().include("prefixColor");
        query.fields().include("activeSessionBoard");

        // Sessions are read raw and sorted by updatedOn ascending; only the listed fields are
        // copied into the response objects.
        DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("session").find(query.getQueryObject()).sort(new BasicDBObject("updatedOn", 1));
        ArrayList<DBObject> allSessions = new ArrayList<DBObject>();
        List<ObjectId> sessionBoardIds = new ArrayList<ObjectId>();
        try {
            while (dbCursorPrefix.hasNext()) {
                DBObject session = dbCursorPrefix.next();
                DBObject _session = new BasicDBObject();
                _session.put("id", String.valueOf(session.get("_id")));
                _session.put("title", session.get("title"));
                _session.put("prefix", session.get("prefix"));
                _session.put("prefixColor", session.get("prefixColor"));
                _session.put("activeSessionBoard", session.get("activeSessionBoard"));
                allSessions.add(_session);
                if (session.get("activeSessionBoard") != null) {
                    // activeSessionBoard is stored as a hex string and converted for the board
                    // lookup.
                    sessionBoardIds.add(new ObjectId((String) session.get("activeSessionBoard")));
                }
            }
        } finally {
            dbCursorPrefix.close();
        }

        // Fetch session boards and their teams
        List<DBObject> sessionBoardList = new ArrayList<DBObject>();
        if (!sessionBoardIds.isEmpty()) {
            try {
                // A failure loading boards is logged and the response has no teams or containers.
                sessionBoardList = customRepositoryImpl.getByObjectId(sessionBoardIds, SessionBoard.class);
            } catch (Exception e) {
                LOGGER.error(StringUtils.getTraceString(e));
            }
        }

        // Collect all unique team and container IDs from session boards
        Set<String> allTeamIds = new HashSet<String>();
        // Container ids are gathered across all boards so they are loaded in one query.
        Set<String> allContainerIds = new HashSet<String>();
        Map<String, String> containerToBoardMap = new HashMap<String, String>();
        for (DBObject dbo : sessionBoardList) {
            String boardId = String.valueOf(dbo.get("_id"));
            @SuppressWarnings("unchecked")
            List<DBRef> teamRefs = (List<DBRef>) dbo.get("teams");
            if (PropertyValidator.isValid(teamRefs)) {
                for (DBRef ref : teamRefs) {
                    allTeamIds.add(String.valueOf(ref.getId()));
                }
            }
            @SuppressWarnings("unchecked")
            List<DBRef> containerRefs = (List<DBRef>) dbo.get("containers");
            if (PropertyValidator.isValid(containerRefs)) {
                for (DBRef ref : containerRefs) {
                    String containerId = String.valueOf(ref.getId());
                    allContainerIds.add(containerId);
                    // If a container is on several boards, the last board seen is kept.
                    containerToBoardMap.put(containerId, boardId);
                }
            }
        }
// Fetch Container objects from repository
        List<Container> allContainers = new ArrayList<Container>();
        if (!allContainerIds.isEmpty()) {
            List<Container> fetchedContainers = containerRepository.findByIdIn(new ArrayList<String>(allContainerIds));
            if (PropertyValidator.isValid(fetchedContainers)) {
                for (Container container : fetchedContainers) {
                    String boardId = containerToBoardMap.get(container.getId());
                    if (boardId != null) {
                        // Each container is tagged with the board id it was found on.
                        container.setSessionBoardId(boardId);
                    }
                    allContainers.add(container);
                }
            }
        }

        // Fetch teams from repository
        List<?> teams = new ArrayList<Object>();
        if (!allTeamIds.isEmpty()) {
            // Teams of all boards are loaded in one query.
            teams = teamRepository.findTeamsByIdIn(new ArrayList<String>(allTeamIds));
        }
        //solution boards
        Query solutionBoardQuery = new Query();
        solutionBoardQuery.addCriteria(Criteria.where("archive").is(false));
        solutionBoardQuery.addCriteria(Criteria.where("tenant").is(tenant));
        // Solution boards are not narrowed by account or workflow; every active one of the tenant
        // is listed.
        solutionBoardQuery.addCriteria(Criteria.where("rowStatus").is(0));
        solutionBoardQuery.fields().include("id");
        solutionBoardQuery.fields().include("title");
        solutionBoardQuery.fields().include("prefix");
        solutionBoardQuery.fields().include("prefixColor");
        solutionBoardQuery.fields().include("workSpace");
        List<SolutionBoard> solBoards = mongoTemplate.find(solutionBoardQuery, SolutionBoard.class);

        // Fetch all batches
        Query batchQuery = new Query();
        batchQuery.addCriteria(Criteria.where("tenant").is(tenant));
        // Both batch and batch group base items are listed.
        batchQuery.addCriteria(Criteria.where("type").in(EnumBaseItemTypes.BATCH.getName(), EnumBaseItemTypes.BATCH_GROUP.getName()));
        batchQuery.fields().include("id");
        batchQuery.fields().include("key");
        batchQuery.fields().include("title");
        List<BaseItem> batches = mongoTemplate.find(batchQuery, BaseItem.class);

        response.put("boards", allSessions);
        response.put("teams", teams);
        response.put("containers", allContainers);
        response.put("solutionBoards", solBoards);
        response.put("batches", batches);
    }

    /**
     * Fetch TFS projects for the given workspace collection
     */
    private List<TFSProject> getTfsProjectsForCollections(List<WorkSpace> workSpaces, List<AlmAccount> almAccounts, Set<String> workflowIds) {
        // No workspaces means no projects, and the output parameters are left unchanged.
        if (!PropertyValidator.isValid(workSpaces)) {
            return new ArrayList<>();
        }
        
        String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
        
        // Extract workspace keys and alm account IDs from input workspaces
        Set<String> almAccountIds = new HashSet<>();
        Set<String> workspaceKeys = new HashSet<>();
        
        for (WorkSpace workSpace : workSpaces) {
            if (PropertyValidator.isValid(workSpace.getLinkedAlmAccounts()) && 
                PropertyValidator.isValid(workSpace.getLinkedAlmAccounts().get(0))) {
                AlmAccount almAccount = workSpace.getLinkedAlmAccounts().get(0);
                // Every first linked account is added to almAccounts whatever its type; only TFS
                // accounts take part in the project query.
                almAccounts.add(almAccount);
                
                // Only fetch TFS project data for TFS type ALM accounts
                if (almAccount.getType() != null && almAccount.getType().equalsIgnoreCase("tfs")) {
                    almAccountIds.add(almAccount.getId());
                }
            }
            if (PropertyValidator.isValid(workSpace.getKey())) {
                workspaceKeys.add(workSpace.getKey());
            }
        }
        
        // Without TFS accounts or workspace keys there is nothing to match.
        if (almAccountIds.isEmpty() || workspaceKeys.isEmpty()) {
            return new ArrayList<>();
        }

        // 1. Query TFS Projects by workspace key + alm account id directly
        Query tfsProjectQuery = new Query();
        tfsProjectQuery.addCriteria(Criteria.where("tenant").is(tenant));
        tfsProjectQuery.addCriteria(Criteria.where("archive").is(false));
        tfsProjectQuery.addCriteria(Criteria.where("almId").in(almAccountIds));
        // A project matches when it belongs to one of the accounts and is linked to any of the
        // workspace keys.
        tfsProjectQuery.addCriteria(Criteria.where("linkedWorkspaceKeys").in(workspaceKeys));
        
        List<TFSProject> allTfsProjects = mongoTemplate.find(tfsProjectQuery, TFSProject.class);
        
        // No projects means no workflows or statuses to attach.
        if (!PropertyValidator.isValid(allTfsProjects)) {
            return new ArrayList<>();
        }

        // 2. Query WorkFlows matching the found tfsProjects and almIds
        Set<String> tfsProjectIds = new HashSet<>();
        for (TFSProject project : allTfsProjects) {
            if (PropertyValidator.isValid(project.getTfsId())) {
                tfsProjectIds.add(project.getTfsId());
            }
        }
        
        Query workflowQuery = new Query();
        workflowQuery.addCriteria(Criteria.where("tenant").is(tenant));
        workflowQuery.addCriteria(Criteria.where("tfsProjectId").in(tfsProjectIds));
        workflowQuery.addCriteria(Criteria.where("almId").in(almAccountIds));
        
        List<WorkFlow> allWorkflows = mongoTemplate.find(workflowQuery, WorkFlow.class);
        
        // Map workflows by key: tfsProjectId + "_" + almId
        Map<String, WorkFlow> workflowMap = new HashMap<>();
        for (WorkFlow wf : allWorkflows) {
            // Workflows and statuses are keyed by "<tfsProjectId>_<almId>"; when several workflows
            // share a key, the last one read wins.
            String key = wf.getTfsProjectId() + "_" + wf.getAlmId();
            workflowMap.put(key, wf);
            if (PropertyValidator.isValid(wf.getId())) {
                // workflowIds is an output parameter read by getOtherFieldsMetaForCollections.
                workflowIds.add(wf.getId());
            }
        }
        
        // 3. Query Statuses matching the statuses for the found tfsProjects
        Query statusQuery = new Query();
        statusQuery.addCriteria(Criteria.where("tenant").is(tenant));
        statusQuery.addCriteria(Criteria.where("tfsProjectId").in(tfsProjectIds));
        statusQuery.addCriteria(Criteria.where("almId").in(almAccountIds));
        
        List<Status> allStatuses = mongoTemplate.find(statusQuery, Status.class);
        
        // Group statuses by key: tfsProjectId + "_" + almId
        Map<String, List<Status>> statusMap = new HashMap<>();
        for (Status status : allStatuses) {
            // Statuses of one project and account are grouped in one list.
            String key = status.getTfsProjectId() + "_" + status.getAlmId();
            statusMap.computeIfAbsent(key, k -> new ArrayList<>()).add(status);
        }
        
        // 4. Nest and associate workflows and statuses in memory
        for (TFSProject project : allTfsProjects) {
            // Each project is joined to its workflow and the workflow to its statuses by the
            // shared key.
            String key = project.getTfsId() + "_" + project.getAlmId();
            WorkFlow workFlow = workflowMap.get(key);
            if (workFlow != null) {
                List<Status> statuses = statusMap.get(key);
                if (PropertyValidator.isValid(statuses)) {
                    workFlow.setStatuses(statuses);
                }
                project.setWorkFlow(workFlow);
            }
        }
        
        // Projects without a workflow are returned without one.
        return allTfsProjects;
    }

    private List<Map<String, Object>> getTfsFieldsForCollections(List<WorkSpace> workSpaces) {
        // Follows each workspace's linked hierarchy to its first hierarchy level, then that
        // level's first mapping, and returns the mapping's TFS fields. Any step with nothing found
        // returns an empty list.
        String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
        
        // A set, so workspaces sharing a hierarchy query it once.
        Set<String> almHierarchyIds = new HashSet<>();
        for (WorkSpace workSpace : workSpaces) {
            if (PropertyValidator.isValid(workSpace.getLinkedAlmHierarchy())) {
                almHierarchyIds.add(workSpace.getLinkedAlmHierarchy());
            }
        }
        
        if (almHierarchyIds.isEmpty()) {
            return new ArrayList<>();
        }

        // 1. Find BacklogHierarchies
        Query backlogHierarchyQuery = new Query();
        backlogHierarchyQuery.addCriteria(Criteria.where("tenant").is(tenant));
        backlogHierarchyQuery.addCriteria(Criteria.where("_id").in(KendisUtils.getListAsObjectIds(almHierarchyIds)));
        backlogHierarchyQuery.fields().include("hierarchyLevels");
        // Raw cursors are read so DBRef ids can be taken without loading referenced documents.
        DBCursor backlogHierarchyCursor = customRepositoryImpl.getMongoTemplate()
            .getCollection("backlogHierarchy")
            .find(backlogHierarchyQuery.getQueryObject());
            
        Set<String> hierarchyLevelIds = new HashSet<>();
        while (backlogHierarchyCursor.hasNext()) {
            DBObject backlogHierarchyObj = backlogHierarchyCursor.next();
            List<DBRef> hierarchyLevels = (List<DBRef>) backlogHierarchyObj.get("hierarchyLevels");
            if (PropertyValidator.isValid(hierarchyLevels) && hierarchyLevels.size() > 0) {
                // Only the first hierarchy level of each hierarchy is used.
                DBRef firstHierarchyLevel = hierarchyLevels.get(0);
                if (PropertyValidator.isValid(firstHierarchyLevel)) {
                    hierarchyLevelIds.add(String.valueOf(firstHierarchyLevel.getId()));
                }
            }
        }
        
        if (hierarchyLevelIds.isEmpty()) {
            return new ArrayList<>();
        }

        // 2. Find HierarchyLevels
        Query hierarchyLevelQuery = new Query();
        hierarchyLevelQuery.addCriteria(Criteria.where("tenant").is(tenant));
        hierarchyLevelQuery.addCriteria(Criteria.where("_id").in(KendisUtils.getListAsObjectIds(hierarchyLevelIds)));
        hierarchyLevelQuery.fields().include("almHierarchyLevelMappings");
        DBCursor hierarchyLevelCursor = customRepositoryImpl.getMongoTemplate()
            .getCollection("hierarchyLevel")
            .find(hierarchyLevelQuery.getQueryObject());
            
        Set<String> almHierarchyLevelMappingIds = new HashSet<>();
        while (hierarchyLevelCursor.hasNext()) {
            DBObject hierarchyLevelObj = hierarchyLevelCursor.next();
            List<DBRef> almHierarchyLevelMappings = (List<DBRef>) hierarchyLevelObj.get("almHierarchyLevelMappings");
            if (PropertyValidator.isValid(almHierarchyLevelMappings) && almHierarchyLevelMappings.size() > 0) {
                // Only the first mapping of each level is used.
                DBRef firstMapping = almHierarchyLevelMappings.get(0);
                if (PropertyValidator.isValid(firstMapping)) {
                    almHierarchyLevelMappingIds.add(String.valueOf(firstMapping.getId()));
                }
            }
        }

        if (almHierarchyLevelMappingIds.isEmpty()) {
            return new ArrayList<>();
        }

        // 3. Find AlmHierarchyLevelMappings
        Query almMappingQuery = new Query();
        almMappingQuery.addCriteria(Criteria.where("tenant").is(tenant));
        almMappingQuery.addCriteria(Criteria.where("_id").in(KendisUtils.getListAsObjectIds(almHierarchyLevelMappingIds)));
        almMappingQuery.fields().include("tfsFields");
        DBCursor almMappingCursor = customRepositoryImpl.getMongoTemplate()
            .getCollection("almHierarchyLevelMapping")
            .find(almMappingQuery.getQueryObject());
            
        List<Map<String, Object>> allTfsFields = new ArrayList<>();
        // The first field seen for each referenceName is kept, so fields shared by several
        // mappings appear once.
        Set<String> seenReferenceNames = new HashSet<>();
        
        while (almMappingCursor.hasNext()) {
            DBObject almMappingObj = almMappingCursor.next();
            List<Map<String, Object>> tfsFields = (List<Map<String, Object>>) almMappingObj.get("tfsFields");
            if (PropertyValidator.isValid(tfsFields)) {
                for (Map<String, Object> tfsField : tfsFields) {
                    String referenceName = (String) tfsField.get("referenceName");
                    if (PropertyValidator.isValid(referenceName) && !seenReferenceNames.contains(referenceName)) {
                        seenReferenceNames.add(referenceName);
                        allTfsFields.add(tfsField);
                    }
                }
            }
        }
        
        return allTfsFields;
    }

    /**
     * Collects TFS projects of the given sessions with their workflow and statuses and puts them,
     * in session order, under "tfsProjects". Projects are deduplicated by tfsId across sessions,
     * so a project shared by two sessions appears only under the session returned first by the
     * query.
     */
    private void getTfsFilterMeta(List<Session> sessions, Map<String, Object> response) {
        List<TFSProject> resultTfsProjects = null;
        String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
        List<String> sessionIds = sessions.stream().map(BaseEntity::getId).collect(Collectors.toList());

        // 1. Query TFS Projects by sessionIds
        Query tfsProjectQuery = new Query();
        tfsProjectQuery.addCriteria(Criteria.where("tenant").is(tenant));
        tfsProjectQuery.addCriteria(Criteria.where("archive").is(false));
        tfsProjectQuery.addCriteria(Criteria.where("sessionId").in(sessionIds));
        // Only unarchived projects of the tenant are read.
        List<TFSProject> allTfsProjects = mongoTemplate.find(tfsProjectQuery, TFSProject.class);
        
        // Deduplicate by tfsId
        Map<String, TFSProject> uniqueByTfsId = new LinkedHashMap<>();
        // LinkedHashMap keeps the first project per tfsId in query order.
        for (TFSProject project : allTfsProjects) {
            if (project.getTfsId() != null && !uniqueByTfsId.containsKey(project.getTfsId())) {
                uniqueByTfsId.put(project.getTfsId(), project);
            }
        }
        allTfsProjects = new ArrayList<>(uniqueByTfsId.values());

        // Projects are grouped by session so they can be emitted in the order of the input
        // sessions.
        Map<String, List<TFSProject>> tfsProjectsBySessionId = allTfsProjects.stream()
            .collect(Collectors.groupingBy(TFSProject::getSessionId));

        List<String> tfsProjectIds = allTfsProjects.stream().map(TFSProject::getTfsId).collect(Collectors.toList());

        Map<String, WorkFlow> workflowMap = new HashMap<>();
        Map<String, List<Status>> statusesByWorkflowId = new HashMap<>();

        // Without projects no workflow or status query is made.
        if (!tfsProjectIds.isEmpty()) {
            // 2. Query WorkFlows matching the found tfsProjects, sessionIds and tenant
            Query workflowQuery = new Query();
            workflowQuery.addCriteria(Criteria.where("tenant").is(tenant));
            workflowQuery.addCriteria(Criteria.where("sessionId").in(sessionIds));
            workflowQuery.addCriteria(Criteria.where("tfsProjectId").in(tfsProjectIds));
            
            List<WorkFlow> workflows = mongoTemplate.find(workflowQuery, WorkFlow.class);
            
            // The merge function keeps the last workflow when two share the same session and
            // project, instead of throwing on the duplicate key.
            workflowMap = workflows.stream()
                .collect(Collectors.toMap(wf -> wf.getSessionId() + "_" + wf.getTfsProjectId(), wf -> wf, (existing, replacement) -> replacement));

            List<String> workflowIds = workflows.stream().map(BaseEntity::getId).collect(Collectors.toList());

            // 3. Query Statuses matching the statuses for each workflow
            Query statusQuery = new Query();
            statusQuery.addCriteria(Criteria.where("tenant").is(tenant));
            // Workflow ids are hex strings converted for the reference match.
            statusQuery.addCriteria(Criteria.where("workFlow.$id").in(workflowIds.stream().map(ObjectId::new).collect(Collectors.toList())));
            
            List<Status> allStatuses = mongoTemplate.find(statusQuery, Status.class);
            // Statuses are grouped by the id of the workflow they reference.
            statusesByWorkflowId = allStatuses.stream()
                .collect(Collectors.groupingBy(status -> status.getWorkFlow().getId()));
        }

        // 4. Aggregate and nest in memory preserving original sessions order
        resultTfsProjects = new ArrayList<>(allTfsProjects.size());
        // Iterating sessionIds keeps the sessions' order from the input list.
        for (String sessionId : sessionIds) {
            List<TFSProject> sessionTfsProjects = tfsProjectsBySessionId.get(sessionId);
            if (PropertyValidator.isValid(sessionTfsProjects)) {
                for (TFSProject project : sessionTfsProjects) {
                    // Workflows are keyed by "<sessionId>_<tfsId>", the same form used when
                    // building the map.
                    String workflowKey = sessionId + "_" + project.getTfsId();
                    WorkFlow workflow = workflowMap.get(workflowKey);
                    if (workflow != null) {
                        project.setWorkFlow(workflow);
                        List<Status> statuses = statusesByWorkflowId.get(workflow.getId());
                        if (PropertyValidator.isValid(statuses)) {
                            workflow.setStatuses(statuses);
                        }
                    }
                }
                resultTfsProjects.addAll(sessionTfsProjects);
            }
        }

        response.put("tfsProjects", resultTfsProjects);
    }

    /**
     * For Jira sessions, gathers additional field definitions, issue types of the projects named
     * in the first configuration's team and feature mappings, and statuses for Feature items of
     * these sessions or Epic items of the given solution boards.
     */
    private void getJiraFilterMeta(List<Session> sessions, Map<String, Object> response, List<String> solutionBoardIds) {
        List<ItemJiraFieldMap> jiraFieldsMap = new ArrayList<>();
        List<JiraProjectIssueTypes> jiraProjectIssueTypes = new ArrayList<>();
        List<Status> jiraStatuses = new ArrayList<>();
        Set<String> allAlmIds = new HashSet<>();
        Set<String> allProjectKeys = new HashSet<>();
        List<String> sessionIds = new ArrayList<>();
        
        // Sessions without Jira configuration only contribute their id to the status lookup.
        for(Session session : sessions) {
            if (PropertyValidator.isValid(session.getAlmConfigurations())) {
                if(PropertyValidator.isValid(session.getAdditionalFieldsValuesFeature())) {
                    jiraFieldsMap.addAll(session.getAdditionalFieldsValuesFeature());
                }
                
                // Only the first configuration of each session supplies the account id and project
                // keys.
                String almId = session.getAlmConfigurations().get(0).getAlmAccount().getId();
                allAlmIds.add(almId);
                
                // Team mappings may list several project keys each.
                List<BacklogMapping> tMapping = session.getAlmConfigurations().get(0).getTeamMappings();
                if(PropertyValidator.isValid(tMapping)) {
                    tMapping.stream()
                            .filter(tm -> PropertyValidator.isValid(tm.getProjectKeys()))
                            .forEach(tm -> allProjectKeys.addAll(tm.getProjectKeys()));
                }
                    
                // Feature mappings name one project key each.
                List<BacklogMapping> bMapping = session.getAlmConfigurations().get(0).getFeatureMappings();
                if(PropertyValidator.isValid(bMapping)) {
                    bMapping.stream()
                            .filter(bm -> PropertyValidator.isValid(bm.getProjectKey()))
                            .forEach(bm -> allProjectKeys.add(bm.getProjectKey()));
                }
            }
            sessionIds.add(session.getId());
        }
        
        // Bulk fetch Jira Project Issue Types
        if (!allProjectKeys.isEmpty() && !allAlmIds.isEmpty()) {
            // Issue types are loaded for all account and project key pairs in one query.
            List<JiraProjectIssueTypes> allJiraProjectIssueTypes = jiraProjectIssueTypesRepository
                .findByAlmAccountIdInAndJiraProjectKeyIn(new ArrayList<>(allAlmIds), new ArrayList<>(allProjectKeys));
            
            // Each entry's issue types are loaded from its stored reference before it is returned.
            allJiraProjectIssueTypes.stream()
                .filter(jpType -> PropertyValidator.isValid(jpType.getIssueTypesReference()))
                .forEach(jpType -> jpType.setIssueTypes(MongoSyncUtils.retrieveData(jpType.getIssueTypesReference(), mongoConfig)));
                
            jiraProjectIssueTypes.addAll(allJiraProjectIssueTypes);
        }
        
        // Bulk fetch Statuses
        if (!sessionIds.isEmpty()) {
            // Statuses are read for both the sessions and the selected solution boards.
            try {
                jiraStatuses.addAll(findAllSolutionBoardStatus(new ArrayList<>(sessionIds), solutionBoardIds));
            } catch (Exception e) {
                // A failure is logged and leaves the status list empty.
                LOGGER.error(e.getMessage());
            }
        }
        
        response.put("jiraFieldsMap", jiraFieldsMap);
        response.put("jiraProjectIssueTypes", jiraProjectIssueTypes);
        // distinct removes repeated statuses according to Status equality.
        response.put("jiraStatuses", jiraStatuses.stream().distinct().collect(Collectors.toList()));
    }

    /**
     * Returns statuses with a Jira project key for the current user's tenant that belong either to
     * Feature items of the given sessions or to Epic items of the given solution boards.
     */
    public List<Status> findAllSolutionBoardStatus(List sessionIds, List solutionIds) throws Exception {
        Query query = new Query();
        query.addCriteria(Criteria.where("jiraProjKey").ne(null));
        // The tenant is read from the logged-in user here, not from the current company.
        query.addCriteria(Criteria.where("tenant").is(UserContextUtil.getUserContext().getLoggedInUser().getTenant()));

        // The two branches are alternatives: Feature statuses by session, Epic statuses by
        // solution board.
        Criteria orCriteria = new Criteria().orOperator(
             new Criteria().andOperator(
                 Criteria.where("itemType").is("Feature"),
                 Criteria.where("sessionId").in(sessionIds)
             ),
             new Criteria().andOperator(
                 Criteria.where("itemType").is("Epic"),
                 Criteria.where("solutionId").in(solutionIds)
             )
         );
         query.addCriteria(orCriteria);

        return mongoTemplate.find(query, Status.class);
    }

    /**
     * Extracts a proper value from a Jira field value object.
     * Handles different field types: String, Map (with name), List<Map>, Number, etc.
     */
    private Object extractJiraFieldValue(Object value) {
        // A null value has nothing to show and its column is left out.
        if (value == null) {
            return null;
        }
        
        // If it's a simple type (String, Number, Boolean), return as-is
        if (value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof Double) {
            // Simple values are shown as they are.
            return value;
        }
        
        // If it's a List, extract values from each element
        if (value instanceof List<?>) {
            List<?> listValue = (List<?>) value;
            // An empty list has no display value.
            if (listValue.isEmpty()) {
                return null;
            }
            
            List<String> extractedValues = new ArrayList<>();
            for (Object item : listValue) {
                // Example: a list of two option maps named "v1" and "v2" becomes "v1, v2"; maps
                // without a usable key are skipped.
                if (item instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> mapItem = (Map<String, Object>) item;
                    String extracted = extractFromMap(mapItem);
                    if (extracted != null) {
                        extractedValues.add(extracted);
                    }
                } else if (item != null) {
                    // Non-map list elements are shown as text.
                    extractedValues.add(String.valueOf(item));
                }
            }
            
            // Join the extracted values with a comma
            return extractedValues.isEmpty() ? null : String.join(", ", extractedValues);
        }
        
        // If it's a Map, try to extract a meaningful value
        if (value instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> mapValue = (Map<String, Object>) value;
            // A single object map is rendered by extractFromMap, which may return null.
            return extractFromMap(mapValue);
        }
        
        // Fallback: convert to string
        return String.valueOf(value);
    }

    /**
     * Extracts a display value from a Map representation of a Jira field.
     * Priority: name -> displayName -> value -> id
     */
    private String extractFromMap(Map<String, Object> map) {
        // An empty map gives no display value.
        if (map == null || map.isEmpty()) {
            return null;
        }
        
        // Try common field name properties in priority order
        if (map.containsKey("name") && map.get("name") != null) {
            // Example: a map with id "10" and value "High" gives "High", because value is tried
            // before id.
            return String.valueOf(map.get("name"));
        }
        
        if (map.containsKey("displayName") && map.get("displayName") != null) {
            return String.valueOf(map.get("displayName"));
        }
        
        if (map.containsKey("value") && map.get("value") != null) {
            return String.valueOf(map.get("value"));
        }
        
        if (map.containsKey("id") && map.get("id") != null) {
            return String.valueOf(map.get("id"));
        }
        
        return null;
    }

    /**
     * Parses a project's stored classification nodes JSON and flattens its first two root nodes,
     * area paths then iteration paths, into name and path options. Parse errors are logged and add
     * nothing, and a value array with fewer than two entries adds nothing.
     */
    private void fillAreaPathIteration(String classificationNodes, List<Map<String, String>> areaPathOptions, List<Map<String, String>> iterationPathOptions) {
        List<Map<String, String>> areaPathItems = new ArrayList<>();
        List<Map<String, String>> iterationItems = new ArrayList<>();
        
        if (classificationNodes != null) {
            try {
                Gson gson = new Gson();
                // Gson parses the stored text into nested maps and lists.
                Map<String, Object> json = gson.fromJson(classificationNodes, new TypeToken<Map<String, Object>>(){}.getType());
                List<Map<String, Object>> valueArray = (List<Map<String, Object>>) json.get("value");
                // The order of the value array is relied on: index 0 is read as the area tree and
                // index 1 as the iteration tree.
                if (valueArray != null && valueArray.size() >= 2) {
                    Map<String, Object> areaPathsData = valueArray.get(0);
                    Map<String, Object> iterationsData = valueArray.get(1);
                    if (areaPathOptions != null && areaPathsData != null) {
                        traverseTfsClassificationNodesTree(areaPathItems, areaPathsData, "Area\\", "");
                    }
                    if (iterationPathOptions != null && iterationsData != null) {
                        traverseTfsClassificationNodesTree(iterationItems, iterationsData, "Iteration\\", "");
                    }
                }
            } catch (Exception e) {
                LOGGER.error("Error parsing classificationNodes for project: ", e);
            }
        }
        // Options are collected in local lists first, so a parse error partway does not leave a
        // half-filled caller list.
        if (areaPathOptions != null && areaPathOptions != null) {
            areaPathOptions.addAll(areaPathItems);
        }
        if (iterationPathOptions != null && iterationPathOptions != null) {
            iterationPathOptions.addAll(iterationItems);
        }
    }

	/**
	 * Depth-first walk that adds one option per node with its name and its backslash-joined path
	 * from the root. Example: root "Proj" with child "Team A" gives paths "Proj" and "Proj\Team
	 * A". Parents are added before their children.
	 */
	private void traverseTfsClassificationNodesTree(List<Map<String, String>> array, Map<String, Object> object,
			String replaceStr, String root) {
		Map<String, String> obj = new HashMap<>();
		String name = (String) object.get("name");
		obj.put("name", name);
		
		// The root has no prefix, so its path is its own name.
		String path;
		if (root != null && !root.isEmpty()) {
			path = root + "\\" + name;
		} else {
			path = name;
		}
		obj.put("path", path);
		array.add(obj);

		@SuppressWarnings("unchecked")
		List<Map<String, Object>> children = (List<Map<String, Object>>) object.get("children");
		// Leaf nodes end the recursion.
		if (children == null || children.isEmpty()) {
			return;
		}

		String newRoot;
		if (root != null && !root.isEmpty()) {
			newRoot = root + "\\" + name;
		} else {
			newRoot = name;
		}

		// Children get this node's path as their root.
		for (Map<String, Object> child : children) {
			traverseTfsClassificationNodesTree(array, child, replaceStr, newRoot);
		}
	}

	/**
	 * Returns the value's toString, so a list value becomes its bracketed text; null filters or a
	 * missing key give null.
	 */
	private String getFilterString(Map<String, Object> filters, String key) {
		if (filters == null)
			return null;
		Object value = filters.get(key);
		return (value != null) ? value.toString() : null;
	}

	@SuppressWarnings("unchecked")
	private List<String> getFilterList(Map<String, Object> filters, String key) {
		if (filters == null)
			return null;
		Object value = filters.get(key);
		// Non-list values give null, so a single string sent for a list filter is ignored by that
		// filter.
		return (value instanceof List) ? (List<String>) value : null;
	}

	/**
	 * Returns whether a non-empty statsFilter applies; when it does, removes from the item's own
	 * dependency list those whose id is missing or not named in it. The item is changed in place,
	 * so later conversion sees only the listed dependencies.
	 */
	private boolean applyStatsFilterToItem(Map<String, Object> filters, Item item) {
		if (filters == null || !filters.containsKey("statsFilter")) {
			return false;
		}
		@SuppressWarnings("unchecked")
		List<String> dependencyIds = (List<String>) filters.get("statsFilter");
		// An empty or missing list means the stats filter does not apply.
		if (dependencyIds == null || dependencyIds.isEmpty()) {
			return false;
		}
		// An item without a dependency list still reports the filter as applied, so the caller
		// skips it.
		if (item.getJiraDependencies() == null) {
			return true;
		}
		item.getJiraDependencies()
				.removeIf(dep -> dep.getId() == null || !dependencyIds.contains(dep.getId()));
		return true;
	}

	/**
	 * Adds the item's relation ids to the five id sets; the sets drop ids shared by many items, so
	 * fetchAndCacheBacklogItemMetadata queries each id once.
	 */
	private void collectMetadataIdsFromBacklogItem(BacklogItem backlogItem, Set<String> sessionIds,
			Set<String> batchIds, Set<String> teamIds, Set<String> sprintIds, Set<String> solutionBoardIds) {
		
		// Collect session IDs from board relations
		if (PropertyValidator.isValid(backlogItem.getBoardRelations())) {
			// Blank ids in relations are skipped.
			for (BaseItemLink link : backlogItem.getBoardRelations()) {
				if (PropertyValidator.isValid(link.getSessionId())) {
					sessionIds.add(link.getSessionId());
				}
			}
		}
		
		// Collect batch IDs from batch relations
		if (PropertyValidator.isValid(backlogItem.getBatchRelations())) {
			for (BaseItemLink link : backlogItem.getBatchRelations()) {
				if (PropertyValidator.isValid(link.getBaseItemId())) {
					batchIds.add(link.getBaseItemId());
				}
			}
		}
		
		// Collect team and sprint IDs from team container relations
		if (PropertyValidator.isValid(backlogItem.getTeamContainerRelations())) {
			for (BaseItemLink link : backlogItem.getTeamContainerRelations()) {
				if (PropertyValidator.isValid(link.getTeamId())) {
					teamIds.add(link.getTeamId());
				}
				if (PropertyValidator.isValid(link.getSprintId())) {
					sprintIds.add(link.getSprintId());
				}
			}
		}
		
		// Collect solution board IDs from solution relations
		if (PropertyValidator.isValid(backlogItem.getSolutionRelations())) {
			for (BaseItemLink link : backlogItem.getSolutionRelations()) {
				if (PropertyValidator.isValid(link.getSolutionId())) {
					solutionBoardIds.add(link.getSolutionId());
				}
			}
		}
	}

	/**
	 * Sorted, comma-joined collection ids; sorting makes the key independent of selection order,
	 * so "c2" then "c1" gives "c1,c2". Entries without an id are skipped, and no selection gives
	 * the empty key.
	 */
	private String buildCacheKeyForCollections(List<Map<String, Object>> selectedCollections) {
		if (selectedCollections == null || selectedCollections.isEmpty()) {
			return "";
		}
		
		List<String> collectionIds = new ArrayList<>();
		for (Map<String, Object> collection : selectedCollections) {
			String id = (String) collection.get("id");
			if (PropertyValidator.isValid(id)) {
				collectionIds.add(id);
			}
		}
		
		collectionIds.sort(String::compareTo); // Sort for consistent cache key
		return String.join(",", collectionIds);
	}

	/**
	 * A refresh is needed when the current key is non-empty and either no previous key exists or
	 * the two id sets differ. Example: previous "a,b" and current "b,a" gives false, while current
	 * "a,b,c" gives true.
	 */
	private boolean shouldRefreshMetadataCache(String currentCacheKey) {
		if (!PropertyValidator.isValid(currentCacheKey)) {
			return false;
		}
		
		// No previous key means the titles were never fetched for a selection.
		if (!PropertyValidator.isValid(lastCacheKey)) {
			return true;
		}
		
		// Compare the IDs of the current cache key with those of the last cache key
		String[] currentIds = currentCacheKey.split(",");
		String[] cachedIds = lastCacheKey.split(",");
		
		// Sets make the comparison ignore order.
		Set<String> currentIdsSet = new HashSet<>(Arrays.asList(currentIds));
		Set<String> cachedIdsSet = new HashSet<>(Arrays.asList(cachedIds));
		
		// Check if current cache key has more IDs than last cache key
		if (currentIds.length > cachedIds.length) {
			// More ids than before means at least one new collection.
			return true;
		}
		
		// Check if the two keys hold different sets of IDs
		if (!currentIdsSet.equals(cachedIdsSet)) {
			// Sets that differ in any id need fresh titles.
			return true;
		}
		
		return false;
	}

	/**
	 * Loads titles for each non-empty id set with one query per kind and stores the id-to-title
	 * maps into metadataCache with putAll. A kind with no ids is not written, so its earlier
	 * cached map stays in place.
	 */
	private void fetchAndCacheBacklogItemMetadata(Set<String> sessionIds, Set<String> batchIds,
			Set<String> teamIds, Set<String> sprintIds, Set<String> solutionBoardIds, String tenant) {
		
		// Collected locally and added to the cache in one putAll at the end.
		Map<String, Object> metadata = new HashMap<String, Object>();
		
		// Fetch sessions (Session titles)
		if (!sessionIds.isEmpty()) {
			// Only id and title are projected, as only the title is cached.
			Query sessionQuery = new Query();
			sessionQuery.addCriteria(Criteria.where("tenant").is(tenant));
			sessionQuery.addCriteria(Criteria.where("_id").in(KendisUtils.getListAsObjectIds(new ArrayList<String>(sessionIds))));
			sessionQuery.fields().include("_id").include("title");
			
			List<Session> sessions = mongoTemplate.find(sessionQuery, Session.class);
			Map<String, String> sessionMap = new HashMap<String, String>();
			for (Session session : sessions) {
				sessionMap.put(session.getId(), session.getTitle());
			}
			metadata.put("sessions", sessionMap);
		}
		
		// Fetch batches (BaseItem titles)
		if (!batchIds.isEmpty()) {
			Query batchQuery = new Query();
			batchQuery.addCriteria(Criteria.where("tenant").is(tenant));
			batchQuery.addCriteria(Criteria.where("_id").in(KendisUtils.getListAsObjectIds(new ArrayList<String>(batchIds))));
			batchQuery.fields().include("_id").include("title");
			
			List<BaseItem> batches = mongoTemplate.find(batchQuery, BaseItem.class);
			Map<String, String> batchMap = new HashMap<String, String>();
			for (BaseItem batch : batches) {
				batchMap.put(batch.getId(), batch.getTitle());
			}
			metadata.put("batches", batchMap);
		}
		
		// Fetch teams (Team titles)
		if (!teamIds.isEmpty()) {
			// Teams and sprint containers are loaded through their repositories by id.
			List<Team> teams = teamRepository.findTeamsByIdIn(new ArrayList<String>(teamIds));
			Map<String, String> teamMap = new HashMap<String, String>();
			for (Team team : teams) {
				teamMap.put(team.getId(), team.getTitle());
			}
			metadata.put("teams", teamMap);
		}
		
		// Fetch sprints (Container titles)
		if (!sprintIds.isEmpty()) {
			// Sprints are containers; their titles are cached under "sprints".
			List<Container> containers = containerRepository.findByIdIn(new ArrayList<String>(sprintIds));
			Map<String, String> sprintMap = new HashMap<String, String>();
			for (Container container : containers) {
				sprintMap.put(container.getId(), container.getTitle());
			}
			metadata.put("sprints", sprintMap);
		}
		
		// Fetch solution boards (SolutionBoard titles)
		if (!solutionBoardIds.isEmpty()) {
			Query solutionQuery = new Query();
			solutionQuery.addCriteria(Criteria.where("tenant").is(tenant));
			solutionQuery.addCriteria(Criteria.where("_id").in(KendisUtils.getListAsObjectIds(new ArrayList<String>(solutionBoardIds))));
			solutionQuery.fields().include("_id").include("title");
			
			List<SolutionBoard> solutionBoards = mongoTemplate.find(solutionQuery, SolutionBoard.class);
			Map<String, String> solutionMap = new HashMap<String, String>();
			for (SolutionBoard solutionBoard : solutionBoards) {
				solutionMap.put(solutionBoard.getId(), solutionBoard.getTitle());
			}
			metadata.put("solutionBoards", solutionMap);
		}
		
		// Add to cache
		this.metadataCache.putAll(metadata);
		
		// Log cache summary
		@SuppressWarnings("unchecked")
		Map<String, String> sessionsMap = (Map<String, String>) metadata.getOrDefault("sessions", new HashMap<String, String>());
		@SuppressWarnings("unchecked")
		Map<String, String> batchesMap = (Map<String, String>) metadata.getOrDefault("batches", new HashMap<String, String>());
		@SuppressWarnings("unchecked")
		Map<String, String> teamsMap = (Map<String, String>) metadata.getOrDefault("teams", new HashMap<String, String>());
		@SuppressWarnings("unchecked")
		Map<String, String> sprintsMap = (Map<String, String>) metadata.getOrDefault("sprints", new HashMap<String, String>());
		@SuppressWarnings("unchecked")
		Map<String, String> solutionBoardsMap = (Map<String, String>) metadata.getOrDefault("solutionBoards", new HashMap<String, String>());
		// Logs the sizes of the maps written in this call.
		LOGGER.info("Cached metadata: {} sessions, {} batches, {} teams, {} sprints, {} solution boards", sessionsMap.size(), batchesMap.size(), teamsMap.size(), sprintsMap.size(), solutionBoardsMap.size());
	}

	/**
	 * Loads one org dependency and the backlog items at its ends, and returns the link with its
	 * TFS link type flipped so the client sees it from the other side: sItem is built from the
	 * target and tItem from the source. A missing backlog item falls back to the embedded TFS
	 * snapshot's id and URL. Missing ids, unknown dependencies and errors come back as success
	 * false with a message instead of exceptions.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Map<String, Object> fetchCollectionDependencyById(String id) throws Exception {
		
		Map<String, Object> result = new HashMap<String, Object>();
		
		try {
			
			// A blank id is answered with a message rather than an exception.
			if (!PropertyValidator.isValid(id)) {
				result.put("success", false);
				result.put("message", "Dependency ID is required");
				return result;
			}
			
			// Fetch the dependency by ID
			ItemJiraDependency dependency = itemJiraDependencyRepository.findById(id);
			
			if (!PropertyValidator.isValid(dependency)) {
				result.put("success", false);
				result.put("message", "Dependency not found");
				return result;
			}
			
			// Get the backlog items for this dependency
			List<String> backlogItemIds = new ArrayList<String>();
			// Either end may be missing; only present ids are loaded.
			if (PropertyValidator.isValid(dependency.getSourceBacklogItemId()))
				backlogItemIds.add(dependency.getSourceBacklogItemId());

			if (PropertyValidator.isValid(dependency.getTargetBacklogItemId()))
				backlogItemIds.add(dependency.getTargetBacklogItemId());

			
			Map<String, Map<String, Object>> backlogItemsMap = new HashMap<String, Map<String, Object>>();
			
			if (!backlogItemIds.isEmpty()) {
				String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
				
				Query query = new Query();
				query.addCriteria(org.springframework.data.mongodb.core.query.Criteria.where("tenant").is(tenant));
				// _id is matched with the stored id strings.
				query.addCriteria(org.springframework.data.mongodb.core.query.Criteria.where("_id").in(backlogItemIds));
				query.fields().include("id");
				query.fields().include("fields");
				query.fields().include("title");
				query.fields().include("almItemId");
				query.fields().include("url");
				
				List<BacklogItem> backlogItems = mongoTemplate.find(query, BacklogItem.class);
				
				// Create a lookup map for easier access
				for (BacklogItem item : backlogItems) {
					Map<String, Object> itemData = new HashMap<String, Object>();
					itemData.put("id", item.getId());
					itemData.put("title", item.getTitle());
					itemData.put("fields", item.getFields());
					itemData.put("almItemId", item.getAlmItemId());
					itemData.put("url", item.getUrl());
					// Keyed by id so each end can be found below.
					backlogItemsMap.put(item.getId(), itemData);
				}
			}
			
			// Reverse the TFS link type
			if (PropertyValidator.isValid(dependency.getTfsLinkType())) {
				// Example: "Dependency-Forward" becomes "Dependency-Reverse"; replaceFirst changes
				// only the first occurrence, and the change is made on the loaded object without
				// saving it.
				if (dependency.getTfsLinkType().contains("Forward")) {
					dependency.setTfsLinkType(dependency.getTfsLinkType().replaceFirst("Forward", "Reverse"));
				} else if (dependency.getTfsLinkType().contains("Reverse")) {
					dependency.setTfsLinkType(dependency.getTfsLinkType().replaceFirst("Reverse", "Forward"));
				}
			}

			// Source item, taken from the dependency's target since the link is reversed
			Map<String,Object> sItem = backlogItemsMap.get(dependency.getTargetBacklogItemId());
			
			// When the target backlog item is not found, the embedded TFS snapshot supplies its id
			// and URL.
			if (sItem == null && PropertyValidator.isValid(dependency.getTargetTFSItem())) {
				TFSIssue targetTfsItem = dependency.getTargetTFSItem();
				sItem = new HashMap<String, Object>();
				sItem.put("almItemId", targetTfsItem.getTfsId());
				sItem.put("url", targetTfsItem.getUrl());
			}
			
			// Target item, taken from the dependency's source since the link is reversed
			Map<String,Object> tItem = backlogItemsMap.get(dependency.getSourceBacklogItemId());
			
			// The same fallback applies to the source end.
			if (tItem == null && PropertyValidator.isValid(dependency.getSourceTFSItem())) {
				TFSIssue sourceTfsItem = dependency.getSourceTFSItem();
				tItem = new HashMap<String, Object>();
				tItem.put("almItemId", sourceTfsItem.getTfsId());
				tItem.put("url", sourceTfsItem.getUrl());
			}
			
			// Prepare the response
			result.put("id", dependency.getId());
			// The flipped dependency object is returned as the link.
			result.put("link", dependency);
			result.put("sItem", sItem);
			result.put("tItem", tItem);
			
		} catch (Exception e) {
			LOGGER.error("Error fetching dependency by ID: " + id, e);
			result.put("success", false);
			result.put("message", "Error fetching dependency: " + e.getMessage());
		}
		
		return result;
		
	}

	/**
	 * Builds the metadata the collection dependency popup needs: the Dependency workflow with
	 * statuses in statusSequence order, and for each selected collection its first linked ALM
	 * account and its dependency link types named from the cached "tfsLinkType" map. The full
	 * result is cached under the sorted collection id key. When the link names an ALM account, a
	 * cached result is reused and narrowed to that account; otherwise the first collection's
	 * account read supplies the id.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> fetchCollectionDependencyPopupMeta(List<String> selectedCollectionIds, Map<String, Object> linkData) throws Exception {
		String cacheKey = buildCacheKeyFromCollectionIds(selectedCollectionIds);
		String almId = null;
		// The ALM account comes from the dependency object the caller passes under "link".
		if (linkData != null && linkData.containsKey("link")) {
			ItemJiraDependency jD = (ItemJiraDependency) linkData.get("link");
			if (jD != null) {
				almId = jD.getAlmId();
			}
		}
		Map<String, Object> cachedResult = (Map<String, Object>) this.metadataCache.get(cacheKey);
		// A cached result is used only when the link names an account; without one the result is
		// rebuilt.
		if (cachedResult != null && !cachedResult.isEmpty()) {
			if (almId != null) {
				return getMetaDataFromCache(almId, cachedResult);
			}
		}
		Map<String, Object> result = new HashMap<>();
		WorkFlow dependencyWorkflow = null;
		
		// Get Dependency Workflow
		List<WorkFlow> workFlowList = workFlowRepository.findAllByWorkflowType("Dependency");
		
		// The first Dependency-type workflow is used; when none exists a default one is created
		// through the TFS service.
		if (PropertyValidator.isValid(workFlowList)) {
			dependencyWorkflow = workFlowList.get(0);
		} else {
			dependencyWorkflow = tfsService.createDefaultDependencyWorkflow();
		}
		List<Status> dependencyStatuses = statusRepository.findByWorkFlow(dependencyWorkflow);
		List<Status> sortedStatuses = new ArrayList<>();
		Map<String, Status> sortedStatusesMap = new HashMap<>();
		
		// Example: statusSequence "s2,s1" orders statuses s2 then s1; ids in the sequence without
		// a status are skipped, and statuses missing from the sequence are left out.
		if (PropertyValidator.isValid(dependencyWorkflow.getStatusSequence())) {
			
			String[] sortedStatusIds = dependencyWorkflow.getStatusSequence().split(",");
			
			for (Status status : dependencyStatuses) {
				sortedStatusesMap.put(status.getId(), status);
			}
			
			for (String statusId : sortedStatusIds) {
				
				Status status = sortedStatusesMap.get(statusId);
				
				if (status != null) {
					sortedStatuses.add(sortedStatusesMap.get(statusId));
				}
				
			}
			
			// Update Workflow Statuses
			dependencyWorkflow.setStatuses(sortedStatuses);
		} else {
			// Update Workflow Statuses
			dependencyWorkflow.setStatuses(dependencyStatuses);
		}
		
		result.put("dependencyWorkflow", dependencyWorkflow);
		
		// Account and link type data are added only when collections are selected.
		if (PropertyValidator.isValid(selectedCollectionIds) && !selectedCollectionIds.isEmpty()) {
			String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
			Map<String, Object> almAccountMap = new HashMap<>();
			Map<String, Object> dependencyLinkType = new HashMap<>();
			// Link type names come only from this cache entry.
			Map<String, String> tfsLinkTypeMap = (Map<String,String>) metadataCache.get("tfsLinkType");
			Query workSpaceQuery = new Query();
			workSpaceQuery.addCriteria(Criteria.where("tenant").is(tenant));
			workSpaceQuery.addCriteria(Criteria.where("_id").in(KendisUtils.getListAsObjectIds(selectedCollectionIds)));
			workSpaceQuery.fields().include("id").include("title").include("linkedAlmAccounts");
			List<WorkSpace> workSpaces = mongoTemplate.find(workSpaceQuery, WorkSpace.class);
			
			for(WorkSpace workSpace: workSpaces){
				List<HashMap<String, Object>> dependencyLinkTypes = new ArrayList<>();
				// Only the first linked account of each workspace is used.
				if (PropertyValidator.isValid(workSpace.getLinkedAlmAccounts()) && !workSpace.getLinkedAlmAccounts().isEmpty()) {
					AlmAccount alm = workSpace.getLinkedAlmAccounts().get(0);
					almAccountMap.put(alm.getId(), alm);
					// The first workspace account read becomes the account to answer for when the
					// link named none.
					if (almId == null) {
						almId = alm.getId();
					}
					// Without cached link type names the account gets an empty link type list.
					if (PropertyValidator.isValid(alm.getDependencyLinkTypes()) && tfsLinkTypeMap != null) {
                    	for (String link: alm.getDependencyLinkTypes()) {
                    		HashMap<String, Object> linkType = new HashMap<>();
                    		linkType.put("referenceName", link);
                    		linkType.put("name", tfsLinkTypeMap.get(link));
                    		dependencyLinkTypes.add(linkType);
                    	}
                    }
					// Keyed by account id so getMetaDataFromCache can narrow the result later.
					dependencyLinkType.put(alm.getId(), dependencyLinkTypes);
				}
			}
			
			result.put("almAccountMap", almAccountMap);
			result.put("dependencyLinkType", dependencyLinkType);
			// The first selected collection id is returned as releaseTrainId.
			result.put("releaseTrainId", selectedCollectionIds.get(0));
		}
		
		// The result is cached only for a non-empty collection key, replacing any earlier entry.
		if (PropertyValidator.isValid(cacheKey) && !cacheKey.isEmpty()) {
			metadataCache.put(cacheKey, result);
		}
		
		// If still null, return default structure
		if (almId == null) {
			// Reached only when no collection had a linked account: the first entries of the maps
			// are returned, if any.
			Map<String, Object> output = new HashMap<>();
			output.put("dependencyWorkflow", result.get("dependencyWorkflow"));
			
			// Get first almAccount and dependencyLinkType if available
			Map<String, Object> almAccountMap = (Map<String, Object>) result.get("almAccountMap");
			Map<String, Object> dependencyLinkType = (Map<String, Object>) result.get("dependencyLinkType");
			
			if (almAccountMap != null && !almAccountMap.isEmpty()) {
				Object firstAlmAccount = almAccountMap.values().iterator().next();
				output.put("almAccount", firstAlmAccount);
			}
			
			if (dependencyLinkType != null && !dependencyLinkType.isEmpty()) {
				Object firstTfsLinkTypes = dependencyLinkType.values().iterator().next();
				output.put("tfsLinkTypes", firstTfsLinkTypes);
			}
			
			return output;
		}
		
		// Narrowed to one account as for a cached result.
		return getMetaDataFromCache(almId, result);
	}

	/**
	 * Narrows a cached popup result to one account: the account and its link type list are looked
	 * up by almId, and an unknown id gives nulls for both.
	 */
	private Map<String, Object> getMetaDataFromCache(String almId, Map<String, Object> cache) {
		Map<String, Object> output = new HashMap<>();
		@SuppressWarnings("unchecked")
		Map<String, Object> almAccountMap = (Map<String, Object>) cache.get("almAccountMap");
		@SuppressWarnings("unchecked")
		Map<String, Object> dependencyLinkType = (Map<String, Object>) cache.get("dependencyLinkType");
		
		output.put("dependencyWorkflow", cache.get("dependencyWorkflow"));
		// The maps are absent when no collections were selected
		output.put("almAccount", almAccountMap != null ? almAccountMap.get(almId) : null);
		// Link types are the list built for that account.
		output.put("tfsLinkTypes", dependencyLinkType != null ? dependencyLinkType.get(almId) : null);
		output.put("releaseTrainId", cache.get("releaseTrainId"));
		
		return output;
	}

	/**
	 * Turns a Jira REST self link into a browse link by keeping the part before "/rest/" and
	 * appending "/browse/<key>". Example: "<base>/rest/api/2/issue/100" with key "AB-1" gives
	 * "<base>/browse/AB-1". Without "/rest/", or without a key, the self link is returned
	 * unchanged; a blank self link gives null.
	 */
	private String buildJiraBrowseUrlFromSelf(String self, String jiraKey) {
		if (!PropertyValidator.isValid(self))
			return null;
		if (!PropertyValidator.isValid(jiraKey))
			return self;
		// The limit of 2 splits at the first "/rest/" only.
		String[] urlParts = self.split("/rest/", 2);
		// An empty part before "/rest/" also returns the self link unchanged.
		if (urlParts.length == 2 && PropertyValidator.isValid(urlParts[0])) {
			return urlParts[0] + "/browse/" + jiraKey;
		}
		return self;
	}

	/**
	 * Loads one board-level dependency and the items at its ends on the same session or solution
	 * board, keyed by tfsId or jiraId. sItem is the TFS source or, for Jira links, the item with
	 * the target issue's parent id; tItem is the TFS target or the Jira target issue, falling back
	 * to a stub built from the embedded issue when it is not on the board. Failures come back as
	 * success false with a message.
	 */
	@Override
	public Map<String, Object> fetchSessionDependencyById(String id) throws Exception {
		// Create response map
		Map<String, Object> result = new HashMap<>();
		
		try {
			// Validate input
			if(!PropertyValidator.isValid(id)) {
				result.put("success", false);
				result.put("message", "Dependency ID is required");
				return result;
			}
			
			// Fetch dependency from MongoDB
			ItemJiraDependency dependency = itemJiraDependencyRepository.findById(id);
			
			if(!PropertyValidator.isValid(dependency)) {
				result.put("success", false);
				result.put("message", "Dependency not found");
				return result;
			}
			
			// Add session board ID
			String sessionBoardId = dependency.getSessionBoardId();
			// Board ids are returned so the client can open the popup for the right board.
			if(PropertyValidator.isValid(sessionBoardId)) {
				result.put("sessionBoardId", sessionBoardId);
			}
			
			// Add solution ID if exists
			String solutionId = dependency.getSolutionId();
			if(PropertyValidator.isValid(solutionId)) {
				result.put("solutionId", solutionId);
			}
			
			// Calculate tfsIds and jiraIds sets and fetch item details in bulk
			Set<String> tfsIds = new HashSet<>();
			Set<String> jiraIds = new HashSet<>();
			
			if(PropertyValidator.isValid(dependency.getSourceTFSItem()) && 
					PropertyValidator.isValid(dependency.getSourceTFSItem().getTfsId())) {
				tfsIds.add(dependency.getSourceTFSItem().getTfsId());
			}
			if(PropertyValidator.isValid(dependency.getTargetTFSItem()) && 
					PropertyValidator.isValid(dependency.getTargetTFSItem().getTfsId())) {
				tfsIds.add(dependency.getTargetTFSItem().getTfsId());
			}
			// Both the target issue id and its parent id are queried; for Jira links the parent is
			// the local source item.
			if(PropertyValidator.isValid(dependency.getTargetJiraIssue())) {
				jiraIds.add(dependency.getTargetJiraIssue().getJiraId());
				jiraIds.add(dependency.getTargetJiraIssue().getJiraParentId());
			}

			// Query Items collection for jiraIds and tfsIds and build map keyed by tfsId/jiraId
			Map<String, Map<String, Object>> itemsMap = new HashMap<>();
			// With no ids there is nothing to load and both ends fall back below.
			if(!tfsIds.isEmpty() || !jiraIds.isEmpty()) {
				// Get tenant from current user
				String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
				
				// Items are looked up only on the dependency's own board or solution board.
				Query query = new Query();
				query.addCriteria(Criteria.where("tenant").is(tenant));
				
				// Only filter by sessionBoards if sessionBoardId is provided
				if(PropertyValidator.isValid(sessionBoardId)) {
					query.addCriteria(Criteria.where("sessionBoards.$id").is(new ObjectId(sessionBoardId)));
				}
				// Only filter by solutionBoard if solutionId is provided
				if(PropertyValidator.isValid(solutionId)) {
					query.addCriteria(Criteria.where("solutionBoard.$id").is(new ObjectId(solutionId)));
				}
				
				// Add tfsId/jiraId filters if present
				List<Criteria> orCriteria = new ArrayList<>();
				// An item matches by tfsId or jiraId.
				if(!tfsIds.isEmpty()) {
					orCriteria.add(Criteria.where("tfsId").in(tfsIds));
				}
				if(!jiraIds.isEmpty()) {
					orCriteria.add(Criteria.where("jiraId").in(jiraIds));
				}
				if(!orCriteria.isEmpty()) {
					query.addCriteria(new Criteria().orOperator(orCriteria.toArray(new Criteria[0])));
				}
				
				// Include only required fields for payload optimization
				query.fields().include("id");
				query.fields().include("title");
				query.fields().include("tfsId");
				query.fields().include("jiraId");
				query.fields().include("jiraKey");
				query.fields().include("tfsURL");
				query.fields().include("jiraURL");
				query.fields().include("externalReferenceURL");
				
				List<Item> items = mongoTemplate.find(query, Item.class);
				for(Item item : items) {
					Map<String, Object> itemData = new HashMap<>();
					// Items are keyed by tfsId when present, else jiraId.
					String key = item.getTfsId() != null ? item.getTfsId() : item.getJiraId();
					itemData.put("id", item.getId());
					itemData.put("title", item.getTitle());
					itemData.put("almItemId", key);
					itemData.put("jiraKey", item.getJiraKey());
					itemData.put("tfsURL", item.getTfsURL());
					itemData.put("jiraURL", item.getJiraURL());
					itemData.put("externalReferenceURL", item.getExternalReferenceURL());
					// Items without either id cannot be found by the lookups below and are not
					// stored.
					if(PropertyValidator.isValid(key)) {
						itemsMap.put(key, itemData);
					}
				}
			}
			
			// Add link
			result.put("id", dependency.getId());
			result.put("link", dependency);
			
			// Determine and add sItem
			String sourceKey = null;
			// For TFS links the source is the TFS source item; for Jira links it is the target
			// issue's parent.
			if(PropertyValidator.isValid(dependency.getSourceTFSItem())) {
				sourceKey = dependency.getSourceTFSItem().getTfsId();
			} else if(PropertyValidator.isValid(dependency.getTargetJiraIssue())) {
				sourceKey = dependency.getTargetJiraIssue().getJiraParentId();
			}
			// sItem is null when its item is not on the board.
			result.put("sItem", sourceKey != null ? itemsMap.get(sourceKey) : null);
			
			// Determine and add tItem
			String targetKey = null;
			Object tItemValue = null;
			// A TFS target not on the board gives a null tItem.
			if(PropertyValidator.isValid(dependency.getTargetTFSItem())) {
				targetKey = dependency.getTargetTFSItem().getTfsId();
				tItemValue = targetKey != null ? itemsMap.get(targetKey) : null;
			} else if(PropertyValidator.isValid(dependency.getTargetJiraIssue())) {
				// Jira targets are found by issue id first.
				targetKey = dependency.getTargetJiraIssue().getJiraId();
				// Try to get from itemsMap first
				Map<String, Object> targetFromMap = targetKey != null ? itemsMap.get(targetKey) : null;
				if(PropertyValidator.isValid(targetFromMap)) {
					tItemValue = targetFromMap;
				} else {
					// Build target Item from targetJiraIssue fields
					Item targetItem = new Item();
					// The stub carries the issue key, summary and browse URL only.
					targetItem.setJiraKey(dependency.getTargetJiraIssue().getKey());
					// Set title from fields.summary
					JiraIssueFields fields = dependency.getTargetJiraIssue().getFields();
					if(fields != null) {
						targetItem.setTitle(fields.getSummary());
					}
					// Compute jiraURL by transforming self link
					String jiraSelf = dependency.getTargetJiraIssue().getSelf();
					targetItem.setJiraURL(buildJiraBrowseUrlFromSelf(jiraSelf, dependency.getTargetJiraIssue().getKey()));
					tItemValue = targetItem;
				}
			}
			// tItem is either a map from itemsMap or an Item stub, so its shape depends on which
			// was found.
			result.put("tItem", tItemValue);
			
		} catch(Exception e) {
			LOGGER.error("Error fetching dependency by ID: " + id, e);
			result.put("success", false);
			result.put("message", "Error fetching dependency: " + e.getMessage());
		}
		
		return result;
	}

	/**
	 * Builds popup metadata for a board-level dependency. The board comes from the dependency in
	 * linkData["link"] or, without one, from linkData["sItem"]; a solution board without a session
	 * board is handled by fetchSolutionDependencyPopupMeta. For a session board it loads the
	 * session with that active board and returns its dependency workflow with ordered statuses,
	 * its ALM account, and the session's enabled link types named from the cached "tfsLinkType"
	 * map.
	 */
	@Override
	public Map<String, Object> fetchSessionDependencyPopupMeta(Map<String, Object> linkData) throws Exception {
		// Create response map
		Map<String, Object> result = new HashMap<>();
		
		// Derive sessionBoardId and solutionBoardId from linkData
		String sessionBoardId = "";
		String solutionBoardId = "";
		
		// Dependency object from link
		Object linkObj = linkData.get("link");
		
		// Only an actual ItemJiraDependency object is used; other values fall back to sItem.
		ItemJiraDependency jD = null;
		if(linkObj instanceof ItemJiraDependency) {
			jD = (ItemJiraDependency) linkObj;
		}
		
		if(PropertyValidator.isValid(jD)) {
			sessionBoardId = jD.getSessionBoardId();
			solutionBoardId = jD.getSolutionId();
		} else {
			// If link is not available, fall back to sItem -> sessionBoardId
			@SuppressWarnings("unchecked")
			Map<String, Object> sItem = (Map<String, Object> ) linkData.get("sItem");
			// sItem is expected to be a map holding sessionBoardId and solutionBoardId.
			if(PropertyValidator.isValid(sItem)) {
				sessionBoardId = (String) sItem.get("sessionBoardId");
				solutionBoardId = (String) sItem.get("solutionBoardId");
			}
		}
		
		// If sessionBoardId is missing, try to handle solution-only flow
		if(!PropertyValidator.isValid(sessionBoardId)) {
			// No board of either kind returns an empty result.
			if(PropertyValidator.isValid(solutionBoardId)) {
				return fetchSolutionDependencyPopupMeta(linkData, solutionBoardId);
			}
			return result;
		}
		result.put("sessionBoardId", sessionBoardId);
		// Get tenant from current user
		String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
		
		// Fetch session from MongoDB efficiently - only get the fields needed here
		Query sessionQuery = new Query();
		sessionQuery.addCriteria(Criteria.where("tenant").is(tenant));
		// The session is found through its active board.
		sessionQuery.addCriteria(Criteria.where("activeSessionBoard").is(sessionBoardId));
		sessionQuery.addCriteria(Criteria.where("archive").is(false));
		
		// Include only required fields to reduce payload
		sessionQuery.fields().include("dependencyWorkFlow").include("tfsAlmConfigurations").include("almConfigurations").include("jiraLinkTypes").include("jiraDependencyEnabled");
		
		Session session = mongoTemplate.findOne(sessionQuery, Session.class);
		
		// A session whose Jira dependency flag is not true stops here with a message; a null flag
		// counts as disabled.
		if(PropertyValidator.isValid(session) && !Boolean.TRUE.equals(session.getJiraDependencyEnabled())) {
			result.put("success", false);
			result.put("message", "Please enable your ALM Dependencies");
			return result;
		}
		
		// No session found leaves only sessionBoardId in the result.
		if(PropertyValidator.isValid(session)) {
			WorkFlow dependencyWorkflow = session.getDependencyWorkFlow();
			// Ensure statuses list is sorted and present via repository lookup
			if(PropertyValidator.isValid(dependencyWorkflow)) {
				// Fetch statuses from repository
				List<Status> dependencyStatuses = statusRepository.findByWorkFlow(dependencyWorkflow);
				
				// Prepare arrays for sorting
				List<Status> sortedStatuses = new ArrayList<>();
				Map<String, Status> sortedStatusesMap = new HashMap<>();
				
				// Statuses follow the workflow's statusSequence as in the collection popup;
				// without a sequence they keep repository order.
				if(PropertyValidator.isValid(dependencyWorkflow.getStatusSequence())) {
					// Get status sequence format like id1, id2, id3
					String[] sortedStatusIds = dependencyWorkflow.getStatusSequence().split(",");
					
					// Map the statuses by their ID for easy lookup
					for(Status status : dependencyStatuses) {
						sortedStatusesMap.put(status.getId(), status);
					}
					
					// Add statuses in the sequence order
					for(String statusId : sortedStatusIds) {
						Status status = sortedStatusesMap.get(statusId);
						
						if(status != null) {
							sortedStatuses.add(status);
						}
					}
					
					// The workflow object is updated in memory only.
					dependencyWorkflow.setStatuses(sortedStatuses);
				} else {
					// If no sequence, just use the statuses as is
					dependencyWorkflow.setStatuses(dependencyStatuses);
				}
					
				// Response map
					result.put("dependencyWorkflow", dependencyWorkflow);
			}

			// Build tfsLinkTypes in given format:
			// "tfsLinkTypes": [ { "referenceName": <link.id>, "name": <link.name> }, ... ]
			AlmAccount almAccount = null;

			// Filled only for sessions with a TFS configuration.
			List<Map<String, Object>> tfsLinkTypes = new ArrayList<>();
			// Preferred: tfsAlmConfigurations -> almAccount
			if(PropertyValidator.isValid(session.getTfsAlmConfigurations()) &&
				PropertyValidator.isValid(session.getTfsAlmConfigurations().getAlmAccount())) {
				// A TFS configuration takes priority over Jira configurations.
				almAccount = session.getTfsAlmConfigurations().getAlmAccount();
				Map<String, String> tfsLinkTypeMap = (Map<String, String>) metadataCache.get("tfsLinkType");
				// Without cached names no link types are listed.
				if(PropertyValidator.isValid(session.getJiraLinkTypes()) && PropertyValidator.isValid(tfsLinkTypeMap)) {
					for(String link : session.getJiraLinkTypes()) {
						Map<String, Object> linkType = new HashMap<>();
						linkType.put("referenceName", link);
						linkType.put("name", tfsLinkTypeMap.get(link));
						tfsLinkTypes.add(linkType);
					}
				}
			} else if(PropertyValidator.isValid(session.getAlmConfigurations()) && !session.getAlmConfigurations().isEmpty() &&
				PropertyValidator.isValid(session.getAlmConfigurations().get(0).getAlmAccount())) {
				// Fallback: almConfigurations -> first item -> almAccount
				almAccount = session.getAlmConfigurations().get(0).getAlmAccount();
				Map<String, String> jiraLinkTypeMap = (Map<String, String>) metadataCache.get("tfsLinkType");
				List<Map<String, Object>> jiraLinkTypes = new ArrayList<>();
				// Jira sessions list their enabled link types under "jiraLinkTypes".
				if(PropertyValidator.isValid(session.getJiraLinkTypes()) && PropertyValidator.isValid(jiraLinkTypeMap)) {
					for(String link : session.getJiraLinkTypes ()) {
						Map<String, Object> linkType = new HashMap<>();
						linkType.put("referenceName", link);
						// When the full key such as "<id>-<direction>" has no name, the part
						// before the first dash is tried, which is the plain link type id.
						if(PropertyValidator.isValid(jiraLinkTypeMap.get(link))) {
							linkType.put("name", jiraLinkTypeMap.get(link));
						} else {
							// Extract the parent part from link like 'LNKT-18811' and check for its reference name
							String[] linkParts = link.split("-");
							if(linkParts.length > 0 && PropertyValidator.isValid(jiraLinkTypeMap.get(linkParts[0]))) {
								linkType.put("name", jiraLinkTypeMap.get(linkParts[0]));
							}
						}
						jiraLinkTypes.add(linkType);
					}
				}
				// For Jira sessions "tfsLinkTypes" stays an empty list.
				result.put("jiraLinkTypes", jiraLinkTypes);
			}
			
			// Response keys
			result.put("almAccount", almAccount);
			// almAccount is null when the session has no usable configuration.
			result.put("tfsLinkTypes", tfsLinkTypes);
		}
		
		return result;
	}

	/**
	 * Same result as the session popup but for a solution board: workflow and statuses from the
	 * solution board, the ALM account from its first ALM settings entry, and that entry's link
	 * types named from the cache. An empty link type list adds success false with the enable
	 * message while the rest of the result is still filled.
	 */
	private Map<String, Object> fetchSolutionDependencyPopupMeta(Map<String, Object> linkData, String solutionBoardId) {
		Map<String, Object> result = new HashMap<String, Object>();
		if(!PropertyValidator.isValid(solutionBoardId)) {
			return result;
		}
		result.put("solutionBoardId", solutionBoardId);
		// tenant
		String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
		
		// Fetch solutionBoard from MongoDB - only get dependencyWorkFlow and solutionAlmSettings fields
		Query solutionBoardQuery = new Query();
		// A solution board id that is not a valid ObjectId makes the constructor throw.
		solutionBoardQuery.addCriteria(Criteria.where("_id").is(new ObjectId(solutionBoardId)));
		solutionBoardQuery.addCriteria(Criteria.where("tenant").is(tenant));
		solutionBoardQuery.addCriteria(Criteria.where("archive").is(false));
		solutionBoardQuery.fields().include("dependencyWorkFlow").include("solutionAlmSettings");
		
		SolutionBoard solutionBoard = mongoTemplate.findOne(solutionBoardQuery, SolutionBoard.class);
		// No solution board found leaves only solutionBoardId in the result.
		if(PropertyValidator.isValid(solutionBoard)) {
			WorkFlow dependencyWorkflow = solutionBoard.getDependencyWorkFlow();
			// Ensure statuses list is sorted and present via repository lookup
			if(PropertyValidator.isValid(dependencyWorkflow)) {
				// Fetch statuses from repository
				List<Status> dependencyStatuses = statusRepository.findByWorkFlow(dependencyWorkflow);
				// Prepare arrays for sorting
				List<Status> sortedStatuses = new ArrayList<>();
				Map<String, Status> sortedStatusesMap = new HashMap<>();
				
				// Statuses are ordered by statusSequence as in the session popup.
				if(PropertyValidator.isValid(dependencyWorkflow.getStatusSequence())) {
					// Get status sequence format like id1, id2, id3
					String[] sortedStatusIds = dependencyWorkflow.getStatusSequence().split(",");
					
					// Map the statuses by their ID for easy lookup
					for(Status status : dependencyStatuses) {
						sortedStatusesMap.put(status.getId(), status);
					}
					
					// Add statuses in the sequence order
					for(String statusId : sortedStatusIds) {
						Status status = sortedStatusesMap.get(statusId);
						if(status != null) {
							sortedStatuses.add(status);
						}
					}
					dependencyWorkflow.setStatuses(sortedStatuses);
				} else {
					// If no sequence, just use the statuses as is
					dependencyWorkflow.setStatuses(dependencyStatuses);
				}
					// Response map
				result.put("dependencyWorkflow", dependencyWorkflow);
			}
			
			AlmAccount almAccount = null;
			// Build link types based on almAccount.type from SolutionAlmSettings
			List<Map<String, Object>> tfsLinkTypes = new ArrayList<>();
			List<Map<String, Object>> jiraLinkTypes = new ArrayList<>();
			ArrayList<SolutionAlmSettings> solutionAlmSettings = solutionBoard.getSolutionAlmSettings();
			if(PropertyValidator.isValid(solutionAlmSettings) && !solutionAlmSettings.isEmpty()) {
				// Only the first ALM settings entry is used.
				SolutionAlmSettings almSettings = solutionAlmSettings.get(0);
				String almAccountId = almSettings.getAlmAccountId();
				List<String> linkTypes = almSettings.getLinkTypes();
				if(PropertyValidator.isValid(almAccountId)) {
					// Fetch AlmAccount by ID
					Query almAccountQuery = new Query();
					almAccountQuery.addCriteria(Criteria.where("_id").is(new ObjectId(almAccountId)));
					almAccountQuery.addCriteria(Criteria.where("tenant").is(tenant));
					almAccount = mongoTemplate.findOne(almAccountQuery, AlmAccount.class);
					if(PropertyValidator.isValid(almAccount)) {
						String almType = almAccount.getType();
						// Type "tfs", in any letter case, lists link types under "tfsLinkTypes".
						if("tfs".equalsIgnoreCase(almType)) {
							Map<String, String> tfsLinkTypeMap = (Map<String, String>) metadataCache.get("tfsLinkType");
							if(PropertyValidator.isValid(linkTypes) && PropertyValidator.isValid(tfsLinkTypeMap)) {
								for(String link : linkTypes) {
									Map<String, Object> linkType = new HashMap<>();
									linkType.put("referenceName", link);
									linkType.put("name", tfsLinkTypeMap.get(link));
									tfsLinkTypes.add(linkType);
								}
							}
							result.put("tfsLinkTypes", tfsLinkTypes);

							// An empty list means no link types are enabled or no names are cached
							// yet.
							if(!PropertyValidator.isValid(tfsLinkTypes)) {
								result.put("success", false);
								result.put("message", "Please enable your ALM Dependencies");
							}
						} else {
							// Assume JIRA when type not 'tfs'
							Map<String, String> jiraLinkTypeMap = (Map<String, String>) metadataCache.get("tfsLinkType");

							// Any type other than tfs is handled as Jira.
							if(PropertyValidator.isValid(linkTypes) && PropertyValidator.isValid(jiraLinkTypeMap)) {
								for(String link : linkTypes) {
									Map<String, Object> linkType = new HashMap<>();
									linkType.put("referenceName", link);
									if(PropertyValidator.isValid(jiraLinkTypeMap.get(link))) {
										linkType.put("name", jiraLinkTypeMap.get(link));
									} else {
										// As in the session popup, the part before the first dash
										// is tried when the full key has no name.
										String[] linkParts = link.split("-");
										if(linkParts.length > 0 && PropertyValidator.isValid(jiraLinkTypeMap.get(linkParts[0]))) {
											linkType.put("name", jiraLinkTypeMap.get(linkParts[0]));
										}
									}
									jiraLinkTypes.add(linkType);
								}
							}
							result.put("jiraLinkTypes", jiraLinkTypes);

							if(!PropertyValidator.isValid(jiraLinkTypes)) {
								result.put("success", false);
								result.put("message", "Please enable your ALM Dependencies");
							}
						}
					}
				}
			}
			// almAccount is null when no settings or account were found.
			result.put("almAccount", almAccount);
		}
		
		return result;
	}

	/**
	 * Same key format as buildCacheKeyForCollections but built from plain id strings, so both give
	 * "c1,c2" for the same selection.
	 */
	private String buildCacheKeyFromCollectionIds(List<String> selectedCollectionIds) {
		if (selectedCollectionIds == null || selectedCollectionIds.isEmpty()) {
			return "";
		}
		List<String> collectionIds = new ArrayList<>();
		for (String id : selectedCollectionIds) {
			if (PropertyValidator.isValid(id)) {
				collectionIds.add(id);
			}
		}
		collectionIds.sort(String::compareTo);
		return String.join(",", collectionIds);
	}

	/**
	 * Fetches collection (cross-board) dependencies by their IDs
	 * Loads ItemJiraDependency records and enriches with BacklogItem details (title, almItemId, url)
	 * @param dependencyIds List of ItemJiraDependency IDs to fetch
	 * @return List of dependency data maps containing link, source item, and target item
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<Map<String, Object>> fetchCollectionDependenciesByIds(List<String> dependencyIds) throws Exception {
		// Returned as is, possibly partly filled, when an error occurs.
		List<Map<String, Object>> linkDataList = new ArrayList<>();
		
		try {
			if (dependencyIds == null || dependencyIds.isEmpty()) {
				return linkDataList;
			}
			
			// Load dependency records from ItemJiraDependency collection
			List<ItemJiraDependency> dependencies = itemJiraDependencyRepository.findByIdIn(dependencyIds);
			// Unknown ids give an empty list.
			if(dependencies == null || dependencies.isEmpty()) {
				return linkDataList;
			}
			
			// Collect all backlogItem IDs from source/target fields
			Set<String> backlogItemIds = new HashSet<>();
			// Both ends of every dependency are loaded together.
			for (ItemJiraDependency dependency : dependencies) {
				if (PropertyValidator.isValid(dependency.getSourceBacklogItemId())) {
					backlogItemIds.add(dependency.getSourceBacklogItemId());
				}
				if (PropertyValidator.isValid(dependency.getTargetBacklogItemId())) {
					backlogItemIds.add(dependency.getTargetBacklogItemId());
				}
			}
			
			// Load backlog items if available
			Map<String, BacklogItem> backlogItemsMap = new HashMap<>();

			if (!backlogItemIds.isEmpty()) {
				
				String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
				Query query = new Query();
				query.addCriteria(Criteria.where("tenant").is(tenant));
				// _id is matched with the stored id strings.
				query.addCriteria(Criteria.where("_id").in(new ArrayList<>(backlogItemIds)));
				query.fields().include("id");
				query.fields().include("title");
				query.fields().include("almItemId");
				query.fields().include("url");
				List<BacklogItem> backlogItems = mongoTemplate.find(query, BacklogItem.class);
				
				for (BacklogItem item : backlogItems) {
					backlogItemsMap.put(item.getId(), item);
				}
			}
			
			// Get TFS link type metadata
			Map<String, String> tfsLinkTypeMap = (Map<String, String>) metadataCache.get("tfsLinkType");
			
			for (ItemJiraDependency dependency : dependencies) {
				Map<String, Object> linkData = new HashMap<>();
				
				// Transform to link format expected by UI
				HashMap<String, Object> dep = new HashMap<>();
				dep.put("id", dependency.getId());
				dep.put("description", dependency.getDescription());

				// Link type is looked up in the opposite direction
				String tfsLinkTypeKey = dependency.getTfsLinkType();
				// The link type is looked up in the opposite direction, e.g. "Dependency-Forward"
				// is looked up as "Dependency-Reverse".
				if (PropertyValidator.isValid(tfsLinkTypeKey)) {
					if (tfsLinkTypeKey.contains("Forward")) {
						tfsLinkTypeKey = tfsLinkTypeKey.replaceFirst("Forward", "Reverse");
					} else if (tfsLinkTypeKey.contains("Reverse")) {
						tfsLinkTypeKey = tfsLinkTypeKey.replaceFirst("Reverse", "Forward");
					}
				}
				// Only the display name goes into the row; an unknown key or an empty cache gives
				// null.
				dep.put("tfsLinkType", tfsLinkTypeMap != null ? tfsLinkTypeMap.get(tfsLinkTypeKey) : null);
				// The workflow status object is passed through as stored.
				dep.put("wfStatus", dependency.getWfStatus());
				linkData.put("link", dep);
				
				// Source item is taken from targetBacklogItemId (naming is swapped)
				BacklogItem targetItem = backlogItemsMap.get(dependency.getTargetBacklogItemId());
				// Fallback to embedded TFS snapshot if referenced BacklogItem is unavailable
				if(!PropertyValidator.isValid(targetItem)) {
					// When the backlog item is not found, the embedded TFS snapshot supplies id
					// and URL.
					targetItem = new BacklogItem();
					targetItem.setAlmItemId(dependency.getTargetTFSItem().getTfsId());
					targetItem.setUrl(dependency.getTargetTFSItem().getUrl());
				}
				// The dependency's target is returned as the source item because the link is shown
				// reversed.
				linkData.put("sourceItem", targetItem);
				
				// Target item is taken from sourceBacklogItemId (naming is swapped)
				BacklogItem sourceItem = backlogItemsMap.get(dependency.getSourceBacklogItemId());
				// Fallback to embedded TFS snapshot if referenced BacklogItem is unavailable
				if(!PropertyValidator.isValid(sourceItem)) {
					sourceItem = new BacklogItem();
					sourceItem.setAlmItemId(dependency.getSourceTFSItem().getTfsId());
					sourceItem.setUrl(dependency.getSourceTFSItem().getUrl());
				} 
				// Likewise its source is returned as the target item.
				linkData.put("targetItem", sourceItem);
				
				linkDataList.add(linkData);
			}
			
		} catch (Exception e) {
			// Errors are logged and the rows built so far are returned, so a failure partway gives
			// a shorter list rather than an exception.
			LOGGER.error("Error fetching dependencies by IDs", e);
		}
		
		return linkDataList;
	}

	/**
	 * Fetches session/solution-level dependencies by their IDs
	 * Loads ItemJiraDependency records and enriches with Item details (TFS/JIRA items)
	 * @param dependencyIds List of ItemJiraDependency IDs to fetch
	 * @return List of dependency data maps containing link, source item (TFS visible), and target item
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<Map<String, Object>> fetchSessionDependenciesByIds(List<String> dependencyIds) throws Exception {
		// Returned as is when an error occurs partway.
		List<Map<String, Object>> linkDataList = new ArrayList<>();
		
		try {
			if (dependencyIds == null || dependencyIds.isEmpty()) {
				return linkDataList;
			}
			
			// Load dependency records from ItemJiraDependency collection
			List<ItemJiraDependency> dependencies = itemJiraDependencyRepository.findByIdIn(dependencyIds);
			// Unknown ids give an empty list.
			if(dependencies == null || dependencies.isEmpty()) {
				return linkDataList;
			}

			/*
			 * Clean up dependencies by filtering duplicates:
			 *	 1> Same relation done from both sides
			 *	 2> Same relation done one side expanded in case of different boards/teams
			 * E.g., "e1" → "e2" exists and "e2" → "e1" also exists, keep only one of them
			 */
			Map<String, List<String>> duplicateDependencyIdByAlmKey = new HashMap<>();
			// Board ids present in the dependency set limit the item lookup below.
			Set<String> sessionBoardIds = new HashSet();
			Set<String> solutionBoardIds = new HashSet();

			// First pass: group dependency ids by relation key (see getJiraDependencyId) including
			// the board id, so the two records of one relation on the same board share a key.
			for(ItemJiraDependency dependency : dependencies){

				// The session board id is preferred; the solution id is used only when there is no
				// session board.
				String boardKey = "";

				// Track which board IDs are present in the dependency set
				if (PropertyValidator.isValid(dependency.getSessionBoardId())) {
					boardKey = dependency.getSessionBoardId();
					sessionBoardIds.add(boardKey);
				} else if (PropertyValidator.isValid(dependency.getSolutionId())) {
					boardKey = dependency.getSolutionId();
					solutionBoardIds.add(boardKey);
				}

				// Generate unique identifier for this dependency relationship
				String jiraDependencyId = getJiraDependencyId(dependency, boardKey);

				// Group dependency IDs by relationship key
				duplicateDependencyIdByAlmKey
						.computeIfAbsent(jiraDependencyId, k -> new ArrayList<>())
						.add(dependency.getId());
			}

			// Keep only relationship keys that occur exactly twice
			duplicateDependencyIdByAlmKey.entrySet().removeIf(entry -> entry.getValue().size() != 2);

			// Filter out duplicate dependencies (keep only one direction for each relationship)
			List<ItemJiraDependency> filteredDependencies = new ArrayList<>();
			Set<String> itemIds = new HashSet();
			// Example: TFS records 10 to 20 Forward and 20 to 10 Reverse on board b1 both give
			// "10-20-b1" and form a pair; keys seen once are kept as single records, and keys seen
			// three or more times are not treated as pairs.
			for(ItemJiraDependency dependency : dependencies){
				String boardKey = "";
				if (PropertyValidator.isValid(dependency.getSessionBoardId())) {
					boardKey = dependency.getSessionBoardId();
				} else if (PropertyValidator.isValid(dependency.getSolutionId())) {
					boardKey = dependency.getSolutionId();
				}
				String jiraDependencyId = getJiraDependencyId(dependency, boardKey);

				// Only records of a pair are candidates for dropping.
				if (duplicateDependencyIdByAlmKey.get(jiraDependencyId) != null) {

					// For TFS pairs the Forward record is skipped and the Reverse one kept.
					if(Boolean.TRUE.equals(dependency.getIsTFS())) {

						if(PropertyValidator.isValid(dependency.getTfsLinkType())) {
							String[] tokens = dependency.getTfsLinkType().split("-");

							// A link type without a direction token skips this record and removes
							// the pair entry, so its partner is kept.
							if(tokens.length <=1) {
								duplicateDependencyIdByAlmKey.remove(jiraDependencyId);
								continue;
							}
							if (tokens[1].equalsIgnoreCase("Forward")) continue;
						}
					}
					else {

						// For Jira pairs a record with no direction is skipped and removes the
						// pair entry, keeping its partner.
						if (!PropertyValidator.isValid(dependency.getDirection())) {
							duplicateDependencyIdByAlmKey.remove(jiraDependencyId);
							continue;
						}

						// Of a Jira pair, the OUT record is skipped and the other kept.
						if ("OUT".equalsIgnoreCase(dependency.getDirection())) continue;
					}
				}
				filteredDependencies.add(dependency);
				// Item ids are collected from kept records only, including the Jira target's
				// parent, which is the source item on Jira links.
				if(PropertyValidator.isValid(dependency.getSourceTFSItem())) itemIds.add(dependency.getSourceTFSItem().getTfsId());
				if(PropertyValidator.isValid(dependency.getTargetTFSItem())) {
					itemIds.add(dependency.getTargetTFSItem().getTfsId());
				}
				if(PropertyValidator.isValid(dependency.getTargetJiraIssue())) {
					if(PropertyValidator.isValid(dependency.getTargetJiraIssue().getJiraId())){
						itemIds.add(dependency.getTargetJiraIssue().getJiraId());
					}
					// Also include the parent JIRA item id when available so the parent can be resolved
					if(PropertyValidator.isValid(dependency.getTargetJiraIssue().getJiraParentId())){
						itemIds.add(dependency.getTargetJiraIssue().getJiraParentId());
					}
				}
			}

			// Load TFS items if available
			Map<String, Item> itemMap = new HashMap<>();

			// Query items on the session/solution boards present in the dependency set
			if (!itemIds.isEmpty() && (!sessionBoardIds.isEmpty() || !solutionBoardIds.isEmpty())) {
				// Items are looked up only on boards named by the dependencies; with no board ids
				// nothing is loaded and the ends use the fallbacks below.
				String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
				Query query = new Query();

				// Always filter by tenant
				List<Criteria> allCriteria = new ArrayList<>();
				// Criteria are combined with one andOperator at the end.
				allCriteria.add(Criteria.where("tenant").is(tenant));

				// Add board filter (use both session and solution boards as OR when both present)
				if (!sessionBoardIds.isEmpty() && !solutionBoardIds.isEmpty()) {
					List<Criteria> boardOrCriteria = new ArrayList<>();
					boardOrCriteria.add(Criteria.where("sessionBoards.$id").in(KendisUtils.getListAsObjectIds(sessionBoardIds)));
					boardOrCriteria.add(Criteria.where("solutionBoard.$id").in(KendisUtils.getListAsObjectIds(solutionBoardIds)));
					allCriteria.add(new Criteria().orOperator(boardOrCriteria.toArray(new Criteria[0])));
				} else if (!sessionBoardIds.isEmpty()) {
					// Only one kind of board present means a single board criterion.
					allCriteria.add(Criteria.where("sessionBoards.$id").in(KendisUtils.getListAsObjectIds(sessionBoardIds)));
				} else {
					allCriteria.add(Criteria.where("solutionBoard.$id").in(KendisUtils.getListAsObjectIds(solutionBoardIds)));
				}

				// Add item ID filter (match tfsId or jiraId)
				List<Criteria> itemIdOrCriteria = new ArrayList<>();
				// An item matches by tfsId or by jiraId.
				itemIdOrCriteria.add(Criteria.where("tfsId").in(itemIds));
				itemIdOrCriteria.add(Criteria.where("jiraId").in(itemIds));
				allCriteria.add(new Criteria().orOperator(itemIdOrCriteria.toArray(new Criteria[0])));

				// Combine all criteria with AND
				query.addCriteria(new Criteria().andOperator(allCriteria.toArray(new Criteria[0])));


				query.fields().include("id");
				query.fields().include("title");
				query.fields().include("tfsId");
				query.fields().include("jiraId");
				query.fields().include("jiraKey");
				query.fields().include("tfsURL");
				query.fields().include("jiraURL");
				query.fields().include("externalReferenceURL");
				
				List<Item> items = mongoTemplate.find(query, Item.class);


				
				for (Item item : items) {
					// Items are keyed by tfsId when present, else jiraId.
					String key = (PropertyValidator.isValid(item.getTfsId()))?item.getTfsId():item.getJiraId();
					if(PropertyValidator.isValid(key)) {
						itemMap.put(key, item);
					}
				}
			}

			
			// Get TFS link type metadata
			Map<String, String> tfsLinkTypeMap = (Map<String, String>) metadataCache.get("tfsLinkType");
			
			// Only the records that survived pair removal are returned.
			for (ItemJiraDependency dependency : filteredDependencies) {

				Map<String, Object> linkData = new HashMap<>();

				// Transform to link format expected by UI
				HashMap<String, Object> dep = new HashMap<>();
				dep.put("id", dependency.getId());
				dep.put("description", dependency.getDescription());
				// The TFS link type is shown by display name, or null when it is not cached.
				if (PropertyValidator.isValid(dependency.getTfsLinkType())) {
					dep.put("tfsLinkType", tfsLinkTypeMap != null ? tfsLinkTypeMap.get(dependency.getTfsLinkType()) : null);
				}
				// Jira link type and direction are passed through for Jira records.
				if (PropertyValidator.isValid(dependency.getLinkType())) dep.put("linkType", dependency.getLinkType());
				if (PropertyValidator.isValid(dependency.getDirection())) dep.put("direction", dependency.getDirection());
				dep.put("wfStatus", dependency.getWfStatus());
				linkData.put("link", dep);
				
				// Source item (TFS visible)
				linkData.put("sourceItem",
						itemMap.get(
								PropertyValidator.isValid(dependency.getSourceTFSItem()) ? dependency.getSourceTFSItem().getTfsId()
										: (PropertyValidator.isValid(dependency.getTargetJiraIssue()) ? dependency.getTargetJiraIssue().getJiraParentId() : null)));
				
				// Target item (either TFS visible or JIRA embedded)
				String targetKey = null;
				Object tItemValue = null;
				// For TFS targets the loaded item is preferred.
				if (PropertyValidator.isValid(dependency.getTargetTFSItem())) {
					targetKey = dependency.getTargetTFSItem().getTfsId();
					tItemValue = (targetKey != null) ? itemMap.get(targetKey) : null;
					// An unknown TFS target becomes a stub with its id and URL from the snapshot.
					if (!PropertyValidator.isValid(tItemValue)) {
						Item targetItem = new Item();
						targetItem.setTfsId(targetKey);
						targetItem.setTfsURL(dependency.getTargetTFSItem().getUrl());
						tItemValue = targetItem;
					}
				} else if (PropertyValidator.isValid(dependency.getTargetJiraIssue())) {
					// Prefer id when present so it can be compared with backend-loaded items
					targetKey = dependency.getTargetJiraIssue().getJiraId();
					Item targetFromMap = (targetKey != null) ? itemMap.get(targetKey) : null;
					// A Jira target on the board is returned as the loaded item.
					if (PropertyValidator.isValid(targetFromMap)) {
						tItemValue = targetFromMap;
					} else {
						// Otherwise a stub is built from the embedded issue's key, summary and
						// browse URL.
						Item targetItem = new Item();
						// Use `key` as the human-readable issue key
						targetItem.setJiraKey(dependency.getTargetJiraIssue().getKey());
						// Use the issue summary as title if available
						JiraIssueFields fields = dependency.getTargetJiraIssue().getFields();
						if (fields != null) {
							targetItem.setTitle(fields.getSummary());
						}
						// Try to derive a user-facing URL from the `self` API URL if present
						String jiraSelf = dependency.getTargetJiraIssue().getSelf();
						targetItem.setJiraURL(buildJiraBrowseUrlFromSelf(jiraSelf, dependency.getTargetJiraIssue().getKey()));
						tItemValue = targetItem;
					}
				}

				// sourceItem and targetItem may be null or stubs when the items are not on the
				// dependency's board.
				linkData.put("targetItem", tItemValue);

				linkDataList.add(linkData);
			}
			
		} catch (Exception e) {
			LOGGER.error("Error fetching session dependencies by IDs", e);
		}
		
		return linkDataList;
	}

	/**
	 * Filters target backlog items using target-specific filters
	 *
	 * @param targetItemIds Set of target backlog item IDs to filter
	 * @param targetFilters Map of filter criteria for target items
	 * @param tenant Current tenant identifier
	 * @return Set of IDs that match the target filters
	 */
	@SuppressWarnings("unchecked")
	private Set<ObjectId> filterBacklogItemsUsingFilter(
			Set<ObjectId> targetItemIds,
			Map<String, Object> targetFilters,
			String tenant) {

		// Ids that pass the filters; the input set is returned instead when there is nothing to
		// filter or an error occurs.
		Set<ObjectId> filteredIds = new HashSet<>();

		// Early return if no IDs or no filters
		if (targetItemIds.isEmpty() || targetFilters == null || targetFilters.isEmpty()) {
			// The input set itself, not a copy, is returned when there is nothing to filter.
			return targetItemIds;
		}

		try {
			// One pipeline restricted to the candidate ids, so only they are tested against the
			// filters.
			List<Document> pipeline = new ArrayList<>();

			// Match target items with their IDs (efficient lookup)
			Document matchCriteria = new Document()
					.append("tenant", tenant)
					.append("_id", new Document("$in", new ArrayList<>(targetItemIds)));

			// Candidates are matched by id and tenant; archived items are not excluded here.
			pipeline.add(new Document("$match", matchCriteria));

			// Apply target filters using the generic filter utility
			List<ItemJiraDependency> orgDependencies = new ArrayList<>();
			// The same matcher as the main filters is used, so target filters accept the same keys
			// and meta formats; the empty dependency list makes hasDependency add nothing.
			this.applyFilterOnBacklogItems(targetFilters, pipeline, orgDependencies);

			// Project only the _id field
			pipeline.add(new Document("$project", new Document("_id", 1)));

			// Convert to BasicDBObject for MongoDB aggregation
			List<DBObject> legacyPipeline = new ArrayList<>();
			for (Document doc : pipeline) {
				legacyPipeline.add(new BasicDBObject(doc));
			}

			// Execute aggregation
			DBCollection collection = customRepositoryImpl.getMongoTemplate().getCollection("backlogItem");
			// The projection keeps only _id, so each result is small.
			AggregationOutput aggregationOutput = collection.aggregate(legacyPipeline);

			// Collect filtered IDs
			for (DBObject result : aggregationOutput.results()) {
				Object idObj = result.get("_id");
				if (idObj != null) {
					// _id is read back as an ObjectId, the element type of the input set.
					filteredIds.add((ObjectId) idObj);
				}
			}

			LOGGER.info("Filtered {} target backlog items from {} candidates using targetFilters",
					filteredIds.size(), targetItemIds.size());

		} catch (Exception e) {
			LOGGER.error("Error filtering target backlog items", e);
			// Fallback to original set on error
			return targetItemIds;
		}

		// May be empty when no candidate passes, which hides every dependency end.
		return filteredIds;
	}

	/**
	 * Item counterpart of filterBacklogItemsUsingFilter: keeps the ALM ids (tfsId or jiraId) of
	 * unarchived items that match the target filters, by running applyFilterOnItems on a temporary
	 * request. Results use tfsId when present, so a Jira id passed in is returned only for items
	 * without a tfsId. On any error the input set is returned unchanged.
	 */
	@SuppressWarnings("unchecked")
	private Set<String> filterItemsUsingFilter(
		Set<String> targetItemIds,
		Map<String, Object> targetFilters,
		String tenant) {

	// Filled from the aggregation results.
	Set<String> filteredIds = new HashSet<>();

	// Early return if no IDs or no filters
	if (targetItemIds.isEmpty() || targetFilters == null || targetFilters.isEmpty()) return targetItemIds;

	try {
		List<Document> pipeline = new ArrayList<>();

			// Match stage: tenant + non-archived + (tfsId or jiraId in target IDs)
			// Note: targetFilters are applied separately via applyFilterOnItems
			Document matchCriteria = new Document()
					.append("tenant", tenant)
					.append("archive", false)
					.append("$or", Arrays.asList(
							new Document("tfsId", new Document("$in", new ArrayList<>(targetItemIds))),
							new Document("jiraId", new Document("$in", new ArrayList<>(targetItemIds)))
					));
		// The candidate match runs before the filters so they only test referenced items.
		pipeline.add(new Document("$match", matchCriteria));

		// applyFilterOnItems reads filters from a request, so the target filters are wrapped in
		// one.
		DependencyExplorerRequestDTO tempRequest = new DependencyExplorerRequestDTO();
		tempRequest.setFilters(targetFilters);

		this.applyFilterOnItems(tempRequest, pipeline);

		// Project both tfsId and jiraId for ID extraction
		pipeline.add(new Document("$project", new Document().append("tfsId", 1).append("jiraId", 1)));

		// Convert and execute
		List<DBObject> legacyPipeline = new ArrayList<>();
		for (Document doc : pipeline) {
			legacyPipeline.add(new BasicDBObject(doc));
		}

		DBCollection collection = customRepositoryImpl.getMongoTemplate().getCollection("item");
		// Runs on the item collection through the DBObject aggregate call.
		AggregationOutput aggregationOutput = collection.aggregate(legacyPipeline);

		// Extract IDs (prefer tfsId, fallback to jiraId)
		for (DBObject result : aggregationOutput.results()) {
			// tfsId is preferred over jiraId for each returned item.
			if (result.get("tfsId") != null) {
				filteredIds.add(String.valueOf(result.get("tfsId")));
			} else if (result.get("jiraId") != null) {
				filteredIds.add(String.valueOf(result.get("jiraId")));
			}
		}

		LOGGER.info("Filtered {} target items from {} candidates using targetFilters",
				filteredIds.size(), targetItemIds.size());

	} catch (Exception e) {
		LOGGER.error("Error filtering target items", e);
		// Fallback: return all IDs on error
		return targetItemIds;
	}

	// May be empty when no candidate passes.
	return filteredIds;
}

	/**
	 * Checks if the provided target filters contain any active (non-empty) filter criteria.
	 * Ignores 'meta' key and checks if any filter values are present and non-empty.
	 *
	 * @param targetFilters Map of filter criteria for target items
	 * @return true if there are active filters, false otherwise
	 */
	private boolean hasActiveTargetFilters(Map<String, Object> targetFilters) {
		// Null or empty filters are inactive.
		if (targetFilters == null || targetFilters.isEmpty()) {
			return false;
		}

		// Check if there are any non-empty filter values (excluding 'meta' key)
		return targetFilters.entrySet().stream()
				.filter(entry -> !"meta".equals(entry.getKey()))
				.filter(entry -> entry.getValue() != null)
				.anyMatch(entry -> {
					Object value = entry.getValue();
					if (value instanceof String) {
						return !((String) value).trim().isEmpty();
					} else if (value instanceof List) {
						return !((List<?>) value).isEmpty();
					} else if (value instanceof Map) {
						return !((Map<?, ?>) value).isEmpty();
					}
					// Numbers, Booleans and any other non-null objects count as active.
					return true;
				});
	}

    /**
     * Relation key used to find the two records of one relation. Jira records (isTFS false) use
     * their stored jiraDependencyId; TFS records (isTFS null or true) use "<source>-<target>" in
     * Forward order, with ids swapped for Reverse links, so both directions give the same text.
     * The board id is appended as "-<board>" when not null. Example: Forward 10 to 20 and the
     * Reverse record 20 to 10 on board b1 both give "10-20-b1".
     */
    public String getJiraDependencyId(ItemJiraDependency dependency, String sessionBoardId){

		// Starts empty so a link type without a direction token gives only the board suffix.
		String jiraDependencyId = "";
		// For Jira dependencies use the stored key, otherwise build one from the TFS link
        if (dependency.getIsTFS() != null && dependency.getIsTFS() == false) {
            // A null stored id is appended to as the text "null".
            jiraDependencyId = dependency.getJiraDependencyId();
        } else {
            // The second dash-separated token of the link type names the direction.
            String[] type = dependency.getTfsLinkType().split("-");
            List<String> typeList = Arrays.asList(type);

            jiraDependencyId = "";

            // A link type without a dash leaves the id part empty.
            if (typeList.size() > 1) {
                // Reverse link means: target-source becomes source-target
                if (typeList.get(1).equals("Reverse")) {
                    // Example: a Reverse record with source 20 and target 10 gives "10-20".
                    jiraDependencyId = dependency.getTargetTFSItem().getTfsId() + "-" + dependency.getSourceTFSItem().getTfsId();
                } else {
                    jiraDependencyId = dependency.getSourceTFSItem().getTfsId() + "-" + dependency.getTargetTFSItem().getTfsId();
                }
            }
		}

        // Append board context
        return (sessionBoardId != null) ? jiraDependencyId + "-" + sessionBoardId : jiraDependencyId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, Object> searchItemTargets(Map<String, Object> params) throws Exception {
        // Parameters come as strings from the request map.
        String searchText = (String) params.get("searchText");
        String sessionBoardId = (String) params.get("sessionBoardId");
        String solutionBoardId = (String) params.get("solutionBoardId");
        String currentItemId = (String) params.get("currentItemId");

        // Items are scoped to the current tenant.
        String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();

        // Query for items
        Query query = new Query();
        List<Criteria> allCriteria = new ArrayList<>();

        allCriteria.add(Criteria.where("tenant").is(tenant));
        allCriteria.add(Criteria.where("archive").is(false));

        // Add board criteria (session board or solution board)
        if (PropertyValidator.isValid(sessionBoardId)) {
            // A session board id takes priority over the solution board id.
            allCriteria.add(Criteria.where("sessionBoards.$id").is(new ObjectId(sessionBoardId)));
        } else {
            // Without a session board id, solutionBoardId must be a valid ObjectId string; new
            // ObjectId throws otherwise.
            allCriteria.add(Criteria.where("solutionBoard.$id").is(new ObjectId(solutionBoardId)));
        }

        // Search text criteria (matched literally, case-insensitive)
        if (PropertyValidator.isValid(searchText)) {
            // The text is quoted so it matches literally, case-insensitive, in title, jiraKey or
            // tfsId.
            String options = "i";
            String quotedSearchText = Pattern.quote(searchText);
            Criteria searchCriteria = new Criteria().orOperator(
                    Criteria.where("title").regex(quotedSearchText, options),
                    Criteria.where("jiraKey").regex(quotedSearchText, options),
                    Criteria.where("tfsId").regex(quotedSearchText, options)
            );
            allCriteria.add(searchCriteria);
        }

        // ALM items filter (must have either tfsId or jiraKey)
        Criteria almItemCriteria = new Criteria().orOperator(
                Criteria.where("tfsId").exists(true),
                Criteria.where("jiraKey").exists(true)
        );
        // $exists true also admits items whose tfsId or jiraKey is present with a null value.
        allCriteria.add(almItemCriteria);

        // Build the query with all criteria
        query.addCriteria(new Criteria().andOperator(allCriteria.toArray(new Criteria[0])));
        // The limit applies before linked items are removed below, so fewer than 50 items may be
        // returned.
        query.limit(50);


        // Fetch items from database
        List<Item> items = mongoTemplate.find(query, Item.class);

        // Fetch linked items from ItemJiraDependency collection
        Query dependencyQuery = new Query();
        dependencyQuery.addCriteria(Criteria.where("tenant").is(tenant));
        // Dependencies where the current item is either end.
        Criteria criteria = new Criteria();
        criteria.orOperator(
                Criteria.where("sourceItemId").is(currentItemId),
                Criteria.where("targetItemId").is(currentItemId)
        );
        dependencyQuery.addCriteria(criteria);
        // Add board criteria
        if (PropertyValidator.isValid(sessionBoardId)) {
            // Links are read only for the same board as the search.
            dependencyQuery.addCriteria(Criteria.where("sessionBoardId").is(sessionBoardId));
        } else {
            dependencyQuery.addCriteria(Criteria.where("solutionId").is(solutionBoardId));
        }

        List<ItemJiraDependency> links = mongoTemplate.find(dependencyQuery, ItemJiraDependency.class);

        // Extract related item IDs
        HashMap<String, Boolean> linkItemByIdMap = new HashMap<>();

        // First add current item to exclude itself
        linkItemByIdMap.put(currentItemId, true);

        // Then add all linked items
        if (PropertyValidator.isValid(links)) {
            // Both ends of each link are excluded, which covers the current item's partners.
            for (ItemJiraDependency link : links) {
                if (PropertyValidator.isValid(link.getSourceItemId())) {
                    linkItemByIdMap.put(link.getSourceItemId(), true);
                }
                if (PropertyValidator.isValid(link.getTargetItemId())) {
                    linkItemByIdMap.put(link.getTargetItemId(), true);
                }
            }
        }

        // Filter out items
        List<Item> finalItems = new ArrayList<>();
        if (PropertyValidator.isValid(items)) {
            for (Item item : items) {
                boolean isItemValid = true;

                // Exclude if already linked or is current item
                if (linkItemByIdMap.containsKey(item.getId())) {
                    // Item ids are compared with the dependency's stored source and target item
                    // ids.
                    isItemValid = false;
                }

                if (isItemValid) {
                    finalItems.add(item);
                }
            }
        }

        // Return result
        Map<String, Object> resultMap = new HashMap<>();
        // The result holds only the remaining items.
        resultMap.put("items", finalItems);
        return resultMap;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, Object> createSessionDependencies(Map<String, Object> payload) throws Exception {
        // Creates dependencies from one source item to several target items on a session or
        // solution board. The board decides the ALM: TFS boards add a relation link through the
        // TFS service per target at once, while Jira boards collect ItemLinks carrying an
        // ItemJiraDependency and save them together through JiraUtils.saveLinks. The response
        // reports success with the number of requested targets, including targets that were not
        // found or whose TFS call failed.
        Map<String, Object> response = new HashMap<>();
        // success starts false and is set true only after all targets were processed.
        response.put("success", false);

        // Extract parameters from payload
        String sourceItemId = (String) payload.get("sourceItemId");
        List<String> targetItemIds = (List<String>) payload.get("targetItemIds");
        String tfsLinkType = (String) payload.get("tfsLinkType");
        String sessionBoardId = (String) payload.get("sessionBoardId");
        String solutionBoardId = (String) payload.get("solutionBoardId");
        Map<String, Object> dependencyMeta = (Map<String, Object>) payload.get("dependencyMeta");

        // Validate input
        if (!PropertyValidator.isValid(sourceItemId) || !PropertyValidator.isValid(targetItemIds) || !PropertyValidator.isValid(tfsLinkType) || (!PropertyValidator.isValid(sessionBoardId) && !PropertyValidator.isValid(solutionBoardId))) {
            // A session or solution board is required together with the source, targets and link
            // type.
            response.put("message", "Missing required fields");
            return response;
        }

        String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();

        Query sourceItemQuery = new Query();
        // A source id that is not a valid ObjectId makes the constructor throw.
        sourceItemQuery.addCriteria(Criteria.where("_id").is(new ObjectId(sourceItemId)));
        sourceItemQuery.addCriteria(Criteria.where("tenant").is(tenant));
        Item sourceItem = mongoTemplate.findOne(sourceItemQuery, Item.class);

        // An unknown source item ends the call with a message.
        if (sourceItem == null) {
            response.put("message", "Source item not found");
            return response;
        }

        // Board type detection variables
        boolean isTFSBoard = false;
        // The flags stay false when the board has no ALM configuration, and then no link is
        // created for any target.
        boolean isJiraBoard = false;
        AlmAccount almAccount = null;

        // Get board and ALM details based on board type
        if (PropertyValidator.isValid(sessionBoardId)) {
            // Session board flow
            Query sessionBoardQuery = new Query();
            // A session board takes priority; the solution board is used only when no session
            // board id is given.
            sessionBoardQuery.addCriteria(Criteria.where("_id").is(new ObjectId(sessionBoardId)));
            sessionBoardQuery.addCriteria(Criteria.where("tenant").is(tenant));
            SessionBoard sessionBoard = mongoTemplate.findOne(sessionBoardQuery, SessionBoard.class);

            if (sessionBoard == null) {
                response.put("message", "Session board not found");
                return response;
            }

            // The board's session decides the type: a TFS configuration makes it a TFS board, a
            // non-empty Jira configuration list a Jira board.
            isTFSBoard = PropertyValidator.isValid(sessionBoard.getSession().getTfsAlmConfigurations());
            isJiraBoard = PropertyValidator.isValid(sessionBoard.getSession().getAlmConfigurations()) && !sessionBoard.getSession().getAlmConfigurations().isEmpty();

            // TFS is checked first when both configurations are present.
            if (isTFSBoard) {
                almAccount = sessionBoard.getSession().getTfsAlmConfigurations().getAlmAccount();
            } else if (isJiraBoard) {
                almAccount = sessionBoard.getSession().getAlmConfigurations().get(0).getAlmAccount();
            }
        } else if (PropertyValidator.isValid(solutionBoardId)) {
            // Solution board flow
            Query solutionBoardQuery = new Query();
            solutionBoardQuery.addCriteria(Criteria.where("_id").is(new ObjectId(solutionBoardId)));
            solutionBoardQuery.addCriteria(Criteria.where("tenant").is(tenant));
            // Only the ALM settings are needed from the solution board.
            solutionBoardQuery.fields().include("solutionAlmSettings");
            SolutionBoard solutionBoard = mongoTemplate.findOne(solutionBoardQuery, SolutionBoard.class);
            if (solutionBoard == null) {
                response.put("message", "Solution board not found");
                return response;
            }

            ArrayList<SolutionAlmSettings> solutionAlmSettings = solutionBoard.getSolutionAlmSettings();
            // Only the first ALM settings entry is used.
            if (PropertyValidator.isValid(solutionAlmSettings) && !solutionAlmSettings.isEmpty()) {
                SolutionAlmSettings almSettings = solutionAlmSettings.get(0);
                String almAccountId = almSettings.getAlmAccountId();
                if (PropertyValidator.isValid(almAccountId)) {
                    Query almAccountQuery = new Query();
                    almAccountQuery.addCriteria(Criteria.where("_id").is(new ObjectId(almAccountId)));
                    almAccountQuery.addCriteria(Criteria.where("tenant").is(tenant));
                    almAccount = mongoTemplate.findOne(almAccountQuery, AlmAccount.class);
                    if (PropertyValidator.isValid(almAccount)) {
                        String almType = almAccount.getType();
                        // For solution boards type "tfs" means TFS and any other account type
                        // means Jira.
                        isTFSBoard = "tfs".equalsIgnoreCase(almType);
                        isJiraBoard = !isTFSBoard;
                    }
                }
            }

            // A solution board without a resolvable account ends the call with a message.
            if (almAccount == null) {
                response.put("message", "ALM account not found for solution board");
                return response;
            }
        }

        // List to collect JIRA item links for batch processing
        List<ItemLink> jiraItemLinks = new ArrayList<>();

        // First fetch all target items at once
        Query batchTargetQuery = new Query();
        // All targets are loaded in one query and mapped by id.
        batchTargetQuery.addCriteria(Criteria.where("_id").in(KendisUtils.getListAsObjectIds(targetItemIds)));
        batchTargetQuery.addCriteria(Criteria.where("tenant").is(tenant));
        List<Item> targetItems = mongoTemplate.find(batchTargetQuery, Item.class);

        // Create a map for faster lookup
        Map<String, Item> targetItemMap = new HashMap<>();
        for (Item ti : targetItems) {
            targetItemMap.put(ti.getId(), ti);
        }

        // Process each target item
        for (String targetItemId : targetItemIds) {
            // Targets keep the request order; ids not found are logged and skipped.
            Item targetItem = targetItemMap.get(targetItemId);

            // Skip if target item not found
            if (targetItem == null) {
                LOGGER.warn("Target item not found: " + targetItemId);
                continue;
            }

            // Create item link object
            ItemLink itemLink = new ItemLink();
            // The link carries the requested link type and the board it was made on.
            itemLink.setType(tfsLinkType);

            if (PropertyValidator.isValid(sessionBoardId)) {
                itemLink.setSessionBoardId(sessionBoardId);
            } else if (PropertyValidator.isValid(solutionBoardId)) {
                itemLink.setSolutionId(solutionBoardId);
            }

            // The link is marked for TFS sync.
            itemLink.setSyncTfs(true);

            // Set the appropriate item type based on targetItem type
            if (targetItem.getType().equals(Item.Type.Feature.name())) {
                // Features and user stories set different target fields on the link; other item
                // types set neither.
                itemLink.setTargetFeatureId(targetItemId);
            } else if (targetItem.getType().equals(Item.Type.UserStory.name())) {
                itemLink.setTargetUserStoryId(targetItemId);
            }

            // Set metadata from dependencyMeta if available
            if (dependencyMeta != null) {
                // Handle wfStatus
                if (dependencyMeta.containsKey("wfStatus") && dependencyMeta.get("wfStatus") != null) {
                    // wfStatus may arrive as a JSON map or as a Status object; a map is copied
                    // into a new Status with id, title and category.
                    Object statusObj = dependencyMeta.get("wfStatus");
                    if (statusObj instanceof Map) {
                        Map<String, Object> statusMap = (Map<String, Object>) statusObj;
                        Status status = new Status();
                        status.setId((String) statusMap.get("id"));
                        status.setTitle((String) statusMap.get("title"));
                        status.setCategory((String) statusMap.get("category"));
                        itemLink.setWfStatus(status);
                    } else if (statusObj instanceof Status) {
                        itemLink.setWfStatus((Status) statusObj);
                    }
                }

                // Handle description
                if (dependencyMeta.containsKey("description")) {
                    // Description and rich description are copied as given, including null.
                    itemLink.setDescription((String) dependencyMeta.get("description"));
                }

                // Handle rich description
                if (dependencyMeta.containsKey("richDescription")) {
                    itemLink.setRichDescription((String) dependencyMeta.get("richDescription"));
                }

                // Handle raisedOn
                if (dependencyMeta.containsKey("raisedOn") && dependencyMeta.get("raisedOn") != null) {
                    Object raisedOnObj = dependencyMeta.get("raisedOn");
                    // Dates arrive as epoch milliseconds (a Long or another Number) or as a Date;
                    // other types are ignored.
                    if (raisedOnObj instanceof Long) {
                        itemLink.setRaisedOn(new Date((Long) raisedOnObj));
                    } else if (raisedOnObj instanceof Date) {
                        itemLink.setRaisedOn((Date) raisedOnObj);
                    } else if (raisedOnObj instanceof Number) {
                        itemLink.setRaisedOn(new Date(((Number) raisedOnObj).longValue()));
                    }
                }

                // Handle dueDate
                if (dependencyMeta.containsKey("dueDate") && dependencyMeta.get("dueDate") != null) {
                    Object dueDateObj = dependencyMeta.get("dueDate");
                    if (dueDateObj instanceof Long) {
                        itemLink.setDueDate(new Date((Long) dueDateObj));
                    } else if (dueDateObj instanceof Date) {
                        itemLink.setDueDate((Date) dueDateObj);
                    } else if (dueDateObj instanceof Number) {
                        itemLink.setDueDate(new Date(((Number) dueDateObj).longValue()));
                    }
                }

                // Handle responsible
                if (dependencyMeta.containsKey("responsible") && dependencyMeta.get("responsible") != null) {
                    Object responsibleObj = dependencyMeta.get("responsible");
                    // Responsible may arrive as a map, copied into a new User with id, full name
                    // and email, or as a User object.
                    if (responsibleObj instanceof Map) {
                        Map<String, Object> userMap = (Map<String, Object>) responsibleObj;
                        User user = new User();
                        user.setId((String) userMap.get("id"));
                        if (userMap.containsKey("fullName")) {
                            user.setFullName((String) userMap.get("fullName"));
                        }
                        if (userMap.containsKey("email")) {
                            user.setEmail((String) userMap.get("email"));
                        }
                        itemLink.setResponsible(user);
                    } else if (responsibleObj instanceof User) {
                        itemLink.setResponsible((User) responsibleObj);
                    }
                }

                // Handle reporter
                if (dependencyMeta.containsKey("reporter") && dependencyMeta.get("reporter") != null) {
                    // Reporter is read the same way as responsible.
                    Object reporterObj = dependencyMeta.get("reporter");
                    if (reporterObj instanceof Map) {
                        Map<String, Object> userMap = (Map<String, Object>) reporterObj;
                        User user = new User();
                        user.setId((String) userMap.get("id"));
                        if (userMap.containsKey("fullName")) {
                            user.setFullName((String) userMap.get("fullName"));
                        }
                        if (userMap.containsKey("email")) {
                            user.setEmail((String) userMap.get("email"));
                        }
                        itemLink.setReporter(user);
                    } else if (reporterObj instanceof User) {
                        itemLink.setReporter((User) reporterObj);
                    }
                }
            }

            // Handle dependencies based on board type
            if (isJiraBoard && PropertyValidator.isValid(sourceItem.getJiraId()) && PropertyValidator.isValid(targetItem.getJiraId())) {
                // Create JIRA dependency object (not saving yet)
                ItemJiraDependency jiraDependency = new ItemJiraDependency();

                // The Jira dependency records the same board as the link.
                if (PropertyValidator.isValid(sessionBoardId)) {
                    jiraDependency.setSessionBoardId(sessionBoardId);
                } else if (PropertyValidator.isValid(solutionBoardId)) {
                    jiraDependency.setSolutionId(solutionBoardId);
                }

                // The Jira target is identified by the target item's Jira id and key; targets
                // where either item lacks a Jira id are not queued for the Jira save.
                JiraIssue targetJiraIssue = new JiraIssue();
                targetJiraIssue.setJiraId(targetItem.getJiraId());
                targetJiraIssue.setKey(targetItem.getJiraKey());

                // The dependency is attached to the link and queued for the batch save after the
                // loop.
                jiraDependency.setTargetJiraIssue(targetJiraIssue);

                // Set the JIRA dependency on the item link
                itemLink.setJiraDependency(jiraDependency);

                // Add to the collection for batch processing
                jiraItemLinks.add(itemLink);
            }

            // TFS relations are created one target at a time; a failure is logged and the loop
            // goes on with the next target.
            if (isTFSBoard && almAccount != null) {
                try {
                    // Build the TFS relation payload
                    HashMap<String, Object> fields = new HashMap<>();
                    JSONObject relationObject = new JSONObject();
                    // The relation payload names the link type and the target's TFS URL under the
                    // "relation" key of the fields map.
                    relationObject.put("rel", tfsLinkType);
                    relationObject.put("url", targetItem.getTfsURL());
                    fields.put("relation", relationObject);
                    tfsService.addRelationLinkInTFS(sourceItem, almAccount, fields, targetItem, itemLink);

                } catch (Exception e) {
                    LOGGER.error("Error creating TFS relation link: " + StringUtils.getTraceString(e));
                }
            }
        }
        // Batch process JIRA links
        if (isJiraBoard && almAccount != null && PropertyValidator.isValid(sourceItem.getJiraId()) && !jiraItemLinks.isEmpty()) {
            // All Jira links for this source are saved in one call after the loop.
            JiraUtils.saveLinks(sourceItem, jiraItemLinks, null, null, false);
        }

        // Set success response
        response.put("success", true);
        response.put("message", "Dependencies are being created");
        // count is the number of requested targets, not the number of links created.
        response.put("count", targetItemIds.size());

        return response;
    }
}
