package com.bradevan.safe.service;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.ActionPoint;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Group;
import com.bradevan.safe.persistence.entity.ItemType;
import com.bradevan.safe.persistence.entity.ItemTypeScheme;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.UserCompany;
import com.bradevan.safe.persistence.entity.Watcher;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.repository.ActionPointRepository;
import com.bradevan.safe.persistence.repository.BaseItemRepository;
import com.bradevan.safe.persistence.repository.GroupRepository;
import com.bradevan.safe.persistence.repository.ItemTypeRepository;
import com.bradevan.safe.persistence.repository.ItemTypeSchemeRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.persistence.repository.WatcherRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("ExternalEntitiesService")
public class ExternalEntitiesServiceImpl implements ExternalEntitiesService {

    @Autowired
    private WatcherRepository watcherRepository;

    @Autowired
    private UserRepository userRepository;

    @Autowired
    private GroupRepository groupRepository;

    @Autowired
    private SessionRepository sessionRepository;

    @Autowired
    private WorkSpaceRepository workSpaceRepository;

    @Autowired
    private BaseItemRepository baseItemRepository;

    @Autowired
    private ItemTypeRepository itemTypeRepository;

    @Autowired
    private ItemTypeSchemeRepository itemTypeSchemeRepository;

    private static final Logger LOGGER = LoggerFactory.getLogger(ExternalEntitiesServiceImpl.class);

    @Autowired
    private ActionPointRepository actionPointRepository;

    @Override
    public List<ActionPoint> fetchActionPoints(HashMap<String, Object> requestBody) throws Exception {
        List<ActionPoint> savedActionPoints;

        if (requestBody.get("entityId") instanceof String) {
            savedActionPoints = actionPointRepository.findByEntityTypeAndEntityId((String) requestBody.get("entityType"),
                    (String) requestBody.get("entityId"));
        } else {
            savedActionPoints = actionPointRepository.findByEntityTypeAndEntityIdIn((String) requestBody.get("entityType"),
                    (List<String>) requestBody.get("entityId"));
        }


        return savedActionPoints;
    }

    @Override
    public void deleteActionPoint(String actionPointId) throws Exception {
        actionPointRepository.delete(actionPointId);
    }

    @Override
    public HashMap<String, Object> fetchCheckIn(String checkInId) {
        HashMap<String, Object> response = new HashMap<String, Object>();
        BaseItem baseItem = baseItemRepository.findById(checkInId);
        if (PropertyValidator.isValid(baseItem)) {
            response.put("checkIn", baseItem);

            // Get scheme details
            String relationId = null;
            // Take the first related item from the map of relations
            for(Iterator<Map.Entry<String, BaseItemLink>> it = baseItem.getRelationMap().entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, BaseItemLink> entry = it.next();
                relationId = entry.getKey();
                break;
            }
            if(PropertyValidator.isValid(relationId)) {
                WorkSpace ws = workSpaceRepository.findOne(relationId);
                BaseItem batch = new BaseItem();
                Session session = new Session();
                if(!PropertyValidator.isValid(ws)) {
                    batch = baseItemRepository.findOne(relationId);
                    if (!PropertyValidator.isValid(batch)) {
                        session = sessionRepository.findOne(relationId);
                    }
                }
                if(PropertyValidator.isValid(ws) || PropertyValidator.isValid(batch) || PropertyValidator.isValid(session)) {
                    ItemType checkInItemType = itemTypeRepository.findByTitle(EnumKendis.CHECK_IN.getCode());
                    ItemTypeScheme itemTypeScheme = itemTypeSchemeRepository.findByItemType(checkInItemType);
                    response.put("scheme", itemTypeScheme);
                }
            }

            User user = userRepository.findByUserName(baseItem.getCreatedBy());
            Map<String, User> usersByUsername = new HashMap<>();
            if(PropertyValidator.isValid(user)) {
                usersByUsername.put(user.getUserName(), user);
            }

            if (PropertyValidator.isValid(usersByUsername)) {
                response.put("usersByUsername", usersByUsername);
            }
        } else {
            response.put("error", "Invalid check in Id");
        }
        return response;
    }

    @Override
    public List<Watcher> fetchWatchers(HashMap<String, String> requestBody){
        List<Watcher> savedWatchers;
        try {
            savedWatchers = watcherRepository.findByEntityTypeAndEntityId(requestBody.get("entityType"), requestBody.get("entityId"));
        }catch (Exception e){
            LOGGER.error(e.getStackTrace().toString());
            return null;
        }
        return savedWatchers;
    }

    @Override
    public List<Watcher> getWatchersByTitleSearch(String title) {
        List<Watcher> watchers;
        try {
            watchers = new ArrayList<Watcher>();
            List<User> users = userRepository.findByUserCompanies_Company_IdAndFullNameContainingIgnoreCase(UserContextUtil.getUserContext().getCurrentCompany().getId(),title);
            for (User user : users) {
                if(isLoggedInCompanyUser(user)){
                    Watcher watcher = new Watcher();
                    watcher.setUser(user);
                    watchers.add(watcher);
                }
            }
            List<Group> groups;
            groups = groupRepository.findByTitleContainingIgnoreCase(title);
            for (Group group : groups) {
                Watcher watcher = new Watcher();
                watcher.setGroup(group);
                watchers.add(watcher);
            }
        } catch (Exception e){
            LOGGER.error(e.getStackTrace().toString());
            return null;
        }
        return watchers;
    }

    @Override
    public Watcher saveWatcher(Watcher inputWatcher) {
        Watcher savedWatcher;
        try {
            savedWatcher = watcherRepository.save(inputWatcher);
        } catch (Exception e){
            LOGGER.error(e.getStackTrace().toString());
            return null;
        }
        return savedWatcher;
    }

    @Override
    public List<Watcher> saveWatchers(List<String> inputWatchers, String entityId, String entityType) {
        List<Watcher> newWatchers;
        try {
            List<User> usersForWatchers = userRepository.findByEmailIn(inputWatchers);
            List<Watcher> savedWatchers = watcherRepository.findByEntityTypeAndEntityIdAndUserIn(entityType, entityId, usersForWatchers);

            List<Watcher> watchers = new ArrayList<Watcher>();
            for (User watcher : usersForWatchers) {
                Boolean watcherExists = savedWatchers.stream().filter(o -> o.getUser().getEmail().equals(watcher.getEmail())).findFirst().isPresent();
                if(!watcherExists) {
                    Watcher newWatcher = new Watcher();
                    newWatcher.setEntityId(entityId);
                    newWatcher.setEntityType(entityType);
                    newWatcher.setUser(watcher);
                    watchers.add(newWatcher);
                }
            }
            newWatchers = watcherRepository.save(watchers);
        } catch(Exception e){
            LOGGER.error(e.getStackTrace().toString());
            return null;
        }
        return newWatchers;
    }

    @Override
    public void deleteWatcher(String watcherId) {
        try {
            Watcher watcher = watcherRepository.findOne(watcherId);
            watcher.setArchive(true);
            watcherRepository.save(watcher);
        } catch (Exception e){
            LOGGER.error(e.getStackTrace().toString());
        }
    }

    private Boolean isLoggedInCompanyUser(User user) {
        Boolean isInCompany = false;
        try {
            String loggedinCompanyId = UserContextUtil.getUserContext().getCurrentCompany().getId();
            for (UserCompany userCompany : user.getUserCompanies()) {
                if (userCompany.getCompany().getId().equals(loggedinCompanyId)
                        && userCompany.getIsActive()) {
                    isInCompany = true;
                    break;
                }
            }
        } catch (Exception e){
            LOGGER.error(e.getStackTrace().toString());
            isInCompany = null;
        }
        return isInCompany;
    }
}
