package com.bradevan.safe.controller;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.CompanyFeatureMetaConfig;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.AlmErrorRepository;
import com.bradevan.safe.persistence.repository.AlmInfoRepository;
import com.bradevan.safe.persistence.repository.CompanyFeatureMetaConfigRepository;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.JiraFieldRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.service.ALMSyncService;
import com.bradevan.safe.service.PlanService;
import com.bradevan.safe.utils.AlmErrorUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/plan")
public class PlanController {

    @Autowired
    private UserRepository userRepository;

    @Autowired
    private ItemRepository itemRepository;
    @Autowired
    private SessionBoardRepository sessionBoardRepository;

    @Autowired
    private PlanService planService;

    @Autowired
    private CustomRepository<Object> customRepository;

    @Autowired
    private ALMSyncService almSyncService;

    @Autowired
    private AlmErrorRepository almErrorRepository;

    @Autowired
    private AlmInfoRepository almInfoRepository;

    @Autowired
    private JiraFieldRepository jiraFieldRepository;

    @Autowired
    private CompanyFeatureMetaConfigRepository companyFeatureMetaConfigRepository;

    protected Item savedItem = null;
    protected Item item = null;

    /**
     * Reports which ALM filters were updated for the first ALM configuration of the board's session.
     */
    @RequestMapping(value = "/resync/checkPreCondition")
    public ResponseEntity<Object> checkResyncPreConditions(@RequestBody String param) {
        Gson gson = new Gson();
        TypeToken<HashMap<String, String>> T = new TypeToken<HashMap<String, String>>() {
        };
        HashMap<String, String> paramMap = gson.fromJson(param, T.getType());
        String sessionBoardId = paramMap.get("sessionBoardId");
        SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);

        AlmConfigurations almConfig = sessionBoard.getSession().getAlmConfigurations().get(0);
        Map<String, Object> result = new HashMap<>();

        if (PropertyValidator.isValid(almConfig)) {
            result = almSyncService.checkWhichFiltersWereUpdated(almConfig);
        }
        return new ResponseEntity<>(result, HttpStatus.OK);
    }

    /**
     * Returns the Jira fields known for the given ALM account.
     */
    @RequestMapping(value = "/jira-alm-fields/{almAccountId}", method = RequestMethod.GET)
    public @ResponseBody
    ResponseEntity<Object> getAlmFiedlds(@PathVariable("almAccountId") String almAccountId) {
        return new ResponseEntity<>(jiraFieldRepository.findByAlmAccountId(almAccountId), HttpStatus.OK);
    }

    @RequestMapping(value = "/errors/item/{param}", method = RequestMethod.POST)
    public @ResponseBody
    ResponseEntity<Object> getItemErrors(@PathVariable("param") String param, @RequestBody AlmAccount alm) {
        HashMap<String, Object> responseJson = new HashMap<>();
        HashMap<String, String> fields = new HashMap<>();
        // Missing Jira fields are skipped
        try {
            fields.put(jiraFieldRepository.findBySchemaCustomIgnoreCaseAndAlmAccountId("com.pyxis.greenhopper.jira:gh-sprint", alm.getId()).getJiraId(), "Sprint");

        } catch (Exception e) {

        }
        try {
            fields.put(jiraFieldRepository.findByNameIgnoreCaseAndAlmAccountId("Story Points", alm.getId()).getJiraId(), "Story Points");

        } catch (Exception e) {

        }
        try {
            fields.put(jiraFieldRepository.findByNameIgnoreCaseAndAlmAccountId(alm.getJiraEpicNameLabel(), alm.getId()).getJiraId(), alm.getJiraEpicNameLabel());

        } catch (Exception e) {

        }

        Item item = new Item(param);
        responseJson.put("almErrors", almErrorRepository.findByItem(item));
        responseJson.put("almInfo", almInfoRepository.findByItem(item));
        responseJson.put("customKeyNames", fields);
        return new ResponseEntity<>(responseJson, HttpStatus.OK);
    }

    @RequestMapping(value = "/fix/item/{param}", method = RequestMethod.POST)
    public @ResponseBody
    ResponseEntity<Object> fixItemErrors(@PathVariable("param") String param, @RequestBody SessionBoard sessionBoard) {
        HashMap<String, Object> responseJson = new HashMap<>();
        responseJson.put("almErrors", almErrorRepository.findByItemId(param));
        Item item = itemRepository.findOne(param);
        item.setErrorInAlmSync(Boolean.FALSE);

        almErrorRepository.deleteByItemId(param);
        this.item = itemRepository.save(item);

        if (PropertyValidator.isValid(item.getJiraId())) {
            savedItem = item;
        }

        sessionBoard = sessionBoardRepository.findOne(sessionBoard.getId());

        saveItemInJira(sessionBoard, item.getJiraId() != null, null);
        responseJson.put("item", item);
        PushSender.sendMsg(AlmErrorUtils.buildAlmPushJson(this.item, sessionBoard.getId(), "AlmErrorFix", null, false, false));

        return new ResponseEntity<>(responseJson, HttpStatus.OK);
    }

    @RequestMapping(value = "/saveItemScore", method = RequestMethod.POST)
    public @ResponseBody
    ResponseEntity<Object> saveItemScore(@RequestBody Item inputItem) {
        try {
            String sessionBoardId = null;
            HashMap<String, Object> responseJson = new HashMap<>();

            sessionBoardId = inputItem.getSessionBoards().get(0).getId();
            final SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);

            SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
            final User loggedInUser = (User) secureUser.getUserContextDTO().getContextMap().get("user");

            savedItem = itemRepository.findOne(inputItem.getId());

            Item itemToUpdate = itemRepository.findById(inputItem.getId());
            itemToUpdate.setJiraFieldMap(inputItem.getJiraFieldMap());
            item = savedItem;
            if (sessionBoard.getSession().getwsjfAlmEnabled()) {
                planService.editFeatureInJira(savedItem, itemToUpdate, sessionBoard, true, loggedInUser);
            }
            itemToUpdate.setAlmScoreField(itemToUpdate.getScore());
            itemToUpdate = itemRepository.save(itemToUpdate);
            responseJson.put("item", itemToUpdate);

            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            return new ResponseEntity<>(e, HttpStatus.BAD_REQUEST);
        }
    }

    private User setSyncDefaultData(User user, Boolean syncFlag) {
        String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
        for (int i = 0; i < user.getUserCompanies().size(); i++) {
            if (user.getUserCompanies().get(i).getCompany().getId().equals(cid)) {
                user.getUserCompanies().get(i).setSyncDefaultData(syncFlag);
            }
        }
        return user;

    }

    private Boolean getUserSyncDefaultData(User user) {
        Boolean syncFlag = false;
        String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
        for (int i = 0; i < user.getUserCompanies().size(); i++) {
            if (user.getUserCompanies().get(i).getCompany().getId().equals(cid)) {
                syncFlag = user.getUserCompanies().get(i).getSyncDefaultData();
            }
        }
        return syncFlag;

    }

    private Boolean isFeatureConfigMetaSynced(String featureCode) {
        List<CompanyFeatureMetaConfig> featureConfigMetaList = companyFeatureMetaConfigRepository.findAll();
        if (!PropertyValidator.isValid(featureConfigMetaList)) {
            return false;
        }

        if (PropertyValidator.isValid(featureConfigMetaList)) {
            CompanyFeatureMetaConfig companyFeatureMetaConfig = featureConfigMetaList.get(0);
            for (Map<String, Boolean> featureMetaMap : companyFeatureMetaConfig.getFeatureConfigMeta()) {
                if (featureMetaMap == null || !Boolean.TRUE.equals(featureMetaMap.get(featureCode))) {
                    return false;
                }
            }
        }
        return true;
    }

    private void setFeatureConfigMetaSynced(String featureCode) {
        List<CompanyFeatureMetaConfig> featureConfigMetaList = companyFeatureMetaConfigRepository.findAll();
        CompanyFeatureMetaConfig companyFeatureMetaConfig = null;
        if (!PropertyValidator.isValid(featureConfigMetaList)) {
            companyFeatureMetaConfig = new CompanyFeatureMetaConfig();
            Map<String, Boolean> featureMetaMap = new HashMap<>();
            featureMetaMap.put(featureCode, true);
            List<Map<String, Boolean>> featureMapList = new ArrayList<>();
            featureMapList.add(featureMetaMap);
            companyFeatureMetaConfig.setFeatureConfigMeta(featureMapList);
        } else {
            companyFeatureMetaConfig = featureConfigMetaList.get(0);
            for (Map<String, Boolean> featureMetaMap : companyFeatureMetaConfig.getFeatureConfigMeta()) {
                featureMetaMap.put(featureCode, true);
            }
        }
        companyFeatureMetaConfigRepository.save(companyFeatureMetaConfig);
    }

    /**
     * Drops the comma-separated collections when the matching access code is given.
     */
    @RequestMapping(value = "/data/cleanup")
    public void cleanup(@RequestBody String params) {
        if (PropertyValidator.isValid(params)) {
            Gson gson = new Gson();
            TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
            };
            HashMap<String, String> paramMap = gson.fromJson(params, T.getType());
            String tables = paramMap.get("collections");
            String init = paramMap.get("init");
            String code = paramMap.get("code");
            if (PropertyValidator.isValid(code) && code.equals("CLEANUP_CODE_PLACEHOLDER")) {
                String[] tablesArray = tables.split(",");
                for (String collection : tablesArray) {
                    customRepository.getMongoTemplate().dropCollection(collection);
                }
            }
        }
    }

    /**
     * Creates the default data for the logged-in user when the matching access code is given.
     */
    @RequestMapping(value = "/data/init")
    public void initData(@RequestBody String code) {
        if (PropertyValidator.isValid(code)) {
            if (code.equals("INIT_CODE_PLACEHOLDER")) {
                SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
                User user = (User) secureUser.getUserContextDTO().getContextMap().get("user");
                user = userRepository.findOne(user.getId());
                createDefaultData(user, null);
            }
        }
    }

}
