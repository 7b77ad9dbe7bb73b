/*
 * Covers the confidence-vote survey on a PI; start signs in an admin and creates a PI through the
 * PiPlanningTest helpers. One test creates a vote with one question, saves an answer as that admin
 * and reads the counts with an unsigned client through the vote's urlToken. The other test shows
 * that a PI accepts only one vote.
 */
package com.bradevan.safe.pi;

import static org.junit.Assert.assertEquals;

import com.bradevan.safe.TestApp;
import com.bradevan.safe.persistence.repository.UserRepository;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

/** A confidence vote on a PI: created and voted on by a signed-in user, its result read through the public route. */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class ConfidenceVoteTest {

	static RestTemplate rest;
	static Map board;

	@BeforeClass
	public static void start() throws Exception {
		TestApp.start();
		rest = PiPlanningTest.signedInAdmin("pi-vote@example.com");
		board = PiPlanningTest.createPi(rest, "PI vote", "pi-vote");
	}

	@Test
	public void voteIsCountedAndItsResultIsPublic() {
		// The answer template id comes back as a plain string body and is placed into the
		// questions JSON, which, like the vote, is sent as a string inside the form map.
		String template = rest.getForObject(TestApp.base + "/confidencevotesurvey/getAnswerTemplateId", String.class);
		String questions = "[{\"questionText\":\"How confident are you in this PI?\",\"answerTemplateId\":\"" + template + "\"}]";
		String vote = "{\"isSaved\":\"\",\"votingOn\":\"pi\",\"hasPublicAccess\":true,\"hasPublicResult\":true,\"hasVotingStarted\":true}";
		Map created = rest.postForObject(TestApp.base + "/confidencevotesurvey/create/" + PiPlanningTest.sessionId(board),
				PiPlanningTest.map("questions", questions, "confidenceVote", vote, "deselectedTeams", "[]"), Map.class);
		Map questionnaire = (Map) created.get("confidenceVote");
		// The saved question's id keys both the answer and the count reply.
		String question = PiPlanningTest.id(((List) created.get("savedQuestions")).get(0));
		String userId = TestApp.bean(UserRepository.class).findByUserName("pi-vote@example.com").getId();

		Map answer = PiPlanningTest.map("question", question, "value", "High confidence", "user", userId);
		// The answers go in a map keyed by position, here a single entry 0.
		ResponseEntity<Map> saved = rest.postForEntity(TestApp.base + "/confidencevotesurvey/saveVote/" + PiPlanningTest.id(questionnaire),
				Collections.singletonMap("0", answer), Map.class);
		assertEquals(HttpStatus.OK, saved.getStatusCode());

		RestTemplate anonymous = TestApp.client();
		Map count = anonymous.postForObject(TestApp.base + "/publicconfidencevotesurvey/fetchAnswerCount",
				Collections.singletonMap("vote", questionnaire.get("urlToken")), Map.class);
		// Counts are per question and per answer label: the one saved answer gives High confidence
		// 1, and a label nobody chose is still listed with 0.
		assertEquals(1, ((Map) count.get(question)).get("High confidence"));
		assertEquals(0, ((Map) count.get(question)).get("No confidence"));
	}

	@Test
	public void secondVoteOnThePiIsRefused() {
		// Uses a PI of its own, so the shared board's vote from the other test cannot make the
		// first create fail.
		Map board = PiPlanningTest.createPi(rest, "PI vote twice", "pi-vote-twice");
		String vote = "{\"isSaved\":\"\",\"votingOn\":\"pi\"}";
		Map<String, Object> request = PiPlanningTest.map("questions", "[]", "confidenceVote", vote, "deselectedTeams", "[]");
		String create = TestApp.base + "/confidencevotesurvey/create/" + PiPlanningTest.sessionId(board);
		// The same request is sent twice: the first create succeeds and the second is refused with
		// 400.
		assertEquals(HttpStatus.OK, rest.postForEntity(create, request, Map.class).getStatusCode());
		assertEquals(HttpStatus.BAD_REQUEST, rest.postForEntity(create, request, Map.class).getStatusCode());
	}
}
