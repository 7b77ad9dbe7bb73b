package com.bradevan.safe.controller;

import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.IssueType;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.Report;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.utils.PropertyValidator;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@RequestMapping("/reports")
@Controller
public class ReportsController {

    private static final Logger LOGGER = LoggerFactory
            .getLogger(ReportsController.class);

    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private CustomRepositoryImpl<?> customRepositoryImpl;

    @SuppressWarnings({"unchecked"})
    private int applyFilterOnQuery(Query query, Report report, HashMap<String, Object> filters, Boolean parent,
                                   ArrayList<ObjectId> workflowIds, ArrayList<String> sessionIds, List<SessionBoard> sessionBoards) throws ParseException {

        int filterCount = 0;

        if (parent) {
            List<ObjectId> ids = null;
            List<String> types = new ArrayList<String>();
            types.add(Item.FEATURE);
            query.addCriteria(Criteria.where("type").in(types));
            String options = "i";
            String pattern = null;
            boolean isTag = false;
            Criteria whrTag = new Criteria();
            if (PropertyValidator.isValid(filters.get("tags"))) {
                filterCount++;
                pattern = String.join("|", (List<String>) filters.get("tags"));
                // Tag values are joined with "|" into one case-insensitive regex, so an item
                // matches when any tag occurs in its title, jiraKey or tfsId. Tag text is used as
                // regex syntax, not as literal text.
                whrTag = new Criteria().orOperator(Criteria.where("title").regex(pattern, options),
                        Criteria.where("jiraKey").regex(pattern, options), Criteria.where("tfsId").regex(pattern, options));
            }
            List<String> cards = (List<String>) filters.get("issueType");
            if (PropertyValidator.isValid(cards)) {
                filterCount++;
                ids = report.getListAsObjectIds(cards);
                Criteria whr = new Criteria();
                // A "-1" among the selected issue types also lets through items that have no issue
                // type.
                if (cards.indexOf("-1") > -1) {
                    if (PropertyValidator.isValid(pattern)) {
                        whr.orOperator(Criteria.where("issueType.$id").in(ids), Criteria.where("issueType").is(null));
                        // Spring's Query holds one criteria per key, and both this $or and the tag
                        // $or have no field key. The tag criteria is therefore nested here, and
                        // isTag stops it being added a second time below.
                        whr.andOperator(whrTag);
                        isTag = true;
                    } else {
                        whr.orOperator(Criteria.where("issueType.$id").in(ids), Criteria.where("issueType").is(null));
                    }

                    query.addCriteria(whr);
                } else {
                    query.addCriteria(Criteria.where("issueType.$id").in(ids));
                }
            }
            if (PropertyValidator.isValid(pattern) && !isTag) {
                query.addCriteria(whrTag);
            }
            if (PropertyValidator.isValid(filters.get("score"))) {
                // A non-numeric score throws NumberFormatException, and only an exact numeric
                // match is kept.
                Double values = Double.parseDouble((String) filters.get("score"));
                filterCount++;
                query.addCriteria(Criteria.where("score").is(values));
            }
            if (PropertyValidator.isValid(filters.get("param1"))) {
                String values = (String) filters.get("param1");
                filterCount++;
                query.addCriteria(Criteria.where("scoreParams.param1").is(values));
            }
            if (PropertyValidator.isValid(filters.get("param2"))) {
                String values = (String) filters.get("param2");
                filterCount++;
                query.addCriteria(Criteria.where("scoreParams.param2").is(values));
            }
            if (PropertyValidator.isValid(filters.get("param3"))) {
                String values = (String) filters.get("param3");
                filterCount++;
                query.addCriteria(Criteria.where("scoreParams.param3").is(values));
            }
            if (PropertyValidator.isValid(filters.get("param4"))) {
                String values = (String) filters.get("param4");
                filterCount++;
                query.addCriteria(Criteria.where("scoreParams.param4").is(values));
            }
            if (PropertyValidator.isValid(filters.get("updatedBy"))) {
                filterCount++;
                query.addCriteria(Criteria.where("updatedBy").in((List<String>) filters.get("updatedBy")));
            }
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            // 24 * 60 * 60 * 1000 milliseconds.
            long oneDay = 86400000;
            // Both bounds are needed; a start or an end alone is ignored. The range is start
            // inclusive, end exclusive: 20-Jan-2020 to 21-Jan-2020 matches from 20-Jan 00:00 GMT
            // up to but not including 22-Jan 00:00 GMT. A date that doesn't fit dd-MMM-yyyy throws
            // ParseException to the caller.
            if (PropertyValidator.isValid(filters.get("updatedOnStart")) && PropertyValidator.isValid(filters.get("updatedOnEnd"))) {
                filterCount++;
                Date end = sdf.parse((String) filters.get("updatedOnEnd"));
                // Adding one day to end date, to include events of one day for e.g 21-Jan-20 from 00:00 to 11:00PM
                // without adding one day, filter will be for events between 00:00 to 00:00 which actually
                // makes no sense.
                end = new Date(end.getTime() + oneDay);
                // gte and lt go on one "updatedOn" criteria through andOperator, so the field key
                // is added to the query only once.
                query.addCriteria(Criteria.where("updatedOn").gte(sdf.parse((String) filters.get("updatedOnStart"))).
                        andOperator(Criteria.where("updatedOn").lt(end)));
            }
            if (PropertyValidator.isValid(filters.get("dueDateStart")) && PropertyValidator.isValid(filters.get("dueDateEnd"))) {
                filterCount++;
                Date end = sdf.parse((String) filters.get("dueDateEnd"));
                // for detailed explanation look at comment above, respective for "updated on"
                end = new Date(end.getTime() + oneDay);
                query.addCriteria(Criteria.where("dueDate").gte(sdf.parse((String) filters.get("dueDateStart"))).andOperator(
                        Criteria.where("dueDate").lt(end)));
            }
            if (PropertyValidator.isValid(filters.get("statusCategories"))) {
                List<String> values = (List<String>) filters.get("statusCategories");
                // Blank entries are dropped from the caller's list itself. If nothing is left, the
                // filter is neither applied nor counted.
                values.removeIf(v -> !PropertyValidator.isValid(v));
                if (PropertyValidator.isValid(values)) {
                    filterCount++;

                    // Statuses are picked by title, but only those of the given sessions or
                    // workflows. The item must point to one of the resulting status ids.
                    Query whr = new Query();
                    whr.addCriteria(Criteria.where("title").in(values));
                    Criteria criteria = new Criteria();
                    criteria.orOperator(Criteria.where("sessionId").in(sessionIds),
                            Criteria.where("workFlow.$id").in(workflowIds));
                    whr.addCriteria(criteria);
                    query.addCriteria(Criteria.where("status.$id").in(
                            mongoTemplate.getCollection("status").distinct("_id", whr.getQueryObject())));
                }
            }
            if (PropertyValidator.isValid(filters.get("flagged"))) {
                filterCount++;
                // Any value other than "true", in any case, filters for unflagged items.
                query.addCriteria(Criteria.where("flagged").is(Boolean.parseBoolean((String) filters.get("flagged"))));
            }
            ArrayList<ObjectId> teamContainers = new ArrayList<ObjectId>();
            List<ObjectId> teamIds = report.getListAsObjectIds((List<String>) filters.get("teams"));
            List<String> containerTitles = (List<String>) filters.get("sprints");
            // Teams and sprints are resolved first to teamContainer ids. With both set, a
            // teamContainer must match the team and the container.
            if (PropertyValidator.isValid(teamIds) || PropertyValidator.isValid(containerTitles)) {
                Query whr = new Query();
                if (PropertyValidator.isValid(teamIds)) {
                    filterCount++;
                    whr.addCriteria(Criteria.where("team.$id").in(teamIds));
                }
                if (PropertyValidator.isValid(containerTitles)) {
                    filterCount++;
                    // Used only as a set of the wanted sprint titles.
                    HashMap<String, String> conMap = new HashMap<String, String>();
                    for (String title : containerTitles) {
                        conMap.put(title, "true");
                    }
                    ArrayList<Object> containerIds = new ArrayList<Object>();
                    // Titles are matched across every given session board, so equal titles on
                    // different boards all count.
                    for (SessionBoard sb : sessionBoards) {
                        List<Container> cons = sb.getContainers();
                        for (Container con : cons) {
                            if (conMap.get(con.getTitle()) != null) {
                                // A container id that is not a valid ObjectId is kept as the raw
                                // string, so either stored form of the reference can match.
                                try {
                                    containerIds.add(new ObjectId(con.getId()));
                                } catch (Exception ex) {
                                    containerIds.add(con.getId());
                                }
                            }
                        }
                    }
                    // With no matching container, or no session boards, this list is empty and no
                    // teamContainer matches.
                    whr.addCriteria(Criteria.where("container.$id").in(containerIds));
                }
                List<ObjectId> tcs = mongoTemplate.getCollection("teamContainer").distinct("_id", whr.getQueryObject());
                if (PropertyValidator.isValid(tcs)) {
                    teamContainers.addAll(tcs);
                }
                // A team or sprint filter that resolves to nothing must give no items, not drop
                // the filter.
                if (teamContainers.size() > 0) {
                    query.addCriteria(Criteria.where("teamContainers.$id").in(teamContainers));
                } else {
                    // Added to make sure zero records are returned
                    query.addCriteria(Criteria.where("teamContainers.$id").is("harde-coded-value"));
                }
            }
        } else {  // for child we just apply a select few of the filters
            // Only updatedBy, the date ranges, status categories, flagged, teams and sprints apply
            // to children. Tags, issue type, score and the scoring params never do.
            List<ObjectId> ids = null;
            if (PropertyValidator.isValid(filters.get("updatedBy_child"))) {
                filterCount++;
                query.addCriteria(Criteria.where("updatedBy").in((List<String>) filters.get("updatedBy_child")));
            }
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            long oneDay = 86400000;
            if (PropertyValidator.isValid(filters.get("updatedOn_childStart")) && PropertyValidator.isValid(filters.get("updatedOn_childEnd"))) {
                filterCount++;
                Date end = sdf.parse((String) filters.get("updatedOn_childEnd"));
                // Adding one day to end date, to include events of one day for e.g 21-Jan-20 from 00:00 to 11:00PM
                // without adding one day, filter will be for events between 00:00 to 00:00 which actually
                // makes no sense.
                end = new Date(end.getTime() + oneDay);
                query.addCriteria(Criteria.where("updatedOn").gte(sdf.parse((String) filters.get("updatedOn_childStart"))).
                        andOperator(Criteria.where("updatedOn").lt(end)));
            }
            if (PropertyValidator.isValid(filters.get("dueDate_childStart")) && PropertyValidator.isValid(filters.get("dueDate_childEnd"))) {
                filterCount++;
                Date end = sdf.parse((String) filters.get("dueDate_childEnd"));
                // for detailed explanation look at comment above, respective for "updated on"
                end = new Date(end.getTime() + oneDay);
                query.addCriteria(Criteria.where("dueDate").gte(sdf.parse((String) filters.get("dueDate_childStart"))).andOperator(
                        Criteria.where("dueDate").lt(end)));
            }
            // Blank titles are not stripped here, as they are in the parent branch.
            if (PropertyValidator.isValid(filters.get("statusCategories_child"))) {
                filterCount++;
                Query whr = new Query();
                whr.addCriteria(Criteria.where("title").in((List<String>) filters.get("statusCategories_child")));
                Criteria criteria = new Criteria();
                criteria.orOperator(Criteria.where("sessionId").in(sessionIds),
                        Criteria.where("workFlow.$id").in(workflowIds));
                whr.addCriteria(criteria);
                query.addCriteria(Criteria.where("status.$id").in(
                        mongoTemplate.getCollection("status").distinct("_id", whr.getQueryObject())));
            }
            if (PropertyValidator.isValid(filters.get("flagged_child"))) {
                filterCount++;
                query.addCriteria(Criteria.where("flagged").is(Boolean.parseBoolean((String) filters.get("flagged_child"))));
            }
            ArrayList<ObjectId> teamContainers = new ArrayList<ObjectId>();
            List<ObjectId> teamIds = report.getListAsObjectIds((List<String>) filters.get("teams_child"));
            List<String> containerTitles = (List<String>) filters.get("sprints_child");
            if (PropertyValidator.isValid(teamIds) || PropertyValidator.isValid(containerTitles)) {
                Query whr = new Query();
                if (PropertyValidator.isValid(teamIds)) {
                    filterCount++;
                    whr.addCriteria(Criteria.where("team.$id").in(teamIds));
                }
                if (PropertyValidator.isValid(containerTitles)) {
                    filterCount++;
                    HashMap<String, String> conMap = new HashMap<String, String>();
                    for (String title : containerTitles) {
                        conMap.put(title, "true");
                    }
                    ArrayList<Object> containerIds = new ArrayList<Object>();
                    for (SessionBoard sb : sessionBoards) {
                        List<Container> cons = sb.getContainers();
                        for (Container con : cons) {
                            if (conMap.get(con.getTitle()) != null) {
                                try {
                                    containerIds.add(new ObjectId(con.getId()));
                                } catch (Exception ex) {
                                    containerIds.add(con.getId());
                                }
                            }
                        }
                    }
                    whr.addCriteria(Criteria.where("container.$id").in(containerIds));
                }
                List<ObjectId> tcs = mongoTemplate.getCollection("teamContainer").distinct("_id", whr.getQueryObject());
                if (PropertyValidator.isValid(tcs)) {
                    teamContainers.addAll(tcs);
                }
                if (teamContainers.size() > 0) {
                    query.addCriteria(Criteria.where("teamContainers.$id").in(teamContainers));
                } else {
                    // Added to make sure zero records are returned
                    query.addCriteria(Criteria.where("teamContainers.$id").is("harde-coded-value"));
                }
            }
        }
        return filterCount;
    }

    @SuppressWarnings({"unchecked"})
    private Item createItemForReport(DBObject vo, HashMap<String, SessionBoard> sessionBoardMapById, HashMap<String, String> statusMapById,
                                     ArrayList<String> allStatuses, HashMap<String, String> itemLinkMapById, ArrayList<String> itemLinks,
                                     HashMap<String, String> jiraLinkMapById, ArrayList<String> jiraLinks, HashMap<String, Team> teamMapById,
                                     HashMap<String, Container> containerMapById, HashMap<String, IssueType> issueTypeMapById) {

        List<DBRef> sessionBoardsRef = (List<DBRef>) vo.get("sessionBoards");
        // Only the first session board is used. A document with no sessionBoards list, or an empty
        // one, throws. An id missing from the map leaves the session board null.
        String id = sessionBoardsRef.get(0).getId().toString();
        SessionBoard sessionBoard = sessionBoardMapById.get(id);
        Item parent = null;
        DBRef parentRef = (DBRef) vo.get("parent");
        if (PropertyValidator.isValid(parentRef)) {
            parent = new Item(String.valueOf(parentRef.getId()));
        }
        DBRef statusRef = (DBRef) vo.get("status");
        Status status = new Status();
        // an item may have no status; it then keeps an empty status and only a
        // debug message is logged, so its status category is missing in the UI
        if (PropertyValidator.isValid(statusRef)) {
            String statusId = String.valueOf(statusRef.getId());
            status = new Status();
            // Only the id is set. The rest of the status has to be filled in from allStatuses by
            // the caller.
            status.setId(statusId);
            // statusMapById serves as a seen-set across calls, so each status id is added to
            // allStatuses only once.
            if (statusMapById.get(statusId) == null) {
                statusMapById.put(statusId, statusId);
                allStatuses.add(statusId);
            }
        } else {
            LOGGER.debug("Status ref is null for Item :: " + String.valueOf(vo.get("_id")));
        }
        IssueType issueType = null;
        DBRef issueTypeRef = (DBRef) vo.get("issueType");
        if (PropertyValidator.isValid(issueTypeRef)) {
            String issueTypeId = String.valueOf(issueTypeRef.getId());
            // An issue type id missing from the map leaves issueType null, just as when the
            // reference is absent.
            issueType = issueTypeMapById.get(issueTypeId);
        }
        ArrayList<ItemLink> _itemLinks = new ArrayList<ItemLink>();
        List<DBRef> itemLinksRef = (List<DBRef>) vo.get("itemLinks");
        if (PropertyValidator.isValid(itemLinksRef)) {
            // Links carry only their ids. The link documents are not loaded here.
            itemLinksRef.forEach(linkRef -> {
                String linkId = String.valueOf(linkRef.getId());
                ItemLink link = new ItemLink();
                link.setId(linkId);
                _itemLinks.add(link);

            });
        }
        ArrayList<ItemJiraDependency> _jiraLinks = new ArrayList<ItemJiraDependency>();
        List<DBRef> jiraLinksRef = (List<DBRef>) vo.get("jiraDependencies");
        if (PropertyValidator.isValid(jiraLinksRef)) {
            jiraLinksRef.forEach(linkRef -> {
                String linkId = String.valueOf(linkRef.getId());
                ItemJiraDependency link = new ItemJiraDependency();
                link.setId(linkId);
                _jiraLinks.add(link);
            });
        }
        List<DBRef> teamContainersRef = (List<DBRef>) vo.get("teamContainers");
        ArrayList<TeamContainer> teamContainers = new ArrayList<TeamContainer>();
        if (PropertyValidator.isValid(teamContainersRef)) {
            DBCursor dbCursor;
            DBRef tcRef;
            Query query = null;
            // Each teamContainer reference costs one find against the database, so items with many
            // team containers cost as many round trips.
            for (int i = 0; i < teamContainersRef.size(); i++) {
                tcRef = teamContainersRef.get(i);
                query = new Query();
                query.addCriteria(Criteria.where("_id").is(tcRef.getId()));
                dbCursor = customRepositoryImpl.getMongoTemplate()
                        .getCollection("teamContainer").find(query.getQueryObject());
                // A reference whose teamContainer document no longer exists is skipped without
                // notice.
                if (dbCursor.hasNext()) {
                    DBObject tcObject = dbCursor.next();
                    DBRef teamRef = (DBRef) tcObject.get("team");
                    DBRef containerRef = (DBRef) tcObject.get("container");
                    // A teamContainer document with no team or container reference throws here.
                    Team team = teamMapById.get(String.valueOf(teamRef.getId()));
                    Container container = containerMapById.get(String.valueOf(containerRef.getId()));
                    TeamContainer teamContainer = new TeamContainer();
                    teamContainer.setId(String.valueOf(tcObject.get("_id")));
                    teamContainer.setOriginItemId((String) tcObject.get("originItemId"));
                    teamContainer.setTeam(team);
                    teamContainer.setContainer(container);
                    // Pairs whose team or container is not in the maps, or has no id, are left out
                    // of the item.
                    if(PropertyValidator.isValid(team) && PropertyValidator.isValid(team.getId()) && PropertyValidator.isValid(container) && PropertyValidator.isValid(container.getId())) {
                        teamContainers.add(teamContainer);
                    }
                }
            }
        }
        return new Item(vo, sessionBoard, status, issueType, parent, _itemLinks, _jiraLinks, teamContainers, null);
    }

}
