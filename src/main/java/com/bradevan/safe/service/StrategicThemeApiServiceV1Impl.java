package com.bradevan.safe.service;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.bradevan.safe.controller.api.dto.ApiV1PagedResponse;
import com.bradevan.safe.controller.api.dto.ApiV1Response;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.exception.ApiV1ResourceNotFoundException;
import com.bradevan.safe.exception.KendisException;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BaseEntity;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.FieldEntity;
import com.bradevan.safe.persistence.entity.Fields;
import com.bradevan.safe.persistence.entity.FieldsLayout;
import com.bradevan.safe.persistence.entity.ItemType;
import com.bradevan.safe.persistence.entity.ItemTypeScheme;
import com.bradevan.safe.persistence.entity.ObjectiveCustomView;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.StrategicThemesPortfolio;
import com.bradevan.safe.persistence.entity.UserApiKey;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.entity.dto.UserContextDTO;
import com.bradevan.safe.persistence.repository.BacklogItemRepository;
import com.bradevan.safe.persistence.repository.BaseItemLinkRepository;
import com.bradevan.safe.persistence.repository.BaseItemRepository;
import com.bradevan.safe.persistence.repository.ConversationRepository;
import com.bradevan.safe.persistence.repository.ItemTypeRepository;
import com.bradevan.safe.persistence.repository.ItemTypeSchemeRepository;
import com.bradevan.safe.persistence.repository.ObjectiveCustomViewRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.StrategicThemesPortfolioRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.utils.ApiV1CustomFieldFormatter;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.TenantContextUtil;
import com.bradevan.safe.utils.UserContextUtil;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.AggregationResults;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("StrategicThemeApiServiceV1")
@Transactional(readOnly = true)
public class StrategicThemeApiServiceV1Impl implements StrategicThemeApiServiceV1 {

	private static final Logger LOGGER = LoggerFactory.getLogger(StrategicThemeApiServiceV1Impl.class);

	@Autowired
	private ThemesPortfolioService themesPortfolioService;

	@Autowired
	private ObjectiveService objectiveService;

	@Autowired
	private StrategicThemesPortfolioRepository strategicThemesPortfolioRepository;

	@Autowired
	private ObjectiveCustomViewRepository objectiveCustomViewRepository;

	@Autowired
	private BaseItemRepository baseItemRepository;

	@Autowired
	private BaseItemLinkRepository baseItemLinkRepository;

	@Autowired
	private BacklogItemRepository backlogItemRepository;

	@Autowired
	private StatusRepository statusRepository;

	@Autowired
	private ItemTypeRepository itemTypeRepository;

	@Autowired
	private ItemTypeSchemeRepository itemTypeSchemeRepository;

	@Autowired
	private ConversationRepository conversationRepository;

	@Autowired
	private WorkSpaceRepository workSpaceRepository;

	@Autowired
	private SessionRepository sessionRepository;

	@Autowired
	private MongoTemplate mongoTemplate;

	/**
	 * Write-expiry (minutes) of the per-tenant {@link OkrFieldIds} cache. Field IDs
	 * are tenant-scoped configuration of the "KR" / "Objective" item type schemes.
	 */
	private static final int FIELD_ID_CACHE_TTL_MIN = 30;

	/**
	 * Holds the field IDs needed to resolve V1.1 scalar fields (criteria / metric /
	 * timePeriod / startDate / endDate / responsible) from the item type scheme
	 * field configuration. Field IDs are tenant-scoped, so they are cached
	 * per-tenant.
	 */
	private static final class OkrFieldIds {
		String krCriteriaFieldId;
		String krStartFieldId;
		String krTargetFieldId;
		String krUnitFieldId;
		String krProgressFieldId;
		String krTimePeriodFieldId;
		String objTimePeriodFieldId;
		String objStartDateFieldId;
		String objEndDateFieldId;
		String objEndTimePeriodFieldId;
		String objResponsibleFieldId;
		String krStartDateFieldId;
		String krEndDateFieldId;
		String krEndTimePeriodFieldId;
		String krResponsibleFieldId;
	}

	private final Cache<String, OkrFieldIds> fieldIdsByTenant = CacheBuilder.newBuilder()
			.expireAfterWrite(FIELD_ID_CACHE_TTL_MIN, TimeUnit.MINUTES).build();

	/** Shared empty instance for the "no tenant context" branch. */
	private static final OkrFieldIds EMPTY_FIELD_IDS = new OkrFieldIds();

	/**
	 * Per-request prefetched OKR enrichment data. Resolves the per-item lookups
	 * ({@code lastComment}, {@code association} and {@code linkedItemDetails}) as
	 * one batched query per field instead of one query per row.
	 *
	 * <p>
	 * The prefetch is built once by the page-building call site (e.g.
	 * {@code getKeyResultsForObjective}) and threaded into the per-item
	 * {@code buildKeyResultResponse} / {@code buildObjectiveResponse} /
	 * {@code buildObjectiveGroupResponse} helpers. Those helpers resolve a field
	 * inline only when no prefetch is passed at all.
	 */
	private static final class OkrPrefetch {
		final OkrFieldIds fieldIds;
		final Map<String, Map<String, Object>> lastComments;
		final Map<String, String> associations;
		final Map<String, List<HashMap<String, Object>>> linkedItemDetails;

		OkrPrefetch(OkrFieldIds fieldIds, Map<String, Map<String, Object>> lastComments, Map<String, String> associations,
				Map<String, List<HashMap<String, Object>>> linkedItemDetails) {
			this.fieldIds = fieldIds != null ? fieldIds : EMPTY_FIELD_IDS;
			this.lastComments = lastComments != null ? lastComments : Collections.emptyMap();
			this.associations = associations != null ? associations : Collections.emptyMap();
			this.linkedItemDetails = linkedItemDetails != null ? linkedItemDetails : Collections.emptyMap();
		}
	}

	/**
	 * Installs an authenticated SecurityContext (role {@code ROLE_API}) for the API
	 * key holder's user, carrying the key's tenant in the user context.
	 */
	private void setupApiUserContext(UserApiKey userApiKey) {
		if (userApiKey == null) {
			return;
		}
		SecureUser secureUser = new SecureUser(userApiKey.getUserId(), "");
		UserContextDTO userContext = new UserContextDTO();
		userContext.getContextMap().put("tenant", userApiKey.getTenant());
		secureUser.setUserContextDTO(userContext);

		Authentication auth = new UsernamePasswordAuthenticationToken(secureUser, "",
				Collections.singletonList(new SimpleGrantedAuthority("ROLE_API")));
		SecurityContextHolder.getContext().setAuthentication(auth);
	}

	// ═══════════════════════════════════════════════════════════════════════════════════════════
	// Strategic Theme Portfolios
	// ═══════════════════════════════════════════════════════════════════════════════════════════

	@Override
	public ApiV1PagedResponse getStrategicThemePortfolioList(UserApiKey userApiKey, String fields, int startAt,
			int pageLimit) {
		setupApiUserContext(userApiKey);
		LOGGER.debug("Fetching strategic theme portfolios - startAt: {}, pageLimit: {}, fields: {}", startAt, pageLimit,
				fields);

		List<StrategicThemesPortfolio> allPortfolios = strategicThemesPortfolioRepository.findAll();
		if (allPortfolios == null) {
			allPortfolios = new ArrayList<>();
		}

		int total = allPortfolios.size();
		int fromIndex = Math.min(startAt, total);
		int toIndex = Math.min(startAt + pageLimit, total);
		List<StrategicThemesPortfolio> page = allPortfolios.subList(fromIndex, toIndex);

		Set<String> fieldSet = parseFieldSet(fields);
		List<HashMap<String, Object>> dataList = new ArrayList<>();
		for (StrategicThemesPortfolio portfolio : page) {
			dataList.add(buildStrategicThemePortfolioResponse(portfolio, fieldSet));
		}

		return buildPaginatedResponse(dataList, startAt, pageLimit, total);
	}

	@Override
	public ApiV1Response getStrategicThemePortfolioByKeyOrId(UserApiKey userApiKey, String keyOrId, String fields) {
		requireNonBlank("keyOrId", keyOrId);
		setupApiUserContext(userApiKey);
		LOGGER.debug("Fetching strategic theme portfolio by key or ID: {}", sanitizeForLog(keyOrId));

		StrategicThemesPortfolio portfolio = resolvePortfolio(keyOrId);
		if (portfolio == null) {
			throw new ApiV1ResourceNotFoundException("No Strategic Theme Portfolio found with the given ID or key.");
		}

		Set<String> fieldSet = parseFieldSet(fields);
		return new ApiV1Response(buildStrategicThemePortfolioResponse(portfolio, fieldSet));
	}

	// ═══════════════════════════════════════════════════════════════════════════════════════════
	// Strategic Themes in Portfolio
	// ═══════════════════════════════════════════════════════════════════════════════════════════

	@Override
	public ApiV1PagedResponse getStrategicThemesInPortfolio(UserApiKey userApiKey, String portfolioKeyOrId, String fields,
			int startAt, int pageLimit) {
		requireNonBlank("portfolioKeyOrId", portfolioKeyOrId);
		setupApiUserContext(userApiKey);
		LOGGER.debug("Fetching strategic themes in portfolio: {}", sanitizeForLog(portfolioKeyOrId));

		StrategicThemesPortfolio portfolio = resolvePortfolio(portfolioKeyOrId);
		if (portfolio == null || portfolio.isArchive()) {
			throw new ApiV1ResourceNotFoundException("No Strategic Theme Portfolio found with the given ID or key.");
		}

		List<String> linkedViewIds = portfolio.getLinkedCustomViews();
		if (!PropertyValidator.isValid(linkedViewIds) || linkedViewIds.isEmpty()) {
			return buildPaginatedResponse(new ArrayList<>(), startAt, pageLimit, 0);
		}

		List<ObjectiveCustomView> views = objectiveCustomViewRepository.findAllByIdInAndRowStatus(linkedViewIds, 0);
		if (views == null) {
			views = new ArrayList<>();
		}

		int total = views.size();
		int fromIndex = Math.min(startAt, total);
		int toIndex = Math.min(startAt + pageLimit, total);
		List<ObjectiveCustomView> page = views.subList(fromIndex, toIndex);

		Set<String> fieldSet = parseFieldSet(fields);
		List<HashMap<String, Object>> dataList = new ArrayList<>();
		for (ObjectiveCustomView view : page) {
			dataList.add(buildStrategicThemeResponse(view, fieldSet));
		}

		return buildPaginatedResponse(dataList, startAt, pageLimit, total);
	}

	// ═══════════════════════════════════════════════════════════════════════════════════════════
	// Strategic Themes
	// ═══════════════════════════════════════════════════════════════════════════════════════════

	@Override
	public ApiV1PagedResponse getStrategicThemeList(UserApiKey userApiKey, String fields, int startAt, int pageLimit) {
		setupApiUserContext(userApiKey);
		LOGGER.debug("Fetching strategic themes - startAt: {}, pageLimit: {}, fields: {}", startAt, pageLimit, fields);

		List<ObjectiveCustomView> allViews = objectiveCustomViewRepository
				.findByReleaseTrainIdIsNullAndRowStatus(0);
		if (allViews == null) {
			allViews = new ArrayList<>();
		}

		int total = allViews.size();
		int fromIndex = Math.min(startAt, total);
		int toIndex = Math.min(startAt + pageLimit, total);
		List<ObjectiveCustomView> page = allViews.subList(fromIndex, toIndex);

		Set<String> fieldSet = parseFieldSet(fields);
		List<HashMap<String, Object>> dataList = new ArrayList<>();
		for (ObjectiveCustomView view : page) {
			dataList.add(buildStrategicThemeResponse(view, fieldSet));
		}

		return buildPaginatedResponse(dataList, startAt, pageLimit, total);
	}

	@Override
	public ApiV1Response getStrategicThemeByKeyOrId(UserApiKey userApiKey, String keyOrId, String fields) {
		requireNonBlank("keyOrId", keyOrId);
		setupApiUserContext(userApiKey);
		LOGGER.debug("Fetching strategic theme by key or ID: {}", sanitizeForLog(keyOrId));

		ObjectiveCustomView theme = resolveTheme(keyOrId);
		if (theme == null) {
			throw new ApiV1ResourceNotFoundException("No Strategic Theme found with the given ID or key.");
		}

		Set<String> fieldSet = parseFieldSet(fields);
		return new ApiV1Response(buildStrategicThemeResponse(theme, fieldSet));
	}

	// ═══════════════════════════════════════════════════════════════════════════════════════════
	// Objective Groups in Strategic Theme
	// ═══════════════════════════════════════════════════════════════════════════════════════════

	/**
	 * V1.1: key, sequence, status, objectivesCount fields; level=1.
	 */
	@Override
	public ApiV1PagedResponse getObjectiveGroupsInStrategicTheme(UserApiKey userApiKey, String themeKeyOrId,
			String fields, int startAt, int pageLimit) {
		requireNonBlank("themeKeyOrId", themeKeyOrId);
		setupApiUserContext(userApiKey);
		LOGGER.debug("Fetching objective groups in strategic theme: {}", sanitizeForLog(themeKeyOrId));

		ObjectiveCustomView theme = resolveTheme(themeKeyOrId);
		if (theme == null || theme.getRowStatus() != 0) {
			throw new ApiV1ResourceNotFoundException("No Strategic Theme found with the given ID or key.");
		}

		List<String> themeIds = new ArrayList<>();
		themeIds.add(theme.getId());

		Map<String, Object> result;
		try {
			result = objectiveService.getObjectiveGroupsWithThemes(themeIds);
		} catch (Exception e) {
			throw new KendisException("Error fetching objective groups for theme: " + themeKeyOrId);
		}

		List<HashMap<String, Object>> groupDataList = new ArrayList<>();

		if (PropertyValidator.isValid(result) && result.containsKey("themes")) {
			@SuppressWarnings("unchecked")
			Map<String, Object> themes = (Map<String, Object>) result.get("themes");
			if (themes.containsKey(theme.getId())) {
				@SuppressWarnings("unchecked")
				Map<String, Object> themeData = (Map<String, Object>) themes.get(theme.getId());
				@SuppressWarnings("unchecked")
				List<Map<String, Object>> objectiveGroups = (List<Map<String, Object>>) themeData.get("objectiveGroups");

				if (PropertyValidator.isValid(objectiveGroups)) {
					List<String> groupIds = objectiveGroups.stream().filter(g -> g.get("id") != null)
							.map(g -> String.valueOf(g.get("id"))).collect(Collectors.toList());
					Map<String, Double> completionMap = computeCompletionMap(groupIds);

					Set<String> fieldSet = parseFieldSet(fields);
					OkrPrefetch prefetch = buildOkrPrefetchForGroups(objectiveGroups, fieldSet);
					for (Map<String, Object> group : objectiveGroups) {
						groupDataList.add(buildObjectiveGroupResponse(group, fieldSet, completionMap, prefetch));
					}
				}
			}
		}

		int total = groupDataList.size();
		int fromIndex = Math.min(startAt, total);
		int toIndex = Math.min(startAt + pageLimit, total);
		List<HashMap<String, Object>> page = groupDataList.subList(fromIndex, toIndex);

		return buildPaginatedResponse(new ArrayList<>(page), startAt, pageLimit, total);
	}

	// ═══════════════════════════════════════════════════════════════════════════════════════════
	// Strategic Theme Progress
	// ═══════════════════════════════════════════════════════════════════════════════════════════

	@Override
	public ApiV1Response getStrategicThemeProgress(UserApiKey userApiKey, String themeKeyOrId) {
		requireNonBlank("themeKeyOrId", themeKeyOrId);
		setupApiUserContext(userApiKey);
		LOGGER.debug("Fetching progress for strategic theme: {}", sanitizeForLog(themeKeyOrId));

		ObjectiveCustomView theme = resolveTheme(themeKeyOrId);
		if (theme == null) {
			throw new ApiV1ResourceNotFoundException("No Strategic Theme found with the given ID or key.");
		}

		List<String> themeIds = new ArrayList<>();
		themeIds.add(theme.getId());

		Map<String, Object> progressResult;
		try {
			progressResult = objectiveService.getThemesProgress(themeIds, null, null, null);
		} catch (Exception e) {
			throw new KendisException("Error fetching progress for theme: " + themeKeyOrId);
		}

		HashMap<String, Object> progressData = new LinkedHashMap<>();
		progressData.put("id", theme.getId());
		progressData.put("key", theme.getKey());
		progressData.put("title", theme.getTitle());

		if (PropertyValidator.isValid(progressResult) && progressResult.containsKey(theme.getId())) {
			@SuppressWarnings("unchecked")
			Map<String, Object> themeProgress = (Map<String, Object>) progressResult.get(theme.getId());
			progressData.put("themeProgress", themeProgress.get("themeProgress"));
			progressData.put("groupsProgress", themeProgress.get("groupsProgress"));
		} else {
			progressData.put("themeProgress", "0.00");
			progressData.put("groupsProgress", new HashMap<>());
		}

		return new ApiV1Response(progressData);
	}

	// ═══════════════════════════════════════════════════════════════════════════════════════════
	// Objectives in Group
	// ═══════════════════════════════════════════════════════════════════════════════════════════

	/**
	 * V1.1: level=2, type="Objective", completionPct, timePeriod, keyResultsCount
	 * (excludes archives).
	 */
	@Override
	public ApiV1PagedResponse getObjectivesInGroup(UserApiKey userApiKey, String groupId, String fields, int startAt,
			int pageLimit) {
		requireNonBlank("groupId", groupId);
		setupApiUserContext(userApiKey);
		LOGGER.debug("Fetching objectives in group: {}", sanitizeForLog(groupId));

		HashMap<String, Object> requestBody = new HashMap<>();
		requestBody.put("groupId", groupId);

		BaseItem group = null;
		String tenant = TenantContextUtil.resolveCurrentTenant();
		if (PropertyValidator.isValid(tenant)) {
			try {
				group = baseItemRepository.findByIdAndTenant(groupId, tenant);
			} catch (IllegalArgumentException e) {
				LOGGER.debug("Objective group lookup by ID failed (invalid format): {}", sanitizeForLog(groupId));
			}
		} else {
			LOGGER.warn("Objective group lookup rejected — no tenant context: {}", sanitizeForLog(groupId));
		}
		if (!PropertyValidator.isValid(group) || group.isArchive()) {
			throw new ApiV1ResourceNotFoundException("No Objective Group found with the given ID.");
		}

		List<BaseItemLink> groupLinks = group.getBaseItemLinks();
		List<HashMap<String, Object>> objectiveDataList = new ArrayList<>();
		Set<String> fieldSet = parseFieldSet(fields);
		FieldsLayout objLayout = resolveObjLayoutFromGroup(group);
		String groupType = resolveGroupType(group);

		List<String> groupIdList = Arrays.asList(groupId);
		Map<String, Double> completionMap = computeCompletionMap(groupIdList);

		if (PropertyValidator.isValid(groupLinks)) {
			List<String> objectiveIds = groupLinks.stream()
					.filter(link -> PropertyValidator.isValid(link) && PropertyValidator.isValid(link.getBaseItemId())
							&& !link.isArchive() && PropertyValidator.isValid(link.getLinkType())
							&& EnumKendis.CHILD_GROUP_OBJECTIVE.getCode().equals(link.getLinkType()))
					.map(BaseItemLink::getBaseItemId).filter(id -> PropertyValidator.isValid(id))
					.collect(Collectors.toList());

			if (!objectiveIds.isEmpty()) {
				List<BaseItem> objectives = baseItemRepository.findByIdIn(objectiveIds);
				if (PropertyValidator.isValid(objectives)) {
					List<BaseItem> live = new ArrayList<>(objectives.size());
					for (BaseItem o : objectives)
						if (o != null && !o.isArchive())
							live.add(o);
					live.sort((a, b) -> {
						Double seqA = a.getSequence() != null ? a.getSequence().doubleValue() : 0;
						Double seqB = b.getSequence() != null ? b.getSequence().doubleValue() : 0;
						return seqA.compareTo(seqB);
					});
					OkrPrefetch prefetch = buildOkrPrefetch(live, fieldSet);
					for (BaseItem objective : live) {
						objectiveDataList.add(buildObjectiveResponse(objective, fieldSet, group.getTitle(), group.getId(),
								groupType, completionMap, objLayout, prefetch));
					}
				}
			}
		}

		int total = objectiveDataList.size();
		int fromIndex = Math.min(startAt, total);
		int toIndex = Math.min(startAt + pageLimit, total);
		List<HashMap<String, Object>> page = objectiveDataList.subList(fromIndex, toIndex);

		return buildPaginatedResponse(new ArrayList<>(page), startAt, pageLimit, total);
	}

	// ═══════════════════════════════════════════════════════════════════════════════════════════
	// Objective
	// ═══════════════════════════════════════════════════════════════════════════════════════════

	/**
	 * V1.1: level=2, completionPct, timePeriod, keyResultsCount (excludes archives).
	 */
	@Override
	public ApiV1Response getObjectiveById(UserApiKey userApiKey, String objectiveIdOrKey, String fields) {
		requireNonBlank("objectiveIdOrKey", objectiveIdOrKey);
		setupApiUserContext(userApiKey);
		LOGGER.debug("Fetching objective by ID or key: {}", sanitizeForLog(objectiveIdOrKey));

		BaseItem objective = resolveBaseItem(objectiveIdOrKey);
		if (!PropertyValidator.isValid(objective) || objective.isArchive()) {
			throw new ApiV1ResourceNotFoundException("No Objective found with the given ID or key.");
		}

		Map<String, Double> completionMap = new HashMap<>();
		String parentGroupId = findParentGroupId(objective);
		String parentGroupName = null;
		String parentGroupType = null;
		com.bradevan.safe.persistence.entity.FieldsLayout objLayout = null;
		if (PropertyValidator.isValid(parentGroupId)) {
			BaseItem parentGroup = baseItemRepository.findOne(parentGroupId);
			if (PropertyValidator.isValid(parentGroup)) {
				parentGroupName = parentGroup.getTitle();
				parentGroupType = resolveGroupType(parentGroup);
				objLayout = resolveObjLayoutFromGroup(parentGroup);
			}
			List<String> groupIdList = Arrays.asList(parentGroupId);
			completionMap = computeCompletionMap(groupIdList);
		}

		Set<String> fieldSet = parseFieldSet(fields);
		OkrPrefetch prefetch = buildOkrPrefetch(
				java.util.Collections.singletonList(objective), fieldSet);
		HashMap<String, Object> responseData = buildObjectiveResponse(objective, fieldSet, parentGroupName,
				parentGroupId, parentGroupType, completionMap, objLayout, prefetch);

		return new ApiV1Response(responseData);
	}

	// ═══════════════════════════════════════════════════════════════════════════════════════════
	// Key Results for Objective
	// ═══════════════════════════════════════════════════════════════════════════════════════════

	/**
	 * V1.1: level=3, type="Key Result", criteria, metric, timePeriod, completionPct
	 * (excludes archives).
	 */
	@Override
	public ApiV1PagedResponse getKeyResultsForObjective(UserApiKey userApiKey, String objectiveIdOrKey, String fields,
			int startAt, int pageLimit) {
		requireNonBlank("objectiveIdOrKey", objectiveIdOrKey);
		setupApiUserContext(userApiKey);
		LOGGER.debug("Fetching key results for objective: {}", sanitizeForLog(objectiveIdOrKey));

		BaseItem objective = resolveBaseItem(objectiveIdOrKey);
		if (!PropertyValidator.isValid(objective) || objective.isArchive()) {
			throw new ApiV1ResourceNotFoundException("No Objective found with the given ID or key.");
		}

		FieldsLayout krLayout = null;
		String objParentGroupId = findParentGroupId(objective);
		if (PropertyValidator.isValid(objParentGroupId)) {
			BaseItem objParentGroup = baseItemRepository.findOne(objParentGroupId);
			if (PropertyValidator.isValid(objParentGroup)) {
				krLayout = resolveKrLayoutFromGroup(objParentGroup);
			}
		}

		List<String> krIds = new ArrayList<>();
		List<BaseItemLink> objLinks = objective.getBaseItemLinks();
		if (PropertyValidator.isValid(objLinks)) {
			for (BaseItemLink link : objLinks) {
				if (PropertyValidator.isValid(link) && PropertyValidator.isValid(link.getBaseItemId())
						&& !link.isArchive()
						&& (EnumKendis.CHILD_OBJECTIVE.getCode().equals(link.getLinkType())
								|| EnumKendis.PARENT_OKR.getCode().equals(link.getLinkType()))) {
					krIds.add(link.getBaseItemId());
				}
			}
		}

		Map<String, Double> completionMap = new HashMap<>();
		String parentGroupId = findParentGroupId(objective);
		if (PropertyValidator.isValid(parentGroupId)) {
			List<String> groupIdList = Arrays.asList(parentGroupId);
			completionMap = computeCompletionMap(groupIdList);
		}

		List<HashMap<String, Object>> krDataList = new ArrayList<>();
		Set<String> fieldSet = parseFieldSet(fields);

		if (!krIds.isEmpty()) {
			List<BaseItem> krs = baseItemRepository.findByIdIn(krIds);
			if (PropertyValidator.isValid(krs)) {
				List<BaseItem> live = new ArrayList<>(krs.size());
				for (BaseItem k : krs)
					if (k != null && !k.isArchive() && !isObjectiveItem(k))
						live.add(k);
				live.sort((a, b) -> {
					Double seqA = a.getSequence() != null ? a.getSequence().doubleValue() : 0;
					Double seqB = b.getSequence() != null ? b.getSequence().doubleValue() : 0;
					return seqA.compareTo(seqB);
				});
				OkrPrefetch prefetch = buildOkrPrefetch(live, fieldSet);
				for (BaseItem kr : live) {
					krDataList.add(buildKeyResultResponse(kr, fieldSet, completionMap, krLayout, prefetch));
				}
			}
		}

		int total = krDataList.size();
		int fromIndex = Math.min(startAt, total);
		int toIndex = Math.min(startAt + pageLimit, total);
		List<HashMap<String, Object>> page = krDataList.subList(fromIndex, toIndex);

		return buildPaginatedResponse(new ArrayList<>(page), startAt, pageLimit, total);
	}

	// ═══════════════════════════════════════════════════════════════════════════════════════════
	// Child Objectives for Objective (sub-objectives linked via CHILD_OBJECTIVE / PARENT_OKR)
	// One-level walk, like the /objectives/{idOrKey}/key-results endpoint.
	// ═══════════════════════════════════════════════════════════════════════════════════════════

	@Override
	public ApiV1PagedResponse getChildObjectivesForObjective(UserApiKey userApiKey, String objectiveIdOrKey,
			String fields, int startAt, int pageLimit) {
		requireNonBlank("objectiveIdOrKey", objectiveIdOrKey);
		setupApiUserContext(userApiKey);
		LOGGER.debug("Fetching child objectives for objective: {}", sanitizeForLog(objectiveIdOrKey));

		BaseItem objective = resolveBaseItem(objectiveIdOrKey);
		if (!PropertyValidator.isValid(objective) || objective.isArchive()) {
			throw new ApiV1ResourceNotFoundException("No Objective found with the given ID or key.");
		}

		// Child objectives take objLayout, group name/type and completion from the
		// parent's group.
		FieldsLayout objLayout = null;
		String parentGroupId = findParentGroupId(objective);
		String objParentGroupName = null;
		String objParentGroupType = null;
		Map<String, Double> completionMap = new HashMap<>();
		if (PropertyValidator.isValid(parentGroupId)) {
			BaseItem parentGroup = baseItemRepository.findOne(parentGroupId);
			if (PropertyValidator.isValid(parentGroup)) {
				objParentGroupName = parentGroup.getTitle();
				objParentGroupType = resolveGroupType(parentGroup);
				objLayout = resolveObjLayoutFromGroup(parentGroup);
			}
			completionMap = computeCompletionMap(Arrays.asList(parentGroupId));
		}

		List<String> childIds = new ArrayList<>();
		List<BaseItemLink> objLinks = objective.getBaseItemLinks();
		if (PropertyValidator.isValid(objLinks)) {
			for (BaseItemLink link : objLinks) {
				if (PropertyValidator.isValid(link) && PropertyValidator.isValid(link.getBaseItemId())
						&& !link.isArchive()
						&& (EnumKendis.CHILD_OBJECTIVE.getCode().equals(link.getLinkType())
								|| EnumKendis.PARENT_OKR.getCode().equals(link.getLinkType()))) {
					childIds.add(link.getBaseItemId());
				}
			}
		}

		List<HashMap<String, Object>> childObjectivesPage = new ArrayList<>();
		Set<String> fieldSet = parseFieldSet(fields);
		int total = 0;

		if (!childIds.isEmpty()) {
			List<BaseItem> children = baseItemRepository.findByIdIn(childIds);
			if (PropertyValidator.isValid(children)) {
				// Filter out archived and non-Objective items before pagination, since the
				// same link types also reach Key Results; otherwise the total would count them.
				List<BaseItem> visible = new ArrayList<>(children.size());
				for (BaseItem child : children) {
					if (child == null || child.isArchive())
						continue;
					if (!isObjectiveItem(child))
						continue;
					visible.add(child);
				}
				visible.sort((a, b) -> {
					Double seqA = a.getSequence() != null ? a.getSequence().doubleValue() : 0;
					Double seqB = b.getSequence() != null ? b.getSequence().doubleValue() : 0;
					return seqA.compareTo(seqB);
				});
				total = visible.size();
				int fromIndex = Math.min(startAt, total);
				int toIndex = Math.min(startAt + pageLimit, total);
				List<BaseItem> slice = visible.subList(fromIndex, toIndex);
				OkrPrefetch prefetch = buildOkrPrefetch(slice, fieldSet);
				for (BaseItem child : slice) {
					childObjectivesPage.add(buildObjectiveResponse(child, fieldSet, objParentGroupName, parentGroupId,
							objParentGroupType, completionMap, objLayout, prefetch));
				}
			}
		}

		return buildPaginatedResponse(childObjectivesPage, startAt, pageLimit, total);
	}

	/**
	 * Returns {@code true} when the BaseItem is an Objective of any sub-type.
	 * Excludes Objective Groups and Key Results.
	 *
	 * <p>
	 * The {@code type} field is checked first; the item type title is the fallback
	 * when {@code type} is unset or inconclusive.
	 */
	private boolean isObjectiveItem(BaseItem item) {
		if (item == null) return false;
		String t = item.getType();
		if (PropertyValidator.isValid(t)) {
			if (t.startsWith("Objective-Group")) return false;
			if (t.startsWith("Objective")) return true;
			if ("KR".equalsIgnoreCase(t)) return false;
		}
		if (PropertyValidator.isValid(item.getItemType()) && PropertyValidator.isValid(item.getItemType().getTitle())) {
			return "Objective".equalsIgnoreCase(item.getItemType().getTitle());
		}
		return false;
	}

	// ═══════════════════════════════════════════════════════════════════════════════════════════
	// Key Result
	// ═══════════════════════════════════════════════════════════════════════════════════════════

	/**
	 * V1.1: level=3, type="Key Result", criteria, metric, timePeriod, completionPct
	 */
	@Override
	public ApiV1Response getKeyResultById(UserApiKey userApiKey, String krIdOrKey, String fields) {
		requireNonBlank("krIdOrKey", krIdOrKey);
		setupApiUserContext(userApiKey);
		LOGGER.debug("Fetching key result by ID or key: {}", sanitizeForLog(krIdOrKey));

		BaseItem kr = resolveBaseItem(krIdOrKey);
		if (!PropertyValidator.isValid(kr) || kr.isArchive()) {
			throw new ApiV1ResourceNotFoundException("No Key Result found with the given ID or key.");
		}

		Map<String, Double> completionMap = new HashMap<>();
		FieldsLayout krFieldsLayout = null;
		String parentObjId = null;
		List<BaseItemLink> krLinks = kr.getBaseItemLinks();
		if (PropertyValidator.isValid(krLinks)) {
			for (BaseItemLink link : krLinks) {
				if (PropertyValidator.isValid(link) && EnumKendis.PARENT_OBJECTIVE.getCode().equals(link.getLinkType())
						&& PropertyValidator.isValid(link.getBaseItemId())) {
					parentObjId = link.getBaseItemId();
					break;
				}
			}
		}
		if (PropertyValidator.isValid(parentObjId)) {
			BaseItem parentObj = baseItemRepository.findOne(parentObjId);
			if (PropertyValidator.isValid(parentObj)) {
				String parentGroupId = findParentGroupId(parentObj);
				if (PropertyValidator.isValid(parentGroupId)) {
					BaseItem parentGroup = baseItemRepository.findOne(parentGroupId);
					if (PropertyValidator.isValid(parentGroup)) {
						krFieldsLayout = resolveKrLayoutFromGroup(parentGroup);
					}
					List<String> groupIdList = Arrays.asList(parentGroupId);
					completionMap = computeCompletionMap(groupIdList);
				}
			}
		}

		Set<String> fieldSet = parseFieldSet(fields);
		OkrPrefetch prefetch = buildOkrPrefetch(java.util.Collections.singletonList(kr), fieldSet);
		HashMap<String, Object> responseData = buildKeyResultResponse(kr, fieldSet, completionMap, krFieldsLayout,
				prefetch);
		return new ApiV1Response(responseData);
	}

	// ═══════════════════════════════════════════════════════════════════════════════════════════
	// Board OKR Items
	// ═══════════════════════════════════════════════════════════════════════════════════════════

	@Override
	public ApiV1PagedResponse getBoardOkrs(UserApiKey userApiKey, String boardId, String fields, int startAt,
			int pageLimit) {
		requireNonBlank("boardId", boardId);
		setupApiUserContext(userApiKey);
		LOGGER.debug("Fetching OKRs for board: {}", sanitizeForLog(boardId));

		List<BaseItemLink> sessionLinks = baseItemLinkRepository.findBySessionId(boardId);
		List<BaseItemLink> groupLinks = sessionLinks.stream()
				.filter(link -> PropertyValidator.isValid(link) && "Objective-Group".equals(link.getType()))
				.filter(link -> !link.isArchive()).collect(Collectors.toList());

		List<BaseItem> groups = new ArrayList<>();
		if (!groupLinks.isEmpty()) {
			groups = baseItemRepository.findByBaseItemLinksInOrderBySequenceAsc(groupLinks);
		}

		List<String> objectiveIds = new ArrayList<>();
		for (BaseItem group : groups) {
			if (group == null || group.isArchive())
				continue;
			List<BaseItemLink> links = group.getBaseItemLinks();
			if (!PropertyValidator.isValid(links))
				continue;

			for (BaseItemLink link : links) {
				if (PropertyValidator.isValid(link) && PropertyValidator.isValid(link.getBaseItemId()) && !link.isArchive()
						&& EnumKendis.CHILD_GROUP_OBJECTIVE.getCode().equals(link.getLinkType())) {
					objectiveIds.add(link.getBaseItemId());
				}
			}
		}

		com.bradevan.safe.persistence.entity.FieldsLayout boardObjLayout = null;
		com.bradevan.safe.persistence.entity.FieldsLayout boardKrLayout = null;
		for (BaseItem g : groups) {
			if (PropertyValidator.isValid(g.getLinkedCustomView())) {
				boardObjLayout = resolveObjLayoutFromGroup(g);
				boardKrLayout = resolveKrLayoutFromGroup(g);
				break;
			}
		}

		List<HashMap<String, Object>> okrDataList = new ArrayList<>();
		Set<String> fieldSet = parseFieldSet(fields);

		if (!objectiveIds.isEmpty()) {
			List<BaseItem> objectives = baseItemRepository.findByIdIn(objectiveIds);
			List<String> krIds = new ArrayList<>();

			if (PropertyValidator.isValid(objectives)) {
				for (BaseItem obj : objectives) {
					if (obj.isArchive())
						continue;
					okrDataList.add(buildBoardOkrItemResponse(obj, fieldSet, boardObjLayout));

					if (PropertyValidator.isValid(obj.getBaseItemLinks())) {
						for (BaseItemLink link : obj.getBaseItemLinks()) {
							if (PropertyValidator.isValid(link) && PropertyValidator.isValid(link.getBaseItemId())
									&& !link.isArchive()
									&& (EnumKendis.CHILD_OBJECTIVE.getCode().equals(link.getLinkType())
											|| EnumKendis.PARENT_OKR.getCode().equals(link.getLinkType()))) {
								krIds.add(link.getBaseItemId());
							}
						}
					}
				}
			}

			if (!krIds.isEmpty()) {
				List<BaseItem> krs = baseItemRepository.findByIdIn(krIds);
				if (PropertyValidator.isValid(krs)) {
					for (BaseItem kr : krs) {
						if (kr.isArchive())
							continue;
						okrDataList.add(buildBoardOkrItemResponse(kr, fieldSet, boardKrLayout));
					}
				}
			}
		}

		int total = okrDataList.size();
		int fromIndex = Math.min(startAt, total);
		int toIndex = Math.min(startAt + pageLimit, total);
		List<HashMap<String, Object>> page = okrDataList.subList(fromIndex, toIndex);

		return buildPaginatedResponse(new ArrayList<>(page), startAt, pageLimit, total);
	}

	@Override
	public ApiV1PagedResponse getBoardObjectiveGroups(UserApiKey userApiKey, String boardId, String fields,
			int startAt, int pageLimit) {
		requireNonBlank("boardId", boardId);
		setupApiUserContext(userApiKey);
		LOGGER.debug("Fetching objective groups for board: {}", sanitizeForLog(boardId));

		List<BaseItemLink> sessionLinks = baseItemLinkRepository.findBySessionId(boardId);
		List<BaseItemLink> groupLinks = sessionLinks.stream()
				.filter(link -> PropertyValidator.isValid(link) && "Objective-Group".equals(link.getType()))
				.filter(link -> !link.isArchive()).collect(Collectors.toList());

		List<BaseItem> groups = new ArrayList<>();
		if (!groupLinks.isEmpty()) {
			groups = baseItemRepository.findByBaseItemLinksInOrderBySequenceAsc(groupLinks);
		}

		List<HashMap<String, Object>> groupDataList = new ArrayList<>();
		Set<String> fieldSet = parseFieldSet(fields);

		List<String> groupIds = groups.stream().filter(g -> !g.isArchive()).map(BaseEntity::getId)
				.collect(Collectors.toList());
		Map<String, Double> completionMap = computeCompletionMap(groupIds);

		for (BaseItem group : groups) {
			if (group.isArchive())
				continue;
			HashMap<String, Object> groupData = new LinkedHashMap<>();
			groupData.put("id", group.getId());
			if (PropertyValidator.isValid(group.getKey())) {
				groupData.put("key", group.getKey());
			}
			groupData.put("title", group.getTitle());

			Double groupCompletion = completionMap.get(group.getId());
			groupData.put("completionPct", groupCompletion != null ? Math.round(groupCompletion * 100) / 100.0 : 0.0);

			if (PropertyValidator.isValid(group.getSequence())) {
				groupData.put("sequence", group.getSequence());
			}

			if (PropertyValidator.isValid(group.getStatus())) {
				HashMap<String, String> statusData = new LinkedHashMap<>();
				statusData.put("id", group.getStatus().getId());
				statusData.put("status", group.getStatus().getTitle());
				groupData.put("status", statusData);
			}

			if (isFieldRequested(fieldSet, "bvPlan")) {
				groupData.put("bvPlan", group.getBvPlan());
			}
			if (isFieldRequested(fieldSet, "bvActual")) {
				groupData.put("bvActual", group.getBvActual());
			}
			if (isFieldRequested(fieldSet, "completionCriteria")) {
				groupData.put("completionCriteria", group.getCompletionCriteria());
			}

			int objCount = 0;
			List<BaseItemLink> links = group.getBaseItemLinks();
			if (PropertyValidator.isValid(links)) {
				List<String> linkedIds = links.stream()
						.filter(link -> PropertyValidator.isValid(link) && PropertyValidator.isValid(link.getBaseItemId())
								&& !link.isArchive() && PropertyValidator.isValid(link.getLinkType())
								&& EnumKendis.CHILD_GROUP_OBJECTIVE.getCode().equals(link.getLinkType()))
						.map(BaseItemLink::getBaseItemId).collect(Collectors.toList());
				if (!linkedIds.isEmpty()) {
					List<BaseItem> linkedItems = baseItemRepository.findByIdIn(linkedIds);
					if (PropertyValidator.isValid(linkedItems)) {
						for (BaseItem item : linkedItems) {
							if (!item.isArchive())
								objCount++;
						}
					}
				}
			}
			groupData.put("objectivesCount", objCount);

			groupDataList.add(groupData);
		}

		int total = groupDataList.size();
		int fromIndex = Math.min(startAt, total);
		int toIndex = Math.min(startAt + pageLimit, total);
		List<HashMap<String, Object>> page = groupDataList.subList(fromIndex, toIndex);

		return buildPaginatedResponse(new ArrayList<>(page), startAt, pageLimit, total);
	}

	// ═══════════════════════════════════════════════════════════════════════════════════════════
	// Private Helpers — Response Builders
	// ═══════════════════════════════════════════════════════════════════════════════════════════

	private HashMap<String, Object> buildStrategicThemePortfolioResponse(StrategicThemesPortfolio portfolio,
			Set<String> fieldSet) {
		HashMap<String, Object> data = new LinkedHashMap<>();

		data.put("id", portfolio.getId());
		if (PropertyValidator.isValid(portfolio.getKey())) {
			data.put("key", portfolio.getKey());
		}
		data.put("title", portfolio.getTitle());
		if (isFieldRequested(fieldSet, "summary")) {
			data.put("summary", portfolio.getSummary());
		}
		if (isFieldRequested(fieldSet, "description")) {
			data.put("description", portfolio.getDescription());
		}
		if (isFieldRequested(fieldSet, "color")) {
			data.put("color", portfolio.getColor());
		}
		if (isFieldRequested(fieldSet, "status")) {
			if (PropertyValidator.isValid(portfolio.getStatus())) {
				HashMap<String, String> statusData = new LinkedHashMap<>();
				statusData.put("id", portfolio.getStatus().getId());
				statusData.put("status", portfolio.getStatus().getTitle());
				data.put("status", statusData);
			}
		}
		if (isFieldRequested(fieldSet, "owners")) {
			data.put("owners", portfolio.getOwners() != null ? portfolio.getOwners() : new ArrayList<>());
		}
		if (isFieldRequested(fieldSet, "linkedThemes")) {
			List<String> linkedViewIds = portfolio.getLinkedCustomViews();
			if (PropertyValidator.isValid(linkedViewIds) && !linkedViewIds.isEmpty()) {
				try {
					List<ObjectiveCustomView> linkedViews = objectiveCustomViewRepository
							.findAllByIdInAndRowStatus(linkedViewIds, 0);
					List<HashMap<String, String>> themeRefs = new ArrayList<>();
					if (PropertyValidator.isValid(linkedViews)) {
						for (ObjectiveCustomView view : linkedViews) {
							HashMap<String, String> ref = new LinkedHashMap<>();
							ref.put("id", view.getId());
							if (PropertyValidator.isValid(view.getKey())) {
								ref.put("key", view.getKey());
							}
							ref.put("title", view.getTitle());
							themeRefs.add(ref);
						}
					}
					data.put("linkedThemes", themeRefs);
				} catch (Exception e) {
					LOGGER.warn("Error fetching linked themes for portfolio: {}", portfolio.getId(), e);
					data.put("linkedThemes", new ArrayList<>());
				}
			} else {
				data.put("linkedThemes", new ArrayList<>());
			}
		}
		if (isFieldRequested(fieldSet, "startDate") || isFieldRequested(fieldSet, "endDate")) {
			Map<String, Object> customFields = portfolio.getFields();
			if (PropertyValidator.isValid(customFields)) {
				if (isFieldRequested(fieldSet, "startDate")) {
					data.put("startDate", customFields.get("startDate"));
				}
				if (isFieldRequested(fieldSet, "endDate")) {
					data.put("endDate", customFields.get("endDate"));
				}
			}
		}
		if (isFieldRequested(fieldSet, "createdBy")) {
			data.put("createdBy", portfolio.getCreatedBy());
		}
		if (isFieldRequested(fieldSet, "updatedBy")) {
			data.put("updatedBy", portfolio.getUpdatedBy());
		}
		if (isFieldRequested(fieldSet, "createdOn")) {
			data.put("createdOn", portfolio.getCreatedOn());
		}
		if (isFieldRequested(fieldSet, "updatedOn")) {
			data.put("updatedOn", portfolio.getUpdatedOn());
		}

		return data;
	}

	private HashMap<String, Object> buildStrategicThemeResponse(ObjectiveCustomView view, Set<String> fieldSet) {
		HashMap<String, Object> data = new LinkedHashMap<>();

		data.put("id", view.getId());
		if (PropertyValidator.isValid(view.getKey())) {
			data.put("key", view.getKey());
		}
		data.put("title", view.getTitle());
		if (isFieldRequested(fieldSet, "summary")) {
			data.put("summary", view.getShortSummary());
		}
		if (isFieldRequested(fieldSet, "description")) {
			data.put("description", view.getDescription());
		}
		if (isFieldRequested(fieldSet, "color")) {
			data.put("color", view.getColor());
		}
		if (isFieldRequested(fieldSet, "type")) {
			if (PropertyValidator.isValid(view.getThemeType())) {
				HashMap<String, String> typeData = new LinkedHashMap<>();
				typeData.put("id", view.getThemeType().getId());
				typeData.put("title", view.getThemeType().getTitle());
				data.put("type", typeData);
			}
		}
		if (isFieldRequested(fieldSet, "priority")) {
			if (PropertyValidator.isValid(view.getPriority())) {
				HashMap<String, String> priorityData = new LinkedHashMap<>();
				priorityData.put("id", view.getPriority().getId());
				priorityData.put("title", view.getPriority().getTitle());
				data.put("priority", priorityData);
			}
		}
		if (isFieldRequested(fieldSet, "status")) {
			if (PropertyValidator.isValid(view.getStatus())) {
				HashMap<String, String> statusData = new LinkedHashMap<>();
				statusData.put("id", view.getStatus().getId());
				statusData.put("status", view.getStatus().getTitle());
				data.put("status", statusData);
			}
		}
		if (isFieldRequested(fieldSet, "owners")) {
			List<String> associatedTeams = view.getAssociatedTeams();
			data.put("owners", associatedTeams != null ? associatedTeams : new ArrayList<>());
		}
		if (isFieldRequested(fieldSet, "portfolios")) {
			try {
				List<StrategicThemesPortfolio> portfolios = themesPortfolioService
						.getPortfoliosContainingTheme(view.getId());
				List<HashMap<String, String>> portfolioRefs = new ArrayList<>();
				if (PropertyValidator.isValid(portfolios)) {
					for (StrategicThemesPortfolio p : portfolios) {
						if (!p.isArchive()) {
							HashMap<String, String> ref = new LinkedHashMap<>();
							ref.put("id", p.getId());
							ref.put("title", p.getTitle());
							if (PropertyValidator.isValid(p.getKey())) {
								ref.put("key", p.getKey());
							}
							portfolioRefs.add(ref);
						}
					}
				}
				data.put("portfolios", portfolioRefs);
			} catch (Exception e) {
				LOGGER.warn("Error fetching portfolios for theme: {}", view.getId(), e);
				data.put("portfolios", new ArrayList<>());
			}
		}
		if (isFieldRequested(fieldSet, "objectiveGroupsCount")) {
			List<BaseItemLink> links = view.getBaseItemLinks();
			int count = 0;
			if (PropertyValidator.isValid(links)) {
				count = (int) links.stream().filter(link -> PropertyValidator.isValid(link.getBaseItemId())).count();
			}
			data.put("objectiveGroupsCount", count);
		}
		if (isFieldRequested(fieldSet, "createdBy")) {
			data.put("createdBy", view.getCreatedBy());
		}
		if (isFieldRequested(fieldSet, "updatedBy")) {
			data.put("updatedBy", view.getUpdatedBy());
		}
		if (isFieldRequested(fieldSet, "createdOn")) {
			data.put("createdOn", view.getCreatedOn());
		}
		if (isFieldRequested(fieldSet, "updatedOn")) {
			data.put("updatedOn", view.getUpdatedOn());
		}

		return data;
	}

	/**
	 * V1.1 level=1 (Objective Group). Always emits {@code id}, {@code level},
	 * {@code type}, {@code title} and {@code completionPct}; {@code key} /
	 * {@code sequence} / {@code description} / {@code status} / {@code fields} /
	 * {@code objectivesCount} / {@code association} are gated by the field set.
	 */
	private HashMap<String, Object> buildObjectiveGroupResponse(Map<String, Object> group, Set<String> fieldSet,
			Map<String, Double> completionMap, OkrPrefetch prefetch) {
		HashMap<String, Object> data = new LinkedHashMap<>();

		// Always-emitted fields
		data.put("id", group.get("id"));
		data.put("level", 1);
		data.put("type", "Objective Group");
		data.put("title", group.get("title"));
		String groupId = group.get("id") != null ? String.valueOf(group.get("id")) : null;
		Double groupCompletion = completionMap != null && groupId != null ? completionMap.get(groupId) : null;
		data.put("completionPct", groupCompletion != null ? Math.round(groupCompletion * 100) / 100.0 : 0.0);

		// Field-set-gated fields
		if (isFieldRequested(fieldSet, "key") && group.containsKey("key")) {
			data.put("key", group.get("key"));
		}
		if (isFieldRequested(fieldSet, "sequence") && group.containsKey("sequence")) {
			data.put("sequence", group.get("sequence"));
		}
		if (isFieldRequested(fieldSet, "description") && group.containsKey("description")) {
			data.put("description", group.get("description"));
		}
		if (isFieldRequested(fieldSet, "status") && group.containsKey("status")) {
			Object statusObj = group.get("status");
			if (statusObj instanceof Status) {
				Status status = (Status) statusObj;
				HashMap<String, String> statusData = new LinkedHashMap<>();
				statusData.put("id", status.getId());
				statusData.put("status", status.getTitle());
				data.put("status", statusData);
			} else if (statusObj instanceof Map) {
				@SuppressWarnings("unchecked")
				Map<String, Object> statusMap = (Map<String, Object>) statusObj;
				HashMap<String, String> statusData = new LinkedHashMap<>();
				if (statusMap.containsKey("id")) {
					statusData.put("id", String.valueOf(statusMap.get("id")));
				}
				if (statusMap.containsKey("title")) {
					statusData.put("status", String.valueOf(statusMap.get("title")));
				}
				data.put("status", statusData);
			}
		}
		if (isFieldRequested(fieldSet, "fields") && group.containsKey("fields")) {
			data.put("fields", group.get("fields"));
		}
		if (isFieldRequested(fieldSet, "objectivesCount") && group.containsKey("baseItemLinks")) {
			Object linksObj = group.get("baseItemLinks");
			if (linksObj instanceof List) {
				@SuppressWarnings("unchecked")
				List<BaseItemLink> links = (List<BaseItemLink>) linksObj;
				List<String> linkedIds = links.stream().filter(link -> PropertyValidator.isValid(link)
						&& PropertyValidator.isValid(link.getBaseItemId()) && !link.isArchive()
						&& PropertyValidator.isValid(link.getLinkType())
						&& EnumKendis.CHILD_GROUP_OBJECTIVE.getCode().equals(link.getLinkType()))
						.map(BaseItemLink::getBaseItemId).collect(Collectors.toList());
				int count = 0;
				if (!linkedIds.isEmpty()) {
					List<BaseItem> linkedItems = baseItemRepository.findByIdIn(linkedIds);
					if (PropertyValidator.isValid(linkedItems)) {
						for (BaseItem item : linkedItems) {
							if (!item.isArchive())
								count++;
						}
					}
				}
				data.put("objectivesCount", count);
			}
		}
		if (isFieldRequested(fieldSet, "association")) {
			// Use the prefetched map when a prefetch is given; resolve inline only when
			// there is no prefetch.
			String assocGroupId = group.get("id") != null ? String.valueOf(group.get("id")) : null;
			String association = null;
			if (prefetch != null && assocGroupId != null) {
				association = prefetch.associations.get(assocGroupId);
			} else if (group.containsKey("baseItemLinks") && group.get("baseItemLinks") instanceof List) {
				Map<String, List<BaseItemLink>> single = new HashMap<>();
				if (assocGroupId != null) {
					@SuppressWarnings("unchecked")
					List<BaseItemLink> links = (List<BaseItemLink>) group.get("baseItemLinks");
					single.put(assocGroupId, links);
				}
				association = resolveAssociationsForLinkMap(single).get(assocGroupId);
			}
			if (PropertyValidator.isValid(association)) {
				data.put("association", association);
			}
		}

		return data;
	}

	/**
	 * V1.1 level=2 (Objective). Always emits {@code level}, {@code type},
	 * {@code completionPct}, {@code timePeriod} and {@code keyResultsCount}
	 * (excludes archived links); criteria / metric are KR-only.
	 */
	private HashMap<String, Object> buildObjectiveResponse(BaseItem objective, Set<String> fieldSet, String groupName,
			String groupId, String groupType, Map<String, Double> completionMap, FieldsLayout layout,
			OkrPrefetch prefetch) {
		OkrFieldIds fids = prefetch != null ? prefetch.fieldIds : getOkrFieldIds();
		HashMap<String, Object> data = new LinkedHashMap<>();

		// Always-emitted fields
		data.put("id", objective.getId());
		data.put("level", 2);
		data.put("type", "Objective");
		if (PropertyValidator.isValid(objective.getKey())) {
			data.put("key", objective.getKey());
		}
		data.put("title", objective.getTitle());
		Double completionPct = completionMap != null ? completionMap.get(objective.getId()) : null;
		data.put("completionPct", completionPct != null ? Math.round(completionPct * 100) / 100.0 : 0.0);
		String timePeriod = resolveTimePeriod(objective, fids.objTimePeriodFieldId);
		if (PropertyValidator.isValid(timePeriod)) {
			data.put("timePeriod", timePeriod);
		}

		// Field-set-gated fields
		if (isFieldRequested(fieldSet, "status")) {
			if (PropertyValidator.isValid(objective.getStatus())) {
				HashMap<String, String> statusData = new LinkedHashMap<>();
				statusData.put("id", objective.getStatus().getId());
				statusData.put("status", objective.getStatus().getTitle());
				data.put("status", statusData);
			}
		}
		if (isFieldRequested(fieldSet, "description")) {
			data.put("description", objective.getDescription());
		}
		if (isFieldRequested(fieldSet, "bvPlan")) {
			data.put("bvPlan", objective.getBvPlan());
		}
		if (isFieldRequested(fieldSet, "bvActual")) {
			data.put("bvActual", objective.getBvActual());
		}
		if (isFieldRequested(fieldSet, "completionCriteria")) {
			data.put("completionCriteria", objective.getCompletionCriteria());
		}
		if (isFieldRequested(fieldSet, "sequence")) {
			data.put("sequence", objective.getSequence());
		}
		if (isFieldRequested(fieldSet, "groupName") && PropertyValidator.isValid(groupName)) {
			data.put("groupName", groupName);
		}
		if (isFieldRequested(fieldSet, "groupId") && PropertyValidator.isValid(groupId)) {
			data.put("groupId", groupId);
		}
		if (isFieldRequested(fieldSet, "groupType") && PropertyValidator.isValid(groupType)) {
			data.put("groupType", groupType);
		}

		int krCount = 0;
		List<BaseItemLink> links = objective.getBaseItemLinks();
		if (PropertyValidator.isValid(links)) {
			for (BaseItemLink link : links) {
				if (PropertyValidator.isValid(link) && PropertyValidator.isValid(link.getBaseItemId())
						&& !link.isArchive()
						&& (EnumKendis.CHILD_OBJECTIVE.getCode().equals(link.getLinkType())
								|| EnumKendis.PARENT_OKR.getCode().equals(link.getLinkType()))) {
					krCount++;
				}
			}
		}
		data.put("keyResultsCount", krCount);

		if (isFieldRequested(fieldSet, "linkedItems")) {
			List<BaseItemLink> objLinks = objective.getBaseItemLinks();
			List<HashMap<String, String>> linkedItemRefs = new ArrayList<>();
			if (PropertyValidator.isValid(objLinks)) {
				for (BaseItemLink link : objLinks) {
					if (PropertyValidator.isValid(link.getBaseItemId())) {
						HashMap<String, String> ref = new LinkedHashMap<>();
						ref.put("id", link.getBaseItemId());
						if (PropertyValidator.isValid(link.getLinkType())) {
							ref.put("linkType", link.getLinkType());
						}
						linkedItemRefs.add(ref);
					}
				}
			}
			data.put("linkedItems", linkedItemRefs);
		}
		if (isFieldRequested(fieldSet, "linkedItemDetails")) {
			// Prefetched batch when a prefetch is given; inline single-item lookup otherwise.
			List<HashMap<String, Object>> details = prefetch != null
					? prefetch.linkedItemDetails.get(objective.getId())
					: resolveLinkedItemDetailsBatch(java.util.Collections.singletonList(objective))
							.get(objective.getId());
			data.put("linkedItemDetails", details != null ? details : new ArrayList<>());
		}
		if (isFieldRequested(fieldSet, "objType")) {
			String objType = resolveObjType(objective);
			if (PropertyValidator.isValid(objType)) {
				data.put("objType", objType);
			}
		}
		if (isFieldRequested(fieldSet, "startDate") && fids.objStartDateFieldId != null) {
			Long sd = resolveDateFieldValue(objective, fids.objStartDateFieldId);
			if (sd != null)
				data.put("startDate", sd);
		}
		if (isFieldRequested(fieldSet, "endDate") && fids.objEndDateFieldId != null) {
			Long ed = resolveDateFieldValue(objective, fids.objEndDateFieldId);
			if (ed != null)
				data.put("endDate", ed);
		}
		if (isFieldRequested(fieldSet, "endTimePeriod") && fids.objEndTimePeriodFieldId != null) {
			String etp = resolveTimePeriod(objective, fids.objEndTimePeriodFieldId);
			if (PropertyValidator.isValid(etp))
				data.put("endTimePeriod", etp);
		}
		if (isFieldRequested(fieldSet, "responsible") && fids.objResponsibleFieldId != null) {
			HashMap<String, String> resp = resolveResponsibleField(objective, fids.objResponsibleFieldId);
			if (resp != null)
				data.put("responsible", resp);
		}
		if (isFieldRequested(fieldSet, "association")) {
			String association = prefetch != null
					? prefetch.associations.get(objective.getId())
					: resolveAssociationsBatch(java.util.Collections.singletonList(objective))
							.get(objective.getId());
			if (PropertyValidator.isValid(association)) {
				data.put("association", association);
			}
		}
		if (isFieldRequested(fieldSet, "lastComment") || isFieldRequested(fieldSet, "lastCommentOn")) {
			Map<String, Object> commentData = prefetch != null
					? prefetch.lastComments.get(objective.getId())
					: resolveLastCommentsForBaseItems(java.util.Collections.singletonList(objective.getId()))
							.get(objective.getId());
			if (commentData != null) {
				if (isFieldRequested(fieldSet, "lastComment") && commentData.get("lastComment") != null) {
					data.put("lastComment", commentData.get("lastComment"));
				}
				if (isFieldRequested(fieldSet, "lastCommentOn") && commentData.get("lastCommentOn") != null) {
					data.put("lastCommentOn", commentData.get("lastCommentOn"));
				}
			}
		}
		if (isFieldRequested(fieldSet, "createdBy")) {
			data.put("createdBy", objective.getCreatedBy());
		}
		if (isFieldRequested(fieldSet, "updatedBy")) {
			data.put("updatedBy", objective.getUpdatedBy());
		}
		if (isFieldRequested(fieldSet, "createdOn")) {
			data.put("createdOn", objective.getCreatedOn());
		}
		if (isFieldRequested(fieldSet, "updatedOn")) {
			data.put("updatedOn", objective.getUpdatedOn());
		}
		if (isFieldRequested(fieldSet, "customFields")) {
			data.put("customFields", resolveCustomFields(objective, layout));
		}

		return data;
	}

	/**
	 * V1.1 level=3 (Key Result). Always emits {@code level}, {@code type},
	 * {@code completionPct}, and, when set, {@code criteria}, {@code metric},
	 * {@code timePeriod}.
	 */
	private HashMap<String, Object> buildKeyResultResponse(BaseItem kr, Set<String> fieldSet,
			Map<String, Double> completionMap, FieldsLayout layout, OkrPrefetch prefetch) {
		OkrFieldIds fids = prefetch != null ? prefetch.fieldIds : getOkrFieldIds();
		HashMap<String, Object> data = new LinkedHashMap<>();

		// Always-emitted fields
		data.put("id", kr.getId());
		data.put("level", 3);
		data.put("type", "Key Result");
		if (PropertyValidator.isValid(kr.getKey())) {
			data.put("key", kr.getKey());
		}
		data.put("title", kr.getTitle());
		Double completionPct = completionMap != null ? completionMap.get(kr.getId()) : null;
		data.put("completionPct", completionPct != null ? Math.round(completionPct * 100) / 100.0 : 0.0);

		// KR-specific V1.1 convenience fields
		String criteria = resolveKrCriteria(kr, fids);
		if (PropertyValidator.isValid(criteria)) {
			data.put("criteria", criteria);
		}
		String timePeriod = resolveTimePeriod(kr, fids.krTimePeriodFieldId);
		if (PropertyValidator.isValid(timePeriod)) {
			data.put("timePeriod", timePeriod);
		}
		HashMap<String, Object> metric = resolveKrMetric(kr, fids);
		if (metric != null) {
			data.put("metric", metric);
		}

		// Field-set-gated fields
		if (isFieldRequested(fieldSet, "status")) {
			if (PropertyValidator.isValid(kr.getStatus())) {
				HashMap<String, String> statusData = new LinkedHashMap<>();
				statusData.put("id", kr.getStatus().getId());
				statusData.put("status", kr.getStatus().getTitle());
				data.put("status", statusData);
			}
		}
		if (isFieldRequested(fieldSet, "description")) {
			data.put("description", kr.getDescription());
		}
		if (isFieldRequested(fieldSet, "bvPlan")) {
			data.put("bvPlan", kr.getBvPlan());
		}
		if (isFieldRequested(fieldSet, "bvActual")) {
			data.put("bvActual", kr.getBvActual());
		}
		if (isFieldRequested(fieldSet, "sequence")) {
			data.put("sequence", kr.getSequence());
		}

		if (isFieldRequested(fieldSet, "linkedItems")) {
			List<BaseItemLink> krLinks = kr.getBaseItemLinks();
			List<HashMap<String, String>> linkedItemRefs = new ArrayList<>();
			if (PropertyValidator.isValid(krLinks)) {
				for (BaseItemLink link : krLinks) {
					if (PropertyValidator.isValid(link.getBaseItemId())) {
						HashMap<String, String> ref = new LinkedHashMap<>();
						ref.put("id", link.getBaseItemId());
						if (PropertyValidator.isValid(link.getLinkType())) {
							ref.put("linkType", link.getLinkType());
						}
						linkedItemRefs.add(ref);
					}
				}
			}
			data.put("linkedItems", linkedItemRefs);
		}
		if (isFieldRequested(fieldSet, "linkedItemDetails")) {
			List<HashMap<String, Object>> details = prefetch != null ? prefetch.linkedItemDetails.get(kr.getId())
					: resolveLinkedItemDetailsBatch(java.util.Collections.singletonList(kr)).get(kr.getId());
			data.put("linkedItemDetails", details != null ? details : new ArrayList<>());
		}
		if (isFieldRequested(fieldSet, "startDate") && fids.krStartDateFieldId != null) {
			Long sd = resolveDateFieldValue(kr, fids.krStartDateFieldId);
			if (sd != null)
				data.put("startDate", sd);
		}
		if (isFieldRequested(fieldSet, "endDate") && fids.krEndDateFieldId != null) {
			Long ed = resolveDateFieldValue(kr, fids.krEndDateFieldId);
			if (ed != null)
				data.put("endDate", ed);
		}
		if (isFieldRequested(fieldSet, "endTimePeriod") && fids.krEndTimePeriodFieldId != null) {
			String etp = resolveTimePeriod(kr, fids.krEndTimePeriodFieldId);
			if (PropertyValidator.isValid(etp))
				data.put("endTimePeriod", etp);
		}
		if (isFieldRequested(fieldSet, "responsible") && fids.krResponsibleFieldId != null) {
			HashMap<String, String> resp = resolveResponsibleField(kr, fids.krResponsibleFieldId);
			if (resp != null)
				data.put("responsible", resp);
		}
		if (isFieldRequested(fieldSet, "association")) {
			String association = prefetch != null
					? prefetch.associations.get(kr.getId())
					: resolveAssociationsBatch(java.util.Collections.singletonList(kr)).get(kr.getId());
			if (PropertyValidator.isValid(association)) {
				data.put("association", association);
			}
		}
		if (isFieldRequested(fieldSet, "lastComment") || isFieldRequested(fieldSet, "lastCommentOn")) {
			Map<String, Object> commentData = prefetch != null ? prefetch.lastComments.get(kr.getId())
					: resolveLastCommentsForBaseItems(java.util.Collections.singletonList(kr.getId()))
							.get(kr.getId());
			if (commentData != null) {
				if (isFieldRequested(fieldSet, "lastComment") && commentData.get("lastComment") != null) {
					data.put("lastComment", commentData.get("lastComment"));
				}
				if (isFieldRequested(fieldSet, "lastCommentOn") && commentData.get("lastCommentOn") != null) {
					data.put("lastCommentOn", commentData.get("lastCommentOn"));
				}
			}
		}
		if (isFieldRequested(fieldSet, "createdBy")) {
			data.put("createdBy", kr.getCreatedBy());
		}
		if (isFieldRequested(fieldSet, "updatedBy")) {
			data.put("updatedBy", kr.getUpdatedBy());
		}
		if (isFieldRequested(fieldSet, "createdOn")) {
			data.put("createdOn", kr.getCreatedOn());
		}
		if (isFieldRequested(fieldSet, "updatedOn")) {
			data.put("updatedOn", kr.getUpdatedOn());
		}
		if (isFieldRequested(fieldSet, "customFields")) {
			data.put("customFields", resolveCustomFields(kr, layout));
		}

		return data;
	}

	// ═══════════════════════════════════════════════════════════════════════════════════════════
	// Private Helpers — Field IDs and Completion Computation
	// ═══════════════════════════════════════════════════════════════════════════════════════════

	/**
	 * Replaces line-break characters with {@code _} so user input cannot forge log
	 * lines.
	 */
	private static String sanitizeForLog(String userInput) {
		if (userInput == null) {
			return null;
		}
		return userInput.replaceAll("[\\r\\n\\u000B\\u000C\\u0085\\u2028\\u2029]", "_");
	}

	/** Throws IllegalArgumentException when the value is not valid (blank). */
	private static void requireNonBlank(String paramName, String value) {
		if (!PropertyValidator.isValid(value)) {
			throw new IllegalArgumentException(paramName + " must not be blank");
		}
	}

	/**
	 * Resolve the OKR field IDs for the current tenant from the "KR" and
	 * "Objective" item type schemes. Resolved IDs are cached per-tenant.
	 */
	private OkrFieldIds getOkrFieldIds() {
		String tenant = TenantContextUtil.resolveCurrentTenant();
		if (!PropertyValidator.isValid(tenant)) {
			// No tenant context — return an empty OkrFieldIds instead of caching under a
			// shared key.
			LOGGER.debug("No tenant in context — returning empty OkrFieldIds (V1.1 fields will be absent)");
			return EMPTY_FIELD_IDS;
		}
		try {
			return fieldIdsByTenant.get(tenant, () -> computeOkrFieldIds(tenant));
		} catch (ExecutionException e) {
			LOGGER.warn("Failed to compute OkrFieldIds for tenant {} — computing un-cached: {}", tenant,
					e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
			return computeOkrFieldIds(tenant);
		}
	}

	/** Cache-miss path — reads the item type schemes to resolve field IDs. */
	private OkrFieldIds computeOkrFieldIds(String tenant) {
		OkrFieldIds ids = new OkrFieldIds();
		try {
			// KR item type scheme — Overview + Progress Criteria field groups
			ItemType krItemType = itemTypeRepository.findByTitle("KR");
			if (krItemType != null) {
				ItemTypeScheme krScheme = itemTypeSchemeRepository.findByItemType(krItemType);
				if (krScheme != null && krScheme.getFieldsTemplate() != null) {
					for (Fields f : krScheme.getFieldsTemplate().getConfiguredFields()) {
						if (!PropertyValidator.isValid(f) || !PropertyValidator.isValid(f.getGroupFields()))
							continue;
						if ("Progress Criteria".equals(f.getTitle())) {
							for (Fields gf : f.getGroupFields()) {
								if (!PropertyValidator.isValid(gf))
									continue;
								String title = gf.getTitle();
								if ("Progress Criteria".equals(title))
									ids.krCriteriaFieldId = gf.getId();
								else if ("Start".equals(title))
									ids.krStartFieldId = gf.getId();
								else if ("Target Value".equals(title))
									ids.krTargetFieldId = gf.getId();
								else if ("Unit".equals(title))
									ids.krUnitFieldId = gf.getId();
								else if ("Progress".equals(title))
									ids.krProgressFieldId = gf.getId();
							}
						} else if ("Overview".equals(f.getTitle())) {
							for (Fields gf : f.getGroupFields()) {
								if (!PropertyValidator.isValid(gf))
									continue;
								String gTitle = gf.getTitle();
								if ("Time Period".equals(gTitle))
									ids.krTimePeriodFieldId = gf.getId();
								else if ("End Time Period".equals(gTitle))
									ids.krEndTimePeriodFieldId = gf.getId();
								else if ("Start Date".equals(gTitle))
									ids.krStartDateFieldId = gf.getId();
								else if ("End Date".equals(gTitle))
									ids.krEndDateFieldId = gf.getId();
								else if ("Responsible".equals(gTitle))
									ids.krResponsibleFieldId = gf.getId();
							}
						}
					}
				}
			}

			// Objective item type scheme — Overview field group (objective-level fields)
			ItemType objItemType = itemTypeRepository.findByTitle("Objective");
			if (objItemType != null) {
				ItemTypeScheme objScheme = itemTypeSchemeRepository.findByItemType(objItemType);
				if (objScheme != null && objScheme.getFieldsTemplate() != null) {
					for (Fields f : objScheme.getFieldsTemplate().getConfiguredFields()) {
						if (!PropertyValidator.isValid(f) || !"Overview".equals(f.getTitle())
								|| !PropertyValidator.isValid(f.getGroupFields()))
							continue;
						for (Fields gf : f.getGroupFields()) {
							if (!PropertyValidator.isValid(gf))
								continue;
							String gTitle = gf.getTitle();
							if ("Time Period".equals(gTitle))
								ids.objTimePeriodFieldId = gf.getId();
							else if ("End Time Period".equals(gTitle))
								ids.objEndTimePeriodFieldId = gf.getId();
							else if ("Start Date".equals(gTitle))
								ids.objStartDateFieldId = gf.getId();
							else if ("End Date".equals(gTitle))
								ids.objEndDateFieldId = gf.getId();
							else if ("Responsible".equals(gTitle))
								ids.objResponsibleFieldId = gf.getId();
						}
					}
				}
			}

			LOGGER.debug(
					"Resolved OkrFieldIds for tenant {} - krCriteria:{}, krStart:{}, krTarget:{}, krUnit:{}, krProgress:{}, krTimePeriod:{}, krEndTimePeriod:{}, krStartDate:{}, krEndDate:{}, krResponsible:{}, objTimePeriod:{}, objEndTimePeriod:{}, objStartDate:{}, objEndDate:{}, objResponsible:{}",
					tenant, ids.krCriteriaFieldId, ids.krStartFieldId, ids.krTargetFieldId, ids.krUnitFieldId,
					ids.krProgressFieldId, ids.krTimePeriodFieldId, ids.krEndTimePeriodFieldId, ids.krStartDateFieldId,
					ids.krEndDateFieldId, ids.krResponsibleFieldId, ids.objTimePeriodFieldId, ids.objEndTimePeriodFieldId,
					ids.objStartDateFieldId, ids.objEndDateFieldId, ids.objResponsibleFieldId);
		} catch (Exception e) {
			LOGGER.warn("Error resolving OkrFieldIds for tenant {}: {}", tenant, e.getMessage(), e);
			// Return whatever was resolved before the exception — better than null
		}
		return ids;
	}

	private Map<String, Double> computeCompletionMap(List<String> groupIds) {
		try {
			HashMap<String, Object> request = new HashMap<>();
			request.put("groupIds", groupIds);
			request.put("sessionId", "-1");
			Map<String, Object> result = objectiveService.calculateCompletionForSelectGroups(request);
			if (PropertyValidator.isValid(result) && result.containsKey("completionById")) {
				@SuppressWarnings("unchecked")
				Map<String, Double> map = (Map<String, Double>) result.get("completionById");
				return map;
			}
		} catch (Exception e) {
			LOGGER.warn("Error computing completion for groups {}: {}", groupIds, e.getMessage());
		}
		return new HashMap<>();
	}

	private double calculateRollupByStoryPointsApiCompletion(List<String> backlogItemIds,
			Map<String, String> itemReleaseTrainMap, Map<String, List<String>> itemIdsByReleaseTrain) {
		try {
			List<BacklogItem> allItems = backlogItemRepository.findByIdIn(backlogItemIds);
			if (!PropertyValidator.isValid(allItems) || allItems.isEmpty()) {
				return 0;
			}

			Map<String, BacklogItem> itemsById = new HashMap<>();
			for (BacklogItem item : allItems) {
				itemsById.put(item.getId(), item);
			}

			Map<String, Double> rtCompletions = new HashMap<>();

			for (Map.Entry<String, List<String>> entry : itemIdsByReleaseTrain.entrySet()) {
				String releaseTrainId = entry.getKey();
				List<String> idsForRt = entry.getValue();

				Map<String, List<Map<String, Object>>> childArrayCache = new HashMap<>();
				boolean hasPrecomputed = false;

				for (String itemId : idsForRt) {
					BacklogItem parentItem = itemsById.get(itemId);
					List<Map<String, Object>> precomputed = getPrecomputedChildStoryPointsByStatus(parentItem);
					if (PropertyValidator.isValid(precomputed)) {
						childArrayCache.put(itemId, precomputed);
						hasPrecomputed = true;
					}
				}

				if (!hasPrecomputed) {
					childArrayCache = computeChildStoryPointsByStatus(idsForRt, itemsById, releaseTrainId);
				}

				Set<String> allStatusIds = new HashSet<>();
				for (List<Map<String, Object>> arr : childArrayCache.values()) {
					for (Map<String, Object> spMap : arr) {
						String statusId = spMap.get("status") != null ? String.valueOf(spMap.get("status")) : null;
						if (PropertyValidator.isValid(statusId)) {
							allStatusIds.add(statusId);
						}
					}
				}

				Map<String, Status> statusMap = resolveStatusCategories(allStatusIds, releaseTrainId);

				double totalPts = 0;
				double donePts = 0;

				for (List<Map<String, Object>> arr : childArrayCache.values()) {
					for (Map<String, Object> spMap : arr) {
						String statusId = spMap.get("status") != null ? String.valueOf(spMap.get("status")) : null;
						double pts = 0;
						Object ptsObj = spMap.get("storyPoints");
						if (ptsObj instanceof Number) {
							pts = ((Number) ptsObj).doubleValue();
						}
						totalPts += pts;
						if (PropertyValidator.isValid(statusId) && statusMap.containsKey(statusId)) {
							String statusCategory = statusMap.get(statusId).getCategory();
							if ("Done".equals(statusCategory)) {
								donePts += pts;
							}
						}
					}
				}

				if (totalPts > 0) {
					rtCompletions.put(releaseTrainId, (donePts / totalPts * 100.0));
				}
			}

			if (rtCompletions.isEmpty()) {
				return 0;
			}

			double sum = 0;
			for (Double v : rtCompletions.values()) {
				sum += v != null ? v.doubleValue() : 0;
			}
			return Math.round((sum / rtCompletions.size()) * 100.0) / 100.0;

		} catch (Exception e) {
			LOGGER.warn("Error in calculateRollupByStoryPointsApiCompletion: {}", e.getMessage());
			return 0;
		}
	}

	private Map<String, List<Map<String, Object>>> computeChildStoryPointsByStatus(List<String> itemIds,
			Map<String, BacklogItem> parentItemsById, String releaseTrainId) {
		Map<String, List<Map<String, Object>>> result = new HashMap<>();

		for (String itemId : itemIds) {
			BacklogItem rootItem = parentItemsById.get(itemId);
			if (!PropertyValidator.isValid(rootItem)) {
				continue;
			}

			Map<String, List<BaseItemLink>> childMap = rootItem.getChildRelationMap();
			List<BaseItemLink> childLinks = null;
			if (PropertyValidator.isValid(childMap)) {
				childLinks = childMap.get(releaseTrainId);
			}

			if (!PropertyValidator.isValid(childLinks) || childLinks.isEmpty()) {
				LOGGER.debug("computeChildStoryPointsByStatus for item {} (no children in RT {}): skipped", itemId,
						releaseTrainId);
				continue;
			}

			List<BacklogItem> leaves = findLeafDescendants(rootItem, releaseTrainId);

			if (!PropertyValidator.isValid(leaves) || leaves.isEmpty()) {
				continue;
			}

			List<Map<String, Object>> itemEntries = new ArrayList<>();
			for (BacklogItem leaf : leaves) {
				if (!PropertyValidator.isValid(leaf) || !PropertyValidator.isValid(leaf.getStatus())) {
					continue;
				}
				String statusId = leaf.getStatus().getId();
				if (!PropertyValidator.isValid(statusId)) {
					continue;
				}
				double pts = leaf.getStoryPoints() != null ? leaf.getStoryPoints().doubleValue() : 0;

				Map<String, Object> entry = new HashMap<>();
				entry.put("status", statusId);
				entry.put("storyPoints", pts);
				itemEntries.add(entry);
			}

			LOGGER.debug("computeChildStoryPointsByStatus for item {}: {} leaf descendants, {} entries", itemId,
					leaves.size(), itemEntries.size());
			if (!itemEntries.isEmpty()) {
				result.put(itemId, itemEntries);
			}
		}

		return result;
	}

	private List<BacklogItem> findLeafDescendants(BacklogItem root, String releaseTrainId) {
		List<BacklogItem> leaves = new ArrayList<>();
		List<BacklogItem> currentLevel = new ArrayList<>();
		currentLevel.add(root);
		Set<String> visited = new HashSet<>();
		visited.add(root.getId());

		int maxDepth = 50;
		int depth = 0;
		while (!currentLevel.isEmpty() && depth < maxDepth) {
			depth++;
			List<String> nextLevelIds = new ArrayList<>();

			for (BacklogItem item : currentLevel) {
				if (!PropertyValidator.isValid(item)) {
					continue;
				}

				if (depth > 1 && !isActiveInReleaseTrain(item, releaseTrainId)) {
					continue;
				}

				Map<String, List<BaseItemLink>> childMap = item.getChildRelationMap();
				List<BaseItemLink> childLinks = null;
				if (PropertyValidator.isValid(childMap)) {
					childLinks = childMap.get(releaseTrainId);
				}

				if (PropertyValidator.isValid(childLinks) && !childLinks.isEmpty()) {
					for (BaseItemLink childLink : childLinks) {
						if (PropertyValidator.isValid(childLink) && PropertyValidator.isValid(childLink.getBacklogItemId())) {
							String childId = childLink.getBacklogItemId().toString();
							if (!visited.contains(childId)) {
								visited.add(childId);
								nextLevelIds.add(childId);
							}
						}
					}
				} else {
					if (depth > 1) {
						leaves.add(item);
					}
				}
			}

			if (nextLevelIds.isEmpty()) {
				break;
			}

			currentLevel = backlogItemRepository.findByIdIn(nextLevelIds);
			if (!PropertyValidator.isValid(currentLevel)) {
				break;
			}
		}

		if (depth >= maxDepth) {
			LOGGER.warn("findLeafDescendants hit max depth {} from root {} — possible deep hierarchy or cycle",
					maxDepth, root.getId());
		}

		LOGGER.debug("findLeafDescendants from root {} in rt {}: {} leaves found at depth {}", root.getId(),
				releaseTrainId, leaves.size(), depth);
		return leaves;
	}

	private boolean isActiveInReleaseTrain(BacklogItem item, String releaseTrainId) {
		if (item == null || !PropertyValidator.isValid(item.getArtRelationMap())) {
			return true;
		}
		BaseItemLink artRelation = item.getArtRelationMap().get(releaseTrainId);
		if (artRelation == null) {
			return true;
		}
		return artRelation.getRowStatus() == 0;
	}

	private Map<String, Status> resolveStatusCategories(Set<String> statusIds, String releaseTrainId) {
		Map<String, Status> statusMap = new HashMap<>();
		if (statusIds.isEmpty()) {
			return statusMap;
		}

		List<Status> fetchedStatuses = statusRepository.findProjectedByIdIn(new ArrayList<>(statusIds));
		for (Status status : fetchedStatuses) {
			if (PropertyValidator.isValid(status.getCategoryMappingByCollectionId())
					&& PropertyValidator.isValid(status.getCategoryMappingByCollectionId().get(releaseTrainId))) {
				String mappedCategory = status.getCategoryMappingByCollectionId().get(releaseTrainId);
				status.setCategory(mappedCategory);
			}
			statusMap.put(status.getId(), status);
		}

		return statusMap;
	}

	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> getPrecomputedChildStoryPointsByStatus(BacklogItem item) {
		if (item != null && item.getFields() != null && item.getFields().containsKey("childStoryPointsByStatus")) {
			Object obj = item.getFields().get("childStoryPointsByStatus");
			if (PropertyValidator.isValid(obj)) {
				return (List<Map<String, Object>>) obj;
			}
		}
		return null;
	}

	private double calculateChildrenCompletion(List<BacklogItem> backlogItems,
			Map<String, String> itemReleaseTrainMap, String completionCriteria) {
		List<String> allChildIds = new ArrayList<>();
		Map<String, String> childReleaseTrainMap = new HashMap<>();

		for (BacklogItem item : backlogItems) {
			if (!PropertyValidator.isValid(item)) {
				continue;
			}

			Map<String, List<BaseItemLink>> childMap = item.getChildRelationMap();
			if (!PropertyValidator.isValid(childMap)) {
				continue;
			}

			String releaseTrainId = itemReleaseTrainMap.get(item.getId());
			if (!PropertyValidator.isValid(releaseTrainId)) {
				continue;
			}

			List<BaseItemLink> childLinks = childMap.get(releaseTrainId);
			if (!PropertyValidator.isValid(childLinks)) {
				continue;
			}

			for (BaseItemLink childLink : childLinks) {
				if (PropertyValidator.isValid(childLink) && PropertyValidator.isValid(childLink.getBacklogItemId())) {
					String childId = childLink.getBacklogItemId().toString();
					allChildIds.add(childId);
					childReleaseTrainMap.put(childId, releaseTrainId);
				}
			}
		}

		if (allChildIds.isEmpty()) {
			return 0;
		}

		List<BacklogItem> children = backlogItemRepository.findByIdIn(allChildIds);
		if (!PropertyValidator.isValid(children) || children.isEmpty()) {
			return 0;
		}

		if (EnumKendis.CHILDREN_LINKED_ITEM_STATUS.name().equals(completionCriteria)) {
			double totalStories = 0;
			double doneStories = 0;

			for (BacklogItem child : children) {
				String category = resolveBacklogItemStatusCategory(child, childReleaseTrainMap.get(child.getId()));
				if ("Misc".equals(category)) {
					continue;
				}

				totalStories++;
				if ("Done".equals(category)) {
					doneStories++;
				}
			}

			if (totalStories <= 0) {
				return 0;
			}

			return Math.round((doneStories / totalStories) * 100 * 100) / 100.0;
		} else {
			double totalPts = 0;
			double donePts = 0;

			for (BacklogItem child : children) {
				String category = resolveBacklogItemStatusCategory(child, childReleaseTrainMap.get(child.getId()));
				if ("Misc".equals(category)) {
					continue;
				}

				double pts = child.getStoryPoints() != null ? child.getStoryPoints().doubleValue() : 0;
				totalPts += pts;
				if ("Done".equals(category)) {
					donePts += pts;
				}
			}

			if (totalPts <= 0) {
				return 0;
			}

			return Math.round((donePts / totalPts) * 100 * 100) / 100.0;
		}
	}

	private String resolveBacklogItemStatusCategory(BacklogItem item, String releaseTrainId) {
		if (!PropertyValidator.isValid(item) || !PropertyValidator.isValid(item.getStatus())) {
			return null;
		}

		Status status = item.getStatus();
		String category = status.getCategory();

		if (PropertyValidator.isValid(releaseTrainId) && PropertyValidator.isValid(status.getCategoryMappingByCollectionId())
				&& PropertyValidator.isValid(status.getCategoryMappingByCollectionId().get(releaseTrainId))) {
			category = status.getCategoryMappingByCollectionId().get(releaseTrainId);
		}

		return category;
	}

	/**
	 * Resolve the objective layout for a group. Groups link to their theme via
	 * {@code linkedCustomView}; the theme holds the {@code objectiveLayout} and
	 * {@code krLayout}. Returns null when the theme is missing or not active.
	 */
	private FieldsLayout resolveObjLayoutFromGroup(BaseItem group) {
		if (group == null || !PropertyValidator.isValid(group.getLinkedCustomView())) {
			return null;
		}
		ObjectiveCustomView theme = objectiveCustomViewRepository.findOne(group.getLinkedCustomView());
		if (theme == null || theme.getRowStatus() != 0) {
			return null;
		}
		return theme.getObjectiveLayout();
	}

	private FieldsLayout resolveKrLayoutFromGroup(BaseItem group) {
		if (group == null || !PropertyValidator.isValid(group.getLinkedCustomView())) {
			return null;
		}
		ObjectiveCustomView theme = objectiveCustomViewRepository.findOne(group.getLinkedCustomView());
		if (theme == null || theme.getRowStatus() != 0) {
			return null;
		}
		return theme.getKrLayout();
	}

	private String resolveGroupType(BaseItem group) {
		if (group == null || !PropertyValidator.isValid(group.getBaseItemLinks()) || group.getBaseItemLinks().isEmpty()) {
			return null;
		}
		BaseItemLink firstLink = group.getBaseItemLinks().get(0);
		if (firstLink == null) {
			return null;
		}
		String teamId = firstLink.getTeamId();
		if (teamId != null && !"0".equals(teamId)) {
			return "TeamGroup";
		}
		return "CustomGroup";
	}

	/**
	 * Resolve user-defined (custom) field values for the given item against the
	 * supplied {@link FieldsLayout}. Only fields flagged
	 * {@code Fields.isUserDefined == true} are returned; values are formatted by
	 * {@link ApiV1CustomFieldFormatter} per field type.
	 */
	private List<HashMap<String, Object>> resolveCustomFields(BaseItem item, FieldsLayout layout) {
		List<HashMap<String, Object>> customFieldList = new ArrayList<>();
		if (layout == null || !PropertyValidator.isValid(layout.getFields()) || item == null
				|| !PropertyValidator.isValid(item.getFields())) {
			return customFieldList;
		}
		Map<String, Object> itemFields = item.getFields();
		for (FieldEntity fe : layout.getFields()) {
			if (fe == null || fe.getField() == null)
				continue;
			Fields field = fe.getField();
			if (field.getIsUserDefined() == null || !field.getIsUserDefined())
				continue;
			String fieldId = field.getId();
			if (!PropertyValidator.isValid(fieldId))
				continue;

			Object rawValue = itemFields.get(fieldId);
			HashMap<String, Object> cfEntry = new LinkedHashMap<>();
			cfEntry.put("id", fieldId);
			cfEntry.put("title", field.getTitle() != null ? field.getTitle() : fieldId);
			cfEntry.put("type", field.getType());
			cfEntry.put("value", ApiV1CustomFieldFormatter.format(rawValue, field.getType()));
			customFieldList.add(cfEntry);
		}
		return customFieldList;
	}

	/**
	 * Find the parent group id of an item via its first
	 * {@code PARENT_GROUP_OBJECTIVE} link.
	 *
	 * @param objective the item to look up
	 * @return the parent group's id, or null if not linked to any group
	 */
	private String findParentGroupId(BaseItem objective) {
		if (objective == null || !PropertyValidator.isValid(objective.getBaseItemLinks())) {
			return null;
		}
		for (BaseItemLink link : objective.getBaseItemLinks()) {
			if (!PropertyValidator.isValid(link))
				continue;
			if (EnumKendis.PARENT_GROUP_OBJECTIVE.getCode().equals(link.getLinkType())
					&& PropertyValidator.isValid(link.getBaseItemId()))
				return link.getBaseItemId();
		}
		return null;
	}

	/**
	 * Resolve the human-readable time period for an Objective or Key Result, e.g.
	 * {@code "Q1 2026"}. Reads {@code BaseItem.fields[fieldId] =
	 * { title: "Q1", selectedYear: 2026, ... }}.
	 *
	 * @param item              the Objective or Key Result
	 * @param timePeriodFieldId the time period field id; null returns null
	 * @return {@code "<title> <year>"} or null if either component is missing
	 */
	@SuppressWarnings("unchecked")
	private String resolveTimePeriod(BaseItem item, String timePeriodFieldId) {
		if (item == null || !PropertyValidator.isValid(item.getFields()) || timePeriodFieldId == null) {
			return null;
		}
		Object tpObj = item.getFields().get(timePeriodFieldId);
		if (!(tpObj instanceof Map)) {
			return null;
		}
		Map<String, Object> tp = (Map<String, Object>) tpObj;
		String title = tp.get("title") != null ? String.valueOf(tp.get("title")) : null;
		Object yearObj = tp.get("selectedYear");
		if (!PropertyValidator.isValid(title) || yearObj == null) {
			return null;
		}
		return title + " " + yearObj;
	}

	/**
	 * Resolve the KR progress criteria value (e.g. "Target").
	 *
	 * @param kr   the Key Result
	 * @param fids the resolved KR field ids
	 * @return the criteria string, or null if unset
	 */
	private String resolveKrCriteria(BaseItem kr, OkrFieldIds fids) {
		if (kr == null || !PropertyValidator.isValid(kr.getFields()) || fids.krCriteriaFieldId == null) {
			return null;
		}
		Object val = kr.getFields().get(fids.krCriteriaFieldId);
		return val != null ? String.valueOf(val) : null;
	}

	/**
	 * Build the KR metric object. Only populated when {@code criteria == "Target"}.
	 *
	 * <p>
	 * Field extraction:
	 * <ul>
	 * <li>{@code baseline} = {@code krStartFieldId} value</li>
	 * <li>{@code target} = {@code krTargetFieldId} value</li>
	 * <li>{@code unit} = {@code krUnitFieldId} value</li>
	 * <li>{@code current} = {@code krProgressFieldId} value</li>
	 * </ul>
	 *
	 * @param kr   the Key Result
	 * @param fids the resolved KR field ids
	 * @return metric map, or null if criteria != Target or no metric fields set
	 */
	private HashMap<String, Object> resolveKrMetric(BaseItem kr, OkrFieldIds fids) {
		if (kr == null || !PropertyValidator.isValid(kr.getFields())) {
			return null;
		}
		Map<String, Object> fields = kr.getFields();
		String criteria = fids.krCriteriaFieldId != null ? (String) fields.get(fids.krCriteriaFieldId) : null;
		if (!"Target".equals(criteria)) {
			return null;
		}

		HashMap<String, Object> metric = new LinkedHashMap<>();
		if (fids.krStartFieldId != null && fields.containsKey(fids.krStartFieldId)) {
			metric.put("baseline", fields.get(fids.krStartFieldId));
		}
		if (fids.krTargetFieldId != null && fields.containsKey(fids.krTargetFieldId)) {
			metric.put("target", fields.get(fids.krTargetFieldId));
		}
		if (fids.krUnitFieldId != null && fields.containsKey(fids.krUnitFieldId)) {
			metric.put("unit", fields.get(fids.krUnitFieldId));
		}
		if (fids.krProgressFieldId != null && fields.containsKey(fids.krProgressFieldId)) {
			metric.put("current", fields.get(fids.krProgressFieldId));
		}
		return metric.isEmpty() ? null : metric;
	}

	/**
	 * Resolve a date-typed field value to epoch-milliseconds. Handles:
	 * <ol>
	 * <li>{@link Date} — {@link Date#getTime()}</li>
	 * <li>{@link Number} — taken as epoch-ms</li>
	 * <li>{@link String} — {@code yyyy-MM-dd} as UTC start-of-day, otherwise an
	 * ISO-8601 instant</li>
	 * </ol>
	 * Returns null on null input, empty string, unparseable input or other types.
	 */
	private Long resolveDateFieldValue(BaseItem item, String fieldId) {
		if (item == null || fieldId == null || !PropertyValidator.isValid(item.getFields())) {
			return null;
		}
		Object raw = item.getFields().get(fieldId);
		if (raw == null) {
			return null;
		}
		if (raw instanceof Date) {
			return ((Date) raw).getTime();
		}
		if (raw instanceof Number) {
			return ((Number) raw).longValue();
		}
		if (raw instanceof String) {
			String s = ((String) raw).trim();
			if (s.isEmpty()) {
				return null;
			}
			try {
				// Date-only form: yyyy-MM-dd, parsed as UTC start-of-day; anything else must
				// be an ISO-8601 instant.
				if (s.length() == 10 && s.matches("\\d{4}-\\d{2}-\\d{2}"))
					return LocalDate.parse(s).atStartOfDay(ZoneOffset.UTC).toInstant()
							.toEpochMilli();
				return Instant.parse(s).toEpochMilli();
			} catch (Exception e) {
				LOGGER.debug("Unparseable date for field {} on item {}: {}", fieldId, item.getId(), s);
				return null;
			}
		}
		return null;
	}

	/**
	 * Resolve a field whose value is a {@code Map{id, fullName}} (the shape of the
	 * {@code Responsible} fields). Returns a map with keys {@code id} and
	 * {@code fullName} (values via {@code toString()}), or null when the field is
	 * unset, not a map, or carries neither key.
	 */
	@SuppressWarnings("unchecked")
	private HashMap<String, String> resolveResponsibleField(BaseItem item, String fieldId) {
		if (item == null || fieldId == null || !PropertyValidator.isValid(item.getFields())) {
			return null;
		}
		Object raw = item.getFields().get(fieldId);
		if (!(raw instanceof Map)) {
			return null;
		}
		Map<String, Object> m = (Map<String, Object>) raw;
		HashMap<String, String> ref = new LinkedHashMap<>();
		Object id = m.get("id");
		Object fullName = m.get("fullName");
		if (id != null)
			ref.put("id", id.toString());
		if (fullName != null && PropertyValidator.isValid(fullName.toString()))
			ref.put("fullName", fullName.toString());
		return ref.isEmpty() ? null : ref;
	}

	/**
	 * Fetch the most recent non-Emoji conversation per BaseItem id in a single
	 * aggregation: sorted by {@code createdOn} DESC, grouped by {@code entityId}
	 * taking the first {@code text} / {@code createdOn}. Ids without qualifying
	 * conversations are absent from the result map.
	 *
	 * <p>Each inner map holds {@code "lastComment"} and {@code "lastCommentOn"}
	 * (epoch-ms when the stored value is a {@link Date}).
	 *
	 * <p>On a MongoDB error this logs at {@code ERROR} and returns what was
	 * collected so far (normally an empty map).
	 */
	private Map<String, Map<String, Object>> resolveLastCommentsForBaseItems(List<String> baseItemIds) {
		Map<String, Map<String, Object>> result = new HashMap<>();
		if (baseItemIds == null || baseItemIds.isEmpty()) {
			return result;
		}
		try {
			Aggregation agg = Aggregation.newAggregation(
					Aggregation.match(Criteria.where("entityType").is("BaseItem")
							.and("entityId").in(baseItemIds).and("conversationType")
							.ne("Emoji")),
					Aggregation.sort(Sort.Direction.DESC, "createdOn"),
					Aggregation.group("entityId").first("text").as("lastComment")
							.first("createdOn").as("lastCommentOn"));
			AggregationResults<Document> rows = mongoTemplate.aggregate(agg, "conversation", Document.class);
			if (rows == null || rows.getMappedResults() == null) {
				return result;
			}
			for (Document doc : rows.getMappedResults()) {
				Object entityId = doc.get("_id");
				if (entityId == null) {
					continue;
				}
				Map<String, Object> data = new LinkedHashMap<>();
				data.put("lastComment", doc.get("lastComment"));
				Object on = doc.get("lastCommentOn");
				if (on instanceof Date) {
					data.put("lastCommentOn", ((Date) on).getTime());
				} else {
					data.put("lastCommentOn", on);
				}
				result.put(entityId.toString(), data);
			}
		} catch (Exception e) {
			LOGGER.error("OKR API: failed to resolve last comments for {} items — comments will be absent in response", Integer.valueOf(baseItemIds.size()), e);
		}
		return result;
	}

	/**
	 * Build a per-request prefetch for the supplied items and requested field set.
	 * Each batched query runs only when its field is requested.
	 */
	private OkrPrefetch buildOkrPrefetch(List<BaseItem> items, Set<String> fieldSet) {
		OkrFieldIds fids = getOkrFieldIds(); // cheap; cached
		if (items == null || items.isEmpty()) {
			return new OkrPrefetch(fids, null, null, null);
		}
		boolean wantsComment = isFieldRequested(fieldSet, "lastComment") || isFieldRequested(fieldSet, "lastCommentOn");
		boolean wantsAssociation = isFieldRequested(fieldSet, "association");
		boolean wantsLinkedDetails = isFieldRequested(fieldSet, "linkedItemDetails");

		Map<String, Map<String, Object>> lastComments = null;
		Map<String, String> associations = null;
		Map<String, List<HashMap<String, Object>>> linkedDetails = null;
		if (wantsComment) {
			List<String> ids = new ArrayList<>(items.size());
			for (BaseItem i : items) {
				if (i != null && PropertyValidator.isValid(i.getId()))
					ids.add(i.getId());
			}
			lastComments = resolveLastCommentsForBaseItems(ids);
		}
		if (wantsAssociation) {
			associations = resolveAssociationsBatch(items);
		}
		if (wantsLinkedDetails) {
			linkedDetails = resolveLinkedItemDetailsBatch(items);
		}
		return new OkrPrefetch(fids, lastComments, associations, linkedDetails);
	}

	/**
	 * Variant of {@link #buildOkrPrefetch(List, Set)} for group endpoints. Groups
	 * arrive as raw {@code Map}s from {@code ObjectiveService}, not as
	 * {@link BaseItem}s. Only prefetches association.
	 */
	private OkrPrefetch buildOkrPrefetchForGroups(List<Map<String, Object>> groups, Set<String> fieldSet) {
		OkrFieldIds fids = getOkrFieldIds();
		if (groups == null || groups.isEmpty()) {
			return new OkrPrefetch(fids, null, null, null);
		}
		if (!isFieldRequested(fieldSet, "association")) {
			return new OkrPrefetch(fids, null, null, null);
		}
		// Build an id -> raw link list map directly from the group maps.
		Map<String, List<BaseItemLink>> linksByGroupId = new HashMap<>();
		for (Map<String, Object> g : groups) {
			if (g == null)
				continue;
			Object id = g.get("id");
			if (id == null)
				continue;
			Object linksObj = g.get("baseItemLinks");
			if (linksObj instanceof List) {
				@SuppressWarnings("unchecked")
				List<BaseItemLink> links = (List<BaseItemLink>) linksObj;
				linksByGroupId.put(id.toString(), links);
			}
		}
		Map<String, String> associations = resolveAssociationsForLinkMap(linksByGroupId);
		return new OkrPrefetch(fids, null, associations, null);
	}

	/**
	 * Batched association resolver for BaseItems: collects each item's links and
	 * delegates to {@link #resolveAssociationsForLinkMap(Map)}. Items with no
	 * matching links are absent from the result map.
	 */
	private Map<String, String> resolveAssociationsBatch(List<BaseItem> items) {
		Map<String, List<BaseItemLink>> linksByItemId = new HashMap<>();
		for (BaseItem item : items) {
			if (item == null || !PropertyValidator.isValid(item.getId()))
				continue;
			linksByItemId.put(item.getId(), item.getBaseItemLinks());
		}
		return resolveAssociationsForLinkMap(linksByItemId);
	}

	/**
	 * Map-input core of the association resolver, shared by
	 * {@link #resolveAssociationsBatch(List)} and
	 * {@link #buildOkrPrefetchForGroups(List, Set)}. Collects the session ids of
	 * {@code ART_LINK_OBJECTIVE} and {@code LINKED_SESSION} links, resolves their
	 * titles in batched queries, and joins the titles per item with ", ".
	 */
	private Map<String, String> resolveAssociationsForLinkMap(Map<String, List<BaseItemLink>> linksByItemId) {
		Map<String, String> result = new HashMap<>();
		if (linksByItemId == null || linksByItemId.isEmpty()) {
			return result;
		}
		Set<String> artIds = new HashSet<>();
		Set<String> linkedSessionIds = new HashSet<>();
		for (List<BaseItemLink> links : linksByItemId.values()) {
			if (!PropertyValidator.isValid(links))
				continue;
			for (BaseItemLink link : links) {
				if (link == null || link.isArchive())
					continue;
				String sid = link.getSessionId();
				if (!PropertyValidator.isValid(sid) || "-1".equals(sid))
					continue;
				if (EnumKendis.ART_LINK_OBJECTIVE.getCode().equals(link.getLinkType())) {
					artIds.add(sid);
				} else if (EnumKendis.LINKED_SESSION.getCode().equals(link.getLinkType())) {
					linkedSessionIds.add(sid);
				}
			}
		}

		// ART_LINK_OBJECTIVE session ids are looked up as WorkSpaces first; ids not
		// found there fall back to batch lookup.
		Map<String, String> titleById = new HashMap<>();
		if (!artIds.isEmpty()) {
			Set<String> remainingArt = new HashSet<>(artIds);
			// Tenant from the user context; without one the WorkSpace lookup is skipped.
			String tenant = null;
			if (UserContextUtil.getUserContext() != null
					&& UserContextUtil.getUserContext().getCurrentCompany() != null) {
				tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
			}
			List<WorkSpace> departments = PropertyValidator.isValid(tenant)
					? workSpaceRepository.findByIdInAndTenant(new ArrayList<>(remainingArt), tenant)
					: new ArrayList<>();
			if (PropertyValidator.isValid(departments)) {
				for (WorkSpace d : departments) {
					if (d == null || !PropertyValidator.isValid(d.getId()) || !PropertyValidator.isValid(d.getTitle()))
						continue;
					titleById.put(d.getId(), d.getTitle());
					remainingArt.remove(d.getId());
				}
			}

			if (!remainingArt.isEmpty()) {
				List<BaseItem> batches = baseItemRepository.findBatchesByIdIn(new ArrayList<>(remainingArt));
				if (PropertyValidator.isValid(batches)) {
					for (BaseItem b : batches) {
						if (b == null || !PropertyValidator.isValid(b.getId()) || !PropertyValidator.isValid(b.getTitle()))
							continue;
						titleById.put(b.getId(), b.getTitle());
					}
				}
			}
		}
		if (!linkedSessionIds.isEmpty()) {
			List<Session> sessions = sessionRepository.findSessionsByIdIn(new ArrayList<>(linkedSessionIds));
			if (PropertyValidator.isValid(sessions)) {
				for (Session s : sessions) {
					if (s == null || !PropertyValidator.isValid(s.getId()) || !PropertyValidator.isValid(s.getTitle()))
						continue;
					titleById.put(s.getId(), s.getTitle());
				}
			}
		}
		for (Map.Entry<String, List<BaseItemLink>> e : linksByItemId.entrySet()) {
			List<BaseItemLink> links = e.getValue();
			if (!PropertyValidator.isValid(links))
				continue;
			List<String> names = new ArrayList<>();
			for (BaseItemLink link : links) {
				if (link == null || link.isArchive())
					continue;
				String sid = link.getSessionId();
				if (!PropertyValidator.isValid(sid) || "-1".equals(sid))
					continue;
				if (!EnumKendis.ART_LINK_OBJECTIVE.getCode().equals(link.getLinkType())
						&& !EnumKendis.LINKED_SESSION.getCode().equals(link.getLinkType()))
					continue;
				String title = titleById.get(sid);
				if (PropertyValidator.isValid(title))
					names.add(title);
			}
			if (!names.isEmpty()) {
				result.put(e.getKey(), String.join(", ", names));
			}
		}
		return result;
	}

	/**
	 * Batched {@code linkedItemDetails} resolver for Objectives and Key Results.
	 * Collects {@code BACKLOG_ITEM}-linked backlog ids from each item's
	 * {@code baseItemLinks}, resolves them in a single {@code findByIdIn} query,
	 * then builds per item a list of id / almKey / kendisKey / title / status /
	 * url maps.
	 *
	 * <p>Items with no resolved backlog items are absent from the result map. A
	 * MongoDB error during the batched lookup logs at {@code ERROR} and returns an
	 * empty map.
	 */
	private Map<String, List<HashMap<String, Object>>> resolveLinkedItemDetailsBatch(List<BaseItem> items) {
		Map<String, List<HashMap<String, Object>>> result = new HashMap<>();
		if (items == null || items.isEmpty()) {
			return result;
		}
		// Phase 1 — collect every unique backlog id across all items.
		Map<String, List<String>> backlogIdsByItem = new HashMap<>();
		Set<String> allBacklogIds = new HashSet<>();
		for (BaseItem item : items) {
			if (item == null || !PropertyValidator.isValid(item.getId()))
				continue;
			List<BaseItemLink> links = item.getBaseItemLinks();
			if (!PropertyValidator.isValid(links))
				continue;
			List<String> mine = new ArrayList<>();
			for (BaseItemLink link : links) {
				if (link == null || link.isArchive())
					continue;
				if (!EnumKendis.BACKLOG_ITEM.getCode().equals(link.getLinkType()))
					continue;
				if (!PropertyValidator.isValid(link.getBaseItemId()))
					continue;
				mine.add(link.getBaseItemId());
				allBacklogIds.add(link.getBaseItemId());
			}
			if (!mine.isEmpty()) {
				backlogIdsByItem.put(item.getId(), mine);
			}
		}
		if (allBacklogIds.isEmpty()) {
			return result;
		}

		// Phase 2 — bulk-resolve.
		Map<String, BacklogItem> backlogById = new HashMap<>();
		try {
			List<BacklogItem> all = backlogItemRepository.findByIdIn(new ArrayList<>(allBacklogIds));
			if (PropertyValidator.isValid(all)) {
				for (BacklogItem bi : all) {
					if (bi == null || !PropertyValidator.isValid(bi.getId()))
						continue;
					backlogById.put(bi.getId(), bi);
				}
			}
		} catch (Exception e) {
			LOGGER.error("OKR API: failed to batch-resolve linkedItemDetails — linkedItemDetails will be absent in response", e);
			return result;
		}

		// Phase 3 — re-assemble per item, preserving link order from the input row.
		for (Map.Entry<String, List<String>> e : backlogIdsByItem.entrySet()) {
			List<HashMap<String, Object>> details = new ArrayList<>();
			for (String bid : e.getValue()) {
				BacklogItem bi = backlogById.get(bid);
				if (bi == null)
					continue;
				HashMap<String, Object> ref = new LinkedHashMap<>();
				ref.put("id", bi.getId());
				if (PropertyValidator.isValid(bi.getAlmKey())) {
					ref.put("almKey", bi.getAlmKey());
				}
				if (PropertyValidator.isValid(bi.getKendisKey())) {
					ref.put("kendisKey", bi.getKendisKey());
				}
				if (PropertyValidator.isValid(bi.getTitle())) {
					ref.put("title", bi.getTitle());
				}
				if (PropertyValidator.isValid(bi.getStatus())) {
					HashMap<String, String> status = new LinkedHashMap<>();
					status.put("id", bi.getStatus().getId());
					status.put("status", bi.getStatus().getTitle());
					ref.put("status", status);
				}
				if (PropertyValidator.isValid(bi.getUrl())) {
					ref.put("url", bi.getUrl());
				}
				details.add(ref);
			}
			if (!details.isEmpty()) {
				result.put(e.getKey(), details);
			}
		}
		return result;
	}

	/**
	 * Derive the objective type token from the BaseItem.type discriminator (e.g.
	 * "Objective-Customer View" -> "Customer View"). Returns null for non-Objective
	 * items (Objective Groups, Key Results, etc.) so callers can skip emitting the
	 * field.
	 */
	private String resolveObjType(BaseItem item) {
		if (item == null)
			return null;
		String t = item.getType();
		if (!PropertyValidator.isValid(t))
			return null;
		if (t.startsWith("Objective-") && !t.startsWith("Objective-Group")) {
			return t.substring("Objective-".length());
		}
		return null;
	}

	// ═══════════════════════════════════════════════════════════════════════════════════════════
	// Private Helpers — Lookup
	// ═══════════════════════════════════════════════════════════════════════════════════════════

	/**
	 * Resolve a portfolio by key, then by id, scoped to the current tenant.
	 * Returns null without a tenant context or when the portfolio is archived.
	 */
	private StrategicThemesPortfolio resolvePortfolio(String keyOrId) {
		String tenant = TenantContextUtil.resolveCurrentTenant();
		if (!PropertyValidator.isValid(tenant)) {
			LOGGER.warn("Portfolio lookup rejected — no tenant context: {}", sanitizeForLog(keyOrId));
			return null;
		}
		StrategicThemesPortfolio portfolio = strategicThemesPortfolioRepository.findByKeyAndTenant(keyOrId, tenant);
		if (portfolio == null) {
			try {
				portfolio = strategicThemesPortfolioRepository.findByIdAndTenant(keyOrId, tenant);
			} catch (Exception e) {
				LOGGER.debug("Portfolio not found by ID: {}", sanitizeForLog(keyOrId));
			}
		}
		if (portfolio != null && portfolio.isArchive()) {
			return null;
		}
		return portfolio;
	}

	private ObjectiveCustomView resolveTheme(String keyOrId) {
		String tenant = TenantContextUtil.resolveCurrentTenant();
		if (!PropertyValidator.isValid(tenant)) {
			LOGGER.warn("Theme lookup rejected — no tenant context: {}", sanitizeForLog(keyOrId));
			return null;
		}
		ObjectiveCustomView theme = objectiveCustomViewRepository.findByKeyAndTenant(keyOrId, tenant);
		if (theme == null) {
			try {
				theme = objectiveCustomViewRepository.findByIdAndTenant(keyOrId, tenant);
			} catch (Exception e) {
				LOGGER.debug("Theme not found by ID: {}", sanitizeForLog(keyOrId));
			}
		}
		if (theme != null && theme.getRowStatus() != 0) {
			return null;
		}
		return theme;
	}

	private BaseItem resolveBaseItem(String keyOrId) {
		String tenant = TenantContextUtil.resolveCurrentTenant();
		if (!PropertyValidator.isValid(tenant)) {
			LOGGER.warn("BaseItem lookup rejected — no tenant context: {}", sanitizeForLog(keyOrId));
			return null;
		}
		BaseItem item = baseItemRepository.findByKeyAndTenant(keyOrId, tenant);
		if (item == null) {
			try {
				item = baseItemRepository.findByIdAndTenant(keyOrId, tenant);
			} catch (IllegalArgumentException e) {
				// Invalid ObjectId format — not a valid ID
				LOGGER.debug("BaseItem lookup by ID failed (invalid format): {}", sanitizeForLog(keyOrId));
			}
		}
		return item;
	}

	// ═══════════════════════════════════════════════════════════════════════════════════════════
	// Private Helpers — Board OKR
	// ═══════════════════════════════════════════════════════════════════════════════════════════

	private HashMap<String, Object> buildBoardOkrItemResponse(BaseItem item, Set<String> fieldSet, FieldsLayout layout) {
		HashMap<String, Object> itemData = new LinkedHashMap<>();

		itemData.put("id", item.getId());
		if (PropertyValidator.isValid(item.getKey())) {
			itemData.put("key", item.getKey());
		}
		itemData.put("title", item.getTitle());
		if (PropertyValidator.isValid(item.getItemType())) {
			itemData.put("itemType", item.getItemType().getTitle());
		}
		if (isFieldRequested(fieldSet, "type") && PropertyValidator.isValid(item.getType())) {
			itemData.put("type", item.getType());
		}
		if (isFieldRequested(fieldSet, "status")) {
			if (PropertyValidator.isValid(item.getStatus())) {
				HashMap<String, String> statusData = new LinkedHashMap<>();
				statusData.put("id", item.getStatus().getId());
				statusData.put("status", item.getStatus().getTitle());
				itemData.put("status", statusData);
			}
		}
		if (isFieldRequested(fieldSet, "description")) {
			itemData.put("description", item.getDescription());
		}
		if (isFieldRequested(fieldSet, "bvPlan")) {
			itemData.put("bvPlan", item.getBvPlan());
		}
		if (isFieldRequested(fieldSet, "bvActual")) {
			itemData.put("bvActual", item.getBvActual());
		}
		if (isFieldRequested(fieldSet, "sequence")) {
			itemData.put("sequence", item.getSequence());
		}
		if (isFieldRequested(fieldSet, "createdBy")) {
			itemData.put("createdBy", item.getCreatedBy());
		}
		if (isFieldRequested(fieldSet, "updatedBy")) {
			itemData.put("updatedBy", item.getUpdatedBy());
		}
		if (isFieldRequested(fieldSet, "createdOn")) {
			itemData.put("createdOn", item.getCreatedOn());
		}
		if (isFieldRequested(fieldSet, "updatedOn")) {
			itemData.put("updatedOn", item.getUpdatedOn());
		}
		if (isFieldRequested(fieldSet, "customFields")) {
			itemData.put("customFields", resolveCustomFields(item, layout));
		}

		return itemData;
	}

	// ═══════════════════════════════════════════════════════════════════════════════════════════
	// Private Helpers — Common
	// ═══════════════════════════════════════════════════════════════════════════════════════════

	/**
	 * Parse the comma-separated {@code fields} query param into a Set. Returns null
	 * when the param is missing, blank or the literal {@code "all"} — callers treat
	 * null as "emit every field" via {@link #isFieldRequested}. {@code id},
	 * {@code key} and {@code title} are always added to a returned set.
	 */
	private Set<String> parseFieldSet(String fields) {
		if (fields == null || fields.trim().isEmpty() || "all".equalsIgnoreCase(fields.trim())) {
			return null; // null = include ALL fields (no filter)
		}
		Set<String> fieldSet = new HashSet<>();
		for (String field : fields.split(",")) {
			fieldSet.add(field.trim());
		}
		// Identity fields are always included.
		fieldSet.add("id");
		fieldSet.add("key");
		fieldSet.add("title");
		return fieldSet;
	}

	/**
	 * Whether {@code fieldName} should be emitted in the response. A null
	 * {@code fieldSet} means "no filter — include ALL fields" (the default when the
	 * caller omits the fields query param). A non-null set restricts emission to
	 * fields explicitly named by the caller.
	 */
	private boolean isFieldRequested(Set<String> fieldSet, String fieldName) {
		return fieldSet == null || fieldSet.contains(fieldName);
	}

	private ApiV1PagedResponse buildPaginatedResponse(List<HashMap<String, Object>> data, int startAt,
			int pageLimit, int total) {
		List<Map<String, Object>> typedData = new ArrayList<>(data);
		return new ApiV1PagedResponse(typedData, startAt, pageLimit, total);
	}

}
