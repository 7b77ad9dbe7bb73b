/*
 * Accepts webhook POSTs for an account id, buffers them in a bounded in-memory queue, and drains
 * that queue on a scheduled task. The task stores each payload as TFSWebhookMappedData when the
 * account is active and its company's dates have not passed. The request thread enqueues a
 * four-item list (account id, raw JSON, activity-id header, subscription-id header), and
 * processWebhook reads those positions back, so both sides must keep the same order. The queue is
 * the only state shared between request threads and the scheduler. Because it lives in memory,
 * queued payloads exist only in this process.
 */
package com.bradevan.safe.controller;

import com.bradevan.safe.alm.jira.bo.TFSWebhookMappedData;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.CompanyRepository;
import com.bradevan.safe.persistence.repository.TFSWebhookRepository;
import com.bradevan.safe.utils.PropertyValidator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/tfswebhook")
@RestController
public class TFSWebHookController {
	
	@Autowired
	TFSWebhookRepository tfsWebhookRepository;
	@Autowired
	private Environment env;
	
	@Autowired
	AlmAccountRepository almAccountRepository;

	@Autowired
	CompanyRepository companyRepository;
	
	private static final Logger LOGGER = LoggerFactory.getLogger(TFSWebHookController.class);
	/**
	 * The queue holds at most 10,000 lists; intake checks the remaining capacity first and answers
	 * with a skip message instead of waiting for room.
	 */
	private BlockingQueue<List<String>> queue = new LinkedBlockingQueue<>(10000);
	// Start of the current day (GMT) at class load time
	private static Calendar cal = null;
	static {
		// Setting the time fields to zero truncates the time to midnight, so a class loaded at
		// 15:42:10.123 GMT gives 00:00:00.000 of that day; nothing resets this value, so every
		// expiry check compares against that one instant.
		cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
	}
	@RequestMapping(value = "/{accId}", method = RequestMethod.POST )
    public ResponseEntity<String> getJiraItem(@PathVariable("accId")String accId, @RequestBody String jsonpayload, HttpServletRequest request) {

		// The property must equal "true" exactly; if it is absent or has any other value, intake
		// stays open.
		if("true".equals(this.env.getProperty("maintenance"))){
			return ResponseEntity.status(503).body("Maintenance mode");
		}
		
		// Concatenating with "" turns a missing header into the literal string "null", so the
		// queued list never holds a null element.
		return useInMemoryQueue(accId, jsonpayload,""+request.getHeader("x-vss-activityid"),""+request.getHeader("x-vss-subscriptionid"));
	}
	
	
	private ResponseEntity<String> useInMemoryQueue(String accId, String jsonpayload, String xVssActivityid,
			String xVssSubscriptionid) {
		try {
			if(queue.remainingCapacity() >0) {

				ArrayList<String> payloadLst = new ArrayList<>();
				payloadLst.add(accId);
				payloadLst.add(jsonpayload);
				payloadLst.add(xVssActivityid);
				payloadLst.add(xVssSubscriptionid);
				queue.put(payloadLst);
				// The reply confirms only that the payload was queued; whether it gets stored is
				// decided later on the scheduler thread.
				return ResponseEntity.ok("Webhook queued successfully");
			}
			else
				return ResponseEntity.ok("Webhook skipped due to capacity ");
		} catch (InterruptedException e) {
			  // Only an interruption during put reaches this branch, and the caller then gets a
			  // 500.
			  LOGGER.error("Error processing TFS (Local) webhook for account: " + accId, e);
			return ResponseEntity.status(500).body("Internal server error");
		}
	}
	
	private ResponseEntity<String> useSQS(String accId, String jsonpayload, String xVssActivityid,
			String xVssSubscriptionid) {

		try {

			boolean success = false;
            
            if (success) {
                return ResponseEntity.ok("Webhook queued successfully");
            } else {
                return ResponseEntity.status(500).body("Failed to queue webhook");
            }
        } catch (Exception e) {
            LOGGER.error("Error processing JIRA webhook for account: " + accId, e);
            return ResponseEntity.status(500).body("Internal server error");
        }
	}

	/**
	 * The method runs every millisecond, and each run takes at most one item off the queue.
	 */
	@Scheduled(fixedRate = 1)
	public void processWebhook(){
		try{	
				// Checking isEmpty first stops take from blocking the scheduler thread when there
				// is no work.
				if(!queue.isEmpty()){
				List<String> webhookJsonLst = queue.take();
				if(webhookJsonLst != null){
					// Indices 0 to 3 must match the order in which useInMemoryQueue adds the
					// items.
					String almAccountId = webhookJsonLst.get(0).toString();
					String webhookJsonString = webhookJsonLst.get(1).toString();
					String xVssActivityid = webhookJsonLst.get(2).toString();
					String xVssSubscriptionid = webhookJsonLst.get(3).toString();
					// The raw payload is logged only when isLocalDeployment is exactly "true".
					if("true".equals(env.getProperty("isLocalDeployment"))){
						LOGGER.debug("Webhook received  :: "+webhookJsonString+":: almId ::"+almAccountId);
					}
					AlmAccount account = null;
					account = almAccountRepository.findOne(almAccountId);
					
					// This account-level debug flag turns on extra logging for that account alone,
					// whatever the deployment setting.
					if(PropertyValidator.isValid(account) && account.isDebug()){
						LOGGER.debug("------------------------------------------- WEBHOOK RECIEVED ----------------------");
						LOGGER.debug("Webhook received  :: " + almAccountId);
						LOGGER.debug(webhookJsonString);
					}
					
					// If the account is missing or inactive, the item is dropped without any log
					// message.
					if(PropertyValidator.isValid(account)) {
						if((account.getIsActive())) {
							//Check for subscription
							String tenant = account.getTenant();
							
							Company company = companyRepository.findByTenant(tenant);
							
							if(PropertyValidator.isValid(company)) {
								// Both values start at 1, so a missing date counts as still valid.
								// The next-payment date is checked only when there is no expiry
								// date. For example, an expiry one day after the reference
								// midnight gives diff = 86,400,000 and the payload is stored; an
								// expiry one millisecond before it gives -1 and the payload is
								// dropped.
								long diff = 1;
								long diff2 = 1;
								if(company.getExpiryDate() != null) {
									diff = company.getExpiryDate().getTime() - cal.getTime().getTime();
								} else if(company.getNextPaymentDate() != null) {
									diff2 = company.getNextPaymentDate().getTime() - cal.getTime().getTime();
								}
								
								if(diff > 0 && diff2 > 0) {
									TFSWebhookMappedData mappedData = new TFSWebhookMappedData();
									mappedData.fillInfo(almAccountId, tenant, webhookJsonString, xVssActivityid, xVssSubscriptionid);
									// The item has already been taken from the queue, so if this
									// save fails the payload is gone; the catch below only reports
									// the error.
									tfsWebhookRepository.save(mappedData);
									
									if(PropertyValidator.isValid(account) && account.isDebug()){
										LOGGER.debug("------------------------------------------- WEBHOOK PERSISTED ----------------------");
									}
								}
							}
							
						}
					}
				}
				
			}
						
		}catch(Exception ex){
			// Errors go to standard error rather than the logger, and the next scheduled run
			// carries on with the next item.
			ex.printStackTrace();			
		}
	}
	
	@RequestMapping(value = "/test", method = RequestMethod.POST )
    public void receivePayload(@RequestBody String jsonpayload) {

		// Prints the body to standard output and returns an empty 200.
		System.out.println(jsonpayload);
    }
	
	/**
	 * No method is set on this mapping, so it answers to any HTTP method.
	 */
	@RequestMapping(value = "/testtfs" )
    public void receivePayload() {
		System.out.println("TFS hello world.");
    }
}
