/*
 * Records the outcome of one webhook event: the reasons and log lines it produced, the issue
 * identifiers on both sides, and the event type. Instances are made either with the public no-arg
 * constructor and setters, or by chaining Builder calls and ending with build(). build() copies
 * the builder's current values into a new object through the private constructor. The builder also
 * carries a tenant value, which goes to a field that BaseEntity declares, since no tenant field is
 * declared here.
 */
package com.bradevan.safe.persistence.entity;

import java.util.List;

@groovy.transform.builder.Builder
public class WebhookActivity extends BaseEntity {

    /**
     * Both lists are taken by reference from the setter or the builder and never copied, so a
     * caller that keeps changing its list changes the stored activity too.
     */
    private List<String> causedReasons;

    private List<String> logs;

    /**
     * Each issue identifier is an independent string; none is derived from another, so each must
     * be set on its own.
     */
    private String jiraId;

    private String jiraKey;

    private String jiraSourceIssueId;

    private String jiraSourceIssueKey;

    private String jiraDestinationIssueId;

    private String jiraDestinationIssueKey;

    private String almAccId;

    private String tfsId;

    private String tfsKey;

    /**
     * Free-text event type; nothing here checks it against a fixed set.
     */
    private String webhookEventType;

    /**
     * Leaves every field declared here null; setters fill them one by one.
     */
    public WebhookActivity() {}

    /**
     * Only Builder.build() calls this. Each field is copied once at build time, so later builder
     * calls do not change an activity already built.
     */
    private WebhookActivity(Builder builder) {
        this.causedReasons = builder.causedReasons;
        this.logs = builder.logs;
        this.jiraKey = builder.jiraKey;
        this.jiraId = builder.jiraId;
        this.jiraSourceIssueId = builder.jiraSourceIssueId;
        this.jiraDestinationIssueId = builder.jiraDestinationIssueId;
        this.almAccId = builder.almAccId;
        // tenant has no field in this class, so this assignment writes the field BaseEntity
        // declares; within this class, the builder is the only path that sets it.
        this.tenant = builder.tenant;
        this.jiraSourceIssueKey = builder.jiraSourceIssueKey;
        this.jiraDestinationIssueKey = builder.jiraDestinationIssueKey;
        this.tfsId = builder.tfsId;
        this.tfsKey = builder.tfsKey;
        this.webhookEventType = builder.webhookEventType;
    }

    public List<String> getCausedReasons() {
        return causedReasons;
    }

    public void setCausedReasons(List<String> causedReasons) {
        this.causedReasons = causedReasons;
    }

    public List<String> getLogs() {
        return logs;
    }

    public void setLogs(List<String> logs) {
        this.logs = logs;
    }

    public String getJiraId() {
        return jiraId;
    }

    public void setJiraId(String jiraId) {
        this.jiraId = jiraId;
    }

    public String getJiraKey() {
        return jiraKey;
    }

    public void setJiraKey(String jiraKey) {
        this.jiraKey = jiraKey;
    }

    public String getJiraSourceIssueId() {
        return jiraSourceIssueId;
    }

    public void setJiraSourceIssueId(String jiraSourceIssueId) {
        this.jiraSourceIssueId = jiraSourceIssueId;
    }

    public String getJiraSourceIssueKey() {
        return jiraSourceIssueKey;
    }

    public void setJiraSourceIssueKey(String jiraSourceIssueKey) {
        this.jiraSourceIssueKey = jiraSourceIssueKey;
    }

    public String getJiraDestinationIssueId() {
        return jiraDestinationIssueId;
    }

    public void setJiraDestinationIssueId(String jiraDestinationIssueId) {
        this.jiraDestinationIssueId = jiraDestinationIssueId;
    }

    public String getJiraDestinationIssueKey() {
        return jiraDestinationIssueKey;
    }

    public void setJiraDestinationIssueKey(String jiraDestinationIssueKey) {
        this.jiraDestinationIssueKey = jiraDestinationIssueKey;
    }

    public String getAlmAccId() {
        return almAccId;
    }

    public void setAlmAccId(String almAccId) {
        this.almAccId = almAccId;
    }

    public String getTfsId() {
        return tfsId;
    }

    public void setTfsId(String tfsId) {
        this.tfsId = tfsId;
    }

    public String getTfsKey() {
        return tfsKey;
    }

    public void setTfsKey(String tfsKey) {
        this.tfsKey = tfsKey;
    }

    public String getWebhookEventType() {
        return webhookEventType;
    }

    public void setWebhookEventType(String webhookEventType) {
        this.webhookEventType = webhookEventType;
    }

    /**
     * Mirrors the entity's fields. Each method stores its argument and returns this builder, so
     * calls can be chained in any order, and any value never given stays null.
     */
    public static class Builder {
        private List<String> causedReasons;
        private List<String> logs;
        private String jiraId;
        private String jiraKey;
        private String jiraSourceIssueId;
        private String jiraSourceIssueKey;
        private String jiraDestinationIssueId;
        private String jiraDestinationIssueKey;
        private String almAccId;
        private String tenant;
        private String webhookEventType;
        private String tfsId;
        private String tfsKey;

        public Builder causedReasons(List<String> causedReasons) {
            this.causedReasons = causedReasons;
            return this;
        }

        public Builder jiraId(String jiraId) {
            this.jiraId = jiraId;
            return this;
        }

        public Builder jiraKey(String jiraKey) {
            this.jiraKey = jiraKey;
            return this;
        }

        public Builder jiraSourceIssueId(String jiraSourceIssueId) {
            this.jiraSourceIssueId = jiraSourceIssueId;
            return this;
        }

        public Builder jiraDestinationIssueId(String jiraDestinationIssueId) {
            this.jiraDestinationIssueId = jiraDestinationIssueId;
            return this;
        }

        public Builder almAccId(String almAccId) {
            this.almAccId = almAccId;
            return this;
        }

        public Builder logs(List<String> logs) {
            this.logs = logs;
            return this;
        }

        public Builder tenant(String tenant) {
            this.tenant = tenant;
            return this;
        }

        public Builder jiraSourceIssueKey(String jiraSourceIssueKey) {
            this.jiraSourceIssueKey = jiraSourceIssueKey;
            return this;
        }

        public Builder jiraDestinationIssueKey(String jiraDestinationIssueKey) {
            this.jiraDestinationIssueKey = jiraDestinationIssueKey;
            return this;
        }

        public Builder tfsId(String tfsId) {
            this.tfsId = tfsId;
            return this;
        }

        public Builder tfsKey(String tfsKey) {
            this.tfsKey = tfsKey;
            return this;
        }

        public Builder webhookEventType(String webhookEventType) {
            this.webhookEventType = webhookEventType;
            return this;
        }

        /**
         * Can be called more than once; each call returns a new activity, but lists given to the
         * builder are shared by all of them.
         */
        public WebhookActivity build() {
            return new WebhookActivity(this);
        }
    }
}
