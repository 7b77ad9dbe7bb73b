/*
 * Reads and edits solution areas, collections (stored as WorkSpace documents), sessions and
 * solution boards in MongoDB, always limited to the tenant read from the authenticated SecureUser
 * principal. Almost every method builds a tenant-filtered Query, runs it through MongoTemplate and
 * returns a HashMap whose keys ("success", "solutionAreas", "boards" and others) callers read.
 * Changes are written through the repositories. saveSolutionArea also reconciles the
 * WorkSpaceAccessRole documents of an area, and deleteSolutionArea detaches boards before it
 * removes roles and the area. Which areas and collections a user sees depends on the admin flag,
 * or else on access roles matched by user id or group.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.Group;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SolutionArea;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.UserCompany;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.entity.WorkSpaceAccessRole;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.GroupRepository;
import com.bradevan.safe.persistence.repository.SolutionAreaRepository;
import com.bradevan.safe.persistence.repository.SolutionBoardRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceAccessRoleRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.UserContextUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * The class is package-private, so other code reaches it through the SolutionAreaService interface
 * under the bean name "solutionAreaService".
 */
@Component("solutionAreaService")
@Transactional
class SolutionAreaServiceImpl implements SolutionAreaService {

    @Autowired
    private CustomRepositoryImpl customRepository;

    @Autowired
    private SolutionAreaRepository solutionAreaRepository;

    @Autowired
    private UserRepository userRepository;

    @Autowired
    private GroupRepository groupRepository;

    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private WorkSpaceAccessRoleRepository workSpaceAccessRoleRepository;

    @Autowired
    private WorkSpaceRepository workSpaceRepository;

    @Autowired
    private SolutionBoardRepository solutionBoardRepository;

    private static final Logger LOGGER = LoggerFactory.getLogger(SolutionAreaService.class);

    /**
     * Builds a query that matches both the current tenant and the given _id, so a document with
     * that id that belongs to another tenant counts as not found. sortListingItem,
     * saveSolutionArea, deleteSolutionArea and solutionBoardMoveTo run it before they change a
     * document by id. String.valueOf turns a missing "tenant" entry into the text "null" instead
     * of throwing.
     */
    private Query tenantIdQuery(String id) {
        SecureUser secureUser = ((SecureUser) (SecurityContextHolder.getContext().getAuthentication().getPrincipal()));
        String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));
        Query query = new Query();
        query.addCriteria(Criteria.where("tenant").is(tenant));
        query.addCriteria(Criteria.where("_id").is(id));
        return query;
    }

    /**
     * Returns the solution areas and non-module collections the logged-in user may see, under
     * "solutionAreas" and "workspaces". Admins get every active item of the tenant. Other users
     * get the items reachable through their access roles. The params map is not read.
     */
    @Override
    public HashMap<String, Object> getSolutionAreasAndCollections(HashMap<String, Object> params) throws Exception {
        HashMap<String, Object> response = new HashMap<String, Object>();

        Query query = new Query();
        SecureUser secureUser = ((SecureUser) (SecurityContextHolder.getContext().getAuthentication().getPrincipal()));
        String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));
        query.addCriteria(Criteria.where("tenant").is(tenant));
        // Only documents whose rowStatus is 0 are listed, both here and in the workspace query
        // below.
        query.addCriteria(Criteria.where("rowStatus").is(0));

        List<SolutionArea> solutionAreas = mongoTemplate.find(query, SolutionArea.class);
        User user = UserContextUtil.getUserContext().getLoggedInUser();


        ArrayList<SolutionArea> allowedSolutionAreas = new ArrayList<>();

        Query workSpaceQuery = new Query();
        workSpaceQuery.addCriteria(Criteria.where("tenant").is(tenant));
        workSpaceQuery.addCriteria(Criteria.where("rowStatus").is(0));
        // A workspace counts as a collection when isModule is missing, null or false, so only
        // those flagged true are left out.
        workSpaceQuery.addCriteria(new Criteria().orOperator(Criteria.where("isModule").is(null), Criteria.where("isModule").is(false)));
        List<WorkSpace> releaseTrains = mongoTemplate.find(workSpaceQuery, WorkSpace.class);

        Set<AlmAccount> almAccountList = new HashSet<>();

        ArrayList<WorkSpace> allowedWorkspaces = new ArrayList<>();
        // Admins skip the role lookup entirely and receive the full tenant-filtered lists.
        if (user.getIsAdmin()) {
            // solution areas

            allowedSolutionAreas.addAll(solutionAreas);

            allowedWorkspaces.addAll(releaseTrains);

        } else {


            Query accessQuery = new Query();

            // A role applies when its user DBRef points at this user or its group is one of the
            // user's groups. The role query has no tenant filter, but roles can only admit items
            // already present in the tenant-filtered lists above.
            Criteria accessCriteria = new Criteria().orOperator(Criteria.where("user.$id").is(new ObjectId(user.getId())), Criteria.where("group").in(user.getGroups()));

            accessQuery.addCriteria(accessCriteria);

            List<WorkSpaceAccessRole> workSpaceAccessRoles = mongoTemplate.find(accessQuery, WorkSpaceAccessRole.class);


            // accessRollMap serves only as a set of workspace ids that have a role.
            // validWorkspaceMap then keeps just those ids that are also active, non-module
            // collections of this tenant.
            HashMap<String, Boolean> accessRollMap = new HashMap<>();
            HashMap<String, WorkSpace> validWorkspaceMap = new HashMap<>();
            Set<String> allowedSolutionAreaIds = new HashSet<>();

            for (WorkSpaceAccessRole role : workSpaceAccessRoles) {

                WorkSpace workspace = role.getWorkSpace();

                if (PropertyValidator.isValid(workspace)) {
                    accessRollMap.put(workspace.getId(), true);
                }

                if (PropertyValidator.isValid(role.getSolutionArea())) {
                    allowedSolutionAreaIds.add(role.getSolutionArea().getId());
                }
            }

            // A collection is allowed only if it appears both in the tenant list and in a role, so
            // a role that points at a deleted or module workspace grants nothing.
            for (WorkSpace rt : releaseTrains) {
                if (accessRollMap.get(rt.getId()) != null) {
                    allowedWorkspaces.add(rt);
                    validWorkspaceMap.put(rt.getId(), rt);
                }

            }


            // An area is allowed if any one of three paths succeeds: a role names the area, its
            // owner collection is allowed (an owner id of "-1" never counts), or any linked
            // collection is allowed. For example, an area owned by collection A with linked [B] is
            // included for a user who has a role only on B.
            for (SolutionArea sa : solutionAreas) {


                boolean validSolArea = allowedSolutionAreaIds.contains(sa.getId());
                if (PropertyValidator.isValid(sa.getOwnerCollection())
                        && PropertyValidator.isValid(sa.getOwnerCollection().getId())
                        && !sa.getOwnerCollection().getId().equals("-1")
                        && validWorkspaceMap.containsKey(sa.getOwnerCollection().getId())) {

                    validSolArea = true;

                }


                if (PropertyValidator.isValid(sa.getLinkedCollections())) {

                    for (String collectionId : sa.getLinkedCollections()) {

                        if (validWorkspaceMap.containsKey(collectionId)) {
                            validSolArea = true;
                        }

                    }


                }


                if (validSolArea) {
                    allowedSolutionAreas.add(sa);
                }


            }


        }


        // Trims the returned workspaces before sending them. Each linked ALM account is replaced
        // by a new AlmAccount carrying only id, type and name, and each filter's account becomes
        // an id-only AlmAccount. These are changes to the loaded objects and are not saved.
        for (WorkSpace workspace : allowedWorkspaces) {
            if (PropertyValidator.isValid(workspace.getLinkedAlmAccounts())) {

                List<AlmAccount> linkedAccountList = new ArrayList<>();

                workspace.getLinkedAlmAccounts().stream().forEach(almAccount -> {

                    almAccountList.add(almAccount);

                    AlmAccount alm = new AlmAccount(almAccount.getId(),

                            almAccount.getType(), almAccount.getName());


                    linkedAccountList.add(alm);
                });
                workspace.setLinkedAlmAccounts(linkedAccountList);

            }

            if (PropertyValidator.isValid(workspace.getAlmFilters())) {

                workspace.getAlmFilters().stream().forEach(filter -> {

                    filter.setAlmAccount(new AlmAccount(filter.getAlmAccount().getId()));
                });

            }


        }


        // almAccountList is not put into the response; only the two lists are returned.
        response.put("solutionAreas", allowedSolutionAreas);
        response.put("workspaces", allowedWorkspaces);


        return response;

    }

    /**
     * Finds every area of the tenant that owns the collection (ownerCollection DBRef id) or lists
     * it in linkedCollections, which holds plain id strings. rowStatus is not filtered here.
     * collectionId must be a valid hex ObjectId, or the ObjectId constructor throws
     * IllegalArgumentException.
     */
    @Override
    public HashMap<String, Object> getSolutionForCollection(String collectionId) throws Exception {
        HashMap<String, Object> response = new HashMap<>();
        Query query = new Query();
        SecureUser secureUser = ((SecureUser) (SecurityContextHolder.getContext().getAuthentication().getPrincipal()));
        String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));
        query.addCriteria(Criteria.where("tenant").is(tenant));
        Criteria criteria = new Criteria();
        criteria.orOperator(Criteria.where("ownerCollection.$id").is(new ObjectId(collectionId)), Criteria.where("linkedCollections").in(new Object[]{collectionId}));
        query.addCriteria(criteria);



        List<SolutionArea> solutionAreas = mongoTemplate.find(query, SolutionArea.class);


        response.put("success", true);
        response.put("solutionAreas", solutionAreas);
        return response;
    }

    /**
     * Sets the sequence of one area or one collection. When both keys are present, solutionAreaId
     * wins. When neither is present, the response is empty with no "success" key. The sequence
     * string is parsed as a double, so "2.5" stores 2.5. A null value throws NullPointerException
     * and a non-numeric value throws NumberFormatException before anything is saved.
     */
    @Override
    public HashMap<String, Object> sortListingItem(Map<String, Object> params) throws Exception {
        HashMap<String, Object> response = new HashMap<String, Object>();

        String sequence = (String) params.get("sequence");

        if (params.containsKey("solutionAreaId")) {


            String solutionAreaId = (String) params.get("solutionAreaId");


            // A missing area or one in another tenant gives success false and writes nothing.
            SolutionArea solutionArea = mongoTemplate.findOne(tenantIdQuery(solutionAreaId), SolutionArea.class);

            if (!PropertyValidator.isValid(solutionArea)) {
                response.put("success", false);
                return response;
            }

            solutionArea.setSequence(Double.parseDouble(sequence));


            solutionAreaRepository.save(solutionArea);


            response.put("success", true);


            // The stored value is echoed back so the caller can show the parsed number.
            response.put("sequence", solutionArea.getSequence());


        } else if (params.containsKey("collectionId")) {


            String collectionId = (String) params.get("collectionId");


            // Same tenant check and failure response as the solution area branch, applied to the
            // collection.
            WorkSpace collection = mongoTemplate.findOne(tenantIdQuery(collectionId), WorkSpace.class);

            if (!PropertyValidator.isValid(collection)) {
                response.put("success", false);
                return response;
            }

            collection.setSequence(Double.parseDouble(sequence));


            workSpaceRepository.save(collection);


            response.put("success", true);


            response.put("sequence", collection.getSequence());


        }


        return response;
    }

    /**
     * Builds a small tag map for each requested collection. "collectionIds" must be present and
     * every entry must be a valid ObjectId hex string, or the conversion throws. Ids not found in
     * this tenant are silently dropped, and the output follows the database result order, not the
     * input order.
     */
    @Override
    public HashMap<String, Object> getCollectionTags(Map<String, Object> params) throws Exception {
        HashMap<String, Object> response = new HashMap<String, Object>();

        SecureUser secureUser = ((SecureUser) (SecurityContextHolder.getContext().getAuthentication().getPrincipal()));
        String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));

        List<String> collectionIds = (List<String>) params.get("collectionIds");

        List<ObjectId> collectionIdsObjs = collectionIds.stream().map(cid
                -> new ObjectId(cid)).collect(Collectors.toList());

        Query query = new Query();
        query.addCriteria(Criteria.where("tenant").is(tenant));
        query.addCriteria(Criteria.where("_id").in(collectionIdsObjs));


        List<WorkSpace> releaseTrains = mongoTemplate.find(query, WorkSpace.class);


        ArrayList<Map<String, Object>> tags = new ArrayList<>();


        for (WorkSpace col : releaseTrains) {


            Map<String, Object> tag = new HashMap<>();

            tag.put("id", col.getId());
            tag.put("key", col.getKey());
            tag.put("color", col.getColor());
            tag.put("title", col.getTitle());
            tag.put("shortName", col.getShortName());

            // Type prefix and title are added only when the collection has a type, so those keys
            // can be absent from a tag.
            if (PropertyValidator.isValid(col.getType())) {
                tag.put("typePrefix", col.getType().getPrefix());
                tag.put("typeTitle", col.getType().getTitle());

            }

            tags.add(tag);

        }
        response.put("collections", tags);
        return response;
    }

    /**
     * Builds tag maps for the requested sessions, returned under "boards". The same rules as
     * getCollectionTags apply to the "sessionIds" input.
     */
    @Override
    public HashMap<String, Object> getSessionTags(Map<String, Object> params) throws Exception {
        HashMap<String, Object> response = new HashMap<String, Object>();

        SecureUser secureUser = ((SecureUser) (SecurityContextHolder.getContext().getAuthentication().getPrincipal()));
        String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));

        List<String> sessionIds = (List<String>) params.get("sessionIds");

        List<ObjectId> sessionIdsObjs = sessionIds.stream().map(cid
                -> new ObjectId(cid)).collect(Collectors.toList());

        Query query = new Query();
        query.addCriteria(Criteria.where("tenant").is(tenant));
        query.addCriteria(Criteria.where("_id").in(sessionIdsObjs));


        List<Session> sessions = mongoTemplate.find(query, Session.class);


        ArrayList<Map<String, Object>> tags = new ArrayList<>();


        for (Session session : sessions) {
            Map<String, Object> tag = new HashMap<>();

            tag.put("id", session.getId());
            tag.put("title", session.getTitle());
            tag.put("activeSessionBoard", session.getActiveSessionBoard());
            // Only the workspace id is exposed, and the code reads it without a null check on
            // getWorkSpace().
            tag.put("workSpace", session.getWorkSpace().getId());


            tags.add(tag);

        }
        response.put("boards", tags);
        return response;
    }

    /**
     * Lists the tenant's active boards, optionally narrowed by solutionAreaId and/or collectionId.
     * The criteria are ANDed, so passing a solutionAreaId together with collectionId "-1" needs
     * solutionArea to be both that id and null, which matches nothing.
     */
    @Override
    public HashMap<String, Object> getSolutionBoards(Map<String, Object> params) throws Exception {
        HashMap<String, Object> response = new HashMap<String, Object>();
        Query query = new Query();

        SecureUser secureUser = ((SecureUser) (SecurityContextHolder.getContext().getAuthentication().getPrincipal()));
        String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));

        query.addCriteria(Criteria.where("tenant").is(tenant));
        query.addCriteria(Criteria.where("rowStatus").is(0));

        if (params.containsKey("solutionAreaId")) {
            String solutionAreaId = (String) params.get("solutionAreaId");
            query.addCriteria(Criteria.where("solutionArea.$id").is(new ObjectId(solutionAreaId)));
        }

        if (params.containsKey("collectionId")) {
            String collectionId = (String) params.get("collectionId");
            // "-1" selects boards attached to neither a collection nor a solution area
            if (collectionId.equals("-1")) {
                query.addCriteria(Criteria
                        .where("workSpace").is(null));
                query.addCriteria(Criteria.where("solutionArea").is(null));
            } else {
                query.addCriteria(Criteria
                        .where("workSpace.$id").is(new ObjectId(collectionId)));
            }
        }
        List<SolutionBoard> solutionBoards = mongoTemplate.find(query, SolutionBoard.class);

        // The current user comes from the "user" entry of the context map, not from
        // UserContextUtil as in getSolutionAreasAndCollections.
        User currentUser = (User) secureUser.getUserContextDTO().getContextMap().get("user");

        for (SolutionBoard sb : solutionBoards) {
            // The per-user favourite flag is set only for boards with a non-empty favourite list.
            // Other boards keep whatever value the entity had when loaded.
            if (PropertyValidator.isValid(sb.getFavouriteForUsers())) {

                String foundUID = sb.getFavouriteForUsers().stream().filter(
                        uid -> uid.equals(currentUser.getId())).findAny().orElse(null);

                if (PropertyValidator.isValid(foundUID)) {
                    sb.setFavouriteForCuurrentUser(true);
                } else {
                    sb.setFavouriteForCuurrentUser(false);
                }

            }
        }
        response.put("boards", solutionBoards);
        return response;
    }

    /**
     * Creates or updates an area and then syncs its access roles. A null id means a new area,
     * which gets a key from generateKey("SA"). The response reports success true before the save,
     * so a failing save throws instead of returning false.
     */
    @Override
    public HashMap<String, Object> saveSolutionArea(SolutionArea solutionArea) throws Exception {
        HashMap<String, Object> response = new HashMap<String, Object>();


        List<String> selectedCollectionIds = solutionArea.getLinkedCollections();

        List<String> collectionIds = new ArrayList<>();

        if (solutionArea.getId() == null) {

            solutionArea
                    .setKey(customRepository.generateKey("SA"));


            if (PropertyValidator.isValid(selectedCollectionIds)) {
                collectionIds.addAll(selectedCollectionIds);
            }

        } else {

            SolutionArea existingArea = mongoTemplate.findOne(tenantIdQuery(solutionArea
                    .getId()), SolutionArea.class);
            // Rejects an update when the id exists but not under the current tenant: the tenant
            // query finds nothing, yet the plain findOne does. If the id exists nowhere, the
            // method carries on and saves the area with the id given.
            if (!PropertyValidator.isValid(existingArea)
                    && PropertyValidator.isValid(solutionAreaRepository.findOne(solutionArea.getId()))) {
                response.put("success", false);
                return response;
            }
            if (PropertyValidator.isValid(existingArea)
                    && PropertyValidator.isValid(existingArea
                    .getLinkedCollections()) && PropertyValidator.isValid(selectedCollectionIds)) {
                Set<String> existingCollectionIds = new HashSet<String>(
                        existingArea.getLinkedCollections());
                collectionIds = selectedCollectionIds.stream()
                        .filter((id) -> !existingCollectionIds.contains(id))
                        .collect(Collectors.toList());
            } else if (PropertyValidator.isValid(selectedCollectionIds)) {
                collectionIds.addAll(selectedCollectionIds);
            }
        }


        response.put("success", true);

        // The area is saved first so the roles below can point at its id, including the id just
        // assigned to a new area.
        SolutionArea savedSolutionArea = solutionAreaRepository.save(solutionArea);
        if (PropertyValidator.isValid(solutionArea.getAccessRoles())) {

            for (WorkSpaceAccessRole accessRole : solutionArea.getAccessRoles()) {
                if (PropertyValidator.isValid(accessRole.getUser())) {
                    // For an LDAP user, the submitted id is cleared and an existing user is looked
                    // up by current company id and lowercased user name. If none is found, the
                    // user is created with a single UserCompany for the current company, the guest
                    // flag copied from the input and a lowercased name, so "JDoe" is stored as
                    // "jdoe". Non-LDAP users are kept as sent.
                    if (accessRole.getUser().isLdap()) {
                        accessRole.getUser().setId(null);
                        User ldapUser = userRepository.findByUserCompanies_Company_IdAndUserNameIgnoreCase(UserContextUtil.getUserContext()
                                .getCurrentCompany().getId(), accessRole.getUser().getUserName().toLowerCase());
                        if (PropertyValidator.isValid(ldapUser)) {
                            accessRole.setUser(ldapUser);
                        } else {
                            String cid = UserContextUtil.getUserContext()
                                    .getCurrentCompanyId();
                            accessRole.getUser().setUserCompanies(new ArrayList<>());
                            UserCompany userCompany = new UserCompany();
                            userCompany.setCompany(new Company(cid));
                            userCompany.setIsGuest(accessRole.getUser().getIsGuest());
                            accessRole.getUser().getUserCompanies().add(userCompany);
                            accessRole.getUser().setUserName(accessRole.getUser().getUserName().toLowerCase());
                            accessRole.setUser(userRepository.save(accessRole.getUser()));
                        }
                    }
                } else if (PropertyValidator.isValid(accessRole.getGroup())) {
                    // An LDAP group is matched by title alone, without company or tenant. If no
                    // match is found, the submitted group is saved as a new group after its id is
                    // cleared.
                    if (accessRole.getGroup().isLdap()) {
                        accessRole.getGroup().setId(null);
                        Group ldapGroup = groupRepository.findByTitle(accessRole.getGroup().getTitle());
                        if (PropertyValidator.isValid(ldapGroup)) {
                            accessRole.setGroup(ldapGroup);
                        } else {
                            accessRole.setGroup(groupRepository.save(accessRole.getGroup()));
                        }
                    }
                }
                // Each role gets a stub SolutionArea that holds only the saved id, not the full
                // area object.
                SolutionArea tempSolutionArea = new SolutionArea();
                tempSolutionArea.setId(savedSolutionArea.getId());
                accessRole.setSolutionArea(tempSolutionArea);
            }
            // get existing roles
            List<WorkSpaceAccessRole> existingRoles = workSpaceAccessRoleRepository.findBySolutionArea(savedSolutionArea);
            // Deletes existing roles that were not resubmitted. The set difference relies on
            // WorkSpaceAccessRole's equals and hashCode, so which existing roles count as kept
            // depends on them.
            if (PropertyValidator.isValid(existingRoles)) {
                Set<WorkSpaceAccessRole> existingRoleSet = new HashSet<WorkSpaceAccessRole>(existingRoles);
                Set<WorkSpaceAccessRole> newRoleSet = new HashSet<WorkSpaceAccessRole>(solutionArea.getAccessRoles());
                Set<WorkSpaceAccessRole> rolesToRemove = new HashSet<>(existingRoleSet);
                rolesToRemove.removeAll(newRoleSet);
                if (!rolesToRemove.isEmpty()) {
                    workSpaceAccessRoleRepository.delete(rolesToRemove);
                }
            }
            // All submitted roles are then saved, covering both new ones and ones kept from
            // before.
            workSpaceAccessRoleRepository.save(solutionArea.getAccessRoles());

        } else { // delete all access rolls

            // get existing roles
            List<WorkSpaceAccessRole> existingRoles = workSpaceAccessRoleRepository.findBySolutionArea(savedSolutionArea);
            // Submitting no roles removes every role the area had.
            if (PropertyValidator.isValid(existingRoles)) {
                workSpaceAccessRoleRepository.delete(existingRoles);
            }
        }


        response.put("solutionArea", savedSolutionArea);


        return response;
    }

    /**
     * Deletes an area in a fixed order: tenant check, detach its boards, delete its roles, then
     * delete the area. Detaching first keeps boards from being left pointing at a removed area.
     * tempArea is an id-only stub used to match the roles.
     */
    @Override
    public HashMap<String, Object> deleteSolutionArea(String solutionAreaId) throws Exception {
        HashMap<String, Object> response = new HashMap<String, Object>();

        SolutionArea tempArea = new SolutionArea();
        tempArea.setId(solutionAreaId);

        // An id that is missing or belongs to another tenant returns success false with nothing
        // changed.
        if (!mongoTemplate.exists(tenantIdQuery(solutionAreaId), SolutionArea.class)) {
            response.put("solutionAreaId", solutionAreaId);
            response.put("success", false);
            return response;
        }


        Query query = new Query();

        SecureUser secureUser = ((SecureUser) (SecurityContextHolder.getContext().getAuthentication().getPrincipal()));
        String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));

        query.addCriteria(Criteria.where("tenant").is(tenant));
        query.addCriteria(Criteria.where("solutionArea.$id").is(new ObjectId(solutionAreaId)));

        List<SolutionBoard> solutionBoards = mongoTemplate.find(query, SolutionBoard.class);

        // Boards of any rowStatus are detached. Boards that also have no workSpace then match the
        // "-1" unassigned filter of getSolutionBoards.
        if (PropertyValidator.isValid(solutionBoards)) {

            for (SolutionBoard sb : solutionBoards) {

                sb.setSolutionArea(null);
            }


            solutionBoardRepository.save(solutionBoards);
        }

        // delete all access rolls
        workSpaceAccessRoleRepository.deleteBySolutionArea(tempArea);
        solutionAreaRepository.deleteById(solutionAreaId);
        response.put("solutionAreaId", solutionAreaId);
        response.put("success", true);
        return response;
    }

    /**
     * Moves a board either into a solution area (clearing its workspace) or into a collection
     * (clearing its solution area). The target must exist in the tenant. If neither key is given,
     * the board is saved unchanged and returned.
     */
    @Override
    public HashMap<String, Object> solutionBoardMoveTo(Map<String, String> params) throws Exception {
        HashMap<String, Object> response = new HashMap<String, Object>();

        String solutionBoardId = params.get("solutionBoardId");


        SolutionBoard solutionBoard = mongoTemplate.findOne(tenantIdQuery(solutionBoardId), SolutionBoard.class);

        if (PropertyValidator.isValid(solutionBoard)) {

            if (params.containsKey("solutionAreaId")) {
                String solutionAreaId = params.get("solutionAreaId");
                if (!mongoTemplate.exists(tenantIdQuery(solutionAreaId), SolutionArea.class)) {
                    response.put("success", false);
                    return response;
                }
                SolutionArea tempSolutionArea = new SolutionArea();
                tempSolutionArea.setId(solutionAreaId);
                solutionBoard.setWorkSpace(null);
                solutionBoard.setSolutionArea(tempSolutionArea);

            } else if (params.containsKey("collectionId")) {
                String collectionId = params.get("collectionId");
                // "-1" skips the existence check, and the stub collection is stored with that id
                // as given.
                if (!"-1".equals(collectionId)
                        && !mongoTemplate.exists(tenantIdQuery(collectionId), WorkSpace.class)) {
                    response.put("success", false);
                    return response;
                }

                WorkSpace tempCollection = new WorkSpace();
                tempCollection.setId(collectionId);

                solutionBoard.setWorkSpace(tempCollection);
                solutionBoard.setSolutionArea(null);

            }


            solutionBoardRepository.save(solutionBoard);

            // The board is read back after saving, so the response shows the stored document
            // rather than the edited in-memory object.
            SolutionBoard newCopy = solutionBoardRepository.findById(solutionBoardId);

            response.put("success", true);
            response.put("board", newCopy);
        } else {
            response.put("success", false);
        }


        return response;
    }

    /**
     * Like getSolutionBoards, but both parameters are lists and the conditions are ORed, so a
     * board matching any one of them is returned. With neither key, every active board of the
     * tenant is returned.
     */
    @Override
    public HashMap<String, Object> getSolutionBoardsBySolutionAreaAndCollections(Map<String, Object> params) throws Exception {
        HashMap<String, Object> response = new HashMap<String, Object>();
        Query query = new Query();

        SecureUser secureUser = ((SecureUser) (SecurityContextHolder.getContext().getAuthentication().getPrincipal()));
        String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));

        query.addCriteria(Criteria.where("tenant").is(tenant));
        query.addCriteria(Criteria.where("rowStatus").is(0));

        List<Criteria> orCriteria = new ArrayList<>();

        if (params.containsKey("solutionAreaId")) {
            List<String> solutionAreaIds = (List<String>) params.get("solutionAreaId");
            List<ObjectId> solutionAreaObjectIds = solutionAreaIds.stream()
                    .map(ObjectId::new)
                    .collect(Collectors.toList());
            orCriteria.add(Criteria.where("solutionArea.$id").in(solutionAreaObjectIds));
        }

        if (params.containsKey("collectionId")) {
            List<String> collectionIds = (List<String>) params.get("collectionId");

            // "-1" adds an "unassigned" condition (no workspace and no area) and is then removed
            // from the caller's own list. For ["-1", id], the query becomes unassigned OR
            // workSpace in [id].
            if (PropertyValidator.isValid(collectionIds) && collectionIds.contains("-1")) {
                orCriteria.add(new Criteria().andOperator(
                        Criteria.where("workSpace").is(null),
                        Criteria.where("solutionArea").is(null)
                ));
                collectionIds.remove("-1");
            }
            // This isEmpty check covers a list that held only "-1", which is empty after the
            // removal and must not add an empty $in condition.
            if (PropertyValidator.isValid(collectionIds) && !collectionIds.isEmpty()) {
                List<ObjectId> collectionObjectIds = collectionIds.stream()
                        .map(ObjectId::new)
                        .collect(Collectors.toList());
                orCriteria.add(Criteria.where("workSpace.$id").in(collectionObjectIds));
            }
        }

        // The OR is only added when at least one condition was built, because an empty orOperator
        // cannot be sent.
        if (!orCriteria.isEmpty()) {
            query.addCriteria(new Criteria().orOperator(orCriteria.toArray(new Criteria[0])));
        }

        List<SolutionBoard> solutionBoards = mongoTemplate.find(query, SolutionBoard.class);
        response.put("boards", solutionBoards);
        return response;
    }

}
