/*
 * Keeps risk records and TFS work items in step, in both directions. Outbound, risks become JSON
 * Patch operation lists: one create-or-update call per risk, or one $batch call for many updates.
 * Link relations are added and removed separately. Inbound, work items fetched by id, by saved
 * query or by WIQL are mapped into risks through riskFromRawJSON, and webhook events re-map stored
 * risks. Nearly every operation first loads the register's ConfigAndMapping, turns its risk field
 * mappings into a map keyed by mapping "id" ("title", "status", "raisedDate", ...), and makes its
 * calls with the config's AlmAccount. Link and batch calls need a TFS id on the risk, and only
 * saveRiskOnTFS writes that id back after a create. Most results are HashMaps with a "success"
 * flag and sometimes a "reason".
 */
package com.bradevan.safe.service;

import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.entity.ALMFilter;
import com.bradevan.safe.alm.jira.TFSResponse;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.alm.jira.bo.TFSWebhookMappedData;
import com.bradevan.safe.alm.tfs.TFSFilter;
import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.ConfigAndMapping;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraFieldMap;
import com.bradevan.safe.persistence.entity.PushResponse;
import com.bradevan.safe.persistence.entity.Risk;
import com.bradevan.safe.persistence.entity.RiskRegister;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.TFSAttributes;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.ConfigAndMappingRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.persistence.repository.RiskRegisterRepository;
import com.bradevan.safe.persistence.repository.RiskRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.TFSProjectRepository;
import com.bradevan.safe.strategy.PushInclusionStrategy;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.bson.types.ObjectId;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.web.util.UriUtils;

/**
 * Spring bean registered under the name "TFSRiskService". It holds no per-call state of its own:
 * each public method re-reads the register, config, statuses and mappings it needs from the
 * injected repositories.
 */
@Component("TFSRiskService")
public class TFSRiskServiceImpl implements TFSRiskService {

  private static final Logger LOGGER = LoggerFactory.getLogger(TFSRiskServiceImpl.class);

  /**
   * Source of the per-register mapping configuration, always looked up by the register's configId.
   */
  @Autowired
  private ConfigAndMappingRepository configAndMappingRepository;

  /**
   * Carries out the HTTP calls to TFS (post, patch, item fetch, query execution) with the
   * AlmAccount passed in.
   */
  @Autowired
  private TFSUtils tfsUtils;

  @Autowired
  private TFSProjectRepository tfsProjectRepository;

  @Autowired
  private StatusRepository statusRepository;

  @Autowired
  private RiskRepository riskRepository;

  @Autowired
  private PushResponseRepository pushResponseRepository;

  /**
   * Used here only to delete a relation between two work items, in both link-removal methods.
   */
  @Autowired
  private TFSservice tfSservice;

  @Autowired
  private AlmAccountRepository almAccountRepository;

  @Autowired
  private RiskRegisterRepository riskRegisterRepository;

  /**
   * Resolves a risk's linked item ids to Items, so a newly created work item can get relations to
   * their TFS URLs.
   */
  @Autowired
  private ItemRepository itemRepository;

  /**
   * Sends field updates for many existing work items in one $batch POST, one PATCH entry per risk.
   * A risk without TFS attributes or a TFS id is never sent and goes straight into failedRisks.
   * The summary map always holds "successfulRisks", "failedRisks", "totalProcessed",
   * "successCount" and "failureCount", whichever branch ran.
   */
  @Override
  public HashMap<String, Object> saveMultipleRiskOnTFS(List<Risk> risks, RiskRegister riskRegister,
                                                       HashMap<String, Object> params) throws Exception {
    HashMap<String, Object> result = new HashMap<>();
    List<Risk> successfulRisks = new ArrayList<>();
    List<Risk> failedRisks = new ArrayList<>();
    
    LOGGER.info("Starting saveMultipleRiskOnTFS for {} risks", risks.size());
    
    // A config that is missing or fails validation skips all building and sending, leaving only
    // the "Configuration not found" error and the summary.
    ConfigAndMapping config = configAndMappingRepository.findOne(riskRegister.getConfigId());
    if (PropertyValidator.isValid(config)) {
      if (PropertyValidator.isValid(config.getRiskFieldsMappings())) {
        String workItemType = config.getRiskItemTypeName();
        AlmAccount almAccount = config.getAlmAccount();

        // Keys each mapping by its "id", so {"id":"title","value":"System.Title"} is found under
        // "title" and becomes the path "/fields/System.Title". When two mappings share an id, the
        // later one wins.
        HashMap<String, Map<String, String>> riskFeildsMapById = new HashMap<>();
        for (Map<String, String> fieldMapping : asStringMaps(config.getRiskFieldsMappings())) {
          riskFeildsMapById.put(fieldMapping.get("id"), fieldMapping);
        }
        
        JSONObject body = new JSONObject();
        JSONArray requests = new JSONArray();
        
        // Each qualifying risk adds exactly one request object to the batch array, in input order.
        for (Risk risk : risks) {
          if (PropertyValidator.isValid(risk.getTfsAttributes()) && 
              PropertyValidator.isValid(risk.getTfsAttributes().getTfsId())) {
            
            // Collects the patch operations for this risk. Each entry has only "path" and "value"
            // here; the "op" key is added afterwards in one pass.
            JSONArray fields = new JSONArray();
            
            // Iteration and area paths come from the risk's stored TFS attributes, not from the
            // field mappings, and are only sent when set.
            if (PropertyValidator.isValid(risk.getTfsAttributes()) && 
                PropertyValidator.isValid(risk.getTfsAttributes().getTfsIterationPath())) {
              JSONObject obj = new JSONObject();
              obj.put("path", "/fields/System.IterationPath");
              obj.put("value", risk.getTfsAttributes().getTfsIterationPath());
              fields.put(obj);
            }
            
            if (PropertyValidator.isValid(risk.getTfsAttributes()) && 
                PropertyValidator.isValid(risk.getTfsAttributes().getTfsAreaPath())) {
              JSONObject obj = new JSONObject();
              obj.put("path", "/fields/System.AreaPath");
              obj.put("value", risk.getTfsAttributes().getTfsAreaPath());
              fields.put(obj);
            }

            // The title is written whenever a title mapping exists, whatever the risk's title
            // holds.
            Map<String, String> titleFieldMapping = riskFeildsMapById.get("title");
            if (PropertyValidator.isValid(titleFieldMapping)) {
              String path = "/fields/" + titleFieldMapping.get("value");
              JSONObject obj = new JSONObject();
              obj.put("path", path);
              obj.put("value", risk.getRiskTitle());
              fields.put(obj);
            }

            // With a status mapping present, the risk must have a non-null Status, or getTitle()
            // throws before anything is sent. The status title is sent as the TFS state text.
            Map<String, String> statusFieldMapping = riskFeildsMapById.get("status");
            if (PropertyValidator.isValid(statusFieldMapping)) {
              String path = "/fields/" + statusFieldMapping.get("value");
              JSONObject obj = new JSONObject();
              obj.put("path", path);
              obj.put("value", risk.getStatus().getTitle());
              fields.put(obj);
            }

            // The date is sent only when the mapping, its field reference and the risk's date are
            // all set. It is rendered in UTC with a literal 'Z' and whole seconds.
            // SimpleDateFormat is not thread-safe, so a local instance per use keeps concurrent
            // calls apart.
            Map<String, String> raisedDateFieldMapping = riskFeildsMapById.get("raisedDate");
            if (PropertyValidator.isValid(raisedDateFieldMapping) && PropertyValidator.isValid(raisedDateFieldMapping.get("value")) && PropertyValidator.isValid(risk.getRaisedDate())) {
              String path = "/fields/" + raisedDateFieldMapping.get("value");
              JSONObject obj = new JSONObject();
              obj.put("path", path);
              TimeZone tz = TimeZone.getTimeZone("UTC");
              DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
              df.setTimeZone(tz);
              String _date = df.format(risk.getRaisedDate());
              obj.put("value", _date);
              fields.put(obj);
            }

            // Same rule as the raised date: the field is left out of the patch when the risk has
            // no resolution date.
            Map<String, String> resolutionDateFieldMapping = riskFeildsMapById.get("resolutionDate");
            if (PropertyValidator.isValid(resolutionDateFieldMapping) && PropertyValidator.isValid(resolutionDateFieldMapping.get("value")) && PropertyValidator.isValid(risk.getResolutionDate())) {
              String path = "/fields/" + resolutionDateFieldMapping.get("value");
              JSONObject obj = new JSONObject();
              obj.put("path", path);
              TimeZone tz = TimeZone.getTimeZone("UTC");
              DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
              df.setTimeZone(tz);
              String _date = df.format(risk.getResolutionDate());
              obj.put("value", _date);
              fields.put(obj);
            }

            // Unlike the dates, a mapped description is always sent. A missing risk description
            // becomes "", which overwrites whatever text the work item held.
            Map<String, String> descriptionFieldMapping = riskFeildsMapById.get("description");
            if (PropertyValidator.isValid(descriptionFieldMapping)) {
              String value = descriptionFieldMapping.get("value");
              if (PropertyValidator.isValid(value) && value.length() != 0) {
                String path = "/fields/" + value;
                JSONObject obj = new JSONObject();
                obj.put("path", path);

                if (PropertyValidator.isValid(risk.getRiskDesc())) {
                  obj.put("value", risk.getRiskDesc());
                } else {
                  obj.put("value", "");
                }

                fields.put(obj);
              }
            }

            // Mitigation actions follow the description rule: an empty risk value still sends ""
            // to the mapped field.
            Map<String, String> mitigationFieldMapping = riskFeildsMapById.get("mitigationAction");
            if (PropertyValidator.isValid(mitigationFieldMapping)) {
              String value = mitigationFieldMapping.get("value");
              if (PropertyValidator.isValid(value) && value.length() != 0) {
                String path = "/fields/" + value;
                JSONObject obj = new JSONObject();
                obj.put("path", path);

                if (PropertyValidator.isValid(risk.getMitigationActions())) {
                  obj.put("value", risk.getMitigationActions());
                } else {
                  obj.put("value", "");
                }

                fields.put(obj);
              }
            }
            // Custom field values are stored as strings and converted by their declared type.
            // "boolean" goes through Boolean.parseBoolean, so null or "yes" becomes false.
            // "integer" and "double" parse the text, and a non-numeric value throws
            // NumberFormatException out of the whole method before any request is sent. Any other
            // type is sent as text. Read-only fields are never added, and empty numeric or text
            // values are left out. getType() must not be null.
            if (PropertyValidator.isValid(risk.getTfsAttributes()) && PropertyValidator.isValid(risk.getTfsAttributes().getTfsFieldMap())) {
              for (ItemJiraFieldMap tfsField : risk.getTfsAttributes().getTfsFieldMap()) {
                JSONObject obj = new JSONObject();
                obj.put("path", "/fields/" + tfsField.getKey());
                boolean addField = true;
                boolean readonly = false;
                if (tfsField.getReadonly()) {
                  readonly = true;
                  addField = false;
                }
                if (tfsField.getType().equals("boolean")) {
                  obj.put("value", Boolean.parseBoolean(tfsField.getValue()));
                } else if (tfsField.getType().equals("integer")) {
                  if (PropertyValidator.isValid(tfsField.getValue())) {
                    obj.put("value", Integer.parseInt(tfsField.getValue()));
                  } else {
                    addField = false;
                  }
                } else if (tfsField.getType().equals("double")) {
                  if (PropertyValidator.isValid(tfsField.getValue())) {
                    obj.put("value", Double.parseDouble(tfsField.getValue()));
                  } else {
                    addField = false;
                  }
                } else {
                  if (PropertyValidator.isValid(tfsField.getValue())) {
                    obj.put("value", tfsField.getValue());
                  } else {
                    addField = false;
                  }
                }
                if (addField) {
                  fields.put(obj);
                }
              }
            }
            // Every operation becomes "add". In JSON Patch, "add" on an existing member replaces
            // its value, so the same op serves fields that already hold data.
            for (int i = 0; i < fields.length(); i++) {
              JSONObject obj = (JSONObject) fields.get(i);
              obj.put("op", "add");
            }

            // A batch entry carries its own method, relative URI pinned to api-version 5.1, JSON
            // Patch content type and body. For example, TFS id 42 yields
            // "/_apis/wit/workitems/42?api-version=5.1".
            JSONObject request = new JSONObject();
            request.put("method", "PATCH");
            String uri = "/_apis/wit/workitems/" + risk.getTfsAttributes().getTfsId() + "?api-version=5.1";
            request.put("uri", uri);

            JSONObject headers = new JSONObject();
            headers.put("Content-Type", "application/json-patch+json");
            request.put("headers", headers);

            request.put("body", fields);

            requests.put(request);
          } else {
            LOGGER.warn("Risk {} does not have TFS attributes or TFS ID, skipping", risk.getId());
            failedRisks.add(risk);
          }
        }
        
        // The request array itself is serialised as the POST payload.
        if (requests.length() > 0) {
          body.put("requests", requests);
          String url = "/_apis/wit/$batch";
          String requestBody = requests.toString();
          
          LOGGER.info("Sending batch request to TFS with {} requests", requests.length());
          LOGGER.debug("Batch request body: {}", requestBody);
          
          // A BradevanJiraException from the call is handled by flagging every input risk. Any
          // other exception leaves the stored risks untouched and only lists them as failed.
          try {
            TFSResponse tfsResponse = tfsUtils.postRequest(url, requestBody, almAccount);
            
            if (PropertyValidator.isValid(tfsResponse)) {
              LOGGER.info("Received TFS response with status code: {}", tfsResponse.getStatusCode());
              
              String responseContent = tfsResponse.getContent();
              if (PropertyValidator.isValid(responseContent)) {
                LOGGER.debug("TFS batch response content: {}", responseContent);
                
                try {
                  JSONObject batchResponse = new JSONObject(responseContent);
                  
                  if (batchResponse.has("responses")) {
                    // the individual batch responses are not evaluated
                  }
                } catch (JSONException batchParseException) {
                  // an unparsable batch response is ignored
                }
              } else {
                // A response with no content is reported as an error, but no risk is flagged in
                // the store.
                LOGGER.error("TFS response content is null or empty");
                result.put("success", false);
                result.put("error", "Empty response from TFS batch API");
              }
            } else {
              LOGGER.error("TFS response is null");
              result.put("success", false);
              result.put("error", "No response from TFS batch API");
            }
          } catch (BradevanJiraException vje) {
            LOGGER.error("TFS API exception during batch request: {}", StringUtils.getTraceString(vje));
            
            // Each risk is re-read from the repository so the save writes the stored copy with
            // only the error flag and message changed, rather than the in-memory object. Risks
            // that no longer exist are skipped. Risks already listed as failed for lacking a TFS
            // id are added again here.
            for (Risk risk : risks) {
              try {
                Risk freshRisk = riskRepository.findOne(risk.getId());
                if (freshRisk != null) {
                  freshRisk.setErrorInAlmSync(true);
                  freshRisk.setAlmErrorMessage(vje.getMessage());
                  riskRepository.save(freshRisk);
                  failedRisks.add(freshRisk);
                }
              } catch (Exception updateException) {
                LOGGER.error("Error updating risk {} with API error: {}", risk.getId(), updateException.getMessage());
                failedRisks.add(risk);
              }
            }
            result.put("success", false);
            result.put("error", vje.getMessage());
          } catch (Exception e) {
            LOGGER.error("Unexpected error during batch request: {}", StringUtils.getTraceString(e));
            result.put("success", false);
            result.put("error", "Unexpected error: " + e.getMessage());
            
            for (Risk risk : risks) {
              failedRisks.add(risk);
            }
          }
        } else {
          LOGGER.warn("No valid requests to send - all risks failed validation");
          result.put("success", false);
          result.put("error", "No valid risks to process");
        }
      } else {
        LOGGER.error("Risk fields mappings not found in config");
        result.put("success", false);
        result.put("error", "Risk fields mappings not configured");
      }
    } else {
      LOGGER.error("Config not found for risk register {}", riskRegister.getId());
      result.put("success", false);
      result.put("error", "Configuration not found");
    }
    
    // "success" is recomputed from successfulRisks and replaces whatever the branches above
    // stored. Any "error" entry they stored stays in the map. failureCount counts failedRisks
    // entries, so it can exceed totalProcessed when a risk was appended twice.
    boolean hasSuccessfulRisks = successfulRisks.size() > 0;
    result.put("success", hasSuccessfulRisks);
    result.put("successfulRisks", successfulRisks);
    result.put("failedRisks", failedRisks);
    result.put("totalProcessed", risks.size());
    result.put("successCount", successfulRisks.size());
    result.put("failureCount", failedRisks.size());
    
    LOGGER.info("Batch update completed: {} successful, {} failed out of {} total", 
                successfulRisks.size(), failedRisks.size(), risks.size());
    
    return result;
  }

  /**
   * Creates a work item for a risk, or updates the one named by its TFS id, with a single PATCH
   * carrying every mapped field. On success, the stored risk gets its TFS id and HTML URL and its
   * sync error is cleared. On a BradevanJiraException it is flagged with the error message. Either
   * way a push notification goes out when params hold a "requestId". The returned map is empty
   * except for "success"=false when the config is missing.
   */
  @Override
  public HashMap<String, Object> saveRiskOnTFS(Risk risk, RiskRegister riskRegister, HashMap<String, Object> params)
      throws Exception {
    HashMap<String, Object> result = new HashMap<String, Object>();

    // params must contain a Boolean "update"; a missing entry fails the unboxing with a
    // NullPointerException before any work is done.
    boolean isUpdate = (boolean) params.get("update");

    ConfigAndMapping config = configAndMappingRepository.findOne(riskRegister.getConfigId());

    // When the config exists but has no risk field mappings, nothing is sent and the returned map
    // stays empty.
    if (PropertyValidator.isValid(config)) {
      if (PropertyValidator.isValid(config.getRiskFieldsMappings())) {
        String workItemType = config.getRiskItemTypeName();
        AlmAccount almAccount = config.getAlmAccount();

        HashMap<String, Status> statusMapByTitle = new HashMap<>();

        List<Status> statuses = statusRepository.findByTfsProjectIdAndAlmIdAndItemType(config.getTfsProjectTfsId(),
            almAccount.getId(), workItemType);

        for (Status st : statuses) {
          statusMapByTitle.put(st.getTitle(), st);
        }

        HashMap<String, Map<String, String>> riskFeildsMapById = new HashMap<>();
        for (Map<String, String> fieldMapping : asStringMaps(config.getRiskFieldsMappings())) {
          riskFeildsMapById.put(fieldMapping.get("id"), fieldMapping);
        }
        JSONArray fields = new JSONArray();

        // The work item type is part of the patch for both create and update, taken from the
        // config's risk item type name.
        JSONObject itemTypeObj = new JSONObject();
        itemTypeObj.put("path", "/fields/System.WorkItemType");
        itemTypeObj.put("value", workItemType);
        fields.put(itemTypeObj);

        if (PropertyValidator.isValid(risk.getTfsAttributes()) && PropertyValidator.isValid(risk.getTfsAttributes().getTfsIterationPath())) {
          JSONObject obj = new JSONObject();
          obj.put("path", "/fields/System.IterationPath");
          obj.put("value", risk.getTfsAttributes().getTfsIterationPath());
          fields.put(obj);
        }

        if (PropertyValidator.isValid(risk.getTfsAttributes()) && PropertyValidator.isValid(risk.getTfsAttributes().getTfsAreaPath())) {
          JSONObject obj = new JSONObject();
          obj.put("path", "/fields/System.AreaPath");
          obj.put("value", risk.getTfsAttributes().getTfsAreaPath());
          fields.put(obj);
        }

        // The title, status, date, description, mitigation and custom field operations below
        // follow the same rules as in the batch method: a status mapping needs a non-null risk
        // Status, dates go out as UTC text, and empty description or mitigation send "".
        Map<String, String> titleFieldMapping = riskFeildsMapById.get("title");
        if (PropertyValidator.isValid(titleFieldMapping)) {
          String path = "/fields/" + titleFieldMapping.get("value");
          JSONObject obj = new JSONObject();
          obj.put("path", path);
          obj.put("value", risk.getRiskTitle());
          fields.put(obj);
        }

        Map<String, String> statusFieldMapping = riskFeildsMapById.get("status");
        if (PropertyValidator.isValid(statusFieldMapping)) {
          String path = "/fields/" + statusFieldMapping.get("value");
          JSONObject obj = new JSONObject();
          obj.put("path", path);
          obj.put("value", risk.getStatus().getTitle());
          fields.put(obj);
        }

        Map<String, String> raisedDateFieldMapping = riskFeildsMapById.get("raisedDate");
        if (PropertyValidator.isValid(raisedDateFieldMapping) && PropertyValidator.isValid(raisedDateFieldMapping.get("value")) && PropertyValidator.isValid(risk.getRaisedDate())) {
          String path = "/fields/" + raisedDateFieldMapping.get("value");
          JSONObject obj = new JSONObject();
          obj.put("path", path);
          TimeZone tz = TimeZone.getTimeZone("UTC");
          DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
          df.setTimeZone(tz);
          String _date = df.format(risk.getRaisedDate());
          obj.put("value", _date);
          fields.put(obj);
        }

        Map<String, String> resolutionDateFieldMapping = riskFeildsMapById.get("resolutionDate");
        if (PropertyValidator.isValid(resolutionDateFieldMapping) && PropertyValidator.isValid(resolutionDateFieldMapping.get("value")) && PropertyValidator.isValid(risk.getResolutionDate())) {
          String path = "/fields/" + resolutionDateFieldMapping.get("value");
          JSONObject obj = new JSONObject();
          obj.put("path", path);
          TimeZone tz = TimeZone.getTimeZone("UTC");
          DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
          df.setTimeZone(tz);
          String _date = df.format(risk.getResolutionDate());
          obj.put("value", _date);
          fields.put(obj);
        }

        Map<String, String> descriptionFieldMapping = riskFeildsMapById.get("description");
        if (PropertyValidator.isValid(descriptionFieldMapping)) {
          String value = descriptionFieldMapping.get("value");
          if (PropertyValidator.isValid(value) && value.length() != 0) {
            String path = "/fields/" + value;
            JSONObject obj = new JSONObject();
            obj.put("path", path);

            if (PropertyValidator.isValid(risk.getRiskDesc())) {
              obj.put("value", risk.getRiskDesc());
            } else {
              obj.put("value", "");
            }

            fields.put(obj);
          }
        }

        Map<String, String> mitigationFieldMapping = riskFeildsMapById.get("mitigationAction");
        if (PropertyValidator.isValid(mitigationFieldMapping)) {
          String value = mitigationFieldMapping.get("value");
          if (PropertyValidator.isValid(value) && value.length() != 0) {
            String path = "/fields/" + value;
            JSONObject obj = new JSONObject();
            obj.put("path", path);

            if (PropertyValidator.isValid(risk.getMitigationActions())) {
              obj.put("value", risk.getMitigationActions());
            } else {
              obj.put("value", "");
            }

            fields.put(obj);
          }
        }
        if (PropertyValidator.isValid(risk.getTfsAttributes()) && PropertyValidator.isValid(risk.getTfsAttributes().getTfsFieldMap())) {
          for (ItemJiraFieldMap tfsField : risk.getTfsAttributes().getTfsFieldMap()) {
            JSONObject obj = new JSONObject();
            obj.put("path", "/fields/" + tfsField.getKey());
            boolean addField = true;
            boolean readonly = false;
            if (tfsField.getReadonly()) {
              readonly = true;
              addField = false;
            }
            if (tfsField.getType().equals("boolean")) {
              obj.put("value", Boolean.parseBoolean(tfsField.getValue()));
            } else if (tfsField.getType().equals("integer")) {
              if (PropertyValidator.isValid(tfsField.getValue())) {
                obj.put("value", Integer.parseInt(tfsField.getValue()));
              } else {
                addField = false;
              }
            } else if (tfsField.getType().equals("double")) {
              if (PropertyValidator.isValid(tfsField.getValue())) {
                obj.put("value", Double.parseDouble(tfsField.getValue()));
              } else {
                addField = false;
              }
            } else {
              if (PropertyValidator.isValid(tfsField.getValue())) {
                obj.put("value", tfsField.getValue());
              } else {
                addField = false;
              }
            }
            if (addField) {
              fields.put(obj);
            }
          }
        }

        // Relations are only added on create. Each linked item that has a TFS id is appended
        // through the JSON Patch array path "/relations/-", with the config's link type as "rel"
        // and the item's TFS URL as "url". On update, links are left to createLinksOnTFS and the
        // removal methods.
        if (!isUpdate && PropertyValidator.isValid(risk.getLinkedItemsIds())) {
          List<Item> linkedItems = itemRepository.findByIdIn(risk.getLinkedItemsIds());
          for (Item item : linkedItems) {
            if (PropertyValidator.isValid(item.getTfsId())) {
              JSONObject relationObject = new JSONObject();
              JSONObject valueObject = new JSONObject();

              valueObject.put("rel", config.getRiskLinkType());
              valueObject.put("url", item.getTfsURL());

              relationObject.put("path", "/relations/-");
              relationObject.put("value", valueObject);

              fields.put(relationObject);
            }
          }
        }

        // As in the batch method, every entry, relations included, becomes an "add" operation.
        for (int i = 0; i < fields.length(); i++) {
          JSONObject obj = (JSONObject) fields.get(i);
          obj.put("op", "add");
        }

        String fieldsStr = fields.toString();

        try {
          String url;
          // Update addresses ".../workitems/{tfsId}". Create addresses ".../workitems/${type}"
          // with the type URL-encoded, so a type named "Project Risk" becomes "$Project%20Risk".
          // Both are sent as PATCH, and an update needs the risk to already carry TFS attributes
          // with an id.
          if (isUpdate) {
            url = "/" + config.getTfsProjectTfsId() + "/_apis/wit/workitems/" + risk.getTfsAttributes().getTfsId();
          } else {
            url = "/" + config.getTfsProjectTfsId() + "/_apis/wit/workitems/$"
                + UriUtils.encode(workItemType, "UTF-8");
          }
          String requestBody = fieldsStr;
          TFSResponse tfsResponse = tfsUtils.patchRequest(url, requestBody, almAccount);
          if (PropertyValidator.isValid(tfsResponse)) {
            String responseContent = tfsResponse.getContent();
            if (PropertyValidator.isValid(responseContent)) {
              try {
                // getJSONObject("fields") throws JSONException when the response has no fields
                // object, and the catch below then only logs. In that case the stored risk gets
                // neither the id nor the error flag.
                JSONObject tfsItem = new JSONObject(responseContent);
                JSONObject jiraFields = tfsItem.getJSONObject("fields");

                // Re-reads the risk so the write-back changes only TFS attributes and the error
                // fields of the stored copy. The risk must exist, or the null check below throws.
                Risk freshItem = riskRepository.findOne(risk.getId());
                if (freshItem.getTfsAttributes() == null) {
                  freshItem.setTfsAttributes(new TFSAttributes());
                }

                // optString renders the numeric id as text, for example 42 becomes "42", and gives
                // "" when it is absent.
                String tfsId = tfsItem.optString("id");
                String rev = tfsItem.optString("rev");

                // The browser URL comes from _links.html.href; a response with _links but no html
                // entry throws JSONException here.
                if (!tfsItem.isNull("_links")) {
                  JSONObject links = tfsItem.getJSONObject("_links");
                  JSONObject linkHTML = links.getJSONObject("html");
                  freshItem.getTfsAttributes().setTfsURL(linkHTML.getString("href"));
                }

                freshItem.getTfsAttributes().setTfsId(tfsId);

                freshItem.setErrorInAlmSync(false);
                freshItem.setAlmErrorMessage(null);

                riskRepository.save(freshItem);

                HashMap<String, Object> metaMap = new HashMap<String, Object>();
                metaMap.put("riskRegisterId", riskRegister.getId());
                metaMap.put("event", "TFSRiskCreate");
                metaMap.put("success", true);

                String requestId = null;
                if (params.containsKey("requestId")) {
                  requestId = (String) params.get("requestId");
                }

                // Without a "requestId" in params, the save still happens but no push is sent or
                // recorded.
                if (requestId != null) {
                  sendPushResonse(freshItem, requestId, metaMap);
                }
              } catch (JSONException je) {
                LOGGER.error(StringUtils.getTraceString(je));
              }
            }
          }
        } catch (UnsupportedEncodingException ue) {
          LOGGER.error(StringUtils.getTraceString(ue));
        } catch (BradevanJiraException vje) {
          Risk freshItem = riskRepository.findOne(risk.getId());
          freshItem.setErrorInAlmSync(true);
          freshItem.setAlmErrorMessage(vje.getMessage());
          riskRepository.save(freshItem);
          HashMap<String, Object> metaMap = new HashMap<String, Object>();
          metaMap.put("riskRegisterId", riskRegister.getId());
          metaMap.put("event", "TFSRiskCreate");
          metaMap.put("success", false);

          String requestId = null;
          if (params.containsKey("requestId")) {
            requestId = (String) params.get("requestId");
          }

          if (requestId != null) {
            sendPushResonse(freshItem, requestId, metaMap);
          }
        }
      }
    } else {
      result.put("success", false);
    }

    return result;
  }

  /**
   * For each item that has a TFS id, sends one update of the risk's work item carrying a
   * "relation" entry with the config's link type and the item's TFS URL. The risk needs a register
   * reference and a TFS id. Items without a TFS id are skipped, and the returned map is always
   * empty.
   */
  @Override
  public HashMap<String, Object> createLinksOnTFS(Risk risk,
                                                  List<Item> items, HashMap<String, Object> params) throws Exception {
    HashMap<String, Object> result = new HashMap<String, Object>();

    if (PropertyValidator.isValid(risk.getRiskRegister().getConfigId())) {
      ConfigAndMapping config = configAndMappingRepository.findOne(risk.getRiskRegister().getConfigId());

      if (PropertyValidator.isValid(risk.getTfsAttributes()) && PropertyValidator.isValid(risk.getTfsAttributes().getTfsId()) &&
          PropertyValidator.isValid(config) && PropertyValidator.isValid(config.getRiskFieldsMappings())) {
        AlmAccount almAccount = config.getAlmAccount();

        // One request goes out per item, so a failure part-way leaves the earlier relations in
        // place.
        for (Item item : items) {
          if (PropertyValidator.isValid(item.getTfsId())) {
            HashMap<String, Object> fields = new HashMap<>();
            JSONObject relationObject = new JSONObject();

            relationObject.put("rel", config.getRiskLinkType());
            relationObject.put("url", item.getTfsURL());

            fields.put("relation", relationObject);

            TFSResponse response = tfsUtils.updateItemInTFS(risk.getTfsAttributes().getTfsId(), fields, almAccount);

            if (response.getStatusCode() != 200) {
            } else if (response.getStatusCode() == 201) {
            }
          }
        }
      }
    }

    return result;
  }

  /**
   * Deletes the relation between the risk's work item and each given item's work item, one call
   * per item. Items without a TFS id are skipped, and the result map is always empty.
   */
  @Override
  public HashMap<String, Object> removeLinksOnTFS(Risk risk,
                                                  List<Item> items, HashMap<String, Object> params) throws Exception {
    HashMap<String, Object> result = new HashMap<String, Object>();

    if (PropertyValidator.isValid(risk.getRiskRegister().getConfigId())) {
      ConfigAndMapping config = configAndMappingRepository.findOne(risk.getRiskRegister().getConfigId());

      if (PropertyValidator.isValid(risk.getTfsAttributes()) && PropertyValidator.isValid(risk.getTfsAttributes().getTfsId())
          && PropertyValidator.isValid(config) && PropertyValidator.isValid(config.getRiskFieldsMappings())) {
        AlmAccount almAccount = config.getAlmAccount();

        for (Item item : items) {
          if (PropertyValidator.isValid(item.getTfsId())) {
            tfSservice.removeRelationInTFS(risk.getTfsAttributes().getTfsId(), item.getTfsId(), almAccount);
          }
        }
      }
    }

    return result;
  }

  /**
   * Same as removeLinksOnTFS, but the strings are used directly as TFS work item ids, with no
   * lookup and no skipping.
   */
  @Override
  public HashMap<String, Object> removeLinksOnTFSWithItemIds(Risk risk,
                                                             List<String> itemIds, HashMap<String, Object> params) throws Exception {
    HashMap<String, Object> result = new HashMap<String, Object>();

    if (PropertyValidator.isValid(risk.getRiskRegister().getConfigId())) {
      ConfigAndMapping config = configAndMappingRepository.findOne(risk.getRiskRegister().getConfigId());

      if (PropertyValidator.isValid(risk.getTfsAttributes()) && PropertyValidator.isValid(risk.getTfsAttributes().getTfsId()) &&
          PropertyValidator.isValid(config) && PropertyValidator.isValid(config.getRiskFieldsMappings())) {
        AlmAccount almAccount = config.getAlmAccount();

        for (String itemId : itemIds) {
          tfSservice.removeRelationInTFS(risk.getTfsAttributes().getTfsId(), itemId, almAccount);
        }
      }
    }

    return result;
  }

  /**
   * Imports the given work item ids as risks tagged with the filter. On success it appends a new
   * ALMFilter holding the account and the filter to the register. Each call appends another entry,
   * with no check for one already present. The filter is stamped with the current user and now as
   * both its created and updated time.
   */
  @Override
  public HashMap<String, Object> fetchAndSaveTfsFilters(
          List<String> itemIds, TFSFilter filter, String riskRegisterId,
          Map<String, Object> params, AlmAccount almAccount) throws Exception {
    HashMap<String, Object> result = new HashMap<String, Object>();

    RiskRegister riskRegister = riskRegisterRepository.findOne(riskRegisterId);
    // "success" starts false, so a missing register, configId or config returns {"success": false}
    // with no reason.
    result.put("success", false);

    if (PropertyValidator.isValid(riskRegister)) {
      if(PropertyValidator.isValid(riskRegister.getConfigId())) {
        ConfigAndMapping config = configAndMappingRepository.findOne(riskRegister.getConfigId());

        if (PropertyValidator.isValid(config)) {
          HashMap<String, Object> fetchItemResult = fetchTfsItems(itemIds, filter, riskRegister, config, params, almAccount);
          // fetchTfsItems always puts a Boolean "success", so this unboxing cannot meet null.
          boolean success = (boolean) fetchItemResult.get("success");

          if (success) {
            result.put("success", true);
            result.put("risks", fetchItemResult.get("risks"));

            User user = UserContextUtil.getUserContext().getLoggedInUser();

            ALMFilter almFilter = new ALMFilter();
            almFilter.setAlmAccount(almAccount);
            almFilter.setTfsFilter(filter);
            // The filter stores a User holding only the id rather than the full logged-in user
            // object.
            User newUser = new User();
            newUser.setId(user.getId());
            filter.setFilterFetchedBy(newUser);
            filter.setUpdatedOn(new Date());
            filter.setCreatedOn(new Date());


            if (riskRegister.getAlmFilters() == null) {
              riskRegister.setAlmFilters(new ArrayList<>());
            }

            riskRegister.getAlmFilters().add(almFilter);

            riskRegisterRepository.save(riskRegister);
            result.put("filter", almFilter);
          } else {
            result.put("success", false);
            if (fetchItemResult.containsKey("reason")) {
              result.put("reason", fetchItemResult.get("reason"));
            }
          }
        }
      }
    }

    return result;
  }

  /**
   * Adds the given work items as new risks in the register with no filter tag. If even one id is
   * already the TFS id of a risk in this register, nothing is fetched and the reason is
   * "AlreadyExist".
   */
  @Override
  public HashMap<String, Object> addExistingTfsItems(List<String> itemIds,
                                                     String riskRegisterId, Map<String, Object> params) throws Exception {
    HashMap<String, Object> result = new HashMap<String, Object>();

    RiskRegister riskRegister = riskRegisterRepository.findOne(riskRegisterId);
    result.put("success", false);

    if (PropertyValidator.isValid(riskRegister)) {
      if(PropertyValidator.isValid(riskRegister.getConfigId())) {
        ConfigAndMapping config = configAndMappingRepository.findOne(riskRegister.getConfigId());

        if (PropertyValidator.isValid(config)) {
          List<Risk> alreadyExist = riskRepository.findByTfsAttributes_TfsIdInAndRiskRegisterId(itemIds, riskRegisterId);

          if (PropertyValidator.isValid(alreadyExist)) {
            result.put("success", false);
            result.put("reason", "AlreadyExist");
          } else {
            // A null filter means the imported risks get no filter tag and no stale-risk cleanup
            // happens.
            HashMap<String, Object> fetchItemResult = fetchTfsItems(itemIds, null, riskRegister, config, params, config.getAlmAccount());

            boolean success = (boolean) fetchItemResult.get("success");
            if (success) {
              result.put("success", true);
              result.put("risks", fetchItemResult.get("risks"));
            } else {
              result.put("success", false);
              if (fetchItemResult.containsKey("reason")) {
                result.put("reason", fetchItemResult.get("reason"));
              }
            }
          }
        }
      }
    }

    return result;
  }

  /**
   * Refreshes risks from TFS, either for explicit work item ids or by re-running a saved filter.
   * Explicit ids take precedence over tfsFilterId. "success" starts true, so a missing register or
   * config, or neither input given, returns {"success": true} with nothing else.
   */
  @Override
  public HashMap<String, Object> resyncRisks(List<String> itemIds,
                                             String tfsFilterId, String riskRegisterId, Map<String, Object> params) throws Exception {
    HashMap<String, Object> result = new HashMap<String, Object>();
    result.put("success", true);
    RiskRegister riskRegister = riskRegisterRepository.findOne(riskRegisterId);

    if (PropertyValidator.isValid(riskRegister)) {
      if (PropertyValidator.isValid(riskRegister.getConfigId())) {
        ConfigAndMapping config = configAndMappingRepository.findOne(riskRegister.getConfigId());
        if (PropertyValidator.isValid(config)) {
          if (PropertyValidator.isValid(itemIds)) {
            HashMap<String, Object> fetchItemResult = fetchTfsItems(itemIds, null, riskRegister, config, params, config.getAlmAccount());

            boolean success = (boolean) fetchItemResult.get("success");
            if (success) {
              result.put("success", true);
              // On success every key of the fetch result, such as "risks", "readonly", "riskToAdd"
              // and "riskToRemove", is copied into the response.
              for (String key : fetchItemResult.keySet()) {
                result.put(key, fetchItemResult.get(key));
              }
            } else {
              result.put("success", false);
              if (fetchItemResult.containsKey("reason")) {
                result.put("isTfs", true);
                result.put("reason", fetchItemResult.get("reason"));
              }
            }
          } else if (PropertyValidator.isValid(tfsFilterId)) {
            // Finds the register filter whose TFS filter id matches; entries holding only a Jira
            // filter never match. The register must have a non-null filter list here. No match
            // leaves the default success result.
            ALMFilter filter = riskRegister.getAlmFilters().stream().filter(almf -> {
              if (PropertyValidator.isValid(almf.getTfsFilter())) {
                return almf.getTfsFilter().getTfsId().equals(tfsFilterId);
              }
              return false;
            }).findAny().orElse(null);

            if (PropertyValidator.isValid(filter) && PropertyValidator.isValid(filter.getTfsFilter())) {
              TFSFilter tfsFilter = filter.getTfsFilter();
              try {
                // Re-running the query gets the current membership. Passing the filter to
                // fetchTfsItems lets risks tagged with it, but no longer returned, be reported or
                // deleted.
                List<String> _itemIds = getTfsItemsFromFilter(tfsFilter, config.getAlmAccount());
                HashMap<String, Object> fetchItemResult = fetchTfsItems(_itemIds, tfsFilter, riskRegister, config, params, config.getAlmAccount());

                boolean success = (boolean) fetchItemResult.get("success");

                if (success) {
                  result.put("success", true);
                  for (String key : fetchItemResult.keySet()) {
                    result.put(key, fetchItemResult.get(key));
                  }
                } else {
                  result.put("success", false);
                  if (fetchItemResult.containsKey("reason")) {
                    result.put("reason", fetchItemResult.get("reason"));
                  }
                }
              } catch (BradevanJiraException vje) {
                LOGGER.error(StringUtils.getTraceString(vje));
                result.put("success", false);
                result.put("isTfs", true);
                result.put("reason", vje.getAlmError());
              }
            }
          }
        }
      }
    }

    return result;
  }

  /**
   * Runs a stored WIQL text or saved query and returns the work item ids it yields. Flat queries
   * list ids under "workItems". Other query types list "workItemRelations", and only entries with
   * no source, meaning top-level rows, contribute their target id. Unparseable JSON is logged and
   * yields null. ALM errors are rethrown.
   */
  private List<String> getTfsItemsFromFilter(TFSFilter tfsFilter, AlmAccount almAccount) {
    try {
      List<String> tfsIds = new ArrayList<>();

      String tfsItemIdsStr;
      String wiql = null;
      // isWiql is a Boolean that may be null, and null is treated as false.
      if (PropertyValidator.isValid(tfsFilter.getIsWiql()) && tfsFilter.getIsWiql()) {
        wiql = tfsFilter.getQueryJSON();
        // Double quotes become single quotes before the text is wrapped in {query:"..."}, so
        // [System.State] = "Active" is sent as [System.State] = 'Active' and cannot end the outer
        // string.
        wiql = wiql.replace("\"", "'");
        String queryStr = "{query:\"" + wiql + "\"}";
        TFSResponse tfsResponse = tfsUtils.getWorkItemsByTFSQueryString(queryStr, almAccount, false);
        tfsItemIdsStr = tfsResponse.getContent();
      } else {
        // Saved queries are run by their id within the encoded project id, and the raw response
        // text is parsed below.
        tfsItemIdsStr = tfsUtils.getWorkItemsByTFSQueryId(tfsUtils.encodeValue(tfsFilter.getTfsProjectId()), tfsFilter.getTfsId(), almAccount);
      }

      try {
        JSONObject jsonObject = new JSONObject(tfsItemIdsStr);
        // getString throws JSONException when "queryType" is absent; that is caught below and the
        // method returns null.
        String queryType = jsonObject.getString("queryType");

        List<String> relations = new ArrayList<>();

        if (queryType.equals("flat")) {
          JSONArray workItemsArray = jsonObject.getJSONArray("workItems");

          for (int i = 0; i < workItemsArray.length(); i++) {
            JSONObject wiObject = workItemsArray.getJSONObject(i);
            String itemId = wiObject.optString("id");

            tfsIds.add(itemId);
          }
        } else {
          JSONArray workItemsArray = new JSONArray();
          JSONArray workItemsRelationsArray = jsonObject.getJSONArray("workItemRelations");

          List<String> subItemIds = new ArrayList<>();

          for (int i = 0; i < workItemsRelationsArray.length(); i++) {
            JSONObject wirObject = workItemsRelationsArray.getJSONObject(i);

            JSONObject sourceObject = null;
            JSONObject targetObject = null;
            String relation = null;

            // A null source marks a top-level result row, so child rows reached through relations
            // are not collected.
            if (wirObject.isNull("source") && !wirObject.isNull("target")) {
              targetObject = wirObject.getJSONObject("target");
            }

            if (!wirObject.isNull("rel")) {
              relation = wirObject.getString("rel");
            }

            // The id is read with optString, while the url uses getString and throws when missing.
            if (PropertyValidator.isValid(targetObject)) {
              JSONObject workItemObject = new JSONObject();

              String itemId = targetObject.optString("id");
              String itemURL = targetObject.getString("url");

              tfsIds.add(itemId);

              workItemObject.put("id", itemId);
              workItemObject.put("url", itemURL);

              workItemsArray.put(workItemObject);
            }

            if (PropertyValidator.isValid(targetObject)) {
              String itemId = targetObject.optString("id");
              subItemIds.add(itemId);
            }

            if (PropertyValidator.isValid(relation)) {
              relations.add(relation);
            }
          }
        }

        return tfsIds;
      } catch (JSONException je) {
        LOGGER.error(StringUtils.getTraceString(je));
      }
    } catch (BradevanJiraException vje) {
      LOGGER.error(StringUtils.getTraceString(vje));
      throw vje;
    }

    return null;
  }


  /**
   * Core import. Fetches work items in chunks of 100 and maps those of the configured risk type
   * onto existing or new risks, then either saves them or, when params "readonly" is true, only
   * reports what would change. With a filter, risks tagged with it whose work item is no longer
   * returned are collected as leftovers. Leftovers are deleted when listed in params
   * "deleteRisks", or reported as "riskToRemove" in read-only mode. "success" starts true and
   * turns false on an ALM error or a chunk with no matching item type.
   */
  private HashMap<String, Object> fetchTfsItems(List<String> itemIds, TFSFilter filter, RiskRegister riskRegister, ConfigAndMapping config, Map<String, Object> params, AlmAccount almAccount) {
    HashMap<String, Object> result = new HashMap<String, Object>();

    result.put("success", true);

    // A missing "readonly" entry means a normal, writing import.
    Boolean isReadonly = (Boolean) params.get("readonly");
    if (isReadonly == null) {
      isReadonly = false;
    }

    // Without the config's TFS project, nothing is fetched and the result is just {"success":
    // true}.
    TFSProject tfsProject = tfsProjectRepository.findOne(config.getTfsProjectId());

    // New risks record who fetched them through a User reference holding only the id.
    User loggedInUser = UserContextUtil.getUserContext().getLoggedInUser();
    User loggedInUserRef = new User();
    loggedInUserRef.setId(loggedInUser.getId());

    ArrayList<Map<String, Object>> risksToBeAdded = new ArrayList<>();
    ArrayList<Map<String, Object>> risksToBeRemoved = new ArrayList<>();

    if (PropertyValidator.isValid(tfsProject)) {
      // Keyed by TFS id, seeded with every risk already tagged with this filter in this register.
      // Entries are removed as their work items are seen again, so what remains after the loop is
      // the set that dropped out of the filter.
      HashMap<String, Map<String, Object>> filterRisksMap = new HashMap<String, Map<String, Object>>();
      if (PropertyValidator.isValid(filter)) {
        List<Risk> filterRsiks = riskRepository.findByTfsAttributes_TfsFilterAndRiskRegisterId(filter.getTfsId(), riskRegister.getId());
        if (PropertyValidator.isValid(filterRsiks)) {
          filterRsiks.stream().forEach(ri -> {
            filterRisksMap.put(ri.getTfsAttributes().getTfsId(), ri.toSimpleObject());
          });
        }
      }

      // Maps TFS state titles to Status records for this project, account and item type; a title
      // that appears twice keeps the later Status.
      List<Status> statuses = statusRepository.findByTfsProjectIdAndAlmIdAndItemType(tfsProject.getTfsId(), config.getAlmAccount().getId(), config.getRiskItemTypeName());
      HashMap<String, Status> statusMapByTitle = new HashMap<>();
      for (Status status : statuses) {
        statusMapByTitle.put(status.getTitle(), status);
      }

      HashMap<String, Map<String, String>> riskFeildsMapById = new HashMap<>();
      for (Map<String, String> fieldMapping : asStringMaps(config.getRiskFieldsMappings())) {
        riskFeildsMapById.put(fieldMapping.get("id"), fieldMapping);
      }

      ArrayList<Risk> risksToBeSaved = new ArrayList<>();

      // Only on writing imports, ids present as keys in "dontAddRisks" are dropped whatever their
      // value. {"12": false} still excludes item 12, because only a null lookup keeps an id.
      if (!isReadonly && params.containsKey("dontAddRisks")) {
        Map<String, Boolean> dontAddRisks = (Map<String, Boolean>) params.get("dontAddRisks");
        itemIds = itemIds.stream().filter(itemId -> dontAddRisks.get(itemId) == null)
                .collect(Collectors.toList());
      }

      // Splits the ids into chunks of at most 100, so 250 ids make chunks of 100, 100 and 50, each
      // with one item fetch and one repository query. The copy into a new ArrayList keeps the
      // chunks independent of the caller's list.
      List<List<String>> subSetsOfTfsItems = Lists.partition(new ArrayList<String>(itemIds), 100);

      for (List<String> subSetOfTfsItems : subSetsOfTfsItems) {
        String tfsItemIdsStr = String.join(",", subSetOfTfsItems);

        // Existing risks are matched only within this register; the same work item can also exist
        // as a risk in other registers.
        List<Risk> existingRisks = riskRepository.findByTfsAttributes_TfsIdInAndRiskRegisterId(subSetOfTfsItems, riskRegister.getId());

        HashMap<String, Risk> existingRisksByTfsId = new HashMap<>();
        if (PropertyValidator.isValid(existingRisks)) {
          for (Risk risk : existingRisks) {
            existingRisksByTfsId.put(risk.getTfsAttributes().getTfsId(), risk);
          }
        }

        String tsfItemsStr = null;

        try {
          tsfItemsStr = tfsUtils.getItems("1", tfsItemIdsStr, almAccount);
          JSONObject tfsItemsJSON = new JSONObject(tsfItemsStr);
          JSONArray tfsItemsJSONArray = tfsItemsJSON.getJSONArray("value");

          // Tracked per chunk. If any chunk holds no item of the risk type, the whole result gets
          // "ItemTypeNotMatched", while matching items from other chunks are still saved.
          boolean anyItemTypeMatched = false;

          for (int i = 0; i < tfsItemsJSONArray.length(); i++) {
            JSONObject itemObject = tfsItemsJSONArray.getJSONObject(i);
            JSONObject tfsFields = itemObject.getJSONObject("fields");

            String itemTfsId = itemObject.optString("id");
            String itemType = tfsFields.getString("System.WorkItemType");

            // Work items of other types are skipped silently.
            if (config.getRiskItemTypeName().equals(itemType)) {
              anyItemTypeMatched = true;
              Risk existingRisk = existingRisksByTfsId.get(itemTfsId);

              if (PropertyValidator.isValid(existingRisk)) {
                // update
                HashMap<String, Object> itemInfo = riskFromRawJSON(existingRisk, tfsProject, itemObject, tfsFields,
                        statusMapByTitle, riskFeildsMapById, config);

                // An existing risk seen again is not stale, so it leaves the leftover map.
                if (PropertyValidator.isValid(filter) && PropertyValidator.isValid(filterRisksMap.get(existingRisk.getTfsAttributes().getTfsId()))) {
                  filterRisksMap.remove(existingRisk.getTfsAttributes().getTfsId());
                }

                if (itemInfo.containsKey("risk")) {
                  Risk updatedRisk = (Risk) itemInfo.get("risk");
                  if (PropertyValidator.isValid(filter)) {
                    updatedRisk.getTfsAttributes().setTfsFilter(filter.getTfsId());
                  }

                  // Linked items are rebuilt from scratch on every fetch. Only relations whose
                  // type equals the config's link type count, and the id is the last URL segment,
                  // so ".../workItems/57" gives "57".
                  updatedRisk.getTfsAttributes().setTfsLinkedItems(new ArrayList<String>());

                  if (!itemObject.isNull("relations")) {
                    JSONArray relationsArray = itemObject.getJSONArray("relations");
                    if (PropertyValidator.isValid(relationsArray)) {
                      for (int j = 0; j < relationsArray.length(); j++) {
                        JSONObject relationObject = relationsArray.getJSONObject(j);

                        String relationType = relationObject.getString("rel");
                        String relationURL = relationObject.getString("url");

                        if (config.getRiskLinkType().equals(relationType)) {
                          String itemId = relationURL.substring(relationURL.lastIndexOf("/") + 1);
                          updatedRisk.getTfsAttributes().getTfsLinkedItems().add(itemId);
                        }
                      }
                    }
                  }

                  risksToBeSaved.add(updatedRisk);
                }
              } else {
                // create new
                HashMap<String, Object> itemInfo = riskFromRawJSON(null, tfsProject, itemObject, tfsFields,
                        statusMapByTitle, riskFeildsMapById, config);
                if (itemInfo.containsKey("risk")) {
                  Risk newRisk = (Risk) itemInfo.get("risk");

                  // Only when importing through a filter is a brand-new risk recorded in
                  // "riskToAdd"; plain id imports never list additions.
                  if (PropertyValidator.isValid(filter)) {
                    if (PropertyValidator.isValid(filterRisksMap.get(newRisk.getTfsAttributes().getTfsId()))) {
                      filterRisksMap.remove(newRisk.getTfsAttributes().getTfsId());
                    } else {
                      // The simple-object form is what read-only callers receive.
                      risksToBeAdded.add(newRisk.toSimpleObject());
                    }
                  }

                  newRisk.setFetchedBy(loggedInUserRef);
                  if (PropertyValidator.isValid(filter)) {
                    newRisk.getTfsAttributes().setTfsFilter(filter.getTfsId());
                  }

                  // The risk stores a register reference holding only the id.
                  RiskRegister newRiskRegister = new RiskRegister();
                  newRiskRegister.setId(riskRegister.getId());
                  newRisk.setRiskRegister(newRiskRegister);

                  newRisk.getTfsAttributes().setTfsLinkedItems(new ArrayList<String>());

                  if (!itemObject.isNull("relations")) {
                    JSONArray relationsArray = itemObject.getJSONArray("relations");
                    if (PropertyValidator.isValid(relationsArray)) {
                      for (int j = 0; j < relationsArray.length(); j++) {
                        JSONObject relationObject = relationsArray.getJSONObject(j);

                        String relationType = relationObject.getString("rel");
                        String relationURL = relationObject.getString("url");

                        if (config.getRiskLinkType().equals(relationType)) {
                          String itemId = relationURL.substring(relationURL.lastIndexOf("/") + 1);
                          newRisk.getTfsAttributes().getTfsLinkedItems().add(itemId);
                        }
                      }
                    }
                  }


                  risksToBeSaved.add(newRisk);
                }
              }
            }
          }
          if (!anyItemTypeMatched) {
            result.put("success", false);
            result.put("reason", "ItemTypeNotMatched");
          }
        } catch (BradevanJiraException vje) {
          result.put("success", false);
          result.put("reason", vje.getAlmError());
        }
      }

      if (!isReadonly) {
        if (PropertyValidator.isValid(risksToBeSaved)) {
          // All mapped risks from every chunk are saved in one call. The returned risks get a
          // register reference holding only the id. "risks" is absent when nothing was mapped.
          List<Risk> savedRisks = riskRepository.save(risksToBeSaved);
          savedRisks.stream().forEach(r -> {
            r.setRiskRegister(new RiskRegister(r.getRiskRegister().getId()));
          });
          result.put("risks", savedRisks);
        }

        HashMap<String, Boolean> deleteRisks = new HashMap<>();

        if (params.containsKey("deleteRisks")) {
          deleteRisks = (HashMap<String, Boolean>) params.get("deleteRisks");
        }

        // A leftover is deleted only when its TFS id is a key in "deleteRisks"; the map value is
        // ignored. Leftovers not listed stay stored and keep their filter tag. The TFS id is read
        // from the "tfsAttributes" map of the risk's simple-object form.
        if (!filterRisksMap.isEmpty()) {
          ArrayList<String> risksIdsToDelete = new ArrayList<>();
          for (String key : filterRisksMap.keySet()) {
            Map<String, Object> risk = filterRisksMap.get(key);

            String riskId = null;
            if (risk.containsKey("tfsAttributes")) {
              HashMap<String, String> tfsAttributes = (HashMap<String, String>) risk.get("tfsAttributes");
              riskId = tfsAttributes.get("tfsId");
            }

            if (deleteRisks.containsKey(riskId)) {
              risksIdsToDelete.add((String) risk.get("id"));
            }
          }

          if (PropertyValidator.isValid(risksIdsToDelete)) {
            riskRepository.deleteByIdIn(risksIdsToDelete);
          }
        }

        result.put("readonly", false);
      } else {
        // Read-only mode saves and deletes nothing. Every leftover is reported for removal, and
        // new filter items are reported for addition.
        if (!filterRisksMap.isEmpty()) {
          for (String key : filterRisksMap.keySet()) {
            Map<String, Object> risk = filterRisksMap.get(key);
            risksToBeRemoved.add(risk);
          }
        }

        if (PropertyValidator.isValid(filter)) {
          result.put("filterId", filter.getTfsId());
        }

        result.put("readonly", true);
        result.put("riskToAdd", risksToBeAdded);
        result.put("riskToRemove", risksToBeRemoved);
      }
    }

    return result;

  }

  /**
   * Applies a TFS webhook to every stored risk, in any register, whose TFS id matches the event's
   * work item. Update events take the id from resource.workItemId and other payloads from
   * resource.id. An unknown account, an unmatched id, or an event other than "workitem.updated"
   * changes nothing.
   */
  @Override
  public void tfsWebhookItemReceived(TFSWebhookMappedData webhookMappedData) {
    AlmAccount almAccount = almAccountRepository.findById(webhookMappedData.getAlmAccountId());
    if (PropertyValidator.isValid(almAccount)) {
      JSONObject webHookJson = webhookMappedData.payload();

      String eventType = webHookJson.getString("eventType");

      JSONObject tfsItemObject = webHookJson.getJSONObject("resource");
      String tfsId = null;

      if (!tfsItemObject.isNull("workItemId")) {
        tfsId = tfsItemObject.optString("workItemId");
      } else if (!tfsItemObject.isNull("id")) {
        tfsId = tfsItemObject.optString("id");
      }

      // No register filter is applied, so one work item can refresh several risks.
      List<Risk> risks = riskRepository.findByTfsAttributes_TfsId(tfsId);
      if (PropertyValidator.isValid(risks)) {
        if (eventType.equals("workitem.deleted")) {
          // deleted work items leave the stored risks unchanged
        } else if (eventType.equals("workitem.updated")) {
          for (Risk risk : risks) {
            RiskRegister riskRegister = risk.getRiskRegister();

            // Config, project, statuses and mappings are rebuilt for each risk, since risks from
            // different registers can use different configs.
            if (PropertyValidator.isValid(riskRegister.getConfigId())) {
              ConfigAndMapping config = configAndMappingRepository.findOne(riskRegister.getConfigId());
              if (PropertyValidator.isValid(config) && PropertyValidator.isValid(config.getTfsProjectId())) {
                TFSProject tfsProject = tfsProjectRepository.findOne(config.getTfsProjectId());
                if (PropertyValidator.isValid(tfsProject)) {
                  List<Status> statuses = statusRepository.findByTfsProjectIdAndAlmIdAndItemType(tfsProject.getTfsId(), config.getAlmAccount().getId(), config.getRiskItemTypeName());
                  HashMap<String, Status> statusMapByTitle = new HashMap<>();
                  for (Status status : statuses) {
                    statusMapByTitle.put(status.getTitle(), status);
                  }
                  HashMap<String, Map<String, String>> riskFeildsMapById = new HashMap<>();
                  for (Map<String, String> fieldMapping : asStringMaps(config.getRiskFieldsMappings())) {
                    riskFeildsMapById.put(fieldMapping.get("id"), fieldMapping);
                  }

                  Risk newRisk = null;
                  // With a revision, its full field snapshot is mapped onto the stored risk.
                  // riskFromRawJSON returns no risk when the team project name differs from the
                  // config's project, and that risk is then skipped. Without a revision, only
                  // relation changes below are applied.
                  if (!tfsItemObject.isNull("revision")) {
                    JSONObject tfsItemRevision = tfsItemObject.getJSONObject("revision");
                    JSONObject tfsFields = tfsItemRevision.getJSONObject("fields");

                    HashMap<String, Object> itemInfo = riskFromRawJSON(risk, tfsProject, tfsItemRevision, tfsFields,
                            statusMapByTitle, riskFeildsMapById, config);

                    if (itemInfo.containsKey("risk")) {
                      newRisk = (Risk) itemInfo.get("risk");
                    }
                  } else {
                    newRisk = risk;
                  }

                  if (newRisk == null) {
                    continue;
                  }

                  JSONObject relationsObject = null;
                  if (!tfsItemObject.isNull("relations")) {
                    relationsObject = tfsItemObject.getJSONObject("relations");
                  }

                  // Relation deltas of the config's link type update the linked-item list by the
                  // id in the last URL segment. Added ids are appended without a duplicate check.
                  // List.remove(Object) removes only the first matching entry.
                  if (relationsObject != null) {
                    if (!relationsObject.isNull("added")) {
                      JSONArray relationsAdded = relationsObject.getJSONArray("added");

                      for (int i = 0; i < relationsAdded.length(); i++) {
                        JSONObject relationObject = relationsAdded.getJSONObject(i);

                        String rel = relationObject.getString("rel");
                        String url = relationObject.getString("url");

                        String relTfsId = url.substring(url.lastIndexOf("/") + 1);

                        if (rel.equals(config.getRiskLinkType())) {
                          if (newRisk.getTfsAttributes().getTfsLinkedItems() == null) {
                            newRisk.getTfsAttributes().setTfsLinkedItems(new ArrayList<>());
                          }

                          newRisk.getTfsAttributes().getTfsLinkedItems().add(relTfsId);
                        }
                      }
                    }

                    if (!relationsObject.isNull("removed")) {
                      JSONArray relationsRemoved = relationsObject.getJSONArray("removed");

                      for (int i = 0; i < relationsRemoved.length(); i++) {
                        JSONObject relationObject = relationsRemoved.getJSONObject(i);

                        String rel = relationObject.getString("rel");
                        String url = relationObject.getString("url");

                        String relTfsId = url.substring(url.lastIndexOf("/") + 1);

                        if (rel.equals(config.getRiskLinkType())) {
                          if (newRisk.getTfsAttributes().getTfsLinkedItems() != null) {
                            newRisk.getTfsAttributes().getTfsLinkedItems().remove(relTfsId);
                          }
                        }
                      }
                    }
                  }

                  // The risk is saved whether the fields, the relations or neither changed.
                  newRisk = riskRepository.save(newRisk);
                }
              }
            }
          }
        }
      }
    }
  }

  private AlmAccount getTaggedAlmIfAny(AlmAccount almAccount) {
    AlmAccount tempALMAccount = new AlmAccount();
    tempALMAccount.setId(almAccount.getId());
    tempALMAccount.setUrl(almAccount.getUrl());
    tempALMAccount.setUsername(almAccount.getUsername());
    tempALMAccount.setPassword(almAccount.getPassword());
    tempALMAccount.setAzureOAuthToken(almAccount.getAzureOAuthToken());
    tempALMAccount.setSecretKey(almAccount.getSecretKey());
    tempALMAccount.setClientId(almAccount.getClientId());
    tempALMAccount.setIsTaggedUser(false);
    tempALMAccount.setAdminAlmAcc(almAccount.getAdminAlmAcc());
    tempALMAccount.setOAuthTokenOwnerUserId(almAccount.getOAuthTokenOwnerUserId());

    SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();

    User loggedInUser = (User) secureUser.getUserContextDTO().getContextMap().get("user");

    if (loggedInUser != null) {
      AlmAccount taggedAlmAccount = TFSUtils.getTaggedAlmUserCopyAlm(loggedInUser, almAccount);

      if (PropertyValidator.isValid(taggedAlmAccount)) {
        tempALMAccount.setUsername(taggedAlmAccount.getUsername());
        tempALMAccount.setPassword(taggedAlmAccount.getPassword());
        tempALMAccount.setAzureOAuthToken(taggedAlmAccount.getAzureOAuthToken());
        tempALMAccount.setIsTaggedUser(true);
        tempALMAccount.setAdminAlmAcc(taggedAlmAccount.getAdminAlmAcc());
        tempALMAccount.setOAuthTokenOwnerUserId(taggedAlmAccount.getOAuthTokenOwnerUserId());
      }
    }

    return tempALMAccount;
  }

  /**
   * Serialises the risk and the meta map with Gson, letting PushInclusionStrategy choose which
   * fields are written. Both go into the push JSON as strings, not nested objects, together with
   * "tfs": true. The message is sent and stored as a PushResponse under the request id. Any
   * exception is only logged, so a push failure never undoes the risk save done before it.
   */
  private void sendPushResonse(Risk freshItem, String requestId,
                               HashMap<String, Object> metaMap) {

    try {
      Gson gsonExclusive = new GsonBuilder().addSerializationExclusionStrategy(new PushInclusionStrategy())
              .addDeserializationExclusionStrategy(new PushInclusionStrategy()).create();

      // The event is forced to "TFSRiskCreate" for every push from this method, success or
      // failure.
      metaMap.put("event", "TFSRiskCreate");
      JSONObject pushJson = new JSONObject();

      HashMap<String, Object> pushData = new HashMap<String, Object>();

      pushData.put("risk", freshItem);

      String itemStr = gsonExclusive.toJson(pushData);

      pushJson.put("data", itemStr);
      pushJson.put("tfs", true);
      String metaMapStr = gsonExclusive.toJson(metaMap);
      pushJson.put("metaMap", metaMapStr);
      PushSender.sendMsg(pushJson.toString());

      // The stored copy is the same string that was sent, so it can be matched to the request id
      // later.
      pushResponseRepository.save(new PushResponse(requestId, pushJson.toString(), true));
    } catch (Exception e) {
      LOGGER.error(StringUtils.getTraceString(e));
    }
  }

  /**
   * Detaches a TFS or Jira filter from the register, and also deletes its risks when params "removeData"
   * is true.
   */
  @Override
  public HashMap<String, Object> removeFilter(String riskRegisterId, String tfsFilterId, String jiraFilterId,
                                              Map<String, Object> params) throws Exception {
    HashMap<String, Object> result = new HashMap<>();

    // "removeData" is unboxed only after a filter is found, so a missing entry fails only in that
    // case.
    Boolean removeData = (Boolean) params.get("removeData");

    RiskRegister riskRegister = riskRegisterRepository.findOne(riskRegisterId);

    if (PropertyValidator.isValid(riskRegister)) {
      if (PropertyValidator.isValid(riskRegister.getAlmFilters())) {
        // Returns the lowest matching index: findFirst keeps encounter order even on a parallel
        // stream. When both ids are given, an entry matching either one counts.
        int index = IntStream.range(0, riskRegister.getAlmFilters().size()).parallel().filter(i -> {
          ALMFilter f = riskRegister.getAlmFilters().get(i);
          if (tfsFilterId != null && PropertyValidator.isValid(f.getTfsFilter()) && f.getTfsFilter().getTfsId().equals(tfsFilterId)) {
            return true;
          } else if (jiraFilterId != null && PropertyValidator.isValid(f.getJiraFilter()) && jiraFilterId.equals(f.getJiraFilter().getId())) {
            return true;
          } else {
            return false;
          }
        }).findFirst().orElse(-1);

        if (index > -1) {
          // filter found
          riskRegister.getAlmFilters().remove(index);
          riskRegisterRepository.save(riskRegister);

          result.put("success", true);

          // When both ids were passed, only risks tagged with the TFS filter are deleted.
          if (removeData) {
            if (tfsFilterId != null) {
              riskRepository.deleteByTfsAttributes_TfsFilterAndRiskRegisterId(tfsFilterId, riskRegisterId);
            } else {
              riskRepository.deleteByJiraAttributes_FilterIdAndRiskRegisterId(jiraFilterId, riskRegisterId);
            }
          }
        } else {
          result.put("success", false);
        }
      } else {
        result.put("success", false);
      }
    } else {
      result.put("success", false);
    }

    return result;
  }

  /**
   * Maps one work item JSON (item object plus its fields) onto a risk, creating one with a fresh
   * ObjectId when none is given. The item id is stored first. Everything else is filled only when
   * System.TeamProject equals the project's name, and only then does the result hold "risk";
   * otherwise the map is empty. Mapped fields missing from the item leave the risk's old values in
   * place.
   */
  private HashMap<String, Object> riskFromRawJSON(Risk risk, TFSProject project, JSONObject itemObject, JSONObject tfsFields, HashMap<String, Status> statusMapByTitle, HashMap<String, Map<String, String>> riskFeildsMapById, ConfigAndMapping config) {
    HashMap<String, Object> result = new HashMap<>();

    if (risk == null) {
      risk = new Risk();
      risk.setId(ObjectId.get().toString());
    }

    String tfsId = itemObject.optString("id");

    String tfsURL = itemObject.getString("url");

    if (risk.getTfsAttributes() == null) {
      risk.setTfsAttributes(new TFSAttributes());
    }

    risk.getTfsAttributes().setTfsId(tfsId);

    // These system fields are required: get throws JSONException if one is absent, and a
    // non-string value fails the cast.
    String areaPath = (String) tfsFields.get("System.AreaPath");
    String teamProject = (String) tfsFields.get("System.TeamProject");
    String iterationPath = (String) tfsFields.get("System.IterationPath");
    String workItemType = (String) tfsFields.get("System.WorkItemType");

    // A work item from a different team project gets no field mapping and yields no "risk".
    if (teamProject.equals(project.getName())) {
      if (!itemObject.isNull("_links")) {
        JSONObject links = itemObject.getJSONObject("_links");
        if (!links.isNull("html")) {
          JSONObject linkHTML = links.getJSONObject("html");

          risk.getTfsAttributes().setTfsURL(linkHTML.getString("href"));
        }
      }

      risk.getTfsAttributes().setTfsProject(teamProject);
      risk.getTfsAttributes().setTfsProjectId(project.getTfsId());
      risk.getTfsAttributes().setTfsAreaPath(areaPath);
      risk.getTfsAttributes().setTfsIterationPath(iterationPath);
      risk.getTfsAttributes().setTfsItemType(workItemType);

      if (project.getIconByItemType().containsKey(workItemType)) {
        risk.getTfsAttributes().setTfsItemTypeIcon(project.getIconByItemType().get(workItemType));
      }

      // The key/value display map is replaced on every mapping, so it only ever holds the entries
      // set just below.
      risk.getTfsAttributes().setTfsFieldByKey(new HashMap<>());

      // An identity may arrive as the text "Display Name <account>", reduced to the name, or as an
      // object whose "displayName" is used.
      if (!tfsFields.isNull("System.AssignedTo")) {
        Object userObject = tfsFields.get("System.AssignedTo");

        if (userObject instanceof String) {
          String assignedTo = (String) userObject;
          risk.getTfsAttributes().getTfsFieldByKey().put("AssignedTo", getUserNameFromAdoWebhookUserInfo(assignedTo));
        } else {
          JSONObject assignedTo = (JSONObject) userObject;
          String displayName = (String) assignedTo.get("displayName");
          risk.getTfsAttributes().getTfsFieldByKey().put("AssignedTo", displayName);
        }
      }

      if (!tfsFields.isNull("System.CreatedBy")) {
        Object userObject = tfsFields.get("System.CreatedBy");

        if (userObject instanceof String) {
          String assignedTo = (String) userObject;
          risk.getTfsAttributes().getTfsFieldByKey().put("CreatedBy", getUserNameFromAdoWebhookUserInfo(assignedTo));
        } else {
          JSONObject assignedTo = (JSONObject) userObject;
          String displayName = (String) assignedTo.get("displayName");
          risk.getTfsAttributes().getTfsFieldByKey().put("CreatedBy", displayName);
        }
      }

      Map<String, String> titleFieldMapping = riskFeildsMapById.get("title");

      if (PropertyValidator.isValid(titleFieldMapping)) {
        String path = titleFieldMapping.get("value");
        if (tfsFields.has(path)) {
          risk.setRiskTitle(tfsFields.getString(path));
        }
      }

      // The TFS state text must match a known Status title. An unknown state keeps the risk's
      // earlier status, or none for a new risk.
      Map<String, String> statusFieldMapping = riskFeildsMapById.get("status");
      if (PropertyValidator.isValid(statusFieldMapping)) {
        String path = statusFieldMapping.get("value");
        if (tfsFields.has(path)) {
          String statusTitle = tfsFields.getString(path);
          Status status = statusMapByTitle.get(statusTitle);
          if (PropertyValidator.isValid(status)) {
            risk.setStatus(status);
          }
        }
      }

      // Fractional seconds are dropped before parsing, so a value ending "10:15:30.123Z" is parsed
      // as "10:15:30Z".
      Map<String, String> raisedDateFieldMapping = riskFeildsMapById.get("raisedDate");

      if (PropertyValidator.isValid(raisedDateFieldMapping)) {
        String path = raisedDateFieldMapping.get("value");
        if (tfsFields.has(path)) {
          String dateStr = (String) tfsFields.get(path);

          dateStr = correctDate(dateStr);

          Date date = PropertyValidator.parseDate(dateStr, "yyyy-MM-dd'T'HH:mm:ss'Z'");
          risk.setRaisedDate(date);
        }
      }

      Map<String, String> resolutionDateFieldMapping = riskFeildsMapById.get("resolutionDate");
      if (PropertyValidator.isValid(resolutionDateFieldMapping)) {
        String path = resolutionDateFieldMapping.get("value");
        if (tfsFields.has(path)) {
          String dateStr = (String) tfsFields.get(path);

          dateStr = correctDate(dateStr);

          Date date = PropertyValidator.parseDate(dateStr, "yyyy-MM-dd'T'HH:mm:ss'Z'");
          risk.setResolutionDate(date);
        }
      }

      // The mapped field must hold a string when present, or the cast throws ClassCastException.
      Map<String, String> descriptionFieldMapping = riskFeildsMapById.get("description");
      if (PropertyValidator.isValid(descriptionFieldMapping) && PropertyValidator.isValid(descriptionFieldMapping.get("value"))) {
        String path = descriptionFieldMapping.get("value");
        if (tfsFields.has(path)) {
          String val = (String) tfsFields.get(path);
          risk.setRiskDesc(val);
        }
      }

      Map<String, String> mitigationFieldMapping = riskFeildsMapById.get("mitigationAction");
      if (PropertyValidator.isValid(mitigationFieldMapping) && PropertyValidator.isValid(mitigationFieldMapping.get("value"))) {
        String path = mitigationFieldMapping.get("value");
        if (tfsFields.has(path)) {
          String val = (String) tfsFields.get(path);
          risk.setMitigationActions(val);
        }
      }

      // Each custom mapping's "id" is the TFS field reference. A stored entry with the same key is
      // reused and updated; otherwise a new entry is appended. Integer, double, boolean and
      // dateTime values are kept as text via String.valueOf, so 3 becomes "3" and true becomes
      // "true". Other types update only when the value is a string. A field absent from the item
      // keeps its old value.
      if (PropertyValidator.isValid(config.getRiskCsutomFieldsMappings())) {
        for (Map<String, String> field : asStringMaps(config.getRiskCsutomFieldsMappings())) {
          String key = field.get("id");
          String type = field.get("type");
          String name = field.get("name");

          ItemJiraFieldMap fieldMap = null;
          boolean newField = false;

          if (PropertyValidator.isValid(risk.getTfsAttributes()) && PropertyValidator.isValid(risk.getTfsAttributes().getTfsFieldMap())) {
            fieldMap = risk.getTfsAttributes().getTfsFieldMap().stream().filter(fm -> fm.getKey().equals(key)).findAny().orElse(null);
          }

          if (fieldMap == null) {
            fieldMap = new ItemJiraFieldMap();
            newField = true;
          }

          fieldMap.setKey(key);
          fieldMap.setName(name);
          fieldMap.setType(type);

          // The key, name and type are refreshed from the mapping even when the work item does not
          // contain the field.
          if (tfsFields.has(key)) {
            Object value = tfsFields.get(key);
            if (type.equals("integer") || type.equals("double") || type.equals("boolean") || type.equals("dateTime")) {
              String _value = String.valueOf(value);
              fieldMap.setValue(_value);
            } else {
              if (value instanceof String) {
                fieldMap.setValue((String) value);
              }
            }
          }

          if (newField) {
            if (risk.getTfsAttributes() == null) {
              risk.setTfsAttributes(new TFSAttributes());
            }

            if (risk.getTfsAttributes().getTfsFieldMap() == null) {
              risk.getTfsAttributes().setTfsFieldMap(new ArrayList<>());
            }

            risk.getTfsAttributes().getTfsFieldMap().add(fieldMap);
          }
        }
      }

      result.put("risk", risk);
    }

    return result;
  }


  /**
   * Strips fractional seconds: split takes a regex, hence the escaped dot. With exactly one dot,
   * the text before it gets "Z" appended, so "...T10:15:30.1234567Z" becomes "...T10:15:30Z". Text
   * with no dot, or with more than one dot, is returned unchanged.
   */
  private String correctDate(String _date) {
    String[] _dateParts = _date.split("\\.");
    if (_dateParts.length == 2) {
      return _dateParts[0] + "Z";
    }
    return _date;
  }

  /**
   * Splitting "Display Name <account>" on "<" yields two parts, and the trimmed first part is
   * returned. Text with no "<" or more than one "<" comes back unchanged, and null stays null.
   */
  private String getUserNameFromAdoWebhookUserInfo(String userInfo) {
    if (userInfo == null) {
      return null;
    }

    String[] userInfoParts = userInfo.split("<");
    if (userInfoParts.length == 2) {
      String displayName = userInfoParts[0];
      displayName = displayName.trim();

      String uniqueName = userInfoParts[1];
      uniqueName = uniqueName.replace(">", "");
      return displayName;
    }

    return userInfo;
  }

  /**
   * The field mappings with their values as strings (null stays null), the form the mapping loops read.
   */
  private List<Map<String, String>> asStringMaps(List<Map<String, Object>> mappings) {
    List<Map<String, String>> result = new ArrayList<>();
    // A null mapping list gives an empty list, so callers' mapping loops simply do nothing.
    if (mappings != null) {
      for (Map<String, Object> mapping : mappings) {
        Map<String, String> stringMapping = new HashMap<>();
        // Non-string values are turned into text, so a numeric 5 becomes "5", which keeps lookups
        // such as get("value") returning strings.
        mapping.forEach((key, value) -> stringMapping.put(key, value == null ? null : String.valueOf(value)));
        result.add(stringMapping);
      }
    }
    return result;
  }
}
