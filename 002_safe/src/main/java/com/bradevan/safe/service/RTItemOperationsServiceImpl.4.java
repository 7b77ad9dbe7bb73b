package com.bradevan.safe.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.alm.jira.ImportUtil;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.BoardTeam;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.BacklogItemRepository;
import com.bradevan.safe.strategy.PushInclusionStrategy;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;

import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("RTItemOperationsService")
public class RTItemOperationsServiceImpl implements RTItemOperationsService {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(RTItemOperationsServiceImpl.class);
	
	@Autowired
	private AlmAccountRepository almAccountRepository;
	
	@Autowired
	private BacklogItemRepository backlogItemRepository;
	
	@Autowired
	private TFSUtils tfsUtils;
	
	@Autowired
	private ImportUtil importUtil;
	
	
	@Autowired
	private ReleaseTrainService releaseTrainService;

	@Override
	@SuppressWarnings("unchecked")
	public Map<String, Object> almSyncItem(HashMap<String, Object> params) {
		Map<String, Object> result = new HashMap<>();

		// Request a synchronous ALM push so the post-push state can be returned.
		params.put("syncAlm", Boolean.TRUE);

		Map<String, Object> saveResult = saveItem(params);

		result.putAll(saveResult);
		
		Map<String, Object> itemMap = (Map<String, Object>) params.get("item");
		String itemId = itemMap != null ? (String) itemMap.get("id") : null;
		String almAccountId = (String) params.get("almAccountId");
		AlmAccount almAccount = null;
		if (PropertyValidator.isValid(almAccountId)) {
			almAccount = almAccountRepository.findById(almAccountId);
		}
		
		// Report which ALM the item belongs to
		String source = "kendis";
		if (almAccount != null) {
			source = "tfs".equals(almAccount.getType()) ? "tfs" : "jira";
		}
		result.put("source", source);
		
		BacklogItem fresh = null;
		if (PropertyValidator.isValid(itemId)) {
			fresh = backlogItemRepository.findById(itemId);
		}
		
		boolean success = Boolean.TRUE.equals(saveResult.get("success"));
		String error = success ? null : (String) saveResult.get("error");
		
		// Detect ALM sync failures recorded on the reloaded item's fields.
		if (fresh != null) {
			Map<String, Object> fields = fresh.getFields();
			if (fields != null) {
				Object syncErr = fields.get("AlmSyncError");
				if (Boolean.TRUE.equals(syncErr)) {
					success = false;
					Object msg = fields.get("AlmErrorMessage");
					if (msg == null) {
						msg = fields.get("AlmErrorMesaage");
					}
					error = msg != null ? String.valueOf(msg) : "ALM sync failed";
				}
			}
			result.put("item", fresh);
		}
		
		result.put("success", success);
		if (error != null) {
			result.put("error", error);
		}
		return result;
	}

	@Override
	public Map<String, Object> fetchLiveItemDescription(String itemId) {
		Map<String, Object> out = new HashMap<>();
		if (!PropertyValidator.isValid(itemId)) {
			out.put("success", false);
			out.put("description", "");
			out.put("error", "Missing itemId");
			return out;
		}

		BacklogItem item;
		try {
			item = backlogItemRepository.findById(itemId);
		} catch (Exception ex) {
			LOGGER.error("[live-desc] failed to load BacklogItem " + itemId, ex);
			out.put("success", false);
			out.put("description", "");
			out.put("error", "Item not found");
			return out;
		}
		if (item == null) {
			out.put("success", false);
			out.put("description", "");
			out.put("error", "Item not found");
			return out;
		}

		String currentTenant = null;
		try {
			if (UserContextUtil.getUserContext() != null && UserContextUtil.getUserContext().getCurrentCompany() != null) {
				currentTenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
			}
		} catch (Exception ignored) {
			// Context unavailable; the tenant guard below then rejects the read
		}
		if (!(PropertyValidator.isValid(currentTenant) && PropertyValidator.isValid(item.getTenant())
				&& item.getTenant().equals(currentTenant))) {
			LOGGER.warn("[live-desc] tenant-guard blocked cross-tenant read for item " + itemId);
			out.put("success", false);
			out.put("description", "");
			out.put("error", "Item not found");
			return out;
		}

		String cachedDescription = item.getDescription() != null ? item.getDescription() : "";
		String almAccountId = item.getAlmAccountId();
		if (!PropertyValidator.isValid(almAccountId)) {
			out.put("success", true);
			out.put("description", cachedDescription);
			out.put("source", "kendis");
			return out;
		}

		AlmAccount alm;
		try {
			alm = almAccountRepository.findById(almAccountId);
		} catch (Exception ex) {
			LOGGER.error("[live-desc] failed to load AlmAccount " + almAccountId, ex);
			out.put("success", false);
			out.put("description", cachedDescription);
			out.put("error", "ALM account not found");
			return out;
		}
		if (alm == null) {
			out.put("success", false);
			out.put("description", cachedDescription);
			out.put("error", "ALM account not found");
			return out;
		}

		String almKey = item.getAlmKey();
		String almItemId = item.getAlmItemId();
		if (!PropertyValidator.isValid(almKey) && !PropertyValidator.isValid(almItemId)) {
			// Linked ALM account but no usable upstream identifier — fall back to cache.
			out.put("success", true);
			out.put("description", cachedDescription);
			out.put("source", "kendis");
			return out;
		}

		boolean isTfs = "tfs".equalsIgnoreCase(alm.getType());
		try {
			if (isTfs) {
				String adoId = PropertyValidator.isValid(almItemId) ? almItemId : almKey;
				String url = "/_apis/wit/workitems/" + adoId + "?fields=System.Description&api-version=6.0";
				String response = tfsUtils.getRequestWithCompleteUrl(alm.getUrl() + url, alm);
				String desc = extractTfsDescription(response);
				out.put("success", true);
				out.put("description", desc != null ? desc : "");
				out.put("source", "tfs");
				return out;
			} else {
				String upstreamId = PropertyValidator.isValid(almItemId) ? almItemId : almKey;
				String username = alm.getUsernameForApi();
				String password = alm.getPasswordForApi();
				String response = importUtil.retrieveJiraIssueWithRenderedFields(upstreamId, username, password, alm);
				String desc = extractJiraDescriptionFromResponse(response);
				// Replace Jira-hosted images with descriptive text labels.
				String issueUrl = alm.getUrl().replaceAll("/+$", "") + "/browse/"
						+ (PropertyValidator.isValid(almKey) ? almKey : almItemId);
				if (PropertyValidator.isValid(desc)) {
					desc = inlineJiraImagesAsDataUris(desc, alm, issueUrl);
				}
				out.put("success", true);
				out.put("description", desc != null ? desc : "");
				out.put("source", "jira");
				return out;
			}
		} catch (Exception ex) {
			LOGGER.error("[live-desc] upstream fetch failed for itemId=" + itemId + " (almAccountId=" + almAccountId + ", isTfs=" + isTfs + ")", ex);
			out.put("success", false);
			out.put("description", cachedDescription);
			out.put("source", isTfs ? "tfs" : "jira");
			out.put("error", "Upstream fetch failed");
			return out;
		}
	}

	private String extractJiraDescriptionFromResponse(String response) {
		if (!PropertyValidator.isValid(response)) {
			return "";
		}
		try {
			JSONObject obj = new JSONObject(response);
			// Prefer server-rendered HTML when present.
			JSONObject rendered = obj.optJSONObject("renderedFields");
			if (rendered != null) {
				String html = rendered.optString("description", null);
				if (PropertyValidator.isValid(html)) {
					return html;
				}
			}
			JSONObject fields = obj.optJSONObject("fields");
			if (fields == null) {
				return "";
			}
			Object raw = fields.opt("description");
			if (raw == null || JSONObject.NULL.equals(raw)) {
				return "";
			}
			// Non-string descriptions fall back to their JSON text.
			if (raw instanceof String) {
				return (String) raw;
			}
			return raw.toString();
		} catch (Exception ex) {
			LOGGER.warn("[live-desc] failed to parse Jira response", ex);
			return "";
		}
	}

	private String inlineJiraImagesAsDataUris(String html, AlmAccount alm, String issueUrl) {
		if (html == null || alm == null || alm.getUrl() == null) {
			return html;
		}
		String jiraBase = alm.getUrl().replaceAll("/+$", "");
		// Match any <img> whose src is relative or rooted at the Jira base URL.
		String escapedBase = java.util.regex.Pattern.quote(jiraBase);
		java.util.regex.Pattern imgPattern = java.util.regex.Pattern
				.compile("<img\\s+([^>]*?)src=([\"'])((?:/|" + escapedBase + "/)[^\"'>]+)\\2([^>]*)>",
						java.util.regex.Pattern.CASE_INSENSITIVE);
		java.util.regex.Matcher m = imgPattern.matcher(html);
		StringBuffer sb = new StringBuffer(html.length());
		while (m.find()) {
			String pre = m.group(1);
			String src = m.group(3);
			String post = m.group(4);
			String alt = extractAttr(pre + " " + post, "alt");
			String label;
			if (alt != null && !alt.isEmpty()) {
				label = alt;
			} else {
				String filename = deriveFilenameFromUrl(src);
				label = (filename != null && !filename.isEmpty()) ? filename : "image";
			}
			String replacement = "[Image: " + escapeHtml(label) + "]";
			m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(replacement));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private String extractAttr(String attrs, String name) {
		if (attrs == null) {
			return null;
		}
		java.util.regex.Pattern p = java.util.regex.Pattern
				.compile("\\b" + java.util.regex.Pattern.quote(name) + "\\s*=\\s*([\"'])([^\"']*)\\1",
						java.util.regex.Pattern.CASE_INSENSITIVE);
		java.util.regex.Matcher m = p.matcher(attrs);
		return m.find() ? m.group(2) : null;
	}

	private String deriveFilenameFromUrl(String url) {
		if (url == null) {
			return null;
		}
		String last = url;
		int slash = last.lastIndexOf('/');
		if (slash >= 0 && slash < last.length() - 1) {
			last = last.substring(slash + 1);
		}
		int q = last.indexOf('?');
		if (q >= 0) {
			last = last.substring(0, q);
		}
		try {
			return java.net.URLDecoder.decode(last, "UTF-8");
		} catch (Exception e) {
			return last;
		}
	}

	private String escapeHtml(String s) {
		if (s == null) {
			return "";
		}
		return s.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("\"", "&quot;")
				.replace("'", "&#39;");
	}

	private String extractTfsDescription(String response) {
		if (!PropertyValidator.isValid(response)) {
			return "";
		}
		try {
			JSONObject obj = new JSONObject(response);
			JSONObject fields = obj.optJSONObject("fields");
			if (fields == null) {
				return "";
			}
			return fields.optString("System.Description", "");
		} catch (Exception ex) {
			LOGGER.warn("[live-desc] failed to parse ADO response", ex);
			return "";
		}
	}

	private void saveKendisOnlyToPIboards(final BacklogItem item, final String releaseTrainId,
			final List<String> removedArtIds, final List<String> removedBoardIds) {

		new Thread(new Runnable() {
			@Override
			public void run() {
		
				releaseTrainService.saveBacklogItemToPi(releaseTrainId, item, null);
						
				if(PropertyValidator.isValid(removedBoardIds)) {
					List<String> ids = new ArrayList<>();
					ids.add(item.getId());
					releaseTrainService.unlinkBacklogItemFromPi(item.getTenant(), true, ids, removedArtIds, removedBoardIds);			
				}
			}
		}).start();
	}

		
	@Override
	@SuppressWarnings("unchecked")
	public Map<String, Object> saveMilestone(HashMap<String, Object> params) {
		Map<String, Object> result = new HashMap<>();

		Map<String, Object> releaseTrain = (Map<String, Object>) params.get("releaseTrain");
		if (releaseTrain == null) {
			result.put("success", false);
			return result;
		}

		String backlogLevelStr = (String) params.get("backlogLevel");
		String releaseTrainId = (String) releaseTrain.get("id");
		User user = null;
		if (PropertyValidator.isValid(UserContextUtil.getUserContext())) {
			user = UserContextUtil.getUserContext().getLoggedInUser();
		}

		String boardId = null;
		if (params.containsKey("boardId")) {
			boardId = (String) params.get("boardId");
		}

		Boolean isProgramBoardMilestone = false;
		if (params.get("isProgramBoardMilestone") instanceof Boolean) {
			isProgramBoardMilestone = (Boolean) params.get("isProgramBoardMilestone");
		}

		Boolean isRoadmapMilestone = false;
		if (params.get("isRoadmapMilestone") instanceof Boolean) {
			isRoadmapMilestone = (Boolean) params.get("isRoadmapMilestone");
		}
		
        Boolean isObjCustomViewMilestone = false;
        if (params.get("isObjCustomViewMilestone") instanceof Boolean) {
        	isObjCustomViewMilestone = (Boolean) params.get("isObjCustomViewMilestone");
       }
		
		Boolean isOkrMilestone = false;
		if (params.get("isOkrMilestone") instanceof Boolean) {
			isOkrMilestone = (Boolean) params.get("isOkrMilestone");
		}

		Map<String, Object> itemMap = (Map<String, Object>) params.get("item");
		String itemId = (String) itemMap.get("id");
		BacklogItem item;

		if (PropertyValidator.isValid(itemId)) {
			item = backlogItemRepository.findById(itemId);
			if (item.getFields() == null) {
				item.setFields(new HashMap<>());
			}
		} else {
			item = new BacklogItem(ObjectId.get().toString(), user);
			item.setFields(new HashMap<>());
			if(isObjCustomViewMilestone) {
				item.linkToObjCustomView(releaseTrainId, Integer.parseInt(backlogLevelStr));
			}else {
				item.linkToRTE(releaseTrainId, Integer.parseInt(backlogLevelStr));
			}
		}

		String field = (String) params.get("field");

		if (PropertyValidator.isValid(field)) {
			String oldTitle = item.getTitle();
			Object value = itemMap.get(field);
			updateField(item, field, value);

			if (params.containsKey("metaMap")) {
				String metaMapJson = (String) params.get("metaMap");
				Gson gson = new GsonBuilder()
						.addSerializationExclusionStrategy(new PushInclusionStrategy())
						.addDeserializationExclusionStrategy(new PushInclusionStrategy()).create();
				Type type = new TypeToken<HashMap<String, Object>>() {
				}.getType();
				HashMap<String, Object> pushMeta = gson.fromJson(metaMapJson, type);
				HashMap<String, Object> pushJson = new HashMap<>();
				if (!pushMeta.isEmpty()) {
					pushJson.put("metaMap", gson.toJson(pushMeta));
				}
				HashMap<String, String> itemData = new HashMap<>();
				itemData.put("id", item.getId());
				itemData.put("key", item.getKendisKey());
				itemData.put("title", oldTitle);
				pushJson.put("data", itemData);
				pushJson.put("push", "Self");
				pushJson.put("action", "milestone-field-update");
				try {
					ObjectMapper mapper = new ObjectMapper();
					PushSender.sendMsg(mapper.writeValueAsString(pushJson));
				} catch (JsonProcessingException e) {
					LOGGER.error(StringUtils.getTraceString(e));
				}
			}
		} else {
			if (itemMap.containsKey("title")) {
				String title = (String) itemMap.get("title");
				title = title.trim();
				if (title.length() > 0) {
					item.setTitle(title);
				}
			}

			if (itemMap.containsKey("description")) {
				// The description of an ALM-linked item is read-only here.
				if (!PropertyValidator.isValid(item.getAlmAccountId())) {
					String description = (String) itemMap.get("description");
					item.setDescription(description);
				} else {
					LOGGER.info("Ignoring description write for ALM-linked item " + item.getId() + " (read-only on modern card)");
				}
			}

			if (itemMap.containsKey("status")) {
				Map<String, Object> statusMap = (Map<String, Object>) itemMap.get("status");
				item.setStatus(new Status((String) statusMap.get("id")));
			}
			
			if (itemMap.containsKey("fields")) {
				Map<String, Object> fieldsMap = (Map<String, Object>) itemMap.get("fields");
				updateFields(item, fieldsMap);
			}

			if (PropertyValidator.isValid(boardId)) {
				linkMilestoneWithBoard(item, boardId, releaseTrainId, isProgramBoardMilestone,
						isRoadmapMilestone, isOkrMilestone, isObjCustomViewMilestone);
			}
		}

		// Handle section relations
		if (params.containsKey("sectionRelations")) {
			List<Map<String, Object>> sectionRelations = (List<Map<String, Object>>) params.get("sectionRelations");
			if (sectionRelations != null && !sectionRelations.isEmpty()) {
				LOGGER.info("Processing section relations for milestone: {}", item.getId());
				
				// Validate section IDs before processing
				List<String> sectionIdsToValidate = sectionRelations.stream()
					.map(relation -> (String) relation.get("baseItemId"))
					.filter(PropertyValidator::isValid)
					.collect(java.util.stream.Collectors.toList());
				
				if (!sectionIdsToValidate.isEmpty()) {
					validateMilestoneSectionIds(sectionIdsToValidate);
				}
				
				// Clear existing section relations and add new ones
				item.setSectionRelations(new ArrayList<>());
				
				for (Map<String, Object> relation : sectionRelations) {
					BaseItemLink sectionLink = new BaseItemLink();
					sectionLink.setLinkType((String) relation.get("linkType"));
					sectionLink.setBaseItemId((String) relation.get("baseItemId"));
					sectionLink.setReleaseTrainId((String) relation.get("releaseTrainId"));
					sectionLink.setIsSystemLink((Boolean) relation.get("isSystemLink"));
					sectionLink.setWeightage(((Number) relation.get("weightage")).doubleValue());
					sectionLink.setArchive((Boolean) relation.get("archive"));
					sectionLink.setTenant((String) relation.get("tenant"));
					sectionLink.setRowStatus((Integer) relation.get("rowStatus"));
					
					item.getSectionRelations().add(sectionLink);
					LOGGER.info("Added section relation: {} -> {}", sectionLink.getBaseItemId(), item.getId());
				}
			}
		}

		// Handle board teams
		if (params.containsKey("boardTeams")) {
			List<Map<String, Object>> boardTeamsList = (List<Map<String, Object>>) params.get("boardTeams");
			if (boardTeamsList != null) {
				List<com.bradevan.safe.persistence.entity.BoardTeam> boardTeams = new ArrayList<>();
				for (Map<String, Object> teamMap : boardTeamsList) {
					com.bradevan.safe.persistence.entity.BoardTeam bt = new com.bradevan.safe.persistence.entity.BoardTeam();
					bt.setSessionId((String) teamMap.get("sessionId"));
					bt.setTeamId((String) teamMap.get("teamId"));
					bt.setTeamTitle((String) teamMap.get("teamTitle"));
					boardTeams.add(bt);
				}
				item.setBoardTeams(boardTeams);
			}
		}

		item = backlogItemRepository.save(item);
		result.put("success", true);
		result.put("item", item);
		return result;
	}
}
