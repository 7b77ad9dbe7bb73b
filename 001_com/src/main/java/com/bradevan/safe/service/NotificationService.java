/*
 * Declares the notification and email operations that other services implement. These cover
 * building email data and subjects from item links, emailing on dependency creation, objective
 * creation and deletion, conversation tags and check-ins, and starting notification work for an
 * item link. They also cover recording notifications for users and processing a single stored
 * notification.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.Notification;
import com.bradevan.safe.persistence.entity.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Interface that defines methods for emailOnObjectiveCreation
 * emailOnConversationTag and notifyUsers
 */
public interface NotificationService {

    void emailOnDependencyCreation(ItemLink itemLink, HashMap<String, Object> data, String sourceProjectName, String destinationProjectName, String projectName, String userName);
    /**
     * Takes both the current and the previous ItemLink along with the data map, and returns a list
     * of string-keyed maps.
     */
    ArrayList<HashMap<String, Object>> dataJsonForEmail(ItemLink itemLink, ItemLink oldItemLink, HashMap<String, Object> data);
    void createMeta(ItemLink itemLink, HashMap<String, Object> data);
    String getEmailSubject(HashMap<String, Object> data);
    boolean sendEmailToUser(User user, String findToRemove, String actionName);
    /**
     * Users arrive as sets under string keys, together with the Notification item and action
     * types, the data map and the affected item id.
     */
    public void notifyUsers(Map<String, Set<User>> userMapById, Notification.ItemType dependency, Notification.NotificationActionType type, HashMap<String, Object> dataJson, String itemId);

    void emailOnObjectiveCreation(HashMap<String, Object> jsonForEmail, String domain, String userId, List<String> emailIds, String dbName);

    void emailOnConversationTag(HashMap<String, Object> jsonForEmail, String domain, String userId, List<String> emailIds);

    void emailOnObjectiveDeletion(HashMap<String, Object> jsonForEmail, List<String> emailIds);

    void sendCheckInEmail(HashMap<String, Object> jsonForEmail, Set<String> emailIdSet);

    void startNotificationThread(ItemLink itemLink, ItemLink oldItemLink, String userId, Boolean createNotification, String dbName);

    public void processSingleNotification(Notification notification);
}
