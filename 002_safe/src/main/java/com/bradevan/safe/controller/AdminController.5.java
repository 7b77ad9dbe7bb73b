package com.bradevan.safe.controller;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.Group;
import com.bradevan.safe.persistence.entity.Invitation;
import com.bradevan.safe.persistence.entity.ObjectiveCustomView;
import com.bradevan.safe.persistence.entity.Role;
import com.bradevan.safe.persistence.entity.SolutionArea;
import com.bradevan.safe.persistence.entity.StrategicThemesPortfolio;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.UserCompany;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.entity.WorkSpaceAccessRole;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.BlackListUserDomainRepository;
import com.bradevan.safe.persistence.repository.CompanyRepository;
import com.bradevan.safe.persistence.repository.InvitationRepository;
import com.bradevan.safe.persistence.repository.ObjectiveCustomViewRepository;
import com.bradevan.safe.persistence.repository.RoleRepository;
import com.bradevan.safe.persistence.repository.SolutionAreaRepository;
import com.bradevan.safe.persistence.repository.StrategicThemesPortfolioRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceAccessRoleRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONObject;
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
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@org.springframework.web.bind.annotation.RestController
@RequestMapping("/admin")
public class AdminController {
    private static final Logger LOGGER = LoggerFactory.getLogger(AdminController.class);

    @Autowired
    private UserRepository userRepository;

    @Autowired
    private WorkSpaceRepository workSpaceRepository;

    @Autowired
    private WorkSpaceAccessRoleRepository workSpaceAccessRoleRepository;

    @Autowired
    private RoleRepository roleRepository;

    @Autowired
    private CompanyRepository companyRepository;

    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private InvitationRepository invitationRepository;

    @Autowired
    BlackListUserDomainRepository blackListUserDomainRepository;

    @Autowired
    private Environment env;

    @Autowired
    private ObjectiveCustomViewRepository objectiveCustomViewRepository;

    @Autowired
    private SolutionAreaRepository solutionAreaRepository;

    @Autowired
    private StrategicThemesPortfolioRepository strategicThemesPortfolioRepository;

    @RequestMapping(value = "/all-users-wsjf")
    public @ResponseBody ResponseEntity<Object> getAllUsersForWsjfCriteria(HttpServletRequest request) {
        HashMap<String, Object> responseJson = new HashMap<>();
        String loggedinCompanyId = UserContextUtil.getUserContext().getCurrentCompany().getId();
        SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));
        Query query = new Query();
        query.with(new Sort(Sort.Direction.ASC, "fullName"));
        query.addCriteria(Criteria.where("rowStatus").is(0));
        Criteria userCompanyCriteria = new Criteria().andOperator(
                Criteria.where("userCompanies").ne(null),
                Criteria.where("userCompanies.company.id").is(loggedinCompanyId));
        Criteria tenantCriteria = Criteria.where("tenant").is(tenant);
        Criteria criteria = new Criteria().orOperator(userCompanyCriteria, tenantCriteria);
        query.addCriteria(criteria);
        query.fields().include("fullName");
        List<User> users = mongoTemplate.find(query, User.class);
        responseJson.put("users", users);
        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }

    @RequestMapping(value = "/availableUsersCount")
    public long getAvailableUsersCount() {
        String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
        Company company = companyRepository.findById(cid);
        // a non-positive user count yields -1
        if(company.getUserCount() <= 0) return -1;
        List<User> users = userRepository.findByUserCompanies_Company_Id(company.getId());
        ArrayList<User> activeUsers = new ArrayList<>();
        if (PropertyValidator.isValid(users)) {
            for (User u : users) {
                for (UserCompany c : u.getUserCompanies()) {
                    if (c.getCompany().getId().equals(cid) && c.getIsActive() && !c.getIsGuest())
                        activeUsers.add(u);
                }
            }
        }
        // calculate active and invited users
        long invitaionCount = invitationRepository.findAll().size();
        long available = company.getUserCount() - (activeUsers.size() + invitaionCount);
        if (available < 0) available = 0;
        return available;
    }

    @RequestMapping(value = "/availableGuestCount")
    public long getAvailableGuestCount() {
        String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
        Company company = companyRepository.findById(cid);
        // a non-positive guest count yields -1
        if(company.getGuestUserCount() <= 0) return -1;
        List<User> users = userRepository.findByUserCompanies_Company_Id(company.getId());
        ArrayList<User> activeUsers = new ArrayList<>();
        if (PropertyValidator.isValid(users)) {
            for (User u : users) {
                for (UserCompany c : u.getUserCompanies()) {
                    if (c.getCompany().getId().equals(cid) && c.getIsActive() && c.getIsGuest())
                        activeUsers.add(u);
                }
            }
        }
        long available = company.getGuestUserCount() - activeUsers.size();
        if (available < 0) available = 0;
        return available;
    }

    @RequestMapping(value = "/existingUsersCount")
    public long getExistingUsersCount() {
        String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
        Company company = companyRepository.findById(cid);
        long usersCount = 0l;
        List<User> users = userRepository.findByUserCompanies_Company_Id(company.getId());
        if (PropertyValidator.isValid(users)) {
            for (User user : users) {
                UserCompany userCompany = null;
                for(UserCompany uc : user.getUserCompanies()) {
                    if(uc.getCompany().getId().equals(cid)) {
                        userCompany = uc;
                        break;
                    }
                }
                if (PropertyValidator.isValid(userCompany) && userCompany.getIsActive() && !userCompany.getIsGuest())
                    usersCount++;
            }
        }
        // calculate active and invited users
        long invitaionCount = invitationRepository.findAll().size();
        return usersCount + invitaionCount;
    }

    @RequestMapping(value = "/users")
    public Object[] getUsers() {
        Object[] objects = new Object[8];
        String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
        if (PropertyValidator.isValid(cid)) {
            List<User> users = userRepository.findByUserCompanies_Company_IdAndUserCompanies_isArchive(cid, false);
            List<WorkSpaceAccessRole> accessRoles = workSpaceAccessRoleRepository.findByUserIn(users);
            List<Group> groups = getGroupsToLink();
            List<User> anomilatedGroupUsers = new ArrayList<>();
            for (int i = 0; i < users.size(); i++) {
                User user = users.get(i);
                for (int j = 0; j < user.getUserCompanies().size(); j++) {
                    if(user.getUserCompanies().get(j).getCompany().getId().equals(cid)) {
                        user.setIsSuperAdmin(user.getUserCompanies().get(j).getIsAdmin());
                        user.setIsAdmin(user.getUserCompanies().get(j).getIsAdmin());
                        user.setIsActive(user.getUserCompanies().get(j).getIsActive());
                        user.setIsGuest(user.getUserCompanies().get(j).getIsGuest());
                    }
                }
                boolean isAnomilatedGroupUser = false;
                for(Group group : groups) {
                    if(group.getUsers() != null && group.getUsers().contains(user.getId())
                        && !user.getGroups().contains(group.getId())) {
                        Set<String> newGroups = new HashSet<>();
                        newGroups.addAll(user.getGroups());
                        newGroups.add(group.getId());
                        user.setGroups(newGroups);
                        isAnomilatedGroupUser = true;
                    }
                }
                if(isAnomilatedGroupUser) anomilatedGroupUsers.add(user);
                for (WorkSpaceAccessRole accessRole : accessRoles) {
                    User wuser = user;
                    if (!PropertyValidator.isValid(wuser.getAccessRoles()))
                        wuser.setAccessRoles(new ArrayList<WorkSpaceAccessRole>());

                    if ((PropertyValidator.isValid(accessRole.getUser())
                            && wuser.getId().equals(accessRole.getUser().getId()))
                            || (PropertyValidator.isValid(accessRole.getGroup())
                            && wuser.getGroups().contains(accessRole.getGroup().getId())))
                        wuser.getAccessRoles().add(accessRole);
                }
            }
            if(PropertyValidator.isValid(anomilatedGroupUsers)) userRepository.save(anomilatedGroupUsers);

            List<WorkSpace> workSpaces = workSpaceRepository.findByIsModuleIsFalseOrIsModuleIsNull();
            List<Role> roles = roleRepository.findAll();
            List<ObjectiveCustomView> customViews = objectiveCustomViewRepository.findByReleaseTrainIdIsNullAndRowStatus(0);
            List<SolutionArea> solutionAreas = solutionAreaRepository.findByRowStatus(0);
            List<StrategicThemesPortfolio> portfolios = strategicThemesPortfolioRepository.findAll();

            objects[0] = users;
            objects[1] = groups;
            objects[2] = workSpaces;
            objects[3] = roles;
            objects[5] = customViews;
            objects[6] = solutionAreas;
            objects[7] = portfolios;
        }
        // calculate users invited
        long invitaionCount = invitationRepository.findAll().size();
        objects[4] = invitaionCount;
        return objects;
    }

    @RequestMapping(value = "/invite/getPending")
    public @ResponseBody ResponseEntity<Object> getPendingInvites () {
        List<Invitation> invitations = invitationRepository.findAll();
        return new ResponseEntity<Object>(invitations, HttpStatus.OK);
    }

    @RequestMapping(value = "/invite/delete/{id}", method = RequestMethod.DELETE)
    public @ResponseBody ResponseEntity<Object> deleteInvite (@PathVariable("id") String id) {
        invitationRepository.deleteById(id);
        return new ResponseEntity<Object>(id, HttpStatus.OK);
    }

    @RequestMapping(value = "/invite/resend/{id}", method = RequestMethod.GET)
    public @ResponseBody ResponseEntity<Object> resendInvite (@PathVariable("id") String id) {
        Invitation invitation = invitationRepository.findById(id);
        Gson g = new Gson();
        TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {};
        HashMap<String, Object> reqbody = g.fromJson(invitation.getInviteJson(), T.getType());
        String userEmail = (String) reqbody.get("email");
        SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        User _user = (User) secureUser.getUserContextDTO().getContextMap().get("user");
        String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
        Company comp = (Company) companyRepository.findOne(cid);
        String baseUrl = getHttpScheme()+"://" + comp.getUrlPrefix() + "." + env
                .getProperty("server.domain");
        if(env.getProperty("isLocalDeployment").equals("true"))
            baseUrl = UserContextUtil.getUserContext().getCurrentCompany().getUrl();
        String url = baseUrl + "/welcome?token=" + invitation.getId();
        HashMap<String, Object> data = new HashMap<String,Object>();
        data.put("invitedByEmail", _user.getEmail());
        data.put("invitedByUrl",url);
        sendMail(data, "You are invited to join Planhub", "userInviteTemplate", userEmail);
        return new ResponseEntity<Object>(id, HttpStatus.OK);
    }

    @RequestMapping(value = "/invite/user")
    public @ResponseBody ResponseEntity<Object> inviteUser(@RequestBody String requestStr) {
        HashMap<String, Object> responseJson = new HashMap<>();
        JSONArray jsonResponseArray = new JSONArray();
        Gson g = new Gson();
        TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>(){};
        try {
            HashMap<String, Object> reqbody = g.fromJson(requestStr, T.getType());
            String userStr = (String) reqbody.get("user");
            String notifyUserStr = (String) reqbody.get("notifyUser");
            String groups = (String) reqbody.get("groups");

            String commaSeparatedEmails = (String) reqbody.get("email");
            String[] emailList = null;
            if(PropertyValidator.isValid(commaSeparatedEmails)) {
                emailList = commaSeparatedEmails.split(",");
            }
            long _availableUsers = getAvailableUsersCount();
            if(_availableUsers == 0 || emailList.length > _availableUsers) {
                JSONObject invitationStatus = new JSONObject(); // 0 - reached limit
                invitationStatus.put("status", 0);
                invitationStatus.put("message", "User limit exceeded");
                invitationStatus.put("email", commaSeparatedEmails);
                jsonResponseArray.put(invitationStatus);
                responseJson.put("invitationStatus", jsonResponseArray.toString());
                return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
            }

            if(PropertyValidator.isValid(commaSeparatedEmails)) {
                for(int index = 0; index < emailList.length; index++) {
                    String email = emailList[index];
                    JSONObject invitationStatus = new JSONObject();
                    User user = new User();
                    user.setEmail(email);

                    // email validation
                    if (!user.hasValidEmail()) {
                        // invalid email
                        invitationStatus.put("status", -1); // -1 - invalid email
                        invitationStatus.put("message", "Invalid email address");
                        invitationStatus.put("email", email);
                        jsonResponseArray.put(invitationStatus);
                    } else {
                        // get domain
                        String domain = user.getEmail().substring(user.getEmail().indexOf("@") + 1);

                        // if domain is blacklisted, stop
                        if (PropertyValidator.isValid(blackListUserDomainRepository.findByDomainIgnoreCase(domain))) {

                            invitationStatus.put("status", -2); // -2 - blacklisted domain
                            invitationStatus.put("message", "Your email domain is blacklisted");
                            invitationStatus.put("email", email);
                            jsonResponseArray.put(invitationStatus);
                        } else {
                            // groups the invited user is added to
                            TypeToken<Set<String>> T2 = new TypeToken<Set<String>>(){};
                            Set<String> grouplist = g.fromJson(groups, T2.getType());
                            user.setGroups(grouplist);

                            // inviting user and existing accounts with this email
                            SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
                            User _user = (User) secureUser.getUserContextDTO().getContextMap().get("user");
                            List<String> emails = new ArrayList<>();
                            emails.add(user.getEmail());
                            List<User> alreadyEmail = userRepository.findByEmailIn(emails);
                            String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
                            Boolean alreadyInCompany = false;
                            if (PropertyValidator.isValid(alreadyEmail)) {
                                /*
                                    already existing users, others should not be invited again
                                 */
                                for (User existingUser : alreadyEmail) {
                                    List<UserCompany> userCompanies = existingUser.getUserCompanies();
                                    if (PropertyValidator.isValid(userCompanies)) {
                                        for (int i = 0; i < userCompanies.size(); i++) {
                                            if (userCompanies.get(i).getCompany().getId().equals(cid)) {
                                                if (userCompanies.get(i).getIsArchive()) {
                                                    // invite user and remove from archives
                                                    userCompanies.remove(i);
                                                    existingUser.setUserCompanies(userCompanies);
                                                    userRepository.save(existingUser);
                                                    invitationStatus.put("status", -3); // -3 - removed user invited again
                                                    invitationStatus.put("message", "Removed user invited again");
                                                    invitationStatus.put("email", email);
                                                    jsonResponseArray.put(invitationStatus);
                                                    break;
                                                } else {
                                                    alreadyInCompany = true;
                                                    invitationStatus.put("status", -4); // -4 - user already exists
                                                    invitationStatus.put("message", "User with this email already exists");
                                                    invitationStatus.put("email", email);
                                                    jsonResponseArray.put(invitationStatus);
                                                }
                                            }
                                        }
                                    }
                                }

                            }
                            /*
                                check if already invited - if user already invited, don't invite again,
                                otherwise send invitation link to invited email
                            */
                            if (!alreadyInCompany) {
                                Invitation alreadyInvited = invitationRepository.findOneByInviteJsonContains(email);
                                if (alreadyInvited != null) {
                                    invitationStatus.put("status", -5); // -5 - user already invited
                                    invitationStatus.put("message", "User with this email already invited");
                                    invitationStatus.put("email", email);
                                    jsonResponseArray.put(invitationStatus);
                                } else {
                                    invitationStatus.put("status", 1); // success - successfully sent email
                                    invitationStatus.put("message", "Invitation sent successfully");
                                    invitationStatus.put("email", email);

                                    jsonResponseArray.put(invitationStatus);

                                    Company comp = (Company) companyRepository.findOne(cid);
                                    String usrEmail = _user.getEmail();
                                    Date currDate = new Date();
                                    HashMap<String, Object> inviteObj = new HashMap<>();
                                    inviteObj.put("companyId", cid);
                                    inviteObj.put("email", user.getEmail());
                                    inviteObj.put("groups", user.getGroups());
                                    inviteObj.put("accessRoles", reqbody.get("accessRoles"));
                                    inviteObj.put("notifyUser", Boolean.parseBoolean(notifyUserStr));
                                    inviteObj.put("invitationTime", currDate.getTime());

                                    if (PropertyValidator.isValid(alreadyEmail)) {
                                        inviteObj.put("userName", alreadyEmail.get(0).getUserName());
                                        inviteObj.put("fullName", alreadyEmail.get(0).getFullName());
                                    }

                                    if (PropertyValidator.isValid(comp)) {
                                        Invitation invitation = new Invitation();
                                        invitation.setInviteJson(g.toJson(inviteObj));
                                        invitation = invitationRepository.save(invitation);

                                        String baseUrl = getHttpScheme()+"://" + comp.getUrlPrefix() + "." + env
                                                .getProperty("server.domain");
                                        if(env.getProperty("isLocalDeployment").equals("true"))
                                            baseUrl = UserContextUtil.getUserContext().getCurrentCompany().getUrl();
                                        String url = baseUrl + "/welcome?token=" + invitation.getId();
                                        HashMap<String, Object> data = new HashMap<String, Object>();
                                        data.put("invitedByEmail", usrEmail);
                                        data.put("invitedByUrl", url);
                                        sendMail(data, "You are invited to join Planhub", "userInviteTemplate", user.getEmail());
                                    } else {
                                        invitationStatus.put("status", -6); // -6 - Company not found
                                        invitationStatus.put("message", "Company not found!");
                                        invitationStatus.put("email", email);
                                        jsonResponseArray.put(invitationStatus);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("FAILED(inviteUser): " + StringUtils.getTraceString(e));
        }
        responseJson.put("invitationStatus", jsonResponseArray.toString());
        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }

}
