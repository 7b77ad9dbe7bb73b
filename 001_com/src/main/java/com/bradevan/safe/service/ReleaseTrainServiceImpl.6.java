package com.bradevan.safe.service;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.bradevan.safe.alm.jira.ImportUtil;
import com.bradevan.safe.alm.jira.bo.JiraField;
import com.bradevan.safe.alm.jira.bo.JiraIssue2;
import com.bradevan.safe.alm.jira.bo.JiraIssueLinkType;
import com.bradevan.safe.alm.jira.bo.JiraIssueType;
import com.bradevan.safe.alm.jira.bo.JiraSearch2;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmHierarchyLevelMapping;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BacklogMappingLinks;
import com.bradevan.safe.persistence.entity.JiraProjectIssueTypes;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.JiraProjectIssueTypesRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.utils.AlmUtils;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.vos.ResyncParamsVO;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("ReleaseTrainService")
public class ReleaseTrainServiceImpl implements ReleaseTrainService {

  private static final Logger LOGGER = LoggerFactory.getLogger(ReleaseTrainServiceImpl.class);

  @Autowired
  private StatusRepository statusRepository;

  @Autowired
  private AlmAccountRepository almAccountRepository;

  @Autowired
  private ImportUtil importUtil;

  @Autowired
  private PushResponseRepository pushResponseRepository;

  @Autowired
  private ALMSyncServiceImpl almSyncServiceImpl;


  @Autowired
  private JiraProjectIssueTypesRepository jiraProjectIssueTypesRepository;

  @Autowired
  private CustomRepositoryImpl<?> customRepositoryImpl;

  @Autowired
  private UserRepository userRepository;

  /**
   * Progress flags run "1" items, "2" statuses, "3" links, "4" board tags, then null on success.
   * On failure the flag is "error", the exception serialized as JSON is stored with it, and the
   * exception is rethrown.
   */
  public Collection<BacklogItem> onJiraSync(boolean viaWebhook, ResyncParamsVO resyncParams, Map<String, Object> responseMap) throws Exception {
    AlmAccount almAccount = null;
    String almId = "";
    Collection<BacklogItem> fetchedBackogItems1 = new ArrayList<>();
    boolean alreadyFetched = false;
    try {
      StringBuilder upLevelParenIds = new StringBuilder();
      // Makes syncJiraStatuses look statuses up by account id instead of session id.
      resyncParams.isAlmBacklog = true;
      if (resyncParams.filter != null && resyncParams.filter.getFilterFetchedBy() != null) {
        resyncParams.filter.setFilterFetchedBy(userRepository.findById(resyncParams.filter.getFilterFetchedBy().getId()));
      }
      // A webhook call keeps the account and backlog maps supplied by the caller and writes no
      // partial-sync flags. With alreadyFetched true, no filter query is ever queued.
      if (viaWebhook) {
        alreadyFetched = true;
        almAccount = resyncParams.almConfigurations.getAlmAccount();
      } else {
        almAccount = almAccountRepository.findById(resyncParams.almConfigurations.getAlmAccount().getId());
        almSyncServiceImpl.setupMetaForResync(resyncParams, almAccount);
        StringBuilder logs = new StringBuilder();
        setLevelMeta(new ArrayList<String>() {
          {
            add(resyncParams.releaseTrainId);
          }
        }, resyncParams, logs);
        LOGGER.debug(logs.toString());
        resyncParams.backlog = new HashMap<>();
        resyncParams.projects = new HashMap<>();
        resyncParams.parentKeys = new HashSet<>();
        resyncParams.backlogSatuses = new HashMap<>();
        resyncParams.backlogAlmIds = new HashMap<>();
      }
      resyncParams.jiraIssuesParent = null;
      resyncParams.jiraIssuesChild = null;
      resyncParams.backlogOldParent = new HashMap<>();
      resyncParams.backlogParentId = new HashMap<>();
      resyncParams.backlogParentId.put(resyncParams.releaseTrainId, new HashMap<>());
      resyncParams.backlogOldParent.put(resyncParams.releaseTrainId, new HashMap<>());
      almId = almAccount.getId();
      // Level numbers are stored under releaseTrainId + "levels", with the top level first. A null
      // list stops the sync as an invalid hierarchy. The first and last entries bound the walk.
      List<Integer> levels = (List<Integer>) resyncParams.levelMeta.get(resyncParams.releaseTrainId + "levels");
      if (levels == null) {
        throw new Exception("Invalid Hierarchy");
      }
      Integer start = levels.get(0);
      Integer end = levels.get(levels.size() - 1);
      Map<String, Status> statusMap = new HashMap<>();
      int currentLevelIndex = 0;
      if (PropertyValidator.isValid(resyncParams.backlogLevel)) {
        currentLevelIndex = resyncParams.backlogLevel;
      }
      Integer init = null;
      if (!viaWebhook) {
        customRepositoryImpl.savePartialSyncFlag(resyncParams.releaseTrainId, "1", "items");
      }
      LinkedList<StringBuilder> jqls = new LinkedList<StringBuilder>();
      //fetch parents from top to backlog level and save children only
      AlmHierarchyLevelMapping upLevel = null;
      for (int i = 0; i < levels.size(); i++) {
        // init is the index in levels whose number equals the backlog level, which is 0 when none
        // is set. Levels before that index are skipped here and handled bottom-up later.
        if (init == null && currentLevelIndex == levels.get(i)) {
          init = i;
        }
        if (init != null) {
          resyncParams.parentLevel = levels.get(i);
          resyncParams.childLevel = null;
          String nextLevelJQL = null;
          AlmHierarchyLevelMapping downLevel = (AlmHierarchyLevelMapping) resyncParams.levelMeta.get(resyncParams.releaseTrainId + resyncParams.parentLevel);
          // Set only on the first fetched level, and only when the backlog level is below the top
          // level. The first fetch then also records parent ids for the bottom-up pass.
          if (upLevel == null && currentLevelIndex > start && currentLevelIndex == resyncParams.parentLevel) {
            upLevel = (AlmHierarchyLevelMapping) resyncParams.levelMeta.get(resyncParams.releaseTrainId + levels.get(i - 1));
          }
          if (i + 1 < levels.size()) {
            AlmHierarchyLevelMapping lvl = (AlmHierarchyLevelMapping) resyncParams.levelMeta.get(resyncParams.releaseTrainId + levels.get(i + 1));
            if (lvl != null && lvl.getJiraIssueTypesJQL() != null) {
              nextLevelJQL = lvl.getJiraIssueTypesJQL();
            }
          }
          resyncParams.parentLevelJQL = downLevel.getJiraIssueTypesJQL();
          // The filter query is queued only on the first iteration. Later iterations read the
          // child queries that the previous fetchParentChildData call left in the shared jqls
          // queue. A saved filter with id 10 and level JQL "issuetype in (Epic)" gives "filter =
          // 10 AND issuetype in (Epic)". A custom filter puts the level JQL first instead.
          if (!alreadyFetched) {
            StringBuilder fql = new StringBuilder(resyncParams.filter.getJql());
            if (PropertyValidator.isValid(resyncParams.filter.getId()) && PropertyValidator.isValid(resyncParams.parentLevelJQL)) {
              if (Boolean.TRUE.equals(resyncParams.filter.getCustom())) {
                fql = new StringBuilder().append(resyncParams.parentLevelJQL)
                  .append(" AND ").append(resyncParams.filter.getJql());
              } else {
                fql = new StringBuilder().append("filter = ").append(resyncParams.filter.getId())
                  .append(" AND ").append(resyncParams.parentLevelJQL);
              }
            }
            if (fql.length() > 0) {
              jqls.push(fql);
            }
          }
          fetchParentChildData(1, nextLevelJQL, jqls, resyncParams, almAccount, downLevel, upLevel,
            upLevel == null ? null : upLevelParenIds, responseMap);
          // The current level becomes the parent mapping for the next level's fetch.
          upLevel = downLevel;
          alreadyFetched = true;
        }
      }
      //fetch the remaining queued children below the last level
      resyncParams.parentLevel = null;
      resyncParams.parentLevelJQL = null;
      resyncParams.childLevelJQL = null;
      // Drains child queries still queued below the last level. No next-level JQL is given, so
      // nothing further is queued.
      fetchParentChildData(0, null, jqls, resyncParams, almAccount, null, upLevel, null, responseMap);
      //fetch upper levels from bottom to top, querying only the collected parent ids
      try {
        jqls = new LinkedList<StringBuilder>();
        // Bottom-up pass, from the level just above the backlog level to the top. Each round
        // queries only the parent ids collected in the previous round and gathers the next round's
        // ids into pids. Once a round collects no ids, every higher level is skipped. Failures
        // here are only logged, so statuses and links are still saved.
        for (int i = init - 1; i > -1; i--) {
          resyncParams.parentLevel = levels.get(i);
          resyncParams.childLevel = null;
          AlmHierarchyLevelMapping up = null;
          if (i - 1 > -1) {
            up = (AlmHierarchyLevelMapping) resyncParams.levelMeta.get(resyncParams.releaseTrainId + levels.get(i - 1));
          }
          if (PropertyValidator.isValid(upLevelParenIds) && upLevelParenIds.length() > 0) {
            resyncParams.byPassChildSave = true;
            resyncParams.parentKeys = new HashSet<String>();
            StringBuilder pids = new StringBuilder();
            jqls = new LinkedList<>();
            // Ids are appended as collected and not de-duplicated, for example "ID in
            // (10001,10002,10001)".
            jqls.push(new StringBuilder().append("ID in (").append(upLevelParenIds.toString()).append(")"));
            fetchParentChildData(-1, null, jqls, resyncParams, almAccount, null, up, pids, responseMap);
            upLevelParenIds = pids;
          }
        }
      } catch (Exception e) {
        LOGGER.error("problem in down to up in Hierarchy............ " + StringUtils.getTraceString(e));
      }

      if (!viaWebhook) {
        // Statuses are synced only when projects were collected. Flag "2" and the backlog status
        // update happen only when the resulting map is non-empty.
        if (PropertyValidator.isValid(resyncParams.projects)) {
          statusMap = syncJiraStatuses(resyncParams, false);
          if (!statusMap.isEmpty()) {
            customRepositoryImpl.savePartialSyncFlag(resyncParams.releaseTrainId, "2", "items' status");
            customRepositoryImpl.savePartialSatusInBacklog(null, resyncParams, statusMap);
          }

        }
        customRepositoryImpl.savePartialSyncFlag(resyncParams.releaseTrainId, "3", "links in hierarchy");
      }

      // New parent-child links are saved before stale ones are removed. This runs for webhook
      // calls too.
      customRepositoryImpl.savePartialParentChildInBacklog(resyncParams, almAccount.getTenant());
      customRepositoryImpl.removePartialParentChildInBacklog(resyncParams);

      if (!viaWebhook) {
        customRepositoryImpl.savePartialSyncFlag(resyncParams.releaseTrainId, "4", "board tags");
        addBoardsInMap(almAccount.getTenant(), resyncParams.backlogAlmIds.keySet(), resyncParams);
        customRepositoryImpl.savePartialSyncFlag(resyncParams.releaseTrainId, null, null);
      }
      return fetchedBackogItems1;
    } catch (Exception e) {
      if (!viaWebhook) {
        customRepositoryImpl.savePartialSyncFlag(resyncParams.releaseTrainId, "error", new Gson().toJson(e));
      }
      throw e;
    }
  }


  /**
   * Method is used to get the status record for the project key, issue type id and status id of the issue.
   * If there was no status record available then that request came for a new project, so a new status is created and saved.
   */
  private  Status getKendisStatus(JiraIssue2 jIssue, ResyncParamsVO resyncParams) {
    Status status = null;
    String sid = jIssue.statusId();
    // Without a status id, nothing is looked up or created.
    if (!PropertyValidator.isValid(sid)) {
      return null;
    }
    AlmAccount alm = resyncParams.almConfigurations.getAlmAccount();
    status = statusRepository.findByJiraProjKeyAndJiraIssueTypeIdAndJiraStatusIdAndTenantAndArchiveAndAlmId(
      jIssue.projectKey(), jIssue.issueTypeId(), sid, alm.getTenant(), false, alm.getId());
    if (status == null) {
      LOGGER.debug("getKendisStatus --> It seems we have pulled a new project. Lets go fetch statuses");
      status = new Status();
      // A newly created status starts suspended and marked for sync.
      status.setSuspendActivity(true);
      status.setJiraProjKey(jIssue.projectKey());
      status.setJiraIssueTypeId(jIssue.issueTypeId());
      // A numeric category id read as a decimal, such as "3.0", is stored as "3".
      status.setJiraStatusCatId(jIssue.statusCategory("id").replace(".0", ""));
      status.setJiraStatusId(jIssue.statusId());
      status.setTitle(jIssue.status());
      status.setCategory(AlmUtils.getMappedStatusCategory(jIssue.statusCategory("key")));
      status.setSyncRequired(true);
      status.setTenant(alm.getTenant());
      status.setAlmId(alm.getId());
      statusRepository.save(status);
    }
    return status;
  }

  /**
   * Syncs Jira statuses and associated projects.
   */
  public Map<String, Status> syncJiraStatuses(ResyncParamsVO resyncParams, boolean statusOnly) {
    Map<String, Status> statusMap = new HashMap<>();
    Map<String, String> projectMap = new HashMap<>();
    List<Status> jiraStatuses = new ArrayList<>();
    AlmAccount almAccount = resyncParams.almConfigurations.getAlmAccount();
    Set<String> pKeys = resyncParams.projects.keySet();
    String groupId = almAccount.getId();
    // Statuses are grouped by account id for an ALM backlog and by session id otherwise.
    if (resyncParams.isAlmBacklog) {
      jiraStatuses.addAll(statusRepository.findByJiraProjKeyInAndAlmId(pKeys, almAccount.getId()));
    } else {
      groupId = resyncParams.session.getId();
      jiraStatuses.addAll(statusRepository.findByJiraProjKeyInAndSessionId(pKeys, resyncParams.session.getId()));
    }
    statusMap = resyncParams.convertStatusListToMap(jiraStatuses, groupId, projectMap);
    List<Status> statuses = new ArrayList<Status>();

    for (String prjKey : pKeys) {
      List<JiraIssueType> issueTypes = importUtil.retrieveJiraStatuses(prjKey, almAccount.getUrl(),
      almAccount.getUsername(), almAccount.getPassword(), almAccount);
      statuses.addAll(resyncParams.processJiraStatuses(prjKey, almAccount, groupId, statusMap, true,
        issueTypes, statusRepository));
    }

    // Saved in batches of 100; for example, 250 statuses are written as 100, 100 and 50.
    List<List<Status>> subSetsStatuses = Lists.partition(new ArrayList<>(statuses), 100);
    for (List<Status> subSetStatuses : subSetsStatuses) {
      statusRepository.save(subSetStatuses);
    }

    // Returning here leaves resyncParams.projects unsaved and unchanged.
    if (statusOnly) {
      return statusMap;
    }
    List<JiraProjectIssueTypes> pList = jiraProjectIssueTypesRepository.findByAlmAccountIdAndJiraProjectKeyInAndFromBacklogIsTrue(almAccount.getId(), pKeys);
    // Projects already stored from a backlog are removed from the caller's map, so only the
    // remaining ones are saved.
    for (JiraProjectIssueTypes jp : pList) {
      resyncParams.projects.remove(jp.getJiraKey());
    }
    jiraProjectIssueTypesRepository.save(resyncParams.projects.values());
    return statusMap;
  }


  /**
   * The direction is passed through to savePartialBacklog: 1 for top-down levels, 0 for draining
   * queued children, -1 for bottom-up parent lookups. The queue is consumed completely, and child
   * queries for the next level are queued only after it is empty.
   */
  public void fetchParentChildData(int direction, String nextLevelJQL, LinkedList<StringBuilder> jqls, ResyncParamsVO syncUtil,
                                   AlmAccount almAccount, AlmHierarchyLevelMapping downLevel, AlmHierarchyLevelMapping upLevel,
                                   StringBuilder upLevelParenIds, Map<String, Object> responseMap) {
    // The account parameter is always replaced by the one held in syncUtil.
    almAccount = syncUtil.almConfigurations.getAlmAccount();
    boolean debugMode = Boolean.TRUE.equals(almAccount.isDebug());
    boolean isCloud = almAccount.cloud();
    // Pseudo link type with id "+1" and direction "UP", built from the account's epic link label.
    JiraIssueLinkType epicLink = new JiraIssueLinkType("+1", "", almAccount.getJiraEpicLinkLabel(),
      almAccount.getJiraEpicLinkLabel(), almAccount.getJiraEpicLinkLabel(), "UP");
    Set<JiraField> parentFields = new HashSet<>();
    Set<String> linkedIds = new HashSet<>();
    Set<String> epicIds = new HashSet<>();
    Set<String> parentLinkIds = new HashSet<>();
    Map<String, String> epicKeys = new HashMap<>();
    Map<String, String> ngParentMap = new HashMap<>();
    List<BacklogMappingLinks> childLinkMappings = new ArrayList<BacklogMappingLinks>();
    if (downLevel != null && PropertyValidator.isValid(downLevel.getLinkTypes())) {
      childLinkMappings.add(new BacklogMappingLinks(downLevel.getLinkTypes()));
    }
    List<BacklogMappingLinks> parentLinkMappings = null;
    if (upLevel != null && PropertyValidator.isValid(upLevel.getLinkTypes())) {
      parentLinkMappings = new ArrayList<BacklogMappingLinks>();
      parentLinkMappings.add(new BacklogMappingLinks(upLevel.getLinkTypes(), upLevel.getJiraIssueTypes()));
      List<JiraIssueLinkType> parentLinks = upLevel.getLinkTypes();
      for (JiraIssueLinkType link : parentLinks) {
        // Custom-field link types are added to the requested fields, so the search returns the
        // values processForParent reads.
        if (link.getId().startsWith("customfield_")) {
          syncUtil.fields.add(new JiraField(link.getId(), link.getId(), link.getId()));
        }
      }
    }
    JiraSearch2 result = new JiraSearch2();
    result.setNextPageToken(null);
    Map<String, String> parentIdsMap = syncUtil.backlogParentId.get(syncUtil.releaseTrainId);
    while (!jqls.isEmpty()) {
      Gson gson = new Gson();
      String jql = jqls.pop().toString();
      int startAt = 0;
      int pageSize = 100;
      int totalRecord = 0;
      int totalSaved = 0;
      LOGGER.debug("jql at  ART [" + syncUtil.releaseTrainId + "] level " + syncUtil.parentLevel + " : " + jql);

      // Cloud pages by nextPageToken, which starts as null. Server pages by startAt in steps of
      // 100 and reads the total. On Cloud, totalRecord therefore stays 0.
      do {

        result = importUtil.retrievePagedJiraDataAgainstFilter2(almAccount.getUrl(), jql,
                almAccount.getUsername(), almAccount.getPassword(), result.getNextPageToken(), startAt,
                pageSize, gson, syncUtil.fields, almAccount);

        if (!isCloud) {
          startAt += pageSize;
          if (result.getTotal() != null) {

            totalRecord = result.getTotal();
          }
        }
        // A response with warnings but no issues flags the response map and records a resync error
        // when a sync id exists. Paging still continues to the end condition.
        if (PropertyValidator.isValid(result) && !PropertyValidator.isValid(result.getIssues()) &&
          PropertyValidator.isValid(result.getWarningMessages())) {
          responseMap.put("error", true);
          responseMap.put("validate", true);
          if (syncUtil.syncId != null) {
            KendisUtils.onResyncError(syncUtil.syncId, null, gson.toJson(result), syncUtil.getBoardId(), pushResponseRepository);
          }
        }

        List<JiraIssue2> jIssues2 = result.getIssues();
        Set<String> keys = new HashSet<>();
        if (jIssues2 != null) {
          // The per-page item buffer is reset before each page's issues are added.
          syncUtil.restBacklogItems();
          for (JiraIssue2 jiraIssue : jIssues2) {
            StringBuilder logs = null;
            if (debugMode) {
              logs = new StringBuilder();
              logs.append("\n[" + jiraIssue.getKey() + "] child links started.......................................");
            }
            syncUtil.putBacklogItem(null, jiraIssue, syncUtil.parentLevel, almAccount, customRepositoryImpl);
            keys.add(jiraIssue.getKey());
            totalSaved++;
            String projectKey = jiraIssue.projectKey();
            if (syncUtil.parentLevel != null) {
              syncUtil.processForChildren(jiraIssue.getKey(), jiraIssue.getId(), projectKey, jiraIssue.issuelinks(), almAccount, epicLink,
                childLinkMappings, epicIds, linkedIds, parentLinkIds, parentFields, null, ngParentMap, epicKeys, logs, importUtil);
            }
            if (parentLinkMappings != null) {
              List<String> parentId = syncUtil.processForParent(projectKey, jiraIssue.getFields(),
                jiraIssue.issuelinks(), parentLinkMappings, null);
              if (parentId != null && parentId.size() > 0 && PropertyValidator.isValid(parentId.get(0))) {
                // The first parent found for an issue is kept; later matches do not overwrite it.
                if (parentIdsMap.get(jiraIssue.getId()) == null) {
                  parentIdsMap.put(jiraIssue.getId(), parentId.get(0));
                }
                if (upLevelParenIds != null && upLevel != null) {
                  if (upLevelParenIds.length() > 0) {
                    upLevelParenIds.append(",");
                  }
                  upLevelParenIds.append(parentId.get(0));
                }
              }
            }
            if (debugMode) {
              logs.append("\n[" + jiraIssue.getKey() + "] child links ended.......................................");
              LOGGER.debug("\n" + logs.toString());
            }
          }
          LOGGER.debug("resoponse fetched at ART level " + syncUtil.parentLevel + " : " + keys.toString());
          // totalSaved accumulates across all pages of the same query.
          customRepositoryImpl.savePartialBacklog(direction, null, syncUtil.parentLevel, null, totalSaved, totalRecord, null, keys, syncUtil, almAccount);
        }

      } while (!result.ended(isCloud, startAt, totalRecord));
    }

    //set query for children
    syncUtil.setChildQueries(nextLevelJQL, jqls, epicIds, linkedIds, parentLinkIds, parentFields);
  }

}
