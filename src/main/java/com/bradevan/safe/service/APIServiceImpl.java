/*
 * Serves the public API. It issues and checks API keys, and turns objectives, key results, boards,
 * workspaces and board items stored in MongoDB into nested maps that become JSON responses. Only
 * the SHA-256 hex hash of a key is stored, and requests are matched by hashing the key from the
 * Basic Authorization header. Objective endpoints load links and base items, then route each
 * objective through one of two calculations: a global path with completion precomputed by
 * objectiveServiceImpl, or a PI path that counts linked items. Output fields are filtered through
 * the map built by getfieldsMap. Board and item endpoints first resolve the caller's workspaces
 * through getUserCollectstions, then project, rename and nest raw item documents through
 * mapDbProperties, findItemsJson, convertListSimpleMap and transform.
 */
package com.bradevan.safe.service;

import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.bradevan.safe.alm.jira.bo.JiraField;
import com.bradevan.safe.enums.EnumBaseItemTypes;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.exception.KendisException;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Conversation;
import com.bradevan.safe.persistence.entity.Fields;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraFieldMap;
import com.bradevan.safe.persistence.entity.ItemType;
import com.bradevan.safe.persistence.entity.ItemTypeScheme;
import com.bradevan.safe.persistence.entity.Objective;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.UserApiKey;
import com.bradevan.safe.persistence.entity.UserCompany;
import com.bradevan.safe.persistence.entity.Watcher;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.repository.BacklogItemRepository;
import com.bradevan.safe.persistence.repository.BaseItemLinkRepository;
import com.bradevan.safe.persistence.repository.BaseItemRepository;
import com.bradevan.safe.persistence.repository.CompanyRepository;
import com.bradevan.safe.persistence.repository.ContainerRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.ItemTypeSchemeRepository;
import com.bradevan.safe.persistence.repository.JiraFieldRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.TeamRepository;
import com.bradevan.safe.persistence.repository.UserApiKeyRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.convert.MongoConverter;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("APIService")
@Transactional
public class APIServiceImpl implements APIService {

	private static final Logger LOGGER = LoggerFactory.getLogger(APIServiceImpl.class);

	/**
	 * A shared two-decimal formatter. The calculation methods below each build a local
	 * DecimalFormat with the same "#.##" pattern instead of reading this one.
	 */
	private static final DecimalFormat dfSharp = new DecimalFormat("#.##");
	@Autowired
	private SessionBoardRepository sessionBoardRepository;
	@Autowired
	private BaseItemLinkRepository baseItemLinkRepository;
	@Autowired
	private BaseItemRepository baseItemRepository;
	@Autowired
	private ObjectiveService objectiveService;
	@Autowired
	private ObjectiveServiceImpl objectiveServiceImpl;
	@Autowired
	private ItemTypeSchemeRepository itemTypeSchemeRepository;
	/**
	 * Gives direct access to the Mongo template, which getBaseItemLinks queries, and to the item
	 * aggregation that getItemsJson and findItemsJson run.
	 */
	@Autowired
	private CustomRepositoryImpl<?> customRepositoryImpl;
	/**
	 * Converts the raw DBObject pages from getBaseItemLinks into BaseItemLink entities inside
	 * processSubObjectives.
	 */
	@Autowired
	private MongoConverter mongoConverter;
	@Autowired
	private ExternalEntitiesService externalEntitiesService;
	@Autowired
	private ItemRepository itemRepository;
	@Autowired
	private SessionRepository sessionRepository;
	@Autowired
	private UserApiKeyRepository userApiKeyRepository;
	@Autowired
	private UserRepository userRepository;
	@Autowired
	private CompanyRepository companyRepository;
	@Autowired
	private PlanServiceImpl planServiceImpl;
	@Autowired
	private BacklogItemRepository backlogItemRepository;
	@Autowired
	private TeamRepository teamRepository;
	@Autowired
	private ContainerRepository containerRepository;
	@Autowired
	private JiraFieldRepository jiraFieldRepository;
	@Autowired
	private StatusRepository statusRepository;

	/**
	 * Checks if is working.
	 *
	 * @return true, if is working
	 */
	@Override
	public boolean isWorking() {
		return true;
	}

	/**
	 * Create an API key for a user
	 * 
	 * @param user
	 * @return the user api key, or null if the user or expiry date is invalid
	 */
	@Override
	public UserApiKey createUserAPIKey(User user, String apiKey, String apiKeyLabel, Date expiresAt,
			int expiryDateSpan) {

		// A key is built only when PropertyValidator accepts the user and the expiry falls no more
		// than one year ahead. The returned object is not saved here. It holds only the SHA-256
		// hex of apiKey, so the plain key cannot be read back from it later.
		if (PropertyValidator.isValid(user) && isValidExpireDate(expiresAt)) {
			UserApiKey userApiKey = new UserApiKey();
			userApiKey.setUserId(user.getId());
			userApiKey.setApiKey(hashApiKey(apiKey));
			userApiKey.setUserType(user.getUserType());
			userApiKey.setUserCompanies(user.getUserCompanies());
			// Every new key starts with a daily limit of 10.
			userApiKey.setDailyLimit(10);
			userApiKey.setLabel(apiKeyLabel);
			userApiKey.setExpiresAt(expiresAt);
			userApiKey.setExpiryDateSpan(expiryDateSpan);

			return userApiKey;
		}

		return null;
	}

	@Override
	public boolean isValidExpireDate(Date expiresAt) {
		// The limit is now plus one calendar year, taken on a UTC calendar. Only after() rejects a
		// date, so an expiry exactly at that instant still passes. Example: an expiry 13 months
		// from today returns false, and one 11 months ahead returns true.
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(ZoneId.of("UTC")));
		calendar.add(Calendar.YEAR, 1);
		return !(expiresAt.after(calendar.getTime()));
	}

	/**
	 * Generate a cryptographically secure API Key token
	 * 
	 * @return String
	 */
	@Override
	public String generateAPIKey() {
		// 32 random bytes are 256 bits. At 6 bits per Base64 character that needs 43 characters,
		// rounded up, once padding is dropped. The URL-safe alphabet uses only letters, digits,
		// '-' and '_', so a generated key never contains the colon that getUserFromRequest splits
		// on.
		byte[] apiKeyBytes = new byte[32];
		SecureRandom secureRandom = new SecureRandom();

		secureRandom.nextBytes(apiKeyBytes);

		return Base64.getUrlEncoder().withoutPadding().encodeToString(apiKeyBytes);

	}

	/**
	 * Generate a hash of the API Key
	 * 
	 * @param apiKey
	 * @return String
	 */
	@Override
	public String hashApiKey(String apiKey) {
		// An input that PropertyValidator rejects yields the empty string instead of an exception,
		// and so does any failure while digesting.
		if (!PropertyValidator.isValid(apiKey)) {
			return "";
		}

		try {
			// SHA-256 over the UTF-8 bytes gives 32 bytes, which bytesToHex renders as 64
			// lowercase hex characters. getUserInfo and getUserFromRequest recompute this same
			// hash to find the stored UserApiKey, so changing the algorithm or encoding would
			// orphan every existing key.
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] hashBytes = digest.digest(apiKey.getBytes(StandardCharsets.UTF_8));

			return bytesToHex(hashBytes);

		} catch (Exception e) {
			LOGGER.error("Error occurred while hashing api key -> ", e);
			return "";
		}
	}

	/**
	 * Calculate the next Expires At date by adding the expiry span in days
	 * 
	 * @param expiryDateSpan
	 * @return Date
	 */
	@Override
	public Date calculateNextExpiresAt(int expiryDateSpan) {

		// Starts from the current time in the JVM's default time zone and adds expiryDateSpan
		// days. KendisUtils then moves that instant to the end of its day. Example: a span of 30
		// gives the end of the day 30 days from now, and a negative span lands in the past.
		Calendar newExpiresCal = Calendar.getInstance();

		newExpiresCal.add(Calendar.DATE, expiryDateSpan);

		return KendisUtils.convertInstantToDayEndDate(newExpiresCal.toInstant());
	}

	/**
	 * Get basic user info based on the API key
	 * 
	 * @param apiKey
	 * @return Map<String, Object>
	 */
	@Override
	public Map<String, Object> getUserInfo(String apiKey) {
		Map<String, Object> userInfo = new HashMap<String, Object>();

		try {
			// The lookup uses the hash and never the plain key, matching what createUserAPIKey
			// stored.
			String apiKeyHash = this.hashApiKey(apiKey);

			UserApiKey userApiKey = this.userApiKeyRepository.findByApiKey(apiKeyHash);

			if (PropertyValidator.isValid(userApiKey)) {

				User user = userRepository.findById(userApiKey.getUserId());

				if (PropertyValidator.isValid(user)) {
					// Only the user id is returned. An unknown key, a missing user or any
					// exception leaves the map empty, and the exception is logged rather than
					// thrown.
					userInfo.put("id", user.getId());
				}
			}
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}

		return userInfo;
	}

	/**
	 * Get the user api key from the Basic Authorization header
	 * 
	 * @param request
	 * @return the user api key, or null if the credentials do not match
	 */
	@Override
	public UserApiKey getUserFromRequest(HttpServletRequest request) {

		String authorization = request.getHeader("Authorization");

		// The scheme check ignores case, but the prefix removed next is always five characters
		// long, the length of "Basic", before the rest is trimmed and Base64-decoded.
		if (authorization != null && authorization.toLowerCase().startsWith("basic")) {
			// Authorization: Basic base64credentials
			String apiKey = authorization.substring("Basic".length()).trim();
			// The decoded text is read as username:key. Index 0 is compared with the stored user
			// name ignoring case, and index 1, the text between the first and any second colon, is
			// hashed for the lookup.
			byte[] credDecoded = Base64.getDecoder().decode(apiKey);

			String credentials = new String(credDecoded, StandardCharsets.UTF_8);
			final String[] splitCredentials = credentials.split(":");

			String apiKeyHash = this.hashApiKey(splitCredentials[1]);

			UserApiKey userApiKey = userApiKeyRepository.findByApiKey(apiKeyHash);

			// The key alone is not enough: the user who owns the key must also carry the user name
			// given in the header. Otherwise null is returned, the same as for a missing or
			// non-Basic header.
			if (userApiKey != null) {
				User user = userRepository.findById(userApiKey.getUserId());

				if (PropertyValidator.isValid(user) && splitCredentials[0].equalsIgnoreCase(user.getUserName())) {
					return userApiKey;
				}
			}
		}

		return null;
	}

	@Override
	public void resetAllDailyLimits(UserApiKey userApiKey) {

	}

	/**
	 * Convert bytes to a hex string.
	 *
	 * @param bytes the bytes
	 * @return the string
	 */
	private String bytesToHex(byte[] bytes) {
		// Each byte is masked with 0xFF so negative bytes become 0 to 255 before hex conversion.
		// One-digit results get a leading zero so every byte takes exactly two characters.
		// Example: byte -1 gives "ff", and byte 10 gives "a", padded to "0a".
		StringBuilder hexString = new StringBuilder();

		for (byte b : bytes) {
			String hex = Integer.toHexString(0xFF & b);

			if (hex.length() == 1) {
				hexString.append('0');
			}
			hexString.append(hex);
		}

		return hexString.toString();
	}

	@SuppressWarnings({ "unchecked" })
	private List<DBObject> getBaseItemLinks(String sessionId,String type,int startIndex,int endIndex) {
		// Returns raw documents from the baseItemLink collection for one session and one link
		// type. Archived links are left out, and results run newest createdOn first, so paging is
		// stable only while no newer links arrive.
		Query query =new Query();
		query.addCriteria(Criteria.where("archive").is(false));
		query.with(new Sort(Sort.Direction.DESC,"createdOn"));

		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("sessionId").is(sessionId),Criteria.where("type").is(type));
		query.addCriteria(criteria);
		// endIndex is passed to limit(), so it acts as a page size and not as an end position.
		// Example: startIndex 20 with endIndex 10 returns documents 21 to 30 of the sorted list.
		// MongoDB treats a limit of 0 as no limit.
		DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("baseItemLink").find(query.getQueryObject()).skip(startIndex).limit(endIndex);
		return dbCursorPrefix.toArray();
	}
	
	/**
	 * Turns comma-separated field and expand lists into one lookup map. Each key is a name with
	 * its spaces removed, and each value is the original piece. Example: fields "title, bv Plan"
	 * gives the keys "title" and "bvPlan". Every output builder below tests membership with
	 * fieldsMap.get(name) or the "all" key, so this map decides what appears in a response.
	 */
	public HashMap<String, String> getfieldsMap(String fields,String expand){
		HashMap<String, String> fieldsMap = new HashMap<String, String>();
		try {
			// Building the filter fields and expand into Map
			if (!PropertyValidator.isValid(fields)) {
				// No field list means every field. The "all" entry is what the builders test
				// first.
				fieldsMap.put("all", "all");
			} else {
				String arrayFields[] = fields.split(",");

				for (String filed : arrayFields) {
					String newString = filed.replace(" ", "");
					fieldsMap.put(newString, filed);
				}
			}

			// Expand names go into the same map but never add "all". Asking for "conversation" or
			// "watchers" through expand therefore switches those extras on, even when fields was
			// empty.
			if (PropertyValidator.isValid(expand)) {
				String arrayFields[] = expand.split(",");
				for (String filed : arrayFields) {
					String newString = filed.replace(" ", "");
					fieldsMap.put(newString, filed);
				}
			}
		}catch (Exception e) {
			LOGGER.error("Error occurred while fetching objectives by active session board id by api key -> ", e);
		}
		
		return fieldsMap;
	}
	

	/**
	 * Looks up objectives by a comma-separated list of keys and returns one entry per found
	 * objective under "data", shaped by the requested fields. Objectives that link to session "-1"
	 * and get a figure from globalObjectiveDataPrep take the global path; the rest are counted
	 * from their linked items. Unknown keys produce no entry. Any exception yields an "error"
	 * message and no "data".
	 */
	@Override
	public HashMap<String, Object> getIndividualObjectiveByObjectiveKey(String objectiveKey, String fields,
			String expand) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		try {
			
			HashMap<String, String> fieldsMap = getfieldsMap(fields, expand);

			// Keys are split on commas without trimming. Example: "A-1, A-2" looks up "A-1" and "
			// A-2", the second with a leading space.
			String[] objectivesKeyArray = objectiveKey.split(",");

			if (PropertyValidator.isValid(objectivesKeyArray)) {
				List<BaseItem> objectivesList = baseItemRepository.findByKeyIn(objectivesKeyArray);
				if (PropertyValidator.isValid(objectivesList)) {

					List<BaseItemLink> baseItemLinksOfItemIds = new ArrayList<>();
					List<String> baseItemLinksOfOKRBaseItems = new ArrayList<>();
					List<ItemType> itemType = new ArrayList<>();
					HashMap<String, ItemType> checkDuplicateItemType = new HashMap<>();
					List<String> backLogItemsLinkObjective = new ArrayList<>();

					// Global Objectives or Group Objectives
					List<String> globallinkBaseItems = new ArrayList<>();
					List<BaseItem> globalBaseItems = new ArrayList<>();
					HashMap<String, BaseItem> checkglobalBaseItems = new HashMap<>();

					for (BaseItem objectives : objectivesList) {

						// Replaces the embedded status with a new Status built from the original's
						// id, title, color and category before any output is built from it.
						Status status = new Status(objectives.getStatus().getId(),
								objectives.getStatus().getTitle(), objectives.getStatus().getColor(),
								objectives.getStatus().getCategory());
						objectives.setStatus(status);

						// Each item type is collected once, deduplicated by its id string. The
						// list later feeds getObjectiveFields, which needs every type involved to
						// resolve custom field titles.
						if (PropertyValidator.isValid(objectives.getItemType()) && !PropertyValidator
								.isValid(checkDuplicateItemType.get(objectives.getItemType().getId().toString()))) {
							checkDuplicateItemType.put(objectives.getItemType().getId().toString(),
									objectives.getItemType());
							itemType.add(objectives.getItemType());
						}

						// Each non-archived link can land in one or more buckets. Links with an
						// itemId feed the linked-item fetch. Links to session "-1" mark the
						// objective as global; otherwise child-objective links name its key
						// results. Backlog-item links that carry a release train feed the global
						// completion step.
						for (BaseItemLink bil : objectives.getBaseItemLinks()) {
							if (!bil.isArchive() && PropertyValidator.isValid(bil.getItemId())) {
								baseItemLinksOfItemIds.add(bil);
							}

							// globallinkBaseItems
							if (!bil.isArchive() && PropertyValidator.isValid(bil.getSessionId())
									&& bil.getSessionId().equals("-1")
									&& PropertyValidator.isValid(bil.getBaseItemId())) {
								globallinkBaseItems.add(bil.getBaseItemId());

								// An objective with several global links is added to
								// globalBaseItems only once; the id map guards the list.
								if (!PropertyValidator.isValid(checkglobalBaseItems.get(objectives.getId()))) {
									globalBaseItems.add(objectives);
									checkglobalBaseItems.put(objectives.getId(), objectives);
								}
							} else if (!bil.isArchive() && PropertyValidator.isValid(bil.getLinkType())
									&& bil.getLinkType().equals(EnumKendis.CHILD_OBJECTIVE.getCode())
									&& PropertyValidator.isValid(bil.getBaseItemId())) {
								baseItemLinksOfOKRBaseItems.add(bil.getBaseItemId());
							}

							if (!bil.isArchive() && PropertyValidator.isValid(bil.getLinkType())
									&& bil.getLinkType().equals(EnumKendis.BACKLOG_ITEM.getCode())
									&& PropertyValidator.isValid(bil.getBaseItemId())
									&& PropertyValidator.isValid(bil.getReleaseTrainId())) {
								backLogItemsLinkObjective.add(bil.getBaseItemId());
							}

						}
					}

					// Filled in place by getKrDataForObjectives, and only when key results were
					// requested, that is when fields was empty or contained "KR".
					HashMap<String, BaseItem> listOfKRsMapById = new HashMap<>();

					// Key Result For Objectives
					if (PropertyValidator.isValid(fieldsMap.get("all"))
							|| PropertyValidator.isValid(fieldsMap.get("KR"))) {
						getKrDataForObjectives(listOfKRsMapById, baseItemLinksOfOKRBaseItems, itemType,
								checkDuplicateItemType, baseItemLinksOfItemIds);
					}

					HashMap<String, BaseItem> globalKrObjectivesById = new HashMap<>();
					HashMap<String, Double> globalObjectivesCOmpleationById = new HashMap<>();
					// Global Objective or Group Objective
					if (PropertyValidator.isValid(globallinkBaseItems)) {
						// The global link targets are loaded in one query and indexed by id.
						// setObjectiveWithLinkKr can then attach them to their objectives without
						// further queries.
						List<BaseItem> globallinkBaseItemsList = baseItemRepository.findByIdIn(globallinkBaseItems);

						// Convert List into HashMap By ID
						HashMap<String, BaseItem> globallinkBaseItemsMapById = new HashMap<>();
						for (BaseItem item : globallinkBaseItemsList) {
							globallinkBaseItemsMapById.put(item.getId(), item);
						}

						// Get All KR
						setObjectiveWithLinkKr(globalBaseItems, globallinkBaseItemsMapById, itemType,
								globalKrObjectivesById);

						// Must run after setObjectiveWithLinkKr, because globalObjectiveDataPrep
						// walks each objective's baseItemList, which that call has just filled.
						globalObjectivesCOmpleationById = globalObjectiveDataPrep(backLogItemsLinkObjective,
								globalBaseItems);
					}

					// Objective Fields
					HashMap<String, Fields> linkFields = getObjectiveFields(itemType);

					// Loads the items behind every collected item link, including the key results'
					// links added by getKrDataForObjectives. It then hands them to the objectives,
					// so this must precede the output loop that reads their linked items.
					fetchIndividualObjectiveWithLinkedItems(objectivesList, baseItemLinksOfItemIds);

					ArrayList<Object> responseData = new ArrayList<>();
					for (BaseItem objectives : objectivesList) {
						// Store Objective Fields
						LinkedHashMap<String, Object> subObjectiveData = getDataBySelectedFields(objectives, linkFields,
								fieldsMap);

						// A completion entry from globalObjectiveDataPrep decides the path. Global
						// objectives get that single number; all others get the five-figure
						// completion map computed from their linked items.
						if (PropertyValidator.isValid(globalObjectivesCOmpleationById.get(objectives.getId()))) {
							globalSetObjectivesCalculation(objectives, subObjectiveData, fieldsMap,
									globalObjectivesCOmpleationById);

							if (PropertyValidator.isValid(subObjectiveData)) {
								// Global Objectives Key Result
								if (PropertyValidator.isValid(objectives.getBaseItemLinks())
										&& (PropertyValidator.isValid(fieldsMap.get("all"))
												|| PropertyValidator.isValid(fieldsMap.get("KR")))) {
									globalKeyResultCalculation(objectives, subObjectiveData, globalKrObjectivesById,
											linkFields, fieldsMap, globalObjectivesCOmpleationById);
								}

								responseData.add(subObjectiveData);
							}

						} else {
							// Objectives Calculation
							piSetObjectivesCalculation(objectives, subObjectiveData, fieldsMap);

							if (PropertyValidator.isValid(subObjectiveData)) {
								// Objectives Key Result
								if (PropertyValidator.isValid(objectives.getBaseItemLinks())
										&& (PropertyValidator.isValid(fieldsMap.get("all"))
												|| PropertyValidator.isValid(fieldsMap.get("KR")))) {
									keyResultCalculation(objectives, subObjectiveData, listOfKRsMapById, linkFields,
											fieldsMap);
								}

								responseData.add(subObjectiveData);
							}

						}

					}
					responseJson.put("data", responseData);
				} else {
					responseJson.put("data", new ArrayList<>());
				}

			} else {
				responseJson.put("data", new ArrayList<>());
			}
		} catch (Exception e) {
			responseJson.put("error", "There are some issue in fetching data.");
			LOGGER.error("Error occurred while fetching objectice by objectives key function by api key -> ", e);
		}

		return responseJson;
	}

	/**
	 * Loads the key results named by baseItemLinksOfOKRBaseItems and merges them into the caller's
	 * structures: listOfKRsMapById by id, new item types into itemType, and their non-archived
	 * item links into baseItemLinksOfItemIds. The returned map stays empty, because all results
	 * flow back through the arguments. A failure is logged and keeps whatever was filled so far.
	 */
	private HashMap<String, BaseItem> getKrDataForObjectives(HashMap<String, BaseItem> listOfKRsMapById,
			List<String> baseItemLinksOfOKRBaseItems, List<ItemType> itemType,
			HashMap<String, ItemType> checkDuplicateItemType, List<BaseItemLink> baseItemLinksOfItemIds) {
		HashMap<String, BaseItem> responseJson = new HashMap<>();

		try {
			List<BaseItem> listOfKRs = baseItemRepository.findByIdIn(baseItemLinksOfOKRBaseItems);

			for (BaseItem KRs : listOfKRs) {
				listOfKRsMapById.put(KRs.getId(), KRs);

				if (PropertyValidator.isValid(KRs.getItemType()) && !PropertyValidator
						.isValid(checkDuplicateItemType.get(KRs.getItemType().getId().toString()))) {
					checkDuplicateItemType.put(KRs.getItemType().getId().toString(), KRs.getItemType());
					itemType.add(KRs.getItemType());
				}

				// Get Kr Linked Items
				if (PropertyValidator.isValid(KRs.getBaseItemLinks())) {
					for (BaseItemLink bil : KRs.getBaseItemLinks()) {
						if (!bil.isArchive() && PropertyValidator.isValid(bil.getItemId())) {
							baseItemLinksOfItemIds.add(bil);
						}
					}
				}

			}

			// Attaches linked items to the key results themselves, so keyResultCalculation can
			// count each key result's progress from them.
			fetchIndividualObjectiveWithLinkedItems(listOfKRs, baseItemLinksOfItemIds);

		} catch (Exception e) {
			LOGGER.error("Error occurred while fetching get Kr Data For Objectives api key -> ", e);
		}

		return responseJson;
	}

	/**
	 * For each selected group, attaches the linked sub-objectives taken from globalBaseItems and
	 * then their key results. Returns every key result it attached, keyed by id. A sub-objective
	 * counts only when the group's link to it is non-archived and its target is among
	 * globalBaseItems.
	 */
	private HashMap<String, BaseItem> setGroupObjectiveWithLinksubObjectiveAndLinkKr(
			List<BaseItem> listOfSelectedObjGroup, List<BaseItem> globalBaseItems, List<ItemType> itemType) {
		HashMap<String, BaseItem> responseJson = new HashMap<>();

		try {
			// Get Group Objective Or Global Objective
			HashMap<String, BaseItem> globallinkBaseItemsMapById = new HashMap<>();
			if (PropertyValidator.isValid(globalBaseItems)) {
				for (BaseItem item : globalBaseItems) {
					globallinkBaseItemsMapById.put(item.getId(), item);
				}

				if (PropertyValidator.isValid(listOfSelectedObjGroup)) {
					for (BaseItem objectiveGroup : listOfSelectedObjGroup) {

						// Objectives Form Sub Groups
						List<BaseItem> linkBaseItems = new ArrayList<>();
						for (BaseItemLink link : objectiveGroup.getBaseItemLinks()) {
							if (PropertyValidator.isValid(link.getBaseItemId()) && !link.isArchive()
									&& PropertyValidator.isValid(globallinkBaseItemsMapById.get(link.getBaseItemId()))) {
								linkBaseItems.add(globallinkBaseItemsMapById.get(link.getBaseItemId()));
							}
						}

						// Get Key Result
						setObjectiveWithLinkKr(linkBaseItems, globallinkBaseItemsMapById, itemType, responseJson);

						// Set Link Objectives Form Sub Groups
						setBaseItemInParent(objectiveGroup, linkBaseItems);
					}
				}
			}
		} catch (Exception e) {
			LOGGER.error("Error occurred while set Objective With Link Kr by api key -> ", e);
		}

		return responseJson;
	}

	/**
	 * When the parent already has entries, keyResult is appended to that list. Otherwise the
	 * parent gets a new list holding a copy of keyResult, so later appends to the parent never
	 * write into the caller's list.
	 */
	public void setBaseItemInParent(BaseItem parent, List<BaseItem> keyResult) {
		List<BaseItem> baseItemList = parent.getBaseItemList();
		if (PropertyValidator.isValid(baseItemList) && (baseItemList.size() > 0)) {
			baseItemList.addAll(keyResult);
		} else {
			List<BaseItem> keyResults = new ArrayList<>();
			keyResults.addAll(keyResult);
			parent.setBaseItemList(keyResults);
		}
	}

	/**
	 * For each objective, follows its links into globallinkBaseItemsMapById and attaches every
	 * non-archived target whose link type is neither a parent group nor a child OKR. Each attached
	 * target is recorded in responseJson by id. New item types go into itemType, but duplicates
	 * are checked only against types seen within this call.
	 */
	private void setObjectiveWithLinkKr(List<BaseItem> globalBaseItems,
			HashMap<String, BaseItem> globallinkBaseItemsMapById, List<ItemType> itemType,
			HashMap<String, BaseItem> responseJson) {
		try {
			HashMap<String, ItemType> checkDuplicateItemType = new HashMap<>();

			if (PropertyValidator.isValid(globallinkBaseItemsMapById) && PropertyValidator.isValid(globalBaseItems)) {
				for (BaseItem obj : globalBaseItems) {

					if (PropertyValidator.isValid(obj.getBaseItemLinks())) {
						for (BaseItemLink link : obj.getBaseItemLinks()) {
							if (PropertyValidator.isValid(link.getBaseItemId())) {
								BaseItem kr = globallinkBaseItemsMapById.get(link.getBaseItemId());
								if (PropertyValidator.isValid(kr) && PropertyValidator.isValid(link)
										&& PropertyValidator.isValid(link.getBaseItemId()) && !link.isArchive()
										&& PropertyValidator.isValid(link.getLinkType())
										&& !link.getLinkType().equals(EnumKendis.PARENT_GROUP_OBJECTIVE.getCode())
										&& !link.getLinkType().equals(EnumKendis.CHILD_OKR.getCode())) {

									// Attaching here fills obj's baseItemList, which
									// globalObjectiveDataPrep and the key-result steps read
									// afterwards.
									objectiveServiceImpl.setBaseItemInParent(obj, kr);

									// Add In Kr Map
									responseJson.put(kr.getId(), kr);

									if (PropertyValidator.isValid(kr.getItemType()) && !PropertyValidator.isValid(
											checkDuplicateItemType.get(kr.getItemType().getId().toString()))) {
										checkDuplicateItemType.put(kr.getItemType().getId().toString(),
												kr.getItemType());
										itemType.add(kr.getItemType());
									}
								}

							}
						}
					}
				}
			}

		} catch (Exception e) {
			LOGGER.error("Error occurred while set Objective With Link Kr by api key -> ", e);
		}
	}

	/**
	 * Computes a completion figure for each global objective and returns the figures by base item
	 * id. The map also keeps any entries calculateOkrCompletion adds to the shared completionById,
	 * which globalKeyResultCalculation reads by key result id. An exception returns an empty map,
	 * and that sends every objective down the PI path.
	 */
	private HashMap<String, Double> globalObjectiveDataPrep(List<String> backLogItemsLinkObjective,
			List<BaseItem> globalBaseItems) {
		HashMap<String, Double> responseJson = new HashMap<>();
		try {
			List<Fields> okrProgressCriteriaGroupFields = objectiveServiceImpl.getOkrProgressCriteriaGroupFields();
			Map<String, List<String>> okrLinkedItemMapByOkrId = new HashMap<String, List<String>>();
			Map<String, String> okrProgressCriteriaById = new HashMap<String, String>();
			HashMap<String, Double> completionById = new HashMap<String, Double>();
			// Backlog items are grouped by release train id and then by backlog item id.
			// calculateOkrCompletion receives this nested map.
			Map<String, Map<String, BacklogItem>> backlogItemsByIdMapForRt = new HashMap<String, Map<String, BacklogItem>>();

			// Only backlog items found by this query count. Links to ids missing from the result
			// are skipped when the release-train map is built.
			List<BacklogItem> backlogItemsList = backlogItemRepository.findAllByIdIn(backLogItemsLinkObjective);
			Map<String, BacklogItem> backlogItemMapById = new HashMap<>();
			for (BacklogItem item : backlogItemsList) {
				backlogItemMapById.put(item.getId(), item);
			}

			if (PropertyValidator.isValid(globalBaseItems)) {
				for (BaseItem obj : globalBaseItems) {
					List<String> objLinkedItemIds = new ArrayList<String>();

					if (PropertyValidator.isValid(obj.getBaseItemLinks())) {
						for (BaseItemLink link : obj.getBaseItemLinks()) {
							if (PropertyValidator.isValid(link) && !link.isArchive()
									&& "backLogItem".equals(link.getLinkType())
									&& PropertyValidator.isValid(backlogItemMapById.get(link.getBaseItemId()))) {
								Map<String, BacklogItem> itemsMap = new HashMap<String, BacklogItem>();
								if (PropertyValidator
										.isValid(backlogItemsByIdMapForRt.get(link.getReleaseTrainId()))) {
									itemsMap = backlogItemsByIdMapForRt.get(link.getReleaseTrainId());
								}
								itemsMap.put(link.getBaseItemId(), backlogItemMapById.get(link.getBaseItemId()));
								objLinkedItemIds.add(link.getBaseItemId());
								backlogItemsByIdMapForRt.put(link.getReleaseTrainId(), itemsMap);
							}
						}
						// The list is stored before the key-result loop below, which keeps
						// appending to the same list object. An objective's entry therefore ends
						// up listing its own backlog links plus those of its "By Items" key
						// results. Objectives without links get no entry.
						okrLinkedItemMapByOkrId.put(obj.getId(), objLinkedItemIds);
					}

					if (PropertyValidator.isValid(obj.getBaseItemList())) {
						for (BaseItem kr : obj.getBaseItemList()) {
							String progressCriteriaFieldToShow = "";
							List<String> krLinkedItemIds = new ArrayList<String>();

							if (PropertyValidator.isValid(kr.getFields())) {
								// A key result's progress criteria is read from the custom field
								// whose group-field title is "Progress Criteria". The first
								// matching group field wins.
								for (Fields groupField : okrProgressCriteriaGroupFields) {
									if (groupField.getTitle().equals("Progress Criteria")) {
										progressCriteriaFieldToShow = (String) kr.getFields().get(groupField.getId());
										okrProgressCriteriaById.put(kr.getId(), progressCriteriaFieldToShow);
										break;
									}
								}

							}
							// Only "By Items" key results contribute linked backlog items.
							// krLinkedItemIds takes every non-archived backlog link, while the
							// release-train map and the objective's list take only links whose
							// backlog item was loaded.
							if (PropertyValidator.isValid(progressCriteriaFieldToShow)
									&& progressCriteriaFieldToShow.equals("By Items")
									&& PropertyValidator.isValid(kr.getBaseItemLinks())) {
								for (BaseItemLink link : kr.getBaseItemLinks()) {
									if (PropertyValidator.isValid(link) && !link.isArchive()
											&& "backLogItem".equals(link.getLinkType())) {
										if (PropertyValidator.isValid(link) && !link.isArchive()
												&& "backLogItem".equals(link.getLinkType())
												&& PropertyValidator
														.isValid(backlogItemMapById.get(link.getBaseItemId()))) {
											Map<String, BacklogItem> itemsMap = new HashMap<String, BacklogItem>();
											if (PropertyValidator
													.isValid(backlogItemsByIdMapForRt.get(link.getReleaseTrainId()))) {
												itemsMap = backlogItemsByIdMapForRt.get(link.getReleaseTrainId());
											}
											itemsMap.put(link.getBaseItemId(),
													backlogItemMapById.get(link.getBaseItemId()));
											objLinkedItemIds.add(link.getBaseItemId());
											backlogItemsByIdMapForRt.put(link.getReleaseTrainId(), itemsMap);
										}
										krLinkedItemIds.add(link.getBaseItemId());
									}
								}
								okrLinkedItemMapByOkrId.put(kr.getId(), krLinkedItemIds);
							}
						}
					}
				}
			}

			Map<String, BacklogItem> childItemsById = new HashMap<String, BacklogItem>();

			if (PropertyValidator.isValid(globalBaseItems)) {
				for (BaseItem obj : globalBaseItems) {
					// Each objective gets a fresh encountered map seeded with its own id. It is
					// passed to calculateOkrCompletion together with the shared completionById,
					// childItemsById and the per-id linked item lists built above.
					Map<String, Boolean> objectiveEncountered = new HashMap<String, Boolean>();
					objectiveEncountered.put(obj.getId(), true);
					Double objCompletion = objectiveServiceImpl.calculateOkrCompletion(obj,
							backlogItemsByIdMapForRt, okrProgressCriteriaGroupFields,
							okrProgressCriteriaById, completionById, childItemsById,
							new HashMap<>(), objectiveEncountered,
							okrLinkedItemMapByOkrId);
					completionById.put(obj.getId(), objCompletion);
				}
			}

			responseJson = completionById;
		} catch (Exception e) {
			LOGGER.error("Error occurred while fetching global objective data prep by api key -> ", e);
		}
		return responseJson;
	}

	/**
	 * Builds the "linkKrs" list for a global objective. There is one entry per non-archived
	 * child-objective link whose target is in listOfKRsMapById, holding the link's weightage, the
	 * key result's completion criteria and, when present, its precomputed completion. Unlike
	 * keyResultCalculation, no weighted roll-up into the objective follows.
	 */
	private void globalKeyResultCalculation(BaseItem objectives, HashMap<String, Object> subObjectiveData,
			HashMap<String, BaseItem> listOfKRsMapById, HashMap<String, Fields> linkFields,
			HashMap<String, String> fieldsMap, HashMap<String, Double> globalObjectivesCOmpleationById) {
		ArrayList<Object> listOfKrs = new ArrayList<>();
		for (BaseItemLink bil : objectives.getBaseItemLinks()) {
			if (!bil.isArchive() && PropertyValidator.isValid(bil.getLinkType())
					&& bil.getLinkType().equals(EnumKendis.CHILD_OBJECTIVE.getCode())
					&& PropertyValidator.isValid(bil.getBaseItemId())
					&& PropertyValidator.isValid(listOfKRsMapById.get(bil.getBaseItemId()))) {
				BaseItem linkKR = listOfKRsMapById.get(bil.getBaseItemId());

				LinkedHashMap<String, Object> krResponseJson = getDataBySelectedFields(linkKR, linkFields, fieldsMap);

				if (PropertyValidator.isValid(krResponseJson) && PropertyValidator.isValid(linkKR)) {
					krResponseJson.put("weightage", bil.getWeightage());
					krResponseJson.put("completionCriteria", linkKR.getCompletionCriteria());

					if (PropertyValidator.isValid(globalObjectivesCOmpleationById.get(linkKR.getId()))) {
						krResponseJson.put("completion", globalObjectivesCOmpleationById.get(linkKR.getId()));
					}

					listOfKrs.add(krResponseJson);
				}

			}
		}
		subObjectiveData.put("linkKrs", listOfKrs);
	}

	/**
	 * Builds "linkKrs" for a PI objective and then rolls the key results into the objective's own
	 * completion. totalWeights starts at the objective's linkedCardWeights and grows by each
	 * included key result's link weightage. Example: linkedCardWeights 2 with key results weighted
	 * 3 and 5 gives totalWeights 10.
	 */
	private void keyResultCalculation(BaseItem objectives, HashMap<String, Object> subObjectiveData,
			HashMap<String, BaseItem> listOfKRsMapById, HashMap<String, Fields> linkFields,
			HashMap<String, String> fieldsMap) {
		double totalWeights = objectives.getLinkedCardWeights();
		subObjectiveData.put("linkedCardWeights", objectives.getLinkedCardWeights());

		// Objective Completion
		ArrayList<Object> listOfKrs = new ArrayList<>();
		for (BaseItemLink bil : objectives.getBaseItemLinks()) {
			if (!bil.isArchive() && PropertyValidator.isValid(bil.getLinkType())
					&& bil.getLinkType().equals(EnumKendis.CHILD_OBJECTIVE.getCode())
					&& PropertyValidator.isValid(bil.getBaseItemId())
					&& PropertyValidator.isValid(listOfKRsMapById.get(bil.getBaseItemId()))) {
				BaseItem linkKR = listOfKRsMapById.get(bil.getBaseItemId());

				// objectiveKrsCalculation gives each key result either the five-figure completion
				// map or, for Target progress, a single krsCompletion percentage.
				// objectiveAndKrsForSubObjectives reads whichever is present.
				HashMap<String, Object> krResponseJson = objectiveKrsCalculation(linkKR, linkFields, fieldsMap);

				if (PropertyValidator.isValid(krResponseJson) && PropertyValidator.isValid(linkKR)) {
					krResponseJson.put("weightage", bil.getWeightage());
					krResponseJson.put("completionCriteria", linkKR.getCompletionCriteria());
					totalWeights += bil.getWeightage();
					listOfKrs.add(krResponseJson);
				}

			}
		}

		subObjectiveData.put("linkKrs", listOfKrs);

		// Objective and Kr completion percentage
		objectiveAndKrsForSubObjectives(subObjectiveData, totalWeights);
	}

	/**
	 * Rewrites the objective's five completion figures as weighted blends. Each key result adds
	 * weightage / totalWeights times its completion, and the objective's own linked items add
	 * linkedCardWeights / totalWeights times the original figure. Example: totalWeights 10, a
	 * Target key result weighted 3 at 50 gives 15, and a By Items one weighted 5 at 80 gives 40.
	 * linkedCardWeights 2 with ByLinkedItemStatus 100 adds 20, for 75.
	 */
	private void objectiveAndKrsForSubObjectives(HashMap<String, Object> subObjectiveData, double totalWeights) {
		DecimalFormat dfSharp = new DecimalFormat("#.##");
		try {
			Double sumOfTotalProgress = 0d;

			ArrayList<Object> listOfKrs = (ArrayList<Object>) subObjectiveData.get("linkKrs");

			for (Object singleKr : listOfKrs) {
				HashMap<String, Object> krData = (HashMap<String, Object>) singleKr;

				// The "Progress Criteria" entry comes from getDataBySelectedFields, so it is
				// present only when that custom field was selected. Without it the call throws,
				// the exception is logged, and the completion map keeps its unblended values.
				if (krData.get("Progress Criteria").equals("Target")) {

					if (PropertyValidator.isValid(krData.get("weightage"))
							&& PropertyValidator.isValid(krData.get("krsCompletion"))) {
						double krWeightage = (double) krData.get("weightage");
						double krsCompletion = (double) krData.get("krsCompletion");
						sumOfTotalProgress = (sumOfTotalProgress + ((krWeightage / totalWeights) * krsCompletion));
					}
				} else if (krData.get("Progress Criteria").equals("By Items")) {
					double krWeightage = (double) krData.get("weightage");

					// By Items key results contribute the figure named by their
					// completionCriteria, which getCompletionCriteriaOfObjectives picks out of
					// their completion map.
					double krsCompletion = Double.valueOf(getCompletionCriteriaOfObjectives(krData));

					if (PropertyValidator.isValid(krsCompletion) && PropertyValidator.isValid(krWeightage)) {
						sumOfTotalProgress = (sumOfTotalProgress + ((krWeightage / totalWeights) * krsCompletion));

					}
				}

			}

			// The same key-result sum is added to each of the five figures; only the objective's
			// own share differs between them. DecimalFormat "#.##" keeps at most two decimals, so
			// 66.666 becomes 66.67.
			if (PropertyValidator.isValid(subObjectiveData.get("linkedCardWeights"))) {
				HashMap<String, Object> objCompletion = (HashMap<String, Object>) subObjectiveData.get("completion");
				double linkedCardWeights = (double) subObjectiveData.get("linkedCardWeights");

				objCompletion.put("ByLinkedItemStatus", Double.valueOf(dfSharp.format(sumOfTotalProgress
						+ ((linkedCardWeights / totalWeights) * (double) objCompletion.get("ByLinkedItemStatus")))));

				objCompletion.put("ByChildrenOfLinkeditemsStatus",
						Double.valueOf(dfSharp
								.format(sumOfTotalProgress + ((linkedCardWeights / totalWeights)
										* (double) objCompletion.get("ByChildrenOfLinkeditemsStatus")))));

				objCompletion.put("ByTeamStoriesStatus", Double.valueOf(dfSharp.format(sumOfTotalProgress
						+ ((linkedCardWeights / totalWeights) * (double) objCompletion.get("ByTeamStoriesStatus")))));

				objCompletion.put("ByChildrenOfLinkedItemsEstimate",
						Double.valueOf(dfSharp.format(sumOfTotalProgress + ((linkedCardWeights / totalWeights)
								* (double) objCompletion.get("ByChildrenOfLinkedItemsEstimate")))));

				objCompletion.put("ByTeamStoriesEstimate",
						Double.valueOf(dfSharp.format(sumOfTotalProgress + ((linkedCardWeights / totalWeights)
								* (double) objCompletion.get("ByTeamStoriesEstimate")))));
			}

		} catch (Exception e) {
			LOGGER.error(
					"Error occurred while fetching objective and Kr Calculation for Sub Objectives by api key -> ", e);
		}

	}

	/**
	 * Produces a key result's output entry in three steps: its selected fields, then the PI
	 * completion map, then, for Target key results, a krsCompletion percentage from the Progress
	 * and Target Value custom fields. When that percentage is set, the completion map is removed,
	 * so the entry carries one form or the other.
	 */
	private HashMap<String, Object> objectiveKrsCalculation(BaseItem linkKR, HashMap<String, Fields> linkFields,
			HashMap<String, String> fieldsMap) {
		LinkedHashMap<String, Object> responseJson = new LinkedHashMap<>();

		try {
			responseJson = getDataBySelectedFields(linkKR, linkFields, fieldsMap);

			// Objective Calculation
			piSetObjectivesCalculation(linkKR, responseJson, fieldsMap);

			if (responseJson.get("Progress Criteria").equals("Target") && PropertyValidator.isValid(linkKR.getFields())
					&& PropertyValidator.isValid(linkKR.getFields().keySet())) {
				String progressCriteria = "";
				int targetValue = -1;
				int progress = -1;

				// Every custom field id is looked up in linkFields. An id missing there throws, is
				// logged, and the entry is returned without krsCompletion.
				for (String fieldId : linkKR.getFields().keySet()) {
					Map<String, Object> linkBaseItemFields = linkKR.getFields();
					Fields linkedField = linkFields.get(fieldId);

					if (linkedField.getTitle().equals("Progress Criteria")) {
						progressCriteria = (String) linkBaseItemFields.get(fieldId);
					}
					if (linkedField.getTitle().equals("Target Value")) {
						targetValue = (int) linkBaseItemFields.get(fieldId);
					}
					if (linkedField.getTitle().equals("Progress")) {
						progress = (int) linkBaseItemFields.get(fieldId);
					}

				}

				// Both values default to -1, so the ratio is computed only when both fields were
				// found. Example: Progress 30 and Target Value 60 give (30*100)/60 = 50.0. The int
				// product is widened to double before the division.
				if (progressCriteria.equals("Target") && (targetValue > -1) && (progress > -1)) {
					responseJson.put("krsCompletion", ((double) (progress * 100) / targetValue));
					responseJson.remove("completion");
				}

			}

		} catch (Exception e) {
			LOGGER.error("Error occurred while fetching objective Kr Calculation by api key -> ", e);
		}

		return responseJson;
	}

	/**
	 * Lists a board's objectives one page at a time, with startAt used as the skip and pageLimit
	 * as the page size, and with the global calculation enabled. total is the size of the
	 * findBySessionIdAndType result, which is fetched separately from the page.
	 */
	@Override
	public Map<String, Object> getAllglobalObjectives(String boardId, boolean isPiBoard, String fields, String expand,
			int startAt, int pageLimit) {
		Map<String, Object> responseJson = new LinkedHashMap<String, Object>();
		try {

			// Building the filter fields and expand into Map
			HashMap<String, String> fieldsMap = getfieldsMap(fields, expand);

			List<DBObject> listOfBoardBaseItemLink = new ArrayList<DBObject>();
			// Get All Objectives(BaseItem Link) in a board
			List<BaseItemLink> listOfAllBoardBaseItemLink = baseItemLinkRepository.findBySessionIdAndType(boardId, "Objective");
			listOfBoardBaseItemLink = getBaseItemLinks(boardId, "Objective", startAt, pageLimit);

			// Process Sub Objectives
			processSubObjectives(boardId, responseJson, listOfBoardBaseItemLink, listOfAllBoardBaseItemLink, fieldsMap, isPiBoard,startAt,pageLimit);

		} catch (Exception e) {
			LOGGER.error("Error occurred while fetching objective Kr Calculation by api key -> ", e);
		}

		return responseJson;
	}

	/**
	 * Shared by the global and PI objective lists. It turns one page of Objective links into
	 * objectives, finds the groups they belong to, and emits one entry per objective under "data",
	 * alongside startAt, pageLimit and total. With isPiObjectives true, no link target is
	 * collected as global, so every objective takes the PI path.
	 */
	private void processSubObjectives(String boardId, Map<String, Object> responseJson,
			List<DBObject> listOfBoardBaseItemLink, List<BaseItemLink> listOfAllBoardBaseItemLink,
			HashMap<String, String> fieldsMap, boolean isPiObjectives,int startAt,int pageLimit) {
		try {

			// Get Only BaseItem Link Form Group Objectives
			Map<String, BaseItemLink> baseItemLinkMapByIds = new HashMap<>();

			List<BaseItemLink> listOfBaseItemLinkIds = new ArrayList<>();
			// Each page document becomes a BaseItemLink, kept once per id. listOfBaseItemLinkIds
			// grows further below with the objectives' and groups' own links, and the full list
			// drives the linked-item fetch.
			for (DBObject baseItemLink : listOfBoardBaseItemLink) {
				BaseItemLink typeCastBaseItemLink = mongoConverter.read(BaseItemLink.class, baseItemLink);

				if (!PropertyValidator.isValid(baseItemLinkMapByIds.get(typeCastBaseItemLink.getId()))) {
					baseItemLinkMapByIds.put(typeCastBaseItemLink.getId().toString(), typeCastBaseItemLink);
					listOfBaseItemLinkIds.add(typeCastBaseItemLink);
				}
			}

			// Get Form BaseItem Link Get All Objectives
			List<BaseItem> listOfObjectiveBaseItemOfBoard = baseItemRepository
					.findByBaseItemLinksIn(listOfBaseItemLinkIds);

			// Variable Declaration
			List<String> listOfSelectedObjGroup = new ArrayList<>();
			Map<String, String> checkDuplicateSelectedObjGroup = new HashMap<>();
			Map<String, BaseItem> objectiveBaseItemsMapByIds = new HashMap<>();

			List<ItemType> itemType = new ArrayList<>();
			HashMap<String, ItemType> checkDuplicateItemType = new HashMap<>();
			List<String> baseItemLinksOfOKRBaseItems = new ArrayList<>();

			List<String> backLogItemsLinkObjective = new ArrayList<>();
			List<String> globallinkBaseItems = new ArrayList<>();

			// An empty page, or a pageLimit of 0 or less, returns no data. total still reports the
			// board's full link count.
			if (PropertyValidator.isValid(listOfObjectiveBaseItemOfBoard) && (pageLimit>0) ) {

				// Separation
				for (BaseItem objective : listOfObjectiveBaseItemOfBoard) {

					if (PropertyValidator.isValid(objective.getBaseItemLinks())) {
						// Links are classified per objective. parent_group_objective targets are
						// the groups to load. In the non-PI case, links into this board's session
						// mark global link targets; otherwise child-objective links name key
						// results. Non-PI backlog links that carry a release train feed
						// globalObjectiveDataPrep.
						for (BaseItemLink baseItemLink : objective.getBaseItemLinks()) {
							// Get Group Baseitem Link
							if (!PropertyValidator
									.isValid(checkDuplicateSelectedObjGroup.get(baseItemLink.getBaseItemId()))
									&& PropertyValidator.isValid(baseItemLink.getBaseItemId())
									&& PropertyValidator.isValid(baseItemLink.getLinkType())
									&& baseItemLink.getLinkType().equals("parent_group_objective")) {
								listOfSelectedObjGroup.add(baseItemLink.getBaseItemId());
								checkDuplicateSelectedObjGroup.put(baseItemLink.getBaseItemId(),
										baseItemLink.getBaseItemId());
							}

							// Add BaseItem Link
							if (!PropertyValidator.isValid(baseItemLinkMapByIds.get(baseItemLink.getId()))) {
								baseItemLinkMapByIds.put(baseItemLink.getId().toString(), baseItemLink);
								listOfBaseItemLinkIds.add(baseItemLink);
							}

							// globallinkBaseItems
							if (!isPiObjectives && !baseItemLink.isArchive()
									&& PropertyValidator.isValid(baseItemLink.getSessionId())
									&& baseItemLink.getSessionId().equals(boardId)
									&& PropertyValidator.isValid(baseItemLink.getBaseItemId())) {
								globallinkBaseItems.add(baseItemLink.getBaseItemId());
							} else if (!baseItemLink.isArchive() && PropertyValidator.isValid(baseItemLink.getLinkType())
									&& baseItemLink.getLinkType().equals(EnumKendis.CHILD_OBJECTIVE.getCode())
									&& PropertyValidator.isValid(baseItemLink.getBaseItemId())) {
								baseItemLinksOfOKRBaseItems.add(baseItemLink.getBaseItemId());
							}

							if (!isPiObjectives && !baseItemLink.isArchive()
									&& PropertyValidator.isValid(baseItemLink.getLinkType())
									&& baseItemLink.getLinkType().equals(EnumKendis.BACKLOG_ITEM.getCode())
									&& PropertyValidator.isValid(baseItemLink.getBaseItemId())
									&& PropertyValidator.isValid(baseItemLink.getReleaseTrainId())) {
								backLogItemsLinkObjective.add(baseItemLink.getBaseItemId());
							}

						}
					}

					// Get Item Type
					if (PropertyValidator.isValid(objective.getItemType())
							&& !PropertyValidator.isValid(checkDuplicateItemType.get(objective.getItemType().getId().toString()))) {
						checkDuplicateItemType.put(objective.getItemType().getId().toString(), objective.getItemType());
						itemType.add(objective.getItemType());
					}

					objectiveBaseItemsMapByIds.put(objective.getId(), objective);
				}

				// Getting Group Objectives
				List<BaseItem> listOfAllGroupObjectiveBaseItemOfBoard = baseItemRepository
						.findByIdIn(listOfSelectedObjGroup);

				if (PropertyValidator.isValid(listOfAllGroupObjectiveBaseItemOfBoard)) {
					// Each group keeps only its child_group_objective links whose target is an
					// objective loaded for this page, so a group lists just this page's
					// objectives. setBaseItemList replaces any list the group already had.
					for (BaseItem objGroup : listOfAllGroupObjectiveBaseItemOfBoard) {

						// Objectives Form Sub Groups
						List<BaseItem> linkBaseItemList = new ArrayList<>();
						if (PropertyValidator.isValid(objGroup) && PropertyValidator.isValid(objGroup.getBaseItemLinks())) {
							for (BaseItemLink baseItemLink : objGroup.getBaseItemLinks()) {
								if (PropertyValidator.isValid(objectiveBaseItemsMapByIds.get(baseItemLink.getBaseItemId()))
										&& PropertyValidator.isValid(baseItemLink.getBaseItemId())
										&& PropertyValidator.isValid(baseItemLink.getLinkType())
										&& baseItemLink.getLinkType().equals("child_group_objective")) {
									linkBaseItemList
											.add(objectiveBaseItemsMapByIds.get(baseItemLink.getBaseItemId()));
								}

								// Add BaseItem Link
								if (!PropertyValidator.isValid(baseItemLinkMapByIds.get(baseItemLink.getId()))) {
									baseItemLinkMapByIds.put(baseItemLink.getId().toString(), baseItemLink);
									listOfBaseItemLinkIds.add(baseItemLink);
								}

							}
						}
						// Get Item Type
						if (PropertyValidator.isValid(objGroup.getItemType()) && !PropertyValidator
								.isValid(checkDuplicateItemType.get(objGroup.getItemType().getId().toString()))) {
							checkDuplicateItemType.put(objGroup.getItemType().getId().toString(), objGroup.getItemType());
							itemType.add(objGroup.getItemType());
						}

						objGroup.setBaseItemList(linkBaseItemList);

					}
				}
				// Separation

				// Calculation

				// Key Result For Objectives
				HashMap<String, BaseItem> listOfKRsMapById = new HashMap<>();
				// Key results are loaded only when requested. Their item links join
				// listOfBaseItemLinkIds before the groups' linked items are fetched.
				if (PropertyValidator.isValid(fieldsMap.get("all")) || PropertyValidator.isValid(fieldsMap.get("KR"))) {
					getKrDataForObjectives(listOfKRsMapById, baseItemLinksOfOKRBaseItems, itemType,
							checkDuplicateItemType, listOfBaseItemLinkIds);

				}

				HashMap<String, BaseItem> globalKrObjectivesById = new HashMap<>();
				HashMap<String, Double> globalObjectivesCOmpleationById = new HashMap<>();
				// Global Objective or Group Objective
				if (PropertyValidator.isValid(globallinkBaseItems)) {

					// Global link targets are loaded once and attached to the page's objectives
					// before globalObjectiveDataPrep runs, because that step depends on those
					// attachments.
					List<BaseItem> globallinkBaseItemsList = baseItemRepository.findByIdIn(globallinkBaseItems);

					// Convert List into HashMap By ID
					HashMap<String, BaseItem> globallinkBaseItemsMapById = new HashMap<>();
					for (BaseItem item : globallinkBaseItemsList) {
						globallinkBaseItemsMapById.put(item.getId(), item);
					}

					// Get All KR
					setObjectiveWithLinkKr(listOfObjectiveBaseItemOfBoard, globallinkBaseItemsMapById, itemType,
							globalKrObjectivesById);

					// Objectives Data Prep
					globalObjectivesCOmpleationById = globalObjectiveDataPrep(backLogItemsLinkObjective,
							listOfObjectiveBaseItemOfBoard);
				}

				// Objective Fields
				HashMap<String, Fields> linkFields = getObjectiveFields(itemType);
				// Hands the groups and every link gathered so far to
				// objectiveService.fetchObjGroupsWithLinkedItems. It runs after the last addition
				// to listOfBaseItemLinkIds, so every collected link is included.
				objectiveService.fetchObjGroupsWithLinkedItems(listOfAllGroupObjectiveBaseItemOfBoard,
						listOfBaseItemLinkIds);

				// Data Preparation
				ArrayList<Object> listOfSubObjectiveData = new ArrayList<>();
				// An objective that sits in several groups is emitted once, labelled with the
				// first group that lists it. Objectives that belong to no loaded group are not
				// emitted at all.
				HashMap<String, BaseItem> checkDuplicateBaseItem = new HashMap<String, BaseItem>();
				for (BaseItem baseItemGroup : listOfAllGroupObjectiveBaseItemOfBoard) {

					if (PropertyValidator.isValid(baseItemGroup.getBaseItemList())) {
						ArrayList<BaseItem> baseItemObjList = (ArrayList<BaseItem>) baseItemGroup.getBaseItemList();
						for (BaseItem baseItemObj : baseItemObjList) {

							if (!PropertyValidator.isValid(checkDuplicateBaseItem.get(baseItemObj.getId()))) {
								checkDuplicateBaseItem.put(baseItemObj.getId(), baseItemObj);

								LinkedHashMap<String, Object> subObjectiveData = getDataBySelectedFields(baseItemObj,
										linkFields, fieldsMap);

								// Objectives Calculation
								if (PropertyValidator.isValid(globalObjectivesCOmpleationById.get(baseItemObj.getId()))) {
									globalSetObjectivesCalculation(baseItemObj, subObjectiveData, fieldsMap,globalObjectivesCOmpleationById);
									if (PropertyValidator.isValid(subObjectiveData)) {
										// Global Objectives Key Result
										if (PropertyValidator.isValid(baseItemObj.getBaseItemLinks())
												&& (PropertyValidator.isValid(fieldsMap.get("all"))
														|| PropertyValidator.isValid(fieldsMap.get("KR")))) {
											globalKeyResultCalculation(baseItemObj, subObjectiveData, globalKrObjectivesById, linkFields, fieldsMap, globalObjectivesCOmpleationById);
										}

									}
								} else {
									piSetObjectivesCalculation(baseItemObj, subObjectiveData, fieldsMap);
									if (PropertyValidator.isValid(subObjectiveData)) {
										// Objectives Key Result
										if (PropertyValidator.isValid(baseItemObj.getBaseItemLinks())
												&& (PropertyValidator.isValid(fieldsMap.get("all"))
														|| PropertyValidator.isValid(fieldsMap.get("KR")))) {
											keyResultCalculation(baseItemObj, subObjectiveData, listOfKRsMapById,
													linkFields, fieldsMap);
										}

									}
								}

								// TeamGroupName is the title of the group through which the
								// objective was first reached.
								if (PropertyValidator.isValid(fieldsMap.get("all"))
										|| PropertyValidator.isValid(fieldsMap.get("groupName"))) {
									subObjectiveData.put("TeamGroupName", baseItemGroup.getTitle());
								}

								// Adding In a List
								listOfSubObjectiveData.add(subObjectiveData);

							}

						}
					}

				}

				// response Json
				
				responseJson.put("startAt", startAt);
				responseJson.put("pageLimit", pageLimit);
				// total is the full link count from findBySessionIdAndType, not the number of
				// entries in this page.
				responseJson.put("total", listOfAllBoardBaseItemLink.size());
				responseJson.put("data", listOfSubObjectiveData);

			} else {
				responseJson.put("startAt", startAt);
				responseJson.put("pageLimit", pageLimit);
				responseJson.put("total", listOfAllBoardBaseItemLink.size());
				responseJson.put("data", new ArrayList<>());

			}
		} catch (Exception e) {
			responseJson.put("error", "There are some issue in fetching data.");
			LOGGER.error("Error occurred while processing Sub Objectives by api key -> ", e);
		}
	}

	/**
	 * Entry point for a PI board. The board's session decides where its objectives live: in the
	 * legacy objectivesMap when loadOldObjectivesView is true or unset, or as base items when it
	 * is exactly false. New-style objectives are listed page by page through processSubObjectives
	 * with the PI calculation.
	 */
	@Override
	public Map<String, Object> getObjectivesByActiveSessionBoardId(String activeSessionId, String fields, String expand,int startAt,int pageLimit) {
		Map<String, Object> responseJson = new LinkedHashMap<String, Object>();
		try {
			// An unknown board id yields an "errorMessages" entry rather than an exception.
			SessionBoard activeSessionBoard = sessionBoardRepository.findOne(activeSessionId);
			if (PropertyValidator.isValid(activeSessionBoard)) {

				// Building the filter fields and expand into Map
				HashMap<String, String> fieldsMap = getfieldsMap(fields, expand);

				// Check Board old Objectives or New Obectives
				if (Boolean.FALSE.equals(activeSessionBoard.getSession().getLoadOldObjectivesView())) {

					List<DBObject> listOfBoardBaseItemLink = new ArrayList<DBObject>();
					// Get All Objectives(BaseItem Link) in a board
					List<BaseItemLink> listOfAllBoardBaseItemLink = baseItemLinkRepository
							.findBySessionIdAndType(activeSessionBoard.getSession().getId(), "Objective");
					listOfBoardBaseItemLink = getBaseItemLinks(activeSessionBoard.getSession().getId(), "Objective",
							startAt, pageLimit);

					// Process Sub Objectives
					processSubObjectives(activeSessionBoard.getSession().getId(), 
										 responseJson, 
										 listOfBoardBaseItemLink, 
										 listOfAllBoardBaseItemLink, 
										 fieldsMap,
										 true,startAt,pageLimit);

				} else {
					// Legacy objectives are returned unpaged and ungrouped, one flat entry per
					// objective value; startAt and pageLimit do not apply.
					getOldObjectivesByActiveSessionBoardId(activeSessionBoard, fieldsMap, responseJson, false);
				}

			} else {
				responseJson.put("errorMessages", "Board does not exist or you do not have permission to see it.");
			}
		} catch (Exception e) {
			responseJson.put("error", "There are some issue in fetching data.");
			LOGGER.error("Error occurred while fetching objectives by active session board id by api key -> ", e);
		}

		return responseJson;
	}

	/**
	 * Builds per-group output. Groups are the base items that own a link carrying a teamId,
	 * filtered by the titles in groupNameMap, or all of them when the map is empty. Each group
	 * lists its committed and uncommitted sub-objectives and a group-level completion. Nothing is
	 * put into responseJson when no group is selected.
	 */
	private void processGroupObjectiveData(String boardId, HashMap<String, Object> responseJson,
			List<BaseItemLink> listOfBoardBaseItemLink, HashMap<String, String> groupNameMap,
			HashMap<String, String> fieldsMap, boolean isPiBoard) {
		try {
			// Get Only BaseItem Link Form Group Objectives
			Map<String, BaseItemLink> groupBaseItemLinkMapByIds = new HashMap<String, BaseItemLink>();
			Map<String, BaseItemLink> baseItemLinkMapByIds = new HashMap<String, BaseItemLink>();

			List<BaseItemLink> listOfBaseItemLinkIds = new ArrayList<>();
			for (BaseItemLink baseItemLink : listOfBoardBaseItemLink) {
				// A teamId on a link marks it as a group's link to the board; only these links
				// make their owner a group.
				if (PropertyValidator.isValid(baseItemLink.getTeamId())) {
					groupBaseItemLinkMapByIds.put(baseItemLink.getId().toString(), baseItemLink);
				}
				baseItemLinkMapByIds.put(baseItemLink.getId().toString(), baseItemLink);
				listOfBaseItemLinkIds.add(baseItemLink);
			}

			// Get Form BaseItem Link Get All Objectives
			List<BaseItem> listOfAllBaseItemOfBoard = baseItemRepository.findByBaseItemLinksIn(listOfBaseItemLinkIds);

			// Variable Declaration
			List<BaseItem> listOfSelectedObjGroup = new ArrayList<>();
			Map<String, BaseItem> baseItemsMapByIds = new HashMap<>();

			List<ItemType> itemType = new ArrayList<>();
			HashMap<String, ItemType> checkDuplicateItemType = new HashMap<>();

			List<BaseItem> listOfKRs = new ArrayList<>();

			if (PropertyValidator.isValid(listOfAllBaseItemOfBoard)) {
				// Separation
				for (BaseItem objGroup : listOfAllBaseItemOfBoard) {

					if (PropertyValidator.isValid(objGroup.getBaseItemLinks())) {
						for (BaseItemLink baseItemLink : objGroup.getBaseItemLinks()) {
							// Get Group Baseitem Link
							if (PropertyValidator.isValid(groupBaseItemLinkMapByIds.get(baseItemLink.getId()))) {
								// A group is selected on its first qualifying link, and break
								// keeps it from being added twice. Titles must match groupNameMap
								// keys exactly, with no trimming or case folding.
								if (PropertyValidator.isValid(groupNameMap.get(objGroup.getTitle()))
										|| groupNameMap.isEmpty()) {
									listOfSelectedObjGroup.add(objGroup);
									break;
								}

							}
						}
					}

					// Get Item Type
					if (PropertyValidator.isValid(objGroup.getItemType())
							&& !PropertyValidator.isValid(checkDuplicateItemType.get(objGroup.getItemType().getId().toString()))) {
						checkDuplicateItemType.put(objGroup.getItemType().getId().toString(), objGroup.getItemType());
						itemType.add(objGroup.getItemType());
					}

					// Get Objective
					if (PropertyValidator.isValid(objGroup.getType()) 
							&& objGroup.getType().equals(EnumKendis.OBJECTIVE_KEY_RESULT.getCode())) {
						// Key results come from the same board-wide load, recognised by their
						// OBJECTIVE_KEY_RESULT type.
						listOfKRs.add(objGroup);
					}

					baseItemsMapByIds.put(objGroup.getId().toString(), objGroup);
				}

			} // Separation

			List<String> backLogItemsLinkObjective = new ArrayList<>();
			HashMap<String, Double> groupObjectiveWeightages = new HashMap<>();

			if (PropertyValidator.isValid(listOfSelectedObjGroup)) {

				// Calculation
				for (BaseItem objGroup : listOfSelectedObjGroup) {
					// For each group, totalWeights sums the weightage of links whose target was
					// loaded. groupObjectiveWeightages records each target's own weightage and the
					// group's total, and the PI output later reports a sub-objective's weightage
					// from this map. Example: links weighted 2 and 3 give the group 5.
					double totalWeights = 0;
					// Get Objectives Form Sub Groups
					List<BaseItem> linkBaseItemList = new ArrayList<>();
					if (PropertyValidator.isValid(objGroup) && PropertyValidator.isValid(objGroup.getBaseItemLinks())) {
						for (BaseItemLink baseItemLink : objGroup.getBaseItemLinks()) {
							if (PropertyValidator.isValid(baseItemLink.getBaseItemId())
									&& PropertyValidator.isValid(baseItemsMapByIds.get(baseItemLink.getBaseItemId()))) {
								linkBaseItemList.add(baseItemsMapByIds.get(baseItemLink.getBaseItemId()));
								totalWeights += baseItemLink.getWeightage();
								groupObjectiveWeightages.put(baseItemLink.getBaseItemId(), baseItemLink.getWeightage());
							}

							// Objective Links
							// backLogItem
							if (!baseItemLink.isArchive() && PropertyValidator.isValid(baseItemLink.getLinkType())
									&& baseItemLink.getLinkType().equals(EnumKendis.BACKLOG_ITEM.getCode())
									&& PropertyValidator.isValid(baseItemLink.getBaseItemId())
									&& PropertyValidator.isValid(baseItemLink.getReleaseTrainId())) {

								backLogItemsLinkObjective.add(baseItemLink.getBaseItemId());
							}
						}
					}

					groupObjectiveWeightages.put(objGroup.getId(), totalWeights);

					// Only PI boards attach the sub-objectives here. On other boards
					// setGroupObjectiveWithLinksubObjectiveAndLinkKr attaches them below.
					if (isPiBoard) {
						objGroup.setBaseItemList(linkBaseItemList);
					}
				}

				// Key Result For Objectives
				HashMap<String, BaseItem> listOfKRsMapById = new HashMap<>();
				if (PropertyValidator.isValid(listOfKRs)
						&& (PropertyValidator.isValid(fieldsMap.get("all"))
								|| PropertyValidator.isValid(fieldsMap.get("KR")))) {
					for (BaseItem KRs : listOfKRs) {
						listOfKRsMapById.put(KRs.getId(), KRs);

						// Get Kr Linked Items
						if (PropertyValidator.isValid(KRs.getBaseItemLinks())) {
							for (BaseItemLink bil : KRs.getBaseItemLinks()) {
								if (!bil.isArchive() && PropertyValidator.isValid(bil.getItemId())) {
									listOfBaseItemLinkIds.add(bil);
								}
							}
						}

					}

					fetchIndividualObjectiveWithLinkedItems(listOfKRs, listOfBaseItemLinkIds);

				} // Key Result For Objectives

				HashMap<String, BaseItem> globalKrObjectivesById = new HashMap<>();
				HashMap<String, Double> globalObjectivesCOmpleationById = new HashMap<>();
				// Global Objective or Group Objective
				if (isPiBoard || (!PropertyValidator.isValid(listOfAllBaseItemOfBoard))) {
					// PI boards, and boards with no loaded base items, fall back to counting
					// linked items. Other boards get completions for their groups and objectives
					// from objectiveServiceImpl.calculateOkrAndGroupCompletion, keyed by id.
					objectiveService.fetchObjGroupsWithLinkedItems(listOfSelectedObjGroup, listOfBaseItemLinkIds);
				} else {
					// Link sub objectives and key results into the selected groups
					globalKrObjectivesById = setGroupObjectiveWithLinksubObjectiveAndLinkKr(listOfSelectedObjGroup,
							listOfAllBaseItemOfBoard, itemType);

					// Completion figures keyed by id come from objectiveServiceImpl for the groups
					// selected above; a group or objective without an entry falls back to counted
					// linked items below.
					globalObjectivesCOmpleationById = objectiveServiceImpl.calculateOkrAndGroupCompletion(listOfSelectedObjGroup,boardId,new HashMap<>());
				}
				// Objective Fields
				HashMap<String, Fields> linkFields = getObjectiveFields(itemType);

				// Data Preparation
				List<Object> groupObjectiveDataList = new ArrayList<>();
				for (BaseItem baseItemGroup : listOfSelectedObjGroup) {
					HashMap<String, Object> groupObjectiveData = new HashMap<>();

					// Divide On A Commited or Uncommited Objectives
					ArrayList<Object> listOfCommitedSubObjectiveData = new ArrayList<>();
					ArrayList<Object> listOfUncommittedSubObjectiveData = new ArrayList<>();
					// Objectives Calculation From Link Items
					HashMap<String, Object> calDataForObjective = getGroupObjectivesCompletionFields();
					// calDataForObjective and this list are per group. objectiveLinkItemsCount
					// adds every PI sub-objective's linked items into them, so the group's
					// completion reflects all of its objectives together.
					ArrayList<String> listOfItemsLinkedWithObjectives = new ArrayList<>();

					if (PropertyValidator.isValid(baseItemGroup.getBaseItemList())) {

						ArrayList<BaseItem> baseItemObjList = (ArrayList<BaseItem>) baseItemGroup.getBaseItemList();
						for (BaseItem baseItemObj : baseItemObjList) {

							LinkedHashMap<String, Object> subObjectiveData = getDataBySelectedFields(baseItemObj,
									linkFields, fieldsMap);

							// Objectives Calculation
							if (PropertyValidator.isValid(globalObjectivesCOmpleationById.get(baseItemObj.getId()))) {

								// Sub-objectives that were also attached as key results get no
								// completion data here.
								if (!PropertyValidator.isValid(globalKrObjectivesById.get(baseItemObj.getId()))) {

									if (PropertyValidator.isValid(subObjectiveData)) {
										globalSetObjectivesCalculation(baseItemObj, subObjectiveData, fieldsMap,
												globalObjectivesCOmpleationById);

										// Global Objectives Key Result
										if (PropertyValidator.isValid(baseItemObj.getBaseItemLinks())
												&& (PropertyValidator.isValid(fieldsMap.get("all"))
														|| PropertyValidator.isValid(fieldsMap.get("KR")))) {
											globalKeyResultCalculation(baseItemObj, subObjectiveData,
													globalKrObjectivesById, linkFields, fieldsMap,
													globalObjectivesCOmpleationById);
										}

									}
								}
							} else {
								piSetObjectivesCalculation(baseItemObj, subObjectiveData, fieldsMap);

								// Objective Links From Link Items
								if (PropertyValidator.isValid(fieldsMap.get("all"))
										|| PropertyValidator.isValid(fieldsMap.get("completion"))
										|| PropertyValidator.isValid(fieldsMap.get("linkedItems"))) {
									// The duplicate check is fresh for each sub-objective, while
									// the counters and listOfItemsLinkedWithObjectives are shared
									// across the whole group.
									HashMap<String, Object> checkDuplicateLinkItems = new HashMap<>();

									objectiveLinkItemsCount(baseItemObj, null, listOfItemsLinkedWithObjectives,
											calDataForObjective, checkDuplicateLinkItems);

								}

								if (PropertyValidator.isValid(baseItemObj.getBaseItemLinks())
										&& (PropertyValidator.isValid(fieldsMap.get("all"))
												|| PropertyValidator.isValid(fieldsMap.get("KR")))) {
									keyResultCalculation(baseItemObj, subObjectiveData, listOfKRsMapById, linkFields,
											fieldsMap);

									subObjectiveData.put("completionCriteria", baseItemObj.getCompletionCriteria());
									subObjectiveData.put("weightage",
											groupObjectiveWeightages.get(baseItemObj.getId()));

								}

							}
							// Only the two objective types are placed. An entry of any other type
							// is computed but left out of the group's lists and counts.
							if (baseItemObj.getType().equals("Objective-Committed")) {
								listOfCommitedSubObjectiveData.add(subObjectiveData);
							} else if (baseItemObj.getType().equals("Objective-Uncommitted")) {
								listOfUncommittedSubObjectiveData.add(subObjectiveData);
							}

						}
					}

					if (PropertyValidator.isValid(fieldsMap.get("all"))
							|| PropertyValidator.isValid(fieldsMap.get("GroupType"))) {
						groupObjectiveData.put("GroupType", baseItemGroup.getType());
					}

					if (PropertyValidator.isValid(fieldsMap.get("all"))
							|| PropertyValidator.isValid(fieldsMap.get("groupName"))) {
						groupObjectiveData.put("TeamGroupName", baseItemGroup.getTitle());
					}

					if (PropertyValidator.isValid(fieldsMap.get("all"))
							|| PropertyValidator.isValid(fieldsMap.get("type"))) {
						groupObjectiveData.put("type", baseItemGroup.getType());
					}

					if (PropertyValidator.isValid(fieldsMap.get("all"))
							|| PropertyValidator.isValid(fieldsMap.get("committedObjectives"))) {
						groupObjectiveData.put("CommitedObjCount", listOfCommitedSubObjectiveData.size());
						groupObjectiveData.put("CommittedObjectives", listOfCommitedSubObjectiveData);
					}

					if (PropertyValidator.isValid(fieldsMap.get("all"))
							|| PropertyValidator.isValid(fieldsMap.get("uncommitedObjectives"))) {
						groupObjectiveData.put("UncommitedObjCount", listOfUncommittedSubObjectiveData.size());
						groupObjectiveData.put("UncommitedObjectives", listOfUncommittedSubObjectiveData);
					}

					// Group completion is the precomputed figure when one exists for the group;
					// otherwise it is five percentages from the group's accumulated counters.
					if (PropertyValidator.isValid(fieldsMap.get("all"))
							|| PropertyValidator.isValid(fieldsMap.get("completion"))
							|| PropertyValidator.isValid(fieldsMap.get("linkedItems"))) {
						if (PropertyValidator.isValid(globalObjectivesCOmpleationById.get(baseItemGroup.getId()))) {
							globalSetObjectivesCalculation(baseItemGroup, groupObjectiveData, fieldsMap,
									globalObjectivesCOmpleationById);
						} else {
							groupObjectiveCalculationByLinkOfAllItems(groupObjectiveData, calDataForObjective);
						}
					}
					// Adding In a List
					groupObjectiveDataList.add(groupObjectiveData);
				}
				// response Json
				if (PropertyValidator.isValid(groupObjectiveDataList)) {
					responseJson.put("data", groupObjectiveDataList);
				} else {
					// When no group entry was built, an error message and an empty "error" map are
					// returned instead of "data".
					responseJson.put("errorMessages",
							"Objective group does not exist or you do not have permission to see it.");
					responseJson.put("error", new HashMap<>());
				}
			}

		} catch (Exception e) {
			LOGGER.error("Error occurred while process group objective data by api key -> ", e);
		}
	}

	/**
	 * Lists a board's group objectives, optionally narrowed to comma-separated group names. For a
	 * PI board, boardId is a session board id that is swapped for its session id, and the legacy
	 * view is used unless loadOldObjectivesView is exactly false. For other boards, boardId is
	 * used directly as the session id when links are loaded.
	 */
	@Override
	public HashMap<String, Object> getAllglobalAndOtherGroupObjectiveByGroupName(String groupName, String boardId,
			String fields, String expand, boolean isPiBoard) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		try {

			// Building the filter fields and expand into Map
			HashMap<String, String> fieldsMap = getfieldsMap(fields, expand);

			SessionBoard activeSessionBoard = null;
			boolean isPiBoardOldObjectives = false;
			if (isPiBoard) {
				activeSessionBoard = sessionBoardRepository.findOne(boardId);
				boardId = activeSessionBoard.getSession().getId();

				// A null flag and a true flag both select the legacy view; only an explicit false
				// keeps the new base-item path.
				if (!PropertyValidator.isValid(activeSessionBoard.getSession().getLoadOldObjectivesView())
						|| !activeSessionBoard.getSession().getLoadOldObjectivesView().equals(false)) {
					isPiBoardOldObjectives = true;
				}
			}

			// Check Board old Objectives or New Obectives
			if (!isPiBoardOldObjectives) {
				// Get All Objectives in a board
				List<BaseItemLink> listOfBoardBaseItemLink = baseItemLinkRepository.findBySessionId(boardId);

				if (PropertyValidator.isValid(listOfBoardBaseItemLink)) {

					// Convert String To HashMap For A particular team or sprint id.
					HashMap<String, String> groupNameMap = new HashMap<String, String>();
					if (PropertyValidator.isValid(groupName)) {
						// Group names are split on commas without trimming. Each becomes a key of
						// groupNameMap, which processGroupObjectiveData compares with group
						// titles.
						String teamNameArray[] = groupName.split(",");
						for (String filed : teamNameArray) {
							groupNameMap.put(filed, filed);
						}
					}

					processGroupObjectiveData(boardId, responseJson, listOfBoardBaseItemLink, groupNameMap, fieldsMap,
							isPiBoard);
				} else {
					responseJson.put("errorMessages", "no data found against your given parameter.");
				}
			} else {
				getOldObjectivesByActiveSessionBoardId(activeSessionBoard, fieldsMap, responseJson, true);
			}

		} catch (Exception e) {
			responseJson.put("error", "There are some issue in fetching data.");
			LOGGER.error(
					"Error occurred while fetching group Objective By group name and active session board id by api key -> ",
					e);
		}

		return responseJson;
	}

	/**
	 * PI-board lookup narrowed to named groups, where groupName is required. An unknown board
	 * fails when its session is read inside the try, and this is reported as an "error" entry.
	 */
	@Override
	public HashMap<String, Object> getGroupObjectiveByGroupNameAndActiveSessionBoardId(String groupName,
			String activeSessionId, String fields, String expand) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();

		try {
			// The board is dereferenced by the next check before the validity test at the
			// group-name check runs, so that later test guards only the group name in practice.
			SessionBoard activeSessionBoard = sessionBoardRepository.findOne(activeSessionId);
			HashMap<String, String> fieldsMap = getfieldsMap(fields, expand);

			// Check Board old Objectives or New Obectives
			if (Boolean.FALSE.equals(activeSessionBoard.getSession().getLoadOldObjectivesView())) {

				// Get All Objectives in a board
				List<BaseItemLink> listOfBoardBaseItemLink = baseItemLinkRepository
						.findBySessionId(activeSessionBoard.getSession().getId());

				if (PropertyValidator.isValid(activeSessionBoard) && PropertyValidator.isValid(groupName)) {

					// Convert String To HashMap For A particular team or sprint id.
					String[] teamNameArray = groupName.split(",");
					HashMap<String, String> groupNameMap = new HashMap<String, String>();
					for (String filed : teamNameArray) {
						groupNameMap.put(filed, filed);
					}

					processGroupObjectiveData(activeSessionId, responseJson, listOfBoardBaseItemLink, groupNameMap,
							fieldsMap, true);

				} else {
					responseJson.put("errorMessages",
							"please send board id in the url and group key as a parameter.");
				}

			} else {
				getOldObjectivesByActiveSessionBoardId(activeSessionBoard, fieldsMap, responseJson, true);
			}

		} catch (Exception e) {
			responseJson.put("error", "There are some issue in fetching data.");
			LOGGER.error(
					"Error occurred while fetching group Objective By group name and active session board id by api key -> ",
					e);
		}

		return responseJson;
	}

	/**
	 * Ten zeroed counters for one group. The point counters start as Integer 0 and become Double
	 * after their first addition, which is why readers convert them through String.valueOf and
	 * Double.valueOf.
	 */
	private HashMap<String, Object> getGroupObjectivesCompletionFields() {
		HashMap<String, Object> responseJson = new HashMap<>();

		try {

			responseJson.put("linkedDoneItems", 0);
			responseJson.put("linkedTotalItems", 0);
			responseJson.put("linkedDoneStories", 0);
			responseJson.put("linkedTotalStories", 0);
			responseJson.put("linkedDoneStoryPoints", 0);
			responseJson.put("linkedTotalStoryPoints", 0);

			responseJson.put("teamLinkedDoneStories", 0);
			responseJson.put("teamLinkedTotalStories", 0);
			responseJson.put("teamLinkedDoneStoryPoints", 0);
			responseJson.put("teamLinkedTotalStoryPoints", 0);

		} catch (Exception e) {
			LOGGER.error("Error occurred while fetching group objective completion fields by api key -> ", e);
		}

		return responseJson;
	}

	/**
	 * Turns a group's counters into five percentages stored under "completion". Example:
	 * linkedDoneItems 3 of linkedTotalItems 4 gives ByLinkedItemStatus 75.0, and a zero total
	 * gives 0.
	 */
	private void groupObjectiveCalculationByLinkOfAllItems(HashMap<String, Object> groupObjectiveData,
			HashMap<String, Object> calDataForObjective) {
		DecimalFormat dfSharp = new DecimalFormat("#.##");

		try {
			HashMap<String, Object> responseJson = new HashMap<>();

			responseJson.put("ByLinkedItemStatus", Double.valueOf(dfSharp.format(
					calculateProgress((int) calDataForObjective.get("linkedDoneItems"), (int) calDataForObjective.get("linkedTotalItems")))));

			responseJson.put("ByChildrenOfLinkeditemsStatus", Double.valueOf(dfSharp.format(calculateProgress(
					(int) calDataForObjective.get("linkedDoneStories"), (int) calDataForObjective.get("linkedTotalStories")))));

			responseJson.put("ByTeamStoriesStatus",
					Double.valueOf(dfSharp.format(calculateProgress((int) calDataForObjective.get("teamLinkedDoneStories"),
							(int) calDataForObjective.get("teamLinkedTotalStories")))));

			responseJson.put("ByChildrenOfLinkedItemsEstimate",
					Double.valueOf(dfSharp.format(calculateProgress(
							Double.valueOf(String.valueOf(calDataForObjective.get("linkedDoneStoryPoints"))),
							Double.valueOf(String.valueOf(calDataForObjective.get("linkedTotalStoryPoints")))))));

			responseJson.put("ByTeamStoriesEstimate",
					Double.valueOf(dfSharp.format(calculateProgress(
							Double.valueOf(String.valueOf(calDataForObjective.get("teamLinkedDoneStoryPoints"))),
							Double.valueOf(String.valueOf(calDataForObjective.get("teamLinkedTotalStoryPoints")))))));

			groupObjectiveData.put("completion", responseJson);

		} catch (Exception e) {
			LOGGER.error("Error occurred while fetching group objective calculation by link of all items by api key -> ", e);
		}

	}

	/**
	 * Weights each committed and uncommitted sub-objective's chosen completion by weightage /
	 * totalWeights, then stores the sum, rounded to two decimals, as okrBasedCompletion. Example:
	 * with totalWeights 5, weights 2 and 3 and completions 50 and 100 give 20 + 60 = 80.
	 */
	private void objectiveAndKrsForGroupObjectives(HashMap<String, Object> objectiveData, double totalWeights) {
		DecimalFormat dfSharp = new DecimalFormat("#.##");
		try {
			ArrayList<Object> listOfCommitedAndUncommitedSubObjectiveData = (ArrayList<Object>) objectiveData
					.get("CommittedObjectives");
			listOfCommitedAndUncommitedSubObjectiveData
					.addAll((ArrayList<Object>) objectiveData.get("UncommitedObjectives"));

			Double sumOfTotalProgress = 0d;

			for (Object subObjective : listOfCommitedAndUncommitedSubObjectiveData) {
				HashMap<String, Object> subObjectiveData = (HashMap<String, Object>) subObjective;
				double completion = getCompletionCriteriaOfObjectives(subObjectiveData);
				double weightage = (double) subObjectiveData.get("weightage");

				if (PropertyValidator.isValid(completion) && PropertyValidator.isValid(weightage)) {
					sumOfTotalProgress = sumOfTotalProgress + (weightage / totalWeights * completion);
				}

			}

			if (PropertyValidator.isValid(objectiveData.get("completion"))) {
				HashMap<String, Object> responseJson = (HashMap<String, Object>) objectiveData.get("completion");
				responseJson.put("okrBasedCompletion", Double.valueOf(dfSharp.format(sumOfTotalProgress)));
			}

		} catch (Exception e) {
			LOGGER.error(
					"Error occurred while fetching objective and Kr Calculation for Sub Objectives by api key -> ", e);
		}

	}

	/**
	 * Picks the completion figure named by the entry's completionCriteria. An unknown criterion
	 * gives 0, and so does a missing entry, since the resulting exception is caught.
	 */
	private double getCompletionCriteriaOfObjectives(HashMap<String, Object> subObjectiveData) {
		double completion = 0d;

		try {
			HashMap<String, Object> subObjCompletion = (HashMap<String, Object>) subObjectiveData.get("completion");

			if (subObjectiveData.get("completionCriteria").equals("LINKED_ITEM_STATUS")) {
				completion = (double) subObjCompletion.get("ByLinkedItemStatus");

			} else if (subObjectiveData.get("completionCriteria").equals("CHILDREN_LINKED_ITEM_STATUS")) {
				completion = (double) subObjCompletion.get("ByChildrenOfLinkeditemsStatus");

			} else if (subObjectiveData.get("completionCriteria").equals("CHILDREN_LINKED_ITEM_ESTIMATE")) {
				completion = (double) subObjCompletion.get("ByChildrenOfLinkedItemsEstimate");

			} else if (subObjectiveData.get("completionCriteria").equals("TEAM_STORY_STATUS")) {
				completion = (double) subObjCompletion.get("ByTeamStoriesStatus");

			} else if (subObjectiveData.get("completionCriteria").equals("TEAM_STORY_ESTIMATE")) {
				completion = (double) subObjCompletion.get("ByTeamStoriesEstimate");

			}

		} catch (Exception e) {
			LOGGER.error("Error occurred while fetching Completion Criteria Of Objectives by api key -> ", e);
		}

		return completion;
	}

	/**
	 * Flattens the group fields of every configured field in the schemes of the given item types
	 * into one map by field id. This is how custom field ids become titles. Each scheme is
	 * processed once, and a field id seen again overwrites its earlier entry.
	 */
	private HashMap<String, Fields> getObjectiveFields(List<ItemType> itemType) {
		HashMap<String, Fields> response = new HashMap<>();

		try {
			List<ItemTypeScheme> itemTypeSchemes = itemTypeSchemeRepository.findByItemTypeIn(itemType);
			HashMap<String, ItemTypeScheme> checkDuplicateConfiguredGroupFields = new HashMap<>();

			for (ItemTypeScheme itemTypeScheme : itemTypeSchemes) {
				if (!PropertyValidator.isValid(checkDuplicateConfiguredGroupFields.get(itemTypeScheme.getId()))) {
					checkDuplicateConfiguredGroupFields.put(itemTypeScheme.getId(), itemTypeScheme);

					if (PropertyValidator.isValid(itemTypeScheme.getFieldsTemplate())
							&& PropertyValidator.isValid(itemTypeScheme.getFieldsTemplate().getConfiguredFields())) {
						for (Fields configuredGroupField : itemTypeScheme.getFieldsTemplate().getConfiguredFields()) {
							if (PropertyValidator.isValid(configuredGroupField.getGroupFields())) {

								for (Fields field : configuredGroupField.getGroupFields()) {
									response.put(field.getId().toString(), field);
								}
							}

						}
					}
				}
			}

		} catch (Exception e) {
			LOGGER.error("Error occurred while build objectice fields by api key -> ", e);
		}
		return response;
	}

	/**
	 * Builds one output entry in a fixed key order, since LinkedHashMap keeps insertion order:
	 * key, type, title, bvPlan, bvActual, status, description, then the requested extras and
	 * custom fields. Conversation and watchers appear only when named explicitly, because "all"
	 * does not switch them on.
	 */
	private LinkedHashMap<String, Object> getDataBySelectedFields(BaseItem baseItemObj,
			HashMap<String, Fields> linkFields, HashMap<String, String> fieldsMap) {
		LinkedHashMap<String, Object> subObjectiveData = new LinkedHashMap<>();
		try {
			if (PropertyValidator.isValid(fieldsMap.get("all")) || PropertyValidator.isValid(fieldsMap.get("key"))) {
				subObjectiveData.put("key", baseItemObj.getKey());
			}

			if (PropertyValidator.isValid(fieldsMap.get("all")) || PropertyValidator.isValid(fieldsMap.get("type"))) {
				subObjectiveData.put("type", baseItemObj.getType());
			}

			if (PropertyValidator.isValid(fieldsMap.get("all")) || PropertyValidator.isValid(fieldsMap.get("title"))) {
				subObjectiveData.put("title", baseItemObj.getTitle());
			}

			if (PropertyValidator.isValid(fieldsMap.get("all")) || PropertyValidator.isValid(fieldsMap.get("bvPlan"))) {
				subObjectiveData.put("bvPlan", baseItemObj.getBvPlan());
			}

			if (PropertyValidator.isValid(fieldsMap.get("all")) || PropertyValidator.isValid(fieldsMap.get("bvActual"))) {
				subObjectiveData.put("bvActual", baseItemObj.getBvActual());
			}

			if ((PropertyValidator.isValid(fieldsMap.get("all")) || PropertyValidator.isValid(fieldsMap.get("status")))
					&& PropertyValidator.isValid(baseItemObj.getStatus())
					&& PropertyValidator.isValid(baseItemObj.getStatus().getTitle())) {
				subObjectiveData.put("status", baseItemObj.getStatus().getTitle());

			}

			if (PropertyValidator.isValid(fieldsMap.get("all"))
					|| PropertyValidator.isValid(fieldsMap.get("description"))) {
				subObjectiveData.put("description", baseItemObj.getDescription());
			}

			if (PropertyValidator.isValid(fieldsMap.get("conversation"))) {
				subObjectiveData.put("conversation", getObjectiveConversation(baseItemObj));
			}

			if (PropertyValidator.isValid(fieldsMap.get("watchers"))) {
				subObjectiveData.put("watchers", getObjectiveWatchers(baseItemObj));
			}

			// Configured custom fields
			if (PropertyValidator.isValid(baseItemObj.getFields()) 
				&& PropertyValidator.isValid(baseItemObj.getFields().keySet())
				&& PropertyValidator.isValid(linkFields)) {
				// Custom fields are matched against the request with the spaces removed from their
				// title, but emitted under the configured title with its spaces. Example: a field
				// titled "Target Value" is requested as "TargetValue" and output as "Target
				// Value". startDate and endDate also match case-insensitively. Field ids unknown
				// to linkFields are skipped.
				for (String fieldId : baseItemObj.getFields().keySet()) {
					Map<String, Object> linkBaseItemFields = baseItemObj.getFields();
					if(PropertyValidator.isValid(linkFields.get(fieldId))) {
					Fields linkedField = linkFields.get(fieldId);
					
					String fieldTitle = linkedField.getTitle().replace(" ", "");
					if (PropertyValidator.isValid(fieldsMap.get("all"))
							|| PropertyValidator.isValid(fieldsMap.get(fieldTitle))
							|| (PropertyValidator.isValid(fieldsMap.get("startDate")) && fieldTitle.equalsIgnoreCase("startDate"))
							|| (PropertyValidator.isValid(fieldsMap.get("endDate")) && fieldTitle.equalsIgnoreCase("endDate"))) {
						// A Responsible field holds a map, and only its fullName is output.
						if ((PropertyValidator.isValid(fieldsMap.get("all"))
								|| PropertyValidator.isValid(fieldsMap.get(linkedField.getTitle())))
								&& linkedField.getTitle().equals("Responsible")) {
							
							HashMap<String, Object> responsible = (HashMap<String, Object>) linkBaseItemFields.get(fieldId);
							subObjectiveData.put(linkedField.getTitle(), responsible.get("fullName"));
							
						} else {
							subObjectiveData.put(linkedField.getTitle(), linkBaseItemFields.get(fieldId));
						}
					}
				 }
				}
			}

		} catch (Exception e) {
			LOGGER.error("Error occurred while build objectice Data By fields by api key -> ", e);
		}

		return subObjectiveData;
	}

	/**
	 * PI completion for one objective. Its linked items are counted with no team, so the two team
	 * figures stay 0. The five-figure map and the deduplicated linked item keys are stored when
	 * requested.
	 */
	private void piSetObjectivesCalculation(BaseItem baseItemObj, HashMap<String, Object> subObjectiveData,
			HashMap<String, String> fieldsMap) {
		try {

			// Calculation
			if (PropertyValidator.isValid(fieldsMap.get("all"))
					|| PropertyValidator.isValid(fieldsMap.get("completion"))
					|| PropertyValidator.isValid(fieldsMap.get("linkedItems"))) {
				ArrayList<String> listOfItemsLinkedWithObjectives = new ArrayList<>();
				HashMap<String, Object> objectiveCalculationResponseJson = objectiveCalculation(baseItemObj, null,
						listOfItemsLinkedWithObjectives);
				if (PropertyValidator.isValid(fieldsMap.get("all"))
						|| PropertyValidator.isValid(fieldsMap.get("completion"))) {
					subObjectiveData.put("completion", objectiveCalculationResponseJson);
				}

				if (PropertyValidator.isValid(fieldsMap.get("all"))
						|| PropertyValidator.isValid(fieldsMap.get("linkedItems"))) {
					subObjectiveData.put("linkedItems", listOfItemsLinkedWithObjectives);
				}
			}
		} catch (Exception e) {
			LOGGER.error("Error occurred while pi Set Objectives Calculation by api key -> ", e);
		}
	}

	/**
	 * Global completion is a single number from globalObjectivesCOmpleationById, not the
	 * five-figure map that the PI path writes under the same "completion" key. Consumers of the
	 * response must handle both shapes.
	 */
	private void globalSetObjectivesCalculation(BaseItem baseItemObj, HashMap<String, Object> subObjectiveData,
			HashMap<String, String> fieldsMap,HashMap<String, Double> globalObjectivesCOmpleationById) {
		try {

			if (PropertyValidator.isValid(fieldsMap.get("all"))
					|| PropertyValidator.isValid(fieldsMap.get("completion"))
					|| PropertyValidator.isValid(fieldsMap.get("linkedItems"))) {
				if (PropertyValidator.isValid(fieldsMap.get("all"))
						|| PropertyValidator.isValid(fieldsMap.get("completion"))) {
					subObjectiveData.put("completion", globalObjectivesCOmpleationById.get(baseItemObj.getId()));
				}

				if (!PropertyValidator.isValid(fieldsMap.get("all"))
						&& PropertyValidator.isValid(fieldsMap.get("linkedItems"))) {
					
				}
			}
		} catch (Exception e) {
			LOGGER.error("Error occurred while pi Set Objectives Calculation by api key -> ", e);
		}
	}

	/**
	 * Each conversation becomes a one-entry map from the author's full name to the text, so
	 * several messages by one author stay as separate entries.
	 */
	private ArrayList<Object> getObjectiveConversation(BaseItem baseItemObj) {
		ArrayList<Object> subObjectiveConversationData = new ArrayList<>();

		try {

			HashMap<String, Object> requestBody = new HashMap<>();
			requestBody.put("entityId", baseItemObj.getId());
			requestBody.put("entityType", "BaseItem");

			List<Conversation> savedConversation = externalEntitiesService.fetchConversation(requestBody);
			savedConversation.forEach(conv -> {
				HashMap<String, String> conversationData = new HashMap<>();
				conversationData.put(conv.getUser().getFullName(), conv.getText());
				subObjectiveConversationData.add(conversationData);
			});

		} catch (Exception e) {
			LOGGER.error("Error occurred while build objectice Conversation by api key -> ", e);
		}

		return subObjectiveConversationData;
	}

	/**
	 * Returns the watchers' full names in the order fetchWatchers returns them.
	 */
	private ArrayList<Object> getObjectiveWatchers(BaseItem baseItemObj) {
		ArrayList<Object> subObjectiveWatchersData = new ArrayList<>();

		try {

			HashMap<String, String> requestBody = new HashMap<>();
			requestBody.put("entityId", baseItemObj.getId());
			requestBody.put("entityType", "BaseItem");

			List<Watcher> savedWatchers = externalEntitiesService.fetchWatchers(requestBody);
			savedWatchers.forEach(conv -> {
				subObjectiveWatchersData.add(conv.getUser().getFullName());
			});

		} catch (Exception e) {
			LOGGER.error("Error occurred while build objectice Conversation by api key -> ", e);
		}

		return subObjectiveWatchersData;
	}

	/**
	 * Adds one objective's linked items to the counters. Stories count as both stories and items,
	 * and features count as items, so linkedTotalItems is features plus stories. Example: one Done
	 * feature with two stories, one of them Done, gives 2 of 3 done items (66.67%) and 1 of 2 done
	 * stories (50%). Team figures grow only for stories whose team matches teamId.
	 */
	private void objectiveLinkItemsCount(BaseItem baseItemObj, String teamId,
			ArrayList<String> listOfItemsLinkedWithObjectives, HashMap<String, Object> calDataForObjective,
			HashMap<String, Object> checkDuplicateLinkItems) {

		try {
			if (PropertyValidator.isValid(baseItemObj.getLinkedItems())) {
				for (Item linkFeature : baseItemObj.getLinkedItems()) {

					if (PropertyValidator.isValid(linkFeature.getSubItems())) {
						for (Item linkStory : linkFeature.getSubItems()) {
							Team linkStoryTeam = null;
							if (PropertyValidator.isValid(linkStory.getTeamContainers())
									&& PropertyValidator.isValid(teamId)) {
								// When a story has several team containers, the last non-null one
								// decides its team.
								for (int index = 0; index < linkStory.getTeamContainers().size(); index++) {
									TeamContainer teamConatiner = linkStory.getTeamContainers().get(index);
									if (PropertyValidator.isValid(teamConatiner)) {
										linkStoryTeam = teamConatiner.getTeam();
									}
								}
							}

							if (linkStory.getStatus().getCategory().equals("Done")) {
								// Story based Calculation
								calDataForObjective.put("linkedDoneStories",
										(int) calDataForObjective.get("linkedDoneStories") + 1);
								calDataForObjective.put("linkedDoneItems",
										(int) calDataForObjective.get("linkedDoneItems") + 1);

								// Story points are read through their string form, so Integer and
								// Double values both add up as Double.
								calDataForObjective.put("linkedDoneStoryPoints",
										Double.valueOf(String.valueOf(calDataForObjective.get("linkedDoneStoryPoints")))
												+ Double.valueOf(String.valueOf(linkStory.getStoryPoints())));

								if (PropertyValidator.isValid(linkStoryTeam) && PropertyValidator.isValid(teamId)
										&& linkStoryTeam.getId().equals(teamId)) {
									// Team Story based Calculation
									calDataForObjective.put("teamLinkedDoneStories",
											(int) calDataForObjective.get("teamLinkedDoneStories") + 1);

									calDataForObjective.put("teamLinkedDoneStoryPoints",
											Double.valueOf(String
													.valueOf(calDataForObjective.get("teamLinkedDoneStoryPoints")))
													+ Double.valueOf(String.valueOf(linkStory.getStoryPoints())));
								}
							}
							calDataForObjective.put("linkedTotalStories",
									(int) calDataForObjective.get("linkedTotalStories") + 1);
							calDataForObjective.put("linkedTotalItems",
									(int) calDataForObjective.get("linkedTotalItems") + 1);

							calDataForObjective.put("linkedTotalStoryPoints",
									Double.valueOf(String.valueOf(calDataForObjective.get("linkedTotalStoryPoints")))
											+ Double.valueOf(String.valueOf(linkStory.getStoryPoints())));

							if (PropertyValidator.isValid(linkStoryTeam) && PropertyValidator.isValid(teamId)
									&& linkStoryTeam.getId().equals(teamId)) {
								calDataForObjective.put("teamLinkedTotalStories",
										(int) calDataForObjective.get("teamLinkedTotalStories") + 1);

								calDataForObjective.put("teamLinkedTotalStoryPoints",
										Double.valueOf(
												String.valueOf(calDataForObjective.get("teamLinkedTotalStoryPoints")))
												+ Double.valueOf(String.valueOf(linkStory.getStoryPoints())));

							}

							// A story's jiraKey and tfsId are both recorded when present.
							// checkDuplicateLinkItems keeps each key listed once for as long as
							// the same map is passed in.
							if (PropertyValidator.isValid(linkStory.getJiraKey())
									&& !PropertyValidator.isValid(checkDuplicateLinkItems.get(linkStory.getJiraKey()))) {
								checkDuplicateLinkItems.put(linkStory.getJiraKey(), linkStory.getJiraKey());
								listOfItemsLinkedWithObjectives.add(linkStory.getJiraKey());
							}

							if (PropertyValidator.isValid(linkStory.getTfsId())
									&& !PropertyValidator.isValid(checkDuplicateLinkItems.get(linkStory.getTfsId()))) {
								checkDuplicateLinkItems.put(linkStory.getTfsId(), linkStory.getTfsId());
								listOfItemsLinkedWithObjectives.add(linkStory.getTfsId());

							}

						}
					}
					if (linkFeature.getStatus().getCategory().equals("Done")) {
						calDataForObjective.put("linkedDoneItems",
								(int) calDataForObjective.get("linkedDoneItems") + 1);
					}

					if (PropertyValidator.isValid(linkFeature.getJiraKey())
							&& !PropertyValidator.isValid(checkDuplicateLinkItems.get(linkFeature.getJiraKey()))) {
						checkDuplicateLinkItems.put(linkFeature.getJiraKey(), linkFeature.getJiraKey());
						listOfItemsLinkedWithObjectives.add(linkFeature.getJiraKey());
					}

					if (PropertyValidator.isValid(linkFeature.getTfsId())
							&& !PropertyValidator.isValid(checkDuplicateLinkItems.get(linkFeature.getTfsId()))) {
						checkDuplicateLinkItems.put(linkFeature.getTfsId(), linkFeature.getTfsId());
						listOfItemsLinkedWithObjectives.add(linkFeature.getTfsId());
					}
					calDataForObjective.put("linkedTotalItems", (int) calDataForObjective.get("linkedTotalItems") + 1);
				}
			}

		} catch (Exception e) {
			LOGGER.error("Error occurred while build objectice link item count by api key -> ", e);
		}
	}

	/**
	 * Returns the five completion percentages for one objective, each rounded to two decimals. The
	 * zero defaults are put first, so the map holds all five keys even when the calculation
	 * throws.
	 */
	private HashMap<String, Object> objectiveCalculation(BaseItem baseItemObj, String teamId,
			ArrayList<String> listOfItemsLinkedWithObjectives) {
		DecimalFormat dfSharp = new DecimalFormat("#.##");
		HashMap<String, Object> responseJson = new HashMap<>();
		responseJson.put("ByLinkedItemStatus", 0);
		responseJson.put("ByChildrenOfLinkeditemsStatus", 0);
		responseJson.put("ByChildrenOfLinkedItemsEstimate", 0);
		responseJson.put("ByTeamStoriesStatus", 0);
		responseJson.put("ByTeamStoriesEstimate", 0);

		try {

			// Objectives Calculation From Link Items
			HashMap<String, Object> calDataForObjective = new HashMap<>();
			HashMap<String, Object> checkDuplicateLinkItems = new HashMap<>();

			calDataForObjective.put("linkedDoneItems", 0);
			calDataForObjective.put("linkedTotalItems", 0);
			calDataForObjective.put("linkedDoneStories", 0);
			calDataForObjective.put("linkedTotalStories", 0);
			calDataForObjective.put("linkedDoneStoryPoints", 0);
			calDataForObjective.put("linkedTotalStoryPoints", 0);

			calDataForObjective.put("teamLinkedDoneStories", 0);
			calDataForObjective.put("teamLinkedTotalStories", 0);
			calDataForObjective.put("teamLinkedDoneStoryPoints", 0);
			calDataForObjective.put("teamLinkedTotalStoryPoints", 0);

			// Objective Links
			objectiveLinkItemsCount(baseItemObj, teamId, listOfItemsLinkedWithObjectives, calDataForObjective,
					checkDuplicateLinkItems);

			responseJson.put("ByLinkedItemStatus", Double.valueOf(dfSharp.format(
					calculateProgress((int) calDataForObjective.get("linkedDoneItems"), (int) calDataForObjective.get("linkedTotalItems")))));

			responseJson.put("ByChildrenOfLinkeditemsStatus", Double.valueOf(dfSharp.format(calculateProgress(
					(int) calDataForObjective.get("linkedDoneStories"), (int) calDataForObjective.get("linkedTotalStories")))));

			responseJson.put("ByTeamStoriesStatus", Double.valueOf(dfSharp.format(calculateProgress(
					(int) calDataForObjective.get("teamLinkedDoneStories"), (int) calDataForObjective.get("teamLinkedTotalStories")))));

			responseJson.put("ByChildrenOfLinkedItemsEstimate",
					Double.valueOf(dfSharp.format(calculateProgress(
							Double.valueOf(String.valueOf(calDataForObjective.get("linkedDoneStoryPoints"))),
							Double.valueOf(String.valueOf(calDataForObjective.get("linkedTotalStoryPoints")))))));

			responseJson.put("ByTeamStoriesEstimate",
					Double.valueOf(dfSharp.format(calculateProgress(
							Double.valueOf(String.valueOf(calDataForObjective.get("teamLinkedDoneStoryPoints"))),
							Double.valueOf(String.valueOf(calDataForObjective.get("teamLinkedTotalStoryPoints")))))));

		} catch (Exception e) {
			LOGGER.error("Error occurred while fetching objective Calculation by api key -> ", e);
		}

		return responseJson;
	}

	/**
	 * Returns numerator / deNumerator as a percentage, or 0 when the denominator is 0 or negative.
	 * Example: 3 and 4 give 75.0.
	 */
	private double calculateProgress(int numerator, int deNumerator) {
		try {
			if (deNumerator > 0) {
				return (((double) numerator / (double) deNumerator) * 100);
			} else {
				return 0;
			}

		} catch (Exception e) {
			LOGGER.error("Error occurred while calculating  objectice linked items by api key  -> ", e);
		}
		return 0;
	}

	/**
	 * The story-point version. A null argument throws on unboxing, which is caught, so the result
	 * is 0.
	 */
	private double calculateProgress(Double numerator, Double deNumerator) {

		try {
			if (deNumerator > 0) {
				return ((numerator / deNumerator) * 100);
			} else {
				return 0d;
			}
		} catch (Exception e) {
			LOGGER.error("Error occurred while calculating  objectice linked Story Points  by api key -> ", e);
		}
		return 0;
	}

	/**
	 * Fetches every item behind the given links in one call and indexes them by id, and also by
	 * jiraKey or, failing that, tfsId. objectiveServiceImpl.setLinkedItemsMapForOkr then matches
	 * them to each objective. The returned map is whatever that call puts into
	 * objAndKrLinkedItemsMap.
	 */
	private HashMap<String, Object> fetchIndividualObjectiveWithLinkedItems(List<BaseItem> objectivesList,
			List<BaseItemLink> objectiveAndOkrBaseItemLinks) {

		HashMap<String, Object> objAndKrLinkedItemsMap = new HashMap<String, Object>();

		try {
			HashMap<String, Object> activeBoardItemsMap = new HashMap<String, Object>();

			// Passing null as the first argument lets fetchLinkedItems work from the given links
			// alone; its "linkedItems" entry holds the loaded items.
			activeBoardItemsMap = objectiveServiceImpl.fetchLinkedItems(null, objectiveAndOkrBaseItemLinks);

			Map<String, Item> linkedItemsByItemId = new HashMap<String, Item>();
			Map<String, Item> linkedItemsByJiraKeyOrTfsId = new HashMap<String, Item>();

			List<Item> linkedItems = (List<Item>) activeBoardItemsMap.get("linkedItems");

			for (Item item : linkedItems) {
				linkedItemsByItemId.put(item.getId(), item);
				if (PropertyValidator.isValid(item.getJiraKey())) {
					linkedItemsByJiraKeyOrTfsId.put(item.getJiraKey(), item);
				} else if (PropertyValidator.isValid(item.getTfsId())) {
					linkedItemsByJiraKeyOrTfsId.put(item.getTfsId(), item);
				}
			}
			for (BaseItem objectives : objectivesList) {

				objectiveServiceImpl.setLinkedItemsMapForOkr(objectives, linkedItemsByItemId, linkedItemsByJiraKeyOrTfsId,
						objAndKrLinkedItemsMap);

			}

		} catch (Exception e) {
			LOGGER.error("Error occurred while fetching Individual Objective With Linked Items by api key -> ", e);
		}

		return objAndKrLinkedItemsMap;

	}

	/**
	 * Serves boards that still use the legacy objectivesMap. It emits one entry per objective
	 * value or, with groupObjective set, one entry per map entry holding the team's title and its
	 * subObjectives. Completion comes from oldObjectiveCalculation over the linked item ids.
	 */
	public void getOldObjectivesByActiveSessionBoardId(SessionBoard activeSessionBoard,
			HashMap<String, String> fieldsMap, Map<String, Object> responseJson, boolean groupObjective) {
		try {
			// Check Active Session id and its Session board id
			if (PropertyValidator.isValid(activeSessionBoard)) {

				// The board's teams, indexed by id. Objectives name their team by teamId, and
				// TeamGroupName and the group title are read from these team details.
				List<Team> activeSessionTeams = activeSessionBoard.getTeams();

				// Number of teams Map By id-----------------------------------
				HashMap<String, Object> objectiveTeams = new HashMap<String, Object>();
				
				// Group By Teams
				activeSessionTeams.forEach(team -> {
					HashMap<String, Object> teamDetails = new HashMap<String, Object>();
					teamDetails.put("id", team.getId());
					teamDetails.put("title", team.getTitle());
					teamDetails.put("label", team.getLabel());
					teamDetails.put("color", team.getColor());
					objectiveTeams.put(team.getId(), teamDetails);
				});

				// Get All Objective Data
				List<Object> listObjectiveData = new ArrayList<Object>();
				List<String> objectivesLinkItems = new ArrayList<String>();

				// Check Session Boards Objectaive Map
				if (PropertyValidator.isValid(activeSessionBoard.getObjectivesMap())) {
					// Each map entry is one team's set of objectives; its values are the
					// individual objectives.
					for (String key : activeSessionBoard.getObjectivesMap().keySet()) {
						
					// Main Objective Object
					Objective objectivesMap = activeSessionBoard.getObjectivesMap().get(key);

					// Check Objectives
					if (PropertyValidator.isValid(objectivesMap.getValues())) {

						List<Object> listOfSubObjectiveData = new ArrayList<Object>();

		
						// Operation On Each Objective
						objectivesMap.getValues().forEach(value -> {
							HashMap<String, Object> objectiveValue = new HashMap<String, Object>();

							if (PropertyValidator.isValid(fieldsMap.get("all"))
									|| PropertyValidator.isValid(fieldsMap.get("title"))) {
								objectiveValue.put("title", value.getTitle());
							}

							if (PropertyValidator.isValid(fieldsMap.get("all"))
									|| PropertyValidator.isValid(fieldsMap.get("type"))) {
								objectiveValue.put("type", value.getType());
							}

							if (PropertyValidator.isValid(fieldsMap.get("all"))
									|| PropertyValidator.isValid(fieldsMap.get("bvPlan"))) {
								objectiveValue.put("bvPlan", value.getPlanValue());
							}

							if (PropertyValidator.isValid(fieldsMap.get("all"))
									|| PropertyValidator.isValid(fieldsMap.get("bvActual"))) {
								objectiveValue.put("bvActual", value.getActualValue());
							}

							if (PropertyValidator.isValid(fieldsMap.get("all"))
									|| PropertyValidator.isValid(fieldsMap.get("groupName"))) {
								HashMap<String, Object> teams = (HashMap<String, Object>) objectiveTeams
										.get(objectivesMap.getTeamId());
								objectiveValue.put("TeamGroupName", teams.get("title"));
							}

							// for Calculation and link items in an objective
							if (PropertyValidator.isValid(value.getItemIds())
									&& (PropertyValidator.isValid(fieldsMap.get("all")) || PropertyValidator.isValid(fieldsMap.get("completion")) 
											|| PropertyValidator.isValid(fieldsMap.get("linkedItems")))) {
								// teamId rides along in the entry only so oldObjectiveCalculation
								// can compute the team figures. That method removes it before
								// output.
								objectivesLinkItems.addAll(value.getItemIds());
								objectiveValue.put("linkedItems", value.getItemIds());
								objectiveValue.put("teamId", objectivesMap.getTeamId());
							}

							listOfSubObjectiveData.add(objectiveValue);
						});

						// Check Calculation Type
						if (groupObjective) {
							// Group mode wraps each team's objectives under its title; flat mode
							// appends them directly to one list.
							HashMap<String, Object> groupObjectiveData = new HashMap<String, Object>();
							
							if (PropertyValidator.isValid(fieldsMap.get("all"))
									|| PropertyValidator.isValid(fieldsMap.get("title"))) {
								HashMap<String, Object> team = (HashMap<String, Object>) objectiveTeams
										.get(objectivesMap.getTeamId());
								groupObjectiveData.put("title", team.get("title"));
							}

							groupObjectiveData.put("subObjectives", listOfSubObjectiveData);
							listObjectiveData.add(groupObjectiveData);
						} else {
							listObjectiveData.addAll(listOfSubObjectiveData);
						}

					}
				}

				// Get All objectives Links
				List<Item> allObjectivesLinkItems = itemRepository.findByIdInOrParentIn(objectivesLinkItems,
						objectivesLinkItems);
				// Items are loaded once for all objectives, matching either their own id or their
				// parent among the linked ids, and then indexed by id.
				HashMap<String, Item> allObjectivesLinkItemsMapById = new HashMap<String, Item>();
				for (Item item : allObjectivesLinkItems) {
					allObjectivesLinkItemsMapById.put(item.getId(), item);
				}

				// Fetch linked items Objective Calculation
				for (Object obj : listObjectiveData) {

					if (groupObjective) {
						HashMap<String, Object> objectiveData = (HashMap<String, Object>) obj;
						List<Object> groupObjectiveData = (List<Object>) objectiveData.get("subObjectives");

						for (Object subObj : groupObjectiveData) {
							oldObjectiveCalculation((HashMap<String, Object>) subObj, allObjectivesLinkItemsMapById,
									fieldsMap);
						}

					} else {
						HashMap<String, Object> objectiveData = (HashMap<String, Object>) obj;
						oldObjectiveCalculation(objectiveData, allObjectivesLinkItemsMapById, fieldsMap);

					}
				}	
		 }
				

				// Get Response
				if (PropertyValidator.isValid(listObjectiveData)) {
					responseJson.put("data", listObjectiveData);
				} else {
					responseJson.put("errorMessages", "Session objective does not exist or you do not have permission to see it.");
				}
			}

		} catch (Exception e) {
			responseJson.put("error", "There are some issue in fetching data.");
			LOGGER.error("Error occurred while fetching old Objective With Linked Items by api key -> ", e);
		}

	}

	/**
	 * Replaces an entry's raw linked ids with completion figures and linked item keys. Every item
	 * found counts toward the item figures. User stories also count toward stories and story
	 * points, and toward the team figures when the story's team matches teamId. Ids missing from
	 * the loaded map are skipped. Results are written into subObjectiveData, and the method itself
	 * returns null.
	 */
	private HashMap<String, Object> oldObjectiveCalculation(HashMap<String, Object> subObjectiveData,
			HashMap<String, Item> allObjectivesLinkItemsMapById, HashMap<String, String> fieldsMap) {
		DecimalFormat dfSharp = new DecimalFormat("#.##");

		try {
			List<String> objectivesLinkItems = (List<String>) subObjectiveData.get("linkedItems");
			String teamId = (String) subObjectiveData.get("teamId");

			// Objectives Calculation
			HashMap<String, Object> responseJson = new HashMap<String, Object>();
			responseJson.put("ByLinkedItemStatus", 0);
			responseJson.put("ByChildrenOfLinkeditemsStatus", 0);
			responseJson.put("ByChildrenOfLinkedItemsEstimate", 0);
			responseJson.put("ByTeamStoriesStatus", 0);
			responseJson.put("ByTeamStoriesEstimate", 0);

			// Objectives Calculation From Link Items
			HashMap<String, Object> calDataForObjective = new HashMap<String, Object>();
			HashMap<String, Object> checkDuplicateLinkItems = new HashMap<String, Object>();
			ArrayList<String> listOfItemsLinkedWithObjectives = new ArrayList<String>();

			calDataForObjective.put("linkedDoneItems", 0);
			calDataForObjective.put("linkedTotalItems", 0);
			calDataForObjective.put("linkedDoneStories", 0);
			calDataForObjective.put("linkedTotalStories", 0);
			calDataForObjective.put("linkedDoneStoryPoints", 0);
			calDataForObjective.put("linkedTotalStoryPoints", 0);

			calDataForObjective.put("teamLinkedDoneStories", 0);
			calDataForObjective.put("teamLinkedTotalStories", 0);
			calDataForObjective.put("teamLinkedDoneStoryPoints", 0);
			calDataForObjective.put("teamLinkedTotalStoryPoints", 0);

			// Objective Links
			for (Object obj : objectivesLinkItems) {
				Item item = allObjectivesLinkItemsMapById.get(obj);
				if (!PropertyValidator.isValid(item)) {
					continue;
				}

				// Only user stories feed the story and story-point figures; any other item type
				// skips this block.
				if (PropertyValidator.isValid(item) && item.getType().equals(Item.USER_STORY)) {

					// UserStory Related Calculation
					Team linkStoryTeam = null;
					if (PropertyValidator.isValid(item.getTeamContainers())
							&& PropertyValidator.isValid(teamId)) {
						for (int index = 0; index < item.getTeamContainers().size(); index++) {
							TeamContainer teamConatiner = item.getTeamContainers().get(index);
							if (PropertyValidator.isValid(teamConatiner)) {
								linkStoryTeam = teamConatiner.getTeam();
							}
						}
					}

					if (item.getStatus().getCategory().equals("Done")) {
						// Story based Calculation
						calDataForObjective.put("linkedDoneStories",
								(int) calDataForObjective.get("linkedDoneStories") + 1);

						calDataForObjective.put("linkedDoneStoryPoints",
								Double.valueOf(String.valueOf(calDataForObjective.get("linkedDoneStoryPoints")))
										+ Double.valueOf(String.valueOf(item.getStoryPoints())));

						if (PropertyValidator.isValid(linkStoryTeam) && PropertyValidator.isValid(teamId)
								&& linkStoryTeam.getId().equals(teamId)) {
							// Team Story based Calculation
							calDataForObjective.put("teamLinkedDoneStories",
									(int) calDataForObjective.get("teamLinkedDoneStories") + 1);

							calDataForObjective.put("teamLinkedDoneStoryPoints",
									Double.valueOf(
											String.valueOf(calDataForObjective.get("teamLinkedDoneStoryPoints")))
											+ Double.valueOf(String.valueOf(item.getStoryPoints())));
						}

					}
					calDataForObjective.put("linkedTotalStories",
							(int) calDataForObjective.get("linkedTotalStories") + 1);

					calDataForObjective.put("linkedTotalStoryPoints",
							Double.valueOf(String.valueOf(calDataForObjective.get("linkedTotalStoryPoints")))
									+ Double.valueOf(String.valueOf(item.getStoryPoints())));

					if (PropertyValidator.isValid(linkStoryTeam) && PropertyValidator.isValid(teamId)
							&& linkStoryTeam.getId().equals(teamId)) {
						calDataForObjective.put("teamLinkedTotalStories",
								(int) calDataForObjective.get("teamLinkedTotalStories") + 1);

						calDataForObjective.put("teamLinkedTotalStoryPoints",
								Double.valueOf(String.valueOf(calDataForObjective.get("teamLinkedTotalStoryPoints")))
										+ Double.valueOf(String.valueOf(item.getStoryPoints())));

					}
				}

				// Feature Related Calculation
				if (item.getStatus().getCategory().equals("Done")) {
					// Every found item, story or not, counts toward the done and total item
					// figures.
					calDataForObjective.put("linkedDoneItems", (int) calDataForObjective.get("linkedDoneItems") + 1);
				}

				if (PropertyValidator.isValid(item.getJiraKey())
						&& !PropertyValidator.isValid(checkDuplicateLinkItems.get(item.getJiraKey()))) {
					checkDuplicateLinkItems.put(item.getJiraKey(), item.getJiraKey());
					listOfItemsLinkedWithObjectives.add(item.getJiraKey());
				}

				if (PropertyValidator.isValid(item.getTfsId())
						&& !PropertyValidator.isValid(checkDuplicateLinkItems.get(item.getTfsId()))) {
					checkDuplicateLinkItems.put(item.getTfsId(), item.getTfsId());
					listOfItemsLinkedWithObjectives.add(item.getTfsId());

				}
				calDataForObjective.put("linkedTotalItems", (int) calDataForObjective.get("linkedTotalItems") + 1);
			}

			responseJson.put("ByLinkedItemStatus", Double.valueOf(dfSharp.format(
					calculateProgress((int) calDataForObjective.get("linkedDoneItems"), (int) calDataForObjective.get("linkedTotalItems")))));

			responseJson.put("ByChildrenOfLinkeditemsStatus", Double.valueOf(dfSharp.format(calculateProgress(
					(int) calDataForObjective.get("linkedDoneStories"), (int) calDataForObjective.get("linkedTotalStories")))));

			responseJson.put("ByTeamStoriesStatus", Double.valueOf(dfSharp.format(calculateProgress(
					(int) calDataForObjective.get("teamLinkedDoneStories"), (int) calDataForObjective.get("teamLinkedTotalStories")))));

			responseJson.put("ByChildrenOfLinkedItemsEstimate",
					Double.valueOf(dfSharp.format(calculateProgress(
							Double.valueOf(String.valueOf(calDataForObjective.get("linkedDoneStoryPoints"))),
							Double.valueOf(String.valueOf(calDataForObjective.get("linkedTotalStoryPoints")))))));

			responseJson.put("ByTeamStoriesEstimate",
					Double.valueOf(dfSharp.format(calculateProgress(
							Double.valueOf(String.valueOf(calDataForObjective.get("teamLinkedDoneStoryPoints"))),
							Double.valueOf(String.valueOf(calDataForObjective.get("teamLinkedTotalStoryPoints")))))));

			// The temporary teamId is removed whether or not completion was requested.
			subObjectiveData.remove("teamId");
			if (PropertyValidator.isValid(fieldsMap.get("all")) || PropertyValidator.isValid(fieldsMap.get("completion"))) {
				subObjectiveData.put("completion", responseJson);
			}

			if (PropertyValidator.isValid(fieldsMap.get("all")) || PropertyValidator.isValid(fieldsMap.get("linkedItems"))) {
				subObjectiveData.put("linkedItems", listOfItemsLinkedWithObjectives);
			}

		} catch (Exception e) {
			LOGGER.error("Error occurred while Calculation old Objective With Linked Items by api key -> ", e);

		}

		return null;

	}

	/**
	 * Groups session boards for a meta listing. With "active" requested, entries are the boards
	 * themselves keyed by board id. Otherwise the boards whose state title was requested, or all
	 * of them, are grouped per session together with their states.
	 */
	@SuppressWarnings("unused")
	private HashMap<String, Object> getSessionBoard(List<SessionBoard> sessionBoards, HashMap<String, String> fieldsMap) {
		HashMap<String, Object> allSessionsMap = new HashMap<String, Object>();

		try {
			for (SessionBoard sessionBoard : sessionBoards) {
				// The "active" check comes first, so it overrides any state-title filter in the
				// same request.
				if (PropertyValidator.isValid(fieldsMap.get("active"))) {
					allSessionsMap.put(sessionBoard.getId(), sessionBoard);
				} else if ((PropertyValidator.isValid(fieldsMap.get("all")) || PropertyValidator
						.isValid(fieldsMap.get(sessionBoard.getState().getTitle())))) {

					Session session = sessionBoard.getSession();

					if (PropertyValidator.isValid(session)) {
						putSessionBoardData(allSessionsMap, session, sessionBoard);
					}
				} else {
					continue;
				}
			}
		} catch (Exception e) {
			LOGGER.error("Error occurred while featching Session board meta by api key -> ", e);
		}
		return allSessionsMap;
	}

	/**
	 * Creates the session entry the first time the session is seen, then appends the board's id
	 * and state title to its "states" list. Example: two boards of one session give one entry with
	 * two states.
	 */
	private void putSessionBoardData(HashMap<String, Object> allSessionsMap, Session session,
			SessionBoard sessionBoard) {
		try {
			if (!PropertyValidator.isValid(allSessionsMap.get(session.getId()))) {
				HashMap<String, Object> allSessionBoardByState = new HashMap<String, Object>();
				allSessionBoardByState.put("id", session.getId());
				allSessionBoardByState.put("title", session.getTitle());
				allSessionBoardByState.put("states", new ArrayList<Object>());

				allSessionsMap.put(session.getId(), allSessionBoardByState);
			}

			HashMap<String, Object> sessionBoardData = new HashMap<String, Object>();
			sessionBoardData.put("id", sessionBoard.getId());
			sessionBoardData.put("title", sessionBoard.getState().getTitle());

			HashMap<String, Object> sessionBoardMap = (HashMap<String, Object>) allSessionsMap.get(session.getId());
			ArrayList<Object> sessionBoardMapById = (ArrayList<Object>) sessionBoardMap.get("states");
			sessionBoardMapById.add(sessionBoardData);

		} catch (Exception e) {
			LOGGER.error("Error occurred while featching Session board data meta by api key -> ", e);
		}

	}
	
	/**
	 * Requires at least one boardId. Sessions are looked up only within the caller's workspaces,
	 * so boards outside them read as not found (404). additionalColumns, when given, adds team and
	 * sprint lookup maps for objectiveService.fetchObjectivesForApi.
	 */
	@Override
	public List<Object> loadObjectiveJson(UserApiKey userApi,Map<String, String[]> params) throws Exception {
		if (PropertyValidator.isValid(params.get("boardId")) && params.get("boardId").length > 0) 
		{
			Set<WorkSpace> wSpaces = getUserCollectstions(userApi);
			// Workspace filtering happens in this query, so the same board id can succeed for one
			// key and fail for another.
			List<Session> sessions = sessionRepository.findLiteSessionsByIdInAndWorkSpaceIn(params.get("boardId"),wSpaces);
			if(PropertyValidator.isValid(sessions)){
				
				Map<String, Team> teams = null;
				Map<String, Container> sprints = null;
				// Only the first additionalColumns value is read; getBoardMetaInMap parses it as a
				// comma list.
				if(PropertyValidator.isValid(params.get("additionalColumns")) && PropertyValidator.isValid(params.get("additionalColumns")[0])) {
					Map meta = getBoardMetaInMap(sessions, params.get("additionalColumns")[0]);
					teams = (Map<String, Team>) meta.get("teams");
					sprints = (Map<String, Container>) meta.get("sprints");
				}
				return objectiveService.fetchObjectivesForApi(sessions, teams, sprints, params);
			}else {
				throw new KendisException("404", "No Session Board found");
			}
		} else {
			throw new KendisException("404", "Invalid Session Board Id passed");
		}
	}
	
	/**
	 * Loads board metadata selected by cols. cols exactly "teams" or "sprints" returns that list
	 * alone. A column list containing "team", "sprint" or "1" returns maps by id under "teams" and
	 * "sprints", where "1" selects both. cols exactly "statuses" returns parentStatuses and
	 * childrenStatuses. Example: "team,sprint" gives both maps.
	 */
	private Map getBoardMetaInMap(List<Session> sessions,String cols) {
		Map meta = new HashMap();
		Map<String, Team> teams = null;
		Map<String, Container> sprints = null;
		List<String> columns = Arrays.asList(cols.split(","));
		List<String> boardIds = new ArrayList<>();
		boolean boolT = "teams".equals(cols) || columns.contains("team") || columns.contains("1");
		boolean boolC = "sprints".equals(cols) || columns.contains("sprint") || columns.contains("1");
		
		boolean boolS = "statuses".equals(cols);
		List<String> statusesP = new ArrayList<>();
		List<String> statusesC = new ArrayList<>();
		List<String> jiraS = null;List<String> tfsS = null;
		// When statuses are requested, sessions with ALM configurations go into jiraS and the
		// others with tfs configurations into tfsS. Every session's parent and child workflow ids
		// are collected for the status lookup.
		for (Session session : sessions) {
			if(boolS) {
				if(PropertyValidator.isValid(session.getAlmConfigurations())) {
					if(jiraS==null) jiraS = new ArrayList<>();
					jiraS.add(session.getId());
				} else if(PropertyValidator.isValid(session.getTfsAlmConfigurations())) {
					if(tfsS==null) tfsS = new ArrayList<>();
					tfsS.add(session.getId());
				}
				
				statusesP.add(session.getItemWorkFlow().getId());
				statusesC.add(session.getSubItemWorkFlow().getId());
				
			}
			if(session.getActiveSessionBoard()!=null) {
				boardIds.add(session.getActiveSessionBoard());
			}
		}
		// Teams and sprints come from each session's active board. Their ids are collected across
		// all boards and loaded in one query per kind.
		if(boolT || boolC) {
			List<SessionBoard> boards = sessionBoardRepository.findSessionBoardsByIdIn(boardIds);
			List<String> teamIds = new ArrayList<>();
			List<String> sprintIds = new ArrayList<>();
			for (SessionBoard board : boards) {
				if(boolT) {
					for (Team tm : board.getTeams()) {
						teamIds.add(tm.getId());
					}
				}
				if(boolC) {
					for (Container sp : board.getContainers()) {
						sprintIds.add(sp.getId());
					}
				}
			}
			
			if(boolT) {
				teams = new HashMap<>();
				List<Team> _teams = teamRepository.findTeamsByIdIn(teamIds);
				// The exact "teams" request returns the list at once, before sprints are
				// considered, so such a result holds only the list.
				if("teams".equals(cols)) {
					meta.put(cols, _teams);
					return meta;
				}
				for (Team team : _teams) {
					teams.put(team.getId(), team);
				}
			}
			if(boolC) {
				sprints = new HashMap<>();
				List<Container> containers = containerRepository.findContainerByIdIn(sprintIds);
				if("sprints".equals(cols)) {
					meta.put(cols, containers);
					return meta;
				}
				
				for (Container sprint : containers) {
					sprints.put(sprint.getId(), sprint);
				}
			}
		}
		
		// Parent statuses combine workflow statuses, Feature statuses for jiraS sessions and
		// session statuses for tfsS sessions. Child statuses do the same with UserStory. The tfsS
		// statuses are added to both lists.
		if(boolS) {
			List<Status> list = new ArrayList<>();
			List<Status> tStatuses = null;
			list = statusRepository.findStatsuesByWorkFlowIdIn(statusesP);
			if(tfsS!=null) {
				tStatuses = statusRepository.findStatusesBySessionIdIn(tfsS);
			}
			if(PropertyValidator.isValid(jiraS)) {
				list.addAll(statusRepository.findStatsuesByJiraProjKeyNotNullAndSessionIdInAndItemType(jiraS,Item.Type.Feature.name()));
			}
			if(tStatuses!=null) list.addAll(tStatuses);
			meta.put("parentStatuses", list);
			
			list = new ArrayList<>();
			list = statusRepository.findStatsuesByWorkFlowIdIn(statusesC);
			if(PropertyValidator.isValid(jiraS)) {
				list.addAll(statusRepository.findStatsuesByJiraProjKeyNotNullAndSessionIdInAndItemType(jiraS,Item.Type.UserStory.name()));
			}
			if(tStatuses!=null) list.addAll(tStatuses);
			meta.put("childrenStatuses", list);
		}
		meta.put("teams", teams);
		meta.put("sprints", sprints);
		return meta;
	}
	
	/**
	 * Registers one output column. columns, and subColumns when given, map the stored key to the
	 * display name, and the key joins the database projection when there is no field list or the
	 * name was requested. Some names pull in extra stored fields: teamContainers for
	 * teamsAndSprints, the parent fields for parentId and parentTitle, and scoreParams for param
	 * keys. A null dbnames registers the column only.
	 */
	private void mapDbProperties(String key,String name, Map<String,String> columns, Map<String,String> subColumns, Map<String,Boolean> apiFields, Set<String> dbnames) {
		if((apiFields==null || Boolean.TRUE.equals(apiFields.get(name))) && dbnames!=null) {
			if(name.equals("jiraId")) {
				dbnames.add("jiraKey");
			} else if(name.equals("teamsAndSprints")) {
				dbnames.add("teamContainers");
			} else if(key.equals("parentId") || key.equals("parentTitle")){
				dbnames.add("parent");
				dbnames.add("jiraFieldByKey.parent");
				dbnames.add("tfsFieldByKey.ParentId");
				dbnames.add("tfsFieldByKey.ParentTitle");
			} else if(key.startsWith("param")) {
				dbnames.add("scoreParams");
			}
			dbnames.add(key);
		}
		columns.put(key, name);
		if(subColumns!=null) subColumns.put(key, name);
	}
	
	/**
	 * Returns the active board's teams or sprints as simple objects, chosen by a params type of
	 * exactly "teams" or "sprints"; any other type yields an empty list. The board must be in one
	 * of the caller's workspaces.
	 */
	@Override
	public List getBoardTeamSprintJson(UserApiKey userApi, Map<String, Object> params) throws Exception {
		if(!PropertyValidator.isValid(params.get("boardId"))) {
			throw new KendisException("404", "Invalid Session Board Id passed");
		}
		List<String> boardIds = new ArrayList<>();
		boardIds.add((String)params.get("boardId"));
		Set<WorkSpace> wSpaces = getUserCollectstions(userApi);
		List<Session> sessions = sessionRepository.findSessionsByWorkSpaceInAndIdIn(wSpaces,boardIds);
		
		if(PropertyValidator.isValid(sessions)){
			Session session = sessions.get(0);
			boardIds = new ArrayList<>();
			boardIds.add(session.getActiveSessionBoard());
			List<Map> result = new ArrayList<>();
			String type = (String)params.get("type");
			Map meta = getBoardMetaInMap(sessions, type);
			if("teams".equals(type)) {
				List<Team> teams = null;
				teams = (List<Team>) meta.get(type);
				for (Team team : teams) {
					result.add(team.toSimpleObject());
				}
			}
			if("sprints".equals(type)) {
				List<Container> sprints = null;
				sprints = (List<Container>) meta.get(type);
				for (Container sprint : sprints) {
					result.add(sprint.toSimpleObject());
				}
			}
			return result;
		} else {
			throw new KendisException("404", "No Session Board found");
		}
	}
	
	/**
	 * Returns getBoardMetaInMap's result for the given type unchanged. Type "statuses" gives
	 * parent and child status lists, with teams and sprints null.
	 */
	@Override
	public Map getBoardStatusesJson(UserApiKey userApi, Map<String, Object> params) throws Exception {
		if(!PropertyValidator.isValid(params.get("boardId"))) {
			throw new KendisException("404", "Invalid Session Board Id passed");
		}
		List<String> boardIds = new ArrayList<>();
		boardIds.add((String)params.get("boardId"));
		Set<WorkSpace> wSpaces = getUserCollectstions(userApi);
		List<Session> sessions = sessionRepository.findSessionsByWorkSpaceInAndIdIn(wSpaces,boardIds);
		
		if(PropertyValidator.isValid(sessions)){
			Session session = sessions.get(0);
			boardIds = new ArrayList<>();
			boardIds.add(session.getActiveSessionBoard());
			Map<String,Object> result = new HashMap<>();
			String type = (String)params.get("type");
			Map meta = getBoardMetaInMap(sessions, type);
			return meta;
		} else {
			throw new KendisException("404", "No Session Board found");
		}
	}
	
	/**
	 * Returns the parent items of a board's active session board, optionally with their children
	 * nested, paged and projected to the requested display names. Parents are fetched first with
	 * paging; children are then loaded for exactly the returned parents. total counts all matching
	 * parents regardless of paging.
	 */
	@Override
	public HashMap<String, Object> getItemsJson(UserApiKey userApi, Map<String, Object> params) throws Exception {
		if(!PropertyValidator.isValid(params.get("boardId"))) {
			throw new KendisException("404", "Invalid Session Board Id passed");
		}
		List<String> boardIds = new ArrayList<>();
		boardIds.add((String)params.get("boardId"));
		Set<WorkSpace> wSpaces = getUserCollectstions(userApi);
		List<Session> sessions = sessionRepository.findSessionsByIdInAndWorkSpaceIn(boardIds,wSpaces);
		
		if(PropertyValidator.isValid(sessions)){
			Session session = sessions.get(0);
			List<ObjectId> bids = new ArrayList<>();
			// Items are scoped to the session's active board only; other boards of the session are
			// not searched.
			bids.add(new ObjectId(session.getActiveSessionBoard()));
			Map<String, Integer> iMap = new HashMap<>();
			List<Map> items = new ArrayList<>();
			
			Set<String> dbnames = null;
			Map<String,Boolean> apiFields = null;
			// Without a field list, a default set of display names is requested, so the projection
			// below always has a field list to work from.
			if(!PropertyValidator.isValid(params.get("fields"))) {
				List<String> fields = new ArrayList<>();
				fields.add(KendisUtils.camelCase("kendis ID"));
				fields.add(KendisUtils.camelCase("External Key"));
				fields.add(KendisUtils.camelCase("External Url"));
				fields.add(KendisUtils.camelCase("Summary"));
				fields.add(KendisUtils.camelCase("Item Type"));
				fields.add(KendisUtils.camelCase("Status"));
				fields.add(KendisUtils.camelCase("Teams and Sprints"));
				
				fields.add(KendisUtils.camelCase("jira ID"));
				fields.add(KendisUtils.camelCase("azure ID"));
				fields.add(KendisUtils.camelCase("Parent Id"));
				fields.add(KendisUtils.camelCase("Parent Description"));
				fields.add(KendisUtils.camelCase("Iteration Path"));
				fields.add(KendisUtils.camelCase("Card Type"));
				
				params.put("fields", fields);
			}
			if(params.get("fields")!=null) {
				dbnames = new HashSet<>();
				dbnames.add("id");
				apiFields = new HashMap<>();
				// apiFields holds the requested display names, and dbnames collects the stored
				// field names to project, always including id.
				List<String> projection = (List<String>) params.get("fields");
				for (String col : projection) {
					apiFields.put(col, true);
				}
			}
			Map<String,String> columns = new HashMap<>();
			Map<String,String> subColumns = new HashMap<>();
			
			// Order matters where two keys share a display name, such as jiraKey and kendisKey:
			// both are registered, and transform writes whichever key it reaches later over the
			// other.
			mapDbProperties("id",KendisUtils.camelCase("kendis ID"), columns, subColumns, apiFields, dbnames);
			mapDbProperties("jiraId",KendisUtils.camelCase("jira ID"), columns, subColumns, apiFields, dbnames);
			mapDbProperties("tfsId",KendisUtils.camelCase("azure ID"), columns, subColumns, apiFields, dbnames);
			
			mapDbProperties("jiraKey",KendisUtils.camelCase("External Key"), columns, subColumns, apiFields, dbnames);
			
			mapDbProperties("kendisKey",KendisUtils.camelCase("External Key"), columns, subColumns, apiFields, dbnames);			
			mapDbProperties("externalReferenceURL",KendisUtils.camelCase("External Url"), columns, subColumns, apiFields, dbnames);
			mapDbProperties("title",KendisUtils.camelCase("Summary"), columns, subColumns, apiFields, dbnames);
			
			mapDbProperties("status",KendisUtils.camelCase("Status"), columns, subColumns, apiFields, dbnames);
			mapDbProperties("tfsFieldMap",KendisUtils.camelCase("Azure Fields"), columns, subColumns, apiFields, dbnames);
			
			mapDbProperties("duaDate",KendisUtils.camelCase("Due Date"), columns, null, apiFields, dbnames);
			mapDbProperties("startDate",KendisUtils.camelCase("Start Date"), columns, null, apiFields, dbnames);
			mapDbProperties("endDate",KendisUtils.camelCase("End Date"), columns, null, apiFields, dbnames);
			
			mapDbProperties("storyPoints",KendisUtils.camelCase("Estimates"), columns, subColumns, apiFields, dbnames);
			
			mapDbProperties("issueType",KendisUtils.camelCase("Card Type"), columns,null, apiFields, dbnames);
			mapDbProperties("tfsItemType",KendisUtils.camelCase("Item Type"), columns, subColumns, apiFields, dbnames);			
			mapDbProperties("tfsAreaPath",KendisUtils.camelCase("Area Path"), columns, null, apiFields, dbnames);
			mapDbProperties("tfsIterationPath",KendisUtils.camelCase("Iteration Path"), columns, null, apiFields, dbnames);
			
			mapDbProperties("createdBy",KendisUtils.camelCase("Created By"), columns, null, apiFields, dbnames);
			mapDbProperties("updatedBy",KendisUtils.camelCase("Updated By"), columns, null, apiFields, dbnames);
			mapDbProperties("createdOn",KendisUtils.camelCase("Created On"), columns, null, apiFields, dbnames);
			mapDbProperties("updatedOn",KendisUtils.camelCase("Updated On"), columns, null, apiFields, dbnames);			
			
			mapDbProperties("parentId",KendisUtils.camelCase("Parent Id"), columns, subColumns, apiFields, dbnames);
			mapDbProperties("parentTitle",KendisUtils.camelCase("Parent Description"), columns, subColumns, apiFields, dbnames);			

			mapDbProperties("teamsAndSprints",KendisUtils.camelCase("Teams and Sprints"), columns, subColumns, apiFields, dbnames);
			
			mapDbProperties("score",KendisUtils.camelCase("WSJF"), columns, null, apiFields, dbnames);
			mapDbProperties("param4",KendisUtils.camelCase("Job Size"), columns, null, apiFields, dbnames);
			mapDbProperties("param1",KendisUtils.camelCase("User Business Value"), columns, null, apiFields, dbnames);
			mapDbProperties("param2",KendisUtils.camelCase("Time Criticality"), columns, null, apiFields, dbnames);
			mapDbProperties("param3",KendisUtils.camelCase("Risk Reduction over Opportunity Enablement"), columns, null, apiFields, dbnames);

			mapDbProperties("subItems",KendisUtils.camelCase("children"), columns, subColumns, apiFields, dbnames);
			
			// Label columns hold the session's parent and child item names. convertListSimpleMap
			// uses them as issueType when an item has none. Null apiFields and dbnames keep them
			// out of the projection.
			mapDbProperties("lebal" + Item.Type.Feature.name(),session.getParentItem(), columns, null, null, null);
			mapDbProperties("lebal" + Item.Type.UserStory.name(),session.getChildItem(), columns, null, null, null);
			
			// meta is left empty, so teams and sprints are null and team containers are output
			// without a title lookup.
			Map meta = new HashMap();
			Map<String, Team> teams = (Map<String, Team>) meta.get("teams");
			Map<String, Container> sprints = (Map<String, Container>) meta.get("sprints");
			
			List<String> configFields = new ArrayList<>();
			// For sessions with ALM configurations, the fixed and configured field keys are looked
			// up for the first configuration's account and exposed as jiraFieldByKey columns named
			// after each field.
			if(session.getAlmConfigurations()!=null) {
				
				String almAccountId = session.getAlmConfigurations().get(0).getAlmAccount().getId();
				configFields.add(JiraField.FIXED.issuetype.name());
				configFields.add(JiraField.FIXED.reporter.name());
				configFields.add(JiraField.FIXED.assignee.name());
				configFields.add(JiraField.FIXED.project.name());
				if (PropertyValidator.isValid(session.getJiraFlaggedField())) {
					configFields.add(session.getJiraFlaggedField().getKey());
				}
				if (PropertyValidator.isValid(session.getAdditionalFieldsValuesFeature())) {
					for (ItemJiraFieldMap field : session.getAdditionalFieldsValuesFeature()) {
						configFields.add(field.getKey());
					}
				}
				if (PropertyValidator.isValid(session.getAdditionalFieldsValuesUserStory())) {
					for (ItemJiraFieldMap field : session.getAdditionalFieldsValuesUserStory()) {
						configFields.add(field.getKey());
					}
				}
				
				// Each field found becomes a column under jiraFieldByKey.<jiraId>, which transform
				// later matches by that prefix.
				List<JiraField> fields = jiraFieldRepository.findByJiraIdInAndAlmAccountId(configFields, almAccountId);
				for (JiraField field : fields) {
					mapDbProperties("jiraFieldByKey."+field.getJiraId(), KendisUtils.camelCase(field.getName()), columns, null, apiFields, dbnames);
				}
				mapDbProperties("jiraFieldByKey.issuetype", KendisUtils.camelCase("Item Type"), columns, subColumns, apiFields, dbnames);
			}
			Query qParent = new Query();
			Query qChild = null;
			
			// columns is narrowed to the keys actually projected, so transform later drops every
			// key that was not projected.
			if(dbnames!=null) {
				params.put("fields", dbnames);
				qParent.fields().include("id");
				qParent.fields().include("type");
				Map<String, String> cols = new HashMap<>();
				for (String name : dbnames) {
					if(columns.containsKey(name)) {
						cols.put(name, columns.get(name));
					}
					qParent.fields().include(name);
				}
				columns = cols;
			}
			

			
			boolean fetchChildren = columns.containsKey("subItems");
			// Without types or itemIds, only Feature items are fetched.
			if(!PropertyValidator.isValid(params.get("types")) && !PropertyValidator.isValid(params.get("itemIds"))) {
				params.put("types", new ArrayList<String>() {{add(Item.Type.Feature.name());}});
			}
			// iMap is passed only when children are wanted, so without it every returned row is
			// appended to items as a top-level row.
			List<DBObject> result = findItemsJson(userApi.getTenant(), Item.Type.Feature.name(), qParent, bids, params);
			convertListSimpleMap(columns, items, result, teams, sprints, fetchChildren? iMap : null);

			// The count reuses the parent query with its filters but without skip or limit, so
			// total covers every match and not just this page.
			qParent.skip(0);
			qParent.limit(0);
			List<DBObject> count  = customRepositoryImpl.findItemsByAggregation(userApi.getTenant(), bids, null, true, qParent);
			
			// Children are fetched with a fixed projection, for the returned parents only.
			// Removing itemIds keeps the parent-id filter from being narrowed further to the
			// parents' own ids.
			if(fetchChildren) {
				qChild = new Query();
				qChild.fields().include("type");
				qChild.fields().include("id");
				qChild.fields().include("jiraId");
				qChild.fields().include("tfsId");
				qChild.fields().include("jiraKey");
				qChild.fields().include("kendisKey");
				qChild.fields().include("externalReferenceURL");
				qChild.fields().include("title");
				qChild.fields().include("status");
				qChild.fields().include("storyPoints");
				qChild.fields().include("teamContainers");
				qChild.fields().include("parent");
				qChild.fields().include("tfsItemType");
				qChild.fields().include("jiraFieldByKey.issuetype");
				
				params.put("types", new ArrayList<String>() {{add(Item.Type.UserStory.name());}});
				params.put("parentIds", iMap.keySet());
				params.remove("itemIds");
				result = findItemsJson(userApi.getTenant(), Item.Type.UserStory.name(), qChild, bids, params);
				convertListSimpleMap(subColumns, items, result, teams, sprints, iMap);
			}
			
			HashMap<String, Object> responseJson = new HashMap<String, Object>();
			responseJson.put("data", items);
			// The aggregation's first document holds the total. An empty result is output as the
			// empty list itself.
			if(PropertyValidator.isValid(count)) {
				responseJson.put("total", count.get(0).get("total"));
			} else {
				responseJson.put("total", count);
			}
			
			return responseJson;
		} else {
			throw new KendisException("404", "No Session Board found");
		}
	}
	
	/**
	 * Turns raw item documents into output rows. Feature rows, or all rows when iMap is null, are
	 * appended to items and their index is stored in iMap by id. Other rows are nested under their
	 * parent's row when the parent is in iMap, and otherwise left out. Each row's keys are finally
	 * renamed to display names by transform.
	 */
	private void convertListSimpleMap(Map<String,String> columns, List<Map> items, List<DBObject> result, Map<String, Team> teams, Map<String, Container> sprints, Map<String, Integer> iMap) {
		if(PropertyValidator.isValid(result)) {
			String jiraDateFormat = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
			String tfsDateFormat = "yyyy-MM-dd'T'HH:mm:ss.SS'Z'";
			String points = "storyPoints";
			String pointsTitle = columns.get(points);
			String subTitle = columns.get("subItems");
			String subStTitle = columns.get("completionByStatus");
			String subEstTitle = columns.get("completionByEstimate");
			// One Item instance serves as a helper for every row; its simplified field text is
			// read right after each simplifyCustomValues call.
			Item item = new Item();
			
			Map<String, Object> allStats = new HashMap<String, Object>();
			
			for (DBObject dbo : result) {
				Map row = dbo.toMap();
				Map jiraFields = dbo.containsField("jiraFieldByKey") ? (Map) dbo.get("jiraFieldByKey") : null;
				Map tfsFields = dbo.containsField("tfsFieldByKey") ? (Map) dbo.get("tfsFieldByKey") : null;
				
				// id and type are read before any renaming, since transform below replaces them
				// with display names.
				String id = (String)row.get("id");
				String type = (String)row.get("type");
				if(jiraFields!=null) {
					item.simplifyCustomValues(jiraFields, null, null, jiraDateFormat);
					if(PropertyValidator.isValid(item.getJiraFieldTextByKey())) {
						row.put("jiraFieldByKey", item.getJiraFieldTextByKey());
					}
					putParentInApi(row, (Map)jiraFields.get("parent"), false);
					jiraFields = (Map) row.get("jiraFieldByKey");
				}
				if(tfsFields!=null) {
					item.simplifyCustomValues(tfsFields, null, null, tfsDateFormat);
					if(PropertyValidator.isValid(item.getJiraFieldTextByKey())) {
						row.put("tfsFieldByKey", item.getJiraFieldTextByKey());
					}
					putParentInApi(row, tfsFields, false);
				}
				// Parent data is applied in the order jiraFieldByKey parent, tfsFieldByKey, then
				// the stored parent, so the stored parent wins whenever it is present.
				if(dbo.containsField("parent")) {
					putParentInApi(row, (Map) dbo.get("parent"), true);
				}
				// Non-Feature rows always get storyPoints, set to 0.0 when the document has none.
				if(!Item.Type.Feature.name().equals(type)) {
					if(dbo.containsField(points)) {
						row.put(points, dbo.get(points));
					} else {
						row.put(points, 0.0);
					}
				}
				
				if (dbo.containsField("teamContainers")) {
					List<Map> tcs = (List<Map>) dbo.get("teamContainers");
					if(PropertyValidator.isValid(tcs)) {
						List<Map> tm = new ArrayList<>();
						for (Map tc : tcs) {
							if(PropertyValidator.isValid(tc)) {
								tm.add(new HashMap<String, Object>(){{
									// With teams or sprints maps, ids are replaced by titles;
									// without them the raw team and container objects are output.
									put("team", teams==null ? tc.get("team") :teams.get(((Map)tc.get("team")).get("id")).getTitle());
									put("sprint", sprints==null ? tc.get("container") : sprints.get(((Map)tc.get("container")).get("id")).getTitle());
								}});
							}
						}
						row.put("teamsAndSprints", tm);
					}
				}
				
				putItemKey(row);
				// An empty issueType is replaced by the session's label for the row's type, taken
				// from the "lebal" columns.
				if( row.containsKey("issueType") && 	!PropertyValidator.isValid(row.get("issueType")) ) {
					row.put("issueType", columns.get("lebal"+type));
				}
				if(!Item.Type.Feature.name().equals(type) && iMap!=null) {
					String pid = (String)row.get("parentId");
					if(PropertyValidator.isValid(pid) && iMap!=null && iMap.containsKey(pid)) {
						int index = iMap.get(pid);
						Map<String, Object> stats = (Map<String, Object>) allStats.get(pid);
						if(stats==null) {
							allStats.put(pid, new HashMap<>());
							stats = (Map<String, Object>) allStats.get(pid);
						}
						// The parent row was already renamed by transform and no longer has an
						// "id" key, so putParentInApi reads "kendisId" and "summary" from it. The
						// child list in stats is the same object that is put on the parent row, so
						// later children appear on the parent without another put.
						putParentInApi(row, items.get(index), true);
						putChildStats(dbo, row, stats);
						if(subTitle!=null) {
							items.get(index).put(subTitle, stats.get("subItems"));
						}
					}
				} else {
					items.add(row);
					if(iMap!=null) iMap.put(id, items.size()-1);
				}
				// Renaming comes last, so the checks above still see stored key names.
				// jiraFieldByKey and scoreParams values are then lifted into the row under their
				// display names.
				transform(row, row, columns);
				if(jiraFields!=null) transform(jiraFields, row, columns);
				if(dbo.containsField("scoreParams")) transform((Map)dbo.get("scoreParams"), row, columns);
			}
		}
	}
	
	/**
	 * Moves every entry of from into to under its display name, checking the plain key, then the
	 * jiraFieldByKey. and tfsFieldByKey. prefixes. Entries with no column are removed and not
	 * re-added. from and to may be the same map, since the keys are copied before removal.
	 * Example: with columns {title: summary}, the map {title: X, tfsId: 7} becomes {summary: X}.
	 */
	private void transform(Map from, Map to, Map columns) {
		List<String> keys = new ArrayList<>(from.keySet());
		for (String key : keys) {
			Object val = from.remove(key);
			if(columns.containsKey(key)) {
				to.put(columns.get(key), val);
			} else if(columns.containsKey("jiraFieldByKey."+key)) {
				to.put(columns.get("jiraFieldByKey."+key), val);
			} else if(columns.containsKey("tfsFieldByKey."+key)) {
				to.put(columns.get("tfsFieldByKey."+key), val);
			}
		}
	}
	
	/**
	 * Appends the child row to the parent's subItems list, creating the list on the first child.
	 */
	private void putChildStats(DBObject dbo, Map<String, Object> child, Map<String, Object> stats) {

		List<Map> subItems = (List) stats.get("subItems");
		String points = "storyPoints";
		String subStTitle = "completionByStatus";
		String subEstTitle = "completionByEstimate";
		if (subItems == null) {
			subItems = new ArrayList<>();
			stats.put("subItems", subItems);
		}
		subItems.add(child);
	}
	
	/**
	 * Copies a parent id and title into item from one of three shapes. A stored parent gives id
	 * and title, or kendisId and summary when id is absent. A jira parent gives key and
	 * fields.summary. A tfs field map gives ParentId and ParentTitle.
	 */
	private void putParentInApi(Map item, Map parent, boolean isKendis) {
		if(parent!=null) {
			if(isKendis) {
				if(parent.get("id")==null) {
					item.put("parentId", parent.get("kendisId"));
					item.put("parentTitle", parent.get("summary"));
				} else {
					item.put("parentId", parent.get("id"));
					item.put("parentTitle", parent.get("title"));
				}
			} else {
				Map fields = (Map) parent.get("fields");
				if(fields==null) {
					if(parent.get("ParentId")!=null) {
						item.put("parentId", parent.get("ParentId"));
						item.put("parentTitle", parent.get("ParentTitle"));
					}
				} else {
					item.put("parentId", parent.get("key"));
					item.put("parentTitle", fields.get("summary"));
				}
			}
		}
	}
	
	/**
	 * When an item has no tfsId but does have a jiraId, the jiraId value is replaced with the
	 * item's jiraKey.
	 */
	private void putItemKey(Map<String,Object> item) {
		String key = (String) item.get("tfsId");
		if(key==null) {
			key = (String) item.get("jiraId");
			if(key!=null) {
				item.put("jiraId", item.get("jiraKey"));	
			}
		}
	}
	
	
	/**
	 * Adds type, parent and item-id filters from params to the query, pages Feature queries, and
	 * runs the item aggregation over the given session boards. The criteria are added to the
	 * caller's Query object, so a reused query keeps them.
	 */
	public List<DBObject> findItemsJson(String tenant, String type, Query query, List<ObjectId> sessionBoardIds, Map<String, Object> params) {
		if(PropertyValidator.isValid(params.get("types"))) {
			query.addCriteria(Criteria.where("type").in((List<String>) params.get("types")));
		}
		if(PropertyValidator.isValid(params.get("parentIds"))) {
			query.addCriteria(Criteria.where("parent.$id").in(KendisUtils.getListAsObjectIds((Collection<String>) params.get("parentIds"))));
		}
		if(PropertyValidator.isValid(params.get("itemIds"))) {
			query.addCriteria(Criteria.where("_id").in(KendisUtils.getListAsObjectIds((Collection<String>) params.get("itemIds"))));
		}
		
		// Features default to skip 0 and 50 per page, and pageSize is honoured only from 0 to 100.
		// Example: pageStart 100 with pageSize 25 returns features 101 to 125, while pageSize 500
		// keeps 50.
		if(Item.Type.Feature.name().equals(type)) {
			query.skip(0);
			query.limit(50);
			if(params.get("pageStart")!=null){
				query.skip(new Integer(String.valueOf(params.get("pageStart"))));
			}
			if(params.get("pageSize")!=null){
				// Non-numeric paging values throw NumberFormatException out of this method.
				Integer count = new Integer(String.valueOf(params.get("pageSize")));
				if(count>-1 && count < 101)
					query.limit(new Integer(String.valueOf(params.get("pageSize"))));
			}
		}
		
		return customRepositoryImpl.findItemsByAggregation(tenant, sessionBoardIds, null, null, query);
	}
	
	/**
	 * Resolves the caller's workspaces. It finds the company by the key's tenant, copies that
	 * company's admin and guest flags onto the user, then asks planServiceImpl for the user's
	 * workspaces. An unknown tenant returns an empty set.
	 */
	public Set<WorkSpace> getUserCollectstions(UserApiKey userApi) {
		Set<WorkSpace> wSpaces = new HashSet<WorkSpace>();
		Company company = companyRepository.findByTenant(userApi.getTenant());
		if (PropertyValidator.isValid(company)) {
			
			// Get user and apply their permissions for the current company
			User user = userRepository.findById(userApi.getUserId());

			List<UserCompany> ucomp = new ArrayList<>();
			// Only the membership whose company matches the tenant's company sets the flags on the
			// loaded user object.
			for (int i = 0; i < user.getUserCompanies().size(); i++) {
				if (company.getId().equals(user.getUserCompanies().get(i).getCompany().getId())) {

					user.setIsAdmin(user.getUserCompanies().get(i).getIsAdmin());
					user.setIsSuperAdmin(user.getUserCompanies().get(i).getIsAdmin());
					if (company.isGuestEnabled()) {
						user.setIsGuest(user.getUserCompanies().get(i).getIsGuest());
					}

					user.setIsAdmin(user.getUserCompanies().get(i).getIsAdmin());
					user.setIsSuperAdmin(user.getUserCompanies().get(i).getIsAdmin());
					user.setIsGuest(user.getUserCompanies().get(i).getIsGuest());
					ucomp.add(user.getUserCompanies().get(i));
				}
			}
			// The user passed here carries the flags set above, which getUserWorkSpaces receives
			// together with a null second argument.
			wSpaces = planServiceImpl.getUserWorkSpaces(user, null);
		}
		return wSpaces;
	}
	

	/**
	 * Lists sessions together with their active board's state. Requested workspace ids are kept
	 * only if the caller belongs to them, so foreign ids are dropped without notice; no ids means
	 * all of the caller's workspaces.
	 */
	@Override
	public HashMap<String, Object> getBoardMeta(UserApiKey userApi, final String boardCollectionIds) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();

		try {
			List<Map<String, Object>> list = new ArrayList<>();
			Set<WorkSpace> wSpaces = new HashSet<WorkSpace>();
			Set<WorkSpace> userWorkSpaces = getUserCollectstions(userApi);
			if(PropertyValidator.isValid(boardCollectionIds)) {
				Set<String> userWorkSpaceIds = new HashSet<String>();
				for (WorkSpace workSpace : userWorkSpaces) {
					if (workSpace != null && workSpace.getId() != null) {
						userWorkSpaceIds.add(workSpace.getId());
					}
				}
				// Ids are split on commas without trimming, so they must match workspace ids
				// exactly.
				String[] ids = boardCollectionIds.split(",");
				for (String id : ids) {
					if (userWorkSpaceIds.contains(id)) {
						wSpaces.add(new WorkSpace(id));
					}
				}
			} else {
				wSpaces = userWorkSpaces;
			}
			List<Session> sessions = sessionRepository.findLiteSessionsByWorkSpaceIn(wSpaces);

			// mapping ties each active board id to its session's position in list, so the state
			// can be attached after a single board query.
			Map<String, Integer> mapping = new HashMap<>();
			List<String> boardIds = new ArrayList<>();
			for (Session session : sessions) {
				Map<String, Object> obj = new HashMap<>();
				obj.put("id", session.getId());
				obj.put("title", session.getTitle());
				list.add(obj);
				boardIds.add(session.getActiveSessionBoard());
				mapping.put(session.getActiveSessionBoard(), (list.size() - 1));
			}

			// Sessions whose board is not returned keep no "state" entry.
			List<SessionBoard> boards = sessionBoardRepository.findBoardsByIdIn(boardIds);
			for (SessionBoard board : boards) {
				Integer index = mapping.get(board.getId());
				if (index != null && index < list.size()) {
					Map<String, Object> obj = new HashMap<>();
					obj.put("id", board.getState().getId());
					obj.put("title", board.getState().getTitle());
					list.get(index).put("state", obj);
				}
			}

			if (PropertyValidator.isValid(list)) {
				responseJson.put("data", list);
			} else {				
				responseJson.put("data", new ArrayList<>());
			}
		} catch (Exception e) {
			responseJson.put("error", "There are some issue in fetching data.");
			LOGGER.error("Error occurred while featcging board meta by api key -> ", e);
		}

		return responseJson;
	}

	/**
	 * "data" starts as an empty string and is replaced by the list; an empty list gives an error
	 * message instead.
	 */
	@Override
	public HashMap<String, Object> getWorkSpaces(UserApiKey userApi) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		responseJson.put("data", "");

		try {
			Set<WorkSpace> allWorkSpaces = getUserCollectstions(userApi);
			List<Object> workSpaceList = new ArrayList<Object>();
			for (WorkSpace workSpace : allWorkSpaces) {
				HashMap<String, Object> workSpaceData = new HashMap<String, Object>();
				workSpaceData.put("id", workSpace.getId());
				workSpaceData.put("title", workSpace.getTitle());

				workSpaceList.add(workSpaceData);
			}
			if (PropertyValidator.isValid(workSpaceList)) {
				responseJson.put("data", workSpaceList);
			} else {
				responseJson.put("errorMessages",
						"Session does not exist or you do not have permission to see it.");
				responseJson.put("error", new HashMap<Object, Object>());
			}
		} catch (Exception e) {
			responseJson.put("error", "There are some issue in fetching data.");
			LOGGER.error("Error occurred while featching work spaces meta by api key -> ", e);
		}
		return responseJson;
	}

	/**
	 * Collects objective keys for a board, or batch titles when isBatchesDataCalled, grouped by
	 * type. Each base item contributes its key, or its title when it has no key.
	 */
	@Override
	public HashMap<String, Object> getObjectivesMeta(String id, boolean isBatchesDataCalled) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		responseJson.put("data", new HashMap<>());

		try {
			List<BaseItem> listOfAllBaseItemOfBoard = new ArrayList<>();

			// Batch mode ignores id and loads every BATCH_GROUP base item.
			if (isBatchesDataCalled) {
				listOfAllBaseItemOfBoard = baseItemRepository.findByType(EnumBaseItemTypes.BATCH_GROUP.getName());
			} else {
				// Get All Objectives in a board
				List<BaseItemLink> listOfBoardBaseItemLink = baseItemLinkRepository.findBySessionId(id);

				// Get BaseItemiD Form BaseITemLik
				List<BaseItemLink> listOfBaseItemLinkIds = new ArrayList<>();
				for (BaseItemLink baseItemLink : listOfBoardBaseItemLink) {
					listOfBaseItemLinkIds.add(baseItemLink);
				}

				listOfAllBaseItemOfBoard = baseItemRepository.findByBaseItemLinksIn(listOfBaseItemLinkIds);
			}

			if (PropertyValidator.isValid(listOfAllBaseItemOfBoard)) {
				Set<Object> groupObjectivesTitle = new HashSet<>();
				Set<String> subObjectivesTitle = new HashSet<>();
				Set<String> krObjectivesTitle = new HashSet<>();

				if (PropertyValidator.isValid(listOfAllBaseItemOfBoard)) {
					for (BaseItem objective : listOfAllBaseItemOfBoard) {
						if (objective.getType().equals(EnumBaseItemTypes.OBJECTIVE_GROUP.getName())) {
							if (PropertyValidator.isValid(objective.getKey())) {
								groupObjectivesTitle.add(objective.getKey());
							} else if (PropertyValidator.isValid(objective.getTitle())) {
								groupObjectivesTitle.add(objective.getTitle());
							}

						} else if (objective.getType().equals("Objective-Committed")) {
							if (PropertyValidator.isValid(objective.getKey())) {
								subObjectivesTitle.add(objective.getKey());
							} else if (PropertyValidator.isValid(objective.getTitle())) {
								subObjectivesTitle.add(objective.getTitle());
							}

						} else if (objective.getType().equals(EnumKendis.OBJECTIVE_KEY_RESULT.getCode())) {
							if (PropertyValidator.isValid(objective.getKey())) {
								krObjectivesTitle.add(objective.getKey());
							} else if (PropertyValidator.isValid(objective.getTitle())) {
								krObjectivesTitle.add(objective.getTitle());
							}

						} else if (objective.getType().equals(EnumBaseItemTypes.BATCH_GROUP.getName())) {
							HashMap<String, String> batchData = new HashMap<>();
							batchData.put(objective.getTitle(), objective.getId());
							groupObjectivesTitle.add(batchData);
							isBatchesDataCalled = true;
						}

					}

					LinkedHashMap<String, Object> responseJsonData = new LinkedHashMap<>();

					if (PropertyValidator.isValid(groupObjectivesTitle)) {
						if (isBatchesDataCalled) {
							responseJsonData.put("batcheTitles", groupObjectivesTitle);
						} else {
							responseJsonData.put("groupObjectivesTitles", groupObjectivesTitle);
						}
					}

					if (PropertyValidator.isValid(subObjectivesTitle)) {
						responseJsonData.put("subObjectiveKeys", subObjectivesTitle);
					}

					if (PropertyValidator.isValid(krObjectivesTitle)) {
						responseJsonData.put("krKeys", krObjectivesTitle);
					}

					// response Json
					responseJson.put("data", responseJsonData);

				} else {

					responseJson.put("errorMessages",
							"Objectives does not exist or you do not have permission to see it.");
					responseJson.put("error", new HashMap<Object, Object>());
				}
			} else {
				responseJson.put("errorMessages",
						"Objectives does not exist or you do not have permission to see it.");
				responseJson.put("error", new HashMap<Object, Object>());
			}

		} catch (Exception e) {
			responseJson.put("error", "There are some issue in fetching data.");
			LOGGER.error("Error occurred while featching work spaces meta by api key -> ", e);
		}

		return responseJson;

	}
	
	/**
	 * Returns the name of the first field declared directly on the object's class whose value
	 * equals value, or null. getDeclaredFields returns fields in no set order, and inherited
	 * fields are not searched.
	 */
	public static String getFieldName(Object object, Object value) {
        Class<?> clazz = object.getClass();
        try {
			for (Field field : clazz.getDeclaredFields()) {
			    field.setAccessible(true); // Allow access to private fields
    			try {
    				Object fieldValue = field.get(object);
    			    if (fieldValue != null && fieldValue.equals(value)) {
    			        return field.getName(); // Return the field name if value matches
    			    }
    			} catch (IllegalAccessException e) {
    				LOGGER.error("Error occurred while fetching field Name -> ", e);
    			}
			}
			return null;
		 }catch (Exception e) {
			LOGGER.error("Error occurred while fetching field Name -> ", e);
			return null;
		}

    }
}
