package com.bradevan.safe.controller;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.ImportUtil;
import com.bradevan.safe.alm.jira.TFSUtils;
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
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.PiAgendaDayRepository;
import com.bradevan.safe.persistence.repository.PiAgendaRepository;
import com.bradevan.safe.persistence.repository.PiDayRepository;
import com.bradevan.safe.persistence.repository.PiJourneyEventRepository;
import com.bradevan.safe.persistence.repository.PiJourneyRepository;
import com.bradevan.safe.persistence.repository.PiTeamBreakoutRepository;
import com.bradevan.safe.persistence.repository.ServerCacheRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.service.PiJourneyService;
import com.bradevan.safe.service.UserService;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/pijourney")
@RestController
public class PIJourneyController {
  
  
  private static final Logger LOGGER = LoggerFactory.getLogger(PIJourneyController.class);
  
  
  @Autowired
  private PiJourneyRepository piJourneyRepository;

  @Autowired
  private PiDayRepository piDayRepository;

  @Autowired
  private PiAgendaRepository piAgendaRepository;

  @Autowired
  private PiAgendaDayRepository piAgendaDayRepository;



  @Autowired
  private PiJourneyEventRepository piJourneyEventRepository;



  @Autowired
  private SessionBoardRepository sessionBoardRepository;

  @Autowired
  private UserRepository userRepository;


  @Autowired
  private TFSUtils tfsUtils;

  @Autowired
  private AlmAccountRepository almAccountRepository;



  @Autowired
  private PiTeamBreakoutRepository piTeamBreakoutRepository;

  @Autowired
  private MongoTemplate mongoTemplate;


  @Autowired
  private ImportUtil importUtil;

  @Autowired
  private PiJourneyService piJourneyService;

  @Autowired
  private ServerCacheRepository serverCacheRepository;

  @Autowired
  private UserService userService;

  private String pfvDays2 = "[{\"title\":\"Day 1\",\"startTime\":9.0,\"endTime\":18.0},{\"title\":\"Day 2\",\"startTime\":9.0,\"endTime\":18.0}]";

  private String pfvDays3 = "[{\"title\":\"Day 1\",\"startTime\":9.0,\"endTime\":18.0},{\"title\":\"Day 2\",\"startTime\":9.0,\"endTime\":18.0},{\"title\":\"Day 3\",\"startTime\":9.0,\"endTime\":18.0}]";

  private List<PiJourneyEventTemplate> getDefaultEventTemplates() {

    List<PiJourneyEventTemplate> list = new ArrayList<PiJourneyEventTemplate>();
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

  
  private void addDateWithPrefilledValue(PiJourney journey, SessionBoard sessionBoard,
      int daysForTemplate) {
    Gson gson = new Gson();

    PiAgenda agenda = journey.getAgenda();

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
      for (int i = 0; i < agendaDays.size(); i++) {
        PiAgendaDay agendaDay = agendaDays.get(i);
        days.get(i).setPiJourneyId(journey.getId());
        days.get(i).setId(this.getNewMongoId());

        agendaDay.setDay(days.get(i));
        agendaDay.setId(this.getNewMongoId());

        if (PropertyValidator.isValid(agendaDay.getEvents())) {
          for (PiJourneyEvent event : agendaDay.getEvents()) {
            event.setPiJourneyId(journey.getId());
            event.setId(this.getNewMongoId());
            piJourneyEvents.add(event);
          }
        }
      }
    }


    this.piTeamBreakoutRepository.save(piTeamBreakout);
    this.piJourneyEventRepository.save(piJourneyEvents);
    this.piDayRepository.save(days);
    this.piAgendaDayRepository.save(agendaDays);
    journey.setDays(days);
    agenda.setPiAgendaDays(agendaDays);
    this.piAgendaRepository.save(agenda);
    this.piJourneyRepository.save(journey);
    userService.setOnboardingMeta("Start_Planning_Agenda", true);
  }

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
    query.addCriteria(Criteria.where("rowStatus").is(0));

    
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

  @RequestMapping(value = "/createUser", method = RequestMethod.POST)
  @ResponseBody
  public ResponseEntity<Object> createUser(@RequestBody User inputUser) {
    HashMap<String, Object> responseJson = new HashMap<String, Object>();
    inputUser.setArchive(false);
    if (PropertyValidator.isValid(inputUser.getFirstName())) {

      SecureUser secureUser =
          (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();

      String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));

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

      if (inputUser.getFullName() == null) {
        inputUser.setFullName(inputUser.getFirstName() + " " + inputUser.getLastName());
      }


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


  @RequestMapping(value = "/getJourney/{sessionId}/{sessionBoardId}")
  public @ResponseBody ResponseEntity<Object> getJourney(
      @PathVariable("sessionId") String sessionId,
      @PathVariable("sessionBoardId") String sessionBoardId) {
    HashMap<String, Object> responseJson =
        this.piJourneyService.getPiJourneyData(sessionId, sessionBoardId);
    responseJson.put("success", true);
    return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
  }

  @RequestMapping(value = "/getJourneyDate/{sessionId}")
  public @ResponseBody ResponseEntity<Object> getJourneyDate(
      @PathVariable("sessionId") String sessionId) {
    HashMap<String, Object> responseJson = new HashMap<String, Object>();
    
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

  @RequestMapping(value = "/public_share/getJourney/{token}")
  public @ResponseBody ResponseEntity<Object> getJourneyPublic(
      @PathVariable("token") String token) {
    ServerCache serverCache = serverCacheRepository.findByKey(token);

    if (PropertyValidator.isValid(serverCache)) {
      String json = serverCache.getValue();
      Map<String, String> kv =
          (Map<java.lang.String, String>) new Gson().fromJson(json, Map.class);
      String sessionId = kv.get("id");
      HashMap<String, Object> responseJson =
          this.piJourneyService.getPiJourneyData(sessionId, null);
      responseJson.put("success", true);
      return new ResponseEntity<Object>(responseJson, HttpStatus.OK);

    } else {
      HashMap<String, Object> responseJson = new HashMap<String, Object>();
      responseJson.put("success", false);
      return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }
  }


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
      for (PiSite site : piJourney.getSites()) {
        if (site.getIsDefault()) {
          defaultSite = site;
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
}
