/*
 * Holds the settings for one tracker connection: its address, login details, OAuth keys and
 * tokens, Jira field mappings and a set of flags. An instance can be built empty, from an id, from
 * a Mongo BasicDBObject that supplies only a few strings, or from the long field list that
 * copyWithoutPwd uses to make a copy without credentials. Several getters derive their result
 * instead of returning the stored field: getAlmURL rewrites almURL from jiraAuthRedirectURL or
 * url, the epic clause getters fall back to the labels, usePAT chooses between the account and
 * profile flags, and cloud parses the host out of url. Fields marked with Spring Data's @Transient
 * carry per-request state, such as API credentials and the tagged-user flag, that is not mapped to
 * storage.
 */
package com.bradevan.safe.persistence.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.mongodb.BasicDBObject;
import com.bradevan.safe.alm.jira.bo.JiraField;
import com.bradevan.safe.alm.jira.bo.JiraIssueLinkType;
import com.bradevan.safe.alm.jira.bo.JiraItemFilter;
import com.bradevan.safe.utils.DBUtils;
import com.bradevan.safe.utils.EqualsHashCodeHelper;
import com.bradevan.safe.utils.PropertyValidator;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.data.annotation.Transient;

/**
 * The id, createdBy, createdOn, updatedBy and updatedOn fields come from BaseEntity, and equals
 * and hashCode both depend on BaseEntity's versions first.
 */
public class AlmAccount extends BaseEntity {

	/**
	 * Stored in jiraAuthType. Nothing in this class branches on its value.
	 */
	public static enum JiraAuthType {
		Token, Credentials, Auth, CloudAuth, ServerAuth2, AUTH_2_0_3LO
	}

	/**
	 * Kept in authType, which is a separate field from jiraAuthType. The two are set independently
	 * and never derived from each other here.
	 */
	public enum AuthType {
		Token, Auth, EntraId
	}

	/**
	 * A free-form string, not an enum. It is set by the three-argument constructor, the field-list
	 * constructor and the DBObject constructor (key "type").
	 */
	private String type;

	private String name;

	private String url;

	private String username;

	/**
	 * Jackson reads this from incoming JSON but never writes it back out.
	 */
	@JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
	private String password;

	private String webhookURL;

	private Integer webhookId;

	/**
	 * The two API credential fields live in memory only and are never stored with the account.
	 */
	@Transient
	private String usernameForApi;

	@Transient
	private String passwordForApi;

	/**
	 * Initialised to FALSE rather than null, and copyWithoutPwd carries its value over to the
	 * copy.
	 */
	private Boolean isPrivate = Boolean.FALSE;

	/**
	 * Chooses which PAT flag usePAT reads. Because it is transient, every loaded instance starts
	 * as FALSE, so usePAT reads isPatOn until a caller sets this flag.
	 */
	@Transient
	private Boolean isTaggedUser = Boolean.FALSE;

	/**
	 * Because this field is transient, every loaded or newly built instance starts as TRUE until
	 * something sets it.
	 */
	@Transient
	private Boolean isAdminAlmAcc = Boolean.TRUE;

	@Transient
	private String OAuthTokenOwnerUserId = null;

	/**
	 * Defaults to TRUE on every new instance, including those built by the DBObject constructor,
	 * which does not read this key.
	 */
	private Boolean isActive = Boolean.TRUE;

	private JiraOauthToken jiraOauthToken;

	private String clientId;

	/**
	 * Write-only in JSON, like the password.
	 */
	@JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
	private String secretKey;

	private String authUrl;

	private JiraField storyPointField;

	private JiraField nextGenStoryPointField;

	private JiraField dueDateField;

	private JiraField startDateField;

	private JiraField endDateField;

	private String atlassianHostDomainId;

	/**
	 * These primitive booleans are set from Boolean.FALSE through unboxing, so they start as false
	 * and can never be null, unlike the Boolean fields.
	 */
	private boolean usingJiraConnect = Boolean.FALSE;

	private boolean isTokenBased = Boolean.FALSE;

	private boolean debug = Boolean.FALSE;

	/**
	 * Transient, so it must be filled in per request. copyWithoutPwd passes the same list
	 * reference to the copy.
	 */
	@Transient
	private List<JiraItemFilter> jiraItemFilters;

	private boolean byPassJiraUserMatch = false;

	private List<JiraIssueLinkType> jiraIssueLinkTypes;

	/**
	 * Default Jira field names, used until the account stores its own values.
	 */
	private String jiraEpicLinkLabel = "Epic Link";

	/**
	 * The clause getters return this value only when PropertyValidator accepts it. Otherwise they
	 * return the matching label field.
	 */
	private String jiraEpicLinkClause = "Epic Link";

	private String jiraEpicNameLabel = "Epic Name";

	private String jiraEpicNameClause = "Epic Name";

	private String jiraEpicColor = "Epic Color";

	private String jiraIssueColor = "Issue Color";

	/**
	 * Null by default, since only the setter assigns it.
	 */
	private JiraAuthType jiraAuthType;

	private AuthType authType;

	private Boolean forceUsingAuth = Boolean.FALSE;

	private String jiraOauthconsumerKey;

	private String jiraOauthprivateKey;

	private String jiraOauthCallbackKey;

	private String jiraAuthRedirectURL;

	/**
	 * Not a stable stored value: getAlmURL overwrites it on every call, so any value from the
	 * DBObject constructor or setAlmURL lasts only until the next getAlmURL call.
	 */
	private String almURL;

	/**
	 * Read by URL(String) to recognise a self link that ends in this id, and carried over by
	 * copyWithoutPwd.
	 */
	private String cloudId;
	/**
	 * A Boolean with no default, so it stays null unless set. copyWithoutPwd passes the null
	 * through unchanged.
	 */
	private Boolean isScopedToken;

	@Transient
	private Boolean isSelectedOnResync;

	/**
	 * Stored as given. No method here reads its keys or values.
	 */
	private Map<String, String> testingWebhookForTFS;

	private AzureOAuthToken azureOAuthToken;

	private String directoryId;

	private Boolean excludeMiscStatuses = Boolean.FALSE;
	
	/**
	 * Null counts as off in usePAT, the same as FALSE.
	 */
	private Boolean isPatOn;

	/**
	 * Transient, and read by usePAT only when isTaggedUser is TRUE.
	 */
	@Transient
	private Boolean isPatOnProfile;

	/**
	 * Null unless set. No method here adds a default list.
	 */
	private List<String> dependencyLinkTypes;

	/**
	 * Leaves every field at its declared default: for example, isActive and isAdminAlmAcc are TRUE
	 * and the epic labels hold their default names.
	 */
	public AlmAccount() {
		super();
	}

	public AlmAccount(String id) {
		super(id);
	}

	/**
	 * The id goes to BaseEntity through super. The type and name strings are stored as given, with
	 * no checks.
	 */
	public AlmAccount(String id, String almAccountType, String name) {
		super(id);
		this.type = almAccountType;
		this.name = name;
	}

	/**
	 * Reads only the id and a few strings. Every other field keeps its declared default. The
	 * almURL key is read after almUrl and overwrites it, and getAlmURL recomputes the field in any
	 * case.
	 */
	public AlmAccount(BasicDBObject dbObj) {
		// Runs before the string reads. The field initialisers have already applied the declared
		// defaults, so fields not read here still hold them.
		this.id = DBUtils.getIdFromDBObject(dbObj);
		this.type = dbObj.getString("type");
		this.name = dbObj.getString("name");
		this.url = dbObj.getString("url");
		this.username = dbObj.getString("username");
		this.almURL = dbObj.getString("almUrl");
		this.jiraAuthRedirectURL = dbObj.getString("jiraAuthRedirectURL");
		this.almURL = dbObj.getString("almURL");
	}

	/**
	 * Credentials, keys and tokens are not parameters, so instances built here never carry them.
	 */
	public AlmAccount(String type, String name, String url, String userName, String webhookURL, JiraField storyPointField,
			JiraField nextGenStoryPointField, JiraField dueDateField, String atlassianHostDomainId,
			boolean usingJiraConnect, List<JiraItemFilter> jiraItemFilters) {
		// No super call with an id, so the id stays unset here. copyWithoutPwd sets it right after
		// construction.
		this.type = type;
		this.name = name;
		this.url = url;
		this.username = userName;

		this.webhookURL = webhookURL;

		this.storyPointField = storyPointField;
		this.nextGenStoryPointField = nextGenStoryPointField;
		this.dueDateField = dueDateField;

		this.atlassianHostDomainId = atlassianHostDomainId;

		this.usingJiraConnect = usingJiraConnect;

		this.jiraItemFilters = jiraItemFilters;
	}

	/**
	 * Builds a copy without the password, secretKey, consumer and private keys, and OAuth tokens.
	 * Fields not set below stay at their declared defaults in the copy. The jiraItemFilters list
	 * is passed by reference, so both objects share it.
	 */
	public AlmAccount copyWithoutPwd() {
		// Only storyPointField, nextGenStoryPointField and dueDateField go through the
		// constructor. startDateField and endDateField are not copied and stay null in the copy.
		AlmAccount jiraAcc = new AlmAccount(type, name, url, username, webhookURL, storyPointField,
				nextGenStoryPointField, dueDateField, atlassianHostDomainId, usingJiraConnect, jiraItemFilters);
		jiraAcc.setId(this.id);
		// Only the labels are copied. The clause fields stay at their defaults in the copy.
		jiraAcc.setJiraEpicLinkLabel(this.jiraEpicLinkLabel);
		jiraAcc.setJiraEpicNameLabel(this.jiraEpicNameLabel);
		// The audit fields, the redirect URL, cloudId and isScopedToken are copied next. The
		// copy's getAlmURL then gives the same result, because it depends only on
		// jiraAuthRedirectURL and url, and both are copied.
		jiraAcc.setIsPrivate(this.isPrivate);
		jiraAcc.setCreatedBy(this.createdBy);
		jiraAcc.setCreatedOn(this.createdOn);
		jiraAcc.setUpdatedBy(this.updatedBy);
		jiraAcc.setUpdatedOn(this.updatedOn);
		jiraAcc.setJiraAuthRedirectURL(this.jiraAuthRedirectURL);
		jiraAcc.setCloudId(this.cloudId);
		jiraAcc.setIsScopedToken(this.isScopedToken);
		// isActive, isPatOn, authType, jiraAuthType, clientId, webhookId and the colour fields are
		// not set, so the copy has their defaults (for example isActive TRUE, isPatOn null).
		return jiraAcc;
	}

	/**
	 * A tagged user follows the profile flag, and any other user follows the account flag. Null
	 * counts as false. For example, with isTaggedUser TRUE, isPatOn TRUE and isPatOnProfile null,
	 * the result is false.
	 */
	public boolean usePAT() {
		// A null isTaggedUser is not TRUE, so it takes the else branch. For example, with
		// isTaggedUser null and isPatOn TRUE, the result is true.
		if (Boolean.TRUE.equals(isTaggedUser)) {
			if (Boolean.TRUE.equals(isPatOnProfile)) {
				return true;
			}
		} else {
			if (Boolean.TRUE.equals(isPatOn)) {
				return true;
			}
		}
		return false;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	@JsonIgnore
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUsernameForApi() {
		return usernameForApi;
	}

	public void setUsernameForApi(String usernameForApi) {
		this.usernameForApi = usernameForApi;
	}

	public String getPasswordForApi() {
		return passwordForApi;
	}

	public void setPasswordForApi(String passwordForApi) {
		this.passwordForApi = passwordForApi;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public List<JiraItemFilter> getJiraItemFilters() {
		return jiraItemFilters;
	}

	public void setJiraItemFilters(List<JiraItemFilter> jiraItemFilters) {
		this.jiraItemFilters = jiraItemFilters;
	}

	public String getWebhookURL() {
		return webhookURL;
	}

	public void setWebhookURL(String webhookURL) {
		this.webhookURL = webhookURL;
	}

	public JiraField getStoryPointField() {
		return storyPointField;
	}

	public void setStoryPointField(JiraField storyPointField) {
		this.storyPointField = storyPointField;
	}

	/**
	 * The getter name drops the "is" prefix, unlike getIsPrivate and getIsTaggedUser. Transient,
	 * so a loaded instance reports TRUE until setAdminAlmAcc is called.
	 */
	public Boolean getAdminAlmAcc() {
		return isAdminAlmAcc;
	}

	public void setAdminAlmAcc(Boolean adminAlmAcc) {
		this.isAdminAlmAcc = adminAlmAcc;
	}

	public JiraField getNextGenStoryPointField() {
		return nextGenStoryPointField;
	}

	public void setNextGenStoryPointField(JiraField nextGenStoryPointField) {
		this.nextGenStoryPointField = nextGenStoryPointField;
	}

	public JiraField getDueDateField() {
		return dueDateField;
	}

	public void setDueDateField(JiraField dueDateField) {
		this.dueDateField = dueDateField;
	}

	public boolean isUsingJiraConnect() {
		return usingJiraConnect;
	}

	public void setUsingJiraConnect(boolean usingJiraConnect) {
		this.usingJiraConnect = usingJiraConnect;
	}

	public String getAtlassianHostDomainId() {
		return atlassianHostDomainId;
	}

	public void setAtlassianHostDomainId(String atlassianHostDomainId) {
		this.atlassianHostDomainId = atlassianHostDomainId;
	}

	/**
	 * Leaves out the password, secretKey, keys and tokens, and skips null fields.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("AlmAccount [");
		// usingJiraConnect is a primitive and is always printed. dueDateField, the last entry,
		// adds no separator after itself.
		if (name != null) {
			builder.append("name=");
			builder.append(name);
			builder.append(", ");
		}

		builder.append("usingJiraConnect=");
		builder.append(usingJiraConnect);
		builder.append(", ");

		if (username != null) {
			builder.append("username=");
			builder.append(username);
			builder.append(", ");
		}

		if (url != null) {
			builder.append("url=");
			builder.append(url);
			builder.append(", ");
		}

		if (atlassianHostDomainId != null) {
			builder.append("atlassianHostDomainId=");
			builder.append(atlassianHostDomainId);
			builder.append(", ");
		}

		if (type != null) {
			builder.append("type=");
			builder.append(type);
			builder.append(", ");
		}

		if (jiraItemFilters != null) {
			builder.append("jiraItemFilters=");
			builder.append(jiraItemFilters);
			builder.append(", ");
		}

		if (webhookURL != null) {
			builder.append("webhookURL=");
			builder.append(webhookURL);
			builder.append(", ");
		}

		if (storyPointField != null) {
			builder.append("storyPointField=");
			builder.append(storyPointField);
			builder.append(", ");
		}

		if (dueDateField != null) {
			builder.append("dueDateField=");
			builder.append(dueDateField);
		}
		builder.append("]");
		return builder.toString();
	}

	public boolean isByPassJiraUserMatch() {
		return byPassJiraUserMatch;
	}

	public void setByPassJiraUserMatch(boolean byPassJiraUserMatch) {
		this.byPassJiraUserMatch = byPassJiraUserMatch;
	}

	public List<JiraIssueLinkType> getJiraIssueLinkTypes() {
		return jiraIssueLinkTypes;
	}

	public void setJiraIssueLinkTypes(List<JiraIssueLinkType> jiraIssueLinkTypes) {
		this.jiraIssueLinkTypes = jiraIssueLinkTypes;
	}

	public String getJiraEpicLinkLabel() {
		return jiraEpicLinkLabel;
	}

	public void setJiraEpicLinkLabel(String jiraEpicLinkLabel) {
		this.jiraEpicLinkLabel = jiraEpicLinkLabel;
	}

	public String getJiraEpicNameLabel() {
		return jiraEpicNameLabel;
	}

	public void setJiraEpicNameLabel(String jiraEpicNameLabel) {
		this.jiraEpicNameLabel = jiraEpicNameLabel;
	}

	/**
	 * Falls back to the label when PropertyValidator rejects the clause, so the label also serves
	 * as the clause name.
	 */
	public String getJiraEpicLinkClause() {
		// For example, if jiraEpicLinkClause has been set to a value that PropertyValidator
		// rejects and the label is "Epic Link", this returns "Epic Link". A copy from
		// copyWithoutPwd has the default clause, so it returns either that default or its copied
		// label.
		if (!PropertyValidator.isValid(jiraEpicLinkClause)) {
			return jiraEpicLinkLabel;
		}
		return jiraEpicLinkClause;
	}

	public void setJiraEpicLinkClause(String jiraEpicLinkClause) {
		this.jiraEpicLinkClause = jiraEpicLinkClause;
	}

	/**
	 * Same fallback as the epic link clause, using the epic name label.
	 */
	public String getJiraEpicNameClause() {
		// Uses jiraEpicNameLabel, not the epic link label, as the fallback.
		if (!PropertyValidator.isValid(jiraEpicNameClause)) {
			return jiraEpicNameLabel;
		}
		return jiraEpicNameClause;
	}

	public void setJiraEpicNameClause(String jiraEpicNameClause) {
		this.jiraEpicNameClause = jiraEpicNameClause;
	}

	public boolean isTokenBased() {
		return isTokenBased;
	}

	public void setTokenBased(boolean isTokenBased) {
		this.isTokenBased = isTokenBased;
	}

	public Boolean getIsPrivate() {
		return isPrivate;
	}

	public void setIsPrivate(Boolean isPrivate) {
		this.isPrivate = isPrivate;
	}

	public Boolean getIsTaggedUser() {
		return isTaggedUser;
	}

	public void setIsTaggedUser(Boolean isTaggedUser) {
		this.isTaggedUser = isTaggedUser;
	}

	public JiraOauthToken getJiraOauthToken() {
		return jiraOauthToken;
	}

	public void setJiraOauthToken(JiraOauthToken jiraOauthToken) {
		this.jiraOauthToken = jiraOauthToken;
	}

	public String getJiraOauthconsumerKey() {
		return jiraOauthconsumerKey;
	}

	public void setJiraOauthconsumerKey(String jiraOauthconsumerKey) {
		this.jiraOauthconsumerKey = jiraOauthconsumerKey;
	}

	public String getJiraOauthprivateKey() {
		return jiraOauthprivateKey;
	}

	public void setJiraOauthprivateKey(String jiraOauthprivateKey) {
		this.jiraOauthprivateKey = jiraOauthprivateKey;
	}

	public JiraAuthType getJiraAuthType() {
		return jiraAuthType;
	}

	public void setJiraAuthType(JiraAuthType jiraAuthType) {
		this.jiraAuthType = jiraAuthType;
	}

	public AuthType getAuthType() {
		return authType;
	}

	public void setAuthType(AuthType authType) {
		this.authType = authType;
	}

	public Boolean getForceUsingAuth() {
		return forceUsingAuth;
	}

	public void setForceUsingAuth(Boolean forceUsingAuth) {
		this.forceUsingAuth = forceUsingAuth;
	}

	public String getJiraOauthCallbackKey() {
		return jiraOauthCallbackKey;
	}

	public void setJiraOauthCallbackKey(String jiraOauthCallbackKey) {
		this.jiraOauthCallbackKey = jiraOauthCallbackKey;
	}

	public Boolean getIsSelectedOnResync() {
		return isSelectedOnResync;
	}

	public void setIsSelectedOnResync(Boolean isSelectedOnResync) {
		this.isSelectedOnResync = isSelectedOnResync;
	}

	public String getJiraAuthRedirectURL() {
		return jiraAuthRedirectURL;
	}

	public void setJiraAuthRedirectURL(String jiraAuthRedirectURL) {
		this.jiraAuthRedirectURL = jiraAuthRedirectURL;
	}

	/**
	 * Ignores any value given to setAlmURL. Each call overwrites the field with
	 * jiraAuthRedirectURL when it is non-null, otherwise with url.
	 */
	public String getAlmURL() {
		if (jiraAuthRedirectURL != null) {
			almURL = jiraAuthRedirectURL;
		} else {
			almURL = url;
		}
		return almURL;
	}

	public void setAlmURL(String almURL) {
		this.almURL = almURL;
	}

	public String getCloudId() {
		return cloudId;
	}

	public void setCloudId(String cloudId) {
		this.cloudId = cloudId;
	}

	public Boolean getIsScopedToken() {
		return isScopedToken;
	}

	public void setIsScopedToken(Boolean isScopedToken) {
		this.isScopedToken = isScopedToken;
	}

	public Boolean getIsActive() {
		return isActive;
	}

	public void setIsActive(Boolean isActive) {
		this.isActive = isActive;
	}

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public Map<String, String> getTestingWebhookForTFS() {
		return testingWebhookForTFS;
	}

	public void setTestingWebhookForTFS(Map<String, String> testingWebhookForTFS) {
		this.testingWebhookForTFS = testingWebhookForTFS;
	}

	public AzureOAuthToken getAzureOAuthToken() {
		return azureOAuthToken;
	}

	public void setAzureOAuthToken(AzureOAuthToken azureOAuthToken) {
		this.azureOAuthToken = azureOAuthToken;
	}

	public String getOAuthTokenOwnerUserId() {
		return OAuthTokenOwnerUserId;
	}

	public void setOAuthTokenOwnerUserId(String OAuthTokenOwnerUserId) {
		this.OAuthTokenOwnerUserId = OAuthTokenOwnerUserId;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getSecretKey() {
		return secretKey;
	}

	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}

	public String getAuthUrl() {
		return authUrl;
	}

	public void setAuthUrl(String authUrl) {
		this.authUrl = authUrl;
	}

	public String getJiraEpicColor() {
		return jiraEpicColor;
	}

	public void setJiraEpicColor(String jiraEpicColor) {
		this.jiraEpicColor = jiraEpicColor;
	}

	public String getJiraIssueColor() {
		return jiraIssueColor;
	}

	public void setJiraIssueColor(String jiraIssueColor) {
		this.jiraIssueColor = jiraIssueColor;
	}

	public Integer getWebhookId() {
		return webhookId;
	}

	public void setWebhookId(Integer webhookId) {
		this.webhookId = webhookId;
	}

	public JiraField getStartDateField() {
		return startDateField;
	}

	public void setStartDateField(JiraField startDateField) {
		this.startDateField = startDateField;
	}

	public JiraField getEndDateField() {
		return endDateField;
	}

	public void setEndDateField(JiraField endDateField) {
		this.endDateField = endDateField;
	}

	public String getDirectoryId() {
		return directoryId;
	}

	public void setDirectoryId(String directoryId) {
		this.directoryId = directoryId;
	}

	public Boolean getExcludeMiscStatuses() {
		return excludeMiscStatuses;
	}

	public void setExcludeMiscStatuses(Boolean excludeMiscStatuses) {
		this.excludeMiscStatuses = excludeMiscStatuses;
	}

	public Boolean getIsPatOn() {
		return isPatOn;
	}

	public void setIsPatOn(Boolean isPatOn) {
		this.isPatOn = isPatOn;
	}

	public Boolean getIsPatOnProfile() {
		return isPatOnProfile;
	}

	public void setIsPatOnProfile(Boolean isPatOnProfile) {
		this.isPatOnProfile = isPatOnProfile;
	}

	// Reduces the url to its bare host (no scheme, path, user info or port) and checks for an Atlassian cloud domain
	public boolean cloud() {
		// Returns false before any parsing when PropertyValidator rejects url, so a url that fails
		// that check is never treated as cloud.
		if (!PropertyValidator.isValid(url)) {
			return false;
		}
		// Lowercasing first makes the suffix test ignore case. Trimming removes surrounding spaces
		// that would otherwise stay on the host.
		String host = url.trim().toLowerCase();
		int scheme = host.indexOf("://");
		if (scheme >= 0) {
			host = host.substring(scheme + 3);
		}
		int slash = host.indexOf('/');
		if (slash >= 0) {
			host = host.substring(0, slash);
		}
		// The path is cut before the user info, so an '@' inside the path is not mistaken for user
		// info. The user info is cut before the port, so a ':' in a password does not cut the host
		// short.
		int at = host.indexOf('@');
		if (at >= 0) {
			host = host.substring(at + 1);
		}
		int colon = host.indexOf(':');
		if (colon >= 0) {
			host = host.substring(0, colon);
		}
		// A plain suffix test on the host. It does not check for a dot before the suffix.
		return host.endsWith("atlassian.net") || host.endsWith("atlassian.com");
	}

	/**
	 * The local array named url hides the field, so the field has to be read as this.url. A null
	 * self throws NullPointerException at split.
	 */
	public String URL(String self) {
		// split takes a regex, but "/rest" contains no special characters, so it matches
		// literally. Element 0 is everything before the first match, or the whole string if there
		// is none.
		String[] url = self.split("/rest");
		if (cloudId != null && url[0].endsWith(cloudId)) {
			return this.url;
		}
		// Without a cloudId, or when the prefix does not end with it, the base URL is taken from
		// the self link itself.
		return url[0];
	}

	@Override
	public boolean equals(Object other) {
		// BaseEntity equality must hold first. Only then are the fields compared by
		// EqualsHashCodeHelper. hashCode combines the same two parts so it stays consistent with
		// equals.
		if (!super.equals(other)) {
			return false;
		}
		return EqualsHashCodeHelper.equals(this, other);
	}

	@Override
	public int hashCode() {
		// Passing both hashes to Objects.hash keeps equal objects (equal in both parts) hashing
		// alike, because equals requires the same two parts to match.
		return Objects.hash(super.hashCode(), EqualsHashCodeHelper.hashCode(this));
	}

	/**
	 * Returns the stored list reference, so changes made by the caller change this account's list.
	 */
	public List<String> getDependencyLinkTypes() {
		return dependencyLinkTypes;
	}

	public void setDependencyLinkTypes(List<String> dependencyLinkTypes) {
		this.dependencyLinkTypes = dependencyLinkTypes;
	}

}
