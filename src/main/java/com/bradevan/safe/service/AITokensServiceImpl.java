/*
 * Serves the AI token features of the current company: feature toggles, token purchases charged
 * through Stripe, allocation and transfer of tokens between users and groups, consumption
 * recording, and reporting views built from consumption, allocation and payment records. Per-user
 * balances live on the UserCompany entry that matches the current company and are read and written
 * only through the private getter and setter helpers, while company-wide purchased and
 * complimentary counters live on Company. Most public methods take the user and company from
 * UserContextUtil, so callers must run inside a request where that context is set. Stripe calls
 * first set the static Stripe.apiKey from the stripe.apiKey property; a purchase either succeeds
 * at once or returns a client secret, after which confirmTokensPurchase completes it, and both
 * paths credit tokens, write a PaymentTransactions record and send a receipt email. Token amounts
 * are stored raw and divided by 1000 only when shown.
 */
package com.bradevan.safe.service;

import com.mongodb.AggregationOptions;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.Cursor;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.stripe.Stripe;
import com.stripe.exception.CardException;
import com.stripe.exception.StripeException;
import com.stripe.model.Customer;
import com.stripe.model.PaymentIntent;
import com.stripe.model.PaymentMethod;
import com.stripe.param.CustomerCreateParams;
import com.stripe.param.PaymentIntentCreateParams;
import com.stripe.param.PaymentMethodAttachParams;
import com.stripe.param.PaymentMethodListParams;
import com.bradevan.safe.persistence.entity.AITermsAcceptanceLog;
import com.bradevan.safe.persistence.entity.AITokenAllocation;
import com.bradevan.safe.persistence.entity.AITokenConsumption;
import com.bradevan.safe.persistence.entity.BaseEntity;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.Group;
import com.bradevan.safe.persistence.entity.PaymentDetails;
import com.bradevan.safe.persistence.entity.PaymentTransactions;
import com.bradevan.safe.persistence.entity.ThirdPartyAppConfig;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.UserCompany;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.AITermsAcceptanceLogRepository;
import com.bradevan.safe.persistence.repository.AITokenAllocationRepository;
import com.bradevan.safe.persistence.repository.AITokenConsumptionRepository;
import com.bradevan.safe.persistence.repository.CompanyRepository;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.GroupRepository;
import com.bradevan.safe.persistence.repository.PaymentTransactionsRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.utils.LocalMailSender;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.S3Utils;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;

import java.text.SimpleDateFormat;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AITokensServiceImpl implements AITokensService {

    @Autowired
    private CompanyRepository companyRepository;
    
    @Autowired
    private UserRepository userRepository;
    
    @Autowired
    private PaymentTransactionsRepository paymentTransactionsRepository;
    
    /**
     * Supplies the stripe.apiKey, server.domain, server.scheme and isLocalDeployment properties
     * read by the Stripe calls and the receipt email; getSavedPaymentMethods also reads
     * server.port and app.env, only to log them when the key is missing.
     */
    @Autowired
    private Environment env;
    
    @Autowired
    private LocalMailSender localMailSender;

    /**
     * Used only to draw the next generated sequence id for each PaymentTransactions record written
     * after a token purchase.
     */
    @Autowired
    private CustomRepository customRepository;
    
    @Autowired
    private AITokenConsumptionRepository aiTokenConsumptionRepository;


    @Autowired
    private AITokenAllocationRepository aiTokenAllocationRepository;
    
    @Autowired
    private GroupRepository groupRepository;
    
    /**
     * Gives raw collection access for the user aggregation in findUsersWithCompaniesByCompanyId
     * and for reading the first thirdPartyAppConfig document, both of which bypass the
     * repositories.
     */
    @Autowired
    private MongoTemplate mongoTemplate;
    
    @Autowired
    private AITermsAcceptanceLogRepository aiTermsAcceptanceLogRepository;
    
    // Token pricing: 2,500,000 tokens per $1
    // Note: AI token quantities are later divided by 1000 for display
    public static final int TOKENS_PER_DOLLAR = 2500000;
    /**
     * Package type written on every token-purchase transaction and used as the filter when
     * getMonthlyUsage and getPaymentHistory query transactions, so changing it hides earlier
     * purchases from both views.
     */
    private static final String AI_TOKENS_PACKAGE_TYPE = "AI_TOKENS";
    private static final Logger LOGGER = LoggerFactory.getLogger(AITokensServiceImpl.class);

    /**
     * Linear scan of the user's memberships that returns the first entry whose company id equals
     * companyId exactly; a null user, list or id, or an entry lacking a company, yields null
     * rather than an exception. All the per-company getters and setters below route through it, so
     * a balance change for one company never touches another company's entry.
     */
    private UserCompany getUserCompanyByCompanyId(User user, String companyId) {
        if (user == null || user.getUserCompanies() == null || companyId == null) {
            return null;
        }
        for (UserCompany userCompany : user.getUserCompanies()) {
            if (userCompany != null && 
                userCompany.getCompany() != null && 
                companyId.equals(userCompany.getCompany().getId())) {
                return userCompany;
            }
        }
        return null;
    }

    /**
     * A missing user or membership reads as zero, so callers summing allocations or computing
     * allocated minus used treat an unknown user as having no tokens instead of failing.
     */
    private long getAiTokensAllocated(User user, String companyId) {
        UserCompany userCompany = getUserCompanyByCompanyId(user, companyId);
        return userCompany != null ? userCompany.getAiTokensAllocated() : 0L;
    }

    /**
     * Changes only the in-memory UserCompany; nothing is persisted until the caller saves the
     * User. When no matching membership exists the value is dropped, and a warning is logged only
     * if the inputs themselves were non-null, meaning the membership is what is missing.
     */
    private void setAiTokensAllocated(User user, String companyId, long tokens) {
        UserCompany userCompany = getUserCompanyByCompanyId(user, companyId);
        if (userCompany != null) {
            userCompany.setAiTokensAllocated(tokens);
        } else {
            // If UserCompany doesn't exist, log a warning
            if (user != null && user.getUserCompanies() != null && companyId != null) {
                LOGGER.warn("UserCompany not found for companyId: {} in user: {}", companyId, user.getId());
            }
        }
    }

    /**
     * Same zero default as the allocated getter; together they form each user's running balance,
     * with used incremented by consumeTokens and left untouched by deAllocateTokens.
     */
    private long getAiTokensUsed(User user, String companyId) {
        UserCompany userCompany = getUserCompanyByCompanyId(user, companyId);
        return userCompany != null ? userCompany.getAiTokensUsed() : 0L;
    }

    /**
     * Called only by consumeTokens, which passes the old value plus the new consumption; the
     * caller then saves the user.
     */
    private void setAiTokensUsed(User user, String companyId, long tokens) {
        UserCompany userCompany = getUserCompanyByCompanyId(user, companyId);
        if (userCompany != null) {
            userCompany.setAiTokensUsed(tokens);
        } else {
            // If UserCompany doesn't exist, log a warning
            if (user != null && user.getUserCompanies() != null && companyId != null) {
                LOGGER.warn("UserCompany not found for companyId: {} in user: {}", companyId, user.getId());
            }
        }
    }

    /**
     * Returns null for an unknown membership; callers put it into responses unchanged, so a user
     * with no recorded activity shows a null timestamp.
     */
    private Date getLastAiTokenActivity(User user, String companyId) {
        UserCompany userCompany = getUserCompanyByCompanyId(user, companyId);
        return userCompany != null ? userCompany.getLastAiTokenActivity() : null;
    }

    /**
     * Allocations, transfers, revocations, resets and consumptions all stamp this time, so it
     * reflects the latest change to either counter.
     */
    private void setLastAiTokenActivity(User user, String companyId, Date date) {
        UserCompany userCompany = getUserCompanyByCompanyId(user, companyId);
        if (userCompany != null) {
            userCompany.setLastAiTokenActivity(date);
        } else {
            // If UserCompany doesn't exist, log a warning
            if (user != null && user.getUserCompanies() != null && companyId != null) {
                LOGGER.warn("UserCompany not found for companyId: {} in user: {}", companyId, user.getId());
            }
        }
    }

    /**
     * The Stripe customer id is kept per company membership, so the same user buying for two
     * companies gets two separate customers from getOrCreateStripeCustomer.
     */
    private String getStripeCustomerId(User user, String companyId) {
        UserCompany userCompany = getUserCompanyByCompanyId(user, companyId);
        return userCompany != null ? userCompany.getStripeCustomerId() : null;
    }

    /**
     * Called only by getOrCreateStripeCustomer right after a customer is created; that caller
     * saves the user.
     */
    private void setStripeCustomerId(User user, String companyId, String stripeCustomerId) {
        UserCompany userCompany = getUserCompanyByCompanyId(user, companyId);
        if (userCompany != null) {
            userCompany.setStripeCustomerId(stripeCustomerId);
        } else {
            // If UserCompany doesn't exist, log a warning
            if (user != null && user.getUserCompanies() != null && companyId != null) {
                LOGGER.warn("UserCompany not found for companyId: {} in user: {}", companyId, user.getId());
            }
        }
    }

    /**
     * Null or empty means no default card; purchaseTokensWithStripe sets one only in that case,
     * whereas saveBillingInfo always overwrites it.
     */
    private String getDefaultPaymentMethodId(User user, String companyId) {
        UserCompany userCompany = getUserCompanyByCompanyId(user, companyId);
        return userCompany != null ? userCompany.getDefaultPaymentMethodId() : null;
    }

    /**
     * removePaymentMethod passes null here to clear the default when the removed card was the
     * default.
     */
    private void setDefaultPaymentMethodId(User user, String companyId, String defaultPaymentMethodId) {
        UserCompany userCompany = getUserCompanyByCompanyId(user, companyId);
        if (userCompany != null) {
            userCompany.setDefaultPaymentMethodId(defaultPaymentMethodId);
        } else {
            // If UserCompany doesn't exist, log a warning
            if (user != null && user.getUserCompanies() != null && companyId != null) {
                LOGGER.warn("UserCompany not found for companyId: {} in user: {}", companyId, user.getId());
            }
        }
    }

    /**
     * getBillingInfo and saveBillingInfo both copy the returned map into a new HashMap before
     * using it.
     */
    private Map<String, Object> getAiTokensBillingInfo(User user, String companyId) {
        UserCompany userCompany = getUserCompanyByCompanyId(user, companyId);
        return userCompany != null ? userCompany.getAiTokensBillingInfo() : null;
    }

    /**
     * Replaces the whole billing map, so the caller must pass the merged map and save the user
     * afterwards.
     */
    private void setAiTokensBillingInfo(User user, String companyId, Map<String, Object> billingInfo) {
        UserCompany userCompany = getUserCompanyByCompanyId(user, companyId);
        if (userCompany != null) {
            userCompany.setAiTokensBillingInfo(billingInfo);
        } else {
            // If UserCompany doesn't exist, log a warning
            if (user != null && user.getUserCompanies() != null && companyId != null) {
                LOGGER.warn("UserCompany not found for companyId: {} in user: {}", companyId, user.getId());
            }
        }
    }

    /**
     * Reports three flags: whether the first thirdPartyAppConfig document holds all three bedRock
     * settings, whether the current company has AI features switched on, and their conjunction
     * showAIFeatures. For example a configured platform with the company flag off gives true,
     * false, false. A missing company reports AIFeaturesEnabled false and therefore showAIFeatures
     * false.
     */
    @Override
    public ResponseEntity<Object> getAIFeaturesStatus() throws Exception {
        Map<String, Object> response = new HashMap<>();
        boolean aiConfigurationAvailable = checkAIConfigurationAvailable();
        boolean AIFeaturesEnabled = false;
        response.put("aiConfigurationAvailable", aiConfigurationAvailable);
        
        // Looks up the context's current company; a null result is tolerated rather than treated
        // as an error, leaving the local flag false.
        Company company = companyRepository.findById(UserContextUtil.getUserContext().getCurrentCompanyId());
        if (company != null) {
            AIFeaturesEnabled = company.isAiFeaturesEnabled();
            response.put("AIFeaturesEnabled", AIFeaturesEnabled);
            LOGGER.debug("art Enabled :{}",company.isEnableArt());
        } else {
            response.put("AIFeaturesEnabled", false);
        }
        LOGGER.debug("aiConfigurationAvailable  :{}",aiConfigurationAvailable);
        // Both the platform configuration and the company switch must be on; either one off hides
        // AI features.
        boolean showAIFeatures = aiConfigurationAvailable && AIFeaturesEnabled ;
        LOGGER.debug("showAIFeatures  :{}",showAIFeatures);
        response.put("showAIFeatures", showAIFeatures);
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    /**
     * Sets the company-level AI features flag to the given value and saves the company; the
     * response is always HTTP 200, with success false only when the current company cannot be
     * found.
     */
    @Override
    public ResponseEntity<Object> enableAIFeatures(boolean flag) throws Exception {
        Map<String, Object> response = new HashMap<>();
        
        Company company = companyRepository.findById(UserContextUtil.getUserContext().getCurrentCompanyId());
        if (company != null) {
            // The flag is stored exactly as passed, so the same endpoint both enables and
            // disables.
            company.setAiFeaturesEnabled(flag);
            companyRepository.save(company);
            response.put("success", true);
        } else {
            response.put("success", false);
        }
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    /**
     * Queries users with their userCompanies filtered by company ID,
     * using a userCompanies.company.$id match in an aggregation pipeline.
     */
    private List<User> findUsersWithCompaniesByCompanyId(String companyId) {
        List<User> users = new ArrayList<>();
        // new ObjectId throws IllegalArgumentException when companyId is not a valid 24-hex-digit
        // id, and nothing in this method catches it, so it reaches the caller.
        ObjectId companyObjectId = new ObjectId(companyId);

        // Splits each user document into one document per membership; preserveNullAndEmptyArrays
        // false drops users with no userCompanies at all, so they never reach the result.
        BasicDBObject unwindStage = new BasicDBObject("$unwind", 
            new BasicDBObject("path", "$userCompanies")
                .append("preserveNullAndEmptyArrays", false));

        // Match userCompanies by current company ID only
        BasicDBObject matchStage = new BasicDBObject("$match", 
            new BasicDBObject("userCompanies.company.$id", companyObjectId));

        // Joins the company collection on the membership's DBRef id, writing the matching company
        // documents into a temporary array field inside the membership.
        BasicDBObject lookupStage = new BasicDBObject("$lookup",
            new BasicDBObject()
                .append("from", "company")
                .append("localField", "userCompanies.company.$id")
                .append("foreignField", "_id")
                .append("as", "userCompanies.companyLookup"));

        // Flattens that array to a single document; preserving nulls keeps memberships whose
        // company document no longer exists instead of dropping the whole row.
        BasicDBObject unwindCompanyStage = new BasicDBObject("$unwind",
            new BasicDBObject("path", "$userCompanies.companyLookup")
                .append("preserveNullAndEmptyArrays", true));

        // Overwrites the DBRef in userCompanies.company with the looked-up document, which is why
        // mapAggregatedDbObjectToUser expects a BasicDBObject there and treats a DBRef only as a
        // fallback.
        BasicDBObject addFieldsStage = new BasicDBObject("$addFields",
            new BasicDBObject("userCompanies.company", "$userCompanies.companyLookup"));

        // Removes the temporary lookup field so it does not travel into the regrouped membership
        // entries.
        BasicDBObject projectStage = new BasicDBObject("$project",
            new BasicDBObject("userCompanies.companyLookup", 0));

        // Reassembles one document per user id, keeping only the listed top-level fields through
        // $first and pushing the filtered memberships back into an array. Any user field not named
        // here is absent from the result, and userCompanies holds only entries for the requested
        // company, normally exactly one.
        BasicDBObject groupStage = new BasicDBObject("$group",
            new BasicDBObject("_id", "$_id")
                .append("userName", new BasicDBObject("$first", "$userName"))
                .append("fullName", new BasicDBObject("$first", "$fullName"))
                .append("email", new BasicDBObject("$first", "$email"))
                .append("picturePath", new BasicDBObject("$first", "$picturePath"))
                .append("tenant", new BasicDBObject("$first", "$tenant"))
                .append("archive", new BasicDBObject("$first", "$archive"))
                .append("groups", new BasicDBObject("$first", "$groups"))
                .append("userCompanies", new BasicDBObject("$push", "$userCompanies")));

        // Build the aggregation pipeline
        List<DBObject> pipeline = Arrays.asList(
            unwindStage,
            matchStage,
            lookupStage,
            unwindCompanyStage,
            addFieldsStage,
            projectStage,
            groupStage
        );

        // Runs against the raw user collection by name, bypassing repository mapping; each result
        // is mapped by hand below.
        DBCollection collection = mongoTemplate.getCollection("user");
        // allowDiskUse lets the $group stage spill to disk when a company has many users instead
        // of failing at the server's in-memory stage limit.
        AggregationOptions options = AggregationOptions.builder()
            .allowDiskUse(true)
            .build();

        // try-with-resources closes the server cursor even if mapping a document throws.
        try (Cursor cursor = collection.aggregate(pipeline, options)) {
            while (cursor.hasNext()) {
                // Each grouped document comes back as a BasicDBObject, which the mapper relies on
                // for its typed getters.
                BasicDBObject dbObject = (BasicDBObject) cursor.next();
                User user = mapAggregatedDbObjectToUser(dbObject);
                if (user != null) {
                    users.add(user);
                }
            }
        }

        return users;
    }

    /**
     * Helper method to map aggregated DBObject to User entity
     * Handles both DBRef objects and aggregated company objects
     */
    private User mapAggregatedDbObjectToUser(BasicDBObject dbObject) {
        // Builds a detached User carrying only the fields projected by the pipeline, so code using
        // it must not expect any other user data to be filled in.
        if (dbObject == null) {
            return null;
        }
        
        User user = new User();
        // _id is an ObjectId, so String.valueOf yields its hex text; getCompanyTokens keys its
        // user map on this string and looks it up with AITokenConsumption userIds, so both must
        // use the same form.
        user.setId(String.valueOf(dbObject.get("_id")));
        user.setUserName(dbObject.getString("userName"));
        user.setFullName(dbObject.getString("fullName"));
        user.setEmail(dbObject.getString("email"));
        user.setPicturePath(dbObject.getString("picturePath"));
        user.setTenant(dbObject.getString("tenant"));
        
        Object archive = dbObject.get("archive");
        if (archive != null) {
            // A stored Boolean is taken directly and anything else is parsed from its text, so
            // "true" in any letter case maps to true and every other value to false.
            user.setArchive(archive instanceof Boolean ? (Boolean) archive : Boolean.valueOf(String.valueOf(archive)));
        }
        
        // Handle groups
        if (PropertyValidator.isValid(dbObject.get("groups"))) {
            // Group references are stringified one by one, skipping nulls, into a set, so
            // duplicates in the stored array collapse.
            Set<String> groupIds = new HashSet<>();
            BasicDBList groups = (BasicDBList) dbObject.get("groups");
            for (Object group : groups) {
                if (group != null) {
                    groupIds.add(String.valueOf(group));
                }
            }
            user.setGroups(groupIds);
        }
        
        // Handle userCompanies - map aggregated company objects
        if (PropertyValidator.isValid(dbObject.get("userCompanies"))) {
            // Entries are already limited to the requested company by the pipeline; each one is
            // copied field by field into a new UserCompany.
            BasicDBList userCompanies = (BasicDBList) dbObject.get("userCompanies");
            List<UserCompany> userCompaniesList = new ArrayList<>();
            
            for (Object userCompanyObj : userCompanies) {
                if (userCompanyObj == null) continue;
                BasicDBObject userCompanyDbObj = (BasicDBObject) userCompanyObj;
                UserCompany userCompany = new UserCompany();
                
                // Each flag is set only when present, so an absent field keeps the default
                // UserCompany starts with rather than being forced to false.
                Boolean isActive = userCompanyDbObj.getBoolean("isActive");
                if (isActive != null) userCompany.setIsActive(isActive);
                Boolean isAdmin = userCompanyDbObj.getBoolean("isAdmin");
                if (isAdmin != null) userCompany.setIsAdmin(isAdmin);
                Boolean isOwner = userCompanyDbObj.getBoolean("isOwner");
                if (isOwner != null) userCompany.setIsOwner(isOwner);
                Boolean isGuest = userCompanyDbObj.getBoolean("isGuest");
                if (isGuest != null) userCompany.setIsGuest(isGuest);
                Boolean isArchive = userCompanyDbObj.getBoolean("isArchive");
                if (isArchive != null) userCompany.setIsArchive(isArchive);
                Boolean isCompanyFounder = userCompanyDbObj.getBoolean("isCompanyFounder");
                if (isCompanyFounder != null) userCompany.setIsCompanyFounder(isCompanyFounder);
                Boolean isPaymentResponsible = userCompanyDbObj.getBoolean("isPaymentResponsible");
                if (isPaymentResponsible != null) userCompany.setIsPaymentResponsible(isPaymentResponsible);
                
                // getDate returns null when the field is absent, so lastLogin may be null in the
                // result.
                userCompany.setLastLogin(userCompanyDbObj.getDate("lastLogin"));
                
                // Handle company - aggregated from lookup
                Object companyObj = userCompanyDbObj.get("company");
                String companyId = null;
                if (companyObj != null) {
                    // The looked-up company document supplies both id and name; the DBRef branch
                    // supplies only the id and leaves the name null.
                    if (companyObj instanceof BasicDBObject) {
                        // Aggregated company object from lookup
                        BasicDBObject companyDbObj = (BasicDBObject) companyObj;
                        Company company = new Company();
                        companyId = String.valueOf(companyDbObj.get("_id"));
                        company.setId(companyId);
                        company.setName(companyDbObj.getString("name"));
                        userCompany.setCompany(company);
                    } else if (companyObj instanceof DBRef) {
                        // DBRef object (fallback)
                        DBRef companyRef = (DBRef) companyObj;
                        Company company = new Company();
                        companyId = companyRef.getId().toString();
                        company.setId(companyId);
                        userCompany.setCompany(company);
                    }
                }
                
                // Handle numeric fields
                Object ucAiTokensAllocated = userCompanyDbObj.get("aiTokensAllocated");
                // Stored counts may arrive as different Number subtypes depending on how they were
                // written, so the value is read either as Integer or through Number rather than
                // cast to one fixed type.
                if (ucAiTokensAllocated != null) {
                    userCompany.setAiTokensAllocated(ucAiTokensAllocated instanceof Integer ? 
                        ((Integer) ucAiTokensAllocated).longValue() : ((Number) ucAiTokensAllocated).intValue());
                }
                
                Object ucAiTokensUsed = userCompanyDbObj.get("aiTokensUsed");
                if (ucAiTokensUsed != null) {
                    userCompany.setAiTokensUsed(ucAiTokensUsed instanceof Integer ? 
                        ((Integer) ucAiTokensUsed).longValue() : ((Number) ucAiTokensUsed).intValue());
                }
                
                // The cast assumes the driver decoded the field as java.util.Date; any other
                // stored type raises ClassCastException, which ends the whole query.
                Object ucLastAiTokenActivity = userCompanyDbObj.get("lastAiTokenActivity");
                if (ucLastAiTokenActivity != null) {
                    userCompany.setLastAiTokenActivity((Date) ucLastAiTokenActivity);
                }
                
                // Empty strings are treated as absent so the membership keeps a null customer id,
                // which getOrCreateStripeCustomer reads as needing a new customer.
                String ucStripeCustomerId = userCompanyDbObj.getString("stripeCustomerId");
                if (ucStripeCustomerId != null && !ucStripeCustomerId.isEmpty()) {
                    userCompany.setStripeCustomerId(ucStripeCustomerId);
                }
                
                String ucDefaultPaymentMethodId = userCompanyDbObj.getString("defaultPaymentMethodId");
                if (ucDefaultPaymentMethodId != null && !ucDefaultPaymentMethodId.isEmpty()) {
                    userCompany.setDefaultPaymentMethodId(ucDefaultPaymentMethodId);
                }
                
                Object ucAiTokensBillingInfo = userCompanyDbObj.get("aiTokensBillingInfo");
                // Only a Map-shaped value is kept; the instanceof test already excludes null, and
                // any other stored shape leaves billing info unset.
                if (ucAiTokensBillingInfo != null && ucAiTokensBillingInfo instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> billingInfo = (Map<String, Object>) ucAiTokensBillingInfo;
                    userCompany.setAiTokensBillingInfo(billingInfo);
                }
                
                userCompaniesList.add(userCompany);
            }
            
            user.setUserCompanies(userCompaniesList);
        }
        
        return user;
    }

    /**
     * Builds the company dashboard from every consumption record of the company, the allocated
     * balances of its active members, the company's complimentary and purchased counters, and the
     * five heaviest consumers. When the current company is missing the response is an empty map
     * with HTTP 200.
     */
    @Override
    public ResponseEntity<Object> getCompanyTokens() throws Exception {
        Map<String, Object> response = new HashMap<>();
        
        Company company = companyRepository.findById(UserContextUtil.getUserContext().getCurrentCompanyId());
        if (company != null) {
            String companyId = company.getId();

            // Records come newest first; the order does not matter here because every record is
            // summed.
            List<AITokenConsumption> consumptionRecords = aiTokenConsumptionRepository.findByCompanyIdOrderByConsumedOnDesc(companyId);

            int consumedTokens = 0;
            int allocatedTokens = 0;
            // Calculate first day of current month
            Calendar cal = Calendar.getInstance();
            // Moves the calendar, in the JVM's default time zone, to midnight on day one of the
            // current month; that instant is the lower bound for this month's figures.
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            Date firstDayOfMonth = cal.getTime();
            
            int consumedThisMonth = 0;
            
            for (AITokenConsumption consumption : consumptionRecords) {
                consumedTokens += consumption.getTokensConsumed();
                // after is strict, so a record stamped exactly at the month boundary counts toward
                // the all-time total but not toward this month.
                if (consumption.getConsumedOn().after(firstDayOfMonth)) {
                    consumedThisMonth += consumption.getTokensConsumed();
                }
            }
            List<User> users = findUsersWithCompaniesByCompanyId(companyId);
            // Keys are unique because the pipeline groups by _id, so toMap cannot hit a
            // duplicate-key exception here.
            Map<String, User> usersMap = users.stream()
                    .collect(Collectors.toMap(User::getId, Function.identity()));
            
            for (User user : users) {
                if (user.getUserCompanies()!=null && user.getUserCompanies().size() > 0) {
                    // get(0) is the current company's membership because the aggregation kept only
                    // entries for this company; only active members add to the allocated total.
                    UserCompany companyUser = user.getUserCompanies().get(0);
                    if (companyUser.getIsActive()) {
                        allocatedTokens += getAiTokensAllocated(user, companyId);
                    }
                }
            }
            
            // A second pass over the same records builds per-user token sums and per-user record
            // counts, both keyed by the consumption's userId.
            Map<String, Integer> userConsumption = new HashMap<>();
            Map<String, Integer> userConsumptionCount = new HashMap<>();
            for (AITokenConsumption consumption : consumptionRecords) {
                String userId = consumption.getUserId();
                userConsumption.put(userId, userConsumption.getOrDefault(userId, 0) + consumption.getTokensConsumed());
                userConsumptionCount.put(userId, userConsumptionCount.getOrDefault(userId, 0) + 1);
            }
            
            // Sorts users by tokens descending and keeps at most five; ties come out in HashMap
            // iteration order, so equal consumers may swap places between calls.
            List<Map.Entry<String, Integer>> sortedUsers = userConsumption.entrySet()
                .stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .limit(5)
                .collect(java.util.stream.Collectors.toList());
            
            List<Map<String, Object>> topFiveMap = new ArrayList<>();
            for (Map.Entry<String, Integer> entry : sortedUsers) {
                // Consumers absent from the company's aggregated user list are skipped, so topFive
                // can hold fewer than five entries.
                User user = usersMap.get(entry.getKey());
                if (user != null) {
                    Map<String, Object> userMap = new HashMap<>();
                    userMap.put("fullName", user.getFullName());
                    userMap.put("tokensUsed", entry.getValue());
                    userMap.put("activities", userConsumptionCount.get(entry.getKey()));
                    topFiveMap.add(userMap);
                }
            }
            long availableComplimentaryTokens = company.getAvailableComplimentaryTokens();
            long usedComplimentaryTokens = company.getUsedComplimentaryTokens();
            // Worked example: complimentary available 1,000 and used 300 give remaining 700; with
            // 5,000 purchased and 1,500 allocated to active users, the allocation is charged to
            // complimentary first, so allocatedComplementaryTokens = min(1,000, 1,500) = 1,000,
            // allocatedPurchaseTokens = 500 and remainingPurchasedTokens = 5,000 - 500 = 4,500.
            long remainingComplementaryTokens = Math.max(0, company.getAvailableComplimentaryTokens() - company.getUsedComplimentaryTokens());
            long allocatedComplementaryTokens = Math.min(availableComplimentaryTokens, allocatedTokens);
            long allocatedPurchaseTokens =  allocatedTokens-allocatedComplementaryTokens;
            long remainingPurchasedTokens = company.getPurchasedAITokens() - allocatedPurchaseTokens;
            long consumedComplementaryTokens = usedComplimentaryTokens;
            // Total consumption minus the complimentary tokens already used is attributed to
            // purchased tokens; with 800 consumed and 300 complimentary used, 500 count as
            // purchased, and Math.max keeps the figure from going below zero.
            long consumedPurchasedTokens = Math.max(0, consumedTokens - consumedComplementaryTokens);
            // This month's split caps the complimentary part at the company's complimentary pool:
            // with 1,000 available and 1,200 consumed this month, 1,000 are complimentary and 200
            // purchased.
            long complementaryConsumedThisMonth = Math.min(availableComplimentaryTokens, consumedThisMonth);
            long purchasedConsumedThisMonth = Math.max(0, consumedThisMonth - complementaryConsumedThisMonth);
            response.put("topFive", topFiveMap);
            response.put("consumedComplementaryTokens", consumedComplementaryTokens);
            response.put("consumedPurchasedTokens", consumedPurchasedTokens);
            response.put("allocatedComplementaryTokens", allocatedComplementaryTokens);
            response.put("allocatedPurchasedTokens", allocatedPurchaseTokens);
            response.put("complementaryConsumedThisMonth", complementaryConsumedThisMonth);
            response.put("purchasedConsumedThisMonth", purchasedConsumedThisMonth);
            response.put("complementaryCompanyTokens", availableComplimentaryTokens);
            response.put("usedComplimentaryTokens", usedComplimentaryTokens);
            response.put("purchasedCompanyTokens", company.getPurchasedAITokens());
            response.put("remainingComplementaryTokens", remainingComplementaryTokens);
            response.put("remainingPurchasedTokens", remainingPurchasedTokens);

        } 
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    /**
     * Lists the current company's non-archived, active members with their token balances, group
     * titles and up to 200 most recent consumption records each. Users come from the aggregation,
     * so memberships are already limited to this company; groups and consumptions are fetched once
     * for all user ids and matched in memory.
     */
    @Override
    public ResponseEntity<Object> getCompanyUsers() throws Exception {
        Map<String, Object> response = new HashMap<>();
        String companyId = UserContextUtil.getUserContext().getCurrentCompanyId();
        List<User> users = findUsersWithCompaniesByCompanyId(companyId);
        
        List<Map<String, Object>> companyUsers = new ArrayList<>();

        if (PropertyValidator.isValid(users)) {
            // distinct guards against repeated ids before the two batch queries that take this
            // list.
            List<String> userIds = users.stream().map(User::getId).distinct().collect(Collectors.toList());
            List<Group> groups = groupRepository.findByUsersIn(userIds);
            // Ordered newest first, which is what makes the later cut to 200 records keep the most
            // recent ones.
            List<AITokenConsumption> consumptions = aiTokenConsumptionRepository.findByUserIdInOrderByConsumedOnDesc(userIds);

            // Buckets the flat consumption list by userId so each user's history is a map lookup
            // instead of a scan of every record.
            Map<String, List<AITokenConsumption>> userToRecords = new HashMap<>();
            if (PropertyValidator.isValid(consumptions)) {
                for (AITokenConsumption c : consumptions) {
                    userToRecords.computeIfAbsent(c.getUserId(), k -> new ArrayList<>()).add(c);
                }
            }

            for (User user : users) {
                // Archived users are dropped before any other work is done for them.
                if (user.isArchive()) {
                    continue;
                }
                Map<String, Object> userMap = new HashMap<>();

                if (PropertyValidator.isValid(user.getUserCompanies())) {
                    UserCompany userCompany = null;
                    // Scans all memberships and keeps the last one whose company id matches
                    // case-insensitively; with the aggregation's filtering there is normally only
                    // one.
                    for (UserCompany usersCompany : user.getUserCompanies()) {
                        if (PropertyValidator.isValid(usersCompany.getCompany()) 
                                && PropertyValidator.isValid(usersCompany.getCompany().getId())
                                && companyId.equalsIgnoreCase(usersCompany.getCompany().getId())) {
                                    userCompany = usersCompany;
                        }
                    }
                    if(PropertyValidator.isValid(userCompany)) {
                        // A membership with isActive explicitly false skips the user entirely; a
                        // null isActive lets the user through.
                        if (PropertyValidator.isValid(userCompany.getIsActive()) && !userCompany.getIsActive()) {
                            continue;
                        }
                        userMap.put("lastLogin", userCompany.getLastLogin());
                        userMap.put("status", userCompany.getIsActive());
                    }
                }

                userMap.put("id", user.getId());
                userMap.put("name", user.getFullName());
                userMap.put("email", user.getEmail());
                userMap.put("archive", user.isArchive());
                // The URL from S3Utils.getSecureUrl is stored under avatar here and again under
                // picturePath further down, so both keys carry the same value.
                if (PropertyValidator.isValid(user.getPicturePath())) {
                    userMap.put("avatar", S3Utils.getSecureUrl(null, user.getPicturePath(), true));
                }
                userMap.put("allocatedTokens", getAiTokensAllocated(user, companyId));
                long usedTokens = getAiTokensUsed(user, companyId);
                userMap.put("usedTokens", usedTokens);
                userMap.put("lastAiTokenActivity", getLastAiTokenActivity(user, companyId));
                
                if (PropertyValidator.isValid(user.getPicturePath())) {
                    userMap.put("picturePath", S3Utils.getSecureUrl(null, user.getPicturePath(), true));
                }
                
                List<String> groupTitles = new ArrayList<>();
                if (PropertyValidator.isValid(groups) && PropertyValidator.isValid(user.getGroups())) {
                    // Builds an id-to-group map from the batch result and resolves the user's
                    // group ids to titles, ignoring ids whose group was not returned.
                    Map<String, Group> groupMap = groups.stream().collect(Collectors.toMap(BaseEntity::getId, g -> g));
                    for (String groupId : user.getGroups()) {
                        Group group = groupMap.get(groupId);
                        if (PropertyValidator.isValid(group)) {
                            groupTitles.add(group.getTitle());
                        }
                    }
                }
                userMap.put("groups", groupTitles);

                List<Map<String, Object>> usageHistory = new ArrayList<>();
                List<AITokenConsumption> recs = userToRecords.get(user.getId());
                if (PropertyValidator.isValid(recs)) {
                    // Caps the history at 200 entries; because the records are newest first, these
                    // are the latest 200.
                    int limit = Math.min(recs.size(), 200);
                    for (int i = 0; i < limit; i++) {
                        AITokenConsumption r = recs.get(i);
                        Map<String, Object> h = new HashMap<>();
                        h.put("id", r.getId());
                        h.put("timestamp", r.getConsumedOn());
                        h.put("tokensUsed", r.getTokensConsumed());
                        // Records without a module are labelled Usage.
                        h.put("activity", r.getModule()!=null ? r.getModule().getDisplayName() : "Usage");
                        // Each history entry carries the user's first group title, or null when no
                        // group resolved; the title belongs to the user, not to the individual
                        // record.
                        h.put("groupName", groupTitles.isEmpty() ? null : groupTitles.get(0));
                        h.put("details", r.getDescription());
                        usageHistory.add(h);
                    }
                }
                userMap.put("usageHistory", usageHistory);
                companyUsers.add(userMap);
            }
        }
        
        response.put("users", companyUsers);
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    /**
     * Summarises every group of the tenant taken from the user context map, with member ids and
     * the summed allocated and used balances of those members for the current company. All member
     * users are fetched in one findByIdIn call and looked up by id.
     */
    @Override
    public ResponseEntity<Object> getCompanyGroups() throws Exception {

        Map<String, Object> response = new HashMap<>();
        // The tenant is read from the context map under the key tenant, so groups are selected by
        // tenant rather than by company.
        String tenant = (String) UserContextUtil.getUserContext().getUserContextDTO().getContextMap().get("tenant");
        String companyId = UserContextUtil.getUserContext().getCurrentCompanyId();
        List<Group> groups = groupRepository.findByTenant(tenant);
        List<Map<String, Object>> companyGroups = new ArrayList<>();
        if (PropertyValidator.isValid(groups)) {
            // Collects the distinct member ids across all groups so a single query loads every
            // user.
            Set<String> userIds = new HashSet<>();
            for (Group group : groups) {
                if (PropertyValidator.isValid(group.getUsers())) {
                    userIds.addAll(group.getUsers());
                }
            }
            List<User> users = userRepository.findByIdIn(userIds);
            Map<String, User> userMap = null;
            // userMap stays null when no users are found, and the later isValid check then skips
            // all member processing, leaving every group with zero totals and no members.
            if(PropertyValidator.isValid(users)){
                userMap = users.stream().collect(Collectors.toMap(User::getId, u -> u));
            }
            for (Group group : groups) {
                Map<String, Object> groupMap = new HashMap<>();
                groupMap.put("id", group.getId());
                groupMap.put("name", group.getTitle());
                Set<String> members = new HashSet<>();
                int allocatedTokens = 0;
                int usedTokens = 0;
                if(PropertyValidator.isValid(userMap) && PropertyValidator.isValid(group.getUsers())){
                    for (String userId : group.getUsers()) {
                        User user = userMap.get(userId);
                        if(PropertyValidator.isValid(user)){
                            if (PropertyValidator.isValid(user.getPicturePath())) {
                                user.setPicturePath(S3Utils.getSecureUrl(null, user.getPicturePath(), true));
                            }
                            if(PropertyValidator.isValid(user)){
                                if(PropertyValidator.isValid(user.getUserCompanies())){
                                    // Only the first membership's isActive flag is consulted; an
                                    // inactive one skips the user, which also keeps them out of
                                    // members.
                                    UserCompany company = user.getUserCompanies().get(0);
                                    if (PropertyValidator.isValid(company) && PropertyValidator.isValid(company.getIsActive()) && !company.getIsActive()) {
                                        continue;
                                    }
                                }
                                // Balances are read for the current company through the helpers,
                                // so a user without a membership there contributes zero.
                                allocatedTokens += getAiTokensAllocated(user, companyId);
                                usedTokens += getAiTokensUsed(user, companyId);
                            }
                            members.add(userId);
                        }
                    }
                }
                // members is a set of user ids, not user objects.
                groupMap.put("members", members);
                groupMap.put("allocatedTokens", allocatedTokens);
                groupMap.put("usedTokens", usedTokens);
                companyGroups.add(groupMap);
            }
        }
        response.put("groups", companyGroups);
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    /**
     * Charges the card for the total including VAT and, on success, adds tokens derived from the
     * pre-VAT amount to the company's purchased balance. The flow resolves or creates the Stripe
     * customer, validates the amounts, creates and confirms a PaymentIntent in one call, then
     * updates the company, remembers the card, writes the transaction and emails the receipt. A
     * requires_action status returns the client secret and intent id instead, and errors are
     * mapped to typed JSON responses.
     */
    @Override
    public ResponseEntity<Object> purchaseTokensWithStripe(Map<String, Object> request) throws Exception {
        Map<String, Object> response = new HashMap<>();
        
        try {
            // Extract request parameters
        double totalAmountUSD = request.containsKey("totalAmount") ? 
            Double.parseDouble(request.get("totalAmount").toString()) : 
            Double.parseDouble(request.get("amount").toString());
            
        // amount is always parsed, even when totalAmount is sent, so a missing amount throws
        // NullPointerException, which the generic catch turns into HTTP 500.
        double amountUSD = Double.parseDouble(request.get("amount").toString()); // Amount without VAT
            
            // A null or empty paymentMethodId is allowed here; createPaymentIntent then leaves the
            // payment method unset on the intent.
            String paymentMethodId = (String) request.get("paymentMethodId");
            
            // Extract billing information
            String email = (String) request.get("email");
            String name = (String) request.get("name");
            
            // Get user
            String userId = UserContextUtil.getUserContext().getLoggedInUser().getId();
            
            // Get or create Stripe customer
            String customerId = getOrCreateStripeCustomer(userId, email, name);
            
            // Extract VAT information from request
            Map<String, Object> vatData = null;
            // vatData is built only when at least one of originalAmount, vatAmount or vatRate is
            // sent, and vatCountryId is copied only in that case; the map feeds the VAT breakdown
            // in createAITokensPaymentTransaction.
            if (request.containsKey("originalAmount") || request.containsKey("vatAmount") || request.containsKey("vatRate")) {
                vatData = new HashMap<>();
                if (request.containsKey("originalAmount")) {
                    vatData.put("originalAmount", request.get("originalAmount"));
                }
                if (request.containsKey("vatAmount")) {
                    vatData.put("vatAmount", request.get("vatAmount"));
                }
                if (request.containsKey("vatRate")) {
                    vatData.put("vatRate", request.get("vatRate"));
                }
                if (request.containsKey("vatCountryId")) {
                    vatData.put("vatCountryId", request.get("vatCountryId"));
                }
            }
            
            // Validate amounts
            if (amountUSD <= 0 || totalAmountUSD <= 0 || amountUSD > totalAmountUSD) {
                // Rejects non-positive amounts and a pre-VAT amount above the total; for example
                // amount 12.10 with totalAmount 10.00 fails here with HTTP 400.
                response.put("success", false);
                response.put("message", "Invalid amount");
                return new ResponseEntity<>(response, HttpStatus.BAD_REQUEST);
            }
            
            // Calculate tokens to add (based on amount without VAT)
            int tokensToAdd = (int) (amountUSD * TOKENS_PER_DOLLAR);

            // Get current company
            Company company = companyRepository.findById(UserContextUtil.getUserContext().getCurrentCompanyId());
            if (company == null) {
                response.put("success", false);
                response.put("message", "Company not found");
                return new ResponseEntity<>(response, HttpStatus.NOT_FOUND);
            }
            
            // Get Stripe API key from properties
            String stripeApiKey = env.getProperty("stripe.apiKey");
            if (stripeApiKey == null || stripeApiKey.isEmpty()) {
                LOGGER.error("Stripe API key not found in properties");
                throw new Exception("Stripe API key not configured");
            }
            
            // Set the Stripe API key
            Stripe.apiKey = stripeApiKey;
            
            // Create PaymentIntent with the payment method (charge total amount including VAT)
            PaymentIntent paymentIntent = createPaymentIntent(totalAmountUSD, paymentMethodId, customerId);
            
            // Only succeeded credits tokens. The credit uses the pre-VAT amount times 2,500,000,
            // so an amount of 10.00 adds 25,000,000 tokens while the card is charged totalAmount,
            // for instance 12.10 at 21% VAT.
            if (paymentIntent.getStatus().equals("succeeded")) {
                // Payment successful, add tokens to company
                long currentTokens = company.getPurchasedAITokens();
                // The purchased total is increased and saved before any follow-up step, so a later
                // failure to save the card or send the email does not undo the credit.
                company.setPurchasedAITokens(currentTokens + tokensToAdd);
                
                // Save company update
                companyRepository.save(company);
                
                //  save the payment method to the customer and set as default
                try {
                    // Card saving runs inside its own try so any failure only logs a warning; the
                    // payment has already succeeded and the tokens are stored.
                    savePaymentMethodToCustomer(customerId, paymentMethodId);
                    // Set this payment method as the default for future purchases
                    User user = userRepository.findById(userId);
                    String companyId = UserContextUtil.getUserContext().getCurrentCompanyId();
                    // Makes this card the default only when the user has none for this company, so
                    // a purchase never replaces an existing default.
                    String currentDefault = getDefaultPaymentMethodId(user, companyId);
                    if (currentDefault == null || currentDefault.isEmpty()) {
                        setDefaultPaymentMethodId(user, companyId, paymentMethodId);
                        userRepository.save(user);
                    }
                } catch (Exception e) {
                    LOGGER.warn("Failed to save payment method to customer: " + e.getMessage());
                }
                
                // Create payment transaction with billing details and VAT data
                Map<String, Object> billingDetails = null;
                // billingDetails and vatCountry are used only when the client sent them as JSON
                // objects; anything else is ignored and the company's payment details fill the
                // transaction instead.
                if (request.containsKey("billingDetails") && request.get("billingDetails") instanceof Map) {
                    billingDetails = (Map<String, Object>) request.get("billingDetails");
                }
                
                Map<String, Object> vatCountry = null;
                if (request.containsKey("vatCountry") && request.get("vatCountry") instanceof Map) {
                    vatCountry = (Map<String, Object>) request.get("vatCountry");
                }
                
                String country = null;
                // Only the name of vatCountry is passed on, as the transaction's country.
                if(vatCountry != null && PropertyValidator.isValid(vatCountry.get("name"))){  
                    country = (String) vatCountry.get("name");
                }
                
                // The transaction records the total charged including VAT, while tokensToAdd
                // reflects the pre-VAT amount.
                PaymentTransactions transaction = createAITokensPaymentTransaction(company, totalAmountUSD, tokensToAdd, paymentIntent, billingDetails, vatData, country);
                
                // Send success email
                sendAITokensPurchaseEmail(company, transaction, totalAmountUSD, tokensToAdd);
                
                response.put("success", true);
                response.put("totalAmount", totalAmountUSD);
                response.put("message", "Tokens purchased successfully");
                response.put("tokensAdded", tokensToAdd);
                response.put("totalTokens", company.getPurchasedAITokens());
                response.put("paymentIntentId", paymentIntent.getId());
                
            } else if (paymentIntent.getStatus().equals("requires_action")) {
                // Further customer action is required; return the client secret
                response.put("requiresAction", true);
                // The client secret lets the caller finish the extra authentication step; nothing
                // is credited until confirmTokensPurchase is called with this intent id.
                response.put("clientSecret", paymentIntent.getClientSecret());
                response.put("paymentIntentId", paymentIntent.getId());
            } else {
                // Any other status returns success false with HTTP 200 and credits nothing.
                response.put("success", false);
                response.put("message", "Payment failed: " + paymentIntent.getStatus());
            }
            
        } catch (CardException e) {
            // Handle card declined errors with specific messages
            response.put("success", false);
            // CardException must be caught before StripeException because it is a subclass, and
            // Java rejects a subclass catch placed after its superclass. Declines return HTTP 400
            // with the decline code and a readable message.
            response.put("errorType", "card_declined");
            response.put("declineCode", e.getDeclineCode());
            response.put("message", getCardDeclineMessage(e.getDeclineCode(), e.getMessage()));
            LOGGER.error("Card declined: " + e.getDeclineCode() + " - " + e.getMessage());
            return new ResponseEntity<>(response, HttpStatus.BAD_REQUEST);
            
        } catch (StripeException e) {
            // Handle other Stripe-specific errors
            response.put("success", false);
            response.put("errorType", "stripe_error");
            
            // Error types are chosen by matching substrings of the exception's simple class name;
            // a name matching none of them keeps errorType stripe_error and passes Stripe's own
            // message through. All these cases return HTTP 500.
            String exceptionName = e.getClass().getSimpleName();
            
            if(exceptionName.contains("RateLimit")) {
                response.put("errorType", "rate_limit");
                response.put("message", "Too many requests. Please try again in a moment.");
            } else if(exceptionName.contains("InvalidRequest")) {
                response.put("errorType", "invalid_request");
                response.put("message", "Invalid payment information provided.");
            } else if(exceptionName.contains("Authentication")) {
                response.put("errorType", "authentication");
                response.put("message", "Payment system configuration error. Please contact support.");
            } else if(exceptionName.contains("APIConnection")) {
                response.put("errorType", "network");
                response.put("message", "Network error. Please check your connection and try again.");
            } else {
                response.put("message", "Payment processing error: " + e.getMessage());
            }
            
            LOGGER.error("Stripe error (" + exceptionName + "): " + e.getMessage());
            return new ResponseEntity<>(response, HttpStatus.INTERNAL_SERVER_ERROR);
            
        } catch (Exception e) {
            // Handle other errors
            response.put("success", false);
            // Everything else, including the missing-key exception, number parsing errors and a
            // missing amount, returns a generic message with HTTP 500 while the detail goes only
            // to the log.
            response.put("errorType", "general");
            response.put("message", "An unexpected error occurred. Please try again.");
            LOGGER.error("Payment processing error: " + e.getMessage(), e);
            return new ResponseEntity<>(response, HttpStatus.INTERNAL_SERVER_ERROR);
        }
        
        return new ResponseEntity<>(response, HttpStatus.OK);
    }
    
    /**
     * Returns a user-friendly error message for card decline codes
     */
    private String getCardDeclineMessage(String declineCode, String originalMessage) {
        // Maps Stripe decline codes to user-facing sentences; a null code gets the generic decline
        // text.
        if (declineCode == null) {
            return "Your card was declined. Please try a different payment method.";
        }
        
        // Codes are matched exactly and case-sensitively.
        switch (declineCode) {
            case "card_declined":
                return "Your card was declined. Please try a different payment method or contact your bank.";
            case "insufficient_funds":
                return "Your card has insufficient funds. Please try a different payment method.";
            case "expired_card":
                return "Your card has expired. Please use a different payment method.";
            case "incorrect_cvc":
                return "Your card's security code (CVC) is incorrect. Please check and try again.";
            case "incorrect_number":
                return "Your card number is incorrect. Please check and try again.";
            case "processing_error":
                return "An error occurred while processing your card. Please try again.";
            case "card_not_supported":
                return "This type of card is not supported. Please try a different payment method.";
            case "currency_not_supported":
                return "Your card doesn't support this currency. Please try a different payment method.";
            case "duplicate_transaction":
                return "This transaction appears to be a duplicate. Please check your account.";
            case "fraudulent":
                return "This transaction was declined for security reasons. Please contact your bank.";
            case "generic_decline":
                return "Your card was declined. Please contact your bank for more information.";
            case "invalid_account":
                return "The card account is invalid. Please try a different payment method.";
            case "invalid_amount":
                return "The payment amount is invalid. Please try again.";
            case "invalid_cvc":
                return "Your card's security code (CVC) is invalid. Please check and try again.";
            case "invalid_expiry_month":
                return "Your card's expiration month is invalid. Please check and try again.";
            case "invalid_expiry_year":
                return "Your card's expiration year is invalid. Please check and try again.";
            case "invalid_number":
                return "Your card number is invalid. Please check and try again.";
            case "issuer_not_available":
                return "Your card issuer is temporarily unavailable. Please try again later.";
            case "lost_card":
                return "This card has been reported as lost. Please use a different payment method.";
            case "merchant_blacklist":
                return "Your card cannot be used for this transaction. Please try a different payment method.";
            case "new_account_information_available":
                return "Your card information has changed. Please update your payment method.";
            case "no_action_taken":
                return "The transaction could not be completed. Please try again.";
            case "not_permitted":
                return "This transaction is not permitted on your card. Please try a different payment method.";
            case "pickup_card":
                return "Your card cannot be used for this transaction. Please contact your bank.";
            case "pin_try_exceeded":
                return "Too many PIN attempts. Please try again later or contact your bank.";
            case "restricted_card":
                return "Your card has restrictions that prevent this transaction. Please try a different payment method.";
            case "revocation_of_all_authorizations":
                return "Your card authorizations have been revoked. Please contact your bank.";
            case "revocation_of_authorization":
                return "This card authorization has been revoked. Please try a different payment method.";
            case "security_violation":
                return "A security violation was detected. Please contact your bank.";
            case "service_not_allowed":
                return "This service is not allowed on your card. Please try a different payment method.";
            case "stolen_card":
                return "This card has been reported as stolen. Please use a different payment method.";
            case "stop_payment_order":
                return "A stop payment order is in effect for this card. Please contact your bank.";
            case "testmode_decline":
                return "This test card was declined. Please use a different test card number.";
            case "transaction_not_allowed":
                return "This transaction is not allowed. Please try a different payment method.";
            case "try_again_later":
                return "Your card issuer is temporarily unavailable. Please try again in a few minutes.";
            case "withdrawal_count_limit_exceeded":
                return "You have exceeded your card's transaction limit. Please try again later.";
            // Unknown codes pass Stripe's own exception message through, falling back to the
            // generic sentence when that message is null.
            default:
                // For unknown decline codes, use the original message or a generic one
                return originalMessage != null ? originalMessage : "Your card was declined. Please try a different payment method.";
        }
    }

    /**
     * Second step of a purchase that needed extra authentication: retrieves the intent, checks
     * that it belongs to this user's Stripe customer for the current company, charges exactly the
     * requested total in cents and carries the ai_tokens product type, then confirms it and
     * credits tokens on success. Crediting, transaction and email mirror purchaseTokensWithStripe,
     * except that the card is not saved as the default here.
     */
    @Override
    public ResponseEntity<Object> confirmTokensPurchase(Map<String, Object> request) throws Exception {
        Map<String, Object> response = new HashMap<>();
        
        try {
            String paymentIntentId = (String) request.get("paymentIntentId");
            
            // Extract amount - use totalAmount if available (which includes VAT), otherwise fall back to amount
        double totalAmountUSD = request.containsKey("totalAmount") ? 
            Double.parseDouble(request.get("totalAmount").toString()) : 
            Double.parseDouble(request.get("amount").toString());
                
            // amount is required even when totalAmount is sent; a missing value fails the parse
            // and ends in the HTTP 500 catch below.
            double amountUSD = Double.parseDouble(request.get("amount").toString());
            
            // Extract VAT information
            Map<String, Object> vatData = null;
            if (request.containsKey("originalAmount") || request.containsKey("vatAmount") || request.containsKey("vatRate")) {
                vatData = new HashMap<>();
                if (request.containsKey("originalAmount")) {
                    vatData.put("originalAmount", request.get("originalAmount"));
                }
                if (request.containsKey("vatAmount")) {
                    vatData.put("vatAmount", request.get("vatAmount"));
                }
                if (request.containsKey("vatRate")) {
                    vatData.put("vatRate", request.get("vatRate"));
                }
                if (request.containsKey("vatCountryId")) {
                    vatData.put("vatCountryId", request.get("vatCountryId"));
                }
            }
            
            // Get Stripe API key from properties
            String stripeApiKey = env.getProperty("stripe.apiKey");
            if (stripeApiKey == null || stripeApiKey.isEmpty()) {
                LOGGER.error("Stripe API key not found in properties");
                throw new Exception("Stripe API key not configured");
            }
            
            // Set the Stripe API key
            Stripe.apiKey = stripeApiKey;
            
            // Retrieve the PaymentIntent and make sure it matches this purchase
            PaymentIntent paymentIntent = PaymentIntent.retrieve(paymentIntentId);
            // The expected customer comes from the caller's own membership for the current
            // company, so an intent created for another user or company fails the match below.
            String currentUserId = UserContextUtil.getUserContext().getLoggedInUser().getId();
            User currentUser = userRepository.findById(currentUserId);
            String expectedCustomerId = getStripeCustomerId(currentUser, UserContextUtil.getUserContext().getCurrentCompanyId());
            // Math.round turns the dollar total into whole cents the same way createPaymentIntent
            // did: 12.10 becomes 1210, which must equal the intent's amount exactly.
            long expectedAmountInCents = Math.round(totalAmountUSD * 100);
            // Every condition must hold before confirming: positive amounts with amount not above
            // total, a stored customer id equal to the intent's customer, an amount equal to the
            // expected cents, and product_type metadata of ai_tokens. For example an intent of
            // 1000 cents checked against totalAmount 12.10, that is 1210 cents, is rejected with
            // HTTP 400.
            if (amountUSD <= 0 || totalAmountUSD <= 0 || amountUSD > totalAmountUSD
                    || expectedCustomerId == null
                    || !expectedCustomerId.equals(paymentIntent.getCustomer())
                    || paymentIntent.getAmount() == null
                    || paymentIntent.getAmount().longValue() != expectedAmountInCents
                    || paymentIntent.getMetadata() == null
                    || !"ai_tokens".equals(paymentIntent.getMetadata().get("product_type"))) {
                response.put("success", false);
                response.put("message", "Payment does not match the requested purchase");
                return new ResponseEntity<>(response, HttpStatus.BAD_REQUEST);
            }
            
            // Confirm the PaymentIntent
            paymentIntent = paymentIntent.confirm();
            
            // Only succeeded credits tokens; the count is recomputed from the pre-VAT amount
            // exactly as in purchaseTokensWithStripe.
            if (paymentIntent.getStatus().equals("succeeded")) {
                // Payment successful, add tokens to company
                int tokensToAdd = (int) (amountUSD * TOKENS_PER_DOLLAR);
                // The company is loaded only after confirmation succeeds; a null company here
                // throws and reaches the generic catch.
                Company company = companyRepository.findById(UserContextUtil.getUserContext().getCurrentCompanyId());
                long currentTokens = company.getPurchasedAITokens();
                company.setPurchasedAITokens(currentTokens + tokensToAdd);
                companyRepository.save(company);
                
                // Create payment transaction with billing details and VAT data
                Map<String, Object> billingDetails = null;
                if (request.containsKey("billingDetails") && request.get("billingDetails") instanceof Map) {
                    billingDetails = (Map<String, Object>) request.get("billingDetails");
                }
                
                Map<String, Object> vatCountry = null;
                if (request.containsKey("vatCountry") && request.get("vatCountry") instanceof Map) {
                    vatCountry = (Map<String, Object>) request.get("vatCountry");
                }
                
                String country = null;
                if(vatCountry != null && PropertyValidator.isValid(vatCountry.get("name"))){  
                    country = (String) vatCountry.get("name");
                }
                
                PaymentTransactions transaction = createAITokensPaymentTransaction(company, totalAmountUSD, tokensToAdd, paymentIntent, billingDetails, vatData, country);
                
                // Send success email
                sendAITokensPurchaseEmail(company, transaction, totalAmountUSD, tokensToAdd);
                
                response.put("success", true);
                response.put("totalAmount", totalAmountUSD);
                response.put("message", "Tokens purchased successfully");
                response.put("tokensAdded", tokensToAdd);
                response.put("totalTokens", company.getPurchasedAITokens());
                
            } else {
                // Any other status after confirmation returns success false with HTTP 200 and no
                // credit.
                response.put("success", false);
                response.put("message", "Payment confirmation failed: " + paymentIntent.getStatus());
            }
            
        } catch (Exception e) {
            // Handle errors
            response.put("success", false);
            // All failures, Stripe errors included, surface the raw exception message with HTTP
            // 500.
            response.put("message", "Payment confirmation error: " + e.getMessage());
            return new ResponseEntity<>(response, HttpStatus.INTERNAL_SERVER_ERROR);
        }
        
        return new ResponseEntity<>(response, HttpStatus.OK);
    }
    
    /**
     * Creates a PaymentIntent with the given payment method
     */
    private PaymentIntent createPaymentIntent(double amountUSD, String paymentMethodId, String customerId) throws Exception {
        // Convert USD to cents
        long amountInCents = Math.round(amountUSD * 100);
        
        // Builds an intent that is created and confirmed in one request with manual confirmation;
        // the product_type metadata is what confirmTokensPurchase later checks, and
        // tokens_quantity records, as text, the token count computed from the dollar amount passed
        // in. Cents come from rounding, so 12.10 dollars becomes 1210.
        PaymentIntentCreateParams.Builder paramsBuilder = PaymentIntentCreateParams.builder()
            .setAmount(amountInCents)
            .setCurrency("usd")
            .setConfirm(true)
            .setConfirmationMethod(PaymentIntentCreateParams.ConfirmationMethod.MANUAL)
            .putMetadata("product_type", "ai_tokens")
            .putMetadata("tokens_quantity", String.valueOf((int) (amountUSD * TOKENS_PER_DOLLAR)));
        
        // If we have a payment method ID, use it
        if (paymentMethodId != null && !paymentMethodId.isEmpty()) {
            // An empty id is treated like null and leaves the payment method unset.
            paramsBuilder.setPaymentMethod(paymentMethodId);
        }
        
        // Always associate PaymentIntent with the customer when available
        if (customerId != null) {
            // Attaching the customer is what lets confirmTokensPurchase match the intent's
            // customer against the user's stored id.
            paramsBuilder.setCustomer(customerId);
        }
        
         // Stripe exceptions, CardException included, propagate to the catch blocks of
         // purchaseTokensWithStripe.
         return PaymentIntent.create(paramsBuilder.build());
    }

    /**
     * Gets or creates a Stripe customer for the current user
     */
    private String getOrCreateStripeCustomer(String userId, String email, String name) throws Exception {
        // Get Stripe API key from properties
        String stripeApiKey = env.getProperty("stripe.apiKey");
        // The key is checked and set on the static Stripe.apiKey before any Stripe call, and that
        // static value is shared by every later Stripe call in the process.
        if (stripeApiKey == null || stripeApiKey.isEmpty()) {
            LOGGER.error("Stripe API key not found in properties");
            throw new Exception("Stripe API key not configured");
        }
        
        // Set the Stripe API key
        Stripe.apiKey = stripeApiKey;
        
        // A missing user is an error here because a newly created customer id must be stored on
        // the user's membership.
        User user = userRepository.findById(userId);
        if (user == null) {
            throw new Exception("User not found");
        }
        
        // The company id comes from the user context, so the customer is bound to the membership
        // of the company currently selected.
        String companyId = UserContextUtil.getUserContext().getCurrentCompanyId();
        String existingCustomerId = getStripeCustomerId(user, companyId);
        
        // Reuses the stored customer for this user and company; only an absent or empty id leads
        // to creation.
        if (existingCustomerId != null && !existingCustomerId.isEmpty()) {
            return existingCustomerId;
        }
        
        // Create a new Stripe customer
        CustomerCreateParams.Builder paramsBuilder = CustomerCreateParams.builder()
            .setEmail(email)
            .setName(name)
            .putMetadata("user_id", userId)
            .putMetadata("company_id", companyId)
            .putMetadata("source", "ai_tokens_purchase");
        
        // The new customer's metadata records the user id, the company id and the source
        // ai_tokens_purchase.
        Customer customer = Customer.create(paramsBuilder.build());
        
        // Save the customer ID to the user entity
        setStripeCustomerId(user, companyId, customer.getId());
        // Persists the new id so later calls reuse the customer; if the user has no membership for
        // the company the setter logs and drops it, and the next call creates another customer.
        userRepository.save(user);
        
        return customer.getId();
    }
    
    /**
     * Safely saves a payment method to a customer, handling test environment limitations
     */
    private String savePaymentMethodToCustomer(String customerId, String paymentMethodId) throws Exception {
        // Get Stripe API key from properties
        String stripeApiKey = env.getProperty("stripe.apiKey");
        if (stripeApiKey == null || stripeApiKey.isEmpty()) {
            LOGGER.error("Stripe API key not found in properties");
            throw new Exception("Stripe API key not configured");
        }
        
        // Set the Stripe API key
        Stripe.apiKey = stripeApiKey;
        
        // Retrieves the method first to learn whether it is already attached, which decides
        // between returning early and calling attach.
        try {
            // Retrieve the payment method to check its current state
            PaymentMethod paymentMethod = PaymentMethod.retrieve(paymentMethodId);
            
            // Check if the payment method is already attached to a customer
            if (paymentMethod.getCustomer() != null) {
                // If it's already attached to the same customer, we're good
                if (paymentMethod.getCustomer().equals(customerId)) {
                    // Already attached to this customer: nothing more to do, and the id is
                    // returned.
                    LOGGER.info("Payment method {} already attached to customer {}", paymentMethodId, customerId);
                    return paymentMethod.getId();
                } else {
                    // If it's attached to a different customer, we can't use it
                    LOGGER.warn("Payment method {} already attached to different customer {}. Current customer: {}", 
                        paymentMethodId, paymentMethod.getCustomer(), customerId);
                    // Attached to a different customer: a warning is logged, no attach is
                    // attempted, and the given id is still returned.
                    return paymentMethodId;
                }
            }
            
            // Try to attach the payment method to the customer
            // Note: This may fail in test environments or if payment method is already used
            paymentMethod.attach(PaymentMethodAttachParams.builder()
                .setCustomer(customerId)
                .build());
            
            // After a successful attach the id returned is the retrieved method's own id.
            return paymentMethod.getId();
            
        } catch (StripeException e) {
            // The error text is lowercased so the substring checks below ignore case; a null
            // message becomes empty and matches none of them.
            String errorMessage = e.getMessage() != null ? e.getMessage().toLowerCase() : "";
            
            // Check if this is a benign error (test environment limitation or already used)
            if (errorMessage.contains("previously used without being attached") || 
                errorMessage.contains("may not be used again") ||
                errorMessage.contains("already been used") ||
                errorMessage.contains("cannot be reused") ||
                errorMessage.contains("no such payment_method") ||
                (e.getCode() != null && e.getCode().equals("resource_missing"))) {
                
                // These messages, or the resource_missing code, are logged and swallowed,
                // returning the given id so the purchase and billing flows continue.
                LOGGER.warn("Payment method cannot be attached (test environment limitation or already used): {}", e.getMessage());
                // Continue without error
                return paymentMethodId;
                
            } else {
                // Re-throw for other types of errors
                LOGGER.error("Error attaching payment method to customer: {}", e.getMessage());
                // Any other Stripe error is rethrown; purchaseTokensWithStripe only logs it, while
                // saveBillingInfo turns it into HTTP 500.
                throw e;
            }
        }
    }
    
    /**
     * Removes a payment method for the current user
     */
    @Override
    public ResponseEntity<Object> removePaymentMethod(String paymentMethodId) throws Exception {
        // Detaches the card from its Stripe customer, then clears the user's default for the
        // current company if it pointed at this card; any failure, a missing user included,
        // returns HTTP 500 with the message.
        Map<String, Object> response = new HashMap<>();
        
        try {
            // Get Stripe API key from properties
            String stripeApiKey = env.getProperty("stripe.apiKey");
            if (stripeApiKey == null || stripeApiKey.isEmpty()) {
                LOGGER.error("Stripe API key not found in properties");
                throw new Exception("Stripe API key not configured");
            }
            
            // Set the Stripe API key
            Stripe.apiKey = stripeApiKey;
            
            String userId = UserContextUtil.getUserContext().getLoggedInUser().getId();
            
            User user = userRepository.findById(userId);
            if (user == null) {
                throw new Exception("User not found");
            }
            
            // Detach payment method from Stripe customer
            PaymentMethod paymentMethod = PaymentMethod.retrieve(paymentMethodId);
            // Detach happens before the default is cleared, so if Stripe refuses the detach the
            // stored default is left unchanged.
            paymentMethod.detach();
            
            // Remove from user's default payment method if it was the default
            String companyId = UserContextUtil.getUserContext().getCurrentCompanyId();
            String currentDefault = getDefaultPaymentMethodId(user, companyId);
            // equals is called on the argument, so a null stored default simply fails the match;
            // the user is saved only when the default actually changes.
            if (paymentMethodId.equals(currentDefault)) {
                setDefaultPaymentMethodId(user, companyId, null);
                userRepository.save(user);
            }
            
            response.put("success", true);
            response.put("message", "Payment method removed successfully");
            
        } catch (Exception e) {
            LOGGER.error("Error removing payment method: " + e.getMessage());
            response.put("success", false);
            response.put("message", "Error removing payment method: " + e.getMessage());
            return new ResponseEntity<>(response, HttpStatus.INTERNAL_SERVER_ERROR);
        }
        
        return new ResponseEntity<>(response, HttpStatus.OK);
    }
    
    /**
     * Gets saved payment methods for the current user
     */
    @Override
    public ResponseEntity<Object> getSavedPaymentMethods() throws Exception {
        // Lists the card payment methods of the user's Stripe customer for the current company and
        // flags the one matching the stored default. No user or no stored customer yields success
        // with an empty list, without calling Stripe.
        Map<String, Object> response = new HashMap<>();
        
        // Get Stripe API key from properties
        String stripeApiKey = env.getProperty("stripe.apiKey");
        // Unlike most endpoints here, a missing key throws out of this method instead of returning
        // a JSON error.
        if (stripeApiKey == null || stripeApiKey.isEmpty()) {
            LOGGER.error("Stripe API key not found in properties. Available properties: " + 
                        env.getProperty("server.port") + ", " + env.getProperty("app.env"));
            throw new Exception("Stripe API key not configured");
        }
        
        // Set the Stripe API key
        Stripe.apiKey = stripeApiKey;
        LOGGER.info("Stripe API key loaded successfully");
        
        String userId = UserContextUtil.getUserContext().getLoggedInUser().getId();
        String companyId = UserContextUtil.getUserContext().getCurrentCompanyId();
        
        User user = userRepository.findById(userId);
        String stripeCustomerId = getStripeCustomerId(user, companyId);
        
        // getStripeCustomerId already returns null for a null user, so either condition leads to
        // the empty list.
        if (user == null || stripeCustomerId == null) {
            response.put("success", true);
            response.put("paymentMethods", new ArrayList<>());
            return new ResponseEntity<>(response, HttpStatus.OK);
        }
        
        // Get payment methods from Stripe
        List<PaymentMethod> paymentMethods = PaymentMethod.list(
            PaymentMethodListParams.builder()
                .setCustomer(stripeCustomerId)
                .setType(PaymentMethodListParams.Type.CARD)
                .build()
        ).getData();
        
        // Get user's default payment method
        String defaultPaymentMethodId = getDefaultPaymentMethodId(user, companyId);
        
        // Convert to response format
        List<Map<String, Object>> paymentMethodList = new ArrayList<>();
        // Only the data of the single list call is used, which is one page of results; each card
        // object is passed to the response as is.
        for (PaymentMethod pm : paymentMethods) {
            Map<String, Object> pmData = new HashMap<>();
            pmData.put("id", pm.getId());
            pmData.put("type", pm.getType());
            pmData.put("card", pm.getCard());
            // Compares against the stored default id; a null default leaves isDefault false for
            // every card.
            pmData.put("isDefault", pm.getId().equals(defaultPaymentMethodId));
            paymentMethodList.add(pmData);
        }
        
        response.put("success", true);
        response.put("paymentMethods", paymentMethodList);
        
        return new ResponseEntity<>(response, HttpStatus.OK);
    }
    
    /**
     * Gets billing information for the current user
     */
    @Override
    public ResponseEntity<Object> getBillingInfo() throws Exception {
        // Returns the billing info stored on the user's membership for the current company, copied
        // into a new map; with no user or no stored info the data object is empty while success is
        // still true.
        Map<String, Object> response = new HashMap<>();
        
        try {
            String userId = UserContextUtil.getUserContext().getLoggedInUser().getId();
            String companyId = UserContextUtil.getUserContext().getCurrentCompanyId();
            
            User user = userRepository.findById(userId);
            
            // Get billing information from user's saved preferences
            Map<String, Object> data = new HashMap<>();
            Map<String, Object> billingInfo = getAiTokensBillingInfo(user, companyId);
            if (user != null && billingInfo != null) {
                data.putAll(billingInfo);
            }
            
            response.put("success", true);
            response.put("data", data);
            
        } catch (Exception e) {
            response.put("success", false);
            response.put("message", "Error getting billing info: " + e.getMessage());
            return new ResponseEntity<>(response, HttpStatus.INTERNAL_SERVER_ERROR);
        }
        
        return new ResponseEntity<>(response, HttpStatus.OK);
    }
    
    /**
     * Saves billing information for the current user
     */
    @Override
    public ResponseEntity<Object> saveBillingInfo(Map<String, Object> request) throws Exception {
        // Stores billing contact details and the chosen card for the current company: the card is
        // attached to the user's Stripe customer and made the default, brand, last four digits and
        // expiry are copied from Stripe, and the result is merged over any existing billing map
        // and saved on the user.
        Map<String, Object> response = new HashMap<>();
        
        try {
            String userId = UserContextUtil.getUserContext().getLoggedInUser().getId();
            
            User user = userRepository.findById(userId);
            if (user == null) {
                response.put("success", false);
                response.put("message", "User not found");
                return new ResponseEntity<>(response, HttpStatus.NOT_FOUND);
            }
            
            // Determine payment method id and customer
            String paymentMethodId = request.get("paymentMethodId") != null ? String.valueOf(request.get("paymentMethodId")) : null;
            // A payment method id is mandatory; an absent or empty value returns HTTP 400 before
            // any Stripe call.
            if (paymentMethodId == null || paymentMethodId.isEmpty()) {
                response.put("success", false);
                response.put("message", "paymentMethodId is required");
                return new ResponseEntity<>(response, HttpStatus.BAD_REQUEST);
            }
            
            // Email and name fall back to the user's own values; address, country, vatNumber and
            // zipCode default to null and, when missing, clear any stored value during the merge
            // below.
            String email = request.get("email") != null ? String.valueOf(request.get("email")) : user.getEmail();
            String name = request.get("name") != null ? String.valueOf(request.get("name")) : user.getFullName();
            String address = request.get("address") != null ? String.valueOf(request.get("address")) : null;
            String country = request.get("country") != null ? String.valueOf(request.get("country")) : null;
            String vatNumber = request.get("vatNumber") != null ? String.valueOf(request.get("vatNumber")) : null;
            String zipCode = request.get("zipCode") != null ? String.valueOf(request.get("zipCode")) : null;
            
            // Get Stripe API key
            String stripeApiKey = env.getProperty("stripe.apiKey");
            if (stripeApiKey == null || stripeApiKey.isEmpty()) {
                LOGGER.error("Stripe API key not found in properties");
                throw new Exception("Stripe API key not configured");
            }
            Stripe.apiKey = stripeApiKey;
            
            // Create or get customer and attach payment method
            String companyId = UserContextUtil.getUserContext().getCurrentCompanyId();
            // Customer creation uses the email and name resolved above, so a first save without an
            // email in the request registers the customer under the user's account email.
            String customerId = getOrCreateStripeCustomer(userId, email, name);
            // The given id comes back even for the swallowed attach errors, so the default is set
            // whenever no other Stripe error was thrown.
            String attachedPaymentMethodId = savePaymentMethodToCustomer(customerId, paymentMethodId);
            // Unlike a purchase, this always replaces any existing default for the company.
            if (attachedPaymentMethodId != null) {
                setDefaultPaymentMethodId(user, companyId, attachedPaymentMethodId);
            }
            
            // Retrieve payment method details for card info
            PaymentMethod paymentMethod = null;
            // A failed retrieve only drops the card fields; the rest of the billing info is still
            // saved.
            try { 
                paymentMethod = PaymentMethod.retrieve(paymentMethodId);
            } catch (Exception e) {
                LOGGER.warn("Unable to retrieve payment method details for billing info: {}", e.getMessage());
            }
            
            // Merge and persist billing info
            Map<String, Object> existingBillingInfo = getAiTokensBillingInfo(user, companyId);
            // Copies the existing map so keys not written here survive the merge.
            Map<String, Object> billingInfo = existingBillingInfo != null ? new HashMap<>(existingBillingInfo) : new HashMap<>();
            billingInfo.put("email", email);
            billingInfo.put("name", name);
            billingInfo.put("address", address);
            billingInfo.put("country", country);
            billingInfo.put("vatNumber", vatNumber);
            billingInfo.put("zipCode", zipCode);
            
            // Card fields are refreshed only when Stripe returned card data; otherwise the earlier
            // card values carried over in the copied map remain.
            if (paymentMethod != null && paymentMethod.getCard() != null) {
                PaymentMethod.Card card = paymentMethod.getCard();
                billingInfo.put("cardBrand", card.getBrand());
                billingInfo.put("cardLast4", card.getLast4());
                billingInfo.put("cardExpiryMonth", card.getExpMonth());
                billingInfo.put("cardExpiryYear", card.getExpYear());
            }
            
            // The setter and the save act on the same loaded user, which also carries the default
            // payment method set above, so one save persists both.
            setAiTokensBillingInfo(user, companyId, billingInfo);
            userRepository.save(user);
            response.put("success", true);
        } catch (Exception e) {
            response.put("success", false);
            response.put("message", "Error saving billing info: " + e.getMessage());
            return new ResponseEntity<>(response, HttpStatus.INTERNAL_SERVER_ERROR);
        }
        
        return new ResponseEntity<>(response, HttpStatus.OK);
    }
    
    /**
     * Creates a payment transaction entry for AI tokens purchase
     */
    private PaymentTransactions createAITokensPaymentTransaction(Company company, double amountUSD, int tokensAdded, PaymentIntent paymentIntent, Map<String, Object> billingDetails, Map<String, Object> vatData, String country) {
        // Builds and saves one PaymentTransactions record per successful token purchase: charged
        // amount and base price in cents, VAT rate, token count, billing contact from the request
        // or the company's payment details, the intent status and a generated sequence id that the
        // receipt email later shows.
        PaymentTransactions transaction = new PaymentTransactions();
        
        transaction.setFormat("new");
        transaction.setCompany(company);
        transaction.setPackageType(AI_TOKENS_PACKAGE_TYPE);
        transaction.setIsError(false);
        // The end date is the moment of writing, since the purchase is one-off.
        transaction.setEndDate(new Date());
        
        // Handle VAT data - if we have VAT amounts, use them; otherwise calculate from amountUSD
        double originalAmount = amountUSD;
        double vatRate = 0.0;
        double vatAmount = 0.0;
        
        // Values arrive as whatever JSON type the client sent and are parsed through toString; a
        // non-numeric value throws NumberFormatException into the calling endpoint's catch.
        if (vatData != null) {
            if (vatData.containsKey("originalAmount")) {
                originalAmount = Double.parseDouble(vatData.get("originalAmount").toString());
            }
            if (vatData.containsKey("vatRate")) {
                vatRate = Double.parseDouble(vatData.get("vatRate").toString());
            }
            if (vatData.containsKey("vatAmount")) {
                vatAmount = Double.parseDouble(vatData.get("vatAmount").toString());
            }
        }
        
        // If we don't have proper VAT data but have a VAT rate, calculate the breakdown
        if (vatRate > 0 && originalAmount == amountUSD && vatAmount == 0) {
            // Only a rate was given, so the base is backed out of the total: 12.10 charged at 21%
            // gives 12.10 / 1.21 = 10.00.
            originalAmount = amountUSD / (1 + vatRate / 100);
        }
        
        // If we have VAT amount but no originalAmount, calculate it
        if (vatAmount > 0 && originalAmount == amountUSD) {
            // Only a VAT amount was given, so the base is the total minus it: 12.10 - 2.10 =
            // 10.00. The exact equality with amountUSD is how the code tells that no separate
            // original amount was supplied.
            originalAmount = amountUSD - vatAmount;
        }
        
        // Set pricing data including VAT (the charged amount to customer includes VAT)
        transaction.setChargedAmount(Math.round(amountUSD * 100)); // Amount charged to customer (total in cents)
        transaction.setPlanPrice(Math.round(originalAmount * 100)); // Base amount in cents
        transaction.setTokens((long) tokensAdded);
        transaction.setDuration(1L); // One-time purchase
        
        // Set VAT rate
        transaction.setVatPct((float) vatRate);
        
        // Use billing details if provided, otherwise fall back to company payment details
        if (billingDetails != null) {
            // Request billing fields take priority; any exception while reading them is swallowed
            // so the company fallback below still runs.
            try {
                Object bdEmail = billingDetails.get("email");
                Object bdName = billingDetails.get("name");
                Object bdAddress = billingDetails.get("address");
                Object bdCity = billingDetails.get("city");
                Object bdCountry = billingDetails.get("country");
                Object bdPostal = billingDetails.get("postalCode");
                
                if (bdEmail != null) transaction.setEmail(String.valueOf(bdEmail));
                if (bdName != null) transaction.setBillingCompanyName(String.valueOf(bdName));
                
                StringBuilder addr = new StringBuilder();
                if (bdAddress != null) addr.append(String.valueOf(bdAddress));
                // Joins the parts with a comma before the city and a space before the postal code,
                // so address A, city B and postal code C give "A, B C"; missing parts are skipped
                // without stray separators.
                if (bdCity != null) addr.append(addr.length() > 0 ? ", " : "").append(String.valueOf(bdCity));
                if (bdPostal != null) addr.append(addr.length() > 0 ? " " : "").append(String.valueOf(bdPostal));
                if (addr.length() > 0) transaction.setAddress(addr.toString());
                
                if (bdCountry != null) transaction.setCountry(String.valueOf(bdCountry));
            } catch (Exception e) {
                // If anything goes wrong here, keep fallback behavior
            }
        }

        // Set payment details from company if not overridden by billingDetails
        if (company.getPaymentDetails() != null) {
            PaymentDetails paymentDetails = company.getPaymentDetails();
            // Company payment details fill only the fields still null after the request's billing
            // details.
            if (transaction.getEmail() == null) transaction.setEmail(paymentDetails.getEmail());
            if (transaction.getBillingCompanyName() == null) transaction.setBillingCompanyName(paymentDetails.getBillingCompanyName());
            if (transaction.getAddress() == null) transaction.setAddress(paymentDetails.getAddress());
            if (transaction.getCountry() == null) transaction.setCountry(paymentDetails.getCountry());
            // VAT number and VAT code always come from the company payment details, never from the
            // request.
            transaction.setVatNo(paymentDetails.getVatNo());
            transaction.setVatCode(paymentDetails.getVatCountry() != null ? paymentDetails.getVatCountry().getCode() : null);
            transaction.setCountry(country);
        }
        
        // Set payment intent details
        transaction.setError(paymentIntent.getStatus());
        
        // Generate sequence ID
        transaction.setGeneratedId(customRepository.getNextSeq("PaymentTransactions", 
            (int) new Date().getTime(), 120));
        
        // Save the transaction
        paymentTransactionsRepository.save(transaction);
        
        return transaction;
    }
    
    /**
     * Records AI token consumption for user and company tracking
     */
    @Override
    public ResponseEntity<Object> consumeTokens(AITokenConsumption.Module module, int tokensConsumed) throws Exception {
        // Records one consumption for the caller in the current company: a consumption record is
        // saved, the user's used count and last-activity time are updated, and complimentary
        // tokens are drawn first from the company pool, with the remainder reported as purchased.
        Map<String, Object> response = new HashMap<>();
        
        try {
            String userId = UserContextUtil.getUserContext().getLoggedInUser().getId();
            String companyId = UserContextUtil.getUserContext().getCurrentCompanyId();
            
            // Get user and company
            User user = userRepository.findById(userId);
            if (user == null) {
                response.put("success", false);
                response.put("message", "User not found");
                return new ResponseEntity<>(response, HttpStatus.NOT_FOUND);
            }
            
            Company company = companyRepository.findById(companyId);
            if (company == null) {
                response.put("success", false);
                response.put("message", "Company not found");
                return new ResponseEntity<>(response, HttpStatus.NOT_FOUND);
            }
            
            // Create consumption record
            AITokenConsumption consumptionRecord = new AITokenConsumption(
                userId, companyId, tokensConsumed, module, "Token consumption", "User consumption"
            );
            // The record is written before the counters, so an exception while updating the user
            // or company leaves the record stored while the response reports an error.
            consumptionRecord = aiTokenConsumptionRepository.save(consumptionRecord);
            // Used grows by the full amount whatever the complimentary split; the split is tracked
            // only at company level.
            long currentUsed = getAiTokensUsed(user, companyId);
            setAiTokensUsed(user, companyId, currentUsed + tokensConsumed);
            setLastAiTokenActivity(user, companyId, new Date());
            userRepository.save(user);
            long remainingComplimentary = Math.max(0, company.getAvailableComplimentaryTokens() - company.getUsedComplimentaryTokens());
            // Worked example: available 1,000 and used 900 leave 100; consuming 250 draws 100
            // complimentary tokens and reports 150 as purchased.
            long complimentaryTokensToUse = Math.min(tokensConsumed, remainingComplimentary);
            

            // The company is saved only when complimentary tokens were drawn; the purchased total
            // is not decremented here.
            if (complimentaryTokensToUse > 0) {
                company.setUsedComplimentaryTokens(company.getUsedComplimentaryTokens() + complimentaryTokensToUse);
                companyRepository.save(company);
            }
            
            response.put("success", true);
            response.put("record", consumptionRecord);
            response.put("message", "Tokens consumed successfully");
            response.put("complimentaryTokensUsed", complimentaryTokensToUse);
            response.put("purchasedTokensUsed", tokensConsumed - complimentaryTokensToUse);
            
        } catch (Exception e) {
            response.put("success", false);
            response.put("message", "Error consuming tokens: " + e.getMessage());
            return new ResponseEntity<>(response, HttpStatus.INTERNAL_SERVER_ERROR);
        }
        
        return new ResponseEntity<>(response, HttpStatus.OK);
    }
    
    /**
     * Manually allocates tokens to a user
     */
    @Override
    @Transactional
    public ResponseEntity<Object> allocateToUser(Map<String, Object> request) throws Exception {
        // Manually allocates tokens to one user of the current company after checking that the
        // request does not exceed the company's unallocated pool. Failing that check returns HTTP
        // 400; a missing tokens value throws IllegalArgumentException and a non-numeric one
        // NumberFormatException, both out of the method.
        Map<String, Object> response = new HashMap<>();
        String userId =(String) request.get("userId");
        Object tokensObj = request.get("tokens");
        if (tokensObj == null) {
            throw new IllegalArgumentException("Missing 'tokens' parameter.");
        }
        // Parsing the text form means a value written with a decimal point, such as 500.0, fails
        // with NumberFormatException.
        int tokens = Integer.parseInt(tokensObj.toString());
        if (PropertyValidator.isValid(userId) && PropertyValidator.isValid(tokens)) {
                String companyId = UserContextUtil.getUserContext().getCurrentCompanyId();
                // Loads every user with a membership in the company in order to total the
                // allocations of active members.
                List<User> users = userRepository.findByUserCompanies_Company_Id(companyId);
                int allocatedTokens = 0;
                for (User user : users) {
                    if (user.getUserCompanies()!=null && user.getUserCompanies().size() > 0) {
                        UserCompany companyUser = user.getUserCompanies().get(0);
                        if (companyUser.getIsActive()) {
                            allocatedTokens += getAiTokensAllocated(user, companyId);
                        }
                    }
                }
                User user = userRepository.findById(userId);
                Company company = companyRepository.findById(companyId);
                
                // Remaining complimentary tokens cannot go below zero even if more were used than
                // granted.
                long remainingComplimentaryTokens = Math.max(0, company.getAvailableComplimentaryTokens() - company.getUsedComplimentaryTokens());
                // Pool left to allocate is purchased plus remaining complimentary minus already
                // allocated: with 5,000 purchased, 700 complimentary left and 1,500 allocated,
                // 4,200 remain, so a request for 5,000 is refused while 4,200 is accepted.
                long availableTokens = company.getPurchasedAITokens() + remainingComplimentaryTokens - allocatedTokens;
                
                if (tokens > availableTokens) {
                    response.put("success", false);
                    response.put("message", "Insufficient tokens available");
                    return new ResponseEntity<>(response, HttpStatus.BAD_REQUEST);
                }
                
                // The allocating user comes from the Spring Security principal, which must be a
                // SecureUser or the cast throws ClassCastException.
                SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
                String allocatedByUserId = secureUser.getLoggedInUser().getId();
                AITokenAllocation allocation = new AITokenAllocation(
                    userId, allocatedByUserId, companyId, tokens,
                    AITokenAllocation.AllocationType.MANUAL,
                    (String) request.getOrDefault("reason", "Manual allocation"),
                    (String) request.getOrDefault("notes", "")
                );
                
                // A MANUAL allocation record is saved before the user's balance is raised, with
                // reason and notes taken from the request or their defaults.
                allocation = aiTokenAllocationRepository.save(allocation);
                long currentAllocated = getAiTokensAllocated(user, companyId);
                // Adds to any existing allocation rather than replacing it.
                setAiTokensAllocated(user, companyId, currentAllocated + tokens);
                setLastAiTokenActivity(user, companyId, new Date());
                userRepository.save(user);
                
                response.put("success", true);
                response.put("message", "Tokens allocated successfully");
                return new ResponseEntity<>(response, HttpStatus.OK);
        } else {
            response.put("success", false);
            response.put("message", "Invalid arguments");
            return new ResponseEntity<>(response, HttpStatus.BAD_REQUEST);
        }
    }
    
    /**
     * Transfers allocated AI tokens from users or groups to users.
     */
    @Override
    @Transactional
    public ResponseEntity<Object> transferTokens(Map<String, Object> request) throws Exception {
        // Moves allocated tokens between users. Either a distribution list of source, destination
        // and amount entries is processed entry by entry, or a single amount is taken from a user
        // or split evenly across a group's members and then credited to one destination user. Each
        // debit checks the source's unused balance and writes a negative TRANSFER_OUT record; each
        // credit writes a TRANSFER_IN record. Company balances are not changed.
        Map<String, Object> response = new HashMap<>();
        String sourceType = (String) request.get("sourceType"); // COMPANY | GROUP | USER
        String sourceId = (String) request.get("sourceId");
        String destType = (String) request.get("destType");     // USER
        String destId = (String) request.get("destId");
        String reason = (String) request.getOrDefault("reason", "Transfer");
        // Unchecked cast of the JSON array; each entry is expected to carry sourceUserId,
        // destUserId and tokens.
        List<Map<String, Object>> distribution = (List<Map<String, Object>>) request.get("distribution");
        // tokens is optional when a distribution is sent; a non-numeric value throws
        // NumberFormatException out of the method.
        Integer tokens = request.get("tokens") != null ? Integer.parseInt(request.get("tokens").toString()) : null;

        // At least one mode must be usable: a non-empty distribution or a positive tokens value.
        // From here on, whenever the distribution is empty, tokens is non-null and positive.
        if ((distribution == null || distribution.isEmpty()) && (tokens == null || tokens <= 0)) {
            response.put("success", false);
            response.put("message", "Invalid transfer payload");
            return new ResponseEntity<>(response, HttpStatus.BAD_REQUEST);
        }

        Map<String, User> usersMap = new HashMap<>();
        if (distribution != null && !distribution.isEmpty()) {
            Set<String> userIds = new HashSet<>();
            for (Map<String, Object> item : distribution) {
                String srcUserId = (String) item.get("sourceUserId");
                String dstUserId = (String) item.get("destUserId");
                if (PropertyValidator.isValid(srcUserId)) {
                    userIds.add(srcUserId);
                }
                if (PropertyValidator.isValid(dstUserId)) {
                    userIds.add(dstUserId);
                }
            }
            // Preloads every user named in the distribution into usersMap so the debit and credit
            // helpers reuse the same instances.
            List<User> users = userRepository.findByIdIn(userIds);
            // When the lookup returns users but not one per requested id, the method throws
            // UnsupportedOperationException with the inactive-user message.
            if (PropertyValidator.isValid(users) && users.size() != userIds.size()) {
                throw new UnsupportedOperationException("You cannot transfer tokens to an inactive user.");
            }
            
            for (User user : users) {
                usersMap.put(user.getId(), user);
            }
        }
        
        // Company to entity transfers are not allowed
        if ("COMPANY".equalsIgnoreCase(sourceType)) {
            // Company-sourced transfers are refused with HTTP 400; the allocation endpoints cover
            // that case.
            response.put("success", false);
            response.put("message", "Company to user/group transfers are not allowed. Use allocation APIs instead.");
            return new ResponseEntity<>(response, HttpStatus.BAD_REQUEST);
        }

        // Retrieve company for balance operations
        Company company = companyRepository.findById(UserContextUtil.getUserContext().getCurrentCompanyId());
        String companyId = company.getId();
        // As in allocateToUser, the acting user comes from the SecureUser principal and is
        // recorded as performer on every allocation record written below.
        SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        String performedBy = secureUser.getLoggedInUser().getId();

        // Helper: user-level deallocation (decrease allocated)
        BiConsumer<String, Integer> debitUser = (uid, amount) -> {
            // Using the preloaded instance means several entries involving the same user
            // accumulate on one object and each save carries all earlier changes.
            User u = usersMap.get(uid);
            if (u == null) {
                u = userRepository.findById(uid);
            }
            if (u == null) {
                throw new UnsupportedOperationException("Source user not found");
            }
            long current = getAiTokensAllocated(u, companyId);
            long used = getAiTokensUsed(u, companyId);
            // Available means allocated minus used: allocated 500 and used 200 leave 300, so a
            // debit of 400 throws while 300 succeeds and leaves allocated at 200.
            long available = current - used;
            if (available < amount) {
                throw new UnsupportedOperationException("You don't have enough tokens to perform this operation");
            }
            setAiTokensAllocated(u, companyId, current - amount);
            setLastAiTokenActivity(u, companyId, new Date());
            userRepository.save(u);
            // The debit record stores the amount as a negative number and is marked TRANSFERRED.
            AITokenAllocation rec = new AITokenAllocation(
                uid, performedBy, companyId, -amount,
                AITokenAllocation.AllocationType.TRANSFER_OUT,
                reason, "Transfer out"
            );
            rec.setStatus(AITokenAllocation.Status.TRANSFERRED);
            aiTokenAllocationRepository.save(rec);
        };

        // Helper: user-level credit (increase allocated)
        BiConsumer<String, Integer> creditUser = (uid, amount) -> {
            User u = usersMap.get(uid);
            if (u == null) {
                u = userRepository.findById(uid);
            }
            if (u == null) {
                throw new UnsupportedOperationException("Destination user not found");
            }
            // Credits have no limit; the destination's allocation simply grows by the amount.
            long current = getAiTokensAllocated(u, companyId);
            setAiTokensAllocated(u, companyId, current + amount);
            setLastAiTokenActivity(u, companyId, new Date());
            userRepository.save(u);
            AITokenAllocation rec = new AITokenAllocation(
                uid, performedBy, companyId, amount,
                AITokenAllocation.AllocationType.TRANSFER_IN,
                reason, "Transfer in"
            );
            aiTokenAllocationRepository.save(rec);
        };

        // Ignore company balances for intra-transfers
        if (distribution != null && !distribution.isEmpty()) {
            for (Map<String, Object> item : distribution) {
                String srcUserId = (String) item.get("sourceUserId");
                String dstUserId = (String) item.get("destUserId");
                // Each entry's tokens is parsed from its text form, so an entry without tokens
                // throws.
                int amt = Integer.parseInt(item.get("tokens").toString());
                // Zero or negative amounts are skipped rather than rejected. Each entry debits
                // before crediting, so a failed debit stops the loop before that entry's credit.
                if (amt <= 0) {
                    continue;
                }
                debitUser.accept(srcUserId, amt);
                // An entry without a destination only debits the source, which lowers the
                // company's allocated total and so returns the tokens to the unallocated pool.
                if (dstUserId != null && !dstUserId.isEmpty()) {
                    creditUser.accept(dstUserId, amt);
                }
            }
            // The company is saved without any field having been changed by the transfer.
            companyRepository.save(company);
            response.put("success", true);
            response.put("message", "Transfer completed");
            return new ResponseEntity<>(response, HttpStatus.OK);
        }

        // Single-amount mode: a user source is debited the whole amount.
        if ("USER".equalsIgnoreCase(sourceType)) {
            debitUser.accept(sourceId, tokens);
        } else if ("GROUP".equalsIgnoreCase(sourceType)) {
            Group group = groupRepository.findById(sourceId);
            if (group == null) {
                response.put("success", false);
                response.put("message", "Source group not found");
                return new ResponseEntity<>(response, HttpStatus.NOT_FOUND);
            }
            // The group's member ids are copied into a list so they can be indexed for the split.
            List<String> userIds = new ArrayList<>(group.getUsers());
            if (userIds == null || userIds.isEmpty()) {
                response.put("success", false);
                response.put("message", "Group has no users");
                return new ResponseEntity<>(response, HttpStatus.BAD_REQUEST);
            }
            // Distribute tokens evenly among users
            int tokensPerUser = tokens / userIds.size();
            // Even split with the remainder spread one each over the first members: 10 tokens over
            // 3 members gives 3 each plus 1 extra for the first, so 4, 3, 3. Members whose share
            // is 0, as when 2 tokens are split over 3 members, are skipped.
            int remainingTokens = tokens % userIds.size();
            
            for (int i = 0; i < userIds.size(); i++) {
                String userId = userIds.get(i);
                int userTokens = tokensPerUser + (i < remainingTokens ? 1 : 0);
                if (userTokens > 0) {
                    debitUser.accept(userId, userTokens);
                }
            }
        }

        // Only a USER destination is credited, with the full amount; any other destType leaves the
        // debited tokens unallocated.
        if ("USER".equalsIgnoreCase(destType)) {
            creditUser.accept(destId, tokens);
        }

        response.put("success", true);
        response.put("message", "Transfer completed");
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    
    /**
     * Gets AI tokens pricing information
     */
    @Override
    public ResponseEntity<Object> getTokensPricing() throws Exception {
        // Returns fixed pricing tiers, each priced at 2,500,000 tokens per dollar, for instance
        // 10.00 for 25,000,000, together with the per-dollar rate and a per-display-token price.
        Map<String, Object> response = new HashMap<>();
        
        // Define pricing tiers
        List<Map<String, Object>> pricingTiers = Arrays.asList(
            createPricingTier(10.00, 25000000, "Starter Pack"),     // $10 for 25,000,000 tokens
            createPricingTier(25.00, 62500000, "Professional Pack"), // $25 for 62,500,000 tokens
            createPricingTier(50.00, 125000000, "Business Pack"),    // $50 for 125,000,000 tokens
            createPricingTier(100.00, 250000000, "Enterprise Pack"), // $100 for 250,000,000 tokens
            createPricingTier(250.00, 625000000, "Premium Pack")     // $250 for 625,000,000 tokens
        );
        
        response.put("success", true);
        response.put("tokensPerDollar", TOKENS_PER_DOLLAR);
        // 0.0004 is the price of one display token of 1,000 raw tokens: 1,000 / 2,500,000 = 0.0004
        // dollars.
        response.put("pricePerToken", 0.0004); // Price per display token (1000 tokens)
        response.put("pricingTiers", pricingTiers);
        response.put("currency", "USD");
        
        return new ResponseEntity<>(response, HttpStatus.OK);
    }
    
    /**
     * Helper method to create pricing tier
     */
    private Map<String, Object> createPricingTier(double price, int tokens, String name) {
        Map<String, Object> tier = new HashMap<>();
        tier.put("name", name);
        tier.put("price", price);
        tier.put("tokens", tokens);
        // Price per raw token, for instance 10.00 / 25,000,000 = 0.0000004.
        tier.put("pricePerToken", price / tokens);
        return tier;
    }
    
    /**
     * Sends an email notification for AI tokens purchase
     */
    private void sendAITokensPurchaseEmail(Company company, PaymentTransactions transaction, double amountUSD, int tokensAdded) {
        // Builds the receipt template variables from the transaction, company and caller, then
        // mails the caller and, if different, the company's billing address. The whole body is
        // wrapped so any failure is only logged and the purchase response is unaffected.
        try {
            Map<String, Object> emailVars = new HashMap<>();
            
            // Get user information from UserContextUtil
            String userEmail = "";
            String fullName = "User";
            // Without a user context the email stays empty and the mail to the caller is skipped.
            if(UserContextUtil.getUserContext() != null) {   
                userEmail = UserContextUtil.getUserContext().getLoggedInUser().getEmail();
                fullName = UserContextUtil.getUserContext().getLoggedInUser().getFullName();
            }
            // Calculate VAT amount
            double basePrice = 0;
            // The base price is converted back from cents; a zero plan price leaves the base at 0,
            // so the whole amount would count as VAT below.
            if (transaction.getPlanPrice() > 0) {
                basePrice = transaction.getPlanPrice() / 100.0; // Convert from cents
            }
            
            // VAT is derived as total minus base: 12.10 charged on a 10.00 base gives 2.10.
            double vatAmount = amountUSD - basePrice;
            
            // Prepare email variables according to template requirements
            emailVars.put("fullName", fullName);
            // Shows display tokens with grouping separators: 25,000,000 raw tokens become 25,000.
            emailVars.put("tokensAdded", String.format("%,d", tokensAdded/1000)); // Format: 25,000
            emailVars.put("amountPaid", String.format("%.2f", amountUSD)); // Format: 99.00
            emailVars.put("totalTokens", String.format("%,d", company.getPurchasedAITokens()/1000)); // Format: 200,000
            // The generated sequence id must be numeric text; anything else throws and ends the
            // email attempt in the catch below.
            emailVars.put("invId", Long.parseLong(transaction.getGeneratedId()));
            
            // Format date as MM-dd-yyyy
            SimpleDateFormat formatter = new SimpleDateFormat("MM-dd-yyyy");
            // Uses the transaction's creation time when set, otherwise now, formatted
            // month-day-year.
            String purchaseDateStr = formatter.format(transaction.getCreatedOn() != null ? transaction.getCreatedOn() : new Date());
            emailVars.put("purchaseDate", purchaseDateStr);
            emailVars.put("startDate", purchaseDateStr); // Same as purchase date for one-time purchase
            
            // Display tokens per dollar (2500)
            emailVars.put("tokensPerDollar", TOKENS_PER_DOLLAR/1000);
            
            // Add VAT information if applicable
            if (vatAmount > 0.01) { // Account for rounding errors
                // VAT is shown only above one cent, so rounding leftovers do not print a tiny VAT
                // line.
                emailVars.put("vat", String.format("%.2f", vatAmount));
            }
            
            // Add company payment details if available
            if (company.getPaymentDetails() != null) {
                // With payment details the billing name falls back to the company name; without
                // them the template gets the company name, the caller's email and empty address,
                // country and VAT number.
                PaymentDetails paymentDetails = company.getPaymentDetails();
                emailVars.put("name", paymentDetails.getBillingCompanyName() != null ? 
                    paymentDetails.getBillingCompanyName() : company.getName());
                emailVars.put("email", paymentDetails.getEmail());
                emailVars.put("address", paymentDetails.getAddress());
                emailVars.put("country", paymentDetails.getCountry());
                
                // Add VAT number if available
                if (paymentDetails.getVatNo() != null && !paymentDetails.getVatNo().trim().isEmpty()) {
                    emailVars.put("vatNo", paymentDetails.getVatNo());
                }
            } else {
                // Fallback to company data if no payment details
                emailVars.put("name", company.getName());
                emailVars.put("email", userEmail);
                emailVars.put("address", "");
                emailVars.put("country", "");
                emailVars.put("vatNo", "");
            }

            String baseUrl = getHttpScheme() + "://" + company.getUrlPrefix() + "." + env.getProperty("server.domain") ;
            if(env.getProperty("isLocalDeployment").equals("true")) {
                baseUrl = company.getUrl();
            }
            
            emailVars.put("tokensURL", baseUrl + "/administration#ai-tokens");

            // Determine BCC based on environment
            String bcc = "finance@billing.example";
            // The BCC recipient is chosen by comparing server.domain with a fixed domain value.
            if(!"product.example".equals(env.getProperty("server.domain"))) {
                bcc = "qa-inbox@testmail.example";
            }
            
            // Send email to user
            if (!userEmail.isEmpty()) {
                // Both possible mails use the same subject, template and variables.
                localMailSender.sendMail(userEmail, bcc, "Your AI Tokens purchase was successful", 
                    "aiTokensPurchaseTemplate", emailVars, true);
            }
            
            // Also send to company billing email if different
            if (company.getPaymentDetails() != null && 
                company.getPaymentDetails().getEmail() != null) {
                String billingEmail = company.getPaymentDetails().getEmail();
                // The second mail is skipped when the billing email exactly equals the caller's,
                // the comparison being case-sensitive.
                if (!billingEmail.equals(userEmail)) {
                    localMailSender.sendMail(billingEmail, bcc, "Your AI Tokens purchase was successful", 
                        "aiTokensPurchaseTemplate", emailVars, true);
                }
            }
            
        } catch (Exception e) {
            LOGGER.error("Error sending AI tokens purchase email: " + StringUtils.getTraceString(e));
            // Don't fail the purchase if email fails
        }
    }

    /**
     * Only an exact https setting yields https; any other or missing value gives http.
     */
    private String getHttpScheme() {
        return ("https".equals(env.getProperty("server.scheme"))) ? "https" : "http";
    }
    
    /**
     * Returns one user's allocated, used and available tokens for the current company, available
     * being allocated minus used and negative if usage exceeded the allocation, plus the last
     * activity time.
     */
    @Override
    public ResponseEntity<Object> getUserTokenSummary(String userId) throws Exception {
        Map<String, Object> response = new HashMap<>();
        try {
            User user = userRepository.findById(userId);
            if (user == null) {
                response.put("success", false);
                response.put("message", "User not found");
                return new ResponseEntity<>(response, HttpStatus.NOT_FOUND);
            }
            
            String companyId = UserContextUtil.getUserContext().getCurrentCompanyId();
            long allocated = getAiTokensAllocated(user, companyId);
            long used = getAiTokensUsed(user, companyId);
            
            response.put("success", true);
            response.put("tokensAllocated", allocated);
            response.put("tokensUsed", used);
            response.put("tokensAvailable", allocated - used);
            response.put("lastActivity", getLastAiTokenActivity(user, companyId));
        } catch (Exception e) {
            response.put("success", false);
            response.put("message", "Error getting user summary: " + e.getMessage());
            return new ResponseEntity<>(response, HttpStatus.INTERNAL_SERVER_ERROR);
        }
        return new ResponseEntity<>(response, HttpStatus.OK);
    }
    
    /**
     * Pages one user's consumption records, newest first, with a zero-based page index. With 23
     * records and pageSize 10, page 2 returns records 20 to 22 and totalPages is ceil(2.3) = 3; a
     * page past the end returns an empty list.
     */
    @Override
    public ResponseEntity<Object> getConsumptionHistory(String userId, int page, int pageSize) throws Exception {
        Map<String, Object> response = new HashMap<>();
        try {
            List<AITokenConsumption> records = aiTokenConsumptionRepository.findByUserIdOrderByConsumedOnDesc(userId);
            
            // Apply pagination
            int totalRecords = records.size();
            int start = page * pageSize;
            int end = Math.min(start + pageSize, totalRecords);
            
            List<AITokenConsumption> paginatedRecords = start < totalRecords ? 
                records.subList(start, end) : new ArrayList<>();
            
            response.put("success", true);
            response.put("records", paginatedRecords);
            response.put("totalRecords", totalRecords);
            response.put("page", page);
            response.put("pageSize", pageSize);
            response.put("totalPages", (int) Math.ceil((double) totalRecords / pageSize));
        } catch (Exception e) {
            response.put("success", false);
            response.put("message", "Error getting consumption history: " + e.getMessage());
            return new ResponseEntity<>(response, HttpStatus.INTERNAL_SERVER_ERROR);
        }
        return new ResponseEntity<>(response, HttpStatus.OK);
    }
    
    /**
     * Summarises one user's consumption: total tokens, tokens since the start of the current
     * month, per-module totals keyed by module display name, and the record count.
     */
    @Override
    public ResponseEntity<Object> getConsumptionStatistics(String userId) throws Exception {
        Map<String, Object> response = new HashMap<>();
        try {
            List<AITokenConsumption> records = aiTokenConsumptionRepository.findByUserIdOrderByConsumedOnDesc(userId);
            
            // Calculate statistics
            int totalConsumed = records.stream().mapToInt(AITokenConsumption::getTokensConsumed).sum();
            
            // Group by module
            Map<String, Integer> byModule = new HashMap<>();
            // Totals are keyed by display name, so two modules sharing a display name are merged.
            for (AITokenConsumption record : records) {
                String moduleName = record.getModule().getDisplayName();
                byModule.put(moduleName, byModule.getOrDefault(moduleName, 0) + record.getTokensConsumed());
            }
            
            // Calculate activity this month
            Calendar cal = Calendar.getInstance();
            // Month start is midnight on day one in the JVM's default time zone; only records
            // strictly after it count toward this month.
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            Date firstDayOfMonth = cal.getTime();
            
            int consumedThisMonth = records.stream()
                .filter(r -> r.getConsumedOn().after(firstDayOfMonth))
                .mapToInt(AITokenConsumption::getTokensConsumed)
                .sum();
            
            response.put("success", true);
            response.put("totalConsumed", totalConsumed);
            response.put("consumedThisMonth", consumedThisMonth);
            response.put("byModule", byModule);
            response.put("totalRecords", records.size());
        } catch (Exception e) {
            response.put("success", false);
            response.put("message", "Error getting consumption statistics: " + e.getMessage());
            return new ResponseEntity<>(response, HttpStatus.INTERNAL_SERVER_ERROR);
        }
        return new ResponseEntity<>(response, HttpStatus.OK);
    }
    
    /**
     * Company-wide version of the statistics: per-module token totals and record counts, this
     * month's total and the top five consumers with name and email. Each top consumer costs one
     * separate user lookup.
     */
    @Override
    public ResponseEntity<Object> getCompanyUsageStatistics() throws Exception {
        Map<String, Object> response = new HashMap<>();
        try {
            String companyId = UserContextUtil.getUserContext().getCurrentCompanyId();
            List<AITokenConsumption> records = aiTokenConsumptionRepository.findByCompanyIdOrderByConsumedOnDesc(companyId);
            
            // Calculate company-wide statistics
            int totalConsumed = records.stream().mapToInt(AITokenConsumption::getTokensConsumed).sum();
            
            // Group by module
            Map<String, Integer> byModule = new HashMap<>();
            Map<String, Integer> byModuleCount = new HashMap<>();
            for (AITokenConsumption record : records) {
                String moduleName = record.getModule().getDisplayName();
                byModule.put(moduleName, byModule.getOrDefault(moduleName, 0) + record.getTokensConsumed());
                byModuleCount.put(moduleName, byModuleCount.getOrDefault(moduleName, 0) + 1);
            }
            
            // Calculate activity this month
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            Date firstDayOfMonth = cal.getTime();
            
            int consumedThisMonth = records.stream()
                .filter(r -> r.getConsumedOn().after(firstDayOfMonth))
                .mapToInt(AITokenConsumption::getTokensConsumed)
                .sum();
            
            // Get top users by consumption
            Map<String, Integer> userConsumption = new HashMap<>();
            for (AITokenConsumption record : records) {
                String userId = record.getUserId();
                userConsumption.put(userId, userConsumption.getOrDefault(userId, 0) + record.getTokensConsumed());
            }
            
            List<Map.Entry<String, Integer>> topUsers = userConsumption.entrySet()
                .stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .limit(5)
                .collect(Collectors.toList());
            
            // Get user details for top users
            List<Map<String, Object>> topUsersWithNames = new ArrayList<>();
            for (Map.Entry<String, Integer> entry : topUsers) {
                // Consumers whose user record no longer exists are dropped, so fewer than five may
                // be returned.
                User user = userRepository.findById(entry.getKey());
                if (user != null) {
                    Map<String, Object> userInfo = new HashMap<>();
                    userInfo.put("userId", entry.getKey());
                    userInfo.put("userName", user.getFullName());
                    userInfo.put("userEmail", user.getEmail());
                    userInfo.put("tokensConsumed", entry.getValue());
                    topUsersWithNames.add(userInfo);
                }
            }
            
            response.put("success", true);
            response.put("totalConsumed", totalConsumed);
            response.put("consumedThisMonth", consumedThisMonth);
            response.put("byModule", byModule);
            response.put("byModuleCount", byModuleCount);
            response.put("topUsers", topUsersWithNames);
            response.put("totalRecords", records.size());
        } catch (Exception e) {
            response.put("success", false);
            response.put("message", "Error getting company usage statistics: " + e.getMessage());
            return new ResponseEntity<>(response, HttpStatus.INTERNAL_SERVER_ERROR);
        }
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    /**
     * Gives the same amount to each listed user in the current company, skipping ids with no user,
     * saving a BULK allocation record per user and raising each user's balance.
     */
    @Override
    public ResponseEntity<Object> bulkAllocateTokens(List<String> userIds, int tokensPerUser, 
                                                   String reason, String notes) throws Exception {
        Map<String, Object> response = new HashMap<>();
        try {
            String allocatedByUserId = UserContextUtil.getUserContext().getLoggedInUser().getId();
            String companyId = UserContextUtil.getUserContext().getCurrentCompanyId();
            
            List<AITokenAllocation> allocations = new ArrayList<>();
            
            // Users are processed one at a time, each with its own lookup and save.
            for (String userId : userIds) {
                User user = userRepository.findById(userId);
                if (user == null) continue;
                
                AITokenAllocation allocation = new AITokenAllocation(
                    userId, allocatedByUserId, companyId, tokensPerUser,
                    AITokenAllocation.AllocationType.BULK, reason, notes
                );
                
                // Saved records are collected in order and returned in the response, giving the
                // caller their ids.
                allocation = aiTokenAllocationRepository.save(allocation);
                allocations.add(allocation);
                
                // Update user's token allocation
                long currentAllocated = getAiTokensAllocated(user, companyId);
                setAiTokensAllocated(user, companyId, currentAllocated + tokensPerUser);
                setLastAiTokenActivity(user, companyId, new Date());
                userRepository.save(user);
            }
            
            response.put("success", true);
            response.put("allocations", allocations);
            response.put("usersAllocated", allocations.size());
            response.put("message", "Tokens allocated successfully to " + allocations.size() + " users");
        } catch (Exception e) {
            response.put("success", false);
            response.put("message", "Error bulk allocating tokens: " + e.getMessage());
            return new ResponseEntity<>(response, HttpStatus.INTERNAL_SERVER_ERROR);
        }
        return new ResponseEntity<>(response, HttpStatus.OK);
    }
    
    /**
     * Marks an allocation REVOKED, appends the reason to its notes and subtracts the recorded
     * amount from the user's allocation.
     */
    @Override
    public ResponseEntity<Object> revokeAllocation(String allocationId, String reason) throws Exception {
        Map<String, Object> response = new HashMap<>();
        try {
            // The allocation's own userId and companyId drive the rollback, not the caller's
            // current company.
            AITokenAllocation allocation = aiTokenAllocationRepository.findById(allocationId);
            if (allocation == null) {
                response.put("success", false);
                response.put("message", "Allocation not found");
                return new ResponseEntity<>(response, HttpStatus.NOT_FOUND);
            }
            
            // Revoke the allocation
            allocation.setStatus(AITokenAllocation.Status.REVOKED);
            // The reason is appended on a new line after the existing notes.
            allocation.setNotes(allocation.getNotes() + "\nRevoked: " + reason);
            aiTokenAllocationRepository.save(allocation);
            
            // Update user's token allocation
            User user = userRepository.findById(allocation.getUserId());
            // If the user no longer exists only the record is marked revoked.
            if (user != null) {
                String companyId = allocation.getCompanyId();
                long currentAllocated = getAiTokensAllocated(user, companyId);
                // The stored amount is subtracted as signed: a MANUAL record of 500 lowers the
                // allocation by 500, while a TRANSFER_OUT record of -200 raises it by 200.
                setAiTokensAllocated(user, companyId, currentAllocated - allocation.getTokensAllocated());
                setLastAiTokenActivity(user, companyId, new Date());
                userRepository.save(user);
            }
            
            response.put("success", true);
            response.put("message", "Allocation revoked successfully");
        } catch (Exception e) {
            response.put("success", false);
            response.put("message", "Error revoking allocation: " + e.getMessage());
            return new ResponseEntity<>(response, HttpStatus.INTERNAL_SERVER_ERROR);
        }
        return new ResponseEntity<>(response, HttpStatus.OK);
    }


    /**
     * Sets the user's allocation in the current company to zero and stamps the activity time; the
     * used count stays as it is, no allocation record is written, and an unknown user is ignored.
     */
    @Override
    public void deAllocateTokens(String userId) throws Exception {
        User user = userRepository.findById(userId);
        if (user != null) {
            String companyId = UserContextUtil.getUserContext().getCurrentCompanyId();
            // Reset allocated tokens to 0 for the current company's UserCompany
            setAiTokensAllocated(user, companyId, 0);
            setLastAiTokenActivity(user, companyId, new Date());
            userRepository.save(user);
        }
    }

    /**
     * Builds chart data for the company: per calendar month, tokens consumed, a running total of
     * available tokens and the number of distinct consuming users. Months are keyed by YearMonth
     * in the JVM's default zone and held in a TreeMap so the categories come out in chronological
     * order.
     */
    @Override
    public ResponseEntity<Object> getMonthlyUsage() throws Exception {

        String companyId = UserContextUtil.getUserContext().getCurrentCompanyId();
        // The company entity is needed because transactions are queried by company reference
        // rather than by id.
        Company company = companyRepository.findById(companyId);
        // Fetch token consumption records in chronological order
        List<AITokenConsumption> records = aiTokenConsumptionRepository.findByCompanyIdOrderByConsumedOnAsc(companyId);

        // Fetch payment transactions for AI tokens packages
        List<PaymentTransactions> paymentTransactions = paymentTransactionsRepository.findByCompanyAndPackageTypeOrderByCreatedOnAsc(company, AI_TOKENS_PACKAGE_TYPE);
        // Aggregate by month: [0]=tokensUsed, [1]=tokensAdded, [2]=activeUsers
        Map<YearMonth, long[]> byMonth = new TreeMap<>();
        // Aggregate tokens used from consumption records
        for (AITokenConsumption rec : records) {
            // Slot 0 of each month's array accumulates tokens consumed.
            YearMonth ym = YearMonth.from(rec.getConsumedOn().toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
            byMonth.computeIfAbsent(ym, k -> new long[3])[0] += rec.getTokensConsumed();
        }
        // Aggregate tokens added from payment transactions
        for (PaymentTransactions pt : paymentTransactions) {
            YearMonth ym = YearMonth.from(pt.getCreatedOn().toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
            // Slot 1 accumulates purchased tokens; a transaction without a token count adds 0.
            long tokens = pt.getTokens() != null ? pt.getTokens() : 0;
            byMonth.computeIfAbsent(ym, k -> new long[3])[1] += tokens;
        }
        // Build month -> set of active users mapping from consumption records only
        Map<YearMonth, Set<String>> monthToUsers = new HashMap<>();
        
        // Distinct user ids per month, so a user consuming many times in one month counts once.
        for (AITokenConsumption rec : records) {
            YearMonth ym = YearMonth.from(rec.getConsumedOn().toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
            monthToUsers.computeIfAbsent(ym, k -> new HashSet<>()).add(rec.getUserId());
        }

        // Populate active users count per month
        for (Map.Entry<YearMonth, Set<String>> e : monthToUsers.entrySet()) {
            YearMonth ym = e.getKey();
            int active = e.getValue() != null ? e.getValue().size() : 0;
            // Slot 2 holds the distinct-user count; months with only purchases keep 0.
            byMonth.computeIfAbsent(ym, k -> new long[3])[2] = active;
        }

        List<String> categories = new ArrayList<>();
        List<Long> usedPerMonth = new ArrayList<>();
        List<Long> availablePerMonth = new ArrayList<>();
        List<Integer> activeUsersPerMonth = new ArrayList<>();
        // A running total carried across months in order, so each month's value includes
        // everything added in earlier months.
        long runningAvailable = 0L; // Cumulative available tokens
        DateTimeFormatter fmt = DateTimeFormatter.ofPattern("MMM yyyy");

        // Months with neither consumption nor purchases are absent, so the chart skips them rather
        // than showing zeros.
        for (Map.Entry<YearMonth, long[]> e : byMonth.entrySet()) {
            YearMonth ym = e.getKey();
            long[] vals = e.getValue();
            // Formatted with the pattern MMM yyyy, a short month name and four-digit year in the
            // default locale.
            categories.add(ym.format(fmt));
            usedPerMonth.add(vals[0]);
            // Cumulative available tokens: carry forward previous total + add newly added tokens
            runningAvailable += vals[1]; // add tokens purchased/added this month
            runningAvailable += company.getAvailableComplimentaryTokens(); // add complimentary tokens
            availablePerMonth.add(runningAvailable);
            activeUsersPerMonth.add((int) vals[2]);
        }

        Map<String, Object> tokensSeries = new HashMap<>();
        tokensSeries.put("name", "Tokens consumed");
        tokensSeries.put("data", usedPerMonth);
        tokensSeries.put("color", "#e67e22");

        Map<String, Object> remainingSeries = new HashMap<>();
        remainingSeries.put("name", "Available tokens");
        remainingSeries.put("data", availablePerMonth);
        remainingSeries.put("color", "#2ecc71");

        Map<String, Object> activeUsersSeries = new HashMap<>();
        activeUsersSeries.put("name", "Active users");
        activeUsersSeries.put("data", activeUsersPerMonth);
        activeUsersSeries.put("color", "#9b59b6");


        List<Map<String, Object>> series = Arrays.asList(
            tokensSeries,
            remainingSeries,
            activeUsersSeries
        );

        Map<String, Object> result = new HashMap<>();
        result.put("categories", categories);
        result.put("series", series);
        return new ResponseEntity<>(result, HttpStatus.OK);
    }

    /**
     * Returns the raw AI token PaymentTransactions of the current company, newest first, without
     * wrapping them in a response map.
     */
    @Override
    public ResponseEntity<Object> getPaymentHistory() throws Exception {
        String companyId = UserContextUtil.getUserContext().getCurrentCompanyId();
        Company company = companyRepository.findById(companyId);
        // Fetch payment transactions for AI tokens packages
        List<PaymentTransactions> paymentTransactions = paymentTransactionsRepository.findByCompanyAndPackageTypeOrderByCreatedOnDesc(company, AI_TOKENS_PACKAGE_TYPE);
        return new ResponseEntity<>(paymentTransactions, HttpStatus.OK);
    }

    /**
     * Merges allocation and consumption records of the current company into one audit list,
     * enriches them with user names, then filters, sorts and pages it. The response carries the
     * total after filtering and the distinct users present in the filtered logs, used to fill a
     * user filter.
     */
    @Override
    public ResponseEntity<Object> getAuditLogs(String searchQuery, String actionFilter, 
            String userFilter, String dateFilter, String sortField, String sortOrder, 
            Integer page, Integer itemsPerPage) throws Exception {
        Map<String, Object> response = new HashMap<>();
        try {
            String companyId = UserContextUtil.getUserContext().getCurrentCompanyId();
            
            // Fetch allocations and consumptions
            List<AITokenAllocation> allocations = aiTokenAllocationRepository.findByCompanyIdOrderByAllocatedOnDesc(companyId);
            List<AITokenConsumption> consumptions = aiTokenConsumptionRepository.findByCompanyIdOrderByConsumedOnDesc(companyId);
            
            // Get user details for enrichment (all users in company including archived for audit logs)
            List<User> companyUsers = userRepository.findByUserCompanies_Company_Id(companyId);
            // All company users, archived ones included, are mapped by id so records of former
            // members still resolve to names.
            Map<String, User> userMap = companyUsers.stream()
                .collect(Collectors.toMap(User::getId, user -> user));
            
            // Transform to audit log format
            List<Map<String, Object>> auditLogs = new ArrayList<>();
            
            // Process allocations
            for (AITokenAllocation allocation : allocations) {
                Map<String, Object> log = new HashMap<>();
                log.put("id", allocation.getId());
                log.put("timestamp", allocation.getAllocatedOn());
                log.put("userId", allocation.getUserId());
                log.put("allocatedByUserId", allocation.getAllocatedByUserId());
                
                // Get user details
                User user = userMap.get(allocation.getUserId());
                // An allocator who is not among the company's users shows as System.
                User allocatedByUser = userMap.get(allocation.getAllocatedByUserId());
                
                if (user != null) {
                    log.put("userName", user.getFullName());
                    log.put("userEmail", user.getEmail());
                    log.put("userPicture", user.getPicturePath());
                } else {
                    log.put("userName", "Unknown User");
                    log.put("userEmail", "");
                    log.put("userPicture", null);
                }
                
                if (allocatedByUser != null) {
                    log.put("performedBy", allocatedByUser.getFullName());
                } else {
                    log.put("performedBy", "System");
                }
                
                // Determine action type
                String action = mapAllocationTypeToAction(allocation.getAllocationType());
                log.put("action", action);
                
                // Create details
                String details = createAllocationDetails(allocation);
                log.put("details", details);
                
                log.put("reason", allocation.getReason());
                log.put("tokenAmount", allocation.getTokensAllocated());
                // Allocations without a status report SUCCESS.
                log.put("status", allocation.getStatus() != null ? allocation.getStatus().name() : "SUCCESS");
                log.put("notes", allocation.getNotes());
                
                auditLogs.add(log);
            }
            
            // Add consumptions as audit logs
            for (AITokenConsumption consumption : consumptions) {
                Map<String, Object> log = new HashMap<>();
                log.put("id", consumption.getId());
                log.put("timestamp", consumption.getConsumedOn());
                log.put("userId", consumption.getUserId());
                log.put("allocatedByUserId", consumption.getUserId()); // Self-consumption
                
                User user = userMap.get(consumption.getUserId());
                if (user != null) {
                    log.put("userName", user.getFullName());
                    log.put("userEmail", user.getEmail());
                    log.put("userPicture", user.getPicturePath());
                } else {
                    log.put("userName", "Unknown User");
                    log.put("userEmail", "");
                    log.put("userPicture", null);
                }
                
                // For consumption the performer is the consumer; unknown users appear as Unknown
                // User.
                log.put("performedBy", user != null ? user.getFullName() : "Unknown User");
                log.put("action", "CONSUME");
                
                // Convert backend tokens to display tokens
                int displayTokens = toDisplayTokens(consumption.getTokensConsumed());
                
                // Details show display tokens while tokenAmount keeps the raw count: 1,500,000 raw
                // tokens read Used 1500 tokens.
                String details = String.format("Used %d tokens for %s", 
                    displayTokens, 
                    consumption.getModule() != null ? consumption.getModule().getDisplayName() : "Unknown Module");
                log.put("details", details);
                
                log.put("reason", consumption.getDescription() != null ? consumption.getDescription() : "Token usage");
                log.put("tokenAmount", consumption.getTokensConsumed());
                log.put("status", "SUCCESS");
                log.put("notes", consumption.getDescription());
                
                auditLogs.add(log);
            }
            
            // Apply filters
            List<Map<String, Object>> filteredLogs = applyFilters(auditLogs, searchQuery, actionFilter, userFilter, dateFilter);
            
            // Apply sorting
            List<Map<String, Object>> sortedLogs = applySorting(filteredLogs, sortField, sortOrder);
            
            // Apply pagination
            int totalCount = sortedLogs.size();
            // Pagination here is one-based, unlike getConsumptionHistory.
            List<Map<String, Object>> paginatedLogs = applyPagination(sortedLogs, page, itemsPerPage);
            
            // Get unique users for filters - use the filtered logs before pagination
            Set<String> uniqueUserIds = new HashSet<>();
            
            // Collect unique user IDs from the filtered logs
            for (Map<String, Object> log : filteredLogs) {
                // User ids come from all filtered logs, not only the current page, so the list
                // covers every matching user.
                String userId = (String) log.get("userId");
                if (userId != null && !uniqueUserIds.contains(userId)) {
                    uniqueUserIds.add(userId);
                }
            }
            
            // Convert all unique user IDs to user objects
            List<Map<String, Object>> uniqueUsers = new ArrayList<>();
            // Ids with no matching company user are left out of the list.
            for (String userId : uniqueUserIds) {
                User user = userMap.get(userId);
                if (user != null) {
                    Map<String, Object> userInfo = new HashMap<>();
                    userInfo.put("label", user.getFullName());
                    userInfo.put("value", userId);
                    uniqueUsers.add(userInfo);
                }
            }
            
            response.put("success", true);
            response.put("logs", paginatedLogs);
            response.put("totalCount", totalCount);
            response.put("page", page);
            response.put("itemsPerPage", itemsPerPage);
            response.put("totalPages", (int) Math.ceil((double) totalCount / itemsPerPage));
            response.put("uniqueUsers", uniqueUsers);
            
        } catch (Exception e) {
            response.put("success", false);
            response.put("message", "Error getting audit logs: " + e.getMessage());
            return new ResponseEntity<>(response, HttpStatus.INTERNAL_SERVER_ERROR);
        }
        
        return new ResponseEntity<>(response, HttpStatus.OK);
    }
    
    /**
     * Applies filters to audit logs
     */
    private List<Map<String, Object>> applyFilters(List<Map<String, Object>> logs, 
            String searchQuery, String actionFilter, String userFilter, String dateFilter) {
        // Keeps a log only when it passes every active filter; search is off when null or blank,
        // and the action, user and date filters are off when null or all.
        return logs.stream().filter(log -> {
            // Search query filter
            if (searchQuery != null && !searchQuery.trim().isEmpty()) {
                // Search is a case-insensitive substring match against user name, action, reason
                // and details; a match in any one of them keeps the log.
                String search = searchQuery.toLowerCase();
                String userName = ((String) log.get("userName")).toLowerCase();
                String action = ((String) log.get("action")).toLowerCase();
                String reason = log.get("reason") != null ? ((String) log.get("reason")).toLowerCase() : "";
                String details = log.get("details") != null ? ((String) log.get("details")).toLowerCase() : "";
                
                if (!userName.contains(search) && !action.contains(search) && 
                    !reason.contains(search) && !details.contains(search)) {
                    return false;
                }
            }
            
            // Action filter
            if (actionFilter != null && !actionFilter.equals("all")) {
                // Action and user filters compare exactly and case-sensitively, for instance
                // CONSUME or TRANSFER_IN.
                String action = (String) log.get("action");
                if (!actionFilter.equals(action)) {
                    return false;
                }
            }
            
            // User filter
            if (userFilter != null && !userFilter.equals("all")) {
                String userId = (String) log.get("userId");
                if (!userFilter.equals(userId)) {
                    return false;
                }
            }
            
            // Date filter
            if (dateFilter != null && !dateFilter.equals("all")) {
                // Every log carries a Date timestamp, taken from allocatedOn or consumedOn, which
                // matchesDateFilter needs.
                Date logDate = (Date) log.get("timestamp");
                if (!matchesDateFilter(logDate, dateFilter)) {
                    return false;
                }
            }
            
            return true;
        }).collect(java.util.stream.Collectors.toList());
    }
    
    /**
     * Checks if a log date matches the date filter
     */
    private boolean matchesDateFilter(Date logDate, String dateFilter) {
        // now is today's midnight in the default zone, not the current instant.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        Date now = cal.getTime();
        
        // logDateOnly strips the time so the single-day filters compare whole days.
        Calendar logCal = Calendar.getInstance();
        logCal.setTime(logDate);
        logCal.set(Calendar.HOUR_OF_DAY, 0);
        logCal.set(Calendar.MINUTE, 0);
        logCal.set(Calendar.SECOND, 0);
        logCal.set(Calendar.MILLISECOND, 0);
        Date logDateOnly = logCal.getTime();
        
        switch (dateFilter) {
            case "today":
                // today and yesterday compare whole days, so any time on that day matches.
                return logDateOnly.equals(now);
            case "yesterday":
                Calendar yesterday = Calendar.getInstance();
                yesterday.setTime(now);
                yesterday.add(Calendar.DAY_OF_MONTH, -1);
                return logDateOnly.equals(yesterday.getTime());
            case "last7days":
                Calendar weekAgo = Calendar.getInstance();
                weekAgo.setTime(now);
                weekAgo.add(Calendar.DAY_OF_MONTH, -7);
                // Range filters compare the full timestamp with midnight seven days before today,
                // so the window spans the seven previous days plus today; the 30 and 90 day cases
                // work the same way. Unrecognised values match everything.
                return logDate.compareTo(weekAgo.getTime()) >= 0;
            case "last30days":
                Calendar monthAgo = Calendar.getInstance();
                monthAgo.setTime(now);
                monthAgo.add(Calendar.DAY_OF_MONTH, -30);
                return logDate.compareTo(monthAgo.getTime()) >= 0;
            case "last90days":
                Calendar quarterAgo = Calendar.getInstance();
                quarterAgo.setTime(now);
                quarterAgo.add(Calendar.DAY_OF_MONTH, -90);
                return logDate.compareTo(quarterAgo.getTime()) >= 0;
            default:
                return true;
        }
    }
    
    /**
     * Applies sorting to audit logs
     */
    private List<Map<String, Object>> applySorting(List<Map<String, Object>> logs, 
            String sortField, String sortOrder) {
        // Sorts a copy so the filtered list keeps its original order.
        List<Map<String, Object>> sorted = new ArrayList<>(logs);
        sorted.sort((a, b) -> {
            Object aVal = a.get(sortField);
            Object bVal = b.get(sortField);
            
            // Handle null values
            if (aVal == null && bVal == null) return 0;
            // Null values always sort last, in ascending and descending order alike, because these
            // returns happen before the direction is applied.
            if (aVal == null) return 1;
            if (bVal == null) return -1;
            
            int comparison = 0;
            
            // timestamp values compare as dates, other strings compare case-insensitively, and any
            // other Comparable pair uses its natural order.
            if (sortField.equals("timestamp")) {
                Date dateA = (Date) aVal;
                Date dateB = (Date) bVal;
                comparison = dateA.compareTo(dateB);
            } else if (aVal instanceof String && bVal instanceof String) {
                comparison = ((String) aVal).toLowerCase().compareTo(((String) bVal).toLowerCase());
            } else if (aVal instanceof Comparable && bVal instanceof Comparable) {
                @SuppressWarnings("unchecked")
                Comparable<Object> compA = (Comparable<Object>) aVal;
                comparison = compA.compareTo(bVal);
            }
            
            // Any direction other than asc, null included, sorts descending; value pairs handled
            // by none of the branches above compare as 0.
            return sortOrder != null && sortOrder.equalsIgnoreCase("asc") ? comparison : -comparison;
        });
        return sorted;
    }
    
    /**
     * Applies pagination to audit logs
     */
    private List<Map<String, Object>> applyPagination(List<Map<String, Object>> logs, 
            Integer page, Integer itemsPerPage) {
        // Set defaults for null values
        if (page == null || page < 1) page = 1;
        if (itemsPerPage == null || itemsPerPage < 1) itemsPerPage = 25;
        
        // One-based: page 2 with 25 per page covers indexes 25 to 49, with end clipped to the list
        // size. A null or sub-1 page or size falls back to page 1 and 25 per page.
        int start = (page - 1) * itemsPerPage;
        int end = Math.min(start + itemsPerPage, logs.size());
        
        // A page past the end yields an empty list rather than an exception.
        if (start >= logs.size()) {
            return new ArrayList<>();
        }
        
        // subList is a view of the sorted copy, which belongs to this request alone.
        return logs.subList(start, end);
    }

    /**
     * Maps allocation types to display actions
     */
    private String mapAllocationTypeToAction(AITokenAllocation.AllocationType allocationType) {
        // Translates allocation types into audit action names; a null or unlisted type becomes
        // UNKNOWN.
        if (allocationType == null) {
            return "UNKNOWN";
        }
        
        switch (allocationType) {
            case MANUAL:
                return "ALLOCATE";
            case BULK:
                return "BULK_OPERATION";
            case AUTO:
                return "AUTO_ALLOCATE";
            case PURCHASE:
                return "PURCHASE";
            case TRANSFER_IN:
                return "TRANSFER_IN";
            case TRANSFER_OUT:
                return "TRANSFER_OUT";
            case ADJUSTMENT:
                return "ADJUST";
            case REFUND:
                return "REFUND";
            default:
                return "UNKNOWN";
        }
    }
    
    // Helper: display tokens are backend tokens divided by 1000
    private int toDisplayTokens(int backendTokens) {
        // Rounds to the nearest thousand: 1,500 raw tokens become 2 and 1,499 become 1.
        return Math.round(backendTokens / 1000f);
    }
    
    /**
     * Creates detailed description for allocation operations
     */
    private String createAllocationDetails(AITokenAllocation allocation) {
        // Builds the audit details sentence; the user lookup below runs once for every allocation.
        String action = mapAllocationTypeToAction(allocation.getAllocationType());
        int tokens = allocation.getTokensAllocated();
        // Convert backend tokens to display tokens (divide by 1000)
        int displayTokens = toDisplayTokens(tokens);
        
        // Get user name for better context
        String userName = "user";
        // Any lookup failure is logged and the text falls back to the word user.
        try {
            User user = userRepository.findById(allocation.getUserId());
            if (user != null && user.getFullName() != null && !user.getFullName().isEmpty()) {
                userName = user.getFullName();
            }
        } catch (Exception e) {
            // Fallback to generic "user" if user lookup fails
            LOGGER.warn("Could not retrieve user name for allocation details: {}", e.getMessage());
        }
        
        switch (allocation.getAllocationType()) {
            case MANUAL:
                return String.format("Manually allocated %d tokens to %s", displayTokens, userName);
            case BULK:
                return String.format("Bulk allocated %d tokens to %s", displayTokens, userName);
            case AUTO:
                return String.format("Automatically allocated %d tokens to %s", displayTokens, userName);
            case PURCHASE:
                return String.format("Purchased %d tokens", displayTokens);
            case TRANSFER_IN:
                // Texts use display tokens; TRANSFER_OUT records hold negative amounts, so their
                // number shows as negative, or 0 once rounded, for example -200 raw rounds to 0.
                return String.format("Transferred %d tokens to %s", displayTokens, userName);
            case TRANSFER_OUT:
                return String.format("Transferred %d tokens from %s", displayTokens, userName);
            case ADJUSTMENT:
                return String.format("Adjusted %d tokens for %s", displayTokens, userName);
            case REFUND:
                return String.format("Refunded %d tokens", displayTokens);
            default:
                return String.format("Performed %s operation with %d tokens", action, displayTokens);
        }
    }

    /**
     * Replaces a group's member set and keeps each user's groups set in step: users dropped from
     * the group lose the group id, newly added ones gain it, and then the group itself is saved
     * with the new set.
     */
    @Override
    public ResponseEntity<Object> updateGroupMembers(Map<String, Object> request) throws Exception {
        Map<String, Object> response = new HashMap<>();
        
        try {
            String groupId = (String) request.get("groupId");
            // Unchecked cast of the JSON array; duplicate ids collapse once it becomes a set.
            List<String> memberIds = (List<String>) request.get("memberIds");
            
            if (groupId == null || memberIds == null) {
                response.put("success", false);
                response.put("message", "Group ID and member IDs are required");
                return new ResponseEntity<>(response, HttpStatus.BAD_REQUEST);
            }
            
            // Update group members
            Group group = groupRepository.findById(groupId);
            if (group == null) {
                response.put("success", false);
                response.put("message", "Group not found");
                return new ResponseEntity<>(response, HttpStatus.NOT_FOUND);
            }
            
            // Get current members and find differences
            Set<String> currentMembers = group.getUsers();
            if (currentMembers == null) {
                currentMembers = new HashSet<>();
            }
            
            Set<String> newMemberIds = new HashSet<>(memberIds);
            
            // Find users to remove (in current but not in new)
            Set<String> usersToRemove = new HashSet<>(currentMembers);
            // Set difference: current {a, b} and requested {b, c} give usersToRemove {a} and
            // usersToAdd {c}, with b untouched.
            usersToRemove.removeAll(newMemberIds);
            
            // Find users to add (in new but not in current)
            Set<String> usersToAdd = new HashSet<>(newMemberIds);
            usersToAdd.removeAll(currentMembers);
            
            // Update user groups for removed users
            if (!usersToRemove.isEmpty()) {
                // Ids with no user are skipped here, yet the group still stores them in its member
                // set.
                List<User> usersToUpdate = userRepository.findByIdIn(new ArrayList<>(usersToRemove));
                for (User user : usersToUpdate) {
                    if (user.getGroups() != null) {
                        user.getGroups().remove(groupId);
                    }
                }
                // Users are saved before the group, so a failure in between leaves the users
                // updated and the group unchanged.
                userRepository.save(usersToUpdate);
            }
            
            // Update user groups for added users
            if (!usersToAdd.isEmpty()) {
                List<User> newUsers = userRepository.findByIdIn(new ArrayList<>(usersToAdd));
                for (User user : newUsers) {
                    if (user.getGroups() == null) {
                        user.setGroups(new HashSet<>());
                    }
                    user.getGroups().add(groupId);
                }
                userRepository.save(newUsers);
            }
            
            // Update the group with new members
            group.setUsers(newMemberIds);
            groupRepository.save(group);
            
            response.put("success", true);
            response.put("message", "Group members updated successfully");
            response.put("addedCount", usersToAdd.size());
            response.put("removedCount", usersToRemove.size());
            
        } catch (Exception e) {
            response.put("success", false);
            response.put("message", "Error updating group members: " + e.getMessage());
            return new ResponseEntity<>(response, HttpStatus.INTERNAL_SERVER_ERROR);
        }
        
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    /**
     * Reports success true only when the user's allocation for the current company is strictly
     * greater than their usage; an unknown user reads as 0 and 0, giving false. The response is
     * always HTTP 200.
     */
    @Override
    public ResponseEntity<Object> checkUserTokens(String userId) throws Exception {
        Map<String, Object> response = new HashMap<>();
        
        // Get the user entity
        User user = userRepository.findById(userId);
        
        // Check whether the user has tokens left in the current company
        String companyId = UserContextUtil.getUserContext().getCurrentCompanyId();
        long allocated = getAiTokensAllocated(user, companyId);
        long used = getAiTokensUsed(user, companyId);
        if (allocated > used) {
            response.put("success", true);
        } else {
            response.put("success", false);
        }
        
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    /**
     * Returns the fixed terms version and PDF path; version 1.1 here must stay equal to the
     * version getTermsAcceptanceStatus checks and acceptAITerms defaults to.
     */
    @Override
    public ResponseEntity<Object> getAITerms() throws Exception {
        Map<String, Object> response = new HashMap<>();
        
        try {
            Map<String, Object> termsInfo = new HashMap<>();
            termsInfo.put("version", "1.1");
            termsInfo.put("pdfUrl", "/legal/Vendor_AI_Terms_of_Use.pdf");
            termsInfo.put("effectiveDate", "2026-05-11");
            
            response.put("success", true);
            response.put("terms", termsInfo);
            
            LOGGER.info("Successfully retrieved AI terms information");
            return new ResponseEntity<>(response, HttpStatus.OK);
            
        } catch (Exception e) {
            LOGGER.error("Error getting AI terms: " + StringUtils.getTraceString(e));
            response.put("success", false);
            response.put("message", "Error retrieving AI terms");
            return new ResponseEntity<>(response, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Writes a new acceptance log entry with the caller, company, terms version, time, client IP
     * and user agent each time it is called; repeated acceptances are kept as separate entries.
     */
    @Override
    public ResponseEntity<Object> acceptAITerms(Map<String, Object> request, HttpServletRequest httpRequest) throws Exception {
        Map<String, Object> response = new HashMap<>();
        
        try {
            // Get current user and company from context
            User currentUser = UserContextUtil.getUserContext().getLoggedInUser();
            Company currentCompany = UserContextUtil.getUserContext().getCurrentCompany();
            
            // Both come from the user context; a missing user or company returns HTTP 400.
            if (currentUser == null || currentCompany == null) {
                response.put("success", false);
                response.put("message", "User or company not found");
                return new ResponseEntity<>(response, HttpStatus.BAD_REQUEST);
            }
            
            // Get terms version from request, default to "1.1" if not provided
            String termsVersion = (String) request.get("termsVersion");
            // A blank or absent version defaults to 1.1, the current terms version.
            if (termsVersion == null || termsVersion.trim().isEmpty()) {
                termsVersion = "1.1";
            }
            
            // Create acceptance log entry
            AITermsAcceptanceLog acceptanceLog = new AITermsAcceptanceLog();
            acceptanceLog.setUserId(currentUser.getId());
            acceptanceLog.setUserEmail(currentUser.getEmail());
            acceptanceLog.setUserName(currentUser.getFullName());
            acceptanceLog.setCompanyId(currentCompany.getId());
            acceptanceLog.setTermsVersion(termsVersion);
            acceptanceLog.setAcceptedAt(new Date());
            acceptanceLog.setAction("ACCEPTED");
            
            // Get IP address from request
            String ipAddress = getClientIpAddress(httpRequest);
            // The IP comes from the first usable proxy header, otherwise from the connection's
            // remote address.
            acceptanceLog.setIpAddress(ipAddress);
            
            // Get user agent from request headers
            String userAgent = httpRequest.getHeader("User-Agent");
            acceptanceLog.setUserAgent(userAgent);
            
            // Save the acceptance log
            aiTermsAcceptanceLogRepository.save(acceptanceLog);
            
            // Save the user if it has a UserCompany for the current company
            UserCompany userCompany = getUserCompanyByCompanyId(currentUser, currentCompany.getId());
            // The user is saved only if it has a membership for the current company; no field on
            // it is changed beforehand.
            if (userCompany != null) {
                userRepository.save(currentUser);
            }
            
            LOGGER.info("User {} accepted AI Terms v{} for company {}", 
                       currentUser.getEmail(), termsVersion, currentCompany.getId());
            
            response.put("success", true);
            response.put("message", "Terms acceptance recorded successfully");
            response.put("acceptanceId", acceptanceLog.getId());
            
            return new ResponseEntity<>(response, HttpStatus.OK);
            
        } catch (Exception e) {
            LOGGER.error("Error accepting AI terms: " + StringUtils.getTraceString(e));
            response.put("success", false);
            response.put("message", "Error recording terms acceptance");
            return new ResponseEntity<>(response, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Looks for the newest acceptance of version 1.1 by this user for this company; acceptance of
     * any other version counts as not accepted, so raising the version makes every user accept
     * again.
     */
    @Override
    public ResponseEntity<Object> getTermsAcceptanceStatus() throws Exception {
        Map<String, Object> response = new HashMap<>();
        
        try {
            // Get current user and company from context
            User currentUser = UserContextUtil.getUserContext().getLoggedInUser();
            Company currentCompany = UserContextUtil.getUserContext().getCurrentCompany();
            
            if (currentUser == null || currentCompany == null) {
                response.put("success", false);
                response.put("message", "User or company not found");
                return new ResponseEntity<>(response, HttpStatus.BAD_REQUEST);
            }
            
            String latestVersion = "1.1"; // Current terms version
            
            // Find the most recent acceptance for this user-company and version
            AITermsAcceptanceLog latestAcceptance = aiTermsAcceptanceLogRepository
                .findFirstByUserIdAndCompanyIdAndTermsVersionOrderByAcceptedAtDesc(
                    currentUser.getId(), currentCompany.getId(), latestVersion);
            
            // Any matching log counts as accepted; that newest entry supplies acceptedAt and
            // acceptanceId.
            boolean hasAccepted = latestAcceptance != null;
            
            response.put("success", true);
            response.put("hasAccepted", hasAccepted);
            response.put("latestVersion", latestVersion);
            if (hasAccepted) {
                response.put("acceptedAt", latestAcceptance.getAcceptedAt());
                response.put("acceptanceId", latestAcceptance.getId());
            }
            
            return new ResponseEntity<>(response, HttpStatus.OK);
            
        } catch (Exception e) {
            LOGGER.error("Error checking terms acceptance status: " + StringUtils.getTraceString(e));
            response.put("success", false);
            response.put("message", "Error checking terms acceptance status");
            return new ResponseEntity<>(response, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }
    
    /**
     * Extracts the client IP address from the HTTP request
     * Checks proxy headers such as X-Forwarded-For before the remote address.
     */
    private String getClientIpAddress(HttpServletRequest request) {
        // Check X-Forwarded-For header first
        String[] headerNames = {
            "X-Forwarded-For",
            "Proxy-Client-IP",
            "WL-Proxy-Client-IP",
            "HTTP_X_FORWARDED_FOR",
            "HTTP_X_FORWARDED",
            "HTTP_X_CLUSTER_CLIENT_IP",
            "HTTP_CLIENT_IP",
            "HTTP_FORWARDED_FOR",
            "HTTP_FORWARDED",
            "HTTP_VIA",
            "REMOTE_ADDR"
        };
        
        // Header order sets priority: the first header with a value that is neither empty nor
        // unknown wins.
        for (String header : headerNames) {
            String ip = request.getHeader(header);
            if (ip != null && !ip.isEmpty() && !"unknown".equalsIgnoreCase(ip)) {
                // X-Forwarded-For can contain multiple IPs, take the first one
                if (ip.contains(",")) {
                    // Multi-hop values keep the first comma-separated entry, trimmed; a header
                    // holding two entries returns only the first.
                    ip = ip.split(",")[0].trim();
                }
                return ip;
            }
        }
        
        // If no proxy headers found, use remote address
        String remoteAddr = request.getRemoteAddr();
        // Unknown is returned only when the container reports no remote address.
        return (remoteAddr != null) ? remoteAddr : "Unknown";
    }

    /**
     * Reads only the first document of the thirdPartyAppConfig collection and reports true when
     * its bedRockConfig map holds non-blank bedRockAccessKey, bedRockSecretKey and bedRockRegion
     * values; any other document in the collection is ignored.
     */
    private boolean checkAIConfigurationAvailable() throws Exception {
        BasicDBObject filter = new BasicDBObject();
        DBCollection collection = mongoTemplate.getCollection("thirdPartyAppConfig");
        // An empty filter with no sort, so which document comes first depends on the collection's
        // natural order.
        DBCursor querys = collection.find(filter);
        if (querys.hasNext()) {
            DBObject obj = querys.next();
            // MongoTemplate's converter maps the raw document onto ThirdPartyAppConfig.
            ThirdPartyAppConfig thirdPartyAppConfig = mongoTemplate.getConverter().read(ThirdPartyAppConfig.class, obj);
            // Return true only if required Bedrock fields are present and non-empty
            if (PropertyValidator.isValid(thirdPartyAppConfig) &&
                    PropertyValidator.isValid(thirdPartyAppConfig.getBedRockConfig())) {
                Map<String, Object> bedRockConfig = thirdPartyAppConfig.getBedRockConfig();
                String bedRockAccessKey = Objects.toString(bedRockConfig.get("bedRockAccessKey"), "").trim();
                String bedRockSecretKey = Objects.toString(bedRockConfig.get("bedRockSecretKey"), "").trim();
                String bedRockRegion = Objects.toString(bedRockConfig.get("bedRockRegion"), "").trim();
                // Values are trimmed and null becomes empty, so whitespace-only settings count as
                // missing.
                if (!bedRockAccessKey.isEmpty() && !bedRockSecretKey.isEmpty()  && !bedRockRegion.isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }
}
