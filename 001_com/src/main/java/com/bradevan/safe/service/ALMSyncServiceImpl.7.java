package com.bradevan.safe.service;
import com.google.gson.Gson;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.ImportUtil;
import com.bradevan.safe.alm.jira.bo.JiraIssue;
import com.bradevan.safe.alm.jira.bo.JiraIssue2;
import com.bradevan.safe.alm.jira.bo.JiraSearch2;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.IssueType;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.vos.ResyncParamsVO;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("ALMSyncService")
@Transactional
public class ALMSyncServiceImpl implements ALMSyncService {

	@Autowired
	private MongoTemplate mongoTemplate;
	@Autowired
	private ImportUtil importUtil;
	@Autowired
	private CustomRepositoryImpl<?> customRepositoryImpl;
	@Autowired
	private PushResponseRepository pushResponseRepository;

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public boolean fetchBucketChildJiraData(ResyncParamsVO resyncParams, AlmAccount almAccount,
			List<Status> jiraStatuses) throws Exception {
		almAccount = resyncParams.almConfigurations.getAlmAccount();
		resyncParams.uplevel = null;
		boolean byPassChildLink = false;
		boolean updateParentByEpicId = false;
		boolean isCloud = almAccount.cloud();
		// Child processing below is skipped only when the sync is read-only, not a refresh, and
		// children are ignored.
		resyncParams.byPassChildSave = !resyncParams.isReferesh && resyncParams.isReadOnly
				&& resyncParams.ignoreChild;
		resyncParams.backlogAlmIds = new HashMap<String, String>();
		Gson gson = new Gson();
		int startAt = 0;
		int pageSize = 100;
		int totalRecord = 0;
		resyncParams.backlogParentId = new HashMap<String, Map<String, String>>();
		// Seeds an empty parent map for this board so later lookups by board id find an entry.
		resyncParams.backlogParentId.put(resyncParams.getBoardId(), new HashMap<String, String>());
		// first process children
		if (!byPassChildLink && !resyncParams.byPassChildSave) {
			customRepositoryImpl.parseSyncMapperBySprintId(resyncParams);
			Set<String> jSids =resyncParams.syncMappersBySprintId.keySet();
			Set<String> kTypes = resyncParams.session.getBuckets().keySet();
			if (PropertyValidator.isValid(jSids)) {
				List<Boolean> behaviour = new ArrayList<Boolean>() {{
					add(false);
					add(null);
				}};
				List<Item> items = customRepositoryImpl.findBuckets(resyncParams.session, kTypes, behaviour);
				Map<String, Item> existingItemMap = new HashMap<String, Item>();
				Map<String, String> kendisIdsMap = new HashMap<String, String>();
				for (Item item : items) {
					// Keyed by issue type id, so if two bucket items share a type, the later one
					// replaces the earlier.
					existingItemMap.put(item.getIssueType().getId(), item);
					kendisIdsMap.put(item.getId(), item.getIssueType().getId());
				}
				for (String type2 : kTypes) {
					if (existingItemMap.get(type2) != null) {
						List<String> types = ((IssueType) resyncParams.session.getBuckets().get(type2)).getJiraTypes();
						if (PropertyValidator.isValid(types)) {
							StringBuilder syncingGap = new StringBuilder();
							if (resyncParams.isSmartSync) {
								// The last-sync date must be set before lastUpdate() is read, so
								// the time clause covers only changes since this bucket last
								// synced.
								resyncParams.filter.setLastSyncDate(existingItemMap.get(type2).getLastSyncDate());
								String time = resyncParams.filter.lastUpdate();
								if (PropertyValidator.isValid(time)) {
									syncingGap.append(time).append(" AND ");
								}
							}
							LinkedList<StringBuilder> jqls = new LinkedList<StringBuilder>();
								
							// Example: "sprint in (10,11) and issuetype in (Story,Bug)", prefixed
							// by the time clause and " AND " on a smart sync.
							jqls.add(new StringBuilder().append(syncingGap).append("sprint in (").append(String.join(",", jSids)).append(")")
									.append(" and ").append("issuetype in (").append(String.join(",", types)).append(")"));

							StringBuilder pre = new StringBuilder();
							if (syncingGap != null) {
								pre.append(syncingGap).append(" AND ");

							}

							while (!(jqls.isEmpty())) {
								String jql = jqls.pop().toString();

								// Paging state is reset for each query so a new query starts from
								// its first page.
								startAt = 0;
								pageSize = 100;
								totalRecord = 0;
								JiraSearch2 result = new JiraSearch2();
								result.setNextPageToken(null);
								result.setIsLast(false);
								do {
									result = importUtil.retrievePagedJiraDataAgainstFilter2(almAccount.getUrl(), jql,
											almAccount.getUsername(), almAccount.getPassword(), result.getNextPageToken(),
											startAt, pageSize, gson, resyncParams.fields, almAccount);
									// Server instances page by offset, so startAt goes 0, 100,
									// 200. Cloud pages by the nextPageToken passed back into the
									// next call.
									if (!isCloud) {
										startAt += pageSize;
										if (result.getTotal() != null) {
											totalRecord = result.getTotal();
										}
									}
									if (PropertyValidator.isValid(result.getIssues())) {
										totalRecord += result.getIssues().size();
										for (JiraIssue2 jiraIssue2 : result.getIssues()) {
											if (resyncParams.jiraIssuesChild != null) {
												JiraIssue jiraIssue = jiraIssue2.getConvertedJiraIssue();
												jiraIssue.setItemTypeTobeConvertedInto(resyncParams.itemTypeChild);
												// The parent is the Kendis bucket item id, not a
												// Jira id.
												jiraIssue.setJiraParentId(existingItemMap.get(type2).getId());
												// Both key and id map to the bucket type, so a
												// lookup by either form finds it.
												resyncParams.backlogAlmIds.put(jiraIssue.getKey(), type2);
												resyncParams.backlogAlmIds.put(jiraIssue.getId(), type2);
												// A session board takes precedence over a solution
												// board.
												if (resyncParams.sessionBoardId != null)
													jiraIssue.setSessionBoardId(resyncParams.getBoardId());
												else if (resyncParams.solutionBoard != null) {
													jiraIssue.setSolutionBoardId(resyncParams.getBoardId());
												}
												resyncParams.jiraIssuesChild.add(jiraIssue);
											}
											if (resyncParams.childKeys != null) {
												resyncParams.childKeys.add(jiraIssue2.getKey());
											}
										}
									}
								} while (!result.ended(isCloud, startAt, totalRecord));
							}
						}
					}
				}
				// Runs once, after every bucket type has been fetched.
				convertJiraIssuesToKendisItem(resyncParams, existingItemMap, kendisIdsMap, jiraStatuses);
			}
		}

		return updateParentByEpicId;
	}

	/**
	 * Reports the failure as JSON with the filter id, the account id when an account is given, the
	 * stack trace, and the Jira error for BradevanJiraException. Returns the trace.
	 */
	private String printResyncExp(Exception e, Gson gson, ResyncParamsVO param, AlmAccount almAccount,
			String jiraFilterId) {
		String err = StringUtils.getTraceString(e);
		HashMap<String, Object> exp = new HashMap<String, Object>();
		exp.put("filterId", jiraFilterId);
		if (almAccount != null) {
			exp.put("almAccountId", almAccount.getId());
		}
		exp.put("kendisError", err);
		if (e instanceof BradevanJiraException) {
			exp.put("almError", ((BradevanJiraException) e).getAlmError());
		}
		KendisUtils.onResyncError(param.syncId, null, gson.toJson(exp), param.sessionBoardId,
				pushResponseRepository);
		return err;
	}


	private Map<String, Item> findJiraItems(String tenant, String type, ResyncParamsVO param, Set<String> keys,
			Set<String> pids) {
		Query query = new Query();
		List<ObjectId> bids = new ArrayList<ObjectId>();
		// sessionBoardId must be a valid ObjectId hex string, or the constructor throws.
		bids.add(new ObjectId(param.sessionBoardId));
		query.addCriteria(Criteria.where("jiraId").exists(true));
		query.addCriteria(Criteria.where("sessionBoards.$id").in(bids));
		query.addCriteria(Criteria.where("type").is(type));
		if (type.equals(Item.Type.Feature.name())) {
			// Features match on parent keys only for a smart sync, a missing filter id or an
			// AddExisting filter. Otherwise they also match items tagged with this filter.
			if (param.isSmartSync || !PropertyValidator.isValid(param.filter.getId())
					|| param.filter.getId().contains("AddExisting")) {
				query.addCriteria(Criteria.where("jiraKey").in(param.parentKeys));
			} else {
				query.addCriteria(new Criteria().orOperator(Criteria.where("jiraKey").in(param.parentKeys),
						Criteria.where("jiraFilter").in(new Object[] { param.filter.getId() })));
			}
		} else {
			// Other types must have a parent and either a child key or a parent among pids.
			query.addCriteria(new Criteria().orOperator(Criteria.where("jiraKey").in(param.childKeys),
					Criteria.where("parent.$id").in(KendisUtils.getListAsObjectIds(pids))));
			query.addCriteria(Criteria.where("parent").exists(true));
		}
		// Logged before the tenant and archive criteria are added, so the logged query omits them.
		KendisUtils.pushProgressUpdates("ResyncDebug", param.syncId,
				"query [" + param.filter.getId() + "] for kendis items in sync :  " + query.toString(),
				pushResponseRepository, true);
		query.addCriteria(Criteria.where("tenant").is(tenant));
		query.addCriteria(Criteria.where("archive").ne(true));
		// In read-only mode only these fields are loaded, and the others stay unset on the
		// returned items.
		if (param.isReadOnly) {
			query.fields().include("id");
			query.fields().include("type");
			query.fields().include("jiraKey");
			query.fields().include("jiraId");
			query.fields().include("title");
			query.fields().include("jiraURL");
			query.fields().include("kendisKey");
			query.fields().include("jiraIssueTypeId");
			query.fields().include("parent");
			query.fields().include("jiraFilter");
		}
		List<Item> items = mongoTemplate.find(query, Item.class, KendisUtils.dbName(Item.class));
		Map<String, Item> map = new HashMap<String, Item>();
		for (Item item : items) {
			// Keyed by jiraId, so a duplicate jiraId keeps the last item found.
			map.put(item.getJiraId(), item);
			if (keys != null) {
				keys.add(item.getJiraId());
			}
		}
		items.clear();
		items = null;
		return map;
	}
}
