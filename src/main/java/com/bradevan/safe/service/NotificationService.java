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
   * @param newLink  The newly created item link.
   * @param userData Data related to the user.
   * @param type     The type of notification.
   * @param subject  The email subject.
   * @param lineTwo  The second line of the email.
   * @param link     Any relevant link to include.
   */
  void emailOnDependencyCreation(ItemLink newLink, HashMap<String, Object> userData, String type,
      String subject, String lineTwo, String link);

  /**
   * Creates JSON data required for an email notification about a dependency.
   *
   * @param newLink     The newly created item link.
   * @param sessionData Session-related data.
   * @param userData    Data related to the user.
   * @return A list of data in JSON format.
   */
  ArrayList<HashMap<String, Object>> dataJsonForEmail(ItemLink newLink,
      ItemLink sessionData, HashMap<String, Object> userData);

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
   * @param userData Data related to the user.
   * @return The generated subject line.
   */
  String getEmailSubject(HashMap<String, Object> userData);

  /**
   * Sends an email notification to a specific user.
   *
   * @param user    The user to receive the email.
   * @param subject The email subject.
   * @param body    The body of the email.
   * @return True if the email is sent successfully, otherwise false.
   */
  boolean sendEmailToUser(User user, String subject, String body);

  /**
   * Sends notifications to users based on their roles and event types.
   *
   * @param roleUsersMap A map of roles and corresponding users.
   * @param type         The type of item associated with the notification.
   * @param operation    The operation being performed.
   * @param valueMaps    Additional values to include in the notification.
   * @param subject      The notification subject.
   */
  void notifyUsers(Map<String, Set<User>> roleUsersMap, Notification.ItemType type,
      Notification.NotificationActionType operation, HashMap<String, Object> valueMaps,
      String subject);

  /**
   * Sends an email notification when an objective is created.
   *
   * @param userData         Data related to the user.
   * @param body             The body of the email.
   * @param name             The name of the user receiving the email.
   * @param emails           A list of email addresses to send the email to.
   * @param parentObjectName The name of the parent objective.
   */
  void emailOnObjectiveCreation(HashMap<String, Object> userData, String body, String name,
      List<String> emails, String parentObjectName);

  /**
   * Sends an email notification when an objective is created, including additional details.
   *
   * @param userData         Data related to the user.
   * @param body             The body of the email.
   * @param name             The name of the user receiving the email.
   * @param emails           A list of email addresses to send the email to.
   * @param parentObjectName The name of the parent objective.
   * @param dateTimeString   The time string for when the objective was created.
   */
  void emailOnObjectiveCreation(HashMap<String, Object> userData, String body, String name,
      List<String> emails, String parentObjectName, String dateTimeString);

  /**
   * Sends an email notification when a conversation tags a user.
   *
   * @param userData    Data related to the user.
   * @param body        The body of the email.
   * @param name        The name of the user receiving the email.
   * @param emails      A list of email addresses to send the email to.
   */
  void emailOnConversationTag(HashMap<String, Object> userData, String body, String name,
      List<String> emails);

  /**
   * Sends an email notification when a conversation tags a user, including an additional link.
   *
   * @param userData    Data related to the user.
   * @param body        The body of the email.
   * @param name        The name of the user receiving the email.
   * @param emails      A list of email addresses to send the email to.
   * @param link        Any relevant link to include in the email.
   */
  void emailOnConversationTag(HashMap<String, Object> userData, String body, String name,
      List<String> emails, String link);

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
   * @param newLink   The new item link for the notification.
   * @param oldLink   The previous item link for the notification.
   * @param operation The operation type.
   * @param sendEmail A flag for the notification.
   * @param message   The notification message.
   */
  void startNotificationThread(ItemLink newLink, ItemLink oldLink, String operation,
      Boolean sendEmail, String message);

  /**
   * Processes a single notification.
   *
   * @param notification The notification object to process.
   */
  void processSingleNotification(Notification notification);

  /**
   * Retrieves the base URL for the session.
   *
   * @param sessionId The session ID for which to fetch the base URL.
   * @return The base URL as a string.
   */
  String getBaseUrl(String sessionId);
}
