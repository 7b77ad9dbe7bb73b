/*
 * Receives Jira webhook posts per ALM account, queues them in memory, and later turns each one
 * into a stored JiraWebhookMappedData record. saveJiraItem only enqueues an [accId, payload] pair
 * and answers at once; processWebhook, run by the scheduler, takes one pair per run and passes it
 * to onReceiveJiraJson. That method parses the JSON and checks the event, the account id, the
 * account's tenant and active flag, and the company's expiry or payment date. It also sets a
 * tenant thread-local context, which processWebhook clears afterwards. The class also offers a
 * debug listing of the last event per account and a per-tenant webhook activity listing.
 */
package com.bradevan.safe.controller;

import com.google.gson.Gson;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.bradevan.safe.alm.jira.bo.JiraWebhookMappedData;
import com.bradevan.safe.alm.jira.bo.JiraWebhookPayload;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.WebhookActivity;
import com.bradevan.safe.persistence.entity.WebhookForwardFailure;
import com.bradevan.safe.persistence.entity.dto.UserContextDTO;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.CompanyRepository;
import com.bradevan.safe.persistence.repository.JiraWebhookRepository;
import com.bradevan.safe.persistence.repository.WebhookActivityRepository;
import com.bradevan.safe.persistence.repository.WebhookForwardFailureRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.UserContextUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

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
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

@RestController
@RequestMapping(value = "/webhook")
public class WebhookController {

    @Autowired
    JiraWebhookRepository jiraWebhookRepository;

    @Autowired
    private WebhookActivityRepository webhookActivityRepository;

    @Autowired
    AlmAccountRepository almAccountRepository;

    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    CompanyRepository companyRepository;

    @Autowired
    private Environment env;

    @Autowired
    private Gson gson;

    private static final Logger LOGGER = LoggerFactory.getLogger(WebhookController.class);
    /**
     * Separate named logger for per-webhook trace messages, so they can be routed apart from the
     * class logger.
     */
    private static final Logger LOGGER_WH_HEALTH = LoggerFactory.getLogger("wh_health");
    private static final String WEBHOOK_FORWARD_URL_BASE = "https://webhook.monitor.example/jira/";
    /**
     * Set to midnight GMT of the day the class is loaded by the static block below; nothing shown
     * moves it later, so every expiry check compares against that same instant.
     */
    private static Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    static {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }

    @Autowired
    private RestTemplate restTemplate;

    @Autowired
    private WebhookForwardFailureRepository webhookForwardFailureRepository;

    /**
     * Raw map from account id to a payload copy holding only the event name and the receive time
     * in epoch milliseconds; filled only when isLocalDeployment is "true" and read by /test.
     */
    private Map jWebHookPayloadMap = new HashMap();

    /**
     * Bounded at 10,000 entries; each entry is a two-item list with the account id at index 0 and
     * the raw JSON at index 1, the order processWebhook reads.
     */
    BlockingQueue<List<String>> queue = new LinkedBlockingQueue<>(10000);

    /**
     * The body is taken as a raw string and not parsed here, so malformed JSON, an invalid account
     * or an expired company still gets a 200 reply once queued.
     */
    @RequestMapping(value = "/{accId}", method = RequestMethod.POST)
    public ResponseEntity<String> saveJiraItem(@PathVariable("accId") final String accId, @RequestBody String jsonpayload) {
        // Don't queue the payload in maintenance mode; reply 503 instead.
        if ("true".equals(env.getProperty("maintenance"))) {
            return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE).body("Maintenance mode");
        }
        return useInMemoryQueue(accId, jsonpayload);
    }

    /**
     * Fire-and-forget POST to the webhook monitor URL. Failures do not affect
     * the main webhook flow; body size and failure details are saved to
     * webhook_forward_failure for debugging.
     */
    private void forwardWebhookToMonitorUrl(String accId, String jsonpayload) {
        // Each call starts its own thread and returns immediately, so the caller never waits for
        // or sees the outcome of the forward.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpHeaders headers = new HttpHeaders();
                    headers.setContentType(MediaType.APPLICATION_JSON);
                    HttpEntity<String> request = new HttpEntity<>(jsonpayload, headers);
                    // A null accId posts to the bare base URL.
                    String forwardUrl = WEBHOOK_FORWARD_URL_BASE + (accId != null ? accId : "");
                    restTemplate.postForEntity(forwardUrl, request, String.class);
                } catch (Exception e) {
                    // Size is measured in UTF-8 bytes and reported in mebibytes to four places: a
                    // 524,288-byte body gives 0.5 and logs 0.5000.
                    int bodyBytes = jsonpayload != null ? jsonpayload.getBytes(StandardCharsets.UTF_8).length : 0;
                    double bodySizeMb = bodyBytes / (1024.0 * 1024.0);
                    LOGGER.warn("Webhook forward to monitor URL failed: {} (body size: {} MB, accId={})", e.getMessage(), String.format("%.4f", bodySizeMb), accId);
                    try {
                        WebhookForwardFailure failure = new WebhookForwardFailure();
                        failure.setWebhookSource("jira");
                        failure.setAccId(accId);
                        failure.setJsonBody(jsonpayload);
                        failure.setErrorMessage(e.getMessage());
                        failure.setBodySizeMb(bodySizeMb);
                        webhookForwardFailureRepository.save(failure);
                    } catch (Exception saveEx) {
                        // A failure to save is only logged, so the thread ends quietly either way.
                        LOGGER.warn("Failed to save webhook forward failure to DB: " + saveEx.getMessage());
                    }
                }
            }
        }).start();
    }

    private ResponseEntity<String> useInMemoryQueue(String accId, String jsonpayload) {
        try {
            // When the queue is full the payload is dropped, yet the sender still receives 200
            // with the skip message.
            if(queue.remainingCapacity() > 0) {
                ArrayList<String> payloadLst = new ArrayList<>();
                payloadLst.add(accId);
                payloadLst.add(jsonpayload);
                queue.put(payloadLst);
                return ResponseEntity.ok("Webhook queued successfully");
            } else {
                return ResponseEntity.ok("Webhook skipped due to capacity ");
            }
        } catch (InterruptedException e) {
            LOGGER.error("Error processing JIRA (Local) webhook for account: " + accId, e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body("Internal server error");
        }
    }

    private ResponseEntity<String> useSQS(String accId, String jsonpayload) {
        try {
            boolean success = false;
            if (success) {
                return ResponseEntity.ok("Webhook queued successfully");
            } else {
                return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body("Failed to queue webhook");
            }
        } catch (Exception e) {
            LOGGER.error("Error processing JIRA webhook for account: " + accId, e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body("Internal server error");
        }
    }

    /**
     * Returns the per-account map only when PropertyValidator accepts it; otherwise the handler
     * returns null.
     */
    @RequestMapping(value = "/test", method = RequestMethod.GET)
    public Map receivePayload() {
        if (PropertyValidator.isValid(jWebHookPayloadMap)) {
            return jWebHookPayloadMap;
        }

        return null;
    }

    @RequestMapping(value = "/health", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<Object> getAllErrorEntries() {

        Map<String, Object> responseJson = new HashMap<>();

        try {
            // Activities are limited to the tenant of the logged-in user; any exception from the
            // context lookup or the query yields 400 with an empty map.
            String tenant = UserContextUtil.getUserContext().getLoggedInUser().getTenant();
            List<WebhookActivity> allWebhookActivities = webhookActivityRepository.findByTenant(tenant);
            responseJson.put("webhookActivity", allWebhookActivities);
            return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
        } catch (Exception ex) {
            LOGGER.error("Error occurred in getting all webhook activities: ", ex);
            return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Returns null whenever the webhook should be dropped; a non-null result means the payload
     * passed every check and is ready to save.
     */
    private JiraWebhookMappedData onReceiveJiraJson(String almAccountId, String webhookJsonString) {
        JiraWebhookMappedData jWhkdumpVO = null;
        
            final JiraWebhookPayload jWebHookPayload = gson.fromJson(webhookJsonString, JiraWebhookPayload.class);
            // In local deployments a trimmed copy of the event is kept per account for the /test
            // endpoint, replacing any earlier one for that account.
            if(env.getProperty("isLocalDeployment").equals("true")) {
                JiraWebhookPayload jWebHookPayloadNew = new JiraWebhookPayload();
                jWebHookPayloadNew.setWebhookEvent(jWebHookPayload.getWebhookEvent());
                jWebHookPayloadNew.setTimestamp(new Date().getTime()+"");
                jWebHookPayloadMap.put(almAccountId, jWebHookPayloadNew);
            }
            // Payloads whose event fails checkEvent fall straight through and return null.
            if (jWebHookPayload.checkEvent()) {
                // Skip invalid ALM account IDs
                if (!ObjectId.isValid(almAccountId)) {
                    LOGGER_WH_HEALTH.debug("JiraWebhook skipped — invalid almAccountId: " + almAccountId);
                    return jWhkdumpVO;
                }
                LOGGER_WH_HEALTH.debug("JiraWebhook processing almAccountId: " + almAccountId);
                // Set tenant context from the almAccount document read directly via MongoDB
                DBCollection almCollection = mongoTemplate.getCollection("almAccount");
                // The isValid check above guarantees a well-formed id for this ObjectId
                // constructor; the projection fetches only the tenant field.
                BasicDBObject almDoc = (BasicDBObject) almCollection.findOne(
                        new BasicDBObject("_id", new ObjectId(almAccountId)),
                        new BasicDBObject("tenant", 1));
                if (almDoc != null && PropertyValidator.isValid((String) almDoc.get("tenant"))) {
                    String tenantFromDoc = (String) almDoc.get("tenant");
                    LOGGER_WH_HEALTH.debug("JiraWebhook almDoc found, tenant: " + tenantFromDoc + " for almAccountId: " + almAccountId);
                    Map<Object, Object> ctx = new HashMap<Object, Object>();
                    ctx.put("apiKeyTenant", tenantFromDoc);
                    // The context lives on the scheduler thread running processWebhook, whose
                    // finally block clears it, so one account's tenant is not left for the next
                    // queued webhook.
                    UserContextDTO.setInLocalThread(ctx);
                    LOGGER_WH_HEALTH.debug("JiraWebhook tenant context set: " + tenantFromDoc + " for almAccountId: " + almAccountId);
                } else {
                    LOGGER_WH_HEALTH.debug("JiraWebhook almDoc is null or missing tenant for almAccountId: " + almAccountId);
                }
                // The account is loaded again through the repository and must exist with a tenant
                // even when the raw document check above passed.
                AlmAccount account = almAccountRepository.findOne(almAccountId);
                if(!PropertyValidator.isValid(account) || !PropertyValidator.isValid(account.getTenant())) {
                    LOGGER_WH_HEALTH.debug("JiraWebhook skipped — almAccount not found or missing tenant after findOne: " + almAccountId);
                    return jWhkdumpVO;
                }
                LOGGER_WH_HEALTH.debug("JiraWebhook almAccount found — id: " + account.getId() + " tenant: " + account.getTenant() + " isActive: " + account.getIsActive());
                if (PropertyValidator.isValid(account) && account.getIsActive()) {
                    String tenant = account.getTenant();

                    Company ac = companyRepository.findByTenant(tenant);
                    LOGGER_WH_HEALTH.debug("JiraWebhook company lookup for tenant: " + tenant + " — found: " + PropertyValidator.isValid(ac));
                    if (PropertyValidator.isValid(ac)) {
                        // Both differences start at 1, so a company with no expiry or payment date
                        // counts as current.
                        long diff = 1;
                        long diff2 = 1;
                        // The expiry date takes precedence; the next payment date is consulted
                        // only when there is no expiry date. With an expiry two hours before cal,
                        // diff is -7,200,000 and the webhook is skipped; with no expiry and a
                        // payment date one day after cal, diff2 is 86,400,000 and it is kept.
                        if (ac.getExpiryDate() != null) {
                            diff = ac.getExpiryDate().getTime() - cal.getTime().getTime();
                        } else if (ac.getNextPaymentDate() != null) {
                            diff2 = ac.getNextPaymentDate().getTime() - cal.getTime().getTime();
                        }
                        if (diff <= 0 || diff2 <= 0) {
                            LOGGER_WH_HEALTH.debug("JiraWebhook skipped — company expired for almAccountId: " + almAccountId
                                    + " tenant: " + tenant + " expiryDate: " + ac.getExpiryDate() + " nextPaymentDate: " + ac.getNextPaymentDate()
                                    + " diff: " + diff + " diff2: " + diff2);
                        }

                        // A date exactly equal to cal gives 0 and is treated as expired.
                        if (diff > 0 && diff2 > 0) {
                            jWhkdumpVO = new JiraWebhookMappedData();
                            jWhkdumpVO.setJiraWebhookPayload(jWebHookPayload);
                            jWhkdumpVO.fillInfo(almAccountId, tenant, webhookJsonString);
                            String jiraKey = null;
                            if (jWebHookPayload.getIssue() != null) {
                                jiraKey = jWebHookPayload.getIssue().getKey();
                            }
                            LOGGER_WH_HEALTH.debug("Webhook received from :" + ac.getUrlPrefix() + " :: ALM Account Id :" + account.getId() + " :: JiraKey :" + jiraKey);
                            // The full payload is logged only for accounts flagged for debugging.
                            if (account.isDebug()) {
                                LOGGER_WH_HEALTH.debug("Webhook data :" + webhookJsonString);
                            }
                        }
                    }
                }
            }

        return jWhkdumpVO;
    }

    /**
     * Runs every millisecond and handles at most one queued entry per run.
     */
    @Scheduled(fixedRate = 1)
    public void processWebhook() {
        try {           
            // Checking for emptiness first means take() is reached only after an entry was seen,
            // so a run does not wait on an empty queue.
            if(!queue.isEmpty()) {
                List<String> webhookJsonLst = queue.take();
                if(webhookJsonLst!=null) {                    
                    JiraWebhookMappedData jWhkdumpVO = onReceiveJiraJson(webhookJsonLst.get(0).toString(), webhookJsonLst.get(1).toString());
                    // A null result from onReceiveJiraJson means the webhook was filtered out, and
                    // nothing is saved.
                    if(PropertyValidator.isValid(jWhkdumpVO)) {
                        jiraWebhookRepository.save(jWhkdumpVO);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Clears the tenant context even when parsing or saving threw, so it does not carry
            // over to the next run.
            UserContextDTO.setInLocalThread(null);
        }
    }
}
