package com.bradevan.safe.service;
import com.bradevan.safe.dto.ImpedimentDTO;
import com.bradevan.safe.dto.ImpedimentItemDTO;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.FieldTemplate;
import com.bradevan.safe.persistence.entity.Fields;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ScrumOfScrums;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.repository.BaseItemLinkRepository;
import com.bradevan.safe.persistence.repository.ScrumOfScrumsRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

/**
 * Builds program-increment analytics: impediment metrics for a session's Scrum of Scrums and
 * per-capability feature outcomes. Failures are logged and turned into empty results rather than
 * thrown.
 */
@Service
public class PIAnalyticsAIServiceImpl implements PIAnalyticsAIService {

	
	private static final Logger LOGGER = LoggerFactory.getLogger(PIAnalyticsAIServiceImpl.class);
	
	
	@Autowired
    private MongoTemplate mongoTemplate;
	
	@Autowired
	private ScrumOfScrumsRepository scrumOfScrumsRepository;
	
	@Autowired
	private BaseItemLinkRepository baseItemLinkRepository;
	
	/**
     * Process impediment metrics for Scrum of Scrums associated with the given session
     * Only processes impediments that have baseItemLinks referencing the active SOS
     */
    private ImpedimentDTO processImpedimentMetrics(String sessionId, List<Team> teams, 
            List<Container> sprints) throws Exception {
        
        ImpedimentDTO impedimentDTO = new ImpedimentDTO();
        
        try {
            if (!PropertyValidator.isValid(sessionId)) {
                LOGGER.debug("Invalid sessionId, returning empty impediment metrics");
                return impedimentDTO;
            }
            
            // Prefer a Scrum of Scrums with no endedOn, which is still running, and take the first
            // one returned. Only if there is none, fall back to ended ones, where sorting by
            // endedOn descending puts the most recently ended first.
            List<ScrumOfScrums> sosList = scrumOfScrumsRepository
                    .findBySessionIdAndEndedOnExistsOrderByEndedOnDesc(sessionId, false);
            
            if (!PropertyValidator.isValid(sosList)) {
                sosList = scrumOfScrumsRepository
                        .findBySessionIdAndEndedOnExistsOrderByEndedOnDesc(sessionId, true);
            }
            
            // The emptiness check guards the get(0) below.
            if (!PropertyValidator.isValid(sosList) || sosList.isEmpty()) {
                LOGGER.debug("No Scrum of Scrums found for sessionId: {}", sessionId);
                return impedimentDTO;
            }
            
            ScrumOfScrums activeSOS = sosList.get(0);
            String sosId = activeSOS.getId();
            
            LOGGER.debug("Found active SOS: {} for sessionId: {}", sosId, sessionId);
            
            List<BaseItemLink> sosLinks = baseItemLinkRepository.findByScrumOfScrumId(sosId);
            
            if (!PropertyValidator.isValid(sosLinks) || sosLinks.isEmpty()) {
                LOGGER.debug("No BaseItemLinks found for SOS: {}", sosId);
                return impedimentDTO;
            }
            
            List<ObjectId> linkIds = new ArrayList<>();
            for (BaseItemLink link : sosLinks) {
                linkIds.add(new ObjectId(link.getId()));
            }
            
            Query query = new Query();
            // Link ids are compared as ObjectId values against the DBRef $id of each baseItemLinks
            // entry. A link id that is not a valid ObjectId hex string makes the ObjectId
            // constructor throw, which ends in the outer catch with an empty DTO.
            query.addCriteria(Criteria.where("baseItemLinks.$id").in(linkIds));
            query.addCriteria(Criteria.where("type").is("Impediment"));
            query.addCriteria(Criteria.where("archive").is(false));
            
            List<BaseItem> impediments = mongoTemplate.find(query, BaseItem.class);
            
            LOGGER.debug("Found {} impediments for SOS: {}", impediments != null ? impediments.size() : 0, sosId);
            
            int totalRaisedImpediment = 0;
            int resolvedImpediment = 0;
            int openProgramImpediments = 0;
            int openImpediments = 0;
            
            List<ImpedimentItemDTO> openImpedimentsList = new ArrayList<>();
            List<Long> resolutionDaysList = new ArrayList<>();
            
            // Lookup maps by id. Entries with a null id are skipped, and for a duplicate id the
            // later entry wins.
            Map<String, Team> teamMap = new HashMap<>();
            Map<String, Container> sprintMap = new HashMap<>();
            
            if (PropertyValidator.isValid(teams)) {
                for (Team team : teams) {
                    if (team != null && team.getId() != null) {
                        teamMap.put(team.getId(), team);
                    }
                }
            }
            
            if (PropertyValidator.isValid(sprints)) {
                for (Container sprint : sprints) {
                    if (sprint != null && sprint.getId() != null) {
                        sprintMap.put(sprint.getId(), sprint);
                    }
                }
            }
            
            if (PropertyValidator.isValid(impediments)) {
                Date currentDate = new Date();
                
                for (BaseItem impediment : impediments) {
                    if (impediment == null) {
                        continue;
                    }
                    
                    totalRaisedImpediment++;
                    
                    boolean isOpen = false;
                    // A missing status or category counts as open. Only the exact category "Done"
                    // counts as resolved, so total always equals open plus resolved.
                    if (impediment.getStatus() != null && impediment.getStatus().getCategory() != null) {
                        String statusCategory = impediment.getStatus().getCategory();
                        if (!"Done".equals(statusCategory)) {
                            isOpen = true;
                            openImpediments++;
                        } else {
                            resolvedImpediment++;
                        }
                    } else {
                        isOpen = true;
                        openImpediments++;
                    }
                    
                    if (impediment.getCreatedOn() != null) {
                        Date resolutionDate = findResolutionDate(impediment);
                        if (resolutionDate != null) {
                            long diffInMillis = resolutionDate.getTime() - impediment.getCreatedOn().getTime();
                            // TimeUnit.DAYS.convert truncates toward zero, so 36 hours counts as 1
                            // day, and a resolution date up to a day before createdOn counts as 0
                            // and is still kept by the check below. Resolution time is recorded
                            // whatever the status category, for every impediment with both dates.
                            long diffInDays = TimeUnit.DAYS.convert(diffInMillis, TimeUnit.MILLISECONDS);
                            if (diffInDays >= 0) {
                                resolutionDaysList.add(diffInDays);
                            }
                        }
                    }
                    
                    if (isOpen) {
                        boolean isProgramImpediment = false;
                        String teamName = null;
                        List<String> sprintNames = new ArrayList<>();
                        
                        List<BaseItemLink> baseItemLinks = impediment.getBaseItemLinks();
                        if (PropertyValidator.isValid(baseItemLinks)) {
                            for (BaseItemLink link : baseItemLinks) {
                                // Only links from this session supply team and sprint data. If an
                                // impediment has links but none of them is from this session, it
                                // is neither counted as a program impediment nor given a team or
                                // sprint name.
                                if (link != null && sessionId.equals(link.getSessionId())) {
                                    String teamId = link.getTeamId();
                                    // A missing team or team id "-1" marks a program-level impediment
                                    if (teamId == null || teamId.isEmpty() || "-1".equals(teamId)) {
                                        isProgramImpediment = true;
                                    } else if (teamName == null) {
                                        Team team = teamMap.get(teamId);
                                        if (team != null && team.getTitle() != null) {
                                            teamName = team.getTitle();
                                        }
                                    }
                                    
                                    String linkSprintId = link.getSprintId();
                                    if (PropertyValidator.isValid(linkSprintId)) {
                                        Container sprint = sprintMap.get(linkSprintId);
                                        if (sprint != null && sprint.getTitle() != null) {
                                            String sprintTitle = sprint.getTitle();
                                            // Keeps the first-seen order and drops repeated sprint
                                            // titles, e.g. "Sprint 1, Sprint 2".
                                            if (!sprintNames.contains(sprintTitle)) {
                                                sprintNames.add(sprintTitle);
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // An impediment with no links at all is treated as program-level.
                            isProgramImpediment = true;
                        }
                        
                        String sprintName = sprintNames.isEmpty() ? "" : String.join(", ", sprintNames);
                        
                        if (isProgramImpediment) {
                            openProgramImpediments++;
                        }
                        
                        ImpedimentItemDTO impedimentItem = new ImpedimentItemDTO();
                        impedimentItem.setId(impediment.getId());
                        impedimentItem.setKey(impediment.getKey() != null ? impediment.getKey() : "");
                        
                        // The title is defaulted before tag stripping, so the placeholder also
                        // passes through stripHtmlTags.
                        String title = impediment.getTitle() != null ? impediment.getTitle() : "Untitled Impediment";
                        title = stripHtmlTags(title);
                        impedimentItem.setTitle(title);
                        
                        impedimentItem.setTeamName(teamName != null ? teamName : "");
                        impedimentItem.setSprintName(sprintName != null ? sprintName : "");
                        
                        String severity = findSeverity(impediment);
                        impedimentItem.setSeverity(severity != null ? severity : "");
                        
                        // Age is measured against one timestamp taken before the loop, so every
                        // item in a call uses the same "now".
                        if (impediment.getCreatedOn() != null) {
                            long diffInMillis = currentDate.getTime() - impediment.getCreatedOn().getTime();
                            long diffInDays = TimeUnit.DAYS.convert(diffInMillis, TimeUnit.MILLISECONDS);
                            
                            // Age is split into whole weeks and leftover days. For example, 17
                            // days gives "2 weeks 3 days", 7 gives "1 week" and 1 gives "1 day".
                            // Zero, and any negative age from a createdOn in the future, appends
                            // nothing and ends up as "0 days".
                            long weeks = diffInDays / 7L;
                            long days = diffInDays % 7L;
                            
                            StringBuilder ageBuilder = new StringBuilder();
                            if (weeks > 0) {
                                ageBuilder.append(weeks).append(weeks == 1 ? " week" : " weeks");
                            }
                            if (days > 0) {
                                if (ageBuilder.length() > 0) {
                                    ageBuilder.append(" ");
                                }
                                ageBuilder.append(days).append(days == 1 ? " day" : " days");
                            }
                            
                            impedimentItem.setAgeInWeeks(ageBuilder.length() > 0 ? ageBuilder.toString() : "0 days");
                        } else {
                            impedimentItem.setAgeInWeeks("-");
                        }
                        
                        openImpedimentsList.add(impedimentItem);
                    }
                }
            }
            
            double avgDaysForResolution = 0.0;
            if (!resolutionDaysList.isEmpty()) {
                long totalDays = 0;
                for (Long days : resolutionDaysList) {
                    totalDays += days;
                }
                avgDaysForResolution = (double) totalDays / resolutionDaysList.size();
                // Rounds the average to one decimal. For example, 2, 3 and 5 days give 10 / 3 =
                // 3.33, which becomes 3.3. With no usable dates the average stays 0.0.
                avgDaysForResolution = Math.round(avgDaysForResolution * 10.0) / 10.0;
            }
            
            impedimentDTO.setTotalRaisedImpediment(totalRaisedImpediment);
            impedimentDTO.setResolvedImpediment(resolvedImpediment);
            impedimentDTO.setOpenProgramImpediments(openProgramImpediments);
            impedimentDTO.setOpenImpediments(openImpediments);
            impedimentDTO.setOpenImpedimentsList(openImpedimentsList);
            impedimentDTO.setAvgDaysForResolution(avgDaysForResolution);
            
            LOGGER.debug("Impediment metrics calculated: total={}, resolved={}, open={}, openProgram={}, openListSize={}, avgDays={}", 
                    totalRaisedImpediment, resolvedImpediment, openImpediments, openProgramImpediments, 
                    openImpedimentsList.size(), avgDaysForResolution);
            
        } catch (Exception e) {
            LOGGER.error("Error processing impediment metrics: {}", StringUtils.getTraceString(e));
        }
        
        return impedimentDTO;
    }
    
    /**
     * Helper method to find field value by field title from impediment's configured fields
     * @param impediment BaseItem impediment
     * @param fieldTitle The title of the field to find
     * @return Field value object, or null if not found
     */
    private Object findFieldValue(BaseItem impediment, String fieldTitle) {
        try {
            if (impediment == null || fieldTitle == null || fieldTitle.isEmpty()) {
                return null;
            }
            
            FieldTemplate fieldsTemplate = impediment.getFieldsTemplate();
            if (fieldsTemplate == null) {
                return null;
            }
            
            List<Fields> configuredFields = fieldsTemplate.getConfiguredFields();
            if (!PropertyValidator.isValid(configuredFields)) {
                return null;
            }
            
            String fieldId = null;
            // Resolves the field title to an id through the template and then looks up the value
            // by that id. The first configured field with that title wins.
            for (Fields field : configuredFields) {
                if (field != null && fieldTitle.equals(field.getTitle())) {
                    fieldId = field.getId();
                    break;
                }
            }
            
            if (fieldId == null) {
                return null;
            }
            
            Map<String, Object> fields = impediment.getFields();
            // A key that is present but mapped to null also yields null, the same result as a
            // missing key.
            if (fields != null && fields.containsKey(fieldId)) {
                Object fieldValue = fields.get(fieldId);
                return fieldValue;
            }
            
            return null;
        } catch (Exception e) {
            LOGGER.debug("Error finding field '{}' for impediment {}: {}", 
                    fieldTitle, impediment != null ? impediment.getId() : "null", StringUtils.getTraceString(e));
            return null;
        }
    }
    
    /**
     * Helper method to find and parse resolution date from impediment fields
     * @param impediment BaseItem impediment
     * @return Parsed Date, or null if not found or fails to parse
     */
    private Date findResolutionDate(BaseItem impediment) {
        try {
            Object resolutionDateValue = findFieldValue(impediment, "Resolution Date");
            if (resolutionDateValue == null) {
                return null;
            }
            
            Date resolutionDate = null;
            // Accepted forms are a Date, a Long of epoch milliseconds, or a String in one of the
            // formats below. Any other type, including Integer, yields null.
            if (resolutionDateValue instanceof Date) {
                resolutionDate = (Date) resolutionDateValue;
            } else if (resolutionDateValue instanceof Long) {
                resolutionDate = new Date((Long) resolutionDateValue);
            } else if (resolutionDateValue instanceof String) {
                String dateStr = (String) resolutionDateValue;
                if (!dateStr.isEmpty()) {
                    // Formats are tried in order and the first successful parse wins. Because
                    // dd/MM/yyyy comes before MM/dd/yyyy, an ambiguous value such as 03/04/2024 is
                    // read day-first.
                    String[] formats = {
                        "yyyy-MM-dd'T'HH:mm:ss'Z'",
                        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                        "yyyy-MM-dd",
                        "yyyy-MM-dd HH:mm:ss",
                        "dd/MM/yyyy",
                        "MM/dd/yyyy"
                    };
                    
                    for (String format : formats) {
                        resolutionDate = PropertyValidator.parseDate(dateStr, format);
                        if (resolutionDate != null) {
                            break;
                        }
                    }
                }
            }
            
            return resolutionDate;
        } catch (Exception e) {
            LOGGER.debug("Error finding resolution date for impediment {}: {}", 
                    impediment != null ? impediment.getId() : "null", StringUtils.getTraceString(e));
            return null;
        }
    }
    
    /**
     * Helper method to find severity from impediment's configured fields
     * @param impediment BaseItem impediment
     * @return Severity string, or null if not found
     */
    private String findSeverity(BaseItem impediment) {
        try {
            Object severityValue = findFieldValue(impediment, "Severity");
            if (severityValue == null) {
                return null;
            }
            
            // Accepts a plain string, a map with a "title" entry, a Status, or any object with a
            // public getTitle(). When no title can be read, the value's toString() is returned
            // instead of null.
            if (severityValue instanceof String) {
                return (String) severityValue;
            } else if (severityValue instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> severityMap = (Map<String, Object>) severityValue;
                Object title = severityMap.get("title");
                if (title != null) {
                    return title.toString();
                }
            } else if (severityValue instanceof Status) {
                Status status = (Status) severityValue;
                if (status.getTitle() != null) {
                    return status.getTitle();
                }
            } else {
                try {
                    Method getTitleMethod = severityValue.getClass().getMethod("getTitle");
                    Object title = getTitleMethod.invoke(severityValue);
                    if (title != null) {
                        return title.toString();
                    }
                } catch (Exception e) {
                    LOGGER.debug("Could not extract title from severity object: {}", StringUtils.getTraceString(e));
                }
            }
            
            return severityValue.toString();
        } catch (Exception e) {
            LOGGER.debug("Error finding severity for impediment {}: {}", 
                    impediment != null ? impediment.getId() : "null", StringUtils.getTraceString(e));
            return null;
        }
    }
    
    /**
     * Helper method to strip HTML tags and convert HTML entities to plain text
     * @param html HTML string
     * @return Plain text string
     */
    private String stripHtmlTags(String html) {
        // Null and empty input are returned unchanged.
        if (html == null || html.isEmpty()) {
            return html;
        }
        
        // Tags are removed before entities are decoded, so an escaped "&lt;b&gt;" survives as the
        // literal text "<b>". Whitespace is collapsed last so that decoded &nbsp; runs shrink too,
        // e.g. "<p>Fix&nbsp;&nbsp;build</p>" becomes "Fix build".
        String plainText = html.replaceAll("<[^>]*>", "");
        plainText = plainText.replaceAll("&nbsp;", " ");
        plainText = plainText.replaceAll("&amp;", "&");
        plainText = plainText.replaceAll("&lt;", "<");
        plainText = plainText.replaceAll("&gt;", ">");
        plainText = plainText.replaceAll("&quot;", "\"");
        plainText = plainText.replaceAll("&#39;", "'");
        plainText = plainText.replaceAll("\\s+", " ").trim();
        
        return plainText;
    }
    
    /**
     * Generate capability outcomes data from features, grouped by their parent capability
     */
    private List<Map<String, Object>> generateCapabilityOutcomesData(List<Item> features, Map<String, List<Item>> featureToStoriesMap, 
            Map<String, Set<String>> itemWithObjectivesMap, Map<String, BaseItem> objectivesMap, Map<String, TeamContainer> teamContainerMap) {
        List<Map<String, Object>> capabilityOutcomesData = new ArrayList<>();
        
        try {
            LOGGER.debug("Generating capability outcomes data for {} features", features != null ? features.size() : 0);
            
            if (!PropertyValidator.isValid(features)) {
                return capabilityOutcomesData;
            }
            
            // Group features by capability
            Map<String, List<Map<String, Object>>> capabilityFeaturesMap = new HashMap<>();
            Map<String, String> capabilityTitleMap = new HashMap<>();
            
            for (Item feature : features) {
                if (feature == null || feature.getId() == null) {
                    continue;
                }
                
                String capabilityId = null;
                String capabilityTitle = null;
                
                // Extract capability hierarchy from TFS/JIRA field
                Map<String, Object> tfsFieldByKey = feature.getTfsFieldByKey();
                // The TFS ParentId takes precedence. The Jira parent is consulted only when no TFS
                // parent id is present.
                if (tfsFieldByKey != null) {
                    Object parentIdObj = tfsFieldByKey.get("ParentId");
                    Object parentTitleObj = tfsFieldByKey.get("ParentTitle");
                    if (parentIdObj != null) {
                        capabilityId = parentIdObj.toString();
                        capabilityTitle = parentTitleObj != null ? parentTitleObj.toString() : null;
                    }
                }
                
                // If not found in TFS field, check JIRA field
                if (capabilityId == null) {
                    Map<String, Object> jiraFieldByKey = feature.getJiraFieldByKey();
                    if (jiraFieldByKey != null) {
                        Object parentObj = jiraFieldByKey.get("parent");
                        if (parentObj instanceof Map) {
                            Map<String, Object> parentMap = (Map<String, Object>) parentObj;
                            Object parentIdObj = parentMap.get("id");
                            if (parentIdObj != null) {
                                capabilityId = parentIdObj.toString();
                            }
                            Object fields = ((Map<String, Object>) parentObj).get("fields");
                            if (PropertyValidator.isValid(fields) && fields instanceof Map) {
                                @SuppressWarnings("unchecked")
                                Map<String, Object> fieldsMap = (Map<String, Object>) fields;
                                Object parentTitleObj = fieldsMap.get("summary");
                                // The title is taken from the parent's summary even when the
                                // parent has no id. Such a feature is dropped by the check below
                                // anyway.
                                capabilityTitle = parentTitleObj != null ? parentTitleObj.toString() : null;
                            }
                        }
                    }
                }
                
                // If capability not found, skip this feature
                if (capabilityId == null || capabilityId.isEmpty()) {
                    continue;
                }
                
                // Create feature data
                Map<String, Object> featureData = createFeatureData(feature, featureToStoriesMap, teamContainerMap);
                
                // Group by capability
                if (!capabilityFeaturesMap.containsKey(capabilityId)) {
                    capabilityFeaturesMap.put(capabilityId, new ArrayList<>());
                    capabilityTitleMap.put(capabilityId, capabilityTitle);
                }
                capabilityFeaturesMap.get(capabilityId).add(featureData);
            }
            
            // Create payload for each capability
            for (Map.Entry<String, List<Map<String, Object>>> entry : capabilityFeaturesMap.entrySet()) {
                String capabilityId = entry.getKey();
                List<Map<String, Object>> capabilityFeatures = entry.getValue();
                String capabilityTitle = capabilityTitleMap.get(capabilityId);
                
                Map<String, Object> capabilityData = new HashMap<>();
                capabilityData.put("capability_id", capabilityId);
                capabilityData.put("capability_title", capabilityTitle != null ? capabilityTitle : "Untitled Capability");
                capabilityData.put("features", capabilityFeatures);
                
                int featuresCount = capabilityFeatures.size();
                int storiesCount = 0;
                int totalCompletion = 0;
                int featuresWithCompletion = 0;
                int totalOpenStories = 0;
                double totalOpenStoryPoints = 0;
                int openFeaturesCount = 0;
                
                Set<String> teamNamesSet = new HashSet<>();
                
                for (Map<String, Object> featureData : capabilityFeatures) {
                    // Values that are not Numbers are skipped for every metric read here.
                    Object storiesTotalObj = featureData.get("stories_total");
                    if (storiesTotalObj instanceof Number) {
                        storiesCount += ((Number) storiesTotalObj).intValue();
                    }
                    
                    Object completionObj = featureData.get("completion_percentage");
                    int completionPct;
                    // Only features with a numeric completion_percentage enter the average and the
                    // open-feature count. A feature without it is neither averaged nor counted as
                    // open.
                    if (completionObj instanceof Number) {
                        completionPct = ((Number) completionObj).intValue();
                        totalCompletion += completionPct;
                        featuresWithCompletion++;
                        
                        if (completionPct != 100) {
                            openFeaturesCount++;
                        }
                    }
                    
                    Object storiesOpenObj = featureData.get("stories_open");
                    if (storiesOpenObj instanceof Number) {
                        totalOpenStories += ((Number) storiesOpenObj).intValue();
                    }
                    
                    Object openStoryPointsObj = featureData.get("open_storyPoints");
                    if (openStoryPointsObj instanceof Number) {
                        totalOpenStoryPoints += ((Number) openStoryPointsObj).doubleValue();
                    }
                    
                    // Extract team name from feature data (already extracted in createFeatureData)
                    Object teamObj = featureData.get("team");
                    if (teamObj != null) {
                        String teamName = teamObj.toString();
                        if (teamName != null && !teamName.isEmpty()) {
                            teamNamesSet.add(teamName);
                        }
                    }
                }
                
                capabilityData.put("featuresCount", featuresCount);
                capabilityData.put("storiesCount", storiesCount);
                capabilityData.put("openStoriesCount", totalOpenStories);
                capabilityData.put("openStoryPoints", totalOpenStoryPoints);
                capabilityData.put("openFeaturesCount", openFeaturesCount);
                
                // Team names are deduplicated, and their order is unspecified. Both the joined
                // string and the list iterate the same unmodified set, so they list the names in
                // the same order.
                String teamNamesStr = String.join(", ", teamNamesSet);
                capabilityData.put("owningTeams", teamNamesStr);
                capabilityData.put("owningTeamsList", new ArrayList<>(teamNamesSet));
                
                int completionPercentage = 0;
                if (featuresWithCompletion > 0) {
                    // The completion percentage is the mean over the features that report
                    // completion, rounded to the nearest integer. For example, 100, 50 and 25 give
                    // 175 / 3 = 58.33, which becomes 58.
                    completionPercentage = (int) Math.round((double) totalCompletion / featuresWithCompletion);
                }
                
                capabilityData.put("completion", completionPercentage);
                
                capabilityOutcomesData.add(capabilityData);
            }
            
            LOGGER.debug("Generated capability outcomes data for {} capabilities", capabilityOutcomesData.size());
            
        } catch (Exception e) {
            LOGGER.error("Error generating capability outcomes data: {}", StringUtils.getTraceString(e));
        }
        
        return capabilityOutcomesData;
    }
    
    private int parseCapabilityOutcomeCompletionPct(Map<String, Object> capability) {
        if (capability == null) {
            return 0;
        }
        // Falls back to "completion_pct" whenever "completion" yields 0, so a real 0 under the
        // first key is also replaced by the second key's value. A null map gives 0.
        int c = parseCompletionValueObject(capability.get("completion"));
        if (c == 0) {
            c = parseCompletionValueObject(capability.get("completion_pct"));
        }
        return c;
    }

}
