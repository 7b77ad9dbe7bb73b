package com.bradevan.safe.controller;
import com.google.gson.Gson;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.KendisStats;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.ContainerRepository;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.KendisStatsRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.TeamRepository;
import com.bradevan.safe.persistence.repository.TokenRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.service.UserService;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.LocalMailSender;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.SystemUtil;
import com.bradevan.safe.utils.UserContextUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.security.core.session.SessionInformation;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@org.springframework.web.bind.annotation.RestController
public class RestController {
    private static final Logger LOGGER = LoggerFactory.getLogger(RestController.class);

    @Autowired UserRepository userRepository;
    @Autowired private LocalMailSender mailSender;
    @Autowired private MongoTemplate mongoTemplate;
    @Autowired private ContainerRepository containerRepository;
    @Autowired private TeamRepository teamRepository;
    @Autowired private Environment env;

    @Autowired private KendisStatsRepository kendisStatsRepository;
    @Autowired private TokenRepository tokenRepository;
    @Autowired private SessionRegistry sessionRegistry;
    @Autowired private SessionRepository sessionRepository;
    @Autowired private CustomRepositoryImpl<Object> customRepositoryImpl;
    @Autowired private CustomRepository<Object> customRepository;
    @Autowired private UserService userService;


    @RequestMapping(value = "/download", method = RequestMethod.GET)
    public ResponseEntity<ByteArrayResource> downloadReport(final HttpServletRequest r) {
        try {
            if (r.getParameter("cid") == null ||
                    !r.getParameter("cid").equals(UserContextUtil.getUserContext().getCurrentCompanyId())) {
                return null;
            }
            String filePath = r.getParameter("srcPath");
            String downloadName = r.getParameter("name");
            String tmpFileLoc = env.getProperty("temp.file.location");
            int index = filePath.lastIndexOf(File.separator);
            filePath = tmpFileLoc + filePath.substring(index +1);
            File responsefile = new File(filePath);
            Path path = Paths.get(filePath);
            ByteArrayResource resource = new ByteArrayResource(Files.readAllBytes(path));
            HttpHeaders header = new HttpHeaders();
            header.add("Cache-Control", "no-cache, no-store, must-revalidate");
            header.add("Pragma", "no-cache");
            header.add("Expires", "0");
            header.add(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + downloadName + "\"");
            return ResponseEntity.ok().headers(header).contentLength(responsefile.length())
                    .contentType(MediaType.parseMediaType("application/octet-stream")).body(resource);
        } catch (IOException e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
        return null;
    }


    @Scheduled(fixedRate = 20000)
    public void deleteTempFiles() {
        final String tmpFileLoc = env.getProperty("temp.file.location");
        File[] files = new File(tmpFileLoc).listFiles();
        if (PropertyValidator.isValid(files)) {
            for (File f : files) {
                try {
                    BasicFileAttributes a = Files.readAttributes(f.toPath(), BasicFileAttributes.class);
                    Calendar nowDate = Calendar.getInstance();
                    nowDate.add(Calendar.MINUTE, 1);
                    long diff = nowDate.getTimeInMillis() - a.creationTime().toMillis();
                    diff = diff / 1000 / 60;
                    if (diff > 1) {
                        f.delete();
                    }
                } catch (IOException e) {
                    LOGGER.error(StringUtils.getTraceString(e));
                }
            }
        }
    }

    @RequestMapping("/debug/{debug}")
    public Map setDebug(@PathVariable("debug") final String debug) throws Exception {
        if (!env.getProperty("isLocalDeployment").equals("true")) {
            return null;
        }
        Map kv = new HashMap();
        if (debug.equals("check")) {
            kv.put("debug", HealthController.isDebug());
            return kv;
        }
        if (!PropertyValidator.isValid(UserContextUtil.getUserContext())) {
            kv.put("loginRequired", true);
        } else {
            if (debug.equals("true")) {
                HealthController.changeLoggerDebug(true);
                customRepository.enableAlmAccountsDebugMode(true);
            } else {
                HealthController.changeLoggerDebug(false);
                customRepository.enableAlmAccountsDebugMode(false);
            }
            kv.put("debug", UserContextUtil.getUserContext().isDebug());
        }
        return kv;
    }


    @RequestMapping("/signoutothers")
    public void logoutFromOtherSessions(HttpServletRequest request, HttpServletResponse response) {
        customSignout(request.getSession().getId());
    }
    /**
     * @param request used to retrieve the session on this server
     * @param response used for redirecting to the sign-out page
     */
    @RequestMapping("/signoutall")
    public void logoutFromAllSessions(HttpServletRequest request, HttpServletResponse response) {
        //Signs out every session, including the current one, then redirects to the /signout path
        customSignout(null);
        try {
            response.sendRedirect("/signout");
        } catch (IOException e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
    }

    /**
     * This function does the actual work of forcing sign out of sessions
     * @param excludeSession the session ID to keep signed in, or null to sign out all
     */
    private void customSignout(String excludeSession) {
        DBObject queryObj = new BasicDBObject();
        queryObj.put("principal",UserContextUtil.getUserContext().getUsername());
        DBCursor cursor = mongoTemplate.getDb().getCollection("sessions").find(queryObj);
        List<String> sessionIds = new ArrayList<>();
        while (cursor.hasNext()) {
            DBObject obj = cursor.next();
            sessionIds.add(String.valueOf(obj.get("_id")));
        }
        for (String sessionId: sessionIds) {
            if (!sessionId.equals(excludeSession)) {
                // removeSessionInformation from sessionRegistry
                sessionRegistry.removeSessionInformation(sessionId);
                // removeSessionInformation from mongoDB
                DBObject queryObjSession = new BasicDBObject();
                queryObjSession.put("_id",sessionId);
                mongoTemplate.getDb().getCollection("sessions").remove(queryObjSession);
            }
        }
        tokenRepository.deleteByUsername(UserContextUtil.getUserContext().getUsername());
        for (final SessionInformation s : sessionRegistry.getAllSessions(UserContextUtil.getUserContext(), false)) {
            if (!s.getSessionId().equals(excludeSession)) {
                s.expireNow();
            }
        }
    }


    @RequestMapping(value = "/survey/save", method = RequestMethod.POST)
    public @ResponseBody
    ResponseEntity<Object> saveSurveyData (@RequestBody final String surveyData){
        KendisStats stats = kendisStatsRepository
                .findByCompanyId(UserContextUtil.getUserContext().getCurrentCompanyId());
        if (stats != null) {
            stats.setSurveyData(surveyData);
            Map kv = new Gson().fromJson(surveyData, Map.class);
            kv.put("company", UserContextUtil.getUserContext().getCurrentCompany().getName());
            kv.put("prefix", UserContextUtil.getUserContext().getCurrentCompany().getUrlPrefix());
            kv.put("user", UserContextUtil.getUserContext().getLoggedInUser().getUserName());
            kv.put("contact", UserContextUtil.getUserContext().getLoggedInUser().getContact());
            String to = env.getProperty("email.admin");
            LOGGER.debug("sending survey email to :" + to);
            mailSender.sendMail(to, "New Signup - " + UserContextUtil.getUserContext().getCurrentCompany().getName(),
                    "surveyTemplate", kv, true);
            LOGGER.debug("email sent with vars  :" + kv.toString());
            kendisStatsRepository.save(stats);
            userService.createOnboardGuide();
            return new ResponseEntity<>("", HttpStatus.OK);
        }
        return new ResponseEntity<>("", HttpStatus.BAD_REQUEST);
    }

    @RequestMapping("/chkforvalidemail")
    public boolean checkValidEmail(@RequestParam(value = "_u") String email) throws Exception {
        if (userRepository.findByUserNameIgnoreCase(email) != null) {
            return true;
        }
        return false;
    }

    @RequestMapping(value = "/myns", method = RequestMethod.GET)
    public String getMyNS(HttpServletRequest request) {
        if(!SystemUtil.isProductionCloudDomain(request.getServerName())) {
            final SecureUser secureUser = UserContextUtil.getUserContext();
            return String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    @RequestMapping("/load-{type}-items")
    public @ResponseBody ResponseEntity<Object> retrieveStories(HttpServletRequest request,@PathVariable("type") String type,@RequestBody Map<String, List<String>> param) {

        HashMap<String,Object> responseJson = new HashMap<>();
        responseJson.put("done",Boolean.TRUE.toString().equals(request.getParameter("done")));

        try {

            Query query = new Query();
            List<String> list = null;
            String refTC = "teamContainers.$id";
            String refJD = "jiraDependencies.$id";
            String refLK = "itemLinks.$id";

            list = param.get("fields");
            if(PropertyValidator.isValid(list)){
                for (String string : list) {
                    query.fields().include(string);
                }
            }

            DBObject projection = query.getFieldsObject();
            if(PropertyValidator.isValid(projection)){
                if(projection.containsField("jiraDependencies")){refJD = "jiraDependencies._id";}
                else{query.fields().include(refJD);}

                if(projection.containsField("itemLinks")){refLK = "itemLinks._id";}
                else{query.fields().include(refLK);}

                if(projection.containsField("teamContainers")){refTC = "teamContainers._id";}
                else{query.fields().include(refTC);}

            }else{query.fields().include("");}

            list = param.get("parentIds");
            if(PropertyValidator.isValid(list)){query.addCriteria(Criteria.where("parent.$id").in(KendisUtils.getListAsObjectIds(list)));}

            list = param.get("planned");
            if(PropertyValidator.isValid(param.get("planned"))){
                if(list.indexOf("true")>-1){query.addCriteria(Criteria.where(refTC).exists(true));}
                else if(list.indexOf("false")>-1){query.addCriteria(Criteria.where(refTC).exists(false));}
            }

            list = param.get("lines");
            if(PropertyValidator.isValid(list)){
                if(list.indexOf("alm")>-1)query.addCriteria(Criteria.where(refJD).exists(true));
                if(list.indexOf("kendis")>-1)query.addCriteria(Criteria.where(refLK).exists(true));
            }

            List<String> types = new ArrayList<>();
            if("parent".equals(type)){
                types.add(Item.Type.Feature.name());
            }else if("child".equals(type)){
                types.add(Item.Type.UserStory.name());
            }
            query.addCriteria(Criteria.where("type").in(types));
            responseJson.put("items", customRepositoryImpl.findItemsByAggregation(null,KendisUtils.getListAsObjectIds(param.get("boardIds")),null,null,query));

        } catch (Exception e) {
            String err = StringUtils.getTraceString(e);
            LOGGER.error("retrieveItemsByIds {}", err);
            return new ResponseEntity<>(err, HttpStatus.BAD_REQUEST);
        }

        return new ResponseEntity<>(responseJson, HttpStatus.OK);
    }

    @SuppressWarnings("unchecked")
    @RequestMapping("/load-items")
    public @ResponseBody ResponseEntity<Object> retrieveItems(@RequestBody Map<String, List<String>> param) {

        HashMap<String,Object> responseJson = new HashMap<>();

        try {

            Query query = new Query();

            Criteria c5 = null;

            if(PropertyValidator.isValid(param.get("types"))){query.addCriteria(Criteria.where("type").in(param.get("types")));}
            if(PropertyValidator.isValid(param.get("originItemIds"))){c5 = Criteria.where("originItemId").in(param.get("originItemIds"));}

            final Criteria c1 = Criteria.where("_id").in(KendisUtils.getListAsObjectIds(param.get("itemIds")));
            final Criteria c2 = Criteria.where("parent.$id").in(KendisUtils.getListAsObjectIds(param.get("parentIds")));
            final Criteria c3 = Criteria.where("jiraKey").in(param.get("keys"));
            final Criteria c4 = Criteria.where("tfsId").in(param.get("keys"));
            final Criteria criteria = new Criteria();
            if(c5 == null){
                criteria.orOperator(c1,c2,c3,c4);
            }else{
                criteria.orOperator(c1,c2,c3,c4,c5);
            }

            query.addCriteria(criteria);

            responseJson.put("items", customRepositoryImpl.findItemsByAggregation(null,KendisUtils.getListAsObjectIds(param.get("boardIds")),null,null,query));

        } catch (Exception e) {
            String err = StringUtils.getTraceString(e);
            LOGGER.error("retrieveItemsByIds {}", err);
            return new ResponseEntity<>(err, HttpStatus.BAD_REQUEST);
        }

        return new ResponseEntity<>(responseJson, HttpStatus.OK);

    }


    @SuppressWarnings("unchecked")
    @RequestMapping(value = "/load-lines", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> loadBoardLinesCall(@RequestBody final HashMap<String,Object> payload) {

        HashMap<String,Object> responseJson = new HashMap<>();
        Set<String> statusIds = null;
         if(payload.containsKey("statusIds")) {
             statusIds = new HashSet<>((ArrayList) payload.get("statusIds"));
         }
        List<String> fields = new ArrayList<>();
        fields.add("wfStatus");
        fields.add("responsible");
        fields.add("reporter");
        if(statusIds == null){
            statusIds = new HashSet<>();
        }
        try {

            List<String> list = (List<String>) payload.get("itemLinksIds");
            if(PropertyValidator.isValid(list)){responseJson.put("itemLinks", customRepositoryImpl.getByObjectId(KendisUtils.getListAsObjectIds2(list), ItemLink.class,fields,statusIds));}

            list = (List<String>) payload.get("jiraDependenciesIds");
            if(PropertyValidator.isValid(list)){
                List<DBObject> jiraDependencies = customRepositoryImpl.getByObjectId(KendisUtils.getListAsObjectIds2(list), ItemJiraDependency.class,fields,statusIds);

                if(PropertyValidator.isValid(jiraDependencies)){
                    for (DBObject jiraDep:jiraDependencies) {

                        if(!PropertyValidator.isValid(jiraDep.get("jiraDependencyId")) && PropertyValidator.isValid(jiraDep.get("sourceItemId")) && PropertyValidator.isValid(jiraDep.get("targetItemId"))){

                            String tfsLinkType = (String)jiraDep.get("tfsLinkType");
                            if(PropertyValidator.isValid(tfsLinkType)){
                                DBObject targetTfsItem = (DBObject)jiraDep.get("targetTFSItem");
                                DBObject sourceTfsItem = (DBObject)jiraDep.get("sourceTFSItem");

                                String[] type = tfsLinkType.split("-");
                                List<String> typeList = Arrays.asList(type);
                                if(typeList != null && typeList.size()>1){
                                    if(PropertyValidator.isValid(sourceTfsItem.get("tfsId")) && PropertyValidator.isValid(targetTfsItem.get("tfsId"))){
                                        if(typeList.get(1).equals("Reverse")){
                                            jiraDep.put("jiraDependencyId", (targetTfsItem.get("tfsId") + "-" + sourceTfsItem.get("tfsId")));
                                        }else{
                                            jiraDep.put("jiraDependencyId", (sourceTfsItem.get("tfsId") + "-" + targetTfsItem.get("tfsId")));
                                        }
                                    }else{
                                        jiraDep.put("jiraDependencyId", (sourceTfsItem.get("tfsId") + "-" + targetTfsItem.get("tfsId")));
                                    }
                                }else{
                                    jiraDep.put("jiraDependencyId", (sourceTfsItem.get("tfsId") + "-" + targetTfsItem.get("tfsId")));
                                }
                            }
                        }
                    }

                }
                responseJson.put("jiraDependencies", jiraDependencies);
            }

            if(PropertyValidator.isValid(statusIds)){
                responseJson.put("statuses", customRepositoryImpl.getByObjectId(KendisUtils.getListAsObjectIds2(statusIds), Status.class,null,null));
                responseJson.put("users", customRepositoryImpl.getByObjectId(KendisUtils.getListAsObjectIds2(statusIds), User.class,null,null));
            }

        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }

        return new  ResponseEntity<>(responseJson, HttpStatus.OK);
    }

    @SuppressWarnings("unchecked")
    @RequestMapping("/load-boards")
    public @ResponseBody ResponseEntity<Object> retrieveBoards(@RequestBody Map<String, List<String>> param) {

        HashMap<String,Object> responseJson = new HashMap<>();

        try {

            List<ObjectId> bids = KendisUtils.getListAsObjectIds(param.get("boardIds"));

            List<DBObject> boards = customRepositoryImpl.getByObjectId(bids, SessionBoard.class);

            List<String> snsids = new ArrayList<>();
            List<String> tids = new ArrayList<>();
            List<String> sids = new ArrayList<>();
            for (DBObject dbo:boards) {

                String boardId = String.valueOf(dbo.get("_id"));

                dbo.put("id",boardId);
                dbo.removeField("_id");

                List<DBRef> list2 = (List<DBRef>)dbo.get("teams");
                dbo.put("teams",new ArrayList<>());
                for (DBRef ref :list2) {
                    String refId = String.valueOf(ref.getId());
                    tids.add(refId);
                    ((List<String>)dbo.get("teams")).add(refId);
                }

                list2 = (List<DBRef>)dbo.get("containers");
                dbo.put("containers",new ArrayList<>());
                for (DBRef ref :list2) {
                    String refId = String.valueOf(ref.getId());
                    sids.add(refId);
                    ((List<String>)dbo.get("containers")).add(refId);
                }

                DBRef ref = (DBRef) dbo.get("session");
                dbo.put("session", String.valueOf(ref.getId()));
                snsids.add((String) dbo.get("session"));
            }

            responseJson.put("boards", boards);
            responseJson.put("sessions", sessionRepository.findMinimalSessionsByIdIn(snsids));
            responseJson.put("containers", containerRepository.findByIdIn(sids));
            responseJson.put("teams", teamRepository.findByIdIn(tids));

        } catch (Exception e) {
            String err = StringUtils.getTraceString(e);
            LOGGER.error("retrieveBoardsByIds {}", err);
            return new ResponseEntity<>(err, HttpStatus.BAD_REQUEST);
        }

        return new ResponseEntity<>(responseJson, HttpStatus.OK);
    }


}
