package com.bradevan.safe.controller;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.persistence.entity.Answer;
import com.bradevan.safe.persistence.entity.AnswerTemplate;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Option;
import com.bradevan.safe.persistence.entity.PiJourneyEvent;
import com.bradevan.safe.persistence.entity.PiSite;
import com.bradevan.safe.persistence.entity.PiSos;
import com.bradevan.safe.persistence.entity.PiSystemRole;
import com.bradevan.safe.persistence.entity.PiTeamBreakoutTeam;
import com.bradevan.safe.persistence.entity.PiUserCapacity;
import com.bradevan.safe.persistence.entity.Question;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.repository.AnswerRepository;
import com.bradevan.safe.persistence.repository.AnswerTemplateRepository;
import com.bradevan.safe.persistence.repository.ContainerRepository;
import com.bradevan.safe.persistence.repository.PiJourneyEventRepository;
import com.bradevan.safe.persistence.repository.PiSosRepository;
import com.bradevan.safe.persistence.repository.PiUserCapacityRepository;
import com.bradevan.safe.persistence.repository.QuestionRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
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
  private PiJourneyEventRepository piJourneyEventRepository;

  @Autowired
  private SessionBoardRepository sessionBoardRepository;

  @Autowired
  private QuestionRepository questionRepository;

  @Autowired
  private AnswerRepository answerRepository;

  @Autowired
  private PiSosRepository piSosRepository;

  @Autowired
  private AnswerTemplateRepository answerTemplateRepository;

  @Autowired
  private PiUserCapacityRepository piUserCapacityRepository;

  @Autowired
  private ContainerRepository containerRepository;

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
      User user = gson.fromJson(userStr, userToken.getType());
      Object value = null;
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

  @RequestMapping(value = "/getTeams/{sessionId}/{sessionBoardId}", method = RequestMethod.GET)
  @ResponseBody
  public ResponseEntity<Object> getTeams(@PathVariable("sessionId") String sessionId, @PathVariable("sessionBoardId") String sessionBoardId) {
    SessionBoard currentSessionBoard = sessionBoardRepository.findOne(sessionBoardId);
    List<Team> teamList =  currentSessionBoard.getTeams();
    return new ResponseEntity<>(teamList, HttpStatus.OK);
  }
  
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
        pushJson.put("metaMap", "{\"event\":\"sosSave\", \"type\":\"sos\", \"syncId\":\""+savedSos.getMetaMap() +"\", \"sessionId\":\""+sessionId+"\"}");

      } else {
        List<PiSos> existingSos = piSosRepository.findBySessionId(inputSos.getSessionId());
        if(existingSos.size() >= 7) {
          return new ResponseEntity<>(HttpStatus.NO_CONTENT);
        }
        List<AnswerTemplate> answerTemplate = answerTemplateRepository.findByName("Sos");
        AnswerTemplate at = new AnswerTemplate();
        if(answerTemplate.isEmpty()) {
          at = setAnswerTemplate();
        } else {
          at = answerTemplate.get(0);        
        }       
       
        inputSos.setAnswerTemplate(at);
        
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
  
  @RequestMapping(value = "/fetchAnswerTemplate", method = RequestMethod.GET)
  @ResponseBody
  public ResponseEntity<Object> fetchAnswerTemplate(){
    List<AnswerTemplate> answerTemplate = answerTemplateRepository.findByName("Sos");
    AnswerTemplate sosAnswerTemplate = answerTemplate.get(0);
    return new ResponseEntity<>(sosAnswerTemplate, HttpStatus.OK);
  }
  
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
  

}
