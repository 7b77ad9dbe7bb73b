/*
 * Resolves the DBRef references held by a document from a change event and returns a partly filled
 * entity. Each public method builds an aggregation pipeline on the entity's own collection. The
 * pipeline starts with a match stage built from the change document. For some references it adds a
 * lookup into the referenced collection and an unwind, and it ends with a projection that keeps
 * only the fields read afterwards. The first result is then copied field by field into a fresh
 * entity, and references that are not looked up become stubs that carry only an id. The methods
 * share only the injected MongoTemplate and hold no other state, so they may be called in any
 * order.
 */
package com.bradevan.safe.change.stream.dao;

import com.mongodb.AggregationOptions;
import com.mongodb.BasicDBObject;
import com.mongodb.Cursor;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.safe.change.stream.utils.DBOjectConversionUtils;
import com.bradevan.safe.change.stream.utils.QueryUtils;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.IssueType;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.ItemType;
import com.bradevan.safe.persistence.entity.Risk;
import com.bradevan.safe.persistence.entity.RiskRegister;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.utils.DBUtils;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Service;

@Service
public class DBRefQueries {

    private final MongoTemplate mongoTemplate;
    /**
     * Only itemDBRefQuery logs. The other queries let failures from the aggregation or from a cast
     * reach the caller.
     */
    private final Logger LOGGER = LoggerFactory.getLogger(DBRefQueries.class);

    @Autowired
    public DBRefQueries( final MongoTemplate mongoTemplate ){

        this.mongoTemplate = mongoTemplate;
    }

    /**
     * Returns an Item with status, team containers, parent, issue type, session boards, item type
     * and item links taken from the first pipeline result. If nothing matches, or any step throws,
     * the caller still gets an Item, empty or partly filled, rather than an exception.
     */
    public Item itemDBRefQuery( final Document fullDocument ){

        Item item = new Item();

        BasicDBObject matchStage = QueryUtils.createMatchStageToFindById( fullDocument );
        // Lookups always write their matches as arrays, so status, parent, session boards and team
        // containers arrive as lists under the same field names they replace.
        DBObject statusLookup = DBUtils.createLookup( "status", "status.$id", "_id", "status" );
        DBObject parentLookup = DBUtils.createLookup( "item", "parent.$id", "_id", "parent" );
        DBObject sessionBoardLookup = DBUtils.createLookup( "sessionBoard", "sessionBoards.$id", "_id", "sessionBoards" );
        DBObject teamContainerLookup = DBUtils.createLookup( "teamContainer", "teamContainers.$id", "_id", "teamContainers" );

        // Unwinding turns the one-element status and parent arrays into single embedded documents,
        // which the BasicDBObject casts below require. The teamContainers unwind lets each
        // container have its nested team and container references resolved.
        DBObject statusUnWind = DBUtils.createUnWindWithPath( "$status", true );
        DBObject teamContainersUnWind = DBUtils.createUnWindWithPath( "$teamContainers", true );
        DBObject parentUnWind = DBUtils.createUnWindWithPath( "$parent", true );

        // These lookups run once per unwound team container and resolve its nested team and
        // container DBRefs in place, so they only work after the teamContainers unwind above.
        DBObject teamLookup = DBUtils.createLookup( "team", "teamContainers.team.$id", "_id", "teamContainers.team" );
        DBObject containerLookup = DBUtils.createLookup( "container", "teamContainers.container.$id", "_id", "teamContainers.container" );
        DBObject teamContainerUnWind = DBUtils.createUnWindWithPath( "$teamContainers", true );
        DBObject teamUnWind = DBUtils.createUnWindWithPath( "$teamContainers.team", true );
        DBObject containerUnWind = DBUtils.createUnWindWithPath( "$teamContainers.container", true );
        // The group and projection stages come from QueryUtils. The reads below expect
        // teamContainers, sessionBoards and itemLinks as lists, and status, parent, issueType and
        // itemType as single documents, once these stages have run.
        DBObject groupStage = QueryUtils.itemRefGroupStage();

        DBObject projectionStage = QueryUtils.itemRefProjectionStage();

        // Stage order matters: each unwind and nested lookup refers to fields produced by earlier
        // stages, and the match comes first so that only the changed document is joined.
        List<DBObject> pipeline = Arrays.asList( matchStage,
                statusLookup, parentLookup, sessionBoardLookup,
                teamContainerLookup, statusUnWind, teamContainersUnWind, parentUnWind,
                teamLookup, containerLookup, teamContainerUnWind, teamUnWind, containerUnWind, groupStage, projectionStage );

        DBCollection collection = mongoTemplate.getCollection( KendisUtils.dbName( Item.class ) );
        // allowDiskUse lets stages that exceed the server's in-memory limit spill to temporary
        // files instead of failing. Every query here sets it.
        AggregationOptions aggregationOptions = AggregationOptions.builder().allowDiskUse( true ).build();

        // Try-with-resources closes the server cursor even when a conversion below throws.
        try( Cursor dbCursor = collection.aggregate( pipeline, aggregationOptions ) ){

            // Only the first result is read. With no match, the Item is returned with nothing set.
            if( dbCursor.hasNext() ){

                DBObject object = dbCursor.next();

                // Status is built from the unwound lookup result, and only when PropertyValidator
                // accepts the value.
                if( PropertyValidator.isValid( object.get( "status" ) ) ){

                    Status status = new Status( ( BasicDBObject )object.get( "status" ) );
                    item.setStatus( status );
                }

                // A rejected value becomes null and is still passed to the converter, so
                // convertToTeamContainers receives null in that case. Its result is set only if it
                // also passes validation.
                List<BasicDBObject> teamContainersObj = PropertyValidator.isValid( object.get( "teamContainers" ) ) ? ( List<BasicDBObject> )object.get( "teamContainers" ) : null;

                List<TeamContainer> teamContainers = DBOjectConversionUtils.convertToTeamContainers( teamContainersObj );

                if( PropertyValidator.isValid( teamContainers ) ){

                    item.setTeamContainers( teamContainers );
                }

                BasicDBObject parentObj = PropertyValidator.isValid(object.get( "parent" ) ) ? ( BasicDBObject )object.get( "parent" ) : null;

                // Unlike team containers, parent is set even when the converter gets null, so
                // whatever convertToParent returns for null becomes the item's parent.
                item.setParent( DBOjectConversionUtils.convertToParent( parentObj ) );

                // issueType is not looked up; it is read as stored on the item, so only its id is
                // copied into a stub IssueType.
                BasicDBObject issueTypeObj = PropertyValidator.isValid( object.get( "issueType" ) ) ? ( BasicDBObject )object.get( "issueType" ) : null;

                if( PropertyValidator.isValid( issueTypeObj ) ){

                    IssueType issueType = new IssueType();
                    issueType.setId( DBUtils.getIdFromDBObject( issueTypeObj ) );
                    item.setIssueType( issueType );
                }

                // Session boards are set without a check, including whatever the converter returns
                // for a null list.
                List<BasicDBObject> sessionBoardObj = PropertyValidator.isValid( object.get( "sessionBoards" ) ) ? ( List<BasicDBObject> )object.get( "sessionBoards" ) : null;
                List<SessionBoard> sessionBoards =  DBOjectConversionUtils.convertToSessionBoards( sessionBoardObj );
                item.setSessionBoards( sessionBoards );

                BasicDBObject itemTypeObj = PropertyValidator.isValid( object.get( "itemType" ) ) ? ( BasicDBObject )object.get( "itemType" ) : null;

                if( PropertyValidator.isValid( itemTypeObj ) ){

                    ItemType itemType = new ItemType();
                    itemType.setId( DBUtils.getIdFromDBObject( itemTypeObj ) );
                    item.setItemType( itemType );
                }

                // Each item link becomes a stub holding only the id read from its entry. For
                // example, two entries give a two-element list of id-only ItemLinks.
                List<BasicDBObject> itemLinksObj = PropertyValidator.isValid( object.get( "itemLinks" ) ) ? ( List<BasicDBObject> )object.get( "itemLinks" ) : null;

                if( PropertyValidator.isValid( itemLinksObj ) ){

                    List<ItemLink> itemLinks = new ArrayList<>();

                    itemLinksObj.forEach( itemLinkObj -> {

                        ItemLink itemLink = new ItemLink();
                        itemLink.setId( DBUtils.getIdFromDBObject( itemLinkObj ) );
                        itemLinks.add( itemLink );
                    });

                    item.setItemLinks( itemLinks );
                }
            }
        }
        catch( Exception e ){

            // Any exception is logged and swallowed here, including a ClassCastException from a
            // field with an unexpected shape.
            LOGGER.error( StringUtils.getTraceString( e ) );
        }

        return item;
    }

    /**
     * Builds a BaseItem with status, base item links and item type filled through lookups on its
     * own collection. There is no catch, so aggregation or cast failures reach the caller; with no
     * match, an empty BaseItem is returned.
     */
    public BaseItem baseItemRefQuery( final Document fullDocument ){

        BaseItem baseItem = new BaseItem();

        BasicDBObject matchStage = QueryUtils.createMatchStageToFindById( fullDocument );
        DBObject statusLookup = DBUtils.createLookup( "status", "status.$id", "_id", "status" );
        DBObject statusUnWind = DBUtils.createUnWindWithPath( "$status", true );

        // itemType is looked up and unwound here, so unlike in itemDBRefQuery the full type
        // document is available and passed whole to the ItemType constructor.
        DBObject itemTypeLookup = DBUtils.createLookup( "itemType", "itemType.$id", "_id", "itemType" );
        DBObject itemTypeUnWind = DBUtils.createUnWindWithPath( "$itemType", true );

        DBObject baseItemLinkLookup = DBUtils.createLookup( "baseItemLink", "baseItemLinks.$id", "_id", "baseItemLinks" );
        DBObject baseItemLinkUnWind = DBUtils.createUnWindWithPath( "$baseItemLink", true );

        // The projection trims status to five fields, so the Status built below carries only _id,
        // category, archive, tenant and rowStatus.
        DBObject projectionStage = new BasicDBObject( "$project", new BasicDBObject()
                .append( "_id", 1 )
                .append( "title", 1 )
                .append("type", 1 )
                .append( "fields", 1 )
                .append( "almFields", 1 )
                .append("baseItemLinks", 1 )
                .append("status._id", 1 )
                .append( "status.category", 1 )
                .append("status.archive", 1 )
                .append("status.tenant", 1 )
                .append("status.rowStatus", 1 )
                .append("itemType", 1 )
                .append("baseItemLinks", 1 ));

        List<DBObject> pipeLine = Arrays.asList( matchStage,
                statusLookup, statusUnWind, itemTypeLookup, itemTypeUnWind,
                baseItemLinkLookup, baseItemLinkUnWind, projectionStage );

        DBCollection collection = mongoTemplate.getCollection( KendisUtils.dbName( BaseItem.class ) );
        AggregationOptions aggregationOptions = AggregationOptions.builder().allowDiskUse( true ).build();

        try( Cursor dbCursor = collection.aggregate( pipeLine, aggregationOptions ) ){

            if( dbCursor.hasNext() ){

                DBObject object = dbCursor.next();

                // containsField checks only that the key is present, while the other two fields
                // here go through PropertyValidator.
                if( object.containsField( "status" ) ){

                    Status status = new Status( ( BasicDBObject )object.get( "status" ) );
                    baseItem.setStatus( status );
                }

                // Each looked-up link document is converted by convertToBaseItemLink, in the order
                // of the lookup result.
                if( PropertyValidator.isValid( object.get( "baseItemLinks" ) ) ){

                    List<BasicDBObject> baseItemLinkObjs = ( List<BasicDBObject> )object.get( "baseItemLinks" );

                    List<BaseItemLink> baseItemLinks = new ArrayList<>();

                    baseItemLinkObjs.forEach( baseItemLinkObj -> {

                        baseItemLinks.add( DBOjectConversionUtils.convertToBaseItemLink( baseItemLinkObj ) );
                    });

                    baseItem.setBaseItemLinks( baseItemLinks );
                }

                if( PropertyValidator.isValid( object.get( "itemType" ) ) ){

                    BasicDBObject itemTypeObj = ( BasicDBObject )object.get( "itemType" );
                    // toMap hands the item type's fields to the map-based ItemType constructor.
                    Map<String, Object> itemTypeParamsMap = itemTypeObj.toMap();
                    ItemType itemType = new ItemType( itemTypeParamsMap );
                    baseItem.setItemType( itemType );
                }
            }
        }

        return baseItem;
    }

    /**
     * Returns a BacklogItem whose only set field is its status, resolved by one lookup and unwind.
     * Exceptions reach the caller, and with no match an empty BacklogItem is returned.
     */
    public BacklogItem backlogItemDBRefQuery( final Document fullDocument ){

        BacklogItem backlogItem = new BacklogItem();

        BasicDBObject matchStage = QueryUtils.createMatchStageToFindById( fullDocument );
        DBObject statusLookup = DBUtils.createLookup( "status", "status.$id", "_id", "status" );
        DBObject statusUnWind = DBUtils.createUnWindWithPath( "$status", true );

        DBObject projectionStage = new BasicDBObject( "$project", new BasicDBObject()
                .append( "_id", 1 )
                .append( "status._id", 1 )
                .append( "status.category", 1 )
                .append("status.archive", 1 )
                .append("status.tenant", 1 )
                .append("status.rowStatus", 1 ));

        List<DBObject> pipeLine = Arrays.asList( matchStage,
                statusLookup, statusUnWind, projectionStage );

        DBCollection collection = mongoTemplate.getCollection( KendisUtils.dbName( BacklogItem.class ) );
        AggregationOptions aggregationOptions = AggregationOptions.builder().allowDiskUse( true ).build();

        try( Cursor dbCursor = collection.aggregate( pipeLine, aggregationOptions ) ){

            if( dbCursor.hasNext() ){

                DBObject object = dbCursor.next();

                if( object.containsField( "status" ) ){

                    Status status = new Status( ( BasicDBObject )object.get( "status" ) );
                    backlogItem.setStatus( status );
                }


            }
        }

        return backlogItem;
    }

    //db.risk.aggregate( [ match on id, lookup for status, unwind on status, lookup for user, unwind on user ])
    public Risk riskRefQuery( final Document fullDocument ){

        // The Risk is filled with its register, responsible user and status. Status and
        // responsible are looked up, while the register stays a DBRef and only its id is copied.
        Risk risk = new Risk();

        BasicDBObject matchStage = QueryUtils.createMatchStageToFindById( fullDocument );
        DBObject statusLookup = DBUtils.createLookup( "status", "status.$id", "_id", "status" );
        DBObject statusUnWind = DBUtils.createUnWindWithPath( "$status", true );
        // The responsible user's DBRef is resolved against the user collection, and the match
        // replaces the responsible field in place.
        DBObject userLookup = DBUtils.createLookup( "user", "responsible.$id", "_id", "responsible" );
        DBObject userUnWind = DBUtils.createUnWindWithPath( "$responsible", true );

        // Only four user fields are kept, so convertToUser has just _id, userType, userCompanies
        // and tenant to work with. Fields such as linkedItemsIds and boardTeams are projected but
        // not read below.
        DBObject projectionStage = new BasicDBObject( "$project", new BasicDBObject()
                .append( "_id", 1 )
                .append( "riskNumber", 1 )
                .append( "riskTitle", 1 )
                .append( "riskRegister", 1 )
                .append("linkedItemsIds", 1 )
                .append("linkedItemsById", 1 )
                .append("boardTeams", 1 )
                .append("boardSprints", 1 )
                .append("status._id", 1 )
                .append( "status.category", 1 )
                .append("status.archive", 1 )
                .append("status.tenant", 1 )
                .append("status.rowStatus", 1 )
                .append("raisedDate", 1 )
                .append("resolutionDate", 1 )
                .append("responsible._id", 1 )
                .append( "responsible.userType", 1 )
                .append("responsible.userCompanies", 1 )
                .append("responsible.tenant", 1 )
        );

        List<DBObject> pipeLine = Arrays.asList( matchStage,
                statusLookup, statusUnWind, userLookup,
                userUnWind, projectionStage );

        DBCollection collection = mongoTemplate.getCollection( KendisUtils.dbName( Risk.class ) );
        AggregationOptions aggregationOptions = AggregationOptions.builder().allowDiskUse( true ).build();

        try( Cursor dbCursor = collection.aggregate( pipeLine, aggregationOptions ) ){

            if( dbCursor.hasNext() ){

                DBObject object = dbCursor.next();

                if( object.containsField( "riskRegister" ) ){

                    RiskRegister riskRegister = new RiskRegister();
                    // riskRegister is never looked up, so the raw value is still a DBRef, and its
                    // id object is turned into a string with toString.
                    DBRef riskRegisterRef = ( DBRef ) object.get( "riskRegister" );
                    riskRegister.setId( riskRegisterRef.getId().toString() );
                    risk.setRiskRegister( riskRegister );
                }

                if( object.containsField( "responsible" ) ){

                    User user = DBOjectConversionUtils.convertToUser(( BasicDBObject )object.get( "responsible" ));
                    risk.setResponsible( user );
                }

                if( object.containsField( "status" ) ){

                    Status status = new Status( ( BasicDBObject )object.get( "status" ) );
                    risk.setStatus( status );
                }
            }
        }

        return risk;
    }

    //db.riskRegisters.aggregate( [ match on id, lookup for status, and unwind the status ] )
    public RiskRegister riskRegisterRefQuery( final Document fullDocument ){

        // Returns a RiskRegister whose only set field is the looked-up status. registerKey and
        // registerName are projected but not copied.
        RiskRegister riskRegister = new RiskRegister();

        BasicDBObject matchStage = QueryUtils.createMatchStageToFindById( fullDocument );
        DBObject statusLookup = DBUtils.createLookup( "status", "status.$id", "_id", "status" );
        DBObject statusUnWind = DBUtils.createUnWindWithPath( "$status", true );

        BasicDBObject projectionStage = new BasicDBObject( "$project", new BasicDBObject()
                .append( "_id", 1 )
                .append( "registerKey", 1 )
                .append("registerName", 1 )
                .append("status._id", 1 )
                .append("status.category", 1 )
                .append("status.archive", 1 )
                .append("status.tenant", 1 )
                .append("status.rowStatus", 1 ));

        List<DBObject> pipeLine = Arrays.asList( matchStage,
                statusLookup, statusUnWind, projectionStage );

        DBCollection collection = mongoTemplate.getCollection( KendisUtils.dbName( RiskRegister.class ) );
        AggregationOptions aggregationOptions = AggregationOptions.builder().allowDiskUse( true ).build();

        try( Cursor dbCursor = collection.aggregate( pipeLine, aggregationOptions ) ){

            if( dbCursor.hasNext() ){

                DBObject object = dbCursor.next();

                if( object.containsField( "status" )){

                    Status status = new Status( ( BasicDBObject ) object.get( "status" ) );
                    riskRegister.setStatus( status );
                }
            }
        }

        return riskRegister;
    }

    //db.sessions.aggregate( [ match on id, and get the riskRegister with DBRef ]
    public Session sessionRefQuery( final Document fullDocument ){

        // No lookup is needed: the session's riskRegister is read as a DBRef and only its id is
        // kept, so the pipeline is just a match and a projection.
        Session session = new Session();

        BasicDBObject matchStage = QueryUtils.createMatchStageToFindById( fullDocument );

        BasicDBObject projectionStage = new BasicDBObject( "$project", new BasicDBObject()
                .append( "_id", 1 )
                .append( "riskRegister", 1 ) );

        List<DBObject> pipeLine = Arrays.asList( matchStage, projectionStage );

        DBCollection collection = mongoTemplate.getCollection( KendisUtils.dbName( Session.class ) );
        AggregationOptions aggregationOptions = AggregationOptions.builder().allowDiskUse( true ).build();

        try( Cursor dbCursor = collection.aggregate( pipeLine, aggregationOptions ) ){

            if( dbCursor.hasNext() ){

                DBObject object = dbCursor.next();

                if( object.containsField( "riskRegister" ) ){

                    DBRef riskRegisterRef = ( DBRef )object.get( "riskRegister" );
                    RiskRegister riskRegister = new RiskRegister();
                    riskRegister.setId( riskRegisterRef.getId().toString() );
                    session.setRiskRegister( riskRegister );
                }
            }
        }

        return session;
    }

    public ItemLink itemLinkDBRefQuery(final Document fullDocument ){

        // Fills responsible and wfStatus from lookups, and fills reporter and jiraDependency as
        // id-only stubs from their stored DBRefs.
        ItemLink itemLink = new ItemLink();

        BasicDBObject matchStage = QueryUtils.createMatchStageToFindById( fullDocument );
        // The workflow status lives in wfStatus but is resolved against the status collection, and
        // the lookup writes its result back over wfStatus.
        BasicDBObject statusLookup = DBUtils.createLookup( "status", "wfStatus.$id", "_id", "wfStatus" );
        BasicDBObject statusUnWind = DBUtils.createUnWindWithPath( "$wfStatus", true );
        DBObject userLookup = DBUtils.createLookup( "user", "responsible.$id", "_id", "responsible" );
        DBObject userUnWind = DBUtils.createUnWindWithPath( "$responsible", true );

        BasicDBObject projectionStage = new BasicDBObject( "$project", new BasicDBObject()
                .append( "_id", 1 )
                .append("wfStatus._id", 1 )
                .append("wfStatus.category", 1 )
                .append("wfStatus.archive", 1 )
                .append("wfStatus.tenant", 1 )
                .append("wfStatus.rowStatus", 1 )
                .append("responsible._id", 1 )
                .append( "responsible.userType", 1 )
                .append("responsible.userCompanies", 1 )
                .append("responsible.tenant", 1 )
                .append("reporter", 1 )
                .append("jiraDependency", 1 ));

        List<DBObject> pipeLine = Arrays.asList( matchStage, statusLookup, statusUnWind,
                userLookup, userUnWind, projectionStage );

        DBCollection collection = mongoTemplate.getCollection( KendisUtils.dbName( ItemLink.class ) );

        AggregationOptions aggregationOptions = AggregationOptions.builder().allowDiskUse( true ).build();

        try( Cursor dbCursor = collection.aggregate( pipeLine, aggregationOptions ) ){

            if( dbCursor.hasNext() ){

                DBObject object = dbCursor.next();

                if( object.containsField( "responsible" ) ){

                    User user = DBOjectConversionUtils.convertToUser( ( BasicDBObject )object.get( "responsible" ));
                    itemLink.setResponsible( user );
                }

                if( object.containsField( "reporter" ) ){

                    // Unlike responsible, reporter is not looked up, so the value here is still
                    // the stored DBRef that the cast expects.
                    DBRef reporterRef = ( DBRef )object.get( "reporter" );
                    User user = new User();
                    user.setId( reporterRef.getId().toString() );
                    itemLink.setReporter( user );
                }

                if( object.containsField( "jiraDependency" ) ){

                    DBRef jiraDependencyRef = ( DBRef )object.get( "jiraDependency" );
                    ItemJiraDependency jiraDependency = new ItemJiraDependency();
                    jiraDependency.setId( jiraDependencyRef.getId().toString() );
                    itemLink.setJiraDependency( jiraDependency );
                }

                if( object.containsField( "wfStatus" ) ){

                    // Status is built from the five projected wfStatus fields only.
                    Status status = new Status( ( BasicDBObject )object.get( "wfStatus" ));
                    itemLink.setWfStatus( status );
                }
            }
        }

        return itemLink;
    }
}
