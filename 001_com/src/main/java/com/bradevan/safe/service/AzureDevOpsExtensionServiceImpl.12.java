package com.bradevan.safe.service;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bradevan.safe.persistence.entity.Conversation;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.persistence.entity.dto.UserContextDTO;
import com.bradevan.safe.persistence.repository.ItemJiraDependencyRepository;
import com.bradevan.safe.persistence.repository.ItemLinkRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.utils.PropertyValidator;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

/**
 * Edits dependencies by link origin: "kendis" links live on an Item, "alm" dependencies are
 * ItemJiraDependency records.
 */
@Service
public class AzureDevOpsExtensionServiceImpl implements AzureDevOpsExtensionService {

    private static final Logger LOGGER = LoggerFactory.getLogger(AzureDevOpsExtensionServiceImpl.class);

    @Autowired
    private ItemJiraDependencyRepository itemJiraDependencyRepository;

    @Autowired
    private PIService piService;

    @Autowired
    private StatusRepository statusRepository;

    @Autowired
    private UserRepository userRepository;

    @Autowired
    private SessionRepository sessionRepository;

    @Autowired
    private ItemLinkRepository itemLinkRepository;

    @Autowired
    private ItemRepository itemRepository;

    @Autowired
    private SolutionService solutionService;

    /**
     * Composite key class for JIRA item lookup
     * Combines dependencyId and jiraKey
     */
    private static class JiraItemKey {
        /**
         * Both parts may be null. equals and hashCode treat two nulls as equal, so a key with a
         * null part still matches.
         */
        private final String dependencyId;
        private final String jiraKey;
        
        public JiraItemKey(String dependencyId, String jiraKey) {
            this.dependencyId = dependencyId;
            this.jiraKey = jiraKey;
        }
        
        public String getDependencyId() {
            return dependencyId;
        }
        
        public String getJiraKey() {
            return jiraKey;
        }
        
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            JiraItemKey that = (JiraItemKey) o;
            return Objects.equals(dependencyId, that.dependencyId) && 
                   Objects.equals(jiraKey, that.jiraKey);
        }
        
        @Override
        public int hashCode() {
            return Objects.hash(dependencyId, jiraKey);
        }
        
        @Override
        public String toString() {
            return "JiraItemKey{" +
                    "dependencyId='" + dependencyId + '\'' +
                    ", jiraKey='" + jiraKey + '\'' +
                    '}';
        }
    }

    @Override
    public ResponseEntity<Object> editADODependency(Map<String, Object> requestBody) throws Exception {

        // These casts require string values in the request map. A number or boolean under any of
        // these keys throws ClassCastException.
        String dependencyId = (String) requestBody.get("dependencyId");
        String itemId = (String) requestBody.get("itemId");
        String linkOrigin = (String) requestBody.get("linkOrigin");
        String summary = (String) requestBody.get("summary");
        String description = (String) requestBody.get("description");
        String wfStatusId = (String) requestBody.get("wfStatusId");
        String raisedOnStr = (String) requestBody.get("raisedOn");
        String dueDateStr = (String) requestBody.get("dueDate");
        String sessionBoardId = (String) requestBody.get("sessionBoardId");

        Date raisedOn = null;
        Date dueDate = null;
        boolean solutionBoard = false;

        if (PropertyValidator.isValid(raisedOnStr)) {
            // Instant.parse accepts only an ISO-8601 instant with a zone suffix such as Z. A date
            // without a time throws DateTimeParseException, which propagates to the caller.
            Instant instant = Instant.parse(raisedOnStr);
            raisedOn = Date.from(instant);
        }

        if (PropertyValidator.isValid(dueDateStr)) {
            Instant instant = Instant.parse(dueDateStr);
            dueDate = Date.from(instant);
        }

        if (PropertyValidator.isValid(requestBody.get("solutionBoard"))) {
            // The cast needs a Boolean. A string "true" throws ClassCastException.
            solutionBoard = (boolean) requestBody.get("solutionBoard");
        }

        User responsibleUser = null;
        User reporterUser = null;

        if (PropertyValidator.isValid(requestBody.get("responsibleUserId"))) {
            String responsibleUserId = (String) requestBody.get("responsibleUserId");
            responsibleUser = userRepository.findById(responsibleUserId);
        }

        if (PropertyValidator.isValid(requestBody.get("reporterUserId"))) {
            String reporterUserId = (String) requestBody.get("reporterUserId");
            reporterUser = userRepository.findById(reporterUserId);
        }

        // Only the id is set on this Item. Any other field serialized at line 201 keeps its
        // default.
        Item item = new Item();
        if (PropertyValidator.isValid(itemId)) {
            item.setId(itemId);
        }

        // If any of the three is missing, or the origin is unknown, or the dependency is not
        // found, control falls through to BAD_REQUEST.
        if (PropertyValidator.isValid(dependencyId) && PropertyValidator.isValid(itemId) && PropertyValidator.isValid(linkOrigin)) {
            if ("kendis".equalsIgnoreCase(linkOrigin)) {

                // Fetch the item
                Item fetchedItem =itemRepository.findById(itemId);

                // Fetch the status
                Status wfStatus = statusRepository.findById(wfStatusId);

                // Find the item link with the matching ID
                List<ItemLink> itemLinks = fetchedItem != null ? fetchedItem.getItemLinks() : null;
                if (PropertyValidator.isValid(fetchedItem) && PropertyValidator.isValid(fetchedItem.getItemLinks())) {
                    ItemLink itemLink = itemLinks.stream()
                            .filter(link -> dependencyId.equals(link.getId()))
                            .findFirst()
                            .orElse(null);

                    if (PropertyValidator.isValid(itemLink)) {
                        // Moves the edited link to the front of the list, so it is first among the
                        // links sent on.
                        itemLinks.remove(itemLink);
                        itemLinks.add(0, itemLink);
                        // Summary, description and both dates are always overwritten, so an absent
                        // value clears them. Status and users change only when a matching record
                        // was found.
                        itemLink.setDescription(summary);
                        itemLink.setRichDescription(description);
                        if (PropertyValidator.isValid(wfStatus)) {
                            itemLink.setWfStatus(wfStatus);
                        }
                        if (PropertyValidator.isValid(responsibleUser)) {
                            itemLink.setResponsible(responsibleUser);
                        }
                        if (PropertyValidator.isValid(reporterUser)) {
                            itemLink.setReporter(reporterUser);
                        }
                        itemLink.setDueDate(dueDate);
                        itemLink.setRaisedOn(raisedOn);

                        // Prepare the request body
                        Map<String, Object> updateMap = new HashMap<>();
                        ObjectMapper mapper = new ObjectMapper();

                        item.setItemLinks(itemLinks);

                        String itemJson = mapper.writeValueAsString(item);
                        updateMap.put("item", itemJson);
                        updateMap.put("metaMap", "{}");
                        updateMap.put("syncId", "3443444");
                        // Only the edited dependency is listed as changed, even though every link
                        // of the item is sent.
                        updateMap.put("linkIds", Collections.singletonList(dependencyId));

                        String requestBodyJson = mapper.writeValueAsString(updateMap);

                        if (solutionBoard){
                            LOGGER.debug("Dependency is solution board's.");
                            // This path receives a new list holding the same link objects. The
                            // other path receives the item serialized to JSON.
                            return new ResponseEntity<>(solutionService.updateItemLink(sessionBoardId, itemId, new ArrayList<>(itemLinks), "{}"), HttpStatus.OK);
                        }else {
                            return new ResponseEntity<>(piService.saveLinks(requestBodyJson), HttpStatus.OK);
                        }
                    }
                }
            } else if ("alm".equalsIgnoreCase(linkOrigin)) {

                List<ItemJiraDependency> itemJiraDependencies =
                        itemJiraDependencyRepository.findByIdIn(Collections.singletonList(dependencyId));

                if (PropertyValidator.isValid(itemJiraDependencies) && !itemJiraDependencies.isEmpty()) {

                    // A lookup by a single id, so only the first match is used.
                    ItemJiraDependency itemJiraDependency = itemJiraDependencies.get(0);

                    if (PropertyValidator.isValid(itemJiraDependency)) {
                        itemJiraDependency.setDescription(summary);
                        itemJiraDependency.setRichDescription(description);
                        Status wfStatus = statusRepository.findById(wfStatusId);
                        if (PropertyValidator.isValid(wfStatus)) {
                            itemJiraDependency.setWfStatus(wfStatus);
                        }
                        if (PropertyValidator.isValid(responsibleUser)) {
                            itemJiraDependency.setResponsible(responsibleUser);
                        }
                        if (PropertyValidator.isValid(reporterUser)) {
                            itemJiraDependency.setReporter(reporterUser);
                        }
                        itemJiraDependency.setDueDate(dueDate);
                        itemJiraDependency.setRaisedOn(raisedOn);
                        // The response from saveTfsLink is returned unchanged, with its own
                        // status.
                        return piService.saveTfsLink(itemJiraDependency);
                    }
                }
            }
        }
        return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
    }

    @Override
    public List<Status> fetchStatusList(String sessionId) throws Exception {
        if (PropertyValidator.isValid(sessionId)) {
            Session session = sessionRepository.findById(sessionId);
            if (PropertyValidator.isValid(session) && PropertyValidator.isValid(session.getDependencyWorkFlow())) {
                WorkFlow dependencyWorkFlow = session.getDependencyWorkFlow();
                return statusRepository.findByWorkFlow(dependencyWorkFlow);
            }
        } else {
            LOGGER.debug("Invalid session id: {}", sessionId);
        }
        return null;
    }

    @Override
    public Map<String, Object> fetchComments(String dependencyId, String linkOrigin) throws Exception {
        List<Conversation> conversations = new ArrayList<>();
        Map<String, Object> response = new HashMap<>();
        if (PropertyValidator.isValid(dependencyId)) {
            if ("kendis".equalsIgnoreCase(linkOrigin)) {
                ItemLink itemLink = itemLinkRepository.findById(dependencyId);
                if (PropertyValidator.isValid(itemLink)) {
                    conversations = itemLink.getConversations();
                }
            } else {
                ItemJiraDependency itemJiraDependency = itemJiraDependencyRepository.findById(dependencyId);
                if (PropertyValidator.isValid(itemJiraDependency)) {
                    conversations = itemJiraDependency.getConversations();
                }
            }
            response.put("comments", conversations);
        }

        // This needs an authentication in the security context, because getPrincipal is called on
        // it directly. The user is added only when the principal is the literal "apiUser" and the
        // thread-local context carries apiKeyUsername.
        if (SecurityContextHolder.getContext().getAuthentication().getPrincipal().equals("apiUser") && null != UserContextDTO.getFromLocalThread() &&
                null != UserContextDTO.getFromLocalThread().get("apiKeyUsername")) {
            String userName = (String) UserContextDTO.getFromLocalThread().get("apiKeyUsername");
            User user = userRepository.findByUserName(userName);
            response.put("user", user);
        }

        return response;
    }

    @Override
    public ResponseEntity<Object> saveComments(String dependencyId, List<Conversation> comments) throws Exception {

        // Only API-key callers can save. Every other caller gets BAD_REQUEST.
        if (SecurityContextHolder.getContext().getAuthentication().getPrincipal().equals("apiUser") && null != UserContextDTO.getFromLocalThread() &&
                null != UserContextDTO.getFromLocalThread().get("apiKeyUsername")) {
            String userName = (String) UserContextDTO.getFromLocalThread().get("apiKeyUsername");
            User user = userRepository.findByUserName(userName);

            // If no user matches the name, the comments are still saved, with their fields
            // unchanged.
            if (PropertyValidator.isValid(user)) {
                for (Conversation comment : comments) {
                    // A comment without an id counts as new. Only new comments get the current
                    // user and the mine and last flags.
                    if (!PropertyValidator.isValid(comment.getId())) {
                        comment.setUser(user);
                        comment.setMine(true);
                        comment.setLast(true);
                        // A comment is marked first only when it is the only entry in the list. A
                        // new comment sent together with earlier ones is not.
                        if (comments.size() == 1) {
                            comment.setFirst(true);
                        }
                    }
                }
            }
            return piService.saveConversationByItemLink(dependencyId, comments);
        }
        return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
    }

    /**
     * Helper method to build board with dependencies map for JIRA items.
     * 
     * @param boardWithItemMap Map of board keys to item maps
     * @param itemWithDatesMap Map of item IDs to dates
     * @param dependentItemIds Set of dependent item IDs
     * @param containerIds Set of container IDs
     * @param missingItems Map of missing items
     * @param tenant Tenant identifier
     * @param itemLinkMap Map of item links
     * @param itemJiraDependencyMap Map of JIRA dependencies
     * @param teamContainerMap Map of team containers
     * @param sessionBoardMap Map of session boards
     * @param teamContainerIds Set of team container IDs
     * @param boardWithLinkTypesMap Map of link types per board
     * @param almDependenciesMap Map of ALM dependencies
     * @param sessionBoardIds Set of session board IDs
     * @param conversationMap Map of conversations
     * @return Map of board key strings to item maps with their dependencies
     */
    private Map<String, Object> buildJiraBoardWithDependenciesMap(
            Map<BoardKey, Map<String, Object>> boardWithItemMap,
            Map<String, Date> itemWithDatesMap,
            Set<String> dependentItemIds,
            Set<String> containerIds,
            Map<JiraItemKey, Object> missingItems,
            String tenant,
            Map<String, ItemLink> itemLinkMap,
            Map<String, ItemJiraDependency> itemJiraDependencyMap,
            Map<String, TeamContainer> teamContainerMap,
            Map<String, SessionBoard> sessionBoardMap,
            Set<String> teamContainerIds,
            Map<String, Object> boardWithLinkTypesMap,
            Map<String, Object> almDependenciesMap,
            Set<String> sessionBoardIds,
            Map<String, Conversation> conversationMap) throws Exception {
        
        LOGGER.debug("Building board with dependencies map for {} board keys", boardWithItemMap.size());
        long startTime = System.currentTimeMillis();
        
        Map<String, Object> boardWithDependenciesMap = new HashMap<>();
        
        // Each itemMap is changed in place: "item" is replaced by "dependencies" and board fields
        // are added. A second run over the same maps finds no item, and line 365 then throws
        // NullPointerException.
        for (Map.Entry<BoardKey, Map<String, Object>> entry : boardWithItemMap.entrySet()) {
            BoardKey boardKey = entry.getKey();
            SessionBoard sessionBoard = boardKey.getSessionBoard();
            Map<String, Object> itemMap = entry.getValue();
            // Every itemMap must hold an Item under "item", and the board must have a session, or
            // a NullPointerException follows.
            Item item = (Item) itemMap.get("item");
            
            LOGGER.debug("Processing board key: {} for item: {}", boardKey.toString(), item.getTfsId());
            
            Map<String, Object> dependenciesMap = buildDependenciesForJiraItem(
                    item, sessionBoard, itemWithDatesMap, dependentItemIds, containerIds, missingItems,
                    tenant, itemLinkMap, itemJiraDependencyMap, teamContainerMap, sessionBoardMap,
                    teamContainerIds, boardWithLinkTypesMap, almDependenciesMap, sessionBoardIds, conversationMap);
            
            itemMap.put("dependencies", dependenciesMap);
            itemMap.remove("item");
            itemMap.put("boardTitle", sessionBoard.getSession().getTitle());
            itemMap.put("boardCreationDate", sessionBoard.getCreationDate());
            itemMap.put("boardCreatedOn", sessionBoard.getCreatedOn());
            // Results are keyed by BoardKey.toString(). Two keys with the same string end up in
            // one entry, and the last one processed wins.
            boardWithDependenciesMap.put(boardKey.toString(), itemMap);
        }
        
        long endTime = System.currentTimeMillis();
        
        LOGGER.debug("Built board with dependencies map for {} boards in {} ms", 
                boardWithDependenciesMap.size(), (endTime - startTime));
        
        return boardWithDependenciesMap;
    }
}
