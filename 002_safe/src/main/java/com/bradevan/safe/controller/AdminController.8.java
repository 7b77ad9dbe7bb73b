package com.bradevan.safe.controller;
import com.stripe.Stripe;
import com.stripe.model.Customer;
import com.stripe.model.PaymentMethod;
import com.stripe.model.StripeObject;
import com.bradevan.safe.persistence.entity.ApiToken;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.Config;
import com.bradevan.safe.persistence.entity.MailConfig;
import com.bradevan.safe.persistence.entity.PaymentDetails;
import com.bradevan.safe.persistence.entity.SAMLConfig;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.dto.LdapUser;
import com.bradevan.safe.persistence.repository.ApiTokenRepository;
import com.bradevan.safe.persistence.repository.CompanyRepository;
import com.bradevan.safe.persistence.repository.ConfigRepository;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.GroupRepository;
import com.bradevan.safe.persistence.repository.SAMLConfigRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.service.ALMSyncService;
import com.bradevan.safe.service.LDAPService;
import com.bradevan.safe.utils.EncDecUtility;
import com.bradevan.safe.utils.LocalMailSender;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import com.bradevan.safe.vos.JiraConnectVO;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.HttpClients;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.env.Environment;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.ldap.filter.AndFilter;
import org.springframework.ldap.filter.EqualsFilter;
import org.springframework.ldap.support.LdapEncoder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.w3c.dom.Document;

@RequestMapping("/admin")
@RestController
public class AdminController {

    private static final Logger LOGGER = LoggerFactory.getLogger(AdminController.class);

    @Autowired
    private UserRepository userRepository;

    @Autowired
    private GroupRepository groupRepository;

    @Autowired
    @Qualifier("LDAPServiceImpl")
    private LDAPService ldapService;

    @Autowired
    private ConfigRepository configRepository;

    @Autowired
    private CustomRepository customRepository;

    @Autowired
    private ALMSyncService aLMSyncService;

    @Autowired
    private LocalMailSender mailSender;

    @Autowired
    private CompanyRepository companyRepository;

    @Autowired
    private SAMLConfigRepository samlConfigRepository;

    @Autowired
    private ApiTokenRepository apiTokenRepository;

    @Autowired
    private Environment env;

    @RequestMapping("/connect/account/active")
    public void activateConnectAccount(@RequestBody JiraConnectVO jiraConnectVO) {
        aLMSyncService.activeConnectAccount(jiraConnectVO);
    }

    @RequestMapping("/emailconfig")
    public Config getEmailConfig() {

        // The isLocalDeployment property must be defined. When it is not "true", the endpoint
        // returns no body.
        if (env.getProperty("isLocalDeployment").equals("true")) {
            Config config = retrieveConfiguration();
            if (PropertyValidator.isValid(config)) {
                // Do not send password to client
                config.getMailConfig().setPassword(null);
                // These changes affect only the loaded copy, which is never saved. The response
                // carries the mail settings alone.
                config.setLdapConfig(null);
                return config;
            }
        }

        return null;
    }

    /**
     * Returns the first stored Config, or null when there is none.
     */
    private Config retrieveConfiguration() {
        List<Config> configs = configRepository.findAll();
        if (PropertyValidator.isValid(configs)) {
            return configs.get(0);
        }
        return null;
    }

    @RequestMapping("/save/emailconfig")
    @ResponseBody
    public ResponseEntity<Object> saveEmailConfig(@RequestBody MailConfig mailConfig) {
        if (env.getProperty("isLocalDeployment").equals("true")) {
            HashMap<String, Object> responseJson = new HashMap<>();
	
	        // Clearing the tenant and saving first makes this document the one matched by the
	        // tenant-null query below. This assumes at least one Config exists; an empty
	        // collection makes get(0) throw.
	        Config config=configRepository.findAll().get(0);
	        config.setTenant(null);
	        configRepository.save(config);
	
	        // Only a non-empty password is encrypted. If encryption fails, the method returns
	        // success=false before the mail settings are written, but the tenant change above has
	        // already been saved.
	        if(PropertyValidator.isValid(mailConfig.getPassword())) {
	            try {
					mailConfig.setPassword(EncDecUtility.encrypt(mailConfig.getPassword()));
				} catch (Exception e) {
					LOGGER.error(StringUtils.getTraceString(e));
					responseJson.put("success", false);
					return new ResponseEntity<>(responseJson,HttpStatus.OK);
				}
	        }
	
	        Query query = new Query();
	        query.addCriteria(Criteria.where("tenant").is(null));
	        Update update =new Update();
	        update.set("mailConfig", mailConfig);
	
	        // updateFirst changes only the first tenant-less Config and replaces its whole
	        // mailConfig subdocument.
	        customRepository.getMongoTemplate().updateFirst(query, update, Config.class);
	        
	        responseJson.put("success", true);
	        
	        return new ResponseEntity<>(responseJson,HttpStatus.OK);
        }
        return null;
    }

    @RequestMapping("/ldapconfig")
    public Config getLdapConfig() {

        if (env.getProperty("isLocalDeployment").equals("true")) {
            // get config
            Config config = retrieveConfiguration();
            if (PropertyValidator.isValid(config)) {
                // Do not send password to client
                config.getLdapConfig().setPassword(null);
                // These changes affect only the loaded copy, which is never saved. The response
                // carries the LDAP settings alone.
                config.setMailConfig(null);
                return config;
            }
        }

        return null;
    }
    
	/**
	 * This only applies while the session user is flagged as needing an MFA code. The code must
	 * equal the stored recovery code exactly. On a match the flag is cleared both in the session
	 * and on the stored user, and the result of recoveryCode() is returned as "reccode". Any
	 * exception yields HTTP 200 with an empty body.
	 */
	@RequestMapping(value = "/postreccode", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> postRecoveryCode(@RequestBody String code) {
		 try {
	        	HashMap<String,Object> responseData=new HashMap<>();
	        	if(UserContextUtil.getUserContext() !=null && UserContextUtil.getUserContext().getLoggedInUser().isRequireMFACode()) {
	            User currUser= userRepository.findByUserNameIgnoreCase(UserContextUtil.getUserContext().getUsername());
	           	if(currUser.getrecoveryMFACode() !=null && currUser.getrecoveryMFACode().equals(code)) {
	           		User savedUser= userRepository.findByUserNameIgnoreCase(UserContextUtil.getUserContext().getUsername());
	    			UserContextUtil.getUserContext().getLoggedInUser().setRequireMFACode(false);
	    			savedUser.setRequireMFACode(false);
	    			userRepository.save(savedUser);
			
	    			responseData.put("validate", true);
	    			responseData.put("reccode", recoveryCode());
	    			return new ResponseEntity<>(responseData,HttpStatus.OK);
	    		}else {
	    			responseData.put("validate", false);
	    			return new ResponseEntity<>(responseData,HttpStatus.OK);
	    		}
	           	
	        	}
	            responseData.put("validate", false);
	        	return new ResponseEntity<>(responseData,HttpStatus.OK);
		 } catch (Exception e) {
	            LOGGER.error("",e);
	            e.printStackTrace();
	            return new ResponseEntity<>(null, HttpStatus.OK);
	     }	
	}

	/**
	 * Returns the first stored SAML config, or a blank unsaved one. The group list is attached on
	 * every response.
	 */
	@RequestMapping("/samlconfig")
	public ResponseEntity<Object> getSAMLConfig() {

		List<SAMLConfig> samlconfLst = samlConfigRepository.findAll();

		SAMLConfig samlconf = null;
		if (!PropertyValidator.isValid(samlconfLst)) {
			samlconf = new SAMLConfig();
		} else {
			samlconf = samlconfLst.get(0);
		}
		samlconf.setGroups(groupRepository.findAll());
		return new ResponseEntity<>(samlconf, HttpStatus.OK);
	}

    /**
     * Reads an Azure metadata URL, takes the first path segment as the identity provider issuer,
     * and saves a new SAML config with provider "azure". A path like
     * "/abc123/federationmetadata/x.xml" gives "abc123". A path with only one segment makes
     * indexOf return -1, and the substring then throws before the try block.
     */
    public SAMLConfig getAzureSAMLMeta(@RequestParam(name = "url") String url) {

    		HttpGet get = new HttpGet(url);
    	    String path = get.getURI().getPath();
    	    
    	    String subPath = path.substring(1, path.length());
    	    
    	    String appId = subPath.substring(0, subPath.indexOf("/"));
    	    
        HttpClient httpclient = HttpClients.createMinimal();
        try {
            HttpResponse getResponse = httpclient.execute(get);
            
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // Metadata comes from a remote host; refuse DTDs and external entities
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    	    DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
    	    Document doc = dBuilder.parse(getResponse.getEntity().getContent());
            
    	    // Normalizing merges adjacent text nodes, so getTextContent returns the whole
    	    // certificate. Only the first X509Certificate and the first SingleSignOnService
    	    // element are used.
    	    doc.getDocumentElement().normalize();
    	    String certificate=doc.getElementsByTagName("X509Certificate").item(0).getTextContent();
    	   
    	    String loginUrl=doc.getElementsByTagName("SingleSignOnService").item(0).
    	    		getAttributes().getNamedItem("Location").getNodeValue();
    	   
    	    SAMLConfig config=new SAMLConfig();
    	    config.setIdentityProviderIssuer(appId);
    	    config.setIdentityProviderSingleSign(loginUrl);
    	    config.setXcertificate(certificate);
    	    config.setProvider("azure");
    	    samlConfigRepository.save(config);
    	    
    	    return config;
        } catch (Exception ex) {
            LOGGER.error("Error while sending email :"+StringUtils.getTraceString(ex));
            return null;
        }

    }
    
    /**
     * Reads Okta metadata into a SAMLConfig. Unlike the Azure variant, this config is not saved
     * and has no provider set. Any parse or network failure returns null.
     */
    public SAMLConfig getOktaSAMLMeta(@RequestParam(name = "url") String url) {

		HttpGet get = new HttpGet(url);
	    
        HttpClient httpclient = HttpClients.createMinimal();
        try {
            HttpResponse getResponse = httpclient.execute(get);
            
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // Metadata comes from a remote host; refuse DTDs and external entities
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    	    DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
    	    Document doc = dBuilder.parse(getResponse.getEntity().getContent());
            
    	    doc.getDocumentElement().normalize();
    	    
    	    // The factory is not namespace-aware, so elements are matched by their qualified
    	    // names, "md:" and "ds:" prefixes included.
    	    String entityId=doc.getElementsByTagName("md:EntityDescriptor").item(0).
    	    		getAttributes().getNamedItem("entityID").getNodeValue();
    	    
    	    String certificate=doc.getElementsByTagName("ds:X509Certificate").item(0).getFirstChild().getTextContent();
    	    
    	    String location=doc.getElementsByTagName("md:SingleSignOnService").item(0).
    	    		getAttributes().getNamedItem("Location").getNodeValue();
    	   
    	    SAMLConfig config=new SAMLConfig();
    	    config.setXcertificate(certificate);
    	    config.setIdentityProviderIssuer(entityId);
    	    config.setIdentityProviderSingleSign(location);
    	    
    	    return config;
        } catch (Exception e) {
        	LOGGER.error(StringUtils.getTraceString(e));
            return null;
        }

    }

    @RequestMapping("/apitoken")
    public ResponseEntity<Object> getApiToken() {

        List<ApiToken> apiTokenList = apiTokenRepository.findAll();

        ApiToken apiToken= null;
        // With no stored token, an unsaved token with provider "Okta" is returned.
        if (apiTokenList == null || apiTokenList.isEmpty()) {
        	apiToken = new ApiToken();
            apiToken.setProvider("Okta");
        } else {
        	apiToken = apiTokenList.get(0);
        }

        return new ResponseEntity<>(apiToken, HttpStatus.OK);
    }
    
    @RequestMapping("/getPaymentDetails")
    @ResponseBody
    public ResponseEntity<Object> getPaymentDetails() {
    	HashMap<String, Object> responseJson = new HashMap<>();
    	// The Stripe key is a static, process-wide setting and is reassigned on every call.
    	Stripe.apiKey = env.getProperty("stripe.apiKey");
        try{
        	JSONObject sourceJsonObj =  new JSONObject();
        	PaymentDetails paymentDetails=companyRepository.findById(UserContextUtil.getUserContext().getCurrentCompanyId()).getPaymentDetails();
        	if(paymentDetails != null) {
        		// When intent_id is set, it is used as a PaymentMethod id. Otherwise the card
        		// comes from the customer's first source.
        		if(paymentDetails.getIntent_id() != null) {
        			
		        	PaymentMethod paymentMethod = PaymentMethod.retrieve(paymentDetails.getIntent_id());
		
					responseJson.put("brand", paymentMethod.getCard().getBrand());
					responseJson.put("last4", paymentMethod.getCard().getLast4());
					responseJson.put("exp_month", paymentMethod.getCard().getExpMonth());
					responseJson.put("exp_year", paymentMethod.getCard().getExpYear());
        		}
        		else {
        			
        		    Map<String, Object> retrieveParams = new HashMap<String, Object>();
        		    String customerIds=paymentDetails.getCustomerId();
        		    
        		    List<String> expandList = new ArrayList<String>();
        		    expandList.add("sources");
        		    // Sources must be expanded for getSources() to carry data.
        		    retrieveParams.put("expand", expandList);
        		    Customer customer = Customer.retrieve(customerIds, retrieveParams, null);
        		    
     	            // Only the first source is read. An empty list throws, which ends in a null
     	            // response.
     	            String sourceJson= ((StripeObject) customer.getSources().getData().get(0)).toJson();
     	            sourceJsonObj = new JSONObject(sourceJson);
     	            JSONObject typeDataJsonObj = (JSONObject)sourceJsonObj.get("card");
     	            responseJson.put("brand", typeDataJsonObj.get("brand"));
     	    		responseJson.put("last4", typeDataJsonObj.get("last4"));
     	    		responseJson.put("exp_month", typeDataJsonObj.get("exp_month"));
     	    		responseJson.put("exp_year", typeDataJsonObj.get("exp_year"));
        		}
        	}
        	// A company without payment details gets an empty map.
        	return new ResponseEntity<>(responseJson, HttpStatus.OK);
        }catch(Exception ex){
            LOGGER.error("Error while Getting Payment Details :"+StringUtils.getTraceString(ex));
            return null;
        }
    }

    @RequestMapping("/cancelPayment/{days}")
    public void cancelPayment(@PathVariable(value = "days") String days) {
        String bcc = "billing-test@mail.example";
        if("product.example".equals(env.getProperty("server.domain"))) {
            bcc = "finance@product.example";
        }

        // The payer email is read before the payment details are cleared.
        Company company=companyRepository.findById(UserContextUtil.getUserContext().getCurrentCompanyId());
        String companyEmail=company.getPaymentDetails().getEmail();
        company.setPaymentDetails(null);

        // The plan stays valid until the already-paid next payment date. This must be set before
        // the formatting below, which needs a non-null date.
        company.setExpiryDate(company.getNextPaymentDate());
        company.setNextPaymentDate(null);
        company.setPaymentKey(null);
        Map<String, Object> mailData = new HashMap<String, Object>();

        SimpleDateFormat formatter = new SimpleDateFormat("EEE, d MMM yyyy");
        String expiryDate = formatter.format(company.getExpiryDate());
        mailData.put("expiryDate", expiryDate);
        mailData.put("fullName", UserContextUtil.getUserContext().getLoggedInUser().getFullName());

        String baseUrl = getHttpScheme() + "://" + company.getUrlPrefix() + '.' + env.getProperty("server.domain");
        if(env.getProperty("isLocalDeployment").equals("true")) {
            baseUrl = company.getUrl();
        }
        mailData.put("paymentURL", baseUrl  + "/administration#billing");

        // A company with no package config is reported as "Legacy". With live chat it is reported
        // as "Premium Cloud", otherwise "Basic Cloud".
        if(company.getPaymentPackageConfig() != null) {
            if(company.getPaymentPackageConfig().getLiveChat()) {
                mailData.put("planType", "Premium Cloud");
            }
            else {
                mailData.put("planType", "Basic Cloud");
            }
        }
        else {
            mailData.put("planType", "Legacy");
        }

        // The company is saved before any mail is sent, so a mail failure does not undo the
        // cancellation.
        companyRepository.save(company);

        // If the payer cancels, one mail goes out with the billing bcc. Otherwise the payer gets a
        // copy without bcc, and the acting user gets one with bcc.
        if(companyEmail.equalsIgnoreCase(UserContextUtil.getUserContext().getLoggedInUser().getEmail())) {
            mailSender.sendMail(companyEmail, bcc, "Plan Cancellation", "cancelPaymentTemplate", mailData, true);
        }
        else {
            mailSender.sendMail(companyEmail, "Plan Cancellation", "cancelPaymentTemplate", mailData, true);
            mailSender.sendMail(UserContextUtil.getUserContext().getLoggedInUser().getEmail(), bcc, "Plan Cancellation", "cancelPaymentTemplate", mailData, true);
        }
    }

    @RequestMapping("/save/ldapconfig")
    @ResponseBody
    public ResponseEntity<Object> saveLdapConfig(@RequestBody Config.LDAPConfig ldapConfig) {

        if (env.getProperty("isLocalDeployment").equals("true")) {
            HashMap<String, Object> responseJson = new HashMap<>();
            List<String> baseDNList;
            try {
            	// The credentials are tested before anything is stored. An exception or a null
            	// result returns success=false, and no LDAP settings are written.
            	baseDNList = ldapService.authenticate(ldapConfig.getUserDn(), ldapConfig.getPassword(),ldapConfig);
            	// When an add-user DN is given, the bind user must also be found under
            	// addUserDn,baseDn, or the settings are rejected.
            	if(ldapConfig.getAddUserDn()!=null) {
                    AndFilter filter = new AndFilter();
                    if(ldapConfig.getLdapType().equals(Config.ACTIVE_DIR)) {
                    	filter.and(new EqualsFilter("sAMAccountName", ldapConfig.getUserDn().split("@")[0]));
                    }
                    else {
                    	filter.and(new EqualsFilter("uid", ldapConfig.getUserDn()));
                    }

            		String searchStr="(sAMAccountName="+LdapEncoder.filterEncode(ldapConfig.getUserDn().split("@")[0])+")";
            		if(ldapConfig.getLdapType().equals(Config.OPEN_LDAP)) {
            			searchStr="(uid="+LdapEncoder.filterEncode(ldapConfig.getUserDn())+")";
            		}
            		List<LdapUser> ldapUsers = ldapService.searchLdap(ldapConfig.getUserDn(),ldapConfig.getPassword(),ldapConfig.getBaseUrl(),ldapConfig.getBaseDn(),ldapConfig.getAddUserDn(),searchStr,ldapConfig.isSsl());
            		if(!PropertyValidator.isValid( ldapUsers)) {
            			responseJson.put("success", false);
                        responseJson.put("error", true);
                        responseJson.put("message", "Could not found user in "+ldapConfig.getAddUserDn()+","+ldapConfig.getBaseDn());
                        return new ResponseEntity<>(responseJson,HttpStatus.OK);
            		}
            	}
            } catch (Exception e) {
            	LOGGER.error(StringUtils.getTraceString(e));
                responseJson.put("success", false);
                responseJson.put("error", true);
                responseJson.put("message", e.getMessage());
                return new ResponseEntity<>(responseJson,HttpStatus.OK);

            }
            if(baseDNList == null) {
                responseJson.put("success", false);
                return new ResponseEntity<>(responseJson,HttpStatus.OK);
            }

            Config config=configRepository.findAll().get(0);
            config.setTenant(null);
            configRepository.save(config);

            // A blank password in the request keeps the one already stored.
            if(PropertyValidator.isValid(config.getId()) && !PropertyValidator.isValid(ldapConfig.getPassword())) {
                ldapConfig.setPassword(config.getLdapConfig().getPassword());
            }
            Query query = new Query();
            query.addCriteria(Criteria.where("tenant").is(null));
            Update update =new Update();


            // A failure here aborts before the LDAP update, but the tenant change above has
            // already been saved.
            if (PropertyValidator.isValid(ldapConfig.getPassword())) {
                try {
					ldapConfig.setPassword(EncDecUtility.encrypt(ldapConfig.getPassword()));
				} catch (Exception e) {
					LOGGER.error(StringUtils.getTraceString(e));
					responseJson.put("success", false);
					responseJson.put("error", true);
					responseJson.put("message", e.getMessage());
					return new ResponseEntity<>(responseJson,HttpStatus.OK);
				}
            }
			
            update.set("ldapConfig", ldapConfig);
            customRepository.getMongoTemplate().updateFirst(query, update, Config.class);

            responseJson.put("success", true);
            return new ResponseEntity<>(responseJson,HttpStatus.OK);
        }
        return null;
    }

    @RequestMapping("/reset/ldapconfig")
    @ResponseBody
    public ResponseEntity<Object> resetLdapConfig(@RequestBody Config.LDAPConfig ldapConfig) {
        HashMap<String, Object> responseJson = new HashMap<>();
        Config config=configRepository.findAll().get(0);
        // The default LDAP config cannot be reset. Otherwise it is replaced with an empty one, and
        // the request body is not read.
        if(config.checkDefaultLDAP()) {
            responseJson.put("success", false);
        } else {
            config.setLdapConfig(new Config.LDAPConfig());
            configRepository.save(config);
            responseJson.put("success", true);
        }

        return new ResponseEntity<>(responseJson,HttpStatus.OK);
    }
}
