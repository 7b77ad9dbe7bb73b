package com.bradevan.safe.service;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.mongodb.AggregationOptions;
import com.mongodb.BasicDBObject;
import com.mongodb.Cursor;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.bradevan.safe.alm.jira.bo.TFSWebhookMappedData;
import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.State;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.TFSProjectRepository;
import com.bradevan.safe.utils.DBUtils;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.WebhookActivityUtil;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.types.ObjectId;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Transactional
@Component("WebHookSyncService")
public class WebHookSyncServiceImpl implements WebHookSyncService {

	@Autowired private ItemRepository itemRepository;
	@Autowired private TFSProjectRepository tfsProjectRepository;
	@Autowired private MongoTemplate mongoTemplate;
	
	private static final Logger LOGGER = LoggerFactory.getLogger( WebHookSyncServiceImpl.class );

	/***
	 * Fun : find if the item has been updated late. Below  logic can only run if are revision is present 
	 * for json web hook
	 * 
	 * @param tfsWebhookMappedData
	 *            {@link TFSWebhookMappedData}
	 * @param sessionIds
	 *            {@link SessionBoard}
	 * @param tenant
	 *            {@link String}
	 * @return
	 */
	private boolean isTfsItemChanged(TFSWebhookMappedData tfsWebhookMappedData, List<SessionBoard> sessionIds, String tenant) {
		// Returns false as soon as the payload disagrees with the stored items, and true
		// otherwise: for deleted and other event types, when nothing differs, and whenever parsing
		// or a lookup throws.
		try {
			JSONObject tfsPayLoad = tfsWebhookMappedData.payload();
			String eventType = tfsPayLoad.getString( "eventType" );
			JSONObject tfsItemObject;
			String tfsId = null;
			// Missing session boards are only noted; processing continues.
			if(!PropertyValidator.isValid(sessionIds)){
				WebhookActivityUtil.getInstance().addOneTfsCausedBy("No session boards found.");
			}
			if ("workitem.updated".equals( eventType )) {
				tfsItemObject = tfsPayLoad.getJSONObject( "resource" );
				// workItemId is preferred over id. If neither is present, tfsId stays null and the
				// lookup runs with null.
				if(!tfsItemObject.isNull("workItemId")){
					tfsId = tfsItemObject.getString("workItemId");
				}else if(!tfsItemObject.isNull("id")){
					tfsId = tfsItemObject.getString("id");
				}

				WebhookActivityUtil.getInstance().setTfsId(tfsId);

				List<Item> itemsFromDb = itemRepository.findByTfsIdAndSessionBoardsInAndTenantAndArchive(tfsId, sessionIds, tenant,
						false);

				JSONObject relationsObject;
				// added and removed parent
				if (!tfsItemObject.isNull( "relations" )) {
					relationsObject = tfsItemObject.getJSONObject( "relations" );
					for (Item item : itemsFromDb) {
						// added parent
						if (!relationsObject.isNull( "added" )) {
							// Only items without a parent go through this check. An added link
							// whose rel is one of the item's link types and that points to a
							// stored item with no parent makes the result false.
							if (PropertyValidator.isValid( item.getParent() )
							        && PropertyValidator.isValid( item.getParent().getId() )) {
							} else {
								JSONArray relationsAdded = relationsObject.getJSONArray( "added" );
								Set<String> newAddedTfsIds = getTfsIdsFromUrlAndItemLinkTypes( relationsAdded, item );
								List<Item> childItems = itemRepository
								        .findByTfsIdInAndSessionBoardsInAndTenantAndArchive( newAddedTfsIds, sessionIds, tenant, false );
								for (Item childItem : childItems) {
									if (!PropertyValidator.isValid( childItem.getParent() )) {
										return false;
									}
								}
							}
						}
						
						// removed parent
						if(!relationsObject.isNull("removed")){
							// For an item without a parent, a removed link pointing to a stored
							// item that still has a parent makes the result false.
							if(!PropertyValidator.isValid( item.getParent() ) || !PropertyValidator.isValid( item.getParent().getId() )){
								JSONArray relationsAdded = relationsObject.getJSONArray( "removed" );
								Set<String> deletedTfsIds = getTfsIdsFromUrlAndItemLinkTypes( relationsAdded, item );
								List<Item> childItems = itemRepository
						        .findByTfsIdInAndSessionBoardsInAndTenantAndArchive( deletedTfsIds, sessionIds, tenant, false );
								
								if (PropertyValidator.isValid(childItems)) {
									for (Item childItem : childItems) {
										if (PropertyValidator.isValid(childItem.getParent())) {
											return false;
										}
									} 
								}
							}
							
						}

						
						// added dependencies
						if (!relationsObject.isNull( "added" )
						        && PropertyValidator.isValid( item.getSessionBoards().get( 0 ).getSession().getJiraLinkTypes() )) {
							// Runs only when the session of the item's first board has link types.
							// get(0) requires the item to have at least one board.
							JSONArray relationsAdded = relationsObject.getJSONArray( "added" );
							for (int i = 0; i < relationsAdded.length(); i++) {
								boolean error = checkErrorExistForItemDependency( relationsAdded.getJSONObject( i ), item, tenant, true );
								if (error) {
									return false;
								}
							}
						}
						
						
						// removed dependencies
						if (!relationsObject.isNull( "removed" )
						        && PropertyValidator.isValid( item.getSessionBoards().get( 0 ).getSession().getJiraLinkTypes() )) {
							JSONArray relationsAdded = relationsObject.getJSONArray( "removed" );
							for (int i = 0; i < relationsAdded.length(); i++) {
								boolean error = checkErrorExistForItemDependency( relationsAdded.getJSONObject( i ), item, tenant, false );
								if (error) {
									return false;
								}
							}
						}		
					}
				}
				

				JSONObject tfsItemRevision;
				JSONObject tfsFields;
				// check fields and revision is present or not 
				if (!tfsItemObject.isNull("fields")) {
					for (Item item : itemsFromDb) {
					
						String iterationPath, areaPath;
						Map<String, TFSProject> tfsProjectsMap = new HashMap<>();
						Map<String, TFSProject> tfsProjectsMapByName = new HashMap<>();
						
						// Projects are reloaded for every item from the session of its first
						// board, indexed both by id and by name for the fallback lookup.
						List<TFSProject> tfsProjects = tfsProjectRepository
								.findProjectBySessionId(item.getSessionBoards().get(0).getSession().getId());

						if (PropertyValidator.isValid(tfsProjects)) {
							for (TFSProject tfsProject : tfsProjects) {
								tfsProjectsMap.put(tfsProject.getTfsId(), tfsProject);
								tfsProjectsMapByName.put(tfsProject.getName(), tfsProject);
							}
						}
						// revision object must be present
						if (!tfsItemObject.isNull("revision")) {
							tfsItemRevision = tfsItemObject.getJSONObject("revision");
							if (!tfsItemRevision.isNull("fields")) {
								tfsFields = tfsItemRevision.getJSONObject("fields");

								
								// JSONObject.get throws when the key is absent, so a revision
								// lacking either path ends in the outer catch and the method
								// returns true.
								iterationPath = (String) tfsFields.get("System.IterationPath");

								areaPath = (String) tfsFields.get("System.AreaPath");

								TFSProject tfsProject;

								// Get TFS Project
								tfsProject = getTfsProjectFromWebhook(tfsFields, tfsItemRevision, tfsProjectsMap, tfsProjectsMapByName);

								// Items whose project cannot be resolved are skipped rather than
								// reported as differing.
								if (!PropertyValidator.isValid(tfsProject)) {
									continue;
								}
								
								Map<String, String> itemFieldNames = new HashMap<>();
								Map<String, String> tfsProjectFields = new HashMap<>();
								
								// Only features and user stories fill the maps. User-story fields
								// are recorded under the "sub" names. Other types leave both maps
								// empty.
								if(Item.FEATURE.equals(item.getType())) {
									tfsProjectFields.put("storyPoints", tfsProject.getItemEstimationField());
									tfsProjectFields.put("dueDate", tfsProject.getItemDueDateField());
									tfsProjectFields.put("startDate", tfsProject.getItemStartDateField());
									tfsProjectFields.put("endDate", tfsProject.getItemEndDateField());
									
									itemFieldNames.put("storyPoints", "storyPoints");
									itemFieldNames.put("dueDate", "dueDate");
									itemFieldNames.put("startDate", "startDate");
									itemFieldNames.put("endDate", "endDate");
									
								}else if(Item.USER_STORY.equals(item.getType())) {
									tfsProjectFields.put("storyPoints", tfsProject.getSubItemEstimationField());
									tfsProjectFields.put("dueDate", tfsProject.getSubItemDueDateField());
									tfsProjectFields.put("startDate", tfsProject.getSubItemStartDateField());
									tfsProjectFields.put("endDate", tfsProject.getSubItemEndDateField());
									
									itemFieldNames.put("storyPoints", "subStoryPoints");
									itemFieldNames.put("dueDate", "subDueDate");
									itemFieldNames.put("startDate", "subStartDate");
									itemFieldNames.put("endDate", "subEndDate");

								}

								// Compare fields
								compareItemWithTfsWebhookRevision(item, tfsFields, tfsProjectFields,itemFieldNames);
								
								// compare iteration path
								if (!PropertyValidator.isValid(item.getParent())) {
									continue;
								}

								// Either path being present triggers both checks. An item with no
								// stored path, or a different one, makes the result false.
								if(!tfsFields.isNull("System.IterationPath") || !tfsFields.isNull("System.AreaPath")) {

									if(!PropertyValidator.isValid(item.getTfsAreaPath()) || !item.getTfsAreaPath().equals(areaPath)) {
										return false;
									}
									
									if(!PropertyValidator.isValid(item.getTfsIterationPath()) || !item.getTfsIterationPath().equals(iterationPath)) {
										return false;
									}
								}
							}else {
								WebhookActivityUtil.getInstance().addOneTfsCausedBy("No fields retrieved from webhook revision.");
							}
						}else {
							WebhookActivityUtil.getInstance().addOneTfsCausedBy("No revision found in webhook.");
						}

					}

					// Failed fields are collected by compareItemWithTfsWebhookRevision for every
					// item and read back from the shared WebhookActivityUtil instance. Any entry
					// makes the result false.
					List<String> failedFields = WebhookActivityUtil.getInstance().getTfsFailedFields(); 
					if(PropertyValidator.isValid(failedFields)) {
						return false;
					}
				}

			} else if ("workitem.deleted".equals( eventType )) {
				return true;
			} else {
				return true;
			}
		} catch (Exception ex) {
			LOGGER.error( "Error occurred in isTfsItemChanged: ", ex );
			return true;
		}
		return true;
	}
	
	private void compareItemWithTfsWebhookRevision(Item item, JSONObject tfsFields, Map<String, String> tfsProjectFields, Map<String, String> itemFieldNames) {
		// Records in WebhookActivityUtil the item field name of each configured field that
		// conflicts with the revision. A configured field that is missing or null in the payload
		// is recorded too. Unconfigured fields are skipped.
		if(PropertyValidator.isValid(tfsProjectFields) && PropertyValidator.isValid(itemFieldNames)) {
			
			if (PropertyValidator.isValid(tfsProjectFields.get("storyPoints")) && !tfsFields.isNull(tfsProjectFields.get("storyPoints"))) {
				// Going through String.valueOf accepts both numbers and numeric strings. A
				// non-numeric value throws NumberFormatException, which ends in the catch of
				// isTfsItemChanged.
				double storyPoint = Double.parseDouble(String.valueOf(tfsFields.get(tfsProjectFields.get("storyPoints"))));
				if (PropertyValidator.isValid(storyPoint)) {
					storyPoint = StringUtils.round(storyPoint, 2);
					if (PropertyValidator.isValid(item.getStoryPoints()) && item.getStoryPoints() != storyPoint) {
						WebhookActivityUtil.getInstance().addTfsFailedField(itemFieldNames.get("storyPoints"));
					}
				}
			}else if(PropertyValidator.isValid(tfsProjectFields.get("storyPoints"))){
				WebhookActivityUtil.getInstance().addTfsFailedField(itemFieldNames.get("storyPoints"));
			}
			
			if(PropertyValidator.isValid(tfsProjectFields.get("dueDate")) && !tfsFields.isNull(tfsProjectFields.get("dueDate"))) {
				String dueDateStr = (String) tfsFields.get(tfsProjectFields.get("dueDate"));
				if (PropertyValidator.isValid(dueDateStr) && PropertyValidator.isValid(item.getDueDate())) {
					 if (dueDateStr.equals(item.getDueDate().toString())) {
						WebhookActivityUtil.getInstance().addTfsFailedField(itemFieldNames.get("dueDate"));
					}
				}
			}else if(PropertyValidator.isValid(tfsProjectFields.get("dueDate"))){
				WebhookActivityUtil.getInstance().addTfsFailedField(itemFieldNames.get("dueDate"));
			}
			
			if (PropertyValidator.isValid(tfsProjectFields.get("startDate"))
			        && !tfsFields.isNull(tfsProjectFields.get("startDate"))) {
				String startDateStr = (String) tfsFields.get(tfsProjectFields.get("startDate"));
				if (PropertyValidator.isValid(startDateStr) && PropertyValidator.isValid(item.getStartDate())) {
					if (startDateStr.equals(item.getStartDate().toString())) {
						WebhookActivityUtil.getInstance().addTfsFailedField(itemFieldNames.get("startDate"));
					}
				}
			}else if(PropertyValidator.isValid(tfsProjectFields.get("startDate"))){
				WebhookActivityUtil.getInstance().addTfsFailedField(itemFieldNames.get("startDate"));
			}
			
			if (PropertyValidator.isValid(tfsProjectFields.get("endDate"))
			        && !tfsFields.isNull(tfsProjectFields.get("endDate"))) {
				String endDateStr = (String) tfsFields.get(tfsProjectFields.get("endDate"));
				if (PropertyValidator.isValid(endDateStr) && PropertyValidator.isValid(item.getEndDate())) {
					if (endDateStr.equals(item.getEndDate().toString())) {		
						WebhookActivityUtil.getInstance().addTfsFailedField(itemFieldNames.get("endDate"));
					}
				}
			}else if(PropertyValidator.isValid(tfsProjectFields.get("endDate"))){
				WebhookActivityUtil.getInstance().addTfsFailedField(itemFieldNames.get("endDate"));
			}
		}
	}

	private TFSProject getTfsProjectFromWebhook(JSONObject tfsFields, JSONObject tfsItemRevision,
	        Map<String, TFSProject> tfsProjectsMap, Map<String, TFSProject> tfsProjectsMapByName) {

		String url = tfsItemRevision.getString( "url" );

		String[] urlComponents = url.split( "/" );

		String teamProject = (String) tfsFields.get( "System.TeamProject" );

		TFSProject tfsProject = null;
		String projectId;
		if (urlComponents.length >= 9) {
			projectId = urlComponents[4];
		} else {
			projectId = urlComponents[3];

		}
		try {
			// The project id from the URL wins. The TeamProject name is only a fallback, and the
			// result is null when neither matches.
			if (tfsProjectsMap.containsKey( projectId )) {
				tfsProject = tfsProjectsMap.get( projectId );
			} else {
				tfsProject = tfsProjectsMapByName.get( teamProject );
			}
		} catch (Exception ex) {
			LOGGER.debug( "Item Project [" + teamProject + "] doesn't not exist in kendis" );
		}
		return tfsProject;
	}

	private Set<String> getTfsIdsFromUrlAndItemLinkTypes(JSONArray relations, Item item) {
		Set<String> newAddedTfsIds = new HashSet<>();
		for (int i = 0; i < relations.length(); i++) {
			try {
				JSONObject newAddedObject = relations.getJSONObject( i );
				String rel = newAddedObject.getString( "rel" );
				String newAddedTFSId = getTfsIdFromUrl( newAddedObject );
				// Relations whose rel is not one of the item's link types are ignored. Entries
				// that fail to parse are logged and skipped.
				if (item.getTfsLinkTypes().contains( rel )) {
					newAddedTfsIds.add( newAddedTFSId );
				}
			} catch (Exception e) {
				LOGGER.error( " ::  Exception while getting new tfs id: isTfsItemChanged ::  " + e );
			}
		}
		return newAddedTfsIds;
	}

	private String getTfsIdFromUrl(JSONObject jsonObject) {
		String newAddedTFSId = null;
		try {
			String url = jsonObject.getString( "url" );
			// Takes the text after the last slash, so ".../workItems/42" gives "42". A URL with no
			// slash is returned whole, and a missing url gives null.
			newAddedTFSId = url.substring( url.lastIndexOf( "/" ) + 1 );
		} catch (Exception e) {
			LOGGER.error( " ::  Exception while getting new tfs id: getTfsIdFromUrl ::  " + e );
		}

		return newAddedTFSId;
	}

	/***
	 * Fun : check if dependecy has been added or remove . Need to prioritize to
	 * kendis dependecy. If the item has no dependencies, returns dependencyAdded
	 * 
	 * @param jsonObject
	 *            {@link JSONObject}
	 * @param item
	 *            {@link Item}
	 * 
	 * @return boolean
	 */

	private boolean checkErrorExistForItemDependency(JSONObject jsonObject, Item item, String tenant,
	        boolean dependencyAdded) {

		// True means the webhook relation conflicts with the dependencies stored on the item.
		String rel = jsonObject.getString( "rel" );
		String newAddedTFSId = getTfsIdFromUrl( jsonObject );
		boolean dependecyFound = false;

		// No dependencies on the item
		if (!PropertyValidator.isValid( item.getJiraDependencies() )) {
			// An added link on an item without dependencies counts as a conflict; a removed one
			// does not.
			return dependencyAdded;
		}

		ItemJiraDependency tfsDependency = new ItemJiraDependency();
		tfsDependency.setSourceItemId( item.getId() );
		tfsDependency.setTfsLinkType( rel );
		Item targetItem = itemRepository.findTFSIdBySessionBoardsIdInAndTfsIdAndTenantAndArchive(
		        item.getSessionBoards().get( 0 ).getId(), newAddedTFSId, tenant, false );
		if (PropertyValidator.isValid( targetItem )) {
			tfsDependency.setTargetItemId( targetItem.getId() );
		}

		for (int i = 0; i < item.getJiraDependencies().size(); i++) {
			ItemJiraDependency existingDependency = item.getJiraDependencies().get( i );
			if (!PropertyValidator.isValid( existingDependency )) {
				continue;
			}
			if (PropertyValidator.isValid( tfsDependency.getSourceItemId() )
			        && PropertyValidator.isValid( tfsDependency.getTargetItemId() )
			        && PropertyValidator.isValid( tfsDependency.getTfsLinkType() )
			        && tfsDependency.getSourceItemId().equals( existingDependency.getSourceItemId() )
			        && tfsDependency.getTargetItemId().equals( existingDependency.getTargetItemId() )
			        && tfsDependency.getTfsLinkType().equals( existingDependency.getTfsLinkType() )) {
				dependecyFound = true;
				// Error should be true, since dependecy removal has been
				// captured.
				if (!dependencyAdded) {
					return true;
				}
			} else if (dependencyAdded && (i == item.getJiraDependencies().size() - 1) && !(dependecyFound)) {
				return true;
			}
		}
		return false;
	}
	
	private List<SessionBoard> nativeFindBySessionInAndParentBoardIsNullOrderByCreatedOnDesc(List<ObjectId> sessionIds, String tenant){
		List<SessionBoard> sessionBoards = new LinkedList<SessionBoard>();
		// Null or empty ids return an empty list without querying.
		if(!PropertyValidator.isValid(sessionIds)){
			return sessionBoards;
		}
		List<DBObject> pipeline;
		AggregationOptions aggregationOptions;
		DBCollection collection = this.mongoTemplate.getCollection( KendisUtils.dbName( SessionBoard.class ) );
		DBObject match = new BasicDBObject("$match",new BasicDBObject(new BasicDBObject().append("session.$id", new BasicDBObject("$in",sessionIds))
				.append("parentBoard", null)
				.append("archive", false)
				.append("tenant", tenant)));
		
		DBObject sort = new BasicDBObject("$sort", new BasicDBObject("createdOn", -1));
		
		DBObject lookup = DBUtils.createLookup("state", "state.$id", "_id" , "state");
		// Unwinding with preserve keeps boards that have no state.
		DBObject unwind = DBUtils.createUnWindWithPath("$state", true);
		DBObject project = new BasicDBObject( "$project", new BasicDBObject()
												.append("id", 1)
												.append("state.title", 1));
		
		// The stages filter, join the state, flatten it, sort newest first and keep only the id
		// and state title. The returned boards carry nothing else.
		pipeline = Arrays.asList( match, lookup, unwind, sort , project);
		aggregationOptions = AggregationOptions.builder().allowDiskUse( true ).build();

		try ( Cursor dbCursor = collection.aggregate( pipeline, aggregationOptions )) {

			while (dbCursor.hasNext()) {
				DBObject dbObject = dbCursor.next();
				SessionBoard sessionBoard = new SessionBoard();
				sessionBoard.setId( DBUtils.getIdFromDBObject( (BasicDBObject) dbObject ) );
				
				if(PropertyValidator.isValid( dbObject.get( "state" ))){
					BasicDBObject stateObj = (BasicDBObject) dbObject.get( "state" );
					State state = new State();
					state.setTitle( stateObj.getString( "title" ) );
					sessionBoard.setState( state );
				}
				sessionBoards.add(sessionBoard);
			}

		} catch (Exception ex) {
			// Errors are logged, and the boards read so far are returned.
			LOGGER.error( StringUtils.getTraceString( ex ) );
		}
		
		return sessionBoards;
	}
	
	/**
	 * The signature matches Gson's JsonSerializer<Date>.serialize, so it can be passed as a method
	 * reference. Dates become epoch milliseconds.
	 */
	private static JsonElement serializeDateAsMillisForTfsUpdate(Date date, Type typeOfSrc,
			JsonSerializationContext context) {
		return new JsonPrimitive(date.getTime());
	}

	private static JsonElement serializeDateAsMillisForItemLinks(Date date, Type typeOfSrc,
			JsonSerializationContext context) {
		return new JsonPrimitive(date.getTime());
	}

}
