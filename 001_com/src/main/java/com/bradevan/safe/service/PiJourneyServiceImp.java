/*
 * Serves the planning journey of a session: it loads the journey with its agenda, or creates both
 * on first use, sets each site's current daylight-saving flag, and puts the session, board and
 * system roles into one response map. The other methods read MongoDB directly, partly through raw
 * aggregation pipelines. They return tenant metadata with roles and ALM users keyed by full name,
 * per-user capacity summed per team for a board, and a case-insensitive user search limited to the
 * caller's company or tenant. Several methods share the system roles through a helper that seeds
 * six default roles when none are stored.
 */
package com.bradevan.safe.service;

import com.mongodb.AggregationOptions;
import com.mongodb.BasicDBObject;
import com.mongodb.Cursor;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.bradevan.safe.persistence.entity.PiAgenda;
import com.bradevan.safe.persistence.entity.PiAgendaDay;
import com.bradevan.safe.persistence.entity.PiJourney;
import com.bradevan.safe.persistence.entity.PiSite;
import com.bradevan.safe.persistence.entity.PiSystemRole;
import com.bradevan.safe.persistence.entity.PiUserCapacity;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.entity.dto.UserContextDTO;
import com.bradevan.safe.persistence.repository.AnswerRepository;
import com.bradevan.safe.persistence.repository.AnswerTemplateRepository;
import com.bradevan.safe.persistence.repository.PiAgendaDayRepository;
import com.bradevan.safe.persistence.repository.PiAgendaRepository;
import com.bradevan.safe.persistence.repository.PiDayRepository;
import com.bradevan.safe.persistence.repository.PiJourneyEventRepository;
import com.bradevan.safe.persistence.repository.PiJourneyRepository;
import com.bradevan.safe.persistence.repository.PiProgramRoleRepository;
import com.bradevan.safe.persistence.repository.PiSiteRepository;
import com.bradevan.safe.persistence.repository.PiSosRepository;
import com.bradevan.safe.persistence.repository.PiSystemRoleRepository;
import com.bradevan.safe.persistence.repository.PiTeamCapacityRepository;
import com.bradevan.safe.persistence.repository.PiUserCapacityRepository;
import com.bradevan.safe.persistence.repository.QuestionRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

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

/**
 * Registered under the bean name "PiJourneyService", so injection by that name resolves to this
 * class.
 */
@Component(value = "PiJourneyService")
public class PiJourneyServiceImp implements PiJourneyService {

    private static final Logger LOGGER = LoggerFactory.getLogger(PiJourneyServiceImp.class);

    @Autowired
    private SessionBoardRepository sessionBoardRepository;

    @Autowired
    private SessionRepository sessionRepository;

    @Autowired
    private PiJourneyRepository piJourneyRepository;

    @Autowired
    private PiDayRepository piDayRepository;

    @Autowired
    private PiSiteRepository piSiteRepository;

    @Autowired
    private PiAgendaRepository piAgendaRepository;

    @Autowired
    private PiAgendaDayRepository piAgendaDayRepository;

    @Autowired
    private PiJourneyEventRepository piJourneyEventRepository;

    @Autowired
    private PiProgramRoleRepository piProgramRoleRepository;

    @Autowired
    private QuestionRepository questionRepository;

    @Autowired
    private AnswerRepository answerRepository;

    @Autowired
    private PiSosRepository piSosRepository;

    @Autowired
    private AnswerTemplateRepository answerTemplateRepository;

    @Autowired
    private PiTeamCapacityRepository piTeamCapacityRepository;

    @Autowired
    private PiUserCapacityRepository piUserCapacityRepository;

    @Autowired
    private PiSystemRoleRepository piSystemRoleRepository;

    /**
     * Used where the repositories are bypassed: raw collection lookups, aggregation pipelines and
     * criteria queries on users.
     */
    @Autowired
    private MongoTemplate mongoTemplate;

    @Override
    public HashMap<String, Object> getPiJourneyData(String sessionId, String sessionBoardId) {
        HashMap<String, Object> responseJson = new HashMap<>();
        Session session = sessionRepository.findOne(sessionId);

        // A null id, an empty id and the literal text "null" are all treated as no board chosen,
        // so the session's active board is used instead.
        if (sessionBoardId==null) {
            sessionBoardId = session.getActiveSessionBoard();
        } else if (sessionBoardId.equals("") || sessionBoardId.equals("null")) {
            sessionBoardId = session.getActiveSessionBoard();
        }

        SessionBoard sessionBoard = sessionBoardRepository.findById(sessionBoardId);

        PiJourney piJourney = piJourneyRepository.findBySessionId(sessionId);

        // First visit for this session, so an empty journey and its agenda are built. The id is
        // generated up front so the agenda can point back to the journey before either is saved.
        // The agenda is saved first so the journey keeps the stored agenda.
        if (!PropertyValidator.isValid(piJourney)) {
            piJourney = new PiJourney();
            piJourney.setSites(new ArrayList<>());
            piJourney.setDays(new ArrayList<>());
            piJourney.setId(ObjectId.get().toString());
            piJourney.setSessionId(sessionId);

            PiAgenda piAgenda = new PiAgenda();
            piAgenda.setPiJourneyId(piJourney.getId());
            piAgenda.setPiAgendaDays(new ArrayList<>());

            piAgenda = piAgendaRepository.save(piAgenda);
            piJourney.setAgenda(piAgenda);

            piJourney = piJourneyRepository.save(piJourney);

        }

        // The flag is worked out for the current moment on every call and is only set on the
        // returned objects; nothing here saves it. An unknown zone id makes TimeZone fall back to
        // GMT, which has no daylight time, so the flag becomes false.
        for (PiSite site: piJourney.getSites()) {
            TimeZone timeZone = TimeZone.getTimeZone(site.getTimeZone());
            if(timeZone.inDaylightTime(new Date())){
                site.setUseDst(true);
            } else {
                site.setUseDst(false);
            }
        }

        List<PiSystemRole> systemRoles = getSystemRoles();
        responseJson.put("journey", piJourney);

        responseJson.put("session", session);

        responseJson.put("sessionBoard", sessionBoard);

        responseJson.put("systemRoles", systemRoles);

        return responseJson;
    }

    @Override
    public PiAgenda getPiAgendaData(String agendaId) {
        PiAgenda agenda = piAgendaRepository.findOne(agendaId);

        // Days are walked only when the list is valid, so an agenda with no days is returned as it
        // is.
        if (PropertyValidator.isValid(agenda.getPiAgendaDays())) {
            for (PiAgendaDay day: agenda.getPiAgendaDays()) {
                // touches the events so they are loaded with the agenda
                day.getEvents();
            }
        }

        return agenda;
    }

    /**
     * Returns the stored roles in title order. When none exist, it creates the six built-in roles,
     * flags each as a system role, saves them and sorts the saved list by title: Architect,
     * Business Executive, Product Manager, Product Owner, RTE, Scrum Master.
     */
    private List<PiSystemRole> getSystemRoles() {
        List<PiSystemRole> systemRoles = piSystemRoleRepository.findAllByOrderByTitleAsc();
        if (PropertyValidator.isValid(systemRoles)) {
            return systemRoles;
        }
        systemRoles = new ArrayList<>();
        PiSystemRole role1 = new PiSystemRole("RTE");
        role1.setIsSystem(true);
        systemRoles.add(role1);
        PiSystemRole role2 = new PiSystemRole("Business Executive");
        role2.setIsSystem(true);
        systemRoles.add(role2);
        PiSystemRole role3 = new PiSystemRole("Product Manager");
        role3.setIsSystem(true);
        systemRoles.add(role3);
        PiSystemRole role4 = new PiSystemRole("Architect");
        role4.setIsSystem(true);
        systemRoles.add(role4);
        PiSystemRole role5 = new PiSystemRole("Scrum Master");
        role5.setIsSystem(true);
        systemRoles.add(role5);
        PiSystemRole role6 = new PiSystemRole("Product Owner");
        role6.setIsSystem(true);
        systemRoles.add(role6);
        systemRoles = piSystemRoleRepository.save(systemRoles);
        // Sorting in memory makes the seeded list match the title order of the repository query;
        // the comparison is case-sensitive String order.
        systemRoles.sort(Comparator.comparing(PiSystemRole::getTitle));
        return systemRoles;
    }

    @Override
    public void changeState(SessionBoard currentSessionBoard, SessionBoard newSessionBoard, Map<String, String> containerNewIdByOldIdMap) {
    }

    /**
     * The map always holds "roles". "users" is added only when the aggregation yields a document,
     * and a failure in the user part is logged while the roles are still returned.
     */
    @Override
    public Map<String, Object> getPiJourneyMeta(String tenant) {
        Map<String, Object> meta = new HashMap<>();
        meta.put("roles", getSystemRoles());
        try {
            List<String> codes = new ArrayList<String>();
            codes.add(User.UserType.ALM_JIRA.name());
            codes.add(User.UserType.ALM_TFS.name());

            List<DBObject> pipe = new ArrayList<>();

            // Matches users of the given tenant that are not archived and whose type is one of the
            // two ALM types listed above.
            BasicDBObject where = new BasicDBObject();
            where.append("tenant", tenant);
            where.append("archive", new BasicDBObject("$ne", true));
            where.append("userType", new BasicDBObject("$in", codes));

            pipe.add(new BasicDBObject("$match", where));

            pipe.add(new BasicDBObject("$project", BasicDBObject.parse("{'id': {'$toString':'$_id'},'_id':0,'userName':1,'firstName':1,'lastName':1,'fullName':1,'email':1,'userType':1}}")));
            // A constant group key puts every matched user into one group, and each user becomes a
            // one-entry object keyed by full name. Merging those objects gives a single map from
            // full name to user, so two users with the same full name leave only the entry merged
            // last.
            pipe.add(new BasicDBObject("$group", BasicDBObject.parse("{'_id':'','data':{'$mergeObjects':{'$arrayToObject':[[{'k':'$fullName','v':'$$ROOT'}]]}}}")));
            // Lifts that map to the document root so the cursor returns it directly.
            pipe.add(new BasicDBObject("$replaceRoot", BasicDBObject.parse("{'newRoot':'$data'}")));

            DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(User.class));
            // Disk use is allowed so the group stage can exceed the server's in-memory limit.
            AggregationOptions ao = AggregationOptions.builder().allowDiskUse(Boolean.TRUE).build();
            Cursor db = collection.aggregate(pipe, ao);
            // The grouping yields at most one document, so one next() is enough; when no user
            // matches there is none and "users" is left out.
            if (db.hasNext()) {
                meta.put("users", db.next().toMap());
            }
            db.close();
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
        return meta;
    }

    @Override
    public List<Object> findCapacitiesByAggregation(String tenant, SessionBoard board, List<String> teamIds, String groupBy) {
        try {
            List<Object> result = new ArrayList<>();
            Query query = null;

            query = new Query();
            query.addCriteria(Criteria.where("tenant").is(tenant));
            query.addCriteria(Criteria.where("archive").ne(true));
            query.addCriteria(Criteria.where("sessionId").in(board.getSession().getId()));

            // The journey is found through the board's session, not the board itself, within the
            // tenant and skipping archived ones.
            DBObject journey = mongoTemplate.getCollection(KendisUtils.dbName(PiJourney.class)).findOne(query.getQueryObject());
            if (PropertyValidator.isValid(journey)) {
                String journeyId =  String.valueOf(journey.get("_id"));

                List<DBObject> pipe = new ArrayList<>();

                BasicDBObject where = new BasicDBObject();
                where.append("archive", new BasicDBObject("$ne", true));

                // Each filter is added only when its value is valid, so without team ids the
                // capacities of all teams are included.
                if (PropertyValidator.isValid(board.getId())) {
                    where.append("sessionBoardId", board.getId());
                }
                if (PropertyValidator.isValid(journeyId)) {
                    where.append("piJourneyId", journeyId);
                }
                if (PropertyValidator.isValid(teamIds)) {
                    where.append("teamId", new BasicDBObject("$in", teamIds));
                }

                pipe.add(new BasicDBObject("$match", where));

                // Resolves the referenced system role by its reference id; the following unwind
                // keeps capacities that have no role, so those users are not dropped.
                pipe.add(BasicDBObject.parse("{'$lookup':{'from':'piSystemRole','localField':'systemRole.$id','foreignField':'_id','as':'systemRole'}}"));

                pipe.add(BasicDBObject.parse("{'$unwind':{'path':'$systemRole','preserveNullAndEmptyArrays':true}}"));
                // Because empties are not preserved here, a user capacity with no container
                // entries produces no rows.
                pipe.add(BasicDBObject.parse("{'$unwind':'$containersCapacity'}"));
                // Sums container capacities per user and team and keeps the first role title, e.g.
                // a user in team A with entries 3 and 5 gets total 8.
                pipe.add(BasicDBObject.parse("{'$group':{'_id':{'userId':'$user.$id','teamId':'$teamId'},'role':{'$first':{'$toString':'$systemRole.title'}}, 'total':{'$sum':'$containersCapacity.capacity'}}}"));
                // Collects each user's teams as pairs of team id to role and capacity.
                pipe.add(BasicDBObject.parse("{'$group':{'_id':'$_id.userId','data':{'$push':{'k':'$_id.teamId','v':{'role':'$role','capacity' :'$total'}}}}}"));
                pipe.add(BasicDBObject.parse("{'$lookup':{'from':'user','localField':'_id','foreignField':'_id','as':'user'}}"));
                // Rows whose user id matches no user document are dropped here.
                pipe.add(BasicDBObject.parse("{'$unwind':'$user'}"));
                // Outputs name, email, the capacity summed over all teams, and the pairs turned
                // into an object keyed by team id. Adding team B at 2 to the example gives
                // capacity 10 and data {A: {role, capacity 8}, B: {role, capacity 2}}.
                pipe.add(BasicDBObject.parse("{'$project':{'_id':0,'id':{'$toString':'$_id'},'user':'$user.fullName', 'userEmail':'$user.email' ,'capacity':{'$sum':'$data.v.capacity'},'data':{'$arrayToObject':{'$map':{'input':'$data','as':'pair','in':['$$pair.k','$$pair.v']}}}}}"));

                DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(PiUserCapacity.class));
                AggregationOptions ao = AggregationOptions.builder().allowDiskUse(Boolean.TRUE).build();
                Cursor db = collection.aggregate(pipe, ao);
                while (db.hasNext()) {
                    result.add(db.next());
                }
                db.close();
            }

            return result;
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
        return null;
    }

    @Override
    public Map<String, Object> searchUsers(Map<String, Object> requestBody) throws Exception {
        Map<String, Object> responseJson = new HashMap<String, Object>();
        String tenant = null;
        String cid = null;
        // Tenant and company id come from the principal. A SecureUser supplies its context map and
        // current company, the "apiUser" principal supplies values stored on the thread for the
        // API key, and any other principal leaves both null.
        if (SecurityContextHolder.getContext().getAuthentication().getPrincipal() instanceof SecureUser) {
            SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
            tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));
            cid = UserContextUtil.getUserContext().getCurrentCompanyId();
        } else if ("apiUser".equals(SecurityContextHolder.getContext().getAuthentication().getPrincipal())) {
            tenant = (String) UserContextDTO.getFromLocalThread().get("apiKeyTenant");
            cid = (String) UserContextDTO.getFromLocalThread().get("apiKeyCompanyId");
        }
        String searchQurey = (String) requestBody.get("query");
        // search text is matched literally, not as a regular expression
        if (searchQurey != null) {
            searchQurey = Pattern.quote(searchQurey);
        }
        // First search: active, non-archived users linked to the caller's company, most recently
        // updated first.
        Query query = new Query();
        query.with(new Sort(Sort.Direction.DESC, new String[] { "updatedOn" }));
        query.addCriteria(Criteria.where("archive").is(Boolean.valueOf(false)));

        String options = "i";
        Criteria criteria1 = (new Criteria()).orOperator(new Criteria[] { Criteria.where("userName").regex(searchQurey, options), 
        		Criteria.where("fullName").regex(searchQurey, options), Criteria.where("email").regex(searchQurey, options) });

        query.addCriteria(Criteria.where("rowStatus").is(0));
        query.addCriteria(criteria1);
        query.addCriteria(Criteria.where("userCompanies.company.id").is(cid));
       
        List<User> users1 = mongoTemplate.find(query, User.class);

        // Second search: users with no company links at all, matched by tenant instead of company.
        query = new Query();
        query.with(new Sort(Sort.Direction.DESC, new String[] { "updatedOn" }));
        query.addCriteria(Criteria.where("userCompanies").is(null));
        query.addCriteria(Criteria.where("tenant").is(tenant));
        query.addCriteria(Criteria.where("archive").is(Boolean.valueOf(false)));
        query.addCriteria(Criteria.where("rowStatus").is(0));

        options = "i";
        criteria1 = (new Criteria()).orOperator(new Criteria[] { Criteria.where("userName").regex(searchQurey, options), 
        		Criteria.where("fullName").regex(searchQurey, options), Criteria.where("email").regex(searchQurey, options) });
        query.addCriteria(criteria1);
        
        List<User> users2 = mongoTemplate.find(query, User.class);

        

        // Company users come first, then tenant-only users, each part in its own updatedOn order;
        // the combined list is not sorted again.
        if (PropertyValidator.isValid(users2))
            users1.addAll(users2);
        
        responseJson.put("success", Boolean.valueOf(true));

        responseJson.put("users", users1);

        return responseJson;
    }

}
