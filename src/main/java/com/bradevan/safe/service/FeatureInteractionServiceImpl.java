/*
 * Serves the admin analytics screens from MongoDB: headline dashboard counts, paged company and
 * user lists, per-tenant program boards, platform-wide growth and adoption figures, feature-group
 * adoption and the feature registry. Most public methods follow the same pattern. They read
 * request values, build Spring Data Criteria, run counts, finds or aggregations through
 * MongoTemplate, and then finish the numbers in Java, such as health scores, engagement scores,
 * trends and gap-filled time series. Batch helpers gather ids from one page of results and resolve
 * related data in a few bulk queries rather than one query per row. The only shared state is the
 * injected collaborators. The status thresholds kept in system settings are used by company health
 * scoring and can be edited through the same service.
 */
package com.bradevan.safe.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.BasicDBObject;
import com.bradevan.safe.dto.BaseDTO;
import com.bradevan.safe.dto.CompanyDTO;
import com.bradevan.safe.dto.CompanyMetaRequestDTO;
import com.bradevan.safe.dto.DashboardMetaDTO;
import com.bradevan.safe.dto.FeatureAdoptionDataDTO;
import com.bradevan.safe.dto.FeatureGroupDTO;
import com.bradevan.safe.dto.FeatureRegistryGroupDTO;
import com.bradevan.safe.dto.FeatureUsageDTO;
import com.bradevan.safe.dto.GlobalAnalyticsDTO;
import com.bradevan.safe.dto.GroupAdoptionResponseDTO;
import com.bradevan.safe.dto.GroupInfoDTO;
import com.bradevan.safe.dto.GroupMetricsDTO;
import com.bradevan.safe.dto.PlatformGrowthDataDTO;
import com.bradevan.safe.dto.ProgramBoardResponseDTO;
import com.bradevan.safe.dto.RegisterFeatureDTO;
import com.bradevan.safe.dto.StatusThresholdDTO;
import com.bradevan.safe.dto.StatusThresholdsRequestDTO;
import com.bradevan.safe.dto.StatusThresholdsResponseDTO;
import com.bradevan.safe.dto.UserInteractionDTO;
import com.bradevan.safe.dto.UserInteractionResponseDTO;
import com.bradevan.safe.dto.UserTrendsDTO;
import com.bradevan.safe.enums.EnumHostingTier;
import com.bradevan.safe.persistence.entity.BaseEntity;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.FeatureGroup;
import com.bradevan.safe.persistence.entity.PaymentDetails;
import com.bradevan.safe.persistence.entity.RegisterFeature;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.entity.SystemSettings;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.UserCompany;
import com.bradevan.safe.persistence.entity.UserInteractionLog;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.repository.CompanyRepository;
import com.bradevan.safe.persistence.repository.FeatureGroupRepository;
import com.bradevan.safe.persistence.repository.RegisterFeatureRepository;
import com.bradevan.safe.persistence.repository.SystemSettingsRepository;
import com.bradevan.safe.persistence.repository.UserApiKeyRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.UserContextUtil;

import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.AggregationOperation;
import org.springframework.data.mongodb.core.aggregation.AggregationResults;
import org.springframework.data.mongodb.core.aggregation.GroupOperation;
import org.springframework.data.mongodb.core.aggregation.MatchOperation;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

/**
 * Spring-managed singleton whose only fields are injected repositories and the template, so calls
 * share nothing but the database and may run concurrently.
 */
@Service
public class FeatureInteractionServiceImpl implements FeatureInteractionService {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(FeatureInteractionServiceImpl.class);

	/**
	 * Used for nearly every read. Some queries name raw collections ("user", "userCompany",
	 * "sessionBoard", "itemLink", "item") instead of entity classes, so renaming a collection must
	 * be mirrored in those string literals.
	 */
	@Autowired private MongoTemplate mongoTemplate;
	@Autowired private UserApiKeyRepository userApiKeyRepository;
	@Autowired private CompanyRepository companyRepository;
	/**
	 * Holds the single settings document of type "status_thresholds"; getStatusThresholds reads it
	 * and saveStatusThresholds creates or overwrites it.
	 */
	@Autowired private SystemSettingsRepository systemSettingsRepository;
	/**
	 * Feature groups and registered features are always loaded in full with findAll, and group ids
	 * are joined to features in memory by the methods below.
	 */
	@Autowired private FeatureGroupRepository featureGroupRepository;
	@Autowired private RegisterFeatureRepository registerFeatureRepository;

	/**
	 * Both bounds must be present and non-empty for the date filter to apply; otherwise every
	 * adoption and total count covers all records. The strings go through Instant.parse, so they
	 * must be ISO-8601 instants with a zone designator, and a malformed value propagates a
	 * DateTimeParseException.
	 */
	@Override
	public DashboardMetaDTO getDashboardMeta(String startDate, String endDate) throws Exception {
		// An empty Criteria matches every document, so leaving it unchanged means the counts below
		// are unfiltered.
		Criteria dateCriteria = new Criteria(); // Default: No filter

		if (startDate != null && !startDate.isEmpty() && endDate != null && !endDate.isEmpty()) {
			// Create Filter: createdOn >= start AND createdOn <= end
			java.util.Date start = java.sql.Date.from(java.time.Instant.parse(startDate));
			java.util.Date end = java.sql.Date.from(java.time.Instant.parse(endDate));
			// Both ends are inclusive, so a record stamped exactly at the end instant is counted.
			dateCriteria = Criteria.where("createdOn").gte(start).lte(end);
		}

		// 1. Metric: Solution Board Adoption (Distinct 'tenant' on SolutionBoard)
		long solutionBoardAdoption = getDistinctCount(SolutionBoard.class, "tenant", dateCriteria);
		
		// 2. Metric: Session Board Adoption (Distinct 'tenant' on SessionBoard)
		long sessionBoardAdoption = getDistinctCount(SessionBoard.class, "tenant", dateCriteria);

		// 3. Metric: Collection Adoption (Distinct 'tenant' on WorkSpace)
		long collectionAdoption = getDistinctCount(WorkSpace.class, "tenant", dateCriteria);

		// 4. Metric: Total Solution Boards (Count with Date Filter)
		long solutionBoardCount = mongoTemplate.count(new Query(dateCriteria), SolutionBoard.class);
		
		// 5. Metric: Total Session Boards (Count with Date Filter)
		long sessionBoardCount = mongoTemplate.count(new Query(dateCriteria), SessionBoard.class);

		// 6. Metric: Total Collection (Count with Date Filter)
		long collectionCount = mongoTemplate.count(new Query(dateCriteria), WorkSpace.class);

		// 7. Metric: Total Companies (Company Collection - Archive!=true & Tenant exists, no date filter)
		Query companyQuery = new Query();
		// ne(true) keeps companies whose archive flag is false or missing. Together with the
		// tenant check and the absence of any date filter, this total stays the same whatever
		// range is requested.
		companyQuery.addCriteria(Criteria.where("archive").ne(true));
		companyQuery.addCriteria(Criteria.where("tenant").exists(true));
	
		long companyCount = mongoTemplate.count(companyQuery, Company.class);

		DashboardMetaDTO dashboardMeta = new DashboardMetaDTO();
		dashboardMeta.setTotalSolutionBoard(solutionBoardCount);
		dashboardMeta.setTotalSessionBoard(sessionBoardCount);
		dashboardMeta.setTotalCollection(collectionCount);
		
		dashboardMeta.setSolutionBoardAdoption(solutionBoardAdoption);
		dashboardMeta.setSessionBoardAdoption(sessionBoardAdoption);
		dashboardMeta.setCollectionAdoption(collectionAdoption);

		dashboardMeta.setTotalCompany(companyCount);

		return dashboardMeta;
	}

	/**
	 * Counts distinct values by running a $match then a $group on the field and taking the number
	 * of groups returned. Every distinct value is loaded into memory as a result row just to be
	 * counted.
	 */
	private long getDistinctCount(Class<?> entityClass, String fieldName, Criteria criteria) throws Exception {
		// Aggregation: { $match: criteria }, { $group: { _id: "$fieldName" } }
		
		MatchOperation match = Aggregation.match(criteria);
		// Aggregation.group turns the field name into the "$field" path used as the group key, so
		// each distinct value yields one output document.
		GroupOperation group = Aggregation.group(fieldName);
		
		Aggregation agg = Aggregation.newAggregation(match, group);
		AggregationResults<Object> results = mongoTemplate.aggregate(agg, entityClass, Object.class);
		
		return results.getMappedResults().size();
	}

	/**
	 * Reads paging, filter and date values from query parameters into a DTO. Only integers that
	 * Integer.parseInt accepts replace the defaults of startAt 0 and pageLimit 50. A negative
	 * startAt is kept here and is clamped to 0 later, when buildCompanySearchQuery builds the
	 * query.
	 */
	@Override
	public CompanyMetaRequestDTO parseCompanyRequest(HttpServletRequest request) throws Exception {
		CompanyMetaRequestDTO requestDTO = new CompanyMetaRequestDTO();

		// Parse startAt parameter
		int startAt = 0;
		// isNumeric accepts anything Integer.parseInt accepts, so "-5" passes, while "5.0", blanks
		// and values beyond int range fall back to the default.
		if (isNumeric(request.getParameter("startAt"))) {
			startAt = Integer.parseInt(request.getParameter("startAt"));
		}
		requestDTO.setStartAt(startAt);

		// Parse pageLimit parameter with validation
		int pageLimit = 50; // default value
		if (isNumeric(request.getParameter("pageLimit"))) {
			pageLimit = Integer.parseInt(request.getParameter("pageLimit"));
			// Negatives are mirrored rather than rejected. For example, pageLimit=-20 becomes 20,
			// and -80 becomes 80 and is then capped to 50. A value of 0 passes through and is
			// later replaced by 20.
			if (pageLimit < 0) {
				pageLimit = Math.abs(pageLimit); // make negative numbers positive
			}
		}

		// Ensure pageLimit doesn't exceed maximum allowed value of 50
		if (pageLimit > 50) {
			pageLimit = 50;
		}
		requestDTO.setPageLimit(pageLimit);

		// Parse status parameter
		String status = request.getParameter("status");
		requestDTO.setStatus(status);

		// Parse hostingOptions parameter
		String hostingOptions = request.getParameter("hostingOptions");
		requestDTO.setHostingOptions(hostingOptions);

		// Parse searchField from request
		String query = request.getParameter("q");
		requestDTO.setQuery(query);

		// Parse date range parameters
		String startDate = request.getParameter("startDate");
		requestDTO.setStartDate(startDate);

		String endDate = request.getParameter("endDate");
		requestDTO.setEndDate(endDate);

		return requestDTO;
	}

	@Override
	public Map<String, Object> getCompanies(CompanyMetaRequestDTO requestDTO) throws Exception {
		// Listing and search share one pipeline; search differs only in requiring the q parameter
		// first.
		return getCompaniesInternal(requestDTO);
	}

	@Override
	public Map<String, Object> searchCompanies(CompanyMetaRequestDTO requestDTO) throws Exception {
		// Fails fast with IllegalArgumentException before any database work when q is absent or
		// not valid by PropertyValidator.
		if (!PropertyValidator.isValid(requestDTO.getQuery())) {
			throw new IllegalArgumentException("Please send search query as parameter 'q'.");
		}
		return getCompaniesInternal(requestDTO);
	}

	/*
	 * Checks is string formatted number or not
	 */
	private boolean isNumeric(String strNum) throws Exception {

		if (strNum == null) {
			return false;
		}

		// The parsed value is thrown away; only whether parsing succeeded matters, and null was
		// already rejected because parseInt would throw a different exception for it.
		try {
			Integer.parseInt(strNum);
		} catch (NumberFormatException e) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the full company view, or null when nothing matches. The id must be a 24-character
	 * hex ObjectId, or the ObjectId constructor throws IllegalArgumentException. The archive field
	 * only has to exist, so archived companies are returned here, unlike in the listing.
	 */
	@Override
	public CompanyDTO getCompanyById(String id) throws Exception {
		Query query = new Query();
		query.addCriteria(Criteria.where("_id").is(new ObjectId(id)));
		query.addCriteria(Criteria.where("archive").exists(true));
		query.addCriteria(Criteria.where("tenant").exists(true));
		
		Company company = mongoTemplate.findOne(query, Company.class);
		
		if (company == null) {
			return null;
		}
		
		return convertCompanyToDTO(company);
	}
	
	/**
	 * Builds the detailed company view. Besides copying fields, it runs four more lookups per
	 * call: board count, active user count, feature engagement and user trends. The last two each
	 * fetch the company again by id.
	 */
	private CompanyDTO convertCompanyToDTO(Company company) throws Exception {
		CompanyDTO dto = new CompanyDTO();
		dto.setId(company.getId());
		dto.setName(company.getName());
		dto.setUserCount(company.getUserCount());
		dto.setTenant(company.getTenant()); // Pass tenant ID to frontend
		
		// Extract Hosting Options and Customer Tier from PaymentDetails
		String hostingOption = "Unknown";
		String customerTier = "Standard";
		String location = "Global"; // Default
		
		if (company.getPaymentDetails() != null) {
			PaymentDetails pd = company.getPaymentDetails();
			// Use planType as primary source for Subscription info
			if (pd.getPlanType() != null) {
				String plan = pd.getPlanType();
				// Map specific plans to UI categories
				if ("Basic".equalsIgnoreCase(plan)) {
					hostingOption = "Basic Cloud";
					customerTier = "Basic Tier";
				} else if ("Premium".equalsIgnoreCase(plan)) {
					hostingOption = "Premium Cloud";
					customerTier = "Premium Tier";
				} else if ("OrgView".equalsIgnoreCase(plan) || plan.contains("Org")) {
					hostingOption = "Org Views";
					customerTier = "Enterprise";
				} else {
					hostingOption = plan;
					customerTier = plan;
				}
			}
			
			// Extract Location / Country
			if (pd.getVatCountry() != null && pd.getVatCountry().getName() != null) {
				location = pd.getVatCountry().getName();
			} else if (pd.getCountry() != null && !pd.getCountry().isEmpty()) {
				location = pd.getCountry();
			}
		}
		
		dto.setHostingOptions(hostingOption);
		dto.setCustomerTier(customerTier); // Mapped from planType
		dto.setLocation(location);
		
		// Calculate Program Board Count using tenant
		Long boardCount = getProgramBoardCountForTenant(company.getTenant());
		dto.setProgramBoardCount(boardCount != null ? boardCount : 0L);

		// Calculate Active User Count
		Long activeUserCount = getActiveUserCountForCompany(company.getId());
		// This count comes from the userCompany collection with its own filter, so it can differ
		// from the active counts shown in company listings, which come from
		// getActiveUserCountsBatch.
		dto.setActiveUserCount(activeUserCount != null ? activeUserCount : 0L);

		// Set Token Details
		dto.setAvailableComplimentaryTokens(company.getAvailableComplimentaryTokens());
		dto.setUsedComplimentaryTokens(company.getUsedComplimentaryTokens());
		dto.setPurchasedAITokens(company.getPurchasedAITokens());

		// Calculate Feature Engagement and User Trends
		List<FeatureUsageDTO> featureEngagement = getFeatureEngagement(company.getId(), null);
		dto.setFeatureEngagement(featureEngagement);

		UserTrendsDTO userTrends = getUserTrends(company.getId(), null);
		dto.setUserTrends(userTrends);
		
		return dto;
	}
	
	/**
	 * Counts non-archived session boards for one tenant, with the same rule as the batched
	 * fetchTenantBoardCounts used by listings.
	 */
	private Long getProgramBoardCountForTenant(String tenant) throws Exception {
		Query query = new Query();
		query.addCriteria(Criteria.where("tenant").is(tenant));
		query.addCriteria(Criteria.where("archive").ne(true));
		return mongoTemplate.count(query, SessionBoard.class);
	}

	/**
	 * Matches membership records by the company DBRef id. is(false) requires an explicit false, so
	 * records without isArchive are not counted. A non-hex companyId makes the ObjectId
	 * constructor throw.
	 */
	private Long getActiveUserCountForCompany(String companyId) throws Exception {
		Query query = new Query();
		query.addCriteria(Criteria.where("company.$id").is(new ObjectId(companyId)));
		query.addCriteria(Criteria.where("isArchive").is(false));
		return mongoTemplate.count(query, "userCompany");
	}

	/*
	 * Fetches Companies Data
	 */
	private Map<String, Object> getCompaniesInternal(CompanyMetaRequestDTO requestDTO) throws Exception {
		
		// Thresholds are loaded and sorted ascending by maxDays before any company is scored,
		// because calculateAndSetCompanyHealth takes the first threshold that fits.
		List<StatusThresholdDTO> statusSettings = getSortedStatusSettings();

		List<Criteria> criteriaList = new ArrayList<>();
		// criteriaList is filled as a side effect and reused by countTotalCompanies, so the
		// reported total uses exactly the same filters as the page, without skip or limit.
		Query query = buildCompanySearchQuery(requestDTO, criteriaList);
		List<Company> companies = mongoTemplate.find(query, Company.class);

		List<String> companyIds = new ArrayList<>();
		Set<String> tenants = new HashSet<>(); // Collect Tenant IDs

		// Ids and tenants come only from the current page (at most 50 companies), which keeps the
		// following batch queries small.
		extractCompanyIdsAndTenants(companies, companyIds, tenants);

		// These three batch lookups replace what would otherwise be several queries per company
		// row.
		Map<String, Date> companyLastLoginMap = fetchCompanyLastLogins(companyIds);
		Map<String, Long> companyActiveUserCountMap = getActiveUserCountsBatch(companyIds);

		// FETCH BOARD COUNTS BATCH
		Map<String, Long> tenantBoardCounts = fetchTenantBoardCounts(tenants);

		List<CompanyDTO> companyDTOs = mapCompaniesToDTOs(companies, companyLastLoginMap, companyActiveUserCountMap, tenantBoardCounts, statusSettings);
		long totalCount = countTotalCompanies(criteriaList);

		// The response is a plain map with "data" (the page of DTOs) and "totalCount" (all
		// matches).
		Map<String, Object> response = new HashMap<>();
		response.put("data", companyDTOs);
		response.put("totalCount", totalCount);
		return response;
	}

	/**
	 * Pages one company's non-archived session boards, newest updatedOn first, with session title,
	 * dependency count and feature count for each. page is zero-based, so page 2 with size 10
	 * skips 20 boards. An unknown company id raises a plain Exception.
	 */
	@Override
	public ProgramBoardResponseDTO getProgramBoards(String companyId, String startDate, String endDate, int page,
			int size) throws Exception {
		long startTime = System.currentTimeMillis();
		// Find company to get tenant ID
		Company company = mongoTemplate.findById(companyId, Company.class);
		if (company == null) {
			throw new Exception("Company not found with ID: " + companyId);
		}
		String tenant = company.getTenant();

		// Execute Facet Aggregation for SessionBoards
		Document resultDoc = executeBoardAggregation(tenant, page, size);

		// No result document at all is treated as an empty tenant.
		if (resultDoc == null) {
			return new ProgramBoardResponseDTO(new ArrayList<>(), 0L);
		}
		
		// Extract Results (Board Facet) & Count
		long totalCount = extractTotalBoardCount(resultDoc);
		List<Document> dataList = extractBoardDataList(resultDoc);

		// A page past the end returns totalCount 0 rather than the real total, because this early
		// return ignores the count already extracted.
		if (dataList.isEmpty()) {
			return new ProgramBoardResponseDTO(new ArrayList<>(), 0L);
		}

		// Extract Board IDs and Session IDs for Bulk Fetching
		List<String> boardIds = new ArrayList<>();
		List<org.bson.types.ObjectId> boardObjectIds = new ArrayList<>();
		Set<String> sessionIds = new HashSet<>();
		
		// Board hex id to session id. Boards with no session reference are absent and later get
		// the "Untitled Program Board" name.
		Map<String, String> boardIdToSessionIdMap = new HashMap<>();

		extractBoardAndSessionIds(dataList, boardIds, boardObjectIds, sessionIds, boardIdToSessionIdMap);

		// Fetch Session Details (Titles)
		Map<String, String> sessionTitleMap = fetchSessionTitlesMap(sessionIds);

		// Fetch Dependencies Count
		Map<String, Long> dependenciesCountMap = fetchDependencyCountsMap(boardIds);

		// Fetch Features Count
		Map<String, Long> featuresCountMap = fetchFeatureCountsMap(boardObjectIds);

		// Map to DTOs
		List<ProgramBoardResponseDTO.ProgramBoardDTO> boardDTOs = mapProgramBoardsToDTOs(dataList, boardIdToSessionIdMap, sessionTitleMap, dependenciesCountMap, featuresCountMap);

		return new ProgramBoardResponseDTO(boardDTOs, totalCount);
	}

	/**
	 * Sorts in place the list returned by getStatusThresholds. That list is always newly built
	 * (defaults or converted entities), so the stored settings are not reordered. A null list
	 * becomes empty, which makes every company "Unknown".
	 */
	private List<StatusThresholdDTO> getSortedStatusSettings() throws Exception {
		StatusThresholdsResponseDTO settingsResponse = getStatusThresholds();
		List<StatusThresholdDTO> statusSettings = settingsResponse.getData();

		if (statusSettings != null) {
			statusSettings.sort(Comparator.comparingInt(StatusThresholdDTO::getMaxDays));
		} else {
			statusSettings = new ArrayList<>();
		}
		return statusSettings;
	}

	/**
	 * Base filters (not archived, tenant present) go straight on the query. Every optional filter
	 * is collected into criteriaList and added once as a single $and, because Query.addCriteria
	 * rejects a second criteria on the same key. The status filters repeat keys such as archive
	 * and expiryDate, and more than one $or would collide.
	 */
	private Query buildCompanySearchQuery(CompanyMetaRequestDTO requestDTO, List<Criteria> criteriaList) throws Exception {
		Query query = new Query();
		query.addCriteria(Criteria.where("archive").ne(true));
		query.addCriteria(Criteria.where("tenant").exists(true));

		// Both dates are needed, both ends are inclusive, and a malformed instant throws from
		// Instant.parse.
		if (PropertyValidator.isValid(requestDTO.getStartDate()) && PropertyValidator.isValid(requestDTO.getEndDate())) {
			java.util.Date start = java.sql.Date.from(java.time.Instant.parse(requestDTO.getStartDate()));
			java.util.Date end = java.sql.Date.from(java.time.Instant.parse(requestDTO.getEndDate()));
			criteriaList.add(Criteria.where("createdOn").gte(start).lte(end));
		}

		// Pattern.quote makes the search text literal, so "a.b" does not match "axb". The "i"
		// option makes the substring match on name or urlPrefix case-insensitive.
		if (PropertyValidator.isValid(requestDTO.getQuery())) {
			criteriaList.add(new Criteria().orOperator(
				Criteria.where("name").regex(Pattern.quote(requestDTO.getQuery()), "i"),
				Criteria.where("urlPrefix").regex(Pattern.quote(requestDTO.getQuery()), "i")
			));
		}

		String status = requestDTO.getStatus();
		// Missing status or "all" adds no status filter. Values other than active, inactive and
		// at-risk also add nothing.
		if (PropertyValidator.isValid(status) && !"all".equalsIgnoreCase(status)) {
			java.util.Date now = new java.util.Date();
			// Active means activated, not archived, rowStatus not 1, and paid ahead. expiryDate
			// decides when it is set, and nextPaymentDate only when expiryDate is null. For
			// example, a null expiry with a future nextPaymentDate is active, but a past expiry is
			// not, whatever nextPaymentDate says.
			if ("active".equalsIgnoreCase(status)) {
				List<Criteria> activeCriteria = new ArrayList<>();
				activeCriteria.add(Criteria.where("activated").is(true));
				activeCriteria.add(Criteria.where("archive").ne(true));
				activeCriteria.add(Criteria.where("rowStatus").ne(1));
				activeCriteria.add(new Criteria().orOperator(
					new Criteria().andOperator(Criteria.where("expiryDate").ne(null), Criteria.where("expiryDate").gte(now)),
					new Criteria().andOperator(Criteria.where("expiryDate").is(null), Criteria.where("nextPaymentDate").ne(null), Criteria.where("nextPaymentDate").gte(now))
				));
				criteriaList.add(new Criteria().andOperator(activeCriteria.toArray(new Criteria[0])));
			} else if ("inactive".equalsIgnoreCase(status)) {
				List<Criteria> inactiveCriteria = new ArrayList<>();
				inactiveCriteria.add(Criteria.where("activated").is(false));
				inactiveCriteria.add(Criteria.where("archive").is(true));
				inactiveCriteria.add(Criteria.where("rowStatus").is(1));
				inactiveCriteria.add(new Criteria().andOperator(
					Criteria.where("expiryDate").ne(null),
					Criteria.where("expiryDate").lt(now)
				));
				inactiveCriteria.add(new Criteria().andOperator(
					Criteria.where("expiryDate").is(null),
					new Criteria().orOperator(
						Criteria.where("nextPaymentDate").is(null),
						Criteria.where("nextPaymentDate").lt(now)
					)
				));
				criteriaList.add(new Criteria().orOperator(inactiveCriteria.toArray(new Criteria[0])));
			} else if ("at-risk".equalsIgnoreCase(status)) {
				List<Criteria> atRiskCriteria = new ArrayList<>();
				atRiskCriteria.add(Criteria.where("activated").is(true));
				atRiskCriteria.add(Criteria.where("archive").ne(true));
				atRiskCriteria.add(new Criteria().orOperator(
					new Criteria().andOperator(Criteria.where("expiryDate").ne(null), Criteria.where("expiryDate").lt(now)),
					new Criteria().andOperator(Criteria.where("expiryDate").is(null), Criteria.where("nextPaymentDate").ne(null), Criteria.where("nextPaymentDate").lt(now))
				));
				criteriaList.add(new Criteria().andOperator(atRiskCriteria.toArray(new Criteria[0])));
			}
		}

		if (!criteriaList.isEmpty()) {
			query.addCriteria(new Criteria().andOperator(criteriaList.toArray(new Criteria[0])));
		}

		// Paging values are clamped again because the DTO may not come from parseCompanyRequest.
		// Null or negative startAt becomes 0, null or non-positive pageLimit becomes 20, and
		// anything over 50 becomes 50. For example, startAt -3 with pageLimit 0 gives skip 0 and
		// limit 20.
		Integer startAt = requestDTO.getStartAt() != null && requestDTO.getStartAt() >= 0 ? requestDTO.getStartAt() : 0;
		Integer pageLimit = requestDTO.getPageLimit() != null && requestDTO.getPageLimit() > 0 ? requestDTO.getPageLimit() : 20;
		if (pageLimit > 50) pageLimit = 50;

		query.skip(startAt);
		query.limit(pageLimit);

		return query;
	}

	/**
	 * Companies without a usable id or tenant are left out of the batch keys, so they later show
	 * no last login and zero counts through the defaults. The tenant Set also collapses companies
	 * that share a tenant.
	 */
	private void extractCompanyIdsAndTenants(List<Company> companies, List<String> companyIds, Set<String> tenants) throws Exception {
		for (Company company : companies) {
			if (PropertyValidator.isValid(company.getId())) {
				companyIds.add(company.getId());
			}
			if (PropertyValidator.isValid(company.getTenant())) {
				tenants.add(company.getTenant());
			}
		}
	}

	/**
	 * Finds each company's latest member login in one aggregation over the user collection. It
	 * unwinds each user's userCompanies array, keeps memberships of the requested companies that
	 * have a lastLogin, and takes the max per company. For example, members who last logged in on
	 * Monday and on Wednesday give Wednesday. Companies with no logins are absent from the map.
	 */
	private Map<String, Date> fetchCompanyLastLogins(List<String> companyIds) throws Exception {
		Map<String, Date> companyLastLoginMap = new HashMap<>();
		if (companyIds.isEmpty()) return companyLastLoginMap;

		List<ObjectId> companyObjectIds = new ArrayList<>();
		for (String companyId : companyIds) {
			// Each id must be valid hex; the extraction step only checked
			// PropertyValidator.isValid, so a malformed stored id makes this constructor throw.
			companyObjectIds.add(new ObjectId(companyId));
		}

		List<AggregationOperation> operations = new ArrayList<>();
		operations.add(Aggregation.unwind("userCompanies"));
		operations.add(Aggregation.match(
			Criteria.where("userCompanies.company.$id").in(companyObjectIds)
				.and("userCompanies.lastLogin").ne(null)
		));
		// Written as raw BSON so the DBRef path "$userCompanies.company.$id" is sent exactly as
		// written.
		AggregationOperation groupOp = context -> new BasicDBObject("$group",
			new BasicDBObject("_id", "$userCompanies.company.$id")
				.append("lastLogin", new BasicDBObject("$max", "$userCompanies.lastLogin"))
		);
		operations.add(groupOp);
		operations.add(Aggregation.project("lastLogin").and("_id").as("companyId"));

		Aggregation aggregation = Aggregation.newAggregation(operations);
		AggregationResults<Document> results = mongoTemplate.aggregate(aggregation, "user", Document.class);

		for (Document doc : results.getMappedResults()) {
			Object companyIdObj = doc.get("companyId");
			Date lastLoginDate = doc.getDate("lastLogin");
			// ObjectId.toString gives the 24-character hex form, which has to equal
			// company.getId() for mapCompaniesToDTOs to find the entry.
			String companyId = companyIdObj != null ? companyIdObj.toString() : null;
			if (companyId != null && lastLoginDate != null) {
				companyLastLoginMap.put(companyId, lastLoginDate);
			}
		}
		return companyLastLoginMap;
	}

	/**
	 * Counts non-archived boards per tenant in one aggregation over sessionBoard, then adds 0 for
	 * tenants that had none. For example, tenants {a, b} where only a has 3 boards give {a: 3, b:
	 * 0}.
	 */
	private Map<String, Long> fetchTenantBoardCounts(Set<String> tenants) throws Exception {
		Map<String, Long> tenantBoardCounts = new HashMap<>();
		if (tenants.isEmpty()) return tenantBoardCounts;

		Aggregation aggregation = Aggregation.newAggregation(
			Aggregation.match(Criteria.where("tenant").in(tenants).and("archive").ne(true)),
			Aggregation.group("tenant").count().as("boardCount"),
			Aggregation.project("boardCount").and("_id").as("tenant")
		);

		AggregationResults<Document> results = mongoTemplate.aggregate(aggregation, "sessionBoard", Document.class);
		for (Document doc : results.getMappedResults()) {
			tenantBoardCounts.put(doc.getString("tenant"), ((Number) doc.get("boardCount")).longValue());
		}

		tenants.forEach(t -> tenantBoardCounts.putIfAbsent(t, 0L));
		return tenantBoardCounts;
	}

	/**
	 * One "now" is shared by every row, so all companies in a response are aged against the same
	 * instant. Missing batch entries fall back to null lastSeen and zero counts.
	 */
	private List<CompanyDTO> mapCompaniesToDTOs(List<Company> companies, Map<String, Date> companyLastLoginMap, Map<String, Long> companyActiveUserCountMap, Map<String, Long> tenantBoardCounts, List<StatusThresholdDTO> statusSettings) throws Exception {
		List<CompanyDTO> companyDTOs = new ArrayList<>();
		Date now = new Date();
		for (Company company : companies) {
			CompanyDTO dto = convertCompanyToBasicDTO(company);
			dto.setLastSeen(companyLastLoginMap.get(company.getId()));
			dto.setProgramBoardCount(tenantBoardCounts.getOrDefault(company.getTenant(), 0L));
			dto.setActiveUserCount(companyActiveUserCountMap.getOrDefault(company.getId(), 0L));
			// Runs after setLastSeen because the health calculation reads lastSeen back from the
			// DTO.
			calculateAndSetCompanyHealth(dto, dto.getLastSeen(), now, statusSettings);
			companyDTOs.add(dto);
		}
		return companyDTOs;
	}

	/**
	 * The listing version skips hosting option, tier, location, engagement and trends, which need
	 * extra per-company queries in convertCompanyToDTO.
	 */
	private CompanyDTO convertCompanyToBasicDTO(Company company) throws Exception {
		CompanyDTO dto = new CompanyDTO();
		dto.setId(company.getId());
		dto.setName(company.getName());
		dto.setUserCount(company.getUserCount());
		dto.setTenant(company.getTenant());
		dto.setAvailableComplimentaryTokens(company.getAvailableComplimentaryTokens());
		dto.setUsedComplimentaryTokens(company.getUsedComplimentaryTokens());
		dto.setPurchasedAITokens(company.getPurchasedAITokens());
		return dto;
	}

	/**
	 * Picks the first threshold, in ascending maxDays order, whose maxDays is at least the
	 * company's inactive days. The score then decays from that threshold's base by decayRate per
	 * day past the previous threshold's maxDays, and is rounded and clamped to 0..100. With the
	 * default thresholds, 3 days gives Active with 100-5*3=85, 10 days gives At-Risk with
	 * 60-2*(10-7)=54, and a company never seen gives Inactive with 10.
	 */
	private void calculateAndSetCompanyHealth(CompanyDTO dto, Date lastSeen, Date now, List<StatusThresholdDTO> statusSettings) throws Exception {
		long daysInactive;
		if (lastSeen != null) {
			// abs keeps a lastLogin slightly in the future from producing negative days. TimeUnit
			// truncates to whole days, so 47 hours counts as 1 day.
			long diffInMillies = Math.abs(now.getTime() - lastSeen.getTime());
			daysInactive = TimeUnit.DAYS.convert(diffInMillies, TimeUnit.MILLISECONDS);
		} else {
			// The sentinel is larger than any default maxDays (999), so companies that never
			// logged in fall through to the last threshold.
			daysInactive = 99999L; // Never seen
		}
		dto.setDaysSinceLastActivity((int) daysInactive);
		
		StatusThresholdDTO matchedSetting = null;
		int previousThresholdMaxDays = 0;

		for (int i = 0; i < statusSettings.size(); i++) {
			StatusThresholdDTO setting = statusSettings.get(i);
			// Correct only because the list is sorted ascending; with unsorted thresholds a wider
			// band could be chosen before a narrower one.
			if (daysInactive <= setting.getMaxDays()) {
				matchedSetting = setting;
				previousThresholdMaxDays = (i == 0) ? 0 : statusSettings.get(i - 1).getMaxDays();
				break;
			}
		}

		// When days exceed every maxDays, the last (largest) threshold is used, and the second
		// largest serves as the band's lower edge.
		if (matchedSetting == null && !statusSettings.isEmpty()) {
			matchedSetting = statusSettings.get(statusSettings.size() - 1);
			if (statusSettings.size() > 1) {
				previousThresholdMaxDays = statusSettings.get(statusSettings.size() - 2).getMaxDays();
			}
		}

		if (matchedSetting != null) {
			dto.setActivityStatus(matchedSetting.getName());
			dto.setActivityStatusColor(matchedSetting.getColor());

			// In sorted order the matched band's lower edge is below the inactive days, so the
			// zero floor is only a guard.
			long daysInCurrentStatus = daysInactive - previousThresholdMaxDays;
			if (daysInCurrentStatus < 0) daysInCurrentStatus = 0;

			double calculatedScore = matchedSetting.getHealthScoreBase() - (matchedSetting.getHealthScoreDecayRate() * daysInCurrentStatus);
			// Math.round of a double yields a long, which is clamped so a large decay cannot go
			// below 0 and a base above 100 cannot exceed 100.
			long finalScore = Math.max(0, Math.min(100, Math.round(calculatedScore)));

			dto.setHealthScore(finalScore);
		} else {
			dto.setActivityStatus("Unknown");
			dto.setActivityStatusColor("");
			dto.setHealthScore(0L);
		}
	}

	/**
	 * Rebuilds the base filters and applies the same criteriaList, so totalCount counts all
	 * matches and ignores the page's skip and limit.
	 */
	private long countTotalCompanies(List<Criteria> criteriaList) throws Exception {
		Query countQuery = new Query();
		countQuery.addCriteria(Criteria.where("archive").ne(true));
		countQuery.addCriteria(Criteria.where("tenant").exists(true));
		if (!criteriaList.isEmpty()) {
			countQuery.addCriteria(new Criteria().andOperator(criteriaList.toArray(new Criteria[0])));
		}
		return mongoTemplate.count(countQuery, Company.class);
	}

	/**
	 * Matches the tenant's non-archived boards and sorts them newest updatedOn first. It copies
	 * the session DBRef id to a top-level sessionId, then splits into countFacet, which holds
	 * {total: n} or is empty when nothing matched, and dataFacet, the requested slice. The sort
	 * sits before the facet so the slice follows recency, and page*size is computed as a long so
	 * large page numbers do not overflow int.
	 */
	private Document executeBoardAggregation(String tenant, int page, int size) throws Exception {
		List<AggregationOperation> ops = new ArrayList<>();
		ops.add(Aggregation.match(Criteria.where("tenant").is(tenant).and("archive").ne(true)));
		ops.add(Aggregation.sort(Sort.Direction.DESC, "updatedOn"));
		// Raw $addFields so the "$session.$id" DBRef path is passed as written.
		ops.add(context -> new BasicDBObject("$addFields", new BasicDBObject("sessionId", "$session.$id")));

		ops.add(Aggregation.facet(
			Aggregation.count().as("total")
		).as("countFacet").and(
			Aggregation.skip((long) page * size),
			Aggregation.limit(size),
			Aggregation.project("status", "updatedOn", "createdOn", "sessionId").and("_id").as("boardId")
		).as("dataFacet"));

		AggregationResults<Document> results = mongoTemplate.aggregate(Aggregation.newAggregation(ops), "sessionBoard", Document.class);
		// $facet always emits one document, which this returns as a single value.
		return results.getUniqueMappedResult();
	}

	/**
	 * Facet arrays may decode as Document or as plain Map, so both are accepted and other element
	 * types are skipped. An empty count facet, which happens when no board matched, yields 0.
	 */
	@SuppressWarnings("unchecked")
	private long extractTotalBoardCount(Document resultDoc) throws Exception {
		Object countFacetObj = resultDoc.get("countFacet");
		List<Document> countList = new ArrayList<>();
		if (countFacetObj instanceof List) {
			for (Object item : (List<?>) countFacetObj) {
				if (item instanceof Document) {
					countList.add((Document) item);
				} else if (item instanceof Map) {
					countList.add(new Document((Map<String, Object>) item));
				}
			}
		}
		return (countList != null && !countList.isEmpty()) ? ((Number) countList.get(0).get("total")).longValue() : 0L;
	}

	/**
	 * Same tolerant decoding as the count facet. Elements of any other type are dropped, so they
	 * never reach the DTO mapping.
	 */
	@SuppressWarnings("unchecked")
	private List<Document> extractBoardDataList(Document resultDoc) throws Exception {
		Object dataFacetObj = resultDoc.get("dataFacet");
		List<Document> dataList = new ArrayList<>();
		if (dataFacetObj instanceof List) {
			for (Object item : (List<?>) dataFacetObj) {
				if (item instanceof Document) {
					dataList.add((Document) item);
				} else if (item instanceof Map) {
					dataList.add(new Document((Map<String, Object>) item));
				}
			}
		}
		return dataList;
	}

	/**
	 * Converts each board's id to hex and to an ObjectId, which throws if the id is not hex. The
	 * session reference may arrive as an ObjectId, a String, a DBRef-like Document holding $id, or
	 * anything else with a toString, and every form is normalised to a string. Blank or missing
	 * references leave the board without a session entry.
	 */
	private void extractBoardAndSessionIds(List<Document> dataList, List<String> boardIds, List<ObjectId> boardObjectIds, Set<String> sessionIds, Map<String, String> boardIdToSessionIdMap) throws Exception {
		for (Document doc : dataList) {
			String id = doc.get("boardId").toString();
			boardIds.add(id);
			boardObjectIds.add(new ObjectId(id));

			Object sessionIdObj = doc.get("sessionId");
			if (sessionIdObj != null) {
				String sessionId = null;
				if (sessionIdObj instanceof ObjectId) {
					sessionId = ((ObjectId) sessionIdObj).toString();
				} else if (sessionIdObj instanceof String) {
					sessionId = (String) sessionIdObj;
				} else if (sessionIdObj instanceof Document) {
					Object idObj = ((Document) sessionIdObj).get("$id");
					if (idObj != null) sessionId = idObj.toString();
				} else {
					sessionId = sessionIdObj.toString();
				}

				if (sessionId != null && !sessionId.isEmpty()) {
					sessionIds.add(sessionId);
					boardIdToSessionIdMap.put(id, sessionId);
				}
			}
		}
	}

	/**
	 * Loads titles of non-archived sessions in one query, fetching only _id and title. Each title
	 * is stored under both the normalised hex id and the raw id, so lookups succeed with either
	 * form. A session id that is not valid hex makes the ObjectId conversion throw. Archived or
	 * missing sessions produce no entry, which later shows as "Untitled Program Board".
	 */
	private Map<String, String> fetchSessionTitlesMap(Set<String> sessionIds) throws Exception {
		Map<String, String> sessionTitleMap = new HashMap<>();
		if (sessionIds.isEmpty()) return sessionTitleMap;

		List<ObjectId> sessionObjectIds = new ArrayList<>();
		for (String sessionId : sessionIds) {
			sessionObjectIds.add(new ObjectId(sessionId));
		}

		if (!sessionObjectIds.isEmpty()) {
			Query sessionQuery = new Query();
			sessionQuery.addCriteria(Criteria.where("_id").in(sessionObjectIds));
			sessionQuery.addCriteria(Criteria.where("archive").ne(true));
			sessionQuery.fields().include("_id");
			sessionQuery.fields().include("title");

			List<Session> sessions = mongoTemplate.find(sessionQuery, Session.class);
			for (Session session : sessions) {
				String sessionIdStr = session.getId();
				String normalizedId = sessionIdStr;
				try {
					normalizedId = new ObjectId(sessionIdStr).toString();
				} catch (Exception e) {
					// Keep the raw ID if it is not a valid ObjectId
				}
				sessionTitleMap.put(normalizedId, session.getTitle());
				if (!normalizedId.equals(sessionIdStr)) {
					sessionTitleMap.put(sessionIdStr, session.getTitle());
				}
			}
		}
		return sessionTitleMap;
	}

	/**
	 * Counts itemLink documents per sessionBoardId (matched as strings) in one aggregation. Boards
	 * with no links are absent and later default to 0.
	 */
	private Map<String, Long> fetchDependencyCountsMap(List<String> boardIds) throws Exception {
		Map<String, Long> dependenciesCountMap = new HashMap<>();
		if (boardIds.isEmpty()) return dependenciesCountMap;

		Aggregation linkAgg = Aggregation.newAggregation(
				Aggregation.match(Criteria.where("sessionBoardId").in(boardIds)),
				Aggregation.group("sessionBoardId").count().as("count")
		);

		mongoTemplate.aggregate(linkAgg, "itemLink", Document.class)
				.forEach(doc -> dependenciesCountMap.put(doc.get("_id").toString(), ((Number) doc.get("count")).longValue()));

		return dependenciesCountMap;
	}

	/**
	 * Counts non-archived items of type "Feature" that reference each board. The array is unwound
	 * because one item may sit on several boards and should count once per board. After the
	 * unwind, references to boards outside this page are also grouped but never looked up.
	 */
	private Map<String, Long> fetchFeatureCountsMap(List<ObjectId> boardObjectIds) throws Exception {
		Map<String, Long> featuresCountMap = new HashMap<>();
		if (boardObjectIds.isEmpty()) return featuresCountMap;

		List<AggregationOperation> featureOps = new ArrayList<>();
		featureOps.add(context -> new BasicDBObject("$match", 
				new BasicDBObject("sessionBoards.$id", new BasicDBObject("$in", boardObjectIds))
				.append("type", "Feature")
				.append("archive", new BasicDBObject("$ne", true))
		));
		featureOps.add(Aggregation.unwind("sessionBoards"));
		featureOps.add(context -> new BasicDBObject("$group", 
				new BasicDBObject("_id", "$sessionBoards.$id")
				.append("count", new BasicDBObject("$sum", 1))
		));

		mongoTemplate.aggregate(Aggregation.newAggregation(featureOps), "item", Document.class)
				.forEach(doc -> featuresCountMap.put(doc.get("_id").toString(), ((Number) doc.get("count")).longValue()));

		return featuresCountMap;
	}

	/**
	 * Keeps the order of the data facet, newest first. Titles are looked up directly and then
	 * again under the normalised ObjectId form. Missing status becomes "active". lastUpdated is
	 * updatedOn, or else createdOn, as an ISO-8601 instant string, or null when neither exists.
	 */
	private List<ProgramBoardResponseDTO.ProgramBoardDTO> mapProgramBoardsToDTOs(List<Document> dataList, Map<String, String> boardIdToSessionIdMap, Map<String, String> sessionTitleMap, Map<String, Long> dependenciesCountMap, Map<String, Long> featuresCountMap) throws Exception {
		List<ProgramBoardResponseDTO.ProgramBoardDTO> boardDTOs = new ArrayList<>();

		for (Document doc : dataList) {
			ProgramBoardResponseDTO.ProgramBoardDTO dto = new ProgramBoardResponseDTO.ProgramBoardDTO();
			String currentBoardId = doc.get("boardId").toString();
			dto.setId(currentBoardId);

			String sessionId = boardIdToSessionIdMap.get(currentBoardId);
			String sessionTitle = null;
			if (sessionId != null) {
				sessionTitle = sessionTitleMap.get(sessionId);
				if (sessionTitle == null) {
					try {
						sessionTitle = sessionTitleMap.get(new ObjectId(sessionId).toString());
					} catch (Exception e) {
						// Ignore normalization errors
					}
				}
			}
			dto.setName(sessionTitle != null ? sessionTitle : "Untitled Program Board");

			dto.setStatus(doc.getString("status") != null ? doc.getString("status") : "active");
			dto.setDependenciesCount(dependenciesCountMap.getOrDefault(currentBoardId, 0L));
			dto.setFeaturesCount(featuresCountMap.getOrDefault(currentBoardId, 0L));

			java.util.Date updated = doc.getDate("updatedOn") != null ? doc.getDate("updatedOn") : doc.getDate("createdOn");
			dto.setLastUpdated(updated != null ? updated.toInstant().toString() : null);

			boardDTOs.add(dto);
		}
		return boardDTOs;
	}

	/**
	 * Counts one per membership in the user collection that belongs to a requested company and has
	 * isArchive false, isActive true and isGuest false. Each flag must be stored with exactly that
	 * value, so missing flags exclude the membership. Every requested id ends up with an entry,
	 * defaulting to 0.
	 */
	private Map<String, Long> getActiveUserCountsBatch(List<String> companyIds) throws Exception {
		Map<String, Long> companyActiveUserCountMap = new HashMap<>();
		if (companyIds == null || companyIds.isEmpty()) return companyActiveUserCountMap;

		List<ObjectId> companyObjectIds = new ArrayList<>();
		for (String companyId : companyIds) {
			companyObjectIds.add(new ObjectId(companyId));
		}

		if (companyObjectIds.isEmpty()) return companyActiveUserCountMap;

		List<AggregationOperation> operations = new ArrayList<>();
		operations.add(Aggregation.unwind("userCompanies"));
		operations.add(Aggregation.match(
				Criteria.where("userCompanies.company.$id").in(companyObjectIds)
						.and("userCompanies.isArchive").is(false)
						.and("userCompanies.isActive").is(true)
						.and("userCompanies.isGuest").is(false)
		));
		AggregationOperation groupOp = context -> new BasicDBObject("$group",
				new BasicDBObject("_id", "$userCompanies.company.$id")
						.append("activeUserCount", new BasicDBObject("$sum", 1))
		);
		operations.add(groupOp);
		operations.add(Aggregation.project("activeUserCount").and("_id").as("companyId"));

		Aggregation aggregation = Aggregation.newAggregation(operations);
		AggregationResults<Document> results = mongoTemplate.aggregate(aggregation, "user", Document.class);

		for (Document doc : results.getMappedResults()) {
			Object companyIdObj = doc.get("companyId");
			String companyId = null;
			// Group keys are usually ObjectIds, and toHexString produces the same string as
			// Company.getId so the map lookups in mapCompaniesToDTOs match.
			if (companyIdObj instanceof ObjectId) {
				companyId = ((ObjectId) companyIdObj).toHexString();
			} else if (companyIdObj != null) {
				companyId = companyIdObj.toString();
			}

			if (companyId != null) {
				Long activeUserCount = ((Number) doc.get("activeUserCount")).longValue();
				companyActiveUserCountMap.put(companyId, activeUserCount);
			}
		}

		for (String companyId : companyIds) {
			companyActiveUserCountMap.putIfAbsent(companyId, 0L);
		}

		return companyActiveUserCountMap;
	}

	/**
	 * Works on whole UTC days, from the start day inclusive to the day after the end day
	 * exclusive. Without both dates it covers the current month and the 11 before it, starting on
	 * the 1st. Each count, sum and growth point below shares this window.
	 */
	@Override
	public GlobalAnalyticsDTO getGlobalAnalyticsDTO(Date reqStartDate, Date reqEndDate) throws Exception {
		GlobalAnalyticsDTO dto = new GlobalAnalyticsDTO();

		LocalDate startLd, endLd;
		if (reqStartDate != null && reqEndDate != null) {
			// new Date(getTime()) makes a defensive copy, and the UTC zone fixes which calendar
			// day each request instant falls on.
			startLd = new Date(reqStartDate.getTime()).toInstant().atZone(ZoneId.of("UTC")).toLocalDate();
			endLd = new Date(reqEndDate.getTime()).toInstant().atZone(ZoneId.of("UTC")).toLocalDate();
		} else {
			endLd = LocalDate.now();
			startLd = endLd.minusMonths(11).withDayOfMonth(1);
		}
		// java.sql.Date.valueOf puts the bound at midnight in the JVM's default time zone,
		// although the day itself was taken in UTC.
		Date startDate = java.sql.Date.valueOf(startLd);
		// Moving the end one day forward and using lt includes the whole end day.
		Date endDate = java.sql.Date.valueOf(endLd.plusDays(1));

		Criteria dateCriteria = Criteria.where("createdOn").gte(startDate).lt(endDate);

		// 1. Calculate total program boards (archive field exists)
		Query boardQuery = new Query();
		// exists(true) keeps documents whose archive field is present, true or false, so archived
		// boards and companies are included in these totals.
		boardQuery.addCriteria(Criteria.where("archive").exists(true));
		boardQuery.addCriteria(dateCriteria);
		long sessionBoardCount = mongoTemplate.count(boardQuery, SessionBoard.class);
		dto.setTotalProgramBoards(sessionBoardCount);

		// 2. Calculate companies (archive exists and tenant exists)
		Query companyQuery = new Query();
		companyQuery.addCriteria(Criteria.where("archive").exists(true));
		companyQuery.addCriteria(Criteria.where("tenant").exists(true));
		companyQuery.addCriteria(dateCriteria);
		long companyCount = mongoTemplate.count(companyQuery, Company.class);
		dto.setActiveCompanies(companyCount);

		// 3. Calculate total license count (archive is exists and tenant is exists)
		long totalLicenseCount = 0;
		// Sums userCount over the same companies. No match yields no result document and leaves
		// the total at 0, and $sum ignores non-numeric values.
		List<AggregationOperation> operations = new ArrayList<>();
		operations.add(Aggregation.match(Criteria.where("archive").exists(true).and("tenant").exists(true).and("createdOn").gte(startDate).lt(endDate)));
		operations.add(Aggregation.group().sum("userCount").as("totalLicenseCount"));
		operations.add(Aggregation.project("totalLicenseCount").andExclude("_id"));

		Aggregation aggregation = Aggregation.newAggregation(operations);
		AggregationResults<org.bson.Document> results = mongoTemplate.aggregate(aggregation, Company.class, org.bson.Document.class);
		if (results.getMappedResults() != null && !results.getMappedResults().isEmpty()) {
			org.bson.Document doc = results.getMappedResults().get(0);
			Object totalLicenseObj = doc.get("totalLicenseCount");
			if (totalLicenseObj != null) {
				totalLicenseCount = ((Number) totalLicenseObj).longValue();
			}
		}
		dto.setTotalLicenseCount(totalLicenseCount);

		// WSJF Interactions
		getWSJFInteractionCount(startDate, endDate);

		// Dependencies Interactions
		getDependenciesInteractionCount(startDate, endDate);

		// ALM Account Interactions
		getALMAccountsInteractionCount(startDate, endDate);

		// Program Board Interactions
		getProgramBoardInteractionCount(startDate, endDate);

		//Feature Adoptions
		List<FeatureAdoptionDataDTO> featureAdoptionList = calculateFeatureAdoption(startDate, endDate);

		dto.setFeatureAdoption(featureAdoptionList);

		// Calculate platform growth data
		List<PlatformGrowthDataDTO> growthData = getPlatformGrowthData(reqStartDate != null ? reqStartDate : startDate, reqEndDate != null ? reqEndDate : endDate);

		dto.setPlatformGrowth(growthData);

		dto.setAverageAdoptionRate(calculateAverageAdoptionRate(totalLicenseCount, startDate, endDate));

		return dto;
	}

	/**
	 * Counts distinct user values among interaction logs created in range, divides by the licence
	 * total, and rounds to one decimal. For example, 45 users against 120 licences gives 37.5. A
	 * non-positive licence total returns 0 before dividing. The result can exceed 100 when more
	 * users interact than licences exist.
	 */
	private double calculateAverageAdoptionRate(long totalLicenseCount, Date startDate, Date endDate) throws Exception {
		if (totalLicenseCount <= 0) {
			return 0.0;
		}

		Criteria criteria = new Criteria();
		if (startDate != null && endDate != null) {
			criteria = Criteria.where("createdOn").gte(startDate).lt(endDate);
		}

		MatchOperation matchStage = Aggregation.match(criteria);
		// Grouping by the log's user field counts distinct identifiers, so one person logged under
		// two identifiers counts twice.
		GroupOperation groupStage = Aggregation.group("user");

		Aggregation aggregation = Aggregation.newAggregation(matchStage, groupStage);
		AggregationResults<Document> results = mongoTemplate.aggregate(aggregation, UserInteractionLog.class, Document.class);
		long activeUserCount = results.getMappedResults().size();

		double rate = ((double) activeUserCount / totalLicenseCount) * 100.0;

		return Math.round(rate * 10.0) / 10.0;
	}

	/**
	 * Builds one cumulative point per calendar month. It starts from a baseline of companies and
	 * their users created before the window, then adds each month's new companies and users.
	 * Months without new companies repeat the previous totals, so the series has no gaps. For
	 * example, a baseline of 10 companies with +2, nothing and +1 gives 12, 12, 13.
	 */
	private List<PlatformGrowthDataDTO> getPlatformGrowthData(Date reqStartDate, Date reqEndDate) throws Exception {
		List<PlatformGrowthDataDTO> growthList = new ArrayList<>();
		LocalDate start, end;

		if (reqStartDate != null && reqEndDate != null) {
			// The start snaps to the first of its month so the first bucket covers a whole month,
			// while the end keeps its day.
			start = new Date(reqStartDate.getTime()).toInstant().atZone(ZoneId.of("UTC")).toLocalDate().withDayOfMonth(1);
			end = new Date(reqEndDate.getTime()).toInstant().atZone(ZoneId.of("UTC")).toLocalDate();
		} else {
			end = LocalDate.now();
			start = end.minusMonths(11).withDayOfMonth(1);
		}

		Date queryStartDate = java.sql.Date.valueOf(start);
		Date queryEndDate = java.sql.Date.valueOf(end.plusDays(1));

		Query baselineCompQuery = new Query();
		baselineCompQuery.addCriteria(Criteria.where("createdOn").lt(queryStartDate));
		baselineCompQuery.addCriteria(Criteria.where("archive").ne(true));
		baselineCompQuery.addCriteria(Criteria.where("tenant").exists(true));
		long runningCompanyCount = mongoTemplate.count(baselineCompQuery, Company.class);

		long runningUserCount = 0;
		Aggregation baselineAgg = Aggregation.newAggregation(
				Aggregation.match(Criteria.where("createdOn").lt(queryStartDate)
						.and("archive").ne(true)
						.and("tenant").exists(true)),
				Aggregation.group().sum("userCount").as("totalUsers")
		);
		AggregationResults<Document> baselineRes = mongoTemplate.aggregate(baselineAgg, Company.class, Document.class);
		if (!baselineRes.getMappedResults().isEmpty()) {
			Object totalObj = baselineRes.getMappedResults().get(0).get("totalUsers");
			if (totalObj != null) {
				runningUserCount = ((Number) totalObj).longValue();
			}
		}

		// $dateToString without a timezone formats in UTC, and its "%Y-%m" keys have the same
		// shape as the yyyy-MM keys built in the loop below.
		Aggregation aggregation = Aggregation.newAggregation(
				Aggregation.match(Criteria.where("createdOn").gte(queryStartDate).lt(queryEndDate).and("archive").ne(true).and("tenant").exists(true)),
				Aggregation.project()
						.and(context -> new BasicDBObject("$dateToString", new BasicDBObject("format", "%Y-%m").append("date", "$createdOn"))).as("month")
						.and("userCount").as("userCount"),
				Aggregation.group("month")
						.count().as("newCompanies")
						.sum("userCount").as("newUsers"),
				Aggregation.sort(Sort.Direction.ASC, "_id")
		);

		AggregationResults<org.bson.Document> results = mongoTemplate.aggregate(aggregation, Company.class, org.bson.Document.class);

		Map<String, org.bson.Document> monthlyDataMap = new HashMap<>();
		for (org.bson.Document doc : results.getMappedResults()) {
			monthlyDataMap.put(doc.getString("_id"), doc);
		}

		// The label pattern uses the JVM default locale for month abbreviations.
		DateTimeFormatter labelFormatter = DateTimeFormatter.ofPattern("MMM yyyy");
		DateTimeFormatter keyFormatter = DateTimeFormatter.ofPattern("yyyy-MM");

		LocalDate current = start;
		YearMonth targetEndMonth = YearMonth.from(end);

		// The end month is included, so a window within one month still produces one point.
		while (!YearMonth.from(current).isAfter(targetEndMonth)) {
			String monthKey = current.format(keyFormatter);
			String displayLabel = current.format(labelFormatter);

			if (monthlyDataMap.containsKey(monthKey)) {
				org.bson.Document doc = monthlyDataMap.get(monthKey);
				long newCos = doc.get("newCompanies") != null ? ((Number) doc.get("newCompanies")).longValue() : 0L;
				long newUsers = doc.get("newUsers") != null ? ((Number) doc.get("newUsers")).longValue() : 0L;

				runningCompanyCount += newCos;
				runningUserCount += newUsers;
			}

			growthList.add(new PlatformGrowthDataDTO(displayLabel, runningCompanyCount, runningUserCount));

			current = current.plusMonths(1);
		}

		return growthList;
	}

	/**
	 * This and the next three helpers count interaction logs with exactly the given attribute and
	 * a createdOn within the half-open range, or at any time when either bound is null.
	 */
	private long getWSJFInteractionCount(Date startDate, Date endDate) throws Exception {
		Query query = new Query();
		query.addCriteria(Criteria.where("attribute").is("WSJF"));
		if (startDate != null && endDate != null) {
			query.addCriteria(Criteria.where("createdOn").gte(startDate).lt(endDate));
		}
		return mongoTemplate.count(query, UserInteractionLog.class);
	}

	private long getDependenciesInteractionCount(Date startDate, Date endDate) throws Exception {
		Query query = new Query();
		query.addCriteria(Criteria.where("attribute").is("Dependencies"));
		if (startDate != null && endDate != null) {
			query.addCriteria(Criteria.where("createdOn").gte(startDate).lt(endDate));
		}
		return mongoTemplate.count(query, UserInteractionLog.class);
	}

	private long getALMAccountsInteractionCount(Date startDate, Date endDate) throws Exception {
		Query query = new Query();
		query.addCriteria(Criteria.where("attribute").is("ALM Accounts"));
		if (startDate != null && endDate != null) {
			query.addCriteria(Criteria.where("createdOn").gte(startDate).lt(endDate));
		}
		return mongoTemplate.count(query, UserInteractionLog.class);
	}

	private long getProgramBoardInteractionCount(Date startDate, Date endDate) throws Exception {
		Query query = new Query();
		query.addCriteria(Criteria.where("attribute").is("Program Board"));
		if (startDate != null && endDate != null) {
			query.addCriteria(Criteria.where("createdOn").gte(startDate).lt(endDate));
		}
		return mongoTemplate.count(query, UserInteractionLog.class);
	}

	private List<FeatureAdoptionDataDTO> calculateFeatureAdoption(Date startDate, Date endDate) throws Exception {
		
		List<FeatureAdoptionDataDTO> featureAdoptionList = new ArrayList<>();
		// Each of these four counts covers non-archived companies with a tenant, created in range,
		// whose plan is any one of the three listed names.
		long programBoardsCompanies = getCompaniesByPlanTypes(Arrays.asList("Basic", "Premium", "OrgView"), startDate, endDate);
		long dependenciesCompanies = getCompaniesByPlanTypes(Arrays.asList("Basic", "Premium", "OrgView"), startDate, endDate);
		long wsjfCompanies = getCompaniesByPlanTypes(Arrays.asList("Basic", "Premium", "OrgView"), startDate, endDate);
		long almIntegrationCompanies = getCompaniesByPlanTypes(Arrays.asList("Basic", "Premium", "OrgView"), startDate, endDate);
		

	    featureAdoptionList.add(new FeatureAdoptionDataDTO("WSJF", wsjfCompanies));
	    featureAdoptionList.add(new FeatureAdoptionDataDTO("Dependencies", dependenciesCompanies));
	    featureAdoptionList.add(new FeatureAdoptionDataDTO("Program Boards", programBoardsCompanies));
	    featureAdoptionList.add(new FeatureAdoptionDataDTO("ALM Integration", almIntegrationCompanies));

	    // These counts need an exact, case-sensitive plan name, unlike the case-insensitive
	    // mapping in convertCompanyToDTO, so "premium" stored in lower case is not counted as
	    // Premium.
	    long premiumCompanies = getCompaniesByPlanType("Premium", startDate, endDate);
	    long basicCompanies = getCompaniesByPlanType("Basic", startDate, endDate);
	    long orgViewCompanies = getCompaniesByPlanType("OrgView", startDate, endDate);

	    featureAdoptionList.add(new FeatureAdoptionDataDTO("Premium Cloud", premiumCompanies));
	    featureAdoptionList.add(new FeatureAdoptionDataDTO("Basic Cloud", basicCompanies));
	    featureAdoptionList.add(new FeatureAdoptionDataDTO("Org Views", orgViewCompanies));

		return featureAdoptionList;
	}

	/**
	 * in() matches planType values exactly, with a createdOn range that is half-open, unlike the
	 * inclusive ranges used by the company listing.
	 */
	private long getCompaniesByPlanTypes(List<String> planTypes, Date startDate, Date endDate) throws Exception {

		Query query = new Query();
		query.addCriteria(Criteria.where("archive").ne(true));
		query.addCriteria(Criteria.where("tenant").exists(true));
		query.addCriteria(Criteria.where("paymentDetails.planType").in(planTypes));
		if (startDate != null && endDate != null) {
			query.addCriteria(Criteria.where("createdOn").gte(startDate).lt(endDate));
		}
		return mongoTemplate.count(query, Company.class);
	}

	private long getCompaniesByPlanType(String planType, Date startDate, Date endDate) throws Exception {

		Query query = new Query();
		query.addCriteria(Criteria.where("archive").ne(true));
		query.addCriteria(Criteria.where("tenant").exists(true));
		query.addCriteria(Criteria.where("paymentDetails.planType").is(planType));
		if (startDate != null && endDate != null) {
			query.addCriteria(Criteria.where("createdOn").gte(startDate).lt(endDate));
		}
		return mongoTemplate.count(query, Company.class);
	}

	/**
	 * Counts users in the database first, then loads every matching user, converts them all (with
	 * company lookups and scores), applies the hosting filter in memory, averages engagement over
	 * the whole filtered set, and finally slices the requested page. startAt and pageLimit go
	 * straight to Integer.parseInt, so non-numeric values throw NumberFormatException.
	 */
	@Override
	public UserInteractionResponseDTO getUsers(HttpServletRequest request)throws Exception {

		String status = request.getParameter("status");
		String hostingOption = request.getParameter("hostingOption");
		int startAt = PropertyValidator.isValid(request.getParameter("startAt")) ? Integer.parseInt(request.getParameter("startAt")) : 0;
		int limit = PropertyValidator.isValid(request.getParameter("pageLimit")) ? Integer.parseInt(request.getParameter("pageLimit")) : 20;
		
		// Null unless both dates are given; both ends are inclusive.
		Criteria dateCriteria = buildDateCriteria(request.getParameter("startDate"), request.getParameter("endDate"));

		long totalCount = calculateTotalUserCount(status, dateCriteria);
		long activeCount = calculateActiveUserCount(status, totalCount, dateCriteria);
		long archivedCount = calculateArchivedUserCount(status, totalCount, dateCriteria);

		List<User> allFilteredUsers = fetchAllFilteredUsers(status, dateCriteria);
		List<UserInteractionDTO> allUserDTOs = convertUsersToDTOs(allFilteredUsers);

		// The hosting filter runs in memory because plans come from the user's companies,
		// collected in convertUsersToDTOs, rather than from a field on the user document. When it
		// runs, all three counts are replaced with values from the filtered list.
		if (PropertyValidator.isValid(hostingOption) && !"all".equalsIgnoreCase(hostingOption)) {
			UserInteractionResponseDTO filteredCounts = filterByHostingOption(allUserDTOs, hostingOption);
			allUserDTOs = filteredCounts.getData();
			totalCount = filteredCounts.getTotalCount();
			activeCount = filteredCounts.getActiveCount();
			archivedCount = filteredCounts.getArchivedCount();
		}

		// The average covers every filtered user, not only the returned page.
		Double averageEngagementScore = calculateAverageEngagementScore(allUserDTOs);

		List<UserInteractionDTO> pagedUserDTOs = paginateUserDTOs(allUserDTOs, startAt, limit);

		UserInteractionResponseDTO responseDTO = new UserInteractionResponseDTO();
		responseDTO.setData(pagedUserDTOs);
		responseDTO.setTotalCount(totalCount);
		responseDTO.setActiveCount(activeCount);
		responseDTO.setArchivedCount(archivedCount);
		responseDTO.setAverageEngagementScore(averageEngagementScore);
		
		return responseDTO;
	}

	/*
	 * Build create filter based on date range
	 */
	private Criteria buildDateCriteria(String startDateStr, String endDateStr) {
		// Returns null, meaning no date filter, unless both strings are valid, and lets
		// Instant.parse throw on malformed input.
		if (PropertyValidator.isValid(startDateStr) && PropertyValidator.isValid(endDateStr)) {
			Date start = java.sql.Date.from(java.time.Instant.parse(startDateStr));
			Date end = java.sql.Date.from(java.time.Instant.parse(endDateStr));
			return Criteria.where("createdOn").gte(start).lte(end);
		}
		return null;
	}

	/**
	 * "active" means archive false or missing, and "non-active" means archive true. No status, or
	 * "all", requires the archive field to exist with any value. Any other status adds no archive
	 * filter at all.
	 */
	private long calculateTotalUserCount(String status, Criteria dateCriteria) {
		Query query = new Query();
		if (dateCriteria != null) {
			query.addCriteria(dateCriteria);
		}

		if (PropertyValidator.isValid(status) && !"all".equalsIgnoreCase(status)) {
			if ("active".equalsIgnoreCase(status)) {
				query.addCriteria(new Criteria().orOperator(
					Criteria.where("archive").is(false),
					Criteria.where("archive").exists(false)
				));
			} else if ("non-active".equalsIgnoreCase(status)) {
				query.addCriteria(Criteria.where("archive").is(true));
			}
		} else {
			query.addCriteria(Criteria.where("archive").exists(true));
		}
		return mongoTemplate.count(query, User.class);
	}

	/**
	 * For a single status the answer follows from the total: all active, or none. Otherwise a
	 * separate count treats missing archive as active.
	 */
	private long calculateActiveUserCount(String status, long totalCount, Criteria dateCriteria) {
		if (PropertyValidator.isValid(status) && !"all".equalsIgnoreCase(status)) {
			if ("active".equalsIgnoreCase(status)) {
				return totalCount;
			} else if ("non-active".equalsIgnoreCase(status)) {
				return 0;
			}
		}

		Query activeQuery = new Query();
		if (dateCriteria != null) {
			activeQuery.addCriteria(dateCriteria);
		}
		activeQuery.addCriteria(new Criteria().orOperator(
			Criteria.where("archive").is(false),
			Criteria.where("archive").exists(false)
		));
		return mongoTemplate.count(activeQuery, User.class);
	}

	private long calculateArchivedUserCount(String status, long totalCount, Criteria dateCriteria) {
		if (PropertyValidator.isValid(status) && !"all".equalsIgnoreCase(status)) {
			if ("active".equalsIgnoreCase(status)) {
				return 0;
			} else if ("non-active".equalsIgnoreCase(status)) {
				return totalCount;
			}
		}

		Query archivedQuery = new Query();
		if (dateCriteria != null) {
			archivedQuery.addCriteria(dateCriteria);
		}
		archivedQuery.addCriteria(Criteria.where("archive").is(true));
		return mongoTemplate.count(archivedQuery, User.class);
	}

	/**
	 * Uses the same filters as calculateTotalUserCount and fetches only the fields the DTO mapping
	 * reads from the user and its memberships; MongoDB always returns _id as well.
	 */
	private List<User> fetchAllFilteredUsers(String status, Criteria dateCriteria) {
		Query allUsersQuery = new Query();
		if (dateCriteria != null) {
			allUsersQuery.addCriteria(dateCriteria);
		}

		if (PropertyValidator.isValid(status) && !"all".equalsIgnoreCase(status)) {
			if ("active".equalsIgnoreCase(status)) {
				allUsersQuery.addCriteria(new Criteria().orOperator(
						Criteria.where("archive").is(false),
						Criteria.where("archive").exists(false)));
			} else if ("non-active".equalsIgnoreCase(status)) {
				allUsersQuery.addCriteria(Criteria.where("archive").is(true));
			}
		} else {
			allUsersQuery.addCriteria(Criteria.where("archive").exists(true));
		}

		// Only fetch necessary fields to reduce memory usage and improve performance
		allUsersQuery.fields()
		.include("fullName")
		.include("email")
		.include("archive")
		.include("userCompanies")
		.include("paymentPlans");

		return mongoTemplate.find(allUsersQuery, User.class);
	}

	/**
	 * Keeps users whose plan list contains the mapped plan name exactly, counting them as archived
	 * when archive is true and otherwise as active. For example, "Premium Cloud" maps to "Premium"
	 * and keeps users in any Premium company.
	 */
	private UserInteractionResponseDTO filterByHostingOption(List<UserInteractionDTO> allUserDTOs, String hostingOption) throws Exception {
		
		UserInteractionResponseDTO result = new UserInteractionResponseDTO();
		String planType = mapHostingOptionToPlanType(hostingOption);
		// An option that maps to no plan returns the list unchanged, with no counts set on the
		// result.
		if (planType == null) {
			result.setData(allUserDTOs);;
			return result;
		}

		List<UserInteractionDTO> filteredDTOs = new ArrayList<>();
		long filteredActiveCount = 0;
		long filteredArchivedCount = 0;

		for (UserInteractionDTO dto : allUserDTOs) {
			if (PropertyValidator.isValid(dto.getPaymentPlans()) && dto.getPaymentPlans().contains(planType)) {
				filteredDTOs.add(dto);
				if (dto.getArchive() != null && dto.getArchive()) {
					filteredArchivedCount++;
				} else {
					filteredActiveCount++;
				}
			}
		}

		result.setData(filteredDTOs);
		result.setTotalCount((long) filteredDTOs.size());
		result.setActiveCount(filteredActiveCount);
		result.setArchivedCount(filteredArchivedCount);
		return result;
	}

	/**
	 * Returns a subList view of the full list. A start past the end gives an empty page, and a
	 * negative start throws IndexOutOfBoundsException. For example, 45 users with startAt 40 and
	 * limit 20 gives the last 5.
	 */
	private List<UserInteractionDTO> paginateUserDTOs(List<UserInteractionDTO> allUserDTOs, int startAt, int limit) {
		if (startAt >= allUserDTOs.size()) {
			return new ArrayList<>();
		}
		int endIndex = Math.min(startAt + limit, allUserDTOs.size());
		return allUserDTOs.subList(startAt, endIndex);
	}

	/**
	 * Works like getUsers, adding a case-insensitive substring search on fullName, email and
	 * userName. When status is missing or "all" it adds no archive-exists filter. The same
	 * criteria list drives both the total count and the user fetch.
	 */
	@Override
	public UserInteractionResponseDTO searchUsers(HttpServletRequest request) throws Exception {
		String searchTerm = request.getParameter("q");
		String status = request.getParameter("status");
		String hostingOption = request.getParameter("hostingOption");
		int startAt = PropertyValidator.isValid(request.getParameter("startAt")) ? Integer.parseInt(request.getParameter("startAt")) : 0;
		int limit = PropertyValidator.isValid(request.getParameter("pageLimit")) ? Integer.parseInt(request.getParameter("pageLimit")) : 20;

		Criteria dateCriteria = buildDateCriteria(request.getParameter("startDate"), request.getParameter("endDate"));
		List<Criteria> baseCriteriaList = buildSearchCriteriaList(searchTerm, status, dateCriteria);

		long totalCount = calculateTotalSearchCount(baseCriteriaList);
		long activeCount = calculateActiveSearchCount(searchTerm, status, dateCriteria, totalCount);
		long archivedCount = calculateArchivedSearchCount(searchTerm, status, dateCriteria, totalCount);

		List<User> allFilteredUsers = fetchAllSearchedUsers(baseCriteriaList);
		List<UserInteractionDTO> allUserDTOs = convertUsersToDTOs(allFilteredUsers);

		if (PropertyValidator.isValid(hostingOption) && !"all".equalsIgnoreCase(hostingOption)) {
			UserInteractionResponseDTO filteredCounts = filterByHostingOption(allUserDTOs, hostingOption);
			allUserDTOs = filteredCounts.getData();
			totalCount = filteredCounts.getTotalCount();
			activeCount = filteredCounts.getActiveCount();
			archivedCount = filteredCounts.getArchivedCount();
		}

		Double averageEngagementScore = calculateAverageEngagementScore(allUserDTOs);

		List<UserInteractionDTO> pagedUserDTOs = paginateUserDTOs(allUserDTOs, startAt, limit);

		UserInteractionResponseDTO responseDTO = new UserInteractionResponseDTO();
		responseDTO.setData(pagedUserDTOs);
		responseDTO.setTotalCount(totalCount);
		responseDTO.setActiveCount(activeCount);
		responseDTO.setArchivedCount(archivedCount);
		responseDTO.setAverageEngagementScore(averageEngagementScore);

		return responseDTO;
	}

	/**
	 * Every part is later combined under a single $and, so the search alternatives sit inside
	 * their own $or and do not widen the date or status filters.
	 */
	private List<Criteria> buildSearchCriteriaList(String searchTerm, String status, Criteria dateCriteria) {
		List<Criteria> criteriaList = new ArrayList<>();

		if (dateCriteria != null) {
			criteriaList.add(dateCriteria);
		}

		// Add search term criteria (check fields individually)
		if (PropertyValidator.isValid(searchTerm)) {
			Criteria searchCriteria = new Criteria().orOperator(
					Criteria.where("fullName").regex(Pattern.quote(searchTerm), "i"),
					Criteria.where("email").regex(Pattern.quote(searchTerm), "i"),
					Criteria.where("userName").regex(Pattern.quote(searchTerm), "i")
			);
			criteriaList.add(searchCriteria);
		}

		// Add status criteria
		if (PropertyValidator.isValid(status) && !"all".equalsIgnoreCase(status)) {
			if ("active".equalsIgnoreCase(status)) {
				Criteria activeCriteria = new Criteria().orOperator(
						Criteria.where("archive").is(false),
						Criteria.where("archive").exists(false)
				);
				criteriaList.add(activeCriteria);
			} else if ("non-active".equalsIgnoreCase(status)) {
				criteriaList.add(Criteria.where("archive").is(true));
			}
		}
		
		return criteriaList;
	}

	/**
	 * An empty list counts every user.
	 */
	private long calculateTotalSearchCount(List<Criteria> criteriaList) {
		Query query = new Query();
		if (!criteriaList.isEmpty()) {
			query.addCriteria(new Criteria().andOperator(criteriaList.toArray(new Criteria[0])));
		}
		return mongoTemplate.count(query, User.class);
	}

	/**
	 * For a single status the answer follows from the total; otherwise the date and search
	 * criteria are rebuilt and combined with "archive false or missing".
	 */
	private long calculateActiveSearchCount(String searchTerm, String status, Criteria dateCriteria, long totalCount) {
		if (PropertyValidator.isValid(status) && !"all".equalsIgnoreCase(status)) {
			if ("active".equalsIgnoreCase(status)) {
				return totalCount; // totalCount already filtered by conditions
			} else if ("non-active".equalsIgnoreCase(status)) {
				return 0;
			}
		}

		Query activeQuery = new Query();
		List<Criteria> activeCriteriaList = new ArrayList<>();
		if (dateCriteria != null) {
			activeCriteriaList.add(dateCriteria);
		}

		if (PropertyValidator.isValid(searchTerm)) {
			Criteria searchCriteria = new Criteria().orOperator(
				Criteria.where("fullName").regex(Pattern.quote(searchTerm), "i"),
				Criteria.where("email").regex(Pattern.quote(searchTerm), "i"),
				Criteria.where("userName").regex(Pattern.quote(searchTerm), "i")
			);
			activeCriteriaList.add(searchCriteria);
		}

		Criteria activeStatusCriteria = new Criteria().orOperator(
			Criteria.where("archive").is(false),
			Criteria.where("archive").exists(false)
		);
		activeCriteriaList.add(activeStatusCriteria);

		if (!activeCriteriaList.isEmpty()) {
			activeQuery.addCriteria(new Criteria().andOperator(activeCriteriaList.toArray(new Criteria[0])));
		}

		return mongoTemplate.count(activeQuery, User.class);
	}

	/**
	 * Mirror of the active count, combining the same rebuilt criteria with archive true.
	 */
	private long calculateArchivedSearchCount(String searchTerm, String status, Criteria dateCriteria, long totalCount) {
		if (PropertyValidator.isValid(status) && !"all".equalsIgnoreCase(status)) {
			if ("active".equalsIgnoreCase(status)) {
				return 0;
			} else if ("non-active".equalsIgnoreCase(status)) {
				return totalCount;
			}
		}

		Query archivedQuery = new Query();
		List<Criteria> archivedCriteriaList = new ArrayList<>();
		if (dateCriteria != null) {
			archivedCriteriaList.add(dateCriteria);
		}

		if (PropertyValidator.isValid(searchTerm)) {
			Criteria searchCriteria = new Criteria().orOperator(
				Criteria.where("fullName").regex(Pattern.quote(searchTerm), "i"),
				Criteria.where("email").regex(Pattern.quote(searchTerm), "i"),
				Criteria.where("userName").regex(Pattern.quote(searchTerm), "i")
			);
			archivedCriteriaList.add(searchCriteria);
		}

		archivedCriteriaList.add(Criteria.where("archive").is(true));

		if (!archivedCriteriaList.isEmpty()) {
			archivedQuery.addCriteria(new Criteria().andOperator(archivedCriteriaList.toArray(new Criteria[0])));
		}

		return mongoTemplate.count(archivedQuery, User.class);
	}

	/**
	 * Same filters as the total count, with the same field projection as the plain listing.
	 */
	private List<User> fetchAllSearchedUsers(List<Criteria> criteriaList) {
		Query allUsersQuery = new Query();
		if (!criteriaList.isEmpty()) {
			allUsersQuery.addCriteria(new Criteria().andOperator(criteriaList.toArray(new Criteria[0])));
		}

		// Only fetch necessary fields to reduce data transfer and improve performance
		allUsersQuery.fields()
			.include("fullName")
			.include("email")
			.include("archive")
			.include("userCompanies")
			.include("paymentPlans");

		return mongoTemplate.find(allUsersQuery, User.class);
	}

	/**
	 * Returns null for an unknown id. The one user goes through the list conversion to reuse
	 * company lookup and scoring, and then gets a 30-day activity map.
	 */
	@Override
	public UserInteractionDTO getUserDetail(String userId) throws Exception {
		User user = mongoTemplate.findById(userId, User.class);
		if (user == null) {
			return null;
		}
		
		List<User> users = new ArrayList<>();
		users.add(user);
		List<UserInteractionDTO> userDTOs = convertUsersToDTOs(users);
		
		Map<String, Long> activityData = getUserActivity(userId);
		userDTOs.get(0).setActivityMap(activityData);

		return userDTOs.isEmpty() ? null : userDTOs.get(0);
	}

	/**
	 * Returns one entry per UTC day for the last 30 days, oldest first (kept by LinkedHashMap),
	 * with days without logs set to 0. The user is fetched again and must have an archive field,
	 * or the map is empty. Logs are matched when their user field equals the user's id, email or
	 * userName, since any of these may be recorded.
	 */
	private Map<String, Long> getUserActivity(String userId) throws Exception {
		Map<String, Long> activityMap = new LinkedHashMap<>();
		
		Query userQuery = new Query();
		userQuery.addCriteria(Criteria.where("_id").is(new org.bson.types.ObjectId(userId)));
		userQuery.addCriteria(Criteria.where("archive").exists(true));
		
		User user = mongoTemplate.findOne(userQuery, User.class);
		if (user == null) {
			return activityMap;
		}
		
		// Get last 30 days
		LocalDate endLd = LocalDate.now(ZoneId.of("UTC"));
		// Today plus the 29 days before it makes 30 keys.
		LocalDate startLd = endLd.minusDays(29);
		
		Date startDate = Date.from(startLd.atStartOfDay(ZoneId.of("UTC")).toInstant());
		// The end bound is the next UTC midnight and is used exclusively, so all of today is
		// included.
		Date endDate = Date.from(endLd.plusDays(1).atStartOfDay(ZoneId.of("UTC")).toInstant());

		List<String> userIdentifiers = new ArrayList<>();
		if (user.getId() != null) userIdentifiers.add(user.getId());
		if (user.getEmail() != null) userIdentifiers.add(user.getEmail());
		if (user.getUserName() != null) userIdentifiers.add(user.getUserName());

		Criteria matchCriteria = new Criteria().andOperator(
			Criteria.where("user").in(userIdentifiers),
			Criteria.where("timestamp").gte(startDate).lt(endDate)
		);

		// $dateToString formats in UTC by default, matching the UTC day keys generated below.
		Aggregation aggregation = Aggregation.newAggregation(
			Aggregation.match(matchCriteria),
			Aggregation.project()
				.and(context -> new BasicDBObject("$dateToString", 
					new BasicDBObject("format", "%Y-%m-%d")
					.append("date", "$timestamp"))
				).as("dateStr"),
			Aggregation.group("dateStr").count().as("count")
		);

		AggregationResults<org.bson.Document> results = mongoTemplate.aggregate(aggregation, UserInteractionLog.class, org.bson.Document.class);
		List<org.bson.Document> rawResults = results.getMappedResults();

		Map<String, Long> dbCounts = new HashMap<>();
		for (org.bson.Document doc : rawResults) {
			String dateKey = doc.getString("_id");
			Long count = ((Number) doc.get("count")).longValue();
			dbCounts.put(dateKey, count);
		}

		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
		
		LocalDate current = startLd;
		while (!current.isAfter(endLd)) {
			String dateKey = current.format(formatter);
			activityMap.put(dateKey, dbCounts.getOrDefault(dateKey, 0L));
			current = current.plusDays(1);
		}

		return activityMap;
	}

	/*
	 * Cleans email by trimming extra characters after a valid email format, specifically targeting patterns 
	 * where an email is immediately followed by a separator (like a hyphen).
	 */
	private String getCleanEmail(String rawEmail) throws Exception {

		if (rawEmail == null || rawEmail.isEmpty()) {
			return rawEmail;
		}

		// Keep only the leading email pattern; otherwise drop everything after the last hyphen
		
		Pattern pattern = Pattern.compile("^(.+?@.+?\\.[a-zA-Z]+)");
		Matcher matcher = pattern.matcher(rawEmail);
		if (matcher.find()) {
			return matcher.group(1);
		}
		
		if (rawEmail.contains("-")) {
			 return rawEmail.substring(0, rawEmail.lastIndexOf("-"));
		}
		
		return rawEmail;
	}
	
	/**
	 * Collects company ids from all users' memberships and fetches those companies in one
	 * repository call. Then, for each user, it takes the most recent membership login, the company
	 * names in membership order, and the distinct plan types, and scores engagement. Memberships
	 * pointing at companies that were not found add no name or plan.
	 */
	private List<UserInteractionDTO> convertUsersToDTOs(List<User> users) throws Exception {
		
		List<UserInteractionDTO> userDTOs = new ArrayList<>();
		if (users == null || users.isEmpty()) {
			return userDTOs;
		}

		Set<String> companyIds = new HashSet<>();
		for (User user : users) {
			if (PropertyValidator.isValid(user.getUserCompanies())) {
				for (UserCompany uc : user.getUserCompanies()) {
					if (uc.getCompany() != null && PropertyValidator.isValid(uc.getCompany().getId())) {
						companyIds.add(uc.getCompany().getId());
					}
				}
			}
		}

		// Fetch all companies in one query to avoid N+1 problem
		Map<String, Company> companyMap = new HashMap<>();
		if (!companyIds.isEmpty()) {
			List<Company> companies = companyRepository.findByIdIn(new ArrayList<>(companyIds));
			for (Company company : companies) {
				if (PropertyValidator.isValid(company.getId())) {
					companyMap.put(company.getId(), company);
				}
			}
		}

		for (User user : users) {
			UserInteractionDTO dto = new UserInteractionDTO();
			dto.setId(user.getId());
			dto.setFullName(user.getFullName());
			dto.setEmail(user.getEmail());
			dto.setArchive(user.isArchive());
			dto.setIsActive(user.getIsActive());

			List<String> companyNames = new ArrayList<>();
			List<String> paymentPlans = new ArrayList<>();
			Date mostRecentLastLogin = null;

			// Collect all company info and find the most recent last login
			if (PropertyValidator.isValid(user.getUserCompanies())) {
				for (UserCompany uc : user.getUserCompanies()) {
					// Update most recent login
					if (uc.getLastLogin() != null) {
						// after() is strict, so of two equal logins the first one seen is kept.
						if (mostRecentLastLogin == null || uc.getLastLogin().after(mostRecentLastLogin)) {
							mostRecentLastLogin = uc.getLastLogin();
						}
					}

					// Get company info from pre-fetched map
					if (uc.getCompany() != null && PropertyValidator.isValid(uc.getCompany().getId())) {
						String companyId = uc.getCompany().getId();
						Company company = companyMap.get(companyId);
						if (company != null) {
							// Add company name
							if (PropertyValidator.isValid(company.getName())) {
								companyNames.add(company.getName());
							}
							// Add payment plan
							if (PropertyValidator.isValid(company.getPaymentDetails()) && PropertyValidator.isValid(company.getPaymentDetails().getPlanType())) {
								String planType = company.getPaymentDetails().getPlanType();
								// Keeps plans distinct; a user in two Premium companies gets
								// ["Premium"] once.
								if (!paymentPlans.contains(planType)) {
									paymentPlans.add(planType);
								}
							}
						}
					}
				}
			}

			dto.setCompanyNames(companyNames);
			dto.setPaymentPlans(paymentPlans);
			dto.setLastLogin(mostRecentLastLogin);

			// Calculate engagement score
			Integer engagementScore = calculateEngagementScore(user, mostRecentLastLogin);
			dto.setEngagementScore(engagementScore);

			userDTOs.add(dto);
		}

		return userDTOs;
	}

	/**
	 * Calculates the engagement score (0-100) for a user based on various metrics.
	 * The score is calculated using the following criteria:
	 * 
	 * 1. LastActive (0-50 points):
	 *    - Last 24 hours: 50 
	 *    - Last 7 days: 40
	 *    - Last 30 days: 30 
	 *    - Last 90 days: 20
	 *    - Last 180 days: 10
	 *    - Older than 180 days: 0 
	 * 2. Active Status (0-20 points):
	 *    - User is active: 20 
	 *    - User is not active: 10 
	 *    - User is archived: 0 
	 * 3. Activity Log Frequency: not scored yet (always 0)
	 * 
	 * @param user The user to calculate engagement score for
	 * @param lastLogin The last login date
	 * @return Engagement score (0-100)
	 */
	private Integer calculateEngagementScore(User user, Date lastLogin) throws Exception {
		
		// For example, a login 3 days ago with an active, unarchived user gives 40+20=60. The two
		// scored parts reach at most 70.
		int score = 0;

		// 1. LastActive Score (0-50 points)
		int recencyScore = calculateRecencyScore(lastLogin);
		score += recencyScore;

		// 2. Active Status Score (0-20 points)
		int activeScore = calculateActiveStatusScore(user);
		score += activeScore;

		// 3. Activity Log Frequency Score, always 0
		int activityScore = 0;
		score += activityScore;

		// Ensure score is within 0-100 range
		return Math.max(0, Math.min(100, score));
	}

	/**
	 * Calculates recency score (0-50 points) based on last login date.
	 */
	private int calculateRecencyScore(Date lastLogin) throws Exception {
		
		// A null login scores 0. Hours and days are truncated by integer division, so 30 hours
		// gives day 1 and scores 40, and 7 days 23 hours still counts as day 7 and scores 40. A
		// login in the future gives a negative difference and scores 50.
		if (lastLogin == null) {
			return 0;
		}

		Date now = new Date();
		long diffInMillis = now.getTime() - lastLogin.getTime();
		long diffInHours = diffInMillis / (1000 * 60 * 60);
		long diffInDays = diffInHours / 24;

		if (diffInHours <= 24) {
			return 50; // Last 24 hours
		} else if (diffInDays <= 7) {
			return 40; // Last 7 days
		} else if (diffInDays <= 30) {
			return 30; // Last 30 days
		} else if (diffInDays <= 90) {
			return 20; // Last 90 days
		} else if (diffInDays <= 180) {
			return 10; // Last 180 days
		} else {
			return 0; // Older than 180 days
		}
	}

	/**
	 * Calculates active status score (0-20 points) based on user's active/archive status.
	 * - Active user: 20 points
	 * - Non-active user: 10 points
	 * - Archived user: 0 points
	 */
	private int calculateActiveStatusScore(User user) throws Exception {
		
		if (user == null) {
			return 10; // Default to non-active if user is null
		}

		// Check archive status first (archived users get 0 points)
		Boolean archive = user.isArchive();
		// Archive is checked before isActive, so a user both archived and active scores 0.
		if (archive != null && archive) {
			return 0; // User is archived
		}

		// Check active status
		Boolean isActive = user.getIsActive();
		if (isActive != null && isActive) {
			return 20; // User is active
		}

		// User is not active (but not archived)
		return 10;
	}

	/**
	 * Calculates the average engagement score from a list of UserInteractionDTO objects.
	 * Only considers users with non-null engagement scores.
	 * 
	 * @param userDTOs List of UserInteractionDTO objects
	 * @return Average engagement score (0-100), or null if no valid scores found
	 */
	private Double calculateAverageEngagementScore(List<UserInteractionDTO> userDTOs) throws Exception {
		
		// Returns null when there are no users or no scores. For example, scores 60, 70 and 45
		// give 175/3 = 58.333, rounded to 58.33.
		if (userDTOs == null || userDTOs.isEmpty()) {
			return null;
		}

		int totalScore = 0;
		int count = 0;

		for (UserInteractionDTO dto : userDTOs) {
			if (dto.getEngagementScore() != null) {
				totalScore += dto.getEngagementScore();
				count++;
			}
		}

		if (count == 0) {
			return null;
		}

		double average = (double) totalScore / count;
		// Round to 2 decimal places
		return Math.round(average * 100.0) / 100.0;
	}

	/**
	 * Matches substrings in a fixed order: premium, then basic, then org. "Premium Cloud" gives
	 * Premium, "Basic Cloud" gives Basic and "Org Views" gives OrgView. Anything else gives null.
	 */
	private String mapHostingOptionToPlanType(String hostingOption) throws Exception {
		
		if (!PropertyValidator.isValid(hostingOption)) {
			return null;
		}

		String optionLower = hostingOption.toLowerCase().trim();

		if (optionLower.contains("premium")) {
			return "Premium";
		} else if (optionLower.contains("basic")) {
			return "Basic";
		} else if (optionLower.contains("org") || optionLower.contains("orgview")) {
			return "OrgView";
		}

		return null;
	}

	/**
	 * Computes, for each feature group, how many companies used its features in the current
	 * period, compares that with the previous period, and adds trend and priority labels. Missing
	 * dates default to the last 30 days and the 30 days before that, counted from now. Only groups
	 * with at least one active registered feature appear in the result.
	 */
	@Override
	public GroupAdoptionResponseDTO getGroupAdoption(String startDate, String endDate, String previousStartDate, String previousEndDate) throws Exception {
		// Parse dates with defaults
		Date currentStart = parseDateOrDefault(startDate, 30); // Default: 30 days ago
		Date currentEnd = parseDateOrDefault(endDate, 0); // Default: now
		Date previousStart = parseDateOrDefault(previousStartDate, 60); // Default: 60 days ago
		Date previousEnd = parseDateOrDefault(previousEndDate, 30); // Default: 30 days ago

		// Fetch all feature groups from registry
		List<FeatureGroup> registryGroups = featureGroupRepository.findAll();

		// Fetch all registered features from registry
		List<RegisterFeature> registryFeatures = registerFeatureRepository.findAll();

		// Build mappings: event/feature name -> group name
		Map<String, String> eventToGroupMap = new HashMap<>(); // maps feature name -> group name
		Map<String, Integer> totalFeaturesMap = new HashMap<>(); // maps group name -> total features count
		Map<String, Set<String>> groupHostingTiersSet = new HashMap<>(); // temporary set for deduplication

		// Create a map from group ID to group name for quick lookup
		Map<String, String> groupIdToNameMap = registryGroups.stream().collect(Collectors.toMap(BaseEntity::getId, FeatureGroup::getName));

		for (RegisterFeature feature : registryFeatures) {
			// Boolean.TRUE.equals treats a null active flag as inactive, and features whose group
			// id is unknown are skipped.
			if (Boolean.TRUE.equals(feature.isActive()) && feature.getFeatureGroupId() != null) {
				String groupName = groupIdToNameMap.get(feature.getFeatureGroupId());
				if (groupName != null) {
					// Map feature name (event/attribute) to group
					if (feature.getName() != null && !feature.getName().isEmpty()) {
						// Features that share a name map to whichever came last, though each still
						// counts toward its group's total.
						eventToGroupMap.put(feature.getName(), groupName);
					}

					// Count total features per group
					totalFeaturesMap.put(groupName, totalFeaturesMap.getOrDefault(groupName, 0) + 1);

					// Collect hosting access tiers for group
					if (feature.getHostingAccess() != null) {
						// Tier names are collected as sets per group, so a tier listed by several
						// features appears once.
						List<String> tierNames = feature.getHostingAccess().stream()
								.map(EnumHostingTier::toString)
								.collect(Collectors.toList());
						groupHostingTiersSet.computeIfAbsent(groupName, k -> new HashSet<>()).addAll(tierNames);
					}
				}
			}
		}

		// Convert Sets to Lists for hosting tiers
		Map<String, List<String>> groupHostingTiers = new HashMap<>();
		groupHostingTiersSet.forEach((k, v) -> groupHostingTiers.put(k, new ArrayList<>(v)));

		// Query counts from UserInteractionLog for current period
		Map<String, GroupMetricsDTO> currentMetrics = calculateGroupMetrics(currentStart, currentEnd, eventToGroupMap);

		// Query counts from UserInteractionLog for previous period
		Map<String, GroupMetricsDTO> previousMetrics = calculateGroupMetrics(previousStart, previousEnd, eventToGroupMap);

		// Calculate eligible companies per group
		Map<String, Long> eligibleCompaniesMap = calculateEligibleCompanies(groupHostingTiers);

		// Build response
		List<GroupAdoptionResponseDTO.GroupAdoptionDTO> groupAdoptionList = new ArrayList<>();

		// Groups come from a HashMap key set, so the order of the response list is not defined.
		for (String groupName : totalFeaturesMap.keySet()) {
			GroupAdoptionResponseDTO.GroupAdoptionDTO groupDTO = new GroupAdoptionResponseDTO.GroupAdoptionDTO();
			groupDTO.setName(groupName);

			// Get metrics for current period
			GroupMetricsDTO current = currentMetrics.getOrDefault(groupName, new GroupMetricsDTO());
			GroupMetricsDTO previous = previousMetrics.getOrDefault(groupName, new GroupMetricsDTO());

			// Calculate company adoption
			long eligibleCompanies = eligibleCompaniesMap.getOrDefault(groupName, 0L);
			// Companies are counted as distinct tenant strings found in the current period's logs.
			long companiesUsing = current.getDistinctCompanies().size();
			// Percentage rounded to two decimals; for example, 12 tenants out of 40 eligible give
			// 30.0, and no eligible companies give 0.
			double companyAdoption = eligibleCompanies > 0 ? Math.round((companiesUsing * 100.0 / eligibleCompanies) * 100.0) / 100.0 : 0;

			// Calculate trend percentage (compare current vs previous)
			long previousEligible = eligibleCompaniesMap.getOrDefault(groupName, 0L);
			// The previous period is divided by the same eligible count, since eligibility is
			// computed once.
			double previousAdoption = previousEligible > 0 ? (previous.getDistinctCompanies().size() * 100.0 / previousEligible) : 0;
			double trendPercentage = 0.0;
			
			if (previousAdoption > 0) {
				// Relative change rounded to one decimal; for example, 30 now against 20 before
				// gives (30-20)/20*100 = 50.0. With no previous adoption, any current adoption
				// counts as +100.
				trendPercentage = Math.round(((companyAdoption - previousAdoption) / previousAdoption) * 100.0 * 10.0) / 10.0;
			} else if (companyAdoption > 0) {
				trendPercentage = 100.0; // 100% increase if no previous adoption
			}

			// Determine trend based on percentage change
			String trend = "stable";
			// Changes strictly beyond ±5 percent count as up or down, so exactly 5.0 stays stable.
			if (trendPercentage > 5) {
				trend = "up";
			} else if (trendPercentage < -5) {
				trend = "down";
			}

			// Determine priority based on adoption
			String priority = "LOW"; // default
			// Under 30 is HIGH, 30 to just under 70 is MEDIUM, and 70 and above is LOW; 30.0
			// exactly is MEDIUM.
			if (companyAdoption < 30) {
				priority = "HIGH";
			} else if (companyAdoption < 70) {
				priority = "MEDIUM";
			}

			// Total features in group
			int totalFeatures = totalFeaturesMap.getOrDefault(groupName, 0);

			// Set group DTO values
			groupDTO.setCompanyAdoption(companyAdoption);
			groupDTO.setCompaniesUsing(companiesUsing);
			groupDTO.setEligibleCompanies(eligibleCompanies);
			groupDTO.setAdoptedFeatures(current.getDistinctEvents().size());
			groupDTO.setTotalFeatures(totalFeatures);
			groupDTO.setItemsCreated(current.getTotalItems());
			groupDTO.setTrend(trend);
			groupDTO.setTrendPercentage(trendPercentage);
			groupDTO.setPriority(priority);

			groupAdoptionList.add(groupDTO);
		}

		// Build response with period
		GroupAdoptionResponseDTO response = new GroupAdoptionResponseDTO();
		response.setData(groupAdoptionList);

		// Set period with start and end dates in ISO format
		Instant startInstant = currentStart.toInstant();
		Instant endInstant = currentEnd.toInstant();
		// The period reports the current window as ISO-8601 instants, including any defaults used.
		response.setPeriod(new GroupAdoptionResponseDTO.PeriodDTO(startInstant.toString(), endInstant.toString()));

		return response;
	}

	/**
	 * A blank string becomes now minus daysAgo days (0 means now); any other value must be an
	 * ISO-8601 instant, or Instant.parse throws.
	 */
	private Date parseDateOrDefault(String dateStr, int daysAgo) throws Exception {
		if (dateStr == null || dateStr.trim().isEmpty()) {
			return Date.from(Instant.now().minus(daysAgo, ChronoUnit.DAYS));
		}
		Instant instant = Instant.parse(dateStr);
		return Date.from(instant);
	}

	/**
	 * Calculates group metrics from UserInteractionLog for a specific time period.
	 * Counts distinct events, distinct companies, and total items per group.
	 */
	private Map<String, GroupMetricsDTO> calculateGroupMetrics(Date startDate, Date endDate, Map<String, String> eventToGroupMap) throws Exception {
		// Every group gets an entry up front, so groups without activity report zeros. One find
		// loads every log in range whose attribute is a registered feature name, with both ends
		// inclusive on timestamp. Per group it records the attributes seen, the non-empty tenants,
		// and the number of logs.
		Map<String, GroupMetricsDTO> groupMetricsMap = new HashMap<>();

		// Initialize metrics for all groups
		for (String groupName : new HashSet<>(eventToGroupMap.values())) {
			groupMetricsMap.put(groupName, new GroupMetricsDTO());
		}

		if (eventToGroupMap.isEmpty()) {
			return groupMetricsMap;
		}

		// Query UserInteractionLog for events in the time period
		Query query = new Query();
		query.addCriteria(Criteria.where("timestamp").gte(startDate).lte(endDate));
		query.addCriteria(Criteria.where("attribute").in(eventToGroupMap.keySet()));

		List<UserInteractionLog> logs = mongoTemplate.find(query, UserInteractionLog.class);

		// Process logs and build metrics
		for (UserInteractionLog log : logs) {
			String attribute = log.getAttribute();
			if (attribute == null) {
				continue;
			}

			String groupName = eventToGroupMap.get(attribute);
			if (groupName == null) {
				continue;
			}

			GroupMetricsDTO metrics = groupMetricsMap.get(groupName);
			if (metrics == null) {
				metrics = new GroupMetricsDTO();
				groupMetricsMap.put(groupName, metrics);
			}

			// Add to distinct events
			metrics.getDistinctEvents().add(attribute);

			// Add to distinct companies
			String tenant = log.getTenant();
			if (tenant != null && !tenant.isEmpty()) {
				metrics.getDistinctCompanies().add(tenant);
			}

			// Increment total items
			metrics.setTotalItems(metrics.getTotalItems() + 1);
		}

		return groupMetricsMap;
	}

	/**
	 * Calculates eligible companies for each feature group.
	 * Every non-archived company with a tenant is counted as eligible for each group.
	 */
	private Map<String, Long> calculateEligibleCompanies(Map<String, List<String>> groupHostingTiers) throws Exception {
		Map<String, Long> eligibleCompaniesMap = new HashMap<>();

		// Fetch all companies
		Query companyQuery = new Query();
		companyQuery.addCriteria(Criteria.where("archive").ne(true));
		companyQuery.addCriteria(Criteria.where("tenant").exists(true));
		// The company list is loaded once and shared by every group, and each group is assigned
		// the size of that list.
		List<Company> allCompanies = mongoTemplate.find(companyQuery, Company.class);

		for (Map.Entry<String, List<String>> entry : groupHostingTiers.entrySet()) {
			String groupName = entry.getKey();
			List<String> requiredTiers = entry.getValue();

			long eligibleCount = 0;

			for (Company company : allCompanies) {
				eligibleCount++;
			}

			eligibleCompaniesMap.put(groupName, eligibleCount);
		}

		return eligibleCompaniesMap;
	}

	/**
	 * Determines the hosting tier for a company based on PaymentDetails.planType.
	 * Returns "Basic Cloud", "Premium Cloud", or "Org Views".
	 */
	private String getCompanyHostingTier(Company company) throws Exception {
		
		if (company == null || company.getPaymentDetails() == null) {
			return null;
		}

		PaymentDetails paymentDetails = company.getPaymentDetails();
		String planType = paymentDetails.getPlanType();

		if (planType == null) {
			return null;
		}

		String planLower = planType.toLowerCase();

		// Map planType to hosting tier
		if (planLower.contains("premium")) {
			return "Premium Cloud";
		} else if (planLower.contains("basic")) {
			return "Basic Cloud";
		} else if (planLower.contains("org") || planLower.contains("orgview")) {
			return "Org Views";
		}

		return null;
	}

	/**
	 * Returns the stored thresholds in their stored order when the settings document and its list
	 * exist; otherwise it returns the three defaults. Both paths build a new list, so callers may
	 * sort or change it.
	 */
	@Override
	public StatusThresholdsResponseDTO getStatusThresholds() throws Exception {
		
		// Try to fetch from SystemSettings collection
		SystemSettings settings = systemSettingsRepository.findBySettingType("status_thresholds");

		if (settings != null && settings.getStatusThresholds() != null) {
			// Convert entities to DTOs
			List<StatusThresholdDTO> dtos = convertStatusThresholdsToDTOs(settings.getStatusThresholds());
			return new StatusThresholdsResponseDTO(dtos);
		}

		// If not found, return default values
		List<StatusThresholdDTO> defaults = getDefaultStatusThresholdsList();
		return new StatusThresholdsResponseDTO(defaults);
	}

	/**
	 * Validation runs before any read or write, so invalid input never reaches the database. The
	 * single settings document is created if absent, otherwise overwritten, and stamped with the
	 * current user. The response echoes what was saved, with a confirmation message.
	 */
	@Override
	public StatusThresholdsResponseDTO saveStatusThresholds(StatusThresholdsRequestDTO request) throws Exception {
		
		// Validate input
		validateStatusThresholds(request.getStatusThresholds());

		// Get current user for audit
		String currentUser = getCurrentUserForAudit();

		// Try to find existing settings
		SystemSettings settings = systemSettingsRepository.findBySettingType("status_thresholds");

		if (settings == null) {
			// Create new settings if not exists
			settings = new SystemSettings();
			settings.setSettingType("status_thresholds");
		}

		// Convert DTOs to entities and update
		List<SystemSettings.StatusThreshold> thresholds = convertStatusThresholdsToEntities(request.getStatusThresholds());
		settings.setStatusThresholds(thresholds);
		settings.setUpdatedBy(currentUser);

		// Save to database
		SystemSettings saved = systemSettingsRepository.save(settings);

		// Convert back to DTOs and return
		List<StatusThresholdDTO> dtos = convertStatusThresholdsToDTOs(saved.getStatusThresholds());
		StatusThresholdsResponseDTO response = new StatusThresholdsResponseDTO(dtos);
		response.setMessage("Status thresholds updated successfully");
		return response;
	}

	/**
	 * Validates that statusThresholds contains exactly 3 items with valid IDs
	 */
	private void validateStatusThresholds(List<StatusThresholdDTO> thresholds) throws Exception {
		
		// Requires exactly three entries whose ids are active, at-risk and inactive. For example,
		// ids [active, active, inactive] lack at-risk and fail with the second message. Only the
		// count and the ids are checked.
		if (thresholds == null || thresholds.size() != 3) {
			throw new IllegalArgumentException("statusThresholds must contain exactly 3 items");
		}

		// Check that all required IDs are present and no duplicates
		Set<String> ids = thresholds.stream()
			.map(BaseDTO::getId)
			.collect(Collectors.toSet());

		if (!ids.contains("active") || !ids.contains("at-risk") || !ids.contains("inactive")) {
			throw new IllegalArgumentException("statusThresholds must contain one threshold with id 'active', one with 'at-risk', and one with 'inactive'");
		}

		if (ids.size() != 3) {
			throw new IllegalArgumentException("statusThresholds must not contain duplicate IDs");
		}
	}

	/**
	 * Converts SystemSettings.StatusThreshold entities to DTOs
	 */
	private List<StatusThresholdDTO> convertStatusThresholdsToDTOs(List<SystemSettings.StatusThreshold> thresholds) throws Exception {
		
		// Keeps the input order, and each entity field is passed to the DTO constructor in the
		// same position.
		List<StatusThresholdDTO> dtos = new ArrayList<>();
		
		for (SystemSettings.StatusThreshold threshold : thresholds) {
			StatusThresholdDTO dto = new StatusThresholdDTO(threshold.getId(), threshold.getName(), threshold.getMaxDays(), threshold.getColor(), threshold.getBgColor(), threshold.getDescription(), threshold.getHealthScoreBase(), threshold.getHealthScoreDecayRate());
			dtos.add(dto);
		}
		
		return dtos;
	}

	/**
	 * Converts DTOs to SystemSettings.StatusThreshold entities
	 */
	private List<SystemSettings.StatusThreshold> convertStatusThresholdsToEntities(List<StatusThresholdDTO> dtos) throws Exception {
		
		List<SystemSettings.StatusThreshold> thresholds = new ArrayList<>();
		
		for (StatusThresholdDTO dto : dtos) {
			SystemSettings.StatusThreshold threshold = new SystemSettings.StatusThreshold(dto.getId(), dto.getName(), dto.getMaxDays(), dto.getColor(), dto.getBgColor(), dto.getDescription(), dto.getHealthScoreBase(), dto.getHealthScoreDecayRate());
			thresholds.add(threshold);
		}
		
		return thresholds;
	}

	/**
	 * Returns default status threshold configuration list
	 */
	private List<StatusThresholdDTO> getDefaultStatusThresholdsList() throws Exception {
		
		List<StatusThresholdDTO> defaults = new ArrayList<>();
		// Defaults: up to 7 inactive days is Active (base 100, decay 5), up to 30 is At-Risk (base
		// 60, decay 2), and up to 999 is Inactive (flat 10).
		defaults.add(new StatusThresholdDTO("active", "Active", 7, "#10B981", "#ECFDF5", "Companies with recent activity and high engagement", 100.0, 5.0));
		defaults.add(new StatusThresholdDTO("at-risk", "At-Risk", 30, "#F59E0B", "#FFFBEB", "Companies showing signs of reduced engagement", 60.0, 2.0));
		defaults.add(new StatusThresholdDTO("inactive", "Inactive", 999, "#EF4444", "#FEF2F2", "Companies with minimal or no recent activity", 10.0, 0.0));
		return defaults;
	}

	/**
	 * Gets current user email from UserContext, defaults to "system" if not available
	 */
	private String getCurrentUserForAudit() throws Exception {
		// Falls back to "system" when there is no user context or no logged-in user, such as calls
		// made outside a request.
		if (UserContextUtil.getUserContext() != null && UserContextUtil.getUserContext().getLoggedInUser() != null) {
			return UserContextUtil.getUserContext().getLoggedInUser().getEmail();
		}
		return "system";
	}

	/**
	 * Builds per-feature usage for one company's tenant: clicks, items created, unique users, and
	 * the click share of the top tenth of users. The company must exist with archive and tenant
	 * fields, or a plain Exception is thrown. A blank tenant returns an empty list. A null or
	 * empty dateRange means no time filter.
	 */
	@Override
	public List<FeatureUsageDTO> getFeatureEngagement(String companyId, String dateRange) throws Exception {
		
		// Step 0: Resolve Company to get Tenant
			Query companyQuery = new Query();
		companyQuery.addCriteria(Criteria.where("_id").is(new org.bson.types.ObjectId(companyId)));
			companyQuery.addCriteria(Criteria.where("archive").exists(true));
			companyQuery.addCriteria(Criteria.where("tenant").exists(true));
		Company company = mongoTemplate.findOne(companyQuery, Company.class);
		
		if (company == null) {
			throw new Exception("Company not found with ID: " + companyId);
		}

		String tenant = company.getTenant();

		if (tenant == null || tenant.isEmpty()) {
			return new ArrayList<>(); // Return empty if no tenant found (cannot fetch logs)
		}

		Query query = new Query();
		
		// Date filter
		if (dateRange != null && !dateRange.isEmpty()) {
			ObjectMapper objectMapper = new ObjectMapper();
			// dateRange is a JSON object string with startDate and endDate keys. Malformed JSON
			// makes Jackson throw, and if either key is missing the window defaults to the last 30
			// days.
			Map<String, String> dateRangeMap = objectMapper.readValue(dateRange, Map.class);
			
			String startDateStr = dateRangeMap.get("startDate");
			String endDateStr = dateRangeMap.get("endDate");

			Date startDate;
			Date endDate;
			if (startDateStr != null && endDateStr != null) {
				startDate = Date.from(Instant.parse(startDateStr));
				endDate = Date.from(Instant.parse(endDateStr));
			} else {
				// Default to last 30 days
				endDate = new Date();
				startDate = Date.from(Instant.now().minus(30, ChronoUnit.DAYS));
			}
			query.addCriteria(Criteria.where("timestamp").gte(startDate).lte(endDate));
		}

		// Step 1: Fetch Feature Groups and Registered Features
		List<FeatureGroup> groups = featureGroupRepository.findAll();
		Map<String, String> groupIdToNameMap = groups.stream().collect(Collectors.toMap(BaseEntity::getId, FeatureGroup::getName));

		List<RegisterFeature> registryFeatures = registerFeatureRepository.findAll();
		Map<String, String> featureLookupMap = new HashMap<>(); // Key -> Display Name
		Map<String, String> featureToGroupMap = new HashMap<>(); // Display Name -> Group Name

		for (RegisterFeature rf : registryFeatures) {
			if (Boolean.TRUE.equals(rf.isActive()) && rf.getName() != null) {
				// The display name falls back to the raw name, and features sharing a display name
				// are merged into one row.
				String displayName = rf.getDisplayName() != null ? rf.getDisplayName() : rf.getName();
				String groupName = "Other";
				if (rf.getFeatureGroupId() != null) {
					groupName = groupIdToNameMap.getOrDefault(rf.getFeatureGroupId(), "Other");
				}

				// Map both Raw Name and Legacy Key to Display Name
				featureLookupMap.put(rf.getName(), displayName);
				// Logs may carry either the raw name or an upper-case form without spaces; for
				// example, "Program Board" is also looked up as "PROGRAMBOARD".
				String legacyKey = rf.getName().toUpperCase().replace(" ", "");
				featureLookupMap.put(legacyKey, displayName);

				featureToGroupMap.put(displayName, groupName);
			}
		}
		
		// Filter by tenant (Company specific)
		query.addCriteria(Criteria.where("tenant").is(tenant));
		
		// Filter by registered attributes or event keys
		if (!featureLookupMap.isEmpty()) {
			// A log matches when either its attribute or its eventKey is a known key. With no
			// active features this filter is skipped, the map stays empty and the result is empty.
			query.addCriteria(new Criteria().orOperator(
				Criteria.where("attribute").in(featureLookupMap.keySet()),
				Criteria.where("eventKey").in(featureLookupMap.keySet())
			));
		}

		List<UserInteractionLog> logs = mongoTemplate.find(query, UserInteractionLog.class);

		Map<String, Integer> clicksMap = new HashMap<>();
		Map<String, Integer> itemsCreatedMap = new HashMap<>();
		Map<String, Set<String>> uniqueUsersMap = new HashMap<>();
		Map<String, Map<String, Long>> userClickCountsMap = new HashMap<>();

		// Initialize maps
		for (String definedFeature : featureToGroupMap.keySet()) {
			clicksMap.put(definedFeature, 0);
			itemsCreatedMap.put(definedFeature, 0);
			uniqueUsersMap.put(definedFeature, new HashSet<>());
			userClickCountsMap.put(definedFeature, new HashMap<>());
		}

		// Aggregate logs (Check both attribute and eventKey)
		for (UserInteractionLog log : logs) {
			String featureName = null;
			
			// Check exact match on Attribute
			if (log.getAttribute() != null && featureLookupMap.containsKey(log.getAttribute())) {
				featureName = featureLookupMap.get(log.getAttribute());
			} 
			// Check exact match on EventKey
			else if (log.getEventKey() != null && featureLookupMap.containsKey(log.getEventKey())) {
				featureName = featureLookupMap.get(log.getEventKey());
			}
			
			if (featureName != null) {
				clicksMap.put(featureName, clicksMap.get(featureName) + 1);
				
				// Logs without a user still add a click but add nothing to unique users or to the
				// top-decile counts.
				if (log.getUser() != null && !log.getUser().isEmpty()) {
					uniqueUsersMap.get(featureName).add(log.getUser());
					userClickCountsMap.get(featureName).merge(log.getUser(), 1L, Long::sum);
				}

				// Increment itemsCreated if log is a creation event
				String eventKey = log.getEventKey();
				String actionType = log.getActionType();
				// A log counts as a creation when its eventKey contains "CREATE" (upper case only)
				// or its actionType contains "create" in any case.
				if ((eventKey != null && (eventKey.contains("CREATED") || eventKey.contains("CREATE"))) ||
					(actionType != null && actionType.toLowerCase().contains("create"))) {
					itemsCreatedMap.put(featureName, itemsCreatedMap.get(featureName) + 1);
				}
			}
		}
		
		List<FeatureUsageDTO> featureUsageList = new ArrayList<>();

		for (String featureName : clicksMap.keySet()) {
			int totalClicks = clicksMap.get(featureName);
			int itemsCreated = itemsCreatedMap.get(featureName);
			int uniqueUsersCount = uniqueUsersMap.get(featureName).size();
			String groupName = featureToGroupMap.getOrDefault(featureName, "Other");
			
			// Calculate top decile users share
			double topDecileShare = 0.0;
			Map<String, Long> userCounts = userClickCountsMap.get(featureName);
		
			if (userCounts != null && !userCounts.isEmpty()) {
				List<Long> counts = new ArrayList<>(userCounts.values());
				counts.sort(Collections.reverseOrder()); // Descending
		
				long topDecileSum = 0;
				// The top decile is the ceiling of 10% of distinct users, at least 1. For example,
				// 25 users give the 3 heaviest users, and if they made 60 of 200 clicks the share
				// is 0.3. Clicks without a user are in the denominator, so the share can be below
				// 1 even with one user.
				int topDecileCount = Math.max(1, (int) Math.ceil(counts.size() * 0.1));
				for (int i = 0; i < Math.min(topDecileCount, counts.size()); i++) {
					topDecileSum += counts.get(i);
				}
				if (totalClicks > 0) {
					topDecileShare = (double) topDecileSum / totalClicks;
				}
			}

			featureUsageList.add(new FeatureUsageDTO(featureName, groupName, totalClicks, itemsCreated, uniqueUsersCount, topDecileShare));
		}
		
		// Sort by group name then unique users (descending)
		featureUsageList.sort(Comparator.comparing(FeatureUsageDTO::getGroupName)
			.thenComparing((a, b) -> Integer.compare(b.getUniqueUsers(), a.getUniqueUsers())));

		return featureUsageList;
	}
	
	/**
	 * Counts distinct active users per period for a company's tenant, over a window that defaults
	 * to the last 30 days, and returns period labels, counts and growth rates. The company must
	 * exist with archive and tenant fields, or a plain Exception is thrown, and a blank tenant
	 * returns three empty lists.
	 */
	private UserTrendsDTO getUserTrends(String companyId, String dateRange) throws Exception {
		
		
		// Step 0: Resolve Company to get Tenant
			Query query = new Query();
		query.addCriteria(Criteria.where("_id").is(new org.bson.types.ObjectId(companyId)));
			query.addCriteria(Criteria.where("archive").exists(true));
			query.addCriteria(Criteria.where("tenant").exists(true));
		Company company = mongoTemplate.findOne(query, Company.class);
		
		if (company == null) {
			throw new Exception("Company not found with ID: " + companyId);
		}

		String tenant = company.getTenant();

		if (tenant == null || tenant.isEmpty()) {
			return new UserTrendsDTO(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
		}

		Date startDate;
		Date endDate;

		if (dateRange != null && !dateRange.isEmpty()) {
			ObjectMapper objectMapper = new ObjectMapper();
			Map<String, String> dateRangeMap = objectMapper.readValue(dateRange, Map.class);
			
			String startDateStr = dateRangeMap.get("startDate");
			String endDateStr = dateRangeMap.get("endDate");

			if (startDateStr != null && endDateStr != null) {
				startDate = Date.from(Instant.parse(startDateStr));
				endDate = Date.from(Instant.parse(endDateStr));
			} else {
				// Defaults
				endDate = new Date();
				startDate = Date.from(Instant.now().minus(30, ChronoUnit.DAYS));
			}
		} else {
			endDate = new Date();
			startDate = Date.from(Instant.now().minus(30, ChronoUnit.DAYS));
		}

		// Determine Granularity based on Date Range duration
		long daysBetween = ChronoUnit.DAYS.between(startDate.toInstant(), endDate.toInstant()) + 1;
		String periodFormat; // "daily", "weekly", "monthly"

		if (daysBetween <= 7) {
			periodFormat = "daily";
		} else if (daysBetween <= 30) {
			periodFormat = "weekly";
		} else {
			periodFormat = "monthly";
		}

		// Query User Interaction Logs
		query = new Query();
		query.addCriteria(Criteria.where("tenant").is(tenant));
		query.addCriteria(Criteria.where("timestamp").gte(startDate).lte(endDate));

		// Optimize fetch: We only need user and timestamp
		query.fields().include("user");
		query.fields().include("timestamp");
		
		List<UserInteractionLog> logs = mongoTemplate.find(query, UserInteractionLog.class);

		// Generate all periods in the range to ensure no gaps (fill missing periods with 0)
		List<String> allPeriods = generateAllPeriods(startDate, endDate, periodFormat);
		Map<String, Set<String>> periodUserMap = new LinkedHashMap<>();
		
		// Initialize all period keys with empty sets to ensure all periods are included
		for (String period : allPeriods) {
			periodUserMap.put(period, new HashSet<>());
		}

		// Group unique users by period
		for (UserInteractionLog log : logs) {
			if (log.getUser() != null && !log.getUser().isEmpty() && log.getTimestamp() != null) {
			String period = getPeriodKey(log.getTimestamp(), periodFormat);
				// Only add to existing period keys (in case log data has dates outside expected range)
				if (periodUserMap.containsKey(period)) {
			periodUserMap.get(period).add(log.getUser());
				}
			}
		}

		List<String> periods = new ArrayList<>();
		List<Integer> activeUsers = new ArrayList<>();

		// Iterate through all periods to fill gaps
		for (String period : allPeriods) {
			periods.add(period);
			Set<String> users = periodUserMap.get(period);
			activeUsers.add(users != null ? users.size() : 0);
		}

		// Calculate Growth Rate based on actual preceding period
		List<Double> growthRates = new ArrayList<>();
		// The first period always reports 0. After that the change is relative to the previous
		// period and rounded to one decimal, so 8 then 10 gives 25.0 and 10 then 8 gives -20.0. A
		// rise from zero reports 100 and zero to zero reports 0.
		for (int i = 0; i < activeUsers.size(); i++) {
			if (i == 0) {
				growthRates.add(0.0);
			} else {
				int current = activeUsers.get(i);
				int previous = activeUsers.get(i - 1);

				if (previous > 0) {
					double growthRate = ((double) (current - previous) / previous) * 100.0;
					growthRates.add(Math.round(growthRate * 10.0) / 10.0);
				} else {
					growthRates.add(current > 0 ? 100.0 : 0.0);
				}
			}
		}

		return new UserTrendsDTO(periods, activeUsers, growthRates);
	}

	/**
	 * Generates all period keys between start and end dates to ensure no gaps in the data.
	 * This fills missing periods with 0 active users.
	 */
	private List<String> generateAllPeriods(Date startDate, Date endDate, String format) throws Exception {
		// Walks the range in the JVM default time zone, the same zone getPeriodKey uses, so the
		// keys match. Weekly mode steps day by day and emits each ISO week once, including partial
		// weeks at either end. The padded weekKey serves only to spot repeats, while the emitted
		// label is "Week N, YYYY" without padding, the format getPeriodKey produces.
		List<String> periods = new ArrayList<>();
		LocalDate start = startDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
		LocalDate end = endDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();

		if ("daily".equals(format)) {
			LocalDate current = start;
			while (!current.isAfter(end)) {
				periods.add(current.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
				current = current.plusDays(1);
			}
		} else if ("weekly".equals(format)) {
			WeekFields weekFields = WeekFields.ISO;
			LocalDate current = start;
			Set<String> seenWeeks = new HashSet<>();
			while (!current.isAfter(end)) {
				int week = current.get(weekFields.weekOfWeekBasedYear());
				int year = current.get(weekFields.weekBasedYear());
				String weekKey = year + "-W" + String.format("%02d", week);
				if (!seenWeeks.contains(weekKey)) {
					periods.add("Week " + week + ", " + year);
					seenWeeks.add(weekKey);
				}
				current = current.plusDays(1);
			}
		} else {
			// Monthly
			YearMonth current = YearMonth.from(start);
			YearMonth endMonth = YearMonth.from(end);
			while (!current.isAfter(endMonth)) {
				periods.add(current.format(DateTimeFormatter.ofPattern("yyyy-MM")));
				current = current.plusMonths(1);
			}
		}

		return periods;
	}

	/**
	 * Helper to format Date into a period key string based on granularity.
	 */
	private String getPeriodKey(Date timestamp, String format) throws Exception {
		Instant instant = timestamp.toInstant();
		ZonedDateTime zonedDateTime = instant.atZone(ZoneId.systemDefault());

		if ("daily".equals(format)) {
			return zonedDateTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
		} else if ("weekly".equals(format)) {
			// ISO week, formatted as "Week X, YYYY"
			WeekFields weekFields = WeekFields.ISO;
			int week = zonedDateTime.get(weekFields.weekOfWeekBasedYear());
			int year = zonedDateTime.get(weekFields.weekBasedYear());
			return "Week " + week + ", " + year;
		} else {
			// Monthly
			return zonedDateTime.format(DateTimeFormatter.ofPattern("yyyy-MM"));
		}
	}

	/**
	 * Maps each stored group to a DTO with only its id and name, in repository order.
	 */
	@Override
	public List<FeatureGroupDTO> getFeatureGroups() throws Exception {

		List<FeatureGroup> groups = featureGroupRepository.findAll();
		return groups.stream().map(g -> {
			FeatureGroupDTO dto = new FeatureGroupDTO();
			dto.setId(g.getId());
			dto.setName(g.getName());
			return dto;
		}).collect(Collectors.toList());
	}

	/**
	 * Always inserts a new group, even if the DTO carries an id, and writes the generated id back
	 * into the same DTO it returns.
	 */
	@Override
	public FeatureGroupDTO saveFeatureGroup(FeatureGroupDTO groupDTO) throws Exception {

		FeatureGroup group = new FeatureGroup();
		group.setName(groupDTO.getName());
		group = featureGroupRepository.save(group);
		groupDTO.setId(group.getId());
		return groupDTO;
	}

	/**
	 * Returns one entry per stored group, each listing its features. Groups with no features still
	 * appear, and features whose group id matches no group are left out. A non-empty query keeps
	 * features whose display name or description contains it, ignoring case.
	 */
	@Override
	public List<FeatureRegistryGroupDTO> getFeaturesForRegistry(String query, String filter) throws Exception {

		List<FeatureRegistryGroupDTO> result = new ArrayList<>();
		List<FeatureGroup> groups = featureGroupRepository.findAll();
		List<RegisterFeature> features = registerFeatureRepository.findAll();

		// Map Group ID -> Name
		Map<String, String> groupIdToNameMap = groups.stream().collect(Collectors.toMap(BaseEntity::getId, FeatureGroup::getName));

		// Filter features based on query if any
		if (query != null && !query.isEmpty()) {
			String lowerQuery = query.toLowerCase();
			features = features.stream()
					.filter(f -> (f.getDisplayName() != null && f.getDisplayName().toLowerCase().contains(lowerQuery)) || (f.getDescription() != null && f.getDescription().toLowerCase().contains(lowerQuery)))
					.collect(Collectors.toList());
		}

		// Group features by their Group ID
		for (FeatureGroup group : groups) {
			FeatureRegistryGroupDTO groupDTO = new FeatureRegistryGroupDTO();
			groupDTO.setName(group.getName());

			List<RegisterFeatureDTO> groupFeatures = features.stream()
					.filter(f -> f.getFeatureGroupId() != null && f.getFeatureGroupId().equals(group.getId()))
					.map(f -> convertToDTO(f, groupIdToNameMap))
					.collect(Collectors.toList());

			groupDTO.setFeatures(groupFeatures);
			result.add(groupDTO);
		}
		return result;
	}

	/**
	 * Converts RegisterFeature Entity to RegisterFeatureDTO
	 */
	private RegisterFeatureDTO convertToDTO(RegisterFeature entity, Map<String, String> groupIdToNameMap) {

		if (entity == null) {
			return null;
		}

		RegisterFeatureDTO dto = new RegisterFeatureDTO();
		dto.setId(entity.getId());
		dto.setName(entity.getName());
		dto.setDisplayName(entity.getDisplayName());
		dto.setDescription(entity.getDescription());
		dto.setReleaseVersion(entity.getReleaseVersion());
		dto.setActive(entity.isActive());
		dto.setBusinessContext(entity.getBusinessContext());
		dto.setUserBenefit(entity.getUserBenefit());
		dto.setTags(entity.getTags());

		if (entity.getCategory() != null) {
			dto.setCategory(entity.getCategory().name().toLowerCase());
		}
		if (entity.getComplexity() != null) {
			dto.setComplexity(entity.getComplexity().name().toLowerCase());
		}
		if (entity.getMarketingPriority() != null) {
			dto.setMarketingPriority(entity.getMarketingPriority().name().toLowerCase());
		}
		if (entity.getHostingAccess() != null) {
			dto.setHostingAccess(entity.getHostingAccess().stream()
					.map(EnumHostingTier::getDisplayName)
					.collect(Collectors.toList()));
		}

		if (entity.getFeatureGroupId() != null) {
			String groupName = groupIdToNameMap.get(entity.getFeatureGroupId());
			if (groupName != null) {
				dto.setFeatureGroup(new GroupInfoDTO(entity.getFeatureGroupId(), groupName));
			}
		}

		return dto;
	}

	/**
	 * Loads the existing feature when the DTO has an id, otherwise creates one, then overwrites
	 * every field from the DTO. featureGroup, category, complexity and marketingPriority must be
	 * present, and each text value is upper-cased and must name an enum constant, or valueOf
	 * throws IllegalArgumentException. The saved id is copied back into the returned DTO.
	 */
	@Override
	public RegisterFeatureDTO saveRegisteredFeature(RegisterFeatureDTO dto) throws Exception {
		
		RegisterFeature entity;
		if (PropertyValidator.isValid(dto.getId())) {
			entity = registerFeatureRepository.findById(dto.getId());
		} else {
			entity = new RegisterFeature();
		}

		entity.setName(dto.getName());
		entity.setDisplayName(dto.getDisplayName());
		entity.setDescription(dto.getDescription());
		entity.setFeatureGroupId(dto.getFeatureGroup().getId());
		entity.setCategory(RegisterFeature.FeatureCategory.valueOf(dto.getCategory().toUpperCase()));
		entity.setComplexity(RegisterFeature.FeatureComplexity.valueOf(dto.getComplexity().toUpperCase()));
		entity.setMarketingPriority(RegisterFeature.MarketingPriority.valueOf(dto.getMarketingPriority().toUpperCase()));
		entity.setReleaseVersion(dto.getReleaseVersion());
		entity.setActive(dto.isActive());
		entity.setBusinessContext(dto.getBusinessContext());
		entity.setUserBenefit(dto.getUserBenefit());

		// Unknown tier display names are dropped without error. A null list leaves the entity's
		// existing tiers unchanged, while tags are overwritten even when null.
		if (dto.getHostingAccess() != null) {
			List<EnumHostingTier> enumTiers = dto.getHostingAccess().stream()
					.map(EnumHostingTier::getByDisplayName)
					.filter(Objects::nonNull) // Filter out invalid mappings
					.collect(Collectors.toList());
			entity.setHostingAccess(enumTiers);
		}
		entity.setTags(dto.getTags());

		entity = registerFeatureRepository.save(entity);
		dto.setId(entity.getId());
		return dto;
	}

}
