package com.bradevan.safe.controller;

import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.IssueType;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.utils.PropertyValidator;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Report endpoints that build chart data from the item collections in MongoDB.
 */
@RequestMapping("/reports")
@Controller
public class ReportsController {
    private static final Logger LOGGER = LoggerFactory
            .getLogger(ReportsController.class);


    /**
     * Used for raw collection lookups of statuses, item links and team containers.
     */
    @Autowired
    private CustomRepositoryImpl<?> customRepositoryImpl;

    /**
     * Builds a report Item from a raw item document. The maps and lists are shared across calls:
     * each map records ids already seen, and the matching list gets each new id once, in
     * first-seen order.
     */
    private Item createItemForReportSmart(DBObject vo, HashMap<String, Status> statusMapById,
                                          ArrayList<String> allStatuses, HashMap<String, String> itemLinkMapById, ArrayList<String> itemLinks,
                                          HashMap<String, String> jiraLinkMapById, ArrayList<String> jiraLinks, HashMap<String, Team> teamMapById,
                                          HashMap<String, Container> containerMapById, HashMap<String, IssueType> issueTypeMapById) {

        // Parent stays null without a valid reference. Otherwise it carries only the referenced
        // id; no parent document is loaded.
        Item parent = null;
        final DBRef parentRef = (DBRef) vo.get("parent");
        if ((PropertyValidator.isValid(parentRef))) {
            String parentId = String.valueOf(parentRef.getId());
            parent = new Item(parentId);
        }

        final DBRef statusRef = (DBRef) vo.get("status");
        // Without a valid status reference, the item gets an empty Status rather than null.
        Status status = new Status();
        if ((PropertyValidator.isValid(statusRef))) {
            String statusId = String.valueOf(statusRef.getId());
            status.setId(statusId);
            // A status is read from the "status" collection only on the first miss, then reused
            // from statusMapById. It is cached even when no document matches, so later items get
            // the id-only Status without querying again.
            if (statusMapById.get(statusId) == null) {
                //add status
                Query statusQuery = new Query();
                statusQuery.addCriteria(Criteria.where("_id").is(statusRef.getId()));
                DBCollection dbCollectionDomain = customRepositoryImpl.getMongoTemplate().getCollection("status");
                DBCursor dbCursorDomain = dbCollectionDomain.find(statusQuery.getQueryObject());
                if (dbCursorDomain.hasNext()) {
                    DBObject dbObjectDomain = dbCursorDomain.next();

                    status.setTitle((String) dbObjectDomain.get("title"));
                    status.setColor((String) dbObjectDomain.get("color"));
                    status.setColor((String) dbObjectDomain.get("color"));
                    status.setCategory((String) dbObjectDomain.get("category"));
                }
                statusMapById.put(statusId, status);
                allStatuses.add(statusId);
            } else {
                status = statusMapById.get(statusId);
            }
        } else {
            LOGGER.debug("Status ref is null for Item :: " + String.valueOf(vo.get("_id")));
        }
        IssueType issueType = null;
        final DBRef issueTypeRef = (DBRef) vo.get("issueType");
        if ((PropertyValidator.isValid(issueTypeRef))) {
            String issueTypeId = String.valueOf(issueTypeRef.getId());
            // Issue types come only from the preloaded map; an id not in it leaves issueType null.
            issueType = issueTypeMapById.get(issueTypeId);
        }
        ArrayList<ItemLink> _itemLinks = new ArrayList<>();
        List<DBRef> itemLinksRef = (List<DBRef>) vo.get("itemLinks");
        if ((PropertyValidator.isValid(itemLinksRef))) {
            for (DBRef linkRef : itemLinksRef) {
                Query query1 = new Query();
                String linkId = String.valueOf(linkRef.getId());
                ItemLink link = new ItemLink();
                link.setId(linkId);
                query1.addCriteria(Criteria.where("_id").is(linkRef.getId()));
                DBCollection dbCollectionDomain = customRepositoryImpl.getMongoTemplate().getCollection("itemLink");
                DBCursor dbCursorDomain = dbCollectionDomain.find(query1.getQueryObject());
                // If no itemLink document matches, the link keeps only its id and is still
                // returned with the item.
                if (dbCursorDomain.hasNext()) {
                    DBObject itemLinkObject = dbCursorDomain.next();
                    link.setStatus((String) itemLinkObject.get("status"));
                    link.setDescription((String) itemLinkObject.get("description"));
                    link.setSourceTeamContainerId((String) itemLinkObject.get("sourceTeamContainerId"));
                    link.setTargetTeamContainerId((String) itemLinkObject.get("targetTeamContainerId"));
                    link.setSourceUserStoryId((String) itemLinkObject.get("sourceUserStoryId"));
                    link.setTargetUserStoryId((String) itemLinkObject.get("targetUserStoryId"));
                    // Optional fields are copied only when present, so absent ones keep the
                    // entity's defaults.
                    if (itemLinkObject.get("raisedOn") != null) {
                        link.setRaisedOn((Date) itemLinkObject.get("raisedOn"));
                    }
                    if (itemLinkObject.get("resolvedOn") != null) {
                        link.setResolvedOn((Date) itemLinkObject.get("resolvedOn"));
                    }
                    if (itemLinkObject.get("createdOn") != null) {
                        link.setCreatedOn((Date) itemLinkObject.get("createdOn"));
                    }
                    if (itemLinkObject.get("updatedOn") != null) {
                        link.setUpdatedOn((Date) itemLinkObject.get("updatedOn"));
                    }
                    if (itemLinkObject.get("dueDate") != null) {
                        link.setDueDate((Date) itemLinkObject.get("dueDate"));
                    }
                    if (itemLinkObject.get("initialTargetSprintId") != null) {
                        link.setInitialTargetSprintId((String) itemLinkObject.get("initialTargetSprintId"));
                    }
                    if (itemLinkObject.get("customId") != null) {
                        // customId must be stored as a 32-bit integer; another numeric type fails
                        // this cast.
                        link.setCustomId((Integer) itemLinkObject.get("customId"));
                    }
                    link.setType((String) itemLinkObject.get("type"));
                    link.setTitle((String) itemLinkObject.get("title"));
                    if (itemLinkObject.containsField("wfStatus")) {
                        DBRef wfs = (DBRef) itemLinkObject.get("wfStatus");
                        // The workflow status comes only from statusMapById and is not queried
                        // here. If that status id has not been collected yet, wfStatus is set to
                        // null.
                        link.setWfStatus(statusMapById.get(String.valueOf(wfs.getId())));
                    }
                }

                // itemLinkMapById works as a seen-set, so itemLinks lists each link id once even
                // when many items share it. The link itself is still added to this item either
                // way.
                if (itemLinkMapById.get(linkId) == null) {
                    itemLinkMapById.put(linkId, linkId);
                    itemLinks.add(linkId);
                }
                _itemLinks.add(link);
            }
        }

        ArrayList<ItemJiraDependency> _jiraLinks = new ArrayList<>();
        List<DBRef> jiraLinksRef = (List<DBRef>) vo.get("jiraDependencies");
        if ((PropertyValidator.isValid(jiraLinksRef))) {
            // Jira dependencies carry only their id here; ids are collected once into jiraLinks,
            // like item links.
            jiraLinksRef.forEach(linkRef -> {
                String linkId = String.valueOf(linkRef.getId());
                ItemJiraDependency link = new ItemJiraDependency();
                link.setId(linkId);
                if (jiraLinkMapById.get(linkId) == null) {
                    jiraLinkMapById.put(linkId, linkId);
                    jiraLinks.add(linkId);
                }
                _jiraLinks.add(link);
            });
        }
        List<DBRef> teamContainersRef = (List<DBRef>) vo.get("teamContainers");
        ArrayList<TeamContainer> teamContainers = new ArrayList<TeamContainer>();
        if ((PropertyValidator.isValid(teamContainersRef))) {
            for (int i = 0; i < teamContainersRef.size(); i++) {
                DBRef tcRef = teamContainersRef.get(i);
                Query query = new Query();
                query.addCriteria(Criteria.where("_id").is(tcRef.getId()));
                DBCollection dbCollectionDomain = customRepositoryImpl.getMongoTemplate().getCollection("teamContainer");
                DBCursor dbCursorDomain = dbCollectionDomain.find(query.getQueryObject());
                if (dbCursorDomain.hasNext()) {
                    DBObject tcObject = dbCursorDomain.next();
                    DBRef teamRef = (DBRef) tcObject.get("team");
                    DBRef containerRef = (DBRef) tcObject.get("container");
                    // Team containers missing either reference are dropped without querying the
                    // maps.
                    if ((teamRef != null && containerRef != null)) {
                        // sequence must be stored as a double; an integer value fails this cast.
                        Double sequence = (Double) tcObject.get("sequence");
                        Team team = teamMapById.get(String.valueOf(teamRef.getId()));
                        Container container = containerMapById.get(String.valueOf(containerRef.getId()));
                        TeamContainer teamContainer = new TeamContainer();
                        teamContainer.setId(String.valueOf(tcObject.get("_id")));
                        teamContainer.setOriginItemId((String) tcObject.get("originItemId"));
                        teamContainer.setDuplicateOfId((String) tcObject.get("duplicateOfId"));
                        teamContainer.setTeam(team);
                        teamContainer.setContainer(container);
                        teamContainer.setSequence(sequence);
                        // A team container is kept only when both its team and container are found
                        // in the preloaded maps with valid ids. Unknown references drop the whole
                        // entry.
                        if ((PropertyValidator.isValid(team)) && (PropertyValidator.isValid(team.getId()))
                                && (PropertyValidator.isValid(container)) && (PropertyValidator.isValid(container.getId()))) {
                            teamContainers.add(teamContainer);
                        }
                    }
                }
            }
        }
        return new Item(vo, null, status, issueType, parent, _itemLinks, _jiraLinks, teamContainers, null);
    }

    @RequestMapping(value = "/charts", method = RequestMethod.POST)
    public
    @ResponseBody
    ResponseEntity<Object> getActivityDataByRange(@RequestBody HashMap<String, String> param) {

        // The calculation runs in the background; the request returns at once
        Thread t = new Thread(() -> doChartsCalculation(param));
        // The request thread does not wait for this thread or its result.
        t.start();

        return null;
    }

}
