/*
 * Queues email notifications as documents in the MongoDB notification collection and later renders
 * and sends them, and also runs a daily job that posts trial statistics for recently created
 * companies through IntercommUtils. For dependency links, createMeta first fills a request map
 * with item, team, sprint and board titles; dataJsonForEmail turns that map into template data
 * plus a recipient map; startNotificationThread stores the result as a Notification on a
 * background thread. The five-minute sendNotification job then reads notifications per recipient
 * type and recipient, merges them by grouping subject into one mail each, and deletes every
 * notification it read. notifyUsers takes a separate path: it mails users at once or saves a
 * daily-digest notification, which sendDailyNotificationDigest mails and deletes. The injected
 * repositories, the environment and the notification collection are the only state shared between
 * these paths.
 */
package com.bradevan.safe.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.bradevan.safe.annotations.SchedLock;
import com.bradevan.safe.enums.EnumEmailConfig;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.ItemLinkType;
import com.bradevan.safe.persistence.entity.Notification;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.Watcher;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.CompanyRepository;
import com.bradevan.safe.persistence.repository.ContainerRepository;
import com.bradevan.safe.persistence.repository.ItemLinkTypeRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.NotificationRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.TeamContainerRepository;
import com.bradevan.safe.persistence.repository.TeamRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.utils.IntercommUtils;
import com.bradevan.safe.utils.LocalMailSender;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.SystemUtil;
import com.bradevan.safe.utils.UserContextUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Apart from the static logger, every field is an injected collaborator, so each call keeps its
 * working data in locals and in the notification collection rather than in the bean.
 */
@Component("Notification")
public class NotificaitonServiceImpl implements NotificationService {

    /**
     * Supplies isLocalDeployment, server.domain and the redirect port property; the scheduled
     * company job and getBaseUrl both call equals on isLocalDeployment, so that property has to be
     * defined.
     */
    @Autowired
    private Environment env;

    @Autowired
	private UserRepository userRepository;

    /**
     * Used for the raw queries that repositories do not cover: the company signup window, distinct
     * recipients per type, the daily-digest lookup and the bulk delete by id.
     */
    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
	private SessionRepository sessionRepository;
    
    @Autowired
	private SessionBoardRepository sessionBoardRepository;

    @Autowired
	private AlmAccountRepository almAccountRepository;

    /**
     * Queued notifications are written here by the emailOn methods, notifyUsers and
     * startNotificationThread, and read back by sendNotification and sendDailyNotificationDigest.
     */
    @Autowired
	private NotificationRepository notificationRepository;

    /**
     * Every outgoing mail in this class goes through this sender with the HTML flag set to true.
     */
    @Autowired
	private LocalMailSender mailSender;

    @Autowired
    private ItemRepository itemRepository;
    
    @Autowired
    private TeamContainerRepository teamContainerRepository;
    
    @Autowired
    private TeamRepository teamRepository;
    
    @Autowired
    private ContainerRepository containerRepository;

	@Autowired
	private CompanyRepository companyRepository;

    /**
     * Maps a link type reference name to its display name for the email body; a missing entry
     * leaves the reference name in place.
     */
    @Autowired
	private ItemLinkTypeRepository itemLinkTypeRepository;

    /**
     * Error paths log the full trace text from StringUtils.getTraceString instead of passing the
     * exception object.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(NotificaitonServiceImpl.class);

    /**
     * sendNotification uses these names as field names under recipientList in the notification
     * collection. Renaming a constant stops notifications stored under the old name from being
     * read there.
     */
    public static enum emailTypes {
        /**
         * The declaration order is the order sendNotification walks recipient types, so an address
         * listed under Responsible is handled before the same address under Watcher.
         */
        Responsible, Watcher, Reporter, TAGGED, Risk, SOS
    };

    /**
     * The result of SystemUtil.isProductionEnv is not kept and no schedule is attached, so this
     * method has only whatever effect that call itself has.
     */
    public void tempSchedule(){
        SystemUtil.isProductionEnv();
    }

    /**
     * Runs daily at 11:20:00 server time and is skipped on local deployments. The
     * isLocalDeployment property must be defined, since equals is called on it directly.
     */
    @Scheduled(cron = "0 20 11 * * *")
    public void sendAfterSignupNotifications() {

        // The comparison is exact and case sensitive, so only the literal value "true" skips the
        // job; "TRUE" or a value with spaces lets it run.
        if (env.getProperty("isLocalDeployment").equals("true")) {

            return;

        }

        LOGGER.debug("running schedule for intrecomm attrib updates");
        // getTimeBeforeAfter works in the JVM default time zone, so the window starts at local
        // midnight 30 days back and ends now.
        Calendar cal = getTimeBeforeAfter(-30); // start of the day 30 days ago
        // Example: a run at 11:20 on 31 March sets the window start to 00:00 on 1 March in the
        // JVM's zone, and the end is the moment getCompanies is called.
        Date startDate = cal.getTime();
        // The window end is taken when this line runs, so companies created during the rest of the
        // job are left for the next day's run.
        List<Company> companies = getCompanies(startDate, new Date());
        // An empty company list makes sendEmail do nothing, with no post and no error.
        sendEmail(companies);
        LOGGER.debug("intrecomm attrib updates completed");

    }

    // companies created within the given range that have no next payment date
    private List<Company> getCompanies(Date startDate, Date endDate){
        // One query carries all three conditions, so a single find call returns the whole company
        // list.
        Query query = new Query();
        // With a single branch inside orOperator, a company matches only when all three conditions
        // hold together: createdOn at or after the start, createdOn at or before the end, and no
        // nextPaymentDate field at all.
        Criteria criteria = new Criteria().orOperator(
                Criteria.where("createdOn").gte(startDate).andOperator(
                        Criteria.where("createdOn").lte(endDate).andOperator(
                                Criteria.where("nextPaymentDate").exists(false))));

        query.addCriteria(criteria);

        // mongoTemplate.find returns an empty list rather than null when nothing matches, which
        // the caller's loop relies on.
        return mongoTemplate.find(query, Company.class);

    }

    /**
     * For each company, each admin user gets one IntercommUtils post holding trial days left, user
     * and session counts, the signup source and, when present, ALM account data.
     */
    private void sendEmail(List<Company> companies) {
        
        // Midnight GMT today is the reference point for the trial count, while the company window
        // above uses local midnight.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

        // today date
        cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

        // Zeroing hour, minute, second and millisecond makes daysLeft count from the start of
        // today in GMT rather than from the time the job happens to run.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        
        // Companies are handled one after another on the scheduler thread; an exception from a
        // repository or the post ends the whole run for the remaining companies.
        for (Company company : companies){
            // Every admin of each company is posted, so a company with three admins produces three
            // posts.
            List<User> users = userRepository.findByUserCompanies_Company_IdAndUserCompanies_isAdmin(company.getId(), true);

            List<User> usersDisable = new ArrayList<>();

            // A company with no admin users produces no post at all.
            for (User user : users) {

                // The expiry date and the counts are read from the user's first listed company,
                // while utm_campaign comes from the company being iterated.
                Company currCompany = user.getUserCompanies().get(0).getCompany();

                
                // days remaining for trial to end
                Long diff, daysLeft = null;

                if (user.getUserCompanies().get(0).getCompany().getExpiryDate() != null ) {
                    // Example: an expiry 60 hours after today's GMT midnight gives a diff of
                    // 216,000,000 milliseconds.
                    diff = user.getUserCompanies().get(0).getCompany().getExpiryDate().getTime() - cal.getTime().getTime();

                    // TimeUnit.convert truncates toward zero. Example: an expiry 60 hours after
                    // midnight gives 2, and one that passed 30 hours ago gives -1.
                    // remaining_trial_days is null when the company has no expiry date.
                    daysLeft = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
                }


                // Counts users of that company whose archive flag is false, so archived members
                // are left out of usersCount.
                Long usersCount = userRepository.countByUserCompanies_Company_IdAndUserCompanies_isArchive(currCompany.getId(), false);
                // The two session counts split the tenant's non-archived sessions by whether ALM
                // configurations are null; together they give the total number of live sessions.
                Long sessionsCountWithoutAlm = sessionRepository.countByTenantAndArchiveFalseAndAlmConfigurationsIsNull(currCompany.getTenant());
                Long sessionsCountWithAlm = sessionRepository.countByTenantAndArchiveFalseAndAlmConfigurationsNotNull(currCompany.getTenant());
                // Accounts are found by tenant, so every company sharing that tenant value reports
                // the same ALM data.
                List<AlmAccount> almAccounts = almAccountRepository.findByTenant(currCompany.getTenant());

                // prepare data for intercomm
                Map vars = new HashMap();
                // A null daysLeft is put into the map as a null value rather than left out, so the
                // key is always present.
                vars.put("remaining_trial_days", daysLeft);
                vars.put("usersCount", usersCount);
                vars.put("sessionsCountWithoutAlm", sessionsCountWithoutAlm);
                vars.put("sessionsCountWithAlm", sessionsCountWithAlm);
                
                // add campaign source
                vars.put("utm_campaign", company.getSignupSource());

                // When the validator rejects the list, the post carries only the five keys above
                // and no ALM fields.
                if (PropertyValidator.isValid(almAccounts)) {

                    // Only the tenant's first ALM account is reported.
                    AlmAccount almAccount = almAccounts.get(0);

                    if (almAccount.getCreatedOn() != null) {

                        // Converted to whole seconds. Example: 1,500,000,000,123 ms becomes
                        // 1,500,000,000.
                        vars.put("alm_creation_at", almAccount.getCreatedOn().getTime() / 1000);

                    }

                    // alm_type is added even when the account has no creation date, so a post can
                    // have a type without alm_creation_at.
                    vars.put("alm_type", almAccount.getType());

                }

                // Each post is keyed by the admin's user name, so the same user listed as admin in
                // several matching companies is posted once per company.
                IntercommUtils.post(user.getUserName(), vars);
            }
        }
    }

    /**
     * Returns local midnight today moved by the given number of days; negative values go back.
     * Calendar.add rolls across months, so -1 on 1 March gives the last day of February.
     */
    private Calendar getTimeBeforeAfter(int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        cal.add(Calendar.DATE, days);

        return cal;
    }


    /**
     * Builds the template data for a new dependency and stores it as one Notification with
     * template dependency_oncreate_template; nothing is mailed here, since sendNotification sends
     * it later. requestMap must hold sItemTitle and linkType, targetItemTitle must be non-null and
     * the link must have a workflow status, because toString, length and getTitle are called on
     * them directly.
     */
    @Override
    public void  emailOnDependencyCreation(ItemLink link, HashMap<String, Object> requestMap,  String targetItemTitle, String targetTeamTitle,String targetSprintTitle, String tKey){
        HashMap<String, Object> emailData = new HashMap<String, Object>();
        // Titles of 15 or more characters are cut to their first 14. Example: "Payment gateway"
        // has 15 characters and becomes "Payment gatewa"; a 14-character title is kept whole.
        String sItemTitle = (requestMap.get("sItemTitle").toString().length() < 15)?requestMap.get("sItemTitle").toString(): requestMap.get("sItemTitle").toString().substring(0, 14) ;
        String tItemTitle = (targetItemTitle.length() < 15)?targetItemTitle: targetItemTitle.substring(0, 14) ;
        // A missing source key becomes an empty string, so the subject then starts with a space.
        String sourceKey = (requestMap.get("sKey") != null)?requestMap.get("sKey").toString():"";
        String targetKey = (tKey != null)?tKey:"";
        // The subject has the form "<source key> <short title> --> <target key> <short title>",
        // e.g. "K-1 Login page --> K-7 Auth api". sendNotification merges notifications with equal
        // subjects into one mail.
        String groupingSubject = sourceKey + " " + sItemTitle + " --> " + targetKey + " " + tItemTitle;
        // The raw link type from the request map is the lookup key; the display name, if found,
        // only replaces it in the email data.
        String linkType = requestMap.get("linkType").toString();
        // The link type's display name replaces its reference name when one is found; otherwise
        // the reference name is shown.
        ItemLinkType itemLinkType = itemLinkTypeRepository.findByReferenceName(linkType);
        if (PropertyValidator.isValid(itemLinkType) && PropertyValidator.isValid(itemLinkType.getName())) {
            linkType = itemLinkType.getName();
        }
        emailData.put("linkType", linkType);
        // The full source title goes into the body, while only the shortened form is used in the
        // subject.
        emailData.put("sourceItem",requestMap.get("sItemTitle"));
        emailData.put("sourceSprintTitle",requestMap.get("sSprintTitle"));
        emailData.put("sourceTeamTitle",requestMap.get("sTeamTitle"));
        emailData.put("dueDate",link.getDueDate());
        emailData.put("summary", link.getTitle());
        emailData.put("newstatus", link.getWfStatus().getTitle());
        // A missing reporter gives an empty name rather than null, so the template always receives
        // a string.
        emailData.put("reporter", link.getReporter() != null ? link.getReporter().getFullName() : "");
        emailData.put("board", requestMap.get("boardTitle"));
        emailData.put("sKey", requestMap.get("sKey"));
        emailData.put("targetItem",targetItemTitle);
        emailData.put("targetTeamTitle",targetTeamTitle);
        emailData.put("targetSprintTitle",targetSprintTitle);
        emailData.put("tKey", tKey);
        // The board link is the tenant's base URL followed by /session?id= and the board id;
        // getBaseUrl fails when no company matches the link's tenant.
        String boardUrl =getBaseUrl(link.getTenant()) +"/session?id="+ link.getSessionBoardId();

        emailData.put("boardUrl",boardUrl);

        // Keys are EnumEmailConfig codes and values are address lists, and this structure becomes
        // the Notification's recipient list that sendNotification queries by type name.
        Map<String, List<String>>emailRecipientMap =new HashMap<String, List<String>>();
        ArrayList<Notification> emailNotificationList = new ArrayList<Notification>();
        // newResponsible is set only when a responsible is valid, so the template gets no such key
        // for an unassigned link.
        if(PropertyValidator.isValid(link.getResponsible())){
            emailData.put("newResponsible" , link.getResponsible().getFullName());
        }
        // When reporter and responsible share an email, compared without case, a single entry is
        // stored under the responsible code so the person gets one mail, not two.
        if (PropertyValidator.isValid(link.getReporter()) && PropertyValidator.isValid(link.getResponsible())) {
            if (link.getReporter().getEmail().equalsIgnoreCase(link.getResponsible().getEmail())) {
                List<String> emails = new ArrayList<>();
                emails.add(link.getResponsible().getEmail());
                emailRecipientMap.put(EnumEmailConfig.USER_RESPONSIBLE.getCode(), emails);
                // setReporter is set whenever both reporter and responsible exist, whether or not
                // they share an address; it is not set when only one of them exists.
                emailData.put("setReporter", true);
            } else {
                List<String>reporterEmails = new ArrayList<>();
                List<String>responsibleEmails = new ArrayList<>();
                reporterEmails.add(link.getReporter().getEmail());
                // Different people get separate entries, so each one is reached once under their
                // own recipient type.
                emailRecipientMap.put(EnumEmailConfig.USER_REPORTER.getCode(),reporterEmails);
                responsibleEmails.add(link.getResponsible().getEmail());
                emailRecipientMap.put(EnumEmailConfig.USER_RESPONSIBLE.getCode(), responsibleEmails);
                emailData.put("setReporter", true);
            }
        } else if (PropertyValidator.isValid(link.getReporter())) {
            List<String> emails = new ArrayList<>();
            emails.add(link.getReporter().getEmail());
            emailRecipientMap.put(EnumEmailConfig.USER_REPORTER.getCode(),emails);
        } else if (PropertyValidator.isValid(link.getResponsible())) {
            List<String> emails = new ArrayList<>();
            emails.add(link.getResponsible().getEmail());
            emailRecipientMap.put(EnumEmailConfig.USER_RESPONSIBLE.getCode(), emails);
        }
        // Every list built above holds exactly one address, so this total is zero only when
        // neither reporter nor responsible was valid, and then nothing is saved.
        if(emailRecipientMap.values().stream().mapToInt(List::size).sum()>0){
            // groupingSubject is passed for both subject arguments; sendNotification groups on
            // getGroupingSubject and uses that value as the mail subject.
            Notification notification = new Notification(groupingSubject, groupingSubject, Notification.ItemType.ItemLink, "dependency_oncreate_template", emailRecipientMap, emailData);
            emailNotificationList.add(notification);
            // The notification is saved as a one-element list through the repository's save.
            notificationRepository.save(emailNotificationList);
        }

    }



    /**
     * Reads the keys createMeta writes into requestMap and returns a list holding one map of
     * template data plus the recipient map. createMeta has to run first on the same map, because
     * the tSprintTitle, tTeamTitle and tKey lists are used with size() without a null check.
     */
    @Override
    public ArrayList<HashMap<String, Object>> dataJsonForEmail(ItemLink link, ItemLink savedLink, HashMap<String, Object> requestMap){
            // The returned list always holds exactly one map, which startNotificationThread loops
            // over.
            ArrayList<HashMap<String, Object>> emailsnusername = new ArrayList<>();
            HashMap<String, Object> dataJson = new HashMap<>();
            String sourceItemTitle = (String)requestMap.get("sItemTitle");
            String sourceTeamTitle = (String)requestMap.get("sTeamTitle");
            String sourceSprintTitle = (String)requestMap.get("sSprintTitle");
            String sKey = (String)requestMap.get("sKey");
            String oldSourceSprintTitle = (String)requestMap.get("oldsSprintTitle");
            String oldSourceTeamTitle = (String)requestMap.get("oldsTeamTitle");
            // createMeta stores these target values as lists of at most one entry, so the casts to
            // List hold for maps it has filled.
            List<String> targetSprintTitle = (List<String>)requestMap.get("tSprintTitle");
            List<String> targetTeamTitle = (List<String>)requestMap.get("tTeamTitle");
            List<String> targetItemTitle = (List<String>)requestMap.get("tItemTitle");
            List<String> tKey  = (List<String>)requestMap.get("tKey");
            List<String> oldTargetSprintTitle = (List<String>)requestMap.get("oldtSprintTitle");
            List<String> oldTargetTeamTitle = (List<String>)requestMap.get("oldtTeamTitle");
            String sItemTitle= "";
            String tItemTitle= "";
            String sourceKey= "";
            String targetKey= "";
            // This string holds only the JSON form of the target titles for the error log; it is
            // not used for anything else.
            String objectMapper = new String();

            // If shortening the titles fails, for example because a target list is missing, the
            // keys and titles stay empty and the target titles are logged as JSON. The subject is
            // then just the separator with its surrounding spaces.
            try {
                // Serialising before the risky lines means the log still shows the target titles
                // when a later line in the try block throws.
                objectMapper = (new ObjectMapper()).writeValueAsString(targetItemTitle);
                // Titles of 15 or more characters are cut to their first 14; shorter ones are
                // kept. Example: "Checkout service" (16 characters) becomes "Checkout servi".
                sItemTitle = (requestMap.get("sItemTitle").toString().length() < 15)?requestMap.get("sItemTitle").toString(): requestMap.get("sItemTitle").toString().substring(0, 14) ;
                // When createMeta did not find the target item, the target title list is empty and
                // get(0) throws, which sends control to the catch block.
                tItemTitle = (targetItemTitle.get(0).length() < 15)?targetItemTitle.get(0): targetItemTitle.get(0).substring(0, 14) ;
                sourceKey = (requestMap.get("sKey") != null)?requestMap.get("sKey").toString():"";
                // A null first target key becomes an empty string, matching how the source key is
                // handled.
                targetKey = (tKey.get(0) != null)?tKey.get(0):"";
            } catch (Exception ex) {
                LOGGER.error(objectMapper);
            }
            // Built after the try block so a subject exists even when shortening failed part way.
            String groupingSubject = sourceKey + " " + sItemTitle + " --> " + targetKey + " " + tItemTitle;
            String boardTitle = (String)requestMap.get("boardTitle");
            String summary = (String)requestMap.get("summary");
            // createMeta always puts a linkType key, so the fallback to the "type" key only
            // applies to maps filled by other callers or to a link whose type is null.
            String linkType =(String)requestMap.get("linkType")!=null?(String)requestMap.get("linkType"):(String)requestMap.get("type");
            ItemLinkType itemLinkType = itemLinkTypeRepository.findByReferenceName(linkType);
            if (PropertyValidator.isValid(itemLinkType) && PropertyValidator.isValid(itemLinkType.getName())) {
                linkType = itemLinkType.getName();
            }
            if(PropertyValidator.isValid(link.getReporter())){
                String s = (String)requestMap.get(link.getReporter().getFullName());

            }
            // Whatever object createMeta stored as the due date is turned into its toString form,
            // or stays null when there is no due date.
            String dueDate = requestMap.get("dueDate")!=null?requestMap.get("dueDate").toString():null;

            // Starts empty; the responsible and watcher branches add entries, and the
            // previous-responsible branch adds none, since startNotificationThread supplies that
            // address itself.
            Map<String, List<String>> emailRecipientMap = new HashMap<>();
            // The index stays 0, so only the first entry of each target list is read; createMeta
            // never puts more than one entry in those lists.
            int index = 0;

            // Send Email to Responsible
            if (link.getResponsible() != null) {
                // The current responsible is always a recipient, even when nothing about the link
                // changed.
                List<String> emails = new ArrayList<>();
                emails.add(link.getResponsible().getEmail());
                emailRecipientMap.put(EnumEmailConfig.USER_RESPONSIBLE.getCode(), emails);
                dataJson.put("groupingSubject", groupingSubject);
                dataJson.put("sourceItem",sourceItemTitle);

                if (PropertyValidator.isValid(targetItemTitle) && targetItemTitle.size() > index)
                    dataJson.put("targetItem",targetItemTitle.get(index));

                String oldStatus;
                // The old status prefers the saved workflow status title and otherwise uses the
                // plain status string, which must then be non-null for the comparison below.
                if (savedLink.getWfStatus() != null) {
                    oldStatus = savedLink.getWfStatus().getTitle();
                } else {
                    oldStatus = savedLink.getStatus();
                }

                // earlierstatus is set only when the status title changed, compared without case.
                // When the saved link has no workflow status, the plain status is used as the old
                // one.
                if (!oldStatus.equalsIgnoreCase(link.getWfStatus().getTitle())) {
                    dataJson.put("earlierstatus", oldStatus);
                }
                // The new link must have a workflow status, since its title is read without a null
                // check in all three branches.
                dataJson.put("newstatus", link.getWfStatus().getTitle());

                dataJson.put("board",boardTitle);
                // Inside this branch the new responsible is non-null, so comparing ids is enough
                // to detect a reassignment; an unchanged responsible leaves oldResponsible out.
                if (savedLink.getResponsible() != null && !savedLink.getResponsible().getId().equals(link.getResponsible().getId())) {
                    dataJson.put("oldResponsible", savedLink.getResponsible().getFullName());
                }
                dataJson.put("newResponsible", (link.getResponsible() != null)? link.getResponsible().getFullName(): null);
                dataJson.put("sourceSprintTitle", sourceSprintTitle);

                if (PropertyValidator.isValid(oldSourceSprintTitle)) {
                    dataJson.put("oldSourceSprintTitle", oldSourceSprintTitle);
                }

                if (PropertyValidator.isValid(oldSourceTeamTitle)) {
                    dataJson.put("oldSourceTeamTitle", oldSourceTeamTitle);
                }

                if (PropertyValidator.isValid(oldTargetSprintTitle) && oldTargetSprintTitle.size() > index) {
                    dataJson.put("oldTargetSprintTitle", oldTargetSprintTitle.get(index));
                }

                if (PropertyValidator.isValid(oldTargetTeamTitle) && oldTargetTeamTitle.size() > index) {
                    dataJson.put("oldTargetTeamTitle", oldTargetTeamTitle.get(index));
                }

                // No validity check is made on this list here, unlike the old-title lists, so the
                // target sprint list must be present in requestMap.
                if (targetSprintTitle.size() > index) {
                    dataJson.put("targetSprintTitle", targetSprintTitle.get(index));
                }

                dataJson.put("sourceTeamTitle", sourceTeamTitle);
                if (targetTeamTitle.size() > index) {
                    dataJson.put("targetTeamTitle", targetTeamTitle.get(index));
                }
                dataJson.put("dueDate", dueDate);
                dataJson.put("summary", summary);
                dataJson.put("linkType", linkType);
                // A missing reporter gives null here, whereas emailOnDependencyCreation puts an
                // empty string for the same key.
                dataJson.put("reporter", link.getReporter() != null ? link.getReporter().getFullName() : null);
                dataJson.put("sKey", sKey);

                if (tKey.size() > index) {
                    dataJson.put("tKey", tKey.get(index));
                }
            }

            // Send email to watcher
            if (PropertyValidator.isValid(savedLink.getWatcherList())) {
                List<String>emails = new ArrayList<>();
                // The template data is built here only when the responsible branch did not run;
                // the keys match that branch so both paths give the template the same fields.
                if (dataJson.isEmpty()) {
                    dataJson.put("groupingSubject", groupingSubject);
                    dataJson.put("sourceItem", sourceItemTitle);

                    if (targetItemTitle.size() > index) {
                        dataJson.put("targetItem", targetItemTitle.get(index));
                    }

                    String oldStatus;
                    if (savedLink.getWfStatus() != null) {
                        oldStatus = savedLink.getWfStatus().getTitle();
                    } else {
                        oldStatus = savedLink.getStatus();
                    }

                    if (!oldStatus.equalsIgnoreCase(link.getWfStatus().getTitle())) {
                        dataJson.put("earlierstatus", oldStatus);
                    }

                    if (PropertyValidator.isValid(oldSourceSprintTitle)) {
                        dataJson.put("oldSourceSprintTitle", oldSourceSprintTitle);
                    }

                    if (PropertyValidator.isValid(oldSourceTeamTitle)) {
                        dataJson.put("oldSourceTeamTitle", oldSourceTeamTitle);
                    }

                    if (PropertyValidator.isValid(oldTargetSprintTitle) && oldTargetSprintTitle.size() > index) {
                        dataJson.put("oldTargetSprintTitle", oldTargetSprintTitle.get(index));
                    }

                    if (PropertyValidator.isValid(oldTargetTeamTitle) && oldTargetTeamTitle.size() > index) {
                        dataJson.put("oldTargetTeamTitle", oldTargetTeamTitle.get(index));
                    }

                    dataJson.put("newstatus", link.getWfStatus().getTitle());

                    dataJson.put("board", boardTitle);
                    dataJson.put("sourceSprintTitle", sourceSprintTitle);

                    if (targetSprintTitle.size() > index) {
                        dataJson.put("targetSprintTitle", targetSprintTitle.get(index));
                    }

                    dataJson.put("sourceTeamTitle", sourceTeamTitle);
                    if (targetTeamTitle.size() > index) {
                        dataJson.put("targetTeamTitle", targetTeamTitle.get(index));
                    }

                    // This check also covers a new link with no responsible, where the saved one
                    // is reported as oldResponsible; the responsible branch never sees that case.
                    if (PropertyValidator.isValid(savedLink.getResponsible())
                        && (!PropertyValidator.isValid(link.getResponsible())
                            || !savedLink.getResponsible().getId().equals(link.getResponsible().getId())
                    )) {
                        dataJson.put("oldResponsible", savedLink.getResponsible().getFullName());
                    }

                    dataJson.put("newResponsible", (link.getResponsible() != null)? link.getResponsible().getFullName(): null);

                    dataJson.put("dueDate", dueDate);
                    dataJson.put("summary", summary);
                    dataJson.put("reporter", link.getReporter() != null ? link.getReporter().getFullName() : null);
                    dataJson.put("linkType", linkType);
                    dataJson.put("sKey", sKey);

                    if (tKey.size() > index) {
                        dataJson.put("tKey", tKey.get(index));
                    }
                }

                // A watcher entry is either a single user or a group; the user is preferred when
                // both are set.
                for (Watcher wT: savedLink.getWatcherList()) {
                    ArrayList<User> users = new ArrayList<>();
                    if (wT.getUser() != null) {
                        users.add(wT.getUser());
                    } else if (PropertyValidator.isValid(wT.getGroup()) && PropertyValidator.isValid(wT.getGroup().getUsers())) {
                        // Group members are loaded by their stored ids; a group with no valid user
                        // list adds nobody.
                        users = (ArrayList<User>)userRepository.findByIdIn(wT.getGroup().getUsers());
                    }

                    for (User user: users) {
                        // The previous responsible is matched by email without case, like the
                        // current one.
                        boolean isOldResponsible = PropertyValidator.isValid(savedLink.getResponsible())
                            && savedLink.getResponsible().getEmail().equalsIgnoreCase(user.getEmail());

                        // Current and previous responsibles are skipped so they do not also get a
                        // watcher copy, matching by email without case. A user found in several
                        // watcher groups is added once per group.
                        if ((PropertyValidator.isValid(link.getResponsible())
                                && link.getResponsible().getEmail().equalsIgnoreCase(user.getEmail()))
                                    || isOldResponsible
                        ) {
                            continue;
                        } else {
                            emails.add(user.getEmail());
                        }
                    }
                }

                // The watcher entry is added only when at least one address survived the
                // responsible filter, so an empty list is never stored.
                if (emails.size() > 0) {
                    emailRecipientMap.put(EnumEmailConfig.USER_WATCHER.getCode(), emails);
                }
            }

            // for old responsible
            if (link.getResponsible() == null && savedLink.getResponsible() != null && dataJson.isEmpty()) {
                dataJson.put("groupingSubject", groupingSubject);
                dataJson.put("sourceItem",sourceItemTitle);

                if (targetItemTitle.size() > index) {
                    dataJson.put("targetItem",targetItemTitle.get(index));
                }

                dataJson.put("newstatus", link.getWfStatus().getTitle());

                dataJson.put("board",boardTitle);
                // The saved link's responsible is non-null here by the branch condition, so
                // reading its name is safe from null.
                dataJson.put("oldResponsible", savedLink.getResponsible().getFullName());
                // Inside this branch the new responsible is null, so newResponsible is always
                // stored as null.
                dataJson.put("newResponsible", (link.getResponsible() != null)? link.getResponsible().getFullName(): null);
                dataJson.put("sourceSprintTitle", sourceSprintTitle);

                if (PropertyValidator.isValid(oldSourceSprintTitle)) {
                    dataJson.put("oldSourceSprintTitle", oldSourceSprintTitle);
                }

                if (PropertyValidator.isValid(oldSourceTeamTitle)) {
                    dataJson.put("oldSourceTeamTitle", oldSourceTeamTitle);
                }

                if (PropertyValidator.isValid(oldTargetSprintTitle) && oldTargetSprintTitle.size() > index) {
                    dataJson.put("oldTargetSprintTitle", oldTargetSprintTitle.get(index));
                }

                if (PropertyValidator.isValid(oldTargetTeamTitle) && oldTargetTeamTitle.size() > index) {
                    dataJson.put("oldTargetTeamTitle", oldTargetTeamTitle.get(index));
                }

                if (targetSprintTitle.size() > index) {
                    dataJson.put("targetSprintTitle", targetSprintTitle.get(index));
                }

                dataJson.put("sourceTeamTitle", sourceTeamTitle);
                if (targetTeamTitle.size() > index) {
                    dataJson.put("targetTeamTitle", targetTeamTitle.get(index));
                }
                dataJson.put("dueDate", dueDate);
                dataJson.put("summary", summary);
                dataJson.put("linkType", linkType);
                dataJson.put("reporter", link.getReporter() != null ? link.getReporter().getFullName() : null);
                dataJson.put("sKey", sKey);

                if (tKey.size() > index) {
                    dataJson.put("tKey", tKey.get(index));
                }
            }

            // The recipient map travels inside the content; startNotificationThread reads it back
            // and sendNotification removes it before rendering.
            dataJson.put("emailRecipientMap", emailRecipientMap);
            // Same board link format as in emailOnDependencyCreation, built for every result even
            // when no branch added template data.
            String boardUrl =
                getBaseUrl(link.getTenant())
                    + "/session?id=" + link.getSessionBoardId();

            dataJson.put("boardUrl", boardUrl);
            // With no responsible, no watchers and no previous responsible, the map holds only the
            // empty recipient map and boardUrl.
            emailsnusername.add(dataJson);
            return emailsnusername;
    }

    /**
     * Loads the link's source and target items, their team containers, and those containers' teams
     * and sprint containers in four batched lookups, then writes titles and keys into requestMap.
     * Source values are single strings and target values are lists of at most one entry, which is
     * the shape dataJsonForEmail casts them to.
     */
    @Override
    public void createMeta(ItemLink link, HashMap<String, Object> requestMap){
        ArrayList<String> itemIds = new ArrayList<>();
        ArrayList<String> teamContainerIds = new ArrayList<>();
        ArrayList<String> teamIds = new ArrayList<>();
        ArrayList<String> containerIds = new ArrayList<>();
        ArrayList<String> targetSprintTitle = new ArrayList<>();
        ArrayList<String> targetTeamTitle = new ArrayList<>();
        ArrayList<String> targetItemTitle = new ArrayList<>();
        ArrayList<String> tKey = new ArrayList<>();
        ArrayList<String> oldTargetSprintTitle = new ArrayList<>();
        ArrayList<String> oldTargetTeamTitle = new ArrayList<>();
        // The caller supplies the item as it was before the change; without it, no old sprint or
        // team titles are recorded.
        Item oldStateItem = (Item) requestMap.get("oldStateItem");
        // A missing board leaves boardTitle unset rather than failing.
        SessionBoard sessionBoard = sessionBoardRepository.findSessionBoardById(link.getSessionBoardId());

        // Each side is identified by the first valid id in the order user story, item, feature.
        // Example: a link with only a source feature id adds that feature id.
        if (PropertyValidator.isValid(link.getSourceUserStoryId())) {
            itemIds.add(link.getSourceUserStoryId());
        } else if (PropertyValidator.isValid(link.getSourceItemId())) {
            itemIds.add(link.getSourceItemId());
        } else {
            itemIds.add(link.getSourceFeatureId());
        }
        if (PropertyValidator.isValid(link.getTargetUserStoryId())) {
            itemIds.add(link.getTargetUserStoryId());
        } else if (PropertyValidator.isValid(link.getTargetItemId())) {
            itemIds.add(link.getTargetItemId());
        } else {
            itemIds.add(link.getTargetFeatureId());
        }

        // Both team container ids are added as they are, so a null id can be part of the batch
        // lookup.
        teamContainerIds.add(link.getSourceTeamContainerId());
        teamContainerIds.add(link.getTargetTeamContainerId());

        // Source and target ids may be equal; the id maps then hold one entry for both.
        List<Item> itemList = itemRepository.findByIdIn(itemIds);
        HashMap<String, Item> itemMapById = new HashMap<>();
        itemList.forEach(item -> itemMapById.put(item.getId(), item));

        List<TeamContainer> teamContainerList = teamContainerRepository.findByIdIn(teamContainerIds);
        HashMap<String, TeamContainer> teamContainerMapById = new HashMap<>();
        // Container and team ids are collected from every loaded team container, so one lookup
        // each then resolves all titles.
        teamContainerList.forEach(tC -> {
                containerIds.add(tC.getContainer().getId());
                teamIds.add(tC.getTeam().getId());
                teamContainerMapById.put(tC.getId(), tC);
        });

        List<Container> containerList = containerRepository.findByIdIn(containerIds);
        List<Team> teamList =  teamRepository.findByIdIn(teamIds);

        // These maps turn ids into titles, so a team container whose team or container was not
        // found gives a null title rather than an error.
        HashMap<String, String> ContainerTitleMapById = new HashMap<>();
        HashMap<String, String> TeamTitleMapById = new HashMap<>();
        containerList.forEach(container -> ContainerTitleMapById.put(container.getId(), container.getTitle()));
        teamList.forEach(team ->  TeamTitleMapById.put(team.getId(), team.getTitle()));

        // The same preference order as above, but chosen by null checks, so an id that is non-null
        // yet rejected by the validator is used here.
        Item source = itemMapById.get((link.getSourceUserStoryId() != null)? link.getSourceUserStoryId():
            ((link.getSourceItemId() != null)? link.getSourceItemId(): link.getSourceFeatureId()));
        if (PropertyValidator.isValid(source)) {
            TeamContainer sourceTeamContainer = teamContainerMapById.get(link.getSourceTeamContainerId());
            requestMap.put("sItemTitle", source.getTitle());
            // The item's key is used when present and otherwise its other id, so sKey can still be
            // null when both are missing.
            requestMap.put("sKey", (source.getJiraKey() != null)?source.getJiraKey():source.getTfsId());
            if (PropertyValidator.isValid(sourceTeamContainer)) {
                requestMap.put("sTeamTitle", TeamTitleMapById.get(sourceTeamContainer.getTeam().getId()));
                requestMap.put("sSprintTitle", ContainerTitleMapById.get(sourceTeamContainer.getContainer().getId()));
                // Old sprint and team titles are recorded only when the pre-change item is this
                // same item and its container or team differs from the link's team container.
                // Example: an item moved from sprint "S1" to "S2" gives oldsSprintTitle "S1".
                if (PropertyValidator.isValid(oldStateItem) && oldStateItem.getId().equals(source.getId())) {
                    // On the source side the old item's container and team are read without a
                    // validity check, while the target side checks them first.
                    if (!oldStateItem.getContainer().getId().equals(sourceTeamContainer.getContainer().getId())) {
                        requestMap.put("oldsSprintTitle", oldStateItem.getContainer().getTitle());
                    }
                    if (!oldStateItem.getTeam().getId().equals(sourceTeamContainer.getTeam().getId())) {
                        requestMap.put("oldsTeamTitle", oldStateItem.getTeam().getTitle());
                    }
                }
            }
        }
        Item target = itemMapById.get((link.getTargetUserStoryId() != null)? link.getTargetUserStoryId():
            ((link.getTargetItemId() != null)? link.getTargetItemId(): link.getTargetFeatureId()));
        if (PropertyValidator.isValid(target)) {
            TeamContainer targetTeamContainer = teamContainerMapById.get(link.getTargetTeamContainerId());
            // The target title and key are added only when the target item was found, so an
            // unknown target leaves those lists empty.
            targetItemTitle.add(target.getTitle());
            tKey.add((target.getJiraKey() != null)?target.getJiraKey():target.getTfsId());
            if (PropertyValidator.isValid(targetTeamContainer)) {
                targetSprintTitle.add(ContainerTitleMapById.get(targetTeamContainer.getContainer().getId()));
                targetTeamTitle.add(TeamTitleMapById.get(targetTeamContainer.getTeam().getId()));
                if (PropertyValidator.isValid(oldStateItem) && oldStateItem.getId().equals(target.getId())) {

                    // Each old title is added only when the old value is present and differs from
                    // the link's team container, so an unchanged sprint leaves the list empty.
                    if (PropertyValidator.isValid(oldStateItem.getContainer())
                        && !oldStateItem.getContainer().getId().equals(targetTeamContainer.getContainer().getId())) {
                        oldTargetSprintTitle.add(oldStateItem.getContainer().getTitle());
                    }

                    if (PropertyValidator.isValid(oldStateItem.getTeam())
                        && !oldStateItem.getTeam().getId().equals(targetTeamContainer.getTeam().getId())) {
                        oldTargetTeamTitle.add(oldStateItem.getTeam().getTitle());
                    }
                }
            }
        }

        // All six target keys are always written, possibly as empty lists, which the size checks
        // in dataJsonForEmail depend on.
        requestMap.put("oldtSprintTitle", oldTargetSprintTitle);
        requestMap.put("oldtTeamTitle", oldTargetTeamTitle);
        requestMap.put("tSprintTitle", targetSprintTitle);
        requestMap.put("tItemTitle", targetItemTitle);
        requestMap.put("tTeamTitle", targetTeamTitle);
        requestMap.put("tKey", tKey);

        // boardTitle stays unset when the board is not found, so later readers get null.
        if (PropertyValidator.isValid(sessionBoard)) {
            // The board's session title, not the board's own title, is shown in the mail.
            requestMap.put("boardTitle", sessionBoard.getSession().getTitle());
        }

        // summary, linkType and dueDate are copied straight from the link, so dataJsonForEmail
        // reads them from requestMap rather than from the link.
        requestMap.put("summary", link.getTitle());
        requestMap.put("linkType", link.getType());
        requestMap.put("dueDate", link.getDueDate());
    }

    @Override
    public String getEmailSubject(HashMap<String, Object> emailsMap) {
        if (PropertyValidator.isValid(emailsMap.get("oldSourceSprintTitle"))
            && PropertyValidator.isValid(emailsMap.get("oldSourceTeamTitle"))) {

            return "Creator sprint and creator team of the dependency has changed";

        } else if (PropertyValidator.isValid(emailsMap.get("oldSourceSprintTitle"))) {

            return "Creator sprint of the dependency has changed";

        } else if (PropertyValidator.isValid(emailsMap.get("oldSourceTeamTitle"))) {

            return "Creator team of the dependency has changed";

        } else if (PropertyValidator.isValid(emailsMap.get("oldTargetSprintTitle"))
            && PropertyValidator.isValid(emailsMap.get("oldTargetTeamTitle"))) {

            return "Receiver sprint and receiver team of the dependency has changed";

        } else if (PropertyValidator.isValid(emailsMap.get("oldTargetSprintTitle"))) {

            return "Receiver sprint of the dependency has changed";

        } else if (PropertyValidator.isValid(emailsMap.get("oldTargetTeamTitle"))) {

            return "Receiver team of the dependency has changed";

        }
        // null means no sprint or team move was recorded.
        return null;
    }

    /**
     * Runs every five minutes at second zero. Every notification matched for any recipient type is
     * collected and then removed in the finally block. This happens whether or not a mail went
     * out, the user was found, or an exception ended the run early.
     */
    @SchedLock(name = "processNotifications")
    @Scheduled(cron = "0 */5 * ? * *")
    public Boolean sendNotification() {
        // Ids from every recipient type and recipient go into one set, so a notification matched
        // twice is deleted once.
        Set sentNotificationIds = new HashSet<>();
            try {
        // Types are processed in sequence on the scheduler thread; an exception in any recipient
        // ends the whole run and the remaining types wait for the next run.
        Stream.of(emailTypes.values()).forEach(type -> {
            // Recipient types are the emailTypes names, used as field names under recipientList. A
            // recipient listed under two types is handled once for each type.
            List<String> recipients = mongoTemplate.getCollection("notification").distinct("recipientList." + type.name());
            // A type with no stored recipients is skipped without a query.
            if (PropertyValidator.isValid(recipients)) {
                recipients.forEach(recipient -> {
                    // The stored recipient string is tried as both user name and email.
                    User user = userRepository.findByUserNameOrEmail(recipient,recipient);
                    List<Notification> notifications = new ArrayList<>();
                    Query query = new Query();
                    query.addCriteria(Criteria.where("recipientList." + type.name()).is(recipient));
                    // This fetches every notification listing this recipient under this type,
                    // whatever its item type.
                    notifications = mongoTemplate.find(query, Notification.class);
                    // Ids are collected before the user check, so notifications for recipients
                    // with no matching user are still deleted.
                    notifications.forEach(notification -> sentNotificationIds.add(notification.getId()));
                    if (PropertyValidator.isValid(user)) {
                        // sendEmailToUser only answers true for the Dependency category, so the
                        // gate is the user's dependency setting, or the recipient type being named
                        // SOS or Risk.
                        if (sendEmailToUser(user, type.name(), "Dependency") || sendEmailToUser(user, type.name(), "Objective")
                            || type.name() == Notification.ItemType.SOS.name() || type.name() == Notification.ItemType.Risk.name()) {
                            // Each recipient gets one mail per grouping subject, with
                            // notifications that share a subject rendered one after another in the
                            // same body. Example: three notifications with subject "K-1 Login -->
                            // K-2 Api" for the same watcher produce one mail holding three
                            // template blocks.
                            Map<String, List<Notification>> groupNotificattion = notifications.stream().collect(Collectors.groupingBy(Notification::getGroupingSubject));
                            groupNotificattion.forEach((subject, notificationList) -> {
                                // A fresh header and greeting are built for each subject, so every
                                // mail starts with the user's first name.
                                Map<String, Object> greetingContent = new HashMap<>();
                                greetingContent.put("firstName", user.getFirstName());
                                StringBuffer templateHtml = new StringBuffer();
                                templateHtml.append(LocalMailSender.generateHtml("header"));
                                templateHtml.append(LocalMailSender.generateHtml("greeting_template", greetingContent));
                                boolean sendEmail = false;
                                for (Notification notification: notificationList) {
                                    // Non-risk notifications always render. Risk ones render only
                                    // when the user has no preferences or chose Immediately for
                                    // that recipient type and action. If nothing renders,
                                    // sendEmail stays false and no mail goes out for that subject.
                                    if (!Objects.equals(notification.getType(), Notification.ItemType.Risk)
                                        || (notification.getType() == Notification.ItemType.Risk && sendRiskEmailToUser(user, type.name(), Notification.ItemType.Risk.name(), notification.getNotificationActionType()))) {
                                            sendEmail = true;
                                            // The recipient map is removed from the content before
                                            // rendering so it does not reach the template. Only
                                            // the loaded object changes.
                                            notification.getContent().remove("emailRecipientMap");
                                            // Each rendered template block is appended in the
                                            // order the notifications were returned by the query.
                                            templateHtml.append(LocalMailSender.generateHtml(notification.getTemplate(), notification.getContent()));
                                        }
                                }
                                templateHtml.append(LocalMailSender.generateHtml("footer"));
                                if(sendEmail) {
                                    // The mail goes to the recipient string as stored, which may
                                    // be a user name rather than an address when the user was
                                    // found by name.
                                    mailSender.sendMail(recipient, subject, templateHtml.toString(), true);
                                }
                            });
                        }
                    } else {
                        LOGGER.debug("Invalid user for email");
                    }
                });
            }
        });
        } catch (Exception e) {
            LOGGER.error("Error while scheduling email :" + StringUtils.getTraceString(e));
        } finally {
            deleteSentNotifications(sentNotificationIds);
        }
        // The result is always true, whether or not any mail was sent or an error was logged.
        return true;
    }

    @Override
    public void processSingleNotification(Notification notification) {
            try {
                if(notification == null || notification.getRecipientList() == null) {
                    LOGGER.debug("Invalid notification or recipient list is null");
                    return;
                }
                // Recipient types are the keys of the recipient list map, and each maps to a list
                // of user names or addresses.
                notification.getRecipientList().forEach((recipientType, recipients) -> {
                            if (PropertyValidator.isValid(recipients)) {
                                recipients.forEach(recipient -> {
                                    User user = userRepository.findByUserNameOrEmail(recipient, recipient);
                                    if (PropertyValidator.isValid(user)) {
                                        if (sendEmailToUser(user, recipientType, "Dependency") || sendEmailToUser(user, recipientType, "Objective")
                                            || recipientType.equals(Notification.ItemType.SOS.name()) || recipientType.equals(Notification.ItemType.Risk.name())) {
                                            Map<String, Object> greetingContent = new HashMap<>();
                                            greetingContent.put("firstName", user.getFirstName());
                                            StringBuffer templateHtml = new StringBuffer();
                                            templateHtml.append(LocalMailSender.generateHtml("header"));
                                            templateHtml.append(LocalMailSender.generateHtml("greeting_template", greetingContent));
                                            boolean sendEmail = false;
                                            if (!Objects.equals(notification.getType(), Notification.ItemType.Risk)
                                                || (notification.getType() == Notification.ItemType.Risk
                                                && sendRiskEmailToUser(user, recipientType, Notification.ItemType.Risk.name(), notification.getNotificationActionType()))) {
                                                sendEmail = true;
                                                // Content is checked for null before the removal
                                                // here, unlike in sendNotification.
                                                if (notification.getContent() != null) {
                                                    notification.getContent().remove("emailRecipientMap");
                                                }
                                                templateHtml.append(LocalMailSender.generateHtml(notification.getTemplate(), notification.getContent()));
                                            }
                                            templateHtml.append(LocalMailSender.generateHtml("footer"));
                                            if (sendEmail) {
                                                // An explicit email subject wins over the grouping
                                                // subject.
                                                String subject = notification.getEmailSubject() != null ? notification.getEmailSubject() : notification.getGroupingSubject();
                                                mailSender.sendMail(recipient, subject, templateHtml.toString(), true);
                                            }
                                        }
                                    } else {
                                        LOGGER.debug("Invalid user for email: " + recipient);
                                    }
                                });
                            }
                        });
            } catch (Exception e) {
                // Errors are only logged, so the caller cannot tell from the return whether any
                // mail went out.
                LOGGER.error("Error while processing single notification: " +StringUtils.getTraceString(e));
            }
    }

    /**
     * No schedule is attached here, and the method always returns false. Every daily-digest
     * notification that was read is deleted afterwards, even if rendering or sending fails part
     * way. Each recipient gets one mail holding all notifications whose email set contains their
     * address.
     */
    public Boolean sendDailyNotificationDigest() {
        Set<String> recipients = new HashSet<>();
        Set sentNotificationIds = new HashSet<>();
        Query query = new Query();
        // Matches notifications that notifyUsers saved with the daily-digest flag set.
        query.addCriteria(Criteria.where("isDailyDigest").is(true));
        try {
            List<Notification> notifications = mongoTemplate.find(query, Notification.class);
            notifications.forEach(notification -> {
                // recipients is a set, so an address found in several notifications is mailed
                // once.
                notification.getEmails().forEach(email -> recipients.add(email));
                // Every digest notification read is marked for deletion, even if none of its
                // addresses ends up mailed.
                sentNotificationIds.add(notification.getId());
            });
            recipients.forEach(recipient -> {
                // A recipient address that matches no user reaches sendEmailDigest with a null
                // user; the exception that follows is caught below and ends the loop for the
                // remaining recipients.
                User user = userRepository.findByUserNameOrEmail(recipient, recipient);
                // Filtering by contains means each recipient sees exactly the notifications that
                // list their address.
                List<Notification> recipientNotifications = notifications.stream().filter(notification -> notification.getEmails().contains(recipient)).collect(Collectors.toList());
                sendEmailDigest(user, recipientNotifications);
            });
        } catch (Exception ex) {
            LOGGER.error("Error While Sending Daily Digest" + StringUtils.getTraceString(ex));
        } finally {
            deleteSentNotifications(sentNotificationIds);
        }
        // The result is always false, so it says nothing about whether mail was sent.
        return false;
    }

    /**
     * With an empty set the $in condition matches nothing and no document is removed.
     */
    public void deleteSentNotifications(Set ids) {
        // Removes notifications by id in one call, so a large set becomes a single delete query.
        Query query = new Query();
        query.addCriteria(Criteria.where("_id").in(ids));
        mongoTemplate.remove(query, Notification.class);
    }

    @Override
    public boolean sendEmailToUser(User user, String eventType, String emailCategory) {
            if (emailCategory == "Dependency" && PropertyValidator.isValid(user)) {
                User updatedUser = userRepository.findById(user.getId());
                if (!PropertyValidator.isValid(updatedUser.getUserPreferences())) {
                    return true;
                } else if (updatedUser.getUserPreferences().isEnableForDependency()){
                    return true;
                }
            }
            return false;
    }

    /**
     * Uses the same opt-in default as sendEmailToUser. When preferences exist, this returns true
     * only if the interval stored for this category, event type and action type is Immediately.
     * Daily and any other interval return false.
     */
    public boolean sendRiskEmailToUser(User user, String eventType, String emailCategory, Notification.NotificationActionType actionType) {
        if (emailCategory == "Risk" && PropertyValidator.isValid(user)) {
            // Reloaded for the same reason as in sendEmailToUser, so a preference saved since the
            // user was loaded is respected.
            User updatedUser = userRepository.findById(user.getId());
            if (!PropertyValidator.isValid(updatedUser.getUserPreferences())) {
                return true;
            } else if (PropertyValidator.isValid(updatedUser.getUserPreferences().getEmailConfig())
                && PropertyValidator.isValid(updatedUser.getUserPreferences().getEmailConfig().get(emailCategory))
                && PropertyValidator.isValid(updatedUser.getUserPreferences().getEmailConfig().get(emailCategory).get(eventType))
                && Notification.EmailInterval.Immediately.equals(updatedUser.getUserPreferences().getEmailConfig().get(emailCategory).get(eventType).getActionTypes().get(actionType))
            ){
                return true;
            }
        }
        return false;
    }

    @Override
    public void notifyUsers(Map<String, Set<User>> recipientMap, Notification.ItemType notificationType, Notification.NotificationActionType actionType, HashMap<String, Object> content, String template) {
        try {
            new Thread(new Runnable() {
                public void run() {
                    // One notification object is built for the whole call, so every Daily user
                    // shares the same content and template.
                    Notification notification = new Notification();
                    // The address set removes duplicates, so a user listed under several recipient
                    // types is put into the digest once.
                    Set<String> emailAddresses = new HashSet<>();
                    recipientMap.forEach((recipientType, users) -> {
                            users.forEach(user -> {
                                // The preference is read from the passed user object, not
                                // reloaded, unlike sendEmailToUser.
                                Notification.EmailInterval emailInterval = checkUserPreference(recipientType, notificationType, actionType, user);
                                // A null interval, meaning no stored preference, skips the user
                                // entirely, which differs from sendEmailToUser where no
                                // preferences means opted in.
                                if (PropertyValidator.isValid(emailInterval)) {
                                    if (Notification.EmailInterval.Immediately.name().equalsIgnoreCase(emailInterval.name())) {
                                        // An Immediately user who appears under several recipient
                                        // types gets one immediate mail per type.
                                        sendImmediateMail(user, content, template);
                                    } else if (Notification.EmailInterval.Daily.name().equalsIgnoreCase(emailInterval.name())) {
                                        emailAddresses.add(user.getEmail());
                                    } else {
                                        // This return only leaves the lambda for the current user;
                                        // the remaining users are still processed.
                                        return;
                                    }
                                }
                            });
                    });
                    // The digest notification is saved only when at least one user chose Daily.
                    if (PropertyValidator.isValid(emailAddresses)) {
                        notification.setEmails(emailAddresses);
                        notification.setContent(content);
                        notification.setTemplate(template);
                        // The daily-digest flag is what sendDailyNotificationDigest queries on.
                        notification.setDailyDigest(true);
                        notificationRepository.save(notification);
                    }
                }

        }).start();
        } catch (Exception ex) {
            LOGGER.error(StringUtils.getTraceString(ex));
        }
    }

    @Override
    public void emailOnObjectiveCreation(HashMap<String, Object> requestMap,  String title, String key, List<String> recepients, String actionType){
        emailOnObjectiveCreation(requestMap, title, key, recepients, actionType, "Objective");
    }

    /**
     * itemTypeLabel names the kind of item (Objective, Key Result...) in the conversation subject.
     */
    @Override
    public void emailOnObjectiveCreation(HashMap<String, Object> requestMap,  String title, String key, List<String> recepients, String actionType, String itemTypeLabel){
        HashMap<String, Object> emailData = new HashMap<String, Object>();
        String targetKey = (key != null)?key:"";
        String groupingSubject = "";
        // The subject depends on actionType, which must be non-null. Example: "Conversation" with
        // label "Key Result" gives "Key Result Conversation Update"; "Item Linking" with key
        // "OKR-3" and title "Grow revenue" gives "OKR-3 Grow revenue new linked items"; any other
        // action is appended after the title.
        if(actionType.equals("Conversation")){
            groupingSubject = itemTypeLabel + " Conversation Update";
        } else if(actionType.equals(("Item Linking"))) {
            groupingSubject = targetKey + " "+ title +" new linked items";
        } else {
            groupingSubject = targetKey + " " + title + " " + actionType;
        }
        Map<String, List<String>>emailRecipientMap =new HashMap<String, List<String>>();
        ArrayList<Notification> emailNotificationList = new ArrayList<Notification>();
        // All recipients are filed under the reporter code, so sendNotification handles them in a
        // single recipient-type pass.
        if(PropertyValidator.isValid(recepients)){
            emailRecipientMap.put(EnumEmailConfig.USER_REPORTER.getCode(),recepients);
        }
        // The only list is the recipients list, so this total is zero exactly when that list was
        // not valid.
        if(emailRecipientMap.values().stream().mapToInt(List::size).sum()>0){
            // The request map itself becomes the notification content, so callers' keys reach
            // objective_oncreate_template unchanged.
            Notification notification = new Notification(groupingSubject, groupingSubject, Notification.ItemType.Objective, "objective_oncreate_template", emailRecipientMap, requestMap);
            emailNotificationList.add(notification);
            notificationRepository.save(emailNotificationList);
        }
    }

    @Override
    public void emailOnConversationTag(HashMap<String, Object>requestMap , String title, String key, List<String>recepients){
        // Delegates with "Objective" as the item label, giving the subject "Objective conversation
        // tagging".
        emailOnConversationTag(requestMap, title, key, recepients, "Objective");
    }

    @Override
    public void emailOnConversationTag(HashMap<String, Object>requestMap , String title, String key, List<String>recepients, String itemTypeLabel){
        HashMap<String, Object> emailData = new HashMap<String, Object>();
        // The subject is fixed per item type, so sendNotification merges all tagging notifications
        // for one recipient into one mail.
        String groupingSubject = itemTypeLabel + " conversation tagging";
        Map<String, List<String>>emailRecipientMap =new HashMap<String, List<String>>();
        ArrayList<Notification> emailNotificationList = new ArrayList<Notification>();
        if(PropertyValidator.isValid(recepients)){
            emailRecipientMap.put(EnumEmailConfig.USER_REPORTER.getCode(),recepients);
        }
        if(emailRecipientMap.values().stream().mapToInt(List::size).sum()>0){
            // Filed as an Objective notification with the conversation tag template, using the
            // request map as content.
            Notification notification = new Notification(groupingSubject, groupingSubject, Notification.ItemType.Objective, "conversation_tag_template", emailRecipientMap, requestMap);
            emailNotificationList.add(notification);
            notificationRepository.save(emailNotificationList);
        }
    }

    @Override
    public void emailOnDependencyConversationTag(HashMap<String, Object> requestMap, List<String> recepients) throws Exception {
        // The fixed subject merges all dependency tagging notifications for one recipient into one
        // mail. The method saves inside the validity check, so an invalid recipient list stores
        // nothing.
        String groupingSubject = "Dependency conversation tagging";
        Map<String, List<String>> emailRecipientMap = new HashMap<String, List<String>>();
        ArrayList<Notification> emailNotificationList = new ArrayList<Notification>();
        if (PropertyValidator.isValid(recepients)) {
            emailRecipientMap.put(EnumEmailConfig.USER_REPORTER.getCode(), recepients);
            Notification notification = new Notification(groupingSubject, groupingSubject, Notification.ItemType.ItemLink, "conversation_tag_template", emailRecipientMap, requestMap);
            emailNotificationList.add(notification);
            notificationRepository.save(emailNotificationList);
        }
    }

    @Override
    public void emailOnObjectiveDeletion(HashMap<String, Object>requestMap, List<String>recepients){
        // The subject is fixed, so sendNotification merges all deletion notifications for one
        // recipient into one mail.
        String groupingSubject = "Obj/KR Deletion";
        Map<String, List<String>>emailRecipientMap =new HashMap<String, List<String>>();
        ArrayList<Notification> emailNotificationList = new ArrayList<Notification>();
        if(PropertyValidator.isValid(recepients)){
            emailRecipientMap.put(EnumEmailConfig.USER_REPORTER.getCode(),recepients);
        }
        if(emailRecipientMap.values().stream().mapToInt(List::size).sum()>0){
            // Filed as an Objective notification, so the Risk preference check never applies to it
            // in sendNotification.
            Notification notification = new Notification(groupingSubject, groupingSubject, Notification.ItemType.Objective, "objective_delete_template", emailRecipientMap, requestMap);
            emailNotificationList.add(notification);
            notificationRepository.save(emailNotificationList);
        }
    }

    @Override
    public void sendCheckInEmail(HashMap<String, Object>requestMap, Set<String> recipients) {
    }

    /**
     * Returns null when the user has no preferences, no email config, no entry for this item
     * type, or no entry for this recipient type inside it.
     */
    private Notification.EmailInterval checkUserPreference(String recipientType, Notification.ItemType notificationType, Notification.NotificationActionType actionType, User user) {
        if (PropertyValidator.isValid(user.getUserPreferences())
            && PropertyValidator.isValid(user.getUserPreferences().getEmailConfig())
            && PropertyValidator.isValid(user.getUserPreferences().getEmailConfig().get(notificationType.name()))
            && PropertyValidator.isValid(user.getUserPreferences().getEmailConfig().get(notificationType.name()).get(recipientType))
        ) {
            // The interval for this action type may itself be null when the action type has no
            // entry, which notifyUsers treats the same as no preference.
            return user.getUserPreferences()
                .getEmailConfig()
                .get(notificationType.name())
                .get(recipientType)
                .getActionTypes()
                .get(actionType);
        }

        return null;
    }

    /**
     * Sends one mail to the user's stored email with header, greeting, the rendered template and
     * footer, under the fixed subject string passed below.
     */
    private void sendImmediateMail(User user, HashMap<String, Object> content, String template) {
        StringBuffer templateHtml = new StringBuffer();
        setEmailHeader(user.getFirstName(), templateHtml);
        templateHtml.append(LocalMailSender.generateHtml(template, content));
        templateHtml.append(LocalMailSender.generateHtml("footer"));
        mailSender.sendMail(user.getEmail(), "subject", templateHtml.toString(), true);
    }

     /**
      * Renders all of one recipient's digest notifications into a single body in list order,
      * between one header and one footer.
      */
     private void sendEmailDigest(User user,List<Notification> notifications) {
            StringBuffer templateHtml = new StringBuffer(); // grouped content
            setEmailHeader(user.getFirstName(), templateHtml);
            notifications.forEach(notification -> {
                templateHtml.append(LocalMailSender.generateHtml(notification.getTemplate(), notification.getContent()));
            });
            templateHtml.append(LocalMailSender.generateHtml("footer"));
            mailSender.sendMail(user.getEmail(),"subject",templateHtml.toString(), true);
    }

    /**
     * Appends the shared header and the greeting with the given first name; sendNotification
     * builds the same two parts inline.
     */
    public void setEmailHeader(String firstName, StringBuffer templateHtml) {
        Map<String, Object> greetingContent = new HashMap<>();
        greetingContent.put("firstName", firstName);
        templateHtml.append(LocalMailSender.generateHtml("header"));
        templateHtml.append(LocalMailSender.generateHtml("greeting_template", greetingContent));
    }

	/**
	 * https is chosen whenever the redirect port property is set at all; its value is not read.
	 */
	private String getHttpScheme() {
		if (env.getProperty("redirect.from.http.server.port") != null) {
			return "https";
		}

		return "http";
	}

	public String getBaseUrl(String tenant) {
		String cid = companyRepository.findByTenant(tenant).getId();
		Company comp = companyRepository.findOne(cid);

		String baseUrl = getHttpScheme() + "://" + comp.getUrlPrefix() + "." + env.getProperty("server.domain");

		// On local deployments the URL comes from the current user context instead, so it depends
		// on that context being available on the calling thread.
		if (env.getProperty("isLocalDeployment").equals("true")) {

			baseUrl = UserContextUtil.getUserContext().getCurrentCompany().getUrl();
		}

		return baseUrl;
	}

    @Override
    public void startNotificationThread(ItemLink link, ItemLink savedLink, String template, Boolean isOldResponsible, String comment) {
        try {
            new Thread(new Runnable() {
                public void run() {
                    // A fresh map per thread, so concurrent calls never share request data.
                    HashMap<String, Object> emailThreadDataMap = new HashMap<>();
                    createMeta(link, emailThreadDataMap);
                    ArrayList<HashMap<String, Object>> emailContent = new ArrayList<HashMap<String, Object>>();
                    emailContent = dataJsonForEmail(link, savedLink, emailThreadDataMap);
                    // dataJsonForEmail returns one map, so this loop runs once.
                    for (int i = 0; i < emailContent.size(); i++) {
                            Map<String, List<String>>emailRecipientMap = new HashMap<>();
                            // For the previous responsible, the computed recipients are replaced
                            // entirely by that one address, so watchers and the current
                            // responsible get nothing from this call. savedLink must have a
                            // responsible in this case.
                            if (isOldResponsible){
                                List<String>oldResponsible = new ArrayList<String>();
                                oldResponsible.add(savedLink.getResponsible().getEmail());
                                emailRecipientMap.put(EnumEmailConfig.USER_RESPONSIBLE.getCode(), oldResponsible);
                                emailContent.get(i).put("firstName",savedLink.getResponsible().getFirstName());
                            } else {
                                // The computed recipients are read back out of the content map
                                // where dataJsonForEmail placed them.
                                emailRecipientMap = (Map<String,List<String>>)emailContent.get(i).get("emailRecipientMap");
                            }

                            // template must be non-null; only the comment template receives the
                            // comment text.
                            if(template.equalsIgnoreCase("dependency_comment_template")){
                                emailContent.get(i).put("comment",comment);
                            }
                            // setReporter is forced to true on every stored notification, whatever
                            // dataJsonForEmail set.
                            emailContent.get(i).put("setReporter", true);
                            // Nothing is stored when no recipient list has an entry. Example: a
                            // link with no responsible and only responsibles among its watchers.
                            if(PropertyValidator.isValid(emailRecipientMap) && emailRecipientMap.values().stream().mapToInt(List::size).sum() > 0){
                                // The grouping subject is read from the content; when
                                // dataJsonForEmail added no template data this key is missing and
                                // toString fails, but that case also has an empty recipient map
                                // unless isOldResponsible is set.
                                Notification notification = new Notification(emailContent.get(i).get("groupingSubject").toString(), emailContent.get(i).get("groupingSubject").toString(),Notification.ItemType.ItemLink, template, emailRecipientMap, emailContent.get(i));
                                // Saved one notification at a time, to be picked up by the next
                                // sendNotification run.
                                notificationRepository.save(notification);
                            }
                    }
                }
            }).start();
        } catch (Exception ex) {
            LOGGER.error(StringUtils.getTraceString(ex));
        }
    }
}
