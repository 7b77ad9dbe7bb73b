package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.CanvasBoard;
import com.bradevan.safe.persistence.entity.CanvasFolder;
import com.bradevan.safe.persistence.entity.CollaborationType;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.repository.CanvasBoardRepository;
import com.bradevan.safe.persistence.repository.CanvasFolderRepository;
import com.bradevan.safe.persistence.repository.CollaborationTypeRepository;
import com.bradevan.safe.persistence.repository.GraphRepositoryImpl;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.SolutionBoardRepository;
import com.bradevan.safe.persistence.repository.TeamRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.S3Utils;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.vos.Attachment;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

@Component
public class GraphServiceImpl implements GraphService {


    @Autowired
    GraphRepositoryImpl graphRepository;
    @Autowired
    CanvasBoardRepository canvasBoardRepository;
    @Autowired
    CanvasFolderRepository canvasFolderRepository;
    @Autowired
    private WorkSpaceRepository workSpaceRepository;
    @Autowired
    private SessionRepository sessionRepository;
    @Autowired
    private SolutionBoardRepository solutionBoardRepository;

    private static final Logger LOGGER = LoggerFactory.getLogger(GraphServiceImpl.class);
    @Autowired
    private MongoTemplate mongoTemplate;
    @Autowired
    private CollaborationTypeRepository collaborationTypeRepository;
    @Autowired
    private TeamRepository teamRepository;


    @Override
    public CanvasBoard updateBoard(Map board) {

        try {
            Boolean setupAssociations = (Boolean) board.get("setupAssociations");
            CanvasBoard canvasBoard = canvasBoardRepository.findOne((String) board.get("id").toString());
            canvasBoard.setTitle(board.get("title").toString());
            if (PropertyValidator.isValid(board.get("description"))) {
                canvasBoard.setDescription(board.get("description").toString());
            }
            if (PropertyValidator.isValid(board.get("backgroundColor"))) {
                canvasBoard.setBackgroundColor(board.get("backgroundColor").toString());
            }
            if (PropertyValidator.isValid(board.get("backgroundPattern"))) {
                canvasBoard.setBackgroundPattern(board.get("backgroundPattern").toString());
            }
            CanvasBoard boardToBeMoved = new CanvasBoard();
            if (PropertyValidator.isValid(board.get("selectedFolderId"))) {

                canvasBoard.setFolderId(board.get("selectedFolderId").toString());

                CanvasFolder targetFolder = canvasFolderRepository.findOne((String) board.get("selectedFolderId").toString());
                CanvasFolder currentFolder = canvasFolderRepository.findOne((String) board.get("currentFolderId").toString());

                if (PropertyValidator.isValid(currentFolder.getCanvasBoard())) {
                    for (CanvasBoard board1 : currentFolder.getCanvasBoard()) {
                        if (board1.getId().equals((String) board.get("id").toString())) {
                            boardToBeMoved = board1;
                        }
                    }
                }

                currentFolder.getCanvasBoard().remove(boardToBeMoved);

                if (!PropertyValidator.isValid(targetFolder.getCanvasBoard())) {

                    List<CanvasBoard> boards = new ArrayList();
                    targetFolder.setCanvasBoard(boards);
                }
                targetFolder.getCanvasBoard().add(boardToBeMoved);
                canvasFolderRepository.save(targetFolder);
                canvasFolderRepository.save(currentFolder);
            }

            if (!PropertyValidator.isValid(setupAssociations)) {
                setupBoardAssociations(canvasBoard, board);
            }

            if (PropertyValidator.isValid(canvasBoard.getCreatedOn())) {
                canvasBoard.setCreatedOn(canvasBoard.getCreatedOn());
            }

            if (PropertyValidator.isValid(canvasBoard.getCreatedBy())) {
                canvasBoard.setCreatedBy(canvasBoard.getCreatedBy());
            }

            canvasBoardRepository.save(canvasBoard);
            return canvasBoard;
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return null;
        }
    }

    private void setupBoardAssociations(CanvasBoard canvasBoard, Map board) {

        Object sessionIdObj = board.get("sessionId");
        List<String> sessionIds = new ArrayList<>();
        if (sessionIdObj instanceof List) {
            sessionIds = (List<String>) sessionIdObj;
        } else if (sessionIdObj instanceof String) {
            sessionIds.add((String) sessionIdObj);
        }
        if (!sessionIds.isEmpty()) {
            final List<Session> fetchedSessions = sessionRepository.findByIdIn(sessionIds);
            canvasBoard.setSession(fetchedSessions);
        } else {
            canvasBoard.setSession(Collections.emptyList());
        }
        Object solutionIdObj = board.get("solutionId");
        List<String> solutionIds = new ArrayList();
        if (solutionIdObj instanceof List) {
            solutionIds = (List<String>) solutionIdObj;
        } else if (solutionIdObj instanceof String) {
            solutionIds.add((String) solutionIdObj);
        }
        if (!solutionIds.isEmpty()) {
            final List<SolutionBoard> fetchedSolutionBoards = solutionBoardRepository.findByIdIn(solutionIds);
            canvasBoard.setSolutionBoard(fetchedSolutionBoards);
        } else {
            canvasBoard.setSolutionBoard(Collections.emptyList());
        }
        Object workSpaceIdObj = board.get("workSpaceId");
        List<String> workSpaceIds = new ArrayList();
        if (workSpaceIdObj instanceof List) {
            workSpaceIds = (List<String>) workSpaceIdObj;
        } else if (workSpaceIdObj instanceof String) {
            workSpaceIds.add((String) workSpaceIdObj);
        }
        if (!workSpaceIds.isEmpty()) {
            final List<WorkSpace> fetchedWorkSpaces = workSpaceRepository.findByIdIn(workSpaceIds);
            canvasBoard.setWorkSpaces(fetchedWorkSpaces);
        } else {
            canvasBoard.setWorkSpaces(Collections.emptyList());
        }

        if (PropertyValidator.isValid(board.get("piInspectAndAdapt"))) {
            final Object piInspectAndAdaptObj = board.get("piInspectAndAdapt");
            List<String> piInspectAndAdaptList = new ArrayList<>();
            if (piInspectAndAdaptObj instanceof List) {
                piInspectAndAdaptList = (List<String>) piInspectAndAdaptObj;
            } else if (piInspectAndAdaptObj instanceof String) {
                piInspectAndAdaptList.add((String) piInspectAndAdaptObj);
            }
            canvasBoard.setPiInspectAndAdapt(piInspectAndAdaptList);
        } else {
            canvasBoard.setPiInspectAndAdapt(Collections.emptyList());
        }

        if (PropertyValidator.isValid(board.get("piTeamArea"))) {
            final Object piTeamAreaObj = board.get("piTeamArea");
            if (piTeamAreaObj instanceof Map) {
                final Map<String, List<String>> piTeamAreaMap = (Map<String, List<String>>) piTeamAreaObj;
                final List<String> teamList = piTeamAreaMap.values().stream().flatMap(List::stream).distinct().collect(Collectors.toList());
                canvasBoard.setAssociatedTeams(teamList);
                canvasBoard.setPiTeamArea(piTeamAreaMap);
            }
        } else {
            canvasBoard.setAssociatedTeams(Collections.emptyList());
            canvasBoard.setPiTeamArea(new HashMap());
        }
        final Map<String, String> context = (Map) board.get("context");
        final Object collaborationType = board.get("type");
        final Object defaultOrigin = board.get("defaultOrigin");
        if (PropertyValidator.isValid(collaborationType)) {
            final String typeId = collaborationType.toString();
            setupCollaborationType(defaultOrigin, context, typeId, canvasBoard, collaborationType);
        }
    }

    private void setupCollaborationType(Object defaultOrigin, Map<String, String> context, String typeId, CanvasBoard canvasBoard, Object collaborationType) {
        boolean typeSet = false;
        if (!typeSet) {
            typeSet = setUpSessionAssociationType(defaultOrigin, context, typeId, canvasBoard, collaborationType);
        }
        if (!typeSet) {
            typeSet = setUpSolutionAssociationType(defaultOrigin, context, typeId, canvasBoard, collaborationType);
        }
        if (!typeSet) {
            typeSet = setUpWorkspaceAssociationType(defaultOrigin, context, typeId, canvasBoard, collaborationType);
        }
        if (!typeSet) {
            setUpCustomAssociationType(canvasBoard, collaborationType);
        }
    }

    private boolean setUpSessionAssociationType(Object defaultOrigin, Map<String, String> context, String typeId, CanvasBoard canvasBoard, Object collaborationType) {
        if (PropertyValidator.isValid(defaultOrigin) && "sessionTeam".equals(defaultOrigin.toString())) {
            String sessionId = context.get("session");
            final Team team = teamRepository.findTeamById(typeId);
            final Query query = new Query();
            query.addCriteria(Criteria.where("defaultOrigin").is(defaultOrigin.toString()).and("teams." + sessionId).is(team.getId()));
            CollaborationType collabType = mongoTemplate.findOne(query, CollaborationType.class);
            if (!PropertyValidator.isValid(collabType)) {
                List<String> teams = new ArrayList<>();
                teams.add(team.getId());
                collabType = new CollaborationType();
                collabType.setTitle(team.getTitle());
                collabType.setDefaultOrigin(defaultOrigin.toString());
                Map<String, List<String>> teamsMap = new HashMap<>();
                teamsMap.put(sessionId, teams);
                collabType.setTeams(teamsMap);
                collabType = collaborationTypeRepository.save(collabType);
            }
            canvasBoard.setCollaborationType(collabType);
            return true;
        } else if (PropertyValidator.isValid(defaultOrigin) && "session".equals(defaultOrigin.toString())) {
            final Query query = new Query();
            query.addCriteria(Criteria.where("title").is(collaborationType.toString()).and("defaultOrigin").is(defaultOrigin.toString()));
            CollaborationType collabType = mongoTemplate.findOne(query, CollaborationType.class);
            if (!PropertyValidator.isValid(collabType)) {
                collabType = new CollaborationType();
                collabType.setTitle(collaborationType.toString());
                collabType.setDefaultOrigin(defaultOrigin.toString());
                collabType = collaborationTypeRepository.save(collabType);
            }
            canvasBoard.setCollaborationType(collabType);
            return true;
        } else if ("inspect".equals(typeId)) {
            final Query query = new Query();
            query.addCriteria(Criteria.where("title").is("Inspect and Adapt").and("defaultOrigin").is("sessionInspect"));
            CollaborationType collabType = mongoTemplate.findOne(query, CollaborationType.class);
            if (!PropertyValidator.isValid(collabType)) {
                collabType = new CollaborationType();
                collabType.setTitle("Inspect and Adapt");
                collabType.setDefaultOrigin("sessionInspect");
                collabType = collaborationTypeRepository.save(collabType);
            }
            canvasBoard.setCollaborationType(collabType);
            return true;
        }
        return false;
    }

    private boolean setUpSolutionAssociationType(Object defaultOrigin, Map<String, String> context, String typeId, CanvasBoard canvasBoard, Object collaborationType) {
        if (PropertyValidator.isValid(defaultOrigin) && "solution".equals(defaultOrigin.toString())) {
            final Query query = new Query();
            query.addCriteria(Criteria.where("title").is(collaborationType.toString()).and("defaultOrigin").is(defaultOrigin.toString()));
            CollaborationType collabType = mongoTemplate.findOne(query, CollaborationType.class);
            if (!PropertyValidator.isValid(collabType)) {
                collabType = new CollaborationType();
                collabType.setTitle(collaborationType.toString());
                collabType.setDefaultOrigin(defaultOrigin.toString());
                collabType = collaborationTypeRepository.save(collabType);
            }
            canvasBoard.setCollaborationType(collabType);
            return true;
        } else if (PropertyValidator.isValid(defaultOrigin) && "solutionPiBoard".equals(defaultOrigin.toString())) {
            String solutionId = context.get("solution");
            String sessionId = typeId;
            Session session = sessionRepository.findById(sessionId);
            final Query query = new Query();
            query.addCriteria(Criteria.where("defaultOrigin").is(defaultOrigin.toString()).and("session").in(sessionId));
            CollaborationType collabType = mongoTemplate.findOne(query, CollaborationType.class);
            if (!PropertyValidator.isValid(collabType)) {
                collabType = new CollaborationType();
                collabType.setTitle(session.getTitle());
                collabType.setDefaultOrigin(defaultOrigin.toString());
                collabType.setSessions(Arrays.asList(session));
                List<SolutionBoard> solutionBoards = solutionBoardRepository.findByIdIn(Arrays.asList(solutionId));
                collabType.setSolutionBoards(solutionBoards);
                collabType = collaborationTypeRepository.save(collabType);
            }
            canvasBoard.setCollaborationType(collabType);
            return true;
        }
        return false;
    }

    private boolean setUpWorkspaceAssociationType(Object defaultOrigin, Map<String, String> context, String typeId, CanvasBoard canvasBoard, Object collaborationType) {
        if (PropertyValidator.isValid(defaultOrigin) && "workspace".equals(defaultOrigin.toString())) {
            String workspaceKey = context.get("workspace");
            CollaborationType collabType = null;
            if ("general".equals(collaborationType)) {
                final Query query = new Query();
                query.addCriteria(Criteria.where("title").is("general").and("defaultOrigin").is("workspace"));
                collabType = mongoTemplate.findOne(query, CollaborationType.class);
                if (!PropertyValidator.isValid(collabType)) {
                    collabType = new CollaborationType();
                    collabType.setTitle("general");
                    collabType.setDefaultOrigin("workspace");
                    collabType = collaborationTypeRepository.save(collabType);
                }
            }
            canvasBoard.setCollaborationType(collabType);
            return true;
        } else if (PropertyValidator.isValid(defaultOrigin) && "workspacePiBoard".equals(defaultOrigin.toString())) {
            String collectionKey = context.get("workspace");
            String sessionId = typeId;
            Session session = sessionRepository.findById(sessionId);
            final Query query = new Query();
            query.addCriteria(Criteria.where("defaultOrigin").is(defaultOrigin.toString()).and("sessions").in(sessionId));
            CollaborationType collabType = mongoTemplate.findOne(query, CollaborationType.class);
            if (!PropertyValidator.isValid(collabType)) {
                collabType = new CollaborationType();
                collabType.setTitle(session.getTitle());
                collabType.setDefaultOrigin(defaultOrigin.toString());
                collabType.setSessions(Arrays.asList(session));
                WorkSpace workSpace = workSpaceRepository.findByKey(collectionKey);
                collabType.setWorkSpaces(Arrays.asList(workSpace));
                collabType = collaborationTypeRepository.save(collabType);
            }
            canvasBoard.setCollaborationType(collabType);
            return true;
        } else if (PropertyValidator.isValid(defaultOrigin) && "workspaceSolutionBoard".equals(defaultOrigin.toString())) {
            String collectionKey = context.get("workspace");
            String solutionId = typeId;
            SolutionBoard solutionBoard = solutionBoardRepository.findById(solutionId);
            final Query query = new Query();
            query.addCriteria(Criteria.where("defaultOrigin").is(defaultOrigin.toString()).and("solutionBoards").in(solutionId));
            CollaborationType collabType = mongoTemplate.findOne(query, CollaborationType.class);
            if (!PropertyValidator.isValid(collabType)) {
                collabType = new CollaborationType();
                collabType.setTitle(solutionBoard.getTitle());
                collabType.setDefaultOrigin(defaultOrigin.toString());
                collabType.setSolutionBoards(Arrays.asList(solutionBoard));
                WorkSpace workSpace = workSpaceRepository.findByKey(collectionKey);
                collabType.setWorkSpaces(Arrays.asList(workSpace));
                collabType = collaborationTypeRepository.save(collabType);
            }
            canvasBoard.setCollaborationType(collabType);
            return true;
        }
        return false;
    }

    private void setUpCustomAssociationType(CanvasBoard canvasBoard, Object collaborationType) {
        Optional<CollaborationType> collaborationTypeOptional = collaborationTypeRepository.findById((String) collaborationType);
        CollaborationType collabType = collaborationTypeOptional.get();
        canvasBoard.setCollaborationType(collabType);
    }

    @Override
    public String addThumbnailPath(String bitmap, String boardId) {
        final CanvasBoard canvasBoard = canvasBoardRepository.findOne(boardId);
        canvasBoard.setThumbnailPath("thumbnail_" + canvasBoard.getId() + ".png");
        Attachment attachmentVO = new Attachment();
        try {
            byte[] bytes = Base64.getDecoder().decode(new String(bitmap.substring(bitmap.indexOf(",") + 1)).getBytes("UTF-8"));
            attachmentVO.setAttachmentData(bytes);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        attachmentVO.setFilepath(canvasBoard.getThumbnailPath());
        S3Utils.uploadFile(attachmentVO);
        canvasBoardRepository.save(canvasBoard);
        return canvasBoard.getId();
    }

    @Override
    public String uploadImageToS3(String data) {
        String path = "graphNode" + UUID.randomUUID().toString() + ".png";

        Attachment attachmentVO = new Attachment();
        try {
            byte[] bytes = Base64.getDecoder().decode(new String(data.substring(data.indexOf(",") + 1)).getBytes("UTF-8"));
            attachmentVO.setAttachmentData(bytes);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        attachmentVO.setFilepath(path);
        S3Utils.uploadFile(attachmentVO);
        return path;
    }

    @Override
    public CanvasFolder updateFolder(Map folder) {
        CanvasFolder canvasFolder = canvasFolderRepository.findOne((String) folder.get("id").toString());
        canvasFolder.setTitle(folder.get("title").toString());
        canvasFolderRepository.save(canvasFolder);
        return canvasFolder;
    }

    @Override
    public String updateBoardUrl(String id, String url) {
        CanvasBoard canvasBoard = canvasBoardRepository.findOne(id);
        canvasBoard.setUrl(url);
        canvasBoardRepository.save(canvasBoard);
        return canvasBoard.getId();
    }


    @Override
    public List updateNode(HashMap<String, Object> params) {
        List<Map> updatedNode = new ArrayList<Map>();
        final ObjectMapper Mapper = new ObjectMapper();
        final List<Map> items = (List) params.get("items");
        items.forEach(node -> {
            if (PropertyValidator.isValid(node.get("reactions"))) {
                ArrayList<LinkedHashMap<String, Object>> reactions = (ArrayList<LinkedHashMap<String, Object>>) node.get("reactions");
                if (PropertyValidator.isValid(reactions)) {
                    final ArrayList<LinkedHashMap<String, Object>> _reactions = new ArrayList<>();
                    reactions.forEach(reaction -> {
                        final ArrayList<LinkedHashMap<String, Object>> users = (ArrayList<LinkedHashMap<String, Object>>) reaction.get("users");
                        if (PropertyValidator.isValid(users)) {
                            _reactions.add(reaction);
                            // Replace each user with a DBRef to the user collection
                            users.forEach(user -> {

                                String userid = (String) user.get("id");
                                user.clear();
                                user.put("$ref", "user");
                                user.put("$id", new ObjectId(userid));
                            });
                        }
                        reaction.put("users", users);
                    });
                }
            }
            updatedNode.add(node);
        });
        params.put("items", items);
        return graphRepository.updateNode(params);
    }
}
