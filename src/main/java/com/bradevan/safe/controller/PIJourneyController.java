package com.bradevan.safe.controller;
import com.bradevan.safe.alm.jira.ImportUtil;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.persistence.entity.StateScheme;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.AnswerRepository;
import com.bradevan.safe.persistence.repository.AnswerTemplateRepository;
import com.bradevan.safe.persistence.repository.ContainerRepository;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.PiAgendaDayRepository;
import com.bradevan.safe.persistence.repository.PiAgendaRepository;
import com.bradevan.safe.persistence.repository.PiDayRepository;
import com.bradevan.safe.persistence.repository.PiJourneyEventRepository;
import com.bradevan.safe.persistence.repository.PiJourneyEventTemplateRepository;
import com.bradevan.safe.persistence.repository.PiJourneyRepository;
import com.bradevan.safe.persistence.repository.PiProgramRoleRepository;
import com.bradevan.safe.persistence.repository.PiSiteRepository;
import com.bradevan.safe.persistence.repository.PiSosRepository;
import com.bradevan.safe.persistence.repository.PiSystemRoleRepository;
import com.bradevan.safe.persistence.repository.PiTeamBreakoutRepository;
import com.bradevan.safe.persistence.repository.PiTeamCapacityRepository;
import com.bradevan.safe.persistence.repository.PiUserCapacityRepository;
import com.bradevan.safe.persistence.repository.QuestionRepository;
import com.bradevan.safe.persistence.repository.ServerCacheRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.StateSchemeRepository;
import com.bradevan.safe.persistence.repository.TeamSprintVelocityRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.service.ExportService;
import com.bradevan.safe.service.PiJourneyService;
import com.bradevan.safe.service.UserService;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.PiAgenda;
import com.bradevan.safe.persistence.entity.PiAgendaDay;
import com.bradevan.safe.persistence.entity.PiDay;
import com.bradevan.safe.persistence.entity.PiJourney;
import com.bradevan.safe.persistence.entity.PiJourneyEvent;
import com.bradevan.safe.persistence.entity.PiJourneyEventTemplate;
import com.bradevan.safe.persistence.entity.PiSite;
import com.bradevan.safe.persistence.entity.PiTeamBreakout;
import com.bradevan.safe.persistence.entity.ServerCache;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.entity.dto.UserContextDTO;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import java.util.Collections;
import java.util.Comparator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bradevan.safe.persistence.entity.PiProgramRole;
import com.bradevan.safe.persistence.entity.PiSystemRole;
import com.bradevan.safe.persistence.entity.PiTeamCapacity;
import com.bradevan.safe.persistence.entity.PiUserCapacity;
import com.bradevan.safe.persistence.entity.Team;
import java.io.IOException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Whitelist;
import com.bradevan.safe.persistence.entity.BaseEntity;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.PiContainerCapacity;
import com.bradevan.safe.persistence.entity.PiTeamBreakoutTeam;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.TeamSprintVelocity;
import com.bradevan.safe.utils.PushSender;
import java.util.stream.Collectors;
import org.json.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.bradevan.safe.persistence.entity.Answer;
import com.bradevan.safe.persistence.entity.AnswerTemplate;
import com.bradevan.safe.persistence.entity.Option;
import com.bradevan.safe.persistence.entity.PiSos;
import com.bradevan.safe.persistence.entity.Question;
import com.google.common.base.Splitter;
import com.bradevan.safe.utils.AlmUtils;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.UUID;
import javax.servlet.http.HttpServletRequest;

/**
 * REST controller for PI journeys, served under /pijourney. Holds the injected repositories and
 * services, the default JSON templates for PI journey days and agendas, and helpers for the
 * default state scheme and new Mongo identifiers.
 */
@RestController
@RequestMapping("/pijourney")
public class PIJourneyController {
    /**
     * One static logger for the class, named after PIJourneyController, shared by every instance.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(PIJourneyController.class);

    /**
     * These fields are filled by field injection. Spring sets them after the constructor has run,
     * so a constructor must not use any of them. All of them are set before a request reaches the
     * controller.
     */
    @Autowired private StateSchemeRepository stateSchemeRepository;
    @Autowired private PiJourneyRepository piJourneyRepository;
    @Autowired private PiDayRepository piDayRepository;
    @Autowired private PiSiteRepository piSiteRepository;
    @Autowired private PiAgendaRepository piAgendaRepository;
    @Autowired private PiAgendaDayRepository piAgendaDayRepository;
    @Autowired private PiJourneyEventRepository piJourneyEventRepository;
    @Autowired private PiJourneyEventTemplateRepository piJourneyEventTemplateRepository;
    @Autowired private SessionBoardRepository sessionBoardRepository;
    @Autowired private SessionRepository sessionRepository;
    @Autowired private Environment env;
    @Autowired private UserRepository userRepository;
    @Autowired private TFSUtils tfsUtils;
    @Autowired private AlmAccountRepository almAccountRepository;
    @Autowired private PiSystemRoleRepository piSystemRoleRepository;
    @Autowired private PiProgramRoleRepository piProgramRoleRepository;
    @Autowired private QuestionRepository questionRepository;
    @Autowired private AnswerRepository answerRepository;
    @Autowired private PiSosRepository piSosRepository;
    @Autowired private AnswerTemplateRepository answerTemplateRepository;
    @Autowired private PiTeamCapacityRepository piTeamCapacityRepository;
    @Autowired private PiUserCapacityRepository piUserCapacityRepository;
    @Autowired private PiTeamBreakoutRepository piTeamBreakoutRepository;
    @Autowired private ContainerRepository containerRepository;
    /**
     * Used directly where criteria are built at run time, such as the user listing with its
     * or-clause and the export's team lookups by id list.
     */
    @Autowired private MongoTemplate mongoTemplate;
    @Autowired private ImportUtil importUtil;
    /**
     * Besides the request handlers, this service is also called from the thread started in
     * updateTeamCapacity, where it aggregates capacities for the push message.
     */
    @Autowired private PiJourneyService piJourneyService;
    /**
     * Holds one velocity record per sprint container and team on a board; updateTeamCapacity
     * rewrites these records and fetchTeamSprintVelocity reads them.
     */
    @Autowired private TeamSprintVelocityRepository teamSprintVelocityRepository;
    /**
     * Stores share tokens: each entry's key is a random token and its value the share parameters,
     * written by createShareUrl and read by the public_share handlers.
     */
    @Autowired private ServerCacheRepository serverCacheRepository;
    /**
     * Supplies the title lookup that saveSystemRole uses for its duplicate check.
     */
    @Autowired private CustomRepository<Object> customRepository;
    @Autowired private UserService userService;
    @Autowired private ExportService exportService;

    /**
     * Default working days for a two-day PI journey, one object per day with a title and working
     * hours. On the fractional-hour scale, 9.0 to 18.0 is a nine-hour day. The entries are written
     * in order, Day 1 before Day 2.
     */
    private String pfvDays2 = "[" +
            "{\"title\":\"Day 1\",\"startTime\":9.0,\"endTime\":18.0}," +
            "{\"title\":\"Day 2\",\"startTime\":9.0,\"endTime\":18.0}" +
            "]";

    /**
     * Same shape as pfvDays2 with a third day added. The number of objects in the array equals the
     * number of days, three here, and each day again runs from 9.0 to 18.0.
     */
    private String pfvDays3 = "["+
            "{\"title\":\"Day 1\",\"startTime\":9.0,\"endTime\":18.0}," +
            "{\"title\":\"Day 2\",\"startTime\":9.0,\"endTime\":18.0}," +
            "{\"title\":\"Day 3\",\"startTime\":9.0,\"endTime\":18.0}" +
            "]";

    /**
     * Two day entries, the same count as pfvDays2. Each entry is an object with an events array,
     * and every event carries start and end times, a title, a type and a sequence. Times are
     * fractional hours, so 14 to 14.25 is a quarter-hour vote and 14.25 to 16.5 lasts two and a
     * quarter hours. Within a day the sequence values step by 1000, which leaves 999 unused values
     * between neighbours. Event types used across these templates are "event", "breakout" and
     * "break".
     */
    private String pfvAgendaDays2 = "[" +
            "{\"events\":[" +
            "{\"startTime\":8,\"endTime\":9,\"title\":\"Business Context\",\"type\":\"event\",\"color\":\"#00B890\",\"description\":\"State of the business and upcoming objectives\",\"attachments\":[],\"rooms\":[],\"category\":\"agenda\",\"sequence\":1000,\"presenters\":[]},"+
            "{\"startTime\":9,\"endTime\":10.5,\"title\":\"Product/Solution Vision\",\"type\":\"event\",\"color\":\"#FF8B2E\",\"description\":\"Vision and prioritized features\",\"attachments\":[],\"rooms\":[],\"category\":\"agenda\",\"sequence\":2000,\"presenters\":[]},"+
            "{\"startTime\":10.5,\"endTime\":11.5,\"title\":\"Architecture Vision & development practices\",\"type\":\"event\",\"color\":\"#008AE3\",\"description\":\"Architecture, common frameworks, etc\",\"attachments\":[],\"rooms\":[],\"category\":\"agenda\",\"sequence\":3000,\"presenters\":[]},"+
            "{\"startTime\":11.5,\"endTime\":13,\"title\":\"Planning context and lunch\",\"type\":\"event\",\"color\":\"#869193\",\"description\":\"Facilitator explains planning process\",\"attachments\":[],\"rooms\":[],\"category\":\"agenda\",\"sequence\":4000,\"presenters\":[]},"+
            "{\"startTime\":13,\"endTime\":16,\"title\":\"Team breakouts\",\"type\":\"breakout\",\"color\":\"#AF385A\",\"description\":\"Teams develop draft plans and identify risks and impediments\\nArchitects and Product Managers circulate\",\"attachments\":[],\"rooms\":[],\"category\":\"agenda\",\"sequence\":5000,\"presenters\":[]},"+
            "{\"startTime\":16,\"endTime\":17,\"title\":\"Draft plan review\",\"type\":\"event\",\"color\":\"#FFE93A\",\"description\":\"Teams present draft plans, risks, and impediments\",\"attachments\":[],\"rooms\":[],\"category\":\"agenda\",\"sequence\":6000,\"presenters\":[]},"+
            "{\"startTime\":17,\"endTime\":18,\"title\":\"Management review & problem solving\",\"type\":\"event\",\"color\":\"#FF8B2E\",\"description\":\"Adjustments made based on challenges, risks, and impediments\",\"attachments\":[],\"rooms\":[],\"category\":\"agenda\",\"sequence\":7000,\"presenters\":[]}"+
            "]},"+
            "{\"events\":[" +
            "{\"startTime\":8,\"endTime\":9,\"title\":\"Planning adjustments\",\"type\":\"event\",\"color\":\"#00B890\",\"description\":\"Planning adjustments made based on previous day's management meeting\",\"attachments\":[],\"rooms\":[],\"category\":\"agenda\",\"sequence\":1000,\"presenters\":[]},"+
            "{\"startTime\":9,\"endTime\":11,\"title\":\"Team Breakouts\",\"type\":\"breakout\",\"color\":\"#FF8B2E\",\"description\":\"Teams develop final plans and refine risks impediments\\nBusiness Owners circulate and assign business value to team objectives\",\"attachments\":[],\"rooms\":[],\"category\":\"agenda\",\"sequence\":2000,\"presenters\":[]},"+
            "{\"startTime\":11,\"endTime\":13,\"title\":\"Final plan review & lunch\",\"type\":\"event\",\"color\":\"#008AE3\",\"description\":\"Teams present final plans, risks, and impediments\",\"attachments\":[],\"rooms\":[],\"category\":\"agenda\",\"sequence\":3000,\"presenters\":[]},"+
            "{\"startTime\":13,\"endTime\":14,\"title\":\"Program Risks\",\"type\":\"event\",\"color\":\"#869193\",\"description\":\"Remaining program-level risks are discussed and roamed\",\"attachments\":[],\"rooms\":[],\"category\":\"agenda\",\"sequence\":4000,\"presenters\":[]},"+
            "{\"startTime\":14,\"endTime\":14.25,\"title\":\"PI confidence vote\",\"type\":\"event\",\"color\":\"#AF385A\",\"description\":\"Team and program confidence vote\",\"attachments\":[],\"rooms\":[],\"category\":\"agenda\",\"sequence\":5000,\"presenters\":[]},"+
            "{\"startTime\":14.25,\"endTime\":16.5,\"title\":\"Plan rework if necessary\",\"type\":\"event\",\"color\":\"#FFE93A\",\"description\":\"If necessary, planning continues until commitment is achieved\",\"attachments\":[],\"rooms\":[],\"category\":\"agenda\",\"sequence\":6000,\"presenters\":[]},"+
            "{\"startTime\":16.5,\"endTime\":17,\"title\":\"Planning retrospective & moving forward\",\"type\":\"event\",\"color\":\"#FF8B2E\",\"description\":\"Retrospective\\nMoving Forward\\nFinal Instructions\",\"attachments\":[],\"rooms\":[],\"category\":\"agenda\",\"sequence\":7000,\"presenters\":[]}"+
            "]}"+
            "]";

    /**
     * Three day entries, the same count as pfvDays3. Times are hours of the day with fractions, as
     * in the other templates. For example, 10.75 to 11.25 is a half-hour slot and 13 to 13.25 is a
     * quarter hour. Some descriptions hold typographic quotes and a typographic dash. These are
     * non-ASCII, so this file has to be compiled as UTF-8, or the text stored from this template
     * changes.
     */
    private String pfvAgendaDays3 = "[" +
            "{\"events\":[" +
            "{\"startTime\":8,\"endTime\":8.5,\"title\":\"Opening\",\"type\":\"event\",\"color\":\"#00B890\",\"description\":\"Introduction, agenda, objectives, and working agreements (Facilitator)\\nPlanning Context and Deliverables (Facilitator)\\nART and PI Planning context as needed (Facilitator)\\nReview of release cadence -Iterations and PIs (Facilitator)\",\"attachments\":[],\"rooms\":[],\"category\":\"agenda\",\"sequence\":1000,\"presenters\":[]},"+
            "{\"startTime\":8.5,\"endTime\":9,\"title\":\"Business Context\",\"type\":\"event\",\"color\":\"#FF8B2E\",\"description\":\"State of the business (Executive)\\nUpcoming objectives (Executive)\",\"attachments\":[],\"rooms\":[],\"category\":\"agenda\",\"sequence\":2000,\"presenters\":[]},"+
            "{\"startTime\":9,\"endTime\":10.5,\"title\":\"Product/Solution Vision\",\"type\":\"event\",\"color\":\"#008AE3\",\"description\":\"Vision of solution, products/services, and prioritized features (Product Management)\\nVision of solution features or components (Individual Solution Owners)\",\"attachments\":[],\"rooms\":[],\"category\":\"agenda\",\"sequence\":3000,\"presenters\":[]},"+
            "{\"startTime\":10.5,\"endTime\":10.75,\"title\":\"Break\",\"type\":\"break\",\"color\":\"#869193\",\"description\":\"\",\"attachments\":[],\"rooms\":[],\"category\":\"agenda\",\"sequence\":4000,\"presenters\":[]},"+
            "{\"startTime\":10.75,\"endTime\":11.25,\"title\":\"Architecture Vision\",\"type\":\"event\",\"color\":\"#AF385A\",\"description\":\"Vision for architecture, new architecture epics, common frameworks, NFRs (Technology Office, System Architect)\",\"attachments\":[],\"rooms\":[],\"category\":\"agenda\",\"sequence\":5000,\"presenters\":[]},"+
            "{\"startTime\":11.25,\"endTime\":11.75,\"title\":\"Development Practices\",\"type\":\"event\",\"color\":\"#FFE93A\",\"description\":\"Updates on project setup, agile tooling, improvements in engineering practices, etc. (Development Management)\",\"attachments\":[],\"rooms\":[],\"category\":\"agenda\",\"sequence\":6000,\"presenters\":[]},"+
            "{\"startTime\":11.75,\"endTime\":12.25,\"title\":\"Planning Requirements\",\"type\":\"event\",\"color\":\"#FF8B2E\",\"description\":\"Specific planning process, draft plan acceptance criteria, etc. (Facilitator)\",\"attachments\":[],\"rooms\":[],\"category\":\"agenda\",\"sequence\":7000,\"presenters\":[]},"+
            "{\"title\":\"Meal Break\",\"startTime\":12.25,\"endTime\":13,\"type\":\"break\",\"category\":\"agenda\",\"attachments\":[],\"rooms\":[],\"category\":\"agenda\",\"sequence\":8000,\"presenters\":[]},"+
            "{\"title\":\"Team Breakouts (1 of 2)\",\"startTime\":13,\"endTime\":16,\"type\":\"breakout\",\"description\":\"Features broken into stories (each team)\\nPI plan and objectives drafted (each team)\\nRisks and impediments identified (each team)\\nHourly Scrum of Scrums checkpoint to discuss planning status, program impediments, and dependencies (Scrum Masters)\\nProgram Board continuously updated (Scrum Masters)\\nArchitects and Product Managers circulate\",\"category\":\"agenda\",\"attachments\":[],\"rooms\":[],\"category\":\"agenda\",\"sequence\":9000,\"presenters\":[]},"+
            "{\"startTime\":16,\"endTime\":17,\"title\":\"Management Review\",\"type\":\"event\",\"color\":\"#FF8B2E\",\"description\":\"It’s likely that the draft plans present challenges such as scope, people and resource constraints, and dependencies. During the problem-solving meeting, management may negotiate scope changes and resolve other problems by agreeing to various planning adjustments\",\"attachments\":[],\"rooms\":[],\"category\":\"agenda\",\"sequence\":7000,\"presenters\":[]}"+
            "]},"+
            "{\"events\":[" +
            "{\"startTime\":8,\"endTime\":9,\"title\":\"Team Synchronization\",\"type\":\"event\",\"color\":\"#FF8B2E\",\"description\":\"Distributed teams collaborate with Product Management and Solution Owners to synchronize\",\"attachments\":[],\"rooms\":[],\"category\":\"agenda\",\"sequence\":2000,\"presenters\":[]},"+
            "{\"startTime\":9,\"endTime\":10,\"title\":\"Draft Plan Review\",\"type\":\"event\",\"color\":\"#008AE3\",\"description\":\"Capacity and Load\\nOverview of plan flow\\nDraft PI objectives\\nProgram risks, impediments, and Program Board dependencies\",\"attachments\":[],\"rooms\":[],\"category\":\"agenda\",\"sequence\":3000,\"presenters\":[]},"+
            "{\"startTime\":10,\"endTime\":10.25,\"title\":\"Break\",\"type\":\"break\",\"color\":\"#869193\",\"description\":\"\",\"attachments\":[],\"rooms\":[],\"category\":\"agenda\",\"sequence\":4000,\"presenters\":[]},"+
            "{\"startTime\":10.25,\"endTime\":11.25,\"title\":\"Management Review and Problem Solving\",\"type\":\"event\",\"color\":\"#AF385A\",\"description\":\"Discussion of scope, challenges to plan, risks, and impediments (Line Management, Product Management, Architects, and Team Representatives)\\nConducted with all teams in attendance\\nAdjustments of scope and resources as necessary (same as above)\",\"attachments\":[],\"rooms\":[],\"category\":\"agenda\",\"sequence\":5000,\"presenters\":[]},"+
            "{\"startTime\":11.25,\"endTime\":11.75,\"title\":\"Planning Adjustments\",\"type\":\"event\",\"color\":\"#FFE93A\",\"description\":\"Management review and problem-solving meeting readout – adjustments to plan, scope, resources, etc. (Managers)\",\"attachments\":[],\"rooms\":[],\"category\":\"agenda\",\"sequence\":6000,\"presenters\":[]},"+
            "{\"startTime\":11.75,\"endTime\":12.5,\"title\":\"Meal\",\"type\":\"break\",\"color\":\"#869193\",\"description\":\"\",\"attachments\":[],\"rooms\":[],\"category\":\"agenda\",\"sequence\":7000,\"presenters\":[]},"+
            "{\"title\":\"Team Breakouts (2 of 2)\",\"startTime\":12.5,\"endTime\":15,\"type\":\"breakout\",\"category\":\"agenda\",\"description\":\"PI plan and objectives finalized\\nRisks and impediments finalized\\nHourly Scrum of Scrums checkpoint to discuss planning status, program impediments, and dependencies (Scrum Masters)\\nProgram Board continuously updated (Scrum Masters)\\nArchitects and Product Managers circulate\\nBusiness Owners review objectives and assign business value\",\"attachments\":[],\"rooms\":[],\"category\":\"agenda\",\"sequence\":8000,\"presenters\":[]}"+
            "]},"+
            "{\"events\":[" +
            "{\"startTime\":8,\"endTime\":9,\"title\":\"Team Synchronization & Finalized Objectives\",\"type\":\"event\",\"color\":\"#FF8B2E\",\"description\":\"Distributed teams collaborate with Product Management and Solution Owners to synchronize\\nBusiness Owners review objectives and finalize business value\",\"attachments\":[],\"rooms\":[],\"category\":\"agenda\",\"sequence\":2000,\"presenters\":[]},"+
            "{\"startTime\":9,\"endTime\":11,\"title\":\"Final Plan Review\",\"type\":\"event\",\"color\":\"#008AE3\",\"description\":\"Changes to capacity and load\\nFinal PI objectives with business value\\nProgram risks, impediments, and Program Board dependencies\",\"attachments\":[],\"rooms\":[],\"category\":\"agenda\",\"sequence\":3000,\"presenters\":[]},"+
            "{\"startTime\":11,\"endTime\":11.25,\"title\":\"Break\",\"type\":\"break\",\"color\":\"#869193\",\"description\":\"\",\"attachments\":[],\"rooms\":[],\"category\":\"agenda\",\"sequence\":4000,\"presenters\":[]},"+
            "{\"startTime\":11.25,\"endTime\":12.25,\"title\":\"Program Risks\",\"type\":\"event\",\"color\":\"#AF385A\",\"description\":\"Remaining program risks are discussed and roamed -- resolved, owned, accepted, or\\nmitigated (Facilitator, with Management at front of room)\",\"attachments\":[],\"rooms\":[],\"category\":\"agenda\",\"sequence\":5000,\"presenters\":[]},"+
            "{\"startTime\":12.25,\"endTime\":13,\"title\":\"Meal Break\",\"type\":\"event\",\"color\":\"#869193\",\"description\":\"\",\"attachments\":[],\"rooms\":[],\"category\":\"agenda\",\"sequence\":6000,\"presenters\":[]},"+
            "{\"startTime\":13,\"endTime\":13.25,\"title\":\"PI Confidence Vote\",\"type\":\"event\",\"color\":\"#869193\",\"description\":\"Facilitator asks team-by-team for fist of five “confidence factor” and PI commitment\\nFacilitator asks all teams for a fist of five “confidence factor” for the ART as a whole\",\"attachments\":[],\"rooms\":[],\"category\":\"agenda\",\"sequence\":7000,\"presenters\":[]},"+
            "{\"title\":\"Plan Rework if Necessary\",\"startTime\":13.25,\"endTime\":14.5,\"type\":\"event\",\"category\":\"agenda\",\"color\":\"#869193\",\"description\":\"If high confidence is not achieved, adjust scope and continue planning until commitment is achieved\\nRisks and impediments finalized\\nHourly Scrum of Scrums checkpoint to discuss planning status, program impediments, and dependencies (Scrum Masters)\\nProgram Board continuously updated (Scrum Masters)\\nArchitects and Product Managers circulate\\nBusiness Owners review objectives and assign business value\",\"attachments\":[],\"rooms\":[],\"category\":\"agenda\",\"sequence\":8000,\"presenters\":[]},"+
            "{\"title\":\"Planning Retrospective\",\"startTime\":14.5,\"endTime\":15.0,\"type\":\"event\",\"category\":\"agenda\",\"color\":\"#869193\",\"description\":\"Process for capturing plans, risks, program board, and improvement backlog items in tooling (Facilitator)\\nFinal Instructions and closing remarks (Facilitator)\",\"attachments\":[],\"rooms\":[],\"category\":\"agenda\",\"sequence\":9000,\"presenters\":[]}"+
            "]}"+
            "]";


    /**
     * An empty JSON array rather than an empty string. A caller that parses it as a list gets zero
     * setup events instead of a parse error.
     */
    private String pfvSetupEvents = "[]";

    /**
     * Finds the state scheme whose isDefault flag is true. The repository result goes back
     * unchanged, with no fallback and no check here. Callers must cope with whatever the
     * repository yields when no scheme, or more than one, carries the flag.
     */
    private StateScheme getDefaultStateScheme() {
        return stateSchemeRepository.findByIsDefaultIsTrue();
    }

    /**
     * ObjectId.get() creates a new 12-byte identifier on the client, so the id exists before
     * anything is written to the database. It can be set on several related documents before any
     * of them is saved. toString renders the 12 bytes as 24 lowercase hex characters. The leading
     * bytes hold a seconds timestamp, so an id made in a later second sorts after one made
     * earlier. Ids made within the same second do not follow creation order in that way.
     */
    private String getNewMongoId() {
        return ObjectId.get().toString();
    }




      /**
       * Builds eleven unsaved system templates, six in the "agenda" category and five in
       * "program". Several titles, such as "Business Context" and "Inspect & Adapt", occur in both
       * categories, so a title alone does not identify a template. Every template sets eventType
       * and type to the same value: "break" for the meal break and "event" for all others.
       * getPiEventTemplates saves this list only when the repository returns no templates at all.
       */
      private List<PiJourneyEventTemplate> getDefaultEventTemplates() {

    List<PiJourneyEventTemplate> list = new ArrayList<PiJourneyEventTemplate>();
    // One variable is reused, but each block assigns a new instance before setting fields, so
    // every list entry is a distinct object.
    PiJourneyEventTemplate event = null;
    event = new PiJourneyEventTemplate();
    event.setEventType("event");
    event.setTitle("Scrum of Scrums");
    event.setColor("#00B890");
    event.setType("event");
    event.setIsSystem(true);
    event.setCategory("agenda");
    list.add(event);

    event = new PiJourneyEventTemplate();
    event.setEventType("event");
    event.setTitle("PO Sync");
    event.setColor("#FF8B2E");
    event.setType("event");
    event.setIsSystem(true);
    event.setCategory("agenda");
    list.add(event);

    event = new PiJourneyEventTemplate();
    event.setEventType("event");
    event.setTitle("Inspect & Adapt");
    event.setColor("#008AE3");
    event.setType("event");
    event.setIsSystem(true);
    event.setCategory("agenda");
    list.add(event);

    event = new PiJourneyEventTemplate();
    event.setEventType("event");
    event.setTitle("Business Context");
    event.setColor("#AF385A");
    event.setType("event");
    event.setIsSystem(true);
    event.setCategory("agenda");
    list.add(event);

    event = new PiJourneyEventTemplate();
    event.setEventType("event");
    event.setTitle("Business Logic");
    event.setColor("#FFE93A");
    event.setType("event");
    event.setIsSystem(true);
    event.setCategory("agenda");
    list.add(event);

    event = new PiJourneyEventTemplate();
    event.setEventType("break");
    event.setTitle("Meal Break");
    event.setColor("#869193");
    event.setType("break");
    event.setIsSystem(true);
    event.setCategory("agenda");
    list.add(event);


    // The program-category entries start here. Their colors follow the same order as the first
    // five agenda entries, while the titles differ in the second and third places.
    event = new PiJourneyEventTemplate();
    event.setEventType("event");
    event.setTitle("Scrum of Scrums");
    event.setColor("#00B890");
    event.setType("event");
    event.setIsSystem(true);
    event.setCategory("program");
    list.add(event);

    event = new PiJourneyEventTemplate();
    event.setEventType("event");
    event.setTitle("Inspect & Adapt");
    event.setColor("#FF8B2E");
    event.setType("event");
    event.setIsSystem(true);
    event.setCategory("program");
    list.add(event);

    event = new PiJourneyEventTemplate();
    event.setEventType("event");
    event.setTitle("Program Refinement");
    event.setColor("#008AE3");
    event.setType("event");
    event.setIsSystem(true);
    event.setCategory("program");
    list.add(event);

    event = new PiJourneyEventTemplate();
    event.setEventType("event");
    event.setTitle("Business Context");
    event.setColor("#AF385A");
    event.setType("event");
    event.setIsSystem(true);
    event.setCategory("program");
    list.add(event);

    event = new PiJourneyEventTemplate();
    event.setEventType("event");
    event.setTitle("Business Logic");
    event.setColor("#FFE93A");
    event.setType("event");
    event.setIsSystem(true);
    event.setCategory("program");
    list.add(event);


    return list;

  }

      /**
       * Replaces a journey's days and its agenda's days with a two- or three-day template. Ids are
       * made on the client with getNewMongoId, so each agenda day can point at its day and each
       * event can carry the journey id before anything is stored. Only 2 and 3 select a template;
       * any other count leaves days as an empty list and agendaDays null. The onboarding meta
       * "Start_Planning_Agenda" is set after the journey is saved.
       */
      private void addDateWithPrefilledValue(PiJourney journey, SessionBoard sessionBoard,
      int daysForTemplate) {
    Gson gson = new Gson();

    // The agenda is read up front and later given the new agenda days; setPiAgendaDays is called
    // on it without a check, so the journey must already have an agenda.
    PiAgenda agenda = journey.getAgenda();

    // The TypeToken keeps ArrayList<PiDay> available at run time, which Gson needs to build PiDay
    // elements rather than generic maps.
    Type daysType = new TypeToken<ArrayList<PiDay>>() {}.getType();
    ArrayList<PiDay> days = new ArrayList<PiDay>();
    if (daysForTemplate == 3) {
      days = gson.fromJson(this.pfvDays3, daysType);
    } else if (daysForTemplate == 2) {
      days = gson.fromJson(this.pfvDays2, daysType);
    }
    Type agendaDaysType = new TypeToken<ArrayList<PiAgendaDay>>() {}.getType();
    ArrayList<PiAgendaDay> agendaDays = null;
    if (daysForTemplate == 3) {
      agendaDays = gson.fromJson(this.pfvAgendaDays3, agendaDaysType);
    } else if (daysForTemplate == 2) {
      agendaDays = gson.fromJson(this.pfvAgendaDays2, agendaDaysType);
    }
    ArrayList<PiJourneyEvent> piJourneyEvents = new ArrayList<PiJourneyEvent>();
    ArrayList<PiTeamBreakout> piTeamBreakout = new ArrayList<PiTeamBreakout>();

    if (PropertyValidator.isValid(agendaDays)) {
      // The loop runs over agendaDays and indexes days with the same i, so each template pair must
      // have equal counts: pfvDays2 with pfvAgendaDays2 (two and two) and pfvDays3 with
      // pfvAgendaDays3 (three and three). For i = 1 the second agenda day receives the "Day 2"
      // object.
      for (int i = 0; i < agendaDays.size(); i++) {
        PiAgendaDay agendaDay = agendaDays.get(i);
        days.get(i).setPiJourneyId(journey.getId());
        days.get(i).setId(this.getNewMongoId());

        // The agenda day holds the same PiDay object that stays in days, so both lists share the
        // id generated just above.
        agendaDay.setDay(days.get(i));
        agendaDay.setId(this.getNewMongoId());

        if (PropertyValidator.isValid(agendaDay.getEvents())) {
          // Every template event gets the journey id and a fresh id and goes into one list across
          // all days, so all events are saved in one call. The two-day template yields 7 + 7 = 14
          // events; the three-day one yields 10 + 7 + 8 = 25.
          for (PiJourneyEvent event : agendaDay.getEvents()) {
            event.setPiJourneyId(journey.getId());
            event.setId(this.getNewMongoId());
            piJourneyEvents.add(event);
          }
        }
      }
    }


    // Events and days are written before the agenda days that list them, and the agenda and
    // journey last, so each container is stored after the entries it refers to.
    this.piTeamBreakoutRepository.save(piTeamBreakout);
    this.piJourneyEventRepository.save(piJourneyEvents);
    this.piDayRepository.save(days);
    this.piAgendaDayRepository.save(agendaDays);
    // setDays replaces whatever days the journey had; the earlier PiDay and PiAgendaDay documents
    // are not deleted here.
    journey.setDays(days);
    agenda.setPiAgendaDays(agendaDays);
    this.piAgendaRepository.save(agenda);
    this.piJourneyRepository.save(journey);
    userService.setOnboardingMeta("Start_Planning_Agenda", true);
  }

      /**
       * Applies the day template to an existing journey. The response holds the journey object
       * that addDateWithPrefilledValue changed in place, so its days list already contains the new
       * entries with their ids.
       */
      @RequestMapping(value = "/addDateWithPrefilledValue/{sessionBoardId}/{journeyId}/{days}",
      method = RequestMethod.GET)
  @ResponseBody
  public ResponseEntity<Object> addDateWithPrefilledValueCall(
      @PathVariable("sessionBoardId") String sessionBoardId,
      @PathVariable("journeyId") String journeyId, @PathVariable("days") int days) {

    HashMap<String, Object> responseJson = new HashMap<String, Object>();
    PiJourney piJourney = this.piJourneyRepository.findById(journeyId);
    SessionBoard sessionBoard = this.sessionBoardRepository.findById(sessionBoardId);
    this.addDateWithPrefilledValue(piJourney, sessionBoard, days);
    responseJson.put("success", true);
    responseJson.put("journey", piJourney);

    return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
  }

      /**
       * Lists users visible to the caller's company or tenant, one page at a time, with the most
       * recently updated first. The company id comes from UserContextUtil and the tenant from the
       * authenticated principal's context map; String.valueOf turns a missing tenant into the text
       * "null". PageRequest counts pages from zero, so pageIndex 2 with pageSize 20 skips 40 users
       * and returns up to 20.
       */
      @RequestMapping(value = "/getUsers/{pageIndex}/{pageSize}")
  public @ResponseBody ResponseEntity<Object> getUsers(
      @PathVariable("pageIndex") Integer pageIndex, @PathVariable("pageSize") Integer pageSize) {
    HashMap<String, Object> responseJson = new HashMap<String, Object>();
    Pageable pageable = new PageRequest(pageIndex, pageSize);
    String loggedinCompanyId =
        UserContextUtil.getUserContext().getCurrentCompany().getId();

    SecureUser secureUser =
        (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();

    String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));

    Query query = new Query();
    query.with(pageable);
    query.with(new Sort(Sort.Direction.DESC, "updatedOn"));
    // Each addCriteria call joins with AND, so the final filter is rowStatus 0, archive false, and
    // either the company match or the tenant match.
    query.addCriteria(Criteria.where("rowStatus").is(0));

    
    // The ne(null) check requires a userCompanies field before the nested company id is compared
    // with the caller's company.
    Criteria userCompanyCriteria = new Criteria().andOperator(
      Criteria.where("userCompanies").ne(null),
      Criteria.where("userCompanies.company.id").is(loggedinCompanyId)
    );
    Criteria tenantCriteria = Criteria.where("tenant").is(tenant);
    query.addCriteria(Criteria.where("archive").is(false));
    Criteria criteria0 = new Criteria().orOperator(userCompanyCriteria, tenantCriteria);
    query.addCriteria(criteria0);

    List<User> users = mongoTemplate.find(query, User.class);
    LOGGER.debug("before get user pijourney");
    responseJson.put("users", users);
    LOGGER.debug("after get user pijourney");
    return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
  }

      /**
       * Delegates the search to piJourneyService; any exception becomes an empty 500 response, and
       * the cause is neither logged nor returned here.
       */
      @RequestMapping(value = "/searchUsers", method = RequestMethod.POST)
  @ResponseBody
  public ResponseEntity<Object> searchUsers(@RequestBody HashMap<String, Object> reqbody) {
    try {
      Map<String, Object> responseJson = this.piJourneyService.searchUsers(reqbody);
      return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    } catch (Exception ex) {
      return new ResponseEntity<Object>(HttpStatus.INTERNAL_SERVER_ERROR);
    }

  }

      /**
       * Creates a user in the caller's tenant unless one already matches, first by email and
       * tenant, then by first name, last name, user type and tenant. A match whose rowStatus is -2
       * is reused: its names are overwritten, rowStatus is set to 0, and it is returned as a
       * success. Any other match yields success false with reason "AlreadyExist". A missing first
       * name gives 400 with success false.
       */
      @RequestMapping(value = "/createUser", method = RequestMethod.POST)
  @ResponseBody
  public ResponseEntity<Object> createUser(@RequestBody User inputUser) {
    HashMap<String, Object> responseJson = new HashMap<String, Object>();
    // archive is cleared only on the incoming object; a reused existing record keeps its own
    // archive value.
    inputUser.setArchive(false);
    if (PropertyValidator.isValid(inputUser.getFirstName())) {

      SecureUser secureUser =
          (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();

      String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));

      // The email lookup runs only when an email is given; without one, the name-and-type lookup
      // below is the only duplicate check.
      if (PropertyValidator.isValid(inputUser.getEmail())) {
        User existing = userRepository.findByEmailAndTenant(inputUser.getEmail(), tenant);
        if (PropertyValidator.isValid(existing)) {
          if (existing.getRowStatus()!=-2) {
            responseJson.put("success", false);
            responseJson.put("reason", "AlreadyExist");
            return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
          } else {
            existing.setFirstName(inputUser.getFirstName());
            existing.setLastName(inputUser.getLastName());
            existing.setRowStatus(0);
            existing = this.userRepository.save(existing);
            responseJson.put("success", true);
            responseJson.put("user", existing);
            return new ResponseEntity<Object>(responseJson, HttpStatus.OK);

          }

        }
      }


      // This second lookup also runs when an email was given but matched nobody, so a user with a
      // new email is still refused when the tenant has a user with the same first name, last name
      // and type.
      User existing = userRepository.findByFirstNameAndLastNameAndUserTypeAndTenant(
          inputUser.getFirstName(), inputUser.getLastName(), inputUser.getUserType().toString(),
          tenant);
      if (PropertyValidator.isValid(existing)) {
        if (existing.getRowStatus()!=-2) {
          responseJson.put("success", false);
          responseJson.put("reason", "AlreadyExist");
          return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
        } else {
          existing.setFirstName(inputUser.getFirstName());
          existing.setLastName(inputUser.getLastName());
          existing.setRowStatus(0);
          existing = this.userRepository.save(existing);
          responseJson.put("success", true);
          responseJson.put("user", existing);
          return new ResponseEntity<Object>(responseJson, HttpStatus.OK);

        }

      }

      inputUser.setTenant(tenant);

      // fullName is filled only when absent, from first and last name with one space between, e.g.
      // "Ann" and "Lee" give "Ann Lee".
      if (inputUser.getFullName() == null) {
        inputUser.setFullName(inputUser.getFirstName() + " " + inputUser.getLastName());
      }


      // userName is cleared on every newly created user, whatever the request sent.
      inputUser.setUserName(null);
      inputUser = this.userRepository.save(inputUser);
      responseJson.put("success", true);
      responseJson.put("user", inputUser);

      return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    } else {
      responseJson.put("success", false);
      return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
    }
  }

      /**
       * Searches users on the external ALM system behind an account. An account of type "tfs" goes
       * through tfsUtils; every other type goes through importUtil's user search with the
       * account's stored username and password. The reply text is returned as "content" with an
       * almType label. The HTTP status is 200 in every branch, so callers tell outcomes apart by
       * the map keys.
       */
      @RequestMapping(value = "/searchUserOnAlm/{almAccount}/{query}", method = RequestMethod.GET)
  @ResponseBody
  public ResponseEntity<Object> searchUserOnAlm(
      @PathVariable("almAccount") String almAccountId, @PathVariable("query") String query) {

    HashMap<String, Object> responseJson = new HashMap<String, Object>();
    AlmAccount almAccount = almAccountRepository.findById(almAccountId);
    try {
      String response = null;
      if (almAccount.getType().equals("tfs")) {
        try {
          response = tfsUtils.getUsers("10", query, almAccount);
          responseJson.put("success", true);
          responseJson.put("almType", "tfs");
          responseJson.put("content", response);
        } catch (BradevanJiraException e) {
          // Only codes 401 and 404 are turned into success false with the code as reason; any
          // other code leaves the map without a success key.
          if (e.getCode() == 401) {
            responseJson.put("success", false);
            responseJson.put("reason", 401);
          } else if (e.getCode() == 404) {
            responseJson.put("success", false);
            responseJson.put("reason", 404);
          }

        }
      } else {
        String responseData = this.importUtil.searchJiraUsers(query, almAccount.getUsername(),
            almAccount.getPassword(), almAccount);
        responseJson.put("almType", "jira");
        responseJson.put("success", true);
        responseJson.put("content", responseData);
      }
    } catch (BradevanJiraException e) {
      String err = StringUtils.getTraceString(e);
      LOGGER.error(err);
      responseJson.put("kendisError", e.getAlmError());
    }
    return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
  }

      /**
       * Fetches one user by id through importUtil and returns the raw reply as content. Unlike
       * searchUserOnAlm, the almType label is fixed and no exception is caught here.
       */
      @RequestMapping(value = "/getJiraUser/{almAccount}/{userId}", method = RequestMethod.GET)
  @ResponseBody
  public ResponseEntity<Object> getJiraUser(@PathVariable("almAccount") String almAccountId,
      @PathVariable("userId") String userId) {
    HashMap<String, Object> responseJson = new HashMap<String, Object>();
    AlmAccount almAccount = almAccountRepository.findById(almAccountId);
    String responseData = this.importUtil.retrieveJiraUserById(userId, almAccount.getUsername(),
        almAccount.getPassword(), almAccount);

    responseJson.put("almType", "jira");
    responseJson.put("content", responseData);
    responseJson.put("success", true);
    return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
  }

      /**
       * Returns the map built by piJourneyService.getPiJourneyData, with success set to true; what
       * the map holds is decided by the service.
       */
      @RequestMapping(value = "/getJourney/{sessionId}/{sessionBoardId}")
  public @ResponseBody ResponseEntity<Object> getJourney(
      @PathVariable("sessionId") String sessionId,
      @PathVariable("sessionBoardId") String sessionBoardId) {
    HashMap<String, Object> responseJson =
        this.piJourneyService.getPiJourneyData(sessionId, sessionBoardId);
    responseJson.put("success", true);
    return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
  }

      /**
       * Reports the first and last dates covered by a journey's days. Both values come from
       * getStartDate: scanning forward, the first day with a start date gives startDate; scanning
       * back from the end, the last day with one gives endDate. For start dates [none, D2, D3] the
       * result is startDate D2 and endDate D3; with a single dated day both keys hold the same
       * date.
       */
      @RequestMapping(value = "/getJourneyDate/{sessionId}")
  public @ResponseBody ResponseEntity<Object> getJourneyDate(
      @PathVariable("sessionId") String sessionId) {
    HashMap<String, Object> responseJson = new HashMap<String, Object>();
    
    // success starts false and becomes true only when the journey and a valid days list are found;
    // a journey whose days have no start dates still returns true, with neither date key present.
    responseJson.put("success", false);
    PiJourney piJourney = this.piJourneyRepository.findBySessionId(sessionId);

    if (PropertyValidator.isValid(piJourney)) {
      ArrayList<PiDay> days = piJourney.getDays();

      if (PropertyValidator.isValid(days)) {
        for (int i = 0; i < days.size(); i++) {
          if (days.get(i).getStartDate() != null) {
            responseJson.put("startDate", days.get(i).getStartDate());
            break;
          }
        }
        for (int i = days.size() - 1; i >= 0; i--) {
          if (days.get(i).getStartDate() != null) {
            responseJson.put("endDate", days.get(i).getStartDate());
            break;
          }
        }
        responseJson.put("success", true);
      } 
    } 

    return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
  }

      /**
       * Serves a shared journey without login, keyed by a token from createShareUrl. The cached
       * value is the params text saved when the share was made and must be JSON with an "id"
       * entry, used as the session id; the session board id passed on is null. A token with no
       * cache entry returns 200 with success false.
       */
      @RequestMapping(value = "/public_share/getJourney/{token}")
  public @ResponseBody ResponseEntity<Object> getJourneyPublic(
      @PathVariable("token") String token) {
    ServerCache serverCache = serverCacheRepository.findByKey(token);

    if (PropertyValidator.isValid(serverCache)) {
      // Read in the tenant of the user who shared the journey.
      Map<Object, Object> ctx = new HashMap<>();
      ctx.put("apiKeyTenant", serverCache.getTenant());
      // The tenant is placed in the thread-local context before the service call, and the finally
      // block clears it, so a pooled request thread does not carry this tenant into a later
      // request.
      UserContextDTO.setInLocalThread(ctx);
      try {
        String json = serverCache.getValue();
        // Gson parses into a plain Map and the cast is unchecked; if the "id" value were not a
        // string, assigning it to sessionId would fail with a ClassCastException.
        Map<String, String> kv =
            (Map<java.lang.String, String>) new Gson().fromJson(json, Map.class);
        String sessionId = kv.get("id");
        HashMap<String, Object> responseJson =
            this.piJourneyService.getPiJourneyData(sessionId, null);
        responseJson.put("success", true);
        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
      } finally {
        UserContextDTO.setInLocalThread(null);
      }

    } else {
      HashMap<String, Object> responseJson = new HashMap<String, Object>();
      responseJson.put("success", false);
      return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }
  }

      /**
       * Flattens every agenda day's events into one list, stamping each event with its day's start
       * date, and picks the journey's default site. The default site's useDst is set from whether
       * its time zone is in daylight saving at the moment of the request. Nothing is saved, so the
       * stamped dates and the flag exist only in this response.
       */
      @RequestMapping(value = "/getRoomsInfo/{sessionId}")
  public @ResponseBody ResponseEntity<Object> getRoomsInfo(
      @PathVariable("sessionId") String sessionId) {
    HashMap<String, Object> responseJson = new HashMap<String, Object>();
    PiJourney piJourney = this.piJourneyRepository.findBySessionId(sessionId);
    if (!PropertyValidator.isValid(piJourney)) {
      responseJson.put("success", false);
      return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }

    ArrayList<PiJourneyEvent> events = new ArrayList<PiJourneyEvent>();

    // getAgenda() is dereferenced without a check, so the journey must have an agenda; days
    // without events add nothing.
    if (PropertyValidator.isValid(piJourney.getAgenda().getPiAgendaDays())) {
      for (PiAgendaDay agendaDay : piJourney.getAgenda().getPiAgendaDays()) {
        if (PropertyValidator.isValid(agendaDay.getEvents())) {
          for (PiJourneyEvent event : agendaDay.getEvents()) {
            event.setStartDate(agendaDay.getDay().getStartDate());
            events.add(event);
          }
        }
      }
    }

    PiSite defaultSite = null;
    if (PropertyValidator.isValid(piJourney.getSites())) {
      // The break stops at the first site flagged default; if none is flagged, defaultSite stays
      // null in the response.
      for (PiSite site : piJourney.getSites()) {
        if (site.getIsDefault()) {
          defaultSite = site;
          // TimeZone.getTimeZone returns GMT for an unknown id, and GMT has no daylight saving, so
          // a bad id yields useDst false rather than an error.
          java.util.TimeZone timeZone = TimeZone.getTimeZone(defaultSite.getTimeZone());
          if (timeZone.inDaylightTime(new Date())) {
            defaultSite.setUseDst(true);
          } else {
            defaultSite.setUseDst(false);
          }
          break;
        }
      }
    }
    responseJson.put("success", true);
    responseJson.put("events", events);
    responseJson.put("defaultSite", defaultSite);
    return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
  }

    /**
     * Adds a site to a journey, refusing a second site with the same country code and city (reason
     * "AlreadyExist") and any site once ten exist (reason "LimitExceed"). The site gets DST
     * savings and raw offset, both in milliseconds, from its time zone, and a sequence that orders
     * the list: a new default goes 1000 below the current default, any other site 1000 above the
     * highest sequence. The new site is saved, appended and the journey saved; the response lists
     * all sites sorted by sequence.
     */
    @RequestMapping(value = "/saveSiteInPiJourney/{journeyId}", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> savePiJourneySite(@RequestBody PiSite piSite,
            @PathVariable("journeyId") String journeyId) {
        HashMap<String, Object> responseJson = new HashMap<>();
        if (PropertyValidator.isValid(piSite) && PropertyValidator.isValid(journeyId)) {
            PiJourney piJourney = piJourneyRepository.findById(journeyId);
            if (PropertyValidator.isValid(piJourney.getSites())) {
                for (PiSite site : piJourney.getSites()) {
                    if (site.getCountryCode().equals(piSite.getCountryCode())
                            && site.getCity().equals(piSite.getCity())) {
                        responseJson.put("success", false);
                        responseJson.put("reason", "AlreadyExist");
                        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
                    }
                }

                // The limit is checked after the duplicate scan, so at ten sites a duplicate still
                // reports "AlreadyExist".
                if (piJourney.getSites().size() >= 10) {
                    responseJson.put("success", false);
                    responseJson.put("reason", "LimitExceed");
                    return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
                }
            }

            TimeZone timeZone = TimeZone.getTimeZone(piSite.getTimeZone());
            piSite.setDstSavings(timeZone.getDSTSavings());
            piSite.setRawOffset(timeZone.getRawOffset());

            double minSequence = Double.MAX_VALUE;
            double maxSequence = 0.0;
            if (piSite.getIsDefault() != null && piSite.getIsDefault()) {

                if (PropertyValidator.isValid(piJourney.getSites())) {
                    for (PiSite site : piJourney.getSites()) {
                        if (site.getIsDefault()) {
                            // The new default is placed just before the old one: with the old
                            // default at 2000 the new site gets 1000, and the old site loses its
                            // flag and is saved at once.
                            minSequence = site.getSequence() - 1000.0;
                            site.setIsDefault(false);
                            piSiteRepository.save(site);
                            break;
                        }
                    }

                } else {
                    // With no sites yet, a site sent as default starts the ordering at 0.0.
                    minSequence = 0.0;
                    piSite.setIsDefault(true);
                }

                piSite.setSequence(minSequence);

            } else {

                // Finds the highest sequence, e.g. sites at 0, 1000 and 3000 put the new site at
                // 4000. Because maxSequence starts at 0.0, sequences below zero never count as the
                // maximum: sites at -1000 and -2000 alone give the new site 1000.
                if (PropertyValidator.isValid(piJourney.getSites())) {
                    for (PiSite site : piJourney.getSites()) {
                        if (site.getSequence() > maxSequence) {
                            maxSequence = site.getSequence();
                        }
                    }
                    maxSequence += 1000.0;
                } else {
                    // With no sites yet, a site not sent as default still becomes the default, at
                    // sequence 0.0.
                    piSite.setIsDefault(true);
                }
                piSite.setSequence(maxSequence);
            }

            // The site is saved before it is appended, so the journey's list holds the stored
            // instance with its id.
            piSite = piSiteRepository.save(piSite);

            ArrayList<PiSite> piJourneySites = piJourney.getSites();

            if (!PropertyValidator.isValid(piJourneySites)) {
                piJourneySites = new ArrayList<PiSite>();
            }

            piJourneySites.add(piSite);
            piJourney.setSites(piJourneySites);
            piJourneyRepository.save(piJourney);

            // Sorting happens after the journey was saved, so it orders only the response; the
            // stored list keeps the order in which sites were appended.
            Collections.sort(piJourneySites, new Comparator<PiSite>() {
                @Override
                public int compare(PiSite s1, PiSite s2) {
                    return s1.getSequence().compareTo(s2.getSequence());
                }
            });

            // useDst is set after all saves, so it reflects the date of this request and is not
            // written by this handler.
            for (PiSite site : piJourneySites) {

                TimeZone _timeZone = TimeZone.getTimeZone(site.getTimeZone());

                if (_timeZone.inDaylightTime(new Date())) {
                    site.setUseDst(true);
                } else {
                    site.setUseDst(false);
                }

            }

            responseJson.put("success", true);
            responseJson.put("savedSites", piJourneySites);
            return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
        } else {
            responseJson.put("success", false);
            responseJson.put("reason", "Invalid Input");
            return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
        }
    }

	/**
	 * Saves one site as sent, then orders the journey's sites by sequence and marks the one with
	 * the lowest sequence as default. The comparator clears the default flag on each site it
	 * compares, and after sorting the first site gets the flag, e.g. sequences 2000, 0 and 1000
	 * sort to 0, 1000, 2000 with the site at 0 as default. All the journey's sites are then saved;
	 * the journey document itself is not.
	 */
	@RequestMapping(value = "/saveSiteSequence/{journeyId}", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> saveSite(@PathVariable("journeyId") String journeyId,
			@RequestBody PiSite piSite) {

		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		if (!PropertyValidator.isValid(piSite)) {
			responseJson.put("success", false);
			responseJson.put("reason", "Invalid Input");
			return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
		}

		piSite = piSiteRepository.save(piSite);
		PiJourney piJourney = piJourneyRepository.findById(journeyId);
		ArrayList<PiSite> piJourneySites = piJourney.getSites();

		if (PropertyValidator.isValid(piJourneySites)) {

			Collections.sort(piJourneySites, new Comparator<PiSite>() {
				@Override
				public int compare(PiSite s1, PiSite s2) {
					s1.setIsDefault(false);
					s2.setIsDefault(false);
					return s1.getSequence().compareTo(s2.getSequence());
				}
			});

			piJourneySites.get(0).setIsDefault(true);

		}

		piSiteRepository.save(piJourneySites);
		for (PiSite site : piJourneySites) {

			TimeZone timeZone = TimeZone.getTimeZone(site.getTimeZone());

			if (timeZone.inDaylightTime(new Date())) {
				site.setUseDst(true);
			} else {
				site.setUseDst(false);
			}

		}
		// Unlike the other site handlers, this response carries no success key.
		responseJson.put("savedSites", piJourneySites);
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/**
	 * Adds a day to a journey, or edits one when the body carries an id. A new day gets a matching
	 * empty agenda day appended to the agenda, which keeps the journey's days and the agenda's
	 * days parallel by index. An edit copies only title, start and end dates, and start and end
	 * times.
	 */
	@RequestMapping(value = "/savePiDay/{journeyId}", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> savePiDay(@PathVariable("journeyId") String journeyId,
			@RequestBody PiDay inputDay) {
		HashMap<String, Object> responseJson = new HashMap<>();
		PiJourney journey = piJourneyRepository.findOne(journeyId);

		if (journey == null) {
			responseJson.put("success", false);
			responseJson.put("reason", "Invalid Input");
			return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
		}
		// The cap of seven applies only to new days: with seven present, an edit still goes
		// through, while an eighth new day is refused with status 202 and the current days in the
		// response.
		if (journey != null && journey.getDays() != null && journey.getDays().size() >= 7 && inputDay.getId() == null) {
			responseJson.put("success", false);
			responseJson.put("reason", "You cannot add more than 7 Planning days to your Planning agenda..");
			responseJson.put("days", journey.getDays());
			return new ResponseEntity<Object>(responseJson, HttpStatus.ACCEPTED);
		}

		if (inputDay.getId() == null) {
			inputDay.setPiJourneyId(journeyId);
			// Saving first gives the day its id before it is stored inside the journey and the
			// agenda day.
			PiDay saveDay = piDayRepository.save(inputDay);
			if (journey.getDays() == null)
				journey.setDays(new ArrayList<>());
			journey.getDays().add(saveDay);
			responseJson.put("day", saveDay);
			PiAgenda agenda = journey.getAgenda();
			PiAgendaDay agendaDay = new PiAgendaDay();
			agendaDay.setDay(saveDay);
			agendaDay.setEvents(new ArrayList<PiJourneyEvent>());
			if (agenda.getPiAgendaDays() == null)
				agenda.setPiAgendaDays(new ArrayList<>());
			// The agenda day is saved before it is added so the agenda stores it with an id; the
			// agenda and then the journey are saved last.
			agendaDay = piAgendaDayRepository.save(agendaDay);
			agenda.getPiAgendaDays().add(agendaDay);
			piAgendaRepository.save(agenda);
			piJourneyRepository.save(journey);
			userService.setOnboardingMeta("Start_Planning_Agenda", true);
			responseJson.put("agendaDay", agendaDay);

		} else {
			// The stored day is edited rather than the input saved, so fields not copied here,
			// such as piJourneyId, keep their stored values.
			PiDay saveDay = piDayRepository.findOne(inputDay.getId());
			saveDay.setTitle(inputDay.getTitle());
			saveDay.setStartDate(inputDay.getStartDate());
			saveDay.setEndDate(inputDay.getEndDate());
			saveDay.setStartTime(inputDay.getStartTime());
			saveDay.setEndTime(inputDay.getEndTime());
			saveDay = piDayRepository.save(saveDay);
			responseJson.put("day", saveDay);
		}
		responseJson.put("success", true);
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);

	}

	/**
	 * Removes a day by id from a journey, then removes the agenda day at the same index together
	 * with its events. The index match depends on the journey's days and the agenda's days being
	 * parallel lists, as savePiDay and addDateWithPrefilledValue build them. Any exception is
	 * swallowed and answered like an unknown id, with 400 "Invalid Input"; writes made before the
	 * exception are not undone.
	 */
	@RequestMapping(value = "/deletePiDay/{journeyId}/{dayId}", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> deletePiDay(@PathVariable("journeyId") String journeyId,
			@PathVariable("dayId") String dayId) {
		HashMap<String, Object> responseJson = new HashMap<>();
		PiJourney journey = piJourneyRepository.findOne(journeyId);

		if (journey == null) {
			responseJson.put("success", false);
			responseJson.put("reason", "Invalid Input");
			return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
		}

		try {
			int index = -1;
			for (int i = 0; i < journey.getDays().size(); i++) {
				if (journey.getDays().get(i).getId().equals(dayId)) {
					index = i;
					break;
				}
			}
			if (index > -1) {
				journey.getDays().remove(index);

				piJourneyRepository.save(journey);
				piDayRepository.delete(dayId);
				PiAgenda agenda = journey.getAgenda();
				// get(index) needs the agenda to hold at least index + 1 days; otherwise the
				// exception goes to the empty catch below.
				PiAgendaDay agendaDay = agenda.getPiAgendaDays().get(index);

				if (PropertyValidator.isValid(agendaDay.getEvents())) {
					piJourneyEventRepository.delete(agendaDay.getEvents());
				}
				piAgendaDayRepository.delete(agendaDay.getId());
				agenda.getPiAgendaDays().remove(index);
				piAgendaRepository.save(agenda);
				responseJson.put("dayId", dayId);
				responseJson.put("success", true);
				return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
			}

		} catch (Exception e) {

		}

		responseJson.put("success", false);
		responseJson.put("reason", "Invalid Input");
		return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);

	}

	/**
	 * Adds or edits a site on a journey; country and time zone are required. Unlike
	 * savePiJourneySite, it applies no duplicate, limit, default or sequence rules and does not
	 * fill DST savings or raw offset. An edit copies only country, province, city and time zone
	 * onto the stored site.
	 */
	@RequestMapping(value = "/savePiSite/{journeyId}", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> savePiSite(@PathVariable("journeyId") String journeyId,
			@RequestBody PiSite inputSite) {
		HashMap<String, Object> responseJson = new HashMap<>();
		if (inputSite.getCountry() != null && inputSite.getTimeZone() != null) {
			PiJourney journey = piJourneyRepository.findOne(journeyId);
			if (journey == null) {
				responseJson.put("success", false);
				responseJson.put("reason", "Invalid Input");
				return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
			} else {
				if (inputSite.getId() == null) {
					inputSite.setPiJourneyId(journeyId);
					PiSite saveSite = piSiteRepository.save(inputSite);
					if (journey.getSites() == null)
						journey.setSites(new ArrayList<>());
					journey.getSites().add(saveSite);
					piJourneyRepository.save(journey);
					responseJson.put("site", saveSite);
				} else {

					PiSite saveSite = piSiteRepository.findOne(inputSite.getId());
					saveSite.setCountry(inputSite.getCountry());
					saveSite.setProvince(inputSite.getProvince());
					saveSite.setCity(inputSite.getCity());
					saveSite.setTimeZone(inputSite.getTimeZone());
					saveSite = piSiteRepository.save(saveSite);
					responseJson.put("site", saveSite);
				}
				responseJson.put("success", true);
				return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
			}

		} else {
			responseJson.put("success", false);
			responseJson.put("reason", "Invalid Input");
			return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
		}

	}

	/**
	 * Deletes a site by id from a journey. The default site cannot be deleted; that case returns
	 * 200 with reason "Default". An id not on the journey, or any exception, returns 400 "Invalid
	 * Input".
	 */
	@RequestMapping(value = "/deletePiSite/{journeyId}/{siteId}", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> deletePiSite(@PathVariable("journeyId") String journeyId,
			@PathVariable("siteId") String siteId) {
		HashMap<String, Object> responseJson = new HashMap<>();
		PiJourney journey = piJourneyRepository.findOne(journeyId);

		if (journey == null) {
			responseJson.put("success", false);
			responseJson.put("reason", "Invalid Input");
			return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
		}

		try {
			int index = -1;
			for (int i = 0; i < journey.getSites().size(); i++) {
				if (journey.getSites().get(i).getId().equals(siteId)) {
					index = i;
					break;
				}
			}
			if (index > -1) {
				if (journey.getSites().get(index).getIsDefault()) {
					responseJson.put("success", false);
					responseJson.put("reason", "Default");
					return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
				}
				// The journey is saved without the site before the site document itself is
				// deleted.
				journey.getSites().remove(index);
				piJourneyRepository.save(journey);
				piSiteRepository.delete(siteId);

				responseJson.put("siteId", siteId);
				responseJson.put("success", true);
				return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
			}

		} catch (Exception e) {

		}

		responseJson.put("success", false);
		responseJson.put("reason", "Invalid Input");
		return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);

	}

	/**
	 * Lists every time-zone id the JVM knows. Each TimeZone is turned into a JSON string by Gson,
	 * so the response is an array of strings, each holding one serialized zone, rather than an
	 * array of objects.
	 */
	@RequestMapping(value = "/getTimeZones", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> timeZones() {

		List<Object> resultObject = new ArrayList<>();

		for (String i : TimeZone.getAvailableIDs()) {
			resultObject.add(new Gson().toJson(TimeZone.getTimeZone(i)));
		}

		return new ResponseEntity<Object>(resultObject, HttpStatus.OK);

	}

	@RequestMapping(value = "/getPiAgenda/{agendaId}", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> getPiAgenda(@PathVariable("agendaId") String agendaId) {
		HashMap<String, Object> responseJson = new HashMap<>();
		PiAgenda agenda = piJourneyService.getPiAgendaData(agendaId);
		responseJson.put("success", true);
		responseJson.put("agenda", agenda);
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/**
	 * Same as getPiAgenda for public share pages. The tenant comes from the cache entry of the
	 * "token" query parameter; that lookup runs before the try, so the context is set only after
	 * it succeeds, and the finally block clears it again.
	 */
	@RequestMapping(value = "/public_share/getPiAgenda/{agendaId}", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> getPiAgendaPublic(@PathVariable("agendaId") String agendaId,
			final HttpServletRequest request) {
		HashMap<String, Object> responseJson = new HashMap<>();
		// Read in the tenant of the user who shared the journey (PublicPathInterceptor has checked the token).
		Map<Object, Object> ctx = new HashMap<>();
		ctx.put("apiKeyTenant", serverCacheRepository.findByKey(request.getParameter("token")).getTenant());
		UserContextDTO.setInLocalThread(ctx);
		try {
			PiAgenda agenda = piJourneyService.getPiAgendaData(agendaId);
			responseJson.put("success", true);
			responseJson.put("agenda", agenda);
		} finally {
			UserContextDTO.setInLocalThread(null);
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/getPiAgendaDay/{agendaDayId}", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> getPiAgendaDay(@PathVariable("agendaDayId") String agendaDayId) {
		HashMap<String, Object> responseJson = new HashMap<>();
		PiAgendaDay agendaDay = piAgendaDayRepository.findOne(agendaDayId);
		agendaDay.getEvents();
		responseJson.put("success", true);
		responseJson.put("agendaDay", agendaDay);
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/**
	 * Reconciles an agenda day's events with a full list from the client. Input events without an
	 * id are added, those with rowStatus 1 are deleted, and others replace the stored event of the
	 * same id; stored events absent from the input are kept as stored. E.g. stored [A, B, C] and
	 * input [A edited with rowStatus 0, B with rowStatus 1, new D] give updates [A edited, C],
	 * deletion B, addition D, and final order [A, C, D].
	 */
	@RequestMapping(value = "/savePiAgendaDay/{journeyId}", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> savePiEvent(@PathVariable("journeyId") String journeyId,
			@RequestBody PiAgendaDay inputAgendaDay) {
		HashMap<String, Object> responseJson = new HashMap<>();
		PiAgendaDay savedAgendaDay = piAgendaDayRepository.findOne(inputAgendaDay.getId());
		ArrayList<PiJourneyEvent> finalEvents = new ArrayList<PiJourneyEvent>();
		ArrayList<PiJourneyEvent> eventsToAdd = new ArrayList<>();
		ArrayList<PiJourneyEvent> eventsToDelete = new ArrayList<>();
		ArrayList<PiJourneyEvent> eventsToUpdate = new ArrayList<>();
		HashMap<String, PiJourneyEvent> inputEventsMap = new HashMap<String, PiJourneyEvent>();
		// getEvents() on both the input and the stored day is iterated without a null check, so
		// both must carry a list.
		for (PiJourneyEvent event : inputAgendaDay.getEvents()) {
			if (event.getId() == null)
				eventsToAdd.add(event);
			else if (event.getRowStatus() == 1) {
				eventsToDelete.add(event);
				inputEventsMap.put(event.getId(), event);
			} else
				inputEventsMap.put(event.getId(), event);

		}
		// The stored list decides what survives, so an input event whose id matches no stored
		// event is not saved.
		for (PiJourneyEvent event : savedAgendaDay.getEvents()) {
			PiJourneyEvent inpuevent = inputEventsMap.get(event.getId());
			if (PropertyValidator.isValid(inpuevent)) {
				if (inpuevent.getRowStatus() == 0)
					eventsToUpdate.add(inpuevent);
			}
			else
				eventsToUpdate.add(event);
		}
		// Events are written before the day that lists them; updates come before additions in the
		// final list, so new events end up at the end.
		piJourneyEventRepository.save(eventsToAdd);
		piJourneyEventRepository.save(eventsToUpdate);
		piJourneyEventRepository.delete(eventsToDelete);
		finalEvents.addAll(eventsToUpdate);
		finalEvents.addAll(eventsToAdd);
		savedAgendaDay.setEvents(finalEvents);
		savedAgendaDay = piAgendaDayRepository.save(savedAgendaDay);
		
		responseJson.put("success", true);
		responseJson.put("agendaDay", savedAgendaDay);
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/**
	 * Deletes an event document and removes it from the agenda day's list when it is there. The
	 * event is deleted even when the day does not list it; an unknown event id returns reason
	 * "NotFound" with status 200.
	 */
	@RequestMapping(value = "/deletePiAgendaEvent/{journeyId}/{agendaDayId}/{eventId}", method = RequestMethod.DELETE)
	@ResponseBody
	public ResponseEntity<Object> deletePiAgendaEvent(@PathVariable("journeyId") String journeyId,
			@PathVariable("agendaDayId") String agendaDayId, @PathVariable("eventId") String eventId) {
		HashMap<String, Object> responseJson = new HashMap<>();
		PiAgendaDay agendaDay = piAgendaDayRepository.findOne(agendaDayId);

		PiJourneyEvent event = piJourneyEventRepository.findOne(eventId);

		if (PropertyValidator.isValid(event)) {
			int index = -1;
			for (int i = 0; i < agendaDay.getEvents().size(); i++) {
				PiJourneyEvent e = agendaDay.getEvents().get(i);
				if (e.getId().equals(event.getId())) {
					index = i;
					break;
				}

			}

			if (index > -1) {
				agendaDay.getEvents().remove(index);

				agendaDay = piAgendaDayRepository.save(agendaDay);
			}

			piJourneyEventRepository.delete(event);
			responseJson.put("success", true);
			responseJson.put("agendaDayId", agendaDayId);
			responseJson.put("eventId", eventId);
		} else {
			responseJson.put("success", false);
			responseJson.put("reason", "NotFound");
		}

		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);

	}

	/**
	 * Updates one group of fields on an existing event, or adds a new event to an agenda day. The
	 * body's "event" entry is a JSON string parsed by Jackson, and "field" chooses what is copied:
	 * "time" copies start and end, "event" copies title, type and color, and "title",
	 * "description", "attachments", "presenters" and "rooms" copy their own field. An unknown
	 * field changes only the journey id. An event string that cannot be parsed is logged and
	 * answered with reason "EventNotFound".
	 */
	@RequestMapping(value="/savePiAgendaEvent/{journeyId}/{agendaDayId}", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> savePiEvent(@PathVariable(value = "journeyId") String journeyId, @PathVariable(value = "agendaDayId") String agendaDayId, @RequestBody HashMap<String, Object> reqbody){
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		PiJourneyEvent inputEvent = null;
		String fieldToEdit = (String) reqbody.get("field");
		String eventStr = (String) reqbody.get("event");
		ObjectMapper mapper = new ObjectMapper();
		try {
			inputEvent =  mapper.readValue(eventStr, PiJourneyEvent.class);
		} catch (JsonParseException e) {
			LOGGER.error(e.getMessage());
		} catch (JsonMappingException e) {
			LOGGER.error(e.getMessage());
		} catch (IOException e) {
			LOGGER.error(e.getMessage());
		}
		if(inputEvent != null){
			if(PropertyValidator.isValid(inputEvent.getId())){
				//update part of event
				PiJourneyEvent existingEvent = piJourneyEventRepository.findOne(inputEvent.getId());
				if(fieldToEdit.equals("time")){
					existingEvent.setStartTime(inputEvent.getStartTime());
					existingEvent.setEndTime(inputEvent.getEndTime());
				}
				else if(fieldToEdit.equals("event")){
					existingEvent.setTitle(inputEvent.getTitle());
					existingEvent.setType(inputEvent.getType());
					existingEvent.setColor(inputEvent.getColor());
				}else if(fieldToEdit.equals("title")){
					existingEvent.setTitle(inputEvent.getTitle());
				}else if(fieldToEdit.equals("description")){
					// Jsoup.clean keeps only the tags and attributes allowed by the relaxed list
					// and drops the rest; with pretty printing off, the cleaned HTML does not gain
					// line breaks or indentation.
					Document.OutputSettings outputSettings = new Document.OutputSettings();
					outputSettings.prettyPrint(false);
					existingEvent.setDescription(Jsoup.clean(inputEvent.getDescription(), "",
							Whitelist.relaxed(), outputSettings)); 
				}else if(fieldToEdit.equals("attachments")){
					existingEvent.setAttachments(inputEvent.getAttachments());
				}else if(fieldToEdit.equals("presenters")){
					existingEvent.setPresenters(inputEvent.getPresenters());
				}else if(fieldToEdit.equals("rooms")){
					existingEvent.setRooms(inputEvent.getRooms());
				}
				existingEvent.setPiJourneyId(journeyId);
				piJourneyEventRepository.save(existingEvent);
				// The event is read back after saving, so the response shows the stored document
				// rather than the edited object.
				existingEvent = piJourneyEventRepository.findOne(existingEvent.getId());
				responseJson.put("success", true);
				responseJson.put("isNew", false);
				responseJson.put("event", existingEvent);
			}else{
				//newly added event
				inputEvent.setPiJourneyId(journeyId);
				// A new event is saved first so that it has an id when appended to the agenda
				// day's list.
				inputEvent = piJourneyEventRepository.save(inputEvent);

				//now attach the agenda Day
				PiAgendaDay agendaDay = piAgendaDayRepository.findOne(agendaDayId);
				if(agendaDay.getEvents() == null){
					agendaDay.setEvents(new ArrayList<PiJourneyEvent>());
				}
				agendaDay.getEvents().add(inputEvent);
				agendaDay = piAgendaDayRepository.save(agendaDay);

				responseJson.put("success", true);			
				responseJson.put("isNew", true);
				responseJson.put("event", inputEvent);
				responseJson.put("agendaDay", agendaDay);
			}	
		}else{
			//invalid event
			responseJson.put("success", false);
			responseJson.put("reason", "EventNotFound");
		}
		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	/**
	 * Saves a template when title and type are present; with an id the stored template is
	 * overwritten, without one a new template is created.
	 */
	@RequestMapping(value="/savePiEventTemplate",method=RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> savePiEventTemplate(@RequestBody PiJourneyEventTemplate piJourneyEventTemplate){
		HashMap<String,Object> responseJson = new HashMap<String,Object>();
		boolean isValid = piJourneyEventTemplate.getTitle()!=null && piJourneyEventTemplate.getType()!=null;
		if(isValid){
			piJourneyEventTemplate = piJourneyEventTemplateRepository.save(piJourneyEventTemplate);
			responseJson.put("success", true);
			responseJson.put("event", piJourneyEventTemplate);
			return new ResponseEntity<>(responseJson,HttpStatus.OK);
		}
		responseJson.put("success", false);
		return new ResponseEntity<>(responseJson,HttpStatus.BAD_REQUEST);
	}

	/**
	 * Saves a system role whose title is not already taken; a taken title yields reason
	 * "AlreadyExist". A role that carries an id and has isSystem true is refused with reason
	 * "SystemRole", while a role without an id is saved whatever isSystem says. isNew in the
	 * response reports whether the input lacked an id.
	 */
	@RequestMapping(value="/saveSystemRole",method=RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> saveSystemRole(@RequestBody PiSystemRole inputPiSystemRole){
		HashMap<String,Object> responseJson = new HashMap<String,Object>();
		PiSystemRole newRole;
		boolean isValid = inputPiSystemRole.getTitle()!=null;
		boolean isNew;
		if(isValid){
			PiSystemRole find = customRepository.findSystemRoleByTitle(inputPiSystemRole.getTitle());
			if(PropertyValidator.isValid(find)){
				responseJson.put("success", false);
				responseJson.put("reason","AlreadyExist");
				return new ResponseEntity<>(responseJson,HttpStatus.OK);
			}else{
				isNew=!PropertyValidator.isValid(inputPiSystemRole.getId());
				if(!isNew && inputPiSystemRole.getIsSystem()){
					responseJson.put("success", false);
					responseJson.put("reason", "SystemRole");
					return new ResponseEntity<>(responseJson,HttpStatus.OK);
				}
				newRole = piSystemRoleRepository.save(inputPiSystemRole);
				responseJson.put("success", true);
				responseJson.put("systemRole", newRole);
				responseJson.put("isNew", isNew);
				return new ResponseEntity<>(responseJson,HttpStatus.OK);
			}
		}
		responseJson.put("success", false);
		return new ResponseEntity<>(responseJson,HttpStatus.BAD_REQUEST);

	}

	/**
	 * Returns all stored templates. When there are none, it saves and returns the eleven defaults
	 * from getDefaultEventTemplates, so the first call seeds the collection and later calls only
	 * read it.
	 */
	@RequestMapping(value="/getPiEventTemplates",method=RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> getPiEventTemplates(){
		HashMap<String,Object> responseJson = new HashMap<String,Object>();
		List<PiJourneyEventTemplate> eventTemplates = piJourneyEventTemplateRepository.findAll();
		if(!PropertyValidator.isValid(eventTemplates)){
			eventTemplates = getDefaultEventTemplates();
			piJourneyEventTemplateRepository.save(eventTemplates);
		}
		responseJson.put("success", true);
		responseJson.put("events", eventTemplates);
		return new ResponseEntity<>(responseJson,HttpStatus.OK);
	}

	/**
	 * Returns one capacity record per team on the session board, creating and saving empty records
	 * for teams that have none. Saved records are matched to board teams by team id; matched
	 * records come first in board order, then the new ones. E.g. board teams [T1, T2, T3] with a
	 * saved record only for T2 give [T2, new T1, new T3].
	 */
	@RequestMapping(value="/getTeamCapacityData/{sessionId}/{sessionBoardId}/{journeyId}",method=RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> getTeamCapacityData(@PathVariable(value = "sessionId") String sessionId,@PathVariable(value = "sessionBoardId") String sessionBoardId,@PathVariable(value = "journeyId") String journeyId){
		HashMap<String,Object> responseJson = new HashMap<String,Object>();

		SessionBoard sessionBoard = sessionBoardRepository.findById(sessionBoardId);
		PiJourney piJourney = piJourneyRepository.findById(journeyId);
		List<PiTeamCapacity> savedTeamsCapacity = piTeamCapacityRepository.findByPiJourneyIdAndSessionId(journeyId, sessionId);
		HashMap<String,PiTeamCapacity> teamsCapacityMap = new HashMap<>();
		if(PropertyValidator.isValid(savedTeamsCapacity)){
			// If two saved records share a team id, the later one in the repository result
			// replaces the earlier in the map.
			savedTeamsCapacity.forEach((tc)->{
				PiTeamCapacity capacity = teamsCapacityMap.put(tc.getTeam().getId(), tc);
			});
		}
		List<PiTeamCapacity> teamsCapacity = new ArrayList<>();
		List<PiTeamCapacity> teamsCapacityToAdd = new ArrayList<>();
		if(PropertyValidator.isValid(sessionBoard.getTeams())){
			for(Team team : sessionBoard.getTeams()){
				if(PropertyValidator.isValid(teamsCapacityMap.get(team.getId()))){
					teamsCapacity.add(teamsCapacityMap.get(team.getId()));
					// Matched records are removed from the map, so afterwards it holds only
					// records whose team is not on the board.
					teamsCapacityMap.remove(team.getId());
				}else{
					// A new record starts with empty site and user lists, so later handlers can
					// append to them directly.
					PiTeamCapacity teamCapacity = new PiTeamCapacity();
					teamCapacity.setPiJourneyId(journeyId);
					teamCapacity.setSessionId(sessionId);
					teamCapacity.setTeam(team);
					teamCapacity.setSites(new ArrayList<>());
					teamCapacity.setUsersCapacity(new ArrayList<>());
					teamsCapacityToAdd.add(teamCapacity);
				}
			}
		}
		if(PropertyValidator.isValid(teamsCapacityToAdd)){
			piTeamCapacityRepository.save(teamsCapacityToAdd);
			teamsCapacity.addAll(teamsCapacityToAdd);
		}
		List<PiTeamCapacity> teamsCapacityToDelete = new ArrayList<>();
		for(String teamId : teamsCapacityMap.keySet()){
			teamsCapacityToDelete.add(teamsCapacityMap.get(teamId));
		}
		responseJson.put("success", true);
		responseJson.put("sessionBoard", sessionBoard);
		responseJson.put("teamsCapacity", teamsCapacity);
		// This journey-wide default is the value addUserInTeamCapacity copies into each new user's
		// container capacities.
		responseJson.put("defaultUserCapacity", piJourney.getDefaultUserCapacity());
		return new ResponseEntity<>(responseJson,HttpStatus.OK);
	}

	@RequestMapping(value="/getTeamCapacityForTeam/{teamCapacityId}",method=RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> getTeamCapacityForTeam(@PathVariable(value  = "teamCapacityId") String teamCapacityId){
		HashMap<String,Object> responseJson = new HashMap<String,Object>();
		PiTeamCapacity teamCapacity = piTeamCapacityRepository.findById(teamCapacityId);
		responseJson.put("success", true);
		responseJson.put("teamCapacity", teamCapacity);
		return new ResponseEntity<>(responseJson,HttpStatus.OK);
	}

	/**
	 * Returns the board with every program role of the journey; the derived query filters only by
	 * journey id, so team-scoped roles are included too.
	 */
	@RequestMapping(value="/getProgramRoleData/{sessionId}/{sessionBoardId}/{journeyId}",method=RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> getProgramRoleData(@PathVariable(value = "sessionId") String sessionId,@PathVariable(value = "sessionBoardId") String sessionBoardId,@PathVariable(value = "journeyId") String journeyId){
		HashMap<String,Object> responseJson = new HashMap<String,Object>();

		SessionBoard sessionBoard = sessionBoardRepository.findById(sessionBoardId);
		List<PiProgramRole> programRoles = piProgramRoleRepository.findByPiJourneyId(journeyId);
		responseJson.put("success", true);
		responseJson.put("sessionBoard", sessionBoard);
		responseJson.put("programRoles", programRoles);
		return new ResponseEntity<>(responseJson,HttpStatus.OK);
	}

	/**
	 * Adds a site to a team capacity, refusing it with "LimitExceed" once ten exist. Unlike
	 * savePiJourneySite there is no duplicate, default or sequence handling; the site gets DST
	 * savings and raw offset in milliseconds from its time zone, then is saved and appended.
	 */
	@RequestMapping(value="/saveSiteInTeamCapacity/{teamCapacityId}",method=RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> saveTeamCapacitySite(@RequestBody PiSite piSite,@PathVariable(value = "teamCapacityId") String teamCapacityId){
		HashMap<String,Object> responseJson = new HashMap<String,Object>();
		if(PropertyValidator.isValid(piSite) && PropertyValidator.isValid(teamCapacityId)){
			PiTeamCapacity piTeamCapacity = piTeamCapacityRepository.findById(teamCapacityId);
			if(PropertyValidator.isValid(piTeamCapacity.getSites()) && piTeamCapacity.getSites().size()>= 10){
				responseJson.put("success", false);
				responseJson.put("reason", "LimitExceed");
				return new ResponseEntity<>(responseJson,HttpStatus.OK);
			}
			// An unknown time-zone id resolves to GMT, giving zero DST savings and a zero raw
			// offset.
			piSite.setDstSavings(TimeZone.getTimeZone(piSite.getTimeZone()).getDSTSavings());
			piSite.setRawOffset(TimeZone.getTimeZone(piSite.getTimeZone()).getRawOffset());
			piSite = piSiteRepository.save(piSite);
			ArrayList<PiSite> teamCapacitySites = piTeamCapacity.getSites();
			teamCapacitySites.add(piSite);
			piTeamCapacity.setSites(teamCapacitySites);
			piTeamCapacityRepository.save(piTeamCapacity);
			responseJson.put("success", true);
			responseJson.put("savedSites", teamCapacitySites);
			return new ResponseEntity<>(responseJson,HttpStatus.OK);
		}
		responseJson.put("success", false);
		responseJson.put("reason", "Invalid Input");
		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	/**
	 * Removes a site from a team capacity and clears it from each user capacity in that team that
	 * points at it, so no user keeps the deleted site. The changed user capacities are saved
	 * first, then the team capacity, and the site document is deleted last. A missing team
	 * capacity, an unknown site id or any exception returns 400 "Invalid Input".
	 */
	@RequestMapping(value="/deletePiSiteForTeamCapacity/{teamCapacityId}/{siteId}",method=RequestMethod.DELETE)
	public @ResponseBody ResponseEntity<Object> deletePiSiteForTeamCapacity(@PathVariable(value = "teamCapacityId") String teamCapacityId, @PathVariable(value = "siteId") String siteId){
		HashMap<String,Object> responseJson = new HashMap<String,Object>();
		PiTeamCapacity piTeamCapacity = piTeamCapacityRepository.findById(teamCapacityId);
		if(piTeamCapacity == null){
			responseJson.put("success", false);
			responseJson.put("reason", "Invalid Input");
			return new ResponseEntity<>(responseJson,HttpStatus.BAD_REQUEST);
		}
		try {
			int index = -1;
			for (int i = 0; i < piTeamCapacity.getSites().size(); i++) {
				if (piTeamCapacity.getSites().get(i).getId().equals(siteId)) {
					index = i;
					break;
				}
			}
			if (index > -1) {
				piTeamCapacity.getSites().remove(index);
				List<PiUserCapacity> usersCapacity = new ArrayList<>();
				if(PropertyValidator.isValid(piTeamCapacity.getUsersCapacity())){
					for(PiUserCapacity uc: piTeamCapacity.getUsersCapacity()){
						if(PropertyValidator.isValid(uc.getSite()) && uc.getSite().getId().equals(siteId)){
							uc.setSite(null);
							usersCapacity.add(uc);
						}
					}
				}
				if(PropertyValidator.isValid(usersCapacity))
					piUserCapacityRepository.save(usersCapacity);
				piTeamCapacityRepository.save(piTeamCapacity);
				piSiteRepository.delete(siteId);
				responseJson.put("siteId", siteId);
				responseJson.put("success", true);
				return new ResponseEntity<>(responseJson,HttpStatus.OK);
			}
		} catch (Exception e) {

		}
		responseJson.put("success", false);
		responseJson.put("reason", "Invalid Input");
		return new ResponseEntity<>(responseJson,HttpStatus.BAD_REQUEST);

	}

	/**
	 * Saves a program role for a user, system role and journey. Existing matches block the save
	 * when there are two or more, or when the single match has no team id; a single team-scoped
	 * match does not. E.g. one match with teamId "t1" still lets the role be added, while one
	 * match with a null teamId returns "AlreadyExist".
	 */
	@RequestMapping(value="/saveProgramRole",method=RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> saveProgramRole(@RequestBody PiProgramRole inputPiProgramRole){
		HashMap<String,Object> responseJson = new HashMap<String,Object>();
		PiProgramRole newRole;
		List<PiProgramRole> find;
		boolean isValid = inputPiProgramRole.getPiJourneyId()!=null && inputPiProgramRole.getUser() != null && inputPiProgramRole.getSystemRole()!=null;
		if(isValid){
			find = piProgramRoleRepository.findBySystemRoleAndUserAndPiJourneyId(inputPiProgramRole.getSystemRole(),inputPiProgramRole.getUser(), inputPiProgramRole.getPiJourneyId());
			if(PropertyValidator.isValid(find) && (find.size()>1 || find.get(0).getTeamId() == null)){
				responseJson.put("success", false);
				responseJson.put("reason","AlreadyExist");
				return new ResponseEntity<>(responseJson,HttpStatus.OK);
			}else{
				newRole = piProgramRoleRepository.save(inputPiProgramRole);
				newRole.getUser();
				newRole.getSystemRole();
				responseJson.put("success", true);
				responseJson.put("programRole", newRole);
				return new ResponseEntity<>(responseJson,HttpStatus.OK);
			}
		}
		responseJson.put("success", false);
		return new ResponseEntity<>(responseJson,HttpStatus.BAD_REQUEST);
	}

	/**
	 * Deletes by the entity sent in the body and echoes it back; no existence check is made before
	 * the delete.
	 */
	@RequestMapping(value="/deleteProgramRole",method=RequestMethod.DELETE)
	public @ResponseBody ResponseEntity<Object> deleteProgramRole(@RequestBody PiProgramRole inputPiProgramRole){
		HashMap<String,Object> responseJson = new HashMap<String,Object>();
		piProgramRoleRepository.delete(inputPiProgramRole);
		responseJson.put("success", true);
		responseJson.put("programRole", inputPiProgramRole);
		return new ResponseEntity<>(responseJson,HttpStatus.OK);
	}

	/**
	 * Upserts the role held for one system role in one team of a journey. When a match exists its
	 * id is copied onto the input so save overwrites it and isNew becomes false, which keeps at
	 * most one record per team and system role through this handler; a new user replaces the
	 * previous one.
	 */
	@RequestMapping(value="/saveTeamRole",method=RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> saveTeamRole(@RequestBody PiProgramRole inputPiProgramRole){
		HashMap<String,Object> responseJson = new HashMap<String,Object>();
		PiProgramRole newRole;
		PiProgramRole find;
		boolean isValid = inputPiProgramRole.getPiJourneyId()!=null && inputPiProgramRole.getTeamId()!=null && inputPiProgramRole.getSystemRole()!=null;
		if(isValid){
			responseJson.put("isNew", true);
			find = piProgramRoleRepository.findBySystemRoleAndTeamIdAndPiJourneyId(inputPiProgramRole.getSystemRole(),inputPiProgramRole.getTeamId(), inputPiProgramRole.getPiJourneyId());
			if(PropertyValidator.isValid(find)){
				inputPiProgramRole.setId(find.getId());
				responseJson.put("isNew", false);
			}
			newRole = piProgramRoleRepository.save(inputPiProgramRole);
			newRole.getUser();
			newRole.getSystemRole();
			responseJson.put("success", true);
			responseJson.put("teamRole", newRole);
			return new ResponseEntity<>(responseJson,HttpStatus.OK);
		}
		responseJson.put("success", false);
		return new ResponseEntity<>(responseJson,HttpStatus.BAD_REQUEST);
	}

	@RequestMapping(value="/deleteTeamRole",method=RequestMethod.DELETE)
	public @ResponseBody ResponseEntity<Object> deleteTeamRole(@RequestBody PiProgramRole inputPiProgramRole){
		HashMap<String,Object> responseJson = new HashMap<String,Object>();
		piProgramRoleRepository.delete(inputPiProgramRole);
		responseJson.put("success", true);
		responseJson.put("programRole", inputPiProgramRole);
		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	/**
	 * Stores the journey-wide default capacity. It is read only when addUserInTeamCapacity adds a
	 * user later; existing user capacities are not changed. The response echoes the value as text,
	 * so 8.5 comes back as "8.5" and a missing value as "null".
	 */
	@RequestMapping(value="/setDefaultUserCapacity/{journeyId}", method = RequestMethod.PUT)
    @ResponseBody
    public ResponseEntity<Object> setDefaultUserCapacity(@PathVariable("journeyId") String journeyId, @RequestBody HashMap<String, Float> payload ) {
		
		HashMap<String,Object> responseJson = new HashMap<String,Object>();
		
		Float capacityValue = payload.get("capacity");
		
		PiJourney piJoureny = this.piJourneyRepository.findById(journeyId);
		
		piJoureny.setDefaultUserCapacity(capacityValue);
		
		this.piJourneyRepository.save(piJoureny);
		
		responseJson.put("success", true);
		responseJson.put("capacity", String.valueOf(capacityValue));
		
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }

	/**
	 * Adds a user to a team's capacity with one entry per sprint container of the given board,
	 * each preset to the journey's default capacity, then recomputes the team's sprint velocities
	 * on the session's active board. A board with three containers and a default of 8 gives three
	 * entries of 8. The duplicate check combines the path's journey and board ids with the body's
	 * team, user and system role; a match returns "AlreadyExist".
	 */
	@RequestMapping(value="/addUserInTeamCapacity/{sessionBoardId}/{journeyId}/{teamCapacityId}", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> addUserInTeamCapacity(@PathVariable("sessionBoardId") String sessionBoardId, @PathVariable("journeyId") String journeyId, @PathVariable("teamCapacityId") String teamCapacityId, @RequestBody PiUserCapacity inputPiUserCapacity ) { 

		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		
		if(inputPiUserCapacity.getPiJourneyId() != null && inputPiUserCapacity.getUser() != null && inputPiUserCapacity.getTeamId() != null)
		{
			PiUserCapacity find = this.piUserCapacityRepository.findByPiJourneyIdAndSessionBoardIdAndTeamIdAndUserAndSystemRole(journeyId, sessionBoardId, inputPiUserCapacity.getTeamId(), inputPiUserCapacity.getUser(), inputPiUserCapacity.getSystemRole());
			
			if(PropertyValidator.isValid(find))
			{
				responseJson.put("success", false);
				responseJson.put("reason", "AlreadyExist");
				return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
			}
			
			PiJourney piJoureny = this.piJourneyRepository.findById(journeyId);
			
			PiTeamCapacity teamCapacity = this.piTeamCapacityRepository.findOne(teamCapacityId);		
			
			SessionBoard sessionBoard = this.sessionBoardRepository.findById(sessionBoardId);
			
			inputPiUserCapacity.setPiJourneyId(journeyId);
			inputPiUserCapacity.setSessionBoardId(sessionBoardId);
			
			if(PropertyValidator.isValid(sessionBoard.getContainers()))
			{
				ArrayList<PiContainerCapacity> containersCapacity = new ArrayList<PiContainerCapacity>();
				
				for(Container container:sessionBoard.getContainers())
				{
					PiContainerCapacity containerCapacity = new PiContainerCapacity();
					// originItemId is preferred over the container's own id; updateTeamCapacity
					// resolves container ids the same way, so the keys line up when capacities are
					// summed.
					String containerId = container.getOriginItemId();
					if(containerId == null)
		    		{
		    			containerId = container.getId();
		    		}
					containerCapacity.setContainerId(containerId);
					containerCapacity.setCapacity(piJoureny.getDefaultUserCapacity());
					containersCapacity.add(containerCapacity);
				}
				
				inputPiUserCapacity.setContainersCapacity(containersCapacity);
			}
			
			if(teamCapacity.getUsersCapacity() == null)
			{
				teamCapacity.setUsersCapacity(new ArrayList<PiUserCapacity>());
			}
			
			// The user capacity is saved before it is appended so the team capacity stores it with
			// its id.
			inputPiUserCapacity = this.piUserCapacityRepository.save(inputPiUserCapacity);
			
			teamCapacity.getUsersCapacity().add(inputPiUserCapacity);
			
			teamCapacity = this.piTeamCapacityRepository.save(teamCapacity);
			
			Session session = sessionBoard.getSession();
			
			// Velocities are computed on the session's active board, which need not be the board
			// named in the path.
			SessionBoard activeSessionBoard = this.sessionBoardRepository.findById(session.getActiveSessionBoard());
			
			ArrayList<TeamSprintVelocity> sprintVelocities = updateTeamCapacity(teamCapacity, null, activeSessionBoard, inputPiUserCapacity.getMetaMap());	
			
			responseJson.put("success", true);
			responseJson.put("teamCapacity", teamCapacity);
			responseJson.put("teamSprintVelocities", sprintVelocities);
			responseJson.put("userCapacity", inputPiUserCapacity);
			
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);			
		}
		else
		{
			responseJson.put("success", false);
			return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
		}
	}

	/**
	 * Recomputes a team's sprint velocities on the active board from its user capacities and saves
	 * them. A container's velocity is the sum of all non-null user capacities for it, e.g. users
	 * with 5 and 3 for one sprint and a third with no value give 8. A null containerCapacity
	 * recomputes every container of the board; a given one limits both the grouping and the
	 * recomputation to its container id. Each recomputed record is marked auto-updated and not
	 * manually updated, and afterwards a push of aggregated capacities starts on a new thread.
	 */
	private ArrayList<TeamSprintVelocity> updateTeamCapacity(PiTeamCapacity teamCapacity, PiContainerCapacity containerCapacity, final SessionBoard activeSessionBoard, final String metaMap )
	{
		HashMap<String, ArrayList<PiContainerCapacity>> piContainersCapacityMap = new HashMap<String, ArrayList<PiContainerCapacity>>();
		
		if(PropertyValidator.isValid(teamCapacity.getUsersCapacity()))
		{
			for(PiUserCapacity uc:teamCapacity.getUsersCapacity())
			{
				if(PropertyValidator.isValid(uc.getContainersCapacity()))
				{
					for(PiContainerCapacity cc: uc.getContainersCapacity())
					{
						if(containerCapacity == null || (containerCapacity != null && containerCapacity.getContainerId().equals(cc.getContainerId())) )
						{
							// Capacities are grouped by container id so each container's total can
							// be taken from one list below.
							ArrayList<PiContainerCapacity> array = piContainersCapacityMap.get(cc.getContainerId());
    						if(array == null)
    						{
    							array = new ArrayList<PiContainerCapacity>();
    							piContainersCapacityMap.put(cc.getContainerId(), array);
    						}
    						array.add(cc);
						}
						
					}
				}
			}
		}
				
		// Existing records for this board and team are keyed by sprint id, which is compared with
		// the container's own id, not with its originItemId.
		ArrayList<TeamSprintVelocity> sprintVelocities = this.teamSprintVelocityRepository.findBySessionBoardIdAndTeamId(activeSessionBoard.getId(), teamCapacity.getTeam().getId());
		
		HashMap<String, TeamSprintVelocity> sprintVelocityMap = new HashMap<String, TeamSprintVelocity>();
		if(PropertyValidator.isValid(sprintVelocities))
		{
			for(TeamSprintVelocity tsv : sprintVelocities)
			{
				sprintVelocityMap.put( tsv.getSprintId(), tsv );
			}
		}
		
		if(sprintVelocities == null)
		{
			sprintVelocities = new ArrayList<TeamSprintVelocity>();
		}
		
		if(PropertyValidator.isValid(activeSessionBoard.getContainers()))
    	{
    		for(Container container:activeSessionBoard.getContainers()) {
    			String containerId = container.getOriginItemId();
        		if(containerId == null)
        		{
        			containerId = container.getId();
        		}
        		
        		if(containerCapacity == null || (containerCapacity != null && containerCapacity.getContainerId().equals(containerId)))
        		{
        			// The record is looked up by container.getId() while capacities were grouped
        			// under containerId, which prefers originItemId; for a container without an
        			// origin item both ids are the same.
        			TeamSprintVelocity tsv = sprintVelocityMap.get(container.getId());
        			if(tsv == null)
    				{
    					// A container with no record gets a new one for this team and board,
    					// starting at 0.0.
    					tsv = new TeamSprintVelocity();
    					tsv.setSprintId(container.getId());
    					tsv.setTeamId(teamCapacity.getTeam().getId());
    					tsv.setVelocity(0.0);
    					tsv.setSessionBoardId(activeSessionBoard.getId());
    				}
    				
    				tsv.setAutoUpdate(true);
    				tsv.setManualUpdate(false);
    				
    				sprintVelocities.add(tsv);
    				
    				// The sum starts at 0, so a container with no capacities, or only null ones,
    				// ends with velocity 0.0.
    				double valocity = 0;
    				
    				ArrayList<PiContainerCapacity> ccArray = piContainersCapacityMap.get(containerId);
    				if(PropertyValidator.isValid(ccArray))
    				{
    					for(PiContainerCapacity cc: ccArray)
    					{
    						if(cc.getCapacity() != null)
    						{
    							valocity += cc.getCapacity();
    						}
    					}
    				}
    				
    				tsv.setVelocity(valocity);
        		}
        		
			}
    	}
		
		
		// Saving the list writes both the reused and the new records; the new ones are inserted.
		this.teamSprintVelocityRepository.save(sprintVelocities);
		
		if(PropertyValidator.isValid(activeSessionBoard.getTeams())) {
			
			// Company id and tenant are read on the request thread and captured as finals, so the
			// runnable uses this request's values instead of looking them up on the new thread.
			final String cid = UserContextUtil.getUserContext().getCurrentCompany().getId();
    		final String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
    		
    		// A new thread is started per call, so the HTTP response does not wait for the
    		// aggregation or the send, and an exception there does not reach the caller.
    		new Thread(new Runnable() {
	            public void run() {
	            	List<String> teamIds = activeSessionBoard.getTeams().stream().map(BaseEntity::getId).collect(Collectors.toList());
		    		
		    		List<Object> capacities = piJourneyService.findCapacitiesByAggregation(tenant, activeSessionBoard, teamIds, "user");
		    		
		    		
		    		// metaMap must be JSON object text with a "type" entry; org.json throws
		    		// otherwise, which ends this thread without sending anything.
		    		JSONObject pushJson = new JSONObject(metaMap);
		    		
		    		String type = pushJson.getString("type");
		    		
		    		// The outgoing message is rebuilt with only the capacities, the extracted type
		    		// and the original metaMap text.
		    		pushJson = new JSONObject();
		    		pushJson.put("piJourneyCapacities", capacities);
		    		pushJson.put("type", type);
		    		pushJson.put("metaMap", metaMap);
		    		
		    		PushSender.sendMsg(cid, pushJson.toString());
		    		
	            }
	        }).start();
		}
		
		return sprintVelocities;
	}

	/**
	 * Removes a user capacity from a team capacity and deletes its document, then recomputes the
	 * team's velocities on the session's active board using the body's metaMap. A missing team
	 * capacity returns "TeamCapacityNotFound"; a user capacity id not in the team returns
	 * "NotFound".
	 */
	@RequestMapping(value="/removeUserFromTeamCapacity/{sessionId}/{teamCapacityId}/{userCapacityId}", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> removeUserFromTeamCapacity(@PathVariable("sessionId") String sessionId,  @PathVariable("teamCapacityId") String teamCapacityId, @PathVariable("userCapacityId") String userCapacityId, @RequestBody Map<String,Object> params ) { 

		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		
		PiTeamCapacity teamCapacity = this.piTeamCapacityRepository.findOne(teamCapacityId);
		
		if(teamCapacity == null)
		{
			responseJson.put("success", false);
			responseJson.put("reason", "TeamCapacityNotFound");
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		}
		
		int index = -1;
		
		if(PropertyValidator.isValid(teamCapacity.getUsersCapacity()))
		{
			for(int i = 0; i < teamCapacity.getUsersCapacity().size(); i++)
			{
				PiUserCapacity uc = teamCapacity.getUsersCapacity().get(i);
				if(uc.getId().equals(userCapacityId))
				{
					index = i;
					break;
				}
				
			}
		}
		
		if(index > -1)
		{
			teamCapacity.getUsersCapacity().remove(index);
			this.piTeamCapacityRepository.save(teamCapacity);
			
			this.piUserCapacityRepository.delete(userCapacityId);
			
			Session session = this.sessionRepository.findById(sessionId);
			
			SessionBoard activeSessionBoard = this.sessionBoardRepository.findById(session.getActiveSessionBoard());
			
			ArrayList<TeamSprintVelocity> sprintVelocities = updateTeamCapacity(teamCapacity, null, activeSessionBoard, (String)params.get("metaMap"));
			
			responseJson.put("success", true);			
			responseJson.put("teamSprintVelocities", sprintVelocities);
			responseJson.put("userCapacityId", userCapacityId);
		}
		else
		{
			responseJson.put("success", false);
			responseJson.put("reason", "NotFound");
		}
		
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/**
	 * Sets one user's capacity for one sprint container, replacing the entry with the same
	 * container id or appending a new one, then recomputes only that container's velocity. E.g.
	 * entries for c1 and c2 and an input for c2 with 4 overwrite c2's value, while an input for c3
	 * adds a third entry.
	 */
	@RequestMapping(value="/updateUserCapacity/{sessionId}/{teamCapacityId}/{userCapacityId}", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> updateUserCapacity(@PathVariable("sessionId") String sessionId, @PathVariable("teamCapacityId") String teamCapacityId, @PathVariable("userCapacityId") String userCapacityId, @RequestBody PiContainerCapacity inputPiContainerCapacity ) { 

		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		
		PiUserCapacity userCapacity = this.piUserCapacityRepository.findOne(userCapacityId);
		
		if(!PropertyValidator.isValid(userCapacity.getContainersCapacity()))
		{
			userCapacity.setContainersCapacity(new ArrayList<PiContainerCapacity>());
		}
		
		int index = -1;
		
		for(int i = 0; i < userCapacity.getContainersCapacity().size(); i++)
		{
			PiContainerCapacity containerCapacity = userCapacity.getContainersCapacity().get(i);
			if(containerCapacity.getContainerId().equals(inputPiContainerCapacity.getContainerId()))
			{
				index = i;
				break;
			}
		}
		
		if(index > -1)
		{
			PiContainerCapacity containerCapacity = userCapacity.getContainersCapacity().get(index);
			// Only the capacity value is copied into an existing entry; other fields of the input
			// entry are not stored in that case.
			containerCapacity.setCapacity(inputPiContainerCapacity.getCapacity());
		}
		else
		{
			userCapacity.getContainersCapacity().add(inputPiContainerCapacity);
		}
		
		this.piUserCapacityRepository.save(userCapacity);
		
		PiTeamCapacity teamCapacity = this.piTeamCapacityRepository.findById(teamCapacityId);
		
		Session session = this.sessionRepository.findById(sessionId);
		
		SessionBoard activeSessionBoard = this.sessionBoardRepository.findById(session.getActiveSessionBoard());
		
		// Passing the input entry limits updateTeamCapacity to its container id, which is compared
		// with each container's originItemId, or its id when there is none.
		ArrayList<TeamSprintVelocity> sprintVelocities = updateTeamCapacity(teamCapacity, inputPiContainerCapacity, activeSessionBoard, inputPiContainerCapacity.getMetaMap());
		
				
		responseJson.put("success", true);
		responseJson.put("containerCapacity", inputPiContainerCapacity);		
		responseJson.put("teamSprintVelocities", sprintVelocities);
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/**
	 * Creates or edits a breakout event on an agenda day. The body must carry a journey id and a
	 * title; type is forced to "breakout" and the journey id is replaced by the path's. A new
	 * event is saved and appended to the agenda day; an edit copies only title, start and end
	 * times and excluded locations onto the stored event, so its team slots stay as they are.
	 */
	@RequestMapping(value="/saveTeamBreakoutEvent/{journeyId}/{agendaDayId}", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> saveTeamBreakout(@PathVariable("journeyId") String journeyId, @PathVariable("agendaDayId") String agendaDayId, @RequestBody PiJourneyEvent inputPiJourneyEvent ) { 

		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		
		if(inputPiJourneyEvent.getPiJourneyId() != null && PropertyValidator.isValid(inputPiJourneyEvent.getTitle()))
		{
			boolean isNew = PropertyValidator.isValid(inputPiJourneyEvent.getId()) ? false : true;
			
			inputPiJourneyEvent.setType("breakout");
			inputPiJourneyEvent.setPiJourneyId(journeyId);
			
			if(isNew) {
				inputPiJourneyEvent = this.piJourneyEventRepository.save(inputPiJourneyEvent);
				
				PiAgendaDay agendaDay = this.piAgendaDayRepository.findOne(agendaDayId);
				
				if(agendaDay.getEvents() == null) {
					agendaDay.setEvents( new ArrayList<PiJourneyEvent>() );
				}
				
				agendaDay.getEvents().add(inputPiJourneyEvent);
				
				this.piAgendaDayRepository.save(agendaDay);
			} else {
				
				PiJourneyEvent existingBreakoutEvent = this.piJourneyEventRepository.findOne(inputPiJourneyEvent.getId());
				existingBreakoutEvent.setTitle(inputPiJourneyEvent.getTitle());
				existingBreakoutEvent.setStartTime(inputPiJourneyEvent.getStartTime());
				existingBreakoutEvent.setEndTime(inputPiJourneyEvent.getEndTime());
				existingBreakoutEvent.setExcludeLocations(inputPiJourneyEvent.getExcludeLocations());
				
				inputPiJourneyEvent = this.piJourneyEventRepository.save(existingBreakoutEvent);
			}
			responseJson.put("success", true);
			responseJson.put("isNew", isNew);
			responseJson.put("teamBreakoutEvent", inputPiJourneyEvent);
			responseJson.put("agendaDayId", agendaDayId);
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);			
		}
		else
		{
			responseJson.put("success", false);
			return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
		}
	}

	/**
	 * Removes a breakout event from an agenda day and deletes its document. The scan has no break,
	 * so if the id appears more than once the last position is removed; an id not on the day
	 * returns "NotFound" and deletes nothing.
	 */
	@RequestMapping(value="/removeTeamBreakoutEvent/{agendaDayId}/{breakoutEventId}", method = RequestMethod.DELETE)
    @ResponseBody
    public ResponseEntity<Object> removeTeamBreakout(@PathVariable("agendaDayId") String agendaDayId, @PathVariable("breakoutEventId") String breakoutEventId ) { 

		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		
		PiAgendaDay agendaDay = this.piAgendaDayRepository.findOne(agendaDayId);
		
		int index = -1;		
		for(int i = 0; i < agendaDay.getEvents().size(); i++)
		{
			PiJourneyEvent breakoutEvent = agendaDay.getEvents().get(i);
			if(breakoutEvent.getId().equals(breakoutEventId))
			{
				index = i;
			}
		}
		
		if(index > -1)
		{
			agendaDay.getEvents().remove(index);			
			
			this.piAgendaDayRepository.save(agendaDay);
			
			this.piJourneyEventRepository.delete(breakoutEventId);
			
			responseJson.put("success", true);
			responseJson.put("agendaDayId", agendaDayId);
			responseJson.put("teamBreakoutEventId", breakoutEventId);
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		}
		else
		{
			responseJson.put("success", false);
			responseJson.put("reason", "NotFound");
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		}
	}

	/**
	 * Adds a team slot to a breakout event; team id, start time and end time are required. A team
	 * already in the event is refused with "AlreadyExist", so each team appears at most once
	 * through this handler.
	 */
	@RequestMapping(value="/addTeamInTeamBreakoutEvent/{breakoutEventId}", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> addTeamInTeamBreakout(@PathVariable("breakoutEventId") String breakoutEventId, @RequestBody PiTeamBreakoutTeam inputPiTeamBreakoutTeam ) { 

		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		
		if(inputPiTeamBreakoutTeam.getTeamId() != null &&  PropertyValidator.isValid(inputPiTeamBreakoutTeam.getStartTime()) && PropertyValidator.isValid(inputPiTeamBreakoutTeam.getEndTime()))
		{
			
			PiJourneyEvent teamBreakoutEvent = this.piJourneyEventRepository.findOne(breakoutEventId);
			
			if(teamBreakoutEvent.getTeams() == null)
			{
				teamBreakoutEvent.setTeams( new ArrayList<PiTeamBreakoutTeam>() );
			}
			
			for(int i = 0; i < teamBreakoutEvent.getTeams().size(); i++)
			{
				PiTeamBreakoutTeam team = teamBreakoutEvent.getTeams().get(i);
				if(team.getTeamId().equals(inputPiTeamBreakoutTeam.getTeamId()))
				{
					responseJson.put("success", false);
					responseJson.put("reason", "AlreadyExist");
					return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
				}
			}
			
			teamBreakoutEvent.getTeams().add(inputPiTeamBreakoutTeam);
			
			this.piJourneyEventRepository.save(teamBreakoutEvent);
			
			responseJson.put("success", true);
			responseJson.put("teamBreakoutEvent", teamBreakoutEvent);
			responseJson.put("teamBreakoutTeam", inputPiTeamBreakoutTeam);
			
			
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);			
		}
		else
		{
			responseJson.put("success", false);
			return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
		}
	}

      /**
       * Overwrites dates, times and room of the event's entry for the given team; here the room is
       * required as well. Every matching entry is updated, and the event is saved and success
       * returned whether or not an entry matched.
       */
      @RequestMapping(value = "/updateTeamInTeamBreakoutEvent/{breakoutEventId}", method = RequestMethod.POST)
  @ResponseBody
  public ResponseEntity<Object> updateTeamInTeamBreakout(
      @PathVariable("breakoutEventId") String breakoutEventId,
      @RequestBody PiTeamBreakoutTeam inputPiTeamBreakoutTeam) {
    HashMap<String, Object> responseJson = new HashMap<>();
    if (inputPiTeamBreakoutTeam.getTeamId() != null
        && PropertyValidator.isValid(inputPiTeamBreakoutTeam.getStartTime())
        && PropertyValidator.isValid(inputPiTeamBreakoutTeam.getEndTime())
        && PropertyValidator.isValid(inputPiTeamBreakoutTeam.getRoom())) {
      PiJourneyEvent teamBreakoutEvent = piJourneyEventRepository.findOne(breakoutEventId);
      for (int i = 0; i < teamBreakoutEvent.getTeams().size(); i++) {
        PiTeamBreakoutTeam team = teamBreakoutEvent.getTeams().get(i);
        if (team.getTeamId().equals(inputPiTeamBreakoutTeam.getTeamId())) {
          team.setStartDate(inputPiTeamBreakoutTeam.getStartDate());
          team.setEndDate(inputPiTeamBreakoutTeam.getEndDate());
          team.setStartTime(inputPiTeamBreakoutTeam.getStartTime());
          team.setEndTime(inputPiTeamBreakoutTeam.getEndTime());
          team.setRoom(inputPiTeamBreakoutTeam.getRoom());
        }

      }
      piJourneyEventRepository.save(teamBreakoutEvent);
      responseJson.put("success", true);
      responseJson.put("teamBreakoutEvent", teamBreakoutEvent);
      responseJson.put("teamBreakoutTeam", inputPiTeamBreakoutTeam);
      return new ResponseEntity<>(responseJson, HttpStatus.OK);
    } else {
      responseJson.put("success", false);
      return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
    }
  }

      /**
       * Removes the team's entry from a breakout event; with no break in the scan, the last
       * matching position is the one removed. A team not in the event returns "NotFound".
       */
      @RequestMapping(value = "/removeTeamInTeamBreakoutEvent/{breakoutEventId}/{teamId}", method = RequestMethod.DELETE)
  @ResponseBody
  public ResponseEntity<Object> removeTeamInTeamBreakoutEvent(
      @PathVariable("breakoutEventId") String breakoutEventId, @PathVariable("teamId") String teamId) {
    HashMap<String, Object> responseJson = new HashMap<>();
    PiJourneyEvent teamBreakoutEvent = piJourneyEventRepository.findOne(breakoutEventId);
    int index = -1;
    for (int i = 0; i < teamBreakoutEvent.getTeams().size(); i++) {
      PiTeamBreakoutTeam team = teamBreakoutEvent.getTeams().get(i);
      if (team.getTeamId().equals(teamId)) {
        index = i;
      }
    }
    if (index > -1) {
      teamBreakoutEvent.getTeams().remove(index);
      piJourneyEventRepository.save(teamBreakoutEvent);
      responseJson.put("success", true);
      responseJson.put("teamBreakoutEventId", breakoutEventId);
      responseJson.put("teamId", teamId);
      return new ResponseEntity<>(responseJson, HttpStatus.OK);
    } else {
      responseJson.put("success", false);
      responseJson.put("reason", "NotFound");
      return new ResponseEntity<>(responseJson, HttpStatus.OK);
    }
  }

      /**
       * Clears the room of the first entry for the team and saves; the entry's other fields are
       * kept. A team not in the event returns "NotFound".
       */
      @RequestMapping(value = "/deleteBreakOutRoom/{breakoutEventId}/{teamId}", method = RequestMethod.POST)
  @ResponseBody
  public ResponseEntity<Object> deleteBreakOutRoom(
      @PathVariable("breakoutEventId") String breakoutEventId, @PathVariable("teamId") String teamId) {
    HashMap<String, Object> responseJson = new HashMap<>();
    PiJourneyEvent teamBreakoutEvent = piJourneyEventRepository.findOne(breakoutEventId);
    for (int i = 0; i < teamBreakoutEvent.getTeams().size(); i++) {
      PiTeamBreakoutTeam team = teamBreakoutEvent.getTeams().get(i);
      if (team.getTeamId().equals(teamId)) {
        team.setRoom(null);
        piJourneyEventRepository.save(teamBreakoutEvent);
        responseJson.put("success", true);
        return new ResponseEntity<>(responseJson, HttpStatus.OK);
      }
    }
    responseJson.put("success", false);
    responseJson.put("reason", "NotFound");
    return new ResponseEntity<>(responseJson, HttpStatus.OK);
  }

      /**
       * Changes only start and end time of the team's first entry. The body must send both times
       * as strings, e.g. "13.5" and "15", parsed with Float.parseFloat; a JSON number fails the
       * String cast and non-numeric text fails the parse.
       */
      @RequestMapping(value = "/editBreakOutTime/{breakoutEventId}/{teamId}", method = RequestMethod.POST)
  @ResponseBody
  public ResponseEntity<Object> editBreakOutTime(@RequestBody HashMap<String, Object> requestBody,
      @PathVariable("breakoutEventId") String breakoutEventId, @PathVariable("teamId") String teamId) {
    HashMap<String, Object> responseJson = new HashMap<>();
    PiJourneyEvent teamBreakoutEvent = piJourneyEventRepository.findOne(breakoutEventId);
    for (int i = 0; i < teamBreakoutEvent.getTeams().size(); i++) {
      PiTeamBreakoutTeam team = teamBreakoutEvent.getTeams().get(i);
      if (team.getTeamId().equals(teamId)) {
        Float startTime = Float.parseFloat((String) requestBody.get("startTime"));
        Float endTime = Float.parseFloat((String) requestBody.get("endTime"));
        team.setStartTime(startTime);
        team.setEndTime(endTime);
        piJourneyEventRepository.save(teamBreakoutEvent);
        responseJson.put("success", true);
        responseJson.put("startTime", startTime);
        responseJson.put("endTime", endTime);
        return new ResponseEntity<>(responseJson, HttpStatus.OK);
      }
    }
    responseJson.put("success", false);
    responseJson.put("reason", "NotFound");
    return new ResponseEntity<>(responseJson, HttpStatus.OK);
  }

      /**
       * Saves a setup event for a journey. Title, body journey id and type are required; the
       * path's journey id then replaces the body's and category is forced to "setup", the value
       * getSetupEvents filters on. These events are not added to any agenda day here. isNew
       * reports whether the body lacked an id.
       */
      @RequestMapping(value = "/saveSetupEvent/{piJourneyId}", method = RequestMethod.POST)
  @ResponseBody
  public ResponseEntity<Object> saveSetupEvent(@PathVariable("piJourneyId") String piJourneyId,
      @RequestBody PiJourneyEvent inputPiJourneyEvent) {
    HashMap<String, Object> responseJson = new HashMap<>();
    if (PropertyValidator.isValid(inputPiJourneyEvent.getTitle())
        && PropertyValidator.isValid(inputPiJourneyEvent.getPiJourneyId())
        && PropertyValidator.isValid(inputPiJourneyEvent.getType())) {
      inputPiJourneyEvent.setPiJourneyId(piJourneyId);
      inputPiJourneyEvent.setCategory("setup");
      if (PropertyValidator.isValid(inputPiJourneyEvent.getId())) {
        // updateEvent
        responseJson.put("isNew", false);
      } else {
        responseJson.put("isNew", true);
      }
      inputPiJourneyEvent = piJourneyEventRepository.save(inputPiJourneyEvent);
      responseJson.put("success", true);
      responseJson.put("journeyEvent", inputPiJourneyEvent);
      return new ResponseEntity<>(responseJson, HttpStatus.OK);
    } else {
      responseJson.put("success", false);
      return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
    }
  }

      /**
       * Copies only start and end dates from the body onto the stored container and returns the
       * saved container.
       */
      @RequestMapping(value = "/updateSprintDates", method = RequestMethod.POST)
  @ResponseBody
  public ResponseEntity<Object> updateSprintDates(@RequestBody Container inputContainer) {
    HashMap<String, Object> responseJson = new HashMap<>();

    Container container = containerRepository.findOne(inputContainer.getId());
    container.setStartDate(inputContainer.getStartDate());
    container.setEndDate(inputContainer.getEndDate());
    container = containerRepository.save(container);
    responseJson.put("success", true);
    responseJson.put("container", container);
    return new ResponseEntity<>(responseJson, HttpStatus.OK);
  }

      @RequestMapping(value = "/deleteSetupEvent/{piJourneyId}/{eventId}", method = RequestMethod.DELETE)
  @ResponseBody
  public ResponseEntity<Object> deleteSetupEvent(@PathVariable("piJourneyId") String piJourneyId,
      @PathVariable("eventId") String eventId) {
    HashMap<String, Object> responseJson = new HashMap<>();
    piJourneyEventRepository.delete(eventId);
    responseJson.put("success", true);
    responseJson.put("eventId", eventId);
    return new ResponseEntity<>(responseJson, HttpStatus.OK);
  }

      @RequestMapping(value = "/getSetupEvents/{piJourneyId}", method = RequestMethod.GET)
  @ResponseBody
  public ResponseEntity<Object> getSetupEvents(@PathVariable("piJourneyId") String piJourneyId) {
    HashMap<String, Object> responseJson = new HashMap<>();
    responseJson.put("success", true);
    List<PiJourneyEvent> events = piJourneyEventRepository.findByPiJourneyIdAndCategory(piJourneyId,
        "setup");
    responseJson.put("events", events);
    return new ResponseEntity<>(responseJson, HttpStatus.OK);
  }

      /**
       * Sets or clears a user capacity's system role or site from JSON strings in the body. For
       * "role", a non-null value is refused with success false when a capacity in the same team
       * and board already pairs that role with that user; the body's "sessionId" entry is what the
       * lookup uses as session board id. Any other field name saves the record unchanged and
       * returns value null. Any exception gives an empty 400 response.
       */
      @RequestMapping(value = "/updateUserCapacityFields/{userCapacityId}", method = RequestMethod.POST)
  @ResponseBody
  public ResponseEntity<Object> updateUserCapacityFields(
      @PathVariable("userCapacityId") String userCapacityId,
      @RequestBody HashMap<String, String> requestBody) {
    try {
      HashMap<String, Object> responseJson = new HashMap<>();
      PiUserCapacity userCapacity = piUserCapacityRepository.findOne(userCapacityId);
      String field = requestBody.get("field");
      String teamId =requestBody.get("teamId");
      String valueStr =requestBody.get("value");
      String userStr =requestBody.get("user");
      String sessionBoardId = requestBody.get("sessionId");
      Gson gson = new Gson();
      TypeToken<PiSystemRole> systemRoleToken = new TypeToken<PiSystemRole>(){};
      TypeToken<User> userToken = new TypeToken<User>(){};
      // Gson returns null for a null string, so an absent "user" entry passes a null user to the
      // lookup.
      User user = gson.fromJson(userStr, userToken.getType());
      Object value = null;
      // field is compared with equals, so a missing "field" entry throws and ends in the 400
      // catch.
      if(field.equals("role")) {
        if(valueStr == null) {
          userCapacity.setSystemRole(null);
        } else {
          PiSystemRole systemRole = gson.fromJson(valueStr, systemRoleToken.getType());
          PiUserCapacity find = piUserCapacityRepository.findByTeamIdAndSystemRoleAndSessionBoardIdAndUser(teamId, systemRole,sessionBoardId, user);
          if(PropertyValidator.isValid(find)) {
            responseJson.put("success", false);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
          }
          userCapacity.setSystemRole(systemRole);
          value = systemRole;
        }
      } else if(field.equals("site")) {
        if(valueStr == null) {
          userCapacity.setSite(null);
        } else {
          TypeToken<PiSite> siteToken = new TypeToken<PiSite>(){};
          PiSite site = gson.fromJson(valueStr, siteToken.getType());
          userCapacity.setSite(site);
          value = site;
        }
      }      
      piUserCapacityRepository.save(userCapacity);
      responseJson.put("success", true);
      responseJson.put("feild", field);
      responseJson.put("value", value);
      return new ResponseEntity<>(responseJson, HttpStatus.OK);
    } catch (Exception e) {      
      LOGGER.error(e.getStackTrace().toString());
      return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
    }
  }

      /**
       * Returns the board's team list directly as the response body, not wrapped in a map.
       */
      @RequestMapping(value = "/getTeams/{sessionId}/{sessionBoardId}", method = RequestMethod.GET)
  @ResponseBody
  public ResponseEntity<Object> getTeams(@PathVariable("sessionId") String sessionId, @PathVariable("sessionBoardId") String sessionBoardId) {
    SessionBoard currentSessionBoard = sessionBoardRepository.findOne(sessionBoardId);
    List<Team> teamList =  currentSessionBoard.getTeams();
    return new ResponseEntity<>(teamList, HttpStatus.OK);
  }

      /**
       * Creates or edits an SOS round and pushes the saved record with a metaMap naming the event
       * "sosSave". An edit copies title, room link and title, dates, times, session and journey
       * ids onto the stored record. A new round is refused with an empty 204 once the session has
       * seven; it gets the shared "Sos" answer template, created on first use. Only the first
       * round of a session receives the seven default questions plus one empty answer per question
       * for each team on the board.
       */
      @RequestMapping(value = "/savePiSos/{sessionBoardId}/{sessionId}", method = RequestMethod.POST)
  @ResponseBody
  public ResponseEntity<Object> savePiSos(@RequestBody PiSos inputSos, @PathVariable("sessionBoardId") String sessionBoardId, @PathVariable("sessionId") String sessionId){
    HashMap<String, Object> responseJson = new HashMap<>();
    Map<String, Object> pushJson = new HashMap<>();
    if(!inputSos.getSessionId().equals("") && !inputSos.getTitle().equals("")) {
      if(PropertyValidator.isValid(inputSos.getId())) {
        PiSos savedSos = piSosRepository.findById(inputSos.getId());
        savedSos.setTitle(inputSos.getTitle());
        savedSos.setRoomLink(inputSos.getRoomLink());
        savedSos.setRoomTitle(inputSos.getRoomTitle());
        savedSos.setStartDate(inputSos.getStartDate());
        savedSos.setStartTime(inputSos.getStartTime());
        savedSos.setEndDate(inputSos.getEndDate());
        savedSos.setEndTime(inputSos.getEndTime());
        savedSos.setSessionId(inputSos.getSessionId());
        savedSos.setPiJourneyId(inputSos.getPiJourneyId());
        savedSos = piSosRepository.save(savedSos);
        responseJson.put("sos", savedSos);
        pushJson.put("sos", savedSos);
        // The metaMap is assembled as JSON text by concatenation, with the saved record's
        // getMetaMap value as syncId and the path's session id.
        pushJson.put("metaMap", "{\"event\":\"sosSave\", \"type\":\"sos\", \"syncId\":\""+savedSos.getMetaMap() +"\", \"sessionId\":\""+sessionId+"\"}");

      } else {
        List<PiSos> existingSos = piSosRepository.findBySessionId(inputSos.getSessionId());
        // All rounds of the session count, so with seven present the next new round gets 204.
        if(existingSos.size() >= 7) {
          return new ResponseEntity<>(HttpStatus.NO_CONTENT);
        }
        // One template named "Sos" serves every round; if several exist, the first returned is
        // used.
        List<AnswerTemplate> answerTemplate = answerTemplateRepository.findByName("Sos");
        AnswerTemplate at = new AnswerTemplate();
        if(answerTemplate.isEmpty()) {
          at = setAnswerTemplate();
        } else {
          at = answerTemplate.get(0);        
        }       
       
        inputSos.setAnswerTemplate(at);
        
        // Default questions are seeded only when the session has no round yet; later rounds start
        // without questions, and setDefaultQuestions can fill them later. Seven questions with
        // four teams produce 28 answers.
        if(existingSos.isEmpty()) {
          List<Question> defaultQuestions = setQuestions();
          defaultQuestions = questionRepository.save(defaultQuestions);
          List<Answer> defaultQuestionAnswers = new ArrayList<>();
          SessionBoard currentSessionBoard = sessionBoardRepository.findOne(sessionBoardId);
          List<Team> teamList =  currentSessionBoard.getTeams();
          for(Question savedQuestion: defaultQuestions) {
            for(Team team: teamList) {
              Answer answer = new Answer();
              answer.setQuestion(savedQuestion);
              answer.setTeam(team);
              defaultQuestionAnswers.add(answer);
            }
          }
          defaultQuestionAnswers = answerRepository.save(defaultQuestionAnswers);
          inputSos.setQuestions(defaultQuestions);       
        }
        
        PiSos piSos = piSosRepository.save(inputSos);
        responseJson.put("sos", piSos);
        pushJson.put("sos", piSos);
        pushJson.put("metaMap", "{\"event\":\"sosSave\", \"type\":\"sos\", \"syncId\":\""+piSos.getMetaMap() +"\", \"sessionId\":\""+sessionId+"\"}");
        
          
      }
    
      // A serialization failure is logged at debug level and the save still returns 200, so the
      // push does not affect the outcome.
      ObjectMapper mapper = new ObjectMapper();
      try {
        PushSender.sendMsg(mapper.writeValueAsString(pushJson));        
      } catch (JsonProcessingException e) {
        LOGGER.debug(e.getMessage());
      }
      return new ResponseEntity<>(responseJson, HttpStatus.OK);
    } else {
      responseJson.put("success", false);
      responseJson.put("reason", "Invalid Input");
      return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
    }
 
  }

      /**
       * Returns all SOS rounds of the session together with the given board.
       */
      @RequestMapping(value = "/getPiSosList/{sessionId}/{sessionBoardId}", method = RequestMethod.GET)
  @ResponseBody
  public ResponseEntity<Object> fetchPiSos(@PathVariable("sessionId") String sessionId, @PathVariable("sessionBoardId") String sessionBoardId){
    HashMap<String, Object> responseJson = new HashMap<>();
    List<PiSos> piSosList = piSosRepository.findBySessionId(sessionId);
    SessionBoard sessionBoard = sessionBoardRepository.findById(sessionBoardId);
    responseJson.put("sessionBoard", sessionBoard);
    responseJson.put("piSosList", piSosList);
    return new ResponseEntity<>(responseJson, HttpStatus.OK);
  }

      /**
       * Reads the first template named "Sos". It relies on savePiSos having created the template
       * with the first new round; before that, get(0) fails.
       */
      @RequestMapping(value = "/fetchAnswerTemplate", method = RequestMethod.GET)
  @ResponseBody
  public ResponseEntity<Object> fetchAnswerTemplate(){
    List<AnswerTemplate> answerTemplate = answerTemplateRepository.findByName("Sos");
    AnswerTemplate sosAnswerTemplate = answerTemplate.get(0);
    return new ResponseEntity<>(sosAnswerTemplate, HttpStatus.OK);
  }

      /**
       * Builds and saves the "Sos" dropdown template with five options, each with a short label, a
       * display value and a translucent rgba color: Y, N, NY, B and NA. savePiSos calls it only
       * when no template of that name exists.
       */
      public AnswerTemplate setAnswerTemplate() {
    AnswerTemplate at = new AnswerTemplate();
    at.setName("Sos");
    at.setFieldType("dropdown");
    List<Option> ansOptions = new ArrayList<>();
    Option op = new Option();
    op.setLabel("Y");
    op.setValue("Yes");
    op.setColor("rgba(9, 193, 153, 0.3)");
    ansOptions.add(op);
    Option op1 = new Option();
    op1.setLabel("N");
    op1.setValue("No");
    op1.setColor("rgba(247, 152, 28, 0.3)");
    ansOptions.add(op1);
    Option op2 = new Option();
    op2.setLabel("NY");
    op2.setValue("Not Yet");
    op2.setColor("rgba(25, 145, 235, 0.3)");
    ansOptions.add(op2);
    Option op3 = new Option();
    op3.setLabel("B");
    op3.setValue("Blocked");
    op3.setColor("rgba(244, 81, 87, 0.3)");
    ansOptions.add(op3);
    Option op4 = new Option();
    op4.setLabel("NA");
    op4.setValue("N/A");
    op4.setColor("rgba(0, 0, 0, 0.1)");
    ansOptions.add(op4);
    at.setOptions(ansOptions);
    at = answerTemplateRepository.save(at);
    return at;
  }

	/**
	 * Builds the default, not yet persisted, SOS questions.
	 */
	public List<Question> setQuestions(){
		// Questions are added in display order, which is the order in which callers save them and
		// build their answers.
		List<Question> questions = new ArrayList<>();

		Question q1 = new Question();
		String qtn1 = "Have you identified the capacity for each iteration in the PI?";
		q1.setQuestionText(qtn1);
		questions.add(q1);

		Question q2 = new Question();
		String qtn2 = "Have you identified most of the stories for the first two iterations and begun estimating?";
		q2.setQuestionText(qtn2);
		questions.add(q2);

		Question q3 = new Question();
		String qtn3 = "Have you begun resolving dependencies with other teams?";
		q3.setQuestionText(qtn3);
		questions.add(q3);

		Question q4 = new Question();
		String qtn4 = "Are you discussing trade-offs and conflicting priorities with business owners?";
		q4.setQuestionText(qtn4);
		questions.add(q4);

		Question q5 = new Question();
		String qtn5 = "Have you identified program risks?";
		q5.setQuestionText(qtn5);
		questions.add(q5);

		Question q6 = new Question();
		String qtn6 = "Will you be ready to start writing PI objectives in the next 15 minutes?";
		q6.setQuestionText(qtn6);
		questions.add(q6);

		Question q7 = new Question();
		String qtn7 = "Is there anything you need to discuss with other Scrum Masters? If so, stay for the meet-after.";
		q7.setQuestionText(qtn7);
		questions.add(q7);

		return questions;
	}

	/**
	 * Returns a round's questions and the answers for the selected teams. Answers come from one
	 * query with both id lists, so only pairs of a listed question and a listed team are returned.
	 * Null entries in the question list are left out of the id list but still returned; a round
	 * with no questions returns an empty list.
	 */
	@RequestMapping(value = "/getQuestionsAndAnswers/{sosId}", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> fetchAnswersAndQuestions(@RequestBody List<Team> sosTeams, @PathVariable("sosId") String sosId){
		HashMap<String, Object> responseJson = new HashMap<>();
		if(PropertyValidator.isValid(sosId)){
			PiSos piSos = piSosRepository.findById(sosId);
			List<Question> questions = piSos.getQuestions();
			if (!PropertyValidator.isValid(questions)){
				questions = new ArrayList<>();
			}
			List<String> questionIds = new ArrayList<>();
			List<String> teamIds = new ArrayList<>();
			for(Question question: questions){
				if(PropertyValidator.isValid(question)){
					questionIds.add(question.getId());
				}
			}
			for(Team sosTeam: sosTeams){
				teamIds.add(sosTeam.getId());
			}
			List<Answer> answers = answerRepository.findByQuestionIdInAndTeamIdIn(questionIds, teamIds);
			responseJson.put("questions", questions);
			responseJson.put("answers", answers);
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
		}
		responseJson.put("success", false);
		responseJson.put("reason", "Invalid Input");
		return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
	}

	/**
	 * Replaces the whole option list of the "Sos" template with the body, so options left out are
	 * removed; the template must already exist.
	 */
	@RequestMapping(value = "/updateTemplate", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> editAnswerTemplate(@RequestBody List<Option> options){
		List<AnswerTemplate> answerTemplate = answerTemplateRepository.findByName("Sos");
		AnswerTemplate at = answerTemplate.get(0);
		at.setOptions(options);
		at = answerTemplateRepository.save(at);
		return new ResponseEntity<>(at, HttpStatus.OK);
	}

	/**
	 * Deletes a question and all its answers, removes it from the round's list and returns the
	 * remaining questions with their answers. A push with event "sosQuestionRemove" carries the
	 * deleted id and the path's syncId.
	 */
	@RequestMapping(value = "/deleteQuestion/{questionId}/{sosId}/{syncId}/{sessionId}", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> deleteQuestion(@PathVariable("sosId") String sosId, @PathVariable("questionId") String questionId, @PathVariable("syncId") String syncId, @PathVariable("sessionId") String sessionId){

		HashMap<String, Object> responseJson = new HashMap<>();
		List<String> questionIdToDelete = new ArrayList<>();
		questionIdToDelete.add(questionId);
		List<String> questionIdToFind = new ArrayList<>();

		PiSos piSos = piSosRepository.findById(sosId);
		List<Question> questions = piSos.getQuestions();

		questionRepository.delete(questionId);
		answerRepository.deleteByQuestionIdIn(questionIdToDelete);

		questions.removeIf(question -> question.getId().equals(questionId));

		piSos.setQuestions(questions);
		piSos = piSosRepository.save(piSos);

		for(Question question: questions){
			questionIdToFind.add(question.getId());
		}

		// This reload is not limited by team, so the answers of every team for the remaining
		// questions are returned.
		List<Answer> answers = answerRepository.findByQuestionIdIn(questionIdToFind);

		responseJson.put("savedQuestions", questions);
		responseJson.put("savedAnswers", answers);

		Map<String, Object> pushJson = new HashMap<>();
		pushJson.put("question", questionId);
		pushJson.put("metaMap", "{\"event\":\"sosQuestionRemove\", \"type\":\"sos\", \"syncId\":\"" + syncId + "\", \"sessionId\":\""+ sessionId +"\"}");
		ObjectMapper mapper = new ObjectMapper();
		try {
			PushSender.sendMsg(mapper.writeValueAsString(pushJson));
		} catch (JsonProcessingException e) {
			LOGGER.debug(e.getMessage());
		}

		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	/**
	 * Saves one answer, which must name a team, a question and a selected answer; with an id it
	 * overwrites the stored answer. An unknown question id gets an empty 204. The saved answer is
	 * pushed with event "sosAnswerSave".
	 */
	@RequestMapping(value = "/saveAnswer/{sessionId}", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> saveAnswer(@RequestBody Answer inputAnswer, @PathVariable("sessionId") String sessionId){
		HashMap<String, Object> responseJson = new HashMap<>();

		if(PropertyValidator.isValid(inputAnswer.getTeam()) &&
				PropertyValidator.isValid(inputAnswer.getQuestion()) &&
				PropertyValidator.isValid(inputAnswer.getSelectedAnswer())) {

			Question question = questionRepository.findById(inputAnswer.getQuestion().getId());
			if (!PropertyValidator.isValid(question)) {
				return new ResponseEntity<>(HttpStatus.NO_CONTENT);
			}

			Answer savedAnswer = answerRepository.save(inputAnswer);
			responseJson.put("savedAnswer", savedAnswer);

			Map<String, Object> pushJson = new HashMap<>();
			pushJson.put("answer", savedAnswer);
			pushJson.put("metaMap", "{\"event\":\"sosAnswerSave\", \"type\":\"sos\", \"syncId\":\"" + savedAnswer.getMetaMap() + "\", \"sessionId\":\""+ sessionId +"\"}");
			ObjectMapper mapper = new ObjectMapper();
			try {
				PushSender.sendMsg(mapper.writeValueAsString(pushJson));
			} catch (JsonProcessingException e) {
				LOGGER.debug(e.getMessage());
			}
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
		}
		responseJson.put("success", false);
		responseJson.put("reason", "Invalid Input");
		return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
	}

	/**
	 * Edits a question's text, or creates a question and appends it to a round. An edit copies
	 * only the text and needs the question to exist, else an empty 204. A new question is saved
	 * without answers. Both branches push event "sosQuestionSave" with the round id.
	 */
	@RequestMapping(value = "/saveQuestion/{sosId}/{sessionId}", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> saveQuestion(@RequestBody Question inputQuestion, @PathVariable("sosId") String sosId, @PathVariable("sessionId") String sessionId){
		HashMap<String, Object> responseJson = new HashMap<>();
		if (!PropertyValidator.isValid(inputQuestion.getQuestionText())) {
			responseJson.put("success", false);
			responseJson.put("reason", "Invalid Input");
			return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
		}
		if(PropertyValidator.isValid(inputQuestion.getId())) {
			Question savedQuestion = questionRepository.findById(inputQuestion.getId());
			if (!PropertyValidator.isValid(savedQuestion)) {
				return new ResponseEntity<>(HttpStatus.NO_CONTENT);
			}
			savedQuestion.setQuestionText(inputQuestion.getQuestionText());
			savedQuestion = questionRepository.save(savedQuestion);
			responseJson.put("savedQuestion", savedQuestion);

			Map<String, Object> pushJson = new HashMap<>();
			pushJson.put("question", savedQuestion);
			pushJson.put("sosId", sosId);
			pushJson.put("metaMap", "{\"event\":\"sosQuestionSave\", \"type\":\"sos\", \"syncId\":\"" + savedQuestion.getMetaMap() + "\", \"sessionId\":\""+ sessionId +"\"}");
			ObjectMapper mapper = new ObjectMapper();
			try {
				PushSender.sendMsg(mapper.writeValueAsString(pushJson));
			} catch (JsonProcessingException e) {
				LOGGER.debug(e.getMessage());
			}
		}
		else {
			Question savedQuestion = questionRepository.save(inputQuestion);
			
			PiSos sos = piSosRepository.findOne(sosId);
			List<Question> savedQuestions = sos.getQuestions();
			
			if (!PropertyValidator.isValid(savedQuestions))
				savedQuestions = new ArrayList<>();

			savedQuestions.add(savedQuestion);
			sos.setQuestions(savedQuestions);
			piSosRepository.save(sos);
			responseJson.put("savedQuestion", savedQuestion);

			Map<String, Object> pushJson = new HashMap<>();
			pushJson.put("question", savedQuestion);
			pushJson.put("sosId", sosId);
			pushJson.put("metaMap", "{\"event\":\"sosQuestionSave\", \"type\":\"sos\", \"syncId\":\"" + savedQuestion.getMetaMap() + "\", \"sessionId\":\""+ sessionId +"\"}");
			ObjectMapper mapper = new ObjectMapper();
			try {
				PushSender.sendMsg(mapper.writeValueAsString(pushJson));
			} catch (JsonProcessingException e) {
				LOGGER.debug(e.getMessage());
			}
		}
		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	/**
	 * Stores a batch of answers unless some already exist for these questions and teams. Every
	 * entry is checked before anything is saved, so one entry without a team or question fails the
	 * request with 400 and nothing stored. If the lookup finds any answer, the stored answers are
	 * returned and pushed and none of the input is saved; e.g. input for Q1 and Q2 where only Q1
	 * already has an answer returns Q1's stored answers alone.
	 */
	@RequestMapping(value = "/addAnswers/{sessionId}", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> addAnswers(@RequestBody List<Answer> inputAnswers, @PathVariable("sessionId") String sessionId){

		HashMap<String, Object> responseJson = new HashMap<>();
		List<String> questionIds = new ArrayList<>();
		List<String> teamIds = new ArrayList<>();

		for(Answer answer: inputAnswers){
			if(PropertyValidator.isValid(answer.getTeam()) && PropertyValidator.isValid(answer.getQuestion())) {
				questionIds.add(answer.getQuestion().getId());
				String teamId = answer.getTeam().getId();
				// teamIds collects distinct ids; questionIds may repeat, which does not change the
				// result of the in-query.
				if(!teamIds.contains(teamId))
					teamIds.add(teamId);
			}
			else {
				responseJson.put("success", false);
				responseJson.put("reason", "Invalid Input");
				return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
			}
		}

		List<Answer> answers = answerRepository.findByQuestionIdInAndTeamIdIn(questionIds, teamIds);

		if (!PropertyValidator.isValid(answers) ) {

			List<Answer> savedAnswers = answerRepository.save(inputAnswers);
			responseJson.put("savedAnswers", savedAnswers);

			Map<String, Object> pushJson = new HashMap<>();
			pushJson.put("answers", savedAnswers);
			pushJson.put("metaMap", "{\"event\":\"sosAnswersAdd\", \"type\":\"sos\", \"syncId\":\"" + savedAnswers.get(0).getMetaMap() + "\", \"sessionId\":\""+ sessionId +"\"}");
			ObjectMapper mapper = new ObjectMapper();
			try {
				PushSender.sendMsg(mapper.writeValueAsString(pushJson));
			} catch (JsonProcessingException e) {
				LOGGER.debug(e.getMessage());
			}

		}
		else {
			responseJson.put("savedAnswers", answers);

			Map<String, Object> pushJson = new HashMap<>();
			pushJson.put("answers", answers);
			pushJson.put("metaMap", "{\"event\":\"sosAnswersAdd\", \"type\":\"sos\", \"syncId\":\"" + answers.get(0).getMetaMap() + "\", \"sessionId\":\""+ sessionId +"\"}");
			ObjectMapper mapper = new ObjectMapper();
			try {
				PushSender.sendMsg(mapper.writeValueAsString(pushJson));
			} catch (JsonProcessingException e) {
				LOGGER.debug(e.getMessage());
			}
		}

		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	/**
	 * Copies a round's questions into another round, replacing the target's question list. Each
	 * question is cloned and its id cleared, so saving inserts new documents and the source stays
	 * untouched. With copyAnswers the source answers are cloned onto the new questions by matching
	 * question text; without it, each new question gets an empty answer per team on the session's
	 * active board. A source with no questions returns an empty savedQuestions list and changes
	 * nothing.
	 */
	@RequestMapping(value = "/copyQuestions/{copyFromSosId}/{copyToSosId}/{copyAnswers}/{syncId}/{sessionId}", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> copyQuestions(@PathVariable("copyFromSosId") String copyFromSosId, @PathVariable("copyToSosId") String copyToSosId, @PathVariable("copyAnswers") boolean copyAnswers, @PathVariable("syncId") String syncId, @PathVariable("sessionId") String sessionId){

		HashMap<String, Object> responseJson = new HashMap<>();
		Map<String, Object> pushJson = new HashMap<>();

		PiSos copyFromPiSos = piSosRepository.findById(copyFromSosId);
		PiSos copyToPiSos = piSosRepository.findById(copyToSosId);
		Session session = sessionRepository.findById(sessionId);
		SessionBoard sessionBoard = sessionBoardRepository.findOne(session.getActiveSessionBoard());

		if(PropertyValidator.isValid(copyFromPiSos) && PropertyValidator.isValid(copyToPiSos)){

			List<Question> copyFromQuestions = copyFromPiSos.getQuestions();
			List<Question> copyToQuestions = new ArrayList<>();
			List<Answer> copyToAnswersEmpty = new ArrayList<>();

			if(PropertyValidator.isValid(copyFromQuestions)) {
				for(Question copiedQuestion: copyFromQuestions){
					Gson gson = new Gson();
					// Serializing and parsing back gives an independent object, so clearing its id
					// leaves the source question as it was.
					Question newQuestion = gson.fromJson(gson.toJson(copiedQuestion), Question.class);
					copyToQuestions.add(newQuestion);
				}

				for(Question copiedQuestion: copyToQuestions){
					copiedQuestion.setId(null);
				}

				copyToQuestions = questionRepository.save(copyToQuestions);
				copyToPiSos.setQuestions(copyToQuestions);
				piSosRepository.save(copyToPiSos);

				if(copyAnswers){

					List<String> questionIds = new ArrayList<>();
					// Answers are grouped under question text because the new questions have new
					// ids and text is the only link back to the source. Two source questions with
					// the same text share one key, and the later one's answers replace the earlier
					// one's.
					Map<String, List<Answer>> questionTitleMap = new HashMap<>();

					for(Question question: copyFromQuestions){
						questionIds.add(question.getId());
					}

					List<Answer> copiedAnswers = answerRepository.findByQuestionIdIn(questionIds);

					for(Question question: copyFromQuestions){
						List<Answer> answers = new ArrayList<>();
						for(Answer answer: copiedAnswers){
							// For each source question, its answers are picked from the one
							// fetched list by question id, e.g. 7 questions and 70 answers take
							// 490 comparisons.
							if(answer.getQuestion().getId().equals(question.getId()))
								answers.add(answer);
						}
						questionTitleMap.put(question.getQuestionText(), answers);
					}

					copiedAnswers = new ArrayList<>();

					for(Question question: copyToQuestions){
						String questionMapKey = question.getQuestionText();
						if(questionTitleMap.containsKey(questionMapKey)){
							List<Answer> newAnswers = questionTitleMap.get(questionMapKey);
							// The fetched answers are re-pointed and their ids cleared in place,
							// so saving inserts copies while the source answer documents stay
							// stored as they were.
							for(Answer answer: newAnswers){
								answer.setQuestion(question);
								answer.setId(null);
							}
							copiedAnswers.addAll(newAnswers);
						}
					}
					copiedAnswers = answerRepository.save(copiedAnswers);

					responseJson.put("savedAnswers", copiedAnswers);

					pushJson.put("answers", copiedAnswers);
				}
				else{
					// Empty answers use the active board's teams, e.g. 3 questions and 5 teams
					// give 15 answers.
					for(Question question: copyToQuestions){
						for(Team team: sessionBoard.getTeams()){
							Answer emptyAnswerForQuestion = new Answer();
							emptyAnswerForQuestion.setTeam(team);
							emptyAnswerForQuestion.setQuestion(question);
							copyToAnswersEmpty.add(emptyAnswerForQuestion);
						}
					}
					copyToAnswersEmpty = answerRepository.save(copyToAnswersEmpty);
				}

				responseJson.put("savedQuestions", copyToQuestions);
				responseJson.put("savedAnswersEmpty", copyToAnswersEmpty);

				pushJson.put("questions", copyToQuestions);
				pushJson.put("metaMap", "{\"event\":\"copyQuestions\", \"type\":\"sos\", \"syncId\":\"" + syncId + "\", \"sessionId\":\""+ sessionId +"\"}");
				ObjectMapper mapper = new ObjectMapper();
				try {
					PushSender.sendMsg(mapper.writeValueAsString(pushJson));
				} catch (JsonProcessingException e) {
					LOGGER.debug(e.getMessage());
				}
			}
			else
				responseJson.put("savedQuestions", new ArrayList<>());
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
		}

		responseJson.put("success", false);
		responseJson.put("reason", "Invalid Input");
		return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
	}

	/**
	 * Returns the round's questions and their answers when it holds at least one non-null
	 * question. Otherwise it saves the seven defaults with an empty answer per question for each
	 * team of the given board and makes them the round's question list. A list holding only nulls
	 * counts as having no questions.
	 */
	@RequestMapping(value = "/setDefaultQuestions/{sosId}/{sessionBoardId}", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> setDefaultQuestions(@PathVariable("sosId") String sosId, @PathVariable("sessionBoardId") String sessionBoardId){

		HashMap<String, Object> responseJson = new HashMap<>(); 
		List<Answer> defaultQuestionAnswers;
		List<String> questionIds;

		PiSos piSos = piSosRepository.findById(sosId);
		List<Question> piSosQuestions = piSos.getQuestions();

		if(PropertyValidator.isValid(piSosQuestions)) {
			boolean nullsOnly = piSosQuestions.stream().allMatch(x -> x == null);
			
			if (piSosQuestions.size() > 0 && !nullsOnly) {
				questionIds = new ArrayList<>();
				for (Question savedQuestion : piSosQuestions) {
					questionIds.add(savedQuestion.getId());
				}

				List<Answer> savedAnswers = answerRepository.findByQuestionIdIn(questionIds);
				responseJson.put("savedQuestions", piSosQuestions);
				responseJson.put("savedAnswers", savedAnswers);
				return new ResponseEntity<>(responseJson, HttpStatus.OK);
			}
		}

		List<Question> defaultQuestions = setQuestions();
		defaultQuestions = questionRepository.save(defaultQuestions);
		defaultQuestionAnswers = new ArrayList<>();

		SessionBoard currentSessionBoard = sessionBoardRepository.findOne(sessionBoardId);
		List<Team> teamList = currentSessionBoard.getTeams();
		
		for (Question savedQuestion : defaultQuestions) {
			for (Team team : teamList) {
				Answer answer = new Answer();
				answer.setQuestion(savedQuestion);
				answer.setTeam(team);
				defaultQuestionAnswers.add(answer);
			}
		}

		defaultQuestionAnswers = answerRepository.save(defaultQuestionAnswers);

		piSos.setQuestions(defaultQuestions);
		piSosRepository.save(piSos);
		
		responseJson.put("savedQuestions", defaultQuestions);
		responseJson.put("savedAnswers", defaultQuestionAnswers);

		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	/**
	 * Deletes a round with its questions and their answers, then pushes event "sosDelete" and
	 * returns an empty 200. Answers are removed before the questions they belong to. A question
	 * list holding only nulls is skipped, and the round itself is deleted either way.
	 */
	@RequestMapping(value = "/deleteSos/{sosId}/{syncId}", method = RequestMethod.DELETE)
	public @ResponseBody ResponseEntity<Object> deleteSos(@PathVariable("sosId") String sosId,
			@PathVariable("syncId") String syncId) {

		PiSos sosToDelete = piSosRepository.findById(sosId);
		List<Question> questionsOfSosToDelete = sosToDelete.getQuestions();

		// if SOS had questions, delete them along with their answers
		if (PropertyValidator.isValid(questionsOfSosToDelete)) {

			// checking whether questionsOfSosToDelete holds only NULL entries
			boolean nullsOnly = questionsOfSosToDelete.stream().allMatch(x -> x == null);
			List<String> questionIdsToDelete = new ArrayList<>();

			if (!nullsOnly) {
				for (Question question : questionsOfSosToDelete) {
					questionIdsToDelete.add(question.getId());
				}
				answerRepository.deleteByQuestionIdIn(questionIdsToDelete);
				questionRepository.deleteByIdIn(questionIdsToDelete);
			}
		}

		// delete sos - id
		piSosRepository.delete(sosId);

		// push the delete event
		Map<String, Object> pushJson = new HashMap<>();
		pushJson.put("sosId", sosId);
		// The syncId is escaped before going inside the JSON string: backslashes are doubled
		// first, then quotes get a backslash, so the backslash added for a quote is not doubled
		// again. E.g. a"b\c becomes a\"b\\c.
		pushJson.put("metaMap", "{\"event\":\"sosDelete\", \"type\":\"sos\", \"syncId\":\""
				+ syncId.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");

		ObjectMapper mapper = new ObjectMapper();
		try {
			PushSender.sendMsg(mapper.writeValueAsString(pushJson));
		} catch (JsonProcessingException e) {
			LOGGER.debug(e.getMessage());
		}

		return new ResponseEntity<>(HttpStatus.OK);
	}

	/**
	 * Sets the journey's showLocationInCapacity flag from the body's "show" Boolean and echoes it;
	 * a missing or non-Boolean value fails on the cast or on unboxing in the if.
	 */
	@RequestMapping(value = "/showLocationInCapacity/{journeyId}", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> showLocationInCapacity(@PathVariable("journeyId") String journeyId,
			@RequestBody HashMap<String, Object> body) {

		HashMap<String, Object> responseJson = new HashMap<>();
		Boolean show = (Boolean) body.get("show");

		PiJourney journey = piJourneyRepository.findOne(journeyId);

		if (show) {
			journey.setShowLocationInCapacity(true);
		} else {
			journey.setShowLocationInCapacity(false);
		}

		piJourneyRepository.save(journey);

		responseJson.put("success", true);
		responseJson.put("value", show);
		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	/**
	 * Works like showLocationInCapacity for the role flag, with the same need for a Boolean "show"
	 * entry.
	 */
	@RequestMapping(value = "/showRoleInCapacity/{journeyId}", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> showRoleInCapacity(@PathVariable("journeyId") String journeyId,
			@RequestBody HashMap<String, Object> body) {

		HashMap<String, Object> responseJson = new HashMap<>();
		Boolean show = (Boolean) body.get("show");

		PiJourney journey = piJourneyRepository.findOne(journeyId);

		if (show) {
			journey.setShowRoleInCapacity(true);
		} else {
			journey.setShowRoleInCapacity(false);
		}

		piJourneyRepository.save(journey);

		responseJson.put("success", true);
		responseJson.put("value", show);
		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	/**
	 * Adds a column name to the agenda's excluded columns or removes it. Adding creates the list
	 * when absent and keeps it free of duplicates; removing saves only when the name was present,
	 * so an unchanged agenda is not written. The response echoes the column and the exclude flag.
	 */
	@RequestMapping(value = "/excludeColumnInAgenda/{agendaId}", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> excludeColumnInAgenda(@PathVariable("agendaId") String agendaId,
			@RequestBody HashMap<String, Object> body) {

		HashMap<String, Object> responseJson = new HashMap<>();
		String column = (String) body.get("column");
		Boolean exclude = (Boolean) body.get("exclude");

		PiAgenda agenda = piAgendaRepository.findOne(agendaId);

		if (exclude) {
			if (agenda.getExcludeColumns() == null) {
				agenda.setExcludeColumns(new ArrayList<>());
			}
			if (!agenda.getExcludeColumns().contains(column)) {
				agenda.getExcludeColumns().add(column);
			}
			piAgendaRepository.save(agenda);
		} else {
			if (PropertyValidator.isValid(agenda.getExcludeColumns()) && agenda.getExcludeColumns().contains(column)) {
				// With a String argument, List.remove(Object) removes the first equal entry, and
				// the add branch keeps entries unique.
				agenda.getExcludeColumns().remove(column);
				piAgendaRepository.save(agenda);
			}
		}
		responseJson.put("success", true);
		responseJson.put("column", column);
		responseJson.put("status", exclude);
		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	/**
	 * Creates a public share for a journey, one at a time: an existing shareUrl returns
	 * "AlreadyExist". A random UUID becomes both token and cache key, the body's "params" text is
	 * stored as the value, and the journey keeps the relative URL. The public_share handlers read
	 * that value back by token, and getJourneyPublic needs it to be JSON with an "id" entry.
	 */
	@RequestMapping(value = "/createShareUrl/{journeyId}", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> createShareUrl(@PathVariable("journeyId") String journeyId,
			@RequestBody HashMap<String, String> body) {

		HashMap<String, Object> responseJson = new HashMap<>();

		PiJourney piJourney = piJourneyRepository.findOne(journeyId);
		if (piJourney.getShareUrl() != null) {
			responseJson.put("success", false);
			responseJson.put("reason", "AlreadyExist");
		} else {
			String params = body.get("params");
			String accessToken = UUID.randomUUID().toString();

			ServerCache serverCache = new ServerCache();
			serverCache.setKey(accessToken);
			serverCache.setValue(params);
			serverCache.setTime(new Date());

			serverCacheRepository.save(serverCache);

			String url = "/pijourney/public_share/root?token=" + accessToken;
			piJourney.setShareUrl(url);
			piJourneyRepository.save(piJourney);

			responseJson.put("success", true);
			responseJson.put("url", url);
		}

		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	/**
	 * Ends the share: the token is parsed back out of the stored URL, its cache entry deleted and
	 * shareUrl cleared, after which the public_share handlers find no entry for it. A journey with
	 * no share returns "NotExist".
	 */
	@RequestMapping(value = "/stopPublicShare/{journeyId}", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> stopPublicShare(@PathVariable("journeyId") String journeyId) {

		HashMap<String, Object> responseJson = new HashMap<>();

		PiJourney piJourney = piJourneyRepository.findOne(journeyId);
		if (piJourney.getShareUrl() == null) {
			responseJson.put("success", false);
			responseJson.put("reason", "NotExist");
		} else {
			String url = piJourney.getShareUrl();
			String accessToken = getParam(url, "token");

			serverCacheRepository.deleteByKey(accessToken);

			piJourney.setShareUrl(null);
			piJourneyRepository.save(piJourney);

			responseJson.put("success", true);
		}

		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	/**
	 * Returns the params text stored for a token, or success false for an unknown token; the value
	 * is returned exactly as it was saved.
	 */
	@RequestMapping(value = "/public_share/decryptShareUrl", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> decryptShareUrl(@RequestBody HashMap<String, String> body,
			final HttpServletRequest request) {

		HashMap<String, Object> responseJson = new HashMap<>();
		String token = body.get("token");

		ServerCache serverCache = serverCacheRepository.findByKey(token);
		if (PropertyValidator.isValid(serverCache)) {
			responseJson.put("success", true);
			responseJson.put("params", serverCache.getValue());
		} else {
			responseJson.put("success", false);
		}

		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	/**
	 * Reads one query parameter from a URL. Everything after the first "?" is split on "&" into
	 * name=value pairs, e.g. "/pijourney/public_share/root?token=abc" gives {token=abc} and
	 * returns "abc". With no "?", indexOf returns -1 and the whole URL is parsed. Guava's map
	 * splitter throws IllegalArgumentException for a pair without "=" or a repeated name, and an
	 * absent name returns null.
	 */
	private String getParam(String url, String name) {
		String params = url.substring(url.indexOf("?") + 1, url.length());
		Map<String, String> split = Splitter.on("&").withKeyValueSeparator("=").split(params);

		return split.get(name);
	}

	/**
	 * Writes the journey's program and team roles to a spreadsheet through exportService and
	 * returns the URL-encoded file path and download name. The name joins the cleaned session
	 * title, "_Program_Roles_" and today's date as day, short month name in the JVM's default
	 * locale, and four-digit year. URLEncoder turns spaces into "+". Any exception is logged and
	 * returned as the 400 body.
	 */
	@RequestMapping(value = "/exportProgramRoleData/tab/{sessionBoardId}/{journeyId}/{downloadType}", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> exportProgramRoleTab(@PathVariable("sessionBoardId") String sessionBoardId,
			@PathVariable("journeyId") String journeyId, @PathVariable("downloadType") String downloadType) {

		try {
			HashMap<String, Object> responseJson = new HashMap<>();
			List<PiProgramRole> programRoles = piProgramRoleRepository.findByPiJourneyId(journeyId);

			SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);
			String[] teamSequence = sessionBoard.getTeamSequence();
			List<Team> teamList = sessionBoard.getTeams();

			String filePath = exportService.exportProgramAndTeamRoles(programRoles, teamList, downloadType,
					teamSequence);

			SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy");

			String downloadName = AlmUtils.cleanText(sessionBoard.getSession().getTitle()) + "_"
					+ "Program_Roles_" + formatter.format(new Date()) + ".xls";

			HashMap<String, Object> data = new HashMap<>();
			data.put("srcPath", URLEncoder.encode(filePath, "UTF-8"));
			data.put("name", URLEncoder.encode(downloadName, "UTF-8"));

			return new ResponseEntity<>(data, HttpStatus.OK);
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
			return new ResponseEntity<>(ex, HttpStatus.BAD_REQUEST);
		}

	}

	/**
	 * Exports a round's questions with the answers of the selected teams. totalTeams counts all
	 * teams on the board and is passed to the export next to the selection. The board is read
	 * before sosId is checked, so an unknown board fails first; any exception is logged and
	 * answered with a fixed 400 text.
	 */
	@RequestMapping(value = "/export/questionsAndAnswers/{sosId}/{sessionBoardId}", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> exportQuestionAndAnswers(@RequestBody List<Team> teamsSelected,
			@PathVariable("sosId") String sosId, @PathVariable("sessionBoardId") String sessionBoardId) {
		try {
			int totalTeams = 0;
			HashMap<String, Object> responseJson = new HashMap<>();
			List<Team> selectedTeams = teamsSelected;

			SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);
			totalTeams = sessionBoard.getTeams().size();

			if (!PropertyValidator.isValid(sosId)) {
				responseJson.put("success", false);
				responseJson.put("reason", "Invalid Input");
				return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
			} else {
				PiSos piSos = piSosRepository.findById(sosId);
				List<Question> questions = piSos.getQuestions();
				if (!PropertyValidator.isValid(questions)) {
					questions = new ArrayList<>();
				}

				List<String> questionIds = new ArrayList<>();
				List<String> teamIds = new ArrayList<>();

				for (Question question : questions) {
					questionIds.add(question.getId());
				}

				for (Team sosTeam : selectedTeams) {
					teamIds.add(sosTeam.getId());
				}

				List<Answer> answers = answerRepository.findByQuestionIdInAndTeamIdIn(questionIds, teamIds);

				responseJson.put("questions", questions);
				responseJson.put("answers", answers);

				String filePath = exportService.exportQuestionAnswers(selectedTeams, questions, answers, totalTeams);

				SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy");

				String downloadName = AlmUtils.cleanText(sessionBoard.getSession().getTitle()) + "_"
						+ "Planning_SOS_" + formatter.format(new Date()) + ".xls";

				HashMap<String, Object> data = new HashMap<>();
				data.put("srcPath", URLEncoder.encode(filePath, "UTF-8"));
				data.put("name", URLEncoder.encode(downloadName, "UTF-8"));

				return new ResponseEntity<>(data, HttpStatus.OK);
			}

		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
			return new ResponseEntity<>("Error Fetching Logs", HttpStatus.BAD_REQUEST);
		}
	}

	/**
	 * Exports team capacities as a spreadsheet for one team or for the whole board. Teams and
	 * capacities are both reordered to follow teamIds; an id with no team or no capacity leaves a
	 * null at that position. Type "team" exports one team's record when teamId is given, or all
	 * listed records otherwise; "All" exports all listed records; any other type leaves filePath
	 * empty. A missing piJourneyId returns an empty 400.
	 */
	@RequestMapping(value = "/export-team-capacity", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> exportTeamCapacity(
			@RequestBody HashMap<String, Object> requestBody) {

		try {
			String filePath = "";
			HashMap<String, Object> response = new HashMap<>();
			String piJourneyId = (String) requestBody.get("piJourneyId");
			String teamId = (String) requestBody.get("teamId");
			String sessionId = (String) requestBody.get("sessionId");
			String type = (String) requestBody.get("type");
			List<String> teamIds = (List<String>) requestBody.get("teamIds");
			List<String> filteredColumns = (List<String>) requestBody.get("filteredColumns");

			Query query = new Query();
			query.addCriteria(Criteria.where("id").in(teamIds));

			// Find all the teams based on team Ids
			List<Team> teamList = mongoTemplate.find(query, Team.class);

			// Fetch all the deleted teams [archive:true]
			Query query2 = new Query();
			query2.addCriteria(Criteria.where("id").in(teamIds));
			query2.addCriteria(Criteria.where("archive").is(true));
			List<Team> teamListDeleted = mongoTemplate.find(query2, Team.class);
			// The two query results may overlap; the id-keyed map below keeps one team per id.
			teamList.addAll(teamListDeleted);

			HashMap<String, Team> teamIdsMap = new HashMap<>();
			HashMap<String, PiTeamCapacity> teamsCapacityListMap = new HashMap<>();
			List<Team> teamsOrderedList = new ArrayList<>();

			for (Team team : teamList) {
				teamIdsMap.put(team.getId(), team);
			}
			// Maintaining the order of the requested team ids
			for (String teamIdOrder : teamIds) {
				teamsOrderedList.add(teamIdsMap.get(teamIdOrder));
			}

			SessionBoard sessionBoard = new SessionBoard();

			if (!PropertyValidator.isValid(piJourneyId)) {
				response.put("error", true);
				response.put("message", "Pi Journey Id invalid");
				return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
			} else {

				Session session = sessionRepository.findOne(sessionId);
				sessionBoard = sessionBoardRepository.findOne(session.getActiveSessionBoard());

				List<PiTeamCapacity> teamCapacityList = piTeamCapacityRepository.findByPiJourneyIdAndSessionId(piJourneyId, sessionId);
				List<PiTeamCapacity> teamsCapacityOrdered = new ArrayList<>();
				for (PiTeamCapacity tc : teamCapacityList) {
					teamsCapacityListMap.put(tc.getTeam().getId(), tc);
				}
				// Maintaining the order of the requested team ids
				for (String teamIdOrder : teamIds) {
					teamsCapacityOrdered.add(teamsCapacityListMap.get(teamIdOrder));
				}

				// Export route for individual team's all their capacities & sprints
				if (type.equals("team")) {
					if (!PropertyValidator.isValid(teamId)) {
						filePath = exportService.exportTeamCapacity(sessionBoard, teamsCapacityOrdered, null, type, teamId, teamsOrderedList, filteredColumns);
						response.put("cap", teamCapacityList);
					} else {
						// A Team with only its id set is built as the lookup argument for the
						// single team's record.
						Team team = new Team();
						team.setId(teamId);
						PiTeamCapacity teamCapacity = piTeamCapacityRepository.findByPiJourneyIdAndSessionIdAndTeam(piJourneyId, sessionId, team);
						filePath = exportService.exportTeamCapacity(sessionBoard, null, teamCapacity, type, teamId, teamsOrderedList, filteredColumns);
						response.put("cap", teamCapacity);
					}
				} else if (type.equals("All")) {
					// Export route for entire session board
					filePath = exportService.exportTeamCapacity(sessionBoard, teamsCapacityOrdered, null, type, teamId, teamsOrderedList, filteredColumns);
					response.put("allCap", teamCapacityList);
				}
			}

			SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy");

			// No separators surround "Team Capacity" here, so a title "Alpha" gives "AlphaTeam
			// Capacity" followed directly by the date.
			String downloadName = AlmUtils.cleanText(sessionBoard.getSession().getTitle()) + "Team Capacity"
					+ formatter.format(new Date()) + ".xls";
			HashMap<String, Object> data = new HashMap<>();
			data.put("srcPath", URLEncoder.encode(filePath, "UTF-8"));
			data.put("name", URLEncoder.encode(downloadName, "UTF-8"));

			return new ResponseEntity<>(data, HttpStatus.OK);
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
			return new ResponseEntity<>(ex, HttpStatus.BAD_REQUEST);
		}

	}

	/**
	 * Exports the agenda days with the chosen columns and the journey's sites to a spreadsheet;
	 * the board supplies the session title for the download name.
	 */
	@RequestMapping(value = "/export-pi-agenda/{sessionBoardId}/{piAgendaId}/{piJourneyId}", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> exportPiAgendaToExcel(@PathVariable("sessionBoardId") String sessionBoardId,
			@PathVariable("piAgendaId") String piAgendaId, @PathVariable("piJourneyId") String piJourneyId,
			@RequestBody List<String> selectedColumns) {

		try {

			// Find all the PiAgenda Days
			SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);
			PiAgenda piAgenda = piAgendaRepository.findOne(piAgendaId);
			List<PiAgendaDay> piAgendaDay = piAgenda.getPiAgendaDays();
			PiJourney piJourney = piJourneyRepository.findById(piJourneyId);
			List<PiSite> piJourneySitesList = piJourney.getSites();

			String filePath = exportService.exportPiAgendaData(piAgendaDay, selectedColumns, sessionBoardId, piJourneySitesList);

			SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy");
			String downloadName = AlmUtils.cleanText(sessionBoard.getSession().getTitle()) + "_"
					+ "PI_Agenda_" + formatter.format(new Date()) + ".xls";

			HashMap<String, Object> data = new HashMap<>();
			data.put("srcPath", URLEncoder.encode(filePath, "UTF-8"));
			data.put("name", URLEncoder.encode(downloadName, "UTF-8"));

			return new ResponseEntity<>(data, HttpStatus.OK);
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
			return new ResponseEntity<>(ex, HttpStatus.BAD_REQUEST);
		}

	}

	/**
	 * Returns all velocity records of a board with its teams and containers; each record names a
	 * team id and a sprint id, which updateTeamCapacity sets to a container id of the board.
	 */
	@RequestMapping(value = "/team-sprint-velocity/{sessionBoardId}", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> fetchTeamSprintVelocity(@PathVariable String sessionBoardId) {

		HashMap<String, Object> responseJson = new HashMap<>();
		SessionBoard sessionBoard = new SessionBoard();
		sessionBoard = sessionBoardRepository.findOne(sessionBoardId);
		List<SessionBoard> sessionBoards = new ArrayList<>();
		sessionBoards.add(sessionBoard);
		// Fetching TeamSprintVelocitys to display sprint wise team velocities
		List<TeamSprintVelocity> teamSprintVelocityList = teamSprintVelocityRepository.findBySessionBoardId(sessionBoardId);

		responseJson.put("teamSprintVelocityList", teamSprintVelocityList);
		responseJson.put("teams", sessionBoard.getTeams());
		responseJson.put("sprints", sessionBoard.getContainers());

		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}
}
