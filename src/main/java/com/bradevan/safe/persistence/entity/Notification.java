/*
 * Carries one outgoing notification: the kind of item and action it concerns, display fields such
 * as title, details and url, and a template name with a content map for it. Addressees are given
 * either as a single recipient or as a map of recipient lists under a grouping subject. The
 * five-argument constructor fills recipient, and the six-argument one fills recipientList and
 * groupingSubject; everything else is set through setters. Flags mark it as deleted or as part of
 * a daily digest.
 */
package com.bradevan.safe.persistence.entity;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Notification extends BaseEntity {

    /**
     * Starts as an empty set, so getEmails is non-null unless setEmails is given null; being a
     * set, a repeated address is stored once.
     */
    private Set<String> emails = new HashSet<String>();
    private String detailsHead;
    private String details;
    private String title;
    private String registerName;
    private String registerKey;
    private String riskId;
    private String url;
    private String userName;
    private String emailSubject;
    /**
     * Defaults to false; it is changed only through setDeleted.
     */
    private boolean isDeleted = false;

    /**
     * Kind of item the notification is about, stored in type.
     */
    public enum ItemType {
        ItemLink, Item, Risk, SOS,Objective, CHECK_IN,
    }

    public enum EmailInterval {
        NoEmail, Immediately, Daily
    }

    /**
     * No constructor sets this; it stays null until setNotificationActionType is called.
     */
    public enum NotificationActionType {
        CREATE, UPDATE, DELETE, COMMENT,
    }

    private NotificationActionType notificationActionType;

    private ItemType type;
    private String template;
    private String recipient;
    private Map<String, List<String>> recipientList;
    private String groupingSubject;
    /**
     * Package-private and boxed: it starts false but setDailyDigest accepts null, so a caller
     * unboxing getDailyDigest must handle null.
     */
    Boolean isDailyDigest = false;

    /**
     * Values are held as Object, so readers must cast each entry to its expected type.
     */
    private Map<String, Object> content;

    public Notification() {

    }

    /**
     * Leaves recipientList and groupingSubject null; the content map is stored by reference, so
     * later changes to it show here.
     */
    public Notification(String emailSubject, ItemType type, String template, String recipient,
            Map<String, Object> content) {
        this.emailSubject = emailSubject;
        this.type = type;
        this.template = template;
        this.recipient = recipient;
        this.content = content;
    }

    /**
     * Leaves recipient null; emailRecipientMap becomes recipientList as given, without a copy.
     */
    public Notification(String groupingSubject, String emailSubject, ItemType type, String template,
            Map<String, List<String>> emailRecipientMap, Map<String, Object> content) {
        this.groupingSubject = groupingSubject;
        this.emailSubject = emailSubject;
        this.type = type;
        this.template = template;
        this.recipientList = emailRecipientMap;
        this.content = content;
    }

    /**
     * @return the isDeleted
     */
    public boolean isDeleted() {
        return isDeleted;
    }

    /**
     * @param isDeleted the isDeleted to set
     */
    public void setDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public String getEmailSubject() {
        return emailSubject;
    }

    public void setEmailSubject(String emailSubject) {
        this.emailSubject = emailSubject;
    }

    public String getRegisterName() {
        return registerName;
    }

    public void setRegisterName(String registerName) {
        this.registerName = registerName;
    }

    public String getRiskId() {
        return riskId;
    }

    public void setRiskId(String riskId) {
        this.riskId = riskId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDetailsHead() {
        return detailsHead;
    }

    public void setDetailsHead(String detailsHead) {
        this.detailsHead = detailsHead;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Returns the live set, so addresses added by a caller are stored on this notification.
     */
    public Set<String> getEmails() {
        return emails;
    }

    public String getRegisterKey() {
        return registerKey;
    }

    public void setRegisterKey(String registerKey) {
        this.registerKey = registerKey;
    }

    public void setEmails(Set<String> emails) {
        this.emails = emails;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * @return the type
     */
    public ItemType getType() {
        return type;
    }

    /**
     * @param type the type to set
     */
    public void setType(ItemType type) {
        this.type = type;
    }

    /**
     * @return the notificationActionType
     */
    public NotificationActionType getNotificationActionType() {
        return notificationActionType;
    }

    /**
     * @param notificationActionType the notificationActionType to set
     */
    public void setNotificationActionType(NotificationActionType notificationActionType) {
        this.notificationActionType = notificationActionType;
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public String getRecipient() {
        return recipient;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    public Map<String, Object> getContent() {
        return content;
    }

    public void setContent(Map<String, Object> content) {
        this.content = content;
    }

    public String getGroupingSubject() {
        return groupingSubject;
    }

    public void setGroupingSubject(String groupingSubject) {
        this.groupingSubject = groupingSubject;
    }

    /**
     * Returns the map itself; it is null when the five-argument or no-argument constructor was
     * used and no setter ran.
     */
    public Map<String, List<String>> getRecipientList() {
        return recipientList;
    }

    public void setRecipientList(Map<String, List<String>> recipientList) {
        this.recipientList = recipientList;
    }

    public Boolean getDailyDigest() {
        return isDailyDigest;
    }

    public void setDailyDigest(Boolean dailyDigest) {
        isDailyDigest = dailyDigest;
    }

}
