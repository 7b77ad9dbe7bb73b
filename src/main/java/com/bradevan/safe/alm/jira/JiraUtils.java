/*
 * Static helpers for calling the Jira REST API and for turning Jira data into the app's own
 * values. The public executeJira*Request methods send a request either through the plugin relay in
 * executeJiraRequestByConnect or directly through the matching *Basic method. That method picks
 * cloud OAuth, server OAuth 2.0, or a header built from a token, a PAT or a username and password,
 * and every request is built through createRequest. Token refresh and storage use static fields
 * that JiraUtilsPost fills, so those paths need the Spring bean initialised first. Other helpers
 * flatten custom fields for filtering, assign team containers from sprints, sync links on
 * background threads and convert HTML to wiki markup.
 */
package com.bradevan.safe.alm.jira;

import com.amazonaws.util.IOUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.bo.JiraConnect;
import com.bradevan.safe.alm.jira.bo.JiraIssueLinkType;
import com.bradevan.safe.alm.jira.bo.JiraSprint;
import com.bradevan.safe.exception.KendisException;
import com.bradevan.safe.persistence.entity.AlmAccUser;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmError;
import com.bradevan.safe.persistence.entity.BacklogMapping;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemJiraFieldMap;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.ItemSyncMapper;
import com.bradevan.safe.persistence.entity.JiraOauthToken;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.TeamContainerRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.service.ALMSyncService;
import com.bradevan.safe.service.ALMSyncServiceImpl;
import com.bradevan.safe.utils.EncDecUtility;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.SystemUtil;
import com.bradevan.safe.utils.UserContextUtil;
import com.bradevan.safe.vos.JiraConnectVO;
import com.bradevan.safe.vos.ResyncParamsVO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClients;
import org.joda.time.LocalDateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

@Component
public class JiraUtils {
	private static final Logger LOGGER = LoggerFactory.getLogger(JiraUtils.class);
	private static final String TOKEN_URL = "https://auth.atlassian.com/oauth/token";
	@Autowired private ALMSyncService almSyncService; 
	@Autowired private UserRepository userRepository; 
	@Autowired private  AlmAccountRepository almAccountRepository; 
	 /**
	  * Static copies of the injected beans, set by JiraUtilsPost so that static methods can reach
	  * them. They stay null until Spring has created this component, so static calls that use them
	  * before then fail with a NullPointerException.
	  */
	 static ALMSyncService almSyncServiceStatic;
	 static UserRepository userRepe;
	 static AlmAccountRepository almAccountRepo;
	@Autowired
	private Environment env;
	/**
	 * Runs once after injection and publishes the injected service and repositories to the static
	 * fields. The static request, link and token helpers read only those static copies, never the
	 * instance fields.
	 */
	@PostConstruct
	public void JiraUtilsPost(){
		almSyncServiceStatic = this.almSyncService;
		JiraUtils.userRepe = this.userRepository;
		JiraUtils.almAccountRepo = this.almAccountRepository;
	}
 
	/**
	 * Builds the issue search condition. With known ids and a gap condition, issues outside the id
	 * set are always taken and known ones only when the gap matches; the extra jql is ANDed on in
	 * brackets. Example: ids 1,2, gap updated > -1d and jql project = X give (ID NOT IN (1,2) OR
	 * (updated > -1d AND ID IN (1,2))) AND (project = X). With nothing valid the result is an
	 * empty string.
	 */
	public static String smartJQL(String jql, String syncingGap, Collection<String> ids){
		StringBuilder query = new StringBuilder();
		
		if(PropertyValidator.isValid(ids)){
			if(PropertyValidator.isValid(syncingGap)){
				// Ids are joined with commas exactly as given, without quoting, so each one must
				// already be valid inside a JQL list.
				query.append("(ID NOT IN ("+String.join(",", ids)+") OR (").append(syncingGap).append(" AND ID IN ("+String.join(",", ids)+")").append("))");
			}else{
				query.append("ID NOT IN ("+String.join(",", ids)+") ");
			}
		}else{
			// Without ids the gap condition stands alone; without either, only the bracketed jql
			// remains.
			if(PropertyValidator.isValid(syncingGap)){
				query.append(syncingGap);
			}	
		}
		if(PropertyValidator.isValid(jql)){
			if(query.length() > 0){
				query.append(" AND ");
			}
			query.append("(").append(jql).append(")");
			
		}
		return query.toString();
	}
	
	
	/**
	 * Returns two maps: field key to Jira type, and field key to client time zone. They are cached
	 * on the first element of configFields, so later calls reuse them instead of walking the
	 * collection again. Both entries are null when configFields is empty, and the time zone map
	 * only holds keys whose time zone is valid.
	 */
	private static Map<String, String>[] initializeJiraTypeMaps(Collection<ItemJiraFieldMap> configFields) {
		Map<String, String> jiraTypes = null;
		Map<String, String> jiraTimeZone = null;
		if (PropertyValidator.isValid(configFields)) {
			ItemJiraFieldMap jiraField = configFields.iterator().next();
			// The cache is built only when the first element has none yet. The loop then fills the
			// first element's maps from every element, including the first element itself.
			if (jiraField.jiraTypes == null) {
				for (ItemJiraFieldMap addJF : configFields) {
					if (jiraField.jiraTypes == null) {
						jiraField.jiraTypes = new HashMap<>();
					}

					if (jiraField.jiraTimeZone == null) {
						jiraField.jiraTimeZone = new HashMap<>();
					}
					jiraField.jiraTypes.put(addJF.getKey(), addJF.getJiraType());
					if (PropertyValidator.isValid(addJF.getClientTimeZone())) {
						jiraField.jiraTimeZone.put(addJF.getKey(), addJF.getClientTimeZone());
					}
				}
			}
			jiraTypes = jiraField.jiraTypes;
			jiraTimeZone = jiraField.jiraTimeZone;
		}
		return new Map[]{jiraTypes, jiraTimeZone};
	}

	/**
	 * Looks up the filter stored under key-type, e.g. customfield_10-story, joins its list values
	 * with | and lowercases them, so High and Low become high|low. Each filter found bumps
	 * totalFilters[0], a one-slot array used as an out counter. A date field with a ...Start entry
	 * is counted but yields null, because its range is checked later by checkJiraDateRangeFilter.
	 */
	private static String getJiraFilterValue(HashMap<String, Object> filters, String key, String type, boolean isDate, int[] totalFilters) {
		if (filters == null) return null;
		String fKey = key + "-" + type;
		if (filters.containsKey(fKey)) {
			totalFilters[0]++;
			return String.join("|", (ArrayList) filters.get(fKey)).toLowerCase();
		}
		if (isDate && filters.containsKey(fKey + "Start")) {
			totalFilters[0]++;
		}
		return null;
	}

	/**
	 * Decides whether a value is a date: a Jira type containing date (which also covers datetime),
	 * a Date instance, or a String that parses with dateTimeFormat. Returns the flag and, only
	 * when that String parse succeeded, the pattern, which processJiraDateValue then uses to read
	 * the text. When the type already marks a date the String check is skipped and the pattern
	 * stays null; a failed parse leaves the flag false.
	 */
	private static Object[] detectJiraDateType(Object extraJF, String jiraType, String dateTimeFormat) {
		boolean isDate = jiraType.indexOf("date") > -1;
		String dateWithTimeZone = null;
		if (extraJF instanceof Date) {
			isDate = true;
		}
		if (extraJF instanceof String && !isDate && dateTimeFormat != null) {
			dateWithTimeZone = dateTimeFormat;
			SimpleDateFormat sdf = new SimpleDateFormat(dateWithTimeZone);
			try {
				if (sdf.parse((String) extraJF) != null) {
					isDate = true;
				}
			} catch (Exception e) {
				dateWithTimeZone = null;
			}
		}
		return new Object[]{isDate, dateWithTimeZone};
	}

	/**
	 * Picks the display text of a Jira object from the first key present, in the order
	 * displayName, title, value, name, key. A user therefore shows its display name and an option
	 * its value. Returns null when none is present, and callers then append nothing.
	 */
	private static String extractJiraValueFromMap(Map<String, Object> map) {
		if (map.containsKey("displayName")) {
			return map.get("displayName").toString();
		} else if (map.containsKey("title")) {
			return map.get("title").toString();
		} else if (map.containsKey("value")) {
			return map.get("value").toString();
		} else if (map.containsKey("name")) {
			return map.get("name").toString();
		} else if (map.containsKey("key")) {
			return map.get("key").toString();
		}
		return null;
	}

	/**
	 * Appends an array field to plainValue as comma-separated text and counts filter matches.
	 * Label lists, and lists whose first element's class name contains string, are treated as
	 * text: an element matches when it or the |-joined filter contains the other, e.g. label low
	 * against high|low. Other lists are read as maps, shown through extractJiraValueFromMap, and
	 * matched on an identifying entry or accountId. Each matching element adds one, so one field
	 * can add more than one to the count.
	 */
	private static int processJiraArrayValue(List<Object> value, String jiraType, StringBuilder plainValue, String fValue) {
		int found = 0;
		if (value.size() > 0) {
			// The element type is judged from the first element only; an empty list adds no text
			// and counts nothing.
			boolean isStringList = jiraType.equals("labels") || value.get(0).getClass().getName().toLowerCase().indexOf("string") > -1;
			if (isStringList) {
				for (int i = 0; i < value.size(); i++) {
					if (plainValue.length() > 0) plainValue.append(", ");
					plainValue.append(value.get(i));
					String v = value.get(i).toString().toLowerCase();
					if (fValue != null && (fValue.indexOf(v) > -1 || v.indexOf(fValue) > -1)) {
						found++;
					}
				}
			} else {
				for (int i = 0; i < value.size(); i++) {
					Map<String, Object> o = (Map) value.get(i);
					if (plainValue.length() > 0) plainValue.append(", ");
					String extractedValue = extractJiraValueFromMap(o);
					if (extractedValue != null) plainValue.append(extractedValue);
					if (fValue != null) {
						// Map elements match one way only: the element's identifying text must
						// appear inside the filter string. The displayed name plays no part in
						// matching.
						if (o.get("") != null && fValue.indexOf(o.get("").toString().toLowerCase()) > -1) {
							found++;
						} else if (o.get("accountId") != null && fValue.indexOf(o.get("accountId").toString().toLowerCase()) > -1) {
							found++;
						}
					}
				}
			}
		}
		return found;
	}

	/**
	 * Renders an object field such as a select option, adding the child's value for a cascading
	 * select, e.g. Parent - Child. A filter containing _child_ is compared against the parent's
	 * entry, then _child_, then the child's entry joined into one text. Other filters match when
	 * the map's identifying entry or its accountId, lowercased, appears in the filter text.
	 */
	private static int processJiraMapValue(Object extraJF, StringBuilder plainValue, String fValue) {
		int found = 0;
		Map<String, Object> o = (Map) extraJF;
		if (plainValue.length() > 0) plainValue.append(", ");
		String extractedValue = extractJiraValueFromMap(o);
		if (extractedValue != null) plainValue.append(extractedValue);
		Map<String, Object> oChild = null;
		if (o.containsKey("child")) {
			oChild = (Map) o.get("child");
			if (oChild.containsKey("value")) {
				plainValue.append(" - ").append(oChild.get("value"));
			}
		}
		if (fValue != null) {
			if (fValue.indexOf("_child_") > -1) {
				if (o.containsKey("child") && oChild != null) {
					String val = o.get("").toString() + "_child_" + oChild.get("");
					if (o.get("") != null && fValue.indexOf(val) > -1) {
						found++;
					}
				}
			} else if (o.get("") != null && fValue.indexOf(o.get("").toString().toLowerCase()) > -1) {
				found++;
			} else if (o.get("accountId") != null && fValue.indexOf(o.get("accountId").toString().toLowerCase()) > -1) {
				found++;
			}
		}
		return found;
	}

	/**
	 * Numbers match when either text contains the other, so a value whose text is 5.0 matches a
	 * filter of 5. The raw value is appended unchanged.
	 */
	private static int processJiraNumberValue(Object extraJF, StringBuilder plainValue, String fValue) {
		int found = 0;
		if (plainValue.length() > 0) plainValue.append(", ");
		plainValue.append(extraJF);
		if (fValue != null && (fValue.indexOf(extraJF.toString().toLowerCase()) > -1 || extraJF.toString().toLowerCase().indexOf(fValue) > -1)) {
			found++;
		}
		return found;
	}

	/**
	 * Formats a date value for display and returns it together with the parsed Date for range
	 * filtering. Date objects become dd MMM, yy and leave the returned Date null. Types containing
	 * time go through the offset path below. Anything else is read as yyyy-MM-dd and shown as dd
	 * MMM, yy. On a parse failure the error is logged and the original text is shown.
	 */
	private static Object[] processJiraDateValue(Object extraJF, String jiraType, String dateWithTimeZone, Map<String, String> jiraTimeZone, String key, StringBuilder plainValue) {
		TimeZone local = TimeZone.getDefault();
		// A zone configured for this field key overrides the JVM default zone used for display.
		if (jiraTimeZone != null && PropertyValidator.isValid(jiraTimeZone.get(key))) {
			local = TimeZone.getTimeZone(jiraTimeZone.get(key));
		}
		Date date = null;
		if (extraJF != null || dateWithTimeZone != null) {
			if (extraJF instanceof Date) {
				SimpleDateFormat formatter = new SimpleDateFormat("dd MMM, yy");
				extraJF = formatter.format(extraJF);
			} else if (jiraType.indexOf("time") > -1) {
				Calendar calendar = Calendar.getInstance();
				DateFormat df = new SimpleDateFormat(dateWithTimeZone == null ? "" : dateWithTimeZone);
				df.setTimeZone(local);
				// The last five characters of the text are taken as the numeric offset, e.g.
				// +0530. They are cut out of the text and used as the GMT zone for parsing, so the
				// text must end with such an offset.
				String offSet = "0000";
				String dateText = extraJF.toString();
				offSet = dateText.substring(dateText.length() - 5, dateText.length());
				String time = dateText.replace(offSet, "");
				TimeZone jZone = TimeZone.getTimeZone("GMT" + offSet);
				df.setTimeZone(jZone);
				try {
					date = df.parse(time);
					calendar.setTime(date);
					// Adds the display zone's raw offset in milliseconds to the parsed instant,
					// e.g. 19800000 for a +05:30 zone, before formatting as dd MMM, yy hh:mm aa.
					calendar.add(Calendar.MILLISECOND, local.getRawOffset());
					date = calendar.getTime();
					df = new SimpleDateFormat("dd MMM, yy hh:mm aa");
					extraJF = df.format(date);
				} catch (Exception e) {
					LOGGER.error("Error parsing Jira date with timezone: " + e);
				}
			} else {
				try {
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
					date = formatter.parse((String) extraJF);
					formatter = new SimpleDateFormat("dd MMM, yy");
					extraJF = formatter.format(date);
				} catch (Exception e) {
					LOGGER.error("Error parsing Jira date: " + e);
				}
			}
		}
		// The shown text, formatted or original, is appended like every other branch,
		// comma-separated when plainValue already holds text.
		if (plainValue.length() > 0) plainValue.append(", ");
		plainValue.append(extraJF);
		return new Object[]{extraJF, date};
	}

	/**
	 * Matches when the parsed date lies within the Start and End filter bounds inclusive, both
	 * given as dd-MMM-yyyy HH:mm:ss. A null date or no Start entry gives false. A missing or
	 * unparsable bound also gives false, after logging.
	 */
	private static boolean checkJiraDateRangeFilter(HashMap<String, Object> filters, String fKey, Date date) {
		if (filters != null && date != null && filters.containsKey(fKey + "Start")) {
			try {
				DateFormat df = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
				Date d1 = df.parse((String) filters.get(fKey + "Start"));
				Date d2 = df.parse((String) filters.get(fKey + "End"));
				return date.getTime() >= d1.getTime() && date.getTime() <= d2.getTime();
			} catch (Exception e) {
				LOGGER.error("Error checking Jira date range filter: " + e);
			}
		}
		return false;
	}

	/**
	 * Flattens every Jira field of an item into plainFields as display text and reports whether
	 * the item passes the given filters. Each field's type comes from initializeJiraTypeMaps and
	 * its filter from getJiraFilterValue; the helper for its shape renders it and counts matches.
	 * With null filters the result is always true. Otherwise the number of matches must reach the
	 * number of filters counted, e.g. two counted filters and one match give false. Exceptions are
	 * logged, and the counts reached so far decide.
	 */
	public static boolean simplifyCustomValues(String _id,
			String _type,
			Map<String, String> plainFields,
			Map<String, Object> jiraFieldByKey,
			Collection<ItemJiraFieldMap> configFields,
			HashMap<String, Object> filters,
			String dateTimeFormat) {
		int found = 0;
		int[] totalFilters = { 0 };
		try{
			if(jiraFieldByKey != null ){
				Map<String, String>[] typeMaps = initializeJiraTypeMaps(configFields);
				Map<String, String> jiraTypes = typeMaps[0];
				Map<String, String> jiraTimeZone = typeMaps[1];
				Set<String> keys = jiraFieldByKey.keySet();
				for(String _key:keys){
					String jiraType = "";
					if(jiraTypes != null){
						jiraType = jiraTypes.get(_key);
					}
					if(!PropertyValidator.isValid(jiraType)){
						jiraType = "";
					}
					Object extraJF = jiraFieldByKey.get(_key);
					StringBuilder plainValue = new StringBuilder();
					// Empty or invalid values are stored as an empty string and skip filtering, so
					// a filter on such a field is never counted.
					if(!PropertyValidator.isValid(extraJF)){
						plainFields.put(_key, "");
						continue;
					}
					Object[] dateInfo = detectJiraDateType(extraJF, jiraType, dateTimeFormat);
					boolean isDate = (boolean) dateInfo[0];
					String dateWithTimeZone = (String) dateInfo[1];
					String fValue = getJiraFilterValue(filters, _key, _type, isDate, totalFilters);
					String fKey = _key + "-" + _type;
					// The shape is judged from the runtime class name: names containing List are
					// arrays, and names containing Object or Map are objects. Arrays and objects
					// are checked before the number and date branches, so a list of dates is shown
					// as an array.
					boolean isArray = extraJF.getClass().getName().indexOf("List") > -1;
					boolean isMap = extraJF.getClass().getName().indexOf("Object") > -1 || extraJF.getClass().getName().indexOf("Map") > -1;
					if (isArray) {
						List<Object> value = (List<Object>) extraJF;
						found += processJiraArrayValue(value, jiraType, plainValue, fValue);
					} else if (isMap) {
						found += processJiraMapValue(extraJF, plainValue, fValue);
					} else if (jiraType.equals("number")) {
						found += processJiraNumberValue(extraJF, plainValue, fValue);
					} else if (isDate) {
						Object[] dateResult = processJiraDateValue(extraJF, jiraType, dateWithTimeZone, jiraTimeZone, _key, plainValue);
						Date date = (Date) dateResult[1];
						if (checkJiraDateRangeFilter(filters, fKey, date)) {
							found++;
						}
					} else {
						if (plainValue.length() > 0) {
							plainValue.append(", ");
						}
						plainValue.append(extraJF);
					}
					plainFields.put(_key, plainValue.toString());
				}
			}
			// The filter count is written back only when the caller put a jiraFilterCount entry in
			// the map beforehand.
			if(filters != null ){
				if(filters.containsKey("jiraFilterCount")) {
					filters.put("jiraFilterCount", totalFilters[0]);
				}
			}
		}catch (Exception e) {
			LOGGER.error("Error :: ["+_id+"] : " + e);
		}
		
		if (filters != null) {			
			// Without a field map the loop never ran and no filter was counted, so the branch
			// below returns true.
			if(jiraFieldByKey != null){
				return found >= totalFilters[0];
			} else {
				return totalFilters[0] == 0;
			}
		} else {
			return true;
		}
	}
	
/*	
*	Get Alm credentials Account with profile tagged user for logged in user.
*/

	public static AlmAccount getAlmAccountWithProfileUser(AlmAccount almAccount){
		
		// Returns the account prepared for a request by the logged-in user. An account marked as
		// selected on resync is returned as is. Otherwise the user comes from the security context
		// principal, and that user's credentials for this account id are copied onto the passed
		// account, which is marked as a tagged user. Null means no credentials for it, which the
		// request methods turn into error 99999. The user is not reloaded, so credentials are as
		// cached in the session.
		if(almAccount != null && Boolean.TRUE.equals(almAccount.getIsSelectedOnResync())){
			return almAccount;
		}
		
		// Requires an authenticated request whose principal is a SecureUser with a user in its
		// context map.
		SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		User loggedInUser = (User) secureUser.getUserContextDTO().getContextMap().get("user");
		if (PropertyValidator.isValid(loggedInUser.getAlmCredentials())) {
			for (AlmAccUser userCreds : loggedInUser.getAlmCredentials()) {
				if (almAccount.getId().equals(userCreds.getAlmAccId())) {
					almAccount.setUsername(userCreds.getAlmUsername());
					almAccount.setPassword(userCreds.getAlmPassword());
					almAccount.setIsTaggedUser(true);
					almAccount.setIsPatOnProfile(userCreds.getIsPatOn());
					return almAccount;
				}
			}
		}
		return null;
	}
	
	
	/**
	 * Get the logged in user when its profile has credentials for the given alm account.
	 * @param almAccount
	 */
	public static User getProfileAlmUser(AlmAccount almAccount) {
		LOGGER.info("getProfileAlmUser -> Searching user using alm account: " + almAccount.getName());
		SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		User loggedInUser = (User) secureUser.getUserContextDTO().getContextMap().get("user");
		// Reloads the user and replaces the session user's credential list with the stored one, so
		// credentials saved since login are seen. The returned object is the session user, now
		// carrying that list.
		User user = userRepe.findOne(loggedInUser.getId());
		loggedInUser.setAlmCredentials(user.getAlmCredentials());

		if (PropertyValidator.isValid(loggedInUser.getAlmCredentials())) {
			for (AlmAccUser userCreds : loggedInUser.getAlmCredentials()) {
				if (almAccount.getId().equals(userCreds.getAlmAccId())) {
					LOGGER.info("getProfileAlmUser -> Alm account found in user profile, returning user.");
					return loggedInUser;
				}
			}
		}
		LOGGER.info("getProfileAlmUser -> Could not find alm account in user profile for alm: " + almAccount.getName());
		return null;
	}
	
	/**
	 * Get Alm credentials Account with tagged user if JIRA Oauth token is present then only JIRA oauth token 
	 * will be used for all operations else fall ons basic authentication using tagged user only.
	 * @param User taggedUser
	 * @param AlmAccount almAccount
	 */
	public static AlmAccount getTaggedAlmUser(User taggedUser, AlmAccount almAccount) {
		if (taggedUser != null && PropertyValidator.isValid(taggedUser.getAlmCredentials())) {
			for (AlmAccUser userCreds : taggedUser.getAlmCredentials()) {
				if (almAccount.getId().equals(userCreds.getAlmAccId())) {
					// With an OAuth token on the profile, the token is used and the account is
					// marked non-admin with the token owner's id. The OAuth request paths use that
					// id to save a refreshed token back to this user's profile. Without a token,
					// any token on the account is cleared and the profile username, password and
					// PAT flag are used.
					if(PropertyValidator.isValid(userCreds.getJiraOauthToken())){
						almAccount.setJiraOauthToken(userCreds.getJiraOauthToken());
						almAccount.setAdminAlmAcc(false);
						almAccount.setOAuthTokenOwnerUserId(taggedUser.getId());
					}else{
						almAccount.setJiraOauthToken(null);
						almAccount.setUsername(userCreds.getAlmUsername());
						almAccount.setPassword(userCreds.getAlmPassword());
						almAccount.setIsPatOnProfile(userCreds.getIsPatOn());
					}
					// The passed account object itself is changed and returned; null means the
					// user has no credentials for this account.
					almAccount.setIsTaggedUser(true);
					return almAccount;
				}
			}
		}
		return null;
	}

		
	/**
	 * Copies only the username and password from the logged-in user's credentials for this account
	 * onto it, leaving the tagged and PAT flags untouched. Does nothing when no credential
	 * matches.
	 */
	public static void setAlmAccountWithProfileUser(AlmAccount almAccount){
		SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		User loggedInUser = (User) secureUser.getUserContextDTO().getContextMap().get("user");
		if (PropertyValidator.isValid(loggedInUser.getAlmCredentials())) {
			for (AlmAccUser userCreds : loggedInUser.getAlmCredentials()) {
				if (almAccount.getId().equals(userCreds.getAlmAccId())) {
					almAccount.setUsername(userCreds.getAlmUsername());
					almAccount.setPassword(userCreds.getAlmPassword());
					return;
				}
			}
		}
	}
	

	/**
	 * Sends a request through the Jira Connect relay rather than to Jira directly. The JiraConnect
	 * descriptor, serialised with Gson, is POSTed to the relay API under the jira.plugin.url
	 * property, and the relay performs the Jira call. The Jira user key and host travel in
	 * headers. The reply is read according to the descriptor's request type: it returns the first
	 * response line, returns Done for 204 where allowed, or throws with the status. Any other
	 * request type returns null.
	 */
	protected static String executeJiraRequestByConnect(JiraConnect connect, AlmAccount almAccount, Environment env){
		
		try{
			LOGGER.debug("INSIDE executeJiraRequestByConnect ");
			
			ClientHttpRequest request = createRequest(new URI(env.getProperty("jira.plugin.url")+"/jira/plugin/api"), HttpMethod.POST);
			Gson gson = new Gson();
			String param = gson.toJson(connect);
			
			try {
				request.getBody().write(param.getBytes());
			} catch (JsonProcessingException e) {
				LOGGER.error("Failed: executeJiraRequestByConnect reconnect = " + connect+ " \n errStr=  ", e);
				throw new BradevanJiraException(400, "Invalid input",null);
			}
			
			JiraConnectVO jiraConnectVO = null;
			JiraConnectVO jiraConnectUser= null;
			
			try{
				// Any failure while loading the connect account for the host domain or its user
				// becomes a 510 Jira Connect Failed error.
				jiraConnectVO = almSyncServiceStatic.getConnectAccount(almAccount.getAtlassianHostDomainId());
				jiraConnectUser = almSyncServiceStatic.getConnectAccountUser(jiraConnectVO.getId());
			}catch(Exception e){
				LOGGER.error("Failed: executeJiraRequestByConnect Jira Connect failed.");
				AlmError almerr = new AlmError();
				almerr.setAlmErrorMessage("Jira Connect Failed");
				almerr.setHttpErrorCode(510);
				throw new BradevanJiraException(510, "Jira Connect Failed", almerr);
			}

		// A missing connect account, or one whose add-on is not marked installed, is refused with
		// 510 before the request is sent.
		if(!PropertyValidator.isValid(jiraConnectVO) || !PropertyValidator.isValid(jiraConnectVO.getAddonInstalled()) ||   !jiraConnectVO.getAddonInstalled()){
				LOGGER.error("Failed: executeJiraRequestByConnect Jira Connect Disabled.");
				AlmError almerr = new AlmError();
				almerr.setAlmErrorMessage("Jira Connect Disabled");
				almerr.setHttpErrorCode(510);
				throw new BradevanJiraException(510, "Jira Connect Disabled", almerr);
			}
		
			// The bypass flag is cleared as soon as it is read, so only this one request skips
			// user matching and acts with the host's key. Without a stored user key a fresh one is
			// looked up, and the host's key is used when none is found.
			if (almAccount.isByPassJiraUserMatch()) {
				almAccount.setByPassJiraUserMatch(false);
				jiraConnectUser = new JiraConnectVO();
				jiraConnectUser.setJiraKey(jiraConnectVO.getJiraKey());
			}else if (!PropertyValidator.isValid(jiraConnectUser) || !PropertyValidator.isValid(jiraConnectUser.getJiraKey())) {
				String jiraUserId = almSyncServiceStatic.findJiraUserForConnect(jiraConnectVO, almAccount);
				LOGGER.debug("finding fresh jira user key :" + jiraUserId);
				if(PropertyValidator.isValid(jiraUserId)){
					jiraConnectUser = new JiraConnectVO();
					jiraConnectUser.setJiraKey(jiraUserId);
				}else{					
					jiraConnectUser = new JiraConnectVO();
					jiraConnectUser.setJiraKey(jiraConnectVO.getJiraKey());
				}
			}
			request.getHeaders().add("Content-Type", "application/json");
			request.getHeaders().add("jiraUserKey", jiraConnectUser.getJiraKey());
			request.getHeaders().add("jiraHost", jiraConnectVO.getJiraHostUrl());
			ClientHttpResponse response = request.execute();
		
			
			// Which success codes are accepted depends on the type carried by the descriptor, not
			// on the relay call itself, which is always a POST.
			if ("GET".equals(connect.getRequestType())) {
				if (response.getRawStatusCode() == HttpStatus.OK.value()) {
					String responseStr = null;
					// Only the first line of the body is read, so replies are expected to arrive
					// as single-line JSON.
					BufferedReader reader = new BufferedReader(new InputStreamReader(response.getBody(), "UTF-8"));
					responseStr = reader.readLine();
					if (PropertyValidator.isValid(UserContextUtil.getUserContext()) && UserContextUtil.getUserContext().isDebug()) {
						LOGGER.debug("Response :: " + StringUtils.emptyJsonAttribute(responseStr));
					}
					return responseStr;
				} else {
					// Non-200 GET replies carry the relay's body text as the error message and the
					// relay's status as the code.
					String errStr = IOUtils.toString(response.getBody());
					LOGGER.error("Failed: executeJiraRequestByConnect response.getRawStatusCode() = " + response.getRawStatusCode() + " \n errStr=  " + errStr);
					AlmError almerr = new AlmError();
					almerr.setAlmErrorMessage(errStr);
					almerr.setHttpErrorCode(response.getRawStatusCode());
					throw new BradevanJiraException(response.getRawStatusCode(), errStr, almerr);
				}
			} else if ("POST".equals(connect.getRequestType())) { // POST
				if (response.getRawStatusCode() == HttpStatus.OK.value() || response.getRawStatusCode() == HttpStatus.CREATED.value()) {
					String responseStr = null;
					BufferedReader reader = new BufferedReader(new InputStreamReader(response.getBody(), "UTF-8"));

					responseStr = reader.readLine();
					if (PropertyValidator.isValid(UserContextUtil.getUserContext()) && UserContextUtil.getUserContext().isDebug()) {
						LOGGER.debug("Response :: " + StringUtils.emptyJsonAttribute(responseStr));
					}
					return responseStr;
				} else if (response.getRawStatusCode() == HttpStatus.NO_CONTENT.value()) {
					return "Done";
				} else {
					String errorStr = "";
					errorStr = response.getStatusText();
					HttpStatus statusCode = response.getStatusCode();
					LOGGER.error("Failed: executeJiraRequestByConnect PostRequest " + response.getRawStatusCode() + "\t\t"+ connect.getUrl() );
					AlmError almErr = new AlmError();
					almErr.setRequestJson(connect.getBody());
					almErr.addInfo(connect,almAccount);
					almErr.setHttpErrorCode(statusCode.value());
					try {
						// The error is typed as Jira when the reply has a body. Otherwise it gets
						// the other type, with the status text and code appended.
						if (response.getBody() != null) {
							almErr.setType("Jira");
							errorStr = IOUtils.toString(response.getBody());
						} else {
							almErr.setType("Kendis");
							errorStr = response.getStatusText();
							errorStr +=  response.getStatusCode();
						}
					} catch (Exception e) {
						LOGGER.debug("JSONException in getJsonObject.", e);
					}
					almErr.setErrorJson(errorStr);
					throw new BradevanJiraException(response.getRawStatusCode(), errorStr, almErr);
				}
			} else if ("PUT".equals(connect.getRequestType())) {
				if (response.getRawStatusCode() == HttpStatus.OK.value()) {
					String responseStr = null;
					BufferedReader reader = new BufferedReader(new InputStreamReader(response.getBody(), "UTF-8"));
					responseStr = reader.readLine();
					if (PropertyValidator.isValid(UserContextUtil.getUserContext()) && UserContextUtil.getUserContext().isDebug()) {
						LOGGER.debug("Response :: " + StringUtils.emptyJsonAttribute(responseStr));
					}
					return responseStr;
				} else if (response.getRawStatusCode() == HttpStatus.NO_CONTENT.value()) {
					return "Done";
				} else {
					String errorStr = "";
					AlmError almErr = new AlmError();
					almErr.setRequestJson(connect.getBody());
					almErr.addInfo(connect,almAccount);
					try {
						if (response.getBody() != null) {
							almErr.setType("Jira");
							errorStr = IOUtils.toString(response.getBody());
						} else {
							almErr.setType("Kendis");
							errorStr = response.getStatusText();
							errorStr +=  response.getStatusCode();
						}
					} catch (Exception e) {}
					LOGGER.error("Failed: executeJiraRequestByConnect PutRequest " + errorStr);
					almErr.setErrorJson(errorStr);
					throw new BradevanJiraException(response.getRawStatusCode(), errorStr, almErr);
				}
			} else if ("DELETE".equals(connect.getRequestType())) {
				if (response.getRawStatusCode() == HttpStatus.OK.value()) {
					String responseStr = null;
					BufferedReader reader = new BufferedReader(new InputStreamReader(response.getBody(), "UTF-8"));
					responseStr = reader.readLine();
					if (PropertyValidator.isValid(UserContextUtil.getUserContext()) && UserContextUtil.getUserContext().isDebug()) {
						LOGGER.debug("Response :: " + StringUtils.emptyJsonAttribute(responseStr));
					}
					return responseStr;
				} else if (response.getRawStatusCode() == HttpStatus.NO_CONTENT.value()) {
					return "Done";
				}else{ 
					String errorStr = IOUtils.toString(response.getBody());
					LOGGER.error("Failed: executeJiraRequestByConnect DeleteRequest " + errorStr);
					AlmError almErr = new AlmError();
					almErr.addInfo(connect,almAccount);
					almErr.setErrorJson(errorStr);
					throw new BradevanJiraException(response.getRawStatusCode(), errorStr,almErr);
				}
			}
		} catch (IOException e) {
			LOGGER.error("Failed: executeJiraRequestByConnect "  + e.getMessage(), e);
			AlmError almerr = new AlmError();
			almerr.setAlmErrorMessage("Limited or No Connectivity");
			almerr.setHttpErrorCode(500);	
			throw new BradevanJiraException(500 , e.getMessage(), almerr);
		} catch (URISyntaxException e) {
			LOGGER.error("Failed: executeJiraRequestByConnect "  + e.getMessage(), e);
			AlmError almerr = new AlmError();
			almerr.setAlmErrorMessage(e.getMessage());
			almerr.setHttpErrorCode(400);	
			throw new BradevanJiraException(400 , e.getMessage(), almerr);
		}
		return null;
	}
	
	/**
	 *  Generate JIRA Oauth token used for Jira operation
	 *  @param String url, String reqType, AlmAccount almAccount
	 * 	@return String
	 */
	private static String getOauthAuth(String url, String reqType, AlmAccount almAccount){
		if(PropertyValidator.isValid(almAccount.getJiraOauthToken())){
			JiraOauthToken jiraOauthToken = almAccount.getJiraOauthToken();
			String   jiraBaseUrl = almAccount.getUrl();
			String   oauthToken = jiraOauthToken.getOauthToken();
			String   oauthVerfier = jiraOauthToken.getOauthVerfier();
			String   consumerKey = jiraOauthToken.getConsumerKey();
			String   privateKey = jiraOauthToken.getPrivateKey();
			String   accessToken = jiraOauthToken.getAccessToken();
			// Asks JiraOauthUtil for the Authorization header for this URL and method, built from
			// the stored token parts and the access-token servlet path under the account's base
			// URL. Accounts without a token get null.
			String   accessTokenUrl = jiraBaseUrl + "/plugins/servlet/oauth/access-token";
			String oauthAuth = JiraOauthUtil.getAuthorizationHeader(accessToken, oauthToken, oauthVerfier, consumerKey, privateKey, url, reqType, accessTokenUrl, almAccount.getJiraAuthRedirectURL());
			LOGGER.debug("oauth authorization prepared for user : "+almAccount.getUsername());
			return oauthAuth;
		}else{
			return null;
		}
	}
	
	/**
	 * Sends a GET and returns the first line of a 200 body. encoding is user:password, and its
	 * first part is kept for error details. A cloud OAuth token, or a server token of type
	 * AUTH_2_0, goes through the bearer-token helpers unless the account uses a scoped token.
	 * Otherwise the request is built here and authorised with the OAuth header when any token
	 * exists, else a PAT bearer, else Basic.
	 */
	protected static String executeJiraGetRequestBasic(String URL, String encoding, AlmAccount almAcc) {
		String _username = "";
		String[] encodings = null;
		// An encoding of one character or less is not split, which leaves the username empty and
		// encodings null and so rules out the PAT branch below.
		if(encoding != null && encoding.length() > 1){
			encodings =encoding.split(":"); 
			_username = encodings[0]; 
		}
		try {
			ClientHttpResponse response;
			// Scoped tokens skip both OAuth helpers and fall through to the direct request, which
			// then sends the header built by getOauthAuth.
			if(PropertyValidator.isValid(almAcc.getJiraOauthToken()) && 
					almAcc.getJiraOauthToken().isCloud() && 
					!Boolean.TRUE.equals(almAcc.getIsScopedToken())){
				response = executeJiraCloudAuthRequest(almAcc, URL, HttpMethod.GET,null);
			} else if (PropertyValidator.isValid(almAcc.getJiraOauthToken()) && 
					!almAcc.getJiraOauthToken().isCloud() && 
					JiraOauthToken.ServerAuthType.AUTH_2_0.equals(almAcc.getJiraOauthToken().getServerAuthType()) &&
					!Boolean.TRUE.equals(almAcc.getIsScopedToken())) {

				response = executeJiraServerAuth2Request(almAcc, URL, HttpMethod.GET, null);
			} else {
				// With a cloud id, getCouldIdURL reroutes the URL through the cloud gateway;
				// without one the URL is sent as given.
				ClientHttpRequest request = createRequest(new URI(getCouldIdURL(URL,almAcc.getCloudId())), HttpMethod.GET);
				if(PropertyValidator.isValid(almAcc.getJiraOauthToken())){
					request.getHeaders().add("Authorization", getOauthAuth(URL, "GET",almAcc));
				}else if(encodings != null && almAcc.usePAT()){
					request.getHeaders().add("Authorization", "Bearer "+encodings[1]);
					LOGGER.debug("jirauser(PAT) : executeJiraGetRequestBasic: URL: "+URL );
				}else{	
					LOGGER.debug("jirauser :"+_username+" INSIDE executeJiraGetRequestBasic "+URL);
					// Basic sends the Base64 of the user:password text, e.g. user:pass becomes
					// dXNlcjpwYXNz.
					request.getHeaders().add("Authorization", "Basic " + new String((org.springframework.security.crypto.codec.Base64.encode(encoding.getBytes()))));
				}
				request.getHeaders().add("Content-Type", "application/json");
				request.getHeaders().add("Accept", "application/json");
				response = request.execute();
		  }
			if (response.getRawStatusCode() == HttpStatus.OK.value()) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getBody(), "UTF-8"));
				String responseStr = reader.readLine();
				if (UserContextUtil.getUserContext() != null && UserContextUtil.getUserContext().isDebug()) {
					LOGGER.debug("Response :: " + StringUtils.emptyJsonAttribute(responseStr));
			    }
				return responseStr;
			} else {
				// A 403 is checked for a CAPTCHA lock. First X-Authentication-Denied-Reason is
				// searched for CAPTCHA_CHALLENGE; only when that header is absent is
				// X-Seraph-LoginReason checked for AUTHENTICATION_DENIED. Either case gives a
				// fixed message asking the user to log in to Jira, and any other 403 reports the
				// response body.
				if (response.getRawStatusCode() == HttpStatus.FORBIDDEN.value()) {
					HttpHeaders headers = response.getHeaders();
					List<String> reasons = headers.get("X-Authentication-Denied-Reason");
					if (PropertyValidator.isValid(reasons)) {
						boolean capthaError = false;
						for (String reason : reasons) {
							if (reason != null && reason.indexOf("CAPTCHA_CHALLENGE") > -1) {
								capthaError = true;
							}
						}
						if (capthaError) {
							LOGGER.error("Failed: executeJiraGetRequestBasic response.getRawStatusCode() = " + response.getRawStatusCode() + " \n headers=  " + headers);
							AlmError almerr = new AlmError();
							almerr.addInfo(URL, _username, almAcc);
							almerr.setAlmErrorMessage("We are unable to authenticate with JIRA using current ALM Account settings. Captcha has been activated on your JIRA account. Please login to your JIRA account to remove captcha.");
							almerr.setHttpErrorCode(response.getRawStatusCode());
							throw new BradevanJiraException(response.getRawStatusCode(), "We are unable to authenticate with JIRA using current ALM Account settings. Captcha has been activated on your JIRA account. Please login to your JIRA account to remove captcha.", almerr);
						}
					}else{
						reasons = headers.get("X-Seraph-LoginReason");
						if (PropertyValidator.isValid(reasons)) {
							boolean capthaError = false;
							for (String string : reasons) {
								if ("AUTHENTICATION_DENIED".equalsIgnoreCase(string)) {
									capthaError = true;
								}
							}
							if (capthaError) {
								LOGGER.error("Failed: executeJiraGetRequestBasic response.getRawStatusCode() = " + response.getRawStatusCode() + " \n headers=  " + headers);
								AlmError almerr = new AlmError();
								almerr.addInfo(URL, _username, almAcc);
								almerr.setAlmErrorMessage("We are unable to authenticate with JIRA using current ALM Account settings. Captcha has been activated on your JIRA account. Please login to your JIRA account to remove captcha.");
								almerr.setHttpErrorCode(response.getRawStatusCode());
								throw new BradevanJiraException(response.getRawStatusCode(), "We are unable to authenticate with JIRA using current ALM Account settings. Captcha has been activated on your JIRA account. Please login to your JIRA account to remove captcha.", almerr);
							}
						}
					}
					String errStr = IOUtils.toString(response.getBody());
					LOGGER.error("Failed: executeJiraGetRequestBasic response.getRawStatusCode() = " + response.getRawStatusCode() + " \n errStr=  " + errStr);
					LOGGER.error("Failed: executeJiraGetRequestBasic response.getRawStatusCode() = " + response.getRawStatusCode() + " \n headers=  " + headers);
					AlmError almerr = new AlmError();
					almerr.addInfo(URL, _username, almAcc);
					almerr.setAlmErrorMessage(errStr);
					almerr.setHttpErrorCode(response.getRawStatusCode());
					throw new BradevanJiraException(response.getRawStatusCode(), errStr, almerr);
				} else {
					String errStr = IOUtils.toString(response.getBody());
					LOGGER.error("Failed: executeJiraGetRequestBasic response.getRawStatusCode() = " + response.getRawStatusCode() + " \n errStr=  " + errStr.toString() + "\n headers= " + response.getHeaders());
					AlmError almerr = new AlmError();
					almerr.addInfo(URL, _username, almAcc);
					almerr.setAlmErrorMessage(errStr.toString());
					almerr.setHttpErrorCode(response.getRawStatusCode());
					throw new BradevanJiraException(response.getRawStatusCode(), errStr.toString(), almerr);
				}
			}
		} catch (IOException e) {
			LOGGER.error("Failed: executeJiraGetRequestBasic "  + e.getMessage(), e);
			AlmError almerr = new AlmError();
			almerr.addInfo(URL, _username, almAcc);
			almerr.setAlmErrorMessage("Limited or No Connectivity");
			almerr.setHttpErrorCode(500);		
			throw new BradevanJiraException(500 , e.getMessage(), almerr);
		} catch (URISyntaxException e) {
			LOGGER.error("Failed: executeJiraGetRequestBasic "  + e.getMessage(), e);
			AlmError almerr = new AlmError();
			almerr.addInfo(URL, _username, almAcc);
			almerr.setAlmErrorMessage(e.getMessage());
			almerr.setHttpErrorCode(400);	
			throw new BradevanJiraException(400 , e.getMessage(), almerr);
		}
	}
	
	
	/**
	 * Execute a GET request on Jira, through Jira Connect when the account uses it,
	 * otherwise directly with the account credentials.
	 * @param URL
	 * @param username
	 * @param password
	 * @param almAcc
	 * @param bodyOrParams
	 * @param env
	 * @return entity string
	 */
	public static String executeJiraGetRequest(String URL, String username, String password, AlmAccount almAcc, String bodyOrParams, Environment env) {
		 if (PropertyValidator.isValid(almAcc) && almAcc.isUsingJiraConnect()) {
		    JiraConnect connect = new JiraConnect(URL, "GET");
		    if(PropertyValidator.isValid(bodyOrParams)){
		    	connect.setBody(bodyOrParams);
		    }
		    return executeJiraRequestByConnect(connect,almAcc,env);
		 }
		 
			// Private accounts take the logged-in user's profile credentials;
			// getAlmAccountWithProfileUser returns null when there are none, and the next check
			// turns that into error 99999.
			if (almAcc.getIsPrivate()) {
				almAcc = JiraUtils.getAlmAccountWithProfileUser(almAcc);
			}
			if(!PropertyValidator.isValid(almAcc)){
				LOGGER.error("Profile Account not mentioned.");
				throw new BradevanJiraException(99999,"Profile Account not mentioned.");
			}
		// Credentials come from the account, not from the username and password arguments. The
		// stored password is decrypted, and if decryption fails it is used as stored. bodyOrParams
		// is appended straight after the base URL and path.
		String _url = almAcc.getUrl() + URL + ((bodyOrParams != null ? bodyOrParams	: ""));
		String decryptedPassword = almAcc.getPassword();
		try {
			decryptedPassword = EncDecUtility.decrypt(almAcc.getPassword());
		} catch (Exception e) {
		}
		String access = almAcc.getUsername() + ":" + decryptedPassword;
		return JiraUtils.executeJiraGetRequestBasic(_url, access, almAcc);
	}


	/**
	 * Deletes through the relay or directly. On the direct path the caller's username and password
	 * arguments are used, and bodyOrParams is only sent on the relay path.
	 */
	public static String executeJiraDeleteRequest(String URL, String username, String password, AlmAccount almAcc, String bodyOrParams, Environment env) {
		 if (PropertyValidator.isValid(almAcc) &&  almAcc.isUsingJiraConnect()) {
			    JiraConnect connect = new JiraConnect(URL, "DELETE");
			    if(PropertyValidator.isValid(bodyOrParams)){
			    	connect.setBody(bodyOrParams);
			    }
			    return executeJiraRequestByConnect(connect,almAcc,env);
			 }
		if (almAcc.getIsPrivate()) {
			almAcc = getAlmAccountWithProfileUser(almAcc);
		}
		if(!PropertyValidator.isValid(almAcc)){
			LOGGER.error("Profile Account not mentioned.");
			throw new BradevanJiraException(99999,"Profile Account not mentioned.");
		}
		String _url = almAcc.getUrl() + URL ;
		return executeJiraDeleteRequestBasic(_url, username, password,almAcc);
	}

	/**
	 * Posts through the relay or directly. On the direct path params is appended after the path,
	 * and the caller's username and password arguments are passed on for decryption and
	 * authorisation.
	 */
	public static String executeJiraPostRequest(String URL, String username, String password, AlmAccount almAcc, String body, String params, Environment env) {
		 if (PropertyValidator.isValid(almAcc) && almAcc.isUsingJiraConnect()) {
			    JiraConnect connect = new JiraConnect(URL, "POST");
			    if(PropertyValidator.isValid(body)){
			    	connect.setBody(body);
			    }
			    return executeJiraRequestByConnect(connect,almAcc,env);
			 }
			if (almAcc.getIsPrivate()) {
				almAcc = getAlmAccountWithProfileUser(almAcc);
			}
			// A private account whose user no longer has profile credentials ends here with error
			// 99999.
			if(!PropertyValidator.isValid(almAcc)){
				LOGGER.error("Profile Account not mentioned.");
				throw new BradevanJiraException(99999,"Jira User is not mapped in Profile anymore.");
		    	}
				String _url = almAcc.getUrl() + URL + ((params != null ? params : ""));
		return executeJiraPostRequestBasic(body, _url, username, password, almAcc);
	}


	/**
	 * Puts through the relay, which receives both body and params, or directly with params
	 * appended to the URL. An invalid account skips the whole branch and ends with error 99999.
	 */
	public static String executeJiraPutRequest(String url, String username, String password, AlmAccount almAcc, String body, String params, Environment env) {
	    if (PropertyValidator.isValid(almAcc)) {
	     
		    if (PropertyValidator.isValid(almAcc) && almAcc.isUsingJiraConnect()) {
			    JiraConnect connect = new JiraConnect(url, "PUT");
			    if(PropertyValidator.isValid(body)){
			       connect.setBody(body);
			    }
			    if(PropertyValidator.isValid(params)){
			       connect.setParams(params);
			    }
			    return executeJiraRequestByConnect(connect,almAcc,env);
			 }
    	   if (almAcc.getIsPrivate()) {
    		almAcc = getAlmAccountWithProfileUser(almAcc);
	   	   }

	   	if(!PropertyValidator.isValid(almAcc)){
		LOGGER.error("Profile Account not mentioned.");
		throw new BradevanJiraException(99999,"Profile Account not mentioned.");
		}

	  	String _url = almAcc.getUrl() + url + ((params != null ? params : ""));
	   	return executeJiraPutRequestBasic(_url, username, password, body, almAcc);
	   }	
		LOGGER.error("INVALID AlmAccount.");
		throw new BradevanJiraException(99999,"INVALID AlmAccount.");
   }
	
	/**
	 * Sends a DELETE and returns the first line of a 200 body, or Done for 204. The password
	 * argument is decrypted, falling back to the given text when decryption fails, and the auth
	 * choice matches executeJiraGetRequestBasic. Any other status throws with the body text if it
	 * can be read. I/O and URL failures become a plain 500 without AlmError details.
	 */
	public static String executeJiraDeleteRequestBasic(String URL, String username, String password,AlmAccount almAcc) {
		try {

			String decryptedPassword = password;

			try {
				decryptedPassword = EncDecUtility.decrypt(password);
			} catch (Exception e) {
				e.printStackTrace();
			}

			String access = username + ":" + decryptedPassword;
			ClientHttpResponse response;
			//Check for oauth cloud and server 2.0 tokens
			if(PropertyValidator.isValid(almAcc.getJiraOauthToken()) && 
					almAcc.getJiraOauthToken().isCloud() &&
					!Boolean.TRUE.equals(almAcc.getIsScopedToken())){
				response = executeJiraCloudAuthRequest(almAcc, URL, HttpMethod.DELETE,null);
			} else if(PropertyValidator.isValid(almAcc.getJiraOauthToken()) && 
					!almAcc.getJiraOauthToken().isCloud() &&
					JiraOauthToken.ServerAuthType.AUTH_2_0.equals(almAcc.getJiraOauthToken().getServerAuthType()) &&
					!Boolean.TRUE.equals(almAcc.getIsScopedToken())){

				response = executeJiraServerAuth2Request(almAcc, URL, HttpMethod.DELETE ,null);
			} else {
				ClientHttpRequest request = createRequest(new URI(getCouldIdURL(URL,almAcc.getCloudId())), HttpMethod.DELETE);
				if(PropertyValidator.isValid(almAcc.getJiraOauthToken())){
					request.getHeaders().add("Authorization", getOauthAuth(URL, "DELETE",almAcc));
				}else if(almAcc.usePAT()){
					request.getHeaders().add("Authorization", "Bearer "+decryptedPassword);
					LOGGER.debug("jirauser(PAT) : executeJiraDeleteRequestBasic: URL: "+URL );
				}else{	
					request.getHeaders().add("Authorization","Basic " + new String((org.springframework.security.crypto.codec.Base64.encode(access.getBytes()))));
					LOGGER.debug("jirauser :"+username+" executeJiraDeleteRequestBasic: URL: "+URL);
				}
				request.getHeaders().add("Content-Type", "application/json");
				request.getHeaders().add("Accept", "application/json");
				response = request.execute();

		 }
			if (response.getRawStatusCode() == HttpStatus.OK.value()) {
				String responseStr = null;
				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getBody(), "UTF-8"));

				responseStr = reader.readLine();
				if(PropertyValidator.isValid(UserContextUtil.getUserContext()) && UserContextUtil.getUserContext().isDebug()){
					LOGGER.debug("Response :: "+StringUtils.emptyJsonAttribute(responseStr));
				}
				return responseStr;
			}else if (response.getRawStatusCode() == HttpStatus.NO_CONTENT.value()) {
				return "Done";
			}else{ 
				String errorStr = null;
				try {
					 errorStr = IOUtils.toString(response.getBody());
				} catch (Exception e) {
				}
				LOGGER.error("Failed: executeJiraDeleteRequest " + errorStr);
				AlmError almErr = new AlmError();
				almErr.addInfo(URL, username, almAcc);
				almErr.setErrorJson(errorStr);
				throw new BradevanJiraException(response.getRawStatusCode(), errorStr, almErr);
			}
		} catch (IOException | URISyntaxException e) {
			LOGGER.error("Failed: executeJiraDeleteRequest "  + e.getMessage(), e);
			throw new BradevanJiraException(500, e.getMessage());
		}
	}
	

	
	/**
	 * Sends a POST and returns the first line of a 200 or 201 body, or Done for 204. Auth is
	 * chosen as in the GET helper, and on the direct path the body is written as UTF-8. Other
	 * statuses throw with the body text, typed as Jira when a body exists.
	 */
	public static String executeJiraPostRequestBasic(String postBody, String URL, String username, String password,AlmAccount almAcc) {
		try {
			String decryptedPassword = password;
			try {
				 decryptedPassword = EncDecUtility.decrypt(password);
			} catch (Exception e) {
				e.printStackTrace();
			}
			String access = username + ":" + decryptedPassword;
			ClientHttpResponse response;
			//Check for oauth 2.0 server auth
			if(PropertyValidator.isValid(almAcc.getJiraOauthToken()) && 
				almAcc.getJiraOauthToken().isCloud() &&
				!Boolean.TRUE.equals(almAcc.getIsScopedToken())){
				response = executeJiraCloudAuthRequest(almAcc, URL, HttpMethod.POST, postBody);
			} else if(PropertyValidator.isValid(almAcc.getJiraOauthToken()) && 
				!almAcc.getJiraOauthToken().isCloud() &&
				JiraOauthToken.ServerAuthType.AUTH_2_0.equals(almAcc.getJiraOauthToken().getServerAuthType())&& 
				!Boolean.TRUE.equals(almAcc.getIsScopedToken())){

				response = executeJiraServerAuth2Request(almAcc, URL, HttpMethod.POST ,postBody);
			} else {
				ClientHttpRequest request = createRequest(new URI(getCouldIdURL(URL,almAcc.getCloudId())), HttpMethod.POST);
				request.getBody().write(postBody.getBytes("UTF-8"));
				if(PropertyValidator.isValid(almAcc.getJiraOauthToken())){
					request.getHeaders().add("Authorization", getOauthAuth(URL, "POST",almAcc));
				}else if(almAcc.usePAT()){
					request.getHeaders().add("Authorization", "Bearer "+decryptedPassword);
					LOGGER.debug("jirauser(PAT) : executeJiraPostRequestBasic: URL: "+URL );
				}else{	
					request.getHeaders().add("Authorization","Basic " + new String((org.springframework.security.crypto.codec.Base64.encode(access.getBytes()))));
					LOGGER.debug("jirauser :"+username+" executeJiraPostRequestBasic: URL: "+URL);
				}
				request.getHeaders().add("Content-Type", "application/json");
				request.getHeaders().add("Accept", "application/json");
				response = request.execute();
		 }
			if (response.getRawStatusCode() == HttpStatus.OK.value() || response.getRawStatusCode() == HttpStatus.CREATED.value()) {
				String responseStr = null;
				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getBody(), "UTF-8"));

				responseStr = reader.readLine();
				if(PropertyValidator.isValid(UserContextUtil.getUserContext()) && UserContextUtil.getUserContext().isDebug()){
					LOGGER.debug("POST Response :: "+responseStr);
				}
				return responseStr;
			} else if(response.getRawStatusCode() == HttpStatus.MOVED_PERMANENTLY.value() || response.getRawStatusCode() == HttpStatus.FOUND.value()){
				HttpHeaders headers = response.getHeaders();
				URI actualLocation =  headers.getLocation();
				AlmError almErr = new AlmError();
				almErr.setRequestJson(postBody);
				almErr.addInfo(URL, username, almAcc);
				HttpStatus statusCode = response.getStatusCode();
				almErr.setHttpErrorCode(statusCode.value());
				almErr.setActualLocation(actualLocation.toString());
				almErr.setErrorJson(headers.toString());
				throw new BradevanJiraException(response.getRawStatusCode(), headers.toString(), almErr);
			} else if (response.getRawStatusCode() == HttpStatus.NO_CONTENT.value()) {
				return "Done";
			} else {
				String errorStr = "";
				errorStr = response.getStatusText();
				HttpStatus statusCode = response.getStatusCode();
				LOGGER.error("Failed: executeJiraPostRequestBasic " + response.getRawStatusCode() + "\t\t" + URL);
				AlmError almErr = new AlmError();
				almErr.setRequestJson(postBody);
				almErr.addInfo(URL, username, almAcc);
				almErr.setHttpErrorCode(statusCode.value());
				try { 
					if(response.getBody() != null){
						almErr.setType("Jira");
					errorStr = IOUtils.toString(response.getBody());
					}else{
						almErr.setType("Kendis");
						errorStr = response.getStatusText();
						errorStr +=  response.getStatusCode();
					}
				} catch (Exception e) {
					LOGGER.error("JSONException in getJsonObject." +StringUtils.getTraceString(e));
					if(!PropertyValidator.isValid(errorStr)){
						errorStr = e.getLocalizedMessage();
					}
				}
				// For 401 the error text becomes the user-facing message unless one is already
				// set.
				if(response.getRawStatusCode() == HttpStatus.UNAUTHORIZED.value() ){
					almErr.setAlmErrorMessage(almErr.getAlmErrorMessage() == null ? errorStr : almErr.getAlmErrorMessage());
				}
					almErr.setErrorJson(errorStr);
					throw new BradevanJiraException(response.getRawStatusCode(), errorStr, almErr);
			}
		} catch (IOException | URISyntaxException  e) {
			LOGGER.error("Failed: executeJiraPostRequestBasic " + e.getMessage(), e);
			throw new BradevanJiraException(500, e.getMessage());
		}
	}

	/**
	 * Sends a PUT with the same auth choice and success handling as the POST helper, except that
	 * 201 is not accepted as success. The HTTP error code is only recorded when the reply has no
	 * body. I/O and URL failures become error code 1000, with the original exception kept as cause
	 * and stack trace.
	 */
	public static String executeJiraPutRequestBasic(String URL, String username, String password,String putBody,AlmAccount almAcc) {
		try {
			String decryptedPassword = password;
			try {
				decryptedPassword = EncDecUtility.decrypt(password);
			} catch (Exception e) {
			}
			String access = username + ":" + decryptedPassword;
			ClientHttpResponse response;
			
			//Check for ouath 2.0 server auth
			if(PropertyValidator.isValid(almAcc.getJiraOauthToken()) && 
				almAcc.getJiraOauthToken().isCloud() &&
				!Boolean.TRUE.equals(almAcc.getIsScopedToken())){
				response = executeJiraCloudAuthRequest(almAcc, URL, HttpMethod.PUT, putBody);
			} else if(PropertyValidator.isValid(almAcc.getJiraOauthToken()) && 
				!almAcc.getJiraOauthToken().isCloud() &&
				JiraOauthToken.ServerAuthType.AUTH_2_0.equals(almAcc.getJiraOauthToken().getServerAuthType())&& 
				!Boolean.TRUE.equals(almAcc.getIsScopedToken())){

				response = executeJiraServerAuth2Request(almAcc, URL, HttpMethod.PUT ,putBody);
			} else {
				ClientHttpRequest request = createRequest(new URI(getCouldIdURL(URL,almAcc.getCloudId())), HttpMethod.PUT);	
				request.getBody().write(putBody.getBytes("UTF-8"));
				if(PropertyValidator.isValid(almAcc.getJiraOauthToken())){
					request.getHeaders().add("Authorization", getOauthAuth(URL, "PUT",almAcc));
                }else if(almAcc.usePAT()){
					request.getHeaders().add("Authorization", "Bearer "+decryptedPassword);
					LOGGER.debug("jirauser(PAT) : executeJiraPutRequestBasic: URL: "+URL );
				}else{	
					request.getHeaders().add("Authorization", "Basic " + new String((org.springframework.security.crypto.codec.Base64.encode(access.getBytes()))));
					LOGGER.debug("jirauser :"+username+" executeJiraPutRequestBasic: URL: "+URL);
				}
				request.getHeaders().add("Content-Type", "application/json");
				request.getHeaders().add("Accept", "application/json");
				response = request.execute();	 
			}
			if (response.getRawStatusCode() == HttpStatus.OK.value()) {
				String responseStr = null;
				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getBody(), "UTF-8"));
				responseStr = reader.readLine();
				if(PropertyValidator.isValid(UserContextUtil.getUserContext()) && UserContextUtil.getUserContext().isDebug()){
					LOGGER.debug("PUT Response :: "+responseStr);
				}
				return responseStr;
			} else if (response.getRawStatusCode() == HttpStatus.NO_CONTENT.value()) {
				return "Done";
			} else {
				String errorStr = "";
				AlmError almErr = new AlmError();
				almErr.setRequestJson(putBody);
				almErr.addInfo(URL, username, almAcc);
				try {
					if(response.getBody() != null){
					 	almErr.setType("Jira");
						errorStr = IOUtils.toString(response.getBody());
					}else{ 
						almErr.setType("Kendis");
						errorStr = response.getStatusText();
						errorStr +=  response.getStatusCode();
						almErr.setHttpErrorCode(response.getRawStatusCode());
					}
				} catch (Exception e) {
				}
				LOGGER.error("Failed: executeJiraPutRequest " + errorStr);
				almErr.setErrorJson(errorStr);
				throw new BradevanJiraException(response.getRawStatusCode(), errorStr, almErr);
			}
		} catch (IOException | URISyntaxException e) {
			LOGGER.error("Failed: executeJiraPutRequest "  + e.getMessage(), e);
			AlmError almErr = new AlmError();
			almErr.setRequestJson(putBody);
			almErr.addInfo(URL, username, almAcc);
			BradevanJiraException vje = new BradevanJiraException(1000, e.getMessage()); 
			vje.setStackTrace(e.getStackTrace());
			vje.initCause(e);
			throw vje;
		}
	}

	/**
	 * Key manager built once from the client keystore and reused by every later factory. It stays
	 * null while no keystore file is configured.
	 */
	private static KeyManagerFactory kmf = null;
    private static InputStream is;
    
   /**
    * Builds a new request factory, with its own SSL context and HTTP client, on every call. When
    * the keystore environment variable names an existing file in the home folder, that PKCS12
    * file, opened with keystore_password, supplies the client certificate. Otherwise no client
    * certificate is used. Connect and pool waits time out after 10 seconds and reads after 60. Any
    * failure, including a missing password, becomes a 500 error.
    */
   public static ClientHttpRequestFactory clientHttpRequestFactory() {
       HttpComponentsClientHttpRequestFactory factory = null;

        try {
        	final String keystore= System.getenv("keystore");
        	final SSLContext sslContext = SSLContext.getInstance("SSL");
        	final File keyStoreFile =  new File(SystemUtil.kendisHomeFolderPath + "/" + keystore);
        	// The keystore is used only when the variable is set and the file exists, and the key
        	// manager is loaded once and then shared by every later call.
        	if(keystore !=null && keyStoreFile.exists()){
        		if (kmf == null) {
                	final String  keystorePass= System.getenv("keystore_password");
                    if ( !PropertyValidator.isValid(keystorePass)) {
                    	throw new BradevanJiraException(500 , "keystore_password is missing in environment variable");
                      }
                    KeyStore ks = KeyStore.getInstance("PKCS12");
                    
                    try(FileInputStream fis = new FileInputStream(keyStoreFile)) {
                        ks.load(fis, keystorePass.toCharArray());
                    } 
                    kmf = KeyManagerFactory.getInstance("");
                    kmf.init(ks, keystorePass.toCharArray());
                }
                // No trust managers are passed, so server certificates are checked against the JVM
                // default trust store.
                sslContext.init(kmf.getKeyManagers(), null, new SecureRandom());
        	}else{
        		sslContext.init(null, null, new SecureRandom());
        	}
          
            // This replaces the JVM-wide default socket factory for HttpsURLConnection, so other
            // code using that class, such as getOriginalUrl, also gets this context.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());

            SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(sslContext);

            RequestConfig jiraRequestConfig = RequestConfig.custom().setConnectTimeout(10000).setSocketTimeout(60000)
                    .setConnectionRequestTimeout(10000).build();

            HttpClient httpClient = HttpClients.custom().setSSLContext(sslContext).setSSLSocketFactory(sslSocketFactory)
                    .setDefaultRequestConfig(jiraRequestConfig).build();

            factory = new HttpComponentsClientHttpRequestFactory(httpClient);
        } catch (Exception e) {
        	LOGGER.error(StringUtils.getTraceString(e));
        	throw new BradevanJiraException(500, e.getMessage());
        }
        return factory;
    }
	
	@SuppressWarnings("deprecation")
	public static ClientHttpRequest createRequest(URI url, HttpMethod method) throws IOException {
		ClientHttpRequestFactory clientFactory = clientHttpRequestFactory();

		ClientHttpRequest request = clientFactory.createRequest(url, method);

		return request;
	}

	/**
	 * Builds a sprint from a parsed JSON map, or returns null when the entry used as its id is
	 * missing. That entry is cast to Double, as numbers parsed by Gson are, and written as a whole
	 * number, e.g. 42.0 becomes 42. Other present fields are copied as text, and applyCloseDate
	 * runs last, once every date has been set.
	 */
	public static JiraSprint parseStrForJsprint(Map<String, Object> sp) {
		JiraSprint jSprint = null;
		if(PropertyValidator.isValid(sp.get(""))) {
			jSprint = new JiraSprint();
			jSprint.setJiraId(((Double) sp.get("")).intValue() + "");
			if(PropertyValidator.isValid(sp.get("name"))) {
				jSprint.setName(sp.get("name").toString());
			}
			if (PropertyValidator.isValid(sp.get("boardId"))) {
				jSprint.setOriginBoardId(sp.get("boardId").toString());
			}
			if(PropertyValidator.isValid(sp.get("state"))) {
				jSprint.setState(sp.get("state").toString());
			}
			if(PropertyValidator.isValid(sp.get("startDate"))) {
				jSprint.setStartDate(sp.get("startDate").toString());
			}
			if(PropertyValidator.isValid(sp.get("endDate"))) {
				jSprint.setEndDate(sp.get("endDate").toString());
			}
			if(PropertyValidator.isValid(sp.get("completeDate"))) {
				jSprint.setCompleteDate(sp.get("completeDate").toString());
			}
			jSprint.applyCloseDate();
		}
		return jSprint;
	}
	
	
	
	/**
	 * Same mapping for a LinkedHashMap; Java picks this overload only when the argument's static
	 * type is LinkedHashMap.
	 */
	public static JiraSprint parseStrForJsprint(LinkedHashMap<String, Object> sp) {
		JiraSprint jSprint = null;
		if(PropertyValidator.isValid(sp.get(""))) {
			jSprint = new JiraSprint();
			jSprint.setJiraId(((Double) sp.get("")).intValue() + "");
			if(PropertyValidator.isValid(sp.get("name"))) {
				jSprint.setName(sp.get("name").toString());
			}
			if (PropertyValidator.isValid(sp.get("boardId"))) {
				jSprint.setOriginBoardId(sp.get("boardId").toString());
			}
			if(PropertyValidator.isValid(sp.get("state"))) {
				jSprint.setState(sp.get("state").toString());
			}
			if(PropertyValidator.isValid(sp.get("startDate"))) {
				jSprint.setStartDate(sp.get("startDate").toString());
			}
			if(PropertyValidator.isValid(sp.get("endDate"))) {
				jSprint.setEndDate(sp.get("endDate").toString());
			}
			if(PropertyValidator.isValid(sp.get("completeDate"))) {
				jSprint.setCompleteDate(sp.get("completeDate").toString());
			}
			jSprint.applyCloseDate();
		}
		return jSprint;
	}
	
	/**
	 * Parses a sprint from comma-separated key=value text such as
	 * rapidViewId=3,state=CLOSED,name=Sprint 5. Each token is checked against every known key, and
	 * the sprint is created on the first hit.
	 */
	public static JiraSprint parseStrForJsprint(String sp){
		int index = -1;
		JiraSprint jSprint = null;
		StringTokenizer st = new StringTokenizer(sp, ",");
		while(st.hasMoreTokens()){
		   String token = st.nextToken();
		   index = token.indexOf("");
		   if(index > -1){
			   if(jSprint == null){
				   jSprint = new JiraSprint();
			   }
			   String spId = token.substring(index+3);
			   jSprint.setJiraId(spId);
		   }
		   index = -1;
		   // Values are read at a fixed offset after their key, e.g. rapidViewId=3 gives 3 through
		   // the 12-character key length. A name containing a comma keeps only its first piece,
		   // since the rest lands in the next token.
		   index = token.indexOf("rapidViewId=");
		   if(index > -1){
			   if(jSprint == null){
				   jSprint = new JiraSprint();
			   }
			   String boardId = token.substring(index + 12);
			   jSprint.setOriginBoardId(boardId);
		   }
		   index = -1;
		   index = token.indexOf("state=");
		   if(index > -1){
			   if(jSprint == null){
				   jSprint = new JiraSprint();
			   }
			   // The state token may carry the closing bracket of the whole text, e.g.
			   // state=CLOSED], so it is cut at ] first.
			   if(token.indexOf("]") > -1){
				   token = token.substring(0, token.indexOf("]"));
			   }
			   String state = token.substring(index + 6);
			   jSprint.setState(state);
		   }
		   index = -1;
		   index = token.indexOf("name=");
		   if(index > -1){
			   if(jSprint == null){
				   jSprint = new JiraSprint();
			   }
			   String name = token.substring(index + 5);
			   jSprint.setName(name);
		   }
		   index = -1;
		   index = token.indexOf("startDate=");
		   if(index > -1){
			   if(jSprint == null){
				   jSprint = new JiraSprint();
			   }
			   // Dates are taken by removing the key text, so anything before the key in the token
			   // stays in the value.
			   String startDateStr = token.replace("startDate=", "");
			   if(PropertyValidator.isValid(startDateStr)){
				   jSprint.setStartDate(startDateStr);
			   }
		   }
		   index = -1;
		   index = token.indexOf("endDate=");
		   if(index > -1){
			   if(jSprint == null){
				   jSprint = new JiraSprint();
			   }
			   String endDateStr = token.replace("endDate=", "");
			   if(PropertyValidator.isValid(endDateStr)){
				   jSprint.setEndDate(endDateStr);
			   }
		   }
		   index = -1;
		   index = token.indexOf("completeDate=");
		   if(index > -1){
			   if(jSprint == null){
				   jSprint = new JiraSprint();
			   }
			   String completeDateStr = token.replace("completeDate=", "");
			   if(PropertyValidator.isValid(completeDateStr)){
				   jSprint.setCompleteDate(completeDateStr);
			   }
		   }
		   // applyCloseDate runs after every token, so the last call sees every field parsed.
		   if(jSprint != null) {
			   jSprint.applyCloseDate();
		   }
		}
		return jSprint;
	}
	
	
	

    

    /**
     * Preparing reversed link according to source and target allocation
     * otherwise code will be removing the incomming link instead of outgoing links 
     * @param linkToReverse
     * @return
     */
    public static JiraIssueLinkType reverseJiraLinkDirection(JiraIssueLinkType linkToReverse) {
    	JiraIssueLinkType resultantLink = new JiraIssueLinkType();
    	if(PropertyValidator.isValid(linkToReverse)) {
    		resultantLink.setJiraId(linkToReverse.getJiraId());
    		resultantLink.setSelf(linkToReverse.getSelf());
    		resultantLink.setOutward(linkToReverse.getOutward());
    		resultantLink.setInward(linkToReverse.getInward());
    		// Swaps between the empty direction and OUT, taking the name from the outward or
    		// inward text to match the new direction. Any other direction returns the given link
    		// unchanged, and an invalid input gives an empty link.
    		if("".equalsIgnoreCase(linkToReverse.getDirection())) {
    			resultantLink.setDirection("OUT");
    			resultantLink.setName(linkToReverse.getOutward());
    		} else if("OUT".equalsIgnoreCase(linkToReverse.getDirection())){
    			resultantLink.setDirection("");
    			resultantLink.setName(linkToReverse.getInward());
    		} else {
    			return linkToReverse;
    		}
    	}
		return resultantLink;
	}
   
	/**
	 * Standalone loop that builds 25 PUT requests through createRequest, each body numbered by the
	 * loop index, and prints any reply with status 200 or 201. An error stops the loop and is
	 * logged.
	 */
	public static void main(String[] args){
		try {
			String access = "";
			for (int index = 0; index < 25; index++) {
				String postBody = "{ \"update\": { \"summary\":  [{\"set\" : \"bingo update"+index+"";
				ClientHttpRequest request = createRequest(new URI("https://jira-test.example/rest/api/latest/issue/PMPO1-348"), HttpMethod.PUT);
				request.getBody().write(postBody.getBytes("UTF-8"));
				request.getHeaders().add("Authorization", "Basic " + new String((org.springframework.security.crypto.codec.Base64.encode(access.getBytes()))));
				request.getHeaders().add("Content-Type", "application/json");
				request.getHeaders().add("Accept", "application/json");
				ClientHttpResponse response = request.execute();
				if (response.getRawStatusCode() == HttpStatus.OK.value() || response.getRawStatusCode() == HttpStatus.CREATED.value()) {
					System.out.println(response);
				}
			}
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
	}
	/**
	 * Get redirected URL provided in the @Param URL.
	 * @param String URL
	 * @throws Exception 
	 * @return String
	 */
	public static String getOriginalUrl(String urlStr) throws Exception {
		String suffix = "/rest";
		URL url = null;
		HttpURLConnection con = null;
		// Disables redirect following for every HttpURLConnection in the JVM, not just this one,
		// so that the Location header of the first reply can be read.
		HttpURLConnection.setFollowRedirects(false);
		try {
			url = new URL(urlStr+suffix);
			con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("GET");
			// An absolute Location is returned with every /rest removed, so a base whose /rest
			// path redirects elsewhere yields the new base. No redirect, a relative Location or
			// any error returns the input unchanged.
			String location = con.getHeaderField("Location");
			LOGGER.debug("http connectoin redirect location :" + location);
			if (PropertyValidator.isValid(location) && (location.startsWith("http://") || location.startsWith("https://"))) {
				return location.replaceAll(suffix, "");
			}
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}finally {
			if(PropertyValidator.isValid(con)){
			 con = null;
			}
			if(PropertyValidator.isValid(url)){
		     url = null;
			}		
		}
		return urlStr;
	}
	
	/**
	 * Treats a configured field as blank in three cases: an empty type with the text [] as value,
	 * type JSONObject with an empty value, or any value PropertyValidator rejects. checkValidTC
	 * throws the sharedSprint exception when such a blank config meets a filled item field.
	 */
	public static boolean isEmptyJiraValue(ItemJiraFieldMap configFieldMap){
		if(configFieldMap.getType().equals("") &&  "[]".equals(configFieldMap.getValue())) {
			return true;
		}else if(configFieldMap.getType().equals("JSONObject") &&  "".equals(configFieldMap.getValue())){
			return true;
		} else if(!PropertyValidator.isValid(configFieldMap.getValue())){
			return true;
		} else{
			return false;
		}
	}
	
	
	/**
	 *Find ids which are not present in the super list .
	 * @param sublist
	 * @param superList
	 * @return
	 */
	public static boolean isDifferent(String sublist, String superList) {
		// Returns true when every id in sublist also appears in superList, and false otherwise.
		// Both are JSON arrays of objects parsed by Gson, and one identifying entry is taken from
		// each object. Example: ids 1 and 2 against 1, 2 and 3 give true; ids 1 and 4 give false.
		Gson gson = new Gson();
		Set<Object> superIds = new HashSet<>();
		List<?> superObjects = gson.fromJson(superList, List.class);
		for (Object object : superObjects) {
			superIds.add(((LinkedTreeMap) object).get(""));
		}
		Set<Object> subIds = new HashSet<>();
		List<?> subObjects = gson.fromJson(sublist, List.class);
		for (Object object : subObjects) {
			subIds.add(((LinkedTreeMap) object).get(""));
		}
		if (PropertyValidator.isValid(Sets.difference(subIds, superIds))) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Same test against an already parsed list of maps; a sublist that does not parse to a valid
	 * list adds no ids.
	 */
	public static boolean isDifferent(String sublist, List superObjects) {
		Gson gson = new Gson();
		Set<Object> superIds = new HashSet<>();
		for (Object object : superObjects) {
			superIds.add(((Map<String , Object>) object).get(""));
		}
		Set<Object> subIds = new HashSet<>();
		List<?> subObjects = gson.fromJson(sublist, List.class);
		if(PropertyValidator.isValid(subObjects)){
		for (Object object : subObjects) {
			subIds.add(((LinkedTreeMap) object).get(""));
		}
		}
		if (PropertyValidator.isValid(Sets.difference(subIds, superIds))) {
			return false;
		} else {
			return true;
		}
	}
	
	
	/**
	 *Check JSON string is different or not.
	 * @param object1
	 * @param object2
	 * @return
	 */
	public static boolean isDifferentObject(String object1, String object2) {
		try {
			// Compares the identifying entry of two JSON objects. Returns true when either object
			// lacks it, when the values differ, or when either text is not valid JSON, and false
			// only when both hold the same value.
			JSONObject obj1 = new JSONObject(object1);
			JSONObject obj2 = new JSONObject(object2);
			if (obj1.isNull("") || obj2.isNull("") || !obj1.get("").equals(obj2.get(""))) {
				return true;
			} else {
				return false;
			}
		} catch (JSONException e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return true;
		}
	}
	
	/**
	 *Check JSON string is different or not.
	 * @param object1
	 * @param object2
	 * @return True if different and false if same.
	 */
	public static boolean isDifferentObject(String object1, Map object2) {
		try {
			// Same comparison with the second object built from a map, as item fields arrive
			// already parsed; checkValidTC treats false as a match.
			JSONObject obj1 = new JSONObject(object1);
			JSONObject obj2 = new JSONObject(object2);
			if (obj1.isNull("") || obj2.isNull("") || !obj1.get("").equals(obj2.get(""))) {
				return true;
			} else {
				return false;
			}
		} catch (JSONException e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return true;
		}
	}
	
	/**
	 *Find ids which are not present in the super list .
	 * @param sublist
	 * @param superList
	 * @return
	 */
	public static boolean isDifferentArray(String sublist, String superList) {
		// Same containment test as isDifferent, for JSON arrays of strings such as labels:
		// configured a, b against item a, b, c gives true, while a, d gives false.
		Gson gson = new Gson();
		Set<String> superIds = new HashSet<>();
		List<?> superObjects = gson.fromJson(superList, List.class);
		for (Object object : superObjects) {
			superIds.add((String) object);
		}
		Set<String> subIds = new HashSet<>();
		List<?> subObjects = gson.fromJson(sublist, List.class);
		for (Object object : subObjects) {
			subIds.add((String) object);
		}
		if (PropertyValidator.isValid(Sets.difference(subIds, superIds))) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Variant taking the item's already parsed list; each element is cast to String.
	 */
	public static boolean isDifferentArray(String sublist, List superObjects) {
		Gson gson = new Gson();
		Set<String> superIds = new HashSet<>();
		for (Object object : superObjects) {
			superIds.add((String) object);
		}
		Set<String> subIds = new HashSet<>();
		List<?> subObjects = gson.fromJson(sublist, List.class);
		if(PropertyValidator.isValid(subObjects)){
		for (Object object : subObjects) {
			subIds.add((String) object);
		}
		}
		if (PropertyValidator.isValid(Sets.difference(subIds, superIds))) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Tries the sync mapper rows registered for a sprint and attaches the child item to a team
	 * container when a row's rule matches. Returns null when no row exists for the sprint, so the
	 * caller can fall back to the item's old mapping. Otherwise the result is true as soon as any
	 * row either fails its rule or gets a container. It stays false when the only matches were
	 * blocked by read-only mode.
	 */
	private static Boolean checkValidTC(Boolean isReadOnly, Item childItem, Item parentItem, String jiraSprintId, ResyncParamsVO syncUtils, TeamContainerRepository teamContainerRepository, ItemRepository itemRepository, Double sequence, Boolean parentUpdated, List<String> logs) {
		boolean newSubItemMappingApplied = false;
		boolean itemMapped = false;
		if (syncUtils.syncMappersBySprintId == null) return null;
			List<Integer> indexes = syncUtils.syncMappersBySprintId.get(jiraSprintId);
			if (!PropertyValidator.isValid(indexes)) return null;
				for (Integer index : indexes) {
					ItemSyncMapper itemSyncMapper = syncUtils.syncMapper.get(index);
					// check for other mapping apply rules 
					boolean extraFieldMatched = false;
					boolean syncWithoutShared = false;
					// The shared-sprint rule applies only when the mapper row has a team and the
					// configuration has team mappings; otherwise the row counts as not matched.
					if (PropertyValidator.isValid(itemSyncMapper.getTeam()) && PropertyValidator.isValid(syncUtils.almConfigurations.getTeamMappings())) {

						Optional<BacklogMapping> teamMapping = syncUtils.almConfigurations.getTeamMappings()
							.stream()
							.filter(x -> x.getTeamId().equals(itemSyncMapper.getTeam().getId()))
							.findFirst();
						boolean teamMappingPresent = teamMapping.isPresent();
						if (!teamMappingPresent && logs != null) {
							logs.add("3.0 no team mapping configured for team " + itemSyncMapper.getTeam().getId() + " \u2014 shared-sprint check skipped for this row");
						}
						// With shared sprint enabled and fields configured for the team, only the
						// first configured field is compared. Each outcome below breaks out of the
						// loop, and a field missing from the item also ends the loop as a
						// non-match.
						if (teamMappingPresent && syncUtils.session.getJiraSharedSprintFieldEnabled() && PropertyValidator.isValid(teamMapping.get().getJiraFieldMap())) {
							if (logs != null) logs.add("3.1 Jira Shared Sprint found ");
							for (ItemJiraFieldMap configFieldMap : teamMapping.get().getJiraFieldMap()) {
								String configuredValues = configFieldMap.getValue();
								
								Object itemFieldValue = null;
								boolean empty = isEmptyJiraValue(configFieldMap);
								if (PropertyValidator.isValid(childItem.getJiraFieldByKey())) {
									itemFieldValue = childItem.getJiraFieldByKey().get(configFieldMap.getKey());
									
									if (PropertyValidator.isValid(itemFieldValue)) {
										if (logs != null) logs.add("3.1.1 Jira Shared Sprint found field " + configFieldMap.getType());
										// Field found in Item but value blank on Alm Sync mapper.
										if(empty) {
											// A filled item field against a blank configured value
											// is refused with the sharedSprint exception, naming
											// the team id and Jira key.
											throw new KendisException("sharedSprint", itemSyncMapper.getTeam().getId() + "_" + childItem.getJiraKey());
										}
										// Team-type fields hold an object, so only its identifying
										// entry is compared.
										if (PropertyValidator.isValid(configFieldMap.getJiraType()) && (configFieldMap.getJiraType().endsWith(":rm-teams-custom-field-team")
												|| configFieldMap.getJiraType().endsWith(":atlassian-team"))) {
											itemFieldValue = ((Map<String, String>) itemFieldValue).get("");
										} 
										if (logs != null) logs.add("3.1.1.0 Jira Shared Sprint value " + itemFieldValue);

										// Comparison depends on the configured type. Double
										// compares the item value's text with the configured text,
										// so 3.0 matches 3.0 but not 3. An empty type requires
										// every configured entry to be on the item, as labels or
										// as other arrays. JSONObject requires the same
										// identifying entry, and anything else uses equals.
										if (configFieldMap.getType().equals("Double") && String.valueOf(itemFieldValue).equals(configuredValues)) {
											if (logs != null) logs.add("3.1.1.1 Jira Shared Sprint found field value ");

											extraFieldMatched = true;
											break;
										} else if (configFieldMap.getType().equals("") && "labels".equals(configFieldMap.getJiraType()) && isDifferentArray(configuredValues, (List<String>) itemFieldValue)) {
											// match for all labels Request
											if (logs != null) logs.add("3.1.1.2 Jira Shared Sprint found field value ");

											extraFieldMatched = true;
											break;
										} else if (configFieldMap.getType().equals("") && !"labels".equals(configFieldMap.getJiraType()) && isDifferent(configuredValues, (List<Map<String, Object>>) itemFieldValue)) {
											// match for all default Request
											if (logs != null) logs.add("3.1.1.3 Jira Shared Sprint found field value ");
											extraFieldMatched = true;
											break;
										} else if (configFieldMap.getType().equals("JSONObject") && !isDifferentObject(configuredValues, ((Map<String, Object>) itemFieldValue))) {
											if (logs != null) logs.add("3.1.1.4 Jira Shared Sprint found field value ");
											extraFieldMatched = true;
											break;
										} else if (itemFieldValue.equals(configuredValues)) { // for String
											if (logs != null) logs.add("3.1.1.5 Jira Shared Sprint found field value ");
											extraFieldMatched = true;
											break;
										} else {
											if (logs != null) logs.add("3.1.1.6 Jira Shared Sprint found field value not found ");
											break;
										}
									} else {
										if (logs != null) logs.add("3.1.2 Jira Shared Sprint found not field ");
										extraFieldMatched = false;
									}
								}
								// only the first configured field is compared
								if (!extraFieldMatched) {
									break;
								}
							}
						} else if(syncUtils.session.getJiraSharedSprintFieldEnabled()){
							throw new KendisException("sharedSprint", itemSyncMapper.getTeam().getId() + "_" + childItem.getJiraKey());
					
						}else { // jira Shared Sprint Field false
							if (logs != null) logs.add("3.2 No Jira Shared Sprint configured ");
							extraFieldMatched = true;
							syncWithoutShared = true;
						}
					}
					if (extraFieldMatched) {
						if (childItem.getTeamContainers() == null) {
							childItem.setTeamContainers(new ArrayList<TeamContainer>());
						}
						if (logs != null) logs.add("3.3 Team Container check ");
						// A parent container with the same team and container is reused instead of
						// creating a new one.
						if (PropertyValidator.isValid(parentItem.getTeamContainers())) {
							if (logs != null) logs.add("3.3.1 Parent Team Container check ");
							for (TeamContainer parentTeamContainer : parentItem.getTeamContainers()) {
								if (PropertyValidator.isValid(parentTeamContainer) && parentTeamContainer.getTeam().equals(itemSyncMapper.getTeam()) && parentTeamContainer.getContainer().equals(itemSyncMapper.getContainer())) {
									childItem.getTeamContainers().add(parentTeamContainer);
									itemMapped = true;
									if (logs != null) logs.add("3.3.2 Parent Team Container check found");
									break;
								}
							}
						}
						if (!itemMapped) {
							if (!Boolean.TRUE.equals(isReadOnly)) {
								if (logs != null) logs.add("3.3.1 Child Team container added");
								TeamContainer teamContainer = new TeamContainer();
								teamContainer.setTeam(itemSyncMapper.getTeam());
								teamContainer.setContainer(itemSyncMapper.getContainer());
								if (!PropertyValidator.isValid(teamContainer.getTenant()) && PropertyValidator.isValid(syncUtils.almConfigurations) && PropertyValidator.isValid(syncUtils.almConfigurations.getTenant())) {
									teamContainer.setTenant(syncUtils.almConfigurations.getTenant());
								}
								// New containers are ordered by sequence. Without a given
								// sequence, the value comes from nanoTime divided by 100000 and
								// the source is set to 1. With one, the container is placed 1000
								// after it, e.g. 5000 becomes 6000, and suspend activity is set.
								if (sequence == null) {
									teamContainer.setSequence(new Double(System.nanoTime() / 100000));
									teamContainer.setSource(1);
								} else {
									teamContainer.setSequence(sequence + 1000);
									teamContainer.setSuspendActivity(true);
								}
								// The saved container replaces all of the child's containers and
								// is also added to the parent, which is saved when a repository is
								// given, so both items hold the same container.
								teamContainer = teamContainerRepository.save(teamContainer);
								childItem.setTeamContainers(new ArrayList<>());
								childItem.getTeamContainers().add(teamContainer);
								if (parentItem.getTeamContainers() == null) {
									parentItem.setTeamContainers(new ArrayList<TeamContainer>());
								}
								parentItem.getTeamContainers().add(teamContainer);
								if (logs != null) logs.add("3.3.2 parent Team container added");
								if (itemRepository != null){
									itemRepository.save(parentItem);
									parentUpdated = true;
								}
								newSubItemMappingApplied = true;
							}
						} else {
							newSubItemMappingApplied = true;
						}
						if (syncWithoutShared) {
							if (logs != null) logs.add("3.3.3 No shared sprint but mapping found");
							break;
						}
					} else {
						newSubItemMappingApplied = true;
					}
				}
		return newSubItemMappingApplied;
	}

	
	/**
	 * Reassigns a child item's team container from its Jira sprints, with existing containers as
	 * the fallback mapping. Given a sprint list, the last open sprint wins; if every entry is
	 * closed, the mapped closed sprint with the latest close time wins. That sprint is stored on
	 * the child and passed to checkValidTC. When nothing applied, the old container is reattached,
	 * reusing the parent's matching one or adding it to the parent and saving. The return is true
	 * only after that save.
	 */
	public static boolean addjustChildTC(Boolean isReadOnly, Item childItem, Item parentItem, ResyncParamsVO syncUtils, List<TeamContainer> subItemExistingTCs, 
			TeamContainerRepository teamContainerRepository, ItemRepository itemRepository, Double sequence,
			HashMap<String, Object> jiraIssueFields, String jiraSprintId, List<String> logs){

		Boolean parentUpdated = false;
		Boolean newSubItemMappingApplied = false;
		boolean oldSubItemMappingFound = false;
		// jiraSprintId is the key of the sprint field in jiraIssueFields; its value is read as a
		// list of sprint strings or maps.
		List<Object> tmpJsprints = (List<Object>) jiraIssueFields.get(jiraSprintId);	
		
		// Existing containers are cleared from the child, but the first one's team and container
		// are kept on it as the fallback.
		if (PropertyValidator.isValid(subItemExistingTCs)) {
			childItem.setTeamContainers(new ArrayList<>());
			childItem.setContainer(subItemExistingTCs.get(0).getContainer());
			childItem.setTeam(subItemExistingTCs.get(0).getTeam());
			oldSubItemMappingFound = true;
		}
        // There is change in the sprint
        if (PropertyValidator.isValid(tmpJsprints)) {
        	if (logs != null) logs.add("SPRINT_TO_CHANGE_IS_VALID");

          //Remove existing SM/TC
          childItem.setTeamContainers(new ArrayList<>());

          JiraSprint jiraSprint = null;
          JiraSprint activeJiraSprint = null;
          boolean activeFound = false;
          Map<String, Integer> closed = new HashMap<>();
          for(int i = 0; i < tmpJsprints.size(); i++ ) {
        	  Object sp = tmpJsprints.get(i);
        	  try {
	           jiraSprint = null;
			   if (sp instanceof String) {
				 jiraSprint = JiraUtils.parseStrForJsprint((String) sp);
			   } else if (sp instanceof Map) {
				 jiraSprint = JiraUtils.parseStrForJsprint((Map<String, Object>) sp);
			  }
			  if(jiraSprint != null) {
				  // Closed sprints are remembered by id together with their list position. Any
				  // other state counts as active, and a later active sprint replaces an earlier
				  // one. Entries that fail to parse are logged and skipped.
				  if ("CLOSED".equalsIgnoreCase(jiraSprint.getState())) {
					  closed.put(jiraSprint.getId(), i);
				  } else {
					  activeFound = true;
					  activeJiraSprint = jiraSprint;
					  if (logs != null) logs.add("SETTING_NEW_SPRINT_AS_ACTIVE_SPRINT");
				  }
			  }
		     } catch (Exception e) {
		    	 if (logs != null) logs.add("1.0.1 Jira Key : " + childItem.getJiraKey() + " could not parse sprint");
		     }
          }
          // An active sprint wins. The all-closed branch needs every entry to have parsed as
          // closed with a distinct id. Otherwise, with no active sprint, jiraSprint keeps whatever
          // the last entry parsed to.
          if(activeFound) {
        	  jiraSprint = activeJiraSprint;
          } else if(closed.size() > 0 && closed.size() == tmpJsprints.size()) {
        	  // This is a complete closed item. Find the last closed sprint that has a mapping
        	   jiraSprint = null;
        	   if(syncUtils.syncMappersBySprintId != null){
					Set<String> sids = closed.keySet();
					for (String sid : sids) {
						if (syncUtils.syncMappersBySprintId.get(sid) != null) {
							 Integer i = closed.get(sid);
							 activeJiraSprint = null;
							 if(i != null) {
								 Object sp = tmpJsprints.get(i);
								 if(sp != null) {
									 if (sp instanceof String) {
										 activeJiraSprint = parseStrForJsprint((String) sp);
									} else if (sp instanceof Map) {
										activeJiraSprint = parseStrForJsprint((Map<String, Object>) sp);
									}
									if(activeJiraSprint != null) {
										// Among closed sprints that have mappers, the one with the
										// larger close time wins, e.g. 200 over 100. When close
										// times are missing, the first one met in the map's
										// iteration stays.
										if( jiraSprint == null || activeJiraSprint.getClosedOn() != null && jiraSprint.getClosedOn() != null && (jiraSprint.getClosedOn() < activeJiraSprint.getClosedOn())) {
											jiraSprint = activeJiraSprint;
										 }
									 }
								 }
							 }
						}
					}
        	   }
          
        	   // A fully closed issue drops its old mapping, so only a mapper of one of its closed
        	   // sprints can place it.
        	   oldSubItemMappingFound = false;
        	   childItem.setTeamContainers(new ArrayList<>());
          } 

          if (jiraSprint != null) {
        	  if (logs != null) logs.add("2. Jira Sprint : " + jiraSprint.getId() + ", " + jiraSprint.getName());

			  JiraSprint jSprint = jiraSprint;
			  if (!PropertyValidator.isValid(childItem.getMapJiraFields())) {
				  childItem.setMapJiraFields(new HashMap<>());
			  }
			  if (logs != null) logs.add("SETTING_NEW_SPRINT_IN_CHILD_ITEM");
			  childItem.getMapJiraFields().put("sprint", jSprint);
	
			  newSubItemMappingApplied = checkValidTC(isReadOnly, childItem, parentItem, jSprint.getJiraId(), syncUtils, teamContainerRepository, itemRepository, sequence, parentUpdated, logs);
			  // When no mapper exists for the sprint, the old mapping, if any, decides through
			  // isNewMappingAppliedOnItem.
			  if (newSubItemMappingApplied == null) {
				  if (logs != null) logs.add("3.4  jira sprint exist but not matched with any cell");
				  if (oldSubItemMappingFound) {
					  newSubItemMappingApplied = childItem.isNewMappingAppliedOnItem(subItemExistingTCs, syncUtils);
				  }
			  }
          }
        }  else {
        	 if (logs != null) logs.add("3.5  jira Issue do not any sprint");
        	 if (oldSubItemMappingFound) {
				  newSubItemMappingApplied = childItem.isNewMappingAppliedOnItem(subItemExistingTCs, syncUtils);
			  }
        }
        
        // When nothing was applied, the old container is put back. The parent's matching container
        // is reused when there is one; otherwise the old container is added to the parent.
        if(!Boolean.TRUE.equals(newSubItemMappingApplied)) {
        	if (logs != null) logs.add("3.6 newSubItemMappingApplied not");
          // Check if old TC is part of parent TC
          if (oldSubItemMappingFound) {
        	 if (logs != null) logs.add("3.7 oldSubItemMappingFound");
        	 boolean itemMapped = false;
        	 TeamContainer usTC = subItemExistingTCs.get(0);
             if (PropertyValidator.isValid(parentItem.getTeamContainers())) {
	               for (TeamContainer parentTeamContainer : parentItem.getTeamContainers()) {
	            		 if (PropertyValidator.isValid(parentTeamContainer) && parentTeamContainer.getTeam().equals(usTC.getTeam()) && parentTeamContainer.getContainer().equals(usTC.getContainer())) {
	            			 childItem.getTeamContainers().add(parentTeamContainer);
	            			   itemMapped = true;
	            		   break;
	            		 }
	                }
            }
             if(!itemMapped) {
            	 if (logs != null) logs.add("3.7 itemMapped with oldSubItemMappingFound");
            	 childItem.getTeamContainers().add(usTC);	
                 if (parentItem.getTeamContainers() == null) {
                	 parentItem.setTeamContainers(new ArrayList<TeamContainer>());
                 }
                 parentItem.getTeamContainers().add(usTC);
                 if (itemRepository != null) {
				   itemRepository.save(parentItem);
				   parentUpdated = true;
                 }
             }
          }
        }
        return parentUpdated;
	}
	
	/**
	 * Saves links with Jira syncing run on a background thread.
	 */
	public static void saveLinks(Item savedItem, List<ItemLink> links, String syncId, String requestId){
		 saveLinks(savedItem, links, syncId, requestId, true);
	}
	
	
	/**
	 * Collects Jira target ids and new links from the given links and hands them to the sync
	 * service. The link type comes from the last link with a Jira target that has a type, and it
	 * is used for all links. New links without an id are keyed sourceId-targetId, with user story
	 * ids taking precedence over item ids.
	 */
	public static void saveLinks(final Item savedItem, final List<ItemLink> links, final String syncId, final String requestId, boolean async) {
		final List<String> targetJiraIds = new ArrayList<>();
		final HashMap<String, Object> linkMapBySourceAndTargetId = new HashMap<>();
		String linkType = "";
		for (ItemLink link : links) {
			// Only links whose Jira dependency names a target issue id take part, and their
			// dependency is cleared on the passed objects.
			if (PropertyValidator.isValid(link.getJiraDependency()) && PropertyValidator.isValid(link.getJiraDependency().getTargetJiraIssue()) && PropertyValidator.isValid(link.getJiraDependency().getTargetJiraIssue().getId())) {
				if(link.getType() != null) {
					linkType = link.getType();
				}
				targetJiraIds.add(link.getJiraDependency().getTargetJiraIssue().getId());
				link.setJiraDependency(null);
			}

			if (link.getId() == null) {
				String sourceId = link.getSourceUserStoryId() != null ? link.getSourceUserStoryId() : link.getSourceItemId();
				String targetId = link.getTargetUserStoryId() != null ? link.getTargetUserStoryId() : link.getTargetItemId();
				linkMapBySourceAndTargetId.put(sourceId + "-" + targetId, link);
			}
		}
		// Syncing runs only when there are targets and the first session board's session has ALM
		// configurations and Jira dependencies enabled, so the item must have at least one session
		// board.
		if (PropertyValidator.isValid(targetJiraIds) && targetJiraIds.size() >= 1 && PropertyValidator.isValid(savedItem.getSessionBoards().get(0).getSession().getAlmConfigurations())
				&& Boolean.TRUE.equals(savedItem.getSessionBoards().get(0).getSession().getJiraDependencyEnabled())) {
		    // The link type is split on -, e.g. blocks-inward gives blocks and inward. User and
		    // company are read here on the calling thread and passed as values, so the worker
		    // thread does not need the caller's context.
		    final String[] typeArray = linkType.split("-");
			final User loggedInUser = UserContextUtil.getUserContext().getLoggedInUser();
			final String companyId = UserContextUtil.getUserContext() != null ? UserContextUtil.getUserContext().getCurrentCompanyId() : null;
			if (async) {
				// Async mode starts a new unpooled thread per call, and its failures are not
				// reported back to the caller.
				new Thread(new Runnable() {
					public void run() {
						almSyncServiceStatic.saveLinksInJira(savedItem, typeArray, targetJiraIds, linkMapBySourceAndTargetId, syncId, requestId, loggedInUser, companyId);
					}
				}).start();
			} else {
				almSyncServiceStatic.saveLinksInJira(savedItem, typeArray, targetJiraIds, linkMapBySourceAndTargetId, syncId, requestId, loggedInUser, companyId);
			}
		}
	}

	/**
	 * Deletes a link that has an ALM link id through the sync service and returns the Jira
	 * dependencies it reports, or null. When removeAlmLink is set, the first dependency's Jira
	 * issue link is also deleted on a new thread. That call uses the ALM account of the first
	 * configuration on the first session board's session.
	 */
	public static List<ItemJiraDependency> removeLink(final ItemLink linktodel, final Item savedItem, boolean removeAlmLink) {
		List<ItemJiraDependency> linkedAlmLinks = null;
		if (PropertyValidator.isValid(linktodel.getAlmLinkId())) {
			final HashMap<String, Object> linkedMap = almSyncServiceStatic.deleteKendisAndAlmLink(linktodel, savedItem, linktodel.getTargetUserStoryId() != null ? linktodel.getTargetUserStoryId() : linktodel.getTargetItemId());
			if (PropertyValidator.isValid(linkedMap) && PropertyValidator.isValid(linkedMap.get("jiraDependencies"))) {
				linkedAlmLinks = (List<ItemJiraDependency>) linkedMap.get("jiraDependencies");
			}
			if (Boolean.TRUE.equals(removeAlmLink)) {
				final User loggedInUser = UserContextUtil.getUserContext().getLoggedInUser();
				String almAccountId = savedItem.getSessionBoards().get(0).getSession().getAlmConfigurations().get(0).getAlmAccount().getId();
				if (PropertyValidator.isValid(linkedAlmLinks)) {
					final String jiraIssueLinkId = linkedAlmLinks.get(0).getJiraDependencyId();
					new Thread(new Runnable() {
						public void run() {
							almSyncServiceStatic.deleteIssueLinkInJira(jiraIssueLinkId, almAccountId, loggedInUser);
						}
					}).start();
				}
			}
		}
		return linkedAlmLinks;
	}

	/**
	 * Parses the userJson string into a map with Gson; without that entry an empty map is
	 * returned.
	 */
	public static Map<String, Object> getJiraUser(HashMap<String, Object> json){
		Map<String, Object> jiraUser = new HashMap<>();
		if (json != null && json.containsKey("userJson")) {
			Gson gson = new Gson();
			TypeToken<Map<String, Object>> T = new TypeToken<Map<String, Object>>() {};
			jiraUser = gson.fromJson((String) json.get("userJson"), T.getType());
		}
		return jiraUser;
	}
	
	  
	  /**
	   * Routes a Jira URL through the cloud gateway for the given cloud id, keeping everything
	   * from the first /rest on, query included. Example: a base followed by /rest/api/2/issue/X-1
	   * with cloud id abc becomes the gateway's /ex/jira/abc/rest/api/2/issue/X-1. A null cloud id
	   * or a URL without /rest is returned unchanged.
	   */
	  private static String getCouldIdURL(String URL, String cloudId) {
		  if(cloudId == null) {
			  return URL;
		  }
			int restIndex = URL.indexOf("/rest");
			    if (restIndex == -1) {
			        LOGGER.warn("URL does not contain '/rest', cannot construct cloudId URL: {}", URL);
			        return URL;
			    }
			    String path = URL.substring(restIndex);
			    return "https://api.atlassian.com/ex/jira/" + cloudId + path;
	}
	  
	  /**
		 * Fetch the accessible resources of the access token. Returns the raw response
		 * when resourceId is null, otherwise that attribute of the first resource.
		 * @return
		 */
		public static String getJiraAccessibleResourceAPI(String accessToken, String resourceId) throws Exception {
			String cloudId = null;
			HttpClient httpclient = HttpClients.createMinimal();
			HttpGet get = new HttpGet("https://api.atlassian.com/oauth/token/accessible-resources");
			get.setHeader("Authorization", "Bearer "+accessToken);
			get.setHeader("Accept", "application/json");
			try {
				// Uses a minimal client outside createRequest, so the SSL context and timeouts
				// from clientHttpRequestFactory do not apply. A non-200 status is logged and
				// yields null, as does an empty resource list. A missing attribute on the first
				// resource throws, and the exception is logged and rethrown.
				HttpResponse getResponse = httpclient.execute(get);
				String content = convertStreamToString(getResponse.getEntity().getContent());
				if(getResponse.getStatusLine().getStatusCode() == HttpStatus.OK.value()){
					if(resourceId == null) {
						return content;
					}
					JSONArray contentArray = new JSONArray(content); 
					if(contentArray.length() > 0) {
						JSONObject contentJson = contentArray.getJSONObject(0);
						cloudId = contentJson.getString(resourceId);
					} else {
						LOGGER.warn("Received empty accessible-resources array from Jira API.");
					}
				}else{
					LOGGER.error("Status: "+getResponse.getStatusLine().getStatusCode() + "Reason: "+ getResponse.getStatusLine().getReasonPhrase()) ;
					LOGGER.error(content);
				}
				return cloudId;
			} catch (Exception e) {
				LOGGER.error(StringUtils.getTraceString(e));
				throw e;
			}
		}


		/**
		 * Trades an authorization code for tokens at the cloud token endpoint. Returns either the
		 * token fields, with expires_in defaulting to 3600 and token_type to Bearer, or error and
		 * error_description with defaults. The reply body alone decides which map comes back, and
		 * a non-JSON reply throws. expiresAt is not computed here.
		 */
		public static  Map<String, Object> exchangeCodeForToken( String clientId, String clientSecret, String redirectUri, String code) throws Exception { 
			HttpClient httpclient = HttpClients.createDefault();
			HttpPost post = new HttpPost("https://auth.atlassian.com/oauth/token");
			JSONObject jsonObj = new JSONObject(); 
			jsonObj.put("grant_type", "authorization_code");
			jsonObj.put("client_id", clientId);
			jsonObj.put("client_secret", clientSecret);
			jsonObj.put("redirect_uri", redirectUri);
			jsonObj.put("code", code); 
			StringEntity entity = new StringEntity(jsonObj.toString());
			post.setEntity(entity);
			post.setHeader("Content-type", "application/json");

			HttpResponse postResponse = httpclient.execute(post);
			String content = convertStreamToString(postResponse.getEntity().getContent());
			JSONObject jsonObjResponse=new JSONObject(content);

			// Build response map with token info
			Map<String, Object> tokenMap = new HashMap<>();

			if (!jsonObjResponse.isNull("access_token")) {
				tokenMap.put("access_token", jsonObjResponse.getString("access_token"));
				tokenMap.put("refresh_token", jsonObjResponse.optString("refresh_token", null));
				tokenMap.put("expires_in", jsonObjResponse.optInt("expires_in", 3600));
				tokenMap.put("scope", jsonObjResponse.optString("scope", null));
				tokenMap.put("token_type", jsonObjResponse.optString("token_type", "Bearer"));
			} else {
				String error = jsonObjResponse.optString("error", "unknown_error");
				String errorDescription = jsonObjResponse.optString("error_description", "Token exchange failed");

				tokenMap.put("error", error);
				tokenMap.put("error_description", errorDescription);
			}

			return tokenMap;   	
		}

		/**
		 * Sends a request with a server OAuth 2.0 bearer token. It refreshes the token first when
		 * isInvalidAuthToken reports it missing an expiry or expired and the account has an id. A
		 * refreshed token is stored on the account and saved to the owner's profile credentials
		 * for non-admin accounts, or to the ALM account itself. The URL is used as given, without
		 * gateway rewriting.
		 */
		public static ClientHttpResponse executeJiraServerAuth2Request(AlmAccount almAccount, String url, HttpMethod method
				,String body) throws URISyntaxException, IOException {
			JiraOauthToken jiraOauthToken = almAccount.getJiraOauthToken();
			LOGGER.debug("[Auth2-Request] executeJiraServerAuth2Request: url={} method={} almAccountId={} isAdminAlm={}",
					url, method.name(), almAccount.getId(), almAccount.getAdminAlmAcc());
			LOGGER.debug("[Auth2-Request] Token state: expiresAt={} isInvalid={}",
					jiraOauthToken != null ? jiraOauthToken.getExpiresAt() : "null",
					jiraOauthToken != null ? isInvalidAuthToken(jiraOauthToken) : "null");
			//Check for refresh token if expired
			if (PropertyValidator.isValid(jiraOauthToken) && isInvalidAuthToken(jiraOauthToken) 
					&& PropertyValidator.isValid(almAccount.getId())) {
				LOGGER.debug("[Auth2-Request] Token expired. Attempting refresh. almAccountId={}", almAccount.getId());
				jiraOauthToken = refreshJiraAuthToken(jiraOauthToken, almAccount.getId());
				// refreshJiraAuthToken returns null on any failure, so this check catches every
				// failed refresh and reports 401 with advice to get a new token.
				if (!PropertyValidator.isValid(jiraOauthToken)) {
					LOGGER.error("[Auth2-Request] Token refresh FAILED. almAccountId={} expiresAt={} hasRefreshToken={}",
							almAccount.getId(),
							jiraOauthToken != null ? jiraOauthToken.getExpiresAt() : "null",
							jiraOauthToken != null && jiraOauthToken.getRefreshToken() != null);
					AlmError almError = new AlmError();
					almError.setAlmErrorMessage("Unable to refresh token. If the issue persists, please get a new OAuth token under Profile ALM Credentials tab.");
					almError.setHttpErrorCode(500);
					throw new BradevanJiraException(401, "Unable to get refresh token.", almError);
				}
				LOGGER.debug("[Auth2-Request] Token refreshed successfully. New expiresAt={}", jiraOauthToken.getExpiresAt());
				almAccount.setJiraOauthToken(jiraOauthToken);
				if(!almAccount.getAdminAlmAcc()) {
					LOGGER.debug("[Auth2-Request] Saving refreshed token to profile user. almAccountId={}", almAccount.getId());
					updateJiraOauthInAlmAccUser(almAccount.getId(), jiraOauthToken, almAccount.getOAuthTokenOwnerUserId());
				}else {
					LOGGER.debug("[Auth2-Request] Saving refreshed token to admin ALM account. almAccountId={}", almAccount.getId());
					updateJiraOauthInAlmAccount(jiraOauthToken, almAccount.getId());
				}
			}
			ClientHttpRequest request = createRequest(new URI(url), method);
			if(PropertyValidator.isValid(body)){
				request.getBody().write(body.getBytes(StandardCharsets.UTF_8));
			}
			String authorization = "Bearer "+jiraOauthToken.getAccessToken();
			request.getHeaders().add("Authorization", authorization);
			request.getHeaders().add("Content-Type", "application/json");
			request.getHeaders().add("Accept","application/json");
			LOGGER.debug(
					"executeJira Server Auth2 " + method.name() + " Request: " + "URL: " + url);
			return request.execute();
		}

		/**
		 *Execute Jira Cloud authentication request logic from the OAuth code 
		 * saved in almAccount through the code @param jiraOauthToken .
		 * @param almAccount
		 * @param URL
		 * @param method
		 * @param body
		 * @return
		 * @throws URISyntaxException
		 * @throws IOException
		 */
		protected static ClientHttpResponse executeJiraCloudAuthRequest(AlmAccount almAccount, String URL,
				HttpMethod method, String body) throws URISyntaxException, IOException {

			JiraOauthToken jiraOauthToken = almAccount.getJiraOauthToken();
			// The cloud id is read from the token before any refresh. When the token has none, it
			// is looked up from the account's accessible resources, and without one the call fails
			// with 401.
			String cloudId =  jiraOauthToken.getCloudId();
			//Check for refresh token if expired
			if(PropertyValidator.isValid(jiraOauthToken) && !isValidCloudToken(jiraOauthToken) 
				&& PropertyValidator.isValid(almAccount.getId())){
				jiraOauthToken = refreshJiraAuthToken(jiraOauthToken, almAccount.getId());
				if(!PropertyValidator.isValid(jiraOauthToken)) {
					AlmError almError = new AlmError(); 
					almError.setAlmErrorMessage("Unable to get refresh token.");
					almError.setHttpErrorCode(500);
					throw new BradevanJiraException(401, "Unable to get refresh token.", almError);
				}
			    // After a refresh, the token is saved to the owner's profile for tagged-user
			    // accounts and to the ALM account otherwise. This path keys on the tagged flag,
			    // while the server path keys on the admin flag.
			    if(almAccount.getIsTaggedUser()) {
			         updateJiraOauthInAlmAccUser(almAccount.getId(), jiraOauthToken, almAccount.getOAuthTokenOwnerUserId());
				}else {
					 updateJiraOauthInAlmAccount(jiraOauthToken, almAccount.getId());
				}
			}
			if(!PropertyValidator.isValid(cloudId)) {
				cloudId = ALMSyncServiceImpl.getJiraAccessibleResource(almAccount, "");
			}
			if(!PropertyValidator.isValid(cloudId)) {
				throw new BradevanJiraException(401, "Unauthorized token - could not find cloud ID.");
			}
			String url = getCouldIdURL(URL,cloudId);
			ClientHttpRequest request = createRequest(new URI(url), method);
			if(PropertyValidator.isValid(body)){
				request.getBody().write(body.getBytes(StandardCharsets.UTF_8));
			}
			String authorization = "Bearer "+jiraOauthToken.getAccessToken();
			request.getHeaders().add("Authorization", authorization);
			request.getHeaders().add("Content-Type", "application/json");
			request.getHeaders().add("Accept","application/json");
			LOGGER.debug(
					"executeJira Cloud " + method.name() + " Request: " + "URL: " + url);
			return request.execute();
		}

		/**
		 *Refresh jira Auth token which will be used in 
		 * @LINK executeJiraCLoudAuthRequest.
		 * @param jiraOauthToken
		 * @param almAccountId
		 */
		public static JiraOauthToken refreshJiraAuthToken(JiraOauthToken jiraOauthToken, String almAccountId){
			LOGGER.debug("[Auth2-Refresh] refreshJiraAuthToken called. almAccountId={} expiresAt={}",
					almAccountId, jiraOauthToken != null ? jiraOauthToken.getExpiresAt() : "null");
			// Client id and secret come from the account loaded from the repository, while the
			// refresh token comes from the passed token, which is updated in place on success and
			// returned. Null means the account lacks a token or client id, the reply held an
			// error, or the call threw.
			AlmAccount alm = almAccountRepo.findById(almAccountId);
			boolean isError = false;
			if(PropertyValidator.isValid(alm.getJiraOauthToken()) 
					&& PropertyValidator.isValid(alm.getClientId())){
				boolean isCloud = alm.getJiraOauthToken().isCloud();
				LOGGER.debug("[Auth2-Refresh] isCloud={} hasClientId={} almUrl={}",
						isCloud, PropertyValidator.isValid(alm.getClientId()), alm.getUrl());
				try {
					HttpClient httpclient = HttpClients.createMinimal();
					HttpPost post;
					// Cloud sends a JSON refresh_token grant to the cloud token endpoint. Server
					// sends the same values as URL parameters to the account's
					// /rest/oauth2/latest/token path, with a form content type and no body.
					if(isCloud){
						post = new HttpPost("https://auth.atlassian.com/oauth/token");
						JSONObject jsonObj = new JSONObject(); 
						jsonObj.put("grant_type", "refresh_token");
						jsonObj.put("client_id",alm.getClientId());
						jsonObj.put("client_secret", alm.getSecretKey());
						jsonObj.put("refresh_token", jiraOauthToken.getRefreshToken());
						post.setHeader("Content-type", "application/json");
						StringEntity entity = new StringEntity(jsonObj.toString());
						post.setEntity(entity);
					}else{
						//generate refresh token url
						String url = alm.getUrl()+"/rest/oauth2/latest/token?client_id="+alm.getClientId()+"&client_secret="+alm.getSecretKey()+
								"&refresh_token="+ jiraOauthToken.getRefreshToken()+"&grant_type="+"refresh_token"+"&redirect_uri="+
								alm.getJiraAuthRedirectURL();
						post = new HttpPost(url);
						post.setHeader("Content-type", "application/x-www-form-urlencoded");
					}
					LOGGER.debug("[Auth2-Refresh] Sending refresh token request.");
					HttpResponse response = httpclient.execute(post);
					String content = convertStreamToString(response.getEntity().getContent());
					LOGGER.debug("[Auth2-Refresh] Refresh response status={}", response.getStatusLine().getStatusCode());
					JSONObject responseJson = new JSONObject(content);
					// An error reply is logged with its description, and the method then returns
					// null.
					if (responseJson.has("error")) {
						isError = true;
						LOGGER.error("[Auth2-Refresh] Refresh FAILED. almAccountId={} error={} description={}",
								almAccountId, responseJson.getString("error"), responseJson.getString("error_description"));
					} else {
						// A reply with neither error nor access_token leaves the token unchanged
						// and still returns it. A new expiry is computed from expires_in, e.g.
						// 3600 gives one hour from now, and a server token is marked AUTH_2_0.
						if (responseJson.has("access_token")) {
							String expiresAt = getJiraTokenExpiry(String.valueOf(responseJson.get("expires_in")));
							jiraOauthToken.setAccessToken(responseJson.getString("access_token"));
							jiraOauthToken.setRefreshToken(responseJson.getString("refresh_token"));
							jiraOauthToken.setExpiresAt(expiresAt);
							jiraOauthToken.setScope(responseJson.getString("scope"));
							LOGGER.debug("[Auth2-Refresh] Refresh SUCCESS. almAccountId={} newExpiresAt={}", almAccountId, expiresAt);

							if (!isCloud) {
								jiraOauthToken.setServerAuthType(JiraOauthToken.ServerAuthType.AUTH_2_0);
							}
						}
					}
				} catch (Exception ex) {
					isError = true;
					LOGGER.error("[Auth2-Refresh] Exception during refresh. almAccountId={}\n{}",
							almAccountId, StringUtils.getTraceString(ex));
				}
			}else {
				LOGGER.error("[Auth2-Refresh] Cannot refresh: almAccount has no token or clientId. almAccountId={} hasToken={} hasClientId={}",
						almAccountId, PropertyValidator.isValid(alm.getJiraOauthToken()), PropertyValidator.isValid(alm.getClientId()));
				isError = true;
			}
			LOGGER.debug("[Auth2-Refresh] Returning. almAccountId={} isError={}", almAccountId, isError);
			return isError ? null : jiraOauthToken;
		}


		/**
		 * True when any of the named attributes is missing or invalid in the map; an empty name
		 * list gives false.
		 */
		public static boolean isInCompleteJiraAuthToken(Map<String, String> jiraOauthTokenMap, String[] tokenAttributeNames) {
			boolean isInCompleteJiraAuthToken = false;
			for(String attributeName : tokenAttributeNames) {
				if(!PropertyValidator.isValid(jiraOauthTokenMap.get(attributeName))) {
					isInCompleteJiraAuthToken = true;
				}
			}
			return isInCompleteJiraAuthToken;
		}


		/**
		 * Treats the token as invalid unless its expiresAt text parses and lies after the current
		 * local time, so a missing expiry counts as invalid. Both times carry no zone and are read
		 * from the JVM's local clock.
		 */
		public static boolean isInvalidAuthToken(JiraOauthToken jiraOauthToken) {
			boolean isInvalid = true;
			String expireAt = jiraOauthToken.getExpiresAt();
			if(PropertyValidator.isValid(expireAt)) {
				LocalDateTime tokenExpiresAt = LocalDateTime.parse(expireAt);
				LocalDateTime now = LocalDateTime.now();
				if(tokenExpiresAt.compareTo(now) > 0) {
					isInvalid = false;
				}
			}
			return isInvalid;
		}
		
		
		/**
		 * The same test with the opposite result: valid only when a stored expiry is still in the
		 * future.
		 */
		public static boolean isValidCloudToken(JiraOauthToken jiraOauthToken) {
			Boolean isValid = false;
			String expireAt = jiraOauthToken.getExpiresAt();
			if(PropertyValidator.isValid(expireAt)) {
				LocalDateTime tokenExpiresAt = LocalDateTime.parse(expireAt);
				LocalDateTime now = LocalDateTime.now();
				if(tokenExpiresAt.compareTo(now) > 0) {
					isValid = true;
				}
			}
			
			return isValid;
			
		}

		/**
		 * Builds a token from a map with keys accessToken, refreshToken, expiresAt, scope, isCloud
		 * and cloudId. isCloud is read through getBooleanValue, and any token that is not cloud is
		 * marked as server OAuth 2.0.
		 */
		public static JiraOauthToken parseJiraAuthTokenMap (Map<String, String> jiraOauthTokenMap) {
			JiraOauthToken jiraOauthToken = new JiraOauthToken();
			jiraOauthToken.setAccessToken(jiraOauthTokenMap.get("accessToken"));
			jiraOauthToken.setRefreshToken(jiraOauthTokenMap.get("refreshToken"));
			jiraOauthToken.setExpiresAt(jiraOauthTokenMap.get("expiresAt"));
			jiraOauthToken.setScope(jiraOauthTokenMap.get("scope"));
			jiraOauthToken.setCloud(getBooleanValue(jiraOauthTokenMap.get("isCloud")));
			//handle cloud
			jiraOauthToken.setCloudId(jiraOauthTokenMap.get("cloudId"));
			if (!jiraOauthToken.isCloud()) {
				jiraOauthToken.setServerAuthType(JiraOauthToken.ServerAuthType.AUTH_2_0);
			}
			return jiraOauthToken;
		}

		/**
		 * Accepts a Boolean, or a String where only true in any letter case gives true; other
		 * types and invalid values give false.
		 */
		public static boolean getBooleanValue(Object value) {
			boolean booleanValue = false;
			if (PropertyValidator.isValid(value)) {
				if (value instanceof Boolean) {
					booleanValue = (boolean) value;
				} else if (value instanceof String) {
					booleanValue = Boolean.parseBoolean((String) value);
				}
			}
			return booleanValue;
		}
		
		/**
		 * Loads the account by id, replaces its token and saves it, so the stored account is
		 * updated, not the caller's copy.
		 */
		public static void updateJiraOauthInAlmAccount(JiraOauthToken jiraOauthToken, String almAccId) {
			AlmAccount almAccount = almAccountRepo.findById(almAccId);
			almAccount.setJiraOauthToken(jiraOauthToken);
			almAccountRepo.save(almAccount);
		}
		
		/**
		 * Do Update jira Oauth Token In AlmUserAcc through given Account id and given jiraOauthToken.
		 * @param almAccountId
		 * @param jiraOauthToken
		 * @param oAuthTokenOwnerUserId
		 */
		public static void updateJiraOauthInAlmAccUser(String almAccountId, JiraOauthToken jiraOauthToken, String oAuthTokenOwnerUserId) {
			if(!PropertyValidator.isValid(oAuthTokenOwnerUserId)) {
				throw new IllegalArgumentException("OAuth token owner user id cannot be null or empty");
			}
			LOGGER.info("[Update Jira OAuth Token In Profile] => oAuthTokenOwnerUserId provided, searching userId "+oAuthTokenOwnerUserId+" from DB to update token.");
			// The owner is loaded by id, and getUserAlmCredntials loads the user again to find the
			// credential. The user is saved even when no credential matched, while an unknown
			// owner changes nothing.
			User user = userRepe.findOne(oAuthTokenOwnerUserId);
			if(PropertyValidator.isValid(user)) {
				LOGGER.info("Updating token for currently logged in user: "+user.getUserName());
				AlmAccUser almAccUser = getUserAlmCredntials(almAccountId, user);
				if (PropertyValidator.isValid(almAccUser)) {
					// Matching is by ALM account id, so every credential in this copy for that
					// account receives the same token object.
					List<AlmAccUser> almCredentials = user.getAlmCredentials().stream().map(almCred -> {
						if (almCred.getAlmAccId().equals(almAccUser.getAlmAccId())) {
							almCred.setJiraOauthToken(jiraOauthToken);
						}
						return almCred;
					}).collect(Collectors.toList());
				    user.setAlmCredentials(almCredentials);
				}
				userRepe.save(user);
			}
		}
    
		/**
		 * Convert Stream Of BYTE into a String . 
		 * @param is
		 * @return String
		 */
		@SuppressWarnings("resource")
		public static String convertStreamToString(InputStream is) {
			// Lines are joined with no separator, so line breaks are dropped: a then b on two
			// lines becomes ab. The stream is not closed here and is also kept in the static field
			// is.
			JiraUtils.is = is;
			try {
				BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				return br.lines().collect(Collectors.joining());
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return null;
			}
		}

		/**
		 * Returns the expiry as ISO local date-time text, now plus expiresIn seconds, which is the
		 * text stored as expiresAt. Non-numeric input throws NumberFormatException.
		 */
		public static String getJiraTokenExpiry(String expiresIn){
			java.time.LocalDateTime tokenExpiresAt = java.time.LocalDateTime.now().plus(Duration.of(Long.parseLong(expiresIn), ChronoUnit.SECONDS));
			return tokenExpiresAt.toString();
		}
		
		/**
		 * Reloads the user by id so stored credentials are searched, returning the first
		 * credential for the ALM account or null.
		 */
		public static AlmAccUser getUserAlmCredntials(String almAccountId, User user) {
			user = userRepe.findOne(user.getId());
			if (PropertyValidator.isValid(user.getAlmCredentials())) {
				for (AlmAccUser userCreds : user.getAlmCredentials()) {
					if (almAccountId.equals(userCreds.getAlmAccId())) {
						return userCreds;
					}
				}
			}
			return null;
		}
 
		/**
		 * Converts HTML to Jira wiki markup by walking the body with jsoup. head writes text and
		 * opening markers, and tail writes closing markers, so bold text hi becomes *hi* and a
		 * link to x reading docs becomes [docs|x]. Elements not listed add only their text, and
		 * the result is trimmed.
		 */
		public static String convertHtmlJiraMarkup(String html) throws IOException, InterruptedException {
		        org.jsoup.nodes.Document doc = Jsoup.parse(html);
		        
		        // Use a visitor to traverse the document tree
		        StringBuilder wiki = new StringBuilder();
		        
		        doc.body().traverse(new org.jsoup.select.NodeVisitor() {
		            @Override
		            public void head(org.jsoup.nodes.Node node, int depth) {
		                // Handle text nodes
		                if (node instanceof org.jsoup.nodes.TextNode) {
		                    wiki.append(((org.jsoup.nodes.TextNode) node).text());
		                } 
		                else if (node instanceof org.jsoup.nodes.Element) {
		                    org.jsoup.nodes.Element el = (org.jsoup.nodes.Element) node;
		                    
		                    switch (el.tagName()) {
		                        case "strong": case "b":
		                            wiki.append("*");  // Bold
		                            break;
		                        case "em": case "i":
		                            wiki.append("_");  // Italic
		                            break;
		                        case "u":
		                            wiki.append("+");  // Underline
		                            break;
		                        case "del":
		                            wiki.append("-");  // Strikethrough
		                            break;
		                        case "h1":
		                            wiki.append("");  // H1
		                            break;
		                        case "h2":
		                            wiki.append("");  // H2
		                            break;
		                        case "h3":
		                            wiki.append("");  // H3
		                            break;
		                        case "li":
		                            Element parent = el.parent();
		                            if (parent.tagName().equals("")) {
		                                wiki.append("\n* ");
		                            } else if (parent.tagName().equals("")) {
		                                wiki.append("\n# ");
		                            }
		                            break;
		                        case "a":
		                            wiki.append("[");  // Link start
		                            break;
		                        case "br":
		                            wiki.append("\n");  // Line break
		                            break;
		                        // A paragraph adds a blank line unless the text already ends with
		                        // one, which avoids doubling blank lines between consecutive
		                        // paragraphs.
		                        case "p":
		                            // Only add a newline if the last character is not already a newline
		                            if (!wiki.toString().endsWith("\n\n")) {
		                                wiki.append("\n\n");  // Paragraph
		                            }
		                            break;
		                        // Images become their src wrapped in exclamation marks.
		                        case "img":
		                            wiki.append("!");
		                            wiki.append(el.attr("src"));  // Image
		                            wiki.append("!");
		                            break;
		                    }
		                }
		            }

					@Override
					public void tail(Node node, int depth) {
						 // Handle end tags
		                if (node instanceof org.jsoup.nodes.Element) {
		                    org.jsoup.nodes.Element el = (org.jsoup.nodes.Element) node;
		                    
		                    // Closing markers mirror the opening ones; a link closes with |, its
		                    // href, then ].
		                    switch (el.tagName()) {
		                        case "a":
		                            wiki.append("|").append(node.attr("href")).append("]");  // Link end
		                            break;
		                        case "strong": case "b":
		                            wiki.append("*");  // Bold
		                            break;
		                        case "em": case "i":
		                            wiki.append("_");  // Italic
		                            break;
		                        case "u":
		                            wiki.append("+");  // Underline
		                            break;
		                        case "del":
		                            wiki.append("-");  // Strikethrough
		                            break;
		                    }
		                }
					}
		        });
		        return wiki.toString().trim();
			
		}

		/**
		 * For server Jira, the v3 jql search endpoint is swapped for the v2 search endpoint and
		 * the body is adjusted in place. nextPageToken and fieldsByKeys are removed, validateQuery
		 * is set to the text false, and startAt is added unless it is -1. Cloud requests and other
		 * endpoints pass through unchanged.
		 */
		public static String decideSearchAPI(String endPoint, boolean isCloud,JSONObject body,  int startAt) {
			if(!isCloud && endPoint.equals("/rest/api/3/search/jql")) {
				endPoint = "/rest/api/2/search";
				body.remove("nextPageToken");
				body.remove("fieldsByKeys");
				body.put("validateQuery", "false");
 				if( startAt !=-1) {
					body.put("startAt", startAt);
				}
			} 
			return endPoint;
		}

		/**
		 * Instance method, since it needs the injected Environment. It fetches summary, status and
		 * issue type for a comma-separated key list through the v3 jql search. The JQL is
		 * URL-encoded, e.g. issuekey in (A-1,A-2) becomes issuekey+in+%28A-1%2CA-2%29. Any failure
		 * is logged and answered with a JSON object holding an empty issues array.
		 */
		public String getIssuesByKeys(String keys, AlmAccount almAccount) {
			try {
				String jql = "issuekey in (" + keys + ")";
				String encodedJql = URLEncoder.encode(jql, "UTF-8");
				String endpoint = "/rest/api/3/search/jql";
				String params = "?jql=" + encodedJql + 
				                "&expand=changelog,names,schema,transitions,operations,editmeta,&fields=summary,status,issuetype";
				
				return executeJiraGetRequest(endpoint, almAccount.getUsername(), almAccount.getPassword(), almAccount, params,env);
			} catch (Exception e) {
				LOGGER.error("Error fetching Jira issues by keys: {}", e.getMessage(), e);
				return "{\"issues\": []}";
			}
		}
		

}
