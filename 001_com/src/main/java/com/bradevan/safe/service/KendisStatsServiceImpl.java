/*
 * Keeps a KendisStats document for each company with usage counts and billing dates, and refreshes
 * these once a day. On startup, a single-thread scheduler calls syncKendisStatsForCompanyData at
 * once and then every day. That method works on a new thread: it reads the companies whose stats
 * match a one-day cutoff and rewrites their stats as a JSON string. The class also updates a
 * company's payment fields, rebuilds the S3 cache of active ALM accounts on call, and unblocks
 * those accounts in S3 every hour. The bean exists only when isLocalDeployment is "false".
 */
package com.bradevan.safe.service;

import com.google.gson.Gson;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.KendisStats;
import com.bradevan.safe.persistence.entity.PaymentPackageConfig;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.repository.CompanyRepository;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.ItemTypeRepository;
import com.bradevan.safe.persistence.repository.KendisStatsRepository;
import com.bradevan.safe.persistence.repository.ReportRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.S3CacheUtil;
import com.bradevan.safe.utils.StringUtils;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.core.env.Environment;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("KendisStatsService")
@Transactional
@ConditionalOnProperty(value = "isLocalDeployment", havingValue = "false")
public class KendisStatsServiceImpl implements KendisStatsService {

    @Autowired
    private KendisStatsRepository kendisStatsRepository;

    @Autowired
    private CompanyRepository companyRepository;

    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private UserRepository userRepository;

    @Autowired
    private SessionRepository sessionRepository;

    @Autowired
    private WorkSpaceRepository workSpaceRepository;

    @Autowired
    private ItemTypeRepository itemTypeRepository;

    @Autowired
    private ItemRepository itemRepository;

    @Autowired
    private ReportRepository reportRepository;

    @Autowired
    private CustomRepository customRepository;
    
    @Autowired
    private Environment env;

    private final static Logger LOGGER = LoggerFactory.getLogger(KendisStatsServiceImpl.class);

    @Override
    public List<KendisStats> kendisStatsFetchForConsole() {
        // Returns every stored stats document, unfiltered.
        List<KendisStats> kendisStatList = mongoTemplate.findAll(KendisStats.class);
        return kendisStatList;
    }

    @Override
    public void saveCompanyDetails(String companyId, String urlPrefix, Date packageExpiryDate, Date nextPaymentDate, long userCount, Boolean isPremium) {
        // isPremium is unboxed, so it must not be null. The three billing fields are overwritten
        // on each call. When isPremium is false, the stored premium flag and package config are
        // left unchanged.
        Company companyData = companyRepository.findOne(companyId);
        PaymentPackageConfig paymentPackageConfig = new PaymentPackageConfig();
        companyData.setExpiryDate(packageExpiryDate);
        companyData.setNextPaymentDate(nextPaymentDate);
        companyData.setUserCount(userCount);
        if (isPremium) {
            paymentPackageConfig.setAllTrue();
            companyData.setIsPremium(isPremium);
            companyData.setPaymentPackageConfig(paymentPackageConfig);
        }

        companyData = companyRepository.save(companyData);
    }

    @PostConstruct
    public void postConst() {
        // The scheduler starts the first run at once and repeats it every day for the life of the
        // bean.
        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

        Runnable task = () -> syncKendisStatsForCompanyData();

        scheduler.scheduleAtFixedRate(task, 0, 1, TimeUnit.DAYS);
    }

    @Override
    public void syncKendisStatsForCompanyData() {

        // The work runs on a fresh thread, so callers, including the daily scheduler, return at
        // once, and exceptions inside it are only logged.
        new Thread(() -> {
            String statsRemoved = "Stats removed";
            LOGGER.debug("kendis stats sync started");

            try {
                List<Company> companiesToSync = null;
                // The cutoff is 24 hours before now. Only companies returned for it are refreshed.
                Instant oneDayAgo = Instant.now().minus(Duration.ofDays(1));
                List<KendisStats> kendisStatsForCompanies = kendisStatsRepository.findCompanyIdsByLastActiveAfter(Date.from(oneDayAgo));

                LOGGER.debug("total active companies:" + kendisStatsForCompanies.size());

                // When no stats match, companiesToSync stays null and nothing is written.
                if (PropertyValidator.isValid(kendisStatsForCompanies)) {
                    List<String> companyIds = kendisStatsForCompanies.stream().map(KendisStats::getCompanyId).collect(Collectors.toList());
                    companiesToSync = companyRepository.findByIdIn(companyIds);
                    LOGGER.debug("going to sync companies:" + companiesToSync.size());
                }

                if (PropertyValidator.isValid(companiesToSync)) {
                    for (Company company : companiesToSync) {
                        String tenant = company.getTenant();
                        String companyId = company.getId();
                        Long usersCount = userRepository.countByUserCompanies_Company_IdAndUserCompanies_isArchive(companyId, false);
                        Long sessionsCountWithoutAlm = sessionRepository.countByTenantAndArchiveFalseAndAlmConfigurationsIsNullAndTfsAlmConfigurationsIsNull(tenant);
                        Long sessionsCountWithAlm = sessionRepository.countByTenantAndArchiveFalseAndAlmConfigurationsNotNull(tenant);
                        Long sessionsCountWithTfsAlm = sessionRepository.countByTenantAndArchiveFalseAndTfsAlmConfigurationsNotNull(tenant);
                        // The reported ALM count adds the ALM-configured and the TFS-configured
                        // session counts.
                        sessionsCountWithAlm = sessionsCountWithAlm + sessionsCountWithTfsAlm;
                        Long workSpaceCount = workSpaceRepository.countByTenantAndArchiveFalse(tenant);
                        List<User> users = userRepository.findByUserCompanies_Company_Id(companyId);
                        Date signupDate = company.getCreatedOn();
                        Date expiryDate = company.getExpiryDate();
                        Date nextPaymentDate = company.getNextPaymentDate();
                        // A company counts as manual payment when it has no stored payment details
                        // but has a next payment date. For example, details null and a date set
                        // gives true.
                        Boolean isManualPayment = company.getPaymentDetails() == null && company.getNextPaymentDate() != null;
                        Map<String, Object> statsMap = new HashMap<>();
                        statsMap.put("usersCount", usersCount);
                        statsMap.put("sessionsCountWithoutAlm", sessionsCountWithoutAlm);
                        statsMap.put("sessionsCountWithAlm", sessionsCountWithAlm);
                        statsMap.put("workSpaceCount", workSpaceCount);
                        statsMap.put("signupDate", signupDate);
                        statsMap.put("expiryDate", expiryDate);
                        statsMap.put("nextPaymentDate", nextPaymentDate);
                        statsMap.put("isManualPayment", isManualPayment);
                        statsMap.put("name", company.getName());
                        statsMap.put("prefix", company.getUrlPrefix());

                        // Stats Removal
                        statsMap.put("cardTypes", statsRemoved);
                        statsMap.put("jiraItems", statsRemoved);
                        statsMap.put("localItems", statsRemoved);
                        statsMap.put("reports", statsRemoved);
                        statsMap.put("links", statsRemoved);

                        // The stats hold the usernames of all users found for the company id.
                        List<String> usersLst = new ArrayList<>();
                        for (User user : users) {
                            usersLst.add(user.getUserName());
                        }
                        statsMap.put("users", usersLst);

                        // Reuses the company's existing document when one is found, so repeat runs
                        // update it instead of adding another.
                        KendisStats kendisStats = kendisStatsRepository.findByCompanyId(company.getId());
                        if (!PropertyValidator.isValid(kendisStats)) {
                            kendisStats = new KendisStats();
                        }

                        kendisStats.setCompanyId(company.getId());
                        // The whole map is stored as one JSON string built by Gson.
                        kendisStats.setStats(new Gson().toJson(statsMap));

                        LOGGER.debug(("goint to sync company stats for:" + company.getUrlPrefix()));
                        kendisStatsRepository.save(kendisStats);
                    }

                }

            } catch (Exception ex) {
                LOGGER.error(StringUtils.getTraceString(ex));
            }

        }).start();
    }
    
    /**
     * Rebuilds the S3 account cache from the ALM accounts of active companies. Any exception is
     * logged.
     */
    public void syncAciveAlmAccountForWebhook() {
         try {
                
                List<Company> companies = customRepository.findActiveCompaines();
                List<String> almAccount = customRepository.getActiveAlmAccounts(companies);
                S3CacheUtil.regenerateAccounts(almAccount);
            } catch (Exception ex) {
                LOGGER.error(StringUtils.getTraceString(ex));
            }
    }
    
    /**
     * Runs every hour (3,600,000 ms).
     */
    @Scheduled(fixedRate = 3600000L)
    public void unbockActiveAlmAcountInS3() {
        String accessKey =  env.getProperty("sqs.aws.accessKey");
        boolean isLocal = Boolean.parseBoolean(env.getProperty("isLocalDeployment"));
        
    // Guard: skip if placeholder/invalid AWS credentials are present or deployment is local
    if (accessKey.contains("xxxxxx") || isLocal) {
        LOGGER.info("Skipping unbockActiveAlmAcountInS3 — invalid AWS credentials or local deployment");
        return;
    }

            try {
                List<Company> companies = customRepository.findActiveCompaines();
                List<String> almAccount = customRepository.getActiveAlmAccounts(companies);
                // Each active account is unblocked in turn. An exception stops the remaining
                // accounts and is logged.
                for (String almId : almAccount)
                    S3CacheUtil.unblockAccount(almId);
            } catch (Exception ex) {
                LOGGER.error(StringUtils.getTraceString(ex));
            }
    }
}
