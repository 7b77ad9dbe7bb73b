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

@Component( "DependencyGridService" )
public class DependencyGridServiceImpl implements DependencyGridService {

	private static final Logger LOGGER = LoggerFactory.getLogger( DependencyGridServiceImpl.class );
	private String lastCacheKey = "";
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

	private static final String NO_GROUP = "No Group";
	
	
	/**
	 * Builds the three option lists for the dependency grid filter. Each list is scoped to the
	 * current user's tenant.
	 */
	@Override
	public HashMap< String, Object > getInitialFilterData() throws Exception {
		HashMap< String, Object > responseJson = new HashMap<>();
		responseJson.put( "sessionList", this.getSessionsList() );
		responseJson.put( "solutionBoardList", this.getSolutionBoardList() );
		responseJson.put( "collection", this.getOrgCollectionList() );
		return responseJson;
	}

	private List< Map< String, Object > > getOrgCollectionList() {
		String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
		Query query = new Query();
		query.addCriteria( Criteria.where( "tenant" ).is( tenant ) );
		// Matches plain workspaces, where isModule is false or never set.
		query.addCriteria(
				new Criteria().orOperator( Criteria.where( "isModule" ).is( null ), Criteria.where( "isModule" ).is( false ) ) );
		query.fields().include( "id" ).include( "title" ).include( "linkedAlmAccounts" );
		query.with( new Sort( Sort.Direction.ASC, "title" ) );
		List< WorkSpace > workSpaces = this.mongoTemplate.find( query, WorkSpace.class );
		User user = UserContextUtil.getUserContext().getLoggedInUser();
		List< WorkSpace > allowedWorkspaces = new ArrayList<>();
		// Admins get every workspace of the tenant. Everyone else gets only workspaces they hold
		// an access role on.
		if ( user.getIsAdmin() ) {
			allowedWorkspaces.addAll( workSpaces );
		}else{
			List< WorkSpaceAccessRole > accessRoles = this.customRepositoryImpl.findWorkspaceAccessRoles( user, null );
			Map< String, Boolean > accessMap = new HashMap<>();
			for ( WorkSpaceAccessRole role : accessRoles ) {
				// Roles without a workspace are ignored.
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
			// Only the first linked ALM account counts. Workspaces whose first account is Jira are
			// left out, and so are those with no account.
			if ( PropertyValidator.isValid( wf.getLinkedAlmAccounts() ) && PropertyValidator.isValid( wf.getLinkedAlmAccounts().get( 0 ) ) && !( ( AlmAccount ) wf.getLinkedAlmAccounts().get( 0 ) ).getType().equalsIgnoreCase( "jira" ) ) {
				Map< String, Object > filterOption = new HashMap<>();
				filterOption.put( "id", wf.getId() );
				filterOption.put( "title", wf.getTitle() );
				filterOption.put( "almId", ( ( AlmAccount ) wf.getLinkedAlmAccounts().get( 0 ) ).getId() );
				filterOption.put( "almType", ( ( AlmAccount ) wf.getLinkedAlmAccounts().get( 0 ) ).getType() );
				orgCollectionList.add( filterOption );
			}
		}
		return orgCollectionList;
	}

	private List< Map< String, Object > > getSolutionBoardList() {
		String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
		Query solutionBoardQuery = new Query();
		solutionBoardQuery.addCriteria( Criteria.where( "tenant" ).is( tenant ) );
		solutionBoardQuery.addCriteria( Criteria.where( "archive" ).is( false ) );
		solutionBoardQuery.fields().include( "id" ).include( "title" ).include( "piSessions" );
		solutionBoardQuery.with( new Sort( Sort.Direction.ASC, "title" ) );
		
		List< SolutionBoard > solutionBoards = this.mongoTemplate.find( solutionBoardQuery, SolutionBoard.class );
		List< Map< String, Object > > solutionBoardList = new ArrayList<>();
		
		
		// Batch fetch all sessions at once
		// Step 1: Collect all session IDs from solution boards
		Map< String, String > solutionBoardIdToSessionId = new HashMap<>(); // solutionBoardId -> sessionId
		Set< ObjectId > sessionObjectIds = new HashSet<>();
		
		for ( SolutionBoard solutionBoard : solutionBoards ) {
			if ( PropertyValidator.isValid( solutionBoard.getPiSessions() ) && !solutionBoard.getPiSessions().isEmpty() ) {
				// Only the first PI session decides the board type.
				String sessionId = ( String ) solutionBoard.getPiSessions().get( 0 );
				// Ids that are not ObjectIds are skipped, so their board gets type "unknown".
				if ( PropertyValidator.isValid( sessionId ) && ObjectId.isValid( sessionId ) ) {
					solutionBoardIdToSessionId.put( solutionBoard.getId(), sessionId );
					sessionObjectIds.add( new ObjectId( sessionId ) );
				}
			}
		}
		
		// Step 2: Batch fetch all sessions using mongoTemplate.find() with $in
		Map< String, String > sessionIdToType = new HashMap<>(); // sessionId -> type (jira/tfs/unknown)
		if ( !sessionObjectIds.isEmpty() ) {
		    // One $in query covers every board's session. The tenant criterion means sessions of
		    // another tenant are not found and leave the type "unknown".
		    Query sessionQuery = new Query( Criteria.where( "_id" ).in( new ArrayList< >( sessionObjectIds ) ) );
		    sessionQuery.addCriteria( Criteria.where( "tenant" ).is( tenant ) );
		    sessionQuery.fields().include( "almConfigurations" ).include( "tfsAlmConfigurations" );
		    
		    List< Session > sessions = this.mongoTemplate.find( sessionQuery, Session.class );
			for ( Session session : sessions ) {
				String type = "unknown";
				// Jira takes priority when both configurations exist. An empty Jira list falls
				// through to the TFS check.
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
			// Boards without a usable session id, or whose session was not found, report
			// "unknown".
			if ( sessionId != null && sessionIdToType.containsKey( sessionId ) ) {
				type = sessionIdToType.get( sessionId );
			}
			filterOption.put( "type", type );
			
			solutionBoardList.add( filterOption );
		}
		return solutionBoardList;
	}

	private List< Map< String, Object > > getSessionsList() {

		SecureUser secureUser = ( SecureUser ) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		User user = ( User ) secureUser.getUserContextDTO().getContextMap().get( "user" );

		Set< ObjectId > workspaceObjectIds = new HashSet<>();
		Set< WorkSpace > workSpaces = new HashSet<>();
		if ( PropertyValidator.isValid( user ) && ( user.getIsAdmin() || user.getIsSuperAdmin() ) ) {
			workSpaces = Sets.newHashSet( this.workSpaceRepository.findWorkSpacesByIsModuleIsFalseOrIsModuleIsNull() );
			
			for ( WorkSpace workSpace : workSpaces ) {
				Boolean showWorkspace = false;
				// Same visibility rule as for non-admins. Admins start from every non-module
				// workspace, with no access-role check.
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

			// Group ids that are not valid ObjectIds are dropped. Otherwise ObjectId::new would
			// throw.
			List< ObjectId > groupIds = user.getGroups().stream().filter( s -> ObjectId.isValid( s ) ).map( ObjectId::new ).collect( Collectors.toList() );

			Criteria criteria = new Criteria();
			// An access role counts if it names the user directly or any of the user's groups.
			criteria.orOperator( Criteria.where( "user.$id" ).is( new ObjectId( user.getId() ) ), Criteria.where( "group.$id" ).in( groupIds ) );
			query.addCriteria( criteria );

			DBCursor dbCursorPrefix = this.customRepositoryImpl.getMongoTemplate().getCollection( "workSpaceAccessRole" ).find( query.getQueryObject() );

			List< String > workSpaceIds = new ArrayList<>();
			try {
				while ( dbCursorPrefix.hasNext() ) {
					DBObject workSpaceAccessRole = dbCursorPrefix.next();

					// Only the referenced workspace id is read from each role. It is turned into a
					// String for findWorkSpaceByIdIn.
					DBRef workSpaceRef = ( DBRef ) workSpaceAccessRole.get( "workSpace" );
					if ( PropertyValidator.isValid( workSpaceRef ) && PropertyValidator.isValid( ( Object ) workSpaceRef.getId() ) ) {
						workSpaceIds.add( String.valueOf( ( Object ) workSpaceRef.getId() ) );
					}
				}
			} finally {
				// Closing in finally releases the server cursor even if reading a role fails.
				dbCursorPrefix.close();
			}

			if ( !workSpaceIds.isEmpty() ) {
				workSpaces = Sets.newHashSet( this.workSpaceRepository.findWorkSpaceByIdIn( workSpaceIds ) );
				if( PropertyValidator.isValid( workSpaces ) ) {
					for ( WorkSpace workSpace : workSpaces ) {
						Boolean showWorkspace = false;
						// Workspaces with no type or no module list are always shown. Typed ones
						// need the ART_BOARDS module.
						if ( PropertyValidator.isValid( workSpace.getType() ) && PropertyValidator.isValid( workSpace.getModules() ) ) {
							for ( HashMap map : workSpace.getModules() ) {
								String id = ( String ) map.get( "id" );
								// The constant comes first, so a module without an id is skipped
								// rather than failing.
								if ( EnumRTModules.ART_BOARDS.getCode().equalsIgnoreCase( id ) ) {
									showWorkspace = true;
									break;
								}
							}
						} else {
							showWorkspace = true;
						}
						if ( showWorkspace ) {
							// The id goes back to an ObjectId so it matches the workSpace.$id
							// stored in sessions.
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
		// If no workspace qualified, this $in list is empty and no session matches, so the result
		// is an empty list.
		sessionQuery.addCriteria( Criteria.where( "workSpace.$id" ).in( workspaceObjectIds ) );
		sessionQuery.fields().include( "_id" ).include( "title" ).include( "activeSessionBoard" );
		sessionQuery.with( new Sort( Sort.Direction.ASC, "title" ) );

		List< Map< String, Object > > sessionList = new ArrayList<>();
		DBCursor dbCursor = this.customRepositoryImpl.getMongoTemplate().getCollection( "session" ).find( sessionQuery.getQueryObject() );
		while ( dbCursor.hasNext() ) {
			final DBObject dbo = dbCursor.next();
			Map< String, Object > filterOption = new HashMap<>();
			// A missing _id, title or activeSessionBoard comes out as the string "null", because
			// of String.valueOf.
			filterOption.put( "id", String.valueOf( ( Object ) dbo.get( "_id" ) ) );
			filterOption.put( "title", String.valueOf( ( Object ) dbo.get( "title" ) ) );
			filterOption.put( "sessionBoardId", String.valueOf( ( Object ) dbo.get( "activeSessionBoard" ) ) );
			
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
	 * Loads the items referenced by the given dependencies and returns them keyed by ALM id and
	 * board id, with team containers attached. One item query and one team-container fetch run,
	 * whatever the dependency count.
	 */
	private Map< String, Item > batchFetchItemNames( List< ItemJiraDependency > dependencies, Map< String, Object > targetFilters ) {
		// Step 1: Extract all unique TFS and Jira item ids from dependencies
		Set< String > itemIds = new HashSet<>();
		String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();

		
		for ( ItemJiraDependency dependency : dependencies ) {
			if ( PropertyValidator.isValid( dependency ) ) {
				// A null isTFS flag is treated as a Jira dependency.
				if (dependency.getIsTFS() != null && dependency.getIsTFS()) {
					if (dependency.getSourceTFSItem() != null && dependency.getSourceTFSItem().getTfsId() != null) {
						itemIds.add(dependency.getSourceTFSItem().getTfsId());
					}
					if (dependency.getTargetTFSItem() != null && dependency.getTargetTFSItem().getTfsId() != null) {
						itemIds.add(dependency.getTargetTFSItem().getTfsId());
					}
				} else {
					// For Jira links, only the target issue contributes ids: its own id and its
					// parent id. The source Jira issue is not collected.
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
		
		final Set< String > filteredItemIds;
		
		// Apply target filters if they exist
		if ( targetFilters != null && !targetFilters.isEmpty() && !itemIds.isEmpty() ) {
			Set< String > filtered = filterItemsUsingFilter( itemIds, targetFilters, tenant );
			filteredItemIds = filtered;
		} else {
			filteredItemIds = itemIds;
		}
		
		// Step 2: Build key-Item map
		Map< String, Item > itemMap = new HashMap<>();
		
		if ( !filteredItemIds.isEmpty() ) {
		    Query query = new Query();
		    query.addCriteria( Criteria.where( "tenant" ).is( tenant ) );
		    // Jira and TFS ids share one set, so each id is matched against both the tfsId and
		    // jiraId fields.
		    query.addCriteria( new Criteria().orOperator( Criteria.where( "tfsId" ).in( filteredItemIds ), Criteria.where( "jiraId" ).in( filteredItemIds ) ) );
		    query.fields().include( "title" ).include( "_id" ).include( "tfsId" ).include( "jiraId" ).include( "jiraKey" ).include( "jiraURL" )
		    .include( "tfsURL" ).include( "teamContainers" ).include( "jiraFieldByKey" ).include( "tfsItemType" ).include( "sessionBoards" );
		    
		    Set<String> allTeamContainerIds = new HashSet<>();
		    Map<String, List<String>> itemToTeamContainerIds = new HashMap<>();
		    
		    DBCursor dbCursorPrefix = this.customRepositoryImpl.getMongoTemplate().getCollection( "item" ).find( query.getQueryObject() );
			while ( dbCursorPrefix.hasNext() ) {
				final DBObject dbo = dbCursorPrefix.next();
				String almId = "";
				String sessionBoardId = "";
				String suffix = "";
				String itemId = String.valueOf( ( Object ) dbo.get( "_id" ) );
				Item item = new Item();
				item.setId( itemId );
				item.setTitle( String.valueOf( ( Object ) dbo.get( "title" ) ) );
				// A non-empty tfsId marks a TFS item. Every other row is read as Jira, and its
				// jiraId becomes the key prefix.
				if ( PropertyValidator.isValid( ( Object ) dbo.get( "tfsId" ) ) ) {
					item.setTfsId( ( String ) dbo.get( "tfsId" ) );
					almId = item.getTfsId();
					if ( PropertyValidator.isValid( ( Object ) dbo.get( "tfsURL" ) ) ) {
						item.setTfsURL( ( String ) dbo.get( "tfsURL" ) );
					}
					// String.valueOf turns a missing tfsItemType into the text "null", not a null
					// reference.
					item.setTfsItemType( String.valueOf( ( Object ) dbo.get( "tfsItemType" ) ) );
				}
				else {
					item.setJiraId( ( String ) dbo.get( "jiraId" ) );
					item.setJiraKey( ( String ) dbo.get( "jiraKey" ) );
					almId = item.getJiraId();
					if ( PropertyValidator.isValid( ( Object ) dbo.get( "jiraURL" ) ) ) {
						item.setJiraURL( ( String ) dbo.get( "jiraURL" ) );
					}
					item.setJiraFieldByKey( ( Map ) dbo.get( "jiraFieldByKey" ) );
				}
				
				List< DBRef > sessionBoards = ( List< DBRef > ) dbo.get( "sessionBoards" );
				if ( PropertyValidator.isValid( sessionBoards ) ) {
					// Only the first session board reference is kept, both on the item and in the
					// key.
					sessionBoardId = String.valueOf( ( Object ) sessionBoards.get( 0 ).getId() );
					SessionBoard sb = new SessionBoard();
					sb.setId( sessionBoardId );
					List<SessionBoard> boards = new ArrayList<>();
					boards.add( sb );
					item.setSessionBoards(boards);
					suffix = sessionBoardId;
				}
				DBRef solutionBoard = ( DBRef ) dbo.get( "solutionBoard" );
				if ( PropertyValidator.isValid( solutionBoard ) ) {
					String solutionBoardId = String.valueOf( ( Object ) solutionBoard.getId() );
					SolutionBoard sb = new SolutionBoard();
					sb.setId( solutionBoardId );
					item.setSolutionBoard( sb );
					// A solution board replaces the session-board suffix, so an item on both is
					// keyed by its solution board.
					suffix = solutionBoardId;
				}
				
				// Collect team container IDs
				List< DBRef > teamContainerRefs = ( List< DBRef > ) dbo.get( "teamContainers" );
				if ( PropertyValidator.isValid( teamContainerRefs ) ) {
					List< String > tcIds = new ArrayList<>();
					for ( DBRef tcRef : teamContainerRefs ) {
						String tcId = String.valueOf( ( Object ) tcRef.getId() );
						allTeamContainerIds.add( tcId );
						tcIds.add( tcId );
					}
					itemToTeamContainerIds.put( itemId, tcIds );
				}
				
				// Map key is the ALM id, an underscore and the board id, for example tfsId "123"
				// on session board "abc" gives "123_abc". An item with no board gives "123_". Two
				// items with the same key overwrite each other, and the later cursor row wins.
				String key = almId + "_" + suffix;
				itemMap.put( key, item );
			}
			
			// Step 3: Batch fetch Team Containers
			Map< String, TeamContainer > teamContainersMap = batchFetchTeamContainers( allTeamContainerIds, tenant );
			
			// Link Team Containers to Items
			for ( Map.Entry< String, Item > entry : itemMap.entrySet() ) {
				Item item = entry.getValue();
				// Team containers are linked by item _id, not by map key. Ids missing from the
				// fetched map are dropped. Items with no references keep their team containers
				// unset.
				List< String > tcIds = itemToTeamContainerIds.get( item.getId() );
				if ( PropertyValidator.isValid( tcIds ) ) {
					List< TeamContainer > itemTeamContainers = new ArrayList<>();
					for ( String tcId : tcIds ) {
						TeamContainer tc = teamContainersMap.get( tcId );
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

	
}
