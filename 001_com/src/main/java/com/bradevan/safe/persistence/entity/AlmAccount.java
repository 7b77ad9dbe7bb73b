/*
 * Holds one ALM account's connection, credential and field-mapping settings as a persisted entity
 * built on BaseEntity. Instances come from the no-argument or id constructors, from a
 * BasicDBObject row that fills only a few keys, or from the argument constructors. copyWithoutPwd
 * builds a reduced copy that leaves credentials unset. Fields marked @Transient hold per-request
 * state that the persistence mapping skips, and several of them steer what usePAT, getAlmURL and
 * the epic clause getters return. Equality first defers to BaseEntity.equals and then to
 * EqualsHashCodeHelper, and hashCode combines both.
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
 * An ALM (Application life cycle management) account. An account allows to
 * fetch ALM data via ALM API-s (REST, SOAP, HTTP)
 */

public class AlmAccount extends BaseEntity {

    /**
     * Values held in jiraAuthType; these five constants are a separate type from AuthType below,
     * so a value from one enum cannot be stored in the other field.
     */
    public static enum JiraAuthType {
        Token, Credentials, Auth, CloudAuth, ServerAuth2
    }

    /**
     * Values held in authType, kept apart from jiraAuthType; forceUsingAuth and the PAT flags are
     * independent fields and are not derived from it in this class.
     */
    public static enum AuthType {
        Token, Auth, EntraId
    }

    /**
     * Account kind as a free string; the BasicDBObject constructor reads it from the "type" key
     * and copyWithoutPwd passes it through unchanged.
     */
    private String type;
    private String name;
    private String url;
    private String username;
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String password;
    private String webhookURL;
    /**
     * Boxed, so an account with no webhook registered reads as null rather than zero.
     */
    private Integer webhookId;

    /**
     * Defaults to FALSE for every constructor, including the BasicDBObject one, which does not
     * read this key; copyWithoutPwd carries it over.
     */
    private Boolean isPrivate = Boolean.FALSE;
    @Transient
    private Boolean isTaggedUser = Boolean.FALSE; // Is configured by some user with private alm account
    /**
     * Starts TRUE on every new instance and, being transient, is not restored from storage.
     */
    @Transient
    private Boolean isAdminAlmAcc = Boolean.TRUE;
    /**
     * Transient and starts null; within this class only setOAuthTokenOwnerUserId assigns it.
     */
    @Transient
    private String OAuthTokenOwnerUserId = null;
    /**
     * Defaults to TRUE; the BasicDBObject constructor leaves it at that default because it does
     * not read this key.
     */
    private Boolean isActive = Boolean.TRUE;
    private JiraOauthToken jiraOauthToken;
    private String clientId;

    /**
     * Write-only for Jackson like password, and copyWithoutPwd does not copy it.
     */
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String secretKey;
    private String authUrl;

    // Jira

    private JiraField storyPointField;
    /**
     * Second story point mapping kept next to storyPointField; both are copied by copyWithoutPwd,
     * while startDateField and endDateField are not.
     */
    private JiraField nextGenStoryPointField;
    private JiraField dueDateField;
    private JiraField startDateField;
    private JiraField endDateField;
    private String atlassianHostDomainId;
    /**
     * Primitive booleans initialized from Boolean.FALSE are auto-unboxed, so this field,
     * isTokenBased and debug start false and can never be null.
     */
    private boolean usingJiraConnect = Boolean.FALSE;

    private boolean isTokenBased = Boolean.FALSE;
    private boolean debug = Boolean.FALSE;
    
    /**
     * Transient credentials separate from username and password; they are not persisted, not
     * copied by copyWithoutPwd and not filled by any constructor.
     */
    @Transient
    private String usernameForApi;
    @Transient
    private String passwordForApi;
    /**
     * Transient, yet three constructors take it and copyWithoutPwd passes the same list reference
     * on, so a copy and its original share one list.
     */
    @Transient
    private List<JiraItemFilter> jiraItemFilters;
    private boolean byPassJiraUserMatch = false;
    private List<JiraIssueLinkType> jiraIssueLinkTypes;

    /**
     * Each label and its clause start as the same text, so with the defaults the clause getters
     * return the same string whichever branch they take.
     */
    private String jiraEpicLinkLabel = "Epic Link";
    private String jiraEpicLinkClause = "Epic Link";
    private String jiraEpicNameLabel = "Epic Name";
    private String jiraEpicNameClause = "Epic Name";
    private String jiraEpicColor = "Epic Color";
    private String jiraIssueColor = "Issue Color";

    /**
     * No initializer and no constructor assigns them, so both auth type fields stay null until a
     * setter runs.
     */
    private JiraAuthType jiraAuthType;
    private AuthType authType;
    /**
     * Starts FALSE; being boxed, a null passed to the setter is kept as null.
     */
    private Boolean forceUsingAuth = Boolean.FALSE;
    private String jiraOauthconsumerKey;
    private String jiraOauthprivateKey;
    private String jiraOauthCallbackKey;

    private String jiraAuthRedirectURL;
    /**
     * Cached value that getAlmURL recomputes on every call, so whatever setAlmURL or the
     * BasicDBObject constructor stores here is replaced at the next read.
     */
    private String almURL;
    /**
     * Transient with no default, so it is null unless a caller sets it.
     */
    @Transient
    private Boolean isSelectedOnResync;

    // Testing
    private Map<String, String> testingWebhookForTFS;
    /**
     * Stored alongside jiraOauthToken; neither token is copied by copyWithoutPwd.
     */
    private AzureOAuthToken azureOAuthToken;

    private String directoryId;

    private Boolean excludeMiscStatuses = Boolean.FALSE;
    /**
     * isPatOn is persisted while isPatOnProfile is transient; usePAT consults only one of them,
     * chosen by isTaggedUser.
     */
    private Boolean isPatOn;
    @Transient 
    private Boolean isPatOnProfile;

    /**
     * Leaves every field at its initializer default; BaseEntity's id is not set here.
     */
    public AlmAccount() {

    }

    public AlmAccount(String id) {
        super(id);
    }

    public AlmAccount(String id, String almAccountType, String name) {
        super(id);
        this.type = almAccountType;
        this.name = name;
    }

    /**
     * Maps a raw MongoDB document onto the entity, reading the id and six string keys; the URL key
     * is spelled "almUrl". BasicDBObject.getString yields null for an absent key, so missing keys
     * leave null fields, and every other field keeps its initializer default.
     */
    public AlmAccount(BasicDBObject object) {
        this.id = DBUtils.getIdFromDBObject(object);
        this.type = object.getString("type");
        this.name = object.getString("name");
        this.url = object.getString("url");
        this.username = object.getString("username");
        this.almURL = object.getString("almUrl");
        this.jiraAuthRedirectURL = object.getString("jiraAuthRedirectURL");
    }

    /**
     * The only constructor that sets password; the id is not set.
     */
    public AlmAccount(String almAccountType, String name, String url, String username, String password, List<JiraItemFilter> jiraItemFilters) {
        this.type = almAccountType;
        this.name = name;
        this.url = url;
        this.username = username;
        this.password = password;
        this.jiraItemFilters = jiraItemFilters;
    }

    /**
     * Same as the previous constructor without the password, which stays null.
     */
    public AlmAccount(String almAccountType, String name, String url, String username, List<JiraItemFilter> jiraItemFilters) {
        this.type = almAccountType;
        this.name = name;
        this.url = url;
        this.username = username;
        this.jiraItemFilters = jiraItemFilters;
    }

    /**
     * Used by copyWithoutPwd; sets connection and field-mapping values but no password, token or
     * secret.
     */
    public AlmAccount(String almAccountType, String name, String url, String username, String webhookURL, JiraField storyPointField, JiraField nextGenStoryPointField, JiraField dueDateField, String atlassianHostDomainId, boolean usingJiraConnect, List<JiraItemFilter> jiraItemFilters) {
        this.type = almAccountType;
        this.name = name;
        this.url = url;
        this.username = username;
        this.webhookURL = webhookURL;
        this.storyPointField = storyPointField;
        this.nextGenStoryPointField = nextGenStoryPointField;
        this.dueDateField = dueDateField;
        this.atlassianHostDomainId = atlassianHostDomainId;
        this.usingJiraConnect = usingJiraConnect;
        this.jiraItemFilters = jiraItemFilters;
    }

    /**
     * Builds a new instance from the eleven-argument constructor, then adds id, the two epic
     * labels, isPrivate, the audit fields and jiraAuthRedirectURL. Everything else takes
     * constructor defaults: password, secretKey, tokens and auth types are null, isActive is TRUE,
     * the clause fields hold their default text and the transient flags are reset. Field objects
     * and the filter list are shared by reference with the original, so mutating them affects
     * both.
     */
    public AlmAccount copyWithoutPwd() {
        AlmAccount altAcc = new AlmAccount(this.type, this.name, this.url, this.username, this.webhookURL, this.storyPointField, this.nextGenStoryPointField, this.dueDateField, this.atlassianHostDomainId, this.usingJiraConnect, this.jiraItemFilters);
        altAcc.setId(this.id);
        altAcc.setJiraEpicLinkLabel(this.jiraEpicLinkLabel);
        altAcc.setJiraEpicNameLabel(this.jiraEpicNameLabel);
        altAcc.setIsPrivate(this.isPrivate);
        altAcc.setCreatedBy(this.createdBy);
        altAcc.setCreatedOn(this.createdOn);
        altAcc.setUpdatedBy(this.updatedBy);
        altAcc.setUpdatedOn(this.updatedOn);
        altAcc.setJiraAuthRedirectURL(this.jiraAuthRedirectURL);
        return altAcc;
    }

    /**
     * Picks which PAT flag applies: when isTaggedUser is TRUE only isPatOnProfile counts,
     * otherwise only isPatOn. Boolean.TRUE.equals treats null as false. Example: isTaggedUser
     * TRUE, isPatOnProfile null and isPatOn TRUE gives false, because the isPatOn branch is never
     * reached.
     */
    public boolean usePAT() {
        if(Boolean.TRUE.equals(this.isTaggedUser)){
            if(Boolean.TRUE.equals(this.isPatOnProfile)){
                return true;
            }
        }else {
            if(Boolean.TRUE.equals(this.isPatOn)){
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

    public void setUsername(String almUserId) {
        this.username = almUserId;
    }

    @JsonIgnore
    public String getPassword() {
        return password;
    }

    public void setPassword(String almPwd) {
        this.password = almPwd;
    }

    /**
     * @return the usernameForApi
     */
    public String getUsernameForApi() {
        return usernameForApi;
    }

    /**
     * @param usernameForApi the usernameForApi to set
     */
    public void setUsernameForApi(String usernameForApi) {
        this.usernameForApi = usernameForApi;
    }

    /**
     * @return the passwordForApi
     */
    public String getPasswordForApi() {
        return passwordForApi;
    }

    /**
     * @param passwordForApi the passwordForApi to set
     */
    public void setPasswordForApi(String passwordForApi) {
        this.passwordForApi = passwordForApi;
    }

    public String getType() {
        return type;
    }

    public void setType(String almType) {
        this.type = almType;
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
     * Backed by the transient isAdminAlmAcc, so a freshly loaded entity reports TRUE until it is
     * set.
     */
    public Boolean getAdminAlmAcc() {
        return isAdminAlmAcc;
    }

    public void setAdminAlmAcc(Boolean adminUser) {
        isAdminAlmAcc = adminUser;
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

    @Override
    public String toString() {
        // Lists only selected fields and always includes usingJiraConnect; password, secretKey,
        // tokens and client settings are never appended. Null fields are skipped and each appended
        // field except dueDateField is followed by ", ". Example: with only name "A" set the
        // result is "AlmAccount [name=A, usingJiraConnect=false, ]".
        StringBuilder builder = new StringBuilder();
        builder.append("AlmAccount [");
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
     * @return the jiraEpicLinkClause
     */
    public String getJiraEpicLinkClause() {
        // Falls back to jiraEpicLinkLabel when the stored clause fails PropertyValidator.isValid,
        // so callers get the label unless a valid clause was set; the stored field itself is not
        // changed.
        if (!PropertyValidator.isValid(this.jiraEpicLinkClause)) {
            return this.jiraEpicLinkLabel;
        }
        return jiraEpicLinkClause;
    }

    /**
     * @param jiraEpicLinkClause the jiraEpicLinkClause to set
     */
    public void setJiraEpicLinkClause(String jiraEpicLinkClause) {
        this.jiraEpicLinkClause = jiraEpicLinkClause;
    }

    /**
     * @return the jiraEpicNameClause
     */
    public String getJiraEpicNameClause() {
        // Same fallback as the link clause: jiraEpicNameLabel is returned when this clause fails
        // PropertyValidator.isValid.
        if (!PropertyValidator.isValid(this.jiraEpicNameClause)) {
            return this.jiraEpicNameLabel;
        }
        return jiraEpicNameClause;
    }

    /**
     * @param jiraEpicNameClause the jiraEpicNameClause to set
     */
    public void setJiraEpicNameClause(String jiraEpicNameClause) {
        this.jiraEpicNameClause = jiraEpicNameClause;
    }

    /**
     * @return the isTokenBased
     */
    public boolean isTokenBased() {
        return isTokenBased;
    }

    /**
     * @param isTokenBased the isTokenBased to set
     */
    public void setTokenBased(boolean isTokenBased) {
        this.isTokenBased = isTokenBased;
    }

    /**
     * indicates whether Alm is private -> this account is accessible only by
     * those, who tag them.
     *
     * @return the isPrivate
     */
    public Boolean getIsPrivate() {
        return isPrivate;
    }

    /**
     * indicates whether Alm is private -> this account is accessible only by
     * those, who tag them.
     *
     * @param isPrivate the isPrivate to set
     */
    public void setIsPrivate(Boolean isPrivate) {
        this.isPrivate = isPrivate;
    }

    /**
     * Indicates whether the current ALM account is configured by private
     * accounts. That is, this(true) flag is set true by other users, who has
     * private accounts -> this method returns true, if this ALM account is
     * configured by/was selected by some user with private account.
     *
     * @return the isTaggedUser
     */
    public Boolean getIsTaggedUser() {
        return isTaggedUser;
    }

    /**
     * Indicates whether the current ALM account is configured by private
     * accounts. That is, this(true) flag is set true by other users, who has
     * private accounts -> this method returns true, if this ALM account is
     * configured by/was selected by some user with private account.
     *
     * @param isTaggedUser the isTaggedUser to set
     */
    public void setIsTaggedUser(Boolean isTaggedUser) {
        this.isTaggedUser = isTaggedUser;
    }

    /**
     * @return the jiraOauthToken
     */
    public JiraOauthToken getJiraOauthToken() {
        return jiraOauthToken;
    }

    /**
     * @param jiraOauthToken the jiraOauthToken to set
     */
    public void setJiraOauthToken(JiraOauthToken jiraOauthToken) {
        this.jiraOauthToken = jiraOauthToken;
    }

    /**
     * @return the jiraOauthconsumerKey
     */
    public String getJiraOauthconsumerKey() {
        return jiraOauthconsumerKey;
    }

    /**
     * @param jiraOauthconsumerKey the jiraOauthconsumerKey to set
     */
    public void setJiraOauthconsumerKey(String jiraOauthconsumerKey) {
        this.jiraOauthconsumerKey = jiraOauthconsumerKey;
    }

    /**
     * @return the jiraOauthprivateKey
     */
    public String getJiraOauthprivateKey() {
        return jiraOauthprivateKey;
    }

    /**
     * @param jiraOauthprivateKey the jiraOauthprivateKey to set
     */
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

    /**
     * @return the jiraOauthCallbackKey
     */
    public String getJiraOauthCallbackKey() {
        return jiraOauthCallbackKey;
    }

    /**
     * @param jiraOauthCallbackKey the jiraOauthCallbackKey to set
     */
    public void setJiraOauthCallbackKey(String jiraOauthCallbackKey) {
        this.jiraOauthCallbackKey = jiraOauthCallbackKey;
    }

    /**
     * @return the isSelectedOnResync
     */
    public Boolean getIsSelectedOnResync() {
        return isSelectedOnResync;
    }

    /**
     * @param isSelectedOnResync the isSelectedOnResync to set
     */
    public void setIsSelectedOnResync(Boolean isSelectedOnResync) {
        this.isSelectedOnResync = isSelectedOnResync;
    }

    /**
     * @return the jiraAuthRedirectURL
     */
    public String getJiraAuthRedirectURL() {
        return jiraAuthRedirectURL;
    }

    /**
     * @param jiraAuthRedirectURL the jiraAuthRedirectURL to set
     */
    public void setJiraAuthRedirectURL(String jiraAuthRedirectURL) {
        this.jiraAuthRedirectURL = jiraAuthRedirectURL;
    }

    /**
     * @return the almURL
     */
    public String getAlmURL() {
        // Recomputes almURL on every read: jiraAuthRedirectURL wins when non-null, otherwise url
        // is used, and the result is written back into the field before returning. Example: url
        // "u" and a null redirect give "u"; after setJiraAuthRedirectURL("r") the next call
        // returns "r".
        if (this.jiraAuthRedirectURL != null) {
            this.almURL = this.jiraAuthRedirectURL;
        } else {
            this.almURL = this.url;
        }
        return almURL;
    }

    /**
     * @param almURL the almURL to set
     */
    public void setAlmURL(String almURL) {
        // Stores the value, but getAlmURL overwrites it on its next call.
        this.almURL = almURL;
    }

    /**
     * @return the isActive
     */
    public Boolean getIsActive() {
        return isActive;
    }

    /**
     * @param isActive the isActive to set
     */
    public void setIsActive(Boolean isActive) {
        this.isActive = isActive;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * @return the testingWebhookForTFS
     */
    public Map<String, String> getTestingWebhookForTFS() {
        return testingWebhookForTFS;
    }

    /**
     * @param testingWebhookForTFS the testingWebhookForTFS to set
     */
    public void setTestingWebhookForTFS(Map<String, String> testingWebhookForTFS) {
        this.testingWebhookForTFS = testingWebhookForTFS;
    }

    /**
     * @return the azureOAuthToken
     */
    public AzureOAuthToken getAzureOAuthToken() {
        return azureOAuthToken;
    }

    /**
     * @param azureOAuthToken the azureOAuthToken to set
     */
    public void setAzureOAuthToken(AzureOAuthToken azureOAuthToken) {
        this.azureOAuthToken = azureOAuthToken;
    }

    /**
     * @return the OAuthTokenOwnerUserId
     */
    public String getOAuthTokenOwnerUserId() {
        return OAuthTokenOwnerUserId;
    }

    /**
     * @param userId the userId to set
     */
    public void setOAuthTokenOwnerUserId(String userId) {
        this.OAuthTokenOwnerUserId = userId;
    }

    /**
     * @return the clientId
     */
    public String getClientId() {
        return clientId;
    }

    /**
     * @param clientId the clientId to set
     */
    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    /**
     * @return the secretKey
     */
    public String getSecretKey() {
        return secretKey;
    }

    /**
     * @param secretKey the secretKey to set
     */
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

    public boolean cloud(){
        // True only when url passes PropertyValidator.isValid and ends with the fixed host suffix;
        // short-circuit evaluation means endsWith runs only after the validity check succeeds. The
        // check is case-sensitive and looks at the end of the whole string, so a trailing slash or
        // path after the host gives false.
        return PropertyValidator.isValid(this.url) && this.url.endsWith("atlassian.net");
    }

    @Override
    public boolean equals(Object obj) {
        // Returns false as soon as BaseEntity's equality fails, and only then compares with
        // EqualsHashCodeHelper.
        if (!super.equals(obj)) {
            return false;
        }
        return EqualsHashCodeHelper.equals(this, obj);
    }
    
    @Override
    public int hashCode() {
        // Mixes BaseEntity's hash with EqualsHashCodeHelper's through Objects.hash, matching the
        // two-stage check in equals.
        return Objects.hash(super.hashCode(), EqualsHashCodeHelper.hashCode(this));
    }

}
