package com.bradevan.safe.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.AggregationOptions;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.Cursor;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.safe.config.AppConfig;
import com.bradevan.safe.enums.EnumStatusCategory;
import com.bradevan.safe.persistence.entity.AlmAccUser;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.ItemLog;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.UserCompany;
import com.bradevan.safe.utils.DBUtils;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.MongoSyncUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@RequestMapping("/reports")
@Controller
public class ReportsController {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReportsController.class);
    @Autowired
    private MongoTemplate mongoTemplate;
    @Autowired
    private Environment env;
    @Autowired
    private AppConfig.MongoConfig mongoConfig;

    public String serializeObject(String syncId, Map session, String filePath) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        MongoSyncUtils.storeData(filePath, mapper.writeValueAsString(session), mongoConfig);
        return filePath;
    }



    @RequestMapping(value = "/read", method = {RequestMethod.POST})
    @ResponseBody
    public ResponseEntity<Object> readResponseFromDBFile(@RequestBody Map<String, String> filePathMap) {
        try {
            String filePath = filePathMap.get("filePath");
            return new ResponseEntity(MongoSyncUtils.retrieveData(filePath, mongoConfig), HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error("\nreadResponseFromDBFile : \n" + StringUtils.getTraceString(e));
            return new ResponseEntity(null, HttpStatus.OK);
        }
    }


    @Deprecated
    public String serializeObject_OLD(String syncId, Map session, String filePath) throws IOException {
        FileOutputStream fileStream = null;

        try {
            if (syncId == null) {
                return null;
            } else {
                Files.deleteIfExists(Paths.get(this.env.getProperty("temp.file.location") + filePath));
                ObjectMapper mapper = new ObjectMapper();
                fileStream = new FileOutputStream(new File(this.env.getProperty("temp.file.location") + filePath));
                OutputStreamWriter writer = new OutputStreamWriter(fileStream, "UTF-8");
                writer.write(mapper.writeValueAsString(session));
                writer.close();
                return filePath;
            }
        } catch (IOException e) {
            LOGGER.error("\n\nserializeObject : \n" + StringUtils.getTraceString(e));
            return null;
        } finally {
            if (fileStream != null && PropertyValidator.isValid(fileStream)) {
                fileStream.close();
            }

        }
    }

    @Deprecated
    @RequestMapping(
            value = {"/read_OLD"},
            method = RequestMethod.POST
    )
    @ResponseBody
    public ResponseEntity<Object> readResponseFromFile(@RequestBody Map<String, String> filePathMap) {
        try {
            String filePath = filePathMap.get("filePath");
            if (hasParentSegment(filePath)) {
                return new ResponseEntity(null, HttpStatus.BAD_REQUEST);
            }
            File file = new File(this.env.getProperty("temp.file.location") + filePath);
            FileInputStream inputStream = new FileInputStream(file);
            byte[] bits = new byte[(int) file.length()];
            inputStream.read(bits);
            inputStream.close();
            return new ResponseEntity(new String(bits, "UTF-8"), HttpStatus.OK);
        } catch (FileNotFoundException e) {
            LOGGER.error("\n\nreadResponseFromFile : \n" + StringUtils.getTraceString(e));
            return new ResponseEntity("ReadingFileBeforeCreate", HttpStatus.OK);
        } catch (IOException e) {
            LOGGER.error("\n\nreadResponseFromFile : \n" + StringUtils.getTraceString(e));
            return new ResponseEntity(null, HttpStatus.OK);
        }
    }

    private static boolean hasParentSegment(String path) {
        if (path == null) {
            return false;
        }
        for (String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                return true;
            }
        }
        return false;
    }


    @RequestMapping(
            value = {"/log-details"},
            method = RequestMethod.POST
    )
    @ResponseBody
    public ResponseEntity<Object> getLogDetails(@RequestBody List<String> logIds) {
        try {
            HashMap<String, Object> data = new HashMap();
            BasicDBObject matchQuery = new BasicDBObject("$match", (new BasicDBObject().append("_id", new BasicDBObject("$in", KendisUtils.getListAsObjectIds(logIds)))).append("tenant", UserContextUtil.getUserContext().getLoggedInUser().getTenant()).append("archive", false));
            Map<String, ItemLog> itemLogMap = this.getItemLogsFromIds(matchQuery, null);
            data.put("logs", itemLogMap.values());
            data.put("logIds", logIds);
            return new ResponseEntity(data, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity(e, HttpStatus.BAD_REQUEST);
        }
    }

    @RequestMapping(
            value = {"/pdf"},
            method = {RequestMethod.POST}
    )
    public ResponseEntity<Object> generatePdfReport(@RequestParam("file") MultipartFile file, @RequestParam("fileName") String name, @RequestParam("width") String width, @RequestParam("height") String height) {
        try {
            Date now = new Date();
            String filePath = this.env.getProperty("temp.file.location") + "/" + now.getTime() + ".pdf";
            PDDocument doc = new PDDocument();
            ByteArrayInputStream bais = new ByteArrayInputStream(file.getBytes());
            BufferedImage image = ImageIO.read(bais);
            PDImageXObject pdImage = LosslessFactory.createFromImage(doc, image);
            PDRectangle rect = new PDRectangle(0.0F, 0.0F, Float.parseFloat(width), Float.parseFloat(height));
            PDPage page = new PDPage(rect);
            doc.addPage(page);
            PDPageContentStream contents = new PDPageContentStream(doc, page);
            contents.drawImage(pdImage, 0.0F, 0.0F, pdImage.getWidth(), pdImage.getHeight());
            contents.close();
            doc.save(filePath);
            doc.close();
            HashMap<String, Object> data = new HashMap();
            data.put("srcPath", URLEncoder.encode(filePath, "UTF-8"));
            data.put("name", name  + ".pdf");
            return new ResponseEntity(data, HttpStatus.OK);
        } catch (Exception e) {
            String exp = StringUtils.getTraceString(e);
            LOGGER.error(exp);
            return new ResponseEntity(exp, HttpStatus.BAD_REQUEST);
        }
    }

    @RequestMapping(
            value = {"/solution-analytics"},
            method = RequestMethod.POST
    )
    @ResponseBody
    public ResponseEntity<Object> retrieveSolutionAnalytics(@RequestBody Map<String, Object> request) {
        try {
            String syncId = (String) request.get("syncId");
            String filePath = "solution-analytics=" + UserContextUtil.getUserContext().getCurrentCompany().getTenant() + "_" + request.get("solutionId") + ".ser";
            if (PropertyValidator.isValid(request.get("refreshData"))) {
                MongoSyncUtils.removeData(filePath, mongoConfig);
            }

            boolean exists = MongoSyncUtils.isDataFound(filePath, mongoConfig);
            if (exists) {
                this.onReportChartsResponse(syncId, "filePath", filePath, true);
                return new ResponseEntity(null, HttpStatus.OK);
            }
            HashMap<String, Object> responseJson = calulateSolutionAnalytics(request);
            responseJson.put("reportDate", new Date());
            this.onReportChartsResponse(syncId, "filePath", this.serializeObject(syncId, responseJson, filePath), true);
        } catch (Exception e) {
            HashMap<String, Object> err = new HashMap();
            err.put("exception", e);
            this.onReportChartsResponse((String) request.get("syncId"), "error", err, true);
            LOGGER.error(StringUtils.getTraceString(e));
        }
        return new ResponseEntity(null, HttpStatus.OK);
    }

    public HashMap<String, Object> calulateSolutionAnalytics(@RequestBody Map<String, Object> request) {
        HashMap<String, Object> responseJson = new HashMap();
        HashMap<String, Object> mapToReturn = new HashMap();
        HashMap<String, Object> dataByBoardId = new HashMap();
        try {
            List<String> worflowsIds = (List<String>) request.get("worflowsIds");
            List<String> activeSessionBoardIds = (List<String>) request.get("activeSessionBoardIds");
            Map<String, String> boardByBoardId = (Map<String, String>) request.get("boardByBoardId");
            Map<String, Integer> stateSeqByRefId = (Map<String, Integer>) request.get("stateByBoardId");
            Map<String, Integer> sprintIndex = (Map<String, Integer>) request.get("sprintIndex");
            List<ObjectId> lastSessionBoardObjectIds = new ArrayList();
            List<ObjectId> activeSessionBoardObjectIds = KendisUtils.getListAsObjectIds(activeSessionBoardIds);
            responseJson.put("stats", dataByBoardId);
            Query query = new Query();
            query.addCriteria(Criteria.where("sequence").in(stateSeqByRefId.values()));
            DBCursor dbCursorPrefix = this.mongoTemplate.getCollection("state").find(query.getQueryObject());
            List<DBObject> states = dbCursorPrefix.toArray();
            List<ObjectId> stateIds = new ArrayList();

            for (DBObject dbo : states) {
                String id = String.valueOf(dbo.get("_id"));
                stateIds.add(new ObjectId(id));
                stateSeqByRefId.put("state_" + id, (Integer) dbo.get("sequence"));
            }

            query = new Query();
            query.addCriteria(Criteria.where("parentBoard").in(activeSessionBoardIds));
            query.addCriteria(Criteria.where("_id").nin(KendisUtils.getListAsObjectIds(activeSessionBoardIds)));
            query.addCriteria(Criteria.where("state.$id").in(stateIds));
            dbCursorPrefix = this.mongoTemplate.getCollection("sessionBoard").find(query.getQueryObject());
            List<DBObject> allBoards = dbCursorPrefix.toArray();

            for (DBObject board : allBoards) {
                String boardId = String.valueOf(board.get("_id"));
                DBRef ref = (DBRef) board.get("session");
                String sessionId = String.valueOf(ref.getId());
                ref = (DBRef) board.get("state");
                if (Boolean.TRUE.equals(board.get("createWithNewStateChangeLogic"))) {
                    boardByBoardId.put("reverse_" + boardId, "true");
                }

                // only boards whose state matches their session's state belong to the last session
                Integer sessionStateSeq = stateSeqByRefId.get(sessionId);
                Integer boardStateSeq = stateSeqByRefId.get("state_" + ref.getId());
                if (sessionStateSeq != null && boardStateSeq != null && sessionStateSeq.equals(boardStateSeq)) {
                    lastSessionBoardObjectIds.add(new ObjectId(boardId));
                    boardByBoardId.put(boardId, (String) board.get("parentBoard"));
                    List<DBRef> sprints = (List) board.get("containers");
                    if (PropertyValidator.isValid(sprints)) {
                        for (int i = 0; i < sprints.size(); ++i) {
                            sprintIndex.put(boardId + "_" + String.valueOf(sprints.get(i).getId()), i);
                            sprintIndex.put(boardByBoardId.get(boardId) + "_" + String.valueOf(sprints.get(i).getId()), i);
                        }
                    }
                }
            }
            Map<String, Status> statusMapById = new HashMap<>();
            Map<String, TeamContainer> mappedTc = new HashMap<>();
            Map<String, String> nextStateIds = new HashMap();
            Map<String, String> nextStateIdsRemoved = new HashMap();
            Map<String, Boolean> validParent = new HashMap<>();
            List<DBObject> oldItems = this.getItemsForDIfferentBoards(lastSessionBoardObjectIds, validParent, statusMapById, mappedTc, null, nextStateIdsRemoved);
            List<DBObject> rawItems = this.getItemsForDIfferentBoards(activeSessionBoardObjectIds, validParent, statusMapById, mappedTc, nextStateIds, nextStateIdsRemoved);
            this.breakDownItems(false, oldItems, dataByBoardId, sprintIndex, boardByBoardId, validParent, statusMapById, mappedTc, nextStateIds, nextStateIdsRemoved);
            this.breakDownItems(true, rawItems, dataByBoardId, sprintIndex, boardByBoardId, validParent, statusMapById, mappedTc, null, null);
            responseJson.put("capacities", this.getTeamCapacity(activeSessionBoardIds));
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
        return responseJson;
    }



    private Map getEmptyMap(Object initValue) {
        if (initValue == null) {
            HashMap<String, Object> map = new HashMap();
            map.put(EnumStatusCategory.OPEN.getCode(), new HashSet());
            map.put(EnumStatusCategory.INPROGRESS.getCode(), new HashSet());
            map.put(EnumStatusCategory.DONE.getCode(), new HashSet());
            map.put(EnumStatusCategory.MISC.getCode(), new HashSet());
            return map;
        } else {
            HashMap<String, Object> map = new HashMap();
            map.put(EnumStatusCategory.OPEN.getCode(), initValue);
            map.put(EnumStatusCategory.INPROGRESS.getCode(), initValue);
            map.put(EnumStatusCategory.DONE.getCode(), initValue);
            map.put(EnumStatusCategory.MISC.getCode(), initValue);
            return map;
        }
    }


    private List<User> nativeFindByUserCompanies_Company_IdAndUserCompanies_isArchive(String companyId, String tenant, boolean isArchive, String[] fields) {
        if (!PropertyValidator.isValid(companyId)) {
            return Collections.emptyList();
        }

        BasicDBObject matchStage;
        matchStage = new BasicDBObject("$match", new BasicDBObject()
                .append("userCompanies.company.$id", new ObjectId(companyId))
                .append("tenant", tenant)
                .append("archive", false)
                .append("userCompanies.isArchive", isArchive));
        final BasicDBObject projectionStage = new BasicDBObject("$project",
                new BasicDBObject()
                        .append("_id", 1)
                        .append("fullName", 1)
                        .append("userCompanies.company", 1)
                        .append("userCompanies.isAdmin", 1)
                        .append("almCredentials.almAccId", 1)
                        .append("almCredentials.almUsername", 1)
                        .append("isAdmin", 1)
                        .append("groups", 1)
        );

        List<DBObject> pipeline = Arrays.asList(matchStage, projectionStage);
        final DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(User.class));
        AggregationOptions aggregationOptions = AggregationOptions.builder().allowDiskUse(true).build();
        List<User> users = new LinkedList<>();
        try (Cursor dbCursor = collection.aggregate(pipeline, aggregationOptions)) {
            while (dbCursor.hasNext()) {
                BasicDBObject dbObject = (BasicDBObject) dbCursor.next();
                User user = new User();
                user.setId(DBUtils.getIdFromDBObject(dbObject));
                user.setFullName(dbObject.getString("fullName"));
                user.setIsAdmin(dbObject.getBoolean("isAdmin"));
                if (PropertyValidator.isValid(dbObject.get("userCompanies"))) {
                    BasicDBList userCompaniesDbList = (BasicDBList) dbObject.get("userCompanies");
                    List<UserCompany> userCompanies = new LinkedList<>();
                    userCompaniesDbList.forEach(userCompObj -> {
                        UserCompany userCompany = new UserCompany();
                        BasicDBObject userCompanyDbObject = (BasicDBObject) userCompObj;
                        DBRef companyRef = (DBRef) userCompanyDbObject.get("company");
                        Company company = new Company();
                        company.setId(companyRef.getId().toString());
                        userCompany.setCompany(company);
                        userCompany.setIsAdmin(userCompanyDbObject.getBoolean("isAdmin"));
                        userCompanies.add(userCompany);
                    });
                    user.setUserCompanies(userCompanies);
                }
                if (PropertyValidator.isValid(dbObject.get("almCredentials"))) {
                    BasicDBList almCredentialsDbList = (BasicDBList) dbObject.get("almCredentials");
                    List<AlmAccUser> almCredentials = new LinkedList<>();
                    almCredentialsDbList.forEach(almAccObj -> {
                        BasicDBObject almAccDbObject = (BasicDBObject) almAccObj;
                        AlmAccUser almAccUser = new AlmAccUser();
                        almAccUser.setAlmUsername(almAccDbObject.getString("almUsername"));
                        almAccUser.setAlmAccId(almAccDbObject.getString("almAccId"));
                        almCredentials.add(almAccUser);
                    });
                    user.setAlmCredentials(almCredentials);
                }
                if (PropertyValidator.isValid(dbObject.get("groups"))) {
                    List<String> groupsList = (List<String>) dbObject.get("groups");
                    user.setGroups(new HashSet<>(groupsList));
                }
                users.add(user);
            }
        }
        return users;
    }

    private Map getEmptyMapOfIntArray() {
        HashMap<String, Object> map = new HashMap();
        map.put(EnumStatusCategory.OPEN.getCode(), new ArrayList());
        map.put(EnumStatusCategory.INPROGRESS.getCode(), new ArrayList());
        map.put(EnumStatusCategory.DONE.getCode(), new ArrayList());
        map.put(EnumStatusCategory.MISC.getCode(), new ArrayList());
        return map;
    }
}
