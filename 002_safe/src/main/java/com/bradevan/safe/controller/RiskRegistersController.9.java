package com.bradevan.safe.controller;
import com.bradevan.safe.persistence.entity.BoardSprints;
import com.bradevan.safe.persistence.entity.BoardTeam;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Group;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.Risk;
import com.bradevan.safe.persistence.entity.RiskRegister;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.UserCompany;
import com.bradevan.safe.persistence.entity.Watcher;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.GroupRepository;
import com.bradevan.safe.persistence.repository.ItemJiraDependencyRepository;
import com.bradevan.safe.persistence.repository.ItemLinkRepository;
import com.bradevan.safe.persistence.repository.RiskRegisterRepository;
import com.bradevan.safe.persistence.repository.RiskRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.SolutionBoardRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.persistence.repository.WatcherRepository;
import com.bradevan.safe.service.RiskRegisterService;
import com.bradevan.safe.utils.BusinessToVOUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import com.bradevan.safe.vos.BoardVO;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * This controller handles the Risk Register operations requested through AJAX calls
 * and sends UI compatible json back to the browser.
 */
@RequestMapping("/riskregister")
@Controller
public class RiskRegistersController {
    // Logger initialization
    private static final Logger LOGGER = LoggerFactory.getLogger(RiskRegistersController.class);

    // Autowired definition
    @Autowired
    private CustomRepositoryImpl<?> customRepositoryImpl;

    @Autowired
    private RiskRegisterRepository riskRegisterRepository;

    @Autowired
    private RiskRepository riskRepository;

    @Autowired
    private ItemLinkRepository itemLinkRepository;

    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private UserRepository userRepository;

    @Autowired
    private GroupRepository groupRepository;

    @Autowired
    private StatusRepository statusRepository;

    @Autowired
    private WatcherRepository watcherRepository;

    @Autowired
    private SessionRepository sessionRepository;

    @Autowired
    private SessionBoardRepository sessionBoardRepository;

    @Autowired
    private ItemJiraDependencyRepository itemJiraDependencyRepository;

    @Autowired
    private SolutionBoardRepository solutionBoardRepository;

    @Autowired
    private RiskRegisterService riskRegisterService;

    /**
     * @param boardTeams   -list of boardTeams.
     * @param boardSprints -list of boardSprints.
     * @return -returns linked sessions of any risk
     */
    private Set<String> getSessionsLinkedToRisk(List<BoardTeam> boardTeams, List<BoardSprints> boardSprints) {

        Set<String> linkedSessions = new HashSet<>();

        if (PropertyValidator.isValid(boardTeams))
            for (BoardTeam boardTeam : boardTeams)
                linkedSessions.add(boardTeam.getSessionId());

        if (PropertyValidator.isValid(boardSprints))
            for (BoardSprints boardSprint : boardSprints)
                linkedSessions.add(boardSprint.getSessionId());

        return linkedSessions;
    }

    /**
     * @param rrId- It is a risk register id.
     * @return - returns boards that are linked with current risk register.
     */
    @RequestMapping(value = "/get-linked-boards/{rrId}", method = RequestMethod.GET)
    public @ResponseBody
    ResponseEntity<Object> getLinkedBoards(@PathVariable String rrId) {
        HashMap<String, Object> response = new HashMap<String, Object>();

        List<Session> sessions = customRepositoryImpl.findSessionsByRiskRegisterId(rrId);

        response.put("linkedBoards", BusinessToVOUtils.convertSessionsToSessionVOs(sessions));

        return new ResponseEntity<Object>(response, HttpStatus.OK);
    }

    /**
     * @param itemId- It is a Item Id used to find the risks linked to this item
     * @return- This function returns the risks linked to the item.
     */
    @RequestMapping(value = "/fetch-item-risks/{itemId}", method = RequestMethod.GET)
    public @ResponseBody
    ResponseEntity<Object> getItemRisks(@PathVariable String itemId) {
        List<Risk> riskList = new ArrayList<Risk>();

        List<Risk> savedRiskList = riskRepository.findAll();

        for (Risk risk : savedRiskList) {
            if (risk.getLinkedItemsIds() != null)
                for (String linkedItemId : risk.getLinkedItemsIds())
                    if (linkedItemId.equals(itemId))
                        riskList.add(risk);
        }

        return new ResponseEntity<Object>(riskList, HttpStatus.OK);

    }

    /**
     * @param parentId-It is a ObjectId of type String that is used to find a particular card.
     * @param type-       It is used to sort the if condition on the basis of type of the watcher.
     * @return- This function returns watchers which is unarchived
     */
    @RequestMapping(value = "/get-watchers/{type}/{parentId}", method = RequestMethod.GET)
    public @ResponseBody
    ResponseEntity<Object> getWatchersByRisk(@PathVariable String type, @PathVariable String parentId) {
        List<Watcher> watcherList = new ArrayList<Watcher>();
        if (type.equals("risk")) {

            Risk risk = riskRepository.findOne(parentId);

            for (Watcher watcher : risk.getWatcherList()) {

                if (PropertyValidator.isValid(watcher.getUser()) && PropertyValidator.isValid(watcher.getUser().getUserCompanies()))
                    watcherList.add(watcher);
                else if (watcher.getUser() == null && watcher.getGroup() != null && !watcher.getGroup().isArchive())
                    watcherList.add(watcher);
            }

            return new ResponseEntity<Object>(watcherList, HttpStatus.OK);
        } else if (type.equals("risk-register")) {

            RiskRegister riskRegister = riskRegisterRepository.findOne(parentId);

            for (Watcher watcher : riskRegister.getWatcherList()) {

                if (PropertyValidator.isValid(watcher.getUser()) && PropertyValidator.isValid(watcher.getUser().getUserCompanies()))
                    watcherList.add(watcher);
                else if (watcher.getUser() == null && watcher.getGroup() != null && !watcher.getGroup().isArchive())
                    watcherList.add(watcher);
            }

            return new ResponseEntity<Object>(watcherList, HttpStatus.OK);
        } else if (type.equals("link")) {

            ItemLink itemLink = customRepositoryImpl.getItemLink(parentId);

            List<Watcher> watchers = null;

            if (PropertyValidator.isValid(itemLink))
                watchers = itemLink.getWatcherList();
            else {
                ItemJiraDependency itemJiraDependency = itemJiraDependencyRepository.findOne(parentId);
                watchers = itemJiraDependency.getWatcherList();
            }

            for (Watcher watcher : watchers) {
                if (watcher.getUser() != null && PropertyValidator.isValid(watcher.getUser().getUserCompanies()))
                    watcherList.add(watcher);
                else if (watcher.getUser() == null && watcher.getGroup() != null && !watcher.getGroup().isArchive())
                    watcherList.add(watcher);
            }

            return new ResponseEntity<Object>(watcherList, HttpStatus.OK);
        } else
            return new ResponseEntity<Object>(watcherList, HttpStatus.BAD_REQUEST);
    }

    private Boolean isLoggedInCompanyUser(User user) {
        String loggedinCompanyId = UserContextUtil.getUserContext().getCurrentCompany().getId();

        for (UserCompany userCompany : user.getUserCompanies())
            if (userCompany.getCompany().getId().equals(loggedinCompanyId))
                if (userCompany.getIsActive())
                    return true;

        return false;
    }

    /**
     * @param title-Its a title name which is case insensitive, which is used to search with the respect to title.
     * @return- This method returns watcher user list as well as watcher group list
     * according to the title which is case insensitive.
     */
    @RequestMapping(value = "/search-watchers/{title}", method = RequestMethod.GET)
    public @ResponseBody
    ResponseEntity<Object> getWatchersByTitleSearch(@PathVariable String title) {

        List<Watcher> watchers = new ArrayList<Watcher>();

        final List<User> users = userRepository.findByUserCompanies_Company_IdAndFullNameContainingIgnoreCase(UserContextUtil.getUserContext().getCurrentCompany().getId(), title);

        for (User user : users)
            if (isLoggedInCompanyUser(user)) {
                Watcher watcher = new Watcher();
                watcher.setUser(user);
                watchers.add(watcher);
            }

        List<Group> groups = groupRepository.findByTitleContainingIgnoreCase(title);

        for (Group group : groups) {
            Watcher watcher = new Watcher();
            watcher.setGroup(group);
            watchers.add(watcher);
        }

        return new ResponseEntity<Object>(watchers, HttpStatus.OK);
    }

    /**
     * @param parentId- it is the id of the risk, risk register or link the watcher belongs to
     * @param watcher   -this is a watcher object which contains sub objects for group and user that are saved in this method
     * @return - returns the watcher which is stored in data base.
     */
    @RequestMapping(value = "/save-watcher/{parentId}", method = RequestMethod.POST)
    public @ResponseBody
    ResponseEntity<Object> saveWatcher(@RequestBody Watcher watcher, @PathVariable String parentId) {

        Watcher savedWatcher = watcherRepository.save(watcher);

        if (watcher.getType().equals("risk")) {
            Risk risk = riskRepository.findOne(parentId);
            risk.getWatcherList().add(watcher);
            riskRepository.save(risk);
        } else if (watcher.getType().equals("risk-register")) {
            RiskRegister riskRegister = riskRegisterRepository.findOne(parentId);
            riskRegister.getWatcherList().add(watcher);
            riskRegisterRepository.save(riskRegister);
        } else if (watcher.getType().equals("link")) {
            ItemLink itemLink = customRepositoryImpl.getItemLink(parentId);

            if (PropertyValidator.isValid(itemLink)) {
                List<Watcher> watcherList = null;

                if (PropertyValidator.isValid(itemLink.getWatcherList()))
                    watcherList = new ArrayList<Watcher>(itemLink.getWatcherList());
                else
                    watcherList = new ArrayList<Watcher>();

                watcherList.add(savedWatcher);
                itemLink.setWatcherList(watcherList);
                itemLinkRepository.save(itemLink);
            } else {
                ItemJiraDependency itemJiraDependency = itemJiraDependencyRepository.findOne(parentId);
                List<Watcher> watcherList = null;

                if (PropertyValidator.isValid(itemJiraDependency.getWatcherList()))
                    watcherList = new ArrayList<Watcher>(itemJiraDependency.getWatcherList());
                else
                    watcherList = new ArrayList<Watcher>();

                watcherList.add(savedWatcher);
                itemJiraDependency.setWatcherList(watcherList);
                itemJiraDependencyRepository.save(itemJiraDependency);
            }
        }

        return new ResponseEntity<Object>(savedWatcher, HttpStatus.OK);
    }

    /**
     * @param parentId-it is a object id  which is used to find the particular object of type(risk, risk register, link or dependency)
     * @param watcher-            -this is a class object contains objects related to user and group.
     * @return - this function returns the watcher that is deleted.
     */
    @RequestMapping(value = "/delete-watcher/{parentId}", method = RequestMethod.POST)
    public @ResponseBody
    ResponseEntity<Object> deleteWatcher(@RequestBody Watcher watcher, @PathVariable String parentId) {

        watcherRepository.delete(watcher.getId());

        if (watcher.getType().equals("risk")) {
            Risk risk = riskRepository.findOne(parentId);
            risk.getWatcherList().remove(watcher);
            riskRepository.save(risk);
        } else if (watcher.getType().equals("risk-register")) {
            RiskRegister riskRegister = riskRegisterRepository.findOne(parentId);
            riskRegister.getWatcherList().remove(watcher);
            riskRegisterRepository.save(riskRegister);
        } else if (watcher.getType().equals("link")) {
            ItemLink itemLink = customRepositoryImpl.getItemLink(parentId);

            if (PropertyValidator.isValid(itemLink)) {
                itemLink.getWatcherList().remove(watcher);
                itemLinkRepository.save(itemLink);
            } else {
                ItemJiraDependency itemJiraDependency = itemJiraDependencyRepository.findOne(parentId);
                itemJiraDependency.getWatcherList().remove(watcher);
                itemJiraDependencyRepository.save(itemJiraDependency);
            }
        }

        return new ResponseEntity<Object>(watcher, HttpStatus.OK);
    }

    /**
     * @param sessionId-                             it is a session id
     * @param riskRegisterId-                  it is a riskregister id
     * @param viewtype-this                             is used to check the view to which risk register needs to be get linked
     * @return - this method is used to link a risks with boards(SessionBoard OR SolutionBoard)
     */
    @RequestMapping(value = "/link-riskregister/{sessionId}/{riskRegisterId}/{viewtype}", method = RequestMethod.GET)
    public @ResponseBody
    ResponseEntity<Object> linkRiskRegister(@PathVariable String sessionId, @PathVariable String riskRegisterId, @PathVariable String viewtype) {
        RiskRegister riskRegister = riskRegisterRepository.findOne(riskRegisterId);
        Session session = null;
        SolutionBoard solutionBoard = null;
        if (viewtype.equalsIgnoreCase("sessionBoard")) {
            session = sessionRepository.findOne(sessionId);
            if (session.getRiskRegister() != null && !session.getRiskRegister().getId().equals(riskRegisterId))
                return new ResponseEntity<Object>(null, HttpStatus.OK);
            else {
                session.setRiskRegister(riskRegister);
                sessionRepository.save(session);
            }
        } else if (viewtype.equalsIgnoreCase("solutionBoard")) {
            solutionBoard = solutionBoardRepository.findOne(sessionId);
            if (solutionBoard.getRiskRegisters() != null)
                return new ResponseEntity<Object>(null, HttpStatus.OK);
            else {
                solutionBoard.setRiskRegisters(new ArrayList<RiskRegister>());
                solutionBoard.getRiskRegisters().add(riskRegister);
                solutionBoardRepository.save(solutionBoard);
            }
        }

        List<Risk> riskList = riskRepository.findAllByRiskRegisterId(riskRegisterId);

        Map<String, Object> map = processRiskDetails(riskRegister, riskList, null, sessionId);

        map.put("riskregister", riskRegister);
        List<Status> statuses = null;
        statuses = statusRepository.findByWorkFlow(riskRegister.getWorkflow());

        List<Status> sortedStatuses = new ArrayList<Status>();

        HashMap<String, Object> sessionTeamMapById = new HashMap<String, Object>();

        HashMap<String, Object> sessionContainerMapById = new HashMap<String, Object>();

        Map<String, Status> sortedStatusesMap = new HashMap<String, Status>();

        String[] sortedStatusIds = riskRegister.getWorkflow().getStatusSequence().split(",");

        for (Status status : statuses)
            sortedStatusesMap.put(status.getId(), status);

        for (String statusId : sortedStatusIds)
            sortedStatuses.add(sortedStatusesMap.get(statusId));

        map.put("statuses", sortedStatuses);

        map.put("risks", riskList);

        if (viewtype.equalsIgnoreCase("sessionBoard")) {
            SessionBoard currentSessionBoard = sessionBoardRepository.findOne(session.getActiveSessionBoard());
            List<Team> teamList = currentSessionBoard.getTeams();
            List<Container> containerList = currentSessionBoard.getContainers();
            sessionTeamMapById.put(session.getId(), teamList);
            sessionContainerMapById.put(session.getId(), containerList);
            map.put("session", session);
            map.put("sessionTeams", sessionTeamMapById);
            map.put("sessionContainers", sessionContainerMapById);
        } else
            map.put("solutionBoard", solutionBoard);

        return new ResponseEntity<Object>(map, HttpStatus.OK);
    }

    private boolean checkIfBoardExist(List<BoardVO> boardList, String boardId) {
        for (BoardVO boardVO : boardList)
            if (boardVO.getId().equals(boardId))
                return true;
        return false;
    }

    @RequestMapping(value = "/unlink-board/{riskRegisterId}/{sessionId}/{viewType}", method = RequestMethod.POST)
    public @ResponseBody
    ResponseEntity<Object> updateBoardLinking(@PathVariable String riskRegisterId, @PathVariable String sessionId, @PathVariable String viewType) {

        boolean success = false;

        try {
            if (viewType.equalsIgnoreCase("piBoards")) {
                Session linkedSession = sessionRepository.findByIdAndRiskRegisterId(sessionId, riskRegisterId);
                if (PropertyValidator.isValid(linkedSession) && linkedSession.getRiskRegister() != null && riskRegisterId.equals(linkedSession.getRiskRegister().getId())) {
                    unlinkRiskRegisterAndAssociations(linkedSession.getId());
                    success = true;
                }
            } else if (viewType.equalsIgnoreCase("solBoards")) {
                unlinkRiskRegisterWithSolutionBoard(sessionId);
                success = true;
            } else if (viewType.equalsIgnoreCase("collections")) {
                unlinkRiskRegisterWithCollection(sessionId, riskRegisterId);
                success = true;
            }
        }catch (Exception ex) {
            LOGGER.error(StringUtils.getTraceString(ex));
        }

        return new ResponseEntity<Object>(success, HttpStatus.OK);
    }

    @RequestMapping(value = "/link-board/{riskRegisterId}/{workSpaceId}", method = RequestMethod.POST)
    public @ResponseBody
    ResponseEntity<Object> updateBoardLinking1(@PathVariable String riskRegisterId, @PathVariable String workSpaceId, @RequestBody List<BoardVO> boardList) {
        List<BoardVO> updatedBoardList = new LinkedList<>();
        if (!PropertyValidator.isValid(boardList)) {
            return new ResponseEntity<Object>(updatedBoardList, HttpStatus.OK);
        }
        try {
            RiskRegister riskRegister = riskRegisterRepository.findOne(riskRegisterId);
            List<ObjectId> sessionIds = boardList.stream().map(boardVO -> new ObjectId(boardVO.getId())).collect(Collectors.toList());

            List<Session> sessionIdsToLinkRiskRegister = validateSessionsToLinkWithRiskRegister(sessionIds, workSpaceId);

            if (PropertyValidator.isValid(sessionIdsToLinkRiskRegister)) {
                List<ObjectId> sessionIdsToUpdate = sessionIdsToLinkRiskRegister.stream().map(session -> new ObjectId(session.getId())).collect(Collectors.toList());
                customRepositoryImpl.updateRiskRegisterForSessions(sessionIdsToUpdate, riskRegister);
                for (Session session : sessionIdsToLinkRiskRegister) {
                    BoardVO board = new BoardVO();
                    board.setId(session.getId());
                    board.setName(session.getTitle());
                    updatedBoardList.add(board);
                }
            }
        } catch (Exception ex) {
            LOGGER.error(StringUtils.getTraceString(ex));
        }

        return new ResponseEntity<Object>(updatedBoardList, HttpStatus.OK);

    }

    @RequestMapping(value = "/link-board2", method = RequestMethod.POST)
    public @ResponseBody
    ResponseEntity<Object> updateBoardLinking2(@RequestBody Map param) {

        Map response = new HashMap();

        try {
            riskRegisterService.linkGlobalRegister(param);
            response.put("success", true);
        } catch (Exception ex) {
            response.put("success", false);
            LOGGER.error(StringUtils.getTraceString(ex));
        }

        return new ResponseEntity<Object>(response, HttpStatus.OK);
    }

    /**
     * Finds the sessions of the workspace that are not yet linked to a risk register.
     *
     * @param sessionsIds
     * @param workSpaceId
     * @return List of Session Objects
     */
    private List<Session> validateSessionsToLinkWithRiskRegister(List<ObjectId> sessionsIds, String workSpaceId) {

        if (PropertyValidator.isValid(workSpaceId) && PropertyValidator.isValid(sessionsIds)) {
            Query query = new Query();
            query.addCriteria(Criteria.where("_id").in(sessionsIds).and("workSpace.$id").is(new ObjectId(workSpaceId)).and("riskRegister").exists(false));
            query.fields().include("_id");
            query.fields().include("title");
            return mongoTemplate.find(query, Session.class);
        }
        return null;

    }

    // Returns the item ids that do not belong to the given board items
    private List<String> removeBoardItems(List<String> itemList, List<Item> boardItems) {
        List<String> finalItemList = new ArrayList<String>();

        Boolean isBoardItem = null;

        for (String itemId : itemList) {
            isBoardItem = false;
            for (Item item : boardItems) {
                if (itemId.equals(item.getId())) {
                    isBoardItem = true;
                    break;
                }
            }
            if (!isBoardItem)
                finalItemList.add(itemId);
        }

        return finalItemList;
    }

    /**
     * @param sessionId-                             it is a session id
     * @param riskRegisterId
     * @param viewtype-this                             is used to check the view to which risk register needs to be get unlinked
     * @return - this method is used to unlink a risks with boards(SessionBoard OR SolutionBoard) or collection
     */
    @RequestMapping(value = "/unlink-riskregister/{sessionId}/{viewtype}/{riskRegisterId}", method = RequestMethod.GET)
    public @ResponseBody
    ResponseEntity<Object> unlinkRiskRegister(@PathVariable String sessionId, @PathVariable String viewtype, @PathVariable String riskRegisterId) {
        try {
            if (PropertyValidator.isValid(viewtype) && viewtype.equalsIgnoreCase("solutionBoard")) {
                unlinkRiskRegisterWithSolutionBoard(sessionId);
            } else if (PropertyValidator.isValid(viewtype) && viewtype.equalsIgnoreCase("org-view")) {
                unlinkRiskRegisterWithCollection(sessionId, riskRegisterId);
            } else
                unlinkRiskRegisterAndAssociations(sessionId);
            return new ResponseEntity<Object>(sessionId, HttpStatus.OK);
        } catch (Exception ex) {
            LOGGER.error("Error unlinking risk register: " + StringUtils.getTraceString(ex));
            return new ResponseEntity<Object>("Error occurred while unlinking risk register",
                    HttpStatus.BAD_GATEWAY);
        }
    }
}
