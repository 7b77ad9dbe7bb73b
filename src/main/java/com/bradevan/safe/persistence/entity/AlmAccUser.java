/*
 * Holds one user's link to an ALM account: the account id, username, password, account type and
 * auth type. It can also carry Jira or Azure OAuth token objects, a PAT flag and a Jira cloud id.
 * Identity comes from the base entity plus almAccId, which both equals and hashCode use. toString
 * prints only the account id and the username.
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
    private Boolean isPatOn;
    private String cloudId; // For jira

    @Transient
    private String action;
    
    /**
     * Passes the id to the base entity and leaves every other field null.
     */
    public AlmAccUser(String id) {
        super(id);
    }

    public AlmAccUser (String almAccId, String almUsername, String almPassword) {
        this.almAccId = almAccId;
        this.almUsername = almUsername;
        this.almPassword = almPassword;

    }

    /**
     * Starts from the base entity's hash and mixes in almAccId with the usual 31 multiplier. A
     * null almAccId adds 0, so the result is then 31 times the base hash.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((almAccId == null) ? 0 : almAccId.hashCode());
        return result;
    }
    
    /**
     * Two objects are equal only when the base entity says they are and their almAccId values
     * match, with two null ids counting as equal. Username, password and token fields are not
     * compared.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        if (!(obj instanceof AlmAccUser)) {
            return false;
        }
        AlmAccUser other = (AlmAccUser) obj;
        if (almAccId == null) {
            if (other.almAccId != null) {
                return false;
            }
        } else if (!almAccId.equals(other.almAccId)) {
            return false;
        }
        return true;
    }

    /**
     * Writes each part only when it is non-null; for example, almAccId "a1" and username "bob"
     * give "AlmAccUser [almAccId=a1, almUsername=bob]". Password and token fields are never
     * included.
     */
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

    public AlmAccUser() {
    }

    public AlmAccUser(String almAccId, String userId, String almUsername, String almPassword) {
        this.almAccId = almAccId;
        this.almUsername = almUsername;
        this.almPassword = almPassword;
    }

    /* Getters and Setters */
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

    public com.bradevan.safe.persistence.entity.AzureOAuthToken getAzureOAuthToken() {
        return azureOAuthToken;
    }
    
    public void setAzureOAuthToken(com.bradevan.safe.persistence.entity.AzureOAuthToken azureOAuthToken) {
        this.azureOAuthToken = azureOAuthToken;
    }

    public Boolean getIsPatOn() {
        return isPatOn;
    }

    public void setIsPatOn(Boolean isPatOn) {
        this.isPatOn = isPatOn;
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }
    
}
