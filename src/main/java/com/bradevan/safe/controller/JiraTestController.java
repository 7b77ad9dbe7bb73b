/*
 * Exposes three POST endpoints under /jira that forward a POST, GET or DELETE to a Jira server and
 * return its response. Each handler reads the base URL, username and password from the request's
 * jiraCredentials map and answers 400 unless that URL matches a stored ALM account URL. It then
 * builds an account from the same values and passes it, with the path, to JiraUtils. The reply
 * echoes the request's payload entry next to Jira's response string.
 */
package com.bradevan.safe.controller;

import com.google.gson.Gson;
import com.bradevan.safe.alm.jira.JiraUtils;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/jira")
public class JiraTestController {

	private static final Logger LOGGER = LoggerFactory.getLogger(JiraTestController.class);

	@Autowired
	private Environment ENV;

	@Autowired
	private AlmAccountRepository almAccountRepository;

	@RequestMapping(value = "/post", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> postData(@RequestBody HashMap<String, Object> requestPayload) {

		HashMap<String, Object> responseJson = new HashMap<String, Object>();

		Gson gson = new Gson();

		// The cast is unchecked: a missing jiraCredentials entry yields null, so the next line
		// throws NullPointerException, and a value that is not a map throws ClassCastException.
		HashMap<String, Object> jiraCredentials = (HashMap<String, Object>) requestPayload.get("jiraCredentials");

		String baseURL = jiraCredentials.get("baseurl").toString();
		String jiraUsername = jiraCredentials.get("username").toString();
		String jiraPassword = jiraCredentials.get("password").toString();
		// The check comes before any Jira call, so a rejected request reaches no server and gets
		// an empty JSON object with status 400.
		if (!isCompanyAlmUrl(baseURL)) {
			return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
		}

		// The caller's url is made absolute by adding a slash, so "issue/1" becomes "/issue/1"; a
		// url already starting with a slash gets a second one.
		String requestURL = "/" + requestPayload.get("url").toString();
		// Gson serializes the payload object back to JSON text; an absent payload becomes the
		// string "null".
		String payload = gson.toJson(requestPayload.get("payload"));

		String response = JiraUtils.executeJiraPostRequest(requestURL, jiraUsername, jiraPassword, account(baseURL, jiraUsername, jiraPassword), payload, null,
				ENV);

		responseJson.put("requestBody", requestPayload.get("payload"));
		responseJson.put("response", response);

		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);

	}

	@RequestMapping(value = "/get", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getData(@RequestBody HashMap<String, Object> requestPayload) {

		HashMap<String, Object> responseJson = new HashMap<String, Object>();

		HashMap<String, Object> jiraCredentials = (HashMap<String, Object>) requestPayload.get("jiraCredentials");

		String baseURL = jiraCredentials.get("baseurl").toString();
		String jiraUsername = jiraCredentials.get("username").toString();
		String jiraPassword = jiraCredentials.get("password").toString();
		if (!isCompanyAlmUrl(baseURL)) {
			return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
		}

		String requestURL = "/" + requestPayload.get("url").toString();

		String response = JiraUtils.executeJiraGetRequest(requestURL, jiraUsername, jiraPassword, account(baseURL, jiraUsername, jiraPassword), null, ENV);

		// The payload is not sent on a GET, but it is still echoed; if absent, the map holds null
		// under requestBody.
		responseJson.put("requestBody", requestPayload.get("payload"));
		responseJson.put("response", response);

		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);

	}

	@RequestMapping(value = "/delete", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> deleteData(@RequestBody HashMap<String, Object> requestPayload) {

		HashMap<String, Object> responseJson = new HashMap<String, Object>();

		HashMap<String, Object> jiraCredentials = (HashMap<String, Object>) requestPayload.get("jiraCredentials");

		String baseURL = jiraCredentials.get("baseurl").toString();
		String jiraUsername = jiraCredentials.get("username").toString();
		String jiraPassword = jiraCredentials.get("password").toString();
		if (!isCompanyAlmUrl(baseURL)) {
			return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
		}

		String requestURL = "/" + requestPayload.get("url").toString();

		String response = JiraUtils.executeJiraDeleteRequest(requestURL, jiraUsername, jiraPassword, account(baseURL, jiraUsername, jiraPassword), null, ENV);

		// As in getData, the payload is echoed only and is not sent with the DELETE.
		responseJson.put("requestBody", requestPayload.get("payload"));
		responseJson.put("response", response);

		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);

	}

	/** Whether the URL is that of one of the company's ALM accounts, the only hosts these requests go to. */
	private boolean isCompanyAlmUrl(String baseURL) {
		// Loads every account on each call and compares by exact string equality, so a trailing
		// slash or case difference fails. With no stored accounts, every request is rejected.
		return almAccountRepository.findAll().stream().anyMatch(alm -> baseURL.equals(alm.getUrl()));
	}

	/** The account the request is sent through: the given Jira URL and credentials. */
	private static AlmAccount account(String baseURL, String username, String password) {
		// Built from the request's values, not loaded from the repository; only its URL was
		// matched against stored accounts.
		AlmAccount alm = new AlmAccount();
		alm.setUrl(baseURL);
		alm.setUsername(username);
		alm.setPassword(password);
		return alm;
	}
}
