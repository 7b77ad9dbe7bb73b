/*
 * Accepts TFS webhook POSTs per account, buffers them in a bounded in-memory queue, and persists
 * them later from a scheduled task. A request flows from getJiraItem through useInMemoryQueue into
 * the shared queue, which processWebhook drains one item per run. For each item, processWebhook
 * sets a thread-local tenant context from a projected Mongo lookup, then loads the account and
 * company, and saves a TFSWebhookMappedData only if the account is active and the company's date
 * checks pass. The queue and the static midnight calendar are shared between request threads and
 * the scheduler thread.
 */
package com.bradevan.safe.controller;

import com.mongodb.BasicDBObject;
import com.bradevan.safe.alm.jira.bo.TFSWebhookMappedData;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.WebhookForwardFailure;
import com.bradevan.safe.persistence.entity.dto.UserContextDTO;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.CompanyRepository;
import com.bradevan.safe.persistence.repository.TFSWebhookRepository;
import com.bradevan.safe.persistence.repository.WebhookForwardFailureRepository;
import com.bradevan.safe.utils.PropertyValidator;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.servlet.http.HttpServletRequest;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

@RequestMapping("/tfswebhook")
@RestController
public class TFSWebHookController {
	
	@Autowired TFSWebhookRepository tfsWebhookRepository;
	@Autowired private Environment env;
	@Autowired AlmAccountRepository almAccountRepository;
	@Autowired private MongoTemplate mongoTemplate;
	@Autowired CompanyRepository companyRepository;
	
	private static final Logger LOGGER = LoggerFactory.getLogger(TFSWebHookController.class);
	private static final Logger LOGGER_WH_HEALTH = LoggerFactory.getLogger("wh_health");
	
	private static final String WEBHOOK_FORWARD_URL_BASE = "https://webhook.monitor.example/tfs/";

	@Autowired
	private RestTemplate restTemplate;

	@Autowired
	private WebhookForwardFailureRepository webhookForwardFailureRepository;


	/**
	 * Holds at most 10000 entries, each a four-element list in the order account id, payload,
	 * activity id, subscription id, which processWebhook reads back by index.
	 */
	private BlockingQueue<List<String>> queue = new LinkedBlockingQueue<>(10000);

	/**
	 * Set once when the class loads to midnight GMT of that day and never updated afterwards, so
	 * every expiry comparison measures against that fixed instant.
	 */
	private static Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
	static {
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
	}

	/**
	 * Returns 503 when the "maintenance" property is exactly "true"; otherwise the result is
	 * whatever the queueing step returns, so a 200 here means queued or skipped, not processed.
	 */
	@RequestMapping(value="/{accId}", method = RequestMethod.POST)
    public ResponseEntity<String> getJiraItem(@PathVariable("accId") String accId, @RequestBody String jsonpayload, HttpServletRequest request) {
		
		if ("true".equals(env.getProperty("maintenance"))) {
            return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
                .body("Maintenance mode");
        }
		// Concatenating with "" turns a missing header's null into the string "null", so the
		// queued list never holds a null header value.
		return useInMemoryQueue(accId, jsonpayload, request.getHeader("x-vss-activityid")+"",request.getHeader("x-vss-subscriptionid")+"");

	}

	private void forwardWebhookToMonitorUrl(String accId, String jsonpayload) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpHeaders headers = new HttpHeaders();
					headers.setContentType(MediaType.APPLICATION_JSON);
					HttpEntity<String> request = new HttpEntity<>(jsonpayload, headers);
					String forwardUrl = WEBHOOK_FORWARD_URL_BASE + (accId != null ? accId : "");
					restTemplate.postForEntity(forwardUrl, request, String.class);
				} catch (Exception e) {
					int bodyBytes = jsonpayload != null ? jsonpayload.getBytes(StandardCharsets.UTF_8).length : 0;
					double bodySizeMb = bodyBytes / (1024.0 * 1024.0);
					LOGGER.warn("tfsWebhook forward to monitor URL failed: {} (body size: {} MB, accId={})",
							e.getMessage(), String.format("%.4f", bodySizeMb), accId);
					try {
						WebhookForwardFailure failure = new WebhookForwardFailure();
						failure.setWebhookSource("tfs");
						failure.setAccId(accId);
						failure.setJsonBody(jsonpayload);
						failure.setErrorMessage(e.getMessage());
						failure.setBodySizeMb(bodySizeMb);
						webhookForwardFailureRepository.save(failure);
					} catch (Exception saveEx) {
						LOGGER.warn("Failed to save TFS webhook forward failure to DB: " + saveEx.getMessage());
					}
				}
			}
		}).start();
	}

	/**
	 * Returns 200 both when the item is queued and when it is dropped because the queue is full,
	 * so the sender is not prompted to retry in either case.
	 */
	private ResponseEntity<String> useInMemoryQueue(String accId, String jsonpayload, String xVssActivityid, String xVssSubscriptionid) {
		try {
			if (queue.remainingCapacity() > 0) {
				ArrayList<String> payloadLst = new ArrayList<>();
				payloadLst.add(accId);
				payloadLst.add(jsonpayload);
				payloadLst.add(xVssActivityid);
				payloadLst.add(xVssSubscriptionid);
				// put can still block if other request threads fill the remaining slots between
				// the capacity check and this call; an interrupt during that wait yields the 500
				// below.
				queue.put(payloadLst);
				return ResponseEntity.ok("Webhook queued successfully");
			} else {
				return ResponseEntity.ok("Webhook skipped due to capacity ");
			}
		} catch (InterruptedException e) {
			LOGGER.error("Error processing TFS (Local) webhook for account: " + accId, e);
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body("Internal server error");
		}
	}

	private ResponseEntity<String> useSQS(String accId, String jsonpayload, String xVssActivityid, String xVssSubscriptionid) {
		try {
			boolean success = false;
			if (success) {
				return ResponseEntity.ok("Webhook queued successfully");
			} else {
				return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body("Failed to queue webhook");
			}
		}catch (Exception e) {
			LOGGER.error("Error processing JIRA webhook for account: " + accId, e);
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body("Internal server error");
		}
	}
	/**
	 * Runs every millisecond on the scheduler thread and handles at most one queued item per run.
	 */
	@Scheduled(fixedRate = 1) 
	public void processWebhook() {

		try {
			// Returning early here keeps take from blocking the scheduler thread while the queue
			// is empty.
			if (queue.isEmpty()) {
				return;
			}
			final List<String> webhookJsonLst = queue.take();
			if (webhookJsonLst == null) {
				return;
			}
			// Indices must match the order in which useInMemoryQueue adds the values.
			final String almAccountId = webhookJsonLst.get(0).toString();
			final String webhookJsonString = webhookJsonLst.get(1).toString();
			final String xVssActivityid = webhookJsonLst.get(2).toString();
			final String xVssSubscriptionid = webhookJsonLst.get(3).toString();

			// Checked before building an ObjectId, because the ObjectId constructor throws on a
			// malformed id such as an arbitrary path segment.
			if (!ObjectId.isValid(almAccountId)) {
				LOGGER_WH_HEALTH.debug("TFSWebhook skipped — invalid almAccountId: " + almAccountId);
				return;
			}

			LOGGER_WH_HEALTH.debug("TFSWebhook processing almAccountId: " + almAccountId);

			/*
			 * Projection query fetching only the tenant field, used to set the tenant context.
			 */
			BasicDBObject almDoc = (BasicDBObject) mongoTemplate.getCollection("almAccount")
					.findOne(new BasicDBObject("_id", new ObjectId(almAccountId)),
							new BasicDBObject("tenant", 1));

			// The tenant is put in the thread-local context before almAccountRepository and
			// companyRepository are called, so those lookups run with that tenant set; if it is
			// missing, the lookups run without a context.
			if (almDoc != null && PropertyValidator.isValid((String) almDoc.get("tenant"))) {
				String tenantFromDoc = (String) almDoc.get("tenant");
				LOGGER_WH_HEALTH.debug("TFSWebhook almDoc found, tenant: " + tenantFromDoc + " for almAccountId: " + almAccountId);
				Map<Object, Object> ctx = new HashMap<>();
				ctx.put("apiKeyTenant", tenantFromDoc);
				UserContextDTO.setInLocalThread(ctx);
				LOGGER_WH_HEALTH.debug("TFSWebhook tenant context set: " + tenantFromDoc + " for almAccountId: " + almAccountId);
			} else {
				LOGGER_WH_HEALTH.debug("TFSWebhook almDoc is null or missing tenant for almAccountId: " + almAccountId);
			}

			/*
			 * Load the full AlmAccount after the tenant context has been set.
			 */
			AlmAccount account = almAccountRepository.findOne(almAccountId);
			// Skips the item when the account is absent or has no tenant, even if the projection
			// lookup above found one.
			if (PropertyValidator.isValid(account) && PropertyValidator.isValid(account.getTenant())) {
				LOGGER_WH_HEALTH.debug("TFSWebhook almAccount found — id: " + account.getId() + " tenant: " + account.getTenant() + " isActive: " + account.getIsActive());
				// Inactive accounts are dropped without a log line.
				if (PropertyValidator.isValid(account) && account.getIsActive() == true) {
					String tenant = account.getTenant();
					Company company = companyRepository.findByTenant(tenant);
					LOGGER_WH_HEALTH.debug("TFSWebhook company lookup for tenant: " + tenant + " — found: " + PropertyValidator.isValid(company));
					if (PropertyValidator.isValid(company)) {
						// Both differences default to 1 (positive) so that a company with neither
						// date set passes the check below.
						long diff = 1;
						long diff2 = 1;
						// Only one date is checked: if an expiry date exists, the next payment
						// date is ignored. For example, an expiry one day before the reference
						// midnight gives diff = -86400000, and the item is skipped.
						if (company.getExpiryDate() != null) {
							diff = company.getExpiryDate().getTime() - cal.getTime().getTime();
						} else if (company.getNextPaymentDate() != null) {
							diff2 = company.getNextPaymentDate().getTime() - cal.getTime().getTime();
						}
						// Only logs the skip; the save is gated separately by the opposite
						// condition below.
						if (diff <= 0 || diff2 <= 0) {
							LOGGER_WH_HEALTH.debug("TFSWebhook skipped — company expired for almAccountId: " + almAccountId + " tenant: " + tenant + " expiryDate: " + company.getExpiryDate() + " nextPaymentDate: " + company.getNextPaymentDate() + " diff: " + diff + " diff2: " + diff2);
						}
						if (diff > 0 && diff2 > 0) {
							TFSWebhookMappedData mappedData = new TFSWebhookMappedData();
							mappedData.fillInfo(almAccountId, tenant, webhookJsonString, xVssActivityid, xVssSubscriptionid);
							LOGGER_WH_HEALTH.debug("TFSWebhook received  :: " + almAccountId);
							if (PropertyValidator.isValid(account) && account.isDebug()) {
								LOGGER_WH_HEALTH.debug(webhookJsonString);
							}
							// Persisting the mapped data is this method's only output; nothing is
							// returned to the original sender.
							tfsWebhookRepository.save(mappedData);
						}
					}
				}
			} else {
				LOGGER_WH_HEALTH.debug("TFSWebhook skipped — almAccount not found or missing tenant after findOne: " + almAccountId);
			}
		} catch (Exception ex) {
			// The item has already been removed by take, so a failure after that point drops it,
			// and the stack trace is the only record.
			ex.printStackTrace();
		} finally {
			// Clears the tenant context so the next scheduled run on this reused thread does not
			// inherit the previous item's tenant.
			UserContextDTO.setInLocalThread(null);
		}

	}

	/**
	 * Prints the raw body to standard output and returns an empty 200; it does not use the queue.
	 */
	@RequestMapping(value="/test", method = RequestMethod.POST)
    public void receivePayload(@RequestBody String jsonpayload) {
	     System.out.println(jsonpayload);
	
	}
	
	/**
	 * Mapped without a method restriction, so any HTTP method reaches it; it only prints a fixed
	 * line.
	 */
	@RequestMapping("/testtfs")
    public void receivePayload() {
	     System.out.println("TFS hello world.");
	
	}
}
