/*
 * Loads or creates the planning journey for a session and returns it with the session, board and
 * system roles, flagging daylight saving on each site as it goes. System roles are seeded on first
 * use by a shared helper that both the journey loader and the metadata builder call. Metadata and
 * per-user capacity views come from MongoDB aggregation pipelines run on raw collections through
 * MongoTemplate; errors there are logged and swallowed. User search merges a company-scoped query
 * with a tenant-scoped query for users without company links, both filtered by the same quoted
 * case-insensitive pattern and capped by one shared limit.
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
 * Registered under the bean name PiJourneyService, with every collaborator field-injected by
 * Spring.
 */
@Component("PiJourneyService")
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
     * Used wherever repositories are bypassed: raw collection lookups, aggregation pipelines and
     * the criteria-built user search.
     */
    @Autowired
    private MongoTemplate mongoTemplate;

    /**
     * The session is loaded first because the board id may fall back to its active board; that
     * fallback dereferences the session, so an unknown session id fails there rather than
     * returning an empty response.
     */
    @Override
    public HashMap<String, Object> getPiJourneyData(String sessionId, String sessionBoardId) {
        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        Session session = sessionRepository.findOne(sessionId);
        // A null, empty or literal "null" board id all mean "use the active board", which also
        // covers clients that send an absent value as text.
        if(sessionBoardId==null){
            sessionBoardId = session.getActiveSessionBoard();
        }else if(sessionBoardId.equals("") || sessionBoardId.equals("null")){
            sessionBoardId = session.getActiveSessionBoard();
        }
        SessionBoard sessionBoard = sessionBoardRepository.findById(sessionBoardId);
        PiJourney piJourney = piJourneyRepository.findBySessionId(sessionId);
        // The journey id is assigned before anything is saved so the new agenda can point back to
        // it. The agenda is saved first and then attached, so the saved journey holds the stored
        // agenda.
        if (!PropertyValidator.isValid(piJourney)) {
            piJourney = new PiJourney();
            piJourney.setSites(new ArrayList<PiSite>());
            piJourney.setDays(new ArrayList<>());
            piJourney.setId(ObjectId.get().toString());
            piJourney.setSessionId(sessionId);
            PiAgenda piAgenda = new PiAgenda();
            piAgenda.setPiJourneyId(piJourney.getId());
            piAgenda.setPiAgendaDays(new ArrayList<PiAgendaDay>());
            piAgenda = piAgendaRepository.save(piAgenda);
            piJourney.setAgenda(piAgenda);
            piJourney = piJourneyRepository.save(piJourney);
        }
        // The flag reflects the current moment and is only set on the in-memory sites; the journey
        // is not saved again here. Java maps an unknown zone id to GMT, which never observes
        // daylight time, so such a site gets false.
        for(PiSite site : piJourney.getSites()){
            TimeZone timeZone = TimeZone.getTimeZone(site.getTimeZone());
            if(timeZone.inDaylightTime( new Date())){
                site.setUseDst(true);
            }else{
                site.setUseDst(false);
            }

        }
        List<PiSystemRole> systemRoles = getSystemRoles();

        responseJson.put("journey",piJourney);
        responseJson.put("session",session);
        responseJson.put("sessionBoard",sessionBoard);
        responseJson.put("systemRoles",systemRoles);

        return responseJson;
    }

    /**
     * Iterates the days and calls getEvents without using the result, then returns the agenda as
     * loaded. If the repository yields null for an unknown id, the getPiAgendaDays call throws.
     */
    @Override
    public PiAgenda getPiAgendaData(String agendaId) {
        PiAgenda agenda = piAgendaRepository.findOne(agendaId);
        if(PropertyValidator.isValid(agenda.getPiAgendaDays())){
            for(PiAgendaDay day : agenda.getPiAgendaDays()){
                day.getEvents();
            }
        }
        return agenda;
    }

    /**
     * Returns the stored roles ordered by title. When none are stored, it seeds six built-in roles
     * flagged as system roles, saves them, and sorts the saved list in memory so callers get the
     * same order either way: Architect, Business Executive, Product Manager, Product Owner, RTE,
     * Scrum Master.
     */
    private List<PiSystemRole> getSystemRoles() {
        List<PiSystemRole> systemRoles = piSystemRoleRepository.findAllByOrderByTitleAsc();
        if (PropertyValidator.isValid(systemRoles)){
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
        // The list returned by save is kept, so the roles handed back are the saved ones.
        systemRoles = piSystemRoleRepository.save(systemRoles);
        systemRoles.sort(Comparator.comparing(PiSystemRole::getTitle));
        return systemRoles;
    }

    @Override
    public void changeState(SessionBoard currentSessionBoard, SessionBoard newSessionBoard, Map<String, String> containerNewIdByOldIdMap) {

    }

    /**
     * Roles are always present in the result; "users" is added only when the aggregation yields a
     * document, so any exception leaves a map with roles alone.
     */
    @Override
    public Map<String, Object> getPiJourneyMeta(String tenant) {
        Map<String, Object> meta = new HashMap<>();
        meta.put("roles", getSystemRoles());

        try {
            List<String> codes = new ArrayList<>();
            codes.add(User.UserType.ALM_JIRA.name());
            codes.add(User.UserType.ALM_TFS.name());

            // The pipeline matches the tenant's non-archived Jira or TFS users and projects a few
            // fields with _id turned into a string id. It then groups everything under one
            // constant key, merging one-entry objects keyed by fullName, and makes that merged
            // object the root. Users with full names X and Y become {X: {...}, Y: {...}}; when two
            // users share a full name, $mergeObjects keeps the later one.
            List<DBObject> pipe = new ArrayList<>();
            BasicDBObject where = new BasicDBObject();
            where.append("tenant", tenant);
            where.append("archive", new BasicDBObject("$ne", true));
            where.append("userType", new BasicDBObject("$in", codes));
            pipe.add(new BasicDBObject("$match", where));

            pipe.add(new BasicDBObject("$project", BasicDBObject.parse("{'id': {'$toString':'$_id'},'_id':0,'userName':1,'firstName':1,'lastName':1,'fullName':1,'email':1,'userType':1}}")));
            pipe.add(new BasicDBObject("$group",BasicDBObject.parse("{'_id':'','data':{'$mergeObjects':{'$arrayToObject':[[{'k':'$fullName','v':'$$ROOT'}]]}}}")));
            pipe.add(new BasicDBObject("$replaceRoot",BasicDBObject.parse("{'newRoot':'$data'}")));

            DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(User.class));
            AggregationOptions ao = AggregationOptions.builder().allowDiskUse(Boolean.TRUE).build();
            Cursor db=collection.aggregate(pipe, ao);
            // Grouping on a constant key gives at most one document, so a single hasNext check is
            // enough; with no matching users nothing comes back.
            if(db.hasNext()){
                meta.put("users",db.next().toMap());
            }
            db.close();
        }catch (Exception e){
            LOGGER.error(StringUtils.getTraceString(e));

        }


        return meta;
    }

    /**
     * Returns an empty list when the board's session has no live journey in the tenant, and null
     * when anything throws, including a null board or session, so callers can tell the two apart.
     */
    @Override
    public List<Object> findCapacitiesByAggregation(String tenant, SessionBoard board, List<String> teamIds,String groupBy) {
        try {
            List<Object> result = new ArrayList<>();

            Query query = null;
            query = new Query();
            query.addCriteria(Criteria.where("tenant").is(tenant));
            query.addCriteria(Criteria.where("archive").ne(true));
            // The $in has a single value here, so it acts as equality on the session id.
            query.addCriteria(Criteria.where("sessionId").in(board.getSession().getId()));
            DBObject journey = mongoTemplate.getCollection(KendisUtils.dbName(PiJourney.class)).findOne(query.getQueryObject());
            if (PropertyValidator.isValid(journey)) {
                String journeyId = String.valueOf(journey.get("_id"));

                List<DBObject> pipe = new ArrayList<>();
                BasicDBObject where = new BasicDBObject();
                where.append("archive", new BasicDBObject("$ne", true));
                // Each filter is added only when its value passes validation, so with no team ids
                // every team on the board is included.
                if (PropertyValidator.isValid(board.getId())) where.append("sessionBoardId", board.getId());
                if (PropertyValidator.isValid(journeyId)) where.append("piJourneyId", journeyId);
                if (PropertyValidator.isValid(teamIds)) where.append("teamId", new BasicDBObject("$in", teamIds));
                pipe.add(new BasicDBObject("$match", where));
                // The role is a DBRef, so its $id is joined to piSystemRole. The first unwind
                // keeps records with no role; the unwind on containersCapacity has no such option,
                // so records with a missing or empty capacity array drop out.
                pipe.add(BasicDBObject.parse("{'$lookup':{'from':'piSystemRole','localField':'systemRole.$id','foreignField':'_id','as':'systemRole'}}"));
                pipe.add(BasicDBObject.parse("{'$unwind':{'path':'$systemRole','preserveNullAndEmptyArrays':true}}"));
                pipe.add(BasicDBObject.parse("{'$unwind':'$containersCapacity'}"));

                // The first group gives one row per user and team: the role title from the first
                // record and the summed container capacity. For example, containers of 3 and 5 for
                // user U on team T give total 8.
                pipe.add(BasicDBObject.parse("{'$group':{'_id':{'userId':'$user.$id','teamId':'$teamId'}," +
                    "'role':{'$first':{'$toString':'$systemRole.title'}}, " +
                    "'total':{'$sum':'$containersCapacity.capacity'}}}"));
                // The second group gives one row per user, with a list of {k: teamId, v: {role,
                // capacity}} pairs ready for $arrayToObject.
                pipe.add(BasicDBObject.parse("{'$group':" +
                        "{'_id':'$_id.userId','data':" +
                            "{'$push':{'k':'$_id.teamId','v':{'role':'$role','capacity' :'$total'}}}}}"));
                // The user is joined by id; because this unwind does not keep empty arrays,
                // capacity rows whose user document is missing are dropped.
                pipe.add(BasicDBObject.parse("{'$lookup':{'from':'user','localField':'_id','foreignField':'_id','as':'user'}}"));
                pipe.add(BasicDBObject.parse("{'$unwind':'$user'}"));
                // The overall capacity is the sum of the per-team totals, and data becomes an
                // object keyed by team id. For example, T1 at 8 and T2 at 4 give capacity 12 and
                // data {T1: {role, capacity: 8}, T2: {role, capacity: 4}}.
                pipe.add(BasicDBObject.parse("{'$project':{'_id':0,'id':{'$toString':'$_id'},'user':'$user.fullName'," +
                        " 'userEmail':'$user.email' ," +
                        "'capacity':{'$sum':'$data.v.capacity'},'data':{'$arrayToObject':{'$map':{'input':'$data','as':'pair','in':['$$pair.k','$$pair.v']}}}}}"));

                DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(PiUserCapacity.class));
                AggregationOptions ao = AggregationOptions.builder().allowDiskUse(Boolean.TRUE).build();
                Cursor db = collection.aggregate(pipe, ao);
                while (db.hasNext()) {
                    result.add(db.next());
                }
                db.close();
            }
            return result;
        }catch(Exception e){
            LOGGER.error(StringUtils.getTraceString(e));
        }
        return null;
    }

    /**
     * Tenant and company come from the security context. A SecureUser principal supplies the
     * tenant from its context map and the company from the user context. The "apiUser" principal
     * reads both from the thread-local context. For any other principal both stay null and go into
     * the queries as null.
     */
    @Override
    public Map<String, Object> searchUsers(Map<String, Object> requestBody) throws Exception {
        Map<String, Object> responseJson = new HashMap<String, Object>();
        String tenant = null;
        String cid = null;
        if(SecurityContextHolder.getContext().getAuthentication().getPrincipal() instanceof SecureUser){
            SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
            tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));
            cid = UserContextUtil.getUserContext().getCurrentCompanyId();
        }else if("apiUser".equals(SecurityContextHolder.getContext().getAuthentication().getPrincipal())){
            tenant = (String) UserContextDTO.getFromLocalThread().get("apiKeyTenant");
            cid = (String) UserContextDTO.getFromLocalThread().get("apiKeyCompanyId");
        }

        String searchQurey = (String) requestBody.get("query");

        // Escape search input to prevent regex injection
        String safeQuery = searchQurey == null ? "" : Pattern.quote(searchQurey);

        // Read client-provided limit and clamp to a safe range
        int requestedLimit = 50;
        // A numeric string such as "75" parses to 75, a non-numeric string throws and keeps 50,
        // and a fractional number such as 12.7 truncates to 12.
        try {
            Object lim = requestBody.get("limit");
            if (lim instanceof Number) {
                requestedLimit = ((Number) lim).intValue();
            } else if (lim instanceof String) {
                requestedLimit = Integer.parseInt((String) lim);
            }
        } catch (Exception ignore) {
            // keep default if parsing fails
        }
        // Bounds the limit to 1..200: 0 becomes 1, 500 becomes 200, and 75 stays 75.
        int pageLimit = Math.max(1, Math.min(requestedLimit, 200));

        //make query to get the records
        Query query = new Query();
        // Both queries sort newest-updated first, so the merged list is two sorted runs, not one
        // global ordering.
        query.with(new Sort(Sort.Direction.DESC, "updatedOn"));
        query.limit(pageLimit);
        query.addCriteria(Criteria.where("archive").is(false));
        List<User> users1= null;
        Criteria criteria1=  new Criteria().orOperator(Criteria.where("userName").regex(safeQuery,"i") ,Criteria.where("fullName").regex(safeQuery,"i")
            , Criteria.where("email").regex(safeQuery,"i"));
        query.addCriteria(Criteria.where("rowStatus").is(0));
        query.addCriteria(criteria1);
        // The first query covers only users linked to the current company, without a tenant
        // filter.
        query.addCriteria(Criteria.where("userCompanies.company.id").is(cid));
        users1 = mongoTemplate.find(query, User.class);

        // If the list size is less than limit then get the remaining records(Individual users)
        if (users1.size() < pageLimit) {
            // The second query fetches only the shortfall: with pageLimit 50 and 30 company users
            // found, it asks for 20 more, so the combined list never exceeds pageLimit.
            int remaining = pageLimit - users1.size();
            List<User> users2= null;
            query = new Query();
            query.with(new Sort(Sort.Direction.DESC, "updatedOn"));
            query.limit(remaining);
            // Mongo equality with null matches documents where userCompanies is null or absent,
            // which picks out users without company links in the caller's tenant.
            query.addCriteria(Criteria.where("userCompanies").is(null));
            query.addCriteria(Criteria.where("tenant").is(tenant));
            query.addCriteria(Criteria.where("archive").is(false));
            query.addCriteria(Criteria.where("rowStatus").is(0));
            criteria1=  new Criteria().orOperator(Criteria.where("userName").regex(safeQuery,"i")
                ,Criteria.where("fullName").regex(safeQuery,"i")
                , Criteria.where("email").regex(safeQuery,"i"));
            query.addCriteria(criteria1);
            users2 = mongoTemplate.find(query, User.class);
            // Tenant-level users are appended after the company users, so company matches always
            // come first.
            if(PropertyValidator.isValid(users2)){
                users1.addAll(users2);
            }
        }
        responseJson.put("success", true);
        responseJson.put("users", users1);
        return responseJson;
    }
}
