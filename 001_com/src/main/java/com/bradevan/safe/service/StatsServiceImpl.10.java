package com.bradevan.safe.service;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.StatsExclusion;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("StatsService")
@Transactional
public class StatsServiceImpl implements StatsService {

    private static final Logger LOGGER = LoggerFactory.getLogger( StatsServiceImpl.class );

    //******************************************************************************************************************
    //--- Attributes

    @Autowired
    private PlanService planService;

    //******************************************************************************************************************
    //--- Helper Methods

    /**
     * To fill sprint with values 0 if no features present in them
     *
     * @param sprintDetailsMapByIds
     * @param activeSessionContainers
     */
    private void calculationForNoItemSprintInSelectedTeam( HashMap<String, Object> sprintDetailsMapByIds, List<Container> activeSessionContainers ) {
        activeSessionContainers.forEach( container -> {
            // Only containers with no entry under their String id get one; entries already filled
            // from items are left as they are.
            if ( sprintDetailsMapByIds.get( String.valueOf( container.getId() ) ) == null ) {
                HashMap<String, Object> sprintDetail = new HashMap<>();
                //SPRINT DETAILS
                sprintDetail.put( "containerName", container.getTitle() );
                sprintDetail.put( "containerId", String.valueOf( container.getId() ) );
                sprintDetail.put( "containerLabel", container.getLabel() );
                sprintDetail.put( "containerOriginItemId", container.getOriginItemId() );
                sprintDetail.put( "totalFeatureCount", 0 );
                sprintDetail.put( "toDoFeatureCount", 0 );
                sprintDetail.put( "inProgressFeatureCount", 0 );
                sprintDetail.put( "doneFeatureCount", 0 );
                sprintDetail.put( "miscFeatureCount", 0 );
                sprintDetail.put( "totalStoryCount", 0 );
                sprintDetail.put( "toDoStoryCount", 0 );
                sprintDetail.put( "inProgressStoryCount", 0 );
                sprintDetail.put( "doneStoryCount", 0 );
                sprintDetail.put( "miscStoryCount", 0 );
                sprintDetail.put( "storyPointCount", 0 );
                sprintDetail.put( "doneStoryPointCount", 0 );
                sprintDetail.put( "toDoStoryPointCount", 0 );
                sprintDetail.put( "inProgressStoryPointCount", 0 );
                sprintDetail.put( "miscStoryPointCount", 0 );
                //fill map with zero-count sprint details
                sprintDetailsMapByIds.put( String.valueOf( container.getId() ), sprintDetail );
            }
        } );

    }

    /**
     * Collects the ids of linked items and of Jira dependencies of an item
     *
     * @param rawItem
     * @param curentStateItemsLinks
     * @param curentStatejiraDependencies
     */
    private void storeItemsKendisAndJiraDependencies( DBObject rawItem, ArrayList<String> curentStateItemsLinks,
                                                      ArrayList<String> curentStatejiraDependencies ) {
        if ( rawItem.get( "itemLinks" ) != null ) {
            List<DBObject> itemLinks = ( List<DBObject> ) rawItem.get( "itemLinks" );
            if ( itemLinks.size() > 0 ) {
                // Re-reads the same list as DBRefs; an element that is not a DBRef throws
                // ClassCastException here, and this method does not catch it.
                List<DBRef> itemLinksRef = ( List<DBRef> ) rawItem.get( "itemLinks" );
                for ( int k = 0; k < itemLinksRef.size(); k++ ) {
                    DBRef linksRef = itemLinksRef.get( k );
                    // Ids are appended as found; duplicates are kept, and entries from earlier
                    // calls stay in the caller's lists.
                    curentStateItemsLinks.add( String.valueOf( linksRef.getId() ) );
                }
            }
        }

        if ( rawItem.get( "jiraDependencies" ) != null ) {
            List<DBObject> jiraDependencies = ( List<DBObject> ) rawItem.get( "jiraDependencies" );
            if ( jiraDependencies.size() > 0 ) {
                List<DBRef> jiraDependenciesRef = ( List<DBRef> ) rawItem.get( "jiraDependencies" );
                for ( int k = 0; k < jiraDependenciesRef.size(); k++ ) {
                    DBRef linksRef = jiraDependenciesRef.get( k );
                    curentStatejiraDependencies.add( String.valueOf( linksRef.getId() ) );
                }

            }


        }

    }

    /**
     * To Filter item by filter criteria
     *
     * @param rawItem
     * @param status
     * @param requestStr
     * @param includedFeaturesMap
     * @return
     */
    private Boolean checkExcludeItemsStatus( DBObject rawItem, Status status, Map<String, Object> requestStr, HashMap<String, Object> includedFeaturesMap ) {
        // Stays false for any type other than story or feature, so such items are never counted.
        Boolean includeItemFlag = false;
        //filter by status
        HashMap<String, Object> selectedFeaturesStatus = ( HashMap<String, Object> ) requestStr.get( "featuresStatus" );
        HashMap<String, Object> selectedStoryStatus = ( HashMap<String, Object> ) requestStr.get( "storyStatus" );
        //filter by issue type
        HashMap<String, Object> featuresIssueType = ( HashMap<String, Object> ) requestStr.get( "featuresIssueType" );
        HashMap<String, Object> storyIssueType = ( HashMap<String, Object> ) requestStr.get( "storyIssueType" );
        try {
            // Features must be passed through here before the stories under them: a story with a
            // parent is counted only if that parent was already put in includedFeaturesMap by the
            // feature branch below. A missing "type" throws, is caught, and the item is left out.
            if ( rawItem.get( "type" ).equals( Item.USER_STORY ) ) {
                //FILL LIST WITH EXCLUDED STORY BY ISSUE TYPE
                if ( ( ( PropertyValidator.isValid( rawItem.get( "tfsItemType" ) ) ) || ( PropertyValidator.isValid( rawItem.get( "jiraIssueTypeId" ) ) ) ) &&
                        ( PropertyValidator.isValid( storyIssueType ) ) &&
                        ( ( !PropertyValidator.isValid( rawItem.get( "jiraIssueTypeId" ) ) ) || ( PropertyValidator.isValid( storyIssueType.get( rawItem.get( "jiraIssueTypeId" ) ) ) ) ) &&
                        ( ( !PropertyValidator.isValid( rawItem.get( "tfsItemType" ) ) ) || ( PropertyValidator.isValid( storyIssueType.get( rawItem.get( "tfsItemType" ) ) ) ) ) ) {
                    //skip story from count
                } else {
                    // Once a story status filter exists, a story with no status is also dropped,
                    // not just one whose status title is listed.
                    if ( ( PropertyValidator.isValid( selectedStoryStatus ) ) && ( !PropertyValidator.isValid( status ) || PropertyValidator.isValid( selectedStoryStatus.get( status.getTitle() ) ) ) ) {
                        //skip story from count
                    } else {
                        //NOT FOUND IN EXCLUDED FILTER DATA
                        if ( rawItem.get( "parent" ) == null
                                || includedFeaturesMap.containsKey( ( ( DBRef ) rawItem.get( "parent" ) ).getId().toString() ) ) {
                            includeItemFlag = true;
                        }

                    }

                }

            } else if ( rawItem.get( "type" ).equals( Item.FEATURE ) ) {
                //COLLECT INCLUDED FEATURES
                if ( ( ( PropertyValidator.isValid( rawItem.get( "tfsItemType" ) ) ) || ( PropertyValidator.isValid( rawItem.get( "jiraIssueTypeId" ) ) ) ) &&
                        ( PropertyValidator.isValid( featuresIssueType ) ) && ( ( !PropertyValidator.isValid( rawItem.get( "jiraIssueTypeId" ) ) ) || ( PropertyValidator.isValid( featuresIssueType.get( rawItem.get( "jiraIssueTypeId" ) ) ) ) ) &&
                        ( ( !PropertyValidator.isValid( rawItem.get( "tfsItemType" ) ) ) || ( PropertyValidator.isValid( featuresIssueType.get( rawItem.get( "tfsItemType" ) ) ) ) ) ) {
                    //skip feature from count
                } else {
                    if ( ( PropertyValidator.isValid( selectedFeaturesStatus ) ) && ( !PropertyValidator.isValid( status ) || PropertyValidator.isValid( selectedFeaturesStatus.get( status.getTitle() ) ) ) ) {
                        //skip feature from count
                    } else {
                        includeItemFlag = true;
                        // Keyed by the "_id" string, to match the parent DBRef id that stories are
                        // checked against.
                        includedFeaturesMap.put( rawItem.get( "_id" ).toString(), rawItem );
                    }

                }

            }

        } catch ( Exception e ) {
            LOGGER.error( StringUtils.getTraceString( e ) );
        }

        return includeItemFlag;
    }

    /**
     * To filter cartype from list if exluded cartype present
     *
     * @param issueTypeMapByIdForUserSelection
     * @param cardTypeList
     * @return
     */
    private ArrayList<Object> filterCartTypes( HashMap<String, String> issueTypeMapByIdForUserSelection, ArrayList<Object> cardTypeList ) {
        ArrayList<Object> response = new ArrayList<>();
        try {
            // Works on a copy so the caller's issue type map is not changed.
            HashMap<String, String> copyOfCartTypeMap = new HashMap<>( issueTypeMapByIdForUserSelection );
            if ( PropertyValidator.isValid( cardTypeList ) ) {
                for ( int i = 0; i < cardTypeList.size(); i++ ) {
                    HashMap<String, String> cartType = ( HashMap<String, String> ) cardTypeList.get( i );
                    // A listed id is removed only if its title in the map is valid, so the result
                    // holds the selectable types that are not excluded.
                    if ( PropertyValidator.isValid( copyOfCartTypeMap.get( cartType.get( "id" ) ) ) ) {
                        copyOfCartTypeMap.remove( cartType.get( "id" ) );
                    }

                }

            }

            if ( PropertyValidator.isValid( copyOfCartTypeMap.keySet() ) ) {
                // Order follows HashMap iteration and is not fixed. For example, map {a:A, b:B,
                // c:C} and list [{id:b}] give [{id:a,title:A}, {id:c,title:C}] in either order.
                for ( String key : copyOfCartTypeMap.keySet() ) {
                    HashMap<String, String> temporaryMapToSaveData = new HashMap<>();
                    temporaryMapToSaveData.put( "id", key );
                    temporaryMapToSaveData.put( "title", copyOfCartTypeMap.get( key ) );
                    response.add( temporaryMapToSaveData );
                }
            }

        } catch ( Exception e ) {
            // On failure the entries built so far are returned.
            LOGGER.error( StringUtils.getTraceString( e ) );
        }

        return response;
    }

    /**
     * To fetch exclude cart type,feature and story filter data
     *
     * @param session
     * @param issueTypeMapByIdForUserSelection
     * @return
     */
    private HashMap<String, Object> getExcludedItemsCalculation( Session session, HashMap<String, String> issueTypeMapByIdForUserSelection ) {
        HashMap<String, Object> response = new HashMap<>();
        // Empty defaults let callers read every key without a null check when nothing is stored or
        // the fetch fails.
        response.put( "cardType", new ArrayList<>() );
        response.put( "featuresStatus", new HashMap<>() );
        response.put( "storyStatus", new HashMap<>() );
        response.put( "featuresIssueType", new HashMap<>() );
        response.put( "storyIssueType", new HashMap<>() );
        try {
            HashMap<String, String> statsExclusionMap = new HashMap<>();
            statsExclusionMap.put( "sessionId", session.getId().toString() );
            statsExclusionMap.put( "viewType", EnumKendis.ALANYTICS_EXCLUDEITEMS_VIEWTYPE.getCode() );
            HashMap<String, Object> excludedFilterData = planService.fetchExcludedItems( statsExclusionMap );
            StatsExclusion statsExclusion = ( StatsExclusion ) excludedFilterData.get( "statsExclusion" );

            // All five entries are taken only when a card type exclusion is present. Otherwise
            // every default stays, even if status or issue type exclusions are stored. The other
            // four are copied as stored and replace the empty defaults.
            if ( PropertyValidator.isValid( statsExclusion ) && PropertyValidator.isValid( statsExclusion.getExcludedItems().get( "cardType" ) ) ) {
                response.put( "cardType", statsExclusion.getExcludedItems().get( "cardType" ) );
                response.put( "featuresStatus", statsExclusion.getExcludedItems().get( "featuresStatus" ) );
                response.put( "storyStatus", statsExclusion.getExcludedItems().get( "storyStatus" ) );
                response.put( "featuresIssueType", statsExclusion.getExcludedItems().get( "featuresIssueType" ) );
                response.put( "storyIssueType", statsExclusion.getExcludedItems().get( "storyIssueType" ) );
            }

        } catch ( Exception e ) {
            LOGGER.error( StringUtils.getTraceString( e ) );
        }

        return response;
    }

}
