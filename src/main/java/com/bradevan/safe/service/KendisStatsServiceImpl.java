/*
 * Keeps per-company usage statistics and some company billing fields up to date. A daily schedule
 * started after construction runs a sync that finds companies whose stats were active in the last
 * day. For each one it counts users, sessions and workspaces and stores them, with company dates
 * and user names, as one JSON string on that company's stats record. Separate methods update a
 * company's payment dates and premium package, and refresh or unblock the active ALM account ids
 * held through the S3 cache utility.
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
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * The bean exists only when the isLocalDeployment property equals "false", so none of the
 * scheduling or syncing runs otherwise.
 */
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

	private static final Logger LOGGER = LoggerFactory.getLogger(KendisStatsServiceImpl.class);
	

	@Override
	public List<KendisStats> kendisStatsFetchForConsole() {
		// Returns every stats document in the collection, with no filter by tenant or company.
		return mongoTemplate.findAll(KendisStats.class);
	}	

	@Override
	public void saveCompanyDetails(String companyId, String urlPrefix, Date packageExpiryDate, Date nextPaymentDate,
			long userCount, Boolean isPremium) {
		// The two dates and the user count are always overwritten. Premium is only switched on
		// here: a false flag leaves the stored premium flag and package config unchanged.
		Company companyData = companyRepository.findOne(companyId);
		PaymentPackageConfig paymentPackageConfig = new PaymentPackageConfig();
		companyData.setExpiryDate(packageExpiryDate);
		companyData.setNextPaymentDate(nextPaymentDate);
		companyData.setUserCount(userCount);			
		if (isPremium) {
			// A premium company gets a package config with every option enabled, and it replaces
			// any config stored before.
			paymentPackageConfig.setAllTrue();
			companyData.setIsPremium(isPremium);
			companyData.setPaymentPackageConfig(paymentPackageConfig);
		}
		companyData = companyRepository.save(companyData);
	}
	
	
	@PostConstruct
	public void postConst() {
      // A single worker runs the sync at once at startup and then every day. Because the sync
      // hands its work to a new thread, each scheduled run returns immediately.
      ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
      Runnable task = () -> syncKendisStatsForCompanyData();
      scheduler.scheduleAtFixedRate(task, 0, 1, TimeUnit.DAYS);
    }


	@Override
	public void syncKendisStatsForCompanyData() {
		// The work runs on a fresh thread so that the caller, whether the scheduler or a direct
		// call, is not blocked; errors are only logged.
		new Thread(() -> {
			String statsRemoved = "Stats removed";
			LOGGER.debug("kendis stats sync started");
			try {
				List<Company> companiesToSync = null;
				// Only companies whose stats record shows activity after this point, 24 hours
				// before now, are synced.
				Instant oneDayAgo = Instant.now().minus(Duration.ofDays(1));
				List<KendisStats> kendisStatsForCompanies = kendisStatsRepository.findCompanyIdsByLastActiveAfter(Date.from(oneDayAgo));
				LOGGER.debug("total active companies:" + kendisStatsForCompanies.size());
				if (PropertyValidator.isValid(kendisStatsForCompanies)) {
					List<String> companyIds = kendisStatsForCompanies.stream()
							.map(KendisStats::getCompanyId)
							.collect(Collectors.toList());
					// Companies are loaded by the ids taken from the active stats records. When
					// none are active, companiesToSync stays null and the loop is skipped.
					companiesToSync = companyRepository.findByIdIn(companyIds);
					LOGGER.debug("going to sync companies:" + companiesToSync.size());
				}
				if (PropertyValidator.isValid(companiesToSync)) {
					for (Company company : companiesToSync) {
						String tenant = company.getTenant();
						String companyId = company.getId();
						// add user stats
						Long usersCount = userRepository.countByUserCompanies_Company_IdAndUserCompanies_isArchive(companyId,false);
						// add session stats
						Long sessionsCountWithoutAlm = sessionRepository.countByTenantAndArchiveFalseAndAlmConfigurationsIsNullAndTfsAlmConfigurationsIsNull(tenant);
						Long sessionsCountWithAlm = sessionRepository.countByTenantAndArchiveFalseAndAlmConfigurationsNotNull(tenant);
						Long sessionsCountWithTfsAlm = sessionRepository.countByTenantAndArchiveFalseAndTfsAlmConfigurationsNotNull(tenant);
						// Sessions with either kind of ALM configuration are counted together, so
						// 4 with one kind and 1 with the other give 5.
						sessionsCountWithAlm = sessionsCountWithAlm+sessionsCountWithTfsAlm;
						// add work space stats
						Long workSpaceCount = workSpaceRepository.countByTenantAndArchiveFalse(tenant);
						// users
						List<User> users = userRepository.findByUserCompanies_Company_Id(companyId);						
						// fetch other needed details						
						Date signupDate = company.getCreatedOn();
						Date expiryDate = company.getExpiryDate();
						Date nextPaymentDate = company.getNextPaymentDate();
						// Payment counts as manual when the company has no payment details but
						// does have a next payment date.
						Boolean isManualPayment = (company.getPaymentDetails() == null) && (company.getNextPaymentDate() != null) ? true : false;
						
						Map<String, Object> statsMap = new HashMap<String, Object>();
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
						// These keys keep their place in the JSON, but they carry only the fixed
						// text instead of counts.
						statsMap.put("cardTypes", statsRemoved);
						statsMap.put("jiraItems", statsRemoved);
						statsMap.put("localItems", statsRemoved);
						statsMap.put("reports", statsRemoved);
						statsMap.put("links", statsRemoved);
						List<String> usersLst = new ArrayList<String>();
						for (User user : users) {
							usersLst.add(user.getUserName());
						}
						statsMap.put("users", usersLst);

						// An existing stats record for the company is updated in place, so each
						// company keeps one record; a new record is created only when none is
						// found.
						KendisStats kendisStats = kendisStatsRepository.findByCompanyId(company.getId());
						if (!PropertyValidator.isValid(kendisStats)) {
							kendisStats = new KendisStats();
						}
						kendisStats.setCompanyId(company.getId());
						// The whole map is stored as a JSON string, so readers must parse it. An
						// exception for one company stops the remaining companies until the next
						// run.
						kendisStats.setStats(new Gson().toJson(statsMap));
						LOGGER.debug("goint to sync company stats for:" + company.getUrlPrefix());
						kendisStatsRepository.save(kendisStats);
					}
				}
			} catch (Exception ex) {
				LOGGER.error(StringUtils.getTraceString(ex));
			}
		}).start();
	}

	/**
	 * Loads the active companies, collects their active ALM account ids and regenerates the cached
	 * account list from them; any error is logged.
	 */
	public void syncAciveAlmAccountForWebhook() {
		try {		
			List<Company> companies = customRepository.findActiveCompaines();
			List<String>  almAccount=  customRepository.getActiveAlmAccounts(companies);
			S3CacheUtil.regenerateAccounts(almAccount);
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}
	}
	
	public void unbockActiveAlmAcountInS3() {

		String accessKey = env.getProperty("sqs.aws.accessKey");
		boolean isLocal = Boolean
				.parseBoolean(env.getProperty("isLocalDeployment"));

		// Unblocking is skipped on a local deployment, or when the configured access key contains
		// the checked sequence.
		if (accessKey.contains("xxxxxx") || isLocal) {
			LOGGER.info("Skipping unbockActiveAlmAcountInS3 \u2014 invalid AWS credentials or local deployment");
			return;
		}
		try {		
			List<Company> companies = customRepository.findActiveCompaines();
			List<String>  almAccountIds=  customRepository.getActiveAlmAccounts(companies);
			// Each active account id is unblocked in turn, and an error ends the loop and is
			// logged.
			for (String almAccountId : almAccountIds) {
				S3CacheUtil.unblockAccount(almAccountId);	
			}
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}
	}

}
