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

/**
 * Drains queued Jira and TFS webhook records on a fixed schedule, fetching up to 1000 of each per
 * run, oldest sequence first, and hands each record to its processor.
 */
@Component("WebHookSyncService")
@Transactional
public class WebHookSyncServiceImpl implements WebHookSyncService {

    @Autowired
    private MongoTemplate mongoTemplate;

    private static final Logger LOGGER = LoggerFactory.getLogger(WebHookSyncServiceImpl.class);

    private static final Logger LOGGERHEALTH = LoggerFactory.getLogger("health");

    /**
     * Epoch milliseconds compared with System.currentTimeMillis(). While it stays 0, the
     * production check in isElbActive sees the whole epoch as elapsed and returns false.
     */
    public static long elbLastActive = 0;

    /**
     * The guards are static, so they are shared by every instance in one JVM only, and nothing
     * here coordinates between separate processes.
     */
    static Boolean dataProcessing = false;

    static Boolean tfsDataProcessing = false;

    @Override
    @Scheduled(fixedRateString = "${webhook.scheduler.rate}")
    public void retrieveAllUnMappedData() {
        try {
            // Skips the run while a previous Jira run still holds the flag or the ELB check fails.
            if (!dataProcessing && isElbActive()) {
                dataProcessing = true;
                Query query = new Query();
                query.addCriteria(Criteria.where("isProcessed").is(false));
                query.addCriteria(Criteria.where("hasError").is(false));
                // Caps one run at 1000 records, taken in ascending sequence so that earlier events
                // for an item are applied before later ones.
                query.with(new PageRequest(0, 1000))
                        .with(new Sort(Sort.Direction.ASC, "sequence"));

                // collection name is the simple class name with a lowercase first letter
                char[] c = JiraWebhookMappedData.class.getSimpleName().toCharArray();
                // For example, "JiraWebhookMappedData" becomes "jiraWebhookMappedData".
                c[0] = Character.toLowerCase(c[0]);
                String jiraWebhookMappedData = new String(c);

                // Matching documents are deleted in the same call that reads them, so isProcessed
                // and hasError are never written here. An exception from any record ends this loop
                // through the outer catch.
                List<JiraWebhookMappedData> unMappedData = mongoTemplate.findAllAndRemove(query, jiraWebhookMappedData);
                int size = unMappedData.size();
                if (size > 0) {
                    if (PropertyValidator.isValid(unMappedData)) {
                        for (JiraWebhookMappedData webhookData : unMappedData) {
                            processJiraWebhook(webhookData);
                        }
                    }
                    LOGGER.debug("JIRA Data processed size:" + unMappedData.size());
                }
            } else if ((!PropertyValidator.isValid(System.getenv("enableTimeSeries")) || System.getenv("enableTimeSeries").equals("false"))) {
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
        // The payload timestamp is parsed as epoch milliseconds. A non-numeric value throws
        // NumberFormatException, as does a null payload, before any branch runs.
        logs.add("\n-----Tenant : [" + webhookData.getTenant() + "] webhook [" + webhookData.getJiraWebhookEvent() + "] logs at : " + new Date(Long.parseLong(webhookData.getJiraWebhookPayload().getTimestamp())) + "");
        if ("sprint_started".equals(webhookData.getJiraWebhookEvent()) || "sprint_closed".equals(webhookData.getJiraWebhookEvent())) {
            logs.add("-----------------------processing sprint webhook-----------------------");
            onJiraSprintStatusChange(webhookData.getMongoId(), webhookData, webhookData.getAlmAccountId(), logs);
            // Appended after the call so the log also carries entries the sprint handler added to
            // the payload during processing.
            logs.addAll(webhookData.getJiraWebhookPayload().logs);
        } else {
            if (webhookData.getJiraWebhookPayload() != null && webhookData.getJiraWebhookPayload().getIssue() != null) {
                logs.add("jira webhook key :  [" + webhookData.getJiraWebhookPayload().getIssue().getKey() + "] ");
            }
            logs.add("-----------------------processing pi item webhook-----------------------");
            // The PI-level item is updated before the org backlog item. The null argument and the
            // record's sequence are passed as given.
            updateJiraWebhookItem(webhookData.getMongoId(), webhookData, webhookData.getAlmAccountId(), null, webhookData.getSequence(), logs);
            logs.add("-----------------------processing org item webhook-----------------------");
            updateBackLogItem(webhookData, logs);
        }
        if (PropertyValidator.isValid(logs)) {
            printLogs(webhookData.getAlmAccountId(), logs);
        }
    }

    // Outside the production cloud always active; otherwise the last ELB activity must be within 30 seconds
    private static boolean isElbActive() {
        if (!SystemUtil.isProductionCloudEnv()) {
            return true;
        }
        long timeDiff = System.currentTimeMillis() - elbLastActive;
        if (timeDiff > (30 * 1000)) {
            LOGGERHEALTH.error("Schedule timeout since : " + timeDiff / 1000 + " seconds");
            return false;
        }
        return true;
    }

    @Override
    @Scheduled(fixedRateString = "${webhook.scheduler.rate}")
    public void retrieveAllTFSUnMappedData() {
        try {
            // Uses its own flag, so a TFS run can overlap a Jira run but never another TFS run in
            // this JVM.
            if (!tfsDataProcessing && isElbActive()) {
                tfsDataProcessing = true;
                Query query = new Query();
                query.addCriteria(Criteria.where("isProcessed").is(false));
                query.addCriteria(Criteria.where("hasError").is(false));
                query.with(new PageRequest(0, 1000))
                        .with(new Sort(Sort.Direction.ASC, "sequence"));

                // collection name is the simple class name with a lowercase first letter
                char[] c = TFSWebhookMappedData.class.getSimpleName().toCharArray();
                c[0] = Character.toLowerCase(c[0]);
                String tFSWebhookMappedData = new String(c);

                // As with Jira, documents are removed on read and each one is passed to
                // updateTFSWebhookItem once.
                List<TFSWebhookMappedData> unMappedData = mongoTemplate.findAllAndRemove(query, tFSWebhookMappedData);
                int size = unMappedData.size();
                if (size > 0) {
                    LOGGER.debug("Data retrieve for processing :" + unMappedData.size());
                    if (PropertyValidator.isValid(unMappedData)) {
                        for (TFSWebhookMappedData data : unMappedData) {
                            updateTFSWebhookItem(data);
                        }
                    }
                    LOGGER.debug("TFS Data processed size :" + unMappedData.size());
                }
            } else if ((!PropertyValidator.isValid(System.getenv("enableTimeSeries")) || System.getenv("enableTimeSeries").equals("false"))) {
                LOGGER.info("TFS webhook Scheduled Stopped");
            }
        } catch (Exception e) {
            LOGGER.error("Failed retrieveAllUnMappedData: ", e);
        } finally {
            tfsDataProcessing = false;
        }
    }

    /**
     * Builds a partial Session from a raw document. Optional fields that are absent stay at the
     * Session's defaults rather than being set to null.
     */
    private Session sessionFromDBObject(DBObject sessionDbObject) {
        Session session = new Session();
        session.setId(String.valueOf(sessionDbObject.get("_id")));
        session.setTitle((String) sessionDbObject.get("title"));
        session.setActiveSessionBoard((String) sessionDbObject.get("activeSessionBoard"));


        if (sessionDbObject.containsField("startSprintWebhookEnabled")) {
            session.setStartSprintWebhookEnabled((Boolean) sessionDbObject.get("startSprintWebhookEnabled"));
        }
        if (sessionDbObject.containsField("endSprintWebhookEnabled")) {
            session.setEndSprintWebhookEnabled((Boolean) sessionDbObject.get("endSprintWebhookEnabled"));
        }
        if (sessionDbObject.containsField("startDateAction")) {
            session.setStartDateAction((String) sessionDbObject.get("startDateAction"));
        }
        if (sessionDbObject.containsField("bucketEnabled")) {
            session.setBucketEnabled((Boolean) sessionDbObject.get("bucketEnabled"));
        }

        if (sessionDbObject.containsField("tfsAlmConfigurations")) {
            // Only the referenced id is copied. The referenced configuration document is not
            // loaded.
            DBRef tfsAlmConfigurationsRef = (DBRef) sessionDbObject.get("tfsAlmConfigurations");
            TFSAlmConfigurations almConfigurations = new TFSAlmConfigurations();
            almConfigurations.setId(String.valueOf(tfsAlmConfigurationsRef.getId()));
            session.setTfsAlmConfigurations(almConfigurations);
        }
        if (sessionDbObject.containsField("buckets")) {
            // Bucket keys are kept exactly as stored, each mapped to an IssueType built from its
            // subdocument.
            session.setBuckets(new HashMap<String, IssueType>());
            DBObject bucketsObject = (DBObject) sessionDbObject.get("buckets");
            for (String key : bucketsObject.keySet()) {
                DBObject issueTypeObject = (DBObject) bucketsObject.get(key);
                IssueType issueType = issueTypeFromDbObject(issueTypeObject);
                session.getBuckets().put(key, issueType);
            }
        }
        if (sessionDbObject.containsField("excludeTfsStatuses")) {
            session.setExcludeTfsStatuses(new ArrayList<>());
            BasicDBList excludeTfsStatuses = (BasicDBList) sessionDbObject.get("excludeTfsStatuses");
            // Stored values are converted with toString, so non-string entries become their string
            // form. A null entry throws.
            for (Object status : excludeTfsStatuses) {
                session.getExcludeTfsStatuses().add(status.toString());
            }
        }
        if (sessionDbObject.containsField("excludeTfsItemTypes")) {
            session.setExcludeTfsItemTypes(new ArrayList<>());
            BasicDBList excludeTfsItemTypes = (BasicDBList) sessionDbObject.get("excludeTfsItemTypes");
            for (Object itemType : excludeTfsItemTypes) {
                session.getExcludeTfsItemTypes().add(itemType.toString());
            }
        }
        return session;
    }

    private IssueType issueTypeFromDbObject(DBObject issueTypeDbObject) {
        IssueType issuetype = new IssueType();
        issuetype.setId(String.valueOf(issueTypeDbObject.get("_id")));
        // archive is read without a containsKey check, so a missing field yields null rather than
        // false.
        issuetype.setArchive((Boolean) issueTypeDbObject.get("archive"));
        issuetype.setTitle((String) issueTypeDbObject.get("title"));
        if (issueTypeDbObject.containsKey("color")) {
            issuetype.setColor((String) issueTypeDbObject.get("color"));
        }
        if (issueTypeDbObject.containsKey("textColor")) {
            issuetype.setTextColor((String) issueTypeDbObject.get("textColor"));
        }
        if (issueTypeDbObject.containsKey("almAccountId")) {
            issuetype.setAlmAccountId((String) issueTypeDbObject.get("almAccountId"));
        }
        if (issueTypeDbObject.containsKey("tfsProcessId")) {
            issuetype.setTfsProcessId((String) issueTypeDbObject.get("tfsProcessId"));
        }
        if (issueTypeDbObject.containsKey("isBucket")) {
            issuetype.setIsBucket((Boolean) issueTypeDbObject.get("isBucket"));
        }
        if (issueTypeDbObject.containsKey("jiraTypes")) {
            BasicDBList jiraTypesObj = (BasicDBList) issueTypeDbObject.get("jiraTypes");
            ArrayList<String> jiraTypes = new ArrayList<>();
            for (int i = 0; i < jiraTypesObj.size(); i++) {
                String value = (String) jiraTypesObj.get(i);
                jiraTypes.add(value);
            }
            issuetype.setJiraTypes(jiraTypes);
        }
        if (issueTypeDbObject.containsKey("tfsTypes")) {
            BasicDBList tfsTypesObj = (BasicDBList) issueTypeDbObject.get("tfsTypes");
            ArrayList<String> tfsTypes = new ArrayList<>();
            for (int i = 0; i < tfsTypesObj.size(); i++) {
                String value = (String) tfsTypesObj.get(i);
                tfsTypes.add(value);
            }
            issuetype.setTfsTypes(tfsTypes);
        }
        if (issueTypeDbObject.containsKey("almTypes")) {
            BasicDBList almTypesObj = (BasicDBList) issueTypeDbObject.get("almTypes");
            ArrayList<Map<String, String>> almTypes = new ArrayList<>();
            // Each alm type keeps only name and referenceName. Either one is null when absent from
            // the subdocument.
            for (int i = 0; i < almTypesObj.size(); i++) {
                DBObject value = (DBObject) almTypesObj.get(i);
                HashMap<String, String> type = new HashMap<>();
                type.put("name", (String) value.get("name"));
                type.put("referenceName", (String) value.get("referenceName"));
                almTypes.add(type);
            }
            issuetype.setAlmTypes(almTypes);
        }
        return issuetype;
    }

    /**
     * An item is rejected when its status title is in excludeTfsStatuses or its TFS item type is
     * in excludeTfsItemTypes. A list that fails PropertyValidator.isValid excludes nothing.
     */
    private boolean isItemValidToAddForSession(Item item, Session session) {

        if (PropertyValidator.isValid(session.getExcludeTfsStatuses()) && PropertyValidator.isValid(item.getStatus()) &&
                session.getExcludeTfsStatuses().contains(item.getStatus().getTitle())) {
            return false;
        }

        if (PropertyValidator.isValid(session.getExcludeTfsItemTypes()) && PropertyValidator.isValid(item.getTfsItemType()) &&
                session.getExcludeTfsItemTypes().contains(item.getTfsItemType())) {
            return false;
        }

        return true;
    }

}
