/*
 * Accepts Jira webhook posts per ALM account, buffers them in an in-memory queue, and drains that
 * queue one entry per scheduled run. Each entry is saved as a mapped record only if its event
 * passes the account and company checks. saveJiraItem hands each payload to useInMemoryQueue as a
 * two-element list of account id and raw JSON. processWebhook then takes one list,
 * onReceiveJiraJson parses and checks it, and the repository stores the result. The queue and, in
 * local deployments, the last-event map are shared between request threads and the scheduler
 * thread.
 */
package com.bradevan.safe.controller;

import com.google.gson.Gson;
import com.bradevan.safe.alm.jira.bo.JiraWebhookMappedData;
import com.bradevan.safe.alm.jira.bo.JiraWebhookPayload;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.WebhookActivity;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.CompanyRepository;
import com.bradevan.safe.persistence.repository.JiraWebhookRepository;
import com.bradevan.safe.persistence.repository.WebhookActivityRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.UserContextUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/webhook")
public class WebhookController {

	@Autowired
	JiraWebhookRepository jiraWebhookRepository;

	@Autowired
	private WebhookActivityRepository webhookActivityRepository;

	@Autowired
	AlmAccountRepository almAccountRepository;

	@Autowired
	CompanyRepository companyRepository;

	@Autowired
	private Environment env;

	@Autowired
	private Gson gson;

	
	private static final Logger LOGGER = LoggerFactory.getLogger(WebhookController.class);
	private static final Logger LOGGER_WH_HEALTH = LoggerFactory.getLogger("wh_health");
	/**
	 * Midnight GMT of the day the class was loaded, set by the static block below. Nothing
	 * advances it afterwards, so every expiry comparison uses that same instant.
	 */
	private static Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

	static{
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
	}
	/**
	 * Filled only when isLocalDeployment is true. It holds one entry per account with the last
	 * event type and its receipt time in epoch milliseconds, and a later webhook for the same
	 * account replaces that entry.
	 */
	private Map jWebHookPayloadMap = new HashMap();
	/**
	 * Each entry is an [accId, payload] pair. The queue is bounded at 10,000 entries, the limit
	 * useInMemoryQueue checks before adding.
	 */
	BlockingQueue<List<String>> queue = new LinkedBlockingQueue<>(10000);

	@RequestMapping(value = "/{accId}", method = { RequestMethod.POST })
	public ResponseEntity<String> saveJiraItem(@PathVariable("accId") String accId,
			@RequestBody String jsonpayload) {
		// Maintenance mode answers 503 before anything is queued, so webhooks sent during it are
		// never stored.
		if("true".equals(env.getProperty("maintenance"))) {
			return  ResponseEntity.status(503).body("Maintenance mode");
		}
		return useInMemoryQueue(accId, jsonpayload);
	}

	private ResponseEntity<String> useInMemoryQueue(String accId, String jsonpayload){
		try {
			// A full queue drops the webhook yet still answers 200, so the sender sees no error.
			if(queue.remainingCapacity() > 0){
				ArrayList<String> payloadLst = new ArrayList<String>();
				// Order matters: processWebhook reads index 0 as the account id and index 1 as the
				// JSON.
				payloadLst.add(accId);
				payloadLst.add(jsonpayload);
				queue.put(payloadLst);
				return ResponseEntity.ok("Webhook queued successfully");
			} else {
				return ResponseEntity.ok("Webhook skipped due to capacity ");
			}
		} catch (InterruptedException e) {
			LOGGER.error("Error processing JIRA (Local) webhook for account: " + accId, e);
			return ResponseEntity.status(500).body("Internal server error");
		}
	}

	private ResponseEntity<String> useSQS(String accId, String jsonpayload){
		try {
			boolean success=false;
			if (success) {
				return ResponseEntity.ok("Webhook queued successfully");
			} else {
				return ResponseEntity.status(500).body("Failed to queue webhook");
			}
		} catch (Exception e) {
			LOGGER.error("Error processing JIRA webhook for account: " + accId, e);
			return ResponseEntity.status(500).body("Internal server error");
		}
	}

	@RequestMapping(value = "/test", method = { RequestMethod.GET })
	public Map receivePayload() {
		// Returns the local last-event map when PropertyValidator accepts it, otherwise null.
		if (PropertyValidator.isValid(jWebHookPayloadMap)) {
			return jWebHookPayloadMap;
		}
		return null;
	}
	
	@RequestMapping(value = "/health", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> getAllErrorEntries() {
		Map<String, Object> responseJson = new HashMap<String, Object>();
		try {
			// The tenant comes from the logged-in user, so only that tenant's activity is listed.
			// Any exception answers 400 with the still-empty map.
			String tenant = UserContextUtil.getUserContext().getLoggedInUser().getTenant();			
			List<WebhookActivity> allWebhookActivities = webhookActivityRepository.findByTenant(tenant);
			responseJson.put("webhookActivity", allWebhookActivities);
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
		} catch (Exception ex) {
			LOGGER.error("Error occurred in getting all webhook activities: ", ex);
			return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
		}
	}

	private JiraWebhookMappedData onReceiveJiraJson(String almAccountId, String webhookJsonString) {
		JiraWebhookMappedData jWhkdumpVO = null;
		if(env.getProperty("isLocalDeployment").equals("true"))
			LOGGER.debug("Webhook received  bytes:: " + webhookJsonString.length() + " :: almId :: " + almAccountId );

		// Parsed once. The same object is attached to the stored record, while the local-map copy
		// keeps only its event type and a fresh timestamp.
		JiraWebhookPayload jWebHookPayload = gson.fromJson(webhookJsonString, JiraWebhookPayload.class);
		if (env.getProperty("isLocalDeployment").equals("true")) {
			JiraWebhookPayload jWebHookPayloadNew = new JiraWebhookPayload();
			jWebHookPayloadNew.setWebhookEvent(jWebHookPayload.getWebhookEvent());
			jWebHookPayloadNew.setTimestamp(new Date().getTime() + "");
			jWebHookPayloadMap.put(almAccountId, jWebHookPayloadNew);
		}

		// Null is returned unless checkEvent accepts the event, the account exists and is active,
		// and a company exists for its tenant.
		if (jWebHookPayload.checkEvent()) {
			AlmAccount account = almAccountRepository.findOne(almAccountId);
			if (PropertyValidator.isValid(account) && account.getIsActive()) {
				String tenant = account.getTenant();
				Company company = companyRepository.findByTenant(tenant);

				if (PropertyValidator.isValid(company)) {
					LOGGER_WH_HEALTH.debug("Webhook received from :" + company.getUrlPrefix()+" :: ALM Account Id :"+account.getId());
					LOGGER_WH_HEALTH.debug("Webhook received Data :" + webhookJsonString);
					// Both values start at 1, so a missing date counts as not expired. Only one
					// date is tested: the expiry date when it is set, otherwise the next payment
					// date. Example: an expiry one day after the reference midnight gives diff =
					// 86,400,000 and the record is built, while an expiry before it gives a
					// negative diff and null.
					long diff=1l;
					long diff2=1l;
					if(company.getExpiryDate()!= null) {
						diff= company.getExpiryDate().getTime() - cal.getTime().getTime();
					}else if(company.getNextPaymentDate() != null) {
						diff2= company.getNextPaymentDate().getTime() - cal.getTime().getTime();
					}
					if (diff > 0 && diff2 > 0) {
						// Company is neither expired nor past its next payment date
						jWhkdumpVO = new JiraWebhookMappedData();
						jWhkdumpVO.setJiraWebhookPayload(jWebHookPayload);
						jWhkdumpVO.fillInfo(almAccountId, tenant, webhookJsonString);
					}
				}
			}
		}
		return jWhkdumpVO;
	}

	/**
	 * Runs every millisecond and handles at most one entry per run. The isEmpty check keeps take
	 * from blocking the scheduler thread on an empty queue.
	 */
	@Scheduled(fixedRate=1l)
	public void processWebhook(){

		try {
			if(!queue.isEmpty()) {
				// take has already removed the entry, so an exception below is only printed and
				// the webhook is not requeued.
				List<String> webhookJsonLst = queue.take();
				if(webhookJsonLst != null) {
					JiraWebhookMappedData jWhkdumpVO = onReceiveJiraJson(webhookJsonLst.get(0).toString(), webhookJsonLst.get(1).toString());
					if (PropertyValidator.isValid(jWhkdumpVO)) {
						jiraWebhookRepository.save(jWhkdumpVO);
					}
				}

			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}
}
