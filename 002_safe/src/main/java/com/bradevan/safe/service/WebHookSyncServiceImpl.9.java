package com.bradevan.safe.service;
import com.mongodb.BasicDBList;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.safe.alm.jira.bo.JiraWebhookMappedData;
import com.bradevan.safe.alm.jira.bo.TFSWebhookMappedData;
import com.bradevan.safe.persistence.entity.IssueType;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.TFSAlmConfigurations;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.SystemUtil;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Transactional
@Component("WebHookSyncService")
public class WebHookSyncServiceImpl implements WebHookSyncService {

    @Autowired
    private MongoTemplate mongoTemplate;

    private static final Logger LOGGER = LoggerFactory.getLogger(WebHookSyncServiceImpl.class);
    
    private static final Logger LOGGERHEALTH = LoggerFactory.getLogger("health");
    
    /**
     * Epoch milliseconds of the last recorded activity, read by isElbActive.
     */
    public static long elbLastActive = 0L;

    /**
     * Static so the guard holds across runs. It is cleared in each run's finally block.
     */
    static Boolean dataProcessing = false;
    
    static Boolean tfsDataProcessing = false;

    @Override
    @Scheduled(fixedRateString = "${webhook.scheduler.rate}")
    public void retrieveAllUnMappedData() {
        try {
            // A run starts only if the previous Jira run has finished and the health check passes.
            if (!dataProcessing && isElbActive()) {
                dataProcessing = true;
                Query query = new Query();
                query.addCriteria(Criteria.where("isProcessed").is(false));
                query.addCriteria(Criteria.where("hasError").is(false));
                // A run takes at most 1000 pending records, lowest sequence first, so events are
                // handled in the order they were numbered.
                query.with(new PageRequest(0, 1000));
                query.with(new Sort(new Sort.Order(Sort.Direction.ASC, "sequence")));
                // The collection name is the class's simple name with its first letter lowercased:
                // "JiraWebhookMappedData" becomes "jiraWebhookMappedData". Renaming the class
                // changes which collection is read.
                final char c[] = JiraWebhookMappedData.class.getSimpleName().toCharArray();
                c[0] = Character.toLowerCase(c[0]);
                final String jiraWebhookMappedData = new String(c);
                // Matched documents are removed as they are fetched. A later run never sees them
                // again, even if processing one of them throws.
                List<JiraWebhookMappedData> unMappedData = mongoTemplate
						.findAllAndRemove(query, jiraWebhookMappedData);
                int size = unMappedData.size();
                if (size > 0) {
                    if (PropertyValidator.isValid(unMappedData)) {
                        for (JiraWebhookMappedData webhookData : unMappedData) {
                           processJiraWebhook(webhookData);
                        }
                    }
                    LOGGER.debug("JIRA Data processed size:" + unMappedData.size());
                }
            } else if (!PropertyValidator.isValid(System.getenv("enableTimeSeries")) || System.getenv("enableTimeSeries").equals("false")){
            	LOGGER.info("Jira webhook Scheduled Stopped");
            } 
        } catch (Exception e) {
            LOGGER.error("Failed retrieveAllUnMappedData: ", e);
        } finally {
            dataProcessing = false;
        }
    }

	@Override
	public void processJiraWebhook(JiraWebhookMappedData webhookData) {
		List<String> logs = new ArrayList<>();
		// The payload timestamp is parsed as epoch milliseconds. A missing payload or a
		// non-numeric timestamp throws here. In the scheduled loop, that ends the rest of the
		// batch.
		logs.add("\n-----Tenant : [" + webhookData.getTenant() +"] webhook ["+webhookData.getJiraWebhookEvent()+"] logs at : " +new Date(Long.parseLong(webhookData.getJiraWebhookPayload().getTimestamp())) + "");
		// Only these two events go to sprint handling. Every other event is treated as an item
		// update.
		if ("sprint_started".equals(webhookData.getJiraWebhookEvent())
				|| "sprint_closed".equals(webhookData.getJiraWebhookEvent())) {
			logs.add("-----------------------processing sprint webhook-----------------------");
			onJiraSprintStatusChange(webhookData.getMongoId(), webhookData,
					webhookData.getAlmAccountId(), logs);
			// The payload's own log lines are appended after sprint handling, so they follow its
			// output.
			logs.addAll(webhookData.getJiraWebhookPayload().logs);
		} else {
			if (webhookData.getJiraWebhookPayload() != null && webhookData.getJiraWebhookPayload().getIssue() != null) {
				logs.add("jira webhook key :  [" + webhookData.getJiraWebhookPayload().getIssue().getKey()+"] ");
			}
			logs.add("-----------------------processing pi item webhook-----------------------");
			updateJiraWebhookItem(webhookData.getMongoId(), webhookData,
					webhookData.getAlmAccountId(),
					null, webhookData.getSequence(), logs);
			logs.add("-----------------------processing org item webhook-----------------------");
			updateOtherCollections(webhookData, logs);

			
		}
		// Logs are printed only when at least one line was collected.
		if (PropertyValidator.isValid(logs)) {
			printLogs(webhookData.getAlmAccountId(), logs);
		}

	}
	
	private static boolean isElbActive() {
		if(!SystemUtil.isProductionCloudEnv()) {
			return true;
		}
		// Outside the production cloud environment, runs always proceed. There, a gap over 30,000
		// ms skips the run. For example, a 45,000 ms gap logs "45 seconds". Because elbLastActive
		// starts at 0, the gap is huge until it is first set.
		long timeDiff = System.currentTimeMillis() - elbLastActive;
		if(timeDiff > (30*1000)) {
			LOGGERHEALTH.error("Schedule timeout since : " +(timeDiff/1000L) + " seconds");
			return false;
		}
		return true;
	}


    @Override
    @Scheduled(fixedRateString = "${webhook.scheduler.rate}")
    public void retrieveAllTFSUnMappedData() {
    	try {
    		// The same guard as the Jira scheduler, but with its own flag, so the Jira and TFS
    		// runs can overlap each other.
    		if(!tfsDataProcessing && isElbActive()) {
    			tfsDataProcessing = true;
    			Query query = new Query();
                query.addCriteria(Criteria.where("isProcessed").is(false));
                query.addCriteria(Criteria.where("hasError").is(false));
                query.with(new PageRequest(0, 1000));
                query.with(new Sort(new Sort.Order(Sort.Direction.ASC, "sequence")));
                // The name is derived the same way: "TFSWebhookMappedData" becomes
                // "tFSWebhookMappedData".
                final char c[] = TFSWebhookMappedData.class.getSimpleName().toCharArray();
                c[0] = Character.toLowerCase(c[0]);
                final String tFSWebhookMappedData = new String(c);
                List<TFSWebhookMappedData> unMappedData = mongoTemplate
						.findAllAndRemove(query, tFSWebhookMappedData);
                int size = unMappedData.size();
                if (size > 0) {
                    LOGGER.debug("Data retrieve for processing :" + unMappedData.size());
                    if (PropertyValidator.isValid(unMappedData)) {
                        for (TFSWebhookMappedData data : unMappedData) {
                            // Process individual items
                        	updateTFSWebhookItem(data);
                        }
                    }
                    LOGGER.debug("TFS Data processed size :" + unMappedData.size());
                    
                }
    		} else if (!PropertyValidator.isValid(System.getenv("enableTimeSeries")) || System.getenv("enableTimeSeries").equals("false")){
            	LOGGER.info("TFS webhook Scheduled Stopped");
            } 
            
        } catch (Exception ex) {
            LOGGER.error("Failed retrieveAllUnMappedData: ", ex);
        } finally {
        	tfsDataProcessing = false;
        }
    	
    }

    /**
     * Builds a Session from a raw document. Optional fields call their setter only when the key
     * exists, so absent keys leave the Session defaults.
     */
    private Session sessionFromDBObject(DBObject sessionDbObject) {
        Session session = new Session();
        session.setId(String.valueOf(sessionDbObject.get("_id")));
        session.setTitle((String) sessionDbObject.get("title"));
        session.setActiveSessionBoard((String) sessionDbObject.get("activeSessionBoard"));
        if(sessionDbObject.containsField("startSprintWebhookEnabled")) {
        	session.setStartSprintWebhookEnabled((Boolean) sessionDbObject.get("startSprintWebhookEnabled"));
        }
        if(sessionDbObject.containsField("endSprintWebhookEnabled")) {
        	session.setEndSprintWebhookEnabled((Boolean) sessionDbObject.get("endSprintWebhookEnabled"));
        }
        if(sessionDbObject.containsField("startDateAction")) {
        	session.setStartDateAction((String) sessionDbObject.get("startDateAction"));
        }
        if(sessionDbObject.containsField("bucketEnabled")) {
        	session.setBucketEnabled((Boolean) sessionDbObject.get("bucketEnabled"));
        }
        if(sessionDbObject.containsField("tfsAlmConfigurations")) {
        	// Only the referenced id is copied. The referenced configuration document is not
        	// loaded.
        	DBRef tfsAlmConfigurationsRef = (DBRef) sessionDbObject.get("tfsAlmConfigurations");
        	TFSAlmConfigurations almConfigurations = new TFSAlmConfigurations();
        	almConfigurations.setId(String.valueOf(tfsAlmConfigurationsRef.getId()));
        	session.setTfsAlmConfigurations(almConfigurations);
        }
        // Each bucket key maps to an IssueType built from its embedded document.
        if(sessionDbObject.containsField("buckets")){
            session.setBuckets(new HashMap<>());
            DBObject bucketsObject = (DBObject) sessionDbObject.get("buckets");
            for(String key : bucketsObject.keySet()){
                DBObject issueTypeObject = (DBObject) bucketsObject.get(key);
                IssueType issueType = issueTypeFromDbObject(issueTypeObject);
                session.getBuckets().put(key, issueType);
            }
        }
        if(sessionDbObject.containsField("excludeTfsStatuses")) {
        	session.setExcludeTfsStatuses(new ArrayList<>());
        	BasicDBList excludeTfsStatuses = (BasicDBList) sessionDbObject.get("excludeTfsStatuses");
        	// Each entry is stored as its toString() value, so non-string entries become text.
        	for(Object status : excludeTfsStatuses) {
        		session.getExcludeTfsStatuses().add(status.toString());
        	}
        }
        if(sessionDbObject.containsField("excludeTfsItemTypes")) {
        	session.setExcludeTfsItemTypes(new ArrayList<>());
        	BasicDBList excludeTfsItemTypes = (BasicDBList) sessionDbObject.get("excludeTfsItemTypes");
        	for(Object itemType : excludeTfsItemTypes) {
        		session.getExcludeTfsItemTypes().add(itemType.toString());
        	}
        }
        return session;
    }

    private IssueType issueTypeFromDbObject(DBObject issueTypeDbObject){
        IssueType issuetype = new IssueType();
        issuetype.setId(String.valueOf(issueTypeDbObject.get("_id")));
        // archive and title are read without a presence check, so a missing field yields null.
        issuetype.setArchive((Boolean) issueTypeDbObject.get("archive"));
        issuetype.setTitle((String) issueTypeDbObject.get("title"));
        if (issueTypeDbObject.containsKey("color")){
            issuetype.setColor((String) issueTypeDbObject.get("color"));
        }
        if (issueTypeDbObject.containsKey("textColor")){
            issuetype.setTextColor((String) issueTypeDbObject.get("textColor"));
        }
        if (issueTypeDbObject.containsKey("almAccountId")){
            issuetype.setAlmAccountId((String) issueTypeDbObject.get("almAccountId"));
        }
        if (issueTypeDbObject.containsKey("tfsProcessId")){
            issuetype.setTfsProcessId((String) issueTypeDbObject.get("tfsProcessId"));
        }
        if (issueTypeDbObject.containsKey("isBucket")){
            issuetype.setIsBucket((Boolean) issueTypeDbObject.get("isBucket"));
        }
        if (issueTypeDbObject.containsKey("jiraTypes")){
            BasicDBList jiraTypesObj = (BasicDBList) issueTypeDbObject.get("jiraTypes");
            ArrayList<String> jiraTypes = new ArrayList<>();
            for(int i =0 ; i < jiraTypesObj.size() ; i++) {
                String value = (String) jiraTypesObj.get(i);
                jiraTypes.add(value);
            }
            issuetype.setJiraTypes(jiraTypes);
        }
        if (issueTypeDbObject.containsKey("tfsTypes")){
            BasicDBList tfsTypesObj = (BasicDBList) issueTypeDbObject.get("tfsTypes");
            ArrayList<String> tfsTypes = new ArrayList<>();
            for(int i =0 ; i < tfsTypesObj.size() ; i++) {
                String value = (String) tfsTypesObj.get(i);
                tfsTypes.add(value);
            }
            issuetype.setTfsTypes(tfsTypes);
        }
        if (issueTypeDbObject.containsKey("almTypes")){
            BasicDBList almTypesObj = (BasicDBList) issueTypeDbObject.get("almTypes");
            ArrayList<Map<String, String>> almTypes = new ArrayList<>();
            // Each ALM type keeps only name and referenceName. Any other fields are dropped.
            for(int i =0 ; i < almTypesObj.size() ; i++) {
                DBObject value = (DBObject) almTypesObj.get(i);
                HashMap<String, String> type = new HashMap<>();
                type.put("name", (String)value.get("name"));
                type.put("referenceName", (String)value.get("referenceName"));
                almTypes.add(type);
            }
            issuetype.setAlmTypes(almTypes);
        }
        return issuetype;
    }

    /**
     * Returns false if the item's status title is in the excluded statuses or its TFS item type is
     * in the excluded types. Each check is skipped when its list or the item value fails
     * PropertyValidator.isValid.
     */
    private boolean isItemValidToAddForSession(Item item, Session session) {
		if (PropertyValidator.isValid(session.getExcludeTfsStatuses()) && PropertyValidator.isValid(item.getStatus())) {
			if (session.getExcludeTfsStatuses().contains(item.getStatus().getTitle())) {
				return false;
			}
		}
		if (PropertyValidator.isValid(session.getExcludeTfsItemTypes()) && PropertyValidator.isValid(item.getTfsItemType())) {
			if (session.getExcludeTfsItemTypes().contains(item.getTfsItemType())) {
				return false;
			}
		}
		return true;
	}
}
