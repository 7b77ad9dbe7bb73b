/*
 * Connects AWS SQS queues to webhook syncing, and the bean exists only when the SQS access key
 * property lacks the literal tested in its condition and the deployment is not local. On startup
 * it logs its settings and makes sure the jira and tfs queues exist, creating any that are absent.
 * Two listeners take messages whose MessageGroupId header carries an ALM account id. In the
 * production cloud they refuse work while this node's schedule heartbeat is stale; otherwise they
 * resolve a tenant whose company is still in term through findValidCompany and hand the payload to
 * WebHookSyncService. Both listeners use the ON_SUCCESS deletion policy, so any exception they
 * throw leaves the message in the queue for redelivery. sendMessageToDynamicQueue publishes
 * account-keyed envelopes, and printAllFromQueue reads queue bodies back.
 */
package com.bradevan.safe.service;

import com.amazonaws.services.sqs.AmazonSQS;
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
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.cloud.aws.messaging.listener.SqsMessageDeletionPolicy;
import org.springframework.cloud.aws.messaging.listener.annotation.SqsListener;
import org.springframework.core.env.Environment;
import org.springframework.messaging.handler.annotation.Header;
import org.springframework.stereotype.Service;

/**
 * Same gate as the first two checks in validateConfiguration, though here the key is tested with
 * contains rather than equality; when the expression is false no bean is created.
 */
@Service
@ConditionalOnExpression("!('${sqs.aws.accessKey}'.contains('xxxxxx') or ${isLocalDeployment})") // conditional by SQS Config
public class SQSWebhookService {

	private static final Logger LOGGER = LoggerFactory.getLogger(SQSWebhookService.class);
	
	@Value("${sqs.webhook.url}")
	private String sqsURl;
	
	/**
	 * Queue names come from optional String beans and stay null when none is available;
	 * validateConfiguration stops early if either is missing.
	 */
	@Autowired(required = false)
	private String jiraQueueName;
	
	@Autowired(required = false)
	private String tfsQueueName;
	
	/**
	 * Also optional; a null client makes validateConfiguration return before any queue is touched.
	 */
	@Autowired(required = false)
	private AmazonSQS amazonSQS;
	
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

	@PostConstruct
	public void validateConfiguration() {
		// Checked first, so local runs skip queue checks and creation entirely.
		if (env.getProperty("isLocalDeployment").equals("true")) {
			LOGGER.info("SQSWebhookService running in LOCAL deployment mode - AWS SQS disabled");
			return;
		}

		// Check if we have real AWS credentials (not "xxxxxx")
		String accessKey = env.getProperty("sqs.aws.accessKey");
		// Exact comparison with the literal, whereas the class-level condition uses contains.
		if ("xxxxxx".equals(accessKey)) {
			LOGGER.info("SQSWebhookService: AWS SQS disabled - access key is placeholder value");
			return;
		}

		// Check if AWS SQS beans are available
		if (amazonSQS == null || jiraQueueName == null || tfsQueueName == null) {
			LOGGER.warn("SQSWebhookService: AWS SQS beans not available - SQS functionality disabled");
			return;
		}

		LOGGER.info("SQSWebhookService Configuration:");
		LOGGER.info("SQS Queue URL: "+ (sqsURl != null ? sqsURl : "NOT CONFIGURED"));
		LOGGER.info("AmazonSQS Client: "+ (amazonSQS != null ? "INITIALIZED" : "NOT INITIALIZED"));
		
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
		
		// Create queues if they don't exist
		createQueueIfNotExists(jiraQueueName);
		createQueueIfNotExists(tfsQueueName);
		
		LOGGER.info("SQS Listener should be listening on queue: "+ jiraQueueName);
	}
	
	/**
	 * Uses getQueueUrl as an existence probe: only QueueDoesNotExistException leads to creation,
	 * while any other error, such as a permission failure, is logged and nothing is created.
	 */
	private void createQueueIfNotExists(String queueName) {
		// Check if SQS client and queue name are available
		if (amazonSQS == null || queueName == null || queueName.isEmpty()) {
			LOGGER.warn("Cannot create queue: AmazonSQS client or queue name not available");
			return;
		}

		try {
			// Check if queue exists
			GetQueueUrlRequest getQueueUrlRequest = new GetQueueUrlRequest(queueName);
			amazonSQS.getQueueUrl(getQueueUrlRequest);
			LOGGER.info("SQS queue already exists: " + queueName);
		} catch (QueueDoesNotExistException e) {
			// Queue doesn't exist, create it
			LOGGER.info("SQS queue does not exist, creating: " + queueName);
			createQueue(queueName);
		} catch (Exception e) {
			LOGGER.error("Error checking SQS queue existence: " + queueName, e);
		}
	}
	
	private void createQueue(String queueName) {
		try {
			CreateQueueRequest createQueueRequest = new CreateQueueRequest(queueName);
			
			// Set FIFO queue attributes with automatic deduplication
			if (queueName.endsWith(".fifo")) {
				// Enable automatic deduplication for FIFO queues
				createQueueRequest.addAttributesEntry("FifoQueue", "true");
				createQueueRequest.addAttributesEntry("ContentBasedDeduplication", "true");
				createQueueRequest.addAttributesEntry("MessageRetentionPeriod", "1209600"); // 14 days
				createQueueRequest.addAttributesEntry("VisibilityTimeout", "30"); // 30 seconds
				createQueueRequest.addAttributesEntry("ReceiveMessageWaitTimeSeconds", "0"); // Immediate polling
				LOGGER.info("Creating FIFO queue with deduplication: " + queueName);
			} else {
				// Standard queue attributes
				createQueueRequest.addAttributesEntry("MessageRetentionPeriod", "1209600"); // 14 days
				createQueueRequest.addAttributesEntry("VisibilityTimeout", "30"); // 30 seconds
				createQueueRequest.addAttributesEntry("ReceiveMessageWaitTimeSeconds", "0"); // Immediate polling
				LOGGER.info("Creating standard queue: " + queueName);
			}
			
			// Errors are logged and swallowed, so callers carry on whether or not creation
			// succeeded.
			CreateQueueResult result = amazonSQS.createQueue(createQueueRequest);
			LOGGER.info("Successfully created SQS queue: " + result.getQueueUrl());
		} catch (Exception e) {
			LOGGER.error("Failed to create SQS queue: " + queueName, e);
		}
	}
	
	/**
	 * Returns the account's tenant when the ALM account is active and its company is still in
	 * term; otherwise it blocks the account and returns "0", which both listeners take as a signal
	 * to skip processing.
	 */
	private String findValidCompany(String almAccountId, Long time) {
		
		List<DBObject> alms = null;
		try {
			// An id that is not valid ObjectId hex makes the ObjectId constructor throw, which
			// lands in the catch and leads to blocking.
			alms = customRepositoryImpl.getByObjectId(new ArrayList<ObjectId>(){{add(new ObjectId(almAccountId));}}, AlmAccount.class);
			
			// check if request is blocked or is marked inActive but the condition is not related to action/user perspective
			if (PropertyValidator.isValid(alms) && PropertyValidator.isValid(alms.get(0)) && Boolean.TRUE.equals(alms.get(0).get("isActive"))) {
				
				String tenant = (String)alms.get(0).get("tenant");
				Company company = companyRepository.findByTenant(tenant);
				LOGGER.debug("[SQS] Webhook received from :"+ company.getUrlPrefix() +" :: ALM Account Id :"+ almAccountId);
				
				if (PropertyValidator.isValid(company)) {
					// Both gaps default to 1, so a company with no dates passes. When expiryDate
					// is set, only it is compared; nextPaymentDate is used only when there is no
					// expiry. Example: an expiry 5000 ms after time gives diff 5000 and returns
					// the tenant, while an expiry 1 ms before gives -1 and blocks.
					long diff = 1;
					long diff2 = 1;
					
					if (company.getExpiryDate() != null) {
						diff = company.getExpiryDate().getTime() - time;
					} else if (company.getNextPaymentDate() != null) { 
						diff2 = company.getNextPaymentDate().getTime() - time;
					}
					 
					if (diff > 0 && diff2 > 0) {
						return tenant;
					}
				}
			}
		} catch (Exception e) {
			LOGGER.error("[SQS] Failed to find valid company while procession webhook from SQS queue", e);
		}
		
		// if Invalid company or alm id is invalid
		try {
			// Reached on every failure path, including exceptions above; a failure to block is
			// itself only logged.
			S3CacheUtil.blockAccount(almAccountId);
		} catch (Exception e) {
			LOGGER.error("[SQS] Failed find valid ALM or Company, so alm id to block list in sqs", e);
		}
		
		return "0";
	}
	
	/**
	 * Will return TRUE in all deployment except
	 * if running in production cloud and last schedule active time is greater then 30 seconds
	 * */
	private static boolean isElbActive() {
		
		if (!SystemUtil.isProductionCloudEnv()) {
			return true;
		}
		
		// elbLastActive is a static timestamp on WebHookSyncServiceImpl. Example: a value 45000 ms
		// old exceeds the 30000 limit, so this logs 45 seconds and returns false.
		long timeDiff = System.currentTimeMillis() - WebHookSyncServiceImpl.elbLastActive;
		
		if (timeDiff > 30*1000) {
			LOGGER.error("Schedule timeout since : " + (timeDiff/1000) + " seconds");
			return false;
		}
		
		return true;
	}
	
	/**
	 * The message is deleted only when the method returns normally; the almId header is the FIFO
	 * group id, which sendMessageToDynamicQueue sets to the account id.
	 */
	@SqsListener(value = "${sqs.webhook.jira.queue.name}", deletionPolicy = SqsMessageDeletionPolicy.ON_SUCCESS)
	public void processJiraWebhook(String body, @Header("MessageGroupId") String almId) {
		
		try {
			
			if (!isElbActive()) {
				LOGGER.error("ELB not active; retry later");
				// Thrown so that the message is not deleted and stays in the queue for a later
				// receive.
				throw new InactiveNodeException("ELB not active; retry later");
			}
			
			webHookSyncService.printLogs(almId, "[SQS] webhook received");
			
			String tenant = findValidCompany(almId, new Date().getTime());
			
			// only process the webhook for a valid ALM Id
			if (!"0".equals(tenant)) {
				
				SQSJsonJira sqs = gson.fromJson(body, SQSJsonJira.class);
				
				// Payloads that fail checkEvent are logged and dropped, and since the method still
				// returns normally they are deleted.
				if (sqs.getBody().checkEvent()) {
					
					JiraWebhookMappedData webhook = new JiraWebhookMappedData();
					webhook.setJiraWebhookPayload(sqs.getBody());

					webhook.fillInfo(almId, tenant, null);
					
					webHookSyncService.processJiraWebhook(webhook);
				} else {
					webHookSyncService.printLogs(almId, "[SQS] webhook skipped due to event/link type check not passed");
				}
			}
			
			// Also logged when the tenant check failed, in which case the message is deleted
			// without being processed.
			webHookSyncService.printLogs(almId, "[SQS] webhook processed");
			
		} catch (Exception e) {
			LOGGER.error("[SQS] Failed to process JIRA webhook message", e);
			// Rethrowing after logging keeps the failed message in the queue under the ON_SUCCESS
			// policy.
			throw e;
		}
	}
	
	/**
	 * Use exception to reject message due to node is inactive
	 * */
	public class InactiveNodeException extends RuntimeException {

		private static final long serialVersionUID = 1L;

		public InactiveNodeException(String message) {
			// Disables suppression and stack trace capture, so rejecting a message costs little
			// and the log carries no trace.
			super(message, null, false, false);
		}
	}
	
	@SqsListener(value = "${sqs.webhook.tfs.queue.name}", deletionPolicy = SqsMessageDeletionPolicy.ON_SUCCESS)
	public void processTFSWebhook(String body, @Header("MessageGroupId") String almId) {
		
		try {
			
			if (!isElbActive()) {
				LOGGER.error("ELB not active; retry later");
				throw new InactiveNodeException("ELB not active; retry later");
			}
			
			webHookSyncService.printLogs(almId, "[SQS] webhook received");
			
			String tenant = findValidCompany(almId, new Date().getTime());
			
			// only process the webhook for a valid ALM Id
			if (!"0".equals(tenant)) {
				// Unlike the jira path there is no event check: every parsed body for a valid
				// tenant goes to updateTFSWebhookItem, with empty strings for the last two
				// fillInfo arguments.
				SQSJsonTfs sqs = gson.fromJson(body, SQSJsonTfs.class);
				TFSWebhookMappedData data = new TFSWebhookMappedData();
				data.fillInfo(almId, tenant, sqs.getBody(), "", "");
				webHookSyncService.updateTFSWebhookItem(data);
			}
			
			webHookSyncService.printLogs(almId, "[SQS] webhook processed");
			
		} catch (Exception e) {
			LOGGER.error("[SQS] Failed to process JIRA webhook message", e);
			throw e;
		}
	}
	
	/**
	 * Wraps the payload in a JSON envelope of accountId, json and time; a String payload is stored
	 * as is and anything else is serialized with Gson first. Returns false instead of throwing on
	 * any failure.
	 */
	public boolean sendMessageToDynamicQueue(String accountId, Object payload, Long time, String queueName) {
		
		try {
			JSONObject sqs = new JSONObject();
			sqs.put("accountId", accountId);
			
			if (payload instanceof String) {
				sqs.put("json", payload);
			} else {
				sqs.put("json", gson.toJson(payload));
			}
			
			sqs.put("time", time);
			
			// Create queue if it doesn't exist
			createQueueIfNotExists(queueName);
			
			// The queue URL is sqsURl joined to the name with a slash. The group id orders
			// messages per account in a FIFO queue and is what the listeners read as
			// MessageGroupId. A random deduplication id makes every send distinct, because an
			// explicit id takes precedence over content-based deduplication.
			SendMessageRequest sendMsgRequest = new SendMessageRequest()
					.withQueueUrl(sqsURl +"/"+ queueName)
					.withMessageBody(sqs.toString())
					.withMessageGroupId(accountId)
					.withMessageDeduplicationId(UUID.randomUUID().toString());
			
			SendMessageResult result = amazonSQS.sendMessage(sendMsgRequest);
			LOGGER.debug("[SQS] msg sent to SQS: {} for account: {}", result.getMessageId(), accountId);
			return true;
						
		} catch (Exception e) {
			LOGGER.error("[SQS] Error sending msg for account: "+ accountId, e);
			return false;
		}
	} 
	
	/**
	 * Collects message bodies in batches of up to ten, with each receive waiting at most one
	 * second, until a receive comes back empty. Messages are only received here, never deleted.
	 * Any error ends the loop and returns whatever was gathered so far.
	 */
	public List<String> printAllFromQueue(String queueName) {
		List<String> msg = new ArrayList<String>();
		
		try {
			String fullQueueUrl = sqsURl +"/"+ queueName;
			LOGGER.info("[SQS] Attempting to read from queue: " + fullQueueUrl);
			
			int totalMessagesProcessed = 0;
			int batchCount = 0;
			
			while (true) {
				batchCount++;
				// Receive messages from the queue
				ReceiveMessageRequest receiveRequest = new ReceiveMessageRequest()
						.withQueueUrl(fullQueueUrl)
						.withMaxNumberOfMessages(10)
						.withWaitTimeSeconds(1);
				
				ReceiveMessageResult result = amazonSQS.receiveMessage(receiveRequest);
				
				if(result.getMessages().isEmpty()) {
					LOGGER.info("[SQS] No more messages found in queue: " + queueName);
					LOGGER.info("[SQS] ===== QUEUE PROCESSING COMPLETE =====");
					LOGGER.info("[SQS] Total messages processed: " + totalMessagesProcessed);
					LOGGER.info("[SQS] Total batches processed: " + batchCount);
					LOGGER.info("[SQS] Queue: " + queueName + " is now empty");
					break;
				}
				
				LOGGER.info("[SQS] Found " + result.getMessages().size() + " messages in batch #" + batchCount);
				
				// Collect all received messages
				for (Message message : result.getMessages()) {
					try {
						LOGGER.info("[SQS] Processing message ID: " + message.getMessageId());

						msg.add(message.getBody());
						totalMessagesProcessed++;
					} catch (Exception e) {
						LOGGER.error("[SQS] Failed to process queue message: " + message.getMessageId(), e);
					}
				}
				// Short pause before the next receive.
				Thread.sleep(100);
			}
		} catch (Exception e) {
			LOGGER.error("[SQS] Error reading from queue: " + queueName, e);
		}
		
		return msg;
	}
}
