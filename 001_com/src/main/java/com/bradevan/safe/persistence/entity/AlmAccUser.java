/*
 * Holds one linked external account's login and authorization data on top of BaseEntity: an
 * account id, a username, a password, Jira and Azure OAuth tokens, an auth type and a PAT flag.
 * Identity is BaseEntity's equality plus almAccId, and hashCode mixes in the same field, so equal
 * objects hash alike. The password can be read from incoming JSON but is kept out of serialized
 * output. The action value is marked transient, so Spring Data does not store it with the rest of
 * the record.
 */
package com.bradevan.safe.persistence.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.springframework.data.annotation.Transient;

public class AlmAccUser extends BaseEntity {

    private String almAccId;

    private String almUsername;

    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String almPassword;

    private String accountType;

    private JiraOauthToken jiraOauthToken;

    private AzureOAuthToken azureOAuthToken;

    private String authType;

    /**
     * Boxed Boolean, so it can be null when the flag was never set, not only true or false.
     */
    private Boolean isPatOn;

    /**
     * Excluded from Spring Data persistence; it exists only on the in-memory object.
     */
    @Transient
    private String action;

    public AlmAccUser(String id){
        super(id);
    }

    /**
     * Calls the no-argument BaseEntity constructor, so the id inherited from BaseEntity is not set
     * here.
     */
    public AlmAccUser(String almAccId, String almUsername, String almPassword){
        this.almAccId = almAccId;
        this.almUsername = almUsername;
        this.almPassword = almPassword;
    }

    @Override
    public int hashCode() {
        // Example: with a super hash of 7 and almAccId "a", the result is 31*7 + "a".hashCode(); a
        // null almAccId adds 0.
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((almAccId == null) ? 0 : almAccId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // BaseEntity equality must hold first, so two records with the same almAccId but different
        // base fields are unequal.
        if (!super.equals(obj))
            return false;
        if (!(obj instanceof AlmAccUser))
            return false;
        AlmAccUser other = (AlmAccUser) obj;
        // Null-safe comparison: two null almAccId values count as equal.
        if (almAccId == null) {
            if (other.almAccId != null)
                return false;
        } else if (!almAccId.equals(other.almAccId))
            return false;
        return true;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("AlmAccUser [");
        if (almAccId != null) {
            builder.append("almAccId=");
            builder.append(almAccId);
            builder.append(", ");
        }
        if (almUsername != null) {
            builder.append("almUsername=");
            builder.append(almUsername);
        }
        builder.append("]");
        return builder.toString();
    }

    public AlmAccUser(){

    }

    public AlmAccUser(String almAccId, String userId, String almUsername,
                      String almPassword) {
        this.almAccId = almAccId;
        this.almUsername = almUsername;
        this.almPassword = almPassword;
    }


    public String getAlmAccId() {
        return almAccId;
    }

    public void setAlmAccId(String almAccId) {
        this.almAccId = almAccId;
    }

    public String getAlmUsername() {
        return almUsername;
    }

    public void setAlmUsername(String almUsername) {
        this.almUsername = almUsername;
    }

    /**
     * Together with WRITE_ONLY on the field, this keeps the password out of JSON written from this
     * object.
     */
    @JsonIgnore
    public String getAlmPassword() {
        return almPassword;
    }

    public void setAlmPassword(String almPassword) {
        this.almPassword = almPassword;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getAccountType() {
        return accountType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public JiraOauthToken getJiraOauthToken() {
        return jiraOauthToken;
    }

    public void setJiraOauthToken(JiraOauthToken jiraOauthToken) {
        this.jiraOauthToken = jiraOauthToken;
    }

    public String getAuthType() {
        return authType;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public AzureOAuthToken getAzureOAuthToken() {
        return azureOAuthToken;
    }

    public void setAzureOAuthToken(AzureOAuthToken azureOAuthToken) {
        this.azureOAuthToken = azureOAuthToken;
    }

    public Boolean getIsPatOn() {
        return isPatOn;
    }

    public void setIsPatOn(Boolean isPatOn) {
        this.isPatOn = isPatOn;
    }
}
