/*
 * Holds the fixed text for a step-by-step processing log of incoming webhook events, kept as
 * compile-time constants with no methods or state. ALL_INSTRUCTIONS lists each step once as JSON,
 * with a success message and its failure reasons. The tree constants give the order of steps for
 * one kind of event by nesting step ids inside childNodes objects. The short numeric string
 * constants name those ids so that code can refer to a step without writing the bare number.
 * Condition text and field-name keys sit alongside them.
 */
package com.bradevan.safe.utils;

/**
 * Interface fields are implicitly public static final, and every value here is a constant
 * expression, so the Java compiler inlines each one into the classes that read it; changing a
 * value means recompiling those classes as well.
 */
public interface WebhookLogUtils {

    /**
     * A JSON array of step definitions, joined at compile time from literal pieces, with entries
     * in id order 0 through 82 and no gaps, so an entry's array position equals its id. Each entry
     * has a log message for success, a causedBy array of failure messages and a childNodes value
     * that is always null here; the trees below supply the structure. causedBy is null for ids 31
     * to 35 and 42. isLoopNode is true for ids 9, 27 and 81, and isFailure is true only for id 36,
     * whose log and causedBy carry the same sentence.
     */
    String ALL_INSTRUCTIONS = "[" + "{\"id\":0,\"log\":\"Found items against webhook Jira IDs.\",\"causedBy\":[\"No Jira items against webhook Jira IDs.\"],\"childNodes\":null},"
            + "{\"id\":1,\"log\":\"Alm configurations found against alm account.\",\"causedBy\":[\"No Alm configurations found against alm account.\"],\"childNodes\":null},"
            + "{\"id\":2,\"log\":\"Both story point and due date field found, continuing processing.\",\"causedBy\":[\"Both story point and-or due date field missing.\"],\"childNodes\":null},"
            + "{\"id\":3,\"log\":\"Session board IDs found, continuing processing.\",\"causedBy\":[\"Session board IDs not found.\"],\"childNodes\":null},"
            + "{\"id\":4,\"log\":\"Handling event for jira issue updated.\",\"causedBy\":[\"Error in handling event for jira:issue_updated.\"],\"childNodes\":null},"
            + "{\"id\":5,\"log\":\"Getting change log from webhook.\",\"causedBy\":[\"No change log found for webhook.\"],\"childNodes\":null},"
            + "{\"id\":6,\"log\":\"Enabling check for issue updated event.\",\"causedBy\":[\"Error in enabling check for issue updated event.\"],\"childNodes\":null}," +
            "{\"id\":7,\"log\":\"Finding items for update event using Jira ID and user info.\",\"causedBy\":[\"No items found for update event using jira id and user info.\"],\"childNodes\":null},"
            + "{\"id\":8,\"log\":\"Items found to settle for update event.\",\"causedBy\":[\"No Items found to settle for update event.\"],\"childNodes\":null},"
            + "{\"id\":9,\"log\":\"Handling update event for item.\",\"isLoopNode\":true,\"causedBy\":[\"Error in handling update event for item.\"],\"childNodes\":null},"
            + "{\"id\":10,\"log\":\"Verifying change log in webhook.\",\"causedBy\":[\"Could not verify change log in webhook, please try again.\"],\"childNodes\":null},"
            + "{\"id\":11,\"log\":\"Processing change log in webhook.\",\"causedBy\":[\"Error in processing change log in webhook, please try again.\"],\"childNodes\":null},"
            + "{\"id\":12,\"log\":\"Processing item update for summary.\",\"causedBy\":[\"Error in processing item update for summary, please try again.\"],\"childNodes\":null},"
            + "{\"id\":13,\"log\":\"Processing item update for target dependencies meta.\",\"causedBy\":[\"Could not successfully process item update for target dependencies meta.\"],\"childNodes\":null},"
            + "{\"id\":14,\"log\":\"Item saved successfully.\",\"causedBy\":[\"Error in saving item, please try again.\"],\"childNodes\":null},"
            + "{\"id\":15,\"log\":\"Completed processing for update event.\",\"causedBy\":[\"Unable to complete processing for update event.\"],\"childNodes\":null},"
            + "{\"id\":16,\"log\":\"Processing item for status change.\",\"causedBy\":[\"Error in processing item update for status, please try again.\"],\"childNodes\":null},"
            + "{\"id\":17,\"log\":\"Getting issue type id, project key and status id to retrieve valid status.\",\"causedBy\":[\"Error in getting issue type id, project key and status id.\"],\"childNodes\":null},"
            + "{\"id\":18,\"log\":\"Getting associated session ID.\",\"causedBy\":[\"Could not find associated session ID.\"],\"childNodes\":null},"
            + "{\"id\":19,\"log\":\"Retrieving status from database using issue type, project key and status id.\",\"causedBy\":[\"Error in retrieving status from given parameters.\"],\"childNodes\":null},"
            + "{\"id\":20,\"log\":\"Valid status retrieved against parameters.\",\"causedBy\":[\"Invalid status found, please try again.\"],\"childNodes\":null},"
            + "{\"id\":21,\"log\":\"Processing item for story point field.\",\"causedBy\":[\"An error occurred in handling event for story point field.\"],\"childNodes\":null},"
            + "{\"id\":22,\"log\":\"Setting incoming story points in item.\",\"causedBy\":[\"Could not set story points in item.\"],\"childNodes\":null},"
            + "{\"id\":23,\"log\":\"Successfully found field ID mapped with alm account against field id present in change logs for due date.\",\"causedBy\":[\"Invalid mapping found against due date, please verify mapping for this field on your alm account.\"],\"childNodes\":null},"
            + "{\"id\":24,\"log\":\"Processing item for due date update.\",\"causedBy\":[\"Error in processing item update for due date, please try again.\"],\"childNodes\":null},"
            + "{\"id\":25,\"log\":\"Verifying field mapping and setting new due date in item.\",\"causedBy\":[\"Invalid or no mapping found against due date, please verify mapping for this field.\"],\"childNodes\":null},"
            + "{\"id\":26,\"log\":\"Finding items to be processed for issuelink_deleted event using source and destination id.\",\"causedBy\":[\"Error in finding items to be processed.\"],\"childNodes\":null},"
            + "{\"id\":27,\"log\":\"Checking for handle jira dependency flow for jira event.\",\"causedBy\":[\"An error occurred in checking for handle jira dependency flow or jira event.\"],\"isLoopNode\":true,\"childNodes\":null},"
            + "{\"id\":28,\"log\":\"Item type verified as USER STORY.\",\"causedBy\":[\"Item type is not USER STORY, skipping link deletion.\"],\"childNodes\":null},"
            + "{\"id\":29,\"log\":\"Getting destination jira ID for item.\",\"causedBy\":[\"An error occurred in getting destination jira ID for item.\"],\"childNodes\":null},"
            + "{\"id\":30,\"log\":\"Successfully found destination jira id.\",\"causedBy\":[\"No destination jira id found for item.\"],\"childNodes\":null},"
            + "{\"id\":31,\"log\":\"System link found for item.\",\"causedBy\":null,\"childNodes\":null},"
            + "{\"id\":32,\"log\":\"Getting jira destination issue and epic field using destination id.\",\"causedBy\":null,\"childNodes\":null},"
            + "{\"id\":33,\"log\":\"Epic field jira id exists in jira destination issue mapping for jira ids.\",\"causedBy\":null,\"childNodes\":null},"
            + "{\"id\":34,\"log\":\"Getting parent epic key using jira destination issue.\",\"causedBy\":null,\"childNodes\":null},"
            + "{\"id\":35,\"log\":\"Parent epic key found, getting Jira Parent Epic using parent epic key.\",\"causedBy\":null,\"childNodes\":null},"
            + "{\"id\":36,\"log\":\"Source issue Jira ID is same as Parent Epic Jira ID, returning without updating link.\",\"isFailure\":true,\"causedBy\":[\"Source issue Jira ID is same as Parent Epic Jira ID, returning without updating link.\"],\"childNodes\":null},"
            + "{\"id\":37,\"log\":\"Fetched items using destination Jira ID.\",\"causedBy\":[\"Error occurred in fetching items using Jira Destination ID.\"],\"childNodes\":null},"
            + "{\"id\":38,\"log\":\"Existing items found using destination Jira ID, continuing processing.\",\"causedBy\":[\"No existing items found using destination Jira ID.\"],\"childNodes\":null},"
            + "{\"id\":39,\"log\":\"Items processed for link deletion.\",\"causedBy\":[\"An error occurred in processing issue for link deletion, please try again.\"],\"childNodes\":null},"
            + "{\"id\":40,\"log\":\"Processing jira dependencies for issue link event.\",\"causedBy\":[\"Could not process jira depedencies for issue link event, please try again.\"],\"childNodes\":null},"
            + "{\"id\":41,\"log\":\"Completed processing for item jira dependency link deletion.\",\"causedBy\":[\"Could not successfully save and update parent item with new item links.\"],\"childNodes\":null},"
            + "{\"id\":42,\"log\":\"Handling item link dependencies for jira item.\",\"causedBy\":null,\"childNodes\":null},"
            + "{\"id\":43,\"log\":\"Item links found to be processed with jira dependency list, removing alm link IDs.\",\"causedBy\":[\"No items found to be processed with jira dependency list.\"],\"childNodes\":null},"
            + "{\"id\":44,\"log\":\"Finding items to be processed for issuelink_created event using source and destination id.\",\"causedBy\":[\"Error in finding items to be processed.\"],\"childNodes\":null},"
            + "{\"id\":45,\"log\":\"Item type verified as FEATURE.\",\"causedBy\":[\"Item type is not FEATURE, skipping link creation.\"],\"childNodes\":null},"
            + "{\"id\":46,\"log\":\"Item link types found and item jira filters are missing, continuing getting destination id using item link types.\",\"causedBy\":[\"Error in getting destination id using item link types.\"],\"childNodes\":null},"
            + "{\"id\":47,\"log\":\"Processing to retrieve destination jira id.\",\"causedBy\":[\"Could not begin process for retrieving destination jira id. This may be due to parent link types not being present or no jira filter for item.\"],\"childNodes\":null},"
            + "{\"id\":48,\"log\":\"Items settled with other parent case.\",\"causedBy\":[\"Error occurred in processing items with other parent case.\"],\"childNodes\":null},"
            + "{\"id\":49,\"log\":\"Getting alm config from item.\",\"causedBy\":[\"Could not find alm config from item.\"],\"childNodes\":null},"
            + "{\"id\":50,\"log\":\"Jira filter exists for item, continuing to check feature filter from alm config.\",\"causedBy\":[\"No jira filter exists for item.\"],\"childNodes\":null},"
            + "{\"id\":51,\"log\":\"Feature link mappings found from filter using alm config.\",\"causedBy\":[\"No feature link mappings found from filter using alm config.\"],\"childNodes\":null},"
            + "{\"id\":52,\"log\":\"Item project key matches link mapping project key.\",\"causedBy\":[\"Item project key does not match link mapping project key.\"],\"childNodes\":null},"
            + "{\"id\":53,\"log\":\"Successfully retrieved link types from link mappings.\",\"causedBy\":[\"No link types found from link mappings.\"],\"childNodes\":null},"
            + "{\"id\":54,\"log\":\"Feature filter mappings found from alm config.\",\"causedBy\":[\"No feature filter mappings found from alm config.\"],\"childNodes\":null},"
            + "{\"id\":55,\"log\":\"No existing items found, using destination jira id for further processing.\",\"causedBy\":[\"Unable to use destination jira id for further processing.\"],\"childNodes\":null},"
            + "{\"id\":56,\"log\":\"Changing sprint for item.\",\"causedBy\":[\"Cannot change sprint for parent item.\"],\"childNodes\":null},"
            + "{\"id\":57,\"log\":\"Successfully updated parent item.\",\"causedBy\":[\"No update occurred in parent item with child item.\"],\"childNodes\":null}," +
            "{\"id\":58,\"log\":\"No Jira dependencies fetched against board id.\",\"causedBy\":[\"Jira dependencies already fetched against board id.\"],\"childNodes\":null},"
            + "{\"id\":59,\"log\":\"Using jira ids from items to fetch parent items.\",\"causedBy\":[\"No jira ids found against items, please try again.\"],\"childNodes\":null},"
            + "{\"id\":60,\"log\":\"Found parent items using session board id and jira ids from webhook.\",\"causedBy\":[\"No parent items found using session board id and jira ids from webhook.\"],\"childNodes\":null},"
            + "{\"id\":61,\"log\":\"Paged jira data retrieved against jira ids provided in webhook.\",\"causedBy\":[\"No data retrieved using jira ids from webhook.\"],\"childNodes\":null},"
            + "{\"id\":62,\"log\":\"Issue links are present in jira data retrieved from filter.\",\"causedBy\":[\"No issue link found in data retrieved from filter.\"],\"childNodes\":null},"
            + "{\"id\":63,\"log\":\"Issue link type id matched against dependency link type id.\",\"causedBy\":[\"Issue link type id did not match against dependency link type id.\"],\"childNodes\":null},"
            + "{\"id\":64,\"log\":\"Target jira issue set in item jira dependency.\",\"causedBy\":[\"Could not set target jira issue set in item jira dependency.\"],\"childNodes\":null},"
            + "{\"id\":65,\"log\":\"Existing item map contains target jira issue id from item jira dependency.\",\"causedBy\":[\"Existing item map does not contain target jira issue id from item jira dependency.\"],\"childNodes\":null},"
            + "{\"id\":66,\"log\":\"Successfully updated parent items with new link dependencies.\",\"causedBy\":[\"Parent not updated with new link dependencies.\"],\"childNodes\":null}," +
            "{\"id\":67,\"log\":\"Change log field matched with sprint field id, continue processing.\",\"causedBy\":[\"Sprint field id does not match field id present in change log.\"],\"childNodes\":null}," +
            "{\"id\":68,\"log\":\"Sprint to change is valid, continuing.\",\"causedBy\":[\"Invalid sprint to change.\"],\"childNodes\":null}," +
            "{\"id\":69,\"log\":\"Setting new sprint as active sprint.\",\"causedBy\":[\"Could not find sprint to set as active sprint.\"],\"childNodes\":null}," +
            "{\"id\":70,\"log\":\"Setting new sprint in child item.\",\"causedBy\":[\"Could not set new sprint in child item.\"],\"childNodes\":null}," +
            "{\"id\":71,\"log\":\"Successfully found field ID mapped with alm account against field id present in change logs for start date.\",\"causedBy\":[\"Invalid mapping found against start date, please verify mapping for this field on your alm account.\"],\"childNodes\":null}," +
            "{\"id\":72,\"log\":\"Successfully found field ID mapped with alm account against field id present in change logs for end date.\",\"causedBy\":[\"Invalid mapping found against end date, please verify mapping for this field on your alm account.\"],\"childNodes\":null}," +
            "{\"id\":73,\"log\":\"Processing item for start date update.\",\"causedBy\":[\"Error in processing item update for start date, please try again.\"],\"childNodes\":null}," +
            "{\"id\":74,\"log\":\"Processing item for end date update.\",\"causedBy\":[\"Error in processing item update for end date, please try again.\"],\"childNodes\":null}," +
            "{\"id\":75,\"log\":\"Verifying field mapping and setting new start date in item.\",\"causedBy\":[\"Invalid or no mapping found against start date, please verify mapping for this field.\"],\"childNodes\":null}," +
            "{\"id\":76,\"log\":\"Verifying field mapping and setting new end date in item.\",\"causedBy\":[\"Invalid or no mapping found against end date, please verify mapping for this field.\"],\"childNodes\":null}," +
            "{\"id\":77,\"log\":\"Item type is Feature, continuing processing.\",\"causedBy\":[\"Item type is not Feature, skipping update.\"],\"childNodes\":null}," +
            "{\"id\":78,\"log\":\"Parent link types (multiple link typess) and item jira filter is not present.\",\"causedBy\":[\"Parent link types OR item jira filter is present.\"],\"childNodes\":null}," +
            "{\"id\":79,\"log\":\"Parent link type and item jira filter is not present.\",\"causedBy\":[\"Parent link type OR item jira filter is present.\"],\"childNodes\":null}," +
            "{\"id\":80,\"log\":\"Parent link type is not present OR item jira filter is present, using alm configurations to continue.\",\"causedBy\":[\"Parent link type OR item jira filter is not present.\"],\"childNodes\":null}," +
            "{\"id\":81,\"log\":\"Project key from link mapping matches jira project key of parent item.\",\"causedBy\":[\"Project key from link mapping does not match jira project key of parent item.\"],\"childNodes\":null,\"isLoopNode\":true}," +
            "{\"id\":82,\"log\":\"Item jira filter is not present, using feature link mappings from alm config.\",\"causedBy\":[\"Link types are not present in link mapping.\"],\"childNodes\":null}" +
            "]";

    /**
     * A tree for an issue-updated event that changes the summary, written as a single nested
     * chain. Each node holds its id and a childNodes object keyed by the child's id as a string,
     * because JSON object keys must be strings. Traced from the root, the chain is 0, 1, 2, 3, 4,
     * 5, 6, 7, 8, 9, 10, 11, 12, 13, 21, 22, 14, 15, and node 15 has an empty childNodes object,
     * which ends the path.
     */
    String JIRA_ISSUE_UPDATED_SUMMARY = "{\"id\":0,\"childNodes\":{\"1\":{\"id\":1,\"childNodes\":{\"2\":{\"id\":2,\"childNodes\":{\"3\":{\"id\":3,\"childNodes\":{\"4\":{\"id\":4,\"childNodes\":{\"5\":{\"id\":5,\"childNodes\":{\"6\":{\"id\":6,\"childNodes\":{\"7\":{\"id\":7,\"childNodes\":{\"8\":{\"id\":8,\"childNodes\":{\"9\":{\"id\":9,\"childNodes\":{\"10\":{\"id\":10,\"childNodes\":{\"11\":{\"id\":11,\"childNodes\":{\"12\":{\"id\":12,\"childNodes\":{\"13\":{\"id\":13,\"childNodes\":{\"21\":{\"id\":21,\"childNodes\":{\"22\":{\"id\":22,\"childNodes\":{\"14\":{\"id\":14,\"childNodes\":{\"15\":{\"id\":15,\"childNodes\":{}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}";

    /**
     * Same chain as JIRA_ISSUE_UPDATED_SUMMARY except that node 11 leads straight to 13, skipping
     * 12. The full path is 0 through 11, then 13, 21, 22, 14, 15. The two strings differ only in
     * that one link, so a mismatch between them shows up as the presence or absence of the key
     * "12".
     */
    String JIRA_ISSUE_UPDATED_STORY_POINTS = "{\"id\":0,\"childNodes\":{\"1\":{\"id\":1,\"childNodes\":{\"2\":{\"id\":2,\"childNodes\":{\"3\":{\"id\":3,\"childNodes\":{\"4\":{\"id\":4,\"childNodes\":{\"5\":{\"id\":5,\"childNodes\":{\"6\":{\"id\":6,\"childNodes\":{\"7\":{\"id\":7,\"childNodes\":{\"8\":{\"id\":8,\"childNodes\":{\"9\":{\"id\":9,\"childNodes\":{\"10\":{\"id\":10,\"childNodes\":{\"11\":{\"id\":11,\"childNodes\":{\"13\":{\"id\":13,\"childNodes\":{\"21\":{\"id\":21,\"childNodes\":{\"22\":{\"id\":22,\"childNodes\":{\"14\":{\"id\":14,\"childNodes\":{\"15\":{\"id\":15,\"childNodes\":{}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}";

    /**
     * Issue-updated tree for a status change. After the shared prefix 0 through 11 it runs 16, 17,
     * 18, 19, 20, which covers reading the issue type, project key and status id, finding the
     * session and retrieving the stored status. It then rejoins the common tail 13, 21, 22, 14,
     * 15. It is the longest single chain among the issue-updated trees, at 23 nodes.
     */
    String JIRA_ISSUE_UPDATED_STATUS = "{\"id\":0,\"childNodes\":{\"1\":{\"id\":1,\"childNodes\":{\"2\":{\"id\":2,\"childNodes\":{\"3\":{\"id\":3,\"childNodes\":{\"4\":{\"id\":4,\"childNodes\":{\"5\":{\"id\":5,\"childNodes\":{\"6\":{\"id\":6,\"childNodes\":{\"7\":{\"id\":7,\"childNodes\":{\"8\":{\"id\":8,\"childNodes\":{\"9\":{\"id\":9,\"childNodes\":{\"10\":{\"id\":10,\"childNodes\":{\"11\":{\"id\":11,\"childNodes\":{\"16\":{\"id\":16,\"childNodes\":{\"17\":{\"id\":17,\"childNodes\":{\"18\":{\"id\":18,\"childNodes\":{\"19\":{\"id\":19,\"childNodes\":{\"20\":{\"id\":20,\"childNodes\":{\"13\":{\"id\":13,\"childNodes\":{\"21\":{\"id\":21,\"childNodes\":{\"22\":{\"id\":22,\"childNodes\":{\"14\":{\"id\":14,\"childNodes\":{\"15\":{\"id\":15,\"childNodes\":{}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}";

    /**
     * Issue-updated tree for a due-date change. From node 11 it runs 23, 24, 78, 25 and then 13,
     * 21, 22, 14, 15. Step 23 checks the account's field mapping against the change log, 24 starts
     * the due-date update and 25 verifies the mapping and sets the new date.
     */
    String JIRA_ISSUE_UPDATED_DUE_DATE = "{\"id\":0,\"childNodes\":{\"1\":{\"id\":1,\"childNodes\":{\"2\":{\"id\":2,\"childNodes\":{\"3\":{\"id\":3,\"childNodes\":{\"4\":{\"id\":4,\"childNodes\":{\"5\":{\"id\":5,\"childNodes\":{\"6\":{\"id\":6,\"childNodes\":{\"7\":{\"id\":7,\"childNodes\":{\"8\":{\"id\":8,\"childNodes\":{\"9\":{\"id\":9,\"childNodes\":{\"10\":{\"id\":10,\"childNodes\":{\"11\":{\"id\":11,\"childNodes\":{\"23\":{\"id\":23,\"childNodes\":{\"24\":{\"id\":24,\"childNodes\":{\"78\":{\"id\":78,\"childNodes\":{\"25\":{\"id\":25,\"childNodes\":{\"13\":{\"id\":13,\"childNodes\":{\"21\":{\"id\":21,\"childNodes\":{\"22\":{\"id\":22,\"childNodes\":{\"14\":{\"id\":14,\"childNodes\":{\"15\":{\"id\":15,\"childNodes\":{}}}}}},\"14\":{\"id\":14,\"childNodes\":{\"15\":{\"id\":15,\"childNodes\":{}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}";

    /**
     * Issue-updated tree for a start-date change, built like the due-date tree with start-date
     * steps. From node 11 it runs 71, 73, 75 and then the common tail 13, 21, 22, 14, 15. Ids 71,
     * 73 and 75 are the start-date counterparts of 23, 24 and 25.
     */
    String JIRA_ISSUE_UPDATED_START_DATE = "{\"id\":0,\"childNodes\":{\"1\":{\"id\":1,\"childNodes\":{\"2\":{\"id\":2,\"childNodes\":{\"3\":{\"id\":3,\"childNodes\":{\"4\":{\"id\":4,\"childNodes\":{\"5\":{\"id\":5,\"childNodes\":{\"6\":{\"id\":6,\"childNodes\":{\"7\":{\"id\":7,\"childNodes\":{\"8\":{\"id\":8,\"childNodes\":{\"9\":{\"id\":9,\"childNodes\":{\"10\":{\"id\":10,\"childNodes\":{\"11\":{\"id\":11,\"childNodes\":{\"71\":{\"id\":71,\"childNodes\":{\"73\":{\"id\":73,\"childNodes\":{\"75\":{\"id\":75,\"childNodes\":{\"13\":{\"id\":13,\"childNodes\":{\"21\":{\"id\":21,\"childNodes\":{\"22\":{\"id\":22,\"childNodes\":{\"14\":{\"id\":14,\"childNodes\":{\"15\":{\"id\":15,\"childNodes\":{}}}}}},\"14\":{\"id\":14,\"childNodes\":{\"15\":{\"id\":15,\"childNodes\":{}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}";

    /**
     * Issue-updated tree for an end-date change, the same shape as the start-date tree. From node
     * 11 it runs 72, 74, 76 and then 13, 21, 22, 14, 15. Ids 72, 74 and 76 mirror 71, 73 and 75
     * one for one, so a new date field would follow the same three-step pattern.
     */
    String JIRA_ISSUE_UPDATED_END_DATE = "{\"id\":0,\"childNodes\":{\"1\":{\"id\":1,\"childNodes\":{\"2\":{\"id\":2,\"childNodes\":{\"3\":{\"id\":3,\"childNodes\":{\"4\":{\"id\":4,\"childNodes\":{\"5\":{\"id\":5,\"childNodes\":{\"6\":{\"id\":6,\"childNodes\":{\"7\":{\"id\":7,\"childNodes\":{\"8\":{\"id\":8,\"childNodes\":{\"9\":{\"id\":9,\"childNodes\":{\"10\":{\"id\":10,\"childNodes\":{\"11\":{\"id\":11,\"childNodes\":{\"72\":{\"id\":72,\"childNodes\":{\"74\":{\"id\":74,\"childNodes\":{\"76\":{\"id\":76,\"childNodes\":{\"13\":{\"id\":13,\"childNodes\":{\"21\":{\"id\":21,\"childNodes\":{\"22\":{\"id\":22,\"childNodes\":{\"14\":{\"id\":14,\"childNodes\":{\"15\":{\"id\":15,\"childNodes\":{}}}}}},\"14\":{\"id\":14,\"childNodes\":{\"15\":{\"id\":15,\"childNodes\":{}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}";

    /**
     * Issue-updated tree for a sprint change. From node 11 it runs 67, 56, 68, 69, 70: match the
     * change-log field to the sprint field id, change the sprint, validate it, set it active, then
     * set it on the child item. It then ends with the shared 13, 21, 22, 14, 15. Id 56 also
     * appears near the end of ISSUE_LINK_CREATED_UPDATE.
     */
    String JIRA_ISSUE_UPDATED_SPRINT_CHANGE = "{\"id\":0,\"childNodes\":{\"1\":{\"id\":1,\"childNodes\":{\"2\":{\"id\":2,\"childNodes\":{\"3\":{\"id\":3,\"childNodes\":{\"4\":{\"id\":4,\"childNodes\":{\"5\":{\"id\":5,\"childNodes\":{\"6\":{\"id\":6,\"childNodes\":{\"7\":{\"id\":7,\"childNodes\":{\"8\":{\"id\":8,\"childNodes\":{\"9\":{\"id\":9,\"childNodes\":{\"10\":{\"id\":10,\"childNodes\":{\"11\":{\"id\":11,\"childNodes\":{\"67\":{\"id\":67,\"childNodes\":{\"56\":{\"id\":56,\"childNodes\":{\"68\":{\"id\":68,\"childNodes\":{\"69\":{\"id\":69,\"childNodes\":{\"70\":{\"id\":70,\"childNodes\":{\"13\":{\"id\":13,\"childNodes\":{\"21\":{\"id\":21,\"childNodes\":{\"22\":{\"id\":22,\"childNodes\":{\"14\":{\"id\":14,\"childNodes\":{\"15\":{\"id\":15,\"childNodes\":{}}}}}},\"14\":{\"id\":14,\"childNodes\":{\"15\":{\"id\":15,\"childNodes\":{}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}";

    /**
     * Tree for an issue-link-deleted event. It starts 0, 1, 2, 3, 26, 8, 27, 28, 29, and from
     * there alternative branches begin with 78, 79, 80 and 82. Branches 78 and 79 go straight to
     * 47 then 30. Branch 80 goes 50, 51, 81, 53, 47, 30, and branch 82 goes 81, 53, 47, 30. Under
     * 35 the children are 36, an empty leaf marked isFailure, and 37, which leads to 38 and 39. A
     * separate 40, 41, 42, 43 sequence covers the dependency-link cleanup.
     */
    String ISSUE_LINK_DELETED_UPDATE = "{\"id\":0,\"childNodes\":{\"1\":{\"id\":1,\"childNodes\":{\"2\":{\"id\":2,\"childNodes\":{\"3\":{\"id\":3,\"childNodes\":{\"26\":{\"id\":26,\"childNodes\":{\"8\":{\"id\":8,\"childNodes\":{\"27\":{\"id\":27,\"childNodes\":{\"28\":{\"id\":28,\"childNodes\":{\"29\":{\"id\":29,\"childNodes\":{\"78\":{\"id\":78,\"childNodes\":{\"47\":{\"id\":47,\"childNodes\":{\"30\":{\"id\":30,\"childNodes\":{\"31\":{\"id\":31,\"childNodes\":{\"32\":{\"id\":32,\"childNodes\":{\"33\":{\"id\":33,\"childNodes\":{\"34\":{\"id\":34,\"childNodes\":{\"35\":{\"id\":35,\"childNodes\":{\"36\":{\"id\":36,\"childNodes\":{}},\"37\":{\"id\":37,\"childNodes\":{\"38\":{\"id\":38,\"childNodes\":{\"39\":{\"id\":39,\"childNodes\":{}}}}}}}},\"37\":{\"id\":37,\"childNodes\":{\"38\":{\"id\":38,\"childNodes\":{\"39\":{\"id\":39,\"childNodes\":{}}}}}}}},\"37\":{\"id\":37,\"childNodes\":{\"38\":{\"id\":38,\"childNodes\":{\"39\":{\"id\":39,\"childNodes\":{}}}}}}}},\"37\":{\"id\":37,\"childNodes\":{\"38\":{\"id\":38,\"childNodes\":{\"39\":{\"id\":39,\"childNodes\":{}}}}}}}},\"37\":{\"id\":37,\"childNodes\":{\"38\":{\"id\":38,\"childNodes\":{\"39\":{\"id\":39,\"childNodes\":{}}}}}}}}}}}}}},\"79\":{\"id\":79,\"childNodes\":{\"47\":{\"id\":47,\"childNodes\":{\"30\":{\"id\":30,\"childNodes\":{\"31\":{\"id\":31,\"childNodes\":{\"32\":{\"id\":32,\"childNodes\":{\"33\":{\"id\":33,\"childNodes\":{\"34\":{\"id\":34,\"childNodes\":{\"35\":{\"id\":35,\"childNodes\":{\"36\":{\"id\":36,\"childNodes\":{}},\"37\":{\"id\":37,\"childNodes\":{\"38\":{\"id\":38,\"childNodes\":{\"39\":{\"id\":39,\"childNodes\":{}}}}}}}},\"37\":{\"id\":37,\"childNodes\":{\"38\":{\"id\":38,\"childNodes\":{\"39\":{\"id\":39,\"childNodes\":{}}}}}}}},\"37\":{\"id\":37,\"childNodes\":{\"38\":{\"id\":38,\"childNodes\":{\"39\":{\"id\":39,\"childNodes\":{}}}}}}}},\"37\":{\"id\":37,\"childNodes\":{\"38\":{\"id\":38,\"childNodes\":{\"39\":{\"id\":39,\"childNodes\":{}}}}}}}},\"37\":{\"id\":37,\"childNodes\":{\"38\":{\"id\":38,\"childNodes\":{\"39\":{\"id\":39,\"childNodes\":{}}}}}}}},\"37\":{\"id\":37,\"childNodes\":{\"38\":{\"id\":38,\"childNodes\":{\"39\":{\"id\":39,\"childNodes\":{}}}}}}}}}}}},\"80\":{\"id\":80,\"childNodes\":{\"50\":{\"id\":50,\"childNodes\":{\"51\":{\"id\":51,\"childNodes\":{\"81\":{\"id\":81,\"childNodes\":{\"53\":{\"id\":53,\"childNodes\":{\"47\":{\"id\":47,\"childNodes\":{\"30\":{\"id\":30,\"childNodes\":{\"31\":{\"id\":31,\"childNodes\":{\"32\":{\"id\":32,\"childNodes\":{\"33\":{\"id\":33,\"childNodes\":{\"34\":{\"id\":34,\"childNodes\":{\"35\":{\"id\":35,\"childNodes\":{\"36\":{\"id\":36,\"childNodes\":{}},\"37\":{\"id\":37,\"childNodes\":{\"38\":{\"id\":38,\"childNodes\":{\"39\":{\"id\":39,\"childNodes\":{}}}}}}}},\"37\":{\"id\":37,\"childNodes\":{\"38\":{\"id\":38,\"childNodes\":{\"39\":{\"id\":39,\"childNodes\":{}}}}}}}},\"37\":{\"id\":37,\"childNodes\":{\"38\":{\"id\":38,\"childNodes\":{\"39\":{\"id\":39,\"childNodes\":{}}}}}}}},\"37\":{\"id\":37,\"childNodes\":{\"38\":{\"id\":38,\"childNodes\":{\"39\":{\"id\":39,\"childNodes\":{}}}}}}}},\"37\":{\"id\":37,\"childNodes\":{\"38\":{\"id\":38,\"childNodes\":{\"39\":{\"id\":39,\"childNodes\":{}}}}}}}},\"37\":{\"id\":37,\"childNodes\":{\"38\":{\"id\":38,\"childNodes\":{\"39\":{\"id\":39,\"childNodes\":{}}}}}}}}}}}}}}}}}}}},\"82\":{\"id\":82,\"childNodes\":{\"81\":{\"id\":81,\"childNodes\":{\"53\":{\"id\":53,\"childNodes\":{\"47\":{\"id\":47,\"childNodes\":{\"30\":{\"id\":30,\"childNodes\":{\"31\":{\"id\":31,\"childNodes\":{\"32\":{\"id\":32,\"childNodes\":{\"33\":{\"id\":33,\"childNodes\":{\"34\":{\"id\":34,\"childNodes\":{\"35\":{\"id\":35,\"childNodes\":{\"36\":{\"id\":36,\"childNodes\":{}},\"37\":{\"id\":37,\"childNodes\":{\"38\":{\"id\":38,\"childNodes\":{\"39\":{\"id\":39,\"childNodes\":{}}}}}}}},\"37\":{\"id\":37,\"childNodes\":{\"38\":{\"id\":38,\"childNodes\":{\"39\":{\"id\":39,\"childNodes\":{}}}}}}}},\"37\":{\"id\":37,\"childNodes\":{\"38\":{\"id\":38,\"childNodes\":{\"39\":{\"id\":39,\"childNodes\":{}}}}}}}},\"37\":{\"id\":37,\"childNodes\":{\"38\":{\"id\":38,\"childNodes\":{\"39\":{\"id\":39,\"childNodes\":{}}}}}}}},\"37\":{\"id\":37,\"childNodes\":{\"38\":{\"id\":38,\"childNodes\":{\"39\":{\"id\":39,\"childNodes\":{}}}}}}}},\"37\":{\"id\":37,\"childNodes\":{\"38\":{\"id\":38,\"childNodes\":{\"39\":{\"id\":39,\"childNodes\":{}}}}}}}}}}}}}}}}}}}},\"40\":{\"id\":40,\"childNodes\":{\"41\":{\"id\":41,\"childNodes\":{\"42\":{\"id\":42,\"childNodes\":{\"43\":{\"id\":43,\"childNodes\":{}}}}}}}}}}}}}}}}}}}}}}";

    /**
     * Tree for an issue-link-created event. It starts 0, 1, 2, 3, 44, 8, 27 and then splits. One
     * branch runs 40 and 58 through 66 in order to rebuild link dependencies. Another starts at 45
     * (feature check) and 29, then splits three ways: 46, 47, 30, 37, 48; 49, 50, 51, 52, 53, 47,
     * 30, 37, 48; and 54, 52, 53, 47, 30, 55, 56, 57. The last one is the only place id 57
     * appears.
     */
    String ISSUE_LINK_CREATED_UPDATE = "{\"id\":0,\"childNodes\":{\"1\":{\"id\":1,\"childNodes\":{\"2\":{\"id\":2,\"childNodes\":{\"3\":{\"id\":3,\"childNodes\":{\"44\":{\"id\":44,\"childNodes\":{\"8\":{\"id\":8,\"childNodes\":{\"27\":{\"id\":27,\"childNodes\":{\"40\":{\"id\":40,\"childNodes\":{\"58\":{\"id\":58,\"childNodes\":{\"59\":{\"id\":59,\"childNodes\":{\"60\":{\"id\":60,\"childNodes\":{\"61\":{\"id\":61,\"childNodes\":{\"62\":{\"id\":62,\"childNodes\":{\"63\":{\"id\":63,\"childNodes\":{\"64\":{\"id\":64,\"childNodes\":{\"65\":{\"id\":65,\"childNodes\":{\"66\":{\"id\":66,\"childNodes\":{}}}}}}}}}}}}}}}}}}}},\"45\":{\"id\":45,\"childNodes\":{\"29\":{\"id\":29,\"childNodes\":{\"46\":{\"id\":46,\"childNodes\":{\"47\":{\"id\":47,\"childNodes\":{\"30\":{\"id\":30,\"childNodes\":{\"37\":{\"id\":37,\"childNodes\":{\"48\":{\"id\":48,\"childNodes\":{}}}}}}}}}},\"49\":{\"id\":49,\"childNodes\":{\"50\":{\"id\":50,\"childNodes\":{\"51\":{\"id\":51,\"childNodes\":{\"52\":{\"id\":52,\"childNodes\":{\"53\":{\"id\":53,\"childNodes\":{\"47\":{\"id\":47,\"childNodes\":{\"30\":{\"id\":30,\"childNodes\":{\"37\":{\"id\":37,\"childNodes\":{\"48\":{\"id\":48,\"childNodes\":{}}}}}}}}}}}}}}}},\"54\":{\"id\":54,\"childNodes\":{\"52\":{\"id\":52,\"childNodes\":{\"53\":{\"id\":53,\"childNodes\":{\"47\":{\"id\":47,\"childNodes\":{\"30\":{\"id\":30,\"childNodes\":{\"55\":{\"id\":55,\"childNodes\":{\"56\":{\"id\":56,\"childNodes\":{\"57\":{\"id\":57,\"childNodes\":{}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}";

    /**
     * Plain field-name keys. Each of the four base names has a counterpart below formed by
     * prefixing "sub" and capitalising, for example dueDate and subDueDate.
     */
    String STORY_POINTS_FIELD = "storyPoints";

    String DUE_DATE_FIELD = "dueDate";

    String START_DATE_FIELD = "startDate";

    String END_DATE_FIELD = "endDate";

    /**
     * The sub-prefixed variants keep the same camel-case spelling as their base names, so
     * storyPoints becomes subStoryPoints rather than substoryPoints; code matching these keys as
     * exact strings depends on that spelling.
     */
    String SUB_STORY_POINTS_FIELD = "subStoryPoints";

    String SUB_DUE_DATE_FIELD = "subDueDate";

    String SUB_START_DATE_FIELD = "subStartDate";

    String SUB_END_DATE_FIELD = "subEndDate";

    /**
     * A message suffix that begins with a space, so it reads as a sentence when joined after a
     * field name, for example "dueDate" + this gives "dueDate not found in fields map from tfs
     * webhook, ...".
     */
    String NO_FIELD_MAPPING_FOUND_FOR_TFS_FIELD = " not found in fields map from tfs webhook, please verify field mapping for project.";

    /**
     * Holds the source text of a Java condition as a plain String; nothing evaluates it. It reads
     * as a check that tfsTeamMapping has the item's team id as a key.
     */
    String CHECKING_TFS_TEAM_MAPPING_CONTAINS_KEY = "tfsTeamMapping.containsKey(x.getTeam().getId())";

    /**
     * The text of a compound condition split across two literals. The pieces "getContainer" and
     * "()" join at compile time into "getContainer()", so the full text asks that
     * parentTeamContainer is valid, that the mapper's team and container are non-null, and that
     * both are equal to the parent's.
     */
    String MATCHING_PARENT_SYNC_MAPPING_WTIH_ITEM_SYNC_MAPPING = "PropertyValidator.isValid(parentTeamContainer) && itemSyncMapper.getTeam() != null && itemSyncMapper.getContainer() != null && " +
            "parentTeamContainer.getTeam().equals(itemSyncMapper.getTeam()) && parentTeamContainer.getContainer" + "().equals(itemSyncMapper.getContainer())";

    /**
     * Condition text that tests list membership through indexOf(rel) > -1, since List.indexOf
     * returns -1 when the element is absent. It reads the jira link types from the first session
     * board of the item, so the text assumes at least one board exists.
     */
    String LINK_TYPES_FROM_WEBHOOK_EXIST_IN_ITEM_JIRA_LINK_TYPES = "item.getSessionBoards().get(0).getSession().getJiraLinkTypes().indexOf(rel) > -1";

    /**
     * Step ids follow, each the decimal string of an id in ALL_INSTRUCTIONS and equal to the
     * childNodes key for that step in the trees. Id 0 is the root node of all nine trees.
     */
    String FOUND_ITEMS_AGAINST_JIRA_ID = "0";

    /**
     * Ids 1, 2 and 3 follow the root in that order in every tree, forming the common prefix 0, 1,
     * 2, 3 that all nine trees share.
     */
    String ALM_CONFIGURATIONS_FOUND_AGAINST_ALM_ACC = "1";

    String STORY_POINT_AND_DUE_DATE_FIELD_FOUND = "2";

    String SESSION_BOARD_IDS_FOUND = "3";

    /**
     * Id 4 is where the issue-updated trees leave the shared prefix. The link trees branch off at
     * 26 for deletion and 44 for creation instead.
     */
    String HANDLING_EVENT_JIRA_ISSUE_UPDATED = "4";

    String GETTING_CHANGE_LOG_FROM_WEBHOOK = "5";

    String ENABLING_CHECK_FOR_ISSUE_UPDATED_EVENT = "6";

    String FINDING_ITEMS_FOR_UPDATE = "7";

    /**
     * Id 8 appears in all nine trees. It follows 7 in the issue-updated trees and follows 26 or 44
     * in the two link trees.
     */
    String ITEMS_FOUND_TO_SETTLE = "8";

    /**
     * Id 9 is marked isLoopNode in the catalog, and every issue-updated tree passes through it
     * between 8 and 10.
     */
    String HANDLING_UPDATE_EVENT_FOR_ITEM = "9";

    String VERIFYING_CHANGE_LOG_IN_WEBHOOK = "10";

    /**
     * Id 11 is the last shared step of the seven issue-updated trees. Each tree picks its own next
     * step here: 12, 13, 16, 23, 71, 72 or 67.
     */
    String PROCESSING_CHANGE_LOG_IN_WEBHOOK = "11";

    String PROCESSING_ITEM_UPDATE_FOR_SUMMARY = "12";

    /**
     * Id 13 begins the tail 13, 21, 22, 14, 15 that ends all seven issue-updated trees, whatever
     * field changed.
     */
    String PROCESSING_ITEM_UPDATE_FOR_TARGET_DEPENDENCIES_META = "13";

    String ITEM_SAVED_SUCCESSFULLY = "14";

    /**
     * Id 15 has empty childNodes wherever it appears, so it is the final step of every
     * issue-updated path.
     */
    String COMPLETED_PROCESSING_FOR_UPDATE_EVENT = "15";

    String PROCESSING_ITEM_FOR_STATUS_CHANGE = "16";

    String GETTING_ISSUE_TYPE_ID_PROJECT_KEY_AND_STATUS_ID = "17";

    String GETTING_ASSOCIATED_SESSION_ID = "18";

    String RETRIEVING_STATUS_FROM_DATABASE_USING_ISSUE_TYPE_PROJECT_KEY_AND_STATUS_ID = "19";

    String VALID_STATUS_RETRIEVED_AGAINST_PARAMETERS = "20";

    String PROCESSING_ITEM_FOR_STORY_POINT_FIELD = "21";

    String SETTING_INCOMING_STORY_POINTS_IN_ITEM = "22";

    /**
     * Id 23 is the due-date mapping check. Its start- and end-date counterparts are 71 and 72.
     */
    String ALM_DUE_DATE_FIELD_FOUND_AGAINST_FIELD_IN_CHANGE_LOG = "23";

    String PROCESSING_ITEM_FOR_DUE_DATE_UPDATE = "24";

    String MAPPING_VERIFIED_AND_SETTING_NEW_DATE = "25";

    String FINDING_ITEMS_TO_PROCESS_ISSUE_LINK_DELETED = "26";

    /**
     * Id 27 is marked isLoopNode and appears in both link trees right after 8, where each link
     * tree splits into its branches.
     */
    String CHECK_FOR_JIRA_DEPENDENCY_FLOW = "27";

    String ITEM_TYPE_VERIFIED_AS_USER_STORY = "28";

    /**
     * Id 29 follows 28 in the deletion tree and 45 in the creation tree, and in both it is the
     * point where alternative branches for finding the destination id begin.
     */
    String GETTING_DESTINATION_JIRA_ID_FOR_ITEM = "29";

    String DESTINATION_JIRA_ID_FOUND = "30";

    String SYSTEM_LINK_FOUND_FOR_ITEM = "31";

    String GETTING_JIRA_DESTINATION_ISSUE_AND_EPIC_FIELD = "32";

    String EPIC_FIELD_JIRA_ID_EXISTS_IN_JIRA_DESTINATION_ISSUE_MAPPING = "33";

    String GETTING_PARENT_EPIC_KEY_USING_JIRA_DESTINATION_ISSUE = "34";

    /**
     * Id 35 has two children in the deletion tree, 36 and 37, so from here a path either ends at
     * the failure leaf or continues to fetch items.
     */
    String PARENT_EPIC_KEY_FOUND_GETTING_JIRA_PARENT_EPIC = "35";

    /**
     * Id 36 is the only step flagged isFailure, and it is always an empty leaf, so reaching it
     * ends that path without touching 37, 38 or 39.
     */
    String SOURCE_ISSUE_JIRA_ID_SAME_AS_PARENT_EPIC_JIRA_ID = "36";

    /**
     * Id 37 is reached from 30 or 35 in the deletion tree and leads on to 38. In the creation tree
     * it leads to 48 instead.
     */
    String FETCHED_ITEMS_USING_DESTINATION_JIRA_ID = "37";

    String EXISTING_ITEMS_FOUND_USING_DESTINATION_JIRA_ID = "38";

    String ITEMS_PROCESSED_FOR_LINK_DELETION = "39";

    /**
     * Id 40 starts the 40, 41, 42, 43 sequence in the deletion tree, and in the creation tree it
     * starts the 58 to 66 sequence.
     */
    String PROCESSING_JIRA_DEPENDENCIES_FOR_ISSUE_LINK_EVENT = "40";

    String COMPLETED_PROCESSING_FOR_ITEM_JIRA_DEPENDENCY_LINK_DELETION = "41";

    String HANDLING_ITEM_LINK_DEPENDENCIES_FOR_JIRA_ITEM = "42";

    String ITEM_LINKS_FOUND_TO_BE_PROCESSED_WITH_JIRA_DEPENDENCY_LIST = "43";

    String FINDING_ITEMS_TO_PROCESS_ISSUE_LINK_CREATED = "44";

    String VERIFIED_ITEM_TYPE_AS_FEATURE = "45";

    String ITEM_LINK_TYPES_FOUND_AND_JIRA_FILTER_MISSING = "46";

    /**
     * Id 47 is the step that many branches of both link trees pass through just before 30,
     * whichever way the destination id was reached.
     */
    String PROCESSING_TO_RETRIEVE_DESTINATION_JIRA_ID = "47";

    String ITEMS_PROCESSED_WITH_OTHER_PARENTS_CASE = "48";

    String GETTING_ALM_CONFIG_FROM_ITEM = "49";

    String JIRA_FILTER_EXISTS_FOR_ITEM = "50";

    String FEATURE_LINK_MAPPINGS_FOUND_FROM_FILTER = "51";

    String ITEM_PROJECT_KEY_MATCHES_LINK_MAPPING_PROJECT_KEY = "52";

    String LINK_TYPES_FOUND_FROM_LINK_MAPPINGS = "53";

    String FEATURE_FILTER_MAPPINGS_FROUND_FROM_ALM_CONFIG = "54";

    /**
     * Id 55 appears only in the creation tree's 54 branch, between 30 and 56, in place of the 37,
     * 48 ending used by the other branches.
     */
    String NO_ITEMS_FOUND_USING_DESTINATION_JIRA_ID_FOR_PROCESSING = "55";

    String CHANGING_SPRINT_FOR_ITEM = "56";

    /**
     * Ids 58 through 66 form one straight chain under 40 in the creation tree, ending at 66 with
     * empty childNodes.
     */
    String JIRA_DEPENDENCIES_NOT_FETCHED_AGAINST_BOARD_ID = "58";

    String USING_JIRA_IDS_FROM_ITEMS_TO_PROCESS_ITEMS = "59";

    String PARENT_ITEMS_FOUND_USING_SESSION_ID_AND_JIRA_IDS = "60";

    String JIRA_DATA_RETRIEVED_AGAINST_JIRA_IDS = "61";

    String ISSUE_LINKS_PRESENT_IN_JIRA_DATA = "62";

    String ISSUE_LINK_TYPE_ID_MATCHED = "63";

    String TARGET_JIRA_ISSUE_SET_IN_ITEM_JIRA_DEPENDENCY = "64";

    String EXISTING_ITEM_MAP_CONTAINS_TARGET_JIRA_ISSUE_ID = "65";

    String UPDATED_PARENT_ITEMS_WITH_NEW_LINK_DEPENDENCIES = "66";

    /**
     * Ids 67 to 70 appear only in the sprint-change tree, in the order 67, then 56, then 68, 69,
     * 70.
     */
    String CHANGE_LOG_FIELD_MATCHED_WITH_SPRINT_FIELD_ID = "67";

    String SPRINT_TO_CHANGE_IS_VALID = "68";

    String SETTING_NEW_SPRINT_AS_ACTIVE_SPRINT = "69";

    String SETTING_NEW_SPRINT_IN_CHILD_ITEM = "70";

    /**
     * Ids 71 to 76 appear only in the start- and end-date trees. Odd ids serve the start date and
     * even ids the end date, at matching positions.
     */
    String ALM_START_DATE_FIELD_FOUND_AGAINST_FIELD_IN_CHANGE_LOG = "71";

    String ALM_END_DATE_FIELD_FOUND_AGAINST_FIELD_IN_CHANGE_LOG = "72";

    String PROCESSING_ITEM_FOR_START_DATE_UPDATE = "73";

    String PROCESSING_ITEM_FOR_END_DATE_UPDATE = "74";

    String MAPPING_VERIFIED_AND_SETTING_NEW_START_DATE = "75";

    String MAPPING_VERIFIED_AND_SETTING_NEW_END_DATE = "76";

    /**
     * Id 77 appears in the catalog but in none of the trees in this interface.
     */
    String ITEM_TYPE_IS_FEATURE = "77";

    /**
     * Id 78 opens the first destination-id branch of the deletion tree and also sits between 24
     * and 25 in the due-date tree.
     */
    String PARENT_LINK_TYPES_AND_ITEM_JIRA_FILTER_IS_NOT_PRESENT = "78";

    String PARENT_LINK_TYPE_AND_ITEM_JIRA_FILTER_IS_NOT_PRESENT = "79";

    /**
     * Id 80 leads to 50, 51, 81, 53 and then 47 in the deletion tree, going through the account
     * configuration instead of going straight to 47.
     */
    String PARENT_LINK_TYPE_IS_NOT_PRESENT_OR_JIRA_FILTER_IS_PRESENT = "80";

    /**
     * Id 81 is marked isLoopNode and is always followed by 53 in the deletion tree, reached from
     * either 51 or 82.
     */
    String PROJECT_KEY_FROM_LINK_MAPPING_MATCHES_JIRA_PROJECT_KEY_OF_PARENT_ITEM = "81";

    /**
     * Id 82 is the last catalog entry. It opens the branch 82, 81, 53, 47, 30 in the deletion
     * tree.
     */
    String ITEM_JIRA_FILTER_NOT_PRESENT_USING_FEATURE_LINK_MAPPINGS_FROM_ALM_CONFIG = "82";
}
