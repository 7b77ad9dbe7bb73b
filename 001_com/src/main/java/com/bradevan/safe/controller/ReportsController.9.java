package com.bradevan.safe.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mongodb.BasicDBObject;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemLog;
import com.bradevan.safe.persistence.entity.PushResponse;
import com.bradevan.safe.persistence.entity.ReportChart;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.State;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.entity.WorkSpaceAccessRole;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.persistence.repository.ReportChartRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.StateRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceAccessRoleRepository;
import com.bradevan.safe.service.ExportService;
import com.bradevan.safe.utils.AlmUtils;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.LocalMailSender;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.SystemUtil;
import com.bradevan.safe.utils.UserContextUtil;
import com.bradevan.safe.vos.UserVO;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@RequestMapping(value = "/reports")
@Controller
public class ReportsController {
  private static final Logger LOGGER = LoggerFactory.getLogger(ReportsController.class);

  @Autowired
  private StateRepository stateRepository;

  @Autowired
  private MongoTemplate mongoTemplate;

  @Autowired
  private ItemRepository itemRepository;

  @Autowired
  private ReportChartRepository reportChartRepository;

  @Autowired
  private ExportService exportService;

  @Autowired
  private SessionBoardRepository sessionBoardRepository;

  @Autowired
  private Environment env;

  @Autowired
  private LocalMailSender mailSender;

  @Autowired
  private WorkSpaceAccessRoleRepository accessRoleRepository;

  @Autowired
  private CustomRepositoryImpl<?> customRepositoryImpl;

  @Autowired
  private PushResponseRepository pushResponseRepository;

  private void countChangesByTeams(String index, List<Map<String, Object>> itemTcList, String graphKey, String uniquKey,
      Map<String, String> itemLatestActivity, Map<String, Object> teams, Map<String, Object> chartData) {
    @SuppressWarnings("unchecked")
    HashMap<String, Object> chartMap = (HashMap<String, Object>) chartData.get(graphKey);
    if (chartData.get(graphKey) == null) {
      chartMap = new HashMap<>();
    }
    String tid = null;
    HashMap<String, Boolean> tcMap = new HashMap<>();
    if (itemTcList != null) {
      for (int i = 0; i < itemTcList.size(); i++) {
        Map<String, Object> tm = (Map<String, Object>) itemTcList.get(i).get("team");
        if (tm != null) {
          tid = (String) tm.get("id");
          if (tcMap.get(tid) == null) {
            teams.put(tid, tm);
            List<String> cat = (ArrayList<String>) chartMap.get(tid);
            if (cat == null) {
              cat = new ArrayList<String>();
            }
            cat.add(index);
            chartMap.put(tid, cat);
            tcMap.put(tid, true);
          }
        }
      }
    }
    tid = "ALL";
    Map<String, Object> tm = new HashMap<>();
    tm.put("id", tid);
    teams.put(tid, tm);
    List<String> cat = (ArrayList<String>) chartMap.get(tid);
    if (cat == null) {
      cat = new ArrayList<String>();
    }
    cat.add(index);
    chartMap.put(tid, cat);
    tcMap.clear();
    tcMap = null;
    chartData.put(graphKey, chartMap);
    itemLatestActivity.put(uniquKey, "1");
  }

  @RequestMapping(value = "/last/{action}/values", method = RequestMethod.POST)
  public @ResponseBody ResponseEntity<Object> getLastValues(@RequestBody HashMap<String, ObjectId> param,
      @PathVariable String action) {
    try {
      HashMap<String, Object> map = new HashMap<>();
      Collection<ObjectId> ids = param.values();
      if (PropertyValidator.isValid(ids)) {
        Query query = new Query();
        query.addCriteria(Criteria.where("detail").ne(null));
        query.addCriteria(Criteria.where("_id").in(ids));
        query.with(new Sort(Sort.Direction.DESC, "eventTime"));
        List<ItemLog> logs = mongoTemplate.find(query, ItemLog.class);
        for (ItemLog itemLog : logs) {
          if (param.get(itemLog.getItemId()) != null && map.get(itemLog.getItemId()) == null) {
            map.put(itemLog.getItemId(), itemLog);
          }
        }
      }
      HashMap<String, Object> response = new HashMap<>();
      response.put(action, map);
      return new ResponseEntity<Object>(response, HttpStatus.OK);
    } catch (Exception e) {
      LOGGER.error(StringUtils.getTraceString(e));
      return new ResponseEntity<Object>(e, HttpStatus.BAD_REQUEST);
    }
  }

  @RequestMapping(value = "/last1/{action}/values", method = RequestMethod.POST)
  public @ResponseBody ResponseEntity<Object> getLastValues1(@RequestBody HashMap<String, Object> param,
      @PathVariable String action) {
    try {
      HashMap<String, Object> map = new HashMap<>();
      HashMap<String, Long> mapLogs = (HashMap<String, Long>) param.get("mapLogs");
      if (PropertyValidator.isValid(mapLogs)) {
        Set<String> ids = mapLogs.keySet();
        Gson gsonExclusive = new Gson();
        Type mapType = new TypeToken<Map<String, Object>>() {
        }.getType();
        if (PropertyValidator.isValid(ids)) {
          BasicDBObject query = new BasicDBObject();
          query.put("detail", new BasicDBObject("$ne", null));
          query.put("itemId", new BasicDBObject("$in", ids));
          query.put("tenant", UserContextUtil.getUserContext().getLoggedInUser().getTenant());
          query.put("archive", false);
          List<String> actions = new ArrayList<>();
          if (PropertyValidator.isValid(action)) {
            // the action name is matched literally, not as a pattern
            actions.add(Pattern.quote("\"" + action + "\":"));
            if (actions.size() > 0) {
              query.put("$or", Collections.singletonList(new BasicDBObject("changes",
                  new BasicDBObject("$regex", String.join("|", actions)).append("$options", "i"))));
            }
          }
          BasicDBObject matchStage = new BasicDBObject("$match", query);
          BasicDBObject sortStage = new BasicDBObject("$sort", new BasicDBObject("eventTime", -1));
          Map<String, ItemLog> logs = getItemLogsFromIds(matchStage, sortStage);
          SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
          for (ItemLog itemLog : logs.values()) {
            if ((mapLogs.get(itemLog.getItemId()) != null
                && (itemLog.getEventTime().getTime() < mapLogs.get(itemLog.getItemId())) && map.get(itemLog.getItemId()) == null)) {
              if (sdf.format(itemLog.getEventTime()).equals(sdf.format(mapLogs.get(itemLog.getItemId())))) {
                Map<String, Object> item = (Map<String, Object>) itemLog.getDetail();
                Map<String, Object> state = (Map<String, Object>) item.get("sessionBoardState");
                if (state != null && ((Integer) state.get("sequence")).intValue() > 1 && item.get("duplicateOfId") != null) {
                  continue;
                }
              }
              Map<String, Object> changes = (Map<String, Object>) gsonExclusive.fromJson(itemLog.getChanges(),
                  mapType);
              if (changes.get(action) != null) {
                map.put(itemLog.getItemId(), itemLog);
              }
            }
          }
        }
      }
      List<String> ids = (List<String>) param.get("ids");
      List<Item> oldStateItems = null;
      if (PropertyValidator.isValid(ids)) {
        Session s = new Session();
        s.setId((String) param.get("sessionId"));
        State state = stateRepository.findOneBySequence((Integer) param.get("stateSequence"));
        if (PropertyValidator.isValid(state)) {
          SessionBoard sb = sessionBoardRepository.findOneBySessionAndState(s, state);
          if (PropertyValidator.isValid(sb)) {
            List<String> sbIds = new ArrayList<>();
            sbIds.add(sb.getId());
            oldStateItems = itemRepository.findByOriginItemIdInAndSessionBoardsIdIn(ids, sbIds);
          }
        }
      }
      HashMap<String, Object> response = new HashMap<>();
      response.put(action, map);
      if (PropertyValidator.isValid(oldStateItems)) {
        response.put("oldStateItems", oldStateItems);
      } else {
        response.put("oldStateItems", new ArrayList<Item>());
      }
      return new ResponseEntity<Object>(response, HttpStatus.OK);
    } catch (Exception e) {
      LOGGER.error(StringUtils.getTraceString(e));
      return new ResponseEntity<Object>(e, HttpStatus.BAD_REQUEST);
    }
  }

  @RequestMapping(value = "/lead-time", method = RequestMethod.POST)
  public @ResponseBody ResponseEntity<Object> loadBoardCFG(@RequestBody HashMap<String, Object> requestBody) {
    HashMap<String, Object> responseJson = new HashMap<String, Object>();
    try {
      String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
      List<ObjectId> bids = KendisUtils.getListAsObjectIds((List<String>) requestBody.get("sessionBoard.$id"));
      long oneDay = 1000 * 60 * 60 * 24;
      SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
      Date start = sdf.parse((String) requestBody.get("start"));
      Date end = sdf.parse((String) requestBody.get("end"));
      end = new Date(end.getTime() + oneDay);
      String chart = (String) requestBody.get("chart");
      if ("LeadTime".equals(chart)) {
        responseJson.put("result", customRepositoryImpl.findItemLog(tenant, start, end, "status", "sessionBoard.$id",
            bids, ItemLog.class, Integer.parseInt((String) requestBody.get("test"))));
      } else {
        responseJson.put("result", customRepositoryImpl.findItemLogForAddedInSession(tenant, start, end,
            "sessionBoard.$id", bids, ItemLog.class, Boolean.parseBoolean((String) requestBody.get("test"))));
      }
    } catch (Exception e) {
      String err = StringUtils.getTraceString(e);
      LOGGER.error(err);
      responseJson.put("kendisError", e);
    }
    return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
  }


  @RequestMapping(value = "/exportChartdetail/{type}", method = RequestMethod.POST)
  public @ResponseBody ResponseEntity<Object> exportChartDetail(@PathVariable("type") String type,
      @RequestBody HashMap<String, Object> requestBody) {
    try {
      return exportService.exportChartDetail(type, requestBody);
    } catch (Exception e) {
      LOGGER.error(StringUtils.getTraceString(e));
      return new ResponseEntity<Object>(e, HttpStatus.BAD_REQUEST);
    }
  }


  private String getHttpScheme() {
    if (env.getProperty("redirect.from.http.server.port") != null) {
      return "https";
    }
    return "http";
  }

  /****************
   * Report schedule: every hour processReports calls notifyReports.
   ****************/

  @Scheduled(cron = "0 0 * * * *")
  public void processReports() {
    if (SystemUtil.isProductionEnv() || env.getProperty("isLocalDeployment").equals("true")) {
      notifyReports(null);
    }
  }

  @RequestMapping(value = "/notification-setting", method = RequestMethod.POST)
  public @ResponseBody ResponseEntity<Object> getNotificationSetting(@RequestBody HashMap<String, String> param) {
    HashMap<String, Object> response = new HashMap<>();
    response.put("serverTimeZone", AlmUtils.getServerTimeZone());
    ReportChart reportChart = null;
    try {
      User user = UserContextUtil.getUserContext().getLoggedInUser();
      String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
      String tenant = UserContextUtil.getUserContext().getLoggedInUser().getTenant();
      if (PropertyValidator.isValid(param.get("sessionBoardId"))) {
        Query query = new Query();
        query.addCriteria(Criteria.where("sessionBoard.$id")
            .is(new ObjectId((String) param.get("sessionBoardId"))));
        List<ObjectId> ids = KendisUtils.getListAsObjectIds(user.getId());
        query.addCriteria(Criteria.where("users.$id").in(ids));
        query.with(new Sort(Sort.Direction.DESC, "updatedOn"));
        reportChart = mongoTemplate.findOne(query, ReportChart.class);
        response.put("notification", reportChart);
      }
      if (PropertyValidator.isValid(param.get("workSpaceId"))) {
        List<WorkSpaceAccessRole> ws_access = accessRoleRepository
            .findByWorkSpace(new WorkSpace(param.get("workSpaceId")));
        List<User> company_users = nativeFindByUserCompanies_Company_IdAndUserCompanies_isArchive(cid, tenant, false,
            null);
        List<User> users = KendisUtils.filterUsersByWorkSpace(cid, company_users, ws_access);
        List<UserVO> userVos = users.stream().map(dbUser -> {
          UserVO userVO = new UserVO();
          userVO.setId(dbUser.getId());
          userVO.setFullName(dbUser.getFullName());
          userVO.setAlmCredentials(dbUser.getAlmCredentials());
          userVO.setIsActive(dbUser.getIsActive());
          return userVO;
        }).collect(Collectors.toList());
        response.put("users", userVos);
      }
    } catch (Exception e) {
      e.printStackTrace();
      return new ResponseEntity<Object>(e, HttpStatus.BAD_REQUEST);
    }
    return new ResponseEntity<Object>(response, HttpStatus.OK);
  }

  @RequestMapping(value = "/notification-save", method = RequestMethod.POST)
  public @ResponseBody ResponseEntity<Object> saveForNotication(@RequestBody ReportChart notification) {
    try {
      HashMap<String, Object> response = new HashMap<>();
      notification = reportChartRepository.save(notification);
      response.put("notification", notification);
      return new ResponseEntity<Object>(response, HttpStatus.OK);
    } catch (Exception e) {
      return new ResponseEntity<Object>(e, HttpStatus.BAD_REQUEST);
    }
  }


  @RequestMapping(value = "/notify", method = RequestMethod.GET)
  public @ResponseBody ResponseEntity<Object> notifyReports(@RequestParam(name = "testId") String testId) {
    try {
      String[] days = new String[] { "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday" };
      Calendar cal = Calendar.getInstance();
      String day = days[cal.get(Calendar.DAY_OF_WEEK) - 1];
      int hour = cal.get(Calendar.HOUR_OF_DAY);
      LOGGER.debug("Running process Report..........................................current hour : " + day + " " + hour
          + "." + cal.get(Calendar.MINUTE));
      cal.set(Calendar.HOUR_OF_DAY, 0);
      cal.set(Calendar.MINUTE, 0);
      cal.set(Calendar.SECOND, 0);
      cal.set(Calendar.MILLISECOND, 0);
      Date startDate = cal.getTime();
      SimpleDateFormat f = new SimpleDateFormat("dd-MMM-yyyy");
      String reportStart = f.format(startDate);
      cal.add(Calendar.HOUR, 6 * 24);
      Date endDate = cal.getTime();
      String reportEnd = f.format(endDate);
      Query query = new Query();
      if (PropertyValidator.isValid(testId)) {
        query.addCriteria(Criteria.where("_id").is(new ObjectId(testId)));
      } else {
        query.addCriteria(Criteria.where("day").is(day));
        query.addCriteria(Criteria.where("hourGMT").is(hour));
      }
      SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
      query.addCriteria(Criteria.where("lastDate").gte(sdf.parse(reportStart)));
      List<ReportChart> reportCharts = mongoTemplate.find(query, ReportChart.class);

      HashMap<String, String> linksMap = new HashMap<>();

      if (PropertyValidator.isValid(reportCharts)) {
        Set<String> uids = new HashSet<>();
        List<User> users = new ArrayList<>();
        LOGGER.info("..........................................repors to send : " + reportCharts.size());
        for (ReportChart reportChart : reportCharts) {
          Company comp = reportChart.getCompany();
          String baseUrl = getHttpScheme() + "://" + comp.getUrlPrefix() + "." + env.getProperty("server.domain");
          if (env.getProperty("isLocalDeployment").equals("true")) {
            baseUrl = UserContextUtil.getUserContext().getCurrentCompany().getUrl();
          }
          String rangeEnd = reportEnd;
          String title = "Weekly Report";
          if (reportChart.getSessionBoard().getSession() != null) {
            if (reportChart.getSessionBoard().getSession().getEndDate() != null) {
              rangeEnd = f.format(reportChart.getSessionBoard().getSession().getEndDate());
            }
            title = "Weekly Report</a> of <a target='_blank' href='" + baseUrl + "/session?id="
                + reportChart.getSessionBoard().getId() + "' >"
                + reportChart.getSessionBoard().getSession().getTitle();
          }
          reportChart.setLink("<a href='" + baseUrl + "/charts?print=1&id=" + reportChart.getSessionBoard().getId()
              + "&start=" + reportStart + "&end=" + rangeEnd + "' target='_blank'>" + title + "</a>");
          List<User> sendTo = reportChart.getUsers();
          if (PropertyValidator.isValid(sendTo)) {
            for (User user : sendTo) {
              uids.add(user.getId());
              if (linksMap.get(user.getId()) == null) {
                linksMap.put(user.getId(), reportChart.getLink());
              } else {
                linksMap.put(user.getId(), linksMap.get(user.getId()) + "<br/>" + reportChart.getLink());
              }
              users.add(user);
            }
          }
        }
        if (PropertyValidator.isValid(users)) {
          for (User user : users) {
            if (PropertyValidator.isValid(user.getEmail())) {
              String links = linksMap.get(user.getId());
              if (links != null) {
                HashMap<String, Object> mailParam = new HashMap<String, Object>();
                mailParam.put("firstname", user.getFirstName());
                mailParam.put("links", links);
                mailSender.sendMail(user.getEmail(), "Weekly Report Notification", "weeklyReportTemplate", mailParam,
                    true);
              }
            }
          }
        }
      }
      return new ResponseEntity<Object>(linksMap, HttpStatus.OK);
    } catch (Exception e) {
      LOGGER.error(StringUtils.getTraceString(e));
      return null;
    }
  }

  private void onReportChartsResponse(String syncId, String payloadKey, Object payload, Boolean responseCompleted) {
    try {
      if (syncId == null) {
        return;
      }
      String requestId = null;
      if (PropertyValidator.isValid(syncId) && syncId.contains("#")) {
        String[] syncIdArray = syncId.split("#");
        syncId = syncIdArray[0];
        requestId = syncIdArray[1];
      }
      HashMap<String, Object> pushJson = new HashMap<String, Object>();
      pushJson.put("type", "Board");
      pushJson.put("push", "Self");
      pushJson.put("done", true);
      pushJson.put(payloadKey, payload);
      pushJson.put("metaMap", "{\"event\":\"ReportCharts\", \"syncId\":\"" + syncId + "\"}");
      ObjectMapper mapper = new ObjectMapper();
      if (!PropertyValidator.isValid(requestId)) {
        PushSender.sendMsg(mapper.writeValueAsString(pushJson));
      } else {
        pushResponseRepository.save(new PushResponse(requestId, mapper.writeValueAsString(pushJson), responseCompleted));
      }
    } catch (Exception e) {
      LOGGER.error("\n\n onReportChartsResponse : \n" + StringUtils.getTraceString(e));
    }
  }

  public String serializeObjectDB(String syncId, @SuppressWarnings("rawtypes") Map map, String filePath)
      throws IOException {
    FileOutputStream fileStream = null;
    try {
      if (syncId == null) {
        return null;
      }
      Files.deleteIfExists(Paths.get(env.getProperty("temp.file.location") + filePath));
      ObjectMapper mapper = new ObjectMapper();
      fileStream = new FileOutputStream(new File(env.getProperty("temp.file.location") + filePath));
      OutputStreamWriter writer = new OutputStreamWriter(fileStream, "UTF-8");
      writer.write(mapper.writeValueAsString(map));
      writer.close();
      return filePath;
    } catch (IOException e) {
      LOGGER.error("\n\nserializeObject : \n" + StringUtils.getTraceString(e));
      return null;
    } finally {
      if (fileStream != null && PropertyValidator.isValid(fileStream)) {
        fileStream.close();
      }
    }
  }
}
