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
 * Service for handling notification-related operations. This interface provides methods for sending
 * emails, creating meta information, managing notifications, and dealing with various events such
 * as dependency creation, objective creation/deletion, and conversation tags.
 */
public interface NotificationService {

  /**
   * Sends an email notification when a dependency is created between two items.
   *
   * @param link              The newly created item link.
   * @param requestMap        The request's data.
   * @param targetItemTitle   The title of the target item.
   * @param targetTeamTitle   The title of the target team.
   * @param targetSprintTitle The title of the target sprint.
   * @param tKey              The key of the target item.
   */
  void emailOnDependencyCreation(ItemLink link, HashMap<String, Object> requestMap, String targetItemTitle,
      String targetTeamTitle, String targetSprintTitle, String tKey);

  /**
   * Creates JSON data required for an email notification about a dependency.
   *
   * @param link       The newly created item link.
   * @param savedLink  The item link as saved before.
   * @param requestMap The request's data.
   * @return A list of data in JSON format.
   */
  ArrayList<HashMap<String, Object>> dataJsonForEmail(ItemLink link,
      ItemLink savedLink, HashMap<String, Object> requestMap);

  /**
   * Creates meta information for notifications.
   *
   * @param itemLink The item link for which meta information is created.
   * @param data     Additional data required for meta creation.
   */
  void createMeta(ItemLink itemLink, HashMap<String, Object> data);

  /**
   * Generates a subject line for an email notification.
   *
   * @param emailsMap The email's data.
   * @return The generated subject line.
   */
  String getEmailSubject(HashMap<String, Object> emailsMap);

  /**
   * Sends an email notification to a specific user.
   *
   * @param user          The user to receive the email.
   * @param eventType     The event the email is about.
   * @param emailCategory The category of the email.
   * @return True if the email is sent successfully, otherwise false.
   */
  boolean sendEmailToUser(User user, String eventType, String emailCategory);

  /**
   * Sends notifications to users based on their roles and event types.
   *
   * @param recipientMap     A map of roles and corresponding users.
   * @param notificationType The type of item associated with the notification.
   * @param actionType       The operation being performed.
   * @param content          Additional values to include in the notification.
   * @param template         The notification template.
   */
  void notifyUsers(Map<String, Set<User>> recipientMap, Notification.ItemType notificationType,
      Notification.NotificationActionType actionType, HashMap<String, Object> content,
      String template);

  /**
   * Sends an email notification when an objective is created.
   *
   * @param requestMap The request's data.
   * @param title      The title of the objective.
   * @param key        The key of the objective.
   * @param recepients A list of email addresses to send the email to.
   * @param actionType The action done to the objective.
   */
  void emailOnObjectiveCreation(HashMap<String, Object> requestMap, String title, String key,
      List<String> recepients, String actionType);

  /**
   * Sends an email notification when an objective is created, including additional details.
   *
   * @param requestMap    The request's data.
   * @param title         The title of the objective.
   * @param key           The key of the objective.
   * @param recepients    A list of email addresses to send the email to.
   * @param actionType    The action done to the objective.
   * @param itemTypeLabel The label of the item's type.
   */
  void emailOnObjectiveCreation(HashMap<String, Object> requestMap, String title, String key,
      List<String> recepients, String actionType, String itemTypeLabel);

  /**
   * Sends an email notification when a conversation tags a user.
   *
   * @param requestMap The request's data.
   * @param title      The title of the item.
   * @param key        The key of the item.
   * @param recepients A list of email addresses to send the email to.
   */
  void emailOnConversationTag(HashMap<String, Object> requestMap, String title, String key,
      List<String> recepients);

  /**
   * Sends an email notification when a conversation tags a user, including an additional link.
   *
   * @param requestMap    The request's data.
   * @param title         The title of the item.
   * @param key           The key of the item.
   * @param recepients    A list of email addresses to send the email to.
   * @param itemTypeLabel The label of the item's type.
   */
  void emailOnConversationTag(HashMap<String, Object> requestMap, String title, String key,
      List<String> recepients, String itemTypeLabel);

  /**
   * Sends an email notification when a conversation tags a user in a dependency.
   *
   * @param userData Data related to the user.
   * @param emails   A list of email addresses to send the email to.
   * @throws Exception If an error occurs during the operation.
   */
  void emailOnDependencyConversationTag(HashMap<String, Object> userData, List<String> emails)
      throws Exception;


  /**
   * Sends an email notification when an objective is deleted.
   *
   * @param userData     Data related to the user.
   * @param emails       A list of email addresses to send the email to.
   */
  void emailOnObjectiveDeletion(HashMap<String, Object> userData, List<String> emails);

  /**
   * Sends a check-in email to users.
   *
   * @param userData        Data related to the user.
   * @param managerEmails   A set of manager email addresses.
   */
  void sendCheckInEmail(HashMap<String, Object> userData, Set<String> managerEmails);

  /**
   * Starts a notification thread for a specific event.
   *
   * @param link             The new item link for the notification.
   * @param savedLink        The previous item link for the notification.
   * @param template         The notification template.
   * @param isOldResponsible Whether the mail goes to the previous responsible only.
   * @param comment          The notification comment.
   */
  void startNotificationThread(ItemLink link, ItemLink savedLink, String template,
      Boolean isOldResponsible, String comment);

  /**
   * Processes a single notification.
   *
   * @param notification The notification object to process.
   */
  void processSingleNotification(Notification notification);

  /**
   * Retrieves the base URL for the tenant's company.
   *
   * @param tenant The tenant for which to fetch the base URL.
   * @return The base URL as a string.
   */
  String getBaseUrl(String tenant);
}
