package com.bradevan.safe.service;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bradevan.safe.config.AppConfig;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.PushResponse;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.repository.BaseItemRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.utils.MongoSyncUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Service
public class ObjectiveServiceImpl implements ObjectiveService {

  private static final Logger LOGGER = LoggerFactory.getLogger(ObjectiveServiceImpl.class);

  @Autowired
  private BaseItemRepository baseItemRepository;

  @Autowired
  private MongoTemplate mongoTemplate;

  @Autowired
  private PushResponseRepository pushResponseRepository;

  @Autowired
  private AppConfig.MongoConfig mongoConfig;

  @Override
  public HashMap<String, Object> fetchObjGroupsWithLinkedItems(
      List<BaseItem> objectiveGroupList, List<BaseItemLink> objectiveAndOkrBaseItemLinks) {
    HashMap<String, Object> activeBoardItemsMap = new HashMap<>();
    HashMap<String, Object> objAndKrLinkedItemsMap = new HashMap<>();
    activeBoardItemsMap = this.fetchLinkedItems(null, objectiveAndOkrBaseItemLinks);
    Map<String, Item> linkedItemsByItemId = new HashMap<String, Item>();
    Map<String, Item> linkedItemsByJiraKeyOrTfsId = new HashMap<String, Item>();
    List<Item> linkedItems = (List<Item>) activeBoardItemsMap.get("linkedItems");
    if (PropertyValidator.isValid(linkedItems)) {
      Map<String, Integer> baseItemLinkOrder = new HashMap<>();
      for (int i = 0; i < objectiveAndOkrBaseItemLinks.size(); i++) {
        BaseItemLink baseItemLink = objectiveAndOkrBaseItemLinks.get(i);
        baseItemLinkOrder.put(baseItemLink.getItemId(), i);
      }
      // Items are ordered by the index of their first-level link. When two links share an itemId
      // the later index wins, so links [a, b, a] give b=1, a=2 and put b before a. Items with no
      // matching link sort last.
      linkedItems.sort(Comparator.comparingInt(
          item1 -> baseItemLinkOrder.getOrDefault(item1.getId(), Integer.MAX_VALUE)));
      activeBoardItemsMap.put("linkedItems", linkedItems);
    }
    for (Item item : linkedItems) {
      linkedItemsByItemId.put(item.getId(), item);
      // An item with both keys is indexed only under its Jira key. A later item with the same key
      // replaces the earlier one.
      if (PropertyValidator.isValid(item.getJiraKey())) {
        linkedItemsByJiraKeyOrTfsId.put(item.getJiraKey(), item);
      } else if (PropertyValidator.isValid(item.getTfsId())) {
        linkedItemsByJiraKeyOrTfsId.put(item.getTfsId(), item);
      }
    }

    for (BaseItem objGrp : objectiveGroupList) {
      if (PropertyValidator.isValid(objGrp.getBaseItemList())) {
        for (BaseItem obj : objGrp.getBaseItemList()) {
          this.setLinkedItemsMapForOkr(obj, linkedItemsByItemId,
              linkedItemsByJiraKeyOrTfsId, objAndKrLinkedItemsMap);
        }
      }
    }

    return objAndKrLinkedItemsMap;
  }

  public void setLinkedItemsMapForOkr(BaseItem obj, Map<String, Item> linkedItemsByItemId,
      Map<String, Item> linkedItemsByJiraKeyOrTfsId,
      HashMap<String, Object> objAndKrLinkedItemsMap) {
    // Only the first visit of an objective id is processed. A repeat visit also skips that
    // objective's key results.
    if (!PropertyValidator.isValid(objAndKrLinkedItemsMap.get(obj.getId()))) {
      HashMap<String, Object> objectiveLinkedItemsMap = new HashMap<>();
      List<Item> objLinkedItems = new ArrayList<>();
      List<String> objLinkedItemIds = new ArrayList<>();
      Map<String, Object> objLinkedItemsById = new HashMap<>();

      // Nulls are dropped and links sorted by sequence, so output lists follow sequence order.
      // Every remaining link needs a sequence, because a null one makes the comparator throw
      // NullPointerException. The cleaned list replaces the objective's own.
      List<BaseItemLink> links = obj.getBaseItemLinks().stream().filter(Objects::nonNull)
          .sorted(Comparator.comparing(BaseItemLink::getSequence)).collect(Collectors.toList());
      obj.setBaseItemLinks(links);

      if (PropertyValidator.isValid(obj.getBaseItemLinks())) {
        for (BaseItemLink baseItemLink : obj.getBaseItemLinks()) {
          // Archived links and links without an itemId contribute nothing, not even their id.
          if (PropertyValidator.isValid(baseItemLink.getItemId()) && !baseItemLink.isArchive()) {
            objLinkedItemIds.add(baseItemLink.getItemId());
            Boolean itemAdded = false;
            Item item = linkedItemsByItemId.get(baseItemLink.getItemId());
            if (PropertyValidator.isValid(item)) {
              objLinkedItems.add(item);
              itemAdded = true;
            }
            // Fallback used only when the itemId is not among the fetched items. It resolves the
            // item through the Jira key or TFS id stored in the link's raw linkedItemById data.
            if (PropertyValidator.isValid(baseItemLink.getLinkedItemById()) && !itemAdded) {
              Map<String, Object> linkedItemById =
                  (HashMap<String, Object>) baseItemLink.getLinkedItemById();
              String key = "";
              // Only the first value is read. With several entries, HashMap iteration decides
              // which one that is.
              ArrayList<Object> linkedItemByIdValues =
                  linkedItemById.values().stream().collect(Collectors.toCollection(ArrayList::new));
              if (PropertyValidator.isValid(linkedItemById) && !PropertyValidator.isValid(item)) {
                if (PropertyValidator.isValid(linkedItemByIdValues.get(0))) {
                  Map<String, Object> linkedItemValue =
                      (HashMap<String, Object>) linkedItemByIdValues.get(0);
                  if (PropertyValidator.isValid(linkedItemValue.get("jiraKey"))) {
                    key = (String) linkedItemValue.get("jiraKey");
                  } else if (PropertyValidator.isValid(linkedItemValue.get("tfsId"))) {
                    key = (String) linkedItemValue.get("tfsId");
                  }
                }

                item = linkedItemsByJiraKeyOrTfsId.get(key);
              }

              if (PropertyValidator.isValid(item)) {
                // The resolved item counts as already present when its id, origin id or
                // duplicate-of id is a key of the raw map. This stops the raw entries being copied
                // below.
                itemAdded = PropertyValidator.isValid(linkedItemById.get(item.getId()))
                    || PropertyValidator.isValid(linkedItemById.get(item.getOriginItemId()))
                    || PropertyValidator.isValid(linkedItemById.get(item.getDuplicateOfId()));
              }

              // Unresolved links keep their raw linkedItemById entries in linkedItemsById, so they
              // stay visible without a fetched item.
              if (item != null && PropertyValidator.isValid(key)
                  && (key.equals(item.getTfsId()) || key.equals(item.getJiraKey()))) {
                objLinkedItems.add(item);
              } else if (!itemAdded) {
                objLinkedItemsById.putAll(baseItemLink.getLinkedItemById());
              }
            }

            // The link's embedded linkedItem is appended only when PropertyValidator accepts the
            // list collected so far.
            if (PropertyValidator.isValid(objLinkedItems)
                && PropertyValidator.isValid(baseItemLink.getLinkedItem())) {
              objLinkedItems.add(baseItemLink.getLinkedItem());
            }
          }
        }
        // Results are stored twice: in the shared map under the objective id and on the objective
        // itself.
        objectiveLinkedItemsMap.put("linkedItems", objLinkedItems);
        objectiveLinkedItemsMap.put("linkedItemsIds", objLinkedItemIds);
        objectiveLinkedItemsMap.put("linkedItemsById", objLinkedItemsById);
        objAndKrLinkedItemsMap.put(obj.getId(), objectiveLinkedItemsMap);
        obj.setLinkedItems(objLinkedItems);
        obj.setLinkedItemsIds(objLinkedItemIds);
        obj.setLinkedItemsById(objLinkedItemsById);
      }

      // Key results follow the same rules one level down. Their own children are not visited. A
      // key result without links gets no map entry.
      if (PropertyValidator.isValid(obj.getBaseItemList())) {
        for (BaseItem kr : obj.getBaseItemList()) {
          HashMap<String, Object> krLinkedItemsMap = new HashMap<>();
          List<Item> krLinkedItems = new ArrayList<>();
          List<String> krLinkedItemIds = new ArrayList<>();
          Map<String, Object> krLinkedItemsById = new HashMap<>();
          if (PropertyValidator.isValid(kr.getBaseItemLinks())) {
            kr.setBaseItemLinks(
                kr.getBaseItemLinks().stream().filter(Objects::nonNull).collect(Collectors.toList()));
            kr.getBaseItemLinks().sort(Comparator.comparing(BaseItemLink::getSequence));
            for (BaseItemLink baseItemLink : kr.getBaseItemLinks()) {
              if (PropertyValidator.isValid(baseItemLink.getItemId()) && !baseItemLink.isArchive()) {
                krLinkedItemIds.add(baseItemLink.getItemId());
                Boolean itemAdded = false;
                Item item = linkedItemsByItemId.get(baseItemLink.getItemId());
                if (PropertyValidator.isValid(item)) {
                  krLinkedItems.add(item);
                  itemAdded = true;
                }
                if (PropertyValidator.isValid(baseItemLink.getLinkedItemById()) && !itemAdded) {
                  Map<String, Object> linkedItemById =
                      (HashMap<String, Object>) baseItemLink.getLinkedItemById();
                  String key = "";
                  ArrayList<Object> linkedItemByIdValues = linkedItemById.values().stream()
                      .collect(Collectors.toCollection(ArrayList::new));
                  if (PropertyValidator.isValid(linkedItemById) && !PropertyValidator.isValid(item)) {
                    if (PropertyValidator.isValid(linkedItemByIdValues.get(0))) {
                      Map<String, Object> linkedItemValue =
                          (HashMap<String, Object>) linkedItemByIdValues.get(0);
                      if (PropertyValidator.isValid(linkedItemValue.get("jiraKey"))) {
                        key = (String) linkedItemValue.get("jiraKey");
                      } else if (PropertyValidator.isValid(linkedItemValue.get("tfsId"))) {
                        key = (String) linkedItemValue.get("tfsId");
                      }
                    }

                    item = linkedItemsByJiraKeyOrTfsId.get(key);
                  }

                  if (PropertyValidator.isValid(item)) {
                    itemAdded = PropertyValidator.isValid(linkedItemById.get(item.getId()))
                        || PropertyValidator.isValid(linkedItemById.get(item.getOriginItemId()))
                        || PropertyValidator.isValid(linkedItemById.get(item.getDuplicateOfId()));
                  }

                  if (item != null && PropertyValidator.isValid(key)
                      && (key.equals(item.getTfsId()) || key.equals(item.getJiraKey()))) {
                    krLinkedItems.add(item);
                  } else if (!itemAdded) {
                    krLinkedItemsById.putAll(baseItemLink.getLinkedItemById());
                  }
                }

                if (PropertyValidator.isValid(krLinkedItems)
                    && PropertyValidator.isValid(baseItemLink.getLinkedItem())) {
                  krLinkedItems.add(baseItemLink.getLinkedItem());
                }
              }
            }
            krLinkedItemsMap.put("linkedItems", krLinkedItems);
            krLinkedItemsMap.put("linkedItemsIds", krLinkedItemIds);
            krLinkedItemsMap.put("linkedItemsById", krLinkedItemsById);
            objAndKrLinkedItemsMap.put(kr.getId(), krLinkedItemsMap);
            kr.setLinkedItems(krLinkedItems);
            kr.setLinkedItemsIds(krLinkedItemIds);
            kr.setLinkedItemsById(krLinkedItemsById);
          }
        }
      }
    }

  }

  private BaseItem fetchObjective(Boolean isSolutionBoard, String id, Boolean isOkrEnabled,
      Optional<String> requestId, Boolean isMockingMode) {
    BaseItem objective = new BaseItem();
    ArrayList<ObjectId> objectiveIds = new ArrayList<>();
    List<BaseItemLink> objectiveAndOkrBaseItemLinks = new ArrayList<>();
    // Returns whatever findOne gave when the objective is not found, before any other work.
    objective = baseItemRepository.findOne(id);
    if (!PropertyValidator.isValid(objective)) {
      return objective;
    }
    if (PropertyValidator.isValid(objective.getStatus())) {
      // The status is rebuilt from id, title, color and category only. Any other status field is
      // dropped.
      Status status = new Status(objective.getStatus().getId(), objective.getStatus().getTitle(),
          objective.getStatus().getColor(), objective.getStatus().getCategory());
      objective.setStatus(status);
    }
    Map<String, BaseItem> objectiveMappedByGroup = new HashMap<String, BaseItem>();
    List<BaseItemLink> linksToRemove = new ArrayList<BaseItemLink>();
    List<BaseItemLink> links = objective.getBaseItemLinks().stream().filter(Objects::nonNull)
        .collect(Collectors.toList());
    objective.setBaseItemLinks(links);
    // Only the null-free link list is persisted here. The saved instance is used from now on.
    objective = baseItemRepository.save(objective);

    for (BaseItemLink link : objective.getBaseItemLinks()) {
      if (!PropertyValidator.isValid(link)) {
        continue;
      }
      if (PropertyValidator.isValid(link.getItemId())) {
        objectiveAndOkrBaseItemLinks.add(link);
      }
      // Links to other objectives become children of this objective. Parent, group, OKR, backlog
      // and ART links are excluded.
      if (PropertyValidator.isValid(link.getBaseItemId()) && !link.isArchive()
          && PropertyValidator.isValid(link.getLinkType())
          && !link.getLinkType().equals(EnumKendis.PARENT_GROUP_OBJECTIVE.getCode())
          && !link.getLinkType().equals(EnumKendis.CHILD_OKR.getCode())
          && !link.getLinkType().equals(EnumKendis.PARENT_OBJECTIVE.getCode())
          && !link.getLinkType().equals(EnumKendis.BACKLOG_ITEM.getCode())
          && !EnumKendis.ART_LINK_OBJECTIVE.getCode().equals(link.getLinkType())) {
        objectiveMappedByGroup.put(link.getBaseItemId(), objective);
        // new ObjectId throws IllegalArgumentException unless baseItemId is a 24-character hex
        // string.
        objectiveIds.add(new ObjectId(link.getBaseItemId()));
      }
      if (link.isArchive()) {
        linksToRemove.add(link);
      }
    }

    // Archived links are removed only in memory after the save, so the stored document still holds
    // them.
    if (linksToRemove.size() > 0) {
      objective.getBaseItemLinks().removeAll(linksToRemove);
    }

    // Children arrive sorted by sequence and are appended to the objective in that order. Their
    // item links join the objective's, so one fetchLinkedItems call serves both.
    List<BaseItem> objectivesList = this.loadObjectivesByBaseItemId(objectiveIds);
    objectivesList.forEach((BaseItem obj) -> {
      if (PropertyValidator.isValid(obj.getStatus())) {
        Status status = new Status(obj.getStatus().getId(), obj.getStatus().getTitle(),
            obj.getStatus().getColor(), obj.getStatus().getCategory());
        obj.setStatus(status);
      }

      // Every value in objectiveMappedByGroup is this objective, so each child is attached here.
      this.setBaseItemInParent(objectiveMappedByGroup.get(obj.getId()), obj);
      if (PropertyValidator.isValid(obj.getBaseItemLinks())) {
        obj.getBaseItemLinks().forEach(link -> {
          if (PropertyValidator.isValid(link) && PropertyValidator.isValid(link.getItemId())) {
            objectiveAndOkrBaseItemLinks.add(link);
          }
        });
      }
    });

    List<BaseItemLink> objectiveBaseItemLinks = this.findByBaseItemId(objective.getId());
    List<BaseItem> selectedLinkedGroups =
        baseItemRepository.findGroupsByBaseItemLinksIn(objectiveBaseItemLinks);
    objective.setSelectedLinkedGroups(selectedLinkedGroups);

    // Mocking mode computes through calculationForSingleItem. With a request id, linked items are
    // built in the background and delivered through a push response. Otherwise they are built
    // synchronously onto the objective.
    if (!isMockingMode) {
      if (PropertyValidator.isValid(requestId) && requestId.isPresent()) {
        this.fetchObjectiveWithLinkedItemsInThread(objective, objectiveAndOkrBaseItemLinks,
            requestId);
      } else {
        this.fetchObjectiveWithLinkedItems(objective, objectiveAndOkrBaseItemLinks);
      }
    } else {
      this.calculationForSingleItem(objective, requestId);
    }
    return objective;
  }

  private void fetchObjectiveWithLinkedItemsInThread(BaseItem objective,
      List<BaseItemLink> objectiveAndOkrBaseItemLinks, Optional<String> requestId) {
    // The new thread sets linked items on the same objective instance that fetchObjective returns
    // to its caller.
    Thread thread = new Thread(new Runnable() {

      @Override
      public void run() {

        HashMap<String, Object> responseData = new HashMap<String, Object>();
        HashMap<String, Object> objAndKrLinkedItemsMap = new HashMap<>();
        // With no objective or links, an empty map is still stored, so the polling side always
        // receives a completed response.
        if (PropertyValidator.isValid(objective)
            && PropertyValidator.isValid(objectiveAndOkrBaseItemLinks)) {
          objAndKrLinkedItemsMap =
              fetchObjectiveWithLinkedItems(objective, objectiveAndOkrBaseItemLinks);
        }

        ObjectMapper mapper = new ObjectMapper();
        try {
          responseData.put("objAndKrLinkedItemsMap", objAndKrLinkedItemsMap);
          responseData.put("metaMap", "{}");
          PushResponse pushResponse = new PushResponse();
          if (requestId.isPresent()) {
            pushResponse.setRequestId(requestId.get());
          }
          pushResponse.setResponseCompleted(Boolean.TRUE);
          // The payload is stored under a random UUID and the push response carries only that key.
          // The data is written before the response is saved, so a completed response never points
          // at missing content.
          String fileReferenceKey = UUID.randomUUID().toString();
          pushResponse.setFileReferenceKey(fileReferenceKey);
          LOGGER.debug("1. file storage for okr linked items polling");
          // NON_NULL leaves null fields out of the stored JSON.
          mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
          MongoSyncUtils.storeData(fileReferenceKey, mapper.writeValueAsString(responseData),
              mongoConfig);
          pushResponse.setContentType("String");
          LOGGER.debug("2. file storage for okr linked items polling");
          pushResponseRepository.save(pushResponse);
          LOGGER.debug("3. polling saved");
        } catch (Exception e) {
          LOGGER.error(StringUtils.getTraceString(e));
          responseData = new HashMap<>();
          // On failure a completed response without a file key is saved, so polling ends instead
          // of waiting.
          PushResponse pushResponse = new PushResponse();
          pushResponse.setRequestId(requestId.get());
          pushResponse.setResponseCompleted(Boolean.TRUE);
          pushResponseRepository.save(pushResponse);
        }
      }
    });
    thread.start();
  }

  private HashMap<String, Object> fetchObjectiveWithLinkedItems(BaseItem objective,
      List<BaseItemLink> objectiveAndOkrBaseItemLinks) {
    HashMap<String, Object> activeBoardItemsMap = new HashMap<>();
    HashMap<String, Object> objAndKrLinkedItemsMap = new HashMap<>();
    // Unlike the group variant, fetched items keep the order fetchLinkedItems returned.
    activeBoardItemsMap = this.fetchLinkedItems(null, objectiveAndOkrBaseItemLinks);

    Map<String, Item> linkedItemsByItemId = new HashMap<String, Item>();
    Map<String, Item> linkedItemsByJiraKeyOrTfsId = new HashMap<String, Item>();
    List<Item> linkedItems = (List<Item>) activeBoardItemsMap.get("linkedItems");
    for (Item item : linkedItems) {
      linkedItemsByItemId.put(item.getId(), item);
      if (PropertyValidator.isValid(item.getJiraKey())) {
        linkedItemsByJiraKeyOrTfsId.put(item.getJiraKey(), item);
      } else if (PropertyValidator.isValid(item.getTfsId())) {
        linkedItemsByJiraKeyOrTfsId.put(item.getTfsId(), item);
      }
    }

    this.setLinkedItemsMapForOkr(objective, linkedItemsByItemId, linkedItemsByJiraKeyOrTfsId,
        objAndKrLinkedItemsMap);

    return objAndKrLinkedItemsMap;
  }

  /**
   * Appends the key result to the parent's existing list, or starts a one-element list when there
   * is none. parent must not be null.
   */
  public void setBaseItemInParent(BaseItem parent, BaseItem keyResult) {
    List<BaseItem> baseItemList = parent.getBaseItemList();
    if (PropertyValidator.isValid(baseItemList) && baseItemList.size() > 0) {
      baseItemList.add(keyResult);
    } else {
      List<BaseItem> keyResults = new ArrayList<>();
      keyResults.add(keyResult);
      parent.setBaseItemList(keyResults);
    }
  }

  @Override
  public List<BaseItem> loadObjectivesByBaseItemId(List<ObjectId> baseItemIds) {
    Query query = new Query();
    // Objectives come back ascending by sequence, which fixes the order children are attached in.
    Sort sort = new Sort(Sort.Direction.ASC, "sequence");
    query.addCriteria(Criteria.where("_id").in(baseItemIds)).with(sort);
    return mongoTemplate.find(query, BaseItem.class);
  }

  @Override
  public List<BaseItemLink> loadBaseItemLinksBySessionIdAndType(Boolean isSolutionBoard,
      String sessionId) {
    List<String> linkTypeCodes = new ArrayList<String>();
    linkTypeCodes.add(EnumKendis.ART_LINK_OBJECTIVE.getCode());
    linkTypeCodes.add(EnumKendis.SESSION_LINK_OBJECTIVE.getCode());
    linkTypeCodes.add(EnumKendis.PARENT_GROUP_OBJECTIVE.getCode());
    linkTypeCodes.add(EnumKendis.CHILD_GROUP_OBJECTIVE.getCode());
    linkTypeCodes.add(EnumKendis.PARENT_OBJECTIVE.getCode());
    linkTypeCodes.add(EnumKendis.CHILD_OBJECTIVE.getCode());
    linkTypeCodes.add(EnumKendis.PARENT_OKR.getCode());
    linkTypeCodes.add(EnumKendis.CHILD_OKR.getCode());
    Query query = new Query();
    query.addCriteria(Criteria.where("archive").is(false));
    query.addCriteria(Criteria.where("linkType").in(linkTypeCodes));
    // Solution boards match on solutionId and other boards on sessionId. A null isSolutionBoard
    // throws on unboxing.
    if (isSolutionBoard) {
      query.addCriteria(Criteria.where("solutionId").is(sessionId));
    } else {
      query.addCriteria(Criteria.where("sessionId").is(sessionId));
    }
    return mongoTemplate.find(query, BaseItemLink.class);
  }

}
