package com.bradevan.safe.controller;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.bradevan.safe.persistence.entity.Answer;
import com.bradevan.safe.persistence.entity.AnswerTemplate;
import com.bradevan.safe.persistence.entity.Option;
import com.bradevan.safe.persistence.entity.PiSos;
import com.bradevan.safe.persistence.entity.Question;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.repository.AnswerRepository;
import com.bradevan.safe.persistence.repository.AnswerTemplateRepository;
import com.bradevan.safe.persistence.repository.PiSosRepository;
import com.bradevan.safe.persistence.repository.QuestionRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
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

@RestController
@RequestMapping("/pijourney")
public class PIJourneyController {

	private static final Logger LOGGER = LoggerFactory.getLogger(PIJourneyController.class);
	
	@Autowired
	private SessionBoardRepository sessionBoardRepository;

	@Autowired
	private SessionRepository sessionRepository;
	
	@Autowired
	private QuestionRepository questionRepository;

	@Autowired
	private AnswerRepository answerRepository;

	@Autowired
	private PiSosRepository piSosRepository;

	@Autowired
	private AnswerTemplateRepository answerTemplateRepository;

	/**
	 * Builds the default, not yet persisted, SOS questions.
	 */
	public List<Question> setQuestions(){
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

	@RequestMapping(value = "/updateTemplate", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> editAnswerTemplate(@RequestBody List<Option> options){
		List<AnswerTemplate> answerTemplate = answerTemplateRepository.findByName("Sos");
		AnswerTemplate at = answerTemplate.get(0);
		at.setOptions(options);
		at = answerTemplateRepository.save(at);
		return new ResponseEntity<>(at, HttpStatus.OK);
	}
	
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

	@RequestMapping(value = "/addAnswers/{sessionId}", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> addAnswers(@RequestBody List<Answer> inputAnswers, @PathVariable("sessionId") String sessionId){

		HashMap<String, Object> responseJson = new HashMap<>();
		List<String> questionIds = new ArrayList<>();
		List<String> teamIds = new ArrayList<>();

		for(Answer answer: inputAnswers){
			if(PropertyValidator.isValid(answer.getTeam()) && PropertyValidator.isValid(answer.getQuestion())) {
				questionIds.add(answer.getQuestion().getId());
				String teamId = answer.getTeam().getId();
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
					Map<String, List<Answer>> questionTitleMap = new HashMap<>();

					for(Question question: copyFromQuestions){
						questionIds.add(question.getId());
					}

					List<Answer> copiedAnswers = answerRepository.findByQuestionIdIn(questionIds);

					for(Question question: copyFromQuestions){
						List<Answer> answers = new ArrayList<>();
						for(Answer answer: copiedAnswers){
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
}
