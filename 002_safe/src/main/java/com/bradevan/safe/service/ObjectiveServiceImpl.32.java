package com.bradevan.safe.service;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.FieldTemplate;
import com.bradevan.safe.persistence.entity.Fields;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.repository.BaseItemLinkRepository;
import com.bradevan.safe.persistence.repository.BaseItemRepository;
import com.bradevan.safe.persistence.repository.FieldTemplateRepository;
import com.bradevan.safe.persistence.repository.FieldsRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Service
public class ObjectiveServiceImpl implements ObjectiveService {
  private static final Logger                                               LOGGER                       = LoggerFactory.getLogger(ObjectiveServiceImpl.class);

  @Autowired
  private BaseItemRepository                                                baseItemRepository;

  @Autowired
  private BaseItemLinkRepository                                            baseItemLinkRepository;

  @Autowired
  private FieldTemplateRepository                                           fieldTemplateRepository;

  @Autowired
  private FieldsRepository                                                  fieldsRepository;

  @Autowired
  private MongoTemplate                                                     mongoTemplate;

  public void fetchPIObjectives(List<ObjectId> objectiveIdsToFetch, Map<String, BaseItem> piObjectivesById) throws Exception {
    try {
      List<BaseItem> objList = loadObjectivesByBaseItemId(objectiveIdsToFetch);
      List<BaseItemLink> linksForItems = new ArrayList<>();
      if (PropertyValidator.isValid(objList)) {
        Map<String, BaseItem> krMappedByObjective = new HashMap<>();
        List<ObjectId> krIds = new ArrayList<>();
        objList.forEach(obj -> {
          if (PropertyValidator.isValid(obj.getStatus())) {
            // The status is rebuilt from only its id, title, color and category.
            Status status1 = new Status(obj.getStatus().getId(), obj.getStatus().getTitle(), obj.getStatus().getColor(), obj.getStatus().getCategory());
            obj.setStatus(status1);
          }
          obj.getBaseItemLinks().forEach(link -> {
            // Archived links and the three parent or child link types are never treated as key
            // results. Any other link type is, including a missing or empty one failing the check.
            if (PropertyValidator.isValid(link) && PropertyValidator.isValid(link.getBaseItemId()) && !link.isArchive()) {
              if (PropertyValidator.isValid(link.getLinkType()) && !link.getLinkType().equals(EnumKendis.PARENT_GROUP_OBJECTIVE.getCode()) && !link.getLinkType().equals(EnumKendis.CHILD_OKR.getCode()) && !EnumKendis.PARENT_OBJECTIVE.getCode().equalsIgnoreCase(link.getLinkType())) {
                krIds.add(new ObjectId(link.getBaseItemId()));
                // Keyed by key result id. If one key result is linked from several objectives,
                // only the last objective seen gets it attached.
                krMappedByObjective.put(link.getBaseItemId(), obj);
              }
            }
            // Item links are collected whatever their archive flag, unlike the key result links
            // above.
            if (PropertyValidator.isValid(link) && PropertyValidator.isValid(link.getItemId())) {
              linksForItems.add(link);
            }
          });
        });

        if (PropertyValidator.isValid(krIds)) {
          List<BaseItem> krList = loadObjectivesByBaseItemId(krIds);
          krList.forEach(kr1 -> {
            if (PropertyValidator.isValid(kr1.getStatus())) {
              Status status1 = new Status(kr1.getStatus().getId(), kr1.getStatus().getTitle(), kr1.getStatus().getColor(), kr1.getStatus().getCategory());
              kr1.setStatus(status1);
            }
            setBaseItemInParent(krMappedByObjective.get(kr1.getId()), kr1);

            kr1.getBaseItemLinks().forEach(link -> {
              if (PropertyValidator.isValid(link) && PropertyValidator.isValid(link.getItemId())) {
                linksForItems.add(link);
              }
            });
          });
        }

        HashMap<String, Object> activeBoardItemsMap = new HashMap<>();
        HashMap<String, Object> objAndKrLinkedItemsMap = new HashMap<>();

        // Linked items for objectives and key results are fetched in one call, after both lists of
        // links are complete.
        activeBoardItemsMap = fetchLinkedItems(null, linksForItems);

        List<ObjectId> nestedObjectivesIds = new ArrayList<>();
        for (BaseItem obj : objList) {
          // Each objective is stored before its key results' parent links are checked. An id
          // already loaded is therefore never queued again, which keeps cyclic links from
          // recursing without end.
          piObjectivesById.put(obj.getId(), obj);

          Map<String, Item> linkedItemsByItemId = new HashMap<>();
          Map<String, Item> linkedItemsByJiraKeyOrTfsId = new HashMap<>();
          List<Item> linkedItems = (List<Item>) activeBoardItemsMap.get("linkedItems");
          for (Item item : linkedItems) {
            linkedItemsByItemId.put(item.getId(), item);
            if (PropertyValidator.isValid(item.getJiraKey())) {
              // An item is keyed by Jira key when it has one, otherwise by TFS id. If neither is
              // present, it can only be found by item id. On duplicate keys the last item wins.
              linkedItemsByJiraKeyOrTfsId.put(item.getJiraKey(), item);
            } else if (PropertyValidator.isValid(item.getTfsId())) {
              linkedItemsByJiraKeyOrTfsId.put(item.getTfsId(), item);
            }
          }
          this.setLinkedItemsMapForOkr(obj, linkedItemsByItemId, linkedItemsByJiraKeyOrTfsId, objAndKrLinkedItemsMap);

          if (PropertyValidator.isValid(obj.getBaseItemList())) {
            for (BaseItem kr : obj.getBaseItemList()) {
              Map<String, Item> linkedItemsByItemIdKR = new HashMap<>();
              Map<String, Item> linkedItemsByJiraKeyOrTfsIdKR = new HashMap<>();

              if (PropertyValidator.isValid(kr.getBaseItemLinks())) {
                for (BaseItemLink krLink : kr.getBaseItemLinks()) {

                  if (!krLink.isArchive() && PropertyValidator.isValid(krLink.getLinkType()) && krLink.getLinkType().equals(EnumKendis.PARENT_OKR.getCode())) {
                    if (!PropertyValidator.isValid(piObjectivesById.get(krLink.getBaseItemId())) && !EnumKendis.PARENT_OBJECTIVE.getCode().equalsIgnoreCase(krLink.getLinkType())) {
                      nestedObjectivesIds.add(new ObjectId(krLink.getBaseItemId()));
                    }
                  }
                }
              }

              List<Item> linkedItemsKR = (List<Item>) activeBoardItemsMap.get("linkedItems");
              for (Item item : linkedItemsKR) {
                linkedItemsByItemIdKR.put(item.getId(), item);
                if (PropertyValidator.isValid(item.getJiraKey())) {
                  linkedItemsByJiraKeyOrTfsIdKR.put(item.getJiraKey(), item);
                } else if (PropertyValidator.isValid(item.getTfsId())) {
                  linkedItemsByJiraKeyOrTfsIdKR.put(item.getTfsId(), item);
                }

                this.setLinkedItemsMapForOkr(kr, linkedItemsByItemIdKR, linkedItemsByJiraKeyOrTfsIdKR, objAndKrLinkedItemsMap);
              }
            }
          }
        }

        if (PropertyValidator.isValid(nestedObjectivesIds)) {
          // Nested objectives go into the same map, so the recursion ends once a pass finds no
          // PARENT_OKR target that is not already in the map. If a nested call fails, each level
          // logs the same exception again before rethrowing it.
          this.fetchPIObjectives(nestedObjectivesIds, piObjectivesById);
        }
      }
    } catch (Exception e) {
      LOGGER.error(StringUtils.getTraceString(e));
      throw e;
    }
  }

  @Override
  public HashMap<String, Object> getObjectivesOfGroup(HashMap<String, Object> requestBody) throws Exception {
    HashMap<String, Object> response = new HashMap<>();
    List<BaseItem> objectiveList = new ArrayList<>();
    String sessionId = (String) requestBody.get("sessionId");
    String groupId = (String) requestBody.get("groupId");
    // If either id is missing, the response still holds "objectives", as an empty list.
    if (PropertyValidator.isValid(sessionId) && PropertyValidator.isValid(groupId)) {

      List<BaseItemLink> baseItemLinks = baseItemLinkRepository.findBySessionIdAndBaseItemId(sessionId, groupId);
      objectiveList = baseItemRepository.findByBaseItemLinksInOrderBySequenceAsc(baseItemLinks);

    }
    response.put("objectives", objectiveList);
    return response;
  }

  /**
   * getObjectivesBySearchQuery searches objectives by search query and their respective group details
   * @param requestBody
   * @return objectives
   * @throws Exception
   */
  @Override
  public HashMap<String, Object> getObjectivesBySearchQuery(HashMap<String, Object> requestBody) throws Exception {
    HashMap<String, Object> response = new HashMap<>();
    String searchQuery = (String) requestBody.get("searchQuery");
    String itemTypeId = (String) requestBody.get("itemTypeId");
    Integer pageIndex = (Integer) requestBody.get("pageIndex");
    Integer pageSize = (Integer) requestBody.get("pageSize");

    // Spring Data page indexes start at 0. A missing pageIndex or pageSize throws
    // NullPointerException on unboxing.
    Pageable pageable = new PageRequest(pageIndex, pageSize);

    Query query = new Query();
    query.with(pageable);
    query.addCriteria(Criteria.where("archive").is(false));

    String options = "i";
    // the search text is matched literally, not as a regular expression
    String searchPattern = searchQuery == null ? null : Pattern.quote(searchQuery);
    Criteria criteria1 = new Criteria().orOperator(Criteria.where("title").regex(searchPattern, options), Criteria.where("key").regex(searchPattern, options));

    query.addCriteria(criteria1);
    // An itemTypeId that is not a valid ObjectId hex string throws IllegalArgumentException.
    query.addCriteria(Criteria.where("itemType.$id").is(new ObjectId(itemTypeId)));
    // Only these fields are loaded, so all other properties of the returned objectives are left
    // unset.
    query.fields().include("id");
    query.fields().include("title");
    query.fields().include("key");
    query.fields().include("baseItemLinks");

    List<BaseItem> objectives = mongoTemplate.find(query, BaseItem.class);

    HashMap<String, BaseItem> objMapById = new HashMap<String, BaseItem>();
    Set<ObjectId> baseItemIdsForGroups = new HashSet<ObjectId>();
    for (BaseItem obj : objectives) {
      if (PropertyValidator.isValid(obj.getBaseItemLinks())) {
        for (BaseItemLink link : obj.getBaseItemLinks()) {
          if (PropertyValidator.isValid(link) && EnumKendis.PARENT_GROUP_OBJECTIVE.getCode().equals(link.getLinkType())) {
            baseItemIdsForGroups.add(new ObjectId(link.getBaseItemId()));
          }
        }
      }
      objMapById.put(obj.getId(), obj);
    }

    Query query2 = new Query();
    // If no objective has a group link, the empty $in list matches no documents.
    query2.addCriteria(Criteria.where("_id").in(baseItemIdsForGroups));
    query2.fields().include("id");
    query2.fields().include("title");
    query2.fields().include("baseItemLinks");
    List<BaseItem> objectiveGroups = mongoTemplate.find(query2, BaseItem.class);

    HashMap<String, List<BaseItem>> objectiveGroupsByObjId = new HashMap<String, List<BaseItem>>();
    for (BaseItem grp : objectiveGroups) {
      if (PropertyValidator.isValid(grp.getBaseItemLinks())) {
        for (BaseItemLink link : grp.getBaseItemLinks()) {
          // A group is only kept for an objective linked in both directions, and only for
          // objectives on the current page.
          if (PropertyValidator.isValid(link) && EnumKendis.CHILD_GROUP_OBJECTIVE.getCode().equals(link.getLinkType()) && PropertyValidator.isValid(objMapById.get(link.getBaseItemId()))) {
            List<BaseItem> groupsOfObjective = objectiveGroupsByObjId.get(link.getBaseItemId());
            if (groupsOfObjective == null) {
              groupsOfObjective = new ArrayList<>();
            }
            groupsOfObjective.add(grp);
            objectiveGroupsByObjId.put(link.getBaseItemId(), groupsOfObjective);
          }
        }
      }
    }

    response.put("objectives", objectives);
    response.put("objectiveGroupsByObjId", objectiveGroupsByObjId);
    return response;
  }

  /**
   * updateKrTemplate adds a Start field to the group fields of the key result template's progress field
   * when it is not there yet
   * @return response
   * @throws Exception
   */
  @Override
  public HashMap<String, Object> updateKrTemplate() throws Exception {
    HashMap<String, Object> response = new HashMap<>();
    FieldTemplate fieldTemplate = fieldTemplateRepository.findByType(EnumKendis.OBJECTIVE_KEY_RESULT.getCode());

    // The progress field is found by position, not by name. Fewer than two configured or group
    // fields throws IndexOutOfBoundsException.
    Fields progressField = fieldTemplate.getConfiguredFields().get(1);
    List<Fields> grpFields = progressField.getGroupFields();
    // An exact title match at index 1 makes repeated calls return the existing field instead of
    // inserting another.
    if (grpFields.get(1).getTitle().equals("Start")) {
      response.put("startField", grpFields.get(1));
    } else {
      Fields startField = new Fields("5", "Start", "numberfield", null, false, false, false, false, null, "Target", 4, null);

      // The new field is saved first so the copy embedded in the group list is the persisted one.
      startField = fieldsRepository.save(startField);
      grpFields.add(1, startField);
      progressField.setGroupFields(grpFields);
      progressField = fieldsRepository.save(progressField);
      response.put("startField", startField);
    }
    return response;
  }

}
