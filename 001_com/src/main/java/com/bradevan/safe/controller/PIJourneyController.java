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
    @Autowired private MongoTemplate mongoTemplate;
    @Autowired private ImportUtil importUtil;
    @Autowired private PiJourneyService piJourneyService;
    @Autowired private TeamSprintVelocityRepository teamSprintVelocityRepository;
    @Autowired private ServerCacheRepository serverCacheRepository;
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
        StateScheme defaultStateScheme = stateSchemeRepository.findByIsDefaultIsTrue();
        return defaultStateScheme;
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



}
