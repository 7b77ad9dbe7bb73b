/*
 * Holds static helpers for ALM sync. They read the current user's ALM account from the Spring
 * security context, falling back to the repository, and normalise strings and Jira URLs and keys.
 * They also map Jira status categories and statuses into lookups, and build WIQL work-item queries
 * from a parameter map. Every method is stateless.
 */
package com.bradevan.safe.utils;

import com.bradevan.safe.enums.EnumStatusCategory;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.security.core.context.SecurityContextHolder;

public class AlmUtils {
	
	  /**
	   * Reads the "alm" entry from the principal's context map. The principal must be a
	   * SecureUser. A missing entry yields a new empty AlmAccount rather than null.
	   */
	  public static AlmAccount getALMAcount() {
	        SecureUser secureUser = (SecureUser)(SecurityContextHolder.getContext().getAuthentication().getPrincipal());
	        AlmAccount doc = (AlmAccount) secureUser.getUserContextDTO().getContextMap().get("alm");
	        if(doc==null)
	        	return new AlmAccount();
	  
	       return doc;
	  }
	  
	  /**
	   * Returns the cached account only when its name equals almAccId. Otherwise it loads by
	   * almAccId from the repository and returns whatever findOne gives.
	   */
	  public static AlmAccount getALMAcount(String almAccId, AlmAccountRepository almAccountRepository) {
		    SecureUser secureUser = (SecureUser)(SecurityContextHolder.getContext().getAuthentication().getPrincipal());
	        AlmAccount doc = (AlmAccount) secureUser.getUserContextDTO().getContextMap().get("alm");
	        if (doc != null && doc.getName() != null && doc.getName().equals(almAccId)) {
                return doc;
            }else{
            	doc = almAccountRepository.findOne(almAccId);
            }
	        return doc;
	  }
	  
	public static String cleanText(String text) {
		if (PropertyValidator.isValid(text)) {
			// Runs of any characters other than letters, digits, caret, underscore or hyphen
			// collapse to a single underscore, so "My Board!" becomes "My_Board_".
			return text.replaceAll("[^a-zA-Z^0-9^_\\^-]+", "_");
		} else {
			return text;
		}
	}
	
	public static String replaceWhiteSpaces(String text, String replacement) {
		if (PropertyValidator.isValid(text)) {
			return text.replaceAll("\\s+", replacement);
		} else {
			return text;
		}
	}
	
	public static String getJiraBrowseURL(String baseURL) {
		if (PropertyValidator.isValid(baseURL)) {
			baseURL = baseURL.replaceAll("(\\/)+$","");
			return baseURL + "/browse";
		} else {
			return baseURL;
		}
	}
	
	public static Integer getServerTimeZone(){
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		// Converts the zone offset at the current instant from milliseconds to minutes and flips
		// the sign. UTC+05:30 gives 19800000 / 60000 = 330, returned as -330.
		return calendar.getTimeZone().getOffset(calendar.getTimeInMillis()) / (60 * 1000) * -1;

	}
	
	public static Boolean isValidJiraKey(String jKey) {
        
        String regex = "(?<!([A-Za-z]{1,10})-?)[A-Za-z0-9]+-\\d+";

        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(jKey);
        // matches() needs the whole key to be letters and digits, one hyphen, then digits.
        // "PMPT21-78" is valid, while "AB-1-2" is not.
        return matcher.matches();
    }
	
	public static void main(String[] args) {
		// Prints one sample check to standard error.
		System.err.println(AlmUtils.isValidJiraKey("PMPT21-78"));
	}
	
	public static Map<String, Status> convertStatusListToMap(List<Status> statuses){
		Map<String, Status> statusMap = new HashMap<>();
		if(PropertyValidator.isValid(statuses)){
			for(Status st : statuses){
				// Key is ITEMTYPE_PRJ_ISSUETYPE_STATUS_TENANT
				String key = st.getItemType()+"_"+st.getJiraProjKey()+"_"+st.getJiraIssueTypeId()+"_"+st.getJiraStatusId()+"_"+st.getTenant();
				statusMap.put(key, st);
			}
		}
		return statusMap;
	}
	
	/**
	 * Compares case-insensitively. Only "indeterminate" and "done" map to INPROGRESS and DONE;
	 * every other value, including null, maps to OPEN.
	 */
	public static String getMappedStatusCategory(String key){
		if(key!=null){
			if(key.equalsIgnoreCase("indeterminate")){
				return EnumStatusCategory.INPROGRESS.getCode();
			}else if(key.equalsIgnoreCase("done")){
				return EnumStatusCategory.DONE.getCode();
			}else if(key.equalsIgnoreCase("undefined")){
				return EnumStatusCategory.OPEN.getCode();
			}else{
				return EnumStatusCategory.OPEN.getCode();
			}
		}else{
			return EnumStatusCategory.OPEN.getCode();
		}
	}
	
	// Doubles single quotes so a value stays inside its WIQL string literal
	private static String escapeWiql(String value){
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Builds a WIQL SELECT over work items of one type in one team project, ordered by changed
	 * date ascending. Iteration, area and state filters are added according to their operators,
	 * and a missing operator defaults to "=".
	 */
	public static String createWIQLQuery(Map<String,Object> params){
    	StringBuilder wiqlQuery = new StringBuilder();
    	
    	String iterationPathOp = (String)params.get("iterationPathOp");
    	String areaPathOp = (String)params.get("areaPathOp");
    	String stateOp = (String)params.get("stateOp");
    	
    	if(iterationPathOp == null){
    		iterationPathOp = "=";
    	}
    	
    	if(areaPathOp == null){
    		areaPathOp = "=";
    	}
    	
    	if(stateOp == null){
    		stateOp = "=";
    	}
    	
    	String iterationPath = "";
    	// For IN and NOTIN the parameter must be a List<String>, and for the other operators a
    	// String. A wrong type fails the cast.
    	if(iterationPathOp.equals("IN") || iterationPathOp.equals("NOTIN")){
    		List<String> iterationPaths = (List<String>)params.get("iterationPath");
    		iterationPath = "";
    		for(String ip : iterationPaths){
    			if(iterationPath.length() == 0){
    				// Builds a quoted, comma-separated list in brackets with each value escaped,
    				// so ["A","B'C"] becomes ('A','B''C').
    				iterationPath = "('" + escapeWiql(ip) + "'";
    			}else{
    				iterationPath += ",'" + escapeWiql(ip) + "'";
    			}
    		}
    		
    		iterationPath = iterationPath + ")"; 
    		
    	}else{
    		String singleIterationPath = (String)params.get("iterationPath");
    		iterationPath = "'" + escapeWiql(singleIterationPath) + "'";
    	}
    	
    	String areaPath = null;
    	
    	// The area filter is built only when an areaPath parameter is present. Without one, no
    	// area clause is added.
    	if(areaPathOp != null && params.get("areaPath") != null){
    		if(areaPathOp.equals("IN") || areaPathOp.equals("NOTIN")){
        		List<String> areaPaths = (List<String>)params.get("areaPath");
        		areaPath = "";
        		for(String ip : areaPaths){
        			if(areaPath.length() == 0){
        				areaPath = "('" + escapeWiql(ip) + "'";
        			}else{
        				areaPath += ",'" + escapeWiql(ip) + "'";
        			}
        		}
        		
        		areaPath = areaPath + ")"; 
        		
        	}else{
        		String singleAreaPath = (String)params.get("areaPath");
        		areaPath = "'" + escapeWiql(singleAreaPath) + "'";
        	}
    	}
    	
    	
    	
    	String state = null;
    	if(stateOp != null && params.get("state") != null){
    		if(stateOp.equals("IN") || stateOp.equals("NOTIN")){
        		List<String> states = (List<String>)params.get("state");
        		state = "";
        		for(String ip : states){
        			if(state.length() == 0){
        				state = "('" + escapeWiql(ip) + "'";
        			}else{
        				state += ",'" + escapeWiql(ip) + "'";
        			}
        		}
        		
        		state = state + ")"; 
        		
        	}else{
        		String singleState = (String)params.get("state");
        		state = "'" + escapeWiql(singleState) + "'";
        	}
    	}
    	
    	
    	
   	
    	
    	String teamProject = (String)params.get("teamProject");
    	String workItemType = (String)params.get("workItemType");
    	
    	wiqlQuery.append("SELECT\n");
    	wiqlQuery.append("        [System.Id],\n");
    	wiqlQuery.append("        [System.WorkItemType],\n");
    	wiqlQuery.append("        [System.Title],\n");
    	wiqlQuery.append("        [System.AssignedTo],\n");
    	wiqlQuery.append("        [System.State],\n");
    	wiqlQuery.append("        [System.AreaPath],\n");	
    	wiqlQuery.append("        [System.Tags],\n");
    	wiqlQuery.append("        [System.CommentCount]\n");
    	wiqlQuery.append("      FROM workitems\n");
    	wiqlQuery.append("      WHERE\n");
    	wiqlQuery.append("        [System.WorkItemType] = '").append(escapeWiql(workItemType)).append("'");
    	
    	// The iteration clause supports =, IN, NOTIN, UNDER and NOTUNDER, and an unknown operator
    	// adds no clause. Negated forms are written as NOT field IN or UNDER.
    	if(iterationPathOp.equals("NOTIN")){
    		wiqlQuery.append("\n        AND NOT [System.IterationPath] IN ").append(iterationPath);
    	}else if(iterationPathOp.equals("IN")){
    		wiqlQuery.append("\n        AND [System.IterationPath] IN ").append(iterationPath);
    	}else if(iterationPathOp.equals("UNDER")){
    		wiqlQuery.append("\n        AND [System.IterationPath] UNDER ").append(iterationPath);
    	}else if(iterationPathOp.equals("NOTUNDER")){
    		wiqlQuery.append("\n        AND NOT [System.IterationPath] UNDER ").append(iterationPath);
    	}else if(iterationPathOp.equals("=")){
    		wiqlQuery.append("\n        AND [System.IterationPath] = ").append(iterationPath);
    	}
    	
    	if(PropertyValidator.isValid(areaPath)){
    		if(areaPathOp.equals("NOTIN")){
        		wiqlQuery.append("\n        AND NOT [System.AreaPath] IN ").append(areaPath);
        	}else if(areaPathOp.equals("IN")){
        		wiqlQuery.append("\n        AND [System.AreaPath] IN ").append(areaPath);
        	}else if(areaPathOp.equals("UNDER")){
        		wiqlQuery.append("\n        AND [System.AreaPath] UNDER ").append(areaPath);
        	}else if(areaPathOp.equals("NOTUNDER")){
        		wiqlQuery.append("\n        AND NOT [System.AreaPath] UNDER ").append(areaPath);
        	}else if(areaPathOp.equals("=")){
        		wiqlQuery.append("\n        AND [System.AreaPath] = ").append(areaPath);
        	}
    	}
    	
    	// State accepts only =, IN and NOTIN, so UNDER or any other operator adds no state clause.
    	if(PropertyValidator.isValid(state)){
    		if(stateOp.equals("NOTIN")){
        		wiqlQuery.append("\n        AND NOT [System.State] IN ").append(state);
        	}else if(stateOp.equals("IN")){
        		wiqlQuery.append("\n        AND [System.State] IN ").append(state);
        	}else if(stateOp.equals("=")){
        		wiqlQuery.append("\n        AND [System.State] = ").append(state);
        	}
    	}
    	
    	   	
    	// The team project filter is always added, after all the optional clauses.
    	wiqlQuery.append("\n        AND [System.TeamProject] = '").append(escapeWiql(teamProject)).append("'");
    	wiqlQuery.append("\n      ORDER BY [System.ChangedDate] ASC");
    	
        return wiqlQuery.toString();
    }
	
}
