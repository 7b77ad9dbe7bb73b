package com.bradevan.safe.persistence.repository;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mongodb.AggregationOptions;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.Cursor;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.bradevan.safe.alm.tfs.TFSTeamMapping;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.State;
import com.bradevan.safe.persistence.entity.TFSAlmConfigurations;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamSprintVelocity;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.service.SprintReportServics;
import com.bradevan.safe.utils.DBUtils;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

@Component("customRepository")
public class CustomRepositoryImpl<T> implements CustomRepository {

    @Autowired private MongoTemplate mongoTemplate;

    private static final Logger LOGGER = LoggerFactory.getLogger(CustomRepositoryImpl.class);

    @Autowired private TeamSprintVelocityRepository teamSprintVelocityRepository;

    @Autowired private SessionBoardRepository sessionBoardRepository;

    @Autowired private CompanyRepository companyRepository;

    @Autowired private SprintReportServics sprintReportServics;

    public void autoStartEndSprint(
            String uname,
            List<State> states,
            List<SessionBoard> boards,
            Collection<Container> sprints,
            boolean isSpillOver)
            throws Exception {

        // When states are given, the boards, sprints and user name passed in are replaced by the
        // sprints the scheduler query selects, the boards that hold them, and the auto-process
        // user code, so callers passing states can pass null for the rest.
        if (PropertyValidator.isValid(states)) {

            Query query = buildQuerySprints(isSpillOver);

            sprints = mongoTemplate.find(query, Container.class);

            boards = sessionBoardRepository.findByContainersIn(sprints);

            uname = EnumKendis.KENDIS_AUTO_PROCESS.getCode();
        }

        Map<String, Object> map = new HashMap<>();
        Map<String, String> sMap = new HashMap<>();
        if (PropertyValidator.isValid(sprints)) {

            Map<String, Boolean> autoSpints = new HashMap<>();

            for (Container sprint : sprints) {
                autoSpints.put(sprint.getId(), true);
            }

            Map<String, List<TeamSprintVelocity>> tsvByCompany = new HashMap<>();

            List<String> tids = new ArrayList<>();
            List<String> sids = new ArrayList<>();

            for (SessionBoard board : boards) {

                // Only a board that is its session's active board is processed; other boards
                // holding the same sprints add no teams, sprints or tenants.
                if (PropertyValidator.isValid(board.getSession())
                        && board.getId().equals(board.getSession().getActiveSessionBoard())) {

                    List<String> tids2 = new ArrayList<>();
                    List<String> sids2 = new ArrayList<>();

                    List<Team> bTeams = board.getTeams();

                    List<Container> bSprints = board.getContainers();

                    // tids gathers teams across all boards for the combined save, while tids2
                    // holds only this board's teams for its own parameter entry.
                    for (Team team : bTeams) {

                        tids.add(team.getId());
                        tids2.add(team.getId());
                    }

                    for (Container sprint : bSprints) {

                        // Only sprints from the input collection are taken, even if the board
                        // holds more; sMap keeps each one's session for report generation.
                        if (autoSpints.containsKey(sprint.getId())) {

                            sids.add(sprint.getId());
                            sids2.add(sprint.getId());
                            sMap.put(sprint.getId(), board.getSession().getId());
                        }
                    }

                    KendisUtils.putStartEndSprintParam(map, board, tids2, sids2);

                    // The tenant is registered with an empty list so that later only velocities of
                    // tenants with a processed board are grouped and pushed.
                    tsvByCompany.put(board.getTenant(), new ArrayList<TeamSprintVelocity>());
                }
            }

            // If no active board matched, nothing is saved, and no reports or pushes happen.
            if (!map.isEmpty()) {

                HashMap<String, Object> response =
                        saveSpillOverOver(uname, map, tids, sids, null, null, isSpillOver, null, null, true);

                // Reports are generated only for spill-over; a failure is logged and does not stop
                // the push below.
                try {
                    if (isSpillOver) {

                        for (Container sprint : sprints) {

                            if (sMap.containsKey(sprint.getId())) {

                                sprintReportServics.sprintReportGenration(
                                        sMap.get(sprint.getId()), sprint.getId(), null, null, uname);
                            }
                        }
                    }
                } catch (Exception e) {

                    LOGGER.error("Error in sprintReportGenration");
                    LOGGER.error(StringUtils.getTraceString(e));
                }

                try {

                    List<Company> companies = companyRepository.findByTenantIn(tsvByCompany.keySet());

                    // The audit map is removed so it is not serialized into the push messages.
                    response.remove("auditMap");

                    Gson gson = new GsonBuilder().setDateFormat(DateFormat.FULL, DateFormat.FULL).create();

                    List<TeamSprintVelocity> tsvs = (List<TeamSprintVelocity>) response.get("velocities");

                    for (TeamSprintVelocity tsv : tsvs) {

                        if (tsvByCompany.get(tsv.getTenant()) != null) {

                            tsvByCompany.get(tsv.getTenant()).add(tsv);
                        }
                    }

                    for (Company company : companies) {

                        if (tsvByCompany.get(company.getTenant()) != null) {

                            // The same response map is reused and its velocities swapped per
                            // company, so tenants A and B get two messages, each with only its own
                            // velocities.
                            response.put("velocities", tsvByCompany.get(company.getTenant()));

                            PushSender.sendPushMsg(company.getId(), gson.toJson(response));
                        }
                    }

                } catch (Exception e) {

                    LOGGER.error("Error in auto sprint start/end Scheduler push");
                    LOGGER.error(StringUtils.getTraceString(e));
                }
            }
        }
    }

    /**
     * Ends this board's given sprints as spill-over, skipping sprints already baselined and
     * spilled over.
     */
    public void forceEndSprints(String uname, SessionBoard board, List<Container> containers) throws Exception {

        List<String> bids = new ArrayList<>();
        List<String> tids = new ArrayList<>();

        bids.add(board.getId());

        for (Team team : board.getTeams()) {

            tids.add(team.getId());
        }

        Map<String, Container> sprints = new HashMap<>();

        for (Container sprint : containers) {

            sprints.put(sprint.getId(), sprint);
        }

        List<TeamSprintVelocity> tsvs =
                teamSprintVelocityRepository.findBySessionBoardIdInAndSprintIdInAndTeamIdIn(
                        bids, sprints.keySet(), tids);

        for (TeamSprintVelocity tsv : tsvs) {

            // A sprint is dropped once any one velocity record for this board's teams has both
            // baseline and spill-over date and audit log id set; a single complete record is
            // enough.
            if (sprints.containsKey(tsv.getSprintId())
                    && PropertyValidator.isValid(tsv.getLastBaseLineDate())
                    && PropertyValidator.isValid(tsv.getLastBaseLineAuditLogId())
                    && PropertyValidator.isValid(tsv.getLastSpillOverDate())
                    && PropertyValidator.isValid(tsv.getLastSpillOverAuditLogId())) {

                sprints.remove(tsv.getSprintId());
            }
        }

        // Null states make autoStartEndSprint use this board and the remaining sprints instead of
        // querying; if every sprint is already complete nothing runs.
        if (!sprints.isEmpty()) autoStartEndSprint(uname, null, new ArrayList<SessionBoard>() {{add(board);}}, sprints.values(), true);
    }

    /**
     * Returns the raw documents of the class's collection whose _id is in ids, without any
     * parsing.
     */
    public List<DBObject> getByObjectId(Collection ids, Class<?> clazz) throws Exception {

        List<DBObject> tcs = new ArrayList<DBObject>();

        Query query = new Query();
        query.addCriteria(Criteria.where("_id").in(ids));
        DBCursor dbc = mongoTemplate.getCollection(KendisUtils.dbName(clazz)).find(query.getQueryObject());

        tcs = dbc.toArray();

        dbc.close();

        return tcs;
    }

    /**
     * Each document is parsed; for each ref present, the referenced object's id is added to
     * refIds, which must not be null whenever refs is non-empty.
     */
    public List<DBObject> getByObjectId(
            List<Object> ids, Class<?> clazz, List<String> refs, Set<String> refIds) throws Exception {

        Query query = new Query();
        query.addCriteria(Criteria.where("_id").in(ids));
        DBCursor dbc = mongoTemplate.getCollection(KendisUtils.dbName(clazz)).find(query.getQueryObject());

        List<DBObject> result = new ArrayList<>();

        while (dbc.hasNext()) {
            DBObject dbo = dbc.next();

            // User documents have password, ALM credentials and preferences blanked before
            // parsing, so these fields are never returned.
            if (clazz.equals(User.class)) {

                dbo.put("password", null);
                dbo.put("almCredentials", null);
                dbo.put("userPreferences", null);
            }

            DBUtils.parseDocument(dbo);

            DBUtils.parseDbProperty(dbo, "conversations", true);
            DBUtils.parseDbProperty(dbo, "userCompanies", true);
            DBUtils.parseDbProperty(dbo, "workFlow", false);

            if (PropertyValidator.isValid(refs))
                for (String ref : refs) {
                    if (ref != null && dbo.containsField(ref)) {
                        DBUtils.parseDbProperty(dbo, ref, false);
                        // After parsing, the reference is expected to be a map carrying an id.
                        refIds.add((String) ((Map) dbo.get(ref)).get("id"));
                    }
                }

            // Nested Jira fields that carry only _id get it moved to id, with _id and
            // statusCategory cleared; fields that already have an id stay as they are.
            if (clazz.equals(ItemJiraDependency.class) && dbo.containsField("targetJiraIssue")) {

                Map issue = (Map) dbo.get("targetJiraIssue");
                Map fields = (Map) issue.get("fields");
                // Keys are copied so the loop walks a fixed list; only the inner field maps are
                // changed.
                List<String> keys = new ArrayList<>(fields.keySet());

                for (int i = 0; i < keys.size(); i++) {
                    String key = keys.get(i);
                    if (fields.get(key) != null && (fields.get(key) instanceof Map)) {

                        Map field = (Map) fields.get(key);

                        if (field != null && field.get("id") == null) {
                            field.put("id", field.get("_id"));
                            field.put("_id", null);
                            field.put("statusCategory", null);
                        }
                    }
                }
            }

            result.add(dbo);
        }

        return result;
    }

    /**
     * Loads only the team mappings of one ALM configuration; no other field of the returned object
     * is set, and null means no document matched.
     */
    @Override
    public TFSAlmConfigurations findTeamMappingByConfigurationId(String configId) {

        StringBuilder matchJson = new StringBuilder();

        matchJson
                .append("{")
                .append("    $match: {")
                .append("      _id: ObjectId(\"" + configId + "\")")
                .append("    }")
                .append("  },");

        BasicDBObject matchPipe = new BasicDBObject();
        // configId must be a 24-character hex string, or the ObjectId constructor throws
        // IllegalArgumentException before any query runs.
        matchPipe.append("$match", new BasicDBObject().append("_id", new ObjectId(configId)));

        ArrayList<DBObject> pipline = new ArrayList<DBObject>();
        pipline.add(matchPipe);

        StringBuilder filterJson = new StringBuilder();

        filterJson
                .append("{")
                .append("    $project: {")
                .append("      teamMappings: {")
                .append("        $map: {")
                .append("          input: \"$teamMappings\",")
                .append("          as: \"mapping\",")
                .append("          in: {")
                .append("            kendisTeamId: \"$$mapping.kendisTeamId\",")
                .append("            tfsAreaPath: \"$$mapping.tfsAreaPath\",")
                .append("            tfsAreaPathsForTeam: \"$$mapping.tfsAreaPathsForTeam\",")
                .append("            tfsBacklogIteration: \"$$mapping.tfsBacklogIteration\",")
                .append("            includeSubAreaPaths: \"$$mapping.includeSubAreaPaths\",")
                .append("            hasTeamProjectInAreaPath: \"$$mapping.hasTeamProjectInAreaPath\"")
                .append("          }")
                .append("        }")
                .append("      }")
                .append("    }")
                .append("  }");

        // The projection keeps _id plus exactly the mapping fields read below.
        BasicDBObject filterPipe = BasicDBObject.parse(filterJson.toString());

        pipline.add(filterPipe);

        DBCollection collection =
                mongoTemplate.getCollection(KendisUtils.dbName(TFSAlmConfigurations.class));

        AggregationOptions ao =
                AggregationOptions.builder().allowDiskUse(Boolean.TRUE).build();

        Cursor db = collection.aggregate(pipline, ao);

        // Only the first document is used, since an _id match yields at most one.
        if (db.hasNext()) {

            DBObject configObject = db.next();
            TFSAlmConfigurations almConfig = new TFSAlmConfigurations();
            if (configObject.containsKey("teamMappings")) {

                BasicDBList teamMappingsList = (BasicDBList) configObject.get("teamMappings");
                ArrayList<TFSTeamMapping> teamMappings = new ArrayList<>();
                // The list is attached before it is filled; mappings are added to that same
                // instance.
                almConfig.setTeamMappings(teamMappings);

                for (int i = 0; i < teamMappingsList.size(); i++) {

                    DBObject teamMappingObj = (DBObject) teamMappingsList.get(i);

                    TFSTeamMapping tm = new TFSTeamMapping();
                    teamMappings.add(tm);

                    tm.setKendisTeamId((String) teamMappingObj.get("kendisTeamId"));
                    tm.setTfsAreaPath((String) teamMappingObj.get("tfsAreaPath"));

                    if (teamMappingObj.containsKey("tfsAreaPathsForTeam")) {
                        BasicDBList tfsAreaPathsForTeamList =
                                (BasicDBList) teamMappingObj.get("tfsAreaPathsForTeam");
                        ArrayList<String> tfsAreaPathsForTeam = new ArrayList<>();
                        for (int j = 0; j < tfsAreaPathsForTeamList.size(); j++) {
                            String tfsAreaPathsForTeamValue = (String) tfsAreaPathsForTeamList.get(j);
                            tfsAreaPathsForTeam.add(tfsAreaPathsForTeamValue);
                        }
                        tm.setTfsAreaPathsForTeam(tfsAreaPathsForTeam);
                    }

                    // The Boolean flags are set only when present, otherwise the mapping's default
                    // stays.
                    if (teamMappingObj.containsKey("includeSubAreaPaths"))
                        tm.setIncludeSubAreaPaths((Boolean) teamMappingObj.get("includeSubAreaPaths"));
                    if (teamMappingObj.containsKey("hasTeamProjectInAreaPath"))
                        tm.setHasTeamProjectInAreaPath((Boolean) teamMappingObj.get("hasTeamProjectInAreaPath"));
                }
            }

            return almConfig;
        }

        return null;
    }

    /**
     * Returns Jira keys per filter id in batches and, when jiraIds is given, fills it with item id
     * to Jira id; with no user context the map is empty and jiraIds is untouched.
     */
    public Map<String, Object> findJiraItemsByFilter(String boardId, Collection filterIds, Map<String, String> jiraIds) {

        Map<String, Object> result = new HashMap<>();

        if (UserContextUtil.getUserContext() != null) {

            List<DBObject> pipe = new ArrayList<>();

            // Matches current-company items that are not archived (a missing flag also matches),
            // have a Jira id, belong to one of the filters, and reference the board through its
            // DBRef id.
            BasicDBObject where = new BasicDBObject();
            where.append("tenant", UserContextUtil.getUserContext().getCurrentCompany().getTenant());
            where.append("archive", new BasicDBObject("$ne", true));
            where.append("jiraId", BasicDBObject.parse("{'$exists' : true}"));
            where.append("jiraFilter", new BasicDBObject("$in", filterIds));
            where.append("sessionBoards.$id", new BasicDBObject("$in", new ArrayList<ObjectId>() {
                {
                    // boardId must be a valid ObjectId string, or this throws.
                    add(new ObjectId(boardId));
                }
            }));

            pipe.add(new BasicDBObject("$match", where));

            // The id and filter are converted to strings so each result reads as a string map and
            // can be keyed by filter id.
            pipe.add(
                    BasicDBObject.parse(
                            "{ '$project': { 'id': { '$toString': '$_id' }, '_id':0, 'jiraKey' : '$jiraKey', 'jiraId':'$jiraId','jiraFilter':{'$toString':'$jiraFilter'} }  }"));

            DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(Item.class));

            AggregationOptions ao =
                    AggregationOptions.builder().allowDiskUse(Boolean.TRUE).build();

            Cursor db = collection.aggregate(pipe, ao);


            while (db.hasNext()) {

                Map<String, String> map = (Map) db.next();
                List<List<String>> list = (List<List<String>>) result.get(map.get("jiraFilter"));

                if (jiraIds != null) {
                    jiraIds.put(map.get("id"), map.get("jiraId"));
                }

                if (list == null) {
                    list = new ArrayList<>();
                }

                // keys are grouped in batches of at most 100 per filter
                if (list.size() == 0
                        || list.get(list.size() - 1).size() == 100) {
                    // For example, 250 items of one filter give batches of 100, 100 and 50.
                    list.add(new ArrayList<>());
                }

                list.get(list.size() - 1).add(map.get("jiraKey"));

                result.put(map.get("jiraFilter"), list);
            }
        }


        return result;
    }
}
