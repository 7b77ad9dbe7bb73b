package com.bradevan.safe.controller;

import com.mongodb.AggregationOptions;
import com.mongodb.BasicDBObject;
import com.mongodb.Cursor;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Risk;
import com.bradevan.safe.persistence.entity.RiskMatrixCoordinate;
import com.bradevan.safe.persistence.entity.RiskRegister;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.service.RiskRegisterService;
import com.bradevan.safe.utils.DBUtils;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * REST endpoints for risk registers. Each handler catches every exception and turns it into an
 * error response, so none propagates to Spring.
 */
@RequestMapping("/riskregister")
@Controller
public class RiskRegistersController {

    private final static Logger LOGGER = LoggerFactory.getLogger(RiskRegistersController.class);

    @Autowired
    private CustomRepositoryImpl<?> customRepositoryImpl;

    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private RiskRegisterService riskRegisterService;

    /**
     * Returns null, not an empty map, when the id list fails PropertyValidator. Otherwise it
     * returns a map keyed by board id string. An aggregation failure is only logged, so callers
     * get whatever boards were read before it, possibly none.
     */
    private Map<String, SessionBoard> findSessionBoardsByActiveSessionBoardsIn(List<ObjectId> activeSessionBoardIds, String tenant) {
        if (!PropertyValidator.isValid(activeSessionBoardIds)) {
            return null;
        }

        HashMap<String, SessionBoard> sessionBoardData = new HashMap<>();

        // Restricts the result to the given ids that are not archived and that belong to the
        // caller's tenant.
        BasicDBObject matchStage = new BasicDBObject("$match", // creating match
                new BasicDBObject("_id", new BasicDBObject("$in", activeSessionBoardIds))
                        .append("archive", false)
                        .append("tenant", tenant)
        );

        // Resolves the DBRef ids in "teams.$id" into full team documents. They replace the
        // reference array under the same field name, which the projection below then trims.
        BasicDBObject teamsLookup = DBUtils.createLookup("team", "teams.$id", "_id", "teams");

        BasicDBObject containersLookup = DBUtils.createLookup("container", "containers.$id", "_id", "containers");

        // Containers are kept whole, while teams keep only the listed fields. A Team built from
        // this row has nothing beyond those fields.
        BasicDBObject projectionStage = new BasicDBObject("$project",
                new BasicDBObject()
                        .append("_id", 1)
                        .append("containers", 1)
                        .append("teams._id", 1)
                        .append("teams.title", 1)
                        .append("teams.label", 1)
                        .append("teams.color", 1)
                        .append("teams.boardId", 1)
                        .append("teams.projectId", 1)
                        .append("teams.issueTypeId", 1));

        List<DBObject> pipeline = Arrays.asList(matchStage, teamsLookup, containersLookup, projectionStage);
        DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(SessionBoard.class));

        // allowDiskUse lets the lookups spill to disk instead of failing on the server's in-memory
        // stage limit.
        AggregationOptions aggregationOptions = AggregationOptions.builder().allowDiskUse(true).build();

        // try-with-resources closes the server cursor even when row mapping throws.
        try (Cursor dbCursor = collection.aggregate(pipeline, aggregationOptions)) {
            while (dbCursor.hasNext()) {
                BasicDBObject object = (BasicDBObject) dbCursor.next();

                SessionBoard sessionBoard = new SessionBoard();
                List<Team> teams = new LinkedList<>();
                List<Container> containers = new LinkedList<>();

                String id = DBUtils.getIdFromDBObject(object);

                // A board whose field fails the validator gets an empty list, so setTeams and
                // setContainers never receive null.
                if (PropertyValidator.isValid(object.get("teams"))) {
                    List<BasicDBObject> teamsObj = (List<BasicDBObject>) object.get("teams");

                    teamsObj.forEach(teamObj -> {
                        Team team = new Team(teamObj);

                        teams.add(team);
                    });
                }

                if (PropertyValidator.isValid(object.get("containers"))) {
                    List<BasicDBObject> containersObj = (List<BasicDBObject>) object.get("containers");

                    containersObj.forEach(containerObj -> {
                        Container container = new Container(containerObj);

                        containers.add(container);
                    });
                }

                sessionBoard.setId(id);
                sessionBoard.setTeams(teams);
                sessionBoard.setContainers(containers);

                sessionBoardData.put(id, sessionBoard);
            }
        } catch (Exception ex) {
            LOGGER.error(StringUtils.getTraceString(ex));
        }

        return sessionBoardData;
    }

    /**
     * Builds the data for a risk email. With no valid old risk it holds a full snapshot of the new
     * risk. Otherwise it holds only the fields that changed, each with an "old" entry when the old
     * value existed.
     */
    private HashMap<String, Object> getEmailContent(Risk newRisk, Risk oldRisk) {
        HashMap<String, Object> objEmailContent = new HashMap<>();

        if (!PropertyValidator.isValid(oldRisk)) {
            // Joins the register key and risk number with a dash, e.g. register key "RR" and
            // number 7 give "RR-7".
            String key = newRisk.getRiskRegister().getRegisterKey() + "-" + newRisk.getRiskNumber();
            String title = newRisk.getRiskTitle();

            objEmailContent.put("key", key);
            objEmailContent.put("isNew", true);
            objEmailContent.put("title", title);

            if (PropertyValidator.isValid(newRisk.getProbability())) {
                objEmailContent.put("probability", newRisk.getProbability().getTitle());
            }

            if (PropertyValidator.isValid(newRisk.getImpact())) {
                objEmailContent.put("impact", newRisk.getImpact().getTitle());
            }

            if (PropertyValidator.isValid(newRisk.getRaisedDate())) {
                objEmailContent.put("raisedOn", newRisk.getRaisedDate());
            }

            if (PropertyValidator.isValid(newRisk.getResolutionDate())) {
                objEmailContent.put("targetResolutionDate", newRisk.getResolutionDate());
            }

            if (PropertyValidator.isValid(newRisk.getResponsible())) {
                objEmailContent.put("responsible", newRisk.getResponsible().getFullName());
            }

            if (PropertyValidator.isValid(newRisk.getStatus())) {
                objEmailContent.put("status", newRisk.getStatus().getTitle());
            }

            if (PropertyValidator.isValid(newRisk.getRiskDesc())) {
                objEmailContent.put("description", newRisk.getRiskDesc());
            }

            if (PropertyValidator.isValid(newRisk.getMitigationActions())) {
                objEmailContent.put("mitigationActions", newRisk.getMitigationActions());
            }
        } else {
            // On updates the "key" entry is present but mapped to null, unlike new risks, where it
            // holds the joined key.
            objEmailContent.put("key", null);

            if (!Objects.equals(newRisk.getRiskTitle(), oldRisk.getRiskTitle())) {
                objEmailContent.put("title", newRisk.getRiskTitle());

                objEmailContent.put("oldTitle", oldRisk.getRiskTitle());
            }

            // Probability and impact are compared by title rather than by equals. A cleared value
            // is reported as "Unselected" instead of being left out.
            if (!RiskMatrixCoordinate.areTitlesEqual(newRisk.getProbability(), oldRisk.getProbability())) {
                if (PropertyValidator.isValid(newRisk.getProbability())) {
                    objEmailContent.put("probability", newRisk.getProbability().getTitle());
                } else {
                    objEmailContent.put("probability", "Unselected");
                }

                if (PropertyValidator.isValid(oldRisk.getProbability())) {
                    objEmailContent.put("oldProbability", oldRisk.getProbability().getTitle());
                }
            }

            if (!RiskMatrixCoordinate.areTitlesEqual(newRisk.getImpact(), oldRisk.getImpact())) {
                if (PropertyValidator.isValid(newRisk.getImpact())) {
                    objEmailContent.put("impact", newRisk.getImpact().getTitle());
                } else {
                    objEmailContent.put("impact", "Unselected");
                }

                if (PropertyValidator.isValid(oldRisk.getImpact())) {
                    objEmailContent.put("oldImpact", oldRisk.getImpact().getTitle());
                }
            }

            // If the new date was cleared, "raisedOn" is still put, with a null value, so the
            // entry marks the change.
            if (!Objects.equals(newRisk.getRaisedDate(), oldRisk.getRaisedDate())) {
                objEmailContent.put("raisedOn", newRisk.getRaisedDate());

                if (PropertyValidator.isValid(oldRisk.getRaisedDate())) {
                    objEmailContent.put("oldRaisedOn", oldRisk.getRaisedDate());
                }
            }

            if (!Objects.equals(newRisk.getResolutionDate(), oldRisk.getResolutionDate())) {
                objEmailContent.put("targetResolutionDate", newRisk.getResolutionDate());

                if (PropertyValidator.isValid(oldRisk.getResolutionDate())) {
                    objEmailContent.put("oldTargetResolutionDate", oldRisk.getResolutionDate());
                }
            }

            // A cleared responsible is reported as "Unassigned". The "oldResponsible" entry
            // appears only when the old risk had one.
            if (!Objects.equals(newRisk.getResponsible(), oldRisk.getResponsible())) {
                if (PropertyValidator.isValid(newRisk.getResponsible())) {
                    objEmailContent.put("responsible", newRisk.getResponsible().getFullName());
                } else {
                    objEmailContent.put("responsible", "Unassigned");
                }

                if (PropertyValidator.isValid(oldRisk.getResponsible())) {
                    objEmailContent.put("oldResponsible", oldRisk.getResponsible().getFullName());
                }
            }

            if (!Objects.equals(newRisk.getStatus(), oldRisk.getStatus())) {
                objEmailContent.put("status", newRisk.getStatus().getTitle());

                if (PropertyValidator.isValid(oldRisk.getStatus())) {
                    objEmailContent.put("oldStatus", oldRisk.getStatus().getTitle());
                }
            }

            if (!Objects.equals(newRisk.getRiskDesc(), oldRisk.getRiskDesc())) {
                objEmailContent.put("description", newRisk.getRiskDesc());

                if (PropertyValidator.isValid(oldRisk.getRiskDesc())) {
                    objEmailContent.put("oldDescription", oldRisk.getRiskDesc());
                }
            }

            if (!Objects.equals(newRisk.getMitigationActions(), oldRisk.getMitigationActions())) {
                objEmailContent.put("mitigationActions", newRisk.getMitigationActions());

                if (PropertyValidator.isValid(oldRisk.getMitigationActions())) {
                    objEmailContent.put("oldMitigationActions", oldRisk.getMitigationActions());
                }
            }
        }

        return objEmailContent;
    }

    @RequestMapping(value = "/get-org-registers/{id}/{archive}", method = RequestMethod.GET)
    public
    @ResponseBody
    ResponseEntity<Object> getOrgRiskRegisters(@PathVariable("id") String id, @PathVariable("archive") Boolean archive) {
        Map<String, Object> responseJson = new HashMap<>();
        try {
            // If the service throws, responseJson is still the initial empty map, so the error
            // body is just {"success": false}.
            responseJson = riskRegisterService.getLinkedWithOrgRegisters(id, archive);
            responseJson.put("success", true);

            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception ex) {
            LOGGER.error(StringUtils.getTraceString(ex));

            responseJson.put("success", false);
            return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Only failures release a lock here. A BradevanJiraException frees the solution board lock
     * alone. Any other exception frees exactly one lock, chosen in the order session, then risk
     * register, then solution board.
     */
    @RequestMapping(value = "/save-bulk/risks", method = RequestMethod.POST)
    public
    @ResponseBody
    ResponseEntity<Object> saveBulkRisks(@RequestBody Map map) {
        Map<String, Object> result = new HashMap<>();

        try {
            riskRegisterService.saveBulkRisks(map);

            result.put("message", "success");
        } catch (BradevanJiraException e) {
            LOGGER.error(StringUtils.getTraceString(e));

            result.put("message", e.getMessage());

            String solutionBoardId = (String) map.get("solutionBoardId");
            customRepositoryImpl.removeSolutionBoardLock(solutionBoardId, EnumKendis.RISK.getCode());

            return new ResponseEntity<>(result, HttpStatus.BAD_REQUEST);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));

            result.put("message", e.getMessage());

            // Only the first valid id decides which lock is freed. If both sessionId and
            // riskRegisterId are sent, the register lock stays in place.
            String sessionId = (String) map.get("sessionId");
            String riskRegisterId = (String) map.get("riskRegisterId");
            String solutionBoardId = (String) map.get("solutionBoardId");
            if (PropertyValidator.isValid(sessionId)) {
                customRepositoryImpl.removeSessionLock(sessionId);
            } else if (PropertyValidator.isValid(riskRegisterId)) {
                customRepositoryImpl.removeRiskRegisterLock(riskRegisterId, EnumKendis.RISK.getCode());
            } else if (PropertyValidator.isValid(solutionBoardId)) {
                customRepositoryImpl.removeSolutionBoardLock(solutionBoardId, EnumKendis.RISK.getCode());
            }

            return new ResponseEntity<>(result, HttpStatus.BAD_REQUEST);
        }

        return new ResponseEntity<>(result, HttpStatus.OK);
    }

    @RequestMapping(value = "/inline-save/risk", method = RequestMethod.POST)
    public
    @ResponseBody
    ResponseEntity<Object> inlineSaveRisk(@RequestBody Map map) {
        Map<String, Object> result = new HashMap<>();
        try {
            riskRegisterService.saveInlineRisk(map);
            result.put("message", "success");
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));

            // Unlike the other endpoints, a failure here returns an empty body with no message or
            // success flag.
            return new ResponseEntity<>(result, HttpStatus.BAD_REQUEST);
        }

        return new ResponseEntity<>(result, HttpStatus.OK);
    }

    @RequestMapping(value = "/link/org/{id}", method = RequestMethod.POST)
    public
    @ResponseBody
    ResponseEntity<Object> linkWithOrg(@PathVariable("id") String id, @RequestBody RiskRegister riskRegister) {
        Map<String, Object> result = new HashMap<>();
        try {
            riskRegisterService.linkWithOrg(id, riskRegister);
            result.put("success", true);
            return new ResponseEntity<>(result, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            result.put("success", false);
            return new ResponseEntity<>(result, HttpStatus.BAD_REQUEST);
        }
    }

    @RequestMapping(value = "/update-title", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> updateRiskRegisterTitle(@RequestBody Map<String, Object> request) {
        try {
            String riskRegisterId = (String) request.get("id");
            String registerName = (String) request.get("registerName");

            // The name is trimmed before it reaches the service, so a name of only spaces arrives
            // empty.
            Map<String, Object> result = riskRegisterService.updateRiskRegisterTitle(riskRegisterId, registerName.trim());

            // The service map must carry a Boolean "success". A missing or non-Boolean entry
            // throws, and the request ends in the 500 branch below.
            if ((Boolean) result.get("success")) {
                return ResponseEntity.ok(result);
            } else {
                return ResponseEntity.badRequest().body(result);
            }

        } catch (Exception e) {
            LOGGER.error("Error updating risk register title", e);
            Map<String, Object> errorResponse = new HashMap<>();
            errorResponse.put("success", false);
            errorResponse.put("message", "Internal server error: " + e.getMessage());
            // This endpoint reports unexpected errors as 500, while the other endpoints in this
            // class answer 400.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(errorResponse);
        }
    }
}
