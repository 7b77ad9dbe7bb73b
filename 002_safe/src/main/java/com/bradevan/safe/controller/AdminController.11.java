package com.bradevan.safe.controller;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.stripe.Stripe;
import com.stripe.model.Customer;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.Oauth2Config;
import com.bradevan.safe.persistence.entity.PaymentDetails;
import com.bradevan.safe.persistence.entity.PaymentTransactions;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.UserCompany;
import com.bradevan.safe.persistence.entity.VatCountry;
import com.bradevan.safe.persistence.repository.CompanyRepository;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.Oauth2ConfigRepository;
import com.bradevan.safe.persistence.repository.PaymentTransactionsRepository;
import com.bradevan.safe.persistence.repository.TokenRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.persistence.repository.VatCountryRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceAccessRoleRepository;
import com.bradevan.safe.service.PaymentService;
import com.bradevan.safe.utils.LocalMailSender;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.TwoFactorAuthUtil;
import com.bradevan.safe.utils.UserContextUtil;

import java.io.File;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import javax.servlet.http.HttpServletResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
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
	private WorkSpaceAccessRoleRepository workSpaceAccessRoleRepository;
	@Autowired
	private CustomRepository customRepository;
	@Autowired
	private Oauth2ConfigRepository oauth2ConfigRepository;
	@Autowired
	private PaymentTransactionsRepository paymentTransactionsRepository;
	@Autowired
    private VatCountryRepository vatCountryRepository;
	@Autowired
	private LocalMailSender mailSender;
	@Autowired
    private CompanyRepository companyRepository;
	@Autowired
	private TokenRepository tokenRepository;
	@Autowired
	private PaymentService paymentService;
    @Autowired
	private Environment env;
	
    
    @RequestMapping(value="/downloadInvoice/{id}", method = RequestMethod.GET)
    public ResponseEntity<ByteArrayResource> downloadInvoice(@PathVariable("id") String id){
    	LOGGER.debug("download invoice step 1");
    	PaymentTransactions payment = paymentTransactionsRepository.findById(id);
    	LOGGER.debug(""+payment);
    	HashMap<String, Object> vars = new HashMap<>();
    	if(payment!=null && "AI_TOKENS".equalsIgnoreCase(payment.getPackageType())){
    		
			BigDecimal roundedChargedAmount = null;
			if(PropertyValidator.isValid(payment.getFormat()) && payment.getFormat().equals("new")){
				roundedChargedAmount = new BigDecimal(payment.getChargedAmount()/100.0).setScale(2, RoundingMode.HALF_UP);
			}else{
				roundedChargedAmount = new BigDecimal(payment.getChargedAmount()/100).setScale(2, RoundingMode.HALF_UP);
			}     	       
	     	float resultChargedAmount = roundedChargedAmount.floatValue();
	     	
	     	int tokensPerDollar = 2500000;
	     	
	     	BigDecimal roundedBasePrice = null;
	     	if(PropertyValidator.isValid(payment.getFormat()) && payment.getFormat().equals("new")){
	     		roundedBasePrice = new BigDecimal(payment.getPlanPrice()/100.0).setScale(2, RoundingMode.HALF_UP);
	     	}else{
	     		roundedBasePrice = new BigDecimal(payment.getPlanPrice()/100).setScale(2, RoundingMode.HALF_UP);
	     	}
	     	float resultBasePrice = roundedBasePrice.floatValue();
	     	
	     	BigDecimal roundedVat = new BigDecimal(resultChargedAmount-resultBasePrice).setScale(2, RoundingMode.HALF_UP);
	     	float resultVat = roundedVat.floatValue();
			
			SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy");
			
			vars.put("invId", Long.parseLong(payment.getGeneratedId()));
			vars.put("tokensAdded", payment.getTokens()!=null? payment.getTokens()/1000l : 0);
			vars.put("amountPaid", String.format("%.2f", resultChargedAmount));
			vars.put("purchaseDate", formatter.format(payment.getCreatedOn()));
			vars.put("name", payment.getBillingCompanyName());
			vars.put("email", payment.getEmail());
			vars.put("address", payment.getAddress());
			vars.put("country", payment.getCountry());
			vars.put("vat", String.format("%.2f", resultVat));
			vars.put("tokensPerDollar", tokensPerDollar/1000);
			vars.put("startDate", formatter.format(payment.getCreatedOn()));
			vars.put("vatNo", payment.getVatNo());
			Company company = companyRepository.findByTenant(payment.getTenant());
			vars.put("totalTokens", company.getPurchasedAITokens()/1000);
			
			String baseUrl = getHttpScheme()+"://localhost:"+env.getProperty("server.port");
			if(env.getProperty("app.env").equalsIgnoreCase("prod")) {
				baseUrl = company.getUrlPrefix()+".workspace.example";
			}
			vars.put("tokensURL", baseUrl+"/administration/ai-tokens");
			vars.put("packageType", payment.getPackageType());
			User purchaseUser = userRepository.findByEmail(payment.getEmail());
			
			if(purchaseUser != null && PropertyValidator.isValid(purchaseUser.getFullName())) {
				vars.put("fullName", purchaseUser.getFullName());			
			}else {
				vars.put("fullName", payment.getBillingCompanyName());	
			}
    	}else {
    		BigDecimal roundedplanPrice = null;
	     	BigDecimal roundedChargedAmount = null;
	       if(PropertyValidator.isValid(payment.getFormat()) && payment.getFormat().equals("new")){
	     		 roundedChargedAmount = new BigDecimal(payment.getChargedAmount()/100.0).setScale(2, RoundingMode.HALF_UP);
	       
	     		 roundedplanPrice = new BigDecimal(payment.getPlanPrice()/100.0).setScale(2, RoundingMode.HALF_UP);
	     	}else{
	     		
	     		roundedChargedAmount = new BigDecimal(payment.getChargedAmount()).setScale(2, RoundingMode.HALF_UP);
	     		
	     		roundedplanPrice = new BigDecimal(payment.getPlanPrice()).setScale(2, RoundingMode.HALF_UP);
	     	}
	     	float resultplanPrice = roundedplanPrice.floatValue();
	     	float resultChargedAmount = roundedChargedAmount.floatValue();
	     	BigDecimal roundedVat = new BigDecimal(resultChargedAmount-resultplanPrice).setScale(2, RoundingMode.HALF_UP);
	     	float resultVat = roundedVat.floatValue();
    		vars.put("invId", Long.parseLong(payment.getGeneratedId()));
    		vars.put("users", payment.getUsersCount());
    		vars.put("duration", payment.getDuration());
    		vars.put("planPrice", resultplanPrice);
    		vars.put("totalPrice", resultChargedAmount);
    		vars.put("vat", resultVat);
    		SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy");
    		vars.put("startDate", formatter.format(payment.getCreatedOn()));
    		vars.put("endDate", formatter.format(payment.getEndDate()));
    		vars.put("name", payment.getBillingCompanyName());
    		vars.put("email", payment.getEmail());
    		vars.put("address", payment.getAddress());
    		vars.put("country", payment.getCountry());
    		LOGGER.debug("download invoice step 2");
    		if(payment.getVatNo()!=null){
    			vars.put("vatNo", payment.getVatNo());
    		}else{
    			vars.put("vatNo", " ");
    		}
    		
    		Company company = companyRepository.findByTenant(payment.getTenant());
    		String baseUrl = getHttpScheme()+"://"+company.getUrlPrefix()+"."+env.getProperty("server.domain");
    		
    		if(env.getProperty("isLocalDeployment").equals("true")) {
    			baseUrl = UserContextUtil.getUserContext().getCurrentCompany().getUrl();
    		}
    		
			vars.put("paymentURL", baseUrl+"/administration#billing");
            if(company.getPaymentPackageConfig() != null) {
            	if(company.getPaymentPackageConfig().getLiveChat())vars.put("planType", "Premium Cloud");
            	else vars.put("planType", "Basic Cloud");
            }
            else {
            	vars.put("planType", "Legacy");
            }
			
			if(company.getDuration()==1) {
				vars.put("monthCount", "month");
			}else {
				vars.put("monthCount", "months");
			}
    	}

    	String filePath = paymentService.createInvoice(vars);
    	LOGGER.debug("download invoice step 3");
    	
    	LOGGER.debug(""+filePath);
		try{
			File responsefile = new File(filePath);
			Path path = Paths.get(filePath);
	       	ByteArrayResource resource = new ByteArrayResource(Files.readAllBytes(path));
	       	HttpHeaders headers = new HttpHeaders();
	       	headers.add("Cache-Control", "no-cache, no-store, must-revalidate");
	       	headers.add("Pragma", "no-cache");
	       	headers.add("Expires", "0");
	       	headers.add("Content-Disposition", "attachment; filename=" + responsefile.getName());
	       	LOGGER.debug("download invoice step 4");
	       	return ResponseEntity.ok().headers(headers).contentLength(responsefile.length())
					.contentType(new MediaType("application", "pdf"))
					.body(resource);
			
		}catch(Exception e){
			LOGGER.error("Error downloading invoice :"+StringUtils.getTraceString(e));
		}
		return null;
	}
    
    @RequestMapping(value="/updateBillingDetails", method = RequestMethod.POST)
	public ResponseEntity<Object> updateBillingDetails(@RequestBody PaymentDetails paymentDetailsNew) {
		Stripe.apiKey = env.getProperty("stripe.apiKey");
		PaymentDetails paymentDetails = companyRepository.findById(UserContextUtil.getUserContext().getCurrentCompanyId()).getPaymentDetails();
		String customerId = null ;
		if(paymentDetails != null) {
			customerId = paymentDetails.getCustomerId();
		}
		Customer customer = null;
	
		Company company = null;
		try {
			
			if(customerId != null) { customer = Customer.retrieve(customerId); }
		   
			company = companyRepository.findById(UserContextUtil.getUserContext().getCurrentCompany().getId());
			paymentDetails.setCustomerId(customer.getId());
			paymentDetails.setEmail(paymentDetailsNew.getEmail());
			paymentDetails.setAddress(paymentDetailsNew.getAddress());
			paymentDetails.setName(paymentDetailsNew.getName());
			paymentDetails.setCountry(paymentDetailsNew.getCountry());
			paymentDetails.setPostalCode(paymentDetailsNew.getPostalCode());
			paymentDetails.setVatCountry(new VatCountry(paymentDetailsNew.getVatCountryId()));
			paymentDetails.setCity(paymentDetailsNew.getCity());
			paymentDetails.setBillingCompanyName(paymentDetailsNew.getBillingCompanyName());
			paymentDetails.setVatNo(paymentDetailsNew.getVatNo());
			company.setPaymentFormat("new");
			if(paymentDetailsNew.getPlanPrice()!=0){
				company.setPlanPrice(paymentDetailsNew.getPlanPrice());
			}
			company.setTotalPrice(paymentDetailsNew.getTotalPrice());
			company.setVatPct(paymentDetailsNew.getVatPct());
			if(PropertyValidator.isValid(paymentDetailsNew.getVatCountryId())){
				VatCountry vatCountry = vatCountryRepository.findOne(paymentDetailsNew.getVatCountryId());
				paymentDetails.setVatCountry(vatCountry);
			}
			company.setPaymentDetails(paymentDetails);
			companyRepository.save(company);
		}catch( Exception e ) {
			LOGGER.error(StringUtils.getTraceString(e));
			HashMap<String, Object> responseJson = new HashMap<String, Object>();
			
			return new ResponseEntity<>(responseJson, HttpStatus.NOT_ACCEPTABLE);
		}
		return new ResponseEntity<>(company, HttpStatus.ACCEPTED);
	}
    
    @RequestMapping("/vatCountries")
	public List<VatCountry> getVatCountries(){
    	return  vatCountryRepository.findAll();
	}
    
    @RequestMapping("/paymentTransactions")
	public List<PaymentTransactions> getPaymentTransactions(){
    	
    	return paymentTransactionsRepository.findAll();
    }
    
	@ResponseBody
	public ResponseEntity<Object> fixMultiCompanyForNordea(HttpServletResponse response){
    	
    	String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
    	String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
		try {
			
			if(PropertyValidator.isValid(tenant) && tenant.equals("f0618643-98c3-417d-96fd-bf08a9ba6ac6")) {
				
				// Skip tenant for all db operations
				UserContextUtil.getUserContext().setSkipTenant(true);
				List<Company> companies = companyRepository.findAll();
				if(companies.size() == 1) {
					UserContextUtil.getUserContext().setSkipTenant(false);
					LOGGER.debug("Already single company : no need to fix anything");
					return new ResponseEntity("Already single company : no need to fix anything", HttpStatus.OK);
				}
				List<User> users = userRepository.findAll();// get all users
				LOGGER.debug("Total Users fetched : "+users.size());

	    		Set<String> userNames = new HashSet<String>();
	    		List<User> duplicatedUsers = new ArrayList<User>();
	    		for(User user: users) {
	    			if(!userNames.contains(user.getUserName().toLowerCase())) {
	    				
	    				userNames.add(user.getUserName().toLowerCase());
	    				// update his company
	    				if(PropertyValidator.isValid(user.getUserCompanies())) {
	    					((UserCompany) user.getUserCompanies().get(0)).setCompany(new Company(cid));
	    				}
	    			}else {
	    				
	    				// for duplicated user as well, delete their role access and team access.
	    				workSpaceAccessRoleRepository.deleteByUser(user);
	    				customRepository.removeUserFromGroups(user.getId());
	    				LOGGER.debug("Identified as Duplicate : "+user.getUserName()); 
	    				duplicatedUsers.add(user);
	    				userRepository.delete(user);
	    			}
	    		}
	    		
	    		users.removeAll(duplicatedUsers); // after removing duplicated users
	    		userRepository.save(users);
	    		LOGGER.debug("Total Users saved : "+users.size());

	    		for(Company company: companies) {
					if(!company.getId().equals(cid)) {
						companyRepository.delete(company);
						LOGGER.debug("Multiple company Issue : ");
						LOGGER.debug("Company Name : "+company.getName());
						LOGGER.debug("Company Tenant : "+company.getTenant());
					}
				}
				tokenRepository.deleteAll(); // delete all tokens
				LOGGER.debug("All Tokens deleted");
				response.sendRedirect("/signout");
				
				return null;
				
			}else {
				LOGGER.debug("Your tenant does not match.");
				return new ResponseEntity("Your tenant does not match.", HttpStatus.OK);
			}
			
		}catch(Exception ex) {
			LOGGER.error("Error while sending email :" + StringUtils.getTraceString(ex));
		}finally {
			UserContextUtil.getUserContext().setSkipTenant(false);
		}
    	return null;
    }
    
    @RequestMapping(value = "/saveoauthconfig", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> saveOauth2Config(Oauth2Config oauth2Config) {

    	oauth2ConfigRepository.save(oauth2Config);
		
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		
		responseJson.put("success", true);
		responseJson.put("oauth2Config", oauth2Config);
		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}
    
    @SuppressWarnings("unchecked")
	private void sendMail(Map<String, Object> data, String subject, String template, String to) {

    	data.put("invitedByEmail", data.get("invitedByEmail"));
    	data.put("invitedByUrl", data.get("invitedByUrl"));
    	data.put("companyName", UserContextUtil.getUserContext().getCurrentCompany().getName());
    	
    	mailSender.sendMail(to, subject, template, data, true);
	}
    
    private String getHttpScheme()
	{
		if(env.getProperty("redirect.from.http.server.port") != null)
		{
			return "https";
		}
		else
			return "http";
	}
    
    
    
    @RequestMapping(value = "/generateRecoveryCode", method = RequestMethod.GET)
    public String recoveryCode() {
      String code = "";
      try {
        UUID idOne = UUID.randomUUID();
        code = idOne + "";
      } catch (Exception ex) {
        LOGGER.error(StringUtils.getTraceString(ex));
      }
      return code;
    }
    
    
    @RequestMapping(value = "/generate-update-recovery-code", method = RequestMethod.GET)
    public String generateUpdateRecoveryCode() {
        String code = "";
        try {
          UUID idOne = UUID.randomUUID();
          code = idOne + "";
          // strip a trailing '=' if present
          if(code.endsWith("=")) {
              code = code.substring(0, code.length() - 1);
          }
          User savedUser = userRepository.findById(UserContextUtil.getUserContext().getLoggedInUser().getId());
          savedUser.setrecoveryMFACode(code);
          savedUser.setreckeyUpdatedDate(new Date());
          UserContextUtil.getUserContext().getLoggedInUser().setreckeyUpdatedDate(new Date());
          userRepository.save(savedUser);
        } catch (Exception ex) {
          LOGGER.error(StringUtils.getTraceString(ex));
        }
        return code;
      }
    
    @RequestMapping(value = "/verifymfacode", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> verifyMFACode(@RequestBody String MFA) {
      HashMap<String, Object> response = new HashMap<String, Object>();
    try{
      Gson gson = new Gson();
      UUID idOne = UUID.randomUUID();
      TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {  };
      HashMap<String, Object> requestMap = gson.fromJson(MFA, T.getType());
      
      TwoFactorAuthUtil twoFactorAuthUtil = new TwoFactorAuthUtil();
      String mfaCode = twoFactorAuthUtil.generateCurrentNumber((String)requestMap.get("mfacodesec"));
      if(mfaCode.equals((String) requestMap.get("verifycode"))){
        response.put("verify",true);
        response.put("recoveryKey", idOne);
      }else{
        response.put("verify",false);
      }
       
    }
    catch(Exception e){
      
    }
    return new ResponseEntity<>(response, HttpStatus.OK);
  }
    
    
    @RequestMapping(value = "/reset/mfa/{userId}", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> resetUserMFA(@PathVariable(value = "userId") String userId) {
      Map<String, Object> responseJson = new HashMap<String, Object>();
      try {
        User user = userRepository.findById(userId);
        if (PropertyValidator.isValid(user)) {
          user.setRequireMFACode(false);
          user.setMfaCodeSec(null);
          user.setrecoveryMFACode(null);
          user.setreckeyUpdatedDate(new Date());
          userRepository.save(user);
          responseJson.put("success", true);
        } else {
          responseJson.put("success", false);
          responseJson.put("msg", "User not found.");
        }
        return new ResponseEntity<>(responseJson, HttpStatus.OK);
      } catch (Exception ex) {
        responseJson.put("error", true);
        LOGGER.error(StringUtils.getTraceString(ex));
        return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
      }
    }
}
