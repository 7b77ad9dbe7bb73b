package com.bradevan.safe.utils;

import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.bradevan.safe.alm.tfs.TFSMeta;
import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.controller.PlanController;
import com.bradevan.safe.enums.EnumActivityType;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.ItemLog;
import com.bradevan.safe.persistence.entity.ItemLogDetail;
import com.bradevan.safe.persistence.entity.ItemLogMap;
import com.bradevan.safe.persistence.entity.PushResponse;
import com.bradevan.safe.persistence.entity.Role;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Severity;
import com.bradevan.safe.persistence.entity.State;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.UserCompany;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.persistence.entity.WorkFlowItemType;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.entity.WorkSpaceAccessRole;
import com.bradevan.safe.persistence.repository.ItemLinkRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.TFSProjectRepository;
import com.bradevan.safe.persistence.repository.WorkFlowItemTypeRepository;
import com.bradevan.safe.persistence.repository.WorkFlowRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceAccessRoleRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.service.TFSservice;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.commons.lang.WordUtils;
import org.bson.types.ObjectId;
import org.json.JSONException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

/**
 * The instance of this class is used to hold useful methods. These methods can be invoked directly.
 */
public class KendisUtils {
    /**
     * The logger is registered under PlanController's name, so this class's output follows that
     * logger's configuration.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(PlanController.class);

    /**
     * Gets the mongodb collection name for the class passed .
     *
     * @param clazz the object whose mongodb collection name is required.
     * @return the mongodb collection name.
     */
    public static String dbName(Class<?> clazz) {
        // Lowercases only the first character, e.g. WorkSpace becomes workSpace. Anonymous classes
        // have an empty simple name, which makes subSequence throw.
        String name = clazz.getSimpleName();
        return name.subSequence(0, 1).toString().toLowerCase() + name.substring(1);
    }

    /**
     * @return Gets the default severity values.
     */
    public static List<Severity> getDeaultSeverities() {
        // Each call builds new severities with fresh ObjectIds and one shared timestamp. The
        // creator is null when there is no user context.
        Date now = new Date();
        String loggedInUser = null;
        if (UserContextUtil.getUserContext() != null) {
            loggedInUser = UserContextUtil.getUserContext().getLoggedInUser().getUserName();
        }
        List<Severity> severityList = new ArrayList<Severity>();
        severityList.add(new Severity(ObjectId.get().toString(), loggedInUser, now, "Blocker", "#ec1b00"));
        severityList.add(new Severity(ObjectId.get().toString(), loggedInUser, now, "Critical", "#eba800"));
        severityList.add(new Severity(ObjectId.get().toString(), loggedInUser, now, "Major", "#965699"));
        severityList.add(new Severity(ObjectId.get().toString(), loggedInUser, now, "Minor", "#999999"));
        severityList.add(new Severity(ObjectId.get().toString(), loggedInUser, now, "Enhancement", "#997556"));
        return severityList;
    }

    /**
     * Checks whether a task is allowed on the basis of role code if it has restrictions.
     *
     * @param permissionCode the rolecode.
     * @param restrictions   the restricted role codes found from the table.
     * @return true or false.
     */
    public static boolean isActionAllowed(String permissionCode, List<String> restrictions) {
        // A code is denied only when it appears in the restriction list. When the list is not
        // valid, everything is allowed.
        if (PropertyValidator.isValid(restrictions) && restrictions.contains(permissionCode)) {
            return false;
        }
        return true;
    }

    /**
     * Gets the common role codes (restrictions) after iterating over the role codes found from the table.
     *
     * @param currentWorkSpaceId the current workspace id.
     * @return the restrictions shared by all of the user's restricted roles.
     */
    public static List<String> getRestrictions(WorkSpaceRepository workSpaceRepository, WorkSpaceAccessRoleRepository accessRoleRepository, String currentWorkSpaceId) {
        // Requires a user context with a logged-in user and a current company id.
        User contextUser = UserContextUtil.getUserContext().getLoggedInUser();
        String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
        boolean isAdmin = false;
        boolean isSuperAdmin = false;
        // Admin status is read only from the user's entry for the current company. A user with no
        // entry for it is treated as not an admin.
        for (int i = 0; i < contextUser.getUserCompanies().size(); i++) {
            if (cid.equals(contextUser.getUserCompanies().get(i).getCompany().getId())) {
                isAdmin = contextUser.getUserCompanies().get(i).getIsAdmin();
                isSuperAdmin = contextUser.getUserCompanies().get(i).getIsAdmin();
                break;
            }
        }

        Set<WorkSpace> workSpaces = new HashSet<>();
        List<WorkSpaceAccessRole> workSpaceAccessRoles = new ArrayList<>();
        List<String> defaulCodes = null;
        // Company admins get a built entry for every non-module workspace, setting only the
        // workspace and the user. The roles on those entries decide the outcome below.
        if (PropertyValidator.isValid(contextUser) && (isAdmin || isSuperAdmin)) {
            workSpaces = Sets.newHashSet(workSpaceRepository.findByIsModuleIsFalseOrIsModuleIsNull());
            for (WorkSpace workSpace : workSpaces) {
                WorkSpaceAccessRole accessRole = new WorkSpaceAccessRole();
                accessRole.setWorkSpace(workSpace);
                accessRole.setUser(contextUser);
                workSpaceAccessRoles.add(accessRole);
            }
        } else {
            // Non-admins use their stored access roles, limited to the given workspace when one is
            // passed.
            if (PropertyValidator.isValid(currentWorkSpaceId)) {
                workSpaceAccessRoles = accessRoleRepository.findByUserAndWorkSpace(contextUser, new WorkSpace(currentWorkSpaceId));
            } else {
                workSpaceAccessRoles = accessRoleRepository.findByUser(contextUser);
            }
        }
        // Counts, per restriction code, how many restricted roles carry it. Roles without
        // restrictions are not counted, so they never lift a restriction.
        List<String> totalRoles = new ArrayList<>();
        Map<String, Integer> common = new HashMap<>();
        List<WorkSpaceAccessRole> accessRoles = workSpaceAccessRoles;
        List<String> restrictions = new ArrayList<>();
        if (PropertyValidator.isValid(accessRoles)) {
            for (WorkSpaceAccessRole accessRole : accessRoles) {
                if (PropertyValidator.isValid(accessRole.getRoles())) {
                    for (Role role : accessRole.getRoles()) {
                        if (PropertyValidator.isValid(role.getRestrictions())) {
                            totalRoles.add(role.getId());
                            for (String restriction : role.getRestrictions()) {
                                if (common.get(restriction) == null) {
                                    common.put(restriction, 0);
                                }
                                common.put(restriction, common.get(restriction) + 1);
                            }
                        }
                    }
                }
            }
        }
        Set<String> codes = common.keySet();
        for (String restriction : codes) {
            if (common.get(restriction) != null && common.get(restriction) > 0) {
                // A code is kept only when every restricted role carries it. Example: roles A {x,
                // y} and B {x} give x=2 and y=1 against 2 roles, so only x is returned.
                if (common.get(restriction).equals(totalRoles.size())) {
                    restrictions.add(restriction);
                }
            }
        }
        return restrictions;
    }

    /**
     * Gets the TFS meta data.
     *
     * @param sessionBoard the session board.
     * @return the tfs meta data.
     */
    public static HashMap<String, Object> getTfsMeta(SessionBoard sessionBoard, TFSProjectRepository tfsProjectRepository, WorkFlowItemTypeRepository workFlowItemTypeRepository, WorkFlowRepository workFlowRepository, StatusRepository statusRepository, TFSservice tfSservice) {
        HashMap<String, Object> response = new HashMap<>();
        List<TFSProject> tfsProjects = tfsProjectRepository.findBySessionId(sessionBoard.getSession().getId());
        if (PropertyValidator.isValid(tfsProjects)) {
            // Each project is filled with its item types, its workflow and the workflow's
            // statuses, all looked up by session id and TFS project id.
            for (int i = 0; i < tfsProjects.size(); i++) {
                TFSProject project = tfsProjects.get(i);
                List<WorkFlowItemType> itemTypes = workFlowItemTypeRepository.findBySessionIdAndTfsProjectId(sessionBoard.getSession().getId(), project.getTfsId());
                project.setItemTypes(itemTypes);
                WorkFlow workflow = workFlowRepository.findBySessionIdAndTfsProjectId(sessionBoard.getSession().getId(), project.getTfsId());
                project.setWorkFlow(workflow);
                List<Status> statuses = statusRepository.findByWorkFlow(workflow);
                workflow.setStatuses(statuses);
            }
        }
        // The project list is returned as found, even when it is empty.
        response.put("tfsProject", tfsProjects);
        AlmAccount almAccount = sessionBoard.getSession().getTfsAlmConfigurations().getAlmAccount();
        HashMap<String, Object> linkTypesResult = tfSservice.retrieveJiraIssueLinkTypesList(almAccount, false);
        // If fetching link types reports an error code, the code and message are returned instead
        // of tfsMeta.
        if (PropertyValidator.isValid(linkTypesResult.get("tfsALMErrorCode"))) {
            response.put("tfsALMErrorCode", linkTypesResult.get("tfsALMErrorCode"));
            response.put("tfsALMErrorMessage", linkTypesResult.get("tfsALMErrorMessage"));
        } else {
            TFSMeta tfsMeta = new TFSMeta();
            tfsMeta.setLinkTypes((String) linkTypesResult.get("linkTypes"));
            if (PropertyValidator.isValid(sessionBoard.getSession().getAlmConfigurations())) {
                tfsMeta.setAlmAccount(sessionBoard.getSession().getTfsAlmConfigurations().getAlmAccount());
            }
            response.put("tfsMeta", tfsMeta);
        }
        return response;
    }

    /**
     * Checks if captcha is valid or not.
     *
     * @param secretKey the site key for google captcha.
     * @param response  the response received by google captcha upon submission.
     * @return the validity.
     */
    public static boolean isCaptchaValid(String secretKey, String response) {
        try {
            // Both values are URL-encoded into the query of the reCAPTCHA siteverify call.
            URL verifyUrl = new URL("https://www.google.com/recaptcha/api/siteverify?secret=" + java.net.URLEncoder.encode(secretKey, "UTF-8") + "&response=" + java.net.URLEncoder.encode(response, "UTF-8"));
            // get a stream from the URL
            InputStream res = verifyUrl.openStream();
            // create a buffered reader so we can easily read the text returned by Google's servers
            BufferedReader rd = new BufferedReader(new InputStreamReader(res, Charset.forName("UTF-8")));
            // String buffer for the result
            StringBuilder sb = new StringBuilder();
            // read the characters from the buffer one by one and append it on the string buffer
            for (int cp; (cp = rd.read()) != -1; ) {
                sb.append((char) cp);
            }
            String jsonText = sb.toString();
            res.close();
            // Only the success field of the reply decides. Any exception, whether from a null
            // argument, an I/O failure or a reply without success, yields false.
            org.json.JSONObject json = new org.json.JSONObject(jsonText);
            return json.getBoolean("success");
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Filters users by workspace.
     *
     * @param usersList the users list.
     * @param ws_access workspace access role.
     * @return the filtered users list by workspace.
     */
    public static List<User> filterUsersByWorkSpace(String cid, List<User> usersList, List<WorkSpaceAccessRole> ws_access) {

        // These two maps act as sets of the user ids and group ids that have access to the
        // workspace.
        HashMap<String, Boolean> uMap = new HashMap<>();
        HashMap<String, Boolean> gMap = new HashMap<>();
        if (PropertyValidator.isValid(ws_access)) {
            for (WorkSpaceAccessRole ws : ws_access) {
                if (PropertyValidator.isValid(ws.getUser()))
                    uMap.put(ws.getUser().getId(), true);
                if (PropertyValidator.isValid(ws.getGroup()))
                    gMap.put(ws.getGroup().getId(), true);
            }
        }
        List<User> users = new ArrayList<>();
        for (User u : usersList) {
            boolean valid = false;
            Boolean admin = false;
            Set<String> ug = u.getGroups();
            List<UserCompany> ucomps = u.getUserCompanies();
            // Only the user's entry for company cid counts toward company admin.
            for (UserCompany ucomp : ucomps) {
                if (ucomp.getCompany() != null && ucomp.getCompany().getId().equals(cid)) {
                    admin = ucomp.getIsAdmin();
                    break;
                }
            }
            // A user is kept if any of these holds, checked in order: global admin or super admin,
            // admin of company cid, direct access, or membership in a group with access.
            if (u.getIsAdmin() || u.getIsSuperAdmin())
                valid = true;
            else if (Boolean.TRUE.equals(admin))
                valid = true;
            else if (uMap.get(u.getId()) != null) {
                valid = true;
            } else if (PropertyValidator.isValid(ug)) {
                for (String gid : ug) {
                    if (gMap.get(gid) != null) {
                        valid = true;
                        break;
                    }
                }
            }
            if (valid)
                users.add(u);
        }
        return users;
    }

    /**
     * The item's status category as the release train sees it: the category mapped for that train,
     * else the status's own. Null when the item has no status.
     */
    public static String getItemsLocalisedStatusCategory(BacklogItem item, String releaseTrainId) {
        if (item == null || item.getStatus() == null) {
            return null;
        }
        Status status = item.getStatus();
        if (PropertyValidator.isValid(status.getCategoryMappingByCollectionId())
                && PropertyValidator.isValid(status.getCategoryMappingByCollectionId().get(releaseTrainId))) {
            return status.getCategoryMappingByCollectionId().get(releaseTrainId);
        }
        return status.getCategory();
    }

    /**
     * Sorts the severities by the comma-separated ids of the sequence, like sortStatuses: severities
     * not named are left out. Without a valid sequence the list is returned as is.
     */
    public static List<Severity> sortSeverities(List<Severity> severities, String severitySequence) {
        if (!PropertyValidator.isValid(severitySequence) || severities == null) {
            return severities;
        }
        List<Severity> sorted = new ArrayList<>();
        for (String id : severitySequence.split(",")) {
            for (Severity severity : severities) {
                if (id.equals(severity.getId()) && !sorted.contains(severity)) {
                    sorted.add(severity);
                }
            }
        }
        return sorted;
    }

    /**
     * Sorts the statuses in a specific sequence.
     *
     * @param status         the statuses.
     * @param statusSequence the required sequence needed.
     * @return the sorted statuses.
     */
    public static List<Status> sortStatuses(List<Status> status, String statusSequence) {
        // Returns the statuses in the order of the comma-separated ids, matched through
        // Status.equals against a probe that carries only the id. Statuses not named are left out,
        // and matched ones are removed from the passed list. Example: "b,a" with [a, b, c] gives
        // [b, a]. Without a valid sequence the list is returned as is.
        if (PropertyValidator.isValid(statusSequence)) {
            Status s = new Status();
            String[] sIds = statusSequence.split(",");
            List<Status> sorted = new ArrayList<Status>();
            for (int i = 0; i < sIds.length; i++) {
                s.setId(sIds[i]);
                int index = status.indexOf(s);
                if (index > -1) {
                    sorted.add(status.get(index));
                    status.remove(index);
                }
            }
            status = null;
            return sorted;
        }
        return status;
    }

    /**
     * Pushes a message for long poll requests.
     *
     * @param requestId          the request id.
     * @param params             the json parameter.
     * @param pushResponseRepository the push response repository.
     */
    public static void pollBasedResponse(String requestId, org.json.JSONObject params, PushResponseRepository pushResponseRepository) {
        try {
            // The payload carries its own request id as well as being stored under it.
            params.put("requestId", requestId);
            pushResponseRepository.save(new PushResponse(requestId, params.toString(), true));
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
    }

    /**
     * Downloads a file in the client side.
     *
     * @param syncId                 the synchronized id.
     * @param filePath               the path of the file on the server.
     * @param name                   the name of the file.
     * @param pushResponseRepository the push response repository.
     */
    public static void downloadExportFile(String syncId, String filePath, String name, PushResponseRepository pushResponseRepository) {
        try {
            String requestId = null;
            // Splits sync#request the same way as pushProgressUpdates.
            if (PropertyValidator.isValid(syncId) && syncId.contains("#")) {
                String[] syncIdArray = syncId.split("#");
                syncId = syncIdArray[0];
                requestId = syncIdArray[1];
            }

            org.json.JSONObject pushJson = new org.json.JSONObject();
            pushJson = new org.json.JSONObject();
            pushJson.put("type", "Board");
            pushJson.put("push", "Self");
            pushJson.put("done", true);
            pushJson.put("requestId", requestId);

            // The path and name are URL-encoded inside the message, so the receiver has to decode
            // them.
            pushJson.put("srcPath", java.net.URLEncoder.encode(filePath, "UTF-8"));
            pushJson.put("name", java.net.URLEncoder.encode(name, "UTF-8"));

            pushJson.put("metaMap", "{\"event\":\"ExportFile\", \"syncId\":\"" + syncId + "\"}");

            // Pushed directly without a request id; otherwise only stored for the long poll.
            if (!PropertyValidator.isValid(requestId)) {
                PushSender.sendMsg(pushJson.toString());
            } else {
                pushResponseRepository.save(new PushResponse(requestId, pushJson.toString(), true));
            }
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
    }

    /**
     * Unarchives an item  link.
     *
     * @param itemLinkRepository the item link repository.
     * @param itemLink           the item link.
     */
    public static void unArchiveItemLink(ItemLinkRepository itemLinkRepository, ItemLink itemLink) {
        itemLink.setArchive(false);
        itemLinkRepository.save(itemLink);
    }

    /**
     * Archives an item links.
     *
     * @param itemLinkRepository the item link repository.
     * @param itemLinks          the item links.
     */
    public static void archiveItemLinks(ItemLinkRepository itemLinkRepository, List<ItemLink> itemLinks) {
        // A null list is ignored. All links are saved in one call.
        if (itemLinks != null) {
            for (int i = 0; i < itemLinks.size(); i++) {
                itemLinks.get(i).setArchive(true);
            }
            itemLinkRepository.save(itemLinks);
        }
    }

    /**
     * Gets String list as object id list.
     *
     * @param list the string list.
     * @return the object id list.
     */
    public static List<Object> getListAsObjectIds2(Collection<?> list) {
        List<Object> ids = new ArrayList<>();
        if (PropertyValidator.isValid(list))
            for (Object value : list) {
                String id = String.valueOf(value);
                // Entries equal to -1 are skipped. Strings that are not valid ObjectIds are kept
                // as plain strings, so the list can hold both id forms.
                if ("-1".equals(id)) {
                    continue;
                }
                if (ObjectId.isValid(id)) {
                    ids.add(new ObjectId(id));
                }else{
                    ids.add(id);
                }
            }
        return ids;
    }

    /**
     * Gets String list as object id list.
     *
     * @param list the string list.
     * @return the object id list.
     */
    public static List<ObjectId> getListAsObjectIds(Collection<String> list) {
        List<ObjectId> ids = new ArrayList<>();
        if (PropertyValidator.isValid(list))
            for (String id : list) {
                if ("-1".equals(id)) {
                    continue;
                }
                // Every id other than -1 must be a valid ObjectId hex string, or the constructor
                // throws IllegalArgumentException.
                ids.add(new ObjectId(id));
            }
        return ids;
    }

    /**
     * Gets String list as object id list.
     *
     * @param id the string list.
     * @return the object id list.
     */
    public static List<ObjectId> getListAsObjectIds(String id) {
        List<ObjectId> ids = new ArrayList<>();
        // An invalid id or -1 gives an empty list. Any other value must be a valid ObjectId hex
        // string.
        if (PropertyValidator.isValid(id) && !id.equals("-1"))
            ids.add(new ObjectId(id));
        return ids;
    }

    /**
     * Pushes the progress updates.
     *
     * @param progressType           the progress type.
     * @param syncId                 the synchronized id.
     * @param data                   the data to be pushed.
     * @param pushResponseRepository the push response repository.
     * @param hasPendingPush         if there is any pending push request.
     */
    public static void pushProgressUpdates(String progressType, String syncId, Object data, PushResponseRepository pushResponseRepository, boolean hasPendingPush) {
        try {
            String requestId = null;
            // A sync id of the form sync#request carries a long-poll request id. For example,
            // "s1#r7" gives syncId s1 and requestId r7. Only the first two parts are used.
            if (PropertyValidator.isValid(syncId) && syncId.contains("#")) {
                String[] syncIdArray = syncId.split("#");
                syncId = syncIdArray[0];
                requestId = syncIdArray[1];
            }
            boolean otherTab = false;
            org.json.JSONObject pushJson = new org.json.JSONObject();
            org.json.JSONObject metaMap = new org.json.JSONObject();
            metaMap.put("syncId", syncId);
            String cid = null;
            // The event defaults to the progress type. The conversion and progress branches
            // replace it with StoringProgress or Progress.
            metaMap.put("event", progressType);
            if (progressType == "converting_finished") {
                pushJson = new org.json.JSONObject();
                pushJson.put("type", "Board");
                pushJson.put("push", "Self");
                pushJson.put("done", true);
                pushJson.put("progress", "converting_finished");
                metaMap.put("event", "StoringProgress");
            } else if (progressType == "convert_children") {
                pushJson.put("type", "Board");
                pushJson.put("push", "Self");
                pushJson.put("progress", "convert_children");
                metaMap.put("event", "StoringProgress");
            } else if (progressType == "convert_feature") {
                pushJson.put("type", "Board");
                pushJson.put("push", "Self");
                pushJson.put("progress", "convert_feature");
                metaMap.put("event", "StoringProgress");
            } else if (progressType == "progress") {
                pushJson.put("type", "Board");
                pushJson.put("push", "Self");
                pushJson.put("progress", data);
                metaMap.put("event", "Progress");
            } else if (progressType == "COMPARISON" || progressType == "JQL") {
                pushJson.put("type", "Board");
                pushJson.put("push", "Self");
                pushJson.put("data", data);
            } else if (progressType == "WSJF_DATA") {
                pushJson.put("type", "Board");
                pushJson.put("push", "Self");
                pushJson.put("data", data);
            } else if (progressType.startsWith("Resync") || progressType.startsWith("Refresh")) {
                pushJson.put("type", "Resync");
                pushJson.put("push", "Self");
                pushJson.put("data", data);
                if (data instanceof Map) {
                    Map map = (Map) data;
                    metaMap.put("releaseTrainId", map.get("releaseTrainId"));
                    metaMap.put("boardId", map.get("boardId"));
                    metaMap.put("isJira", map.get("isJira"));
                    cid = (String) map.get("cid");
                    otherTab = map.containsKey("syncItems");
                }
            }
            pushJson.put("metaMap", metaMap.toString());

            // Without a request id the message is pushed directly. With one, it is stored for the
            // long poll and is also pushed only when otherTab is set.
            if (!PropertyValidator.isValid(requestId) || otherTab) {
                if (cid == null)
                    PushSender.sendMsg(pushJson.toString());
                else
                    PushSender.sendMsg(cid, pushJson.toString());
            }
            if (PropertyValidator.isValid(requestId)) {
                // The stored response's flag is the inverse of hasPendingPush.
                pushResponseRepository.save(new PushResponse(requestId, pushJson.toString(), !hasPendingPush));
            }
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
    }

    /**
     * Provides the response when the sync operation has completed.
     *
     * @param syncId                 the synchronized id.
     * @param url                    the url since it is a sync operation.
     * @param payload                the payload from the request for the synchronize operation.
     * @param isReadOnly             if the board is read only.
     * @param almAccount             the alm account.
     * @param sessionBoardId         the session board id.
     * @param pushResponseRepository the push response repository.
     */
    public static void onResyncComplete(String syncId, String url, String payload, Boolean isReadOnly, AlmAccount almAccount, String sessionBoardId, PushResponseRepository pushResponseRepository) {
        try {
            String requestId = null;
            if (PropertyValidator.isValid(syncId) && syncId.contains("#")) {
                String[] syncIdArray = syncId.split("#");
                syncId = syncIdArray[0];
                requestId = syncIdArray[1];
            }
            org.json.JSONObject pushJson = new org.json.JSONObject();
            pushJson = new org.json.JSONObject();
            pushJson.put("type", "Resync");
            pushJson.put("push", "Self");
            pushJson.put("done", true);
            pushJson.put("requestURL", url);
            pushJson.put("requestParam", payload);
            String evt = "";
            // Read-only runs report ReSyncCompared, others ReSyncDone.
            if (Boolean.TRUE.equals(isReadOnly)) {
                evt = "ReSyncCompared";
            } else {
                evt = "ReSyncDone";
            }
            // With no url, the session board id is reported as releaseTrainId; otherwise it is
            // reported as boardId.
            pushJson.put("metaMap", "{\"event\":\"" + evt + "\", \"" + (url == null ? "releaseTrainId" : "boardId") + "\" : \"" + sessionBoardId + "\", \"syncId\":\"" + syncId + "\"}");

            if (!PropertyValidator.isValid(requestId)) {
                PushSender.sendMsg(pushJson.toString());
            } else {
                // With a request id the response is stored for the long poll, and non-read-only
                // results are also pushed directly.
                pushJson.put("requestId", requestId);
                pushResponseRepository.save(new PushResponse(requestId, pushJson.toString(), true));
                if (!Boolean.TRUE.equals(isReadOnly)) {
                    PushSender.sendMsg(pushJson.toString());
                }
            }
        } catch (JSONException e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
    }

    /**
     * Provides the response when an error occurs.
     *
     * @param syncId                 the synchronized id.
     * @param url                    the url since it is a sync operation.
     * @param payload                the payload from the request for the synchronize operation.
     * @param boardId                the board id.
     * @param pushResponseRepository the push response repository.
     */
    public static void onResyncError(String syncId, String url, String payload, String boardId, PushResponseRepository pushResponseRepository) {
        try {
            String requestId = null;
            if (PropertyValidator.isValid(syncId) && syncId.contains("#")) {
                String[] syncIdArray = syncId.split("#");
                syncId = syncIdArray[0];
                requestId = syncIdArray[1];
            }
            org.json.JSONObject pushJson = new org.json.JSONObject();
            pushJson = new org.json.JSONObject();
            pushJson.put("type", "Resync");
            pushJson.put("push", "Self");
            pushJson.put("error", true);
            pushJson.put("data", payload);
            pushJson.put("metaMap", "{\"event\":\"ReSyncError\", \"syncId\":\"" + syncId + "\"}");
            if (PropertyValidator.isValid(url)) {
                pushJson.put("requestURL", url);
            }

            if (!PropertyValidator.isValid(requestId)) {
                PushSender.sendMsg(pushJson.toString());
            } else {
                // Error responses are stored with the flag false, where completions use true.
                pushResponseRepository.save(new PushResponse(requestId, pushJson.toString(), false));
            }
        } catch (JSONException e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
    }

    /**
     * Gets the query required to find the child items.
     *
     * @param sBoardId          the solution board id.
     * @param activeSessionBoardIds the active session board ids.
     * @param keys                  the keys of the items.
     * @return the query for the child items.
     */
    public static Query getChildQuery(String sBoardId, Collection<?> activeSessionBoardIds, Collection<?> keys) {
        Query query = new Query();
        Criteria whr1 = new Criteria();
        // Matches features whose jiraKey or tfsId is among the keys and that belong to the
        // solution board or to one of the active session boards. sBoardId must be a valid
        // ObjectId.
        whr1.orOperator(Criteria.where("solutionBoard.$id").is(new ObjectId(sBoardId)),
                Criteria.where("sessionBoards.$id").in(activeSessionBoardIds));
        Criteria whr2 = new Criteria();
        whr2.orOperator(Criteria.where("jiraKey").in(keys), Criteria.where("tfsId").in(keys));
        Criteria whr3 = Criteria.where("type").is(Item.Type.Feature.name());
        Criteria whr = new Criteria();
        whr.andOperator(whr1, whr2, whr3);
        query.addCriteria(whr);
        return query;
    }

    /**
     * Removes the status and story point change entries of an item that did not change during a sync operation
     * and marks the ones that did.
     *
     * @param item the item whose recorded changes are checked.
     */
    public static void checkChanges(Item item) {
        // Compares current values with those recorded in the last update. An unchanged status or
        // story point value is removed from the changes, and a changed one is marked true.
        if (item.getStatus().getId().equals(item.getLastUpdatedValue(ItemLog.Changes.status.name()))) {
            item.removeChange(ItemLog.Changes.status.name(), null);
        } else {
            item.putLastUpdatedValue(ItemLog.Changes.status.name(), true);
        }
        if (item.getType().equals(Item.Type.UserStory.name())) {
            // Null points are compared as 0.0.
            Double v1 = item.getStoryPoints() == null ? 0 : item.getStoryPoints();
            if (v1.equals(item.getLastUpdatedValue(ItemLog.Changes.storyPoints.name()))){
                item.removeChange(ItemLog.Changes.storyPoints.name(), null);
            }else {
                item.putLastUpdatedValue(ItemLog.Changes.storyPoints.name(), true);
            }

            // User stories that have team containers are always marked as changed in
            // teamContainers.
            if (PropertyValidator.isValid(item.getTeamContainers()))
                item.putLastUpdatedValue(ItemLog.Changes.teamContainers.name(), true);
        } else {
            TeamContainer tc1 = item.calcPhoenixTC();
            if (PropertyValidator.isValid(tc1)) {
            }
        }
    }

    /**
     * Adds the linked item status changes if any.
     *
     * @param item         the item for which changes needs to be added.
     * @param itemLink     the linked item to be checked for.
     * @param linkOldStatus the old status.
     */
    public static void addChanges(Item item, ItemLink itemLink, String linkOldStatus) {
        // When the link's status differs from linkOldStatus, adds byLinks plus the link id to the
        // item's itemLinks change list, creating the list on first use.
        String log = ItemLog.UniquePrefix.byLinks.name() + itemLink.getId();
        if (!itemLink.getStatus().equals(linkOldStatus)) {
            List<String> linkIds = (List<String>) item.getLastUpdatedValue(ItemLog.Changes.itemLinks.name());
            if (linkIds == null) {
                item.putLastUpdatedValue(ItemLog.Changes.itemLinks.name(), new ArrayList<String>());
                linkIds = (List<String>) item.getLastUpdatedValue(ItemLog.Changes.itemLinks.name());
            }
            linkIds.add(log);
        }
    }

    /**
     * Adds item status, story points ,container and team replated change as log.
     *
     * @param isReadOnly flag to indicate if is a read only operation.
     * @param isOld      flag the indicate whether it is being called prior to the sync operation.
     * @param item       the item on which the changes are to be added to as log.
     * @param refItem    the request item for which the change needs to be checked .
     */
    public static void addChanges(boolean isReadOnly, boolean isOld, Item item, Item refItem) {
        // Read-only runs record nothing and leave the sync flag untouched.
        if (isReadOnly) {
            return;
        }
        try {
            Map<String, Object> changes = null;
            // Called twice per sync. With isOld true it snapshots the reference values into the
            // item's old state. With isOld false it keeps, in the item's last update, only the
            // values that differ from that snapshot.
            if (isOld) {
                changes = new HashMap<>();
            } else {
                // The compare pass starts from the existing last update, so entries already
                // recorded there survive unless they are overwritten below.
                changes = item.getLastUpdate();
                if (changes == null) {
                    changes = new HashMap<>();
                }
            }
            if (refItem != null) {
                changes.put(ItemLog.Changes.status.name(), refItem.getStatus().getId());
                if (item.getType().equals(Item.Type.UserStory.name())) {
                    // Null story points are recorded as 0.0, so a null before and a null after
                    // compare as equal.
                    Double v1 = refItem.getStoryPoints() == null ? 0 : refItem.getStoryPoints();
                    changes.put(ItemLog.Changes.storyPoints.name(), v1);
                    if (PropertyValidator.isValid(refItem.getTeamContainers())) {
                        // Only the first team container of a user story is tracked.
                        TeamContainer tc1 = refItem.getTeamContainers().get(0);
                        changes.put(ItemLog.Changes.teamChanged.name(), tc1.getTeam().getId());
                        changes.put(ItemLog.Changes.containerChanged.name(), tc1.getContainer().getId());
                    }

                } else {
                    // For other item types the team container comes from calcPhoenixTC, and only
                    // its container id is stored, under teamContainers.
                    TeamContainer tc1 = refItem.calcPhoenixTC();
                    if (PropertyValidator.isValid(tc1)) {
                        changes.put(ItemLog.Changes.teamContainers.name(), tc1.getContainer().getId());
                    }
                }
                if (isOld) {
                    item.setOldSate(changes);
                } else {
                    // Compare pass. Values equal to the snapshot are dropped, so the last update
                    // ends up holding only changed values. The status key is read from both maps
                    // here.
                    Map<String, Object> oldValues = (Map<String, Object>) item.getOldSate();
                    if (oldValues != null) {
                        if (changes.get(ItemLog.Changes.status.name()).equals(oldValues.get(ItemLog.Changes.status.name()))) {
                            changes.remove(ItemLog.Changes.status.name());
                        }
                        if (item.getType().equals(Item.Type.UserStory.name())) {
                            if (changes.get(ItemLog.Changes.storyPoints.name()).equals(oldValues.get(ItemLog.Changes.storyPoints.name()))) {
                                changes.remove(ItemLog.Changes.storyPoints.name());
                            }
                            // For user stories, a team or container id that changed is kept and
                            // sets teamContainers to true. An id that was present in the snapshot
                            // but is gone now is replaced by true, and teamContainers is set to
                            // false.
                            if (changes.containsKey(ItemLog.Changes.teamChanged.name())) {
                                if (changes.get(ItemLog.Changes.teamChanged.name()).equals(oldValues.get(ItemLog.Changes.teamChanged.name()))) {
                                    changes.remove(ItemLog.Changes.teamChanged.name());
                                } else {
                                    changes.put(ItemLog.Changes.teamContainers.name(), true);
                                }
                            } else if (oldValues.containsKey(ItemLog.Changes.teamChanged.name())) {
                                changes.put(ItemLog.Changes.teamChanged.name(), true);
                                changes.put(ItemLog.Changes.teamContainers.name(), false);
                            }
                            if (changes.containsKey(ItemLog.Changes.containerChanged.name())) {
                                if (changes.get(ItemLog.Changes.containerChanged.name()).equals(oldValues.get(ItemLog.Changes.containerChanged.name()))) {
                                    changes.remove(ItemLog.Changes.containerChanged.name());
                                } else {
                                    changes.put(ItemLog.Changes.teamContainers.name(), true);
                                }
                            } else if (oldValues.containsKey(ItemLog.Changes.containerChanged.name())) {
                                changes.put(ItemLog.Changes.containerChanged.name(), true);
                                changes.put(ItemLog.Changes.teamContainers.name(), false);
                            }
                        } else if (changes.containsKey(ItemLog.Changes.teamContainers.name())) {
                            if (changes.get(ItemLog.Changes.teamContainers.name()).equals(oldValues.get(ItemLog.Changes.teamContainers.name()))) {
                                changes.remove(ItemLog.Changes.teamContainers.name());
                            } else {
                                changes.put(ItemLog.Changes.phoenixSequence.name(), true);
                            }
                        } else if (oldValues.containsKey(ItemLog.Changes.teamContainers.name())) {
                            changes.put(ItemLog.Changes.phoenixSequence.name(), false);
                            changes.put(ItemLog.Changes.teamContainers.name(), false);
                        }
                        // The snapshot is emptied after one comparison. A later compare pass
                        // without a new snapshot finds no old values to match and keeps every
                        // value.
                        oldValues.clear();
                        item.setSyncWithART(true);
                    }

                    // An empty result is stored as null. createLogs writes a log only when the
                    // last update is non-null.
                    if (changes == null || changes.isEmpty()) {
                        item.setLastUpdate(null);
                    } else {
                        item.setLastUpdate(changes);
                    }


                }
                item.setSyncWithART(true);
            } else {
                // Without a reference item nothing is compared. The compare pass leaves the last
                // update as it was, and the snapshot pass stores an empty map.
                item.setSyncWithART(true);
                if (isOld) {
                    item.setOldSate(changes);
                }
            }
        } catch (Exception e) {
            // Any failure is logged at debug level only, and the item keeps whatever was written
            // before the failure.
            LOGGER.debug("Resync change log : " + e.getMessage());
        }
    }

    /**
     * Checks the difference between two maps.
     *
     * @param oldFields  old map.
     * @param newFields  new map.
     * @param changes    the map that stores the chained differences.
     * @return true if the maps differ.
     */
    public static boolean mapDifference(Map<String, Object> oldFields, Map<String, Object> newFields, Map<String, Object> changes){
    if (oldFields == null) {
        oldFields = new HashMap<>();
    }
    if (newFields == null) {
        newFields = new HashMap<>();
    }
    // Null maps count as empty. A map that appears or disappears therefore shows every key as
    // added or removed.
    MapDifference<String, Object> fieldsDiff = Maps.difference(oldFields, newFields);
        if(fieldsDiff != null){
            HashMap<String, Object> fieldChanges = new HashMap<>();
            // The fields entry maps each changed key to a Guava ValueDifference when both sides
            // have the key, or to the plain value when only one side does. Example: old {a=1, b=2}
            // and new {a=1, b=3, c=4} give {b=(2, 3), c=4}.
            fieldChanges.putAll(fieldsDiff.entriesDiffering());
            fieldChanges.putAll(fieldsDiff.entriesOnlyOnLeft());
            fieldChanges.putAll(fieldsDiff.entriesOnlyOnRight());
            // Nothing is written when the maps are equal, so an existing fields entry in changes
            // is left as it was.
            if(!fieldChanges.isEmpty()){
                changes.put("fields", fieldChanges);
                return true;
            }
    }
    return false;
}

    /**
     * Adds backlog item status,story points,fields change as log.
     *
     * @param isReadOnly flag to indicate if is a read only operation.
     * @param isOld      flag the indicate whether it is being called prior to the sync operation.
     * @param item       the item on which the changes are to be added to as log.
     * @param refItem    the request item for which the change needs to be checked .
     */
    public static void addChanges(boolean isReadOnly, boolean isOld, BacklogItem item, BacklogItem refItem) {
        // Same two-pass scheme as the Item variant, with the item's custom fields added to the
        // snapshot.
        if (isReadOnly) {
            return;
        }
        try {
            Map<String, Object> changes = null;
            if (isOld) {
                changes = new HashMap<>();
            } else {
                changes = item.getLastUpdate();
                if (changes == null) {
                    changes = new HashMap<>();
                }
            }
            if (refItem != null) {
                changes.put(ItemLog.Changes.status.name(), refItem.getStatus().getId());
                Double v1 = refItem.getStoryPoints() == null ? 0 : refItem.getStoryPoints();
                changes.put(ItemLog.Changes.storyPoints.name(), v1);
                if (isOld) {
                    // The fields map is kept in the snapshot and diffed after the sync by
                    // mapDifference. That call adds a fields entry to the changes only when
                    // something differs.
                    changes.put("fields", item.getFields());
                    item.setOldSate(changes);
                } else {
                    Map<String, Object> oldValues = (Map<String, Object>) item.getOldSate();
                    if (oldValues != null) {
                        if (changes.get(ItemLog.Changes.status.name()).equals(oldValues.get(ItemLog.Changes.status.name()))) {
                            changes.remove(ItemLog.Changes.status.name());
                        }
                        if (changes.get(ItemLog.Changes.storyPoints.name()).equals(oldValues.get(ItemLog.Changes.storyPoints.name()))) {
                            changes.remove(ItemLog.Changes.storyPoints.name());
                        }
                        mapDifference((Map<String, Object>)oldValues.get("fields"), item.getFields(), changes);
                        oldValues.clear();
                    }
                    if (changes == null || changes.isEmpty()) {
                        item.setLastUpdate(null);
                    } else {
                        item.setLastUpdate(changes);
                    }

                }
            } else {
                if (isOld) {
                    item.setOldSate(changes);
                }
            }
        } catch (Exception e) {
            LOGGER.debug("Resync change log : " + e.getMessage());
        }
    }


    /**
     * Add the removed items to the map.
     *
     * @param deletedMap   the map to which the removed items are added.
     * @param deletedItems the deleted items.
     */
    public static void putDeletedItems(Map<String, HashMap<String, ? super Object>> deletedMap, List<Item> deletedItems) {
        // Each item is stored under its id as its field map. A later item with the same id
        // replaces the earlier one.
        if (deletedItems != null && deletedItems.size() > 0) {
            if (deletedMap == null) {
                deletedMap = new HashMap<>();
            }
            for (Item item : deletedItems) {
                deletedMap.put(item.getId(), item.toMap());
            }
        }
    }

    /**
     * Creates the item logs from the managed item trackers.
     *
     * @param items      the items for which the logs are to be created.
     * @param boardState the board state.
     * @param logs       the list to which logs will be added.
     * @param logMaps    the list to which logmaps will be added to.
     * @param itemIds    the item ds.
     */
    public static void createLogs(Collection<Item> items, State boardState, List<ItemLog> logs, List<ItemLogMap> logMaps, Set<String> itemIds) {

        Gson gson = new Gson();
        Date now = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // The day part uses the JVM's default time zone.
        String perDay = sdf.format(now);

        User loggedInUser = null;
        if (UserContextUtil.getUserContext() != null)
            loggedInUser = UserContextUtil.getUserContext().getLoggedInUser();
        for (Item item : items) {
            // Runs the compare pass of addChanges with the item as its own reference. The
            // resulting last update decides whether a log is written.
            addChanges(false, false, item, item);
            Map<String, Object> changes = item.getLastUpdate();
            if (changes != null) {
                ItemLog log = new ItemLog();
                log.setEventTime(now);
                log.setItemId(item.getId());
                log.setItemType(item.getClass().getSimpleName());
                log.setEventType(EnumActivityType.BULK.getCode());
                log.setChanges(gson.toJson(changes));
                // The log is tied to the item's first session board.
                log.setSessionBoard(item.getSessionBoards().get(0));
                log.setTenant(item.getTenant());
                log.setActivitySource("APP");
                // Without a user context the change is attributed to WEBHOOK and carries no actor
                // name.
                if (loggedInUser == null)
                    log.setActivitySource("WEBHOOK");
                else {
                    log.setActivityBy(loggedInUser.getFullName());
                }

                // The board state is filled in only where the first session board has none. This
                // happens before the detail is built from the item.
                if (item.getSessionBoards() != null && item.getSessionBoards().size() > 0 && item.getSessionBoards().get(0).getState() == null) {
                    item.getSessionBoards().get(0).setState(boardState);
                }
                log.setDetail(new ItemLogDetail(item).clean(null));

                log.setTitle(item.getTitle());
                log.setKey(item.plainId());
                logs.add(log);

                ItemLogMap itemLogMap = new ItemLogMap();
                itemLogMap.setEventTime(log.getEventTime());
                itemLogMap.setItemLog(log);
                itemLogMap.setSessionBoard(log.getSessionBoard());
                itemLogMap.setTenant(log.getTenant());

                // The log map id is built from the day, the activity narrative, one prefix per
                // change kind in a fixed order, and the item id, e.g.
                // yyyy-MM-dd_<narrative>_byStatus_byPoints_<itemId>. The same item, day and kinds
                // of change always give the same id.
                StringBuilder id = new StringBuilder();
                id.append(perDay).append("_").append(EnumActivityType.BULK.getNarrative());
                if (changes.containsKey(ItemLog.Changes.status.name())) {
                    id.append("_").append(ItemLog.UniquePrefix.byStatus.name());
                    // Status, team-container, container, team and story point changes add the
                    // item's plain id to itemIds. phoenixSequence and itemLinks changes on their
                    // own do not.
                    itemIds.add(item.plainId());
                }
                if (changes.containsKey(ItemLog.Changes.teamContainers.name())){
                    id.append("_").append(ItemLog.UniquePrefix.byPlan.name());
                    itemIds.add(item.plainId());
                }
                if (changes.containsKey(ItemLog.Changes.containerChanged.name())) {
                    id.append("_").append(ItemLog.UniquePrefix.byC.name());
                    itemIds.add(item.plainId());
                }
                if (changes.containsKey(ItemLog.Changes.teamChanged.name())) {
                    id.append("_").append(ItemLog.UniquePrefix.byT.name());
                    itemIds.add(item.plainId());
                }
                if (changes.containsKey(ItemLog.Changes.phoenixSequence.name())) {
                    id.append("_").append(ItemLog.UniquePrefix.byTC.name());
                }
                if (changes.containsKey(ItemLog.Changes.storyPoints.name())) {
                    id.append("_").append(ItemLog.UniquePrefix.byPoints.name());
                    itemIds.add(item.plainId());
                }
                if (changes.containsKey(ItemLog.Changes.itemLinks.name())) {
                    id.append("_").append(ItemLog.UniquePrefix.byLinks.name());
                }
                id.append("_").append(item.getId());
                itemLogMap.setId(id.toString());
                logMaps.add(itemLogMap);
            }
            // Items flagged for ART sync are added to itemIds even when no log was written for
            // them.
            if (Boolean.TRUE.equals(item.getSyncWithART())) {
                itemIds.add(item.plainId());
            }
        }
    }

    /**
     * Parses the rich text to get the plain text.
     *
     * @param richText the rich text to be parsed.
     * @return the plain text obtained after the parsing.
     */
    public static String parseRichText(String richText) {
        // Only direct children of body are walked, and nested markup inside them is flattened by
        // text(). Every child ends with a newline, so paragraphs end with two. Example:
        // <p>a</p><b>x</b> gives "a\n\nX" after the final trim.
        Document document = Jsoup.parse(richText, "", Parser.htmlParser());
        Element element = document.body();
        StringBuilder plainText = new StringBuilder();
        for (Element child : element.children()) {
            switch (child.tagName()) {
                case "p":
                    plainText.append(child.text()).append("\n");
                    break;
                case "b":
                case "strong":
                    plainText.append(child.text().toUpperCase());
                    break;
                case "i":
                case "em":
                    plainText.append("*").append(child.text()).append("*");
                    break;
                case "ol":
                case "ul":
                    for (Element li : child.children()) {
                        plainText.append("- ").append(li.text()).append("\n");
                    }
                    break;
                case "li":
                    plainText.append("- ").append(child.text()).append("\n");
                    break;
                default:
                    plainText.append(child.text());
                    break;
            }
            plainText.append("\n");
        }
        return plainText.toString().trim();
    }

    /**
     * Creates item logs for the deleted items.
     *
     * @param removedItems       the removed item.
     * @param board              the session board the deleted items belong to.
     * @param logs               the list to which logs will be added.
     * @param logMaps            the list to which logmaps will be added to.
     * @param itemIds            the item ids.
     */
    public static void createLogsForDelete(Map<String, HashMap<String, ? super Object>> removedItems, SessionBoard board,
                                            List<ItemLog> logs, List<ItemLogMap> logMaps, Set<String> itemIds) {
        Gson gson = new Gson();
        Date now = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String perDay = sdf.format(now);


        User loggedInUser = null;
        if (UserContextUtil.getUserContext() != null) {
            loggedInUser = UserContextUtil.getUserContext().getLoggedInUser();
        }
        // Each removed entry gets one archive log. The map values are the items' field maps, which
        // are read by key below.
        Set<String> ids = removedItems.keySet();
        for (String itemId: ids){
            Map<String,Object> changes = new HashMap<>();
            changes.put(ItemLog.Changes.archive.name(), true);
            if(changes != null){
                ItemLog log = new ItemLog();
                log.setEventTime(now);
                log.setItemId(itemId);
                log.setItemType(Item.class.getSimpleName());
                log.setEventType(EnumActivityType.DELETED.getCode());
                log.setChanges(gson.toJson(changes));
                log.setSessionBoard(board);
                log.setTenant(board.getTenant());
                log.setActivitySource("APP");
                if (loggedInUser == null) {
                    log.setActivitySource("WEBHOOK");
                } else {
                    log.setActivityBy(loggedInUser.getFullName());
                }
                Map<String,Object> itm = (Map<String,Object>)removedItems.get(itemId);
                log.setDetail(itm);
                log.setTitle((String)itm.get("title"));
                // The log key prefers tfsId, then jiraKey, then kendisKey. These values must be
                // Strings, or the cast throws.
                log.setKey((String) itm.get("tfsId"));
                if(log.getKey() == null){
                    log.setKey((String)itm.get("jiraKey"));
                }else{
                    itemIds.add(log.getKey());
                }
                if(log.getKey() == null){
                    log.setKey((String)itm.get("kendisKey"));
                }
                logs.add(log);

                ItemLogMap itemLogMap = new ItemLogMap();
                itemLogMap.setEventTime(log.getEventTime());
                itemLogMap.setItemLog(log);
                itemLogMap.setSessionBoard(log.getSessionBoard());
                itemLogMap.setTenant(log.getTenant());

                // The log map id is the day, the DELETED narrative, the archive prefix and the
                // item id.
                StringBuilder id = new StringBuilder();
                id.append(perDay).append("_").append(EnumActivityType.DELETED.getNarrative());
                if (changes.containsKey(ItemLog.Changes.archive.name())) {
                    id.append("_").append(ItemLog.UniquePrefix.archive.name());
                }

                id.append("_").append(itemId);
                itemLogMap.setId(id.toString());
                logMaps.add(itemLogMap);

                // itemIds gets the first of tfsId, jiraId or id that is present.
                if(itm.get("tfsId") != null){
                    itemIds.add((String)itm.get("tfsId"));
                }else if(itm.get("jiraId") != null){
                    itemIds.add((String)itm.get("jiraId"));
                }else{
                    itemIds.add((String)itm.get("id"));
                }
            }
        }
    }

    /**
     * Creates item logs for the deleted items.
     *
     * @param removedItems       the removed item.
     * @param board              the session board the deleted items belong to.
     * @param logs               the list to which logs will be added.
     * @param logMaps            the list to which logmaps will be added to.
     * @param itemIds            the item ids.
     */
    public static void createLogsForDelete(List<Item> removedItems, SessionBoard board, List<ItemLog> logs, List<ItemLogMap> logMaps, Set<String> itemIds) {
        Gson gson = new Gson();
        Date now = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String perDay = sdf.format(now);


        User loggedInUser = null;
        if(UserContextUtil.getUserContext() != null){
            loggedInUser = UserContextUtil.getUserContext().getLoggedInUser();
        }

        for(Item item : removedItems){
            Map<String,Object> changes = new HashMap<>();
            changes.put(ItemLog.Changes.archive.name(), true);
            if(changes != null){
                ItemLog log = new ItemLog();
                log.setEventTime(now);
                log.setItemId(item.getId());
                log.setItemType(Item.class.getSimpleName());
                log.setEventType(EnumActivityType.DELETED.getCode());
                log.setChanges(gson.toJson(changes));
                log.setSessionBoard(board);
                log.setTenant(board.getTenant());
                log.setActivitySource("APP");
                if(loggedInUser == null){
                    log.setActivitySource("WEBHOOK");
                }else{
                    log.setActivityBy(loggedInUser.getFullName());
                }
                // Same steps as the map variant, with the field map taken from toSimpleObject.
                Map<String,Object> itm = (Map<String,Object>)item.toSimpleObject();
                log.setDetail(itm);
                log.setTitle((String)itm.get("title"));
                log.setKey((String) itm.get("tfsId"));
                if(log.getKey() == null){
                    log.setKey((String)itm.get("jiraKey"));
                }else{
                    itemIds.add(log.getKey());
                }
                if(log.getKey() == null){
                    log.setKey((String)itm.get("kendisKey"));
                }
                logs.add(log);

                ItemLogMap itemLogMap = new ItemLogMap();
                itemLogMap.setEventTime(log.getEventTime());
                itemLogMap.setItemLog(log);
                itemLogMap.setSessionBoard(log.getSessionBoard());
                itemLogMap.setTenant(log.getTenant());

                StringBuilder id = new StringBuilder();
                id.append(perDay).append("_").append(EnumActivityType.DELETED.getNarrative());
                if(changes.containsKey(ItemLog.Changes.archive.name()))
                    id.append("_").append(ItemLog.UniquePrefix.archive.name());

                id.append("_").append(item.getId());
                itemLogMap.setId(id.toString());
                logMaps.add(itemLogMap);

                if(itm.get("tfsId") != null){
                    itemIds.add((String)itm.get("tfsId"));
                }else if(itm.get("jiraId") != null){
                    itemIds.add((String)itm.get("jiraId"));
                }else{
                    itemIds.add((String)itm.get("id"));
                }
            }
        }
    }

    /**
     * Creates the item logs from the managed backlog item trackers.
     *
     * @param items      the items for which the logs are to be created.
     * @param logs       the list to which logs will be added.
     */
    public static void createLogs(Collection<BacklogItem> items, List<ItemLog> logs) {

        Date now = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String perDay = sdf.format(now);

        User loggedInUser = null;
        if (UserContextUtil.getUserContext() != null)
            loggedInUser = UserContextUtil.getUserContext().getLoggedInUser();
        for (BacklogItem item : items) {
            // For backlog items, changes are kept as the actions map rather than a JSON string,
            // the key comes from getAlmKey, and no log maps are produced.
            addChanges(false, false, item, item);
            Map<String, Object> changes = item.getLastUpdate();
            if (changes != null) {
                ItemLog log = new ItemLog();
                log.setEventTime(now);
                log.setItemId(item.getId());
                log.setItemType(item.getClass().getSimpleName());
                log.setEventType(EnumActivityType.BULK.getCode());
                log.setActions(changes);
                log.setTenant(item.getTenant());
                log.setActivitySource("APP");
                if (loggedInUser == null)
                    log.setActivitySource("WEBHOOK");
                else {
                    log.setActivityBy(loggedInUser.getFullName());
                }

                log.setDetail(new ItemLogDetail(item).clean(null));

                log.setTitle(item.getTitle());
                log.setKey(item.getAlmKey());
                logs.add(log);
            }
        }
    }

    /**
     * Prints output into the console but without having to check if a log level is enabled for the class.
     *
     * @param msg the message to be printed.
     * @param debug the condition which determines if it should be logged or not.
     */
    public static void printLOG(String msg, boolean debug){
        // Logs at debug level only when debug is set or the logged-in user is the one fixed system
        // account. The logger's own debug level still applies.
        if (debug || (UserContextUtil.getUserContext() != null && UserContextUtil.getUserContext().getLoggedInUser() != null && "sysadmin@company.example".equals(UserContextUtil.getUserContext().getLoggedInUser().getUserName()))) {
                LOGGER.debug(msg);
        }
    }

    /**
     * Prints output into the console but without having to check if a log level is enabled for the class.
     *
     * @param msg the message to be printed.
     */
    public static void printLOG(String msg){
        if ((UserContextUtil.getUserContext() != null && UserContextUtil.getUserContext().getLoggedInUser() != null && "sysadmin@company.example".equals(UserContextUtil.getUserContext().getLoggedInUser().getUserName()))) {
            LOGGER.debug(msg);
        }
    }

    /**
     * Generate a map structure . The key is the combination of team id and the sprint id and the values is the the session board id.
     *
     * @param map the map used for storing.
     * @param tids the team ids.
     * @param sids the start and end sprint ids.
     */
    public static void putStartEndSprintParam(Map<String, Object>map, SessionBoard board, List<String> tids, List<String> sids){
        // Every team and sprint pair maps to this board's id. For example, tids [t1] and sids [s1,
        // s2] give keys t1_s1 and t1_s2. A later board with the same pair replaces the earlier id.
        String bid = board.getId();
        for(String tid:tids) {
            for (String sid : sids) {
                map.put(tid + "_" + sid, bid);
            }
        }
        map.put(bid, board);
        map.put("tenant_"+bid, board.getTenant());
        map.put("tids_"+bid, tids);
        map.put("sids_"+bid, sids);

        // The bids list accumulates across calls on the same map.
        List<String> bids = (List<String>)map.get("bids");
        if(bids==null){
            bids = new ArrayList<>();
            map.put("bids", bids);
        }
        bids.add(bid);
    }

    /**
     * Converts an instant represented as a String to a Date set to 23:59:59 of that day.
     *
     * @param dateStr is the input String date
     * @return a valid Date object, the current date if dateStr is empty.
     */
    public static Date convertStringToDayEndDate(String dateStr) {
        // An empty input returns the current moment, not a day end.
        if(!PropertyValidator.isValid(dateStr)){
            return new Date();
        }
        // Expects an ISO-8601 instant in UTC ending in Z. Any other text throws
        // DateTimeParseException.
        Instant instant = Instant.parse(dateStr);
        return convertInstantToDayEndDate(instant);
    }

    /**
     * Converts an Instant to a Date set to 23:59:59 of the instant's UTC day.
     *
     * @param instant is the input date
     * @return a valid Date object.
     */
    public static Date convertInstantToDayEndDate(Instant instant) {
        // The day is taken in UTC and set on a UTC calendar. The time is then set to 23:59:59 on
        // that Date.
        LocalDateTime localDateTime = LocalDateTime.ofInstant(instant, ZoneId.of("UTC"));
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.set(Calendar.DAY_OF_MONTH, localDateTime.getDayOfMonth());
        calendar.set(Calendar.MONTH, localDateTime.getMonthValue() - 1);
        calendar.set(Calendar.YEAR, localDateTime.getYear());
        Date date = calendar.getTime();
        date.setHours(23);
        date.setMinutes(59);
        date.setSeconds(59);
        return date;
    }

    /**
     * Calculate the number of days between the current date and the given date
     *
     * @param expiresAt is the date which is compared to the current date
     * @return the number of days between current date and expiresAt.
     */
    public static int calculateDaysDifference(Date expiresAt) {
        // Current date
        Date currentDate = new Date();

        // Calculate the difference in milliseconds
        long differenceInMillis = expiresAt.getTime() - currentDate.getTime();

        // Convert the difference to days
        return (int) TimeUnit.MILLISECONDS.toDays(differenceInMillis);
    }

    /**
     * Converts a GMT date represented as a String to a LocalDateTime
     *
     * @param date is the GMT date represented as a String
     * @return a GMT LocalDateTime
     */
    public static LocalDateTime convertToLocalDateTime(String date) {
        if(PropertyValidator.isValid(date)) {
            // Expects the Date.toString layout in English: day name, month name, day, time, zone
            // name and year.
            DateTimeFormatter inputFormatter = DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss zzz yyyy", Locale.ENGLISH);
            LocalDateTime localDateTime = LocalDateTime.parse(date, inputFormatter);
            ZoneId zone = ZoneId.of("GMT");
            return localDateTime.atZone(zone).toLocalDateTime();
        }
        // An empty input yields the current time.
        return LocalDateTime.now();
    }

    /**
     * Converts a GMT date represented as a String to a LocalDate
     *
     * @param date is the GMT date represented as a String
     * @return a GMT LocalDate
     */
    public static LocalDate convertToLocalDate(String date){
        if(PropertyValidator.isValid(date)){
            LocalDateTime localDateTime = convertToLocalDateTime(date);
            return PropertyValidator.isValid(localDateTime) ? localDateTime.toLocalDate():null;
        }
        // An empty input yields today.
        return LocalDate.now();
    }

    /**
     * Converts a String date to a Date given the dateFormat. The time zone is "GMT".
     *
     * @param dateString is a String date
     * @param dateFormat the date format, as a pattern, which will assist the parsing
     * @return a date object if dateString parsing succeeded
     */
    public static Date convertStringToDate(String dateString, String dateFormat) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        // The pattern is applied in GMT. Parse errors propagate as ParseException.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.parse(dateString);
    }

    /**
     * Convert the provided string to caml case
     *
     * @param str is the input string
     * @return a String representing the camel case
     */
    public static String camelCase(String str){
        // Example: "hello big WORLD" becomes "Hello Big World", then "hello Big World", then
        // "helloBigWorld". Only spaces are removed.
        return org.apache.commons.lang.StringUtils.uncapitalize(WordUtils.capitalizeFully(str)).replaceAll(" ", "");
    }

    /**
     * Calculate the percentage (double precision 2)
     * @param val1 the numerator
     * @param val2 the divisor (if 0 then result will be 0.0)
     * @return the percentage rounded to two decimals
     */
    public static Double getPercentage(Double val1, Double val2){
        // Null inputs count as 0, and a zero divisor gives 0.0. Example: 1 of 3 gives 33.333...,
        // which rounds to 33.33.
        Double completion = 0.0;
        if(val1 == null){
            val1 = 0.0;
        }
        if(val2 == null){
            val2 = 0.0;
        }
        if(val2 == 0){
            completion = 0.0;
        }else{
            completion = (val1/val2)*100.0;
        }

        return Math.round(completion*100.0)/100.0;
    }

    public static <V, T> T getValue(Map<String, V> data, String key, Class<T> valueType) {
        // An absent key gives null. A present key whose value is null or of another type throws
        // ClassCastException.
        if (data.containsKey(key)) {
            V value = data.get(key);
            if (valueType.isInstance(value)) {
                return valueType.cast(value);
            }
            throw new ClassCastException("Value cannot be cast to " + valueType.getName());
        }
        return null;
    }

    /**
     * Copies the String-keyed entries of the map stored under the key into a new map, casting each value.
     *
     * @param inputMap    the map holding the nested map.
     * @param key         the key of the nested map.
     * @param returnType  the type the values are cast to.
     * @param mapSupplier creates the result map.
     * @return the filled result map, empty if the key holds no map.
     */
    public static <V,R,M extends Map<String, R>>M getMapValue(Map<String, V> inputMap, String key, Class<R> returnType, Supplier<M> mapSupplier){
        // Initialize the result map using the provided supplier
        M resultMap = mapSupplier.get();
        // Check if the key exists in the map
        if (inputMap.containsKey(key)) {
            // A value that is not a Map gives an empty result. Non-String keys are skipped, and
            // null values pass through.
            V rawValue = inputMap.get(key);
            // Check if the raw value is a Map
            if (rawValue instanceof Map) {
                Map<?, ?> rawMap = (Map<?, ?>) rawValue;
                // Check if all keys are Strings and values are of the specified return type
                for (Map.Entry<?, ?> entry : rawMap.entrySet()) {
                    if (entry.getKey() instanceof String) {
                        try {
                            // Cast the value to the specified return type
                            resultMap.put((String) entry.getKey(), returnType.cast(entry.getValue()));
                        } catch (ClassCastException e) {
                            // A value of the wrong type throws, leaving the entries copied so far
                            // in the supplied map.
                            throw new ClassCastException("Value for key " + entry.getKey() + " cannot be cast to " + returnType.getName());
                        }
                    }
                }
            }
        }

        return resultMap;
    }

    public static <V,R>Map<String, R> getMapValue(Map<String,V> inputMap, String key, Class<R> returnType){
        // The result is a HashMap.
        return getMapValue(inputMap, key, returnType, HashMap::new);
    }

    /**
     * Helper method to get the elements of the given type from the list stored under the key.
     *
     * @param inputMap    The map containing a key with a list.
     * @param key         The key whose value is expected to be a List.
     * @param elementType The type of the elements to keep.
     * @return the elements of the given type; empty list if the key holds no list.
     */
    public static  <V,E>List<E> getListValue(Map<String, V> inputMap, String key, Class<E> elementType) {
        // Initialize an empty list to hold the result
        List<E> resultList = new ArrayList<>();
        // Retrieve the value from the map
        V rawValue = inputMap.get(key);

        // Check if the raw value is a List
        if (rawValue instanceof List) {
            // Temporarily treat the raw value as a List<?>
            List<?> rawList = (List<?>) rawValue;
            for (Object element : rawList) {
                // Elements of other types and nulls are dropped without error. A missing key or a
                // non-list value gives an empty list.
                if (elementType.isInstance(element)) {
                    // Cast each valid element to the expected element type
                    resultList.add(elementType.cast(element));
                }
            }
        }
        return resultList;
    }

    /**
     * Generates a random light background color code.
     *
     * @return a string representing the hexadecimal color code.
     */
    public static String generateRandomLightColorCode() {
        // Each channel lies in 100..255, so the color stays light. For example, 100, 200, 255
        // gives #64c8ff.
        Random rand = new Random();

        // Generate random values for R, G, and B, but skew them towards higher values
        int r = rand.nextInt(156) + 100; // Range from 100 to 255
        int g = rand.nextInt(156) + 100; // Range from 100 to 255
        int b = rand.nextInt(156) + 100; // Range from 100 to 255

        // Format the RGB values in hexadecimal
        return String.format("#%02x%02x%02x", r, g, b);
    }

}
