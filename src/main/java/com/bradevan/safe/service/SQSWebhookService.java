/*
 * Publishes Jira and TFS webhook payloads to Amazon SQS queues, consumes them again through two
 * SQS listeners, and hands each accepted message to WebHookSyncService on a new thread. Producers
 * wrap the payload in a JSON envelope and use the ALM account id as the message group id. The
 * listeners receive that id back through the MessageGroupId header. Before any work is dispatched,
 * the listeners check that this node is active and that the account's company has not expired. The
 * queue base URL, the queue names and the SQS client are shared by every send, receive and
 * queue-creation path. At startup the code checks the configuration and creates both webhook
 * queues if they are absent.
 */
package com.bradevan.safe.service;

import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSAsync;
import com.amazonaws.services.sqs.model.CreateQueueRequest;
import com.amazonaws.services.sqs.model.CreateQueueResult;
import com.amazonaws.services.sqs.model.GetQueueUrlRequest;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.QueueDoesNotExistException;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.amazonaws.services.sqs.model.ReceiveMessageResult;
import com.amazonaws.services.sqs.model.SendMessageRequest;
import com.amazonaws.services.sqs.model.SendMessageResult;
import com.google.gson.Gson;
import com.mongodb.DBObject;
import com.bradevan.safe.alm.jira.bo.JiraWebhookMappedData;
import com.bradevan.safe.alm.jira.bo.SQSJsonJira;
import com.bradevan.safe.alm.jira.bo.SQSJsonTfs;
import com.bradevan.safe.alm.jira.bo.TFSWebhookMappedData;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.repository.CompanyRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.S3CacheUtil;
import com.bradevan.safe.utils.SystemUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.annotation.PostConstruct;

import org.bson.types.ObjectId;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.aws.messaging.listener.SqsMessageDeletionPolicy;
import org.springframework.cloud.aws.messaging.listener.annotation.SqsListener;
import org.springframework.core.env.Environment;
import org.springframework.messaging.handler.annotation.Header;

public class SQSWebhookService {
    private static final Logger LOGGER = LoggerFactory.getLogger(SQSWebhookService.class);

    /**
     * Base URL that every queue name is appended to with a slash to form the queue URL for sends
     * and reads.
     */
    @Value("${sqs.webhook.url}")
    private String sqsURl;

    /**
     * Optional String beans holding the queue names. When either one is absent, startup validation
     * stops before any queue is created.
     */
    @Autowired(required = false)
    private String jiraQueueName;

    @Autowired(required = false)
    private String tfsQueueName;

    @Autowired(required = false)
    private AmazonSQS amazonSQS;

    @Autowired(required = false)
    AmazonSQSAsync amazonSQSAsync;

    @Autowired
    private Gson gson;

    @Autowired
    private Environment env;

    @Autowired
    private CustomRepositoryImpl<Object> customRepositoryImpl;

    @Autowired
    private CompanyRepository companyRepository;

    @Autowired
    private WebHookSyncService webHookSyncService;

    /**
     * Runs once after injection. Its early returns are checked in order: local deployment,
     * placeholder access key, then missing SQS client or queue-name beans. Only when all three
     * pass are the settings logged and both queues ensured.
     */
    @PostConstruct
    public void validateConfiguration() {
        // Skip validation for local deployment
        if (env.getProperty("isLocalDeployment").equals("true")) {
            LOGGER.info("SQSWebhookService running in LOCAL deployment mode - AWS SQS disabled");
            return;
        }

        // Check if SQS is disabled via configuration
        String accessKey = env.getProperty("sqs.aws.accessKey");
        if ("xxxxxx".equals(accessKey)){
            LOGGER.info("SQSWebhookService: AWS SQS disabled - access key is placeholder value");
            return;
        }

        // Skip if AWS SQS beans are not available
        if (amazonSQS == null || jiraQueueName == null || tfsQueueName == null) {
            LOGGER.warn("SQSWebhookService: AWS SQS beans not available - SQS functionality disabled");
            return;
        }

        // Reaching here means the client and both names are non-null, so the checks below can only
        // report an empty URL or empty names.
        LOGGER.info("SQSWebhookService Configuration:");
        LOGGER.info("SQS Queue URL: {}", sqsURl != null ? sqsURl : "NOT CONFIGURED");
        LOGGER.info("AmazonSQS Client: {}", amazonSQS != null ? "INITIALIZED" : "NOT INITIALIZED");

        if (sqsURl == null || sqsURl.isEmpty()) {
            LOGGER.error("sqs.webhook.url is not configured!");
        }
        if (jiraQueueName == null || jiraQueueName.isEmpty()) {
            LOGGER.error("sqs.webhook.jira.queue.name is not configured!");
        }
        if (tfsQueueName == null || tfsQueueName.isEmpty()) {
            LOGGER.error("sqs.webhook.tfs.queue.name is not configured!");
        }
        if (amazonSQS == null) {
            LOGGER.error("AmazonSQS client is not initialized!");
        }

        // Ensure required queues exist
        createQueueIfNotExists(jiraQueueName);
        // The Jira queue is ensured before the TFS queue. Any failure is logged inside the helper,
        // so startup continues even if creation fails.
        createQueueIfNotExists(tfsQueueName);

        LOGGER.info("SQS Listener should be listening on queue: {}", jiraQueueName);
    }

    /**
     * Sends 899 messages (i from 100 to 998). Each account id ends in a different number, so each
     * message lands in its own message group.
     */
    private void loadTest(){
        for (int i=100;i<999;i++){
            JSONObject o = new JSONObject();
            o.put("key",i+"");
            sendJiraWebhookToMainQueue("68aefd3d31984156b80ee"+i,o.toString());
        }

    }

    /**
     * Returns false instead of throwing whenever the client is missing or any step fails, so
     * callers must check the result.
     */
    public boolean sendJiraWebhookToMainQueue(String accountId,String payload){
        try {
            if (amazonSQS == null) {
                LOGGER.error("AmazonSQS client is not initialized!");
                return false;
            }
            Long time = new Date().getTime();
            JSONObject sqs = new JSONObject();
            sqs.put("accountId",accountId);
            // The payload is parsed into a nested object, so it must be JSON object text. Anything
            // else throws, which is caught, and the method returns false.
            sqs.put("body",new JSONObject(payload));
            sqs.put("time",time);
            sqs.put("isJIRA",true);
            
            // Builds the full queue URL from the base URL and the Jira queue name. The same scheme
            // is used by every other send and read in this class.
            String fullQueueUrl = sqsURl+"/"+jiraQueueName;
            LOGGER.debug("[SQS] Attempting to send JIRA message to queue: {}", fullQueueUrl);
            
            // The group id is the account id, so messages for one account keep their order on a
            // FIFO queue. The random deduplication id makes every send count as a new message,
            // even with identical bodies.
            SendMessageRequest sendMsgRequest = new SendMessageRequest()
                    .withQueueUrl(fullQueueUrl)
                    .withMessageBody(sqs.toString())
                    .withMessageGroupId(accountId)
                    .withMessageDeduplicationId(UUID.randomUUID().toString());
            SendMessageResult result = amazonSQS.sendMessage(sendMsgRequest);

            LOGGER.debug("[SQS] JIRA webhook sent to SQS: {} for account: {}", result.getMessageId(), accountId);
            return true;
        }catch (Exception e){
            // The exception itself is not logged, only the account id.
            LOGGER.error("[SQS] Error sending JIRA webhook for account: "+accountId);
            return false;
        }

    }

    /**
     * Skips silently, apart from a warning, when there is no client or the name is null or empty.
     */
    private void createQueueIfNotExists(String queueName) {
        if (amazonSQS == null || queueName == null || queueName.isEmpty()) {
            LOGGER.warn("Cannot create queue: AmazonSQS client or queue name not available");
            return;
        }

        // The lookup uses the bare queue name, not the base URL. Only QueueDoesNotExistException
        // leads to creation, while any other error is just logged and no queue is made.
        try {
            // Try to get queue URL - if queue doesn't exist, this will throw an exception
            GetQueueUrlRequest getQueueUrlRequest = new GetQueueUrlRequest(queueName);
            amazonSQS.getQueueUrl(getQueueUrlRequest);
            LOGGER.info("SQS queue already exists: {}", queueName);
        } catch (QueueDoesNotExistException e) {
            LOGGER.info("SQS queue does not exist, creating: {}", queueName);
            createQueue(queueName);
        } catch (Exception e) {
            LOGGER.error("Error checking SQS queue existence: {}", queueName, e);
        }
    }

    private void createQueue(String queueName) {
        try {
            CreateQueueRequest createQueueRequest = new CreateQueueRequest(queueName);

            // For FIFO queues (ending with .fifo), add the FifoQueue attribute
            if (queueName.endsWith(".fifo")) {
                // SQS accepts the FifoQueue attribute only for names ending in .fifo, which is why
                // the branch tests the suffix. Content-based deduplication is turned on, but the
                // explicit deduplication ids set by the senders take precedence over it.
                createQueueRequest.addAttributesEntry("FifoQueue", "true");
                createQueueRequest.addAttributesEntry("ContentBasedDeduplication", "true");
                createQueueRequest.addAttributesEntry("MessageRetentionPeriod", "1209600"); // 14 days
                createQueueRequest.addAttributesEntry("VisibilityTimeout", "30"); // 30 seconds
                createQueueRequest.addAttributesEntry("ReceiveMessageWaitTimeSeconds", "0"); // Short polling
                LOGGER.info("Creating FIFO queue with deduplication: {}", queueName);
            } else {
                // Standard queues get the same retention, visibility and polling settings, without
                // the FIFO attributes.
                createQueueRequest.addAttributesEntry("MessageRetentionPeriod", "1209600"); // 14 days
                createQueueRequest.addAttributesEntry("VisibilityTimeout", "30"); // 30 seconds
                createQueueRequest.addAttributesEntry("ReceiveMessageWaitTimeSeconds", "0"); // Short polling
                LOGGER.info("Creating standard queue: {}", queueName);
            }

            // Creation errors are caught and logged, so callers never see a failure from here.
            CreateQueueResult result = amazonSQS.createQueue(createQueueRequest);
            LOGGER.info("Successfully created SQS queue: {}", result.getQueueUrl());
        } catch (Exception e) {
            LOGGER.error("Failed to create SQS queue: {}", queueName, e);
        }
    }

    /**
     * Returns the tenant of an active ALM account whose company is still within its dates, or the
     * string "0" otherwise. Every path that does not return a tenant, including exceptions, ends
     * by adding the account id to the S3 block list.
     */
    private String findValidCompany(String almAccountId,Long time){
        List<DBObject> alms =null;
        try {
            // The id must be a valid ObjectId string. An invalid one throws, which is caught and
            // leads to blocking.
            alms = customRepositoryImpl.getByObjectId(new ArrayList<ObjectId>(){
                {
                    add(new ObjectId(almAccountId));
                }
            },AlmAccount.class);
            if (PropertyValidator.isValid(alms) && PropertyValidator.isValid(alms.get(0))){
                // The account is accepted only when isActive is exactly Boolean true, so a missing
                // flag counts as inactive.
                if (Boolean.TRUE.equals(alms.get(0).get("isActive"))){
                    String tenant = (String) alms.get(0).get("tenant");
                    Company company = companyRepository.findByTenant(tenant);
                    LOGGER.debug("[SQS] Webhook received from :"+company.getUrlPrefix()+" :: ALM Account Id :"+almAccountId);
                    if (PropertyValidator.isValid(company)){
                        //check account is not expired
                        long diff = 1;
                        // Both differences start at 1 so that an absent date passes the check. If
                        // expiryDate is set, nextPaymentDate is ignored. With neither date set the
                        // company is always accepted.
                        long diff2 = 1;
                        // Example: an expiry date 5,000 ms after time gives diff 5000, which is
                        // above 0, so the tenant is returned. An expiry 10 ms before time gives
                        // -10 and falls through to blocking.
                        if (company.getExpiryDate()!=null){
                            diff = company.getExpiryDate().getTime() - time;
                        }else {
                            if (company.getNextPaymentDate()!=null){
                                diff2 = company.getNextPaymentDate().getTime() - time;
                            }
                        }
                        if (diff > 0 && diff2 > 0) {
                            return tenant;
                        }

                    }
                }
            }
        }catch (Exception e){
            LOGGER.error("[SQS] Failed to find valid company while procession webhook from SQS queue",e);
        }

        // Blocking is attempted separately so that a failure here still lets the method return
        // "0".
        try {
            S3CacheUtil.blockAccount(almAccountId);
        }catch (Exception e){
            LOGGER.error("[SQS] Failed find valid ALM or Company, so alm id to block list in sqs",e);
        }
        // "0" is the sentinel both listeners compare against to skip processing.
        return "0";
    }

    /**
     * Outside the production cloud environment the node always counts as active. Inside it, the
     * node counts as active only if WebHookSyncServiceImpl.elbLastActive was refreshed within the
     * last 30 seconds.
     */
    private static boolean isElbActive() {
        if (!SystemUtil.isProductionCloudEnv()){
            return true;
        }
        // Example: elbLastActive set 45,000 ms ago gives timeDiff 45000. That exceeds 30,000, so
        // the error logs 45 seconds and the method returns false.
        long timeDiff = (System.currentTimeMillis() - WebHookSyncServiceImpl.elbLastActive);
        if (timeDiff > 30_000) {
            LOGGER.error("Schedule timeout since : " + (timeDiff / 1000) + " seconds");
            return false;
        }
        return true;
    }

    /**
     * With ON_SUCCESS the message is deleted only if this method returns normally. Rethrown
     * exceptions leave it on the queue to be delivered again.
     */
    @SqsListener(value = "${sqs.webhook.jira.queue.name}", deletionPolicy = SqsMessageDeletionPolicy.ON_SUCCESS)
    public void processJiraWebhook(String body, @Header("MessageGroupId") String almId) {

        try {
            // Throwing here rather than returning keeps the message undeleted, so another delivery
            // can be handled once the node is active.
            if (!isElbActive()) {
                LOGGER.error("ELB not active; retry later");
                throw new InactiveNodeException("ELB not active; retry later");
            }
            webHookSyncService.printLogs(almId, "[SQS] jira webhook received");
            // Any failed validation, including an unknown or expired account, returns "0". The
            // method then returns normally and the message is deleted without processing.
            String tenant = findValidCompany(almId,new Date().getTime());

            if (!"0".equals(tenant)){
                SQSJsonJira sqs = gson.fromJson(body, SQSJsonJira.class);
                // Messages whose event check fails are also acknowledged and dropped.
                if (sqs.getBody().checkEvent()){
                    JiraWebhookMappedData webhook =  new JiraWebhookMappedData();
                    webhook.setJiraWebhookPayload(sqs.getBody());
                    webhook.fillInfo(almId, tenant, null);

                    // Processing runs on a new thread, so the listener returns, and the message is
                    // deleted, before the sync work finishes. Errors in that thread do not cause
                    // redelivery.
                    new Thread(() -> {
                        webHookSyncService.processJiraWebhook(webhook);
                    }).start();
                }else {
                    webHookSyncService.printLogs(almId, "[SQS] webhook skipped due to event/link type check not passed");
                }
            }

            webHookSyncService.printLogs(almId, "[SQS] webhook processed");

        } catch (Exception e) {
            LOGGER.error("[SQS] Failed to process JIRA webhook message",e);
            // Rethrowing is what makes ON_SUCCESS keep the message.
            throw e;
        }
    }

    /**
     * Thrown only to force redelivery while the node is inactive.
     */
    public class InactiveNodeException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public InactiveNodeException(String message) {
            // Passing false for suppression and for the writable stack trace makes this exception
            // cheap to build and throw.
            super(message, null, false, false);
        }
    }

    /**
     * Follows the same rules as the Jira listener: inactive nodes throw so the message is
     * redelivered, and rejected accounts are acknowledged and dropped.
     */
    @SqsListener(value = "${sqs.webhook.tfs.queue.name}",deletionPolicy = SqsMessageDeletionPolicy.ON_SUCCESS)
    public void processTFSWebhook(String body, @Header("MessageGroupId") String almId) {

        try {
            if (!isElbActive()) {
                LOGGER.error("ELB not active; retry later");
                throw new InactiveNodeException("ELB not active; retry later");
            }
            webHookSyncService.printLogs(almId, "[SQS] webhook received");

            String tenant =findValidCompany(almId,new Date().getTime());
            if (!"0".equals(tenant)) {
                // No event check is applied here, so every message from a valid account is
                // dispatched.
                SQSJsonTfs sqs = gson.fromJson(body, SQSJsonTfs.class);
                TFSWebhookMappedData data = new TFSWebhookMappedData();
                data.fillInfo(almId, tenant, sqs.getBody(), "", "");
                // Like the Jira path, the update runs on a detached thread and its failures do not
                // affect message deletion.
                new Thread(() -> {
                    webHookSyncService.updateTFSWebhookItem(data);
                }).start();
            }
            webHookSyncService.printLogs(almId, "[SQS] TFS webhook processed");
        } catch (Exception e) {
            LOGGER.error("[SQS] Failed to process JIRA webhook message",e);
            throw e;
        }
    }

    /**
     * Unlike the Jira sender, the payload is stored as a JSON string under "json" rather than as a
     * nested object, and the caller supplies the timestamp.
     */
    public boolean sendMessageToDynamicQueue(String accountId, Object payload, Long time, String queueName){
        try {
            JSONObject sqs = new JSONObject();
            sqs.put("accountId",accountId);
            // String payloads are stored as given. Other objects are serialized with Gson first.
            if (payload instanceof String){
                sqs.put("json",payload);
            }else {
                sqs.put("json",gson.toJson(payload));
            }
            sqs.put("time",time);

            // Ensure the dynamic queue exists before sending
            createQueueIfNotExists(queueName);

            // The queue is checked, and created if needed, on every send, which costs one extra
            // lookup call per message.
            SendMessageRequest sendMsgRequest = new SendMessageRequest()
                    .withQueueUrl( sqsURl+"/"+queueName)
                    .withMessageBody(sqs.toString())
                    .withMessageGroupId(accountId)
                    .withMessageDeduplicationId(UUID.randomUUID().toString());
            // A null client throws here, and the catch turns that into a false result.
            SendMessageResult result = amazonSQS.sendMessage(sendMsgRequest);

            LOGGER.debug("[SQS] msg sent to SQS: {} for account: {}", result.getMessageId(), accountId);
            return true;
        }catch (Exception e){
            LOGGER.error("[SQS] Error sending msg for account: "+accountId,e);
            return false;
        }
    }

    /**
     * Collects message bodies from the queue into a list. The messages are never deleted, so each
     * one stays in flight for the queue's visibility timeout and then becomes receivable again.
     */
    public List<String> printAllFromQueue(String queueName) {
        List<String> msg = new ArrayList<>();
        try {
            String fullQueueUrl = sqsURl + "/" + queueName;
            LOGGER.info("[SQS] Attempting to read from queue: {}", fullQueueUrl);
            
            int totalMessagesProcessed = 0;
            int batchCount = 0;
            
            // Loops until a receive returns no messages. Each request asks for up to 10 messages
            // and waits at most 1 second for them.
            while (true) {
                batchCount++;
                ReceiveMessageRequest receiveRequest = new ReceiveMessageRequest()
                        .withQueueUrl(fullQueueUrl)
                        .withMaxNumberOfMessages(10) // AWS allows max 10 messages per request
                        .withWaitTimeSeconds(1);
                
                ReceiveMessageResult result = amazonSQS.receiveMessage(receiveRequest);
                
                // Because returned messages stay in flight, later receives in this loop skip them
                // until their visibility timeout ends. An empty result therefore means no visible
                // messages remain.
                if (result.getMessages().isEmpty()) {
                    LOGGER.info("[SQS] No more messages found in queue: {}", queueName);
                    break;
                }
                
                LOGGER.info("[SQS] Found {} messages in batch #{}", result.getMessages().size(), batchCount);

                for (Message message : result.getMessages()) {
                    try {
                        LOGGER.info("[SQS] Processing message ID: {}", message.getMessageId());

                        // A failure on one message is logged, and the remaining messages in the
                        // batch are still read.
                        msg.add(message.getBody());
                        totalMessagesProcessed++;
                        
                    } catch (Exception e) {
                        LOGGER.error("[SQS] Failed to process queue message: {}", message.getMessageId(), e);
                    }
                }
                
                // Wait a bit before next batch
                Thread.sleep(100);
            }
            
            LOGGER.info("[SQS] ===== QUEUE PROCESSING COMPLETE =====");
            LOGGER.info("[SQS] Total messages processed: {}", totalMessagesProcessed);
            LOGGER.info("[SQS] Total batches processed: {}", batchCount);
            LOGGER.info("[SQS] Queue: {} is now empty", queueName);
            
        } catch (Exception e) {
            LOGGER.error("[SQS] Error reading from queue: {}", queueName, e);
        }
        // On an error the bodies gathered so far are still returned.
        return msg;
    }

}
