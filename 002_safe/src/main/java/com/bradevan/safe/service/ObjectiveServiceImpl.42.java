package com.bradevan.safe.service;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.Fields;
import com.bradevan.safe.persistence.entity.ObjectiveCustomView;
import com.bradevan.safe.persistence.repository.ObjectiveCustomViewRepository;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.jsoup.Jsoup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Builds per-field export values for objective-tree items: groups, objectives, KRs and linked
 * items. Most getters return "" when a field does not apply to the item's type.
 */
@Service
public class ObjectiveServiceImpl implements ObjectiveService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ObjectiveServiceImpl.class);

    @Autowired
    private ObjectiveCustomViewRepository objectiveCustomViewRepository;

    /**
     * Gets the value for a single item's field for export.
     */
    private Object getFieldValue(BaseItem item, BaseItem parentGroup, String fieldKey, 
            HashMap<String, Object> completionData, int depth, BaseItem topParent, 
            String sessionId, Map<String, Map<String, Object>> lastCommentMap,
            Map<String, BacklogItem> backlogItemCache, List<Fields> fields) throws Exception {
        // Type names are matched exactly and case-sensitively. A null type leaves all three flags
        // false, and the item is handled as a plain objective.
        boolean isGroup = "Objective-Group".equals(item.getType());
        boolean isKR = "KR".equals(item.getType());
        boolean isLinkedItems = "Linked Items".equals(item.getType());
        
        // Get last comment data for this item
        Map<String, Object> commentData = lastCommentMap.get(item.getId());

        // Handle custom fields
        if (fieldKey != null && fieldKey.startsWith("customField-")) {
            // "customField-abc" looks up "abc" in the item's own fields map. A missing fields map
            // or id gives "".
            String fieldId = fieldKey.substring("customField-".length());
            Object value = (item.getFields() != null)?item.getFields().get(fieldId):null;
            
            // Format custom field value based on its structure
            return formatCustomFieldExportValue(value);
        }

        // Map field keys to their corresponding values and formatting
        switch (fieldKey) {
            case "hLevel":
                return String.valueOf(depth);
            case "hType":
                return getHTypeValue(isGroup, isKR, isLinkedItems);
            case "itemId":
                // For Linked Items, get parentKrKey from fields object
                if (isLinkedItems && item.getFields() != null && item.getFields().containsKey("parentKrKey")) {
                    Object parentKrKey = item.getFields().get("parentKrKey");
                    if (parentKrKey != null) {
                        return parentKrKey.toString();
                    }
                }
                return item.getKey();
            case "title":
                return getTitle(isGroup, sessionId, item);
            case "description":
                return getPlainTextFromRichText(item.getDescription());
            case "immediateParentId":
                return getImmediateParentIdValue(isGroup, parentGroup);
            case "immediateParentType":
            	return getImmediateParentType(isGroup, parentGroup);
            case "objectiveGroupName":
                return getObjectiveGroupName(topParent, sessionId);
            case "timePeriod":
                return getTimePeriod(isLinkedItems, fields, item);
            case "endTimePeriod":
                return getEndTimePeriod(isLinkedItems, fields, item);
            case "status":
                return getStatusValue(item);
            case "progress":
                return getProgressValue(item, completionData);
            case "association":
                return getAssociationValue(isLinkedItems, item);
            case "startDate":
                return getStartEndDate("Start Date", fields, isLinkedItems, item);
            case "endDate":
                return getStartEndDate("End Date", fields, isLinkedItems, item);
            case "lastUpdated":
                return getLastUpdatedValue(isLinkedItems, item);
            case "responsible":
                return getResponsible(isLinkedItems, fields, item);
            case "objType":
            	return getObjTypeValue(item.getType());
            case "progressCriteria":
                return getProgressCriteria(item,fields,parentGroup,isLinkedItems);
            case "krProgressCriteria":
            	return getKrProgressCriteria(item,fields,isGroup,isKR);
            case "linkedItems":
            	return getLinkedItemsValue(isLinkedItems, item, fields, backlogItemCache);
            case "releaseTrainId":
                return getReleaseTrainField(item, "releaseTrainId", isLinkedItems);
            case "releaseTrainTitle":
                return getReleaseTrainField(item, "releaseTrainTitle", isLinkedItems);
            case "krStartValue":
                return getKrFieldValue(item, fields, "Start", isGroup, isKR);
            case "krTargetValue":
                return getKrFieldValue(item, fields, "Target Value", isGroup, isKR);
            case "krProgress":
                return getKrFieldValue(item, fields, "Progress", isGroup, isKR);
            case "lastComment":
                return lastComment(commentData);
            case "lastCommentOn":
                return lastCommentOn(commentData);
            default:
                return "";
        }
    }
    
    private String lastComment(Map<String, Object> commentData) throws Exception {
        if(PropertyValidator.isValid(commentData) && PropertyValidator.isValid(commentData.get("lastComment")) ) {
            return KendisUtils.parseRichText(commentData.get("lastComment").toString());
        }
        return "";
    }
    
    private Object lastCommentOn(Map<String, Object> commentData) throws Exception {
        if(PropertyValidator.isValid(commentData) && PropertyValidator.isValid(commentData.get("lastCommentOn")) ) {
            Object dateObj = commentData.get("lastCommentOn");
            if (dateObj instanceof java.util.Date) {
                java.util.Date createdOnDate = (java.util.Date) dateObj;
                // A new SimpleDateFormat is made per call because instances are not thread-safe.
                // The pattern has no year and uses the default locale for month and AM/PM text,
                // e.g. "05 Mar at 3:07 PM". Only java.util.Date values are formatted; other stored
                // types give "".
                java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat("dd MMM 'at' h:mm a");
                return formatter.format(createdOnDate);
            }
        }
        return "";
    }
    
    private String getHTypeValue(boolean isGroup, boolean isKR, boolean isLinkedItems) throws Exception {
        // Checks run in the order group, KR, linked items. Any other type, including null, is
        // labelled "Objective".
        if(isGroup) {
            return "Objective Group";
        }
        if(isKR) {
            return "Key Result";
        }
        if(isLinkedItems) {
            return "Linked Items";
        }
        return "Objective";
    }
    
    private String getImmediateParentIdValue(boolean isGroup, BaseItem parentGroup) throws Exception {
        if (isGroup) {
            return "";
        }
        return (parentGroup != null) ? parentGroup.getKey() : "";
    }
    
    private String getStatusValue(BaseItem item) throws Exception {
        return (item.getStatus() != null) ? item.getStatus().getTitle() : "";
    }
    
    private Object getAssociationValue(boolean isLinkedItems, BaseItem item) throws Exception {
        if(isLinkedItems) {
            return "";
        }
        return getAssociationValue(item);
    }
    
    private Object getLastUpdatedValue(boolean isLinkedItems, BaseItem item) throws Exception {
        if(isLinkedItems) {
            return "";
        }
        // Non-date values stored in updatedOn, such as numbers, give "".
        return formatDateValue(item.getUpdatedOn());
    }
    
    private String getObjTypeValue(String itemType) throws Exception {
        // Extract objective type from item type (e.g., "Objective-Default" -> "Default")
        // Handle cases where itemType might be null or not contain "Objective-"
        if(itemType != null && itemType.startsWith("Objective-") && !itemType.startsWith("Objective-Group")) {
            // "Objective-" contains no regex metacharacters, so replaceFirst removes only the
            // leading prefix already confirmed by startsWith.
            return itemType.replaceFirst("Objective-", "");
        }
        return "";
    }
    
    private Object getLinkedItemsValue(boolean isLinkedItems, BaseItem item, List<Fields> fieldsParam, 
            Map<String, BacklogItem> backlogItemCache) throws Exception {
        // Linked items call the overload with null field definitions, and KRs with the supplied
        // ones. Every other type gets "".
        if(isLinkedItems) {
            return getLinkedItemsValue(item, null, backlogItemCache);
        } else if("KR".equals(item.getType())) {
            // For KRs, get linked items from the KR's fields
            return getLinkedItemsValue(item, fieldsParam, backlogItemCache);
        }
        return "";
    }
    
    private String getStartEndDate(String fieldName, List<Fields> fields, boolean isLinkedItems, 
            BaseItem item) throws Exception {
        if(isLinkedItems) {
            return "";
        }
        // Find the requested date field
        java.util.Optional<Fields> startDateField = fields.stream()
            .filter(f -> fieldName.equalsIgnoreCase(f.getTitle()))
            .findFirst();
            
        if (startDateField.isPresent()) {
            Object startDateValue = item.getFields().get(startDateField.get().getId());
            return formatDateValue(startDateValue);
        }
        return "";
    }

    private String getResponsible(boolean isLinkedItems, List<Fields> fields, 
            BaseItem item) throws Exception {
        if(isLinkedItems) {
            return "";
        }
        // Find Responsible field
        java.util.Optional<Fields> responsibleField = fields.stream()
            .filter(f -> "Responsible".equalsIgnoreCase(f.getTitle()))
            .findFirst();
            
        if (responsibleField.isPresent()) {
            Object responsibleValue = item.getFields().get(responsibleField.get().getId());
            return formatResponsibleField(responsibleValue);
        }
        return "";
    }
    
    private String getTimePeriod(boolean isLinkedItems, List<Fields> fields, 
            BaseItem item) throws Exception {
        // First check if this is a Linked Items type with parentKrTimePeriod
        if(isLinkedItems && item.getFields() != null && item.getFields().containsKey("parentKrTimePeriod")) {
            Object parentKrTimePeriod = item.getFields().get("parentKrTimePeriod");
            if (parentKrTimePeriod != null) {
                return formatTimePeriodField(parentKrTimePeriod);
            }
        }
        
        if(isLinkedItems) {
            return "";
        }
        // Find Time Period field
        java.util.Optional<Fields> timePeriodField = fields.stream()
            .filter(f -> "Time Period".equalsIgnoreCase(f.getTitle()))
            .findFirst();
            
        if (timePeriodField.isPresent()) {
            Object timePeriodValue = item.getFields().get(timePeriodField.get().getId());
            return formatTimePeriodField(timePeriodValue);
        }
        return "";
    }

    private String getEndTimePeriod(boolean isLinkedItems, List<Fields> fields, 
            BaseItem item) throws Exception {
        // First check if this is a Linked Items type with parentKrEndTimePeriod
        if(isLinkedItems && item.getFields() != null && item.getFields().containsKey("parentKrEndTimePeriod")) {
            Object parentKrEndTimePeriod = item.getFields().get("parentKrEndTimePeriod");
            if (parentKrEndTimePeriod != null) {
                return formatTimePeriodField(parentKrEndTimePeriod);
            }
        }
        
        if(isLinkedItems) {
            return "";
        }
        // Find End Time Period field
        java.util.Optional<Fields> endTimePeriodField = fields.stream()
            .filter(f -> "End Time Period".equalsIgnoreCase(f.getTitle()))
            .findFirst();
            
        if (endTimePeriodField.isPresent()) {
            Object endTimePeriodValue = item.getFields().get(endTimePeriodField.get().getId());
            return formatTimePeriodField(endTimePeriodValue);
        }
        return "";
    }

    /**
     * Gets the display title for the item.
     */
    private String getTitle(boolean isGroup, String sessionId, BaseItem item) throws Exception {
        // A sessionId of "-1" is handled like no session, and the custom view is not consulted.
        // Each qualifying call queries the repository once. A missing view or a blank view title
        // falls back to the item's own title.
        if (isGroup && PropertyValidator.isValid(sessionId) && !"-1".equals(sessionId) && 
            PropertyValidator.isValid(item.getLinkedCustomView())) {
            // Try to get title from Objective Custom View
            ObjectiveCustomView customView = objectiveCustomViewRepository.findOne(item.getLinkedCustomView());
            if (customView != null && PropertyValidator.isValid(customView.getTitle())) {
                return customView.getTitle();
            }
        }
        
        return item.getTitle();
    }

    private String getImmediateParentType(boolean isGroup, BaseItem parentGroup) throws Exception {
        if (isGroup) {
            return ""; // Top-level groups don't have immediate parents
        }

        // "group_objective" is matched case-insensitively. A null parent, parent type or type
        // title each default to "Objective Group".
        if (parentGroup != null && parentGroup.getItemType() != null) {
            String title = parentGroup.getItemType().getTitle();
            // Convert "group_objective" to "Objective Group" format
            if ("group_objective".equalsIgnoreCase(title)) {
                return "Objective Group";
            }
            return title != null ? title : "Objective Group";
        }        
        // Default to an objective group parent
        return "Objective Group";
    }
    
    /**
     * Gets the name of the top-level objective group that this item belongs to.
     */
    private String getObjectiveGroupName(BaseItem topParent, String sessionId) throws Exception {
        if (PropertyValidator.isValid(topParent)) {
        	// This applies the same custom-view rule as getTitle to the top parent.
        	if(PropertyValidator.isValid(sessionId) && !"-1".equals(sessionId) && 
        			PropertyValidator.isValid(topParent.getLinkedCustomView())) {
                ObjectiveCustomView customView = objectiveCustomViewRepository.findOne(topParent.getLinkedCustomView());
                if(customView != null && PropertyValidator.isValid(customView.getTitle())) {
                    return customView.getTitle();
                }
            }
            return topParent.getTitle();
        }
        return "";
    }
    
    /**
     * Formats the responsible field value to display the fullName.
     */
    private String formatResponsibleField(Object responsibleValue) throws Exception {
        if (responsibleValue == null) {
            return "Not assigned";
        }
        
        // If it's a Map (user object), extract fullName
        if (responsibleValue instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> responsibleMap = (Map<String, Object>) responsibleValue;
            Object fullName = responsibleMap.get("fullName");
            if (fullName != null && !fullName.toString().trim().isEmpty()) {
                return fullName.toString();
            }
        }
        
        // If it's already a string, return it directly
        if (responsibleValue instanceof String) {
            String strValue = responsibleValue.toString().trim();
            // Whitespace-only names count as unassigned. Other names are returned trimmed.
            return strValue.isEmpty() ? "Not assigned" : strValue;
        }
        
        // For any other format, return "Not assigned"
        return "Not assigned";
    }
    
    private String formatTimePeriodField(Object timePeriodValue) throws Exception {
        if (timePeriodValue == null) {
            return "";
        }
        
        // If it's a Map (time period object), extract title and format year
        if (timePeriodValue instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> timePeriodMap = (Map<String, Object>) timePeriodValue;
            Object title = timePeriodMap.get("title");
            Object selectedYear = timePeriodMap.get("selectedYear");
            // Title and year are joined by a space, with "Yearly" shortened to "Year", so {title:
            // "Yearly", selectedYear: N} gives "Year N". A map missing either key ends at "".
            if (title != null && selectedYear != null) {
                String periodTitle = title.toString();
                String year = selectedYear.toString();
                if("Yearly".equals(periodTitle)) {
                    periodTitle = "Year";
                }
                
                return periodTitle + " " + year;
            }
        }
        
        // If it's already a string, return it directly
        if (timePeriodValue instanceof String) {
            return timePeriodValue.toString().trim();
        }
        
        // For any other format, return empty string
        return "";
    }
    
    private String getProgressValue(BaseItem item, HashMap<String, Object> completionData) throws Exception {
        if(completionData != null && item != null) {
                // Check if this item has releaseTrainId and parentId (for release train specific completion)
                if (item.getFields() != null && item.getFields().containsKey("releaseTrainId") 
                    && item.getFields().containsKey("parentId")) {
                    
                    // Both values are cast straight to String, and completion values below to
                    // Double. Any other stored type throws ClassCastException out of the export.
                    String releaseTrainId = (String) item.getFields().get("releaseTrainId");
                    String parentItemId = (String) item.getFields().get("parentId");
                    
                    if (releaseTrainId != null && !releaseTrainId.isEmpty() && 
                        parentItemId != null && !parentItemId.isEmpty()) {
                        
                        // Build the release train specific completion key
                        String releaseTrainCompletionKey = "linkedItemsCompletion_" + parentItemId + "_" + releaseTrainId;
                        
                        // Check if we have release train specific completion data
                        if (completionData.containsKey(releaseTrainCompletionKey)) {
                            Double releaseTrainCompletion = (Double) completionData.get(releaseTrainCompletionKey);
                     
                            // A key that is present with a null value prints "0.00", while a
                            // missing key falls through to the parent-wide total. String.format
                            // uses the default locale, so 66.666 prints as "66.67" or "66,67"
                            // depending on that locale.
                            return String.format("%.2f", releaseTrainCompletion != null ? releaseTrainCompletion : 0.0);
                        }
                        
                        // If release train specific completion doesn't exist, fall back to overall parent completion
                        String overallCompletionKey = "linkedItemsCompletion_" + parentItemId;
                        Double overallCompletion = (Double) completionData.get(overallCompletionKey);
                        if(overallCompletion != null) {
                            return String.format("%.2f", overallCompletion);
                        }
                        // Missing completions print "0" with no decimals, unlike found values,
                        // which always carry two.
                        return "0";
                    }
                }
                
                // Otherwise use the item's own completion
                if (item.getId() == null) return "0";
                Double completion = (Double) completionData.get(item.getId());
                if(completion == null) return "0";
                return String.format("%.2f", completion);
        }
        return "0";
    }
    /**
     * Converts rich text HTML to plain text by removing HTML tags and decoding entities.
     */
    private String getPlainTextFromRichText(String html) throws Exception {
        if (html == null || html.isEmpty()) {
            return "";
        }
        // Use JSoup to parse HTML and extract text content
        String cleaned = Jsoup.parse(html).text();
        // JSoup already decodes HTML entities automatically, but we keep additional manual replacements
        // for any edge cases or double-encoded entities
        cleaned = cleaned.replaceAll("<[^>]*>", " ");  // Replace HTML tags with space
        cleaned = cleaned.replaceAll("&nbsp;", " ");    // Non-breaking space
        cleaned = cleaned.replaceAll("&amp;", "&");     // Ampersand (double-encoded handling)
        cleaned = cleaned.replaceAll("&lt;", "<");      // Less than (double-encoded handling)
        cleaned = cleaned.replaceAll("&gt;", ">");      // Greater than (double-encoded handling)
        cleaned = cleaned.replaceAll("&quot;", "\""); // Double quote (double-encoded handling)
        cleaned = cleaned.replaceAll("&#39;", "'");    // Single quote (double-encoded handling)
        // Jsoup turns &nbsp; into U+00A0 rather than a normal space, and this regex escape matches
        // that character.
        cleaned = cleaned.replaceAll("\\u00A0", " ");
        // Clean up common blank/whitespace issues
        cleaned = cleaned.replaceAll("\\n+", " ");    // Replace newlines with space
        cleaned = cleaned.replaceAll("\\t+", " ");    // Replace tabs with space
        cleaned = cleaned.replaceAll("\\r+", " ");    // Replace carriage returns with space
        // This runs after the other replacements because each of them can leave adjacent spaces.
        cleaned = cleaned.replaceAll(" {2,}", " ");   // Replace multiple spaces with single space
        cleaned = cleaned.trim();                     // Remove leading and trailing whitespace
        return cleaned;
    }
    /**
      * Maps progress criteria values to user-friendly titles
      */
    private String getProgressCriteriaTitle(String criteriaValue) throws Exception {
        if (criteriaValue == null || criteriaValue.trim().isEmpty()) {
            return "";
        }
        // Matching is case-insensitive through upper-casing. An unmapped value is returned as
        // given, with its original case.
        switch (criteriaValue.toUpperCase()) {
            case "LINKED_ITEM_STATUS":
                return "By Linked Item Status";
            case "CHILDREN_LINKED_ITEM_STATUS":
                return "By Children of Linked Items (Stories) Status";
            case "CHILDREN_LINKED_ITEM_ESTIMATE":
                return "By Children of Linked Items (Stories) Estimate";
            case "ROLLUP_BY_STATUS":
                return "By Rollup (Status)";
            case "ROLLUP_BY_STORY_POINTS":
                return "By Rollup (Story Points)";
            default:
                return criteriaValue; // Return original value if no mapping found
        }
    }
    /**
     * Formats a custom field value based on its structure.
     * Handles rich text, labels/multi-select, links, dates, and other field types.
     */
    private Object formatCustomFieldExportValue(Object value) throws Exception {
        if (value == null) {
            return "";
        }
        // Handle java.util.Date values
        if (value instanceof java.util.Date) {
            return formatDateValue(value);
        }
        
        // Handle multi-select / labels fields (List of objects with "title" field)
        if (value instanceof List) {
            List<?> list = (List<?>) value;
            List<String> titles = new ArrayList<>();
            for (Object item : list) {
                if (item instanceof Map) {
                    Map<?, ?> map = (Map<?, ?>) item;
                    Object title = map.get("title");
                    if (title != null && !title.toString().trim().isEmpty()) {
                        titles.add(title.toString());
                    } else {
                        Object name = map.get("name");
                        if (name != null && !name.toString().trim().isEmpty()) {
                            titles.add(name.toString());
                        }
                    }
                } else if (item != null) {
                    titles.add(item.toString());
                }
            }
            return String.join(", ", titles);
        }
        
        // Handle objects (Maps) - could be links, labels, or other objects
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            
            // Check if it's a link field (has "url" property) - first priority
            Object urlObj = map.get("url");
            String url = (urlObj != null) ? urlObj.toString().trim() : "";
            Object nameObj = map.get("name");
            String linkName = (nameObj != null) ? nameObj.toString().trim() : "";
            // The presence of the "url" key, not a non-empty value, marks a link. {name: "Docs",
            // url: "u"} gives "Docs (u)". A link map with neither part gives "" without "title"
            // being consulted.
            if (map.containsKey("url")) {
                // It's a link field - format as linkName(url) or just url if no name
                if (!linkName.isEmpty() && !url.isEmpty()) {
                    return linkName + " (" + url + ")";
                } else if (!url.isEmpty()) {
                    return url;
                } else if (!linkName.isEmpty()) {
                    return linkName;
                }
                return "";
            }
            // Check if it's a label/tag object (has "title" property)
            Object title = map.get("title");
            if (title != null && !title.toString().trim().isEmpty()) {
                return title.toString();
            }
            
            // Check if it's a user/object with "name" property
            Object name = map.get("name");
            if (name != null && !name.toString().trim().isEmpty()) {
                return name.toString();
            }
            
            // Check for "fullName" property (user objects)
            Object fullName = map.get("fullName");
            if (fullName != null && !fullName.toString().trim().isEmpty()) {
                return fullName.toString();
            }            
            return "";
        }
        
        // Handle rich text strings (check if it looks like HTML/rich text)
        if (value instanceof String) {
            String str = (String) value;
            // Check if it's rich text (contains HTML tags)
            if (str.contains("<") && str.contains(">")) {
                return getPlainTextFromRichText(str);
            }
            return str;
        }
        
        // For all other values, convert to string
        return String.valueOf(value);
    }
    
    /**
     * java.util.Date and LocalDateTime values are shifted into the JVM's default time zone before
     * the day is taken, so one instant can print as different days on servers in different zones.
     * Unsupported types, such as epoch numbers, give "".
     */
    private String formatDateValue(Object dateValue) throws Exception {
        if (dateValue == null) {
            return "";
        }
        // Format as dd-MM-yyyy without time
        DateTimeFormatter outputFormatter = DateTimeFormatter.ofPattern("dd-MM-yyyy");        
        // Handle different date formats
        java.time.ZonedDateTime zonedDateTime = null;        
        if (dateValue instanceof java.util.Date) {
            // If it's a java.util.Date, convert to ZonedDateTime
            zonedDateTime = ((java.util.Date) dateValue).toInstant().atZone(java.time.ZoneId.systemDefault());
        } else if (dateValue instanceof String) {
            String dateStr = (String) dateValue;
            try {
                // Try parsing as LocalDate (ISO date format: YYYY-MM-DD)
                if (dateStr.length() == 10 && dateStr.matches("\\d{4}-\\d{2}-\\d{2}")) {
                    LocalDate localDate = LocalDate.parse(dateStr);
                    return localDate.format(outputFormatter);
                }
                // Try parsing as ISO instant (ISO-8601 format)
                zonedDateTime = java.time.Instant.parse(dateStr).atZone(java.time.ZoneId.systemDefault());
            } catch (Exception e) {
                // If parsing fails, try to parse as LocalDate directly
                try {
                    LocalDate localDate = LocalDate.parse(dateStr);
                    return localDate.format(outputFormatter);
                } catch (Exception e2) {
                    LOGGER.warn("Unable to parse date value: {}", dateStr);
                    return "";
                }
            }
        } else if (dateValue instanceof java.time.LocalDate) {
            return ((LocalDate) dateValue).format(outputFormatter);
        } else if (dateValue instanceof java.time.LocalDateTime) {
            zonedDateTime = ((java.time.LocalDateTime) dateValue).atZone(java.time.ZoneId.systemDefault());
        }        
        // Convert to LocalDate (ignoring time) and format as DD-MM-YYYY
        if (zonedDateTime != null) {
            LocalDate localDate = zonedDateTime.toLocalDate();
            return localDate.format(outputFormatter);
        }        
        return "";
    }
    
}
